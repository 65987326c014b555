/*
 * Holds the settings of a D-Gauss job as SettingsValue fields, loads them from a plain-text file
 * of keyword/value lines and writes them back in the same layout. Many settings have two forms: a
 * file form made of words such as Geometry, Sextet or LiToRn, and a dialog form made of
 * ResourceManager strings, hyphenated names and groups of true/false flags. read fills the fields
 * in file form and, when asked, runs the parse* methods to turn them into dialog form. write runs
 * the set* methods to turn them back, prints the file, then runs parse* again so the dialog form
 * is restored. matches compares two beans setting by setting, with the extra keywords compared
 * line by line.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Each getter returns the field's SettingsValue object itself, so a caller that calls replace on
 * it changes this bean directly, and the change reaches the file on the next write.
 */
public class DGaussSettingsBean implements SettingsBean {
    /**
     * File given to the constructor, read at construction and used by write() with no argument;
     * read(File, boolean) reads from its own parameter and never changes this field.
     */
    private File settingsFile;
    // keywords that apply to D-Gauss
    public static final String SINGLE_POINT_ENERGY = ResourceManager.getResource("COMPUTE_SINGLE_POINT_ENERGY"); // Compute single point energy
    public static final String GEOMETRY_OPTIMIZATION = ResourceManager.getResource("OPTIMIZE_GEOMETRY"); // Optimize geometry
    public static final String POTENTIAL_ENERGY_SURFACE = ResourceManager.getResource("MAP_POTENTIAL_ENERGY_SURFACE"); // Map potential energy surface
    public static final String VIBRATIONAL_SPECTRUM = ResourceManager.getResource("COMPUTE_VIBRATIONAL_SPECTRUM"); // Compute vibrational spectrum
    public static final String TRANSITION_STATE_SEARCH = ResourceManager.getResource("REFINE_TRANSITION_STATE"); // Refine transition state
    public static final String INTRINSIC_REACTION_COORDINATE = ResourceManager.getResource("FOLLOW_INTRINSIC_REACTION_COORDINATE"); // Follow intrinsic reaction coordinate

    /**
     * Dialog-form job types: parseJobType stores one of these six in jobType, and setJobType maps
     * each back to a calcType word plus, for the energy and geometry kinds, a geometry type.
     */
    public static final String[] JOB_TYPES = {
            SINGLE_POINT_ENERGY,
            GEOMETRY_OPTIMIZATION,
            POTENTIAL_ENERGY_SURFACE,
            VIBRATIONAL_SPECTRUM,
            TRANSITION_STATE_SEARCH,
            INTRINSIC_REACTION_COORDINATE
    };
    /**
     * Holds a JOB_TYPES entry while the bean is in dialog form; inside write, between setJobType
     * and parseJobType, it holds the file word instead, such as Energy or Geometry.
     */
    private SettingsValue jobType = new SettingsValue(SINGLE_POINT_ENERGY);

    // map potential energy surface
    private SettingsValue rigidMap = new SettingsValue("true"); // Rigid map
    /**
     * rigidMap and optMap are set together by parseJobType for a surface map; setJobType only
     * reads rigidMap, so optMap has no effect on what is written.
     */
    private SettingsValue optMap = new SettingsValue("false"); // Optimize-map

    // single point energy & geometry optimization
    private SettingsValue energyGeometryType = new SettingsValue("SinglePoint"); // Geometry type
    /**
     * File-form companions of jobType: SurfaceOneLabel marks a potential energy surface map and
     * SinglePoint a plain run; parseJobType reads energyGeometryType for calcType Energy and
     * geometryGeometryType for calcType Geometry.
     */
    private SettingsValue geometryGeometryType = new SettingsValue("SinglePoint"); // Geometry type

    // vibrational spectrum & transition state search
    private SettingsValue vibCurrentGeometry = new SettingsValue("true"); // vibration’s geometry, current
    private SettingsValue vibStableGeometry = new SettingsValue("false"); // vibration’s geometry, stable
    private SettingsValue vibTransitionState = new SettingsValue("false"); // vibration’s geometry, transition state
    /**
     * File form: setVibGeom writes 0 when the current geometry is used as it is and 1 otherwise;
     * parseVibGeom reads it back through booleanValue.
     */
    private SettingsValue vibOptimizeGeometryFirst = new SettingsValue("0"); // keyword for Vibrational Spectrum
    /**
     * File form: TransitionState or SinglePoint; parseVibGeom treats any value other than
     * TransitionState as SinglePoint.
     */
    private SettingsValue vibGeometryType = new SettingsValue("SinglePoint"); // keyword for Vibrational Spectrum
    /**
     * vibLowestMode and vibModeNumber mirror whether vibMode is 0 or another mode number;
     * tsLowestMode and tsModeNumber do the same for tsMode.
     */
    private SettingsValue vibLowestMode = new SettingsValue("true"); // lowest vibrational mode
    private SettingsValue vibModeNumber = new SettingsValue("false"); // Nth vibrational mode
    /**
     * Written to and read from the file under the keyword vibTsMode, not vibMode.
     */
    private SettingsValue vibMode = new SettingsValue("0"); // actual vibrational mode number

    private SettingsValue tsLowestMode = new SettingsValue("true"); // lowest transition state mode
    private SettingsValue tsModeNumber = new SettingsValue("false"); // Nth transition state mode
    /**
     * 0 selects the lowest mode; setTsMode forces 0 whenever tsLowestMode is set and otherwise
     * keeps the number stored here.
     */
    private SettingsValue tsMode = new SettingsValue("0"); // actual transition state mode number

    // follow intrinsic reaction coordinate
    private SettingsValue ircForward = new SettingsValue("true");
    /**
     * setIrcDirection reads only this flag, so the direction is Forward whenever ircBackward is
     * false, whatever ircForward holds.
     */
    private SettingsValue ircBackward = new SettingsValue("false");
    /**
     * File form of the direction: Backward, or any other text, which parseIrcDirection treats as
     * Forward.
     */
    private SettingsValue ircDirection = new SettingsValue("Forward");

    // energy functional for single point energy
    private SettingsValue LDA = new SettingsValue("false");
    /**
     * LDA and GGA are filled by parseEnergyFunctional; setEnergyFunctional writes LDA when the LDA
     * flag is true and GGA otherwise, so GGA itself is never read back.
     */
    private SettingsValue GGA = new SettingsValue("true");
    /**
     * Keeps its file form, LDA or GGA, through parsing, because parseEnergyFunctional only sets
     * the two flags; it changes only inside write, so getFunctional follows the last read or
     * write, not the current flags.
     */
    private SettingsValue energyFunctional = new SettingsValue("GGA"); // computation’s functional, gga

    // D Gauss LDA methods
    public static final String DVWN = "D-VWN"; // computation’s LDA functional, VWN
    public static final String DPW92 = "D-PW92"; // computation’s LDA functional, PW92

    /**
     * Dialog-form LDA choices; parseLdaFunctional stores one of them in ldaMethod, and the
     * literals it uses equal DVWN and DPW92.
     */
    public static final String[] LDA_METHODS = {
            DVWN,
            DPW92,
    };
    /**
     * ldaMethod is the dialog form and ldaFunctional the file form: PW92 maps to D-PW92, and any
     * other file value maps to D-VWN.
     */
    private SettingsValue ldaMethod = new SettingsValue(DVWN);
    private SettingsValue ldaFunctional = new SettingsValue("VWN");

    // D Gauss GGA methods
    public static final String B88PW91 = "B88-PW91"; // computation’s GGA functional, B88PW91
    public static final String PW91PW91 = "PW91-PW91"; // computation’s GGA functional, PW91PW91
    public static final String B88P86 = "B88-P86"; // computation’s GGA functional, B88P86
    public static final String B88LYP = "B88-LYP"; // computation’s GGA functional, B88LYP

    /**
     * Dialog-form GGA choices with hyphens; the file uses the same names without the hyphen.
     */
    public static final String[] GGA_METHODS = {
            B88PW91,
            PW91PW91,
            B88P86,
            B88LYP,
    };
    /**
     * ggaMethod holds the hyphenated dialog name and ggaFunctional the compact file name, for
     * example B88-P86 and B88P86; an unknown name on either side falls back to B88-LYP and B88LYP.
     */
    private SettingsValue ggaMethod = new SettingsValue(B88LYP);
    private SettingsValue ggaFunctional = new SettingsValue("B88LYP");

    // D Gauss orbital bases
    public static final String BASIS_DZVP = "DZVP"; // computation’s bases, DZVP
    public static final String BASIS_TZVP = "TZVP"; // computation’s bases, TZVP
    public static final String BASIS_321G = "3-21G"; // computation’s bases, 321G
    public static final String BASIS_321GP = "3-21G(p)"; // computation’s bases, 321Gp
    public static final String BASIS_631G = "6-31G"; // computation’s bases, 631G
    public static final String BASIS_631GP = "6-31G(p)"; // computation’s bases, 631Gp
    public static final String BASIS_631GPD = "6-31G(p,d)"; // computation’s bases, 631Gpd

    public static final String[] ORBITAL_BASES = {
            BASIS_DZVP,
            BASIS_TZVP,
            BASIS_321G,
            BASIS_321GP,
            BASIS_631G,
            BASIS_631GP,
            BASIS_631GPD,
    };
    /**
     * Stored and written unchanged, with no parse or set step; none of these basis names contains
     * a space, so the space-splitting reader gets each one back whole.
     */
    private SettingsValue orbitalBasis = new SettingsValue(BASIS_DZVP);

    // D Gauss pseudopotentials
    public static final String CsToRn = "Cs - Rn"; // computation’s pseudopotentials, CsToRn
    public static final String RbToRn = "Rb - Rn"; // computation’s pseudopotentials, RbToRn
    public static final String KToRn = "K - Rn"; // computation’s pseudopotentials, KToRn
    public static final String NaToRn = "Na - Rn"; // computation’s pseudopotentials, NaToRn
    public static final String LiToRn = "Li - Rn"; // computation’s pseudopotentials, LiToRn

    /**
     * Dialog-form pseudopotential ranges; each contains spaces, so setPseudoAtoms turns them into
     * one-word file values before writing.
     */
    public static final String[] PSEUDOPOTENTIALS = {
            CsToRn,
            RbToRn,
            KToRn,
            NaToRn,
            LiToRn,
    };
    /**
     * Holds a PSEUDOPOTENTIALS entry in dialog form; written as, for example, CsToRn, because the
     * reader would keep only the first token of Cs - Rn.
     */
    private SettingsValue pseudoAtoms = new SettingsValue(CsToRn);

    // spin multiplicity
    public static final String AUTOMATIC = ResourceManager.getResource("AUTOMATIC");
    public static final String SINGLET = ResourceManager.getResource("SINGLET");
    public static final String DOUBLET = ResourceManager.getResource("DOUBLET");
    public static final String TRIPLET = ResourceManager.getResource("TRIPLET");
    public static final String QUARTET = ResourceManager.getResource("QUARTET");
    public static final String QUINTET = ResourceManager.getResource("QUINTET");
    public static final String SEXTET = ResourceManager.getResource("SEXTET");

    /**
     * Dialog-form spin states; parseSpinMult stores one of these in spinMult, falling back to
     * AUTOMATIC.
     */
    public static final String[] SPIN_STATES = {
            AUTOMATIC,
            SINGLET,
            DOUBLET,
            TRIPLET,
            QUARTET,
            QUINTET,
            SEXTET,
    };
    /**
     * One field for both forms: a word such as Triplet in the file, and the TRIPLET resource
     * string while in dialog form.
     */
    private SettingsValue spinMult = new SettingsValue(AUTOMATIC); // computation’s spinMult

    /**
     * The DIIS, level-shift and density-mixing values are stored as text and written unchanged,
     * except the three use flags, which write prints through booleanValue.
     */
    private SettingsValue useDIIS = new SettingsValue("true"); // convergence's useDIIS
    private SettingsValue startDIIS = new SettingsValue("5"); // convergence's startDIIS

    private SettingsValue useLevelShift = new SettingsValue("true"); // convergence's useLevelShift
    private SettingsValue startLevelShift = new SettingsValue("5"); // convergence's startLevelShift
    /**
     * matches compares levelShiftAmount and mixCoef through doubleValue, and the start values
     * through intValue.
     */
    private SettingsValue levelShiftAmount = new SettingsValue("0.1"); // convergence's levelShiftAmount

    private SettingsValue useDensityMixing = new SettingsValue("true"); // convergence's useDensityMixing
    private SettingsValue mixCoef = new SettingsValue("0.2"); // convergence's mixCoef
    // SCF convergence and integral accuracy
    public static final String SCF_CVG_LOW = ResourceManager.getResource("LOW");
    public static final String SCF_CVG_MEDIUM = ResourceManager.getResource("MEDIUM");
    public static final String SCF_CVG_HIGH = ResourceManager.getResource("HIGH");

    /**
     * SCF_CVG_*, QUADRATURE_* and OPT_CVG_* are built from the same resource keys, LOW, MEDIUM and
     * HIGH, so the three lists hold equal strings; each set method compares only against its own
     * list.
     */
    public static final String[] SCF_CVG_LEVELS = {
            SCF_CVG_LOW,
            SCF_CVG_MEDIUM,
            SCF_CVG_HIGH
    };
    /**
     * scfConvergence is the dialog form and detailsConvergenceAccuracy the file form, Low, Medium
     * or High; any other file word is read as High.
     */
    private SettingsValue scfConvergence = new SettingsValue(SCF_CVG_MEDIUM); // computation’s scfConvergence
    private SettingsValue detailsConvergenceAccuracy = new SettingsValue("High");

    // D Gauss integral accuracy integralAccuracy
    public static final String QUADRATURE_LOW = ResourceManager.getResource("LOW");
    public static final String QUADRATURE_MEDIUM = ResourceManager.getResource("MEDIUM");
    public static final String QUADRATURE_HIGH = ResourceManager.getResource("HIGH");

    public static final String[] QUADRATURE_GRIDS = {
            QUADRATURE_LOW,
            QUADRATURE_MEDIUM,
            QUADRATURE_HIGH
    };
    /**
     * quadGrid is the dialog form of detailsIntegralAccuracy, mapped the same way, with High as
     * the fallback.
     */
    private SettingsValue quadGrid = new SettingsValue(QUADRATURE_HIGH); // computation’s quadrature
    private SettingsValue detailsIntegralAccuracy = new SettingsValue("High");

    // optimization
    // optimization search
    public static final String OPT_AUTOMATIC = ResourceManager.getResource("AUTOMATIC");
    public static final String OPT_NEWTON_RAPHSON = ResourceManager.getResource("NEWTON_RAPHSON");
    public static final String OPT_AUGMENTED_HESSIAN = ResourceManager.getResource("AUGMENTED_HESSIAN");
    public static final String OPT_STEEPEST_DESCENT = ResourceManager.getResource("STEEPEST_DESCENT");

    public static final String[] OPT_METHODS = {
            OPT_AUTOMATIC,
            OPT_NEWTON_RAPHSON,
            OPT_AUGMENTED_HESSIAN,
            OPT_STEEPEST_DESCENT,
    };
    /**
     * Dialog form of detailsSearchType; OPT_AUTOMATIC is built from the same resource key as
     * AUTOMATIC, so the two strings are equal.
     */
    private SettingsValue optMethod = new SettingsValue(OPT_AUTOMATIC); // optimization search method
    /**
     * File form: SteepestDescent, AugmentedHessian, NewtonRaphson, or Program for automatic, which
     * is also the fallback for unknown words.
     */
    private SettingsValue detailsSearchType = new SettingsValue("Program");

    // geometry coordinates
    public static final String OPT_CARTESIANS = ResourceManager.getResource("CARTESIANS");
    public static final String OPT_INTERNALS = ResourceManager.getResource("INTERNALS");

    public static final String[] OPT_COORDINATES = {
            OPT_CARTESIANS,
            OPT_INTERNALS,
    };
    private SettingsValue optCoordinates = new SettingsValue("OPT_CARTESIANS");
    /**
     * File form: Internals or Cartesian; parseDetailsGeoCoord reads anything other than Internals
     * as Cartesian.
     */
    private SettingsValue detailsGeoCoord = new SettingsValue("Cartesian");

    // initial Hessian
    public static final String INITIAL_HESSIAN_UNIT_MATRIX = ResourceManager.getResource("UNIT_MATRIX");
    public static final String INITIAL_HESSIAN_COMPUTE = ResourceManager.getResource("COMPUTE");
    public static final String INITIAL_HESSIAN_READ = ResourceManager.getResource("READ_FROM_SAMPLE");
    public static final String INITIAL_HESSIAN_ESTIMATE = ResourceManager.getResource("ESTIMATE_DIAGONAL");

    /**
     * Dialog-form Hessian starts; the file words are Unit, Generate, Read and Estimate, in the
     * same order.
     */
    public static final String[] INITIAL_HESSIANS = {
            INITIAL_HESSIAN_UNIT_MATRIX,
            INITIAL_HESSIAN_COMPUTE,
            INITIAL_HESSIAN_READ,
            INITIAL_HESSIAN_ESTIMATE,
    };
    private SettingsValue initialHessian = new SettingsValue(INITIAL_HESSIAN_UNIT_MATRIX);
    /**
     * File form of initialHessian: Generate pairs with INITIAL_HESSIAN_COMPUTE, and any unknown
     * word becomes the unit matrix.
     */
    private SettingsValue detailsHessian = new SettingsValue("Unit");

    // optimization convergence
    public static final String OPT_CVG_LOW = ResourceManager.getResource("LOW");
    public static final String OPT_CVG_MEDIUM = ResourceManager.getResource("MEDIUM");
    public static final String OPT_CVG_HIGH = ResourceManager.getResource("HIGH");

    public static final String[] OPT_CVG_LEVELS = {
            OPT_CVG_LOW,
            OPT_CVG_MEDIUM,
            OPT_CVG_HIGH
    };
    private SettingsValue optConvergence = new SettingsValue(OPT_CVG_MEDIUM); // computation’s optConvergence
    /**
     * File form of optConvergence: Low, Medium or High, with High as the fallback.
     */
    private SettingsValue detailsGeoConvergence = new SettingsValue("Medium");

    // other
    private SettingsValue optMaxSteps = new SettingsValue("200");
    private SettingsValue calcNMR = new SettingsValue("false");
    private SettingsValue calcPolarizability = new SettingsValue("false");
    private SettingsValue calcESPCharges = new SettingsValue("false");
    /**
     * saveHOMOnLUMO, saveSetOfMOs and saveAllMOs are radio-style flags filled by
     * parseDetailsSaveOrbitals; saveHomoMinus and saveLumoPlus are plain numbers, written
     * unchanged.
     */
    private SettingsValue saveHOMOnLUMO = new SettingsValue("false");
    private SettingsValue saveSetOfMOs = new SettingsValue("false");
    private SettingsValue saveAllMOs = new SettingsValue("true");
    private SettingsValue saveHomoMinus = new SettingsValue("5");
    private SettingsValue saveLumoPlus = new SettingsValue("4");
    /**
     * File form of the three save flags: HomoAndLumo, RangeOfMOs or AllMOs.
     */
    private SettingsValue detailsSaveOrbitals = new SettingsValue("AllMOs");
    // keywords
    private SettingsValue extraKeywords = new SettingsValue("");

    // others
    private SettingsValue returnOutput = new SettingsValue("1");
    private SettingsValue returnInput = new SettingsValue("1");
    private SettingsValue returnLog = new SettingsValue("1");
    /**
     * title, searchLabelOne and searchLabelTwo are each written on the line after their keyword
     * and read back as that whole line, so unlike the other values they may contain spaces.
     */
    private SettingsValue title = new SettingsValue("Geometry");
    private SettingsValue searchLabelOne = new SettingsValue("");
    private SettingsValue searchLabelTwo = new SettingsValue("");
    /**
     * A single token, read from the same line as its keyword.
     */
    private SettingsValue whichLabels = new SettingsValue("None");

    //   Constructor
    public DGaussSettingsBean(File settingsFile) throws IOException{
        // Reads the file and converts it to dialog form at once; a missing or unreadable file
        // makes the constructor throw IOException.
        this.settingsFile = settingsFile;
        read(settingsFile);

    }
    /**
     * With parseSettings false the fields stay in file form after reading; for example jobType
     * then holds Geometry rather than a JOB_TYPES entry.
     */
    public DGaussSettingsBean(File settingsFile, boolean parseSettings) throws IOException{
        this.settingsFile = settingsFile;
        read(settingsFile, parseSettings);
    }

    public void read(File settingsFile) throws IOException{
        // Reading through this overload always runs the parse step.
        read(settingsFile, true);
    }

    public void customize(String customization){

    }

    /**
     * Reads one keyword per line: the line is split on spaces, the first token picks the field and
     * the second token becomes its value, so later words on the line are ignored. Keywords are
     * matched by prefix in the order listed, except vibTsMode and tsMode, which must match
     * exactly; the first match wins, and unknown tokens and marker lines are skipped. A known
     * keyword with no value token makes nextToken throw NoSuchElementException, which ends the
     * method. Fields the file does not name keep their current values.
     */
    public void read(File settingsFile, boolean parseSettings) throws IOException{
        // Try-with-resources closes the reader before the parse step, and also when a line throws.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096)) {
            for (String inbuf; (inbuf = bufferedReader.readLine()) != null; ) {
                StringTokenizer st = new StringTokenizer(inbuf, " ");
                // Blank lines and lines made only of spaces give no token.
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String token = st.nextToken();
                // Marker lines carry no value and are skipped.
                if (token.startsWith("startSettings")) {
                } else if (token.startsWith("returnOutput")) {
                    returnOutput.replace(st.nextToken());
                } else if (token.startsWith("returnInput")) {
                    returnInput.replace(st.nextToken());
                } else if (token.startsWith("returnLog")) {
                    returnLog.replace(st.nextToken());
                } else if (token.startsWith("start_DGauss")) {
                } else if (token.startsWith("calcType")) {
                    jobType.replace(st.nextToken());
                } else if (token.startsWith("energyFunctional")) {
                    energyFunctional.replace(st.nextToken());
                } else if (token.startsWith("ldaFunctional")) {
                    ldaFunctional.replace(st.nextToken());
                } else if (token.startsWith("ggaFunctional")) {
                    ggaFunctional.replace(st.nextToken());
                } else if (token.startsWith("orbitalBasis")) {
                    orbitalBasis.replace(st.nextToken());
                } else if (token.startsWith("pseudoAtoms")) {
                    pseudoAtoms.replace(st.nextToken());
                } else if (token.startsWith("spinMult")) {
                    spinMult.replace(st.nextToken());
                } else if (token.startsWith("energyGeometryType")) {
                    energyGeometryType.replace(st.nextToken());
                } else if (token.startsWith("geometryGeometryType")) {
                    geometryGeometryType.replace(st.nextToken());
                } else if (token.startsWith("vibOptimizeGeometryFirst")) {
                    vibOptimizeGeometryFirst.replace(st.nextToken());
                } else if (token.startsWith("vibGeometryType")) {
                    vibGeometryType.replace(st.nextToken());
                } else if (token.equals("vibTsMode")) {
                    vibMode.replace(st.nextToken());
                } else if (token.equals("tsMode")) {
                    tsMode.replace(st.nextToken());
                } else if (token.startsWith("ircDirection")) {
                    ircDirection.replace(st.nextToken());
                } else if (token.startsWith("detailsGeoCoord")) {
                    detailsGeoCoord.replace(st.nextToken());
                } else if (token.startsWith("detailsHessian")) {
                    detailsHessian.replace(st.nextToken());
                } else if (token.startsWith("detailsSearchType")) {
                    detailsSearchType.replace(st.nextToken());
                } else if (token.startsWith("detailsGeoConvergence")) {
                    detailsGeoConvergence.replace(st.nextToken());
                } else if (token.startsWith("detailsGeometrySteps")) {
                    optMaxSteps.replace(st.nextToken());
                } else if (token.startsWith("detailsUseDIIS")) {
                    useDIIS.replace(st.nextToken());
                } else if (token.startsWith("detailsStartDIIS")) {
                    startDIIS.replace(st.nextToken());
                } else if (token.startsWith("detailsUseLevelShift")) {
                    useLevelShift.replace(st.nextToken());
                } else if (token.startsWith("detailsStartLevelShift")) {
                    startLevelShift.replace(st.nextToken());
                } else if (token.startsWith("detailsLevelShiftAmount")) {
                    levelShiftAmount.replace(st.nextToken());
                } else if (token.startsWith("detailsUseMixing")) {
                    useDensityMixing.replace(st.nextToken());
                } else if (token.startsWith("detailsMixCoef")) {
                    mixCoef.replace(st.nextToken());
                } else if (token.startsWith("detailsIntegralAccuracy")) {
                    detailsIntegralAccuracy.replace(st.nextToken());
                } else if (token.startsWith("detailsConvergenceAccuracy")) {
                    detailsConvergenceAccuracy.replace(st.nextToken());
                } else if (token.startsWith("detailsCalcNMR")) {
                    calcNMR.replace(st.nextToken());
                } else if (token.startsWith("detailsCalcPolarizability")) {
                    calcPolarizability.replace(st.nextToken());
                } else if (token.startsWith("detailsCalcESPCharges")) {
                    calcESPCharges.replace(st.nextToken());
                } else if (token.startsWith("detailsSaveOrbitals")) {
                    detailsSaveOrbitals.replace(st.nextToken());
                } else if (token.startsWith("detailsHomoMinus")) {
                    saveHomoMinus.replace(st.nextToken());
                } else if (token.startsWith("detailsLumoPlus")) {
                    saveLumoPlus.replace(st.nextToken());
                } else if (token.startsWith("extraCommands")) {
                    // Everything between this line and a line starting with endKeyWords is free
                    // text: each line is trimmed and appended to extraKeywords, joined by the
                    // platform line separator. Nothing clears extraKeywords first, so reading
                    // twice into the same bean adds the lines a second time.
                    String newline = System.getProperty("line.separator");
                    // collect the keyword lines up to the end marker
                    while (bufferedReader.ready()) {
                        inbuf = bufferedReader.readLine().trim();
                        if (inbuf.startsWith("endKeyWords")) {
                            break;
                        }
                        // The separator goes only between lines, so a single keyword line gets no
                        // trailing separator.
                        if (extraKeywords.length() > 0) {
                            extraKeywords.append(newline);
                        }
                        extraKeywords.append(inbuf);
                    }
                } else if (token.startsWith("title")) {
                    // The title's value is the whole next line, spaces included, and that line is
                    // consumed here so it is never parsed as a keyword.
                    inbuf = bufferedReader.readLine();
                    title.replace(inbuf);
                } else if (token.startsWith("searchLabelOne")) {
                    inbuf = bufferedReader.readLine();
                    searchLabelOne.replace(inbuf);
                } else if (token.startsWith("searchLabelTwo")) {
                    inbuf = bufferedReader.readLine();
                    searchLabelTwo.replace(inbuf);
                } else if (token.startsWith("whichLabels")) {
                    whichLabels.replace(st.nextToken());
                } else if (token.startsWith("end_DGauss")) {
                } else if (token.startsWith("endSettings DGauss")) {
                    break;
                }
            }
        }
        // Each parse method reads and writes only its own group of fields, so they do not depend
        // on one another; none of them may run twice on the same values, as a dialog-form value
        // would be read as an unknown file word.
        if(parseSettings) {
            parseJobType();
            parseVibGeom();
            parseVibMode();
            parseTsMode();
            parseIrcDirection();
            parseSpinMult();
            parseEnergyFunctional();
            parseLdaFunctional();
            parseGgaFunctional();
            parsePseudoAtoms();
            parseDetailsConvergenceAccuracy();
            parseDetailsIntegralAccuracy();
            parseDetailsSearchType();
            parseDetailsGeoCoord();
            parseDetailsHessian();
            parseDetailsGeoConvergence();
            parseDetailsSaveOrbitals();
        }
    }

    public void write(){
        // Saves to the file passed to the constructor.
        write(settingsFile);
    }

    /**
     * Works in three steps that must stay in this order: the set methods put every converted field
     * into file form, the lines are printed, then the parse methods bring the fields back to
     * dialog form. If the file cannot be opened the error is printed and the method returns before
     * any conversion, so the fields stay in dialog form. Later write errors are not reported,
     * because PrintWriter records them instead of throwing.
     */
    public void write(File settingsFile){
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // change temporary non-compliant fields in the settings back
        setJobType();
        // setJobType, called first, also rewrites energyGeometryType or geometryGeometryType, both
        // of which are printed below, so it must run before printing.
        setVibGeom();
        setVibMode();
        setTsMode();
        setIrcDirection();
        setSpinMult();
        setEnergyFunctional();
        setLdaFunctional();
        setGgaFunctional();
        setPseudoAtoms();
        setDetailsConvergenceAccuracy();
        setDetailsIntegralAccuracy();
        setDetailsSearchType();
        setDetailsGeoCoord();
        setDetailsHessian();
        setDetailsGeoConvergence();
        setDetailsSaveOrbitals();
        // The layout mirrors what read expects: the indentation is dropped by the tokenizer, each
        // value follows its keyword on the same line, and the title and search labels sit on the
        // line after their keyword.
        out.println("startSettings DGauss");
        out.println("  returnOutput " + returnOutput);
        out.println("  returnInput " + returnInput);
        out.println("  returnLog " + returnLog);
        out.println("");
        out.println("start_DGauss");
        out.println("  calcType " + jobType);
        out.println("  energyFunctional " + energyFunctional);
        out.println("  ldaFunctional " + ldaFunctional);
        out.println("  ggaFunctional " + ggaFunctional);
        out.println("  orbitalBasis " + orbitalBasis);
        out.println("  pseudoAtoms " + pseudoAtoms);
        out.println("  spinMult " + spinMult);
        out.println("  energyGeometryType " + energyGeometryType);
        out.println("  geometryGeometryType " + geometryGeometryType);
        out.println("  vibOptimizeGeometryFirst " + vibOptimizeGeometryFirst);
        out.println("  vibGeometryType " + vibGeometryType);
        out.println("  vibTsMode " + vibMode);
        out.println("  tsMode " + tsMode);
        out.println("  ircDirection " + ircDirection);
        out.println("  detailsGeoCoord " + detailsGeoCoord);
        out.println("  detailsHessian " + detailsHessian);
        out.println("  detailsSearchType " + detailsSearchType);
        out.println("  detailsGeoConvergence " + detailsGeoConvergence);
        out.println("  detailsGeometrySteps " + optMaxSteps);
        // The use flags are printed as the boolean returned by booleanValue rather than as their
        // stored text.
        out.println("  detailsUseDIIS " + useDIIS.booleanValue());
        out.println("  detailsStartDIIS " + startDIIS);
        out.println("  detailsUseLevelShift " + useLevelShift.booleanValue());
        out.println("  detailsStartLevelShift " + startLevelShift);
        out.println("  detailsLevelShiftAmount " + levelShiftAmount);
        out.println("  detailsUseMixing " + useDensityMixing.booleanValue());
        out.println("  detailsMixCoef " + mixCoef);
        out.println("  detailsIntegralAccuracy " + detailsIntegralAccuracy);
        out.println("  detailsConvergenceAccuracy " + detailsConvergenceAccuracy);
        out.println("  detailsCalcNMR " + calcNMR);
        out.println("  detailsCalcPolarizability " + calcPolarizability);
        out.println("  detailsCalcESPCharges " + calcESPCharges);
        out.println("  detailsSaveOrbitals " + detailsSaveOrbitals);
        out.println("  detailsHomoMinus " + saveHomoMinus);
        out.println("  detailsLumoPlus " + saveLumoPlus);
        // extraKeywords is printed as it is between extraCommands and endKeyWords; read trims each
        // of these lines when it loads them back.
        out.println("  extraCommands ");
        out.println(extraKeywords);
        out.println("  endKeyWords");
        out.println("  title");
        out.println(title);
        out.println("  searchLabelOne");
        out.println(searchLabelOne);
        out.println("  searchLabelTwo");
        out.println(searchLabelTwo);
        // The single-space indent differs from the other lines but is dropped by the tokenizer in
        // the same way.
        out.println(" whichLabels " + whichLabels);
        out.println("end_DGauss");
        out.println("");
        out.println("endSettings DGauss");
        out.flush();
        out.close();

        // restore the fields to the values used by the dialog
        parseJobType();
        parseVibGeom();
        parseVibMode();
        parseTsMode();
        parseIrcDirection();
        parseSpinMult();
        parseEnergyFunctional();
        parseLdaFunctional();
        parseGgaFunctional();
        parsePseudoAtoms();
        parseDetailsConvergenceAccuracy();
        parseDetailsIntegralAccuracy();
        parseDetailsSearchType();
        parseDetailsGeoCoord();
        parseDetailsHessian();
        parseDetailsGeoConvergence();
        parseDetailsSaveOrbitals();
    }

    // GETTERS & SETTERS
    public SettingsValue getJobType() {
        // Returns a JOB_TYPES entry when the bean is in dialog form.
        return jobType;
    }
    /**
     * Turns the calcType word into a JOB_TYPES entry, where Energy and Geometry depend on the
     * matching geometry type. Example: calcType Geometry with geometryGeometryType SurfaceOneLabel
     * gives POTENTIAL_ENERGY_SURFACE with rigidMap false and optMap true, while calcType Energy
     * with energyGeometryType SinglePoint gives SINGLE_POINT_ENERGY. Any word not listed is
     * handled as Energy.
     */
    private void parseJobType() {
        if (jobType.equalsIgnoreCase("IntrinsicReactionCoordinate")) {
            jobType.replace(INTRINSIC_REACTION_COORDINATE);
        }else if(jobType.equalsIgnoreCase("TransitionState")) {
            jobType.replace(TRANSITION_STATE_SEARCH);
        } else if (jobType.equalsIgnoreCase("VibrationalSpectrum")) {
            jobType.replace(VIBRATIONAL_SPECTRUM);
        } else if (jobType.equalsIgnoreCase("Geometry")) {
            if (geometryGeometryType.equalsIgnoreCase("SurfaceOneLabel")) {
                jobType.replace(POTENTIAL_ENERGY_SURFACE);
                rigidMap.replace("false");
                optMap.replace("true");
            } else {
                jobType.replace(GEOMETRY_OPTIMIZATION);
            }
        } else { // "Energy"
            if (energyGeometryType.equalsIgnoreCase("SurfaceOneLabel")) {
                jobType.replace(POTENTIAL_ENERGY_SURFACE);
                rigidMap.replace("true");
                optMap.replace("false");
            } else {
                jobType.replace(SINGLE_POINT_ENERGY);
            }
        }
    }
    /**
     * Inverse of parseJobType. It compares with equals against the resource strings, so a jobType
     * that is exactly none of them is written as Energy with SinglePoint. For a surface map,
     * rigidMap true gives Energy plus energyGeometryType SurfaceOneLabel, and false gives Geometry
     * plus geometryGeometryType SurfaceOneLabel.
     */
    private void setJobType() {
        if (jobType.equals(INTRINSIC_REACTION_COORDINATE)) {
            jobType.replace("IntrinsicReactionCoordinate");
        }else if(jobType.equals(TRANSITION_STATE_SEARCH)) {
            jobType.replace("TransitionState");
        } else if(jobType.equals(VIBRATIONAL_SPECTRUM)) {
            jobType.replace("VibrationalSpectrum");
        } else if(jobType.equals(POTENTIAL_ENERGY_SURFACE)) {
            if (rigidMap.booleanValue()) {
                jobType.replace("Energy");
                energyGeometryType.replace("SurfaceOneLabel");
            } else {
                jobType.replace("Geometry");
                geometryGeometryType.replace("SurfaceOneLabel");
            }
        } else if(jobType.equals(GEOMETRY_OPTIMIZATION)) {
            jobType.replace("Geometry");
            // Resetting to SinglePoint stops a SurfaceOneLabel left by an earlier surface job from
            // turning this back into a surface map on the next parseJobType.
            geometryGeometryType.replace("SinglePoint");
        } else { // SINGLE_POINT_ENERGY
            jobType.replace("Energy");
            energyGeometryType.replace("SinglePoint");
        }
    }

    /**
     * rigidMap and optMap are filled by parseJobType only when the file describes a surface map;
     * otherwise they keep their previous values.
     */
    public SettingsValue getRigidMap() { return rigidMap; }
    public SettingsValue getOptMap() { return optMap; }

    public SettingsValue getVibCurrentGeometry() { return vibCurrentGeometry; }
    public SettingsValue getVibStableGeometry() { return vibStableGeometry; }
    public SettingsValue getVibTransitionState() { return vibTransitionState; }
    /**
     * Example: vibOptimizeGeometryFirst read as true with vibGeometryType TransitionState sets
     * only vibTransitionState; read as true with any other type sets only vibStableGeometry; read
     * as false sets only vibCurrentGeometry.
     */
    private void parseVibGeom() {
        if (vibOptimizeGeometryFirst.booleanValue()) {
            if (vibGeometryType.equalsIgnoreCase("TransitionState")) {
                vibCurrentGeometry.replace("false");
                vibStableGeometry.replace("false");
                vibTransitionState.replace("true");
            } else {// Assume SinglePoint
                vibCurrentGeometry.replace("false");
                vibStableGeometry.replace("true");
                vibTransitionState.replace("false");
            }
        } else {
            vibCurrentGeometry.replace("true");
            vibStableGeometry.replace("false");
            vibTransitionState.replace("false");
        }
    }
    /**
     * Example: vibStableGeometry true gives vibOptimizeGeometryFirst 1 and vibGeometryType
     * SinglePoint, and vibTransitionState true gives 1 and TransitionState. vibStableGeometry is
     * never read; it matters only by leaving vibCurrentGeometry false.
     */
    private void setVibGeom() {
        //assume only one of the vib geometry types is true
        vibOptimizeGeometryFirst.replace(vibCurrentGeometry.booleanValue() ? "0" : "1");
        // The type is written even when the current geometry is chosen, and parseVibGeom ignores
        // it in that case.
        vibGeometryType.replace(vibTransitionState.booleanValue() ? "TransitionState" : "SinglePoint");
    }

    public SettingsValue getVibMode() { return vibMode; }
    /**
     * Example: vibMode 3 gives vibLowestMode false and vibModeNumber true, and vibMode 0 gives the
     * reverse; vibMode itself is left unchanged.
     */
    private void parseVibMode() {
        vibLowestMode.replace(vibMode.equals("0") ? "true" : "false");
        vibModeNumber.replace(vibMode.equals("0") ? "false" : "true");
    }
    /**
     * Only the lowest-mode case rewrites vibMode; with vibModeNumber chosen, the number already
     * stored through getVibMode is written unchanged, and vibModeNumber is never read here.
     */
    private void setVibMode() {
        //assume one of the modes is true
        if (vibLowestMode.booleanValue()) {
            vibMode.replace("0");
        }
    }

    public SettingsValue getVibLowestMode() { return vibLowestMode; }
    public SettingsValue getVibModeNumber() { return vibModeNumber; }

    public SettingsValue getTsMode() { return tsMode; }
    /**
     * Same rule as parseVibMode, applied to tsMode: 0 means the lowest mode and any other value
     * means a mode number.
     */
    private void parseTsMode() {
        tsLowestMode.replace(tsMode.equals("0") ? "true" : "false");
        tsModeNumber.replace(tsMode.equals("0") ? "false" : "true");
    }
    /**
     * As in setVibMode, a chosen mode number must already be stored in tsMode through getTsMode.
     */
    private void setTsMode() {
        //assume one of the modes is true
        if (tsLowestMode.booleanValue()) {
            tsMode.replace("0");
        }
    }

    public SettingsValue getTsLowestMode() { return tsLowestMode; }
    public SettingsValue getTsModeNumber() { return tsModeNumber; }

    public SettingsValue getIrcForward() { return ircForward; }
    public SettingsValue getIrcBackward() { return ircBackward; }
    /**
     * Uses equals rather than equalsIgnoreCase, and the two flags are always set as opposites.
     */
    private void parseIrcDirection() {
        ircBackward.replace(ircDirection.equals("Backward") ? "true" : "false");
        ircForward.replace(ircDirection.equals("Backward") ? "false" : "true");
    }
    private void setIrcDirection() {
        // Only Backward and Forward are ever written.
        ircDirection.replace(ircBackward.booleanValue() ? "Backward" : "Forward");
    }

    public SettingsValue getSpinMult() {
        return spinMult;
    }
    /**
     * Maps the file word, ignoring case, to the resource string; Automatic and any unknown word
     * both become AUTOMATIC.
     */
    private void parseSpinMult() {
        if (spinMult.equalsIgnoreCase("Sextet")) {
            spinMult.replace(SEXTET);
        } else if (spinMult.equalsIgnoreCase("Quintet")) {
            spinMult.replace(QUINTET);
        } else if (spinMult.equalsIgnoreCase("Quartet")) {
            spinMult.replace(QUARTET);
        } else if (spinMult.equalsIgnoreCase("Triplet")) {
            spinMult.replace(TRIPLET);
        } else if (spinMult.equalsIgnoreCase("Doublet")) {
            spinMult.replace(DOUBLET);
        } else if (spinMult.equalsIgnoreCase("Singlet")) {
            spinMult.replace(SINGLET);
        } else { // "Automatic"
            spinMult.replace(AUTOMATIC);
        }
    }
    /**
     * Inverse of parseSpinMult, matching the resource strings exactly; AUTOMATIC and any unmatched
     * text are written as Automatic.
     */
    private void setSpinMult() {
        if (spinMult.equals(SEXTET)) {
            spinMult.replace("Sextet");
        } else if (spinMult.equals(QUINTET)) {
            spinMult.replace("Quintet");
        } else if (spinMult.equals(QUARTET)) {
            spinMult.replace("Quartet");
        } else if (spinMult.equals(TRIPLET)) {
            spinMult.replace("Triplet");
        } else if (spinMult.equals(DOUBLET)) {
            spinMult.replace("Doublet");
        } else if (spinMult.equals(SINGLET)) {
            spinMult.replace("Singlet");
        } else { // "Automatic"
            spinMult.replace("Automatic");
        }
    }

    public SettingsValue getLDA() { return LDA; }
    public SettingsValue getGGA() { return GGA; }
    /**
     * LDA, in any case, sets the LDA flag; every other value, including an empty one, selects GGA.
     */
    private void parseEnergyFunctional() {
        if (energyFunctional.equalsIgnoreCase("LDA")) {
            LDA.replace("true");
            GGA.replace("false");
        } else { // "gga"
            LDA.replace("false");
            GGA.replace("true");
        }
    }
    /**
     * Updates energyFunctional only at write time, so between writes it may disagree with the
     * flags.
     */
    private void setEnergyFunctional() {
        energyFunctional.replace(LDA.booleanValue() ? "LDA" : "GGA");
    }

    public SettingsValue getLdaMethod() {
        return ldaMethod;
    }
    public SettingsValue getLdaFunctional() {
        return ldaFunctional;
    }
    /**
     * Chooses from the text of energyFunctional, not from the LDA and GGA flags, and returns the
     * file-form functional, such as VWN or B88LYP, rather than the dialog name. Returns null when
     * energyFunctional is neither LDA nor GGA.
     */
    public SettingsValue getFunctional() {
        if (energyFunctional.equalsIgnoreCase("LDA")) {
            return getLdaFunctional();
        }else if (energyFunctional.equalsIgnoreCase("GGA")) { // "gga"
            return getGgaFunctional();
        } else {
            return null;
        }
    }
    /**
     * Example: PW92 gives D-PW92, and VWN or any unknown name gives D-VWN.
     */
    private void parseLdaFunctional() {
        ldaMethod.replace(ldaFunctional.equalsIgnoreCase("PW92") ? "D-PW92" : "D-VWN");
    }
    /**
     * Inverse of parseLdaFunctional; any ldaMethod other than D-PW92 is written as VWN.
     */
    private void setLdaFunctional() {
        ldaFunctional.replace(ldaMethod.equals("D-PW92") ? "PW92" : "VWN");
    }

    public SettingsValue getGgaMethod() { return ggaMethod; }
    public SettingsValue getGgaFunctional() {
        return ggaFunctional;
    }
    /**
     * Maps the compact file name to the hyphenated dialog name, ignoring case; an unknown name
     * gives B88-LYP.
     */
    private void parseGgaFunctional() {
        if (ggaFunctional.equalsIgnoreCase("B88PW91")) {
            ggaMethod.replace("B88-PW91");
        } else if (ggaFunctional.equalsIgnoreCase("PW91PW91")) {
            ggaMethod.replace("PW91-PW91");
        } else if (ggaFunctional.equalsIgnoreCase("B88P86")) {
            ggaMethod.replace("B88-P86");
        } else { // B88LYP
            ggaMethod.replace("B88-LYP");
        }
    }
    /**
     * Inverse of parseGgaFunctional with exact matching; anything unmatched is written as B88LYP.
     */
    private void setGgaFunctional() {
        if (ggaMethod.equals("B88-PW91")) {
            ggaFunctional.replace("B88PW91");
        } else if (ggaMethod.equals("PW91-PW91")) {
            ggaFunctional.replace("PW91PW91");
        } else if (ggaMethod.equals("B88-P86")) {
            ggaFunctional.replace("B88P86");
        } else { // B88LYP
            ggaFunctional.replace("B88LYP");
        }
    }

    /**
     * The same text is used in both forms, with no conversion.
     */
    public SettingsValue getOrbitalBasis() {
        return orbitalBasis;
    }

    public SettingsValue getPseudoAtoms() {
        return pseudoAtoms;
    }
    /**
     * Example: LiToRn becomes Li - Rn; CsToRn and any unknown word become Cs - Rn.
     */
    private void parsePseudoAtoms() {
        if (pseudoAtoms.equalsIgnoreCase("LiToRn")) {
            pseudoAtoms.replace("Li - Rn");
        } else if (pseudoAtoms.equalsIgnoreCase("NaToRn")) {
            pseudoAtoms.replace("Na - Rn");
        } else if (pseudoAtoms.equalsIgnoreCase("KToRn")) {
            pseudoAtoms.replace("K - Rn");
        } else if (pseudoAtoms.equalsIgnoreCase("RbToRn")) {
            pseudoAtoms.replace("Rb - Rn");
        } else { // CsToRn
            pseudoAtoms.replace("Cs - Rn");
        }
    }
    /**
     * Turns the spaced dialog form back into one token so the reader can read it whole; anything
     * unmatched is written as CsToRn.
     */
    private void setPseudoAtoms() {
        if (pseudoAtoms.equals("Li - Rn")) {
            pseudoAtoms.replace("LiToRn");
        } else if (pseudoAtoms.equals("Na - Rn")) {
            pseudoAtoms.replace("NaToRn");
        } else if (pseudoAtoms.equals("K - Rn")) {
            pseudoAtoms.replace("KToRn");
        } else if (pseudoAtoms.equals("Rb - Rn")) {
            pseudoAtoms.replace("RbToRn");
        } else { // "Cs - Rn"
            pseudoAtoms.replace("CsToRn");
        }
    }

    /**
     * These convergence values have a single form and are passed to the file as they are.
     */
    public SettingsValue getUseDIIS() { return useDIIS; }
    public SettingsValue getStartDIIS() { return startDIIS; }
    public SettingsValue getUseLevelShift() { return useLevelShift; }
    public SettingsValue getStartLevelShift() { return startLevelShift; }
    public SettingsValue getLevelShiftAmount() { return levelShiftAmount; }
    public SettingsValue getUseDensityMixing() { return useDensityMixing; }
    public SettingsValue getMixCoef() { return mixCoef; }

    // SCF convergence
    public SettingsValue getScfConvergence() {
        return scfConvergence;
    }
    /**
     * File form of scfConvergence; between writes it keeps the last read or written word, even
     * after scfConvergence changes.
     */
    public SettingsValue getDetailsConvergenceAccuracy() { return detailsConvergenceAccuracy; }
    /**
     * Maps Low and Medium, ignoring case, to their resource strings; every other word, including
     * High, gives SCF_CVG_HIGH.
     */
    private void parseDetailsConvergenceAccuracy() {
        if (detailsConvergenceAccuracy.equalsIgnoreCase("Low")) {
            scfConvergence.replace(SCF_CVG_LOW);
        } else if (detailsConvergenceAccuracy.equalsIgnoreCase("Medium")) {
            scfConvergence.replace(SCF_CVG_MEDIUM);
        } else { //High
            scfConvergence.replace(SCF_CVG_HIGH);
        }
    }
    /**
     * Compares against the SCF list only; any value that is neither LOW nor MEDIUM is written as
     * High.
     */
    private void setDetailsConvergenceAccuracy() {
        if (scfConvergence.equals(SCF_CVG_LOW)) {
            detailsConvergenceAccuracy.replace("Low");
        } else if (scfConvergence.equals(SCF_CVG_MEDIUM)) {
            detailsConvergenceAccuracy.replace("Medium");
        } else { //High
            detailsConvergenceAccuracy.replace("High");
        }
    }

    // integral accuracy
    public SettingsValue getQuadGrid() { return quadGrid; }
    /**
     * Same three-way mapping as the SCF accuracy, with High as the fallback.
     */
    private void parseDetailsIntegralAccuracy() {
        if (detailsIntegralAccuracy.equalsIgnoreCase("Low")) {
            quadGrid.replace(QUADRATURE_LOW);
        } else if (detailsIntegralAccuracy.equalsIgnoreCase("Medium")) {
            quadGrid.replace(QUADRATURE_MEDIUM);
        } else { //High
            quadGrid.replace(QUADRATURE_HIGH);
        }
    }
    /**
     * Inverse of parseDetailsIntegralAccuracy; unmatched values are written as High.
     */
    private void setDetailsIntegralAccuracy() {
        if (quadGrid.equals(QUADRATURE_LOW)) {
            detailsIntegralAccuracy.replace("Low");
        } else if (quadGrid.equals(QUADRATURE_MEDIUM)) {
            detailsIntegralAccuracy.replace("Medium");
        } else { //High
            detailsIntegralAccuracy.replace("High");
        }
    }

    // optimization search method
    public SettingsValue getOptMethod() { return optMethod; }
    /**
     * Example: NewtonRaphson gives OPT_NEWTON_RAPHSON, while Program or any unknown word gives
     * OPT_AUTOMATIC.
     */
    private void parseDetailsSearchType() {
        if (detailsSearchType.equalsIgnoreCase("SteepestDescent")) {
            optMethod.replace(OPT_STEEPEST_DESCENT);
        } else if (detailsSearchType.equalsIgnoreCase("AugmentedHessian")) {
            optMethod.replace(OPT_AUGMENTED_HESSIAN);
        } else if (detailsSearchType.equalsIgnoreCase("NewtonRaphson")) {
            optMethod.replace(OPT_NEWTON_RAPHSON);
        } else { //Automatic, from the program
            optMethod.replace(OPT_AUTOMATIC);
        }
    }
    /**
     * Automatic and any unmatched method are written as Program.
     */
    private void setDetailsSearchType() {
        if (optMethod.equals(OPT_STEEPEST_DESCENT)) {
            detailsSearchType.replace("SteepestDescent");
        } else if (optMethod.equals(OPT_AUGMENTED_HESSIAN)) {
            detailsSearchType.replace("AugmentedHessian");
        } else if (optMethod.equals(OPT_NEWTON_RAPHSON)) {
            detailsSearchType.replace("NewtonRaphson");
        } else { //Automatic, from the program
            detailsSearchType.replace("Program");
        }
    }

    // Geometry coordinates
    public SettingsValue getOptCoordinates() { return optCoordinates; }
    /**
     * Only Internals, ignoring case, selects internal coordinates; everything else selects
     * Cartesians.
     */
    private void parseDetailsGeoCoord() {
        optCoordinates.replace((detailsGeoCoord.equalsIgnoreCase("Internals") ? OPT_INTERNALS : OPT_CARTESIANS));
    }
    /**
     * Only an exact OPT_INTERNALS selects Internals; anything else, including a value not in
     * OPT_COORDINATES, is written as Cartesian.
     */
    private void setDetailsGeoCoord() {
        detailsGeoCoord.replace((optCoordinates.equals(OPT_INTERNALS) ? "Internals" : "Cartesian"));
    }

    // initial Hessian
    public SettingsValue getInitialHessian() { return initialHessian; }
    /**
     * Example: Generate gives INITIAL_HESSIAN_COMPUTE, and Unit or any unknown word gives the unit
     * matrix.
     */
    private void parseDetailsHessian() {
        if (detailsHessian.equalsIgnoreCase("Estimate")) {
            initialHessian.replace(INITIAL_HESSIAN_ESTIMATE);
        } else if (detailsHessian.equalsIgnoreCase("Generate")) {
            initialHessian.replace(INITIAL_HESSIAN_COMPUTE);
        } else if (detailsHessian.equalsIgnoreCase("Read")) {
            initialHessian.replace(INITIAL_HESSIAN_READ);
        } else { //Unit
            initialHessian.replace(INITIAL_HESSIAN_UNIT_MATRIX);
        }
    }
    /**
     * Inverse of parseDetailsHessian; the compute choice is written as Generate, and anything
     * unmatched as Unit.
     */
    private void setDetailsHessian() {
        if (initialHessian.equals(INITIAL_HESSIAN_ESTIMATE)) {
            detailsHessian.replace("Estimate");
        } else if (initialHessian.equals(INITIAL_HESSIAN_COMPUTE)) {
            detailsHessian.replace("Generate");
        } else if (initialHessian.equals(INITIAL_HESSIAN_READ)) {
            detailsHessian.replace("Read");
        } else { //Unit
            detailsHessian.replace("Unit");
        }
    }

    // optimization convergence
    public SettingsValue getOptConvergence() { return optConvergence; }
    /**
     * Low and Medium map to their resource strings; every other word gives OPT_CVG_HIGH.
     */
    private void parseDetailsGeoConvergence() {
        if (detailsGeoConvergence.equalsIgnoreCase("Low")) {
            optConvergence.replace(OPT_CVG_LOW);
        } else if (detailsGeoConvergence.equalsIgnoreCase("Medium")) {
            optConvergence.replace(OPT_CVG_MEDIUM);
        } else { //High
            optConvergence.replace(OPT_CVG_HIGH);
        }
    }
    /**
     * Compares against the OPT_CVG list; unmatched values are written as High.
     */
    private void setDetailsGeoConvergence() {
        if (optConvergence.equals(OPT_CVG_LOW)) {
            detailsGeoConvergence.replace("Low");
        } else if (optConvergence.equals(OPT_CVG_MEDIUM)) {
            detailsGeoConvergence.replace("Medium");
        } else { //High
            detailsGeoConvergence.replace("High");
        }
    }

    // other
    public SettingsValue getOptMaxSteps() { return optMaxSteps; }

    //   other
    public SettingsValue getCalcNMR() { return calcNMR; }

    public SettingsValue getCalcPolarizability() { return calcPolarizability; }

    public SettingsValue getCalcESPCharges() { return calcESPCharges; }

    public SettingsValue getSaveHOMOnLUMO() {
        return saveHOMOnLUMO;
    }
    public SettingsValue getSaveSetOfMOs() {
        return saveSetOfMOs;
    }
    public SettingsValue getSaveAllMOs() {
        return saveAllMOs;
    }

    public SettingsValue getSaveHomoMinus() {
        return saveHomoMinus;
    }
    public SettingsValue getSaveLumoPlus() {
        return saveLumoPlus;
    }
    /**
     * Exactly one flag ends up true; AllMOs and any unknown word select all orbitals.
     */
    private void parseDetailsSaveOrbitals() {
        if (detailsSaveOrbitals.equalsIgnoreCase("HomoAndLumo")) {
            saveHOMOnLUMO.replace("true");
            saveSetOfMOs.replace("false");
            saveAllMOs.replace("false");
        } else if (detailsSaveOrbitals.equalsIgnoreCase("RangeOfMOs")) {
            saveHOMOnLUMO.replace("false");
            saveSetOfMOs.replace("true");
            saveAllMOs.replace("false");
        } else { // AllMOs
            saveHOMOnLUMO.replace("false");
            saveSetOfMOs.replace("false");
            saveAllMOs.replace("true");
        }
    }
    /**
     * Checked in order, so if several flags are true, HomoAndLumo wins over RangeOfMOs; with none
     * true, AllMOs is written.
     */
    private void setDetailsSaveOrbitals() {
        if (saveHOMOnLUMO.booleanValue()) {
            detailsSaveOrbitals.replace("HomoAndLumo");
        } else if (saveSetOfMOs.booleanValue()) {
            detailsSaveOrbitals.replace("RangeOfMOs");
        } else { // AllMOs
            detailsSaveOrbitals.replace("AllMOs");
        }
    }

    /**
     * Holds the free-text keyword lines joined by the platform line separator, trimmed as read.
     */
    public SettingsValue getExtraKeywords() { return extraKeywords; }

    // others
    public SettingsValue getReturnOutput() { return returnOutput; }

    public SettingsValue getReturnInput() { return returnInput; }

    public SettingsValue getReturnLog() { return returnLog; }
    /**
     * Holds the whole line that followed the title keyword in the file.
     */
    public SettingsValue getTitle() { return title; }
    public SettingsValue getSearchLabelOne() { return searchLabelOne; }
    public SettingsValue getSearchLabelTwo() { return searchLabelTwo; }
    public SettingsValue getWhichLabels() { return whichLabels; }
    /**
     * Two beans match when every compared setting is equal; the title, the three return flags and
     * the dialog-only fields are not compared. Each field's current text is compared, so both
     * beans should be in the same form, for example both freshly read with parsing. Settings whose
     * dialog form lives elsewhere, such as detailsConvergenceAccuracy, reflect the last read or
     * write, not later edits made through getters.
     */
    public boolean matches(SettingsBean other) {
        boolean matches = true;
        // instanceof is false for null as well, so a null argument gives false.
        if(!(other instanceof DGaussSettingsBean)){
            return false;
        }
        DGaussSettingsBean otherDGauss = (DGaussSettingsBean) other;
        ArrayList<String> thisKeywords = new ArrayList<>();
        ArrayList<String> otherKeywords = new ArrayList<>();
        boolean extraKeywordsCompatibility = true;
        // Splits on carriage-return line-feed pairs and drops empty pieces, so blank keyword lines
        // do not change the result.
        String[] thisExtraKeywordsSplitted = extraKeywords.toString().split("\\r\\n");
        for (String extraKeyword : thisExtraKeywordsSplitted) {
            if (extraKeyword.length() > 0)
                thisKeywords.add(extraKeyword);
        }
        String[] otherExtraKeywordsSplitted = otherDGauss.extraKeywords.toString().split("\\r\\n");
        for (String extraKeyword : otherExtraKeywordsSplitted) {
            if (extraKeyword.length() > 0)
                otherKeywords.add(extraKeyword);
        }
        // The keyword lines must come in the same order and number, each pair compared ignoring
        // case. Example: FOO matches foo, but FOO then BAR does not match BAR then FOO.
        if(thisKeywords.size() == otherKeywords.size()) {
            for(int i = 0; i < thisKeywords.size(); i++){
                if(!thisKeywords.get(i).equalsIgnoreCase(otherKeywords.get(i))){
                    extraKeywordsCompatibility = false;
                    break;
                }
            }
        }else{
            extraKeywordsCompatibility = false;
        }
        // &= evaluates every comparison even after a mismatch, and the result is true only if all
        // of them hold.
        matches &= jobType.toString().equals(otherDGauss.jobType.toString());
        matches &= energyFunctional.toString().equals(otherDGauss.energyFunctional.toString());
        matches &= ldaFunctional.toString().equals(otherDGauss.ldaFunctional.toString());
        matches &= ggaFunctional.toString().equals(otherDGauss.ggaFunctional.toString());
        matches &= orbitalBasis.toString().equals(otherDGauss.orbitalBasis.toString());
        matches &= pseudoAtoms.toString().equals(otherDGauss.pseudoAtoms.toString());
        matches &= spinMult.toString().equals(otherDGauss.spinMult.toString());
        matches &= energyGeometryType.toString().equals(otherDGauss.energyGeometryType.toString());
        matches &= geometryGeometryType.toString().equals(otherDGauss.geometryGeometryType.toString());
        // Numeric settings are compared through intValue and doubleValue rather than as text.
        matches &= vibOptimizeGeometryFirst.intValue() == otherDGauss.vibOptimizeGeometryFirst.intValue();
        matches &= vibGeometryType.toString().equals(otherDGauss.vibGeometryType.toString());
        matches &= vibMode.intValue() == otherDGauss.vibMode.intValue();
        matches &= tsMode.intValue() == otherDGauss.tsMode.intValue();
        matches &= ircDirection.toString().equals(otherDGauss.ircDirection.toString());
        matches &= detailsGeoCoord.toString().equals(otherDGauss.detailsGeoCoord.toString());
        matches &= detailsHessian.toString().equals(otherDGauss.detailsHessian.toString());
        matches &= detailsSearchType.toString().equals(otherDGauss.detailsSearchType.toString());
        matches &= detailsGeoConvergence.toString().equals(otherDGauss.detailsGeoConvergence.toString());
        matches &= optMaxSteps.intValue() == otherDGauss.optMaxSteps.intValue();
        matches &= useDIIS.toString().equals(otherDGauss.useDIIS.toString());
        matches &= startDIIS.intValue() == otherDGauss.startDIIS.intValue();
        matches &= useLevelShift.toString().equals(otherDGauss.useLevelShift.toString());
        matches &= startLevelShift.intValue() == otherDGauss.startLevelShift.intValue();
        matches &= levelShiftAmount.doubleValue() == otherDGauss.levelShiftAmount.doubleValue();
        matches &= useDensityMixing.toString().equals(otherDGauss.useDensityMixing.toString());
        matches &= mixCoef.doubleValue() == otherDGauss.mixCoef.doubleValue();
        matches &= detailsIntegralAccuracy.toString().equals(otherDGauss.detailsIntegralAccuracy.toString());
        matches &= detailsConvergenceAccuracy.toString().equals(otherDGauss.detailsConvergenceAccuracy.toString());
        matches &= calcNMR.toString().equals(otherDGauss.calcNMR.toString());
        matches &= calcPolarizability.toString().equals(otherDGauss.calcPolarizability.toString());
        matches &= calcESPCharges.toString().equals(otherDGauss.calcESPCharges.toString());
        matches &= detailsSaveOrbitals.toString().equals(otherDGauss.detailsSaveOrbitals.toString());
        matches &= saveHomoMinus.intValue() == otherDGauss.saveHomoMinus.intValue();
        matches &= saveLumoPlus.intValue() == otherDGauss.saveLumoPlus.intValue();
        matches &= searchLabelOne.toString().equals(otherDGauss.searchLabelOne.toString());
        matches &= searchLabelTwo.toString().equals(otherDGauss.searchLabelTwo.toString());
        matches &= whichLabels.toString().equals(otherDGauss.whichLabels.toString());
        // The keyword result is folded in last, after all the field comparisons.
        matches &= extraKeywordsCompatibility;
        return matches;
    }
}

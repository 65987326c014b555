package com.dalvefen.dataio;

import com.dalvefen.dataio.gamess.GAMESSSupportedBasisSets;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GTOBasisFunctionPart;
import com.scigress.chemicalsample.MolecularOrbitals;
import com.scigress.chemicalsample.NMRChemicalShiftType;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.QuantumBonds;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SamplePropertyFactory;
import com.scigress.chemicalsample.SamplePropertyHeader;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.VibrationalLevelPart;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.chemicalsample.molorb.AngularKind;
import com.scigress.chemicalsample.molorb.AtomicBasisSet;
import com.scigress.chemicalsample.molorb.Contraction;
import com.scigress.chemicalsample.molorb.Primitive;
import com.scigress.chemicalsample.molorb.Shell;
import com.scigress.chemicalsample.molorb.ShellType;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses a GAMESS output log and writes its results to a ChemicalSample. readGamessOutput runs
 * once per stream, then updateCSF writes the results.
 */
public class GamessOutputReader extends MoleculeReaderAdapter {

    /** Convenience class logger. */
    private static final Logger log = LogManager.getLogger(GamessOutputReader.class);
        
    /** Constant to use as calculation method indicator. */
    private static final String AB_INITIO_PREFIX = "AbInitio";
    /**
     * An optional minus followed by digits and dots. Exponent notation does not match.
     */
    private static final String NUMBER = "-?[\\d\\.]+";

    /** Allowed GAMESS status. */
    public enum Status {

        /**
         * UNKNOWN means no termination line was found.
         */
        VALID, INVALID, UNKNOWN
    };

    /** Status of the geometry that was read. */
    private enum GeometryStatus {

        UNKNOWN, INITIAL, PARTIAL, CONVERGED, NOT_CONVERGED
    };

    private enum GeometryUnits {

        ANGSTROM, BOHR
    };

    /** Describes special cases for special uses */
    public enum SpecialUseCase {

        /** Use case to extract NMR reference shift data from output files */
        EXTRACT_NMR_REFERENCE_DATA
    }

    /** Enumeration to define symbols for cartesian basis functions. */
    private enum CartesianOrbitalSymbol {

        /**
         * Names must match the orbital row labels exactly, since they are looked up with valueOf.
         */
        S, X, Y, Z, XX, YY, ZZ, XY, XZ, YZ, XXX, YYY, ZZZ, XXY, XXZ, YYX, YYZ,
        ZZX, ZZY, XYZ, XXXX, YYYY, ZZZZ, XXXY, XXXZ, YYYX, YYYZ, ZZZX, ZZZY,
        XXYY, XXZZ, YYZZ, XXYZ, YYXZ, ZZXY, XXXXX, YYYYY, ZZZZZ, XXXXY, XXXXZ,
        YYYYX, YYYYZ, ZZZZX, ZZZZY, XXXYY, XXXZZ, YYYXX, YYYZZ, ZZZXX, ZZZYY,
        XXXYZ, YYYXZ, ZZZXY, XXYYZ, XXZZY, YYZZX, X6, Y6, Z6, X5Y, X5Z, Y5X,
        Y5Z, Z5X, Z5Y, X4Y2, X4Z2, Y4X2, Y4Z2, Z4X2, Z4Y2, X4YZ, Y4XZ, Z4XY,
        X3Y3, X3Z3, Y3Z3, X3Y2Z, X3Z2Y, Y3X2Z, Y3Z2X, Z3X2Y, Z3Y2X, X2Y2Z2
    }

    /** Pattern to identify lines of GAMESS basis input */
    private static final Pattern BASIS_SHELL_PATTERN =
            Pattern.compile("^\\s*\\d+\\s+[A-Z]\\s+\\d+\\s+" + NUMBER + "\\s+" + NUMBER + ".*$");

    /**
     * EXTRACT_NMR_REFERENCE_DATA stores raw shieldings instead of shifts.
     */
    private SpecialUseCase specialUseCase;

    /** Status of GAMESS run. */
    private Status isGAMESSTerminatedNormally = Status.UNKNOWN;

    /**
     * This decides the geometry warning and whether updateCSF writes an unfinished run.
     */
    private GeometryStatus isGeoOptConverged = GeometryStatus.UNKNOWN;

    private boolean frequenciesCalculated = false;

    /** Flag to indicate that an imaginary frequency is present. */
    private boolean isImaginaryPresent = false;

    /**
     * Surface scans map atoms through the atomMapping passed to updateCSF.
     */
    private boolean isSurfaceCalculation = false;

    /** GAMESS output file. */
    private File gamessOutputFile;

    /** Input stream of this reader. */
    private InputStream inStream;

    /** Buffered reader of this reader. */
    private BufferedReader reader = null;

    /** Current line of the output file. */
    private String line;

    /**
     * This is set for an unconverged optimization, an unreadable NMR value or an unknown basis
     * name.
     */
    private String errorMessage;
    private List<String> warningMessages;

    /** The total number of molecular orbitals. */
    private Integer numberOfMolecularOrbitals;

    /** The total number of Cartesian orbitals. */
    private int numberOfCartesianGaussianBasisFunctions;

    /** The total number of molecular orbitals in variation space. */
    private Integer numberOfMOinVariationSpace;

    /** The number of occupied alpha and beta molecular orbitals. */
    private int numberOfOccupiedOrbitalsAlpha;
    private int numberOfOccupiedOrbitalsBeta;

    /** Total number of atoms taken from the output file. */
    private int totalNumberOfAtoms;

    /** SCF field that is taken from the output file */
    private String scfType;

    /** Run type field that is taken from the output file */
    private String runType;

    /** Flag that indicates if the molecule is linear */
    private boolean isMoleculeLinear = false;

    /** Taken from output file */
    private String mpLevel;

    /**
     * These are compared with equals, so the header scan must find them.
     */
    private String CIType;
    private String dftType;
    private String tddft;

    /** Description of the calculation model  */
    private String model = "";

    /** Array to store atomic basis sets. */
    private ArrayList<AtomicBasisSet> atomicBasisSets;

    /** Element symbols of atoms taken from the output file. */
    private String[] atomicSymbol = null;

    private double[] x;
    private double[] y;
    private double[] z;

    /** Partial charges per atom */
    private double[] pcharges;

    /**
     * Excited states from both the CIS and TDDFT sections.
     */
    private ArrayList<Transition> transitions;
    private ArrayList<BondOrder> bondOrderData;

    /** NMR Chemical Shift calculation results */
    private Double[] chemicalShifts;

    /** Dipole moment of the current molecule given as [X, Y, Z, Length] */
    private double[] dipoleMoment = new double[4];

    /** Eigenvalues of molecular orbitals for alpha orbitals taken from the output file. This array is used for the CSF
     * to convert the units from Hartrees to eV. */
    private double[] moEnergyAlpha;

    /** Eigenvalues of molecular orbitals for beta orbitals taken from the output file. This array is used for the CSF
     * to convert the units from Hartrees to eV. */
    private double[] moEnergyBeta;

    /** Molecular orbital coefficients, with dimensions [molecular orbital][basis function]. */
    private double[][] molecularOrbitalsAlpha = null;
    private double[][] molecularOrbitalsBeta = null;

    /** Flag to set the spin of the molecule. True for restricted - false for unrestricted. */
    private boolean restricted = true;

    /** Name of the executable for calculations. */
    private NameID source = datadict.getNameID("GAMESS");

    /** Total energy that is calculated by GAMESS. */
    private Double totalEnergy = null;

    /** Gradient calculated by GAMESS. */
    private Double gradient = null;

    /** Basis set parameters */
    private String basisSetGBASIS;
    private int basisSetIGAUSS;
    private int basisSetNDFUNC;
    private int basisSetNFFUNC;
    private String basisSetDIFFSP;
    private int basisSetNPFUNC;
    private String basisSetDIFFS;

    /** Frequencies data */
    private List<FrequenciesData> frequenciesData;

    /** Thermochemistry data */
    private List<ThermochemistryData> thermochemistryData;

    private List<NEBImageData> nebImages;
    private File trajectoryFile;

    /** Data dictionary instance. */
	private static DataDictionary datadict = DataDictionary.getInstance();

    /** Main method for testing. */
    public static void main(String[] args) throws IOException {
        GamessOutputReader gor = new GamessOutputReader(new File("c:\\Users\\Public\\gamess-64\\documentation\\neb\\tests\\exam01.log"), false);
        gor.readGamessOutput();
    }

    /** Constructs a GamessOutputReader object. */
    public GamessOutputReader() {
        isSurfaceCalculation = false;
        transitions = new ArrayList<Transition>();
        warningMessages = new ArrayList<String>();
    }

    @Override
    protected ReadFileFilters[] getSupportedFilters() {
        return new ReadFileFilters[]{ReadFileFilters.GAMESS_OUT};
    }

    /** Constructs a GamessOutputReader object.
     * @param file the GAMESS output file.
     * @throws IOException
     */
    public GamessOutputReader(File file,
                              boolean isSurfaceCalculation) throws IOException {
        this(file, isSurfaceCalculation, null);
    }

    /** Constructs a GamessOutputReader object. */
    public GamessOutputReader(File file,
                              boolean isSurfaceCalculation,
                              SpecialUseCase specialUseCase) throws IOException {
        this.isSurfaceCalculation = isSurfaceCalculation;
        this.specialUseCase = specialUseCase;

        gamessOutputFile = file;
        inStream = new FileInputStream(gamessOutputFile);

        // Initialize the fields that are used in array construction.
        transitions = new ArrayList<Transition>();
        warningMessages = new ArrayList<String>();
    }

    /** Reads an output file from GAMESS.
     * @return the termination status of the GAMESS run.
     * @throws IOException
     */
    public Status readGamessOutput() throws IOException {
        // Closing this reader at the end also closes inStream, so a stream can be parsed only
        // once.
        reader = new BufferedReader(new InputStreamReader(inStream));

        // This runs first and then rewinds, so the atom count, basis function count and SCF and
        // run types are known before any section below is parsed.
        readBasicInformartion(reader);
        // Each branch consumes its section from the shared reader. The line that ends a section is
        // usually consumed too and is not examined here, except where readBasisSet resets to it.
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(" THIS MOLECULE IS RECOGNIZED AS BEING LINEAR")) {
                isMoleculeLinear = true;
            }
            /** Check to see if the TOTAL NUMBER OF MOS IN VARIATION SPACE is explicitly provided. */
            if (line.contains("TOTAL NUMBER OF MOS IN VARIATION SPACE")) {
                String number = line.substring(line.lastIndexOf('=') + 1).trim();
                numberOfMOinVariationSpace = Integer.parseInt(number);
            } else if (line.equals("     BASIS OPTIONS")) {
                readBasisOptions(reader);
            } else if (line.endsWith("BASIS SET FROM AN EXTERNAL FILE")) {
                readBasisSetName(line);
            } else if (line.equals("     ATOMIC BASIS SET")) {
                readBasisSet(reader);

                if (!isBasisSupported()) {
                    warningMessages.add("Basis set not imported into SCIGRESS because it contains shells higher than F that are not supported");
                }
            }
            /** Read the initial geometry. */
            else if (line.contains("THE MOMENTS OF INERTIA ARE")) {
                // This section is in Bohr and is converted to Angstrom. The header skip stops
                // after the line starting with CHARGE.
                readGeometry(reader, null, GeometryUnits.BOHR);
                isGeoOptConverged = GeometryStatus.INITIAL;
            }
            /** Read the geometry that is produced from geometry optimization. */
            else if (line.equals("      ***** EQUILIBRIUM GEOMETRY LOCATED *****")
                    || line.equals("      ***** SADDLE POINT LOCATED *****")) {
                isGeoOptConverged = GeometryStatus.CONVERGED;
                // These coordinates are already in Angstrom. Surface scans print one extra header
                // line before the atom rows.
                readGeometry(reader, isSurfaceCalculation ? 4 : 3, GeometryUnits.ANGSTROM);
            }
            /** Read the geometry that is partially converged. */
            else if (line.startsWith(" BEGINNING GEOMETRY SEARCH POINT NSERCH=")) {
                // The count is the text after the last '=' up to the first blank, so NSERCH must
                // be the line's last '=' and its value must be followed by a blank.
                String nsearchString = line.substring(line.lastIndexOf('=') + 1).trim();
                nsearchString = nsearchString.substring(0, nsearchString.indexOf(' ')).trim();
                final int nserch = Integer.parseInt(nsearchString);
                // Point 0 is not read here, so the coordinates switch to the in-progress geometry
                // only from the next search point on.
                if (nserch > 0) {
                    isGeoOptConverged = GeometryStatus.PARTIAL;
                    readGeometryBeingOptimized(reader);
                }
            } else if (line.contains("COORDINATES (BOHR)")) {
                readInputGeometryInBohr(reader);
            } else if (line.equals(" ANALYZING SYMMETRY OF NORMAL MODES...")) {
                readFrequencies(reader);
                if (frequenciesData.size() != 0) {
                    frequenciesCalculated = true;
                }
            } else if (line.startsWith("     THERMOCHEMISTRY AT T=")) {
                readThermochemistry(reader, line);
            } else if (line.equals("          EIGENVECTORS") && isRestricted(scfType)) {
                boolean isalpha = true;
                readMolecularOrbitals(reader, isalpha);
            } else if (line.equals("  ----- ALPHA SET ----- ")) {
                // Three lines separate the set banner from the line before the first orbital
                // block.
                for (int i = 0; i < 3; i++) {
                    reader.readLine();
                }
                boolean isalpha = true;
                readMolecularOrbitals(reader, isalpha);
            } else if (line.equals("  ----- BETA SET ----- ")) {
                for (int i = 0; i < 3; i++) {
                    reader.readLine();
                }
                boolean isalpha = false;
                readMolecularOrbitals(reader, isalpha);
            } else if (line.startsWith("          ENERGY COMPONENTS")) {
                totalEnergy = getEnergy(reader);
            } else if (line.startsWith("          MAXIMUM GRADIENT =")) {
                gradient = getGradient(line);
            } else if (line.startsWith("          ELECTROSTATIC MOMENTS")) {
                readDipoleMoment(reader);
            } else if (line.startsWith("          SOLUTE ELECTROSTATIC MOMENTS")) {
                readDipoleMoment(reader);
            } else if (line.startsWith(" EXECUTION OF GAMESS TERMINATED -ABNORMALLY-")) {
                // Nothing after an abnormal end is parsed, and updateCSF writes nothing for
                // INVALID.
                isGAMESSTerminatedNormally = Status.INVALID;
                break;
            } else if (line.startsWith(" EXECUTION OF GAMESS TERMINATED NORMALLY")) {
                isGAMESSTerminatedNormally = Status.VALID;
            } else if (line.startsWith(" **** THE GEOMETRY SEARCH IS NOT CONVERGED! ****")) {
                isGeoOptConverged = GeometryStatus.NOT_CONVERGED;
            } else if (line.startsWith("          TOTAL MULLIKEN AND LOWDIN ATOMIC POPULATIONS")) {
                // This is suppressed only when the non-converged banner appeared earlier in the
                // file.
                if(isGeoOptConverged != GeometryStatus.NOT_CONVERGED) {
                    readPartialCharges(reader);
                }
            } else
                if (line.startsWith(" TRANSITION FROM THE GROUND STATE TO EXCITED STATE")) {
                    transitions.add(readCISTransition(reader));
                }
            /** Read the values of all the excited states for a TDDFT calculation. */
                else
                    if (line.startsWith("   STATE             ENERGY     EXCITATION  TRANSITION DIPOLE, A.U.  OSCILLATOR")) {
                        readTDDFTTransitions(reader);
                    } else if (line.contains("BOND ORDER AND VALENCE ANALYSIS")) {
                if (isGeoOptConverged != GeometryStatus.NOT_CONVERGED) {
                    readBondOrder(reader);
                }
            } else if (line.contains("GIAO CHEMICAL SHIELDING TENSOR")) {
                readChemicalShifts(reader);
            } else if (line.contains("COORDINATES OF EACH IMAGES")) {
                readNEBImageData(reader);
            } else if (line.startsWith("setenv TRAJECT")) {
                // "setenv TRAJECT" is 14 characters long, and the rest of the line is taken as the
                // trajectory path.
                String trjPath = line.substring(14).trim();
                trajectoryFile = new File(trjPath);
            }
        }

        /** Close the reader after processing input. */
        reader.close();

        /** Need to check the convergence characteristics of the file after reading. */
        if (isGAMESSTerminatedNormally == Status.VALID && isGeoOptConverged == GeometryStatus.NOT_CONVERGED) {
            // A normal termination with an unconverged optimization still becomes an error, which
            // read() throws as a CACheException.
            errorMessage = com.scigress.ResourceManager.getResource("GAMESS_OPT_NOT_CONVERGED");
        }

        return isGAMESSTerminatedNormally;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<String> getWarningMessages() {
        return warningMessages;
    }

    public boolean isImaginaryFreqPresent() {
        return isImaginaryPresent;
    }

    public List<NEBImageData> getNEBImages() {
        return nebImages;
    }

    public File getTrajectoryFile() {
        return trajectoryFile;
    }

    /** Reads the frequency information blocks: frequencies, reduced masses, IR intensities, optional Raman
     * activities and normal modes.
     * @param reader the reader of the GAMESS output file.
     * @throws IOException */
    private void readFrequencies(BufferedReader reader) throws IOException {
        String temp = null;
        String[] tempSplitted = null;

        frequenciesData = new ArrayList<GamessOutputReader.FrequenciesData>();

        // Three lines follow the banner. The fourth shows whether Raman values are printed, which
        // adds one header line here and one data line per block.
        for (int i = 0; i < 3; i++) {
            reader.readLine();
        }
        temp = reader.readLine();
        boolean isRaman = temp.trim().startsWith("RAMAN INTENSITIES");
        if (isRaman) {
            reader.readLine();
        }

        int totalFreqNumber = 0;

        parsingFreq:
        for (;;) { //Always block
            temp = reader.readLine();
            // Exit condition
            if (temp.startsWith(" REFERENCE ON") || temp.startsWith("     *******")) {
                break parsingFreq;
            }

            tempSplitted = temp.trim().split("\\s++");

            int currentFreqNumber = tempSplitted.length;

            for (int i = 0; i < tempSplitted.length; i++) {
                frequenciesData.add(new FrequenciesData(Integer.parseInt(tempSplitted[i])));
            }

            //Read the line with the frequencies
            temp = reader.readLine();
            tempSplitted = temp.trim().split("\\s++");
            List<String> freqLine = new ArrayList<String>();
            for (int i = 1; i < tempSplitted.length; i++) {
                freqLine.add(tempSplitted[i]);
            }
            //Find how many frequencies are imaginary and remove the 'I' from the List
            Iterator<String> entry = freqLine.iterator();
            int freqNumber = 0;
            while (entry.hasNext()) {
                if (entry.next().equals("I")) {
                    // totalFreqNumber + freqNumber - 1 is the global index of the last real value
                    // seen, so an "I" must follow a value.
                    frequenciesData.get(totalFreqNumber + freqNumber - 1).setImaginary(true);
                    entry.remove();
                } else {
                    freqNumber++;
                }
            }
            for (int i = totalFreqNumber; i < currentFreqNumber + totalFreqNumber; i++) {
                String value = freqLine.get(i - totalFreqNumber);
                frequenciesData.get(i).setFrequency(Double.parseDouble(value));
            }

            //Skip irrelevant lines
            temp = reader.readLine();
            temp = reader.readLine();

            //Read reduced masses
            tempSplitted = temp.trim().split("\\s++");
            for (int i = totalFreqNumber; i < currentFreqNumber + totalFreqNumber; i++) {
                frequenciesData.get(i).setReducedMass(Double.parseDouble(tempSplitted[i + 2 - totalFreqNumber]));
            }

            //Read IR intensities
            temp = reader.readLine();
            tempSplitted = temp.trim().split("\\s++");
            for (int i = totalFreqNumber; i < currentFreqNumber + totalFreqNumber; i++) {
                frequenciesData.get(i).setIRIntensity(Double.parseDouble(tempSplitted[i + 2 - totalFreqNumber]));
            }

            //If raman is present read also the raman data
            if (isRaman) {
                //Read Raman activities
                temp = reader.readLine();
                tempSplitted = temp.trim().split("\\s++");
                for (int i = totalFreqNumber; i < currentFreqNumber + totalFreqNumber; i++) {
                    frequenciesData.get(i).setRamanActivity(Double.parseDouble(tempSplitted[i + 2 - totalFreqNumber]));
                }

                reader.readLine();
            }
            reader.readLine();
            //Read the normal modes vectors
            int index = 0;
            int lineCounter = 0;
            // There are 3N rows, one per Cartesian component, which fill normalModes in atom-major
            // x, y, z order.
            while (lineCounter < totalNumberOfAtoms * 3) {
                temp = reader.readLine();
                tempSplitted = temp.trim().split("\\s++");
                for (int i = totalFreqNumber; i < currentFreqNumber + totalFreqNumber; i++) {
                    // A row that opens an atom carries three extra leading tokens, and the other
                    // two rows carry one. A row with any other count leaves its component at 0 but
                    // still advances index. Example: with 5 modes, rows have 8 or 6 tokens.
                    if (tempSplitted.length == currentFreqNumber + 3) {
                        frequenciesData.get(i).setNormalMode(index, Double.parseDouble(tempSplitted[i + 3 - totalFreqNumber]));
                    } else if (tempSplitted.length == currentFreqNumber + 1) {
                        frequenciesData.get(i).setNormalMode(index, Double.parseDouble(tempSplitted[i + 1 - totalFreqNumber]));
                    }
                }
                lineCounter++;
                index++;
            }

            //Skip irrelevant lines
            for (int i = 0; i < 11; i++) {
                temp = reader.readLine();
            }

            // This keeps indices global across blocks, so FrequenciesData entries stay in printed
            // order.
            totalFreqNumber += currentFreqNumber;
        }

        for (FrequenciesData frequency : frequenciesData) {
            if (frequency.isImaginary) {
                isImaginaryPresent = true;
                break;
            }
        }
    }

    /** Reads the partial charges values from the Mulliken and Lowdin atomic population section.
     * @param reader the reader of the output file
     * @throws IOException */
    private void readPartialCharges(BufferedReader reader) throws IOException {
        // After one header line, each atom row carries its charge in token 3.
        reader.readLine();
        pcharges = new double[totalNumberOfAtoms];

        int i = 0;
        String line;
        while (i < totalNumberOfAtoms) {
            line = reader.readLine();
            String[] tokens = line.trim().split("\\s++");
            pcharges[i] = Double.parseDouble(tokens[3]);
            i++;
        }
    }

    /** Read excitation energy and transition dipole moment of one CIS transition.
     * @param reader the reader of the output file
     * @return a Transition object containing the excitation energy and transition dipole moment read from the
     * output file
     * @throws IOException */
    private Transition readCISTransition(BufferedReader reader) throws IOException {
        // Three lines follow the banner, and the energy is token 6 of the fourth.
        reader.readLine();
        reader.readLine();
        reader.readLine();

        String temp = reader.readLine();
        String[] tempSplitted = temp.trim().split("\\s++");
        final double energy = Double.parseDouble(tempSplitted[6]);

        temp = reader.readLine();
        temp = reader.readLine();
        temp = reader.readLine();

        // The components are tokens 3 to 5 of the third line after the energy, stored without the
        // conversion applied to TDDFT values.
        tempSplitted = temp.trim().split("\\s++");
        double[] transitionMoment = new double[3];
        transitionMoment[0] = Double.parseDouble(tempSplitted[3]);
        transitionMoment[1] = Double.parseDouble(tempSplitted[4]);
        transitionMoment[2] = Double.parseDouble(tempSplitted[5]);

        return new Transition(energy, transitionMoment);
    }

    /** Read excitation energies and transition dipole moments from TDDFT output and adds them to the transitions.
     * @param reader the reader of the output file
     * @throws IOException */
    private void readTDDFTTransitions(BufferedReader reader) throws IOException {
        reader.readLine();
        reader.readLine();

        //Parses the TDDFT transition energies into a list
        String line = null;

        // Rows continue until a blank line. Token 3 is the energy in eV, and tokens 4 to 6 are the
        // dipole in atomic units.
        while ((line = reader.readLine().trim()).length() > 0) {
            String[] tempSplitted = line.split("\\s++");
            double energyEV = Double.parseDouble(tempSplitted[3]);
            // These are stored in cm-1 and Debye.
            double energy = UnitConverter.getInstance().convertValue(UnitConverter.EV, energyEV, UnitConverter.CM_1);
            double[] transitionMoment = new double[3];
            transitionMoment[0] = Double.parseDouble(tempSplitted[4]);
            transitionMoment[1] = Double.parseDouble(tempSplitted[5]);
            transitionMoment[2] = Double.parseDouble(tempSplitted[6]);
            transitionMoment[0] = UnitConverter.getInstance().convertValue(UnitConverter.DIPOLE_AU, transitionMoment[0], UnitConverter.DEBYE);
            transitionMoment[1] = UnitConverter.getInstance().convertValue(UnitConverter.DIPOLE_AU, transitionMoment[1], UnitConverter.DEBYE);
            transitionMoment[2] = UnitConverter.getInstance().convertValue(UnitConverter.DIPOLE_AU, transitionMoment[2], UnitConverter.DEBYE);
            transitions.add(new Transition(energy, transitionMoment));
        }
    }

    /** Read thermochemistry data from GAMESS output file for all reported temperatures.
     * @throws IOException */
    private void readThermochemistry(BufferedReader reader, String firstLine) throws IOException {
        // All temperatures are consumed in one call, so a second banner reaching the main loop
        // means the block layout was not followed.
        if (thermochemistryData != null) {
            throw new IOException ("GAMESS output parsing error: " +
                    "another attempt to read Thermochemistry data that should parsed all at once.");
        }

        String temp = null;
        String[] tempSplitted = null;
        boolean firstTime = true;

        thermochemistryData = new ArrayList<ThermochemistryData>();

        for (;;) { //Always block

            if (firstTime) {
                //Whatever was the previous reported line
                temp = firstLine;
                firstTime = false;
            } else {
                temp = reader.readLine();
                // The line that fails this test is consumed and never seen by the main loop.
                if (!temp.trim().startsWith("THERMOCHEMISTRY AT T=")) {
                    return;
                }
            }

            tempSplitted = temp.trim().split("\\s++");
            // Example: "THERMOCHEMISTRY AT T=  298.15 K" splits into THERMOCHEMISTRY, AT, T= and
            // 298.15, so index 3 holds the temperature.
            double temperature = Double.parseDouble(tempSplitted[3]);

            ThermochemistryData thermochemistryDataTemp = new ThermochemistryData(temperature);

            //Read until the KCAL/MOL table and its TOTAL line
            temp = skipLines(reader, "KCAL/MOL", "THERMOCHEMISTRY AT");

            // Either search throws if the next temperature banner comes first, so values from two
            // temperatures are never mixed.
            temp = skipLines(reader, "TOTAL", "THERMOCHEMISTRY AT");

            tempSplitted = temp.trim().split("\\s++");
            // The TOTAL row gives E, H, G, CV and S at indexes 1 to 4 and 6. Index 5 is not
            // stored.
            double valueE = Double.parseDouble(tempSplitted[1]);
            double valueH = Double.parseDouble(tempSplitted[2]);
            double valueG = Double.parseDouble(tempSplitted[3]);
            double valueCV = Double.parseDouble(tempSplitted[4]);
            double valueS = Double.parseDouble(tempSplitted[6]);

            thermochemistryDataTemp.setValueE(valueE);
            thermochemistryDataTemp.setValueH(valueH);
            thermochemistryDataTemp.setValueG(valueG);
            thermochemistryDataTemp.setValueCV(valueCV);
            thermochemistryDataTemp.setValueS(valueS);

            thermochemistryData.add(thermochemistryDataTemp);

            //Skip unimportant lines
            for (int i = 0; i < 3; i++) {
                temp = reader.readLine();
            }

        }
    }

    /** Reads the lines of the input reader and bypasses the lines that are within a section. The method ends at the first
     * occurrence of the line defined by the <code>until</code> string. If the line defined by the <code>unexpected</code>
     * string is found then an IOException is thrown.
     * @param reader the reader of the GAMESS output file
     * @param until the line where the bypass will extend in the GAMESS output file
     * @param unexpected the line to warn about unexpected lines
     * @return line the line where the until String is located
     */
    private String skipLines(BufferedReader reader, String until, String unexpected) throws IOException {
        // This returns null if the end of file comes before until.
        String line = null;
        while (((line = reader.readLine()) != null) == true) {
            if (line.trim().startsWith(until) == true) {
                break;
            } else if (line.trim().startsWith(unexpected) == true) {
                throw new IOException(String.format("GAMESS output parsing error: " +
                        "while searching for '%s', encountered the unexpected '%s'", until, unexpected));
            }
        }

        return line;
    }

    /** This method reads the basic information of the GAMESS output file and then returns the reader to the
     * position where it started.
     * @param reader the reader of the output file
     * @throws IOException */
    private void readBasicInformartion(BufferedReader reader) throws IOException {
        String[] temp2 = null;
        String temp;
        /** Sets a mark so that reading can be reset to this point using the reset method. */
        reader.mark(3000000);
        // The pre-scan must stop within 3,000,000 characters of the start, or the reset after it
        // throws IOException. Breaking on the DFTTYP line keeps it short, so every header value
        // read here must appear before that line.
        while ((temp = reader.readLine()) != null) {
            if (temp.startsWith(" NUMBER OF CARTESIAN GAUSSIAN BASIS FUNCTIONS")) {
                // Header values start at column 47 of these fixed-width lines.
                numberOfCartesianGaussianBasisFunctions = Integer.parseInt(temp.substring(47).trim());
            } else if (temp.startsWith(" NUMBER OF OCCUPIED ORBITALS (ALPHA)")) {
                numberOfOccupiedOrbitalsAlpha = Integer.parseInt(temp.substring(47).trim());
            } else if (temp.startsWith(" NUMBER OF OCCUPIED ORBITALS (BETA )")) {
                numberOfOccupiedOrbitalsBeta = Integer.parseInt(temp.substring(47).trim());
            } else if (temp.startsWith(" TOTAL NUMBER OF ATOMS")) {
                totalNumberOfAtoms = Integer.parseInt(temp.substring(47).trim());
            } else if (temp.startsWith(" SCFTYP=")) {
                // The first two tokens look like "SCFTYP=RHF" and "RUNTYP=ENERGY". substring(7)
                // drops the key and its '=', so no blank may follow the '='.
                temp2 = temp.trim().split("\\s++");
                /** Sets the scfType variable that takes the value of the calculation type. */
                scfType = temp2[0].substring(7);
                runType = temp2[1].substring(7);
            } else if (temp.startsWith(" MPLEVL=")) {
                temp2 = temp.trim().split("\\s++");
                // Here the value is a separate token, and the fourth token starts with '=', which
                // is cut off. Example: "MPLEVL=", "0", "CITYP", "=NONE" give "0" and "NONE".
                mpLevel = temp2[1];
                CIType = temp2[3].substring(1);
            } else if (temp.startsWith(" DFTTYP=")) {
                temp2 = temp.trim().split("\\s++");
                // The DFTTYP value is joined to its key, and the third token starts with '='. This
                // is the last header value needed, so the scan stops here.
                dftType = temp2[0].substring(7);
                tddft = temp2[2].substring(1);
                break;
            }
        }
        /** Reset the input stream to the marked position. */
        reader.reset();
    }

    /** Reads the Basis Options for the Ab Initio type of calculations
     * @throws IOException */
    private void readBasisOptions(BufferedReader reader) throws IOException {
        String temp2[] = null;
        String temp = reader.readLine();

        // The first line after the banner is skipped. GBASIS is joined to its key, and IGAUSS is
        // the third token, as in "GBASIS=N31  IGAUSS=  6".
        temp = reader.readLine();
        temp2 = temp.trim().split("\\s++");
        basisSetGBASIS = temp2[0].substring(7);
        basisSetIGAUSS = Integer.parseInt(temp2[2]);

        temp = reader.readLine();
        temp2 = temp.trim().split("\\s++");
        // Each key with its '=' forms its own token, so NDFUNC is at 1, NFFUNC at 3 and DIFFSP at
        // 5.
        basisSetNDFUNC = Integer.parseInt(temp2[1]);
        basisSetNFFUNC = Integer.parseInt(temp2[3]);
        basisSetDIFFSP = temp2[5];

        temp = reader.readLine();
        temp2 = temp.trim().split("\\s++");
        // The same key-value pairing puts NPFUNC at 1 and DIFFS at 3.
        basisSetNPFUNC = Integer.parseInt(temp2[1]);
        basisSetDIFFS = temp2[3];
    }

    /** Read the basis set name from the quoted part of the given line.
     * @param line the line of the current reader to read the basis set name.
     */
    private void readBasisSetName(String line) {
        final int quot1 = line.indexOf('"');
        final int quot2 = line.lastIndexOf('"');
        // This needs an opening quote past index 0 and a distinct closing one. Otherwise the
        // GBASIS from BASIS OPTIONS is kept.
        if (quot1 > 0 && quot2 > quot1) {
            basisSetGBASIS = line.substring(quot1 + 1, quot2).trim();
        }
    }

    /** Reads the ATOMIC BASIS SET section of the GAMESS file. The atomic basis sets are stored in an array
     * (<code>atomicBasisSets</code>).
     * @param reader the reader of the output file.
     * @throws IOException */
    private void readBasisSet(BufferedReader reader) throws IOException {
        // Six header lines come before the first element symbol.
        for (int i = 0; i < 6; i++) {
            reader.readLine();
        }

        atomicBasisSets = new ArrayList<AtomicBasisSet>();
        String line = null;
        // A mark is set after every consumed line, so reset() steps back exactly one line. The
        // first line that does not belong to a shell is then read again, either here as the next
        // element symbol or by the main loop as the end of the section.
        while ((line = reader.readLine()) != null) {
            /**Skip separator lines between atoms*/
            AtomicBasisSet currentSet = null;
            line = line.trim();
            if (line.length() == 0) {
                //Do nothing
            } else {
                // Element symbols are one or two letters, so any longer non-blank line ends the
                // section.
                if (line.length() >= 3) {
                    /**Certainly not a valid atom symbol, return stream to previous position and quit*/
                    reader.reset();
                    break;
                }
                int atomicNumber = PeriodicTable.getAtomicNumber(line);
                if (atomicNumber < 1) {
                    throw new IOException("Error in parsing ATOMIC BASIS SET section: element symbol expected: "+line);
                }

                currentSet = new AtomicBasisSet(atomicNumber);
                atomicBasisSets.add(currentSet);
                Shell currentShell = null;
                // A row that fails BASIS_SHELL_PATTERN ends this atom. After the reset, the outer
                // loop reads that same line as the next symbol or as the end of the section.
                atomReading: while ((line=reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0) {
                        // A blank line closes the current shell, so the next row starts a new
                        // Shell even when it has the same type.
                        currentShell = null;
                    } else {
                        String[] tokens = line.split("\\s+");
                        Matcher shellMatcher = BASIS_SHELL_PATTERN.matcher(line);
                        if (!shellMatcher.matches()) {
                            reader.reset();
                            break atomReading;
                        }
                        // ShellType.valueOf throws IllegalArgumentException for a letter with no
                        // ShellType constant.
                        ShellType shellType = ShellType.valueOf(tokens[1]);
                        if (currentShell == null) {
                            currentShell = new Shell(shellType);
                            currentSet.addShell(currentShell);
                        }
                        double exponent = Double.parseDouble(tokens[3]);
                        Primitive function = new Primitive(exponent);
                        // Every token after the exponent is a contraction coefficient, and a row
                        // may carry more than one.
                        for (int i = 4; i < tokens.length; i++) {
                            double contrCoeff = Double.parseDouble(tokens[i]);
                            function.addContractionCoefficient(contrCoeff);
                        }
                        currentShell.addFunction(function);
                    }
                    // Each mark allows 2048 characters before the reset, so no single line in this
                    // section may be longer than that.
                    reader.mark(2048);
                }
                reader.mark(2048);
            }
        }
    }

    /** Reads the geometry information from the GAMESS output file
     * @param reader the reader of the GAMESS output file
     * @throws IOException */
    private void readGeometry(BufferedReader reader, Integer numberOfLinesSkipped, GeometryUnits inputUnit) throws IOException {
        String temp2[] = null;

        atomicSymbol = new String[totalNumberOfAtoms];
        x = new double[totalNumberOfAtoms];
        y = new double[totalNumberOfAtoms];
        z = new double[totalNumberOfAtoms];

        // With no fixed count, up to seven header lines are skipped, stopping after the one that
        // starts with CHARGE.
        if (numberOfLinesSkipped == null) {
            for (int i = 0; i < 7; i++) {
                String temp = reader.readLine().trim();
                if (temp.startsWith("CHARGE")) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < numberOfLinesSkipped.intValue(); i++) {
                reader.readLine();
            }
        }

        for (int i = 0; i < totalNumberOfAtoms; i++) {
            String temp = reader.readLine();
            temp2 = temp.trim().split("\\s++");
            // Tokens are the symbol, an unused second column, then x, y and z.
            atomicSymbol[i] = temp2[0];
            x[i] = Double.parseDouble(temp2[2]);
            y[i] = Double.parseDouble(temp2[3]);
            z[i] = Double.parseDouble(temp2[4]);
            if (inputUnit == GeometryUnits.BOHR) {
                x[i] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, x[i], UnitConverter.ANGSTROM);
                y[i] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, y[i], UnitConverter.ANGSTROM);
                z[i] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, z[i], UnitConverter.ANGSTROM);
            }
        }
    }

    /** Reads the coordinates of the geometry that is currently being optimized.
     * @param reader of the GAMESS output file
     * @throws IOException */
    private void readGeometryBeingOptimized(BufferedReader reader) throws IOException {

        // Only the coordinates are replaced, so atomicSymbol must come from an earlier geometry
        // section. Values are stored as printed, without unit conversion.
        x = new double[totalNumberOfAtoms];
        y = new double[totalNumberOfAtoms];
        z = new double[totalNumberOfAtoms];

        for (int i = 0; i < 4; i++) {
            reader.readLine();
        }

        for (int i = 0; i < totalNumberOfAtoms; i++) {
            String temp = reader.readLine();
            String temp2[] = temp.trim().split("\\s++");
            x[i] = Double.parseDouble(temp2[2]);
            y[i] = Double.parseDouble(temp2[3]);
            z[i] = Double.parseDouble(temp2[4]);
        }
    }

    /** Reads the input geometry given in Bohr and converts the coordinates to Angstrom.
     * @param reader of the GAMESS output file
     * @throws IOException */
    private void readInputGeometryInBohr(BufferedReader reader) throws IOException {
        // This replaces both symbols and coordinates. The line after the banner is skipped.
        atomicSymbol = new String[totalNumberOfAtoms];
        x = new double[totalNumberOfAtoms];
        y = new double[totalNumberOfAtoms];
        z = new double[totalNumberOfAtoms];

        //Skip the blank line first
        @SuppressWarnings("unused")
        String temp = reader.readLine();

        for (int i = 0; i < totalNumberOfAtoms; i++) {
            temp = reader.readLine();
            String[] tokens = temp.trim().split("\\s++");
            atomicSymbol[i] = tokens[0];
            double xBohr = Double.parseDouble(tokens[2]);
            x[i] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, xBohr, UnitConverter.ANGSTROM);
            double yBohr = Double.parseDouble(tokens[3]);
            y[i] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, yBohr, UnitConverter.ANGSTROM);
            double zBohr = Double.parseDouble(tokens[4]);
            z[i] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, zBohr, UnitConverter.ANGSTROM);
        }
    }

    /** Reads the molecular orbital eigenvectors and eigenvalues printed in blocks of five orbitals.
     * @param reader the reader of the GAMESS output file
     * @param isalpha true if handles with alpha orbitals or false with beta
     * @throws IOException */
    private void readMolecularOrbitals(BufferedReader reader, boolean isalpha) throws IOException {
        String[] temp2 = null;
        // The orbital count is the variation-space count when GAMESS prints it, otherwise the
        // basis function count.
        numberOfMolecularOrbitals = (numberOfMOinVariationSpace != null) ?
                numberOfMOinVariationSpace.intValue() : numberOfCartesianGaussianBasisFunctions;
        double[][] molecularOrbitals = new double[numberOfMolecularOrbitals.intValue()][numberOfCartesianGaussianBasisFunctions];
        // Orbitals come in blocks of five columns. Example: 23 orbitals give 4 full blocks and a
        // final block of 3.
        final int numberOfFullBlocks = numberOfMolecularOrbitals.intValue() / 5;
        final int remainder = numberOfMolecularOrbitals.intValue() % 5;
        int[] moID = new int[numberOfMolecularOrbitals]; //identification numbers of MOs on current block
        double[] moEnergy = new double[numberOfMolecularOrbitals];
        String[] symmetry = new String[numberOfMolecularOrbitals];
        CartesianOrbitalSymbol[] coType = new CartesianOrbitalSymbol[numberOfCartesianGaussianBasisFunctions];

        String temp = reader.readLine();

        /** Full blocks of five orbitals */
        for (int i = 0; i < numberOfFullBlocks; i++) {
            // Each block is a separator line, MO numbers, eigenvalues, symmetry labels, then one
            // row per basis function.
            temp = reader.readLine();
            temp = reader.readLine(); //MO number
            temp2 = temp.trim().split("\\s++");
            // Printed MO numbers are 1-based, and each column is placed by that number, not by its
            // position in the block.
            moID[5 * i] = Integer.parseInt(temp2[0]) - 1;
            moID[5 * i + 1] = Integer.parseInt(temp2[1]) - 1;
            moID[5 * i + 2] = Integer.parseInt(temp2[2]) - 1;
            moID[5 * i + 3] = Integer.parseInt(temp2[3]) - 1;
            moID[5 * i + 4] = Integer.parseInt(temp2[4]) - 1;
            temp = reader.readLine(); //Eigenvalue
            temp2 = temp.trim().split("\\s++");
            moEnergy[5 * i] = Double.parseDouble(temp2[0]);
            moEnergy[5 * i + 1] = Double.parseDouble(temp2[1]);
            moEnergy[5 * i + 2] = Double.parseDouble(temp2[2]);
            moEnergy[5 * i + 3] = Double.parseDouble(temp2[3]);
            moEnergy[5 * i + 4] = Double.parseDouble(temp2[4]);
            temp = reader.readLine(); //Symmetry/Spin
            temp2 = temp.trim().split("\\s++");
            symmetry[5 * i] = temp2[0];
            symmetry[5 * i + 1] = temp2[1];
            symmetry[5 * i + 2] = temp2[2];
            symmetry[5 * i + 3] = temp2[3];
            symmetry[5 * i + 4] = temp2[4];
            for (int j = 0; j < numberOfCartesianGaussianBasisFunctions; j++) {
                temp = reader.readLine(); //AO-data with Eigenvectors
                MOEntry entry = new MOEntry(temp);
                CartesianOrbitalSymbol orbType = CartesianOrbitalSymbol.valueOf(entry.angularComponent);
                if (orbType == null) {
                    throw new IOException("Failed to parse eigenvalues: " + temp);
                }
                // coType is filled only from full blocks. With fewer than five orbitals it stays
                // all null and no YYX/YYZ swap takes place.
                coType[j] = orbType;
                for (int k = 0; k < 5; k++) {
                    molecularOrbitals[moID[5 * i + k]][j] = entry.eigenvalues.get(k);
                }
            }
        }
        /** Final block with incomplete length: */
        if (remainder > 0) {
            temp = reader.readLine();
            temp = reader.readLine(); //MO number
            temp2 = temp.trim().split("\\s++");
            for (int i = 0; i < remainder; i++) {
                moID[numberOfFullBlocks * 5 + i] = Integer.parseInt(temp2[i]) - 1;
            }
            temp = reader.readLine(); //Eigenvalue
            temp2 = temp.trim().split("\\s++");
            for (int i = 0; i < remainder; i++) {
                moEnergy[numberOfFullBlocks * 5 + i] = Double.parseDouble(temp2[i]);
            }
            temp = reader.readLine(); //Symmetry/Spin
            temp2 = temp.trim().split("\\s++");
            for (int i = 0; i < remainder; i++) {
                symmetry[numberOfFullBlocks * 5 + i] = temp2[i];
            }

            for (int i = 0; i < numberOfCartesianGaussianBasisFunctions; i++) {
                temp = reader.readLine(); //AO-data with Eigenvectors
                MOEntry entry = new MOEntry(temp);
                for (int j = 0; j < remainder; j++) {
                    molecularOrbitals[moID[numberOfFullBlocks * 5 + j]][i] = entry.eigenvalues.get(j);
                }
            }
        }

        // Column j of the stored matrices takes column reorderArray[j] of the parsed one, so the
        // YYX and YYZ coefficients trade places.
        int[] reorderArray = buildReorderIndices(coType);

        // Alpha and beta are kept apart, so a beta call overwrites only the beta arrays.
        if (isalpha) {
            moEnergyAlpha = new double[numberOfMolecularOrbitals];
            molecularOrbitalsAlpha = new double[numberOfMolecularOrbitals.intValue()][numberOfCartesianGaussianBasisFunctions];
            for (int i = 0; i < numberOfMolecularOrbitals.intValue(); i++) {
                moEnergyAlpha[i] = moEnergy[i];
                for (int j = 0; j < numberOfCartesianGaussianBasisFunctions; j++) {
                    molecularOrbitalsAlpha[i][j] = molecularOrbitals[i][reorderArray[j]];
                }
            }
        } else {
            moEnergyBeta = new double[numberOfMolecularOrbitals];
            molecularOrbitalsBeta = new double[numberOfMolecularOrbitals.intValue()][numberOfCartesianGaussianBasisFunctions];
            for (int i = 0; i < numberOfMolecularOrbitals.intValue(); i++) {
                moEnergyBeta[i] = moEnergy[i];
                for (int j = 0; j < numberOfCartesianGaussianBasisFunctions; j++) {
                    molecularOrbitalsBeta[i][j] = molecularOrbitals[i][reorderArray[j]];
                }
            }
        }
    }


    /** Builds an index array in which each pair of YYX and YYZ Cartesian functions swap positions, so that the
     * GAMESS ordering of the Cartesian functions is aligned to the ordering used in the CSF. */
    private int[] buildReorderIndices(CartesianOrbitalSymbol[] coType) {
        // Each YYX is paired with the next YYZ once both are seen, and then both are cleared, so
        // every F shell swaps its own pair. Example: YYX at 12 and YYZ at 13 give indices[12] = 13
        // and indices[13] = 12. Unpaired entries map to themselves.
        int[] indices = new int[coType.length];
        Integer yyx = null;
        Integer yyz = null;
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
            if (coType[i] == CartesianOrbitalSymbol.YYX) {
                yyx = i;
            }
            if (coType[i] == CartesianOrbitalSymbol.YYZ) {
                yyz = i;
            }

            if (yyx != null && yyz != null) {
                int tmp = indices[yyx];
                indices[yyx] = indices[yyz];
                indices[yyz] = tmp;
                yyx = null;
                yyz = null;
            }
        }

        return indices;
    }

    /** Parses the total energy of the output file.
     * @param reader the reader of the output file
     * @return energy value in kcal/mol
     * @throws IOException */
    private double getEnergy(BufferedReader reader) throws IOException {
        double energy = 0.0;

        // Eight lines follow the banner. The fourth token of the ninth line is converted from
        // Hartree to kcal/mol.
        for (int i = 0; i < 8; i++) {
            reader.readLine();
        }
        String[] temp2 = reader.readLine().trim().split("\\s++");

        energy = Double.parseDouble(temp2[3]);
        energy = UnitConverter.getInstance().convertValue(UnitConverter.ENERGY_AU, energy, UnitConverter.KCAL_PER_MOL);

        return energy;
    }

    /** Parses the gradient data from the input string of the output file.
     * @param line line of the output file
     * @return grad: The maximum gradient of the energy given in kcal/(mol*angstrom) */
    private double getGradient(String line) {
        double grad = 0.0;

        String[] temp2 = line.trim().split("\\s++");

        // The eighth token is converted from Hartree/Bohr to kcal/(mol Angstrom).
        grad = Double.parseDouble(temp2[7]);
        grad = UnitConverter.getInstance().convertValue(datadict.getOrMakeNameID("energy_au/length_au"), grad,
                datadict.getOrMakeNameID("Kcal/mol/angstrom"));


        return grad;
    }

    /** Parses the dipole moment data into an field variable. */
    private void readDipoleMoment(BufferedReader reader) throws IOException {
        String[] temp2 = null;
        // Five lines are skipped in total, and the sixth holds X, Y, Z and the length. A later
        // dipole section overwrites an earlier one, and without any the dipole stays 0.
        for (int i = 0; i < 3; i++) {
            reader.readLine();
        }
        reader.readLine();
        reader.readLine();
        temp2 = reader.readLine().trim().split("\\s++");

        dipoleMoment[0] = Double.parseDouble(temp2[0]);
        dipoleMoment[1] = Double.parseDouble(temp2[1]);
        dipoleMoment[2] = Double.parseDouble(temp2[2]);
        dipoleMoment[3] = Double.parseDouble(temp2[3]);
    }

    /** Ensures basis is supported.
     * Only s, p, sp, l, d and f shells are supported. If other shell types exist the basis set should not be imported
     * in SCIGRESS.
     */
    private boolean isBasisSupported() {
        // This is also false when no basis set was read, which suppresses updateBasis.
        boolean allShellsSupported = false;
        if (atomicBasisSets != null && atomicBasisSets.size() > 0) {
            allShellsSupported = true;
            for (AtomicBasisSet atomicSet : atomicBasisSets) {
                for (Shell shell : atomicSet.getShells()) {
                    allShellsSupported &= shell.getShellType() == ShellType.S
                            || shell.getShellType() == ShellType.P
                            || shell.getShellType() == ShellType.SP
                            || shell.getShellType() == ShellType.L
                            || shell.getShellType() == ShellType.D
                            || shell.getShellType() == ShellType.F;
                }
            }
        }
        return allShellsSupported;
    }

    /** Reads the bond order information from the GAMESS output file
     * @param reader the reader of the GAMESS output file
     * @throws IOException */
    private void readBondOrder(BufferedReader reader) throws IOException {
        //Pattern matching to distinguish between sequential number entries and floating point entries
        final String bondOrderRegex = "(\\s+(\\d+)\\s+(\\d+)\\s+" + NUMBER + "\\s+(" + NUMBER + "))+";
        // Each group is two atom numbers, an unused third value and the bond order. A line may
        // hold several groups and must start with whitespace.
        final Pattern bondOrderPattern = Pattern.compile(bondOrderRegex);
        String line = null;
        // The four header lines must not look like data. A match means the layout shifted, and the
        // read stops with an IOException.
        for (int i = 0; i < 4; i++) {
            line = reader.readLine();
            Matcher bondOrderMatcher = bondOrderPattern.matcher(line);
            if (bondOrderMatcher.matches()) {
                throw new IOException("Unexpected bond order format in line: " + line);
            }
        }

        final String seqNormalizator = "\\s+";
        bondOrderData = new ArrayList<GamessOutputReader.BondOrder>();
        int entryCount = 0;
        int atomID1;
        int atomID2;
        double bondOrder;
        // The loop ends at the first non-matching line, which is consumed.
        while ((line = reader.readLine()) != null) {
            Matcher bondOrderMatcher = bondOrderPattern.matcher(line);
            if (!bondOrderMatcher.matches()) {
                break;
            }
            String[] entries = line.trim().split(seqNormalizator);
            // Example: 12 tokens give 3 bond entries.
            entryCount = entries.length / 4;
            for (int j = 0; j < entryCount; j++) {
                //Atom order in the input file or after atom renumbering
                atomID1 = Integer.parseInt(entries[j * 4 + 0]);
                atomID2 = Integer.parseInt(entries[j * 4 + 1]);
                bondOrder = Double.parseDouble(entries[j * 4 + 3]);
                bondOrderData.add(new BondOrder(atomID1, atomID2, bondOrder));
            }
        }
    }

    /** Read the chemical shifts section from the GAMESS output file.
     * @param reader
     * @throws IOException
     */
    private void readChemicalShifts(BufferedReader reader) throws IOException {
        //Skip header lines
        for (int i = 0; i < 4; i++) {
            reader.readLine();
        }
        chemicalShifts = new Double[totalNumberOfAtoms];
        // Each atom takes seven lines: three skipped, the shielding, then three skipped.
        // atomicSymbol must already be set.
        for (int j = 0; j < totalNumberOfAtoms; j++) {
            chemicalShifts[j] = null;
            for (int i = 0; i < 3; i++) {
                reader.readLine();
            }
            final String shielding = reader.readLine().trim();
            final boolean supportedAtom = GAMESSNMRReferenceShift.Atom.forSymbol(atomicSymbol[j]) != null;
            //Shieldings are only kept for atoms known to the NMR reference shift data
            if (supportedAtom) {
                // Asterisks mean the printed number overflowed its field. The error is recorded,
                // the atom keeps null and parsing continues.
                if (shielding.equals("************")) {
                    errorMessage = com.scigress.ResourceManager.getResource("GAMESS_NMR_UNREADABLE");
                } else {
                    chemicalShifts[j] = Double.parseDouble(shielding);
                }
            }
            for (int i = 0; i < 3; i++) {
                reader.readLine();
            }
        }
    }

    /** Read the coordinates of each image from a NEB calculation
     * @param reader
     * @throws IOException
     */
    private void readNEBImageData(BufferedReader reader) throws IOException {
        nebImages = new ArrayList<GamessOutputReader.NEBImageData>();
        //Read header to obtain number of images and number of atoms per image
        reader.readLine();
        reader.readLine();
        // The image and atom counts are the last tokens of the third and fourth header lines.
        String[] numberOfImagesTokens = reader.readLine().split("\\s+");
        final int numberOfImages = Integer.parseInt(numberOfImagesTokens[numberOfImagesTokens.length - 1]);
        String[] numberOfAtomsTokens = reader.readLine().split("\\s+");
        final int numberOfAtoms = Integer.parseInt(numberOfAtomsTokens[numberOfAtomsTokens.length - 1]);
        reader.readLine();
        // The energy must be followed by a comma.
        final Pattern energyPattern = Pattern.compile("^.*Energy=\\s+(" + NUMBER + "),.*$");
        for (int i = 0; i < numberOfImages; i++) {
            final String energyLine = reader.readLine();
            final Matcher energyMatcher = energyPattern.matcher(energyLine);
            double energy = 0.0;
            if (!energyMatcher.matches()) {
                throw new IOException(String.format("Expected to find NEB image energy but failed: '%s'", energyLine));
            }
            try {
                energy = Double.parseDouble(energyMatcher.group(1));
            }
            catch (NumberFormatException nfe) {
                throw new IOException(String.format("Expected to find NEB image energy but failed: '%s'", energyLine));
            }
            ArrayList<double[]> atomPositions = new ArrayList<double[]>();
            int atomIndex = 0;
            while (atomIndex < numberOfAtoms) {
                final String atomLine = reader.readLine();
                // The line is split without trimming, so a leading blank yields an empty first
                // token and shifts indexes up by one.
                final String[] atomTokens = atomLine.split("\\s+");
                try {
                    final double[] coords = {Double.parseDouble(atomTokens[2]),
                                             Double.parseDouble(atomTokens[3]),
                                             Double.parseDouble(atomTokens[4])};
                    atomPositions.add(coords);
                    atomIndex++;
                }
                catch (NumberFormatException nfe) {
                    throw new IOException(
                        String.format("Expected to find atomic coordinates but failed: '%s'", atomLine));
                }
            }
            nebImages.add(new NEBImageData(energy, atomPositions));
        }
    }
    /** Tells whether the given SCF type describes a restricted calculation.
     * @param scfType the SCF type read from the GAMESS output file.
     * @return false for UHF calculations, true otherwise. */
    private boolean isRestricted(String scfType) {
        boolean ir = true;
        // ROHF also ends with RHF and is caught here. Any type not ending in UHF counts as
        // restricted.
        if (scfType.endsWith("RHF")) {
            ir = true;
        } else if (scfType.endsWith("UHF")) {
            ir = false;
        } else if (scfType.endsWith("ROHF")) {
            ir = true;
        }
        return ir;
    }

    @Override
    public ChemicalSample read(InputStream inStream, String path, ImportLog importLog) throws CACheException {
        // This replaces the stream and file given to a constructor. readGamessOutput closes this
        // stream.
        gamessOutputFile = new File(path);
        this.inStream = inStream;

        ChemicalSample cs = new ChemicalSample(path, CACheFileType.GAMESS_OUT);
        try {
            readGamessOutput();
            String errorMessage = getErrorMessage();
            if(errorMessage != null) {
                throw new CACheException(errorMessage);
            }

            final Atoms atomTable = cs.getAtomsTable();
            // Atoms are added in output order, with the symbols and coordinates of the last
            // geometry section read.
            for (int i=0;i<totalNumberOfAtoms;i++) {
                final int atomicNum = PeriodicTable.getAtomicNumber(atomicSymbol[i]);
                final double[] coords = new double[]{x[i],y[i],z[i]};
                atomTable.addAtom(atomicNum, coords, null, 0, AtomHybrid.Unknown_Hybrid);
            }

            atomTable.selectAll(SelFlag.USELECT);
            // No atom mapping is passed, so isSurfaceCalculation must be false here.
            updateCSF(cs,null,false);
            cs.getBondsTable().formBonds(atomTable, 0);
        } catch (IOException ioe) {
            log.error("Failed to read GAMESS output", ioe);
            throw new CACheException(ioe.getLocalizedMessage());
        }

        return cs;
    }

    /** Writes the results read from the GAMESS output file to the given ChemicalSample. */
    public void updateCSF(ChemicalSample cs,
                          Map<PartRef, PartRef> atomMapping,
                          boolean save) throws IOException {
        updateCSF(cs, atomMapping, null, save);
    }

    /** Writes the results read from the GAMESS output file to the given ChemicalSample, using the given NMR
     * reference shifts for the chemical shifts. */
    public void updateCSF(ChemicalSample cs,
                          Map<PartRef, PartRef> atomMapping,
                          GAMESSNMRReferenceShift referenceShift,
                          boolean save) throws IOException {
        // Results are written for a normal termination, or for an unfinished file that reached a
        // search point beyond the first. An INVALID run writes nothing.
        if (isGAMESSTerminatedNormally == Status.VALID
            || (isGAMESSTerminatedNormally == Status.UNKNOWN && isGeoOptConverged == GeometryStatus.PARTIAL)) {

            // This is created first because frequencies, thermochemistry and orbitals are
            // connected to this history entry.
            final PartRef calcIdx = updateCalculationHistory(cs);

            if (x != null) {
                updateGeometry(cs, atomMapping);
            }
            if (bondOrderData != null) {
                setBondOrder(cs, atomMapping);
            }

            if (pcharges != null) {
                setPartialCharges(cs, atomMapping);
            }

	        if (chemicalShifts != null) {
		        setChemicalShifts(cs, atomMapping, referenceShift);
	        }

            if (runType.equals("HESSIAN") || runType.equals("RAMAN")) {
            	SamplePart spectraSamplePart = cs.getSamplePart("vibrational_level");
            	if (frequenciesData.size() > 0) {
            		// Remove the existing connectors and the old vibrational level part
                    if (spectraSamplePart != null) {
                    	for (int i = 0; i < spectraSamplePart.size(); i++) {
                            spectraSamplePart.invalidatePart(spectraSamplePart.getPartRef(i));
                        }
                    	cs.getConnectorsTable().deleteInvalid();

                        TableID tidvib = DataDictionary.getInstance().getTableID("vibrational_level");
                        cs.removeSamplePart(tidvib);
                    }
            		updateFrequencies(cs, calcIdx);
            	}
            	if (thermochemistryData.size() > 0) {
            		// Remove the existing connectors and the old thermodynamic info part
    		        SamplePart thermodynamicsSamplePart = cs.getSamplePart("thermodynamic_info");
    		        if (thermodynamicsSamplePart != null) {
    		            for (int i = 0; i < thermodynamicsSamplePart.size(); i++) {
    		                thermodynamicsSamplePart.invalidatePart(thermodynamicsSamplePart.getPartRef(i));
    		            }
    		            cs.getConnectorsTable().deleteInvalid();

    		            TableID tidtherm = DataDictionary.getInstance().getTableID("thermodynamic_info");
    		            cs.removeSamplePart(tidtherm);
    		        }
            		updateThermochemistry(cs, calcIdx);
   	     		}
            }
            if (runType.equals("ENERGY")) {
            	// CIType and tddft must both have been found in the header.
            	if ((CIType.equals("CIS") || tddft.equals("EXCITE")) && transitions.size() > 0) {
            		//Initialize the electronic state part if it does not contain parts
            		SamplePart electronicSamplePart = cs.getOrMakeSamplePart("electronic_state");
                    electronicSamplePart.getOrMakeDFlagProperty();
                    electronicSamplePart.getOrMakeProperty("Energy");
                    electronicSamplePart.getOrMakeProperty("transitionMoment");
                    electronicSamplePart.getOrMakeProperty("transitionDipole");

                    // The properties are ensured before deleteAll, so a re-import replaces earlier
                    // states instead of adding to them.
                    electronicSamplePart.deleteAll();

                    for (Transition transition : transitions) {
                        PartRef id = electronicSamplePart.addNewPart();
                        electronicSamplePart.setPropertyValue(id, "Energy", transition.energy);
                        electronicSamplePart.setPropertyValue(id, "transitionMoment", transition.transitionMoment);
                        electronicSamplePart.setPropertyValue(id, "transitionDipole", transition.transitionDipole);

                        electronicSamplePart.getDFlagProperty().setValid(id, true);
                    }
            	}
            }

            // Delete old gto_basis_fxn before adding the new one.
            cs.clearAllSelectionFlag(SelFlag.TSELECT1);
            SamplePart gtopart = cs.getSamplePart("gto_basis_fxn");
            if (gtopart != null) {
                gtopart.getOrMakeDFlagProperty().setAllSelectionFlag(SelFlag.TSELECT1);
            }
            SamplePart stopart = cs.getSamplePart("sto_basis_fxn");
            if (stopart != null) {
                stopart.getOrMakeDFlagProperty().setAllSelectionFlag(SelFlag.TSELECT1);
            }
            cs.deleteSelectedObjectsCore(SelFlag.TSELECT1);
            MolecularOrbitals mos = setupMolecularOrbitalsTable(cs,numberOfCartesianGaussianBasisFunctions);
            restricted = isRestricted(scfType);
            // updateMO adds alpha parts before beta parts, and updateEigenVector relies on that
            // order.
            updateMO(mos,numberOfOccupiedOrbitalsAlpha,numberOfOccupiedOrbitalsBeta,moEnergyAlpha,moEnergyBeta, restricted);
            updateEigenVector(cs, calcIdx, mos);

            if (isBasisSupported()) {
                updateBasis(cs);
            }

            if (save) {
                MoleculeIO.save(cs);
            }
        }
    }

    /** This method adds the calculation with GAMESS for the current molecule that is under design. */
    private PartRef updateCalculationHistory(ChemicalSample cs) {
        // Get calculation_history table from the sample
        ArrayList<String> propNames = new ArrayList<String>();
        propNames.add("dflag");
        propNames.add("calc_source");
        propNames.add("Model");
        propNames.add("calc_comment");
        if (totalEnergy != null) {
            propNames.add("calc_energy");
        }
        if (gradient != null) {
            propNames.add("calc_gradient");
        }

        SamplePart calcPart = makeSamplePart(cs, "calculation_history", propNames);

        PartRef calcIdx = calcPart.addNewPart();
        calcPart.getOrMakeDFlagProperty().set(calcIdx, 0);
        calcPart.setPropertyValue(calcIdx, "calc_source", source);

        // Only one of CI, MP and DFT is named, in that priority.
        if (!CIType.equals("NONE")) {
            model += "CITYP =" + CIType + ", ";
        } else if (!mpLevel.equals("0")) {
            model += "MPLEVL=" + mpLevel + ", ";
        } else if (!dftType.equals("NONE")) {
            model += "DFTTYP=" + dftType + ", ";
        }

        // Example: "AbInitio:DFTTYP=B3LYP, RHF (GBASIS=N31, IGAUSS=6, NDFUNC=1)".
        final String modelString = AB_INITIO_PREFIX
            + ":" + model + scfType
            + " (GBASIS=" + basisSetGBASIS
            + ", IGAUSS=" + basisSetIGAUSS
            + ", NDFUNC=" + basisSetNDFUNC
            + ")";
        calcPart.setPropertyValue(calcIdx, "Model", modelString);

        // The failure comment is left out when frequencies were computed, even if the optimization
        // did not converge.
        if (isGeoOptConverged == GeometryStatus.NOT_CONVERGED && frequenciesCalculated == false) {
            calcPart.setPropertyValue(calcIdx, "calc_comment", " FAILURE TO LOCATE STATIONARY POINT ");
        } else {
            calcPart.setPropertyValue(calcIdx, "calc_comment", " ");
        }

        if (totalEnergy != null) {
            calcPart.setPropertyValue(calcIdx, "calc_energy", totalEnergy);
        }

        if (gradient != null) {
            calcPart.setPropertyValue(calcIdx, "calc_gradient", gradient);
        }

        double[] atomicWeights = new double[totalNumberOfAtoms];
        double molecularWeight = 0;
        for (int i = 0; i < totalNumberOfAtoms; i++) {
            atomicWeights[i] = PeriodicTable.getAtomicWeight(PeriodicTable.getAtomicNumber((atomicSymbol[i])));
            molecularWeight += atomicWeights[i];
        }

        String pname = "molecularWeight";
        if (calcPart.getProperty(pname) == null) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader(pname);
            SampleProperty prop = SamplePropertyFactory.createProperty(propH, calcPart);
            calcPart.addProperty(propH.getName(), prop);

        }
        calcPart.setPropertyValue(calcIdx, pname, molecularWeight);

        //Add the dipole properties to calculation history
        String pname_dipole = "dipole";
        String pname_dipoleVec = "dipoleVector";

        double[] dipoleVec = new double[3];
        for (int i = 0; i < 3; i++) {
            dipoleVec[i] = dipoleMoment[i];
        }

        if (calcPart.getProperty(pname_dipole) == null) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader(pname_dipole);
            SampleProperty prop = SamplePropertyFactory.createProperty(propH, calcPart);
            calcPart.addProperty(propH.getName(), prop);
        }
        if (calcPart.getProperty(pname_dipoleVec) == null) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader(pname_dipoleVec);
            SampleProperty prop = SamplePropertyFactory.createProperty(propH, calcPart);
            calcPart.addProperty(propH.getName(), prop);
        }

        // Element 3 is the dipole length, and elements 0 to 2 form the vector.
        calcPart.setPropertyValue(calcIdx, pname_dipole, dipoleMoment[3]);
        DoubleProperty prop = (DoubleProperty)calcPart.getProperty(pname_dipoleVec);
        prop.setDoubleValue(calcIdx, dipoleVec);

        return calcIdx;
    }

    /** This method adds the geometry to the CSF. */
    private void updateGeometry(ChemicalSample cs, Map<PartRef, PartRef> atomMapping) {
        Atoms atoms = cs.getAtomsTable();
        final XYZProperty xyzProperty = atoms.getXYZProperty();

        if (!isSurfaceCalculation) {
            for (int i = 0; i < totalNumberOfAtoms; i++) {
                xyzProperty.setXYZ(i, new double[] { x[i], y[i], z[i] });
            }
        } else {
            PartRef atomRef;
            int renumbered;

            for (int i = 0; i < totalNumberOfAtoms; i++) {
                atomRef = atoms.getPartRef(i);
                // The mapping gives the output atom's 1-based part ID for each table atom, hence
                // the index renumbered - 1.
                renumbered = atomMapping.get(atomRef).getPartIDasInt();
                atoms.setAtomXYZ(atomRef, new double[] { x[renumbered - 1], y[renumbered - 1], z[renumbered - 1] });
            }
        }

        // Each call adds one message naming the coordinate source, and UNKNOWN gets the default
        // one.
        switch (isGeoOptConverged) {
        case INITIAL:
            warningMessages.add(com.scigress.ResourceManager.getResource("GAMESS_GEO_UPDATED_INITIAL"));
            break;
        case PARTIAL:
            warningMessages.add(com.scigress.ResourceManager.getResource("GAMESS_GEO_UPDATED_PARTIAL"));
            break;
        case CONVERGED:
            warningMessages.add(com.scigress.ResourceManager.getResource("GAMESS_GEO_UPDATED_CONVERGED"));
            break;
        case NOT_CONVERGED:
            warningMessages.add(com.scigress.ResourceManager.getResource("GAMESS_GEO_UPDATED_NOT_CONVERGED"));
            break;
        default:
            warningMessages.add("Programming error: coordinates updated with values of unknown origin");
            break;
        }
    }

    /** Sets the partial charges of the atoms in the atoms table.
     * @param cs the user-defined ChemicalSample object */
    private void setPartialCharges(ChemicalSample cs, Map<PartRef, PartRef> atomMapping) {
        Atoms atoms = cs.getAtomsTable();

        if (!isSurfaceCalculation) {
            for (int i = 0; i < totalNumberOfAtoms; i++) {
                atoms.setPartialCharge(i, pcharges[i]);
            }
        } else {
            PartRef atomRef;
            int renumbered;

            for (int i = 0; i < totalNumberOfAtoms; i++) {
                atomRef = atoms.getPartRef(i);
                renumbered = atomMapping.get(atomRef).getPartIDasInt();
                atoms.setPartialCharge(atomRef, pcharges[renumbered - 1]);
            }
        }

    }

    /** Sets the bond order values in the quantum bonds sample part. */
    private void setBondOrder(ChemicalSample cs,
                              Map<PartRef, PartRef> atomMapping) {
        QuantumBonds qbTable = (QuantumBonds) cs.getOrMakeSamplePart(DataDictionary.QUANTUMBONDID);
        Atoms atomTable = cs.getAtomsTable();
        PartRef atom1Ref;
        PartRef atom2Ref;
        PartRef qbRef;
        //List of quantum bonds that have got at least once a bond order assignment. All other bonds
        //of the quantum bonds table get a zero bond order below.
        HashSet<PartRef> nonZeroBondOrder = new HashSet<PartRef>();
        for (BondOrder bondOrder : bondOrderData) {
            atom1Ref = isSurfaceCalculation ?
                       getCSFAtom(bondOrder.atomID1, atomMapping) : atomTable.getPartRef(bondOrder.atomID1 - 1);
            atom2Ref = isSurfaceCalculation ?
                       getCSFAtom(bondOrder.atomID2, atomMapping) : atomTable.getPartRef(bondOrder.atomID2 - 1);
            qbRef = qbTable.getOrMakeBondRef(atom1Ref, atom2Ref);
            qbTable.setBondOrder(qbRef, bondOrder.bondOrder);
            nonZeroBondOrder.add(qbRef);
        }

        // Bonds not listed in this output get order 0, so values from an earlier import do not
        // survive.
        for (int i = 0; i < qbTable.size(); i++) {
            qbRef = qbTable.getPartRef(i);
            if (!nonZeroBondOrder.contains(qbRef)) {
                qbTable.setBondOrder(qbRef, 0.0);
            }
        }
    }

    /** Sets the NMR Chemical Shift values in the CSF, possibly relative to a list of known calculated reference shifts
     * of the atoms.
     */
    private void setChemicalShifts(final ChemicalSample cs,
                                   final Map<PartRef, PartRef> atomMapping,
                                   final GAMESSNMRReferenceShift referenceShift) {
        final String basisSetName = getBasisSetName();
        // Without a recognised basis name, no shift is written and the error message is set.
        if (basisSetName == null) {
            errorMessage = com.scigress.ResourceManager.getResource("GAMESS_BASISSET_UNRECOGNIZED");
        } else {
            Atoms atoms = cs.getAtomsTable();
            if (!isSurfaceCalculation) {
                for (int i = 0; i < totalNumberOfAtoms; i++) {
                    if (chemicalShifts[i] != null) {
                        // In reference-extraction mode the raw shielding is stored, so no
                        // reference set is needed.
                        if (specialUseCase == SpecialUseCase.EXTRACT_NMR_REFERENCE_DATA) {
                            atoms.setChemicalShift(i, NMRChemicalShiftType.GIAO, chemicalShifts[i]);
                        } else {
                            int atomicNumber = atoms.getAtomicNumber(i);
                            Double refShiftValue = getReferenceShift(referenceShift, basisSetName, atomicNumber);
                            if (refShiftValue == null) {
                                final String warningMessage =
                                    com.scigress.ResourceManager.getMessage("GAMESS_NMR_SHIFT_MISSING",
                                                               new String[]{PeriodicTable.getElementSymbol(atomicNumber), basisSetName});
                                // Only one warning is added per element and basis set, however
                                // many atoms lack a reference.
                                if (!warningMessages.contains(warningMessage)) {
                                    warningMessages.add(warningMessage);
                                }
                            } else {
                                // The shift is the reference shielding minus this atom's
                                // shielding. Example: a reference of 32.0 and a shielding of 30.5
                                // give 1.5.
                                atoms.setChemicalShift(i, NMRChemicalShiftType.GIAO, refShiftValue - chemicalShifts[i]);
                            }
                        }
                    }
                }
            } else {
                PartRef atomRef;
                int renumbered;
                for (int i = 0; i < totalNumberOfAtoms; i++) {
                    atomRef = atoms.getPartRef(i);
                    renumbered = atomMapping.get(atomRef).getPartIDasInt();
                    // Shieldings are indexed by output atom, while the target atom is addressed by
                    // table position i.
                    if (chemicalShifts[renumbered - 1] != null) {
                        if (specialUseCase == SpecialUseCase.EXTRACT_NMR_REFERENCE_DATA) {
                            atoms.setChemicalShift(i, NMRChemicalShiftType.GIAO, chemicalShifts[renumbered - 1]);
                        } else {
                            int atomicNumber = atoms.getAtomicNumber(i);
                            Double refShiftValue = getReferenceShift(referenceShift, basisSetName, atomicNumber);
                            if (refShiftValue == null) {
                                final String warningMessage =
                                    com.scigress.ResourceManager.getMessage("GAMESS_NMR_SHIFT_MISSING",
                                                               new String[]{PeriodicTable.getElementSymbol(atomicNumber), basisSetName});
                                if (!warningMessages.contains(warningMessage)) {
                                    warningMessages.add(warningMessage);
                                }
                            } else {
                                atoms.setChemicalShift(i, NMRChemicalShiftType.GIAO, refShiftValue - chemicalShifts[renumbered - 1]);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Returns a reference shift value for a specific basis set and an atomic number, if the atom is supported.
     * @param referenceShift the GAMESSNMRReferenceShift object
     * @param basisSetName the name of the basis set
     * @param atomicNumber the atomic number of the Atom for which a reference shift is retrieved.
     * @return a reference shift value, or null if the atom is not supported.
     */
    private Double getReferenceShift(final GAMESSNMRReferenceShift referenceShift,
                                     final String basisSetName,
                                     final int atomicNumber) {
        Double refShiftValue = null;
        // A null reference set or an unknown element gives null.
        final GAMESSNMRReferenceShift.Atom nmrRefAtom = referenceShift == null ? null : referenceShift.getAtom(atomicNumber);
        if (nmrRefAtom != null) {
            refShiftValue = referenceShift.getShift(basisSetName, nmrRefAtom);
        }
        return refShiftValue;
    }

    /** Returns the basis set name as retrieved from the output file.
     * @return the basis set name */
    private String getBasisSetName() {
        // Zero counts are passed as null, and flags starting with T become ".TRUE.".
        return GAMESSSupportedBasisSets.getName(
            basisSetGBASIS,
            basisSetIGAUSS > 0 ? String.valueOf(basisSetIGAUSS) : null,
            basisSetNDFUNC > 0 ? String.valueOf(basisSetNDFUNC) : null,
            basisSetNPFUNC > 0 ? String.valueOf(basisSetNPFUNC) : null,
            basisSetNFFUNC > 0 ? String.valueOf(basisSetNFFUNC) : null,
            basisSetDIFFSP != null && basisSetDIFFSP.toUpperCase().startsWith("T") ? ".TRUE." : null,
            basisSetDIFFS != null && basisSetDIFFS.toUpperCase().startsWith("T") ? ".TRUE." : null);
    }

    /** Based on a GAMESS atom number, return the corresponding {@link PartRef} from the {@link Atoms} table.
     * @param gamessAtom the number of the atom in the GAMESS input/output
     * @param atomMapping mapping between the GAMESS and the SCIGRESS atoms table
     * @return a CSF atom reference for the corresponding atom
     */
    private PartRef getCSFAtom(final int gamessAtom, final Map<PartRef, PartRef> atomMapping) {
        final PartRef gamessAtomRef = PartRef.getPartRef(DataDictionary.ATOMID, gamessAtom);
        for (PartRef csfAtom : atomMapping.keySet()) {
            // The comparison is by reference, so a match needs the mapping to hold the same
            // PartRef instance that getPartRef returns. With no match the result is null.
            if (atomMapping.get(csfAtom) == gamessAtomRef) {
                return csfAtom;
            }
        }
        return null;
    }


    /** This method writes the frequencies details in the CSF.*/
    private void updateFrequencies(ChemicalSample cs, PartRef calcHistID) {

        final int veclen = totalNumberOfAtoms * 3;
        Connectors connectors = cs.getConnectorsTable();

		String[] propNames = new String[] { "dflag", "Energy", DataDictionary.IR_ACTIVITY.toString() };

		VibrationalLevelPart vlPart = (VibrationalLevelPart) makeSamplePart(cs, "vibrational_level",
                propNames);
        // normalMode holds 3N values per mode.
        SamplePropertyHeader propH =  new SamplePropertyHeader("normalMode", "noUnit", 6, veclen, DataType.FLOAT );
        // make actual property and put in aPart
        vlPart.addProperty("normalMode", SamplePropertyFactory.createProperty(propH, vlPart));
        DoubleProperty normalModeProp = (DoubleProperty) vlPart.getProperty("normalMode");

        int numberOfImaginaryFreqs = 0;
        for (FrequenciesData vibration : frequenciesData) {
            if (vibration.isImaginary) {
                numberOfImaginaryFreqs++;
            }
        }

        for (FrequenciesData vibration : frequenciesData) {
            double frequency = 0;

            // The lowest 6 real modes (5 for a linear molecule) above the imaginary count are
            // skipped. Example: a nonlinear molecule whose mode 1 is imaginary keeps mode 1, drops
            // modes 2 to 7 and keeps mode 8 onward.
            if (!vibration.isImaginary && (isMoleculeLinear ? (vibration.getLevelID() <= 5 + numberOfImaginaryFreqs)
                    : (vibration.getLevelID() <= 6 + numberOfImaginaryFreqs))) {
                continue;
            }
            if (vibration.isImaginary) { //Imaginary frequencies are stored as negative values
                frequency = vibration.getFrequency() * -1;
            } else {
                frequency = vibration.getFrequency();
            }

            PartRef id = vlPart.addNewPart();
            vlPart.getOrMakeDFlagProperty().set(id, 1);
            normalModeProp.setDoubleValue(id, vibration.getNormalModes());
            vlPart.setPropertyValue(id, "Energy", frequency);
            vlPart.setIRActivity(id, vibration.getIRintensity());
            if (vibration.ramanActivity != null) {
                vlPart.setRamanActivity(id, vibration.ramanActivity);
            }
        }
 		// Only the first vibrational part is connected to the history entry.
 		connectors.connect(calcHistID, vlPart.getPartRef(0), Connectors.PARENT_CHILD);
	}

	/** This method writes the thermochemistry details in the CSF.*/
	private void updateThermochemistry(ChemicalSample cs, PartRef calcHistID) {
       	Connectors connectors = cs.getConnectorsTable();

 		String[] propNames = new String[] { "dflag", "temperature", "enthalpy", "heat_capacity", "entropy", "free_energy" };

 		SamplePart thermodynamicsInfoPart = makeSamplePart(cs, "thermodynamic_info", propNames);

 		for (ThermochemistryData thermochemistry : thermochemistryData) {
	        PartRef id = thermodynamicsInfoPart.addNewPart();
	        thermodynamicsInfoPart.getOrMakeDFlagProperty().set(id, 1);
	        thermodynamicsInfoPart.setPropertyValue(id, "free_energy", thermochemistry.getValueG());
	        thermodynamicsInfoPart.setPropertyValue(id, "enthalpy", thermochemistry.getValueH());
	        thermodynamicsInfoPart.setPropertyValue(id, "entropy", thermochemistry.getValueS());
	        thermodynamicsInfoPart.setPropertyValue(id, "heat_capacity", thermochemistry.getValueCV());
	        thermodynamicsInfoPart.setPropertyValue(id, "temperature", thermochemistry.getTemperature());
		}
 		// Only the first thermodynamic row is connected to the history entry.
 		connectors.connect(calcHistID, thermodynamicsInfoPart.getPartRef(0), Connectors.PARENT_CHILD);
   }


	/** This method writes the basis for each atom to the CSF. */
    private void updateBasis(ChemicalSample cs) throws IOException {
        Atoms atoms = cs.getAtomsTable();

        // The longest primitive list sets one vector length shared by all contractions.
        int veclen = 0;
        for (AtomicBasisSet set: atomicBasisSets) {
            veclen = Math.max(veclen, set.getPrimitivesHighestCount());
        }
        GTOBasisFunctionPart basisPart = (GTOBasisFunctionPart) cs.getOrMakeSamplePart(DataDictionary.GTOBASISFUNCTIONID);
        basisPart.deleteAll();
        basisPart.setupVariableLengthProperties(veclen);
        int atomID = 0;
        PartRef atomRef;
        PartRef funcRef;
        int baseShellNumber = 0;
        Connectors connectors = cs.getConnectorsTable();
        for (AtomicBasisSet atomicSet : atomicBasisSets) {
            // Basis sets are matched to atoms by position, so their order must follow the atoms
            // table.
            atomRef = atoms.getPartRef(atomID++);
            for (Shell atomicShell : atomicSet.getShells()) {
                ArrayList<Contraction> functions = atomicShell.expandShell(baseShellNumber, AngularKind.CARTESIAN, veclen);
                if (functions.size() == 0) {
                    throw new IOException(String.format("Cannot handle orbital %s", atomicShell.getShellType().name()));
                }
                for (Contraction function: functions) {
                    funcRef = basisPart.addNewPart(
                        function.getShellNumber(),
                        function.getAngularComponent(),
                        function.getGTOExponents(),
                        function.getContractionCoefficients(),
                        function.getContractionLength());
                    connectors.connect(atomRef, funcRef, 160);
                    // Shell numbers keep counting across atoms by carrying on the highest number
                    // used.
                    baseShellNumber = Math.max(baseShellNumber, function.getShellNumber());
                }
            }
        }
    }

    /** This method updates the molecular orbital table of the CSF. */
    private void updateMO(MolecularOrbitals mos,
                          int nalpha,
                          int nbeta,
                          double[] eigvalAlpha,
                          double[] eigvalBeta,
                          boolean restricted) {
        PartRef id;
        double occVal;
        for (int i = 0; i < eigvalAlpha.length; i++) {
            id = mos.addNewPart();
            // Alpha counts are used first, and for restricted runs beta is added to the same
            // orbital. Example: 5 alpha and 4 beta give 2, 2, 2, 2, 1, then 0.
            occVal = (nalpha-- > 0) ? 1 : 0;
            if (restricted) {
                occVal += (nbeta-- > 0) ? 1 : 0;
            }
            mos.setOccupation(id,occVal);
            double eigvalAlpha_eV = UnitConverter.getInstance().convertValue(UnitConverter.ENERGY_AU, eigvalAlpha[i], UnitConverter.EV);
            mos.setEnergy(id,eigvalAlpha_eV);
        }

        // Unrestricted runs append the beta orbitals after all the alpha ones, each with
        // occupation 0 or 1.
        if (eigvalBeta != null) { //No beta values without a beta set
            for (int i = 0; i < eigvalBeta.length; i++) {
                id = mos.addNewPart();
                occVal = (nbeta-- > 0) ? 1 : 0;
                mos.setOccupation(id,occVal);
                double eigvalBeta_eV = UnitConverter.getInstance().convertValue(UnitConverter.ENERGY_AU, eigvalBeta[i], UnitConverter.EV);
                mos.setEnergy(id,eigvalBeta_eV);
            }
        }
    }

    /** This method sets the eigenvectors of the molecular orbitals and connects them to the calculation history. */
    private void updateEigenVector(ChemicalSample cs,
                                   PartRef calcHistID,
                                   MolecularOrbitals mos) {
        Connectors connectors = cs.getConnectorsTable();

        for (int i = 0; i < numberOfMolecularOrbitals; i++) {
            PartRef id = mos.getPartRef(i);
            DoubleProperty prop = (DoubleProperty) mos.getProperty("eig_vec");
            prop.setDoubleValue(id,molecularOrbitalsAlpha[i]);
            connectors.connect(calcHistID, id, Connectors.PARENT_CHILD);
        }

        if (molecularOrbitalsBeta != null) {
            for (int i = 0; i < numberOfMolecularOrbitals; i++) {
                // Beta orbital i is the part numberOfMolecularOrbitals places after alpha orbital
                // i, which follows from updateMO adding all alpha parts first.
                PartRef id = mos.getPartRef(i + numberOfMolecularOrbitals);
                DoubleProperty prop = (DoubleProperty) mos.getProperty("eig_vec");
                prop.setDoubleValue(id,molecularOrbitalsBeta[i]);
                connectors.connect(calcHistID, id, Connectors.PARENT_CHILD);
            }
        }
    }

    /** This method is used to add properties to a given sample table. The properties are created from their
     * headers in the data dictionary.
     * @param chemicalSample the ChemicalSample object
     * @param tname name of the table
     * @param propNames the names of the properties included in the table
     * @return the SamplePart object that was initialized
     */
    private SamplePart makeSamplePart(ChemicalSample chemicalSample, String tname, ArrayList<String> propNames) {
        return makeSamplePart(chemicalSample, tname, propNames.toArray(new String[0]));
    }

    private SamplePart makeSamplePart(ChemicalSample chemicalSample, String tname, String[] propNames) {
        SamplePart spart = chemicalSample.getOrMakeSamplePart(tname);
        for (int i = 0; i < propNames.length; i++) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader(propNames[i]);
            SampleProperty prop = SamplePropertyFactory.createProperty(propH, spart);
            spart.addProperty(propNames[i], prop);
        }
        return spart;
    }

    /** This method recreates the molecular orbitals table and sets up its eig_vec property.
     * @param chemicalSample the ChemicalSample object */
    private MolecularOrbitals setupMolecularOrbitalsTable(ChemicalSample chemicalSample,
                                                          int numberOfBasisFunctions) {
        //Clear the previously generated Molecular Orbitals table
        chemicalSample.removeSamplePart(DataDictionary.MOLECULARORBITALID);

        // The table is removed and remade so that no orbital from an earlier import remains.
        MolecularOrbitals molecularOrbitals = (MolecularOrbitals) chemicalSample.getOrMakeSamplePart(DataDictionary.MOLECULARORBITALID);
        String propName = "eig_vec";
        SamplePropertyHeader propH = new SamplePropertyHeader(propName, "noUnit", 6, numberOfBasisFunctions, DataType.FLOAT);
        SampleProperty prop = SamplePropertyFactory.createProperty(propH, molecularOrbitals);
        molecularOrbitals.addProperty(propName, prop);

        return molecularOrbitals;
    }

    private class ThermochemistryData {

        private double temperature;
        private double valueE;
        private double valueH;
        private double valueG;
        private double valueCV;
        private double valueS;

        private ThermochemistryData(double temperature) {
            this.temperature = temperature;
        }

        private double getTemperature() {
            return temperature;
        }

        private double getValueE() {
            return valueE;
        }

        private void setValueE(double valueE) {
            this.valueE = valueE;
        }

        private double getValueH() {
            return valueH;
        }

        private void setValueH(double valueH) {
            this.valueH = valueH;
        }

        private double getValueG() {
            return valueG;
        }

        private void setValueG(double valueG) {
            this.valueG = valueG;
        }

        private double getValueCV() {
            return valueCV;
        }

        private void setValueCV(double valueCV) {
            this.valueCV = valueCV;
        }

        private double getValueS() {
            return valueS;
        }

        private void setValueS(double valueS) {
            this.valueS = valueS;
        }
    }

    /** Convenience class that stores the parsed information that describe a frequency. */
    private class FrequenciesData implements Comparable<FrequenciesData> {

        /** Sequential integer number of the frequency. */
        private int levelID;

        /** Frequency value from the output file. */
        private double frequency;

        /** Reduced mass value from the output file. */
        private double reducedMass;

        /** IR intensity value from the output file. */
        private double IRintensity;

        /** Raman activity from the output file. */
        private Double ramanActivity;

        /** Normal mode displacement matrix. */
        private double[] normalModes;

        /** Flag indicating whether the frequency is imaginary. */
        private boolean isImaginary = false;

        /** Constructs a new FrequenciesData object. */
        private FrequenciesData(int levelID) {
            this.levelID = levelID;
            // This is sized from the atom count at construction, so the header scan must have set
            // it first.
            normalModes = new double[totalNumberOfAtoms * 3];
        }

        private void setFrequency(double frequency) {
            this.frequency = frequency;
        }

        private void setReducedMass(double reducedMass) {
            this.reducedMass = reducedMass;
        }

        private void setIRIntensity(double IRintensity) {
            this.IRintensity = IRintensity;
        }

        private void setRamanActivity(double ramanActivity) {
            this.ramanActivity = ramanActivity;
        }

        private void setNormalMode(int index, double value) {
            normalModes[index] = value;
        }

        private void setImaginary(boolean isImaginary) {
            this.isImaginary = isImaginary;
        }

        private int getLevelID() {
            return levelID;
        }

        private double getFrequency() {
            return frequency;
        }

        private double getIRintensity() {
            return IRintensity;
        }

        private double getReducedMass() {
            return reducedMass;
        }

        private double getNormalMode(int index) {
            return normalModes[index];
        }

        private double[] getNormalModes() {
            return normalModes;
        }

        private boolean isImaginaryFrequency() {
            return isImaginary;
        }

        /** Compares by level ID.
         * @param o the other frequency
         * @return the difference between the level of this frequency and the level of the given one
         */
        @Override
        public int compareTo(FrequenciesData o) {
            return levelID - o.levelID;
        }
    }

    private class Transition {

        private double energy;
        private double transitionMoment[];
        private double transitionDipole;

        /**
         * This stores the moment and its length. Example: (3, 4, 0) gives a transitionDipole of 5.
         */
        private Transition(double energy, double[] transitionMoment) {
            this.energy = energy;
            this.transitionMoment = transitionMoment;
            //magnitude of the transition moment vector
            transitionDipole = Math.sqrt(transitionMoment[0] * transitionMoment[0] + transitionMoment[1]
                    * transitionMoment[1] + transitionMoment[2] * transitionMoment[2]);
        }
    }

    private class BondOrder {

        private int atomID1;
        private int atomID2;
        private double bondOrder;

        private BondOrder(int atomID1,
                          int atomID2,
                          double bondOrder) {
            this.atomID1 = atomID1;
            this.atomID2 = atomID2;
            this.bondOrder = bondOrder;
        }
    }

    /** Convenience class to parse molecular orbital string information. */
    private class MOEntry {

        private String angularComponent;
        private ArrayList<Double> eigenvalues;

        private MOEntry(String line) throws IOException {
            /** The angular component is in columns 9 to 15, followed by eigenvector values of 11 characters each. */
            if (line.length() < 16) {
                throw new IOException("Failed to parse eigenvalues: "+line);
            }
            // The label sits in columns 9 to 14. Leading digits are stripped, but the last
            // character is always kept. Example: "3XYZ" becomes "XYZ".
            angularComponent = line.substring(9,15).trim();
            int start = 0;
            while (Character.isDigit(angularComponent.charAt(start)) && start < angularComponent.length() - 1) {
                start++;
            }
            angularComponent = angularComponent.substring(start).trim();

            eigenvalues = new ArrayList<Double>();
            String eigenline = line.substring(15);
            // After column 15 the line must consist only of 11-character fields. Example: a full
            // block row is 15 + 5 * 11 = 70 characters, and a trailing blank breaks this check.
            if (eigenline.length() % 11 != 0) {
                throw new IOException("Failed to parse eigenvalues: "+line);
            }
            while (eigenline.length() > 0) {
                String section = eigenline.substring(0,11).trim();
                try {
                    final Double eigenvalue = Double.parseDouble(section);
                    eigenvalues.add(eigenvalue);
                }
                catch (NumberFormatException nfe) {
                    throw new IOException("Failed to parse eigenvalues: "+line);
                }
                eigenline = eigenline.substring(11);
            }
        }
    }

    public static class NEBImageData {

        private double energy;
        private List<double[]> atomPositions;

        private NEBImageData(final double energy, final List<double[]> atomPositions) {
            this.energy = energy;
            this.atomPositions = atomPositions;
        }

        public double getEnergy() {
            return energy;
        }

        public List<double[]> getAtomPositions() {
            return atomPositions;
        }
    }
}

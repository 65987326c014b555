/*
 * Holds the option values of a GAMESS compute job as SettingsValue fields. It loads them from a
 * whitespace-separated key/value settings file and writes them back in the same format. Fields
 * hold the display forms used by the GUI lists, such as "Geometry optimization" or "QA", while the
 * file holds lower-case engine codes: read converts codes to display form, and write converts
 * display form to codes in place just before printing. A basis set is kept both as a name and as a
 * group of keyword fields, kept in step through GAMESSSupportedBasisSets. read matches the
 * keywords to a name, and setBasisSet expands a name into keywords. The constructor reads its file
 * at once, and the no-argument write saves back to that same file.
 */
package com.dalvefen.dataio.gamess;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Control of settings contained in a GAMESS settings file.
 *
 */
public class GAMESSSettingsBean implements SettingsBean
{
    /**
     * File given to the constructor; it is read during construction and used as the target of the
     * no-argument write.
     */
    private File settingsFile;

    /**
     * Pairs each of three calculation kinds with its GUI title and the runtyp code used in the
     * file. read, setCalculationType and write all go through getTitle and getCode, so changing a
     * code here changes parsing and output together; for example, IR_FREQ is shown as "Vibrational
     * spectrum" and written as "hessian".
     */
    public enum CalculationType
    {
        NEB("Reaction path", "nebpath"),
        IRC("Intrinsic reaction coordinate", "irc"),
        IR_FREQ("Vibrational spectrum", "hessian");

        private String title;
        private String code;

        CalculationType(String title, String code)
        {
            this.title = title;
            this.code = code;
        }

        public String getTitle()
        {
            return title;
        }

        public String getCode()
        {
            return code;
        }

    }

    private SettingsValue maxMemory = new SettingsValue("1"); // default is 1 Mwd.

    // Types of SCF methods
    public static final String RHF = "rhf"; // Restricted Hartree-Fock (default)
    public static final String ROHF = "rohf"; // Restricted Open-Shell Hartree-Fock
    public static final String UHF = "uhf"; // Unrestricted Hartree-Fock

    // List of SCF types to include in the GUI
    public static final String [ ] SCF_TYPE = { RHF, ROHF, UHF };

    // Type of SCF to do
    private SettingsValue scfType = new SettingsValue(RHF);

    // Types of calculations to perform
    public static final String ENERGY = "Energy";
    /**
     * Both directions of the title/code mapping use these constants, so editing a title keeps read
     * and write consistent; a saved file never holds the title itself, only the runtyp code.
     */
    public static final String GEOM_OPT = "Geometry optimization";
    public static final String TS_OPT = "Transition state geometry optimization";
    public static final String RAMAN = "Raman spectrum";
    public static final String SURFACE = "Probing a potential energy surface along grid of points";
    public static final String CIS_CALC_TYPE = "CIS excited state";
    public static final String TDDFT = "TDDFT excited state";
    public static final String NMR = "NMR spectrum";

    // List of calculation types to include in the GUI
    public static final String [ ] CALCULATION_TYPE = {
            ENERGY, GEOM_OPT, TS_OPT, CalculationType.IR_FREQ.getTitle(), RAMAN, SURFACE, CalculationType.IRC.getTitle(),
            CIS_CALC_TYPE, TDDFT, NMR, CalculationType.NEB.getTitle() };

    /**
     * Holds a GUI title between calls. write swaps it to the runtyp code while printing and then
     * restores the title, because setCalculationType run on a code would match no title and fall
     * back to "energy".
     */
    private SettingsValue calculationType = new SettingsValue(ENERGY);

    private SettingsValue charge = new SettingsValue("0");
    private SettingsValue mult   = new SettingsValue("1");
    private SettingsValue nstate = new SettingsValue("20");

    /**
     * Flags holding "1" or "0" (write also accepts "true") that choose which translation write
     * applies: returnAbinito drives setAbinitioType from abinitioType, and returnDft drives
     * setDftType from dfttyp. read sets them from the s_contrl_dfttyp line.
     */
    private SettingsValue returnAbinito = new SettingsValue("1");
    private SettingsValue returnDft = new SettingsValue("0");

    private SettingsValue fromTemp = new SettingsValue("298");
    private SettingsValue toTemp = new SettingsValue("388");
    private SettingsValue byTemp = new SettingsValue("10");

    private SettingsValue stride = new SettingsValue("0.05");
    /**
     * TRUE is a static compile-time constant, so these instance fields can use it even though it
     * is declared further down; static constants are set before any instance initializer runs.
     */
    private SettingsValue saddle = new SettingsValue(TRUE);
    private SettingsValue forward = new SettingsValue(TRUE);
    private SettingsValue npoint = new SettingsValue("100");

    private SettingsValue removeIRdata = new SettingsValue(TRUE);

    /**
     * Display names for the ab initio choices. setAbinitioType turns each one into a combination
     * of mplevl, cityp and dfttyp; for example, MP2 gives mplevl "2", cityp "none" and dfttyp
     * "none".
     */
    public static final String HF = "HF";
    public static final String MP2 = "MP2";
    public static final String CIS = "CIS";

    // List of ab initio methods to include in the GUI
    public static final String [ ] ABINITIO_TYPE = { HF, MP2, CIS };

    // Method used to calculate energy and other checked properties
    private SettingsValue abinitioType = new SettingsValue(HF);

    public static final String SVWN = "SVWN";
    public static final String BLYP = "BLYP";
    public static final String PW91 = "PW91";
    public static final String B97D = "B97-D";
    public static final String PBE = "PBE";
    public static final String PBESOL = "PBEsol";
    public static final String B3LYP = "B3LYP";
    public static final String X3LYP = "X3LYP";
    public static final String PBE0 = "PBE0";
    public static final String TPSS = "TPSS";
    public static final String TPSSM = "TPSSm";
    public static final String TPSSH = "TPSSh";
    public static final String M06 = "M06";

    // List of density functionals to include in the GUI
    public static final String [ ] DFT_TYPE = {
        SVWN, BLYP, PW91, B97D, PBE, B3LYP, X3LYP, PBESOL, PBE0, TPSS, TPSSM, TPSSH, M06};

    // Density functional to use
    private SettingsValue dfttyp = new SettingsValue(BLYP);

    /**
     * Engine-form keywords derived from the method choice rather than set directly by the GUI.
     * read fills them from the file, and setAbinitioType or setDftType rewrites them before each
     * write.
     */
    private SettingsValue mplevl = new SettingsValue("0");

    private SettingsValue cityp = new SettingsValue("none");

    // Basis set keywords
    private SettingsValue basisSetName = new SettingsValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME);
    /**
     * Each keyword field starts from the default basis set, but read nulls all of them first, so
     * only keywords present in the file stay set. A null keyword is left out of the written file.
     */
    private SettingsValue gbasis = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.GBASIS));
    private SettingsValue ngauss = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.NGAUSS));
    private SettingsValue ndfunc = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.NDFUNC));
    private SettingsValue npfunc = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.NPFUNC));
    private SettingsValue nffunc = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.NFFUNC));
    private SettingsValue diffsp = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.DIFFSP));
    private SettingsValue diffs = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.DIFFS));
    private SettingsValue ispher = new SettingsValue(GAMESSSupportedBasisSets.getValue(GAMESSSupportedBasisSets.DEFAULT_SET_NAME, GAMESSSupportedBasisSets.Keyword.ISPHER));

    // Maximum number of SCF iterations
    private SettingsValue maxIter = new SettingsValue("100");

    /**
     * Display names for the initial guess list; the file uses their lower-case forms.
     */
    public static final String HUCKEL = "HUCKEL";
    public static final String HCORE = "HCORE";

    // List of initial guess algorithms to include in the GUI
    public static final String [ ] INITIAL_GUESS = {
        HUCKEL, HCORE };

    // Initial guess algorithm
    private SettingsValue initialGuess = new SettingsValue(HUCKEL);

    /**
     * Display names for the optimizer list; the file uses their lower-case forms.
     */
    public static final String NR = "NR";
    public static final String RFO = "RFO";
    public static final String QA = "QA";
    public static final String SCHLEGEL = "SCHLEGEL";
    public static final String CONOPT = "CONOPT";

    // List of geometry optimization algorithms to include in the GUI
    public static final String [ ] GEOM_OPT_ALGORITHM = {
        NR, RFO, QA, SCHLEGEL, CONOPT };

    // Algorithm to adjust geometry to minimize energy
    private SettingsValue geomOptAlgorithm = new SettingsValue(QA);

    /**
     * GAMESS-style true literal used as the default for saddle, forward and removeIRdata, and the
     * value removeIRdata() compares against. b_neb_morint uses a different spelling, handled by
     * toNumericBoolean and toGAMESSBoolean.
     */
    private static final String TRUE = ".T.";
    private SettingsValue geomOptMaxStep = new SettingsValue("500");
    private SettingsValue geomOptGradientConv = new SettingsValue("0.0001");

    /**
     * NEB options, written only when the runtyp code is nebpath. nebMolecularOrientation is kept
     * as "1" or "0" and converted to and from the file's logical form.
     */
    private SettingsValue nebImages = new SettingsValue("15");
    private SettingsValue nebMaxCycles = new SettingsValue("500");
    private SettingsValue nebOptTolerance = new SettingsValue("5.0");
    private SettingsValue nebForceConst = new SettingsValue("500");
    private SettingsValue nebMolecularOrientation = new SettingsValue("0");

    /**
     * Reads the file immediately, so a missing file, an unmatched basis set or any other read
     * failure aborts construction with an IOException.
     */
    public GAMESSSettingsBean(File settingsFile) throws IOException
    {
        this.settingsFile = settingsFile;
        read(settingsFile);
    }

    /**
     * Scans the file line by line, matching each line's first token against key prefixes and
     * storing the second token. Unrecognised keys are skipped, and lines after an exact
     * endSettings token are ignored. Fields whose key is absent keep their current values, except
     * the basis keywords, which are nulled first. Finishes by matching the keyword group to a
     * supported basis name and throws IOException if none matches.
     */
    public void read(File settingsFile) throws IOException
    {
        // Nulling here lets matchBasisSetKeywords tell which basis keywords the file actually
        // named. Without it, defaults or values left from an earlier read would take part in the
        // match.
        resetBasisSetKeywords();

        // try-with-resources closes the reader even when parsing throws.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(settingsFile), 4096))
        {
            String inbuf;

            while ((inbuf = bufferedReader.readLine()) != null)
            {
                // Splits on spaces and tabs, so the indentation that write adds is skipped; a
                // blank line yields no tokens and is passed over.
                StringTokenizer st = new StringTokenizer(inbuf, " \t");
                if (!st.hasMoreTokens())
                    continue;

                String token = st.nextToken();

                // Because matching is by prefix, a key with extra trailing characters still
                // matches. Where one key is a prefix of another, the longer key must be tested
                // first.
                if (token.startsWith("startSettings"))
                {
                    continue;
                }
                else if (token.startsWith("i_system_mwords"))
                {
                    // Every value branch calls nextToken once. A key with no value on its line
                    // makes nextToken throw NoSuchElementException, which read does not catch.
                    maxMemory.replace(st.nextToken());
                }
                else if (token.startsWith("s_contrl_scftyp"))
                {
                    scfType.replace(st.nextToken());
                }
                else if (token.startsWith("s_contrl_runtyp"))
                {
                    // Translates the runtyp code into a GUI title, the reverse of
                    // setCalculationType. An unknown code, for example "gradient", becomes ENERGY.
                    String buf = st.nextToken();
                    if (buf.startsWith("energy"))
                        calculationType.replace(ENERGY);
                    else if (buf.startsWith("optimize"))
                        calculationType.replace(GEOM_OPT);
                    else if (buf.startsWith("sadpoint"))
                        calculationType.replace(TS_OPT);
                    else if (buf.startsWith(CalculationType.IR_FREQ.getCode()))
                        calculationType.replace(CalculationType.IR_FREQ.getTitle());
                    else if (buf.startsWith("raman"))
                        calculationType.replace(RAMAN);
                    else if (buf.startsWith("surface"))
                        calculationType.replace(SURFACE);
                    else if (buf.startsWith(CalculationType.IRC.getCode()))
                        calculationType.replace(CalculationType.IRC.getTitle());
                    else if (buf.startsWith("cis"))
                        calculationType.replace(CIS_CALC_TYPE);
                    else if (buf.startsWith("tddft"))
                        calculationType.replace(TDDFT);
                    else if (buf.startsWith("nmr"))
                        calculationType.replace(NMR);
                    else if (buf.startsWith(CalculationType.NEB.getCode()))
                        calculationType.replace(CalculationType.NEB.getTitle());
                    else
                        calculationType.replace(ENERGY);
                }
                else if (token.startsWith("i_contrl_mplevl"))
                {
                    // Only a value starting with "2" selects MP2 and clears cityp. Any other value
                    // resets mplevl to "0" but leaves abinitioType as it was.
                    String buf = st.nextToken();
                    if (buf.startsWith("2"))
                    {
                        abinitioType.replace(MP2);
                        mplevl.replace("2");
                        cityp.replace("none");
                    }
                    else
                    {
                        mplevl.replace("0");
                    }
                }
                else if (token.startsWith("s_contrl_cityp"))
                {
                    // A value starting with "cis" selects CIS and forces mplevl to "0". This means
                    // that whichever of the mplevl and cityp lines comes later decides
                    // abinitioType; for example, mplevl 2 followed by cityp cis ends as CIS.
                    String buf = st.nextToken();
                    if (buf.startsWith("cis"))
                    {
                        abinitioType.replace(CIS);
                        mplevl.replace("0");
                        cityp.replace("cis");
                    }
                    else
                    {
                        cityp.replace("none");
                    }
                }
                else if (token.startsWith("s_contrl_dfttyp"))
                {
                    // Compares the whole value, ignoring case, against the supported functionals.
                    // A match stores the display name and flags the job as DFT with returnAbinito
                    // "0" and returnDft "1"; for example, "B3LYP" and "b3lyp" both give B3LYP.
                    String buf = st.nextToken();
                    if ( buf.equalsIgnoreCase("svwn") )
                    {
                        dfttyp.replace(SVWN);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("blyp"))
                    {
                        dfttyp.replace(BLYP);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("pw91"))
                    {
                        dfttyp.replace(PW91);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("b97-d"))
                    {
                        dfttyp.replace(B97D);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("pbe"))
                    {
                        dfttyp.replace(PBE);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("pbesol"))
                    {
                        dfttyp.replace(PBESOL);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("x3lyp"))
                    {
                        dfttyp.replace(X3LYP);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("b3lyp"))
                    {
                        dfttyp.replace(B3LYP);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase("pbe0"))
                    {
                        dfttyp.replace(PBE0);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase(TPSS))
                    {
                        dfttyp.replace(TPSS);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase(TPSSM))
                    {
                        dfttyp.replace(TPSSM);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase(TPSSH))
                    {
                        dfttyp.replace(TPSSH);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else if ( buf.equalsIgnoreCase(M06))
                    {
                        dfttyp.replace(M06);
                        returnAbinito.replace("0");
                        returnDft.replace("1");
                    }
                    else
                    {
                        // Any other value, such as "none", marks the job as ab initio, while
                        // dfttyp and returnDft keep their previous values.
                        returnAbinito.replace("1");
                    }
                }
                else if (token.startsWith("i_contrl_icharge"))
                {
                    charge.replace(st.nextToken());
                }
                else if (token.startsWith("i_contrl_mult"))
                {
                    mult.replace(st.nextToken());
                }
                else if (token.startsWith("i_contrl_nstate"))
                {
                    nstate.replace(st.nextToken());
                }
                else if (token.startsWith("i_contrl_maxit"))
                {
                    maxIter.replace(st.nextToken());
                }
                else if (token.startsWith("i_contrl_ispher"))
                {
                    ispher.replace(st.nextToken());
                }
                else if (token.startsWith("s_basis_gbasis"))
                {
                    gbasis.replace(st.nextToken());
                }
                else if (token.startsWith("i_basis_ngauss"))
                {
                    ngauss.replace(st.nextToken());
                }
                else if (token.startsWith("i_basis_ndfunc"))
                {
                    ndfunc.replace(st.nextToken());
                }
                else if (token.startsWith("i_basis_npfunc"))
                {
                    npfunc.replace(st.nextToken());
                }
                else if (token.startsWith("i_basis_nffunc"))
                {
                    nffunc.replace(st.nextToken());
                }
                else if (token.startsWith("b_basis_diffsp"))
                {
                    // b_basis_diffsp must be tested before b_basis_diffs, because
                    // "b_basis_diffsp".startsWith("b_basis_diffs") is true; in the reverse order
                    // the diffsp value would be stored into diffs.
                    diffsp.replace(st.nextToken());
                }
                else if (token.startsWith("b_basis_diffs"))
                {
                    diffs.replace(st.nextToken());
                }
                else if (token.startsWith("s_guess_guess"))
                {
                    // An unknown guess value falls back to HUCKEL, the same default
                    // setInitialGuess uses on the write side.
                    String buf = st.nextToken();
                    if ( buf.startsWith ("huckel"))
                    {
                        initialGuess.replace(HUCKEL);
                    }
                    else if ( buf.startsWith ("hcore"))
                    {
                        initialGuess.replace(HCORE);
                    }
                    else
                    {
                        initialGuess.replace(HUCKEL);
                    }
                }
                else if (token.startsWith("s_statpt_method"))
                {
                    // An unrecognised optimizer name in the file is read as QA, the same default
                    // setGeomOptAlgorithm uses on the write side.
                    String buf = st.nextToken();
                    if (buf.startsWith("nr"))
                        geomOptAlgorithm.replace(NR);
                    else if (buf.startsWith("rfo"))
                        geomOptAlgorithm.replace(RFO);
                    else if (buf.startsWith("qa"))
                        geomOptAlgorithm.replace(QA);
                    else if (buf.startsWith("schlegel"))
                        geomOptAlgorithm.replace(SCHLEGEL);
                    else if (buf.startsWith("conopt"))
                        geomOptAlgorithm.replace(CONOPT);
                    else
                        geomOptAlgorithm.replace(QA);
                }
                else if (token.startsWith("i_statpt_nstep"))
                {
                    geomOptMaxStep.replace(st.nextToken());
                }
                else if (token.startsWith("d_statpt_opttol"))
                {
                    geomOptGradientConv.replace(st.nextToken());
                }
                else if (token.startsWith("thermo_fromTemp"))
                {
                    fromTemp.replace(st.nextToken());
                }
                else if (token.startsWith("thermo_toTemp"))
                {
                    toTemp.replace(st.nextToken());
                }
                else if (token.startsWith("thermo_byTemp"))
                {
                    byTemp.replace(st.nextToken());
                }
                else if (token.startsWith("irc_stride"))
                {
                    stride.replace(st.nextToken());
                }
                else if (token.startsWith("irc_saddle"))
                {
                    saddle.replace(st.nextToken());
                }
                else if (token.startsWith("irc_forwrd"))
                {
                    forward.replace(st.nextToken());
                }
                else if (token.startsWith("irc_npoint"))
                {
                    npoint.replace(st.nextToken());
                }
                else if (token.startsWith("removeIRdata"))
                {
                    // Besides storing the flag, this line re-derives abinitioType from the mplevl,
                    // cityp and dfttyp values held at that moment, so it reflects only lines read
                    // before it. Each case requires dfttyp to equal "none". The dfttyp branch of
                    // read stores only display names, so this holds only when an earlier
                    // setAbinitioType call left "none" there.
                    removeIRdata.replace(st.nextToken());
                    if ( mplevl.equalsIgnoreCase("0") &&cityp.equalsIgnoreCase("none") && dfttyp.equalsIgnoreCase("none") )
                    {
                        abinitioType.replace("HF");
                    }
                    else if ( mplevl.equalsIgnoreCase("2") &&cityp.equalsIgnoreCase("none") && dfttyp.equalsIgnoreCase("none") )
                    {
                        abinitioType.replace("MP2");
                    }
                    else if ( mplevl.equalsIgnoreCase("0") &&cityp.equalsIgnoreCase("cis") && dfttyp.equalsIgnoreCase("none") )
                    {
                        abinitioType.replace("CIS");
                    }
                }
                else if (token.startsWith("i_neb_images"))
                {
                    nebImages.replace(st.nextToken());
                }
                else if (token.startsWith("i_neb_maxcyc"))
                {
                    nebMaxCycles.replace(st.nextToken());
                }
                else if (token.startsWith("d_neb_opttol"))
                {
                    nebOptTolerance.replace(st.nextToken());
                }
                else if (token.startsWith("d_neb_spforc"))
                {
                    nebForceConst.replace(st.nextToken());
                }
                else if (token.startsWith("b_neb_morint"))
                {
                    // The file holds a GAMESS logical. toNumericBoolean stores "1" only when the
                    // text contains "true" in any case: ".true." gives "1", while ".T." gives "0".
                    nebMolecularOrientation.replace(toNumericBoolean(st.nextToken()));
                }
                else if (token.equals("endSettings"))
                {
                    // Unlike every other key, this one needs an exact token match rather than a
                    // prefix match to stop the scan.
                    break;
                }
            }
        }

        // Runs only after the whole file has been read, so basis keyword lines may appear in any
        // order.
        matchBasisSetKeywords();
    }

    /**
     * Required by SettingsBean; no customization string has any effect on this bean.
     */
    @Override
    public void customize(String customization)
    {
        // does nothing
    }

    /**
     * Saves to the file this bean was constructed with.
     */
    public void write()
    {
        write(settingsFile);
    }

    /**
     * Converts the GUI display values into engine codes in place, then prints one indented
     * key/value line per setting between startSettings and endSettings markers, the format read
     * parses. Only calculationType is restored to its title afterwards. scfType, initialGuess,
     * geomOptAlgorithm and dfttyp stay in lower-case code form, which still matches the display
     * constants because every later comparison ignores case. A failure to open the file is
     * printed, not thrown.
     */
    public void write(File settingsFile)
    {
        // Keeps the title so it can be put back after the conversion below, on both the failure
        // path and the success path.
        String calculationTitle = calculationType.toString();
        setCalculationType();
        setScfType();

        // Order matters when both flags are set. For HF, MP2 or CIS, setAbinitioType stores dfttyp
        // "none"; setDftType then finds no functional named "none" and falls back to blyp with
        // mplevl "0" and cityp "none", so the DFT side wins.
        if ( returnAbinito.equals("true") || returnAbinito.equals("1"))
            setAbinitioType();

        if ( returnDft.equals("true") || returnDft.equals("1"))
            setDftType();

        // Re-derives the keyword fields from basisSetName, so keywords read from the file are
        // replaced by the table entries for the matched name.
        setBasisSetKeywords();
        setInitialGuess();
        setGeomOptAlgorithm();

        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
        } catch (IOException e) {
            e.printStackTrace();
            // If the file cannot be opened, calculationType gets its title back, but the other
            // conversions above stay in effect and nothing is written.
            calculationType.replace(calculationTitle);
            return;
        }

        // read skips the startSettings line and stops at endSettings, so these two lines frame
        // exactly the block it parses.
        out.println("startSettings GAMESSComputeEngine 1.0");
        out.println("  i_system_mwords "            + maxMemory);
        out.println("  s_contrl_scftyp "            + scfType);
        out.println("  s_contrl_runtyp "            + calculationType);
        out.println("  i_contrl_mplevl "            + mplevl );
        out.println("  s_contrl_cityp "             + cityp );
        out.println("  s_contrl_dfttyp "            + dfttyp );
        out.println("  i_contrl_icharge "           + charge);
        out.println("  i_contrl_mult "              + mult);
        out.println("  i_contrl_nstate "            + nstate);
        out.println("  i_contrl_maxit "             + maxIter);

        // Basis keywords that the current set does not define are null and are omitted entirely,
        // so read leaves them null on the next load.
        if ( !ispher.isNull() )
        {
            out.println("  i_contrl_ispher "            + ispher );
        }
        if ( !gbasis.isNull() )
        {
            out.println("  s_basis_gbasis "             + gbasis );
        }
        if ( !ngauss.isNull() )
        {
            out.println("  i_basis_ngauss "             + ngauss );
        }
        if ( !ndfunc.isNull() )
        {
            out.println("  i_basis_ndfunc "             + ndfunc );
        }
        if ( !npfunc.isNull() )
        {
            out.println("  i_basis_npfunc "             + npfunc );
        }
        if ( !nffunc.isNull() )
        {
            out.println("  i_basis_nffunc "             + nffunc );
        }
        if ( !diffsp.isNull() )
        {
            out.println("  b_basis_diffsp "             + diffsp );
        }
        if ( !diffs.isNull() )
        {
            out.println("  b_basis_diffs "              + diffs );
        }
        out.println("  s_guess_guess "              + initialGuess);

        // calculationType holds the runtyp code at this point, so these checks compare against
        // getCode. The statpt lines are written for every run type except nebpath.
        if ( !calculationType.equalsIgnoreCase (CalculationType.NEB.getCode()) )
        {
            out.println("  s_statpt_method "            + geomOptAlgorithm);
            out.println("  i_statpt_nstep "             + geomOptMaxStep);
            out.println("  d_statpt_opttol "            + geomOptGradientConv);
        }

        // The temperature range is written only for the hessian run type, and the IRC stepping
        // only for irc. For other run types these values stay in memory but are not saved, so a
        // bean newly built from that file starts from the field defaults for them.
        if ( calculationType.equalsIgnoreCase (CalculationType.IR_FREQ.getCode()) )
        {
            out.println("  thermo_fromTemp "            + fromTemp);
            out.println("  thermo_toTemp "              + toTemp);
            out.println("  thermo_byTemp "              + byTemp);
        }

        if ( calculationType.equalsIgnoreCase (CalculationType.IRC.getCode()) )
        {
            out.println("  irc_stride "                 + stride );
            out.println("  irc_saddle "                 + saddle );
            out.println("  irc_forwrd "                 + forward );
            out.println("  irc_npoint "                 + npoint );
        }

        // The NEB block uses the same code comparison as the statpt test above, so exactly one of
        // the two blocks appears in any file.
        if (calculationType.equalsIgnoreCase(CalculationType.NEB.getCode()))
        {
            out.println("  i_neb_images "               + nebImages );
            out.println("  i_neb_maxcyc "               + nebMaxCycles );
            out.println("  d_neb_opttol "               + nebOptTolerance );
            out.println("  d_neb_spforc "               + nebForceConst );
            // Converts the stored "1" or "0" back to a GAMESS logical through booleanValue.
            out.println("  b_neb_morint "               + toGAMESSBoolean(nebMolecularOrientation) );
        }


        out.println("endSettings GAMESSComputeEngine 1.0");

        out.flush();
        out.close();
        calculationType.replace(calculationTitle);
    }

    public SettingsValue getMaxMemory()
    {
        return maxMemory;
    }

    public SettingsValue getScfType()
    {
        return scfType;
    }

    /**
     * Public, unlike the other converters. It maps the display name to its lower-case code, and
     * any value other than rhf or rohf, including unknown text, becomes "uhf".
     */
    public void setScfType()
    {
        if ( scfType.equalsIgnoreCase(RHF))
        {
            scfType.replace("rhf" );
        }
        else if ( scfType.equalsIgnoreCase(ROHF))
        {
            scfType.replace("rohf" );
        }
        else
        {
            scfType.replace("uhf" );
        }
    }

    public SettingsValue getCalculationType()
    {
        return calculationType;
    }

    /**
     * Maps a display title to its runtyp code, the inverse of the table in read. An unrecognised
     * title is written as "energy".
     */
    private void setCalculationType()
    {
        if ( calculationType.equalsIgnoreCase (ENERGY))
        {
            calculationType.replace("energy" );
        }
        else if ( calculationType.equalsIgnoreCase (GEOM_OPT))
        {
            calculationType.replace("optimize" );
        }
        else if ( calculationType.equalsIgnoreCase (TS_OPT))
        {
            calculationType.replace("sadpoint" );
        }
        else if ( calculationType.equalsIgnoreCase (CalculationType.IR_FREQ.getTitle()))
        {
            calculationType.replace(CalculationType.IR_FREQ.getCode());
        }
        else if ( calculationType.equalsIgnoreCase (RAMAN))
        {
            calculationType.replace("raman" );
        }
        else if ( calculationType.equalsIgnoreCase (SURFACE))
        {
            calculationType.replace("surface" );
        }
        else if ( calculationType.equalsIgnoreCase (CalculationType.IRC.getTitle()))
        {
            calculationType.replace(CalculationType.IRC.getCode());
        }
        else if ( calculationType.equalsIgnoreCase (CIS_CALC_TYPE))
        {
            calculationType.replace("cis" );
        }
        else if ( calculationType.equalsIgnoreCase (TDDFT))
        {
            calculationType.replace("tddft" );
        }
        else if ( calculationType.equalsIgnoreCase (NMR) )
        {
            calculationType.replace("nmr" );
        }
        else if (calculationType.equalsIgnoreCase(CalculationType.NEB.getTitle()))
        {
            calculationType.replace(CalculationType.NEB.getCode());
        }
        else
        {
            calculationType.replace("energy" );
        }
    }

    public SettingsValue getCharge()
    {
        return charge;
    }

    public SettingsValue getMult()
    {
        return mult;
    }

    public SettingsValue getNState()
    {
        return nstate;
    }

    public SettingsValue getReturnAbinito()
    {
        return returnAbinito;
    }

    public SettingsValue getReturnDft()
    {
        return returnDft;
    }

    public SettingsValue getAbinitioType()
    {
        return abinitioType;
    }

    /**
     * Sets the engine keyword trio for the chosen ab initio method and clears dfttyp to "none". An
     * abinitioType outside HF, MP2 and CIS leaves all three unchanged.
     */
    private void setAbinitioType()
    {
        if ( abinitioType.equalsIgnoreCase (HF))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("none");
        }
        else if ( abinitioType.equalsIgnoreCase (MP2))
        {
            mplevl.replace("2");
            cityp.replace("none");
            dfttyp.replace("none");
        }
        else if ( abinitioType.equalsIgnoreCase (CIS))
        {
            mplevl.replace("0");
            cityp.replace("cis");
            dfttyp.replace("none");
        }
    }

    public SettingsValue getDftType()
    {
        return dfttyp;
    }

    /**
     * Writes the functional in lower-case engine form and resets mplevl to "0" and cityp to
     * "none", so no MP2 or CIS keywords remain from an earlier ab initio choice.
     */
    private void setDftType()
    {
        if ( dfttyp.equalsIgnoreCase (SVWN))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("svwn");
        }
        else if ( dfttyp.equalsIgnoreCase (PW91))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("pw91");
        }
        else if ( dfttyp.equalsIgnoreCase (B97D))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("b97-d");
        }
        else if ( dfttyp.equalsIgnoreCase (PBE))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("pbe");
        }
        else if ( dfttyp.equalsIgnoreCase (PBESOL))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("pbesol");
        }
        else if ( dfttyp.equalsIgnoreCase (X3LYP))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("x3lyp");
        }
        else if ( dfttyp.equalsIgnoreCase (B3LYP))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("b3lyp");
        }
        else if ( dfttyp.equalsIgnoreCase (PBE0))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("pbe0");
        }
        else if ( dfttyp.equalsIgnoreCase (TPSS))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("tpss");
        }
        else if ( dfttyp.equalsIgnoreCase (TPSSM))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("tpssm");
        }
        else if ( dfttyp.equalsIgnoreCase (TPSSH))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("tpssh");
        }
        else if ( dfttyp.equalsIgnoreCase (M06))
        {
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("m06");
        }
        else
        {
            // Any unmatched name lands here, including BLYP itself (which has no branch of its
            // own) and "none", and is written as "blyp".
            mplevl.replace("0");
            cityp.replace("none");
            dfttyp.replace("blyp");
        }
    }

    public SettingsValue getBasisSet()
    {
        return basisSetName;
    }

    /**
     * setNull makes isNull true; write relies on this to skip the line, and matchBasisSetKeywords
     * relies on it to pass null for the keyword.
     */
    private void resetBasisSetKeywords()
    {
        gbasis.setNull();
        ngauss.setNull();
        ndfunc.setNull();
        npfunc.setNull();
        nffunc.setNull();
        diffsp.setNull();
        diffs.setNull();
        ispher.setNull();
    }

    /**
     * Looks up the basis set name for the keyword combination read from the file, passing null for
     * absent keywords; ispher is not part of the lookup. A combination with no supported name
     * fails the whole read with IOException and leaves basisSetName at its previous value.
     */
    private void matchBasisSetKeywords() throws IOException
    {
        String basisSetName = GAMESSSupportedBasisSets.getName(
                gbasis.isNull() ? null : gbasis.toString(),
                ngauss.isNull() ? null : ngauss.toString(),
                ndfunc.isNull() ? null : ndfunc.toString(),
                npfunc.isNull() ? null : npfunc.toString(),
                nffunc.isNull() ? null : nffunc.toString(),
                diffsp.isNull() ? null : diffsp.toString(),
                diffs.isNull() ? null : diffs.toString());

        if ( basisSetName == null)
        {
            throw new IOException("Failed to match a supported basis set");
        }
        else
        {
            this.basisSetName.replace(basisSetName);
        }
    }

    /**
     * Stores the new name and immediately expands it into keyword fields, so the getters and the
     * next write see a consistent set.
     */
    public void setBasisSet(String basisSetName)
    {
        this.basisSetName.replace(basisSetName);
        setBasisSetKeywords();
    }

    /**
     * Each keyword is looked up for the current name. A null from the table means the set has no
     * such keyword, and setNull then makes write omit it.
     */
    private void setBasisSetKeywords()
    {
        String name = basisSetName.toString();

        String gbasisValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.GBASIS);
        if ( gbasisValue == null) gbasis.setNull(); else gbasis.replace(gbasisValue);

        String ngaussValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.NGAUSS);
        if ( ngaussValue == null) ngauss.setNull(); else ngauss.replace(ngaussValue);

        String ndfuncValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.NDFUNC);
        if ( ndfuncValue == null) ndfunc.setNull(); else ndfunc.replace(ndfuncValue);

        String npfuncValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.NPFUNC);
        if ( npfuncValue == null) npfunc.setNull(); else npfunc.replace(npfuncValue);

        String nffuncValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.NFFUNC);
        if ( nffuncValue == null) nffunc.setNull(); else nffunc.replace(nffuncValue);

        String diffspValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.DIFFSP);
        if ( diffspValue == null) diffsp.setNull(); else diffsp.replace(diffspValue);

        String diffsValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.DIFFS);
        if ( diffsValue == null) diffs.setNull(); else diffs.replace(diffsValue);

        String ispherValue = GAMESSSupportedBasisSets.getValue(name, GAMESSSupportedBasisSets.Keyword.ISPHER);
        if ( ispherValue == null) ispher.setNull(); else ispher.replace(ispherValue);
    }

    public SettingsValue getMaxIter()
    {
        return maxIter;
    }

    public SettingsValue getInitialGuess()
    {
        return initialGuess;
    }

    /**
     * Lower-cases the choice for the file. Anything other than HUCKEL or HCORE, including unknown
     * text, is written as "huckel".
     */
    private void setInitialGuess()
    {
        if ( initialGuess.equalsIgnoreCase(HUCKEL))
        {
            initialGuess.replace("huckel" );
        }
        else if ( initialGuess.equalsIgnoreCase(HCORE))
        {
            initialGuess.replace("hcore" );
        }
        else
        {
            initialGuess.replace("huckel" );
        }
    }

    public SettingsValue getGeomOptAlgorithm()
    {
        return geomOptAlgorithm;
    }

    /**
     * Lower-cases the optimizer choice for the file. Anything unrecognised is written as "qa", so
     * the file always carries one of the five codes.
     */
    private void setGeomOptAlgorithm()
    {
        if ( geomOptAlgorithm.equalsIgnoreCase(NR))
        {
            geomOptAlgorithm.replace("nr" );
        }
        else if ( geomOptAlgorithm.equalsIgnoreCase(RFO))
        {
            geomOptAlgorithm.replace("rfo" );
        }
        else if ( geomOptAlgorithm.equalsIgnoreCase(QA))
        {
            geomOptAlgorithm.replace("qa" );
        }
        else if ( geomOptAlgorithm.equalsIgnoreCase(SCHLEGEL))
        {
            geomOptAlgorithm.replace("schlegel" );
        }
        else if ( geomOptAlgorithm.equalsIgnoreCase(CONOPT))
        {
            geomOptAlgorithm.replace("conopt" );
        }
        else
        {
            geomOptAlgorithm.replace("qa" );
        }
    }

    public SettingsValue getGeomOptMaxStep()
    {
        return geomOptMaxStep;
    }

    public SettingsValue getGeomOptGradientConv()
    {
        return geomOptGradientConv;
    }

    public SettingsValue getFromTemp()
    {
        return fromTemp;
    }

    public SettingsValue getToTemp()
    {
        return toTemp;
    }

    public SettingsValue getByTemp()
    {
        return byTemp;
    }

    public SettingsValue getStride()
    {
        return stride;
    }

    public SettingsValue getSaddle()
    {
        return saddle;
    }

    public SettingsValue getForward()
    {
        return forward;
    }

    public SettingsValue getNPoint()
    {
        return npoint;
    }

    /**
     * Returns true only when the stored text equals ".T." as judged by SettingsValue.equals. read
     * stores the file's value unchanged, so a different spelling such as ".true." gives false.
     */
    public boolean removeIRdata()
    {
        if ( removeIRdata.equals(TRUE)) return true;
        else return false;
    }

    public SettingsValue getNEBImageCount()
    {
        return nebImages;
    }

    public SettingsValue getNEBMaxCycles()
    {
        return nebMaxCycles;
    }

    public SettingsValue getNEBOptTolerance()
    {
        return nebOptTolerance;
    }

    public SettingsValue getNEBForceConstant()
    {
        return nebForceConst;
    }

    public SettingsValue getNEBMolecularOrientation()
    {
        return nebMolecularOrientation;
    }

    public File getSettingsFile()
    {
        return settingsFile;
    }

    /**
     * Reports no match regardless of what the other bean holds.
     */
    @Override
    public boolean matches(SettingsBean other)
    {
        return false;
    }

    /**
     * Uses a case-insensitive substring test: "TRUE", ".true." and "true" all give "1", while
     * everything else, including ".T.", gives "0".
     */
    private String toNumericBoolean(String gamessBoolean)
    {
        if (gamessBoolean.toLowerCase().contains("true"))
            return "1";
        else
            return "0";
    }

    /**
     * Inverse of toNumericBoolean, used for writing. The result depends on how
     * SettingsValue.booleanValue interprets the stored "1" or "0".
     */
    private String toGAMESSBoolean(SettingsValue settings)
    {
        return settings.booleanValue() ? ".true." : ".false.";
    }
}

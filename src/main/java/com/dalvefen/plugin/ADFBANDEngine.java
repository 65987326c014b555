/*
 * Builds and runs an ADF BAND calculation for a crystal stored in a CSF file. addInputFile records
 * the CSF path, and setSettings parses the settings file into the settings properties and the
 * extraKeywords list. Both must happen before execute, because executePreprocess needs csfFile and
 * writeRunFile throws when settings is null. execute writes a sh script whose here-document
 * carries the BAND input, starts it in workDir and hands the process to a MessageGenerator thread.
 * That thread copies the output to the .out file and forwards selected lines as progress, then
 * either runs executePostprocess, which reports CE_FINISHED with the exportable files, or
 * reportJobFailed.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.PluginEventInfo;
import com.dalvefen.iplugin.PluginListener;
import com.dalvefen.plugin.dialog.ADFBANDSettingsBean;
import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.CACheException;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of Compute Engine Interface for the ADFBAND Package
 */
public class ADFBANDEngine extends AbstractEngine {

    private static Logger m_log = LogManager.getLogger(ADFBANDEngine.class);

    /**
     * Set only by addInputFile, from the last input name ending in "csf"; while it is null,
     * executePreprocess does nothing.
     */
    private File csfFile;
    /**
     * Base name of the CSF file with its last extension removed, e.g. "Cu" for "Cu.csf"; the
     * generated and renamed file names are built from it.
     */
    private String m_fileName;
    private File adfbandset;
    /**
     * The sh script written by writeRunFile and run by execute.
     */
    private File runFile;
    private File bandFile;
    /**
     * Receives the process's standard output, written line by line by MessageGenerator.
     */
    private File outFile;
    private File fOutFile;
    private File fRunkfFile;
    private String sOutFileName;
    private static final String BINARY_ADF_OUTPUT_FILENAME = "TAPE21.t21";
    private String settingsFileName;
    /**
     * The complete settings.
     */
    private Properties settings;
    private File inpFile;

    /**
     * Lines found between startExtraKeywords and endExtraKeywords in the settings file, kept
     * untrimmed and copied into the BAND input after the generated blocks; setSettings only
     * appends to this list and never clears it.
     */
    private ArrayList<String> extraKeywords = new ArrayList<String>();

    @Override
    public String getName() {
        return "ADFBAND";
    }

    @Override
    public String getDescription() {
        return "Interface to the Amsterdam Density Functional BAND (ADF BAND) package";
    }

    /**
     * Returns true without showing any editor; the file named by settingFileName is neither read
     * nor changed.
     */
    @Override
    public boolean editSettings(String settingFileName, Component parentComponent) {
        return true;
    }

    /**
     * Returns a bean for the first input marked SETTINGS that iteration over the inputSet keys
     * yields, or null when no input has that type.
     */
    @Override
    public SettingsBean getSettingsBean() throws IOException {
        for (File input : inputSet.keySet()) {
            if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {
                return new ADFBANDSettingsBean(input);
            }
        }
        // No settings
        return null;
    }

    /**
     * Returns as soon as the process has started; completion, success or failure is reported later
     * by the MessageGenerator thread. Any exception before that point, including one from writing
     * the script, is passed to listener.jobFailed instead of being thrown.
     */
    @Override
    public void execute(PluginListener listener) throws IOException {
        try {
            executePreprocess();
            // Create command line array
            ArrayList<String> cmdItems = new ArrayList<String>();
            cmdItems.add("sh");
            // If preprocessing has never set runFile (no CSF input, or a CSF name without a dot),
            // this call throws and the catch below reports the job as failed.
            cmdItems.add(runFile.getAbsolutePath());

            // Build process
            ProcessBuilder pb = new ProcessBuilder(cmdItems);
            // add SCIGRESS_DIR and NSCM to the process environment
            pb.environment().put("SCIGRESS_DIR", SCIGRESSPreferences.getCAChePath());
            // The same count is also written into the script as NSCM=..., so both the environment
            // and the script carry the requested number of processes.
            pb.environment().put("NSCM", String.valueOf(getNumberOfRequestedProcesses()));
            // run in the work directory
            pb.directory(workDir);
            process = pb.start();
            // monitor the process output in a separate thread
            Runnable msgGen = new MessageGenerator(process, listener);
            // Started on its own thread so execute does not block while BAND runs.
            new Thread(msgGen).start();

        } catch (Exception ex) {
            PluginEventInfo message = new PluginEventInfo(getName());
            message.put("Exception", ex);
            listener.jobFailed(message);
        }
    }


    /**
     * The termination method is ignored: a started process is always destroyed, and before execute
     * has started one nothing happens.
     */
    @Override
    public void sendTerminate(IComputeEngine.TerminateMethod method) {
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Derives the .run, .band and .out file names from the CSF name and writes the script. For
     * "Cu.csf" it gives Cu.run, Cu.band and Cu.out in workDir. It returns without writing anything
     * when no CSF was added or when the CSF name has no dot, e.g. "crystal".
     */
    public void executePreprocess() throws IOException {

        if (csfFile == null) {
            return;
        }
        // create ChemicalSample
        ChemicalSample chemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());

        String fileName = csfFile.getName();
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            m_fileName = fileName.substring(0, point);
            String runFileName = m_fileName + ".run";
            String bandFileName = m_fileName + ".band";
            String outFileName = m_fileName + ".out";
            runFile = new File(workDir, runFileName);
            bandFile = new File(workDir, bandFileName);
            outFile = new File(workDir, outFileName);

            try {
                writeRunFile(runFile, chemSamp, m_fileName);
            } catch (IOException ex) {
                throw ex;
            }

        } else {
            return;
        }
    }

    /**
     * Called from the MessageGenerator thread only after the process has exited with value 0. It
     * renames BAND's RUNKF result to <name>.runkf, then scans workDir. Each regular file whose
     * lowercased name ends in one of the listed suffixes is attached as CUSTOM, and each whose
     * name ends in "csf" is attached as CSF.
     */
    protected void executePostprocess(PluginListener listener) throws Exception {
        String name = m_fileName;
        String runkfFileName = name + ".runkf";
        String logFileName = name + ".logfile";
        File runkfFile = new File(workDir, "RUNKF");
        File dmpkfFile = new File(workDir, name + ".dmpkf");
        File logFile = new File(workDir, logFileName);
        fRunkfFile = new File(workDir, runkfFileName);

        // The boolean from renameTo is ignored, so a failed rename leaves the file as RUNKF; that
        // name still ends in "runkf" once lowercased and is therefore still exported.
        if (runkfFile.exists()) {
            runkfFile.renameTo(fRunkfFile);
        }

        if (logFile.exists()) {
            logFile.renameTo(new File(workDir, logFileName));
        }

        fOutFile = new File(workDir, name + ".out");

        MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());
        // now conclude with the sending of
        // ProcedureEventType.CE_FINISHED
        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FINISHED);
        // The process has already been waited on by the thread, so its exit value is available
        // here.
        info.put("Compute Engine exit value", process.exitValue());
        // Collect all files that can be exported
        File[] files = workDir.listFiles();

        HashMap<File, IComputeEngine.TransferrableFiles> outputFiles = new HashMap<File, IComputeEngine.TransferrableFiles>();

        for (int i = 0; i < files.length; i++) {
            File f = files[i];

            // Directories in workDir are skipped; only files at its top level are considered.
            if (!f.isFile()) {
                continue;
            }

            // Suffixes are matched without a dot and after lowercasing, so "Cu.runkf", "RUNKF" and
            // "Cu.OUT" all qualify as CUSTOM. The csf test below uses the original case, so
            // "Cu.CSF" is not exported.
            String fname = f.getName().toLowerCase();
            if (fname.endsWith("runkf") || fname.endsWith("logfile") || fname.endsWith("out")
                    || fname.endsWith("bandstruct") || fname.endsWith("run") || fname.endsWith("dmpkf")
                    || fname.endsWith("t21") || fname.endsWith("t41")) {

                outputFiles.put(f, IComputeEngine.TransferrableFiles.CUSTOM);
            } else if (f.getName().endsWith("csf")) {
                outputFiles.put(f, IComputeEngine.TransferrableFiles.CSF);
            }
        }
        info.put("Output files", outputFiles);

        listener.jobFinished(info);
    }

    /**
     * For calculation types other than SinglePoint and Frequencies, reloads the input CSF, clears
     * its stored calculation results and writes it back over the same path. The two named types
     * leave the file untouched. It relies on getSettingsBean finding a settings input.
     */
    @Override
    public void cleanChemicalSample() throws IOException {
        ADFBANDSettingsBean bean = (ADFBANDSettingsBean) getSettingsBean();
        String calcTypeCode = bean.getCalcTypeCode();

        if (calcTypeCode.equals("SinglePoint") || calcTypeCode.equals("Frequencies")) {
            // Nothing to remove
        } else {
            // Remove previously calculated information
            message("Removing previously calculated data");
            String inputFilePath = getInputFile().getAbsolutePath();
            ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
            ChemicalSampleUtil.clearCalculationResults(cs);
            MoleculeIO.write(cs, inputFilePath);
        }
    }

    /**
     * Sends CE_FAILED with the process exit value; the thread calls it only after waitFor has
     * returned and the exit value is non-zero.
     */
    private void reportJobFailed(PluginListener listener) throws Exception {
        ProcedureEvent info = new ProcedureEvent((String) null, getName(), ProcedureEventType.CE_FAILED);
        info.put("Compute Engine exit value", process.exitValue());
        listener.jobFailed(info);
    }

    /**
     * Only names ending in "csf" are kept, resolved inside workDir; the type argument is ignored,
     * and a later CSF name replaces an earlier one.
     */
    @Override
    public void addInputFile(String inputFileName, IComputeEngine.TransferrableFiles inputType) {
        if (inputFileName.endsWith("csf")) {
            csfFile = new File(workDir, inputFileName);
        }
    }

    /**
     * Parses only a file named adfband.set, in any letter case; other names leave settings and
     * extraKeywords unchanged. Reading stops at the first end_ADF after the first start_ADF, and
     * lines outside that block are ignored. Read errors are logged rather than thrown, leaving
     * whatever was parsed so far.
     */
    public void setSettings(String fileName) {
        if (fileName.equalsIgnoreCase("adfband.set")) {
            adfbandset = new File(workDir, fileName);

            BufferedReader reader = null;
            // A fresh Properties object replaces any earlier one, so even a file without a
            // start_ADF block yields empty, non-null settings, and writeRunFile then falls back to
            // its defaults.
            settings = new Properties();
            try {
                // Retrieves an InputStream obtained from the supplied File
                // object
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(adfbandset)));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lines before the block are skipped; the start marker is matched by prefix
                    // after trimming.
                    if (line.startsWith("start_ADF")) {
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (line.startsWith("end_ADF")) {
                                break;
                            } else if (line.equals("startExtraKeywords")) {
                                while ((line = reader.readLine()) != null) {
                                    // Compared untrimmed, so an end marker with surrounding spaces
                                    // is taken as a keyword line, and the keyword block then runs
                                    // on until a line that matches exactly or the end of the file.
                                    if (line.equals("endExtraKeywords")) {
                                        break;
                                    } else {
                                        extraKeywords.add(line);
                                    }
                                }
                            } else {
                                StringTokenizer st = new StringTokenizer(line);
                                // Only lines with exactly two whitespace-separated tokens become
                                // settings. "XCPotential GGA:BP" stores key "xcpotential" with
                                // value "GGA:BP", so the key is lowercased and the value keeps its
                                // case. Lines with one or three tokens are dropped, and a repeated
                                // key keeps its last value.
                                if (st.countTokens() == 2) {
                                    settings.setProperty(st.nextToken().toLowerCase(), st.nextToken());
                                }
                            }
                        }
                        // Only the first start_ADF block is read; the outer loop ends here even if
                        // more text follows.
                        break;
                    }
                }
            } catch (IOException ex) {
                m_log.error(ex.toString());
                ex.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Returns a single empty argument; execute builds its own sh command and does not call this.
     */
    @Override
    protected List<String> buildCommandLine() {
        ArrayList<String> command = new ArrayList<String>();
        command.add("");
        return command;
    }

    /**
     * With server true, BAND counts as available only when the configured ADF executable exists
     * and the ADF_IF feature is licensed; with server false, the license alone decides. A valid
     * license with a missing executable therefore gives false on a server and true on a client. A
     * RuntimeException while getting the license interface yields false, and once obtained the
     * interface is kept in interfaceLicense for later calls.
     */
    @Override
    public boolean isLicensed(boolean server) {
        m_log.debug("Verifying ADF existence and license");

        String adfExePath = SCIGRESSPreferences.getADFExePath();

        if (adfExePath == null) {
            m_log.info("ADF executable not specified");
        } else {
            if (!new File(adfExePath).exists()) {
                m_log.warn("ADF executable path is invalid: " + adfExePath);
                // Cleared so the availability check below treats a wrong path like an unset one.
                adfExePath = null;
            }
        }

        try {
            if (interfaceLicense == null) {
                m_log.debug("License interface for ADF not found. Creating new.");
                interfaceLicense = PluginLicense.getInstance(License.Feature.ADF_IF, false);
            } else {
                m_log.debug("License interface for ADF found");
            }
        } catch (RuntimeException e) {
            m_log.warn(String.format("Cannot verify %s license: %s", getName(), e.getMessage()));
            return false;
        }

        boolean adfAvailable = server ? (adfExePath != null && interfaceLicense.isFeatureLicensed(License.Feature.ADF_IF))
                : interfaceLicense.isFeatureLicensed(License.Feature.ADF_IF);

        if (adfAvailable) {
            if (adfExePath != null) {
                m_log.info("ADFBAND available");
            } else {
                m_log.info("ADFBAND interface available");
            }
        }

        return adfAvailable;
    }

    /**
     * Drains the process output on its own thread, copies it to outFile and forwards progress to
     * the listener. It then chooses between the finished and failed reports from the exit value.
     */
    private class MessageGenerator implements Runnable {

        private PluginListener listener;
        private Process process;

        public MessageGenerator(Process process, PluginListener listener) {
            this.process = process;
            this.listener = listener;
        }

        @Override
        public void run() {
            // start the job, and listen on the input stream
            listener.jobStarted(new PluginEventInfo(ADFBANDEngine.this.getName()));
            try {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile)));
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                Date timeStamp = new Date();
                // The first progress message is the start time prefixed by "[3]"; the same message
                // object is reused for every later line.
                String messageString = new String("[3]" + timeStamp.toString());
                PluginEventInfo message = new PluginEventInfo(ADFBANDEngine.this.getName());
                message.put("StatusLog", messageString);

                listener.jobProgressed(message);
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                    // A line is forwarded when it starts with "BAND" or contains '<' after its
                    // first character. "  <Jan> SCF cycle 3" is forwarded, while "<x" and "SCF
                    // cycle 3" are not. Every line, forwarded or not, is still written to outFile.
                    boolean outputp = false;
                    if (line.startsWith("BAND")) {
                        outputp = true;
                    } else {
                        int iIndex = line.indexOf("<");
                        if (iIndex > 0) {
                            outputp = true;
                        }
                    }
                    if (outputp) {
                        message.put("StatusLog", line);
                        listener.jobProgressed(message);
                    }
                }
                // output consumed to prevent the child process from hanging
                m_log.info("Drained process output, closing stream reader");

                reader.close();
                writer.close();

                m_log.info("Waiting for the process to finish");
                // Reached only after the output stream has ended; the exit value read next needs
                // the process to have terminated, which waitFor ensures.
                process.waitFor();

                if (process.exitValue() == 0) {
                    m_log.info("Sending JOB_FINISHED");
                    ADFBANDEngine.this.executePostprocess(listener);
                } else {
                    m_log.info("Sending JOB_FAILED");
                    ADFBANDEngine.this.reportJobFailed(listener);
                }
            } catch (Exception ex) {
                // Any failure while reading output, writing outFile or postprocessing ends up here
                // and is reported as jobFailed carrying the exception.
                PluginEventInfo message = new PluginEventInfo(ADFBANDEngine.this.getName());
                message.put("Exception", ex);
                listener.jobFailed(message);
            }
            m_log.info("MessageGenerator thread done");
        }
    }

    /**
     * Writes the sh script for one run. Settings, the crystal table and its LatticeRange, a, b and
     * c properties are all checked first, and any missing one throws CACheException before the
     * file is created. Once writing starts, an error is logged and not rethrown, so the script may
     * be left partly written.
     */
    void writeRunFile(File runFileName, ChemicalSample chemSamp, String sName) throws IOException {

        if (settings == null) {
            throw new CACheException(" ADFBAND settings file was null. ");
        }

        // create atoms and tables
        Atoms atoms = chemSamp.getAtomsTable();
        Crystals crystals = chemSamp.getCrystalTable();

        if (crystals == null) {
            throw new CACheException("Crystal table does not exist in the csf file. Cannot create ADFBAND input file");
        }

        DoubleProperty latticeRangeProp = (DoubleProperty) crystals.getProperty("LatticeRange");

        if (latticeRangeProp == null) {
            throw new CACheException("LatticeRange is not supplied. Cannot create ADFBAND input file");
        }

        // Index 3 of this array is used below as the scale for each axis, so the property must
        // hold at least four values.
        double[] latticeRange = latticeRangeProp.getAsDoubles(0);

        DoubleProperty latticeAProp = (DoubleProperty) crystals.getProperty("a");

        if (latticeAProp == null) {
            throw new CACheException("Lattice parameter A is not supplied. Cannot create ADFBAND input file");
        }

        double latticeA = latticeAProp.getAsDouble(0);

        DoubleProperty latticeBProp = (DoubleProperty) crystals.getProperty("b");

        if (latticeBProp == null) {
            throw new CACheException("Lattice parameter B is not supplied. Cannot create ADFBAND input file");
        }

        double latticeB = latticeBProp.getAsDouble(0);

        DoubleProperty latticeCProp = (DoubleProperty) crystals.getProperty("c");

        if (latticeCProp == null) {
            throw new CACheException("Lattice parameter C is not supplied. Cannot create ADFBAND input file");
        }

        double latticeC = latticeCProp.getAsDouble(0);

        // write run file

        String sOutFileName = runFileName.getAbsolutePath();
        sOutFileName = runFileName.getName();

        FileOutputStream st = null;
        OutputStreamWriter sw = null;
        BufferedWriter bw = null;
        try {
            st = new FileOutputStream(runFileName);

            // Stream filter that translates characters to bytes
            // using the default encoding
            sw = new OutputStreamWriter(st);

            // Buffer the character stream writer
            bw = new BufferedWriter(sw);

            // write the run file content to the writer(bw)
            bw.write("#! /bin/sh");
            bw.newLine();
            bw.newLine();

            // Sets NSCM inside the script too, matching the value execute places in the
            // environment.
            bw.write("NSCM=" + String.valueOf(getNumberOfRequestedProcesses()));
            bw.newLine();

            // input block
            bw.write("# ==============================");
            bw.newLine();
            bw.write("# The input");
            bw.newLine();
            bw.write("# ==============================");
            bw.newLine();
            bw.newLine();

            // The quoted 'eor' delimiter stops the shell from expanding $ or backquotes in the
            // input lines. The input continues until a line that is exactly eor, which is why
            // inputLine blanks such lines.
            bw.write("\"$ADFBIN/band\" <<'eor'");
            bw.newLine();

            bw.write(inputLine("TITLE " + sName));
            bw.newLine();
            bw.newLine();

            String[] units = {
                "UNITS", "    length Angstrom", "    angle Degree", "END"
            };

            for (int i = 0; i < units.length; i++) {
                bw.write(units[i]);
                bw.newLine();
            }
            bw.newLine();

            bw.write("Lattice");
            bw.newLine();
            // Writes a diagonal lattice in which only the axis lengths enter, each multiplied by
            // latticeRange[3]. With a = 3.6 and latticeRange[3] = 2.0 the first row is " 7.2 0.0
            // 0.0". The crystal angles are not used.
            bw.write(" " + latticeRange[3] * latticeA + " 0.0 0.0");
            bw.newLine();
            bw.write(" 0.0 " + latticeRange[3] * latticeB + " 0.0");
            bw.newLine();
            bw.write(" 0.0 0.0 " + latticeRange[3] * latticeC);
            bw.newLine();
            bw.write("End");
            bw.newLine();
            bw.newLine();

            int n = atoms.size();

            // Each atom gets its own ATOMS block with its symbol and Cartesian coordinates, in
            // table order.
            for (int i = 0; i < n; i++) {
                PartRef ref = atoms.getPartRef(i);
                String sSym = atoms.getAtomSymbol(ref);
                double[] xyz = atoms.getAtomXYZ(ref);

                bw.write("ATOMS " + sSym);
                bw.newLine();
                bw.write(xyz[0] + " " + xyz[1] + " " + xyz[2]);
                bw.newLine();
                bw.write("End");
                bw.newLine();
                bw.newLine();
            }

            bw.write("XC");
            bw.newLine();

            String sXc = null;
            String val = settings.getProperty("xcpotential", "LDA");

            // Maps the functional codes from the settings to BAND XC lines; the default "LDA" and
            // any unrecognised code both give "LDA SCF VWN".
            if (val.equals("LDA")) {
                bw.write("LDA SCF VWN");
            } else if (val.equals("GGA:BP")) {
                bw.write("GGA Becke Perdew");
            } else if (val.equals("GGA:BLYP")) {
                bw.write("GGA BLYP");
            } else if (val.equals("GGA:PW91")) {
                bw.write("GGA PW91");
            } else if (val.equals("Model:LB94")) {
                bw.write("GGA LB94");
            } else {
                bw.write("LDA SCF VWN");
            }
            bw.newLine();

            bw.write("END");
            bw.newLine();
            bw.newLine();

            // Settings flags count as set only when their value is exactly "1"; values such as
            // "true" or "yes" leave the keyword out.
            if (settings.getProperty("unrestricted", "0").equals("1")) {
                bw.write("UNRESTRICTED");
                bw.newLine();
            }

            // Only the exact values Scalar and SpinOrbit select ZORA; anything else, including a
            // missing key, writes Relativistic None.
            val = settings.getProperty("relativitytype", "None");
            if (val.equals("Scalar")) {
                bw.write("Relativistic Scalar ZORA");
            } else if (val.equals("SpinOrbit")) {
                bw.write("Relativistic SpinOrbit ZORA");
            } else {
                bw.write("Relativistic None");
            }
            bw.newLine();
            bw.newLine();

            bw.write("Accuracy " + settings.getProperty("intacc", "3.0"));
            bw.newLine();

            bw.write("Kspace " + settings.getProperty("kspace", "3"));
            bw.newLine();

            bw.write("BasisDefaults");
            bw.newLine();

            bw.write("BasisType " + settings.getProperty("basisset", "SZ"));
            bw.newLine();

            bw.write("Core " + settings.getProperty("coretype", "Medium"));
            bw.newLine();

            bw.write("END");
            bw.newLine();

            bw.write("SCF");
            bw.newLine();

            bw.write("iterations " + settings.getProperty("iterations", "50"));
            bw.newLine();

            bw.write("mixing " + settings.getProperty("mixing", "0.2"));
            bw.newLine();

            bw.write("END");
            bw.newLine();
            bw.newLine();

            // With both restart keys, a RESTART block is written here, its second line holding
            // restarttype. With restartusing alone, a shorter Restart block is written later,
            // after DIIS. For example, restartusing=old.runkf with restarttype=SCF gives "RESTART
            // old.runkf &", then "SCF", then "END".
            if (settings.containsKey("restartusing") && settings.containsKey("restarttype")) {

                bw.write("RESTART " + settings.getProperty("restartusing", "") + " &");
                bw.newLine();
                bw.write(inputLine(settings.getProperty("restarttype", "None")));
                bw.newLine();
                bw.write("END");
                bw.newLine();
                bw.newLine();
            }

            bw.write("CONVERGENCE");
            bw.newLine();

            bw.write("CRITERION " + settings.getProperty("criterion", "1.0e-4"));
            bw.newLine();

            bw.write("Degenerate default");
            bw.newLine();

            bw.write("END");
            bw.newLine();
            bw.newLine();

            bw.write("DIIS");
            bw.newLine();

            bw.write("CLARGE " + settings.getProperty("clarge", "10"));
            bw.newLine();

            bw.write("CHUGE " + settings.getProperty("chuge", "30"));
            bw.newLine();

            bw.write("DIMIX " + settings.getProperty("dimix", "0.3"));
            bw.newLine();

            bw.write("NVCTRX " + settings.getProperty("nvctrx", "10"));
            bw.newLine();

            bw.write("NCYCLEDAMP " + settings.getProperty("ncycledamp", "5"));
            bw.newLine();

            bw.write("END");
            bw.newLine();
            bw.newLine();

            // start of the calculation type

            if (settings.containsKey("restartusing") && !settings.containsKey("restarttype")) {
                bw.write("Restart " + settings.getProperty("restartusing") + " &");
                bw.newLine();
                bw.write("END");
                bw.newLine();
            }

            String runtype = settings.getProperty("runtype", "");
            // GeometryOptimization and Frequencies both get a GeoOpt block, and Frequencies also
            // gets the RunType and Frequencies blocks below. TransitionState gets its own shorter
            // GeoOpt block. Any other runtype, including an empty one, adds no run-type blocks.
            if (runtype.equals("GeometryOptimization") || runtype.equals("Frequencies")) {
                bw.write("GeoOpt");
                bw.newLine();

                bw.write(" Iterations " + settings.getProperty("numofiteration", "50"));
                bw.newLine();

                bw.write(" Converge Grad=" + settings.getProperty("grad", "1.0e-2"));
                bw.write(" E=" + settings.getProperty("e", "1.0e-3"));
                bw.write(" Step=" + settings.getProperty("step", "1.0e-2"));
                bw.newLine();

                bw.write(" TrustRadius " + settings.getProperty("trustradius", "0.2"));
                bw.newLine();

                if (settings.getProperty("dynamtrustradius", "0").equals("1")) {
                    bw.write(" UseVariableTrustRadius true");
                } else {
                    bw.write(" UseVariableTrustRadius false");
                }
                bw.newLine();

                // RestartSCF is true only when restarttype is exactly SCF, whether or not
                // restartusing is present.
                if (settings.getProperty("restarttype", "").equals("SCF")) {
                    bw.write(" RestartSCF true");
                } else {
                    bw.write(" RestartSCF false");
                }
                bw.newLine();

                bw.write(" GDIIS true");
                bw.newLine();

                bw.write("End");
                bw.newLine();
            }

            if (runtype.equals("Frequencies")) {
                bw.write("RunType");
                bw.newLine();
                bw.write("    Frequencies");
                bw.newLine();

                bw.write("End");
                bw.newLine();
                bw.newLine();

                bw.write("Frequencies");
                bw.newLine();

                bw.write("    Step " + settings.getProperty("stepsize", "0.001"));
                bw.newLine();

                bw.write("    UseA1Displacements true");
                bw.newLine();

                bw.write("End");
                bw.newLine();
            } else if (runtype.equals("TransitionState")) {
                // transition state search: GeoOpt block followed by RunType TS
                bw.write("GeoOpt");
                bw.newLine();

                bw.write("UseVariableTrustRadius false");
                bw.newLine();

                bw.write("End");
                bw.newLine();
                bw.newLine();
                bw.write("RunType");
                bw.newLine();

                bw.write("    TS");
                bw.newLine();

                bw.write("End");
                bw.newLine();

            }
            // The Response block is written only for response=1, each line taking its value from
            // the settings or the default shown.
            if (settings.getProperty("response", "0").equals("1")) {
                bw.write("Response");
                bw.newLine();
                bw.write("  nfreq " + settings.getProperty("numfreq", "5"));
                bw.newLine();
                bw.write("  strff " + settings.getProperty("startfreq", "0.0"));
                bw.newLine();
                bw.write("  endfr " + settings.getProperty("endfreq", "0.01"));
                bw.newLine();
                bw.write("  envi  " + settings.getProperty("firstconv", "0.001"));
                bw.newLine();
                bw.write("  envj  " + settings.getProperty("secondconv", "0.001"));
                bw.newLine();
                bw.write("  ebndtl " + settings.getProperty("energybandtolerance", "0.001"));
                bw.newLine();
                bw.write("  isz " + settings.getProperty("relativisticeffect", "1"));
                bw.newLine();
                bw.write("  iyxc " + settings.getProperty("printyxctensor", "0"));
                bw.newLine();
                bw.write("End");
                bw.newLine();
            }
            // add a blank line
            bw.newLine();

            // The DOS block is written only for dos=1; its energy window defaults to -0.35 to 1.05
            // with 500 points.
            if (settings.getProperty("dos", "0").equals("1")) {
                bw.write("DOS");
                bw.newLine();

                bw.write("Energies " + settings.getProperty("energies", "500"));
                bw.newLine();

                bw.write("Min " + settings.getProperty("min", "-0.35"));
                bw.newLine();

                bw.write("Max " + settings.getProperty("max", "1.05"));
                bw.newLine();

                bw.write("END");
                bw.newLine();

            }
            // add the new line
            bw.newLine();

            // Extra keywords go after all generated blocks, each passed through inputLine so that
            // none can end the here-document early.
            for (int i = 0; i < extraKeywords.size(); i++) {
                bw.write(inputLine(extraKeywords.get(i)));
                bw.newLine();
            }

            bw.newLine();

            // Closes the BAND input; the eor line after it ends the here-document for the shell.
            bw.write("end input");
            bw.newLine();
            bw.write("eor");
            bw.newLine();
            bw.newLine();

        } catch (Exception e) {
            m_log.error(e.toString());
            e.printStackTrace();

        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ex) {
                    m_log.error(ex.toString());
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps a line of the BAND input inside the here-document of the run file.
     */
    private static String inputLine(String line) {
        // Line breaks become spaces so that one keyword stays one input line, and a line that is
        // exactly eor becomes empty. "Kspace\n5" gives "Kspace 5" and "eor" gives "". " eor"
        // passes through unchanged, since only an exact match ends the here-document.
        String single = line.replace('\r', ' ').replace('\n', ' ');
        return "eor".equals(single) ? "" : single;
    }

    /**
     * Writes a Windows batch script that points ADFHOME and ADFBIN at the directory in
     * SCIGRESS_ADF_DIR, extends PATH and runs band through sh, with inpFile as input and outFile
     * as output. Both inpFile and outFile must be set beforehand, and errors while writing are
     * logged, not thrown.
     */
    void writeRunScript(File runScriptFileName) throws IOException {

        // Null when the variable is unset, in which case string concatenation writes "set
        // ADFHOME=null" into the script.
        String adfWinDir = System.getenv("SCIGRESS_ADF_DIR");

        FileOutputStream st = null;
        OutputStreamWriter sw = null;
        BufferedWriter bw = null;
        try {
            st = new FileOutputStream(runScriptFileName);
            // Stream filter that translates characters to bytes
            // using the default encoding
            sw = new OutputStreamWriter(st);
            // Buffer the character stream writer
            bw = new BufferedWriter(sw);
            // write the run file content to the writer(bw)
            bw.write("set ADFHOME=" + adfWinDir);
            bw.newLine();
            bw.write("set ADFHOME_=" + adfWinDir);
            bw.newLine();
            bw.write("set ADFBIN=%ADFHOME%/bin");
            bw.newLine();
            bw.write("set ADFRESOURCES=%ADFHOME%/atomicdata");
            bw.newLine();
            bw.write(
                    "set PATH=%ADFHOME_%\\msys\\bin;%ADFHOME_%\\bin;%ADFHOME_%\\bin\\tcltk\\bin;%ADFHOME_%\\bin\\hpmpi\\bin;%ADFHOME_%\\bin\\Putty;%PATH%");
            bw.newLine();
            bw.write("set MPIDIR=%ADFHOME%/bin/hpmpi");
            bw.newLine();
            bw.write("cmd /C \"sh band <" + inpFile.getName() + " >" + outFile.getName() + "\"");
            bw.newLine();
            bw.write("exit");
        } catch (Exception e) {
            m_log.error(e.toString());
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception ex) {
                    m_log.error(ex.toString());
                    ex.printStackTrace();
                }
            }
        }
    }
}

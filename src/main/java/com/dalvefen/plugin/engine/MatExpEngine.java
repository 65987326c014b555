/*
 * Runs the MD-ME manager executable as a compute engine plugin: it builds the command line, checks
 * licences and, after a run, turns the engine's error and message files into user messages. For a
 * procedure with several steps that did not fail, every tracked output file whose name starts with
 * "MD-ME" is renamed with the current step ID as a prefix, unless this is the last step. The
 * message override stops all later output once a specific Windows exit code is seen. Clearing
 * earlier results from the input sample happens only for relaxation procedures.
 */
package com.dalvefen.plugin.engine;

import com.dalvefen.dataio.MDMEMessageReader;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IPlugin;
import com.dalvefen.plugin.AbstractEngine;
import com.dalvefen.plugin.ProcedureData;
import com.dalvefen.plugin.ProcedureStep;
import com.dalvefen.plugin.Procedures;
import com.scigress.KnownProcedures;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.KnownEngines;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatExpEngine extends AbstractEngine {

    private static final String ERROR_FILE_NAME = "MD-ME.err";

    private static final String MESSAGE_FILE_NAME = "MD-ME.msg";

    private static final String WARNING_SUFFIX = " -- annealing NOT completed";

    /**
     * Set by message() when the missing-runtime exit code appears and never reset here, so every
     * later message sent through this instance is dropped.
     */
    private boolean skipFurtherMessages;

    protected List<String> buildCommandLine() {
        List<String> command = new ArrayList<>();
        // The command is only the executable's path inside the plugin directory, with no
        // arguments.
        command.add(myDirectory.getAbsolutePath() + File.separatorChar + "MD-MEManager.exe");
        return command;
    }

    protected void postProcess(HashMap<File, IComputeEngine.TransferrableFiles> outputFiles, boolean failed) throws Exception {
        KnownProcedures.MDME proc = getProcedure();

        File errorFile = new File(workDir, ERROR_FILE_NAME);
        // Empty or absent log files are skipped, so a clean run produces no header line.
        if (errorFile.exists() && errorFile.length() > 0) {
            dumpAsMessages(errorFile, "Detected error log with the following content:", proc);
        }

        File messageFile = new File(workDir, MESSAGE_FILE_NAME);
        if (messageFile.exists() && messageFile.length() > 0) {
            dumpAsMessages(messageFile, "Detected MD-ME message with the following content:", proc);

            MDMEMessageReader msgReader = new MDMEMessageReader();
            msgReader.parse(messageFile);

            // Status lines are reported only for relaxation runs: relaxation-completed and
            // start-changing messages get WARNING_SUFFIX appended, while annealing status is
            // reported as is.
            if (proc == KnownProcedures.MDME.MD_RELAXATION) {
                if (msgReader.isRelaxationCompleted()) {
                    message("[1]" + msgReader.getRelaxationStatusMessage() + WARNING_SUFFIX);
                }

                if (msgReader.isStartChanging()) {
                    message("[1]" + msgReader.getStartChangingMessage() + WARNING_SUFFIX);
                }

                if (msgReader.isAnnealingCompleted()) {
                    message("[1]" + msgReader.getAnnealingStatusMessage());
                }
            }
        }

        ProcedureData data = getProcedureData();
        // The last step is looked up only when procedure data was found, so a missing procedure
        // file leaves it null and the rename block below is skipped.
        ProcedureStep lastStep = (data != null) ? data.getSteps()[data.getSteps().length - 1] : null;

        // Example: with steps A, B, C and stepID B, a tracked MD-ME.out becomes B_MD-ME.out; when
        // stepID is C, nothing is renamed.
        if (data != null && !failed && data.getSteps().length > 1 && !(lastStep.getID().equals(stepID))) {
            for (File file : workDir.listFiles()) {
                if (file.getName().startsWith("MD-ME")) {
                    IComputeEngine.TransferrableFiles type = outputFiles.get(file);
                    // Files tracked in outputFiles keep their transfer type under the new name;
                    // MD-ME files not in the map are deleted.
                    if (type != null) {
                        File renamedFile = new File(workDir, stepID + "_" + file.getName());

                        if (file.renameTo(renamedFile)) {
                            outputFiles.remove(file);
                            outputFiles.put(renamedFile, type);
                        } else {
                            message("[3]Failed to rename " + file.getName() + " to "
                                    + renamedFile.getName() + ", this accessory file might have been lost.");
                            file.delete();
                        }

                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns true without showing any settings dialog.
     */
    public boolean editSettings(String fileName, Component parentComponent) {
        return true;
    }

    public String getName() {
        return KnownEngines.MD_ME.getName();
    }

    public String getDescription() {
        return "Provides engine for molecular dynamics calculations.";
    }

    public boolean supportsInterface(IPlugin.Interface i) {
        return i == IPlugin.Interface.COMPUTE_ENGINE;
    }

    /**
     * A failure to get the engine licence is fatal only on a server, while a failure on the
     * interface licence is always fatal; the result depends only on the interface feature.
     * Licences that are obtained are cached in fields, so later calls skip the lookup.
     */
    public boolean isLicensed(boolean server) {
        try {
            if (engineLicense == null) {
                engineLicense = PluginLicense.getInstance(License.Feature.MD_ENG, false);
            }
        } catch (RuntimeException e) {
            if (server) {
                return false;
            }
        }

        try {
            if (interfaceLicense == null) {
                interfaceLicense = PluginLicense.getInstance(License.Feature.MD_IF, false);
            }
        } catch (RuntimeException e) {
            return false;
        }

        return interfaceLicense.isFeatureLicensed(License.Feature.MD_IF);
    }

    @Override
    public void message(String message) {
        if (!skipFurtherMessages) {
            super.message(message);
        }
        // This check runs even when output is suppressed, so the hint is emitted again each time a
        // message carries this exit code.
        if (Util.isWindowsPlatform() && message.contains("MD-ME exit code -1073741515")) {
            super.message("It is likely that MS-MPI has not been installed. It is required for MD-ME calculations, either serial or parallelized.");
            skipFurtherMessages = true;
        }
    }

    public void cleanChemicalSample() throws IOException {
        KnownProcedures.MDME proc = getProcedure();

        // Any procedure other than relaxation leaves the input file untouched.
        if (proc != KnownProcedures.MDME.MD_RELAXATION) {
            return;
        }

        message("Removing previously calculated data");

        String inputFilePath = getInputFile().getAbsolutePath();
        // The sample is read, its calculation results are cleared, and it is written back over the
        // same path.
        ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
        ChemicalSampleUtil.clearCalculationResults(cs);
        MoleculeIO.write(cs, inputFilePath);
    }

    private KnownProcedures.MDME getProcedure() {
        return KnownProcedures.MDME.forProcID(stepID);
    }

    private ProcedureData getProcedureData() throws IOException {
        // A null result is reported and passed on as null, which makes postProcess skip renaming.
        File procFile = Procedures.findFile(workDir, "xml");
        if (procFile == null) {
            message("Cannot locate procedure file and cannot detect procedure type");
            return null;
        }

        // Load parameters from procedures file
        ProcedureData procData = Procedures.parseProcedure(procFile);
        return procData;
    }

    private void dumpAsMessages(File file, String header, KnownProcedures.MDME proc) throws IOException {
        // Emits the header, then each line of the file, all with the "[3]" prefix; the reader is
        // closed by try-with-resources.
        try (BufferedReader errorReader = new BufferedReader(new FileReader(file))) {
            String line = null;
            message("[3]" + header);
            while ((line = errorReader.readLine()) != null) {
                message("[3]" + line);
            }
        }
    }
}

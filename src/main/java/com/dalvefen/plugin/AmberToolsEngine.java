/*
 * Wraps the AmberTools antechamber program as a compute engine that assigns GAFF atom types to a
 * molecule. On the first execution, createInput loads the work directory's CSF file into inputCS
 * and writes it out as a mol2 file. buildCommandLine then builds a platform-specific command that
 * runs antechamber on that file and writes a second mol2 file with the TRIPOS_ANT extension.
 * processOutput reads that file, copies atom data back into inputCS and saves it over the CSF, so
 * it needs createInput to have run first on the same instance. Problems locating antechamber are
 * reported through setFailReason, not exceptions, and leave the command list empty.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.scigress.CACheFileType;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmberToolsEngine extends EngineWrapper {

    /**
     * Cygwin root checked on Windows when CYGWINHOME is unset or blank.
     */
    private static final String DEFAULT_CYGWIN_HOME = "C:\\cygwin_wm";

    /**
     * Sample loaded by createInput and reused by processOutput. It stays null until createInput
     * runs with an execution counter of 0.
     */
    private ChemicalSample inputCS;

    @Override
    public boolean editSettings(String fileName, Component parentComponent) {
        // The engine offers no settings dialog, so this always reports that nothing was edited.
        return false;
    }

    @Override
    public boolean isLicensed(boolean server) {
        // The license object is fetched once and cached in the inherited interfaceLicense field.
        // The server flag is not consulted.
        try {
            if (interfaceLicense == null) {
                interfaceLicense = PluginLicense.getInstance(License.Feature.AMBERTOOLS_IF, false);
            }
        } catch (RuntimeException e) {
            // A RuntimeException while obtaining the license counts as unlicensed rather than
            // propagating.
            return false;
        }
        return interfaceLicense.isFeatureLicensed(License.Feature.AMBERTOOLS_IF);
    }

    @Override
    public String getName() {
        return "AmberTools";
    }

    @Override
    public String getDescription() {
        return "Interface to AmberTools suite";
    }


    @Override
    protected String createInput() throws Exception {
        String name = null;
        // Only the first execution converts the input; any later execution returns null.
        if (getExecutionCounter() == 0) {
            message(IComputeEngine.MessageChannel.TASK_STATUS, "Converting csf to an intermediate mol2 file");
            message(IComputeEngine.MessageChannel.DETAILS, "Converting csf to an intermediate mol2 file");
            // The CSF is expected in workDir, named from getInputName plus the CSF suffix. The
            // mol2 file gets the same base name with the TRIPOS extension.
            File inputFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
            File outputFile = Util.changeExtension(inputFile, CACheFileType.TRIPOS);
            // The loaded sample is kept so processOutput can merge the new atom types into it and
            // keep the rest of its data.
            inputCS = MoleculeIO.createChemicalSample(inputFile.getAbsolutePath());
            // save as mol2
            MoleculeIO.write(inputCS, outputFile.getAbsolutePath(), CACheFileType.TRIPOS, false);

            message(IComputeEngine.MessageChannel.DETAILS, "Converted to " + outputFile.getName());
            name = outputFile.getName();
        }
        return name;
    }

    @Override
    protected List<String> buildCommandLine(String inputFileName, Map<String, String> environmentalVariables)
            throws Exception {
        ArrayList<String> command = new ArrayList<>();

        // On Linux an AMBER script path from the preferences takes priority over the AMBERHOME
        // environment variable.
        if (Util.isLinuxPlatform()) {
            String amberScriptPath = SCIGRESSPreferences.getAmberScriptPath();
            String amberHome = System.getenv("AMBERHOME");
            if (amberScriptPath != null) {
                // The script is sourced in the same sh process, so the environment it sets (such
                // as AMBERHOME) is visible to antechamber. Every path is single-quoted so spaces
                // or quotes survive sh parsing. The -o name uses the TRIPOS_ANT extension that
                // processOutput looks for.
                String shellCommand = String.format("source %s; $AMBERHOME/bin/antechamber -i %s -fi mol2 -o %s -fo mol2", shellQuote(amberScriptPath), shellQuote(inputFileName), shellQuote(Util.changeExtension(inputFileName, CACheFileType.TRIPOS_ANT)));
                message(IComputeEngine.MessageChannel.DETAILS, String.format("Executing shell command: %s", shellCommand));
                command.add("sh");
                command.add("-c");
                command.add(shellCommand);
            } else if (amberHome != null) {
                File amberBin = new File(amberHome, "bin");
                File antechmaberBin = new File(amberBin, "antechamber");
                File amberExe = new File(amberHome, "exe");
                File antechmaberExe = new File(amberExe, "antechamber");
                // Both bin and exe are tried. When both exist, bin wins.
                if (!antechmaberBin.exists() && !antechmaberExe.exists()) {
                    setFailReason("AMBERHOME set to '" + amberHome + "' but neither " + antechmaberBin.getAbsolutePath() +
                            " nor " + antechmaberExe.getAbsolutePath() + " could be located.");
                } else {
                    if (antechmaberBin.exists()) {
                        command.add(antechmaberBin.getAbsolutePath());
                    } else {
                        command.add(antechmaberExe.getAbsolutePath());
                    }
                    command.add("-i");
                    command.add(inputFileName);
                    command.add("-fi");
                    command.add("mol2");
                    command.add("-o");
                    command.add(Util.changeExtension(inputFileName, CACheFileType.TRIPOS_ANT));
                    command.add("-fo");
                    command.add("mol2");
                    message(IComputeEngine.MessageChannel.DETAILS, "Calling antechamber to assign GAFF atom types");
                }
            } else {
                // No command is added, so the returned list is empty.
                setFailReason("AMBERHOME not set, AMBER_SCRIPT_PATH not specified in cpserver.config, cannot locate antechamber");
            }
        } else if (Util.isWindowsPlatform()) {
            /*
              AmberTools may be installed either on Cygwin or on WSL. If Cygwin
              is present and the CYGWIN_AMBERHOME environment variable is set,
              assume the Cygwin-based AmberTools and call it through the batch
              file; otherwise (missing or blank) assume the WSL-based AmberTools
              and execute antechamber directly through bash.
             */
            boolean isCygwinBased = false;
            // First check for Cygwin at all
            String cygwinHomeEnvVar = System.getenv("CYGWINHOME");
            // CYGWINHOME is trimmed, and a whitespace-only value falls back to the default root.
            File cygwinHome =
                    cygwinHomeEnvVar != null && cygwinHomeEnvVar.trim().length() > 0 ?
                            new File(cygwinHomeEnvVar.trim()) :
                            new File(DEFAULT_CYGWIN_HOME);
            if (cygwinHome.exists() && cygwinHome.isDirectory()) {
                message(IComputeEngine.MessageChannel.DETAILS, "CYGWIN located in " + cygwinHome.getAbsolutePath());
                // Now check for Cygwin-based AmberTools
                String cygwinAmberHome = System.getenv("CYGWIN_AMBERHOME");
                // A blank CYGWIN_AMBERHOME is treated the same as an unset one.
                if (cygwinAmberHome != null && cygwinAmberHome.trim().length() != 0) {
                    message(IComputeEngine.MessageChannel.DETAILS, "CYGWIN_AMBERHOME is set to " +
                            cygwinAmberHome + ", assuming old-style, CYGWIN-based AmberTools");
                    isCygwinBased = true;
                } else {
                    message(IComputeEngine.MessageChannel.DETAILS, "CYGWIN_AMBERHOME is not set, assuming modern, WSL-based AmberTools");
                }
            } else {
                message(IComputeEngine.MessageChannel.DETAILS, "CYGWIN cannot be located, assuming modern, WSL-based AmberTools");
            }
            if (isCygwinBased) {
                // The batch file sits in myDirectory. Its arguments are separate process
                // arguments, so they need no shell quoting.
                File antechamberScript = new File(myDirectory, "antechamber.bat");
                command.add(antechamberScript.getAbsolutePath());
                command.add("-i");
                command.add(inputFileName);
                command.add("-fi");
                command.add("mol2");
                command.add("-o");
                command.add(Util.changeExtension(inputFileName, CACheFileType.TRIPOS_ANT));
                command.add("-fo");
                command.add("mol2");
            } else {
                // bash gets -c and then -i, so the single string added below is run by an
                // interactive shell. Interactive bash reads the user's startup files, which can
                // put antechamber on the PATH.
                command.add("bash");
                command.add("-c");
                command.add("-i");
                List<String> antechamberCommand = new ArrayList<>();
                antechamberCommand.add("antechamber");
                antechamberCommand.add("-i");
                // Quoting is needed here because bash parses the joined string.
                antechamberCommand.add(shellQuote(inputFileName));
                antechamberCommand.add("-fi");
                antechamberCommand.add("mol2");
                antechamberCommand.add("-o");
                antechamberCommand.add(shellQuote(Util.changeExtension(inputFileName, CACheFileType.TRIPOS_ANT)));
                antechamberCommand.add("-fo");
                antechamberCommand.add("mol2");
                // The whole antechamber call is passed to bash as a single argument
                command.add(String.join(" ", antechamberCommand));
            }
            message(IComputeEngine.MessageChannel.DETAILS, "Calling antechamber to assign GAFF atom types");
        } else {
            // The command list is returned empty on any platform other than Linux or Windows.
            setFailReason("Non implemented for Mac.");
        }

        return command;
    }

    @Override
    protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput(int exitCode) throws Exception {

        HashMap<File, IComputeEngine.TransferrableFiles> output = new HashMap<>();

        // This name matches the -o argument of buildCommandLine only when the input file was named
        // from getInputName, as createInput does.
        File outputFile = new File(workDir, getInputName() + CACheFileType.TRIPOS_ANT.getDotSuffix());
        if (outputFile.exists()) {
            message(IComputeEngine.MessageChannel.DETAILS, "Created " + outputFile.getName());
            // The antechamber file is returned even when the exit code is nonzero, so its raw
            // result is still transferred.
            output.put(outputFile, IComputeEngine.TransferrableFiles.CUSTOM);

            if (exitCode == 0) {

                message(IComputeEngine.MessageChannel.TASK_STATUS, "Re-creating csf from Antechamber mol2 file");
                message(IComputeEngine.MessageChannel.DETAILS, "Re-creating csf from Antechamber mol2 file");
                ChemicalSample assignedAtomTypesCS = MoleculeIO.createChemicalSample(outputFile.getAbsolutePath());
                // Uses the sample kept by createInput, which must have run on this instance.
                mergeSamples(inputCS, assignedAtomTypesCS);
                // save csf
                File csfFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
                // The merged sample is saved under the original CSF path, replacing the file
                // createInput read.
                inputCS.setPath(csfFile.getAbsolutePath(), CACheFileType.CSF);
                MoleculeIO.save(inputCS);
                output.put(csfFile, IComputeEngine.TransferrableFiles.CSF);

            } else {
                message(IComputeEngine.MessageChannel.DETAILS, String.format("Ignoring Antechamber result due to exit code %d", exitCode));
            }
        } else {
            // Without the antechamber file the returned map is empty.
            setFailReason("File " + outputFile.getName() + " cannot be located.");
        }

        // notify user
        message(IComputeEngine.MessageChannel.TASK_STATUS, "Done");
        // "Done" is reported on every path, including failures.
        message(IComputeEngine.MessageChannel.DETAILS, "Done");

        return output;
    }

    private static String shellQuote(String value) {
        // The value is wrapped in single quotes, and each embedded quote closes the quoting, emits
        // a double-quoted quote and reopens it. Example: it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private void mergeSamples(ChemicalSample inputCS, ChemicalSample assignedAtomTypesCS) {
        Atoms inputAtoms = inputCS.getAtomsTable();
        Atoms assignedTypeAtoms = assignedAtomTypesCS.getAtomsTable();
        // The loop runs over the input atom count and reads the antechamber sample at the same
        // positions. It therefore relies on that file listing at least as many atoms in the same
        // order. The atomic number and the me_md_atom_type value are read by index i, while the
        // symbol is read through that table's part reference.
        for (int i = 0; i < inputAtoms.size(); i++) {
            inputAtoms.setAtomicNumber(inputAtoms.getPartRef(i), assignedTypeAtoms.getAtomicNumber(i));
            inputAtoms.setAtomSymbol(inputAtoms.getPartRef(i), assignedTypeAtoms.getAtomSymbol(assignedTypeAtoms.getPartRef(i)));
            inputAtoms.setMEMDAtomType(inputAtoms.getPartRef(i), assignedTypeAtoms.getProperty("me_md_atom_type").getAsString(i));
        }
    }

    /**
     * Standalone manual run of antechamber through interactive bash on test.mol2 in the current
     * directory. Only the process's standard output is echoed, line by line until it closes.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        List<String> com1 = new ArrayList<String>();
        com1.add("bash");
        com1.add("-c");
        com1.add("-i");
        com1.add("antechamber -i test.mol2 -fi mol2 -o test_out_mol2 -fo mol2");
        ProcessBuilder pb = new ProcessBuilder(com1);
        Process process = pb.start();


        InputStream in = process.getInputStream();
        InputStreamReader inr = new InputStreamReader(in);
        BufferedReader r = new BufferedReader(inr);
        String line = r.readLine();

        while (line != null) {

            System.out.println(line);
            line = r.readLine();
        }
    }
}

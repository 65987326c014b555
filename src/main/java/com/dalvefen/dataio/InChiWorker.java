/*
 * Produces an InChI string for a ChemicalSample by running the external inchi-1.exe in a working
 * directory. makeINCHIinput must be called first: it writes the sample as an MDL MOL file under a
 * fixed name, which runINCHI passes to the executable together with a fixed output name. Stderr
 * and stdout go to files in the same directory. runINCHI waits for the process, takes the InChI
 * line from the output or falls back to the stderr text, deletes the files and wraps both outcomes
 * in a Result.
 */
package com.dalvefen.dataio;

import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.ChemicalSample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates logic necessary for running INCHI executable.
 */
public class InChiWorker {
    private static final Logger m_log = LogManager.getLogger(InChiWorker.class);

    // NOTE: sometimes external process returns 141 exit code meaning that output is Ok
    private static final int VALID_MACOSX_INCHI_EXIT_CODE = 141;

    /**
     * All four names contain "inchi", which is how deleteTemporaryFiles finds them. A name without
     * that text would be left behind in workdir.
     */
    private static final String INPUT_FILE_NAME = "inchi_data.mol";
    private static final String OUTPUT_FILE_NAME = "inchi_data.out";
    private static final String STDERR_NAME = "inchi.err";
    private static final String STDOUT_NAME = "inchi.out";

    // MDL exporter
    public void makeINCHIinput(ChemicalSample chemicalSample, File workdir) throws IOException {
        m_log.debug("Make INCHI input");

        MDLWriter molWriter = new MDLWriter();

		// The input goes to a fixed name in workdir, so each call replaces the previous input
		// file.
		FileOutputStream mdlOutputStream = new FileOutputStream(new File(workdir, INPUT_FILE_NAME));
		molWriter.CACheToMol(chemicalSample, mdlOutputStream, 3);
		mdlOutputStream.close();

    }

    /**
     * Run external executable which generates INCHI.
     *
     * @param workdir
     * @return INCHI string
     * @throws IOException
     */
    public Result runINCHI(File workdir) throws IOException {
		// The executable is looked up under the application folder taken from preferences, using a
		// fixed file name.
		String applicationFolderPath = SCIGRESSPreferences.getCAChePath();
		String inchiBinName = "inchi-1.exe";
		String inchiBinPath = applicationFolderPath + File.separator +inchiBinName;

		// Set up inchi process

		ArrayList<String> cmdItems = new ArrayList<>();
		cmdItems.add(inchiBinPath);
		// The bare file names resolve correctly because the process working directory is set to
		// workdir below.
		cmdItems.add(INPUT_FILE_NAME);
		cmdItems.add(OUTPUT_FILE_NAME);

		ProcessBuilder pb = new ProcessBuilder(cmdItems);
		pb.directory(workdir);
		pb.redirectError(new File(workdir, STDERR_NAME));
		pb.redirectOutput(new File(workdir, STDOUT_NAME));

        Process process = pb.start();
        m_log.debug("INCHI executed");
        try {
            // This blocks until the executable exits. An interruption is turned into an
            // IOException, so callers handle a single exception type.
            process.waitFor();
        } catch (InterruptedException ie) {
            throw new IOException("interrupted!");
        }
        m_log.debug("INCHI exit value: " + process.exitValue());
        String inchiString = null;
        String errorMessage = null;
        // Exit codes 0 and 141 count as success. Any other code goes into the message, and the
        // output file is not read.
        if (process.exitValue() != 0 && process.exitValue() != VALID_MACOSX_INCHI_EXIT_CODE) {
            errorMessage = "INCHI exit value: " + process.exitValue();
        } else {
            inchiString = extractInChiFromOutput(workdir);
        }

        File errorFile = new File(workdir, STDERR_NAME);

        // The stderr text replaces the exit-code message only when no InChI was found and stderr
        // is not empty. A clean exit with no InChI line and empty stderr therefore gives a Result
        // with both fields null.
        if ((inchiString == null) && errorFile.exists() && errorFile.length() > 0) {
            errorMessage = readFile(errorFile);
        }

        // Cleanup runs after both outcomes above. An IOException while reading the output or error
        // file skips it.
        deleteTemporaryFiles(workdir);

        return new Result(inchiString, errorMessage);
    }

    private String extractInChiFromOutput(File workdir) throws IOException {
        String inchiString = null;
        try(BufferedReader inchiOuputReader = new BufferedReader(new FileReader(new File(workdir, OUTPUT_FILE_NAME)))) {

            String line = null;
            while ((line = inchiOuputReader.readLine()) != null) {
                // Only the first line starting with "InChI=" is taken. Lines such as "InChIKey="
                // do not match this prefix.
                if (line.startsWith("InChI=")) {
                    inchiString = line;
                    break;
                }
            }
        }
        return inchiString;
    }

    /**
    *
    *  @param file is a text file.
    *  @return as String equivalent of text in file.
    */
    private String readFile(File file) throws IOException {
        StringBuffer content = new StringBuffer();
        try (BufferedReader br = new BufferedReader(new FileReader(file))){
            String line = null;
            while((line = br.readLine()) != null) {
                content.append(line).append("\n");
            }
        }
        return content.toString();
    }

    /** Deletes any file with 'inchi' in the name. */
    private void deleteTemporaryFiles(File workdir) {
        // Every regular file in workdir whose name contains "inchi" is removed, not only the four
        // files written here. Subdirectories are skipped.
        for (File file : workdir.listFiles()) {
            if (!file.isFile()) {
                continue;
            }
            if (file.getName().contains("inchi")) {
                file.delete();
            }
        }
    }

    public static class Result {
        private String inChi;
        private String errorMessage;

        /**
         * Only runINCHI creates a Result. Whenever inChi is set, errorMessage is null, but both
         * can be null together.
         */
        private Result(String inChi, String errorMessage) {
            super();
            this.inChi = inChi;
            this.errorMessage = errorMessage;
        }

        public String getInChi() {
            return this.inChi;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }
    }
}

/*
 * Packs molecule sample files into a gzip-compressed tar archive laid out for batch SCF runs, and
 * later reads such an archive back to extract each sample's SCF output. compress writes a
 * "DeePMD/" root holding calculate_all.sh, then one subfolder per sample containing the generated
 * SCF input, the pseudo-potential files it needs and calculate.sh. uncompress reads the archive
 * twice: the first pass gathers directory names to decide which ".io" folders count, and the
 * second streams file entries from those folders. Each matching "<name>.scf.out" is handed to the
 * listener, and any "<name>.scf.err" with remaining text is reported as a message. Both methods
 * report progress as a 0–100 percentage and poll their listener for cancellation.
 */
package com.dalvefen.dataio.deepmd;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.qeif.CreateQEInputUtil;
import com.scigress.KnownProcedures;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class DeePMDArchiveUtil {
    /**
     * These script names are both the file names looked up in scriptsFolder and the names given to
     * the entries inside the archive.
     */
    public static final String CALCULATE_SCRIPT_NAME = "calculate.sh";
    public static final String CALCULATE_ALL_SCRIPT_NAME = "calculate_all.sh";

    /**
     * processed is called once per sample after all its entries are written, and isCancelled is
     * checked right after, so a stopped run still contains that sample.
     */
    public interface ProgressListener {
        void processed(File sample, int progress);

        boolean isCancelled();
    }

    /**
     * processed gets one call per ".scf.out" read; addMessage receives layout warnings and
     * filtered error text; isCancelled is polled once per archive entry.
     */
    public interface UncompressListener {
        boolean isCancelled();

        void processed(ScfFiles scfFiles, int progress);

        void addMessage(String message);
    }

    /**
     * sampleNameCore is the last path segment of the ".io" folder with ".io" removed;
     * scfOutContent is the UTF-8 text of the matching ".scf.out" entry.
     */
    public static class ScfFiles {
        public String scfOutContent;
        public String sampleNameCore;/// without ".io"
    }

    /**
     * Both script files must exist in scriptsFolder. Closing the try-with-resources writes the tar
     * and gzip trailers, so even after cancellation the archive is complete up to the last sample
     * processed.
     */
    public static void compress(ProgressListener progressListener, File archive, ArrayList<File> samples, String potentialsDir, File scriptsFolder) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(archive);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             GzipCompressorOutputStream gzos = new GzipCompressorOutputStream(bos);
             TarArchiveOutputStream tos = new TarArchiveOutputStream(gzos)) {

            // Enable PAX extended headers
            tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);

            // Create base folder entry
            String baseFolder = "DeePMD";
            // The trailing "/" makes TarArchiveEntry a directory entry; uncompress finds folders
            // only through such entries.
            TarArchiveEntry baseEntry = new TarArchiveEntry(baseFolder + "/");
            tos.putArchiveEntry(baseEntry);
            tos.closeArchiveEntry();

            /// Add the script 'calculate_all.sh' to DeePMD/ folder

            String calcAllFileName = String.format("%s/%s", baseFolder, CALCULATE_ALL_SCRIPT_NAME);
            File calculateAllFile = new File(scriptsFolder, CALCULATE_ALL_SCRIPT_NAME);
            TarArchiveEntry fileEntry = new TarArchiveEntry(calculateAllFile, calcAllFileName);
            // Octal 0755 keeps the script executable after extraction.
            fileEntry.setMode(0755); // -rwxr-xr-x
            tos.putArchiveEntry(fileEntry);
            Files.copy(calculateAllFile.toPath(), tos);
            tos.closeArchiveEntry();

            for (int i = 0; i < samples.size(); i++) {
                File inputSample = samples.get(i);

                /// Add the sample-specific subfolder and its files

                // Create input file
                ArrayList<ChemicalSample> cs = new ArrayList<>();
                // createInput takes a list, so each sample is wrapped alone; only the first
                // returned file is used as the SCF input.
                cs.add(MoleculeIO.createChemicalSample(inputSample.getAbsolutePath()));
                List<File> inputFiles = CreateQEInputUtil.createInput(cs, KnownProcedures.QECalcType.SCF, potentialsDir, true);
                File scfInput = inputFiles.get(0);

                // Name of the sample-specific subfolder
                File ioFolder = Util.getIODir(inputSample, false);
                // The subfolder takes the name of the sample's IO directory; if that directory is
                // "water.io", this sample's entries go under "DeePMD/water.io/".
                String subfolderName = String.format("%s/%s", baseFolder, ioFolder.getName());

                // Add sample-specific subfolder entry
                TarArchiveEntry subfolderEntry = new TarArchiveEntry(subfolderName + "/");
                tos.putArchiveEntry(subfolderEntry);
                tos.closeArchiveEntry();

                // Add SCF input file to archive
                String scfFileName = String.format("%s/%s", subfolderName, scfInput.getName());
                // Building the entry from the File records its size in the header; the bytes
                // copied next must match that size.
                fileEntry = new TarArchiveEntry(scfInput, scfFileName); // ensures correct file size
                fileEntry.setMode(0644); // rw-r--r--
                tos.putArchiveEntry(fileEntry);
                Files.copy(scfInput.toPath(), tos);
                tos.closeArchiveEntry();

                // Add required pseudo-potential files
                ArrayList<File> ppFiles = CreateQEInputUtil.getRequiredPseudoPotentialFiles(scfInput, potentialsDir);
                // The pseudo-potentials are chosen from the SCF input just written, so each
                // subfolder carries everything its calculation needs.
                for (File ppFile : ppFiles) {
                    String ppFileName = String.format("%s/%s", subfolderName, ppFile.getName());
                    fileEntry = new TarArchiveEntry(ppFile, ppFileName); // ensures correct file size
                    fileEntry.setMode(0644); // rw-r--r--
                    tos.putArchiveEntry(fileEntry);
                    Files.copy(ppFile.toPath(), tos);
                    tos.closeArchiveEntry();
                }

                // Add 'calculate.sh' in each sample-specific subfolder
                String calcFileName = String.format("%s/%s", subfolderName, CALCULATE_SCRIPT_NAME);
                File calculateFile = new File(scriptsFolder, CALCULATE_SCRIPT_NAME);
                fileEntry = new TarArchiveEntry(calculateFile, calcFileName);
                fileEntry.setMode(0755); // -rwxr-xr-x
                tos.putArchiveEntry(fileEntry);
                Files.copy(calculateFile.toPath(), tos);
                tos.closeArchiveEntry();

                // Rounded share of samples done; with 3 samples the first reports round(33.33) =
                // 33 and the last reports 100.
                int progress = (int) Math.round(((double) (i + 1)) / samples.size() * 100);
                progressListener.processed(inputSample, progress);
                // break leaves through try-with-resources, so the streams still close normally.
                if (progressListener.isCancelled()) {
                    break;
                }

            }
        }
    }

    /**
     * A tar stream can only be read forward, so the first pass fixes the relevant directories
     * before the second pass reads file contents.
     */
    public static void uncompress(UncompressListener listener, File archiveFile) throws IOException {
        List<String> topLevelDirs = new ArrayList<>();
        List<String> allDirNames = new ArrayList<>();
        // Open the input stream for the tar.gz file
        try (InputStream fis = new FileInputStream(archiveFile);
             InputStream gis = new GzipCompressorInputStream(fis);
             TarArchiveInputStream tis = new TarArchiveInputStream(gis)) {

            TarArchiveEntry entry;
            // Iterate over each entry in the tar file to find directories
            while ((entry = tis.getNextEntry()) != null) {
                // Only explicit directory entries are collected; an archive without them yields no
                // top-level dirs and ends with the "No relevant" message.
                if (entry.isDirectory()) {
                    String name = entry.getName();
                    allDirNames.add(name); // Collect all directory names
                    if (isTopLevelDirectory(entry)) {
                        topLevelDirs.add(name);
                    }
                }
            }
        }
        
        // Collect top-level directories ending with ".io/"
        List<String> topLevelIoDirs = new ArrayList<>();
        for (String dir : topLevelDirs) {
            if (dir.endsWith(".io/")) {
                topLevelIoDirs.add(dir);
            }
        }
        List<String> relevantIoDirs = new ArrayList<>();
        /// the archive must contain ".io" folders at the same level !
        if (topLevelIoDirs.size() > 1) {
            relevantIoDirs.addAll(topLevelIoDirs);
        }
        else if (topLevelIoDirs.size() == 1) {
            if (topLevelDirs.size() == 1) {
                // a single top-level dir: look for ".io" subfolders inside it,
                // other subfolders are ignored
                String singleDir = topLevelDirs.get(0);
                relevantIoDirs.addAll(findSubIoDirs(allDirNames, singleDir));
                if (relevantIoDirs.isEmpty()) {
                    relevantIoDirs.add(singleDir);
                }
            }
            else {
                listener.addMessage("One .io directory at top level among other dirs: " + topLevelDirs);
                relevantIoDirs.addAll(topLevelIoDirs);
            }
        }
        else if (topLevelDirs.size() == 1) {
            String singleDir = topLevelDirs.get(0);
            relevantIoDirs.addAll(findSubIoDirs(allDirNames, singleDir));
        }
        else {
            listener.addMessage("No .io folder found at top level.");
        }
        if (relevantIoDirs.isEmpty()) {
            listener.addMessage("No relevant .io directories found.");
            return;
        }

        Map<String, ScfFiles> scfMap = new HashMap<>();
        int importedCount = 0;
        try (InputStream fis = new FileInputStream(archiveFile);
             InputStream gis = new GzipCompressorInputStream(fis);
             TarArchiveInputStream tis = new TarArchiveInputStream(gis)) {

            TarArchiveEntry nextEntry;
            // getNextEntry runs before the cancellation check, so the entry fetched when cancelled
            // is skipped.
            while ((nextEntry = tis.getNextEntry()) != null && !listener.isCancelled()) {
                String entryName = nextEntry.getName();
                if (nextEntry.isDirectory()) {
                    continue;
                }
                // An entry that starts with more than one relevant dir is handled once for each of
                // them.
                for (String ioDir : relevantIoDirs) {
                    if (entryName.startsWith(ioDir)) {
                        // Example: "DeePMD/water.io/" becomes "DeePMD/water.io", then "water.io",
                        // then "water", so only names ending "water.scf.out" or "water.scf.err"
                        // are used.
                        String prefix = ioDir.substring(0, ioDir.length() - 1); // remove the trailing '/'
                        // Remove the top-level dir prefix to get the clean name
                        if (prefix.indexOf('/') > 0) {
                            prefix = prefix.substring(prefix.lastIndexOf('/') + 1);
                        }
                        if (prefix.endsWith(".io")) {
                            prefix = prefix.substring(0, prefix.length() - 3);
                        }
                        String folderPrefix = prefix;
                        if (entryName.endsWith(folderPrefix + ".scf.out")) {
                            // Keyed by ioDir, so a second ".scf.out" under the same dir reuses the
                            // object and replaces its content.
                            ScfFiles files = scfMap.computeIfAbsent(ioDir, (k) -> {
                                ScfFiles sf = new ScfFiles();
                                sf.sampleNameCore = folderPrefix;
                                return sf;
                            });
                            // TarArchiveInputStream returns -1 at the end of the current entry, so
                            // only this file's bytes are read.
                            files.scfOutContent = readFileContent(tis);
                            importedCount++;
                            // Measured against the number of relevant dirs; the second of four
                            // imports reports 50.
                            int progress = (int) Math.round(((double) importedCount) / relevantIoDirs.size() * 100);
                            listener.processed(files, progress);
                        }
                        else if (entryName.endsWith(folderPrefix + ".scf.err")) {
                            // Read the entire content of the file
                            String errContent = readFileContent(tis);
                            // Filter lines not containing "IEEE_DENORMAL" (and blank lines)
                            String[] lines = errContent.split("\\r?\\n");
                            List<String> relevantLines = new ArrayList<>();
                            for (String line : lines) {
                                // Blank lines and lines containing "IEEE_DENORMAL" are dropped; a
                                // message is sent only when other lines remain.
                                if (!line.isBlank() && !line.contains("IEEE_DENORMAL")) {
                                    relevantLines.add(line);
                                }
                            }
                            
                            if (!relevantLines.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Error content for ").append(folderPrefix).append(":\n");
                                for (String rl : relevantLines) {
                                    sb.append(rl).append("\n");
                                }
                                listener.addMessage(sb.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts slashes in the name: "DeePMD/" has one and is top level, "DeePMD/water.io/" has two
     * and is not; a name starting with "./" never counts.
     */
    private static boolean isTopLevelDirectory(TarArchiveEntry entry) {
        if (!entry.isDirectory()) {
            return false;
        }
        String name = entry.getName();
        // A top-level directory has exactly one '/' at the end
        int slashCount = name.length() - name.replace("/", "").length();
        return slashCount == 1;
    }

    private static List<String> findSubIoDirs(List<String> allDirNames, String parentDir) {
        List<String> subIoDirs = new ArrayList<>();
        for (String name : allDirNames) {
            // startsWith matches ".io" folders at any depth below parentDir; parentDir itself is
            // excluded even if it ends with ".io/".
            if (!name.equals(parentDir) && name.startsWith(parentDir) && name.endsWith(".io/")) {
                subIoDirs.add(name);
            }
        }
        return subIoDirs;
    }

    private static String readFileContent(TarArchiveInputStream tis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = tis.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        // The whole entry is held in memory and decoded as UTF-8.
        return baos.toString("UTF-8");
    }

}

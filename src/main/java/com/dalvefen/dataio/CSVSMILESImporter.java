package com.dalvefen.dataio;

import com.scigress.chemicalsample.ChemicalSample;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ProgressMonitor;

import org.RDKit.MolSanitizeException;
import org.RDKit.ROMol;
import org.RDKit.RWMol;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Class that imports CSV files and creates an entry in the
 * DalveFen for each valid SMILES contained in the CSV file.
 */
public abstract class CSVSMILESImporter {

    /**
     * SANITIZED_SMILES_NO_H only rewrites the SMILES, while CHEMSAMP_3D_ADDED_H also writes a .csf
     * sample file for each valid row.
     */
    public enum UseCase {
        SANITIZED_SMILES_NO_H,
        CHEMSAMP_3D_ADDED_H
    }

    static {
        // Loaded in the static initializer so the RDKit wrapper classes can be called; if the
        // library is missing, class initialization fails.
        System.loadLibrary("GraphMolWrap");
    }

    // number of data rows buffered to identify the SMILES column
    private static final int SMILES_IDENTIFICATION_ROW_COUNT = 100;

    // minimum number of valid cells needed before a column can be selected
    private static final int SMILES_IDENTIFICATION_MIN = 20;

    // SMILES confidence - valid number over total
    private static final double SMILES_IDENTIFICATION_CONFIDENCE = 0.8;

    // what we intend to do with the SMILES strings contained
    // in the imported CSV files
    private UseCase useCase;

    // component that owns progress monitor
    private Component parent;

    // folder to which the sample files will be written
    private File sampleFolder;

    // incremented when a SMILES string is successfully parsed and added
    private int sampleNumber;

    // whether the process was cancelled
    private boolean cancelled;

    /*
     * Constructor
     */
    public CSVSMILESImporter(
        Component parent, File sampleFolder, UseCase useCase) {
        this.parent = parent;
        this.sampleFolder = sampleFolder;
        this.useCase = useCase;
    }

    /*
     * Constructor
     */
    public CSVSMILESImporter(Component parent, UseCase useCase) {
        // With this constructor sampleFolder stays null, so sample files resolve against the
        // working directory.
        this.parent = parent;
        this.useCase = useCase;
    }

    /*
     * Reads in the CSV file, creating rows in the table for each valid sample.
     */
    public void importCSV(File csvFile) throws IOException {

        // create progress monitor
        int totalRows = countDataRows(csvFile);
        // The maximum is at least 1 so a file with no data rows still gives the monitor a
        // non-empty range.
        ProgressMonitor progressMonitor = new ProgressMonitor(parent,
            "Reading " + csvFile.getAbsolutePath(), "", 0, Math.max(totalRows, 1));
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        int processedRows = 0;
        updateProgress(progressMonitor, processedRows, totalRows);

        // process all the rows in the CSV file
        boolean dataColumnsCreated = false; // added column headers?
        // ISO-8859-1 maps every byte to a character, so any file decodes. countDataRows must use
        // the same charset and format, or the counts would differ.
        try (
            InputStreamReader reader = new InputStreamReader(
                new FileInputStream(csvFile), Charset.forName("ISO-8859-1"));
            CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
            ) {

            CSVRecord headerRecord = null;
            Integer smilesColumnIndex = null; // auto-identify SMILES column
            ArrayList<CSVRecord> identificationSet = new ArrayList<>();

            for (CSVRecord csvRecord : csvParser) {

                // was the process cancelled?
                if (cancelled |= progressMonitor.isCanceled()) {
                    break;
                }

                // row 0 is header row, don't do anything with it
                if (headerRecord == null) {
                    headerRecord = csvRecord;
                    continue;
                }

                // buffer the first N data rows
                if (smilesColumnIndex == null &&
                    identificationSet.size() < SMILES_IDENTIFICATION_ROW_COUNT) {
                    identificationSet.add(csvRecord);
                }

                // do we have a full set? then identify SMILES columns
                if (smilesColumnIndex == null &&
                    identificationSet.size() == SMILES_IDENTIFICATION_ROW_COUNT) {
                    // Identification runs exactly once, when the 100th data row is buffered.
                    smilesColumnIndex = getSMILESColumnIndex(identificationSet);

                    // no SMILES column found, throw an error
                    if (smilesColumnIndex == null) {
                        // Thrown before any sample is added; the finally block still fills and
                        // closes the monitor.
                        throw new IOException(String.format(
                            "Could not auto-identify SMILES in %s with sufficient confidence.",
                            csvFile.getName()));
                    }

                    // only want to add the columns once
                    if (!dataColumnsCreated && headerRecord != null) {
                        for (int i = 0; i < headerRecord.size(); ++i) {
                            createDataColumn(headerRecord.get(i), i);
                        }
                        dataColumnsCreated = true;
                    }

                    // now that we have the SMILES column, process these records
                    processedRows = processRecords(identificationSet, smilesColumnIndex,
                        processedRows, progressMonitor, totalRows);
                    identificationSet.clear();
                    if (cancelled) {
                        break;
                    } else {
                        continue;
                    }

                    // if we don't have a SMILES column yet, skip to next line
                } else if (smilesColumnIndex == null) {
                    // This row is already in the buffer and is processed once the column is
                    // identified.
                    continue;

                } else {

                    // process columns since we have a SMILES column index
                    processCSVRecord(csvRecord, smilesColumnIndex);
                    ++processedRows;
                    updateProgress(progressMonitor, processedRows, totalRows);

                    // was the process cancelled?
                    if (cancelled |= progressMonitor.isCanceled()) {
                        break;
                    }

                }
            }

            // check to see if leftover records
            // might not always happen
            if (!cancelled && smilesColumnIndex == null && !identificationSet.isEmpty()) {

                smilesColumnIndex = getSMILESColumnIndex(identificationSet);

                // no SMILES column found, throw an error
                if (smilesColumnIndex == null) {
                    throw new IOException(String.format(
                        "Could not auto-identify SMILES in %s with sufficient confidence.",
                        csvFile.getName()));
                }

                // only want to add the columns once
                if (!dataColumnsCreated && headerRecord != null) {
                    for (int i = 0; i < headerRecord.size(); ++i) {
                        createDataColumn(headerRecord.get(i), i);
                    }
                    dataColumnsCreated = true;
                }

                // now that we have the SMILES column, process these records
                processedRows = processRecords(identificationSet, smilesColumnIndex,
                    processedRows, progressMonitor, totalRows);
            }
        } finally {
            // The bar is only filled on a normal finish or an exception, so a cancelled import
            // shows where it stopped.
            if (!cancelled) {
                updateProgress(progressMonitor, totalRows, totalRows);
            }
            progressMonitor.close();
        }
    }

    /*
     * Create a column for the column at columnIndex using the value in
     * headerValue as the column name.
     */
    public abstract void createDataColumn(String headerValue, int columnIndex);

   /*
    * Add a new DalveFen sample row with the sampleName, smiles and sampleFile.
    * @param sampleName Name of sample (e.g. sample_000001)
    * @param smiles SMILES of sample
    * @param sampleFile The saved sample file for this sample, or null.
    * @return Zero-based row index of the newly created row in the table.
    */
   public abstract int addSample(String sampleName, String smiles, File sampleFile);

   /*
    * Called when a SMILES has failed processing.
    * @param sampleName The name of the sample (e.g. sample_000234)
    * @param smiles The (problematic) SMILES as given.
    * @param status RDKitToolkit.Status enum with particulars
    * @param message Additional message particular to failure
    */
   public abstract void problematicSMILES(
      String sampleName, String smiles, RDKitToolkit.Status status, String message);

   /*
    * Called to set a value in a column of a sample row.
    * @param sampleIndex Sample index
    * @param columnIndex Column index
    * @param value New value in column
    */
   public abstract void setValueAt(int sampleIndex, int columnIndex, Object value);

    /*
     * Process the buffered CSV records when SMILES column index identified.
     * @param records CSV records to process
     * @param smilesColumnIndex Index of the SMILES column
     * @param processedRows Records processed thus far
     * @param progressMonitor Progress monitor
     * @param totalRows Total rows to process
     * @return Records processed
     */
    private int processRecords(List<CSVRecord> records, int smilesColumnIndex,
        int processedRows, ProgressMonitor progressMonitor, int totalRows)
        throws IOException {

        for (CSVRecord record : records) {
            // The null check lets this run without a monitor.
            if (cancelled |= (progressMonitor != null && progressMonitor.isCanceled())) {
                break;
            }
            processCSVRecord(record, smilesColumnIndex);
            ++processedRows;
            updateProgress(progressMonitor, processedRows, totalRows);
        }
        return processedRows;
    }

    /*
     * Update the progress bar
     */
    private void updateProgress(ProgressMonitor progressMonitor, int processedRows, int totalRows) {
        if (progressMonitor == null) {
            return;
        }
        // Progress is clamped to 0..total because rows parsed here can outnumber the earlier count
        // only if the file changed between the two reads.
        int safeProcessed = Math.max(0, processedRows);
        if (totalRows <= 0) {
            progressMonitor.setNote(String.format("%d rows processed", safeProcessed));
            progressMonitor.setProgress(safeProcessed);
        } else {
            int safeTotal = Math.max(1, totalRows);
            int clamped = Math.min(safeProcessed, safeTotal);
            progressMonitor.setNote(String.format("%d of %d rows processed", clamped, safeTotal));
            progressMonitor.setProgress(clamped);
        }
    }

    /*
     * Count number of data rows (excluding header) in the CSV file.
     */
    private int countDataRows(File csvFile) throws IOException {
        // Counts parsed records, not lines, so a quoted field spanning lines is one row. The first
        // record is the header, and an empty file gives 0.
        int rowCount = 0;
        try (
            InputStreamReader reader = new InputStreamReader(
                new FileInputStream(csvFile), Charset.forName("ISO-8859-1"));
            CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT)
        ) {
            boolean headerConsumed = false;
            for (CSVRecord record : csvParser) {
                if (!headerConsumed) {
                    headerConsumed = true;
                    continue;
                }
                ++rowCount;
            }
        }
        return rowCount;
    }

    /*
     * Process record with SMILES column.
     */
    private void processCSVRecord(CSVRecord record, Integer smilesColumnIndex)
        throws IOException {

        // keep track of sample file
        File sampleFile = null;
        String molString = null; // MolFile used by ChemicalSample

        // get sample name and SMILES
        String sampleName = String.format("sample_%06d", sampleNumber + 1);
        String smiles = record.get(smilesColumnIndex);

        // is this record valid?
        boolean validSample = false;
        // Empty SMILES cells are skipped silently, with no problematicSMILES call.
        if (smiles.length() > 0) {

            // try and sanitize SMILES
            RWMol mol = null;
            ROMol molNoH = null;

            // for cheminformatics
            if (useCase == UseCase.SANITIZED_SMILES_NO_H) {
                try {

                    // parse without sanitizing, then remove Hs
                    mol = RWMol.MolFromSmiles(smiles, 0, false);
                    if (mol == null) {
                        this.problematicSMILES(
                            sampleName, smiles, RDKitToolkit.Status.FAILED_MOL_CREATION, "Could not parse SMILES");
                        // The finally block still runs on this return, but there is nothing to
                        // free yet.
                        return;
                    }
                    if (sampleFolder != null) {
                        molString = mol.MolToMolBlock();
                    }
                    molNoH = mol.removeHs(false, false, true);
                    // The stored SMILES is the one regenerated from the hydrogen-stripped
                    // molecule, not the CSV text.
                    smiles = molNoH.MolToSmiles();
                    validSample = true;

                } catch (MolSanitizeException mse) {

                    // if mol creation fails, it's a failure, otherwise its a warning
                    if (mol == null) {
                        this.problematicSMILES(
                            sampleName, smiles, RDKitToolkit.Status.FAILED_MOL_CREATION, mse.getMessage());
                    } else {
                        this.problematicSMILES(
                            sampleName, smiles, RDKitToolkit.Status.FAILED_SANITIZATION, mse.getMessage());
                    }

                } finally {

                    // make sure to delete the molecules
                    if (molNoH != null) {
                        molNoH.delete();
                    }
                    if (mol != null) {
                        mol.delete();
                    }
                }

                // for ChemSample
            } else if (useCase == UseCase.CHEMSAMP_3D_ADDED_H) {
                RDKitToolkit.Result result = RDKitToolkit.smilesToMOL(smiles, RDKitToolkit.ThreeD.FULL);
                molString = result.getMOL();
                validSample = molString != null;
                // A non-OK status with a MOL is reported but the sample is still added. Without a
                // MOL the row is reported as "discarded" and skipped.
                if (result.getStatus() != RDKitToolkit.Status.OK) {
                    if (validSample) {
                        this.problematicSMILES(sampleName, smiles, result.getStatus(), result.getComment());
                    } else {
                        this.problematicSMILES("discarded", smiles, result.getStatus(), result.getComment());
                    }
                }
            }

            // only valid samples are added to the table
            if (validSample) {

                // write out the chemical sample file if needed
                if (useCase == UseCase.CHEMSAMP_3D_ADDED_H && molString != null) {
                    // This is only written for the 3D use case, and the file name matches the
                    // sample name.
                    sampleFile = new File(sampleFolder, String.format("%s.csf", sampleName));
                    ChemicalSample chemSample = RDKitToolkit.molToChemicalSample(molString);
                    MoleculeIO.write(chemSample, sampleFile.getAbsolutePath());
                }

                // add new row to table
                final int sampleIndex = this.addSample(sampleName, smiles, sampleFile);

                // add records as columns
                for (int i = 0; i < record.size(); ++i) {
                    this.setValueAt(sampleIndex, i, record.get(i));
                }

                ++sampleNumber;
            }
        }
    }

    /*
     * Find the index of the column containing SMILES strings by counting, per column,
     * the non-empty cells that RDKit accepts as SMILES.
     * @param identificationSet First SMILES_IDENTIFICATION_ROW_COUNT data rows.
     * @return The column index if one is found with sufficient confidence of containing
     * SMILES, null otherwise.
     */
    private Integer getSMILESColumnIndex(ArrayList<CSVRecord> identificationSet) {

        // one counter per column
        int columnCount = 0;
        for (CSVRecord record : identificationSet) {
            columnCount = Math.max(columnCount, record.size());
        }
        // Rows can differ in width, so the array is sized to the widest buffered row.
        int[] validIndices = new int[columnCount];
        int validIndicesTotal = 0;

        for (CSVRecord record : identificationSet) {

            List<String> valueList = record.toList();

            for (int i = 0; i < valueList.size(); ++i) {
                if (valueList.get(i) != null && valueList.get(i).length() != 0) {
                    try {
                        RWMol mol = RWMol.MolFromSmiles(valueList.get(i));
                        if (mol != null) {
                            ++validIndices[i];
                            ++validIndicesTotal;
                            mol.delete();
                        }
                    } catch (MolSanitizeException mse) {
                        // A cell that parses but fails sanitization still counts as SMILES-like.
                        ++validIndices[i];
                        ++validIndicesTotal;
                    }
                }
            }
        }

        // determine whether column index selection is valid by
        // counting total number of valid indices
        Integer smilesColumnIndex = null;
        // With fewer than 20 accepted cells across all columns, no column is chosen.
        if (validIndicesTotal >= SMILES_IDENTIFICATION_MIN) {
            for (int i = 0; i < validIndices.length; ++i) {
                // A column must hold more than 80% of all accepted cells, so at most one column
                // can qualify. For example, 90 in column 2 and 5 elsewhere gives 90/95 = 0.947,
                // which selects column 2.
                if ((double) validIndices[i] / validIndicesTotal > SMILES_IDENTIFICATION_CONFIDENCE) {
                    smilesColumnIndex = i;
                }
            }
        }

        return smilesColumnIndex;
    }

    /*
     * Was the import cancelled by the user?
     * @return True if cancelled, false otherwise.
     */
    public boolean isCancelled() {
        return cancelled;
    }

}

/*
 * Parses one MDL MOL record, optionally followed by SD data fields, into either a SMILES string
 * through RDKit or a ChemicalSample through MDLReader. The constructor only stores settings.
 * execute does all the work: it copies the header, counts line, atom and bond blocks and the rest
 * of the record up to M  END into a buffer while picking a sample name, then collects each data
 * field into the properties map. The chosen name, the result and any RDKit sanitize failure are
 * read back through the getters after execute returns.
 */
package com.dalvefen.dataio;

import com.scigress.chemicalsample.ChemicalSample;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.RDKit.MolSanitizeException;
import org.RDKit.ROMol;
import org.RDKit.RWMol;

/**
 * Read MDL MOL format using RDKit.
 */
public class ImportMOLTask {

    public static enum NameSampleBy {
        GENERATED, MDL_MOL_NAME, PROPERTY
    };

    public static enum Output {
        SMILES, CHEMICAL_SAMPLE
    };

    private int sampleNumber;
    private NameSampleBy nameBy;
    private String input;
    private Output output;
    private String nameByPropertyString;
    private Map<String, String> properties;
    private Exception exception;
    private String sampleName;
    private String smiles;
    private ChemicalSample chemSample;

    public ImportMOLTask(Output output, int sampleNumber, NameSampleBy nameBy, String input,
            String nameByString) {
        super();
        this.sampleNumber = sampleNumber;
        this.nameBy = nameBy;
        this.input = input;
        this.output = output;
        this.nameByPropertyString = nameByString;

        this.properties = new LinkedHashMap<String, String>();
    }

    public void execute() throws IOException {

        // The default name uses the one-based number padded to four digits, so sampleNumber 6
        // gives sample_0007. It is set before any reading, so even empty input leaves a name.
        this.sampleName = String.format("sample_%04d", (this.sampleNumber + 1));

        BufferedReader br = new BufferedReader(new StringReader(this.input));
        StringBuffer rdkitInput = new StringBuffer();

        // header
        String mdlMolName = br.readLine();
        // A null first line means empty input, and nothing is parsed. The smiles, chemSample and
        // exception fields all stay null.
        if (mdlMolName == null)
            return;
        rdkitInput.append(mdlMolName).append('\n');
        mdlMolName = mdlMolName.trim();
        // The header line replaces the generated name only when it is not blank. The trimmed copy
        // is used for the name, while the untrimmed line was already copied into the buffer.
        if (this.nameBy == NameSampleBy.MDL_MOL_NAME && mdlMolName.length() > 0) {
            this.sampleName = mdlMolName;
        }
        // The two remaining header lines are copied unread. A null from readLine would be appended
        // as the text "null".
        rdkitInput.append(br.readLine()).append('\n');
        rdkitInput.append(br.readLine()).append('\n');

        // counts line
        String countLine = br.readLine();
        rdkitInput.append(countLine).append('\n');
        int numAtoms = 0;
        int numBonds = 0;
        // The counts are the first two fixed three-column fields, so "  5  4  0 ..." gives 5 atoms
        // and 4 bonds. A shorter line leaves a count at zero, and those block lines then fall
        // through to the rest-of-file loop below.
        if (countLine.length() > 2) {
            numAtoms = Integer.parseInt(countLine.substring(0, 3).trim());
        }
        if (countLine.length() > 5) {
            numBonds = Integer.parseInt(countLine.substring(3, 6).trim());
        }

        // atom block
        for (int i = 0; i < numAtoms; i++) {
            rdkitInput.append(br.readLine()).append('\n');
        }

        // bond block
        for (int i = 0; i < numBonds; i++) {
            rdkitInput.append(br.readLine()).append('\n');
        }

        // rest of file
        String line = null;
        // The remaining lines are copied with blank lines dropped. Copying stops after the line
        // containing M  END, so the SD data fields that follow never reach the molecule parser.
        while ((line = br.readLine()) != null) {
            if (line.length() == 0) {
                continue;
            } else {
                rdkitInput.append(line).append('\n');
                if (line.contains("M  END")) {
                    break;
                }
            }
        }

        // Properties are read only when M  END was found. If the input ended first, line is null
        // here and the map stays empty.
        if (line != null && line.contains("M  END")) {
            // read properties
            while ((line = br.readLine()) != null) {
                // A field header such as "> <MW>" yields the name between the first '<' and the
                // next '>'. Its value is read from the following lines. A repeated field name
                // overwrites the earlier value but keeps its first position in the LinkedHashMap.
                if (line.startsWith(">")) {
                    int locationOfLesserThan = line.indexOf('<');
                    int locationOfGreaterThan = line.indexOf('>', locationOfLesserThan);
                    String dataFieldName = line.substring(locationOfLesserThan + 1,
                            locationOfGreaterThan);
                    String dataFieldValue = readDataValue(br);

                    this.properties.put(dataFieldName, dataFieldValue);

                    // This is a substring test, so any field whose name contains
                    // nameByPropertyString renames the sample, and the last such field wins.
                    if (this.nameBy == NameSampleBy.PROPERTY) {
                        if (dataFieldName.indexOf(this.nameByPropertyString) >= 0) {
                            this.sampleName = dataFieldValue;
                        }
                    }
                }
            }
        }

        br.close();

        if (this.output == Output.SMILES) {
            try {
                // Hydrogens are removed before writing SMILES, and both native RDKit molecules are
                // released with delete. A sanitize failure is stored rather than thrown, which
                // leaves smiles null and makes getErrorMessage report it.
                RWMol mol = RWMol.MolFromMolBlock(rdkitInput.toString());
                ROMol molNoH = mol.removeHs(false, false, true);

                this.smiles = molNoH.MolToSmiles();
                molNoH.delete();
                mol.delete();
            } catch (MolSanitizeException mse) {
                this.exception = mse;
            }
        } else if (this.output == Output.CHEMICAL_SAMPLE) {
            // The sample is built from the same filtered buffer. Unlike the SMILES branch, nothing
            // is caught here, so exceptions from MDLReader reach the caller.
            this.chemSample = new ChemicalSample();
            MDLReader reader = new MDLReader();
            try(BufferedReader stringReader = new BufferedReader(new StringReader(rdkitInput.toString()))) {
                reader.MolToCAChe(this.chemSample, stringReader, null);
            }
        }

    }

    /**
     * get all the properties of a molecule
     *
     * @return an unmodifiable map of properties
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(this.properties);
    }

    public int getSampleNumber() {
        return this.sampleNumber;
    }

    public Exception getParseException() {
        return this.exception;
    }

    public String getSampleName() {
        return this.sampleName;
    }

    public String getSMILES() {
        return this.smiles;
    }

    public ChemicalSample getChemicalSample() {
        return this.chemSample;
    }

    public String getErrorMessage() {
        String errorMessage = null;
        // A message exists only when RDKit parsing failed. Otherwise the result is null.
        if (this.exception != null) {
            errorMessage = com.scigress.ResourceManager.getMessage("SDF_IMPORT_ERROR",
                    new String[] { this.sampleName, this.exception.getMessage() });
        }

        return errorMessage;
    }

    /**
     * Reads the value of an SD data field: its lines up to the blank line that ends it.
     */
    static String readDataValue(BufferedReader br) throws IOException {
        // Lines are joined with '\n' until the first blank or whitespace-only line or the end of
        // input, and that terminator line is consumed. The result is trimmed, so "12.5" followed
        // by "" gives "12.5".
        StringBuilder valueBuffer = new StringBuilder();
        String valueLine;
        while ((valueLine = br.readLine()) != null && valueLine.trim().length() > 0) {
            if (valueBuffer.length() > 0)
                valueBuffer.append('\n');
            valueBuffer.append(valueLine);
        }
        return valueBuffer.toString().trim();
    }
}

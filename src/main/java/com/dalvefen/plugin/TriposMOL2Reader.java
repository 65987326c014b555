/*
 * Converts Tripos MOL2 text into ChemicalSample objects: atoms, bonds, residue groups, notes, and
 * one calculation-history entry holding heat-of-formation and docking values taken from "#=#=#"
 * comment lines. getCSFfromMOL2 returns a sample built in memory, while getManyCSFfromMOL2 builds
 * one sample per "#=#=# heat of formation" line, saves each as a numbered CSF file and returns the
 * files. Both pass one shared BufferedReader to mol2ToCAChe, which dispatches on "@<TRIPOS>"
 * headers to readMolecule, readAtoms, readBonds, readSubStructure and readComment. Each section
 * reader stops at the next header or "#\tName:" line and returns that line, so the dispatcher
 * handles it without reading it again. Instance fields carry state between these calls (line
 * counter, atom offset, residue map, notes properties, formal-charge flag), so one instance should
 * parse one stream at a time.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PDBDictionary;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TriposMOL2Reader {

    private static Logger m_log = LogManager.getLogger(TriposMOL2Reader.class);
    // mol2 parser **************************************************************
    private String setupFileDir;
    /**
     * Running count of lines read by the section readers, used only in error logs; mol2ToCAChe
     * declares a local of the same name that hides this field inside it.
     */
    private int lineCount = 0;
    /**
     * Number of atoms the sample held before the current ATOM section. New atoms are numbered from
     * startingNumAtoms + 1 and readBonds adds this offset to bond atom ids: with 10 existing
     * atoms, bond "1 1 2 1" joins atoms 11 and 12.
     */
    private int startingNumAtoms;
    /**
     * Maps a substructure name (ATOM column 8, SUBSTRUCTURE column 2) to its group PartRef, so
     * atoms and SUBSTRUCTURE rows with the same name reach the same group; mol2ToCAChe replaces it
     * on each call.
     */
    private HashMap<String, PartRef> residueNameAndChainMap;

    /**
     * used during molecule read
     */
    SamplePart notes;
    /**
     * used during molecule read
     */
    StringProperty comment;
    /**
     * used during molecule read
     */
    StringProperty source;
    /**
     * used during molecule read
     */
    String mol2Source;

    /**
     * Skips the first line, then builds a sample each time the next line starts with "# Name:" and
     * returns as soon as a line does not. The result is the last sample built, or null when the
     * second line does not start with "# Name:". Every failure, including runtime ones, is
     * rethrown as CACheException carrying only the message.
     */
    public ChemicalSample getCSFfromMOL2(InputStream inStream, String path) throws CACheException {

        ChemicalSample chemicalSample = null;
        String inbuf = null;

        try {

            // The stream is decoded as US-ASCII, so non-ASCII bytes do not come through as their
            // original characters.
            InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
            BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);

            // not sure why we are marking this
            bufferedReader.mark(256);

            // done is never set to true, so the loop ends only through a return or an exception.
            boolean done = false;

            // the first line is skipped
            inbuf = bufferedReader.readLine();
            while (!done) {
                inbuf = bufferedReader.readLine();
                if (inbuf != null && inbuf.startsWith("# Name:")) {

                    // create CSF object
                    chemicalSample = new ChemicalSample(path, CACheFileType.TRIPOS);
                    chemicalSample.setPath(chemicalSample.getPath());

                    // read mol2 file and transform to CSF format
                    setupFileDir = chemicalSample.getDirectoryPath();
                    // The "# Name:" line is passed as the first token; mol2ToCAChe only parses it
                    // if it also holds a heat-of-formation marker.
                    mol2ToCAChe(chemicalSample, bufferedReader, inbuf);

                    // go make sure the number of rows in properties are
                    // equal to the number of parts
                    chemicalSample.validateNumberOfRows();
                    chemicalSample.getConnectorsTable().debugClean();

                    // Takes the text from two characters past the first colon to the end. Example:
                    // "# Name: aspirin" has its colon at index 6, so the name is "aspirin" plus
                    // the CSF suffix.
                    String cntr = inbuf.substring(inbuf.indexOf(":") + 2, inbuf.length()) + CACheFileType.CSFsuffix;

                    chemicalSample.setName(cntr);

                } else {

                    return chemicalSample;
                }

            }
        } catch (FileNotFoundException e) {

            throw new CACheException(e.getMessage());

        } catch (UnsupportedEncodingException e) {

            throw new CACheException(e.getMessage());

        } catch (IOException e) {

            throw new CACheException(e.getMessage());

        } catch (Exception e) {

            throw new CACheException(e.getMessage());

        }

        return chemicalSample;
    }

    /**
     * this method reads mol2 input file that can carry multiple molecule
     * records. As it gets each record, it creates CSF file and saves it.
     */
    public ArrayList<File> getManyCSFfromMOL2(InputStream inStream, String path) throws CACheException {

        // Unlike getCSFfromMOL2, only lines starting with "#=#=# heat of formation" begin a
        // molecule and every other line read here is skipped. The line returned by mol2ToCAChe is
        // dropped, so the next readLine continues after it.
        ChemicalSample chemicalSample;
        String inbuf;

        ArrayList<File> csFiles = new ArrayList<>();

        try {

            InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
            BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);

            boolean done = false;

            // the first line is skipped
            inbuf = bufferedReader.readLine();
            // One-based index appended to each output file name, in the order molecules appear in
            // the stream.
            int counter = 1;
            while (!done) {
                inbuf = bufferedReader.readLine();
                // A null line means the stream is exhausted, which is the normal way this method
                // returns its list.
                if (inbuf != null) {

                    if (inbuf.startsWith("#=#=# heat of formation")) {

                        // create CSF object
                        chemicalSample = new ChemicalSample(path, CACheFileType.TRIPOS);
                        chemicalSample.setPath(chemicalSample.getPath());

                        // read mol2 file and transform to CSF format
                        setupFileDir = chemicalSample.getDirectoryPath();

                        // reset per-molecule parser state
                        lineCount = 0;
                        startingNumAtoms = 0;
                        // The map is null until the first mol2ToCAChe call creates it, hence the
                        // check.
                        if (residueNameAndChainMap != null) {
                            residueNameAndChainMap.clear();
                        }

                        mol2ToCAChe(chemicalSample, bufferedReader, inbuf);

                        // go make sure the number of rows in properties are
                        // equal to the number of parts
                        chemicalSample.validateNumberOfRows();
                        chemicalSample.getConnectorsTable().debugClean();

                        // Drops the last nine characters of path and appends the counter and CSF
                        // suffix. Example: "/w/dock_out.mol2" gives "/w/dock" + "1" + suffix. A
                        // path shorter than nine characters throws, and the error is wrapped in
                        // CACheException.
                        String cntr = path.substring(0, path.length() - 9) + counter + CACheFileType.CSFsuffix;

                        // rename chemical sample
                        chemicalSample.setName(cntr);

                        // save it to a file and delete
                        File csfResult = new File(cntr);
                        // The sample is re-pointed at the numbered file with the CSF type so that
                        // MoleculeIO.save writes it there.
                        chemicalSample.setPath(csfResult.getAbsolutePath(), CACheFileType.CSF);
                        MoleculeIO.save(chemicalSample);
                        // Each sample is destroyed right after saving, so only its File is kept in
                        // the result list.
                        chemicalSample.destroy();

                        // update file collector using the last entry
                        csFiles.add(csfResult);

                        counter++;

                    }
                } else {

                    return csFiles;
                }

            }
        } catch (FileNotFoundException e) {

            throw new CACheException(e.getMessage());

        } catch (UnsupportedEncodingException e) {

            throw new CACheException(e.getMessage());

        } catch (IOException e) {

            throw new CACheException(e.getMessage());

        } catch (Exception e) {

            // Only this catch logs the stack trace before the exception is wrapped.
            m_log.error("Other exception", e);
            throw new CACheException(e.getMessage());

        }

        return csFiles;
    }

    /**
     * used during molecule read
     */
    private boolean partialChargesAreFormalPartialCharges = false;

    /**
     * Reads one molecule from the reader into chemicalSample, stopping at a blank line, after a
     * COMMENT (or unrecognised TRIPOS) section, at the start of a second molecule, or when the
     * reader reports no ready data. Every '#' line becomes a note, and "#=#=#" lines also set
     * energy and charge values. After parsing, one calculation-history entry is added. Returns the
     * line still held when reading stopped, such as the next molecule's name line, or null.
     */
    public String mol2ToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader,
            String strippedFirstToken) {

        String inbuf = null;
        // Counts dispatcher iterations for the error log here; it hides the field, which the
        // section readers advance instead.
        int lineCount = 0;
        double ligandHOF = 0;
        double complexHOF = 0;
        double bindingEnergy = 0;
        double ligandCharge = 0;
        double ligandComplexCharge = 0;
        double ligandChargeDiff = 0;
        double regularHOF = 0;
        boolean stopReading = false;

        // Each value below is written to the history entry only when its flag shows the matching
        // line was seen, so absent lines leave the entry's fields unset rather than zero.
        boolean isLigandHOFValueValid = false;
        boolean isComplexHOFValueValid = false;
        boolean isBindingEnergyValueValid = false;
        boolean isLigandChargeDiffValueValid = false;
        boolean isLigandChargeValueValid = false;
        boolean isLigandComplexChargeValueValid = false;
        boolean isRegularHOFValueValid = false;

        // The notes part and its two properties are kept in fields so readComment can append
        // further lines to the same notes part.
        this.notes = chemicalSample.getOrMakeSamplePart(DataDictionary.NOTESID);
        this.comment = (StringProperty) this.notes.getOrMakeProperty("comment");
        this.source = (StringProperty) this.notes.getOrMakeProperty("note_source");
        this.mol2Source = "Tripos .mol2";
        lineCount = 0;
        this.residueNameAndChainMap = new HashMap<>();

        // Example: "#=#=# heat of formation -123.4" splits into five tokens and temp[4] is -123.4.
        // A shorter line throws ArrayIndexOutOfBoundsException before the try block.
        if (strippedFirstToken.contains("#=#=# heat of formation")) {

            String[] temp = strippedFirstToken.split("\\s+");
            regularHOF = Util.parseDouble(temp[4]);
            isRegularHOFValueValid = true;
        }

        try {


            boolean searchingForMoleculeStart = true;
            boolean nameCommentSeparatesMolecules = false;

            // ready() only tells whether buffered data is available without blocking, so a stream
            // that stalls can end the molecule early.
            while (bufferedReader.ready() && !stopReading) {

                // A non-empty inbuf is a header already read by a section reader; keeping it makes
                // the next pass dispatch on it without consuming another line.
                if (inbuf == null || inbuf.equals("")) {
                    inbuf = bufferedReader.readLine();
                }
                lineCount++;

                // A blank line ends the molecule.
                if (inbuf.length() < 1) {
                    stopReading = true;
                    continue;
                }

                if (inbuf.contains("#=#=# protein heat of formation")) {

                    String[] temp = inbuf.split("\\s+");

                    double proteinHOF = Util.parseDouble(temp[5]);

                } else if (inbuf.contains("#=#=# ligand  heat of formation")) {

                    // Splitting on \s+ collapses the double space after "ligand", so "#=#=# ligand
                    // heat of formation -50.2" yields the value at index 5.
                    String[] temp = inbuf.split("\\s+");

                    ligandHOF = Util.parseDouble(temp[5]);
                    isLigandHOFValueValid = true;

                } else if (inbuf.contains("#=#=# complex heat of formation")) {

                    String[] temp = inbuf.split("\\s+");

                    // "#=#=# complex heat of formation X" splits into six tokens with X at index
                    // 5.
                    complexHOF = Util.parseDouble(temp[5]);
                    isComplexHOFValueValid = true;

                } else if (inbuf.contains("#=#=# binding energy")) {

                    String[] temp = inbuf.split("\\s+");

                    // "#=#=# binding energy X" splits into four tokens with X at index 3.
                    bindingEnergy = Util.parseDouble(temp[3]);
                    isBindingEnergyValueValid = true;

                } else if (inbuf.contains("#=#=# ligand charge difference")) {

                    String[] temp = inbuf.split("\\s+");

                    // This test must come before the plain "ligand charge" test, because "#=#=#
                    // ligand charge" is a prefix of "#=#=# ligand charge difference" and would
                    // otherwise capture these lines.
                    ligandChargeDiff = Util.parseDouble(temp[4]);
                    isLigandChargeDiffValueValid = true;

                } else if (inbuf.contains("#=#=# ligand charge")) {

                    String[] temp = inbuf.split("\\s+");

                    // Reached only for lines that are not charge-difference lines; "#=#=# ligand
                    // charge X" puts X at index 3.
                    ligandCharge = Util.parseDouble(temp[3]);
                    isLigandChargeValueValid = true;

                } else if (inbuf.contains("#=#=# ligand in complex charge")) {

                    String[] temp = inbuf.split("\\s+");

                    // "#=#=# ligand in complex charge X" splits into six tokens with X at index 5.
                    ligandComplexCharge = Util.parseDouble(temp[5]);
                    isLigandComplexChargeValueValid = true;
                }

                // Every line starting with '#', including the "#=#=#" lines just parsed, is stored
                // as a note and then discarded.
                if (inbuf.charAt(0) == '#') {

                    // A "#\tName:" line marks a molecule start. The first one only ends the
                    // search, while a second one inside a molecule breaks out and leaves that line
                    // in inbuf for the caller instead of storing it as a note.
                    if (inbuf.startsWith("#\tName:")) {

                        // Once name lines are seen, @<TRIPOS>MOLECULE headers no longer separate
                        // molecules.
                        nameCommentSeparatesMolecules = true;

                        if (!searchingForMoleculeStart) {

                            searchingForMoleculeStart = true;
                            break;
                        }
                        searchingForMoleculeStart = false;
                    }

                    PartRef partRef = this.notes.addNewPart();
                    this.comment.put(partRef, inbuf.trim());
                    this.source.put(partRef, this.mol2Source);
                    inbuf = null;
                    continue;

                } else if ((inbuf.charAt(0) == '@') && (inbuf.length() > 9)) {

                    if (inbuf.startsWith("@<TRIPOS>MOLECULE")) {

                        // Without name lines, the second @<TRIPOS>MOLECULE header ends this
                        // molecule and is returned unconsumed.
                        if (!nameCommentSeparatesMolecules) {

                            if (!searchingForMoleculeStart) {
                                searchingForMoleculeStart = true;
                                break;
                            }
                            searchingForMoleculeStart = false;
                        }

                        // Each reader returns the header that stopped it, which the next pass
                        // dispatches.
                        inbuf = readMolecule(chemicalSample, bufferedReader);

                    } else if (inbuf.startsWith("@<TRIPOS>ATOM")) {

                        inbuf = readAtoms(chemicalSample, bufferedReader);

                    } else if (inbuf.startsWith("@<TRIPOS>BOND")) {

                        inbuf = readBonds(chemicalSample, bufferedReader);

                    } else if (inbuf.startsWith("@<TRIPOS>SUBSTRUCTURE")) {

                        inbuf = readSubStructure(chemicalSample, bufferedReader);

                    } else if (inbuf.startsWith("@<TRIPOS>COMMENT") || inbuf.startsWith("@<TRIPOS>")) {
                        // Any TRIPOS section not matched above is read as comment text, and
                        // nothing more of this molecule is parsed after it.
                        inbuf = readComment(chemicalSample, bufferedReader);
                        stopReading = true;
                    }
                } else {
                    // Other data lines, and '@' lines of nine characters or fewer, are dropped.
                    inbuf = null;
                }
            }
        } catch (IOException e) {

            // An I/O error is only printed, so parsing stops but the calculation-history entry is
            // still added below.
            e.printStackTrace();

        } catch (Exception ee) {

            m_log.error("Error reading sample:", ee);
            m_log.error(lineCount + ": " + inbuf, ee);
            // Other errors are rethrown, so no history entry is added for this molecule.
            throw new CACheException(ee.toString());
        }

        //initialize calculation history part
        CalculationHistory calcHistories = (CalculationHistory) chemicalSample.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
        // One new history entry is added on every call, even when no "#=#=#" value was found.
        PartRef newEntry = calcHistories.addNewPart();
        calcHistories.setCalcSource(newEntry, DataDictionary.getInstance().getOrMakeNameID("LocalSCF"));
        // The comment comes from the first lines of the "setup" file in setupFileDir; if that file
        // cannot be read it is an empty string.
        String comment = parseSetupFile(new File(setupFileDir + File.separatorChar + "setup"));
        calcHistories.setCalcComment(newEntry, comment);

        if (isLigandHOFValueValid) {
            calcHistories.setCalcEnergy(newEntry, ligandHOF);
        }

        if (isComplexHOFValueValid) {
            calcHistories.setLscfDockComplexEnergy(newEntry, complexHOF);
        }

        if (isBindingEnergyValueValid) {
            calcHistories.setLscfDockBindingEnergy(newEntry, bindingEnergy);
        }

        if (isLigandChargeValueValid) {
            calcHistories.setLscfDockLigandCharge(newEntry, ligandCharge);
        }

        if (isLigandComplexChargeValueValid) {
            calcHistories.setLscfDockLigandComplexCharge(newEntry, ligandComplexCharge);
        }

        if (isLigandChargeDiffValueValid) {
            calcHistories.setLscfDockLigandChargeDiff(newEntry, ligandChargeDiff);
        }

        // This is written after the ligand value, so when both the first-line heat of formation
        // and a ligand heat of formation exist, the first-line value is the one kept.
        if (isRegularHOFValueValid) {
            calcHistories.setCalcEnergy(newEntry, regularHOF);
        }

        return inbuf;
    }

    /**
     * Concatenates the first three lines of the file with no separator, cutting one trailing '&'
     * from each. Example: "AM1 &" then "PRECISE" give "AM1 PRECISE". A missing or unreadable file
     * is printed and gives an empty string.
     */
    private String parseSetupFile(File setupFile) {

        BufferedReader setupReader = null;

        StringBuffer keywords = new StringBuffer();
        int lineNumber = 0;

        try {

            setupReader = new BufferedReader(new FileReader(setupFile));

            String line = null;

            while ((line = setupReader.readLine()) != null) {

                if (lineNumber > 2) {
                    break;
                }

                if (line.endsWith("&")) {
                    keywords.append(line.substring(0, line.length() - 1));
                } else {
                    keywords.append(line);
                }

                lineNumber++;

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (setupReader != null) {
                try {
                    setupReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return keywords.toString();
    }

    /**
     * Reads ATOM lines (id, name, x, y, z, type, then optional substructure id, substructure name
     * and partial charge) into new atoms. It sets the element, hybridisation, coordinates, partial
     * and formal charge and flags for each atom, and puts it into a residue group when both
     * substructure columns are present. Returns the header or name line that ended the section, or
     * null.
     */
    String readAtoms(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

        String inbuf = null;
        Atoms atoms = chemicalSample.getAtomsTable();
        StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
        StringProperty atomNameProperty = (StringProperty) atoms.getOrMakeProperty("name");

        IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
        DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
        IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
        NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
        XYZProperty xyz = atoms.getXYZProperty();
        IDSampleProperty idProperty = atoms.getIDProperty();
        DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
        HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");

        double coords[] = new double[3];
        Groups groups = chemicalSample.getGroups();
        StringProperty residuePDBNameProperty = (StringProperty) groups.getOrMakeProperty("PDBName");
        // read atoms
        // atom id, name, X, Y, Z, atom type, group number, group name, charge
        this.startingNumAtoms = atoms.size();
        try {

            String previousKey = "";
            PartRef previousResiduePartRef = null;

            PartRef residuePartRef;
            int i = startingNumAtoms;
            int charge = 0;
            while (bufferedReader.ready()) {

                String groupNumber = null;
                String chargeString = null;

                String groupName = null;

                inbuf = bufferedReader.readLine();
                lineCount++;

                // Blank lines are skipped here, whereas in readBonds a blank line ends the
                // section.
                if (inbuf.length() < 1) {
                    continue;
                }
                if (inbuf.startsWith("@<TRIPOS>") || inbuf.startsWith("#\tName:")) {
                    break;
                }

                StringTokenizer tokens = new StringTokenizer(inbuf, " \t");
                // The token count decides which optional columns exist: a 7th token is the
                // substructure id, an 8th its name, a 9th the partial charge. Lines with fewer
                // than six tokens throw and are rethrown as CACheException.
                int numTokens = tokens.countTokens();

                // The file's atom id is not used; atoms are numbered from the running counter i.
                tokens.nextToken();
                String name = tokens.nextToken();
                String xxx = tokens.nextToken();
                String yyy = tokens.nextToken();
                String zzz = tokens.nextToken();

                coords[0] = Util.parseDouble(xxx);
                coords[1] = Util.parseDouble(yyy);
                coords[2] = Util.parseDouble(zzz);
                String atomType = tokens.nextToken();

                if (numTokens > 6) {
                    groupNumber = tokens.nextToken();
                }

                if (numTokens > 7) {
                    groupName = tokens.nextToken();
                }

                double partialCharge = 0;
                if (numTokens > 8) {
                    chargeString = tokens.nextToken();
                    partialCharge = Util.parseDouble(chargeString);
                }

                // the element symbol is the atom type up to the first dot
                String atomicSymbol = atomType;
                int dotLocation = atomicSymbol.indexOf('.');
                // Example: "C.ar" gives "C" and "Cl" stays "Cl"; a dot at index 0 leaves the whole
                // type unchanged.
                if (dotLocation > 0) {
                    atomicSymbol = atomicSymbol.substring(0, dotLocation);
                }
                int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

                charge = 0;
                // Pre-increment numbers the first new atom startingNumAtoms + 1.
                PartRef atomPartRef = atoms.addNewPart(++i);
                int atomIndex = idProperty.IDtoIndex(atomPartRef);

                sym.put(atomIndex, atomicSymbol);
                anum.set(atomIndex, atomicNumber);

                // The default is SP3, or S for atomic numbers below 5; the checks below override
                // this only for the listed Tripos types.
                NameID hybrid = AtomHybrid.SP3_Hybrid;
                if (atomicNumber < 5) {
                    hybrid = AtomHybrid.S_Hybrid;
                }

                if (atomType.equals("C.3") || atomType.equals("O.3") || atomType.equals("O.t3p") || atomType.equals("N.3") || atomType.equals("S.3") || atomType.equals("P.3")) {
                    hybrid = AtomHybrid.SP3_Hybrid;
                } else
                if (atomType.equals("C.2") || atomType.equals("O.2") || atomType.equals("S.2") || atomType.equals("S.O") || atomType.equals("S.O2") || atomType.equals("N.2")) {
                    hybrid = AtomHybrid.SP2_Hybrid;
                } else
                if (atomType.equals("C.1") || atomType.equals("O.1") || atomType.equals("N.1")) {
                    hybrid = AtomHybrid.SP_Hybrid;
                } else
                if (atomType.equals("O.co2")) {
                    hybrid = AtomHybrid.SP2_Hybrid;
                    // Carboxylate oxygens start at -1; readBonds resets an oxygen to 0 once it
                    // gets a double bond, so of two O.co2 atoms joined to one carbon by "ar"
                    // bonds, the first to get the double bond becomes neutral and the other keeps
                    // -1.
                    charge = -1;
                } else
                if (atomType.equals("C.ar") || atomType.equals("O.ar") || atomType.equals("N.ar") || atomType.equals("N.pl3") || atomType.equals("N.am")) {
                    hybrid = AtomHybrid.SP2_Hybrid;
                } else
                if (atomType.equals("C.cat") || atomType.equals("N.4")) {
                    hybrid = AtomHybrid.SP2_Hybrid;
                    // Cationic carbon and quaternary nitrogen get a formal charge of +1.
                    charge = 1;
                }


                hybridization.set(atomIndex, hybrid);

                xyz.setXYZ(atomIndex, coords);
                atomNameProperty.put(atomIndex, name);

                pchrg.set(atomIndex, partialCharge);

                // With FORMAL_CHARGE the partial charge is rounded away from zero and replaces the
                // type-derived charge. Example: 0.3 gives (int)1.299 = 1, -0.3 gives -1, 1.0 stays
                // 1, 1.2 gives 2, and 0 gives 0.
                if (partialChargesAreFormalPartialCharges) {
                    if (partialCharge < 0) {
                        charge = (int) (partialCharge - .999);
                    } else if (partialCharge > 0) {
                        charge = (int) (partialCharge + .999);
                    } else {
                        charge = 0;
                    }
                    chrg.set(atomIndex, charge);
                } else {
                    chrg.set(atomIndex, charge);
                }

                // Every new atom is marked valid and given the same selection flag and rflag
                // value.
                dFlagProperty.setValid(atomIndex, true);
                dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
                rflagProperty.set(atomIndex, 0x5010);

                // Grouping needs both substructure id and name, but the key is the name alone, so
                // atoms sharing a name share one group whatever their id column says.
                if (groupName != null && groupNumber != null) {

                    String key = groupName;
                    // Consecutive atoms of the same residue reuse the previous group without a map
                    // lookup.
                    if (key.equals(previousKey)) {
                        residuePartRef = previousResiduePartRef;
                    } else {
                        residuePartRef = this.residueNameAndChainMap.get(key);
                        if (residuePartRef == null) {
                            NameID groupType = GroupType.UNKNOWN;
                            // Up to the first three characters are looked up in the PDB
                            // dictionary. Example: "ALA12" gives "ALA"; a match makes the group an
                            // amino acid with its PDBName set, and a non-match leaves it UNKNOWN.
                            String residueName = groupName.substring(0, Math.min(3, groupName.length()));
                            int nameIndex = PDBDictionary.getInstance().getDictGroupIndexFromPDBName(residueName);
                            if (nameIndex >= 0) {
                                groupType = GroupType.AA;
                            }
                            // The group is created empty and atoms are added to it one at a time
                            // below.
                            residuePartRef = groups.groupAtoms(key, groupType, new PartRefList());
                            if (nameIndex >= 0) {
                                residuePDBNameProperty.put(residuePartRef, residueName);
                            }
                            this.residueNameAndChainMap.put(key, residuePartRef);
                        }
                    }
                    if (residuePartRef != null) {
                        groups.putPartRefInGroupWithoutHashing(residuePartRef, atomPartRef);
                    }
                    previousResiduePartRef = residuePartRef;
                    previousKey = key;

                }
                inbuf = null;

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            m_log.error("Error reading atoms:");
            m_log.error(lineCount + ": " + inbuf);
            throw new CACheException(ee.toString());
        }
        // rebuild the part-ref to connector hash
        Connectors connectors = chemicalSample.getConnectorsTable();
        // This runs after an I/O error as well, since that error is only printed.
        connectors.hashPartRefToConnectors();
        return inbuf;
    }

    /**
     * Skips the MOLECULE section: the line right after the header is discarded unread, later lines
     * are ignored, and only a line starting with FORMAL_CHARGE has an effect. Returns the header
     * or name line that follows, or null.
     */
    String readMolecule(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

        String inbuf = null;

        try {

            inbuf = bufferedReader.readLine();

            while (bufferedReader.ready()) {

                // Lines are trimmed, so indented FORMAL_CHARGE or header lines are still
                // recognised.
                inbuf = bufferedReader.readLine().trim();

                lineCount++;

                if (inbuf.length() < 1) {

                    continue;
                }

                if (inbuf.startsWith("FORMAL_CHARGE")) {
                    // Nothing in the shown methods sets this flag back to false; readAtoms checks
                    // it for every atom it reads.
                    this.partialChargesAreFormalPartialCharges = true;
                }

                if (inbuf.startsWith("@<TRIPOS>") || inbuf.startsWith("#\tName:")) {
                    // we have found the next token so exit
                    break;
                } else {
                    //for now we ignore the inbuf
                    inbuf = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            m_log.error("Error reading molecule: " + e.getMessage());
            m_log.error(lineCount + ": " + inbuf);
            throw new CACheException(e.toString());
        }
        return inbuf;
    }

    /**
     * Reads SUBSTRUCTURE lines (id, name, root atom, then optional type, dictionary type and
     * chain) and sets chain, sequence number, group type and one-letter code on the group with
     * that name, creating the group if readAtoms did not. A "$$$$" line ends the section and
     * returns null; a header or name line ends it and is returned.
     */
    String readSubStructure(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

        String inbuf = null;
        Groups groups = chemicalSample.getGroups();
        StringProperty chainProperty = (StringProperty) groups.getOrMakeProperty("Chain");
        IntProperty seqNumProperty = (IntProperty) groups.getOrMakeProperty("Seqnum");
        NameProperty groupTypeProperty = (NameProperty) groups.getOrMakeProperty("GroupType");
        StringProperty AAcodeProperty = (StringProperty) groups.getOrMakeProperty("AAcode");

        String dictionaryType;
        String subStructureType;

        PartRef residuePartRef;

        PDBDictionary pdbDictionary = PDBDictionary.getInstance();
        try {

            while (bufferedReader.ready()) {

                subStructureType = null;
                dictionaryType = null;
                String chain = "";

                inbuf = bufferedReader.readLine();

                if (inbuf.startsWith("$$$$")) {

                    inbuf = null;
                    break;
                }

                if (inbuf != null) {

                    lineCount++;

                    if (inbuf.length() < 1) {

                        continue;
                    }

                    if (inbuf.startsWith("@<TRIPOS>") || inbuf.startsWith("#\tName:")) {

                        break;
                    }

                    StringTokenizer tokens = new StringTokenizer(inbuf, " \t");
                    int numTokens = tokens.countTokens();

                    String idnumber = tokens.nextToken();
                    String groupName = tokens.nextToken();
                    // The root-atom column is skipped.
                    tokens.nextToken();

                    if (numTokens > 3) {
                        subStructureType = tokens.nextToken();
                        if (numTokens > 4) {
                            dictionaryType = tokens.nextToken();
                            if (numTokens > 5) {
                                chain = tokens.nextToken();
                            }
                        }
                    }
                    NameID groupType = GroupType.UNKNOWN;
                    String key = groupName;
                    // The same name-keyed map as readAtoms, so these rows annotate the groups the
                    // atoms were put in.
                    residuePartRef = this.residueNameAndChainMap.get(key);
                    if (residuePartRef == null) {
                        residuePartRef = groups.addNewPart();
                        this.residueNameAndChainMap.put(key, residuePartRef);
                    }
                    if (residuePartRef != null) {
                        char aaCode = '\0';
                        NameID groupTypeExisting = groupTypeProperty.getNameID(residuePartRef);
                        // Needs a name of at least three characters; a shorter one throws and is
                        // rethrown as CACheException.
                        String residueName = groupName.substring(0, 3);
                        int nameIndex = pdbDictionary.getDictGroupIndexFromPDBName(residueName);
                        if (nameIndex >= 0) {
                            groupType = GroupType.AA;
                            // When the prefix is not a dictionary residue, the code stays '\0' and
                            // that character is stored as the one-letter code.
                            aaCode = pdbDictionary.getDictGroupOneLetterCodebyIndex(nameIndex);
                        }

                        AAcodeProperty.set(residuePartRef, String.valueOf(aaCode));

                        // An existing group type, such as one set by readAtoms, is not
                        // overwritten.
                        if (groupTypeExisting == null) {
                            groupTypeProperty.set(residuePartRef, groupType);
                        }
                        if (chain != null) {
                            chainProperty.put(residuePartRef, chain);
                        }

                        // The substructure id becomes the sequence number; a non-integer id throws
                        // and is rethrown.
                        seqNumProperty.set(residuePartRef, Integer.parseInt(idnumber));
                    }

                    inbuf = null;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

            m_log.error("Error reading substructure: " + e.getMessage());
            m_log.error(lineCount + ": " + inbuf);
            throw new CACheException(e.toString());
        }

        return inbuf;
    }

    /**
     * Stores each non-empty line as a note with the MOL2 source label until a "$$$$" or "#\tName:"
     * line, which it returns (null at the end of data). The dispatcher stops reading the molecule
     * after this call.
     */
    String readComment(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

        String inbuf = null;
        try {


            while (bufferedReader.ready()) {

                inbuf = bufferedReader.readLine();

                lineCount++;

                if (inbuf.length() < 1) {

                    continue;

                } else {

                    //Add this inbuf to the note in the sample
                    if (inbuf.startsWith("$$$$") || inbuf.startsWith("#\tName:")) {
                        break;
                    }

                    PartRef partRef = this.notes.addNewPart();
                    this.comment.put(partRef, inbuf.trim());
                    this.source.put(partRef, this.mol2Source);
                    inbuf = null;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();

        } catch (Exception e) {
            m_log.error("Error reading comment: " + e.getMessage());
            m_log.error(lineCount + ": " + inbuf);

            throw new CACheException(e.toString());
        }

        return inbuf;
    }

    /**
     * Reads BOND lines (id, origin atom, target atom, type) and bonds the atoms, offset by
     * startingNumAtoms, with a bond type chosen from the type column. Aromatic bonds are made
     * alternately double and single and marked in the aromatic property. Carboxylate oxygens that
     * end with a double bond lose their -1 charge. Returns the header or name line that ended the
     * section, or null.
     */
    String readBonds(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

        String inbuf = null;
        Atoms atoms = chemicalSample.getAtomsTable();
        PartRef atom1;
        PartRef atom2;
        int aromaticValue;

        StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
        IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
        IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
        PartRef bond;
        Bonds bonds = chemicalSample.getBondsTable();
        IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
        chemicalSample.getConnectorsTable();
        chemicalSample.getGroups();

        try {

            // Holds every atom that already has a double bond in this section; it drives both the
            // aromatic alternation and the oxygen charge reset.
            HashSet<PartRef> hasDoubleBond = new HashSet<>();

            while (bufferedReader.ready()) {

                inbuf = bufferedReader.readLine();

                this.lineCount++;
                if (inbuf.startsWith("@<TRIPOS>") || inbuf.startsWith("#\tName:")) {
                    break;
                }

                // Unlike the other section readers, a blank line ends the bond section.
                if (inbuf.length() < 1) {
                    break;
                }

                StringTokenizer tokens = new StringTokenizer(inbuf, " \t");
                tokens.nextToken();

                String atom111 = tokens.nextToken();
                String atom222 = tokens.nextToken();

                // Bond atom numbers are relative to this molecule, so the offset from readAtoms is
                // added to reach the sample's atom ids.
                atom1 = PartRef.getPartRef(DataDictionary.ATOMID, Integer.parseInt(atom111) + this.startingNumAtoms);
                atom2 = PartRef.getPartRef(DataDictionary.ATOMID, Integer.parseInt(atom222) + this.startingNumAtoms);

                String ttt = tokens.nextToken();

                aromaticValue = 0;
                // Type strings not listed below keep Weak.
                NameID bondType = BondType.Weak;

                if (ttt.equals("1")) {
                    bondType = BondType.Single;
                } else if (ttt.equals("2")) {
                    bondType = BondType.Double;
                    hasDoubleBond.add(atom1);
                    hasDoubleBond.add(atom2);
                } else if (ttt.equals("3")) {
                    bondType = BondType.Triple;
                } else if (ttt.equals("am")) {
                    bondType = BondType.Single;
                } else if (ttt.equals("nc")) {
                    // "nc" and "du" map to None, and no bond is created for them.
                    bondType = BondType.None;
                } else if (ttt.equals("du")) {
                    bondType = BondType.None;
                } else if (ttt.equals("un")) {
                    bondType = BondType.Weak;
                } else if (ttt.equals("ar")) {
                    // Alternation follows file order. Example for benzene bonds 1-2, 2-3, 3-4,
                    // 4-5, 5-6, 6-1: 1-2 double, 2-3 single, 3-4 double, 4-5 single, 5-6 double,
                    // 6-1 single because both atoms already have one.
                    aromaticValue = 1;
                    // aromatic bonds become double only where neither atom already has one
                    if (hasDoubleBond.contains(atom1) || hasDoubleBond.contains(atom2)) {
                        bondType = BondType.Single;
                    } else {
                        bondType = BondType.Double;
                        hasDoubleBond.add(atom1);
                        hasDoubleBond.add(atom2);
                    }
                }
                if (bondType != BondType.None) {
                    bond = chemicalSample.bondAtoms(atom1, atom2, bondType);
                    // Each created bond gets 1 if it was listed as aromatic and 0 otherwise.
                    if (aromaticProperty != null) {
                        aromaticProperty.set(bond, aromaticValue);
                    }
                }
                // Checked after every bond line for both atoms, so an O.co2 oxygen that gained a
                // double bond is set back to neutral.
                if (anum.getAsInt(atom1) == 8 && chrg.getAsInt(atom1) == -1 && hasDoubleBond.contains(atom1)) {
                    chrg.set(atom1, 0);
                }
                if (anum.getAsInt(atom2) == 8 && chrg.getAsInt(atom2) == -1 && hasDoubleBond.contains(atom2)) {
                    chrg.set(atom2, 0);
                }

                inbuf = null;
            }
            // Runs once after the whole section, after every aromatic flag has been set.
            bonds.setAlternatingSingleDoubleFromAromaticProperty(null, null);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            m_log.error("Error reading bonds: " + this.lineCount, e);
            throw new CACheException(e.toString());
        }
        return inbuf;
    }

    /**
     * Runs mol2ToCAChe, then the same row validation and connector cleanup as getCSFfromMOL2,
     * without naming or saving the sample. It does not set setupFileDir, so the setup file is
     * looked up in whatever directory that field already holds.
     */
    public String readMol2file(ChemicalSample chemicalSample, BufferedReader bufferedReader,
            String name) {

        String inbuf = null;
        inbuf = mol2ToCAChe(chemicalSample, bufferedReader, name);

        // go make sure the number of rows in properties are
        // equal to the number of parts
        chemicalSample.validateNumberOfRows();
        chemicalSample.getConnectorsTable().debugClean();

        return inbuf;
    }
}

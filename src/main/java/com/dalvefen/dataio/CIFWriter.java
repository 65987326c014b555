/*
 * Exports a chemical sample as a CIF text file holding one crystal data block: cell lengths and
 * angles, a space group fixed to P1 with its symmetry positions, and one line per atom in
 * fractional coordinates. write() first settles the cell parameters as strings, then reloads the
 * space-group table through initialize(). It buffers and flushes the header, then runs
 * updateBuildSettings(), updateAtomArrayFromMolStruct() and updateFractionalCoordsFromAtomArray()
 * in that order, so the fractional_X/Y/Z atom properties exist before writeAtom() reads them. The
 * static group table and position index are rebuilt on every write and shared by all instances.
 * getMDBox() builds a fallback cell when the sample has none, and it moves the sample's atoms
 * while doing so.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.CFracCoordAtom;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Crystal;
import com.scigress.chemicalsample.Crystals;
import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SamplePropertyHeader;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.SpaceGroupFamily;
import com.scigress.chemicalsample.SpaceGroupUtils;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.math.Calc;
import com.scigress.math.Vertex3D;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CIFWriter extends MoleculeWriterAdapter {

    /**
     * Class-wide logger, used here only to report an empty output path.
     */
    private static Logger m_log = LogManager.getLogger(CIFWriter.class);
    static int noErr = 0;

    /**
     * Header lines collected in order during write() and flushed in one pass before any atom line
     * is written.
     */
    private ArrayList<String> line;
    /**
     * Space group looked up by name in write(); only its id is used, as the International Tables
     * number.
     */
    protected SpaceGroupFamily tmpGroup;

    /**
     * Cell parameters and the Cartesian/fractional transforms used for the coordinate conversion;
     * it is replaced with a fresh instance on each write.
     */
    protected SpaceGroupUtils.BuildSettings m_pBuildSettings;
    /**
     * Maps each distinct equivalent-position string, for example "-x,-y,z", to a consecutive index
     * in first-seen order across all groups; it is rebuilt by initialize().
     */
    private static HashMap<String, Integer> equivPos2Idx = null;
    /**
     * Space groups parsed from the "Space-Groups" file, in file order; the P1 lookup in write()
     * takes the first matching entry.
     */
    private static ArrayList<SpaceGroupInfo> groups = null;

    /**
     * Captures a single-digit fraction such as "1/2" inside a coordinate term like "-x+1/2"; a
     * term without one gets no translation.
     */
    private static java.util.regex.Pattern fractPattern = java.util.regex.Pattern.compile(".*(\\d\\/\\d).*");

    private Atoms atoms;
    private ChemicalSample chemicalSample;
    private Crystals crystals;

    /**
     * Cell values are kept as text because they may be copied straight from crystal table
     * properties; updateBuildSettings() parses them back to doubles.
     */
    private String cellA;
    private String cellB;
    private String cellC;
    private String cellAlpha;
    private String cellBeta;
    private String cellGamma;
    private String newSpaceName;

    /**
     * Fractional coordinate columns of the atoms table, fetched after
     * updateFractionalCoordsFromAtomArray() has filled them and then read by writeAtom().
     */
    private DoubleProperty xProp;
    private DoubleProperty yProp;
    private DoubleProperty zProp;

    /**
     * Axis indexes into the three-element min, max and overlap arrays used by getMDBox().
     */
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;

    public CIFWriter() {
        // Registers CIF as the only file type this writer handles.
        m_supportedTypes.add(CACheFileType.CIF);
    }

    /**
     * Writes the CIF file at path, or shows an error dialog and logs when path is null or empty;
     * in that case nothing is written and no exception is thrown. IO failures, a failed table load
     * and incomplete atom grouping are raised as CACheException.
     */
    @Override
    public void write(ChemicalSample chemicalSample, String path) throws CACheException {

        this.chemicalSample = chemicalSample;
        // SampleParts
        MDBox boxCurr = chemicalSample.getMDBoxPart().getBox(); 	// Box
        atoms = chemicalSample.getAtomsTable();		// Atoms
        crystals = chemicalSample.getCrystalTable(); // Crystals

        // If no current box (ie. not a supercell), check the crystal information in Crystals for box info
        // If that isn't available either, calculate box information from Atoms part.
        if (boxCurr != null)	// Got box
        {
            // A periodic box on the sample wins over the crystal table; its doubles are stored as
            // text in Double.toString form.
            cellA = Double.toString(boxCurr.getA());
            cellB = Double.toString(boxCurr.getB());
            cellC = Double.toString(boxCurr.getC());
            cellAlpha = Double.toString(boxCurr.getAlpha());
            cellBeta = Double.toString(boxCurr.getBeta());
            cellGamma = Double.toString(boxCurr.getGamma());
        } else	{
            // The crystal table's cell is used only when row 0 of "a" is not "~"; the other five
            // values are then read from row 0 without the same check.
            if (!crystals.getOrMakeProperty("a").getAsString(0).equals("~"))	{	// Got Crystals
                cellA = crystals.getOrMakeProperty("a").getAsString(0);
                cellB = crystals.getOrMakeProperty("b").getAsString(0);
                cellC = crystals.getOrMakeProperty("c").getAsString(0);
                cellAlpha = crystals.getOrMakeProperty("alpha").getAsString(0);
                cellBeta = crystals.getOrMakeProperty("beta").getAsString(0);
                cellGamma = crystals.getOrMakeProperty("gamma").getAsString(0);
            } else	{	// Calculate New Box
                // Here the sample has no box, so getMDBox() falls back to the crystal or to the
                // atoms' bounding box, and it translates the atoms table, so the coordinates
                // written later reflect that shift.
                boxCurr = getMDBox(chemicalSample);
                cellA = Double.toString(boxCurr.getA());
                cellB = Double.toString(boxCurr.getB());
                cellC = Double.toString(boxCurr.getC());
                cellAlpha = Double.toString(boxCurr.getAlpha());
                cellBeta = Double.toString(boxCurr.getBeta());
                cellGamma = Double.toString(boxCurr.getGamma());
            }
        }

        try {
            // The space-group table is read from disk on every call, so the file must be present
            // in the working directory each time.
            initialize();
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new CACheException(e1.toString());
        }

        if(path != null && path.length()!=0) {

            File file = new File(path);
            BufferedWriter writer = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            Date date = new Date();
            line = new ArrayList();

            try
            {
                // Uses the platform default character encoding and overwrites any existing file.
                writer = new BufferedWriter(new OutputStreamWriter((new FileOutputStream(file))));

                line.add("#======================================================================");
                line.add("");
                line.add("# CRYSTAL DATA");
                line.add("");
                line.add("#----------------------------------------------------------------------");
                line.add("");
                // The data block name is the current date, for example data_2024/01/31 style text
                // from the yyyy/MM/dd pattern.
                line.add("data_"+sdf.format(date));
                line.add("");
                // Each tag plus its right-justified value ends at column 49: "_pd_phase_name" is
                // 14 characters plus a 35-wide field, and "_cell_angle_alpha" is 17 plus 32.
                line.add("_pd_phase_name" + String.format("%35s", "CIF_file"));
                line.add("_cell_length_a" + String.format("%35s", cellA));
                line.add("_cell_length_b" + String.format("%35s", cellB));
                line.add("_cell_length_c" + String.format("%35s", cellC));
                line.add("_cell_angle_alpha" + String.format("%32s", cellAlpha));
                line.add("_cell_angle_beta" + String.format("%33s", cellBeta));
                line.add("_cell_angle_gamma" + String.format("%32s", cellGamma));

                // Coordinates
                // These are defaults.
                String spaceName = "P1";    // Hermann-Maguin
                // With descriptor "none", the first group whose name matches P1 is taken, whatever
                // its own descriptor.
                String descriptor = "none";
                SpaceGroupInfo spaceGroupInfo = null;
                newSpaceName = "P 1 ";
                // The name written is the quoted "'P 1 '", padded to 19 so the line also ends at
                // column 49.
                line.add("_symmetry_space_group_name_H-M" + String.format("%19s", "'" + newSpaceName + "'"));

                // Find the space group matching the name and descriptor
                for(int i = 0; i < groups.size(); i++){
                    // Name matches with a different descriptor are skipped by continue; break
                    // stops at the first accepted group. spaceGroupInfo stays null when no group
                    // is named P1, and the symmetry loop below needs a match.
                    if(spaceName.equalsIgnoreCase(groups.get(i).name)){
                        if(descriptor.equalsIgnoreCase(groups.get(i).descriptor)){
                            spaceGroupInfo = groups.get(i);
                        }else if(descriptor.equalsIgnoreCase("none")){
                            spaceGroupInfo = groups.get(i);
                        }else{
                            continue;
                        }
                        break;
                    }
                }

                // Here we do have enough information to find the Space Name and Number.
                tmpGroup = SpaceGroupUtils.getInstance().getSpaceGroup(spaceName);
                // The table number comes from the group library's lookup of the same name, not
                // from the parsed file.
                int spaceNumber = tmpGroup.getId();
                line.add("_symmetry_Int_Tables_number" + String.format("%22s", spaceNumber));


                line.add("");
                line.add("loop_");
                line.add("_symmetry_equiv_pos_site_id");
                line.add("_symmetry_equiv_pos_as_xyz");
                // Site ids are 1-based; each row is the parsed position's text, for example "
                // 1   'x,y,z'".
                for (int i = 0; i < spaceGroupInfo.equivPos.length; i++)    {
                    int j = i + 1;
                    line.add("     " + j + "   '" + spaceGroupInfo.equivPos[i].toString() + "'");
                }

                line.add("");
                line.add("loop_");
                line.add("_atom_site_label");
                line.add("_atom_site_fract_x");
                line.add("_atom_site_fract_y");
                line.add("_atom_site_fract_z");
                line.add("_atom_site_type_symbol");

                // The buffered header, up to the atom-site loop tags, is written before any
                // coordinates are computed.
                for(int i = 0; i<line.size(); i++){
                    writer.write(line.get(i));
                    writer.newLine();
                }

                // This all just writes the atoms in Fractional Coords.
                m_pBuildSettings = new SpaceGroupUtils.BuildSettings();
                // Update Build Settings
                updateBuildSettings();

                // Run updateAtomArrayFromMolStruct();
                updateAtomArrayFromMolStruct();


                // Run updateFractionalCoordsFromAtomArray();
                updateFractionalCoordsFromAtomArray();
                // The properties are cast through Object to DoubleProperty; they were created just
                // above as FLOAT columns.
                xProp = (DoubleProperty) (Object) atoms.getProperty("fractional_X");
                yProp = (DoubleProperty) (Object) atoms.getProperty("fractional_Y");
                zProp = (DoubleProperty) (Object) atoms.getProperty("fractional_Z");

                // m counts atoms written; atomIndexMap maps each atom table index to its 1-based
                // output position.
                int m = 0;   // Atom Number
                Map<Integer, Integer> atomIndexMap = new HashMap<>();

                // If there are supergroups, group the atoms and write each moiety separately
                if( chemicalSample.getSupergroups().size()> 0 ){
                    // Grouped output follows the order of supergroup, then member, then atom
                    // references given by the grouping maps.
                    Map<PartRef,Map<PartRef,PartRef[]>> GroupedAtoms=Groupper.getGroupedAtoms(chemicalSample);
                    for(PartRef sgRef:GroupedAtoms.keySet()){
                        Map<PartRef,PartRef[]> sgMembers =GroupedAtoms.get(sgRef);
                        for(PartRef sgMember:sgMembers.keySet()){
                            PartRef[] atomRefs = sgMembers.get(sgMember);
                            for (PartRef atomRef:atomRefs){
                                int atomIndex = atoms.IDtoIndex(atomRef);
                                writeAtom(writer, atomIndex);
                                atomIndexMap.put(atomIndex, ++m);
                            }
                        }
                    }
                    // Every atom must belong to some group: if the grouping covers fewer atoms
                    // than the table size, the file is left partly written and the call fails.
                    if( m < atoms.size()){
                        throw new CACheException(String.format("Only %d atoms grouped out of %d.", m, atoms.size()));
                    }
                } else {
                    // Else, write out all atoms
                    for (int i = 0; i < atoms.size(); i++)    {
                        // Only rows with a valid ID are written, so deleted or empty rows are
                        // skipped.
                        if (atoms.getIDProperty().isValid(i)){
                            writeAtom(writer, i);
                            atomIndexMap.put(i, ++m);
                        }
                    }
                }

                // The writer is closed here on success; the finally block closes it again on
                // either path and ignores any error from that.
                writer.close();
            } catch (IOException e) {
                throw new CACheException(e.getMessage());
            } finally {
                // cleanup
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ioe) {}
                }
            }
        } else {
            String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
            JOptionPane.showMessageDialog(null, msg,
                    com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"), JOptionPane.ERROR_MESSAGE);
            m_log.error("could not save - invalid path");
        }

    }

    /**
     * Writes one atom-site line as "symbol fx fy fz symbol". The symbol fills both the label and
     * the type column, and the coordinates are the full String.valueOf form of the stored
     * fractional values at table row idx.
     */
    private void writeAtom(BufferedWriter writer, int idx) throws IOException {
        PartRef atomRef = atoms.getPartRef(idx);
        // Atom Label Atom Symbol Fractional Coords
        writer.write(atoms.getAtomSymbol(atomRef) + " " +
                String.valueOf( xProp.getAsDouble(idx)) + " " +
                String.valueOf( yProp.getAsDouble(idx)) + " " +
                String.valueOf( zProp.getAsDouble(idx))+ " " +
                atoms.getAtomSymbol(atomRef));
        writer.newLine();
    }




    /**
     * Reads the "Space-Groups" file, relative to the working directory, into groups. A block
     * starts at a line beginning "Hermann-Maugin" and holds an optional axis/origin descriptor
     * line, a "Coordinates" line giving the count of centring translations followed by those
     * translations, and a "number of equivalent positions" line followed by the base positions.
     * Afterwards it indexes all distinct positions and gives each group a BitSet of the indexes it
     * contains.
     */
    private void initialize() throws IOException {

        // fill groups[]
        equivPos2Idx = new HashMap<String, Integer>();
        groups = new ArrayList<SpaceGroupInfo>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("Space-Groups")));
            String line = null;
            while( (line=reader.readLine()) != null) {

                if(line.startsWith("Hermann-Maugin")) {     // name
                    int nTrans = 0;
                    int nEquiv = 0;

                    // The group name is taken from character 22 onward, so a header line must be
                    // at least 22 characters long.
                    String sgname = line.substring(22);
                    String descriptor = "";
                    Trans[][] translations = null;

                    // Only names starting with an upper-case letter are parsed; other headers are
                    // skipped, along with their body lines, by the outer loop.
                    if (sgname.matches("[A-Z].*"))    {   // Hermann-Maugin name

                        // The inner loop consumes one group's body, and mark() after each line
                        // lets reset() rewind to the start of the next header.
                        while ((line = reader.readLine()) != null) {

                            if(line.startsWith("Hermann-Maugin")){
                                // Rewinds to the mark set after the previous line, so the outer
                                // loop rereads this header; the header must fit inside the
                                // 100-character mark limit.
                                reader.reset();
                                break;
                            }

                            // A line mentioning AXIS or ORIGIN becomes the descriptor that tells
                            // apart settings of the same group name.
                            if(0 <= line.indexOf("AXIS") || 0 <= line.indexOf("ORIGIN")) 	{   // Specified Axis, Specified Origin
                                descriptor = line.trim();
                            }else if(line.startsWith("Coordinates")) {	// # coord translations
                                line = line.trim();
                                int pos = line.lastIndexOf(" ");
                                // The count is the last space-separated token; the translations
                                // follow one per line as three comma-separated fractions, for
                                // example "1/2,1/2,0".
                                nTrans = Integer.parseInt(line.substring(pos+1));
                                translations = new Trans[nTrans][3];

                                for(int i = 0; i < nTrans; i++) {
                                    line = reader.readLine();
                                    line = line.trim();
                                    StringTokenizer st = new StringTokenizer(line, ",");
                                    translations[i][0] = new Trans(st.nextToken().trim());
                                    translations[i][1] = new Trans(st.nextToken().trim());
                                    translations[i][2] = new Trans(st.nextToken().trim());
                                }
                            }else if(line.startsWith("number of equivalent positions")) {	// # equivalent positions
                                line = line.trim();
                                int pos = line.lastIndexOf(" ");
                                nEquiv = Integer.parseInt(line.substring(pos + 1));
                                // Only nEquiv/(nTrans+1) positions are listed in the file; the
                                // rest are generated. For example nEquiv 8 with one translation
                                // gives 4 listed positions.
                                int num = nEquiv / (nTrans + 1);
                                EquivPos[] equivPos = new EquivPos[nEquiv];

                                for(int i = 0; i < num; i++) {
                                    equivPos[i] = new EquivPos(reader.readLine());
                                }

                                for(int i = num; i < nEquiv; i++) {
                                    // Position i is base position i%num shifted by translation
                                    // (i/num)-1. With num 4, positions 4 to 7 are positions 0 to 3
                                    // shifted by translation 0.
                                    equivPos[i] = equivPos[i%num].translate(translations[(i/num)-1]);
                                }

                                // A group is recorded only when its equivalent-positions line is
                                // reached, using the descriptor and translations seen before it.
                                SpaceGroupInfo spaceGroupInfo = new SpaceGroupInfo(sgname, descriptor, equivPos);
                                groups.add(spaceGroupInfo);
                            }

                            // Set after each line, so a later reset() lands at the start of the
                            // line read next.
                            reader.mark(100);
                        }

                    }

                }
            }

            // make index for equiv pos
            for(int i = 0; i < groups.size(); i++) {
                // Indexes are assigned in order of first appearance across groups, so identical
                // positions in different groups share one index.
                SpaceGroupInfo group = groups.get(i);
                for(int j = 0; j < group.equivPos.length; j++) {
                    String str = group.equivPos[j].toString();
                    if(!equivPos2Idx.containsKey(str)) {
                        equivPos2Idx.put(str, equivPos2Idx.size());
                    }
                }
            }

            // make bit set for each group
            for(int i = 0; i < groups.size(); i++) {
                // Bit sets are built only after the full index exists, so every bit refers to the
                // final numbering.
                SpaceGroupInfo group = groups.get(i);
                group.setBitSet( makeEquivBitIndex(group.equivPos));
            }
        } finally {
            if(reader != null) {
                // Close failures are ignored; a read or parse failure still propagates from the
                // try.
                try { reader.close(); }
                catch(IOException ioe) {}
            }
        }

    }

    /**
     * One parsed space group: its name, its setting descriptor (empty when none was given), its
     * full list of equivalent positions including translated copies, and the BitSet of their
     * global indexes.
     */
    class SpaceGroupInfo {
        String name = "";
        String descriptor = "";
        EquivPos[] equivPos;
        BitSet bitSet = null;

        SpaceGroupInfo(String name, String descriptor, EquivPos[] equivPos) {
            this.name = name;
            this.descriptor = descriptor;
            this.equivPos = equivPos;
        }

        String getName() {
            return name;
        }

        String getDescriptor() {
            return descriptor;
        }

        void setBitSet(BitSet bitSet) {
            this.bitSet = bitSet;
        }

        BitSet getBitSet() {
            return bitSet;
        }

        @Override
        public String toString() {
            // Renders as "name:descriptor", for example "P1:" when no descriptor line was present.
            return name + ":" + descriptor;
        }

    }

    /**
     * One symmetry operation as three coordinate terms, one each for the new x, y and z.
     */
    private class EquivPos {
        EquivCoord x;
        EquivCoord y;
        EquivCoord z;

        /**
         * Splits a comma-separated line such as "-y,x-y,z" into three terms; a line with fewer
         * than three commas-separated parts throws NoSuchElementException.
         */
        EquivPos(String pattern) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(pattern, ",");
            x = new EquivCoord(st.nextToken());
            y = new EquivCoord(st.nextToken());
            z = new EquivCoord(st.nextToken());
        }

        EquivPos(EquivCoord x, EquivCoord y, EquivCoord z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Applies one centring translation, component by component, giving a new position and
         * leaving this one unchanged.
         */
        EquivPos translate(Trans[] coord) {
            EquivCoord newx = x.translate(coord[0]);
            EquivCoord newy = y.translate(coord[1]);
            EquivCoord newz = z.translate(coord[2]);
            return new EquivPos(newx, newy, newz);
        }

        @Override
        public String toString() {
            StringWriter sw = new StringWriter();
            sw.write(x.toString() + "," + y.toString() + "," + z.toString());
            return sw.toString();
        }

    }

    /**
     * One coordinate term: a sign (-1, 0 or +1) for each of x, y and z, plus an optional
     * fractional shift. For example "-x+1/2" gives x=-1 and a shift of 6 twelfths.
     */
    private class EquivCoord {
        Trans trans = null;
        int x = 0;
        int y = 0;
        int z = 0;

        EquivCoord(int x, int y, int z, Trans trans) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.trans = trans;
        }

        /**
         * Spaces are removed and the text is lower-cased first; a "-x" anywhere sets x to -1,
         * otherwise any "x" sets it to +1, and the same holds for y and z.
         */
        EquivCoord(String pattern) {
            pattern = pattern.replaceAll(" ", "").toLowerCase();

            if(0 <= pattern.indexOf("-x")) x = -1;
            else if(0 <= pattern.indexOf("x")) x = 1;
            if(0 <= pattern.indexOf("-y")) y = -1;
            else if(0 <= pattern.indexOf("y")) y = 1;
            if(0 <= pattern.indexOf("-z")) z = -1;
            else if(0 <= pattern.indexOf("z")) z = 1;

            java.util.regex.Matcher matcher = CIFWriter.fractPattern.matcher(pattern);
            if(matcher.matches()) {
                trans = new Trans(matcher.group(1));
            }
        }

        /**
         * Without an existing shift, the translation's value is taken through Trans(int), which
         * wraps it modulo 12; otherwise the two shifts are added, also modulo 12.
         */
        EquivCoord translate(Trans coord) {
            Trans newTrans;
            if(trans == null) newTrans = new Trans(coord.numerator);
            else newTrans = trans.add(coord);
            return new EquivCoord(x, y, z, newTrans);
        }

        @Override
        public String toString() {
            // Rebuilds the term text; the leading variable has no "+", later positive ones get
            // "+", and a non-zero shift is appended, so x=-1 with 6 twelfths prints "-x+1/2".
            StringWriter sw = new StringWriter();
            if(x == 1) sw.write("x");
            else if(x == -1) sw.write("-x");
            if(y == 1) {
                if(x != 0) sw.write("+y");
                else sw.write("y");
            }
            else if(y == -1) sw.write("-y");
            if(z == 1) {
                if(x == 0 && y == 0) sw.write("z");
                else sw.write("+z");
            }
            else if(z == -1) sw.write("-z");
            if(trans != null && !trans.isZero()) {
                sw.write("+");
                sw.write(trans.toString());
            }

            return sw.toString();
        }

    }

    /**
     * A fractional shift stored as a count of twelfths, so halves, thirds, quarters and sixths all
     * fit in one integer.
     */
    private class Trans {
        int numerator = 0;

        /**
         * Converts "n/d" to twelfths: 1/2 gives 6, 1/3 gives 4, 3/4 gives 9, 5/6 gives 10. A
         * denominator other than 2, 3, 4 or 6, or text without "/", leaves the value 0. This
         * constructor does not wrap modulo 12.
         */
        Trans(String frac) {
            int pos = frac.indexOf("/");
            if(0 < pos) {
                java.util.StringTokenizer st = new java.util.StringTokenizer(frac, "/");
                int numerator = Integer.parseInt(st.nextToken().trim());
                int denominator = Integer.parseInt(st.nextToken().trim());
                switch (denominator) {
                    case 6:
                        this.numerator = 2 * numerator;
                        break;
                    case 4:
                        this.numerator = 3 * numerator;
                        break;
                    case 3:
                        this.numerator = 4 * numerator;
                        break;
                    case 2:
                        this.numerator = 6 * numerator;
                        break;
                }
            }
        }

        /**
         * Wraps into one cell modulo 12, so 6+6 twelfths (1/2+1/2) becomes 0; a negative input
         * keeps its sign.
         */
        Trans(int numerator) {
            this.numerator = numerator % 12;
        }

        /**
         * Sum of two shifts, wrapped by Trans(int).
         */
        Trans add(Trans trans) {
            return new Trans(numerator + trans.numerator);
        }

        boolean isZero() {
            if(numerator == 0) return true;
            return false;
        }

        /**
         * Prints the coarsest denominator that divides the value: 6 gives "1/2", 8 gives "2/3", 9
         * gives "3/4", 10 gives "5/6". A value that fits none of them, such as 1, prints as an
         * empty string.
         */
        @Override
        public String toString() {
            if(numerator == 0) return "0";
            else if((numerator % 6) == 0) return (numerator / 6) + "/2";
            else if((numerator % 4) == 0) return (numerator / 4) + "/3";
            else if((numerator % 3) == 0) return (numerator / 3) + "/4";
            else if((numerator % 2) == 0) return (numerator / 2) + "/6";
            else return "";
        }

    }

    /**
     * Sets the bit of each position's global index; a position missing from equivPos2Idx is left
     * out.
     */
    private BitSet makeEquivBitIndex(EquivPos[] equivPos) {

        BitSet bitSet = new BitSet(equivPos2Idx.size());
        for(int i = 0; i < equivPos.length; i++) {
            String str = equivPos[i].toString();
            Integer idx = equivPos2Idx.get(str);
            if(idx != null) {
                bitSet.set(idx);
            }
        }

        return bitSet;
    }


/*
         * Updates the internal CFracCoordArray which stores crystal data
         */
    public  void updateAtomArrayFromMolStruct() {

        // Fills the build settings' atom array with one entry per atom table row (invalid rows
        // included), holding its symbol, user-selection flag and fractional coordinates. It needs
        // updateBuildSettings() to have set the transforms first, because Tf is taken from the
        // settings.
        int nAtoms = 0;

        nAtoms = atoms.size();

        SampleProperty sym = atoms.getProperty("sym");

        m_pBuildSettings.resetFracCoordArray(nAtoms);
        double[][] Tc = new double[4][4];
        double[][] Tf = new double[4][4];
        m_pBuildSettings.getTransforms(Tc, Tf);
        double dMultiplier;
        dMultiplier = m_pBuildSettings.m_dMultiplier;
        String strPrecision;
        strPrecision = "00000000";
        m_pBuildSettings.m_strFloatingPointPrecision = strPrecision;

        double [] coord = new double[3];
        for (int j=0; j < atoms.size(); j++)
        {
            CFracCoordAtom fracCoordAtom = new CFracCoordAtom( j );

            fracCoordAtom.setAtomSymbol( sym.getAsString(j) );

            // copy atom selection state
            fracCoordAtom.setAtomUserSelected( atoms.partIsSelected(j, SelFlag.USELECT));

            coord = atoms.getAtomXYZ(j);
            double d[] = new double[3];

            // FRACTIONAL!
            Cmu.RTSPoint(coord, Tf, d);
            // RTSPoint applies the fractional transform Tf to the Cartesian position; each
            // component is then scaled by the settings' multiplier.
            fracCoordAtom.setXCoordinate(d[0]*dMultiplier);
            fracCoordAtom.setYCoordinate(d[1]*dMultiplier);
            fracCoordAtom.setZCoordinate(d[2]*dMultiplier);

            // Entries are added in row order, so array position j matches atom row j for the
            // copy-back step.
            m_pBuildSettings.addAtom( fracCoordAtom, j );

        }	// end of for

    }

    /**
     * Copies the atom array's fractional coordinates into the fractional_X/Y/Z columns of the
     * atoms part, row i from array entry i. The three property headers are registered in the data
     * dictionary the first time, when the part has no fractional_X yet.
     */
    public void updateFractionalCoordsFromAtomArray() {

        ArrayList<CFracCoordAtom> fractCoords = m_pBuildSettings.getFractionalCoordinateAtomArray();
        SamplePart s_atoms = chemicalSample.getSamplePart( DataDictionary.ATOMID );

        if (s_atoms.getProperty("fractional_X") == null) {
            SamplePropertyHeader fracX = new SamplePropertyHeader("fractional_X", "angstrom", 6, 1, DataType.FLOAT, true, true);
            SamplePropertyHeader fracY = new SamplePropertyHeader("fractional_Y", "angstrom", 6, 1, DataType.FLOAT, true, true);
            SamplePropertyHeader fracZ = new SamplePropertyHeader("fractional_Z", "angstrom", 6, 1, DataType.FLOAT, true, true);

            DataDictionary.getInstance().addProperty(fracX);
            DataDictionary.getInstance().addProperty(fracY);
            DataDictionary.getInstance().addProperty(fracZ);
        }

        // getOrMakeProperty creates the columns from the dictionary headers registered above when
        // they are absent.
        SampleProperty fractionalX = s_atoms.getOrMakeProperty("fractional_X");
        SampleProperty fractionalY = s_atoms.getOrMakeProperty("fractional_Y");
        SampleProperty fractionalZ = s_atoms.getOrMakeProperty("fractional_Z");

        CFracCoordAtom atom = null;
        for (int i=0; i < fractCoords.size(); i++)
        {
            atom = fractCoords.get(i);
            fractionalX.put(i, atom.getXCoordinate() );
            fractionalY.put(i, atom.getYCoordinate() );
            fractionalZ.put(i, atom.getZCoordinate() );
        }
    }

    /**
     * Parses the six cell strings into the build settings and, when the crystal transform
     * computation returns 0, stores its Cartesian and fractional matrices. A string that fails to
     * parse stops the assignments at that point, leaving that field and those after it (in the
     * order A, alpha, beta, gamma, C, B) at their previous values.
     */
    private void updateBuildSettings() {
        try {
            m_pBuildSettings.m_dCellA = Double.parseDouble(cellA);
            m_pBuildSettings.m_dCellAlpha = Double.parseDouble(cellAlpha);
            m_pBuildSettings.m_dCellBeta = Double.parseDouble(cellBeta);
            m_pBuildSettings.m_dCellGamma = Double.parseDouble(cellGamma);
            m_pBuildSettings.m_dCellC = Double.parseDouble(cellC);
            m_pBuildSettings.m_dCellB = Double.parseDouble(cellB);
        } catch (NumberFormatException e) {}

        // calculate transform matrices
        double [][] Tc = new double[4][4];
        // Both matrices start as identity and are installed only on success; on a non-zero result
        // the settings keep their own transforms.
        double [][] Tf = new double[4][4];
        Cmu.identity4x4(Tc);
        Cmu.identity4x4(Tf);
        double dAlpha = m_pBuildSettings.m_dCellAlpha;
        double dBeta = m_pBuildSettings.m_dCellBeta;
        double dGamma = m_pBuildSettings.m_dCellGamma;
        if (Crystals.cpu_ComputeCrystalTransform(m_pBuildSettings.m_dCellA, m_pBuildSettings.m_dCellB, m_pBuildSettings.m_dCellC, dAlpha, dBeta, dGamma, Tc, Tf) == 0) {
            m_pBuildSettings.setTransforms(Tc, Tf);
        }
    }

    /**
     * Builds a cell for a sample without usable crystal data, from its box, its crystal, or
     * failing both a right-angled box spanning the atoms' bounding box. It scales the cell by the
     * atoms' largest lattice span, shifts all atoms toward the origin, and enlarges the cell when
     * near-wall atoms would overlap their periodic images. The atoms table is modified in place.
     */
    private MDBox getMDBox(ChemicalSample cs) {
        MDBox box = cs.getMDBoxPart().getBox();
        MDBox basicBox = (box != null) ? box.clone() : null;

        if (box == null) {
            Crystal crystal = null;
            Crystals crystalTable = (Crystals) (Object) cs.getSamplePart( DataDictionary.CRYSTALID);
            if( crystalTable != null ){
                crystal = crystalTable.getCrystal();
            }
            if (crystal != null) {
                box = new MDBox(crystal);
            }
        }

        Atoms atomTable = cs.getAtomsTable();
        if( box == null) {
            BoundingBox bbox = atomTable.calcBoundingBox(false); // in angstrom
            double[] pMin = bbox.getMin();
            double[] pMax = bbox.getMax();
            box = new MDBox(pMin, true,
                    pMax[0] - pMin[0], pMax[1] - pMin[1], pMax[2] - pMin[2],
                    90, 90, 90);
        }

        // Convert to fractional coordinates based on H-matrix
        double[][] hMatrix = box.getHMatrix();
        // The inverse H matrix maps Cartesian positions to lattice coordinates.
        double[][] iMatrix = new double[3][3];
        // Inverse Matrix
        Calc.inverseMatrix(hMatrix, iMatrix);
        // Find minimum and maximum coordinates
        double[] min = new double[3];
        // Starting from the integer extremes lets the first atom set both bounds; with no atoms
        // they stay at those extremes.
        Arrays.fill(min, Integer.MAX_VALUE);
        double[] max = new double[3];
        Arrays.fill(max, Integer.MIN_VALUE);
        Vertex3D[] basicXYZLocations = new Vertex3D[atomTable.size()];
        for(int i = 0; i < atomTable.size(); i++) {
            Vertex3D atomCartesianLocation = new Vertex3D(atomTable.getXYZ(i));
            Vertex3D atomLatticeLocation = atomCartesianLocation.transform(iMatrix);
            basicXYZLocations[i] = atomCartesianLocation;
            min[X] = Math.min(atomLatticeLocation.x, min[X]);
            min[Y] = Math.min(atomLatticeLocation.y, min[Y]);
            min[Z] = Math.min(atomLatticeLocation.z, min[Z]);
            max[X] = Math.max(atomLatticeLocation.x, max[X]);
            max[Y] = Math.max(atomLatticeLocation.y, max[Y]);
            max[Z] = Math.max(atomLatticeLocation.z, max[Z]);
        }
        double ra = max[X] - min[X];
        ra = Math.max(ra, max[Y] - min[Y]);
        ra = Math.max(ra, max[Z] - min[Z]);

        // Set min coordinate as minimum border for cell, so translate all atoms to origin (0,0,0)
        box.setA(box.getA() * ra);
        // ra is the largest lattice span over the three axes, so for spans 0.8, 0.5 and 0.3 every
        // edge is multiplied by 0.8.
        box.setB(box.getB() * ra);
        box.setC(box.getC() * ra);

        // The lattice minimum becomes the origin, and every atom is then moved by the negated
        // origin that getOrigin(true) reports before the origin is reset to zero.
        box.setOrigin(min, false);

        for(int i = 0; i < atomTable.size(); i++) {
            atomTable.moveAtom( atomTable.getPartRef(i), -box.getOrigin( true )[X], -box.getOrigin( true )[Y], -box.getOrigin( true )[Z]);
        }
        box.setOrigin( new double[]{0, 0, 0 }, false );

        if( basicBox == null ){
            // Without an original box, the rescaled box becomes the reference whose zero-length
            // edges decide later which axes may grow.
            basicBox = box.clone();
        }

        hMatrix = box.getHMatrix();
        Calc.inverseMatrix( hMatrix, iMatrix);

        // Atoms coord in lattice
        Vertex3D[] atomsLatticeCoords = new Vertex3D[atomTable.size()];

        // STEP for each atom, transform to fractional coordinates (lattice coordinates)
        for(int i = 0; i < atomTable.size(); i++) {
            // Lattice coordinates are recomputed with the H matrix of the rescaled box and the
            // shifted atoms.
            Vertex3D atomCartesianLocation = new Vertex3D(atomTable.getXYZ(i));
            Vertex3D atomLatticeLocation = atomCartesianLocation.transform(iMatrix);
            atomsLatticeCoords[i] = atomLatticeLocation;
        }

        // VERIFY if any atom is closer to side borders than atomic radius: if so, extend box
        double percentMargin = 4/box.getA();

        // Keep only the atoms close to the box walls
        Vertex3D[] allLatticeCoords = atomsLatticeCoords;
        // The margin is 4 length units as a fraction of edge a: with a = 20 it is 0.2, so an atom
        // is kept if any lattice coordinate is below 0.2 or above 0.8. If a is 0 the margin is
        // infinite and every atom is kept.
        atomsLatticeCoords = getNearWallAtoms(atomsLatticeCoords, box, percentMargin);
        // Index in the atom table of each kept atom
        int[] nearWallIdx = new int[atomsLatticeCoords.length];
        // getNearWallAtoms keeps the same objects in order, so comparing references pairs each
        // kept atom with its atom table row.
        for (int i = 0, j = 0; i < allLatticeCoords.length && j < nearWallIdx.length; i++) {
            if (allLatticeCoords[i] == atomsLatticeCoords[j]) {
                nearWallIdx[j++] = i;
            }
        }

        // Verify distance between each atom and the corresponding atom of a neighbouring box
        // (neighbouring box = translation by fractional coordinates) is far enough

        // base cell (box to check)
        Vertex3D[] currentCellAtoms = lattice2Cartesian( atomsLatticeCoords, hMatrix);

        // other cells neighbour of current
        Vertex3D[] neighbourCells = new Vertex3D[] {
                new Vertex3D(1, 0, 0),
                new Vertex3D(0, 1, 0),
                new Vertex3D(1, 1, 0),
                new Vertex3D(0, 0, 1),
                new Vertex3D(0, 1, 1),
                new Vertex3D(1, 1, 1),
                new Vertex3D(1, 0, 1)
        };

        // Each near-wall atom is tested against every near-wall atom of the seven neighbour cells
        // offset by +1 along one, two or all three axes. A pair closer than the sum of their van
        // der Waals radii counts as overlapping.
        boolean tooClose = false;
        double[] tooCloseValues = new double[3];
        double maxVdWaalsRadius = 0;
        for( int neigh = 0; neigh < neighbourCells.length; neigh++ ){
            Vertex3D[] neighCellAtoms = getCartesianLocationsOfCell( atomsLatticeCoords, hMatrix, neighbourCells[neigh]);
            for( int atomC = 0; atomC < atomsLatticeCoords.length; atomC++ ){
                // The radius is looked up through the atom table row found above, since atomC
                // indexes only the near-wall subset.
                double vanDerWaalsRadC = PeriodicTable.getVDWRadii(atomTable.getAtomicNumber( atomTable.getPartRef(nearWallIdx[atomC]) ));
                if( vanDerWaalsRadC > maxVdWaalsRadius ){
                    maxVdWaalsRadius = vanDerWaalsRadC;
                }
                for( int atomN = 0; atomN < atomsLatticeCoords.length; atomN++ ){
                    double vanDerWaalsRadN = PeriodicTable.getVDWRadii(atomTable.getAtomicNumber( atomTable.getPartRef(nearWallIdx[atomN]) ));
                    double atomDist = currentCellAtoms[atomC].distance(neighCellAtoms[atomN]);
                    if( vanDerWaalsRadN > maxVdWaalsRadius ){
                        maxVdWaalsRadius = vanDerWaalsRadN;
                    }
                    if( atomDist < vanDerWaalsRadC + vanDerWaalsRadN ){
                        tooClose = true;
                        double tooCloseBy = vanDerWaalsRadC + vanDerWaalsRadN - atomDist;
                        // The overlap depth is recorded on each axis along which that neighbour is
                        // offset, keeping the largest per axis.
                        if( neighbourCells[neigh].x == 1 && (tooCloseBy) > tooCloseValues[X] ){
                            tooCloseValues[X] = tooCloseBy;
                        }
                        if( neighbourCells[neigh].y == 1 && tooCloseBy > tooCloseValues[Y] ){
                            tooCloseValues[Y] = tooCloseBy;
                        }
                        if( neighbourCells[neigh].z == 1 && tooCloseBy > tooCloseValues[Z] ){
                            tooCloseValues[Z] = tooCloseBy;
                        }

                    }
                }
            }
        }

        // A zero-length edge is set to twice the largest radius seen. Any other edge gets factor 1
        // + overlap/edge; for example edge 10 with overlap 2 gives 1.2.
        if( tooClose ){
            double shrinkFactorA = 0;
            double shrinkFactorB = 0;
            double shrinkFactorC = 0;
            double ka = 0.5;
            double kb = 0.5;
            double kc = 0.5;

            if( box.getA() == 0 ){
                box.setA( 2 * maxVdWaalsRadius );
                hMatrix = box.getHMatrix();
            }else {
                shrinkFactorA = 1 + tooCloseValues[X] / box.getA();
            }

            if( box.getB() == 0 ) {
                box.setB(2 * maxVdWaalsRadius);
                hMatrix = box.getHMatrix();
            }else {
                shrinkFactorB = 1 + tooCloseValues[Y] / box.getB();
            }

            if( box.getC() == 0 ) {
                box.setC(2 * maxVdWaalsRadius);
                hMatrix = box.getHMatrix();
            }else {
                shrinkFactorC = 1 + tooCloseValues[Z] / box.getC();
            }

            // Zero-length edges keep factor 0, so the maximum comes from the non-zero edges; k is
            // half the growth, 0.1 for a factor of 1.2.
            double maxShrinkFactor = Math.max(shrinkFactorA, shrinkFactorB);
            maxShrinkFactor = Math.max( shrinkFactorC, maxShrinkFactor );
            double k = (maxShrinkFactor - 1)/2;

            // Only axes that had a positive length in the reference box are scaled; the other axes
            // keep a centring offset of 0.5.
            if( basicBox.getA() > 0 ){
                box.setA( box.getA() * maxShrinkFactor);
                ka = k;
            }
            if( basicBox.getB() > 0 ){
                box.setB( box.getB() * maxShrinkFactor);
                kb = k;
            }
            if( basicBox.getC() > 0 ){
                kc = k;
                box.setC( box.getC() * maxShrinkFactor );
            }

            // Now move atoms to keep in the center
            Vertex3D newOrigin = new Vertex3D(-ka, -kb, -kc);

            // The offset is mapped with the H matrix from before the scaling, unless a zero edge
            // replaced it. With edge 10, factor 1.2 and k 0.1, atoms move 1 along a, leaving 1 of
            // the 2 added length on each side.
            newOrigin = newOrigin.transform( hMatrix ); // lattice to cartesian
            for(int i = 0; i < atomTable.size(); i++) {
                atomTable.moveAtom( atomTable.getPartRef(i), -newOrigin.x, -newOrigin.y, -newOrigin.z);
            }
            box.setOrigin( new double[]{0, 0, 0 }, false );
        }

        return box;
    }

    /**
     * Returns, in input order and as the same objects, the lattice positions with any coordinate
     * within margin of 0 or 1; the same margin is applied on all three axes.
     */
    private static Vertex3D[] getNearWallAtoms(Vertex3D[] atomsLatticeCoords, MDBox box, double margin) {
        List<Vertex3D> atomsNearEdgeCoords= new ArrayList<>();
        for(Vertex3D atomLatticeCoords : atomsLatticeCoords) {
            // here let's test for 6 sides: 2 per dimension
            boolean nearAnyEdge = false;
            if( atomLatticeCoords.x < 0 + margin || atomLatticeCoords.x > 1 - margin ){
                nearAnyEdge = true;
            }
            if( atomLatticeCoords.y < 0 + margin || atomLatticeCoords.y > 1 - margin ){
                nearAnyEdge = true;
            }
            if( atomLatticeCoords.z < 0 + margin || atomLatticeCoords.z > 1 - margin ){
                nearAnyEdge = true;
            }
            if( nearAnyEdge ){
                atomsNearEdgeCoords.add(atomLatticeCoords);
            }
        }
        Vertex3D[] atomsNearEdge = new Vertex3D[atomsNearEdgeCoords.size()];
        atomsNearEdgeCoords.toArray(atomsNearEdge);
        return atomsNearEdge;
    }

    /**
     * Maps lattice coordinates to Cartesian points with the H matrix, one output per input, in the
     * same order.
     */
    private static Vertex3D[] lattice2Cartesian(Vertex3D[] latticeCoords, double[][] hMatrix) {
        Vertex3D[] cartesianCoords = new Vertex3D[ latticeCoords.length ];
        for( int i = 0; i < latticeCoords.length; i++ ){
            cartesianCoords[i] = latticeCoords[i].transform( hMatrix );
        }
        return cartesianCoords;
    }

    /**
     * Adds the neighbour cell's integer offset to each lattice position before mapping with the H
     * matrix. For example offset (1,0,0) moves every atom by one a vector, giving the image of the
     * atom in the next cell along a.
     */
    private static Vertex3D[] getCartesianLocationsOfCell(Vertex3D[] atomsLatticeLocations, double[][] hMatrix, Vertex3D neighCell) {
        Vertex3D[] atomsNewLocations = new Vertex3D[atomsLatticeLocations.length];
        for( int i = 0; i < atomsLatticeLocations.length; i++ ){
            Vertex3D atomLatticeLocation = new Vertex3D(atomsLatticeLocations[i].x + neighCell.x,
                    atomsLatticeLocations[i].y + neighCell.y, atomsLatticeLocations[i].z + neighCell.z);
            Vertex3D atomCartesianLocation = atomLatticeLocation.transform( hMatrix );
            atomsNewLocations[i] = atomCartesianLocation;
        }
        return atomsNewLocations;
    }

}

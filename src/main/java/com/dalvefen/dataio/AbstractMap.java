package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.chemicalsample.AtomView;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.ColorLegend;
import com.scigress.chemicalsample.ColorLegendPart;
import com.scigress.chemicalsample.DiffMessageProcessor;
import com.scigress.chemicalsample.DiffMessageSet;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.math.Vertex3D;
import com.scigress.window.ChemSampSharedContainer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for readers of MAP files that map the frame data onto a
 * chemical sample. Derived classes read the particular MAP formats.
 */
public abstract class AbstractMap implements IMap {
    private static Logger m_log = LogManager.getLogger(AbstractMap.class);

    /**
     * The list of independent variables. These are things like time or
     * temperature that are considered independent variables because the
     * dependent variables vary depending on them.
     */
    protected Vector<MapIndependentVariable> independentVariables = new Vector<MapIndependentVariable>();

    /**
     * Containing the list of graphable variables.
     */
    protected Vector<MapDependent> graphableVariables = new Vector<MapDependent>();

    /**
     * Containing all the dependent variables.
     */
    protected Vector<MapDependent> dependentVariables = new Vector<MapDependent>();
    /**
     * All frames, if an implementation loads them; null otherwise.
     */
    protected Vector<MapFrame> allFrames = null;

    /**
     * The number of the most recently read frame, or -1 if none.
     */
    protected int recentFrameNumber = -1;

    protected MapFrame recentFrame;

    /**
     * Per-frame data, including the diff messages used to populate the
     * chemical sample from the MAP file.
     */
    protected ChangingFrameData[] changingFrameData;

    /**
     * The chemical sample in workspace represented by this input file.
     */
    protected ChemicalSample chemicalSample;

    /**
     * A shared container that storing objects in the whole application.
     */
    protected ChemSampSharedContainer m_chemSampSharedContainer;

    /**
     * True if we're restarting because someone did a reset(). False otherwise.
     */
    protected boolean resetFrameCounter;

    /**
     * The number of the frame last mapped onto the chemical sample.
     */
    private int currentlyMappedFrame;

    /**
     * Create an abstract handler for a Map file.
     */
    protected AbstractMap() {
    }

    /**
     * Derivations of this class must override this method to read the type
     * of map file meant for that derivation and populate this object
     * with the data read.
     */
    protected abstract void resetChemicalSampleAndVariables() throws IOException,
            CACheException;

    /**
     * Moves the chemical sample from one frame to another by applying the
     * diff messages of the frames in between, or by deleting the items they
     * generated when going backwards.
     *
     * @param currentFrame The number of the frame the sample is currently in.
     * @param targetFrame  The number of the frame to move to.
     */
    protected void applyDiffMessages(int currentFrame, int targetFrame) {
        if (targetFrame >= currentFrame) { // Add items
            DiffMessageProcessor processor = new DiffMessageProcessor(
                    chemicalSample, dependentVariables);
            // The current frame is already applied, so applying starts at the next one. With
            // currentFrame -1, every frame from 0 through targetFrame is applied. Both bounds must
            // lie within changingFrameData.
            for (int i = currentFrame + 1; i <= targetFrame; i++) {
                // skip frames without a diff set
                if (changingFrameData[i].getDiffSet() != null) {
                    processor.applyMessages(changingFrameData[i]
                            .getDiffSet());
                }
            }
        } else { // Delete items
            DiffMessageProcessor processor = new DiffMessageProcessor(
                    chemicalSample, dependentVariables);
            // Going backwards undoes frames currentFrame down to targetFrame + 1. The target
            // frame's own diff set stays applied, which matches the forward loop starting after
            // currentFrame. Equal frames change nothing.
            for (int i = currentFrame; i > targetFrame; i--) {
                if (changingFrameData[i].getDiffSet() != null) {
                    processor.deleteGeneratedItems(changingFrameData[i]
                            .getDiffSet());
                }
            }
        }
    }

    /**
     * Moves the chemical sample from the most recently read frame to the
     * given frame.
     *
     * @param targetFrame The number of the frame for which we want information.
     */
    protected void applyDiffMessages(int targetFrame) {
        // Starts from recentFrameNumber, so with -1 (nothing read yet) frames 0 through
        // targetFrame are applied.
        applyDiffMessages(this.recentFrameNumber, targetFrame);
    }

    /**
     * Sets the fields of the associated ChemicalSample to the values they
     * had in the frame specified by the given MapFrame object.
     *
     * @param frame The frame whose values are applied.
     */
    @Override
    public void setChemicalSampleToMapFrame(MapFrame frame) {
        IDSampleProperty idProperty;
        DoubleProperty property;
        int dep;
        int subDependent;
        // The mapped frame number is taken from recentFrameNumber, not from the frame argument.
        currentlyMappedFrame = recentFrameNumber;
        chemicalSample.getAtomViewTable().destroyLabelCache();
        ColorLegendPart legendPart = (ColorLegendPart) chemicalSample
                .getSamplePart(DataDictionary.COLORLEGENDID);
        if (null != legendPart) {
            // Reset before the new values are written, so the automatic range is not carried over
            // from the previous frame.
            legendPart.resetAutoRange();
        }
        boolean hMatrixDataSet = false;
        for (dep = 0; dep < dependentVariables.size(); dep++) {
            MapDependent dependent = dependentVariables
                    .elementAt(dep);
            // Any dependent named "H_matrix" marks the frame as supplying the box matrix.
            // Otherwise the box matrix is cleared after the loop.
            hMatrixDataSet |= dependent.getDependentVariableName().equals(
                    "H_matrix");
            SamplePart part = chemicalSample.getSamplePart(dependent
                    .getDependentName());
            if (null != part) {
                idProperty = part.getIDProperty();
                property = (DoubleProperty) part.getOrMakeProperty(dependent
                        .getDependentVariableName());
                if (null != property) {
                    int indexOfDependent = getOffsetToElement(dep);
                    double[] values = new double[dependent.getVecLen()];
                    int index;
                    for (subDependent = 0; subDependent < dependent
                            .getDependentCount(); subDependent++) {
                        int vecLen = dependent.getVecLen();
                        for (int i = 0; i < vecLen; i++) {
                            // A dependent's values are stored as dependentCount vectors of vecLen
                            // each, after all earlier dependents. Example: if the first dependent
                            // has 10 items of length 3, the second starts at 30, and its item 2,
                            // component 1 is at 30 + 2*3 + 1 = 37.
                            index = indexOfDependent
                                    + subDependent
                                    * dependent.getVecLen() + i;
                            // A negative index is not read; the component is set to 0 and logged
                            // instead.
                            if (index >= 0) {
                                values[i] = frame.valueAt(index);
                            } else {
                                values[i] = 0;
                                m_log
                                        .debug("index is unexpected: "
                                                        + index);
                            }
                        }
                        PartRef depPartRef = dependent
                                .getDependentId(subDependent);
                        // Items without an ID are skipped. Other items are written, ignoring any
                        // lock, to the row their ID maps to in the part's ID property.
                        if (depPartRef != null) {
                            int rowIndex = idProperty
                                    .IDtoIndex(depPartRef);
                            property.setDoubleValueIgnoreLock(rowIndex, values);
                        }
                    }
                }
            }
        }
        /*
         * Clear the box's H matrix when the frame supplies none.
         */
        if (!hMatrixDataSet) {
            // With no H_matrix dependent in this frame, a matrix kept from an earlier frame is
            // removed and the box is set back on its part.
            MDBox box = this.chemicalSample.getMDBoxPart().getBox();
            if (box != null) {
                box.setHMatrix(null);
                this.chemicalSample.getMDBoxPart().setBox(box);
            }
        }
        // Runs after the values are written, because hiding depends on this frame's atom
        // temperatures.
        if (legendPart != null) {
            updateVisibility(legendPart);
        }
        // Wrapping runs before the lattice conversion because moveAtoms treats coordinates as
        // lattice values while isLatticeCoordinates() holds. Converting first would wrap Cartesian
        // values as if they were fractional.
        boolean[] pbcAxes = getPeriodicConditionAxes();
        if (pbcAxes[0] || pbcAxes[1] || pbcAxes[2]) {
            applyPeriodicBoundaryConditions(pbcAxes);
        }
        if (isLatticeCoordinates()) {
            convertToCartesian();
        }
    }

    /**
     * Returns the offset in a frame's values where the given dependent
     * variable starts, i.e. the sum of the sizes of all dependents before it.
     */
    @Override
    public int getOffsetToElement(int elementNumber) {
        // Sums dependentCount * vecLen over the dependents before elementNumber. An elementNumber
        // of 0 gives 0, and elementNumber must not exceed the number of dependents.
        int offset = 0;
        for (int i = 0; i < elementNumber; i++) {
            MapDependent dependent = getMapDependents().get(i);
            offset += dependent.getDependentCount() * dependent.getVecLen();
        }
        return offset;
    }

    /*
     * Returns the offset of the dependent variable with the given name, or -1
     * if there is none.
     */
    @Override
    public int getOffsetToElement(String name) {
        int index = -1;
        MapDependent temp;
        for (int i = 0; i < dependentVariables.size(); i++) {
            temp = dependentVariables.get(i);
            // The first match wins. A result of -1 means no such name, which is distinct from a
            // valid offset of 0.
            if (temp.getDependentVariableName().equals(name)) {
                index = i;
                break;
            }
        }
        return index >= 0 ? getOffsetToElement(index) : index;
    }

    /**
     * Returns the reference to the vector of dependent variables.
     */
    @Override
    public Vector<MapDependent> getMapDependents() {
        return dependentVariables;
    }

    @Override
    public int getCurrentlyMappedFrame() {
        return currentlyMappedFrame;
    }

    /**
     * Requests that the frame counter be reset.
     */
    public void reset() throws IOException {
        // Only sets the flag; no frame is reread here.
        resetFrameCounter = true;
    }

    /**
     * Number of pair combinations of kinds of atoms.
     */
    private int npatom;

    /**
     * Array of the number of atoms of the types in this sample.
     */
    private int[] neatom;

    //array of molecular IDs
    private int[] idmol;

    /**
     Number of bonded molecule kinds (bulk phase).
     */
    private int kmolb;

    //number of kinds of atoms.
    private int nkatom;

    //list of kinds of atoms in each molecule
    private int[][] kinatmAnal;

    //labels for each pair of atoms
    private char[][] lchpair;

    // Pair ids
    private int[] idpair;

    /**
     * Character array of chemical atom labels.
     */
    private char[][] lchatom;

    /**
     * @return the total number of kinds of atoms involved.
     */
    public int getNKAtom() {
        return nkatom;
    }

    /**
     * @return the number of bonded molecule kinds (bulk phase).
     */
    public int getKMolB() {
        return kmolb;
    }

    /**
     * Retrieves the kind of each atom of each molecule kind, as computed by
     * the analysis.
     *
     * @return the atom kind array.
     */
    public int[][] getKinAtmAnal() {
        // Returns the internal array itself, which is filled by calculateAnalysisData and is null
        // before that runs.
        return kinatmAnal;
    }

    /**
     * Calculate all the combinations of atoms/compounds.
     */
    protected void calculateAnalysisData() {
        int i, j, k, K, kmol, katm, I1;
        int[] numatm, numbon, nummol;
        int[][] kinatm;
        String[][] chatom;
        kmol = getKMol();
        numatm = getNumAtm();
        numbon = getNumBon();
        nummol = getNumMol();
        kinatm = getKinAtm();
        chatom = getChAtom();
        // Calculations:
        kinatmAnal = new int[kinatm.length][];
        // Rows exist for kinatm.length molecule kinds, but only the first kmol rows are created
        // and filled with -1, meaning no kind assigned yet. Kinds are numbered from 1.
        for (i = 0; i < kmol; i++) {
            kinatmAnal[i] = new int[kinatm[i].length];
            Arrays.fill(kinatmAnal[i], -1);
        }
        nkatom = 0;
        kmolb = 0;
        for (i = 0; i < kmol; i++) {
            if (numbon[i] == 0) { // Atomic species in the gas phase
                for (k = 0; k < numatm[i]; k++) {
                    if (kinatmAnal[i][k] == -1) {
                        nkatom++;
                        kinatmAnal[i][k] = nkatom;
                        for (K = k + 1; K < numatm[i]; K++) {
                            // Atoms are grouped by the first two characters of their label, so
                            // every label needs at least two characters.
                            if (chatom[i][K].substring(0, 2).equals(
                                    chatom[i][k].substring(0, 2))) {
                                kinatmAnal[i][K] = kinatmAnal[i][k]; // Assign atom type.
                            }
                        }
                        //Search all other atoms
                        for (I1 = i + 1; I1 < kmol; I1++) {
                            if (numbon[I1] == 0) {  //  Atomic species in the gas phase
                                for (K = 0; K < numatm[I1]; K++) {
                                    if (chatom[I1][K].substring(0, 2).equals(
                                            chatom[i][k].substring(0, 2))) {
                                        kinatmAnal[I1][K] = kinatmAnal[i][k];
                                    }
                                }
                            }
                        }
                    }
                }
            } else { // Atomic species in molecules
                kmolb++; // Count bonded molecule kinds
                for (k = 0; k < numatm[i]; k++) {
                    if (kinatmAnal[i][k] == -1) {
                        nkatom++;
                        kinatmAnal[i][k] = nkatom;
                        for (K = k + 1; K < numatm[i]; K++) {
                            if (chatom[i][K].substring(0, 2).equals(
                                    chatom[i][k].substring(0, 2))) {
                                kinatmAnal[i][K] = kinatmAnal[i][k];
                            }
                        }
                    }
                }
            }
        }
        // Error diagnosis
        for (i = 0; i < kmol; i++) {
            // After both passes every atom should carry a kind. The arrays below index by kind -
            // 1.
            for (k = 0; k < numatm[i]; k++) {
                if (kinatmAnal[i][k] == -1) {
                    m_log.error("ERROR = " + i + ", " + k);
                }
            }
        }
        // Number of each atom
        neatom = new int[nkatom];
        for (i = 0; i < nkatom; i++) {
            neatom[i] = 0;
        }
        for (i = 0; i < kmol; i++) {
            for (k = 0; k < numatm[i]; k++) {
                katm = kinatmAnal[i][k];
                // Counts every atom instance. For example, a kind appearing twice in a molecule
                // kind with 100 molecules adds 200.
                neatom[katm - 1] = neatom[katm - 1] + nummol[i];
            }
        }
        // One entry per unordered pair, including like pairs: 3 kinds give 6 pair types.
        npatom = nkatom * (nkatom + 1) / 2; // Number of pair types
        idmol = new int[nkatom];
        for (i = 0; i < kmol; i++) {
            for (j = 0; j < numatm[i]; j++) {
                katm = kinatmAnal[i][j];
                // Bonded kinds get their 1-based molecule kind and gas-phase kinds get 0. Since
                // bonded kinds are never shared, each entry has a single source.
                idmol[katm - 1] = numbon[i] > 0 ? i + 1 : 0;
            }
        }
        lchatom = new char[nkatom][];
        for (i = 0; i < kmol; i++) {
            for (j = 0; j < numatm[i]; j++) {
                katm = kinatmAnal[i][j];
                lchatom[katm - 1] = chatom[i][j].toCharArray();
                assert (lchatom[katm - 1].length == 4) : "Unexpected length: "
                        + lchatom[katm - 1].length;
                // Only the first two characters are kept, padded to four with spaces. The label
                // must be exactly four characters, as the assertion checks when enabled.
                lchatom[katm - 1][2] = ' ';
                lchatom[katm - 1][3] = ' ';
            }
        }
        // Compound label
        // Pair types for particle species (l=1,N) and (j=1,N)
        lchpair = new char[npatom][8];
        int l = 0;
        for (i = 0; i < nkatom; i++) {
            // Pairs run with i <= j. For 3 kinds the order is (1,1), (1,2), (1,3), (2,2), (2,3),
            // (3,3), and idpair below uses the same order.
            for (j = i; j < nkatom; j++) {
                System.arraycopy(lchatom[i], 0, lchpair[l], 0, 4);
                System.arraycopy(lchatom[j], 0, lchpair[l], 4, 4);
                l++;
            }
        }
        int l1;
        idpair = new int[2 * npatom];
        l1 = 0;
        for (i = 0; i < nkatom; i++) {
            for (j = i; j < nkatom; j++) {
                // Pair l stores its two molecule IDs at positions 2l and 2l + 1.
                idpair[l1 * 2] = idmol[i];
                idpair[l1 * 2 + 1] = idmol[j];
                l1++;
            }
        }
    }

    /**
     * @return the character arrays of length 4 representing the chemical labels.
     */
    public char[][] getLChAtom() {
        return lchatom;
    }

    /**
     * @return the character arrays of length 8 representing chemical labels of pairs.
     */
    public char[][] getLChPair() {
        return lchpair;
    }

    /**
     * @return total number of particle pair combinations of kinds of atoms.
     */
    public int getNPAtom() {
        return npatom;
    }

    /**
     * @return array of the number of atoms of the types in this sample.
     */
    public int[] getNEAtom() {
        return neatom;
    }

    /**
     * @return array of molecular IDs
     */
    public int[] getIDMol() {
        return idmol;
    }

    /**
     * @return id pair array
     */
    public int[] getIDPair() {
        return idpair;
    }

    /**
     * Retrieves the variable representing time
     */
    public MapIndependentVariable getTimeVariable() {

        // Matches by display name against MD_ME_TIME, and returns null when no independent
        // variable has that name.
        for (MapIndependentVariable var : getMapIndependentVariables()) {
            if (var.getVariableDisplayName().equals(
                    MapIndependentVariable.WellKnownIndependents.MD_ME_TIME.getName())) {
                return var;
            }
        }

        return null;
    }

    /**
     * Hides atoms based on current legend.
     *
     * @param legendPart The legend part containing legend settings.
     */
    private void updateVisibility(ColorLegendPart legendPart) {
        //Check to see if we need to hide any values.

        ColorLegend legend = legendPart
                .getLegend(ColorLegend.Source.ATOMICPROPERTIES);
        // Atoms are touched only when the legend hides out-of-range values. Atoms without an atom
        // view are skipped, and only the first view of each atom is used.
        if (legend != null && legend.isHideOutOfRange()) {
            Atoms atomTable = this.chemicalSample.getAtomsTable();

            AtomView atomViewTable = chemicalSample
                    .getAtomViewTable();

            //Hide the atoms that need to be hidden
            for (int i = 0; i < atomTable.size(); i++) {
                PartRef[] atomViewRefs = this.chemicalSample.getConnectorsTable()
                        .getConnectedObjects(atomTable.getPartRef(i),
                                DataDictionary.ATOMVIEWID);

                if (atomViewRefs.length == 0) {
                    continue;
                }

                // Visibility changes only for views with TSELECT3 set, and only when it differs
                // from the current state.
                boolean canModifVisibility = atomViewTable
                        .getDFlagProperty().flagIsSet(atomViewRefs[0], SelFlag.TSELECT3);

                boolean isVisible = atomViewTable.getVisible(atomViewRefs[0]);

                // Only range source 5, temperature, is handled. An atom without a temperature
                // value keeps its visibility.
                switch (legend.getRangeFrom()) {
                    case 5: // temperature range
                        Double value = getAtomPropertyValue(i,
                                "temperature");

                        if (value == null) {
                            break;
                        }

                        if (legend.isHide(value)) {
                            if (isVisible && canModifVisibility) {
                                setVisibility(i, atomViewRefs[0], false);
                            }
                        } else {
                            if (!isVisible && canModifVisibility) {
                                setVisibility(i, atomViewRefs[0], true);
                            }
                        }

                        break;
                    default:
                        assert false : "Unexpected source: " + legend.getRangeFrom();
                }
            }
        }
    }


    /**
     * Sets the visibility of an atom and its bonds. When showing, a bond is
     * shown only if the atom on its other end is visible.
     *
     * @param atomIndex   The index of the atom to be hidden.
     * @param atomViewRef The atom view of the atom.
     * @param visible     True for visible, false to hide.
     */
    private void setVisibility(int atomIndex, PartRef atomViewRef,
                               boolean visible) {
        this.chemicalSample.getAtomViewTable()
                .setVisible(atomViewRef, visible);
        PartRef atomRef = this.chemicalSample.getAtomsTable().getPartRef(atomIndex);

        //Hide the bonds connected to the atom
        PartRef[] connectedBonds = this.chemicalSample.getConnectorsTable().getConnectedObjects(atomRef, DataDictionary.BONDID);

        for (PartRef bondRef : connectedBonds) {
            PartRef[] bondViewRefs = this.chemicalSample.getConnectorsTable().getConnectedObjects(bondRef, DataDictionary.BONDVIEWID);
            
            // Hiding an atom hides the first view of each of its bonds.
            if (!visible) {
                if (bondViewRefs.length > 0) {
                    this.chemicalSample.getBondViewTable().setVisible(bondViewRefs[0], false);
                }
            } else {
                //only show bond if it has connected atom and atom view and the connected atom view is visible
                PartRef otherAtomRef = this.chemicalSample.getBondsTable().getOtherAtom(bondRef, atomRef);
                PartRef[] otherAtomViewRefs = this.chemicalSample.getConnectorsTable().getConnectedObjects(otherAtomRef, DataDictionary.ATOMVIEWID);

                //note: we use the first atom view object that is connected
                //to the atom.
                if (bondViewRefs.length > 0 && otherAtomViewRefs.length > 0
                        && this.chemicalSample.getAtomViewTable().isVisible(otherAtomViewRefs[0])) {
                    this.chemicalSample.getBondViewTable().setVisible(bondViewRefs[0], true);
                    this.chemicalSample.getAtomViewTable().setVisible(otherAtomViewRefs[0], true);
                }
            }
        }
    }

    /**
     * Utility method to get the value of a property that happens to be on the
     * atoms table.
     *
     * @param atomIndex The index of the atom in the atoms table.
     * @param propName  The name of the property in the atoms table.
     * @return Null if we couldn't find the property or there is no value in
     * the property.
     */
    private Double getAtomPropertyValue(int atomIndex, String propName) {
        Double value = null;
        DoubleProperty temperatureProp = (DoubleProperty) this.chemicalSample
                .getAtomsTable().getProperty(propName);
        if (null != temperatureProp) {
            value = temperatureProp.getAsDouble(atomIndex);
        }

        return value;
    }

    /**
     * Implementing PBC based on the set flag in map file.
     *
     * @param pbcAxes applicable axes for this pbc.
     */
    private void applyPeriodicBoundaryConditions(boolean[] pbcAxes) {
        MDBox box = chemicalSample.getMDBoxPart().getBox();
        Groups groups = chemicalSample.getGroups();
        Atoms atoms = chemicalSample.getAtomsTable();
        PartRefList groupsPartRefList = groups.getAllGroups();
        Set<PartRef> gunMolTemplates = chemicalSample.getSupergroups()
                .getGunMoleculeTemplates();

        for (int groupIdx = 0; groupIdx < groupsPartRefList.size(); groupIdx++) {
            if (groups.getGroupType(groupIdx) == GroupType.MOLECULE
                    && !gunMolTemplates.contains(groupsPartRefList.get(groupIdx))) {
                PartRef[] atomsPartRefs = groups.getGroupAtoms(groupsPartRefList.get(groupIdx));
                int bondsCount = groups.getGroupBonds(groupsPartRefList.get(groupIdx)).length;
                // Unbonded molecules wrap each atom by its own position. Bonded ones wrap by the
                // center of mass, so all their atoms move together. Templates and non-molecule
                // groups are left alone.
                if (bondsCount == 0) {
                    // No bonds attached so move atom individually
                    for (PartRef atomRef : atomsPartRefs) {
                        moveAtoms(box, atoms.getAtomXYZ(atomRef), pbcAxes, new PartRef[]{atomRef});
                    }
                } else {
                    double[] center = groups.getCenterOfMass(groupsPartRefList.get(groupIdx));
                    moveAtoms(box, center, pbcAxes, atomsPartRefs);
                }
            }
        }
    }

    /**
     * Moving a given set of atoms based on the periodic boundary conditions.
     *
     * @param box        The box of this sys.
     * @param center     The center of mass of the set of atoms.
     * @param pbcAxes    Flag determining axes that periodic boundary condition applies on.
     * @param atomsPartRefs   The set of atoms to be moved.
     */
    private void moveAtoms(MDBox box, double[] center, boolean[] pbcAxes, PartRef[] atomsPartRefs) {
        // When the data is already in lattice form, the center is used as given. The translation
        // then stays in lattice units and is converted later along with the coordinates.
        double[] centerInBox = isLatticeCoordinates() ? center.clone() : box.toLattice(
                new Vertex3D(center)).getCoords();

        double[] origin = box.getOrigin(false);
        Cmu.vSub(origin, centerInBox, centerInBox);
        double[] oldCenter = isLatticeCoordinates() ? centerInBox.clone() : box.toCartesian(new Vertex3D(
                centerInBox)).getCoords();
        for (int i = 0; i < 3; i++) {
            if (pbcAxes[i]) {
                // Subtracting the floor puts each flagged fractional coordinate in [0, 1). For
                // example, 1.3 becomes 0.3 and -0.2 becomes 0.8, a shift of one whole box vector
                // on that axis.
                centerInBox[i] -= Math.floor(centerInBox[i]);
            }
        }
        double[] newCenter = isLatticeCoordinates() ? centerInBox.clone() : box.toCartesian(new Vertex3D(
                centerInBox)).getCoords();
        double[] translation = new double[3];
        // Both centers are measured from the box origin, so the origin cancels and only the wrap
        // shift remains. Every atom of the set moves by that shift, keeping a molecule in one
        // piece.
        Cmu.vSub(oldCenter, newCenter, translation);
        Atoms atoms = chemicalSample.getAtomsTable();
        for (PartRef atomRef : atomsPartRefs) {
            atoms.moveAtom(atomRef, translation[0], translation[1], translation[2]);
        }

    }

    /**
     * Convert the data from lattice to cartesian.
     */
    private void convertToCartesian() {
        MDBox box = chemicalSample.getMDBoxPart().getBox(); //get the box.
        Atoms atoms = chemicalSample.getAtomsTable(); //get the atom table.
        Groups groups = chemicalSample.getGroups(); //get the groups.
        // Avoid converting molecules that are templates
        Set<PartRef> gunMolTemplates = chemicalSample.getSupergroups()
                .getGunMoleculeTemplates();
        double[] xyzCoords;
        double[] velocity;
        for (PartRef groupRef : groups.getAllGroups()) { //loop through all molecules.
            // Only atoms of non-template molecule groups are converted; all other atoms keep their
            // values.
            if (!gunMolTemplates.contains(groupRef) && groups.getGroupType(groupRef) == GroupType.MOLECULE) {
                for (PartRef atomRef : groups.getGroupAtoms(groupRef)) { //loop through all molecules' atoms.
                    xyzCoords = atoms.getAtomXYZ(atomRef);
                    // The array is converted in place, since the return value is not used.
                    box.toCartesian(xyzCoords); //convert to cartesian.
                    atoms.setAtomXYZ(atomRef, xyzCoords);
                    velocity = atoms.getVelocity(atomRef);
                    // Atoms without velocity data are left without it.
                    if (velocity != null && velocity.length > 0) {
                        box.toCartesian(velocity);
                        atoms.setVelocity(atomRef, velocity);
                    }
                }
            }

        }
    }

    /**
     * Tracks how the chemical sample changes from frame to frame and where
     * each frame is located in the file.
     */
    protected class ChangingFrameData {

        /**
         * The diff messages that tell us how we intended to change the chemical sample.
         */
        private DiffMessageSet diffSet;

        /**
         * The byte offset in the map file where this frame starts.
         */
        private long frameStart;

        /**
         * The size of this frame.
         */
        private int frameSize;

        /**
         * Constructor
         *
         * @param diffSet       The set of diff messages to perform to read this frame.
         * @param frameStart    The byte location in the file where this frame starts.
         * @param frameSize     The size of this frame.
         */
        protected ChangingFrameData(DiffMessageSet diffSet, long frameStart, int frameSize) {
            this.diffSet = diffSet;
            this.frameStart = frameStart;
            this.frameSize = frameSize;
        }

        /**
         * @return the byte offset in the map file of the start of this frame.
         */
        public long getFrameStart() {
            return frameStart;
        }

        /**
         * @return the size of the frame in bytes.
         */
        public int getFrameSize() {
            return frameSize;
        }

        /**
         * The size can be set after construction, once it is known.
         */
        public void setFrameSize(int size) {
            frameSize = size;
        }

        /**
         * @return the set of diff messages that must be performed to read this frame from map file.
         */
        public DiffMessageSet getDiffSet() {
            return diffSet;
        }
    }

}

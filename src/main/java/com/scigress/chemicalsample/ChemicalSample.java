package com.scigress.chemicalsample;

import com.scigress.CACheFileType;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A chemical sample: its tables (SampleParts) keyed by table name, and its file state.
 * The structure lives in the "atom", "bond", "connector", "molgroup" and "supergroup" tables;
 * CSF is its text form (CSFWriter writes the header and each table, readChemSamp reads them).
 */
public class ChemicalSample {
  private static Logger m_log = LogManager.getLogger(ChemicalSample.class);

  /** the tables, by table name */
  private final Map<String, SamplePart> m_parts = new HashMap<String, SamplePart>();
  private String m_path;
  private String m_name;
  private CACheFileType m_fileType;
  private boolean m_isModified;
  private long m_fileSystemModifiedDTM;
  private int m_version;
  private double m_distanceCheckSum;
  private ViewTransform m_viewTransform = new ViewTransform();
  private boolean m_beautifying;
  private boolean m_needsNewVertices;
  /** when the sample was made */
  public java.util.Date time = new java.util.Date();

  public ChemicalSample() {
    this(null, CACheFileType.CSF);
  }

  public ChemicalSample(String path, CACheFileType fileType) {
    setPath(path);
    m_fileType = fileType;
  }

  // --- tables

  public Map<String, SamplePart> getSampleParts() {
    return m_parts;
  }

  @SuppressWarnings("unchecked")
  public <T extends SamplePart> T getSamplePart(TableID tableID) {
    return (T) m_parts.get(tableID.toString());
  }

  public SamplePart getSamplePart(String tableName) {
    return m_parts.get(tableName);
  }

  @SuppressWarnings("unchecked")
  public <T extends SamplePart> T getOrMakeSamplePart(TableID tableID) {
    SamplePart part = m_parts.get(tableID.toString());
    if (part == null) {
      part = SamplePart.create(tableID, this);
      m_parts.put(tableID.toString(), part);
    }
    return (T) part;
  }

  public SamplePart getOrMakeSamplePart(String tableName) {
    return getOrMakeSamplePart(DataDictionary.getInstance().getTableID(tableName));
  }

  public void removeSamplePart(TableID tableID) {
    m_parts.remove(tableID.toString());
  }

  public Atoms getAtomsTable() {
    return getOrMakeSamplePart(DataDictionary.ATOMID);
  }

  public Bonds getBondsTable() {
    return getOrMakeSamplePart(DataDictionary.BONDID);
  }

  public Connectors getConnectorsTable() {
    return getOrMakeSamplePart(DataDictionary.CONNECTORID);
  }

  public Groups getGroups() {
    return getOrMakeSamplePart(DataDictionary.MOLGROUPID);
  }

  public Supergroups getSupergroups() {
    return getOrMakeSamplePart(DataDictionary.SUPERGROUPID);
  }

  public MDBoxPart getMDBoxPart() {
    return getOrMakeSamplePart(DataDictionary.MD_BOXID);
  }

  /** the crystal cells a crystal file gave; made when missing */
  public Crystals getCrystalTable() {
    return getOrMakeSamplePart(DataDictionary.CRYSTALID);
  }

  /** the periodic cell; null when the sample has none */
  public MDBox getMDBox() {
    MDBoxPart part = getSamplePart(DataDictionary.MD_BOXID);
    return part == null ? null : part.getBox();
  }

  /** the graphics files table (surfaces), made when missing */
  public GraphicsFiles getGraphicsFilesTable() {
    return (GraphicsFiles) getOrMakeSamplePart(DataDictionary.GRAPHICSFILESID);
  }

  /** the window table; null when the sample has none */
  public WindowView getWindowViewTable() {
    return getSamplePart(DataDictionary.WINDOWVIEWID);
  }

  /** the distance labels; null when the sample has none */
  public DistanceLabel getDistanceLabelTable() {
    return getSamplePart(DataDictionary.ATOMDISTANCEID);
  }

  /** the bond angle labels; null when the sample has none */
  public AngleLabel getAngleLabelTable() {
    return getSamplePart(DataDictionary.BONDANGLEID);
  }

  /** the dihedral labels; null when the sample has none */
  public DihedralLabel getDihedralLabelTable() {
    return getSamplePart(DataDictionary.DIHEDRALID);
  }

  /** the improper torsion labels; null when the sample has none */
  public ImproperTorsionLabel getImproperTorsionLabelTable() {
    return getSamplePart(DataDictionary.IMPROPERTORSIONID);
  }

  /** the atom views; made when missing */
  public AtomView getAtomViewTable() {
    return getOrMakeSamplePart(DataDictionary.ATOMVIEWID);
  }

  /** the bond views; made when missing */
  public BondView getBondViewTable() {
    return getOrMakeSamplePart(DataDictionary.BONDVIEWID);
  }

  /** the molecule views of the windows; made when missing */
  public MoleculeView getMoleculeViewTable() {
    return getOrMakeSamplePart(MoleculeView.TABLE_ID);
  }

  /** the MD-ME run conditions; made when missing (its get() holds the defaults while it has no row) */
  public MEMDConditionsPart getMEMDConditions() {
    return getOrMakeSamplePart(DataDictionary.ME_MD_CONDITIONSID);
  }

  /** the MD-ME simulation parameters; made when missing (its get() is null while it has no row) */
  public MEMDSimulationParamsPart getMEMDSimulationParams() {
    return getOrMakeSamplePart(MEMDSimulationParamsPart.TABLE_ID);
  }

  /** the MD-ME potential library matches; made when missing */
  public MEMDPotentialMatchData getMEMDPotentialMatchData() {
    return getOrMakeSamplePart(MEMDPotentialMatchData.TABLE_ID);
  }

  /** the bond orders of a quantum-chemical calculation; made when missing */
  public QuantumBonds getQuantumBonds() {
    return getOrMakeSamplePart(DataDictionary.QUANTUMBONDID);
  }

  // --- maps

  /** the maps (trajectories) of the sample, in the order added */
  private final List<IMap> m_maps = new ArrayList<IMap>();

  public void addMap(IMap map) {
    m_maps.add(map);
  }

  public IMap getMap(int index) {
    return m_maps.get(index);
  }

  public ViewTransform getViewTransform() {
    return m_viewTransform;
  }

  // --- file state

  public String getPath() {
    return m_path;
  }

  /** sets the path; the name becomes the path's file name */
  public void setPath(String path) {
    m_path = path;
    if (path != null) {
      m_name = new File(path).getName();
    }
  }

  public void setPath(String path, CACheFileType fileType) {
    setPath(path);
    setFileType(fileType);
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  /** the name without its file suffix: the base name of the sample's CSF file */
  public String getCSFName() {
    if (m_name == null) {
      return "";
    }
    int dot = m_name.lastIndexOf('.');
    return dot > 0 ? m_name.substring(0, dot) : m_name;
  }

  /** the folder of the path; null when there is none */
  public String getDirectoryPath() {
    if (m_path == null) {
      return null;
    }
    return new File(m_path).getAbsoluteFile().getParent();
  }

  public CACheFileType getFileType() {
    return m_fileType;
  }

  public void setFileType(CACheFileType fileType) {
    m_fileType = fileType;
  }

  public boolean isModified() {
    return m_isModified;
  }

  public void setIsModified(boolean modified) {
    m_isModified = modified;
  }

  public long getFileSystemModifiedDTM() {
    return m_fileSystemModifiedDTM;
  }

  public void setFileSystemModifiedDTM(long time) {
    m_fileSystemModifiedDTM = time;
  }

  /** the number of times the sample was saved (kept in the CSF header) */
  public int getVersion() {
    return m_version;
  }

  public void incrementVersion() {
    m_version++;
  }

  /** the text after "molstruct" in the first CSF line; empty */
  public String getSysString() {
    return "";
  }

  /** remembers the sum of the bond lengths, to tell later whether the geometry changed */
  public void setDistanceCheckSum() {
    m_distanceCheckSum = computeDistanceCheckSum();
  }

  public double getDistanceCheckSum() {
    return m_distanceCheckSum;
  }

  private double computeDistanceCheckSum() {
    Bonds bonds = getSamplePart(DataDictionary.BONDID);
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    if (bonds == null || atoms == null) {
      return 0.0;
    }
    double sum = 0.0;
    for (int i = 0; i < bonds.size(); i++) {
      if (!bonds.isValid(i)) {
        continue;
      }
      PartRef[] ends = bonds.getBondEnds(bonds.getPartRef(i));
      if (ends.length == 2) {
        sum += distance(atoms.getXYZ(ends[0]), atoms.getXYZ(ends[1]));
      }
    }
    return sum;
  }

  private static double distance(double[] a, double[] b) {
    double dx = a[0] - b[0];
    double dy = a[1] - b[1];
    double dz = a[2] - b[2];
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /** tells views that the tables changed; this model keeps no views, so there is no one to tell */
  public void fireAllTablesDataChanged() {
  }

  /** drops every table */
  public void destroy() {
    m_parts.clear();
  }

  // --- CSF

  /**
   * Reads the rest of a CSF file after the 'molstruct...' word: the header lines (the version and
   * the view transform are kept), then each table ('object_class' ... 'end_object', see
   * SamplePart.write), up to the end or to a map's 'MovieFrames'. Numbers are read as words,
   * so that they come back exactly as written.
   */
  public void readChemSamp(StreamTokenizer st) throws IOException {
    st.ordinaryChars('0', '9');
    st.ordinaryChar('.');
    st.ordinaryChar('-');
    st.wordChars('0', '9');
    st.wordChars('.', '.');
    st.wordChars('-', '-');
    st.wordChars('+', '+');
    CSFTokens.skipLine(st);
    while (true) {
      int t = st.nextToken();
      if (t == StreamTokenizer.TT_EOF) {
        break;
      }
      if (t == StreamTokenizer.TT_EOL) {
        continue;
      }
      if (t != StreamTokenizer.TT_WORD) {
        CSFTokens.skipLine(st);
        continue;
      }
      if (st.sval.equals("MovieFrames")) {
        st.pushBack();
        break;
      } else if (st.sval.equals("Version")) {
        m_version = CSFTokens.readInt(st);
        CSFTokens.skipLine(st);
      } else if (st.sval.equals(ViewTransform.KEYWORD)) {
        m_viewTransform.read(st);
      } else if (st.sval.equals("object_class")) {
        String table = CSFTokens.readString(st);
        getOrMakeSamplePart(table).read(st);
      } else {
        CSFTokens.skipLine(st);
      }
    }
    Connectors connectors = getSamplePart(DataDictionary.CONNECTORID);
    if (connectors != null) {
      connectors.hashPartRefToConnectors();
    }
  }

  /** pads every column of every table to its number of rows */
  public void validateNumberOfRows() {
    for (SamplePart part : m_parts.values()) {
      part.validateNumberOfRows();
    }
  }

  // --- counts and measures

  /** the number of valid atoms */
  public int getAtomCount() {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    return atoms == null ? 0 : atoms.countValid();
  }

  public int getAtomCountNoH() {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    return atoms == null ? 0 : atoms.countAtomsNoH();
  }

  /** the number of rows of the atom table, deleted ones included */
  public int getSizeOfAtoms() {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    return atoms == null ? 0 : atoms.size();
  }

  public double[] getXYZ(PartRef atom) {
    return getAtomsTable().getXYZ(atom);
  }

  /** the angle a-b-c at b, in radians */
  public double measureAngle(PartRef a, PartRef b, PartRef c) {
    Atoms atoms = getAtomsTable();
    double[] pa = atoms.getXYZ(a);
    double[] pb = atoms.getXYZ(b);
    double[] pc = atoms.getXYZ(c);
    double[] u = { pa[0] - pb[0], pa[1] - pb[1], pa[2] - pb[2] };
    double[] v = { pc[0] - pb[0], pc[1] - pb[1], pc[2] - pb[2] };
    double cos = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2])
        / Math.sqrt((u[0] * u[0] + u[1] * u[1] + u[2] * u[2]) * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
    return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
  }

  /** the sum of the standard atomic weights of the valid atoms (g/mol) */
  public double getMolecularWeight() {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    double weight = 0.0;
    if (atoms != null) {
      for (int i = 0; i < atoms.size(); i++) {
        if (atoms.isValid(i)) {
          weight += PeriodicTable.getAtomicWeight(atoms.getAtomicNumber(i));
        }
      }
    }
    return weight;
  }

  /**
   * Appends the formula in Hill order (C, H, then the other elements alphabetically; all
   * alphabetically when there is no carbon), e.g. "C2H6O".
   */
  public void getMolecularFormula(StringBuffer formula) {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    if (atoms == null) {
      return;
    }
    TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
    for (int i = 0; i < atoms.size(); i++) {
      if (atoms.isValid(i)) {
        counts.merge(PeriodicTable.getElementSymbol(atoms.getAtomicNumber(i)), 1, Integer::sum);
      }
    }
    List<String> order = new ArrayList<String>();
    if (counts.containsKey("C")) {
      order.add("C");
      if (counts.containsKey("H")) {
        order.add("H");
      }
    }
    for (String element : counts.keySet()) {
      if (!order.contains(element)) {
        order.add(element);
      }
    }
    for (String element : order) {
      formula.append(element);
      int n = counts.get(element);
      if (n > 1) {
        formula.append(n);
      }
    }
  }

  /** the sum of the formal charges of the valid atoms */
  public int getNetCharge() {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    int charge = 0;
    if (atoms != null) {
      IntProperty chrg = atoms.getChrgProperty();
      for (int i = 0; i < atoms.size(); i++) {
        if (atoms.isValid(i)) {
          charge += chrg.getAsInt(i);
        }
      }
    }
    return charge;
  }

  // --- bonding

  /** makes a bond of the type between the two atoms */
  public PartRef bondAtoms(PartRef atom1, PartRef atom2, NameID bondType) {
    PartRef bond = getBondsTable().makeBond(bondType);
    Connectors connectors = getConnectorsTable();
    connectors.connect(atom1, bond, Connectors.ATOM_BOND);
    connectors.connect(atom2, bond, Connectors.ATOM_BOND);
    return bond;
  }

  /** the bond between the atoms; made with the type when there is none */
  public PartRef bondAtomsOnce(PartRef atom1, PartRef atom2, NameID bondType) {
    PartRef bond = getBondsTable().getBondBetween(atom1, atom2);
    return bond != null ? bond : bondAtoms(atom1, atom2, bondType);
  }

  /** sets the type of the bond between the atoms, making the bond when there is none */
  public PartRef setBondTypeOrMakeBond(PartRef atom1, PartRef atom2, NameID bondType) {
    Bonds bonds = getBondsTable();
    PartRef bond = bonds.getBondBetween(atom1, atom2);
    if (bond == null) {
      return bondAtoms(atom1, atom2, bondType);
    }
    bonds.setBondType(bond, bondType);
    return bond;
  }

  // --- selection

  /** the tables whose rows the user selects */
  private List<SamplePart> structureParts() {
    List<SamplePart> parts = new ArrayList<SamplePart>(4);
    for (TableID tid : new TableID[] { DataDictionary.ATOMID, DataDictionary.BONDID, DataDictionary.MOLGROUPID,
        DataDictionary.SUPERGROUPID }) {
      SamplePart part = getSamplePart(tid);
      if (part != null) {
        parts.add(part);
      }
    }
    return parts;
  }

  /** sets the flag on every valid atom, bond, group and supergroup */
  public void setAllSelectionFlag(SelFlag flag) {
    for (SamplePart part : structureParts()) {
      part.setAllSelectionFlag(flag);
    }
  }

  public void clearAllSelectionFlag(SelFlag flag) {
    clearAllSelectionFlag(flag.getSelFlag());
  }

  public void clearAllSelectionFlag(int mask) {
    for (SamplePart part : structureParts()) {
      part.clearAllSelectionFlag(mask);
    }
  }

  public void clearAllSelectionFlag(int mask, Atoms atoms) {
    atoms.clearAllSelectionFlag(mask);
  }

  /** selects (USELECT) every atom, bond, group and supergroup */
  public void selectAll() {
    setAllSelectionFlag(SelFlag.USELECT);
  }

  public void emptySelection() {
    clearAllSelectionFlag(SelFlag.USELECT);
  }

  /** toggles USELECT on every valid atom, bond, group and supergroup */
  public void invertSelection() {
    int mask = SelFlag.USELECT.getSelFlag();
    for (SamplePart part : structureParts()) {
      DFlagProperty dflag = part.getDFlagProperty();
      for (int i = 0; i < part.size(); i++) {
        if (!part.isValid(i)) {
          continue;
        }
        if (dflag.flagIsSet(i, mask)) {
          dflag.clearFlag(i, mask);
        } else {
          dflag.setFlag(i, mask);
        }
      }
    }
  }

  public void selectPartRef(PartRef ref) {
    selectPartRef(ref, SelFlag.USELECT.getSelFlag());
  }

  /** sets the flag bits on the row */
  public void selectPartRef(PartRef ref, int mask) {
    SamplePart part = getSamplePart(ref.getTableID());
    if (part != null) {
      part.selectPart(ref, mask);
    }
  }

  /** the indices of the valid atoms with the flag, followed by -1 */
  public int[] arrayOfSelectedAtomIndices(SelFlag flag, Atoms atoms) {
    List<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < atoms.size(); i++) {
      if (atoms.partIsSelected(i, flag)) {
        indices.add(i);
      }
    }
    indices.add(-1);
    return indices.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * Deletes the atoms and bonds with the flag, the bonds of deleted atoms, and groups and
   * supergroups left without members; then compacts the tables.
   */
  public void deleteSelectedObjects(SelFlag flag) {
    deleteSelectedObjectsCore(flag);
  }

  public void deleteSelectedObjectsCore(SelFlag flag) {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    Bonds bonds = getSamplePart(DataDictionary.BONDID);
    int mask = flag.getSelFlag();
    if (atoms != null) {
      for (int i = 0; i < atoms.size(); i++) {
        if (atoms.isValid(i) && atoms.getDFlagProperty().flagIsSet(i, mask)) {
          PartRef atom = atoms.getPartRef(i);
          if (bonds != null) {
            for (PartRef bond : atoms.getConnectedBonds(atom)) {
              bonds.invalidatePart(bond);
            }
          }
          atoms.invalidatePart(atom);
        }
      }
    }
    if (bonds != null) {
      for (int i = 0; i < bonds.size(); i++) {
        if (bonds.isValid(i) && bonds.getDFlagProperty().flagIsSet(i, mask)) {
          bonds.invalidatePart(bonds.getPartRef(i));
        }
      }
    }
    Groups groups = getSamplePart(DataDictionary.MOLGROUPID);
    if (groups != null) {
      for (int i = 0; i < groups.size(); i++) {
        if (groups.isValid(i) && groups.getGroupAtoms(groups.getPartRef(i)).length == 0) {
          groups.invalidatePart(groups.getPartRef(i));
        }
      }
    }
    Supergroups supergroups = getSamplePart(DataDictionary.SUPERGROUPID);
    if (supergroups != null) {
      for (int i = 0; i < supergroups.size(); i++) {
        if (supergroups.isValid(i) && supergroups.getMemberCount(supergroups.getPartRef(i)) == 0) {
          supergroups.invalidatePart(supergroups.getPartRef(i));
        }
      }
    }
    for (SamplePart part : structureParts()) {
      part.removeInvalid();
    }
  }

  public void deleteSelectedObjectsCore(SelFlag flag, boolean unused) {
    deleteSelectedObjectsCore(flag);
  }

  // --- copy and paste

  /** a full copy: every table with the same part IDs, and the same file state */
  public ChemicalSample copyAll() {
    ChemicalSample copy = new ChemicalSample(m_path, m_fileType);
    copy.m_name = m_name;
    copy.m_version = m_version;
    copy.m_viewTransform.setMatrix(m_viewTransform.getMatrix());
    copyInto(copy, null, false);
    return copy;
  }

  /**
   * A new sample holding the valid atoms with the flag, the bonds between them, the groups and
   * supergroups they belong to and the cell, with the same part IDs. The first argument is
   * not used.
   */
  public ChemicalSample copy(Object unused, SelFlag flag) {
    Set<PartRef> include = new HashSet<PartRef>();
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    Connectors connectors = getSamplePart(DataDictionary.CONNECTORID);
    if (atoms != null) {
      include.addAll(List.of(atoms.getSelectedPartRefs(flag)));
    }
    if (connectors != null) {
      Bonds bonds = getBondsTable();
      Set<PartRef> groups = new HashSet<PartRef>();
      for (PartRef atom : new ArrayList<PartRef>(include)) {
        for (PartRef bond : connectors.getConnectedObjects(atom, DataDictionary.BONDID)) {
          if (include.contains(bonds.getBondedAtom(bond, atom))) {
            include.add(bond);
          }
        }
        groups.addAll(List.of(connectors.getConnectedObjects(atom, DataDictionary.MOLGROUPID)));
      }
      include.addAll(groups);
      for (PartRef group : groups) {
        include.addAll(List.of(connectors.getConnectedObjects(group, DataDictionary.SUPERGROUPID)));
      }
    }
    MDBoxPart box = getSamplePart(DataDictionary.MD_BOXID);
    if (box != null) {
      include.addAll(box.getValidPartRefs());
    }
    ChemicalSample copy = new ChemicalSample(m_path, m_fileType);
    copy.m_name = m_name;
    copyInto(copy, include, false);
    return copy;
  }

  /** pastes a copy of every table of 'other' into this sample, with new part IDs. 'where' is not used. */
  public void paste(Object where, ChemicalSample other) {
    other.copyInto(this, null, true);
  }

  /** pastes 'other' and returns the first group pasted; null when it had no group or is null (not read) */
  public PartRef pasteAndReturnFirstGroupPartRef(ChemicalSample other) {
    if (other == null) {
      return null;
    }
    Map<PartRef, PartRef> map = other.copyInto(this, null, true);
    Groups groups = other.getSamplePart(DataDictionary.MOLGROUPID);
    if (groups == null || groups.size() == 0) {
      return null;
    }
    for (int i = 0; i < groups.size(); i++) {
      PartRef pasted = map.get(groups.getPartRef(i));
      if (pasted != null) {
        return pasted;
      }
    }
    return null;
  }

  /**
   * Copies the rows of every table (all, or those in 'include') into 'target', with their part
   * IDs or, when 'newIDs', with new ones; then the connectors whose both ends were copied.
   * Returns the map from the rows here to the rows made in the target.
   */
  private Map<PartRef, PartRef> copyInto(ChemicalSample target, Set<PartRef> include, boolean newIDs) {
    Map<PartRef, PartRef> map = new HashMap<PartRef, PartRef>();
    for (SamplePart part : m_parts.values()) {
      if (part instanceof Connectors) {
        continue;
      }
      SamplePart to = target.getOrMakeSamplePart(part.getTableID());
      for (int i = 0; i < part.size(); i++) {
        PartRef ref = part.getPartRef(i);
        if (include != null && !include.contains(ref)) {
          continue;
        }
        map.put(ref, to.copyRowFrom(part, i, newIDs ? -1 : ref.getPartIDasInt()));
      }
    }
    Connectors connectors = getSamplePart(DataDictionary.CONNECTORID);
    if (connectors != null) {
      Connectors to = target.getConnectorsTable();
      for (int i = 0; i < connectors.size(); i++) {
        if (!connectors.isValid(i)) {
          continue;
        }
        PartRef p1 = map.get(connectors.getPart1(i));
        PartRef p2 = map.get(connectors.getPart2(i));
        if (p1 != null && p2 != null) {
          to.connect(p1, p2, connectors.getKind(i));
        }
      }
    }
    return map;
  }

  // --- editing state; this model keeps no views, so the view caches have nobody to tell

  /** marks that a beautify command is running */
  public void setBeautifying(boolean beautifying) {
    m_beautifying = beautifying;
  }

  public boolean isBeautifying() {
    return m_beautifying;
  }

  /** marks that views must rebuild their vertices and visibility caches */
  public void setNeedsNewVerticesAndVisibleCaches(boolean needs) {
    m_needsNewVertices = needs;
  }

  public boolean needsNewVerticesAndVisibleCaches() {
    return m_needsNewVertices;
  }

  /** tells views that the selection changed; there are none in this model */
  public void fireSelectionChanged() {
  }

  // --- structure counts

  /** the number of valid atoms of the atomic number; 0 counts every atom */
  public Integer atomCount(Integer atomicNumber) {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    int n = 0;
    if (atoms != null) {
      for (int i = 0; i < atoms.size(); i++) {
        if (atoms.isValid(i) && (atomicNumber == 0 || atoms.getAtomicNumber(i) == atomicNumber)) {
          n++;
        }
      }
    }
    return n;
  }

  /** the number of valid bonds whose type has the code (BondType.getBondTypeAsInt); 8 counts every bond */
  public Integer bondCount(Integer bondTypeCode) {
    Bonds bonds = getSamplePart(DataDictionary.BONDID);
    int n = 0;
    if (bonds != null) {
      for (int i = 0; i < bonds.size(); i++) {
        if (bonds.isValid(i)
            && (bondTypeCode == 8 || BondType.getBondTypeAsInt(bonds.getTypeProperty().getNameID(i)) == bondTypeCode)) {
          n++;
        }
      }
    }
    return n;
  }

  /** the number of hydrogen-bond donors (hydrogens on N, O or F, as in Lipinski's rule); the argument is not used */
  public Integer countHBondDonors(String unused) {
    Atoms atoms = getAtomsTable();
    int n = 0;
    for (int i = 0; i < atoms.size(); i++) {
      if (atoms.isValid(i) && atoms.getAtomicNumber(i) == 1
          && HBondDonorAcceptorTypeList.getType(atoms, atoms.getPartRef(i)) == HBondDonorAcceptorTypeList.DONOR) {
        n++;
      }
    }
    return n;
  }

  /** the number of hydrogen-bond acceptors (N and O atoms, as in Lipinski's rule); the argument is not used */
  public Integer countHBondAcceptors(String unused) {
    Atoms atoms = getAtomsTable();
    int n = 0;
    for (int i = 0; i < atoms.size(); i++) {
      int anum = atoms.getAtomicNumber(i);
      if (atoms.isValid(i) && (anum == 7 || anum == 8)) {
        n++;
      }
    }
    return n;
  }

  /** true when every valid atom has the same z (within 0.01 angstrom): a 2D drawing */
  public boolean is2DinZ() {
    Atoms atoms = getSamplePart(DataDictionary.ATOMID);
    if (atoms == null) {
      return false;
    }
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (int i = 0; i < atoms.size(); i++) {
      if (atoms.isValid(i)) {
        double z = atoms.getXYZ(i)[2];
        min = Math.min(min, z);
        max = Math.max(max, z);
      }
    }
    return min <= max && max - min < 0.01;
  }

  /**
   * Sets the flag on every valid atom and bond of the molecule (bonded fragment) holding the
   * atom; the last argument is not used.
   */
  public void flagFragment(PartRef atom, SelFlag flag, Object unused) {
    AtomNeighborMap neighborMap = getConnectorsTable().getAtomList(null);
    DFlagProperty atomFlags = getAtomsTable().getDFlagProperty();
    DFlagProperty bondFlags = getBondsTable().getDFlagProperty();
    Set<PartRef> reached = new HashSet<PartRef>();
    List<PartRef> todo = new ArrayList<PartRef>();
    reached.add(atom);
    todo.add(atom);
    while (!todo.isEmpty()) {
      PartRef current = todo.remove(todo.size() - 1);
      atomFlags.setSelectionFlag(current, flag);
      AtomBondPairList neighbors = neighborMap.get(current);
      if (neighbors == null) {
        continue;
      }
      for (AtomBondPair pair : neighbors) {
        bondFlags.setSelectionFlag(pair.getBondPartRef(), flag);
        if (reached.add(pair.getAtomPartRef())) {
          todo.add(pair.getAtomPartRef());
        }
      }
    }
  }

  // --- geometry

  /** the geometry label tables */
  private List<GeometryLabel> labelTables() {
    List<GeometryLabel> tables = new ArrayList<GeometryLabel>(3);
    for (TableID tid : new TableID[] { DataDictionary.ATOMDISTANCEID, DataDictionary.BONDANGLEID,
        DataDictionary.DIHEDRALID }) {
      SamplePart part = getSamplePart(tid);
      if (part instanceof GeometryLabel) {
        tables.add((GeometryLabel) part);
      }
    }
    return tables;
  }

  /** true when a distance, angle or dihedral label is locked */
  public boolean geomIsLocked() {
    for (GeometryLabel labels : labelTables()) {
      for (int i = 0; i < labels.size(); i++) {
        if (labels.isValid(i) && labels.isLocked(labels.getPartRef(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when moving the atoms with the move flag, together with the first 'count' parts of
   * 'parts', would change a locked label: some of its atoms move and some do not.
   */
  public boolean moveAdjustsLock(int count, PartRef[] parts, int moveFlag) {
    Set<PartRef> alsoMoving = new HashSet<PartRef>();
    for (int i = 0; i < count && parts != null && i < parts.length; i++) {
      alsoMoving.add(parts[i]);
    }
    Atoms atoms = getAtomsTable();
    DFlagProperty dflag = atoms.getDFlagProperty();
    Connectors connectors = getConnectorsTable();
    for (GeometryLabel labels : labelTables()) {
      for (int i = 0; i < labels.size(); i++) {
        PartRef label = labels.getPartRef(i);
        if (!labels.isValid(i) || !labels.isLocked(label)) {
          continue;
        }
        int moving = 0;
        PartRef[] labelAtoms = connectors.getConnectedObjects(label, DataDictionary.ATOMID);
        for (PartRef atom : labelAtoms) {
          if (alsoMoving.contains(atom) || dflag.flagIsSet(atom, moveFlag)) {
            moving++;
          }
        }
        if (moving > 0 && moving < labelAtoms.length) {
          return true;
        }
      }
    }
    return false;
  }

  /** rotates the valid atoms with the flag by 'angle' (radians, right-handed) about 'axis' through 'point' */
  public void frotate(int flag, double angle, double[] axis, double[] point) {
    double[][] t = new double[4][4];
    if (!Cmu.getRotXform(t, angle, axis, point)) {
      return;
    }
    Atoms atoms = getAtomsTable();
    XYZProperty xyz = atoms.getXYZProperty();
    DFlagProperty dflag = atoms.getDFlagProperty();
    for (int i = 0; i < atoms.size(); i++) {
      if (atoms.isValid(i) && dflag.flagIsSet(i, flag)) {
        double[] p = xyz.getXYZ(i);
        Cmu.RTSPoint(p, t, p);
        xyz.setXYZ(i, p);
      }
    }
  }

  /**
   * Writes the position of a part into 'xyz': an atom's coordinates (from the lent coordinate
   * array), or the middle of a bond. Returns 0, or -1 when the part has no position.
   */
  public int getPartXYZPosition(PartRef part, double[] xyz, AtomNeighborMap neighborMap, BondMap bondMap,
      IDSampleProperty atomIDs, HotDoubles atomXYZ) {
    if (part.isTable(DataDictionary.ATOMID)) {
      int i = atomIDs.IDtoIndex(part);
      if (i < 0 || !atomIDs.isValid(i) || (atomXYZ.m_bitsLockedValid[i] & SampleProperty.VALID) == 0) {
        return -1;
      }
      System.arraycopy(atomXYZ.hotDoubles, i * 3, xyz, 0, 3);
      return 0;
    }
    if (part.isTable(DataDictionary.BONDID)) {
      PartRef[] ends = bondMap == null ? null : bondMap.getBondEnds(part);
      double[] a = new double[3];
      double[] b = new double[3];
      if (ends == null || getPartXYZPosition(ends[0], a, neighborMap, bondMap, atomIDs, atomXYZ) < 0
          || getPartXYZPosition(ends[1], b, neighborMap, bondMap, atomIDs, atomXYZ) < 0) {
        return -1;
      }
      for (int k = 0; k < 3; k++) {
        xyz[k] = 0.5 * (a[k] + b[k]);
      }
      return 0;
    }
    return -1;
  }

  /** the geometric centre of the valid atoms with USELECT */
  public double[] getCenterOfSelectedAtoms() {
    Atoms atoms = getAtomsTable();
    List<PartRef> selected = atoms.getSelectedPartRefs();
    double[] center = new double[3];
    for (PartRef atom : selected) {
      double[] xyz = atoms.getAtomXYZ(atom);
      for (int k = 0; k < 3; k++) {
        center[k] += xyz[k] / selected.size();
      }
    }
    return center;
  }

  // --- the AutoDock Vina search box (table autodock_box)

  public boolean isAutoDockBoxDefined() {
    SamplePart box = getSamplePart("autodock_box");
    return box != null && box.countValid() > 0;
  }

  public double[] getAutoDockBoxCenter() {
    return autoDockBoxValue("box_center");
  }

  public double[] getAutoDockBoxSize() {
    return autoDockBoxValue("box_size");
  }

  private double[] autoDockBoxValue(String property) {
    SamplePart box = getSamplePart("autodock_box");
    for (int i = 0; i < box.size(); i++) {
      if (box.isValid(i)) {
        return ((DoubleProperty) box.getProperty(property)).getAsDoubles(i);
      }
    }
    return null;
  }

  /**
   * Sets the distance (angstrom), angle or dihedral (degrees) of 2, 3 or 4 atoms to 'value' by moving the side of
   * the molecule at the second atom (distance) or the third (angle, dihedral): the atoms reached from it without
   * passing the atom before it; only the last atom when the atoms are in one ring. The label table names what is
   * measured, as the atom count does.
   */
  public void adjustGeom(TableID labelType, PartRef[] atoms, double value) {
    Atoms table = getAtomsTable();
    int n = atoms.length;
    PartRef start = atoms[n == 2 ? 1 : 2];
    PartRef exclude = atoms[n == 2 ? 0 : 1];
    Set<PartRef> side = new HashSet<PartRef>(List.of(start));
    AtomNeighborMap neighborMap = getConnectorsTable().getAtomList(null);
    List<PartRef> todo = new ArrayList<PartRef>(side);
    while (!todo.isEmpty()) {
      AtomBondPairList neighbors = neighborMap.get(todo.remove(todo.size() - 1));
      for (int i = 0; neighbors != null && i < neighbors.size(); i++) {
        PartRef next = neighbors.get(i).getAtomPartRef();
        if (!next.equals(exclude) && side.add(next)) {
          todo.add(next);
        }
      }
    }
    if (side.contains(atoms[0])) {
      side = new HashSet<PartRef>(List.of(atoms[n - 1]));
    }
    double[] a = table.getXYZ(exclude);
    double[] b = table.getXYZ(start);
    if (n == 2) {
      double d = Cmu.pDist(a, b);
      for (PartRef atom : side) {
        double[] p = table.getXYZ(atom);
        table.setAtomXYZ(atom, new double[] { p[0] + (b[0] - a[0]) / d * (value - d),
            p[1] + (b[1] - a[1]) / d * (value - d), p[2] + (b[2] - a[2]) / d * (value - d) });
      }
      return;
    }
    double[] axis = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
    double[] point = b;
    if (n == 3) {
      double[] first = table.getXYZ(atoms[0]);
      double[] u = { first[0] - a[0], first[1] - a[1], first[2] - a[2] };
      axis = new double[] { u[1] * axis[2] - u[2] * axis[1], u[2] * axis[0] - u[0] * axis[2],
          u[0] * axis[1] - u[1] * axis[0] };
      point = a;
    }
    clearAllSelectionFlag(SelFlag.TSELECT1);
    for (PartRef atom : side) {
      table.selectPart(atom, SelFlag.TSELECT1.getSelFlag());
    }
    double delta = Math.toRadians(value - measure(atoms));
    frotate(SelFlag.TSELECT1.getSelFlag(), delta, axis, point);
    if (Math.abs(Math.IEEEremainder(Math.toRadians(value - measure(atoms)), 2 * Math.PI)) > 1e-6) {
      frotate(SelFlag.TSELECT1.getSelFlag(), -2 * delta, axis, point);
    }
    clearAllSelectionFlag(SelFlag.TSELECT1);
  }

  /** the angle (3 atoms) or dihedral (4 atoms) in degrees */
  private double measure(PartRef[] atoms) {
    Atoms table = getAtomsTable();
    if (atoms.length == 3) {
      return Math.toDegrees(measureAngle(atoms[0], atoms[1], atoms[2]));
    }
    return Math.toDegrees(Cmu.diheAngle(table.getXYZ(atoms[0]), table.getXYZ(atoms[1]), table.getXYZ(atoms[2]),
        table.getXYZ(atoms[3])));
  }

  @Override
  public String toString() {
    return "ChemicalSample " + m_name + " " + m_parts.values();
  }
}

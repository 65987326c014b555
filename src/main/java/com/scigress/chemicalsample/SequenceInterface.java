package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The residue sequence of a sample: its amino acid and nucleic acid groups by model, chain, sequence number and
 * insertion code (in table order, the order a PDB file listed them, where these are the same), each with its one-letter
 * code ('*' when the group has none).
 */
public class SequenceInterface {
  private final ChemicalSample m_chemicalSample;
  private final ResidueList m_residues = new ResidueList();

  public SequenceInterface(ChemicalSample chemicalSample) {
    m_chemicalSample = chemicalSample;
  }

  public ChemicalSample getChemicalSample() {
    return m_chemicalSample;
  }

  /** (re)reads the residues from the sample's groups */
  public void initialize() {
    m_residues.clear();
    Groups groups = m_chemicalSample.getGroups();
    NameProperty type = (NameProperty) groups.getOrMakeProperty("GroupType");
    StringProperty pdbName = (StringProperty) groups.getOrMakeProperty("PDBName");
    StringProperty chain = (StringProperty) groups.getOrMakeProperty("Chain");
    IntProperty model = (IntProperty) groups.getOrMakeProperty("ModelNumber");
    IntProperty seqNum = (IntProperty) groups.getOrMakeProperty("Seqnum");
    StringProperty iCode = (StringProperty) groups.getOrMakeProperty("iCode");
    StringProperty aaCode = (StringProperty) groups.getOrMakeProperty("AAcode");
    for (int i = 0; i < groups.size(); i++) {
      if (!groups.isValid(i) || (type.getNameID(i) != GroupType.AA && type.getNameID(i) != GroupType.NA)) {
        continue;
      }
      PartRef group = groups.getPartRef(i);
      String name = pdbName.isValid(i) ? pdbName.getAsString(i) : groups.getGroupName(group);
      String code = aaCode.isValid(i) && !aaCode.getAsString(i).isEmpty() ? aaCode.getAsString(i).substring(0, 1) : "*";
      m_residues.add(new Residue(group, name, text(chain, i), model.isValid(i) ? model.getAsInt(i) : 0,
          seqNum.isValid(i) ? seqNum.getAsInt(i) : 0, text(iCode, i), code));
    }
    // a replacement residue is pasted at the end of the table
    m_residues.sort(Comparator.comparingInt(Residue::getModel).thenComparing(Residue::getChain)
        .thenComparingInt(Residue::getSequenceNumber).thenComparing(Residue::getInsCode));
  }

  private static String text(StringProperty property, int index) {
    return property.isValid(index) && !property.getAsString(index).isEmpty() ? property.getAsString(index) : " ";
  }

  public int size() {
    return m_residues.size();
  }

  public Residue get(int index) {
    return m_residues.get(index);
  }

  /**
   * Replaces each residue whose group is selected (USELECT) by a copy of the one-group sample: the copy is laid onto
   * the residue, takes its chain, model, sequence number and insertion code, and is selected; then the sequence is
   * read again.
   */
  public void replaceSelected(ChemicalSample singleGroup) {
    Groups groups = m_chemicalSample.getGroups();
    SuperimposeEngine engine = new SuperimposeEngine();
    for (Residue residue : new ArrayList<Residue>(m_residues)) {
      PartRef old = residue.getGroupPartRef();
      if (!groups.isValid(old) || !groups.getDFlagProperty().flagIsSet(old, SelFlag.USELECT.getSelFlag())) {
        continue;
      }
      PartRef pasted = m_chemicalSample.pasteAndReturnFirstGroupPartRef(singleGroup);
      if (pasted == null) {
        return;
      }
      for (String name : new String[] { "Chain", "ModelNumber", "Seqnum", "iCode" }) {
        SampleProperty property = groups.getProperty(name);
        if (property != null && property.isValid(old)) {
          property.put(pasted, property.getAsString(old));
        }
      }
      superimposeAndReplaceResidue(pasted, residue, old, groups, engine);
      groups.selectObjectsInGroup(pasted, SelFlag.USELECT, null);
    }
    initialize();
  }

  /**
   * Lays the pasted residue onto the residue it replaces and puts it in its place: the fit is over the backbone atoms
   * N, CA and C the two share by name (over all atoms they share by name when fewer than three); each bond from the old
   * residue to an atom outside it is made again from the new atom of the same name, which gives up for it one of its
   * atoms that the old residue had no name for (an OXT, a second H on N) with the hydrogens on that atom; the new group
   * joins the supergroups of the old one, and the old residue's atoms are deleted.
   */
  public void superimposeAndReplaceResidue(PartRef pasted, Residue residue, PartRef oldGroup, Groups groups,
      SuperimposeEngine engine) {
    Atoms atoms = m_chemicalSample.getAtomsTable();
    Bonds bonds = m_chemicalSample.getBondsTable();
    Connectors connectors = m_chemicalSample.getConnectorsTable();
    PartRef[] oldAtoms = groups.getGroupAtomsInOrder(oldGroup);
    PartRef[] newAtoms = groups.getGroupAtomsInOrder(pasted);
    Set<PartRef> oldSet = new HashSet<PartRef>(List.of(oldAtoms));
    Set<PartRef> newSet = new HashSet<PartRef>(List.of(newAtoms));
    Map<String, PartRef> oldByName = byName(oldAtoms);
    Map<String, PartRef> newByName = byName(newAtoms);

    // fit
    List<String> shared = new ArrayList<String>();
    for (String name : new String[] { "N", "CA", "C" }) {
      if (oldByName.containsKey(name) && newByName.containsKey(name)) {
        shared.add(name);
      }
    }
    if (shared.size() < 3) {
      shared.clear();
      for (String name : newByName.keySet()) {
        if (oldByName.containsKey(name)) {
          shared.add(name);
        }
      }
    }
    if (!shared.isEmpty()) {
      double[][] moving = new double[shared.size()][];
      double[][] target = new double[shared.size()][];
      for (int i = 0; i < shared.size(); i++) {
        moving[i] = atoms.getAtomXYZ(newByName.get(shared.get(i)));
        target[i] = atoms.getAtomXYZ(oldByName.get(shared.get(i)));
      }
      engine.fit(moving, target);
      for (PartRef atom : newAtoms) {
        atoms.setAtomXYZ(atom, engine.transform(atoms.getAtomXYZ(atom)));
      }
    }

    // bonds to the rest of the sample
    m_chemicalSample.clearAllSelectionFlag(SelFlag.TSELECT1);
    DFlagProperty atomFlags = atoms.getDFlagProperty();
    for (PartRef oldAtom : oldAtoms) {
      PartRef newAtom = newByName.get(name(oldAtom));
      for (PartRef bond : atoms.getConnectedBonds(oldAtom)) {
        PartRef outside = bonds.getBondedAtom(bond, oldAtom);
        if (newAtom == null || outside == null || oldSet.contains(outside) || newSet.contains(outside)) {
          continue;
        }
        m_chemicalSample.bondAtoms(newAtom, outside, bonds.getBondType(bond));
        PartRef leaving = null;
        for (PartRef neighbour : atoms.getBondedAtoms(newAtom)) {
          if (newSet.contains(neighbour) && !oldByName.containsKey(name(neighbour))
              && !atomFlags.flagIsSet(neighbour, SelFlag.TSELECT1.getSelFlag())) {
            leaving = neighbour;
          }
        }
        if (leaving != null) {
          atomFlags.setSelectionFlag(leaving, SelFlag.TSELECT1);
          for (PartRef h : atoms.getBondedAtoms(leaving)) {
            if (h != newAtom && atoms.getAtomicNumber(h) == 1) {
              atomFlags.setSelectionFlag(h, SelFlag.TSELECT1);
            }
          }
        }
      }
    }
    for (PartRef supergroup : connectors.getConnectedObjects(oldGroup, DataDictionary.SUPERGROUPID)) {
      connectors.connect(supergroup, pasted, Connectors.PARENT_CHILD);
    }
    groups.selectAtomsInGroup(oldGroup, SelFlag.TSELECT1, null);
    m_chemicalSample.deleteSelectedObjects(SelFlag.TSELECT1);
  }

  private Map<String, PartRef> byName(PartRef[] atoms) {
    Map<String, PartRef> map = new LinkedHashMap<String, PartRef>();
    for (PartRef atom : atoms) {
      String name = name(atom);
      if (name != null) {
        map.putIfAbsent(name, atom);
      }
    }
    return map;
  }

  /** the atom's PDB name, trimmed and in upper case; null when it has none */
  private String name(PartRef atom) {
    String name = ((StringProperty) m_chemicalSample.getAtomsTable().getOrMakeProperty("name")).getAsString(atom);
    return name == null || name.isBlank() ? null : name.trim().toUpperCase();
  }

  /** the one-letter codes of the residues, in order */
  public String getSeqString() {
    StringBuilder sb = new StringBuilder(m_residues.size());
    for (Residue residue : m_residues) {
      sb.append(residue.getAACode());
    }
    return sb.toString();
  }
}

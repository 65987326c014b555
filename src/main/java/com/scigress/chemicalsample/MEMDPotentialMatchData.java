/*
 * Keeps library matches in the "me_md_potential_match" table, one row per supergroup or pair of
 * supergroups and per kind (intermolecular or not). setMatchData looks up an existing row with
 * getMatchedData and adds one only when none is found, then fills every column at that row's
 * index. getMatchData reads the same columns back into a LibraryMatch. The match map is flattened
 * to text by encode, and decode parses it back.
 */
package com.scigress.chemicalsample;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "me_md_potential_match" table: one row for each MD-ME potential library match (LibraryMatch)
 * of a supergroup (intramolecular) or a pair of supergroups (intermolecular). The supergroups are
 * kept by part ID in "supergroup1" and "supergroup2" (0 for a single supergroup); the matches as
 * text, "function-id atom-id ... : value ... ;" for each atom combination ("-" for no values).
 */
public class MEMDPotentialMatchData extends SamplePart {
  static final TableID TABLE_ID = DataDictionary.getInstance().getTableID("me_md_potential_match");

  public MEMDPotentialMatchData(ChemicalSample chemicalSample) {
    super(TABLE_ID, chemicalSample);
  }

  /** stores the match of the supergroups (one or two), replacing the one they had */
  public void setMatchData(LibraryMatch match, PartRef[] supergroups) {
    // Reusing a row found by kind and supergroups (in either order) means storing a match for the
    // same pair again overwrites it instead of adding a second row; supergroups must have at least
    // one element.
    PartRef row = getMatchedData(Boolean.valueOf(match.isIntermolecular()), supergroups);
    if (row == null) {
      row = addNewPart();
    }
    // Rows are addressed by PartRef outside this class, but the property columns are indexed by
    // row position, so each access converts first.
    int index = m_idProperty.IDtoIndex(row);
    ((StringProperty) getOrMakeProperty("library_name")).set(index, match.getLibraryName());
    ((IntProperty) getOrMakeProperty("intermolecular")).set(index, match.isIntermolecular() ? 1 : 0);
    ((IntProperty) getOrMakeProperty("substitution_count")).set(index, match.getSubstitutionCount());
    ((IntProperty) getOrMakeProperty("supergroup1")).set(index, supergroups[0].getPartIDasInt());
    ((IntProperty) getOrMakeProperty("supergroup2")).set(index, supergroups.length > 1 ? supergroups[1].getPartIDasInt() : 0);
    LibraryMatchParams params = match.getParams();
    // getMatchData rebuilds params only when constraint_condition is valid at the row; without
    // params the three numeric columns keep whatever they held.
    if (params != null) {
      ((StringProperty) getOrMakeProperty("constraint_condition")).set(index, params.getConstraintCondition().name());
      ((DoubleProperty) getOrMakeProperty("vdw_scaling_factor")).set(index, params.getVanDerWaalsScalingFactor());
      ((DoubleProperty) getOrMakeProperty("coulomb_scaling_factor")).set(index, params.getCoulombScalingFactor());
      ((IntProperty) getOrMakeProperty("non_bonding_potential")).set(index, params.isNonBondingPotential() ? 1 : 0);
    } else {
      ((StringProperty) getOrMakeProperty("constraint_condition")).set(index, null);
    }
    ((StringProperty) getOrMakeProperty("matches")).set(index, encode(match.getMatches()));
  }

  /** the row of the supergroup, or of the pair (either order), and kind; null when there is none */
  public PartRef getMatchedData(Boolean intermolecular, PartRef[] supergroups) {
    IntProperty inter = (IntProperty) getOrMakeProperty("intermolecular");
    // Linear scan over all m_size slots, skipping rows that are not valid; the first row that
    // matches both kind and supergroups wins.
    for (int i = 0; i < m_size; i++) {
      if (isValid(i) && (inter.getAsInt(i) != 0) == intermolecular.booleanValue() && hasSupergroups(i, supergroups)) {
        return getPartRef(i);
      }
    }
    return null;
  }

  /** the row of the supergroup, or of the pair (either order), of either kind; null when there is none */
  public PartRef getMatchedData(PartRef[] supergroups) {
    // Same scan as above without the kind test, so an intermolecular row and another row for the
    // same supergroups are not told apart; the lower index is returned.
    for (int i = 0; i < m_size; i++) {
      if (isValid(i) && hasSupergroups(i, supergroups)) {
        return getPartRef(i);
      }
    }
    return null;
  }

  /** the match kept in the row */
  public LibraryMatch getMatchData(PartRef row) {
    int index = m_idProperty.IDtoIndex(row);
    boolean intermolecular = ((IntProperty) getOrMakeProperty("intermolecular")).getAsInt(index) != 0;
    StringProperty condition = (StringProperty) getOrMakeProperty("constraint_condition");
    LibraryMatchParams params = null;
    if (condition.isValid(index)) {
      // The enum is restored from the name() that setMatchData wrote.
      params = new LibraryMatchParams(LibraryMatchParams.ConstraintCondition.valueOf(condition.getAsString(index)),
          ((DoubleProperty) getOrMakeProperty("vdw_scaling_factor")).getAsDouble(index),
          ((DoubleProperty) getOrMakeProperty("coulomb_scaling_factor")).getAsDouble(index),
          ((IntProperty) getOrMakeProperty("non_bonding_potential")).getAsInt(index) != 0);
    }
    return new LibraryMatch(((StringProperty) getOrMakeProperty("library_name")).getAsString(index),
        decode(((StringProperty) getOrMakeProperty("matches")).getAsString(index)), params,
        ((IntProperty) getOrMakeProperty("substitution_count")).getAsInt(index), intermolecular);
  }

  private boolean hasSupergroups(int index, PartRef[] supergroups) {
    int[] kept = { ((IntProperty) getOrMakeProperty("supergroup1")).getAsInt(index),
        ((IntProperty) getOrMakeProperty("supergroup2")).getAsInt(index) };
    // A single supergroup is compared as the pair (id, 0), matching how setMatchData stores
    // supergroup2 as 0.
    int a = supergroups[0].getPartIDasInt();
    int b = supergroups.length > 1 ? supergroups[1].getPartIDasInt() : 0;
    // Order does not matter: supergroups [3, 9] match a row kept as {9, 3}; a single [7] matches
    // {7, 0}.
    return (kept[0] == a && kept[1] == b) || (kept[0] == b && kept[1] == a);
  }

  private static String encode(Map<Integer, Map<int[], double[]>> matches) {
    StringBuilder text = new StringBuilder();
    // Each atom combination becomes one entry "function atoms : values ;", e.g. function 4, atoms
    // [1, 2], values [0.5] gives "4 1 2 : 0.5 ;", and null values give "4 1 2 : - ;".
    for (Map.Entry<Integer, Map<int[], double[]>> function : matches.entrySet()) {
      for (Map.Entry<int[], double[]> combination : function.getValue().entrySet()) {
        text.append(function.getKey());
        for (int atom : combination.getKey()) {
          text.append(' ').append(atom);
        }
        text.append(" :");
        if (combination.getValue() == null) {
          text.append(" -");
        } else {
          for (double value : combination.getValue()) {
            text.append(' ').append(value);
          }
        }
        text.append(" ; ");
      }
    }
    // trim drops the space after the final ";", so the text ends in ";".
    return text.toString().trim();
  }

  private static Map<Integer, Map<int[], double[]>> decode(String text) {
    Map<Integer, Map<int[], double[]>> matches = new LinkedHashMap<Integer, Map<int[], double[]>>();
    if (text == null) {
      return matches;
    }
    // Splitting on ";" leaves a blank piece after the last entry; it is skipped below.
    for (String combination : text.split(";")) {
      if (combination.isBlank()) {
        continue;
      }
      String[] sides = combination.split(":");
      // The first token before ":" is the function id and the rest are atom ids, so ids has one
      // element fewer than atoms.
      String[] atoms = sides[0].trim().split("\\s+");
      String[] values = sides[1].trim().split("\\s+");
      int[] ids = new int[atoms.length - 1];
      for (int k = 1; k < atoms.length; k++) {
        ids[k - 1] = Integer.parseInt(atoms[k]);
      }
      double[] numbers = null;
      if (!values[0].equals("-")) {
        numbers = new double[values.length];
        for (int k = 0; k < values.length; k++) {
          numbers[k] = Double.parseDouble(values[k]);
        }
      }
      // LinkedHashMaps keep the text order, so decoding what encode wrote yields entries in the
      // same order; int[] keys hash by identity, so entries are reached by iterating, not by get
      // with a new array.
      matches.computeIfAbsent(Integer.valueOf(atoms[0]), f -> new LinkedHashMap<int[], double[]>()).put(ids, numbers);
    }
    return matches;
  }
}

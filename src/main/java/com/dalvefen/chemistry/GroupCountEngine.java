/*
 * Counts functional groups in a chemical sample by walking its atom and bond tables. For a named
 * group, count visits every atom of the key element and gets its bonds through the connectors
 * table. It then inspects the atoms at the other ends, and sometimes their own bonds, adding one
 * for each atom whose neighbourhood matches that group's pattern. init must run before any lookup
 * to cache the tables and properties: count calls it on every call, and isSecondaryAmine calls it
 * only when nothing is cached yet. Groups seen from both ends of a symmetric bond are halved at
 * the end, and an unknown name is logged and yields zero.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance is bound to one ChemicalSample, and init overwrites every cached field below on
 * each count call, so concurrent calls on the same instance would overwrite each other's tables
 * and sizes.
 */
public class GroupCountEngine {

	/**
	 * Written to only when count receives a group name it has no branch for.
	 */
	private static Logger m_log = LogManager.getLogger(ChemicalSample.class);

	/**
	 * Source of every table and property below; set once by the constructor and read again by each
	 * init call.
	 */
	ChemicalSample chemSamp = null;
	
	/**
	 * The connectors table links an atom to its bonds when queried with DataDictionary.BONDID, and
	 * a bond to its atoms when queried with DataDictionary.ATOMID; every pattern below walks the
	 * graph through it.
	 */
	Atoms atoms = null;
	Bonds bonds = null;
	Connectors connectors = null;

	IDSampleProperty atomIDs = null;
	IDSampleProperty bondIDs = null;

	/**
	 * Atomic numbers per atom; the code tests 1 (H), 6 (C), 7 (N), 8 (O) and 16 (S), and reads
	 * them both by index i and by PartRef.
	 */
	IntProperty anums = null;
	IntProperty aromatic = null; // 1 if bond is in aromatic ring
	/**
	 * Bond flag where 1 marks a ring bond; read by the cyclic_alcohol and alkene_cyclic patterns.
	 */
	IntProperty ring = null;
	/**
	 * Formal charge per atom: -1 marks an anionic oxygen in carboxyl, carboxylate, amide and
	 * nitro, and +1 marks a charged nitrogen in guanidine.
	 */
	IntProperty chrg = null;

	NameProperty confs = null;
	/**
	 * Bond order of each bond, compared by name id against BondType.Single, Double and Triple.
	 */
	NameProperty bondTypes = null;

	/**
	 * Cached by init; every atom loop runs over indices 0 to atomSize - 1, so a stale value would
	 * skip or overrun atoms.
	 */
	int atomSize = 0;
	int bondSize = 0;

	/**
	 * Only stores the sample; no table is read until init runs, so constructing the engine costs
	 * nothing.
	 */
	public GroupCountEngine(ChemicalSample chemSamp) {

		this.chemSamp = chemSamp;

	}

	/**
	 * Looks up the three tables, the two ID properties and the atom and bond properties that the
	 * patterns read, then caches the table sizes. Every other method depends on these fields being
	 * non-null, so init must precede any lookup.
	 */
	void init() {
		
		atoms = (Atoms) chemSamp.getAtomsTable();
		bonds = (Bonds) chemSamp.getBondsTable();
		connectors = (Connectors) chemSamp.getConnectorsTable();
		
		atomIDs = atoms.getIDProperty();
		bondIDs = bonds.getIDProperty();

		aromatic = (IntProperty) bonds.getProperty("aromatic");
		ring = (IntProperty) bonds.getProperty("ring");

		// When either bond flag is absent, a configuration check is run over the sample and both
		// properties are fetched again. Without this, the aromatic and ring tests in the patterns
		// below would have no property to read.
		if (aromatic == null || ring == null) {
			
			CheckConfigurationEngine ce = new CheckConfigurationEngine();
			ce.checkConfiguration(chemSamp, SelFlag.USELECT, true);
			aromatic = (IntProperty) bonds.getProperty("aromatic");
			ring = (IntProperty) bonds.getProperty("ring");
			
		}

		anums = atoms.getAnumProperty();
		chrg = atoms.getChrgProperty();

		bondTypes = (NameProperty) bonds.getProperty("type");

		atomSize = atoms.size();
		bondSize = bonds.size();

	}

	/**
	 * Returns how many instances of the named group the sample holds, choosing one pattern by
	 * exact, case-sensitive string match. A null group throws NullPointerException at the first
	 * equals call, and a name with no branch returns 0. Each pattern starts from atoms of one
	 * element with a fixed bond count, where hydrogens count as bonds. It then classifies the
	 * neighbours reached through bonds.getBondedAtom.
	 */
	public int count(String group) {

		int count = 0;

		// Re-running init on every call makes each count see the sample's current tables and sizes
		// rather than those of an earlier call.
		init();

		if (group.equals("methyl")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					// Four bonds means a saturated carbon. Hydrogens are counted among the
					// neighbours, so the bond count includes them.
					if (connectedBonds.length == 4) {

						int numHs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							if (anums.getAsInt(otherAtom) == 1) {

								numHs++;

							}

						}

						// Three or more hydrogens qualifies, so methane counts once, and ethane
						// counts twice: each carbon has three H plus the other C.
						if (numHs >= 3) {

							count++;

						}

					}

				}

			}

		} else if (group.equals("methylene")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 4) {

						int numHs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							if (anums.getAsInt(otherAtom) == 1) {

								numHs++;

							}

						}

						// Exactly two hydrogens: in propane only the middle carbon (two H, two C)
						// matches, giving 1.
						if (numHs == 2) {

							count++;

						}

					}

				}

			}

		} else if (group.equals("aldehyde")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					// The aldehyde carbon has three bonds. In acetaldehyde these are CH3, H and
					// the double bond to O, giving numHs 1 and numDoubleBondedOs 1, so it counts.
					if (connectedBonds.length == 3) {

						int numHs = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

							else if (otherAnum == 8 && bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
								numDoubleBondedOs++;

						}

						// Formaldehyde also passes, with two H. A singly bonded oxygen is not
						// tallied, so only the double-bonded O decides.
						if (numHs >= 1 && numDoubleBondedOs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("hydroxyl")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 8) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					// Hydroxyl oxygen: two bonds, exactly one to H and one to a carbon that itself
					// has four bonds.
					if (connectedBonds.length == 2) {

						int numHs = 0;
						int numCs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

							else if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								// Only a four-bond carbon is tallied, so phenol's O (on a
								// three-bond ring carbon) and water (no carbon) fail the test
								// below.
								if (bondsToC.length == 4)
									numCs++;

							}

						}

						// Ethanol's oxygen has one H and a CH2 with four bonds, so it counts.
						if (numHs == 1 && numCs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("phenol")) {

			// Same aromatic bond flag that init caches in the aromatic field, fetched again from
			// the bonds table.
			IntProperty aromaticProperty = (IntProperty) bonds.getProperty("aromatic");

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 8) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numHs = 0;
						int numAromaticBonds = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

							else if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								// Only carbons with at least three bonds are examined. Every bond
								// of that carbon is checked against the aromatic flag, the C–O
								// bond included.
								if (bondsToC.length >= 3) { // the carbon
															// connected
															// oxygen

									for (int b = 0; b < bondsToC.length; b++) {

										if (aromaticProperty.getAsInt(bondsToC[b]) == 1)
											numAromaticBonds++;

									}

								}

							}

						}

						// In phenol the ipso carbon has two aromatic ring bonds, so
						// numAromaticBonds is 2 and the O–H counts. A single aromatic bond
						// anywhere on the carbon is enough.
						if (numHs == 1 && numAromaticBonds >= 1)
							count++;

					}

				}

			}

		} else if (group.equals("cyclic_alcohol")) {

			// Cyclic alcohol: an O–H oxygen whose carbon lies on at least one ring bond but on no
			// aromatic bond.
			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 8) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numHsOnO = 0;
						int numAromaticBondsOnC = 0;
						int numRingBondsOnC = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHsOnO++;

							else if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								if (bondsToC.length >= 3) {

									for (int b = 0; b < bondsToC.length; b++) {

										// Both tallies run over all bonds of the carbon, so a
										// carbon with ring bonds that is also aromatic is rejected
										// by the aromatic count.
										if (aromatic.getAsInt(bondsToC[b]) == 1)
											numAromaticBondsOnC++;
										if (ring.getAsInt(bondsToC[b]) == 1)
											numRingBondsOnC++;

									}

								}

							}

						}

						// Cyclohexanol's carbon has two ring C–C bonds, the non-ring C–O and an H:
						// ring count 2 and aromatic count 0, so it counts. Phenol is excluded by
						// its aromatic bonds.
						if (numHsOnO == 1 && numRingBondsOnC > 0 && numAromaticBondsOnC == 0)
							count++;

					}

				}

			}

		} else if (group.equals("ether")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 8) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numHs = 0;
						int numCsp3s = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

							else if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								// An ether needs two four-bond carbons on the oxygen; a three-bond
								// carbon, as in an ester or aryl ether, is not tallied.
								if (bondsToC.length == 4) { // the carbon
															// connected to
															// oxygen
															// is sp3
															// carbon

									numCsp3s++;

								}

							}

						}

						// Dimethyl ether's O has two CH3 groups and no H, so it counts. Methanol
						// fails because numHs is 1.
						if (numHs == 0 && numCsp3s == 2)
							count++;

					}

				}

			}

		} else if (group.equals("water")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 8) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numHs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

						}

						// Any two-bond oxygen with two hydrogens counts, one per water molecule.
						if (numHs == 2)
							count++;

					}

				}

			}

		} else if (group.equals("sulfide")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 16) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numHs = 0;
						int numCs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

							else if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								// Sulfide uses the ether rule on sulfur: no H and both neighbours
								// four-bond carbons.
								if (bondsToC.length == 4) { // the carbon
															// connected to S
															// is sp3 carbon
									numCs++;

								}

							}

						}

						// Dimethyl sulfide counts once.
						if (numHs == 0 && numCs == 2)
							count++;

					}

				}

			}

		} else if (group.equals("thiol")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 16) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numHs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 1)
								numHs++;

						}

						// A two-bond sulfur with exactly one H. The other neighbour is not
						// checked, so H2S, with two H, is excluded.
						if (numHs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("peroxy")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 8) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							// Only single bonds are followed, so the oxygen counts when exactly
							// one of its single-bonded neighbours is another oxygen.
							if (bondTypes.getNameID(connectedBonds[j]) == BondType.Single) {

								PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

								int otherAnum = anums.getAsInt(otherAtom);

								if (otherAnum == 8)
									numOs++;

							}

						}

						if (numOs == 1)
							count++;

					}

				}

			}

			// Each O–O link matches from both of its oxygens, so the tally is halved: H2O2 gives
			// 2, halved to 1. Integer division drops an odd remainder, so 3 becomes 1.
			count = count / 2;

		} else if (group.equals("disulfide")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 16) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numSs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							// Same rule as peroxy, applied to sulfur: exactly one single-bonded
							// sulfur neighbour.
							if (bondTypes.getNameID(connectedBonds[j]) == BondType.Single) {

								PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

								int otherAnum = anums.getAsInt(otherAtom);

								if (otherAnum == 16)
									numSs++;

							}

						}

						if (numSs == 1)
							count++;

					}

				}

			}

			// Halved because each S–S bond is found from both of its sulfurs.
			count = count / 2;

		} else if (group.equals("carbonyl")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8 && bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
								numDoubleBondedOs++;

						}

						// Three-bond carbon bearing two carbons and one double-bonded O. Acetone
						// counts, while acetaldehyde (one C and one H) does not.
						if (numCs == 2 && numDoubleBondedOs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("alkene")) { // with 1 alkenyl carbon and other
												// carbons attached to them

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numDoubleBondedCs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							// Only neighbours for which idIsGreaterThan holds are examined. A C=C
							// between two three-bond carbons is therefore seen from only one of
							// its two ends. In ethene, one carbon sees its partner and counts,
							// while the other skips it, giving 1.
							if (otherAtom.idIsGreaterThan(iPartRef)) {

								int otherAnum = anums.getAsInt(otherAtom);

								if (otherAnum == 6) {

									numCs++;

									if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double
											&& aromatic.getAsInt(connectedBonds[j]) != 1)
										numDoubleBondedCs++;

								}

							}

						}

						// Double bonds flagged aromatic are ignored, so a benzene ring's
						// alternating double bonds add nothing.
						if (numCs >= 1 && numDoubleBondedCs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("alkyne")) { // with 1 sp carbon and other
												// carbons attached to them

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numCs = 0;
						int numTripleBondedCs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							// Two-bond carbons only, with the same idIsGreaterThan filter. In
							// acetylene (H–C≡C–H) one end counts the triple bond and the other
							// skips it, giving 1.
							if (otherAtom.idIsGreaterThan(iPartRef)) {

								int otherAnum = anums.getAsInt(otherAtom);

								if (otherAnum == 6) {

									numCs++;

									if (bondTypes.getNameID(connectedBonds[j]) == BondType.Triple
											&& aromatic.getAsInt(connectedBonds[j]) != 1)
										numTripleBondedCs++;

								}

							}

						}

						// A match needs exactly one qualifying non-aromatic triple bond to a
						// carbon.
						if (numCs >= 1 && numTripleBondedCs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("alkene_cyclic")) { // with 1 alkenyl carbon and
													// other carbons attached to
													// them in a ring

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numDoubleBondedCs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							if (otherAtom.idIsGreaterThan(iPartRef)) {

								int otherAnum = anums.getAsInt(otherAtom);

								if (otherAnum == 6) {

									numCs++;

									// Same as alkene but the double bond must also carry the ring
									// flag, so cyclohexene counts 1 and an open-chain C=C adds
									// nothing.
									if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double
											&& aromatic.getAsInt(connectedBonds[j]) != 1
											&& ring.getAsInt(connectedBonds[j]) == 1)
										numDoubleBondedCs++;

								}

							}

						}

						if (numCs >= 1 && numDoubleBondedCs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("ketone")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numsp3Cs = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								// The ketone rule narrows carbonyl: both carbon neighbours must
								// have four bonds.
								if (bondsToC.length == 4)
									numsp3Cs++;

							} else if (otherAnum == 8 && bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
								numDoubleBondedOs++;

						}

						// Acetone counts: two CH3 groups with four bonds each plus the C=O. A
						// conjugated enone, whose vinyl carbon has three bonds, does not.
						if (numsp3Cs == 2 && numDoubleBondedOs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("ester")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numDoubleBondedOs = 0;
						int numSingleBondedOs = 0;
						int numCConnectedToO = 0; // the number of carbons
													// connected to the oxygen
													// connected to the central
													// carbon

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							// The ester carbon must have exactly one carbon, one double-bonded O
							// and one single-bonded O. The single-bonded O's other side is then
							// inspected.
							if (otherAnum == 6) {

								numCs++;

							} else if (otherAnum == 8) {

								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedOs++;

								else if (bondTypes.getNameID(connectedBonds[j]) == BondType.Single) {

									// to get the number of carbons connect to
									// the current single bonded oxygen

									numSingleBondedOs++;

									PartRef[] bondsConnectedToO = connectors.getConnectedObjects(otherAtom,
											DataDictionary.BONDID);

									// Only a two-bond oxygen is followed further. An O− with one
									// bond leaves numCConnectedToO at 0 and fails below.
									if (bondsConnectedToO.length == 2) { // two
																			// bonds
																			// on
																			// Os

										for (int k = 0; k < bondsConnectedToO.length; k++) {

											if (bondsConnectedToO[k] != connectedBonds[j]) {

												// Each oxygen bond that compares unequal to
												// connectedBonds[j] is resolved to the atoms it
												// joins, and every carbon among them is tallied.
												PartRef[] atomsConnectedToBond = connectors
														.getConnectedObjects(bondsConnectedToO[k], DataDictionary.ATOMID);

												for (int m = 0; m < atomsConnectedToBond.length; m++) {

													if (anums.getAsInt(atomsConnectedToBond[m]) == 6)
														numCConnectedToO++;

												}

											}

										}

									}

								}

							}

						}

						// Methyl acetate matches: the central C has CH3, =O and O, and that O's
						// other bond leads to one CH3, so numCConnectedToO is 1. Acetic acid fails
						// because its O bonds to H.
						if (numCs == 1 && numDoubleBondedOs == 1 && numSingleBondedOs == 1 && numCConnectedToO == 1)
							count++;

					}

				}

			}

		} else if (group.equals("sulfoxide")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 16) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					// Three bonds on sulfur: two counted carbons and a double-bonded oxygen.
					if (connectedBonds.length == 3) { // the other 2 atoms must
														// be carbons

						int numCs = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8 && bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
								numDoubleBondedOs++;

						}

						// Dimethyl sulfoxide counts. A fourth bond, as in a sulfone, is excluded
						// by the bond count above.
						if (numCs == 2 && numDoubleBondedOs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("sulfone")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 16) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					// A four-bond sulfur. Despite its name, numDoubleBondedSs counts the
					// double-bonded oxygens.
					if (connectedBonds.length == 4) {

						int numsp3Cs = 0;
						int numDoubleBondedSs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);

							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6) {

								PartRef[] bondsToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

								if (bondsToC.length == 4) // an sp3 carbon
									numsp3Cs++;

							} else if (otherAnum == 8 && bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
								numDoubleBondedSs++;

						}

						// Dimethyl sulfone matches: two four-bond CH3 carbons and two S=O bonds.
						if (numsp3Cs == 2 && numDoubleBondedSs == 2)
							count++;

					}

				}

			}

		} else if (group.equals("carboxyl")) { // focus on COOH

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numHsBondedToO = 0;
						int numCs = 0;
						int numOs = 0;
						int numOminus = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8) {

								numOs++;

								// Each oxygen is classed by its bond: double, then charge −1, and
								// otherwise a neutral single-bonded O whose hydrogens are counted.
								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedOs++;

								else if (chrg.getAsInt(otherAtom) == -1)
									numOminus++;

								else {

									// All bonds of the neutral oxygen are followed. Only hydrogen
									// ends are tallied, so the bond back to the central carbon
									// adds nothing.
									PartRef[] connectedToO = connectors.getConnectedObjects(otherAtom,
											DataDictionary.BONDID);

									for (int k = 0; k < connectedToO.length; k++) {

										PartRef atomBondedToO = bonds.getBondedAtom(connectedToO[k], otherAtom);

										if (anums.getAsInt(atomBondedToO) == 1)
											numHsBondedToO++;

									}

								}

							}

						}

						// Acetic acid counts: two oxygens, one double, no O−, and one H on the
						// other O. Acetate, with O−, and methyl acetate, with no O–H, both fail.
						if (numOs == 2 && numDoubleBondedOs == 1 && numOminus == 0 && numHsBondedToO == 1)
							count++;

					}

				}

			}

		} else if (group.equals("carboxylate") || group.equals("carboxy")) {

			// Both names share one rule: the deprotonated acid carbon with C=O and an O− oxygen.
			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numOs = 0;
						int numOminus = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8) {

								numOs++;

								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedOs++;

								else if (chrg.getAsInt(otherAtom) == -1)
									numOminus++;

							}

						}

						// Acetate matches, with two oxygens, one double and one charged −1. Acetic
						// acid fails because its second O is neutral.
						if (numOs == 2 && numDoubleBondedOs == 1 && numOminus == 1)
							count++;

					}

				}

			}

		} else if (group.equals("amide")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numOs = 0;
						int numNHs = 0;
						int numOminus = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8) {

								numOs++;

								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedOs++;

								else if (chrg.getAsInt(otherAtom) == -1)
									numOminus++;

							}

							else if (otherAnum == 7) {

								PartRef[] connectedToN = connectors.getConnectedObjects(otherAtom,
										DataDictionary.BONDID);

								// Only three-bond nitrogens are inspected. Hydrogens on them are
								// tallied across every nitrogen bonded to the carbon.
								if (connectedToN.length == 3) {

									for (int k = 0; k < connectedBonds.length; k++) {

										PartRef attachedAtom = bonds.getBondedAtom(connectedToN[k], otherAtom);

										if (anums.getAsInt(attachedAtom) == 1)
											numNHs++;

									}

								}

							}

						}

						// Exactly one N–H is required. N-methylacetamide counts, but acetamide
						// (NH2 gives 2) and N,N-dimethylacetamide (0) do not. A second oxygen also
						// rejects the carbon.
						if (numOminus == 0 && numDoubleBondedOs == 1 && numOs == 1 && numNHs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("nitro")) { // search for the one with 2
												// oxygens

			count = 0;

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numOs = 0;
						int numDoubleBondedOs = 0;
						int numChargedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8) {

								numOs++;

								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedOs++;

								else if (chrg.getAsInt(otherAtom) == -1)
									numChargedOs++;

							}

						}

						// Nitro nitrogen: three bonds, one carbon and two oxygens. The oxygens are
						// either both double-bonded, or one double and one charged −1, as in the
						// charge-separated form.
						if (numCs == 1 && ((numDoubleBondedOs == 2) || numDoubleBondedOs == 1 && numChargedOs == 1)
								&& numOs == 2)
							count++;

					}

				}

			}

		} else if (group.equals("guanidine")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 6) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numNs = 0;
						int numDoubleBondedNs = 0;
						int numChargedNs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 7) {

								numNs++;

								// A singly bonded nitrogen is tallied as charged only at +1.
								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedNs++;

								else if (chrg.getAsInt(otherAtom) == 1)
									numChargedNs++;

							}

						}

						// All three neighbours must be nitrogens, with either one C=N, or two C=N
						// plus a +1 nitrogen on the remaining single bond. Neutral guanidine (=NH,
						// NH2, NH2) counts.
						if (numNs == 3 && ((numDoubleBondedNs == 1) || numDoubleBondedNs == 2 && numChargedNs == 1)
								&& numNs == 3)
							count++;

					}

				}

			}

		} else if (group.equals("nitroso")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numCs = 0;
						int numOs = 0;
						int numDoubleBondedOs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 8) {

								numOs++;

								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double)
									numDoubleBondedOs++;

							}

						}

						// Two-bond nitrogen with one carbon and one double-bonded O, as in C–N=O.
						if (numCs == 1 && numDoubleBondedOs == 1 && numOs == 1)
							count++;

					}

				}

			}

		} else if (group.equals("azo")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 2) {

						int numCs = 0;
						int numAttachedCs = 0;
						int numNs = 0;
						int numDoubleBondedNs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

							else if (otherAnum == 7) {

								numNs++;

								// Only when the N–N bond is double is the second nitrogen's
								// neighbourhood walked, tallying every carbon it bears.
								if (bondTypes.getNameID(connectedBonds[j]) == BondType.Double) {

									numDoubleBondedNs++;

									PartRef[] bondsToSecondNitrogen = connectors.getConnectedObjects(otherAtom,
											DataDictionary.BONDID);

									for (int k = 0; k < bondsToSecondNitrogen.length; k++) {

										PartRef attachedAtom = bonds.getBondedAtom(bondsToSecondNitrogen[k], otherAtom);
										int attachedAnum = anums.getAsInt(attachedAtom);

										if (attachedAnum == 6)
											numAttachedCs++;

									}

								}

							}

						}

						// In azobenzene each nitrogen has its phenyl carbon, and its N= partner
						// carries exactly one carbon, so both nitrogens match.
						if (numCs == 1 && numDoubleBondedNs == 1 && numNs == 1 && numAttachedCs == 1)
							count++;

					}

				}

			}

			// Halved because each N=N unit matches from both nitrogens: azobenzene gives 2, halved
			// to 1.
			count = count / 2;

		} else if (group.equals("amine")) { // with H or C bonded to it, focus
											// on primary amine before use this

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numDoubleBondedOs = 0;
						int numNHs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6) {

								numCs++;

								PartRef[] connectedToC = connectors.getConnectedObjects(otherAtom,
										DataDictionary.BONDID);

								// A three-bond carbon neighbour is checked for a C=O so that amide
								// nitrogens are not counted as amines.
								if (connectedToC.length == 3) {

									for (int k = 0; k < connectedBonds.length; k++) {

										PartRef attachedAtom = bonds.getBondedAtom(connectedToC[k], otherAtom);

										if (anums.getAsInt(attachedAtom) == 8
												&& bondTypes.getNameID(connectedToC[k]) == BondType.Double)
											numDoubleBondedOs++;

									}

								}

							}

							else if (otherAnum == 1)
								numNHs++;

						}

						// Primary amine: one carbon, two H and no carbonyl next door. Methylamine
						// and aniline count, but acetamide's NH2 does not.
						if (numCs == 1 && numDoubleBondedOs == 0 && numNHs == 2)
							count++;

					}

				}

			}

		} else if (group.equals("sec-amine")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					// The pattern itself lives in isSecondaryAmine, so callers outside count can
					// apply it to single atoms.
					if (isSecondaryAmine(iPartRef)) {

						count++;

					}

				}

			}

		} else if (group.equals("tertiary-amine")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					if (connectedBonds.length == 3) {

						int numCs = 0;
						int numDoubleBondedOs = 0;
						int numNHs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6) {

								numCs++;

								PartRef[] connectedToC = connectors.getConnectedObjects(otherAtom,
										DataDictionary.BONDID);

								if (connectedToC.length == 3) {

									for (int k = 0; k < connectedBonds.length; k++) {

										PartRef attachedAtom = bonds.getBondedAtom(connectedToC[k], otherAtom);

										if (anums.getAsInt(attachedAtom) == 8
												&& bondTypes.getNameID(connectedToC[k]) == BondType.Double)
											numDoubleBondedOs++;

									}

								}

							}

							else if (otherAnum == 1)
								numNHs++;

						}

						// Three carbon neighbours with no H and no neighbouring C=O, so
						// trimethylamine counts and N,N-dimethylacetamide's nitrogen does not.
						if (numCs == 3 && numDoubleBondedOs == 0 && numNHs == 0)
							count++;

					}

				}

			}

		} else if (group.equals("cyano")) {

			for (int i = 0; i < atomSize; i++) {

				if (anums.getAsInt(i) == 7) {

					PartRef iPartRef = atomIDs.getPartRef(i);

					PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

					// Nitrile nitrogen: a single bond that is a triple bond, which must end on
					// carbon. HCN and acetonitrile each count once.
					if (connectedBonds.length == 1 && bondTypes.getNameID(connectedBonds[0]) == BondType.Triple) {

						int numCs = 0;

						for (int j = 0; j < connectedBonds.length; j++) {

							PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
							int otherAnum = anums.getAsInt(otherAtom);

							if (otherAnum == 6)
								numCs++;

						}

						if (numCs == 1)
							count++;

					}

				}

			}

		} else {

			// Unknown names fall through to here and leave count at 0, so a misspelt group reads
			// as an absence rather than an error.
			m_log.debug("group count for " + group + " is not implemented.");

		}

		return count;

	}

	/**
	 * Tests one atom for the secondary-amine pattern: a three-bond nitrogen with two carbons and
	 * one H, where no three-bond carbon neighbour carries a double-bonded O. Dimethylamine returns
	 * true, while N-methylacetamide's nitrogen returns false.
	 */
	public boolean isSecondaryAmine(PartRef iPartRef) {

		// Lazy setup when called before any count; once count has run, the cached tables are
		// reused as they stand.
		if (atoms == null)
			init();
		
		int numCs = 0;
		int numNHs = 0;
		int numDoubleBondedOs = 0;

		PartRef[] connectedBonds = connectors.getConnectedObjects(iPartRef, DataDictionary.BONDID);

		// The atomic number check comes after the connector lookup, so a non-nitrogen atom costs
		// one lookup and returns false.
		if (anums.getAsInt(iPartRef) != 7)
			return false;

		if (connectedBonds.length == 3) {

			for (int j = 0; j < connectedBonds.length; j++) {

				PartRef otherAtom = bonds.getBondedAtom(connectedBonds[j], iPartRef);
				int otherAnum = anums.getAsInt(otherAtom);

				if (otherAnum == 6) {

					numCs++;

					PartRef[] connectedToC = connectors.getConnectedObjects(otherAtom, DataDictionary.BONDID);

					// Only three-bond carbons can hold a C=O here, so a four-bond carbon skips the
					// oxygen scan.
					if (connectedToC.length == 3) {

						for (int k = 0; k < connectedBonds.length; k++) {

							PartRef atomAttachedToC = bonds.getBondedAtom(connectedToC[k], otherAtom);

							if (anums.getAsInt(atomAttachedToC) == 8
									&& bondTypes.getNameID(connectedToC[k]) == BondType.Double)
								numDoubleBondedOs++;

						}

					}

				}

				else if (otherAnum == 1)
					numNHs++;

			}

			// All three tallies must match at once; any other mix, including a fourth bond or a
			// nitrogen without carbons, falls through to false.
			if (numCs == 2 && numDoubleBondedOs == 0 && numNHs == 1)
				return true;

		}

		return false;

	}

}

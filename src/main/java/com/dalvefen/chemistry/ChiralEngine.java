package com.dalvefen.chemistry;

import com.scigress.chemicalsample.AtomBondPair;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChiralityType;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.HotDoubles;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ChiralEngine analyzes chemical structures to determine stereochemical
 * configurations at carbon centers, assigns R/S descriptors, and inverts
 * chirality at selected centers by rotating or reflecting neighbor branches.
 * It works with the ChemicalSample data model and uses a fixed maximum
 * recursion depth for deep stereochemical comparisons.
 */
public class ChiralEngine {
	private static Logger m_log = LogManager.getLogger(ChiralEngine.class);

	/** Maximum number of neighbors kept per atom. */
	private static final int MAX_NGHBRS = 5;

	/** Flag set when recursion stack space is exhausted during priority comparison. */
	private static boolean branch_fail = false;

	/** Cached neighbor map built from the current ChemicalSample's connectors. */
	private AtomNeighborMap m_atomNeighbors;

	/** Cached bond map built from the current ChemicalSample's connectors. */
	private BondMap m_bondMap;

	/** The 3D structure being analyzed for chirality. */
	private ChemicalSample m_chemicalSample;

	/**
	 * Creates a ChiralEngine for the given chemical sample, initializing the
	 * maximum chiral recursion depth to 37 levels.
	 * 
	 * @param chemicalSample the chemical sample to analyze
	 */
	public ChiralEngine(ChemicalSample chemicalSample) {
		m_chemicalSample = chemicalSample;
		// This allocates per-level scratch space for up to 37 nested neighbor comparisons.
		setMaxChiralRecursionLevel((short) 37);
	}

	/**
	 * Releases all cached neighbor maps and clears the reference to the
	 * chemical sample, allowing garbage collection.
	 */
	public void destroy() {
		m_atomNeighbors = null;
		m_bondMap = null;
		m_chemicalSample = null;
	}

	/**
	 * Builds the cached neighbor and bond maps from the Connectors table,
	 * removing weak and ionic bonds from the neighbor lists so that only
	 * covalent bonds are considered for chirality analysis.
	 * 
	 * @param chemicalSample the chemical sample containing connectors and bonds
	 */
	private void buildNeighborLists(ChemicalSample chemicalSample) {
		Connectors connectors = chemicalSample.getConnectorsTable();
		m_bondMap = connectors.getBondMap();
		m_atomNeighbors = connectors.getAtomList(m_bondMap);

		Atoms atoms = chemicalSample.getAtomsTable();
		int numAtoms = atoms.size();
		IDSampleProperty idProperty = atoms.getIDProperty();

		Bonds bonds = chemicalSample.getBondsTable();
		NameProperty typeProperty = (NameProperty) bonds.getProperty("type");

		// Remove weak and ionic bonds from neighbor lists
		for (int m = 0; m < numAtoms; m++) {
			if (idProperty.isValid(m)) {
				PartRef atomPartRef = idProperty.getPartRef(m);
				AtomBondPairList bondedAtoms = m_atomNeighbors.get(atomPartRef);
				if (bondedAtoms != null) {
					// Remove all Weak and Ionic bonds
					int i = bondedAtoms.size();
					// The list is walked backwards so that remove(i) never shifts an entry that
					// has not been visited yet.
					while (--i >= 0) {
						AtomBondPair atomBondPair = bondedAtoms.get(i);
						PartRef bondPartRef = atomBondPair.getBondPartRef();
						NameID bondType = typeProperty.getNameID(bondPartRef);
						if (bondType == BondType.Weak || bondType == BondType.Ionic) {
							bondedAtoms.remove(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Lightweight structure representing a single atom during chirality
	 * analysis, holding its table index, atomic number, priority, and a
	 * flattened neighbor-size array used for sorting and comparison.
	 */
	private class OneAtom {
		/** Row index of this atom in the Atoms table. */
		int index;

		int anum;

		/** Priority value, copied along with the atom. */
		int priority;

		/** Flattened array of neighbor atomic numbers, repeated per bond order (10 slots). */
		byte nbrsize[] = new byte[10];

		/** Reference to the neighbor OneAtom array used during comparison. */
		OneAtom nbrlist[];

		/**
		 * Copies the values of another OneAtom into this one, including all
		 * neighbor-size slots and the neighbor list reference.
		 * 
		 * @param a the source OneAtom to copy from
		 */
		private void set(OneAtom a) {
			index = a.index;
			anum = a.anum;
			priority = a.priority;
			for (int i = 0; i < 10; i++)
				nbrsize[i] = a.nbrsize[i];
			nbrlist = a.nbrlist;
		}
	}

	/**
	 * Recursive data structure allocated once per recursion level to hold
	 * temporary neighbor arrays for priority comparison at each depth.
	 */
	private class CPUChiralRStruct {
		/**
		 * Each level holds 6+30+6+30 = 72 OneAtom objects. The default of 37 levels allocates 2664
		 * of them per engine.
		 */
		int sameAtomicNumber[] = new int[MAX_NGHBRS + 1];
		OneAtom neighborsOfFirstAtom[] = new OneAtom[MAX_NGHBRS + 1];
		OneAtom secondaryNeighborsOfFirstAtom[][] = new OneAtom[MAX_NGHBRS][MAX_NGHBRS + 1];
		OneAtom neighborsOfSecondAtom[] = new OneAtom[MAX_NGHBRS + 1];
		OneAtom secondaryNeighborOfSecondAtom[][] = new OneAtom[MAX_NGHBRS][MAX_NGHBRS + 1];

		/**
		 * Initializes all OneAtom array slots in this recursion level,
		 * creating new instances for primary and secondary neighbor arrays.
		 */
		public CPUChiralRStruct() {
			for (int i = 0; i < MAX_NGHBRS + 1; i++)
				neighborsOfFirstAtom[i] = new OneAtom();

			for (int i = 0; i < MAX_NGHBRS; i++)
				for (int j = 0; j < MAX_NGHBRS + 1; j++)
					secondaryNeighborsOfFirstAtom[i][j] = new OneAtom();

			for (int i = 0; i < MAX_NGHBRS + 1; i++)
				neighborsOfSecondAtom[i] = new OneAtom();

			for (int i = 0; i < MAX_NGHBRS; i++)
				for (int j = 0; j < MAX_NGHBRS + 1; j++)
					secondaryNeighborOfSecondAtom[i][j] = new OneAtom();
		}
	};

	/** Per-level recursion structures used for neighbor comparison. */
	private CPUChiralRStruct gChiralRStructPtr[] = null;

	/** Current maximum number of recursion levels allocated. */
	private short cpu_MaxChiralRecursionLevel = 0;

	/** Selection flag values used to tag the two atoms being compared during recursion. */
	private static final int BRANCH1 = SelFlag.TSELECT2.getSelFlag();
	private static final int BRANCH2 = SelFlag.TSELECT3.getSelFlag();

	/**
	 * Allocates or deallocates per-level CPUChiralRStruct objects to match
	 * the requested maximum recursion depth. Does nothing if the level is
	 * unchanged.
	 *
	 * @param max_r_level the desired maximum recursion level
	 */
	private void setMaxChiralRecursionLevel(short max_r_level) {
		short r_level;

		if (max_r_level == cpu_MaxChiralRecursionLevel)
			return;

		if (gChiralRStructPtr != null) {
			for (r_level = 0; r_level < cpu_MaxChiralRecursionLevel && gChiralRStructPtr[r_level] != null; r_level++)
				;
			gChiralRStructPtr = null;
		}

		cpu_MaxChiralRecursionLevel = 0;

		// A level of 0 or less leaves the array null, so every tie comparison fails and sets
		// branch_fail.
		if (max_r_level > 0) {
			// One slot more than the level count is allocated. The extra slot stays null and marks
			// the end that compare_nbrs checks at r_level+1.
			gChiralRStructPtr = new CPUChiralRStruct[max_r_level + 1];

			if (gChiralRStructPtr != null) {
				for (r_level = 0; r_level < max_r_level && (gChiralRStructPtr[r_level] = new CPUChiralRStruct()) != null; r_level++)
					;

				gChiralRStructPtr[r_level] = null;
				cpu_MaxChiralRecursionLevel = r_level;
			}
		}
	}

	/**
	 * Returns the current maximum chiral recursion level.
	 * 
	 * @return the maximum recursion depth for neighbor comparison
	 */
	private short getMaxChiralRecursionLevel() {
		return cpu_MaxChiralRecursionLevel;
	}

	/**
	 * Analyzes all carbon atoms in the chemical sample and assigns chirality
	 * descriptors to the "chirality" property. Builds neighbor lists first,
	 * then evaluates each carbon atom's stereochemical configuration using
	 * recursive priority comparison.
	 */
	public void chiralCenters() {
		buildNeighborLists(m_chemicalSample);

		Atoms atoms = m_chemicalSample.getAtomsTable();
		NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
		IntProperty anumProperty = atoms.getAnumProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();

		// Loop over 6 (carbon) atoms
		int n = atoms.size();
		// Only rows with atomic number 6 are written. Each row is guarded separately, so one
		// failure is logged and the loop goes on.
		for (int i = 0; i < n; i++) {
			try {
				if (anumProperty.getAsInt(i) == 6) {
					PartRef atomPartRef = idProperty.getPartRef(i);
					char chirality = chiralCenter(atomPartRef);
					chiralityProperty.set(i, ChiralityType.getChiralityAsName(chirality));
				}
			} catch (Exception e) {
				m_log.error(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Determines the chiral center stereochemistry (R or S) of the given
	 * atom. Returns '\0' if the atom is not a carbon, does not have exactly
	 * 4 neighbors, or has tied neighbors; 'Q' if the orientation could not be
	 * determined; and '?' if there is no sample or atom, or the recursion
	 * depth was exhausted.
	 * 
	 * @param atomPartRef the PartRef of the atom to evaluate
	 * @return 'R', 'S', 'Q', '?' or '\0' depending on the result
	 */
	private char chiralCenter(PartRef atomPartRef) {
		OneAtom atom = new OneAtom();
		OneAtom nghbr[] = new OneAtom[MAX_NGHBRS + 1];
		for (int i = 0; i < nghbr.length; i++)
			nghbr[i] = new OneAtom();

		int same[] = new int[MAX_NGHBRS + 1];
		int a_i;
		int numBondedAtoms;
		int chiral;
		int flag;
		char chiral_status = '?';

		ChemicalSample chemicalSample = m_chemicalSample;

		if (chemicalSample == null || atomPartRef == null)
			return chiral_status;

		Atoms atoms = chemicalSample.getAtomsTable();
		IDSampleProperty idProperty = atoms.getIDProperty();
		a_i = idProperty.IDtoIndex(atomPartRef);
		IntProperty anumProperty = (IntProperty) atoms.getProperty("anum");
		DFlagProperty dFlagProperty = atoms.getDFlagProperty();

		// From here on, a return of 0 means the atom is not a chiral center, as opposed to '?'.
		chiral_status = 0;

		// Insure that this is a carbon atom
		if (!anumProperty.isEqualTo(a_i, 6))
			return (chiral_status);

		XYZProperty xyzProperty = atoms.getXYZProperty();
		Bonds bonds = chemicalSample.getBondsTable();
		NameProperty typeProperty = (NameProperty) bonds.getProperty("type");

		atom.index = a_i;
		// branch_fail is static and therefore shared by every instance. It is reset here for each
		// center.
		branch_fail = false;
		m_atomNeighbors.get(atomPartRef);
		numBondedAtoms = get_neighbors(atom, nghbr, -1, chemicalSample, anumProperty, typeProperty);

		if (numBondedAtoms == 4) {
			chiral = 1;
			if ((flag = find_same(nghbr, same)) != 0) {
				// clear the selection flags
				atoms.clearAllSelectionFlag(BRANCH1 | BRANCH2);

				// The selection flags mark path ancestors during comparison, so they must be clear
				// before the comparison starts and after it ends.
				chiral = prioritize(nghbr, same, 0, a_i, chemicalSample, anumProperty, typeProperty);

				// With two pairs among four neighbors, find_same always starts the second group at
				// index 3. The second group is only resolved if the first was.
				if (flag == 2 && chiral != 0)
					chiral = prioritize(nghbr, same, 3, a_i, chemicalSample, anumProperty, typeProperty);

				// clear the selection flags
				atoms.clearAllSelectionFlag(BRANCH1 | BRANCH2);
			}

			// chiral stays 1 when find_same finds no ties.
			if (chiral != 0) {
				chiral = r_or_s(nghbr, a_i, xyzProperty);

				if (chiral == 1) // is R chiral
					chiral_status = 'R';
				else if (chiral == 2) // is S chiral
					chiral_status = 'S';
				else // orientation could not be determined
					chiral_status = 'Q';
			}
		}

		// A comparison that ran out of recursion levels overrides an R or S result.
		if (branch_fail) // due to not enough stack space
			chiral_status = '?';

		return chiral_status;
	}

	/**
	 * Inverts the chirality of the user-selected atoms and marks the
	 * ChemicalSample as modified.
	 */
	public void invertChirality() {
		invertChiral(SelFlag.USELECT, SelFlag.TSELECT2);
		m_chemicalSample.setIsModified(true);
	}

	/**
	 * Collects up to MAX_NGHBRS neighbors of the given atom, skipping the
	 * atom specified by lastatom. Multiple bonds to the same neighbor are
	 * accumulated into a combined bond order. The results are sorted by
	 * atomic number (descending) then bond size (descending), and a
	 * flattened neighborhood signature is written to atom.nbrsize.
	 * 
	 * @param atom    the OneAtom whose neighbors are being collected
	 * @param nghbr   output array to receive the sorted neighbor OneAtoms
	 * @param lastatom index of the atom to exclude (the one we came from), or -1
	 * @param wp      the ChemicalSample being analyzed
	 * @param anum    the atomic number property
	 * @param type    the bond type name property
	 * @return the number of neighbors found (up to MAX_NGHBRS)
	 */
	private int get_neighbors(OneAtom atom, OneAtom nghbr[], int lastatom, ChemicalSample wp, IntProperty anum, NameProperty type) {
		int nbi = 0;

		Atoms atoms = wp.getAtomsTable();
		IDSampleProperty idProperty = atoms.getIDProperty();

		PartRef atomPartRef = idProperty.getPartRef(atom.index);
		AtomBondPairList bondedAtoms = m_atomNeighbors.get(atomPartRef);

		if (bondedAtoms != null) {
			int n = bondedAtoms.size();
			for (int i = 0; i < n; i++) {
				AtomBondPair atomBondPair = bondedAtoms.get(i);
				PartRef bondPartRef = atomBondPair.getBondPartRef();
				NameID bondType = type.getNameID(bondPartRef);
				int bo = BondType.btype_to_number(bondType);

				// nbrsize[0] of each neighbor entry holds its bond order toward this atom until
				// get_neighbors is called for that entry, which overwrites it with the entry's own
				// signature.
				if (bondType != BondType.Weak && bondType != BondType.Ionic) {
					PartRef a1PartRef = atomBondPair.getAtomPartRef();
					int a1Index = idProperty.IDtoIndex(a1PartRef);

					int a1anum = anum.getAsInt(a1Index); // atomic #

					if (a1Index != lastatom && a1anum > 0) { // not the previous atom and has an atomic number
						int c2;

						for (c2 = 0; c2 < nbi && a1Index != nghbr[c2].index; c2++)
							;

						if (c2 < nbi) { // found previous
							// Several bond records to the same neighbor add up. Two records of
							// order 1 give 2.
							nghbr[c2].nbrsize[0] += bo;
						} else { //
							if (nbi == MAX_NGHBRS) { // cannot add any more
														// neighbors
								nghbr[nbi].index = -1;
								asort(nghbr); // sort by atmnum then nbrsize
								nbi--;

								// The list is full. After sorting, slot nbi holds the
								// lowest-ranked neighbor. The candidate replaces it only if the
								// candidate is heavier, or is the same element with a higher bond
								// order. Example: with five neighbors kept and a hydrogen last, a
								// new carbon replaces the hydrogen.
								if (a1anum < nghbr[nbi].anum || (a1anum == nghbr[nbi].anum && bo <= nghbr[nbi].nbrsize[0])) {
									nbi++;
									continue;
								}
							}

							nghbr[nbi].index = a1Index;
							nghbr[nbi].anum = a1anum;
							nghbr[nbi].nbrsize[0] = (byte) bo;
							nbi++;
						}
					} else { // a multiple bond is still saved
						// A multiple bond back to the excluded atom, or to an atom whose anum is
						// not positive, is still entered as a neighbor, so it weighs in the
						// signature.
						if (bo == 2 || bo == 3) {
							nghbr[nbi].index = a1Index;
							nghbr[nbi].anum = a1anum;
							nghbr[nbi].nbrsize[0] = (byte) bo;
							nbi++;
						}
					}
				}
			}
		}

		// now sort the neighbors
		nghbr[nbi].index = -1;
		// asort needs the -1 terminator at slot nbi, so nghbr must hold at least MAX_NGHBRS+1
		// entries.
		asort(nghbr); // sort by atmnum then nbrsize
		// The atom keeps a reference to the caller's array, so that array must not be reused while
		// this atom is still being compared.
		atom.nbrlist = nghbr;

		// now store the neighboor info for the atom
		int num = 0;
		for (int a1Index = 0; a1Index < nbi; a1Index++) {
			int a1anum = nghbr[a1Index].anum;
			// Each neighbor is written once per bond order, in sorted order. Example: a neighbor
			// with anum 8 and order 2, then 6 with order 1, then 1 with order 1 give 8,8,6,1,0,...
			// The signature is cut off after 10 slots.
			for (int bo = nghbr[a1Index].nbrsize[0]; num < 10 && bo > 0; bo--)
				atom.nbrsize[num++] = (byte) a1anum;
		}

		// The trailing zeros end higher_priority's scan. They also clear values left from an
		// earlier use of the same OneAtom slot.
		while (num < 10)
			atom.nbrsize[num++] = 0;

		return nbi;
	}

	/**
	 * Builds the next-level neighbor lists for each of the neighbors
	 * identified by the order index array.
	 * 
	 * @param atomList              the current set of neighbor OneAtoms
	 * @param order                 array of indices identifying which neighbors at this level are still tied
	 * @param sameAStartingLocation starting index in the order array
	 * @param nbr                   output array to receive the next-level neighbor lists
	 * @param lastatom              index of the atom to exclude in each neighbor lookup
	 * @param chemicalSample        the ChemicalSample being analyzed
	 * @param anum                  the atomic number property
	 * @param type                  the bond type name property
	 */
	private void get_priorities(OneAtom[] atomList, int order[], int sameAStartingLocation, OneAtom nbr[][], int lastatom, ChemicalSample chemicalSample, IntProperty anum,
			NameProperty type) {
		OneAtom[] nbrlist;
		int i = sameAStartingLocation;
		while (order[i] != -1) {
			nbrlist = nbr[i];
			get_neighbors(atomList[order[i]], nbrlist, lastatom, chemicalSample, anum, type);
			i++;
		}
	}

	/**
	 * Sorts the neighbor array by atomic number (descending). If two atoms
	 * have the same atomic number, the one with the larger bond multiplicity
	 * sorts first.
	 *
	 * @param array the neighbor OneAtom array to sort in place
	 */
	private void asort(OneAtom array[]) {
		if (array[0].index > -1) {
			for (int i = 0; array[i + 1].index > -1; i++) {
				for (int j = i + 1; array[j].index > -1; j++) {
					// This is an exchange sort, descending by anum and then by nbrsize[0]. It
					// stops at the first entry with index -1.
					if (array[i].anum < array[j].anum || (array[i].anum == array[j].anum && array[i].nbrsize[0] < array[j].nbrsize[0])) {
						OneAtom temp = array[i];
						array[i] = array[j];
						array[j] = temp;
					}
				}
			}
		}
	}

	/**
	 * Identifies groups of neighbor atoms with the same atomic number. The
	 * same array stores the indices of the atoms in each tied group, with -1
	 * separating a second tied group (for pair-of-pairs cases) and ending
	 * the list.
	 *
	 * @param nghbr neighbor array already sorted by atomic number
	 * @param same  output array receiving the tied-group indices
	 * @return the number of tied groups found
	 */
	private int find_same(OneAtom nghbr[], int same[]) {
		// Example: sorted anums 6,6,1,1 give same = 0,1,-1,2,3,-1 and a return of 2. The anums
		// 8,6,6,1 give 1,2,-1 and a return of 1. The anums 6,6,6,1 give 0,1,2,-1.
		int i = 0;
		int found_same = 0;
		boolean is_same = false;
		int j = 0;

		if (nghbr[0].index != -1) {

			for (i = 0; nghbr[i + 1].index != -1; i++) { // find if atoms
															// have same atnum

				if (nghbr[i].anum == nghbr[i + 1].anum) {

					if (is_same == false) { // didn't use last two atom
											// positions yet

						if (found_same != 0)
							same[j++] = -1; // start of a second pair

						is_same = true;
						found_same++;
					}

					same[j++] = i;
				} else if (is_same == true) { // last atom has same atnum
					same[j++] = i;
					is_same = false;
				}

			}
		}

		if (is_same == true) // last atom has same atnum
			same[j++] = i;

		same[j] = -1;

		return (found_same);
	}

	/**
	 * Compares two neighborhood-size arrays element-by-element and returns 1
	 * if the first has higher priority (more or heavier atoms earlier in the
	 * sorted list), 2 if the second does, or 0 if they are equal. Sentinel
	 * values of 0 in nbrsize terminate the comparison.
	 *
	 * @param nbrsize1 flattened neighbor-size array for the first atom
	 * @param nbrsize2 flattened neighbor-size array for the second atom
	 * @return 1 if nbrsize1 is higher priority, 2 if nbrsize2 is higher, 0 if equal
	 */
	private int higher_priority(byte nbrsize1[], byte nbrsize2[]) {

		// The comparison is lexicographic over the 10 slots. Example: 8,6,1,0 against 8,6,6,0
		// returns 2 at the third slot.
		for (int num = 0; num < 10; num++) {

			if (nbrsize1[num] > nbrsize2[num]) {
				return 1;
			} else if (nbrsize2[num] > nbrsize1[num]) {
				return 2;
			} else {
				// A zero in both arrays ends the comparison, since the remaining slots are zero
				// fill.
				if (nbrsize1[num] == 0)
					break;
			}
		}
		return 0; // both equivalent

	}

	/**
	 * Sorts the entries listed in the order array from highest to lowest
	 * priority based on their neighborhood-size arrays.
	 * 
	 * @param array the neighbor atom array to reorder
	 * @param order indices of the entries to sort, terminated by -1
	 */
	private void psort(OneAtom[] array, int order[]) {
		int i = 0;
		// For each listed position, any later entry with a higher signature is swapped in, which
		// leaves the entries in descending priority.
		while (order[i] != -1 && array[i + 1] != null) {
			int j = i + 1;
			while (order[j] != -1) {
				if (higher_priority(array[order[i]].nbrsize, array[order[j]].nbrsize) == 2) {
					OneAtom temp = array[order[i]];
					array[order[i]] = array[order[j]];
					array[order[j]] = temp;
				}
				j++;
			}
			i++;
		}

	}

	/**
	 * Resolves priority ties among neighbors with the same atomic number.
	 * First sorts by neighborhood signature, then for remaining ties
	 * performs recursive priority comparison via compare_nbrs(). Returns 1
	 * if the ties were resolved or 0 if two or more neighbors keep the same
	 * priority.
	 * 
	 * @param nghbr                 neighbor array to prioritize (reordered in place)
	 * @param sameA                 indices of the tied neighbors, terminated by -1
	 * @param sameAStartingLocation index into sameA where this tied group starts
	 * @param lastatom              atom to exclude from neighbor lookups
	 * @param wp                    the ChemicalSample being analyzed
	 * @param anum                  the atomic number property
	 * @param type                  the bond type name property
	 * @return 1 if the ties were resolved, 0 if tied priorities remain
	 */
	private int prioritize(OneAtom nghbr[], int sameA[], int sameAStartingLocation, int lastatom, ChemicalSample wp, IntProperty anum, NameProperty type) {
		int i, j;
		int k;
		int compr;
		// Fresh arrays are allocated per call. The nbrlist of each tied neighbor points into them
		// while compare_nbrs runs.
		OneAtom[][] nbr = new OneAtom[MAX_NGHBRS][MAX_NGHBRS + 1];
		for (i = 0; i < MAX_NGHBRS; i++)
			for (j = 0; j < MAX_NGHBRS + 1; j++)
				nbr[i][j] = new OneAtom();

		compr = 1;

		// copyOfRange re-bases the group so psort can start at position 0. psort reorders nghbr,
		// not sameA.
		get_priorities(nghbr, sameA, sameAStartingLocation, nbr, lastatom, wp, anum, type); // get
																							// the
																							// neighbors
																							// for
																							// tied
																							// atoms;

		psort(nghbr, java.util.Arrays.copyOfRange(sameA, sameAStartingLocation, sameA.length));

		int nextP;
		i = sameAStartingLocation;

		k = 0; // count tied atoms without further neighbors
		while (sameA[i] != -1) { // iterate thru sameA values
			// Here nbrsize holds each tied neighbor's own signature, not its bond order. A zero
			// first slot means the atom has no further neighbors.
			if (nghbr[sameA[i]].nbrsize[0] == 0) // no further neighbors
				k++;
			i++;
		}
		// Two tied atoms with nothing beyond them, such as two hydrogens, can never be ordered.
		if (k >= 2) // two atoms of same priority (can't determine)
			return (0);

		Atoms atoms = wp.getAtomsTable();
		DFlagProperty dFlagProperty = atoms.getDFlagProperty();

		nextP = i - 1;
		int nghbr_result;

		// This walks the tied group from the end, one run of equal signatures at a time; nextP
		// sits just before the current run. Each pass moves the lowest-ranked member of the run to
		// position i. The run shrinks until a single entry is left, then nextP steps back to the
		// next run.
		while (i-- > 1) {
			if (i - nextP < 2) { // previous priority level found
				i = nextP;
				nextP--;
				while (nextP > sameAStartingLocation - 1) {

					if (higher_priority(nghbr[sameA[nextP]].nbrsize, nghbr[sameA[i]].nbrsize) != 0) {
						break;
					}
					nextP--;
				}
			}

			j = nextP;
			while (++j < i) {

				// mark the two branch roots being compared
				dFlagProperty.setSelectionFlag(nghbr[sameA[i]].index, BRANCH1);
				dFlagProperty.setSelectionFlag(nghbr[sameA[j]].index, BRANCH2);

				nghbr_result = compare_nbrs(nghbr, nghbr[sameA[i]], nghbr[sameA[j]], anum, type, 0);
				dFlagProperty.clearSelectionFlag(nghbr[sameA[i]].index, BRANCH1);
				dFlagProperty.clearSelectionFlag(nghbr[sameA[j]].index, BRANCH2);

				// A positive result means the atom at i outranks the one at j, so it is swapped
				// forward. Higher priority always ends at the lower index.
				if (nghbr_result > 0) {
					OneAtom temp = nghbr[sameA[i]];
					nghbr[sameA[i]] = nghbr[sameA[j]];
					nghbr[sameA[j]] = temp;
				} else if (nghbr_result == 0) {
					// An unresolvable pair makes the whole center non-chiral. The out-of-range
					// values force both loops to end at once.
					compr = 0;
					j = 99999;
					i = -999;
				}
			}
		}

		return (compr);
	}

	/**
	 * Recursively compares two OneAtom structures by iterating over their
	 * sorted neighbor lists level-by-level, matching neighbors by atomic
	 * number and resolving ties at deeper levels. Returns a negative value
	 * if the first atom is lower priority, a positive value if higher, and 0
	 * if equal or unresolvable within the maximum recursion depth.
	 * 
	 * @param nghbr       the primary neighbor set, passed on to deeper levels
	 * @param first       the first atom to compare
	 * @param second      the second atom to compare
	 * @param anum        the atomic number property
	 * @param type        the bond type name property
	 * @param r_level     the current recursion level for stack-array allocation
	 * @return negative/positive/zero comparison result
	 */
	private int compare_nbrs(OneAtom nghbr[], OneAtom first, OneAtom second, IntProperty anum, NameProperty type, int r_level) {
		int i, j;
		int a, b;
		int k;
		int i_end, j_end;
		OneAtom temp;
		int stack_space = 1;
		int nghbr_result = 0;
		CPUChiralRStruct rStructP;

		ChemicalSample chemicalSample = m_chemicalSample;

		if (//
		(r_level < cpu_MaxChiralRecursionLevel)// ;
				&& (gChiralRStructPtr != null)// ;
				&& ((rStructP = gChiralRStructPtr[r_level]) != null)//
		) {
			// At the last usable level, comparisons still run but cannot recurse. Pairs that would
			// need a deeper look count as ties and set branch_fail.
			if (r_level + 1 >= cpu_MaxChiralRecursionLevel) {
				stack_space = 0;
			} else if (gChiralRStructPtr[r_level + 1] == null) {
				stack_space = 0;
			}
		} else {
			// With no level available, the pair counts as tied and branch_fail makes chiralCenter
			// report '?'.
			stack_space = 0;
			branch_fail = true;
			return nghbr_result=0;
		}

		// The lists are copied into this level's own slots so that the removals below leave
		// first.nbrlist and second.nbrlist untouched, since the calling level still reads them.
		// Only index and anum are copied. nbrsize is refreshed by get_priorities for the run that
		// is compared.
		for (k = 0; first.nbrlist[k].index != -1; k++) { // copy out the
															// first nbrlist
			rStructP.neighborsOfFirstAtom[k].index = first.nbrlist[k].index;
			rStructP.neighborsOfFirstAtom[k].anum = first.nbrlist[k].anum;
		}
		rStructP.neighborsOfFirstAtom[k].index = -1;

		for (k = 0; second.nbrlist[k].index != -1; k++) { // copy out the
															// second
															// neighborhood
			rStructP.neighborsOfSecondAtom[k].index = second.nbrlist[k].index;
			rStructP.neighborsOfSecondAtom[k].anum = second.nbrlist[k].anum;
		}
		rStructP.neighborsOfSecondAtom[k].index = -1;

		Atoms atoms = chemicalSample.getAtomsTable();
		DFlagProperty dFlagProperty = atoms.getDFlagProperty();

		i = 0; // remove same neighbors and same selection bonded
		// An index that is already flagged BRANCH1 is either an ancestor on this branch's path or
		// a repeat earlier in this same list, and either way it is dropped. The flag is not
		// cleared here because it belongs to the ancestor.
		while ((a = rStructP.neighborsOfFirstAtom[i].index) != -1) {

			if (dFlagProperty.flagIsSet(a, BRANCH1) == true) {
				// remove it
				removeOneAtom(rStructP.neighborsOfFirstAtom, i);
				// removeOneAtom shifted the next entry into slot i, so i is stepped back to
				// examine it.
				i--;
			} else
				dFlagProperty.setFlag(a, BRANCH1);

			i++;
		}

		j = 0;
		while ((b = rStructP.neighborsOfSecondAtom[j].index) != -1) {
			if (dFlagProperty.flagIsSet(b, BRANCH2) == true) {
				removeOneAtom(rStructP.neighborsOfSecondAtom, j);
				j--;
			} else
				dFlagProperty.setFlag(b, BRANCH2);

			j++;
		}

		// now remove atoms that appear in both neighborhoods
		i = 0;
		while ((a = rStructP.neighborsOfFirstAtom[i].index) != -1) {

			j = 0;
			while ((b = rStructP.neighborsOfSecondAtom[j].index) != -1) {
				// An atom reached from both branches, as in a ring, is compared on neither side.
				// Its flags are cleared now because the clear loops below only walk entries that
				// survive.
				if (a == b) { // remove it since it's a facing atom
					dFlagProperty.clearSelectionFlag(a, BRANCH1 | BRANCH2);

					// copy down other one
					removeOneAtom(rStructP.neighborsOfSecondAtom, j);

					j--;
					removeOneAtom(rStructP.neighborsOfFirstAtom, i); // remove
																		// from
																		// first
																		// neighbor
					i--;
					break;
				}
				j++;
			}

			i++;
		}

		i = 0;
		while ((a = rStructP.neighborsOfFirstAtom[i].index) != -1) {
			// An atom on the first list that is already flagged for branch 2 lies on the other
			// branch's side. The BRANCH1 flag set above must be cleared before removal, or it
			// would outlive this call.
			if (dFlagProperty.flagIsSet(a, BRANCH2) == true) { // has to be
																// cleared
																// before removal
				dFlagProperty.clearSelectionFlag(a, BRANCH1);
				// copy down other one
				removeOneAtom(rStructP.neighborsOfFirstAtom, i);
				i--;
			}

			i++;
		}

		j = 0;
		while ((b = rStructP.neighborsOfSecondAtom[j].index) != -1) {
			if (dFlagProperty.flagIsSet(b, BRANCH1) == true) {
				dFlagProperty.clearSelectionFlag(b, BRANCH2);
				// copy down other one
				removeOneAtom(rStructP.neighborsOfSecondAtom, j);
				j--;
			}

			j++;
		}

		// The neighbor flags set at this level are cleared, so that only the path ancestors stay
		// flagged while deeper levels run.
		i = 0;
		while ((a = rStructP.neighborsOfFirstAtom[i].index) != -1) {
			dFlagProperty.clearSelectionFlag(a, BRANCH1); // clear
																	// branch1
																	// flags
			i++;
		}

		i = 0;
		while ((b = rStructP.neighborsOfSecondAtom[i].index) != -1) { // clear
																			// branch2
																			// flags
			dFlagProperty.clearSelectionFlag(b, BRANCH2);

			i++;
		}

		while (rStructP.neighborsOfFirstAtom[0].index != -1 && rStructP.neighborsOfSecondAtom[0].index != -1) { // compare (start
																												// with
																												// remaining
																												// atoms)
																												// loop
																												// start

			// higher atomic number atom first
			if ((k = rStructP.neighborsOfFirstAtom[0].anum) != rStructP.neighborsOfSecondAtom[0].anum)
				return (k - rStructP.neighborsOfSecondAtom[0].anum);

			i = 0;
			// Both lists are still sorted by atomic number, so the atoms tied at k form a prefix
			// of each list.
			while (rStructP.neighborsOfFirstAtom[i].index != -1 && rStructP.neighborsOfFirstAtom[i].anum == k) {
				rStructP.sameAtomicNumber[i] = i;
				i++;
			}
			
			// -1 marks end of valid source atoms (first atom list)
			rStructP.sameAtomicNumber[i] = -1;
			
			i_end = i; // number of first-list atoms with this atomic number
			
			get_priorities(rStructP.neighborsOfFirstAtom, rStructP.sameAtomicNumber, 0, rStructP.secondaryNeighborsOfFirstAtom, first.index, chemicalSample, anum, type); //
			
			// need to prioritize the bonds if two or more of the atoms have
			// same atomic #
			psort(rStructP.neighborsOfFirstAtom, rStructP.sameAtomicNumber); // put
																						// highest
																						// first;
																						// rest
																						// are
																						// still
																						// tied;
			j = 0;
			while (rStructP.neighborsOfSecondAtom[j].index != -1 && rStructP.neighborsOfSecondAtom[j].anum == k) {
				rStructP.sameAtomicNumber[j] = j;
				j++;
			}
			rStructP.sameAtomicNumber[j] = -1;
			j_end = j; // ending location of second atom set

			get_priorities(rStructP.neighborsOfSecondAtom, rStructP.sameAtomicNumber, 0, rStructP.secondaryNeighborOfSecondAtom, second.index, chemicalSample, anum, type);

			psort(rStructP.neighborsOfSecondAtom, rStructP.sameAtomicNumber);

			i = 0;
			while (//
			i < i_end//
			)//
			{
				a = rStructP.neighborsOfFirstAtom[i].index; // match each remaining
															// first-list atom against
															// the second list
				j = 0;
				
				while (//
				j < j_end//
				)//
				{
					// Any signature difference decides the comparison immediately. The lists were
					// sorted by psort, so their best entries are compared first.
					k = higher_priority(rStructP.neighborsOfFirstAtom[i].nbrsize, rStructP.neighborsOfSecondAtom[j].nbrsize);
					
					if (k != 0) { // signatures differ
						return ((k == 1) ? 1 : -1);
					}

					// Atoms with no further neighbors cannot be told apart any deeper, so they
					// count as equal.
					if (rStructP.neighborsOfFirstAtom[i].nbrsize[0] == 0) {
						k = 0;
					} else if (stack_space == 0) {
						k = 0;
						branch_fail = true; // set the flag so we know when we
											// fail
					} else {
						// The pair is flagged so the next level treats them as ancestors and drops
						// them from its own lists. The flags are cleared right after the call
						// returns.
						b = rStructP.neighborsOfSecondAtom[j].index;
						dFlagProperty.setFlag(a, BRANCH1); // set them so we
																		// know
																		// we're
																		// interested
																		// in
																		// them
																		// during
																		// these
																		// other
																		// tests
						dFlagProperty.setFlag(b, BRANCH2);

						k = compare_nbrs(nghbr, rStructP.neighborsOfFirstAtom[i], rStructP.neighborsOfSecondAtom[j], anum, type, r_level + 1);

						dFlagProperty.clearSelectionFlag(a, BRANCH1);
						dFlagProperty.clearSelectionFlag(b, BRANCH2);
					}

					if (k <= 0)
						break;
					
					j++; // first ranks higher; try another match on j
				}

				// No entry on the second list matched or beat first[i], so the first atom ranks
				// higher.
				if (//
				j == j_end//
				)//
				{
					return 1; // no match for first; 1st > 2nd.
				}
				
				if (//
				k < 0//
				)// ;
				{ // first ranks lower than this partner
					// The partner that beat first[i] is moved to the front of the second list.
					if (j > 0) { // bubble up
						temp = rStructP.neighborsOfSecondAtom[0];
						rStructP.neighborsOfSecondAtom[0] = rStructP.neighborsOfSecondAtom[j];
						rStructP.neighborsOfSecondAtom[j] = temp;
					}

					i++; // try the next atom of the first list
				} else { // first and second have same pri for the match;
							// remove both and start over
					removeOneAtom(rStructP.neighborsOfFirstAtom, i);

					i_end--;

					removeOneAtom(rStructP.neighborsOfSecondAtom, j);

					j_end--;
					// Both entries of an equal pair are removed, and the scan restarts from the
					// top of the shortened lists.
					i = 0;
				}
				
			}

			// Every entry of the first run is used up while entries remain on the second, so the
			// second ranks higher.
			if (//
			j_end > 0//
			)//
			{ // something left on 2nd;
				return -1;
			}
		}

		if (rStructP.neighborsOfFirstAtom[0].index == -1) { // if 1st is
															// complete then
															// look at the
															// second now if
															// empty at this
															// level

			if (rStructP.neighborsOfSecondAtom[0].index == -1)
				return (0); // equal priorities
			
			else
				// 2nd > 1st
				return (-1);
			
		} else { // first is incomplete;1st > 2nd
			return (1);
		}
	}

	/**
	 * Removes the entry at removeIndex by copying each following entry one
	 * slot down, up to and including the -1 terminator.
	 * 
	 * @param ap          the OneAtom array from which the element is removed
	 * @param removeIndex index of the element being removed
	 * @return 0 on completion
	 */
	private int removeOneAtom(OneAtom ap[], int removeIndex) {
		// Values are copied with set() rather than references shifted, so each slot keeps its own
		// preallocated OneAtom and no two slots share one.
		for (int i = removeIndex; ap[i].index != -1; i++)
			ap[i].set(ap[i + 1]);

		return 0;
	}

	/**
	 * Determines whether the central carbon atom is R chiral (1) or S chiral
	 * (2), or returns 0 if fewer than four neighbors are present. Takes the
	 * cross product of the first two neighbor vectors and compares its dot
	 * products with the normalized third and fourth neighbor vectors.
	 *
	 * @param nghbr                   the four priority-ordered neighbor OneAtoms
	 * @param atomIndex               table index of the central carbon atom
	 * @param xyzProperty             the XYZ coordinate property for position lookup
	 * @return 1 for R, 2 for S, 0 for undetermined
	 */
	private short r_or_s(OneAtom[] nghbr, int atomIndex, XYZProperty xyzProperty) {
		int i;
		int j;
		double v1[] = new double[3];
		double v2[] = new double[3];
		double v3[] = new double[3];
		double v4[] = new double[3];
		double cross[] = new double[3];
		double[] dp;

		dp = xyzProperty.getXYZ(atomIndex);

		// If any of the first four neighbor indices is -1, the result is 0.
		if ((j = nghbr[0].index) > -1) {
			double coord[] = xyzProperty.getXYZ(j);
			
			for (i = 0; i < 3; i++) {
				v1[i] = coord[i] - dp[i];
			}
			if ((j = nghbr[1].index) > -1) {
				double coord1[] = xyzProperty.getXYZ(j);
				
				for (i = 0; i < 3; i++) {
					v2[i] = coord1[i] - dp[i];
				}
				if ((j = nghbr[2].index) > -1) {
					coord1 = xyzProperty.getXYZ(j);
					for (i = 0; i < 3; i++) {
						v3[i] = coord1[i] - dp[i];
					}
					if ((j = nghbr[3].index) > -1) {
						coord1 = xyzProperty.getXYZ(j);
						for (i = 0; i < 3; i++) {
							v4[i] = coord1[i] - dp[i];
						}

						// The highest- and second-priority bond vectors give the reference
						// direction. v3 and v4 are normalized so that bond lengths do not bias the
						// test. Scaling the cross product by a positive factor does not change the
						// outcome.
						Cmu.vCross(v1, v2, cross);
						Cmu.vNormal(v3);
						Cmu.vNormal(v4);

						// Example: v1=(1,0,0) and v2=(0,1,0) give cross=(0,0,1). A normalized v3
						// with z=-0.3 and v4 with z=0.5 give 0.5 > -0.3, so the result is 1. Equal
						// dot products give 2.
						return ((Cmu.vDot(cross, v4) > Cmu.vDot(cross, v3)) ? (short) 1 : (short) 2);
					}
				}
			}
		}

		return (short) 0;
	}

	/**
	 * Inverts the chirality of each selected center with four neighbors.
	 * Where possible two neighbor branches are swapped by a 180 degree
	 * rotation; if only one neighbor branch can move, it is reflected through
	 * the plane of the other three neighbors. If a geometry lock prevents the
	 * move, the remaining centers are removed from the selection.
	 * 
	 * @param selFlag   the selection flag identifying the centers to invert
	 * @param moveFlag  a scratch selection flag used for branch tagging
	 * 
	 * @return 0 on success, -417 if a geometry lock blocked an inversion
	 */
	public int invertChiral(SelFlag selFlag, SelFlag moveFlag) {
		double cp[] = new double[3];
		double p1[] = new double[3];
		double p2[] = new double[3];
		PartRef[] nmova = new PartRef[4];
		PartRef[] mova = new PartRef[4];
		PartRef[] obj = new PartRef[1];

		int sel_flag = selFlag.getSelFlag();
		int move_flag = moveFlag.getSelFlag();
		int mov;
		int m;
		int k;
		int i;
		int j;
		int nmov;

		ChemicalSample chemicalSample = m_chemicalSample;
		Atoms atoms = chemicalSample.getAtomsTable();
		DFlagProperty atom_dflagH = atoms.getDFlagProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();

		Bonds bonds = chemicalSample.getBondsTable();
		DFlagProperty bond_dflagH = bonds.getDFlagProperty();

		Connectors connectors = chemicalSample.getConnectorsTable();
		BondMap bondMap = connectors.getBondMap();
		AtomNeighborMap atom_nbrs = connectors.getAtomList(bondMap);
		XYZProperty xyzProperty = atoms.getXYZProperty();
		// Coordinate edits go to a_xyz.hotDoubles, with index*3+axis per atom, until they are
		// unloaded at the end. Every path inside the loop uses continue rather than return, so the
		// unload is always reached.
		HotDoubles a_xyz = xyzProperty.snatchHotDoubles(this);

		boolean locked_geom = chemicalSample.geomIsLocked();
		boolean chiral_locked = false;

		// TSELECT2 is both the move flag used by invertChirality and BRANCH1 in the chirality
		// analysis. Each path clears it before use.
		chemicalSample.clearAllSelectionFlag(move_flag);

		int num_valloc = atoms.size();

		// The selection is walked from the highest index down. Lock handling below relies on this
		// order.
		for (j = num_valloc; --j >= 0;) { // save the atoms to be flipped
			if (atom_dflagH.flagIsSet(j, sel_flag) == false) {
				continue;
			}

			PartRef atomPartRef = idProperty.getPartRef(j);
			AtomBondPairList np = atom_nbrs.get(atomPartRef);

			// This map is built here and does not go through the weak and ionic removal of
			// buildNeighborLists. The center must have exactly four entries.
			if ((np == null) || (np.size() != 4)) {
				if (chiral_locked)
					atom_dflagH.clearSelectionFlag(j, sel_flag);

				continue;
			}

			// make sure the flipped atoms have labeled positions...
			for (mov = 0; mov < 4; mov++) {

				mova[mov] = np.get(mov).getAtomPartRef();

				// All four neighbor positions must be resolvable before anything moves. p1 is
				// scratch here.
				int rc = chemicalSample.getPartXYZPosition(mova[mov], p1, atom_nbrs, bondMap, idProperty, a_xyz);

				if (rc < 0) {
					break;
				}
			}

			if (mov < 4) {
				if (chiral_locked)
					atom_dflagH.clearSelectionFlag(j, sel_flag);

				continue;
			}

			atom_dflagH.setFlag(j, move_flag); // skip over the center

			// collect neighbors that lie in the same branch as another
			// neighbor (e.g. ring members)
			PartRef nbr = null;
			nmov = 0;
			k = mov;
			// This finds neighbors that share a branch with mova[k], as ring members do, and moves
			// them to nmova. Only the first such group is separated, then the loop breaks.
			while (k-- > 1) {
				connectors.flagObjBranch(atom_nbrs, bondMap, mova[k], move_flag, atom_dflagH, bond_dflagH, 0);
				i = -1;

				for (m = 0; m < k; m++) {
					nbr = mova[m];
					// Atom neighbors are checked with the atom flag and bond neighbors with the
					// bond flag. A part from any other table counts as reached.
					if ((//
					mova[m].isTable(DataDictionary.ATOMID)//
					) ? atom_dflagH.flagIsSet(nbr, move_flag) == true : !mova[m].isTable(DataDictionary.BONDID) || (bond_dflagH.flagIsSet(nbr, move_flag) == true)) {
						nmova[nmov++] = mova[m];
						// i records the hit, and m is stepped back because the left shift moves
						// the next entry into slot m.
						i = m--;

						while (++i < mov) { // shift left
							mova[i - 1] = mova[i];
						}

						mov--;
						// Removing an entry below k shifts mova[k] down one slot, so k follows it.
						k--;
					}
				}

				if (i <= -1) { // no other neighbor lies in this branch
					continue;
				}

				// mova[k] belongs to that branch as well
				nmova[nmov++] = mova[k];
				// Here m equals k, so this shift removes mova[k] itself.
				while (++m < mov) {
					mova[m - 1] = mova[m];
				}

				mov--;
				break;
			}

			atoms.clearAllSelectionFlag(move_flag);
			bonds.clearAllSelectionFlag(move_flag);

			/* Check For Trivial Cases First */
			if (mov < 2) { // fewer than two independent branches
				// When mov is 0, no branch can move independently and the center is left as it is.
				if (mov == 1) { // only one branch is free to move
					PartRef mobile = mova[0]; // the one to be reflected
					PartRef[] fixed = new PartRef[3];
					int nFixed = 0;
					
					for (AtomBondPair abp : np) {
						PartRef pr = abp.getAtomPartRef();
						// The three fixed neighbors span the mirror plane for the one mobile
						// branch.
						if (!pr.equals(mobile) && nFixed < 3) fixed[nFixed++] = pr;
					}
					if (nFixed != 3) {
						if (chiral_locked) atom_dflagH.clearSelectionFlag(j, sel_flag);
						continue;
					}

					for (int t = 0; t < 3; t++) cp[t] = a_xyz.hotDoubles[j*3+t];
					
					double[][] pFixed = new double[3][3];
					
					for (int t = 0; t < 3; t++) {
						chemicalSample.getPartXYZPosition(fixed[t], pFixed[t], atom_nbrs, bondMap, idProperty, a_xyz);
					}

					double[] v1 = { pFixed[1][0]-pFixed[0][0], pFixed[1][1]-pFixed[0][1], pFixed[1][2]-pFixed[0][2] };
					
					double[] v2 = { pFixed[2][0]-pFixed[0][0], pFixed[2][1]-pFixed[0][1], pFixed[2][2]-pFixed[0][2] };
					
					double[] n = {
					    v1[1]*v2[2] - v1[2]*v2[1],
					    v1[2]*v2[0] - v1[0]*v2[2],
					    v1[0]*v2[1] - v1[1]*v2[0]
					};
					double len = Math.sqrt(n[0]*n[0] + n[1]*n[1] + n[2]*n[2]);
					
					// Nearly collinear fixed neighbors leave the plane undefined.
					if (len < 1e-6) {
						if (chiral_locked) atom_dflagH.clearSelectionFlag(j, sel_flag);
						
						continue;
					}
					
					n[0] /= len; n[1] /= len; n[2] /= len;

					atoms.clearAllSelectionFlag(move_flag);
					bonds.clearAllSelectionFlag(move_flag);
					
					// The center and the mobile branch carry the move flag, and freflect moves
					// every atom that carries it.
					atom_dflagH.setSelectionFlag(j, move_flag);
					
					connectors.flagObjBranch(atom_nbrs, bondMap, mobile, move_flag, atom_dflagH, bond_dflagH, 0);
					obj[0] = idProperty.getPartRef(j);
					
					if (//
					locked_geom//
							&& chemicalSample.moveAdjustsLock(1, obj, move_flag)//
								) {
						atoms.clearAllSelectionFlag(move_flag);
						bonds.clearAllSelectionFlag(move_flag);
						
						if (!chiral_locked) { // initiate the lock;
                            // clear all chiral
                            // atoms from the selection and the dflag
							chiral_locked = true;
							
							// Once a lock is hit, sel_flag is cleared everywhere. The lower-index
							// centers still ahead in this downward loop then fail the flag check
							// and are skipped.
							int q = j;
							while (++q < num_valloc)
								atom_dflagH.clearSelectionFlag(q, sel_flag);
							
							chemicalSample.clearAllSelectionFlag(sel_flag,atoms);
						}
					} 
					else {
						freflect(atoms, a_xyz, move_flag, n, pFixed[0]);
						atoms.clearAllSelectionFlag(move_flag);
						bonds.clearAllSelectionFlag(move_flag);
						
						if (chiral_locked)
							atom_dflagH.clearSelectionFlag(j, sel_flag);
					}
				} else {
					if (chiral_locked)
						atom_dflagH.clearSelectionFlag(j, sel_flag);
				}

				continue;
			} else {
				// connected to more than one independent branch:
				// try to swap two of them

				obj[0] = idProperty.getPartRef(j);
				
				// Pairs of independent branches are tried until one pair can move without
				// adjusting the lock. On success the flags are left set, because frotate moves
				// exactly the flagged atoms.
				k = mov;
				while (//
				k-- > 1//
				)//
				{ // check to see if the
					// partner is moveable
					for (m = 0; //
					m < k //
					; //
					m++)//
					{
						atom_dflagH.setSelectionFlag(j, move_flag);
						
						connectors.flagObjBranch(atom_nbrs, bondMap, mova[k], move_flag, atom_dflagH, bond_dflagH, 0);
						connectors.flagObjBranch(atom_nbrs, bondMap, mova[m], move_flag, atom_dflagH, bond_dflagH, 0);

						if (!locked_geom || !chemicalSample.moveAdjustsLock(1, obj, move_flag)) {
							break; // not blocked
						}

						atoms.clearAllSelectionFlag(move_flag);
						bonds.clearAllSelectionFlag(move_flag);
					}

					if (m < k) { // found one
						chemicalSample.getPartXYZPosition(mova[m], p1, atom_nbrs, bondMap, idProperty, a_xyz);

						chemicalSample.getPartXYZPosition(mova[k], p2, atom_nbrs, bondMap, idProperty, a_xyz);
						break;
					}
				}

				// No pair could move. The only fallback is two neighbors that share one branch.
				if (k < 1) { // partner not free; see if one of the
								// branch-sharing neighbors can move
					if (nmov == 2) {
						atom_dflagH.setSelectionFlag(j, move_flag); // attached
																					// to
																					// center
																					// atom

						connectors.flagObjBranch(atom_nbrs, bondMap, nmova[1], move_flag, atom_dflagH, bond_dflagH, 0);

						if (locked_geom && chemicalSample.moveAdjustsLock(1, obj, move_flag)) { // couldn't
																													// move
																													// it
							atoms.clearAllSelectionFlag(move_flag);
							bonds.clearAllSelectionFlag(move_flag);
						} else {
							chemicalSample.getPartXYZPosition(nmova[0], p1, atom_nbrs, bondMap, idProperty, a_xyz);

							chemicalSample.getPartXYZPosition(nmova[1], p2, atom_nbrs, bondMap, idProperty, a_xyz);
							// Setting k to 1 marks that the fallback succeeded.
							k = 1;
						}
					}

					if (k < 1) { // cannot swap these atoms either;
						// lock the chirality

						if (!chiral_locked) {
							chiral_locked = true; // first one
							k = j;
							while (++k < num_valloc)
								atom_dflagH.clearSelectionFlag(k, sel_flag); // clear
																					// all
																					// chiral
																					// atoms
																					// from
																					// selection
																					// and
																					// dflag

							chemicalSample.clearAllSelectionFlag(sel_flag,atoms);
						}

						continue;
					}
				}

				if (chiral_locked)
					atom_dflagH.clearSelectionFlag(j, sel_flag);

				for (int n = 0; n < 3; n++)
					cp[n] = a_xyz.hotDoubles[j*3+n];
				
				// d equals |p1-cp| / |p2-cp|, so d*(p2-cp) has the same length as p1-cp. Their sum
				// then bisects the two bond directions. Example: with cp at the origin, p1=(1,0,0)
				// and p2=(0,2,0) give d=0.5 and an axis of (1,1,0).
				double d = Cmu.pDist(p1, cp) / Cmu.pDist(p2, cp);
				
				for (i = 0; i < 3; i++)
					p1[i] = p1[i] - cp[i] + d * (p2[i] - cp[i]);

				// A half turn about the bisector of two equal-length vectors maps each onto the
				// other. The two flagged branches therefore trade bond directions, which exchanges
				// two substituents and inverts the center.
				chemicalSample.frotate(move_flag, Math.PI, p1, cp);

				atoms.clearAllSelectionFlag(move_flag);
				bonds.clearAllSelectionFlag(move_flag);
			}
		}

		a_xyz = xyzProperty.unloadHotDoubles(a_xyz);

		if (chiral_locked)
			return -417; // chirality locked
		
		return 0;
	}
	
	/**
	 * Reflects every atom carrying moveFlag through the plane with unit
	 * normal n that passes through cp.
	 */
	private static void freflect(Atoms atoms, HotDoubles aXYZ, int moveFlag, double[] n, double[] cp) {
		for (int idx = atoms.size(); --idx >= 0;) {
			if (!atoms.getDFlagProperty().flagIsSet(idx, moveFlag)) continue;
			
			int base = idx * 3;
			
			double dx = aXYZ.hotDoubles[base]     - cp[0];
			double dy = aXYZ.hotDoubles[base + 1] - cp[1];
			double dz = aXYZ.hotDoubles[base + 2] - cp[2];
			// This is a reflection through the plane through cp with unit normal n: p minus
			// 2((p-cp)·n)n. Example: with n=(0,0,1) and cp at the origin, (1,2,3) becomes
			// (1,2,-3). n must be normalized first, as at 1245.
			double dot = dx*n[0] + dy*n[1] + dz*n[2];
			
			aXYZ.hotDoubles[base]     -= 2*dot*n[0];
			aXYZ.hotDoubles[base + 1] -= 2*dot*n[1];
			aXYZ.hotDoubles[base + 2] -= 2*dot*n[2];
		}
	}
}

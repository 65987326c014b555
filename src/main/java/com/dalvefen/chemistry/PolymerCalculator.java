/*
 * Computes descriptors and property estimates for a polymer repeat unit whose two ends are marked
 * by selecting exactly two non-hydrogen atoms in a ChemicalSample. setUpStructure must run first:
 * it takes connectivity indices from a KierCalculator, builds a MolecularGraph, finds the
 * shortest-path and all-path backbones between the terminal atoms, classifies rings, groups rigid
 * rings into fused units and reconnects the polymer bonds. getDescriptor then computes each
 * indexed descriptor once and caches it, and the composite properties (volume, cohesive energy,
 * delta, Tg) call it for their inputs. Group counts go through getSimpleGroupCount and
 * atomMatches, which hand any atom code they do not handle themselves to MolecularGraph.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.AtomBondPair;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.PartRefStack;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolymerCalculator {
	/**
	 * Angle tolerances used only by areCBondsCollinear: cos 15° ≈ 0.966 bounds the angle between
	 * the two connecting bonds, and cos² 20° ≈ 0.883 bounds their alignment with the line between
	 * the attachment atoms.
	 */
	private static final double COS_15_DEG = Math.cos(Math.toRadians(15.0));
	private static final double COS_20_DEG = Math.cos(Math.toRadians(20.0));

	/**
	 * Results of connectingBondConfig, tested by GetTgX1 and GetTgX2.
	 */
	final static int CONFIG_ORTHO = 1;
	final static int CONFIG_META = 2;
	final static int CONFIG_PARA = 3;

	/**
	 * Size of the neighbourUsed array in getSimpleGroupCount, so a key atom must have at most 20
	 * bonds.
	 */
	final static int OMCCS_MAX_BOND = 20;

	/**
	 * Descriptor indices into itsDescriptorValues and itsDescriptorFlags; getDescriptor dispatches
	 * on them. The CHI values are filled during setUpStructure, and the _SIMAP variants are taken
	 * after silicon is mapped to carbon.
	 */
	final static int CHI0 = 1;
	final static int CHI0V = 2;
	final static int CHI1 = 3;
	final static int CHI1V = 4;
	final static int CHI0_SIMAP = 5;
	final static int CHI0V_SIMAP = 6;
	final static int CHI1_SIMAP = 7;
	final static int CHI1V_SIMAP = 8;

	/**
	 * Element counts; getAtomCount maps each of the first five to an atomic number, and NumNotH
	 * counts all atoms that are not hydrogen.
	 */
	final static int ATCOUNT_BR = 9;
	final static int ATCOUNT_CL = 10;
	final static int ATCOUNT_SI = 11;
	final static int ATCOUNT_F = 12;
	final static int ATCOUNT_S = 13;
	final static int ATCOUNT_NumNotH = 14;

	/**
	 * Functional-group and ring counts, each produced by one helper named in getDescriptor's
	 * switch.
	 */
	final static int N_CARBONYLS = 15;
	final static int N_S_DIVALENT = 16;
	final static int N_CYANIDE = 17;
	final static int N_HYDROXIDE = 18;
	final static int N_ETHER = 19;
	final static int N_SULPHONE = 20;
	final static int N_CARBONATE = 21;
	final static int N_KETONE = 22;
	final static int N_ANHYDRIDE = 23;
	final static int N_COOH = 24;
	final static int N_AMIDE = 25;
	final static int N_URETHANE = 26;
	final static int N_UREA = 27;
	final static int N_CC_DBONDSNR = 28;
	final static int N_BB_ESTER = 29;
	final static int N_FUSED = 30;
	final static int N_CYC = 31;
	final static int N_NONAMCONN = 32;
	final static int N_HYDROXYL = 33;
	final static int N_NIN6MARING = 34;
	final static int N_HB = 35;
	final static int N_D2NNACON6R = 36;
	final static int N_SUMD1ARSUBS = 37;
	final static int N_CL_AROM_RINGS = 38;
	final static int N_SI_SI_BONDS = 39;

	/**
	 * The thirteen terms combined by getTg; X1 to X12 enter a weighted sum, and X13 enters the
	 * final formula directly.
	 */
	final static int TG_X1 = 40;
	final static int TG_X2 = 41;
	final static int TG_X3 = 42;
	final static int TG_X4 = 43;
	final static int TG_X5 = 44;
	final static int TG_X6 = 45;
	final static int TG_X7 = 46;
	final static int TG_X8 = 47;
	final static int TG_X9 = 48;
	final static int TG_X10 = 49;
	final static int TG_X11 = 50;
	final static int TG_X12 = 51;
	final static int TG_X13 = 52;

	/**
	 * Derived properties; each reads other descriptors through getDescriptor, so they share the
	 * same cache.
	 */
	final static int PROP_RTVOL = 53;
	final static int PROP_ECOH2 = 54;
	final static int PROP_DELTA = 55;
	final static int PROP_TG = 56;

	/**
	 * One past the highest index, and the length of both descriptor arrays.
	 */
	final static int MAX_DESCRIPTOR = 57;

	/**
	 * Per-ring classification, indexed by MolecularGraph ring number and filled in setUpStructure;
	 * semi-floppy means non-rigid but sharing an edge with a rigid ring.
	 */
	class TG_RING_FLAGS {
		boolean isRigid;
		boolean isSemiFloppy;
		boolean isOnBackboneShortestPath;
		boolean isInFused;
	}

	/**
	 * One fused group of rigid rings seeded from a ring on the backbone shortest path.
	 */
	class TG_FUSED_UNIT_INFO {
		/**
		 * Ring numbers in the unit, with no duplicates because ShortStack.push refuses repeats.
		 */
		ShortStack ringList = new ShortStack();
		PartRefStack atomList = new PartRefStack();
		/**
		 * Flat list of atom pairs, two entries per bond leaving the unit: the unit-side atom
		 * first, then the atom on the other end (or the dummy hydrogen for the polymer bond). At
		 * least two pairs are required, and entries 0 and 2 are the two unit-side atoms.
		 */
		PartRefStack connectingBonds = new PartRefStack();
		/**
		 * Every minimum-length path inside the unit between connectingBonds entries 0 and 2, all
		 * of equal size; filled by findShortestPaths.
		 */
		ArrayList<PartRefStack> shortestPathAtomLists = new ArrayList<PartRefStack>();
	}

	/**
	 * Cached descriptor values, holding -1e30 until computed.
	 */
	double[] itsDescriptorValues = new double[MAX_DESCRIPTOR];
	/**
	 * True once the matching value has been computed or set during setup.
	 */
	boolean[] itsDescriptorFlags = new boolean[MAX_DESCRIPTOR];
	/**
	 * The two selected non-hydrogen atoms, in the order the atom table lists them.
	 */
	PartRef[] itsTerminalAtoms = new PartRef[2];
	/**
	 * The hydrogen on each terminal atom that stands for the neighbouring repeat unit.
	 */
	PartRef[] itsDummyHydrogens = new PartRef[2];
	/**
	 * The bond from each terminal atom to its dummy hydrogen, later reconnected to join the two
	 * terminal atoms.
	 */
	PartRef[] itsPolymerBonds = new PartRef[2];
	/**
	 * Atoms on any simple path between the terminal atoms, from findBackbone.
	 */
	PartRefStack itsBackboneAtoms = new PartRefStack();
	/**
	 * Atoms on any shortest path between the terminal atoms, from findBackboneShortestPath.
	 */
	PartRefStack itsBackboneShortestPathAtoms = new PartRefStack();

	private static Logger m_log = LogManager.getLogger(PolymerCalculator.class);
	int HYDROGEN_ATNUM = 1;
	/**
	 * Atom codes handled locally in atomMatches; every other code, including other negative ones
	 * such as -102 or -103, goes to MolecularGraph.atomMatches.
	 */
	static final int GCOUNT_ATOM_BBCARBON = -96;
	static final int GCOUNT_ATOM_BBOXYGEN = -98;
	static final int GCOUNT_ATOM_NH_BB = -217;
	static final int GCOUNT_ATOM_C_BB = -206;
	static final int GCOUNT_ATOM_BB_HBOND = -301;

	/**
	 * Table and property handles taken from the working sample in setUpStructure; every descriptor
	 * method reads them, so none may run before setup succeeds.
	 */
	ChemicalSample chemicalSample = null;
	Atoms atoms = null;
	IDSampleProperty idProperty = null;
	DFlagProperty dFlagProperty = null;
	IntProperty anum = null;
	XYZProperty xyzProperty = null;
	Bonds bonds = null;
	BondMap bondMap = null;
	AtomNeighborMap atomNeighborMap = null;

	/**
	 * Ring and pattern services for the working sample, created in setUpStructure and released in
	 * destroy.
	 */
	MolecularGraph itsMolecularGraph = null;
	/**
	 * Indexed by ring number, and left null when the structure has no rings; loops bounded by the
	 * ring count then never touch it.
	 */
	TG_RING_FLAGS[] itsTgRingFlags = null;
	/**
	 * Sized to the ring count, but only the first itsBackboneShortestPathFusedRingCount entries
	 * are filled.
	 */
	TG_FUSED_UNIT_INFO[] itsBackboneShortestPathFusedUnits = null;
	/**
	 * Number of fused units built; each unit consumes at least one ring, so it never exceeds the
	 * array length.
	 */
	int itsBackboneShortestPathFusedRingCount;

	// ............................
	// PUBLIC METHODS
	// ............................

	public PolymerCalculator() {

		// Starts with every descriptor undefined so that getDescriptor computes, not reads, any
		// value.
		makePropertiesUndefined();
		chemicalSample = null;
		itsTgRingFlags = null;
		itsBackboneShortestPathFusedUnits = null;
	}

	/**
	 * Releases the graph and all handles; a later descriptor call needs setUpStructure again.
	 */
	public void destroy() {
		chemicalSample = null;
		itsTgRingFlags = null;
		itsBackboneShortestPathFusedUnits = null;
		atoms = null;
		idProperty = null;
		dFlagProperty = null;
		anum = null;
		xyzProperty = null;
		bonds = null;
		bondMap = null;
		atomNeighborMap = null;
		if (itsMolecularGraph != null) {
			itsMolecularGraph.destroy();
			itsMolecularGraph = null;
		}
	}

	// 1 method for setting up
	public String setUpStructure(ChemicalSample theStructure) {

		// Clears the cache first, so reusing a calculator for a new structure never returns
		// descriptors from the previous one. The method returns null on success and an error
		// message otherwise.
		makePropertiesUndefined();

		chemicalSample = theStructure.copyAll();

		// The Kier calculator works on its own copyAll result, which is later changed by
		// replaceSiWithC and destroyed at the end of a successful setup.
		ChemicalSample kierChemicalSample = theStructure.copyAll();

		KierCalculator aKierCalculator = new KierCalculator();

		String setupMonomerError = aKierCalculator.setUpMonomer(kierChemicalSample);
		if (setupMonomerError != null)
			return setupMonomerError;

		// The graph is built before the handles below because the ring count and ring queries come
		// from it.
		itsMolecularGraph = new MolecularGraph();
		if (!itsMolecularGraph.setUpStructure(chemicalSample, false))
			return "set up molecular graph error";

		// Set up pointers:

		atoms = chemicalSample.getAtomsTable();
		dFlagProperty = atoms.getDFlagProperty();
		anum = atoms.getAnumProperty();
		idProperty = atoms.getIDProperty();
		xyzProperty = atoms.getXYZProperty();
		bonds = chemicalSample.getBondsTable();
		Connectors connectors = chemicalSample.getConnectorsTable();
		BondMap bondMap = connectors.getBondMap();
		atomNeighborMap = connectors.getAtomList(bondMap);

		int atomCount = atoms.size();
		int ringCount = itsMolecularGraph.getTotalRingCount();

		// With no rings the flag and unit arrays stay null, which is fine because every later ring
		// loop runs zero times.
		if (ringCount > 0) {
			itsTgRingFlags = new TG_RING_FLAGS[ringCount];
			for (int i = 0; i < ringCount; i++) {
				itsTgRingFlags[i] = new TG_RING_FLAGS();
			}
			itsBackboneShortestPathFusedUnits = new TG_FUSED_UNIT_INFO[ringCount];
			for (int i = 0; i < ringCount; i++) {
				itsBackboneShortestPathFusedUnits[i] = new TG_FUSED_UNIT_INFO();
			}
		}
		itsBackboneShortestPathFusedRingCount = 0;

		// Collects the selected non-hydrogen atoms in table order; a third one fails at once, and
		// fewer than two fail after the scan.
		int nSelected = 0;
		for (int iAtom = 0; iAtom < atomCount; iAtom++)
			if (dFlagProperty.isSelectedIndex(iAtom))
				if (anum.getAsInt(iAtom) != HYDROGEN_ATNUM) {
					if (nSelected >= 2) {
						m_log.error("Too many atoms selected\n");
						return "Too many atoms selected";
					}
					itsTerminalAtoms[nSelected] = idProperty.getPartRef(iAtom);
					nSelected++;
				}
		if (nSelected != 2) {
			m_log.error("Not enough atoms selected\n");
			return "Not enough atoms selected";
		}

		// One scratch array serves both path searches: as distance labels in
		// findBackboneShortestPath, then as per-atom bond cursors in findBackbone, which resets it
		// first.
		int[] atomWorkSpace = new int[atomCount];

		// The shortest path must exist before the ring flags are set, because
		// isRingOnBackboneShortestPath reads itsBackboneShortestPathAtoms; both searches run
		// before the polymer bonds are reconnected.
		if (!findBackboneShortestPath(atomWorkSpace))
			return "backbone shortest path error";

		if (!findBackbone(atomWorkSpace))
			return "backbone path not found";
		atomWorkSpace = null;
		for (int iRing = 0; iRing < ringCount; iRing++) {
			itsTgRingFlags[iRing].isRigid = itsMolecularGraph.isRingRigid((short) iRing);
			itsTgRingFlags[iRing].isOnBackboneShortestPath = isRingOnBackboneShortestPath(iRing);
			itsTgRingFlags[iRing].isInFused = false;
			if (itsTgRingFlags[iRing].isOnBackboneShortestPath)
				m_log.debug("Ring " + iRing + " is on the BackboneShortestPath");
			else
				m_log.debug("Ring " + iRing + " is not on the BackboneShortestPath");
		}

		// A non-rigid ring becomes semi-floppy if it shares an edge with any rigid ring; the flag
		// starts false and is OR-ed over all rigid rings.
		for (short iRing = 0; iRing < ringCount; iRing++) {
			if (!itsTgRingFlags[iRing].isRigid) {
				for (short jRing = 0; jRing < ringCount; jRing++) {
					if (itsTgRingFlags[jRing].isRigid) {
						itsTgRingFlags[iRing].isSemiFloppy |= itsMolecularGraph.ringsShareEdges(iRing, jRing);
					}
				}

				if (itsTgRingFlags[iRing].isRigid)
					m_log.debug("Ring " + iRing + " is rigid");
				else if (itsTgRingFlags[iRing].isSemiFloppy)
					m_log.debug("Ring " + iRing + " is semi-floppy");
				else
					m_log.debug("Ring " + iRing + " is floppy");
			}
		}

		// Builds fused units: each rigid ring on the shortest path that is not yet used seeds a
		// unit, and any rigid ring sharing an edge with a ring already in the unit is added,
		// repeating until a full pass adds nothing. Added rings need not be on the path; for a
		// naphthalene with one ring on the path, both rings join the unit.
		for (int iRing = 0; iRing < ringCount; iRing++) {
			if (!itsTgRingFlags[iRing].isRigid || !itsTgRingFlags[iRing].isOnBackboneShortestPath)
				continue;
			if (itsTgRingFlags[iRing].isInFused)
				continue; // already handled
			itsTgRingFlags[iRing].isInFused = true;
			// It's in a fused unit
			boolean addedRing = true;
			PartRefStack anAtomList = itsMolecularGraph.getAtomList((short) iRing);
			if (anAtomList == null)
				return "get ring copy error";
			// The unit's atom list starts as the seed ring's list, and each added ring's atoms are
			// pushed onto it.
			itsBackboneShortestPathFusedUnits[itsBackboneShortestPathFusedRingCount].atomList = anAtomList;
			ShortStack aRingList = itsBackboneShortestPathFusedUnits[itsBackboneShortestPathFusedRingCount].ringList;
			aRingList.push(iRing);
			while (addedRing) {
				addedRing = false;
				for (int jRing = 0; jRing < ringCount; jRing++) {
					if (jRing == iRing)
						continue;
					if (!itsTgRingFlags[jRing].isRigid || itsTgRingFlags[jRing].isInFused)
						continue;
					if (itsMolecularGraph.ringsShareEdges((short) jRing, aRingList)) {
						itsTgRingFlags[jRing].isInFused = true;
						aRingList.push(jRing);
						m_log.debug("Adding ring " + jRing + " with " + itsMolecularGraph.getRingAtomCount(jRing)
								+ " atoms");
						anAtomList = itsMolecularGraph.getAtomList((short) jRing);
						if (anAtomList == null)
							return "merge atoms error";
						itsBackboneShortestPathFusedUnits[itsBackboneShortestPathFusedRingCount].atomList.push(anAtomList, false);
						addedRing = true;
					}
				}
			}
			m_log.debug("Found a fused BackboneShortestPath unit with " + aRingList.size() + " rings (total of "
					+ itsBackboneShortestPathFusedUnits[itsBackboneShortestPathFusedRingCount].atomList.size() + " atoms)");
			itsBackboneShortestPathFusedRingCount++;
		}

		// The plain indices are read before replaceSiWithC and the _SIMAP ones after it, so this
		// order matters. Flagging them makes getDescriptor return the stored values.
		itsDescriptorValues[CHI0] = aKierCalculator.getChi0();
		itsDescriptorValues[CHI0V] = aKierCalculator.getChi0V();
		itsDescriptorValues[CHI1] = aKierCalculator.getChi1P();
		itsDescriptorValues[CHI1V] = aKierCalculator.GetChi1VP();
		aKierCalculator.replaceSiWithC();
		itsDescriptorValues[CHI0_SIMAP] = aKierCalculator.getChi0();
		itsDescriptorValues[CHI0V_SIMAP] = aKierCalculator.getChi0V();
		itsDescriptorValues[CHI1_SIMAP] = aKierCalculator.getChi1P();
		itsDescriptorValues[CHI1V_SIMAP] = aKierCalculator.GetChi1VP();
		itsDescriptorFlags[CHI0] = true;
		itsDescriptorFlags[CHI0V] = true;
		itsDescriptorFlags[CHI1] = true;
		itsDescriptorFlags[CHI1V] = true;
		itsDescriptorFlags[CHI0_SIMAP] = true;
		itsDescriptorFlags[CHI0V_SIMAP] = true;
		itsDescriptorFlags[CHI1_SIMAP] = true;
		itsDescriptorFlags[CHI1V_SIMAP] = true;

		boolean[] dummiesFound = new boolean[2];
		dummiesFound[0] = false;
		dummiesFound[1] = false;

		// For each terminal atom the last hydrogen neighbour seen is kept, but a selected hydrogen
		// stops the search. With unselected H1, selected H2 and H3, the dummy is H2.
		for (int iAtom = 0; iAtom < 2; iAtom++) { // Check both terminal atoms
			PartRef iAtomPartRef = itsTerminalAtoms[iAtom];
			AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
			int n = atomBondPairList.size();
			for (int iBond = 0; iBond < n; iBond++) { // Check all bonds on the terminal atoms
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef bondedAtomPartRef = atomBondPair.getAtomPartRef();
				if (anum.getAsInt(bondedAtomPartRef) == HYDROGEN_ATNUM) { // look for H
					itsDummyHydrogens[iAtom] = bondedAtomPartRef;
					dummiesFound[iAtom] = true;
					itsPolymerBonds[iAtom] = atomBondPair.getBondPartRef();
					if (dFlagProperty.isSelected(bondedAtomPartRef))
						break;
				}
			}
		}
		if (!dummiesFound[0] || !dummiesFound[1])
			return "dummies not found";

		// Reconnect each polymer bond from its terminal atom to the opposite terminal atom

		for (int iAtom = 0; iAtom < 2; iAtom++) {
			PartRef jAtom = itsTerminalAtoms[iAtom];
			PartRef iBondPartRef = itsPolymerBonds[iAtom];
			atomNeighborMap.setBondedAtoms(iBondPartRef, jAtom, itsTerminalAtoms[1 - iAtom]);
		}

		// Records the bonds that join each fused unit to the rest of the shortest path. A
		// neighbour pair where both atoms are terminal atoms is the reconnected polymer bond; it
		// is stored once as the terminal atom and its dummy hydrogen. Any other neighbour outside
		// the unit but on the shortest path is stored as a pair.
		for (int iBackboneShortestPathUnit = 0; iBackboneShortestPathUnit < itsBackboneShortestPathFusedRingCount; iBackboneShortestPathUnit++) {
			PartRefStack anAtomList = itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].atomList;
			for (int iAtom = 0; iAtom < anAtomList.size(); iAtom++) {
				PartRef iAtomPartRef = anAtomList.get(iAtom);
				AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
				int n = atomBondPairList.size();
				for (int iBond = 0; iBond < n; iBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(iBond);
					PartRef bondedAtomPartRef = atomBondPair.getAtomPartRef();
					if (isTerminalAtom(iAtomPartRef) && isTerminalAtom(bondedAtomPartRef)) {

						if (!itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds
								.contains(iAtomPartRef)) {
							itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds.push(iAtomPartRef);
							if (iAtomPartRef == itsTerminalAtoms[0])
								itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds
										.push(itsDummyHydrogens[0]);
							else
								itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds
										.push(itsDummyHydrogens[1]);
						}

					} else if (!anAtomList.contains(bondedAtomPartRef)
							&& isOnBackboneShortestPath(bondedAtomPartRef)) {
						itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds.push(iAtomPartRef);
						itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds.push(bondedAtomPartRef);

					}
				}
			}
			// Fewer than four entries means fewer than two pairs, and findShortestPaths and the
			// geometry code read entries 0 to 3.
			if (itsBackboneShortestPathFusedUnits[iBackboneShortestPathUnit].connectingBonds.size() < 4)
				return "could not identify two (or more) bonds joining to rest of BackboneShortestPath";
		}

		// Find the shortest paths from the attached atom of the dummy atom to the attached of the BackboneShortestPath on the other side of the fused ...
		// ... and keep those that have the same minimum number of atoms in a list (as there may be more than 1 path with same number of atoms)

		for (int iUnit = 0; iUnit < itsBackboneShortestPathFusedRingCount; iUnit++)
			findShortestPaths(itsBackboneShortestPathFusedUnits[iUnit]);

		// Only the Kier copy is destroyed here; chemicalSample stays alive for the descriptor
		// methods.
		kierChemicalSample.destroy();
		return null;
	}// end setup

	/**
	 * True as soon as any atom is outside H, C, N, O, F, Si, S, Cl and Br; an empty structure
	 * gives false.
	 */
	public boolean containsUnparamAtoms() {
		int atomCount = atoms.size();
		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			switch (anum.getAsInt(iAtom)) {
			case 1 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 14 : // Si
			case 16 : // S
			case 17 :
			case 35 : // Br
				continue; // has parameters
			default :
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares PartRef identity with ==, so only the very objects stored during setup match.
	 */
	boolean isTerminalAtom(PartRef theAtomPartRef) {
		return theAtomPartRef == itsTerminalAtoms[0] || theAtomPartRef == itsTerminalAtoms[1];
	}

	private boolean isPolymerBond(PartRef bondRef) {
		return bondRef == itsPolymerBonds[0] || bondRef == itsPolymerBonds[1];
	}

	boolean isInBackbone(PartRef theAtomPartRef) {

		return itsBackboneAtoms.contains(theAtomPartRef);
	}

	boolean isOnBackboneShortestPath(PartRef theAtomPartRef) {

		return itsBackboneShortestPathAtoms.contains(theAtomPartRef);
	}

	/*
	 * Return true if a ring lies on the backbone shortest path: either three or more of its atoms are on the path,
	 * or two are and no other ring contains both of them.
	 */
	boolean isRingOnBackboneShortestPath(int theRing) {

		// The array holds three entries because the third hit returns at once.
		int numberOnBackboneShortestPath = 0;
		PartRef[] atomsOnBackboneShortestPath = new PartRef[3];
		for (int iAtom = 0; iAtom < itsMolecularGraph.getRingAtomCount(theRing); iAtom++) {
			PartRef jAtom = itsMolecularGraph.getRingAtom((short) theRing, iAtom);
			if (isOnBackboneShortestPath(jAtom)) {
				atomsOnBackboneShortestPath[numberOnBackboneShortestPath] = jAtom;
				if (++numberOnBackboneShortestPath >= 3)
					return true; // Speedup
			}
		}
		if (numberOnBackboneShortestPath < 2)
			return false;

		int ringCount = itsMolecularGraph.getTotalRingCount();
		// With exactly two path atoms, the ring is not counted if another ring also holds both.
		// When the path crosses the shared bond of two fused rings, each ring has just those two
		// atoms on it and finds the other ring, so neither counts.
		for (int jRing = 0; jRing < ringCount; jRing++) {
			if (jRing == theRing)
				continue;
			if (itsMolecularGraph.isInRing((short) jRing, atomsOnBackboneShortestPath[0])) // Note assumes only ...
				if (itsMolecularGraph.isInRing((short) jRing, atomsOnBackboneShortestPath[1]))
					return false; // ... 2 atoms on BackboneShortestPath
		}
		return true;
	}

	/**
	 * Needs exactly four non-hydrogen neighbours and two non-backbone substituents of equal size.
	 * Each substituent gets a sum over its atoms' bonds of 1/sqrt((Zj + Hj/7)(Zk + Hk/7)); a C
	 * with three H bonded to an H adds 1/sqrt(6.4286 × 1) ≈ 0.394. The atom is symmetric when the
	 * two sums differ by less than 1e-6.
	 */
	boolean isBBAtomSymDisub(PartRef theAtomPartRef) {
		// Return TRUE if an atom is a disubstituted atom with symmetric substituents
		// Note used for X7 rule

		if (countBondsWithoutHydrogen(theAtomPartRef) != 4)
			return false;

		if (getHydrogenCount(theAtomPartRef, true) > 1)
			return false;

		PartRefStack[] atomLists = new PartRefStack[2];
		atomLists[0] = new PartRefStack();
		atomLists[1] = new PartRefStack();
		if (!getBBSubstituents(theAtomPartRef, atomLists))
			return false;
		// At this point, atomLists[0] and atomLists[1] contain the atoms in the two substituent groups

		if (atomLists[0].size() != atomLists[1].size())
			return false;

		// Rejects a pair where the second list holds the first list's second atom, for instance
		// when both substituents belong to one ring closing back on the atom.
		if (atomLists[1].contains(atomLists[0].get(1)))
			return false; // assume all substituents have same

		// ... atype

		double[] subsIndices = new double[2];
		subsIndices[0] = 0.0;
		subsIndices[1] = 0.0;
		for (int iSub = 0; iSub < 2; iSub++)
			for (int iAtom = 0; iAtom < atomLists[iSub].size(); iAtom++) {
				PartRef jAtom = atomLists[iSub].get(iAtom);
				AtomBondPairList atomBondPairList = atomNeighborMap.get(jAtom);
				int n = atomBondPairList.size();
				for (int jBond = 0; jBond < n; jBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(jBond);
					PartRef kAtom = atomBondPair.getAtomPartRef();
					double term1 = anum.getAsInt(jAtom) + getHydrogenCount(jAtom, true) / 7.0;
					double term2 = anum.getAsInt(kAtom) + getHydrogenCount(kAtom, true) / 7.0;
					double prod = 1.0 / Math.sqrt(term1 * term2);
					subsIndices[iSub] += prod;
				}
			}
		return (Math.abs(subsIndices[0] - subsIndices[1]) < 1.e-6);
	}

	/**
	 * Counts every non-backbone neighbour, hydrogens included, and succeeds only with exactly two.
	 */
	boolean getBBSubstituents(PartRef theBBAtomPartRef, PartRefStack[] theSubstituentAtoms)
	// Return TRUE and list of atoms in substituents in substituentAtoms if BB atom has 2 substituents, return false otherwise
	// If NULL is passed for substituentAtoms, just return bool
	{
		if (!isInBackbone(theBBAtomPartRef))
			return false;

		int subsAtomsFound = 0;
		PartRef[] subsAtoms = new PartRef[2];
		AtomBondPairList atomBondPairList = atomNeighborMap.get(theBBAtomPartRef);
		int n = atomBondPairList.size();
		for (int iBond = 0; iBond < n; iBond++) {
			AtomBondPair atomBondPair = atomBondPairList.get(iBond);
			PartRef jAtom = atomBondPair.getAtomPartRef();
			if (isInBackbone(jAtom))
				continue;
			// Only the first two are stored, but the count keeps rising so that three or more
			// still fail the test below.
			if (subsAtomsFound < 2)
				subsAtoms[subsAtomsFound] = jAtom;
			subsAtomsFound++;
		} // endfor
		if (subsAtomsFound != 2)
			return false;

		if (theSubstituentAtoms == null)
			return true;
		// build up the substituent atom lists
		for (int iSub = 0; iSub < 2; iSub++) {
			// Each list is emptied before being filled, so callers can reuse the same two stacks
			// across atoms.
			theSubstituentAtoms[iSub].empty();
			itsMolecularGraph.getSubstituentAtoms(theBBAtomPartRef, subsAtoms[iSub], theSubstituentAtoms[iSub]);
		}
		return true;
	}

	/**
	 * Counts neighbours with atomic number above 1; an atom with no neighbour list gives 0.
	 */
	int countBondsWithoutHydrogen(PartRef atomPartRef) {
		int bondCount = 0;
		AtomBondPairList atomBondPairList = atomNeighborMap.get(atomPartRef);
		if (atomBondPairList != null) {
			int n = atomBondPairList.size();
			for (int i = 0; i < n; i++) {
				AtomBondPair atomBondPair = atomBondPairList.get(i);
				if (anum.getAsInt(atomBondPair.getAtomPartRef()) > 1)
					bondCount++;
			}
		}
		return bondCount;
	}

	/**
	 * Counts all neighbours, hydrogens included, or 0 without a list.
	 */
	int countBonds(PartRef atomPartRef) {
		int bondCount = 0;
		AtomBondPairList atomBondPairList = atomNeighborMap.get(atomPartRef);
		if (atomBondPairList != null)
			return atomBondPairList.size();
		return bondCount;
	}

	int connectingBondConfig(int theFusedUnit) {
		// Return ortho, meta or para for the bonds connecting a fused unit to the BackboneShortestPath:
		// meta if the shortest path through the unit has an odd number of atoms, otherwise
		// para if an inner atom of any shortest path has a neighbour outside the unit, else ortho

		TG_FUSED_UNIT_INFO info = itsBackboneShortestPathFusedUnits[theFusedUnit];
		// Requires at least one shortest path; all stored paths have the same length, so the first
		// decides parity. In benzene, meta ends give a path of three atoms (odd, META), para ends
		// give four, and ortho ends give two.
		if (info.shortestPathAtomLists.get(0).size() % 2 == 1)
			return CONFIG_META;

		int allPathsMax = 0;
		for (int j = 0; j < info.shortestPathAtomLists.size(); j++) {
			int thisPathCount = 0;
			PartRefStack path = info.shortestPathAtomLists.get(j);
			// Only inner path atoms are checked; any neighbour outside the unit counts, hydrogens
			// included. A para path has inner atoms with such neighbours (PARA), while an ortho
			// path has none (ORTHO).
			for (int i = 1; i < path.size() - 1; i++) {
				PartRef atomRef = path.get(i);
				AtomBondPairList atomBondPairList = atomNeighborMap.get(atomRef);
				int n = atomBondPairList.size();
				for (int iBond = 0; iBond < n; iBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(iBond);
					PartRef bondedAtomPartRef = atomBondPair.getAtomPartRef();
					if (!info.atomList.contains(bondedAtomPartRef))
						thisPathCount++;
				}
			}
			if (allPathsMax < thisPathCount)
				allPathsMax = thisPathCount;
		}
		if (allPathsMax == 0)
			return CONFIG_ORTHO;
		else
			return CONFIG_PARA;
	}

	/**
	 * Out-of-range indices give -1e30. Otherwise a flagged value is returned, or the value is
	 * computed, stored and flagged. Composite descriptors call back in here, and a value is
	 * flagged only after its computation returns, so the dependencies must never form a cycle.
	 */
	double getDescriptor(int theDescriptorIndex) {
		if (theDescriptorIndex < 0 || theDescriptorIndex >= MAX_DESCRIPTOR) {
			return -1.e30;
		}
		if (itsDescriptorFlags[theDescriptorIndex])
			return itsDescriptorValues[theDescriptorIndex];

		double returnValue;
		switch (theDescriptorIndex) {
		case ATCOUNT_BR :
		case ATCOUNT_CL :
		case ATCOUNT_SI :
		case ATCOUNT_F :
		case ATCOUNT_S :
			returnValue = getAtomCount(theDescriptorIndex);
			break;
		case ATCOUNT_NumNotH :
			returnValue = getNonHCount();
			break;
		case N_CARBONYLS :
			returnValue = GetCarbonylCount();
			break;
		case N_S_DIVALENT :
			returnValue = getSDivalentCount();
			break;
		case N_CYANIDE :
			returnValue = getCyanideCount();
			break;
		case N_HYDROXIDE :
			returnValue = GetHydroxideCount();
			break;
		case N_ETHER :
			returnValue = GetEtherCount();
			break;
		case N_SULPHONE :
			returnValue = GetSulphoneCount();
			break;
		case N_CARBONATE :
			returnValue = GetCarbonateCount();
			break;
		case N_KETONE :
			returnValue = GetKetoneCount();
			break;
		case N_ANHYDRIDE :
			returnValue = GetAnhydrideCount();
			break;
		case N_COOH :
			returnValue = GetCOOHCount();
			break;
		case N_AMIDE :
			returnValue = GetAmideCount();
			break;
		case N_URETHANE :
			returnValue = GetUrethaneCount();
			break;
		case N_UREA :
			returnValue = GetUreaCount();
			break;
		case N_CC_DBONDSNR :
			returnValue = GetCCDbondNRCount();
			break;
		case N_BB_ESTER :
			returnValue = GetBBEsterCount();
			break;
		case N_FUSED :
			returnValue = GetNFused();
			break;
		case N_CYC :
			returnValue = GetNCyc();
			break;
		case N_NONAMCONN :
			returnValue = GetNONAmCONN();
			break;
		case N_HYDROXYL :
			returnValue = GetHydroxylCount();
			break;
		case N_NIN6MARING :
			returnValue = GetNNIn6MAring();
			break;
		case N_HB :
			returnValue = GetNHB();
			break;
		case N_D2NNACON6R :
			returnValue = GetNd2NnaCOn6r();
			break;
		case N_SUMD1ARSUBS :
			returnValue = GetNSumD1ArSubs();
			break;
		case N_CL_AROM_RINGS :
			returnValue = getClBondedToAromaticRings();
			break;
		case N_SI_SI_BONDS :
			returnValue = getSiSiBondsCount();
			break;
		case TG_X1 :
			returnValue = GetTgX1();
			break;
		case TG_X2 :
			returnValue = GetTgX2();
			break;
		case TG_X3 :
			returnValue = GetTgX3();
			break;
		case TG_X4 :
			returnValue = GetTgX4();
			break;
		case TG_X5 :
			returnValue = GetTgX5();
			break;
		case TG_X6 :
			returnValue = GetTgX6();
			break;
		case TG_X7 :
			returnValue = GetTgX7();
			break;
		case TG_X8 :
			returnValue = GetTgX8();
			break;
		case TG_X9 :
			returnValue = GetTgX9();
			break;
		case TG_X10 :
			returnValue = GetTgX10();
			break;
		case TG_X11 :
			returnValue = GetTgX11();
			break;
		case TG_X12 :
			returnValue = GetTgX12();
			break;
		case TG_X13 :
			returnValue = GetTgX13();
			break;
		case PROP_RTVOL :
			returnValue = getMolarVolumeAtRoomTemperature();
			break;
		case PROP_ECOH2 :
			returnValue = getECoh2();
			break;
		case PROP_DELTA :
			returnValue = getDelta();
			break;
		case PROP_TG :
			returnValue = getTg();
			break;

		// Indices with no case, such as 0 or the CHI indices before setup has flagged them, return
		// -1e30 without caching.
		default :
			return -1.e30;

		} // end switch
		itsDescriptorFlags[theDescriptorIndex] = true;
		itsDescriptorValues[theDescriptorIndex] = returnValue;
		return returnValue;
	}

	/**
	 * For each non-hydrogen atom matching the key code, each neighbour pattern in turn takes the
	 * first unused neighbour it matches, and the atom counts only if every pattern found one.
	 * Matching is greedy, so pattern order matters. For a ketone carbon with O, C, C and patterns
	 * {8, -100, -100}, the oxygen takes the first pattern and the two carbons the rest. Neighbours
	 * beyond the pattern count are ignored.
	 */
	int getSimpleGroupCount(int theKeyAtomCode, int theKeyBondCode, int theNeighbourCount, int[] theNeighbourAtomCodes,
			int[] theNeighbourBondCodes) {
		// Search for signatures of form KeyAtom (KeyBond) (NeighbourAtomCodes_1 (NeighbourBondCode_1)) ...(NeighbourAtomCode_n (NeighbourBondCode_n))

		int returnCount = 0;
		int atomCount = atoms.size();
		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			if (anum.getAsInt(iAtom) <= 1)
				continue;

			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			if (!atomMatches(iAtomPartRef, theKeyAtomCode, theKeyBondCode))
				continue;

			AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
			int bondCount = atomBondPairList.size();
			// An atom with fewer bonds than patterns can never match them all.
			if (bondCount < theNeighbourCount)
				continue;
			int matchedAtoms = 0;
			boolean[] neighbourUsed = new boolean[OMCCS_MAX_BOND];
			for (int iBond = 0; iBond < bondCount; iBond++)
				neighbourUsed[iBond] = false;
			for (int iNeighbour = 0; iNeighbour < theNeighbourCount; iNeighbour++) {
				for (int iBond = 0; iBond < bondCount; iBond++) {
					if (neighbourUsed[iBond])
						continue;
					AtomBondPair atomBondPair = atomBondPairList.get(iBond);
					PartRef jAtom = atomBondPair.getAtomPartRef();
					if (atomMatches(jAtom, theNeighbourAtomCodes[iNeighbour], theNeighbourBondCodes[iNeighbour])) {
						neighbourUsed[iBond] = true;
						matchedAtoms++;
						break;
					} // endif
				} // endfor iBond
			} // endfor Neigbh atom
			if (matchedAtoms == theNeighbourCount)
				returnCount++;
		}
		return returnCount;
	}

	/**
	 * Local codes: BB_HBOND is a backbone carbon matching -102 with a backbone N-H neighbour, or a
	 * backbone N-H nitrogen with a backbone -102 neighbour. NH_BB and C_BB are backbone N or C
	 * that also pass a graph test; BBOXYGEN and BBCARBON ignore the bond code. Nested calls only
	 * pass codes this switch does not handle, so the recursion is at most two levels deep.
	 */
	boolean atomMatches(PartRef theAtomPartRef, int theAtomCode, int theBondCode) {

		AtomBondPairList atomBondPairList = atomNeighborMap.get(theAtomPartRef);

		switch (theAtomCode) {
		case GCOUNT_ATOM_BB_HBOND :
			switch (anum.getAsInt(theAtomPartRef)) {
			case 6 :
				if (!atomMatches(theAtomPartRef, -102, -1))
					return false;
				if (!isInBackbone(theAtomPartRef))
					return false;
				for (int jBond = 0, n = atomBondPairList.size(); jBond < n; jBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(jBond);
					PartRef jAtom = atomBondPair.getAtomPartRef();
					if (atomMatches(jAtom, GCOUNT_ATOM_NH_BB, -1))
						return true;
				}
				return false;
			case 7 :
				if (!atomMatches(theAtomPartRef, GCOUNT_ATOM_NH_BB, -1))
					return false; // i.e. BB amine nitro.
				for (int jBond = 0, n = atomBondPairList.size(); jBond < n; jBond++) // find backbone carboxyl
				{
					AtomBondPair atomBondPair = atomBondPairList.get(jBond);
					PartRef jAtom = atomBondPair.getAtomPartRef();
					if (atomMatches(jAtom, -102, -1) && isInBackbone(jAtom))
						return true;
				}
				return false;
			default :
				return false;
			} // endswitch

		case GCOUNT_ATOM_NH_BB :
			if (anum.getAsInt(theAtomPartRef) == 7 && isInBackbone(theAtomPartRef))
				return atomMatches(theAtomPartRef, -103, theBondCode); // i.e. BB amine nitro.
			else
				return false;
		case GCOUNT_ATOM_C_BB :
			if (anum.getAsInt(theAtomPartRef) == 6 && isInBackbone(theAtomPartRef))
				return atomMatches(theAtomPartRef, 6, theBondCode);
			else
				return false;
		case GCOUNT_ATOM_BBOXYGEN :
			return anum.getAsInt(theAtomPartRef) == 8 && isInBackbone(theAtomPartRef);
		case GCOUNT_ATOM_BBCARBON :
			return anum.getAsInt(theAtomPartRef) == 6 && isInBackbone(theAtomPartRef);
		default :
			return itsMolecularGraph.atomMatches(theAtomPartRef, theAtomCode, theBondCode);
		}
	}

	/**
	 * Breadth-first labelling from terminal atom 1 gives each atom its bond distance, stopping
	 * once terminal atom 0 is labelled or a layer adds nothing. Walking back from terminal 0,
	 * every neighbour one step closer is collected, so atoms from all shortest paths are kept.
	 * Across a para-substituted ring, for example, both sides of the ring are collected.
	 */
	boolean findBackboneShortestPath(int[] atLabel) {
		itsBackboneShortestPathAtoms.empty();

		int atomCount = atoms.size();

		for (int iAtom = 0; iAtom < atomCount; iAtom++) // set all unlabelled
			atLabel[iAtom] = -1;

		atLabel[idProperty.IDtoIndex(itsTerminalAtoms[1])] = 0; // label initial as zero

		int iDist = 0;
		boolean atomFound = true;
		// The early exit keeps labels farther than terminal 0 at -1, so the walk back cannot reach
		// past it.
		while (atomFound && atLabel[idProperty.IDtoIndex(itsTerminalAtoms[0])] < 0) {
			atomFound = false;
			for (int iAtom = 0; iAtom < atomCount; iAtom++)
				if (atLabel[iAtom] == iDist) {
					PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
					AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
					int n = atomBondPairList.size();
					for (int iBond = 0; iBond < n; iBond++) {
						AtomBondPair atomBondPair = atomBondPairList.get(iBond);
						PartRef jAtom = atomBondPair.getAtomPartRef();
						if (atLabel[idProperty.IDtoIndex(jAtom)] < 0) {
							atLabel[idProperty.IDtoIndex(jAtom)] = iDist + 1;
							atomFound = true;
						}
					}
				}
			iDist++;
		} // end while
		// The flag is true at exit whenever terminal 0 was labelled in the last layer, so false
		// means the two terminal atoms are not connected.
		if (!atomFound)
			return false; // Terminal atoms not connected

		// Now retrace backwards to find the actual shortest path atoms

		itsBackboneShortestPathAtoms.push(itsTerminalAtoms[0]);
		// iStartPos and iEndPos bound the atoms added in the previous step, so each step only
		// extends the newest frontier.
		int iStartPos = 0;
		int iEndPos = 1;
		for (int jDist = iDist - 1; jDist >= 0; jDist--) {
			for (int iPos = iStartPos; iPos < iEndPos; iPos++) {
				PartRef iAtom = itsBackboneShortestPathAtoms.get(iPos);
				AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtom);
				int n = atomBondPairList.size();
				for (int iBond = 0; iBond < n; iBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(iBond);
					PartRef jAtom = atomBondPair.getAtomPartRef();
					if (atLabel[idProperty.IDtoIndex(jAtom)] == jDist)
						itsBackboneShortestPathAtoms.push(jAtom);
				}
			}
			iStartPos = iEndPos;
			iEndPos = itsBackboneShortestPathAtoms.size();
		}
		return true;
	}

	/**
	 * Depth-first enumeration of simple paths inside the unit from connectingBonds entry 0 to
	 * entry 2, keeping every path of minimum length.
	 */
	private void findShortestPaths(TG_FUSED_UNIT_INFO info) {

		PartRef head = info.connectingBonds.get(0);
		PartRef end = info.connectingBonds.get(2);
		LinkedList<PartRef> current = new LinkedList<>();
		// LinkedList.push adds at the front, so stored paths run from the end atom to the head;
		// the callers use only path length and inner atoms, which do not depend on direction.
		current.push(head);
		ArrayList<PartRefStack> best = new ArrayList<>();
		processShortestPath(head, end, current, best, info);
		info.shortestPathAtomLists = best;
	}

	private void processShortestPath(PartRef head, PartRef end, LinkedList<PartRef> current, ArrayList<PartRefStack> best,
			TG_FUSED_UNIT_INFO info) {

		for (PartRef jAtom : atoms.getBondedAtoms(head)) {
			// Stays within the unit's atoms and never revisits an atom already on the current
			// path.
			if (!info.atomList.contains(jAtom) || current.contains(jAtom))
				continue;

			current.push(jAtom);

			if (jAtom == end) {
				// A shorter path discards the earlier ones, a path of equal length is added, and a
				// longer one is dropped.
				if (best.size() > 0)
					if (best.get(0).size() > current.size())
						best.clear();
				if (best.size() == 0 || best.get(0).size() == current.size()) {
					PartRefStack newBest = new PartRefStack();
					for (PartRef atomRef : current)
						newBest.push(atomRef);
					best.add(newBest);
				}
			} else {
				processShortestPath(jAtom, end, current, best, info);
			}

			// Backtracking removes the atom just pushed so that other branches can use it.
			current.remove(jAtom);
		}
	}

	/*
	 * Depth-first search over all paths between the two terminal atoms, collecting the atoms on them as the backbone.
	 * Returns TRUE if at least one path was found.
	 */
	boolean findBackbone(int[] bondsChecked) {
		// Iterative search: bondsChecked holds, for each atom, the index of the next bond to try,
		// and workPath is the current path. Reaching terminal 1 copies the whole path into the
		// backbone without stepping onto it. For A–X–B with a side atom Y on X, the walk enters Y,
		// runs out of bonds and backs off, then reaches B, so only A and X are copied.
		int atomCount = atoms.size();

		for (int iAtom = 0; iAtom < atomCount; iAtom++)
			bondsChecked[iAtom] = 0; // set all bonds as unchecked
		itsBackboneAtoms.empty();
		PartRefStack workPath = new PartRefStack();
		workPath.push(itsTerminalAtoms[0]);
		boolean returnCode = false;
		while (true) {
			PartRef nextAtom = workPath.top();
			int nextBond = bondsChecked[idProperty.IDtoIndex(nextAtom)];
			AtomBondPairList atomBondPairList = atomNeighborMap.get(nextAtom);
			// When an atom's bonds are exhausted it is popped, the parent's cursor advances, and
			// the popped atom's cursor resets so that later paths can pass through it again.
			if (nextBond >= atomBondPairList.size()) // no bonds to explore, remove current atom and go back
			{
				// Exhausting the starting terminal atom ends the search after every simple path
				// has been tried, so the work grows with the number of routes through rings.
				if (workPath.size() <= 1)
					break;
				workPath.pop();
				bondsChecked[idProperty.IDtoIndex(workPath.top())] += 1; // count this time
				bondsChecked[idProperty.IDtoIndex(nextAtom)] = 0; // reset to zero for future
				// use.
				continue;
			}
			AtomBondPair atomBondPair = atomBondPairList.get(nextBond);
			PartRef toAtom = atomBondPair.getAtomPartRef();
			if (toAtom == itsTerminalAtoms[1]) {
				returnCode = true;
				itsBackboneAtoms.push(workPath, false); // This is the order for the atoms on the path
				bondsChecked[idProperty.IDtoIndex(workPath.top())] += 1; // count this time
				continue;
			}
			if (workPath.contains(toAtom)) {
				bondsChecked[idProperty.IDtoIndex(workPath.top())] += 1; // count this time
				continue;
			}
			workPath.push(toAtom);
		}
		// Terminal 1 is never on workPath, so it is appended here.
		if (!itsBackboneAtoms.contains(itsTerminalAtoms[1]))
			itsBackboneAtoms.push(itsTerminalAtoms[1]);
		return returnCode;
	}

	/**
	 * Scratch array indexed by atomic number and refilled by countElements on each call.
	 */
	int[] elementCount = new int[132];

	/**
	 * Maps the descriptor index to an atomic number; unmapped indices give 1e30.
	 */
	double getAtomCount(int theDescriptorIndex) {
		int atomicNo = 0;
		switch (theDescriptorIndex) {
		case ATCOUNT_BR :
			atomicNo = 35;
			break;
		case ATCOUNT_CL :
			atomicNo = 17;
			break;
		case ATCOUNT_SI :
			atomicNo = 14;
			break;
		case ATCOUNT_F :
			atomicNo = 9;
			break;
		case ATCOUNT_S :
			atomicNo = 16;
			break;
		}
		if (atomicNo <= 0)
			return 1.e30;

		atoms.countElements(elementCount);
		return elementCount[atomicNo];
	}

	double getNonHCount() {
		int returnCount = 0;
		int atomCount = atoms.size();
		for (int iAtom = 0; iAtom < atomCount; iAtom++)
			if (anum.getAsInt(iAtom) != HYDROGEN_ATNUM)
				returnCount++;
		return returnCount;
	}

	/**
	 * The counters below are fixed patterns for getSimpleGroupCount: key atom code, key bond code,
	 * number of neighbour patterns, then parallel arrays of neighbour atom and bond codes. Codes
	 * that atomMatches does not handle are interpreted by MolecularGraph.
	 */
	double getCarboxyCount() {
		int[] neighbourAtoms = new int[]{8, 8, -1};
		int[] neighbourBonds = new int[]{1, 1, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double getCarboxylCount() {
		int[] neighbourAtoms = new int[]{1, -102};
		int[] neighbourBonds = new int[]{1, -1};
		return getSimpleGroupCount(8, 2, 2, neighbourAtoms, neighbourBonds);
	}

	double getSDivalentCount() {
		int[] neighbourAtoms = new int[]{-1, -1};
		int[] neighbourBonds = new int[]{-1, -1};
		return getSimpleGroupCount(16, 2, 2, neighbourAtoms, neighbourBonds);
	}

	// Return the number of cyanides (Nitriles)
	double getCyanideCount() {
		// A key nitrogen with key bond code 1 and a single neighbour pattern of code 6 with bond
		// code 2.
		int[] neighbourAtoms = new int[]{6};
		int[] neighbourBonds = new int[]{2};
		return getSimpleGroupCount(7, 1, 1, neighbourAtoms, neighbourBonds);
	}

	double GetHydroxideCount() {
		int[] neighbourAtoms = new int[]{8};
		int[] neighbourBonds = new int[]{2};
		return getSimpleGroupCount(1, 1, 1, neighbourAtoms, neighbourBonds);
	}

	double GetEtherCount() {
		int[] neighbourAtoms = new int[]{-100, -100};
		int[] neighbourBonds = new int[]{-1, -1};
		return getSimpleGroupCount(8, 2, 2, neighbourAtoms, neighbourBonds);
	}

	double GetSulphoneCount() {
		int[] neighbourAtoms = new int[]{8, 8, -1, -1};
		int[] neighbourBonds = new int[]{1, 1, -1, -1};
		return getSimpleGroupCount(16, 4, 4, neighbourAtoms, neighbourBonds);
	}

	double GetSulphoxideCount() {
		int[] neighbourAtoms = new int[]{8, -1, -1};
		int[] neighbourBonds = new int[]{1, -1, -1};
		return getSimpleGroupCount(16, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetThiolCount() {
		int[] neighbourAtoms = new int[]{1, -1};
		int[] neighbourBonds = new int[]{1, -1};
		return getSimpleGroupCount(16, 2, 2, neighbourAtoms, neighbourBonds);
	}

	double GetCarbonateCount() {
		int[] neighbourAtoms = new int[]{8, 8, 8};
		int[] neighbourBonds = new int[]{1, 2, 2};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetKetoneCount() {
		int[] neighbourAtoms = new int[]{8, -100, -100};
		int[] neighbourBonds = new int[]{1, -1, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetAnhydrideCount() {
		int[] neighbourAtoms = new int[]{-102, -102};
		int[] neighbourBonds = new int[]{-1, -1};
		return getSimpleGroupCount(8, 2, 2, neighbourAtoms, neighbourBonds);
	}

	double GetMethylCount() {
		int[] neighbourAtoms = new int[]{1, 1, 1, -1};
		int[] neighbourBonds = new int[]{1, 1, 1, -1};
		return getSimpleGroupCount(6, 4, 4, neighbourAtoms, neighbourBonds);
	}

	double GetMethyleneCount() {
		int[] neighbourAtoms = new int[]{1, 1, -1};
		int[] neighbourBonds = new int[]{1, 1, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetNitroCount() {
		int[] neighbourAtoms = new int[]{8, 8, -1};
		int[] neighbourBonds = new int[]{1, 1, -1};
		return getSimpleGroupCount(7, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetNitrosoCount() {
		int[] neighbourAtoms = new int[]{8, -1};
		int[] neighbourBonds = new int[]{1, -1};
		return getSimpleGroupCount(7, 2, 2, neighbourAtoms, neighbourBonds);
	}

	double GetCOOHCount() {
		int[] neighbourAtoms = new int[]{-102, 1};
		int[] neighbourBonds = new int[]{3, 1};
		return getSimpleGroupCount(8, 2, 2, neighbourAtoms, neighbourBonds);
	}

	double GetAldehydeCount() {
		int[] neighbourAtoms = new int[]{8, 1, 6};
		int[] neighbourBonds = new int[]{1, 1, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	/**
	 * Uses subtraction: nitrogens with patterns {1, 1, any} minus those whose third neighbour
	 * matches -102, then four-neighbour nitrogens with three hydrogen-coded patterns minus the
	 * -102 ones. With 3 and 1 from the first pair and 0 and 0 from the second, the result is 2.
	 */
	double GetAmineCount() {
		int[] neighbourAtoms = new int[]{1, 1, -1};
		int[] neighbourBonds = new int[]{1, 1, -1};
		double returnValue = getSimpleGroupCount(7, 3, 3, neighbourAtoms, neighbourBonds);
		// take off CONH2 count
		int[] neighbourAtoms1 = new int[]{1, 1, -102};
		int[] neighbourBonds1 = new int[]{1, 1, -1};
		double cONh2count = getSimpleGroupCount(7, 3, 3, neighbourAtoms1, neighbourBonds1);
		returnValue -= cONh2count;
		// allow NH3 plus counts, even though these are unlikely to appear in polymers,
		// then take off the figure that corresponds to NH3+ bonded to a carbonyl
		int[] neighbourAtoms2 = new int[]{1, 1, 1, -1};
		int[] neighbourBonds2 = new int[]{1, 1, 1, -1};
		double nh3plus_count = getSimpleGroupCount(7, 4, 4, neighbourAtoms2, neighbourBonds2);
		int[] neighbourAtoms3 = new int[]{1, 1, 1, -102};
		int[] neighbourBonds3 = new int[]{1, 1, 1, -1};
		double cONh3plus_count = getSimpleGroupCount(7, 4, 4, neighbourAtoms3, neighbourBonds3);
		returnValue += nh3plus_count - cONh3plus_count;
		return returnValue;
	}

	/**
	 * Starts from nitrogens with one hydrogen-coded pattern, then subtracts the two-hydrogen
	 * pattern, adds four-neighbour ones with two, and subtracts those with three.
	 */
	double GetAmine2Count() {
		int[] neighbourAtoms = new int[]{1, -1, -1};
		int[] neighbourBonds = new int[]{1, -1, -1};
		double returnValue = getSimpleGroupCount(7, 3, 3, neighbourAtoms, neighbourBonds);
		// take off NH2
		int[] neighbourAtoms1 = new int[]{1, 1, -1};
		int[] neighbourBonds1 = new int[]{1, 1, -1};
		double Nh2count = getSimpleGroupCount(7, 3, 3, neighbourAtoms1, neighbourBonds1);
		returnValue -= Nh2count;
		// add on NH2+ counts but take off NH3+
		int[] neighbourAtoms2 = new int[]{1, 1, -1, -1};
		int[] neighbourBonds2 = new int[]{1, 1, -1, -1};
		double Nh2pluscount = getSimpleGroupCount(7, 4, 4, neighbourAtoms2, neighbourBonds2);
		returnValue += Nh2pluscount;
		int[] neighbourAtoms3 = new int[]{1, 1, 1, -1};
		int[] neighbourBonds3 = new int[]{1, 1, 1, -1};
		double Nh3pluscount = getSimpleGroupCount(7, 4, 4, neighbourAtoms3, neighbourBonds3);
		returnValue -= Nh3pluscount;

		return returnValue;
	}

	double GetUrethaneCount() {
		int[] neighbourAtoms = new int[]{8, 8, -103};
		int[] neighbourBonds = new int[]{1, 2, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetUreaCount() {
		int[] neighbourAtoms = new int[]{8, -103, -103};
		int[] neighbourBonds = new int[]{1, -1, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	double GetCarbonylCount() {
		int[] neighbourAtoms = new int[]{8, -1, -1};
		int[] neighbourBonds = new int[]{1, -1, -1};
		return getSimpleGroupCount(6, 3, 3, neighbourAtoms, neighbourBonds);
	}

	/**
	 * Reads urethanes through getDescriptor, which computes and caches N_URETHANE as a side
	 * effect.
	 */
	double GetAmideCount() {
		int[] neighbourAtoms = new int[]{1, -102, -1};
		int[] neighbourBonds = new int[]{1, 3, -1};
		double fullCount = getSimpleGroupCount(7, 3, 3, neighbourAtoms, neighbourBonds);
		double urethaneCount = getDescriptor(N_URETHANE);
		return fullCount - urethaneCount;
	}

	/**
	 * Counts C=C double bonds whose carbons share no ring (commonRingNumber negative), each bond
	 * once from its lower-index carbon. The last atom can be skipped because it has no
	 * higher-index partner. It uses a neighbour list built by getNeighborList, not the
	 * atomNeighborMap field.
	 */
	double GetCCDbondNRCount() {
		if (itsDescriptorFlags[N_CC_DBONDSNR])
			return itsDescriptorValues[N_CC_DBONDSNR];

		int returnCount = 0;
		int atomCount = atoms.size();
		Connectors connectors = chemicalSample.getConnectorsTable();
		AtomNeighborMap atomNeighbors = connectors.getNeighborList(atoms, bonds);
		for (int iAtom = 0; iAtom < atomCount - 1; iAtom++) {
			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			if (anum.getAsInt(iAtom) != 6)
				continue;

			AtomBondPairList atomBondPairs = atomNeighbors.get(iAtomPartRef);
			for (int iBond = 0; iBond < atomBondPairs.size(); iBond++) {
				AtomBondPair atomBondPair = atomBondPairs.get(iBond);
				PartRef jAtom = atomBondPair.getAtomPartRef();
				PartRef iBondPartRef = atomBondPair.getBondPartRef();
				if (bonds.getBondType(iBondPartRef) != BondType.Double)
					continue;
				if (anum.getAsInt(jAtom) != 6)
					continue;

				if (idProperty.IDtoIndex(jAtom) <= iAtom)
					continue;
				if (itsMolecularGraph.commonRingNumber(iAtomPartRef, jAtom) >= 0)
					continue; // common ring

				returnCount++;
			}
		}
		itsDescriptorValues[N_CC_DBONDSNR] = returnCount;
		itsDescriptorFlags[N_CC_DBONDSNR] = true;
		return itsDescriptorValues[N_CC_DBONDSNR];
	}

	/**
	 * A backbone carbon (key bond code 3) with a backbone carbon neighbour, an oxygen with bond
	 * code 1 and a backbone oxygen with bond code 2.
	 */
	double GetBBEsterCount() {
		int[] neighbourAtoms = new int[]{GCOUNT_ATOM_BBCARBON, 8, GCOUNT_ATOM_BBOXYGEN};
		int[] neighbourBonds = new int[]{-1, 1, 2};
		return getSimpleGroupCount(GCOUNT_ATOM_BBCARBON, 3, 3, neighbourAtoms, neighbourBonds);
	}

	/**
	 * Counts each ring that shares an edge with at least one other ring where at least one of the
	 * pair is aromatic; the break counts a ring once. Naphthalene gives 2, tetralin gives 2, and a
	 * lone benzene gives 0.
	 */
	double GetNFused() {
		int nFused = 0;
		int ringCount = itsMolecularGraph.getTotalRingCount();

		for (short iRing = 0; iRing < ringCount; iRing++) {
			for (short jRing = 0; jRing < ringCount; jRing++) {
				if (iRing == jRing)
					continue;
				if (!itsMolecularGraph.isRingAromatic(iRing) && !itsMolecularGraph.isRingAromatic(jRing))
					continue;
				if (!itsMolecularGraph.ringsShareEdges(iRing, jRing))
					continue;
				nFused++;
				break;
			}
		}
		return nFused;
	}

	/**
	 * A ring qualifies if it is non-aromatic, has no multiple bonds and shares no edge with an
	 * aromatic ring. Each one adds (edges − edges shared with later qualifying rings) / edges,
	 * using the ring atom count as its edge count. Decalin gives (6−1)/6 + 6/6 ≈ 1.833, and
	 * cyclohexane alone gives 1.
	 */
	double GetNCyc() {
		double nCyc = 0.0;
		int ringCount = itsMolecularGraph.getTotalRingCount();
		boolean[] isQualifying = new boolean[ringCount];

		for (short iRing = 0; iRing < ringCount; iRing++) {
			isQualifying[iRing] = true;
			if (itsMolecularGraph.isRingAromatic(iRing)) {
				m_log.debug("Ring " + iRing + " does not qualify - is aromatic");
				isQualifying[iRing] = false;
			} else if (itsMolecularGraph.ringContainsMultipleBonds(iRing)) {
				m_log.debug("Ring " + iRing + " does not qualify - has multiple bonds");
				isQualifying[iRing] = false;
			} else {
				for (short jRing = 0; jRing < ringCount; jRing++) {
					if (jRing == iRing)
						continue;
					if (!itsMolecularGraph.isRingAromatic(jRing))
						continue;
					if (itsMolecularGraph.ringsShareEdges(iRing, jRing)) {
						isQualifying[iRing] = false;
						m_log.debug("Ring  " + iRing + "  does not qualify - bonded to aromatic");
						break;
					}
				}
				if (isQualifying[iRing])
					m_log.debug("Ring " + iRing + " qualifies");
			}
		}

		// now accumulate the result
		for (short iRing = 0; iRing < ringCount; iRing++) {
			if (!isQualifying[iRing])
				continue;
			double nShared = 0.0;
			for (int jRing = iRing + 1; jRing < ringCount; jRing++) {
				if (!isQualifying[jRing])
					continue;
				nShared += itsMolecularGraph.countSharedEdges(iRing, (short) jRing);
			}
			double nEdges = itsMolecularGraph.getRingAtomCount(iRing);
			m_log.debug("Ring  " + iRing + "  has " + nEdges + " edges with " + nShared + " shared");
			nCyc += (nEdges - nShared) / nEdges;
		}

		isQualifying = null;
		return nCyc;
	}

	/**
	 * Passes only two patterns while the key bond code is 3, so a third neighbour is left
	 * unconstrained.
	 */
	double GetNONAmCONN() {
		int[] neighbourAtoms = new int[]{8, -104};
		int[] neighbourBonds = new int[]{1, -1};
		return getSimpleGroupCount(6, 3, 2, neighbourAtoms, neighbourBonds);
	}

	double GetHydroxylCount() {
		int[] neighbourAtoms = new int[]{1, -101};
		int[] neighbourBonds = new int[]{1, -1};
		int hydroxylCount = getSimpleGroupCount(8, 2, 2, neighbourAtoms, neighbourBonds);
		return hydroxylCount;
	}

	/**
	 * Counts nitrogen–ring memberships, so a nitrogen in two aromatic six-membered rings counts
	 * twice.
	 */
	double GetNNIn6MAring() {

		int nCount = 0;
		int ringCount = itsMolecularGraph.getTotalRingCount();
		int atomCount = atoms.size();
		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			if (anum.getAsInt(iAtom) != 7)
				continue;
			for (short iRing = 0; iRing < ringCount; iRing++) {
				int ringSize = itsMolecularGraph.getRingAtomCount(iRing);
				if (ringSize != 6)
					continue;
				if (!itsMolecularGraph.isRingAromatic(iRing))
					continue;
				if (!itsMolecularGraph.isInRing(iRing, iAtomPartRef))
					continue;
				nCount++;
			}
		}
		return nCount;
	}

	/**
	 * Counts chlorine neighbours of each aromatic ring's atoms ring by ring, so an atom in two
	 * aromatic rings contributes its chlorines once for each.
	 */
	int getClBondedToAromaticRings() {
		int nCount = 0;
		int ringCount = itsMolecularGraph.getTotalRingCount();
		for (short iRing = 0; iRing < ringCount; iRing++) {
			if (!itsMolecularGraph.isRingAromatic(iRing))
				continue;
			int ringAtomCount = itsMolecularGraph.getRingAtomCount(iRing);
			for (int iRingAtom = 0; iRingAtom < ringAtomCount; iRingAtom++) {
				PartRef ringAtomRef = itsMolecularGraph.getRingAtom(iRing, iRingAtom);
				for (PartRef bondedAtomRef : atoms.getBondedAtoms(ringAtomRef)) {
					if (atoms.getAtomicNumber(bondedAtomRef) == 17)
						nCount++;
				}
			}
		}
		return nCount;
	}

	/**
	 * Goes through the bond table, so each Si–Si bond is seen exactly once.
	 */
	int getSiSiBondsCount() {
		int iCount = 0;
		for (int i = 0; i < bonds.size(); i++) {
			PartRef bondRef = bonds.getPartRef(i);
			PartRef[] atomRefs = bonds.getBondEnds(bondRef);
			if (atomRefs.length == 2 && atoms.getAtomicNumber(atomRefs[0]) == 14
					&& atoms.getAtomicNumber(atomRefs[1]) == 14) {
				iCount++;
			}
		}
		return iCount;

	}

	/**
	 * Hydroxyls plus amides, minus urethanes, minus twice the ureas; all four are cached by
	 * getDescriptor.
	 */
	double GetNHB() {
		return getDescriptor(N_HYDROXYL) + getDescriptor(N_AMIDE) - getDescriptor(N_URETHANE) - 2.0
				* getDescriptor(N_UREA);
	}

	double GetNd2NnaCOn6r() {
		// Nitrogens with two non-H neighbours, excluding N in 6-membered aromatic rings
		// and subtracting the amide and urethane counts
		int nNd2 = 0;

		int atomCount = atoms.size();
		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			if (anum.getAsInt(iAtom) == 7) {
				PartRef atomPartRef = idProperty.getPartRef(iAtom);
				if (countBondsWithoutHydrogen(atomPartRef) == 2)
					nNd2++;
			}
		}

		// Example: 4 nitrogens with two heavy neighbours, 1 in an aromatic six-ring, 1 amide, 0
		// urethanes and 1 match of the final pattern give 1.
		double returnCode = nNd2;
		returnCode -= getDescriptor(N_NIN6MARING);
		returnCode = returnCode - getDescriptor(N_AMIDE) - getDescriptor(N_URETHANE);
		int[] neighbourAtoms = new int[]{-102};
		int[] neighbourBonds = new int[]{2};
		returnCode -= getSimpleGroupCount(7, 2, 1, neighbourAtoms, neighbourBonds);
		return returnCode;
	}

	/**
	 * For backbone atoms in aromatic rings, scores each non-backbone neighbour: CH3, NH2, OH and F
	 * give 3; SiH3, SH and Cl give 2; Br gives 1; anything else, hydrogens included, gives 0. A
	 * backbone phenylene carrying one methyl and one chlorine scores 5.
	 */
	double GetNSumD1ArSubs() {
		// Note should really check for unrotated bonds but then difficult to implement value of 2 for ArCl
		int sumValue = 0;
		for (int i = 0; i < itsBackboneAtoms.size(); i++) {
			PartRef iAtom = itsBackboneAtoms.get(i);
			if (!itsMolecularGraph.isInAromaticRing(iAtom))
				continue;

			AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtom);
			int n = atomBondPairList.size();
			for (int iBond = 0; iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef bondedAtomPartRef = atomBondPair.getAtomPartRef();
				if (itsBackboneAtoms.contains(bondedAtomPartRef))
					continue;

				switch (anum.getAsInt(bondedAtomPartRef)) {
				case 6 :
					if (getHydrogenCount(bondedAtomPartRef, true) == 3)
						sumValue += 3;
					break;
				case 7 :
					if (getHydrogenCount(bondedAtomPartRef, true) == 2)
						sumValue += 3;
					break;
				case 8 :
					if (getHydrogenCount(bondedAtomPartRef, true) == 1)
						sumValue += 3;
					break;
				case 9 :
					sumValue += 3;
					break;
				case 14 :
					if (getHydrogenCount(bondedAtomPartRef, true) == 3)
						sumValue += 2;
					break;
				case 16 :
					if (getHydrogenCount(bondedAtomPartRef, true) == 1)
						sumValue += 2;
					break;
				case 17 :
					sumValue += 2;
					break;
				case 35 :
					sumValue += 1;
					break;
				}
			} // endfor iBond -- next bond
		} // next atom
		return sumValue;
	}

	/**
	 * Counts each fused unit's rings that lie on the shortest path. One ring adds 1 if its
	 * connection is para; two rings add 2 if their connecting bonds are collinear, else 1; n > 2
	 * rings add n + 1, so three rings add 4. Backbone amide carbons are then added.
	 */
	double GetTgX1() {
		double returnX1 = 0.0;

		for (int iUnit = 0; iUnit < itsBackboneShortestPathFusedRingCount; iUnit++) {
			int onBackboneShortestPath = 0;
			ShortStack ringList = itsBackboneShortestPathFusedUnits[iUnit].ringList;
			for (int iRing = 0, n = ringList.size(); iRing < n; iRing++) {
				int jRing = ringList.get(iRing);
				if (itsTgRingFlags[jRing].isOnBackboneShortestPath)
					onBackboneShortestPath++;
			}

			if (onBackboneShortestPath == 1) { // ring bonded to backbone
				if (connectingBondConfig(iUnit) == CONFIG_PARA)
					returnX1 += 1.0;
			} else if (onBackboneShortestPath == 2) {
				if (areCBondsCollinear(iUnit))
					returnX1 += 2.0; // Assume collinear
				else
					returnX1 += 1.0;
			} else if (onBackboneShortestPath > 2) {
				returnX1 += (onBackboneShortestPath + 1);
			}
		} // next unit

		// Now backbone amide carbons

		int[] neighbourAtoms = new int[]{8, GCOUNT_ATOM_NH_BB, -1};
		int[] neighbourBonds = new int[]{1, 3, -1};
		int gc = this.getSimpleGroupCount(GCOUNT_ATOM_C_BB, 3, 3, neighbourAtoms, neighbourBonds);
		returnX1 += gc;

		return returnX1;
	}

	/**
	 * Only units with fewer than three rings on the path add anything: ortho adds 8 with two rings
	 * on the path, or 5 for a single-ring unit; meta adds 1; para adds nothing.
	 */
	double GetTgX2() {
		int returnX2 = 0;

		for (int iUnit = 0; iUnit < itsBackboneShortestPathFusedRingCount; iUnit++) {
			int onBackboneShortestPath = 0;
			ShortStack ringList = itsBackboneShortestPathFusedUnits[iUnit].ringList;
			for (int iRing = 0; iRing < ringList.size(); iRing++) {
				int jRing = ringList.get(iRing);
				if (itsTgRingFlags[jRing].isOnBackboneShortestPath)
					onBackboneShortestPath++;
			}

			if (onBackboneShortestPath < 3)
				switch (connectingBondConfig(iUnit)) {
				case CONFIG_ORTHO :
					m_log.debug("unit " + iUnit + ": ORTHO");
					if (onBackboneShortestPath == 2)
						returnX2 += 8;
					else if (onBackboneShortestPath == 1 && ringList.size() == 1)
						returnX2 += 5;
					break;
				case CONFIG_META :
					m_log.debug("unit " + iUnit + ": META");
					returnX2++;
					break;
				case CONFIG_PARA :
					m_log.debug("unit " + iUnit + ": PARA");
					break;
				}
		}
		return returnX2;
	}

	/**
	 * For each rigid ring on the shortest path, looks at outside neighbours that are on the path.
	 * Divalent O or S, or a CH2 carbon not in any ring, counts as flexible. An atom in a rigid
	 * ring or a backbone H-bond group counts as rigid. Two or more rigid links add 1, and two or
	 * more flexible links subtract 1.
	 */
	double GetTgX3() {
		int returnX3 = 0;

		int ringCount = itsMolecularGraph.getTotalRingCount();

		ShortStack ringsCounted = new ShortStack();
		for (int iRing = 0; iRing < ringCount; iRing++) {
			if (!itsTgRingFlags[iRing].isOnBackboneShortestPath) continue;
			if (!itsTgRingFlags[iRing].isRigid)
				continue;
			// Have a rigid one on BackboneShortestPath

			int rigidGroups = 0;
			int flexiGroups = 0;
			PartRefStack anAtomList = itsMolecularGraph.getAtomList((short) iRing);
			// A missing ring atom list makes the whole term 0.
			if (anAtomList == null)
				return 0.;

			// Cleared for each ring, so duplicates are only suppressed within one ring.
			ringsCounted.clear();

			for (int iAtom = 0, n = anAtomList.size(); iAtom < n; iAtom++) {
				PartRef iAtomPartRef = anAtomList.get(iAtom);
				AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
				for (int iBond = 0, lim = atomBondPairList.size(); iBond < lim; iBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(iBond);
					PartRef kAtomPartRef = atomBondPair.getAtomPartRef();
					if (anAtomList.contains(kAtomPartRef))
						continue; // atom in ring -- ignore
					if (!isOnBackboneShortestPath(kAtomPartRef))
						continue;

					int kAtNo = anum.getAsInt(kAtomPartRef);
					int kHCount = getHydrogenCount(kAtomPartRef, true);
					if ((countBondsWithoutHydrogen(kAtomPartRef) == 2 && (kAtNo == 8 || kAtNo == 16)) || (kAtNo == 6 && kHCount == 2)) {
						if (!itsMolecularGraph.isInRing(kAtomPartRef))
							flexiGroups++;
					}

					// Rigid if on a rigid ring or in a backbone H-bonding group;
					// each connecting group is counted only once to avoid double counting
					if (IsInRigidRing(kAtomPartRef) || isInBackboneShortestPathHbondMoiety(kAtomPartRef)) {
						// Generate a code for the connecting guy - based on ringnumber for those in rings, based on bond number for side group attachments
						int kRing = itsMolecularGraph.getSmallestRing(kAtomPartRef);
						PartRef kBondPartRef = atomBondPair.getBondPartRef();
						// Special codes keep a link across either polymer bond separate from a
						// link into an ordinary ring number. Atoms in no ring give -1 and count
						// every time.
						if (kBondPartRef == itsPolymerBonds[0])
							kRing = 0x00001000;
						else if (kBondPartRef == itsPolymerBonds[1])
							kRing = 0x00002000;
						if (kRing < 0 || ringsCounted.push(kRing))
							rigidGroups++; // only if not double-counting
					} // endif isingood ring

				} // endfor iBond

			} // endfor on iAtom

			// Flag if 2 rigid linkages to the BackboneShortestPath
			// ... but penalise if non-rigid linkages
			if (rigidGroups >= 2)
				returnX3++;
			if (flexiGroups >= 2)
				returnX3--;
		} // endfor
		return returnX3;
	}

	/**
	 * First part: unitAdd counts non-hydrogen neighbours of a fused unit that are outside both the
	 * unit and the backbone. Multi-ring units add them all. A single-ring unit adds them only if
	 * two substituted atoms lie on opposite sides of the path, found by walking around the ring
	 * from the second one.
	 */
	double GetTgX4() {
		int returnX4 = 0;

		for (int iUnit = 0; iUnit < itsBackboneShortestPathFusedRingCount; iUnit++) {
			int unitSize = itsBackboneShortestPathFusedUnits[iUnit].ringList.size();
			int unitAdd = 0;
			boolean bothSidesFound = false;
			PartRef firstAtom = null;
			for (int indexOnShortestPath = 0; indexOnShortestPath < itsBackboneShortestPathFusedUnits[iUnit].atomList.size(); indexOnShortestPath++) {
				PartRef iAtomPartRef = itsBackboneShortestPathFusedUnits[iUnit].atomList.get(indexOnShortestPath);
				AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
				for (int j = 0, n = atomBondPairList.size(); j < n; j++) {
					AtomBondPair atomBondPair = atomBondPairList.get(j);
					PartRef bondedAtomPartRef = atomBondPair.getAtomPartRef();
					if (anum.getAsInt(bondedAtomPartRef) == HYDROGEN_ATNUM)
						continue;
					if (itsBackboneShortestPathFusedUnits[iUnit].atomList.contains(bondedAtomPartRef))
						continue;
					if (isInBackbone(bondedAtomPartRef))
						continue;

					unitAdd++;
					if (unitSize > 1 || bothSidesFound)
						continue;
					if (unitAdd == 1) {
						firstAtom = iAtomPartRef;
						continue;
					}

					/** a small function: work down other side of ring **/
					boolean passedTerminal = false;
					PartRef lastAtom = iAtomPartRef;
					PartRef nextAtom = null;
					AtomBondPairList atomBondPairList2 = atomNeighborMap.get(iAtomPartRef);
					for (int kBond = 0, m = atomBondPairList2.size(); kBond < m; kBond++) {
						AtomBondPair atomBondPair2 = atomBondPairList2.get(kBond);
						PartRef kkAtom = atomBondPair2.getAtomPartRef();
						if (itsBackboneShortestPathFusedUnits[iUnit].atomList.contains(kkAtom))
							nextAtom = kkAtom;
					}
					// A substituted atom with no neighbour in the unit makes the whole term -1e30.
					if (nextAtom == null)
						return -1.e30;
					// The walk toggles passedTerminal at each connecting atom. Reaching the first
					// atom after one crossing means opposite sides; a second crossing breaks out
					// with false, and no crossing leaves false.
					while (nextAtom != firstAtom) {
						// if pass through a connecting bond, count all atoms (well all bonds for symmetry)
						if (itsBackboneShortestPathFusedUnits[iUnit].connectingBonds.contains(nextAtom)) {
							passedTerminal = !passedTerminal;
							if (!passedTerminal)
								break;
						}
						AtomBondPairList atomBondPairList3 = atomNeighborMap.get(nextAtom);
						for (int mBond = 0, nn = atomBondPairList3.size(); mBond < nn; mBond++) {
							AtomBondPair atomBondPair2 = atomBondPairList3.get(mBond);
							PartRef kkAtom = atomBondPair2.getAtomPartRef();
							if (kkAtom == lastAtom)
								continue; // already been here
							if (itsBackboneShortestPathFusedUnits[iUnit].atomList.contains(kkAtom)) {
								lastAtom = nextAtom;
								nextAtom = kkAtom;
								break;
							}
						}
					} // end while -- have found other side -- will either arrive ...
					// ...at first atom, indicate that both sides found
					// OR pop out if have passed a trans connecting atom -- then no
					bothSidesFound = passedTerminal;
				}
			}
			// Have got unit increment, not count only for fused rings -- significant if back-to-back
			if (unitSize > 1 || bothSidesFound) {
				returnX4 += unitAdd;
			}
		} // end for

		// Non-rigid rings with one group connected to rigid fused

		int ringCount = itsMolecularGraph.getTotalRingCount();
		// Second part: each atom of a non-rigid ring on the path that carries both a substituent
		// outside every ring and off the path, and a bond to a fused-unit atom, adds 1.
		for (int iRing = 0; iRing < ringCount; iRing++) {

			if (itsTgRingFlags[iRing].isRigid || !itsTgRingFlags[iRing].isOnBackboneShortestPath)
				continue;
			for (int iAtom = 0; iAtom < itsMolecularGraph.getRingAtomCount(iRing); iAtom++) {
				PartRef iAtomPartRef = itsMolecularGraph.getRingAtom((short) iRing, iAtom);
				boolean substituentFound = false;
				boolean bondToFusedFound = false;
				AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
				for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
					AtomBondPair atomBondPair = atomBondPairList.get(iBond);
					PartRef kAtomPartRef = atomBondPair.getAtomPartRef();
					if (anum.getAsInt(kAtomPartRef) == HYDROGEN_ATNUM)
						continue;
					boolean onBackboneShortestPath = isOnBackboneShortestPath(kAtomPartRef);
					if (!substituentFound && !onBackboneShortestPath && !itsMolecularGraph.isInRing(kAtomPartRef)) {
						substituentFound = true;
					} else if (!bondToFusedFound && onBackboneShortestPath) {
						for (int iUnit = 0; iUnit < itsBackboneShortestPathFusedRingCount; iUnit++) {
							if (itsBackboneShortestPathFusedUnits[iUnit].atomList.contains(kAtomPartRef)) {
								bondToFusedFound = true;
								break;
							}
						}
					}
				}
				if (bondToFusedFound && substituentFound)
					returnX4++;

			}
		}
		return returnX4;
	}

	/**
	 * Counts single bonds between two backbone atoms that share no ring, plus the polymer bonds
	 * even when their ends share a ring. Each bond is counted from its higher-index end.
	 */
	double GetTgX5() {
		int returnX5 = 0;

		int atomCount = atoms.size();

		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			if (!isInBackbone(iAtomPartRef))
				continue;

			AtomBondPairList atomBondPairList = atomNeighborMap.get(iAtomPartRef);
			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef otherAtomPartRef = atomBondPair.getAtomPartRef();
				if (iAtom < idProperty.IDtoIndex(otherAtomPartRef))
					continue; // to avoid double counting

				if (BondType.getBondTypeAsInt(bonds.getBondType(atomBondPair.getBondPartRef())) != 1)
					continue; // single
				if (!isInBackbone(otherAtomPartRef))
					continue;

				if (itsMolecularGraph.commonRingNumber(iAtomPartRef, otherAtomPartRef) < 0
						|| isPolymerBond(atomBondPair.getBondPartRef())) // not in same ring
					returnX5++;
			}
		}
		return returnX5;
	}

	/**
	 * First part: single bonds between non-hydrogen atoms that are not both on the backbone and
	 * that pass bondCountsForX6, each counted once from the higher-index end.
	 */
	double GetTgX6() {
		int returnX6 = 0;

		// First count the single bonds between non-H atoms that are not wholly in the backbone

		int atomCount = atoms.size();

		Connectors connectors = chemicalSample.getConnectorsTable();
		AtomNeighborMap atomNeighbors = connectors.getNeighborList(atoms, bonds);

		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			if (anum.getAsInt(iAtom) <= 1)
				continue;

			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			AtomBondPairList atomBondPairs = atomNeighbors.get(iAtomPartRef);
			if (atomBondPairs == null)
				continue;
			for (int iBond = 0; iBond < atomBondPairs.size(); iBond++) {
				AtomBondPair atomBondPair = atomBondPairs.get(iBond);
				PartRef jAtomPartRef = atomBondPair.getAtomPartRef();
				int jAtom = idProperty.IDtoIndex(jAtomPartRef);
				if (anum.getAsInt(jAtom) <= 1)
					continue;

				PartRef iBondPartRef = atomBondPair.getBondPartRef();
				if (iAtom < jAtom)
					continue; // only count each bond once
				if (BondType.getBondTypeAsInt(bonds.getBondType(iBondPartRef)) != 1)
					continue; // single
				if (isInBackbone(jAtomPartRef) && isInBackbone(iAtomPartRef))
					continue;
				if (!bondCountsForX6(iAtomPartRef, jAtomPartRef))
					continue;

				returnX6++;

			}
		}

		// For now must apply any Si corrections to X6
		//
		// In particular, in highly substituted Si groups, want to go one step away from the Si
		// and find all bonds in the side groups. Will need to search, first recursively to avoid
		// loss in 6-membered rings, and not include bonds directly joined to silicons (avoid double count)

		m_log.debug("Bond total before Si correction is " + returnX6);
		// Silicon correction: for a backbone Si with a small backbone neighbour (CH2 or more H on
		// carbon, an N-H without a -102 neighbour, or divalent O or S), the qualifying single
		// bonds inside each side group are removed and the group's non-hydrogen atoms after the
		// first entry are added.
		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef jAtom = itsBackboneAtoms.get(iAtom);
			if (anum.getAsInt(jAtom) != 14) // not silicon
				continue;

			m_log.debug("Processing silicon " + jAtom);
			PartRefStack substituentsFound = new PartRefStack();

			// First look for small groups next to the silicon in the backbone,
			// and record the side groups not in the backbone
			boolean smallGroupFound = false;
			AtomBondPairList atomBondPairList = atomNeighborMap.get(jAtom);
			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef kAtom = atomBondPair.getAtomPartRef();
				if (anum.getAsInt(kAtom) == HYDROGEN_ATNUM)
					continue;

				if (isInBackbone(kAtom)) {
					switch (anum.getAsInt(kAtom)) {
					case 6 :
						if (getHydrogenCount(kAtom, true) > 1)
							smallGroupFound = true;
						break;
					case 7 : // Only terminal amines are relevant
						// only means that carbonyl not there
						if (getHydrogenCount(kAtom, true) > 0) {
							boolean coFound = false;
							AtomBondPairList atomBondPairList2 = atomNeighborMap.get(kAtom);
							for (int jBond = 0, nn = atomBondPairList2.size(); jBond < nn; jBond++) {
								AtomBondPair atomBondPair2 = atomBondPairList2.get(jBond);
								PartRef mAtom = atomBondPair2.getAtomPartRef();
								if (atomMatches(mAtom, -102, -1)) {
									coFound = true;
									break;
								}
							}
							if (!coFound)
								smallGroupFound = true;
						}
						break;
					case 8 :
					case 16 :
						if (countBondsWithoutHydrogen(kAtom) == 2)
							smallGroupFound = true;
						break;
					}
				} else {
					substituentsFound.push(kAtom); // not in backbone, so record side group
				}
			}

			if (smallGroupFound) {
				// if small group found, change group search to one further away from backbone to avoid double-counting
				m_log.debug("Found small group");
				PartRefStack atomsInSub = new PartRefStack();
				int nonHCount = 0;
				for (int iSub = 0; iSub < substituentsFound.size(); iSub++) {
					itsMolecularGraph.getSubstituentAtoms(jAtom, substituentsFound.get(iSub), atomsInSub);
					for (int pAtom = 0; pAtom < atomsInSub.size(); pAtom++) {
						PartRef qAtom = atomsInSub.get(pAtom);
						if (anum.getAsInt(qAtom) != HYDROGEN_ATNUM && pAtom > 0)
							nonHCount++;

						AtomBondPairList atomBondPairList2 = atomNeighborMap.get(qAtom);
						for (int qBond = 0, nn = atomBondPairList2.size(); qBond < nn; qBond++) {
							AtomBondPair atomBondPair = atomBondPairList2.get(qBond);
							PartRef qBondPartRef = atomBondPair.getBondPartRef();
							if (BondType.getBondTypeAsInt(bonds.getBondType(qBondPartRef)) != 1)
								continue; // singles only
							PartRef rAtom = atomBondPair.getAtomPartRef();
							if (idProperty.IDtoIndex(rAtom) <= idProperty.IDtoIndex(qAtom))
								continue; // avoid double count
							if (!atomsInSub.contains(rAtom))
								continue;
							if (!bondCountsForX6(rAtom, qAtom))
								continue;

							returnX6--;
						}
					}
					m_log.debug("Finished substituent, X6=" + returnX6 + " nonHCount=" + nonHCount);
					// endfor patom
				}
				m_log.debug("Adding " + nonHCount + " for non-H atoms in substituents found"); // add as many to X6 as number ...
				// .. of non-H atoms
				returnX6 += nonHCount;
			}
		}

		return returnX6;
	}

	/**
	 * Counts backbone C or Si atoms outside rings with at most two backbone neighbours, at most
	 * one of them rigid, and symmetric disubstitution. The quaternary carbon of –CH2–C(CH3)2–CH2–
	 * counts 1.
	 */
	double GetTgX7() {
		int returnX7 = 0;

		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef jAtom = itsBackboneAtoms.get(iAtom);
			if (anum.getAsInt(jAtom) != 6 && anum.getAsInt(jAtom) != 14)
				continue;
			if (itsMolecularGraph.isInRing(jAtom))
				continue;
			// check only two backbone neighbours

			PartRef[] bbNeighbours = new PartRef[2];
			int neighboursFound = 0;
			AtomBondPairList atomBondPairList = atomNeighborMap.get(jAtom);
			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef kAtom = atomBondPair.getAtomPartRef();
				if (isInBackbone(kAtom)) {
					if (neighboursFound < 2)
						bbNeighbours[neighboursFound] = kAtom;
					neighboursFound++;
				}
			} // next iBond
			if (neighboursFound > 2)
				continue;

			int neighboursRigid = 0;
			for (int iNeighbour = 0; iNeighbour < neighboursFound; iNeighbour++) {
				if (IsInRigidRing(bbNeighbours[iNeighbour]))
					neighboursRigid++;
				else if (atomMatches(bbNeighbours[iNeighbour], GCOUNT_ATOM_BB_HBOND, -1))
					neighboursRigid++;
			}
			if (neighboursRigid > 1)
				continue;

			if (isBBAtomSymDisub(jAtom))
				returnX7++;
		}
		return returnX7;
	}

	/**
	 * Among four-connected atoms off the backbone, a carbon with no hydrogen adds 1, a non-ring
	 * CH2 subtracts 1, and a silicon with no hydrogen adds 1. A side-chain CH2–CH3 gives -1; a
	 * tert-butyl group gives +1.
	 */
	double GetTgX8() {
		int returnX8 = 0;
		int atomCount = atoms.size();

		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			int iAnum = anum.getAsInt(iAtom);
			if (iAnum <= 1)
				continue;
			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			if (countBonds(iAtomPartRef) != 4)
				continue;

			if (iAnum == 6) {
				if (isInBackbone(iAtomPartRef))
					continue;

				if (getHydrogenCount(iAtomPartRef, true) == 2) {
					// CH2 not in a ring counts minus
					if (!itsMolecularGraph.isInRing(iAtomPartRef))
						returnX8--;
				} else if (getHydrogenCount(iAtomPartRef, true) == 0)
					returnX8++; // C4 things.
			} else if (iAnum == 14) {
				if (getHydrogenCount(iAtomPartRef, true) != 0)
					continue;
				if (isInBackbone(iAtomPartRef))
					continue;
				returnX8++;
			}
		}
		return returnX8;
	}

	/**
	 * Counts four-bonded backbone carbons with no hydrogen other than a terminal atom's dummy,
	 * with exactly two non-backbone substituents that are not symmetric, since symmetric ones
	 * belong to X7.
	 */
	double GetTgX9() {
		int returnX9 = 0;

		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef jAtom = itsBackboneAtoms.get(iAtom);
			if (anum.getAsInt(jAtom) != 6)
				continue;

			if (atoms.getConnectedBonds(jAtom).length != 4)
				continue;
			if (getHydrogenCount(jAtom, false) != 0)
				continue;
			if (!getBBSubstituents(jAtom, null))
				continue; // must have 2 substituents on separate sides of backbone
			if (isBBAtomSymDisub(jAtom))
				continue; // symmetric ones are counted by X7

			returnX9++;
		}
		return returnX9;
	}

	/**
	 * For the same quaternary backbone carbons with equal-size, non-overlapping substituents,
	 * checks whether the first substituent's atoms span two different rings. If so, its
	 * non-hydrogen atoms after the first entry are added.
	 */
	double GetTgX10() {
		int returnX10 = 0;
		PartRefStack[] atomLists = new PartRefStack[2];
		atomLists[0] = new PartRefStack();
		atomLists[1] = new PartRefStack();
		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef iAtomPartRef = itsBackboneAtoms.get(iAtom);
			if (anum.getAsInt(iAtomPartRef) != 6)
				continue;
			if (atoms.getConnectedBonds(iAtomPartRef).length != 4)
				continue;
			if (getHydrogenCount(iAtomPartRef, false) != 0)
				continue;
			if (!getBBSubstituents(iAtomPartRef, atomLists))
				continue;

			if (atomLists[0].size() != atomLists[1].size())
				continue; // assume all substituents of same type
			if (atomLists[1].contains(atomLists[0].get(1)))
				continue;

			// Get here for X10 -- now need to find out if the substituents found are in a ring, either ...
			// ... directly or via a chain. If so, return their number, and if not return zero.

			int firstRing = 0;
			int ringsFound = 0; // will increase to 2 if have 2 rings
			int ringCount = itsMolecularGraph.getTotalRingCount();
			for (int kAtom = 0; kAtom < atomLists[0].size(); kAtom++) {
				PartRef pAtom = atomLists[0].get(kAtom);
				// Note can also have 2 rings on same atom, so need
				// special test for iRing value
				for (int iRing = 0; iRing < ringCount; iRing++) {
					if (!itsMolecularGraph.isInRing((short) iRing, pAtom))
						continue;
					if (ringsFound == 0) { // first ring
						firstRing = iRing;
						ringsFound = 1;
					}
					if (iRing != firstRing)
						ringsFound++;
					if (ringsFound > 1)
						break;
				}
				if (ringsFound > 1)
					break; // already found 2 rings
			} // endfor atom in substituent 1

			if (ringsFound > 1) // if have 2 rings, count number of atoms in group
				for (int zAtom = 1; zAtom < atomLists[0].size(); zAtom++) {
					PartRef yAtom = atomLists[0].get(zAtom);
					if (anum.getAsInt(yAtom) != HYDROGEN_ATNUM)
						returnX10++;
				}
		}
		return returnX10;
	}

	/**
	 * Counts C=C double bonds between backbone carbons that share no ring, each from its
	 * higher-index end.
	 */
	double GetTgX11() {

		int returnX11 = 0;

		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef jAtom = itsBackboneAtoms.get(iAtom);

			if (anum.getAsInt(jAtom) != 6)
				continue;

			AtomBondPairList atomBondPairList = atomNeighborMap.get(jAtom);
			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef kAtom = atomBondPair.getAtomPartRef();
				if (idProperty.IDtoIndex(kAtom) > idProperty.IDtoIndex(jAtom))
					continue; // to avoid double counting
				if (anum.getAsInt(kAtom) != 6)
					continue;
				if (BondType.getBondTypeAsInt(bonds.getBondType(atomBondPair.getBondPartRef())) != 2)
					continue; // double
				if (!isInBackbone(kAtom))
					continue;

				if (itsMolecularGraph.commonRingNumber(jAtom, kAtom) >= 0)
					continue; // double bond in common ring

				returnX11++;
			}
		}

		return returnX11;
	}

	/**
	 * Counts terminal fluorines in side groups of non-silicon backbone atoms, skipping those
	 * bonded directly to the backbone atom and those whose partner has graph atom type 3. A –CF2–
	 * backbone unit gives 0.
	 */
	double GetTgX12() {
		int x12 = 0;

		PartRefStack substituentAtoms = new PartRefStack();
		PartRefStack fluorinesCounted = new PartRefStack(); // could be double...
		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef jAtom = itsBackboneAtoms.get(iAtom);
			if (anum.getAsInt(jAtom) == 14)
				continue; // skip silicon backbone atoms
			AtomBondPairList atomBondPairList = atomNeighborMap.get(jAtom);
			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef kAtom = atomBondPair.getAtomPartRef();
				if (isInBackbone(kAtom))
					continue; // only substituents are considered

				itsMolecularGraph.getSubstituentAtoms(jAtom, kAtom, substituentAtoms);
				for (int mAtom = 0, n1 = substituentAtoms.size(); mAtom < n1; mAtom++) {
					PartRef nAtom = substituentAtoms.get(mAtom);
					if (anum.getAsInt(nAtom) != 9)
						continue; // fluorine
					if (atoms.getConnectedBonds(nAtom).length != 1)
						continue; // only count terminal ones
					AtomBondPairList atomBondPairList2 = atomNeighborMap.get(nAtom);
					AtomBondPair atomBondPair2 = atomBondPairList2.get(0);
					PartRef pAtom = atomBondPair2.getAtomPartRef();
					if (itsMolecularGraph.getAtomType(pAtom) == 3)
						continue;
					if (pAtom == jAtom)
						continue; // fluorine directly on the backbone atom

					// A side group can be reached from more than one backbone atom, so each
					// fluorine is counted once.
					if (fluorinesCounted.contains(nAtom))
						continue; // already been here

					x12++;
					fluorinesCounted.push(nAtom);
				} // next atom in substituent
			}
		}

		return x12;
	}

	/**
	 * Only backbone silicons with at least two backbone divalent oxygens count. Their side groups'
	 * non-hydrogen atoms after the first entry are summed and divided by the backbone atom count,
	 * so 4 such atoms over 8 backbone atoms give 0.5.
	 */
	double GetTgX13() {

		int countX13 = 0;
		PartRefStack substituentAtoms = new PartRefStack();

		for (int iAtom = 0; iAtom < itsBackboneAtoms.size(); iAtom++) {
			PartRef jAtom = itsBackboneAtoms.get(iAtom);
			if (anum.getAsInt(jAtom) != 14)
				continue;
			// count ether linkages
			int ethersFound = 0;
			AtomBondPairList atomBondPairList = atomNeighborMap.get(jAtom);
			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef kAtom = atomBondPair.getAtomPartRef();
				if (anum.getAsInt(kAtom) != 8)
					continue;
				if (countBondsWithoutHydrogen(kAtom) != 2)
					continue;
				if (isInBackbone(kAtom))
					ethersFound++;
			}
			if (ethersFound < 2)
				continue;

			// now count the groups branching off

			for (int iBond = 0, n = atomBondPairList.size(); iBond < n; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef kAtomPartRef = atomBondPair.getAtomPartRef();
				if (isInBackbone(kAtomPartRef))
					continue;
				itsMolecularGraph.getSubstituentAtoms(jAtom, kAtomPartRef, substituentAtoms);
				for (int mAtom = 1, n1 = substituentAtoms.size(); mAtom < n1; mAtom++) // ignore base atom
				{
					PartRef nAtom = substituentAtoms.get(mAtom);
					if (anum.getAsInt(nAtom) != HYDROGEN_ATNUM)
						countX13++;
				}

			}
		}
		if (itsBackboneAtoms.size() == 0)
			return 0.0;
		else
			return countX13 / (double) itsBackboneAtoms.size();
	}

	/**
	 * A weighted sum of group counts, nMV, plus weighted silicon-mapped connectivity indices. The
	 * fused-ring term applies from two fused rings upward, so nFused = 2 adds -7; the 1.999
	 * threshold allows for the double value.
	 */
	public double getMolarVolumeAtRoomTemperature() {

		double siCount = getDescriptor(ATCOUNT_SI);
		double sDiv = getDescriptor(N_S_DIVALENT);
		double sulphone = getDescriptor(N_SULPHONE);
		double clCount = getDescriptor(ATCOUNT_CL);
		double brCount = getDescriptor(ATCOUNT_BR);
		double bbEster = getDescriptor(N_BB_ESTER);
		double ether = getDescriptor(N_ETHER);
		double carbonate = getDescriptor(N_CARBONATE);
		double ccDBondsNotInRingCount = getDescriptor(N_CC_DBONDSNR);
		double cyc = getDescriptor(N_CYC);

		double nMV = 24 * siCount + -18 * sDiv + -5 * sulphone + -7 * clCount + -16 * brCount + 2 * bbEster
				+ 3 * ether + 5 * carbonate + 5 * ccDBondsNotInRingCount + -11 * cyc;

		double nFused = getDescriptor(N_FUSED);
		if (nFused >= 1.999)
			nMV += -7 * (nFused - 1);

		m_log.info(String.format(
				"Nmv is %.1f, S_DIVALENT is %.1f, SULPHONE is %.1f, BB_ESTER is %.1f, ETHER is %.1f, CARBONATE is %.1f, CC_DBONDSNR is %.1f, CYC is %.1f, FUSED is %.1f",
				nMV,sDiv,sulphone,bbEster,ether,carbonate,ccDBondsNotInRingCount,cyc,nFused));


		// Now put in contributions from the Si Maps
		double returnValue = 3.64277 * getDescriptor(CHI0_SIMAP) + 9.798697 * getDescriptor(CHI0V_SIMAP)
				+ -8.542819 * getDescriptor(CHI1_SIMAP) + 21.693912 * getDescriptor(CHI1V_SIMAP) + 0.978655 * nMV;
		return returnValue;
	}

	/**
	 * A weighted sum of group counts, nVKH, added to terms in the differences between
	 * silicon-mapped valence and plain indices.
	 */
	public double getECoh2() {

		double numHydrogenBonds = getDescriptor(N_HB);
		double numCarboxyls = getDescriptor(N_COOH);
		double numChlorines = getDescriptor(ATCOUNT_CL);
		double numBromines = getDescriptor(ATCOUNT_BR);
		double numCyanides = getDescriptor(N_CYANIDE);
		double numKetones = getDescriptor(N_KETONE);
		double numCycles = getDescriptor(N_CYC);
		double numAnhydrides = getDescriptor(N_ANHYDRIDE);
		double nitrogenSp2orSp3NotInRings = getDescriptor(N_D2NNACON6R);
		double nitrogensIn6MemberRing = getDescriptor(N_NIN6MARING);
		double aromaticSubstituents = getDescriptor(N_SUMD1ARSUBS);
		double countNCOX = getDescriptor(N_NONAMCONN);
		double numDivalentS = getDescriptor(N_S_DIVALENT);
		double numSulphone = getDescriptor(N_SULPHONE);

		double nVKH = 1 * getDescriptor(ATCOUNT_SI) + 3 * numDivalentS + 36 * numSulphone + 4 * numChlorines
				+ 2 * numBromines + 12 * numCyanides + 8 * numKetones + 16 * countNCOX + 33 * numHydrogenBonds
				+ -4 * numCycles + 19 * numAnhydrides + 2 * nitrogenSp2orSp3NotInRings
				+ 7 * nitrogensIn6MemberRing + 20 * numCarboxyls + 1 * aromaticSubstituents;

		m_log.info(String.format(
				"nVKH is %.1f, CYANIDE is %.1f, KETONE is %.1f, ANHYDRIDE is %.1f, N Sp2orSp3NotInRings is %.1f, N in 6MemberRing is %.1f, aromaticSubst is %.1f, NCOX is %.1f",
				nVKH, numCyanides, numKetones, numAnhydrides, nitrogenSp2orSp3NotInRings, nitrogensIn6MemberRing,
				aromaticSubstituents, countNCOX));

		// Contributions from the Si Maps
		double returnValue = 10570.9 * (getDescriptor(CHI0V_SIMAP) - getDescriptor(CHI0_SIMAP))
				+ 9072.8 * (2 * getDescriptor(CHI1_SIMAP) - getDescriptor(CHI1V_SIMAP)) + 1018.2 * nVKH;

		return returnValue;
	}

	/**
	 * Square root of cohesive energy over volume; a negative ratio gives NaN.
	 */
	public double getDelta() {
		double ratio = getDescriptor(PROP_ECOH2) / getDescriptor(PROP_RTVOL);
		return Math.sqrt(ratio);
	}

	/**
	 * nTg is a weighted sum of X1–X12 divided by the non-hydrogen count, and Tg = 351 + 5.63·delta
	 * + 31.68·nTgNorm − 23.94·X13. With delta 20, nTgNorm 1 and X13 0 this gives 495.28. Cohesive
	 * energy and volume are read only for the log.
	 */
	public double getTg() {
		double TgX1 = getDescriptor(TG_X1);
		double TgX2 = getDescriptor(TG_X2);
		double TgX3 = getDescriptor(TG_X3);
		double TgX4 = getDescriptor(TG_X4);
		double TgX5 = getDescriptor(TG_X5);
		double TgX6 = getDescriptor(TG_X6);
		double TgX7 = getDescriptor(TG_X7);
		double TgX8 = getDescriptor(TG_X8);
		double TgX9 = getDescriptor(TG_X9);
		double TgX10 = getDescriptor(TG_X10);
		double TgX11 = getDescriptor(TG_X11);
		double TgX12 = getDescriptor(TG_X12);
		double TgX13 = getDescriptor(TG_X13);
		double cohesiveEnergy = getDescriptor(PROP_ECOH2);
		double numberNotHydrogen = getDescriptor(ATCOUNT_NumNotH);
		double delta = getDescriptor(PROP_DELTA);
		double RTVolume = getDescriptor(PROP_RTVOL);

		double nTg = 15 * TgX1 + -4 * TgX2 + 23 * TgX3 + 12 * TgX4 + -8 * TgX5 + -4 * TgX6 + -8 * TgX7 + 5 * TgX8
				+ 11 * TgX9 + 8 * TgX10 + -11 * TgX11 + -4 * TgX12;
		m_log.info("nTg=" + nTg + "  x1=" + TgX1 + "  x2=" + TgX2 + "  x3=" + TgX3 + "  x4=" + TgX4 + "  x5=" + TgX5 + "  x6="  + TgX6 +  "\n" +
		"  x7=" + TgX7 + "  x8=" + TgX8 + "  x9=" + TgX9 + " x10=" + TgX10 + " x11=" + TgX11 + " x12=" + TgX12 +
				" NONH=" + numberNotHydrogen + "\n" +
				"delta=" + delta + "  x13=" + TgX13 + " ecoh=" + cohesiveEnergy + " rtvol=" + RTVolume);

		double nTgNorm = nTg / numberNotHydrogen;

		double returnValue = 351 + 5.63 * delta + 31.68 * nTgNorm + -23.94 * TgX13;
		return returnValue;

	}

	/**
	 * Takes N directly from the sample, not from the cache, and combines connectivity indices with
	 * getNRot and getNRef, which are recomputed and logged on each call.
	 */
	public double getRefractiveIndex() {
		final double chi0 = this.getDescriptor(CHI0);
		final double chi0v = this.getDescriptor(CHI0V);
		final double chi1v = this.getDescriptor(CHI1V);
		final double N = chemicalSample.getAtomCountNoH();

		m_log.info(String.format("%s -> chi0: %.4f, chi0v: %.4f, chi1v: %.4f, N: %d", chemicalSample.getName(), chi0,
				chi0v, chi1v, (int) N));

		final double refractiveIndex = 1.885312 + 0.024558 * (17 * chi0v - 20 * chi0 - 12 * chi1v - 9 * getNRot() + getNRef()) / N;

		return refractiveIndex;
	}

	private double getNRef() {
		final double nRef = -11 * this.getDescriptor(ATCOUNT_F) - 3 * this.getDescriptor(N_CL_AROM_RINGS)
				+ 18 * this.getDescriptor(ATCOUNT_S) + 9 * this.getDescriptor(N_FUSED) + 12 * this.getDescriptor(N_HB)
				+ 32 * this.getDescriptor(N_SI_SI_BONDS);
		return nRef;
	}

	/**
	 * Backbone non-ring single bonds add 1 each, plus 1 for the bond to the next monomer. Rotating
	 * side-group bonds add 1, single bonds in floppy rings add 0.5, and single bonds in
	 * semi-floppy rings that touch a rigid-ring bond add 0.5. Each is split into backbone and
	 * side-group totals.
	 */
	private double getNRot() {
		double nBBRot = 0;
		double nSGRot = 0;

		// Rule 1 - all non-ring single bonds in the backbone
		for (PartRef bondRef : getNonRingSingleBonds(MonomerPart.BACKBONE)) {
			nBBRot += 1;
			m_log.info(chemicalSample.getName() + " -> Rule 1: bond " + bondRef.getPartIDasInt() + " contributes +1 to NBBRot");
		}

		// Rule1 - one inter backbone bond for every monomer
		nBBRot += 1;
		m_log.info(chemicalSample.getName() + " -> Rule 1: inter-monomer bond contributes +1 to NBBRot");

		// Rule 2
		for (PartRef bondRef : this.getSideGroupBondsRotatingAtoms()) {
			nSGRot += 1;
			m_log.info(chemicalSample.getName() + " -> Rule 2: bond " + bondRef.getPartIDasInt() + " contributes +1 to NSGRot");
		}

		for (PartRef bondRef : getRingSingleBonds(MonomerPart.BACKBONE, RingType.FLOPPY)) {
			nBBRot += 0.5;
			m_log.info(chemicalSample.getName() + " -> Rule 6: bond " + bondRef.getPartIDasInt() + " contributes +0.5 to NBBRot");
		}

		for (PartRef bondRef : getRingSingleBonds(MonomerPart.SIDEGROUP, RingType.FLOPPY)) {
			nSGRot += 0.5;
			m_log.info(chemicalSample.getName() + " -> Rule 6: bond " + bondRef.getPartIDasInt() + " contributes +0.5 to NSGRot");
		}

		Set<PartRef> rigidRingBonds = getRigidRingBonds();

		for (PartRef bondRef : getRingSingleBonds(MonomerPart.BACKBONE, RingType.SEMI_FLOPPY)) {
			// removeAll returns true when at least one neighbouring bond is in a rigid ring, which
			// is the test used here; the neighbour set is built fresh for each call.
			boolean directlyBonded = getBondNeighours(bondRef).removeAll(rigidRingBonds);
			if (directlyBonded) {
				nBBRot += 0.5;
				m_log.info(chemicalSample.getName() + " -> Rule 7: bond " + bondRef.getPartIDasInt() + " contributes +0.5 to NBBRot");
			}
		}

		for (PartRef bondRef : getRingSingleBonds(MonomerPart.SIDEGROUP, RingType.SEMI_FLOPPY)) {
			boolean directlyBonded = getBondNeighours(bondRef).removeAll(rigidRingBonds);
			if (directlyBonded) {
				nSGRot += 0.5;
				m_log.info(chemicalSample.getName() + " -> Rule 7: bond " + bondRef.getPartIDasInt() + " contributes +0.5 to NSGRot");
			}
		}

		m_log.info(chemicalSample.getName() + " summary -> NBBRot: " + nBBRot + ", NSGRot: " + nSGRot);
		return nBBRot + nSGRot;
	}

	private enum MonomerPart {
		BACKBONE, SIDEGROUP;
	}

	/**
	 * Skips any bond with a hydrogen end, dummy bonds included. A bond is backbone only when both
	 * ends are in itsBackboneAtoms.
	 */
	private Set<PartRef> getNonRingSingleBonds(MonomerPart part) {
		Set<PartRef> bondRefs = new HashSet<PartRef>();
		for (int i = 0; i < bonds.size(); i++) {
			final PartRef bondRef = bonds.getPartRef(i);
			if (bonds.getBondType(bondRef).equals(BondType.Single) && !this.itsMolecularGraph.isInRing(bondRef)) {
				// bonds to hydrogen are skipped
				boolean hasHydrogen = false;
				for (PartRef atomRef : bonds.getBondEnds(bondRef)) {
					if (atoms.getAtomicNumber(atomRef) == 1) {
						hasHydrogen = true;
						break;
					}
				}
				if (hasHydrogen)
					continue;
				boolean backBone = true;
				for (PartRef atomRef : bonds.getBondEnds(bondRef)) {
					backBone &= itsBackboneAtoms.contains(atomRef);
				}
				// && binds tighter than ||, so this reads as (backbone and BACKBONE) or (not
				// backbone and SIDEGROUP).
				if (backBone && part == MonomerPart.BACKBONE || !backBone && part == MonomerPart.SIDEGROUP)
					bondRefs.add(bondRef);
			}
		}

		return bondRefs;
	}

	private enum RingType {
		FLOPPY, SEMI_FLOPPY, RIGID;
	}

	/**
	 * FLOPPY means neither rigid nor semi-floppy. A bond shared by two selected rings appears once
	 * because of the HashSet.
	 */
	private Set<PartRef> getRingSingleBonds(MonomerPart part, RingType ringType) {
		HashSet<PartRef> singleRingBonds = new HashSet<PartRef>();
		for (short i = 0; i < this.itsMolecularGraph.getTotalRingCount(); i++) {
			if (ringType == RingType.RIGID && !itsTgRingFlags[i].isRigid)
				continue;
			if (ringType == RingType.SEMI_FLOPPY && !itsTgRingFlags[i].isSemiFloppy)
				continue;
			if (ringType == RingType.FLOPPY && (itsTgRingFlags[i].isRigid || itsTgRingFlags[i].isSemiFloppy))
				continue;
			final int bondCount = this.itsMolecularGraph.getRingBondCount(i);
			for (int j = 0; j < bondCount; j++) {
				final PartRef bondRef = this.itsMolecularGraph.getRingBond(i, j);

				if (bonds.getBondType(bondRef).equals(BondType.Single)) {
					boolean backBone = true;
					for (PartRef atomRef : bonds.getBondEnds(bondRef)) {
						backBone &= itsBackboneAtoms.contains(atomRef);
					}
					if (backBone && part == MonomerPart.BACKBONE || !backBone && part == MonomerPart.SIDEGROUP)
						singleRingBonds.add(bondRef);
				}
			}
		}

		return singleRingBonds;
	}

	private Set<PartRef> getRigidRingBonds() {
		HashSet<PartRef> rigidRingBonds = new HashSet<PartRef>();
		for (short i = 0; i < this.itsMolecularGraph.getTotalRingCount(); i++) {
			if (itsTgRingFlags[i].isRigid) {
				final int bondCount = this.itsMolecularGraph.getRingBondCount(i);
				for (int j = 0; j < bondCount; j++) {
					final PartRef bondRef = this.itsMolecularGraph.getRingBond(i, j);
					rigidRingBonds.add(bondRef);
				}
			}
		}
		return rigidRingBonds;
	}

	/**
	 * All bonds sharing an atom with the given bond, excluding the bond itself.
	 */
	private Set<PartRef> getBondNeighours(PartRef bondRef) {
		Set<PartRef> neighbours = new HashSet<PartRef>();
		for (PartRef atomRef : bonds.getBondEnds(bondRef)) {
			for (PartRef neighBondRef : chemicalSample.getConnectorsTable().getConnectedObjects(atomRef,
					DataDictionary.BONDID)) {
				neighbours.add(neighBondRef);
			}
		}
		neighbours.remove(bondRef);
		return neighbours;
	}
	private Set<PartRef> getSideGroupBondsRotatingAtoms() {
		SideGroupRotator sgRot = new SideGroupRotator(this.chemicalSample, itsBackboneAtoms);
		sgRot.rotate();
		return sgRot.getRotatingSideGroupBonds();
	}

	// ==============================================
	// Miscellaneous Methods
	// ==============================================

	// *****************************************************************
	// Function: makePropertiesUndefined
	// Purpose: setUp for calculations
	// *****************************************************************
	void makePropertiesUndefined() {
		// -1e30 marks values not yet computed, matching getDescriptor's error value.
		for (int iProperty = 0; iProperty < MAX_DESCRIPTOR; iProperty++) {
			itsDescriptorValues[iProperty] = -1.e30;
			itsDescriptorFlags[iProperty] = false;
		}
	}

	// Return v1 and v2 as the normalised connecting bond vectors of the fused unit
	// and acv as the normalised vector between the first atoms of the two connecting bonds

	void getConnectingBondVectors(int theFusedUnit, double[] v1, double[] v2, double[] acv) {
		// v1 points from connectingBonds entry 1 to entry 0, v2 from entry 3 to entry 2, and acv
		// from entry 2 to entry 0; all three are normalised.
		PartRef iAtom1 = itsBackboneShortestPathFusedUnits[theFusedUnit].connectingBonds.get(0);
		PartRef iAtom2 = itsBackboneShortestPathFusedUnits[theFusedUnit].connectingBonds.get(1);
		PartRef iAtom3 = itsBackboneShortestPathFusedUnits[theFusedUnit].connectingBonds.get(2);
		PartRef iAtom4 = itsBackboneShortestPathFusedUnits[theFusedUnit].connectingBonds.get(3);
		if (isTerminalAtom(iAtom1) && isTerminalAtom(iAtom2)) {
			PartRef iTemp = iAtom1;
			iAtom1 = iAtom2;
			iAtom2 = iTemp;
		}
		if (isTerminalAtom(iAtom3) && isTerminalAtom(iAtom4)) {
			PartRef iTemp = iAtom3;
			iAtom3 = iAtom4;
			iAtom4 = iTemp;
		}

		double[] x1 = xyzProperty.getXYZ(idProperty.IDtoIndex(iAtom1));
		double[] x2 = xyzProperty.getXYZ(idProperty.IDtoIndex(iAtom2));
		v1[0] = x1[0] - x2[0];
		v1[1] = x1[1] - x2[1];
		v1[2] = x1[2] - x2[2];

		double[] x3 = xyzProperty.getXYZ(idProperty.IDtoIndex(iAtom3));
		double[] x4 = xyzProperty.getXYZ(idProperty.IDtoIndex(iAtom4));
		v2[0] = x3[0] - x4[0];
		v2[1] = x3[1] - x4[1];
		v2[2] = x3[2] - x4[2];

		acv[0] = x1[0] - x3[0];
		acv[1] = x1[1] - x3[1];
		acv[2] = x1[2] - x3[2];

		Cmu.vNormal(v1);
		Cmu.vNormal(v2);
		Cmu.vNormal(acv);
	}

	/**
	 * For an ideal para-phenylene along x, v1 = (-1,0,0) and v2 = (1,0,0), so the dot product is
	 * -1 ≤ -0.966. Then v3 = (1,0,0) gives v1·v3 × v2·v3 = -1 < -0.883, so the result is true. A
	 * bend over 15° between the bonds, or bonds not lying along the axis between attachment atoms,
	 * gives false.
	 */
	boolean areCBondsCollinear(int theFusedUnit) {
		double[] v1 = new double[3];
		double[] v2 = new double[3];
		double[] dummy = new double[3];

		getConnectingBondVectors(theFusedUnit, v1, v2, dummy);
		double vDot1 = Cmu.vDot(v1, v2);
		if (vDot1 > -COS_15_DEG)
			return false; // check 15 degrees

		// Also consider the case when ring is joining onto NON-collinear part

		double[] v3 = new double[3];

		PartRef iAtom1 = itsBackboneShortestPathFusedUnits[theFusedUnit].connectingBonds.get(0);
		PartRef iAtom2 = itsBackboneShortestPathFusedUnits[theFusedUnit].connectingBonds.get(2);
		double[] x1 = xyzProperty.getXYZ(idProperty.IDtoIndex(iAtom1));
		double[] x2 = xyzProperty.getXYZ(idProperty.IDtoIndex(iAtom2));

		v3[0] = x1[0] - x2[0];
		v3[1] = x1[1] - x2[1];
		v3[2] = x1[2] - x2[2];
		Cmu.vNormal(v3);

		double vDot2 = Cmu.vDot(v1, v3);
		double vDot3 = Cmu.vDot(v2, v3);

		double vProd = vDot2 * vDot3;
		// cos(20)*cos(20) = 0.883
		return vProd < -COS_20_DEG * COS_20_DEG;
	}

	/**
	 * A carbon with three neighbours that include a backbone N-H and an oxygen with one neighbour,
	 * or an N-H nitrogen with three neighbours and a -102 neighbour on the shortest path. The
	 * fixed loop of three is valid only because of the countBonds check.
	 */
	boolean isInBackboneShortestPathHbondMoiety(PartRef theAtom) {
		switch (anum.getAsInt(theAtom)) {
		case 6 :
			if (countBonds(theAtom) != 3)
				return false;
			boolean foundNitrogen = false;
			boolean foundOxygen = false;
			AtomBondPairList atomBondPairList = atomNeighborMap.get(theAtom);
			for (int iBond = 0; iBond < 3; iBond++) {
				AtomBondPair atomBondPair = atomBondPairList.get(iBond);
				PartRef jAtom = atomBondPair.getAtomPartRef();
				if (atomMatches(jAtom, GCOUNT_ATOM_NH_BB, -1))
					foundNitrogen = true;
				else if (anum.getAsInt(jAtom) == 8 && countBonds(jAtom) == 1)
					foundOxygen = true;
			}
			return (foundNitrogen && foundOxygen);

		case 7 :
			if (countBonds(theAtom) != 3)
				return false;
			if (getHydrogenCount(theAtom, true) < 1)
				return false;
			AtomBondPairList atomBondPairList2 = atomNeighborMap.get(theAtom);
			for (int jBond = 0; jBond < 3; jBond++) {
				AtomBondPair atomBondPair = atomBondPairList2.get(jBond);
				PartRef jAtom = atomBondPair.getAtomPartRef();
				if (!isOnBackboneShortestPath(jAtom))
					continue;
				if (atomMatches(jAtom, -102, -1))
					return true; // amide or similar
			}
			return false;
		default :
			return false;
		}
	}

	// Return true if the atom is in a rigid ring
	boolean IsInRigidRing(PartRef theAtom) {
		// Needs itsTgRingFlags whenever rings exist, so it is only valid after setUpStructure.
		int ringCount = itsMolecularGraph.getTotalRingCount();
		for (int iRing = 0; iRing < ringCount; iRing++) {
			if (!itsTgRingFlags[iRing].isRigid)
				continue;
			if (itsMolecularGraph.isInRing((short) iRing, theAtom))
				return true;
		}
		return false;
	}

	/**
	 * Rejects a bond whose end has exactly one neighbour, whose end is a carbon with exactly two
	 * neighbours, or whose ends share a ring.
	 */
	boolean bondCountsForX6(PartRef theAtom1, PartRef theAtom2) {
		if (countBonds(theAtom1) == 1 || countBonds(theAtom2) == 1)
			return false; // not terminal atom
		if (countBonds(theAtom1) == 2 && anum.getAsInt(theAtom1) == 6)
			return false; // not ACH2
		if (countBonds(theAtom2) == 2 && anum.getAsInt(theAtom2) == 6)
			return false; // not ACH2
		if (itsMolecularGraph.commonRingNumber(theAtom1, theAtom2) >= 0)
			return false; // not in a common ring
		return true;
	}

	/**
	 * With includeDummy false, the first hydrogen on a terminal atom is not counted, since it
	 * stands for the dummy. A terminal carbon with three hydrogens gives 3 or 2.
	 */
	private int getHydrogenCount(PartRef atomRef, boolean includeDummy) {
		int count = 0;
		boolean dummyProcessed = false;
		boolean isTerminal = (atomRef == itsTerminalAtoms[0]) || (atomRef == itsTerminalAtoms[1]);
		for (PartRef bondedAtomRef : atoms.getBondedAtoms(atomRef)) {
			if (atoms.getAtomicNumber(bondedAtomRef) == 1) {
				if (includeDummy)
					count++;
				else {
					if (!dummyProcessed && isTerminal) {
						dummyProcessed = true;
					} else {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Fixed capacity of 1024 values with set behaviour: push refuses duplicates and reports
	 * whether it added one, which GetTgX3 uses to count each connecting ring once.
	 */
	class ShortStack {

		short[] stack = new short[1024];
		short size = 0;

		boolean push(short shortValue) {
			if (isMember(shortValue))
				return false;
			stack[size++] = shortValue;
			return true;
		}

		/**
		 * Narrows to short; the 0x1000 and 0x2000 codes (4096 and 8192) fit.
		 */
		boolean push(int shortValue) {
			if (isMember(shortValue))
				return false;
			stack[size++] = (short) shortValue;
			return true;
		}

		boolean isMember(int value) {
			for (int i = 0; i < size; i++)
				if (value == stack[i])
					return true;
			return false;
		}

		boolean isMember(short value) {
			for (int i = 0; i < size; i++)
				if (value == stack[i])
					return true;
			return false;
		}

		short pop() {
			return stack[--size];
		}

		short top() {
			if (size > 0)
				return stack[size - 1];
			else
				return 0;
		}

		short get(int index) {
			return stack[index];
		}

		void clear() {
			size = 0;
		}

		short size() {
			return size;
		}

	}

}

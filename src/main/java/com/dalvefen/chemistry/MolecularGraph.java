/*
 * Finds the rings of one molecule held in a ChemicalSample, classifies them, and counts functional
 * groups by matching atoms against neighbour patterns. setUpStructure must run first. It caches
 * the sample's tables, copies bond types into an "aromaticType" property, assigns every atom a
 * type from its element and real-bond count, and builds the ring list. Rings are found by pruning
 * acyclic atoms and walking cycles depth-first. They are kept in a doubly linked list sorted by
 * ascending atom count, which every ring query walks by 0-based position. The group counters all
 * reduce to getSimpleGroupCount, which checks a key atom and then assigns its bonded neighbours
 * greedily to a list of atom codes.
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
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PartRefStack;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
   Perceives the rings of a molecule and counts its functional groups.
*/

public class MolecularGraph {

  private static final Logger m_log = LogManager.getLogger(MolecularGraph.class);
    static final public int OMCCS_MAX_BOND= 20;
    /**
     * A ring search path is abandoned once it holds more atoms than this, so stored rings have at
     * most 24 atoms.
     */
    static final public int MGRAPH_MAX_RINGSIZE= 24;

    /**
     * In the group patterns a non-negative atom code is an atomic number and a bond code is the
     * number of real bonds on that atom, not a bond order; the negative codes are wildcards or
     * special tests that atomMatches handles before the atomic-number comparison.
     */
    static final short	GCOUNT_ATOM_ANY= -1;			// Anything	
    static final short	GCOUNT_BOND_ANY= -1;			// Anything
    /**
     * Special atom codes. atomMatches returns for these before it reads the bond code, so a bond
     * code paired with them has no effect.
     */
    static final short	GCOUNT_ATOM_CSP3_OR_CAR= -100;			// sp3 OR aromatic
    static final short	GCOUNT_ATOM_NOTACID= -101;			// C wout C(=O)O
    static final short	GCOUNT_ATOM_CO= -102;			// Carbonyl C
    static final short	GCOUNT_ATOM_NH= -103;			// N-H
    static final short	GCOUNT_ATOM_N_NOH= -104;			// N without H
    static final short	GCOUNT_ATOM_C_NOT_CO= -105;			// C not on CO


    /**
     * Atom types stored in itsAtomInfo. assignCosmicTypes sets them from the element and the
     * real-bond count and then refines them in later passes; makeRingList then turns sp2 carbons
     * of aromatic rings into MGRAPH_ATOM_CAR.
     */
    static final class MGRAPH_ATOM_TYPE {
	static final int MGRAPH_ATOM_UNKNOWN= 0;
	static final int MGRAPH_ATOM_CSP3= 1;
	static final int MGRAPH_ATOM_CSP2= 2;
	static final int MGRAPH_ATOM_CAR= 3;
	static final int MGRAPH_ATOM_CSP1= 4;
	static final int MGRAPH_ATOM_NTRI= 5;
	static final int MGRAPH_ATOM_NSP1= 6;
	static final int MGRAPH_ATOM_NSP2= 7;
	static final int MGRAPH_ATOM_NSP2PLUS= 8;
	static final int MGRAPH_ATOM_NSP3= 9;
	static final int MGRAPH_ATOM_NSP3PLUS= 10;
	static final int MGRAPH_ATOM_NN2= 11;
	static final int MGRAPH_ATOM_OSP2= 12;
	static final int MGRAPH_ATOM_OSP3= 13;
	static final int MGRAPH_ATOM_OSP2PH= 14;
	static final int MGRAPH_ATOM_OSP23= 15;
	static final int MGRAPH_ATOM_OSP3MINUS= 16;
	static final int MGRAPH_ATOM_SSP2= 17;
	static final int MGRAPH_ATOM_SSP3= 18;
	static final int MGRAPH_ATOM_SPLUS= 19;
	static final int MGRAPH_ATOM_SPLUS2= 20;
	static final int MGRAPH_ATOM_P= 21;
	static final int MGRAPH_ATOM_H= 22;
	static final int MGRAPH_ATOM_F= 23;
	static final int MGRAPH_ATOM_CL= 24;
	static final int MGRAPH_ATOM_BR= 25;
	static final int MGRAPH_ATOM_I= 26;
    }

    static final class MGRAPH_BOND_TYPE {
      static final int MGRAPH_BOND_UNKNOWN= 0;
      static final int MGRAPH_BOND_SINGLE= 1;
      static final int MGRAPH_BOND_AROMATIC= 7;
      static final int MGRAPH_BOND_DOUBLE= 2;
      static final int MGRAPH_BOND_TRIPLE= 3;
    }

   /**
    * One node of the size-sorted ring list. atomList holds the atoms in ring order, and storeRing
    * fills bondList in the same order, so bond i joins atom i to atom i+1 and the last bond closes
    * the ring.
    */
   class MGRAPH_RING_RECORD {
      PartRefStack	atomList;
	 PartRefStack bondList; //List of bonds in a ring.
      boolean		isAromatic;
      MGRAPH_RING_RECORD	prevRing, nextRing;
	int longestFloppySection;
    }

    /**
     * Per-atom data, indexed by the atom's position as given by idProperty.IDtoIndex.
     */
    class MGRAPH_ATOM_ADDINFO {
 	int			atom_type;
    }

    /**
    Address of the chemical sample represented by this object.
    */
    ChemicalSample itsSample= null;
  
    /**
    Address of the first node of the ring list.
    */
    MGRAPH_RING_RECORD itsFirstRing;
  
    /**
    Address of the last node of the ring list.
    */
    MGRAPH_RING_RECORD itsLastRing;
  
    /**
    The number of rings found.
    */
    int itsRingCount= 0;
  
    /**
    Data on each node in the sample.
    */
    MGRAPH_ATOM_ADDINFO itsAtomInfo[];
  
    /**
    <bold>true</bold> if owning chemical sample.
    */
    boolean itOwnsSample= false;

	/**
	 * Tables cached from the sample by setUpStructure; nearly every method reads them, so they
	 * must be set before any query and are nulled again by destroy.
	 */
	Atoms atoms=null;
	Bonds bonds=null;
	Connectors connectors=null;
	BondMap bondMap=null;
	AtomNeighborMap atomNeighbors=null;
	IDSampleProperty idProperty=null;

	//Counts of single, double and triple bonds in the molecule
	//as present originally, saved before aromatic ring bonds are flagged:
	private int[] m_originalBonds;

	/**
	Dereferences internal tables.
	 */
	public void destroy(){
		// Only the table references and the bond tally are dropped; the ring list and atom types
		// stay, but any method that reads the tables needs setUpStructure to run again first.
		atoms=null;
		bonds=null;
		connectors=null;
		bondMap=null;
		atomNeighbors=null;
		itsSample=null;
		idProperty=null;
		m_originalBonds=null;
	}

	/**
		Identifies all rings of a given molecule..
		@param	theSample		ChemicalSample object that defines the parent structure.
		@param	takeCustody		Set to <bold>true</bold> if the graph takes custody of the parent structure.
		@return <bold>boolean</bold> value; <bold>true</bold> if successful, <bold>false</bold> if not.
	*/
    public boolean setUpStructure(ChemicalSample theSample, boolean takeCustody) {
	// Custody is cleared first so that a call that fails never leaves the graph claiming to own
	// the sample.
	itOwnsSample= false;
	itsSample= theSample;
	// A null sample leaves no atom data, so later atom-type lookups report MGRAPH_ATOM_UNKNOWN.
	if (itsSample == null) {
		itsAtomInfo = null;
		return(false);
	}

	initOriginalBonds();

	int n;
	// One entry per atom, indexed the same way as the idProperty positions that assignCosmicTypes
	// and makeRingList use.
	itsAtomInfo= new MGRAPH_ATOM_ADDINFO[theSample.getAtomCount()];
	n=theSample.getAtomCount();
	for(int i=0;i<n;i++){
		itsAtomInfo[i]=new MGRAPH_ATOM_ADDINFO();
	}

	if (itsAtomInfo == null) {
		return(false);
	}

	// Custody is recorded only after the atom data has been built.
	itOwnsSample= takeCustody;

	atoms=theSample.getAtomsTable();
	idProperty=atoms.getIDProperty();
	bonds=theSample.getBondsTable();
	// Each valid entry of the bond "type" property is copied into "aromaticType" before any ring
	// work, so that property holds the bond types as the sample gave them.
	NameProperty bt= (NameProperty)bonds.getProperty("type");
	//
	//There is no order from aromatic to single or double !!!!
	//
	NameProperty aromaticBondType=(NameProperty)bonds.getOrMakeProperty("aromaticType");
	int n1=bt.size();
	for(int i=0;i<n1;i++){
		if(bt.isValid(i)){
			aromaticBondType.set(i, bt.getNameID(i));
		}
	}
	// The connector table, bond map and neighbour map must be set before assignCosmicTypes and
	// makeRingList, which read bonds through them.
	connectors=theSample.getConnectorsTable();
	bondMap=connectors.getBondMap();
	atomNeighbors=connectors.getNeighborList(bondMap,atoms,bonds);
 	// Prepare to store ring list.
	itsRingCount= 0;
	// storeRing links new rings into whatever list exists, so the list is emptied here to keep a
	// repeated setup from mixing in rings from an earlier sample.
	itsFirstRing= null;
	itsLastRing= null;
	// Assign CoSMIC types to atoms;
	assignCosmicTypes();
	// Find the rings.
	boolean result=makeRingList();
	// makeRingList returns false only when the sample or atom data is missing; finding no rings
	// still counts as success.
	return result;
    }

    /**
	Total ring count.
	@return Number of rings.
    */
    public int getTotalRingCount() {
	// storeRing increments this and removeSuperRings decrements it, so it matches the length of
	// the ring list.
	return(itsRingCount);
    }

    /**
	Gets the number of rings of specified size.
	@return Number of rings.
    */
    public short getRingCount(int theMinSize, int theMaxSize) {

	// Both bounds are inclusive; a ring of 6 atoms is counted by getRingCount(6, 6) and by
	// getRingCount(5, 7).
	short returnValue= 0;

	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    int ringSize= workRing.atomList.size();
	    if (ringSize >= theMinSize && ringSize <= theMaxSize) {
		returnValue++;
	    }
	    workRing= workRing.nextRing;
	}

	return(returnValue);
    }

    /**
     * Boxed zero passed to itsSample.atomCount for the atom check in ringCount.
     */
    private static final Integer zeroInteger=0;

	/**
	Returns a ring count, selected by ring size and ring type.
	@param ringSize Ring size; use Integer 0 for any size.
	@param ringType Ring type; Integer 0 is for any type, integer 1 for aromatic, and integer 2 for nonaromatic.
	@return Method value.
	 */
    public Integer ringCount(Integer ringSize, Integer ringType) {
	// Both Integer arguments are unboxed, so a null argument cannot be used here.
	int ringKind= ringType;
	int ringCount= 0;

	// With itsSample.atomCount(zeroInteger) at 2 or less, the method returns 0 without reading the
	// ring list.
	if ( itsSample.atomCount(zeroInteger).intValue() > 2 ) { // atoms check
	    int size= ringSize;
	    if ( size == 0 ) { // any ring size
		if ( ringKind == 0 ) { // any ring type
		    ringCount= getTotalRingCount();
		}
		else {
		    if ( ringKind == 2 ) { // nonaromatic
			// Size 0 means any size, and 0 to 99 covers every stored ring because none exceeds 24
			// atoms. For naphthalene, two aromatic six-rings remain after super-ring removal, so
			// ringCount(0, 2) is 2 - 2 = 0.
			ringCount= getTotalRingCount()-getAromaticRingCount(0, 99);
		    }
		    else { // aromatic
			// Any kind other than 0 or 2 reaches this branch when the size is 0, so it is treated
			// as aromatic.
			ringCount= getAromaticRingCount(0, 99);
		    }
		}
	    }
	    else { // explicit ring size
		if ( ringKind == 0 ) { // any ring type
		    ringCount= getRingCount(size, size);
		}
		else {
		    if ( ringKind == 1 ) { // aromatic
			ringCount= getAromaticRingCount(size, size);
		    }
		    else {
			if ( ringKind == 2 ) { // nonaromatic
			    // With an explicit size, a kind other than 0, 1 or 2 matches no branch and the
			    // result stays 0.
			    ringCount= getRingCount(size, size)-getAromaticRingCount(size, size);
			}
		    }
		}
	    }
	}

	return ringCount;
    }

	/**
	Returns the size of the largest ring.
	@return Method value.
	 */
    public Integer largestRingSize() {
	int ringSize;

	// The int result is autoboxed into the Integer return value.
	ringSize= getMaxRingSize();

	return ringSize;
    }

	/**
	Returns the size of the smallest ring.
	@return Method value.
	 */
    public Integer smallestRingSize() {
	int ringSize;

	ringSize= getMinRingSize();

	return ringSize;
    }

    /**
	Gets the number of aromatic rings with each ring being no smaller than the minimum size and no larger than the maximum size.
	@param theMinSize	The smallest ring size of interest.
	@param theMaxSize	The largest ring size of interest.
	@return A short or integer value.
    */
    public short getAromaticRingCount(int theMinSize, int theMaxSize) {

	// Same inclusive size filter as getRingCount, applied only to rings that findAromatics
	// flagged.
	short returnValue= 0;

	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if (workRing.isAromatic) {
		int ringSize= workRing.atomList.size();
		if (ringSize >= theMinSize && ringSize <= theMaxSize) {
		    returnValue++;
		}
	    }
	    workRing= workRing.nextRing;
	}

	return(returnValue);
    }

    /**
	Gets the size of the largest ring found in the molecule.
	@return An integer value.
    */
    public int getMaxRingSize() {
	// The list is kept in ascending size, so the last ring is the largest; with no rings the
	// result is 0.
	if ( itsLastRing != null ) {
	    return(itsLastRing.atomList.size());
	}
	return(0);
    }

    /**
	Gets the size of the smalest ring found in the molecule.
	@return An integer value.
    */
    public int getMinRingSize() {
	// The first ring is the smallest because of the sorted insertion in storeRing; with no rings
	// the result is 0.
	if ( itsFirstRing != null ) {
	    return(itsFirstRing.atomList.size());
	}
	return(0);
    }

    /**
     * Ring numbers here and in the methods below are 0-based positions in the size-sorted list,
     * found by walking from itsFirstRing, so a number stays valid only while the list is
     * unchanged. A ring is rigid if it is aromatic, has at most 4 atoms, or has a run of fewer
     * than 6 floppy bonds together with either a non-single ring bond or an aromatic neighbour
     * ring that shares an edge.
     */
    boolean isRingRigid(short theRing) {

	short ringCount= 0;
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if ( ringCount == theRing ) {
			if (workRing.isAromatic) {
				return true;
			} else if (workRing.atomList.size() <= 4) {
				return true;
			} else if (ringContainsMultipleBonds(theRing) && workRing.longestFloppySection < 6) {
				return true;
			} else if (ringSharesEdgeWithAromaticRing(theRing) && workRing.longestFloppySection < 6) {
				return true;
			}
			return false;
	    }
	    workRing= workRing.nextRing;
	    ringCount++;
	}
	return false;
    }

	 boolean ringContainsMultipleBonds(short theRing) {

		 short ringCount= 0;
		 MGRAPH_RING_RECORD workRing= itsFirstRing;
		 while ( workRing != null ) {
			 if ( ringCount == theRing ) {
				 PartRefStack anAtomList = workRing.atomList;
				 int ringSize= anAtomList.size();
				 PartRef jAtom1,jAtom2;
				 PartRef iBondPartRefs[];
				 for (short iAtom= 0; iAtom < ringSize; iAtom++) {
					 jAtom1 = anAtomList.get(iAtom);
					 // The modulo pairs the last ring atom with the first, so the closing bond is
					 // also checked.
					 jAtom2 = anAtomList.get((iAtom+1)%ringSize);
					 iBondPartRefs = connectors.getConnectedObjects(jAtom1, DataDictionary.BONDID);
					 for(short iBond=0; iBond<iBondPartRefs.length;iBond++) {
						 // The bonded-atom result is compared with ==, so the match is by object
						 // identity; the test passes for any bond type other than Single reported
						 // by getAromaticBondType.
						 if(bonds.getBondedAtom(iBondPartRefs[iBond],jAtom1)==jAtom2
							 && (bonds.getAromaticBondType(iBondPartRefs[iBond])!=BondType.Single)) //Must check the original bond type but not the calculated aromatic type
							 return true;
					 }
				 }
				 return false;
			 }
			 workRing= workRing.nextRing;
			 ringCount++;
		 }
		 return false;
	 }

	/**
	 * Scans every other ring in the list and stops at the first aromatic one that shares at least
	 * one edge with the given ring.
	 */
	private boolean ringSharesEdgeWithAromaticRing(short theRing) {
		short ringCount= 0;
		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			if ( ringCount != theRing && workRing.isAromatic && ringsShareEdges(theRing,ringCount)) {
				return true;
			}
			workRing= workRing.nextRing;
			ringCount++;
		}
		return false;
	}

    PartRefStack getAtomList(short theRing) {

	short ringCount= 0;
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if ( ringCount == theRing ) {
		// The caller receives what atomList.copy() gives rather than the stored stack itself.
		return(workRing.atomList.copy());
	    }
	    workRing= workRing.nextRing;
	    ringCount++;
	}
	return(null);
    }

    /**
     * Sets every bond between two atoms of an aromatic ring to BondType.Aromatic through
     * setBondType and feeds the previous types into the m_originalBonds tally, which getBondCount
     * later adds back.
     */
    void flagAromaticRingBonds() {

		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			if ( workRing.isAromatic ) {
				for (short i=0;i<workRing.atomList.size();i++){
					PartRef iAtom= workRing.atomList.get(i);
					PartRef iBondPartRefs[] = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
					for (short iBond=0; iBond<iBondPartRefs.length; iBond++) {
						PartRef jAtom = bonds.getBondedAtom(iBondPartRefs[iBond], iAtom);
						if (workRing.atomList.contains(jAtom)){
							// Each bond is seen from both of its atoms; this id comparison limits
							// recording to the visit from the lower-id end.
							if(iAtom.getPartIDasInt() < jAtom.getPartIDasInt()) {
								addOriginalBonds(bonds.getBondType(iBondPartRefs[iBond]));
							}
							// The bond is marked whenever both of its atoms belong to the ring, so
							// a bond between two non-adjacent ring atoms is marked too.
							bonds.setBondType(iBondPartRefs[iBond], BondType.Aromatic);
						}
					}
				}
			}
			workRing= workRing.nextRing;
		}
    }

    /**
     * False both when the atom is absent from that ring and when the ring number is past the end
     * of the list.
     */
    boolean isInRing(short theRing, PartRef theAtomIndex) {

	short ringCount= 0;
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if ( ringCount == theRing ) {
		if ( workRing.atomList.contains(theAtomIndex) ) {
		    return(true);
		}
		return(false);
	    }
	    workRing= workRing.nextRing;
	    ringCount++;
	}
	return(false);

    }

	boolean isInRing(PartRef atomOrBondRef) {
		return (getInRingCount(atomOrBondRef)>0);
	}

	/**
	 * The PartRef's table id decides which list is searched: atoms are looked up in atomList,
	 * bonds in bondList, and any other table gives 0. A bond shared by two fused rings gives 2.
	 */
	int getInRingCount(PartRef atomOrBondRef) {
		int count = 0;
		for( MGRAPH_RING_RECORD workRing = itsFirstRing; workRing != null; workRing = workRing.nextRing ) {
			if (atomOrBondRef.getTableID()== DataDictionary.ATOMID
				&& workRing.atomList.contains(atomOrBondRef) ) {
				count++;
			}
			else if (atomOrBondRef.getTableID()== DataDictionary.BONDID
				&& workRing.bondList.contains(atomOrBondRef) ) {
				count++;
			}
		}
		return count;
	}

    /**
     * True as soon as any aromatic ring contains the atom.
     */
    boolean isInAromaticRing(PartRef theAtomPartRef) {

	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if (workRing.isAromatic && workRing.atomList.contains(theAtomPartRef) ) {
		return(true);
	    }
	    workRing= workRing.nextRing;
	}
	return(false);
    }

    short getSmallestRing(PartRef theAtom) {
		short ringCount= 0;
		MGRAPH_RING_RECORD workRing= itsFirstRing;

		while ( workRing != null ) {
			if ( workRing.atomList.contains(theAtom) ) {
				// Because rings are sorted by ascending size, the first ring containing the atom
				// is a smallest one; the post-increment still returns the current position, and -1
				// means the atom is in no ring.
				return(ringCount++);
			}
			workRing= workRing.nextRing;
			ringCount++;
		}

		return(-1);
    }

    boolean isRingAromatic(short theRing) {

	short ringCount= 0;
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if ( ringCount == theRing ) {
		return(workRing.isAromatic);
	    }
	    workRing= workRing.nextRing;
	    ringCount++;
	}
	return(false);
    }

    /**
     * An out-of-range ring number gives 0 rather than an error.
     */
    int getRingAtomCount(int theRing) {

	short ringCount= 0;
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    if ( ringCount == theRing ) {
		return(workRing.atomList.size());
	    }
	    workRing= workRing.nextRing;
	    ringCount++;
	}
	return(0);
    }

	/**
	 * theRingPos must be below the ring's atom count; the atom order is the order in which the
	 * ring search walked the cycle.
	 */
	PartRef getRingAtom(short theRing, int theRingPos) {

		short ringCount= 0;
		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			if ( ringCount == theRing ) {
				return(workRing.atomList.get(theRingPos));
			}
			workRing= workRing.nextRing;
			ringCount++;
		}
		return(null);
	}

	int getRingBondCount(int theRing) {

		short ringCount= 0;
		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			if ( ringCount == theRing ) {
				return(workRing.bondList.size());
			}
			workRing= workRing.nextRing;
			ringCount++;
		}
		return(0);
	}

	PartRef getRingBond(short theRing, int theRingPos) {

		short ringCount= 0;
		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			if ( ringCount == theRing ) {
				// Bond positions match atom positions only when storeRing found a bond for every
				// adjacent pair; a missing bond is logged and skipped, which shifts the later
				// positions.
				return(workRing.bondList.get(theRingPos));
			}
			workRing= workRing.nextRing;
			ringCount++;
		}
		return(null);
	}


	/**
	 * The ring is compared with each listed ring except itself, stopping at the first shared edge.
	 */
	boolean ringsShareEdges(short theRing1, PolymerCalculator.ShortStack rings) {
		for (int i = 0; i < rings.size(); i++) {
			if (theRing1 != rings.get(i) && countSharedEdges(theRing1, rings.get(i), true) > 0)
				return true;
		}
		return false;
	}

	/**
	 * Shortcut that stops counting at the first shared edge, so it costs at most one full pass.
	 */
	boolean ringsShareEdges(short theRing1, short theRing2) {
		return countSharedEdges(theRing1, theRing2, true) > 0;
	}

	/**
     * Counts number of shared edges between two rings.
     *
     * @param theRing1
     * @param theRing2
     * @return number of shared edge bonds
     */
    short countSharedEdges(short theRing1, short theRing2) {
		return countSharedEdges(theRing1, theRing2, false);
	}

	/**
		Checks whether two bonded atoms are members of the same ring and returns ring number if they do.
		@param theAtom1		Atom partRef.
		@param theAtom2		Atom partRef.
		@return ring number or -1 if no common ring is found.
	 */
	short commonRingNumber(PartRef theAtom1, PartRef theAtom2) {
		// Non-bonded atoms give -1 at once. Otherwise the first and therefore smallest ring
		// holding both atoms wins. Membership alone is tested, so two bonded atoms that both lie
		// in a ring but are not adjacent in it still match.
		if (!connectors.arePartsBonded(theAtom1,theAtom2)) {
			return -1;
		}
		short ringCount = 0;
		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			if ( workRing.atomList.contains(theAtom1)
				&& workRing.atomList.contains(theAtom2) ) {
				return ringCount;
			}
			workRing= workRing.nextRing;
			ringCount++;
		}
		return -1;
	}


	/**
	 * Get number of carbonyls C-C(=O)-C.
	 *
	 * @return carbonyl count
	 */
	double getCarbonylCount() {
		// Carbon with exactly 3 real bonds whose neighbours are an oxygen with 1 real bond and two
		// carbons of any bond count. Acetone's central carbon matches; a carbon carrying an OH
		// oxygen has 2 bonds on that oxygen and fails.
		short neighbourAtoms[]={
				8, //-- O0
				6, //-- C1
				6 //-- C2
		};
		short neighbourBonds[]={
				1, 
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get number of esters C-C(=O)O-X.
	 * @return Ester Count
	 */
	double getEsterCount() {
		// Carbon with 3 real bonds bearing a 1-bond oxygen, a 2-bond oxygen and a carbon.
		short neighbourAtoms[]={
				8,
				8,
				6
		};
		short neighbourBonds[]={
				1, 
				2, 
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * This is a fragment detector for the organic anion
	 * R-C(=O)O(-)
	 *
	 * @return carboxylate count
	 */
	double getCarboxylateCount() {
		// Carbon with 3 real bonds bearing two 1-bond oxygens and one further neighbour of any
		// kind.
		short neighbourAtoms[]={
				8,
				8,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get a number of carboxyl groups (R-C(=O)OH)
	 */
	double getCarboxylCount() {
		// Oxygen with 2 real bonds, one neighbour a hydrogen with 1 bond and the other a carbon
		// that passes the carbonyl test.
		short neighbourAtoms[]={
				1,
				GCOUNT_ATOM_CO
		};
		short neighbourBonds[]={
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(8,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get number of sulfur atoms with divalency 2 (real atoms only).
	 *
	 * @return number of divalent sulfur atoms.
	 */
	double getSDivalentCount() {
		// Sulfur with exactly 2 real bonds, whatever its neighbours are.
		short neighbourAtoms[]={
				GCOUNT_ATOM_ANY,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(16,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Returns count of cyanide group R-C#N.
	 *
	 * @return cyanide group count
	 */
	double getCyanideCount() {
		// Nitrogen with a single real bond to a carbon that has 2 real bonds, the carbon of a C#N
		// end.
		short neighbourAtoms[]={
				6
		}; //C-triple
		short neighbourBonds[]={
				2
		};
		return getSimpleGroupCount(7,1,1,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Returns count of alcohol/phenol groups R-O-H.
	 *
	 * @return count of alcohol groups
	 */
	double getHydroxideCount() {
		// Step one counts 1-bond hydrogens on 2-bond oxygens. Step two counts those oxygens whose
		// other neighbour passes the carbonyl test, and subtracting removes acid OH groups.
		// Ethanol gives 1 - 0 = 1; acetic acid gives 1 - 1 = 0.
		short neighbourAtoms1[]={
				8
		}; // -OH
		short neighbourBonds1[]={
				2
		};
		int hCount= getSimpleGroupCount(1,1,1,neighbourAtoms1,neighbourBonds1);  // # Hydrogens
		short neighbourAtoms2[]={
				1, // -OH
				GCOUNT_ATOM_CO // on Carbonyl
		};
		short neighbourBonds2[]={
				1,
				GCOUNT_BOND_ANY
		};
		int nCarbCnt= getSimpleGroupCount(8,2,2,neighbourAtoms2,neighbourBonds2);
		return hCount-nCarbCnt;
	}

	/**
	 * # ethers R-O-R.
	 * <ul>
	 *  <li>Ester O's are not counted as ethers</li>
	 * </ul>
	 *
	 * @return ether count
	 */
	double getEtherCount() {
		// Oxygen with 2 real bonds to two carbons, neither passing the carbonyl test, so ester and
		// anhydride oxygens are left out.
		short neighbourAtoms[]={
				GCOUNT_ATOM_C_NOT_CO,
				GCOUNT_ATOM_C_NOT_CO
		};
		short neighbourBonds[]={
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(8,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get a number of sulphones
	 *
	 * @return sulphone count
	 */
	double getSulphoneCount() {
		// Sulfur with 4 real bonds, two of them to 1-bond oxygens and two to anything.
		short neighbourAtoms[]={
				8,
				8,
				GCOUNT_ATOM_ANY,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				1,
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(16,4,4,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return sulphoxide group count
	 */
	double getSulphoxideCount() {
		// Sulfur with 3 real bonds, one to a 1-bond oxygen and two to anything.
		short neighbourAtoms[]={
				8,
				GCOUNT_ATOM_ANY,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(16,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get number of thiols R-S-H
	 *
	 * @return a number of thiol groups
	 */
	double getThiolCount() {
		// Sulfur with 2 real bonds where one neighbour is a 1-bond hydrogen.
		short neighbourAtoms[]={
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(16,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get water molecule count.
	 *
	 * @return a number of water molecules
	 */
	double getWaterCount() {
		// Oxygen with exactly 2 real bonds, both to 1-bond hydrogens.
		short neighbourAtoms[]={
				1,
				1
		};
		short neighbourBonds[]={
				1,
				1
		};
		return getSimpleGroupCount(8,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Get a number of HBond Donors: OH, NH, NH2 as a sum of appropriate functions.
	 *
	 * @return HBond donor count.
	 */
	double getHBDonorCount() {
		// Sum of the OH count and the primary and secondary amine counts, each worked out
		// independently.
		return getHydroxideCount()+getAmineCount()+getAmine2Count();
	}

	/**
	 * Get a number of carbonates: O=C(-O)-O.
	 *
	 * @return carbonate count
	 */
	double getCarbonateCount() {
		// Carbon with 3 real bonds bearing one 1-bond oxygen and two 2-bond oxygens.
		short neighbourAtoms[]={
				8,
				8,
				8
		};
		short neighbourBonds[]={
				1,
				2,
				2
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return Ketone group count
	 */
	double getKetoneCount() {
		// Carbon with 3 real bonds bearing a 1-bond oxygen and two neighbours typed sp3 carbon or
		// aromatic carbon. The type test reads itsAtomInfo, so aromatic-ring carbons qualify only
		// after makeRingList has retyped them.
		short neighbourAtoms[]={
				8,
				GCOUNT_ATOM_CSP3_OR_CAR,
				GCOUNT_ATOM_CSP3_OR_CAR
		};
		short neighbourBonds[]={
				1,
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return carboxylic anhydride
	 */
	double getAnhydrideCount() {
		// Oxygen with 2 real bonds whose neighbours both pass the carbonyl test.
		short neighbourAtoms[]={
				GCOUNT_ATOM_CO,
				GCOUNT_ATOM_CO
		};
		short neighbourBonds[]={
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(8,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return methyl groups
	 */
	double getMethylCount() {
		// Carbon with 4 real bonds, three of them to 1-bond hydrogens.
		short neighbourAtoms[]={
				1,
				1,
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				1,
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,4,4,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return methylene group
	 */
	double getMethyleneCount() {
		// Carbon with 3 real bonds, two of them to 1-bond hydrogens.
		short neighbourAtoms[]={
				1,
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return Nitro group count
	 */
	double getNitroCount() {
		// Nitrogen with 3 real bonds bearing two 1-bond oxygens and one further neighbour.
		short neighbourAtoms[]={
				8,
				8,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(7,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return Nitroso group count
	 */
	double getNitrosoCount() {
		// Nitrogen with 2 real bonds bearing a 1-bond oxygen and one further neighbour.
		short neighbourAtoms[]={
				8,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(7,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return organic acid: the COOH functional group.
	 */
	double getCOOHCount() {
		// Oxygen with 2 real bonds to a carbonyl carbon and a 1-bond hydrogen; the 3 beside the
		// carbonyl code is ignored by atomMatches, so this matches the same oxygens as
		// getCarboxylCount.
		short neighbourAtoms[]={
				GCOUNT_ATOM_CO,
				1
		};
		short neighbourBonds[]={
				3,
				1
		};
		return getSimpleGroupCount(8,2,2,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return Amide group count.
	 */
	double getAmideCount() {
		// Carbon with 3 real bonds bearing a 1-bond oxygen, a nitrogen with at least one hydrogen
		// by getHydrogenCount, and any third neighbour; the N-H code ignores its bond code of 3.
		short neighbourAtoms[]={
				8,
				GCOUNT_ATOM_NH,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds[]={
				1,
				3,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return Aldehyde group count
	 */
	double getAldehydeCount() {
		// Carbon with 3 real bonds bearing a 1-bond oxygen, a 1-bond hydrogen and a carbon.
		short neighbourAtoms[]={
				8,
				1,
				6
		};
		short neighbourBonds[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * Counts primary amine nitrogens (NH2 and NH3+), excluding those
	 * bonded to a carbonyl carbon.
	 *
	 * @return number of primary amine nitrogens.
	 */
	double getAmineCount() {
		// Three-bond nitrogens with at least two hydrogens, minus those whose third neighbour is a
		// carbonyl carbon. Then four-bond nitrogens with at least three hydrogens are added, again
		// minus those on a carbonyl carbon. Methylamine's nitrogen gives 1 - 0 + 0 - 0 = 1.
		short neighbourAtoms11[]={
				1,
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds11[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		double returnValue= getSimpleGroupCount(7,3,3,neighbourAtoms11,neighbourBonds11);

		short neighbourAtoms12[]={
				1,
				1,
				GCOUNT_ATOM_CO
		};
		short neighbourBonds12[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		// The hydrogen codes come before the carbonyl code, so the greedy matcher assigns both
		// hydrogens first and only the remaining bond is tested against the carbonyl code.
		double cONh2count= getSimpleGroupCount(7,3,3,neighbourAtoms12,neighbourBonds12);
		returnValue = returnValue - cONh2count;

		short neighbourAtoms21[]={
				1,
				1,
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds21[]={
				1,
				1,
				1,
				GCOUNT_BOND_ANY
		};
		// The four-bond nitrogen with three hydrogens is counted in its own pass, because the
		// three-bond patterns above require exactly 3 real bonds on the nitrogen.
		double nh3plus_count= getSimpleGroupCount(7,4,4,neighbourAtoms21,neighbourBonds21);

		short neighbourAtoms22[]={
				1,
				1,
				1,
				GCOUNT_ATOM_CO
		};
		short neighbourBonds22[]={
				1,
				1,
				1,
				GCOUNT_BOND_ANY
		};
		double cONh3plus_count= getSimpleGroupCount(7,4,4,neighbourAtoms22,neighbourBonds22);

		returnValue = returnValue +nh3plus_count - cONh3plus_count;
		return returnValue;
	}

	/**
	 * Counts secondary amine nitrogens (NH and NH2+).
	 *
	 * @return count of secondary amine nitrogens.
	 */
	double getAmine2Count() {
		// At least one hydrogen minus at least two leaves three-bond nitrogens with exactly one
		// hydrogen. At least two minus at least three does the same for four-bond nitrogens with
		// exactly two. Dimethylamine's nitrogen counts 1 in the first pattern and 0 in the second,
		// giving 1.
		short neighbourAtoms1[]={
				1,
				GCOUNT_ATOM_ANY,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds1[]={
				1,
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		double returnValue=getSimpleGroupCount(7,3,3,neighbourAtoms1,neighbourBonds1);

		short neighbourAtoms2[]={
				1,
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds2[]={
				1,
				1,
				GCOUNT_BOND_ANY
		};
		// Every nitrogen matched here was also matched by the one-hydrogen pattern, so subtracting
		// leaves only the single-hydrogen cases.
		double Nh2count=getSimpleGroupCount(7,3,3,neighbourAtoms2,neighbourBonds2);

		returnValue=returnValue -Nh2count;

		short neighbourAtoms3[]={
				1,
				1,
				GCOUNT_ATOM_ANY,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds3[]={
				1,
				1,
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		// Four-bond nitrogens with at least two hydrogens.
		double Nh2pluscount=getSimpleGroupCount(7,4,4,neighbourAtoms3,neighbourBonds3);

		returnValue=returnValue +Nh2pluscount;

		short neighbourAtoms4[]={
				1,
				1,
				1,
				GCOUNT_ATOM_ANY
		};
		short neighbourBonds4[]={
				1,
				1,
				1,
				GCOUNT_BOND_ANY
		};
		// Subtracting the three-hydrogen cases from the previous term leaves four-bond nitrogens
		// with exactly two hydrogens.
		double Nh3pluscount=getSimpleGroupCount(7,4,4,neighbourAtoms4,neighbourBonds4);

		returnValue=returnValue -Nh3pluscount;

		return returnValue;
	}

	/**
	 * @return Urethane count
	 */
	double getUrethaneCount() {
		// Carbon with 3 real bonds bearing a 1-bond oxygen, a 2-bond oxygen and a nitrogen with
		// hydrogen.
		short neighbourAtoms[]={
				8,
				8,
				GCOUNT_ATOM_NH
		};
		short neighbourBonds[]={
				1,
				2,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	 * @return Urea count
	 */
	double getUreaCount() {
		// Carbon with 3 real bonds bearing a 1-bond oxygen and two nitrogens that each carry
		// hydrogen.
		short neighbourAtoms[]={
				8,
				GCOUNT_ATOM_NH,
				GCOUNT_ATOM_NH
		};
		short neighbourBonds[]={
				1,
				GCOUNT_BOND_ANY,
				GCOUNT_BOND_ANY
		};
		return getSimpleGroupCount(6,3,3,neighbourAtoms,neighbourBonds);
	}

	/**
	Returns number of bonds in the molecule of the type requested.
	@param theBondType Type of bond to be searched for.
	@return Integer value.
	*/
	int getBondCount(NameID theBondType) {
		// Each bond is counted once from its lower-id atom, matched on getAromaticBondType. Then
		// the m_originalBonds tally for that type is added, which is 0 unless
		// flagAromaticRingBonds has run since the last setup.
		int returnCode= 0;

		IDSampleProperty idProperty=atoms.getIDProperty();
		for (int iAtom= 0; iAtom < itsSample.getAtomCount(); iAtom++) {
			PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
			PartRef iBondPartRef[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
			for (short iBond=0; iBond<iBondPartRef.length; iBond++) {
				PartRef jAtom = bonds.getBondedAtom(iBondPartRef[iBond], iAtomPartRef);
				// Without this id comparison each bond would be counted from both of its atoms and
				// the total would double.
				if (iAtomPartRef.getPartIDasInt() < jAtom.getPartIDasInt()) {
					switch (BondType.getBondTypeAsInt(theBondType)){
						// When the requested type converts to 8, every connected bond is counted
						// whatever its type.
						case 8: // count every bond
							returnCode++;
							break;
						default:
							if (bonds.getAromaticBondType(iBondPartRef[iBond]) == theBondType) {
								returnCode++;
							}
					}
				}
			}
		}

		// getOriginalBonds adds something only for Single, Double and Triple; any other type adds
		// 0.
		returnCode += getOriginalBonds(theBondType);

		return returnCode;
	}



    /**
     * Collects into returnList theAtom1, theAtom2 and every atom reachable from theAtom2 by a walk
     * that never enters theAtom1. workPath is the walk stack, and bondsChecked holds, per atom
     * index, the next bond to try.
     */
    void getSubstituentAtoms(PartRef theAtom1, PartRef theAtom2, PartRefStack returnList) {

	PartRefStack workPath= new PartRefStack();
	int totalAtoms= itsSample.getAtomCount();
	// These counters are never reset during the walk, so each atom's bonds are tried once overall;
	// every step either advances a counter or pops the stack, which ends the loop.
	int bondsChecked[]= new int[ totalAtoms ];
	for (int i= 0; i < totalAtoms; i++) {
	    bondsChecked[i]= 0;
	}

	// Initialize work area and return lists.
	workPath.clearAll();
	returnList.clearAll();

	// Trace path.
	workPath.push(theAtom2);
	returnList.push(theAtom1);
	returnList.push(theAtom2);
	IDSampleProperty idProperty=atoms.getIDProperty();
	while ( workPath.size() > 0 ) {
	    PartRef firstAtom= workPath.top();
	    int firstAtomIndex= idProperty.IDtoIndex(firstAtom);
	    int jBond= bondsChecked[firstAtomIndex];
		PartRef[] bondPartRefs=connectors.getConnectedObjects(firstAtom, DataDictionary.BONDID);
	    if (jBond < bondPartRefs.length) {
		PartRef kAtom= bonds.getBondedAtom(bondPartRefs[jBond], firstAtom);
		// The match is by reference identity. theAtom1 is never pushed, so the walk cannot pass
		// through it; in a ring it is reached from the far side and only recorded.
		if (kAtom != theAtom1) {
		    if (workPath.push(kAtom) != null) {
			if ( !returnList.contains(kAtom) ) {
			    returnList.push(kAtom);
			}
			bondsChecked[firstAtomIndex]++;
		    }
		    else {
			bondsChecked[firstAtomIndex]++;
		    }
		}
		else {
		    if ( !returnList.contains(kAtom) ) {
			returnList.push(kAtom);
		    }
		    bondsChecked[firstAtomIndex]++;
		}
	    }
	    else {
		// The top atom has no untried bonds left, so the walk backs up to the atom below it.
		workPath.pop();
	    }
	}

	bondsChecked= null;

   }

    /**
     * Counts atoms whose atomic number and real-bond count match the key codes and whose
     * neighbours cover theNeighbourAtomCodes and theNeighbourBondCodes one to one. The matching is
     * greedy, so specific codes must come before the wildcards.
     */
    int getSimpleGroupCount(int theKeyAtomCode, int theKeyBondCode, int theNeighbourCount,
		short[] theNeighbourAtomCodes, short[] theNeighbourBondCodes)
    {
	int returnCount= 0;

	IDSampleProperty idProperty=atoms.getIDProperty();
	for (int iAtom= 0; iAtom < itsSample.getAtomCount(); iAtom++) {
	    PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
	    // The key atom code is an atomic number; its bond code is compared with realBondCount
	    // through atomMatches.
	    if (atomMatches(iAtomPartRef, theKeyAtomCode, theKeyBondCode) ) {
		PartRef bondPartRefs[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
		int bondCount= bondPartRefs.length;
		if (bondCount >= theNeighbourCount) {
		    short matchedAtoms= 0;
		    // Flags indexed by the key atom's bond position, so that no bond satisfies two pattern
		    // entries.
		    boolean neighbourUsed[]= new boolean[20];
		    for (short iBond= 0; iBond < bondCount; iBond++) {
			neighbourUsed[iBond]= false;
		    }
		    // Each pattern entry takes the first unused real bond whose atom matches. For a key
		    // carbon with neighbours C, O and the pattern {ANY, 8}, ANY takes C and 8 takes O;
		    // with {8, ANY} the result is the same, but a wildcard placed first could take a bond
		    // a later specific code needed.
		    for (short iNeighbour= 0; iNeighbour < theNeighbourCount; iNeighbour++) {
			for (short iBond= 0; iBond < bondCount; iBond++) {
			    PartRef iBondPartRef= bondPartRefs[iBond];
			    if (realBond(bonds.getAromaticBondType(iBondPartRef))) {
				if ( !neighbourUsed[iBond] ) {
				    PartRef jAtomPartRef= bonds.getBondedAtom(iBondPartRef, iAtomPartRef);
				    if (atomMatches(jAtomPartRef, theNeighbourAtomCodes[iNeighbour], theNeighbourBondCodes[iNeighbour])) {
					neighbourUsed[iBond]= true;
					matchedAtoms++;
					break;
				    }
				}
			    }
			}
		    }
		    // The atom counts only if every pattern entry found its own bond; extra bonds beyond
		    // the pattern are allowed only if the key bond code permitted them.
		    if (matchedAtoms == theNeighbourCount) {
			returnCount++;
		    }
		}
	    }
	}
	return(returnCount);
    }

    /**
     * Invalid or missing data gives MGRAPH_ATOM_UNKNOWN rather than an exception.
     */
    int getAtomType(PartRef theAtom) {

	int theAtomIndex = idProperty.IDtoIndex(theAtom);
	if ( itsSample == null || itsAtomInfo == null ) {
	    return(MGRAPH_ATOM_TYPE.MGRAPH_ATOM_UNKNOWN);
	}
	if ( theAtomIndex < 0 || theAtomIndex >= itsSample.getAtomCount() ) {
	    return(MGRAPH_ATOM_TYPE.MGRAPH_ATOM_UNKNOWN);
	}
	return(itsAtomInfo[theAtomIndex].atom_type);
    }


    /**
     * Tests one atom against an atom code and a bond code. The special negative codes are decided
     * first and return without reading theBondCode; otherwise the atomic number must equal the
     * code and the real-bond count must equal the bond code, each check skipped for its ANY value.
     */
    boolean atomMatches(PartRef theAtomPartRef, int theAtomCode, int theBondCode) {
		IDSampleProperty idProperty=atoms.getIDProperty();
		// Accepts an atom typed aromatic carbon or sp3 carbon in itsAtomInfo, whatever its element
		// reading.
		if (theAtomCode == GCOUNT_ATOM_CSP3_OR_CAR) {
			int atomIndex= idProperty.IDtoIndex(theAtomPartRef);
			return itsAtomInfo[atomIndex].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CAR
					|| itsAtomInfo[atomIndex].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP3;
		}
		// Uses the hydrogen count reported by the atoms table.
		if (theAtomCode == GCOUNT_ATOM_NH) {
			return atoms.getAtomicNumber(theAtomPartRef) == 7 && atoms.getHydrogenCount(theAtomPartRef) > 0;
		}
		if (theAtomCode == GCOUNT_ATOM_N_NOH) {
			return atoms.getAtomicNumber(theAtomPartRef) == 7 && atoms.getHydrogenCount(theAtomPartRef) == 0;
		}
		else if (theAtomCode == GCOUNT_ATOM_CO) {
			// A carbonyl carbon here is any carbon with a real bond to an oxygen typed
			// MGRAPH_ATOM_OSP2, so the result depends on assignCosmicTypes having run.
			if (atoms.getAtomicNumber(theAtomPartRef) != 6)
				return false;
			PartRef[] bondPartRefs = connectors.getConnectedObjects(theAtomPartRef, DataDictionary.BONDID);
			for (short iBond = 0; iBond < bondPartRefs.length; iBond++) {
				if (realBond(bonds.getAromaticBondType(bondPartRefs[iBond]))) {
					PartRef jAtom = bonds.getBondedAtom(bondPartRefs[iBond], theAtomPartRef);
					if (atoms.getAtomicNumber(jAtom) == 8
							&& itsAtomInfo[idProperty.IDtoIndex(jAtom)].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP2) {
						return true;
					}
				}
			}
			return false;
		}
		//Any atom except the C of a [C(=O)OH] group and an S bearing three or more oxygens
		else if (theAtomCode == GCOUNT_ATOM_NOTACID) {
			PartRef bondPartRefs2[] = connectors.getConnectedObjects(theAtomPartRef, DataDictionary.BONDID);
			// A carbon with 3 connected bonds is rejected when it has both a 1-bond oxygen and a
			// 2-bond oxygen; these oxygen bond counts include every connected bond, not only real
			// ones.
			if (atoms.getAtomicNumber(theAtomPartRef) == 6 && bondPartRefs2.length == 3) {
				boolean found1 = false, found2 = false;  //Carboxyl contains -OH and =O at the same time
				for (short iBond = 0; iBond < bondPartRefs2.length; iBond++) {
					if (realBond(bonds.getAromaticBondType(bondPartRefs2[iBond]))) {
						PartRef jAtom = bonds.getBondedAtom(bondPartRefs2[iBond], theAtomPartRef);
						if (atoms.getAtomicNumber(jAtom) == 8) {
							PartRef jBondPartRefs2[] = connectors.getConnectedObjects(jAtom, DataDictionary.BONDID);
							if (jBondPartRefs2.length == 1)
								found1 = true;
							else if (jBondPartRefs2.length == 2)
								found2 = true;
						}
					}
				}
				if (found1 && found2)
					return false;
			}
			else if (atoms.getAtomicNumber(theAtomPartRef) == 16 && bondPartRefs2.length == 4 ) {
				short nOxygen=0;
				for (short iBond = 0; iBond < bondPartRefs2.length; iBond++) {
					if (realBond(bonds.getAromaticBondType(bondPartRefs2[iBond]))) {
						PartRef jAtom = bonds.getBondedAtom(bondPartRefs2[iBond], theAtomPartRef);
						if(atoms.getAtomicNumber(jAtom) == 8)
							nOxygen++;
					}
				}
				if(nOxygen >= 3)
					return false; //Sulfone or sulfonamide or ester of sulfuric acid
			}
			return true;
		}
		//Carbon that is not a carbonyl carbon
		else if (theAtomCode == GCOUNT_ATOM_C_NOT_CO) {
			// Accepts any carbon that fails the carbonyl test; passing theBondCode on has no
			// effect because that test ignores it.
			if (atoms.getAtomicNumber(theAtomPartRef) != 6)
				return false;
			if (atomMatches(theAtomPartRef, GCOUNT_ATOM_CO, theBondCode))
				return false;
			return true;
		}
		// Ordinary codes: compare the atomic number unless the code is GCOUNT_ATOM_ANY.
		if (theAtomCode != GCOUNT_ATOM_ANY && atoms.getAtomicNumber(theAtomPartRef) != theAtomCode)
			return(false);
		// The bond code counts real bonds only, as computed by realBondCount.
		if (theBondCode != GCOUNT_BOND_ANY && realBondCount(theAtomPartRef) != theBondCode)
			return(false);
		return true;
	}


    /**
     * Resets each atom to MGRAPH_ATOM_UNKNOWN and types it from element and real-bond count, then
     * runs four refining passes. The passes run in order, and each later pass reads types the
     * earlier ones set. Elements or bond counts with no case keep MGRAPH_ATOM_UNKNOWN.
     */
    void assignCosmicTypes() {

	if ( itsSample == null || itsAtomInfo == null ) {
	    return;
	}

	int atomCount= itsSample.getAtomCount();
	for (int iAtom= 0; iAtom < atomCount; iAtom++) {
	    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_UNKNOWN;
		PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
		// Only real bonds count, so bonds of other types do not raise the count that picks the
		// hybridisation.
		short nBond= (short) realBondCount(iAtomPartRef);
	    switch (atoms.getAtomicNumber(iAtomPartRef)) {
		case 6:
		    switch (nBond) {
			case 2:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP1;
			    break;
			case 3:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP2;
			    break;
			case 4:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP3;
			    break;
		    }
		    break;
		case 7:
		    switch (nBond) {
			case 1:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP1;
			    break;
			case 2:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2;
			    break;
			case 3:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP3;
			    break;
			case 4:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP3PLUS;
			    break;
		    }
		    break;
		case 8:
		    switch (nBond) {
			case 1:
			    // Find the neighbour of the O atom and compare
			    // it with P to check if it's a phosphoric acid
			    PartRef iBondPartRefs[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
			    // The neighbour is taken from the first connected bond, and an oxygen on
			    // phosphorus gets its own type.
			    PartRef jAtomPartRef= bonds.getBondedAtom(iBondPartRefs[0], iAtomPartRef);
			    if (atoms.getAtomicNumber(jAtomPartRef) == 15) {
				itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP2PH;
			    }
			    else {
				itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP2;
			    }
			    break;
			case 2:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP3;
			    break;
		    }
		    break;
		// Phosphorus gets MGRAPH_ATOM_P for any bond count.
		case 15:	// Suppose it is always sp3.
		    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_P;
		    break;
		case 16:
		    switch (nBond) {
			case 1:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SSP2;
			    break;
			case 2:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SSP3;
			    break;
			case 3:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SPLUS;
			    break;
			case 4:
			    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SPLUS2;
			    break;
		    }
		    break;
		case 1:
		    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_H;
		    break;
		case 35:
		    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_BR;
		    break;
		case 53:
		    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_I;
		    break;
		case 17:
		    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CL;
		    break;
		case 9:
		    itsAtomInfo[iAtom].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_F;
		    break;
	    }
	}
	// An sp3 nitrogen bonded to an sp2 carbon, sp2 nitrogen, sp2 oxygen, sp2 sulfur or either
	// charged sulfur type becomes MGRAPH_ATOM_NTRI. This pass must run before the oxygen pass,
	// which looks for NTRI neighbours.
	for (int iAtom= 0; iAtom < atomCount; iAtom++) {
	    if (itsAtomInfo[iAtom].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP3) {
		PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
		PartRef iBondPartRefs[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
		for (int iBond= 0; iBond < iBondPartRefs.length; iBond++) {
		    PartRef jAtomPartRef= bonds.getBondedAtom(iBondPartRefs[iBond], iAtomPartRef);
		    int jAtom = idProperty.IDtoIndex(jAtomPartRef);
		    int jType= itsAtomInfo[ jAtom ].atom_type;
		    if (jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP2
		     || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2
		     || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP2
		     || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SSP2
		     || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SPLUS
		     || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SPLUS2) {
			itsAtomInfo[ iAtom ].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NTRI;
			break;
		    }
		}
	    }
	}
	// A one-bond oxygen next to an NTRI nitrogen becomes MGRAPH_ATOM_OSP23, and one next to a
	// three- or four-bond sulfur becomes MGRAPH_ATOM_OSP3MINUS; the first matching neighbour
	// decides.
	for (int iAtom= 0; iAtom < atomCount; iAtom++) {
	    if (itsAtomInfo[iAtom].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP2) {
		PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
		PartRef iBondPartRefs[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
		for (int iBond= 0; iBond < iBondPartRefs.length; iBond++) {
		    PartRef jAtomPartRef= bonds.getBondedAtom(iBondPartRefs[iBond], iAtomPartRef);
		    int jAtom = idProperty.IDtoIndex(jAtomPartRef);
		    int jType= itsAtomInfo[ jAtom ].atom_type;
		    if (jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NTRI){
			itsAtomInfo[ iAtom ].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP23;
			break;
		    }
		    if (jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SPLUS
		     || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SPLUS2){
			itsAtomInfo[ iAtom ].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP3MINUS;
			break;
		    }
		}
	    }
	}
	// A two-bond nitrogen whose two neighbours are both sp2 or sp1 nitrogens becomes sp1. In a
	// chain R-N-N-N where the middle nitrogen has 2 bonds and the end one has 1, only the middle
	// nitrogen has two such neighbours and changes.
	for (int iAtom= 0; iAtom < atomCount; iAtom++) {
	    if (itsAtomInfo[iAtom].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2) {
		short nAzideBonds= 0;
		PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
		PartRef iBondPartRefs[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
		for (int iBond= 0; iBond < iBondPartRefs.length; iBond++) {
		    PartRef jAtomPartRef= bonds.getBondedAtom(iBondPartRefs[iBond], iAtomPartRef);
		    int jAtom = idProperty.IDtoIndex(jAtomPartRef);
		    int jType= itsAtomInfo[ jAtom ].atom_type;
		    if (jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2 || jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP1){
			nAzideBonds++;
		    }
		}
		if (nAzideBonds == 2) {
		    itsAtomInfo[ iAtom ].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP1;
		}
	    }
	}
	// Any two-bond nitrogen left next to an sp1 nitrogen becomes MGRAPH_ATOM_NN2; in the chain
	// above that is the nitrogen bonded to R.
	for (int iAtom= 0; iAtom < atomCount; iAtom++) {
	    if (itsAtomInfo[iAtom].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2) {
		PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
		PartRef iBondPartRefs[] = connectors.getConnectedObjects(iAtomPartRef, DataDictionary.BONDID);
		for (int iBond= 0; iBond < iBondPartRefs.length; iBond++) {
		    PartRef jAtomPartRef= bonds.getBondedAtom(iBondPartRefs[iBond], iAtomPartRef);
		    int jAtom = idProperty.IDtoIndex(jAtomPartRef);
		    int jType= itsAtomInfo[ jAtom ].atom_type;
		    if (jType == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP1){
			itsAtomInfo[ iAtom ].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NN2;
		    }
		}
	    }
	}
    }


    /**
     * Repeatedly prunes atoms that cannot lie on a cycle and picks a start atom. It then
     * enumerates, depth-first, every simple cycle of at most 24 atoms through that start and
     * retires the start once its cycles are exhausted. Afterwards super rings are removed, atoms
     * are retyped, and aromaticity and floppy sections are set. The order matters: floppy lengths
     * read the final ring membership.
     */
    boolean makeRingList() {

	if ( itsSample == null || itsAtomInfo == null ) {
	    return(false);
	}

	int atomCount= itsSample.getAtomCount();
	boolean isCandidate[]= new boolean[ atomCount ];
	int bondsChecked[]= new int[ atomCount ];
	int i;
	IDSampleProperty idProperty=atoms.getIDProperty();
	for (i= 0; i < atomCount; i++) {
	    isCandidate[i]= true;
	}

	PartRefStack workRing= new PartRefStack();
	while ( true ) {
	    // Pruning again after each retired start removes atoms left on dangling chains by that
	    // retirement.
	    removeNonCandidates(isCandidate);
	    PartRef iStartAtom= null;
	    // iStartAtom ends as the last candidate with more than one candidate bond, or the first
	    // candidate when none has more than one; null means no cycles remain.
	    for (i= 0; i < atomCount; i++) {
		if ( isCandidate[i] ) {
			PartRef iAtomPartRef = idProperty.getPartRef(i);
		    if (candidateBonds(iAtomPartRef, isCandidate) > 1 || iStartAtom == null) {
			iStartAtom= iAtomPartRef;
		    }
		}
	    }
	    if ( iStartAtom == null ) {
		break;
	    }
	    // bondsChecked holds, per atom, the index of the next candidate neighbour to try, as
	    // understood by bondedCandidate.
	    for (i= 0; i < atomCount; i++) {
		bondsChecked[i]= 0;
	    }

	    workRing.clearAll();
	    workRing.push(iStartAtom);

	    while ( true ) {
		PartRef nextAtom= workRing.top();
		int nextAtomIndex= idProperty.IDtoIndex(nextAtom);
		int nextBond= bondsChecked[nextAtomIndex];
		// Backtrack when the path is over the size limit or the top atom has tried all its
		// candidate neighbours. The parent's counter advances past the atom just left, and that
		// atom's counter resets so it can be explored again on a different path.
		if (workRing.size() > MGRAPH_MAX_RINGSIZE || nextBond >= candidateBonds(nextAtom, isCandidate)) {
		    if (workRing.size() > 1) {
			workRing.pop();
			bondsChecked[ idProperty.IDtoIndex(workRing.top()) ] += 1;
		    	bondsChecked[nextAtomIndex]= 0;
		    }
		    else {
			// Every cycle through the start has been found, so the start stops being a candidate
			// and the outer loop picks a new one.
			isCandidate[idProperty.IDtoIndex(iStartAtom)]= false;
			break;
		    }
		}
		else {
		    PartRef toAtom= bondedCandidate(nextAtom, nextBond, isCandidate);
		    // The same cycle is met twice, once in each direction; requiring the second path
		    // atom's id to be lower than the last one's keeps exactly one. A path of 2 atoms
		    // returning to the start would be a single bond, not a ring.
		    if (toAtom == iStartAtom && workRing.size() > 2 && workRing.get(1).getPartIDasInt() < workRing.top().getPartIDasInt()) {
			storeRing(workRing);
			bondsChecked[ idProperty.IDtoIndex(workRing.top()) ] += 1;
			// storeRing keeps the stack itself as the ring's atom list, so a new stack is needed.
			// The path restarts at the start atom, but the retained counters replay the same walk
			// to where it stopped.
			workRing= new PartRefStack();
			workRing.push(iStartAtom);
		    }
		    else if (workRing.contains(toAtom)) {
			// The neighbour is already on the path, so that bond would close a cycle not through
			// the start; it is skipped.
			bondsChecked[ idProperty.IDtoIndex(workRing.top()) ] += 1;
		    }
		    else {
			workRing.push(toAtom);
		    }
		}
	    }
	}

	isCandidate= null;
	bondsChecked= null;

	// Super rings must go before aromaticity and floppy sections are worked out, so that
	// enveloping rings neither get flagged nor raise the in-ring counts of bonds.
	removeSuperRings();
	// Retypes every atom from scratch so that findAromatics reads the plain bond-count types.
	assignCosmicTypes();
	findAromatics();
	detectFloppySections();

	//Now we can correct atom type to aromatic if some aromatic rings have sp2 atoms
	MGRAPH_RING_RECORD checkRing= itsFirstRing;
	// Runs after findAromatics, so MGRAPH_ATOM_CAR never takes part in the aromaticity test of
	// this pass; findAromatics does accept it.
	while ( checkRing != null ) {
		if ( checkRing.isAromatic ) {
			for (i= 0; i < checkRing.atomList.size(); i++) {
				PartRef jAtom= checkRing.atomList.get(i);
				int jAtomIndex=idProperty.IDtoIndex(jAtom);
				if (itsAtomInfo[ jAtomIndex ].atom_type == MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP2)
					itsAtomInfo[ jAtomIndex ].atom_type= MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CAR;
			}
		}
		checkRing = checkRing.nextRing;
	}
	return(true);
    }

    /**
     * Repeats until a full pass deletes nothing. An atom with no candidate bonds is dropped. An
     * atom with one starts a walk along its chain, dropping each atom that has a single candidate
     * bond until an atom with two or more remains, so a whole side chain goes in one step.
     */
    void removeNonCandidates(boolean[] isCandidate) {
	boolean atomDeleted= true;
	while ( atomDeleted ) {
	    atomDeleted= false;
	    for (int iAtom= 0; iAtom < itsSample.getAtomCount(); iAtom++) {
		if ( isCandidate[iAtom] ) {
		    PartRef iAtomPartRef=idProperty.getPartRef(iAtom);
		    short bondCount= candidateBonds(iAtomPartRef, isCandidate);
		    if (bondCount == 0) {
			isCandidate[ iAtom ]= false;
			atomDeleted= true;
		    }
		    else {
			if (bondCount == 1) {
			    PartRef jAtom= iAtomPartRef;
			    // The neighbour is fetched before the current atom is dropped, because dropping it
			    // lowers the neighbour's candidate count, which the loop then rechecks.
			    while (candidateBonds(jAtom, isCandidate) == 1) {
				PartRef kAtom= bondedCandidate(jAtom, 0, isCandidate);
				isCandidate[ idProperty.IDtoIndex(jAtom) ]= false;
				jAtom= kAtom;
				atomDeleted= true;
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Uses the neighbour map built in setUpStructure; an atom with no entry has 0 candidate bonds.
     */
    short candidateBonds(PartRef  iCandidateAtom, boolean[] isCandidate) {
	short returnCode= 0;

	AtomBondPairList atomBondPairList=atomNeighbors.get(iCandidateAtom);
	if(atomBondPairList!=null){
		for(int n=atomBondPairList.size(),i=0;i<n;i++){
			AtomBondPair atomBondPair=atomBondPairList.get(i);
			PartRef toAtom=atomBondPair.getAtomPartRef();
			PartRef bond=atomBondPair.getBondPartRef();

			int toAtomIndex=idProperty.IDtoIndex(toAtom);
			if (isCandidate[toAtomIndex]) {
				// Neighbours reached through a bond type that realBond rejects are not counted.
				if (realBond(bonds.getAromaticBondType(bond))) {
		    		returnCode++;
				}
	    	}
	    }
	}

	return(returnCode);
    }

    /**
     * Returns the candidate neighbour at 0-based position nBond among candidate neighbours, in the
     * connector table's bond order, or null when there are fewer. With candidate neighbours A and
     * B, nBond 1 gives B.
     */
    PartRef bondedCandidate(PartRef
						  iCandidateAtom, int nBond,
		boolean[] isCandidate)
    {
	short count= 0;
	PartRef bondPartRefs[] = connectors.getConnectedObjects(iCandidateAtom, DataDictionary.BONDID);
	for (short iBond= 0; iBond < bondPartRefs.length; iBond++) {
	    PartRef toAtom= bonds.getBondedAtom(bondPartRefs[iBond], iCandidateAtom);
		int toAtomIndex=idProperty.IDtoIndex(toAtom);
		// A negative index from IDtoIndex is treated as a non-candidate.
		if (toAtomIndex>=0&&isCandidate[toAtomIndex]) {
		count++;
	    }
	    if (count > nBond) {
		return(toAtom);
	    }
	}
	return(null);
    }

    /**
     * Takes ownership of theAtomList; the caller must not reuse it, which is why makeRingList
     * starts a new stack after each call.
     */
    boolean storeRing(PartRefStack theAtomList) {
	MGRAPH_RING_RECORD addedRing= new MGRAPH_RING_RECORD();
	addedRing.atomList= theAtomList;
	addedRing.bondList = new PartRefStack();
	for (int i = 0; i < theAtomList.size(); i++){
		PartRef atom1Ref = theAtomList.get(i),
				atom2Ref = (i < theAtomList.size()-1)? theAtomList.get(i+1)
						: theAtomList.get(0);
		// The last pass pairs the final atom with the first, so the closing bond is stored last.
		PartRef bondRef = bonds.getBondBetween(atom1Ref, atom2Ref);
		if(bondRef != null){
			addedRing.bondList.push(bondRef);
		} else {
			m_log.warn("Cound not locate bond between " + atom1Ref + " and " + atom2Ref
				); }
	}
	addedRing.isAromatic= false;
	addedRing.nextRing= null;
	addedRing.prevRing= null;

	if ( itsFirstRing == null ) {
	    itsFirstRing= addedRing;
	    itsLastRing= addedRing;
	}
	else {
	    MGRAPH_RING_RECORD workRing= itsFirstRing;
	    MGRAPH_RING_RECORD lastRing= null;
	    // Walks past every ring of the same or smaller size, so a new ring goes after existing
	    // rings of equal size and the list stays in ascending size.
	    while (workRing != null && workRing.atomList.size() <= addedRing.atomList.size()) {
		lastRing = workRing;
		workRing= workRing.nextRing;
	    }
	    // No existing ring is smaller or equal, so the new ring becomes the head.
	    if (lastRing == null) {
		addedRing.nextRing= itsFirstRing;
		itsFirstRing.prevRing= addedRing;
		itsFirstRing= addedRing;
	    }
	    else {
		addedRing.nextRing= lastRing.nextRing;
		addedRing.prevRing= lastRing;
		lastRing.nextRing= addedRing;
		if (addedRing.nextRing == null) {
		    itsLastRing= addedRing;
		}
		else {
		    addedRing.nextRing.prevRing= addedRing;
		}
	    }
	}
	itsRingCount++;
	return(true);
    }

    /**
     * Walks from the largest ring toward the head. A ring is removed when each edge checked has
     * both atoms inside some earlier ring of a different size. For naphthalene the 10-atom outline
     * is removed because each of its edges lies in one of the two six-rings. The head ring is
     * never tested, and an empty list ends at once because both ends are null.
     */
    void removeSuperRings() {
	MGRAPH_RING_RECORD workRing= itsLastRing;
	while ( workRing != itsFirstRing ) {
	    PartRef jAtom1, jAtom2;
	    boolean pairFound;
	    boolean isSuper= true;
	    int ringSize= workRing.atomList.size();
	    // Edges are checked as pairs of position i with i-1, with position 0 paired to the last
	    // atom, stopping one short of the ring size.
	    for (short i= 0; i < ringSize-1; i++) {
		jAtom1= workRing.atomList.get(i);
		if (i == 0) {
		    jAtom2= workRing.atomList.get(ringSize-1);
		}
		else {
		    jAtom2= workRing.atomList.get(i-1);
		}
		pairFound= false;
		MGRAPH_RING_RECORD smallRing= itsFirstRing;
		while ( smallRing != workRing ) {
		    // Rings of equal size are skipped, so one ring cannot make another of the same size a
		    // super ring.
		    if (smallRing.atomList.size() != ringSize && smallRing.atomList.contains(jAtom1)
		     && smallRing.atomList.contains(jAtom2)) {
			pairFound= true;
			break;
		    }
		    smallRing= smallRing.nextRing;
		}
		if ( !pairFound ) {
		    isSuper= false;
		    break;
		}
	    }
	    // The predecessor is saved before any unlinking so the walk can continue toward the head.
	    MGRAPH_RING_RECORD nextWorkRing= workRing.prevRing;
	    // prevRing cannot be null here because the head ring is never tested.
	    if ( isSuper ) {
		itsRingCount--;
		MGRAPH_RING_RECORD prevRing= workRing.prevRing;
		MGRAPH_RING_RECORD nextRing= workRing.nextRing;
		if ( nextRing == null ) {
		    itsLastRing= prevRing;
		    prevRing.nextRing= null;
		}
		else {
		    prevRing.nextRing= nextRing;
		    nextRing.prevRing= prevRing;
		}
		workRing= null;
	    }
	    workRing= nextWorkRing;
	}

    }

    /**
     * Sums pi electrons over each ring's atom types and flags the ring aromatic when the sum is
     * 4n+2. An atom of any other type rules the ring out.
     */
    void findAromatics() {

	IDSampleProperty idProperty=atoms.getIDProperty();
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	while ( workRing != null ) {
	    workRing.isAromatic= false;
	    short nPiElectrons= 0;
	    boolean mayBeAromatic= true;
	    for (short iAtom= 0; iAtom < workRing.atomList.size() && mayBeAromatic; iAtom++) {
		PartRef jAtom= workRing.atomList.get(iAtom);
		int jAtomIndex=idProperty.IDtoIndex(jAtom);
		// sp2 or aromatic carbon and sp2 nitrogen add 1, while two-bond oxygen, NTRI nitrogen and
		// two-bond sulfur add 2. Pyrrole with explicit hydrogens has four sp2 carbons and an NTRI
		// nitrogen, giving 4 + 2 = 6.
		switch (itsAtomInfo[ jAtomIndex ].atom_type) {
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CSP2:
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_CAR:
			nPiElectrons++;
			break;
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2:
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NSP2PLUS:
			nPiElectrons++;
			break;
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_OSP3:
			nPiElectrons += 2;
			break;
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_NTRI:
			nPiElectrons += 2;
			break;
		    case MGRAPH_ATOM_TYPE.MGRAPH_ATOM_SSP3:
			nPiElectrons += 2;
			break;
		    default:
			mayBeAromatic= false;
			break;
		}
	    }
	    if (mayBeAromatic && nPiElectrons > 0) {
		// Integer division turns the 4n+2 test into arithmetic. For 6, (6-2)/4 = 1 and 4*1+2 = 6,
		// so the ring is aromatic. For 4, (4-2)/4 = 0 and 4*0+2 = 2, which differs from 4, so it
		// is not.
		int iTest= (nPiElectrons-2)/4;
		if (4*iTest+2 == nPiElectrons) {
		    workRing.isAromatic= true;
		}
	    }
	    workRing= workRing.nextRing;
	}

    }


	/**
	 * Must run after removeSuperRings, because a bond's floppiness depends on how many remaining
	 * rings contain it.
	 */
	private void detectFloppySections() {
		MGRAPH_RING_RECORD workRing= itsFirstRing;
		while ( workRing != null ) {
			workRing.longestFloppySection = getFloppySectionLength(workRing);
			workRing = workRing.nextRing;
		}
	}

	/**
	 * A bond is floppy when its type is Single and it lies in exactly one ring. The result is the
	 * longest run of consecutive floppy bonds around the ring, or the whole ring size when every
	 * bond is floppy.
	 */
	private int getFloppySectionLength(MGRAPH_RING_RECORD ring) {
		int longestLength = 0;
		PartRefStack bondList = ring.bondList;
		int firstNonFloppy = -1;
		//Find non-floppy bond
		for (int i = 0; i < bondList.size(); i++) {
			PartRef bondRef = bondList.get(i);
			// A bond is not floppy if it is not a single bond
			// or if it belongs to more than 1 ring
			if( bonds.getBondType(bondRef) != BondType.Single || getInRingCount(bondRef) >1) {
				firstNonFloppy = i;
				break;
			}
		}
		// With no fixed bond, the run would wrap around the ring, so the ring size is used
		// directly.
		if(firstNonFloppy < 0) {
			//All bonds are floppy - no non-floppy bond was found, return the ring size
			longestLength = bondList.size();
		} else {
			ArrayList<PartRef> floppySection = new ArrayList();
			// The walk starts just after a non-floppy bond and wraps back to it, so no run is
			// split by the wrap. In a six-ring with only bond 2 non-floppy, the walk visits 3, 4,
			// 5, 0 and 1 and gives 5.
			for (int i = firstNonFloppy + 1 < bondList.size() ? firstNonFloppy + 1 : 0;
				 i != firstNonFloppy;
				 i = (i + 1 < bondList.size()) ? i + 1 : 0) {
				PartRef bondRef = bondList.get(i);
				boolean floppyBond = bonds.getBondType(bondRef) == BondType.Single && getInRingCount(bondRef)==1;
				if (floppySection.size() > 0) {
					if(floppyBond) {
						floppySection.add(bondRef);
					} else {
						//This is a non-floppy bond. Here, the floppy section ends
						longestLength = Math.max(longestLength,floppySection.size());
						floppySection.clear();
					}
				} else {
					if(floppyBond) {
						//This is a floppy bond here; a new section begins
						floppySection.add(bondRef);
					}
				}
			}
			// The last open run ends at the starting non-floppy bond and is measured here.
			longestLength = Math.max(longestLength,floppySection.size());
		}
		return longestLength;
	}

    /**
     * Counts number of shared edges between two rings.
     *
     * @param theRing1
     * @param theRing2
     * @param stopAtFirst
     * @return number of shared edge bonds
     */
    short countSharedEdges(short theRing1, short theRing2, boolean stopAtFirst)
    {
	// Both atom lists are found in one pass over the list; an out-of-range ring number gives 0.
	short returnCount= 0;

	short ringCount= 0;
	PartRefStack ringAtoms1= null, ringAtoms2= null;
	MGRAPH_RING_RECORD workRing= itsFirstRing;
	// theRing1 may equal theRing2, in which case the ring is compared with itself.
	while ( workRing != null ) {
	    if ( ringCount == theRing1 ) {
		ringAtoms1= workRing.atomList;
	    }
	    if ( ringCount == theRing2 ) {
		ringAtoms2= workRing.atomList;
	    }
	    ringCount++;
	    workRing= workRing.nextRing;
	}
	if (ringAtoms1 == null || ringAtoms2 == null) {
	    return(returnCount);
	}
	PartRef jAtom1, jAtom2;
	int ringSize1= ringAtoms1.size();
	int ringSize2= ringAtoms2.size();
	for (short iAtom= 0; iAtom < ringSize1; iAtom++) {
	    jAtom1= ringAtoms1.get(iAtom);
	    jAtom2= ringAtoms1.get((iAtom+1)%ringSize1);
	    // An edge of ring 1 is shared when both atoms appear in ring 2 at neighbouring positions
	    // from search.
	    int pos1In2= ringAtoms2.search(jAtom1);
	    if (pos1In2 >= 0) {
		int pos2In2= ringAtoms2.search(jAtom2);
		if (pos2In2 >= 0) {
		    int iDiff;
		    if (pos1In2 > pos2In2) {
			iDiff= pos1In2-pos2In2;
		    }
		    else {
			iDiff= pos2In2-pos1In2;
		    }
		    // Positions 1 apart are adjacent, and so are the first and last positions, whose
		    // difference is ringSize2-1. In a six-ring, positions 0 and 5 differ by 5 and are
		    // adjacent.
		    if (iDiff == 1 || iDiff == ringSize2-1) {
			returnCount++;
			// Callers that need only a yes or no stop at the first shared edge.
			if ( stopAtFirst ) {
			    return(returnCount);
			}
		    }
		}
	    }
	}

	return(returnCount);
    }

    /**
     * Counts only bonds whose getAromaticBondType passes realBond; this count drives atom typing
     * and every bond code in the group patterns.
     */
    int realBondCount(PartRef iAtom) {

		PartRef iBondPartRef[]= connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
		int nBond= iBondPartRef.length;

		if (nBond == 0)
			return nBond;

		int tBond= 0;
	    for (int iBond= 0; iBond < nBond; iBond++) {
			if (realBond(bonds.getAromaticBondType(iBondPartRef[iBond]))) {
				tBond++;
			}
	    }
	    return(tBond);
    }


	/**
	 * Single, Double, Aromatic and Triple count as real; any other bond type is ignored by ring
	 * finding and group matching.
	 */
	boolean realBond(NameID bType) {
	    return bType == BondType.Single || bType == BondType.Double || bType == BondType.Aromatic || bType == BondType.Triple;
	}


	/**
	 * Entries 0, 1 and 2 tally Single, Double and Triple; any other type, Aromatic included, is
	 * ignored.
	 */
	public void addOriginalBonds(NameID bondType){
		if (bondType == BondType.Single)
			m_originalBonds[0]++;
		else if (bondType == BondType.Double)
			m_originalBonds[1]++;
		else if (bondType == BondType.Triple)
			m_originalBonds[2]++;
	}

	/**
	 * Called by setUpStructure, so each setup starts the tally at zero.
	 */
	public void initOriginalBonds(){
		m_originalBonds =new int[]{0,0,0};

	}

	/**
	 * Returns the tally kept by addOriginalBonds, or 0 for any type other than Single, Double or
	 * Triple.
	 */
	public int getOriginalBonds(NameID bondType)	{
		if (bondType == BondType.Single)
			return m_originalBonds[0];
		else if (bondType == BondType.Double)
			return m_originalBonds[1];
		else if (bondType == BondType.Triple)
			return m_originalBonds[2];
	    else
	    	return 0;
	}

	/**
	 * Returns rings of required size. Each ring is an PartRefStack
	 * of atoms in the ring.
	 * @param ringSize
	 * @return list of the atom lists of the matching rings
	 */
	public ArrayList getRingsOfSize(int ringSize){
		// The stored atom stacks themselves are added, not copies, so changing them changes the
		// ring list. Rings come out in list order, which for one size is their insertion order.
		ArrayList rings = new ArrayList();
		for (MGRAPH_RING_RECORD checkRing = itsFirstRing; checkRing != null; checkRing = checkRing.nextRing ) {
			if (checkRing.atomList.size() == ringSize) {
				rings.add(checkRing.atomList);
			}
		}
		return rings;
	}

}

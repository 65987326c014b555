/*
 * Finds rings among flagged atoms of a chemical sample and uses them to report ring atom lists, to
 * rebuild ring geometry and to mark ring and aromatic bonds. getRings and flattenRing first copy
 * the eligible atoms into a working flag. findRings then builds a neighbor list per atom,
 * repeatedly prunes dead-end atoms and takes off one ring at a time, either assembled from chains
 * between branch atoms by constructARingBetweenNodes and coupleChainsToFormRing or followed as a
 * plain loop. Working chains fill the chains array from the front and saved rings fill it from the
 * back, sharing num_ch_alloc slots. These fields persist between calls, so results must be read
 * right after the search that produced them.
 */
package com.dalvefen.chemistry;

import com.scigress.CACheException;
import com.scigress.chemicalsample.AtomBondPair;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.HotDoubles;
import com.scigress.chemicalsample.HotHexes;
import com.scigress.chemicalsample.HotInts;
import com.scigress.chemicalsample.HotNames;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.RingInfo;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the working state of one ring search in instance fields; every public entry point runs
 * findRings again, which resets that state, so one instance serves one search at a time.
 */
public class RingEngine 
{
	private static Logger m_log = LogManager.getLogger(RingEngine.class);
	
    /**
     * Largest number of bonds a chain or ring may span; paths that would be longer are counted in
     * ch_size_exceeded and not recorded.
     */
    private static int CHSIZE = 24;
    
    /**
     * numberOfChains counts node-to-node chains at the front of chains, and numberOfRings counts
     * saved rings at its back; together they may not pass num_ch_alloc.
     */
    int numberOfChains;
    int numberOfRings;
    // adjacency list of the atoms still taking part in the ring search
	int[][] arrayOfBondedAtomNeighbors;
    Chain[] chains;
    
    /**
     * A path of atom indexes, used both for a chain between two branch atoms and for a saved ring.
     */
    private class Chain	
    {
    	/**
    	 * For a chain, the number of bonds, which is also the index of endAtom in atomIndex; for a
    	 * saved ring, the number of entries before the -1 terminator, the first atom being
    	 * repeated at the end, so a six-ring holds seven.
    	 */
    	int locationOfLastItem;
    	int endAtom;
    	int[] atomIndex;
    	public Chain()
    	{
    		// The two slots beyond CHSIZE hold the end atom and the -1 terminator.
    		atomIndex = new int[CHSIZE+2];
    	}
    	
    }
    /**
     * Counts each chain or ring given up because it would pass CHSIZE; flattenRing logs an error
     * when it is nonzero after a search.
     */
    int ch_size_exceeded; 
 
    /************************************************************/
    public RingInfo[] getRings(
    		ChemicalSample chemicalSample,
    		SelFlag selFlag1,
    		SelFlag selFlag2,
    		SelFlag moveFlag
    		)
    /*
        finds the rings among the atoms flagged with selFlag1.
        selFlag2 and moveFlag are used as working flags.
	*/
    {
        // The flags are bit masks; they must differ, because sel_flag2 and mov_flag are cleared
        // and rewritten below while sel_flag1 is still read from the same flag words.
        int sel_flag1 = selFlag1.getSelFlag();
        int sel_flag2 = selFlag2.getSelFlag();
        int mov_flag = moveFlag.getSelFlag();        
        
        if (sel_flag1 == sel_flag2 ||
	    sel_flag2 == mov_flag ||
	    sel_flag1 == mov_flag)
	    	throw new CACheException("selection flags must be distinct");
        
       
        Atoms atoms = chemicalSample.getAtomsTable();
        int num_a;
        // Fewer than three atoms cannot close a ring, so an empty array is returned without
        // touching any flags.
        if ((num_a=atoms.size()) < 3)
        	return new RingInfo[0];
 
		HotHexes dflags = null;
		DFlagProperty dFlagProperty = null;
		dFlagProperty = atoms.getOrMakeDFlagProperty();
		// snatchHotHexes exposes the per-atom flag words as arrays that the loops below write
		// directly; they are handed back by unloadHotHexes once the marking is done.
		dflags = dFlagProperty.snatchHotHexes(this);
	            
		int i;
		int j = 0;

		// With the geometry locked, a candidate atom joins the search only if setting mov_flag on
		// it alone does not make moveAdjustsLock return true; mov_flag is cleared right after each
		// test, so only one atom carries it at a time.
		if (chemicalSample.geomIsLocked()) 
		{
			chemicalSample.clearAllSelectionFlag(sel_flag2 | mov_flag);
			for (i = 0; i < num_a; i++) 
			{
		        // A candidate needs bit 0 of its m_bitsLockedValid entry and every bit of
		        // sel_flag1 set.
		        if ((dflags.m_bitsLockedValid[i]&1) == 1 && (dflags.hotHexes[i] & sel_flag1) == sel_flag1) 
		        {
		            dflags.hotHexes[i] |= mov_flag;
		            if (!chemicalSample.moveAdjustsLock(0, null, mov_flag)) 
		            {
		                dflags.hotHexes[i] |= sel_flag2;
		                j++;
		            }
		            dflags.hotHexes[i] &= ~mov_flag;
		        }
			}
		} 
		else 
		{
		    // Without a lock, stale sel_flag2 and mov_flag bits are cleared on each atom and every
		    // candidate gets sel_flag2.
		    for (i = 0; i < num_a; i++) 
		    {
		        dflags.hotHexes[i] &= ~(sel_flag2 | mov_flag);
		        if ((dflags.m_bitsLockedValid[i]&1) == 1 && (dflags.hotHexes[i] & sel_flag1) == sel_flag1) 
		        {
		            dflags.hotHexes[i] |= sel_flag2;
		            j++;
		        }
		    }
		}
		
		dflags = dFlagProperty.unloadHotHexes(dflags);

		// j is the number of atoms marked with sel_flag2; at least three are needed for any ring.
		if (j < 3)
		{
		    return new RingInfo[0];
		}
		
		Bonds bonds = chemicalSample.getBondsTable();
		Connectors connectors = chemicalSample.getConnectorsTable();
		// blist[0][b] and blist[1][b] are the two atom indexes of bond b.
		int[][] blist = connectors.getBondAtomIndexArray();

        int num_b;
        if ((num_b=bonds.size()) < 1)
        	return new RingInfo[0];
		
		BondMap bondMap = connectors.getBondMap();			
		AtomNeighborMap atomNeighborMap = connectors.getAtomList(bondMap);	
		// findRings resets num_ch_alloc and allocates its own chains array on its first pass, so
		// this array is kept only when findRings returns before reaching that point.
		chains = new Chain[num_ch_alloc];
		for (int m = 0; m < num_ch_alloc; m++)
			chains[m] = new Chain();
		findRings(chemicalSample, blist, sel_flag2, atomNeighborMap);
 
        // ridx counts only rings that yielded atoms, so any slots of rings after it stay null.
        RingInfo[] rings = new RingInfo[numberOfRings];
        IDSampleProperty idProperty = chemicalSample.getAtomsTable().getIDProperty();
        PartRefList partRefList = new PartRefList();
        partRefList.ensureCapacity(CHSIZE+1);
        int ring= 0;
        int ridx=0;
              
        int num_ch_actual = num_ch_alloc;
        // Saved rings occupy the last numberOfRings slots of chains, so the scan starts at
        // num_ch_alloc - numberOfRings.
        ring = num_ch_actual - numberOfRings;      
        for ( ; ring < num_ch_actual; ring++)
        {
           // The allocation of chains may be larger than the number of
           // chains actually found, and part of the last chain possibly
           // has uninitialized entries.  Build a set of rings we know contains
           // only real entries.
           boolean done = false;
           partRefList.clear();
           // Each ring list stops at a -1 terminator or when its first atom comes round again,
           // since saved rings repeat their first atom at the end; contains() keeps each atom's
           // part reference once.
           for (int idx=0; idx<chains[ring].locationOfLastItem && !done; idx++)
           {
               if(chains[ring].atomIndex[idx] != -1)
               {
             	 if (idx > 0 && chains[ring].atomIndex[idx] == chains[ring].atomIndex[0])
            	 {               	 
            		 done = true;
            	 }
            	 else
            	 {
            		 PartRef partRef = idProperty.getPartRef(chains[ring].atomIndex[idx]);
            		 if(!partRefList.contains(partRef))
            			 partRefList.add(partRef);
            	 }
               } else done = true;
           }
           if (partRefList.size() > 0)
        		   rings[ridx++] = new RingInfo(partRefList);
        }
        return rings;
    }

    /**
     * Searches the whole sample: TSELECT1 is set on every atom first, so any earlier TSELECT1
     * state is lost, and TSELECT2 and TSELECT3 are overwritten as working flags.
     */
    public RingInfo[] getRings(ChemicalSample chemicalSample)
	{
		chemicalSample.setAllSelectionFlag(SelFlag.TSELECT1);
		RingInfo[] rings = getRings(chemicalSample,
				SelFlag.TSELECT1,
				SelFlag.TSELECT2,
				SelFlag.TSELECT3);
		if(rings == null) rings = new RingInfo[0];
		return rings;
	}
   
    /**
     * Searches only atoms that already carry the given flag; it must differ from TSELECT2 and
     * TSELECT3, or the call throws.
     */
    public RingInfo[] getRingsInSelection(ChemicalSample chemicalSample, SelFlag uSelectOrTSelect1)
	{
		RingInfo[] rings = null;
		rings = getRings(chemicalSample,
				uSelectOrTSelect1,
				SelFlag.TSELECT2,
				SelFlag.TSELECT3);
		if(rings == null) rings = new RingInfo[0];
		return rings;
	}
   
    /**
     * A null selFlag1 gives sel_flag1 = 0, and then every atom with bit 0 of its valid bits set
     * qualifies. Coordinates are written in place, and the method returns 0 from every exit except
     * the bond check, which returns the bond count.
     */
    public int flattenRing(
    		ChemicalSample chemicalSample, 
    		boolean zflat,
    		SelFlag selFlag1,
    		SelFlag selFlag2,
    		SelFlag moveFlag
    		)
    /*
     rebuild each ring of the selection as a regular ring using standard
     bond lengths, keeping the atoms of rings already placed fixed.
     if zflat is true, the ring normal is kept along the z axis.
	 */
    {
        double min_len, ang, r, cx, cy, point[], u[],v[],w[], ctr[], len[], outp[], d;
        // t receives the 4x4 transform from Cmu.getRotXform in the final rotation step.
        double t[][] = new double[4][4];
        HotNames confH = null;
        HotDoubles coord = null;
        HotInts anum = null;
        HotNames btype = null;
        HotInts aromatic = null;
        HotHexes dflags = null;
        
        NameProperty confProperty = null;
        XYZProperty xyzProperty = null;
        IntProperty anumProperty = null;
        NameProperty bondTypeProperty = null;
        IntProperty aromaticProperty = null;
        DFlagProperty dFlagProperty = null;
        
        int j, k, numAdjacentSP2;
        // n is the chains index of the ring chosen in each pass, and ns first counts its placed
        // atoms, then the number of atoms being built.
        int i, n = -999, ns, nr;
        int b=0;
        int sel_flag1, sel_flag2, mov_flag;

        
        point = new double[3]; u = new double[3];v = new double[3];  w = new double[3];
        // len and outp hold one value per ring bond, so a ring being built can have at most CHSIZE
        // bonds.
        ctr = new double[3]; len = new double[CHSIZE]; outp = new double[CHSIZE];
        
        cx = cy = 0.0;
        sel_flag1 = 0;
        if (null != selFlag1)
        	sel_flag1 = selFlag1.getSelFlag(); 
        sel_flag2 = selFlag2.getSelFlag();
        mov_flag = moveFlag.getSelFlag();
    	
        if (sel_flag1 == sel_flag2 ||
		    sel_flag2 == mov_flag ||
		    sel_flag1 == mov_flag)
		    throw new CACheException("selection flags must be distinct");
        
        
        Atoms atoms = chemicalSample.getAtomsTable();
        int num_a;
        if ((num_a=atoms.size()) < 3)
        	return 0;
 
        try {
		dFlagProperty = atoms.getOrMakeDFlagProperty();
		dflags = dFlagProperty.snatchHotHexes(this);
	                 
		j = 0;

		if (chemicalSample.geomIsLocked()) {
		    chemicalSample.clearAllSelectionFlag(sel_flag2 | mov_flag);
		    for (i = 0; i < num_a; i++) 
		    {
		        if ((dflags.m_bitsLockedValid[i]&1) == 1 && (dflags.hotHexes[i] & sel_flag1) == sel_flag1) 
		        {
		            dflags.hotHexes[i] |= mov_flag;
		            if (!chemicalSample.moveAdjustsLock(0, null, mov_flag)) 
		            {
		                dflags.hotHexes[i] |= sel_flag2;
		                j++;
		            }
		            dflags.hotHexes[i] &= ~mov_flag;
		        }
		    }
		} else {
		    for (i = 0; i < num_a; i++) 
		    {
		        dflags.hotHexes[i] &= ~(sel_flag2 | mov_flag);
		        if ((dflags.m_bitsLockedValid[i]&1) == 1 && (dflags.hotHexes[i] & sel_flag1) == sel_flag1) 
		        {
		            dflags.hotHexes[i] |= sel_flag2;
		            j++;
		        }
		    }
		}
		
		
		dflags = dFlagProperty.unloadHotHexes(dflags);
		
		
		if (j < 3)
		    return 0;
		
		Bonds bonds = chemicalSample.getBondsTable();
		Connectors connectors = chemicalSample.getConnectorsTable();

		int[][]
		blist = connectors.getBondAtomIndexArray();
		
        int num_b;
        if ((num_b=bonds.size()) < 1)
        	return num_b;
        
        
		BondMap bondMap = connectors.getBondMap();
		
		AtomNeighborMap atomNeighborMap = connectors.getAtomList(bondMap);
		
		
		chains = new Chain[num_ch_alloc];
		for (int m1 = 0; m1 < num_ch_alloc; m1++)
			chains[m1] = new Chain();
		findRings(chemicalSample, blist, sel_flag2, atomNeighborMap);
		
        if (ch_size_exceeded != 0) 
        {
    		m_log.error("Some rings may be missed because the "+
    		    CHSIZE+" atom chain size limit was exceeded.");
 		}
	    
		// numberOfRings counts rings still to be visited; the scan below decrements it as leading
		// rings are used up.
		if (numberOfRings < 1 || num_ch_alloc < 1)
	        return 0;
		
		// From here on sel_flag2 means placed: selected atoms outside every ring keep it and act
		// as fixed anchors, while ring atoms lose it below.
		dflags = dFlagProperty.snatchHotHexes(this);
		
		// atoms of the found rings are not yet placed
		for ( i = num_ch_alloc - numberOfRings; i < num_ch_alloc; i++) 
		{
		    Chain chain1 = chains[i];
		    if ((j=chain1.locationOfLastItem) >= 3) 
		    {
		    	int[] ringAtoms = chain1.atomIndex;
		    	while (j-- > 0) 
				{
		    		dflags.hotHexes[ringAtoms[j]] &= ~sel_flag2;
				}
		    }
		}
		
		// conf gives each atom's hybridization and anum its atomic number, and the bond type and
		// aromatic flag are read per bond; together they feed standard bond lengths.
		confProperty = (NameProperty) atoms.getProperty("conf");
		confH = confProperty.snatchHotNames(this);
		xyzProperty = atoms.getXYZProperty();
		coord = xyzProperty.snatchHotDoubles(this);
		anumProperty = (IntProperty)atoms.getProperty("anum");
		anum=anumProperty.snatchHotInts(this);
		bondTypeProperty = (NameProperty) bonds.getProperty("type");
		btype=bondTypeProperty.snatchHotNames(this);
		aromaticProperty = bonds.getOrMakeAromaticProperty();
		aromatic=aromaticProperty.snatchHotInts(this);
		int dim = 3;

		// Each pass builds one ring, the unfinished ring with the most atoms already placed, so
		// new rings grow from placed neighbors; the loop only ends through the return when no
		// candidate is left.
		for (nr = 0;;)
		{
			/*************************************/
		    for ( ns = -1, i = num_ch_alloc - numberOfRings; i < num_ch_alloc; i++) 
		    {	
				Chain chain1 = chains[i];
		
				
				if ((j=chain1.locationOfLastItem) < 3) 
				{
				    // Decrementing numberOfRings while ns is still -1 moves the next scan's start
				    // past leading rings that are finished or too short.
				    if (ns < 0)
				    	numberOfRings--;    // corrupt
				    
				} 
				else 
				{
					int[] ringAtoms = chain1.atomIndex;
					// k counts placed entries, including the repeated closing atom, so a fully
					// placed ring has k equal to locationOfLastItem.
					for (k = 0; j-- > 0;) 
					{
					    if ((dflags.hotHexes[ringAtoms[j]]&sel_flag2) == sel_flag2)
					    	k++;
					}
					
					if (k == (chain1.locationOfLastItem)) 
					{
					    // record x-y center for later use in fixing zflat problems
					    if (zflat) 
					    {
						// cx, cy keep the mean x-y position of all entries of finished rings: the
						// old mean is scaled back to a sum by nr, this ring's entries are added
						// and nr grows by their count. Example: mean (1,0) over 7 entries plus 7
						// entries summing to (14,7) gives (21,7)/14 = (1.5,0.5).
						cx *= nr;
						cy *= nr;
						j = chain1.locationOfLastItem;
						nr += j;
						while (j-- > 0) 
						{
						    cx += coord.hotDoubles[ringAtoms[j]*3];
						    cy += coord.hotDoubles[ringAtoms[j]*3 + 1];
						}
						cx /= nr;
						cy /= nr;
					    }
					    // A zero length marks the ring as done; later scans then treat it as too
					    // short.
					    chain1.locationOfLastItem = 0;
				
					     if (ns < 0)
					    	numberOfRings--;
				
				
					} 
					else if (k > ns) 
					{
				   		// Picks the ring with the most placed atoms; on a tie the earlier ring is
				   		// kept.
				   		n = i;
						ns = k;
					}
				}
			}
			
			 if (ns < 0)
			{
				return 0;    // all rings placed
			}	
			/*****************************************/
			
		    // copy the part of ring n that still has to be placed into chains[0]
	
		   boolean
	
			lastfixed = false;
			int[] ringAtoms = chains[n].atomIndex;
	
			j = chains[n].locationOfLastItem;
	
			// The part copied runs from a placed atom through the unplaced run to the next placed
			// atom, so the new atoms are built between two fixed ends. Example: ring A B C D E F A
			// with A and B placed gives B C D E F A.
			if (ns > 0) 
			{	// some atoms of the ring are already placed
	
				ns = 0;
				// chains[0].atomIndex is reused as scratch space for that part.
				int[] subRingAtoms = chains[0].atomIndex;
	
			    // The first atom is placed: skip forward over the placed run, start at its last
			    // atom and copy up to and including the next placed atom; running off the end
			    // wraps round to the first atom.
			    if ((dflags.hotHexes[ringAtoms[0]]&sel_flag2) != 0) 
			    {
					i = 0;
					while ((dflags.hotHexes[ringAtoms[++i]]&sel_flag2)
					   == sel_flag2);
			
					subRingAtoms[ns++] = ringAtoms[i-1];
					for ( ; i < j; i++) 
					{
					    subRingAtoms[ns++] = ringAtoms[i];
					    if ((dflags.hotHexes[ringAtoms[i]]&sel_flag2)
						    == sel_flag2)
						break;
					}
					if (i == j)
					    subRingAtoms[ns++] = ringAtoms[0];
			    } 
			    else 
			    {
					// The first atom is unplaced: walk back from the end to the last placed atom,
					// copy from there to the end of the list, then continue from the start through
					// the first placed atom.
					i = j;
					while ((dflags.hotHexes[ringAtoms[--i]]&sel_flag2)
					   != sel_flag2);
					subRingAtoms[ns++] = ringAtoms[i];
					while (++i < j)
					    subRingAtoms[ns++] = ringAtoms[i];
					i = -1;
					do
					{
					    subRingAtoms[ns++] = ringAtoms[++i];
					} while ((dflags.hotHexes[ringAtoms[i]]&sel_flag2) 
						    != sel_flag2);
			    }
			    // When both ends are the same atom, only that one atom was placed, so the
			    // duplicate is dropped and the ring is built closed through it; otherwise the
			    // closing bond joins two fixed atoms and lastfixed is set.
			    if (subRingAtoms[0] == subRingAtoms[(ns-1)])
					ns--;
			    else 
			    {
					lastfixed = true;
			    }
	
			    ringAtoms = subRingAtoms;
			 
			} 
			else 
			{	// no atom of this ring is placed yet
			    // nr is reset here, which restarts the x-y center kept for zflat.
			    ns = j;
			    nr = 0;
			}
	
			// close the ring by repeating its first atom
			if (ringAtoms[(ns-1)] == ringAtoms[0])
			{
			    // A list already ending in its first atom drops that entry from the count, leaving
			    // ns distinct atoms, and otherwise the first atom is written after them; either
			    // way ringAtoms[ns] equals ringAtoms[0].
			    ns--;
			}			    
			else
			{
				ringAtoms[ns] = ringAtoms[0];
			}
			
			// determine a reasonable bond length for each bond of new ring
			for (k = 0; k < ns; k++) 
			{
				
			    // 1.5 stays when no bond between the pair is found, in which case an error is
			    // logged.
			    len[k] = 1.5;
			    i = ringAtoms[k];
			    j = ringAtoms[k+1];
			    // The closing bond between two fixed atoms keeps the length measured from their
			    // current coordinates.
			    if (lastfixed && k+1 == ns) 
			    {
					len[k] = Cmu.pDist(coord.hotDoubles,  i,  j);
					break;
			    }
			    
				// Linear scan over all bonds for the pair in either order; an aromatic flag of 1
				// replaces the stored bond type before the standard length is looked up.
				for (b = 0; b < num_b; b++)
			    {
					int i1 = blist[0][b];
					int j1 = blist[1][b];
			    	if ((i1 == i && j1 == j) || 
			    			(i1 == j && j1 == i))
			    	{
						
						NameID bondType = btype.hotNames[b];
						if(aromatic.hotInts[b] == 1)
							bondType = BondType.Aromatic;
						
						len[k] = PeriodicTable.standardBondLength(
								chemicalSample,
								bondType, 
								anum.hotInts[i],
								anum.hotInts[j],
								confH.hotNames[i],
								confH.hotNames[j]);
						break;
			    	}
			    }
			    if (b >= num_b)
					m_log.error("unable to find a bond between ring atoms "+i+" and "+j+".  Connectors may be corrupted." );
	
			    
			}
	
			k = numAdjacentSP2 = 0;
			// numAdjacentSP2 counts ring bonds whose two atoms are both valid SP2 or SP; it stays
			// zero for three-atom rings and whenever zflat is set.
			if (ns > 3 && !zflat) 
			{
			    for ( k = 0; k < ns; k++) 
			    {
					if (confH != null) 
					{
					    i = ringAtoms[k];
					    j = ringAtoms[k+1];
					    if ((confH.m_bitsLockedValid[i]&1) == 1 && (confH.m_bitsLockedValid[j]&1) == 1 &&
					    		(confH.hotNames[i] == AtomHybrid.SP2_Hybrid || confH.hotNames[i] == AtomHybrid.SP_Hybrid) &&
					    		(confH.hotNames[j] == AtomHybrid.SP2_Hybrid || confH.hotNames[j] == AtomHybrid.SP_Hybrid))
							numAdjacentSP2++;
					}
			    }
			}
			// With at most one such bond the ring is puckered: atoms alternate plus and minus one
			// sixth of the shortest bond length along the normal; otherwise min_len is 0 and the
			// ring stays flat.
			if (numAdjacentSP2 <= 1) 
			{
			    min_len = len[0];
			    for (k = 0; k < ns; k++) 
			    {
					if (len[k] < min_len)
						min_len = len[k];
					if ((k&1) == 1)
						outp[k] = -0.166666666666666666667;
					else
						outp[k] = 0.16666666666666666667;
			    }
			    // In an odd ring the first and last atoms would get the same sign across the
			    // closing bond; the first offset is halved and copied to the last atom.
			    if ((ns &1) == 1) 
			    {
					outp[0] *= 0.5;
					outp[(ns - 1)] = outp[0];
			    }
			    if (min_len > 0.0) 
			    {
					// Each bond is shortened to its projection onto the ring plane, with d the
					// rise between its two ends. Example: a six-ring of 1.5 bonds has d = (-1/6 -
					// 1/6) * 1.5 = -0.5, giving sqrt(2.25 - 0.25), about 1.414.
					for (k = 0; k < ns; k++) 
					{
					    if ((k+1) < ns)
							d = outp[(k+1)] - outp[k];
					    else
							d = outp[0] - outp[k];
					    d *= min_len;
					    len[k] = Math.sqrt(len[k] * len[k] - d * d);	// effective len projected on p0p1
					}
			    }
			} 
			else
				min_len = 0;
			
	
			// The ring's atoms are flagged as placed before the geometry is built, so a ring
			// skipped because Cmu.circlesides gives a radius that is not positive still counts as
			// done in the next scan.
			for (i = 0; i < ns; i++)
			    dflags.hotHexes[ringAtoms[i]] |= sel_flag2;
	
			 
			// compute plane for ring, find center of ring
	
			if (!((r = Cmu.circlesides(ns,len)) > 0.0) && !(Double.isNaN(r)))
				continue;
	
			// Below, len entries are summed into the angle ang and fed to cos and sin, so after
			// Cmu.circlesides they serve as the angle each bond spans at the center and r as the
			// radius. With zflat and a fixed end, u and v run from the x-y center of finished
			// rings to the last and first atoms, and only the z part of the normal is formed.
			if (zflat && lastfixed) 
			{
			    u[0] = coord.hotDoubles[(ringAtoms[ns-1])*3] - cx; 
			    u[1] = coord.hotDoubles[(ringAtoms[ns-1])*3 + 1] - cy;
			    
			    v[0] = coord.hotDoubles[(ringAtoms[0])*3] - cx; 
			    v[1] = coord.hotDoubles[(ringAtoms[0])*3 + 1] - cy;
			    w[1] = w[0] = 0.0;
			    w[2] = v[0]*u[1] - v[1]*u[0];		// normal direction
	
			} 
			else 
			{
	   
			    // Otherwise the normal is the sum of cross products of consecutive positions taken
			    // from the old centroid, which point keeps for the final rotation; i runs from 1
			    // to ns and uses ringAtoms[ns] = ringAtoms[0] to close, so u and v end as the last
			    // and first atoms.
			    for (j = 0; j < dim; j++) 
			    {
					d = 0.0;
					for (i = 0; i < ns; i++)
					    d += coord.hotDoubles[ringAtoms[i]*3 + j];
					point[j] = d/ns;
			    }
			    
			    i = 0;
			    int r03 = ringAtoms[0]*3;
			    for (j = 0; j < dim; j++) 
			    {
					w[j] = 0.0;
					v[j] = coord.hotDoubles[r03 + j] - point[j];
			    }
			   
			    for (; i++ < ns; ) 
			    {
			    	int ri3 = ringAtoms[i]*3;
					for (j = 0; j < dim; j++) 
					{ 
					    u[j] = v[j];
					    v[j] = coord.hotDoubles[ri3 + j] - point[j];
					}
					// With zflat only the z component is summed.
					if (!zflat) 
					{
					    w[0] += (u[1]*v[2] - u[2]*v[1]);				// cumulative normal direction
					    w[1] += (u[2]*v[0] - u[0]*v[2]);
	
					}
					w[2] += (u[0]*v[1] - u[1]*v[0]);
			    }  // end for i
			} // end else

	
			if (zflat) 
			{
	   
			    // A zero z normal becomes +z, and zeroing u[2] and v[2] keeps the frame in the x-y
			    // plane.
			    if (w[2] == 0)
					w[2] = 1.0;
			    u[2] = 0.0;
			    v[2] = 0.0;
			}
	
	
			// A normal of zero length falls back to w[2] = 1.
			if ((d = Cmu.vMag(w)) > 0.0) 
			{
			    d = 1.0/d;
			    for (j = 0; j < dim; j++) 
			    {
					w[j] *= d;
			    }
			} 
			else
				w[2] = 1.0;
	    
			d = Cmu.vMag(v);
			
			if (d == 0.0) 
			{ 	            			// last atom on line from first
	  
			    // The tiny offset goes along y unless w lies mostly along y, so the cross product
			    // with w below does not vanish.
			    if (Math.abs(w[1]) < .7)
					v[1] = .0000000001;  // cross w with x axis
			    else
					v[0] = .0000000001;
			}
		
			// v becomes the chord from the last atom to the first, so u = v x w points at the
			// fixed bond's middle, and with ang at half that bond's angle the two atoms sit
			// symmetrically about u.
			if (lastfixed) 
			{	// part takes care of first d/2 of fixed ring bond
			    ang = 0.5 * len[ns-1];
			    for (j = 0; j < dim; j++) 
			    {
					v[j] -= u[j];
			    }
	
			} 
			else 
			{
			    // v = w x v turns the first atom's radius into a tangent, so u = v x w lies along
			    // that radius and the first atom sits at angle 0.
			    ang = 0.0;
			    Cmu.vCross(w,v,v);
	
			}
			Cmu.vNormal(v);
	
			Cmu.vCross(v,w,u);  
			Cmu.vNormal(u);
			
			// The center is set back from the first atom, which is never moved, by r cos(ang)
			// along u, r sin(ang) along v and its out-of-plane offset along w.
			d = r * Math.cos(ang);
			
			int r03 = ringAtoms[0]*3;
			for (j = 0; j < dim; j++) 
			{
			    ctr[j] = coord.hotDoubles[r03 + j] - d*u[j];
			}
			
	
			d = r * Math.sin(ang);
			for (j = 0; j < dim; j++) 
			    ctr[j] -= d*v[j];
	
			if (min_len > 0.0)
			{
			    d = outp[0] * min_len;
			    for (j = 0; j < dim; j++) 
					ctr[j] -= d*w[j];
			}
	
			// Each later atom advances by the preceding bond's angle from the same center; in the
			// lastfixed case the last atom is written again too.
			for (i = 1; i < ns; i++) 
			{
			    ang += len[i-1];
			    d = r * Math.cos(ang);
			    int ri3 = ringAtoms[i]*3;
			    for (j = 0; j < dim; j++) 
			    {
					coord.hotDoubles[ri3 + j] = ctr[j] + d*u[j];
			    }
	
			    d = r * Math.sin(ang);
			    for (j = 0; j < dim; j++) 
			    {
					coord.hotDoubles[ri3 + j] += (d*v[j]);
			    }
	
			    if (min_len > 0.0) 
			    {
					d = outp[i] * min_len;
					for (j = 0; j < dim; j++) 
					{
						coord.hotDoubles[ri3 + j] += (d*w[j]);
					}
			    }
	
			} // end for (i=1;...
	
	
			/**** rotate the new ring back toward the original orientation *******/
			if (!zflat && !lastfixed) 
			{
			    // point and ctr become the old and new centroids measured from the first atom; the
			    // transform built from the angle and axis that Cmu.vRot returns is applied about
			    // the first atom to every other ring atom.
			    for (j = 0; j < dim; j++) 
			    {
					r = coord.hotDoubles[ringAtoms[0]*3 + j];
					point[j] -= r;    // old center relative to p0
					d = r;
					for (i = 1; i < ns; i++)
					    d += coord.hotDoubles[ringAtoms[i]*3 + j];
					ctr[j] = d/ns - r;
	
			    }
	
			    ang = Cmu.vRot(ctr,point,ctr);
			    double[] dp = new double[dim];
			    for (j = 0; j < dim; j++)
			    {
					dp[j] = coord.hotDoubles[ringAtoms[0]*3 + j];
			
			    }
	
			    Cmu.getRotXform(t,ang,ctr,dp);
			    for (i = 1; i < ns; i++) 
			    {
					for (j = 0; j < dim; j++)
						dp[j] = coord.hotDoubles[ringAtoms[i]*3 + j];
					Cmu.RTSPoint(dp,t,dp);
					for (j = 0; j < dim; j++)
						coord.hotDoubles[ringAtoms[i]*3 + j] = dp[j];
			    }
	
			}
	    } // end for(;;)
	    
	    } 
	    finally
	    {
	    	// Every hot array that was snatched is handed back to its property, even when the body
	    	// returns early or throws.
	    	if (confProperty != null)
	    	if (confH != null)
	    		confH = confProperty.unloadHotNames(confH);
	    	   
	    	if (xyzProperty != null)
	    	if (coord != null)
	    		coord = xyzProperty.unloadHotDoubles(coord);
	    
	    	if (anumProperty != null)
	    	if (anum != null)
	    		anum = anumProperty.unloadHotInts(anum);
	    		
	    	if (bondTypeProperty != null)
	    	if (btype != null)
	    		btype = bondTypeProperty.unloadHotNames(btype);
   	
	    	if (aromaticProperty != null)
	    	if (aromatic != null)
	    		aromatic = aromaticProperty.unloadHotInts(aromatic);

	    	if (dFlagProperty != null)
	    	if (dflags != null)
	    		dflags = dFlagProperty.unloadHotHexes(dflags);

	    }
    }



    /**
     * Slot count of chains, set by findRings on its first pass; working chains plus saved rings
     * may not pass it.
     */
    int num_ch_alloc = 0;

    private static int EDERR_NOMEMFORNBRLIST = -1114;
    private static int EDERR_NOMEMFORRINGS = -1115;
    /**
     * Returns 0 when the search finishes or there is too little to search, and a negative code on
     * failure; results stay in chains, numberOfRings, num_ch_alloc and ch_size_exceeded.
     */
    int findRings(ChemicalSample chemicalSample, int[][] barray, int selFlag, AtomNeighborMap atomNeighborMap)
    /*
     find all minimal rings among the atoms flagged with selFlag and save
     them at the end of the chains array.

     algorithm: repeatedly remove dead-end atoms, then split off either a
     ring built from chains between ring nodes, or a simple ring without
     nodes, until no atoms are left.
	*/
	{
	    // c holds the plain ring being followed: up to CHSIZE + 1 atom entries and its -1
	    // terminator.
	    int[] c=new int[CHSIZE+2];
	    numberOfRings = 0;
	    ch_size_exceeded = 0;
	    num_ch_alloc = 0;
	   
	    Atoms atoms = chemicalSample.getAtomsTable();
	    int numAtomsAllocated = atoms.size();
	        
	   
	    if (numAtomsAllocated < 3)
	    { 
			return 0;
	    }

	    
	    Bonds bonds = chemicalSample.getBondsTable();
	    
	    int numBondsAllocated;
	    // Fewer than three bonds cannot form a ring.
	    if ((numBondsAllocated=bonds.size()) < 3)
	    	return 0;
	 
	    if ((arrayOfBondedAtomNeighbors = new int[numAtomsAllocated][]) == null)
	    {
	        return(EDERR_NOMEMFORNBRLIST);
	    }
	  
	    DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
	    IDSampleProperty atomIDProperty = atoms.getIDProperty();
	    NameProperty bondTypeProperty = (NameProperty) bonds.getProperty("type");
	    
	    
	    // arrayOfBondedAtomNeighbors is to become a list of adjacent atoms for each atom.
	    // only atoms with the selection flag are included.
	    
	    int selectedAtomCount = 0;
	    // A selected atom starts with a shared one-entry list holding only the -1 terminator; null
	    // marks atoms outside the search.
	    int[] minusOne = new int[1]; minusOne[0]=-1;
	
	    for (int a = 0; a < numAtomsAllocated; a++)
	    {
	    	if (dFlagProperty.flagIsSet(a, selFlag))
	    	{
	    		arrayOfBondedAtomNeighbors[a] = minusOne;
	    		selectedAtomCount++;
	    	}
	    	else
	    	{
	    		arrayOfBondedAtomNeighbors[a] = null;
	    	}
	    }
	    // count bonds linking "included" atoms
	    int selectedBondCount = 0;
	    int atomA, atomB;
	 
	    // Bonds with a negative atom index or an unselected end are not counted; the count only
	    // feeds the three-bond test.
	    for (int b = 0; b < numBondsAllocated; b ++)
	    {
	    	atomA = barray[0][b];
	    	if (atomA>=0)
	    	{
		    	if (arrayOfBondedAtomNeighbors[atomA] == null)
		    		continue;
		    	atomB = barray[1][b];
		    	if (atomB>=0)
		    	{
			    	if (arrayOfBondedAtomNeighbors[atomB] == null)
			    		continue;
			    	selectedBondCount++;
		    	}
	    	}
	    }
	    
	    if (selectedAtomCount < 3 || selectedBondCount < 3)
	    	return 0;
	    
	    for (int a = 0; a < numAtomsAllocated; a++)
	    {
	    	if (arrayOfBondedAtomNeighbors[a] == null)
	    		continue;   	
	    	PartRef atomPartRef;
	    	AtomBondPairList atomBondPairList; 
	    
			// Lists keep only single, double or triple bonds to selected atoms and end with -1;
			// each array is sized for all of the atom's bonds plus the terminator, so skipped
			// bonds leave spare slots.
			atomBondPairList = atomNeighborMap.get(atomIDProperty.getPartRef(a));
			
			if (atomBondPairList != null)
			{
				arrayOfBondedAtomNeighbors[a] = new int[atomBondPairList.size() + 1];
				int[] bp = arrayOfBondedAtomNeighbors[a];
				int msize = atomBondPairList.size();
				int m=0;
				NameID bondType;
				AtomBondPair atomBondPair;
				 PartRef bondPartRef ;
				 int atomIndex;
				for (int n = 0; n < msize; n++)
				{

					atomBondPair = atomBondPairList.get(n);
					bondPartRef = atomBondPair.getBondPartRef();
								
					bondType = bondTypeProperty.getNameID(bondPartRef);
					if (!(bondType==BondType.Single ||
							bondType==BondType.Double ||
							bondType==BondType.Triple))
						continue;
					atomPartRef = atomBondPair.getAtomPartRef();
					atomIndex = atomIDProperty.IDtoIndex(atomPartRef);
					if (arrayOfBondedAtomNeighbors[atomIndex] != null)
						bp[m++] = atomIndex;
				} 
				bp[m]=-1;            
			}

	    }
	    
	    // Each pass prunes dead ends, then takes off one ring or chain; it repeats until no atoms
	    // remain or an error ends the search.
	    for (;;)
	    {
	    // remove all dead-end atoms ...
	    for	(int a = 0; a < numAtomsAllocated; a++)
	    {
	    	if (arrayOfBondedAtomNeighbors[a] == null) continue;
	    	
	    	// An atom with an empty list is dropped; one whose only neighbor is j is a dead end
	    	// and is dropped along with its entry in j's list.
	    	int j = arrayOfBondedAtomNeighbors[a][0];
	    
		    if (j == -1)
		    {	// no neighbors left
				arrayOfBondedAtomNeighbors[a] = null;
				continue;
			}
		    else if (arrayOfBondedAtomNeighbors[a][1] != -1)
		        continue;    // not a dead end
		     
		    arrayOfBondedAtomNeighbors[a] = null;
		    
		    if (arrayOfBondedAtomNeighbors[j] == null) 
		    	continue;
		    
		    int bpLocation = 0;
		    int[] bp = arrayOfBondedAtomNeighbors[j];
		    
		    while (bp[bpLocation] != -1)
		    {
		    	if (bp[bpLocation] == a)
		    	{
		    		
		    		// The entry for a is overwritten by the last entry, and that slot becomes -1,
		    		// keeping the list packed. Example: j's list [a, x, y, -1] becomes [y, x, -1,
		    		// -1].
		    		int k = 0;
					 while( bp[++k] != -1);
					 k--;
					 bp[bpLocation] = bp[k];
					 bp[k]=-1;
					 // the neighbor may have become a dead end; revisit it
					 if (j < a && arrayOfBondedAtomNeighbors[j][1] == -1)
					     a=j-1;
					 break;
					     
		    	}
		    	bpLocation++;
		    }
	    }
	    // Only on the first pass, with num_ch_alloc reset to 0 at entry, are the rings counted and
	    // chains allocated.
	    if (num_ch_alloc < 1)
		{
	    	// number the molecules by marking the -1 terminator of each atom's list
	    	int numMolecules=0; 
	    	int molecule=0; 
	    	int k;
	    	int ii, kk, j;
	    	for (;;) 
	    	{
	    	    int a1, a2, i=0;
	    	    for (a1 = 0; a1 < numAtomsAllocated; a1++)
	    	    {
	    	    	if (arrayOfBondedAtomNeighbors[a1] == null)
	    	    		continue;
	    	    	for (ii = 0; arrayOfBondedAtomNeighbors[a1][ii] >= 0; ii++);
	    	    	if (arrayOfBondedAtomNeighbors[a1][ii] == -1)
	    	     	{
	    	    		i = ii; // loc of -1;
	    	    		break;
	    	    	}
	    	    }
	    	    if (a1 >= numAtomsAllocated)
	    	    	break;
	    	    
	    	    // found new molecule
	    	    numMolecules++;
	    	    // Marks are -2, -3 and so on in the terminator slot, so -1 still means unvisited
	    	    // and loops that stop at any negative entry still find each list's end.
	    	    molecule = -1 - numMolecules;
	    	    arrayOfBondedAtomNeighbors[a1][i] = molecule;
	    	    // Follows one unvisited neighbor at a time, the last one found in each list, until
	    	    // none is left; the scan below catches atoms this walk misses.
	    	    while (a1 >= 0)
	    	    {	
	    	    	a2 = a1; // a2 = last atom from which you are branching
	    	    	a1 = -1;
	    	    	for (ii = 0; (k = arrayOfBondedAtomNeighbors[a2][ii]) >= 0; ii++)
	    	    	{
	    	    		for (j = 0; arrayOfBondedAtomNeighbors[k][j] >= 0; ) 
	    	    			j++;
	    	     		if (arrayOfBondedAtomNeighbors[k][j] == -1)
	    	    		{
	    	    			a1 = k;
	    	    			arrayOfBondedAtomNeighbors[a1][j] = molecule;
	    	    		}
	    	    	}
	    	    }
	    	    // Any unmarked atom next to an atom of this molecule is marked and walked from,
	    	    // and the scan restarts at atom 0, through a = -1 and the increment, until nothing
	    	    // changes.
	    	    for (int a = 0; a < numAtomsAllocated; a++)
	    	    {
	    	    	if (arrayOfBondedAtomNeighbors[a] == null)
	    	    		continue;
	    	    	for (ii = 0; arrayOfBondedAtomNeighbors[a][ii] >= 0; ii++);
	    	    	if (arrayOfBondedAtomNeighbors[a][ii] == -1)
	    	    	{
	    	    		k = ii;
	    	    		for (ii = 0; ii < k; ii++)
	    	    		{
	    	    			a1 = arrayOfBondedAtomNeighbors[a][ii];
	    	    			for (j = 0; arrayOfBondedAtomNeighbors[a1][j] >= 0; j++);
	    	    			if (arrayOfBondedAtomNeighbors[a1][j] == molecule) 
	    	    				break;
	    	    		}
	    	    		if (ii < k) 
	    	    		{
	    	    			// atom is bonded to this molecule
	    	    			a1 = a;
	    	    			arrayOfBondedAtomNeighbors[a1][k] = molecule;
	    	    			
	    	    			while (a1 >= 0)
	    	    			{
	    	    				a2 = a1;
	    	    				a1 = -1;
	    	    				for (ii = 0; (kk = arrayOfBondedAtomNeighbors[a2][ii]) >=0; ii++)
	    	    				{
	    	    					for (j = 0; arrayOfBondedAtomNeighbors[kk][j] >= 0; ) j++;
	    	    					if (arrayOfBondedAtomNeighbors[kk][j]== -1)
	    	    					{
	    	    						a1 = kk;
	    	    						arrayOfBondedAtomNeighbors[a1][j] = molecule;
	    	    					}
	    	    				}
	    	    			}
	    	    			a =-1;     // start over
	    	    		} // end if ii
	    	    	} // end if nba[a]
	    	    } // end for (a = 0 ...
	    	} // end for (;;) ...
	    	
	    	int size_needed = 0;
			 if (numMolecules != 0) 
			 {
				int num_bonds = 0;
				int num_bonds_to_nodes=0;
				int num_atoms=0;
					for (int a = 0; a < numAtomsAllocated; a++)
					{
						if (arrayOfBondedAtomNeighbors[a] ==null)
							continue;
						int k2;
						for (k2 = 0; arrayOfBondedAtomNeighbors[a][k2] >= 0; k2++)
							;
						// Terminators are set back to -1 while counting, so later code sees plain
						// lists again.
						arrayOfBondedAtomNeighbors[a][k2] = -1;
					   num_bonds += k2;
					   if (k2 > 2)
						   num_bonds_to_nodes += k2;
					   num_atoms++;
					}
			    num_bonds /= 2;
			    // Each molecule holds bonds - atoms + 1 rings. Example: the pruned carbon skeleton
			    // of naphthalene has 10 atoms and 11 bonds, so 1 + 11 - 10 = 2 rings; its two
			    // fusion atoms have three neighbors each, so num_ch_alloc = 6 / 2 + 1 = 4.
			    int num_rings = numMolecules + num_bonds - num_atoms;
	
			    // Half the summed degree of branch atoms bounds the number of chains between them;
			    // one slot more is added, and the total is raised to the ring count if lower.
			    num_ch_alloc = num_bonds_to_nodes / 2;
			    num_ch_alloc++;
			    if (num_ch_alloc < num_rings)
			    	 num_ch_alloc = num_rings;
			}
			    
	    	if (num_ch_alloc < 1)
	    	{
	    		return 0;
	    	}
	    	
	    	size_needed=num_ch_alloc;
	    	
	    	
	    	chains = new Chain[size_needed];
			for (int m = 0; m < size_needed; m++)
				chains[m] = new Chain();
		}
	    
	    	int ringNodeReturn = 0;
	        // A positive result means a ring or chain was removed, so pruning runs again; 0 means
	        // no branch atom remains.
	        if ((ringNodeReturn = constructARingBetweenNodes(chemicalSample)) > 0)
	        	continue;
	        else if (ringNodeReturn < 0)
	        	return -1;
	      
	        int a1, a2;
			// With no branch atoms left, every remaining atom has exactly two neighbors, so any
			// atom found here lies on a plain ring.
			for (a1=0; a1<numAtomsAllocated; a1++)
			{
				if (arrayOfBondedAtomNeighbors[a1] == null)
					continue;
				if (arrayOfBondedAtomNeighbors[a1][0]!=-1)
					break;
			}
			
	        if (a1 >= numAtomsAllocated)
	            return 0;
	
	        // follow a simple ring without nodes
	        c[0] = arrayOfBondedAtomNeighbors[a1][0];
	        // The list starts with one neighbor, the atom and its other neighbor, and each step
	        // takes the neighbor of i that is not the atom just left; it ends with the first entry
	        // repeated and -1. Example: ring 1-2-3-4 found from atom 1 with list [2, 4] gives 2 1
	        // 4 3 2 -1.
	        c[1] = a1;
	        a2 = c[2] = arrayOfBondedAtomNeighbors[a1][1];
	        int j;
	        for (j = 2; j < CHSIZE; ) 
	        {
	            int i = a2;
	            if (i == -1) 
	            	break;
	            if ((a2 = arrayOfBondedAtomNeighbors[i][0]) == a1)
	                a2 = arrayOfBondedAtomNeighbors[i][1];
	            if (a2 != c[0])
	            {	
	                c[++j] = a2;
	                a1 = i;
	            }
	            else
	            {
	                c[++j] = a2;
	                c[++j] = -1;
	                break;
	            }
	        }
	        // A ring longer than CHSIZE is opened by deleting the bond between c[0] and c[1] from
	        // both lists; both atoms become dead ends, and the next pass prunes the whole path.
	        if (a2 != c[0] && j == CHSIZE) 
	        {
	            ch_size_exceeded++;

	            a1 = c[0]; 
	            a2 = c[1];
	            if (arrayOfBondedAtomNeighbors[a1][0] == a2)
	            {
	            	arrayOfBondedAtomNeighbors[a1][0] = arrayOfBondedAtomNeighbors[a1][1];
	            }
	            arrayOfBondedAtomNeighbors[a1][1] = -1;
	            if (arrayOfBondedAtomNeighbors[a2][0] == a1)
	            {
	            	arrayOfBondedAtomNeighbors[a2][0] = arrayOfBondedAtomNeighbors[a2][1];
	            }
	            arrayOfBondedAtomNeighbors[a2][1] = -1;
	        }
	        else if(a2 == c[0] && savering(c) >= 0)
	        {
	        	for(int i=0; (a1 = c[i]) != -1; i++)
	        	{
	        		arrayOfBondedAtomNeighbors[a1] = null; 
	        	}
	        } 
	        else 
	        {
	        	// Reached when savering has no free slot or the walk met the end of a list; the
	        	// adjacency is dropped and the search fails.
	        	arrayOfBondedAtomNeighbors=null;
	            return -1;
			}
	     }
	}

    /**
     * A negative result is an error code, returned when chains would pass num_ch_alloc, a chain
     * cannot be followed or fewer than three chains are found; findRings then returns -1.
     */
    protected int constructARingBetweenNodes(ChemicalSample chemicalSample)
    /*
	*  builds the chains between ring nodes (atoms with more than two
	*  neighbors) and saves the smallest ring that the longest chain
	*  forms with the others.
	*  returns 1 when something was removed, 0 when there are no nodes.
	*/
	{
	  // Indexes into chains for the ring being built, the longest chain first, ending with -1.
	  int[] chainsThatMakeARing = new int[CHSIZE+1];
	  
	  Atoms atoms = chemicalSample.getAtomsTable();
	  int numAllocatedAtoms = atoms.size();
	  
	  numberOfChains = 0;
	
	  for (int a1 = 0; a1 < numAllocatedAtoms; a1++)
	  {
	   	if (arrayOfBondedAtomNeighbors[a1] == null)
	   		continue;
	
	    if (arrayOfBondedAtomNeighbors[a1][0] == -1)
	    	continue;
	   
	    // Only branch atoms, those with a third neighbor, start chains.
	    if(arrayOfBondedAtomNeighbors[a1][2] == -1)
	    {		// if it is a simple chain link
	    	continue;
	    }
	
	    for(int k=0; ; k++) 
	    {
	    	int a2;
	    	if((a2=arrayOfBondedAtomNeighbors[a1][k])==-1)
	    		break;
	    	// skip chains already found from the other end
	    	int j;
	    	// A chain that ends at a1 and arrives there from a2 is the same path found earlier
	    	// from its other node.
	    	for(j=0; j<numberOfChains;j++) 
	    	{	
	    		if (chains[j].endAtom == a1 && chains[j].atomIndex[chains[j].locationOfLastItem-1] == a2) 
	    		{	
	    			break;
	    		}
	    		
	    	}
	    	if (j < numberOfChains)
	    		continue;
	    	if ( numberOfChains+numberOfRings >= num_ch_alloc)
	    	{
				return EDERR_TOOMANYRINGMEMBERS;
	    	}
	    	
	    	if (newchain(chains[numberOfChains],a1, a2) < 1)
	    		return -1;
	    	else if ( chains[numberOfChains].endAtom == chains[numberOfChains].atomIndex[0])
	    	{	
	    		chains[numberOfChains].atomIndex[chains[numberOfChains].locationOfLastItem]=-1;
	    		if (savering(chains[numberOfChains].atomIndex) < 0)
	    			return -1;
	    		dechain(chains[numberOfChains]);
	    		return 1;
	    	}
	    	else if (chains[numberOfChains].locationOfLastItem >= CHSIZE)
	    	{
	    		ch_size_exceeded++;
	    		dechain(chains[numberOfChains]);
	    		return 1;
	    	}
				numberOfChains++;
	    	}
		}	
		if (numberOfChains == 0) 
		{
			return 0;    // nothing found
		}
		else if (numberOfChains < 3) 
		{
			m_log.debug("Invalid node chain found.");
		    return EDERR_INVALIDNODECHAIN ;
		}
		
		int i;
		// The longest chain is the one removed at the end, after the smallest ring through it is
		// saved.
		int longestChain = 0;
		for ( i = 1; i<numberOfChains; i++)
		{
	    	// find largest chain index
	    	if (chains[i].locationOfLastItem > chains[longestChain].locationOfLastItem)
	    	{
	    		longestChain = i;
	    	}
		}
		chainsThatMakeARing[0] = longestChain;
		// The first search allows at most five more bonds, or whatever is left under CHSIZE if
		// that is less. Example: a 21-bond chain leaves 3.
		if (chains[longestChain].locationOfLastItem + 5 > CHSIZE)
		    i = (CHSIZE - chains[longestChain].locationOfLastItem);
		else 
		    i = 5;
		
    // Search for the chains that combine with the longest one to a ring
    // without overflowing the chain buffer.
	    if (
	    		coupleChainsToFormRing(	
	    		chainsThatMakeARing,	
				chains[longestChain].atomIndex[0],
				chains[longestChain].endAtom,
	    		1,
				i) < 0) 
	    {
		    // If that fails, a second search allows every bond left under CHSIZE; it is skipped
		    // when that budget is no larger than the first. If both fail, the longest chain is
		    // removed and counted as an overflow.
		    if (CHSIZE - chains[longestChain].locationOfLastItem <= 5 || 
		    		coupleChainsToFormRing(
		    		
				chainsThatMakeARing, 
				chains[longestChain].atomIndex[0], 
				chains[longestChain].endAtom, 
				1, 
				CHSIZE - chains[longestChain].locationOfLastItem) < 0) 
		    {
				ch_size_exceeded++;
				// dechain the one you had
				dechain(chains[longestChain]);
				return 1;
	    	}
	    }
	
	    int a1 =  chains[longestChain].atomIndex[0];
	    int a2 = 0;
	    
	    // now assemble the chains into one ring
	    chains[numberOfChains].atomIndex[a2++] = a1;
	    for (i = 0; chainsThatMakeARing[i] != -1; i++)
	    {
	    	int k = chainsThatMakeARing[i];
	    	// Stops with an overflow when the next chain would push the list past CHSIZE entries.
	    	if (a2+chains[k].locationOfLastItem > CHSIZE) 
	    	{
	    	    
	    		ch_size_exceeded++;
	    		
				// dechain the one you had
				dechain(chains[longestChain]);
				return 1;
	    	}
	    	
	    	// Reversed copy, from the atom before endAtom down to atomIndex[0], which becomes the
	    	// next joint.
	    	if(chains[k].endAtom == a1)
	    	{
	    	   for (int j = chains[k].locationOfLastItem; --j >= 0; a2++)
	    	   {
	    			chains[numberOfChains].atomIndex[a2] = chains[k].atomIndex[j];
	    	   }
	     	   a1 = chains[k].atomIndex[0];
	    	}
	    	else
	    	{
	    	    // Forward copy, from the first inner atom through endAtom.
	    	    for (int j = 1; j <= chains[k].locationOfLastItem; j++, a2++)
	    		chains[numberOfChains].atomIndex[a2] = chains[k].atomIndex[j];
	    	    a1 = chains[k].endAtom;
	    	}
	    }
	    
	    chains[numberOfChains].atomIndex[a2] = -1;
    if (savering(chains[numberOfChains].atomIndex) < 0)    
    	return -1;
    // dechain the one you had
    dechain(chains[longestChain]);
    return 1;
	}

    private static int EDERR_INVALIDNODECHAIN = -1116;
    private static int EDERR_TOOMANYRINGMEMBERS = -1103;
    
    int savering(int[] ringChain)
    // rings are saved at the end of the chains array
    {
    	Chain chain;
    	
   		// Rings take slots from the back: the first saved goes to num_ch_alloc - 1 and the next to
   		// num_ch_alloc - 2, so they stay clear of working chains while the sum is below
   		// num_ch_alloc.
   		if(numberOfChains + numberOfRings < num_ch_alloc)
   			chain = chains[num_ch_alloc - (++numberOfRings)];
    	else
    	{
    		m_log.info("Too many ring members.  Select fewer atoms.");
    		return EDERR_TOOMANYRINGMEMBERS;
    	}
    	
    	int i;
    	// ringChain must end with -1 and hold at least one atom, since endAtom is read from the
    	// entry before the terminator.
    	for (i=0; ringChain[i]!= -1; i++)
    		chain.atomIndex[i] = ringChain[i];
    	chain.atomIndex[i]=-1;
    	chain.locationOfLastItem = i;
    	chain.endAtom = chain.atomIndex[i-1];
    	return 0;
    	
    }


    private static int EDERR_CHAINERR = -1104;

    
    int newchain(Chain chain, int a1, int a2)
	//  follows the simple links from a1 through a2 up to the next node
	//  and stores them in chain
    {
    // Returns the number of bonds, which is also the index of the end atom. Example: from node A
    // through links B and C to node D the chain is A B C D, with locationOfLastItem 3 and endAtom
    // D.
    int j=1;
    
    chain.atomIndex[0] = a1;
    
    // With no list for a2, j stays 1 and a2 itself is stored as the end.
    if(arrayOfBondedAtomNeighbors[a2] == null)
    {
		m_log.debug("unexpected null found at nba[" + a2 + "]");
    }
    else
	{
    	
    	for (; j < CHSIZE; j++)
    	{ 
    		// A link with fewer than two neighbors cannot continue the chain, so an error code is
    		// returned.
    		if (arrayOfBondedAtomNeighbors[a2][0] == -1 || arrayOfBondedAtomNeighbors[a2][1] == -1)
			{
    			return EDERR_CHAINERR;	
			}
		
    		// A third neighbor makes a2 a branch atom, which ends the chain.
    		if (arrayOfBondedAtomNeighbors[a2][2] != -1)
    			break;
    		
    		chain.atomIndex[j] = a2;
    		
    		// Steps to whichever of the two neighbors is not the atom just left.
    		if (a1 == arrayOfBondedAtomNeighbors[a2][0])
    			a2 = arrayOfBondedAtomNeighbors[a2][1];
    		else
    			a2 = arrayOfBondedAtomNeighbors[a2][0];
    		a1 = chain.atomIndex[j];
    	} // end for (j = 1 ...)
	} // end else
    if (j > CHSIZE)
    	throw new CACheException("Atom chain size limit was exceeded."+CHSIZE);
    
    // If the loop ran to CHSIZE without meeting a branch atom, the link reached is stored as the
    // end; callers test locationOfLastItem >= CHSIZE for that case.
    chain.locationOfLastItem = j;
    chain.atomIndex[j] = a2;
    chain.endAtom = a2;
    	
    return j;
    }
  

    protected void dechain(Chain cp)
    /*
     removes a chain: its inner atoms are cut off and the links
     from its end nodes into the chain are removed
	 */
    {
	// Inner atoms get an empty list, so the next pruning pass drops them; their other entries are
	// ignored because lists end at the first -1.
	for (int i=cp.locationOfLastItem; i-- > 1;)
	{
	   int a1 = cp.atomIndex[i];
	   arrayOfBondedAtomNeighbors[a1][0] = -1;
	}
		
    // The first inner atom is removed from the start node's list by moving the last entry into its
    // place; for a one-bond chain atomIndex[1] is the end node, so the direct bond goes from both
    // lists.
    int a1 = cp.atomIndex[0];
    int a2 = cp.atomIndex[1];
    int[] blist = arrayOfBondedAtomNeighbors[a1];
    for (int i = 0; blist[i] != -1; i++)
	    if (blist[i] == a2) 
	    {
			int k = 0;
			do
			   k++;
			while (blist[k] != -1);
			k--;
			blist[i] = blist[k];
			blist[k] = -1;
			break;
	    }
	    
	    a1 = cp.endAtom;
	    a2 = cp.atomIndex[cp.locationOfLastItem-1];
	    blist = arrayOfBondedAtomNeighbors[a1];
	    for (int i=0;blist[i]!= -1;i++)
	    {
	    	if (blist[i] == a2)
	    	{
	    		int k = 0;
				do
				   k++;
				while (blist[k] != -1);
				k--;
				blist[i] = blist[k];
				blist[k] = -1;
				return;
	    	}
	    }
    }



    protected int coupleChainsToFormRing(int[] 		listOfChains, int beginningPoint, int currentEndpoint, 		int numberOfChainsFound,int maxNumberOfBonds)

    /* Search for the chains that lead from currentEndpoint back to
     * beginningPoint with the fewest bonds, not more than maxNumberOfBonds.
     * The chains found are appended to listOfChains, terminated by -1.
     */
    {
    	// The search keeps its own stack of chain indexes and, for each, the endpoint before it
    	// was pushed, so it can back up without recursion.
    	int [] localCopyOfListOfChains = new int[CHSIZE+1];
    	int [] endPointOfEachChain = new int[CHSIZE+1];

    if(beginningPoint==currentEndpoint && numberOfChainsFound<=CHSIZE) 
    {	
    	listOfChains[numberOfChainsFound] = -1;
    	return 0;    // success
    }
	
    if(numberOfChainsFound>=CHSIZE || maxNumberOfBonds<1) 
    	return -1;
    
    int k2;
    // Chains already in listOfChains seed the stack, so they are never used again; the longest
    // chain at index 0 is one of them.
    for (k2 = 0; k2 < numberOfChainsFound;k2++)
    	localCopyOfListOfChains[k2] = listOfChains[k2];

    // find connecting chain
    int smallestNumberOfBonds = maxNumberOfBonds+1;
    int numberOfBondsAdded = 0;
    int numberOfLocalChainsToCompleteChain = numberOfChainsFound;
    int k=0;
	    for (;; k++)
	    {
	    	// When every chain has been tried at this depth, the top chain is popped, its endpoint
	    	// and bond count restored, and the scan continues with the chain after it.
	    	if (k >= numberOfChains)
	    	{
	    		// remove the last chain added and try the next one
	    		if (--numberOfLocalChainsToCompleteChain < numberOfChainsFound)
	    			break;
	    		k = localCopyOfListOfChains[numberOfLocalChainsToCompleteChain];
	    		currentEndpoint = endPointOfEachChain[numberOfLocalChainsToCompleteChain];
	    		numberOfBondsAdded -= chains[k].locationOfLastItem;
	    		if (chains[k].atomIndex[chains[k].locationOfLastItem] < 0)
	    			m_log.error("wrong number of bonds!");
	    		continue;
	    	}
	       
	       	int k1;
	       	// A chain can be entered from either end; k1 is the end away from currentEndpoint.
	       	if (chains[k].endAtom == currentEndpoint)
	       	{
	       		k1 = chains[k].atomIndex[0];
	       	}
	       	else if (chains[k].atomIndex[0] == currentEndpoint)
	       	{
	       		k1 = chains[k].endAtom;
	       	}
	       	else 
	       	{
	       		continue;
	       	}
	       	
	        if (chains[k].atomIndex[chains[k].locationOfLastItem] < 0)
	        	m_log.error("unexpected -1!");
	        
	        // Prunes any path that cannot beat the best: a chain that does not close needs room
	        // for at least one more bond after it, and the stack must stay below CHSIZE.
	        if (numberOfBondsAdded + chains[k].locationOfLastItem >= smallestNumberOfBonds ||
	        		(k1 != beginningPoint && (numberOfLocalChainsToCompleteChain + 1 >= CHSIZE ||
	        		numberOfBondsAdded + chains[k].locationOfLastItem + 1 >= smallestNumberOfBonds)))
	        	continue;
	        
	        // see if chain already used
	        int k3;
	        for (k3 = 0; k3 < numberOfLocalChainsToCompleteChain && localCopyOfListOfChains[k3] != k;k3++)
	        	;
	        if (k3 < numberOfLocalChainsToCompleteChain)
	        	continue;
					
	        // extend search chain
	        if (k1 != beginningPoint) 
	        {	
	        	// The far end must not be a node already touched by the stack, which would close a
	        	// smaller ring inside the path.
	        	for(k3=0; k3<numberOfLocalChainsToCompleteChain; k3++)
	        		if (chains[localCopyOfListOfChains[k3]].endAtom == k1 || chains[localCopyOfListOfChains[k3]].atomIndex[0] == k1) 
	        			break;	// do not form small rings inside the search chain
			        
	        	if (k3 >= numberOfLocalChainsToCompleteChain) 
	        	{
	        		localCopyOfListOfChains[numberOfLocalChainsToCompleteChain] = k;
	        		endPointOfEachChain[numberOfLocalChainsToCompleteChain] = currentEndpoint;
	        		if (chains[k].atomIndex[chains[k].locationOfLastItem] < 0)
	        			m_log.error("unexpected -1!");
		
	        		numberOfBondsAdded += chains[k].locationOfLastItem;
	        		// k = -1 restarts the scan at chain 0 after the loop increment.
	        		k = -1;	// restart loop at beginning
	        		currentEndpoint = k1;
	        		numberOfLocalChainsToCompleteChain++;
	        	}
	        	continue;
	        }
	        
	        // search is at the beginning point --- keep the smallest ring
	        if (chains[k].atomIndex[chains[k].locationOfLastItem] < 0) 
	        	m_log.error("unexpected -1!");
			       	
	        // A closing path becomes the new best: the stack above the seeded chains, this chain
	        // and -1 are written to listOfChains.
	        smallestNumberOfBonds = numberOfBondsAdded + chains[k].locationOfLastItem;
	        for (k3 = numberOfChainsFound; k3 < numberOfLocalChainsToCompleteChain; k3++)
	        	listOfChains[k3] = localCopyOfListOfChains[k3];
	        listOfChains[k3++] = k;
	        listOfChains[k3] = -1;
			      	
	        // One bond is the least possible, so the search stops early.
	        if (smallestNumberOfBonds <= 1)
	        	break;
	    } // end for (.. k...
	          
	    // Returns -1 when no path fits within maxNumberOfBonds, otherwise the bond count of the
	    // best path.
	    if(smallestNumberOfBonds>maxNumberOfBonds)
	    	return -1;    // unavoidably too large
	    return smallestNumberOfBonds;
	}
    
    
    /**
     * Marks bonds as ring or aromatic: atoms with atomic number 6, 7 or 8, or with SP2
     * hybridization, are searched, each ring is tested on its own, and then the fused ring of each
     * user-selected molecule is tested as well.
     */
    public void setAromaticity(Bonds bonds)
	{
		Atoms atoms = bonds.getChemicalSample().getAtomsTable();
		
		IDSampleProperty atomIDProperty = atoms.getIDProperty();
		DFlagProperty atomDFlagProperty = atoms.getDFlagProperty();
		IntProperty anumProperty = atoms.getAnumProperty();
		IntProperty chrgProperty = atoms.getChrgProperty();
		NameProperty confProperty = atoms.getConfProperty();
		SelFlag tselect1= SelFlag.TSELECT1;
		int n = atoms.size();
		for(int i=0; i<n; i++)
		{
			// Carbon, nitrogen and oxygen enter the search; any other atom enters only if it is
			// SP2.
			switch(anumProperty.getAsInt(i))
			{
			case 6:
			case 7:
			case 8:
				atomDFlagProperty.setFlag(i, tselect1);
				break;
			default:
				atomDFlagProperty.clearFlag(i, tselect1);
				break;
			}
			if(confProperty.getNameID(i) == AtomHybrid.SP2_Hybrid)
				atomDFlagProperty.setFlag(i, tselect1);
		}
		
		// TSELECT2 and TSELECT3 are overwritten as working flags during the search.
		RingInfo[] rings = getRings(bonds.getChemicalSample(),
				SelFlag.TSELECT1,
				SelFlag.TSELECT2,
				SelFlag.TSELECT3);
		
		m_log.debug("found "+rings.length+" rings.");
		
		
		Connectors connectors = bonds.getChemicalSample().getConnectorsTable();
		AtomNeighborMap atomNeighborMap = connectors.getAtomList(
				connectors.getBondMap());
		
		IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
		// The aromatic and ring properties are zeroed on every bond before rings are marked, so
		// bonds no longer in a ring lose earlier marks.
		aromaticProperty.setAll(0);
		
		IntProperty ringProperty = (IntProperty) bonds.getOrMakeProperty("ring");
		ringProperty.setAll(0);

		NameProperty bondTypeProperty = (NameProperty) bonds.getProperty("type");
		
		for(int i=0; i<rings.length; i++)
		{	
			PartRef[] ringAtoms =
				rings[i].getAtoms();
			int aromatic = rings[i].isRingAromatic(ringAtoms,
					atomNeighborMap,
					chrgProperty,
					anumProperty,
					bondTypeProperty);
			// A result of 1 marks the ring's bonds aromatic; any other value marks them as ring
			// bonds.
			if(aromatic == 1)
			{
				bonds.setBondsToAromatic(ringAtoms,atomNeighborMap);
			}
			else
			{
				bonds.setBondsToRingType(ringAtoms,atomNeighborMap);
			}
			
		} // end for(int i=0    

		if(rings.length>0)
		{
			// TSELECT3 is cleared here and read below to skip molecules already handled, so each
			// molecule's rings are fused once.
			atomDFlagProperty.clearAllSelectionFlag(SelFlag.TSELECT3);
		    int tselect3 = SelFlag.TSELECT3.getSelFlag();
		    int uselect = SelFlag.USELECT.getSelFlag();
		    
			int n1 = rings.length;
			for(int i=0; i<n1; i++)
			{
				PartRef atom = rings[i].getFirst();
				if(atom!= null)
				{
					int atomIndex = atomIDProperty.IDtoIndex(atom);
					// Only a ring whose first atom carries USELECT and not TSELECT3 starts a
					// molecule.
					if(atomDFlagProperty.flagIsSet(atomIndex,uselect)&&
							!atomDFlagProperty.flagIsSet(atomIndex,tselect3))
					{
						atomDFlagProperty.clearAllSelectionFlag(
								SelFlag.TSELECT2);
						// TSELECT2 is cleared and then set by flagFragment from that atom; rings
						// whose first atom carries it are collected for the molecule.
						bonds.getChemicalSample().flagFragment(
								atom,
								SelFlag.TSELECT2,
								null);
						ArrayList molRings = new ArrayList();
						for(int j=0; j<rings.length; j++)
						{
							if(atomDFlagProperty.flagIsSet(
									rings[j].getFirst(),
									SelFlag.TSELECT2))
							{
								molRings.add(rings[j]);
							}
						}
						RingInfo[] ringsInAMolecule = new RingInfo[molRings.size()];

						// The molecule's rings are fused into one ring; if it has atoms and tests
						// aromatic, its bonds are also set aromatic, on top of the marks per ring.
						RingInfo closureRing = rings[0].fuse((RingInfo[]) molRings.toArray(ringsInAMolecule));
						if(closureRing.size()>0)
						{
							PartRef[] ringAtoms =
								closureRing.getAtoms();

							int aromatic = rings[i].isRingAromatic(ringAtoms,
								atomNeighborMap,
								chrgProperty,
								anumProperty,
								bondTypeProperty);
							if(aromatic == 1)
							{
								bonds.setBondsToAromatic(ringAtoms,
										atomNeighborMap);
							}
						}
						// flagIfFlagged is given TSELECT3 and TSELECT2, so the fragment just
						// handled feeds the TSELECT3 test above.
						atomDFlagProperty.flagIfFlagged(
								SelFlag.TSELECT3,
								SelFlag.TSELECT2);
					} // end if uselect ...
				}	
			}	
		}	
	} // end setAromaticity()   
    
}

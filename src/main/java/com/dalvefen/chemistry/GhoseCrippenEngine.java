/*
 * Assigns each atom of a ChemicalSample an integer type code from its element, its real bonds, its
 * neighbours' elements and graph types, a bond-order "oxidation state" and the ring data held by a
 * MolecularGraph, then looks those codes up in per-type tables to give a summed logP, per-atom
 * logP values, a summed MR value or the length of a logP-weighted dipole vector. setUpStructure
 * must run first, because it prepares the graph and allocates the per-atom type array that every
 * calculation writes into. Each public calculation borrows the sample's atoms, bonds and
 * connectors tables into fields, runs assignGCAtomTypes, which fans out to the per-element typing
 * helpers and their shared counting helpers, and then sets those fields back to null. Type code 0
 * means "not typed", and its table entry is 0.0.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GhoseCrippenEngine {

	private static Logger m_log = LogManager.getLogger(GhoseCrippenEngine.class);
	/**
	 * Per-type logP contributions, indexed directly by the codes the GCType helpers return. Index
	 * 0 and every other 0.0 entry are read by the callers as "not parameterized", which clears the
	 * caller's flag.
	 */
	private static double itsLogPTable[] = {0.0 , -0.6771, -0.4873, -0.3633, -0.1366,
		  -1.0824, -0.8370, -0.6015, 
		  -0.5210, -0.4042, 0.3651, 
		  -0.5399, 0.4011, 
		  0.2263,  0.8282, 
		  -0.1053, -0.0681, -0.2287, -0.3665, -0.9188, 
		  -0.0082, -0.1047,  0.1513, -0.1000,  0.0068, 
		  0.1600, -0.1033,  0.0598,  0.1290,  0.1652, 
		  0.2975,  0.9421, 
		  0.2074, -0.1774, -0.2782, -0.3630, 
		-0.0321, 0.3568, 0.8255, 
		-0.1116, 0.0709, 
		0.4571, -0.1316, 0.0498, 
		0.1847, 0.0, 0.4418, 
		0.3343, 0.3161, -0.1488, 
		-0.3260, 0.2099, 0.3695, 
		0.2697, 0.3647, 0.0, 
		0.1402, 0.4860, 
		-0.3514, 0.1720, 
		0.2712, 1.5810, 
		0.0, 0.0, 
		0.1473, 0.0, 0.1187, 
		0.2805, 0.3954, 0.3132, 
		0.4238, 0.8678, 
		-0.0528, 0.4198, 0.1461, 
		-0.1106, -2.7640, -2.7919, 
		
		0.5721, 0.0 ,  0.0, 
		0.4174, 0.2167, 0.2792, 
		0.5839, 0.3425, 0.9609, 
		
		0.5594, 0.4656, 0.9624,
		0.6345, 1.0242, 

		0.4374, 0.4332, 1.2362, 
		0.9351, 1.4350, 0.6000, 0.7500, 1.7018, 0.9336, 

		0.0, 0.0, 0.0, 0.0, 0.0, 0.7268,0.6145, 0.3828, -0.1708, 0.3717,

		0.0, 0.0, 0.0, 0.0, 0.0, -1.6251,  0.3308, 
		0.0, 0.0, 0.0236}; 
	          
	

	/**
	 * Per-type MR contributions, indexed by the same type codes as the logP table. calculateMR
	 * likewise treats a 0.0 entry as a type with no parameter.
	 */
	private double itsMRTable[] = {0.0, 2.968, 2.9116, 2.8028, 2.6205,
	                             3.0150, 2.9244, 2.6329, 
	                             2.5040, 2.377, 2.5559, 
	                             2.3030, 2.3006, 
	                             2.9627, 2.3038, 
	                             3.2001, 4.2654, 3.9392, 3.6005, 4.487,
	                             3.2001, 3.4825, 4.2817, 3.9556, 3.4491, 
	                             3.8821, 3.7593, 2.5009, 2.5000, 3.0627, 
	                             2.5009, 2.5000, 2.6632,
	                             3.4671, 3.6842, 2.9372, 4.0190, 4.7770, 
	                             3.9031, 3.9964, 3.4986, 3.4997, 2.7784,
	                             2.6267, 2.5000, 
	                             0.0000, 0.8447, 0.8939, 0.8005, 0.8320, 
	                             0.8000, 0.8188, 0.9215, 0.9769, 0.7701,
	                             0.0000, 1.7646, 1.4778, 1.4429, 1.6191, 
	                             1.3502, 1.9450, 0.0000, 0.0000,
	                            11.1366, 13.1149, 2.6221, 2.5000, 
	                             2.8980, 3.6841, 4.2808, 3.6189, 2.5000, 
	                             2.7956, 2.700, 4.2063, 4.0184, 
	                             3.0009, 4.7142, 0.0000, 0.0000, 
	                             0.8725, 1.1837, 1.1573, 0.8001, 1.5013, 
	                             5.6156, 6.1022, 5.9921, 5.3885,
	                             6.1363, 8.5991, 8.9188, 8.8006, 8.2065, 
	                             8.7352,13.9462,14.0792, 14.0730, 
	                             12.9918, 13.3408, 0.0, 0.0, 0.0, 0.0,
	                              0.0, 7.8916,  7.7935, 9.4338, 
	                              7.7223, 5.7558, 
	                            
	                             0.0000,  0.0000,  0.0000,  0.0000,  0.0000, 5.5306,  
	                                5.5152,  6.8360, 10.0101,  5.2806};
	
	/**
	 * One type code per atom, in the sample's atom index order 0..getAtomCount()-1. setUpStructure
	 * allocates it, and assignGCAtomTypes fills it.
	 */
	short itsGCAtomTypes[] = null;
	/**
	 * When set, assignGCAtomTypes returns without retyping. setUpStructure clears it for each new
	 * structure.
	 */
	boolean hasGCAtomTypes = false;	
	
	ChemicalSample itsSample = null;
	/**
	 * Supplies the atom types (the code's own comments read 1 as aliphatic and 3 as aromatic), the
	 * rings and the aromaticity that the typing rules depend on.
	 */
	MolecularGraph itsGraph = null;

	  /**
	   * Valid only while a public calculation or setUpStructure is running, and null otherwise.
	   * Every typing helper dereferences these fields, so they must be set before
	   * assignGCAtomTypes is called.
	   */
	  Atoms atoms = null;
	  Bonds bonds = null;
	  Connectors connectors = null;

	
	/**
	 * Stores the sample and creates an empty graph only. The type array stays null until
	 * setUpStructure runs, so a calculation called before it would fail on the array access.
	 */
	public GhoseCrippenEngine(ChemicalSample cs) {
		   itsGCAtomTypes = null;
		   hasGCAtomTypes = false;
		   itsSample = cs;
		   itsGraph = new MolecularGraph();
	}

	

	/**
	 * Releases the graph and every reference. The instance can't be used after this, because
	 * itsGraph becomes null.
	 */
	public void destroy() {
		itsGCAtomTypes = null;
		   itsSample = null;

		   itsGraph.destroy();
		   itsGraph = null;

		    connectors = null;
		    atoms = null;
		    bonds = null;
	}
	

	/**
	 * Rebuilds the graph and the type array for a new sample. It returns false if the graph can't
	 * be set up; by then itsSample has already been replaced, but the old type array is left in
	 * place.
	 */
	public boolean setUpStructure(ChemicalSample theSample) {
		  itsSample = theSample;
		  // The graph must be ready before typing, because the helpers query its atom types,
		  // smallest rings and aromatic flags.
		  if (!itsGraph.setUpStructure(itsSample, false))
		    return false;
		  hasGCAtomTypes = false;
		  if (itsGCAtomTypes != null) 
			  itsGCAtomTypes = null;
		  
		  // The array is sized to the atom count, so it stays in step with the per-atom loops in
		  // the calculate methods.
		  itsGCAtomTypes = new short[itsSample.getAtomCount()];
		  if (itsGCAtomTypes == null)
			  return false;
		  // The tables are borrowed only for the typing pass and are nulled again after it.
		  atoms = (Atoms)itsSample.getAtomsTable();	  
		  bonds = (Bonds)itsSample.getBondsTable();
		  connectors = (Connectors)itsSample.getConnectorsTable();
		  assignGCAtomTypes();
		  itsGraph.flagAromaticRingBonds();

		  atoms = null;
		  bonds = null;
		  connectors = null;
		  return true;
		}



	/**
	 * Sums the logP table entry for each atom's type. allAtomsParameterized is a one-element out
	 * array: it is set true here and cleared if any atom's entry is 0.0, which covers elements
	 * outside the typing switch (they get type 0). Worked example for methane: the carbon has 4 H,
	 * 4 real bonds and no heteroatoms, so it gets type 1. Each H sits on a carbon with oxidation
	 * state 0 and no carbon neighbours, so if the graph gives that carbon type 1, each H gets type
	 * 46. The result is itsLogPTable[1] + 4 × itsLogPTable[46].
	 */
	public double calculateLogP(boolean[] allAtomsParameterized) {

		  allAtomsParameterized[0] = true;

		  atoms = (Atoms)itsSample.getAtomsTable();	  
		  bonds = (Bonds)itsSample.getBondsTable();
		  connectors = (Connectors)itsSample.getConnectorsTable();

		  assignGCAtomTypes();
		  double theLogPValue = 0.0;
		  for (short iAtom=0; iAtom<itsSample.getAtomCount(); iAtom++) {
		    // The stored short code is widened to an int index, so every code a helper returns
		    // must lie within the table's bounds.
		    double addLogP = itsLogPTable[(int)itsGCAtomTypes[iAtom]];
		    theLogPValue += addLogP;
		    if (addLogP == 0.0) {// not yet parameterized
		      allAtomsParameterized[0] = false;
		    }
		  }

		  atoms = null;
		  bonds = null;
		  connectors = null;

		  return theLogPValue;
		}
		
		/**
		 * Same typing and lookup as calculateLogP, but it returns each atom's contribution at that
		 * atom's index instead of the sum. The array is sized by the atoms table, and the loop
		 * runs over the sample's atom count.
		 */
		public double[] getAtomLogP(boolean[] allAtomsParameterized) {

		  allAtomsParameterized[0] = true;

		  atoms = (Atoms)itsSample.getAtomsTable();	  
		  bonds = (Bonds)itsSample.getBondsTable();
		  connectors = (Connectors)itsSample.getConnectorsTable();
		  assignGCAtomTypes();
		  
		  double theLogPValues[] = new double[atoms.size()];

		  for (short iAtom=0; iAtom<itsSample.getAtomCount(); iAtom++) {
		    double addLogP = itsLogPTable[(int)itsGCAtomTypes[iAtom]];
		    theLogPValues[iAtom] = addLogP;
		    if (addLogP == 0.0) {// not yet parameterized
		      allAtomsParameterized[0] = false;
		    }
		  }

		  atoms = null;
		  bonds = null;
		  connectors = null;

		  return theLogPValues;
		}
		/**
		 * Summed molar refractivity through the same typing pass, using itsMRTable. A 0.0 entry
		 * clears the out flag in the same way as in calculateLogP.
		 */
		public double calculateMR(boolean[] allAtomsParameterized) {

			  allAtomsParameterized[0] = true;

			  atoms = (Atoms)itsSample.getAtomsTable();	  
			  bonds = (Bonds)itsSample.getBondsTable();
			  connectors = (Connectors)itsSample.getConnectorsTable();
			  
			  assignGCAtomTypes();
			  double theMRValue = 0.0;
			  for (short iAtom=0; iAtom<itsSample.getAtomCount(); iAtom++) {
			    double addMR = itsMRTable[(int)itsGCAtomTypes[iAtom]];
			    theMRValue += addMR;
			    if (addMR == 0.0) {
			      allAtomsParameterized[0] = false;
			    }
			  }

			  atoms = null;
			  bonds = null;
			  connectors = null;
			
			  return theMRValue;
		}


 /**
  * Dispatches each atom to an element-specific helper by atomic number. Elements not listed keep
  * type 0. It requires the atoms, bonds and connectors fields to be set and itsGCAtomTypes to hold
  * at least the atom count.
  */
 void assignGCAtomTypes() 
 {
	  if (hasGCAtomTypes)
	    return; // already calculated

	  short atomGCType;
	  IntProperty anums = atoms.getAnumProperty();
	  IDSampleProperty idProperty = atoms.getIDProperty();

	  for (int iAtom=0, n = itsSample.getAtomCount(); iAtom < n; iAtom++) {
		  // The helpers address atoms by PartRef, not by index, so the index is converted once per
		  // atom here.
		  PartRef   iAtomPartRef = idProperty.getPartRef(iAtom);
	    atomGCType = 0;
	    switch(anums.getAsInt(iAtomPartRef)) {
	      case 1:
	        atomGCType = GCTypeHydrogen(iAtomPartRef);
	        break;
	      case 6:
	        atomGCType = GCTypeCarbon(iAtomPartRef);
	        break;
	      case 7:
	        atomGCType = GCTypeNitrogen(iAtomPartRef);
	        break;
	      case 8: 
	        atomGCType = GCTypeOxygen(iAtomPartRef);
	        break;
	      case 9:
	      case 17:
	      case 35:
	      case 53:
	        atomGCType = GCTypeHalogen(iAtomPartRef);
	        break;
	      case 15:
	        atomGCType = GCTypePhosphorus(iAtomPartRef);
	        break;
	      case 16:
	        atomGCType = GCTypeSulfur(iAtomPartRef);
	        break;
	      case 34:
	        atomGCType = GCTypeSelenium(iAtomPartRef);
	        break;
	      // Other elements (for example boron or silicon) keep atomGCType 0, so they make the
	      // calculations report "not parameterized".
	      default: ;
	    } //switch
	    itsGCAtomTypes[iAtom] = atomGCType;
	  } // for
	  
	}

/**
 * Types a hydrogen from the atom it is bonded to. Hydrogens without exactly one real bond get 0,
 * and hydrogens on a non-carbon get 50. On carbon, the type depends on the carbon's graph type and
 * oxidation state, and a beta-position multiple bond to a heteroatom then overrides it to 51.
 */
short 
GCTypeHydrogen(PartRef iAtom) 
{
  
  short aType = 0;
  if (realBondCount(iAtom) != 1)
    return aType;
  // find the single real bond of the hydrogen
  PartRef[] bondPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
  // Because realBondCount returned 1, the loop below always finds a real bond, so iaBond is
  // non-null at getBondedAtom.
  PartRef iaBond = null;
  
  for (int i=0; i<bondPartRefs.length; i++) {
    if ( realBond(bonds.getBondType(bondPartRefs[i]))) {
      iaBond = bondPartRefs[i]; 
      break;
    }
  }
  
  PartRef bondedAtom =  bonds.getBondedAtom(iaBond, iAtom);
  if (atoms.getAtomicNumber(bondedAtom) == 6) {
    int oxState = getOxidationState( bondedAtom);
    PartRef[] bPartRefs = connectors.getConnectedObjects(bondedAtom, DataDictionary.BONDID);

    switch (itsGraph.getAtomType( bondedAtom)) {
      case 1: // aliphatic
        if (oxState == 0) {
          // hydrogen attached to alpha-carbon
          short nHetAtom = 0;
          for (int iBond=0 ; iBond<bPartRefs.length; iBond++) {
            if (realBond( bonds.getBondType(bPartRefs[iBond]))) {
              PartRef jAtom = bonds.getBondedAtom(bPartRefs[iBond], bondedAtom);
              
               if (atoms.getAtomicNumber( jAtom) == 6)
                 nHetAtom += getHetAtomCount( jAtom);
             }
           }

          if (nHetAtom == 0)
            aType = 46;
          else if (nHetAtom == 1)
            aType = 52;
          else if (nHetAtom == 2)
            aType = 53;
          else if (nHetAtom == 3)
            aType = 54;
          else
            aType = 55;
          }
        else if (oxState == 1)
          aType = 47;
        else if (oxState == 2)
          aType = 48;
        else 
          aType = 49;
        break;
      // Graph types 2 and 3 share one mapping, shifted down by one oxidation step compared with
      // the aliphatic case. Type 4 gives 48 only at oxidation state 0.
      case 2: case 3:
      switch (oxState) {
        case 0: aType = 47; break;
        case 1: aType = 48; break;
        default: aType = 49;
      }
      break;
      case 4:
      switch (oxState) {
        case 0: aType = 48; break;
        default: aType = 49;
      }
      break;
      default: ;
    }
    // test alphas for beta-carbonyl
    for (int iBond=0; iBond < bPartRefs.length; iBond++) {
      // Runs after the switch and can override any earlier carbon-based type. The break below
      // leaves only the inner loop, but aType stays 51 once it has been set.
      if (bonds.getBondType(bPartRefs[iBond]) == BondType.Single) { // only single bonds can be beta
    	  PartRef jAtom = bonds.getBondedAtom(bPartRefs[iBond], bondedAtom);
        if (atoms.getAtomicNumber(jAtom) == 6) {
          PartRef[] jBondPartRefs = connectors.getConnectedObjects(jAtom, DataDictionary.BONDID);
          // get beta atom neighbors

          for (int jBond=0; jBond<jBondPartRefs.length; jBond++)
            if (bonds.getBondType(jBondPartRefs[jBond]) == BondType.Double
                   || bonds.getBondType(jBondPartRefs[jBond]) == BondType.Triple) {
            	PartRef kAtom = bonds.getBondedAtom(jBondPartRefs[jBond], jAtom);
              // A partner that is neither carbon nor hydrogen counts as a heteroatom here.
              if (atoms.getAtomicNumber( kAtom)!= 6 && atoms.getAtomicNumber( kAtom) != 1 ) {
                aType = 51;
                break;
              }
            }
        }
      }
    }
  }
  else {
    // A hydrogen bonded to any non-carbon atom (O, N, S and so on) gets this single type.
    aType = 50;
  }
  return aType;
}


short 
GCTypeCarbon(PartRef iAtom) 
{
    // Types a carbon first by its real bond count and its counts of H, C and heteroatom
    // neighbours. For carbons that the graph calls type 3, aromatic rules then override that
    // result, and five-membered rings containing a qualifying N, O or S refine it further.
    short aType = 0;

  PartRef jAtom;

  // local variables used for different carbon atom types
  short nH , nC ;
  short nBond;
  int nHet;
  short nCar ;
  int nCsp2;
  short nCsp3 ;
  short nHetDB;

  // Get some basic information.
  nH = getBondedCount(iAtom, 1);
  nC = getBondedCount(iAtom, 6);
  nBond = (short) realBondCount(iAtom);
  // Every real-bond neighbour that is not H or C counts as a heteroatom.
  nHet = nBond - nH - nC;
  // Neighbours of graph type 3 are counted as aromatic, and types 2 and 3 together as sp2.
  nCar = getBondedTypeCount(iAtom, 3);
  nCsp2 = nCar + getBondedTypeCount(iAtom, 2);
  nCsp3 = getBondedTypeCount(iAtom, 1);
  // Counts non-single real bonds to non-carbon atoms. A nonzero count sends three- or two-bonded
  // carbons to the carbonyl/nitrile-like branch.
  nHetDB = 0; // sum of multiple bonds with non-C hetero atoms

  PartRef[] bondPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);

   for (int iBond = 0; iBond<bondPartRefs.length; iBond++) {
	  if (realBond( bonds.getBondType(bondPartRefs[iBond]))) {
		  PartRef toAtom = bonds.getBondedAtom(bondPartRefs[iBond], iAtom);
		  if (bonds.getBondType(bondPartRefs[iBond]) != BondType.Single && atoms.getAtomicNumber( toAtom) != 6) {
			  nHetDB++;
		  }
	  }
   }

  // Four-bonded carbons always take the first branch, even when nHetDB is nonzero.
  if (nHetDB == 0 || nBond == 4) {                 // no multiple bonds to hetero atoms, or sp3
    if (nBond == 4) {                           // sp3
      // Example: in ethanol, CH3 has nH 3 and nHet 0, so it gets type 1, while CH2 has nH 2 and
      // nHet 1, so it gets type 6. nH values 4 and 3 share type 1.
      if (nHet == 0) {                         //  C only
        if (nH == 4 || nH == 3)
          aType = 1;
        else if (nH == 2)
          aType = 2;
        else if (nH == 1)
          aType = 3;
        else
          aType = 4;

      }
      else if (nHet == 1) {                     // 1 other heavy atom

        if (nH == 3)
          aType = 5;
        else if (nH == 2)
          aType = 6;
        else if (nH == 1)
          aType = 8;
        else
          aType = 11;

      }
      else if (nHet == 2) {                    // 2 other heavy atoms
        if (nH == 2)
          aType = 7;
        else if (nH == 1)
          aType = 9;
        else
          aType = 12;
      }
      else if (nHet == 3)  {                   // 3 other heavy atoms
        if (nH == 1)
          aType = 10;
        else
          aType = 13;
      }
      else { // 4 or more
        aType = 14;
      }
    }
    else if (nBond == 3) {                  // sp2

      // Three-bonded carbons with no multiple bond to a heteroatom, split by heteroatom and
      // hydrogen counts. nH 2 gives 15 whether or not a heteroatom is present.
      if (nHet == 0)  {
        if (nH == 2)
          aType = 15;
        else if (nH == 1)
          aType = 16;
        else
          aType = 17;

      }
      else if (nHet == 1 )  {
        if (nH == 2)
          aType = 15;
        else if (nH == 1)
          aType = 18;
        else
          aType = 19;
      }
      else  {  // more
        aType = 20;
      }

    }
    else if (nBond == 2)  {                 // sp
      // Two-bonded carbons: terminal CH first, then any heteroatom neighbour, otherwise carbon
      // only.
      if (nH == 1)
        aType = 21;
      else if (nHet > 0)
        aType = 23;
      else
        aType = 22;

    }
    else {
      // Carbons with one real bond or more than four real bonds stay untyped here, although the
      // aromatic block below can still assign them.
      aType = 0;
    }

  }
  else {                                 // multiple bonds to hetero atoms
    switch (nBond) {

      case 3:                                 // sp2
        // Example: acetaldehyde's carbonyl carbon has nH 1 and one CH3 neighbour; if the graph
        // gives that neighbour type 1, nCsp3 is 1 and the type is 36. Acetone's carbonyl carbon
        // has nH 0, nC 2 and nCsp3 2, which gives 38.
        if (nH == 1) {
          if (nCsp3 == 1)
            aType = 36;
          else if (nC == 1)
            aType = 37;
          else
            aType = 41;
        }
        else if (nH == 0) {
          if (nC == 2) {
            if (nCsp3 == 2)
              aType = 38;
            else
              aType = 39;
          }
          else if (nC == 1)
            aType = 40;
          else
            aType = 41;
        }
        else
          aType = 15;
        break;
      case 2:                                 // sp
        // Any two-bonded carbon with a multiple bond to a heteroatom gets 40; other bond counts
        // leave 0.
        aType = 40;
        break;
      default: break;
    }
  }

    // Everything from here overrides the type chosen above.
    if (itsGraph.getAtomType( iAtom)==3) {                  // aromatic carbons

      // Example: a benzene CH has two aromatic neighbours and one H, so it gets 24, and a toluene
      // ring carbon bearing the methyl gets 25.
      if (nCar == 1) {
        if (nH == 1)
          aType = 27;
        else if (nHet == 1)
          aType = 28;
        else
          aType = 29;
      }
      else if (nCar >= 2) {
        if (nH == 1)
          aType = 24;
        else if (nHet == 0)
          aType = 25;
        else
        {
          // A ring carbon with a heteroatom substituent gets 26, unless one of its non-carbon
          // neighbours is itself in an aromatic ring, in which case it gets 28.
          aType = 26;
          PartRef[] iBondPartRefs = connectors.getConnectedObjects(iAtom,DataDictionary.BONDID);
          for (int iBond = 0; iBond<iBondPartRefs.length; iBond++) {
            if (realBond( bonds.getBondType(iBondPartRefs[iBond]))) {
              jAtom = bonds.getBondedAtom(iBondPartRefs[iBond], iAtom);
              if (atoms.getAtomicNumber( jAtom) != 6 && itsGraph.isInAromaticRing( jAtom)) {
                aType = 28;
              }

            }
          }
        }
      }
      else { // nCar == 0
        if (nH == 1)
          aType = 30;
        else if (nHet == 2)
          aType = 31;
        else
          aType = 32;
      }
      // getSmallestRing gives a negative value when there is no ring, so the size check runs only
      // for a real ring.
      short aRing = itsGraph.getSmallestRing(iAtom);
      if (aRing >= 0 && itsGraph.getRingAtomCount( aRing) == 5) {
        // Set when a ring atom bonded to this carbon is an N with three real bonds, or is any O or
        // S. If several qualify, pyrroleAtom keeps the last one found.
        boolean isPyrrole = false;
        PartRef pyrroleAtom = null;
        PartRef[] jPartRefs = null;
        for (int j = 0; j<itsGraph.getRingAtomCount( aRing); j++) {
          jAtom = itsGraph.getRingAtom( aRing, j);
          if (jAtom != iAtom
              && connectors.arePartsBonded(iAtom, jAtom) ) {
            int toZ = atoms.getAtomicNumber(jAtom);
            if (  ((toZ == 7) // "N"
                && (realBondCount( jAtom) == 3)
                ) ||
                toZ == 8 || toZ == 16) {
              isPyrrole = true;
              pyrroleAtom = jAtom;
            }
          }
        }
        if (isPyrrole) {
          if (nCar > 1)
            aType = 34;
          else if (nCar == 1) {
            if (nH == 1)
              aType = 33;
            else {
              aType = 35;

              // A carbon that has only one aromatic neighbour and carries a substituent gets 43 if
              // any neighbour other than the ring heteroatom shares an aromatic ring with it. It
              // returns at once, which skips the remaining neighbours.
              jPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
              for (int j=0; j<jPartRefs.length; j++) {
                if ( realBond(bonds.getBondType(jPartRefs[j]))) {
                	jAtom = bonds.getBondedAtom(jPartRefs[j], iAtom);
                  if (jAtom != pyrroleAtom) {
                    short iRing = itsGraph.commonRingNumber(iAtom, jAtom);
                    if (iRing >= 0 && itsGraph.isRingAromatic( iRing)) {
                      aType= 43;
                      return aType;
                    }
                  }
                }
              }
            }
          }
          else if (nH == 1)
            aType = 42;
          else
            aType = 44;
        }
      }
    }

    return aType;
  }


short 
GCTypeNitrogen(PartRef iAtom) 
{
    // Types a nitrogen by its real bond count and its neighbours' elements and graph types. Later
    // passes may override that type: two oxygen neighbours, membership in an aromatic ring, and a
    // three-bonded ring N with a singly bonded oxygen.
    PartRef jAtom, kAtom;
  short nH , nC , nO , nCsp3, nCar, nBond;
  int nCsp2;
  short aType = 0;
  
  // get some basic information
  nH = getBondedCount(iAtom, 1);
  nC = getBondedCount(iAtom, 6);
  nO = getBondedCount(iAtom, 8);
  nCar = getBondedTypeCount(iAtom, 3);
  nCsp2 = nCar + getBondedTypeCount(iAtom, 2);
  nCsp3 = getBondedTypeCount(iAtom, 1);
  nBond = (short) realBondCount(iAtom);

  
  switch(nBond){
    case 1: aType =74; break;
    case 2:                    // either =N-  or  -NH- or aromatic N
    {
      // Neighbours of graph types 2, 3, 5, 7 and 17 all count toward this total. More than one of
      // them gives 75.
      int nSp2 = nCsp2 + getBondedTypeCount(iAtom, 7) + getBondedTypeCount(iAtom, 5) + getBondedTypeCount(iAtom, 17);
      if (nSp2 > 1)
        aType = 75;
      else if (nC == 0)
        aType = 78;
      else if (nC == 1 && nCar == 1)
        aType = 78;           // =CH- , pyridine-type
      else aType = 74;
      break;
    }
    case 3: // tricoordinated
    {
      // Example: an N with one neighbour of graph type 1 and two H gets 66, and three type-1
      // neighbours give 68. If none of the listed patterns matches, aType stays 0 before the scan
      // below.
      if (nCsp3 == 1 && nH == 2)
        aType = 66;              // -NH2
      else if (nCsp3 == 2 && nH == 1)
        aType = 67;              // >NH-
      else if (nCsp3 == 3)
        aType = 68;              // >N-
      else if (nH == 2)
        aType = 69;
      else if (nH == 1 && nCsp2 == 1 && nCsp3 == 1)
        aType = 70;
      else if (nCsp2 == 1 && nCsp3 == 2)
        aType = 71;
      else if ((nCsp2 == 2 && nH == 1) ||
          (nCsp2 == 2 && nCsp3 == 1) ||
          nCsp2 == 3
          ){
        aType = 73;

      }

      // neighbour carbonyl carbon or hetero double bond gives type 72
      PartRef[] iBondPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
      // Looks two bonds out. A neighbour carbon with three real bonds that carries an O with one
      // real bond (as in an amide) sets 72, and so does a non-carbon neighbour with a double bond
      // to another non-carbon atom. The back bond to this nitrogen is also visited.
      for (int iBond1 = 0; iBond1 < iBondPartRefs.length; iBond1++) {
        if (realBond(bonds.getBondType(iBondPartRefs[iBond1]))) {
        	PartRef toAtom = bonds.getBondedAtom(iBondPartRefs[iBond1], iAtom);
          jAtom =  toAtom;
          PartRef[] jBondPartRefs = connectors.getConnectedObjects(jAtom, DataDictionary.BONDID);
          for (int jBond = 0; jBond < jBondPartRefs.length; jBond ++){
            if (realBond(bonds.getBondType(jBondPartRefs[jBond]))) {
              PartRef toAtom1 = bonds.getBondedAtom(jBondPartRefs[jBond], toAtom);
              kAtom =  toAtom1;
              if ((atoms.getAtomicNumber(jAtom) == 6 ) &&
                  realBondCount(jAtom) == 3){
                if (atoms.getAtomicNumber(kAtom) == 8  &&
                    realBondCount(kAtom) == 1)
                  aType = 72;
              }
              else if (atoms.getAtomicNumber( jAtom) != 6 && atoms.getAtomicNumber( kAtom) != 6 && // other non-carbon
                  (bonds.getBondType( jBondPartRefs[jBond]) == BondType.Double
                      )
                )
                aType = 72;
            }
          }
        }
      }

      break;
    }
    default:
      break;
  }

  // Two oxygen neighbours override the earlier type. The result is 76 if there is one sp2
  // neighbour, or if any carbon neighbour bears a singly bonded oxygen, and 77 otherwise.
  if (nO == 2)  {
    aType = 77;
    if (nCsp2 == 1)
      aType = 76;
    else {
      PartRef[] iBondPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
      for (int iBond1 = 0; iBond1 < iBondPartRefs.length; iBond1++) {
        if (realBond(bonds.getBondType(iBondPartRefs[iBond1]))) {
        	PartRef toAtom = bonds.getBondedAtom(iBondPartRefs[iBond1], iAtom);
          jAtom =  toAtom;
          if (atoms.getAtomicNumber(jAtom) == 6) {
            PartRef[] jBondPartRefs = connectors.getConnectedObjects(jAtom, DataDictionary.BONDID);
            for (int jBond = 0; jBond < jBondPartRefs.length; jBond++){
              if (realBond(bonds.getBondType(jBondPartRefs[jBond]))) {
                PartRef toAtom1 = bonds.getBondedAtom(jBondPartRefs[jBond], toAtom);
                kAtom =  toAtom1;
                if (atoms.getAtomicNumber(kAtom) == 8 && realBondCount(kAtom) == 1)   {
                  aType = 76;
                }
              }
            }
          }
        }
      }

    }
  }

  // Ring rules run last. A smallest ring that is aromatic and has fewer than six atoms gives 73
  // for three real bonds or 75 otherwise; failing that, membership in any aromatic ring gives 75.
  short aRing = itsGraph.getSmallestRing( iAtom);
  if (aRing >= 0) {
    if (itsGraph.isRingAromatic( aRing) && itsGraph.getRingAtomCount( aRing) < 6) {
      if (realBondCount( iAtom) == 3)
        aType = 73;
      else
        aType = 75;

    }
    else if (itsGraph.isInAromaticRing( iAtom))
      aType = 75;
  }
  // A three-bonded nitrogen typed 75 becomes 76 when one of its neighbours is an oxygen with a
  // single real bond.
  if (aType == 75 && realBondCount(iAtom) == 3) {
    PartRef[] iBondPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
    for (int jBond = 0; jBond < iBondPartRefs.length; jBond++){
      if (realBond(bonds.getBondType(iBondPartRefs[jBond]))) {
      	PartRef toAtom1 = bonds.getBondedAtom(iBondPartRefs[jBond], iAtom);
        kAtom =  toAtom1;
        if (atoms.getAtomicNumber(kAtom) == 8 &&
            realBondCount(kAtom) == 1) {
          aType = 76;

        }
      }
    }
  }

  return aType;
}



/**
 * Types an oxygen. One real bond gives 58, or 61 when the neighbour is a nitrogen that carries
 * more than one oxygen. Otherwise sp2 neighbours, carbon count and H count pick the type.
 * Examples: methanol's O, if its carbon has graph type 1, gives nCsp3 1 and nH 1, so 56. Phenol's
 * O gives 57, because nC is 1. Water has nC 0 and nH 2, so it falls through to 60.
 */
short 
GCTypeOxygen(PartRef iAtom) {
  short nH , nC , nN , nCsp3, nBond;
  int nCsp2;
  
  short aType = 0;
  
  
  // get some basic information
  nH = getBondedCount(iAtom, 1);
  nC = getBondedCount(iAtom, 6);
  nN = getBondedCount(iAtom, 7);
  nCsp2 = getBondedTypeCount(iAtom, 2) + getBondedTypeCount(iAtom, 3);
  nCsp3 = getBondedTypeCount(iAtom, 1);
  nBond = (short) realBondCount(iAtom);
  
  if (nBond == 1) {
    aType = 58;

    if (nN == 1) {
      PartRef[] iaBondPartRefs = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
      short iaBond;
      // nBond is 1 here, so a real bond exists and the scan stops before running past the array.
      for (iaBond = 0; !realBond(bonds.getBondType(iaBondPartRefs[iaBond])); iaBond++);
      PartRef bondedAtom = bonds.getBondedAtom(iaBondPartRefs[iaBond], iAtom);
      if (getBondedCount(bondedAtom, 8) > 1)
        aType = 61;

    }
  }
  else if (nCsp2 == 2 || ( nCsp2 == 1 && nC == 2))
    aType = 60;
  else if (nC == 2)
    aType = 59;                          // ether oxygen -C-O-C
  else if (nCsp3 == 1 && nH == 1)
    aType = 56;                          // -OH
  else if (nH == 1)
    aType = 57;
  else {
      aType = 60;
  }

  return aType;
}
  



short 
GCTypeHalogen( PartRef iAtom) 
{
  
  short aType = 81; // default F
  
 if (realBondCount(iAtom) == 1)
 {
    PartRef[] iaBondPartRefs = connectors.getConnectedObjects(iAtom,DataDictionary.BONDID);
    short iaBond=0;
    for (iaBond = 0; !realBond(bonds.getBondType(iaBondPartRefs[iaBond])); iaBond++);
    PartRef bondedAtom = bonds.getBondedAtom(iaBondPartRefs[iaBond], iAtom);
    if (atoms.getAtomicNumber(bondedAtom ) == 6) // carbon
    {
      // The halogen itself counts toward this, so a carbon that bears a halogen always has an
      // oxidation state of at least 1.
      int oxState = getOxidationState( bondedAtom);
 
                                    
      short bondedBonds = (short) realBondCount(bondedAtom);
 
      switch (bondedBonds) {
       case 3:
            if (oxState == 1) 
                aType = 84;
            else 
              aType = 85;
             break;

        // Example: in CH3Cl the carbon has 4 bonds and oxidation state 1, so the code is 81 + 5 =
        // 86; in CH2Cl2 the oxidation state is 2, which gives 82 + 5 = 87.
        case 4: 
                if (oxState == 1)       
              aType = 81;
          else if (oxState == 2)
              aType = 82;
            else
            aType = 83;
            break;

        // Carbons with a real bond count other than 3 or 4, and halogens on non-carbon atoms, take
        // 85 before the element shift.
        default:
        aType = 85;
        break;
    }
      

  }
  else 
    aType = 85;

    // shift the fluorine types to the other halogens
    switch (atoms.getAtomicNumber(iAtom )) {
      // Fluorine keeps the base code unshifted.
      case 17: aType += 5; break; // "Cl"
      case 35: aType += 10; break;// "Br"
      case 53: aType += 15; break;  // "I"
    
  }
 }
 else
   aType = 0;

  return aType;
}



/**
 * Types phosphorus by its real bond count (3 or 4) and its number of carbon neighbours.
 * Combinations not listed, and any other bond count, give 0.
 */
short 
GCTypePhosphorus(PartRef iAtom) {
  short aType = 0;
  short aBondCount = (short) realBondCount( iAtom);
  short aCarbonCount = getBondedCount( iAtom, 6 );
  if (aBondCount == 3) {
    if (aCarbonCount == 3) //"C"
      aType = 119;
    else if (aCarbonCount == 0)
      aType = 118;
    else
      aType = 0;
  }
  else if (aBondCount == 4) {
    if (aCarbonCount == 3)
      aType = 116;
    else if (aCarbonCount == 0)
      aType = 117;
    else if (aCarbonCount == 1)
      aType = 120;
    else
      aType = 0;
  }

  return aType;
}



/**
 * Types sulfur from its real bond count, with neighbour counts deciding the two- and higher-bonded
 * cases.
 */
short 
GCTypeSulfur(PartRef iAtom) {
  
  short aType = 0;
  switch(realBondCount( iAtom)) {
    
    case 1:

      aType = 108;

    break;

    // A sulfur with two bonds gets 106 only when it has one carbon and one hydrogen neighbour;
    // every other two-bond case gets 107.
    case 2:        
     {
      short bondedSulfurs =  getBondedCount(iAtom, 16); 
      short bondedCarbons =  getBondedCount(iAtom, 6);
      short bondedHydrogens = getBondedCount(iAtom, 1);

     if (bondedCarbons == 2 || (bondedCarbons == 1 && bondedSulfurs == 1))

        aType = 107;

     else if (bondedCarbons == 1 && bondedHydrogens == 1)
      aType = 106;

     else
       aType = 107;
     }
    break;

    // Also reached with zero real bonds. Both carbon-count arms apply the same oxygen and bond
    // tests, so the result is 109 for one O with three bonds, 110 for two O with four bonds, and 0
    // otherwise.
    default:
     {
       short bondedCarbons =  getBondedCount(iAtom, 6); 
       short bondedOxygens =   getBondedCount(iAtom, 8);
       if (bondedCarbons == 2)
       {
         if (bondedOxygens == 1 && realBondCount(iAtom) == 3)   // sulfoxide
           aType = 109;
         else if (bondedOxygens == 2 && realBondCount(iAtom) == 4)                      // sulfone
           aType = 110;
         else
           aType = 0;
       }

       else  
         if (bondedOxygens == 1 && realBondCount(iAtom) == 3)   // sulfoxide
           aType = 109;
         else if (bondedOxygens == 2 && realBondCount(iAtom) == 4)                      // sulfone
           aType = 110;
         else
           aType = 0; 

     }
  }
  return aType;
}




/**
 * Selenium gets 65 with exactly one real bond, and 64 otherwise, including when it has no bonds.
 */
short 
GCTypeSelenium( PartRef iAtom ) {
  short aType = 64;
 if (realBondCount(iAtom) == 1) // singly bonded selenium
   aType = 65;
return aType;
}


/**
 * Adds up the bond orders from this atom to neighbours that are neither H nor C, counted in
 * doubled units (2, 4 or 6, with a bond whose type maps to 7 counted like a double bond) and
 * halved at the end. Example: acetone's carbonyl carbon gives 4 / 2 = 2, and a carboxyl carbon
 * with C=O and C-O gives 6 / 2 = 3.
 */
int 
getOxidationState(PartRef iAtom) {
	short oxStateX2=0;
	int oxState;
	PartRef jPartRef;

	PartRef[] iBondPartRef = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
	for (int iBond = 0; iBond < iBondPartRef.length ; iBond++) {
		if (realBond(bonds.getBondType(iBondPartRef[iBond]))) {
			jPartRef = bonds.getBondedAtom(iBondPartRef[iBond], iAtom);
			if ( atoms.getAtomicNumber(jPartRef) != 1 &&  atoms.getAtomicNumber( jPartRef) != 6) {
				// each bond order to a hetero atom counts twice
				switch (BondType.getBondTypeAsInt(bonds.getBondType(iBondPartRef[iBond] ))) {

				case 1:
					oxStateX2 = (short) (oxStateX2 + 2);
					break;
				case 2:
					oxStateX2 = (short) (oxStateX2 + 4);
					break;
				case 3:
					oxStateX2 = (short) (oxStateX2 + 6);
					break;
				case 7:
					oxStateX2 = (short) (oxStateX2 + 4);
					break;
				default:
					break;
				}
			}
		}
	}
	// Every increment is even, so this integer division loses nothing.
	oxState = oxStateX2 / 2;

	return oxState;
}


/**
 * Counts real-bond neighbours other than H and C. GCTypeHydrogen applies it to the carbons next to
 * an alpha carbon.
 */
short 
getHetAtomCount( PartRef iAtom ) {
	short returnCount = 0;
	PartRef[] iBondPartRef = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
	for (int iBond = 0; iBond < iBondPartRef.length; iBond++) {
		if (realBond(bonds.getBondType(iBondPartRef[iBond]))) {
		    PartRef jAtom = (PartRef)bonds.getBondedAtom(iBondPartRef[iBond], iAtom);
			if (atoms.getAtomicNumber(jAtom) != 1 && atoms.getAtomicNumber(jAtom) != 6) {
				returnCount++;
			}
		}
	}
	return returnCount;
}
/**
 * Counts real-bond neighbours with the given atomic number. Non-real bonds are ignored, so only
 * single, double, aromatic and triple links contribute.
 */
short 
getBondedCount( PartRef iAtom , int theAtomicNumber) {
	short returnCount = 0;
	PartRef[] iBondPartRef = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
	for (int iBond = 0; iBond < iBondPartRef.length; iBond++) {
		if (realBond(bonds.getBondType(iBondPartRef[iBond]))) {
		  PartRef jAtom =  bonds.getBondedAtom(iBondPartRef[iBond], iAtom);
			if (atoms.getAtomicNumber(jAtom) == theAtomicNumber) {
				returnCount++;
			}
		}
	}
	return returnCount;
}
/**
 * Counts real-bond neighbours whose graph atom type equals theAtomType. The counts therefore
 * depend on the graph that setUpStructure built.
 */
short 
getBondedTypeCount(PartRef iAtom , int theAtomType) {
	short returnCount = 0;
	PartRef[]  iBondPartRef = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
	for (int iBond = 0; iBond < iBondPartRef.length; iBond++) {
		if (realBond(bonds.getBondType(iBondPartRef[iBond]))) {
		  PartRef jAtom = bonds.getBondedAtom(iBondPartRef[iBond], iAtom);
			if (itsGraph.getAtomType( jAtom) == theAtomType) {
				returnCount++;
			}
		}
	}
	return returnCount;
}




/**
 * The number of bonds that realBond accepts. Every typing rule uses it in place of the raw
 * connector count.
 */
int 
realBondCount( PartRef iAtom) {
	
	PartRef[] iBondPartRef = connectors.getConnectedObjects(iAtom, DataDictionary.BONDID);
	
	int nBond = iBondPartRef.length;
	if (nBond==0)
		return nBond;
	int tBond = 0;
	for(int iBond = 0; iBond < nBond; iBond++ )
		if( realBond( bonds.getBondType(iBondPartRef[iBond])) )
		tBond++;
	
	return tBond;
}

boolean 
realBond( NameID bType){
	// only single, double, aromatic and triple bonds count
	return bType == BondType.Single    ||
	bType == BondType.Double    ||
	bType == BondType.Aromatic  || bType == BondType.Triple;
}

	/**
	 * Uses each atom's logP contribution as the weight in the atoms table's dipole-vector
	 * calculation for the selected atoms, and returns the Euclidean length of the resulting
	 * three-component vector. The parameterization flag is filled in but not returned.
	 */
	public Double getHydrophobicDipole(SelFlag selFlag) {
		// A local table is needed because getAtomLogP sets the atoms field back to null before it
		// returns.
		Atoms atoms = itsSample.getAtomsTable();

		boolean[] allAtomsParameterized = {true};
		double[] atomLogPs = this.getAtomLogP(allAtomsParameterized);
        double[] dipoleVectorOfProperty = atoms.dipoleVectorOfProperty(atomLogPs, selFlag);
        double hydrophobicDipole = (dipoleVectorOfProperty[0]*dipoleVectorOfProperty[0]
				                  + dipoleVectorOfProperty[1]*dipoleVectorOfProperty[1]
				                  + dipoleVectorOfProperty[2]*dipoleVectorOfProperty[2]);
		return Math.sqrt(hydrophobicDipole);
		

	}
}

/*
 * Assigns partial charges to atoms by iterative electronegativity equalization and stores them in
 * the atom property "gchrg". Each atom gets three coefficients a, b, c keyed by element symbol
 * plus configuration name, so its electronegativity at charge q is a + b*q + c*q^2. Starting
 * charges come from the formal charge property. A singly bonded -1 oxygen is either cancelled
 * against a +1 partner or split with a same-element double-bonded neighbor. Six damped rounds then
 * move charge across every bond toward the more electronegative atom.
 */
package com.dalvefen.chemistry;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartialChargeEngine
{
	private static Logger m_log = LogManager.getLogger(ChemicalSample.class);

	ChemicalSample chemSamp = null;
	Atoms atoms = null;
	Bonds bonds = null;
	Connectors connectors = null;

	IDSampleProperty atomIDs = null;
	IDSampleProperty bondIDs = null;

	IntProperty anums = null;
	IntProperty aromatic = null;
	IntProperty ring = null;
	IntProperty chrg = null;
	DoubleProperty gChrgs = null;
	NameProperty confs = null;
	NameProperty bondTypes = null;

	int atomSize = 0;
	int bondSize = 0;

	/**
	 * Shared by all instances and refilled by every init; keys are element symbol plus
	 * configuration name, values are {a, b, c}.
	 */
	static HashMap abcElectroNegativityParams = new HashMap();

	public PartialChargeEngine(ChemicalSample chemSamp)
	{
		this.chemSamp = chemSamp;
	}

	void init()
	{

		atoms = chemSamp.getAtomsTable();
		bonds = chemSamp.getBondsTable();
		connectors = chemSamp.getConnectorsTable();

		atomIDs = atoms.getIDProperty();
		bondIDs = bonds.getIDProperty();

		aromatic = (IntProperty) (Object) bonds.getProperty("aromatic");
		ring = (IntProperty) (Object) bonds.getProperty("ring");

		// When the ring or aromatic bond property is missing, a configuration check runs over the
		// sample and both are fetched again.
		if(aromatic==null || ring==null )
		{
			CheckConfigurationEngine ce = new CheckConfigurationEngine();
			ce.checkConfiguration(chemSamp, SelFlag.USELECT, true);				
			aromatic = (IntProperty) (Object) bonds.getProperty("aromatic");
			ring = (IntProperty) (Object) bonds.getProperty("ring");
		}

		anums = atoms.getAnumProperty();
		chrg = atoms.getChrgProperty();
		bondTypes = (NameProperty) (Object) bonds.getProperty("type");
		confs = (NameProperty) (Object) atoms.getProperty("conf");
		gChrgs = (DoubleProperty) (Object) atoms.getOrMakeProperty("gchrg");

		atomSize = atoms.size();
		bondSize = bonds.size();

		//           ae[0]   be[1] ce[2]
		abcElectroNegativityParams.put("Hs",   new double[] {7.17, 6.24, -0.56});
		// The hydrogen entry is keyed "Hs", so it matches only hydrogens whose configuration name
		// is "s"; other hydrogens fall back to Csp3.
		abcElectroNegativityParams.put("Csp3",  new double[] {7.98, 9.18,  1.88});
		abcElectroNegativityParams.put("Csp2",  new double[] {8.79, 9.32,  1.51});
		abcElectroNegativityParams.put("Csp",   new double[] {10.39, 9.45, .73});
		abcElectroNegativityParams.put("Nsp3",  new double[] {11.54, 10.82, 1.36});
		abcElectroNegativityParams.put("Nsp2",  new double[] {12.87, 11.15, 0.85});
		abcElectroNegativityParams.put("Nsp",   new double[] {15.68, 11.70, -0.27});
		abcElectroNegativityParams.put("Osp3",  new double[] {14.18, 12.92, 1.39});
		abcElectroNegativityParams.put("Osp2",  new double[] {17.07, 13.79, 0.47});
		abcElectroNegativityParams.put("Fsp3",  new double[] {14.66, 13.85, 2.31});
		abcElectroNegativityParams.put("Clsp3", new double[] {11.00, 9.69,  1.35});
		abcElectroNegativityParams.put("Brsp3", new double[] {10.08, 8.47,  1.16});
		abcElectroNegativityParams.put("Ssp3",  new double[] {10.14, 9.13,  1.38});
	}

	public int evaluatePartialCharges()
	{
		int count = 0;

		this.init();

		// Get parameters for all atoms

		double[][] abcParams = new double[atomSize][];

		for(int i = 0; i < atomSize; i++)
		{
			int anum = anums.getAsInt(i);

			// Atoms with atomic number 0 or below keep a null entry and are left out of the
			// electronegativity rounds.
			if(anum > 0)
			{
				NameID hybridization = confs.getNameID(i);

				if(hybridization != null)
				{
					String abcParamKey = PeriodicTable.getElementSymbol(anum) + hybridization.toString(); // Element symbol + hybridization
					// E.g. atomic number 7 with configuration sp2 builds "Nsp2" and gets {12.87,
					// 11.15, 0.85}; a key not in the table falls back to Csp3.
					abcParams[i] = (double[]) abcElectroNegativityParams.get(abcParamKey);
				}

				if(abcParams[i] == null)
					abcParams[i] = (double[]) abcElectroNegativityParams.get("Csp3"); // Default parameters		
			}
		}

		double[] chiPlus = new double[atomSize]; // For optimization, tabulate always present value

		// chiPlus is the electronegativity at charge +1, a + b + c, e.g. 7.98 + 9.18 + 1.88 =
		// 19.04 for Csp3; hydrogen uses 20.02 instead.
		for(int i = 0; i < atomSize; i++)
		{
			if(abcParams[i] == null)
				continue;	

			if(anums.getAsInt(i) == 1)
			{
				chiPlus[i] = 20.02;
			}
			else
			{
				chiPlus[i] = abcParams[i][0] + abcParams[i][1] + abcParams[i][2];
			}
		}

		// Handle special cases
		// Optimization: new partial charges accumulated here for later use in iteration		

		double[] newPchrgs = new double[atomSize];
		boolean[] neutralized = new boolean[atomSize];

		for(int atomIndex = 0; atomIndex < atomSize; atomIndex++)
		{
			// An atom is skipped if an earlier oxygen already wrote to its entry or marked it
			// neutralized, so that value is kept rather than overwritten by its formal charge.
			if(newPchrgs[atomIndex] != 0 || neutralized[atomIndex]) // Done one of them already in processing conjugation
				continue; 

			double atomCharge = chrg.getAsInt(atomIndex);

			// Integer.MIN_VALUE means the charge property holds no value, and the atom starts at
			// 0.
			if(atomCharge == Integer.MIN_VALUE)
				continue; // No charge on atom

			int atomAtomicNumber = anums.getAsInt(atomIndex);

			if(atomCharge == -1 && atomAtomicNumber == 8)
			{
				PartRef atomPartRef = atomIDs.getPartRef(atomIndex);
				PartRef[] connectedBonds = connectors.getConnectedObjects(atomPartRef, DataDictionary.BONDID);

				// Only a -1 oxygen with exactly one bond is adjusted; every other charged atom
				// starts at its formal charge.
				if(connectedBonds.length == 1)
				{
					PartRef bondedAtom = bonds.getBondedAtom(connectedBonds[0], atomPartRef);

					int bondedAtomIndex = atomIDs.IDtoIndex(bondedAtom);
					int bondedAtomCharge = chrg.getAsInt(bondedAtom);

					// The charge cancels with a +1 partner. With O at index 3 and N at index 5,
					// both end at 0 through the neutralized flag. With N at index 1, its recorded
					// +1 gets -1 added.
					if(bondedAtomCharge == -atomCharge)
					{
						atomCharge = 0;

						if(bondedAtomIndex > atomIndex)
							neutralized[bondedAtomIndex] = true; // Partner not yet recorded; leave it at zero
						else
							newPchrgs[bondedAtomIndex] += -bondedAtomCharge;
					}
					else
					{
						// Otherwise the first double bond from the partner to another atom of the
						// same element takes half the charge. E.g. a -1 oxygen on a carbon
						// double-bonded to a second oxygen leaves -0.5 on each; if that oxygen
						// comes later, its nonzero entry makes the loop skip it.
						PartRef[] connectedBonds2 = connectors.getConnectedObjects(bondedAtom, DataDictionary.BONDID);

						for(int j = 0; j < connectedBonds2.length; j++)
						{
							PartRef nextAtom = bonds.getBondedAtom(connectedBonds2[j], bondedAtom);

							// Reference comparison skips the bond leading back to the starting
							// oxygen.
							if(nextAtom == atomPartRef)
								continue;

							if(bonds.getBondType(connectedBonds2[j]) == BondType.Double)
							{
								int nextAtomIndex = atomIDs.IDtoIndex(nextAtom);

								if(anums.getAsInt(nextAtomIndex) == atomAtomicNumber)
								{
									// Share the charge with the double-bonded partner of the same element
									atomCharge /= 2;

									newPchrgs[nextAtomIndex] += atomCharge;

									break;
								}
							}
						}
					}
				}
			}

			// Record the raw charge from the charge property

			newPchrgs[atomIndex] = atomCharge;
		}

		double scale = 1.;

		// Iterate on charges

		for(int k=0; k < 6; k++)
		{
			// Scale runs 0.5, 0.25, and so on down to 1/64 over the six rounds, so later rounds
			// move less charge.
			scale *= .5;  // Damping halves each iteration

			// Electronegativities come from the charges at the start of the round, so the order in
			// which atoms are updated below does not change the result.
			double[] electroNegativity = new double[atomSize];
			for(int i = 0; i < atomSize; i++)
			{
				if(abcParams[i] == null)
					continue;

				double pchrg = newPchrgs[i];
				electroNegativity[i] = abcParams[i][0] + abcParams[i][1] * pchrg + abcParams[i][2] * pchrg * pchrg;
			}

			for(int atomIndex = 0; atomIndex < atomSize; atomIndex++)
			{
				PartRef atomPartRef = atomIDs.getPartRef(atomIndex);

				if (atomPartRef == null)
					continue;

				double atomElectronegativity = electroNegativity[atomIndex];
				double atomChiPlus = chiPlus[atomIndex];

				PartRef[] connectedBonds = connectors.getConnectedObjects(atomPartRef, DataDictionary.BONDID);

				for(int j = 0; j < connectedBonds.length; j++)
				{

					PartRef bondedAtom = bonds.getBondedAtom(connectedBonds[j], atomPartRef);

					if(bondedAtom == null)
						continue;

					int bondedAtomIndex = atomIDs.IDtoIndex(bondedAtom);

					// A bond to an atom without coefficients moves nothing in either direction.
					if(abcParams[atomIndex] == null || abcParams[bondedAtomIndex] == null)
						continue;

					double bondedAtomElectronegativity = electroNegativity[bondedAtomIndex];

					double sc = scale;

					// The divisor is chiPlus of whichever atom is less electronegative, and each
					// bond is seen from both ends with the same divisor and opposite sign, so what
					// one atom gains the other loses. E.g. Csp3 and Osp3 at charge 0: 0.5 * (14.18
					// - 7.98) / 19.04 ≈ 0.163 goes to the carbon in round one.
					if(bondedAtomElectronegativity > atomElectronegativity)
					{
						newPchrgs[atomIndex] += sc * (bondedAtomElectronegativity - atomElectronegativity) / atomChiPlus;
					}
					else
					{
						newPchrgs[atomIndex] += sc * (bondedAtomElectronegativity - atomElectronegativity) / chiPlus[bondedAtomIndex];
					}
				}
			}
		}

		// Every atom index is written, so atoms skipped in the rounds keep their starting charge,
		// formal or 0.
		for(int i = 0; i < atomSize; i++)
			gChrgs.set(i, newPchrgs[i]);

		return count;
	}

}

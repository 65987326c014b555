/*
 * Computes molecular connectivity (chi) indices of orders 0 to 2, kappa shape indices,
 * alpha-corrected kappas and a flexibility index for a molecule held in a ChemicalSample. A setup
 * method must run first. It caches the sample's atom, bond and connector tables and fills per-atom
 * delta and deltaV values indexed by atom row; setUpMonomer also joins two selected
 * hydrogen-bearing atoms with a Polymer bond after dropping one hydrogen bond from each. Chi
 * getters read those values directly, while kappa getters lazily compute path counts of length 1
 * to 3 and an alpha sum, cached behind flags that each setup clears. Atoms with atomic number 1 or
 * less never enter any sum.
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
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.RingInfo;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class KierCalculator {
	/**
	 * Exclusive upper bound on the atomic numbers GetDeltaVValue accepts. Anything at or above it,
	 * or below 1, gets deltaV 0 and so drops out of the valence chi sums.
	 */
	private static final int KIER_MAX_ATNO = 56;

	/**
	 * Valence values read by GetDeltaVValue at index Z minus 1, so carbon (Z 6) reads index 5,
	 * value 4; the table holds 56 entries.
	 */
	private static final short[] itsKierValenceTable = { 1, 0, 1, 2, 3, 4, 5,
			6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 3, 4,
			5, 6, 7, 0, 1, 2 };

	/**
	 * Per-atom pair filled by assignDeltaValues: delta is the count of real bonds to heavy
	 * neighbours, and deltaV is the valence value from GetDeltaVValue.
	 */
	private class KIER_DELTA_VALUES {
		double delta = 0f;
		double deltaV = 0f;

		public KIER_DELTA_VALUES() {
		}
	}

	/**
	 * The sample every calculation reads. setUpMonomer points it at the result of copyAll and then
	 * edits that object through the handles below, while setUpStructure stores its argument
	 * itself.
	 */
	ChemicalSample itsChemicalSample = null;
	/**
	 * Holds the two attachment atoms found by setUpMonomer in slots 0 and 1; getHydrogenCount
	 * compares against these slots.
	 */
	PartRef[] itsSelectedPartRefs = null;
	/**
	 * Parallel to the atoms table by row index; chi methods index it with row numbers or
	 * idProperty.IDtoIndex results.
	 */
	private KierCalculator.KIER_DELTA_VALUES[] itsDeltaValues = null;
	/**
	 * Lazy-cache flags: each setup sets both false, CalcPathCounts and CalcAlphaValue set them,
	 * and the kappa getters check them before recomputing.
	 */
	boolean arePathCountsCalculated = false;
	boolean isAlphaCalculated = false;
	/**
	 * Counts of heavy-atom paths with 1, 2 and 3 real non-polymer bonds, written by
	 * CalcPathCounts.
	 */
	int itsPathCountLength1 = 0;
	int itsPathCountLength2 = 0;
	int itsPathCountLength3 = 0;
	int itsPathCountLength4 = 0;
	int itsPathCountLength5 = 0;
	int itsPathCountLength6 = 0;
	/**
	 * Sum of per-atom alpha corrections from CalcAlphaValue, added to the atom and path counts in
	 * the kappa-alpha formulas.
	 */
	double itsAlphaValue = 0.0;

	/**
	 * Handles into itsChemicalSample's tables, refreshed by both setup methods and null until one
	 * of them runs.
	 */
	Atoms atoms = null;
	Bonds bonds = null;
	Connectors connectors = null;
	DFlagProperty dFlagProperty = null;
	IDSampleProperty idProperty = null;
	IntProperty anumProperty = null;
	NameProperty bondTypes = null;
	IDSampleProperty bondIDs = null;

	/**
	 * Leaves every table handle null, so setUpStructure or setUpMonomer must run before any chi,
	 * kappa or flexibility getter.
	 */
	KierCalculator() {
		itsDeltaValues = null;
		arePathCountsCalculated = false;
		isAlphaCalculated = false;
	}

	/**
	 * Binds to the given structure, clears both caches and builds delta values counting Polymer
	 * bonds as real. assignDeltaValues returns true on every path, so this result is always true.
	 */
	boolean setUpStructure(ChemicalSample theStructure) {

		itsChemicalSample = theStructure;
		atoms = itsChemicalSample.getAtomsTable();
		dFlagProperty = atoms.getDFlagProperty();
		idProperty = atoms.getIDProperty();
		anumProperty = atoms.getAnumProperty();
		bonds = itsChemicalSample.getBondsTable();
		bondIDs = bonds.getIDProperty();
		// Bond types come back as NameIDs, which isRealBond compares against the BondType
		// constants.
		bondTypes = (NameProperty) bonds.getProperty("type");
		connectors = itsChemicalSample.getConnectorsTable();
		arePathCountsCalculated = false;
		isAlphaCalculated = false;
		return assignDeltaValues(true); // polymer bond = true
	}

	/**
	 * Returns null on success or a short message naming the failure. The steps run in this order:
	 * find two attachment atoms, remove one hydrogen bond from each, join them with a Polymer
	 * bond, build delta values, then apply the sulfur override.
	 */
	String setUpMonomer(ChemicalSample theStructure) {
		// Work on a copy: join the two selected attachment atoms with a
		// polymer bond, then assign delta values.

		arePathCountsCalculated = false;
		isAlphaCalculated = false;

		itsChemicalSample = theStructure.copyAll();
		atoms = itsChemicalSample.getAtomsTable();
		dFlagProperty = atoms.getDFlagProperty();
		idProperty = atoms.getIDProperty();
		anumProperty = atoms.getAnumProperty();
		bonds = itsChemicalSample.getBondsTable();
		bondIDs = bonds.getIDProperty();
		bondTypes = (NameProperty) bonds.getProperty("type");
		connectors = itsChemicalSample.getConnectorsTable();

		int iAtom;
		short nSelected = 0;
		int atomCount = atoms.size();
		// Only slots 0 and 1 are ever filled; the array is sized by atom count.
		itsSelectedPartRefs = new PartRef[atomCount];

		for (iAtom = 0; iAtom < atomCount; iAtom++) {
			PartRef atomPartRef = idProperty.getPartRef(iAtom);
			if (atomPartRef == null)
				continue;

			// An atom qualifies only if it carries the selection flag and has at least one
			// hydrogen neighbour, so a selected atom with no hydrogen is passed over without
			// error.
			if ((dFlagProperty.isSelectedIndex(iAtom))
					&& getHydrogenCount(atomPartRef, IncludeDummy.LEGACY_FALSE) > 0) {
				// Checked before storing, so a third qualifying atom stops the setup with this
				// message.
				if (nSelected >= 2) {
					return "more than two selected atoms";
				}

				itsSelectedPartRefs[nSelected] = atomPartRef;
				nSelected++;
			}

		}

		// Zero or one qualifying atom also fails. By this point the handle fields already point at
		// the new sample, but no delta values have been built for it.
		if (nSelected != 2) {
			return "number of selected monomer atoms different than two";
		}

		// mark one hydrogen bond on each attachment point for removal,
		// preferring a selected hydrogen

		BondMap bondMap = connectors.getBondMap();
		// Built before any bond is deleted, so each list still includes the hydrogen bonds being
		// chosen.
		AtomNeighborMap atomNeighborMap = connectors.getNeighborList(bondMap,
				atoms, bonds);

		// Clears the scratch flag on the whole sample, so the deletion below removes only the
		// bonds marked in this loop.
		itsChemicalSample.clearAllSelectionFlag(SelFlag.TSELECT3);
		int iMonAtom;
		for (iMonAtom = 0; iMonAtom < 2; iMonAtom++) {
			PartRef iMonAtomPartRef = itsSelectedPartRefs[iMonAtom];

			AtomBondPairList atomBondPairList = atomNeighborMap
					.get(iMonAtomPartRef);

			// The first hydrogen bond met is kept as a fallback; if a selected hydrogen turns up,
			// its bond is marked instead and the fallback is dropped. For an atom with hydrogens
			// Ha unselected and Hb selected, only the bond to Hb is marked; with neither selected,
			// the bond to Ha is.
			PartRef fallbackHydrogenBond = null;

			int n = atomBondPairList.size();
			for (int i = 0; i < n; i++) {
				AtomBondPair atomBondPair = atomBondPairList.get(i);
				PartRef connectedAtom = atomBondPair.getAtomPartRef();
				if (anumProperty.getAsInt(connectedAtom) == 1) {
					PartRef connectedBond = atomBondPair.getBondPartRef();

					if (fallbackHydrogenBond == null) {
						fallbackHydrogenBond = connectedBond;
					}

					if (dFlagProperty.isSelected(connectedAtom)) {
						bonds.selectPart(connectedBond,
								SelFlag.TSELECT3.getSelFlag());
						fallbackHydrogenBond = null; // Found selection; ignore
														// fallback bond
						break;
					}
				}
			}

			// Runs only when no selected hydrogen was found, so exactly one bond per attachment
			// atom is marked whenever its list holds a hydrogen neighbour.
			if (fallbackHydrogenBond != null) {
				bonds.selectPart(fallbackHydrogenBond,
						SelFlag.TSELECT3.getSelFlag());
			}
		}

		// delete the marked bonds
		itsChemicalSample.deleteSelectedObjects(SelFlag.TSELECT3);

		// bond selected atoms together
		if (connectAtoms(itsSelectedPartRefs[0], itsSelectedPartRefs[1],
				BondType.Polymer) == null)
			return "error in bonding selected atoms";

		// build delta list, polymer bond = true
		if (!assignDeltaValues(true))
			return "cannot calculate delta values";

		// sulfur with more than one double-bonded oxygen gets the sulfuric
		// acid deltaV
		for (iAtom = 0; iAtom < atomCount; iAtom++) {
			// Reuses the atom count taken before the deletions.
			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
			if (iAtomPartRef == null)
				continue;
			if (anumProperty.getAsInt(iAtom) == 16) // sulfur
			{
				short oxygenCount = 0;
				PartRef[] connectedBonds = connectors.getConnectedObjects(
						iAtomPartRef, DataDictionary.BONDID);
				// connectedBonds holds every bond of the sulfur, including hydrogen bonds and any
				// Polymer bond; only bonds to oxygen of type Double raise oxygenCount.
				for (int iBond = 0; iBond < connectedBonds.length; iBond++) {
					PartRef jAtom = bonds.getBondedAtom(connectedBonds[iBond],
							iAtomPartRef);
					if (anumProperty.getAsInt(jAtom) == 8
							&& bonds.getBondType(connectedBonds[iBond]) == BondType.Double)
						oxygenCount++;
				}

				// The test adds every connected bond to the count of hydrogen neighbours. A sulfur
				// with two =O and two single bonds gives 4 + 0, above 3, so it passes; one with
				// two =O and one single bond gives 3 and keeps its deltaV.
				if (oxygenCount > 1) {
					int Hcount = getHydrogenCount(iAtomPartRef,
							IncludeDummy.LEGACY_FALSE); // this value does not
														// include polymerBond
					if ((connectedBonds.length + Hcount) > 3) {
						// Replaces the value from GetDeltaVValue, which for sulfur with no
						// hydrogen is (6 - 0) / (16 - 6 - 1) = 0.667, with 8/3 = 2.667.
						itsDeltaValues[iAtom].deltaV = 2.6666666666666665;
					}
				}
			}
		}

		// null signals success to the caller.
		return null;
	}

	/**
	 * Rewrites every silicon's atomic number to 6 and recomputes only its deltaV. delta is left as
	 * it is, since carbon is still a heavy neighbour. For a silicon with no hydrogens, deltaV goes
	 * from (4 - 0) / (14 - 4 - 1) = 0.444 to 4. The alpha cache is not cleared, so an alpha
	 * computed earlier keeps the silicon contribution of 0.53.
	 */
	void replaceSiWithC() {
		int n = atoms.size();
		for (int iAtom = 0; iAtom < n; iAtom++) {
			if (anumProperty.getAsInt(iAtom) == 14) {
				PartRef iAtomPartRef = idProperty.getPartRef(iAtom);
				anumProperty.set(iAtom, 6);

				// Needs itsDeltaValues built by a setup method, indexed by the same row.
				itsDeltaValues[iAtom].deltaV = GetDeltaVValue(
						anumProperty.getAsInt(iAtom), getHydrogenCount(
								iAtomPartRef, IncludeDummy.LEGACY_FALSE));
			}
		}
	}

	double getChi0() {
		return CalcChi0(false);
	}

	double getChi0V() {
		return CalcChi0(true);

	}

	/**
	 * The second argument of CalcChi1 and CalcChi2 decides whether Polymer bonds add terms, so the
	 * P variants include the bond setUpMonomer adds; the first argument picks deltaV over delta.
	 */
	double GetChi1() {
		return CalcChi1(false, false);
	}

	double getChi1V() {
		return CalcChi1(true, false);
	}

	double getChi1P() {
		return CalcChi1(false, true);
	}

	double GetChi1VP() {
		return CalcChi1(true, true);
	}

	double GetChi2() {
		return CalcChi2(false, false);
	}

	double getChi2V() {
		return CalcChi2(true, false);
	}

	double getChi2P() {
		return CalcChi2(false, true);
	}

	double GetChi2VP() {
		return CalcChi2(true, true);
	}

	/**
	 * kappa1 = A(A-1)^2 / P1^2, with A from getAtomCountNoH and P1 the count of one-bond paths;
	 * n-butane gives 4 * 3 * 3 / 9 = 4. A single atom, or no paths, gives 0.
	 */
	double GetKappa1() {
		// returns 0 if no bonds

		if (!arePathCountsCalculated)
			CalcPathCounts();

		double returnValue = 0.0;

		int atomCount = itsChemicalSample.getAtomCountNoH();
		if (atomCount == 1) {
			returnValue = 0.0;
		} else {
			// The numerator is an int product cast only after multiplying, so it wraps for A of
			// 1291 or more; the division itself is done in double.
			if (itsPathCountLength1 > 0) {
				returnValue = (double) (atomCount * (atomCount - 1) * (atomCount - 1))
						/ (itsPathCountLength1 * itsPathCountLength1);
			}
		}

		return returnValue;
	}

	/**
	 * kappa2 = (A-1)(A-2)^2 / P2^2; n-butane with P2 = 2 gives 3 * 2 * 2 / 4 = 3. Two atoms return
	 * 1 before the formula, which would otherwise give 0.
	 */
	double GetKappa2() {

		if (!arePathCountsCalculated)
			CalcPathCounts();

		int atomCount = itsChemicalSample.getAtomCountNoH();
		double returnValue = 0.0;
		if (atomCount == 1) {
			returnValue = 0.0;
		} else {
			if (atomCount == 2) {
				// Check for case like Cl-Cl. We say this is stiff,
				// so we return a value of 1.
				returnValue = 1.0;
			} else {
				if (itsPathCountLength2 > 0) {
					returnValue = (double) ((atomCount - 1) * (atomCount - 2) * (atomCount - 2))
							/ (itsPathCountLength2 * itsPathCountLength2);
				}
			}
		}

		return returnValue;

	}

	/**
	 * kappa3 divides (A-1)(A-3)^2 for odd A, or (A-2)^2(A-3) for even A, by P3^2. Two and three
	 * atoms get the fixed values 1.45 and 2.0 instead.
	 */
	double GetKappa3() {

		if (!arePathCountsCalculated)
			CalcPathCounts();

		double returnValue = 0.0;

		int atomCount = itsChemicalSample.getAtomCountNoH();
		if (atomCount == 1) {
			returnValue = 0.0;
		} else {
			if (atomCount == 2) // Cl-Cl
			{
				returnValue = 1.45;
			} else {
				if (atomCount == 3) // O=C=O; F-C-F
				{
					returnValue = 2.0;
				} else {

					if (itsPathCountLength3 > 0) {
						if (atomCount % 2 == 1) {

							// odd
							returnValue = (double) ((atomCount - 1)
									* (atomCount - 3) * (atomCount - 3))
									/ (itsPathCountLength3 * itsPathCountLength3);
						} else {

							// even
							returnValue = (double) ((atomCount - 2)
									* (atomCount - 2) * (atomCount - 3))
									/ (itsPathCountLength3 * itsPathCountLength3);
						}

					}
				}
			}
		}

		// Applied after the general branch, so four atoms with at least one three-bond path give
		// 3.378, where n-butane would otherwise give 2 * 2 * 1 / 1 = 4. Isobutane has no such path
		// and stays at 0.
		if (atomCount == 4) // XP Alpha value.
		{
			if (itsPathCountLength3 > 0) {
				returnValue = 3.378;
			}
		}

		return returnValue;

	}

	/**
	 * Writes the result into theResult[0], which must have at least one slot. Returns false when
	 * CalcAlphaValue met an atom it has no rule for, and the result is then still computed from
	 * the partial alpha. Uses the kappa1 formula with alpha added to A and P1: acetone with
	 * explicit hydrogens and alpha -0.33 gives 3.67 * 2.67 * 2.67 / (2.67 * 2.67) = 3.67.
	 */
	boolean GetKappaAlpha1(double[] theResult) {

		if (!arePathCountsCalculated)
			CalcPathCounts();

		boolean returnCode = true;
		theResult[0] = 0.0;

		// A failed alpha pass leaves isAlphaCalculated false, so every later kappa-alpha call
		// repeats it.
		if (!isAlphaCalculated) {
			returnCode = CalcAlphaValue();
		}

		int atomCount = itsChemicalSample.getAtomCountNoH();
		if (atomCount == 1) {
			theResult[0] = 1.0 + itsAlphaValue;
		} else {

			if (itsPathCountLength1 > 0) {
				double adjustedAtomCount = atomCount + itsAlphaValue;
				double adjustedPathCount1 = itsPathCountLength1 + itsAlphaValue;

				// Guards against a near-zero denominator when alpha cancels P1; the result then
				// stays 0.
				if (adjustedPathCount1 * adjustedPathCount1 > 1e-20) {
					theResult[0] = (adjustedAtomCount)
							* (adjustedAtomCount - 1.0)
							* (adjustedAtomCount - 1.0)
							/ (adjustedPathCount1 * adjustedPathCount1);
				}
			}
		}

		return returnCode;

	}

	/**
	 * Follows the kappa2 pattern with alpha added to A and P2; two atoms give 1 + alpha.
	 */
	boolean GetKappaAlpha2(double[] theResult) {

		if (!arePathCountsCalculated)
			CalcPathCounts();

		boolean returnCode = true;
		theResult[0] = 0.0;

		if (!isAlphaCalculated) {
			returnCode = CalcAlphaValue();
		}

		int atomCount = itsChemicalSample.getAtomCountNoH();
		if (atomCount == 1) {
			theResult[0] = 0.0;
		} else {
			if (atomCount == 2) {
				theResult[0] = 1.0 + itsAlphaValue;
			} else {
				if (itsPathCountLength2 > 0) {
					double adjustedAtomCount = atomCount + itsAlphaValue;
					double adjustedPathCount2 = itsPathCountLength2
							+ itsAlphaValue;

					if (adjustedPathCount2 * adjustedPathCount2 > 1e-20) {
						theResult[0] = (adjustedAtomCount - 1.0)
								* (adjustedAtomCount - 2.0)
								* (adjustedAtomCount - 2.0)
								/ (adjustedPathCount2 * adjustedPathCount2);
					}
				}
			}
		}

		return returnCode;

	}

	/**
	 * Follows the kappa3 pattern with alpha added. The fixed two-, three- and four-atom values are
	 * shifted by alpha, and four atoms without a three-bond path give 0.
	 */
	boolean GetKappaAlpha3(double[] theResult) {

		if (!arePathCountsCalculated)
			CalcPathCounts();

		boolean returnCode = true;
		theResult[0] = 0.0;

		if (!isAlphaCalculated) {
			returnCode = CalcAlphaValue();
		}

		int atomCount = itsChemicalSample.getAtomCountNoH();
		if (atomCount == 1) {
			theResult[0] = 0.0;
		} else {
			// Check for case like Cl-Cl. We say this is stiff,
			// so we return a value of 1.45.
			if (atomCount == 2) {
				theResult[0] = 1.45 + itsAlphaValue;
			} else {
				// Check for case like O=C=O. We say this is stiff.
				if (atomCount == 3) {
					theResult[0] = 2.0 + itsAlphaValue;
				} else {
					// XP Alpha value.
					if (atomCount == 4) {
						if (itsPathCountLength3 > 0) {
							theResult[0] = 3.378 + itsAlphaValue;
						}
					} else {
						if (itsPathCountLength3 > 0) {
							double adjustedAtomCount = atomCount + itsAlphaValue;
							double adjustedPathCount3 = itsPathCountLength3
									+ itsAlphaValue;

							if (adjustedPathCount3 * adjustedPathCount3 > 1e-20) {
								// Parity follows the integer atom count, not the alpha-adjusted
								// one.
								if (atomCount % 2 == 1) {
									// odd
									theResult[0] = (adjustedAtomCount - 1.0)
											* (adjustedAtomCount - 3.0)
											* (adjustedAtomCount - 3.0)
											/ (adjustedPathCount3 * adjustedPathCount3);
								} else {
									// even
									theResult[0] = (adjustedAtomCount - 2.0)
											* (adjustedAtomCount - 2.0)
											* (adjustedAtomCount - 3.0)
											/ (adjustedPathCount3 * adjustedPathCount3);
								}
							}
						}
					}
				}
			}
		}

		return returnCode;

	}

	/**
	 * phi = kappa1 * kappa2 / (rings + 1), using the plain kappas and a ring count from a fresh
	 * RingEngine on each call; n-butane gives 4 * 3 / 1 = 12.
	 */
	double GetFlexibilityIndex() {

		double phi = GetKappa1() * GetKappa2();

		RingEngine ringEngine = new RingEngine();

		RingInfo[] rings = ringEngine.getRings(itsChemicalSample);

		phi /= (double) (rings.length + 1);
		return phi;
	}

	/**
	 * Sums 1 / sqrt(delta) over heavy atoms; n-butane with deltas 1, 2, 2, 1 gives 1 + 0.707 +
	 * 0.707 + 1 = 3.414.
	 */
	double CalcChi0(boolean calcDeltaChi) {

		int atomCount = atoms.size();
		double chi0 = 0.0;
		for (int iAtom = 0; iAtom < atomCount; iAtom++) {
			if (anumProperty.getAsInt(iAtom) <= 1)
				continue; // do not even consider H's for Chi indices

			double delta;

			if (calcDeltaChi) {
				delta = itsDeltaValues[iAtom].deltaV;
			} else {
				delta = itsDeltaValues[iAtom].delta;
			}

			// Atoms with no heavy neighbours, or with deltaV of 0 or below, add nothing instead of
			// dividing by zero.
			if (delta > 0.0) {
				chi0 += 1.0 / Math.sqrt(delta);
			}

		}

		return chi0;
	}

	/**
	 * Sums 1 / sqrt(delta_i * delta_j) over bonds between heavy atoms; n-butane gives 1/sqrt(2) +
	 * 1/2 + 1/sqrt(2) = 1.914. The delta values from setup always count Polymer bonds; isPolymer
	 * here only decides whether a Polymer bond itself adds a term.
	 */
	double CalcChi1(boolean calcDeltaChi, boolean isPolymer) {

		double chi1 = 0.0;
		int nBonds = bonds.size();
		for (int iBondIndex = 0; iBondIndex < nBonds; iBondIndex++) {
			PartRef iBondPartRef = bondIDs.getPartRef(iBondIndex);

			if (iBondPartRef == null)
				continue;
			PartRef[] connectedAtoms = connectors.getConnectedObjects(
					iBondPartRef, DataDictionary.ATOMID);
			// Bonds with fewer than two connected atoms are skipped before getBondEnds is read.
			if (connectedAtoms.length > 1) {

				NameID bondType = bondTypes.getNameID(iBondPartRef);

				if (isRealBond(bondType, isPolymer)) {
					double prod = 0.0;
					PartRef[] bondedAtoms = bonds.getBondEnds(iBondPartRef);

					int iAtomIndex = idProperty.IDtoIndex(bondedAtoms[0]);
					int jAtomIndex = idProperty.IDtoIndex(bondedAtoms[1]);

					if (anumProperty.getAsInt(iAtomIndex) <= 1
							|| anumProperty.getAsInt(jAtomIndex) <= 1)
						continue; // do not consider H

					if (calcDeltaChi) {
						prod = itsDeltaValues[iAtomIndex].deltaV
								* itsDeltaValues[jAtomIndex].deltaV;
					} else {
						prod = itsDeltaValues[iAtomIndex].delta
								* itsDeltaValues[jAtomIndex].delta;
					}

					if (prod > 0.0) {
						chi1 += 1.0 / Math.sqrt(prod);
					}

				}
			}
		}

		return chi1;
	}

	/**
	 * Sums 1 / sqrt(delta_i * delta_j * delta_k) over each pair of heavy neighbours j, k around a
	 * heavy centre i. In n-butane each inner carbon has delta 2 and neighbours with deltas 1 and
	 * 2, so each adds 1 / sqrt(4) = 0.5, giving 1.0 in total.
	 */
	double CalcChi2(boolean calcDeltaChi, boolean isPolymer) {

		double chi2 = 0.0;
		int naBond;

		BondMap bondMap = connectors.getBondMap();
		AtomNeighborMap atomNeighborMap = connectors.getAtomList(bondMap);

		// Counts rows from the atomic-number property rather than the atoms table.
		int atomCount = anumProperty.size();

		for (int iAtomIndex = 0; iAtomIndex < atomCount; iAtomIndex++) {

			if (anumProperty.getAsInt(iAtomIndex) <= 1)
				continue; // ignore H

			PartRef iAtomPartRef = idProperty.getPartRef(iAtomIndex);

			AtomBondPairList atomBondPairList = atomNeighborMap
					.get(iAtomPartRef);

			// An atom missing from the neighbour map adds nothing.
			if (atomBondPairList == null)
				continue;

			int nBond = atomBondPairList.size();

			naBond = 0;

			for (int iBond = 0; iBond < nBond; iBond++) {

				AtomBondPair atomBondPair = atomBondPairList.get(iBond);

				PartRef otherAtomPartRef = atomBondPair.getAtomPartRef();

				if (anumProperty.getAsInt(otherAtomPartRef) <= 1)
					continue; // ignore H

				PartRef iBondPartRef = atomBondPair.getBondPartRef();

				NameID bType = bondTypes.getNameID(iBondPartRef);

				if (isRealBond(bType, isPolymer)) {
					naBond++;
				}
			}

			// naBond only filters centres; the pair loops below recheck each bond.
			if (naBond < 2)
				continue; // a path of length 2 needs two heavy-atom neighbours

			for (int jBond = 0; jBond < nBond; jBond++) {

				AtomBondPair jAtomBondPair = atomBondPairList.get(jBond);

				PartRef jBondPartRef = jAtomBondPair.getBondPartRef();
				PartRef jAtomPartRef = jAtomBondPair.getAtomPartRef();

				if (jAtomPartRef == null)
					continue;

				int jAtomIndex = idProperty.IDtoIndex(jAtomPartRef);

				if (anumProperty.getAsInt(jAtomIndex) <= 1)
					continue;

				NameID jbType = bondTypes.getNameID(jBondPartRef);

				if (isRealBond(jbType, isPolymer)) {

					for (int kBond = 0; kBond < nBond; kBond++) {

						if (kBond == jBond)
							continue;

						AtomBondPair kAtomBondPair = atomBondPairList
								.get(kBond);

						PartRef kBondPartRef = kAtomBondPair.getBondPartRef();
						PartRef kAtomPartRef = kAtomBondPair.getAtomPartRef();

						if (kAtomPartRef == null)
							continue;

						int kAtomIndex = idProperty.IDtoIndex(kAtomPartRef);

						if (anumProperty.getAsInt(kAtomIndex) <= 1)
							continue; // ignore hydrogens

						NameID kbType = bondTypes.getNameID(kBondPartRef);

						// Requiring kAtomIndex above jAtomIndex counts each unordered pair once,
						// and it also drops a second bond to the same neighbour.
						if (kAtomIndex <= jAtomIndex
								|| !isRealBond(kbType, isPolymer)) {
							continue;
						}

						double prod = 0.0;

						if (calcDeltaChi) {
							prod = itsDeltaValues[iAtomIndex].deltaV
									* itsDeltaValues[jAtomIndex].deltaV
									* itsDeltaValues[kAtomIndex].deltaV;
						} else {
							prod = itsDeltaValues[iAtomIndex].delta
									* itsDeltaValues[jAtomIndex].delta
									* itsDeltaValues[kAtomIndex].delta;
						}

						if (prod > 0.0) {

							chi2 += 1.0 / Math.sqrt(prod);

						}
					}
				}
			}
		}

		return chi2;
	}

	/**
	 * Rebuilds itsDeltaValues for every atom row. delta is the number of real bonds (Polymer
	 * included when isPolymer is true) to neighbours with atomic number above 1. deltaV comes from
	 * GetDeltaVValue with the hydrogen-neighbour count, so a carbonyl oxygen gets delta 1 and
	 * deltaV 6 - 0 = 6.
	 */
	boolean assignDeltaValues(boolean isPolymer) {

		int atomCount = atoms.size();
		// An empty table returns without allocating, so itsDeltaValues keeps whatever it held
		// before, which is null after construction.
		if (atomCount == 0)
			return true;

		itsDeltaValues = new KierCalculator.KIER_DELTA_VALUES[atomCount];

		for (int i = 0; i < atomCount; i++) {
			itsDeltaValues[i] = new KierCalculator.KIER_DELTA_VALUES();
			// Hydrogen rows keep these placeholders; every chi sum skips atoms with atomic number
			// 1 or less before reading a row.
			itsDeltaValues[i].delta = 1e30;
			itsDeltaValues[i].deltaV = -1e30;
		}

		for (int iAtomIndex = 0; iAtomIndex < atomCount; iAtomIndex++) {

			if (anumProperty.getAsInt(iAtomIndex) <= 1)
				continue; // ignore hydrogens

			PartRef iAtomPartRef = idProperty.getPartRef(iAtomIndex);

			PartRef[] connectedBonds = connectors.getConnectedObjects(
					iAtomPartRef, DataDictionary.BONDID);

			// Determine heavy-atom connectivity for delta value.
			int nBond = connectedBonds.length;
			int naBond = 0;
			for (int iBond = 0; iBond < nBond; iBond++) {
				PartRef iBondPartRef = connectedBonds[iBond];
				if (isRealBond(bondTypes.getNameID(iBondPartRef), isPolymer)) {
					PartRef otherAtom = bonds.getBondedAtom(iBondPartRef,
							iAtomPartRef);
					if (anumProperty.getAsInt(otherAtom) > 1) {
						naBond++;
					}
				}
			}
			// Each bond object counts once, so a double bond adds 1 just as a single bond does.
			itsDeltaValues[iAtomIndex].delta = naBond;

			// Now determine valence connectivity for deltaV value.
			itsDeltaValues[iAtomIndex].deltaV = GetDeltaVValue(
					anumProperty.getAsInt(iAtomIndex), getHydrogenCount(
							iAtomPartRef, IncludeDummy.LEGACY_FALSE)); // this
																		// value
																		// does
																		// not
																		// include
																		// polymerBond
		}

		return true;

	}

	/**
	 * For Z up to 10, deltaV = Zv - h; above 10 it is (Zv - h) / (Z - Zv - 1), with Zv from the
	 * table. Chlorine with no hydrogen gives 7 / (17 - 7 - 1) = 0.778, and a carbon with two
	 * hydrogens gives 4 - 2 = 2.
	 */
	double GetDeltaVValue(int theAtomicNumber, int theHCount) {
		double returnValue;
		// This check also keeps the table index Z - 1 within bounds.
		if ((theAtomicNumber < 1) || (theAtomicNumber >= KIER_MAX_ATNO)) {
			return 0.0;
		}

		if (theAtomicNumber <= 10)
			returnValue = (itsKierValenceTable[theAtomicNumber - 1] - theHCount);
		else
			returnValue = (double) (itsKierValenceTable[theAtomicNumber - 1] - theHCount)
					/ (theAtomicNumber - itsKierValenceTable[theAtomicNumber - 1] - 1);

		return returnValue;
	}

	/**
	 * Counts heavy-atom paths of one, two and three non-polymer real bonds by walking i to j to k
	 * to l. Each open path is met from both ends, and the index tests keep one direction; n-butane
	 * gives 3, 2 and 1. Polymer bonds never count here, whichever setup was used.
	 */
	void CalcPathCounts() {

		itsPathCountLength1 = 0;
		itsPathCountLength2 = 0;
		itsPathCountLength3 = 0;

		// Loop through all atoms in the molecule.

		int atomCount = atoms.size();
		for (int iAtom = 0; iAtom < atomCount; iAtom++) {

			// Ignore hydrogens.

			if (anumProperty.getAsInt(iAtom) <= 1)
				continue;

			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);

			PartRef[] iBonds = connectors.getConnectedObjects(iAtomPartRef,
					DataDictionary.BONDID);

			for (int iBond = 0; iBond < iBonds.length; iBond++) {

				// Consider only real (non-polymer) bonds.

				PartRef iBondPartRef = iBonds[iBond];
				if (!isRealBond(bondTypes.getNameID(iBondPartRef), false))
					continue;

				PartRef jAtomPartRef = bonds.getBondedAtom(iBondPartRef,
						iAtomPartRef);
				int jAtom = idProperty.IDtoIndex(jAtomPartRef);

				if (anumProperty.getAsInt(jAtom) > 1) {

					// Include this path only if i > j.

					if (iAtom > jAtom)
						++itsPathCountLength1;

					// Go over the bonds from atom j.

					PartRef[] jBonds = connectors.getConnectedObjects(
							jAtomPartRef, DataDictionary.BONDID);

					for (int jBond = 0; jBond < jBonds.length; jBond++) {
						PartRef jBondPartRef = jBonds[jBond];

						// Consider only real (non-polymer) bonds.

						if (!isRealBond(bondTypes.getNameID(jBondPartRef),
								false))
							continue;

						PartRef kAtomPartRef = bonds.getBondedAtom(
								jBondPartRef, jAtomPartRef);

						// Stops the walk from turning straight back to i.
						if (kAtomPartRef == iAtomPartRef)
							continue;

						int kAtom = idProperty.IDtoIndex(kAtomPartRef);

						if (anumProperty.getAsInt(kAtom) <= 1)
							continue;

						// Keeps one of the two directions of each two-bond path.
						if (iAtom > kAtom)
							++itsPathCountLength2;

						PartRef[] kBonds = connectors.getConnectedObjects(
								kAtomPartRef, DataDictionary.BONDID);

						for (int kBond = 0; kBond < kBonds.length; kBond++) {
							PartRef kBondPartRef = kBonds[kBond];

							// Consider only real (non-polymer) bonds.

							if (!isRealBond(bondTypes.getNameID(kBondPartRef),
									false))
								continue;

							PartRef lAtomPartRef = bonds.getBondedAtom(
									kBondPartRef, kAtomPartRef);

							// Stops the walk from turning back to j, but l may still equal i.
							if (lAtomPartRef == jAtomPartRef)
								continue;

							int lAtom = idProperty.IDtoIndex(lAtomPartRef);
							if ((anumProperty.getAsInt(lAtom) <= 1)) {
								continue;
							}

							// When l equals i, the walk has closed a three-membered ring.
							// Requiring k above j keeps one of its two directions from each start,
							// so such a ring adds 3 to P3.
							if ((iAtom > lAtom) || (iAtom == lAtom && kAtom > jAtom)) {
								++itsPathCountLength3;
							}
						}
					}
				}
			}
		}

		// Set only after all three counts are complete.
		arePathCountsCalculated = true;
	}

	/**
	 * Calculate the alpha value
	 */
	boolean CalcAlphaValue() {

		// Adds a fixed correction per heavy atom, chosen by element and, for C, N, O, P and S, by
		// the number of real non-polymer heavy bonds plus hydrogen neighbours. Any other element,
		// or a count with no rule such as carbon with one, sets the result false, but summing
		// continues. Acetone with explicit hydrogens gives -0.13 for the carbonyl carbon, -0.20
		// for the oxygen and 0 for each methyl, so -0.33.
		boolean returnCode = true;

		itsAlphaValue = 0.0;

		for (int iAtom = 0; iAtom < atoms.size(); iAtom++) {
			// Ignore hydrogens.

			if (anumProperty.getAsInt(iAtom) <= 1)
				continue;

			int anAtomicNo = anumProperty.getAsInt(iAtom);

			PartRef iAtomPartRef = idProperty.getPartRef(iAtom);

			// Counts neighbours, not bond order, so a carbonyl carbon with two carbon neighbours
			// gives 3.
			int aBondCount = RealBondCount(iAtomPartRef)
					+ getHydrogenCount(iAtomPartRef, IncludeDummy.LEGACY_FALSE); // Hydrogen only on non-polymer Bond

			switch (anAtomicNo) {

			case 5: // Boron
				itsAlphaValue += 0.05;
				break;

			case 6: // Carbon
				switch (aBondCount) {
				case 2:
					itsAlphaValue += -0.22;
					break;

				case 3:
					itsAlphaValue += -0.13;
					break;

				case 4:
					itsAlphaValue += 0.00;
					break;

				default:
					returnCode = false;
				}
				break;

			case 8: // Oxygen

				switch (aBondCount) {
				case 1:
					itsAlphaValue += -0.20;
					break;
				case 2:
					itsAlphaValue += -0.04;
					break;
				default:
					returnCode = false;
				}
				break;

			case 34: // Selenium
				itsAlphaValue += 0.52;
				break;

			case 35: // Bromine
				itsAlphaValue += 0.48;
				break;

			case 17: // Chlorine
				itsAlphaValue += 0.29;
				break;

			case 9: // Fluorine
				itsAlphaValue += -0.07;
				break;

			case 53: // Iodine
				itsAlphaValue += 0.73;
				break;

			case 7: // Nitrogen

				switch (aBondCount) {
				case 1:
					itsAlphaValue += -0.29;
					break;
				case 2:
					itsAlphaValue += -0.20;
					break;
				case 3:
				case 4:
					itsAlphaValue -= 0.04;
					break;
				default:
					returnCode = false;
				}
				break;

			case 15: // Phosphorus

				switch (aBondCount) {
				case 1:
				case 2:
					itsAlphaValue += 0.30;
					break;
				default:
					itsAlphaValue += 0.43;
				}
				break;

			case 16: // Sulphur

				switch (aBondCount) {
				case 1:
					itsAlphaValue += 0.22;
					break;
				default:
					itsAlphaValue += 0.35;
				}
				break;

			case 14: // Silicon
				itsAlphaValue += 0.53;
				break;

			default:
				returnCode = false;
			}
		}

		isAlphaCalculated = returnCode;

		return returnCode;
	}

	/**
	 * Find number of real bonds from atom iAtom to other heavy atoms.
	 */
	int RealBondCount(PartRef iAtom) {

		// Counts the atom's non-polymer real bonds whose two ends both have atomic number above 1,
		// so a bond to hydrogen does not count.
		PartRef[] connectedBonds = connectors.getConnectedObjects(iAtom,
				DataDictionary.BONDID);

		int nBond = connectedBonds.length;

		if (nBond == 0)
			return nBond;

		int bondCount = 0;

		for (int iBond = 0; iBond < nBond; iBond++) {

			PartRef iBondPartRef = connectedBonds[iBond];

			if (!isRealBond(bondTypes.getNameID(iBondPartRef), false))
				continue;

			// This local shadows the atoms field inside the loop.
			PartRef[] atoms = bonds.getBondEnds(iBondPartRef);
			if (this.anumProperty.getAsInt(atoms[0]) > 1
					&& anumProperty.getAsInt(atoms[1]) > 1) {

				++bondCount;
			}
		}

		return bondCount;
	}

	/**
	 * Single, Aromatic, Coord, Double and Triple always count; Polymer counts only when isPolymer
	 * is true, and any other type never does.
	 */
	boolean isRealBond(NameID bType, boolean isPolymer) {
		if (isPolymer)
			return (bType == BondType.Single || bType == BondType.Aromatic
					|| bType == BondType.Coord || bType == BondType.Double
					|| bType == BondType.Triple || bType == BondType.Polymer);
		else
			return (bType == BondType.Single || bType == BondType.Aromatic
					|| bType == BondType.Coord || bType == BondType.Double || bType == BondType.Triple);
	}

	/**
	 * Creates one bond of the given type and attaches both atoms to it; if makeBond returns null,
	 * nothing is connected and null is returned.
	 */
	public PartRef connectAtoms(PartRef atom1, PartRef atom2, NameID bondType) {
		PartRef bondPartRef = null;
		bondPartRef = bonds.makeBond(bondType);

		if (bondPartRef != null) {
			connectors.connect(atom1, bondPartRef, Connectors.ATOM_BOND);
			connectors.connect(atom2, bondPartRef, Connectors.ATOM_BOND);
		}

		return bondPartRef;
	}

	/**
	 * Selects how getHydrogenCount treats one hydrogen on each attachment atom: TRUE and
	 * LEGACY_FALSE count every hydrogen, while FALSE skips the first one. Every call in this class
	 * passes LEGACY_FALSE.
	 */
	private enum IncludeDummy {
		TRUE, FALSE, LEGACY_FALSE
	};

	private int getHydrogenCount(PartRef atomRef, IncludeDummy includeDummy) {
		int count = 0;
		boolean dummyProcessed = false;
		// An atom is terminal only if it is the same PartRef object as slot 0 or 1 of
		// itsSelectedPartRefs.
		boolean isTerminal = itsSelectedPartRefs != null
				&& itsSelectedPartRefs.length >= 2
				&& (atomRef == itsSelectedPartRefs[0] || atomRef == itsSelectedPartRefs[1]);
		for (PartRef bondedAtomRef : atoms.getBondedAtoms(atomRef)) {
			if (atoms.getAtomicNumber(bondedAtomRef) == 1) {
				if (includeDummy == IncludeDummy.TRUE
						|| includeDummy == IncludeDummy.LEGACY_FALSE) {
					count++;
				} else {
					// Skips only the first hydrogen met on an attachment atom and counts later
					// ones, so three hydrogens give 2 instead of 3.
					if (dummyProcessed == false && isTerminal) {
						dummyProcessed = true;
					} else {
						count++;
					}
				}
			}
		}
		return count;
	}
}

package com.dalvefen.chemistry;

import com.scigress.chemicalsample.AtomBondPair;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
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
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.PartRef;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reorients the selected hydrogens bound to oxygen or sulfur so that their
 * non-bonded interaction energy is as low as possible.
 */
public class BeautifyHBonds {

	@SuppressWarnings("unused")
	private static Logger m_log = LogManager.getLogger(BeautifyHBonds.class);

	// Assigns simple charges and van der Waals parameters to every atom, then
	// rotates each selected polar hydrogen (or water-like hydrogen pair) about
	// its heavy atom to the orientation with the lowest non-bonded score.

	public BeautifyHBonds(ChemicalSample sample, SelFlag aSelFlag, int cleanup) {

		double PI = 3.14159265358979323846;

		int inputFlag = aSelFlag.getSelFlag();
		Atoms atoms = sample.getAtomsTable();
		int natoms = atoms.size();

		// An empty sample returns before anything is snatched, so nothing needs unloading.
		if (natoms == 0)
			return;

		DFlagProperty selP = atoms.getDFlagProperty();
		IDSampleProperty IDP = atoms.getIDProperty();
		XYZProperty XYZP = atoms.getXYZProperty();
		NameProperty ConfP = atoms.getConfProperty();
		IntProperty ChrgP = atoms.getChrgProperty();
		IntProperty AnumP = atoms.getAnumProperty();

		selP.clearAllSelectionFlag(aSelFlag.TSELECT3);

		Bonds bonds = sample.getBondsTable();
		Connectors connectors = sample.getConnectorsTable();
		BondMap bondMap = connectors.getBondMap();
		AtomNeighborMap neighborList = connectors.getNeighborList(bondMap, atoms, bonds);

		// Assign Charge + dep. on Atom
		double chargeOnOH = 0.24;

		NonBondedParameters[] nonBParams = new NonBondedParameters[natoms];

		for (int i = 0; i < natoms; i++)
			nonBParams[i] = new NonBondedParameters();

		HotInts chrg = ChrgP.snatchHotInts(this);
		HotInts anums = AnumP.snatchHotInts(this);
		HotHexes dflags = selP.snatchHotHexes(this);
		HotDoubles xyz = XYZP.snatchHotDoubles(this);
		HotNames conf = ConfP.snatchHotNames(this);

		try {

			int[] manipulated_atom_list = new int[natoms];
			int m = 0;

			// Elements not matched below keep these default epsilon and Rvdw values.
			for (int i = 0; i < natoms; i++) {

				nonBParams[i].charge = 0.0;
				nonBParams[i].epsilon = 0.2;
				nonBParams[i].Rvdw = 2.0;

				// ..if charged
				nonBParams[i].charge += (double) chrg.hotInts[i];

				int anumI = anums.hotInts[i];

				if (anumI == 8 || anumI == 7 || anumI == 9) {

					AtomBondPairList hydbond = neighborList.get(IDP.getPartRef(i));
					short nhyd = 0;

					if (hydbond != null) {
						int nneiber = hydbond.size();

						for (int k = 0; k < nneiber; k++) {

							AtomBondPair bond = hydbond.get(k);

							int K1 = IDP.IDtoIndex(bond.getAtomPartRef());

							if (anums.hotInts[K1] == 1)
								{
								nhyd++;

								}
						}

						if (nhyd == 0)
							nonBParams[i].charge -= chargeOnOH;
						else
							nonBParams[i].charge -= (((double) nhyd * chargeOnOH));

					}

				}

				if (anumI == 6) {
					nonBParams[i].epsilon = 0.086;
					nonBParams[i].Rvdw = 1.908;
				}

				else if (anumI == 7) {
					nonBParams[i].epsilon = 0.17;
					nonBParams[i].Rvdw = 1.85;
				}

				else if (anumI == 8) {
					nonBParams[i].epsilon = 0.21;
					nonBParams[i].Rvdw = 1.68;
				}

				else if (anumI == 9) {
					nonBParams[i].epsilon = 0.061;
					nonBParams[i].Rvdw = 1.75;
				}

				else if (anumI == 15) {
					nonBParams[i].epsilon = 0.2;
					nonBParams[i].Rvdw = 2.1;
				}

				else if (anumI == 16) {
					nonBParams[i].epsilon = 0.25;
					nonBParams[i].Rvdw = 2.0;
				}

				// A hydrogen with a single bond to N, O, S or F gets a positive
				// charge; if it is selected it is queued for reorientation.

				if (anumI == 1) {

					nonBParams[i].epsilon = 0.0157;
					nonBParams[i].Rvdw = 1.2;

					AtomBondPairList hydbond = neighborList.get(IDP.getPartRef(i));

					AtomBondPair bond = hydbond.get(0);
					PartRef partrCheck = bond.getAtomPartRef();
					int K2 = IDP.IDtoIndex(partrCheck);
					int anumI2 = anums.hotInts[K2];

					// Only hydrogens with exactly one bond are charged and queued.
					if (hydbond.size() == 1) {
						hydbond = neighborList.get(IDP.getPartRef(i));

						if (anumI2 == 8 || anumI2 == 7 || anumI2 == 16 || anumI2 == 9) {
							nonBParams[i].charge = chargeOnOH;

							// Every bit of the selection flag must be set, not just one.
							if ((dflags.hotHexes[i] & inputFlag) == inputFlag) {

								manipulated_atom_list[m++] = i;

							}
						}
					}
				}
			}

			// A queued hydrogen always has a bonded neighbour that is not a hydrogen and so is
			// never queued. That keeps m below natoms, leaving room for this -1 end marker.
			manipulated_atom_list[m] = -1;

			// CReate InteractionsEngine class instance; init it
			InteractionsEngine interactionsEngine = new InteractionsEngine();
			interactionsEngine.init(sample, nonBParams, atoms.size(), dflags, anums, xyz, conf);

			// Create arrays to hold coords and work vectors
			int[][] neighborsPairList = new int[5][atoms.size() + 1];
			int[] involvedAtomsList = new int[5];
			int[] excludedAtomsList = new int[4];

			double twopi = (2. * PI);
			double[] Pi = new double[3];
			double[] Px = new double[3];
			double[] Pr = new double[3];
			double[] Pxi = new double[3];
			double[] R_axis = new double[3];
			double[] v3 = new double[3];
			double[][] t = new double[4][4];
			double[] Pmid = new double[3];
			double[] S_axis = new double[3];
			double[] T_axis = new double[3];

			hydrogens:
			for (int i = 0; manipulated_atom_list[i] >= 0; i++) {

				int movingAtom = manipulated_atom_list[i];

				AtomBondPairList hydbond = neighborList.get(IDP.getPartRef(movingAtom));

				AtomBondPair bond = hydbond.get(0);
				PartRef partrCheck = bond.getAtomPartRef();
				int heavy = IDP.IDtoIndex(partrCheck); // this is atom bound to
														// H
				int anumX = anums.hotInts[heavy];

				if (hydbond.size() != 1)
					continue;

				if (anumX != 8 && anumX != 7 && anumX != 16 && anumX != 9)
					continue;

				// coordinates of H and of X

				int i3 = movingAtom * 3;

				for (int x = 0; x < 3; x++)
					Pi[x] = xyz.hotDoubles[i3 + x];

				for (int x = 0; x < 3; x++)
					Px[x] = xyz.hotDoubles[heavy * 3 + x];

				Cmu.vSub(Pi, Px, Pxi); // vector along X-H

				if (anumX != 8 && anumX != 16) // Not considerting Nitrogen
												// yet.
					continue;

				double optimum_x, optimum_y, optimum_z;
				short nstepsA, nstepsB, nstepsC; // number of steps for each
													// rotation angle
				double lowScore, a, b, c;

				// Alpha covers 180 degrees, beta 360 and gamma 180, all in nominal 20 degree
				// steps. That gives 9*18*9 = 1458 scored poses per pair.
				nstepsA = 9;
				nstepsB = 18;
				nstepsC = 9;

				// If X is O and connected to 2 H, step both H through the
				// angles a, b, c about axes through X.

				AtomBondPairList hydbond2 = neighborList.get(IDP.getPartRef(heavy));

				if (anums.hotInts[heavy] == 8 && hydbond2.size() == 2
						&& anums.hotInts[IDP.IDtoIndex(hydbond2.get(0).getAtomPartRef())] == 1
						&& anums.hotInts[IDP.IDtoIndex(hydbond2.get(1).getAtomPartRef())] == 1) {

					double opt_a = 0.0;
					double opt_b = 0.0;
					double opt_c = 0.0;
					double zz;

					// The start value is larger than any expected score, so the first pose always
					// becomes the best.
					lowScore = 1e29; // so the first score is always lower

					for (int f = 0; f < hydbond2.size(); f++) {
						bond = hydbond2.get(f);
						PartRef partrCheck2 = bond.getAtomPartRef();
						int heavyother = IDP.IDtoIndex(partrCheck2);

						int j3 = heavyother * 3;

						// Each water-like pair is scanned only once, from its lower-indexed
						// hydrogen. If only the higher-indexed hydrogen is selected, the pair is
						// left unchanged.
						if (heavyother > movingAtom) {
							Pr[0] = xyz.hotDoubles[j3 + 0];
							Pr[1] = xyz.hotDoubles[j3 + 1];
							Pr[2] = xyz.hotDoubles[j3 + 2];

							Pmid[0] = (Pi[0] + Pr[0]) / 2.;
							Pmid[1] = (Pi[1] + Pr[1]) / 2.;
							Pmid[2] = (Pi[2] + Pr[2]) / 2.;
							// R runs from X to the midpoint of the two hydrogens. S is normal to
							// the H-X-H plane, and T is normal to both. Rotating about axes
							// through Px keeps both X-H lengths and the H-X-H angle.
							Cmu.vSub(Pmid, Px, R_axis);

							Cmu.vCross(R_axis, Pxi, S_axis);

							Cmu.vCross(R_axis, S_axis, T_axis);

							// Will spin around X, hold Y fixed

							involvedAtomsList[0] = movingAtom;
							involvedAtomsList[1] = heavyother;
							// -1 ends the list of atoms the engine moves and scores.
							involvedAtomsList[2] = -1;

							excludedAtomsList[0] = movingAtom;
							excludedAtomsList[1] = heavy;
							excludedAtomsList[2] = heavyother;
							// X and both hydrogens are excluded from the score, so their fixed
							// geometry adds no term.
							excludedAtomsList[3] = -1;

							// populate the neighbors pairlist array.
							interactionsEngine.makeInteractionNeighbors(involvedAtomsList, neighborsPairList);

							// rotate about the R axis by angle a (= alpha)

							// loop all dihedrals
							for (a = 0.; a < PI; a = a + (PI / (double) nstepsA)) {

								// hold this a fixed, rotate about the S axis by
								// b (=beta)
								for (b = 0.; b < twopi; b = b + (twopi / (double) nstepsB)) {

									// start gamma at -90 degrees about the T axis
									zz = -PI / 2.;
									// Gamma starts at -90 degrees. After this, t is reset to one
									// gamma step for the inner loop.
									Cmu.getRotXform(t, zz, T_axis, Px);
									Cmu.RTSPoint(Pi, t, Pi);
									Cmu.RTSPoint(Pr, t, Pr);
									Cmu.getRotXform(t, PI / (double) nstepsC, T_axis, Px);

									// hold a, b fixed, loop over c (=gamma)

									for (c = -PI / 2.; c < PI / 2.;) {

										double score = interactionsEngine.evaluateNonBondInteractions(involvedAtomsList,
												excludedAtomsList, neighborsPairList);

										if (score < lowScore) {
											lowScore = score;
											opt_a = a;
											opt_b = b;
											opt_c = c;
										}

										// step both hydrogens

										Cmu.RTSPoint(Pi, t, Pi);
										xyz.hotDoubles[i3] = Pi[0];
										xyz.hotDoubles[i3 + 1] = Pi[1];
										xyz.hotDoubles[i3 + 2] = Pi[2];

										Cmu.RTSPoint(Pr, t, Pr);
										xyz.hotDoubles[j3] = Pr[0];
										xyz.hotDoubles[j3 + 1] = Pr[1];
										xyz.hotDoubles[j3 + 2] = Pr[2];

										c = c + (PI / (double) nstepsC);
									}

									// undo the rotation by c
									zz = -c;
									Cmu.getRotXform(t, zz, T_axis, Px);
									Cmu.RTSPoint(Pi, t, Pi);
									Cmu.RTSPoint(Pr, t, Pr);

									zz = (twopi / (double) nstepsB);
									Cmu.getRotXform(t, zz, S_axis, Px);
									Cmu.RTSPoint(Pi, t, Pi);
									Cmu.RTSPoint(Pr, t, Pr);

								}
								// undo the rotation by b
								zz = -(b);
								Cmu.getRotXform(t, zz, S_axis, Px);
								Cmu.RTSPoint(Pi, t, Pi);
								Cmu.RTSPoint(Pr, t, Pr);

								// step about the R axis
								zz = (PI / (double) nstepsA);
								Cmu.getRotXform(t, zz, R_axis, Px);
								Cmu.RTSPoint(Pi, t, Pi);
								Cmu.RTSPoint(Pr, t, Pr);

							}
							// undo the rotation by a

							zz = -(a);
							Cmu.getRotXform(t, zz, R_axis, Px);
							Cmu.RTSPoint(Pi, t, Pi);
							Cmu.RTSPoint(Pr, t, Pr);

							// now rotate by the best angles found

							zz = opt_a;
							Cmu.getRotXform(t, zz, R_axis, Px);
							Cmu.RTSPoint(Pi, t, Pi);
							Cmu.RTSPoint(Pr, t, Pr);

							zz = opt_b;
							Cmu.getRotXform(t, zz, S_axis, Px);
							Cmu.RTSPoint(Pi, t, Pi);
							Cmu.RTSPoint(Pr, t, Pr);

							zz = opt_c;
							Cmu.getRotXform(t, zz, T_axis, Px);
							Cmu.RTSPoint(Pi, t, Pi);
							xyz.hotDoubles[i3] = Pi[0];
							xyz.hotDoubles[i3 + 1] = Pi[1];
							xyz.hotDoubles[i3 + 2] = Pi[2];
							Cmu.RTSPoint(Pr, t, Pr);
							xyz.hotDoubles[j3] = Pr[0];
							xyz.hotDoubles[j3 + 1] = Pr[1];
							xyz.hotDoubles[j3 + 2] = Pr[2];

							// measure everything again with final rotations
							interactionsEngine.evaluateNonBondInteractions(involvedAtomsList, excludedAtomsList,
									neighborsPairList);

							// The pair is finished, so the single-hydrogen spin below is skipped.
							continue hydrogens;
						}
					}
					// Reached when the partner hydrogen has the lower index, because the pair
					// belongs to that hydrogen's pass.
					continue;
				}

				// X has another neighbor: spin H about the bond from X to it
				if (hydbond2.size() > 1)
				{

					double opt_a = 0.0;
					lowScore = 1e29; // so the first score is always lower

					involvedAtomsList[0] = movingAtom;
					involvedAtomsList[1] = -1;

					interactionsEngine.makeInteractionNeighbors(involvedAtomsList, neighborsPairList);

					for (int f = 0; f < hydbond2.size(); f++) {
						bond = hydbond2.get(f);
						PartRef partrCheck2 = bond.getAtomPartRef();
						int heavyother = IDP.IDtoIndex(partrCheck2);

						if (heavyother == movingAtom)
							continue;

						int j3 = heavyother * 3;

						Pr[0] = xyz.hotDoubles[j3 + 0];
						Pr[1] = xyz.hotDoubles[j3 + 1];
						Pr[2] = xyz.hotDoubles[j3 + 2];

						Cmu.vSub(Px, Pr, R_axis);
						Cmu.vCross(R_axis, Pxi, v3);
						Cmu.vSub(v3, Pr, v3);

						excludedAtomsList[0] = movingAtom;
						excludedAtomsList[1] = heavy;
						excludedAtomsList[2] = heavyother;
						excludedAtomsList[3] = -1;

						// full turn in 10 degree steps
						lowScore = 1e29;
						// 36 steps of 2*pi/36 make one full turn in 10 degree steps.
						for (a = 0; a < twopi; a += (twopi / 36.)) {

							double score = interactionsEngine.evaluateNonBondInteractions(involvedAtomsList,
									excludedAtomsList, neighborsPairList);

							if (score < lowScore) {
								lowScore = score;
								opt_a = a;
							}
							Cmu.getRotXform(t, twopi / 36., R_axis, Px);
							Cmu.RTSPoint(Pi, t, Pi);

							xyz.hotDoubles[i3] = Pi[0];
							xyz.hotDoubles[i3 + 1] = Pi[1];
							xyz.hotDoubles[i3 + 2] = Pi[2];

						}

						// rotate back to the best angle found
						a = (opt_a - a);
						Cmu.getRotXform(t, a, R_axis, Px);
						Cmu.RTSPoint(Pi, t, Pi);
						xyz.hotDoubles[i3] = Pi[0];
						xyz.hotDoubles[i3 + 1] = Pi[1];
						xyz.hotDoubles[i3 + 2] = Pi[2];

						break;
					}
				}

			}

		}

		catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {

			// The snatched arrays are always handed back here, even after an exception.
			ChrgP.unloadHotInts(chrg);
			AnumP.unloadHotInts(anums);
			selP.unloadHotHexes(dflags);
			XYZP.unloadHotDoubles(xyz);
			ConfP.unloadHotNames(conf);
		}

	}

}

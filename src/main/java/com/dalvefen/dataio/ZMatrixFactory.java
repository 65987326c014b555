/*
 * Converts a molecule's Cartesian coordinates into z-matrix rows and renders them as MOPAC or
 * GAMESS text. Each row holds reference atoms, a distance, an angle, a dihedral and a vary flag
 * for each coordinate. It can also rebuild Cartesian positions from flat arrays of internal
 * coordinates. convertCartesianToInternal reads atoms, bonds and the distance, angle and dihedral
 * labels, then reorders atoms so that label atoms come before the atoms that reference them.
 * cleanUpZmatrix then picks reference atoms, swaps atoms out of near-linear angles and writes
 * label values and flags into the rows. Throughout, atomLocation maps each row position to an
 * original atom index, and the swap and slide helpers must change it together with the coordinate
 * rows; problems are appended to alerts rather than thrown, and the text is produced even when a
 * step reports failure.
 */
package com.dalvefen.dataio;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.GeometryLabel;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.util.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The fields are plain and unsynchronized; each convertCartesianToInternal call replaces
 * atomLocation, while the reverse conversion and the FIO helpers use no instance state.
 */
public class ZMatrixFactory {
	/**
	 * Selects the row layout in toStrings: MOPAC prints every row with value, flag and three
	 * references, while GAMESS prints only the references a row has, each followed by its value.
	 */
	public enum ZMatrixFormat {
		MOPAC, GAMESS
	}

	/**
	 * Messages from every check in this class. alert_user only appends and nothing here clears the
	 * list, so an instance reused for a second conversion still returns the first conversion's
	 * messages.
	 */
	private ArrayList<String> alerts = new ArrayList<String>();
	/**
	 * Entry i is the original atom index now held at row position i. swapAtoms, slideAtoms and
	 * slideAtomForward permute it in step with the coordinate rows, findAtom inverts it, and
	 * toStrings uses it to pick each row's element symbol.
	 */
	private long[] atomLocation;

	/**
	 * Translates xyz coordinates to z-matrix internal coordinates. Modifies the
	 * order of atoms as needed, placing dummy atoms first if necessary, and puts
	 * constrained atoms early in the list.
	 */
	public String[] convertCartesianToInternal(ChemicalSample cs, boolean rigidSearch, ZMatrixFormat format) {
		// numDummyAtoms stays 0 here, so every array below is sized by the atom count and the
		// dummy-atom branches in the helpers are not entered from this path.
		int numAtoms = cs.getAtomCount();
		int numDummyAtoms = 0;
		Bonds bonds = cs.getBondsTable();
		Atoms atoms = cs.getAtomsTable();

		// Rows are indexed by original atom order here, and the symbol is the one field that never
		// moves with later swaps; toStrings relies on that by reading the symbol through
		// atomLocation.
		ZMatrix[] geo = new ZMatrix[numAtoms + numDummyAtoms];
		for (int obj = 0; obj < numAtoms + numDummyAtoms; obj++) {
			geo[obj] = new ZMatrix();
			PartRef atomRef = atoms.getPartRef(obj);
			geo[obj].atSymbol = atoms.getAtomSymbol(atomRef);
		}

		// k becomes the default vary flag for every coordinate: 0 to hold it for a rigid search, 1
		// to let it vary otherwise.
		int k;
		if (rigidSearch)
			k = 0;
		else
			k = 1;
		int i;
		for (i = 0; i < numAtoms + numDummyAtoms; i++) {
			// The 1, 2, 3 references and zero values are placeholders; cartesianToInternal
			// replaces the references of every row without a -1 flag and recomputes all values.
			geo[i].atomA = 1;
			geo[i].atomB = 2;
			geo[i].atomC = 3;
			geo[i].varyDistance = k;
			geo[i].varyAngle = k;
			geo[i].varyDihedral = k;
			geo[i].distance = 0.0;
			geo[i].angle = 0.0;
			geo[i].dihedral = 0.0;
		}
		// Row 0 has no distance, angle or dihedral, row 1 has only a distance and row 2 has no
		// dihedral, so those flags are forced to 0 whatever rigidSearch says. The geo.length guard
		// keeps a two-atom sample in bounds; fewer than two atoms would fail at geo[1].
		geo[0].varyDistance = 0;
		geo[0].varyAngle = 0;
		geo[0].varyDihedral = 0;
		geo[1].varyAngle = 0;
		geo[1].varyDihedral = 0;
		if (geo.length > 2)
			geo[2].varyDihedral = 0;

		// A private copy of the coordinates, because the reordering helpers permute these rows in
		// place together with atomLocation.
		double[][] xyz = new double[numAtoms][3];
		for (int atom = 0; atom < numAtoms; atom++) {
			double[] coords = atoms.getAtomXYZ(atom);
			xyz[atom][0] = coords[0];
			xyz[atom][1] = coords[1];
			xyz[atom][2] = coords[2];
		}

		// Start from the identity order, where position i holds original atom i; with
		// numDummyAtoms at 0 there is no offset.
		atomLocation = new long[numAtoms + numDummyAtoms];
		atomLocation[0] = 0;
		for (i = 0; i < numAtoms; i++) {
			atomLocation[i + numDummyAtoms] = i;
		}

		// Each bond end is recorded as its part ID less one, in original atom numbering. The
		// second end is filled only when the first is non-negative; otherwise it stays 0, and
		// cartesianToInternal skips the bond because whichAtomIndex finds no position for the
		// negative first end.
		long numberBonds = bonds.size();
		long[][] bondList = new long[(int) numberBonds][2];
		for (int bond = 0; bond < bonds.size(); bond++) {
			PartRef bondRef = bonds.getPartRef(bond);
			PartRef[] bondedAtoms = bonds.getBondEnds(bondRef);
			bondList[bond][0] = bondedAtoms[0].getPartIDasInt() - 1;
			if (bondList[bond][0] >= 0)
				bondList[bond][1] = bondedAtoms[1].getPartIDasInt() - 1;
		}

		// Only the first two search labels are kept, taken from the distance, angle and dihedral
		// tables in that order; any later ones are dropped. Unused slots keep the SearchLabel
		// defaults, count 0 and atoms -1.
		int max_num_labels = 2;
		SearchLabel[] searchLabels = new SearchLabel[max_num_labels];
		for (i = 0; i < searchLabels.length; i++)
			searchLabels[i] = new SearchLabel();
		int numSearchLabel = 0;
		for (ObjclsID labelType : ObjclsID.values()) {
			LinkedList<SearchLabel> searchLabelsList = getSearchLabels(labelType, cs);
			while (numSearchLabel < max_num_labels && searchLabelsList.size() > 0)
				searchLabels[numSearchLabel++] = searchLabelsList.removeFirst();
		}
		// Every locked label from the three tables is kept, with no limit on their number.
		ArrayList<LockedLabel> lockedLabelsList = new ArrayList<LockedLabel>();
		for (ObjclsID labelType : ObjclsID.values())
			lockedLabelsList.addAll(getLockedLabels(labelType, cs));
		LockedLabel[] lockedLabels = lockedLabelsList.toArray(new LockedLabel[lockedLabelsList.size()]);
		int numLockedLabels = lockedLabels.length;

		/* reorder the atoms to place them in the order that's needed */
		boolean keepGoing = true;
		// Records which of the two search labels reorderMovingAtomsInLabels has already reversed,
		// so that each one is reversed at most once before it gives up.
		Boolean[] switchedSearchLabel = new Boolean[2];
		switchedSearchLabel[0] = switchedSearchLabel[1] = false;
		// searchLabels always has two slots, so this always runs. A default slot has count 0 and
		// moving atom -1, which matches no non-negative atom index, so one real label or none
		// passes through with a return of 0.
		if (searchLabels.length == 2)
			keepGoing = reorderMovingAtomsInLabels(searchLabels, switchedSearchLabel) == 0;
		// Moves the search-label atoms to the lowest positions; this step has no failure result.
		if (keepGoing)
			reorderForLabels(xyz, numAtoms, atomLocation, searchLabels, numSearchLabel, numDummyAtoms);
		// Locked labels are ordered after the search labels, so their slides can still move
		// search-label atoms; a -1 return stops every later step.
		if (numLockedLabels > 0 && keepGoing)
			keepGoing = reorderForLockedLabels(xyz, numAtoms, atomLocation, lockedLabels, numLockedLabels, numDummyAtoms) == 0;
		// From here on the label atom lists hold current row positions instead of original
		// indices, and missing reference slots are filled, which is what cleanUpZmatrix expects.
		if (keepGoing) {
			renumberSearchLabels(searchLabels, numSearchLabel, numAtoms, atomLocation);
			renumberLockedLabels(lockedLabels, numLockedLabels, numAtoms, atomLocation);
		}
		// numLockedAtoms is passed as 0 with an empty array, so the locked-atom block in
		// cleanUpZmatrix is skipped on this path.
		if (keepGoing)
			keepGoing = cleanUpZmatrix(numAtoms, numDummyAtoms, 0, new long[0], numSearchLabel, searchLabels, numLockedLabels,
					lockedLabels, geo, xyz, atomLocation, numberBonds, bondList) == 0;

		// The text is built even when an earlier step failed, in which case rows may still hold
		// placeholder values; the failure is visible only through getAlerts.
		return toStrings(geo, atomLocation, format);
	}

	/**
	 * Returns the live list, so entries added by later conversions appear in it too.
	 */
	public Iterable<String> getAlerts() {
		return alerts;
	}

	/**
	 * Returns the array itself, not a copy; entry i is the original atom index printed in row i.
	 */
	public long[] getAtomLocation() {
		return atomLocation;
	}

	/**
	 * Label kinds, in the order the tables are read; the kind decides which coordinate of the
	 * moving atom's row a search label flags.
	 */
	private enum ObjclsID {
		Atom_distID, Bond_angID, DihedralID
	};

	/**
	 * atomList[0] is the atom count, atomList[1] is the moving atom whose row carries the searched
	 * coordinate, and atomList[2..4] are its distance, angle and dihedral reference atoms. Entries
	 * hold original indices until renumberSearchLabels turns them into row positions. Labels are
	 * expected to have at most the four atoms these slots hold.
	 */
	private class SearchLabel {
		long[] atomList = new long[5];
		double lowValue;
		ObjclsID objclsID;

		private SearchLabel() {
			// Unused slots are -1 so that renumberSearchLabels can tell which references still
			// need filling; a count of 0 marks an empty label slot.
			Arrays.fill(atomList, -1);
			atomList[0] = 0;
		}
	}

	/**
	 * Same atomList layout as SearchLabel, but with no constructor its unused slots start at 0;
	 * renumberLockedLabels resets them to -1 before filling. value is the measured quantity that
	 * cleanUpZmatrix writes into the row with flag 0.
	 */
	private class LockedLabel {
		long[] atomList = new long[5];
		double value;
	}

	/**
	 * One z-matrix row at a given position: the distance to atomA, the angle with atomA and atomB,
	 * and the dihedral with atomA, atomB and atomC. References are 0-based row positions, or -1
	 * where a row has none (rows 0 to 2). After xyzgeo the angle is in degrees and the dihedral is
	 * in degrees from 0 to 360.
	 */
	private class ZMatrix {
		private double distance;
		private double angle;
		private double dihedral;
		private int atomA;
		private int atomB;
		private int atomC;
		/**
		 * Per-coordinate flags printed by toStrings. 0 holds the value and 1 lets it vary. -1
		 * marks a coordinate under a search label, and temporarily one under a locked label;
		 * cartesianToInternal keeps the references of any row that carries a -1.
		 */
		private int varyDistance;
		private int varyAngle;
		private int varyDihedral;
		private String atSymbol;
	}

	/**
	 * Chooses the reference atoms of each z-matrix row from the coordinates and
	 * bonds, then fills in the internal coordinates.
	 */
	private void cartesianToInternal(double[][] xyz, int numAtoms, ZMatrix[] geo, long numberBonds, long[][] bondList,
			long[] atomLocation, long numDummyAtoms) {

		// Row 1 takes row 0's y and z, and row 2 takes its z, so the dummies stay on the x line
		// and in the xy plane through row 0. numDummyAtoms is 0 on the path from
		// convertCartesianToInternal.
		if (numDummyAtoms > 0) {
			xyz[1][1] = xyz[0][1];
			xyz[1][2] = xyz[0][2];
			xyz[2][2] = xyz[0][2];
		}
		// A row-1 atomA of -1 is the signal, set by cleanUpZmatrix, to keep every row's references
		// as already assigned and only check them and compute values; otherwise references are
		// chosen from distances and bonds.
		if (geo[1].atomA == -1) {
			geo[1].atomA = 0;
			for (int i = 1; i < numAtoms; i++) {
				// References must be earlier rows and distinct. Row 1 needs atomA below 1, row 2
				// needs atomA and atomB below 2 and different, and later rows need all three below
				// i and pairwise different. A bad row is reported and still computed.
				if (i == 1 && i <= geo[i].atomA) {
					String errs = String
							.format("cartesianToInternal: received bad attachments to atom %d: %d %d %d", i, geo[i].atomA, geo[i].atomB, geo[i].atomC);
					alert_user(errs);
				}
				if (i == 2 && (i <= geo[i].atomA || i <= geo[i].atomB || geo[i].atomA == geo[i].atomB)) {
					String errs = String
							.format("cartesianToInternal: received bad attachments to atom %d: %d %d %d", i, geo[i].atomA, geo[i].atomB, geo[i].atomC);
					alert_user(errs);
				}
				if (i > 2
						&& (i <= geo[i].atomA || i <= geo[i].atomB || i <= geo[i].atomC || geo[i].atomA == geo[i].atomB
								|| geo[i].atomB == geo[i].atomC || geo[i].atomA == geo[i].atomC)) {
					String errs = String
							.format("cartesianToInternal: received bad attachments to atom %d: %d %d %d", i, geo[i].atomA, geo[i].atomB, geo[i].atomC);
					alert_user(errs);
				}
				// The angle and dihedral computed here are in radians; xyzgeo, called at the end
				// of both branches, recomputes every value and stores degrees.
				int j = geo[i].atomA;
				int k = geo[i].atomB;
				int l = geo[i].atomC;
				if (i > 2)
					geo[i].dihedral = dihedral(xyz, i, j, k, l);
				if (i > 1)
					geo[i].angle = atomAngle(xyz, i, j, k);
				double xdiff = xyz[i][0] - xyz[j][0];
				double ydiff = xyz[i][1] - xyz[j][1];
				double zdiff = xyz[i][2] - xyz[j][2];
				geo[i].distance = Math.sqrt(xdiff * xdiff + ydiff * ydiff + zdiff * zdiff);
			}
		} else {
			// Bond lookup table in packed lower-triangle form: the pair (a, b) with a >= b sits at
			// a*(a+1)/2 + b, so n atoms need n*(n+1)/2 entries. Example: atoms 3 and 1 map to
			// 3*4/2 + 1 = 7.
			int nLinear = numAtoms * (numAtoms + 1) / 2;
			boolean[] bondDefined = new boolean[nLinear];
			int i;
			for (i = 0; i < nLinear; i++)
				bondDefined[i] = false;
			for (int bond = 0; bond < numberBonds; bond++) {
				long[] bondedAtoms = bondList[bond];
				// Bond ends are original indices and are turned into current row positions. A
				// negative first end skips the bond silently, while an unmatched second end raises
				// an alert.
				int atom1 = (int) whichAtomIndex(bondedAtoms[0], numAtoms, atomLocation);
				if (atom1 >= 0) {
					int atom2 = (int) whichAtomIndex(bondedAtoms[1], numAtoms, atomLocation);
					if (atom2 < 0) {
						String errs = String.format("cartesianToInternal: atom %d is not in this molecule.", atom1);
						alert_user(errs);
					} else {
						int ldx = atom1 > atom2 ? atom1 * (atom1 + 1) / 2 + atom2 : atom2 * (atom2 + 1) / 2 + atom1;
						bondDefined[ldx] = true;
					}
				}
			}

			/* set up the base cases for the first three atoms */
			geo[0].atomA = 1;
			geo[0].atomB = 2;
			geo[0].atomC = 3;
			geo[1].atomB = 2;
			geo[1].atomC = 3;
			if (geo.length > 2)
				geo[2].atomC = 3;
			// The base references set above are placeholders that are reset to -1 after the loop.
			// Meanwhile row 0's atomA of 1 matters, because a row whose chosen A is row 0 copies
			// it as its atomB. Row 1 keeps a label-assigned atomA when any of its flags is -1;
			// otherwise it is bonded to row 0.
			if (geo[1].varyDistance != -1 && geo[1].varyAngle != -1 && geo[1].varyDihedral != -1)
				geo[1].atomA = 0;

			// Rows with any -1 flag keep the references their label gave them; only the other rows
			// are reassigned here.
			for (i = 2; i < numAtoms; i++) {
				if ((geo[i].varyDistance != -1) && (geo[i].varyAngle != -1) && (geo[i].varyDihedral != -1)) {
					geo[i].atomA = 1;
					geo[i].atomB = 2;
					geo[i].atomC = 3;
					/* find the closest atom less than you: A */
					/* closest atom less than you that's attached: B */
					/* closest atom less than you that's attached and B is attached to: C */
					int kA = -1;
					// sum tracks the nearest earlier atom farther away than 0.1, which skips atoms
					// sitting on top of atom i. sumB tracks the nearest earlier atom bonded to i,
					// with no distance floor.
					double sum = 1.0E30;
					double min_distance = 0.1;
					int kB = -1;
					double sumB = 1.0E30;
					int j;
					for (j = 0; j < i; j++) {
						double xdiff = xyz[i][0] - xyz[j][0];
						double ydiff = xyz[i][1] - xyz[j][1];
						double zdiff = xyz[i][2] - xyz[j][2];
						double r = Math.sqrt(xdiff * xdiff + ydiff * ydiff + zdiff * zdiff);
						if (r > min_distance && r < sum) {
							sum = r;
							kA = j;
						}
						if (r < sumB) {
							int ldx = i > j ? i * (i + 1) / 2 + j : j * (j + 1) / 2 + i;
							if (bondDefined[ldx]) {
								sumB = r;
								kB = j;
							}
						}
					}
					// A bonded neighbour wins over the plain nearest atom, and row 0 is the
					// fallback when every earlier atom is within 0.1. Example: if row 4's nearest
					// atom is row 1 but it is bonded only to row 3, atomA becomes 3.
					int k = kA;
					if (kA == -1)
						k = 0;
					if (kB != -1)
						k = kB;
					geo[i].atomA = k;
					// B is taken from A's own row, so i-A-B follows the chain already built for A.
					geo[i].atomB = geo[k].atomA;
					int l = -1;
					// From row 4 on, an earlier row j (3 or higher) with the same A and a searched
					// dihedral gives its B to row i, and j itself becomes C, so both rows share
					// the frame of the searched torsion. The loop does not break, so the lowest
					// matching j wins; the dummy test skips dummy rows.
					if (i > 3) {
						for (j = i - 1; j >= 3; j--) {
							if (numDummyAtoms > 0 && i > numDummyAtoms + 2 && j <= numDummyAtoms && j != 0)
								continue;
							if (geo[j].atomA == geo[i].atomA && geo[j].varyDihedral == -1 && i != geo[j].atomB && i != geo[j].atomC) {
								geo[i].atomB = geo[j].atomB;
								geo[i].atomC = j;
								l = geo[k].atomC;
							}
						}
					}

					// Otherwise C is the latest earlier row that shares A and is not B, provided
					// that row is either unflagged or has a searched dihedral and its A is bonded
					// to that A's own A. If no row qualifies, C is A's own B.
					if (i > 2 && l == -1) {
						l = -1;
						for (j = i - 1; j >= 0; j--) {
							if (geo[j].atomA == geo[i].atomA && j != geo[i].atomB) {
								if (geo[j].varyDihedral != -1 && geo[j].varyDistance != -1 && geo[j].varyAngle != -1) {
									l = j;
									break;
								} else if (geo[j].varyDihedral == -1) {
									int a1 = geo[j].atomA;
									int a2 = geo[a1].atomA;
									int ldx = a1 > a2 ? a1 * (a1 + 1) / 2 + a2 : a2 * (a2 + 1) / 2 + a1;
									if (bondDefined[ldx]) {
										l = j;
										break;
									}
								}
							}
						}
						if (l >= 0)
							geo[i].atomC = l;
						else
							geo[i].atomC = geo[geo[i].atomA].atomB;
					}
					// The chosen references are checked by the same rules as in the other branch;
					// rows that fail are reported and kept.
					if (i == 2) {
						if (i <= geo[i].atomA || i <= geo[i].atomB || geo[i].atomA == geo[i].atomB) {
							String errs = String
									.format("cartesianToInternal: error in attachments to atom %d: %d %d", i, geo[i].atomA, geo[i].atomB);
							alert_user(errs);
						}
					} else if (i <= geo[i].atomA || i <= geo[i].atomB || i <= geo[i].atomC || geo[i].atomA == geo[i].atomB
							|| geo[i].atomB == geo[i].atomC || geo[i].atomA == geo[i].atomC) {
						String errs = String.format("cartesianToInternal: error in attachments to atom %d: %d %d %d", i, geo[i].atomA,
								geo[i].atomB, geo[i].atomC);
						alert_user(errs);
					}
				}
			}
		}
		// Rows 0 to 2 lose the references they cannot have; the -1 values print as 0 in MOPAC rows
		// and shorten GAMESS rows.
		geo[0].atomA = -1;
		geo[0].atomB = -1;
		geo[0].atomC = -1;
		geo[1].atomB = -1;
		geo[1].atomC = -1;
		if (geo.length > 2)
			geo[2].atomC = -1;
		// xyzgeo may still swap B and C, or replace C, to avoid near-linear angles before it
		// writes the final values.
		xyzgeo(xyz, numAtoms, geo);
	}

	/**
	 * Row values come from geo by position, but the symbol comes from geo[atomLocation[record]],
	 * the row built for the original atom now at this position, since symbols never move with the
	 * swaps.
	 */
	private String[] toStrings(ZMatrix[] geo, long[] atomLocation, ZMatrixFormat format) {
		String[] zMatrix = new String[geo.length];

		if (format == ZMatrixFormat.MOPAC) {
			for (int record = 0; record < geo.length; record++) {
				/**
				 * References print 1-based, so rows 0 to 2 show 0 for the references they lack.
				 * Example: a second row for C at distance 1.54 with flag 1 prints as C, 1.540000
				 * and 1, then a zero angle and zero dihedral with flag 0, then 1 0 0.
				 */
				String temp = String.format(Locale.US, "%2s %14.6f %2d  %14.6f %2d  %14.6f %2d  %3d %3d %3d\n",
						geo[(int) atomLocation[record]].atSymbol, geo[record].distance, geo[record].varyDistance, geo[record].angle,
						geo[record].varyAngle, geo[record].dihedral, geo[record].varyDihedral, geo[record].atomA + 1,
						geo[record].atomB + 1, geo[record].atomC + 1);
				zMatrix[record] = temp;
			}
		} else if (format == ZMatrixFormat.GAMESS) {
			for (int record = 0; record < geo.length; record++) {
				/**
				 * The format string and the argument list grow under the same conditions, so each
				 * GAMESS row prints only the references it has.
				 */
				String formatString = getFormatStringGAMESS(geo[record]);
				Object[] formatArgs = getFormatArgsGAMESS(geo[record], geo[(int) atomLocation[record]].atSymbol);
				String temp = String.format(Locale.US, formatString, formatArgs);
				zMatrix[record] = temp;
			}
		}
		return zMatrix;
	}

	/**
	 * The nesting stops at the first negative reference: row 0 gets just the symbol, row 1 gets
	 * one reference and distance, row 2 gets two pairs and later rows three. Values get four
	 * decimals here against six for MOPAC.
	 */
	private String getFormatStringGAMESS(ZMatrix geo) {
		StringBuffer buffer = new StringBuffer("%2s");
		if (geo.atomA >= 0) {
			buffer.append(" %2d %14.4f");
			if (geo.atomB >= 0) {
				buffer.append(" %2d %14.4f");
				if (geo.atomC >= 0) {
					buffer.append(" %2d %14.4f");
				}
			}
		}
		buffer.append("\n");
		return buffer.toString();
	}

	/**
	 * Arguments follow the same nesting as getFormatStringGAMESS, so their count matches the
	 * format. References are written 1-based, each followed by its value.
	 */
	private Object[] getFormatArgsGAMESS(ZMatrix geo, String reorderedSymbol) {
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(reorderedSymbol);
		if (geo.atomA >= 0) {
			args.add(geo.atomA + 1);
			args.add(geo.distance);
			if (geo.atomB >= 0) {
				args.add(geo.atomB + 1);
				args.add(geo.angle);
				if (geo.atomC >= 0) {
					args.add(geo.atomC + 1);
					args.add(geo.dihedral);
				}
			}
		}
		return args.toArray(new Object[args.size()]);
	}

	/**
	 * Collects the message instead of failing, so conversion carries on after most errors.
	 */
	private void alert_user(String msg) {
		alerts.add(msg);
	}

	/**
	 * Writes each row's final distance, angle and dihedral from the coordinates, changing
	 * references where an angle is within tol of linear. j, k and l are the row's A, B and C.
	 */
	private void xyzgeo(double[][] xyz, int numat, ZMatrix[] geo) {
		for (int i = 1; i < numat; i++) {
			int j = geo[i].atomA;
			int k = geo[i].atomB;
			int l = geo[i].atomC;
			if (i > 1) {
				double angle = atomAngle(xyz, i, j, k);
				// 5 degrees in radians
				double tol = 0.087266;
				// tol is about 5 degrees. When i-A-B is nearly straight, B and C are swapped if
				// i-A-C and A-C-B are both clearly bent and the row's angle is not searched,
				// because a straight i-A-B leaves the dihedral undefined.
				if (i > 2 && ((angle > 3.141592653589793 - tol) || angle < tol)) {
					double angle1 = atomAngle(xyz, i, j, l);
					double angle2 = atomAngle(xyz, j, l, k);
					if ((geo[i].varyAngle != -1) && (angle1 < 3.141592653589793 - tol) && (angle1 > tol) && (angle2 < 3.141592653589793 - tol)
							&& (angle2 > tol)) {
						geo[i].atomB = l;
						geo[i].atomC = k;
						k = geo[i].atomB;
						l = geo[i].atomC;
						angle = atomAngle(xyz, i, j, k);
					}
				}
				// 57.29577951308232 is 180/π, so the stored angle is in degrees.
				geo[i].angle = atomAngle(xyz, i, j, k) * 57.29577951308232;

				if (i > 2) {
					angle = atomAngle(xyz, j, k, l);
					tol = 0.087266;
					// If A-B-C is nearly straight the dihedral frame is degenerate. C is then
					// replaced by the earlier atom nearest to B (squared distance below 100 and
					// above 0.01, and neither A nor B) whose angle A-B-candidate is clearly bent.
					if ((angle > 3.141592653589793 - tol) || angle < tol)
						for (;;) {
							double sum = 100.0;
							double min_distance = 0.01;
							for (int i1 = 0; i1 < i; i1++) {
								double xdiff = xyz[i1][0] - xyz[k][0];
								double ydiff = xyz[i1][1] - xyz[k][1];
								double zdiff = xyz[i1][2] - xyz[k][2];
								double r = xdiff * xdiff + ydiff * ydiff + zdiff * zdiff;
								if (r < sum && (r > min_distance) && i1 != j && i1 != k) {
									angle = atomAngle(xyz, j, k, i1);
									if ((angle < 3.141592653589793 - tol) && (angle > tol)) {
										sum = r;
										l = i1;
										geo[i].atomC = l;
									}
								}
							}
							if (sum > 99.0 && tol > 0.1)
								tol = 0.05236;
							else
								break;
						}
					// dihedral returns a value from 0 to 2π, so the stored value lies from 0 to
					// 360 degrees.
					geo[i].dihedral = dihedral(xyz, i, j, k, l) * 57.29577951308232;
				}
			}
			// Row 1 skips the block above and gets only its distance to A.
			double xdiff = xyz[i][0] - xyz[j][0];
			double ydiff = xyz[i][1] - xyz[j][1];
			double zdiff = xyz[i][2] - xyz[j][2];
			geo[i].distance = Math.sqrt(xdiff * xdiff + ydiff * ydiff + zdiff * zdiff);
		}
		// Values a row cannot have are zeroed, so rows 0 to 2 print zeros in those fields.
		geo[0].distance = 0.0;
		geo[0].angle = 0.0;
		geo[0].dihedral = 0.0;
		geo[1].angle = 0.0;
		geo[1].dihedral = 0.0;
		if (geo.length > 2)
			geo[2].dihedral = 0.0;
	}


	/**
	 * The angle i-j-k in radians.
	 */
	private double atomAngle(double[][] coords, int i, int j, int k) {
		/* Compute the displacement */
		double xdiff = coords[i][0] - coords[j][0];
		double ydiff = coords[i][1] - coords[j][1];
		double zdiff = coords[i][2] - coords[j][2];
		double d2ij = xdiff * xdiff + ydiff * ydiff + zdiff * zdiff;
		xdiff = coords[j][0] - coords[k][0];
		ydiff = coords[j][1] - coords[k][1];
		zdiff = coords[j][2] - coords[k][2];
		double d2jk = xdiff * xdiff + ydiff * ydiff + zdiff * zdiff;
		xdiff = coords[i][0] - coords[k][0];
		ydiff = coords[i][1] - coords[k][1];
		zdiff = coords[i][2] - coords[k][2];
		double d2ik = xdiff * xdiff + ydiff * ydiff + zdiff * zdiff;
		// Law of cosines on squared lengths: cos = (|ij|² + |jk|² − |ik|²) / (2|ij||jk|). Example:
		// i=(1,0,0), j at the origin and k=(0,1,0) give (1+1−2)/2 = 0, so π/2. If i or k coincides
		// with j the quotient is 0/0, and the NaN passes the clamps below.
		double temp = Math.sqrt(d2ij * d2jk);
		temp = 0.5 * (d2ij + d2jk - d2ik) / temp;
		// The clamps stop rounding just beyond ±1 from making acos return NaN.
		if (temp > 1.0) temp = 1.0;
		if (temp < -1.0) temp = -1.0;
		double angle = Math.acos(temp);
		return angle;
	}

	/**
	 * @return the dihedral angle i-j-k-l in radians, shifted to be non-negative
	 */
	private double dihedral(double[][] xyz, int i, int j, int k, int l) {
		// 4·asin(1) is 2π, so a negative angle moves up one full turn; for example −π/2 becomes
		// 3π/2. A value above 2π is set to 0.
		double angle = Cmu.diheAngle(xyz[i], xyz[j], xyz[k], xyz[l]);
		if (angle < 0.0) angle = 4.0 * Math.asin(1.0) + angle;
		if (angle > 4.0 * Math.asin(1.0)) angle = 0.0;
		return angle;
	}

	/**
	 * 0.01745329 is π/180 rounded. FMGR_NEAR_ZERO and FMGR_NEAR_180 are degree limits for a
	 * near-linear trial angle in convertInternalToCartesian.
	 */
	private static double FMGR_DEG_TO_RAD = 0.01745329;

	private static double FMGR_NEAR_ZERO = .1;

	private static double FMGR_NEAR_180 = 179.9;

	/**
	 * Turns internal coordinates into Cartesian ones in place, with three entries per atom in both
	 * arrays. For atom i, atomInternalCoords[3i..3i+2] start as bond length, angle and dihedral in
	 * degrees and end as x, y and z, while atomIndex[3i..3i+2] hold the 1-based bond, angle and
	 * dihedral references. Atoms are processed in order, so every reference must be an earlier
	 * atom whose slots already hold coordinates. Atom 0's three values are taken as its position.
	 */
	public void convertInternalToCartesian(Double[] atomInternalCoords, Integer[] atomIndex, int atomsCount) {

		double[] vec1 = new double[3];
		double[] vec2 = new double[3];
		double[] rotVec = new double[3];
		double[] nPnt = new double[3];
		double[] bPnt = new double[3];
		double[] aPnt = new double[3];
		double[] dPnt = new double[3];

		for (int i = 0; i < atomsCount; i++) {
			switch (i) {
				case 0:
					break;
				case 1:
					// Atom 1 goes along +x from atom 0 at its bond length and keeps atom 0's y and
					// z. Example: atom 0 at (0,0,0) with length 1.1 gives (1.1, 0, 0). A reference
					// of 0 or less leaves the entries unchanged.
					if (atomIndex[3] > 0) {
						atomInternalCoords[3] = atomInternalCoords[0] + atomInternalCoords[3];
						atomInternalCoords[4] = atomInternalCoords[1];
						atomInternalCoords[5] = atomInternalCoords[2];
					}
					break;
				case 2:
					/*
					 * Only reached when at least three atoms are given.
					 */
					if (atomIndex[6] > 0) {
						double xCart;
						// Atom 2 is placed at atom 0's z. When bonded to atom 0 (reference 1) it
						// goes out along +x at the given angle; otherwise it is measured back from
						// atom 1 along −x. Its y is atom 0's y plus length·sin(angle) in both
						// cases.
						if (atomIndex[6] == 1) {
							xCart = atomInternalCoords[0];
							xCart = xCart + atomInternalCoords[6] * Math.cos(FMGR_DEG_TO_RAD * atomInternalCoords[7]);
						} else {
							xCart = atomInternalCoords[3];
							xCart = xCart - atomInternalCoords[6] * Math.cos(FMGR_DEG_TO_RAD * atomInternalCoords[7]);
						}
						// The y value reads [6] and [7] before [7] is overwritten, and [6] is
						// replaced last, because each assignment destroys an input the earlier
						// ones need.
						atomInternalCoords[8] = atomInternalCoords[2];
						atomInternalCoords[7] = atomInternalCoords[6] * Math.sin(FMGR_DEG_TO_RAD * atomInternalCoords[7]) + atomInternalCoords[1];
						atomInternalCoords[6] = xCart;
					}
					break;
				default:
					// References are converted to 0-based and used only when all three are earlier
					// atoms; otherwise the three entries stay unconverted. The result overwrites
					// atom i's entries, so later atoms that reference it read its position.
					if (atomIndex[3 * i] > 0) {
						int bRef = atomIndex[3 * i] - 1;
						int aRef = atomIndex[3 * i + 1] - 1;
						int dRef = atomIndex[3 * i + 2] - 1;
						if (bRef < i && aRef < i && dRef < i) {
							int b = bRef;
							int a = aRef;
							int d = dRef;
							bPnt[0] = atomInternalCoords[3 * b];
							bPnt[1] = atomInternalCoords[3 * b + 1];
							bPnt[2] = atomInternalCoords[3 * b + 2];
							aPnt[0] = atomInternalCoords[3 * a];
							aPnt[1] = atomInternalCoords[3 * a + 1];
							aPnt[2] = atomInternalCoords[3 * a + 2];
							dPnt[0] = atomInternalCoords[3 * d];
							dPnt[1] = atomInternalCoords[3 * d + 1];
							dPnt[2] = atomInternalCoords[3 * d + 2];

							/* first construct a point NPnt that is along the x axis [bond length] away
							 * from point b */
							nPnt[0] = bPnt[0] + atomInternalCoords[3 * i];
							nPnt[1] = bPnt[1];
							nPnt[2] = bPnt[2];

							/* determine the angle between points n, b, and a */
							vec1[0] = nPnt[0] - bPnt[0];
							vec1[1] = nPnt[1] - bPnt[1];
							vec1[2] = nPnt[2] - bPnt[2];
							vec2[0] = aPnt[0] - bPnt[0];
							vec2[1] = aPnt[1] - bPnt[1];
							vec2[2] = aPnt[2] - bPnt[2];
							// bndAng is the current n-b-a angle in degrees, which is the starting
							// point for the first rotation.
							double bndAng = FIOvecAngle(vec1, vec2);
							// If the trial direction is within 0.1 degrees of the b-a line, the
							// cross product below would be near zero and give no rotation axis, so
							// +y is used instead.
							if (bndAng < FMGR_NEAR_ZERO || bndAng > FMGR_NEAR_180) {
								/* construct a point NPnt that is along the y axis [bond length] away
								 * from point b */
								nPnt[0] = bPnt[0];
								nPnt[1] = bPnt[1] + atomInternalCoords[3 * i];
								nPnt[2] = bPnt[2];

								/* determine the angle between points n, b, and a */
								vec1[0] = nPnt[0] - bPnt[0];
								vec1[1] = nPnt[1] - bPnt[1];
								vec1[2] = nPnt[2] - bPnt[2];
								bndAng = FIOvecAngle(vec1, vec2);
							}

							/* first rotate point N about axis perpendicular to v1 and v2 */
							FIOcrossProd(vec1, vec2, rotVec);

							// Rotating about v1×v2 through b moves the point within the n-b-a
							// plane; the amount is the target angle minus the current one, in
							// degrees.
							double rotAng = atomInternalCoords[3 * i + 1] - bndAng;
							FIOrotPoint(nPnt, rotVec, bPnt, rotAng);

							/* determine the dihedral between point D, A, b, and n (MOL file ordering) */
							double dihAng = FIOdihedral(dPnt,
									aPnt, bPnt, nPnt);
							/* rotate point n about v2 to make correct dihedral (MOL file) */
							rotAng = atomInternalCoords[3 * i + 2] - dihAng;
							// Rotating about the b-a axis through b keeps both the bond length and
							// the angle, changing only the dihedral, so the difference between
							// target and measured dihedral can be applied directly.
							FIOrotPoint(nPnt, vec2, bPnt, rotAng);
							/* fill x table, y table, z table */
							atomInternalCoords[3 * i] = nPnt[0];
							atomInternalCoords[3 * i + 1] = nPnt[1];
							atomInternalCoords[3 * i + 2] = nPnt[2];
						}
					}
					break;
			}
		}
	}

	/**
	 * Vectors no longer than 1e-6 count as zero length in FIOvecAngle; the ±1 constants are its
	 * cosine clamps.
	 */
	private static double FMGR_TOLERANCE = 0.000001; /* how small is small enough? */

	private static double FMGR_RAD_TO_DEG = 57.29578;

	private static double FMGR_POS_ONE = 1.0;

	private static double FMGR_NEG_ONE = -1.0;

	/* the angle between vec1 and vec2 in degrees */
	private static double FIOvecAngle(double[] vec1, /* the first vector */
			double[] vec2/* the second vector */) {
		// The result is in degrees from 0 to 180; if either vector is no longer than
		// FMGR_TOLERANCE the result is 0 rather than a division by zero.
		double angle = 0.0;

		double len1 = vec1[0] * vec1[0] + vec1[1] * vec1[1] + vec1[2] * vec1[2];
		double len2 = vec2[0] * vec2[0] + vec2[1] * vec2[1] + vec2[2] * vec2[2];
		len1 = Math.sqrt(len1);
		len2 = Math.sqrt(len2);
		if (len1 > FMGR_TOLERANCE && len2 > FMGR_TOLERANCE) {
			double dotPrd = vec1[0] * vec2[0] + vec1[1] * vec2[1] + vec1[2] * vec2[2];
			double cosAng = dotPrd / (len1 * len2);
			if (cosAng > FMGR_POS_ONE) angle = 0.0;
			else if (cosAng < FMGR_NEG_ONE) angle = 180.0;
			else
				angle = FMGR_RAD_TO_DEG * Math.acos(cosAng);
		}
		return angle;
	}

	/**
	 * Writes vec1 × vec2 into the third array, which must be a different array from both inputs
	 * because components are written while the inputs are still being read.
	 */
	private static void FIOcrossProd(double[] vec1, double[] vec2, double[] rotVec/* cross product */
	) {
		rotVec[0] = vec1[1] * vec2[2] - vec1[2] * vec2[1];
		rotVec[1] = vec1[2] * vec2[0] - vec1[0] * vec2[2];
		rotVec[2] = vec1[0] * vec2[1] - vec1[1] * vec2[0];
	}

	/**
	 * Rotates pnt in place by angle degrees about the line through pnt2 along rotVec, shifting the
	 * point by pnt2 before the rotation and back after it. rotVec is normalized in place, so the
	 * caller's vector changes length.
	 */
	static void FIOrotPoint(double[] pnt, /* Point to rotate */
			double[] rotVec, /* vector to rotate about */
			double[] pnt2, /* Rotation axis passes through pt2 */
			double angle /* Angle to rotate, in degrees */
	) {

		double[][] RotMat = new double[3][3];
		double CosAng, OneCos, SinAng, Angle;
		double xVal, yVal, zVal;

		/* Find a matrix that will rotate the point "Angle" degrees about
		 * the axis defined by rotVec. */

		FIOunitVec(rotVec);
		Angle = FMGR_DEG_TO_RAD * angle;
		CosAng = Math.cos(Angle);
		SinAng = Math.sin(Angle);
		OneCos = 1.0 - CosAng;
		// Axis-angle matrix built from the unit axis. Its sine terms have the opposite sign from
		// the common right-hand form, so a positive angle turns the point clockwise when seen
		// looking from the tip of rotVec back toward pnt2.
		RotMat[0][0] = OneCos * rotVec[0] * rotVec[0] + CosAng;
		RotMat[0][1] = OneCos * rotVec[0] * rotVec[1] + SinAng * rotVec[2];
		RotMat[0][2] = OneCos * rotVec[0] * rotVec[2] - SinAng * rotVec[1];
		RotMat[1][0] = OneCos * rotVec[0] * rotVec[1] - SinAng * rotVec[2];
		RotMat[1][1] = OneCos * rotVec[1] * rotVec[1] + CosAng;
		RotMat[1][2] = OneCos * rotVec[1] * rotVec[2] + SinAng * rotVec[0];
		RotMat[2][0] = OneCos * rotVec[0] * rotVec[2] + SinAng * rotVec[1];
		RotMat[2][1] = OneCos * rotVec[1] * rotVec[2] - SinAng * rotVec[0];
		RotMat[2][2] = OneCos * rotVec[2] * rotVec[2] + CosAng;

		/* now translate pnt back to origin */
		xVal = pnt[0] - pnt2[0];
		yVal = pnt[1] - pnt2[1];
		zVal = pnt[2] - pnt2[2];

		/* now rotate point by angle Angle about rotVec using RotMat */

		pnt[0] = (xVal * RotMat[0][0] + yVal * RotMat[0][1] + zVal * RotMat[0][2]);
		pnt[1] = (xVal * RotMat[1][0] + yVal * RotMat[1][1] + zVal * RotMat[1][2]);
		pnt[2] = (xVal * RotMat[2][0] + yVal * RotMat[2][1] + zVal * RotMat[2][2]);

		/* untranslate pnt */
		pnt[0] += pnt2[0];
		pnt[1] += pnt2[1];
		pnt[2] += pnt2[2];
	}

	private static double FIOdihedral(double[] pnt, /* first point */
			double[] pnt2, /* second point */
			double[] pnt3, /* third point */
			double[] pnt4/* fourth point */
	) {
		// The three bond vectors point backward (p1−p2, p2−p3, p3−p4); both the plane normals and
		// the sign test below use that orientation.
		double angle = 0.0;
		double[] vecij = new double[3];
		double[] vecjk = new double[3];
		double[] veckl = new double[3];
		double[] norijk = new double[3];
		double[] norjkl = new double[3];
		double[] NNcross = new double[3];

		/* calculate vector from p1 to p2 */
		vecij[0] = pnt[0] - pnt2[0];
		vecij[1] = pnt[1] - pnt2[1];
		vecij[2] = pnt[2] - pnt2[2];
		/* calculate vector from p2 to p3 */
		vecjk[0] = pnt2[0] - pnt3[0];
		vecjk[1] = pnt2[1] - pnt3[1];
		vecjk[2] = pnt2[2] - pnt3[2];
		/* calculate vector from p3 to p4 */
		veckl[0] = pnt3[0] - pnt4[0];
		veckl[1] = pnt3[1] - pnt4[1];
		veckl[2] = pnt3[2] - pnt4[2];
		/* find vector normal to plane ij - jk */
		FIOcrossProd(vecij, vecjk, norijk);
		/* find vector normal to plane jk - kl */
		FIOcrossProd(vecjk, veckl, norjkl);
		/* normalize both of these resultant vectors */
		FIOunitVec(norijk);
		FIOunitVec(norjkl);
		/* calculate the angle between the two vectors */
		angle = FIOvecAngle(norijk, norjkl);
		/* use right-hand rule to determine positive or negative angle */
		/* take the cross product of the two normal vectors */
		FIOcrossProd(norijk, norjkl, NNcross);
		/* find the angle between the cross product and the unit vector jk */
		double NNangJK = FIOvecAngle(NNcross, vecjk);
		// The normals give an unsigned angle from 0 to 180. It is made negative when their cross
		// product lies within 90 degrees of the p2−p3 vector. Three collinear points give a zero
		// normal, which FIOvecAngle turns into 0.
		angle = (NNangJK < 90.0) ? (-1.0 * angle) : (angle);
		angle = (angle > 180.0) ? (angle - 360.0) : (angle);
		angle = (angle < -180.0) ? (angle + 360.0) : (angle);
		return (angle);
	}

	/* normalize the given vector to 1.0 */
	private static void FIOunitVec(double[] norijk) {
		// A zero vector is left as it is instead of being divided by zero.
		double lVec = norijk[0] * norijk[0] + norijk[1] * norijk[1] + norijk[2] * norijk[2];

		lVec = Math.sqrt(lVec);
		if (lVec > 0.0) {
			norijk[0] /= lVec;
			norijk[1] /= lVec;
			norijk[2] /= lVec;
		}
	}

	/*
	 * Returns the current position of the original atom k, or -1.
	 */
	private long findAtom(long k, long[] atomLocation, long NAtom) {
		// Inverse of atomLocation: a linear scan finds the position now holding original atom k.
		// An index outside 0..NAtom−1, or no match, gives −1.
		if (k < 0 || k >= NAtom) return -1;
		for (long j = 0; j < NAtom; j++) {
			if (k == atomLocation[(int) j]) return j;
		}
		return -1;
	}

	/*
	 * Exchanges the atoms at positions k and next.
	 */
	private void swapAtoms(long k, long next, double[][] coords, long[] atomLocation, long numDummyAtoms) {
		// Exchanges coordinate rows and atomLocation entries together so the position map stays
		// true. Z-matrix rows and label lists are not touched, so callers swap flags and renumber
		// labels themselves.
		long l;
		for (l = 0; l < 3; l++) {
			double x = coords[(int) next][(int) l];
			coords[(int) next][(int) l] = coords[(int) k][(int) l];
			coords[(int) k][(int) l] = x;
		}
		l = atomLocation[(int) next];
		atomLocation[(int) next] = atomLocation[(int) k];
		atomLocation[(int) k] = l;
		// When the swap involves position 0 and dummies exist, the dummy rows are pinned again to
		// the new row 0's y and z, as cartesianToInternal does.
		if (numDummyAtoms > 0)
			if (k == 0) {
				coords[1][1] = coords[(int) k][1];
				for (l = 0; l < numDummyAtoms; l++) {
					coords[(int) (l + 1)][2] = coords[(int) k][2];
				}
			} else if (next == 0) {
				coords[1][1] = coords[(int) next][1];
				for (l = 0; l < numDummyAtoms; l++) {
					coords[(int) (l + 1)][2] = coords[(int) next][2];
				}
			}
	}

	/*
	 * Moves the atom at position k back to position next, shifting the atoms in between up by one.
	 */
	private void slideAtoms(long k, long next, double[][] coords, long[] atomLocation, long numDummyAtoms) {
		// Acts only when k > next, so a k of −1 from a failed findAtom does nothing. Example: rows
		// a b c d e with slideAtoms(3, 1) become a d b c e, and atomLocation moves the same way.
		if (k > next) {
			double x = coords[(int) k][0];
			double y = coords[(int) k][1];
			double z = coords[(int) k][2];
			long j = atomLocation[(int) k];
			long i;
			// When moving to position 0 with dummies present, the dummy rows 1..numDummyAtoms stay
			// in place. The rows after them shift up, the old row 0 goes to the first row after
			// the dummies, and the moved atom takes row 0.
			if (next == 0L && numDummyAtoms > 0L) {
				for (long i1 = k - 1; i1 > numDummyAtoms; i1--) {
					for (long l = 0; l < 3; l++) {
						coords[(int) (i1 + 1)][(int) l] = coords[(int) i1][(int) l];
					}
					atomLocation[(int) (i1 + 1)] = atomLocation[(int) i1];
				}
				for (long l = 0; l < 3; l++) {
					coords[(int) (numDummyAtoms + 1)][(int) l] = coords[(int) next][(int) l];
				}
				atomLocation[(int) (numDummyAtoms + 1)] = atomLocation[(int) next];
			} else {
				// Shifts from the top down so each row is copied before it is overwritten.
				for (i = k - 1; i >= next; i--) {
					for (long l = 0; l < 3; l++) {
						coords[(int) (i + 1)][(int) l] = coords[(int) i][(int) l];
					}
					atomLocation[(int) (i + 1)] = atomLocation[(int) i];
				}
			}
			coords[(int) next][0] = x;
			coords[(int) next][1] = y;
			coords[(int) next][2] = z;
			atomLocation[(int) next] = j;
			// Pins the dummies to the new row 0, as swapAtoms does.
			if (next == 0 && numDummyAtoms > 0) {
				coords[1][1] = coords[(int) next][1];
				for (i = 0; i < numDummyAtoms; i++)
					coords[(int) (i + 1)][2] = coords[(int) next][2];
			}
		}
	}

	/*
	 * Reverses search labels where needed so that their moving atoms do not conflict.
	 */
	private int reorderMovingAtomsInLabels(SearchLabel[] searchLabels, Boolean[] switchedSearchLabel) {
		// Returns 0 when the two search labels can coexist, reversing one of them if needed, or −1
		// after an alert. First case, two labels sharing a moving atom: if their common reference
		// slots disagree, label 0 is reversed unless it already was, then label 1, and with both
		// already reversed the method fails.
		if (searchLabels[0].atomList[1] == searchLabels[1].atomList[1]) {
			Boolean all_atoms_the_same = true;
			for (int i = 2; i <= Math.min(searchLabels[0].atomList[0], searchLabels[1].atomList[0]); i++) {
				if (searchLabels[0].atomList[i] != searchLabels[1].atomList[i]) {
					all_atoms_the_same = false;
					break;
				}
			}
			if (all_atoms_the_same == false) if (switchedSearchLabel[0] == false) {
				reverseSearchOrder(searchLabels, 0);
				switchedSearchLabel[0] = true;
			} else if (switchedSearchLabel[1] == false) {
				reverseSearchOrder(searchLabels, 1);
				switchedSearchLabel[1] = true;
			} else {
				alert_user("Unable to resolve conflicts between search labels. It may help to choose the atoms in one of the search labels in opposite order.");
				return -1;
			}
		} else {
			// Otherwise a conflict means each label contains the other's moving atom, which no
			// atom order can satisfy. Reversing label 1, or label 0 if 1 was already reversed,
			// changes a moving atom, and the test is repeated before giving up.
			Boolean second_has_first, first_has_second = second_has_first = false;
			int i;
			for (i = 1; i <= searchLabels[0].atomList[0]; i++)
				if (searchLabels[0].atomList[i] == searchLabels[1].atomList[1]) {
					first_has_second = true;
					break;
				}

			for (i = 1; i <= searchLabels[1].atomList[0]; i++) {
				if (searchLabels[1].atomList[i] == searchLabels[0].atomList[1]) {
					second_has_first = true;
					break;
				}
			}
			if (first_has_second && second_has_first) {
				if (switchedSearchLabel[1] == false) {
					reverseSearchOrder(searchLabels, 1);
					switchedSearchLabel[1] = true;
				} else if (switchedSearchLabel[0] == false) {
					reverseSearchOrder(searchLabels, 0);
					switchedSearchLabel[0] = true;
				} else {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the atoms in one of the search labels in opposite order.");
					return -1;
				}
			}
			first_has_second = second_has_first = false;
			for (i = 1; i <= searchLabels[0].atomList[0]; i++) {
				if (searchLabels[0].atomList[i] == searchLabels[1].atomList[1]) {
					first_has_second = true;
					break;
				}
			}

			for (i = 1; i <= searchLabels[1].atomList[0]; i++) {
				if (searchLabels[1].atomList[i] == searchLabels[0].atomList[1]) {
					second_has_first = true;
					break;
				}
			}
			if (first_has_second && second_has_first) {
				alert_user("Unable to resolve conflicts between search labels. It may help to choose the atoms in one of the search labels in opposite order.");
				return -1;
			}
		}

		// Pairs that overlap as a reversed chain are resolved by reversing one label at most once.
		// Example: distance [a, b] with angle [b, a, c] has each moving atom referencing the
		// other; reversing the angle to [c, a, b] makes c its moving atom.
		if (searchLabels[0].atomList[0] == 2 && searchLabels[1].atomList[0] == 3) {
			if (searchLabels[0].atomList[1] == searchLabels[1].atomList[2] && searchLabels[0].atomList[2] == searchLabels[1].atomList[1]) {
				if (switchedSearchLabel[1] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 1);
					switchedSearchLabel[1] = true;
				}
			}
		} else if (searchLabels[0].atomList[0] == 3 && searchLabels[1].atomList[0] == 2) {
			if (searchLabels[1].atomList[1] == searchLabels[0].atomList[2] && searchLabels[1].atomList[2] == searchLabels[0].atomList[1]) {
				if (switchedSearchLabel[0] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 0);
					switchedSearchLabel[0] = true;
				}
			}
		} else if (searchLabels[0].atomList[0] == 3 && searchLabels[1].atomList[0] == 4) {
			// An angle and a dihedral whose first three atoms are the angle's in reverse order:
			// the angle label is reversed.
			if (searchLabels[0].atomList[1] == searchLabels[1].atomList[3] && searchLabels[0].atomList[3] == searchLabels[1].atomList[1]
					&& searchLabels[0].atomList[2] == searchLabels[1].atomList[2]) {
				if (switchedSearchLabel[0] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 0);
					switchedSearchLabel[0] = true;
				}
			}
		} else if (searchLabels[0].atomList[0] == 4 && searchLabels[1].atomList[0] == 3) {
			if (searchLabels[1].atomList[1] == searchLabels[0].atomList[3] && searchLabels[1].atomList[3] == searchLabels[0].atomList[1]
					&& searchLabels[1].atomList[2] == searchLabels[0].atomList[2]) {
				if (switchedSearchLabel[1] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 1);
					switchedSearchLabel[1] = true;
				}
			}
		} else if (searchLabels[0].atomList[0] == 2 && searchLabels[1].atomList[0] == 4) {
			// A distance and a dihedral: if the distance's atoms are the dihedral's first two
			// reversed, or its first and third, the dihedral label is reversed.
			if (searchLabels[0].atomList[1] == searchLabels[1].atomList[2] && searchLabels[0].atomList[2] == searchLabels[1].atomList[1]) {
				if (switchedSearchLabel[1] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the dihedral angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 1);
					switchedSearchLabel[1] = true;
				}
			} else if (searchLabels[0].atomList[1] == searchLabels[1].atomList[1] && searchLabels[0].atomList[2] == searchLabels[1].atomList[3]) {
				if (switchedSearchLabel[1] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the dihedral angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 1);
					switchedSearchLabel[1] = true;
				}
			}
		} else if (searchLabels[0].atomList[0] == 4 && searchLabels[1].atomList[0] == 2) {
			// With the dihedral in label 0, a distance on its first two atoms in reverse order
			// causes label 0 to be reversed.
			if (searchLabels[1].atomList[1] == searchLabels[0].atomList[2] && searchLabels[1].atomList[2] == searchLabels[0].atomList[1]) {
				if (switchedSearchLabel[0] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the dihedral angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 0);
					switchedSearchLabel[0] = true;
				}
			} else if (searchLabels[1].atomList[1] == searchLabels[0].atomList[1] && searchLabels[1].atomList[3] == searchLabels[0].atomList[1]) {
				if (switchedSearchLabel[0] == true) {
					alert_user("Unable to resolve conflicts between search labels. It may help to choose the dihedral angle search label atoms in opposite order.");
					return -1;
				} else {
					reverseSearchOrder(searchLabels, 0);
					switchedSearchLabel[0] = true;
				}
			}
		}
		return 0;
	}

	/*
	 * Reverses the order of the atoms in search label m.
	 */
	private void reverseSearchOrder(SearchLabel[] searchLabels, int m) {
		// Reverses atoms 1..count in place, reading from a copy. Example: [3, a, b, c] becomes [3,
		// c, b, a], making c the moving atom. The count slot and the slots past it are unchanged.
		long[] tempList = searchLabels[m].atomList.clone();
		for (int j = 1; j <= searchLabels[m].atomList[0]; j++) {
			searchLabels[m].atomList[j] = tempList[(int) searchLabels[m].atomList[0] - j + 1];
		}
	}

	/*
	 * Moves the atoms of the search labels to the front of the atom list.
	 */
	private void reorderForLabels(double[][] coords, long NAtom, long[] atomLocation, SearchLabel[] searchLabels, long numSearchLabels,
			long numDummyAtoms) {
		// Moves every atom of the search labels to the lowest positions in reverse list order, so
		// each label's moving atom lands after all of its references. The labels hold original
		// indices here, located through findAtom.
		long next;
		long[] moving = new long[2];
		if (numSearchLabels > 0) {
			moving[0] = searchLabels[0].atomList[1];
			moving[1] = searchLabels[1].atomList[1];
			// If label 0 contains label 1's moving atom, including when both share it, the labels
			// trade places so that the label whose moving atom the other references is placed
			// first.
			if (numSearchLabels == 2) for (long j = searchLabels[0].atomList[0]; j > 0; j--) {
				long k = searchLabels[0].atomList[(int) j];
				if (k == moving[1]) {
					SearchLabel temp = searchLabels[0];
					searchLabels[0] = searchLabels[1];
					searchLabels[1] = temp;
					long l = moving[1];
					moving[1] = moving[0];
					moving[0] = l;
					break;
				}
			}
			next = 0;
			long limit;
			// When both labels share the moving atom, label 0 leaves it out (limit 1) so that it
			// also lands after label 1's references.
			if (moving[0] == moving[1] && numSearchLabels == 2) {
				limit = 1;
			} else {
				limit = 0;
			}
			// Example: distance label [2, 5, 8] slides atom 8 to position 0 and atom 5 to position
			// 1. next jumps past any dummy rows.
			for (long j = searchLabels[0].atomList[0]; j > limit; j--) {
				long k = findAtom(searchLabels[0].atomList[(int) j], atomLocation, NAtom);
				slideAtoms(k, next, coords, atomLocation, numDummyAtoms);
				next++;
				if (next <= numDummyAtoms) next = numDummyAtoms + 1;
			}
			if (numSearchLabels == 2) {
				for (long j = searchLabels[1].atomList[0]; j > 0; j--) {
					long k = findAtom(searchLabels[1].atomList[(int) j], atomLocation, NAtom);
					// Atoms of label 1 already placed for label 0 sit below next and stay where
					// they are.
					if (k >= next) {
						slideAtoms(k, next, coords, atomLocation, numDummyAtoms);
						next++;
						if (next <= numDummyAtoms) next = numDummyAtoms + 1;
					}
				}
			}
		}
	}

	/**
	 * Turns label atoms from original indices into current positions, then fills empty reference
	 * slots up to what the moving atom's row needs. A moving atom at position p needs min(p, 3)
	 * references, that is, slots 2 up to min(4, p+1).
	 */
	private void renumberSearchLabels(SearchLabel[] searchLabels, long numSearchLabels, long NAtom, long[] atomLocation) {
		if (numSearchLabels > 0) {
			long j;
			// Slots past the count are cleared first, so stale entries never count as used
			// references.
			for (j = searchLabels[0].atomList[0] + 1; j < 5; j++) {
				searchLabels[0].atomList[(int) j] = -1;
			}
			if (numSearchLabels > 1) {
				for (j = searchLabels[1].atomList[0] + 1; j < 5; j++) {
					searchLabels[1].atomList[(int) j] = -1;
				}
			}
			for (long i = 0; i < numSearchLabels; i++) {
				for (j = searchLabels[(int) i].atomList[0]; j > 0; j--) {
					searchLabels[(int) i].atomList[(int) j] = findAtom(searchLabels[(int) i].atomList[(int) j], atomLocation, NAtom);
				}
			}
			// Each empty slot, from the highest down, gets the lowest position below the moving
			// atom that the label does not use yet. Example: [2, 3, 1], a moving atom at 3 with
			// distance to 1, fills slot 4 with 0 and slot 3 with 2, giving row 3 the references 1,
			// 2, 0.
			for (j = Math.max(searchLabels[0].atomList[0], Math.min(4, searchLabels[0].atomList[1] + 1)); j > 1; j--) {
				if (searchLabels[0].atomList[(int) j] == -1) {
					l1: for (long k = 0; k < searchLabels[0].atomList[1]; k++) {
						boolean alreadyUsed = false;
						for (long l = 1; l <= Math.max(searchLabels[0].atomList[0], Math.min(4, searchLabels[0].atomList[1] + 1)); l++) {
							if (searchLabels[0].atomList[(int) l] == k) {
								alreadyUsed = true;
								break;
							}
						}
						if (!alreadyUsed) {
							searchLabels[0].atomList[(int) j] = k;
							break l1;
						}
					}
				}
			}
			if (numSearchLabels > 1) {
				// For two labels on the same moving atom, the shorter one takes the longer one's
				// extra references, so both describe that row the same way.
				if (searchLabels[0].atomList[1] == searchLabels[1].atomList[1] && searchLabels[0].atomList[0] > searchLabels[1].atomList[0]) {
					for (j = searchLabels[1].atomList[0] + 1; j <= searchLabels[0].atomList[0]; j++) {
						searchLabels[1].atomList[(int) j] = searchLabels[0].atomList[(int) j];
					}
				}
				// Label 1's slots are filled while also avoiding label 0's moving atom; if that
				// leaves a slot empty, the second pass below allows it.
				for (j = Math.max(searchLabels[1].atomList[0], Math.min(4, searchLabels[1].atomList[1] + 1)); j > 1; j--) {
					if (searchLabels[1].atomList[(int) j] == -1) {
						l1: for (long k = 0; k < searchLabels[1].atomList[1]; k++) {
							boolean alreadyUsed = false;
							for (long l = 1; l <= Math.max(searchLabels[1].atomList[0], Math.min(4, searchLabels[1].atomList[1] + 1)); l++) {
								if (searchLabels[1].atomList[(int) l] == k || searchLabels[0].atomList[1] == k) {
									alreadyUsed = true;
									break;
								}
							}
							if (!alreadyUsed) {
								searchLabels[1].atomList[(int) j] = k;
								break l1;
							}
						}
					}
					if (searchLabels[1].atomList[(int) j] == -1) {
						l1: for (long k = 0; k < searchLabels[1].atomList[1]; k++) {
							boolean alreadyUsed = false;
							for (long l = 1; l <= Math.max(searchLabels[1].atomList[0], Math.min(4, searchLabels[1].atomList[1] + 1)); l++) {
								if (searchLabels[1].atomList[(int) l] == k) {
									alreadyUsed = true;
									break;
								}
							}
							if (!alreadyUsed) {
								searchLabels[1].atomList[(int) j] = k;
								break l1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same conversion and filling as renumberSearchLabels, for every locked label. The count is
	 * unchanged, and the filled slots are what cleanUpZmatrix uses as B and C for the first atom's
	 * row.
	 */
	private void renumberLockedLabels(LockedLabel[] lockedLabels, long numLockedLabels, long NAtom, long[] atomLocation) {
		if (numLockedLabels > 0) {
			for (int i = 0; i < numLockedLabels; i++)
				for (int j = (int) lockedLabels[i].atomList[0] + 1; j < 5; j++)
					lockedLabels[i].atomList[j] = -1;
			for (int i = 0; i < numLockedLabels; i++)
				for (int j = (int) lockedLabels[i].atomList[0]; j > 0; j--)
					lockedLabels[i].atomList[j] = findAtom(lockedLabels[i].atomList[j], atomLocation, NAtom);
			for (int i = 0; i < numLockedLabels; i++) {
				// The continue skips any position already in the label, so the first unused
				// position below the first atom fills the slot.
				for (int j = (int) Math.max(lockedLabels[i].atomList[0], Math.min(4, lockedLabels[i].atomList[1] + 1)); j > 1; j--) {
					if (lockedLabels[i].atomList[j] == -1) {
						l1: for (int k = 0; k < lockedLabels[i].atomList[1]; k++) {
							for (int l = 1; l <= Math.max(lockedLabels[i].atomList[0], Math.min(4, lockedLabels[i].atomList[1] + 1)); l++) {
								if (lockedLabels[i].atomList[l] == k) {
									continue l1;
								}
							}
							lockedLabels[i].atomList[j] = k;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * After a swap puts a new atom at position i, this restores each locked label's order. If i
	 * holds a label's first atom, any later reference of it is swapped into i; if i holds one of
	 * its references, the first atom found at an earlier position above 2 is swapped into i. It
	 * compares original indices, so the labels must hold original indices while it runs.
	 */
	private void renumberForFirstAtom(int i, LockedLabel[] lockedLabels, long numLockedLabels, long NAtom, long[] atomLocation, double[][] coords,
			long numDummyAtoms) {
		for (long k = 0; k < numLockedLabels; k++) {
			if (atomLocation[i] == lockedLabels[(int) k].atomList[1]) {
				for (long m = i + 1; m < NAtom; m++) {
					for (long j = lockedLabels[(int) k].atomList[0]; j > 1; j--) {
						if (lockedLabels[(int) k].atomList[(int) j] == atomLocation[(int) m]) {
							swapAtoms(i, m, coords, atomLocation, numDummyAtoms);
						}
					}
				}
			} else {
				for (long j = lockedLabels[(int) k].atomList[0]; j > 1; j--) {
					if (atomLocation[i] == lockedLabels[(int) k].atomList[(int) j]) {
						for (long m = i - 1; m > 2; m--) {
							if (lockedLabels[(int) k].atomList[1] == atomLocation[(int) m]) {
								swapAtoms(i, m, coords, atomLocation, numDummyAtoms);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same repair as renumberForFirstAtom, for search labels and their moving atoms.
	 */
	private void renumberForMovingAtom(int i, SearchLabel[] searchLabels, long numSearchLabels, long NAtom, long[] atomLocation, double[][] coords,
			long numDummyAtoms) {
		for (long k = 0; k < numSearchLabels; k++) {
			if (atomLocation[i] == searchLabels[(int) k].atomList[1]) {
				for (long m = i + 1; m < NAtom; m++) {
					for (long j = searchLabels[(int) k].atomList[0]; j > 1; j--) {
						if (searchLabels[(int) k].atomList[(int) j] == atomLocation[(int) m]) {
							swapAtoms(i, m, coords, atomLocation, numDummyAtoms);
						}
					}
				}
			} else {
				for (long j = searchLabels[(int) k].atomList[0]; j > 1; j--) {
					if (atomLocation[i] == searchLabels[(int) k].atomList[(int) j]) {
						for (long m = i - 1; m > 2; m--) {
							if (searchLabels[(int) k].atomList[1] == atomLocation[(int) m]) {
								swapAtoms(i, m, coords, atomLocation, numDummyAtoms);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same lookup as findAtom without the range check; used for bond ends, where a negative end
	 * simply finds nothing.
	 */
	private long whichAtomIndex(long atomNumber, long nAtoms, long[] atomLocation) {
		for (long i = 0; i < nAtoms; i++) {
			if (atomNumber == atomLocation[(int) i]) return i;
		}
		return -1;
	}

	/**
	 * Applies the search and locked labels to the z-matrix and tries to avoid
	 * colinear reference atoms. Returns -1 on failure, 0 otherwise.
	 */
	private long cleanUpZmatrix(long NAtom, long numDummyAtoms, long numLockedAtoms, long[] lockedAtoms, long numSearchLabels,
			SearchLabel[] searchLabels, long numLockedLabels, LockedLabel[] lockedLabels, ZMatrix[] zMatrix, double[][] coords, long[] atomLocation,
			long numberBonds, long[][] bondList) {
		// Expects the label atom lists as row positions. It writes search-label references and
		// flags, chooses references, moves atoms out of near-linear angles and writes label
		// values. It then applies locked labels, checks that every label's references precede its
		// first atom, and recomputes with the locked values. Each collinear flag stays true when
		// its last check still saw a near-linear angle.
		long i, m, k, j, n;
		// TOLERANCE is in degrees, to match the degree angles that xyzgeo stores.
		double RadianToDegree = 57.29577951308232, TOLERANCE = 5.0;
		boolean colinear_1 = false;
		boolean colinear_2 = false;
		boolean colinear_3 = false;
		boolean colinear_4 = false;
		// The searched coordinate gets flag −1 and the label's references go into the moving
		// atom's row so that cartesianToInternal keeps them; atomB and atomC are set only on rows
		// that have them.
		if (numSearchLabels > 0) {
			k = searchLabels[0].atomList[1];
			if (searchLabels[0].objclsID == ObjclsID.Atom_distID) {
				zMatrix[(int) k].varyDistance = -1;
			} else if (searchLabels[0].objclsID == ObjclsID.Bond_angID) {
				zMatrix[(int) k].varyAngle = -1;
			} else if (searchLabels[0].objclsID == ObjclsID.DihedralID) {
				zMatrix[(int) k].varyDihedral = -1;
			}
			zMatrix[(int) k].atomA = (int) searchLabels[0].atomList[2];
			if (k > 1) zMatrix[(int) k].atomB = (int) searchLabels[0].atomList[3];
			if (k > 2) zMatrix[(int) k].atomC = (int) searchLabels[0].atomList[4];
		}
		if (numSearchLabels > 1) {
			k = searchLabels[1].atomList[1];
			if (searchLabels[1].objclsID == ObjclsID.Atom_distID) {
				zMatrix[(int) k].varyDistance = -1;
			} else if (searchLabels[1].objclsID == ObjclsID.Bond_angID) {
				zMatrix[(int) k].varyAngle = -1;
			} else if (searchLabels[1].objclsID == ObjclsID.DihedralID) {
				zMatrix[(int) k].varyDihedral = -1;
			}
			zMatrix[(int) k].atomA = (int) searchLabels[1].atomList[2];
			if (k > 1) zMatrix[(int) k].atomB = (int) searchLabels[1].atomList[3];
			if (k > 2) zMatrix[(int) k].atomC = (int) searchLabels[1].atomList[4];
		}
		// Unless row 1's atomA is already −1, the references of unflagged rows are chosen here
		// from distances and bonds.
		cartesianToInternal(coords, (int) (NAtom + numDummyAtoms), zMatrix, numberBonds, bondList, atomLocation, numDummyAtoms);
		// Up to three passes. A row from position 3 on whose angle is within 5 degrees of 0 or 180
		// is swapped with the first later atom that forms a bent angle with its A and B. The last
		// row is not tested, since no later atom could replace it, and a pass that finds no such
		// row ends the loop.
		for (n = 0; n < 3; n++) {
			for (m = numDummyAtoms > 3 ? numDummyAtoms : 3, colinear_1 = false; m < NAtom + numDummyAtoms - 1; m++) {
				if ((Math.abs(zMatrix[(int) m].angle - 180.) < TOLERANCE || (Math.abs(zMatrix[(int) m].angle) < TOLERANCE && (NAtom + numDummyAtoms) > m))) {
					colinear_1 = true;
					for (i = m + 1; i < NAtom + numDummyAtoms; i++) {
						if (Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, (int) i) * RadianToDegree - 180.0) > TOLERANCE
								&& Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, (int) i) * RadianToDegree) > TOLERANCE) {
							// Labels go back to original indices before the swap, because the
							// renumberFor repairs compare them with atomLocation;
							// renumberSearchLabels and renumberLockedLabels convert them to
							// positions again afterwards.
							for (k = 0; k < numSearchLabels; k++) {
								for (j = searchLabels[(int) k].atomList[0]; j > 0; j--) {
									searchLabels[(int) k].atomList[(int) j] = atomLocation[(int) searchLabels[(int) k].atomList[(int) j]];
								}
							}
							for (k = 0; k < numLockedLabels; k++) {
								for (j = lockedLabels[(int) k].atomList[0]; j > 0; j--) {
									lockedLabels[(int) k].atomList[(int) j] = atomLocation[(int) lockedLabels[(int) k].atomList[(int) j]];
								}
							}
							swapAtoms(i, m, coords, atomLocation, numDummyAtoms);
							// Swapping the flags too keeps each atom's vary flags with it after
							// the coordinate swap.
							k = zMatrix[(int) i].varyDistance;
							zMatrix[(int) i].varyDistance = zMatrix[(int) m].varyDistance;
							zMatrix[(int) m].varyDistance = (int) k;
							k = zMatrix[(int) i].varyAngle;
							zMatrix[(int) i].varyAngle = zMatrix[(int) m].varyAngle;
							zMatrix[(int) m].varyAngle = (int) k;
							k = zMatrix[(int) i].varyDihedral;
							zMatrix[(int) i].varyDihedral = zMatrix[(int) m].varyDihedral;
							zMatrix[(int) m].varyDihedral = (int) k;
							// Each repair runs three times, and the locked-label repair runs both
							// before and after the search-label one, since one swap can undo an
							// order that another label needs.
							if (numLockedLabels > 0) {
								for (k = 0; k < 3; k++) {
									renumberForFirstAtom((int) i, lockedLabels, numLockedLabels, NAtom + numDummyAtoms, atomLocation, coords, numDummyAtoms);
								}
							}
							if (numSearchLabels > 0) {
								for (k = 0; k < 3; k++) {
									renumberForMovingAtom((int) i, searchLabels, numSearchLabels, NAtom + numDummyAtoms, atomLocation, coords,
											numDummyAtoms);
								}
							}
							if (numLockedLabels > 0) {
								for (k = 0; k < 3; k++) {
									renumberForFirstAtom((int) i, lockedLabels, numLockedLabels, NAtom + numDummyAtoms, atomLocation, coords,
											numDummyAtoms);
								}
							}
							// Labels go back to positions before the geometry is recomputed for
							// the following rows.
							renumberSearchLabels(searchLabels, numSearchLabels, NAtom + numDummyAtoms, atomLocation);
							renumberLockedLabels(lockedLabels, numLockedLabels, NAtom + numDummyAtoms, atomLocation);
							cartesianToInternal(coords, (int) (NAtom + numDummyAtoms), zMatrix, numberBonds, bondList, atomLocation, numDummyAtoms);
							break;
						}
					}
				}
			}
			if (colinear_1 == false) break;
		}
		// A single check, with no repair, that no row's A-B-C reference angle is near-linear,
		// which would leave its dihedral undefined.
		for (m = numDummyAtoms > 3 ? numDummyAtoms : 3, colinear_2 = false; m < NAtom + numDummyAtoms; m++) {
			if (Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, zMatrix[(int) m].atomC) * 180.0 / Math.PI - 180.0) < TOLERANCE
					|| (Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, zMatrix[(int) m].atomC) * 180.0 / Math.PI) < TOLERANCE)) {
				colinear_2 = true;
				break;
			}
		}
		// A single search label gets its starting value and flag −1 written directly into the
		// moving atom's row.
		if (numSearchLabels == 1) {
			if (searchLabels[0].objclsID == ObjclsID.Atom_distID) {
				zMatrix[(int) searchLabels[0].atomList[1]].distance = searchLabels[0].lowValue;
				zMatrix[(int) searchLabels[0].atomList[1]].varyDistance = -1;
			} else if (searchLabels[0].objclsID == ObjclsID.Bond_angID) {
				zMatrix[(int) searchLabels[0].atomList[1]].angle = searchLabels[0].lowValue;
				zMatrix[(int) searchLabels[0].atomList[1]].varyAngle = -1;
			} else if (searchLabels[0].objclsID == ObjclsID.DihedralID) {
				zMatrix[(int) searchLabels[0].atomList[1]].dihedral = searchLabels[0].lowValue;
				zMatrix[(int) searchLabels[0].atomList[1]].varyDihedral = -1;
			}
		} else if (numSearchLabels == 2) {
			// With different moving atoms, each label's references are written onto its own row
			// again, since the earlier passes may have changed them.
			if (searchLabels[0].atomList[1] != searchLabels[1].atomList[1]) {
				k = searchLabels[0].atomList[1];
				zMatrix[(int) k].atomA = (int) searchLabels[0].atomList[2];
				if (k > 1) zMatrix[(int) k].atomB = (int) searchLabels[0].atomList[3];
				if (k > 2) zMatrix[(int) k].atomC = (int) searchLabels[0].atomList[4];
				k = searchLabels[1].atomList[1];
				zMatrix[(int) k].atomA = (int) searchLabels[1].atomList[2];
				if (k > 1) zMatrix[(int) k].atomB = (int) searchLabels[1].atomList[3];
				if (k > 2) zMatrix[(int) k].atomC = (int) searchLabels[1].atomList[4];
			} else {
				// Two labels on one moving atom must agree on every reference slot they both have;
				// renumberSearchLabels copied the longer label's extras, so any mismatch here
				// fails.
				for (k = 2; k <= Math.min(searchLabels[0].atomList[0], searchLabels[1].atomList[0]); k++)
					/* since they were reordered, this should be OK. If not, more work must be done. */
					if (searchLabels[0].atomList[(int) k] != searchLabels[1].atomList[(int) k]) {
						alert_user("Search label conflict. Reorder search labels.");
						return -1;
					}
				// j ends as the label with an entry in the highest slot, with label 0 winning
				// ties. Its references set A, while B and C come from whichever label is long
				// enough, label 0 first.
				k = 2;
				j = -1;
				for (; k < 5; k++) {
					if (searchLabels[0].atomList[(int) k] != -1) j = 0;
					else if (searchLabels[1].atomList[(int) k] != -1) j = 1;
				}
				if (j == -1) {
					alert_user("cleanUpZmatrix: Error in connectivity for moving atoms being the same.");
					return -1;
				}
				k = searchLabels[(int) j].atomList[1];
				zMatrix[(int) k].atomA = (int) searchLabels[(int) j].atomList[2];
				if (k > 1)
					if (searchLabels[0].atomList[0] >= 3)
						zMatrix[(int) k].atomB = (int) searchLabels[0].atomList[3];
					else if (searchLabels[1].atomList[0] >= 3)
						zMatrix[(int) k].atomB = (int) searchLabels[1].atomList[3];
					else if (searchLabels[(int) j].atomList[0] > 2)
						zMatrix[(int) k].atomB = (int) searchLabels[(int) j].atomList[3];
				if (k > 2) if (searchLabels[0].atomList[0] >= 4) zMatrix[(int) k].atomC = (int) searchLabels[0].atomList[4];
				else if (searchLabels[1].atomList[0] >= 4) zMatrix[(int) k].atomC = (int) searchLabels[1].atomList[4];
				else if (searchLabels[(int) j].atomList[0] > 3) zMatrix[(int) k].atomC = (int) searchLabels[(int) j].atomList[4];
			}
			// Row 1's atomA of −1 makes cartesianToInternal keep every reference as set and only
			// recompute the values.
			zMatrix[1].atomA = -1;
			cartesianToInternal(coords, (int) (NAtom + numDummyAtoms), zMatrix, numberBonds, bondList, atomLocation, numDummyAtoms);
			// Repairs now start after the later moving atom, so the label rows just written are
			// not swapped away; unlike the first pass, no renumberFor repairs run here.
			long atom_after = searchLabels[0].atomList[1] + 1;
			if (searchLabels[1].atomList[1] > searchLabels[0].atomList[1]) atom_after = searchLabels[1].atomList[1] + 1;
			for (n = 0; n < 3; n++) {
				for (m = atom_after, colinear_3 = false; m < NAtom + numDummyAtoms - 1; m++) {
					if ((Math.abs(zMatrix[(int) m].angle - 180.0) < TOLERANCE || Math.abs(zMatrix[(int) m].angle) < TOLERANCE)
							&& (NAtom + numDummyAtoms) > m) {
						colinear_3 = true;
						for (i = m + 1; i < NAtom + numDummyAtoms; i++) {
							if ((Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, (int) i) * 180.0 / Math.PI - 180.0) > TOLERANCE)
									&& (Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, (int) i) * 180.0 / Math.PI) > TOLERANCE)) {
								for (k = 0; k < numSearchLabels; k++) {
									for (j = searchLabels[(int) k].atomList[0]; j > 0; j--) {
										searchLabels[(int) k].atomList[(int) j] = atomLocation[(int) searchLabels[(int) k].atomList[(int) j]];
									}
								}
								for (k = 0; k < numLockedLabels; k++) {
									for (j = lockedLabels[(int) k].atomList[0]; j > 0; j--) {
										lockedLabels[(int) k].atomList[(int) j] = atomLocation[(int) lockedLabels[(int) k].atomList[(int) j]];
									}
								}
								swapAtoms(i, m, coords, atomLocation, numDummyAtoms);
								k = zMatrix[(int) i].varyDistance;
								zMatrix[(int) i].varyDistance = zMatrix[(int) m].varyDistance;
								zMatrix[(int) m].varyDistance = (int) k;
								k = zMatrix[(int) i].varyAngle;
								zMatrix[(int) i].varyAngle = zMatrix[(int) m].varyAngle;
								zMatrix[(int) m].varyAngle = (int) k;
								k = zMatrix[(int) i].varyDihedral;
								zMatrix[(int) i].varyDihedral = zMatrix[(int) m].varyDihedral;
								zMatrix[(int) m].varyDihedral = (int) k;
								renumberSearchLabels(searchLabels, numSearchLabels, NAtom + numDummyAtoms, atomLocation);
								renumberLockedLabels(lockedLabels, numLockedLabels, NAtom + numDummyAtoms, atomLocation);
								cartesianToInternal(coords, (int) (NAtom + numDummyAtoms), zMatrix, numberBonds, bondList, atomLocation, numDummyAtoms);
								break;
							}
						}
					}
				}
				if (colinear_3 == false) break;
			}
			// Same reference-angle check as before, after the second repair pass.
			for (m = numDummyAtoms > 3 ? numDummyAtoms : 3, colinear_4 = false; m < NAtom + numDummyAtoms; m++) {
				if ((Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, zMatrix[(int) m].atomC) * 180.0 / Math.PI - 180.0) < TOLERANCE)
						|| (Math.abs(atomAngle(coords, zMatrix[(int) m].atomA, zMatrix[(int) m].atomB, zMatrix[(int) m].atomC) * 180.0 / Math.PI) < TOLERANCE)) {
					colinear_4 = true;
					break;
				}
			}
			// Starting values and flags go in last, because every cartesianToInternal call above
			// overwrote the row values.
			k = searchLabels[0].atomList[1];
			if (searchLabels[0].objclsID == ObjclsID.Atom_distID) {
				zMatrix[(int) k].distance = searchLabels[0].lowValue;
				zMatrix[(int) k].varyDistance = -1;
			} else if (searchLabels[0].objclsID == ObjclsID.Bond_angID) {
				zMatrix[(int) k].angle = searchLabels[0].lowValue;
				zMatrix[(int) k].varyAngle = -1;
			} else if (searchLabels[0].objclsID == ObjclsID.DihedralID) {
				zMatrix[(int) k].dihedral = searchLabels[0].lowValue;
				zMatrix[(int) k].varyDihedral = -1;
			}
			k = searchLabels[1].atomList[1];
			if (searchLabels[1].objclsID == ObjclsID.Atom_distID) {
				zMatrix[(int) k].distance = searchLabels[1].lowValue;
				zMatrix[(int) k].varyDistance = -1;
			} else if (searchLabels[1].objclsID == ObjclsID.Bond_angID) {
				zMatrix[(int) k].angle = searchLabels[1].lowValue;
				zMatrix[(int) k].varyAngle = -1;
			} else if (searchLabels[1].objclsID == ObjclsID.DihedralID) {
				zMatrix[(int) k].dihedral = searchLabels[1].lowValue;
				zMatrix[(int) k].varyDihedral = -1;
			}
		}
		// One alert covers all four checks, and conversion continues.
		if (colinear_1 || colinear_2 || colinear_3 || colinear_4) {
			String errs = "Unable to organize input such that all necessary dihedral angles are properly defined. "
					+ "Because of this, your calculation may not produce the geometry you expect. "
					+ "Changing the atom numbering or bonds within the molecule may solve the problem.";
			alert_user(errs);
		}
		// lockedAtoms is indexed by original atom. Rows of locked atoms, offset past any dummies,
		// are tied to positions 2, 1 and 0 with every flag 0, and a straight angle with those
		// references is reported.
		if (numLockedAtoms > 0) {
			for (m = 1; m < NAtom; m++) {
				if (lockedAtoms[(int) atomLocation[(int) (m + numDummyAtoms)]] != 0) {
					zMatrix[(int) (m + numDummyAtoms)].atomA = 2;
					zMatrix[(int) (m + numDummyAtoms)].atomB = 1;
					zMatrix[(int) (m + numDummyAtoms)].atomC = 0;
					if ((Math.abs(atomAngle(coords, zMatrix[(int) (m + numDummyAtoms)].atomA, zMatrix[(int) (m + numDummyAtoms)].atomB, (int) (m + numDummyAtoms)) * 57.29577951308232
							- 180.0) < TOLERANCE)
							|| (Math.abs(atomAngle(coords, zMatrix[(int) (m + numDummyAtoms)].atomA, zMatrix[(int) (m + numDummyAtoms)].atomB,
									(int) (m + numDummyAtoms)) * 57.29577951308232) < TOLERANCE))
						alert_user("cleanUpZmatrix: Colinearity found for locked atoms.");
					zMatrix[(int) (m + numDummyAtoms)].varyDistance = 0;
					zMatrix[(int) (m + numDummyAtoms)].varyAngle = 0;
					zMatrix[(int) (m + numDummyAtoms)].varyDihedral = 0;
				}
			}
		}
		// For each locked label, an earlier search or locked label on the same first atom with
		// more atoms has already set that row's B and C; in_previous then keeps them.
		for (m = 0; m < numLockedLabels; m++) {
			boolean in_previous = false;
			long search_label_number = -1;
			long locked_label_number = -1;
			long previous_length = -1;
			k = lockedLabels[(int) m].atomList[1];
			for (j = 0; j < numSearchLabels; j++) {
				if (k == searchLabels[(int) j].atomList[1] && searchLabels[(int) j].atomList[0] > lockedLabels[(int) m].atomList[0]) {
					in_previous = true;
					search_label_number = j;
					break;
				}
			}
			for (j = 0; j < m; j++) {
				if (k == lockedLabels[(int) j].atomList[1] && lockedLabels[(int) j].atomList[0] > lockedLabels[(int) m].atomList[0]) {
					in_previous = true;
					locked_label_number = j;
					break;
				}
			}
			if (in_previous) {
				if (search_label_number != -1 && locked_label_number != -1) {
					previous_length = Math.max(searchLabels[(int) search_label_number].atomList[0], lockedLabels[(int) locked_label_number].atomList[0]);
				} else if (search_label_number != -1) {
					previous_length = searchLabels[(int) search_label_number].atomList[0];
				} else if (locked_label_number != -1) {
					previous_length = lockedLabels[(int) locked_label_number].atomList[0];
				}
			}
			// The atom count decides the coordinate: 2 is a distance, 3 an angle and 4 a dihedral,
			// and any other count fails. The −1 set here is replaced by 0 in the final locked
			// pass.
			if (lockedLabels[(int) m].atomList[0] == 2) {
				zMatrix[(int) k].varyDistance = -1;
			} else if (lockedLabels[(int) m].atomList[0] == 3) {
				zMatrix[(int) k].varyAngle = -1;
			} else if (lockedLabels[(int) m].atomList[0] == 4) {
				zMatrix[(int) k].varyDihedral = -1;
			} else {
				alert_user("cleanUpZmatrix: error in locked label");
				return -1;
			}
			// B and C are written only when no longer label came first; in_previous is set only
			// for longer labels, so the length test reduces to that.
			zMatrix[(int) k].atomA = (int) lockedLabels[(int) m].atomList[2];
			if (k > 1) if (!in_previous || previous_length <= lockedLabels[(int) m].atomList[0])
				zMatrix[(int) k].atomB = (int) lockedLabels[(int) m].atomList[3];
			if (k > 2) if (!in_previous || previous_length <= lockedLabels[(int) m].atomList[0])
				zMatrix[(int) k].atomC = (int) lockedLabels[(int) m].atomList[4];
		}
		// Every reference of each search label must sit at a lower position than its moving atom,
		// or the row cannot express it and the method fails.
		if (numSearchLabels > 0) {
			for (i = 0; i < numSearchLabels; i++) {
				boolean order_wrong = false;
				n = searchLabels[(int) i].atomList[1];
				for (j = searchLabels[(int) i].atomList[0]; j > 1; j--) {
					k = searchLabels[(int) i].atomList[(int) j];
					if (k > n) order_wrong = true;
				}
				if (order_wrong) {
					alert_user("cleanUpZmatrix: Unable to organize input to handle all search labels. Deleting one or more of the locked labels may help.");
					return -1;
				}
			}
		}
		// The same ordering rule for locked labels and their first atoms.
		if (numLockedLabels > 0) {
			for (i = 0; i < numLockedLabels; i++) {
				boolean order_wrong = false;
				n = lockedLabels[(int) i].atomList[1];
				for (j = lockedLabels[(int) i].atomList[0]; j > 1; j--) {
					k = lockedLabels[(int) i].atomList[(int) j];
					if (k > n) order_wrong = true;
				}
				if (order_wrong) {
					alert_user("cleanUpZmatrix: Unable to organize input to handle all locked labels. Deleting one or more of the locked labels may help.");
					return -1;
				}
			}
		}
		// Locked data forces a final recompute that keeps the assigned references. It then writes
		// the locked measured values with flag 0 and applies the search starting values again,
		// since the recompute overwrote every value.
		if (numLockedAtoms > 0 || numLockedLabels > 0) {
			zMatrix[1].atomA = -1;
			cartesianToInternal(coords, (int) (NAtom + numDummyAtoms), zMatrix, numberBonds, bondList, atomLocation, numDummyAtoms);
			for (m = 0; m < numLockedLabels; m++) {
				k = lockedLabels[(int) m].atomList[1];
				if (lockedLabels[(int) m].atomList[0] == 2) {
					zMatrix[(int) k].distance = lockedLabels[(int) m].value;
					zMatrix[(int) k].varyDistance = 0;
				} else if (lockedLabels[(int) m].atomList[0] == 3) {
					zMatrix[(int) k].angle = lockedLabels[(int) m].value;
					zMatrix[(int) k].varyAngle = 0;
				} else if (lockedLabels[(int) m].atomList[0] == 4) {
					zMatrix[(int) k].dihedral = lockedLabels[(int) m].value;
					zMatrix[(int) k].varyDihedral = 0;
				} else {
					alert_user("cleanUpZmatrix: error in locked label");
					return -1;
				}
			}
			for (i = 0; i < numSearchLabels; i++) {
				k = searchLabels[(int) i].atomList[1];
				if (searchLabels[(int) i].objclsID == ObjclsID.Atom_distID) {
					zMatrix[(int) k].distance = searchLabels[(int) i].lowValue;
					zMatrix[(int) k].varyDistance = -1;
				} else if (searchLabels[(int) i].objclsID == ObjclsID.Bond_angID) {
					zMatrix[(int) k].angle = searchLabels[(int) i].lowValue;
					zMatrix[(int) k].varyAngle = -1;
				} else if (searchLabels[(int) i].objclsID == ObjclsID.DihedralID) {
					zMatrix[(int) k].dihedral = searchLabels[(int) i].lowValue;
					zMatrix[(int) k].varyDihedral = -1;
				}
			}
		}
		return 0;
	}

	/**
	 * Builds a SearchLabel for every search-flagged label in the table for this kind, with atoms
	 * in connector order converted to atom-table indices; lowValue is the low limit of the label's
	 * range.
	 */
	private LinkedList<SearchLabel> getSearchLabels(ObjclsID objclsID, ChemicalSample cs) {
		LinkedList<SearchLabel> labels = new LinkedList<SearchLabel>();
		GeometryLabel samplePart = null;
		switch (objclsID) {
			case Atom_distID:
				samplePart = cs.getDistanceLabelTable();
				break;
			case Bond_angID:
				samplePart = cs.getAngleLabelTable();
				break;
			case DihedralID:
				samplePart = cs.getDihedralLabelTable();
				break;
			default:
				break;
		}
		if (samplePart != null) {
			for (int i = 0; i < samplePart.size(); i++) {
				PartRef labelRef = samplePart.getPartRef(i);
				if (samplePart.isSearchLabel(labelRef)) {
					SearchLabel newLabel = new SearchLabel();
					// Connector order fixes which atom comes first, so it decides the moving atom
					// and the order of the references.
					PartRef[] members = cs.getConnectorsTable().getConnectedObjectsInConnectorOrder(labelRef, DataDictionary.ATOMID);
					newLabel.atomList[0] = members.length;
					for (int j = 0; j < members.length; j++) {
						int atomIndex = cs.getAtomsTable().IDtoIndex(members[j]);
						newLabel.atomList[j + 1] = atomIndex;
					}
					newLabel.objclsID = objclsID;
					Range range = samplePart.getRange(labelRef);
					newLabel.lowValue = range.getLowLimit();
					labels.add(newLabel);
				}
			}
		}
		return labels;
	}

	/**
	 * Same as getSearchLabels for locked labels, storing the label's measured value instead of a
	 * range limit. A label that is both locked and a search label appears in both lists.
	 */
	private ArrayList<LockedLabel> getLockedLabels(ObjclsID objclsID, ChemicalSample cs) {
		ArrayList<LockedLabel> labels = new ArrayList<LockedLabel>();
		GeometryLabel samplePart = null;
		switch (objclsID) {
			case Atom_distID:
				samplePart = cs.getDistanceLabelTable();
				break;
			case Bond_angID:
				samplePart = cs.getAngleLabelTable();
				break;
			case DihedralID:
				samplePart = cs.getDihedralLabelTable();
				break;
			default:
				break;
		}
		if (samplePart != null) {
			for (int i = 0; i < samplePart.size(); i++) {
				PartRef labelRef = samplePart.getPartRef(i);
				if (samplePart.isLocked(labelRef)) {
					LockedLabel newLabel = new LockedLabel();
					PartRef[] members = cs.getConnectorsTable().getConnectedObjectsInConnectorOrder(labelRef, DataDictionary.ATOMID);
					newLabel.atomList[0] = members.length;
					for (int j = 0; j < members.length; j++) {
						int atomIndex = cs.getAtomsTable().IDtoIndex(members[j]);
						newLabel.atomList[j + 1] = atomIndex;
					}
					newLabel.value = samplePart.measureValue(labelRef);
					labels.add(newLabel);
				}
			}
		}
		return labels;
	}

	/*
	 * Moves atoms so that each locked label's reference atoms come before its first atom.
	 */
	private long reorderForLockedLabels(double[][] coords, long NAtom, long[] atomLocation, LockedLabel[] lockedLabels, long numLockedLabels,
			long numDummyAtoms) {
		// For each locked label in turn, every reference atom found after the label's first atom
		// is moved before it. The positions are looked up through findAtom, so the label lists
		// keep their original indices.
		for (long m = 0; m < numLockedLabels; m++) {
			long n = findAtom(lockedLabels[(int) m].atomList[1], atomLocation, NAtom);
			for (long j = lockedLabels[(int) m].atomList[0]; j > 1; j--) {
				long k = findAtom(lockedLabels[(int) m].atomList[(int) j], atomLocation, NAtom);
				if (k > n) {
					boolean first_atom = false;
					long i;
					for (i = 0; i < m; i++) {
						if (k == findAtom(lockedLabels[(int) i].atomList[1], atomLocation, NAtom)) {
							first_atom = true;
						}
					}
					// An ordinary reference is slid back to the first atom's position, pushing the
					// first atom one place later. Example: rows a b F c d R, with first atom F at
					// 2 and reference R at 5, become a b R F c d.
					if (first_atom == false) {
						slideAtoms(k, n, coords, atomLocation, numDummyAtoms);
					} else {
						// If the reference is itself the first atom of an earlier locked label,
						// sliding it back could place it before its own references, so the current
						// first atom is moved forward past it instead. If that first atom is also
						// a reference of an earlier label, neither move works and the method
						// fails.
						boolean part_of_label = false;
						for (i = 0; i < m; i++) {
							for (long l = lockedLabels[(int) i].atomList[0]; l > 1; l--) {
								if (n == findAtom(lockedLabels[(int) i].atomList[(int) l], atomLocation, NAtom)) {
									part_of_label = true;
								}
							}
						}
						if (part_of_label) {
							alert_user("Unable to organize locked labels in the input file. Delete one or more of the locked labels in order to run this calculation.");
							return -1;
						}
						slideAtomForward(k, n, coords, atomLocation, numDummyAtoms);
						// n is looked up again because the first atom has just moved.
						n = findAtom(lockedLabels[(int) m].atomList[1], atomLocation, NAtom);
					}
				}
			}
		}
		return 0;
	}

	/*
	 * Moves the atom at position next forward to position k, shifting the atoms in between down by one.
	 */
	private void slideAtomForward(long k, long next, double[][] coords, long[] atomLocation, long numDummyAtoms) {
		// The reverse of slideAtoms: the atom at next moves to k and the rows between shift down
		// one. Example: rows a b c d with slideAtomForward(3, 1) become a c d b. Does nothing
		// unless k > next.
		if (k > next) {
			double x = coords[(int) next][0];
			double y = coords[(int) next][1];
			double z = coords[(int) next][2];
			long j = atomLocation[(int) next];
			long i;
			// When moving from position 0 with dummies present, the first row after the dummies
			// becomes row 0 and the dummy rows stay in place.
			if (next == 0L && numDummyAtoms > 0L) {
				for (long l = 0; l < 3; l++)
					coords[0][(int) l] = coords[(int) (numDummyAtoms + 1)][(int) l];
				atomLocation[0] = atomLocation[(int) (numDummyAtoms + 1)];
				for (long i1 = numDummyAtoms + 1; i1 < k; i1++) {
					for (long l = 0; l < 3; l++) {
						coords[(int) i1][(int) l] = coords[(int) (i1 + 1)][(int) l];
					}
					atomLocation[(int) i1] = atomLocation[(int) (i1 + 1)];
				}
			} else {
				for (i = next; i < k; i++) {
					for (long l = 0; l < 3; l++) {
						coords[(int) i][(int) l] = coords[(int) (i + 1)][(int) l];
					}
					atomLocation[(int) i] = atomLocation[(int) (i + 1)];
				}
			}
			coords[(int) k][0] = x;
			coords[(int) k][1] = y;
			coords[(int) k][2] = z;
			atomLocation[(int) k] = j;
			// Pins the dummies to the new row 0, as swapAtoms does.
			if (next == 0 && numDummyAtoms > 0) {
				coords[1][1] = coords[(int) next][1];
				for (i = 0; i < numDummyAtoms; i++)
					coords[(int) (i + 1)][2] = coords[(int) next][2];
			}
		}
	}

}

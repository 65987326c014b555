/*
 * Converts a molecular crystal between a line-numbered BDL text format and a LAMMPS data file.
 * readBdl parses cell constants, a header line and per-group atom and bond blocks into molecules,
 * then turns the fractional coordinates into Cartesian ones with the cell H-matrix; writeBdl does
 * the reverse with the inverse matrix. writeLammpsData first builds one LammpsDataTable per
 * molecule type from the first molecule of that type, holding bonds, the angles, dihedrals and
 * impropers derived from them, and their type numbers. It then sums those counts over the types
 * and writes the header, box, commented type lists, masses, atoms and connectivity sections,
 * shifting atom and type ids by type.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.chemicalsample.atomtype.OPLSUAAtomType;
import com.scigress.math.Calc;
import com.scigress.math.Vertex3D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Crystal that adds three header strings to DbMolCrystal plus BDL reading and writing and LAMMPS
 * data export.
 */
public class MasDbMolCrystal extends DbMolCrystal {

	// ---- Private fields ----------------------------------------------------

	// Header information of the database

	private String title = "MASPHYC Molecular Crystal Database File";
	/**
	 * The header strings are carried over by copyInto and overwritten by readBdl.
	 */
	private String author = "ACME";
	private String comment = "Molecular Crystal";

	// ---- Interface ----

	@Override
	public MasDbMolCrystal clone() {
		// Starts from an empty instance and fills it through copyInto, so both the superclass
		// state and the header strings reach the copy.
		MasDbMolCrystal newCrystal = new MasDbMolCrystal();
		copyInto(newCrystal);
		return newCrystal;
	}

	/**
	 * The superclass copies its own state first, then the header strings are assigned by
	 * reference; Java Strings cannot change, so the two crystals never affect each other through
	 * them.
	 */
	protected void copyInto(final MasDbMolCrystal newCrystal) {
		// Call superclass copy method
		super.copyInto(newCrystal);

		// Copy title
		newCrystal.title = this.title;
		newCrystal.author = this.author;
		newCrystal.comment = this.comment;
	}

	/**
	 * The bond, angle, dihedral and improper tables are built whatever the flags say.
	 * generateIntramolecularInteractions only decides whether their counts and sections are
	 * written. generateDihedrals and generateOutOfPlane decide whether those tables are built at
	 * all, and kgLengthSigma, when not null, divides every box length and coordinate.
	 */
	public LammpsDataManager writeLammpsData(FileStream fs, boolean generateIntramolecularInteractions, boolean generateDihedrals, boolean generateOutOfPlane, Double kgLengthSigma) throws FileStreamException {
		// n of each  molecular type
		final int nMolTypeCount = this.getMoleculeSet().getTypeCount();
		// With no molecule types the method returns null before writing anything, so the stream
		// stays untouched.
		if (nMolTypeCount==0) {
			return null;
		}

		// key: molecular type
		final LammpsDataManager lammpsDataManager = new LammpsDataManager(nMolTypeCount);
		// Table i belongs to the molecule type returned by getType(i), and every later loop relies
		// on that same order.
		final LammpsDataTable[] infoTable = lammpsDataManager.getLammpsDataTable();

		for (int moleculeType=0; moleculeType < nMolTypeCount; moleculeType++) {
			final LammpsDataTable lammpsDataTable = infoTable[moleculeType];
			final String molType = this.getMoleculeSet().getType(moleculeType);
			// Topology comes only from the first molecule of a type. The output is consistent only
			// if every molecule of that type has the same atoms in the same order and the same
			// bonds.
			final DbMolecule mol = this.getMoleculeSet().getFirst(molType);

			lammpsDataTable.molName = molType;
			lammpsDataTable.nMolCount = this.getMoleculeSet().getCountOfType(molType);
			lammpsDataTable.nAtomCount = mol.getAtomCount();
			lammpsDataTable.nBondCount = mol.getBondCount();
			lammpsDataTable.nAtomTypeCount = mol.getAtomSet().getTypeCount();
			lammpsDataTable.nBondTypeCount = mol.getBondSet().getTypeCount();
			lammpsDataTable.atomIdTable = mol.getAtomSet().getAtomIDTable();
			lammpsDataTable.bondIdTable = mol.getBondSet().getBondIDTable();
			// Clearing every table and count keeps zero counts and null tables for bondless types,
			// and the totals and section loops below rely on that.
			lammpsDataTable.bondConnTable = null;
			lammpsDataTable.angleConnTable = null;
			lammpsDataTable.torsionConnTable = null;
			lammpsDataTable.outOfPlaneConnTable = null;
			lammpsDataTable.nConnBond = 0;
			lammpsDataTable.nConnAngle = 0;
			lammpsDataTable.nConnTorsion = 0;
			lammpsDataTable.nConnOutOfPlane = 0;
			lammpsDataTable.nConnTypeBond = 0;
			lammpsDataTable.nConnTypeAngle = 0;
			lammpsDataTable.nConnTypeTorsion = 0;
			lammpsDataTable.nConnTypeOutOfPlane = 0;

			if (lammpsDataTable.nBondCount>0) {
				// ---- make Bond Connection Table ----------

				lammpsDataTable.nConnBond = lammpsDataTable.nBondCount;
				lammpsDataTable.bondConnTable = new Connection[lammpsDataTable.nConnBond];

				for (int connIndex=0; connIndex < lammpsDataTable.nConnBond; connIndex++) {
					// Each bond becomes a connection with two atom ids and one bond id. The ids
					// are 1-based within the molecule, since writeLammpsDataSub subtracts 1 before
					// indexing the id tables.
					lammpsDataTable.bondConnTable[connIndex] = new Connection(2, 1);
					lammpsDataTable.bondConnTable[connIndex].id[0] =  lammpsDataTable.bondIdTable[connIndex].atom_id0;
					lammpsDataTable.bondConnTable[connIndex].id[1] =  lammpsDataTable.bondIdTable[connIndex].atom_id1;
					lammpsDataTable.bondConnTable[connIndex].bid[0] =  lammpsDataTable.bondIdTable[connIndex].id;
				}

				// This returns the number of distinct bond connection types and gives each
				// connection a 1-based type, which the bond type lookup further down compares
				// against.
				lammpsDataTable.nConnTypeBond = writeLammpsDataSub(2, lammpsDataTable.nConnBond, lammpsDataTable.bondConnTable, lammpsDataTable.atomIdTable, lammpsDataTable.bondIdTable);

				// make Angle Connection Table

				lammpsDataTable.angleConnTable = WriteLammpsDataCalculation.generateConnectionList(2, lammpsDataTable.nConnBond, lammpsDataTable.bondConnTable, true);
				if (lammpsDataTable.angleConnTable!=null) {
					lammpsDataTable.nConnAngle = lammpsDataTable.angleConnTable.length;
				}

				// Dihedrals are derived from angles, so a molecule with bonds but no angles gets
				// no dihedrals even when generateDihedrals is true.
				if (lammpsDataTable.nConnAngle>0) {
					lammpsDataTable.nConnTypeAngle =  writeLammpsDataSub(3, lammpsDataTable.nConnAngle, lammpsDataTable.angleConnTable, lammpsDataTable.atomIdTable, lammpsDataTable.bondIdTable);

					// make Torsion Connection Table
					if (generateDihedrals) {
						lammpsDataTable.torsionConnTable = WriteLammpsDataCalculation.generateConnectionList(3, lammpsDataTable.nConnAngle, lammpsDataTable.angleConnTable, true);
						if (lammpsDataTable.torsionConnTable!=null) {
							lammpsDataTable.nConnTorsion = lammpsDataTable.torsionConnTable.length;
						}

						if (lammpsDataTable.nConnTorsion>0) {
							lammpsDataTable.nConnTypeTorsion =  writeLammpsDataSub(4, lammpsDataTable.nConnTorsion, lammpsDataTable.torsionConnTable, lammpsDataTable.atomIdTable, lammpsDataTable.bondIdTable);
							// Each dihedral records how many dihedrals share its central atom
							// pair.
							calculateTorsionCorrection(lammpsDataTable.torsionConnTable, lammpsDataTable.nConnTypeTorsion);
						}
					}
				}
				// make Out of Plane Connection Table

				if (generateOutOfPlane) {
					// Impropers are derived from the bond list and the atom count and do not
					// depend on angles, but they still need at least one bond.
					lammpsDataTable.outOfPlaneConnTable = WriteLammpsDataCalculation.generateOutOfPlaneList1(lammpsDataTable.nAtomCount, lammpsDataTable.nConnBond, lammpsDataTable.bondConnTable, 0, true);
					if (lammpsDataTable.outOfPlaneConnTable!=null) {
						lammpsDataTable.nConnOutOfPlane = lammpsDataTable.outOfPlaneConnTable.length;
					}

					if (lammpsDataTable.nConnOutOfPlane>0) {
						lammpsDataTable.nConnTypeOutOfPlane =  writeLammpsDataSubImproper(lammpsDataTable.nConnOutOfPlane, lammpsDataTable.outOfPlaneConnTable, lammpsDataTable.atomIdTable, lammpsDataTable.bondIdTable);
					}
				}
			}

			// assign atom type
			// assign mass
			// assign charge

			lammpsDataTable.atomTypeTable = null;
			lammpsDataTable.massTable = null;
			lammpsDataTable.chargeTable = null;

			// Masses are indexed by atom type and charges by atom. The mass of a type is taken
			// from its first atom, so all atoms of one type are assumed to share a mass.
			lammpsDataTable.atomTypeTable = new String[lammpsDataTable.nAtomTypeCount];
			lammpsDataTable.massTable = new double[lammpsDataTable.nAtomTypeCount];
			lammpsDataTable.chargeTable = new double[lammpsDataTable.nAtomCount];

			for (int iType=0; iType<lammpsDataTable.nAtomTypeCount; iType++) {
				final String atomType = mol.getAtomSet().getType(iType);
				lammpsDataTable.atomTypeTable[iType] = atomType;
				final DbAtom dbAtom = mol.getAtomSet().getFirst(atomType);
				lammpsDataTable.massTable[iType] = dbAtom.mass;
			}

			for (int atomIndex=0; atomIndex<mol.getAtomCount(); atomIndex++) {
				final DbAtom dbAtom = mol.getAtom(atomIndex);
				lammpsDataTable.chargeTable[atomIndex] = dbAtom.charge;
			}

			lammpsDataTable.bondTypeMETable = null;

			if (lammpsDataTable.nBondCount>0) {
				// This list follows the bond set's own type order, while bondTypeTable below
				// follows the LAMMPS connection type numbers.
				lammpsDataTable.bondTypeMETable = new String[lammpsDataTable.nBondTypeCount];

				for (int iType=0; iType<lammpsDataTable.nBondTypeCount; iType++) {
					final String bondType = mol.getBondSet().getType(iType);
					lammpsDataTable.bondTypeMETable[iType] = bondType;
				}
			}

			// Assign bond types
			// Note: bond type is copied from geometry and not the order of Lammps data
			lammpsDataTable.bondTypeTable = null;

			if (lammpsDataTable.nBondCount>0) {
				lammpsDataTable.bondTypeTable = new String[lammpsDataTable.nConnTypeBond];

				// For each type number k from 1 to nConnTypeBond, the first bond connection with
				// type k supplies bid_type[0], an index into the bond set's type list. For
				// example, with two types, if the first connection of type 2 has bid_type[0] = 0,
				// then entry 1 becomes getType(0).
				for (int connTypeIndex=0; connTypeIndex < lammpsDataTable.nConnTypeBond; connTypeIndex++) {
					for (int connIndex=0; connIndex < lammpsDataTable.nConnBond; connIndex++) {
						if (lammpsDataTable.bondConnTable[connIndex].type==(connTypeIndex+1)) {
							final String bondType = mol.getBondSet().getType(lammpsDataTable.bondConnTable[connIndex].bid_type[0]);
							lammpsDataTable.bondTypeTable[connTypeIndex] = bondType;
							break;
						}
					}
				}
			}
		}

		// Set bond, angle, torsion, out of plane, improper without molecular table
		int nTotalAtomCount = this.getMoleculeSet().getAtomCount();

		int nTotalBondCount = this.getMoleculeSet().getBondCount();
		int nTotalAngleCount = 0;
		int nTotalTorsionCount = 0;
		int nTotalOutOfPlaneCount = 0;

		// Set Atom, bond, angle, torsion, out of plane, improper
		// types from molecular table
		int nTotalAtomTypeCount = 0;
		int nTotalBondTypeCount = 0;
		int nTotalAngleTypeCount = 0;
		int nTotalTorsionTypeCount = 0;
		int nTotalOutOfPlaneTypeCount = 0;

		for (int molTypeIndex=0; molTypeIndex<nMolTypeCount; molTypeIndex++) {

			LammpsDataTable dataTable = infoTable[molTypeIndex];
			nTotalAngleCount += (dataTable.nConnAngle * dataTable.nMolCount);
			nTotalTorsionCount += (dataTable.nConnTorsion * dataTable.nMolCount);
			nTotalOutOfPlaneCount += (dataTable.nConnOutOfPlane * dataTable.nMolCount);

			// Type counts are added per molecule type without merging. Identical type names in two
			// molecule types therefore get separate global type ids.
			nTotalAtomTypeCount += dataTable.nAtomTypeCount;
			nTotalBondTypeCount += dataTable.nConnTypeBond;
			nTotalAngleTypeCount += dataTable.nConnTypeAngle;
			nTotalTorsionTypeCount += dataTable.nConnTypeTorsion;
			nTotalOutOfPlaneTypeCount += dataTable.nConnTypeOutOfPlane;
		}

		try{
			// LAMMPS skips the first line of a data file, so it can hold free text.
			fs.writeLine("Created by SCIGRESS");
			fs.writeLine();

			fs.writeLine(String.format("%6d atoms", nTotalAtomCount));

			// When this is false only the atom count and atom types appear, and every connectivity
			// section is skipped.
			if (generateIntramolecularInteractions) {
				if (nTotalBondCount>0) {
					fs.writeLine(String.format("%6d bonds", nTotalBondCount));
				}

				if (nTotalAngleCount>0) {
					fs.writeLine(String.format("%6d angles", nTotalAngleCount));
				}

				if (nTotalTorsionCount>0) {
					fs.writeLine(String.format("%6d dihedrals", nTotalTorsionCount));
				}

				if (nTotalOutOfPlaneCount>0) {
					fs.writeLine(String.format("%6d impropers", nTotalOutOfPlaneCount));
				}
			}

			fs.writeLine();

			// Number of type in header
			fs.writeLine(String.format("%6d atom types", nTotalAtomTypeCount));

			if (generateIntramolecularInteractions) {
				if (nTotalBondTypeCount>0) {
					fs.writeLine(String.format("%6d bond types", nTotalBondTypeCount));
				}

				if (nTotalAngleTypeCount>0) {
					fs.writeLine(String.format("%6d angle types", nTotalAngleTypeCount));
				}

				if (nTotalTorsionTypeCount>0) {
					fs.writeLine(String.format("%6d dihedral types", nTotalTorsionTypeCount));
				}

				if (nTotalOutOfPlaneTypeCount>0) {
					fs.writeLine(String.format("%6d improper types", nTotalOutOfPlaneTypeCount));
				}
			}

			fs.writeLine();

			// box boundary
			// lammps uses only upper right
			double sizeFactor = (kgLengthSigma!=null) ? kgLengthSigma.doubleValue() : 1.0;

			double[][] hmat = new double[3][3];
			// Only the diagonal gives box lengths, with every lower bound at 0. The entries above
			// the diagonal become the xy, xz and yz tilts, and the entries below it are not
			// written.
			this.getCrystalCell().getHmatrix(hmat);

			String xLine = String.format(Locale.US, "%11.8f %11.8f xlo xhi", 0.0, hmat[0][0] / sizeFactor);
			fs.writeLine(xLine);

			String yLine = String.format(Locale.US, "%11.8f %11.8f ylo yhi", 0.0, hmat[1][1] / sizeFactor);
			fs.writeLine(yLine);

			String zLine = String.format(Locale.US, "%11.8f %11.8f zlo zhi", 0.0, hmat[2][2] / sizeFactor);
			fs.writeLine(zLine);

			// The tilt line is written for every cell, with zeros when the cell is orthogonal.
			String dLine = String.format(Locale.US, "%11.8f %11.8f %11.8f xy xz yz", hmat[0][1] / sizeFactor, hmat[0][2] / sizeFactor, hmat[1][2] / sizeFactor);
			fs.writeLine(dLine);

			// Write type list

			fs.writeLine();
			// LAMMPS ignores text after '#', so these lists only document the type numbering.
			fs.writeLine("#");
			fs.writeLine("# SCIGRESS Molecule Types");
			fs.writeLine("#");

			for (int i=0; i<nMolTypeCount;i++) {
				fs.writeLine(String.format("# %2d %s", i+1, infoTable[i].molName));
			}

			fs.writeLine("#");
			fs.writeLine("# SCIGRESS Atom Types");
			fs.writeLine("#");

			// nId runs across all molecule types, so these comment lines use the same global atom
			// type ids as the Masses section.
			int nId = 0;

			for (int i=0; i<nMolTypeCount;i++) {
				for (int j=0; j<infoTable[i].nAtomTypeCount; j++) {
					// A type name that maps to an OPLS united-atom type prints that type's
					// description; any other name prints unchanged.
					final OPLSUAAtomType oplsAtomType = LammpsDataManager.getOPLSUAAtomType(infoTable[i].atomTypeTable[j]);
					if (oplsAtomType != null) {
						fs.writeLine(String.format("# %2d OPLS UA: %s", nId+1, oplsAtomType.getDescription()));
					}
					else {
						fs.writeLine(String.format("# %2d %s", nId+1, infoTable[i].atomTypeTable[j]));
					}
					nId++;
				}
			}

			if (generateIntramolecularInteractions) {
				fs.writeLine("#");
				fs.writeLine("# SCIGRESS Bond Types");
				fs.writeLine("#");

				// Bond type ids restart at 1 and run across all molecule types in the same order
				// as the Bonds section offsets.
				nId = 0;

				for (int i=0; i<nMolTypeCount;i++) {
					for (int connTypeIndex=0; connTypeIndex<infoTable[i].nConnTypeBond; connTypeIndex++) {
						fs.writeLine(String.format("# %2d %s", nId+1, infoTable[i].bondTypeTable[connTypeIndex]));
						nId++;
					}
				}
			}

			fs.writeLine("#");
			fs.writeLine();

			// Masses
			fs.writeLine("Masses");
			fs.writeLine();

			nId = 0;

			for (int i=0; i<nMolTypeCount;i++) {
				for (int j=0; j<infoTable[i].nAtomTypeCount; j++) {
					// The k-th mass line matches the k-th atom type listed above, because both
					// loops visit types in the same order.
					final String line = String.format(Locale.US, "%6d %11.8f", nId+1, infoTable[i].massTable[j]);
					fs.writeLine(line);
					nId++;
				}
			}

			fs.writeLine();
			fs.writeLine("Atoms");
			fs.writeLine();

			// Atoms

			nId = 1;
			int molId = 1;
			int nAtomTypeIds = 1;

			for (int i=0; i<nMolTypeCount; i++) {
				final String type = this.getMoleculeSet().getType(i);
				// The whole list is scanned once per type, so atoms are written grouped by type in
				// getType order. The connectivity sections assume this, because they give each
				// type's molecules consecutive atom id blocks.
				for (DbMolecule mol : this.getMoleculeSet().getList()) {
					if (mol.getName().equals(type)) {
						// The atom type comes from the first molecule's atomIdTable at the same
						// atom index, which again needs the same atom order in every molecule of
						// the type.
						for (int atomIndex=0; atomIndex<mol.getAtomCount(); atomIndex++) {
							final DbAtom atom = mol.getAtom(atomIndex);

							// Coordinates that Calc.neighbor puts near zero are set to exactly 0
							// in the atom itself, so the crystal changes as a side effect of
							// writing.
							if (Calc.neighbor(atom.position.x, 0.0)) {
								atom.position.x = 0.0;
							}
							if (Calc.neighbor(atom.position.y, 0.0)) {
								atom.position.y = 0.0;
							}
							if (Calc.neighbor(atom.position.z, 0.0)) {
								atom.position.z = 0.0;
							}

							// Write atom record
							final Vertex3D posCart = new Vertex3D(atom.position.x, atom.position.y, atom.position.z);

							if (kgLengthSigma != null) {
								posCart.divideBy(kgLengthSigma);
							}

							// The columns follow the LAMMPS full atom style: atom id, molecule id,
							// atom type, charge, x, y, z.
							final String atomLine =
									String.format(Locale.US, "%6d %3d %3d %+11.9f %+11.8f %+11.8f %+11.8f",
									nId, molId, (nAtomTypeIds + infoTable[i].atomIdTable[atomIndex].type_id), atom.charge,
									posCart.x, posCart.y, posCart.z);
							fs.writeLine(atomLine);

							nId++;
						}
						molId++;
					}
				}
				nAtomTypeIds += infoTable[i].nAtomTypeCount;
			}

			if (generateIntramolecularInteractions) {
				// Bonds

				if (nTotalBondCount>0) {
					fs.writeLine();
					fs.writeLine("Bonds");
					fs.writeLine();

					// atomId grows by nAtomCount after each molecule, so a local 1-based id
					// becomes a global one. With 3-atom molecules, bond 1-2 in the second molecule
					// is written as 4-5. typeId grows by each molecule type's bond type count.
					int id = 1;
					int atomId = 0;
					int typeId = 0;

					for (int molTypeIndex=0; molTypeIndex<nMolTypeCount; molTypeIndex++) {
						final LammpsDataTable dataTable = infoTable[molTypeIndex];

						for (int molIndex=0; molIndex<dataTable.nMolCount; molIndex++) {
							for (int connIndex=0; connIndex<dataTable.nConnBond; connIndex++) {
								final Connection connection = dataTable.bondConnTable[connIndex];

								fs.writeLine(String.format("%6d %3d %6d %6d", id, (typeId + connection.type),
										(atomId + connection.id[0]),
										(atomId + connection.id[1])));
								id++;
							}
							atomId += dataTable.nAtomCount;
						}
						typeId += dataTable.nConnTypeBond;
					}
				}

				// Angles

				if (nTotalAngleCount>0) {
					// Angles use the same offset scheme as bonds: atom offset per molecule and
					// type offset per molecule type.
					fs.writeLine();
					fs.writeLine("Angles");
					fs.writeLine();

					int id = 1;
					int atomId = 0;
					int typeId = 0;

					for (int molTypeIndex=0; molTypeIndex<nMolTypeCount; molTypeIndex++) {
						for (int molIndex=0; molIndex<infoTable[molTypeIndex].nMolCount; molIndex++) {
							for (int connIndex=0; connIndex < infoTable[molTypeIndex].nConnAngle; connIndex++) {
								fs.writeLine(String.format("%6d %3d %6d %6d %6d",
										id,
										(typeId + infoTable[molTypeIndex].angleConnTable[connIndex].type),
										(atomId + infoTable[molTypeIndex].angleConnTable[connIndex].id[0]),
										(atomId + infoTable[molTypeIndex].angleConnTable[connIndex].id[1]),
										(atomId + infoTable[molTypeIndex].angleConnTable[connIndex].id[2])
										));
								id++;
							}
							atomId += infoTable[molTypeIndex].nAtomCount;
						}
						typeId += infoTable[molTypeIndex].nConnTypeAngle;
					}
				}

				// Torsions

				if (nTotalTorsionCount>0) {
					// Dihedral atoms and types are shifted the same way as bonds and angles.
					fs.writeLine();
					fs.writeLine("Dihedrals");
					fs.writeLine();

					int id = 1;
					int atomId = 0;
					int typeId = 0;

					for (int molTypeIndex=0; molTypeIndex<nMolTypeCount; molTypeIndex++) {
						for (int molIndex=0; molIndex < infoTable[molTypeIndex].nMolCount; molIndex++) {
							for (int connIndex=0; connIndex < infoTable[molTypeIndex].nConnTorsion; connIndex++) {
								fs.writeLine(String.format("%6d %3d %6d %6d %6d %6d",
										id,
										(typeId + infoTable[molTypeIndex].torsionConnTable[connIndex].type),
										(atomId + infoTable[molTypeIndex].torsionConnTable[connIndex].id[0]),
										(atomId + infoTable[molTypeIndex].torsionConnTable[connIndex].id[1]),
										(atomId + infoTable[molTypeIndex].torsionConnTable[connIndex].id[2]),
										(atomId + infoTable[molTypeIndex].torsionConnTable[connIndex].id[3]))
										);
								id++;
							}
							atomId += infoTable[molTypeIndex].nAtomCount;
						}
						typeId += infoTable[molTypeIndex].nConnTypeTorsion;
					}
				}

				// Impropers

				if (nTotalOutOfPlaneCount>0) {
					// Impropers are written as id, type and four atoms, shifted the same way as
					// the other sections.
					fs.writeLine();
					fs.writeLine("Impropers");
					fs.writeLine();

					int id = 1;
					int atomId = 0;
					int typeId = 0;

					for (int molTypeIndex=0; molTypeIndex<nMolTypeCount; molTypeIndex++) {
						for (int molIndex=0; molIndex < infoTable[molTypeIndex].nMolCount; molIndex++) {
							for (int connIndex=0; connIndex < infoTable[molTypeIndex].nConnOutOfPlane; connIndex++) {
								fs.writeLine(String.format("%6d %3d %6d %6d %6d %6d",
										id,
										(typeId + infoTable[molTypeIndex].outOfPlaneConnTable[connIndex].type),
										(atomId + infoTable[molTypeIndex].outOfPlaneConnTable[connIndex].id[0]),
										(atomId + infoTable[molTypeIndex].outOfPlaneConnTable[connIndex].id[1]),
										(atomId + infoTable[molTypeIndex].outOfPlaneConnTable[connIndex].id[2]),
										(atomId + infoTable[molTypeIndex].outOfPlaneConnTable[connIndex].id[3]))
										);
								id++;
							}
							atomId += infoTable[molTypeIndex].nAtomCount;
						}
						typeId += infoTable[molTypeIndex].nConnTypeOutOfPlane;
					}
				}
			}
		}
		catch (FileStreamException exception) {
			throw exception;
		}
		// The caller receives a clone of the manager, not the instance filled here.
		LammpsDataManager newLammpsDataManager = lammpsDataManager.clone();
		return newLammpsDataManager;
	}

	/**
	 * Copies each atom's type_id into id_type for every position of a connection, and each bond's
	 * type_id into bid_type. Ids are 1-based, so id 1 reads table entry 0. A chain of nDim atoms
	 * has nDim - 1 bonds: one for a bond pair, two for an angle, three for a dihedral. It then
	 * reorders by key, assigns types and returns the type count.
	 */
	private int writeLammpsDataSub(int nDim, int nConn, Connection[] connTable, DbAtomSet.AtomIDRecord[] atomIdTable, DbBondSet.BondIDRecord[] bondIdTable) {

		// make typeId
		for (int i=0;i<nConn;i++) {
			for (int j=0;j<nDim;j++) {
				int index = connTable[i].id[j]-1;
				connTable[i].id_type[j] =  atomIdTable[index].type_id;
			}
			for (int j=0;j<(nDim-1);j++) {
				int index = connTable[i].bid[j]-1;
				connTable[i].bid_type[j] = bondIdTable[index].type_id;
			}
		}

		// change order by key

		WriteLammpsDataCalculation.changeOrderbyKey(nDim, nConn, connTable, true);
		final int typeCount = WriteLammpsDataCalculation.assignType(nDim, nConn, connTable, true);

		return typeCount;
	}

	/**
	 * Groups dihedrals by their central pair, id[1] and id[2], in either order, and stores the
	 * group size in every member. For example, a central bond shared by 9 dihedrals gives each of
	 * them torsionCorrection 9.
	 */
	private void calculateTorsionCorrection(Connection []connTable, int nConnTypeTorsion) {

		final ArrayList<Connection> connectionList = new ArrayList<Connection>();

		for (Connection connection : connTable) {
			connectionList.add(connection);
		}

		while (connectionList.size()>0 ) {
			Connection head = null;
			final ArrayList<Connection> matched = new ArrayList<Connection>();

			final Iterator<Connection> connIter = connectionList.iterator();
			while (connIter.hasNext()) {
				final Connection connection = connIter.next();

				// The first connection left in a pass becomes the group head. Each pass removes at
				// least the head, so the outer loop ends. Removing through the iterator avoids a
				// ConcurrentModificationException.
				if (head == null) {
					head = connection;
					matched.add(connection);
					connIter.remove();
					continue;
				} else {
					if ((head.id[1]==connection.id[1] && head.id[2]==connection.id[2])
							||(head.id[1]==connection.id[2] && head.id[2]==connection.id[1])) {
						matched.add(connection);
						connIter.remove();
						continue;
					}
				}
			}

			for (Connection connection : matched) {
				connection.torsionCorrection = matched.size();
			}
		}
	}

	/**
	 * Handles four-atom out-of-plane connections. Atom types are filled for all four positions,
	 * but bond types only for positions 1 to 3.
	 */
	private int writeLammpsDataSubImproper(int nConn, Connection[] connTable, DbAtomSet.AtomIDRecord[] atomIdTable, DbBondSet.BondIDRecord[] bondIdTable) {

		// set typeId
		for (int i=0;i<nConn;i++) {
			for (int j=0;j<4;j++) {
				int index = connTable[i].id[j]-1;
				connTable[i].id_type[j] =  atomIdTable[index].type_id;
			}

			// Position 0 has no bond lookup and gets the marker -999 in place of a table value.
			connTable[i].bid_type[0] = -999;
			for (int j=1;j<4;j++) {
				int index = connTable[i].bid[j]-1;
				connTable[i].bid_type[j] = bondIdTable[index].type_id;
			}
		}

		for (int i=0; i<nConn; i++) {
			// The calls on positions 1-2, 2-3 and 1-2 follow the compare pattern of a
			// three-element sort. Position 0 is never passed to them.
			WriteLammpsDataCalculation.swapConnectionsByKeys(connTable[i], null, 1, 2, true);
			WriteLammpsDataCalculation.swapConnectionsByKeys(connTable[i], null, 2, 3, true);
			WriteLammpsDataCalculation.swapConnectionsByKeys(connTable[i], null, 1, 2, true);
		}

		final int typeCount = WriteLammpsDataCalculation.assignType(4, nConn, connTable, true);

		return typeCount;
	}

	// ---- Database I/O

	// Read molecule crystal from a BDL file
	public void readBdl(FileStream fs) throws FileStreamException {

		// Clear current contents
		this.getMoleculeSet().clear();
		// Reading replaces the header strings with fixed values, whatever the previous crystal
		// held.
		this.title = "MASPHYC Molecular Crystal Database File";
		this.author = "MASPHYC";
		this.comment = "BDL";

		final DbCell crystalCell = new DbCell();

		// format:
		//   cell constant size
		//   alpha beta gamma
		//   n_group(type of molecules) n_coord(coordinate format type)
		//     group name n_mol n_atom n_bond
		//     atom
		//     atom
		//      :
		//     n bond
		//      :
		//
		//   coord type: -1,-2(extend type)

		fs.readLine();
		// Every record starts with a word that is skipped; writeBdl puts a six-digit line counter
		// there.
		fs.discardNextWord();
		crystalCell.a = fs.getDouble();
		crystalCell.b = fs.getDouble();
		crystalCell.c = fs.getDouble();

		fs.readLine();
		fs.discardNextWord();
		crystalCell.alpha = fs.getDouble();
		crystalCell.beta = fs.getDouble();
		crystalCell.gamma = fs.getDouble();

		setCrystalCell(crystalCell);

		fs.readLine();
		fs.discardNextWord();
		// The third line holds the group count and an optional format number. If the number is
		// missing, getInt throws, and the file is read in the older form with typeNo 1 and no
		// optional atom columns.
		final int typeCount = fs.getInt(); // n of molecular groups (types)

		int typeNo;
		boolean bNewType;
		try {
			typeNo = fs.getInt();
			bNewType = true;
		}
		catch (FileStreamException exception) {
			typeNo = 1;
			bNewType = false;
		}

		// loop over molecular groups (types)
		for (int typeIndex=0; typeIndex<typeCount; typeIndex++) {
			final int currentMolIndex = this.getMoleculeSet().getSize();
			int atomCount = 0;
			int bondCount = 0;
			int molCount = 0;

			fs.readLine();
			fs.discardNextWord();
			final String molName = fs.getNextWord();
			molCount = fs.getInt();
			atomCount = fs.getInt();
			bondCount = fs.getInt();

			// without bonds, all atoms of the group go into a single molecule
			if (bondCount<=0) {
				// For example, a group declared as 5 molecules of 3 atoms with no bonds becomes a
				// single molecule of 15 atoms.
				atomCount *= molCount;
				molCount = 1;
			}

			// All molecules of the group are added before any atoms are read, so currentMolIndex +
			// i addresses them.
			for (int molIndex=0; molIndex<molCount; molIndex++) {
				final MasDbMolecule mol = MasDbMolCrystal.createMasDbMolecule(molName);
				this.getMoleculeSet().add(mol);
			}

			// molecule loop
			for (int i=0; i<molCount; i++) {
				// atom loop
				final DbMolecule molecule = this.getMoleculeSet().get(currentMolIndex + i);

				for (int atomIndex=0; atomIndex<atomCount; atomIndex++) {
					int iattr = 0;
					Vertex3D force = new Vertex3D();
					Vertex3D displace = new Vertex3D();

					fs.readLine();
					fs.discardNextWord();
					// An atom record holds type, charge and fractional x y z. In the newer form a
					// mass follows. When typeNo is -2 or lower, an attribute code and a vector
					// come next: code 2 stores the vector as displacement, code 3 as force, and
					// any other code drops it.
					final String atomType = fs.getAtom();
					final double charge = fs.getDouble();
					double x = fs.getDouble();
					double y = fs.getDouble();
					double z = fs.getDouble();
					final Vertex3D position = new Vertex3D(x, y, z);

					double mass;
					if (bNewType) {
						try {
							mass = fs.getDouble();
							if (typeNo <= -2) {
								iattr = fs.getInt();
								x = fs.getDouble();
								y = fs.getDouble();
								z = fs.getDouble();
								final Vertex3D rattr = new Vertex3D(x, y, z);
								if (iattr == 2) {
									rattr.copyInto(displace);
								} else if (iattr == 3) {
									rattr.copyInto(force);
								}
							}
						} catch (FileStreamException e) {
							// If the optional columns cannot be read, the mass comes from the
							// element table for that atom type.
							mass = TblAtom.getMass(atomType);
						}
					} else {
						mass = TblAtom.getMass(atomType);
					}

					final DbAtom elemAtom = DbAtomSet.createDbAtom(atomType, position, mass, charge, TblAtom.getRadius(atomType));
					elemAtom.attr = iattr;
					elemAtom.force = force;
					elemAtom.displace = displace;
					molecule.addAtom(elemAtom);
				}
				// The atom type list is rebuilt after each molecule is filled, because
				// writeLammpsData indexes atom types through it.
				molecule.getAtomSet().updateTypeList();
			}

			// Read bond block

			if (bondCount>0) {
				// The group's bond block is read once and copied into every molecule of the group;
				// index0 and index1 are atom numbers local to the molecule.
				final int[] index0 = new int[bondCount];
				final int[] index1 = new int[bondCount];
				final String[] bname = new String[bondCount];

				// bond loop
				for (int bondIndex=0; bondIndex<bondCount; bondIndex++) {
					fs.readLine();
					fs.discardNextWord();
					index0[bondIndex] = fs.getInt();
					index1[bondIndex] = fs.getInt();
					final String bondType = fs.getBond();
					bname[bondIndex] = bondType;
				}

				// molecule loop

				for (int i=0; i<molCount; i++) {
					final DbMolecule molecule = this.getMoleculeSet().get(currentMolIndex + i);


					// bond loop (making bond list)
					for (int bondIndex=0; bondIndex<bondCount; bondIndex++) {
						// Each molecule gets its own DbBond objects built from the shared arrays.
						final DbBond elemBond = DbBondSet.createDbBond(bname[bondIndex], index0[bondIndex], index1[bondIndex]);
						molecule.addBond(elemBond);
					}
					molecule.getBondSet().updateTypeList();
				}
			}
		}

		// Transform coordinate  (frac to cart)
		final double[][] dHmat = new double[3][3];
		// Positions stay fractional until every group has been read, then the H-matrix of the cell
		// set above turns them into Cartesian ones.
		this.getCrystalCell().getHmatrix(dHmat);

		for (int index=0; index<this.getMoleculeSet().getSize(); index++) {
			// The cast works only while every molecule in the set is a MasDbMolecule, as the ones
			// readBdl creates are; any other class throws ClassCastException.
			final MasDbMolecule elem = (MasDbMolecule)this.getMoleculeSet().get(index);
			MasDbMolecule realElem = elem;
			realElem.getAtomSet().transform(dHmat);
		}

		// The molecule type list is rebuilt once all molecules exist, and both writers iterate
		// types through it.
		updateMolTypeList();
	}

	// Write molecule crystal to a BDL file

	public void writeBdl(FileStream fs) throws FileStreamException {
		// Format 2 writes the mass column but no attribute columns. readBdl reads it back in the
		// newer form.
		this.writeBdl(fs, 2);
	}

	public void writeBdl(FileStream fs, int typeNo) throws FileStreamException {
		try {
			int lineCount = 1;
			final DbCell cell = this.getCrystalCell();
			// Each line begins with a six-digit counter, the word readBdl skips.
			fs.writeLine(String.format(Locale.US, "%06d   %8.5f  %8.5f  %8.5f", lineCount, cell.a, cell.b, cell.c));
			lineCount++;
			fs.writeLine(String.format(Locale.US, "%06d   %8.5f  %8.5f  %8.5f", lineCount, cell.alpha, cell.beta, cell.gamma));
			lineCount++;
			// readBdl reads this line back as the group count followed by the format number.
			fs.writeLine(String.format("%06d   %2d  %2d", lineCount, this.getMoleculeSet().getTypeCount(), typeNo));
			lineCount++;

			// Transform coordinate  (cart to frac), as readBdl takes them
			final double[][] dInverseHmat = new double[3][3];
			// The inverse H-matrix turns the stored Cartesian positions back into the fractional
			// form readBdl expects.
			cell.getInverseHmatrix(dInverseHmat);

			for (int i=0; i<this.getMoleculeSet().getTypeCount(); i++) {
				final String type = this.getMoleculeSet().getType(i);
				final int count = this.getMoleculeSet().getCountOfType(type);

				for (DbMolecule mol : this.getMoleculeSet().getList()) {
					if (mol.getName().equals(type)) {
						// The group line takes its atom and bond counts from the first molecule of
						// the type, and the molecule count from the whole set.
						fs.writeLine(String.format("%06d   %-16s                  %2d  %3d  %3d", lineCount, mol.getName(), count, mol.getAtomCount(), mol.getBondCount()));
						lineCount++;
						break;
					}
				}

				// Atoms of all molecules of the type are written one after another, matching
				// readBdl's molecule-by-atom loop.
				for (DbMolecule mol : this.getMoleculeSet().getList()) {

					if (mol.getName().equals(type)) {
						for (DbAtom atom : mol.getAtomSet().getList()) {
							if (Calc.neighbor(atom.position.x, 0.0)) {
								atom.position.x = 0.0;
							}
							if (Calc.neighbor(atom.position.y, 0.0)) {
								atom.position.y = 0.0;
							}
							if (Calc.neighbor(atom.position.z, 0.0)) {
								atom.position.z = 0.0;
							}
							// Write atom record
							final Vertex3D frac = atom.position.transform(dInverseHmat);
							// Attribute columns are written only when typeNo is exactly -2. An
							// attribute other than 2 or 3 writes a zero vector.
							if (typeNo==-2) {
								Vertex3D rattr = new Vertex3D();
								if (atom.attr == 2) {
									rattr = atom.displace;
								} else if (atom.attr == 3) {
									rattr = atom.force;
								}
								fs.writeLine(String.format(Locale.US, "%06d   %-4s %8.6g %15.8g %15.8g %15.8g %8.6g %1d %15.8g %15.8g %15.8g", lineCount, atom.getName(), atom.charge, frac.x, frac.y, frac.z, atom.mass, atom.attr, rattr.x, rattr.y, rattr.z));
							}
							else {
								fs.writeLine(String.format(Locale.US, "%06d   %-4s %8.6g %15.8g %15.8g %15.8g %8.6g", lineCount, atom.getName(), atom.charge, frac.x, frac.y, frac.z, atom.mass));
							}
							lineCount++;
						}
					}
				}

				// Write bond blocks
				for (DbMolecule mol : this.getMoleculeSet().getList()) {
					if (mol.getName().equals(type)) {
						for (DbBond bond : mol.getBondSet().getList()) {
							fs.writeLine(String.format("%06d   %5d     %5d     %-2s", lineCount, bond.index0, bond.index1, bond.getName()));
							lineCount++;
						}
						break;
					}
				}
			}
		}
		catch (FileStreamException exception) {
			throw exception;
		}
	}

	/**
	 * Returns the MasDbMolecule subclass under the DbMolecule type. createMasDbMolecule below
	 * returns the same class typed as MasDbMolecule, which readBdl uses.
	 */
	public static DbMolecule createDbMolecule(String name) {
		return new MasDbMolecule(name);
	}

	public static MasDbMolecule createMasDbMolecule(String name) {
		return new MasDbMolecule(name);
	}
}

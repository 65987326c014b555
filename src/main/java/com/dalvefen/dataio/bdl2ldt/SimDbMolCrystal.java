/*
 * Writes a crystal's cell and its molecules as a numbered text block, and creates SimDbMolecule
 * objects. writeSimBdl emits the cell lengths, the cell angles and a header, then for each
 * molecule type a summary line, the atom lines of every molecule of that type and the bond lines
 * of its first molecule. Each line starts with a six-digit running counter.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.math.Calc;
import com.scigress.math.Vertex3D;

public class SimDbMolCrystal extends MasDbMolCrystal {

	@Override
	public SimDbMolCrystal clone() {
		SimDbMolCrystal newCrystal = new SimDbMolCrystal();
		copyInto(newCrystal);
		return newCrystal;
	}

	protected void copyInto(SimDbMolCrystal newCrystal) {
		super.copyInto(newCrystal);
	}

	public void writeSimBdl(FileStream fs) throws FileStreamException {
		int lineCount = 1;
		try {
			DbCell crystalCell = getCrystalCell();

			fs.writeLine(String.format("%06d   %8.5f  %8.5f  %8.5f", lineCount, crystalCell.a, crystalCell.b,
					crystalCell.c));
			lineCount++;

			fs.writeLine(String.format("%06d   %8.5f  %8.5f  %8.5f", lineCount, crystalCell.alpha, crystalCell.beta,
					crystalCell.gamma));
			lineCount++;

			// Header: the number of distinct molecule types, then the fixed value 2.
			fs.writeLine(String.format("%06d   %2d  %2d", lineCount, getMoleculeSet().getTypeCount(), 2));
			lineCount++;

			Vertex3D shift = new Vertex3D(0.5, 0.5, 0.5);

			for (int i = 0; i < getMoleculeSet().getTypeCount(); ++i) {
				String type = getMoleculeSet().getType(i);

				// Only the first molecule of the type supplies the summary line: its name, how
				// many molecules share the type, and its own atom and bond counts.
				for (DbMolecule mol : getMoleculeSet().getList()) {
					if (mol.getName().equals(type)) {
						fs.writeLine(String.format("%06d   %-16s                  %2d  %3d  %3d", lineCount,
								mol.getName(), getMoleculeSet().getCountOfType(type), mol.getAtomCount(),
								mol.getBondCount()));
						++lineCount;
						break;
					}
				}

				for (DbMolecule mol : getMoleculeSet().getList()) {
					if (mol.getName().equals(type)) {
						for (DbAtom atom : mol.getAtomSet().getList()) {

							Vertex3D vertex = new Vertex3D();
							atom.position.copyInto(vertex);

							// Positions are written shifted by 0.5 on each axis, e.g. (-0.5, 0.2,
							// 0.3) becomes (0.0, 0.7, 0.8); any result within Calc.neighbor of
							// zero is then set to exactly 0.0.
							vertex.add(shift);

							if (Calc.neighbor(vertex.x, 0.0))
								vertex.x = 0.0;
							if (Calc.neighbor(vertex.y, 0.0))
								vertex.y = 0.0;
							if (Calc.neighbor(vertex.z, 0.0))
								vertex.z = 0.0;

							fs.writeLine(String.format("%06d   %-4s %8.6g %15.8g %15.8g %15.8g %8.6g", lineCount,
									atom.getName(), atom.charge, vertex.x, vertex.y, vertex.z, atom.mass));

							vertex.add(shift);

							++lineCount;
						}
					}
				}

				// Bonds come from the first matching molecule only, unlike the atoms above, which
				// cover every molecule of the type.
				for (DbMolecule mol : getMoleculeSet().getList()) {
					if (!mol.getName().equals(type))
						continue;

					for (DbBond bond : mol.getBondSet().getList()) {
						fs.writeLine(String.format("%06d   %5d     %5d     %-2s", lineCount, bond.index0, bond.index1,
								bond.getName()));
						++lineCount;
					}
					break;
				}
			}

		} catch (FileStreamException e) {
			throw e;
		}

	}

	public static DbMolecule createDbMolecule(String name) {
		return new SimDbMolecule(name);
	}

	public static MasDbMolecule createMasDbMolecule(String name) {
		return new SimDbMolecule(name);
	}

}

/*
 * Molecule subclass that keeps copies and new atoms in the Sim types: clone returns a
 * SimDbMolecule, and createDbAtom builds a SimDbAtom with a fresh Vertex3D velocity and nPot 0.0.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.math.Vertex3D;

public class SimDbMolecule extends MasDbMolecule {

	public SimDbMolecule() {
		super();
	}

	public SimDbMolecule(String name) {
		super(name);
	}

	@Override
	public SimDbMolecule clone() {
		SimDbMolecule newMol = new SimDbMolecule();
		copyInto(newMol);
		return newMol;
	}

	protected void copyInto(SimDbMolecule newMol) {
		super.copyInto(newMol);
	}

	public static DbAtom createDbAtom(String name, Vertex3D position, double mass, double charge, double radius) {
		Vertex3D velocity = new Vertex3D();
		double nPot = 0.0;

		return new SimDbAtom(name, position, velocity, nPot, mass, charge, radius);
	}

}

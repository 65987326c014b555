/*
 * Reads every atom of a chemical sample into maps keyed by QEAtomPartID: element symbol, position
 * in lattice coordinates from the sample's MD box, and per-axis lock flags. extractData() must run
 * before the getters return anything. It also records three orderings of the atoms: two in
 * atoms-table order and one sorted by compare(). The maps are TreeMaps, so they iterate in
 * QEAtomPartID's own order, not the CP order that compare() defines.
 */
package com.dalvefen.dataio.qeif;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.QEAtomPartID;
import com.scigress.chemicalsample.QEAtomicData;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class extracting atomic symbols, lattice coordinates, coordinate locks and atom orders from a chemical sample. 
 *
 */
public class QEAtomicCoordinates implements Comparator<QEAtomPartID> {

	/**
	 * Also read by compare(), which looks up atomic numbers in this sample's atoms table.
	 */
	private ChemicalSample cs;
	private TreeMap<QEAtomPartID, String> atomicSymbol;
	private TreeMap<QEAtomPartID, Double> x;
	private TreeMap<QEAtomPartID, Double> y;
	private TreeMap<QEAtomPartID, Double> z;
	private TreeMap<QEAtomPartID,Boolean> xLocked;
	private TreeMap<QEAtomPartID,Boolean> yLocked;
	private TreeMap<QEAtomPartID,Boolean> zLocked;
	/**
	 * Each order maps to its own list, so sorting or changing one leaves the others as they are.
	 */
	private Map<QEAtomicData.Order, ArrayList<QEAtomPartID>> atomOrder;
	
	/**
	 * Constructor of QEAtomicCoordinates.
	 * 
	 * @param cs Chemical sample.
	 */
	public QEAtomicCoordinates(ChemicalSample cs) {
		this.cs = cs;
		atomicSymbol = new TreeMap<>();
		x = new TreeMap<>();
		y = new TreeMap<>();
		z = new TreeMap<>();
		xLocked=new TreeMap<>();
		yLocked=new TreeMap<>();
		zLocked=new TreeMap<>();
		atomOrder = new HashMap<>();
	}
	
	/**
	 * Fills all maps in one pass over the atoms table; the box is fetched once and used to convert
	 * every atom's coordinates.
	 */
	public void extractData() {
		
		Atoms atomTable = cs.getAtomsTable();
		MDBox box = MDBoxTools.getMDBox(cs);
		
		//Create atom order
		ArrayList<QEAtomPartID> csfOrder = new ArrayList<>();
		for (int i=0; i<atomTable.size(); ++i) {
			PartRef atomRef = atomTable.getPartRef(i);
			QEAtomPartID partID = new QEAtomPartID(atomRef.getPartIDasInt());
			csfOrder.add(partID);
		}
		atomOrder.put(QEAtomicData.Order.CSF, new ArrayList<>(csfOrder));
		atomOrder.put(QEAtomicData.Order.PW, new ArrayList<>(csfOrder));
		
		ArrayList<QEAtomPartID> cpOrder = new ArrayList<>(csfOrder);
		// Sorted with this object as the comparator, so heavier elements come first; for example,
		// O (8) is placed before H (1).
		Collections.sort(cpOrder, this);
		atomOrder.put(QEAtomicData.Order.CP, cpOrder);
		
		//Store atomic data
		for(QEAtomPartID partID : csfOrder) {
			PartRef atomRef = partID.getAtomPartRef();
			String symbol = PeriodicTable.getElementSymbol(atomTable.getAtomicNumber(atomRef));
			atomicSymbol.put(partID, symbol);
			
			double[] coords = atomTable.getAtomXYZ(atomRef);
			// The values stored are the entries of coords after toLattice is called on it, so x, y
			// and z hold what the box conversion leaves there.
			box.toLattice(coords);
			x.put(partID, coords[0]);
			y.put(partID, coords[1]);
			z.put(partID, coords[2]);
			
			// Lock flags are looked up by row index rather than by PartRef, so the ID is mapped to
			// its index first.
			int atomIndex = atomTable.getIDProperty().IDtoIndex(atomRef);
			xLocked.put(partID, atomTable.isCoordLocked(atomIndex, Atoms.Coord.X));
			yLocked.put(partID, atomTable.isCoordLocked(atomIndex, Atoms.Coord.Y));
			zLocked.put(partID, atomTable.isCoordLocked(atomIndex, Atoms.Coord.Z));
		}
	}

	/**
	 * Returns the live map; it is empty until extractData() runs.
	 */
	public TreeMap<QEAtomPartID, String> getAtomicSymbol() {
		return atomicSymbol;
	}

	public TreeMap<QEAtomPartID, Double> getX() {
		return x;
	}

	public TreeMap<QEAtomPartID, Double> getY() {
		return y;
	}

	public TreeMap<QEAtomPartID, Double> getZ() {
		return z;
	}

	public TreeMap<QEAtomPartID,Boolean> getXLocked() {
		return xLocked;
	}

	public TreeMap<QEAtomPartID,Boolean> getYLocked() {
		return yLocked;
	}

	public TreeMap<QEAtomPartID,Boolean> getZLocked() {
		return zLocked;
	}
	
	public Map<QEAtomicData.Order, ArrayList<QEAtomPartID>> getAtomOrder() {
		return atomOrder;
	}

	/**
	 * Orders by descending atomic number: for O (8) against H (1), anum2-anum1 is -7, so O sorts
	 * first. Equal atomic numbers fall back to QEAtomPartID.compareTo. The atoms table is fetched
	 * on every call.
	 */
	@Override
	public int compare(QEAtomPartID o1, QEAtomPartID o2) {
		Atoms atomTable = cs.getAtomsTable();
		PartRef ref1 = o1.getAtomPartRef();
		PartRef ref2 = o2.getAtomPartRef();
		
		int anum1 = atomTable.getAtomicNumber(ref1);
		int anum2 = atomTable.getAtomicNumber(ref2);
		
		if (anum1!=anum2) return anum2-anum1;
		
		return o1.compareTo(o2);
	}
}

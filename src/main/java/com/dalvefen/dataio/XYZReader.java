/*
 * Parses XYZ text into a new chemical sample. The first line gives the atom count, and the second
 * is a comment that may carry an extended-XYZ Lattice entry, which becomes the sample's periodic
 * box. Each following line gives an element symbol and three coordinates, and each atom is added
 * with zero charge. All atoms are then marked selected and bonds are formed from the atoms table.
 * Any failure, including a bad count, a short line or a malformed lattice, surfaces as a
 * CACheException carrying the original message.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XYZReader extends MoleculeReaderAdapter {
	private static final Pattern LATTICE_PATTERN = Pattern.compile("\\bLattice\\s*=\\s*\"([^\"]+)\"");

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		return new ReadFileFilters[]{ReadFileFilters.XYZ};
	}
	
	@Override
	public ChemicalSample read(InputStream inStream, String path, ImportLog importLog) throws CACheException {
		BufferedReader reader = null;
		
		ChemicalSample chemSamp = new ChemicalSample(path, CACheFileType.CSF);
		
		Atoms  atoms = chemSamp.getAtomsTable();
		Bonds bonds = chemSamp.getBondsTable();
		
		atoms.getOrMakeDFlagProperty();
		atoms.getOrMakeProperty("rflag");
		try {
			reader = new BufferedReader(new InputStreamReader(inStream));
			String line = reader.readLine();
			// Leading and trailing spaces are trimmed, but any other text on the count line makes
			// parseInt throw.
			int natoms = Integer.parseInt(line.trim());
			String comment = reader.readLine();
			Matcher m = LATTICE_PATTERN.matcher(comment);
			if (m.find()) {
				MDBox box = getBox(m);
				chemSamp.getMDBoxPart().setBox(box);
			}
			for (int i = 0; i < natoms; i++) {
				line = reader.readLine();
				// Only the first four tokens are read, so any extra columns on an atom line are
				// dropped.
				StringTokenizer st = new StringTokenizer(line);
				String sym = st.nextToken();
				int atomicNumber = PeriodicTable.getAtomicNumber(sym);
				
				double[] xyz = new double[]{
					Util.parseDouble(st.nextToken()),
					Util.parseDouble(st.nextToken()),
					Util.parseDouble(st.nextToken()),
				};
				
				PartRef atomIdx = atoms.addNewPart();
				atoms.setAtomicNumber(atomIdx, atomicNumber);
				atoms.setAtomCharge(atomIdx,0);
				atoms.setAtomXYZ(atomIdx, xyz);
			}
			chemSamp.setAllSelectionFlag(SelFlag.USELECT);
			bonds.formBonds(atoms, 0);

			return chemSamp;
		} catch (Exception e) {
			throw new CACheException(e.getMessage());
		}
	}

	//
    // extended xyz format seems to be:
    // 
    //    -> 24
    //       Lattice="3.935928 0.128551 0.653960 
	// -> 0.128551 4.009036 0.160833      
	// -> 0.653960 0.160833 3.935614" 
	//       Properties=species:S:1:pos:R:3 Time=0.000000
    //
    // that I read by column
	//
	private MDBox getBox(Matcher m) {
		String[] t = m.group(1).trim().split("\\s+");
		if (t.length != 9) {
			throw new IllegalArgumentException(
					"expected exactly 9 Lattice numbers, got " + t.length);
		}
		double[][] h = new double[3][3];
		for (int i = 0; i < 9; i++) {
			// Fills the matrix column by column: tokens 0 to 2 go to h[0][0], h[1][0] and h[2][0],
			// and token 3 goes to h[0][1]. This matches the order in which XYZWriter prints the
			// matrix.
			h[i % 3][i / 3] = Double.parseDouble(t[i]);
		}
		return MDBox.getMDBox(h);
	}
	
}

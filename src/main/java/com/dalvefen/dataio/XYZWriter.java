/*
 * Writes a chemical sample as XYZ text, either to a file or into a string. The output is the atom
 * count, a comment line, then one line per atom with its symbol and x, y, z. When the sample has a
 * periodic box, the comment line carries an extended-XYZ Lattice entry that XYZReader can read
 * back; otherwise it holds the sample name. Both public entry points go through the private stream
 * writer.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XYZWriter extends MoleculeWriterAdapter  {
	private static Logger m_log = LogManager.getLogger(XYZWriter.class);
	
	static int noErr = 0;
	
	public XYZWriter() {
		m_supportedTypes.add(CACheFileType.XYZ);
	}

	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		// A null or empty path only shows an error dialog and logs; the method returns normally
		// without writing or throwing.
		if (path == null || path.length() == 0) {
			String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
			JOptionPane.showMessageDialog(null, 
					msg, com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"), JOptionPane.ERROR_MESSAGE);
			m_log.error("could not save - invalid path");
		}
		else {
			File file = new File(path);
			try (FileOutputStream fos = new FileOutputStream(file)) {
				write(chemicalSample, fos);
			} catch (IOException e) {
				throw new CACheException(e.getMessage());
			}
		}
	}
	
	/**
     * Writes the chemical sample in the extended XYZ format to a string.
     *
     * @param chemicalSample the sample to write
     */
	public String write(ChemicalSample chemicalSample) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		write(chemicalSample, baos);
		// The private writer closes its stream, but closing a ByteArrayOutputStream has no effect,
		// so its bytes are still readable here and are decoded as US-ASCII.
		return baos.toString(Charset.forName("US-ASCII"));
	}
	
	private void write(ChemicalSample chemicalSample, OutputStream os) throws IOException {
		
		// Closing the writer also closes the underlying stream, so callers must not use os
		// afterwards.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os))) {
			Atoms atoms = chemicalSample.getAtomsTable();
			int natoms = atoms.size();
			
			writer.write(""+ natoms);
			writer.newLine();
			
			writer.write(getCommentLine(chemicalSample));
			writer.newLine();
			
			for (int i = 0; i < natoms; i++) {
				PartRef atom = atoms.getPartRef(i);
				String atSym = atoms.getAtomSymbol(atom);
				double[] coords = atoms.getXYZ(atom);
				writer.write(atSym);
				// Coordinates use Double's string form, which ignores locale but switches to
				// scientific notation for magnitudes below 0.001, for example 1.0E-4.
				writer.write(" " + coords[0]);
				writer.write(" " + coords[1]);
				writer.write(" " + coords[2]);
				writer.newLine();
			}
		}
	}

	///
	// extended xyz format seems to be:
	// 
	//  14
	//  Lattice="3.935928 0.128551 0.653960 
	//           0.128551 4.009036 0.160833      
    //           0.653960 0.160833 3.935614" 
	//           Properties=species:S:1:pos:R:3 Time=0.000000
	//--- here is where the atom info starts as ---
	//  Si    1.9883359434    1.9536934982   -0.0009230117
	//  H     0.3597634706    1.9449417718    0.9787440777
	//  H     0.4538841983    0.1977542933   -0.3520679584
	//
	// the comment line must contain Lattice= when the chemical sample has a 3D box.
	///
	private String getCommentLine(ChemicalSample chemicalSample) {
		String comment = null;
		MDBox box = chemicalSample.getMDBox();
		if (box == null) {
			comment = chemicalSample.getCSFName(); 	// just use the chemical sample name
		}
		else {
			// The matrix is printed column by column with six decimals, h[0][0], h[1][0], h[2][0]
			// first, which is the order XYZReader's getBox expects. The double spaces between
			// groups do no harm because the reader splits on any run of whitespace.
			double[][] h = box.getHMatrix();
			// always use "." as decimal separator, whatever the locale
			String lattice = String.format(Locale.US,
					"%f %f %f  %f %f %f  %f %f %f",
					h[0][0],h[1][0],h[2][0],
					h[0][1],h[1][1],h[2][1],
					h[0][2],h[1][2],h[2][2]); 
			comment = String.format("Lattice=\"%s\" Properties=species:S:1:pos:R:3", lattice);
		}
		return comment;
	}

	

}

/*
 * Loads MDL molfile records, in V2000 fixed-column or V3000 token form, into a ChemicalSample, and
 * scans SD files for the names of their data fields. read uses a tokenizer only to find the first
 * non-blank word. It then rewinds to the marked line and hands the stream to MolToCAChe, which
 * stores the three header lines as notes and lets readCTAB pick the V2000 or V3000 parser from the
 * counts line. Each parser returns a Location saying where it stopped, and callers use it to
 * decide whether to skip to a "$$$$" divider or stop. When the hydrogen count field is used, the
 * V2000 path adds hydrogens, resolves aromatic bond codes, encodes wedge and hash bonds as z
 * offsets, and tidies the geometry while keeping each R or S centre.
 */
package com.dalvefen.dataio;

import com.dalvefen.chemistry.BeautifyGeometryEngine;
import com.dalvefen.chemistry.CheckConfigurationEngine;
import com.dalvefen.chemistry.CheckValenceEngine;
import com.dalvefen.chemistry.ChiralEngine;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChiralityType;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Declares no instance fields of its own; every method below works only on its arguments and
 * locals.
 */
public class MDLReader extends MoleculeReaderAdapter {
	private static Logger m_log = LogManager.getLogger(MDLReader.class);

	/**
	 * Used twice: atoms count as a flat layout only while every |z| is below this, and a wedge or
	 * hash bond then moves its second atom by this much along z.
	 */
	private static final double STEREO_THRESHOLD = 1.0;

	/**
	 * Tells callers where parsing stopped: INVALID after a failure or a truncated header, MEND
	 * after an "M  END" line, DIVIDER after a "$$$$" record separator, and EOF when the stream ran
	 * out before either.
	 */
	public enum Location {
		INVALID, MEND, DIVIDER, EOF
	}

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		return new ReadFileFilters[] { ReadFileFilters.MDL };
	}

	/**
	 * Check if the supplied file ext is supported
	 * 
	 * @param path
	 * @return
	 */
	@Override
	public boolean canRead(String path) {

		// A supported extension is not enough: the path is rejected whenever isContentMEMolType
		// reports true for it.
		if (super.supportsExtension(path))
			return !isContentMEMolType(path);
		return false;
	}

	/**
	 * read a MDL type molfile, load atoms and bonds
	 * 
	 * @return a ChemicalSample object
	 * @throws CACheException if reading fails
	 */
	@Override
	public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException {

		ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.MDL);
		chemicalSample.setPath(chemicalSample.getPath());
		try {

			// cache the input stream
			InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
			// The tokenizer below reads through this buffered reader, so characters it consumes
			// can be rewound with reset.
			BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);
			// Marks the start of input, so the first reset at a word token goes back to the very
			// first line.
			bufferedReader.mark(256);
			bufferedReader.reset();
			// The tokenizer only locates the first line holding a word; the extra word characters
			// keep that punctuation inside a word token, and line ends come back as tokens that
			// the default branch skips.
			StreamTokenizer st = new StreamTokenizer(bufferedReader);
			st.eolIsSignificant(true);
			st.wordChars('_', '_');
			st.wordChars('~', '~');
			st.wordChars('/', '/');
			st.wordChars(':', ':');
			st.wordChars('#', '#');
			st.wordChars('@', '@');
			st.wordChars('<', '<');
			st.wordChars('>', '>');
			st.wordChars('(', '(');
			st.wordChars(')', ')');
			st.wordChars('*', '*');

			// With no writer registered for this path, the CSF suffix is appended to the sample
			// path; otherwise the file type stays MDL.
			if (InstalledFormats.getMoleculeWriter(path) != null) {
				chemicalSample.setFileType(CACheFileType.MDL);
			} else {
				String newPath = chemicalSample.getPath();
				newPath += CACheFileType.CSFsuffix;
				chemicalSample.setPath(newPath);
			}

			boolean done = false;
			boolean contentFound = false;
			// Only a word token starts a record; number tokens, line ends and others fall to the
			// default branch and are skipped.
			while (!done) {
				switch (st.nextToken()) {
				case StreamTokenizer.TT_EOF:
					if (!contentFound) {
						// Input with no word token at all ends here, and the catch below wraps
						// this error in CACheException.
						throw new IOException("Invalid or empty content");
					}
					done = true;
					break;
				case StreamTokenizer.TT_WORD: {
					String name = st.sval;

					// Rewinds past what the tokenizer consumed to the last mark, then marks again
					// so MolToCAChe can rewind once more.
					bufferedReader.reset();
					int numCreated = 0;
					bufferedReader.mark(1024);
					String aName = bufferedReader.readLine();
					// A null line means the stream ended at the mark, so the loop asks the
					// tokenizer again, which then reaches end of input.
					if (aName == null) {
						continue;
					}
					aName = aName.trim();
					if (aName.length() > 0) {
						aName = Util.cleanupFileNameString(aName);
					} else {
						aName = "sample" + Integer.toString(numCreated++);
					}
					chemicalSample.clearAllSelectionFlag(SelFlag.USELECT);
					// MolToCAChe resets to the mark set above, so the line just read into aName is
					// read a second time there as the first header line.
					Location location = MolToCAChe(chemicalSample, bufferedReader, name);
					chemicalSample.validateNumberOfRows();

					chemicalSample.getConnectorsTable().debugClean();
					chemicalSample.selectAll();
					contentFound = true;
					// After a failed record the loop returns to the tokenizer and looks for the
					// next word.
					if (location == Location.INVALID) {
						continue;
					}
					// After "M  END" the rest of an SD record is skipped up to the "$$$$" divider.
					// If no divider turns up before ready() reports no buffered input, the loop
					// returns to the tokenizer, which normally reaches end of input.
					if (location == Location.MEND) {
						boolean foundSDFeom = false;
						while (bufferedReader.ready()) {
							String inbuff = bufferedReader.readLine();
							if (inbuff == null) {
								break;
							}

							if (inbuff.length() > 3 && inbuff.substring(0, 4).equals("$$$$")) {
								foundSDFeom = true;
								break;
							}
						}
						if (!foundSDFeom) {
							continue;
						}
					}

					// at this point if it is a SDfile we have already passed the
					// '$$$$' line
					name = "";
					// Reached after a divider, after end of file, or after "M  END" followed by
					// "$$$$", so read loads one record and leaves later SD records unread.
					done = true;

				}
					break;

				default:
					break;
				}
			}// end while
		}

		catch (Exception e) {
			// Any failure, including the empty-content IOException above, reaches callers as
			// CACheException.
			throw new CACheException(e);
		}

		return chemicalSample;
	}

	/**
	 * add records from a mol file to a ChemicalSample object
	 * 
	 * @param chemicalSample
	 * @param bufferedReader
	 */
	public Location MolToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader, String strippedFirstToken) {
		String inbuf = null;
		int lineCount = 0;
		try {

			// Each of the three header lines becomes one notes row, whose comment is the trimmed
			// line and whose source is the fixed MDL label.
			SamplePart notes = chemicalSample.getOrMakeSamplePart(DataDictionary.NOTESID);
			StringProperty comment = (StringProperty) notes.getOrMakeProperty("comment");
			StringProperty source = (StringProperty) notes.getOrMakeProperty("note_source");
			String mdlSource = "MDL .mol";

			try {
				// Rewinds to the mark set by read. An IOException here is ignored, and reading
				// goes on from the current position.
				bufferedReader.reset();
			} catch (IOException e) {
			}
			inbuf = bufferedReader.readLine();
			// A record cut short within its three header lines yields INVALID before any atoms are
			// touched.
			if (inbuf == null) {
				return Location.INVALID;
			}
			lineCount++;

			PartRef partRef = notes.addNewPart();
			comment.put(partRef, inbuf.trim());
			source.put(partRef, mdlSource);

			inbuf = bufferedReader.readLine();
			if (inbuf == null) {
				return Location.INVALID;
			}
			lineCount++;

			partRef = notes.addNewPart();
			comment.put(partRef, inbuf.trim());
			source.put(partRef, mdlSource);

			inbuf = bufferedReader.readLine();
			if (inbuf == null) {
				return Location.INVALID;
			}
			lineCount++;

			partRef = notes.addNewPart();
			comment.put(partRef, inbuf.trim());
			source.put(partRef, mdlSource);
		} catch (IOException e) {
			// An IOException while reading the header is only printed; parsing still goes on to
			// the counts line.
			e.printStackTrace();
		}

		catch (Exception e) {
			m_log.error("Error reading sample:");

			m_log.error(lineCount + ": " + inbuf);
			e.printStackTrace();

			return Location.INVALID;

		}

		// The next line in the stream must be the counts line, which readCTAB reads.
		Location rc = readCTAB(chemicalSample, bufferedReader);

		return rc;
	}

	/**
	 * Handle reading a MOL or SDF file
	 * 
	 * @param sample
	 * @param bufferedReader
	 * @return
	 */

	private Location readCTAB(ChemicalSample sample, BufferedReader bufferedReader) {

		Location location = Location.INVALID;
		try {

			String inbuf = bufferedReader.readLine();
			// The counts line decides the format: any occurrence of "V3000" selects the token
			// parser, and anything else is read as fixed-column V2000 using this line's counts.
			if (inbuf.contains("V3000")) {
				// V3000 version
				location = readV3000(sample, bufferedReader);
			} else {
				// V2000
				location = readV2000(sample, bufferedReader, inbuf);
			}
		} catch (IOException ioe) {
			// I/O failures from either parser reach the caller as CACheException.
			throw new CACheException(ioe);
		}
		return location;
	}

	/**
	 * Parse sdv V2000 file
	 * 
	 * @param chemicalSample
	 * @param bufferedReader
	 * @param countsLine
	 * @return
	 */
	private Location readV2000(ChemicalSample chemicalSample, BufferedReader bufferedReader, String countsLine) {

		Location location = Location.INVALID;

		String inbuf = null;
		Atoms atoms = chemicalSample.getAtomsTable();
		StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		IntProperty hCountProperty = (IntProperty) atoms.getOrMakeProperty("hCount");
		NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyzProperty = atoms.getXYZProperty();
		IDSampleProperty atomIDProperty = atoms.getIDProperty();
		DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
		HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");

		double[] coords = new double[3];

		// first line read the atom and bond counts...
		int lineCount = 0;
		int numAtoms = 0;
		int numBonds = 0;
		// Counts sit in fixed three-character columns. For "  6  6  0  0..." numAtoms is 6 and
		// numBonds is 6; a line too short for a column leaves that count at 0.
		if (countsLine.length() > 2) {
			String aaa = countsLine.substring(0, 3).trim();
			numAtoms = Integer.parseInt(aaa);
		}

		if (countsLine.length() > 5) {
			String bbb = countsLine.substring(3, 6).trim();
			numBonds = Integer.parseInt(bbb);
		}

		// this helps us to read multiple .mol (v2000) files...
		int startingNumAtoms = atoms.size();

		// Cleared as soon as one atom has |z| of 1.0 or more; only a flat layout gets wedge and
		// hash codes turned into z offsets.
		boolean stereoAllowed = true;

		try {
			for (int i = startingNumAtoms; i < numAtoms + startingNumAtoms; i++) {

				inbuf = bufferedReader.readLine();
				lineCount++;
				// Padding to 80 columns keeps the fixed-column substrings below from throwing on
				// short lines; absent trailing fields then read as blank.
				if (inbuf.length() < 80) {
					inbuf = inbuf
							+ "                                                                                    "
									.substring(0, 80 - inbuf.length());
				}
				// Columns: x at 0-9, y at 10-19, z at 20-29, element symbol at 31-33, charge code
				// at 36-38 and hydrogen count at 43-44.
				String xxx = inbuf.substring(0, 10).trim();
				String yyy = inbuf.substring(10, 20).trim();
				String zzz = inbuf.substring(20, 30).trim();
				coords[0] = Util.parseDouble(xxx);
				coords[1] = Util.parseDouble(yyy);
				coords[2] = Util.parseDouble(zzz);

				stereoAllowed &= Math.abs(coords[2]) < STEREO_THRESHOLD;

				String aaa = inbuf.substring(31, 34);
				String atomicSymbol = aaa.trim();
				int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

				String ccc = inbuf.substring(36, 39).trim();
				int chargeField = 0;
				if (ccc.length() > 0) {
					chargeField = Integer.parseInt(ccc);
				}
				int charge = 0;
				// The charge code counts down from +3: code 1 is +3, 3 is +1, 5 is -1 and 7 is -3.
				// Code 4 and any code outside 0 to 7 give charge 0.
				switch (chargeField) {
				case 0:
					charge = 0;
					break;
				case 1:
					charge = 3;
					break;
				case 2:
					charge = 2;
					break;
				case 3:
					charge = 1;
					break;
				case 4:
					charge = 0;
					break;
				case 5:
					charge = -1;
					break;
				case 6:
					charge = -2;
					break;
				case 7:
					charge = -3;
					break;
				}

				// A field of 3 gives hCount 2, so two hydrogens are added once the bonds are read;
				// a blank or 0 field adds none.
				int hCountField = 0;
				String hhh = inbuf.substring(43, 45).trim();
				if (hhh.length() > 0) {
					hCountField = Integer.parseInt(hhh);
				}

				int hCount = 0;

				// hydrogen count field: 0 means unspecified, otherwise
				// the number of H's +1
				switch (hCountField) {
				case 0:
					hCount = 0;
					break;
				default:
					hCount = hCountField - 1;
					break;
				}
				// Atom IDs are one-based and follow the atoms already in the table; the data row
				// is then addressed through the index that this ID maps to.
				PartRef atomPartRef = atoms.addNewPart(i + 1);
				int atomIndex = atomIDProperty.IDtoIndex(atomPartRef);
				sym.put(atomIndex, atomicSymbol);
				anum.set(atomIndex, atomicNumber);
				NameID hybrid = AtomHybrid.SP3_Hybrid;
				// Elements with an atomic number below 5 get the S hybrid; all others start as
				// SP3.
				if (atomicNumber < 5) {
					hybrid = AtomHybrid.S_Hybrid;
				}
				hybridization.set(atomIndex, hybrid);
				xyzProperty.setXYZ(atomIndex, coords);
				chrg.set(atomIndex, charge);
				hCountProperty.set(atomIndex, hCount);
				// Each new atom is marked valid and gets USELECT, the flag that read cleared
				// before this record.
				dFlagProperty.setValid(atomIndex, true);
				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
				rflagProperty.set(atomIndex, 0x5010);
			}
		} catch (IOException e) {
			// An I/O error is only printed and bond reading still goes ahead. Any other failure,
			// such as a field that does not parse, is logged with the offending line and aborts
			// with CACheException.
			e.printStackTrace();
		}

		catch (Exception ee) {
			m_log.error("Read atom failed", ee);

			System.out.println("Error reading atoms:");
			System.out.println(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		// read bond information
		try {
			Bonds bonds = chemicalSample.getBondsTable();
			DFlagProperty bondDFlagProperty = bonds.getDFlagProperty();
			IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
			Connectors connectors = chemicalSample.getConnectorsTable();
			IntProperty chrgProperty = atoms.getChrgProperty();
			IntProperty anumProperty = atoms.getAnumProperty();
			// Set when any bond has code 4 or 5, so the Kekule fixup runs once after all bonds
			// exist.
			boolean kekuleFixUpRequired = false;
			for (int i = 0; i < numBonds; i++) {

				inbuf = bufferedReader.readLine();
				lineCount++;
				if (inbuf.length() < 80) {
					inbuf = StringUtils.rightPad(inbuf, 80, ' ');
				}

				// Bond columns: first atom at 0-2, second atom at 3-5, type at 6-8 and stereo at
				// 9-11. Atom numbers are shifted by startingNumAtoms to match the IDs given above.
				String atom111 = inbuf.substring(0, 3).trim();
				String atom222 = inbuf.substring(3, 6).trim();
				String ttt = inbuf.substring(6, 9).trim();
				String sss = inbuf.substring(9, 12).trim();

				NameID bondType = BondType.Single;
				int aromaticType = 0;

				PartRef atom1 = PartRef.getPartRef(DataDictionary.ATOMID, Integer.parseInt(atom111) + startingNumAtoms);
				PartRef atom2 = PartRef.getPartRef(DataDictionary.ATOMID, Integer.parseInt(atom222) + startingNumAtoms);
				try {
					// Codes 6 and 7 set the aromatic flag and fall through to single and double.
					// Code 8 reads as single and 0 as weak; unknown codes are logged and stay
					// single.
					switch (Integer.parseInt(ttt)) {
					case 0:
						bondType = BondType.Weak;
						break;
					case 6:
						aromaticType = 1;
					case 1:
					case 8:
						bondType = BondType.Single;
						break;
					case 7:
						aromaticType = 1;
					case 2:
						bondType = BondType.Double;
						break;
					case 3:
						bondType = BondType.Triple;
						break;
					case 4:
					case 5:

						// Codes 4 and 5 are settled per bond, checking atom1 first. If an atom's
						// atomic number minus its charge is 8, 16, 34, 52, 84 or 7, 15, 33, 51,
						// 83, the bond is forced to Single; anum 7 with charge 0 gives 7 and a
						// single bond. Only when neither atom matches does
						// getAlternatingSingleDouble choose, using the bonds already made.
						aromaticType = 1;
						kekuleFixUpRequired = true;

						// anum is an integer count
						int electronCount1 = anumProperty.getAsInt(atom1) - chrgProperty.getAsInt(atom1);
						if (electronCount1 == 8 || electronCount1 == 16 || electronCount1 == 34 || electronCount1 == 52
								|| electronCount1 == 84) {
							// this atom after fixup must have a double bond...
							bondType = BondType.Single;
							break;
						}

						if (electronCount1 == 7 || electronCount1 == 15 || electronCount1 == 33 || electronCount1 == 51
								|| electronCount1 == 83) {
							// this atom after fixup must *not* have a double
							// bond...
							bondType = BondType.Single;
							break;
						}

						// anum is an integer count
						int electronCount2 = anumProperty.getAsInt(atom2) - chrgProperty.getAsInt(atom2);
						if (electronCount2 == 8 || electronCount2 == 16 || electronCount2 == 34 || electronCount2 == 52
								|| electronCount2 == 84) {
							// this atom after fixup must have a double bond...
							bondType = BondType.Single;
							break;
						}

						if (electronCount2 == 7 || electronCount2 == 15 || electronCount2 == 33 || electronCount2 == 51
								|| electronCount2 == 83) {
							// this atom after fixup must *not* have a double
							// bond...
							bondType = BondType.Single;
							break;
						}

						// ok, so at this point the atoms do not have enough
						// info to
						// determine if this should be a single or double bond,
						// so alternate single and double bonds.
						bondType = bonds.getAlternatingSingleDouble(connectors, atom1, atom2);
						break;
					default:
						m_log.error("invalid bond type number (" + ttt + ") in line " + lineCount + ":" + inbuf);
						break;
					}
					// Stereo applies only while stereoAllowed holds: code 1 lifts the second atom
					// by 1.0 along z and code 6 lowers it by 1.0, so an atom at z 0.0 ends at 1.0
					// or -1.0. Other stereo codes are ignored.
					if (sss.equals("1") && stereoAllowed) { // wedge
						double[] xyz = xyzProperty.getAsDoubles(atom2);
						xyz[2] += STEREO_THRESHOLD;
						xyzProperty.set(atom2, xyz);
					} else if (sss.equals("6") && stereoAllowed) { // hash
						double[] xyz = xyzProperty.getAsDoubles(atom2);
						xyz[2] -= STEREO_THRESHOLD;
						xyzProperty.set(atom2, xyz);
					}

				} catch (NumberFormatException e) {
					// A non-numeric type field is only printed; the bond below is still made as
					// Single, with no aromatic flag or stereo.
					e.printStackTrace();
				}
				PartRef bondPartRef = chemicalSample.bondAtoms(atom1, atom2, bondType);
				aromaticProperty.set(bondPartRef, aromaticType);
				bondDFlagProperty.setSelectionFlag(bondPartRef, SelFlag.USELECT);
			}

			boolean addedHydrogens = false;
			// n is taken before any hydrogens are added, so new hydrogen atoms are never visited.
			// Each hydrogen is placed 1.0 along x from its parent atom and joined to it by a
			// single bond.
			int n = atoms.size();
			for (int i = 0; i < n; i++) {
				int hCount = hCountProperty.getAsInt(i);
				if (hCount > 0) {
					PartRef atomPartRef = atomIDProperty.getPartRef(i);

					for (int j = 0; j < hCount; j++) {
						coords = xyzProperty.getAsDoubles(i);
						coords[0] += 1.0;
						PartRef newH = atoms.addAtom(1, coords, null, 0, AtomHybrid.S_Hybrid);
						chemicalSample.bondAtoms(atomPartRef, newH, BondType.Single);
						dFlagProperty.setSelectionFlag(newH, SelFlag.USELECT);
					}
					addedHydrogens = true;
				}
			}

			// Runs only after all bonds and hydrogens exist; the aromatic flags then drive the
			// single and double pattern.
			if (kekuleFixUpRequired) {
				bonds.fixupKekuleStructure();
				bonds.setAlternatingSingleDoubleFromAromaticProperty(null, null);
			}
			// Chirality is computed once here, and the block below reuses the same engine to
			// recompute it after the geometry changes.
			ChiralEngine chiralEngine = new ChiralEngine(chemicalSample);
			chiralEngine.chiralCenters();

			if (addedHydrogens) {

				// save aromaticity
				int bondSize = bonds.size();
				int[] aromaticity = new int[bondSize];
				for (int i = 0; i < bondSize; i++) {
					aromaticity[i] = aromaticProperty.getAsInt(i);
				}

				// TSELECT1 marks exactly the atoms that had hydrogens added, and the valence,
				// configuration and geometry engines work on that selection.
				dFlagProperty.clearAllSelectionFlag(SelFlag.TSELECT1);
				for (int i = 0; i < n; i++) {
					int hCount = hCountProperty.getAsInt(i);
					if (hCount > 0) {
						dFlagProperty.setSelectionFlag(i, SelFlag.TSELECT1);
					}
				}
				// lone pairs first, so that they count in the configuration
				new CheckValenceEngine().checkOrbitals(chemicalSample, SelFlag.TSELECT1, SelFlag.TSELECT2, SelFlag.TSELECT3, true, false);
				CheckConfigurationEngine checkConfigurationEngine = new CheckConfigurationEngine();
				checkConfigurationEngine.checkConfiguration(chemicalSample, SelFlag.TSELECT1, true);

				// restore aromaticity
				for (int i = 0; i < bondSize; i++) {
					aromaticProperty.set(i, aromaticity[i]);
				}

				// Records the R or S label of each atom from getSelectedPartRefs, so a label
				// changed by beautifyGeometry can be detected afterwards.
				Map<PartRef, Character> chiralCenters = new HashMap<>();
				NameProperty chiralityProperty = (NameProperty) atoms.getOrMakeProperty("chirality");
				for (PartRef atom : atoms.getSelectedPartRefs()) {
					NameID chiralityNameID = chiralityProperty.getNameID(atom);
					char chirality = ChiralityType.getChiralityAsChar(chiralityNameID);
					if (chirality == 'R' || chirality == 'S') {
						chiralCenters.put(atom, chirality); // Save the initial
															// chirality
					}
				}

				BeautifyGeometryEngine beautifyGeometryEngine = new BeautifyGeometryEngine();
				beautifyGeometryEngine.beautifyGeometry(chemicalSample, SelFlag.TSELECT1, SelFlag.TSELECT2, 1, true,
						true, true); // run geometry change

				chiralEngine.chiralCenters(); // recompute chirality

				chemicalSample.clearAllSelectionFlag(SelFlag.TSELECT3);

				boolean inverted = false;

				// Any centre whose label differs after the geometry change is marked TSELECT3 for
				// inversion.
				for (PartRef atom : chiralCenters.keySet()) {
					char oldChirality = chiralCenters.get(atom);
					NameID chiralityNameID = chiralityProperty.getNameID(atom);
					char newChirality = ChiralityType.getChiralityAsChar(chiralityNameID);
					if (oldChirality != newChirality) {
						chemicalSample.selectPartRef(atom, SelFlag.TSELECT3.getSelFlag());
						inverted = true;
					}
				}

				// invertChiral acts on the marked centres. The sample is then flagged modified and
				// chirality is recomputed, so the stored labels match the new geometry.
				if (inverted) {
					// Configuration change...
					chiralEngine.invertChiral(SelFlag.TSELECT3, SelFlag.TSELECT2);
					chemicalSample.clearAllSelectionFlag(SelFlag.TSELECT3);

					// update the engines cache
					chemicalSample.setIsModified(true);
					chiralEngine.chiralCenters();

					// invalidate the atom view label cache
					chemicalSample.getAtomViewTable().destroyLabelCache();

				}

			}

		} catch (IOException e) {
			// As in the atom block, an IOException is only printed, while any other failure is
			// logged with the line and thrown as CACheException.
			e.printStackTrace();
		}

		catch (Exception e) {
			m_log.error("Error reading bonds:");
			m_log.error(e);
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(e.toString());
		}

		// now, finish reading properties up to a Divider or EOF...
		try {
			boolean done = false;

			// Reads the rest of the record: null gives EOF, "$$$$" gives DIVIDER and "M  END"
			// gives MEND. Every other line is skipped unless it is "M  CHG".
			while (!done) {
				inbuf = bufferedReader.readLine();
				if (inbuf == null) {
					location = Location.EOF;
					return location;
				}

				if (inbuf.startsWith("$$$$")) {
					location = Location.DIVIDER;
					return location;
				}
				if (inbuf.length() > 5) {
					String tag = inbuf.substring(0, 6);
					if (tag.startsWith("M  END")) {
						location = Location.MEND;
						done = true;
						return location;
					}

					if (tag.startsWith("M  CHG")) {
						// For "M  CHG  2   1  -1   3   1" the count 2 sits at columns 6-8,
						// followed by 8-column entries. Entry 0 reads atom 1 from 10-12 and charge
						// -1 from 14-16, and entry 1 reads atom 3 from 18-20 and charge 1 from
						// 22-24. Each charge goes to index atom number minus one, replacing the
						// atom-block value.
						int numEntries = Integer.parseInt(inbuf.substring(6, 9).trim());

						for (int i = 0; i < numEntries; i++) {
							String s = inbuf.substring(10 + i * 8, 13 + i * 8).trim();
							int atomIDnumber = Integer.parseInt(s);
							s = inbuf.substring(14 + i * 8, 17 + i * 8).trim();
							int charge = Integer.parseInt(s);
							chrg.set(atomIDnumber - 1, charge);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		catch (Exception e) {
			// A malformed property line is only printed; location is still INVALID, and that is
			// what the method returns.
			System.out.println("Error reading properties:");
			System.out.println(e);
			System.out.println();

			System.out.println(lineCount + ": " + inbuf);
			e.printStackTrace();
		}

		return location;

	}

	/**
	 * Read V30 mol file
	 * 
	 * @param sample
	 * @param bufferedReader
	 * @return
	 * @throws IOException
	 */
	private static Location readV3000(ChemicalSample sample, BufferedReader bufferedReader) throws IOException {

		Location location = Location.INVALID;
		// Lines are split on whitespace, so the "M  V30" prefix becomes tokens 0 and 1 and the
		// data starts at token 2.
		String line = bufferedReader.readLine();

		// Start of the CTAB
		if (!line.contains("BEGIN CTAB")) {
			throw new IOException(String.format("BEGIN CTAB expected '%s'", line));
		}

		// For "M  V30 COUNTS 6 6 0 0 0", tokens 3 and 4 give 6 atoms and 6 bonds; any other layout
		// throws.
		line = bufferedReader.readLine();
		String[] countTokens = line.split("\\s+");
		int numAtoms = 0;
		int numBonds = 0;
		if (countTokens[2].toUpperCase().equals("COUNTS")) {
			numAtoms = Integer.parseInt(countTokens[3]);
			numBonds = Integer.parseInt(countTokens[4]);
		} else {
			throw new IOException(String.format("Unexpected format of COUNTS line '%s'", line));
		}

		// Start of the atom block
		line = bufferedReader.readLine();
		if (!line.contains("BEGIN ATOM")) {
			throw new IOException(String.format("BEGIN ATOM expected '%s'", line));
		}

		// Atoms
		for (int i = 0; i < numAtoms; i++) {
			line = bufferedReader.readLine();
			String[] atomTokens = line.split("\\s+");
			if (atomTokens[1].toUpperCase().equals("V30")) {
				// For "M  V30 1 C 0.0 1.4 0.0 0", token 3 is the symbol and tokens 4 to 6 are the
				// coordinates. The index token is ignored and atoms are appended in line order. An
				// atomic number below 1 throws, and no charge or hydrogen count is read here.
				int anum = PeriodicTable.getAtomicNumber(atomTokens[3]);
				if (anum < 1)
					throw new IOException(String
							.format("Cannot recognize atom %s, try another sample or ask the developer for harder work.", atomTokens[3]));

				double[] coords = new double[] { Double.parseDouble(atomTokens[4]), Double.parseDouble(atomTokens[5]),
						Double.parseDouble(atomTokens[6]) };
				sample.getAtomsTable().addAtom(anum, coords, null, 0, AtomHybrid.Unknown_Hybrid);
			} else {
				throw new IOException(String.format("Unexpected format of atom line '%s'", line));
			}
		}

		// End of the atom block
		line = bufferedReader.readLine();
		if (!line.contains("END ATOM")) {
			throw new IOException(String.format("END ATOM expected '%s'", line));
		}

		// Start of the bond block
		line = bufferedReader.readLine();
		// A record with zero bonds may omit the bond block; the line just read is then the one
		// checked for END CTAB below.
		boolean hasBondBlock = line.contains("BEGIN BOND");
		if (numBonds > 0 && !hasBondBlock) {
			throw new IOException(String.format("BEGIN BOND expected '%s'", line));
		}

		// Bonds
		for (int i = 0; i < numBonds; i++) {
			line = bufferedReader.readLine();
			String[] bondTokens = line.split("\\s+");
			if (bondTokens[1].toUpperCase().equals("V30")) {
				// For "M  V30 1 2 1 2", token 3 gives order 2, a double bond between atoms 1 and
				// 2. Orders 1 and 8 give single, 2 double and 3 triple; any other order, aromatic
				// 4 included, throws.
				int bondOrder = Integer.parseInt(bondTokens[3]);
				NameID bondType = BondType.Single;
				switch (bondOrder) {
				case 1:
				case 8:
					bondType = BondType.Single;
					break;

				case 2:
					bondType = BondType.Double;
					break;

				case 3:
					bondType = BondType.Triple;
					break;

				default:
					throw new IOException(String.format("Bond type %d is not supported, try another sample", bondOrder));
				}
				int atom1Index = Integer.parseInt(bondTokens[4]);
				int atom2Index = Integer.parseInt(bondTokens[5]);
				// V3000 atom numbers are one-based and are turned into table positions by
				// subtracting one.
				PartRef atom1Ref = sample.getAtomsTable().getPartRef(atom1Index - 1);
				PartRef atom2Ref = sample.getAtomsTable().getPartRef(atom2Index - 1);
				sample.bondAtoms(atom1Ref, atom2Ref, bondType);
			} else {
				throw new IOException(String.format("Unexpected format of bond line '%s'", line));
			}
		}

		// End of the bond block
		if (hasBondBlock) {
			line = bufferedReader.readLine();
			if (numBonds > 0 && !line.contains("END BOND")) {
				throw new IOException(String.format("END BOND expected '%s'", line));
			}

			line = bufferedReader.readLine();
		}

		// Check for the end of CTAB
		if (line.contains("END CTAB")) {
			line = bufferedReader.readLine();
			if (line.endsWith(" END")) {
				location = Location.MEND;
			} else {
				throw new CACheException(String.format("Unexpected line '%s'", line));
			}
		} else {
			throw new CACheException(String.format("Unexpected line '%s'", line));
		}

		return location;
	}

	/**
	 * In case of SDF file, extracts all data field names.
	 * 
	 * @param f
	 * @param dataFields
	 * @throws IOException
	 */
	public static void getListOfDataFieldsFromSDF(File f, HashMap<String, SDFField> dataFields) throws IOException {
		ChemicalSample chemicalSample = null;
		// Scans records in order and records each data item name once, with a sample value, a type
		// and the position in which it was first seen. Each record's structure is parsed into a
		// new sample that is dropped at the end of that record.
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f), 4000);) {
			boolean moreSDF = true;
			int numMolsProcessed = 0;
			int fieldIndex = 1;

			while (moreSDF) {
				bufferedReader.mark(1024);
				String aName = bufferedReader.readLine();
				if (aName == null) // no more SDF entries
				{
					return;
				}

				aName = aName.trim();
				numMolsProcessed++;
				// The first record's name line is stored as "MOL name" with type 1 and position 1;
				// an empty name gets a placeholder instead.
				if (numMolsProcessed == 1) // save SDF name as MOL name
				{
					if (StringUtils.isEmpty(aName)) {
						aName = "Sample_nnnnn";
					}
					dataFields.put("MOL name", new SDFField("MOL name", aName, 1, fieldIndex));
					fieldIndex++;
				}

				aName = f.getParent() + Util.FILE_SEPARATOR + "SDFscannerTemporaryCsf" + CACheFileType.CSFsuffix;
				chemicalSample = new ChemicalSample(aName, CACheFileType.CSF);

				Location sdfLocation = MoleculeIO.readMDLfile(chemicalSample, bufferedReader, null);

				// INVALID or EOF from the record parser ends the scan; DIVIDER moves straight on
				// to the next record.
				if (sdfLocation == Location.INVALID) {
					return;
				}

				if (sdfLocation == Location.EOF) {
					return;
				}

				if (sdfLocation == Location.MEND) {
					while (bufferedReader.ready()) { // we are now past the
														// chemical content
														// portion of the SDF or
														// mol file, read
														// properties
						String inbuff = bufferedReader.readLine();
						if (inbuff == null) {
							moreSDF = false;
							break;
						}

						if (inbuff.length() > 3 && inbuff.substring(0, 4).equals("$$$$")) // complete
																							// repeating
																							// section
						{
							sdfLocation = Location.DIVIDER;
							break;
						}

						// A data header "> <MW>" yields the name "MW", taken from between the
						// first '<' and the next '>'; the line after the header holds the value.
						if (inbuff.startsWith(">")) {
							int locationOfLesserThan = inbuff.indexOf('<');
							int locationOfGreaterThan = inbuff.indexOf('>', locationOfLesserThan);
							String dataFieldName = inbuff.substring(locationOfLesserThan + 1, locationOfGreaterThan);
							inbuff = bufferedReader.readLine();
							if (inbuff != null) {
								inbuff = inbuff.trim();

								if (inbuff.equals("blank")) // treat "blank" as empty
								{
									inbuff = "";
								}
								// If the value line is itself a header, the field is recorded as
								// empty, type 0, unless its name is already known.
								if (inbuff.startsWith(">")) { // next line is a dataField name
									if (dataFields.containsKey(dataFieldName)) {
										continue;
									}

									dataFields.put(dataFieldName, new SDFField(dataFieldName, "", 0, fieldIndex));
									fieldIndex++;
									continue;
								}

								// data type: 0 = empty, 1 = text, 3 = number
								int dataType;
								// A value that Util.parseDouble accepts is a number; any other
								// non-empty value is text.
								if (!StringUtils.isEmpty(inbuff)) {
									try {
										Util.parseDouble(inbuff);
										dataType = 3;
									} catch (NumberFormatException x) {
										dataType = 1;
									}
								} else {
									dataType = 0; // "blank"
								}

								// An empty field takes the first non-empty type and value seen,
								// and a number field becomes text when a text value appears; text
								// never changes back. "MW" seen as "180.2" and later as "n/a" ends
								// as type 1 with value "n/a".
								if (dataFields.containsKey(dataFieldName)) {
									SDFField field = dataFields.get(dataFieldName);
									if (field.dataType == 0) {
										field.dataType = dataType;
										field.value = inbuff;
									} else if (field.dataType == 3 && dataType == 1) {
										field.dataType = 1;
										field.value = inbuff;
									}

								} else {
									dataFields.put(dataFieldName, new SDFField(dataFieldName, inbuff, dataType, fieldIndex));
									fieldIndex++;
								}

								// The line after each value is read and dropped.
								inbuff = bufferedReader.readLine().trim();
							}
						}
					}
				}
				chemicalSample = null;
				// exit after processed 50 SDfile BLOCKs, all fields should be
				// determined
				if (numMolsProcessed > 50) {
					// The counter is checked after it is incremented, so at most 51 records are
					// scanned.
					moreSDF = false;
				}
			}
		}
	}

}

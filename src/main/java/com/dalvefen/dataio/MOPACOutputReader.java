/*
 * Imports MOPAC output text into a ChemicalSample. read scans tokens for a run of asterisks, hands
 * the rest of the stream to mogToCAChe, and then renames the sample with the CSF suffix.
 * mogToCAChe looks for the final heat of formation, then getStructure walks the lines after it (or
 * the whole text if it is absent), sending each recognised heading either to parseAtoms, which
 * picks a table reader by CoordFormat, or to readCharges. Instance fields carry state across these
 * calls: atomsParsed limits each pass to the first coordinate table, noXYZ allows internal
 * coordinates, and lineCount numbers lines for error logs. If a pass finds no atoms, the text is
 * read once more with internal coordinates allowed.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps per-read state in instance fields that mogToCAChe resets at its start, so one instance
 * reads one stream at a time.
 */
public class MOPACOutputReader extends MoleculeReaderAdapter {

	private static Logger m_log = LogManager.getLogger(MOPACOutputReader.class);

	/**
	 * Each value selects one table reader in parseAtoms; PDB_CARTESIAN and LOCALSCF_CARTESIAN
	 * share readAtomsPDBformat.
	 */
	private enum CoordFormat {
		INTERNAL, REGULAR_CARTESIAN, SIMPLE_CARTESIAN, PDB_CARTESIAN, LOCALSCF_CARTESIAN
	}

	/**
	 * Header of a Cartesian table: two Angstrom columns after NUMBER and SYMBOL. It is tested with
	 * matches(), so it must cover the whole line.
	 */
	private final static Pattern MOG_ATOMS_PATTERN_CARTESIAN = Pattern
			.compile("^\\s*NUMBER\\s+SYMBOL\\s+\\(ANGSTROMS\\)\\s+\\(ANGSTROMS\\).*$");
	/**
	 * Header of an internal-coordinate table, one Angstrom and two degree columns. getStructure
	 * acts on it only while noXYZ is set.
	 */
	private final static Pattern MOG_ATOMS_PATTERN_INTERNAL = Pattern
			.compile("^\\s*NUMBER\\s+SYMBOL\\s+\\(ANGSTROMS\\)\\s+\\(DEGREES\\)\\s+\\(DEGREES\\).*$");
	/**
	 * Set when a line contains " NOXYZ ", or forced for the retry pass in mogToCAChe; only then
	 * are internal-coordinate tables read.
	 */
	private boolean noXYZ;
	/**
	 * Once true, parseAtoms ignores further coordinate tables, so each pass keeps only the first
	 * table it meets.
	 */
	private boolean atomsParsed;
	static int noErr = 0;
	/**
	 * Counts lines read by the table readers, for their error messages; mogToCAChe and
	 * getStructure count in locals of the same name instead.
	 */
	int lineCount = 0;
	/**
	 * Atom count when the latest table reader started; readAtomsPDBformat compares against it to
	 * know whether it has added an atom yet.
	 */
	int startingNumAtoms;
	HashMap residueNameAndChainMap;

	SamplePart notes;
	StringProperty comment;
	StringProperty source;
	String mogSource;

	@Override
	public ChemicalSample read(InputStream inStream, String path, ImportLog importLog) throws CACheException {
		ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.getFileType(path));

		chemicalSample.setPath(chemicalSample.getPath());
		String lowercaseName = chemicalSample.getName().toLowerCase();
		String lowercaseFilepath = chemicalSample.getPath().toLowerCase();

		try {
			// read the stream as US-ASCII
			InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
			// The tokenizer and mogToCAChe share this one reader, so their later readLine calls go
			// on right after the word token where the tokenizer stopped.
			BufferedReader bufferedReader = new BufferedReader(inputStream, 4096);
			StreamTokenizer st = new StreamTokenizer(bufferedReader);
			// Line ends come back as TT_EOL, which the default branch skips along with numbers and
			// single characters.
			st.eolIsSignificant(true);
			// Widens the set of word characters; the asterisk test below sees only word tokens, so
			// a banner is found only if its characters are among them.
			st.wordChars(95, 95);
			st.wordChars(126, 126);
			st.wordChars(47, 47);
			st.wordChars(58, 58);
			st.wordChars(35, 35);
			st.wordChars(64, 64);
			st.wordChars(60, 60);
			st.wordChars(62, 62);
			st.wordChars(40, 40);
			st.wordChars(41, 41);
			st.wordChars(42, 42);
			
			boolean done = false;
			boolean contentFound = false;
			while (!done) { // for each token
				switch (st.nextToken()) {

				case StreamTokenizer.TT_WORD:
					String s = st.sval;
					// The first word token decides the outcome: one holding an asterisk run starts
					// the import, and any other word falls through to the exception below.
					if (s.indexOf("**************") > -1) {
						mogToCAChe(chemicalSample, bufferedReader, s);
						contentFound = true;
						
						// This runs after mogToCAChe, so when the name ends in ".out" the formula
						// name set there is replaced by the lowercased file stem; otherwise the
						// CSF suffix is appended to the name mogToCAChe left.
						if(lowercaseName.endsWith(".out")) 							
							chemicalSample.setName(lowercaseName.substring(0,lowercaseName.lastIndexOf(".out")));
						String newName = chemicalSample.getName();
						newName += CACheFileType.CSFsuffix;
						chemicalSample.setName(newName);

						// The index comes from the lowercased copy but the cut is made on path,
						// which keeps its original letter case.
						if(lowercaseFilepath.endsWith(".out"))
							chemicalSample.setPath(path.substring(0, lowercaseFilepath.lastIndexOf(".out")));
						String newPath = chemicalSample.getPath();
						newPath += CACheFileType.CSFsuffix;
						chemicalSample.setPath(newPath);
						
						chemicalSample.setFileType(CACheFileType.CSF);

						// we have likely found the content - stop reading
						done = true;
						continue;
					}
					break;
				// End of stream before any banner reaches the check after the switch and raises
				// the "Invalid or empty content" error.
				case StreamTokenizer.TT_EOF:
					break;

				default:
					// ignore everything else
					continue;
				}

				// any other word or the end of the stream ends the search
				if(!contentFound) 
					throw new IOException("Invalid or empty content");
				done = true;
			}
			
		} catch (FileNotFoundException e) {
			// Every failure is passed on as a CACheException that carries only the message.
			throw new CACheException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new CACheException(e.getMessage());
		} catch (IOException e) {
			throw new CACheException(e.getMessage());
		}

		return chemicalSample;
	}

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
				
		return new ReadFileFilters[] {ReadFileFilters.MOPAC_OUT};
	}


	private boolean partialChargesAreFormalPartialCharges = false;

	/**
	 * Fills the sample from the text after the banner token and returns noErr. The reader must be
	 * the one the tokenizer consumed, so that strippedFirstToken plus the rest of the first line
	 * rebuilds that line.
	 */
	public int mogToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader, String strippedFirstToken) {

		int rc = noErr;
		String inbuf = null;
		int lineCount = 0;

		// notes, comment and source are kept in fields because readComment writes through them.
		notes = chemicalSample.getOrMakeSamplePart(DataDictionary.NOTESID);
		comment = (StringProperty) notes.getOrMakeProperty("comment");
		source = (StringProperty) notes.getOrMakeProperty("note_source");
		mogSource = "MOPAC output";

		lineCount = 0;

		residueNameAndChainMap = new HashMap();

		boolean foundFinal = false;
		atomsParsed = false;
		noXYZ = false;
		try {

			// Marks the position right after the banner token, so each later pass can restart
			// there; if more than 10 MiB of characters has been read since the mark, reset throws
			// an IOException, which the catch below only prints.
			bufferedReader.mark(10 * 1048576);

			// The first pass looks only for the final heat of formation and whether any line it
			// reads contains NOXYZ.
			while (bufferedReader.ready()) {
				inbuf = bufferedReader.readLine();
				if (++lineCount == 1) {
					// The first line read is the remainder of the banner line, so the stripped
					// token is put back in front of it.
					inbuf = strippedFirstToken + inbuf;
				}
				if (inbuf.length() < 1) {
					continue;
				}
				noXYZ |= inbuf.indexOf(" NOXYZ ") > -1;

				if (inbuf.indexOf("FINAL HEAT OF FORMATION =") > -1) {
					foundFinal = true;
					break;
				}
			}

			// When the final heat is found, only tables after it are read, which skips earlier
			// tables in the text.
			if (foundFinal) {
				lineCount = getStructure(bufferedReader, inbuf, lineCount, strippedFirstToken, chemicalSample);
			} else {

				// Without a final heat, the text is rescanned from the mark and the line counter
				// starts again, so the first line again gets the token prepended.
				bufferedReader.reset();

				lineCount = 0;

				lineCount = getStructure(bufferedReader, inbuf, lineCount, strippedFirstToken, chemicalSample);
			}

			// A pass with no atoms, and no NOXYZ, is repeated with internal-coordinate tables
			// allowed and the atomsParsed guard cleared.
			if (!noXYZ && chemicalSample.getAtomCount() == 0) {
				m_log.info("Atoms not detected, re-reading file with preference on Cartesian coordinates disabled");

				noXYZ = true;
				atomsParsed = false;

				bufferedReader.reset();
				lineCount = 0;
				lineCount = getStructure(bufferedReader, inbuf, lineCount, strippedFirstToken, chemicalSample);
			}

			// Any spaces in the formula are dropped, so "C6 H6" becomes "C6H6". That string then
			// becomes the sample name and the last part of its path.
			StringBuffer molecularFormula = new StringBuffer();
			chemicalSample.getMolecularFormula(molecularFormula);
			if (molecularFormula.length() > 0) {
				int i = molecularFormula.length();
				while (--i >= 0) {
					if (molecularFormula.charAt(i) == ' ') {
						molecularFormula.deleteCharAt(i);
					}
				}
				chemicalSample.setName(molecularFormula.toString());
				chemicalSample.setPath(StringUtils.substringBeforeLast(chemicalSample.getPath(), Util.FILE_SEPARATOR)
						+ Util.FILE_SEPARATOR + molecularFormula.toString());
			}

		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception ee) {
			// Any other failure, including a CACheException thrown by a table reader, is logged
			// with this method's line count and wrapped once more.
			m_log.error("Error reading sample:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		return rc;
	}

	/**
	 * Reads one coordinate table, whose heading line has just been consumed, and then forms bonds
	 * from the new atom positions.
	 */
	private void parseAtoms(BufferedReader bufferedReader, ChemicalSample chemicalSample, CoordFormat coordFormat) {

		if (atomsParsed) {
			return;
		}

		try {
			// skip the line following the table header
			bufferedReader.readLine();
		
			
			if (coordFormat == CoordFormat.PDB_CARTESIAN) {
				readAtomsPDBformat(chemicalSample, bufferedReader);
			} else if (coordFormat == CoordFormat.LOCALSCF_CARTESIAN) {
				
				// The LOCALSCF table also has eight columns, with coordinates last, so it uses the
				// same reader.
				readAtomsPDBformat(chemicalSample, bufferedReader);
			} else if (coordFormat == CoordFormat.REGULAR_CARTESIAN) {
				readAtoms(chemicalSample, bufferedReader);
			} else if (coordFormat == CoordFormat.SIMPLE_CARTESIAN) {
				readAtomsSimpleCartesian(chemicalSample, bufferedReader);
			} else if (coordFormat == CoordFormat.INTERNAL) {
				readAtomsInternalCoords(chemicalSample, bufferedReader);
			}

			Atoms atoms = chemicalSample.getAtomsTable();
			Bonds bonds = chemicalSample.getBondsTable();

			// Bonds are built only after the atom positions are stored, since forming them needs
			// the coordinates.
			bonds.formBonds(atoms, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set even after an IOException, so a broken table still stops later tables in this pass.
		atomsParsed = true;
	}

	/**
	 * Reads to the end of the stream and dispatches each heading. The branches are tested in
	 * order, and the first match wins. Returns the updated line count; the inbuf argument is only
	 * overwritten.
	 */
	private int getStructure(BufferedReader bufferedReader, String inbuf, int lineCount, String strippedFirstToken,
			ChemicalSample chemicalSample) throws IOException {

		while (bufferedReader.ready()) {
			inbuf = bufferedReader.readLine();
			if (++lineCount == 1) {
				inbuf = strippedFirstToken + inbuf;
			}
			if (inbuf.length() < 1) {
				continue;
			}

			Matcher mogAtomsCartesianMatcher = MOG_ATOMS_PATTERN_CARTESIAN.matcher(inbuf);
			Matcher mogAtomsInternalMatcher = MOG_ATOMS_PATTERN_INTERNAL.matcher(inbuf);

			if (inbuf.indexOf("CARTESIAN COORDINATES") > -1) {
				String trimmed = inbuf.trim();
				// Only a line ending in COORDINATES counts, so a line with more text after the
				// phrase is not treated as a heading.
				if (trimmed.endsWith("COORDINATES")) {
					parseAtoms(bufferedReader, chemicalSample, CoordFormat.REGULAR_CARTESIAN);
				}
			} else if (inbuf.indexOf("GEOMETRY IN CARTESIAN COORDINATE FORMAT") > -1) {
				// This heading has "CARTESIAN COORDINATE" without the final S, so the branch above
				// does not catch it.
				parseAtoms(bufferedReader, chemicalSample, CoordFormat.SIMPLE_CARTESIAN);
			} else if (mogAtomsCartesianMatcher.matches()) {
				parseAtoms(bufferedReader, chemicalSample, CoordFormat.REGULAR_CARTESIAN);
			} else if (noXYZ && mogAtomsInternalMatcher.matches()) {
				// Internal coordinates are read only when noXYZ is set, so a Cartesian table found
				// on the same pass takes priority.
				parseAtoms(bufferedReader, chemicalSample, CoordFormat.INTERNAL);
			} else if (inbuf.indexOf("Atom                         X       Y       Z        X          Y         Z") > -1) {
				parseAtoms(bufferedReader, chemicalSample, CoordFormat.PDB_CARTESIAN);
			} else if (inbuf.indexOf(
					"Atom                                    Gradients               Cartesian coordinates") > -1) {
				parseAtoms(bufferedReader, chemicalSample, CoordFormat.LOCALSCF_CARTESIAN);
			} else if ((inbuf.indexOf("NET ATOMIC CHARGES") > -1) || (inbuf.indexOf("Charge model atomic charges") > -1)) {
				
				// Charge tables are not guarded by atomsParsed, so each later charge table
				// overwrites the partial charges set by earlier ones.
				readCharges(chemicalSample, bufferedReader);

			}
		}
		return lineCount;
	}

	/**
	 * Returns the part at index, or appends a new one if the lookup fails or yields null. The new
	 * part goes at the end, so it lands at index only when the table size equals index. Example:
	 * an empty table and index 0 add a part with argument 1.
	 */
	private PartRef getOrMakePart(Atoms atoms, int index) {
		PartRef atomPartRef = null;
		// Any exception from the lookup, such as an index past the end, is ignored and handled
		// like a missing part.
		try {
			atomPartRef = atoms.getPartRef(index);
		} catch (Exception e) {

		}

		if (atomPartRef == null) {
			atomPartRef = atoms.addNewPart(atoms.size() + 1);
		}

		return atomPartRef;
	}

	/**
	 * Reads a Cartesian table row by row until a line starting with six spaces or a line not
	 * starting with a number, and returns the last line read.
	 */
	String readAtoms(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		String inbuf = null;

		Atoms atoms = chemicalSample.getAtomsTable();

		StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
		StringProperty atomNameProperty = (StringProperty) atoms.getOrMakeProperty("name");
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyz = atoms.getXYZProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();
		DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
		HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");

		double[] coords = new double[3];
		startingNumAtoms = atoms.size();

		try {
			int i = startingNumAtoms;
			String atomicSymbol;
			String atomNumberString;
			String atomLabel;
			int charge = 0;
			while (bufferedReader.ready()) {
				String chargeString = null;

				inbuf = bufferedReader.readLine();
				lineCount++;

				// Lines shorter than two characters are skipped, not taken as the end of the
				// table.
				if (inbuf.length() < 2) {
					continue;
				}				

				if (inbuf.startsWith("      ")) {
					break;
				}

				// A column header with "NO." after the first character is skipped together with
				// the line after it.
				if (inbuf.indexOf("NO.") > 0) {
					inbuf = bufferedReader.readLine();
					continue;
				}

				Pattern pattern = Pattern.compile("^[ \t]*[0-9]+");
				Matcher matcher = pattern.matcher(inbuf);
				if (!matcher.find()) {
					break;
				}

				atomNumberString = null;
				atomicSymbol = null;
				String xxx = null;
				String yyy = null;
				String zzz = null;

				// Parenthesised text is cut out, so "1 C(1) 0.0 0.0 0.0" becomes "1 C 0.0 0.0
				// 0.0", five tokens.
				int lParenLoc = inbuf.indexOf('(');
				int rParenLoc = inbuf.indexOf(')');
				atomLabel = "";
				if (lParenLoc > -1 && rParenLoc > -1) {
					atomLabel = StringUtils.substring(inbuf, lParenLoc + 1, rParenLoc);
					String left = StringUtils.left(inbuf, lParenLoc);
					inbuf = left + inbuf.substring(rParenLoc + 1, inbuf.length());
				}

				StringTokenizer tokens = new StringTokenizer(inbuf, " \t");

				int numTokens = tokens.countTokens();
				// With five tokens the fields are number, symbol, x, y, z; rows with fewer than
				// five or more than eight tokens are skipped.
				if (numTokens == 5) {
					atomNumberString = tokens.nextToken();
					atomicSymbol = tokens.nextToken();
					xxx = tokens.nextToken();
					yyy = tokens.nextToken();
					zzz = tokens.nextToken();
				} else if (numTokens > 5 && numTokens <= 8) {
					// coordinates may be followed by a separate "*" token
					// 1 C 0.00000000* 0.00000000 0.00000000


					atomNumberString = tokens.nextToken();
					atomicSymbol = tokens.nextToken();
					xxx = tokens.nextToken();
					// A lone "*" after a value is skipped. For "1 C 0.0 * 1.2 * 0.5", x is 0.0, y
					// is 1.2 and z is 0.5. For "1 C 0.0 1.2 0.5 1", neither token is "*", so y is
					// 1.2 and z is 0.5.
					String xLock = tokens.nextToken();
					if (xLock.equalsIgnoreCase("*")) {
						yyy = tokens.nextToken();
					} else {
						yyy = xLock;
					}
					String yLock = tokens.nextToken();
					if (yLock.equalsIgnoreCase("*")) {
						zzz = tokens.nextToken();
					} else {
						zzz = yLock;
					}
				} else {


					continue;
				}

				coords[0] = Util.parseDouble(xxx);
				coords[1] = Util.parseDouble(yyy);
				coords[2] = Util.parseDouble(zzz);

				int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

				charge = 0;

				int atomNumber = Integer.parseInt(atomNumberString);
				// The atom numbers in the file start at 1, and the part indices start at 0.
				int atomNumberIndex = atomNumber - 1;
				PartRef atomPartRef = getOrMakePart(atoms, atomNumberIndex);		
				int atomIndex = idProperty.IDtoIndex(atomPartRef);				
				sym.put(atomIndex, atomicSymbol);
				anum.set(atomIndex, atomicNumber);

				NameID hybrid = AtomHybrid.SP3_Hybrid;
				// Atomic numbers below 5 get S hybridization; all others get SP3.
				if (atomicNumber < 5) {
					hybrid = AtomHybrid.S_Hybrid;
				}

				hybridization.set(atomIndex, hybrid);

				xyz.setXYZ(atomIndex,coords);
			
				atomNameProperty.put(atomIndex, atomicSymbol);				
				// Charges are zeroed here; readCharges fills them in when a charge table follows.
				pchrg.set(atomIndex, 0.0);
				chrg.set(atomIndex, 0);
				dFlagProperty.setValid(atomIndex, true);

				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
				rflagProperty.set(atomIndex, 0x5010);
			}
		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception ee) {

			ee.printStackTrace();

			m_log.error("Error reading atoms:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		// Runs after all atom parts have been added, as in each reader here.
		Connectors connectors = chemicalSample.getConnectorsTable();

		connectors.hashPartRefToConnectors();

		return inbuf;
	}

	/**
	 * Reads atoms given in internal coordinates (Z-matrix) and converts them to
	 * Cartesian coordinates.
	 */
	private void readAtomsInternalCoords(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

		String inbuf = null;

		Atoms atoms = chemicalSample.getAtomsTable();

		StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
		StringProperty atomNameProperty = (StringProperty) atoms.getOrMakeProperty("name");
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyz = atoms.getXYZProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();
		DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
		HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");

		double[] coords = new double[3];
		startingNumAtoms = atoms.size();

		// number, symbol (optional label), three values, optional reference atom indices
		final Pattern entryPattern = Pattern.compile("^\\s*\\d+\\s+([\\w\\+-]+)(\\(.*\\))?" +
				"\\s+(\\S+)[\\s\\*\\+]+(\\S+)[\\s\\*\\+]+(\\S+)[\\s\\*\\+]*" +
				"(\\d{1,})?\\s*(\\d{1,})?\\s*(\\d{1,})?\\s*$");
		
		try {

			// Values and reference indices are stored flat, three per entry, so entry i uses slots
			// 3i to 3i+2 in both lists.
			ArrayList<Double> coordinatesList = new ArrayList<Double>();
			ArrayList<String> symbolsList = new ArrayList<String>();		
			ArrayList<Integer> indicesList = new ArrayList<Integer>();

			while (bufferedReader.ready()) {

				inbuf = bufferedReader.readLine();
				lineCount++;
				if (inbuf.length() < 2) {
					continue;
				}				

				if (inbuf.startsWith("      ")) {
					break;
				}

				if (inbuf.indexOf("NO.") > 0) {
					inbuf = bufferedReader.readLine();
					continue;
				}

				// Example: "  2  C  1.5 * 0.0  0.0  1" gives symbol C, values 1.5, 0.0 and 0.0,
				// and references 1, -1, -1. A line that does not match ends the table.
				Matcher matcher = entryPattern.matcher(inbuf);
				if(!matcher.find()) {
					break;
				}
				symbolsList.add(matcher.group(1));

				coordinatesList.add(Util.parseDouble(matcher.group(3)));
				coordinatesList.add(Util.parseDouble(matcher.group(4)));
				coordinatesList.add(Util.parseDouble(matcher.group(5)));

				// A missing reference index is stored as -1, which keeps three indices per entry.
				if (matcher.group(6) != null) {
					indicesList.add(Integer.parseInt(matcher.group(6)));
				}
				else {
					indicesList.add(-1);
				}

				if (matcher.group(7) != null) {
					indicesList.add(Integer.parseInt(matcher.group(7)));
				}
				else {
					indicesList.add(-1);
				}

				if (matcher.group(8) != null) {
					indicesList.add(Integer.parseInt(matcher.group(8)));
				}
				else {
					indicesList.add(-1);
				}
			}

			String[] symbols = symbolsList.toArray(new String[symbolsList.size()]);
			Double[]  coordinates = coordinatesList.toArray(new Double[coordinatesList.size()]);
			Integer[] indices = indicesList.toArray(new Integer[indicesList.size()]);
			ZMatrixFactory factory = new ZMatrixFactory();
			
			// The Cartesian positions are read back from the same coordinates array after this
			// call, three per entry in line order.
			factory.convertInternalToCartesian(coordinates, indices, symbols.length);
			
			for (int i = 0; i < symbols.length; ++i) {
				int atomicNumber = PeriodicTable.getAtomicNumber(symbols[i]);

				// An entry whose symbol gets an atomic number below 1 is not added, but later
				// entries still use their own slots, since i counts every entry.
				if (atomicNumber < 1) {
					continue;
				}

				int atomNumberIndex = i;
				PartRef atomPartRef = getOrMakePart(atoms, atomNumberIndex);

				int atomIndex = idProperty.IDtoIndex(atomPartRef);				
				sym.put(atomIndex, symbols[i]);
				anum.set(atomIndex, atomicNumber);

				NameID hybrid = AtomHybrid.SP3_Hybrid;
				if (atomicNumber < 5) {
					hybrid = AtomHybrid.S_Hybrid;
				}

				hybridization.set(atomIndex, hybrid);
				
				coords[0] = coordinates[i * 3 + 0];
				coords[1] = coordinates[i * 3 + 1];
				coords[2] = coordinates[i * 3 + 2];
				
				xyz.setXYZ(atomIndex,coords);
			
				atomNameProperty.put(atomIndex, symbols[i]);
				
				pchrg.set(atomIndex, 0.0);
				chrg.set(atomIndex, 0);
				dFlagProperty.setValid(atomIndex, true);

				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
				rflagProperty.set(atomIndex, 0x5010);
			}
		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception ee) {

			ee.printStackTrace();

			m_log.error("Error reading atoms:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		Connectors connectors = chemicalSample.getConnectorsTable();

		connectors.hashPartRefToConnectors();
	}

	
	/**
	 * Reads atoms listed after "GEOMETRY IN CARTESIAN COORDINATE FORMAT": a symbol
	 * followed by x, y and z, each with a single-digit flag.
	 */
	private void readAtomsSimpleCartesian(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

		String inbuf = null;

		Atoms atoms = chemicalSample.getAtomsTable();

		StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
		StringProperty atomNameProperty = (StringProperty) atoms.getOrMakeProperty("name");
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyz = atoms.getXYZProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();
		DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
		HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");

		double[] coords = new double[3];
		startingNumAtoms = atoms.size();

		// Matches lines such as "  C  1.234 1  0.000 1  -0.5 1": a symbol, then x, y and z, each
		// followed by a single digit. The line must start with whitespace.
		final Pattern entryPattern = Pattern.compile("^\\s+(\\w+)\\s+(\\S+)" +
				"\\s+\\d\\s+(\\S+)\\s+\\d\\s+(\\S+)\\s+\\d\\s*$");		
		try {
			
			boolean anyAtomParsed = false;
			
			int atomIndex = 0;
			while (bufferedReader.ready()) {

				inbuf = bufferedReader.readLine();
				lineCount++;
			
				Matcher matcher = entryPattern.matcher(inbuf);
				if(!matcher.matches()) {
					// Lines that do not match are skipped until the first atom is read; after
					// that, the first one that does not match ends the table.
					if(anyAtomParsed) {
						break;
					}
					continue;
				}
								
				PartRef atomPartRef = getOrMakePart(atoms, atomIndex);
				// The running counter, starting at 0, is the row index for each property; it is
				// not mapped through the ID property as in the other readers.
				sym.put(atomIndex, matcher.group(1));
				
				int atomicNumber = PeriodicTable.getAtomicNumber(matcher.group(1));
				anum.set(atomIndex, atomicNumber);

				NameID hybrid = AtomHybrid.SP3_Hybrid;
				if (atomicNumber < 5) {
					hybrid = AtomHybrid.S_Hybrid;
				}

				hybridization.set(atomIndex, hybrid);

				coords[0] = Util.parseDouble(matcher.group(2));
				coords[1] = Util.parseDouble(matcher.group(3));
				coords[2] = Util.parseDouble(matcher.group(4));
						
				xyz.setXYZ(atomIndex,coords);
							
				atomNameProperty.put(atomIndex, matcher.group(1));

				pchrg.set(atomIndex, 0.0);
				chrg.set(atomIndex, 0);
				dFlagProperty.setValid(atomIndex, true);

				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
				rflagProperty.set(atomIndex, 0x5010);
				++atomIndex;
				anyAtomParsed = true;
			}
		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception ee) {

			ee.printStackTrace();

			m_log.error("Error reading atoms:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		Connectors connectors = chemicalSample.getConnectorsTable();

		connectors.hashPartRefToConnectors();
	}

	/**
	 * Reads atoms from a table with two sets of X Y Z columns; rows with eight
	 * columns are read and the last three columns are taken as the coordinates.
	 */
	String readAtomsPDBformat(ChemicalSample sample, BufferedReader bufferedReader) {
		String inbuf = null;

		Atoms atoms = sample.getAtomsTable();

		StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
		StringProperty atomNameProperty = (StringProperty) atoms.getOrMakeProperty("name");
		IntProperty anumProperty = (IntProperty) atoms.getOrMakeProperty("anum");
		NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyz = atoms.getXYZProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();
		DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
		HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");

		double[] coords = new double[3];
		startingNumAtoms = atoms.size();

		try {

			while (bufferedReader.ready()) {

				inbuf = bufferedReader.readLine();
				lineCount++;

				// The end-of-table checks below apply only once this call has added an atom, so
				// blank or indented lines before the first row are passed over.
				boolean anyAtomLoaded = atoms.size() > startingNumAtoms;

				if (anyAtomLoaded && (inbuf.startsWith("      ") || (inbuf.length() == 0))) {
					break;
				}

				if (inbuf.length() < 2) {
					continue;
				}								

				if (inbuf.indexOf("NO.") > 0) {
					inbuf = bufferedReader.readLine();
					continue;
				}

				Pattern pattern = Pattern.compile("^[ \t]*[0-9]+");
				Matcher matcher = pattern.matcher(inbuf);
				if (!matcher.find()) {
					break;
				}

				String atomicSymbol = null;
				String atomNumberString = null;
				String atomLabel;
				int lParenLoc = inbuf.indexOf('(');
				// The cut runs from the first '(' to the last ')', so several bracketed parts on
				// one line are all removed at once.
				int rParenLoc = inbuf.lastIndexOf(')');
				atomLabel = "";
				if (lParenLoc > -1 && rParenLoc > -1) {

					atomLabel = StringUtils.substring(inbuf, lParenLoc + 1, rParenLoc);
					String left = StringUtils.left(inbuf, lParenLoc);
					inbuf = left + inbuf.substring(rParenLoc + 1, inbuf.length());
				}

				String xxx = null;
				String yyy = null;
				String zzz = null;
				StringTokenizer tokens = new StringTokenizer(inbuf, " \t");

				int numTokens = tokens.countTokens();

				Matcher coordsPDBFormatMatcher;
				Pattern coordsPDBFormat;
				// Only rows with exactly eight tokens are read; other rows are skipped.
				if (numTokens == 8) {

					atomNumberString = tokens.nextToken();
					atomicSymbol = tokens.nextToken();

					// This pattern needs leading whitespace; an eight-token row without it fails
					// the match and ends the table.
					coordsPDBFormat = Pattern.compile("^\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+" + "(\\S+)\\s+(\\S+)\\s+"
							+ "(\\S+)\\s+(\\S+)\\s+(\\S+)");

					coordsPDBFormatMatcher = coordsPDBFormat.matcher(inbuf);
					if (!coordsPDBFormatMatcher.matches()) {
						break;
					}
					// For "   3  C  0.1 0.2 0.3  1.0 2.0 3.0", x is 1.0, y is 2.0 and z is 3.0,
					// taken from the second group of three columns.
					xxx = coordsPDBFormatMatcher.group(6);
					yyy = coordsPDBFormatMatcher.group(7);
					zzz = coordsPDBFormatMatcher.group(8);
				} else {



					continue;
				}

				coords[0] = Util.parseDouble(xxx);
				coords[1] = Util.parseDouble(yyy);
				coords[2] = Util.parseDouble(zzz);

				int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

				int atomNumber = Integer.parseInt(atomNumberString);

				int atomNumberIndex = atomNumber - 1;
				PartRef atomPartRef = getOrMakePart(atoms, atomNumberIndex);
				
				int atomIndex = idProperty.IDtoIndex(atomPartRef);
				
				sym.put(atomIndex, atomicSymbol);
				anumProperty.set(atomIndex, atomicNumber);

				NameID hybrid = AtomHybrid.SP3_Hybrid;
				if (atomicNumber < 5) {
					hybrid = AtomHybrid.S_Hybrid;
				}

				hybridization.set(atomIndex, hybrid);
				xyz.setXYZ(atomIndex,coords);
				
				atomNameProperty.put(atomIndex, atomicSymbol);
				pchrg.set(atomIndex, 0.0);
				chrg.set(atomIndex, 0);
				dFlagProperty.setValid(atomIndex, true);

				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
				rflagProperty.set(atomIndex, 0x5010);
			}
		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception ee) {

			ee.printStackTrace();

			m_log.error("Error reading atoms:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		Connectors connectors = sample.getConnectorsTable();

		connectors.hashPartRefToConnectors();

		return inbuf;
	}

	/**
	 * Reads partial charges from the atomic charges table (atom number, symbol,
	 * charge) and puts an integer charge on the most charged atom if the summed
	 * charge is non-zero.
	 */
	String readCharges(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		// Stops at a line containing " DIPOLE" or at a line not starting with a number.
		String inbuf = null;

		Atoms atoms = chemicalSample.getAtomsTable();

		DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		IDSampleProperty idProperty = atoms.getIDProperty();

		double partialCharge = 0;
		startingNumAtoms = atoms.size();

		try {


			int ai = startingNumAtoms;

			String atomicSymbol;
			String atomNumberString;

			double charge = 0;
			while (bufferedReader.ready()) {

				inbuf = bufferedReader.readLine();
				lineCount++;

				if (inbuf.length() < 2) {
					continue;
				}

				// Column headers are skipped whether they say "NO." or "Atom No.".
				if (inbuf.indexOf("NO.") > 0) {
					continue;
				}

				if (inbuf.indexOf("Atom No.") > 0) {
					continue;
				}
				if (inbuf.indexOf(" DIPOLE") > -1) {
					break;
				}

				Pattern pattern = Pattern.compile("^[ \t]*[0-9]+");
				Matcher matcher = pattern.matcher(inbuf);
				if (!matcher.find()) {
					break;
				}

				// Each row must have at least three tokens; a shorter one throws, which is
				// reported as a CACheException.
				StringTokenizer tokens = new StringTokenizer(inbuf, " \t");

				atomNumberString = tokens.nextToken();
				atomicSymbol = tokens.nextToken();

				String partialChargeString = tokens.nextToken();
				partialCharge = Util.parseDouble(partialChargeString);

				// The partial charges of all rows read are summed to find the net charge.
				charge += partialCharge;

				int atomNumber = Integer.parseInt(atomNumberString);

				int atomNumberIndex = atomNumber - 1;
				int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);
				// If the charge table comes before any coordinates, missing atom parts are created
				// here.
				PartRef atomPartRef = getOrMakePart(atoms, atomNumberIndex);
				
				int atomIndex = idProperty.IDtoIndex(atomPartRef);
												
				pchrg.set(atomIndex, partialCharge);
				chrg.set(atomIndex, 0);

			}
			// Example: charges 0.6, 0.3 and 0.1 sum to 1.0, above 0.99, so the atom with 0.6 gets
			// formal charge 1. A sum of 0.95 sets none.
			if (Math.abs(charge) > 0.99) {
				double maxPartialCharge = 0.0;
				int maxIndex = -1;

				// The search covers every row of the property, not only the rows read in this
				// table.
				int n = pchrg.size();
				for (int i = 0; i < n; ++i) {
					double aPartialCharge = pchrg.getAsDoubleValue(i);
					if (Math.abs(aPartialCharge) > maxPartialCharge) {
						maxPartialCharge = Math.abs(aPartialCharge);
						maxIndex = i;
					}
				}

				if (maxIndex > -1) {
					// maxIndex is a row index; it stays -1 when all partial charges are zero.
					chrg.set(maxIndex, (int) Math.round(charge));
				}
			}

		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception ee) {

			m_log.error("Error reading atoms:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}

		Connectors connectors = chemicalSample.getConnectorsTable();

		connectors.hashPartRefToConnectors();

		return inbuf;
	}

	/**
	 * Adds each non-blank line, trimmed, as a note until a line starting with "@<MOPAC>". It needs
	 * notes, comment and source, so it must run after mogToCAChe has set them.
	 */
	String readComment(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		String inbuf = null;

		try {
			while (bufferedReader.ready()) {

				inbuf = bufferedReader.readLine();
				lineCount++;
				if (inbuf.length() < 1) {
					continue; // ignore blank lines
				}

				if (inbuf.startsWith("@<MOPAC>")) {
					break;
				}

				// Every line becomes its own notes part, and each is tagged with the MOPAC output
				// source.
				PartRef partRef = notes.addNewPart();
				comment.put(partRef, inbuf.trim());
				source.put(partRef, mogSource);

			}
		} catch (IOException e) {
			// catch possible io errors from readLine()
			e.printStackTrace();
		} catch (Exception e) {

			m_log.error("Error reading comment: " + e.getMessage());
			m_log.error(lineCount + ": " + inbuf);

			throw new CACheException(e.toString());
		}

		return inbuf;
	}

}

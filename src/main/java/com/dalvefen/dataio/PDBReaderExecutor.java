/*
 * Reads PDB-format text from an input stream into a ChemicalSample. run() tokenizes the stream
 * until it meets a word that starts with one of the recognised record keywords, then passes the
 * reader to PDBToCAChe. That method reads the remaining lines and sends each one, by its first six
 * columns, to a fixed-column parser: atom records fill the atom and group tables, CONECT adds
 * bonds, secondary-structure records are queued, and other records become notes. Afterwards
 * PDBToCAChe bonds the residues, applies the queued secondary structure and forms bonds. It
 * returns a bit-coded status that run() turns into warning messages. The property handles and
 * counters kept in fields are set by PDBToCAChe before any record parser uses them, and a shared
 * stop flag is checked by the read loops and passed to the bonding steps.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.ResiduesDB;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SecondaryInfo;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StopProcessingFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.atomtype.MDAtomType;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A Runnable that a caller builds, runs, and then reads warnings from with getMessages().
 * stopProcess() sets the flag that the read loops check, so a run can end early without throwing.
 */
public class PDBReaderExecutor implements Runnable {
	/**
	 * Matched against the last three characters of the four-column atom name, and only when the
	 * first character is not a letter, as in " UNK".
	 */
	private static final String UNKNOWN_ATOM_SYMBOL = "UNK";

	/**
	 * Success code returned by every record parser and compared against in run(); any other value
	 * from PDBToCAChe is either the stop code or a set of warning bits.
	 */
	static int noErr = 0;

	/**
	 * Maps a residue key such as "ALA12 :A" (name, sequence number, insertion code, chain, and
	 * model when present) to its group. PDBToCAChe makes a new map on each call, so residues are
	 * never merged across calls.
	 */
	private HashMap<String, PartRef> residueNameAndChainMap;
	/**
	 * PDBToCAChe resets both counters to zero. The TER count supplies chain IDs for atoms whose
	 * chain column is blank, and the MODEL count is added to residue keys; a count above 1 sets
	 * warning bit 0x10.
	 */
	private int m_numTERrecords = 0;
	private int m_numMODELrecords = 0;
	/**
	 * Atom-table property handles bound by PDBToCAChe. processAtomOrHetAtomRecord writes through
	 * them, so it needs PDBToCAChe to have bound them first.
	 */
	private Atoms atoms;
	private StringProperty sym;
	private IntProperty anum;
	private IntProperty chrg;
	private NameProperty hybridization;
	private StringProperty atomPDBname;
	private StringProperty iCodeProperty;
	private XYZProperty xyz;
	private IDSampleProperty idProperty;
	private DoubleProperty temperatureProperty;
	private DFlagProperty dFlagProperty;
	private HexProperty rflagProperty;
	/**
	 * One three-element buffer reused for every atom's x, y and z before it is passed to setXYZ.
	 */
	private double[] coords;
	/**
	 * Group-table property handles, also bound at the start of PDBToCAChe. Residue groups made in
	 * processAtomOrHetAtomRecord get their chain, model, sequence number, insertion code, PDB name
	 * and one-letter code through these handles.
	 */
	private Groups groups;
	private IDSampleProperty groupIDProperty;
	private StringProperty groupNameProperty;
	private StringProperty chainProperty;
	private IntProperty modelProperty;
	private IntProperty seqNumProperty;
	private StringProperty residuePDBNameProperty;
	private NameProperty groupTypeProperty;
	private StringProperty AAcodeProperty;
	private NameProperty ssPDBProperty;
	private String previousKey = "";
	private PartRef previousResiduePartRef = null;
	/**
	 * Set to true when an atom record has an alternate-location code other than blank or 'A'.
	 * PDBToCAChe does not reset it, and it becomes warning bit 0x08.
	 */
	private boolean m_alternantLocationsFound;
	private Connectors connectors;
	private ChemicalSample chemicalSample;
	private InputStream inStream;
	private String path;
	/**
	 * Returned by PDBToCAChe when the stop flag is set. In two's complement -3 has bits 0x04, 0x08
	 * and 0x10 set (-3 & 0x04 = 4), so run() must test for it before reading the warning bits.
	 */
	private int stopErrorCode = -3;
	private StopProcessingFlag stopProc;
	/**
	 * A set, so a warning raised several times is reported once.
	 */
	private HashSet<String> messages;
	/**
	 * Counts atoms whose name matched UNKNOWN_ATOM_SYMBOL. run() turns a count of 1 into the
	 * singular warning and larger counts into a message that includes the number.
	 */
	private int unknownAtomsCount;

	/**
	 * Only stores its arguments and creates a fresh stop flag and message set; nothing is read
	 * from the stream until run() is called.
	 */
	PDBReaderExecutor(ChemicalSample chemicalSample, InputStream inStream, String path) {
		this.chemicalSample = chemicalSample;
		this.inStream = inStream;
		this.path = path;
		stopProc = new StopProcessingFlag();
		messages = new HashSet<String>();
	}

	@Override
	public void run() {
		// Lower-case copies let the ".pdb" and ".ent" checks ignore case. The suffix positions
		// found in these copies are then used to cut the original name and path.
		String lowercaseName = chemicalSample.getName().toLowerCase();
		String lowercaseFilepath = chemicalSample.getPath().toLowerCase();
		StreamTokenizer st = null;
		int recordCount = 0;
		InputStreamReader inputStream = null;
		BufferedReader bufferedReader = null;
		try {
			// Decodes the stream as US-ASCII.
			inputStream = new InputStreamReader(inStream, "US-ASCII");
			bufferedReader = new BufferedReader(inputStream, 4000);
			bufferedReader.mark(0x100);
			// With end of line significant, line ends come back as TT_EOL tokens, and the switch
			// skips them like every other token that is not a keyword.
			st = new StreamTokenizer(bufferedReader);
			st.eolIsSignificant(true);
			// Each call adds one more character to the word characters, so it stays part of a word
			// token instead of ending it.
			st.wordChars(0x5F, 0x5F);
			st.wordChars(0x7E, 0x7E);
			st.wordChars(0x2F, 0x2F);
			st.wordChars(0x3A, 0x3A);
			st.wordChars(0x23, 0x23);
			st.wordChars(0x40, 0x40);
			st.wordChars(0x3C, 0x3C);
			st.wordChars(0x3E, 0x3E);
			st.wordChars(0x28, 0x28);
			st.wordChars(0x29, 0x29);
			st.wordChars(0x2A, 0x2A);
			boolean done = false;
			// ready() ends the loop when the reader reports no input available without blocking.
			// done is set as soon as one keyword has been handled, because PDBToCAChe has already
			// read the rest of the file.
			while (!done && bufferedReader.ready() && stopProc.stopped == false) {
				switch (st.nextToken()) {
				case StreamTokenizer.TT_WORD:
					String name = st.sval;
					// startsWith is tested against the whole token, so a keyword with characters
					// joined to it, such as "REMARK350", is still recognised.
					if (name.startsWith("USER") || name.startsWith("REMARK") || name.startsWith("ORIG")
							|| name.startsWith("SCALE") || name.startsWith("COMPND") || name.startsWith("ATOM")
							|| name.startsWith("HETATM") || name.startsWith("AUTHOR") || name.startsWith("REVDAT")
							|| name.startsWith("HEADER") || name.startsWith("SOURCE")) {
						// The tokenizer has already consumed the keyword, so it is passed in for
						// PDBToCAChe to put back at the front of the rest of the line.
						int errCode = PDBToCAChe(chemicalSample, bufferedReader, name);
						if (errCode != noErr) {
							// A stopped parse still counts as a record, so the "not valid"
							// exception below is not thrown for a run that the caller stopped.
							if (errCode == stopErrorCode) {
								done = true;
								recordCount++;
								break;
							}
							// Each bit becomes one warning. PDBToCAChe sets 0x10 and 0x08 itself;
							// 0x02 and 0x04 can only come from a nonzero code that bondResidues
							// returned and PDBToCAChe passed on.
							if ((errCode & 0x02) == 0x02)
								messages.add(com.scigress.ResourceManager.getResource("LONG_BONDS_WARNING"));
							if ((errCode & 0x04) == 0x04)
								messages.add(com.scigress.ResourceManager.getResource("MISSING_HET_GROUPS_WARNING"));
							if ((errCode & 0x08) == 0x08)
								messages.add(com.scigress.ResourceManager.getResource("ALTERNATE_COORDINATES_WARNING"));
							if ((errCode & 0x10) == 0x10)
								messages.add(com.scigress.ResourceManager.getResource("MULTIPLE_MODELS_WARNING"));
						}
						// Checked after every handled record, including one with a zero status, so
						// unknown atoms are reported even when there are no other warnings.
						if (unknownAtomsCount == 1)
							messages.add(com.scigress.ResourceManager.getResource("UNKNOWN_ATOM_WARNING"));
						else if (unknownAtomsCount > 1) {
							messages.add(com.scigress.ResourceManager.getMessage("UNKNOWN_ATOMS_WARNING",
									String.valueOf(unknownAtomsCount)));
						}
						recordCount++;
						com.scigress.chemicalsample.Bonds bonds = chemicalSample.getBondsTable();
						if (bonds != null) {
							chemicalSample.selectAll();
						}
						chemicalSample.validateNumberOfRows();
						chemicalSample.getConnectorsTable().debugClean();
						// If a writer is registered for the original path, the sample keeps the
						// PDB type. Otherwise it is renamed as CSF: for the name "1ABC.pdb", the
						// lower-case copy ends with ".pdb", so the name becomes "1ABC" plus
						// CSFsuffix. The path is cut at the same suffix, and CSFsuffix is appended
						// even when the path had neither suffix.
						if (InstalledFormats.getMoleculeWriter(path) != null) {
							chemicalSample.setFileType(CACheFileType.PDB);
						} else {
							if (lowercaseName.endsWith(".pdb") || lowercaseName.endsWith(".ent")) {
								String suffix = lowercaseName.endsWith(".pdb") ? ".pdb" : ".ent";
								String newName = chemicalSample.getName().substring(0,
										lowercaseName.lastIndexOf(suffix));
								newName = newName + CACheFileType.CSFsuffix;
								chemicalSample.setName(newName);
								chemicalSample.setPath(chemicalSample.getPath().substring(0,
										lowercaseFilepath.lastIndexOf(suffix)));
							}
							String newPath = chemicalSample.getPath();
							newPath = newPath + CACheFileType.CSFsuffix;
							chemicalSample.setPath(newPath);
							chemicalSample.setFileType(CACheFileType.CSF);
						}
						done = true;
						break;
					}
					break;
				// Line ends, numbers, end of file and any other tokens are skipped, so text before
				// the first keyword is passed over.
				case StreamTokenizer.TT_EOL:
					break;
				case StreamTokenizer.TT_EOF:
					break;
				case StreamTokenizer.TT_NUMBER:
					break;
				default:
					break;
				}
			}
			inputStream.close();
			bufferedReader.close();
			// recordCount stays zero only when no keyword was found, so a stream with no
			// recognised record is rejected unless the caller stopped the run.
			if ((recordCount == 0) && (stopProc.stopped == false))
				throw new CACheException("File content not valid.");
			return;
		} catch (FileNotFoundException e) {
			throw new CACheException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new CACheException(e.getMessage());
		} catch (IOException e) {
			throw new CACheException(e.getMessage());
		}

	}

	/**
	 * Only sets the shared flag. Both read loops check it once per token or line, and bondResidues
	 * and formBonds receive the same flag object.
	 */
	public void stopProcess() {
		stopProc.stopped = true;
	}

	public boolean isStopped() {
		return stopProc.stopped;
	}

	/**
	 * Returns the live set, not a copy, so it should be read after run() has finished.
	 */
	public HashSet<String> getMessages() {
		return messages;
	}

	/**
	 * Reads every line left in the reader, sends each record to its parser, and then runs the
	 * group and bond post-processing. strippedFirstToken must be the keyword the caller's
	 * tokenizer already consumed from the first line. Returns 0, the stop code, a nonzero code
	 * from bondResidues (in which case the later steps are skipped), or the 0x10 and 0x08 warning
	 * bits.
	 */
	public int PDBToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader, String strippedFirstToken) {
		String inbuf = null;
		// Collects one SecondaryInfo per TURN, HELIX or SHEET line. They are applied only after
		// all residues exist, so a range can name residues that appear later in the file.
		ArrayList secondaryStructure = new ArrayList();
		residueNameAndChainMap = new HashMap<String, PartRef>();
		atoms = chemicalSample.getAtomsTable();
		sym = (StringProperty) atoms.getOrMakeProperty("sym");
		anum = (IntProperty) atoms.getOrMakeProperty("anum");
		chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		atomPDBname = (StringProperty) atoms.getOrMakeProperty("name");
		xyz = atoms.getXYZProperty();
		idProperty = atoms.getIDProperty();
		temperatureProperty = (DoubleProperty) atoms.getOrMakeProperty("tempFactor");
		dFlagProperty = atoms.getOrMakeDFlagProperty();
		rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		coords = new double[3];
		m_numMODELrecords = 0;
		m_numTERrecords = 0;

		groups = chemicalSample.getGroups();
		groupIDProperty = groups.getIDProperty();
		groupNameProperty = groups.getGroupNames();
		chainProperty = (StringProperty) groups.getOrMakeProperty("Chain");
		modelProperty = (IntProperty) groups.getOrMakeProperty("ModelNumber");
		seqNumProperty = (IntProperty) groups.getOrMakeProperty("Seqnum");
		iCodeProperty = (StringProperty) groups.getOrMakeProperty("iCode");
		ssPDBProperty = (NameProperty) groups.getOrMakeProperty("SS_pdb");
		residuePDBNameProperty = (StringProperty) groups.getOrMakeProperty("PDBName");
		groupTypeProperty = (NameProperty) groups.getOrMakeProperty("GroupType");

		AAcodeProperty = (StringProperty) groups.getOrMakeProperty("AAcode");
		connectors = chemicalSample.getConnectorsTable();
		// Used both to restore the first keyword and to report the failing line in the error
		// message.
		int lineCount = 0;
		try {
			while ((bufferedReader.ready()) && (stopProc.stopped == false)) {
				inbuf = bufferedReader.readLine();
				// The space stands in for the delimiter the tokenizer read after the keyword. For
				// example, "ATOM" plus " " plus "     1  N ..." rebuilds the six-column "ATOM  "
				// record name.
				if (lineCount == 0)
					inbuf = strippedFirstToken + " " + inbuf;
				lineCount++;
				// Padding to 80 characters lets every fixed-column substring in the parsers, up to
				// index 80, work on short lines; "END" becomes "END" followed by 77 spaces and
				// matches "END   ".
				inbuf = StringUtils.rightPad(inbuf, 80, ' ');
				if (inbuf.startsWith("ATOM  ") || inbuf.startsWith("HETATM")) {
					processAtomOrHetAtomRecord(inbuf, chemicalSample);
				} else if (inbuf.startsWith("TURN  ")) {
					// Secondary-structure and CRYST1 lines are parsed and also kept as notes, so
					// their text stays in the sample.
					processTurnRecord(inbuf, chemicalSample, secondaryStructure);
					processNoteRecord(inbuf, chemicalSample, idProperty);
				} else if (inbuf.startsWith("HELIX ")) {
					processHelixRecord(inbuf, chemicalSample, secondaryStructure);
					processNoteRecord(inbuf, chemicalSample, idProperty);
				} else if (inbuf.startsWith("SHEET ")) {
					processSheetRecord(inbuf, chemicalSample, secondaryStructure);
					processNoteRecord(inbuf, chemicalSample, idProperty);
				} else if (inbuf.startsWith("CONECT")) {
					processConectRecord(inbuf, chemicalSample, idProperty);
				} else if (inbuf.startsWith("CRYST1")) {
					processCryst1Record(inbuf, chemicalSample, idProperty);
					processNoteRecord(inbuf, chemicalSample, idProperty);
				} else if (inbuf.startsWith("ANISOU")) {
				} else if (inbuf.startsWith("TER   ")) {
					// Counted so that later atoms with a blank chain get a chain ID from the
					// number of TER lines seen so far.
					m_numTERrecords++;
				} else if (inbuf.startsWith("MODEL ")) {
					m_numMODELrecords++;
				} else if (inbuf.startsWith("MASTER")) {
				} else if (inbuf.startsWith("END   ")) {
					break;
				} else {
					processNoteRecord(inbuf, chemicalSample, idProperty);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Error reading sample:");
			System.out.println(e);
			System.out.println();
			System.out.println(lineCount + ": " + inbuf);
			e.printStackTrace();
			throw new CACheException("Error reading sample: " + e + "\n" + lineCount + ": " + inbuf.trim());
		}
		// A stopped parse returns before any bonding or selection changes.
		if (stopProc.stopped) {
			return stopErrorCode;
		}
		// Connector hashing is refreshed after all atoms and CONECT bonds have been added, before
		// bondResidues uses them.
		connectors.hashPartRefToConnectors();

		int errorCode = 0;
		// A nonzero result is returned at once, so secondary structure, bond forming and the 0x10
		// and 0x08 bits are skipped in that case.
		errorCode = groups.bondResidues(stopProc);
		if (errorCode != 0)
			return errorCode;

		groups.processSecStructure(secondaryStructure);
		groups.cleanupChainIDs();

		// USELECT is cleared, set on all grouped atoms, and then inverted. This selection decides
		// which atoms formBonds works on with FORM_SELECTED_ONLY. USELECT is set on everything
		// afterwards.
		chemicalSample.clearAllSelectionFlag(SelFlag.USELECT);
		groups.selectAllGroupsAndAtoms();
		chemicalSample.invertSelection();

		Bonds bonds = chemicalSample.getBondsTable();
		bonds.formBonds(atoms, Bonds.FORM_SELECTED_ONLY, stopProc);
		connectors.hashPartRefToConnectors();
		chemicalSample.setAllSelectionFlag(SelFlag.USELECT);
		// More than one MODEL line sets 0x10; any skipped alternate-location atom sets 0x08.
		errorCode |= m_numMODELrecords > 1 ? 0x10 : 0;
		errorCode |= m_alternantLocationsFound ? 0x08 : 0;
		return errorCode;
	}

	/**
	 * Cuts the padded line into PDB's fixed columns using zero-based, end-exclusive indices:
	 * columns 31–38 for x become substring(30, 38). It works out the element, adds an atom part
	 * with its properties, and files the atom under a residue group that is looked up or created
	 * from a key. Always returns noErr.
	 */
	private int processAtomOrHetAtomRecord(String inbuf, ChemicalSample chemicalSample) {
		String recordTypeStr = inbuf.substring(0, 6);
		String atomIDnumberStr = inbuf.substring(6, 11);
		String blankStr = inbuf.substring(11, 12);
		String atomNamestr = inbuf.substring(12, 16);
		String alternateLocation = inbuf.substring(16, 17);
		String residueNameStr = inbuf.substring(17, 20);
		String chainIDStr = inbuf.substring(21, 22);
		String residueSequenceNumberStr = inbuf.substring(22, 26);
		String insertionCodeStr = inbuf.substring(26, 27);
		String threeBlankStr = inbuf.substring(27, 30);
		String xStr = inbuf.substring(30, 38);
		String yStr = inbuf.substring(38, 46);
		String zStr = inbuf.substring(46, 54);
		String atomOccupancyStr = inbuf.substring(54, 60);
		String temperatureFactorStr = inbuf.substring(60, 66);
		String twoBlankStr = inbuf.substring(72, 76);
		String elementStr = inbuf.substring(76, 78).trim();
		String chargeStr = "";
		try {
			// A charge is kept only when columns 79–80 start with something other than a blank or
			// a sign, as in "2-". A sign-first value such as "-2" is discarded.
			chargeStr = inbuf.substring(78, 80);
			if ((chargeStr.charAt(0) == ' ') || (chargeStr.charAt(0) == '-') || (chargeStr.charAt(0) == '+')) {
				chargeStr = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Atoms whose alternate-location code is neither blank nor 'A' are left out completely;
		// the method returns before any part is added and only the flag is set.
		char altLocIndicator = alternateLocation.charAt(0);
		if ((altLocIndicator != ' ') && (altLocIndicator != 'A')) {
			m_alternantLocationsFound = true;
			return noErr;
		}
		atomIDnumberStr = atomIDnumberStr.trim();
		// A blank serial field gives the atom the ID 9999.
		int atomIDnumber = 9999;
		if (atomIDnumberStr.length() > 0) {
			atomIDnumber = Integer.parseInt(atomIDnumberStr);
		}
		PartRef atomPartRef = atoms.addNewPart(atomIDnumber);
		int atomIndex = idProperty.IDtoIndex(atomPartRef);
		// The element is read from the upper-cased four-column name. A letter in the first column
		// means a left-aligned name: "CL  " gives "CL". A non-letter first column means the
		// element starts in the second column: " CA " gives "C " and "1HB " gives "H ". Names
		// starting with 'A' use the first two letters only when the second letter is in the list,
		// as in "AS", and otherwise the next two columns.
		atomNamestr = atomNamestr.toUpperCase();
		String pdbAtomName = atomNamestr.trim();
		char c0 = atomNamestr.charAt(0);
		char c1 = atomNamestr.charAt(1);
		String atomicSym;
		boolean isUnknown = false;
		if (Character.isLetter(c0)) {
			if (c0 == 'A') {
				if (Character.isLetter(c1)) {
					if ((c1 == 'S') || (c1 == 'M') || (c1 == 'R') || (c1 == 'T') || (c1 == 'U') || (c1 == 'C')
							|| (c1 == 'G') || (c1 == 'L')) {
						atomicSym = atomNamestr.substring(0, 2);
					} else {
						atomicSym = atomNamestr.substring(1, 3);
					}
				} else {
					atomicSym = atomNamestr.substring(2, 4);
				}
			} else {
				atomicSym = atomNamestr.substring(0, 2);
			}
		} else {
			// Covers names such as " UNK". The symbol comes from element index 0, and the atom is
			// later skipped for name, type, hybridization and charge.
			if (atomNamestr.substring(1).equals(UNKNOWN_ATOM_SYMBOL)) {
				atomicSym = PeriodicTable.getElementSymbol(0);
				isUnknown = true;
				unknownAtomsCount++;
			} else {
				if (Character.isLetter(c1)) {
					atomicSym = atomNamestr.substring(1, 2) + " ";
				} else {
					atomicSym = atomNamestr.substring(2, 4);
				}
			}
		}

		// Every known symbol is two characters long at this point. Common first letters are first
		// cut down to one letter plus a space, and only the two-letter pairs listed below can
		// bring back the two-letter element.
		char atomLetter0 = atomicSym.charAt(0);
		char atomLetter1 = ' ';
		if (atomicSym.length() == 2) {
			atomLetter1 = atomicSym.charAt(1);
		}
		String atomLetters = atomicSym;
		if ((atomLetter0 == 'C') || (atomLetter0 == 'N') || (atomLetter0 == 'O') || (atomLetter0 == 'H')
				|| (atomLetter0 == 'P') || (atomLetter0 == 'S') || (atomLetter0 == 'I') || (atomLetter0 == 'B')
				|| (atomLetter0 == 'F') || (atomLetter0 == 'K') || (atomLetter0 == 'Y')) {
			atomicSym = atomicSym.substring(0, 1) + " ";
		}

		// A two-letter element is restored only when the element column (columns 77–78) holds
		// exactly the same upper-case letters, or is blank. So "CA  " with element " C" stays
		// carbon, while "CA  " with element "CA" or a blank column becomes calcium. The comparison
		// is case-sensitive.
		if (atomLetter0 == 'C') {
			if ((atomLetter1 == 'L') || (atomLetter1 == 'A') || (atomLetter1 == 'R') || (atomLetter1 == 'O')
					|| (atomLetter1 == 'U') || (atomLetter1 == 'D') || (atomLetter1 == 'S') || (atomLetter1 == 'E')
					|| (atomLetter1 == 'M') || (atomLetter1 == 'F')) {
				if (elementStr.equals(atomLetters)) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'N') {
			if ((atomLetter1 == 'E') || (atomLetter1 == 'A') || (atomLetter1 == 'I') || (atomLetter1 == 'B')
					|| (atomLetter1 == 'D') || (atomLetter1 == 'P') || (atomLetter1 == 'O')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'O') {
			if ((atomLetter1 == 'S')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'H') {
			if ((atomLetter1 == 'E') || (atomLetter1 == 'F') || (atomLetter1 == 'G') || (atomLetter1 == 'O')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'P') {
			if ((atomLetter1 == 'D') || (atomLetter1 == 'T') || (atomLetter1 == 'B') || (atomLetter1 == 'O')
					|| (atomLetter1 == 'R') || (atomLetter1 == 'M') || (atomLetter1 == 'A') || (atomLetter1 == 'U')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'S') {
			if ((atomLetter1 == 'I') || (atomLetter1 == 'C') || (atomLetter1 == 'E') || (atomLetter1 == 'R')
					|| (atomLetter1 == 'N') || (atomLetter1 == 'B') || (atomLetter1 == 'M')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'I') {
			if ((atomLetter1 == 'N') || (atomLetter1 == 'R')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'B') {
			if ((atomLetter1 == 'E') || (atomLetter1 == 'R') || (atomLetter1 == 'A') || (atomLetter1 == 'I')
					|| (atomLetter1 == 'K')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'F') {
			if ((atomLetter1 == 'E') || (atomLetter1 == 'R') || (atomLetter1 == 'M')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'K') {
			if ((atomLetter1 == 'R')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		} else if (atomLetter0 == 'Y') {
			if ((atomLetter1 == 'B')) {
				if (elementStr.compareTo(atomLetters) == 0) {
					atomicSym = atomLetters;
				} else if (elementStr.isEmpty()) {
					atomicSym = atomLetters;
				}
			}
		}

		// Converts a two-letter symbol to title case, "CL" to "Cl". Single-letter symbols keep
		// their trailing space until the trim below.
		if (!isUnknown) {
			if (atomicSym.charAt(1) != ' ') {
				atomicSym = atomicSym.substring(0, 1).toUpperCase() + Character.toLowerCase(atomicSym.charAt(1));
			}
		}
		atomicSym = atomicSym.trim();
		sym.set(atomIndex, atomicSym);

		// The MD atom type code is whatever the PDB name has after as many characters as the
		// symbol has: name "CA" with symbol "C" gives "A". A name no longer than the symbol uses
		// FIXED_EMPTY, and a null lookup leaves the type unset.
		if (!isUnknown) {
			atomPDBname.set(atomIndex, pdbAtomName);
			String atomTypeString = pdbAtomName.substring(atomicSym.length());
			MDAtomType memdAtomType;
			if (atomTypeString.length() > 0) {
				memdAtomType = MDAtomType.fixedForCode(atomTypeString);
			} else
				memdAtomType = MDAtomType.FIXED_EMPTY;
			if (memdAtomType != null) {
				atoms.setMEMDAtomType(atomPartRef, memdAtomType);
			}
		}

		int atomicNumber = PeriodicTable.getAtomicNumber(atomicSym);
		anum.set(atomIndex, atomicNumber);
		// Elements with atomic number below 5 get S hybridization (hydrogen, 1, gives S); all
		// others get SP3 (carbon, 6, gives SP3).
		if (!isUnknown) {
			NameID hybrid = AtomHybrid.SP3_Hybrid;
			if (atomicNumber < 5) {
				hybrid = AtomHybrid.S_Hybrid;
			}
			hybridization.set(atomIndex, hybrid);
		}
		coords[0] = Util.parseDouble(xStr.trim());
		coords[1] = Util.parseDouble(yStr.trim());
		coords[2] = Util.parseDouble(zStr.trim());
		xyz.setXYZ(atomIndex, coords);
		if (!isUnknown) {
			int charge = 0;
			// The first character is the magnitude and the second the sign: "2-" gives -2, and
			// "1+" or "1 " gives 1.
			if (chargeStr.length() > 0) {
				int chargeTmp = Character.getNumericValue(chargeStr.charAt(0));
				String sign = Character.toString(chargeStr.charAt(1));
				if (sign.equals("-")) {
					charge = chargeTmp * -1;
				} else {
					charge = chargeTmp;
				}
			}

			chrg.set(atomIndex, charge);
		}
		// A blank temperature-factor field leaves the property unset.
		String temperatureFactorTrimStr = temperatureFactorStr.trim();
		if (temperatureFactorTrimStr.length() > 0) {
			{
				double tempFactor = Util.parseDouble(temperatureFactorTrimStr);
				temperatureProperty.set(atomIndex, tempFactor);
			}
		}
		dFlagProperty.setValid(atomIndex, true);
		dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
		rflagProperty.set(atomIndex, 20496);

		// The residue name is joined to its sequence number, as in "ALA" plus "12" giving "ALA12".
		String resName = residueNameStr.trim() + residueSequenceNumberStr.trim();
		if (resName.compareTo("   ") != 0) {
			// Blank.
			if (chainIDStr.equals(" ")) {
				if (m_numTERrecords > 0) {
					chainIDStr = String.valueOf((char) ('0' + m_numTERrecords - 1));
				}
			}
			// With insertion code blank and chain 'A' the key is "ALA12 :A". After two MODEL lines
			// ":2" is appended, so each model gets its own groups.
			String key = resName + insertionCodeStr + ":" + chainIDStr;
			if (m_numMODELrecords > 0) {
				key = key + ":" + String.valueOf(((char) ('0' + m_numMODELrecords)));
			}
			PartRef residuePartRef;
			if (key.equals(previousKey)) {
				residuePartRef = previousResiduePartRef;
			} else {
				// A missing key creates a new group. The type starts as AA, becomes HET, or LIG
				// for residue name "LIG", on HETATM lines, and is then overridden: HOH and DOD
				// become water, and the listed one- and two-letter nucleotide names become NA
				// whatever the record type.
				residuePartRef = residueNameAndChainMap.get(key);
				if (residuePartRef == null) {
					String residueCode = ResiduesDB.getOneLetterCode(residueNameStr.trim());
					NameID groupType = GroupType.AA;
					String rName = residueNameStr.trim();
					if (recordTypeStr.equalsIgnoreCase("HETATM")) {
						if (rName.equals("LIG")) {
							groupType = GroupType.LIG;
						} else {
							groupType = GroupType.HET;
						}
					}
					if ((rName.equals("HOH")) || (rName.equals("DOD"))) {
						groupType = GroupType.HOH;
					} else {
						if (rName.length() == 1) {
							if ((rName.equals("A")) || (rName.equals("C")) || (rName.equals("G")) || (rName.equals("T"))
									|| (rName.equals("U")) || (rName.equals("I"))) {
								groupType = GroupType.NA;
							}
						} else if (rName.length() == 2) {
							if ((rName.equals("DA")) || (rName.equals("DC")) || (rName.equals("DG")) || (rName.equals("DT"))
									|| (rName.equals("+A")) || (rName.equals("+C")) || (rName.equals("+G"))
									|| (rName.equals("+T")) || (rName.equals("+U")) || (rName.equals("+I"))) {
								groupType = GroupType.NA;
							}
						}
					}
					// The group starts with no atoms; the atom is added below. Its display name is
					// the residue name plus the new group's part ID.
					residuePartRef = groups.groupAtoms(resName, groupType, new PartRefList());
					groupNameProperty.set(residuePartRef, residueNameStr.trim() + residuePartRef.getPartIDasInt());
					chainProperty.putAsString(residuePartRef, chainIDStr);
					modelProperty.set(residuePartRef, m_numMODELrecords);
					residuePDBNameProperty.set(residuePartRef, residueNameStr.trim());
					AAcodeProperty.set(residuePartRef, residueCode);
					residueSequenceNumberStr = residueSequenceNumberStr.trim();
					int residueSequenceNumber = 0;
					// A sequence number that is blank or not numeric is stored as 0.
					if (residueSequenceNumberStr.length() > 0) {
						if (NumberUtils.isCreatable(residueSequenceNumberStr)) {
							residueSequenceNumber = Integer.parseInt(residueSequenceNumberStr);
						}
					}
					seqNumProperty.set(residuePartRef, residueSequenceNumber);
					iCodeProperty.set(residuePartRef, insertionCodeStr.substring(0, 1));
					residueNameAndChainMap.put(key, residuePartRef);
				}
			}
			// Files the atom under the group found or created, and records that pairing for the
			// next record.
			if (residuePartRef != null) {
				groups.putPartRefInGroupWithoutHashing(residuePartRef, atomPartRef);
			}
			previousResiduePartRef = residuePartRef;
			previousKey = key;
		}
		previousKey = "";

		return noErr;
	}

	/**
	 * Adds one row to the "notes" part for every call, so repeated records give repeated rows. It
	 * stores the record name from columns 1–6, the text from columns 7–70, and "PDB:" plus columns
	 * 72–80 as the source. It relies on the 80-column padding done by PDBToCAChe.
	 */
	private int processNoteRecord(String inputString, ChemicalSample chemicalSample, IDSampleProperty idProperty) {
		SamplePart notes = chemicalSample.getOrMakeSamplePart("notes");
		StringProperty name, comment, noteSource;
		name = (StringProperty) notes.getOrMakeProperty("name");
		comment = (StringProperty) notes.getOrMakeProperty("comment");
		noteSource = (StringProperty) notes.getOrMakeProperty("note_source");

		String nameStr = inputString.substring(0, 6);
		String noteSourceStr = inputString.substring(71, 80);
		String commentStr = inputString.substring(6, 70);

		PartRef partRef = notes.addNewPart();
		name.set(partRef, nameStr);
		comment.set(partRef, commentStr);
		noteSource.set(partRef, "PDB:" + noteSourceStr);
		return noErr;
	}

	/**
	 * Reads a TURN line's start and end residue (name, chain, sequence number, insertion code)
	 * into a SecondaryInfo and adds it to the list that PDBToCAChe applies after all lines. The
	 * structure type comes from the first six columns. Blank sequence numbers become 0, and the
	 * one-character fields are safe to index because of the padding.
	 */
	private int processTurnRecord(String inputString, ChemicalSample chemicalSample, ArrayList secondaryStructures) {
		String seqNumStr;
		String secondaryTypeString;
		String initResNameStr;
		String initChainIDStr;
		String initSeqNumStr;
		String initICodeStr;
		String endResNameStr;
		String endChainIDStr;
		String endSeqNumStr;
		String endICodeStr;
		String commentStr;
		String turnString;

		int initSeqNum;
		int endSeqNum;
		secondaryTypeString = inputString.substring(0, 6);
		NameID ssType = SecondaryStructureType.SS_OTHER;
		if (secondaryTypeString.equals("TURN  ")) {
			ssType = SecondaryStructureType.SS_TURN;
		} else if (secondaryTypeString.equals("SHEET ")) {
			ssType = SecondaryStructureType.SS_SHEET;
		} else if (secondaryTypeString.equals("HELIX ")) {
			ssType = SecondaryStructureType.SS_HELIX_RALPHA;
		}
		seqNumStr = inputString.substring(7, 10).trim();
		turnString = inputString.substring(11, 14).trim();
		initResNameStr = inputString.substring(15, 18).trim();
		initChainIDStr = inputString.substring(19, 20);
		initSeqNumStr = inputString.substring(20, 24).trim();
		initICodeStr = inputString.substring(24, 25);
		endResNameStr = inputString.substring(26, 29).trim();
		endChainIDStr = inputString.substring(30, 31);
		endSeqNumStr = inputString.substring(31, 35).trim();
		endICodeStr = inputString.substring(35, 36);
		commentStr = inputString.substring(40, 70).trim();
		initSeqNum = 0;
		if (initSeqNumStr.length() > 0) {
			initSeqNum = Integer.parseInt(initSeqNumStr);
		}
		endSeqNum = 0;
		if (endSeqNumStr.length() > 0) {
			endSeqNum = Integer.parseInt(endSeqNumStr);
		}
		SecondaryInfo secondaryInfo = new SecondaryInfo(ssType, initChainIDStr.charAt(0), initSeqNum, initResNameStr,
				initICodeStr.charAt(0), endChainIDStr.charAt(0), endSeqNum, endResNameStr, endICodeStr.charAt(0));
		secondaryStructures.add(secondaryInfo);
		return noErr;
	}

	/**
	 * Uses the HELIX layout, which is one column further right than TURN: start sequence number in
	 * columns 22–25, end residue name in 28–30, end chain in column 32, end sequence number in
	 * 34–37. The result is queued like a TURN.
	 */
	private int processHelixRecord(String inputString, ChemicalSample chemicalSample, ArrayList secondaryStructures) {
		String seqNumStr;
		String secondaryTypeString;
		String initResNameStr;
		String initChainIDStr;
		String initSeqNumStr;
		String initICodeStr;
		String endResNameStr;
		String endChainIDStr;
		String endSeqNumStr;
		String endICodeStr;
		String commentStr;
		String lengthStr;
		String helixIDStr;

		int initSeqNum;
		int endSeqNum;
		secondaryTypeString = inputString.substring(0, 6);
		NameID ssType = SecondaryStructureType.SS_OTHER;
		if (secondaryTypeString.equals("TURN  ")) {
			ssType = SecondaryStructureType.SS_TURN;
		} else if (secondaryTypeString.equals("SHEET ")) {
			ssType = SecondaryStructureType.SS_SHEET;
		} else if (secondaryTypeString.equals("HELIX ")) {
			ssType = SecondaryStructureType.SS_HELIX_RALPHA;
		}
		seqNumStr = inputString.substring(7, 10).trim();
		helixIDStr = inputString.substring(11, 14).trim();
		initResNameStr = inputString.substring(15, 18).trim();
		initChainIDStr = inputString.substring(19, 20);
		initSeqNumStr = inputString.substring(21, 25).trim();
		initICodeStr = inputString.substring(25, 26);
		endResNameStr = inputString.substring(27, 30).trim();
		endChainIDStr = inputString.substring(31, 32);
		endSeqNumStr = inputString.substring(33, 37).trim();
		endICodeStr = inputString.substring(37, 38);
		commentStr = inputString.substring(40, 70).trim();
		lengthStr = inputString.substring(70, 76).trim();
		initSeqNum = 0;
		if (initSeqNumStr.length() > 0) {
			initSeqNum = Integer.parseInt(initSeqNumStr);
		}
		endSeqNum = 0;
		if (endSeqNumStr.length() > 0) {
			endSeqNum = Integer.parseInt(endSeqNumStr);
		}
		SecondaryInfo secondaryInfo = new SecondaryInfo(ssType, initChainIDStr.charAt(0), initSeqNum, initResNameStr,
				initICodeStr.charAt(0), endChainIDStr.charAt(0), endSeqNum, endResNameStr, endICodeStr.charAt(0));
		secondaryStructures.add(secondaryInfo);
		return noErr;
	}

	/**
	 * Chooses the column layout by record type; only the SHEET branch is used by PDBToCAChe. The
	 * SHEET layout puts the start residue in columns 18–27 and the end residue in 29–38. A
	 * non-numeric sequence field makes Integer.parseInt throw, and PDBToCAChe reports that with
	 * the line.
	 */
	private int processSheetRecord(String inputString, ChemicalSample chemicalSample, ArrayList secondaryStructures) {
		String secondaryTypeString;
		String strandStr;
		String sheetIDStr;
		String numStrandsStr;
		String initResNameStr;
		String initChainIDStr;
		String initSeqNumStr;
		String initICodeStr;
		String endResNameStr;
		String endChainIDStr;
		String endSeqNumStr;
		String endICodeStr;
		String helixClassStr;
		String commentStr;

		int initSeqNum;
		int endSeqNum;
		secondaryTypeString = inputString.substring(0, 6);
		NameID ssType = SecondaryStructureType.SS_OTHER;
		strandStr = "";
		sheetIDStr = "";
		numStrandsStr = "";
		initResNameStr = "";
		initChainIDStr = "";
		initSeqNumStr = "";
		initICodeStr = "";
		endResNameStr = "";
		endChainIDStr = "";
		endSeqNumStr = "";
		endICodeStr = "";
		helixClassStr = "";
		commentStr = "";
		if (secondaryTypeString.equals("TURN  ")) {
			ssType = SecondaryStructureType.SS_TURN;
			strandStr = inputString.substring(7, 10).trim();
			sheetIDStr = inputString.substring(11, 14).trim();
			numStrandsStr = inputString.substring(14, 15).trim();
			initResNameStr = inputString.substring(15, 18).trim();
			initChainIDStr = inputString.substring(19, 20);
			initSeqNumStr = inputString.substring(20, 24).trim();
			initICodeStr = inputString.substring(24, 25);
			endResNameStr = inputString.substring(26, 29).trim();
			endChainIDStr = inputString.substring(30, 31);
			endSeqNumStr = inputString.substring(31, 35).trim();
			endICodeStr = inputString.substring(35, 36);
			commentStr = inputString.substring(40, 70).trim();
		} else if (secondaryTypeString.equals("SHEET ")) {
			ssType = SecondaryStructureType.SS_SHEET;
			strandStr = inputString.substring(7, 10).trim();
			sheetIDStr = inputString.substring(11, 14).trim();
			numStrandsStr = inputString.substring(14, 16).trim();
			initResNameStr = inputString.substring(17, 20).trim();
			initChainIDStr = inputString.substring(21, 22);
			initSeqNumStr = inputString.substring(22, 26).trim();
			initICodeStr = inputString.substring(26, 27);
			endResNameStr = inputString.substring(28, 31).trim();
			endChainIDStr = inputString.substring(32, 33);
			endSeqNumStr = inputString.substring(33, 37).trim();
			endICodeStr = inputString.substring(37, 38);
			commentStr = inputString.substring(40, 70).trim();
		} else if (secondaryTypeString.equals("HELIX ")) {
			ssType = SecondaryStructureType.SS_HELIX_RALPHA;
			strandStr = inputString.substring(7, 10).trim();
			sheetIDStr = inputString.substring(11, 14).trim();
			numStrandsStr = inputString.substring(14, 15).trim();
			initResNameStr = inputString.substring(15, 18).trim();
			initChainIDStr = inputString.substring(19, 20);
			initSeqNumStr = inputString.substring(21, 25).trim();
			initICodeStr = inputString.substring(25, 26);
			endResNameStr = inputString.substring(27, 30).trim();
			endChainIDStr = inputString.substring(31, 32);
			endSeqNumStr = inputString.substring(33, 36).trim();
			endICodeStr = inputString.substring(37, 38);
			helixClassStr = inputString.substring(38, 40);
			commentStr = inputString.substring(40, 70).trim();
		}
		initSeqNum = 0;
		if (initSeqNumStr.length() > 0) {
			initSeqNum = Integer.parseInt(initSeqNumStr);
		}
		endSeqNum = 0;
		if (endSeqNumStr.length() > 0) {
			endSeqNum = Integer.parseInt(endSeqNumStr);
		}
		SecondaryInfo secondaryInfo = new SecondaryInfo(ssType, initChainIDStr.charAt(0), initSeqNum, initResNameStr,
				initICodeStr.charAt(0), endChainIDStr.charAt(0), endSeqNum, endResNameStr, endICodeStr.charAt(0));
		secondaryStructures.add(secondaryInfo);
		return noErr;
	}

	/**
	 * Adds one row to the "crystal" part. It stores cell lengths a, b and c from columns 7–33, the
	 * angles from columns 34–54, and the space group from columns 56–66. Blank numeric fields are
	 * left unset rather than stored as zero.
	 */
	private int processCryst1Record(String inputString, ChemicalSample chemicalSample, IDSampleProperty idProperty) {
		SamplePart crystals = chemicalSample.getOrMakeSamplePart("crystal");
		DoubleProperty aAxis, bAxis, cAxis, alpha, beta, gamma;
		StringProperty descriptor, spaceGroup;

		aAxis = (DoubleProperty) crystals.getOrMakeProperty("a");
		bAxis = (DoubleProperty) crystals.getOrMakeProperty("b");
		cAxis = (DoubleProperty) crystals.getOrMakeProperty("c");
		alpha = (DoubleProperty) crystals.getOrMakeProperty("alpha");
		beta = (DoubleProperty) crystals.getOrMakeProperty("beta");
		gamma = (DoubleProperty) crystals.getOrMakeProperty("gamma");
		descriptor = (StringProperty) crystals.getOrMakeProperty("Descriptor");
		spaceGroup = (StringProperty) crystals.getOrMakeProperty("Space-Group");
		String aStr = inputString.substring(6, 15).trim();
		String bStr = inputString.substring(15, 24).trim();
		String cStr = inputString.substring(24, 33).trim();
		String alphaStr = inputString.substring(33, 40).trim();
		String betaStr = inputString.substring(40, 47).trim();
		String gammaStr = inputString.substring(47, 54).trim();
		String spaceGroupStr = inputString.substring(55, 66).trim();
		String zValueStr = inputString.substring(66, 70).trim();
		PartRef partRef = crystals.addNewPart();
		if (aStr.length() > 0) {
			aAxis.set(partRef, Util.parseDouble(aStr));
		}
		if (bStr.length() > 0) {
			bAxis.set(partRef, Util.parseDouble(bStr));
		}
		if (cStr.length() > 0) {
			cAxis.set(partRef, Util.parseDouble(cStr));
		}
		if (alphaStr.length() > 0) {
			alpha.set(partRef, Util.parseDouble(alphaStr));
		}
		if (betaStr.length() > 0) {
			beta.set(partRef, Util.parseDouble(betaStr));
		}
		if (gammaStr.length() > 0) {
			gamma.set(partRef, Util.parseDouble(gammaStr));
		}
		descriptor.set(partRef, "");
		spaceGroup.set(partRef, spaceGroupStr);
		return noErr;
	}

	/**
	 * Reads the serial in columns 7–11 and up to four bonded serials in columns 12–31, and adds a
	 * single bond for each one. For example, "CONECT    1    2    3" bonds atom 1 to atoms 2 and
	 * 3. A bond is made only when both atom IDs already exist in the atom table, so blank, zero or
	 * unknown serials are skipped.
	 */
	private int processConectRecord(String inputString, ChemicalSample chemicalSample, IDSampleProperty idProperty) {
		String atomNumberStr = inputString.substring(6, 11).trim();
		String covalent1 = inputString.substring(11, 16).trim();
		String covalent2 = inputString.substring(16, 21).trim();
		String covalent3 = inputString.substring(21, 26).trim();
		String covalent4 = inputString.substring(26, 31).trim();
		String hydrogenBond1 = inputString.substring(31, 36).trim();
		String hydrogenBond2 = inputString.substring(36, 41).trim();
		String hydrogenBond3 = inputString.substring(41, 46).trim();
		String hydrogenBond4 = inputString.substring(46, 51).trim();
		String salteBridge1 = inputString.substring(51, 56).trim();
		String salteBridge2 = inputString.substring(56, 61).trim();

		int atomNum = 0;
		if (atomNumberStr.length() > 0) {
			atomNum = Integer.parseInt(atomNumberStr);
		}
		PartRef atomPartRef = PartRef.getPartRef(DataDictionary.ATOMID, atomNum);
		if (idProperty.IDtoIndex(atomPartRef) >= 0) {
			// Connector hashing is refreshed before any bond is added, so putNewBondIntoGroups
			// sees the connectors for atoms read so far.
			connectors.hashPartRefToConnectors();
			if (covalent1.length() > 0) {
				int cov1 = Integer.parseInt(covalent1);
				if (cov1 > 0) {
					PartRef bondedPartRef = PartRef.getPartRef(DataDictionary.ATOMID, cov1);
					if (idProperty.IDtoIndex(bondedPartRef) >= 0) {
						// bondAtomsOnce creates the bond part, and putNewBondIntoGroups then
						// records it against the groups of both atoms.
						PartRef bondPartRef = chemicalSample.bondAtomsOnce(atomPartRef, bondedPartRef, BondType.Single);
						groups.putNewBondIntoGroups(bondPartRef, atomPartRef, bondedPartRef, connectors);
					}
				}
			}
			if (covalent2.length() > 0) {
				int cov2 = Integer.parseInt(covalent2);
				if (cov2 > 0) {
					PartRef bondedPartRef = PartRef.getPartRef(DataDictionary.ATOMID, cov2);
					if (idProperty.IDtoIndex(bondedPartRef) >= 0) {
						PartRef bondPartRef = chemicalSample.bondAtomsOnce(atomPartRef, bondedPartRef, BondType.Single);
						groups.putNewBondIntoGroups(bondPartRef, atomPartRef, bondedPartRef, connectors);
					}
				}
			}
			if (covalent3.length() > 0) {
				int cov3 = Integer.parseInt(covalent3);
				if (cov3 > 0) {
					PartRef bondedPartRef = PartRef.getPartRef(DataDictionary.ATOMID, cov3);
					if (idProperty.IDtoIndex(bondedPartRef) >= 0) {
						PartRef bondPartRef = chemicalSample.bondAtomsOnce(atomPartRef, bondedPartRef, BondType.Single);
						groups.putNewBondIntoGroups(bondPartRef, atomPartRef, bondedPartRef, connectors);
					}
				}
			}
			if (covalent4.length() > 0) {
				int cov4 = Integer.parseInt(covalent4);
				if (cov4 > 0) {
					PartRef bondedPartRef = PartRef.getPartRef(DataDictionary.ATOMID, cov4);
					if (idProperty.IDtoIndex(bondedPartRef) >= 0) {
						PartRef bondPartRef = chemicalSample.bondAtomsOnce(atomPartRef, bondedPartRef, BondType.Single);
						groups.putNewBondIntoGroups(bondPartRef, atomPartRef, bondedPartRef, connectors);
					}
				}
			}
		}
		return noErr;
	}

}

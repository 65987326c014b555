/*
 * Turns Tripos MOL2 text into ChemicalSample objects, either one sample per stream through read or
 * one saved CSF file per molecule through multiMol2ToCSF. Both paths hand a shared BufferedReader
 * to Mol2ToCAChe, which sends each "@<TRIPOS>" section to a reader method. Each section reader
 * consumes lines until the next heading or "#\tName:" line and returns that line, so the
 * dispatcher handles it next. The readers share state in fields: the note properties, the residue
 * map linking ATOM and SUBSTRUCTURE rows, the atom count that offsets bond atom numbers, and the
 * FORMAL_CHARGE flag; so ATOM must come before BOND.
 */
package com.dalvefen.dataio;

import com.dalvefen.chemistry.Beautifier;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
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
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PDBDictionary;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.SpaceGroup;
import com.scigress.chemicalsample.SpaceGroupUtils;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.atomtype.MDAtomType;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parsing state lives in instance fields and passes between the section readers, so calls on one
 * instance share it and one stream is read at a time.
 */
public class TriposReader extends MoleculeReaderAdapter {

	private static Logger m_log = LogManager.getLogger(TriposReader.class);

	/**
	 * Line counter advanced by the section readers and printed with the failing line in error
	 * logs; Mol2ToCAChe declares a local of the same name that shadows it.
	 */
	private int lineCount = 0;

	/**
	 * Atom count of the sample before the current ATOM section; readBonds adds it to the file's
	 * atom numbers, so with 10 atoms already present a bond row naming atoms 1 and 2 links atom
	 * IDs 11 and 12.
	 */
	private int startingNumAtoms;

	/**
	 * Maps a substructure name to its group row; it is replaced at the start of every Mol2ToCAChe
	 * call, and readAtoms and readSubStructure of one molecule reach the same group through it.
	 */
	private HashMap<String, PartRef> residueNameAndChainMap;
	/**
	 * Notes part and its comment and note_source properties, set up by Mol2ToCAChe; every stored
	 * comment line becomes a new notes row tagged with mol2Source.
	 */
	SamplePart notes;
	StringProperty comment;
	StringProperty source;
	String mol2Source;

	@Override
	public ChemicalSample read(InputStream inStream, String path, ImportLog importLog) throws CACheException {

		ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.TRIPOS);
		// May be set again if the file is not a csf file
		chemicalSample.setPath(chemicalSample.getPath());

		// Lowercase copies let the ".mol2" suffix match in any case; the index found in them is
		// used to cut the original-case name and path.
		String lowercaseName = chemicalSample.getName().toLowerCase();
		String lowercaseFilepath = chemicalSample.getPath().toLowerCase();
		try {
			// is encoding US-ASCII really correct? Why not just use whatever native is?
			InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
			BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);

			// Create Stream Tokenizer
			bufferedReader.mark(256);
			// The tokenizer only looks for the first word; the extra word characters keep a
			// heading such as "@<TRIPOS>MOLECULE" one token instead of splitting it at '@', '<' or
			// '>'.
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

			boolean done = false;
			boolean firstRead = true;
			boolean contentFound = false;
			// Other token kinds, such as line ends from blank lines and numbers, match no case and
			// are skipped; the first word decides whether the input is mol2 content.
			while (!done) {
				switch (st.nextToken()) {
				case StreamTokenizer.TT_EOF: // end reached
					if (!contentFound) {
						throw new IOException("Invalid or empty content");
					}
					done = true;
					break;
				case StreamTokenizer.TT_WORD:
					String name = st.sval;
					if (name.startsWith("#") || name.startsWith("@<TRIPOS>")) {
						// Text the BufferedReader returns next is appended to the first word
						// before it goes to Mol2ToCAChe as its pending line.
						if (firstRead) {
							firstRead = false;
							name += bufferedReader.readLine();
						}
						// Reads until input ends or a second molecule starts; anything after that
						// second start stays unread by this method.
						Mol2ToCAChe(chemicalSample, bufferedReader, name);
						// Same post-read checks that readMol2file runs on the multi-molecule path.
						chemicalSample.validateNumberOfRows();
						// IMHO should be in Mol2ToCAChe() too:
						chemicalSample.getConnectorsTable().debugClean(); // remove any self bonds to atom in ConnectorsTable

						// Mol2ToCAChe() read into a new ChemicalSample were written as CSF,
						// change this to a TRIPOS reader result afterwards.
						// Note that there may be multiple ChemicalSample objects (including
						// ChemicalSamples not being result items for this.read()) inside
						// Mol2ToCAChe, better don't change in there.

						contentFound = true;
						// With a writer registered for this path the sample stays a TRIPOS file;
						// otherwise it is renamed to CSF, e.g. "Ligand.MOL2" becomes "Ligand" plus
						// the CSF suffix, and the path changes the same way.
						if (InstalledFormats.getMoleculeWriter(path) != null) // The String path is the full file path
						{
							chemicalSample.setFileType(CACheFileType.TRIPOS);
						} else {
							// first remove the trailing extension
							if (lowercaseName.endsWith(".mol2")) {
								chemicalSample.setName(
										chemicalSample.getName().substring(0, lowercaseName.lastIndexOf(".mol2")));
							}
							String newName = chemicalSample.getName();
							newName += CACheFileType.CSFsuffix;
							chemicalSample.setName(newName);

							// first remove the trailing extension
							if (lowercaseFilepath.endsWith(".mol2")) {
								chemicalSample.setPath(
										chemicalSample.getPath().substring(0, lowercaseFilepath.lastIndexOf(".mol2")));
							}
							String newPath = chemicalSample.getPath();
							newPath += CACheFileType.CSFsuffix;
							chemicalSample.setPath(newPath);

						}
						done = true;
						break;
					}
					// any other leading word is not mol2 content
					throw new IOException("Invalid or empty content");
				}
			}
			// Runs after the file type is set, since it may overwrite it with TRIPOS_ANT.
			this.checkVariant(chemicalSample);
			return chemicalSample;
		} catch (Exception e) {
			// Every failure, including the IOException for empty or non-mol2 input, reaches the
			// caller as a CACheException.
			throw new CACheException(e);
		}

	}

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		return new ReadFileFilters[] { ReadFileFilters.TRIPOS };
	}

	/**
	 * Set once a MOLECULE section carries a FORMAL_CHARGE line and never cleared in this class, so
	 * later molecules read through the same instance also take integer charges from their partial
	 * charges.
	 */
	private boolean partialChargesAreFormalPartialCharges = false;

	/**
	 * Reads one molecule into the sample, starting with the pending line strippedFirstToken, and
	 * returns the line that starts the next molecule, or the last line held when input stops being
	 * ready. Once a "#\tName:" comment has been seen those comments separate molecules, otherwise
	 * "@<TRIPOS>MOLECULE" headings do; the first separator only marks that this molecule has
	 * started.
	 */
	public String Mol2ToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader, String strippedFirstToken) {
		String inbuf = strippedFirstToken;
		int lineCount = 0;
		notes = chemicalSample.getOrMakeSamplePart(DataDictionary.NOTESID);
		comment = (StringProperty) notes.getOrMakeProperty("comment");
		source = (StringProperty) notes.getOrMakeProperty("note_source");
		mol2Source = "Tripos .mol2";

		lineCount = 0;
		// A fresh map per molecule keeps residue names from an earlier molecule from pulling atoms
		// into old groups.
		residueNameAndChainMap = new HashMap<>();
		try {
			boolean searchingForMoleculeStart = true;
			boolean nameCommentSeparatesMolecules = false;
			while (bufferedReader.ready()) {
				// Section readers return the line that ended them, so a new line is read only when
				// nothing is pending.
				if (inbuf == null || inbuf.equals("")) {
					inbuf = bufferedReader.readLine();
				}
				lineCount++;

				// An empty line stays pending as "", which the check above treats as nothing
				// pending on the next pass.
				if (inbuf.length() < 1)
					continue;

				// Comment lines are kept as notes; the separator comment is also stored when it
				// opens the molecule.
				if (inbuf.charAt(0) == '#') {
					if (inbuf.startsWith("#\tName:")) {
						nameCommentSeparatesMolecules = true;
						if (!searchingForMoleculeStart) {
							searchingForMoleculeStart = true;
							return inbuf;
						}
						searchingForMoleculeStart = false;
					}
					// read comment
					PartRef partRef = notes.addNewPart();
					comment.put(partRef, inbuf.trim());
					source.put(partRef, mol2Source);
					inbuf = null;
				} else if (inbuf.charAt(0) == '@' && inbuf.length() > 9) {
					if (inbuf.startsWith("@<TRIPOS>MOLECULE")) {
						// When "#\tName:" comments divide molecules, MOLECULE headings no longer
						// end the current molecule.
						if (!nameCommentSeparatesMolecules) {
							if (!searchingForMoleculeStart) {
								searchingForMoleculeStart = true;
								return inbuf;
							}
							searchingForMoleculeStart = false;
						}
						inbuf = readMolecule(chemicalSample, bufferedReader);
					} else if (inbuf.startsWith("@<TRIPOS>ATOM")) {
						inbuf = readAtoms(chemicalSample, bufferedReader);
					} else if (inbuf.startsWith("@<TRIPOS>BOND")) {
						inbuf = readBonds(chemicalSample, bufferedReader);
					} else if (inbuf.startsWith("@<TRIPOS>CRYSIN")) {
						inbuf = readCrystal(chemicalSample, bufferedReader);
					} else if (inbuf.startsWith("@<TRIPOS>SUBSTRUCTURE")) {
						inbuf = readSubStructure(chemicalSample, bufferedReader);
					} else if (inbuf.startsWith("@<TRIPOS>COMMENT") || inbuf.startsWith("@<TRIPOS>")) {
						// read comment
						inbuf = readComment(chemicalSample, bufferedReader);
					} else {
						inbuf = null;
					}
				} else {
					inbuf = null;
				}
			}
		} catch (IOException e) {
			// An IOException is printed and swallowed, leaving whatever was read in the sample;
			// other failures are logged with the current line and rethrown.
			e.printStackTrace();
		} catch (Exception ee) {
			m_log.error("Error reading sample:", ee);
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}
		return inbuf;
	}

	// used by both single and multi-mol2
	String readAtoms(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		// Parses ATOM rows "id name x y z type [subst_id [subst_name [charge]]]" into new atom
		// rows and returns the heading or name comment that ended the section, or null. The id
		// column is skipped and new atoms get consecutive IDs, so bond numbers match them only
		// when rows are numbered 1, 2, 3 in order.
		String inbuf = null;
		Atoms atoms = chemicalSample.getAtomsTable();
		// Store tripos atom name as well

		StringProperty sym = (StringProperty) atoms.getOrMakeProperty("sym");
		StringProperty atomNameProperty = (StringProperty) atoms.getOrMakeProperty("name");
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty("pchrg");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		NameProperty hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyz = atoms.getXYZProperty();
		IDSampleProperty idProperty = atoms.getIDProperty();
		DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
		HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		double[] coords = new double[3];
		Groups groups = chemicalSample.getGroups();
		StringProperty residuePDBNameProperty = (StringProperty) groups.getOrMakeProperty("PDBName");
		// Saved for readBonds, which offsets the file's atom numbers by it.
		startingNumAtoms = atoms.size();
		try {
			String previousKey = "";
			PartRef previousResiduePartRef = null;
			PartRefList groupPartRefs = new PartRefList();
			int i = startingNumAtoms;
			int charge = 0;
			while (bufferedReader.ready()) {
				String groupNumber = null;
				String chargeString = null;
				String groupName = null;
				inbuf = bufferedReader.readLine();
				lineCount++;

				if (inbuf.length() < 1)
					continue;
				if ((inbuf.startsWith("@<TRIPOS>")) || (inbuf.startsWith("#\tName:")))
					break;

				StringTokenizer tokens;
				tokens = new StringTokenizer(inbuf, " \t");

				int numTokens;
				// The count decides which optional columns exist; fewer than six tokens makes
				// nextToken throw, reported as a CACheException.
				numTokens = tokens.countTokens();

				// atomID
				tokens.nextToken();

				// atomName
				String name;
				name = tokens.nextToken();

				// x,y,z coords
				String xxx, yyy, zzz;
				xxx = tokens.nextToken();
				yyy = tokens.nextToken();
				zzz = tokens.nextToken();
				coords[0] = Util.parseDouble(xxx);
				coords[1] = Util.parseDouble(yyy);
				coords[2] = Util.parseDouble(zzz);

				// atomType
				String atomType;
				atomType = tokens.nextToken();

				// residue number for optional subst_id section
				if (numTokens > 6) {
					// if not, will not read
					groupNumber = tokens.nextToken();
				}

				// residue name for optional subst_id section
				if (numTokens > 7) {
					// if not, will not read
					groupName = tokens.nextToken();
				}

				// atom charge
				double partialCharge = 0;
				// Without a ninth column the partial charge stays 0.
				if (numTokens > 8) {
					chargeString = tokens.nextToken();
					partialCharge = Util.parseDouble(chargeString);
				}

				String atomicSymbol;
				atomicSymbol = atomType;
				// the element symbol is the part of the atom type before the "."
				int dotLocation = atomicSymbol.indexOf('.');
				// "C.ar" gives "C", while a type without a dot such as "Cl" or "ca" is used whole
				// as the symbol.
				if (dotLocation > 0)
					atomicSymbol = atomicSymbol.substring(0, dotLocation);
				int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);

				// Reset per atom; the type checks below may set -1 or +1.
				charge = 0;

				// IDs continue after existing atoms: with 10 already present, the first row gets
				// ID 11.
				PartRef atomPartRef = atoms.addNewPart(i + 1);
				i++;
				int atomIndex = idProperty.IDtoIndex(atomPartRef);

				sym.put(atomIndex, atomicSymbol);
				anum.set(atomIndex, atomicNumber);

				// Default SP3, or S below atomic number 5; the type names below override either.
				NameID hybrid = AtomHybrid.SP3_Hybrid;
				if (atomicNumber < 5)
					hybrid = AtomHybrid.S_Hybrid;

				if (atomType.equals("C.3") || atomType.equals("O.3") || atomType.equals("O.t3p")
						|| atomType.equals("N.3") || atomType.equals("S.3") || atomType.equals("P.3"))

					hybrid = AtomHybrid.SP3_Hybrid;
				else if (atomType.equals("C.2") || atomType.equals("O.2") || atomType.equals("S.2")
						|| atomType.equals("S.O") || atomType.equals("S.O2") || atomType.equals("N.2"))
					hybrid = AtomHybrid.SP2_Hybrid;

				else if (atomType.equals("C.1") || atomType.equals("O.1") || atomType.equals("N.1"))
					hybrid = AtomHybrid.SP_Hybrid;
				else if (atomType.equals("O.co2")) {
					hybrid = AtomHybrid.SP2_Hybrid;

					// Carboxylate oxygen starts at -1; readBonds clears it again if that oxygen
					// ends up with a double bond.
					charge = -1;
				} else if (atomType.equals("C.ar") || atomType.equals("O.ar") || atomType.equals("N.ar")
						|| atomType.equals("N.pl3") || atomType.equals("N.am")) {
					hybrid = AtomHybrid.SP2_Hybrid;
				} else if (atomType.equals("C.cat") || atomType.equals("N.4")) {
					hybrid = AtomHybrid.SP2_Hybrid;
					charge = 1;
				}

				hybridization.set(atomIndex, hybrid);

				xyz.setXYZ(atomIndex, coords);

				atomNameProperty.put(atomIndex, name);

				pchrg.set(atomIndex, partialCharge);

				// The formal charge rounds the partial charge away from zero and replaces the
				// type-based charge: -0.4 gives (int)(-1.399) = -1, 0.5 gives (int)(1.499) = 1,
				// 1.0 gives (int)(1.999) = 1, and exactly 0 gives 0.
				if (partialChargesAreFormalPartialCharges) {
					// Round these up or down to nearest integer
					if (partialCharge < 0.) {
						charge = (int) (partialCharge - 0.999);
					} else if (partialCharge > 0.) {
						charge = (int) (partialCharge + 0.999);
					} else
						charge = 0;
					chrg.set(atomIndex, charge);
				} else {
					chrg.set(atomIndex, charge);
				}

				dFlagProperty.setValid(atomIndex, true);
				dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);

				rflagProperty.set(atomIndex, 0x5010);

				// Grouping needs both subst_id and subst_name, but only the name is the key, so
				// rows sharing a name join one group even with different subst_id values.
				if (groupName != null && groupNumber != null) {

					// The dictionary only uses the first 3 letters of the group name.
					String key = groupName;

					PartRef residuePartRef;
					// Consecutive atoms of one residue reuse the previous group without a map
					// lookup.
					if (key.equals(previousKey)) {
						residuePartRef = previousResiduePartRef;
					} else {
						residuePartRef = residueNameAndChainMap.get(key);
						// The first atom of a new residue creates the group through groupAtoms; it
						// is typed as amino acid and given a PDBName only when its first three
						// letters are in the PDB dictionary.
						if (residuePartRef == null) {
							groupPartRefs.add(atomPartRef);
							NameID groupType = GroupType.UNKNOWN;
							String residueName = groupName.length() > 3 ? groupName.substring(0, 3) : groupName;
							int nameIndex = PDBDictionary.getInstance().getDictGroupIndexFromPDBName(residueName);
							if (nameIndex >= 0)
								groupType = GroupType.AA;
							residuePartRef = groups.groupAtoms(key, groupType, groupPartRefs);
							if (nameIndex >= 0)
								residuePDBNameProperty.put(residuePartRef, residueName);
							// Cleared so the list holds just one atom when the next new group is
							// made.
							groupPartRefs.clear();
							residueNameAndChainMap.put(key, residuePartRef);
						}
					}

					if (residuePartRef != null) {
						groups.putPartRefInGroupWithoutHashing(residuePartRef, atomPartRef);
					}
					previousResiduePartRef = residuePartRef;
					previousKey = key;
				}

				inbuf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ee) {
			m_log.error("Error reading atoms:");
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(ee.toString());
		}
		Connectors connectors = chemicalSample.getConnectorsTable();
		// Connectors are hashed once after all atoms, since group membership was added through the
		// call without hashing.
		connectors.hashPartRefToConnectors();

		return inbuf;
	}

	// used by both single and multi-mol2
	String readMolecule(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		// Skips the MOLECULE record and returns the line that ended it; only a FORMAL_CHARGE line
		// has an effect, and the name on the first line is not stored on the sample.
		String inbuf = null;
		try {
			inbuf = bufferedReader.readLine();
			if (inbuf.length() > 0) {
				// The molecule name is the first line after the molecule
				// keyword

				StringTokenizer tokens;
				tokens = new StringTokenizer(inbuf, " \t");

				String name;
				// A first line of only blanks makes nextToken throw, which surfaces as a
				// CACheException.
				name = tokens.nextToken();

				if (name != null && name.length() > 0) {
					// This name should not be used to overwrite
					// the name of the ChemicalSample
				}
			}

			while (bufferedReader.ready()) {
				// Lines are trimmed, so a returned heading has lost any surrounding blanks.
				inbuf = bufferedReader.readLine().trim();
				lineCount++;

				if (inbuf.length() < 1) // blank line
					continue;

				// Once the charge property has been found, keep that
				// knowledge
				if (inbuf.startsWith("FORMAL_CHARGE")) {
					partialChargesAreFormalPartialCharges = true;
				}
				if ((inbuf.startsWith("@<TRIPOS>")) || (inbuf.startsWith("#\tName:")))
					break;

				inbuf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			m_log.error("Error reading molecule: " + e.getMessage());
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(e.toString());
		}
		return inbuf;

	}

	/**
	 * Reads SUBSTRUCTURE rows "id name root_atom [type [dict_type [chain]]]" and sets chain,
	 * sequence number, group type and one-letter code on the group with that name, creating an
	 * empty group if no ATOM row used the name; returns the line that ended the section or null.
	 */
	String readSubStructure(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		String inbuf = null;
		Groups groups = chemicalSample.getGroups();
		StringProperty chainProperty = (StringProperty) groups.getOrMakeProperty("Chain");
		IntProperty seqNumProperty = (IntProperty) groups.getOrMakeProperty("Seqnum");
		NameProperty groupTypeProperty = (NameProperty) groups.getOrMakeProperty("GroupType");
		StringProperty AAcodeProperty = (StringProperty) groups.getOrMakeProperty("AAcode");
		PDBDictionary pdbDictionary = PDBDictionary.getInstance();
		try {
			while (bufferedReader.ready()) {
				String subStructureType = null;
				String dictionaryType = null;
				// Defaults to "", so rows without a chain column still write a chain value.
				String chain = "";
				inbuf = bufferedReader.readLine();
				if (inbuf == null)
					break;

				lineCount++;

				if (inbuf.length() < 1)
					continue;
				if ((inbuf.startsWith("@<TRIPOS>")) || (inbuf.startsWith("#\tName:")))
					break;

				StringTokenizer tokens;
				tokens = new StringTokenizer(inbuf, " \t");
				int numTokens;
				numTokens = tokens.countTokens();

				// idnumber
				String idnumber;
				idnumber = tokens.nextToken();

				String groupName;
				groupName = tokens.nextToken();

				// rootatom
				tokens.nextToken();

				// subtype (optional)
				if (numTokens > 3) {
					subStructureType = tokens.nextToken();
					if (numTokens > 4) {
						dictionaryType = tokens.nextToken();
						if (numTokens > 5) {
							chain = tokens.nextToken();
						}
					}
				}
				NameID groupType = GroupType.UNKNOWN;

				String key = groupName;

				// Same name key as readAtoms, so a substructure row describes the group its atoms
				// joined.
				PartRef residuePartRef = residueNameAndChainMap.get(key);
				if (residuePartRef == null) {
					residuePartRef = groups.addNewPart();
					residueNameAndChainMap.put(key, residuePartRef);
				}

				if (residuePartRef != null) {
					// If the group already has a group type, DON'T change it!
					NameID groupTypeExisting = (NameID) groupTypeProperty.getNameID(residuePartRef);
					// Left at char 0 for names missing from the dictionary, then stored as a
					// one-character string.
					char aaCode = 0;
					String residueName = groupName.length() > 3 ? groupName.substring(0, 3) : groupName;
					int nameIndex = pdbDictionary.getDictGroupIndexFromPDBName(residueName);
					if (nameIndex >= 0) {
						groupType = GroupType.AA;
						aaCode = pdbDictionary.getDictGroupOneLetterCodebyIndex(nameIndex);
					}
					AAcodeProperty.set(residuePartRef, String.valueOf(aaCode));
					if (groupTypeExisting == null) {
						groupTypeProperty.set(residuePartRef, groupType);
					}
					if (chain != null) {
						chainProperty.put(residuePartRef, chain);
					}
					// The id must be an integer; otherwise the NumberFormatException becomes a
					// CACheException.
					seqNumProperty.set(residuePartRef, Integer.parseInt(idnumber));
				}

				inbuf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			m_log.error("Error reading substructure: " + e.getMessage());
			m_log.error(lineCount + ": " + inbuf);

			throw new CACheException(e.toString());
		}
		return inbuf;
	}

	String readComment(ChemicalSample chemicalSample, BufferedReader bufferedReader) {
		// Stores each non-blank line, trimmed, as a new notes row until the next heading or name
		// comment, which it returns.
		String inbuf = null;
		try {
			while (bufferedReader.ready()) {
				inbuf = bufferedReader.readLine();

				lineCount++;

				if (inbuf.length() < 1)
					continue;
				if ((inbuf.startsWith("@<TRIPOS>")) || (inbuf.startsWith("#\tName:")))
					break;

				PartRef partRef = notes.addNewPart();
				comment.put(partRef, inbuf.trim());
				source.put(partRef, mol2Source);
				inbuf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			m_log.error("Error reading comment: " + e.getMessage());
			m_log.error(lineCount + ": " + inbuf);

			throw new CACheException(e.toString());
		}
		return inbuf;
	}

	String readBonds(ChemicalSample chemicalSample, BufferedReader bufferedReader) {

		// Reads BOND rows "id atom1 atom2 type", creates the bonds and returns the line that ended
		// the section or null; "nc" and "du" create no bond, "am" becomes single, and "un" or any
		// unlisted type becomes weak.
		String inbuf = null;
		Atoms atoms = chemicalSample.getAtomsTable();
		IntProperty anum = (IntProperty) atoms.getOrMakeProperty("anum");
		IntProperty chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		Bonds bonds = chemicalSample.getBondsTable();
		IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
		Connectors connectors = chemicalSample.getConnectorsTable();
		Groups groups = chemicalSample.getGroups();
		// Bond may associate with groups
		try {
			// Atoms already given a double bond in this section; used to split aromatic bonds into
			// single and double and to clear oxygen charges.
			HashSet<PartRef> hasDoubleBond = new HashSet<PartRef>();
			while (bufferedReader.ready()) {
				inbuf = bufferedReader.readLine();
				lineCount++;
				if (inbuf.length() < 1)
					continue;
				if ((inbuf.startsWith("@<TRIPOS>")) || (inbuf.startsWith("#\tName:")))
					break;

				StringTokenizer tokens;
				tokens = new StringTokenizer(inbuf, " \t");

				// bondID
				tokens.nextToken();

				// atom1ID
				String atom111;
				atom111 = tokens.nextToken();

				// atom2ID
				String atom222;
				atom222 = tokens.nextToken();

				// Offset by startingNumAtoms so the file's atom numbers reach the atoms this
				// molecule's ATOM section added.
				PartRef atom1 = PartRef.getPartRef(DataDictionary.ATOMID, (Integer.parseInt(atom111) + startingNumAtoms));
				PartRef atom2 = PartRef.getPartRef(DataDictionary.ATOMID, (Integer.parseInt(atom222) + startingNumAtoms));

				// bondtype
				String ttt;

				// Store the aromatic flag, needed to make these bonds
				// either single or double later on
				// 1 = single
				// 2 = double
				// 3 = triple
				// am = amide
				// ar = aromatic
				// du = dummy (marks attachment of an atom in an identified
				// "stub" to
				// another atom).
				// nc = not connected
				ttt = tokens.nextToken();
				int aromatic = 0;
				NameID bondType = BondType.Weak;
				if (ttt.equals("1"))
					bondType = BondType.Single;
				else if (ttt.equals("2")) {
					bondType = BondType.Double;
					hasDoubleBond.add(atom1);
					hasDoubleBond.add(atom2);
				} else if (ttt.equals("3"))
					bondType = BondType.Triple;
				else if (ttt.equals("am"))
					bondType = BondType.Single;
				else if (ttt.equals("nc"))
					bondType = BondType.None;
				else if (ttt.equals("du"))
					bondType = BondType.None;
				else if (ttt.equals("un"))
					bondType = BondType.Weak;
				else if (ttt.equals("ar")) {
					// Aromatic bonds alternate in file order: a bond becomes double only if
					// neither atom has one yet. A ring listed 1-2, 2-3, 3-4, 4-5, 5-6, 6-1 gives
					// double, single, double, single, double, single, and each keeps aromatic = 1.
					aromatic = 1;
					if (!hasDoubleBond.contains(atom1) && !hasDoubleBond.contains(atom2)) {
						bondType = BondType.Double;
						hasDoubleBond.add(atom1);
						hasDoubleBond.add(atom2);
					} else {
						bondType = BondType.Single;
					}
				}
				if (bondType != BondType.None) {
					PartRef bondPartRef = chemicalSample.bondAtoms(atom1, atom2, bondType);
					groups.putNewBondIntoGroups(bondPartRef, atom1, atom2, connectors);
					if (aromaticProperty != null)
						aromaticProperty.set(bondPartRef, aromatic);
				}

				// Remove formal charges if they are found on atoms and the
				// bonds contain double bonds
				if (anum.getAsInt(atom1) == 8 && chrg.getAsInt(atom1) == -1 && hasDoubleBond.contains(atom1))
					chrg.set(atom1, 0);
				// For a carboxylate whose two O.co2 oxygens got -1 in readAtoms and whose carbon
				// has no other double bond, "ar" bonds make the first oxygen double and clear its
				// charge, while the second stays single and keeps -1.
				if (anum.getAsInt(atom2) == 8 && chrg.getAsInt(atom2) == -1 && hasDoubleBond.contains(atom2))
					chrg.set(atom2, 0);

				inbuf = null;
			}
			// Runs once after all rows, when every aromatic bond carries its flag.
			bonds.setAlternatingSingleDoubleFromAromaticProperty(null, null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			m_log.error("Error reading bonds: " + e.getMessage());
			m_log.error(lineCount + ": " + inbuf);

			throw new CACheException(e.toString());
		}
		return inbuf;
	}

	/**
	 * Reads the unit cell line of a CRYSIN section into the MD box of the sample.
	 *
	 * @param chemicalSample
	 * @param bufferedReader
	 * @throws IOException
	 */
	private String readCrystal(ChemicalSample chemicalSample, BufferedReader bufferedReader) throws IOException {
		String inbuf;
		String tokens[];
		inbuf = bufferedReader.readLine().trim();
		lineCount++;
		tokens = inbuf.split("\\s+");
		// Six tokens give cell lengths a, b, c and angles alpha, beta, gamma; exactly eight add
		// space group number and setting, while seven or more than eight leave the space group
		// null.
		if (tokens.length >= 6) {
			double a = Util.parseDouble(tokens[0]);
			double b = Util.parseDouble(tokens[1]);
			double c = Util.parseDouble(tokens[2]);
			double alpha = Util.parseDouble(tokens[3]);
			double beta = Util.parseDouble(tokens[4]);
			double gamma = Util.parseDouble(tokens[5]);
			SpaceGroup sg = null;
			if (tokens.length == 8) {
				int groupID = Integer.parseInt(tokens[6]);
				int variant = Integer.parseInt(tokens[7]);
				// The file counts settings from 1 and the lookup from 0, so setting 1 is variant
				// 0.
				sg = SpaceGroupUtils.getInstance().getSpaceGroup(groupID, variant - 1);
				if (sg == null) {
					// In Mol2ToCAChe this IOException lands in the IOException catch, which prints
					// it and stops reading the molecule.
					throw new IOException(String.format("Could not identify group %d setting %d", groupID, variant));
				}
			}

			// The box origin is a zero vector.
			MDBox box = new MDBox(sg, new double[3], true, a, b, c, alpha, beta, gamma);
			chemicalSample.getMDBoxPart().setBox(box);

			// Only the one line after the heading is consumed; null makes Mol2ToCAChe read a fresh
			// line.
			inbuf = null;
		} else {
			// Fewer than six tokens fails at once.
			throw new CACheException("Cannot parse '" + inbuf + "' as a @<TRIPOS>CRYSIN entry");
		}

		return inbuf;
	}

	/**
	 * Splits a multi-molecule mol2 file into one CSF file per molecule in the file's directory,
	 * optionally beautifying each, and returns the created File objects; an IOException ends the
	 * loop and returns the files made so far.
	 */
	public Object[] multiMol2ToCSF(File mol2File, boolean convert2Dto3D, boolean addMissingHydrogens) {
		HashMap<String, Integer> filesAdded = new HashMap<String, Integer>();
		ArrayList<File> createdFiles = new ArrayList<File>();
		int numCreated = 0; // actual number of new csf roots
		try {

			m_log.debug("Start read of " + mol2File);
			// Do not read this one with the FileReader to avoid locking
			// the file, but use the following:
			InputStream inStream = null;
			ChemicalSample chemicalSample = null;
			URL url;

			url = new URL("file:" + mol2File.getAbsolutePath());
			inStream = url.openStream();

			ProgressMonitorInputStream progressStream = new ProgressMonitorInputStream(null,
					"Reading " + mol2File.getAbsolutePath(), inStream);

			// Uses the default charset here, unlike the US-ASCII reader in read.
			InputStreamReader inputStream = new InputStreamReader(progressStream);

			BufferedReader bufferedReader = new BufferedReader(inputStream, 8194);

			boolean moreMol2 = true;
			File csfFile = null;
			// start reading entries
			String nextInput = null;
			String csfName = null;
			while (moreMol2) {
				bufferedReader.mark(1024);

				// Default name sample_N; numCreated advances on every pass, even when a molecule
				// name replaces the default.
				csfName = mol2File.getParent() + Util.FILE_SEPARATOR + "sample_" + Integer.toString(numCreated++)
						+ CACheFileType.CSFsuffix;

				// initialize the sample item
				String aName = null;
				// next molecule starts with the next line, read that line
				if (nextInput == null) {
					nextInput = bufferedReader.readLine();
					if (nextInput == null)
						break;
				}

				// stripStart removes leading characters from the set '#', tab, 'N', 'a', 'm', 'e',
				// ':' rather than the literal prefix: "#\tName: aspirin" gives " aspirin", trimmed
				// to "aspirin", while "#\tName:amide" gives "ide".
				if (!nextInput.startsWith("@<TRIPOS>")) {
					// If the name begins with a '#', strip that off
					// read name
					aName = StringUtils.stripStart(nextInput, "#\tName:");
					aName = aName.trim();
					if (aName.length() > 0) {
						aName = Util.cleanupFileNameString(aName);
						csfName = mol2File.getParent() + Util.FILE_SEPARATOR + aName + CACheFileType.CSFsuffix;
					}
				}
				csfFile = new File(csfName);

				// create new sample
				chemicalSample = new ChemicalSample(csfName, CACheFileType.CSF);

				// The line that started the next molecule comes back and seeds the next pass; null
				// means input ended.
				nextInput = readMol2file(chemicalSample, bufferedReader, nextInput);
				if (nextInput == null)
					moreMol2 = false;
				// check if anything was read
				if (csfFile != null && chemicalSample != null) {
					chemicalSample.selectAll();
					// With conversion, a flat 2D molecule gets valence, ring and comprehensive
					// beautifying and a 3D one valence only; without it, addMissingHydrogens picks
					// valence, else only electrons and hybrid configuration are fixed.
					if (convert2Dto3D) {
						if (chemicalSample.is2DinZ()) {
							Beautifier.beautifyValence(chemicalSample, false);
							Beautifier.beautifyRings(chemicalSample);
							Beautifier.beautifyComprehensive(chemicalSample);
						} else {
							Beautifier.beautifyValence(chemicalSample, false);
						}
					} else {
						if (chemicalSample.is2DinZ()) {
						}
						if (addMissingHydrogens) {
							Beautifier.beautifyValence(chemicalSample, false);
						} else {
							// This line will remove impossible valences due
							// to incorrect charge
							Beautifier.beautifyElectrons(chemicalSample);
							Beautifier.beautifyHybridConfiguration(chemicalSample);

						}
					}

					// change the names to avoid overwriting
					// when the same name is read as sample_#.
					// We need pay attention here since the number extension
					// may get cut off
					csfFile = CACheFileType.getUniqueCSFFile(chemicalSample.getName(), mol2File, filesAdded);

					chemicalSample.setName(csfFile.getName());
					chemicalSample.setPath(csfFile.getAbsolutePath());

					// Saved under the unique name; checkVariant is not run on this path.
					MoleculeIO.save(chemicalSample);
					createdFiles.add(csfFile);

				}
				chemicalSample = null;
			}

		}

		catch (IOException ee) {
			ee.printStackTrace();
		}

		return createdFiles.toArray();

	}

	// used by both single and multi-mol2
	public String readMol2file(ChemicalSample chemicalSample, BufferedReader bufferedReader, String name) {
		// read structures
		String nextInput = Mol2ToCAChe(chemicalSample, bufferedReader, name);

		// do any debugging that is needed on the mol
		chemicalSample.validateNumberOfRows();
		chemicalSample.getConnectorsTable().debugClean(); // remove any self bonds to atom in ConnectorsTable
		// The line Mol2ToCAChe left pending, which starts the next molecule, or null when input
		// ended.
		return nextInput;

	}

	/**
	 * Detects lower-case GAFF-style atom types: readAtoms stores a dotless type such as "ca" whole
	 * as the symbol, so an atom named e.g. "C1" with symbol "ca" marks the sample TRIPOS_ANT. Then
	 * each atom whose symbol does not start upper-case takes atomic number, symbol and MD atom
	 * type from MDAtomType.GAFF; upper-case symbols stay as read.
	 */
	private void checkVariant(ChemicalSample chemicalSample) {

		Atoms atomTable = chemicalSample.getAtomsTable();
		StringProperty symProp = (StringProperty) atomTable.getSymProperty();
		StringProperty nameProp = (StringProperty) atomTable.getProperty("name");
		IntProperty anumProp = atomTable.getAnumProperty();

		for (int i = 0; i < atomTable.size(); i++) {
			String symbol = symProp.getAsString(i);
			String name = nameProp.getAsString(i);
			if (symbol != null && symbol.length() != 0 && name != null && name.length() != 0) {
				if (Character.isUpperCase(name.charAt(0)) && Character.isLowerCase(symbol.charAt(0))) {
					chemicalSample.setFileType(CACheFileType.TRIPOS_ANT);
					break;
				}

			}
		}

		// Reached only when the scan above, which stops at the first matching atom, marked the
		// sample.
		if (chemicalSample.getFileType() == CACheFileType.TRIPOS_ANT) {
			for (int i = 0; i < atomTable.size(); i++) {
				String symbol = symProp.getAsString(i);
				if (symbol != null && symbol.length() != 0) {
					if (!Character.isUpperCase(symbol.charAt(0))) {
						MDAtomType.GAFF gaffAtom = new MDAtomType.GAFF(symbol);
						anumProp.set(i, gaffAtom.getAtomicNumber());
						symProp.set(i, gaffAtom.getAtomSymbol());
						atomTable.setMEMDAtomType(atomTable.getPartRef(i), gaffAtom.getAtomType());
					}
				}
			}
		}
	}

}

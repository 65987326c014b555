/*
 * Parses a BDL text file into a ChemicalSample. Two unit-cell lines build the MD box, a file-info
 * line gives the number of molecule types, and each type brings its own atom and bond lines. read
 * wraps the stream in a marked reader, lets readInto fill the sample, then sets the sample's name,
 * path and file type. readInto stores atoms in order per type and applies each bond line to every
 * copy of that molecule, flagging aromatic bonds before rebuilding alternating single and double
 * bonds. Format and parse failures become CACheException.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.atomtype.MDAtomType;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;

/**
 * An importer/reader for the BDL file format.
 * 
 */
public class BDLReader extends MoleculeReaderAdapter {
	private static org.apache.logging.log4j.Logger m_log = LogManager
			.getLogger(BDLReader.class);



	// Unit cell: "^\\s*(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$"
	// $1 - unit cell index (not used)
	// $2 - unit cell dimension a (alpha on the angles line)
	// $3 - unit cell dimension b (beta on the angles line)
	// $4 - unit cell dimension c (gamma on the angles line)

	// File info: "^\\s*(\\d+)\\s+(\\d+)\\s*(\\d*)\\s*$"
	// $1 - flag
	// $2 - number of molecule types
	// $3 - atomic mass flag (if "2", atomic mass is provided)

	// Number of molecules: "^\\s*(\\d+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*$"
	// $1 - index (not used)
	// $2 - molecule name
	// $3 - number of molecules
	// $4 - number of atoms per molecule
	// $5 - number of bonds per molecule

	// Number of atoms: "^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$" (with atomic masses)
	// $1 - atom number
	// $2 - atom identifier (symbol + atom type) - unknown symbols will be treated as carbon
	// $3 - partial charge
	// $4..$6 - x, y, and z coordinates
	// $7 - atomic mass

	// Number of atoms: "^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$" (without atomic masses)
	// $1 - atom number
	// $2 - atom identifier (symbol + atom type) - unknown symbols will be treated as carbon
	// $3 - partial charge
	// $4..$6 - x, y, and z coordinates


	// Bonds: "^\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$"
	// $1 - index (not used)
	// $2..$3 - indices of bonded atoms (atoms counted by position in appropriate lists)
	// $4 - bond order, or "AR" for aromatic

	private static final Pattern UNIT_CELL_PATTERN = Pattern
			.compile("^\\s*(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$");
	private static final Pattern FILE_INFO_PATTERN = Pattern
			.compile("^\\s*(\\d+)\\s+(\\d+)\\s*(\\d*)\\s*$");
	private static final Pattern MOLECULE_PATTERN = Pattern
			.compile("^\\s*(\\d+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*$");
	private static final Pattern ATOM_PATTERN_AM = Pattern
			.compile("^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$");
	private static final Pattern ATOM_PATTERN_NOAM = Pattern
			.compile("^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$");
	private static final Pattern BOND_PATTERN = Pattern
			.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");
	/**
	 * Indices into the coordinate array filled from groups 4 to 6 of an atom line.
	 */
	private static final int X = 0;

	private static final int Y = 1;
	private static final int Z = 2;

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		return new ReadFileFilters[] { ReadFileFilters.BDL };
	}

	/**
	 * Any exception, including a CACheException from readInto, is rethrown wrapped in a new
	 * CACheException.
	 */
	@Override
	public ChemicalSample read(InputStream inStream, final String path,
			ImportLog log) throws CACheException {
		ChemicalSample chemicalSample = new ChemicalSample(path,
				CACheFileType.BDL);

		chemicalSample.setPath(chemicalSample.getPath());

		String lowercaseName = path.toLowerCase();

		String lowercaseFilepath = chemicalSample.getPath().toLowerCase();
		try {
			InputStreamReader inputStream = new InputStreamReader(inStream,
					"US-ASCII");
			BufferedReader bufferedReader = new BufferedReader(inputStream,
					4000);
			// readInto begins with reset, which throws unless the reader is marked; marking at the
			// start here lets it read from the first line.
			bufferedReader.mark(256);

			bufferedReader.reset();

			readInto(chemicalSample, bufferedReader);

			// Drops the .bdl extension to form the name; the cut position is found in the
			// lowercased text, so an upper-case .BDL is stripped too.
			if (lowercaseName.endsWith(".bdl"))
				chemicalSample.setName(chemicalSample.getPath().substring(0,
						lowercaseName.lastIndexOf(".bdl")));

			// Without a writer for this path, the name and path get the CSF suffix and the type
			// becomes CSF, so all three point at a CSF file.
			if (InstalledFormats.getMoleculeWriter(path) != null) {
				chemicalSample.setFileType(CACheFileType.BDL);
			} else {
				String newName = chemicalSample.getName();
				newName += CACheFileType.CSFsuffix;
				chemicalSample.setName(newName);
				if (lowercaseFilepath.endsWith(".bdl"))
					chemicalSample.setPath(chemicalSample.getPath().substring(
							0, lowercaseFilepath.lastIndexOf(".bdl")));

				String newPath = chemicalSample.getPath();
				newPath += CACheFileType.CSFsuffix;

				chemicalSample.setPath(newPath);
				chemicalSample.setFileType(CACheFileType.CSF);
			}
			return chemicalSample;
		} catch (Exception e) {
			throw new CACheException(e);
		}
	}

	/**
	 * Needs a marked reader; it resets to the mark and reads the whole structure from there. A
	 * null line at end of file reaches Pattern.matcher and throws NullPointerException, which is
	 * reported as a missing line.
	 */
	public void readInto(ChemicalSample cs, BufferedReader bufferedReader) {
		try {

			bufferedReader.reset();

			// Unit cell: "^\\s*(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$"
			String unitCellDimensionLine = bufferedReader.readLine();
			Matcher dimMatcher = UNIT_CELL_PATTERN.matcher(unitCellDimensionLine);
			if (!dimMatcher.matches()) {
				throw new CACheException("Unreadable line of unit cell dimensions");
			}
			String unitCellAnglesLine = bufferedReader.readLine();
			Matcher angleMatcher = UNIT_CELL_PATTERN.matcher(unitCellAnglesLine);
			if (!angleMatcher.matches()) {
				throw new CACheException("Unreadable line of unit cell angles");
			}
			double cellA = Util.parseDouble(dimMatcher.group(2));
			double cellB = Util.parseDouble(dimMatcher.group(3));
			double cellC = Util.parseDouble(dimMatcher.group(4));
			double alpha = Util.parseDouble(angleMatcher.group(2));
			double beta = Util.parseDouble(angleMatcher.group(3));
			double gamma = Util.parseDouble(angleMatcher.group(4));
			// The same box later converts every atom's coordinates, so it must exist before any
			// atom line is read.
			MDBox box = new MDBox(new double[3], false, cellA, cellB, cellC, alpha,
					beta, gamma);
			cs.getMDBoxPart().setBox(box);

			// File info: "^\\s*(\\d+)\\s+(\\d+)\\s*(\\d*)\\s*$"
			String fileInfoLine = bufferedReader.readLine();
			Matcher fileInfoMatcher = FILE_INFO_PATTERN.matcher(fileInfoLine);
			if (!fileInfoMatcher.matches()) {
				throw new CACheException("Incorrect file info line");
			}
			int molTypeCount = Integer.parseInt(fileInfoMatcher.group(2));
			// groupCount() is always 3 for this pattern. When the third number is missing, group 3
			// matches the empty string, so masses count as present only when it is exactly 2.
			boolean atomicMassPresent = fileInfoMatcher.groupCount() == 3 && fileInfoMatcher.group(3).equals("2");

			for (int i = 0; i < molTypeCount; i++) {
				// Number of molecules: "^\\s*(\\d+)\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*$"
				String molDefLine = bufferedReader.readLine();
				Matcher moleculeMatcher = MOLECULE_PATTERN.matcher(molDefLine);
				if (!moleculeMatcher.matches()) {
					throw new CACheException("Molecule definition expected: " + molDefLine);
				}
				int molCount = Integer.parseInt(moleculeMatcher.group(3));
				int atomCount = Integer.parseInt(moleculeMatcher.group(4));
				int bondCount = Integer.parseInt(moleculeMatcher.group(5));

				// atoms of molecule j are stored at j * atomCount .. j * atomCount + atomCount - 1
				List<PartRef> atomRef = new ArrayList<PartRef>();
				// atomRef is rebuilt for each type, so bond indices are local to it. With
				// atomCount 0, no atom lines are read.
				for (int j = 0; j < molCount && atomCount > 0; j++) {
					Atoms atomTable = cs.getAtomsTable();
					for (int k = 0; k < atomCount; k++) {
						// Number of atoms: "^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$" (with atomic masses)
						// Number of atoms: "^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$" (without atomic masses)
						String atomDefLine = bufferedReader.readLine();
						// Group 2 is greedy, so the last four fields (five with masses) become
						// charge, x, y, z and mass. Everything before them is the identifier,
						// which may contain spaces.
						Matcher atomMatcher = atomicMassPresent ? ATOM_PATTERN_AM.matcher(atomDefLine) : ATOM_PATTERN_NOAM.matcher(atomDefLine);
						if (!atomMatcher.matches()) {
							throw new CACheException("Atom definition expected: " + atomDefLine);
						}

						String atomName = atomMatcher.group(2).trim();
						double charge = Util.parseDouble(atomMatcher.group(3));
						double atomicMass = atomicMassPresent ? Util.parseDouble(atomMatcher.group(7)) : Double.NaN;
						double[] atomCoords = new double[3];
						atomCoords[X] = Util.parseDouble(atomMatcher.group(4));
						atomCoords[Y] = Util.parseDouble(atomMatcher.group(5));
						atomCoords[Z] = Util.parseDouble(atomMatcher.group(6));
						box.toCartesian(atomCoords);
						// The symbol is the first two characters, trimmed: C CA gives C with type
						// CA, ClCA gives Cl with type CA, and C alone gives C with an empty type.
						// An unknown symbol is stored as carbon but keeps its own text as the
						// symbol.
						String atomSymbol = atomName.length() > 1 ? atomName.substring(0, 2).trim() : atomName;
						int atomicNum = PeriodicTable.getAtomicNumber(atomSymbol);
						if (atomicNum<1)
						{
							atomicNum = 6;
						}
						PartRef atom = atomTable.addAtom(atomicNum, atomCoords,
								null, 0, AtomHybrid.Unknown_Hybrid);
						atomRef.add(atom);
						atomTable.setAtomSymbol(atom, atomSymbol);
						if (atomName.length() > 2) {
							String atomType = atomName.substring(2);
							MDAtomType enumAtomType = MDAtomType
									.fixedForCode(atomType);
							// Unlike an unknown symbol, an unknown type code stops the import.
							if (enumAtomType == null) {
								throw new CACheException("Unknown atom type: " + atomType);
							}
							atomTable.setMEMDAtomType(atom, enumAtomType);
						} else {
							atomTable.setMEMDAtomType(atom, MDAtomType.FIXED_EMPTY);
						}
						atomTable.setPartialCharge(atom, charge);
						if (atomicMassPresent) {
							atomTable.setMass(atom, atomicMass);
						}
					}
				}

				Bonds bondTable = cs.getBondsTable();
				for (int l = 0; l < bondCount; l++) {
					// Bonds: "^\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$"
					String bondDefLine = bufferedReader.readLine();
					Matcher bondMatcher = BOND_PATTERN.matcher(bondDefLine);
					if (!bondMatcher.matches()) {
						throw new CACheException("Bond definition expected: " + bondDefLine);
					}
					// Bond atoms are 1-based within one molecule. For atomCount 3 and two copies,
					// bond 1-2 joins atomRef 0 and 1, then 3 and 4.
					int bondedAtom1 = Integer.parseInt(bondMatcher.group(2)) - 1;
					int bondedAtom2 = Integer.parseInt(bondMatcher.group(3)) - 1;
					if (bondedAtom1 < 0 || bondedAtom1 >= atomCount
							|| bondedAtom2 < 0 || bondedAtom2 >= atomCount) {
						throw new CACheException("Bond refers to an unknown atom: " + bondDefLine);
					}

					NameID bondType = getBondType(bondMatcher.group(4));
					Bonds.MEMDBondType memdBondType = getMEMDBondType(bondType);
					// Aromatic bonds are formed as single and then flagged aromatic; the flag
					// drives the alternating-bond pass after all types are read.
					NameID initialBondType = bondType == BondType.Aromatic ? BondType.Single
							: bondType;
					for (int k = 0; k < molCount; k++) {
						PartRef bondRef = cs.bondAtoms(atomRef.get(k * atomCount + bondedAtom1),
								atomRef.get(k * atomCount + bondedAtom2), initialBondType);
						if (bondRef == null) {
							throw new CACheException("Internal error, cannot form bonds");
						}
						if (bondType == BondType.Aromatic) {
							bondTable.setAromaticBondType(bondRef,true);
						}
						bondTable.setMEMDBondType(bondRef, memdBondType);
					}
				}
			}
			
			// re-create the alternating double and single bonds of the Kekule structure
			cs.selectAll();
			cs.getBondsTable().setAlternatingSingleDoubleFromAromaticProperty(null,null);
			
			// Only the single next line is checked: blank or missing is fine, anything else fails,
			// and lines after it are not read.
			String lastLine = bufferedReader.readLine();
			if (lastLine != null && lastLine.trim().length() > 0) {
				throw new CACheException("Unexpected content: " + lastLine);
			}
		} catch (NumberFormatException nfe) {
			throw new CACheException("Non-numeric value: " + nfe.getLocalizedMessage());
		} catch (NullPointerException npe) {
			throw new CACheException("Missing expected line");
		} catch (IOException e) {
			throw new CACheException(e);
		}
	}

	/**
	 * Numbers 2 and 3 give double and triple, and any other number gives single; non-numeric AR in
	 * any case gives aromatic, and other text gives single.
	 */
	private NameID getBondType(String bondName) {
		NameID result = BondType.Single;
		try {
			int number = Integer.parseInt(bondName);
			switch (number) {
			case 2:
				result = BondType.Double;
				break;
			case 3:
				result = BondType.Triple;
				break;
			default:
				result = BondType.Single;
			}
		} catch (NumberFormatException nfe) {
			if (bondName.toUpperCase().equals("AR")) {
				result = BondType.Aromatic;
			}
		}
		return result;
	}

	/**
	 * getBondType yields only these four types, so readInto never receives null from here.
	 */
	private Bonds.MEMDBondType getMEMDBondType(NameID bondType) {
		if (bondType == BondType.Single) {
			return Bonds.MEMDBondType.FIXED_SINGLE;
		}
		if (bondType == BondType.Double) {
			return Bonds.MEMDBondType.FIXED_DOUBLE;
		}
		if (bondType == BondType.Triple) {
			return Bonds.MEMDBondType.FIXED_TRIPLE;
		}
		if (bondType == BondType.Aromatic) {
			return Bonds.MEMDBondType.FIXED_AROM_AR;
		}
		return null;
	}

}

/*
 * Holds a fixed-size array of LammpsDataTable objects and writes the force-field part of a LAMMPS
 * input from them. The potentials can come from potential-library files in a directory, from
 * built-in OPLS UA parameters, from a fixed Kremer-Grest block, or from a LammpsPotentialLib table
 * entry. Type IDs are numbered across all tables in one run: each table's atom or connection types
 * are shifted by the summed counts of the tables before it and written 1-based. Most writers catch
 * FileStreamException, print its stack trace and still return true; writePotentialsOPLSUA and
 * writePotentials(FileStream, String, boolean) let it propagate.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.chemicalsample.atomtype.OPLSUAAtomType;
import com.scigress.chemicalsample.atomtype.OPLSUAIntramolecularInteraction;
import com.scigress.chemicalsample.kg.KGData;

import java.io.File;
import java.util.ArrayList;

public class LammpsDataManager {
	/**
	 * Equals the length of m_lammpsDataTable, or 0 when the array is null; every loop over the
	 * tables is bounded by this value.
	 */
	private int m_dataTableCount;
	
	private LammpsDataTable[] m_lammpsDataTable;

	/**
	 * A count of zero or less gives a null array and a count of 0, so methods that loop to
	 * m_dataTableCount write nothing. For example, 3 gives three new, separate tables.
	 */
	public LammpsDataManager(int nDataTable) {
		if(nDataTable > 0) {
			m_dataTableCount = nDataTable;
			m_lammpsDataTable = new LammpsDataTable[m_dataTableCount];
			
			for(int i=0; i< nDataTable; i++) {
				m_lammpsDataTable[i] = new LammpsDataTable();
			}
		} else {
			m_dataTableCount = 0;
			m_lammpsDataTable = null;
		}
	}
	
	@Override
	public LammpsDataManager clone() {
		LammpsDataManager other = new LammpsDataManager(this.getDataTableCount());
		for(int i=0; i < m_dataTableCount; i++) {
			other.m_lammpsDataTable[i] = m_lammpsDataTable[i].clone();
		}
		return other;
	}
	
	public int getDataTableCount() {
		return m_dataTableCount;
	}
	
	/**
	 * Returns the internal array itself, so changes made through it affect this manager.
	 */
	public LammpsDataTable[] getLammpsDataTable() {
		return m_lammpsDataTable;
	}

	/**
	 * listFiles returns null when dir is not a readable directory, and then nothing is written.
	 * Each regular file is read into its own DbPotentialLib and dispatched through writePotential.
	 * A blank line follows every file, whether or not anything was written for it. The order of
	 * files is whatever listFiles gives.
	 */
	public boolean writePotentials(FileStream lin_fs, String dir, boolean generateIntramolecularInteractions) throws FileStreamException {
	
		File directory = new File(dir);
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					DbPotentialLib dbPot = new DbPotentialLib();
					dbPot.read(file.getAbsolutePath());
					this.writePotential(lin_fs, dbPot, generateIntramolecularInteractions);
					lin_fs.writeLine();
				}
			}
		}
		
		return true;
	}
	
	public boolean writePotentialsOPLSUA(FileStream lin_fs) throws FileStreamException {
		// The long-range Coulomb pair style is chosen only if at least one atom type has a nonzero
		// OPLS UA charge.
		boolean bChargeDefined = this.isAnyChargeDefined(true);
		if(bChargeDefined) { // Charges defined:  ===============================================================
			lin_fs.writeLine("pair_style      lj/cut/coul/long 10.0");
		} else { // All charges zero:  ==========================================================================
			lin_fs.writeLine("pair_style      lj/cut 10.0");
		}
		
		// For example, tables with 2 and 3 atom types give pairs among IDs 1..2 and then, after
		// the offset becomes 2, among IDs 3..5. Only pairs inside one table are written. k starts
		// at j, so each unordered pair, including a type with itself, appears once: (1,1), (1,2),
		// (2,2).
		int nAtomTypeOffset = 0;
		for(int i=0; i < m_dataTableCount; i++) { // For each data table
			for(int j=0; j < m_lammpsDataTable[i].nAtomTypeCount; j++) {
				for(int k=j; k < m_lammpsDataTable[i].nAtomTypeCount; k++) {
					OPLSUAAtomType type1 = LammpsDataManager.getOPLSUAAtomType( m_lammpsDataTable[i].atomTypeTable[j] );
					OPLSUAAtomType type2 = LammpsDataManager.getOPLSUAAtomType( m_lammpsDataTable[i].atomTypeTable[k] );
					
					// Both parameters are plain arithmetic means of the two types' values; the
					// line puts the force value before the radius.
					double avgRadius = ( type1.getVDWRadius() + type2.getVDWRadius() ) / 2.0;
					double avgForce = ( type1.getVDWForce() + type2.getVDWForce() ) / 2.0;
					
					lin_fs.writeLine(String.format("pair_coeff    %d    %d    %.4f  %.4f", nAtomTypeOffset + j + 1, nAtomTypeOffset + k + 1, avgForce, avgRadius));
				}
			}
			nAtomTypeOffset += m_lammpsDataTable[i].nAtomTypeCount;
		}
		lin_fs.writeLine();
		
		// Bonds:  ==========================================================================
		lin_fs.writeLine("bond_style      harmonic");
		// Restarts at 0 for each section and grows by each table's connection-type count, so a
		// table's types continue after those of the previous tables.
		int nTypeIds = 0;
		for(int i=0; i < m_dataTableCount; i++) { // For each data table
			writePotentialOPLSUA(lin_fs, "bond_coeff", OPLSUAIntramolecularInteraction.Type.BOND, 
					m_lammpsDataTable[i].atomTypeTable, m_lammpsDataTable[i].nConnTypeBond, m_lammpsDataTable[i].bondConnTable, nTypeIds);
			nTypeIds += m_lammpsDataTable[i].nConnTypeBond;
		}
		lin_fs.writeLine();
		
		// Angles:  ==========================================================================
		lin_fs.writeLine("angle_style      harmonic");
		nTypeIds = 0;
		for(int i=0; i < m_dataTableCount; i++) { // For each data table
			writePotentialOPLSUA(lin_fs, "angle_coeff", OPLSUAIntramolecularInteraction.Type.ANGLE,
					m_lammpsDataTable[i].atomTypeTable, m_lammpsDataTable[i].nConnTypeAngle, m_lammpsDataTable[i].angleConnTable, nTypeIds);
			nTypeIds += m_lammpsDataTable[i].nConnTypeAngle;
		}
		lin_fs.writeLine();
		
		// Torsions:  ==========================================================================
		lin_fs.writeLine("dihedral_style      opls");
		nTypeIds = 0;
		for(int i=0; i < m_dataTableCount; i++) { // For each data table
			writePotentialOPLSUA(lin_fs, "dihedral_coeff", OPLSUAIntramolecularInteraction.Type.DIHEDRAL,
					m_lammpsDataTable[i].atomTypeTable, m_lammpsDataTable[i].nConnTypeTorsion, m_lammpsDataTable[i].torsionConnTable, nTypeIds);
			nTypeIds += m_lammpsDataTable[i].nConnTypeTorsion;
		}
		lin_fs.writeLine();
		
		// Improper torsions:  ==========================================================================
		lin_fs.writeLine("improper_style      cvff");
		nTypeIds = 0;
		for(int i=0; i < m_dataTableCount; i++) { // For each data table
			writePotentialOPLSUA(lin_fs, "improper_coeff", OPLSUAIntramolecularInteraction.Type.OUT_OF_PLANE, 
					m_lammpsDataTable[i].atomTypeTable, m_lammpsDataTable[i].nConnTypeOutOfPlane, m_lammpsDataTable[i].outOfPlaneConnTable, nTypeIds);
			nTypeIds += m_lammpsDataTable[i].nConnTypeOutOfPlane;
		}
		lin_fs.writeLine();
		
		return true;
	}
	
	/**
	 * Every line is fixed except angle_coeff, which takes the stiffness from kgData. The "*"
	 * wildcard applies each coefficient to all types.
	 */
	public boolean writePotentialsKremerGrest(FileStream lin_fs, KGData kgData) throws FileStreamException {
		lin_fs.writeLine("# potentials section taken from http://kremer-grest.example/ (fixed content except angle_coeff)");
		lin_fs.writeLine("pair_style  lj/cut 1.12246204830937");
		lin_fs.writeLine("pair_coeff      * * 1.0 1.0");
		lin_fs.writeLine("pair_modify     shift yes");
		lin_fs.writeLine();
		lin_fs.writeLine("bond_style      fene");
		lin_fs.writeLine("bond_coeff      * 30.0 1.5 1.0 1.0");
		lin_fs.writeLine();
		lin_fs.writeLine("angle_style     cosine");
		lin_fs.writeLine( String.format("angle_coeff     * %f", kgData.getStiffness(true)));
		
		lin_fs.writeLine("special_bonds fene");
		lin_fs.writeLine("# potentials section end");
		lin_fs.writeLine();
		
		return true;
	}
	
	/**
	 * For each connection type from 1 to nConnType, the first connection of that type in pConn
	 * decides the line. Its atom-type indices are mapped through atomTypeTable to OPLS UA types
	 * and the interaction is looked up. A hit gives a coefficient line with ID connType +
	 * nTypeIds; a miss gives a "#" comment. Types with no connection in pConn give no line at all.
	 */
	private void writePotentialOPLSUA(FileStream fs, String strCoeff, OPLSUAIntramolecularInteraction.Type type, 
			String[] atomTypeTable, int nConnType, Connection[] pConn, int nTypeIds) throws FileStreamException {
		
		// For each connection type:  ====================================================
		int atomCount = type.getAtomCount();
		for(int connType = 1; connType <= nConnType; connType++) { // First connection type is one..
			// For each connection in the data table:
			for(Connection conn : pConn) {
				// Connection types are compared against a 1-based counter, so conn.type is taken
				// to be 1-based as well.
				if(conn.type != connType) continue; // Irrelevant connection type --> loop next...
				
				OPLSUAAtomType[] oplsType = new OPLSUAAtomType[atomCount];
				for(int i = 0; i < atomCount; i++) {
					oplsType[i] = LammpsDataManager.getOPLSUAAtomType( atomTypeTable[conn.id_type[i]] );
					// An unrecognized atom type stops the whole section with an exception instead
					// of writing a comment line.
					if(oplsType[i] == null) {
						throw new FileStreamException(String.format("Cannot recognize atom type '%s' as OPLS UA", atomTypeTable[conn.id_type[i]]),
								FileStreamException.ExceptionType.LIN_CREATE_ERROR); 
					}
				}
				
				OPLSUAIntramolecularInteraction interaction = OPLSUAIntramolecularInteraction.getInteraction(type, oplsType);
				if( interaction != null ) { // Interaction found:
					
					Number[] interactionParams = interaction.getParameters();
					// Example: parameters [Integer 1, Double 2.5] with connType 1 and nTypeIds 2
					// give the format "%s %5d  %d  %f", which prints "dihedral_coeff     3  1
					// 2.500000".
					StringBuffer formatString = new StringBuffer("%s %5d");
					Object[] lineParams = new Object[interactionParams.length + 2];
					lineParams[0] = strCoeff;
					lineParams[1] = connType + nTypeIds; // LAMMPS IDs of atom and interaction types -- start from one (not zero)
					for(int i=0; i < interactionParams.length; i++) {
						if(interactionParams[i] instanceof Integer) formatString.append("  %d"); // Integer parameters are written as integers, all others as floating point
							else formatString.append("  %f");
						lineParams[2 + i] = interactionParams[i];
					}
					fs.writeLine( String.format(formatString.toString(), lineParams) );
					
				} else { // Interaction NOT found --> written as a comment line
					// Create line description:
					StringBuffer formatString = new StringBuffer();
					Object[] lineParams = new Object[oplsType.length * 2];
					for(int i=0; i < oplsType.length; i++) {
						if(i > 0) formatString.append(" - ");
						formatString.append("(%d) OPLS UA %s");
						// Because id_type is 0-based, for example 0 is printed as "(1)", which
						// matches the 1-based atom-type IDs in the output.
						lineParams[i*2 + 0] = conn.id_type[i] + 1; // Indexed from zero in LammpsDataTable!
						lineParams[i*2 + 1] = oplsType[i].getDescription();
					}
					String interactionDescr = String.format( formatString.toString(), lineParams );
					
					fs.writeLine( String.format("# %s %5d not found  -->  %s", strCoeff, connType + nTypeIds, interactionDescr ) );
				}
				
				// The break ends the scan of pConn, so later connections of the same type are
				// never looked up.
				break; // Only the first connection of this type is written
			}
		}
	}
	
	/**
	 * Drops the first two characters and passes the rest to forName; createAtomTypes uses exactly
	 * those two characters. The string must have at least two characters, or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static OPLSUAAtomType getOPLSUAAtomType( String atomType ) {
		return OPLSUAAtomType.forName(atomType.substring(2));
	}

	/**
	 * Chooses a writer from the atom and bond counts. 2/1 writes bonds, 3/2 angles and 4/3
	 * impropers or dihedrals, but only when the intramolecular flag is set. With zero bonds, 2
	 * atoms write pairs and 3 atoms write triples. Any other combination returns false and writes
	 * nothing.
	 */
	private boolean writePotential( FileStream lin_fs, DbPotentialLib dbPot, boolean generateIntramolecularInteractions) {
		if( m_dataTableCount == 0 || dbPot.atom_num == 0 ) return false;
		
		if( dbPot.atom_num == 2 && dbPot.bond_num == 1 && generateIntramolecularInteractions) {
			return writePotential_Bonds(lin_fs, dbPot);
		}
		else if( dbPot.atom_num == 3 && dbPot.bond_num == 2 && generateIntramolecularInteractions) {
			return writePotential_Angles(lin_fs, dbPot);
		}
		else if( dbPot.atom_num == 4 && dbPot.bond_num == 3 && generateIntramolecularInteractions) {
			// The improper test uses integer division, so for example func_id 912345 gives 91 and
			// is written as out-of-plane.
			if (dbPot.func_id == 1402 || dbPot.func_id/10000 == 91)
				return writePotential_OutOfPlanes(lin_fs, dbPot);
			else {
				dbPot.addComValue(0.5);
				return writePotential_Torsions(lin_fs, dbPot);
			}
		}
		else if( dbPot.bond_num == 0) {
			if( dbPot.atom_num == 2 ) {
				return writePotential_2NB(lin_fs, dbPot);
			}
			else if( dbPot.atom_num == 3 ) {
				return writePotential_3NB(lin_fs, dbPot, "test_coeff");
			}
		}
		
		return false;
	}
	
	/**
	 * The formula2 lines are copied verbatim as the style preamble. Then each table writes its
	 * bond coefficients with its ID offset. An exception ends the writing but true is still
	 * returned.
	 */
	private boolean writePotential_Bonds(FileStream lin_fs, DbPotentialLib dbPotB) {
		if( dbPotB.atom_num == 2 && m_dataTableCount != 0 ) {
			try {
				int nTypeIds = 0;
				//	1. File preamble according to parameters
				for(int i = 0; i < dbPotB.nformula2; i++) {
					String strStyle = dbPotB.formula2[i];
					lin_fs.writeLine(strStyle);
				}
				//	2. Coeff
				String strCoeff = "bond_coeff";
				for(int i=0; i < m_dataTableCount; i++) { // For each data table
					m_lammpsDataTable[i].writePotential_Bond(lin_fs, strCoeff, nTypeIds, dbPotB);
					nTypeIds += m_lammpsDataTable[i].nConnTypeBond;
				}
			}
			catch (FileStreamException e) {		
				e.printStackTrace();
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern as writePotential_Bonds, offset by each table's angle-type count.
	 */
	private boolean writePotential_Angles(FileStream lin_fs, DbPotentialLib dbPotA) {
		if( dbPotA.atom_num == 3 && m_dataTableCount != 0 ) {
			try {
				int nTypeIds = 0;
				//	1. File preamble according to parameters
				for(int i = 0; i < dbPotA.nformula2; i++) {
					String strStyle = dbPotA.formula2[i];
					lin_fs.writeLine(strStyle);
				}
				//	2. Coeff
				String strCoeff = "angle_coeff";
				for(int i=0; i < m_dataTableCount; i++) { // For each data table
					m_lammpsDataTable[i].writePotential_Angle(lin_fs, strCoeff, nTypeIds, dbPotA);
					nTypeIds += m_lammpsDataTable[i].nConnTypeAngle;
				}

			}
			catch (FileStreamException e) {		
				e.printStackTrace();
			}

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern as writePotential_Bonds, offset by each table's torsion-type count.
	 */
	private boolean writePotential_Torsions(FileStream lin_fs, DbPotentialLib dbPotT) {
		if( dbPotT.atom_num == 4 && m_dataTableCount != 0 ) {
			try {
				int nTypeIds = 0;
				//	1. File preamble according to parameters
				for(int i = 0; i < dbPotT.nformula2; i++) {
					String strStyle = dbPotT.formula2[i];
					lin_fs.writeLine(strStyle);
				}
				//	2. Coeff
				String strCoeff = "dihedral_coeff";
				for(int i=0; i < m_dataTableCount; i++) { // For each data table
					m_lammpsDataTable[i].writePotential_Torsion(lin_fs, strCoeff, nTypeIds, dbPotT);
					nTypeIds += m_lammpsDataTable[i].nConnTypeTorsion;
				}
			}
			catch (FileStreamException e) {		
				e.printStackTrace();
			}

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same pattern as writePotential_Bonds, offset by each table's out-of-plane type count.
	 */
	private boolean writePotential_OutOfPlanes(FileStream lin_fs, DbPotentialLib dbPotO) {
		if( dbPotO.atom_num == 4 && m_dataTableCount != 0 ) {
			try {
				int nTypeIds = 0;
				//	1. File preamble according to parameters
				for(int i = 0; i < dbPotO.nformula2; i++) {
					String strStyle = dbPotO.formula2[i];
					lin_fs.writeLine(strStyle);
				}
				//	2. Coeff
				String strCoeff = "improper_coeff";
				for(int i=0; i < m_dataTableCount; i++) { // For each data table
					m_lammpsDataTable[i].writePotential_OutOfPlane(lin_fs, strCoeff, nTypeIds, dbPotO);
					nTypeIds += m_lammpsDataTable[i].nConnTypeOutOfPlane;
				}
			}
			catch (FileStreamException e) {		
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Unlike the OPLS UA path, this flattens the atom types of all tables into one list. Pairs
	 * across tables are therefore written too, with global 1-based IDs. For each unordered pair (i
	 * <= j), the first parameter entry that matches in either order wins. The line lists
	 * parm_mem_num member values and then com_num common values; a pair with no match becomes a
	 * "#" comment.
	 */
	private boolean writePotential_2NB( FileStream lin_fs, DbPotentialLib potLib) {
		if( potLib.atom_num != 2 || m_dataTableCount == 0 ) return false;

		try {

	//	1. File preamble according to parameters
			for(int i = 0; i < potLib.nformula2; i++) {
				String strStyle = potLib.formula2[i];
				lin_fs.writeLine(strStyle);
			}


	//	2. Coeff
			String strCoeff = "pair_coeff";

			String[] tmp = new String[2];
			//Get total number of atom types
			int i, j, l, nTotalAtomTypeCount = 0;
			for(i=0; i < m_dataTableCount; i++) {
				nTotalAtomTypeCount += m_lammpsDataTable[i].nAtomTypeCount;
			}

			//Edit array which contains all atom types
			String strAtomType[] = new String[nTotalAtomTypeCount];
			l = 0;
			for(i=0; i < m_dataTableCount; i++) {
				for(j=0; j< m_lammpsDataTable[i].nAtomTypeCount; j++) {
					strAtomType[l] = m_lammpsDataTable[i].atomTypeTable[j];
					l++;
				}
			}

			//Print pair_coeffs for each atom pair.
			for (i=0; i< nTotalAtomTypeCount; i++) {
				for(j=i; j< nTotalAtomTypeCount; j++) {
					boolean found = false;
					// The scan starts after the root entry, so the root itself is never matched.
					DbPotentialLib.Para para = potLib.getRoot_para().next;
					while(para != null) {
						tmp[0] = strAtomType[i];
						tmp[1] = strAtomType[j];

						if(matchAtoms(2,tmp,para,potLib)) { // Fits atoms -->
							// Connection with match found:  =====================================================
							String parameters = "";

							for (l = 0; l < potLib.parm_mem_num; l++) {
								DbPotentialLib.Para.Member mem = potLib.getMember(para, l);
								double value = 0;
								// A member that is absent in this entry is written as 0.0, so
								// every line keeps the same number of columns.
								if (mem != null) value = mem.value;
								// Double.toString gives for example "1.5", or "1.0E-4" for small
								// values.
								parameters += " " + Double.toString(value);
							}
							for (l = 0; l < potLib.com_num; l++) {
								double value = potLib.getComValue(l);
								parameters += " " + Double.toString(value);
							}
							lin_fs.writeLine(
									String.format("%s %5d %5d%s", strCoeff, i + 1, j + 1, parameters));
							found = true;
							break;
						}
						//loop next
						para = para.next;
					}
					if(found == false) {
						// Atom match NOT found:  ====================================================
						String interactionDescr = String.format( "%s - %s",tmp[0], tmp[1] );

						lin_fs.writeLine( String.format("# %s %5d %5d not found  -->  %s", strCoeff, i+1, j+1, interactionDescr ) );
					}
				}
			}

		} catch (FileStreamException ex) {			
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Walks every ordered triple of the flattened atom types, so n types give n³ lookups; for
	 * example, 2 types give 8. The keyword comes from strCoeff.
	 */
	private boolean writePotential_3NB( FileStream lin_fs, DbPotentialLib potLib, String strCoeff) {
		if( potLib.atom_num != 3 || m_dataTableCount == 0 ) return false;


		try {

	//	1. File preamble according to parameters
			for(int i = 0; i < potLib.nformula2; i++) {
				String strStyle = potLib.formula2[i];
				lin_fs.writeLine(strStyle);
			}


			String[] tmp = new String[3];

			//Get total number of atom types
			int i, j, l, k, nTotalAtomTypeCount = 0;
			for(i=0; i < m_dataTableCount; i++) {
				nTotalAtomTypeCount += m_lammpsDataTable[i].nAtomTypeCount;
			}
			//Edit array which contains all atom types
			String strAtomType[] = new String[nTotalAtomTypeCount];
			k = 0;
			for(i=0; i < m_dataTableCount; i++) {
				for(j=0; j< m_lammpsDataTable[i].nAtomTypeCount; j++) {
					strAtomType[k] = m_lammpsDataTable[i].atomTypeTable[j];
					k++;
				}
			}


			//Print coeffs for each atom triple.
			for (i=0; i< nTotalAtomTypeCount; i++) {
				for(j=0; j< nTotalAtomTypeCount; j++) {
					for(l=0; l< nTotalAtomTypeCount; l++) {
					boolean found = false;
					DbPotentialLib.Para para = potLib.getRoot_para().next;
					while(para != null) {
						tmp[0] = strAtomType[i];
						tmp[1] = strAtomType[j];
						tmp[2] = strAtomType[l];

						if(matchAtoms(3,tmp,para,potLib)) { // Fits atoms -->
							// Connection with match found:  =====================================================
							String parameters = "";

							// k is reused here; it is no longer needed for the atom-type list.
							for (k = 0; k < potLib.parm_mem_num; k++) {
								DbPotentialLib.Para.Member mem = potLib.getMember(para, k);
								double value = 0;
								if (mem != null) value = mem.value;
								parameters += " " + Double.toString(value);
							}
							for (k = 0; k < potLib.com_num; k++) {
								double value = potLib.getComValue(k);
								parameters += " " + Double.toString(value);
							}

							lin_fs.writeLine(String.format("%s %5d %5d %5d%s", strCoeff, i + 1, j + 1, l + 1, parameters));
							found = true;
							break;
						}
						//loop next
						para = para.next;
					}
					if(found == false) {
						// Atom match NOT found:  ====================================================
						lin_fs.writeLine(String.format("# %s %5d %5d # not found", strCoeff, i+1, j+1));
					}
					}
				}
			}

		} catch (FileStreamException ex) {			
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Tries the entry's atoms in stored order and then reversed, so an entry A-B-C also matches
	 * types C-B-A.
	 */
	private boolean matchAtoms(int nAtomType, String tmp[], DbPotentialLib.Para para, DbPotentialLib ldoc) {
		if(	matchAtoms(nAtomType,tmp,para,ldoc,false) || matchAtoms(nAtomType,tmp,para,ldoc,true) ) {
			return true;
		}
		return false;
	}

	/**
	 * With atom_num 3 and bReverse set, j = 0 reads entry atom 2 and j = 2 reads entry atom 0. The
	 * first atom that is missing or does not match fails the whole entry.
	 */
	private boolean matchAtoms(int nAtomType, String tmp[], DbPotentialLib.Para para, DbPotentialLib ldoc, boolean bReverse) {
		if(nAtomType != ldoc.atom_num) { // Correct number of atoms is important (2 connected, 3 the angle, ...)
			return false;
		}
		
		boolean bMatchAtoms = true;
		for(int j=0; j<ldoc.atom_num; j++) { // For each atom of the parameter entry...
			int nLdocIndex = !bReverse ? j : ldoc.atom_num - 1 - j;
			DbPotentialLib.Para.Atom atom = ldoc.getAtom(para, nLdocIndex);
			if(atom == null) { // No more atoms --> failure!
				bMatchAtoms = false; // The atom type is not available --> loop next (fail in matching atom strings...)
				break;
			}

			String strAtomType = atom.name;
			
			if(!LammpsDataTable.matchAtomString( strAtomType, tmp[j] ) ) { // Matching failed:
				bMatchAtoms = false;
				break; // No need to pursue others
			}
			
		}
		
		return bMatchAtoms;
	}
	
	// LAMMPS file includes a separate csv file.
	// For example, pair_style        table linear 10000
	// pair_coeff   * * S10pairs.csv S10_pair S S
	public boolean writePotentials(FileStream lin_fs, LammpsPotentialLib potential) {
		try {
			if(potential.atomTypesFlag1==false && potential.atomTypesFlag2 == true && potential.atomTypesFlag3 == false){
				//pair_style        table linear 10000
				lin_fs.writeLine(String.format("pair_style      %s", potential.getPairStyle()));
				// The same atomTypes string can appear twice in one pair_coeff line, as in the
				// next branch.
				String atomTypes = createAtomTypes();
				//pair_coeff   * * S10pairs.csv S10_pair S S
				lin_fs.writeLine(String.format("pair_coeff      %s %s %s",
						potential.getPairCoeff(),
						potential.getPotentialName(),
						atomTypes));
				//#auxiliary line of command
				if(potential.getAuxiliaryCommand() != null && potential.getAuxiliaryCommand().length() > 0 ){
					lin_fs.writeLine(String.format(potential.getAuxiliaryCommand()));
				}

			}
			else if(potential.atomTypesFlag1==false && potential.atomTypesFlag2 == true && potential.atomTypesFlag3 == true){
				lin_fs.writeLine(String.format("pair_style      %s", potential.getPairStyle()));
				String atomTypes = createAtomTypes();
				lin_fs.writeLine(String.format("pair_coeff      %s %s %s %s %s",
						potential.getPairCoeff(),
						potential.getPotentialName(),
						atomTypes,
						potential.getAuxiliaryFile(),
						atomTypes));
			}
			else if(potential.atomTypesFlag1==false && potential.atomTypesFlag2 == false && potential.atomTypesFlag3 == false){
				lin_fs.writeLine(String.format("pair_style      %s", potential.getPairStyle()));
				lin_fs.writeLine(String.format("pair_coeff      %s %s",
						potential.getPairCoeff(),
						potential.getPotentialName()));
			}
			else if(potential.atomTypesFlag1==true && potential.atomTypesFlag2 == true && potential.atomTypesFlag3 == false){
				lin_fs.writeLine(String.format("pair_style      %s", potential.getPairStyle()));
				String atomTypes = createAtomTypes();
				lin_fs.writeLine(String.format("pair_coeff      %s %s %s %s",
						potential.getPairCoeff(),
						atomTypes,
						potential.getPotentialName(),
						atomTypes));
			}else{
				return false;
			}

			lin_fs.writeLine();
		} catch(FileStreamException fsex) {
			fsex.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns false if the csv cannot be read; otherwise it returns whether an entry named name
	 * was found.
	 */
	public boolean getPotential(String csv,String name,LammpsPotentialLib potential) {
		if(!potential.read(csv))
		{
			return false;
		}
		return potential.getPotential(name);
	}

	/**
	 * Takes the first two characters of each atom type, trimmed, in table order. Duplicates are
	 * kept and a trailing space is left. For example, types starting "S " and "Ti" give "S Ti ".
	 */
	public String createAtomTypes(){
		ArrayList<String> atomTypeList = new ArrayList<>();
		for(LammpsDataTable data : m_lammpsDataTable){
			for (int iAtomType = 0; iAtomType < data.nAtomTypeCount; iAtomType++) {
				String strAtomType = data.atomTypeTable[iAtomType].substring(0,2);
				strAtomType = strAtomType.trim();
				atomTypeList.add(strAtomType);
			}
		}
		StringBuffer types = new StringBuffer();
		for(String atom:atomTypeList){
			types.append(atom+" ");
		}


		return types.toString();
	}
	/**
	 * Writes the table count and then each table's own summary; an exception makes the result
	 * false.
	 */
	public boolean writeGeoSummary(FileStream lin_fs)
	{
		try {
			lin_fs.writeLine(String.format("%d",m_dataTableCount));
			for(int i=0; i < m_dataTableCount; i++) { // For each data table
				m_lammpsDataTable[i].writeGeoSummary(lin_fs);
			}
		} catch (FileStreamException fsex) {
			fsex.printStackTrace();	return false;
		}

		return true;
	}

	/**
	 * With bOPLSUA, charges come from the OPLS UA type lookup; without it, each table answers for
	 * itself. The |= visits every type rather than stopping early, and with no tables the result
	 * is false.
	 */
	public boolean isAnyChargeDefined(boolean bOPLSUA) {
		boolean bChargeDefined = false;
		
		if(bOPLSUA) {
			for(int i=0; i < m_dataTableCount; i++) { // For each data table
				for(int j=0; j < m_lammpsDataTable[i].nAtomTypeCount; j++) {
					OPLSUAAtomType oplsType = LammpsDataManager.getOPLSUAAtomType( m_lammpsDataTable[i].atomTypeTable[j] );
					bChargeDefined |= ( oplsType.getCharge() != 0 );
				}
			}
		} else {
			for(int i=0; i < m_dataTableCount; i++) { // For each data table
				bChargeDefined |= m_lammpsDataTable[i].isAnyChargeDefined();
			}
		}
		
		return bChargeDefined;
	}
}

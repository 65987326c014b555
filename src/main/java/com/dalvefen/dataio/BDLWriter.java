/*
 * Writes a chemical sample that has an MD box to a fixed-width, line-numbered BDL text file. write
 * first builds every line in the in-memory list. It adds three header lines for the box lengths,
 * the box angles and the supergroup count. Then, for each supergroup, it adds a summary line, one
 * atom line per atom of every member group, and bond lines from one example group. Only then does
 * it write the lines to disk, each prefixed with a zero-padded six-digit number. Numbers are
 * fitted to their column widths by doubleToString and prepareString.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.atomtype.MDAtomType;
import com.scigress.chemicalsample.atomtype.OPLSUAAtomType;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.math.Vertex3D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BDLWriter extends MoleculeWriterAdapter {

	private static Logger m_log = LogManager.getLogger(MDLWriter.class);

	/**
	 * Optional output variant chosen through the second constructor; PRECISE_CHARGE makes the atom
	 * charge field 12 characters wide instead of 8.
	 */
	public static enum SpecialCases {
		PRECISE_CHARGE
	}

	static int noErr = 0;
	/**
	 * Output lines without their number prefix; this is instance state that write replaces at the
	 * start of each call, so one instance should not run two writes at once.
	 */
	private ArrayList<String> line;

	/**
	 * Stays null with the no-argument constructor, which gives the default 8-character charge
	 * field.
	 */
	private SpecialCases specialCase;

	public BDLWriter() {
		m_supportedTypes.add(CACheFileType.BDL);
	}

	public BDLWriter(SpecialCases specialCase) {
		this();
		this.specialCase = specialCase;
	}
	
	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		
		// The assert only runs with assertions enabled; otherwise a sample without a box fails
		// with a NullPointerException at the first header line.
		assert chemicalSample.getMDBox() != null : "BDL requires a box";
		
		// An empty or null path shows an error dialog and returns without throwing, so callers
		// cannot tell that nothing was written.
		if (path == null || path.length() == 0) {
			String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
			javax.swing.JOptionPane.showMessageDialog(null, msg, com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			m_log.error("could not save - invalid path");
			return;
		}
				
		File file = new File(path);
		BufferedWriter writer = null;
		
		String name=chemicalSample.getName();
		int location=name.lastIndexOf(Util.FILE_SEPARATOR.charAt(0));
		if(0<=location)
		{
			name=name.substring(location+(1));
		}
		
		line=new ArrayList<String>();


		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			
			//first three lines: A B C, alpha beta gamma, number of supergroups followed by 2
			line.add(doubleToString(chemicalSample.getMDBox().getA(), 8)+ "  " + doubleToString(chemicalSample.getMDBox().getB(), 8) + "  " +  doubleToString(chemicalSample.getMDBox().getC(), 8));
			line.add(doubleToString(chemicalSample.getMDBox().getAlpha(), 8) + "  " + doubleToString(chemicalSample.getMDBox().getBeta(), 8) + "  "+ doubleToString(chemicalSample.getMDBox().getGamma(), 8));
			line.add(Integer.toString(chemicalSample.getSupergroups().size())+"   2");
			
			Atoms atoms = chemicalSample.getAtomsTable();
			Bonds bonds = chemicalSample.getBondsTable();
			MDBox box = chemicalSample.getMDBoxPart().getBox();
			
			
			//for each supergroup, write N lines for each group.  The atom charges can all be nonzero
			//for atoms where partial charges have been calculated 
			Map<PartRef, Map<PartRef, PartRef[]>> groupedAtoms = Groupper.getGroupedAtoms(chemicalSample);

			// Supergroups appear in the iteration order of the map returned by Groupper, and each
			// one's lines follow its summary line directly.
			for (PartRef sgRef : groupedAtoms.keySet())
			{
				Map<PartRef, PartRef[]> sgMembers = groupedAtoms.get(sgRef);
				// assume the first group has the same composition as all others
				PartRef exampleGroup = sgMembers.keySet().iterator().next();
				
				String sgName = chemicalSample.getSupergroups().getName(sgRef);
				sgName = sgName.replaceAll(" ", "");
				sgName = prepareString(sgName, 16);
				
				// The fields are right-aligned: 4 characters for the molecule count and 3 each for
				// atom and bond counts, so 12 molecules becomes "  12". prepareString never
				// truncates, so larger values widen the line and shift the later columns.
				String numberOfMolecules = prepareString(Integer.toString(sgMembers.size()), 4);
				String numberOfAtomsInMolecule = prepareString(Integer.toString(chemicalSample.getGroups().getGroupAtoms(exampleGroup).length), 3);
				String numberOfBondsInMolecule = prepareString(Integer.toString(chemicalSample.getGroups().getGroupBonds(exampleGroup).length), 3);
							
				line.add(sgName + "                " + numberOfMolecules + "  " + numberOfAtomsInMolecule + "  " + numberOfBondsInMolecule );
							
				// writing atoms of each molecule:
				for (PartRef sgMember : sgMembers.keySet()) {
					PartRef[] atomRefs = sgMembers.get(sgMember);
					
					for (PartRef atom : atomRefs) {			
															
						MDAtomType atomType = atoms.getMEMDAtomType(atom); //MD atom type
						
						// The type name is the element symbol padded to two characters plus the MD
						// type code; symbol C with code X gives "C X". prepareAtomTypeName then
						// cuts it at any '?' and pads it to four characters.
						String atomTypeNameRaw = atoms.getAtomSymbol(atom);
						if (atomTypeNameRaw.length() == 1)
							atomTypeNameRaw+= " ";
						atomTypeNameRaw += atomType.getCode();
						
						String atomTypeName = prepareAtomTypeName(atomTypeNameRaw);
						
						OPLSUAAtomType oplsUnitedAtom = OPLSUAAtomType.forName(atomType.getCode());
						
						Double mdCharge = null;
						
						// United-atom types take both charge and mass from the OPLS table; other
						// atoms use the stored MD charge, and 0.0 when none is stored.
						if (oplsUnitedAtom != null)
							mdCharge = oplsUnitedAtom.getCharge();
						else
						{
							mdCharge = atoms.getMDCharge(atom, false);
							if(mdCharge==null)
							{
								mdCharge=0.0;
							}
						}

						
						// PRECISE_CHARGE widens the charge field to keep more decimal places
						int chargeLength = specialCase == SpecialCases.PRECISE_CHARGE ? 12 : 8;
						
						String partialCharge = doubleToString(mdCharge, chargeLength);
						
						
						double[] coordsCartesian = atoms.getAtomXYZ(atom);
						double[] coords =null;
						
						// Coordinates are written in the box's lattice frame, not as the Cartesian
						// values stored on the atom.
						coords =  box.toLattice(new Vertex3D(coordsCartesian)).getCoords();

						String xCoord = doubleToString(coords[0], 15);
						String yCoord = doubleToString(coords[1], 15);
						String zCoord = doubleToString(coords[2], 15);
						
						Double mass = oplsUnitedAtom != null ? oplsUnitedAtom.getMass() : atoms.getMass(atom, false).doubleValue();
						String atWeight = doubleToString(mass, 8);
						
						line.add(atomTypeName + " " + partialCharge + " " + xCoord + " " + yCoord + " " + zCoord + " " + atWeight);
					}
				}
				
				//bonds: MD atom id of each end and the bond type
				
				PartRef[] bondRefs = chemicalSample.getGroups().getGroupBonds(exampleGroup);
				// Bond lines come only from the example group, so each supergroup gets one set of
				// bonds however many members it has.
				for (PartRef bond : bondRefs)
				{
					PartRef[] atomsConnected = bonds.getBondEnds(bond);
					
					String bondType = bonds.getMEMDBondType(bond).getCode();
					
					// Each bond end is the MD atom id right-aligned in 5 characters, followed by
					// the bond type code right-aligned in 2.
					line.add(prepareString(Integer.toString(atoms.getMDAtomID(atomsConnected[0])), 5) + "     " + prepareString(Integer.toString(atoms.getMDAtomID(atomsConnected[1])), 5) + "     " + prepareString(bondType, 2) + " ");				
				}
			}
			
			// write to file
			
			for (int i = 0; i < line.size(); i++) 
			{
				// Line numbers start at 1, so the first header line is written as "000001   "
				// followed by the box lengths.
				writer.write(prepareLineNumber(i+1)+ "   " + line.get(i));
				writer.newLine();
			}			
		} 
		catch (IOException e) 
		{			
			// Only the message of the IOException is kept in the CACheException.
			throw new CACheException(e.getMessage());
		} 
		finally 
		{
			// Errors from close are swallowed so that they never replace an exception already
			// thrown from the try block.
			if (writer != null) 
			{
				try 
				{
					writer.close();
				} 
				catch (IOException e) 
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Returns Double.toString(d), left-padded with spaces to the requested length. A longer string
	 * is rounded to as many decimals as fit after the integer part and the point. Example:
	 * 1.23456789012 at length 8 keeps the integer part "1", leaves 8-1-1=6 decimals, rounds up to
	 * 1.234568, and gives "1.234568".
	 */
	private String doubleToString(double d,int length) {
		
		
		String s=Double.toString(d);
		if(s.length()==length) return s;
		if(s.length()>length)
		{
			int dotIndex=s.indexOf(".");
			String total = s.substring(0, dotIndex);
			int numDecimalPlaces = length - total.length()-1;
			double roundedDouble = roundDouble(d, numDecimalPlaces);
			s=Double.toString(roundedDouble);
			
			while(s.length()<length)
			{
				s=" "+s;
			}
			return s;
		}
		while(s.length()<length)
		{
			s=" "+s;
		}
		return s;
	}

	/**
	 * BigDecimal(double) takes the exact binary value, and RoundingMode.UP rounds that value away
	 * from zero at the given scale.
	 */
	private double roundDouble(double pDouble, int pDecimalPlace)
	{
		double results = 0;
		BigDecimal bdValue = new BigDecimal(pDouble);
		bdValue = bdValue.setScale(pDecimalPlace, RoundingMode.UP);
		results = bdValue.doubleValue();
		return results;
	}

	/**
	 * Drops everything from the first '?' onward and right-pads the result with spaces to at least
	 * four characters; longer names are kept whole.
	 */
	private String prepareAtomTypeName(String atomTypeName)
	{
		if (atomTypeName.contains("?"))
		{
			int index = atomTypeName.indexOf("?");
			atomTypeName = atomTypeName.substring(0, index);
		}
			
		while (atomTypeName.length() < 4)
			atomTypeName += " ";
		
		return atomTypeName;

	}
	/**
	 * Left-pads with spaces up to fieldLength; input that is already as long or longer is returned
	 * unchanged.
	 */
	private String prepareString(String inputString, int fieldLength)
	{
		if(inputString.length() != fieldLength)
		{	
			while(inputString.length() < fieldLength)
				inputString = " "+inputString;
			return inputString;
		}
		return inputString;
	}

	
	/**
	 * Zero-pads to six digits, so 42 becomes "000042"; numbers above 999999 simply print wider.
	 */
	private String prepareLineNumber(int number) {
		
		String lineNumber = Integer.toString(number);

		while(lineNumber.length() < 6)
		{
			lineNumber = "0"+lineNumber;
		}
		return lineNumber;
	}
	
}

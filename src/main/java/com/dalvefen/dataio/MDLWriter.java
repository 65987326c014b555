/*
 * Writes chemical samples as MDL connection tables, either as single mol records or as SD files
 * made of records that each end with a "$$$$" line. The public write and append entry points open
 * the file and choose the format from two things: the append flag and whether the sample is a map.
 * They then delegate to the mol or SD methods, which all end in writeCTAB to emit the counts line,
 * atom block, bond block and charge lines. getBondEntries turns bond types into MDL bond codes
 * according to the option held in m_bondTypeOption. A static helper concatenates existing mol
 * files into one SD file, optionally adding a file-name data field.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.PrintfFormat;
import com.scigress.ResourceManager;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDLWriter extends MoleculeWriterAdapter {

	/**
	 * Logger instance.
	 */
	private static Logger m_log = LogManager.getLogger(MDLWriter.class);

	
	/**
	 * Data field name that injectMOLName writes as the "> <MDL File Name>" header when combining
	 * mol files.
	 */
	public final static String TEMP_MDL_NAME_PROP = "MDL File Name";
	
/**
 * Success return code; the writers return it, or -1 when the atom or bond count exceeds 999.
 */
static int noErr=0;
	
	/**
	 * Bond-type options are compared with == in getBondEntries, so exactly one value is passed
	 * rather than a combination of bits.
	 */
	public static final int PRESERVE_KEKULE_TYPE_6_7 = 0x0001;
	public static final int FORCE_AROMATIC_TYPE_4 = 0x0002;
	public static final int IGNORE_WEAK_IONIC_COORD = 0x0003;
	
	/**
	 * With this default, every aromatic-flagged bond is written as code 4, and non-aromatic
	 * single, double and triple bonds as 1, 2 and 3.
	 */
	private int m_bondTypeOption = PRESERVE_KEKULE_TYPE_6_7;
	
/**
 * Registers in the inherited m_supportedTypes list the MDL file types this writer handles.
 */
public MDLWriter() {
	m_supportedTypes.add(CACheFileType.MDL);//mol
	m_supportedTypes.add(CACheFileType.MDL_MOL);//mol
	m_supportedTypes.add(CACheFileType.MDL_SDF);//sdf
	m_supportedTypes.add(CACheFileType.MDL_SD);//sd

}

/**
 * Write ChemicalSample to mdl SDF format
 * 
 * @param inputsamp a ChemicalSample
 * @param ostream an OutputStream
 * @return int return code: 0 noErr, -1 overflow
 * @throws IOException
 *             if I/O fails
 */
public int CACheToSDF(
	ChemicalSample inputsamp, FileOutputStream ostream, int bondTypeOption)
	throws IOException
{
	int rc = noErr;
	BufferedWriter writer =
		new BufferedWriter(new OutputStreamWriter(ostream));
	
	String sdfMB = "$$$$";
	Groups groups = inputsamp.getGroups();
	PartRef[] parts = groups.getAllGroupsOfType(GroupType.LIG);
	// When ligand groups exist, each ligand becomes its own record; the work is done on a full
	// copy so selection flags and deletions leave the caller's sample unchanged.
	if (parts != null && parts.length > 0) {//handle ligands
		ChemicalSample sample2 = inputsamp.copyAll();
		groups = sample2.getGroups();
		parts = groups.getAllGroupsOfType(GroupType.LIG);
		
		for (int i = 0; i < parts.length; i++) {
			PartRef ligRef = parts[i];
			// Clearing the selection before each ligand makes the copy contain only that ligand's
			// atoms.
			sample2.clearAllSelectionFlag(SelFlag.USELECT);
			groups.selectObjectsInGroup(ligRef, SelFlag.USELECT, null);
			ChemicalSample sample3 = sample2.copy(null, SelFlag.USELECT);
			
			writer.write(groups.getGroupName(ligRef));
			writer.newLine();			
			writer.write("SCIGRESS to MDL .sdf translation");
			writer.newLine();	
			writer.newLine();
			// The header must be flushed before writeCTAB, which writes through a separate writer
			// on the same stream; unflushed header text would otherwise land after the connection
			// table.
			writer.flush();
	
			// rc keeps only the most recent writeCTAB result.
			rc = writeCTAB(sample3, new OutputStreamWriter(ostream), bondTypeOption);
	
			writer.newLine();
			writer.write(sdfMB);
			writer.newLine();
			writer.flush();		
			sample3 = null;
		}
		// After the ligand records, all ligand atoms are selected and deleted so the last record
		// holds only the remaining atoms; that record is skipped if nothing is left.
		sample2.clearAllSelectionFlag(SelFlag.USELECT);
		
		//select all ligand atoms
		for (int i = 0; i < parts.length; i++) {
			groups.selectObjectsInGroup(parts[i], SelFlag.USELECT, null);
		}
		//delete selected ligand atoms
		sample2.deleteSelectedObjects(SelFlag.USELECT);

		if ( sample2.getSizeOfAtoms() > 0) {
			File fp = new File(sample2.getPath());
			// The record name is the sample's file name without its last extension, so
			// "/data/prot.csf" gives "prot".
			writer.write(StringUtils.substringBeforeLast(fp.getName(), "."));
			writer.newLine();			
			writer.write("SCIGRESS to MDL .sdf translation");
			writer.newLine();	
			writer.newLine();
			writer.flush();
	
			rc = writeCTAB(sample2, new OutputStreamWriter(ostream), bondTypeOption);

			writer.newLine();
			writer.write(sdfMB);
			writer.newLine();
			
			writer.flush();
		}
		sample2 = null;
	}else {
		// Without ligands, the whole sample is written as one mol record followed by the
		// terminator.
		rc = CACheToMol(inputsamp, ostream, bondTypeOption);
		writer.newLine();
		writer.write(sdfMB);
		writer.newLine();
		writer.flush();
	}
	
	return rc;
}
/**
 * Write ChemicalSample to mdl .mol format
 * 
 * @param inputsamp a ChemicalSample
 * @param ostream an OutputStream
 * @return int return code: 0 noErr, -1 overflow
 * @throws IOException
 *             if I/O fails
 */
public int CACheToMol(ChemicalSample inputsamp, OutputStream ostream, int bondTypeOption)
	throws IOException
{
	// Wraps the raw stream in a writer using the platform default charset.
	return CACheToMol(inputsamp, new OutputStreamWriter(ostream), bondTypeOption);
}
/**
 * Write ChemicalSample to mdl .mol format
 * 
 * @param chemicalSample a ChemicalSample
 * @param wr a Writer
 * @return int return code: 0 noErr, -1 overflow
 * @throws IOException
 *             if I/O fails
 */
public int CACheToMol(ChemicalSample chemicalSample, Writer wr, 
		int bondTypeOption)
	throws IOException
{
	int rc = noErr;
	
	File fp = new File(chemicalSample.getPath());
	BufferedWriter writer = new BufferedWriter(wr);
	writer.write(StringUtils.substringBeforeLast(fp.getName(), "."));
	writer.newLine();
	
	writer.write("SCIGRESS to MDL .mol translation");

	writer.newLine();
	
	writer.newLine();
	// Flushed because writeCTAB wraps wr in its own BufferedWriter, so the three header lines must
	// reach wr first.
	writer.flush();
	
	rc = writeCTAB(chemicalSample, wr, bondTypeOption);

	return rc;
}
/**
 * Write map DataSet to mdl .mol
 * 
 * @param chemicalSample a ChemicalSample
 * @param ostream an OutputStream
 * @return int return code: 0 noErr, -1 overflow
 * @throws IOException
 *             if I/O fails
 */
public int MapToMol(ChemicalSample chemicalSample, FileOutputStream ostream, int bondTypeOption)
	throws IOException
{
	// Strips map windows and the calculation_history part from a copy only, then writes that copy
	// as a plain mol record.
	ChemicalSample newChemSamp = chemicalSample.copyAll(); 
	WindowView viewTable = newChemSamp.getWindowViewTable();
	if (viewTable != null) viewTable.deleteAllMapWindows();
	TableID tid = DataDictionary.getInstance().getTableID("calculation_history");
	newChemSamp.removeSamplePart(tid);
	return CACheToMol(newChemSamp, ostream, bondTypeOption);
}
/**
 * Write map DataSet to mdl SD (sdf)
 * 
 * @param chemicalSample a ChemicalSample
 * @param ostream an OutputStream
 * @return int return code: 0 noErr, -1 overflow
 * @throws IOException
 *             if I/O fails
 */
public int MapToSDF(ChemicalSample chemicalSample, FileOutputStream ostream, int bondTypeOption)
	throws IOException
{
    Atoms atoms = chemicalSample.getAtomsTable(); 
	Bonds bonds = chemicalSample.getBondsTable(); 
	int natoms = atoms.countValid();
	int nbonds = bonds.countValid();

	// The 999 limit is checked before anything is written, so a -1 return leaves the stream
	// untouched.
	if (999 < natoms || 999 < nbonds)
	{
		return -1;
	}
	
	IMap map = chemicalSample.getMap(0);
	// With no first map, the sample is written as a single mol record with no "$$$$" line.
	if (map == null) return CACheToMol(chemicalSample, ostream, bondTypeOption);
	BufferedWriter writer =
			new BufferedWriter(new OutputStreamWriter(ostream));
	ChemicalSample newChemSamp = chemicalSample.copyAll();
	
	Vector dependents = map.getMapDependents();
	Vector notFileObjCls = new Vector();
	// Only dependents with exactly one value per frame (count 1 and vector length 1) become SD
	// data fields.
	for (int i = 0; i < dependents.size(); i++) {
		MapDependent dependent = (MapDependent)dependents.get(i);
		int count = dependent.getDependentCount();
		int len = dependent.getVecLen();
		if (1 != count || 1 != len) continue;
		notFileObjCls.add(dependent); 
	}
	// Offsets are looked up once and are index-aligned with notFileObjCls, so writeSDFData can use
	// offsets[i] for the i-th field.
	int offsets[] = new int[notFileObjCls.size()];
	for (int i = 0; i < notFileObjCls.size(); i++) {
		MapDependent dependent = (MapDependent)notFileObjCls.get(i);
		offsets[i] = map.getOffsetToElement(dependent.getDependentVariableName());
		
	}
	for (int idx = 0; idx < map.getNumberOfFrames(); idx++) {
		MapFrame mapFrame = map.getFrame(idx);
		// writeCTAB is called on chemicalSample after this call, so each record reflects the state
		// this call sets for frame idx.
		map.setChemicalSampleToMapFrame(mapFrame);
			// Records are numbered from 1, so frame 0 is written as "Molecule_1".
			writer.write("Molecule_" + (idx + 1));
			writer.newLine();
			
			writer.write("SCIGRESS MAP to MDL SD file translation.");
			writer.newLine();
			
			writer.write("");
			writer.newLine();
			writer.flush();
			writeCTAB(chemicalSample, new OutputStreamWriter(ostream), bondTypeOption);


		// writeSDFData ends each field with a blank line, so "$$$$" can follow directly; without
		// fields, a blank line is added first.
		if ( 0 < notFileObjCls.size() )	
		{
			writeSDFData(newChemSamp, map, mapFrame, notFileObjCls,offsets,writer);
			
			writer.write("$$$$");
		}else{
			writer.newLine();
			writer.write("$$$$");
		}
		writer.newLine();

		writer.flush();
	}
	return 0;
}

/**
 * For each dependent, writes a "> <display name [unit]>" header, its value in this frame, and a
 * blank line; the unit is left out when it is null or "none".
 */
private void writeSDFData(ChemicalSample newChemSamp, IMap map, 
		MapFrame mapFrame, Vector v, int[] offsets, BufferedWriter writer) throws IOException {
	for (int i = 0; i < v.size(); i++) {
		MapDependent mapDependent = (MapDependent)v.get(i);
		String unit = mapDependent.getUnit(false);
		map.getOffsetToElement(mapDependent.getDependentVariableName());
		writer.write("> <" + mapDependent.getDependentDisplayVariableName());
		
		if (unit != null && !unit.equals("none")) {
			writer.write(" [" + unit + "]");
		}
		writer.write(">" );
		writer.newLine();
		writer.write(""+mapFrame.valueAt(offsets[i]));
		writer.newLine();
		writer.newLine();
	}
	
}
/**
 * Write the counts line, atom block, bond block and charge lines of the
 * connection table.
 */
int writeCTAB(ChemicalSample chemicalSample, Writer wr, 
			int bondTypeOption)
{
	// Each call wraps wr in a fresh BufferedWriter, and the final flush pushes everything into wr
	// and through to the stream.
	BufferedWriter writer = new BufferedWriter(wr); 
	int rc = 0;
	String outLine = null;
		Atoms atoms = chemicalSample.getAtomsTable();
		StringProperty sym = (StringProperty)atoms.getOrMakeProperty("sym"); 
		IntProperty chrg = (IntProperty)atoms.getOrMakeProperty("chrg"); 
		XYZProperty xyz = atoms.getXYZProperty();
		double[] coords = new double[3];
		
		int lineCount = 0;
		int numAtoms = 0, numBonds = 0;

		numAtoms = atoms.countValid();
		atoms.removeInvalid();
		

				Bonds bonds = chemicalSample.getBondsTable(); 
		numBonds = bonds.countValid();

		// V2000 counts fields are three characters wide; past 999, a dialog is shown and -1 is
		// returned before anything is written.
		if (numAtoms > 999)
		{
			JOptionPane.showMessageDialog(null,
				"MDL mol files are limited to 999 atoms or less.");
			return -1;
		}
		
		if (numBonds > 999)
		{
			JOptionPane.showMessageDialog(null,
				"MDL mol files are limited to 999 bonds or less.");
			return -1;
		}
		
		
		ArrayList<String> bondEntries = getBondEntries(atoms, bonds, 
				bondTypeOption);
		// The count is replaced with the number of bond lines, because getBondEntries can skip
		// bonds and the counts line must match the bond block.
		numBonds = bondEntries.size();

		PrintfFormat lf3 = new PrintfFormat("%3d");

		try
		{

			// For 12 atoms and 11 bonds the line is " 12 11  0     0               999 V2000".
			String aaa = lf3.sprintf(numAtoms);
			String bbb = lf3.sprintf(numBonds);

			String nnn = "  0";
			String mmm = "     0";
			outLine = aaa + bbb + nnn + mmm + "               999 V2000";
			writer.write(outLine); writer.newLine();

		}
		catch (IOException x)
		{
			// I/O failures are rethrown as CACheException; other failures first print the line
			// count and the last line built.
			throw new CACheException(x.toString());
		}
		catch (Exception ee)
		{
			System.out.println("Error writing sample:");
			System.out.println( (lineCount) + ": " + outLine);
			throw new CACheException(ee.toString());
		}
		
		atoms.removeInvalid();
		int sizeAtoms = atoms.size();

		try
		{
			 PrintfFormat lf10 = new PrintfFormat("%10.4lf");
			 PrintfFormat lf3does = new PrintfFormat("%3d");
				for (int i = 0; i < sizeAtoms; i++)
				{
					lineCount++;
					// Atoms without valid coordinates produce no line.
					if (!xyz.isValid(i)) continue;
					coords = xyz.getAsDoubles(i);
					String xxx = lf10.sprintf(coords[0]);
					String yyy = lf10.sprintf(coords[1]);
					String zzz = lf10.sprintf(coords[2]);

					String symbol = PeriodicTable.getElementSymbol(atoms.getAtomicNumber(i));
					// Pads the symbol to exactly three characters: "C" becomes "C  " and "Cl"
					// becomes "Cl ".
					String aaa = symbol + "   ";

					aaa = aaa.substring(0, 3);


					int chargeField = 0;
					int charge = chrg.getAsInt(i);
					// Maps charges to the MDL atom-block code: +3, +2 and +1 give 1, 2 and 3,
					// while -1, -2 and -3 give 5, 6 and 7; any other charge leaves 0, and the real
					// value still goes on an M  CHG line.
					switch(charge)
					{
						case -3: chargeField = 7; break;
						case -2: chargeField = 6; break;
						case -1: chargeField = 5; break;
						case  0: chargeField = 0; break;
						case  1: chargeField = 3; break;
						case  2: chargeField = 2; break;
						case  3: chargeField = 1; break;
					}

					String dd = " 0";
					String ccc = lf3does.sprintf(chargeField);
					// A carbon at (1.5, 0, -2) with charge -1 gives "    1.5000    0.0000
					// -2.0000 C    0  5".
					outLine = xxx + yyy + zzz + " " + aaa + dd + ccc;
					writer.write(outLine); writer.newLine();
				}

		}
		catch (IOException x)
		{
			throw new CACheException(x.toString());
		}
		catch (Exception ee)
		{
			System.out.println("Error writing atoms:");
			System.out.println( (lineCount) + ": " + outLine);
			throw new CACheException(ee.toString());
		}

		try
		{
			for (String bondLine : bondEntries) {
				writer.write(bondLine); 
				writer.newLine();
				lineCount++;
			}
		}
		catch (IOException ee)
		{
			System.out.println("Error writing bonds:");
			System.out.println((lineCount) + ": " + outLine);
			throw new CACheException(ee.toString());
		}


// write Charge lines


		try
		{
			// Writes one M  CHG line per charged atom with an entry count of 1, with charges
			// clamped to ±15; atom 4 with charge -1 gives "M  CHG  1   4  -1".
			outLine = new String("M  CHG");
			 PrintfFormat lf3nochg = new PrintfFormat("%3d");
			for (int i = 0; i < sizeAtoms; i++)
			 {
				lineCount++;
				if (!chrg.isValid(i)) continue;
				int charge = chrg.getAsInt(i);
				if(charge > 15) charge = 15;
				if(charge < -15) charge = -15;
				if(charge != 0)
				 {
					String ccc = lf3nochg.sprintf(charge);
					String iii2 = lf3nochg.sprintf(i + 1);

					outLine = outLine + "  1 " + iii2 + " " + ccc;
	                writer.write(outLine); writer.newLine();
	                outLine = new String("M  CHG");
				}
			 }
			// "M  END" closes the connection table; the flush also flushes wr, so the text reaches
			// the stream before the caller writes more.
			writer.write("M  END"); writer.newLine();
			writer.flush();
		}
		catch (IOException x)
		{
			throw new CACheException(x.toString());
		}
		catch (Exception ee)
		{
			System.out.println("Error reading atoms:");
			System.out.println( (lineCount) + ": " + outLine);
			throw new CACheException(ee.toString());
		}
		// end writing to file here.

	return rc;
}

/**
 * Builds each bond line from the two end atoms' 1-based indices and a code; a double bond between
 * atom indices 0 and 2 gives "  1  3  2".
 */
private ArrayList<String> getBondEntries(Atoms atoms,
		Bonds bonds, int bondTypeOption) {
	ArrayList<String> entries = new ArrayList<String>();
	NameProperty bondType = (NameProperty)bonds.getProperty("type");
	IntProperty aromaticType = (IntProperty)bonds.getProperty("aromatic");
	IDSampleProperty bondIDProperty = bonds.getIDProperty();
	IDSampleProperty idProperty = atoms.getIDProperty();
	PrintfFormat lf3doesnt = new PrintfFormat("%3d");
	String ttt = null;
	int n = bonds.size();

	for (int i = 0; i < n; i++) {
		PartRef bondPartRef = bondIDProperty.getPartRef(i);
		PartRef[] bondEnds = bonds.getBondEnds(bondPartRef);
		// Bonds with fewer than two ends get no line.
		if (bondEnds.length <= 1) continue;
		
		PartRef atom0PartRef = bondEnds[0];
		int atom0Index = idProperty.IDtoIndex(atom0PartRef);
		String atom111 = lf3doesnt.sprintf(atom0Index + 1);
		
		PartRef atom1PartRef = bondEnds[1];
		int atom1Index = idProperty.IDtoIndex(atom1PartRef);
		String atom222 = lf3doesnt.sprintf(atom1Index + 1);
		
		ttt = null;
		NameID type = (NameID) bondType.getNameID(i);
		
		// If the bond table has no "aromatic" property, every bond is treated as non-aromatic.
		// Under FORCE_AROMATIC_TYPE_4, aromatic single bonds get 6, aromatic double bonds 7, and
		// all others 4; under any other option, aromatic bonds always get 4.
		if (aromaticType != null && aromaticType.getAsInt(i) == 1) {
			if (bondTypeOption == FORCE_AROMATIC_TYPE_4) {
				if (type == BondType.Single) ttt = "  6";
				else if (type == BondType.Double) ttt = "  7";
				else ttt = "  4";
			} else ttt = "  4";
		} else {
			// Under IGNORE_WEAK_IONIC_COORD, weak, ionic and coordinate bonds are left out
			// entirely; otherwise they, like any type other than single, double or triple, get
			// code 0 and a debug log.
			if (!(bondTypeOption == IGNORE_WEAK_IONIC_COORD
					&& (type == BondType.Weak || type == BondType.Ionic || type == BondType.Coord))) {
				if (type == BondType.Single) ttt = "  1";
				else if (type == BondType.Double) ttt = "  2";
				else if (type == BondType.Triple) ttt = "  3";
				else {
					ttt = "  0";
					m_log.debug("unexpected bond type in exporting SDF " + type);
				}
			} else continue;	
		}
		entries.add(atom111 + atom222 + ttt);
		
	}
	return entries;
}

//**********************
//MoleculeWriter methods
//**********************
@Override
public void write(ChemicalSample chemicalSample, String path) throws CACheException {
	write(chemicalSample, path, false);
}
@Override
public void append(ChemicalSample chemicalSample, String path) throws CACheException {
	write(chemicalSample, path, true);
}
@Override
public boolean canWriteMultipleSamples() {
	return true;
}
/**
 * An empty or null path shows an error dialog and returns without throwing or writing.
 */
private void write(ChemicalSample chemicalSample, String path, boolean append) throws CACheException{
	
	if (path == null || path.length() == 0) {
		String m = ResourceManager.getResource("EMPTY_PATH"); 
		JOptionPane.showMessageDialog(null,  
				m,
				ResourceManager.getResource("EMPTY_PATH_TITLE"), JOptionPane.ERROR_MESSAGE);
		m_log.error("could not save - invalid path");  
		return;	
	}
	File file = new File(path);
	try {
		FileOutputStream mdlOutputStream = 
			new FileOutputStream(file, append);
		
		// Append mode writes SD records (one per map frame, or split by ligand); otherwise it
		// writes a single mol record, stripped of map parts for maps.
		if (chemicalSample.getFileType() == CACheFileType.MAP) {
			if (append) {
				MapToSDF(chemicalSample, mdlOutputStream, m_bondTypeOption);
			} else MapToMol(chemicalSample, mdlOutputStream, m_bondTypeOption);
				
		} else {
			if (append) {
				CACheToSDF(chemicalSample, mdlOutputStream, m_bondTypeOption);
			} else CACheToMol(chemicalSample, mdlOutputStream, m_bondTypeOption);
		}
		
		mdlOutputStream.close();
	} catch (IOException e) {
		// Only the message of the IOException is kept in the CACheException.
		throw new CACheException(e.getMessage());
	}
	
	
}

/**
 * Combines one or more MDL Mol files into a single SD file. In addition, if
 * {@code injectMOLName} is set to true, then an additional data field named 
 * {@code MDL File Name} will be appended to give the filename of the mol file
 * where it originated.
 * @param targetSDF The target SDF file to create
 * @param sourceMOL The source MOL file(s) to append
 * @param injectMOLName determine whether or not to add the file name data field
 * @throws IOException
 */
public static void combineMOL2SDF(File targetSDF, File[] sourceMOL, 
		boolean injectMOLName) throws IOException {
	// FileWriter without an append flag truncates any existing target file.
	BufferedWriter bw = new BufferedWriter(new FileWriter(targetSDF));
	
	BufferedReader br = null;
	try {
		for (File source : sourceMOL) {
			String sourceName = source.getName();
			// The extension is stripped only when the dot is not the first character: ".mol" stays
			// ".mol", while "a.b.mol" becomes "a.b".
			if (sourceName.indexOf('.') > 0) {
				sourceName = sourceName.substring(0, sourceName.lastIndexOf('.'));
			}
			
			br = new BufferedReader(new FileReader(source));
			String line = null;
			boolean terminator = false;
			
			boolean sampleNameLine = true;
			
			boolean mendPresent = false;
			boolean otherPropPresent = false;
			
			while((line = br.readLine()) != null) {
				// An empty title line is replaced by the source file name so the record has a
				// name.
				if (sampleNameLine && line.length() == 0) line = sourceName; 
					
				sampleNameLine = false;
				
				// These flags decide whether injectMOLName must add "M  END" first, which happens
				// only when neither "M  END" nor a data field has been seen.
				mendPresent |= line.equals("M  END");
				otherPropPresent |= line.startsWith("> <");
				
				terminator = line.startsWith("$$$$");
				
				// The name field is placed just before the source's own "$$$$" line.
				if (terminator && injectMOLName) {
					// Will add an extra mend (for original mols) or the SDF
					// property header line (for injected data).
					
					injectMOLName(bw, sourceName, !mendPresent && !otherPropPresent);
				}
				bw.write(line); bw.newLine();
				// Copying stops at the first terminator, so only the first record of each source
				// file is included.
				if (terminator) break;
			}
			// A source without a "$$$$" line gets the name field (if requested) and a terminator
			// appended.
			if (!terminator) {
				if (injectMOLName) {
					injectMOLName(bw, sourceName, !mendPresent && !otherPropPresent);
				}
				bw.write("$$$$"); bw.newLine();
			}
			br.close(); br = null;
		}
		bw.newLine();
	} finally {
		if (bw != null) bw.close();
		if (br != null) br.close();
	}
	
	
}
/**
 * Writes an optional "M  END", then the data header, the name and a blank line that ends the
 * field.
 */
private static void injectMOLName(BufferedWriter bw, String name, boolean insertMEND) throws IOException {
	if (insertMEND) {
		bw.write("M  END"); bw.newLine();
	}
	bw.write("> <" + TEMP_MDL_NAME_PROP + ">"); bw.newLine();
	bw.write(name); bw.newLine();
	bw.newLine();
}
}

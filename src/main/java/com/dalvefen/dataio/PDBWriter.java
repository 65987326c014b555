/*
 * Converts a chemical sample into PDB text and writes it to a file. The public write method opens
 * the output stream and passes it to the conversion method. That method emits note lines, then
 * ATOM/HETATM lines with TER, MODEL and ENDMDL separators, then CONECT lines for hetero groups,
 * and finally an END line. Table properties looked up during the atom pass are kept in instance
 * fields so the per-atom formatter and the CONECT pass can read them. They are cleared once the
 * END line has been written.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.PrintfFormat;
import com.scigress.chemicalsample.AtomBondPair;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.Residue;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SequenceInterface;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDBWriter extends MoleculeWriterAdapter {
	private static Logger m_log = LogManager.getLogger(PDBWriter.class);
    /**
     * Status code returned by the conversion method and the note, secondary-structure, crystal and
     * CONECT methods.
     */
    static int noErr = 0;  
	/**
	 * Set at the start of each conversion; every record writer writes to this stream, and the
	 * write method closes it afterwards.
	 */
	private FileOutputStream outStream;
	public PDBWriter(){
		// Puts PDB in the inherited supported-types list.
		m_supportedTypes.add(CACheFileType.PDB);
	}

	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		try {
			// A null or empty path shows an error dialog and is logged, then returns without
			// writing or throwing, so the caller sees no exception.
			if (path == null || path.length() == 0) {
				String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
				 
				JOptionPane.showMessageDialog(null, msg, com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"),
						JOptionPane.ERROR_MESSAGE);
				m_log.error("could not save - invalid path");
				return;
			}
			File file = new File(path);
	    	// Opening the stream replaces any existing contents of the file.
	    	FileOutputStream outputStream = new FileOutputStream( file );
			CACheToPDB(chemicalSample, outputStream);
			outputStream.close();
		} catch (FileNotFoundException e) {
			throw new CACheException(e.getMessage());
		} catch (Exception e) {
			throw new CACheException(e.getMessage());
		}		
	}

	/**
	 * Per-conversion state shared by the atom pass, the per-atom formatter and the CONECT pass;
	 * freeMemory nulls it after each conversion.
	 */
	IDSampleProperty idProperty = null;
	/**
	 * Indexed by atom table index and set when an atom's line is written, so an atom reached
	 * through several groups or passes is written only once.
	 */
	boolean[] atomProcessed = null;
	/**
	 * Marks groups already written through the residue sequence, so the second pass over all
	 * groups skips them.
	 */
	boolean[] groupProcessed = null;
	/**
	 * Serial number printed for each atom, by atom index; CONECT lines print these serials instead
	 * of table indexes. An atom that is never written keeps 0.
	 */
	int[] atomIndexToRecordNumber = null;
	StringProperty atomPDBname = null;
	StringProperty sym = null;
	Atoms atoms = null;
	Groups groups = null;
	Bonds bonds = null;
	Connectors connectors = null;
	IDSampleProperty groupIDProperty = null;
	NameProperty groupTypeProperty = null;
	StringProperty residuePDBNameProperty = null;
	IntProperty seqNumProperty = null;
	StringProperty chainProperty = null;
	IntProperty modelProperty = null;
	StringProperty iCodeProperty = null;
	XYZProperty xyz = null;
	DoubleProperty temperatureProperty = null;
	IntProperty chrg = null;

	// Writes the sample as PDB records to the given stream, ending with an END record.
	int CACheToPDB(ChemicalSample chemicalSample, FileOutputStream outStream){
		int	rc = noErr;
		this.outStream = outStream;
    	ArrayList secondaryStructure = new ArrayList();

		Groups groups = chemicalSample.getGroups();
		groupIDProperty = groups.getIDProperty();
		chainProperty = (StringProperty)groups.getOrMakeProperty("Chain");
		modelProperty = (IntProperty)groups.getOrMakeProperty("ModelNumber");
		seqNumProperty = (IntProperty)groups.getOrMakeProperty("Seqnum");
		residuePDBNameProperty = (StringProperty)groups.getOrMakeProperty("PDBName");
		groupTypeProperty = (NameProperty)groups.getOrMakeProperty("GroupType");

		// Notes are written first so they come before any coordinate line.
		processNoteRecords(chemicalSample);
		
		processAtomRecords(chemicalSample);

		processTurnRecords(chemicalSample, secondaryStructure);
		processHelixRecords(chemicalSample, secondaryStructure);
    	processSheetRecords(chemicalSample, secondaryStructure);
    	// Must run after the atom pass: it reads idProperty and atomIndexToRecordNumber, which
    	// that pass fills in.
    	processConectRecords(chemicalSample);
		processCryst1Records(chemicalSample);

		//Write out END record 
		try{
			// An IOException here becomes a RuntimeException, which write wraps again in its
			// checked exception.
			outStream.write("END   \n".getBytes());
			
		}catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		freeMemory();
    	return rc;
	}
	
	/**
	 * Writes coordinate lines in three passes: residues in sequence order with chain and model
	 * separators, then groups the sequence did not reach, then atoms not yet written. Each writer
	 * call returns the advanced serial counter, and the next call continues from that value.
	 */
	private int processAtomRecords(ChemicalSample chemicalSample){
		atoms = chemicalSample.getAtomsTable();
		idProperty = atoms.getIDProperty();
		sym = (StringProperty)atoms.getOrMakeProperty("sym");
		chrg = (IntProperty)atoms.getOrMakeProperty("chrg");
		atomPDBname = (StringProperty)atoms.getOrMakeProperty("name");
		xyz = atoms.getXYZProperty();
		temperatureProperty = (DoubleProperty)atoms.getOrMakeProperty("tempFactor");

		groups = chemicalSample.getGroups();
		groupIDProperty = groups.getIDProperty();
		chainProperty = (StringProperty)groups.getOrMakeProperty("Chain");
		seqNumProperty = (IntProperty)groups.getOrMakeProperty("Seqnum");
		modelProperty = (IntProperty)groups.getOrMakeProperty("ModelNumber");
		iCodeProperty = (StringProperty)groups.getOrMakeProperty("iCode");
		residuePDBNameProperty = (StringProperty)groups.getOrMakeProperty("PDBName");
		groupTypeProperty = (NameProperty)groups.getOrMakeProperty("GroupType");

		connectors = chemicalSample.getConnectorsTable();

		//for each chain in the molecule, process each atom
		//for each model in a chain, process each atom
		//in PDB format there can be multiple chains and models (NMRs) in a file.

		atoms.removeInvalid();			
		// Invalid rows are removed before the arrays are sized, so the arrays match the table's
		// current indexes.
		atomProcessed = new boolean[atoms.size()];	
		groupProcessed = new boolean[groups.size()];
		SequenceInterface sequence = new SequenceInterface(chemicalSample);
		sequence.initialize();

		// A blank chain means no residue has been seen yet; the closing TER below is written only
		// if this value has changed.
		String previousChain = " ";
		Residue previousResidue = null;
		Residue residue;
		int previousModel =0;
		int recordNumber = 0;
		atomIndexToRecordNumber = new int[atoms.size()];
		PartRef groupPartRef;
		int resNo;
		if (sequence.size()>0){
			// Starting from the first residue's chain prevents a TER from being written before the
			// first residue.
			previousResidue = sequence.get(0);
			previousChain = previousResidue.getChain();
			int sequenceSize = sequence.size();
			for (resNo=0; resNo < sequenceSize; resNo++){
				residue = sequence.get(resNo);
				groupPartRef = residue.getGroupPartRef();
				if (groupPartRef != null){
					int groupIndex = groupIDProperty.IDtoIndex(groupPartRef);
					groupProcessed[groupIndex] = true;
					PartRef[] groupAtoms = groups.getGroupAtomsInOrder(groupPartRef);

					// The TER closes the previous chain with the last residue written, before any
					// atom of the new chain; I/O failures in separators are printed and the pass
					// continues.
					if (! (previousChain.equals(residue.getChain()))){
						try{
							recordNumber = writeTERrecord(recordNumber, previousResidue);
						}catch (IOException e) {
							e.printStackTrace();
						}
						previousChain = residue.getChain();
					}

					// Model 0 means no model numbering, so ENDMDL is written only between numbered
					// models. Example: models 1, 1, 2 give MODEL 1 before the first residue, then
					// ENDMDL and MODEL 2 before the third.
					if ((previousModel != 0) && (previousModel != residue.getModel())){
						try{
							recordNumber = writeENDMDLrecord(recordNumber);
						}catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (previousModel < residue.getModel()){
						try{
							recordNumber = writeMODELrecord(recordNumber, residue.getModel());
						}catch (IOException e) {
							e.printStackTrace();
						}
					}
					previousModel = residue.getModel();


					// here's where we actually do the job of getting this ATOM record information
					for (int ia = 0; ia < groupAtoms.length; ia++){
						PartRef atomPartRef = groupAtoms[ia];
						// Atom references that are no longer valid produce no line and use no
						// serial number.
						if (idProperty.isValid(atomPartRef)){
							recordNumber = writeAtomRecord(recordNumber, atomPartRef);
						}
					}
					previousResidue = residue;
				}
			}
		}

		if (! previousChain.equals(" ")){
			try{
				recordNumber = writeTERrecord(recordNumber, previousResidue);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Closes the last numbered model; a sample whose models are all 0 gets no MODEL or ENDMDL
		// records.
		if (previousModel > 0){
			try{
				recordNumber = writeENDMDLrecord(recordNumber);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}				
		
		int ia;

		int groupSize = groups.size();
		// Groups the sequence did not reach are written after the closing TER and ENDMDL, so they
		// fall outside every MODEL block and get no TER of their own.
		for (int groupIndex = 0; groupIndex < groupSize; groupIndex++){
			if (! groupProcessed[groupIndex]){
				groupProcessed[groupIndex] = true;
				groupPartRef = groupIDProperty.getPartRef(groupIndex);
				if (groupPartRef != null){
					PartRef[] groupAtoms = groups.getGroupAtomsInOrder(groupPartRef);
					
					for (ia = 0; ia < groupAtoms.length; ia++){
						PartRef atomPartRef = groupAtoms[ia];
						if (idProperty.isValid(atomPartRef)){
							recordNumber = writeAtomRecord(recordNumber, atomPartRef);
						}
					}
				}
			}
		}

	
		int n = atoms.size();
		// Picks up atoms that no written group contained, in table order.
		for (int atomIndex = 0; atomIndex < n; atomIndex++){
			if (! atomProcessed[atomIndex]){
				PartRef atomPartRef = idProperty.getPartRef(atomIndex);
				if (idProperty.isValid(atomPartRef)){
					recordNumber = writeAtomRecord(recordNumber, atomPartRef);
				}
			}
		}
		
		
		return 0;
	}

	private void freeMemory(){
		idProperty = null;
		atomProcessed = null;
		groupProcessed = null;
		atomIndexToRecordNumber = null;
		atomPDBname = null;
		sym = null;
		atoms = null;
		groups = null;
		bonds = null;
		connectors = null;
		groupIDProperty = null;
		groupTypeProperty = null;
		residuePDBNameProperty = null;
		seqNumProperty = null;
		chainProperty = null;
		iCodeProperty = null;
		xyz = null;
		temperatureProperty = null;
		chrg = null;
	}

	/**
	 * Like MODEL and TER, this advances the serial counter, so the next atom's serial skips one
	 * number.
	 */
	private int writeENDMDLrecord(int recordNumber)
	throws IOException{
		recordNumber++;
		String outline = "ENDMDL  \n";
		outStream.write( outline.getBytes() );		
		return recordNumber;
	}
	private int writeMODELrecord(int recordNumber, int modelNumber)
	throws IOException{
		recordNumber++;
		String outline = "MODEL  " + d5Format.sprintf(modelNumber) + "\n";
		outStream.write( outline.getBytes() );		
		return recordNumber;
	}

	/**
	 * The TER serial follows the last atom's, and the residue fields land where an ATOM line has
	 * them: name padded to 4, chain, 4-digit sequence number, insertion code. Example: after atom
	 * 120 in ALA A 15 the TER line carries serial 121.
	 */
	private int writeTERrecord(int recordNumber, Residue previousResidue)
    throws IOException{
		recordNumber++;
		String outline = "TER   " + d5Format.sprintf(recordNumber) + "      " + StringUtils.rightPad(previousResidue.getPDBName(), 4) + previousResidue.getChain() 
		+ d4Format.sprintf(previousResidue.getSequenceNumber()) + previousResidue.getInsCode() + "\n";
		outStream.write( outline.getBytes() );		
		return recordNumber;
	}

	/**
	 * Fixed-width printf formats: %5d turns 42 into "   42", and %8.3lf turns 39.897 into "
	 * 39.897".
	 */
	static final PrintfFormat d5Format = new PrintfFormat("%5d");
	static final PrintfFormat d4Format = new PrintfFormat("%4d");
	static final PrintfFormat d2Format = new PrintfFormat("%2d");
	static final PrintfFormat lf8Format = new PrintfFormat("%8.3lf");
	static final PrintfFormat lf6Format = new PrintfFormat("%6.2lf");
	//ATOM   2190  HE2 HIS B 347      39.897  62.008  39.000  1.00 17.80           H  

	private int writeAtomRecord(int recordNumber, PartRef atomPartRef){
		int atomIndex = idProperty.IDtoIndex(atomPartRef);
		if (atomProcessed[atomIndex]) return recordNumber;
		atomProcessed[atomIndex] = true;
		recordNumber++;
		atomIndexToRecordNumber[atomIndex] = recordNumber;
		String recordTypeStr;
		String unk1Str = " ";
		String atomNamestr = atomPDBname.getAsString(atomIndex);
		// A missing name, or the "~" placeholder, falls back to the upper-cased element symbol.
		if (atomNamestr == null || atomNamestr.length() == 0 || atomNamestr.equals("~")){
			atomNamestr = sym.getAsString(atomIndex).toUpperCase();
		}
		atomNamestr = atomNamestr.trim();
		String elementStr = sym.getAsString(atomIndex).toUpperCase().trim();
		// For a one-letter element the name starts one column to the right. "CA" for carbon
		// becomes two spaces plus "CA  ", while a digit-led name such as "1HB" gets one space and
		// a 5-wide field.
		if (elementStr.length() == 1){
			if (Character.isDigit(atomNamestr.charAt(0)))
				atomNamestr = StringUtils.rightPad(atomNamestr,5);
			else{
				atomNamestr = StringUtils.rightPad(atomNamestr,4);
				unk1Str = "  ";
			}
		}else{
			// For a two-letter element a leading digit is dropped. The name then takes a 5-wide
			// field after one space, for example "FE" becomes " FE   ".
			if (Character.isDigit(atomNamestr.charAt(0))){
				atomNamestr = atomNamestr.substring(1);
			}
			atomNamestr = StringUtils.rightPad(atomNamestr,5);
		}
		String alternateLocation="";
		
		String atomIDnumberStr = d5Format.sprintf(recordNumber);
		
		PartRef[] connectedGroups = connectors.getConnectedObjects(atomPartRef, DataDictionary.MOLGROUPID);
		String residueNameStr = "    ";
		recordTypeStr = "ATOM  ";
		

		//connectedGroups.length is usually only one unless there are Connectors that are incorrect.
		String residueSequenceNumberStr = "   ";
		String chainIDStr = " ";
		String insertionCodeStr = " ";

		// The first connected group of type AA, NA, HOH, SAC or HET supplies the residue fields,
		// and any of those types other than AA or NA makes the line HETATM. Without such a group
		// the residue fields stay blank.
		for (int j = 0; j < connectedGroups.length; j++){
			int groupIndex = groupIDProperty.IDtoIndex(connectedGroups[j]);
			if ((groupTypeProperty.isValid(groupIndex))){
				NameID groupTypeNameID = groupTypeProperty.getNameID(connectedGroups[j]);
				if ((groupTypeNameID == GroupType.AA) || (groupTypeNameID == GroupType.NA)
						|| (groupTypeNameID == GroupType.HOH) || (groupTypeNameID == GroupType.SAC) || (groupTypeNameID == GroupType.HET)) {
					if ((groupTypeNameID != GroupType.AA) && (groupTypeNameID != GroupType.NA)){
						recordTypeStr = "HETATM";
					}
					if (residuePDBNameProperty.isValid(groupIndex)){
						residueNameStr = residuePDBNameProperty.getAsString(groupIndex);
					}
					if ((seqNumProperty.isValid(groupIndex))){
						residueSequenceNumberStr = d4Format.sprintf(seqNumProperty.getAsInt(groupIndex));
					}
					if ((chainProperty.isValid(groupIndex))){
						chainIDStr = chainProperty.getAsString(groupIndex);
						// An underscore in the stored chain ID is written as a blank.
						chainIDStr = chainIDStr.replaceAll("_", " ");
					}
					if ((iCodeProperty.isValid(groupIndex))){
						insertionCodeStr = iCodeProperty.getAsString(groupIndex);
					}
					break;
				}
			}
		}
		// Padding to 2 leaves the column before the chain ID blank.
		chainIDStr = StringUtils.leftPad(chainIDStr, 2);
		String unk2Str = "   ";
		
		// %8.3lf %8.3lf %8.3lf
		double[] coord = xyz.getAsDoubles(atomIndex);
		String xStr = lf8Format.sprintf(coord[0]);
		String yStr = lf8Format.sprintf(coord[1]);
		String zStr = lf8Format.sprintf(coord[2]);
		// Occupancy is left blank, and the temperature factor is "  0.00" unless the atom has a
		// valid value.
		String occupancyStr = "      ";
		String temperatureFactorStr = "  0.00";
		if (temperatureProperty.isValid(atomIndex)){
			temperatureFactorStr = lf6Format.sprintf(temperatureProperty.getAsDouble(atomIndex));
		}
		String segmentIDentifierLeftStr = "          ";
		// A one-letter element is right-aligned in two columns, for example "C" becomes " C".
		elementStr = StringUtils.leftPad(elementStr, 2, ' ');
		String chargeStr = "  ";
		int charge = chrg.getAsInt(atomIndex);
		// The charge is written as magnitude then sign: -2 gives "2-", +1 gives "1+", and 0 leaves
		// two blanks.
		if (charge < 0){
			chargeStr = Integer.toString(charge * -1) + "-";
		}else if (charge > 0){
			chargeStr = Integer.toString(charge) + "+";
		}
		
		try{
			residueNameStr = StringUtils.rightPad(residueNameStr, 3);
			// Column layout: record name, serial, name, residue name, chain, sequence number and
			// insertion code, coordinates, occupancy and temperature factor, then element and
			// charge at the end of the line.
			String outline = recordTypeStr + atomIDnumberStr + unk1Str + atomNamestr + 
			alternateLocation + residueNameStr + chainIDStr + 
			residueSequenceNumberStr + insertionCodeStr + unk2Str + 
			xStr + yStr + zStr + occupancyStr + 
			temperatureFactorStr + segmentIDentifierLeftStr + elementStr + 
			chargeStr + "\n";
	
			outStream.write( outline.getBytes() );		
		}catch (Exception e) {
			e.printStackTrace();
			// Unlike the separator records, a failed atom line aborts the whole conversion through
			// the unchecked exception.
			throw new RuntimeException(e);
		}
		return recordNumber;
	}

	/**
	 * Writes one line per valid row of the notes part: the row's name padded to 6 columns, then
	 * its comment padded to 64.
	 */
	private int processNoteRecords(ChemicalSample chemicalSample){
		SamplePart notes = chemicalSample.getOrMakeSamplePart("notes");
		SampleProperty name = notes.getOrMakeProperty("name");
		SampleProperty comment = notes.getOrMakeProperty("comment");
		int i,n;
		// The try encloses the whole loop, so an I/O failure prints the trace and skips every
		// remaining note.
		try {
			n = notes.size();
			for (i = 0; i < n; i++){
				if (name.isValid(i)){
					String nameStr = name.getAsString(i);
					// These names are prefixed with REMARK so a note does not appear as a HELIX,
					// SHEET or TURN record.
					if ((nameStr.equals("HELIX")) ||
						(nameStr.equals("SHEET")) ||
						(nameStr.equals("TURN")))
						nameStr = "REMARK " + nameStr;
					
					
					nameStr = StringUtils.rightPad(nameStr, 6, ' '); 
					// Underscores are turned into blanks after padding, so the name field keeps
					// its 6-column width. Example: name "HEADER" with comment "my_protein" writes
					// "HEADERmy protein" padded to 70 columns.
					nameStr = nameStr.replaceAll("_", " ");
					String commentStr = comment.getAsString(i); 
					commentStr = commentStr.replaceAll("_", " ");
					commentStr = StringUtils.rightPad(commentStr, 64, ' ');
					String outline = nameStr + commentStr   + "\n";
					outStream.write( outline.getBytes() );
				}
			}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }

	    return noErr;
	}

	private int processTurnRecords(ChemicalSample chemicalSample, ArrayList secondaryStructures){
	    return noErr;
	}
	
	private int processHelixRecords(ChemicalSample chemicalSample, ArrayList secondaryStructures){
	    return noErr;
	}
	
	private int processSheetRecords(ChemicalSample chemicalSample, ArrayList secondaryStructures){
	    return noErr;
	}

	// The crystal properties are looked up, but no CRYST1 record is written.
	private int processCryst1Records(ChemicalSample chemicalSample){
		SamplePart crystals = chemicalSample.getOrMakeSamplePart("crystal");
		DoubleProperty aAxis = (DoubleProperty)crystals.getOrMakeProperty("a");
		DoubleProperty bAxis = (DoubleProperty)crystals.getOrMakeProperty("b");
		DoubleProperty cAxis = (DoubleProperty)crystals.getOrMakeProperty("c");
		DoubleProperty alpha = (DoubleProperty)crystals.getOrMakeProperty("alpha");
		DoubleProperty beta = (DoubleProperty)crystals.getOrMakeProperty("beta");
		DoubleProperty gamma = (DoubleProperty)crystals.getOrMakeProperty("gamma");
		StringProperty descriptor = (StringProperty)crystals.getOrMakeProperty("Descriptor");
		StringProperty spaceGroup = (StringProperty)crystals.getOrMakeProperty("Space-Group");
		return noErr;
	}
	
	private static final PrintfFormat atomNumFormat = new PrintfFormat("%5d");

	
	/**
	 * Writes CONECT lines only for atoms of HET groups, listing the serials of their bonded atoms.
	 */
	private int processConectRecords(ChemicalSample chemicalSample){
		Groups groups = chemicalSample.getGroups();
		IDSampleProperty groupIDProperty = groups.getIDProperty();
		NameProperty groupTypeProperty = (NameProperty)groups.getProperty("GroupType");

		Connectors connectors = chemicalSample.getConnectorsTable();
		AtomNeighborMap atomNeighborMap = connectors.getAtomList(null);
		try {
			int n = groups.size();
			for (int i = 0; i < n; i++){
				PartRef groupPartRef = groupIDProperty.getPartRef(i);
				if (groupPartRef != null){
					if (groupTypeProperty.isNameID(groupPartRef, GroupType.HET)){
						PartRef[] groupAtoms = groups.getGroupAtoms(groupPartRef);
						if (groupAtoms != null){
							for (int j =0; j < groupAtoms.length; j++){
								AtomBondPairList atomPairBondList = atomNeighborMap.get(groupAtoms[j]);
								if (atomPairBondList != null){
									int m = atomPairBondList.size();
									if (m > 0){
										PartRef atomPartRef = groupAtoms[j];
										// idProperty and atomIndexToRecordNumber here are the
										// fields set by the atom pass, so serials match the ATOM
										// and HETATM lines.
										int atomIndex = idProperty.IDtoIndex(atomPartRef);
										if (atomIndex > -1){
											String head = "CONECT" + atomNumFormat.sprintf(atomIndexToRecordNumber[atomIndex]);
											String outline = head;
											int count = 0;
											for (int k = 0; k < m; k++){
												AtomBondPair atomPairBond = atomPairBondList.get(k);
												PartRef bondedAtom = atomPairBond.getAtomPartRef();
												int bondedAtomIndex = idProperty.IDtoIndex(bondedAtom);
												if (bondedAtomIndex > -1){
													// Each CONECT line holds at most four bonded
													// serials, and continuation lines repeat the head.
													// Example: six neighbours give one line with four
													// serials and one with two.
													if (count == 4){
														outline += "\n" + head;
														count = 0;
													}
													outline += atomNumFormat.sprintf(atomIndexToRecordNumber[bondedAtomIndex]);	
													count++;
												}
											}					
											outline += "\n";
											outStream.write( outline.getBytes() );
										}
									}
								}
							}
						}
					}
				}
			}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return noErr;
	}

}

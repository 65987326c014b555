/*
 * Converts an mmCIF macromolecular text file into a ChemicalSample of atoms, residue groups,
 * crystal cell data, remark notes, bonds and secondary structure. A file is claimed only if its
 * extension is supported and a content scan finds an _atom_site.group_PDB line. read skips tokens
 * up to the first data_ word, then hands the same reader to mmCIFToCAChe. mmCIFToCAChe walks the
 * file line by line, sends loop_ blocks through readLoop to the atom, secondary-structure,
 * connection or remark readers, and sends single _cell./_symmetry. values to readCrystalData. All
 * readers share the current line, the property handles bound by setChemicalSample and the current
 * residue state held in fields. Once the text is used up, residues are bonded, secondary structure
 * is applied, disulfide bonds are made and further bonds are formed.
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
import com.scigress.chemicalsample.CIFTokenStream;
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
import com.scigress.chemicalsample.ResidueList;
import com.scigress.chemicalsample.ResiduesDB;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SecondaryInfo;
import com.scigress.chemicalsample.SecondaryStructureType;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MmCIFReader extends MoleculeReaderAdapter
{
    /**
     * mmCIFToCAChe starts its status code at this value and never reassigns it, so its caller
     * always gets this value back.
     */
    static int noErr = 0;
    
    private static Logger m_log = LogManager.getLogger( MmCIFReader.class );
    
    /**
     * Maps a key of residue name plus number, a colon and the chain to that residue's group
     * PartRef. Atoms of a residue therefore join one group even when they are not adjacent in the
     * file. setChemicalSample resets it.
     */
    private HashMap residueNameAndChainMap;
    
    ChemicalSample chemicalSample;
    ResidueList theResidues;
    ArrayList theChains;
    ArrayList theBonds;
    double unknownRadius;
    /**
     * Current text line, shared by every block reader. Each loop reader stops on a line starting
     * with "#" and leaves that line here for the main loop in mmCIFToCAChe.
     */
    String inbuf = null;
    /**
     * Running count used to number water residues that have neither a label nor an author sequence
     * number. It rises once per water oxygen.
     */
    int HOHcount = 0;
    /**
     * SecondaryInfo records gathered from _struct_conf loops and applied after parsing through
     * groups.processSecStructure.
     */
    ArrayList secondaryStructures = new ArrayList();
    /**
     * Connection records from the most recent _struct_conn loop. It stays null when the file has
     * none, and makePDBConnections then does nothing.
     */
    ArrayList pdbConnections = null;
    
    
    // atom properties
    Atoms atoms;
    /**
     * Atom-table columns are fetched or created in setChemicalSample under keys such as sym, anum,
     * chrg, conf, name and authName. loadDataField and readAtomData write each atom's values into
     * them.
     */
    StringProperty sym;
    IntProperty anum;
    IntProperty chrg;
    NameProperty hybridization;
    StringProperty atomPDBname;     // atom_site.label_atom_id
    StringProperty atomAuthname;    // atom_site.auth_atom_id
    StringProperty iCodeProperty;
    XYZProperty xyz;
    IDSampleProperty idProperty;
    DoubleProperty temperatureProperty;
    DFlagProperty dFlagProperty;
    HexProperty rflagProperty;
    /**
     * Scratch x, y, z buffer. loadDataField fills it from the Cartn_x/y/z columns, and it is
     * passed to xyz.setXYZ once for each kept atom row, then reused for the next row.
     */
    double [] coords;
    
    // group or residue properties
    Groups groups;
    /**
     * Group-table columns written when readAtomData creates a residue group: chain, sequence
     * number, insertion code, PDB residue name, group type and one-letter code.
     */
    IDSampleProperty groupIDProperty;
    StringProperty groupNameProperty;
    StringProperty chainProperty;
    IntProperty seqNumProperty;
    NameProperty ssPDBProperty;
    StringProperty residuePDBNameProperty;
    NameProperty GroupTypeProperty;
    StringProperty AAcodeProperty;
    /**
     * Holds the first atom of a new residue while groups.groupAtoms builds the group. It is
     * cleared straight after, so it never carries atoms between residues.
     */
    PartRefList groupPartRefs;
    
    
    /**
     * Crystal cell columns: axis lengths, angles, descriptor and space group, all stored on the
     * single row crystalPartRef.
     */
    SamplePart crystals;
    DoubleProperty aAxis;
    DoubleProperty bAxis;
    DoubleProperty cAxis;
    DoubleProperty alpha;
    DoubleProperty beta;
    DoubleProperty gamma;
    StringProperty descriptor;
    StringProperty spaceGroup;
    /**
     * The one crystal row for the sample. readCrystalData creates it on the first _cell. or
     * _symmetry. line, and every later cell value goes to this same row.
     */
    PartRef crystalPartRef;
    
    /**
     * Note columns. Each remark text line becomes one note part with type REMARK and source "PDB:"
     * plus PDBname.
     */
    SamplePart notes;
    StringProperty noteComment;
    StringProperty noteType;
    StringProperty noteSource;
    
    /**
     * State of the atom row being parsed. loadDataField sets it column by column, and readAtomData
     * reads it once the whole row is in. Values from an earlier row remain when a row lacks the
     * column.
     */
    String residueName;
    String chainID;
    int sequenceNumber = 0;
    int authSequenceNumber = 0;
    
    /**
     * Alternate-location code of the current atom row. Only rows whose code is null, empty, "A" or
     * "." are kept.
     */
    String alternateID;
    
    /**
     * Entry name used as the note source. It defaults to the text after the last underscore of the
     * data_ word, and _struct.entry_id overrides it.
     */
    String PDBname;
    String iCode;
    
    /**
     * Caches the last residue key and its group, so consecutive atoms of one residue skip the map
     * lookup in readAtomData.
     */
    String previousKey = "";
    PartRef previousResiduePartRef = null;

    /**
     * Both tests must pass. The content test opens and scans the file at path, which may read the
     * whole file when the marker is absent.
     */
    @Override
    public boolean canRead(String path)
    {
        return super.supportsExtension(path) && isContentMMCIF(path);
    }
    
    /**
     * Builds a new MMCIF sample for path and binds all property handles to it. It then uses a
     * StreamTokenizer only to find the first word starting with data_. Only that first data block
     * is converted. Reaching end of input first throws "Invalid or empty content", and every
     * exception, including RuntimeExceptions from mmCIFToCAChe, reaches the caller wrapped in a
     * CACheException.
     */
    @Override
	public ChemicalSample read(InputStream inStream,String path, ImportLog importLog) throws CACheException
	{
    	ChemicalSample chemicalSample = new ChemicalSample(path,CACheFileType.MMCIF);    
        chemicalSample.setPath(chemicalSample.getPath());

        String lowercaseName = chemicalSample.getName().toLowerCase();
		String lowercaseFilepath = chemicalSample.getPath().toLowerCase();

        setChemicalSample(chemicalSample);
        try
        {
    
    		// Input is decoded as US-ASCII, the same charset isContentMMCIF uses to scan the file.
    		InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
    
    		// read buffer. hard code the size?
    		BufferedReader bufferedReader = new BufferedReader(inputStream, 4000);
    
    		bufferedReader.mark(256);
    
    		// The tokenizer reads from the same BufferedReader that mmCIFToCAChe later reads line
    		// by line, so conversion continues from where the tokenizer stopped.
    		StreamTokenizer st = new StreamTokenizer(bufferedReader);
    
    		// End-of-line, number and other tokens fall to continue below. Only word tokens can
    		// end the search.
    		st.eolIsSignificant(true);
    
    		// make the "loop_" ex.   a non-delimiter
    		// this makes each word one entire word. 
    		st.wordChars(95, 95);			// underscore
    
    		st.wordChars(126, 126);			// tilda ~
    		st.wordChars(47, 47);			// forward slash /
    		st.wordChars(58, 58);			// colon :
    		st.wordChars(35, 35);			// octothorpe #
    		st.wordChars(64, 64);			// at @
    		st.wordChars(60, 60);			// less than <
    		st.wordChars(62, 62);			// greater than >
    		st.wordChars(40, 40);			// left parentheses (
    		st.wordChars(41, 41);			// right parentheses )
    		st.wordChars(42, 42);			// asterisk *
    
    		boolean done = false; 

    		boolean contentFound = false;
    		
    		while (!done)
    		{
    			switch (st.nextToken())
    			{
    				case StreamTokenizer.TT_EOL:
    				{
    					continue;
    				}
    				case StreamTokenizer.TT_EOF:
    				{
    					done = true;
    					break;
    				}
    				case StreamTokenizer.TT_NUMBER:
    				{
    					continue;
    				}
    				case StreamTokenizer.TT_WORD:
    				{
    					String name = st.sval;
    	
    					// Words before the first data_ word are ignored. Setting done after
    					// conversion means later data blocks are never read.
    					if(name.startsWith("data_")) {
    						mmCIFToCAChe(chemicalSample, bufferedReader, name);
    						contentFound = true;
    						// If a writer is registered for path, the sample keeps the MMCIF type.
    						// Otherwise a trailing .cif, matched case-insensitively, is cut from
    						// name and path and CSFsuffix is appended. For example, a name
    						// "1abc.CIF" has lowercase form "1abc.cif", lastIndexOf gives 4, and
    						// the new name is "1abc" plus the suffix.
    						if (InstalledFormats.getMoleculeWriter(path) != null)
    		        		{
    		        			chemicalSample.setFileType(CACheFileType.MMCIF);
    		        		}
    						else
    						{
    							if (lowercaseName.endsWith(".cif"))
    							{
    								chemicalSample.setName(chemicalSample.getName().substring(0, lowercaseName.lastIndexOf(".cif")));
    							}
    							String newName = chemicalSample.getName();
    							newName = newName + CACheFileType.CSFsuffix;
    							chemicalSample.setName(newName);
    							if (lowercaseFilepath.endsWith(".cif"))
    							{
    								chemicalSample.setPath(chemicalSample.getPath().substring(0, lowercaseFilepath.lastIndexOf(".cif")));
    							}
    							String newPath = chemicalSample.getPath();
    							newPath = newPath + CACheFileType.CSFsuffix;
    							chemicalSample.setPath(newPath);  
    						}
    						done = true;
    					}
    					break;
    				}
    				default:
    				{
    					continue;
    				}
    			}
    			// Reached only after end of input or after a data block is converted. End of input
    			// with no data_ word gives the IOException.
    			if(!done) {
    				continue;
    			}
    			if(!contentFound) {
    				throw new IOException("Invalid or empty content");
    			}
    			done = true;
    		}
    		
    		return chemicalSample;
        }
        catch( Exception e ) {
            throw new CACheException( e );
        }
    }
    
    /**
     * Binds the sample at once. With the no-argument constructor the property fields stay unset
     * until read calls setChemicalSample.
     */
    public MmCIFReader(ChemicalSample aMSPtr) {
		setChemicalSample(aMSPtr);	 
    }

	public MmCIFReader() {}

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		return new ReadFileFilters[]{ReadFileFilters.CIF};
	} 
    
    /**
     * Gets or creates every atom, group, crystal and note column on the given sample and caches
     * the handles in fields. It also resets the secondary-structure list, the residue map and the
     * crystal row. It must run before any of the readers, because they all write through these
     * handles.
     */
    private void setChemicalSample(ChemicalSample aMSPtr) {
    	chemicalSample = aMSPtr;
		secondaryStructures = new ArrayList();
		residueNameAndChainMap = new HashMap();
		
		atoms = aMSPtr.getAtomsTable();
		sym = (StringProperty) atoms.getOrMakeProperty("sym");
		anum = (IntProperty) atoms.getOrMakeProperty("anum");
		chrg = (IntProperty) atoms.getOrMakeProperty("chrg");
		hybridization = (NameProperty) atoms.getOrMakeProperty("conf");
		atomPDBname = (StringProperty) atoms.getOrMakeProperty("name");
		atomAuthname = (StringProperty) atoms.getOrMakeProperty("authName");
		xyz = atoms.getXYZProperty();
		idProperty = atoms.getIDProperty();
		temperatureProperty = (DoubleProperty) atoms.getOrMakeProperty("tempFactor");
		dFlagProperty = atoms.getOrMakeDFlagProperty();
		rflagProperty = (HexProperty) atoms.getOrMakeProperty("rflag");
		coords = new double[3];
		
		groups = aMSPtr.getGroups();
		groupIDProperty = groups.getIDProperty();
		groupNameProperty = groups.getGroupNames();
		chainProperty = (StringProperty) groups.getOrMakeProperty("Chain");
		seqNumProperty = (IntProperty) groups.getOrMakeProperty("Seqnum");
		iCodeProperty = (StringProperty) groups.getOrMakeProperty("iCode");
		ssPDBProperty = (NameProperty) groups.getOrMakeProperty("SS_pdb");
		residuePDBNameProperty = (StringProperty) groups.getOrMakeProperty("PDBName");
		GroupTypeProperty = (NameProperty) groups.getOrMakeProperty("GroupType");
		AAcodeProperty = (StringProperty) groups.getOrMakeProperty("AAcode");
		groupPartRefs = new PartRefList();
		
		crystals = chemicalSample.getOrMakeSamplePart("crystal");
		aAxis = (DoubleProperty) crystals.getOrMakeProperty("a");
		bAxis = (DoubleProperty) crystals.getOrMakeProperty("b");
		cAxis = (DoubleProperty) crystals.getOrMakeProperty("c");
		alpha = (DoubleProperty) crystals.getOrMakeProperty("alpha");
		beta = (DoubleProperty) crystals.getOrMakeProperty("beta");
		gamma = (DoubleProperty) crystals.getOrMakeProperty("gamma");
		descriptor = (StringProperty) crystals.getOrMakeProperty("Descriptor");
		spaceGroup = (StringProperty) crystals.getOrMakeProperty("Space-Group");
		// Cleared so that the first cell or symmetry line of this sample creates a fresh crystal
		// row.
		crystalPartRef = null;
		
		notes = chemicalSample.getOrMakeSamplePart(DataDictionary.NOTESID);
		noteType = (StringProperty) notes.getOrMakeProperty("name");
		noteComment = (StringProperty) notes.getOrMakeProperty("comment");
		noteSource = (StringProperty) notes.getOrMakeProperty("note_source");
		
	
    }
  
    int mmCIFToCAChe(ChemicalSample aMSPtr, BufferedReader bufferedReader, String strippedFirstToken) {
    	
    	m_log.debug("--> Start");

    	int rc = noErr;
    	
    	// The entry name defaults to the text after the last underscore of the data word. For
    	// example, "data_1ABC" has its last '_' at index 4, giving "1ABC".
    	inbuf = null;
    	
    	
    	// use this string in NOTES and messages
    	PDBname = strippedFirstToken.substring(strippedFirstToken.lastIndexOf('_')+1);
    	
    	// for loop properties
		ArrayList propertyNames = null;
    	
    	// new tokenizer for CIF file
    	CIFTokenStream cifLine = new CIFTokenStream(bufferedReader);

    	try {
	    	// Lines are read while the reader reports input ready. Block readers called from here
	    	// consume further lines through the same CIFTokenStream, so the next iteration sees
	    	// the line after their block.
	    	while (bufferedReader.ready()) {

	    		inbuf = cifLine.readLine();
	    			    		
	    		// A line that matches none of these prefixes is skipped. This includes the data
	    		// rows of loops whose category readLoop does not handle.
	    		if (inbuf.startsWith("loop_")) {
	    			
	    			// A fresh column list for each loop, so the tags of one loop never mix with
	    			// those of another.
	    			propertyNames = new ArrayList(10); // Arraylist of column names
	    			readLoop(cifLine,propertyNames);

	    		} else if (inbuf.startsWith("_cell.")) {
	
	    			// Each _cell. or _symmetry. line holds a single tag and value, read by
	    			// readCrystalData from the current line.
	    			readCrystalData(cifLine);
	
	    		} else if (inbuf.startsWith("_symmetry.")) {
	
	    			readCrystalData(cifLine);
	
	    		} else if(inbuf.startsWith("_struct.entry_id")) {
	    			
	    			// The first token is the tag itself and the second is its value, which
	    			// replaces the default entry name.
	    			cifLine.nextToken();
	    			PDBname = cifLine.nextToken();
	    		
	    		} else if(inbuf.startsWith("_struct.title")) {
	    			
	    			// Tag and value are both consumed so that a value does not stay behind as
	    			// input for the main loop.
	    			cifLine.nextToken();
	    			cifLine.nextToken(); //Discard value
	    		
	    		} else if(inbuf.startsWith("_struct.pdbx_descriptor")) {
	    			
	    			cifLine.nextToken();
	    			cifLine.nextToken(); //Discard value
	    		}
	    		
	    	}

    	} catch (IOException e) {
    		// I/O failures and all other failures are rethrown unchecked. Other failures first
    		// print the line number and current line, and read then wraps them in a
    		// CACheException.
    		e.printStackTrace();
    		throw new RuntimeException(e);
    	} catch (Exception e) {
    		System.out.println("Error reading sample:");
    		System.out.println(e);
    		System.out.println();
    		System.out.println(cifLine.getLineNumber() + ": " + inbuf);
    		throw new RuntimeException(e);
    	}
    	
		
    	// This post-processing has to come after parsing because it works on the finished groups.
    	// Secondary structure is matched to residues, and disulfide links look up groups by name
    	// and chain.
    	groups.bondResidues(null);

     	groups.processSecStructure(secondaryStructures);
     	
     	makePDBConnections(pdbConnections);
     	
     	//bond atoms
    	chemicalSample.clearAllSelectionFlag(SelFlag.USELECT);
    	// Selection is cleared, every group and atom is selected, and the selection is inverted.
    	// formBonds with FORM_SELECTED_ONLY then acts only on the atoms left selected.
    	groups.selectAllGroupsAndAtoms();
    	chemicalSample.invertSelection();
    	Bonds bonds = chemicalSample.getBondsTable();
    	bonds.formBonds(atoms, Bonds.FORM_SELECTED_ONLY);
    	
    	Connectors connectorsTable = chemicalSample.getConnectorsTable();
    	// Connectors are rehashed after bonds are added, so connector lookups include the new
    	// bonds.
    	connectorsTable.hashPartRefToConnectors();

    	// Afterwards every part of the sample carries the USELECT flag again.
    	chemicalSample.setAllSelectionFlag(SelFlag.USELECT);
    	
    	chemicalSample.setAllSelectionFlag(SelFlag.USELECT);

    	m_log.debug("---> done");

		return rc;

    }
    

    
    /**
     * Handles only connections whose type is "disulf". A partner group is found by residue name
     * plus sequence number, the same naming readAtomData gives groups, together with chain and
     * model 0. For example, CYS with sequence 42 gives "CYS42". If both groups exist, their SG
     * atoms get a single bond, which is made or retyped. The bond is then connected, with value
     * 160, to each group it is not yet connected to. A pair with either group missing is skipped.
     */
    private void makePDBConnections(ArrayList pdbConnections) {
    	
    	Connectors connectorsTable = chemicalSample.getConnectorsTable();

    	if (pdbConnections != null) {
    		
    		
			int n = pdbConnections.size();
			for (int i = 0; i < n; i++) {
				PDBConnection pdbConnection = (PDBConnection)pdbConnections.get(i);
				if (pdbConnection.connectionType.equals("disulf")) {
					int group1 = groups.getIndexOfNameAndChainAndModel(
											pdbConnection.residue1+pdbConnection.sequenceNumber1,
											pdbConnection.chain1, 0);
					int group2 = groups.getIndexOfNameAndChainAndModel(
							pdbConnection.residue2+pdbConnection.sequenceNumber2,
							pdbConnection.chain2, 0);
					if ((group1 >= 0) && (group2 >= 0)) {
						PartRef group1PartRef = groupIDProperty.getPartRef(group1);
						PartRef group2PartRef = groupIDProperty.getPartRef(group2);
						PartRef [] group1Atoms = groups.getGroupAtoms(group1PartRef);
						PartRef [] group2Atoms = groups.getGroupAtoms(group2PartRef);
						PartRef s1 = groups.getResidueAtombyName(group1Atoms,"SG");
						PartRef s2 = groups.getResidueAtombyName(group2Atoms,"SG");
						PartRef bondPartRef = 
							chemicalSample.setBondTypeOrMakeBond(s1, s2, BondType.Single);
						
						if (bondPartRef != null) {
							
							if(!connectorsTable.areConnected(
										bondPartRef, group1PartRef)) {
								
								connectorsTable.connect(bondPartRef, group1PartRef, 160);
							}
							
							
							if(!connectorsTable.areConnected(
									bondPartRef, group2PartRef)) {
							
								connectorsTable.connect(bondPartRef, group2PartRef, 160);
							}
						}
					}
				}
			}
    	}
    	
    	
    }
    
    /**
     * Reads tag lines until the first line that does not start with '_'. That line stays in inbuf
     * as the first data row. The loop is routed by the category of its first tag. Loops of any
     * other category are not consumed here, and the main loop then passes over their rows.
     */
    private void readLoop(CIFTokenStream cifLine, ArrayList propertyNames) {
    	
    	while(true) {
    		inbuf = cifLine.readLine();
    		
        	if(inbuf.charAt(0) == '_') {
        		// The first token of a tag line is the column name. A value on the same line is
        		// not read here.
        		propertyNames.add(cifLine.nextToken());
        	} else {
        		break;
        	}
    	}
    	
    	String propertyType = (String) propertyNames.get(0);
    	

		if (propertyType.startsWith("_atom_site.")) {
			
			readAtomData(cifLine, propertyNames);
			
		} else if (propertyType.startsWith("_struct_conf.")) {

			readSecStructureData(cifLine, propertyNames);

		} else if (propertyType.startsWith("_struct_conn.")) {

			//Connector information
			
			pdbConnections = readConnectionData(cifLine, propertyNames);
			
		} else if (propertyType.startsWith("_database_PDB_remark.")) {
			
			readRemarks(cifLine, propertyNames);
		
		}
		
		
    }
    
    /**
     * One _struct_conn row: connection type and, for each partner, the residue name, the chain
     * from label_asym_id and the label sequence number.
     */
    class PDBConnection {
    	String connectionType;
    	String residue1;
    	String chain1;
    	int sequenceNumber1;
    	String iCode1;	// unused
    	String residue2;
    	String chain2;
    	int sequenceNumber2;
    	String iCode2;	// unused
    	
    	@SuppressWarnings("unused")
		private PDBConnection() {}
    	
    	/**
    	 * A sequence number of -1 means the row gave no numeric value.
    	 */
    	protected PDBConnection(String connType, 
    						String res1, String ch1, int seqNum1, 
    						String res2, String ch2, int seqNum2)
    	{
    		connectionType = connType;
    		residue1 = res1;
    		chain1 = ch1;
    		sequenceNumber1 = seqNum1;
    		residue2 = res2;
    		chain2 = ch2;
    		sequenceNumber2 = seqNum2;
    	}
    }
    
    /**
     * Reads remark rows until a line starting with "#". Each row supplies one token per column. A
     * column value that is a ';' text field is read line by line until a line starting with ';',
     * and each text line becomes its own REMARK note. Numeric id values are parsed into noteID.
     */
    private void readRemarks( CIFTokenStream cifLine, ArrayList propertyNames )
    {
    	int noteID = 1;
    	
    	while(!inbuf.startsWith("#")) {
    		
    		int n = propertyNames.size();
    		for (int i = 0; i < n; i++) {
    			String token = cifLine.nextToken();
    			// An empty token means the current line is used up, so the next line is read and
    			// its first token used.
    			if(token.length() <= 0) { //skip empty lines
    				inbuf = cifLine.readLine();
    				token = cifLine.nextToken();
    			}
    			
    			// A lone ';' opens a multi-line text field. Every following line up to the closing
    			// ';' line is applied to column i separately.
    			if(token.equals(";")) {
    				
    				token = "";
    				
    				// each line of a multi-line value is handled on its own
    				while(true) {
    					inbuf = cifLine.readLine();
    					
    		        	if((inbuf.length() > 0) && (inbuf.charAt(0) == ';')) {
    		        		break;
    		        	}
    		        	token = inbuf;
    				
    					String property = (String) propertyNames.get(i);
    					if(property.equals("_database_PDB_remark.id")) {
    						if( (token.length() > 0) && (Character.isDigit(token.charAt(0))) ) {
    							noteID = Integer.parseInt(token);
    						}
    					} else if(property.equals("_database_PDB_remark.text")) {
        					PartRef noteRef = notes.addNewPart();
    						noteComment.put(noteRef, token);
    						noteType.put(noteRef, "REMARK");
    						noteSource.put(noteRef, "PDB:" + PDBname);
    					}
    		    	}
    				
    			} else {
    				String property = (String) propertyNames.get(i);
    				if(property.equals("_database_PDB_remark.id")) {
    					if( (token.length() > 0) && (Character.isDigit(token.charAt(0))) ) {
    						noteID = Integer.parseInt(token);
    					}
    				} else if(property.equals("_database_PDB_remark.text")) {
        				PartRef noteRef = notes.addNewPart();
    					noteComment.put(noteRef, token);
    					noteType.put(noteRef, "REMARK");
    					noteSource.put(noteRef, "PDB:" + PDBname);
    				}      				
    			}
    				
    		}
    		
    		// Advances to the next row. The "#" line that ends the loop stays in inbuf for the
    		// main loop.
    		inbuf = cifLine.readLine();
    	}
    	
    	
    }

    /**
     * Takes the tag and its value from the current line, moving to the next line if either is
     * empty, and stores the value on the single crystal row. Numeric tags are stored only when the
     * value starts with a digit. For example, "_cell.length_a 50.84" sets a to 50.84, while "?" or
     * "." leaves it unset. The space group is stored as text.
     */
    private void readCrystalData( CIFTokenStream cifLine )
    {
    	if( crystalPartRef == null )
    	{
    		crystalPartRef = crystals.addNewPart();
    	}
    	
    	String header = cifLine.nextToken();
		if(header.length() <= 0) { //skip empty lines
			inbuf = cifLine.readLine();
			header = cifLine.nextToken();
		}
		
		String token = cifLine.nextToken();
		if(token.length() <= 0) { //skip empty lines
			inbuf = cifLine.readLine();
			token = cifLine.nextToken();
		}
    	
    	if(header.equals("_symmetry.space_group_name_H-M")) {
    		spaceGroup.putAsString(crystalPartRef, token);
    	} else if(header.equals("_cell.length_a")) {
    		if(Character.isDigit(token.charAt(0))) {
    			double value = Util.parseDouble(token);
    			aAxis.setDoubleValue(crystalPartRef, value);
    		}
    	} else if(header.equals("_cell.length_b")) {
    		if(Character.isDigit(token.charAt(0))) {
    			double value = Util.parseDouble(token);
    			bAxis.setDoubleValue(crystalPartRef, value);
    		}
    	} else if(header.equals("_cell.length_c")) {
    		if(Character.isDigit(token.charAt(0))) {
    			double value = Util.parseDouble(token);
    			cAxis.setDoubleValue(crystalPartRef, value);
    		}
    	} else if(header.equals("_cell.angle_alpha")) {
    		if(Character.isDigit(token.charAt(0))) {
    			double value = Util.parseDouble(token);
    			alpha.setDoubleValue(crystalPartRef, value);
    		}
    	} else if(header.equals("_cell.angle_beta")) {
    		if(Character.isDigit(token.charAt(0))) {
    			double value = Util.parseDouble(token);
    			beta.setDoubleValue(crystalPartRef, value);
    		}
    	} else if(header.equals("_cell.angle_gamma")) {
    		if(Character.isDigit(token.charAt(0))) {
    			double value = Util.parseDouble(token);
    			gamma.setDoubleValue(crystalPartRef, value);
    		}  
    	} else if(header.equals("_symmetry.cell_setting")) {
    		// ignored
    	} else if(header.equals("_symmetry.Int_Tables_number")) {  	
    		if(Character.isDigit(token.charAt(0))) {
    			int value = Integer.parseInt(token);
    		}
    	} else if(header.equals("_refine.ls_d_res_high")) {
    		// ignored
    	}

    	
    }

    /**
     * Matches each row's tokens to the loop's columns and keeps only the type, chains, residue
     * names and label sequence numbers of both partners. It builds one PDBConnection per row. The
     * locals are declared outside the row loop, so a sequence value such as "." that fails the
     * digit test leaves the number from the previous row, or -1 on the first row.
     */
    private ArrayList readConnectionData(CIFTokenStream cifLine, ArrayList propertyNames) {
    	
    	//NOT Optimal
    	String connType = null;
		String res1 = null;
		String chain1 = null;
		int seqNum1 = -1;
		String res2 = null;
		String chain2 = null;
		int seqNum2 = -1;
    	
    	ArrayList PDBConnections = new ArrayList(10);
    	
    	while(!inbuf.startsWith("#")) {
    		
    		int n = propertyNames.size();
    		for (int i = 0; i < n; i++) {
    			String token = cifLine.nextToken();
    			if(token.length() <= 0) { //skip empty lines
    				inbuf = cifLine.readLine();
    				token = cifLine.nextToken();
    			}

    			// Look for data of interest. Store interesting data until next connection line.
    			// There are lots of _struct_conn.* lines, mostly not needed.
				String property = (String) propertyNames.get(i);
				if(property.equals("_struct_conn.conn_type_id")) {	
    				connType = token;
    			} else if(property.equals("_struct_conn.pdbx_PDB_id")) {
    				// skip this
    			} else if(property.equals("_struct_conn.ptnr1_label_asym_id")) {
    				chain1 = token;
    			} else if(property.equals("_struct_conn.ptnr1_label_comp_id")) {
    				res1 = token;
    			} else if(property.equals("_struct_conn.ptnr1_label_seq_id")) {
    				if(Character.isDigit(token.charAt(0))) {
    					seqNum1= Integer.parseInt(token);
    				}
    			// Need to change this to get appropriate 1 or 2 of N identical atoms
    			} else if(property.equals("_struct_conn.ptnr1_label_atom_id")) {
    				// skip this. Need to handle R-groups
    			} else if(property.equals("_struct_conn.ptnr2_label_asym_id")) {
    				chain2 = token;
    			} else if(property.equals("_struct_conn.ptnr2_label_comp_id")) {
    				res2 = token;
    			} else if(property.equals("_struct_conn.ptnr2_label_seq_id")) {
    				if(Character.isDigit(token.charAt(0))) {
    					seqNum2= Integer.parseInt(token);
    				}
    			}
    	
    		}
    		
   			// Construct into a list of connections to process at end of file
   			PDBConnection pdbConnection = new PDBConnection(connType, 
    						res1, chain1, seqNum1, 
    						res2, chain2, seqNum2);
   			// Connections are only collected here and are turned into bonds by makePDBConnections
   			// after all atoms and groups exist.
   			PDBConnections.add(pdbConnection);
   			   			
			inbuf = cifLine.readLine();
    	}
    	return PDBConnections;
    }
    
    /**
     * Builds one SecondaryInfo per _struct_conf row. conf_type_id prefixes TURN, SHEET and HELX
     * map to turn, sheet and right-handed alpha helix, and any other type maps to other. Chain and
     * insertion codes are reduced to their first character, so an insertion code "?" becomes '?'.
     * Sequence numbers are parsed as integers.
     */
    private void readSecStructureData( CIFTokenStream cifLine, ArrayList propertyNames )
    {
    	String seqStr = null;
    	String turnIDStr = null;
    	String initResNameStr = null;
    	String initChainIDStr = null;
    	String initSeqNumStr = null;
    	String initICodeStr = null;
    	String endResNameStr = null;
    	String endChainIDStr = null;
    	String endSeqNumStr = null;
    	String endICodeStr = null;
    	String commentStr = null;
    	NameID ssType = null;
    	
    	// NOT Optimal
    	while( !inbuf.startsWith( "#" ) )
    	{
    		int n = propertyNames.size();
    		for( int i = 0; i < n; i++ )
    		{
    			String token = cifLine.nextToken();
    			if(token.length() <= 0) { //skip empty lines
    				inbuf = cifLine.readLine();
    				token = cifLine.nextToken();
    			}

    			// Look for data of interest. Store interesting data until the next structure line.
				String property = (String) propertyNames.get(i);
				if(property.equals("_struct_conf.conf_type_id")) {
					ssType = SecondaryStructureType.SS_OTHER;
					if(token.startsWith("TURN")) {
						ssType = SecondaryStructureType.SS_TURN;
					} else if (token.startsWith("SHEET")) {
						ssType = SecondaryStructureType.SS_SHEET;
					} else if (token.startsWith("HELX")) {
						ssType = SecondaryStructureType.SS_HELIX_RALPHA;
					}
    			} else if(property.equals("_struct_conf.id")) {
    				// skip this
    			} else if(property.equals("_struct_conf.beg_label_comp_id")) {
    				initResNameStr = token;
    			} else if(property.equals("_struct_conf.beg_label_asym_id")) {
    				initChainIDStr = token;
    			} else if(property.equals("_struct_conf.beg_label_seq_id")){
    				initSeqNumStr = token;
    			} else if(property.equals("_struct_conf.pdbx_beg_PDB_ins_code")) {
    				initICodeStr = token;
    			} else if(property.equals("_struct_conf.end_label_comp_id")) {
    				endResNameStr = token;
    			} else if(property.equals("_struct_conf.end_label_asym_id")) {
    				endChainIDStr = token;
    			} else if(property.equals("_struct_conf.end_label_seq_id")) {
    				endSeqNumStr = token;
    			} else if(property.equals("_struct_conf.pdbx_end_PDB_ins_code")) {
    				endICodeStr = token;
    			}
    			
    		}
    		
   			// Both values come from the beg/end label_seq_id columns of this row.
   			int initSeqNum = Integer.parseInt(initSeqNumStr);
   			int endSeqNum = Integer.parseInt(endSeqNumStr);
   			
   			SecondaryInfo ssInfo = new SecondaryInfo( ssType,
   					 initChainIDStr.charAt(0), initSeqNum,
   					 initResNameStr, initICodeStr.charAt(0),
   					 endChainIDStr.charAt(0), endSeqNum, 
   					 endResNameStr, endICodeStr.charAt(0) );

   			secondaryStructures.add( ssInfo );

   			inbuf = cifLine.readLine();
    	}
    }
    
    /**
     * Reads _atom_site rows until a line starting with "#". atomIndex counts kept atoms and is the
     * index loadDataField and the later steps write to. A row with an alternate code other than
     * blank, "A" or "." is not kept, and its part is reused for the next row. For example, with
     * codes A, B, A, the B row is dropped and the third row overwrites its values at the same
     * atomIndex.
     */
    private void readAtomData(CIFTokenStream cifLine, ArrayList propertyNames) {
    	
    	int atomIndex = 0;
    	PartRef atomPartRef = null;
    	alternateID = null;
    	boolean createNewPart = true;
    	
    	while(!inbuf.startsWith("#")) {
    		
    		if(createNewPart) {
    			atomPartRef = atoms.addNewPart();
    		}
    		
    		int n = propertyNames.size();
    		for (int i = 0; i < n; i++) {
    			String token = cifLine.nextToken();
    			if(token.length() <= 0) { //skip empty lines
    				inbuf = cifLine.readLine();
    				token = cifLine.nextToken();
    			}
    			
    			loadDataField(atomIndex,
						 (String) propertyNames.get(i), token);
    		}
    		
    		// Only keep first alternate position
			if(( alternateID == null ) || ( alternateID.length() <= 0 )
					|| ( alternateID.equals("A") ) || ( alternateID.equals(".") )) {
				createNewPart = true;
				//Finish handling data			
				xyz.setXYZ( atomIndex, coords );
				dFlagProperty.setValid( atomIndex, true );
				dFlagProperty.setSelectionFlag( atomIndex, SelFlag.USELECT );
				// Every kept atom gets the same rflag value.
				rflagProperty.set( atomIndex, 0x5010 );

				// Handle Charge
				if( anum.getAsInt( atomIndex ) == 8 )
				{
					String atomName = atomPDBname.getAsString( atomIndex );
					if (atomName != null)
					{
						if( atomName.equals( "O''" ) )
						{
							chrg.set( atomIndex, -1 );
						}
					} else
					{
						atomName = atomAuthname.getAsString( atomIndex );
					}
				}

				atomIndex++;

				// A residue name of "." leaves the atom outside any group.
				if( !residueName.equals( "." ) )
				{
					String residueNameNumber = "";

					// This should be improved, since MMCIF does not have the fixed column PDB file
					// slicing & dicing
					if( sequenceNumber != 0 )
					{
						residueNameNumber = residueName + sequenceNumber;
					} else if( authSequenceNumber != 0 )
					{
						residueNameNumber = residueName + authSequenceNumber;
					} else
					{
						if( ( residueName.equals( "HOH" ) || residueName.equals( "DOD" ) || residueName
								.equals( "MOT" ) ) )
						{
							// one water per oxygen of the atom just read
							if( anum.getAsInt( atomIndex - 1 ) == 8 )
							{
								HOHcount++;
							}
							residueNameNumber = residueName + HOHcount;
						}
					}
					String key = residueNameNumber + ":" + chainID;

					PartRef residuePartRef;

					if( key.equals( previousKey ) ) // Handle consecutive atoms from same residue.
						residuePartRef = previousResiduePartRef;
					else
					{
						residuePartRef = (PartRef) residueNameAndChainMap.get( key );

						// First atom of a new residue. The group type is AA when ResiduesDB gives
						// a one-letter code and HET when it gives an empty one, and a water name
						// overrides either with HOH.
						if( residuePartRef == null )
						{
							// make a new group (residue).
							groupPartRefs.add( atomPartRef );

							// Create a groupType to give to the group
							String residueCode = ResiduesDB.getOneLetterCode( residueName );
							NameID groupType = GroupType.AA;
							if( residueCode.length() == 0 )
							{
								groupType = GroupType.HET;
							}
							if( residueName.equals( "HOH" ) || residueName.equals( "DOD" )
									|| residueName.equals( "MOT" ) )
							{
								groupType = GroupType.HOH;
							}

							residuePartRef = groups.groupAtoms( residueNameNumber, groupType, groupPartRefs );
							groupPartRefs.clear();

							chainProperty.putAsString( residuePartRef, chainID );
							residuePDBNameProperty.put( residuePartRef, residueName );
							ResiduesDB rdb = ResiduesDB.getInstance();
							AAcodeProperty.put( residuePartRef, residueCode );
							seqNumProperty.set( residuePartRef, sequenceNumber );
							iCodeProperty.set( residuePartRef, iCode );

							// Recording the key lets later atoms of this residue, even
							// non-consecutive ones, join the same group.
							residueNameAndChainMap.put( key, residuePartRef );
						}
					}

					if( residuePartRef != null )
					{
						// The atom is added without connector hashing. After the row loop,
						// hashPartRefToConnectors brings the connector index up to date once for
						// all added atoms.
						groups.putPartRefInGroupWithoutHashing( residuePartRef, atomPartRef );
						previousResiduePartRef = residuePartRef;
						previousKey = key;
					}
				}
			} else {
				// ignore alternate positions; the part is reused for the next atom
				createNewPart = false;
			}	
    		
    		inbuf = cifLine.readLine();
    	}
    	
    	Connectors connectorsTable = chemicalSample.getConnectorsTable();
    	connectorsTable.hashPartRefToConnectors();
    	
    	// delete atom if duplicate
		if( !createNewPart ) {
			atoms.deleteUnSafe( atomPartRef );
		}

    }
    
    /**
     * Stores one column value of the current atom row. Atom-level values go into the columns at
     * atomIndex. Residue, chain, sequence, insertion-code, alternate-location and coordinate
     * values go into fields that readAtomData uses once the whole row is read. Columns it does not
     * recognise are ignored.
     */
    private void loadDataField(int atomIndex, 
    					String header, String token)  {
    	
    	if(!header.startsWith("_atom_site.")) {
    		//error
    	} else if(header.equals("_atom_site.group_PDB")) {
    		//Same?
    	} else if(header.equals("_atom_site.type_symbol")) {
			
    		// Element symbols are normalised to a capital letter followed by a lowercase letter,
    		// so "FE" becomes "Fe" before the atomic-number lookup.
    		if(token.length() > 1) {
				token = token.substring(0,1) + 
							Character.toLowerCase(token.charAt(1));
			}
			sym.put(atomIndex, token);
			int atomicNumber = PeriodicTable.getAtomicNumber(token);
			anum.set(atomIndex, atomicNumber);
			
			NameID hybrid = AtomHybrid.SP3_Hybrid;
			// Elements with atomic number below 5 get S hybridization and all others SP3. For
			// example, H (1) gets S and C (6) gets SP3.
			if (	atomicNumber	< 	5) {
				hybrid = AtomHybrid.S_Hybrid;
			}
			hybridization.set(atomIndex, hybrid);
			
    	} else if (header.equals("_atom_site.label_atom_id")) {
			atomPDBname.put(atomIndex, token);
    	} else if (header.equals("_atom_site.label_alt_id")) {
			// just keep track
    		alternateID = token;    	
    	} else if (header.equals("_atom_site.label_comp_id")) {
    		residueName = token;
    	} else if (header.equals("_atom_site.label_asym_id")) {
    		chainID = token;
    	} else if (header.equals("_atom_site.label_entity_id")) {
    		//Chemical type (e.g., iron 1, phosphate)
    	} else if (header.equals("_atom_site.label_seq_id")) {	
    		// "." stands for no sequence number. Storing 0 makes readAtomData fall back to the
    		// author number or the water count.
    		if(token.equals(".")) {
    			sequenceNumber = 0;
    		} else {
    			sequenceNumber = Integer.parseInt(token);
    		}
    	} else if (header.equals("_atom_site.pdbx_PDB_ins_code")) {
			iCode = token;   	
    	} else if (header.equals("_atom_site.Cartn_x")) {
    		// Coordinates go into the shared buffer rather than the atom columns and are written
    		// to the atom only if the row is kept.
    		coords[0] = Util.parseDouble(token.trim());		
    	} else if (header.equals("_atom_site.Cartn_y")) {
    		coords[1] = Util.parseDouble(token.trim());
    	} else if (header.equals("_atom_site.Cartn_z")) {
    		coords[2] = Util.parseDouble(token.trim());
    	} else if (header.equals("_atom_site.auth_seq_id")) {
    		if(token.equals(".")) {
    			authSequenceNumber = 0;
    		} else {
    			authSequenceNumber = Integer.parseInt(token);
    		}
    	} else if (header.equals("_atom_site.auth_atom_id")) {
    		atomAuthname.put(atomIndex, token);
    	}
  	
    }
    
 	// Scans the file for an "_atom_site.group_PDB" line
 	private boolean isContentMMCIF( String path )
 	{
 		// Returns false when the marker never appears, and also when the file cannot be opened or
 		// read, in which case a warning is logged. try-with-resources closes the reader in every
 		// case.
 		boolean isMMCIF = false;
 		File file = new File( path );
 		try ( BufferedReader bufferedReader =
 	    		  new BufferedReader( new InputStreamReader( new FileInputStream( file ), "US-ASCII" ), 4096 ) )
 		{
 			String line = null;
 			while ( ( line = bufferedReader.readLine() ) != null ) {				
 				if( line.indexOf( "_atom_site.group_PDB" ) >= 0 ) {
 					isMMCIF =  true;
 					break;
 				}	 				
 			}	
 		}
 		catch ( IOException e ) {
 			m_log.warn( "Failed to check 'can read' on " + path, e );
 		}

 		return isMMCIF;
 	}
 	
}

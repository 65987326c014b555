/*
 * Converts a molecular dynamics INP input stream into a ChemicalSample. read creates the sample
 * and calls readInto, which parses the stream with INPReader and then fills the sample in three
 * steps: basicPart builds the box, atoms, bonds, molecule groups and one supergroup per molecule
 * kind; conditionsPart copies the run conditions; potentialsPart attaches potential library
 * matches and simulation parameters. The inpreader field is the shared state between these steps,
 * so all three must run after readINP. potentialsPart also needs basicPart's supergroups and takes
 * the one at list position i to be molecule kind i. After parsing, read picks the sample's final
 * name, path and file type.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.AtomType;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.LibraryMatch;
import com.scigress.chemicalsample.LibraryMatchParams;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MEMDConditions;
import com.scigress.chemicalsample.MEMDConditionsEnums;
import com.scigress.chemicalsample.MEMDConditionsPart;
import com.scigress.chemicalsample.MEMDPotentialMatchData;
import com.scigress.chemicalsample.MEMDSimulationParams;
import com.scigress.chemicalsample.MEMDSimulationParamsPart;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.Supergroups;
import com.scigress.chemicalsample.atomtype.MDAtomType;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class INPtoCSF extends MoleculeReaderAdapter {
	
	/**
	 * Library name given to the match of every rigid-body molecule kind; such matches carry an
	 * empty match map and a substitution count of 0.
	 */
	public static final String RIGID_BODY_LIBRARY_NAME = "Rigid body";
	/**
	 * Parser from the latest readInto call; the three part methods read its public fields directly
	 * instead of receiving values as arguments.
	 */
	protected INPReader inpreader;

	@Override
	protected ReadFileFilters[] getSupportedFilters() {
		// Only the MATEXP_INP filter is offered, so this reader is chosen for that file kind
		// alone.
		return new ReadFileFilters[] { ReadFileFilters.MATEXP_INP };
	}

    @Override
    public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException {
    	
    	ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.MATEXP_INP);
    	
      	chemicalSample.setPath(chemicalSample.getPath());
      	// The lowercase copies are used only for case-insensitive suffix tests, while substring
      	// cuts the original-case string, so "A.INP" keeps "A".
      	String lowercaseName = path.toLowerCase();
      	String lowercaseFilepath = chemicalSample.getPath().toLowerCase();
      	try {
        	readInto(chemicalSample, inStream);
    	  
      		if (lowercaseName.endsWith(".inp")) {
      			// The name keeps every directory part of the path, because only the suffix is
      			// removed.
      			chemicalSample.setName(chemicalSample.getPath().substring(0, lowercaseName.lastIndexOf(".inp")));
    	
      		}
    	
      		if (InstalledFormats.getMoleculeWriter(path) != null) 
      			chemicalSample.setFileType(CACheFileType.MATEXP_INP);
      		
      		else {
    	
      			String newName = chemicalSample.getName();
      			newName += CACheFileType.CSFsuffix;
      			chemicalSample.setName(newName);
    		
      			// The ".inp" ending is removed before the suffix is added, so "a.inp" becomes "a"
      			// plus CSFsuffix rather than "a.inp" plus CSFsuffix.
      			if (lowercaseFilepath.endsWith(".inp")) {
      				chemicalSample.setPath(chemicalSample.getPath().substring(0,
      						lowercaseFilepath.lastIndexOf(".inp")));
      			}
      		
      			String newPath = chemicalSample.getPath();
      			newPath += CACheFileType.CSFsuffix;
      			chemicalSample.setPath(newPath);
      			
      			chemicalSample.setFileType(CACheFileType.CSF);
      		}

      		return chemicalSample;
      	} catch (IOException e) {
      		throw new CACheException(e.getMessage());
      	}
    }
 
	private void readInto(ChemicalSample cs,
			InputStream dataSource) throws IOException {
		
		// readINP has to finish before any part method runs, because those methods read the
		// parser's fields right away.
		inpreader = new INPReader(dataSource);
		inpreader.readINP();
		
		// The order matters: potentialsPart looks up the supergroups that basicPart creates.
		basicPart(cs);
		conditionsPart(cs);
		potentialsPart(cs);
	}
	
	/**
	 * Builds the structure. Atoms are placed in one flat order, first by kind i, then by molecule
	 * j, then by atom k, all counted by l. For example, nummol {2,3} and numatm {3,1} give l 0–5
	 * for kind 0 (molecule 0 is 0–2, molecule 1 is 3–5) and l 6–8 for kind 1. Each molecule
	 * becomes a MOLECULE group, and each kind becomes a supergroup named chamol[i].
	 */
	private void basicPart(ChemicalSample cs) {
		    
		Atoms atomTable = cs.getAtomsTable();
    	
    	// initial atom data
    	
		int natom;
		double x0[], y0[], z0[];
		String atomicSymbol[];
		int mdAtomID[];
		String meMDAtomTypeString[];
		int mdAtomTypeID[];
		double charge[],
			   mass[];
    	
		MDBox mdbox;
		PartRef[] atomRef;
		
		// setting up the natom
		natom = inpreader.natom;
		// One reference per flat atom index; the bond loop uses it to find atoms from their
		// computed flat indices.
		atomRef = new PartRef[natom];

		// creating the box
		double[] origin = new double[3];
		
		// The box origin is zero. Each edge is the cell length times its repeat count, so cubea 10
		// with multia 3 gives an a edge of 30.
		for(int i = 0; i < 3; i++) {
			origin[i] = 0.0;
		}
		mdbox = new MDBox(origin, false,
                inpreader.cubea * inpreader.multia,
                inpreader.cubeb * inpreader.multib,
                inpreader.cubec * inpreader.multic,
                inpreader.alpha,
                inpreader.beta, 
                inpreader.gamma);
		
    	cs.getMDBoxPart().setBox(mdbox);
	
	    // initializing the values
		x0 = new double[natom];
		y0 = new double[natom];
		z0 = new double[natom];
        
		double[] vx,vy,vz;
		
		// These arrays stay filled with zeros for files older than V2, but they reach the atom
		// table only when isV2OrAfter is true.
		vx = new double[natom];
		vy = new double[natom];
		vz = new double[natom];
		
		double[] extfx, extfy, extfz;
		
		extfx = new double[natom];
		extfy = new double[natom];
		extfz = new double[natom];
		
		atomicSymbol = new String[natom];
		mdAtomID = new int[natom];
		mdAtomTypeID = new int[natom];
		meMDAtomTypeString = new String[natom];
		charge = new double[natom];
		mass = new double[natom];

		// m counts kinds in step with i. sb is the flat index of the first atom of kind i. [s1,
		// s2) is the flat range of kind i. s is the type ID offset. l is the running flat atom
		// index. With nummol {2,3} and numatm {3,1}, kind 0 has s1 0 and s2 6, and kind 1 has s1 6
		// and s2 9.
		int m = 0;
		int sb=0;
		int s1 = 0;
		int s2 = inpreader.nummol[0] * inpreader.numatm[0];
		int s = 0;
		int l = 0;
		
		for(int i = 0; i < inpreader.kmol; i++) {
			
			// Gathers every molecule group of kind i so that they can be bundled into one
			// supergroup at the end of the outer loop.
			PartRefList groups = new PartRefList();
			
			for(int j = 0; j < inpreader.nummol[i]; j++) {

				// Gathers the atoms and bonds of molecule j; it is used only for kinds that have
				// bonds.
				PartRefList groupElements = new PartRefList();
				
				for(int k = 0; k < inpreader.numatm[i]; k++) {

					x0[l] = inpreader.x[i][j][k];

					y0[l] = inpreader.y[i][j][k];

					z0[l] = inpreader.z[i][j][k];
					
					if (isV2OrAfter(inpreader.magic)) {
						
						vx[l] = inpreader.vx[i][j][k];
						vy[l] = inpreader.vy[i][j][k];
						vz[l] = inpreader.vz[i][j][k];

						extfx[l] = inpreader.extfx[i][j][k];
						extfy[l] = inpreader.extfy[i][j][k];
						extfz[l] = inpreader.extfz[i][j][k];

					}
					
					atomicSymbol[l] = inpreader.chatom[i][j][k].trim();
					charge[l] = inpreader.charge[i][j][k];
					mass[l] = inpreader.amass[i][j][k];
					
					// Kinds with no bonds give every atom MD ID 1; other kinds number atoms by
					// their 1-based position in the molecule.
					if (inpreader.numbon[i] == 0)
						mdAtomID[l] = 1;
					else
						mdAtomID[l] = k + 1;
					
					// Because s1 and s2 follow the current kind, every atom of kind i falls in
					// this range. The type ID is the kind's own iknatm value from molecule 0, plus
					// the type ID of the last atom of the previous kind. For example, if that atom
					// has type 3 and iknatm is 1, the result is 4. For kind 0 the offset s stays
					// 0.
					if(l >= s1 && l < s2) {

						if(i != 0)
							s = mdAtomTypeID[s1 - 1];
						mdAtomTypeID[l] = inpreader.iknatm[i][0][k] + s;
					}

					// A type code that is blank after trimming is replaced with "?" before it is
					// looked up.
					meMDAtomTypeString[l] = inpreader.atmkid[i][j][k].trim();
					if(meMDAtomTypeString[i] == null)
						meMDAtomTypeString[l] = "?";
					else if(meMDAtomTypeString[l].equals(""))
						meMDAtomTypeString[l] = "?";
					
					int atomicNum = PeriodicTable.getAtomicNumber(atomicSymbol[l]);
					if (atomicNum < 1)
						atomicNum = 6;	// unknown symbols fall back to carbon
					atomRef[l] = atomTable.addAtom(
							atomicNum,
							new double[] { x0[l], y0[l], z0[l] }, null, 0,
							AtomHybrid.Unknown_Hybrid);
					atomTable.setAtomSymbol(atomRef[l], atomicSymbol[l]);
					
					// Only V2 or later files hold velocity, external force and the restriction
					// code. iattr 1 means temperature, 2 velocity and 3 external force; any other
					// value sets NONE.
					if (isV2OrAfter(inpreader.magic)) {
						atomTable.setVelocity(atomRef[l], new double[] { vx[l], vy[l], vz[l] });
						atomTable.setExternalForce(atomRef[l], new double[] { extfx[l], extfy[l], extfz[l] });
						
						AtomType.MDMEAtomRestriction mDMEAtomRestriction = null;
						
						switch (inpreader.iattr[i][j][k]) {
							case 1 : 
								mDMEAtomRestriction = AtomType.MDMEAtomRestriction.TEMPERATURE;
								atomTable.setMDMEAtomRestriction(atomRef[l], mDMEAtomRestriction);
								break;
							case 2 : 
								mDMEAtomRestriction = AtomType.MDMEAtomRestriction.VELOCITY;
								atomTable.setMDMEAtomRestriction(atomRef[l], mDMEAtomRestriction);
								break;
							case 3 :
								mDMEAtomRestriction = AtomType.MDMEAtomRestriction.EXTERNAL_FORCE;
								atomTable.setMDMEAtomRestriction(atomRef[l], mDMEAtomRestriction);
								break;
							default : 
								mDMEAtomRestriction = AtomType.MDMEAtomRestriction.NONE;
								atomTable.setMDMEAtomRestriction(atomRef[l], mDMEAtomRestriction);
								break;
						}
					}
					
					atomTable.setMDAtomID(atomRef[l], mdAtomID[l]);
					atomTable.setMDAtomTypeID(atomRef[l], mdAtomTypeID[l]);
					
					MDAtomType meMDAtomType = MDAtomType.fixedForCode(meMDAtomTypeString[l]);
					// Any code that fixedForCode does not know stops the whole read, and the
					// message names the code.
					if (meMDAtomType == null)
						throw new CACheException("Unsupported ME-MD atom type: " + meMDAtomTypeString[l]);
					
					atomTable.setMEMDAtomType(atomRef[l], meMDAtomType);
					
					if (inpreader.numbon[i] > 0) // molecule is not monoatomic
						groupElements.add(atomRef[l]);
					else {
					
						// An atom of a kind with no bonds becomes its own molecule group named
						// chamol[i], so such a kind gets one group per atom.
						PartRefList groupElementsMonoAtomic = new PartRefList();
						groupElementsMonoAtomic.add(atomRef[l]);
						
						PartRef newGroup = cs.getGroups().groupAtoms(inpreader.chamol[i], GroupType.MOLECULE, groupElementsMonoAtomic);
						groups.add(newGroup);
					
					}

					l = l + 1;
				}
		
				Bonds bondTable = cs.getBondsTable();
				
				if (inpreader.numbon[i] > 0) {
	    		
					// Bond rows are read from template m, which equals i. icb and jcb are 1-based
					// positions within one molecule. Adding j*numatm[i] and sb and subtracting 1
					// gives flat indices: with sb 6, numatm 3, j 1 and icb 2, the atom is 2+3+6-1
					// = 10.
					for (int n =0; n<inpreader.numbon[m]; n++){
					 
						int atom1Index = inpreader.icb[m][n] + j * inpreader.numatm[i] + sb - 1;
						int atom2Index = inpreader.jcb[m][n] + j * inpreader.numatm[i] + sb - 1;
						
						String bondName = new String();
						
						bondName = inpreader.bk[m][n].trim();
	    		
						// The bond name gives both the sample's bond type and the matching ME-MD
						// bond type. Aromatic bonds are also flagged on the bond table.
						NameID bondType = getBondType(bondName);
						Bonds.MEMDBondType memdBondType = getMEMDBondType(bondType);
						
						PartRef bondRef = cs.bondAtoms(atomRef[atom1Index], atomRef[atom2Index], bondType);
						
						if (bondRef == null)
							throw new CACheException("Internal error, cannot form bonds");
						
						if (bondType == BondType.Aromatic)
							bondTable.setAromaticBondType(bondRef, true);
						
						bondTable.setMEMDBondType(bondRef, memdBondType);

						groupElements.add(bondRef);
					}	
				
					// One molecule group per molecule, holding all of its atoms and bonds.
					PartRef newGroup = cs.getGroups().groupAtoms(inpreader.chamol[i], GroupType.MOLECULE, groupElements);
					groups.add(newGroup);
	            }
				
			}
	
			// One supergroup per kind, in kind order. potentialsPart addresses these supergroups
			// by kind index.
			cs.getSupergroups().groupGroups(inpreader.chamol[i], groups);
			m = m + 1;
			// After kind i, sb and s1 both move to the first flat index of kind i+1. s2 moves to
			// the end of kind i+1, and the guard stops nummol from being read past the last kind.
			sb = sb + inpreader.numatm[i] * inpreader.nummol[i];
			s1 = s1 + inpreader.nummol[i] * inpreader.numatm[i];
			if(i < inpreader.kmol - 1)
				s2 = s2 + inpreader.nummol[i + 1] * inpreader.numatm[i + 1];
		
		}
	   	
    	// Each charge is written to both the "pchrg" and "md_charge" properties. The loop runs
    	// over flat index i, the same order in which addAtom was called.
    	DoubleProperty pChrgs = (DoubleProperty) atomTable.getOrMakeProperty("pchrg");
    	DoubleProperty md_Chrgs = (DoubleProperty) atomTable.getOrMakeProperty("md_charge");
    	for (int i=0; i<natom; i++){
    		pChrgs.set(i, charge[i]);
    		md_Chrgs.set(i, charge[i]);
    		atomTable.setMass(i, mass[i]);
    	}
   	
    	cs.selectAll();
    	
    	// Runs after every bond exists, so aromatic flags can be turned into alternating single
    	// and double bonds across the whole sample.
    	cs.getBondsTable().setAlternatingSingleDoubleFromAromaticProperty(null, null);
    	
    	cs.setIsModified(true);
    	
	}

	
/**
 * Reads the conditions object, fills it from the parser and writes it back with condPart.set.
 * Several enum settings use the integer code as an index into values(). A code outside an enum's
 * range therefore throws ArrayIndexOutOfBoundsException and stops the read.
 */
private void conditionsPart(ChemicalSample cs) {
    	
    	MEMDConditionsPart condPart = cs.getMEMDConditions();
    	
    	MEMDConditions mEMDConditions = condPart.get();
    	
    	/* iensem
    	 * NTV 2
    	 * NPH 3
    	 * NTP 4
    	 * NEV rest of the numbers
    	 */
    	
    	switch (inpreader.iensem)
    	{
    	case 2 :	
    		mEMDConditions.setEnsemble(MEMDConditionsEnums.Ensemble.NTV);
    		break;
    	case 3 :
    		mEMDConditions.setEnsemble(MEMDConditionsEnums.Ensemble.NPH);
    		break;
    	case 4 :
    		mEMDConditions.setEnsemble(MEMDConditionsEnums.Ensemble.NTP); 
    		break;
    	default : 
    		mEMDConditions.setEnsemble(MEMDConditionsEnums.Ensemble.NEV);
    		break;
    	}
    	
    	// Run length, output start step, output interval and time step are copied without change.
    	mEMDConditions.setLengthOfRun(inpreader.nstep);
    	mEMDConditions.setStartStepForOutput(inpreader.minit);
    	mEMDConditions.setStepIntervalForOutput(inpreader.mintv);
    	mEMDConditions.setTimeStep(inpreader.dt);

    	
    	/* pressure */
    	double GPAtoATM = 9869.23267;
    	// ipres 1 builds a stepwise schedule; any other value sets a constant.
    	switch (inpreader.ipres) {
    		case 1 :    		
    			int[] ncsp = new int[inpreader.maxp];
    			
    			for (int i=0; i<inpreader.maxp; i++){
    				// The copy keeps inpreader.ncsp unchanged so that the loop below can sum the
    				// original per-stage counts.
    				ncsp[i] = inpreader.ncsp[i];
    			}
    			// cumulative step counts
    			for (int i=0; i<inpreader.maxp; i++){
    				// Turns per-stage step counts into cumulative end steps: {100,200,50} becomes
    				// {100,300,350}.
    				for (int j=0; j<i; j++){
    	    				ncsp[i] = ncsp[i] + inpreader.ncsp[j];
    	    		}
    			}
    			
	    		// iensem above 2 gives a pressure schedule in atm. Otherwise intop18 picks the
	    		// axis whose cell length follows pres, and a value other than 1, 2 or 3 sets
	    		// nothing.
	    		if (inpreader.iensem > 2) {
			    			    	    	
			    	SortedSet<MEMDConditions.ParameterData> pressureSet = new TreeSet<MEMDConditions.ParameterData>();
			    	
		    		for (int i=0; i<inpreader.maxp; i++){
			    		pressureSet.add(new MEMDConditions.ParameterData(ncsp[i], GPAtoATM*inpreader.pres[i]));	    		
		    			}
		    		mEMDConditions.setPressure(new MEMDConditions.Pressure(MEMDConditionsEnums.ChangeMode.VARIABLE, GPAtoATM*inpreader.press, pressureSet));
		    		
	    		} else {
	    			
	    			switch (inpreader.intop18)
	    			{
	    			case 1 :
	    		    	
	    		    	SortedSet<MEMDConditions.ParameterData> cellLengthASet = new TreeSet<MEMDConditions.ParameterData>();

	    		    	for (int i=0; i<inpreader.maxp; i++){
	    		    		cellLengthASet.add(new MEMDConditions.ParameterData(ncsp[i], inpreader.pres[i]));	    		
	    		    	}
	    		    	mEMDConditions.setCellLength(new MEMDConditions.CellLength(MEMDConditionsEnums.ChangeMode.VARIABLE_IN_A_AXIS, inpreader.press, cellLengthASet));
	    					    				
	    				break;
	    				
	    			case 2 :
	    		    	
	    		    	SortedSet<MEMDConditions.ParameterData> cellLengthBSet = new TreeSet<MEMDConditions.ParameterData>();
	    				
	    		    	for (int i=0; i<inpreader.maxp; i++){
	    		    		cellLengthBSet.add(new MEMDConditions.ParameterData(ncsp[i], inpreader.pres[i]));	    		
	    		    	}
	    		    	mEMDConditions.setCellLength(new MEMDConditions.CellLength(MEMDConditionsEnums.ChangeMode.VARIABLE_IN_B_AXIS, inpreader.press, cellLengthBSet));
	    				break;
	    				
	    			case 3 :
	    		    	
	    		    	SortedSet<MEMDConditions.ParameterData> cellLengthCSet = new TreeSet<MEMDConditions.ParameterData>();
	    				
	    		    	for (int i=0; i<inpreader.maxp; i++){
	    		    		cellLengthCSet.add(new MEMDConditions.ParameterData(ncsp[i], inpreader.pres[i]));	    		
	    		    	}
	    		    	mEMDConditions.setCellLength(new MEMDConditions.CellLength(MEMDConditionsEnums.ChangeMode.VARIABLE_IN_C_AXIS, inpreader.press, cellLengthCSet));

	    			}
	    		}
    			
    			break;
        	default : 
    		// The constant case follows the same split: press in atm as a pressure when iensem is
    		// above 2, otherwise press unchanged as a cell length.
    		if(inpreader.iensem > 2) {
    			
            	mEMDConditions.setPressure(new MEMDConditions.Pressure(MEMDConditionsEnums.ChangeMode.CONSTANT, GPAtoATM*inpreader.press));
    		
    		} else {
            	mEMDConditions.setCellLength(new MEMDConditions.CellLength(MEMDConditionsEnums.ChangeMode.CONSTANT, inpreader.press));


    		}
    		break;

    	} 
    	
    	/* temperature */
    	
        switch (inpreader.itemp) {
    		// itemp 1 builds a temperature schedule keyed by cumulative step counts, just as for
    		// pressure, so ncst {50,50} becomes end steps {50,100}. Any other value keeps temps
    		// constant.
    		case 1 :
    				
    			SortedSet<MEMDConditions.ParameterData> temperatureSet = new TreeSet<MEMDConditions.ParameterData>();
    			
    			int[] ncst = new int[inpreader.maxt];

    			for (int i =0; i<inpreader.maxt; i++){
    				ncst[i] = inpreader.ncst[i];
    			}

    			// cumulative step counts
    			for (int i=0; i<inpreader.maxt; i++){
    				for(int j=0; j<i; j++){
    					ncst[i] = ncst[i] + inpreader.ncst[j];
    				}

    			}
    			
    			for (int i=0; i<inpreader.maxt; i++){
    				temperatureSet.add(new MEMDConditions.ParameterData(ncst[i], inpreader.temp[i])); 
    			}

    	    	mEMDConditions.setTemperature(new MEMDConditions.Temperature(MEMDConditionsEnums.ChangeMode.VARIABLE, 
    	    			inpreader.temps, temperatureSet));
       			
    	    	break;
    		default : 
    	    	mEMDConditions.setTemperature(new MEMDConditions.Temperature(MEMDConditionsEnums.ChangeMode.CONSTANT, inpreader.temps));    	    

    			break;
    	}    	
    	
    	/* Iperio
    	 * NO 0
    	 * YES rest of the numbers including 1,2,3 
    	 * 
    	 */
    	
        switch (inpreader.iperio) {
    		// Only code 0 turns periodic boundaries off; 1, 2, 3 and all other values turn them
    		// on.
    		case 0 :
    	    	mEMDConditions.setApplyPeriodicBoundaryCondition(MEMDConditionsEnums.CheckChoice.NO);    	   
    	    	break;
    		default :
        		mEMDConditions.setApplyPeriodicBoundaryCondition(MEMDConditionsEnums.CheckChoice.YES);    	   
    			break;
    	}    	
        
        /* Gamma of Elastic Constant Correction */
        for (int i=0; i<3; i++) {
        	// All nine entries of the 3x3 gam matrix are copied by row and column.
        	for (int j=0; j<3; j++) {
        		mEMDConditions.setElasticEnergyCorrection(i, j, inpreader.gam[i][j]);    		
        	}
        }
        
        /* Electrostatic Field */
        double[] EF = new double[]{inpreader.realop3, inpreader.realop4, inpreader.realop5};
    	mEMDConditions.setElectrostaticField(EF);

    	/* Gravitational Field */
        double[] GF = new double[]{inpreader.realop6, inpreader.realop7, inpreader.realop8};
    	mEMDConditions.setGravitationalField(GF);
    	
    	/* Magnetic Field */
        double[] MF = new double[]{inpreader.realop9, inpreader.realop10, inpreader.realop11};
    	mEMDConditions.setMagneticField(MF);
    	
    	/* Thermal Conductivity */
    	if(inpreader.intop16 > 0) {
            // Set only when intop16 is positive; otherwise the value condPart already held is
            // kept.
            double[] TC = new double[]{inpreader.realop16, inpreader.realop17, inpreader.realop18};
        	mEMDConditions.setThermalConductivity(TC);
    	}
    	
    	/* Output force */
    	switch (inpreader.intop10) {
    		case 1 :
    			
    	    	// Only intop10 equal to 1 turns on the force output file.
    	    	mEMDConditions.setOutputForceFile(MEMDConditionsEnums.CheckChoice.YES);
    	    	break;
    		default : 
    			
    	    	mEMDConditions.setOutputForceFile(MEMDConditionsEnums.CheckChoice.NO);
    			break;
    	} 

    	MEMDConditionsEnums.Integrator[] arrIntegrator = MEMDConditionsEnums.Integrator.values();
    	
    	/* Integrator */
    	mEMDConditions.setIntegrator(arrIntegrator[inpreader.intop17]);
    		
    	
    	// The Gear order korder is stored for every integrator code except 1 and 2.
    	switch (inpreader.intop17) {
		case 1 :
		case 2 :
			break;
		default :
			mEMDConditions.setOrderOfGearMethod(inpreader.korder);
			break;
    	} 	    	

    	/* Eliminate Rigid Rotations */
    	switch (inpreader.intop12) {
    		case 1 :
    	    	mEMDConditions.setEliminateRigidRotations(MEMDConditionsEnums.CheckChoice.YES);
    	    	break;
    		default :
    	    	mEMDConditions.setEliminateRigidRotations(MEMDConditionsEnums.CheckChoice.NO);
    			break;
    	}     
    	
    	/* Temperature Control */
    	
    	MEMDConditionsEnums.TemperatureControl[] arrTemperatureControl = MEMDConditionsEnums.TemperatureControl.values();
    	// intop2 picks the control mode by position. Code 0 stores the heat bath factor fmcoff,
    	// and any other code stores the scaling interval intop3.
    	mEMDConditions.setTemperatureControl(arrTemperatureControl[inpreader.intop2]);
		
    	switch (inpreader.intop2) {
    		case 0 :
    	    	mEMDConditions.setScallingFactorForHeatBath(inpreader.fmcoff);
    			break;

    		default :
    	    	mEMDConditions.setTemperatureScalingInterval(inpreader.intop3);
    			break;
    	} 
    	
    	MEMDConditionsEnums.CellShape[] arrCellShape = MEMDConditionsEnums.CellShape.values();
    	mEMDConditions.setCellShape(arrCellShape[inpreader.intop1]);
    	
    	/* Containing sphere */
	
    	mEMDConditions.getContainingSphere().rCut = inpreader.realop12;
    	mEMDConditions.getContainingSphere().r0 = inpreader.realop13;
    	mEMDConditions.getContainingSphere().aInt = inpreader.realop14;
    	mEMDConditions.getContainingSphere().aExt = inpreader.realop15;


    	/* Random Number Seed */
    	
    	MEMDConditionsEnums.RandomNumberSeed[] arrRandomNumberSeed = MEMDConditionsEnums.RandomNumberSeed.values();
    	mEMDConditions.setRandomNumberSeed(arrRandomNumberSeed[inpreader.irvelo]);
   	
    	/* Scalling Factor For Piston Mass */
    	
    	mEMDConditions.setScallingFactorForPistonMass(inpreader.wmcoff);
    	
    	/* Initial value for FDH matrix */
    	MEMDConditionsEnums.FDHInitialValue[] arrFDHInitialValue = MEMDConditionsEnums.FDHInitialValue.values();
    	// iveloh picks the FDH start value by enum position, as irvelo does for the random seed
    	// above.
    	mEMDConditions.setInitialValueFDHMtarix(arrFDHInitialValue[inpreader.iveloh]);

    	switch (inpreader.intop8) {
		case 1 :
			// The neighbour list shell thickness comes from realop2 only when intop8 is 1;
			// otherwise it is 1.5.
			mEMDConditions.setShellThicknessOfNeighborList(inpreader.realop2);
			break;
		default :
			mEMDConditions.setShellThicknessOfNeighborList(1.5);
			break;
    	}     	
    	
    	switch (inpreader.intop14) {
		case 1 :
			mEMDConditions.setPerformDataCheck(MEMDConditionsEnums.CheckChoice.YES);
			break;
		default : 
			
			mEMDConditions.setPerformDataCheck(MEMDConditionsEnums.CheckChoice.NO);
			break;
    	}

    	// Writes back the object read at the start, which now holds every change.
    	condPart.set(mEMDConditions);
    
    	cs.setIsModified(true);
    	
    }
  
    /**
     * Matches potential libraries to supergroups. Rigid-body kinds get an empty match. Each bonded
     * potential block gives an intramolecular match per component. Each nonbonded block gives an
     * intermolecular match linking two supergroups. The method ends by storing the simulation
     * parameters.
     */
    private void potentialsPart(ChemicalSample cs) {

    	MEMDPotentialMatchData mEMDPotentialMatchData = cs.getMEMDPotentialMatchData(); 
    	Supergroups sg = cs.getSupergroups();

    	PartRefList sgList = sg.getAllSupergroups();

    	PartRef[] sgRef = new PartRef[sgList.size()];
    	String[] name = new String[sgList.size()];

    	for (int i=0; i<sgList.size(); i++) {

    		sgRef[i] = sgList.get(i);
    		name[i] = sg.getName(sgRef[i]);
    		
    	}
    	
    	// for intramolecular
    	
    	int comp_num = 0;
    	
    	String[] ilibname_intra;    	
    	
    	ilibname_intra = new String[inpreader.kmol];
    	// For a bonded kind, this holds the number of monoatomic kinds before it; for a monoatomic
    	// kind it holds 0. With numbon {0,5,0,3} it is {0,1,0,2}, so kinds 1 and 3 use library
    	// names 0 and 1.
    	int[] monoatomicmoleculechecker = new int[inpreader.kmol];
    	int numberOfMonoaomicmolecule = 0;
    	for (int i=0; i<inpreader.kmol; i++) {
    		ilibname_intra[i] = inpreader.comp_libname[i];
    		if (inpreader.numbon[i] == 0)   	{
    			monoatomicmoleculechecker[i] = 0;
    			++numberOfMonoaomicmolecule;
    		}	else {
    			monoatomicmoleculechecker[i] = numberOfMonoaomicmolecule;
    		}
    	}
    	
    	int[] iconstraintconditon;
    	LibraryMatchParams.ConstraintCondition[] constraintcondition; 
    	iconstraintconditon = new int[inpreader.kmol];
    	constraintcondition = new LibraryMatchParams.ConstraintCondition[inpreader.kmol];
    	for (int i=0; i<inpreader.kmol; i++) {
    		iconstraintconditon[i] = inpreader.comp_concon[i];
    		// Codes 0, 1 and 2 map to potential, bond constraint and rigid body. Any other code
    		// leaves the entry null.
    		switch (iconstraintconditon[i]) {

				case 0 : 
					constraintcondition[i] = LibraryMatchParams.ConstraintCondition.POTENTIAL;
					break;
				case 1 :
					constraintcondition[i] = LibraryMatchParams.ConstraintCondition.BONDCONSTRAINT;
					break;
				case 2 :
					constraintcondition[i] = LibraryMatchParams.ConstraintCondition.RIGIDBODY;
					break;
				default :
					break;
					
	    	}    		
    	}

    	double[] vdWScalingfactor;
    	vdWScalingfactor = new double[inpreader.kmol];
    	for (int i=0; i<inpreader.kmol; i++) {
    		vdWScalingfactor[i] = inpreader.comp_14scale[i];
    	}

    	double[] coulombScalingfactor;
    	coulombScalingfactor = new double[inpreader.kmol];
    	for (int i=0; i<inpreader.kmol; i++) {
    		coulombScalingfactor[i] = inpreader.comp_c14scale[i];
    	}

    	int[] inonbondingPotential;
    	boolean[] nonBondingPotential;
    	inonbondingPotential = new int[inpreader.kmol];
    	nonBondingPotential = new boolean[inpreader.kmol];
    		
    	for (int i=0; i<inpreader.kmol; i++) {
    		inonbondingPotential[i] = inpreader.comp_nonbondlg[i];   
    		// Only code 0 turns the nonbonding potential off.
    		switch(inonbondingPotential[i]) {
    			case 0 :
    				nonBondingPotential[i] = false;
    				break;
    			default :
    				nonBondingPotential[i] = true;
    				break;
    		}
    	}

    	int[] tempID = new int[inpreader.kmol];
		int j = 0;
    	for (int i=0; i<inpreader.kmol; i++) {
			if(inpreader.numbon[i] != 0) {
				tempID[j] = i;
				j=j+1;
			}
		}
    	
    	
    	for (int i=0; i<inpreader.kmol; i++) {
    		
    		// Each rigid-body kind gets its own empty match on its supergroup, and the bonded loop
    		// below skips it.
    		if(constraintcondition[i] == LibraryMatchParams.ConstraintCondition.RIGIDBODY) {
    		
    			LibraryMatchParams params_rigid = new LibraryMatchParams(
    					LibraryMatchParams.ConstraintCondition.RIGIDBODY,
    					vdWScalingfactor[i], coulombScalingfactor[i], nonBondingPotential[i]);

    			mEMDPotentialMatchData.setMatchData(new LibraryMatch(RIGID_BODY_LIBRARY_NAME, 
    					new LinkedHashMap<Integer, Map<int[], double[]>>(), params_rigid, 0, false),
    					new PartRef[] { sgRef[i] });      
    		
    		}
    	
    	}
    	
    	// counting the number of intramolecular components
    	// (monoatomic ones not included), so it can be used
    	// for intermolecular

    	
    	int numberOfIntraComponents = 0;
    	// Counts kinds with bonds; later this count moves the intermolecular library names past
    	// the intramolecular ones.
    	for (int i=0; i<inpreader.kmol; i++) {
    		
    		if(inpreader.numbon[i] > 0)
    			numberOfIntraComponents = numberOfIntraComponents + 1;
    	}
    	
    	
    	// For each bonded block with a library, every component gets a map from function ID to
    	// rows, where each row maps atom IDs to parameters. The keys are int arrays, which hash by
    	// identity, so every row is its own entry even when its IDs repeat.
    	for (int n=0; n<inpreader.bpot_num; n++) {
    		
    		int bfunc_num = inpreader.bfunc_num[n];
    		
    		if(inpreader.lib_id[n] != -1) {

    			comp_num = inpreader.comp_num[n][0];
    		
    			int[] combi_num = new int[bfunc_num];

    			for (int i=0; i<comp_num; i++) {

    				int allsubstcount = 0;
    			    Map<Integer, Map<int[], double[]>> allMatches_0 = new LinkedHashMap<Integer, Map<int[], double[]>>();

    			    int[] func_id = new int[bfunc_num];

    			    for(int j1 = 0; j1 < bfunc_num; j1 ++) {

    					combi_num[j1] = inpreader.combi_num[n][j1][i];

    					int[] atom_id = new int[inpreader.atom_num[n][j1]];
    					double[] parm = new double[inpreader.parm_num[n][j1]];

						Map<int[], double[]>  itemMatchesIntra_0 = new HashMap<int[], double[]>();

    					for (int k = 0; k < combi_num[j1]; k++) {

        					// Fresh arrays are made for each row, and only row k is filled and
        					// stored, so map keys are never shared.
        					int[][] itemp 		= new int[combi_num[j1]][atom_id.length];
        					double[][] dtemp	= new double[combi_num[j1]][parm.length];
    						
    						for (int l = 0; l < inpreader.atom_num[n][j1]; l++) {
    							
    							atom_id[l] = inpreader.atom_id[n][j1][i][k][l];
    							itemp[k][l] = atom_id[l];
    						}
    						for (int l = 0; l < inpreader.parm_num[n][j1]; l++) {
    							
    							parm[l] = inpreader.parm[n][j1][i][k][l];
    							dtemp[k][l] = parm[l];
    						}
    						itemMatchesIntra_0.put(itemp[k], dtemp[k]);
   							// When combi_num[j1] is 0 this loop never runs, so func_id[j1] stays 0
   							// and an empty map is stored under key 0.
   							func_id[j1] = inpreader.func_id[n][j1];

    					}
    						
    					allMatches_0.put(func_id[j1], itemMatchesIntra_0);
    					
    					// The substitution count is the total number of rows over all functions of
    					// the component.
    					allsubstcount = allsubstcount + combi_num[j1];
    						
    				}
    			
    			    if(constraintcondition[inpreader.comp_id[n][0][i]] != LibraryMatchParams.ConstraintCondition.RIGIDBODY) {

    			    	LibraryMatchParams params_intra = new LibraryMatchParams(
    			    			constraintcondition[inpreader.comp_id[n][0][i]], 
    			    			vdWScalingfactor[inpreader.comp_id[n][0][i]],
    			    			coulombScalingfactor[inpreader.comp_id[n][0][i]],
    			    			nonBondingPotential[inpreader.comp_id[n][0][i]]);

    			    	// The library name index is the kind index minus the monoatomic kinds
    			    	// before it, as described for monoatomicmoleculechecker.
    			    	LibraryMatch lm = new LibraryMatch(ilibname_intra[
    			    			inpreader.comp_id[n][0][i]
    			    			-
    			    			monoatomicmoleculechecker[inpreader.comp_id[n][0][i]]
    			    				].trim(), allMatches_0, params_intra, allsubstcount, false);    			    		
				
    			    	mEMDPotentialMatchData.setMatchData(lm, 
    			    			new PartRef[] { sgRef[inpreader.comp_id[n][0][i]] });
    			    }
    			}
    		}
    	}
    	
    	
    	
    	// For Intermolecular
    	
    	// cheking the reference number

		int[] isgref1 = new int[inpreader.kmol * (inpreader.kmol + 1)/2];
		// Maps a pair index to two kind indices: first each kind with itself, then every pair of
		// different kinds in order. For kmol 3 the six entries are
		// (0,0),(1,1),(2,2),(0,1),(0,2),(1,2). For example, i 4 falls in j1 1, whose range starts
		// at 3, giving (0, 1+4-3) = (0,2).
		int[] isgref2 = new int[inpreader.kmol * (inpreader.kmol + 1)/2];
		
		for (int i=0; i<inpreader.kmol; i++){
			isgref1[i] = i;
			isgref2[i] = i;
		}

		for (int i=inpreader.kmol; i<inpreader.kmol * (inpreader.kmol +1)/2; i++){
			for (int j1 = 1; j1<=inpreader.kmol - 1; j1++){
				if(i>=  (j1 * inpreader.kmol - j1 * (j1 - 1)/2) 
					&& 
					i< ((j1 + 1) * inpreader.kmol - (j1 + 1) * j1/2)){
					
					isgref1[i] = j1-1;
				
					isgref2[i] = j1 + i - (j1 * inpreader.kmol - j1 * (j1 - 1)/2);
				
				}
			}
		
		}
		
		String[] ilibname_inter;

		if(inpreader.bpot_num > 0) {
    	
			// When bonded blocks exist, the intermolecular names start after the intramolecular
			// count in comp_libname; otherwise they start at its first entry.
			ilibname_inter= new String[inpreader.numcomp - numberOfIntraComponents];

			for (int i=0; i<inpreader.numcomp - numberOfIntraComponents; i++) {
				ilibname_inter[i] = inpreader.comp_libname[i + numberOfIntraComponents];
			}
		
		} else {
			
			ilibname_inter= new String[inpreader.numcomp];

			for (int i=0; i<inpreader.numcomp; i++) {
				ilibname_inter[i] = inpreader.comp_libname[i];
			}
			
		}
        		
		for (int inter = 0; inter < inpreader.nbpot_num; inter++) {


    		int nbfunc_num = inpreader.nbfunc_num[inter];

    		// Nonbonded blocks are built the same way as bonded ones. The difference is that
    		// ncomp_id indexes both the name list and the pair table, so each match links two
    		// supergroups with null parameters and a true flag.
    		if(inpreader.nlib_id[inter] != -1)  {
    		
    			int ncomp_num = inpreader.ncomp_num[inter][0];

    			int[] ncombi_num = new int[nbfunc_num];
    		
    			for (int i=0; i<ncomp_num; i++) {

    				int allsubstcount_inter = 0;
   				    Map<Integer, Map<int[], double[]>> allMatchesinter_0 = new LinkedHashMap<Integer, Map<int[], double[]>>();

    				int[] nfunc_id = new int[nbfunc_num];

    				for(int j1 = 0; j1 < nbfunc_num; j1 ++) {

    					ncombi_num[j1] = inpreader.ncombi_num[inter][j1][i];

    					int[] nkinatom = new int[inpreader.natom_num[inter][j1]];
    					double[] nparm = new double[inpreader.nparm_num[inter][j1]];
  				
						Map<int[], double[]> itemMatchesInter_0 = new HashMap<int[], double[]>();

    					for (int k = 0; k < ncombi_num[j1]; k++) {

    						
        					int[][] itemp 		= new int[ncombi_num[j1]][nkinatom.length];
        					double[][] dtemp	= new double[ncombi_num[j1]][nparm.length];
        				
     						for (int l = 0; l < inpreader.natom_num[inter][j1]; l++) {
    							
    							nkinatom[l] = inpreader.nkinatom[inter][j1][i][k][l];
        						itemp[k][l] = nkinatom[l];
    						}
    						for (int l = 0; l < inpreader.nparm_num[inter][j1]; l++) {
    							
    							nparm[l] = inpreader.nparm[inter][j1][i][k][l];
        						dtemp[k][l] = nparm[l];
    						}
    						
   						
    						itemMatchesInter_0.put(itemp[k], dtemp[k]);
    						nfunc_id[j1]= inpreader.nfunc_id[inter][j1];
    						
    					}

    					allMatchesinter_0.put(nfunc_id[j1], itemMatchesInter_0);
    					
    					allsubstcount_inter = allsubstcount_inter + ncombi_num[j1];
   					
    				}
    				
    				LibraryMatch lm = new LibraryMatch(ilibname_inter[inpreader.ncomp_id[inter][0][i]].trim(), allMatchesinter_0, null, allsubstcount_inter, true);    			    		
    				
    				mEMDPotentialMatchData.setMatchData(lm, 
    						new PartRef[] { sgRef[isgref1[inpreader.ncomp_id[inter][0][i]]], 
    												 sgRef[isgref2[inpreader.ncomp_id[inter][0][i]]]});

    			
    			}
    		}
    	}
    	
    	String constraintMethod = new String();
    	// intop11 0 selects MATRIX and any other value SHAKE. Below, nonzero icorec and ishift
    	// turn on long-range correction and shifted force, and only intop9 1 turns on
    	// apply-depend.
    	switch (inpreader.intop11) {
    	case 0 :
    		constraintMethod = "MATRIX";
    		break;
    	default :
    		constraintMethod = "SHAKE";
    		break;
    	}
    	
    	boolean longRangeCorr;

    	switch (inpreader.icorec) {
    		case 0 : 
    			longRangeCorr = false;
    			break;
    		default :
    			longRangeCorr = true;
    			break;
    	}

    	boolean applyDepend;

    	switch (inpreader.intop9) {
    	case 1 :
    		applyDepend = true;
    		break;
    	default :
    		applyDepend = false;
    		break;
    	}
    	
    	boolean shiftedForce;

    	switch (inpreader.ishift) {

    		case 0 :
    			shiftedForce = false;
    			break;
    		default :
    			shiftedForce = true;
    			break;
    	}
    	
    	boolean ewaldSumm;
    	
    	// Ewald summation is off for iewalt 1 or 2 and on for every other value, including 0.
    	switch (inpreader.iewalt) {
    	case 1 :
    		ewaldSumm = false;
    		break;
    	case 2 :
    		ewaldSumm = false;
    		break;
    	default :
    		ewaldSumm = true;
    		break;		
    	}
    	
    /*
     * Simulation Parameters
     */
    	
    	
    	MEMDSimulationParamsPart mEMDSimulationParamsPart = cs.getMEMDSimulationParams();
    	
    	// The arguments are positional, so changing the order of the constructor's parameters
    	// would mix up these values.
    	MEMDSimulationParams mEMDSimulationParam = new MEMDSimulationParams(inpreader.def_intercut, constraintMethod, inpreader.esp1,
    			inpreader.max1, inpreader.esp2, inpreader.max2, inpreader.dr, longRangeCorr, inpreader.ratsup, applyDepend, shiftedForce,
    			ewaldSumm, inpreader.kcut, inpreader.alpcof);
    	mEMDSimulationParamsPart.set(mEMDSimulationParam);

    }
    
    /**
	 * Maps a bond name to a bond type: "2" is double, "3" is triple,
	 * "AR" (any case) is aromatic, everything else is single.
	 */
	private static NameID getBondType(String bondName) {
	
		NameID result = BondType.Single;
	
		try {
	
			// Numbers other than 2 or 3, such as "1" or "4", stay single. Non-numeric text other
			// than "AR" in any case also stays single.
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
	
			// check for possibility of bond-type named AR ( indicating
			// aromatic ring; no non-aromatic bond type is named AR)
	
			if (bondName.toUpperCase().equals("AR"))
				result = BondType.Aromatic;
		}
	
		return result;
	}
	
	/**
	 * Gives the ME-MD type for the four types that getBondType can return; any other type gives
	 * null.
	 */
	private static Bonds.MEMDBondType getMEMDBondType(NameID bondType) {

		if (bondType == BondType.Single)
			return Bonds.MEMDBondType.FIXED_SINGLE;
		
		if (bondType == BondType.Double)
			return Bonds.MEMDBondType.FIXED_DOUBLE;
		
		if (bondType == BondType.Triple)
			return Bonds.MEMDBondType.FIXED_TRIPLE;
		
		if (bondType  == BondType.Aromatic)
			return Bonds.MEMDBondType.FIXED_AROM_AR;
		
		return null;
	}
	
    /**
     * Compares the header value against exactly four fixed values rather than a range. basicPart
     * uses the result to decide whether velocity, external force and restriction data are read.
     */
    private boolean isV2OrAfter(int magic) {
   	 final int  V4BK   =-844057670;
   	 final int  V4SP   =-844057669;
   	 final int  V2BK   =-844057672;
   	 final int  V2SP   =-844057671;
   	 boolean isV2OrAfter;
   	 
   	 switch (magic) {
   	 	case V2BK :
	    	isV2OrAfter = true;
	    	break;   	 	
   	 	case V2SP : 
        	isV2OrAfter = true;
	    	break;
   	 	case V4BK :
	    	isV2OrAfter = true;
	    	break;   	 	
   	 	case V4SP : 
       		isV2OrAfter = true;
	    	break;
	    default  :
	    	isV2OrAfter = false;
	    	break;
   	 }
   	 
   	 return(isV2OrAfter);
    }
}

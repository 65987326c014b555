/*
 * Writes one ChemicalSample as Tripos mol2 text to a file, either replacing the file or appending
 * to it so several samples can follow each other. CACheToMol2 writes a few '#' header lines and
 * then the sections in a fixed order: MOLECULE, ATOM, BOND, optional CRYSIN, SUBSTRUCTURE and
 * optional COMMENT. writeAtoms numbers the written atoms from 1 and returns a map from atom table
 * row to that serial. writeBonds uses the map to renumber bond ends, and writeSubStructure reads
 * it through writtenAtomIndexMap to give root atoms. Section writers turn I/O and lookup failures
 * into CACheException, except writeMolecule, which only prints an IOException.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomBondPairList;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.AtomNeighborMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondMap;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SpaceGroup;
import com.scigress.chemicalsample.SpaceGroupUtils;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TriposWriter extends MoleculeWriterAdapter {

	private static Logger m_log = LogManager.getLogger(TriposWriter.class);

	/**
	 * Counts atom lines written by writeAtom and appears only in error log messages; nothing here
	 * resets it, so on a reused instance it keeps growing across samples.
	 */
	private int lineCount = 0;

	/**
	 * Replaced by CACheToMol2 once the atoms are written; writeSubStructure reads it, so it only
	 * matches the current sample when SUBSTRUCTURE is written after ATOM in the same call.
	 */
	private Map<Integer, Integer> writtenAtomIndexMap = new HashMap<>();

	/**
	 * Registers TRIPOS in the inherited supported-types list so this writer is offered for that
	 * file type.
	 */
	TriposWriter() {
		m_supportedTypes.add(CACheFileType.TRIPOS);		
	}
	
	/**
	 * The order of the section calls matters: writeBonds needs the map that writeAtoms returns,
	 * and writeSubStructure needs writtenAtomIndexMap set from that same map.
	 */
	private void CACheToMol2(ChemicalSample chemicalSample, FileOutputStream bufferedWriter) throws IOException
	{
		String outLine = "# Name: " + chemicalSample.getCSFName() + "\n";
		bufferedWriter.write(outLine.getBytes());

		// Date.toString gives the default JVM format in the local time zone, so this header line
		// differs on every run.
		Date date= new Date();
		outLine = "#  Creation time: " +date.toString()+"\n";
		bufferedWriter.write(outLine.getBytes());

		bufferedWriter.write("# SCIGRESS to Tripos .mol2 translation\n\n".getBytes());

		writeMolecule(chemicalSample, bufferedWriter);

		final Map<Integer, Integer> atomIndexMap = writeAtoms(chemicalSample, bufferedWriter);
		writtenAtomIndexMap = atomIndexMap;

		writeBonds(chemicalSample, atomIndexMap, bufferedWriter);
		
		writeCrystal(chemicalSample, bufferedWriter);

		writeSubStructure(chemicalSample, bufferedWriter);

		writeComment(chemicalSample, bufferedWriter);

	}
	
	/**
	 * Writes the ATOM section and returns table row to mol2 serial. Serials start at 1 and skip
	 * invalid rows, e.g. rows 0 valid, 1 invalid, 2 valid give {0→1, 2→2}. An IOException is
	 * logged and rethrown as CACheException.
	 */
	private Map<Integer, Integer> writeAtoms(ChemicalSample chemicalSample,
			FileOutputStream bufferedWriter) {
		final Atoms atoms=chemicalSample.getAtomsTable();

		// Get the AtomNeighborMap used for neighbour lookups while typing atoms.

		Connectors connectors=chemicalSample.getConnectorsTable();
        BondMap bondMap = connectors.getBondMap();
		final AtomNeighborMap atomNeighborMap=
                connectors.getAtomList(bondMap);

		final Map<Integer, Integer> atomIndexMap = new HashMap<>();
        try {
			bufferedWriter.write("@<TRIPOS>ATOM\n".getBytes());

            int m=0;
			// With supergroups, atoms are written in Groupper order (supergroup, then member
			// group, then its atoms), so serials need not follow table order. If fewer atoms are
			// written than countValid reports, e.g. 8 of 10, a CACheException reading "Only 8
			// atoms grouped out of 10." is thrown.
			if (chemicalSample.getSupergroups().size()>0) {

				Map<PartRef,Map<PartRef,PartRef[]>> groupedAtoms=Groupper.getGroupedAtoms(chemicalSample);
				for(PartRef sgRef:groupedAtoms.keySet()) {
                    Map<PartRef, PartRef[]> sgMembers = groupedAtoms.get(sgRef);
                    for(PartRef sgMember:sgMembers.keySet()) {
						PartRef[] atomRefs = sgMembers.get(sgMember);
						for(PartRef atomRef:atomRefs) {
							int atomIndex=atoms.IDtoIndex(atomRef);
							m++;
							writeAtom(chemicalSample, atomIndex, m, atomNeighborMap, bufferedWriter);
                            atomIndexMap.put(atomIndex, m);
                        }
					}
                }
				// did not group all atoms 
				if (m<atoms.countValid()) throw new CACheException(String.format("Only %d atoms grouped out of %d.", m,atoms.countValid()));

			} else {

                // size() counts invalid rows as well, which is why each row is checked before it
                // gets a serial.
                int n = atoms.size();
                for(int i=0;i<n;i++) {
                    if (atoms.getIDProperty().isValid(i)) {
                        m++;
                        writeAtom(chemicalSample, i, m, atomNeighborMap, bufferedWriter);
                        atomIndexMap.put(i, m);
                    }

				}

			}
			return atomIndexMap;
        } catch (IOException ioe) {
			m_log.error("Error writing atoms", ioe);
            throw new CACheException(ioe);
		}
    }

    /**
     * Picks a SYBYL type for table row i from the "conf" hybridization, atomic number and formal
     * charge, then writes one line: serial m, symbol, x y z, type, substructure ID, substructure
     * name and charge. The starting type 3 also covers any hybridization not matched below, which
     * gives e.g. "C.3".
     */
    private void writeAtom(ChemicalSample chemicalSample, int i, int m,
						   AtomNeighborMap atomNeighborMap, FileOutputStream bufferedWriter) throws IOException {
		// Writes the line for a single atom record of the .mol2 file.
		Atoms atoms=chemicalSample.getAtomsTable();
        final StringProperty sym= (StringProperty) atoms.getOrMakeProperty("sym");
		final IntProperty anum= (IntProperty) atoms.getOrMakeProperty("anum");
		final IntProperty chrg= (IntProperty) atoms.getOrMakeProperty("chrg");
		final NameProperty hybridization= (NameProperty) atoms.getOrMakeProperty("conf");
		XYZProperty xyz=atoms.getXYZProperty();
		IDSampleProperty idProperty=atoms.getIDProperty();
		double[] coords = new double[3];
		Groups groups=chemicalSample.getGroups();
		StringProperty groupNameProperty= (StringProperty) groups.getOrMakeProperty("name");
		Connectors connectors=chemicalSample.getConnectorsTable();
		
		int atomicNumber=anum.getAsInt(i);
		NameID hybrid=hybridization.getNameID(i);
		int formalCharge=chrg.getAsInt(i);
        int sybylAtomType = 3;

		// An SP3 nitrogen with charge +1 becomes type 4 ("N.4") only when exactly four bonds are
		// connected to it, as with an ammonium nitrogen.
		if (hybrid==AtomHybrid.SP3_Hybrid) {
            // C, N, O, P, or S in an SP3 configuration
            sybylAtomType = 3;

			// though zwitterions are possible, the common situation is 
			// that N+ only shows up as an amine in an SP3 config.
			if (atomicNumber==7&&formalCharge==1) {
				PartRef[] connectedBonds=connectors.getConnectedObjects(idProperty.getPartRef(i), DataDictionary.BONDID);
				if (connectedBonds.length==4) {
                    sybylAtomType = 4;
				}
			}

		} else if (hybrid==AtomHybrid.SP2_Hybrid) {
            // special cases: carboxylate oxygens and guanidinium carbons
            sybylAtomType = 2;

			// oxygen
			if (atomicNumber==8) {
				PartRef atomiPartRef=idProperty.getPartRef(i);
				AtomBondPairList atomBondPairList=atomNeighborMap.get(atomiPartRef);
				if (atomBondPairList!=null &&atomBondPairList.size()==1) {
					PartRef[] bondedAtoms=new PartRef[atomBondPairList.size()];
					atomBondPairList.getBondedAtoms(bondedAtoms);
					if (anum.getAsInt(bondedAtoms[0])==6&&hybridization.getNameID(bondedAtoms[0])==AtomHybrid.SP2_Hybrid) {
						// we have a carbon. is that carbon bonded to two Os?
						AtomBondPairList Csp2AtomBondPairList=atomNeighborMap.get(bondedAtoms[0]);
						PartRef[] atomsBondedToCsp2=Csp2AtomBondPairList.getAtomsNotAlsoBondedTo(atomiPartRef);
						if (formalCharge==-1) {
							// yes it is a sp2 O with a negative charge
							for(int k=0;k<atomsBondedToCsp2.length;k++) {
								if(anum.getAsInt(atomsBondedToCsp2[k])==8&&hybridization.getNameID(atomsBondedToCsp2[k])==AtomHybrid.SP2_Hybrid) {
                                    sybylAtomType = 32;
                                    break;
								}
							}

						} else if (formalCharge==0) {

							for(int k=0;k<atomsBondedToCsp2.length;k++) {
								if (anum.getAsInt(atomsBondedToCsp2[k]) == 8&&chrg.getAsInt(atomsBondedToCsp2[k]) == -1) {
                                    sybylAtomType = 32;
                                    break;
								}
							}
						}
					}
				}

			} else if (atomicNumber==6) {
				{
					PartRef atomiPartRef=idProperty.getPartRef(i);
					AtomBondPairList atomBondPairList=atomNeighborMap.get(atomiPartRef);

					if (atomBondPairList!=null &&atomBondPairList.size()==3) {
						PartRef[] bondedAtoms=new PartRef[atomBondPairList.size()];
						atomBondPairList.getBondedAtoms(bondedAtoms);
						int numBondedNs=0;
						int chrgOnGroup=formalCharge;
						for(int j=0;j<bondedAtoms.length;j++) {
							// count how many Ns
							if (anum.getAsInt(bondedAtoms[j])==7) {
								numBondedNs++;
								chrgOnGroup=chrgOnGroup+chrg.getAsInt(bondedAtoms[j]);
							} else {
								// not bonded to an N
								break;
							}
						}
						if(numBondedNs==3&&chrgOnGroup==1) {
							// guanidinium carbon
                            sybylAtomType = 33;
						}
					}
				}
			}

		} else if (hybrid==AtomHybrid.SP_Hybrid) {
            // a carbocation might show up here,
            // but is not a C.cat
            sybylAtomType = 1;		
		}
        // Any atomic number below 5, which includes hydrogen, overrides every case above, and the
        // type column becomes the bare trimmed symbol such as "H".
        if (atomicNumber < 5)
            sybylAtomType = 0;

        // The atom records look very much like MOL records except for the last
		// three variables; these correspond to the atom type, substructure
		// number and atom charge.
		
		PartRef atomPartRef=idProperty.getPartRef(i);
		// Only the first connected group is used; its table index + 1 is the substructure ID, the
		// same numbering writeSubStructure uses (i + 1). With no group the ID stays 1.
		PartRef[] connectedGroups=connectors.getConnectedObjects(atomPartRef, DataDictionary.MOLGROUPID);
		String groupName=null;
		int substructureID=1;
		if (connectedGroups.length>0) {
			groupName=groupNameProperty.getAsString(connectedGroups[0]);
			substructureID=groups.getIDProperty().IDtoIndex(connectedGroups[0])+1;
		}
		// A missing name becomes "<1>" and "~" becomes the sample name. Spaces are then replaced
		// because mol2 fields are separated by whitespace.
		if (groupName==null) groupName="<1>";
		if (groupName.equals("~")) groupName=chemicalSample.getName();
			
		groupName=groupName.replace(' ','_');
		coords = xyz.getAsDoubles(i);
		String outline = Integer.toString(m) + " "+sym.getAsString(i) +" "+ Util.doubleToString(coords[0])+" "+ Util.doubleToString(coords[1])+" "+Util.doubleToString(coords[2]) + " ";
        // The charge column is the formal charge as a double, e.g. 1 → 1.0, except that O.co2
        // oxygens share the carboxylate charge as -0.5 each.
        Double dFormalCharge = (double)formalCharge;
        // Type 0 writes the symbol, 32 writes "O.co2", 33 writes "C.cat", and every other value
        // writes symbol + "." + number, e.g. "N" and 4 give "N.4".
        if (sybylAtomType==0)
		    outline = outline + sym.getAsString(i).trim();
		else if (sybylAtomType == 32) {
			outline = outline + "O.co2";
            dFormalCharge = -0.5;
		} else if (sybylAtomType == 33) {
			outline = outline + "C.cat";
		} else
			outline = outline + sym.getAsString(i).trim() + "." + Integer.toString(sybylAtomType);
		outline = outline + " " + substructureID + " " + groupName + " " +Util.doubleToString(dFormalCharge) + " \n";

		lineCount++;
		bufferedWriter.write(outline.getBytes());

	}
	
	/**
	 * Writes the MOLECULE header: the name, then the counts of valid atoms, valid bonds and groups
	 * (used as the substructure count) followed by zero feature and set counts. Then molecule type
	 * SMALL and charge type FORMAL_CHARGE, which matches the formal charges written in the atom
	 * lines.
	 */
	void writeMolecule(ChemicalSample chemicalSample, FileOutputStream bufferedWriter)	{

		String inbuf = null;

		try	{
			bufferedWriter.write("@<TRIPOS>MOLECULE\n".getBytes());
			String outline = chemicalSample.getCSFName() +"\n";
			bufferedWriter.write(outline.getBytes());		
			outline = chemicalSample.getAtomsTable().countValid() + " " + chemicalSample.getBondsTable().countValid() + " " + chemicalSample.getGroups().size() + " 0 0" +"\n";
			bufferedWriter.write(outline.getBytes());
			bufferedWriter.write( "SMALL\n".getBytes());
			bufferedWriter.write(  "FORMAL_CHARGE\n".getBytes());
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{ 
			m_log.error("Error reading molecule: "+e.getMessage());
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(e.toString()); 
		}
	}

    /**
     * Writes CRYSIN only when the sample has an MD box. Locale.ROOT keeps '.' as the decimal
     * separator whatever the default locale. The variant index from SpaceGroupUtils is written +
     * 1, e.g. 0 → 1. An unidentified variant is written as 1 and logged. With no space group,
     * group 1 and variant 1 are written.
     */
    private void writeCrystal(ChemicalSample chemicalSample, FileOutputStream outputStream) throws IOException {
        MDBox mdBox = MDBoxTools.getMDBox(chemicalSample);
        if (mdBox != null) {
            outputStream.write("@<TRIPOS>CRYSIN\n".getBytes());
            String outline;
            SpaceGroup spaceGroup = mdBox.getSpaceGroup();
            Integer groupID = null;
            Integer variant = null;
            if (spaceGroup != null)  {
                groupID = spaceGroup.getId();
                variant = SpaceGroupUtils.getInstance().getVariantIndex(spaceGroup);
                if (variant == null)  {
                    variant = 1;
                    m_log.error("Could not identify variant of " + spaceGroup.toString());
                } else {
                    variant = variant + 1;
                }
            }
            else  {
                groupID = 1;
                variant = 1;
            }
            outline = String.format(Locale.ROOT, "%.6f %.6f %.6f %.6f %.6f %.6f %d %d\n",
                    mdBox.getA(), mdBox.getB(), mdBox.getC(), mdBox.getAlpha(), mdBox.getBeta(), mdBox.getGamma(), groupID, variant);
            outputStream.write(outline.getBytes());
        }
    }

	/**
	 * One SUBSTRUCTURE line per group in table order: ID i + 1, name with spaces replaced, and
	 * root atom. The root is the group's first atom turned into its mol2 serial through
	 * writtenAtomIndexMap. If that atom is not in the map, its table row + 1 is written instead.
	 */
	void writeSubStructure(ChemicalSample chemicalSample, FileOutputStream bufferedWriter)	{

		String inbuf = null;

		Groups groups=chemicalSample.getGroups();
		StringProperty nameProperty=(StringProperty) groups.getOrMakeProperty("name");
		IDSampleProperty groupIDProperty=groups.getIDProperty();
		IDSampleProperty idProperty=chemicalSample.getAtomsTable().getIDProperty();

		try	{
			bufferedWriter.write("@<TRIPOS>SUBSTRUCTURE\n".getBytes());
			int n=groups.size();
			for(int i=0;i<n;i++) {
				
				PartRef groupPartRef=groupIDProperty.getPartRef(i);
				PartRef[] groupAtoms=groups.getGroupAtoms(groupPartRef);
				// A group with no atoms makes groupAtoms[0] throw, and the generic handler below
				// turns that into a CACheException.
				int rootAtom = idProperty.IDtoIndex(groupAtoms[0]);	
				String fixedName=nameProperty.getAsString(i).replace(' ', '_'); // spaces are not allowed in name field
				Integer writtenRoot = writtenAtomIndexMap.get(rootAtom);
				String outline = Integer.toString(i+1) +" "+ fixedName+" "+Integer.toString(writtenRoot != null ? writtenRoot : rootAtom+1)+"\n";
				bufferedWriter.write(outline.getBytes());
			}
		} 
		catch (IOException e) 
		{
			throw new CACheException(e);
		}
		catch (Exception e) 
		{ 
			m_log.error("Error reading substructure: "+e.getMessage());
			m_log.error(lineCount + ": " + inbuf);
			throw new CACheException(e.toString()); 
		}
	}
	
	/**
	 * The COMMENT section is written only if the sample has a notes part with a "comment"
	 * property. Each valid comment string is written exactly as stored, with no newline added, so
	 * line breaks come only from the text itself.
	 */
	void writeComment(ChemicalSample chemicalSample, FileOutputStream bufferedWriter)	{
        String outline = "";
        try	{
			SamplePart notes=chemicalSample.getSamplePart(DataDictionary.NOTESID);
            if (notes!=null) {
                StringProperty comments = (StringProperty) notes.getProperty("comment");
				if (comments!=null) {
					bufferedWriter.write("@<TRIPOS>COMMENT\n".getBytes());
					int n = notes.size();
					for (int i = 0; i < n; i++) {
						if (comments.isValid(i)) {
							outline = comments.getAsString(i);
							bufferedWriter.write(outline.getBytes());
                        }
                    }
				}
            }
		}
		catch (IOException e) 
		{
			throw new CACheException(e);
		}
		catch (Exception e) 
		{ 
			m_log.error("Error reading comment: "+e.getMessage());
			m_log.error(lineCount + ": " + outline);
			throw new CACheException(e.toString()); 
		}
	}

	/**
	 * Bond serials count only valid bond rows. Both ends are mapped to mol2 atom serials through
	 * atomIndexMap, and an aromatic flag of 1 wins over the bond type.
	 */
	private void writeBonds(ChemicalSample chemicalSample,
            Map<Integer, Integer> atomIndexMap, FileOutputStream bufferedWriter) {
		Atoms atoms=chemicalSample.getAtomsTable();
		IDSampleProperty idProperty=atoms.getIDProperty();
		Bonds bonds=chemicalSample.getBondsTable();
		IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
		NameProperty type= (NameProperty) bonds.getProperty("type");
		IDSampleProperty bondIDProperty=bonds.getIDProperty();
		String outline = "";
        try {
            bufferedWriter.write("@<TRIPOS>BOND\n".getBytes());

            int m = 0;
            int n = bonds.size();
            // Write bonds in bond table order. Aromatic bonds are written as "ar";
            // other bond types are converted to mol2 integer codes:
            // weak, single, coordinate and ionic -> 1, double -> 2, triple -> 3,
            // anything else -> 0.
            for(int i = 0; i < n; i++) {
                if (bondIDProperty.isValid(i)) {
                    int ttt=0;
                    PartRef bondPartRef=bondIDProperty.getPartRef(i);
                    PartRef[] bondEnds=bonds.getBondEnds(bondPartRef);
                    Integer csfAtom0Index = idProperty.IDtoIndex(bondEnds[0]);
                    Integer csfAtom1Index = idProperty.IDtoIndex(bondEnds[1]);
                    // If an end atom was never written it has no serial; Integer.toString then
                    // fails on unboxing null, and that surfaces as a CACheException from the
                    // generic handler.
                    Integer mol2Atom0Index = atomIndexMap.get(csfAtom0Index);
                    Integer mol2Atom1Index = atomIndexMap.get(csfAtom1Index);
                    if (aromaticProperty != null && aromaticProperty.getAsInt(i) == 1) {
                        m++;
                        outline = Integer.toString(m) + " " + Integer.toString(mol2Atom0Index) + " " + Integer.toString(mol2Atom1Index) + " " + "ar" + " \n";
                        bufferedWriter.write(outline.getBytes());
                    } else {
                        NameID bondType=type.getNameID(i);
                        if (bondType == BondType.Weak || bondType == BondType.Single || bondType == BondType.Coord || bondType == BondType.Ionic)
                            ttt = 1;
                        else if (bondType == BondType.Double)
                            ttt = 2;
                        else if (bondType == BondType.Triple)
                            ttt = 3;
                        else ttt = 0;

                        m++;
                        outline = Integer.toString(m) + " " + Integer.toString(mol2Atom0Index) + " " + Integer.toString(mol2Atom1Index) + " " + Integer.toString(ttt) + "\n";
                        bufferedWriter.write(outline.getBytes());
                    }
                }
            }
        } catch (IOException e) {
            throw new CACheException(e);
        } catch (Exception e) {
			m_log.error("Error writing bonds: "+e.getMessage());
			m_log.error(lineCount + ": " + outline);
			throw new CACheException(e.toString());
		}
	}

	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		write(chemicalSample, path, false);		
	}

	/**
	 * Opens the file in append mode so this sample's mol2 block follows any earlier ones, which is
	 * what canWriteMultipleSamples reports as supported.
	 */
	@Override
	public void append(ChemicalSample chemicalSample, String path) throws CACheException {
		write(chemicalSample, path, true);			
	}

	@Override
	public boolean canWriteMultipleSamples() {
		return true;
	}

	/**
	 * A null or empty path shows an error dialog, logs the problem and returns without writing or
	 * throwing. Otherwise the file is opened (created or truncated unless append is set), filled
	 * by CACheToMol2 and closed. An IOException is rethrown as CACheException carrying only its
	 * message.
	 */
	private void write(ChemicalSample chemicalSample, String path, boolean append) throws CACheException {
		if (path==null||path.length()==0) {
			String msg=com.scigress.ResourceManager.getResource("EMPTY_PATH");
			String title=com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE");
			JOptionPane.showMessageDialog(null,msg,title,JOptionPane.ERROR_MESSAGE);
			m_log.error("could not save - invalid path");
		}
		else {
			// Create file and write
			File file = new File(path);
            FileOutputStream triposOutputStream;
            try {
                triposOutputStream = new FileOutputStream(file, append);
                CACheToMol2(chemicalSample,triposOutputStream);
                triposOutputStream.close();
            } catch (IOException e) {
                throw new CACheException(e.getMessage());
            }
        }
		
	}

}

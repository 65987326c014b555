/*
 * Imports a molecule from a text format (five skipped header lines, a counts line, atom lines,
 * then bond lines) into a ChemicalSample. read wraps the stream in an ASCII reader and passes it
 * to readMol. It then renames the sample and picks its file type depending on whether a writer
 * exists for the path. readMol fills the atom properties first and the bonds second, because bond
 * lines look up atoms by the IDs just created, and new atoms are numbered after any atoms the
 * sample already holds. Parse and I/O failures surface as a CACheException.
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
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.atomtype.MDAtomType;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reader for the MATEXP_MOL format, plugged in through the MoleculeReaderAdapter hooks overridden
 * below.
 */
public class MEMolReader extends MoleculeReaderAdapter
{
    /**
     * Used only for errors while reading bonds; errors while reading atoms go to standard output
     * instead.
     */
    private static Logger m_log = LogManager.getLogger(MEMolReader.class);
    
    /**
     * Counts line: a leading token, then five integers, of which only group 2 (atom count) and
     * group 3 (bond count) are used. For example "x 3 2 0 0 0" gives 3 atoms and 2 bonds.
     */
    private static final Pattern FILE_INFO_PATTERN = Pattern.compile("^\\s*(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*$");
    /**
     * Atom line: an integer index, a name, then five tokens read as mass, x, y, z and partial
     * charge. The greedy name group takes everything except the last five tokens, so a name may
     * contain spaces.
     */
    private static final Pattern ATOM_PATTERN = Pattern.compile("^\\s*(\\d+)\\s+(.+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*$");
    /**
     * Bond line: two integer atom numbers and a bond type token, which readMol recognizes as 1, 2,
     * 3 or AR.
     */
    private static final Pattern BOND_PATTERN = Pattern.compile("^\\s*(\\d+)\\s+(\\d+)\\s+(\\S+)\\s*$");

    
    /* (non-Javadoc)
     * @see com.dalvefen.dataio.MoleculeReaderAdapter#getSupportedFilters()
     */
    @Override
    protected ReadFileFilters[] getSupportedFilters()
    {
        // Only one filter is offered for this reader.
        return new ReadFileFilters[] { ReadFileFilters.MATEXP_MOL };
    }

    /* (non-Javadoc)
     * @see com.dalvefen.dataio.MoleculeReaderAdapter#canRead(java.lang.String)
     */
    @Override
    public boolean canRead(String path)
    {
        // The content test runs only when the extension is accepted, so any other extension is
        // rejected without it.
        if (super.supportsExtension(path))
        {
            // If extension applies, test content
            return isContentMEMolType(path);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalvefen.dataio.MoleculeReaderAdapter#read(java.io.InputStream, java.lang.String, com.scigress.ImportLog)
     */
    @Override
    public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException
    {
        // The sample starts typed as MATEXP_MOL; the type may be switched to CSF after parsing.
        ChemicalSample chemicalSample = new ChemicalSample( path, CACheFileType.MATEXP_MOL );
        chemicalSample.setPath(chemicalSample.getPath());
        String lowercaseName = path.toLowerCase();
        String lowercaseFilepath = chemicalSample.getPath().toLowerCase();
        try
        {
            // The input is decoded as US-ASCII through a 4000-character buffer.
            InputStreamReader inputStream = new InputStreamReader( inStream, "US-ASCII" );
            BufferedReader bufferedReader = new BufferedReader( inputStream, 4000 );
            
            bufferedReader.mark(256);
            bufferedReader.reset();
            // Parsing comes before the renaming below, and readMol throws on malformed input, so a
            // failed import never reaches the name and path changes.
            readMol( chemicalSample, bufferedReader );
            
            if( lowercaseName.endsWith(".mol") )
            {
                // The name is cut at the last ".mol" found case-insensitively in path; e.g. when
                // the sample path is "Ring.MOL", the name becomes "Ring".
                chemicalSample.setName( chemicalSample.getPath().substring( 0, lowercaseName.lastIndexOf( ".mol" ) ) );
            }
            // With a writer for this path the sample keeps the MATEXP_MOL type; otherwise both its
            // name and path get the CSF suffix and the type becomes CSF.
            if( InstalledFormats.getMoleculeWriter( path ) != null )
            {
                chemicalSample.setFileType( CACheFileType.MATEXP_MOL );
            }
            else
            {
                String newName = chemicalSample.getName();
                newName += CACheFileType.CSFsuffix;
                chemicalSample.setName(newName);
                if( lowercaseFilepath.endsWith( ".mol" ) )
                {
                    // Strips ".mol" before adding the suffix, so "a/b.mol" becomes "a/b" followed
                    // by CSFsuffix.
                    chemicalSample.setPath( chemicalSample.getPath().substring( 0, lowercaseFilepath.lastIndexOf( ".mol" ) ) );
                }
                String newPath = chemicalSample.getPath();
                newPath += CACheFileType.CSFsuffix;
                chemicalSample.setPath( newPath );
                chemicalSample.setFileType( CACheFileType.CSF );
            }
            return chemicalSample;
        }
        catch( Exception e )
        {
            // Only the message is kept, so the original exception type and stack trace are not
            // carried into the CACheException.
            throw new CACheException( e.getMessage() );
        }
    }
    
    /**
     * Reads a .mol file format into the sample. Always returns 0.
     */
    int readMol( ChemicalSample chemicalSample, BufferedReader bufferedReader )
    {
        int rc = 0;
        String inbuf = null;
        Atoms atoms = chemicalSample.getAtomsTable();
        // Each atom property column is fetched or created once here, then filled by row index for
        // every atom in the loop below.
        StringProperty sym = (StringProperty)atoms.getOrMakeProperty( "sym" );
        IntProperty anum = (IntProperty) atoms.getOrMakeProperty( "anum" );
        IntProperty chrg = (IntProperty) atoms.getOrMakeProperty( "chrg" );
        
        DoubleProperty pchrg = (DoubleProperty) atoms.getOrMakeProperty( "pchrg" );
        DoubleProperty mass = (DoubleProperty) atoms.getOrMakeProperty( "mass" );

        // Hybridization is stored in the column named "conf".
        NameProperty hybridization = (NameProperty)atoms.getOrMakeProperty( "conf" );
        
        XYZProperty xyzProperty = atoms.getXYZProperty();
        IDSampleProperty atomIDProperty = atoms.getIDProperty();
        DFlagProperty dFlagProperty = atoms.getOrMakeDFlagProperty();
        HexProperty rflagProperty = (HexProperty) atoms.getOrMakeProperty( "rflag" );

        int lineCount = 0;
        int numAtoms = 0;
        int numBonds = 0;
            
        try
        {
            // The five header lines are not examined; the sixth must be the counts line or parsing
            // stops.
            inbuf = bufferedReader.readLine(); // skip first 5 lines
            inbuf = bufferedReader.readLine();
            inbuf = bufferedReader.readLine();
            inbuf = bufferedReader.readLine();
            inbuf = bufferedReader.readLine();
            // Read in the line with numAtoms and numBonds
            String fileInfoLine = bufferedReader.readLine();
            // lineCount tracks the lines consumed so far and appears only in error output.
            lineCount = 6;

            Matcher fileInfoMatcher = FILE_INFO_PATTERN.matcher(fileInfoLine);
            // A missing sixth line gives a null string, which makes matcher throw; the generic
            // catch wraps that too.
            if (fileInfoMatcher.matches() == false) {
                throw new CACheException("Incorrect file info line");
            }
            numAtoms = Integer.parseInt(fileInfoMatcher.group(2));
            numBonds = Integer.parseInt(fileInfoMatcher.group(3));
        }
        catch (IOException e)
        {
            throw new CACheException( e );
        }
        catch (Exception ee)
        {
            throw new CACheException( ee );
        }
        

        // Existing atoms are kept. With 4 atoms already present, the file's first atom gets ID 5.
        int startingNumAtoms = atoms.size();

        // One coordinate array is reused for every atom.
        double[] coords = new double[3];
        try
        {
            for (int i = startingNumAtoms; i < numAtoms+startingNumAtoms; ++i)
            {
                String atomLine = bufferedReader.readLine();
                lineCount++;
                Matcher atomMatcher = ATOM_PATTERN.matcher(atomLine);
                if (atomMatcher.matches() == false) {
                    throw new CACheException("Incorrect atom line");
                }
                // group(2) is the atom name
                String atomName = atomMatcher.group(2).trim();
                // The symbol is the first two characters of the name, trimmed, or the whole name
                // when it has one character: "O" gives "O" and "Cl" gives "Cl".
                String atomicSymbol = (atomName.length()>1) ? atomName.substring(0, 2).trim() : atomName;
                int atomicNumber = PeriodicTable.getAtomicNumber(atomicSymbol);
                // A result below 1 is treated as not found, and the atom falls back to atomic
                // number 6 instead of failing.
                if (atomicNumber < 1) {
                    atomicNumber = 6;
                }
                MDAtomType memdAtomType;
                // Characters after the first two form an atom type code, and an unknown code
                // aborts the whole import. Names of two characters or fewer get FIXED_EMPTY.
                if (atomName.length() > 2) {
                    String atomType = atomName.substring(2); 
                    memdAtomType = MDAtomType.fixedForCode( atomType );
                    if (memdAtomType == null) {
                        throw new CACheException("Unknown atom type: "+atomType);
                    }
                } else {
                    memdAtomType = MDAtomType.FIXED_EMPTY;
                }
                double atomicMass = Util.parseDouble(atomMatcher.group(3));
                coords[0] = Util.parseDouble(atomMatcher.group(4));
                coords[1] = Util.parseDouble(atomMatcher.group(5));
                coords[2] = Util.parseDouble(atomMatcher.group(6));
                double pcharge = Util.parseDouble(atomMatcher.group(7));
                // The part ID is i+1, which continues numbering after the existing atoms; that ID
                // is mapped to the row index every setter below uses.
                PartRef atomPartRef = atoms.addNewPart(i+1);
                int atomIndex = atomIDProperty.IDtoIndex( atomPartRef );
                
                sym.put( atomIndex, atomicSymbol );
                anum.set( atomIndex, atomicNumber );
                NameID hybrid = AtomHybrid.SP3_Hybrid;
                // Atomic numbers below 5 get S hybridization and all others SP3, including the
                // fallback value 6.
                if (atomicNumber < 5) {
                    hybrid = AtomHybrid.S_Hybrid;
                }
                hybridization.set(atomIndex, hybrid);
                xyzProperty.setXYZ(atomIndex, coords);
                // Formal charge is always 0 here; the aromatic bond logic below reads it back to
                // compute electron counts.
                chrg.set(atomIndex, 0);
                pchrg.set(atomIndex, pcharge);
                mass.set(atomIndex, atomicMass);
                atoms.setMEMDAtomType(atomPartRef, memdAtomType);
                
                // Each new atom is marked valid, given the USELECT selection flag, and has rflag
                // cleared.
                dFlagProperty.setValid( atomIndex, true );
                dFlagProperty.setSelectionFlag( atomIndex, SelFlag.USELECT );
                rflagProperty.set( atomIndex, 0 );
            }
        }
        catch (IOException e)
        {
            throw new CACheException( e );
        }
        catch (Exception ee)
        {
            System.out.println("Error reading atoms:");
            System.out.println(lineCount+": "+inbuf);
            // Any failure here, including the CACheException for a bad line, is rewrapped with its
            // toString text, so the message starts with the original exception's class name.
            throw new CACheException( ee.toString() );
        }
            
        // Bonds
        try
        {
            Bonds bonds = chemicalSample.getBondsTable();
            DFlagProperty bondDFlagProperty = bonds.getDFlagProperty();
            IntProperty aromaticProperty = bonds.getOrMakeAromaticProperty();
            Connectors connectors = null;
            connectors = chemicalSample.getConnectorsTable();
            IntProperty chrgProperty = atoms.getChrgProperty();
            IntProperty anumProperty = atoms.getAnumProperty();
            // Set once any AR bond is seen, so the Kekule fix-up runs a single time after all
            // bonds exist rather than once per bond.
            boolean kekuleFixUpRequired = false;
            
            for (int i = 0; i < numBonds; ++i)
            {
                String bondLine = bufferedReader.readLine();
                ++lineCount;
                Matcher bondMatcher = BOND_PATTERN.matcher( bondLine );
                if ( bondMatcher.matches() == false )
                {
                    throw new CACheException( "Incorrect bond line" );
                }
                int bondedAtom1 = Integer.parseInt( bondMatcher.group( 1 ) );
                int bondedAtom2 = Integer.parseInt( bondMatcher.group( 2 ) );
                // Atom numbers in the file count from 1 within this file, so they are offset by
                // startingNumAtoms to reach the IDs assigned above.
                PartRef atom1 = PartRef.getPartRef(DataDictionary.ATOMID, bondedAtom1+startingNumAtoms);
                PartRef atom2 = PartRef.getPartRef(DataDictionary.ATOMID, bondedAtom2+startingNumAtoms);
                String btype = bondMatcher.group( 3 ).trim();
                // Any type token other than 1, 2, 3 or AR yields a single bond with aromatic flag
                // 0 and no MEMD bond type.
                NameID bondType = BondType.Single;
                Bonds.MEMDBondType  memdBondType = null;
                int aromaticType = 0;
                
                if (btype.equals("1")) {
                    memdBondType = Bonds.MEMDBondType.FIXED_SINGLE;
                } else if (btype.equals("2")) {
                    bondType = BondType.Double;
                    memdBondType = Bonds.MEMDBondType.FIXED_DOUBLE;
                } else if (btype.equals("3")) {
                    bondType = BondType.Triple;
                    memdBondType = Bonds.MEMDBondType.FIXED_TRIPLE;
                } else if (btype.equals("AR"))
                {
                    aromaticType = 1;
                    // Guess that the input is Kekulized, but if any
                    // aromatic bonds are detected then run it through
                    // the logic that tries to create a chemically sane
                    // Kekulized structure.
                    //
                    kekuleFixUpRequired = true;
                    // The electron count is atomic number minus formal charge, which here equals
                    // the atomic number because charges were set to 0. Atom1 is checked against
                    // both listed sets first, then atom2, and a match on either makes the bond
                    // single. When neither matches, as for two atoms of number 6,
                    // getAlternatingSingleDouble supplies the starting order.
                    int electronCount1 = anumProperty
                            .getAsInt( atom1 ) - chrgProperty.getAsInt( atom1 );
                    if ( electronCount1 == 8
                        || electronCount1 == 16
                        || electronCount1 == 34
                        || electronCount1 == 52
                        || electronCount1 == 84 )
                    {
                        bondType = BondType.Single;
                    } else if ( electronCount1 == 7
                        || electronCount1 == 15
                        || electronCount1 == 33
                        || electronCount1 == 51
                        || electronCount1 == 83 )
                    {
                        bondType = BondType.Single;
                    } else {
                        int electronCount2 = anumProperty
                                .getAsInt( atom2 ) - chrgProperty.getAsInt( atom2 );
                        if ( electronCount2 == 8
                                || electronCount2 == 16
                                || electronCount2 == 34
                                || electronCount2 == 52
                                || electronCount2 == 84 )
                            {
                                bondType = BondType.Single;
                            } else if ( electronCount2 == 7
                                || electronCount2 == 15
                                || electronCount2 == 33
                                || electronCount2 == 51
                                || electronCount2 == 83 )
                            {
                                bondType = BondType.Single;
                            } else {                            
                                // Give an initial guess:
                                bondType = bonds.getAlternatingSingleDouble( connectors, atom1, atom2 );       
                            }
                    }
                    // Every AR bond receives FIXED_AROM_AR, whatever single or double order was
                    // guessed for it.
                    memdBondType = Bonds.MEMDBondType.FIXED_AROM_AR;
                }
                // bondAtoms returns the new bond's ref, which the setters below use. memdBondType
                // is still null only for unrecognized tokens, so those bonds get no MEMD type.
                PartRef bondPartRef = chemicalSample.bondAtoms( atom1, atom2, bondType );
                aromaticProperty.set( bondPartRef, aromaticType );
                bondDFlagProperty.setSelectionFlag( bondPartRef, SelFlag.USELECT );
                if (memdBondType != null) {
                    bonds.setMEMDBondType( bondPartRef, memdBondType );
                }
            }
            // The fix-up needs every bond in place, which is why it waits until after the loop;
            // bond orders are then set again from the aromatic property.
            if (kekuleFixUpRequired) {
                bonds.fixupKekuleStructure();
                bonds.setAlternatingSingleDoubleFromAromaticProperty( null, null );
            }
            
            // After import, every part of the sample is selected.
            chemicalSample.selectAll();                   
        }
        catch (IOException e)
        {
            throw new CACheException( e );
        } catch ( Exception e )
        {
            // Bond errors are logged and then rewrapped with toString, like atom errors.
            m_log.error("Error reading bonds:");
            m_log.error(e);
            m_log.error(lineCount+": "+inbuf);
            throw new CACheException( e.toString() );
        }
        // rc is never changed, so the result is always 0, and failures are reported only by
        // exceptions.
        return rc;
    }

}

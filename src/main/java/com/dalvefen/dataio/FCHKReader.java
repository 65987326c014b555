/*
 * Reads a Gaussian formatted checkpoint text stream into a new ChemicalSample. read() skips the
 * title line, splits the second line into calculation type, method and basis, and then scans every
 * later line, using label prefixes to fill local counts and arrays. Array blocks go through
 * processIBlock/processRBlock, which compare each block's declared size with counts read earlier,
 * so a scalar such as "Number of atoms" must come before the blocks it sizes. From those arrays it
 * then builds a calculation history record, atoms (using ESP-fitted charges from a sibling .log
 * file when their count matches), bonds, Hessian blocks, the GTO basis table and, only when the
 * basis was added, orbital energies, occupations and coefficients. Unit conversions and property
 * names go through the shared UnitConverter and DataDictionary singletons.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.BondType;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DataType;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.MolecularOrbitals;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SampleProperty;
import com.scigress.chemicalsample.SamplePropertyFactory;
import com.scigress.chemicalsample.SamplePropertyHeader;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>FCHKReader</code> allows Gaussian Formatted Checkpoint (FCHK) files to be read into
 * a CACHE Chemical Sample.
 */
@SuppressWarnings({ "nls", "unused" })
public class FCHKReader extends MoleculeReaderAdapter{

    private static Logger m_log = LogManager.getLogger( FCHKReader.class );

    // Shared singletons used by every method to look up property headers and NameIDs and to
    // convert atomic units into the sample's units.
    private static DataDictionary datadict = DataDictionary.getInstance();
    private static UnitConverter unitconv = UnitConverter.getInstance();
    // Each LTYPE array's length is the number of basis-function rows written for one shell of that
    // type (S 1, P 3, Cartesian D 6, spherical D 5, Cartesian F 10, spherical F 7), and its order
    // is the order in which rows are added, so MO coefficients are matched to these labels by
    // position.
    private static NameID[] LTYPE_S_OR_SP = { datadict.getOrMakeNameID( "S" ) };
    private static NameID[] LTYPE_P_OR_SP = { datadict.getOrMakeNameID( "Px" ),
                                              datadict.getOrMakeNameID( "Py" ),
                                              datadict.getOrMakeNameID( "Pz" ) };
    private static NameID[] LTYPE_CARTESIAN_6D = { datadict.getOrMakeNameID( "Dx2" ),
                                                   datadict.getOrMakeNameID( "Dy2" ),
                                                   datadict.getOrMakeNameID( "Dz2" ),
                                                   datadict.getOrMakeNameID( "Dxy" ),
                                                   datadict.getOrMakeNameID( "Dxz" ),
                                                   datadict.getOrMakeNameID( "Dyz" ) };
    private static NameID[] LTYPE_SPHERICAL_5D = { datadict.getOrMakeNameID( "Dz2" ),
                                                   datadict.getOrMakeNameID( "Dxz" ),
                                                   datadict.getOrMakeNameID( "Dyz" ),
                                                   datadict.getOrMakeNameID( "Dx2-y2" ),
                                                   datadict.getOrMakeNameID( "Dxy" ) };
    private static NameID[] LTYPE_CARTESIAN_10F = { datadict.getOrMakeNameID( "Fx3" ),
                                                    datadict.getOrMakeNameID( "Fy3" ),
                                                    datadict.getOrMakeNameID( "Fz3" ),
                                                    datadict.getOrMakeNameID( "Fxy2" ),
                                                    datadict.getOrMakeNameID( "Fx2y" ),
                                                    datadict.getOrMakeNameID( "Fx2z" ),
                                                    datadict.getOrMakeNameID( "Fxz2" ),
                                                    datadict.getOrMakeNameID( "Fyz2" ),
                                                    datadict.getOrMakeNameID( "Fy2z" ),
                                                    datadict.getOrMakeNameID( "Fxyz" ) };
    // Spherical F shells are labelled with these seven names, and transformSphericalFShells
    // remixes each F shell's seven MO coefficients into this row order.
    private static NameID[] LTYPE_SPHERICAL_7F = { datadict.getOrMakeNameID( "Fx3" ),
                                                   datadict.getOrMakeNameID( "Fy3" ),
                                                   datadict.getOrMakeNameID( "Fz3" ),
                                                   datadict.getOrMakeNameID( "Fy2-z2" ),
                                                   datadict.getOrMakeNameID( "Fz2-x2" ),
                                                   datadict.getOrMakeNameID( "Fx2-y2" ),
                                                   datadict.getOrMakeNameID( "Fxyz" ) };

    /** {@inheritDoc} */
    @Override
    protected ReadFileFilters[] getSupportedFilters() {
        // Only the Gaussian filter is offered for this reader.
        return new ReadFileFilters[] { ReadFileFilters.GAUSS };
    }

    /* (non-Javadoc)
     * @see com.dalvefen.dataio.MoleculeReaderAdapter#read(java.io.InputStream,java.lang.String,com.scigress.ImportLog)
     */
    @Override
    public ChemicalSample read( InputStream inStream, String path, ImportLog importLog )
        throws CACheException {

        // Declared outside the try so the finally block can close it whether parsing succeeds or
        // fails.
        BufferedReader reader = null;
        // These stay empty if the second line is too short to split, which still yields a model
        // string of "AbInitio:/".
        String model = "";
        String calcComment = "";
        String method = "";
        String basis = "";
        // Stays true unless a "Beta Orbital Energies" block of the expected size is read.
        boolean restricted = true;
        NameID source = datadict.getOrMakeNameID( "Gaussian" );

        // Counts default to 0; a block that is sized by a count not yet read is rejected unless
        // its declared size is also 0.
        int natoms = 0;
        int nbf = 0;
        int nshells = 0;
        int nprims = 0;
        int mxBond = 0;
        int nElec = 0;
        int nElecAlpha = 0;
        int nElecBeta = 0;

        // Boxed so that null means the record was absent; processCalculationHistory adds the
        // energy and gradient properties only when non-null.
        Double gradient = null;
        Double totalEnergy = null;

        int[] iBond = null;
        int[] lval = null;
        int[] nexp = null;
        int[] shell2atom = null;
        int[] atomIDs = null;
        int[] atomicNums = null;
        double[] xyz = null;
        double[] eigvalAlpha = null;
        double[] eigvalBeta = null;
        double[] alphaMOs = null;
        double[] betaMOs = null;
        double[] pchrg = null;
        double[] atomicWeights = null;
        double[] dipoleVec = null;
        double[] polarizability = null;
        double[] hessian = null;

        double[] rBond = null;
        double[] exponents = null;
        double[] coefficients = null;
        double[] Pcoef4SP = null;

        ChemicalSample chemicalSample = new ChemicalSample( path, CACheFileType.CSF );
        chemicalSample.setPath( chemicalSample.getPath() );

        // If a molecule writer is registered for the path, the type becomes MDL and the path is
        // kept; otherwise a trailing .fch or .fchk is removed and the CSF suffix is added, so
        // "water.fchk" becomes "water" plus CSFsuffix, and a name with neither suffix just gets
        // CSFsuffix appended.
        if ( InstalledFormats.getMoleculeWriter( path ) != null )
            chemicalSample.setFileType( CACheFileType.MDL );
        else {
            String newPath = chemicalSample.getPath();
            int len = newPath.length();
            if ( newPath.endsWith( ".fch" ) )
                newPath = newPath.substring( 0, len - 4 );
            else if ( newPath.endsWith( ".fchk" ) )
                newPath = newPath.substring( 0, len - 5 );
            newPath += CACheFileType.CSFsuffix;
            chemicalSample.setPath( newPath );
        }

        // Any exception in the parse or build steps, including a malformed scalar value or a
        // failure in the .log scan, ends up in the catch below and aborts the whole import.
        try {

            /***** Open input stream *****/
            reader = new BufferedReader( new InputStreamReader( inStream ) );

            /***** Read very first record *****/
            String line = reader.readLine();

            /***** Read comment line *****/
            line = reader.readLine();
            // The method line uses fixed columns: 0-10 calculation type, 10-40 method, 40 onward
            // basis. If the line is shorter, the first substring that fails throws and the
            // exception is swallowed; for a 30-character line calcComment is set while method and
            // basis stay empty.
            try {
                calcComment = line.substring( 0, 10 ).trim();
                method = line.substring( 10, 40 ).trim();
                basis = line.substring( 40 ).trim();
            }
            catch ( Exception e ) {
            }

            // ZDO (semi-empirical) models are not prefixed with AbInitio
            if ( !basis.equals( "ZDO" ) )
                model = "AbInitio:" + method + "/" + basis;
            else
                model = method + "/" + basis;

            /***** Read in the rest of the file *****/
            while ( ( line = reader.readLine() ) != null ) {

                // Labels are matched by prefix, so each label must differ from the start of every
                // other label; a scalar whose value after column 44 is not an integer throws
                // NumberFormatException and aborts the read.
                if ( line.startsWith( "Number of electrons" ) )
                    nElec = readIntLine( line );
                else if ( line.startsWith( "Number of alpha electrons" ) )
                    nElecAlpha = readIntLine( line );
                else if ( line.startsWith( "Number of beta electrons" ) )
                    nElecBeta = readIntLine( line );
                else if ( line.startsWith( "Number of basis functions" ) )
                    nbf = readIntLine( line );
                else if ( line.startsWith( "Number of contracted shells" ) )
                    nshells = readIntLine( line );
                else if ( line.startsWith( "Number of atoms" ) ) {
                    // atomIDs is a 1-based identity map that translates shell-to-atom entries into
                    // atom numbers.
                    int n = readIntLine( line );
                    natoms = n;
                    atomIDs = new int[natoms];
                    for ( int i = 0; i < natoms; i++ )
                        atomIDs[i] = i + 1;
                }
                else if ( line.startsWith( "Total Energy" ) )
                    totalEnergy = readDoubleLine( line );
                else if ( line.startsWith( "RMS Force" ) )
                    gradient = readDoubleLine( line );
                else if ( line.startsWith( "Atomic numbers" ) )
                    atomicNums = processIBlock( reader, line, natoms );
                else if ( line.startsWith( "Real atomic weights" ) )
                    atomicWeights = processRBlock( reader, line, natoms );
                else if ( line.startsWith( "Current cartesian coordinates" ) )
                    xyz = processRBlock( reader, line, natoms * 3 );
                else if ( line.startsWith( "MxBond" ) )
                    mxBond = readIntLine( line );
                else if ( line.startsWith( "IBond" ) )
                    iBond = processIBlock( reader, line, mxBond * natoms );
                else if ( line.startsWith( "RBond" ) )
                    rBond = processRBlock( reader, line, mxBond * natoms );
                else if ( line.startsWith( "Shell to atom map" ) ) {
                    // The map holds 1-based atom numbers, and the translation indexes atomIDs, so
                    // it relies on "Number of atoms" having been read earlier in the file.
                    int[] buf = processIBlock( reader, line, nshells );
                    if ( buf != null ) {
                        shell2atom = new int[nshells];
                        for ( int i = 0; i < nshells; i++ )
                            shell2atom[i] = atomIDs[buf[i] - 1];
                    }
                }
                else if ( line.startsWith( "Shell types" ) )
                    lval = processIBlock( reader, line, nshells );
                else if ( line.startsWith( "Number of primitives per shell" ) ) {
                    // Total primitives is the sum of primitives over all shells and sizes the
                    // exponent and coefficient blocks; shells with 3, 1 and 1 primitives give
                    // nprims = 5.
                    nexp = processIBlock( reader, line, nshells );
                    if ( nexp != null ) {
                        nprims = 0;
                        for ( int i = 0; i < nshells; i++ )
                            nprims += nexp[i];
                    }
                }
                else if ( line.startsWith( "Primitive exponents" ) )
                    exponents = processRBlock( reader, line, nprims );
                else if ( line.startsWith( "Contraction coefficients" ) )
                    coefficients = processRBlock( reader, line, nprims );
                else if ( line.startsWith( "P(S=P) Contraction coefficients" ) )
                    Pcoef4SP = processRBlock( reader, line, nprims );
                else if ( line.startsWith( "Alpha Orbital Energies" ) )
                    eigvalAlpha = processRBlock( reader, line, nbf );
                else if ( line.startsWith( "Beta Orbital Energies" ) ) {
                    // A successfully read beta energy block is what marks the calculation as
                    // unrestricted; this changes how processOrbitals assigns occupations.
                    eigvalBeta = processRBlock( reader, line, nbf );
                    if ( eigvalBeta != null )
                        restricted = false;
                }
                else if ( line.startsWith( "Alpha MO coefficients" ) )
                    alphaMOs = processRBlock( reader, line, nbf * nbf );
                else if ( line.startsWith( "Beta MO coefficients" ) )
                    betaMOs = processRBlock( reader, line, nbf * nbf );
                else if ( line.startsWith( "Cartesian Force Constants" ) ) {
                    // Force constants come as a packed lower triangle of a 3N by 3N matrix, so the
                    // size is n(n+1)/2 with n = 3N; for three atoms n = 9 and the block must hold
                    // 45 values.
                    int nij = ( 3 * natoms ) * ( 3 * natoms + 1 ) / 2;
                    hessian = processRBlock( reader, line, nij );
                }
                else if ( line.startsWith( "Mulliken Charges" ) )
                    pchrg = processRBlock( reader, line, natoms );
                else if ( line.startsWith( "Dipole Moment" ) )
                    dipoleVec = processRBlock( reader, line, 3 );
                else if ( line.startsWith( "Polarizability" ) )
                    polarizability = processRBlock( reader, line, 6 );
            }

            // Any failure while reading the sibling .log file propagates here and aborts the
            // import.
            double[] mespCharge = getMESPChargeFromOutputFile( path );

            /***** Process extracted datasets *****/
            PartRef calcIdx = processCalculationHistory( chemicalSample, source, model, calcComment, totalEnergy, gradient,
                                                         atomicWeights, dipoleVec, polarizability );
            // ESP-fitted charges win only when there is one per atom; otherwise the Mulliken
            // charges are used, and those may be null, in which case no partial charges are
            // stored.
            if ( ( mespCharge != null ) && ( mespCharge.length == natoms ) )
                processAtoms( chemicalSample, natoms, atomicNums, xyz, mespCharge );
            else
                processAtoms( chemicalSample, natoms, atomicNums, xyz, pchrg );
            // Atoms must be added first because processBonds and processBasis look atoms up by
            // their position in the Atoms table.
            processBonds( chemicalSample, natoms, mxBond, iBond, rBond );
            if ( hessian != null )
                processHessian( chemicalSample, calcIdx, natoms, hessian );
            // Only a CACheException from processBasis is caught here; it is logged and stops the
            // orbital steps, while other exceptions still reach the outer catch.
            boolean basisAdded = true;
            try {
                processBasis( chemicalSample, shell2atom, lval, nexp, exponents, coefficients, Pcoef4SP, nshells );
            }
            catch ( CACheException ex ) {
                m_log.error( ex.getMessage() );
                basisAdded = false;
            }
            MolecularOrbitals molecularOrbitals = null;
            // Orbital records are created only when both the basis table and the alpha energies
            // exist; processOrbitals appends nbf alpha records followed by any beta records.
            if ( basisAdded && ( eigvalAlpha != null ) ) {
                molecularOrbitals = makeMolecularOrbitals( chemicalSample, nbf );
                processOrbitals( molecularOrbitals, nElecAlpha, nElecBeta, eigvalAlpha, eigvalBeta, restricted );
            }
            // processCoefficients writes into the records that processOrbitals created, by index:
            // alpha MO i goes to record i and beta MO i to record i + nbf.
            if ( basisAdded && ( alphaMOs != null ) )
                processCoefficients( chemicalSample, calcIdx, molecularOrbitals, nbf, nshells, lval, alphaMOs, betaMOs );
        }
        catch ( Exception ex ) {
            // The message is the exception's toString, so it carries both the exception class name
            // and its message.
            throw new CACheException( ex.toString() );
        }
        finally {
            // Closing the wrapping reader also closes the caller's InputStream; a close failure is
            // ignored so it cannot hide the result or an earlier exception.
            if ( reader != null ) try {
                reader.close();
            }
            catch ( Exception ex ) {
            }
        }
        // The sample is returned even when optional blocks were missing or were skipped because of
        // size errors.
        return chemicalSample;
    }

    /**
     * Make SamplePart with the given property list.
     * 
     * @param chemicalSample
     * @param tname
     * @param propNames
     * @return
     */
    private SamplePart makeSamplePart( ChemicalSample chemicalSample, String tname, ArrayList<String> propNames ) {
        // Converts the list to an array and delegates to the array overload.
        return makeSamplePart( chemicalSample, tname, propNames.toArray( new String[0] ) );
    }

    /**
     * Make SamplePart with the given property list, using headers from the data dictionary.
     * 
     * @param chemicalSample
     * @param tname
     *            Table name in data dictionary
     * @param propNames
     *            Property names in data dictionary
     * @return
     */
    private SamplePart makeSamplePart( ChemicalSample chemicalSample, String tname, String[] propNames ) {

        // getOrMakeSamplePart reuses an existing table of this name; each listed property is then
        // created from its data-dictionary header and attached.
        SamplePart spart = chemicalSample.getOrMakeSamplePart( tname );
        for ( int i = 0; i < propNames.length; i++ ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( propNames[i] );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, spart );
            spart.addProperty( propNames[i], prop );
        }
        return spart;
    }

    /**
     * This method makes the Molecular Orbitals part with an eigenvector property of length nbf.
     * 
     * @param chemicalSample
     * @param nbf
     *            Number of basis functions.
     * @return
     */
    private MolecularOrbitals makeMolecularOrbitals( ChemicalSample chemicalSample, int nbf ) {

        // Unlike makeSamplePart, the eig_vec header is built directly here, because its length per
        // record must equal the number of basis functions.
        String propName = "eig_vec";

        // The cast relies on the sample returning a MolecularOrbitals instance for the
        // "mol_orbital" table.
        MolecularOrbitals molecularOrbitals = (MolecularOrbitals)chemicalSample.getOrMakeSamplePart( "mol_orbital" );
        SamplePropertyHeader propH = new SamplePropertyHeader( propName, "noUnit", 6, nbf, DataType.FLOAT );
        SampleProperty prop = SamplePropertyFactory.createProperty( propH, molecularOrbitals );
        molecularOrbitals.addProperty( propName, prop );
        return molecularOrbitals;
    }

    /**
     * Process an input dataset for storage into a Calculation history record.
     * 
     * @param chemicalSample
     * @param source
     * @param model
     * @param calcComment
     * @param energy
     * @param gradient
     * @param atomicWeights
     * @param dipoleVec
     * @param polarizability
     */
    private PartRef processCalculationHistory( ChemicalSample chemicalSample, NameID source, String model, String calcComment,
                                               Double energy, Double gradient, double[] atomicWeights, double[] dipoleVec,
                                               double[] polarizability ) {

        // The four base properties are always present, while energy and gradient columns are added
        // only for values actually found in the file.
        ArrayList<String> propNames = new ArrayList<String>();

        propNames.add( "dflag" );
        propNames.add( "calc_source" );
        propNames.add( "Model" );
        propNames.add( "calc_comment" );
        if ( energy != null )
            propNames.add( "calc_energy" );
        if ( gradient != null )
            propNames.add( "calc_gradient" );

        SamplePart calcPart = makeSamplePart( chemicalSample, "calculation_history", propNames );
        // Each read appends exactly one history record, and its dflag is set to 0.
        PartRef calcIdx = calcPart.addNewPart();
        calcPart.getDFlagProperty().set( calcIdx, 0 );
        calcPart.setPropertyValue( calcIdx, "calc_source", source );
        calcPart.setPropertyValue( calcIdx, "Model", model );
        calcPart.setPropertyValue( calcIdx, "calc_comment", calcComment );
        if ( energy != null )
            calcPart.setPropertyValue( calcIdx, "calc_energy", unitconv.convertValue( UnitConverter.ENERGY_AU, energy, UnitConverter.KCAL_PER_MOL ) );

        if ( gradient != null ) {
            // The gradient conversion factor is obtained by converting 1.0 and then multiplying it
            // into the RMS force, which treats the conversion as a pure scale factor.
            NameID Gradient_AU = datadict.getOrMakeNameID( "energy_au/length_au" );
            NameID Kcal_mol_angstrom_U = datadict.getOrMakeNameID( "Kcal/mol/angstrom" );
            double multiplier = unitconv.convertValue( Gradient_AU, 1.0, Kcal_mol_angstrom_U );
            calcPart.setPropertyValue( calcIdx, "calc_gradient", gradient * multiplier );
        }

        // Molecular weight, dipole and polarizability are added as extra columns on the same
        // history record, and only when their blocks were read.
        if ( atomicWeights != null )
            setAtomicWeights( calcPart, calcIdx, atomicWeights );

        if ( dipoleVec != null )
            setDipole( calcPart, calcIdx, dipoleVec );

        if ( polarizability != null )
            setPolarizability( calcPart, calcIdx, polarizability );
        // Returned so that later steps can connect their records to this calculation.
        return calcIdx;
    }

    /**
     * Set atomic weight attribute to Calculation History.
     * 
     * @param calcPart
     * @param calcIdx
     * @param atomic_weights
     */
    private void setAtomicWeights( SamplePart calcPart, PartRef calcIdx, double[] atomic_weights ) {

        // The molecular weight is the plain sum of the per-atom weights; for example 15.995 +
        // 1.008 + 1.008 gives 18.011.
        String pname = "molecularWeight";
        double a = 0;
        for ( int i = 0; i < atomic_weights.length; i++ )
            a += atomic_weights[i];

        // The column is created only if an earlier step has not already added it to this table.
        if ( calcPart.getProperty( pname ) == null ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( pname );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, calcPart );
            calcPart.addProperty( propH.getName(), prop );
        }
        calcPart.setPropertyValue( calcIdx, pname, a );
    }

    /**
     * Set dipole attributes (scalar and vector)
     * 
     * @param calcPart
     * @param calcIdx
     * @param dipoleVec
     */
    private void setDipole( SamplePart calcPart, PartRef calcIdx, double[] dipoleVec ) {

        double dipole_moment;
        double multiplier;

        String pname_dipole = "dipole";
        String pname_dipoleVec = "dipoleVector";

        NameID dipole_AU = datadict.getOrMakeNameID( "dipole_au" );
        NameID debye = datadict.getOrMakeNameID( "debye" );
        // The three components are scaled in place from atomic units to debye, so the caller's
        // array holds converted values afterwards.
        multiplier = unitconv.convertValue( dipole_AU, 1.0, debye );
        for ( int i = 0; i < 3; i++ )
            dipoleVec[i] *= multiplier;
        // The scalar dipole is the Euclidean length of the converted vector; for example (0, 0, 2)
        // gives 2 debye.
        dipole_moment = Math.sqrt( dipoleVec[0] * dipoleVec[0] + dipoleVec[1] * dipoleVec[1] + dipoleVec[2] * dipoleVec[2] );

        // Both columns are created on first use and are reused on later calls.
        if ( calcPart.getProperty( pname_dipole ) == null ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( pname_dipole );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, calcPart );
            calcPart.addProperty( propH.getName(), prop );
        }
        if ( calcPart.getProperty( pname_dipoleVec ) == null ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( pname_dipoleVec );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, calcPart );
            calcPart.addProperty( propH.getName(), prop );
        }

        calcPart.setPropertyValue( calcIdx, pname_dipole, dipole_moment );
        // The vector is stored as the same three-element array that was converted above.
        DoubleProperty prop = (DoubleProperty)calcPart.getProperty( pname_dipoleVec );
        prop.setDoubleValue( calcIdx, dipoleVec );
    }

    /**
     * Set polarizability attributes (scalar and tensor)
     * 
     * @param calcPart
     * @param calcIdx
     * @param polarizability
     */
    private void setPolarizability( SamplePart calcPart, PartRef calcIdx, double[] polarizability ) {

        String pname_pol = "polarizability";
        String pname_polTensor = "polarizabilityTensor";

        NameID polarizability_AU = datadict.getOrMakeNameID( "polarizability_au" );
        NameID angstromcubic = datadict.getOrMakeNameID( "angstromcubic" );
        // The six input values are read as the packed lower triangle xx, xy, yy, xz, yz, zz and
        // each one is scaled from atomic units to cubic angstroms.
        double a = unitconv.convertValue( polarizability_AU, 1.0, angstromcubic );
        double xx = polarizability[0] * a;
        double xy = polarizability[1] * a;
        double yy = polarizability[2] * a;
        double xz = polarizability[3] * a;
        double yz = polarizability[4] * a;
        double zz = polarizability[5] * a;
        // The scalar polarizability is one third of the trace; for example xx = 9, yy = 9, zz = 12
        // gives 10.
        double avg_polar = ( xx + yy + zz ) / 3.0;

        // The array is rewritten in place as xx, yy, zz, xy, xz, yz, and all six values were
        // copied into locals first because the old and new positions overlap.
        polarizability[0] = xx;
        polarizability[1] = yy;
        polarizability[2] = zz;
        polarizability[3] = xy;
        polarizability[4] = xz;
        polarizability[5] = yz;

        if ( calcPart.getProperty( pname_pol ) == null ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( pname_pol );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, calcPart );
            calcPart.addProperty( propH.getName(), prop );
        }
        if ( calcPart.getProperty( pname_polTensor ) == null ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( pname_polTensor );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, calcPart );
            calcPart.addProperty( propH.getName(), prop );
        }

        // The tensor column receives the reordered, converted array.
        calcPart.setPropertyValue( calcIdx, pname_pol, avg_polar );
        DoubleProperty prop = (DoubleProperty)calcPart.getProperty( pname_polTensor );
        prop.setDoubleValue( calcIdx, polarizability );
    }

    /**
     * This method accepts 3 data blocks (atomicNums, xyz, and pchrg) to add records to Atoms table.
     * 
     * @param chemicalSample
     * @param natoms
     * @param atomicNum
     * @param xyz
     * @param pchrg
     */
    private void processAtoms( ChemicalSample chemicalSample, int natoms, int[] atomicNum, double[] xyz, double[] pchrg ) {

        // check only the presence of point charges, nothing else
        // pchrg holds either Mulliken charges or ESP-fitted charges from the log file

        Atoms atoms = chemicalSample.getAtomsTable();
        // The dflag and rflag properties are fetched once and then set on every new atom record.
        DFlagProperty dFlagProperty = (DFlagProperty)atoms.getOrMakeDFlagProperty();
        HexProperty rflagProperty = (HexProperty)atoms.getOrMakeProperty( "rflag" );

        // The partial charge column is created only when charges are available and the column does
        // not already exist.
        if ( ( pchrg != null ) && ( atoms.getProperty( "pchrg" ) == null ) ) {
            SamplePropertyHeader propH = datadict.getSamplePropertyHeader( "pchrg" );
            SampleProperty prop = SamplePropertyFactory.createProperty( propH, atoms );
            atoms.addProperty( "pchrg", prop );
        }

        NameID length_AU = datadict.getOrMakeNameID( "length_au" );
        NameID angstrom_U = datadict.getOrMakeNameID( "angstrom" );
        // Coordinates are converted in place from atomic length units to angstroms, so xyz must
        // hold 3 * natoms values.
        double multiplier = unitconv.convertValue( length_AU, 1.0, angstrom_U );
        for ( int i = 0; i < xyz.length; i++ )
            xyz[i] *= multiplier;

        double[] coords = new double[3];
        Connectors connectors = chemicalSample.getConnectorsTable();

        // Atoms are appended in file order, so in a new sample record i is atom i + 1;
        // processBonds and processBasis both depend on this when they call getPartRef(atom - 1).
        for ( int i = 0; i < natoms; i++ ) {
            for ( int j = 0; j < 3; j++ )
                coords[j] = xyz[i * 3 + j];
            PartRef atomIdx = atoms.addNewPart();
            atoms.setAtomicNumber( atomIdx, atomicNum[i] );
            atoms.setAtomXYZ( atomIdx, coords );
            // The formal charge is always 0; any partial charge is stored separately below.
            atoms.setAtomCharge( atomIdx, 0 );
            if ( pchrg != null )
                atoms.setPartialCharge( atomIdx, pchrg[i] );
            dFlagProperty.setValid( atomIdx, true );
            dFlagProperty.setSelectionFlag( atomIdx, SelFlag.USELECT );
            rflagProperty.set( atomIdx, 0x5010 );
        }
    }

    /**
     * This method accepts 2 data blocks (iBond and rBond), and number of atoms and max number atoms attached to one atom (mxBond) to
     * process and put into Bonds table. No aromatic bond is considered here. Connectors are made accordingly.
     * 
     * @param chemicalSample
     * @param natoms
     * @param mxBond
     * @param iBond
     * @param rBond
     */
    private void processBonds( ChemicalSample chemicalSample, int natoms, int mxBond, int[] iBond, double[] rBond ) {

        Atoms atoms = chemicalSample.getAtomsTable();
        Bonds bonds = chemicalSample.getBondsTable();
        Connectors connectors = chemicalSample.getConnectorsTable();

        DFlagProperty dFlagProperty = (DFlagProperty)bonds.getOrMakeDFlagProperty();

        // Both the neighbour table and the bond-order table are required; if either is missing, no
        // bonds are created.
        if ( ( iBond != null ) && ( rBond != null ) ) {
            String[] propNames = {};
            // IBond holds one row of mxBond entries per atom, each a 1-based neighbour number,
            // with 0 marking an unused slot; RBond holds the bond order at the same position.
            for ( int i = 0; i < natoms; i++ ) {
                for ( int j = 0; j < mxBond; j++ ) {
                    int atom1 = i + 1;
                    int pos = i * mxBond + j;
                    int atom2 = iBond[pos];
                    // Every bond is listed from both ends, so only the entry whose neighbour
                    // number is lower creates it; if atoms 1 and 2 are bonded, the row for atom 2
                    // makes the bond and the row for atom 1 is skipped.
                    if ( ( atom2 > 0 ) && ( atom2 < atom1 ) ) {
                        NameID bondType = null;
                        double order = rBond[pos];
                        // Bond orders are binned: above 2.6 gives Triple, above 1.6 Double, above
                        // 0.6 Single and above 0.3 Weak. An aromatic 1.5 therefore becomes Single,
                        // and anything at or below 0.3 makes no bond.
                        if ( order > 2.6 )
                            bondType = BondType.Triple;
                        else if ( order > 1.6 )
                            bondType = BondType.Double;
                        else if ( order > 0.6 )
                            bondType = BondType.Single;
                        else if ( order > 0.3 )
                            bondType = BondType.Weak;
                        if ( bondType != null ) {
                            // The new bond gets fixed dflag and rflag values and is then connected
                            // to both of its atoms.
                            PartRef bondIdx = bonds.makeBond( bondType );
                            bonds.setPropertyValue( bondIdx, "dflag", 0x09 );
                            bonds.setPropertyValue( bondIdx, "rflag", 0xF083 );
                            dFlagProperty.setSelectionFlag( bondIdx, SelFlag.USELECT );
                            PartRef atomIdx1 = atoms.getPartRef( atom1 - 1 );
                            PartRef atomIdx2 = atoms.getPartRef( atom2 - 1 );
                            connectors.connect( atomIdx1, bondIdx, 0xA0 );
                            connectors.connect( atomIdx2, bondIdx, 0xA0 );
                        }
                    }
                }
            }
        }
    }

    /**
     * This method stores the Hessian matrix data. It first creates an Energy-Hessian part with Hessian properties
     * first_atom, second_atom, and Hes(xx,...). Connectors are made accordingly
     * 
     * @param chemicalSample
     * @param calcHistID
     * @param hessian
     */
    private void processHessian( ChemicalSample chemicalSample, PartRef calcHistID, int natoms, double[] hessian ) {

        // One record is written for each ordered atom pair, natoms squared records in total, and
        // each carries the 3x3 block of second derivatives between the two atoms.
        String[] propNames = { "first_atom", "second_atom", "Hes(xx,yx,zx,xy,yy,zy,xz,yz,zz)" };
        SamplePart hessianPart = makeSamplePart( chemicalSample, "energy_hessian", propNames );

        double[] block = new double[9];

        int nblocks = 1;
        for ( int atom2 = 0; atom2 < natoms; atom2++ ) {
            for ( int atom1 = 0; atom1 < natoms; atom1++ ) {
                int n = 0;
                // The outer loop runs over the second atom's coordinate and the inner loop over
                // the first atom's, which gives the block order xx, yx, zx, xy, … that the
                // property name lists.
                for ( int j = 3 * atom2; j < 3 * ( atom2 + 1 ); j++ ) {
                    for ( int i = 3 * atom1; i < 3 * ( atom1 + 1 ); i++ ) {
                        // Only the lower triangle is stored, so the larger index is used as the
                        // row; i = 4, j = 1 reads element 4 * 5 / 2 + 1 = 11, and i = 1, j = 4
                        // reads the same element.
                        int ii = ( i > j ? i : j );
                        int jj = ( i > j ? j : i );
                        block[n++] = hessian[ii * ( ii + 1 ) / 2 + jj];
                    }
                }
                PartRef id = hessianPart.addNewPart();
                hessianPart.setPropertyValue( id, "first_atom", atom1 + 1 );
                hessianPart.setPropertyValue( id, "second_atom", atom2 + 1 );
                DoubleProperty prop = (DoubleProperty)hessianPart.getProperty( "Hes(xx,yx,zx,xy,yy,zy,xz,yz,zz)" );
                prop.setDoubleValue( id, block );
                nblocks++;
            }
        }
        // Connect the first block to the parent
        Connectors connectors = chemicalSample.getConnectorsTable();
        // Only the first Hessian record is connected to the calculation history record.
        PartRef id = hessianPart.getPartRef( 0 );
        connectors.connect( calcHistID, id, 128 );
    }

    /**
     * This method processes basis records and gto basis parts. It creates Gaussian basis set table then put each individual basis
     * into the table. Connectors are made accordingly. Shells are processed individually.
     * 
     * @param chemicalSample
     * @param shell2atom
     * @param lval
     * @param nexp
     * @param exponents
     * @param coefficients
     * @param Pcoef4SP
     * @param nshells
     */
    private void processBasis( ChemicalSample chemicalSample, int[] shell2atom, int[] lval, int[] nexp, double[] exponents,
                               double[] coefficients, double[] Pcoef4SP, int nshells ) throws CACheException {

        // The four property arrays and the shell map must all be present; P(S=P) coefficients are
        // not checked here, and any missing array raises the exception that read() uses to skip
        // the MOs.
        if ( ( shell2atom != null ) && ( lval != null ) && ( nexp != null ) && ( exponents != null ) && ( coefficients != null ) ) {

            Atoms atoms = chemicalSample.getAtomsTable();

            // Check every shell type before any basis part is added
            for ( int i = 0; i < nshells; i++ )
                if ( lval[i] != -1 )
                    getLType( lval[i] );

            // The exponent and coefficient columns are sized to the largest primitive count of any
            // shell; primitive counts of 6, 3 and 1 give a length of 6.
            int veclen = 0;
            for ( int i = 0; i < nexp.length; i++ )
                if ( veclen < nexp[i] )
                    veclen = nexp[i];

            String[] propNames = { "dflag", "shell", "bfxn_ang", "contr_len" };
            SamplePart basisPart = makeSamplePart( chemicalSample, "gto_basis_fxn", propNames );

            SamplePropertyHeader propH = new SamplePropertyHeader( "gto_exp", "noUnit", 6, veclen, DataType.FLOAT );
            basisPart.addProperty( "gto_exp", SamplePropertyFactory.createProperty( propH, basisPart ) );

            propH = new SamplePropertyHeader( "contractions", "noUnit", 6, veclen, DataType.FLOAT );
            basisPart.addProperty( "contractions", SamplePropertyFactory.createProperty( propH, basisPart ) );

            // offset is where the current shell's primitives start in the flat exponent and
            // coefficient arrays, and n is a running shell number that counts an SP shell as two
            // shells.
            int offset = 0;
            int n = 0;

            Connectors connectors = chemicalSample.getConnectorsTable();

            DoubleProperty gtoexp_prop = (DoubleProperty)basisPart.getProperty( "gto_exp" );
            DoubleProperty contract_prop = (DoubleProperty)basisPart.getProperty( "contractions" );

            for ( int i = 0; i < nshells; ) {
                // Copies this shell's slice of exponents and coefficients, starting at offset and
                // nexp[i] values long.
                double[] exp = new double[nexp[i]];
                double[] coef = new double[nexp[i]];

                for ( int j = 0; j < nexp[i]; j++ ) {
                    exp[j] = exponents[offset + j];
                    coef[j] = coefficients[offset + j];
                }

                // An SP shell starts out as its S part.
                int l = ( lval[i] == -1 ) ? 0 : lval[i];

                // This loop body runs once for an ordinary shell and twice for an SP shell: first
                // one S row with the S coefficients, then three P rows with the P(S=P)
                // coefficients over the same exponents. An SP shell with 3 primitives therefore
                // gives 4 rows with shell numbers n and n + 1.
                while ( true ) {

                    // Special Case for SP continued
                    n++;

                    NameID[] ltype = getLType( l );
                    int nshbf = ltype.length;
                    // One row is written per angular component, each carrying the full exponent
                    // and coefficient arrays of the shell and connected to the shell's atom.
                    for ( int j = 0; j < nshbf; j++ ) {
                        PartRef id = basisPart.addNewPart();
                        basisPart.setPropertyValue( id, "dflag", 0x01 );
                        basisPart.setPropertyValue( id, "shell", n );
                        basisPart.setPropertyValue( id, "bfxn_ang", ltype[j] );
                        basisPart.setPropertyValue( id, "contr_len", nexp[i] );
                        gtoexp_prop.setDoubleValue( id, exp );
                        contract_prop.setDoubleValue( id, coef );
                        // Construct the connections
                        PartRef atomIdx = atoms.getPartRef( shell2atom[i] - 1 );
                        connectors.connect( atomIdx, id, 0xA0 );
                    }

                    // Special Case for SP, new shell is the P shell
                    if ( ( lval[i] == -1 ) && ( l == 0 ) ) {
                        // After the S rows are written, the coefficients are overwritten with the
                        // P(S=P) coefficients and the loop repeats as a P shell.
                        l++;
                        for ( int j = 0; j < nexp[i]; j++ )
                            coef[j] = Pcoef4SP[offset + j];
                    }
                    else
                        break;
                }
                // The offset advances by this shell's primitive count, so each shell reads the
                // next consecutive slice.
                offset += nexp[i];
                // Increment shl 
                i++;
            }
        }
        else {
            // read() catches this exception, logs the message and skips the orbitals.
            String msg = "Unable to add basis set to chemical sample so MOs will not be added either.";
            throw new CACheException( msg );
        }
    }

    /**
     * This method processes MO coefficeints (both alpha and beta). It connects all MOs back to the calc_history record.
     * 
     * @param chemicalSample
     * @param calcHistID
     * @param molecularOrbitals
     * @param nbf
     * @param nshells
     * @param lval
     * @param alphaMOs
     * @param betaMOs
     */
    private void processCoefficients( ChemicalSample chemicalSample, PartRef calcHistID, MolecularOrbitals molecularOrbitals,
                                      int nbf, int nshells, int[] lval, double[] alphaMOs, double[] betaMOs ) {

        // Record the first basis function index of each spherical F shell

        int[] shell2bf = new int[nshells];
        // pos is the running index of each shell's first basis function, and n7f counts the
        // spherical F shells found.
        int pos = 0;
        int n7f = 0;
        Connectors connectors = chemicalSample.getConnectorsTable();

        for ( int i = 0; i < nshells; i++ ) {
            int nshbf;

            // An SP shell spans 4 basis functions (one S plus three P); other shell types take
            // their count from getLType, which is safe here because processBasis has already
            // accepted every type.
            if ( lval[i] == -1 )
                nshbf = 4;
            else {
                NameID[] ltype = getLType( lval[i] );
                nshbf = ltype.length;
            }
            // For shells S, SP and spherical F, in that order, the F shell starts at 1 + 4 = 5, so
            // shell2bf[0] = 5.
            if ( lval[i] == -3 )
                shell2bf[n7f++] = pos;
            pos += nshbf;
        }

        // Alpha block
        if ( alphaMOs != null ) {
            // The MO matrix is read as nbf coefficient rows, one row per orbital; with nbf = 10,
            // orbital 2 takes alphaMOs[20] through alphaMOs[29].
            double[] eigvec = new double[nbf];
            for ( int i = 0; i < nbf; i++ ) {
                for ( int j = 0; j < nbf; j++ )
                    eigvec[j] = alphaMOs[i * nbf + j];
                transformSphericalFShells( eigvec, n7f, shell2bf );
                // Record i must already exist; processOrbitals created nbf alpha records, because
                // the alpha energy block was checked to hold exactly nbf values.
                PartRef id = molecularOrbitals.getPartRef( i );
                DoubleProperty prop = (DoubleProperty)molecularOrbitals.getProperty( "eig_vec" );
                prop.setDoubleValue( id, eigvec );
                // Connect to the parent
                connectors.connect( calcHistID, id, 128 );
            }
        }
        // Beta block
        if ( betaMOs != null ) {
            // Beta orbitals go to records nbf through 2nbf - 1, after the alpha ones, which
            // matches the order in which processOrbitals appends them.
            double[] eigvec = new double[nbf];
            for ( int i = 0; i < nbf; i++ ) {
                for ( int j = 0; j < nbf; j++ )
                    eigvec[j] = betaMOs[i * nbf + j];
                transformSphericalFShells( eigvec, n7f, shell2bf );
                PartRef id = molecularOrbitals.getPartRef( i + nbf );
                DoubleProperty prop = (DoubleProperty)molecularOrbitals.getProperty( "eig_vec" );
                prop.setDoubleValue( id, eigvec );
                // Connect to the parent
                connectors.connect( calcHistID, id, 128 );
            }
        }
    }

    /**
     * Reorders and mixes the 7 components of each spherical F shell in the eigenvector.
     * 
     * @param eigvec
     * @param n7f
     * @param shell2bf
     */
    private void transformSphericalFShells( double[] eigvec, int n7f, int[] shell2bf ) {
        // f38 and f58 are the square roots of 3/8 and 5/8; their squares add to 1, so each mixed
        // pair below is an orthogonal transform that keeps the pair's sum of squares.
        double f38 = Math.pow( 0.375, 0.5 );
        double f58 = Math.pow( 0.625, 0.5 );
        double[] axial = new double[7];
        // Loop over f shells
        for ( int i = 0; i < n7f; i++ ) {
            int pos = shell2bf[i];
            // The seven components are copied first because the assignments below overwrite
            // positions that are still being read.
            for ( int j = 0; j < 7; j++ )
                axial[j] = eigvec[pos + j];
            // Components 1 and 5, and likewise 2 and 6, are mixed into output positions 0 and 3
            // and positions 1 and 4; component 0 moves to position 2, and components 3 and 4 move
            // to positions 5 and 6.
            eigvec[pos + 0] = -f38 * axial[1] + f58 * axial[5];
            eigvec[pos + 1] = -f38 * axial[2] + f58 * axial[6];
            eigvec[pos + 2] = axial[0];
            eigvec[pos + 3] = f58 * axial[1] + f38 * axial[5];
            eigvec[pos + 4] = f58 * axial[2] + f38 * axial[6];
            eigvec[pos + 5] = axial[3];
            eigvec[pos + 6] = axial[4];
        }
    }

    /**
     * This method adds orbital records with occupations and energies for either restricted or unrestricted runs.
     * 
     * @param molecularOrbitals
     * @param nalpha
     * @param nbeta
     * @param eigvalAlpha
     * @param eigvalBeta
     * @param restricted
     */
    private void processOrbitals( MolecularOrbitals molecularOrbitals, int nalpha, int nbeta, double[] eigvalAlpha,
                                  double[] eigvalBeta, boolean restricted ) {

        // One record is appended per alpha energy; the post-decrement occupies the first nalpha
        // orbitals.
        for ( int i = 0; i < eigvalAlpha.length; i++ ) {
            PartRef id = molecularOrbitals.addNewPart();
            double occVal = ( nalpha-- > 0 ) ? 1.0 : 0.0;
            // In a restricted run each alpha record also carries the beta electrons, so with 5
            // alpha and 4 beta electrons orbitals 0-3 get occupation 2, orbital 4 gets 1 and the
            // rest get 0.
            if ( restricted )
                occVal += ( nbeta-- > 0 ) ? 1.0 : 0.0;
            molecularOrbitals.setOccupation( id, occVal );
            // Orbital energies are converted from atomic units to eV.
            molecularOrbitals.setEnergy( id, unitconv.convertValue( UnitConverter.ENERGY_AU, eigvalAlpha[i], UnitConverter.EV ) );
        }
        // This block runs only in unrestricted runs, where nbeta was not consumed above, so the
        // first nbeta beta records get occupation 1; they are appended after all the alpha
        // records.
        if ( eigvalBeta != null ) {
            for ( int i = 0; i < eigvalBeta.length; i++ ) {
                PartRef id = molecularOrbitals.addNewPart();
                double occVal = ( nbeta-- > 0 ) ? 1.0 : 0.0;
                molecularOrbitals.setOccupation( id, occVal );
                molecularOrbitals.setEnergy( id, unitconv.convertValue( UnitConverter.ENERGY_AU, eigvalBeta[i], UnitConverter.EV ) );
            }
        }
    }

    /**
     * This method returns Gaussian orbital angular momentum type given by FCHK.
     * 
     * @param type
     * @return
     * @throws CACheException
     */
    private NameID[] getLType( int type ) throws CACheException {
        // Negative Gaussian shell codes are spherical and non-negative ones Cartesian; -1 (SP) and
        // every code beyond F, such as 4 or -4, reach the default and throw, which makes
        // processBasis reject the basis.
        NameID[] ltype = null;
        switch ( type ) {

            case -3:
                ltype = LTYPE_SPHERICAL_7F;
                break;

            case -2:
                ltype = LTYPE_SPHERICAL_5D;
                break;

            case 0:
                ltype = LTYPE_S_OR_SP;
                break;

            case 1:
                ltype = LTYPE_P_OR_SP;
                break;

            case 2:
                ltype = LTYPE_CARTESIAN_6D;
                break;

            case 3:
                ltype = LTYPE_CARTESIAN_10F;
                break;

            default:
                String msg = "Unsupported basis set found in the Gaussian formatted checkpoint file will not be added to the chemical sample.";
                throw new CACheException( msg );
        }
        return ltype;
    }

    // FCHK Utilities

    /**
     * Reads an Integer value from a FCHK fixed data record.
     * 
     * @param line
     * @return
     */
    private int readIntLine( String line ) throws NumberFormatException {
        int num = 0;
        // In a scalar record the value starts at column 44, after the label; a shorter line throws
        // StringIndexOutOfBoundsException.
        num = Integer.parseInt( line.substring( 44 ).trim() );
        return num;
    }

    /**
     * Reads a Double value from a FCHK fixed data record.
     * 
     * @param line
     * @return
     */
    private double readDoubleLine( String line ) {
        // Parses the value after column 44 the same way readIntLine does, but as a double; Fortran
        // D exponents are not converted here.
        Double dval = Double.parseDouble( line.substring( 44 ).trim() );
        return dval.doubleValue();
    }

    /**
     * Get block name from the FCHK record.
     * 
     * @param line
     * @return
     */
    private String getBlockName( String line ) {
        // The first 43 characters hold the label, which is trimmed for use in log messages.
        return line.substring( 0, 43 ).trim();
    }

    /**
     * This method retrieves number of items in a FCHK data block.
     * 
     * @param line
     * @return
     */
    private int getNumOfItems( String line ) {
        // For an array record, the item count is read from the text after column 49.
        return Integer.parseInt( line.substring( 49 ).trim() );
    }

    /**
     * This method reads in block of data from the reader.
     * 
     * @param reader
     * @param line
     * @param nitems
     * @return
     */
    private int[] processIBlock( BufferedReader reader, String line, int nitems ) {
        // If the declared count differs from the expected one, the block's data lines are not
        // consumed; read()'s loop then meets them and ignores them because they match no label.
        int n = getNumOfItems( line );
        if ( n != nitems ) {
            dataSizeError( nitems, line );
            return null;
        }

        // A read failure gives an empty array, which fails the length check, so the block is
        // logged and null is returned.
        int[] buf = fchk_read_Iblock( reader, n );
        if ( buf.length == n )
            return buf;

        dataBlockError( line );
        return null;
    }

    /**
     * This method reads in block of data from the reader.
     * 
     * @param reader
     * @param line
     * @param nitems
     * @return
     */
    private double[] processRBlock( BufferedReader reader, String line, int nitems ) {
        // This is the real-valued counterpart of processIBlock, with the same size check and the
        // same null result on mismatch or read failure.
        int n = getNumOfItems( line );
        if ( n != nitems ) {
            dataSizeError( nitems, line );
            return null;
        }

        double[] buf = fchk_read_Rblock( reader, n );
        if ( buf.length == n )
            return buf;

        dataBlockError( line );
        return null;
    }

    /**
     * This method reads in integer-type data from the FCHK file at where the reader reaches.
     * 
     * @param reader
     * @param n
     * @return
     */
    private int[] fchk_read_Iblock( BufferedReader reader, int n ) {
        // Tokens are gathered across lines until n values have been read, and reading stops at a
        // line boundary. A line that holds more tokens than remain, or a token that will not
        // parse, throws and yields an empty array.
        int[] array = new int[n];
        String line;
        int cnt = 0;
        try {
            while ( ( line = reader.readLine() ) != null ) {
                StringTokenizer st = new StringTokenizer( line );
                while ( st.hasMoreTokens() )
                    array[cnt++] = Integer.parseInt( st.nextToken() );
                if ( cnt == n )
                    break;
            }
        }
        catch ( Exception ex ) {
            return new int[0];
        }
        return array;
    }

    /**
     * This method reads in real-type data from the FCHK file at where the reader reaches.
     * 
     * @param reader
     * @param n
     * @return
     */
    private double[] fchk_read_Rblock( BufferedReader reader, int n ) {
        double[] array = new double[n];
        String line;
        int cnt = 0;
        try {
            while ( ( line = reader.readLine() ) != null ) {
                // Fortran exponents are rewritten for Double.parseDouble, so "1.5D-03" becomes
                // "1.5E-03"; the upper-case form is checked first, and only one case is replaced
                // per line.
                if ( 0 <= line.indexOf( 'D' ) )
                    line = line.replaceAll( "D", "E" ); // Fortran-style exponent
                else if ( 0 <= line.indexOf( 'd' ) )
                    line = line.replaceAll( "d", "E" ); // Lower-case Fortran-style exponent
                StringTokenizer st = new StringTokenizer( line );
                while ( st.hasMoreTokens() ) {
                    // A parse failure or an overflow of the array is caught below and produces an
                    // empty array, which processRBlock reports as a block error.
                    Double dval = Double.parseDouble( st.nextToken() );
                    array[cnt++] = dval;
                }
                if ( cnt == n )
                    break;
            }
        }
        catch ( Exception ex ) {
            return new double[0];
        }
        return array;
    }

    /**
     * Log data block error.
     * 
     * @param line
     */
    private void dataBlockError( String line ) {
        // Logs the failure and nothing else; the caller returns null and reading carries on.
        String blockName = getBlockName( line );
        String msg = "Error encountered while reading data at '" + blockName + "'. " + "This data block will be skipped.";
        m_log.error( msg );
    }

    /**
     * Log data size error.
     * 
     * @param nitems
     * @param line
     */
    private void dataSizeError( int nitems, String line ) {
        // The message shows the expected size next to the declared size read again from the same
        // record header.
        String blockName = getBlockName( line );
        String msg = "The data size of '" + blockName + "' should be " + nitems + " instead of " + getNumOfItems( line ) + ". "
                        + "This data block will be skipped.";
        m_log.error( msg );
    }

    /**
     * Get MESP point charge from output file
     * 
     * @param fchkPath
     * @return
     */
    private double[] getMESPChargeFromOutputFile( String fchkPath ) throws Exception {
        // The log file is looked for next to the FCHK file, with the text after the last dot
        // replaced by "log", so "calc.fchk" leads to "calc.log".
        File fchkFile = new File( fchkPath );
        String output = fchkFile.getName();

        int pos = output.lastIndexOf( "." );
        // A name with no dot, or whose only dot is its first character, is skipped and null is
        // returned.
        if ( 0 < pos ) {
            output = output.substring( 0, pos + 1 ) + "log";
            File outputFile = new File( fchkFile.getParent(), output );
            if ( outputFile.exists() ) {
                double[] charges = null;
                BufferedReader reader = null;
                try {
                    int natoms = 0;
                    reader = new BufferedReader( new InputStreamReader( new FileInputStream( outputFile ) ) );
                    String line;
                    while ( ( line = reader.readLine() ) != null ) {
                        // The value after the "NAtoms=" token sets how many charges are read; the
                        // last such value seen before a fitting section is the one used.
                        if ( 0 <= line.indexOf( "NAtoms" ) ) {
                            StringTokenizer st = new StringTokenizer( line );
                            while ( st.hasMoreTokens() )
                                if ( st.nextToken().equals( "NAtoms=" ) ) {
                                    natoms = Integer.parseInt( st.nextToken() );
                                    break;
                                }
                        }

                        String linex = line.toLowerCase().trim();
                        // The section header is matched after lower-casing and trimming, so case
                        // and surrounding spaces do not matter.
                        if ( linex.equals( "fitting point charges to electrostatic potential" ) ) {
                            while ( ( line = reader.readLine() ) != null ) {
                                // A line holding only "1" marks the start of the table; the next
                                // natoms lines each supply their third token as a charge, so "1 O
                                // -0.834" gives -0.834.
                                if ( line.trim().equals( "1" ) ) {
                                    charges = new double[natoms];
                                    for ( int i = 0; i < natoms; i++ ) {
                                        line = reader.readLine().trim();
                                        StringTokenizer st = new StringTokenizer( line );
                                        st.nextToken();
                                        st.nextToken();
                                        charges[i] = Double.parseDouble( st.nextToken() );
                                    }
                                    // This break leaves only the inner loop, so scanning continues
                                    // and a later fitting section replaces the charges read
                                    // earlier.
                                    break;
                                }
                            }
                        }
                    }
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                    // The exception is printed and then rethrown, so read() aborts the import
                    // rather than falling back to the Mulliken charges.
                    throw ( ex );
                }
                finally {
                    if ( reader != null ) try {
                        reader.close();
                    }
                    catch ( IOException ex ) {
                    }
                }
                // The result is null when the log has no fitting section; when natoms is 0 it is
                // an empty array, which read() ignores because its length does not match.
                return charges;
            }
        }
        return null;
    }
}

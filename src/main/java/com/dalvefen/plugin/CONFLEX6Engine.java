/*
 * Runs the CONFLEX conformer search as a compute engine. setSettings records where mechanics.set
 * and conflex6.set sit in workDir, and it must run before createInput or cleanChemicalSample read
 * those files. createInput reads the CSF molecule from the input set and turns the settings
 * keywords into one keyword line in a .ini file. It also writes a .mol file, and both files are
 * named after the CSF base name. buildCommandLine finds the executable and par directory, and
 * isLicensed reuses it as an availability probe. processOutput later merges the .sdf results into
 * the CSF and/or a map file, and picks which working files go back using flags set during
 * createInput.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MDLWriter;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.CONFLEX6SettingsDialog;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CONFLEX6Engine extends EngineWrapper
{
	private static final Logger				m_log								= LogManager.getLogger(CONFLEX6Engine.class);
	/**
	 * Set on the first createInput call, so a repeated call on the same instance writes nothing
	 * and returns null.
	 */
	private boolean							inputCreated;
	private License							m_License;
	// input file paths
	private File							csfFile, conflex6set, mechanicsset;
	/**
	 * m_fileName is the CSF name without its last extension and is the base for the .ini, .mol,
	 * .fxo and .sdf files in workDir.
	 */
	private String							m_fileName, iniFileName;
	/**
	 * Stays null when conflex6.set has no recognised outputformat value; processOutput then takes
	 * the BEST branch.
	 */
	private OutputFormat					m_iReturnCSMap;
	/**
	 * Each flag is set when a conflex6.set line starts with that suffix and is never reset, so it
	 * stays true for the life of the instance.
	 */
	private boolean							m_bOutfxo, m_bOutbso, m_bOutfxf, m_bOutbsf, m_bOutls1, m_bOutls2, m_bOutls3, m_bOutls4;

	private enum OutputFormat
	{
		BEST, ALL, SEQUENCE;
	}

	/**
	 * Starts as "6" and is overwritten by buildCommandLine or tryLocation, so getDescription
	 * reports the last detected version.
	 */
	private String							engineVersion						= "6";

	public String getName()
	{
		return "CONFLEX6";
	}

	public String getDescription()
	{
		return "CONFLEX" + engineVersion + " - Automated global minimum search, systematic and exhaustive generation of low energy conformers of a molecule of any shape, including rings; automatic and full characterization of optimum geometries, eliminating duplicates and stationary structures that are not minima.";
	}

	/**
	 * The dialog is made modal before setVisible, so setVisible blocks until it closes and
	 * wasCancelled reads the final choice.
	 */
	public boolean editSettings( String fileName, java.awt.Component parentComponent )
	{
		SettingsDialog settingsDialog = new CONFLEX6SettingsDialog( new File( fileName ) );
		settingsDialog.setModal( true );
		settingsDialog.setLocationRelativeTo( parentComponent );
		settingsDialog.setVisible( true );
		return !settingsDialog.wasCancelled();
	}

	/**
	 * Prepares the input file.
	 */
	protected String createInput() throws Exception
	{
		if ( inputCreated ) return null;
		// first, collect the input files: engine input (.csf), settings (two files)
		inputCreated = true;
		csfFile = getCSFFile();
		// The molecule is read here, before any file is written, and is later written out as the
		// .mol file.
		ChemicalSample chemSamp = MoleculeIO.createChemicalSample( csfFile.getAbsolutePath() );
		String fileName = csfFile.getName();
		// Example: "benzene.csf" gives base "benzene", so the run uses benzene.ini, benzene.mol
		// and benzene.fxo; a name without a dot reaches the RuntimeException at the end.
		int point = fileName.lastIndexOf( "." );
		iniFileName = null;
		if ( point != -1 ) // no real file extension shall cause exception
		{
			m_fileName = fileName.substring( 0, point );
			// The log descriptor watches the .fxo file that CONFLEX writes for this base name.
			setLogFileDescriptor( new CONFLEX6LogDescriptor( new File( workDir, m_fileName + ".fxo" ) ) ); // log
			iniFileName = m_fileName + ".ini";

			// now, scan settings files, and collect the useful ini-file parameters
			// parameters are
			// Keyword MM forcefield type forcefield
			// Keyword OPT optimization conflex
			// Keyword MAXITR maximum number of iterations maxitr_cg, maxitr_sd and maxitr_nr
			// Keyword PRECHK precheck
			// Keyword FLIP and Keyword NOFLIP check for ring flipping [NOFLIP -- don't check ring flipping] flip
			// Keyword FLAP, Keyword NOFLAP, Keyword SORT, Keyword NOSORT check for molecular flapping [NOFLAP -- don't check molecular flapping], flap, rotation
			// Keyword SEL energy/ Keyword SEARCH boltz search limit
			// Keyword TIME search time time unit timelimit units

			// configure CONFLEX from settings
			File iniFile = new File( workDir, iniFileName );

			try
			{
				BufferedReader mecReader = null;
				BufferedReader cfx6Reader = null;
				String line = null;
				String writerLine = null;
				// Defaults apply when the settings are silent, which gives "CONFLEX MMFF94S
				// OPT=NEWTON MAXITR_NR=3000 NOFLIP NOFLAP NOSORT TIME=259200.00S ".
				String forcefield = "MMFF94S ";
				String minimization = "OPT=NEWTON ";
				String maxitrvalue = "3000";
				String maxitr = "MAXITR_NR=";
				String convergenceValue = "0.0";
				String prechk = null;
				String flip = "NOFLIP ";
				String flap = "NOFLAP ";
				String rotation = "NOSORT ";
				String srhlimit = null;
				String srhlimitValue = "10.0";
				String srhunits = "ENERGY ";
				String timelimit = "TIME=259200.00"; // 3 days
				String timeunits = "S ";
				String solventeffect = null;

				BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( iniFile ) ) );
				try
				{
					// configure from Mechanics.set
					mecReader = new BufferedReader( new InputStreamReader( new FileInputStream( mechanicsset ) ) );
					while ( (line = mecReader.readLine()) != null )
					{
						// Lower-casing makes all keyword and value tests case-insensitive.
						line = line.trim().toLowerCase();
						if ( line.startsWith( "force_field" ) )
						{
							// emm2 is tested before mm2 because "emm2" also ends with "mm2"; any
							// other value keeps MMFF94S.
							if ( line.endsWith( "emm2" ) ) forcefield = "EMM2 ";
							else if ( line.endsWith( "mm2" ) )
								forcefield = "MM2 ";
							else if ( line.endsWith( "mm3" ) )
								forcefield = "MM3 ";
							else if ( line.endsWith( "mmff" ) ) forcefield = "MMFF ";
						}

						if ( line.startsWith( "minimization" ) )
						{
							if ( line.endsWith( "conjugate_gradient" ) )
								minimization = "OPT=CONGRD ";
							else if ( line.endsWith( "steepest_descent" ) )
								minimization = "OPT=STEEPD ";
						}

						if ( line.startsWith( "iter_limit" ) )
						{
							// Offset 11 skips "iter_limit" and one separator, so "iter_limit 500"
							// gives "500".
							maxitrvalue = line.substring( 11, line.trim().length() );
							maxitrvalue = maxitrvalue.trim();
						}

						if ( line.startsWith( "convergence" ) )
						{
							convergenceValue = line.substring( 12, line.trim().length() );
							convergenceValue = convergenceValue.trim();
						}
					}

					// Customizing the INI file
					writerLine = "CONFLEX " + forcefield + minimization;

					if ( maxitrvalue != null )
					{
						// The iteration keyword follows the minimizer, so conjugate_gradient with
						// limit 500 adds "OPT=CONGRD MAXITR_CG=500 ".
						if ( minimization.startsWith( "OPT=CONGRD" ) )
							maxitr = "MAXITR_CG=";
						else if ( minimization.startsWith( "OPT=STEEPD" ) ) maxitr = "MAXITR_SD=";

						writerLine = writerLine + maxitr + maxitrvalue + " ";

					}

					// configure from CONFLEX6.set
					cfx6Reader = new BufferedReader( new InputStreamReader( new FileInputStream( conflex6set ) ) );
					while ( (line = cfx6Reader.readLine()) != null )
					{
						line = line.trim().toLowerCase();

						// Only the start of the line is tested, so any line beginning with flip,
						// flap or rotation switches that option on whatever follows; precheck
						// needs the value 1.
						if ( line.trim().startsWith( "precheck 1" ) ) prechk = "PRECHK ";
						if ( line.trim().startsWith( "flip" ) ) flip = "FLIP ";
						if ( line.trim().startsWith( "flap" ) ) flap = "FLAP ";
						if ( line.trim().startsWith( "rotation" ) ) rotation = "SORT ";

						// The trailing space keeps this from matching "searchlimitunits";
						// "searchlimit 5.0" gives "SEL=5.0D0 ".
						if ( line.startsWith( "searchlimit " ) )
						{
							srhlimitValue = line.substring( 12 );
							srhlimitValue = srhlimitValue.replaceAll( "\t", "" ).trim();
							srhlimit = "SEL=" + srhlimitValue + "D0 ";
						}
						// A unit ending in "%" switches the search keyword to BOLTZ; otherwise
						// ENERGY is kept.
						if ( line.startsWith( "searchlimitunits" ) && line.endsWith( "%" ) )
						{
							srhunits = "SEARCH=BOLTZ ";
						}
						// As with searchlimit, the space separates this from "timelimitunits";
						// "timelimit 2" with units "hours" later yields "TIME=2H ".
						if ( line.startsWith( "timelimit " ) )
						{
							String tl = line.substring( 10 );
							tl = tl.replaceAll( "\t", "" ).trim();
							timelimit = "TIME=" + tl;
						}
						// Offset 15 skips "timelimitunits" and its separator; an unknown unit
						// keeps the previous value, "S " by default.
						if ( line.startsWith( "timelimitunits" ) )
						{
							String tu = line.substring( 15 );
							tu = tu.replaceAll( "\t", "" ).trim();

							if ( tu.equalsIgnoreCase( "days" ) )
								timeunits = "D ";
							else if ( tu.equalsIgnoreCase( "minutes" ) )
								timeunits = "M ";
							else if ( tu.equalsIgnoreCase( "hours" ) )
								timeunits = "H ";
							else if ( tu.equalsIgnoreCase( "seconds" ) ) timeunits = "S ";
						}
						// Only water and octanol add a GB/SA solvent keyword; any other value adds
						// none.
						if ( line.startsWith( "solventtype" ) )
						{
							String st = line.substring( 12 );
							st = st.replaceAll( "\t", "" ).trim();

							if ( st.equalsIgnoreCase( "water" ) )
								solventeffect = "GB/SA GBSA_SOLVENT=WATER ";
							else if ( st.equalsIgnoreCase( "octanol" ) ) solventeffect = "GB/SA GBSA_SOLVENT=OCTANOL ";
						}
						// This sets the field read by processOutput; an unknown value leaves it
						// unchanged.
						if ( line.startsWith( "outputformat" ) )
						{
							String r = line.substring( 13 );
							r = r.replaceAll( "\t", "" ).trim();

							if ( r.equalsIgnoreCase( "best" ) )
								m_iReturnCSMap = OutputFormat.BEST;
							else if ( r.equalsIgnoreCase( "sequence" ) )
								m_iReturnCSMap = OutputFormat.SEQUENCE;
							else if ( r.equalsIgnoreCase( "all" ) ) m_iReturnCSMap = OutputFormat.ALL;
						}

						// boolean additional output
						if ( line.startsWith( "fxo" ) ) m_bOutfxo = true;
						if ( line.startsWith( "bso" ) ) m_bOutbso = true;
						if ( line.startsWith( "fxf" ) ) m_bOutfxf = true;
						if ( line.startsWith( "bsf" ) ) m_bOutbsf = true;
						if ( line.startsWith( "ls1" ) ) m_bOutls1 = true;
						if ( line.startsWith( "ls2" ) ) m_bOutls2 = true;
						if ( line.startsWith( "ls3" ) ) m_bOutls3 = true;
						if ( line.startsWith( "ls4" ) ) m_bOutls4 = true;

					}

					// put the content into writerLine and .ini file
					if ( prechk != null )
						writerLine = writerLine + prechk;
					// Keywords appear in the .ini line in the order of this concatenation.
					writerLine = writerLine + flip + flap + rotation;

					// srhunits is never null here, so the search-unit keyword is written only
					// together with a searchlimit line.
					if ( srhlimit != null && srhunits != null )
						writerLine = writerLine + srhlimit + srhunits;
					if ( timelimit != null && timeunits != null )
						writerLine = writerLine + timelimit + timeunits;
					if ( solventeffect != null ) writerLine = writerLine + solventeffect;

					// write to .ini file
					writer.write( writerLine );
				}
				catch ( IOException ex )
				{
					// Rethrown to the outer catch, which logs the ini path.
					throw ex;
				}
				finally
				{
					// The writer is closed first so the keyword line is flushed; errors while
					// closing are ignored.
					if ( writer != null ) try
					{
						writer.close();
					}
					catch ( Exception ex )
					{
					}
					if ( mecReader != null ) try
					{
						mecReader.close();
					}
					catch ( Exception ex )
					{
					}
					if ( cfx6Reader != null ) try
					{
						cfx6Reader.close();
					}
					catch ( Exception ex )
					{
					}
				}
			}
			catch ( Exception ex )
			{
				// createInput fails here, so no .mol file is written for this run.
				m_log.error( "Failed to create ini file " + iniFile, ex );
				throw ex;
			}
			// and, we have .ini file, wait - .mol file, too...
			File molFile = new File( workDir, m_fileName + ".mol" );

			FileOutputStream os = null;

			try
			{
				// Any failure writing the .mol file is swallowed, so the base name is still
				// returned even if the file is missing or partial.
				os = new FileOutputStream( molFile );
				com.dalvefen.dataio.MDLWriter writer = new com.dalvefen.dataio.MDLWriter();
				writer.CACheToMol( chemSamp, os, 0 );
			}
			catch ( Exception ex )
			{
			}
			finally
			{
				if ( os != null ) try
				{
					os.close();
				}
				catch ( Exception ex )
				{
				}
			}

			return m_fileName;
		}
		else throw new RuntimeException( "Illegal input file name: " + fileName );
	}// createInput()

	/**
	 * Rereads conflex6.set on its own and stops at the first outputformat line. It returns null
	 * when there is none or reading fails. An unknown word makes valueOf throw
	 * IllegalArgumentException, which is not caught here.
	 */
	private OutputFormat getOutputFormat()
	{
		String line = null;
		OutputFormat outputFormat = null;
		try ( BufferedReader cfx6Reader = new BufferedReader( new InputStreamReader( new FileInputStream( conflex6set ) ) ); )
		{
			while ( (line = cfx6Reader.readLine()) != null )
			{
				line = line.trim().toLowerCase();

				if ( line.startsWith( "outputformat" ) )
				{
					String r = line.substring( 13 );
					r = r.replaceAll( "\t", "" ).trim();
					outputFormat = OutputFormat.valueOf( r.toUpperCase() );
					break;
				}
			}
		}
		catch ( IOException ioe )
		{
			m_log.error( "Failed to scan settings file for outputformat", ioe );
		}
		return outputFormat;
	}

	protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput( int exitCode ) throws Exception
	{
		m_log.debug( "postprocess" );
		// transfer the sdf results into the csf and/or the map file
		CONFLEXMapFileGenerator mapGenerator = new CONFLEXMapFileGenerator();

		String name = m_fileName;
		// the sdf file serves as the marker of available results
		File sdffile = new File( workDir, name + ".sdf" );
		// Without the .sdf nothing is merged, but the file selection below still runs.
		if ( sdffile.exists() )
		{
			File mapFile = new File( workDir, "seqsrch.asb" );
			// The CSF is read again from disk rather than reusing the sample loaded in
			// createInput.
			ChemicalSample cs = MoleculeIO.createChemicalSample( csfFile.getAbsolutePath() );
			DataDictionary dataDictionary = DataDictionary.getInstance();
			CONFLEXMapFileGenerator.Dependent[] dependents = mapGenerator.makeDependents( cs );
			ArrayList<CONFLEXMapFileGenerator.FrameData> frameData = mapGenerator.readSdf( sdffile, dependents );
			// Calculation history is updated even when the sdf gave no frames.
			mapGenerator.updateCalcHistory( cs, frameData, dataDictionary );
			if ( 0 < frameData.size() )
			{
				CONFLEXMapFileGenerator.FrameData fd = frameData.get( 0 );
				// SEQUENCE writes only the map, ALL updates the CSF with the first frame and
				// writes the map, and any other value, including null, updates only the CSF.
				if ( m_iReturnCSMap == OutputFormat.SEQUENCE )
					mapGenerator.writeMap( mapFile, cs, dependents, frameData, dataDictionary );
				else if ( m_iReturnCSMap == OutputFormat.ALL )
				{
					mapGenerator.updateCSF( csfFile, cs, fd );
					mapGenerator.writeMap( mapFile, cs, dependents, frameData, dataDictionary );
				}
				else
				// BEST
				mapGenerator.updateCSF( csfFile, cs, fd );
			}
		}

		String[] items = workDir.list();
		// keys are files, values are transfer flags
		HashMap<File, com.dalvefen.iplugin.IComputeEngine.TransferrableFiles> outputFiles = new HashMap<File, com.dalvefen.iplugin.IComputeEngine.TransferrableFiles>();
		// Files are chosen by name suffix without a dot; csf and seqsrch.asb are always returned,
		// and the other suffixes only when their flag was set from conflex6.set.
		for ( int i = 0; i < items.length; i++ )
		{
			File f = new File( workDir, items[ i ] );
			if ( f.isFile() )
			{
				// process only output files
				if ( f.getName().endsWith( "fxo" ) )
				{
					if ( m_bOutfxo ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "bso" ) )
				{
					if ( m_bOutbso ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "fxf" ) )
				{
					if ( m_bOutfxf ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "bsf" ) )
				{
					if ( m_bOutbsf ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "csf" ) )
				{
					outputFiles.put( f, IComputeEngine.TransferrableFiles.CSF );
				}
				else if ( f.getName().endsWith( "seqsrch.asb" ) )
				{
					outputFiles.put( f, IComputeEngine.TransferrableFiles.MAPFILE );
				}
				else if ( f.getName().endsWith( "ls1" ) )
				{
					if ( m_bOutls1 ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "ls2" ) )
				{
					if ( m_bOutls2 ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "ls3" ) )
				{
					if ( m_bOutls3 ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
				else if ( f.getName().endsWith( "ls4" ) )
				{
					if ( m_bOutls4 ) outputFiles.put( f, IComputeEngine.TransferrableFiles.CUSTOM );
				}
			}
		}

		return outputFiles;
	}

	/**
	 * Returns the first entry marked CSF met while iterating inputSet, or null if there is none.
	 */
	private File getCSFFile()
	{
		for ( Iterator<Map.Entry<File, com.dalvefen.iplugin.IComputeEngine.TransferrableFiles>> i = inputSet.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry<File, com.dalvefen.iplugin.IComputeEngine.TransferrableFiles> me = i.next();
			if ( me.getValue().equals( IComputeEngine.TransferrableFiles.CSF ) ) return me.getKey();
		}
		return null;
	}

	@Override
	public void setSettings( String fileName )
	{
		// The names match case-insensitively and resolve in workDir; any other name is only passed
		// on to the superclass.
		if ( fileName.equalsIgnoreCase( "mechanics.set" ) )
			mechanicsset = new File( workDir, fileName );
		else if ( fileName.equalsIgnoreCase( "conflex6.set" ) ) conflex6set = new File( workDir, fileName );
		super.setSettings( fileName );
	}

	/**
	 * Expects a bin directory next to the par directory holding exactly one file named flex*.exe.
	 * It then appends executable, "-par", par directory and input name. Example: "flex7a.exe" has
	 * '7' at index 4, so the version becomes "7"; "flex620.exe" has none, so it becomes "6".
	 */
	private void tryLocation( List<String> items, String conflexParDirName, String inputName ) throws IOException
	{
		File conflexParDir = new File( conflexParDirName );
		if ( !conflexParDir.exists() ) throw new IOException( "Directory '" + conflexParDirName + "' is not available." );
		File conflexBinDir = new File( conflexParDir.getParentFile(), "bin" );
		if ( !conflexBinDir.exists() ) throw new IOException( "Expected binary directory '" + conflexBinDir + "' is not available." );
		File[] execs = conflexBinDir.listFiles( new FileFilter()
		{
			@Override
			public boolean accept( File pathname )
			{
				if ( pathname.isFile() && pathname.getName().startsWith( "flex" ) && pathname.getName().endsWith( ".exe" ) ) return true;
				return false;
			}
		} );
		if ( execs == null || execs.length != 1 ) throw new IOException( "Confusing content of '" + conflexBinDir + "', cannot identify conflex executable." );
		engineVersion = execs[ 0 ].getName().indexOf( '7' ) > 0 ? "7" : "6";
		items.add( execs[ 0 ].getAbsolutePath() );
		items.add( "-par" );
		items.add( conflexParDirName );
		items.add( inputName );
	}

	protected List<String> buildCommandLine( String inputFileName, Map<String, String> environmentalVariables ) throws IOException
	{
		List<String> items = new ArrayList<String>();
		// the par directory comes from CONFLEX6_PAR, CONFLEX7_PAR or a default location
		String conflex6ParDirName = System.getenv( "CONFLEX6_PAR" );
		String conflex7ParDirName = System.getenv( "CONFLEX7_PAR" );
		File defaultConflexParDirWindows = new File( "C:\\CONFLEX\\par" );
		File defaultConflexParDirLinux = new File( "/usr/local/conflex/par" );
		if ( conflex6ParDirName != null && conflex6ParDirName.length() > 0 )
		{
			File conflexParDir = new File( conflex6ParDirName );
			if ( !conflexParDir.exists() )
				throw new IOException( "Directory '" + conflex6ParDirName + "' is not available." );
			// This branch uses the fixed program name "flex620" and does not inspect a bin
			// directory.
			items.add( "flex620" );
			items.add( "-par" );
			items.add( conflex6ParDirName );
			items.add( inputFileName );
			engineVersion = "6";
		}
		else if ( conflex7ParDirName != null && conflex7ParDirName.length() > 0 )
		{
			tryLocation( items, conflex7ParDirName, inputFileName );
			// Forces "7" even if tryLocation detected another version from the executable name.
			engineVersion = "7";
		}
		else if ( defaultConflexParDirWindows.exists() )
			tryLocation( items, defaultConflexParDirWindows.getAbsolutePath(), inputFileName );
		else if ( defaultConflexParDirLinux.exists() ) tryLocation( items, defaultConflexParDirLinux.getAbsolutePath(), inputFileName );

		// An empty list means no location applied; tryLocation problems have already thrown with
		// their own message.
		if ( items.size() == 0 ) throw new IOException( "Environment variable 'CONFLEX6_PAR' or 'CONFLEX7_PAR' is not defined, default locations C:\\CONFLEX or /usr/local/conflex not present." );
		return items;
	}

	public boolean isLicensed( boolean server )
	{
		try
		{
			// The command line is built only as a probe that CONFLEX is installed, and it also
			// updates engineVersion as a side effect.
			buildCommandLine( "doesn not matter", new HashMap<>() );
			if ( m_License == null )
			{
				// The license object is fetched once and cached for later calls.
				m_License = PluginLicense.getInstance( License.Feature.CONFLEX6_IF, false );
			}
		}
		catch ( IOException ioe )
		{
			m_log.info( "Disabling CONFLEX6/7 plugin: " + ioe.getMessage() );
			return false;
		}
		catch ( RuntimeException rte )
		{
			// Any runtime failure while probing or licensing reports the plugin as unlicensed.
			return false;
		}
		return m_License.isFeatureLicensed( License.Feature.CONFLEX6_IF );
	}

	public void cleanChemicalSample() throws IOException
	{
		OutputFormat outputFormat = getOutputFormat();
		// Results are kept for SEQUENCE; any other format, including none found, clears them.
		if ( outputFormat == OutputFormat.SEQUENCE ) return;
		message( IComputeEngine.MessageChannel.DETAILS, "Removing previously calculated data" );
		for ( File file : inputSet.keySet() )
		{
			// Only CSF inputs are cleared, and each is rewritten in place.
			if ( inputSet.get( file ) != IComputeEngine.TransferrableFiles.CSF ) continue;
			String inputFilePath = file.getAbsolutePath();
			ChemicalSample cs = MoleculeIO.createChemicalSample( inputFilePath );
			ChemicalSampleUtil.clearCalculationResults( cs );
			MoleculeIO.write( cs, inputFilePath );
		}
	}
}

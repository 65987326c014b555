package com.dalvefen.dataio.lammps;

import com.dalvefen.dataio.LAMMPSbdl2ldt;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.EngineWrapper;
import com.dalvefen.plugin.PluginManager;
import com.scigress.CACheFileType;
import com.scigress.KnownProcedures;
import com.scigress.ResourceManager;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DistributeMDCharge;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.LAMMPSConditions;
import com.scigress.chemicalsample.LAMMPSPotential;
import com.scigress.chemicalsample.LAMMPSRestart;
import com.scigress.install.KnownEngines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that build and collect the LAMMPS input files stored next to a chemical sample
 * file.
 */
public class CreateLAMMPSInputUtil
{
private static final Logger log = LogManager.getLogger(CreateLAMMPSInputUtil.class);
/**
 * Gets stored potential or throws exception 
 * @param csFile
 * @return
 * @throws IOException
 */
public static LAMMPSPotential getPotential(File csFile)
throws IOException
{
	LAMMPSPotential potential = null;
	File potentialFile = Util.getAssociatedFile(csFile, CACheFileType.LAMMPS_LPO.getDotSuffix());
	// The potential is required. Unlike the conditions, no default is created when its file is
	// absent.
	if (!potentialFile.exists()) {
		throw new IOException(ResourceManager.getString("PROCEDURE_LAMMPS_POT_MISSING"));
	}
	try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(potentialFile))) {
		Object o = ois.readObject();
		potential = (LAMMPSPotential)o;
	}	
	catch(ClassNotFoundException cnfe)
	{
		log.error("It really happened???",cnfe);
	}
	return potential;
}
/**
 * Gets stored LAMMPSConditions or default
 * @param csFile
 * @return
 * @throws IOException
 */
public static LAMMPSConditions getConditions(File csFile)
	throws IOException
{
	LAMMPSConditions cond = null;
	File conditionsFile = Util.getAssociatedFile(csFile, CACheFileType.LAMMPS_LCO.getDotSuffix());
	if (!conditionsFile.exists()) {
		// With no stored conditions file, default conditions are used instead of failing.
		cond = new LAMMPSConditions();
	}
	else {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(conditionsFile))) {
			Object o = ois.readObject();
			cond = (LAMMPSConditions)o;
		}
		catch(ClassNotFoundException cnfe)
		{
			log.error("It really happened???",cnfe);
		}
	}
	return cond;
}
/**
 * Gets name of restart file, can be null 
 * @param csFile csFile
 * @return
 * @throws IOException
 */
public static String getRestartFileName(File csFile)
	throws IOException
{
	String rstFileName = null;
	File lrsFile = Util.getAssociatedFile(csFile, CACheFileType.LAMMPS_RESTART.getDotSuffix());
	// Starts from a default restart object, so a missing file still yields whatever name the
	// default holds.
	LAMMPSRestart lrestart = new LAMMPSRestart();
	if (lrsFile.exists()) {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(lrsFile))) {
			Object o = ois.readObject();
			lrestart = (LAMMPSRestart)o;
		}
		catch(ClassNotFoundException cnfe)
		{
			log.error("It really happened???",cnfe);
		}
	}
	rstFileName = lrestart.getRestartFileName();
	return rstFileName;
}
/**
 * Gets restart file from the IO folder
 * @param csFile csFile
 * @param rstFileName restart file name, can be null
 * @return File in the IO folder, possibly non-existent, or null if rstFileName is null
 */
public static File getRestartFile(File csFile, String rstFileName)
{
	File rstFile = null;
	if (rstFileName != null) {
		File ioFolder = Util.getIODir(csFile, true);
		rstFile = new File(ioFolder, rstFileName);
	}
	return rstFile;
}
/**
 * Gets name of restart file from linFile (lmpInput) or null
 * @param linFile linFile
 * @return
 * @throws IOException
 */
public static String getRestartFileNameFromLin(File linFile) throws IOException {
	String restartFileName = null;
	BufferedReader br = null;
	try {
		br = new BufferedReader(new FileReader(linFile));
		String line = null;
		while ((line = br.readLine()) != null) {
			// only the first read_restart command is used
			if (line.startsWith("read_restart")) {
				// Takes everything after the first space and trims it, then strips one pair of
				// surrounding quotes; for example read_restart "run 1.rst" gives run 1.rst.
				restartFileName = line.substring(line.indexOf(' ')).trim();
				if ((restartFileName.startsWith("\"")) && (restartFileName.endsWith("\""))) {
					restartFileName = restartFileName.substring(1, restartFileName.length() - 1);
				}
				break;
			}
		}
	}
	finally {
		if (br != null) {
			br.close();
		}
	}
	return restartFileName;
}
/**
 * Groups atoms/groups, sets atom charges distributed over MD charges for entire chem sample.
 * @param chemSample chem sample to modify
 * @throws IOException - if CS cannot be groupped or charges distributed, may also auto fix CS charges - may leave it in dirty state
 * @return true if CS has been modified.
 */
public static boolean groupAtoms(ChemicalSample chemSample)
	throws IOException
{
	log.info("Groupping atoms");
	Groupper groupper = new Groupper(chemSample);
	boolean success = groupper.groupAtoms();
	boolean csModified = groupper.isCSModified();
	// The compound assignment always calls setMDCharge, even when grouping already changed the
	// sample. It runs before the success check, so a failed grouping can still leave the sample
	// modified.
	csModified |= chemSample.getAtomsTable().setMDCharge();
	if (!success) {
		throw new IOException(ResourceManager.getString("PROCEDURE_LAMMPS_GROUPPING_FAILED"));
	}
	// Read before distribution so the warning can show the total both before and after.
	double totalChargeBefore = chemSample.getAtomsTable().getMDCharge();
	DistributeMDCharge chargeUtil = new DistributeMDCharge(chemSample);

	DistributeMDCharge.Status status = chargeUtil.getStatus();
	// Only the two FIX statuses change charges. Any status other than these and
	// TOT_CHARGE_TOO_HIGH leaves the sample as it is.
	if ((status == DistributeMDCharge.Status.FIX_QUIET) || (status == DistributeMDCharge.Status.FIX_WARN)) {
		chargeUtil.distribute();
		csModified = true;
		double totalChargeAfter = chemSample.getAtomsTable().getMDCharge();
		if (status == DistributeMDCharge.Status.FIX_WARN) {
			log.warn(String.format("Total charge %.6f distributed with %.6f leftover", totalChargeBefore, totalChargeAfter));
		}
	}
	else if (status == DistributeMDCharge.Status.TOT_CHARGE_TOO_HIGH) {
		log.warn(String.format("Total charge %.6f too high!", totalChargeBefore));
		throw new IOException(chargeUtil.getError());
	}
	if (csModified) {
		chemSample.setIsModified( true);
	}

	return csModified;
}
/**
 * Creates or updates lin+ldt files
 * @param calcType calcType
 * @param csFile csFile
 * @param chemSample chemSample
 * @param forceRecreate forceRecreate
 * @return list of input files
 * @throws IOException
 */
public static List<File> createInputFiles(KnownProcedures.LAMMPS calcType, File csFile, ChemicalSample chemSample, boolean forceRecreate) throws IOException 
{
	File ldtFile = Util.getAssociatedFile(csFile, calcType.getFullSuffix(CACheFileType.LAMMPS_LDT));
	File linFile = Util.getAssociatedFile(csFile, calcType.getFullSuffix(CACheFileType.LAMMPS_LIN));
	ArrayList<File> inputFiles = new ArrayList<File>();
	inputFiles.add(linFile);
	inputFiles.add(ldtFile);
	// Existing lin and ldt files are reused unless one is missing or a recreate is forced; when
	// they are reused, the sample is not grouped either.
	boolean missingInput = (!ldtFile.exists()) || (!linFile.exists());
	if (missingInput || forceRecreate) {		
		LAMMPSPotential potential = getPotential(csFile);
		LAMMPSConditions cond = getConditions(csFile);
		String rstFileName = getRestartFileName(csFile);
		boolean modified = groupAtoms(chemSample);
		// Once grouping has changed the sample, a potential carrying UFF content no longer matches
		// it, so generation stops before any file is written.
		if ((modified) && (potential.getUFFInContent() != null)) {
			throw new IOException(ResourceManager.getResource("PROCEDURE_LAMMPS_UFF_OUTDATED"));
		}		
		LAMMPSbdl2ldt bdl2ldt = new LAMMPSbdl2ldt(ldtFile);
		// Only GENERAL_MD receives the restart file name; minimization input is written without
		// it.
		if (calcType == KnownProcedures.LAMMPS.GENERAL_MD) {
			bdl2ldt.createFullLAMMPSInput(chemSample, cond, potential, rstFileName); 
		}
		else if (calcType == KnownProcedures.LAMMPS.MINIMIZE) {
			bdl2ldt.createMinimizeInput(chemSample, cond, potential);  
		}
		// The writer reports failures through this message rather than by throwing, so it has to
		// be checked here.
		String errorMessage = bdl2ldt.getErrorMessage();
		if (errorMessage != null)
		{
			throw new IOException(errorMessage);
		}
	}
	//we generate lin file + need to pull in lmp_control_* file as well
	boolean addControlFile = false;
	// The lin file is scanned even when it was not regenerated, so any lin file that names the
	// control file pulls it in.
	try (BufferedReader br = new BufferedReader(new FileReader(linFile))) {
		String line = null;
		while ((line = br.readLine()) != null) {
			if (line.contains("lmp_control_sg"))  {
				addControlFile = true;
				break;
			}
		}
	}
	
	//we generate lin file + need to pull in lmp_control_* file as well
	File controlFile = new File(Util.getIODir(csFile, true), "lmp_control_sg");
	// An existing control file in the IO folder is kept unless a recreate is forced.
	if (addControlFile && ((!controlFile.exists()) || (forceRecreate))) {		
		IComputeEngine lammpsEngine = PluginManager.getInstance().getEngine(KnownEngines.LAMMPS);
		if (lammpsEngine == null) {
			throw new IOException("Missing " + KnownEngines.LAMMPS.getName() + " engine");
		}
		// The engine must be an EngineWrapper; any other implementation makes this cast throw
		// ClassCastException.
		File controlTemplate = new File(((EngineWrapper)(Object)lammpsEngine).getPluginDirectory(), "lmp_control_sg");
		FileUtils.copyFile(controlTemplate, controlFile);
	}
	if ((addControlFile) && (controlFile.exists())) {
		inputFiles.add(controlFile);
	}
	return inputFiles;	
}
/**
 * Copies the LAMMPS input files into the given folder
 * @param calcType calcType
 * @param csFile underlying cs file (can be sub/dup file)
 * @param rstFile rstFile (can be null)
 * @param tmpFolder tmpFolder where to copy files
 * @throws IOException
 */
public static void copyToFolder(KnownProcedures.LAMMPS calcType, File csFile, File rstFile, File tmpFolder)
	throws IOException
{
	//1a) linFile
	File linFile = Util.getAssociatedFile(csFile, calcType.getFullSuffix(CACheFileType.LAMMPS_LIN));
	// Copying a missing source throws, so the lin, ldt, lme and lpo files must all exist before
	// this is called.
	FileUtils.copyFileToDirectory(linFile, tmpFolder);
	
	//1b) ldtFile
	File ldtFile = Util.getAssociatedFile(csFile, calcType.getFullSuffix(CACheFileType.LAMMPS_LDT));
	FileUtils.copyFileToDirectory(ldtFile, tmpFolder);
	
	//1c) lmeFile
	File lmeFile = Util.getAssociatedFile(csFile, calcType.getFullSuffix(CACheFileType.LAMMPS_LME));
	FileUtils.copyFileToDirectory(lmeFile , tmpFolder);
	
	//1d) lpo
	File potentialFile = Util.getAssociatedFile(csFile, CACheFileType.LAMMPS_LPO.getDotSuffix());
	FileUtils.copyFileToDirectory(potentialFile, tmpFolder);

	//1e) control
	File controlFile = new File(Util.getIODir(csFile, true), "lmp_control_sg");
	// Copied whenever present, whether or not the lin file refers to it.
	if (controlFile.exists()) {
		FileUtils.copyFileToDirectory(controlFile, tmpFolder);
	}

	//1f restart file
	if ((rstFile != null) && (calcType == KnownProcedures.LAMMPS.GENERAL_MD)) {
		FileUtils.copyFileToDirectory(rstFile, tmpFolder);
	}
}
}

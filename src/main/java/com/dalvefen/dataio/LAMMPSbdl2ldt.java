/*
 * Builds LAMMPS input files from a chemical sample and converts engine output back into SIM files.
 * Each create method writes the sample to a temporary BDL file and calls convertBdl2Ldt, which
 * reads it into a fresh MasDbMolCrystal and writes the data file and the LME geometry summary. It
 * then selects the run type and potential on a lazily built LammpsDataScript, and writeScript
 * emits the .lin script. The data script is bound to the data manager from the latest conversion,
 * so the setters only take effect correctly after a successful conversion. Failures are not thrown
 * but recorded as a message that getErrorMessage returns.
 */
package com.dalvefen.dataio;

import com.dalvefen.dataio.BDLWriter.SpecialCases;
import com.dalvefen.dataio.bdl2ldt.FileStream;
import com.dalvefen.dataio.bdl2ldt.FileStreamException;
import com.dalvefen.dataio.bdl2ldt.LammpsDataManager;
import com.dalvefen.dataio.bdl2ldt.LammpsDataScript;
import com.dalvefen.dataio.bdl2ldt.LammpsDataScript.CALC_TYPE;
import com.dalvefen.dataio.bdl2ldt.MasDbMolCrystal;
import com.dalvefen.dataio.bdl2ldt.MasDbSim;
import com.scigress.CACheFileType;
import com.scigress.KnownProcedures.QECalcType;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.LAMMPSConditions;
import com.scigress.chemicalsample.LAMMPSConditions.Ensamble;
import com.scigress.chemicalsample.LAMMPSConditions.Periodicity;
import com.scigress.chemicalsample.LAMMPSConditions.UnitType;
import com.scigress.chemicalsample.LAMMPSPotential;
import com.scigress.chemicalsample.LAMMPSPotential.External;
import com.scigress.chemicalsample.LAMMPSPotential.Type;
import com.scigress.chemicalsample.MEMDConditions;
import com.scigress.chemicalsample.MEMDConditionsPart;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.kg.KGData;
import com.scigress.install.KnownEngines;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LAMMPSbdl2ldt {
	private static final Logger logger = LogManager.getLogger(LAMMPSWriter.class);

	/**
	 * Target data file; the constructor derives m_ldtFileName, m_fileTitle and m_dir from it, and
	 * all stay null when the no-argument constructor is used.
	 */
	private File m_ldtFile;
	/**
	 * The pot_type.csv under the engine plugin's Potentials folder, passed to setPotentialCsv for
	 * INTERNAL_LAMMPS potentials.
	 */
	private File lammpsPotentialsFile;
	private String m_fileTitle;
	private String m_dir;
	private String m_ldtFileName;	
	/**
	 * Per-conversion state: replaced by beginLammpsInputData and cleared by endLammpsInputData.
	 */
	private MasDbMolCrystal m_molCrystal;
	/**
	 * Produced by writeLammpsData during conversion; it is handed to the data script on its first
	 * construction.
	 */
	private LammpsDataManager m_lammpsDataManager;
	private LammpsDataScript m_lammpsDataScript;
	/**
	 * Run conditions read by writeScript; the create methods either fill the instance made by
	 * beginLammpsInputData or replace it with the caller's.
	 */
	private LAMMPSConditions conditions;
	
	/**
	 * Set by the create and convert methods on failure; success paths never assign it.
	 */
	private String errorMessage;


	/** Indicate status of BDL to LDT conversion. */
	private enum BDLConversionStatus {
		/**
		 * The int argument is not stored; only the message is kept, for getErrorMessage.
		 */
		SUCCESS("success", 0),
		BDL_OPEN_ERROR("BDL open error", 1),
		LDT_OPEN_ERROR("LDT open error", 2),
		BDL_READ_ERROR("BDL read error", 3),
		LDT_WRITE_ERROR("LDT write error", 4),
		BDL_FILE_EMPTY("empty BDL file", 5),
		LME_WRITE_ERROR("LME write error", 6);
		
		private String message;
		
		private BDLConversionStatus(String message, int value) {
			this.message = message;
		}
		
		public String getMessage() { return message; }
	};

	/** Indicate status of writeScript calls. */
	private enum WriteScriptStatus {
		SUCCESS("success", 0),
		LIN_OPEN_ERROR("LIN open error", 2),
		LIN_WRITE_ERROR("LIN write error", 4);
		
		private String message;
		
		private WriteScriptStatus(String message, int value) {
			this.message = message;
		}
		
		public String getMessage() { return message; }
	}; 
	
	
	/** Indicate status of DMP to SIM conversion. */
	private enum DMPConversionStatus {
		SUCCESS("success", 0),
		LIN_OPEN_ERROR("LIN open error", 1),
		LME_OPEN_ERROR("LME open error", 2),
		LOG_OPEN_ERROR("LOG open error", 3),
		DMP_OPEN_ERROR("DMP open error", 4),
		SIM_OPEN_ERROR("SIM open error", 5),
		LIN_READ_ERROR("LIN read error", 6),
		LME_READ_ERROR("LME read error", 7),
		LOG_READ_ERROR("LOG read error", 8),
		DMP_READ_ERROR_HEADER("DMP read error (header)", 9),
		SIM_WRITE_ERROR_HEADER("SIM write error (header)", 10),
		DMP_READ_ERROR_STEP("DMP read error (each step)", 11),
		SIM_WRITE_ERROR_STEP("SIM write error (each step)", 12);
		
		private String message;
		private int value;
		
		private DMPConversionStatus(String message, int value) {
			this.message = message;
			this.value = value;
		}
		
		public static String getMessage(int value) {
			String message = null;
			DMPConversionStatus status = forValue(value);
			if (status != null) {
				message = status.message;
			}
			return message;
		}

		/**
		 * Linear scan over the constants; a code with no matching constant yields null, so
		 * getMessage also returns null.
		 */
		public static DMPConversionStatus forValue(int value) {
			for(DMPConversionStatus status: values()) {
				if(status.value == value) {
					return status;
				}
			}
			return null;
		}
		
	}

	
	
	/**
	 * Clears the old state first, then drops the data script so the next getLammpsDataScript
	 * builds one around the manager from this conversion.
	 */
	public void beginLammpsInputData() {
		endLammpsInputData();
		m_lammpsDataScript = null;
		m_molCrystal = new MasDbMolCrystal();
		conditions = new LAMMPSConditions();
	}
	
	/**
	 * converts bdl to Lammps data with atom_style full format, writes as the lmp/ldt file. 
	 * @param bdlFile name of the BDL file
	 * @param potential potential specifications; for UFF, includes the UFF data content.
	 * @return BDLConversionStatus
	 */
	private BDLConversionStatus convertBdl2Ldt(String bdlFile, LAMMPSPotential potential) {
		// Resets all per-conversion state, so any script settings made earlier are lost.
		beginLammpsInputData();
		
		// Read BDL data from input file and ensure that molecule set has data.
		BDLConversionStatus errorCode = BDLConversionStatus.SUCCESS;
		try (FileStream reader = new FileStream(bdlFile, 'r')) {
			m_molCrystal.readBdl(reader);
		} catch (FileNotFoundException e) {
			logger.error("Exception occurred trying to open " + bdlFile, e);
			errorCode = BDLConversionStatus.BDL_OPEN_ERROR;			
		} catch (IOException e) {
			logger.error("Exception occurred trying to read " + bdlFile, e);
			errorCode = BDLConversionStatus.BDL_READ_ERROR;			
		}
		if (errorCode != BDLConversionStatus.SUCCESS) {
			return errorCode;
		}
		// A BDL file that parses but defines no molecule types is reported as empty rather than
		// converted.
		if (m_molCrystal.getMoleculeSet().getTypeCount() <= 0) {
			return BDLConversionStatus.BDL_FILE_EMPTY;
		}
		
		// For UFF, write the UFF data content to the LDT file; the generated LAMMPS data then goes to a reference file
		ArrayList<String> uffLDTText = potential.getUFFDataContent();
		// By default the generated data goes to m_ldtFile; m_ldtFile must be non-null here, since
		// the UFF branch also takes its parent directory.
		File ldtFile = m_ldtFile;
		if (uffLDTText != null) {
			// Truncates the data file; PrintWriter hides write failures, so checkError is
			// consulted afterwards to map them to LDT_WRITE_ERROR.
			try (PrintWriter pw = new PrintWriter(new FileWriter(m_ldtFile, false))) {
				for (String data : uffLDTText) {
					pw.println(data);
				}  
				if (pw.checkError()) {
					errorCode = BDLConversionStatus.LDT_WRITE_ERROR;
				} else {
					errorCode = BDLConversionStatus.SUCCESS;
				}
			} catch (IOException ioe) {
				errorCode = BDLConversionStatus.LDT_OPEN_ERROR;
			}

			// With UFF the user's file keeps the UFF content, and the generated data goes to
			// scigress_ref.ldt in the same directory, which is removed when the JVM exits.
			ldtFile = new File(m_ldtFile.getParentFile(), "scigress_ref.ldt");
			ldtFile.deleteOnExit();
		}
		// Stops before generating data if writing the UFF content failed.
		if (errorCode != BDLConversionStatus.SUCCESS) {
			return errorCode;
		}
		
		// Write LAMMPS data (LDT/LMP/DAT)
		try (FileStream writer = new FileStream(ldtFile, 'w')) {
			writer.setLineSeparator(getLineSeparator());
			boolean generateDihedrals = potential.getType() != Type.INTERNAL_KREMER_GREST; // Dihedrals not generated for Kremer-Grest
			boolean generateOutOfPlane = potential.getType() != Type.INTERNAL_KREMER_GREST; // Out-of-plane terms not generated for Kremer-Grest
			// Stays null except for Kremer-Grest, whose sigma is passed to the data writer.
			Double kgLengthSigma = null;
			if (potential.getType() == Type.INTERNAL_KREMER_GREST) {
				kgLengthSigma = potential.getKremerGrestData().getSigma(true);
			}
			// The returned manager is needed both for the LME summary below and for the data
			// script built afterwards.
			m_lammpsDataManager = m_molCrystal.writeLammpsData(writer, potential.isGenerateIntramolecularInteractions(),
					generateDihedrals, generateOutOfPlane, kgLengthSigma);
		} catch (FileStreamException e) {
			logger.error("Exception occurred trying to write '" + m_ldtFile + "'.", e);
			errorCode = BDLConversionStatus.LDT_WRITE_ERROR;			
		} catch (IOException e) {
			logger.error("Exception occurred trying to write '" + m_ldtFile + "'.", e);
			errorCode = BDLConversionStatus.LDT_OPEN_ERROR;			
		}
		if (errorCode != BDLConversionStatus.SUCCESS) {
			return errorCode;
		}
		
		// Write LAMMPS geosummary file (LME)
		String lmeFile = m_dir + File.separator + m_fileTitle + CACheFileType.LAMMPS_LME.getDotSuffix();
		try (FileStream writer = new FileStream(lmeFile, 'w')) {
			writer.setLineSeparator(getLineSeparator());
			// A false result from the summary writer is reported the same way as an I/O failure on
			// this file.
			if (!m_lammpsDataManager.writeGeoSummary(writer)) {
				errorCode = BDLConversionStatus.LME_WRITE_ERROR;
			}
		} catch (IOException e) {
			logger.error("Exception occurred trying to write '" + lmeFile + "'.", e);
			errorCode = BDLConversionStatus.LME_WRITE_ERROR;
		}
 		return errorCode;
	}

	/**
	 * Uses bare LF on Windows when preferences say the engine runs in a container or under WSL,
	 * where files are read by a Linux process; otherwise the platform separator.
	 */
	private String getLineSeparator() {
		if (Util.isWindowsPlatform() && (SCIGRESSPreferences.isLAMMPSinDocker() || SCIGRESSPreferences.isLAMMPSonWSL()) ) {
			return "\n";
		} else {
			return System.lineSeparator();
		}
	}

	/**
	 * Directory-based potentials also force REAL units on the script.
	 */
	public void setPotentialDir(String potentialDir) {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setPotDir(potentialDir);
		dataScript.setUnits(UnitType.REAL);
	}

	public void setPotentialCsv(String csvFile, String potentialName) {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setPotCsv(csvFile, potentialName);
	}
	
	public void setPotentialOPLSUA() {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setPotOPLSUA();
	}

	public void setPotentialKremerGrest(KGData kgData) {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setPotKremerGrest(kgData);
	}

	public void setPotentialUFF(ArrayList<String> lines) {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setPotUFF(lines);
	}
	
	/**
	 * The potentials are stored on the script before the unit check, so a mismatch throws after
	 * the script has already been changed.
	 */
	public void setPotentialExternal(Iterable<External> potentials) {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setExternalPot(potentials);
		// A set collapses equal units, so size greater than one means at least two potentials
		// disagree.
		Set<UnitType> units = new HashSet<>();
		for (External external : potentials) {
			units.add(external.getUnits());
		}
		if (units.size() > 1) {
			throw new RuntimeException("Inconsistent units in multiple external potentials");
		}
		// The single shared unit is applied; an empty iterable leaves the set empty and next()
		// throws NoSuchElementException.
		dataScript.setUnits(units.iterator().next());
	}
	
	/**
	 * Writes <title>.lin into m_dir using the current conditions field; minimization runs get the
	 * minimize variant of the script.
	 */
	public WriteScriptStatus writeScript(boolean generateIntramolecularInteractions) {
		String scrFilePath = m_dir + File.separator + m_fileTitle + ".lin";

		WriteScriptStatus errorCode = WriteScriptStatus.SUCCESS;
		FileStream writer = null;
		try { 
			LammpsDataScript dataScript = getLammpsDataScript();
			dataScript.setFileTitle(m_fileTitle);
			writer = new FileStream(scrFilePath, 'w');
			writer.setLineSeparator(getLineSeparator());
			if (dataScript.getCalcType() == CALC_TYPE.MIN) {
				dataScript.writeScriptMinimize(writer, conditions, generateIntramolecularInteractions);
			} else {
				dataScript.writeScript(writer, conditions, generateIntramolecularInteractions);
			}
		} catch (FileStreamException e) {
			errorCode = WriteScriptStatus.LIN_WRITE_ERROR;   
			return errorCode; 
		} catch (IOException e) {
			errorCode = WriteScriptStatus.LIN_OPEN_ERROR;
			return errorCode;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return errorCode;
	}
	
	/**
	 * The data script is not cleared here; it keeps its reference until the next
	 * beginLammpsInputData.
	 */
	public void endLammpsInputData() {
		if(m_molCrystal != null) {
			m_molCrystal = null;
		}
		if(m_lammpsDataManager != null) {
			m_lammpsDataManager = null;
		}
		if(conditions != null) {
			conditions = null;
	    }
	}

	/**
	 * Needs conditions to be non-null, as left by beginLammpsInputData; it also sets the read-data
	 * and output file names like setBasic.
	 */
	public void setCondGeneral(	
			int iEnsemble, int nLenOfRun, int nIntv, double timeStep, double dTemp, double dPres, int nPerio
	) {
		LammpsDataScript lammpsScript = getLammpsDataScript();	
		
		conditions.setLengthOfRun(nLenOfRun);
		conditions.setStepIntervalForOutput(nIntv);
		conditions.setTimeStep(timeStep);
		
		// Picks the ensemble whose code equals iEnsemble; with no match the ensemble already in
		// conditions is kept.
		for(Ensamble ensemble: Ensamble.values()) {
			if(ensemble.getCode() == iEnsemble) {
				conditions.setEnsamble(ensemble);
				break;
			}
		}
		// The damping value is captured before and written back after the start and end
		// temperatures are set, so the damping in force afterwards is the one held before these
		// calls.
		double dampTemp = conditions.getDampTemperature();
		conditions.setStartTemperature(dTemp);
		conditions.setEndTemperature(dTemp);
		conditions.setDampTemperature(dampTemp);
		
		
		// Same capture-and-restore of the damping value for pressure.
		double dampPres = conditions.getDampPressure();
		conditions.setStartPressure(dPres);
		conditions.setEndPressure(dPres);
		conditions.setDampPressure(dampPres);
		
		// Any nonzero flag means periodic: nPerio 0 gives F and nPerio 1 gives P on the lower and
		// upper bound of all three axes.
		LAMMPSConditions.Periodicity nB = (nPerio == 0) ? Periodicity.F : Periodicity.P;
		for (int i=0; i<3; i++) {
			conditions.setLowerBoundaryCondition(i, nB);
			conditions.setUpperBoundaryCondition(i, nB);
		}
		
		lammpsScript.setReadData(m_ldtFileName);
		lammpsScript.setDmpFile(m_fileTitle  + ".dmp");  
		lammpsScript.setLogFile(m_fileTitle  + ".log");
		lammpsScript.setRestartFile(m_fileTitle  + ".restart");
	}
	
	/**
	 * Initial run: the script reads the data file written by the conversion.
	 */
	public void setInitial() {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setCalcType(CALC_TYPE.INI);
		dataScript.setReadData(m_ldtFileName);
	}
	
	/**
	 * Restart run: the script reads the given restart file instead of the data file.
	 */
	public void setRestart(String fileName) {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setCalcType(CALC_TYPE.RES);
		dataScript.setReadData(fileName);
	}

	/**
	 * Output names all derive from the title, so data file run1.ldt gives run1.dmp, run1.log and
	 * run1.restart.
	 */
	public void setBasic() {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setDmpFile(m_fileTitle  + ".dmp");  
		dataScript.setLogFile(m_fileTitle  + ".log");
		dataScript.setRestartFile(m_fileTitle  + ".restart");
	}
	
	public void setMinimize() {
		LammpsDataScript dataScript = getLammpsDataScript();
		dataScript.setCalcType(CALC_TYPE.MIN);
		dataScript.setReadData(m_ldtFileName);
	}
	
	public LAMMPSbdl2ldt() {
		this(null);
	}
	
	/**
	 * For example, a file named run1.ldt gives title run1; pos > 0 keeps a name with no dot, or
	 * with only a leading dot, whole as the title.
	 */
	public LAMMPSbdl2ldt(File ldtFile) {
		File lammpsFolder = KnownEngines.LAMMPS.getPluginFolder();
		File potentialsFolder = new File(lammpsFolder, "Potentials");
		lammpsPotentialsFile = new File(potentialsFolder, "pot_type.csv");
		if (ldtFile != null) {
			m_ldtFile = ldtFile;
			m_ldtFileName = m_ldtFile.getName();
			int pos = m_ldtFileName.lastIndexOf(".");
			if(pos > 0) {
				m_fileTitle = m_ldtFileName.substring(0, pos);
			}else {
				m_fileTitle = m_ldtFileName;
			}
			
			m_dir = m_ldtFile.getParent();
			// A bare file name has no parent, so the directory becomes empty and later paths are
			// built from the separator onward.
			if (m_dir == null) {
				m_dir = "";
			}
		}
	}
	
	/**
	 * Make minimize input files and then retrieve any errors.
	 * @param chemicalSample to be converted to BDL then lmp/ldt,lin,and lme.
	 * @param cond of minimization run
	 * @param selectedPotential potential specifications.
	 */
	public void createMinimizeInput(ChemicalSample chemicalSample, LAMMPSConditions cond,
			LAMMPSPotential selectedPotential) {
		File bdlFile = null;
		try {
			// The BDL is an intermediate file in the system temp directory; it is deleted right
			// after conversion, whatever the outcome.
			bdlFile = File.createTempFile("BDLforLAMMPS", "bdl");
		} catch (IOException ioe) {
			logger.error("Cannot write LAMMPS", ioe);
			errorMessage = ioe.getLocalizedMessage();
			return;
		}
								
		// Create BDL file from which we will create LAMMPS data file.
		BDLWriter bdlWriter = new BDLWriter();
		bdlWriter.write(chemicalSample, bdlFile.getAbsolutePath());
		
		// Convert to LAMMPS data format and write script.
		WriteScriptStatus writeSciptStatus = WriteScriptStatus.SUCCESS;
		BDLConversionStatus bdlConvertStatus = convertBdl2Ldt(bdlFile.getAbsolutePath(), selectedPotential);
		bdlFile.delete();
		// Script setup runs only after a successful conversion, because the data script must be
		// built around the new data manager.
		if (bdlConvertStatus == BDLConversionStatus.SUCCESS) {
			setMinimize();
			setBasic();
			// Replaces the conditions created by beginLammpsInputData with the caller's, which
			// writeScript then uses.
			conditions = cond;

			// Dispatch is by potential type; UFF content is used only when the type matches none
			// of the listed kinds.
			if (selectedPotential.getType() == Type.INTERNAL_SCIGRESS) {
				setPotentialDir(selectedPotential.getSelectedSCIGRESSPotential().getAbsolutePath());
			} else if (selectedPotential.getType() == Type.INTERNAL_LAMMPS) {
				setPotentialCsv(lammpsPotentialsFile.getAbsolutePath(), selectedPotential.getSelectedLAMMPSPotential());
			} else if (selectedPotential.getType() == Type.INTERNAL_OPLSUA) {
				setPotentialOPLSUA();
			} else if (selectedPotential.getType() == Type.INTERNAL_KREMER_GREST) {
				setPotentialKremerGrest(selectedPotential.getKremerGrestData());
			} else if (selectedPotential.getType() == Type.EXTERNAL) {
				setPotentialExternal(selectedPotential.getExternalPotentials());
			}  else if (selectedPotential.getUFFInContent() != null) {	
				setPotentialUFF(selectedPotential.getUFFInContent());
			}
			writeSciptStatus = writeScript(selectedPotential.isGenerateIntramolecularInteractions());
		}
		// Clears per-conversion state whether or not conversion succeeded.
		endLammpsInputData();
				
		// Construct error message
		if (bdlConvertStatus != BDLConversionStatus.SUCCESS) {
			errorMessage = bdlConvertStatus.getMessage();
		} else if (writeSciptStatus != WriteScriptStatus.SUCCESS) {
			errorMessage = writeSciptStatus.getMessage();
		}
	}
	
	
	
	/**
	 * Make input files using the MD conditions stored in the sample and then retrieve any errors.
	 * @param chemicalSample to be converted to BDL then lmp/ldt,lin,and lme.
	 * @param selectedPotential potential specifications.
	 */
	public void createSimpleLAMMPSInput(ChemicalSample chemicalSample, LAMMPSPotential selectedPotential) {
		File bdlFile = null;
		try {
			bdlFile = File.createTempFile("BDLforLAMMPS", "bdl");
		} catch (IOException ioe) {
			logger.error("Cannot write LAMMPS", ioe);
			errorMessage = ioe.getLocalizedMessage();
			return;
		}
								
		// Create BDL file from which we will create LAMMPS data file.
		BDLWriter bdlWriter = new BDLWriter();
		bdlWriter.write(chemicalSample, bdlFile.getAbsolutePath());
		
		// Convert to LAMMPS data format and write script.
		WriteScriptStatus writeSciptStatus = WriteScriptStatus.SUCCESS;
		BDLConversionStatus bdlConvertStatus = convertBdl2Ldt(bdlFile.getAbsolutePath(), selectedPotential); // Writes LAMMPS Data file
		bdlFile.delete();
		if (bdlConvertStatus == BDLConversionStatus.SUCCESS) {
			// The MD conditions come from the sample itself, which gets the part created if it
			// lacks one, rather than from a caller-supplied object.
			MEMDConditionsPart condPart = (MEMDConditionsPart) chemicalSample.getOrMakeSamplePart(DataDictionary.ME_MD_CONDITIONSID);
			MEMDConditions cond = condPart.get();
			
			// Temperature and pressure use only their initial values, so start and end are equal;
			// the ensemble and periodicity flags are passed as their numeric codes.
			setCondGeneral (
				cond.getEnsemble().getMatExpValue(), 
				cond.getLengthOfRun(), 
				cond.getStepIntervalForOutput(), 
				cond.getTimeStep(), 
				cond.getTemperature().getInitialValue(), 
				cond.getPressure().getInitialValue(), 
				cond.getApplyPeriodicBoundaryCondition().getMatExpValue()
				);
						
			// Unlike the other create methods, dispatch here first tests which selected potential
			// is non-null, then the type, with UFF content last.
			if (selectedPotential.getSelectedSCIGRESSPotential() != null) {
				setPotentialDir(selectedPotential.getSelectedSCIGRESSPotential().getAbsolutePath());
			} else if (selectedPotential.getSelectedLAMMPSPotential() != null) {
				setPotentialCsv(lammpsPotentialsFile.getAbsolutePath(), selectedPotential.getSelectedLAMMPSPotential());
			} else if (selectedPotential.getType() == Type.EXTERNAL) {
				setPotentialExternal(selectedPotential.getExternalPotentials());
			} else if (selectedPotential.getType() == Type.INTERNAL_KREMER_GREST) {
				setPotentialKremerGrest(selectedPotential.getKremerGrestData());
			} else if (selectedPotential.getType() == Type.INTERNAL_OPLSUA) {
				setPotentialOPLSUA();
			} else if (selectedPotential.getUFFInContent() != null) {	
				setPotentialUFF(selectedPotential.getUFFInContent());
			}
			writeSciptStatus = writeScript(selectedPotential.isGenerateIntramolecularInteractions());
		}
		endLammpsInputData();
				
		// Construct error message
		if (bdlConvertStatus != BDLConversionStatus.SUCCESS) {
			errorMessage = bdlConvertStatus.getMessage();
		} else if (writeSciptStatus != WriteScriptStatus.SUCCESS) {
			errorMessage = writeSciptStatus.getMessage();
		}
	}
	
	
	/**
	 * Make full input files and then retrieve any errors.
	 * @param chemicalSample to be converted to BDL then lmp/ldt,lin,and lme.
	 * @param cond conditions of the run
	 * @param selectedPotential potential specifications.
	 * @param rstFileName Name of restart file, null for an initial run.
	 */
	public void createFullLAMMPSInput(ChemicalSample chemicalSample, LAMMPSConditions cond,
			LAMMPSPotential selectedPotential, String rstFileName) {
		
		// Make BDL file which will only exist temporarily.
		File bdlFile = null;
		try {
			bdlFile = File.createTempFile("BDLforLAMMPS", "bdl");
		} catch (IOException ioe) {
			logger.error("Cannot write LAMMPS", ioe);
			errorMessage = ioe.getLocalizedMessage();
			return;
		}
								
		// Create BDL file from which we will create LAMMPS data file.
		// This BDL file is needed because the LDT file is generated from the BDL file.
		BDLWriter bdlWriter = new BDLWriter(SpecialCases.PRECISE_CHARGE);
		bdlWriter.write(chemicalSample, bdlFile.getAbsolutePath());
		
		// Convert to LAMMPS data format and write script.
		WriteScriptStatus writeSciptStatus = null;
		BDLConversionStatus bdlConvertStatus = convertBdl2Ldt(bdlFile.getAbsolutePath(), selectedPotential);
		bdlFile.delete();
		if (bdlConvertStatus == BDLConversionStatus.SUCCESS) {
			// A null restart name selects an initial run from the data file; any other value
			// restarts from that file.
			if (rstFileName == null) {
				setInitial();
			} else {
				setRestart(rstFileName);
			}

			setBasic();
			conditions = cond;
			if (selectedPotential.getType() == Type.INTERNAL_SCIGRESS)
				setPotentialDir(selectedPotential.getSelectedSCIGRESSPotential().getAbsolutePath());
			else if (selectedPotential.getType() == Type.INTERNAL_LAMMPS)
				setPotentialCsv(lammpsPotentialsFile.getAbsolutePath(), selectedPotential.getSelectedLAMMPSPotential());
			else if (selectedPotential.getType() == Type.INTERNAL_OPLSUA)
				setPotentialOPLSUA();
			else if (selectedPotential.getType() == Type.INTERNAL_KREMER_GREST)
				setPotentialKremerGrest(selectedPotential.getKremerGrestData());
			else if (selectedPotential.getType() == Type.EXTERNAL)
				setPotentialExternal(selectedPotential.getExternalPotentials());
			else if (selectedPotential.getUFFInContent() != null) 	
				setPotentialUFF(selectedPotential.getUFFInContent());
			writeSciptStatus = writeScript(selectedPotential.isGenerateIntramolecularInteractions());
		}
		endLammpsInputData();

		// Construct error message
		if (bdlConvertStatus != BDLConversionStatus.SUCCESS) {
			errorMessage = bdlConvertStatus.getMessage();
		} else if (writeSciptStatus != WriteScriptStatus.SUCCESS) {
			errorMessage = writeSciptStatus.getMessage();
		}
	}

	/**
	 * Convert LAMMPS output file to SCIGRESS format. 
	 * @param dmpFile read by this method.
	 * @return SIM file written by the conversion.
	 */
	public File convertLAMMPSOutput(File dmpFile) {
		// The SIM file sits beside the dump file with the SIM extension and is returned even when
		// conversion fails.
		File simFile = Util.replaceExtension(dmpFile, CACheFileType.SIM.getSuffix());
		MasDbSim masDbSim = new MasDbSim();
		int exitCode = masDbSim.convertDmp2Sim(dmpFile.getAbsolutePath(), simFile.getAbsolutePath());
		// Only positive exit codes count as errors; a code with no matching status sets the
		// message to null.
		if (exitCode > 0) {
			errorMessage = DMPConversionStatus.getMessage(exitCode);
		}
		return simFile;
	}
	
	/**
	 * Convert Quantum ESPRESSO output file to SCIGRESS format. 
	 * @param mdOutFile read by this method.
	 * @param calcType type of the QE calculation.
	 * @return SIM file written by the conversion.
	 */
	public File convertQEOutput(File mdOutFile, QECalcType calcType) {
		File simFile = Util.replaceExtension(mdOutFile, CACheFileType.SIM.getSuffix());
		MasDbSim masDbSim = new MasDbSim();
		// QE exit codes are decoded with the same DMP status table.
		int exitCode = masDbSim.convertQE2Sim(mdOutFile, simFile, calcType);
		if (exitCode > 0) {
			errorMessage = DMPConversionStatus.getMessage(exitCode);
		}
		return simFile;
	}


	/** @return any error message that occurred during processing - null if no errors occurred. */
	public String getErrorMessage() {
		return errorMessage;
	}

	
	/**
	 * Built lazily and reused until beginLammpsInputData clears it, so it captures whatever
	 * m_lammpsDataManager holds at first use.
	 */
	private LammpsDataScript getLammpsDataScript() {
		if (m_lammpsDataScript == null) {
			m_lammpsDataScript = new LammpsDataScript(m_lammpsDataManager);
		}
		return m_lammpsDataScript;
	}
	
	/**
	 * for testing
	 */
	public static void main(String[] argv) throws IOException {			
		File outputFile = new File("f:\\SCIGRESS Projects\\QE_test\\MD_Graphite0000.tmp\\MD_Graphite.md.out"); 
		File simFile = new File("f:\\SCIGRESS Projects\\QE_test\\MD_Graphite0000.tmp\\MD_Graphite.md.sim"); 
		// Removes any existing SIM file before converting.
		simFile.delete();
				
		// Uses the no-argument constructor, which is enough because output conversion does not use
		// the data file fields.
		LAMMPSbdl2ldt dllBridge = new LAMMPSbdl2ldt();
		simFile = dllBridge.convertQEOutput(outputFile, QECalcType.MD);
		if (dllBridge.getErrorMessage() != null) {
			System.err.println(dllBridge.getErrorMessage() + " for " + simFile);
		}
	}
}

package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsBean;
import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * The Class that holds values of the settings for a parallel LocalSCF computation.
 */
public class ParallelLocalSCFSettingsBean implements SettingsBean {
	
	/** The settings file. */
	private File settingsFile;
	

	/**
	 * Constructs from file.
	 * 
	 * @param settingsFile the settings file
	 * 
	 * @throws IOException
	 */
	public ParallelLocalSCFSettingsBean(File settingsFile) throws IOException {
		this.settingsFile = settingsFile;
		read(settingsFile);
	}
	
	
	/*
	 * Reads the settings from the given file.
	 */
	public void read(File settingsFile) throws IOException {
		try (BufferedReader theReader = new BufferedReader(new FileReader(settingsFile), 4096)) {
			String inbuf;
			
			while ((inbuf = theReader.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(inbuf, " ");
				if (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.startsWith("startSettings")) {
						continue;
					} 
					else if (token.startsWith("numParamBlocks")) {
						numParamBlocks.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryOutput")) {
						accessoryOutput.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryRecognition")) {
						accessoryRecognition.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryRestart")) {
						accessoryRestart.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryDensity")) {
						accessoryDensity.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryArchive")) {
						accessoryArchive.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryIsotope")) {
						accessoryIsotope.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryInput")) {
						accessoryInput.replace(st.nextToken());
						continue;
					} else if (token.startsWith("accessoryLog")) {
						accessoryLog.replace(st.nextToken());
						continue;
					} else if (token.startsWith("numParallel")) {
						numParallel.replace(st.nextToken());
						continue;
					}
					else if (token.startsWith("startLocalSCF")) {
						continue;				
					}  else if (token.startsWith("extraKeyWords")) {
						inbuf = theReader.readLine();
						extraKeyWords.replace(inbuf);
						continue;				
					}  else if (token.startsWith("dockingExtraKeyWords")) {
						inbuf = theReader.readLine();
						dockingExtraKeyWords.replace(inbuf);
						continue;				
					} else if (token.startsWith("calculate")) {
						calculate.replace(st.nextToken());
						continue;
					} else if (token.startsWith("parameters")) {
						parameters.replace(st.nextToken());
						continue;
					} else if (token.startsWith("searchType")) {
						searchType.replace(st.nextToken());
					} else if (token.startsWith("ircMode")) {
						ircMode.replace(st.nextToken());
					} else if (token.startsWith("drcMode")) {
						drcMode.replace(st.nextToken());
					} else if (token.startsWith("controlUseCosmo")) {
						controlUseCosmo.replace(st.nextToken());
					} else if (token.startsWith("cosmoSolvent")) {
						inbuf = theReader.readLine();
						cosmoSolvent.replace(inbuf);
					} else if (token.startsWith("cosmoDielectric")) {
						cosmoDielectric.replace(st.nextToken());
					} else if (token.startsWith("cosmoRadius")) {
						cosmoRadius.replace(st.nextToken());
					} else if (token.startsWith("optimizeWhat")) {
						optimizeWhatIndex.replace(st.nextToken());
					} else if (token.startsWith("optimizeLigand")) {
						optimizeLigandIndex.replace(st.nextToken());
					} else if (token.startsWith("CItype")) {
						CItypeIndex.replace(st.nextToken());
					} else if (token.startsWith("CIroot")) {
						CIroot.replace(st.nextToken());
					} else if (token.startsWith("geometrySearch")) {
						geometrySearch.replace(st.nextToken());
					} else if (token.startsWith("scfConverger")) {
						scfConverger.replace(st.nextToken());
					} else if (token.startsWith("MOZYME")) {
						MOZYME.replace(st.nextToken());
					} else if (token.startsWith("detailsAnalytGrad")) {
						detailsAnalytGrad.replace(st.nextToken());
					} else if (token.startsWith("detailsPrecise")) {
						detailsPrecise.replace(st.nextToken());
					} else if (token.startsWith("detailsExternalCOSMOParam")) {
						detailsExternalCOSMOParam.replace(st.nextToken());
					} else if (token.startsWith("detailsUseFMM")) {
						detailsUseFMM.replace(st.nextToken());
					} else if (token.startsWith("detailsMinFMM")) {
						detailsMinFMM.replace(st.nextToken());
					} else if (token.startsWith("detailsBufferZoneSize")) {
						detailsBufferZoneSize.replace(st.nextToken());
					} else if (token.startsWith("detailsScanStepValue")) {
						detailsScanStepValue.replace(st.nextToken());
					} else if (token.startsWith("detailsEnergyRange")) {
						detailsEnergyRange.replace(st.nextToken());
					} else if (token.startsWith("detailsMaxNumConformers")) {
						detailsMaxNumConformers.replace(st.nextToken());
					} else if (token.startsWith("detailsSimilarityThreshold")) {
						detailsSimilarityThreshold.replace(st.nextToken());
					} else if (token.startsWith("detailsMMCCROK")) {
						detailsMMCCROK.replace(st.nextToken());
					} else if (token.startsWith("detailsTopography")) {
						detailsTopography.replace(st.nextToken());
					} else if (token.startsWith("detailsKeepOrient")) {
						detailsKeepOrient.replace(st.nextToken());
					} else if (token.startsWith("maxSCFiterations")) {
						maxSCFiterations.replace(st.nextToken());
					} else if (token.startsWith("detailsMulliken")) {
						detailsMulliken.replace(st.nextToken());
					} else if (token.startsWith("detailsPolar")) {
						detailsPolar.replace(st.nextToken());
					} else if (token.startsWith("detailsPI")) {
						detailsPI.replace(st.nextToken());
					} else if (token.startsWith("detailsEnergyPart")) {
						detailsEnergyPart.replace(st.nextToken());
					} else if (token.startsWith("detailsLocalize")) {
						detailsLocalize.replace(st.nextToken());
					} else if (token.startsWith("detailsESR")) {
						detailsESR.replace(st.nextToken());
					} else if (token.startsWith("saveHOMO")) {
						saveHOMO.replace(st.nextToken());
					} else if (token.startsWith("saveLUMO")) {
						saveLUMO.replace(st.nextToken());
					} else if (token.startsWith("detailsMMOK")) {
						detailsMMOK.replace(st.nextToken());
					} else if (token.startsWith("detailsBondOrder")) {
						detailsBondOrder.replace(st.nextToken());
					} else if (token.startsWith("detailsDensity")) {
						detailsDensity.replace(st.nextToken());
					} else if (token.startsWith("detailsXYZCoord")) {
						detailsXYZCoord.replace(st.nextToken());
					} else if (token.startsWith("detailsInterADist")) {
						detailsInterADist.replace(st.nextToken());
					} else if (token.startsWith("detailsLarge")) {
						detailsLarge.replace(st.nextToken());
					} else if (token.startsWith("detailsVectors")) {
						detailsVectors.replace(st.nextToken());
					} else if (token.startsWith("detailsFock")) {
						detailsFock.replace(st.nextToken());
					} else if (token.startsWith("detailsGradients")) {
						detailsGradients.replace(st.nextToken());
					} else if (token.startsWith("detailsSpin")) {
						detailsSpin.replace(st.nextToken());
					} else if (token.startsWith("title")) {
						inbuf = theReader.readLine();
						title.replace(inbuf);
					} else if (token.startsWith("molecularCharge")) {
						molecularCharge.replace(st.nextToken());
					} else if (token.startsWith("controlRestart")) {
						controlRestart.replace(st.nextToken());
					} else if (token.equals("timeLimit")) {
						timeLimit.replace(st.nextToken());
					} else if (token.startsWith("timeLimitUnits")) {
						timeLimitUnits.replace(st.nextToken());
					} else if (token.startsWith("addKEforDRC")) {
						addKEforDRC.replace(st.nextToken());
					}else if (token.startsWith("addKEforIRC")) {
						addKEforIRC.replace(st.nextToken());
					}else if (token.startsWith("DRCdampKinetic")) {
						DRCdampKinetic.replace(st.nextToken());
					}else if (token.startsWith("DRChPrio")) {
						DRChPrio.replace(st.nextToken());
					}else if (token.startsWith("hPrioStep")) {
						hPrioStep.replace(st.nextToken());
					}else if (token.startsWith("DRCtPrio")) {
						DRCtPrio.replace(st.nextToken());
					}else if (token.startsWith("tPrioStep")) {
						tPrioStep.replace(st.nextToken());
					}else if (token.startsWith("DRCxPrio")) {
						DRCxPrio.replace(st.nextToken());
					}else if (token.startsWith("xPrioStep")) {
						xPrioStep.replace(st.nextToken());
					}else if (token.startsWith("halfLifeForDRC")) {
						halfLifeForDRC.replace(st.nextToken());
					}else if (token.startsWith("detailsExternParam")) {
						detailsExternParam.replace(st.nextToken());
					}
					else if (token.startsWith("endSettings")) {
						break;
					}
				}
			}
			
			parseCalculate();
			parseSearchType();
			parseParameters();
			parseOptimizeWhatIndex();
			parseOptimizeLigandIndex();
			parseExtraKeyWords();
		}
	}

	/*
	 * Does nothing for this settings bean.
	 */
	@Override
	public void customize(String serverID) {
	}


	/*
	 * Writes the settings to the file they were read from.
	 */
	public void write() {
		write(settingsFile);
	}

	/*
	 * Writes the settings to the given file.
	 */
	public void write(File settingsFile) {

		PrintWriter out = null;

		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(settingsFile)));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		setCalculate();
		setParameters();
		setOptimizeWhatIndex();
		setOptimizeLigandIndex();
		setExtraKeyWords();
		
	
		out.println("startSettings LocalSCF 1.0");		
		out.println("  numParamBlocks " + this.numParamBlocks);
		out.println("  accessoryOutput " + this.accessoryOutput);
		out.println("  accessoryRecognition " + this.accessoryRecognition );
		out.println("  accessoryRestart " + this.accessoryRestart);
		out.println("  accessoryArchive " + this.accessoryArchive);
		out.println("  accessoryInput " + this.accessoryInput);
		out.println("  accessoryLog " + this.accessoryLog);
		out.println("  numParallel " + this.numParallel);		
		
		out.println("startLocalSCF");
		out.println("  extraKeyWords");	
		out.println(this.extraKeyWords);
		out.println("  dockingExtraKeyWords");	
		out.println(this.dockingExtraKeyWords);
		out.println("  calculate " + this.calculate);
		out.println("  parameters " + this.parameters);
		out.println("  searchType " + this.searchType);
		out.println("  controlUseCosmo " +  this.controlUseCosmo);
		out.println("  cosmoSolvent");	
		out.println(this.cosmoSolvent);
		out.println("  cosmoDielectric " + this.cosmoDielectric);
		out.println("  cosmoRadius " + this.cosmoRadius);		
		out.println("  optimizeWhat " + this.optimizeWhatIndex);
		out.println("  optimizeLigand " + this.optimizeLigandIndex);
		out.println("  detailsPrecise " +  this.detailsPrecise);
		out.println("  detailsExternalCOSMOParam " + this.detailsExternalCOSMOParam);
		out.println("  detailsUseFMM " +  this.detailsUseFMM);
		out.println("  detailsMinFMM " +  this.detailsMinFMM);
		out.println("  detailsMMCCROK " + this.detailsMMCCROK);
		out.println("  detailsMMOK " + this.detailsMMOK);
		out.println("  detailsMulliken " +  this.detailsMulliken);
		out.println("  detailsDensity " + this.detailsDensity);
		out.println("  detailsTopography " + this.detailsTopography);
		out.println("  detailsLarge " + this.detailsLarge);
		out.println("  detailsBufferZoneSize " + this.detailsBufferZoneSize);
		
		out.println("  detailsScanStepValue " + this.detailsScanStepValue);
		out.println("  detailsEnergyRange " + this.detailsEnergyRange);
		out.println("  detailsMaxNumConformers " + this.detailsMaxNumConformers);
		out.println("  detailsSimilarityThreshold  " + this.detailsSimilarityThreshold);	
		out.println("  title");
		out.println(this.title);
		out.println("  molecularCharge " + this.molecularCharge);
		out.println("  controlRestart " + this.controlRestart);
		out.println("  timeLimit " + this.timeLimit);
		out.println("  timeLimitUnits " + this.timeLimitUnits);
		out.println("");
		out.println("endLocalSCF");			
		out.println("endSettings LocalSCF 1.0");

		out.flush();
		out.close();

	}

	
	/** Number of parameter blocks. */
	private SettingsValue numParamBlocks = new SettingsValue("1");		
	
	/**
	 * Gets the number of parameter blocks.
	 * 
	 * @return the numParamBlocks
	 */
	public SettingsValue getNumParamBlocks() {
		return numParamBlocks;
	}


	/** Set by getter and setter. */
	private SettingsValue accessoryOutput = new SettingsValue("1");
	
	/**
	 * Gets the accessory output.
	 * 
	 * @return the accessoryOutput
	 */
	public SettingsValue getAccessoryOutput() {
		return accessoryOutput;
	}

	/** Set by getter and setter. */
	private SettingsValue accessoryRecognition = new SettingsValue("0");
	
	/**
	 * Gets the accessory recognition.
	 * 
	 * @return the accessoryRecognition
	 */
	public SettingsValue getAccessoryRecognition() {
		return accessoryRecognition;
	}
	
	private SettingsValue accessoryRestart = new SettingsValue("0");
	public SettingsValue getAccessoryRestart() {
		return accessoryRestart;
	}
	private SettingsValue accessoryDensity = new SettingsValue("0");
	public SettingsValue getAccessoryDensity() {
		return accessoryDensity;
	}
	
	
	/** Set by getter and setter. */
	private SettingsValue accessoryArchive = new SettingsValue("0");
	
	/**
	 * Gets the accessory archive.
	 * 
	 * @return the accessoryArchive
	 */
	public SettingsValue getAccessoryArchive() {
		return accessoryArchive;
	}

	private SettingsValue accessoryIsotope = new SettingsValue("0");
	public SettingsValue getAccessoryIsotope() {
		return accessoryIsotope;
	}
	
	/** Set by getter and setter. */
	private SettingsValue accessoryInput = new SettingsValue("0");
	/**
	 * Gets the accessory input.
	 * 
	 * @return the accessoryInput
	 */
	public SettingsValue getAccessoryInput() {
		return accessoryInput;
	}

	/** Set by getter and setter. */
	private SettingsValue accessoryLog = new SettingsValue("1");
	
	/**
	 * Gets the accessory log.
	 * 
	 * @return the accessoryLog
	 */
	public SettingsValue getAccessoryLog() {
		return accessoryLog;
	}

	/** Set by getter and setter. */
	private SettingsValue numParallel = new SettingsValue("1");

	/**
	 * Gets the number of processors to use on each parallel task.
	 * 
	 * @return the number of processors to use on each parallel task
	 */
	public SettingsValue getNumParallel() {
		return numParallel;
	}
		
	/** Set by getter and setter. */
	private SettingsValue jobType = new SettingsValue(OPTIMIZE_GEOMETRY);
	
	/** Job type index as stored in the settings file. */
	private SettingsValue calculate = new SettingsValue("1");
	
	/**
	 * Gets the job type.
	 * 
	 * @return the jobType
	 */
	public SettingsValue getJobType() {
		return jobType;
	}
	
	private void parseCalculate() {
		switch (calculate.intValue()) {
		case 1: jobType.replace(OPTIMIZE_GEOMETRY); break;
		case 2: jobType.replace(SCF_ENERGY); break;
		case 3: jobType.replace(DOCKING); break;
		case 4: jobType.replace(CONFGEN); break;
		case 5: jobType.replace(CONFENE); break;
		default: jobType.replace(OPTIMIZE_GEOMETRY);
		}		
	}
	
	private void setCalculate() {
		if (jobType.equals(OPTIMIZE_GEOMETRY)) calculate.replace("1");
		else if (jobType.equals(SCF_ENERGY)) calculate.replace("2");
		else if (jobType.equals(DOCKING)) calculate.replace("3");
		else if (jobType.equals(CONFGEN)) calculate.replace("4");
		else if (jobType.equals(CONFENE)) calculate.replace("5");
		else calculate.replace("1");
	}
	
	/** Set by getter and setter. */
	private SettingsValue path = new SettingsValue("true");
	
	/**
	 * Gets whether all Paths should be searched during docking
	 * 
	 * @return the path
	 */
	public SettingsValue getPath() {
		return path;
	}
	
	/** Set by getter and setter. */
	private SettingsValue grid = new SettingsValue("false");
	
	/**
	 * Gets whether 3D grid should be searched during docking
	 * 
	 * @return the grid
	 */
	public SettingsValue getGrid() {
		return grid;
	}
	
	private void parseSearchType() {
		switch(searchType.intValue()) {
		case 2: { path.replace("false"); grid.replace("true"); break; }
		default: { path.replace("true"); grid.replace("false"); break; }				
		}		
	}
	
	/** Set by getter and setter. */
	private SettingsValue searchType = new SettingsValue("1");
	
	/** The Constant AM1. */
	public static final String AM1 = "AM1";
	
	/** The Constant MNDO. */
	public static final String MNDO = "MNDO";
	
	/** The Constant PM3. */
	public static final String PM3 = "PM3";
	
	/** The Constant PM5. */
	public static final String PM5 = "PM5";
	

	/** Set by getter and setter. */
	private SettingsValue method = new SettingsValue("AM1");		
	
	/** Method index as stored in the settings file. */
	private SettingsValue parameters = new SettingsValue("1");
	
	/**
	 * Gets the method.
	 * 
	 * @return the method
	 */
	public SettingsValue getMethod() {
		return method;
	}
	

	private void parseParameters() {
		switch (parameters.intValue()) {
		case 1: method.replace("AM1"); break;
		case 2: method.replace("MNDO"); break;	
		case 3: method.replace("PM3"); break;
		case 4: method.replace("PM5"); break;
		default: method.replace("AM1");
		}		
	}
		
	private void setParameters() {
		if (method.equals("AM1")) parameters.replace("1");
		else if (method.equals("MNDO")) parameters.replace("2");
		else if (method.equals("PM3")) parameters.replace("3");
		else if (method.equals("PM5")) parameters.replace("4");		
		else parameters.replace("1");
	}

	
	/** The Constant CITYPE_DEFAULT. */
	public static final String CITYPE_DEFAULT = ResourceManager.getResource("DEFAULT");
	
	/** The Constant CITYPE_CIS. */
	public static final String CITYPE_CIS = "CIS";
	
	/** The Constant CITYPE_CISD. */
	public static final String CITYPE_CISD = "CISD";
	
	/** The Constant CITYPE_CISDT. */
	public static final String CITYPE_CISDT = "CISDT";
	
	/** The Constant CITYPE_PECI. */
	public static final String CITYPE_PECI = "PECI";
	
	/** Set by getter and setter. */
	private SettingsValue CItypeIndex = new SettingsValue("1");
	
	
	/** Set by getter and setter. */
	private SettingsValue CIroot = new SettingsValue("1");
	
	/**
	 * Gets the cI root.
	 * 
	 * @return the cIroot
	 */
	public SettingsValue getCIroot() {
		return CIroot;
	}
	
	/** Set by getter and setter. */
	private SettingsValue ircMode = new SettingsValue("1");
	
	/** Set by getter and setter. */
	private SettingsValue drcMode = new SettingsValue("1");
	
	/** Set by getter and setter. */
	private SettingsValue extraKeyWords = new SettingsValue("");
	
	
	/**
	 * Gets the extra key words.
	 * 
	 * @return the extraKeyWords
	 */
	public SettingsValue getExtraKeyWords() {
		return extraKeyWords;
	}


	private SettingsValue dockingExtraKeyWords = new SettingsValue("");
	
	
	/**
	 * Gets the docking extra key words.
	 * 
	 * @return the dockingExtraKeyWords
	 */
	public SettingsValue getExtraKeyWordsDocking() {
		return dockingExtraKeyWords;
	}


	private void parseExtraKeyWords() {
		String[] keywords = extraKeyWords.toString().split("\\s+");
		extraKeyWords.replace("");
		
		for(int i=0; i<keywords.length; i++) {
			String keyword = keywords[i].toUpperCase();
			extraKeyWords.append(keyword + " ");
		}
	}
	
	private void setExtraKeyWords() {
	
	}

	/** Set by getter and setter. */			
	private SettingsValue controlUseCosmo = new SettingsValue("0");	
	
	/**
	 * Gets whether to use COSMO controls.
	 * 
	 * @return the useCosmo
	 */
	public SettingsValue getUseCosmo() {
		return controlUseCosmo;
	}

	/** Set by getter and setter. */
	private SettingsValue cosmoSolvent = new SettingsValue("Water");		
	
	/**
	 * Gets Cosmo solvent to use.
	 * 
	 * @return the cosmoSolvent to use
	 */
	public SettingsValue getCosmoSolvent() {
		return cosmoSolvent;
	}

	/** Set by getter and setter. */
	private SettingsValue cosmoDielectric = new SettingsValue("78.4");
	
	/**
	 * Gets Cosmo solvent dielectric.
	 * 
	 * @return the cosmoDielectric
	 */
	public SettingsValue getCosmoDielectric() {
		return cosmoDielectric;
	}

	/** Set by getter and setter. */
	private SettingsValue cosmoRadius = new SettingsValue("1");
	
	/**
	 * Gets cosmo solvent radius.
	 * 
	 * @return the cosmoRadius
	 */
	public SettingsValue getCosmoRadius() {
		return cosmoRadius;
	}

	/** Set by getter and setter. */
	private SettingsValue optimizeWhatIndex = new SettingsValue("1");
	
	/** Set by getter and setter. */
	private SettingsValue optimizeWhat = new SettingsValue(OPTIMIZE_GEOMETRY);
	
	/**
	 * Gets the anything that should be optimized.
	 * 
	 * @return the anything that should be optimized
	 */
	public SettingsValue getOptimizeWhat() {
		return optimizeWhat;
	}
	
	private void parseOptimizeWhatIndex() {
		switch (optimizeWhatIndex.intValue()) {
		case 1: optimizeWhat.replace(OPTIMIZE_GEOMETRY); break;
		case 2: optimizeWhat.replace(OPTIMIZE_PROT); break;
		case 3: optimizeWhat.replace(OPTIMIZE_BACK); break;
		case 4: optimizeWhat.replace(OPTIMIZE_AARESID); break;
		case 5: optimizeWhat.replace(OPTIMIZE_HETERO); break;
		case 6: optimizeWhat.replace(OPTIMIZE_HYDROGENS); break;
		case 7: optimizeWhat.replace(OPTIMIZE_SOLVENT); break;
		case 8: optimizeWhat.replace(OPTIMIZE_COUNTER); break;
		case 9: optimizeWhat.replace(OPTIMIZE_WATER); break;
		default: optimizeWhat.replace(OPTIMIZE_GEOMETRY);
		}
	}
	
	private void setOptimizeWhatIndex() {
		if (optimizeWhat.equals(OPTIMIZE_GEOMETRY)) optimizeWhatIndex.replace("1");
		else if (optimizeWhat.equals(OPTIMIZE_PROT)) optimizeWhatIndex.replace("2");
		else if (optimizeWhat.equals(OPTIMIZE_BACK)) optimizeWhatIndex.replace("3");
		else if (optimizeWhat.equals(OPTIMIZE_AARESID)) optimizeWhatIndex.replace("4");
		else if (optimizeWhat.equals(OPTIMIZE_HETERO)) optimizeWhatIndex.replace("5");
		else if (optimizeWhat.equals(OPTIMIZE_HYDROGENS)) optimizeWhatIndex.replace("6");
		else if (optimizeWhat.equals(OPTIMIZE_SOLVENT)) optimizeWhatIndex.replace("7");
		else if (optimizeWhat.equals(OPTIMIZE_COUNTER)) optimizeWhatIndex.replace("8");
		else if (optimizeWhat.equals(OPTIMIZE_WATER)) optimizeWhatIndex.replace("9");
		else optimizeWhatIndex.replace("1");
	}
	
	/** Set by getter and setter. */
	private SettingsValue optimizeLigand = new SettingsValue(OPTIMIZE_LIGAND_NO);
	
	/** Set by getter and setter. */
	private SettingsValue optimizeLigandIndex = new SettingsValue("0");
	
	/**
	 * Gets whether ligand should be optimized in the Docking calculation
	 * 
	 * @return the optimizeLigand
	 */
	public SettingsValue getOptimizeLigand() {
		return optimizeLigand;
	}
	
	private void parseOptimizeLigandIndex() {
		switch (optimizeLigandIndex.intValue()) {
		case 0: optimizeLigand.replace(OPTIMIZE_LIGAND_NO); break;
		case 1: optimizeLigand.replace(OPTIMIZE_LIGAND_YES); break;
		default: optimizeLigand.replace(OPTIMIZE_LIGAND_NO);
		}
	}
	
	private void setOptimizeLigandIndex() {
		if (optimizeLigand.equals(OPTIMIZE_LIGAND_NO)) optimizeLigandIndex.replace("0");
		else if (optimizeLigand.equals(OPTIMIZE_LIGAND_YES)) optimizeLigandIndex.replace("1");
	}

	/** Set by getter and setter. */
	private SettingsValue rotationalSymmetry = new SettingsValue("1");
	
	/**
	 * Gets the rotational symmetry.
	 * 
	 * @return the rotational Symmetry
	 */
	public SettingsValue getRotationalSymmetry() {
		return rotationalSymmetry;
	}

	/** Set by getter and setter. */
	private SettingsValue geometrySearch = new SettingsValue("5");
	
	/** Set by getter and setter. */
	private SettingsValue scfConverger = new SettingsValue("1");
	
	/** Set by getter and setter. */
	private SettingsValue MOZYME = new SettingsValue("0");

	

	/** The Constant OPTIMIZE_GEOMETRY. */
	public static final String OPTIMIZE_GEOMETRY = ResourceManager.getResource("OPTIMIZE_GEOMETRY");
	
	/** The Constant SCF_ENERGY. */
	public static final String SCF_ENERGY = ResourceManager.getResource("SCF_ENERGY");
	
	/** The Constant DOCKING. */
	public static final String DOCKING = ResourceManager.getResource("DOCKING");
	
	/** The Constant CONFGEN. */
	public static final String CONFGEN = ResourceManager.getResource("CONFGEN");
	
	/** The Constant CONFENE. */
	public static final String CONFENE = ResourceManager.getResource("CONFENE");
	
	/** The Constant OPTIMIZE_WHOLE. */
	public static final String OPTIMIZE_WHOLE = ResourceManager.getResource("OPTIMIZE_WHOLE");
		
	/** The Constant OPTIMIZE_PROT. */
	public static final String OPTIMIZE_PROT = ResourceManager.getResource("OPTIMIZE_PROTEIN");
	
	/** The Constant OPTIMIZE_BACK. */
	public static final String OPTIMIZE_BACK = ResourceManager.getResource("OPTIMIZE_BACKBONE");
	
	/** The Constant OPTIMIZE_AARESID. */
	public static final String OPTIMIZE_AARESID = ResourceManager.getResource("OPTIMIZE_AMINOACIDRES");
	
	/** The Constant OPTIMIZE_HETERO. */
	public static final String OPTIMIZE_HETERO = ResourceManager.getResource("OPTIMIZE_HETEROGROUPS");
	
	/** The Constant OPTIMIZE_HYDROGENS. */
	public static final String OPTIMIZE_HYDROGENS = ResourceManager.getResource("OPTIMIZE_HYDROGENS");
	
	/** The Constant OPTIMIZE_SOLVENT. */
	public static final String OPTIMIZE_SOLVENT = ResourceManager.getResource("OPTIMIZE_SOLVENT");
	
	/** The Constant OPTIMIZE_COUNTER. */
	public static final String OPTIMIZE_COUNTER = ResourceManager.getResource("OPTIMIZE_COUNTERIONS");
	
	/** The Constant OPTIMIZE_WATER. */
	public static final String OPTIMIZE_WATER = ResourceManager.getResource("OPTIMIZE_WATER");
	
	/** The Constant OPTIMIZE_LIGAND_YES. */
	public static final String OPTIMIZE_LIGAND_YES = ResourceManager.getResource("OPTIMIZE_YES");
	
	/** The Constant OPTIMIZE_LIGAND_NO. */
	public static final String OPTIMIZE_LIGAND_NO = ResourceManager.getResource("OPTIMIZE_NO");
	
	/** The Constant USE. */
	public static final String USE = "1";
	
	/** The Constant DONOTUSE. */
	public static final String DONOTUSE = "0";
		
	/** Set by getter and setter. */
	private SettingsValue detailsAnalytGrad = new SettingsValue("0");

	/**
	 * Gets the detailsAnalytGrad setting.
	 * 
	 * @return the detailsAnalytGrad
	 */
	public SettingsValue getDetailsAnalytGrad() {
		return detailsAnalytGrad;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsPrecise = new SettingsValue("0");
	
	/**
	 * Gets the whether you need to specify a more precise algorithm.
	 * 
	 * @return the detailsPrecise
	 */
	public SettingsValue getDetailsPrecise() {
		return detailsPrecise;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsExternalCOSMOParam = new SettingsValue("0");
	
	/**
	 * Gets whether the ParseInput routine should read operator parameters (RSOLV, AVRAD, DCHOSM) for external COSMO solvation model from separate files (FILRSOLV, FILPCHRG) not regular input file (*.DAT).
	 * 
	 * @return the detailsExternalCOSMOParam
	 */
	public SettingsValue getDetailsExternalCOSMOParam() {
		return detailsExternalCOSMOParam;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsUseFMM = new SettingsValue("1");
	
	/**
	 * Gets whether to use FMM tolerance in energy calculations.
	 * 
	 * @return the detailsUseFMM
	 */
	public SettingsValue getDetailsNewTolerance() {
		return detailsUseFMM;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsMinFMM = new SettingsValue("0");
	
	/**
	 * Gets the detailsMinFMM
	 * 
	 * @return the detailsMinFMM
	 */
	public SettingsValue getDetailsMinFMM() {
		return detailsMinFMM;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsBufferZoneSize = new SettingsValue("5");
	
	/**
	 * Gets size of buffer zone between protein and solvent in Angstrom.
	 * 
	 * @return the bufferZoneSize
	 */
	public SettingsValue getDetailsBufferZoneSize() {
		return detailsBufferZoneSize;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsScanStepValue = new SettingsValue("45");
	
	/**
	 * Gets the Step value forχ, ω, ψ and θ angles.
	 * 
	 * @return the detailsScanStepValue
	 */
	public SettingsValue getDetailsScanStepValue() {
		return detailsScanStepValue;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsEnergyRange = new SettingsValue("2");
	
	/**
	 * Gets conformational energy range in kcal/mol.
	 * 
	 * @return the detailsEnergyRange
	 */
	public SettingsValue getDetailsEnergyRange() {
		return detailsEnergyRange;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsMaxNumConformers = new SettingsValue("10");
	
	/**
	 * Gets the maximum number of conformers allowed during conformational search.
	 * 
	 * @return the detailsMaxNumConformers
	 */
	public SettingsValue getDetailsMaxNumConformers() {
		return detailsMaxNumConformers;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsSimilarityThreshold = new SettingsValue("2.0");
	
	/**
	 * Gets simularity threshold for conformer RMSD.
	 * 
	 * @return the detailsSimilarityThreshold
	 */
	public SettingsValue getDetailsSimilarityThreshold() {
		return detailsSimilarityThreshold;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsMMCCROK = new SettingsValue("0");
	
	/**
	 * Gets the emulating original CROK procedure
	 * 
	 * @return the detailsMMCCROK
	 */
	public SettingsValue getDetailsUseXYZ() {
		return detailsMMCCROK;
	}

	/** Set by getter and setter. */
	private SettingsValue internal = new SettingsValue("false");
	
	/**
	 * Gets whether the user wants the structure to be shown in internal coordinates.
	 * 
	 * @return the internal
	 */
	public SettingsValue getInternal() {
		return internal;
	}
	
	/** Set by getter and setter. */
	private SettingsValue cartesian = new SettingsValue("true");
	
	/**
	 * Gets whether the user wants the structure to be shown in Cartesian coordinates.
	 * 
	 * @return the cartesian
	 */
	public SettingsValue getCartesian() {
		return cartesian;
	}
	
	
	/** Set by getter and setter. */
	private SettingsValue detailsTopography = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsKeepOrient = new SettingsValue("0");
	
	private SettingsValue maxSCFiterations= new SettingsValue("200");
	
	public SettingsValue getUseFMM() {
		return detailsUseFMM;
	}
	
	/**
	 * Gets the maximum number of SCF iterations.
	 * 
	 * @return the maxSCFiterations
	 */
	public SettingsValue getMaxSCFiterations() {
		return maxSCFiterations;
	}
	
	private SettingsValue detailsMulliken = new SettingsValue("0");
	
	/**
	 * Gets Allows skipping Mulliken Spin Density Calculation.
	 * 
	 * @return the detailsMulliken
	 */
	public SettingsValue getDetailsMulliken() {
		return detailsMulliken;
	}
	
	
	/**
	 * Gets whether the user wants the topography.
	 * 
	 * @return the detailsTopography
	 */
	public SettingsValue getDetailsTopography() {
		return detailsTopography;
	}
	
	private SettingsValue detailsPolar = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsPI = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsEnergyPart = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsLocalize = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsESR = new SettingsValue("0");
	
	public SettingsValue getDetailsPolar() {
		return detailsPolar;
	}
	public SettingsValue getDetailsPI() {
		return detailsPI;
	}
	public SettingsValue getDetailsEnergyPart() {
		return detailsEnergyPart;
	}
	public SettingsValue getDetailsLocalize() {
		return detailsLocalize;
	}
	public SettingsValue getDetailsESR() {
		return detailsESR;
	}
	
	/** Set by getter and setter. */
	private SettingsValue saveHOMO = new SettingsValue("9999");
	
	/** Set by getter and setter. */
	private SettingsValue saveLUMO = new SettingsValue("9999");

	/**
	 * Gets which HOMO to save as an output for ESP calculations. A value of 0 doesn't save any orbitals, 9999 saves all of them.
	 * 
	 * @return the saveHOMO
	 */
	public SettingsValue getSaveHOMO() {
		return saveHOMO;
	}

	/**
	 * Gets which LUMO to save as an output for ESP calculations. A value of 0 doesn't save any orbitals.
	 * 
	 * @return the saveLUMO
	 */
	public SettingsValue getSaveLUMO() {
		return saveLUMO;
	}

	private SettingsValue saveHOMOnLUMO = new SettingsValue("false");
	private SettingsValue saveSetOfMOs = new SettingsValue("false");
	private SettingsValue saveAllMOs = new SettingsValue("true");
	
	public SettingsValue getSaveHOMOnLUMO() {
		return saveHOMOnLUMO;
	}
	public SettingsValue getSaveSetOfMOs() {
		return saveSetOfMOs;
	}
	public SettingsValue getSaveAllMOs() {
		return saveAllMOs;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsMMOK = new SettingsValue("1");
	
	/**
	 * Gets ParseInput routine to check for silly input errors.
	 * 
	 * @return the detailsMMOK
	 */
	public SettingsValue getDetailsMMOK() {
		return detailsMMOK;
	}


	/** Set by getter and setter. */
	private SettingsValue detailsBondOrder = new SettingsValue("0");
	
	
	/**
	 * Gets whether to print the wiberg bond order.
	 * 
	 * @return the detailsBondOrder
	 */
	public SettingsValue getDetailsBondOrder() {
		return detailsBondOrder;
	}

	/** Set by getter and setter. */
	private SettingsValue detailsDensity = new SettingsValue("0");
	
	/**
	 * Gets whether to use transposed orbitals for the purpose of density calculation.
	 * 
	 * @return the detailsDensity
	 */
	public SettingsValue getDetailsDensity() {
		return detailsDensity;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsXYZCoord = new SettingsValue("0");
	
	/**
	 * Gets the SCF Convergence details
	 * 
	 * @return the detailsXYZCoord
	 */
	public SettingsValue getDetailsSCFConvDetails() {
		return detailsXYZCoord;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsInterADist = new SettingsValue("0");
	
	/**
	 * Gets the interesting atoms
	 * 
	 * @return the detailsInterADist
	 */
	public SettingsValue getDetailsInterADist() {
		return detailsInterADist;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsLarge = new SettingsValue("0");
	
	/**
	 * Gets the detailsLarge setting.
	 * 
	 * @return the detailsLarge
	 */
	public SettingsValue getDetailsLarge() {
		return detailsLarge;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsVectors = new SettingsValue("0");
	
	/**
	 * Gets the detailsVectors
	 * 
	 * @return the detailsVectors
	 */
	public SettingsValue getDetailsVectors() {
		return detailsVectors;
	}
	
	/** Set by getter and setter. */
	private SettingsValue detailsFock = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsGradients = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue detailsSpin = new SettingsValue("0");
	
	public SettingsValue getDetailsGradients() {
		return detailsGradients;
	}
	
	public SettingsValue getDetailsSpin() {
		return detailsSpin;
	}
	
	/** Set by getter and setter. */
	private SettingsValue title = new SettingsValue("Optimize geometry");
	
	/**
	 * Gets the title.
	 * 
	 * @return the title

	 */
	public SettingsValue getTitle() {
		return title;
	}

	/** Set by getter and setter. */
	private SettingsValue molecularCharge = new SettingsValue("0");

	/**
	 * Gets the molecular charge.
	 * 
	 * @return the molecularCharge
	 */
	public SettingsValue getMolecularCharge() {
		return molecularCharge;
	}

	/** Set by getter and setter. */
	private SettingsValue controlRestart = new SettingsValue("0");
	
	/** Set by getter and setter. */
	private SettingsValue timeLimit = new SettingsValue("10");
	
	/** The time limit units. */
	private SettingsValue timeLimitUnits = new SettingsValue("4");
	
	/** Set by getter and setter. */	
	private SettingsValue addKEforDRC = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue addKEforIRC = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue DRCdampKinetic = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue DRChPrio = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue hPrioStep = new SettingsValue("0.1");
	
	/** Set by getter and setter. */	
	private SettingsValue DRCtPrio = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue tPrioStep = new SettingsValue("0.1");
	
	/** Set by getter and setter. */	
	private SettingsValue DRCxPrio = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue xPrioStep = new SettingsValue("0.05");
	
	/** Set by getter and setter. */	
	private SettingsValue halfLifeForDRC = new SettingsValue("0");
	
	/** Set by getter and setter. */	
	private SettingsValue detailsExternParam = new SettingsValue("0");
	
	
	
	/**
	 * Gets the control restart.
	 * 
	 * @return the controlRestart
	 */
	public SettingsValue getControlRestart() {
		return controlRestart;
	}
	
	/**
	 * Gets the time limit.
	 * 
	 * @return the timeLimit
	 */
	public SettingsValue getTimeLimit() {
		return timeLimit;
	}
	
	/**
	 * Gets the time limit units.
	 * 
	 * @return the timeLimitUnits
	 */
	public SettingsValue getTimeLimitUnits() {
		return timeLimitUnits;
	}
	
	/**
	 * Gets the add k ef or drc.
	 * 
	 * @return the addKEforDRC
	 */
	public SettingsValue getAddKEforDRC() {
		return addKEforDRC;
	}
	
	/**
	 * Gets the adds the k ef or irc.
	 * 
	 * @return the addKEforIRC
	 */
	public SettingsValue getAddKEforIRC() {
		return addKEforIRC;
	}
	
	/**
	 * Gets the dr cdamp kinetic.
	 * 
	 * @return the DRCdampKinetic
	 */
	public SettingsValue getDRCdampKinetic() {
		return DRCdampKinetic;
	}
	
	/**
	 * Gets the dr c h prio.
	 * 
	 * @return the DRChPrio
	 */
	public SettingsValue getDRChPrio() {
		return DRChPrio;
	}
	
	/**
	 * Gets the h prio step.
	 * 
	 * @return the hPrioStep
	 */
	public SettingsValue gethPrioStep() {
		return hPrioStep;
	}
	
	/**
	 * Gets the dr c t prio.
	 * 
	 * @return the DRCtPrio
	 */
	public SettingsValue getDRCtPrio() {
		return DRCtPrio;
	}
	
	/**
	 * Gets the t prio step.
	 * 
	 * @return the tPrioStep
	 */
	public SettingsValue gettPrioStep() {
		return tPrioStep;
	}
	
	/**
	 * Gets the dr c x prio.
	 * 
	 * @return the DRCxPrio
	 */
	public SettingsValue getDRCxPrio() {
		return DRCxPrio;
	}
	
	/**
	 * Gets the x prio step.
	 * 
	 * @return the xPrioStep
	 */
	public SettingsValue getxPrioStep() {
		return xPrioStep;
	}
	
	/**
	 * Gets the half life for drc.
	 * 
	 * @return the halfLifeForDRC
	 */
	public SettingsValue getHalfLifeForDRC() {
		return halfLifeForDRC;
	}
	
	/**
	 * Gets the details extern param.
	 * 
	 * @return the detailsExternParam
	 */
	public SettingsValue getDetailsExternParam() {
		return detailsExternParam;
	}

	
	public SettingsValue getDetailsMMCCROK() {
		return detailsMMCCROK;
	}
	
	
    /*
     * Never reports a match with another settings bean.
     */
    public boolean matches(SettingsBean other) {
    	return false;
	}

}

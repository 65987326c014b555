/*
 * Holds the ZINDO block of a settings file as mutable SettingsValue fields and converts between
 * the numeric codes stored in the file and the display labels. The constructor calls read. It
 * scans lines for known keys until endZINDO, stores each raw value, and then runs the parse
 * methods to derive display fields such as jobType and method from the codes. Callers change
 * values through the objects the getters return. write then runs the set methods to turn display
 * fields back into codes and rewrites the file as a startZINDO to endZINDO block. CIlevel is the
 * one value kept shifted by one between memory and file.
 */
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
 * JavaBean to read and write ZINDO entries in setUpFiles.<br>
 * Each field is initialized with its default value.<br>
 *
 * This is an internal class.<br>
 *
 */
public class ZINDOSettingsBean implements SettingsBean {
	/**
	 * File given to the constructor; it is read there and is the target of the no-argument
	 * write().
	 */
	private File settingsFile;

	/**
	 * Labels are looked up once at class load; setCalculate compares jobType against these exact
	 * strings to choose code 1, 2 or 4.
	 */
	public static final String SCF_ENERGY = ResourceManager.getResource("SCF_ENERGY");
	public static final String OPTIMIZE_GEOMETRY = ResourceManager.getResource("OPTIMIZE_GEOMETRY");
	public static final String CONFIGURATION_INTERACTION = 
		ResourceManager.getResource("CONFIGURATION_INTERACTION");
	/**
	 * The order follows the calculate codes 1, 2 and 4; parseCalculate maps any code other than 1
	 * or 2 to CONFIGURATION_INTERACTION.
	 */
	public final static String[] JOB_TYPES = {
		SCF_ENERGY, OPTIMIZE_GEOMETRY, CONFIGURATION_INTERACTION
	};
	/**
	 * Display form of calculate, derived by parseCalculate; because the constructor calls read,
	 * this initializer is always replaced once construction succeeds.
	 */
	private SettingsValue jobType = new SettingsValue(CONFIGURATION_INTERACTION);
	/**
	 * Raw file code; 4 is what setCalculate writes for configuration interaction.
	 */
	private SettingsValue calculate = new SettingsValue("4");

	public static final String IEHT = "Iterative Extended H\u00fcckel";
	public static final String CNDO1 = "CNDO/1";
	public static final String CNDO2 = "CNDO/2";
	public static final String INDO1 = "INDO/1";
	public static final String INDO2 = "INDO/2";

	/**
	 * Index plus one gives the parameters code, e.g. CNDO2 at index 2 is code 3.
	 */
	public final static String[] PARAMETER_SETS = {
		IEHT, CNDO1, CNDO2, INDO1, INDO2
	};
	/**
	 * Display form of parameters; codes outside 1 to 5 read as INDO1 and are written back as 4.
	 */
	private SettingsValue method = new SettingsValue(INDO1);
	private SettingsValue parameters = new SettingsValue("4");

	/**
	 * Spin labels come from ResourceManager; setMultiplicity matches spinState against these same
	 * strings.
	 */
	public static final String SINGLET = ResourceManager.getResource("SINGLET");
	public static final String DOUBLET = ResourceManager.getResource("DOUBLET");
	public static final String TRIPLET = ResourceManager.getResource("TRIPLET");
	public static final String QUARTET = ResourceManager.getResource("QUARTET");
	public static final String QUINTET = ResourceManager.getResource("QUINTET");
	public static final String SEXTET = ResourceManager.getResource("SEXTET");

	/**
	 * Index plus one equals the multiplicity code, e.g. TRIPLET at index 2 is 3.
	 */
	public final static String[] SPIN_STATES = {
		SINGLET, DOUBLET, TRIPLET, QUARTET, QUINTET, SEXTET
	};
	/**
	 * Display form of multiplicity; any code outside 1 to 6 reads as SINGLET and is written back
	 * as 1.
	 */
	private SettingsValue spinState = new SettingsValue(SINGLET);
	private SettingsValue multiplicity = new SettingsValue("1");

	public static final String RHF = "RHF";
	public static final String UHF = "UHF";
	public static final String ROHF = "ROHF";

	/**
	 * Index plus one equals the scfType code: RHF 1, UHF 2, ROHF 3.
	 */
	public final static String[] SCF_METHODS = {
		RHF, UHF, ROHF
	};
	private SettingsValue scfMethod = new SettingsValue(RHF);
	private SettingsValue scfType = new SettingsValue("1");
	/**
	 * detailsSCRxnF, cavityRadius, dielectric and refractiveIndex have no display counterpart:
	 * they are stored and written as the same text.
	 */
	private SettingsValue detailsSCRxnF = new SettingsValue("0");
	private SettingsValue cavityRadius = new SettingsValue("5.0");
	private SettingsValue dielectric = new SettingsValue("78.50");
	private SettingsValue refractiveIndex = new SettingsValue("1.33287");
	/**
	 * In memory this holds the displayed CI level, one less than the file value. The initializer
	 * is in file form: with no CIlevel line, read's parseCIlevel turns 9 into 8.
	 */
	private SettingsValue CIlevel = new SettingsValue("9");

	public final static String SCF_CONVERGENCE_LEVEL03 = "1.0E-03";
	public final static String SCF_CONVERGENCE_LEVEL04 = "1.0E-04";
	public final static String SCF_CONVERGENCE_LEVEL05 = "1.0E-05";
	public final static String SCF_CONVERGENCE_LEVEL06 = "1.0E-06";
	public final static String SCF_CONVERGENCE_LEVEL07 = "1.0E-07";
	public final static String SCF_CONVERGENCE_LEVEL08 = "1.0E-08";
	public final static String SCF_CONVERGENCE_LEVEL09 = "1.0E-09";

	/**
	 * Index plus one equals the scfConvergence code, from 1.0E-03 as 1 through 1.0E-09 as 7; the
	 * default code 3 selects 1.0E-05.
	 */
	public final static String[] SCF_CONVERGENCE_THRESHOLDS = {
		SCF_CONVERGENCE_LEVEL03, 
		SCF_CONVERGENCE_LEVEL04, 
		SCF_CONVERGENCE_LEVEL05, 
		SCF_CONVERGENCE_LEVEL06, 
		SCF_CONVERGENCE_LEVEL07, 
		SCF_CONVERGENCE_LEVEL08, 
		SCF_CONVERGENCE_LEVEL09
	};
	/**
	 * Display form of scfConvergence; codes outside 1 to 7 fall back to 1.0E-05, which is written
	 * as 3.
	 */
	private SettingsValue scfConvergenceThreshold = new SettingsValue(SCF_CONVERGENCE_LEVEL05);
	private SettingsValue scfConvergence = new SettingsValue("3");
	private SettingsValue maxScfIterations = new SettingsValue("200");

	/**
	 * Localized labels; setGeometrySearch compares geoOptMethod against them to pick code 1, 2 or
	 * 3.
	 */
	public final static String NEWTON_RAPHSON = ResourceManager.getResource("NEWTON_RAPHSON");
	public final static String AUGMENTED_HESSIAN = ResourceManager.getResource("AUGMENTED_HESSIAN");
	public final static String MINIMIZE_GRADIENT_NORM = 
		ResourceManager.getResource("MINIMIZE_GRADIENT_NORM");

	/**
	 * Index plus one is the geometrySearch code; codes other than 2 or 3 read as NEWTON_RAPHSON.
	 */
	public final static String[] GEO_OPT_METHODS = {
		NEWTON_RAPHSON, AUGMENTED_HESSIAN, MINIMIZE_GRADIENT_NORM
	};
	private SettingsValue geoOptMethod = new SettingsValue(NEWTON_RAPHSON);
	private SettingsValue geometrySearch = new SettingsValue("1");

	/**
	 * The criteria labels are looked up by resource key; their position in
	 * GEO_CONVERGENCE_THRESHOLDS, not their text, ties each one to a code.
	 */
	public final static String GEO_CONVERGENCE_LEVEL01 = 
		ResourceManager.getResource("MAXIMUM_GRADIENT_COMPONENT_LT_1E3");
	public final static String GEO_CONVERGENCE_LEVEL02 = 
		ResourceManager.getResource("MAXIMUM_GRADIENT_COMPONENT_LT_5E4");
	public final static String GEO_CONVERGENCE_LEVEL03 = 
		ResourceManager.getResource("MAXIMUM_GRADIENT_COMPONENT_LT_1E4");
	public final static String GEO_CONVERGENCE_LEVEL04 = 
		ResourceManager.getResource("MAXIMUM_GRADIENT_COMPONENT_LT_1E5");
	public final static String GEO_CONVERGENCE_LEVEL05 = 
		ResourceManager.getResource("MAXIMUM_GRADIENT_COMPONENT_LT_1E6");
	public final static String GEO_CONVERGENCE_LEVEL06 = 
		ResourceManager.getResource("STEP_COMPONENTS_LT_1E4");
	public final static String GEO_CONVERGENCE_LEVEL07 = 
		ResourceManager.getResource("ENERGY_CHANGE_LT_5E7");
	public final static String GEO_CONVERGENCE_LEVEL08 = 
		ResourceManager.getResource("GRADIENT_NORM_LT_1E3");
	public final static String GEO_CONVERGENCE_LEVEL09 = 
		ResourceManager.getResource("GRADIENT_NORM_LT_5E4");
	public final static String GEO_CONVERGENCE_LEVEL10 = 
		ResourceManager.getResource("GRADIENT_NORM_LT_1E4");

	/**
	 * Index plus one is the geometryConvergence code, 1 to 10; parseGeometryConvergence treats
	 * every other code as level 01.
	 */
	public final static String[] GEO_CONVERGENCE_THRESHOLDS = {
		GEO_CONVERGENCE_LEVEL01,
		GEO_CONVERGENCE_LEVEL02,
		GEO_CONVERGENCE_LEVEL03,
		GEO_CONVERGENCE_LEVEL04,
		GEO_CONVERGENCE_LEVEL05,
		GEO_CONVERGENCE_LEVEL06,
		GEO_CONVERGENCE_LEVEL07,
		GEO_CONVERGENCE_LEVEL08,
		GEO_CONVERGENCE_LEVEL09,
		GEO_CONVERGENCE_LEVEL10
	};
	private SettingsValue geoConvergenceThreshold = new SettingsValue(GEO_CONVERGENCE_LEVEL01);
	private SettingsValue geometryConvergence = new SettingsValue("1");

	public final static String TM_CFG_VALENCE_BOND = 
		ResourceManager.getResource("VALENCE_BOND_MIXING");
	/**
	 * Plain-text orbital configuration labels; setMetalConfigMixing compares tmConfiguration
	 * against these exact strings.
	 */
	public final static String TM_CFG_S0 = "d[n]";
	public final static String TM_CFG_S1 = "d[n-1]s[1]";
	public final static String TM_CFG_S2 = "d[n-2]s[2]";

	/**
	 * Unlike the other choice arrays, this order does not follow the codes: VALENCE_BOND is 1, S1
	 * is 2, S2 is 3 and S0 is 4.
	 */
	public final static String[] TM_CONFIGURATIONS = {
		TM_CFG_VALENCE_BOND, TM_CFG_S0, TM_CFG_S1, TM_CFG_S2
	};
	/**
	 * Display form of metalConfigMixing; read in the constructor replaces this initializer through
	 * parseMetalConfigMixing.
	 */
	private SettingsValue tmConfiguration = new SettingsValue(NEWTON_RAPHSON);
	private SettingsValue metalConfigMixing = new SettingsValue("1");

	/**
	 * Free text taken from the whole line after the extraKeywords key, so it may contain spaces.
	 */
	private SettingsValue extraKeywords = new SettingsValue("");

	public final static String MINIMAL_OUTPUT = 
		ResourceManager.getResource("MINIMAL");
	public final static String STANDARD_OUTPUT = 
		ResourceManager.getResource("STANDARD");
	public final static String LARGE_OUTPUT = 
		ResourceManager.getResource("LARGE");

	/**
	 * The printAmount code is index minus one: MINIMAL -1, STANDARD 0, LARGE 1.
	 */
	public final static String[] OUTPUT_LEVELS = {
		MINIMAL_OUTPUT, STANDARD_OUTPUT, LARGE_OUTPUT
	};
	/**
	 * Display form of printAmount; any code other than 0 or 1 reads as MINIMAL and is written as
	 * -1.
	 */
	private SettingsValue outputLevel = new SettingsValue(MINIMAL_OUTPUT);
	private SettingsValue printAmount = new SettingsValue("-1");
	private SettingsValue saveInput = new SettingsValue("0");
	/**
	 * Save flags pass straight through: they are stored and written as the text read.
	 */
	private SettingsValue saveOutput = new SettingsValue("1");
	private SettingsValue saveGraphics = new SettingsValue("0");
	private SettingsValue saveBasis = new SettingsValue("0");
	private SettingsValue saveSummary = new SettingsValue("0");
	private SettingsValue saveOpt = new SettingsValue("0");
	private SettingsValue saveLog = new SettingsValue("1");
	private SettingsValue detailsMap = new SettingsValue("0");

	/**
	 * Like extraKeywords, the title is read from the whole line after its key and written on its
	 * own line.
	 */
	private SettingsValue title = new SettingsValue("Configuration_Interaction");
	/**
	 * These values pass through read and write unchanged; of them, only spectraCutoff has a getter
	 * in this class.
	 */
	private SettingsValue controlRestart = new SettingsValue("0");
	private SettingsValue spaceSymmetry = new SettingsValue("1");
	private SettingsValue maxGeometrySteps = new SettingsValue("100");
	private SettingsValue spectraCutoff = new SettingsValue("110");
	private SettingsValue saveVectors = new SettingsValue("0");
	private SettingsValue saveCon = new SettingsValue("0");
	private SettingsValue netCharge = new SettingsValue("0");

	/**
	 * Constructs a new ZINDOSettingsBean from a settings file.
	 */
	public ZINDOSettingsBean(File settingsFile) throws IOException {
		// Stored before reading so that write() later rewrites the same file.
		this.settingsFile = settingsFile;
		// An IOException, or the NoSuchElementException caused by a key without a value, leaves
		// the constructor, so no partly read bean is returned.
		read(settingsFile);
	}

	/**
	 * Called internally when the settings bean is constructed.<br>
	 * Parses the ZINDO entries in the settings file and derives the<br>
	 * displayed values from the numeric codes.<br>
	 */
	public void read(File settingsFile) throws IOException {
		// try-with-resources closes the reader even when parsing throws; in that case the parse
		// methods after the loop do not run.
		try (BufferedReader bufferedReader = new BufferedReader(
			new FileReader(settingsFile), 4096)) {
			String inbuf;
			String token;

			while ((inbuf = bufferedReader.readLine()) != null) {	// Read a line!
				// Only spaces separate words, so a tab-indented line keeps the tab in its first
				// token and no startsWith test matches it.
				StringTokenizer st = new StringTokenizer(inbuf, " ");	//Parse words!

				if (!st.hasMoreTokens())				// Skip blank lines!
					continue;

				// Keys are matched by prefix in this order, so the first branch whose key starts
				// the token wins; a new key that begins with an existing key's name must go before
				// it. Each key expects its value as the next space-separated word. Unknown words
				// are ignored.
				token = st.nextToken();
				// The start marker is only skipped; nothing waits for it, so lines before it are
				// scanned too.
				if(token.startsWith("startZINDO")) {
					continue;
				} else if(token.startsWith("calculate")) {
					calculate.replace(st.nextToken());
					continue;
				} else if(token.startsWith("parameters")) {
					parameters.replace(st.nextToken());
					continue;
				} else if(token.startsWith("multiplicity")) {
					multiplicity.replace(st.nextToken());
					continue;
				} else if(token.startsWith("detailsSCRxnF")) {
					detailsSCRxnF.replace(st.nextToken());
					continue;
				} else if(token.startsWith("cavityRadius")) {
					cavityRadius.replace(st.nextToken());
					continue;
				} else if(token.startsWith("dielectric")) {
					dielectric.replace(st.nextToken());
					continue;
				} else if(token.startsWith("refractiveIndex")) {
					refractiveIndex.replace(st.nextToken());
					continue;
				} else if(token.startsWith("CIlevel")) {
					CIlevel.replace(st.nextToken());
					continue;
				} else if(token.startsWith("geometrySearch")) {
					geometrySearch.replace(st.nextToken());
					continue;
				} else if(token.startsWith("geometryConvergence")) {
					geometryConvergence.replace(st.nextToken());
					continue;
				} else if(token.startsWith("scfConvergence")) {
					scfConvergence.replace(st.nextToken());
					continue;
				} else if(token.startsWith("maxScfIterations")) {
					maxScfIterations.replace(st.nextToken());
					continue;
				} else if(token.startsWith("scfType")) {
					scfType.replace(st.nextToken());
					continue;
				} else if(token.startsWith("metalConfigMixing")) {
					metalConfigMixing.replace(st.nextToken());
					continue;
				} else if(token.startsWith("printAmount")) {
					printAmount.replace(st.nextToken());
					continue;
				} else if(token.startsWith("detailsMap")) {
					detailsMap.replace(st.nextToken());
					continue;
				} else if(token.startsWith("extraKeywords")) {
					// The value is the whole next raw line; any other words on the key line are
					// ignored.
					inbuf = bufferedReader.readLine();
					extraKeywords.replace(inbuf);
					continue;
				} else if(token.startsWith("saveInput")) {
					saveInput.replace(st.nextToken());
					continue;
				} else if(token.startsWith("saveOutput")) {
					saveOutput.replace(st.nextToken());
					continue;
				} else if(token.startsWith("saveGraphics")) {
					saveGraphics.replace(st.nextToken());
					continue;
				} else if(token.startsWith("saveBasis")) {
					saveBasis.replace(st.nextToken());
					continue;
				} else if(token.startsWith("saveSummary")) {
					saveSummary.replace(st.nextToken());
					continue;
				} else if(token.startsWith("saveOpt")) {
					saveOpt.replace(st.nextToken());
					continue;
				} else if(token.startsWith("saveLog")) {
					saveLog.replace(st.nextToken());
					continue;
				} else if(token.startsWith("title")) {
					inbuf = bufferedReader.readLine();
					title.replace(inbuf);
					continue;
				} else if (token.startsWith("controlRestart")) {
					controlRestart.replace(st.nextToken());
					continue;
				} else if (token.startsWith("spaceSymmetry")) {
					spaceSymmetry.replace(st.nextToken());
					continue;
				} else if (token.startsWith("maxGeometrySteps")) {
					maxGeometrySteps.replace(st.nextToken());
					continue;
				} else if(token.startsWith("spectraCutoff")) {
					spectraCutoff.replace(st.nextToken());
					continue;
				} else if (token.startsWith("saveVectors")) {
					saveVectors.replace(st.nextToken());
					continue;
				} else if (token.startsWith("saveCon")) {
					saveCon.replace(st.nextToken());
					continue;
				} else if (token.startsWith("netCharge")) {
					netCharge.replace(st.nextToken());
					continue;
				} else if(token.startsWith("endZINDO")) {
					// Stops at the end marker so that keys after the block are not read.
					break;
				}
			}
		}

		// Runs only after the loop, so file values and field defaults alike are converted to
		// display form. If the file has no CIlevel line, each further call to read lowers the
		// in-memory level by one again.
		parseCalculate();
		parseParameters();
		parseMultiplicity();
		parseScfType();
		parseScfConvergence();
		parseGeometrySearch();
		parseGeometryConvergence();
		parseMetalConfigMixing();
		parsePrintAmount();
		parseCIlevel();
	}

	/**
	 * No customization is applied to ZINDO settings.
	 */
	public void customize(String customization) {
	}

	/**
	 * Writes this ZINDOSettingsBean to its settings file.
	 * 
	 * @post the settings file is updated.
	 */
	public void write() {
		// Rewrites the file this bean was constructed from.
		write(settingsFile);
	}

	/**
	 * Writes this ZINDOSettingsBean to the specified settings file.
	 * 
	 * @post the settings file is updated.
	 */
	public void write(File settingsFile) {
		PrintWriter out = null;

		try {
			// FileWriter truncates the file, so afterwards it holds only the ZINDO block printed
			// below. If opening fails, the stack trace is printed and the method returns without
			// writing and without reporting an error to the caller.
			out = new PrintWriter(
				new BufferedWriter( new FileWriter(settingsFile) ) );
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// Every display value is converted back to its code before printing. setExtraKeywords
		// joins lines, and setCIlevel raises CIlevel by one, e.g. displayed 8 becomes 9.
		setCalculate();
		setParameters();
		setMultiplicity();
		setScfType();
		setScfConvergence();
		setGeometrySearch();
		setGeometryConvergence();
		setMetalConfigMixing();
		setExtraKeywords();
		setPrintAmount();
		setCIlevel();

		out.println("startZINDO");
		out.println("   calculate " + calculate);
		out.println("   parameters " + parameters);
		out.println("   multiplicity " + multiplicity);
		out.println("   detailsSCRxnF " + detailsSCRxnF);
		out.println("   cavityRadius " + cavityRadius);
		out.println("   dielectric " + dielectric);
		out.println("   refractiveIndex " + refractiveIndex);
		out.println("   CIlevel " + CIlevel);
		// Undoes setCIlevel right after printing so the in-memory value is the displayed one
		// again; without this, repeated writes would store 9, then 10, then 11.
		parseCIlevel();
		out.println("   geometrySearch " + geometrySearch);
		out.println("   geometryConvergence " + geometryConvergence);
		out.println("   scfConvergence " + scfConvergence);
		out.println("   maxScfIterations " + maxScfIterations);
		out.println("   scfType " + scfType);
		out.println("   metalConfigMixing " + metalConfigMixing);
		out.println("   printAmount " + printAmount);
		out.println("   detailsMap " + detailsMap);
		// The marker and the value go on separate lines, matching how read takes the next whole
		// line for extraKeywords and title.
		out.println("   extraKeywords");
		out.println(extraKeywords);
		out.println("   saveInput " + saveInput);
		out.println("   saveOutput " + saveOutput);
		out.println("   saveGraphics " + saveGraphics);
		out.println("   saveBasis " + saveBasis);
		out.println("   saveSummary " + saveSummary);
		out.println("   saveOpt " + saveOpt);
		out.println("   saveLog " + saveLog);
		out.println("   title");
		out.println(title);
		out.println("   controlRestart " + controlRestart);
		out.println("   spaceSymmetry " + spaceSymmetry);
		out.println("   maxGeometrySteps " + maxGeometrySteps);
		out.println("   spectraCutoff " + spectraCutoff);
		out.println("   saveVectors " + saveVectors);
		out.println("   saveCon " + saveCon);
		out.println("   netCharge " + netCharge);
		out.println("endZINDO");

		// PrintWriter throws no IOException, so a failure while writing is not passed to the
		// caller.
		out.flush();
		out.close();
	}

	/**
	 * Returns the job type.
	 */
	public SettingsValue getJobType() {
		// Returns the live field, so calling replace on it changes what the next write converts
		// into the calculate code.
		return jobType;
	}

	private void parseCalculate() {
		// Codes 1 and 2 pick their labels; any other code, such as 3 or 4, becomes configuration
		// interaction, which setCalculate then writes as 4.
		switch (calculate.intValue()) {
			case 1: jobType.replace(SCF_ENERGY); break;
			case 2: jobType.replace(OPTIMIZE_GEOMETRY); break;
			default: jobType.replace(CONFIGURATION_INTERACTION); break;
		}
	}

	private void setCalculate() {
		// Any jobType other than the first two labels writes code 4.
		if (jobType.equals(SCF_ENERGY)) {
			calculate.replace("1");
		} else if (jobType.equals(OPTIMIZE_GEOMETRY)) {
			calculate.replace("2");
		} else {
			calculate.replace("4"); // config interact
		}
	}

	/**
	 * Returns the parameter set.
	 */
	public SettingsValue getMethod() {
		return method;
	}

	private void parseParameters() {
		// Codes 1 to 5 follow PARAMETER_SETS order, e.g. 3 gives CNDO/2.
		switch (parameters.intValue()) {
			case 1: method.replace(IEHT); break;
			case 2: method.replace(CNDO1); break;
			case 3: method.replace(CNDO2); break;
			case 4: method.replace(INDO1); break;
			case 5: method.replace(INDO2); break;
			default: method.replace(INDO1); break;
		}
	}

	private void setParameters() {
		// Unknown labels fall back to code 4, the same code as INDO/1.
		if (method.equals(IEHT)) {
			parameters.replace("1");
		} else if (method.equals(CNDO1)) {
			parameters.replace("2");
		} else if (method.equals(CNDO2)) {
			parameters.replace("3");
		} else if (method.equals(INDO1)) {
			parameters.replace("4");
		} else if (method.equals(INDO2)) {
			parameters.replace("5");
		} else {
			parameters.replace("4"); // INDO1
		}
	}

	/**
	 * Returns the spin state.
	 */
	public SettingsValue getSpinState() {
		return spinState;
	}

	private void parseMultiplicity() {
		// e.g. code 5 gives QUINTET; code 0 or 7 gives SINGLET.
		switch (multiplicity.intValue()) {
			case 1: spinState.replace(SINGLET); break;
			case 2: spinState.replace(DOUBLET); break;
			case 3: spinState.replace(TRIPLET); break;
			case 4: spinState.replace(QUARTET); break;
			case 5: spinState.replace(QUINTET); break;
			case 6: spinState.replace(SEXTET); break;
			default: spinState.replace(SINGLET); break;
		}
	}

	private void setMultiplicity() {
		if (spinState.equals(SINGLET)) {
			multiplicity.replace("1");
		} else if (spinState.equals(DOUBLET)) {
			multiplicity.replace("2");
		} else if (spinState.equals(TRIPLET)) {
			multiplicity.replace("3");
		} else if (spinState.equals(QUARTET)) {
			multiplicity.replace("4");
		} else if (spinState.equals(QUINTET)) {
			multiplicity.replace("5");
		} else if (spinState.equals(SEXTET)) {
			multiplicity.replace("6");
		} else {
			multiplicity.replace("1");
		}
	}


	/**
	 * Returns the SCF type.
	 */
	public SettingsValue getScfMethod() {
		return scfMethod;
	}

	private void parseScfType() {
		// Only 2 and 3 are special; 1 and any other code read as RHF.
		switch (scfType.intValue()) {
			case 2: scfMethod.replace(UHF); break;
			case 3: scfMethod.replace(ROHF); break;
			default: scfMethod.replace(RHF); break;
		}
	}

	private void setScfType() {
		// Unknown labels are written as 1, the RHF code.
		if (scfMethod.equals(ROHF)) {
			scfType.replace("3");
		} else if (scfMethod.equals(UHF)) {
			scfType.replace("2");
		} else {
			scfType.replace("1"); // RHF
		}
	}

	/**
	 * Returns the CI level.
	 */
	public SettingsValue getCIlevel() {
		return CIlevel;
	}

	// The file stores the CI level one higher than the displayed value.
	private void parseCIlevel() {
		// File to display, e.g. file 9 becomes 8. read calls this after loading, and write calls
		// it after printing.
		CIlevel.replace( String.valueOf(CIlevel.intValue()-1) );
	}

	private void setCIlevel() {
		// Display to file, e.g. 8 becomes 9; only write calls this, and it always follows with
		// parseCIlevel.
		CIlevel.replace( String.valueOf(CIlevel.intValue()+1) );
	}

	/**
	 * Returns the self-consistent reaction field details setting.
	 */
	public SettingsValue getDetailsSCRxnF() {
		return detailsSCRxnF;
	}

	/**
	 * Returns the cavity radius.
	 */
	public SettingsValue getCavityRadius() {
		return cavityRadius;
	}

	/**
	 * Returns the dielectric.
	 */
	public SettingsValue getDielectric() {
		return dielectric;
	}

	/**
	 * Returns the refractive index.
	 */
	public SettingsValue getRefractiveIndex() {
		return refractiveIndex;
	}

	/**
	 * Returns the SCF threshold.
	 */
	public SettingsValue getScfConvergenceThreshold() {
		return scfConvergenceThreshold;
	}

	private void parseScfConvergence() {
		// e.g. code 4 gives 1.0E-06; 0 or 8 give 1.0E-05.
		switch (scfConvergence.intValue()) {
			case 1: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL03); break;
			case 2: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL04); break;
			case 3: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL05); break;
			case 4: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL06); break;
			case 5: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL07); break;
			case 6: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL08); break;
			case 7: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL09); break;
			default: scfConvergenceThreshold.replace(SCF_CONVERGENCE_LEVEL05); break;
		}
	}

	private void setScfConvergence() {
		// Checked from tightest to loosest; any other text falls back to code 3, that is 1.0E-05.
		if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL09)) {
			scfConvergence.replace("7");
		} else if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL08)) {
			scfConvergence.replace("6");
		} else if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL07)) {
			scfConvergence.replace("5");
		} else if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL06)) {
			scfConvergence.replace("4");
		} else if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL05)) {
			scfConvergence.replace("3");
		} else if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL04)) {
			scfConvergence.replace("2");
		} else if (scfConvergenceThreshold.equals(SCF_CONVERGENCE_LEVEL03)) {
			scfConvergence.replace("1");
		} else {
			scfConvergence.replace("3");
		}
	}

	/**
	 * Returns maximum number of SCF iterations.
	 */
	public SettingsValue getMaxScfIterations() {
		return maxScfIterations;
	}

	/**
	 * Returns the geometry optimization method.
	 */
	public SettingsValue getGeoOptMethod() {
		return geoOptMethod;
	}

	private void parseGeometrySearch() {
		// Code 1 and every code except 2 or 3 select NEWTON_RAPHSON.
		switch (geometrySearch.intValue()) {
			case 2: geoOptMethod.replace(AUGMENTED_HESSIAN); break;
			case 3: geoOptMethod.replace(MINIMIZE_GRADIENT_NORM); break;
			default: geoOptMethod.replace(NEWTON_RAPHSON); break;
		}
	}

	private void setGeometrySearch() {
		if (geoOptMethod.equals(MINIMIZE_GRADIENT_NORM)) {
			geometrySearch.replace("3");
		} else if (geoOptMethod.equals(AUGMENTED_HESSIAN)) {
			geometrySearch.replace("2");
		} else {
			geometrySearch.replace("1");
		}
	}

	/**
	 * Returns the geometry convergence threshold.
	 */
	public SettingsValue getGeoConvergenceThreshold() {
		return geoConvergenceThreshold;
	}

	private void parseGeometryConvergence() {
		// e.g. code 7 gives GEO_CONVERGENCE_LEVEL07; codes 1, 0 or 11 all give level 01.
		switch (geometryConvergence.intValue()) {
			case 2: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL02); break;
			case 3: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL03); break;
			case 4: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL04); break;
			case 5: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL05); break;
			case 6: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL06); break;
			case 7: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL07); break;
			case 8: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL08); break;
			case 9: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL09); break;
			case 10: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL10); break;
			default: geoConvergenceThreshold.replace(GEO_CONVERGENCE_LEVEL01); break;
		}
	}

	private void setGeometryConvergence() {
		if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL10)) {
			geometryConvergence.replace("10");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL09)) {
			geometryConvergence.replace("9");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL08)) {
			geometryConvergence.replace("8");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL07)) {
			geometryConvergence.replace("7");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL06)) {
			geometryConvergence.replace("6");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL05)) {
			geometryConvergence.replace("5");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL04)) {
			geometryConvergence.replace("4");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL03)) {
			geometryConvergence.replace("3");
		} else if (geoConvergenceThreshold.equals(GEO_CONVERGENCE_LEVEL02)) {
			geometryConvergence.replace("2");
		} else {
			geometryConvergence.replace("1");
		}
	}

	/**
	 * Returns the metal ion configuration.
	 */
	public SettingsValue getTmConfiguration() {
		return tmConfiguration;
	}

	private void parseMetalConfigMixing() {
		// Code 4 maps to TM_CFG_S0, not to the fourth array entry; e.g. code 2 gives TM_CFG_S1,
		// and any code but 2 to 4 gives valence-bond mixing.
		switch (metalConfigMixing.intValue()) {
			case 2: tmConfiguration.replace(TM_CFG_S1); break;
			case 3: tmConfiguration.replace(TM_CFG_S2); break;
			case 4: tmConfiguration.replace(TM_CFG_S0); break;
			default: tmConfiguration.replace(TM_CFG_VALENCE_BOND); break;
		}
	}

	private void setMetalConfigMixing() {
		// Any label other than the three orbital configurations is written as 1.
		if (tmConfiguration.equals(TM_CFG_S0)) {
			metalConfigMixing.replace("4");
		} else if (tmConfiguration.equals(TM_CFG_S2)) {
			metalConfigMixing.replace("3");
		} else if (tmConfiguration.equals(TM_CFG_S1)) {
			metalConfigMixing.replace("2");
		} else {
			metalConfigMixing.replace("1");
		}
	}

	/**
	 * Returns extra keywords.
	 */
	public SettingsValue getExtraKeywords() {
		return extraKeywords;
	}

	// Extra keywords are written on a single line, so line breaks become spaces.
	private void setExtraKeywords() {
		// After a replacement i is not advanced: the separator has become a space, so the next
		// search from i finds only later separators. Where the separator is \r\n, "A\r\nB" becomes
		// "A B". The change stays in the field, not just in the written copy.
		int i = 0;
		String newline = System.getProperty("line.separator");

		while ((i = extraKeywords.indexOf(newline, i)) > -1) {
			extraKeywords.replace(i, i + newline.length(), " ");
		}
	}

	/**
	 * Returns whether or not to save the input file.
	 */
	public SettingsValue getSaveInput() {
		return saveInput;
	}

	/**
	 * Returns whether or not to save the log.
	 */
	public SettingsValue getSaveLog() {
		return saveLog;
	}

	/**
	 * Returns whether or not to save the output file.
	 */
	public SettingsValue getSaveOutput() {
		return saveOutput;
	}

	/**
	 * Returns the output print level.
	 */
	public SettingsValue getOutputLevel() {
		return outputLevel;
	}

	private void parsePrintAmount() {
		// e.g. code 1 gives LARGE; -1, 2 or any other code gives MINIMAL.
		switch (printAmount.intValue()) {
			case 0: outputLevel.replace(STANDARD_OUTPUT); break;
			case 1: outputLevel.replace(LARGE_OUTPUT); break;
			default: outputLevel.replace(MINIMAL_OUTPUT); break;
		}
	}

	private void setPrintAmount() {
		// Any label other than LARGE or STANDARD is written as -1.
		if (outputLevel.equals(LARGE_OUTPUT)) {
			printAmount.replace("1");
		} else if (outputLevel.equals(STANDARD_OUTPUT)) {
			printAmount.replace("0");
		} else {
			printAmount.replace("-1");
		}
	}

	/**
	 * Returns whether or not to save graphics.
	 */
	public SettingsValue getSaveGraphics() {
		return saveGraphics;
	}

	/**
	 * Returns whether or not to save the basis.
	 */
	public SettingsValue getSaveBasis() {
		return saveBasis;
	}

	/**
	 * Returns whether or not to save the summary.
	 */
	public SettingsValue getSaveSummary() {
		return saveSummary;
	}

	/**
	 * Returns whether or not to save the opt file.
	 */
	public SettingsValue getSaveOpt() {
		return saveOpt;
	}

	/**
	 * Returns whether or not to save the map.
	 */
	public SettingsValue getDetailsMap() {
		return detailsMap;
	}

	/**
	 * Returns the spectra cutoff.
	 */
	public SettingsValue getSpectraCutoff() {
		return spectraCutoff;
	}

	public boolean matches(SettingsBean other) {
		// Returns false for every argument, itself included, so this bean never reports a match.
		return false;
	}
}

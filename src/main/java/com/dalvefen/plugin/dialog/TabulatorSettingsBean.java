/*
 * Loads and saves the tabulator's plain-text settings file, holding each option as a SettingsValue
 * that dialog code reads and changes through the getters. Many options exist twice: as the raw
 * code or token stored in the file (for example ED_colorBy "4") and as a display label taken from
 * ResourceManager (for example colorBy). read() parses the file into the raw fields and then calls
 * the parse* helpers to derive the labels. write() first calls the set* helpers to turn the labels
 * back into raw values and then prints every section in a fixed order. A call to write() after
 * read() therefore keeps changes made to either form, as long as the labels are the ones these
 * helpers compare against.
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

public class TabulatorSettingsBean implements SettingsBean {

	/**
	 * File given to the constructor; the no-argument write() saves back to it.
	 */
	private File settingsFile;
	/**
	 * Copied as is from and to the top-level returnTabulatorOutput line.
	 */
	private SettingsValue returnTabulatorOutput = new SettingsValue( "1" );

//Isosurface
	public static final String ELECTRON_DENSITY = ResourceManager.getResource("ELECTRON_DENSITY");
	public static final String MOLECULAR_ORBITALS = ResourceManager.getResource("MOLECULAR_ORBITALS");
	public static final String ELECTROSTATIC_POTENTIAL = ResourceManager.getResource("ELECTROSTATIC_POTENTIAL");
	public static final String SUPERDELOCALIZABILITY = ResourceManager.getResource("SUPERDELOCALIZABILITY");
	public static final String UVVIS_ABSORPTION_AMPLITUDES = ResourceManager.getResource("UVVIS_ABSORPTION_AMPLITUDES");
	/**
	 * parseSurfaceType and setSurfaceType translate between these labels and the surfaceType file
	 * token; any label not in the list is saved as electronDensity.
	 */
	public static final String[] ISOSURFACES = {ELECTRON_DENSITY, MOLECULAR_ORBITALS, ELECTROSTATIC_POTENTIAL, SUPERDELOCALIZABILITY, UVVIS_ABSORPTION_AMPLITUDES};
	/**
	 * Display label for the surface; derived from surfaceType on read and turned back into it on
	 * write.
	 */
	private SettingsValue isosurface = new SettingsValue( ELECTRON_DENSITY );
	/**
	 * Token as stored in the file, such as MOs or transitionAmplitude.
	 */
	private SettingsValue surfaceType = new SettingsValue( "electronDensity" );
//Color by
	public static final String COLOR_BY_DENSITY_GRADIENT = ResourceManager.getResource("DENSITY_GRADIENT");
	public static final String COLOR_BY_ESP = ResourceManager.getResource("ELECTROSTATIC_POTENTIAL");
	public static final String COLOR_BY_ISOVALUE = ResourceManager.getResource("ISOVALUE");
	public static final String COLOR_BY_HOMO = ResourceManager.getResource("HOMO");
	public static final String COLOR_BY_LUMO = ResourceManager.getResource("LUMO");
	public static final String COLOR_BY_FRONTIER_DENSITY = ResourceManager.getResource("FRONTIER_DENSITY");
	public static final String COLOR_BY_SUPERDELOCALIZABILITY = ResourceManager.getResource("SUPERDELOCALIZABILITY");
	/**
	 * The ED_colorBy code for each label is its position here plus one; COLOR_BY_HOMO sits at
	 * index 3 and is stored as code 4.
	 */
	public static final String[] COLORS = {COLOR_BY_DENSITY_GRADIENT, COLOR_BY_ESP, COLOR_BY_ISOVALUE, COLOR_BY_HOMO, COLOR_BY_LUMO, COLOR_BY_FRONTIER_DENSITY, COLOR_BY_SUPERDELOCALIZABILITY};
	private SettingsValue colorBy = new SettingsValue( COLOR_BY_DENSITY_GRADIENT );
	/**
	 * Display label from COLOR_SCHEMES. Using a static constant declared further down is legal
	 * because static fields are set when the class loads, before any instance exists.
	 */
	private SettingsValue colorTable = new SettingsValue( STANDARD_SPECTRAL_COLORS );
//Color scheme
	public static final String STANDARD_SPECTRAL_COLORS = ResourceManager.getResource("STANDARD_SPECTRAL_COLORS");
	public static final String ELECTRICAL_COLORS = ResourceManager.getResource("ELECTRICAL_COLORS");
	public static final String SPARTAN_COLORS = ResourceManager.getResource("SPARTAN_COLORS");
	/**
	 * getColorTableFileName maps each of these labels to a .rng file name.
	 */
	public static final String[] COLOR_SCHEMES = {STANDARD_SPECTRAL_COLORS, ELECTRICAL_COLORS, SPARTAN_COLORS};
//=================================================================================================================
	private SettingsValue ED_value = new SettingsValue( "0.01" );
	private SettingsValue ED_frontierWeight = new SettingsValue( "3" );
	private SettingsValue ED_reagentEnergy = new SettingsValue( "0" );
	private SettingsValue ED_lumoplus = new SettingsValue( "0" );
	private SettingsValue ED_homominus = new SettingsValue( "10000" ); //Max HOMO
	/**
	 * Numeric colour-by code (1 to 7) as written in the density block; colorBy holds the matching
	 * label.
	 */
	private SettingsValue ED_colorBy = new SettingsValue( "1" );
	/**
	 * Numeric scheme code (1 to 3) derived from colorTable by parseColorScheme and
	 * setED_colorScheme.
	 */
	private SettingsValue ED_colorTable = new SettingsValue( "1" );
	/**
	 * Code 1, 2 or 3 for the frontier-density reaction type; it matches the REACTION_TYPES
	 * position plus one.
	 */
	private SettingsValue ED_frontierDensityType = new SettingsValue( "1" );
	/**
	 * Same 1 to 3 coding as ED_frontierDensityType, but for SD_reactionType.
	 */
	private SettingsValue ED_superdelocType = new SettingsValue( "1" );
	public static final String ELECTROPHILIC = ResourceManager.getResource("ELECTROPHILIC");
	public static final String NUCLEOPHILIC = ResourceManager.getResource("NUCLEOPHILIC");
	public static final String RADICAL = ResourceManager.getResource("RADICAL");
	public static final String[] REACTION_TYPES = {ELECTROPHILIC, NUCLEOPHILIC, RADICAL};
	/**
	 * Display label of the frontier-density reaction type, kept in step with
	 * ED_frontierDensityType.
	 */
	private SettingsValue FD_reactionType = new SettingsValue( ELECTROPHILIC );
	/**
	 * Display label of the superdelocalizability reaction type, kept in step with
	 * ED_superdelocType.
	 */
	private SettingsValue SD_reactionType = new SettingsValue( ELECTROPHILIC );
//=================================================================================================================
	private SettingsValue MO_value = new SettingsValue( "0.06" );
	/**
	 * Together with MO_homominus, the pairs 0/0 and 9999/9999 act as markers that parseMO_save
	 * turns into the save flags below.
	 */
	private SettingsValue MO_lumoplus = new SettingsValue( "100" );
	private SettingsValue MO_homominus = new SettingsValue( "100" );
	/**
	 * After parseMO_save exactly one of these three flags is "true"; setMO_save reads them back
	 * into the two counts.
	 */
	private SettingsValue MO_saveHOMOnLUMO = new SettingsValue( "false" );
	private SettingsValue MO_saveSetOf = new SettingsValue( "false" );
	private SettingsValue MO_saveAll = new SettingsValue( "true" );
//=================================================================================================================
	public static final String ESP_PCHARGES_METHOD = ResourceManager.getResource("PARTIAL_CHARGES");
	public static final String ESP_MULTIPOLE_METHOD = ResourceManager.getResource("MULTIPOLE_EXPANSION");
	public static final String ESP_ANALYTIC_METHOD = ResourceManager.getResource("ANALYTIC_EVALUATION");
	public static final String[] ESP_METHODS = {ESP_PCHARGES_METHOD, ESP_MULTIPOLE_METHOD, ESP_ANALYTIC_METHOD};
	public static final String DEFAULT_NUM_GAUSSIANS = ResourceManager.getResource("DEFAULT");
	/**
	 * Choices for the contraction length; the DEFAULT entry is stored in the file as contrLength
	 * 0.
	 */
	public static final String[] GAUSSIANS_PER_STO = {DEFAULT_NUM_GAUSSIANS, "1", "2", "3", "4", "5", "6"};

	private SettingsValue ESP_value = new SettingsValue( "0.03" );
	private SettingsValue ESP_lumoplus = new SettingsValue( "0" );
	private SettingsValue ESP_homominus = new SettingsValue( "10000" );
	/**
	 * Raw contraction length as stored in the file, where "0" means default.
	 */
	private SettingsValue ESP_contrLength = new SettingsValue( "0" );
	private SettingsValue ESP_methodIndex = new SettingsValue( "2" );	//ESP_MULTIPOLE_METHOD
	/**
	 * Display label of the ESP method; ESP_methodIndex is its ESP_METHODS position plus one.
	 */
	private SettingsValue ESP_method = new SettingsValue( ESP_MULTIPOLE_METHOD );
	/**
	 * Display form of ESP_contrLength, holding either DEFAULT_NUM_GAUSSIANS or a count as text.
	 */
	private SettingsValue ESP_contractionLength = new SettingsValue( DEFAULT_NUM_GAUSSIANS );
//=================================================================================================================
	private SettingsValue SD_value = new SettingsValue( "0.01" );
	private SettingsValue SD_reagentEnergy = new SettingsValue( "0" );
	private SettingsValue SD_lumoplus = new SettingsValue( "0" );
	private SettingsValue SD_homominus = new SettingsValue( "10000" ); //Max HOMO
//=================================================================================================================
	private SettingsValue TA_value = new SettingsValue( "0.005" );
	private SettingsValue TA_from = new SettingsValue( "200" );
	private SettingsValue TA_to = new SettingsValue( "800" );
	private SettingsValue TA_threshold = new SettingsValue( "33" );

	/**
	 * This field and the three below are top-level lines copied as is between the file and the
	 * object.
	 */
	private SettingsValue preferedIntervalDistance = new SettingsValue( "0.1" );
	private SettingsValue maxGridIntervals = new SettingsValue( "71" );
	private SettingsValue saveGrid = new SettingsValue( "0" );
	private SettingsValue savePlane = new SettingsValue( "0" );

	/**
	 * Reads the file at once, so a missing or unreadable file makes construction fail with an
	 * IOException.
	 */
	public TabulatorSettingsBean( File settingsFile ) throws java.io.IOException {
		this.settingsFile = settingsFile;
		read( settingsFile );
	}

	/**
	 * Scans the file line by line. It fills raw fields from top-level keys and from start_X/end_X
	 * blocks, then derives the display fields. Keys are matched by prefix with startsWith, so any
	 * token that begins with a known key is treated as that key. Unknown keys are skipped. A known
	 * key with no value after it makes nextToken throw NoSuchElementException.
	 */
	public void read( File settingsFile ) throws java.io.IOException {

		String inbuf;
		StringTokenizer st;
		String token;

		// try-with-resources closes the reader even when a parsing exception leaves the loop
		// early.
		try ( BufferedReader bufferedReader = new BufferedReader( new FileReader(settingsFile), 4096 ) ) {
			while ( (inbuf = bufferedReader.readLine()) != null ) {
				// Only the space character separates tokens; a tab stays part of a token, which is
				// why write() indents with spaces.
				st = new StringTokenizer(inbuf, " ");

				// Blank lines are skipped only at the top level; inside a block every line must
				// carry at least one token.
				if ( !st.hasMoreTokens() )
					continue;

				token = st.nextToken();

				// startSettings and, further down, end_Tabulate are accepted and ignored;
				// start_Tabulate has no branch and is ignored as an unknown key.
				if ( token.startsWith("startSettings") ) {
				} else if ( token.startsWith("returnTabulatorOutput") ) {
					returnTabulatorOutput.replace( st.nextToken() );
				} else if ( token.startsWith("colorTable") ) {
					// File tokens are compared without regard to case; anything other than the two
					// named schemes becomes the standard spectral scheme.
					String cs = st.nextToken();
					if ( cs.equalsIgnoreCase("Spartan_Colors") )
						colorTable.replace( SPARTAN_COLORS );
					else if ( cs.equalsIgnoreCase("Electrical_Colors") )
						colorTable.replace( ELECTRICAL_COLORS );
					else
						colorTable.replace( STANDARD_SPECTRAL_COLORS );
				} else if ( token.startsWith("surfaceType") ) {
					surfaceType.replace( st.nextToken() );
				} else if ( token.startsWith("start_MOs") ){
					// Each block reads its first inner line before looping and stops at the first
					// line whose first token starts with the end marker; the block must be closed
					// before the end of the file.
					inbuf = bufferedReader.readLine();
					st = new StringTokenizer( (inbuf), " ");
					token = st.nextToken();
					while ( !token.startsWith("end_MOs") ) {
						// Tokenizing the same line again restarts at its first token, so the key
						// and value are read fresh on every pass.
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
						if ( token.startsWith("value") )
							MO_value.replace( st.nextToken() );
						else if ( token.startsWith("lumoplus") )
							MO_lumoplus.replace( st.nextToken() );
						else if ( token.startsWith("homominus") )
							MO_homominus.replace( st.nextToken() );
						inbuf = bufferedReader.readLine();
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
					}
				} else if ( token.startsWith( "start_density" ) ) {
					inbuf = bufferedReader.readLine();
					st = new StringTokenizer( (inbuf), " ");
					token = st.nextToken();
					// Unlike the other blocks, this loop uses the tokenizer built at the bottom of
					// the previous pass, whose first token has already been taken as the key.
					while ( !token.startsWith("end_density") ) {
						if ( token.startsWith("value") )
							ED_value.replace( st.nextToken() );
						else if ( token.startsWith("frontierWeight") )
							ED_frontierWeight.replace( st.nextToken() );
						else if ( token.startsWith("reagentEnergy") )
							ED_reagentEnergy.replace( st.nextToken() );
						else if ( token.startsWith("lumoplus") )
							ED_lumoplus.replace( st.nextToken() );
						else if ( token.startsWith("homominus") )
							ED_homominus.replace( st.nextToken() );
						else if ( token.startsWith("colorBy") )
							ED_colorBy.replace( st.nextToken() );
						else if ( token.startsWith("frontierDensityType") )
							ED_frontierDensityType.replace( st.nextToken() );
						else if ( token.startsWith("superdelocType") )
							ED_superdelocType.replace( st.nextToken() );
						inbuf = bufferedReader.readLine();
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
					}
				} else if ( token.startsWith( "start_electrostatic" ) ) {
					inbuf = bufferedReader.readLine();
					st = new StringTokenizer( (inbuf), " ");
					token = st.nextToken();
					while ( !token.startsWith("end_electrostatic") ) {
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
						if ( token.startsWith("value") )
							ESP_value.replace( st.nextToken() );
						else if ( token.startsWith("lumoplus") )
							ESP_lumoplus.replace( st.nextToken() );
						else if ( token.startsWith("homominus") )
							ESP_homominus.replace( st.nextToken() );
						else if ( token.startsWith("contrLength") )
							ESP_contrLength.replace( st.nextToken() );
						else if ( token.startsWith("method") )
							ESP_methodIndex.replace( st.nextToken() );
						inbuf = bufferedReader.readLine();
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
					}
				} else if ( token.startsWith ( "start_superdeloc" ) ) {
					inbuf = bufferedReader.readLine();
					st = new StringTokenizer( (inbuf), " ");
					token = st.nextToken();
					while ( !token.startsWith("end_superdeloc") ) {
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
						if ( token.startsWith("value") )
							SD_value.replace( st.nextToken() );
						else if ( token.startsWith("lumoplus") )
							SD_lumoplus.replace( st.nextToken() );
						else if ( token.startsWith("homominus") )
							SD_homominus.replace( st.nextToken() );
						else if ( token.startsWith("reagentEnergy") )
							SD_reagentEnergy.replace( st.nextToken() );
						inbuf = bufferedReader.readLine();
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
					}
				} else if ( token.startsWith("start_tAmplitude") ) {
					inbuf = bufferedReader.readLine();
					st = new StringTokenizer( (inbuf), " ");
					token = st.nextToken();
					while ( !token.startsWith("end_tAmplitude") ) {
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
						if ( token.startsWith("value") )
							TA_value.replace( st.nextToken() );
						else if ( token.startsWith("from") )
							TA_from.replace( st.nextToken() );
						else if ( token.startsWith("to") )
							TA_to.replace( st.nextToken() );
						else if ( token.startsWith("threshold") )
							TA_threshold.replace( st.nextToken() );
						inbuf = bufferedReader.readLine();
						st = new StringTokenizer( (inbuf), " ");
						token = st.nextToken();
					}
				} else if ( token.startsWith("preferedIntervalDistance") ) {
					preferedIntervalDistance.replace( st.nextToken() );
				} else if ( token.startsWith("maxGridIntervals") ) {
					maxGridIntervals.replace( st.nextToken() );
				} else if ( token.startsWith("saveGrid") ) {
					saveGrid.replace( st.nextToken() );
				} else if ( token.startsWith("savePlane") ) {
					savePlane.replace( st.nextToken() );
				} else if ( token.startsWith("end_Tabulate") ) {
				} else if ( token.startsWith("endSettings") ) {
					// Reading stops at endSettings; any lines after it are ignored.
					break;
				}
			}
		}

		// The display fields are derived only after the whole file is read. parseMO_save, for
		// example, needs both MO counts, which may appear on any lines of the MO block.
		parseColorScheme();
		parseSurfaceType();
		parseED_colorBy();
		parseED_frontierDensityType();
		parseED_superdelocType();
		parseMO_save();
		parseESP_contrLength();
		parseESP_methodIndex();
	}

	/**
	 * Does nothing, whatever text it is given.
	 */
	@Override
	public void customize(final String customization) {
	}

	/**
	 * Saves to the file passed to the constructor.
	 */
	public void write() {
		write(settingsFile);
	}

	public void write(File settingsFile) {
		// The raw fields are refreshed from the display fields first, so the lines printed below
		// reflect changes made through the getters.
		setSurfaceType();
		setED_colorBy();
		setED_colorScheme();
		setED_frontierDensityType();
		setED_superdelocType();
		setMO_save();
		setESP_contrLength();
		setESP_methodIndex();

		PrintWriter out = null;
		// If the file cannot be opened, the stack trace is printed and nothing is written; no
		// exception reaches the caller.
		try {
			out = new PrintWriter(
				new BufferedWriter( new FileWriter(settingsFile)));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// read() only checks the startSettings and endSettings prefixes, so the version text after
		// them is never checked.
		out.println( "startSettings Tabulator 3.0" );
		out.println( "  returnTabulatorOutput " + returnTabulatorOutput );
		out.println( "" );
		out.println( "start_Tabulate" );
		// Converts the colorTable label into its underscore file token; any label other than the
		// two compared here is written as Standard_Spectral_Colors.
		if ( colorTable.equalsIgnoreCase( "Spartan Colors" ) )
			out.println( "  colorTable Spartan_Colors" );
		else if ( colorTable.equalsIgnoreCase( "Electrical Colors" ) )
			out.println( "  colorTable Electrical_Colors" );
		else
			out.println( "  colorTable Standard_Spectral_Colors" );
		out.println( "  surfaceType " + surfaceType );
		out.println( "  start_MOs" );
		out.println( "    value " + MO_value );
		out.println( "    lumoplus " + MO_lumoplus );
		out.println( "    homominus " + MO_homominus );
		out.println( "  end_MOs" );
		out.println( "  start_density" );
		out.println( "    value " + ED_value );
		out.println( "    frontierWeight " + ED_frontierWeight );
		out.println( "    reagentEnergy " + ED_reagentEnergy );
		out.println( "    lumoplus " + ED_lumoplus );
		out.println( "    homominus " + ED_homominus );
		out.println( "    colorBy " + ED_colorBy );
		out.println( "    frontierDensityType " + ED_frontierDensityType );
		out.println( "    superdelocType " + ED_superdelocType );
		out.println( "  end_density" );
		out.println( "  start_electrostatic" );
		out.println( "    value " + ESP_value );
		out.println( "    lumoplus " + ESP_lumoplus );
		out.println( "    homominus " + ESP_homominus );
		out.println( "    contrLength " + ESP_contrLength );
		out.println( "    method " + ESP_methodIndex );
		out.println( "  end_electrostatic" );
		out.println( "  start_superdeloc" );
		out.println( "    value " + SD_value );
		out.println( "    reagentEnergy " + SD_reagentEnergy );
		out.println( "    lumoplus " + SD_lumoplus );
		out.println( "    homominus " + SD_homominus );
		out.println( "  end_superdeloc" );
		out.println( "  start_tAmplitude" );
		out.println( "    value " + TA_value );
		out.println( "    from " + TA_from );
		out.println( "    to " + TA_to );
		out.println( "    threshold " + TA_threshold );
		out.println( "  end_tAmplitude" );
		out.println( "  preferedIntervalDistance " + preferedIntervalDistance );
		out.println( "  maxGridIntervals " + maxGridIntervals );
		out.println( "  saveGrid " + saveGrid);
		out.println( "  savePlane " + savePlane);
		out.println( "end_Tabulate" );
		out.println( "" );
		out.println( "endSettings Tabulator 3.0" );
		// PrintWriter swallows write errors, and checkError is never called, so a failed write is
		// not reported.
		out.flush();
		out.close();
	}

	/**
	 * Returns the live field itself, so changes made by the caller reach the file on the next
	 * write through setSurfaceType; the other getters work the same way.
	 */
	public SettingsValue getIsosurface() {
		return isosurface;
	}

	/**
	 * Maps the file token to a display label without regard to case. For example, "mos" becomes
	 * MOLECULAR_ORBITALS, and an empty or unknown token becomes ELECTRON_DENSITY.
	 */
	private void parseSurfaceType() {
		if ( surfaceType.equalsIgnoreCase( "transitionAmplitude" ) )
			isosurface.replace( UVVIS_ABSORPTION_AMPLITUDES );
		else if ( surfaceType.equalsIgnoreCase( "superdelocalizability" ) )
			isosurface.replace( SUPERDELOCALIZABILITY );
		else if ( surfaceType.equalsIgnoreCase( "electrostaticPotential" ) )
			isosurface.replace( ELECTROSTATIC_POTENTIAL );
		else if ( surfaceType.equalsIgnoreCase( "MOs" ) )
			isosurface.replace( MOLECULAR_ORBITALS );
		else
			isosurface.replace( ELECTRON_DENSITY );
	}

	/**
	 * Sets ED_colorTable to 3, 2 or 1 by comparing colorTable with the underscore file names
	 * without regard to case.
	 */
	private void parseColorScheme() {
		if ( colorTable.equalsIgnoreCase( "Spartan_Colors" ) )
			ED_colorTable.replace( "3" );
		else if ( colorTable.equalsIgnoreCase( "Electrical_Colors" ) )
			ED_colorTable.replace( "2" );
		else
			ED_colorTable.replace( "1" );
	}

	/**
	 * Chooses the .rng file for the current colorTable label. The result starts as
	 * Standard_Spectral_Colors.rng and changes only when the label equals one of the other two
	 * scheme constants.
	 */
	public String getColorTableFileName() {
		String paramFileName = "Standard_Spectral_Colors.rng";
		if ( colorTable.equalsIgnoreCase( SPARTAN_COLORS ) )
			paramFileName = "Spartan_Colors.rng";
		else if ( colorTable.equalsIgnoreCase( ELECTRICAL_COLORS ) )
			paramFileName = "Electrical_Colors.rng";
		return paramFileName;
	}

	/**
	 * Reverse of parseSurfaceType. It uses exact equals against the label constants, so any other
	 * label is stored as electronDensity.
	 */
	private void setSurfaceType() {
		if ( isosurface.equals( UVVIS_ABSORPTION_AMPLITUDES ) )
			surfaceType.replace( "transitionAmplitude" );
		else if ( isosurface.equals( SUPERDELOCALIZABILITY ) )
			surfaceType.replace( "superdelocalizability" );
		else if ( isosurface.equals( ELECTROSTATIC_POTENTIAL ) )
			surfaceType.replace( "electrostaticPotential" );
		else if ( isosurface.equals( MOLECULAR_ORBITALS ) )
			surfaceType.replace( "MOs" );
		else
			surfaceType.replace( "electronDensity" );
	}

	public SettingsValue getColorBy() {
		return colorBy;
	}

	public SettingsValue getColorTable() {
		return colorTable;
	}

	/**
	 * Turns the numeric code into a label. For example, "4" gives COLOR_BY_HOMO, while 1 or any
	 * value outside 2 to 7 gives the density gradient.
	 */
	private void parseED_colorBy() {
		switch (ED_colorBy.intValue()) {
			case 7:
				colorBy.replace(COLOR_BY_SUPERDELOCALIZABILITY);
				break;
			case 6:
				colorBy.replace(COLOR_BY_FRONTIER_DENSITY);
				break;
			case 5:
				colorBy.replace(COLOR_BY_LUMO);
				break;
			case 4:
				colorBy.replace(COLOR_BY_HOMO);
				break;
			case 3:
				colorBy.replace(COLOR_BY_ISOVALUE);
				break;
			case 2:
				colorBy.replace(COLOR_BY_ESP);
				break;
			default:
				colorBy.replace(COLOR_BY_DENSITY_GRADIENT);
				break;
		}
	}

	/**
	 * Reverse of parseED_colorBy; a label that matches none of the checks is stored as code 1.
	 */
	private void setED_colorBy() {
		if ( colorBy.equals( COLOR_BY_SUPERDELOCALIZABILITY ) )
			ED_colorBy.replace( "7" );
		else if ( colorBy.equals( COLOR_BY_FRONTIER_DENSITY ) )
			ED_colorBy.replace( "6" );
		else if ( colorBy.equals( COLOR_BY_LUMO ) )
			ED_colorBy.replace( "5" );
		else if ( colorBy.equals( COLOR_BY_HOMO ) )
			ED_colorBy.replace( "4" );
		else if ( colorBy.equals( COLOR_BY_ISOVALUE ) )
			ED_colorBy.replace( "3" );
		else if ( colorBy.equals( COLOR_BY_ESP ) )
			ED_colorBy.replace( "2" );
		else
			ED_colorBy.replace( "1" );
	}

	/**
	 * Compares colorTable exactly with the underscore names and stores 3, 2, or 1 otherwise.
	 */
	private void setED_colorScheme() {
		if ( colorTable.equals( "Spartan_Colors" ) )
			ED_colorTable.replace( "3" );
		else if ( colorTable.equals( "Electrical_Colors" ) )
			ED_colorTable.replace( "2" );
		else
			ED_colorTable.replace( "1" );
	}

	public SettingsValue getFD_reactionType() {
		return FD_reactionType;
	}

	/**
	 * Code 3 gives radical and 2 gives nucleophilic; every other code gives electrophilic.
	 */
	private void parseED_frontierDensityType() {
		switch (ED_frontierDensityType.intValue()) {
			case 3:
				FD_reactionType.replace(RADICAL);
				break;
			case 2:
				FD_reactionType.replace(NUCLEOPHILIC);
				break;
			default:
				FD_reactionType.replace(ELECTROPHILIC);
				break;
		}
	}

	/**
	 * Reverse of parseED_frontierDensityType; any label other than radical or nucleophilic is
	 * stored as 1.
	 */
	private void setED_frontierDensityType() {
		if ( FD_reactionType.equals( RADICAL ) )
			ED_frontierDensityType.replace( "3" );
		else if ( FD_reactionType.equals( NUCLEOPHILIC ) )
			ED_frontierDensityType.replace( "2" );
		else
			ED_frontierDensityType.replace( "1" );
	}

	public SettingsValue getED_frontierWeight() {
		return ED_frontierWeight;
	}

	public SettingsValue getSD_reactionType() {
		return SD_reactionType;
	}

	/**
	 * Uses the same 1 to 3 coding as parseED_frontierDensityType, but sets SD_reactionType.
	 */
	private void parseED_superdelocType() {
		switch (ED_superdelocType.intValue()) {
			case 3:
				SD_reactionType.replace(RADICAL);
				break;
			case 2:
				SD_reactionType.replace(NUCLEOPHILIC);
				break;
			default:
				SD_reactionType.replace(ELECTROPHILIC);
				break;
		}
	}

	/**
	 * Reverse of parseED_superdelocType, storing 3, 2, or 1 otherwise.
	 */
	private void setED_superdelocType() {
		if ( SD_reactionType.equals( RADICAL ) )
			ED_superdelocType.replace( "3" );
		else if ( SD_reactionType.equals( NUCLEOPHILIC ) )
			ED_superdelocType.replace( "2" );
		else
			ED_superdelocType.replace( "1" );
	}

	public SettingsValue getED_reagentEnergy() {
		return ED_reagentEnergy;
	}

	public SettingsValue getED_value() {
		return ED_value;
	}

	public SettingsValue getESP_contractionLength() {
		return ESP_contractionLength;
	}

	/**
	 * The file value "0" becomes the DEFAULT label; any other value, such as "3", is copied over
	 * unchanged.
	 */
	private void parseESP_contrLength() {
		String n = ESP_contrLength.toString();
		ESP_contractionLength.replace( ((n.equals("0")) ? DEFAULT_NUM_GAUSSIANS : n) );
	}

	/**
	 * Reverse of parseESP_contrLength: the DEFAULT label is stored as "0", and any other text is
	 * stored as it stands.
	 */
	private void setESP_contrLength() {
		String n = ESP_contractionLength.toString();
		ESP_contrLength.replace( ((n.equals( DEFAULT_NUM_GAUSSIANS )) ? "0" : n) );
	}

	public SettingsValue getESP_method() {
		return ESP_method;
	}

	/**
	 * Index 3 gives analytic and 2 gives multipole; every other index gives partial charges.
	 */
	private void parseESP_methodIndex() {
		switch (ESP_methodIndex.intValue()) {
			case 3:
				ESP_method.replace(ESP_ANALYTIC_METHOD);
				break;
			case 2:
				ESP_method.replace(ESP_MULTIPOLE_METHOD);
				break;
			default:
				ESP_method.replace(ESP_PCHARGES_METHOD);
				break;
		}
	}

	/**
	 * Reverse of parseESP_methodIndex; any label other than analytic or multipole is stored as 1.
	 */
	private void setESP_methodIndex() {
		if ( ESP_method.equals( ESP_ANALYTIC_METHOD ) )
			ESP_methodIndex.replace( "3" );
		else if ( ESP_method.equals( ESP_MULTIPOLE_METHOD ) )
			ESP_methodIndex.replace( "2" );
		else
			ESP_methodIndex.replace( "1" );
	}

	public SettingsValue getESP_value() {
		return ESP_value;
	}

	public SettingsValue getMO_value() {
		return MO_value;
	}

	public SettingsValue getMO_homominus() {
		return MO_homominus;
	}

	public SettingsValue getMO_lumoplus() {
		return MO_lumoplus;
	}

	public SettingsValue getMO_saveHOMOnLUMO() {
		return MO_saveHOMOnLUMO;
	}

	public SettingsValue getMO_saveSetOf() {
		return MO_saveSetOf;
	}

	public SettingsValue getMO_saveAll() {
		return MO_saveAll;
	}

	/**
	 * Derives the three save flags from the two counts. 0/0 selects HOMO and LUMO only, and
	 * 9999/9999 selects all, after which the counts shown are reset to 5 and 4. Any other pair,
	 * such as 2/3, selects a set of that size.
	 */
	private void parseMO_save() {
		if ( MO_homominus.equals("0") && MO_lumoplus.equals("0") ) {
			MO_saveHOMOnLUMO.replace( "true" );
			MO_saveSetOf.replace( "false" );
			MO_saveAll.replace( "false" );
		} else if ( MO_homominus.equals("9999") && MO_lumoplus.equals("9999") ) {
			MO_saveHOMOnLUMO.replace( "false" );
			MO_saveSetOf.replace( "false" );
			MO_saveAll.replace( "true" );
			MO_homominus.replace( "5" );
			MO_lumoplus.replace( "4" );
		} else {
			MO_saveHOMOnLUMO.replace( "false" );
			MO_saveSetOf.replace( "true" );
			MO_saveAll.replace( "false" );
		}
	}

	/**
	 * Reverse of parseMO_save: it writes the marker pairs 0/0 or 9999/9999 for the first two
	 * flags. When only saveSetOf is true, the counts are left as the user set them.
	 */
	private void setMO_save() {
		if ( this.MO_saveHOMOnLUMO.booleanValue() ) {
			this.MO_homominus.replace( "0" );
			this.MO_lumoplus.replace( "0" );
		} else if ( MO_saveAll.booleanValue() ) {
			MO_homominus.replace( "9999" );
			MO_lumoplus.replace( "9999" );
		}
	}

	public SettingsValue getReturnTabulatorOutput() {
		return returnTabulatorOutput;
	}

	public SettingsValue getSD_reagentEnergy() {
		return SD_reagentEnergy;
	}

	public SettingsValue getSD_value() {
		return SD_value;
	}

	public SettingsValue getTA_from() {
		return TA_from;
	}

	public SettingsValue getTA_threshold() {
		return TA_threshold;
	}

	public SettingsValue getTA_to() {
		return TA_to;
	}

	public SettingsValue getTA_value() {
		return TA_value;
	}

	public SettingsValue getMaxGridIntervals() {
		return maxGridIntervals;
	}

	public SettingsValue getPreferedIntervalDistance() {
		return preferedIntervalDistance;
	}

	public SettingsValue getSaveGrid() {
		return saveGrid;
	}

	public SettingsValue getSavePlane() {
		return savePlane;
	}

	/**
	 * Reports no match for any other bean, including itself.
	 */
	@Override
	public boolean matches(SettingsBean other) {
		return false;
	}
	
}

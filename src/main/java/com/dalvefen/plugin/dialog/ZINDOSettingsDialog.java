/*
 * Shows a modal, three-tab editor for a ZINDO settings file, backed by a ZINDOSettingsBean read in
 * the constructor. Each tab builder seeds its widgets from the bean's current values and registers
 * its spinners as validators. OK runs those validators, then a cross-field consistency check, and
 * only then writes the bean and closes. Listeners keep dependent widgets in step: the job type
 * toggles the CI level and locks the transition-metal configuration, the solvent checkbox toggles
 * the solvent parameters, and the output checkbox toggles the output level. The tmConfig fields
 * are shared between the General and Details tabs, so both tabs must exist before the job type can
 * change.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterTextArea;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The dialog that appears to configure ZINDO jobs.
 *
 */
public class ZINDOSettingsDialog extends SettingsDialog {

	private static final long serialVersionUID = -4291926403852352363L;

	/**
	 * Loaded once in the constructor. Every tab takes its initial values from it, and OK calls
	 * write on it.
	 */
	private ZINDOSettingsBean settingsBean;
	
	// Fields that change based on other settings
	private JLabel tmConfigLabel;
	/**
	 * Created in createDetailsTab but reset and disabled by the job-type listener built in
	 * createGeneralTab, which is why these are fields rather than locals.
	 */
	private BetterComboBox tmConfig;

	/**
	 * Creates the ZINDO settings dialog based on a ZINDO settings file.
	 * @param settingsFile the ZINDO settings file to edit
	 */
	public ZINDOSettingsDialog(File settingsFile) {
		
		super(CACheApplication.getApplication(), ResourceManager.getResource("ZINDO_SETTINGS"), true);
		// A null file aborts construction before any widget is built.
		if (settingsFile == null)
			throw new CACheException("Tabulator settings file was null.");
		// On a read error the stack trace is printed, the user sees an error box, and the
		// exception is rethrown, so no half-built dialog is returned.
		try {
			settingsBean = new ZINDOSettingsBean(settingsFile);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", 
				ioe.getLocalizedMessage());
			JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, 
				ResourceManager.getResource("ZINDO_SETTINGS"), JOptionPane.ERROR_MESSAGE);
			throw new CACheException(message);
		}
		setSize(420, 540);
		setResizable(false);
		setModal(true);
		// Returning early leaves the dialog open with nothing written. The bean is written and the
		// dialog disposed only when both the validators and checkSettingsConsistency pass.
		onOK = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (!checkValidators())
					return;
				if (checkSettingsConsistency()) {
					settingsBean.write();
					dispose();
				}
			}
		};
		// Comes last so that settingsBean and onOK are already in place when it runs.
		initDialog();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvefen.plugin.settings.SettingsDialog#createTabs()
	 */
	protected JTabbedPane createTabs() {
		
		// The General tab's job-type listener touches tmConfig, which only the Details tab
		// creates. The listener fires only on user changes, so both tabs exist by then.
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
		tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
		tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());
		return tabs;
		
	}

	/**
	 * Constructs the General tab of the ZINDO settings options dialog.
	 * 
	 * @return the General tab panel
	 */
	private JPanel createGeneralTab() {

		// Features used to lay out components in container
		GridBagConstraints c = new GridBagConstraints();
		// This constraint object is reused for every panel in the tab, so gridx, gridy and
		// gridwidth are reset before each add.
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;

		// Create Procedure Argument panel
		Box arguments = Box.createHorizontalBox();
		arguments.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		JComboBox samples = new JComboBox(new String[]{"Sample 1"});
		arguments.add(Box.createRigidArea(new Dimension(15, 0)));
		arguments.add(new JLabel(ResourceManager.getResource("RUN_ZINDO_ON")));
		arguments.add(Box.createRigidArea(new Dimension(5, 0)));
		arguments.add(samples);
	
		// Create Calculation Type panel (middle panel)
		// Job type
		JLabel jobTypeLabel = new JLabel(ResourceManager.getResource("JOB"), JLabel.TRAILING);
		String[] jobTypes = new String[] {ZINDOSettingsBean.SCF_ENERGY,
				ZINDOSettingsBean.OPTIMIZE_GEOMETRY, ZINDOSettingsBean.CONFIGURATION_INTERACTION};
		BetterComboBox jobType = new BetterComboBox(jobTypes, settingsBean.getJobType());
		
		JPanel calcType = new JPanel(new GridBagLayout());
		calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
		c.gridx = 0; c.gridy = 0; 
		calcType.add(jobTypeLabel, c);
		c.gridx = 1; c.gridy = 0; 
		calcType.add(jobType, c);

		// Create Semiemperical Method panel (bottom panel)
		// Method
		JLabel parametersLabel = new JLabel(ResourceManager.getResource("PARAMETERS"), JLabel.TRAILING);
		JLabel spinStateLabel = new JLabel(ResourceManager.getResource("MULTIPLICITY"), JLabel.TRAILING);
		JLabel scfMethodLabel = new JLabel(ResourceManager.getResource("SCF_METHOD"), JLabel.TRAILING);
		BetterComboBox parameters = new BetterComboBox(ZINDOSettingsBean.PARAMETER_SETS, settingsBean.getMethod());
		BetterComboBox spinState = new BetterComboBox(ZINDOSettingsBean.SPIN_STATES, settingsBean.getSpinState());
		BetterComboBox scfMethod = new BetterComboBox(ZINDOSettingsBean.SCF_METHODS, settingsBean.getScfMethod());
		// CI Level
		final JLabel CIlevelLabel = new JLabel(ResourceManager.getResource("CI_LEVEL"), JLabel.TRAILING);
		// The CI level spinner accepts whole numbers from -1 to 999 in steps of 1, and its label
		// text is passed along for validation messages.
		final SettingsSpinner CIlevel = new SettingsSpinner(this, settingsBean.getCIlevel(),
				-1, 999, 1, CIlevelLabel.getText());
		addValidator(CIlevel);
		// The initial enabled state comes from the saved job type; the listener below applies the
		// same rule on later changes.
		String job = settingsBean.getJobType().toString();
		boolean isCI = job.equals(ZINDOSettingsBean.CONFIGURATION_INTERACTION);
		CIlevelLabel.setEnabled(isCI);
		CIlevel.setEnabled(isCI);
		jobType.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The item carried by the event decides the state. The handler does not look at
				// whether the event is a selection or a deselection.
				String job = (String)e.getItem();
				boolean isCI = job.equals(ZINDOSettingsBean.CONFIGURATION_INTERACTION);
				CIlevelLabel.setEnabled(isCI);
				CIlevel.setEnabled(isCI);
				// This is the same rule createDetailsTab applies at startup and
				// cleanChemicalSample uses in the engine; all three must list the same job types.
				// For example, switching to SCF energy forces the configuration to valence bond
				// and greys it out, while switching to geometry optimization re-enables it.
				if (job.equals(ZINDOSettingsBean.SCF_ENERGY) ||
						job.equals(ZINDOSettingsBean.CONFIGURATION_INTERACTION)) {
					tmConfig.setSelectedItem(ZINDOSettingsBean.TM_CFG_VALENCE_BOND);
					tmConfigLabel.setEnabled(false);
					tmConfig.setEnabled(false);
				} else {
					tmConfigLabel.setEnabled(true);
					tmConfig.setEnabled(true);
				}
			}
		});
		// Whether to simulate solvent
		final SettingsCheckBox useSCRF = new SettingsCheckBox("SIMULATE_SOLVENT", settingsBean.getDetailsSCRxnF());
		// Refractive index
		final JLabel refactiveIndexLabel = new JLabel(ResourceManager.getResource("REFRACTIVE_INDEX"), JLabel.TRAILING);
		// Dielectric constant
		final JLabel dielectricLabel = new JLabel(ResourceManager.getResource("DIELECTRIC_CONST"), JLabel.TRAILING);
		// Cavity radius
		final JLabel cavityRadiusLabel = new JLabel(ResourceManager.getResource("CAVITY_RADIUS"), JLabel.TRAILING);
		final JLabel cavityRadiusUnit = new JLabel(" " + "\u00c5");
		// Solvent ranges: refractive index 0.1 to 9.9, dielectric constant 1e-9 to 999.9, and
		// cavity radius 0.01 to 9999.9, all stepping by 0.1.
		final SettingsSpinner refactiveIndex = new SettingsSpinner(this,
				settingsBean.getRefractiveIndex(), 0.1, 9.9, 0.1, refactiveIndexLabel.getText());
		final SettingsSpinner dielectric = new SettingsSpinner(this,
				settingsBean.getDielectric(), 0.000000001, 999.9, 0.1, dielectricLabel.getText());
		final SettingsSpinner cavityRadius = new SettingsSpinner(this,
				settingsBean.getCavityRadius(), 0.01, 9999.9, 0.1, cavityRadiusLabel.getText());
		addValidator(refactiveIndex);
		addValidator(dielectric);
		addValidator(cavityRadius);
		// Layout the components.
		JPanel SCRFOptions = new JPanel(new GridBagLayout());
		c.gridx = 0; c.gridy = 0; 
		SCRFOptions.add(refactiveIndexLabel, c);
		c.gridx = 1; c.gridy = 0; 
		SCRFOptions.add(refactiveIndex, c);
		c.gridx = 0; c.gridy = 1; 
		SCRFOptions.add(dielectricLabel, c);
		c.gridx = 1; c.gridy = 1; 
		SCRFOptions.add(dielectric, c);
		c.gridx = 0; c.gridy = 2;
		SCRFOptions.add(cavityRadiusLabel, c);
		c.gridx = 1; c.gridy = 2;
		SCRFOptions.add(cavityRadius, c);
		// The unit label sits in a third column to the right of the cavity radius spinner.
		c.gridx = 2; c.gridy = 2;
		SCRFOptions.add(cavityRadiusUnit, c);
		// Pack it all up.
		JPanel SCRF = new JPanel();
		SCRF.setLayout(new BoxLayout(SCRF, BoxLayout.Y_AXIS));
		SCRF.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(""),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Left alignment keeps the options grid lined up with the checkbox inside the vertical
		// box.
		SCRFOptions.setAlignmentX(0.0f);
		SCRF.add(useSCRF);
		SCRF.add(Box.createRigidArea(new Dimension(0, 3)));
		SCRF.add(SCRFOptions);
		// Sets the starting enabled state from the saved solvent flag; the listener repeats the
		// same seven calls whenever the box is toggled.
		boolean selected = useSCRF.isSelected();
		refactiveIndexLabel.setEnabled(selected);
		refactiveIndex.setEnabled(selected);
		dielectricLabel.setEnabled(selected);
		dielectric.setEnabled(selected);
		cavityRadiusLabel.setEnabled(selected);
		cavityRadius.setEnabled(selected);
		cavityRadiusUnit.setEnabled(selected);
		useSCRF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean selected = useSCRF.isSelected();
				refactiveIndexLabel.setEnabled(selected);
				refactiveIndex.setEnabled(selected);
				dielectricLabel.setEnabled(selected);
				dielectric.setEnabled(selected);
				cavityRadiusLabel.setEnabled(selected);
				cavityRadius.setEnabled(selected);
				cavityRadiusUnit.setEnabled(selected);
			}
		});

		JPanel methodType = new JPanel(new GridBagLayout());
		methodType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SEMIEMPIRICAL_METHOD")));
		c.gridx = 0; c.gridy = 0; c.gridwidth = 1;
		methodType.add(parametersLabel, c);
		// The parameter-set combo spans two columns, and the solvent box below spans three, to
		// cover the unit column used inside it.
		c.gridx = 1; c.gridy = 0; c.gridwidth = 2;
		methodType.add(parameters, c);
		c.gridx = 0; c.gridy = 1; c.gridwidth = 1;
		methodType.add(spinStateLabel, c);
		c.gridx = 1; c.gridy = 1; c.gridwidth = 1;
		methodType.add(spinState, c);
		c.gridx = 0; c.gridy = 2; c.gridwidth = 1;
		methodType.add(scfMethodLabel, c);
		c.gridx = 1; c.gridy = 2; c.gridwidth = 1;
		methodType.add(scfMethod, c);
		c.gridx = 0; c.gridy = 3; c.gridwidth = 1;
		methodType.add(CIlevelLabel, c);
		c.gridx = 1; c.gridy = 3; c.gridwidth = 1;
		methodType.add(CIlevel, c);
		c.gridx = 0; c.gridy = 4; c.gridwidth = 3;
		methodType.add(SCRF, c);
		// Resets the span so the three section panels below are each added one column wide.
		c.gridwidth = 1;

		// Pack everything together
		JPanel generalTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		// A RELATIVE gridy stacks each panel added below the previous one in column 0. A weightx
		// of 1 lets the panels stretch across the tab's width.
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		generalTab.add(arguments, c);
		generalTab.add(calcType, c);
		generalTab.add(methodType, c);
		return generalTab;
		
	}

	/**
	 * Constructs the Details tab of the ZINDO settings options dialog.
	 * 
	 * @return the Details tab panel
	 */
	private JPanel createDetailsTab() {

		// Features used to lay out components in container
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;

		// Construct SCF optimization options panel
		JLabel scfConvergenceLabel = new JLabel(ResourceManager.getResource("CONVERGENCE_THRESHOLD"), JLabel.TRAILING);
		BetterComboBox scfConvergence = new BetterComboBox(ZINDOSettingsBean.SCF_CONVERGENCE_THRESHOLDS, 
				settingsBean.getScfConvergenceThreshold());
		JLabel maxCyclesLabel = new JLabel(ResourceManager.getResource("MAX_CYCLES"), JLabel.TRAILING);
		// The maximum SCF cycles must be at least 1, with no practical upper bound.
		SettingsSpinner maxCycles = new SettingsSpinner(this, settingsBean.getMaxScfIterations(),
				1, Integer.MAX_VALUE, 1, maxCyclesLabel.getText());
		addValidator(maxCycles);
		JPanel scfOpt = new JPanel(new GridBagLayout());
		scfOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SCF_OPTIMIZATION")));
		c.gridx = 0; c.gridy = 0; 
		scfOpt.add(scfConvergenceLabel, c);
		c.gridx = 1; c.gridy = 0; 
		scfOpt.add(scfConvergence, c);
		c.gridx = 0; c.gridy = 1; 
		scfOpt.add(maxCyclesLabel, c);
		c.gridx = 1; c.gridy = 1; 
		scfOpt.add(maxCycles, c);
		
		// Construct Geometry optimization options panel
		JLabel methodLabel = new JLabel(ResourceManager.getResource("METHOD"), JLabel.TRAILING);
		BetterComboBox method = new BetterComboBox(ZINDOSettingsBean.GEO_OPT_METHODS,
				settingsBean.getGeoOptMethod());
		JLabel geoConvergenceLabel = new JLabel(ResourceManager.getResource("CONVERGENCE_THRESHOLD"), JLabel.TRAILING);
		BetterComboBox geoConvergence = new BetterComboBox(ZINDOSettingsBean.GEO_CONVERGENCE_THRESHOLDS, 
				settingsBean.getGeoConvergenceThreshold());
		JPanel geoOpt = new JPanel(new GridBagLayout());
		geoOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION")));
		c.gridx = 0; c.gridy = 0; 
		geoOpt.add(methodLabel, c);
		c.gridx = 1; c.gridy = 0;
		geoOpt.add(method, c);
		c.gridx = 0; c.gridy = 1; 
		geoOpt.add(geoConvergenceLabel, c);
		c.gridx = 1; c.gridy = 1; 
		geoOpt.add(geoConvergence, c);
		
		// Pack up the transition metal electron configuration stuff
		Box tmConfiguration = Box.createHorizontalBox();
		tmConfigLabel = new JLabel(ResourceManager.getResource("TM_ELECTRON_CONFIGURATION"), JLabel.TRAILING);
		tmConfig = new BetterComboBox(ZINDOSettingsBean.TM_CONFIGURATIONS, settingsBean.getTmConfiguration());
		tmConfiguration.add(tmConfigLabel);
		tmConfiguration.add(Box.createRigidArea(new Dimension(5, 0)));
		tmConfiguration.add(tmConfig);
		// Sets the starting state of the transition-metal configuration with the same job-type
		// rule as the General tab listener, so opening a saved SCF energy or CI job shows valence
		// bond, disabled.
		String job = settingsBean.getJobType().toString();
		if (job.equals(ZINDOSettingsBean.SCF_ENERGY) ||
				job.equals(ZINDOSettingsBean.CONFIGURATION_INTERACTION)) {
			tmConfig.setSelectedItem(ZINDOSettingsBean.TM_CFG_VALENCE_BOND);
			tmConfigLabel.setEnabled(false);
			tmConfig.setEnabled(false);
		} else {
			tmConfigLabel.setEnabled(true);
			tmConfig.setEnabled(true);
		}
		
		// Free-form extra keywords
		Box extraKeywords = Box.createHorizontalBox();
		extraKeywords.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(ResourceManager.getResource("EXTRA_KEYWORDS")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// The text area is seeded from the bean's stored extra keywords.
		extraKeywords.add(new BetterTextArea(settingsBean.getExtraKeywords()));

		// Pack everything together
		JPanel detailsTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		detailsTab.add(scfOpt, c);
		detailsTab.add(geoOpt, c);
		detailsTab.add(tmConfiguration, c);
		detailsTab.add(extraKeywords, c);
		return detailsTab;
		
	}

	/**
	 * Constructs the Output tab of the ZINDO settings options dialog.
	 * 
	 * @return the Output tab panel
	 */
	private JPanel createOutputTab() {
		
		// Features used to lay out components in container
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;

		// Construct panel with checkboxes for various options
		SettingsCheckBox input = new SettingsCheckBox("ZINDO_INPUT", settingsBean.getSaveInput());
		SettingsCheckBox log = new SettingsCheckBox("ZINDO_LOG", settingsBean.getSaveLog());
		final SettingsCheckBox output = new SettingsCheckBox("ZINDO_OUTPUT", settingsBean.getSaveOutput());
		SettingsCheckBox graphics = new SettingsCheckBox("ZINDO_GRAPHICS", settingsBean.getSaveGraphics());
		SettingsCheckBox basis = new SettingsCheckBox("ZINDO_BASIS", settingsBean.getSaveBasis());
		SettingsCheckBox summary = new SettingsCheckBox("ZINDO_SUMMARY", settingsBean.getSaveSummary());
		SettingsCheckBox pathway = new SettingsCheckBox("OPTIMIZATION_PATHWAY", settingsBean.getSaveOpt());
		SettingsCheckBox geoOptMap = new SettingsCheckBox("RETURN_MAP_FILE", settingsBean.getDetailsMap());

		final BetterComboBox outputLevel = new BetterComboBox(ZINDOSettingsBean.OUTPUT_LEVELS,
				settingsBean.getOutputLevel());
		// The left inset indents the output-level combo under the output checkbox it depends on.
		outputLevel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
		
		// Set up checkboxes
		JPanel files = new JPanel(new GridBagLayout());
		files.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("ZINDO_FILES_RETURNED")));
		// The files grid has two columns of four rows. The output checkbox and its level combo
		// stay together in the right column.
		c.gridx = 0; c.gridy = 0; 
		files.add(input, c);
		c.gridx = 0; c.gridy = 1; 
		files.add(log, c);
		c.gridx = 0; c.gridy = 2; 
		files.add(graphics, c);
		c.gridx = 0; c.gridy = 3; 
		files.add(pathway, c);
		c.gridx = 1; c.gridy = 0; 
		files.add(output, c);
		c.gridx = 1; c.gridy = 1; 
		files.add(outputLevel, c);
		c.gridx = 1; c.gridy = 2; 
		files.add(summary, c);
		c.gridx = 1; c.gridy = 3; 
		files.add(basis, c);
		// The output level can be picked only while the output file is requested, at startup and
		// after every toggle.
		outputLevel.setEnabled(output.isSelected());
		output.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				outputLevel.setEnabled(output.isSelected());
			}
		});
		
		// Pack it up
		JPanel outputTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		outputTab.add(files, c);
		outputTab.add(geoOptMap, c);
		return outputTab;
		
	}

	/**
	 * Checks that any conflicting options aren't set. Complains to the user using dialogs if inconsistent
	 * parameters are found. 
	 * @return true if the settings are consistent and the dialog should close w/o error.
	 */
	private boolean checkSettingsConsistency() {
		
		boolean isOK = true;
		// Reads the choices back from settingsBean rather than from the widgets, so it sees
		// whatever the bean holds when OK is pressed.
		String job = settingsBean.getJobType().toString();
		String spin = settingsBean.getSpinState().toString();
		String scf = settingsBean.getScfMethod().toString();
		boolean isCI = job.equals(ZINDOSettingsBean.CONFIGURATION_INTERACTION);
		boolean isDoublet = spin.equals(ZINDOSettingsBean.DOUBLET);
		boolean isUHF = scf.equals("UHF");
		// Only this one combination is rejected. For example, a CI job with a doublet spin state
		// and the UHF method shows an error and keeps the dialog open, while the same job with any
		// other SCF method passes.
		if (isCI && isDoublet && isUHF) {
			JOptionPane.showMessageDialog(this, ResourceManager.getResource("ZINDO_NO_CI_DOUBLET_UHF"),
				ResourceManager.getResource("ZINDO_SETTINGS_ERROR"), JOptionPane.ERROR_MESSAGE);
			isOK = false;
		}
		return isOK;
		
	}
	
}

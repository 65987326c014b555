/*
 * A modal Swing dialog that loads tabulator settings from a file into a TabulatorSettingsBean and
 * shows them on a single "General" tab, then calls write on the bean when OK passes validation.
 * The constructor reads the file first. If the read fails, it shows an error box and throws, so no
 * dialog is built. Only after the bean is assigned does it set the size and OK handler and call
 * initDialog. createTabs overrides the SettingsDialog hook and returns a pane holding the panel
 * from createGeneralTab. That method seeds the controls from the bean's getters and registers each
 * spinner as a validator. It uses CardLayout decks keyed by the bean's isosurface and color
 * constants, so one combo selection swaps the matching isovalue, unit and options panels together.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.CardLayout;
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
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * 
 * TabulatorSettingsDialog.java
 *
 *
 * This dialog boxes allows access to and control over cache tabulator settings file.
 *
 */
public class TabulatorSettingsDialog extends SettingsDialog {
	private static final long serialVersionUID = 3683034067669824231L;
	/**
	 * Assigned once in the constructor. createGeneralTab reads it throughout, so the tab must not
	 * be built before the read succeeds; the OK handler later calls write on it.
	 */
	private TabulatorSettingsBean settingsBean;

    /**
	 * Reads the settings from the given file and builds the dialog.
	 */
    public TabulatorSettingsDialog(File settingsFile) {
        // Passes the application frame as owner, a localized title, and true for modality.
        super(CACheApplication.getApplication(), ResourceManager
				.getResource("TABULATOR_SETTINGS"), true);
        
        // Read settings and put them in to the bean
         if (settingsFile == null) {
			// The constructor declares no throws clause, so CACheException must be unchecked for
			// this to compile; the same holds for the rethrow below.
			throw new CACheException("Tabulator settings file was null.");
		}
		try {
			// The bean constructor does the file reading and reports failures as IOException,
			// which is turned into a user-facing error here.
			settingsBean = new TabulatorSettingsBean(settingsFile);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// The localized exception text is put into the READ_SETTINGS_ERROR message. The same
			// string is shown in the box and carried by the thrown exception, so the caller never
			// receives a dialog with a null bean.
			String message = ResourceManager.getMessage(
					"READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
			JOptionPane.showMessageDialog(CACheApplication.getApplication(),
					message, ResourceManager.getResource("TABULATOR_SETTINGS"),
					JOptionPane.ERROR_MESSAGE);
			throw new CACheException(message);
		}

		// Fixed 450x600 and not resizable; setModal repeats the modality already passed to super.
		setSize(450, 600);
	    setResizable(false);
	    setModal(true);
	    
	    // Set OK button listener
	    onOK = new ActionListener() {

	    	// The OK path keeps its order: validate, then write, then dispose.
	    	public void actionPerformed(ActionEvent evt) {
	    		// If any registered validator fails, this returns early and leaves the dialog open
	    		// with nothing written.
	    		if (!checkValidators()) {
	    			return;
	    		}
	    		settingsBean.write();
	    		dispose();
	    	}
	    };
	    // Initialize the dialog
	    initDialog();
    }

	@Override
	protected JTabbedPane createTabs() {
		// Holds one tab; further tabs would be added here in display order.
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
		return tabs;
	}
	
	/**
	 * General tab.
	 * 
	 * @return the j panel
	 */
	@SuppressWarnings("unchecked")
	private JPanel createGeneralTab() {
		// One constraints object is reused for every sub-panel. GridBagLayout stores a copy at
		// each add, so later edits don't move earlier components. Fields not reset carry over,
		// though: for example, the NO_OPTIONS label inherits gridwidth 1 from the eV label added
		// just before it.
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;

		// REGION Procedure arguments
		Box arguments = Box.createHorizontalBox();
		arguments.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(ResourceManager
						.getResource("PROCEDURE_ARGUMENT")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// Fixed single entry, not taken from the bean and not registered as a validator.
		JComboBox<String> samples = new JComboBox<String>(
				new String[] { "Sample 1" });
		arguments.add(Box.createRigidArea(new Dimension(15, 0)));
		arguments.add(new JLabel(ResourceManager.getResource("RUN_TABULATOR_ON")));
		arguments.add(Box.createRigidArea(new Dimension(5, 0)));
		arguments.add(samples);

		// END REGION
		

		// REGION Isosurface options: Electron density
		JLabel edUnit = new JLabel(" e/\u00C5\u00B3");
		// SettingsSpinner arguments are owner, initial value, minimum, maximum, step and label.
		// Here the electron density isovalue is limited to 0.0001 to 100 in steps of 0.01.
		final SettingsDialog.SettingsSpinner edIsovalue = new SettingsDialog.SettingsSpinner(this,
		       settingsBean.getED_value(), 0.0001, 100.0, 0.01,
				ResourceManager.getResource("ELECTRON_DENSITY"));
		// Registering a spinner adds it to the set that checkValidators runs when OK is pressed.
		addValidator(edIsovalue);
		// Shown in the isosurface panel's "colored by" row; its selection also drives the
		// edOptions card deck below.
		final BetterComboBox edColoredBy = new BetterComboBox(TabulatorSettingsBean.COLORS,
		       settingsBean.getColorBy());
				
		JLabel fdTypeLabel = new JLabel(ResourceManager.getResource("REACTION_TYPE"), SwingConstants.TRAILING);
		final BetterComboBox fdType = new BetterComboBox(
				TabulatorSettingsBean.REACTION_TYPES,settingsBean.getFD_reactionType());
		JLabel fdWeightLabel = new JLabel(ResourceManager.getResource("FRONTIER_WEIGHT"), SwingConstants.TRAILING);
		final SettingsDialog.SettingsSpinner fdWeight = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getED_frontierWeight(), 0.0, 100.0, 0.01, fdWeightLabel.getText());
		addValidator(fdWeight);

		// Row 0 holds the reaction-type label and a combo spanning two columns; row 1 holds the
		// weight label and spinner.
		final JPanel edFrontierDensity = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		edFrontierDensity.add(fdTypeLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 2;
		edFrontierDensity.add(fdType, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		edFrontierDensity.add(fdWeightLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		edFrontierDensity.add(fdWeight, c);

		JLabel sdTypeLabel = new JLabel(ResourceManager.getResource("REACTION_TYPE"), SwingConstants.TRAILING);
		final BetterComboBox sdType = new BetterComboBox(
				TabulatorSettingsBean.REACTION_TYPES, settingsBean.getSD_reactionType());
		final JLabel csdReagentEnergyLabel = new JLabel(ResourceManager.getResource("REAGENT_ENERGY"),
				SwingConstants.TRAILING);
		// Seeded from getED_reagentEnergy; it is a separate spinner from sdReagentEnergy, which
		// reads getSD_reagentEnergy.
		final SettingsDialog.SettingsSpinner csdReagentEnergy = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getED_reagentEnergy(), -1000.0, 1000.0, 0.01, csdReagentEnergyLabel.getText());
		addValidator(csdReagentEnergy);

		final JPanel edSuperdelocalizability = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		edSuperdelocalizability.add(sdTypeLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 2;
		edSuperdelocalizability.add(sdType, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		edSuperdelocalizability.add(csdReagentEnergyLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		edSuperdelocalizability.add(csdReagentEnergy, c);
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		// Unit label in the third column beside the energy spinner.
		edSuperdelocalizability.add(new JLabel(" eV"), c);

		final JPanel edNoOptions = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		edNoOptions.add(new JLabel(ResourceManager
				.getResource("TAB_NO_ADDITIONAL_OPTIONS")), c);


		// Cards are keyed by the two color constants that have extra options, plus a NO_OPTIONS
		// card for every other color.
		final JPanel edOptions = new JPanel(new CardLayout());
		edOptions.add(edFrontierDensity,TabulatorSettingsBean.COLOR_BY_FRONTIER_DENSITY);
		edOptions.add(edSuperdelocalizability,TabulatorSettingsBean.COLOR_BY_SUPERDELOCALIZABILITY);
		edOptions.add(edNoOptions, "NO_OPTIONS");
		CardLayout edOptionsCardDealer = (CardLayout) edOptions.getLayout();
		// Any stored color other than frontier density or superdelocalizability falls back to
		// NO_OPTIONS, so the deck always has a card to show.
		String selection = settingsBean.getColorBy().toString();
		if (!selection.equals(TabulatorSettingsBean.COLOR_BY_FRONTIER_DENSITY)
				&& !selection.equals(TabulatorSettingsBean.COLOR_BY_SUPERDELOCALIZABILITY)) {
			selection = "NO_OPTIONS";
		}
		edOptionsCardDealer.show(edOptions, selection);
		// The same mapping as the initial selection above is applied on every change. The item is
		// cast to String, so the combo's items must be strings. If deselection and selection
		// events both arrive, the last one shown wins.
		edColoredBy.addItemListener(new ItemListener() {

					public void itemStateChanged(ItemEvent e) {
						String selection = (String) e.getItem();
						if (!selection
								.equals(TabulatorSettingsBean.COLOR_BY_FRONTIER_DENSITY)
								&& !selection
										.equals(TabulatorSettingsBean.COLOR_BY_SUPERDELOCALIZABILITY)) {
							selection = "NO_OPTIONS";
						}
						edOptionsCardDealer.show(edOptions, selection);
					}
				});

		// END REGION

		// REGION Isosurface options: Molecular orbitals
		JLabel moUnit = new JLabel("");
		// The molecular orbital isovalue uses the same 0.0001 to 100 range as electron density;
		// its unit label is empty.
		final SettingsDialog.SettingsSpinner moIsovalue = new SettingsDialog.SettingsSpinner(this,
				settingsBean.getMO_value(), 0.0001, 100.0, 0.01,
				ResourceManager.getResource("MOLECULAR_ORBITALS"));
		addValidator(moIsovalue);

		// The three buttons share a ButtonGroup, so at most one stays selected; each starts from
		// the bean's matching flag.
		final BetterRadioButton saveHnL = new BetterRadioButton(
				"HOMO_AND_LUMO", settingsBean.getMO_saveHOMOnLUMO());
		final BetterRadioButton saveSet = new BetterRadioButton(
				"", settingsBean.getMO_saveSetOf());
		final BetterRadioButton saveAll = new BetterRadioButton(
				"ALL_ORBITALS", settingsBean.getMO_saveAll());
		ButtonGroup moButtons = new ButtonGroup();
		moButtons.add(saveHnL);
		moButtons.add(saveSet);
		moButtons.add(saveAll);

		JLabel fromHOMOLabel = new JLabel(ResourceManager
				.getResource("FROM_HOMO"), SwingConstants.TRAILING);
		JLabel toLUMOLabel = new JLabel(ResourceManager
				.getResource("TO_LUMO"), SwingConstants.TRAILING);
		// Integer orbital offsets from 0 upward in steps of 1. They are only editable while the
		// range button is selected.
		final SettingsDialog.SettingsSpinner fromHOMO = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getMO_homominus(), 0, Integer.MAX_VALUE,
				1, fromHOMOLabel.getText());
		final SettingsDialog.SettingsSpinner toLUMO = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getMO_lumoplus(), 0, Integer.MAX_VALUE,
				1, toLUMOLabel.getText());
		addValidator(fromHOMO);
		addValidator(toLUMO);

		JPanel saveRange = new JPanel(new GridBagLayout());
		// Zero horizontal insets inside the range panel keep it aligned with the other radio
		// buttons. The usual 2-pixel insets are restored right after.
		c.insets = new Insets(2, 0, 2, 0);

		c.gridx = 0;
		c.gridy = 0;
		saveRange.add(saveSet, c);
		c.gridx = 1;
		c.gridy = 0;
		saveRange.add(fromHOMOLabel, c);
		c.gridx = 2;
		c.gridy = 0;
		saveRange.add(fromHOMO, c);
		c.gridx = 1;
		c.gridy = 1;
		saveRange.add(toLUMOLabel, c);
		c.gridx = 2;
		c.gridy = 1;
		saveRange.add(toLUMO, c);
		c.insets = new Insets(2, 2, 2, 2);
		// Sets the initial enable state before any click, mirroring what the listeners below do
		// later.
		fromHOMO.setEnabled(saveSet.isSelected());
		toLUMO.setEnabled(saveSet.isSelected());
		// Each button needs its own listener because an action event fires only on the button
		// clicked. Selecting another button deselects saveSet without firing saveSet's listener.
		saveHnL.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fromHOMO.setEnabled(saveSet.isSelected());
				toLUMO.setEnabled(saveSet.isSelected());
			}
		});
		saveSet.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fromHOMO.setEnabled(saveSet.isSelected());
				toLUMO.setEnabled(saveSet.isSelected());
			}
		});
		saveAll.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fromHOMO.setEnabled(saveSet.isSelected());
				toLUMO.setEnabled(saveSet.isSelected());
			}
		});

		// Stacks the three choices vertically, with the range row between "HOMO and LUMO" and "all
		// orbitals".
		final JPanel moOptions = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		moOptions.add(saveHnL, c);
		c.gridx = 0;
		c.gridy = 1;
		moOptions.add(saveRange, c);
		c.gridx = 0;
		c.gridy = 2;
		moOptions.add(saveAll, c);
		// END REGION

		// REGION Isosurface options: Electrostatic potential

		JLabel espUnit = new JLabel(" a.u.");
		// The range runs from -1000 to 1000 because potential isovalues may be negative; the unit
		// is atomic units.
		final SettingsDialog.SettingsSpinner espIsovalue = new SettingsDialog.SettingsSpinner(this,
				settingsBean.getESP_value(), -1000.0, 1000.0, 0.01,
				ResourceManager.getResource("ELECTROSTATIC_POTENTIAL"));
		addValidator(espIsovalue);

		JLabel espMethodLabel = new JLabel(ResourceManager.getResource("METHOD"), SwingConstants.TRAILING);
		final BetterComboBox espMethod = new BetterComboBox(
				TabulatorSettingsBean.ESP_METHODS, settingsBean.getESP_method());
		JLabel espGaussiansLabel = new JLabel(ResourceManager
				.getResource("GAUSSIANS_PER_STO"), SwingConstants.TRAILING);
		// Choices come from GAUSSIANS_PER_STO and start at the bean's contraction length.
		final BetterComboBox espGaussians = new BetterComboBox(
				TabulatorSettingsBean.GAUSSIANS_PER_STO,settingsBean.getESP_contractionLength());
		final JPanel espOptions = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		espOptions.add(espMethodLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 2;
		espOptions.add(espMethod, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		espOptions.add(espGaussiansLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		espOptions.add(espGaussians, c);

		// END REGION

		// REGION Isosurface options: Superdelocalizability

		JLabel sdUnit = new JLabel(" e/\u00C5\u00B3");
		// The superdelocalizability isovalue is narrower than electron density's: 0.001 to 8.
		final SettingsDialog.SettingsSpinner sdIsovalue = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getSD_value(), 0.001, 8.0, 0.01,
				ResourceManager.getResource("SUPERDELOCALIZABILITY"));
		addValidator(sdIsovalue);

		JLabel sdReagentEnergyLabel = new JLabel(ResourceManager
				.getResource("REAGENT_ENERGY"), SwingConstants.TRAILING);
		final SettingsDialog.SettingsSpinner sdReagentEnergy = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getSD_reagentEnergy(), -1000.0, 1000.0, 0.01,
				sdReagentEnergyLabel.getText());
		addValidator(sdReagentEnergy);

		// One row: energy label, spinner, then the eV unit.
		final JPanel sdOptions = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		sdOptions.add(sdReagentEnergyLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		sdOptions.add(sdReagentEnergy, c);
		c.gridx = 2;
		c.gridy = 0;
		sdOptions.add(new JLabel(" eV"), c);
		// END REGION

		// REGION Isosurface options: UV-Vis absorption amplitudes
		JLabel taUnit = new JLabel("");
		// The UV-Vis amplitude isovalue also uses 0.001 to 8; its unit label is empty.
		final SettingsDialog.SettingsSpinner taIsovalue = new SettingsDialog.SettingsSpinner(this,
		        settingsBean.getTA_value(), 0.001, 8.0, 0.01,
				ResourceManager.getResource("UVVIS_ABSORPTION_AMPLITUDES"));
		addValidator(taIsovalue);

		JLabel fromWavelengthLabel = new JLabel(ResourceManager
				.getResource("FROM_WAVELENGTH"), SwingConstants.TRAILING);
		JLabel toWavelengthLabel = new JLabel(ResourceManager
				.getResource("TO_WAVELENGTH"), SwingConstants.TRAILING);
		final SettingsDialog.SettingsSpinner fromWavelength = new SettingsDialog.SettingsSpinner(this,
				settingsBean.getTA_from(), 0,
				Integer.MAX_VALUE, 1, fromWavelengthLabel.getText());
		final SettingsDialog.SettingsSpinner toWavelength = new SettingsDialog.SettingsSpinner(this,
				settingsBean.getTA_to(), 0, Integer.MAX_VALUE, 1, toWavelengthLabel.getText());
		addValidator(fromWavelength);
		addValidator(toWavelength);

		JLabel uvThresholdLabel = new JLabel(ResourceManager
				.getResource("ABSORPTION_THRESHOLD"), SwingConstants.TRAILING);
		// The absorption threshold is an integer percentage from 0 to 100.
		final SettingsDialog.SettingsSpinner uvThreshold = new SettingsDialog.SettingsSpinner(this,
				settingsBean.getTA_threshold(), 0, 100, 1, uvThresholdLabel.getText());
		addValidator(uvThreshold);

		// Three rows of label, spinner and unit: start wavelength, end wavelength, threshold.
		final JPanel taOptions = new JPanel(new GridBagLayout());
		c.gridx = 0;
		c.gridy = 0;
		taOptions.add(fromWavelengthLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		taOptions.add(fromWavelength, c);
		c.gridx = 2;
		c.gridy = 0;
		taOptions.add(new JLabel(" nm"), c);
		c.gridx = 0;
		c.gridy = 1;
		taOptions.add(toWavelengthLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		taOptions.add(toWavelength, c);
		c.gridx = 2;
		c.gridy = 1;
		taOptions.add(new JLabel(" nm"), c);
		c.gridx = 0;
		c.gridy = 2;
		taOptions.add(uvThresholdLabel, c);
		c.gridx = 1;
		c.gridy = 2;
		taOptions.add(uvThreshold, c);
		c.gridx = 2;
		c.gridy = 2;
		taOptions.add(new JLabel(" %"), c);

		// END REGION

		JLabel isosurfaceLabel = new JLabel(ResourceManager.getResource("ISOSURFACE"),
				SwingConstants.TRAILING);
		final BetterComboBox isosurface = new BetterComboBox(
				TabulatorSettingsBean.ISOSURFACES, settingsBean.getIsosurface());
		JLabel isovalueLabel = new JLabel(ResourceManager.getResource("ISOVALUE") + ":",
				SwingConstants.TRAILING);

		// The isovalue, unit and options decks all use the same five isosurface constants as card
		// names. One selection string therefore switches all three in step. A string matching no
		// card leaves that deck unchanged, because CardLayout.show ignores unknown names.
		JPanel isovalueDeck = new JPanel(new CardLayout());
		isovalueDeck.add(edIsovalue, TabulatorSettingsBean.ELECTRON_DENSITY);
		isovalueDeck.add(moIsovalue,TabulatorSettingsBean.MOLECULAR_ORBITALS);
		isovalueDeck.add(espIsovalue, TabulatorSettingsBean.ELECTROSTATIC_POTENTIAL);
		isovalueDeck.add(sdIsovalue,TabulatorSettingsBean.SUPERDELOCALIZABILITY);
		isovalueDeck.add(taIsovalue,TabulatorSettingsBean.UVVIS_ABSORPTION_AMPLITUDES);
		final CardLayout isovalueCardDealer = (CardLayout) isovalueDeck.getLayout();

		JPanel unitDeck = new JPanel(new CardLayout());
		unitDeck.add(edUnit, TabulatorSettingsBean.ELECTRON_DENSITY);
		unitDeck.add(moUnit, TabulatorSettingsBean.MOLECULAR_ORBITALS);
		unitDeck.add(espUnit, TabulatorSettingsBean.ELECTROSTATIC_POTENTIAL);
		unitDeck.add(sdUnit, TabulatorSettingsBean.SUPERDELOCALIZABILITY);
		unitDeck.add(taUnit, TabulatorSettingsBean.UVVIS_ABSORPTION_AMPLITUDES);
		final CardLayout unitCardDealer = (CardLayout) unitDeck.getLayout();

		// Each isosurface type contributes its own options panel; edOptions is itself a nested
		// deck driven by the color combo.
		JPanel optionsDeck = new JPanel(new CardLayout());
		optionsDeck.setBorder(BorderFactory.createTitledBorder(ResourceManager
				.getResource("OPTIONS")));
		optionsDeck.add(edOptions, TabulatorSettingsBean.ELECTRON_DENSITY);
		optionsDeck.add(moOptions, TabulatorSettingsBean.MOLECULAR_ORBITALS);
		optionsDeck.add(espOptions, TabulatorSettingsBean.ELECTROSTATIC_POTENTIAL);
		optionsDeck.add(sdOptions,TabulatorSettingsBean.SUPERDELOCALIZABILITY);
		optionsDeck.add(taOptions, TabulatorSettingsBean.UVVIS_ABSORPTION_AMPLITUDES);
		final CardLayout isoCardDealer = (CardLayout) optionsDeck.getLayout();

		JLabel coloredByLabel = new JLabel(ResourceManager.getResource("COLORED_BY"),
				SwingConstants.TRAILING);

		// Rows: isosurface combo spanning three columns; isovalue deck with unit deck beside it;
		// "colored by" combo; options deck.
		JPanel calcType = new JPanel(new GridBagLayout());
		calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager
				.getResource("PROPERTY_ISOSURFACES")));
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		calcType.add(isosurfaceLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 3;
		calcType.add(isosurface, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		calcType.add(isovalueLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		calcType.add(isovalueDeck, c);
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		calcType.add(unitDeck, c);
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		calcType.add(coloredByLabel, c);
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 2;
		calcType.add(edColoredBy, c);

		// The options deck starts at column 1, indented under the labels. gridwidth is reset to 1
		// afterwards so later panels don't inherit the span of 3.
		c.gridx = 1;
		c.gridy = 3;
		c.gridwidth = 3;
		calcType.add(optionsDeck, c);
		c.gridwidth = 1;

		// Reuses selection, now holding the isosurface name. The initial state matches what the
		// listener below produces on change.
		selection = settingsBean.getIsosurface().toString();
		isovalueCardDealer.show(isovalueDeck, selection);
		unitCardDealer.show(unitDeck, selection);
		// "Colored by" is enabled only for electron density. For example, choosing molecular
		// orbitals greys out the combo and its label.
		edColoredBy.setEnabled(selection.equals(TabulatorSettingsBean.ELECTRON_DENSITY));
		coloredByLabel.setEnabled(selection.equals(TabulatorSettingsBean.ELECTRON_DENSITY));
		isoCardDealer.show(optionsDeck, selection);
		// Keeps all three decks and the "colored by" enable state in step with the chosen
		// isosurface.
		isosurface.addItemListener(new ItemListener() {

					public void itemStateChanged(ItemEvent e) {
						String selection = (String) e.getItem();
						isovalueCardDealer.show(isovalueDeck, selection);
						unitCardDealer.show(unitDeck, selection);
						edColoredBy.setEnabled(selection
								.equals(TabulatorSettingsBean.ELECTRON_DENSITY));
						coloredByLabel.setEnabled(selection
								.equals(TabulatorSettingsBean.ELECTRON_DENSITY));
						isoCardDealer.show(optionsDeck, selection);
					}
				});

		JLabel numberLabel = new JLabel(ResourceManager
				.getResource("MAXIMUM_NUMBER"),
				SwingConstants.TRAILING);
		// The maximum grid interval count is at least 1.
		final SettingsDialog.SettingsSpinner number = new SettingsDialog.SettingsSpinner(this, settingsBean
				.getMaxGridIntervals(), 1, Integer.MAX_VALUE, 1,
				numberLabel.getText());
		addValidator(number);
		JLabel distanceLabel = new JLabel(ResourceManager
				.getResource("PREFERRED_DISTANCE"),
				SwingConstants.TRAILING);
		// The preferred interval distance ranges from 0.01 to 1000 in steps of 0.1; the Å label is
		// added in column 2.
		final SettingsDialog.SettingsSpinner distance = new SettingsDialog.SettingsSpinner(this, settingsBean
				.getPreferedIntervalDistance(), 0.01, 1000.0, 0.1,
				distanceLabel.getText());
		addValidator(distance);

		JPanel gridIntervals = new JPanel(new GridBagLayout());
		gridIntervals.setBorder(BorderFactory.createTitledBorder(ResourceManager
				.getResource("GRID_INTERVALS")));
		c.gridx = 0;
		c.gridy = 0;
		gridIntervals.add(numberLabel, c);
		c.gridx = 1;
		c.gridy = 0;
		gridIntervals.add(number, c);
		c.gridx = 0;
		c.gridy = 1;
		gridIntervals.add(distanceLabel, c);
		c.gridx = 1;
		c.gridy = 1;
		gridIntervals.add(distance, c);
		c.gridx = 2;
		c.gridy = 1;
		gridIntervals.add(new JLabel(" \u00C5"), c);

		final SettingsCheckBox savePlane = new SettingsCheckBox(
				"SAVE_PLANES", settingsBean.getSavePlane());
		final SettingsCheckBox saveGrid = new SettingsCheckBox(
				"SAVE_GRID", settingsBean.getSaveGrid());

		JPanel save = new JPanel(new GridBagLayout());
		// 20 pixels of top padding lower the checkboxes toward the grid-interval box beside them.
		save.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));

		c.gridx = 0;
		c.gridy = 0;
		save.add(savePlane, c);
		c.gridx = 0;
		c.gridy = 1;
		save.add(saveGrid, c);

		JLabel colorSchemeLabel = new JLabel(ResourceManager
				.getResource("COLOR_SCHEME"),
				SwingConstants.TRAILING);
		final BetterComboBox colorScheme = new BetterComboBox(
				TabulatorSettingsBean.COLOR_SCHEMES, settingsBean.getColorTable());

		JPanel generalTab = new JPanel(new GridBagLayout());
		// A separate constraints object with weightx 1.0 lets the top-level columns share extra
		// width. The sub-panels keep the default weight of 0 from c.
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(5, 5, 5, 5);
		g.fill = GridBagConstraints.HORIZONTAL;
		g.weightx = 1.0;

		// Layout rows: row 0 procedure argument, row 1 isosurface panel, row 2 grid intervals (two
		// columns) beside the save checkboxes, row 3 color scheme label and combo.
		g.gridx = 0;
		g.gridy = 0;
		g.gridwidth = 3;
		generalTab.add(arguments, g);
		g.gridx = 0;
		g.gridy = 1;
		g.gridwidth = 3;
		generalTab.add(calcType, g);
		g.gridx = 0;
		g.gridy = 2;
		g.gridwidth = 2;
		generalTab.add(gridIntervals, g);
		g.gridx = 2;
		g.gridy = 2;
		g.gridwidth = 1;
		generalTab.add(save, g);
		g.gridx = 0;
		g.gridy = 3;
		g.gridwidth = 1;
		generalTab.add(colorSchemeLabel, g);
		g.gridx = 1;
		g.gridy = 3;
		g.gridwidth = 1;
		generalTab.add(colorScheme, g);

		return generalTab;
	}

}

/*
 * Presents a modal, three-tab Swing dialog for editing the mechanics settings held in a
 * CONFLEX6MechanicsSettingsBean loaded from a settings file. Both constructors hand the file to
 * init. init loads the bean, reporting and rethrowing any read failure, then fixes the dialog
 * size, installs the OK handler and calls initDialog. The tab builders take each control's
 * starting value from the bean and register most numeric spinners with addValidator. OK writes the
 * bean and closes only when checkValidators passes. Two couplings exist: torsion-stretch and
 * bend-bend follow the force field at build time, and the charge-method radio buttons follow the
 * electrostatics box.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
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
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class CONFLEX6MechanicsSettingsDialog extends SettingsDialog {

    	private static final long serialVersionUID = 8927860257254376777L;
    	/**
    	 * Loaded once in init and never reassigned; every tab builder reads starting values from
    	 * it and the OK handler writes it back, so it must exist before any tab is built.
    	 */
    	private CONFLEX6MechanicsSettingsBean settingsBean;
    	/**
    	 * Only these two energy-term boxes are kept as fields; they are assigned in
    	 * createDetailsTab, where their state is overridden by the force-field test.
    	 */
    	private SettingsCheckBox torsion_stretch, bend_bend;

	public CONFLEX6MechanicsSettingsDialog (File settingsFile) {
	    // Owned by the application window, titled from the MECHANICS_SETTINGS resource, and modal
	    // (the true argument), so the caller blocks until the dialog is closed.
	    super(CACheApplication.getApplication(), ResourceManager.getResource("MECHANICS_SETTINGS"), true);
	    init(settingsFile);
	}
        public CONFLEX6MechanicsSettingsDialog (File settingsFile, JDialog parent) {
	    // Same as the other constructor but owned by an existing dialog, for opening these
	    // settings from inside another modal dialog.
	    super(parent, ResourceManager.getResource("MECHANICS_SETTINGS"), true);
	    init(settingsFile);
	}

        private void init(File settingsFile) {
            // A null file is rejected before any loading; CACheException is thrown without a
            // throws clause, so it is an unchecked exception that propagates out of the
            // constructor.
            if (settingsFile == null) {
                throw new CACheException("Mechanics settings file was null.");
            }

            // On a read failure the user first sees a localized error box, then the constructor
            // throws, so no half-initialized dialog is ever returned to the caller.
            try {
                settingsBean = new CONFLEX6MechanicsSettingsBean(settingsFile);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
                JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, ResourceManager.getResource("MECHANICS_SETTINGS"), JOptionPane.ERROR_MESSAGE);
                throw new CACheException(message);
            }

            // Fixed 450 by 550 size with resizing off, so the GridBag layouts below are laid out
            // only at this size.
            setSize(450, 550);
	    setResizable(false);
	    setModal(true);

            // The OK handler is assigned before initDialog runs. If checkValidators fails it
            // returns early and leaves the dialog open with nothing written; otherwise the bean is
            // saved and the dialog disposed.
            onOK = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!checkValidators())
                        return;
                    settingsBean.write();
                    dispose();
                }
            };

           // Runs last, after settingsBean and onOK are set, because building the tabs reads the
           // bean.
           initDialog();
        }

        /**
         * Standalone launcher that opens the dialog on a settings file at a path relative to the
         * working directory; it fails with CACheException when that file is absent.
         */
        public static void main(String[] args) {
            File settingsFile = new File("data/ProcedureLibrary/Procedures/CFX6_conf_MMFF94S/Mechanics.set");
            if (settingsFile.exists()) {
                JDialog dialog = new CONFLEX6MechanicsSettingsDialog(settingsFile);
                dialog.setVisible(true);
            } else {
                throw new CACheException(settingsFile + " does not exist.");
            }
        }

        /**
         * Builds the General, Details and Output tabs in that order; each call creates fresh
         * panels and controls from the bean's current values.
         */
        protected JTabbedPane createTabs() {
    	    JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
            tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
            tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());
            return tabs;
	}

        /**
         * Stacks three bordered groups vertically: procedure argument, calculation type and energy
         * minimization. One GridBagConstraints object is reused across all of them.
         */
        private JPanel createGeneralTab() {
	    // general procedure arguments
	    Box arguments = Box.createHorizontalBox();
            arguments.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
                    BorderFactory.createEmptyBorder(5,5,5,5)));
            // single placeholder sample entry
            final JComboBox samples = new JComboBox(new String[] {"Sample 1"});

            arguments.add(Box.createRigidArea(new Dimension(15,0)));
            arguments.add(new JLabel(ResourceManager.getResource("RUN_MECHANICS_ON")));
            arguments.add(Box.createRigidArea(new Dimension(5,0)));
            arguments.add(samples);

            // calculation type
            JLabel jobLabel = new JLabel(ResourceManager.getResource("JOB_TYPE"), SwingConstants.TRAILING);
	    // Only one job type is offered; BetterComboBox receives the bean's current job type as its
	    // starting selection.
	    String[] jobTypes = {settingsBean.OPTIMIZE_STRUCTURE};
	    final BetterComboBox jobType = new BetterComboBox(jobTypes, settingsBean.getJobType());
	    JLabel jobNoOptions = new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS"));
            JLabel forceFieldLabel = new JLabel(ResourceManager.getResource("FORCE_FIELD"), SwingConstants.TRAILING);
	    JLabel paramSetLabel = new JLabel(ResourceManager.getResource("PARAMETER_SET"), SwingConstants.TRAILING);

	    String[] ff = {settingsBean.CONFLEX6_MMFF94S, settingsBean.CONFLEX6_MMFF, settingsBean.CONFLEX6_MM2, settingsBean.CONFLEX6_MM3, settingsBean.CONFLEX6_EMM2};
	    // Five force fields are offered; the bean's getForceField value is the starting selection,
	    // and the same value later decides the torsion-stretch and bend-bend state in the Details
	    // tab.
	    final BetterComboBox forceField = new BetterComboBox(ff, settingsBean.getForceField());
            String STANDARD = ResourceManager.getResource("STANDARD");
	    // The parameter set list holds only the localized STANDARD entry.
	    final JComboBox paramSet = new JComboBox(new String[] {STANDARD});

            JPanel calcType = new JPanel(new GridBagLayout());
            calcType.setBorder(new TitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 2, 2, 2);
            c.fill = GridBagConstraints.HORIZONTAL;

            // Row 1 is left empty in both columns, so the force-field and parameter-set rows sit
            // one row below the job type.
            c.gridx = 0; c.gridy = 0; calcType.add(jobLabel, c);
            c.gridx = 0; c.gridy = 2; calcType.add(forceFieldLabel, c);
            c.gridx = 0; c.gridy = 3; calcType.add(paramSetLabel, c);

	    c.gridx = 1; c.gridy = 0; calcType.add(jobType, c);
	    c.gridx = 1; c.gridy = 2; calcType.add(forceField, c);
	    c.gridx = 1; c.gridy = 3; calcType.add(paramSet, c);

            // energy minimization
	    JLabel optMethodLabel = new JLabel(ResourceManager.getResource("METHOD"), SwingConstants.TRAILING);
	    String[] methods = {settingsBean.CONJUGATE_GRADIENT, settingsBean.STEEPEST_DESCENT, settingsBean.NEWTON_RAPHSON};
	    BetterComboBox optMethod = new BetterComboBox(methods, settingsBean.getOptMethod());
	    JLabel maxUpdatesLabel = new JLabel(ResourceManager.getResource("MAXIMUM_UPDATES"), SwingConstants.TRAILING);
	    // Bounds are 0 and Integer.MAX_VALUE with step 1; the label's text is passed along,
	    // presumably so validation messages can name the field.
	    SettingsSpinner iter_limit = new SettingsSpinner(this, settingsBean.getIter_limit(), 0, Integer.MAX_VALUE, 1, maxUpdatesLabel.getText());
            // Registered so this spinner takes part in checkValidators when OK is pressed.
            addValidator(iter_limit);

            JPanel energyMin = new JPanel(new GridBagLayout());
            energyMin.setBorder(new TitledBorder(ResourceManager.getResource("ENERGY_MINIMIZATION")));

            c.gridx = 0; c.gridy = 0; c.gridwidth = 1; energyMin.add(optMethodLabel, c);
            c.gridx = 0; c.gridy = 1; c.gridwidth = 1; energyMin.add(maxUpdatesLabel, c);
            // gridwidth is set on every add here because the constraints object carries values
            // over from earlier adds; GridBagLayout copies the constraints at each add, so
            // changing c later does not move components already placed.
            c.gridx = 1; c.gridy = 0; c.gridwidth = 2; energyMin.add(optMethod, c);
	    c.gridx = 1; c.gridy = 1; c.gridwidth = 1; energyMin.add(iter_limit, c);

            // general group
            JPanel generalTab = new JPanel(new GridBagLayout());
            // Changed only after the inner panels are filled, so the wider 5-pixel insets apply
            // just to the three groups on the tab. The fill and the gridwidth of 1 left from the
            // previous add carry over.
            c.insets = new Insets(5, 5, 5, 5);
            c.weightx = 1;
            c.gridx = 0; c.gridy = 0; generalTab.add(arguments, c);
	    c.gridx = 0; c.gridy = 1; generalTab.add(calcType, c);
	    c.gridx = 0; c.gridy = 2; generalTab.add(energyMin, c);
            return generalTab;
	}

	private JPanel createDetailsTab() {
                // Each energy-term check box takes a resource key and the bean's current value.
                SettingsCheckBox bond_stretch = new SettingsCheckBox("BOND_STRETCH", settingsBean.getBond_stretch());
		SettingsCheckBox bond_angle = new SettingsCheckBox("BOND_ANGLE", settingsBean.getBond_angle());
		SettingsCheckBox dihedral_angle = new SettingsCheckBox("DIHEDRAL_ANGLE", settingsBean.getDihedral_angle());
		SettingsCheckBox improper_torsion = new SettingsCheckBox("IMPROPER_TORSION", settingsBean.getImproper_torsion());
                torsion_stretch = new SettingsCheckBox("TORSION_STRETCH", settingsBean.getTorsion_stretch());
		bend_bend = new SettingsCheckBox("BEND_BEND", settingsBean.getBend_bend());
		SettingsCheckBox van_der_Waals = new SettingsCheckBox("VAN_DER_WAALS", settingsBean.getVan_der_Waals());
		SettingsCheckBox hydrogen_bond = new SettingsCheckBox("HYDROGEN_BOND", settingsBean.getHydrogen_bond());
		SettingsCheckBox electrostatics = new SettingsCheckBox("ELECTROSTATICS", settingsBean.getElectrostatics());
                // torsion-stretch and bend-bend are only used with MMFF94S
                String ff = settingsBean.getForceField().toString();
                // The force field is compared by its toString text. For example, if the bean holds
                // MMFF94S, both boxes become checked and enabled; for MM3 they become unchecked
                // and greyed out, whatever the bean stored. This is decided once when the tab is
                // built, and no listener on the force-field combo is attached here.
                boolean test = ff.equals(settingsBean.CONFLEX6_MMFF94S);
                torsion_stretch.setSelected(test);
		bend_bend.setSelected(test);
                torsion_stretch.setEnabled(test);
		bend_bend.setEnabled(test);

		final BetterRadioButton bondDipoles = new BetterRadioButton("BOND_DIPOLES", settingsBean.getBondDipoles());
		final BetterRadioButton pCharges = new BetterRadioButton("PARTIAL_CHARGES", settingsBean.getPCharges());
		// Grouping makes the two charge methods mutually exclusive.
		ButtonGroup Elec_methodButtons = new ButtonGroup();
		Elec_methodButtons.add(bondDipoles);
		Elec_methodButtons.add(pCharges);
		Box Elec_method = Box.createVerticalBox();
		Elec_method.setBorder(BorderFactory.createEmptyBorder(2,20,0,0));
		Elec_method.add(bondDipoles);
		Elec_method.add(pCharges);
		// Sets the initial enabled state to match the electrostatics box. The listener below
		// repeats this on every toggle, so the radio buttons are usable only while electrostatics
		// is checked.
		test = electrostatics.isSelected();
		bondDipoles.setEnabled(test);
		pCharges.setEnabled(test);
		electrostatics.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean test = electrostatics.isSelected();
				bondDipoles.setEnabled(test);
				pCharges.setEnabled(test);
			}
		});

		// Settings frame for energyTerms
		JPanel energyTerms = new JPanel(new GridBagLayout());
		energyTerms.setBorder(new TitledBorder(ResourceManager.getResource("ENERGY_TERMS")));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridx = 0; c.gridy = 0; c.gridheight = 1; energyTerms.add(bond_stretch, c);
		c.gridx = 0; c.gridy = 1; c.gridheight = 1; energyTerms.add(bond_angle, c);
		c.gridx = 0; c.gridy = 2; c.gridheight = 1; energyTerms.add(dihedral_angle, c);
		c.gridx = 0; c.gridy = 3; c.gridheight = 1; energyTerms.add(improper_torsion, c);
		c.gridx = 0; c.gridy = 4; c.gridheight = 1; energyTerms.add(torsion_stretch, c);
		c.gridx = 0; c.gridy = 5; c.gridheight = 1; energyTerms.add(bend_bend, c);

		c.gridx = 1; c.gridy = 0; c.gridheight = 1; energyTerms.add(van_der_Waals, c);
		c.gridx = 1; c.gridy = 1; c.gridheight = 1; energyTerms.add(hydrogen_bond, c);
		// Column 1 row 2 is left empty, so electrostatics lines up with improper torsion.
		c.gridx = 1; c.gridy = 3; c.gridheight = 1; energyTerms.add(electrostatics, c);
		// The method box spans two rows (4 and 5), sitting beside torsion stretch and bend bend.
		// gridheight is reset right after so later adds occupy single cells.
		c.gridx = 1; c.gridy = 4; c.gridheight = 2; energyTerms.add(Elec_method, c);
		c.gridheight = 1;

		// Settings frame for calculationOptions
		JLabel cutoffLabel = new JLabel(ResourceManager.getResource("VDW_CUTOFF"), SwingConstants.TRAILING);
		JLabel updateLabel = new JLabel(ResourceManager.getResource("VDW_UPDATE_RATE"), SwingConstants.TRAILING);
		JLabel relaxLabel = new JLabel(ResourceManager.getResource("RELAXATION"), SwingConstants.TRAILING);

		// The ranges are: cutoff from 0.000001 to 1000000000 in steps of 0.1, update rate from 1
		// to 100 in steps of 1, and relaxation from 0.000001 to 3 in steps of 0.01.
		SettingsSpinner vdW_cutoff = new SettingsSpinner(this, settingsBean.getVdW_cutoff(), 0.000001, 1000000000, 0.1, cutoffLabel.getText());
		SettingsSpinner vdW_update = new SettingsSpinner(this, settingsBean.getVdW_update(), 1, 100, 1, updateLabel.getText());
		SettingsSpinner relaxation = new SettingsSpinner(this, settingsBean.getRelaxation(), 0.000001, 3, 0.01, relaxLabel.getText());

        	addValidator(vdW_cutoff);
        	addValidator(vdW_update);
        	addValidator(relaxation);

		SettingsCheckBox embed_Hydrogens = new SettingsCheckBox("EMBED_HYDROGENS", settingsBean.getEmbed_Hydrogens());
		SettingsCheckBox characterize_pt = new SettingsCheckBox("CHARACTERIZE_STATIONARY_POINT", settingsBean.getCharacterize_pt());

		JPanel calcOptions = new JPanel(new GridBagLayout());
		calcOptions.setBorder(new TitledBorder(ResourceManager.getResource("CALCULATION_OPTIONS")));

		c.gridx = 0; c.gridy = 0; c.gridwidth = 1; calcOptions.add(cutoffLabel, c);
		c.gridx = 1; c.gridy = 0; c.gridwidth = 1; calcOptions.add(vdW_cutoff, c);
		// Unit label in a third column to the right of the cutoff spinner.
		c.gridx = 2; c.gridy = 0; c.gridwidth = 1; calcOptions.add(new JLabel(" \u00c5"), c);
		c.gridx = 0; c.gridy = 1; c.gridwidth = 1; calcOptions.add(updateLabel, c);
		c.gridx = 1; c.gridy = 1; c.gridwidth = 1; calcOptions.add(vdW_update, c);
		c.gridx = 0; c.gridy = 2; c.gridwidth = 1; calcOptions.add(relaxLabel, c);
		c.gridx = 1; c.gridy = 2; c.gridwidth = 1; calcOptions.add(relaxation, c);
		// The two check boxes span both label and spinner columns; gridwidth is reset afterwards
		// so the outer tab layout uses single cells.
		c.gridx = 0; c.gridy = 3; c.gridwidth = 2; calcOptions.add(embed_Hydrogens, c);
		c.gridx = 0; c.gridy = 4; c.gridwidth = 2; calcOptions.add(characterize_pt, c);
		c.gridwidth = 1;

		JPanel detailsTab = new JPanel(new GridBagLayout());
		// As on the General tab, the larger insets and weightx are applied only after the inner
		// panels are complete.
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1;
		c.gridx = 0; c.gridy = 0; detailsTab.add(energyTerms, c);
		c.gridx = 0; c.gridy = 1; detailsTab.add(calcOptions, c);
		return detailsTab;
	}


	/*
	 * Output Tab panel
	 */

    	private JPanel createOutputTab() {
		// Save Output Panel

		JPanel saveOutput = new JPanel(new GridBagLayout());
		saveOutput.setBorder(new TitledBorder(ResourceManager.getResource("SAVE_OUTPUT_FILES")));

    		SettingsCheckBox MM_Details = new SettingsCheckBox("MECHANICS_DETAILS", settingsBean.getMM_Details());
    		SettingsCheckBox MM_Log = new SettingsCheckBox("MECHANICS_LOG", settingsBean.getMM_Log());

    		GridBagConstraints a = new GridBagConstraints();
    		// A 40-pixel right inset spaces the two save-output boxes apart on one row.
    		a.insets = new Insets(2, 2, 2, 40);

    		a.gridx = 0; a.gridy = 0; saveOutput.add(MM_Details, a);
    		a.gridx = 1; a.gridy = 0; saveOutput.add(MM_Log, a);

		// Log File Settings Panel
		JPanel logFile = new JPanel(new GridBagLayout());
		logFile.setBorder(new TitledBorder(ResourceManager.getResource("LOG_FILE")));

    		Box RefreshLog = Box.createHorizontalBox();
    		JLabel lblOutputFreq = new JLabel(ResourceManager.getResource("ENERGY_OUTPUT_FREQUENCY"));
    		// The log energy output frequency runs from 1 to 1000 steps and is registered for
    		// checkValidators.
    		SettingsSpinner spnOutputFreq = new SettingsSpinner(this,settingsBean.getRefreshLog(), 1, 1000, 1, lblOutputFreq.getText());
    		addValidator(spnOutputFreq);
    		RefreshLog.add(lblOutputFreq);
    		RefreshLog.add(Box.createRigidArea(new Dimension(5,0)));
    		RefreshLog.add(spnOutputFreq);
    		RefreshLog.add(Box.createRigidArea(new Dimension(5,0)));
    		RefreshLog.add(new JLabel(ResourceManager.getResource("STEPS")));
    		// The trailing rigid area keeps the row away from the panel's right border, since the
    		// LINE_END anchor below pushes it to the trailing edge.
    		RefreshLog.add(Box.createRigidArea(new Dimension(60,0)));

    		GridBagConstraints b = new GridBagConstraints();
    		b.insets = new Insets(2, 2, 2, 2);
    		// With weightx 1 and no fill, the extra width goes to the cell and the row hugs its
    		// trailing edge; the same constraints are reused unchanged for the status-window row.
    		b.anchor = GridBagConstraints.LINE_END;
    		b.weightx = 1;

    		b.gridx = 0; b.gridy = 0; logFile.add(RefreshLog, b);

		// Status Window panel
		JPanel statusWindow = new JPanel(new GridBagLayout());
		statusWindow.setBorder(new TitledBorder(ResourceManager.getResource("STATUS_WINDOW")));

		Box RefreshStatus = Box.createHorizontalBox();
		JLabel lblRefreshRate = new JLabel(ResourceManager.getResource("REFRESH_RATE"));
		// The status refresh rate allows 1 to 1000 steps; unlike the log-frequency spinner, it is
		// not passed to addValidator.
		SettingsSpinner spnRefreshRate = new SettingsSpinner(this, settingsBean.getUpdate(), 1, 1000, 1, lblRefreshRate.getText());
		RefreshStatus.add(lblRefreshRate);
		RefreshStatus.add(Box.createRigidArea(new Dimension(5,0)));
		RefreshStatus.add(spnRefreshRate);
		RefreshStatus.add(Box.createRigidArea(new Dimension(5,0)));
		RefreshStatus.add(new JLabel(ResourceManager.getResource("STEPS")));
		RefreshStatus.add(Box.createRigidArea(new Dimension(60,0)));

		b.gridx = 0; b.gridy = 0; statusWindow.add(RefreshStatus, b);

		// Details File Settings

		JPanel detailsFile = new JPanel(new GridBagLayout());
		detailsFile.setBorder(new TitledBorder(ResourceManager.getResource("DETAILS_FILE")));

		SettingsCheckBox detail01 = new SettingsCheckBox("LIST_AUGMENTED_INTERACTIONS", settingsBean.getDetail01());
		SettingsCheckBox detail02 = new SettingsCheckBox("FORCE_FIELD_PARAMETERS", settingsBean.getDetail02());
		SettingsCheckBox detail04 = new SettingsCheckBox("STRAIN_ENERGY_PER_INTERACTION", settingsBean.getDetail04());
		SettingsCheckBox detail08 = new SettingsCheckBox("INTERNAL_COORDINATES", settingsBean.getDetail08());
		SettingsCheckBox detail16 = new SettingsCheckBox("ENERGY_BREAKDOWN", settingsBean.getDetail16());

		// The details-file boxes fill column width. There are three in column 0 and two in column
		// 1, so column 1 row 2 stays empty.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;

		c.gridx = 0; c.gridy = 0; detailsFile.add(detail01, c);
		c.gridx = 0; c.gridy = 1; detailsFile.add(detail02, c);
		c.gridx = 0; c.gridy = 2; detailsFile.add(detail04, c);
		c.gridx = 1; c.gridy = 0; detailsFile.add(detail08, c);
		c.gridx = 1; c.gridy = 1; detailsFile.add(detail16, c);

		// output group panel

	    	JPanel outputTab = new JPanel(new GridBagLayout());

		GridBagConstraints e = new GridBagConstraints();
		e.insets = new Insets(5, 5, 5, 5);
		// Horizontal fill with weightx 1 stretches each of the four groups to the full tab width,
		// stacked in rows 0 to 3.
		e.fill = GridBagConstraints.HORIZONTAL;
		e.weightx = 1;
		e.gridx = 0; e.gridy = 0; outputTab.add(saveOutput, e);
		e.gridx = 0; e.gridy = 1; outputTab.add(logFile, e);
		e.gridx = 0; e.gridy = 2; outputTab.add(statusWindow, e);
		e.gridx = 0; e.gridy = 3; outputTab.add(detailsFile, e);

			return outputTab;
		}

    }

/*
 * Builds a modal, resizable dialog that reads MO-G settings from a file into a MOGSettingsBean and
 * shows them across four tabs: General, Details, Properties and Output. The constructor loads the
 * bean before anything else, because every tab builder reads its starting values from it. It then
 * installs the OK action and lets the base dialog assemble itself through the overridden
 * createTabs. The General tab's job combo switches cards in its own deck and in the optimizer deck
 * that the Details tab stores in the fields optDeck and optCardDealer. Numeric spinners are
 * registered as validators, and OK writes the bean only when all of them pass.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.BetterTextField;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * MOGSettingsDialog creates a settings dialog for MO-G program.
 */

public class MOGSettingsDialog extends SettingsDialog {

	private static final long serialVersionUID = 378771190633615617L;

	/**
	 * Settings read from the file. It is created in the constructor before any tab exists, read by
	 * every tab builder, and written by the OK action. No other state of the dialog is saved.
	 */
	private MOGSettingsBean settingsBean;
    /**
     * Layout of optDeck. It is assigned in createDetailsTab and used by the job combo listener
     * from createGeneralTab to show the optimizer row that matches the chosen job.
     */
    private CardLayout optCardDealer;
    /**
     * Details-tab deck with two cards, one for energy minimization and one for gradient
     * minimization. The cards are keyed by the OPTIMIZE_GEOMETRY and MINIMIZE_GRADIENT job
     * strings, so job names can select them directly.
     */
    private JPanel optDeck;
	
	/**
	 * Builds the dialog for settingsFile. A null file, or a read failure, ends construction with a
	 * CACheException. That exception is unchecked, since no throws clause is declared.
	 */
	public MOGSettingsDialog(File settingsFile) {
		// The application window is the owner, the title is the localized MOG_SETTINGS text, and
		// the flag makes the dialog modal from the start.
		super(CACheApplication.getApplication(), ResourceManager.getResource("MOG_SETTINGS"), true);

        // Checked before the bean is built, so a null file never reaches the MOGSettingsBean
        // constructor.
        if (settingsFile == null) {
            throw new CACheException("MO-G settings file was null.");
        }

        try {
            // Must run before initDialog, because every create*Tab method dereferences
            // settingsBean to seed its controls.
            settingsBean = new MOGSettingsBean(settingsFile);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The localized READ_SETTINGS_ERROR message embeds the exception's text. The same
            // string is shown to the user and carried by the thrown exception, so callers see what
            // the user saw.
            String message = ResourceManager.getMessage("READ_SETTINGS_ERROR",ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(CACheApplication.getApplication(),   message,
            		ResourceManager.getResource("MOG_SETTINGS"), JOptionPane.ERROR_MESSAGE);
            // Aborts construction after the error box is dismissed, so no dialog without a loaded
            // bean is returned to the caller.
            throw new CACheException(message);
        }

        setResizable(true);
        // Being modal, setVisible(true) blocks the calling code until dispose is called or the
        // window is closed.
        setModal(true);

        // onOK is a field of the base dialog. It is set here, before initDialog runs.
        onOK = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // When any registered validator fails, the dialog stays open and nothing is
                // written, so the user can correct the value.
                if (!checkValidators()) {
                    return;
                }
                // The bean is written only after every validator has passed. dispose then closes
                // the dialog and releases the modal caller.
                settingsBean.write();
                dispose();
            }

        };

        // Base-dialog setup. Everything after this point relies on settingsBean already being
        // loaded.
        initDialog();

        // Sizes the window to the preferred sizes of the assembled tabs, including the fixed 60x22
        // spinners.
        pack();
	}

	/**
	 * Builds the four tabs in display order. createGeneralTab runs before createDetailsTab, so
	 * optDeck is still null while the General tab is built. The job listener reads it only when an
	 * item event fires, which happens after both tabs exist.
	 */
	@Override
	protected JTabbedPane createTabs(){

        JTabbedPane tabs = new JTabbedPane();

        tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
        tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
        tabs.addTab(ResourceManager.getResource("PROPERTIES"), createPropertiesTab());
        tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());

        return tabs;

	}

	// Build the General Tab
    private JPanel createGeneralTab() {

        // Shared sizes: 60x22 keeps numeric spinners narrow inside horizontal boxes, and 5x0 is
        // the horizontal strut between a label and its control.
        final Dimension d60x22 = new Dimension(60, 22);
        final Dimension d5x0 = new Dimension(5, 0);
        final Dimension d0x3 = new Dimension(0, 3);

        // "Procedure Argument" box
        Box arguments = Box.createHorizontalBox();
        // The titled border is outside and a 5-pixel padding is inside, so the content does not
        // touch the title line.
        arguments.setBorder(BorderFactory.createCompoundBorder(
        		BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        JComboBox samples = new JComboBox<>(new String[]{ "Sample 1", "Sample 2" });
        arguments.add(Box.createRigidArea(new Dimension(15, 0)));
        arguments.add(new JLabel(ResourceManager.getResource("RUN_MOG_ON")));
        arguments.add(Box.createRigidArea(d5x0));
        arguments.add(samples);
        // TODO Connect with Molecule List Pulldown
        // End of "Procedure Argument" box
        
        // "Excluding" section in Thermodynamic property
        final SettingsCheckBox thermo = new SettingsCheckBox("COMPUTE_THERMODYNAMIC_PROPERTIES", settingsBean.getDetailsThermo());
    	// Spinners for the thermodynamic options. Modes excluded runs from 0 to 9999 in steps of
    	// 1, and the three temperatures run from 0 to Integer.MAX_VALUE in steps of 1. The
    	// trailing label text names each one.
    	final SettingsSpinner modesExcluded = new SettingsSpinner(this, settingsBean.getModesExcluded(), 
    			0, 9999, 1, ResourceManager.getResource("EXCLUDING"));
    	final SettingsSpinner fromTemp = new SettingsSpinner(this, settingsBean.getFromTemp(),
    			0, Integer.MAX_VALUE, 1, ResourceManager.getResource("FROM_TEMP"));
    	final SettingsSpinner toTemp = new SettingsSpinner(this, settingsBean.getToTemp(),
    			0, Integer.MAX_VALUE, 1, ResourceManager.getResource("TO_TEMP"));
    	final SettingsSpinner byTemp = new SettingsSpinner(this, settingsBean.getByTemp(),
    			0, Integer.MAX_VALUE, 1, ResourceManager.getResource("BY_TEMP"));
    	// Registering each spinner makes it part of the checkValidators pass that the OK action
    	// runs before writing the bean.
    	addValidator(modesExcluded);
    	addValidator(fromTemp);
    	addValidator(toTemp);
    	addValidator(byTemp);
    	// Fixes the preferred width. Without it a spinner in a horizontal box could take a wide
    	// default size.
    	modesExcluded.setPreferredSize(d60x22);
    	fromTemp.setPreferredSize(d60x22);
    	toTemp.setPreferredSize(d60x22);
    	byTemp.setPreferredSize(d60x22);
    	
    	// Four pixels of padding on each side keep the spinners apart from the neighbouring labels
    	// and the K unit labels.
    	modesExcluded.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    	fromTemp.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    	toTemp.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    	byTemp.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    	// End of the "Excluding" section

    	// Compose the "Thermodynamic Properties" section
    	Box temp = Box.createHorizontalBox();
    	temp.add(new JLabel(ResourceManager.getResource("FROM_TEMP")));
    	temp.add(fromTemp);
    	// Unit labels follow each temperature spinner, giving the row "from _ K to _ K by _ K".
    	temp.add(new JLabel("K  "));
    	temp.add(new JLabel(ResourceManager.getResource("TO_TEMP")));
    	temp.add(toTemp);
    	temp.add(new JLabel("K  "));
    	temp.add(new JLabel(ResourceManager.getResource("BY_TEMP")));
    	temp.add(byTemp);
    	temp.add(new JLabel("K"));
    	
    	Box mode = Box.createHorizontalBox();
    	mode.add(new JLabel(ResourceManager.getResource("EXCLUDING")));
    	mode.add(modesExcluded);
    	mode.add(new JLabel(ResourceManager.getResource("LOWEST_VIBRATIONAL_MODES")));
    	
    	JPanel thermoOptions = new JPanel(new GridBagLayout());
    	// A 25-pixel left inset indents the options under the thermo checkbox, so they read as
    	// children of it.
    	thermoOptions.setBorder(BorderFactory.createEmptyBorder(5, 25, 0, 0));
        thermoOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
    	GridBagConstraints b = new GridBagConstraints();
    	b.insets = new Insets(2, 2, 2, 2);
    	b.anchor = GridBagConstraints.LINE_START;
    	b.gridx = 0;
    	// With gridx fixed at 0 and gridy RELATIVE, each add goes on a new row in the same column:
    	// the temperature row, then the mode row.
    	b.gridy = GridBagConstraints.RELATIVE;
    	thermoOptions.add(temp, b);
    	thermoOptions.add(mode, b);
    	
    	Box vibOptions = Box.createVerticalBox();
    	vibOptions.add(thermo);
    	vibOptions.add(thermoOptions);
        // Sets the starting state from the bean's checkbox value. With thermo unchecked, all four
        // spinners open disabled.
        modesExcluded.setEnabled(thermo.isSelected());
        fromTemp.setEnabled(thermo.isSelected());
        toTemp.setEnabled(thermo.isSelected());
        byTemp.setEnabled(thermo.isSelected());
        // Keeps the four spinners' enabled state in step with each click on thermo.
        thermo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
		        modesExcluded.setEnabled(thermo.isSelected());
		        fromTemp.setEnabled(thermo.isSelected());
		        toTemp.setEnabled(thermo.isSelected());
		        byTemp.setEnabled(thermo.isSelected());
			}
        });
    	// End of the "Thermodynamic Properties" section
    	
    	// The "Rigid surface map" section
    	final BetterRadioButton rigid1D = new BetterRadioButton("REACTION_COORDINATE", settingsBean.getPath());
    	final BetterRadioButton rigid2D = new BetterRadioButton("GRID", settingsBean.getGrid());
    	ButtonGroup rigidMapButtons = new ButtonGroup();
    	rigidMapButtons.add(rigid1D);
    	rigidMapButtons.add(rigid2D);
    	
    	Box rigidMapOptions = Box.createVerticalBox();
    	rigidMapOptions.add(rigid1D);
    	rigidMapOptions.add(rigid2D);
    	
    	// The "Optimized surface map" section
    	final BetterRadioButton opt1D = new BetterRadioButton("REACTION_COORDINATE", settingsBean.getPath());
    	final BetterRadioButton opt2D = new BetterRadioButton("GRID", settingsBean.getGrid());
    	ButtonGroup optMapButtons = new ButtonGroup();
    	optMapButtons.add(opt1D);
    	optMapButtons.add(opt2D);

    	Box optMapOptions = Box.createVerticalBox();
    	optMapOptions.add(opt1D);
    	optMapOptions.add(opt2D);

		// Mirrors each click into the twin button of the other map section. Example: clicking
		// rigid2D selects opt2D, and opt2D's group then clears opt1D. setSelected does not fire
		// action events, so the mirrored change never triggers the twin's listener in return.
		rigid1D.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				opt1D.setSelected(rigid1D.isSelected());
			}
        });
		rigid2D.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				opt2D.setSelected(rigid2D.isSelected());
			}
        });
		// Reverse direction of the mirroring, so a click in either section leaves both sections
		// showing the same choice.
		opt1D.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				rigid1D.setSelected(opt1D.isSelected());
			}
        });
		opt2D.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				rigid2D.setSelected(opt2D.isSelected());
			}
        });

    	// The "Follow Vibrational Mode" section for IRC
		Box ircVibMode = Box.createHorizontalBox();
		Box drcVibMode = Box.createHorizontalBox();
		ircVibMode.add(new JLabel(ResourceManager.getResource("FOLLOW_VIBRATIONAL_MODE")));
		ircVibMode.add(Box.createRigidArea(d5x0));
		// IRC mode spinner, running from -999 to 999 in steps of 1.
		final SettingsSpinner ircSp = new SettingsSpinner(this, settingsBean.getIrcMode(),
				-999, 999, 1, ResourceManager.getResource("FOLLOW_VIBRATIONAL_MODE"));
		ircVibMode.add(ircSp);
    	addValidator(ircSp);
		//input Box to a JPanel(GridBagLayout) to make it align
		drcVibMode.add(new JLabel(ResourceManager.getResource("FOLLOW_VIBRATIONAL_MODE")));
		drcVibMode.add(Box.createRigidArea(d5x0));
		// The DRC mode spinner allows the full int range, unlike the IRC one.
		final SettingsSpinner drcSp = new SettingsSpinner(this, settingsBean.getDrcMode(),
				Integer.MIN_VALUE, Integer.MAX_VALUE, 1, ResourceManager.getResource("FOLLOW_VIBRATIONAL_MODE"));
		drcVibMode.add(drcSp);
    	addValidator(drcSp);
        // Wrapping each row in a GridBagLayout panel keeps it at its preferred size. A bare Box
        // placed as a card would be stretched to the deck's size.
        final JPanel ircOptions = new JPanel(new GridBagLayout());
        final JPanel drcOptions = new JPanel(new GridBagLayout());
        
		GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 1, 2, 1);
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        // Both weights at 1 make the single cell take all the spare space, so the FIRST_LINE_START
        // anchor pins the row to the top-left corner of the card instead of centering it.
        c.weighty = 1;
        c.weightx = 1;
        c.gridy = 0;
        c.gridx = 0;
        ircOptions.add(ircVibMode, c);
        drcOptions.add(drcVibMode, c);
        // End of the "Follow Vibrational Mode" section

    	// The "Job Options" section for Optimize Geometry
		final Box optOptions = Box.createVerticalBox();
    	// The "Job Options" section for  SCF Energy at Fixed Geometry
		final Box spOptions = Box.createVerticalBox();
    	// The "Job Options" section for Find Transition State
		final Box tsOptions = Box.createVerticalBox();
    	// The "Job Options" section for  Optimize Geometry to Minimize Gradient
		final Box mgOptions = Box.createVerticalBox();
		// The "Job Options" section for  Intersystem Crossing
		final Box iscOptions = Box.createVerticalBox();
		
		// Jobs without options still need their own card, so that switching to them hides the
		// previous job's controls. Each of these cards shows only a "no job options" label.
		optOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
		spOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
		tsOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
		mgOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
		iscOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
		// End of the "Job Options" section
		
		// The Combo box to select job type
        JLabel jobLabel = new JLabel(ResourceManager.getResource("JOB"), SwingConstants.TRAILING);
        // The combo items are the bean's job constants. The same strings name the jobDeck cards
        // below, so the selected item selects its card directly.
        String[] jobTypes = {MOGSettingsBean.OPTIMIZE_GEOMETRY, 
        		MOGSettingsBean.SCF_ENERGY,
        		MOGSettingsBean.VIBRATIONAL_SPECTRUM,
        		MOGSettingsBean.RIGID_SEARCH,
        		MOGSettingsBean.OPTIMIZED_SEARCH,
        		MOGSettingsBean.FIND_TRANSITION_STATE,
        		MOGSettingsBean.MINIMIZE_GRADIENT,
        		MOGSettingsBean.INTRINSIC_REACTION_COORDINATE,
        		MOGSettingsBean.DYNAMIC_REACTION_COORDINATE,
        		MOGSettingsBean.INTERSYSTEM_CROSSING};
        // The combo's initial selection comes from the bean's current job type.
        final BetterComboBox job = new BetterComboBox(jobTypes, settingsBean.getJobType());
        // End of the combo box to select job type
        
        // The card to select job option
        //	Link the option panel to Job type panel
        final JPanel jobDeck = new JPanel(new CardLayout());
        jobDeck.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
        jobDeck.add(optOptions, MOGSettingsBean.OPTIMIZE_GEOMETRY);
        jobDeck.add(spOptions, MOGSettingsBean.SCF_ENERGY);
        jobDeck.add(vibOptions, MOGSettingsBean.VIBRATIONAL_SPECTRUM);
        jobDeck.add(rigidMapOptions, MOGSettingsBean.RIGID_SEARCH);
        jobDeck.add(optMapOptions, MOGSettingsBean.OPTIMIZED_SEARCH);
        jobDeck.add(tsOptions, MOGSettingsBean.FIND_TRANSITION_STATE);
        jobDeck.add(mgOptions, MOGSettingsBean.MINIMIZE_GRADIENT);
        jobDeck.add(ircOptions, MOGSettingsBean.INTRINSIC_REACTION_COORDINATE);
        jobDeck.add(drcOptions, MOGSettingsBean.DYNAMIC_REACTION_COORDINATE);
        jobDeck.add(iscOptions, MOGSettingsBean.INTERSYSTEM_CROSSING);
        // The cast holds because jobDeck was created with a CardLayout just above.
        final CardLayout jobCardDealer = (CardLayout) jobDeck.getLayout();
        // Shows the card named by the bean's job type. If that string matches no card name,
        // CardLayout.show does nothing and the first card added, optOptions, stays visible.
        jobCardDealer.show(jobDeck, settingsBean.getJobType().toString());
        // A combo selection change fires two item events: DESELECTED for the old item, then
        // SELECTED for the new one. This handler uses e.getItem() regardless of the state, so the
        // later SELECTED event decides the final cards. Example: going from SCF_ENERGY to
        // MINIMIZE_GRADIENT first shows the SCF card, then the MINIMIZE_GRADIENT card.
        job.addItemListener(new ItemListener() {
        	@Override
        	public void itemStateChanged(ItemEvent e) {
        		String jobCard = (String) e.getItem();
                // Every job except MINIMIZE_GRADIENT maps to the energy-optimizer card. This works
                // because optDeck has only those two cards.
                String optCard = jobCard.equals(MOGSettingsBean.MINIMIZE_GRADIENT)? 
                MOGSettingsBean.MINIMIZE_GRADIENT : MOGSettingsBean.OPTIMIZE_GEOMETRY;
                jobCardDealer.show(jobDeck, jobCard);
                // Uses the fields set by createDetailsTab, so the Details tab's optimizer row
                // follows the job chosen here.
                optCardDealer.show(optDeck, optCard);
        	}
        });
        // End of Job Option Card
        
        // Compose the "Calculation Type" section.
        JPanel calcType = new JPanel(new GridBagLayout());
        calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
        GridBagConstraints d = new GridBagConstraints();
        d.insets = new Insets(2, 2, 2, 2);
        d.fill = GridBagConstraints.HORIZONTAL;
        d.gridx = 0;
        d.gridy = 0;
        calcType.add(jobLabel, d);
        d.gridx = 1;
        d.gridy = 0;
        calcType.add(job, d);
        d.gridx = 1;
        d.gridy = 1;
        calcType.add(jobDeck, d);
        // End of "Calculation Type" section.

        // The "Semi-Empirical Method" section
        // Part 1 - "Parameters" and "Multiplicity"
        String[] paramSets = {"MINDO/3", "MNDO", "MNDO/d", "AM1", "PM3", "PM5", "PM6", "RM1", "PDDG/MNDO", "PDDG/PM3"};
        final BetterComboBox parameters = new BetterComboBox(paramSets, settingsBean.getMethod());
        // Multiplicity choices come from the bean's constants, with the default entry first.
        String[] spinStates = { MOGSettingsBean.DEFAULT_SPIN,
        		MOGSettingsBean.TRIPLET_UHF,
        		MOGSettingsBean.EXCITED_SINGLET,
        		MOGSettingsBean.BIRADICAL,
        		MOGSettingsBean.UHF,
        		MOGSettingsBean.SINGLET,
        		MOGSettingsBean.DOUBLET,
        		MOGSettingsBean.TRIPLET,
        		MOGSettingsBean.QUARTET,
        		MOGSettingsBean.QUINTET,
        		MOGSettingsBean.SEXTET,
        		MOGSettingsBean.SEPTET,
        		MOGSettingsBean.OCTET,
        		MOGSettingsBean.NONET
        };
        final BetterComboBox spin = new BetterComboBox(spinStates, settingsBean.getSpinState());
        // End of parameter and multiplicity
        
        // Part 2 - "Configuration Interaction"
        final SettingsCheckBox useCI = new SettingsCheckBox("CONFIGURATION_INTERACTION", settingsBean.getUseCI());
        // The bean's default constants come first in both lists, ahead of the literal type names
        // and the levels "1" to "10".
        String[] CItypes = { MOGSettingsBean.CITYPE_DEFAULT, "CIS", "CISD", "CISDT", "PECI" };
        String[] CIlevels = { MOGSettingsBean.CILEVEL_DEFAULT, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
        final BetterComboBox CItype = new BetterComboBox(CItypes, settingsBean.getCItype());
        final BetterComboBox CIlevel = new BetterComboBox(CIlevels, settingsBean.getCIlevel());
        // The CI root spinner starts at 1 rather than 0, then steps by 1 up to Integer.MAX_VALUE.
        final SettingsSpinner CIroot = new SettingsSpinner(this, settingsBean.getCIroot(), 
        		1, Integer.MAX_VALUE, 1,
                ResourceManager.getResource("MOG_CI_ROOT"));
        addValidator(CIroot);
        CIroot.setPreferredSize(d60x22);
        JPanel CIOptions = new JPanel(new GridBagLayout());
        GridBagConstraints e = new GridBagConstraints();
        e.insets = new Insets(5, 1, 1, 1);
        e.fill = GridBagConstraints.HORIZONTAL;
        // RELATIVE gridx with gridy 0 places each add to the right of the previous one, forming a
        // single row: type, strut, level, strut, root.
        e.gridx = GridBagConstraints.RELATIVE;
        e.gridy = 0;
        CIOptions.add(new JLabel(ResourceManager.getResource("MOG_CI_TYPE")), e);
        CIOptions.add(CItype, e);
        CIOptions.add(Box.createRigidArea(d5x0), e);
        CIOptions.add(new JLabel(ResourceManager.getResource("MOG_CI_LEVEL")), e);
        CIOptions.add(CIlevel, e);
        CIOptions.add(Box.createRigidArea(d5x0), e);
        CIOptions.add(new JLabel(ResourceManager.getResource("MOG_CI_ROOT")), e);
        CIOptions.add(CIroot, e);
        
        JPanel CI = new JPanel();
        CI.setLayout(new BoxLayout(CI, BoxLayout.Y_AXIS));
        // An empty titled border draws a plain frame around the CI group, with 5 pixels of padding
        // inside it.
        CI.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(""),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Left alignment matches the checkbox above it in the Y-axis BoxLayout. Mixed alignments
        // would shift the options row sideways.
        CIOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
        CI.add(useCI);
        CI.add(CIOptions);
        // The CI type, level and root controls open enabled only when useCI is checked. The
        // listener below keeps them in step with each click.
        CItype.setEnabled(useCI.isSelected());
        CIlevel.setEnabled(useCI.isSelected());
        CIroot.setEnabled(useCI.isSelected());
        // Enable the Advance Buttons
        useCI.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
                CItype.setEnabled(useCI.isSelected());
                CIlevel.setEnabled(useCI.isSelected());
                CIroot.setEnabled(useCI.isSelected());
        	}
        });
        // End of the "Configuration Interaction" section.
        
        // Part 3 - the "COSMO Solvent Effect" Section
        final SettingsCheckBox useCosmo = new SettingsCheckBox("SIMULATE_SOLVENT_COSMO", 
        		settingsBean.getUseCosmo());
        // Dielectric runs from 1.0 to 1E9 and radius from 0.0 to 10.0, both in steps of 0.1. Both
        // are registered as validators below.
        final SettingsSpinner dielectric = new SettingsSpinner(this, settingsBean.getCosmoDielectric(),
                1.0, 1E9, 0.1,
                ResourceManager.getResource("DIELECTRIC_CONST"));
        final SettingsSpinner radius = new SettingsSpinner(this, settingsBean.getCosmoRadius(),
        		0.0, 10.0, 0.1,
                ResourceManager.getResource("EFFECTIVE_RADIUS"));
        addValidator(dielectric);
        addValidator(radius);
        dielectric.setPreferredSize(d60x22);
        radius.setPreferredSize(d60x22);
        
        JPanel cosmoOptions = new JPanel(new GridBagLayout());
        GridBagConstraints f = new GridBagConstraints();
        f.insets = new Insets(5, 1, 1, 1);
        f.fill = GridBagConstraints.HORIZONTAL;
        f.gridx = GridBagConstraints.RELATIVE;
        f.gridy = 0;
        cosmoOptions.add(new JLabel(ResourceManager.getResource("DIELECTRIC_CONST")), f);
        cosmoOptions.add(dielectric, f);
        cosmoOptions.add(Box.createRigidArea(d5x0), e);
        cosmoOptions.add(new JLabel(ResourceManager.getResource("EFFECTIVE_RADIUS")), f);
        cosmoOptions.add(radius, f);
        // Unit label for the effective radius, the Ångström sign.
        cosmoOptions.add(new JLabel(" \u00c5"), f);
        
        JPanel cosmo = new JPanel();
        cosmo.setLayout(new BoxLayout(cosmo, BoxLayout.Y_AXIS));
        cosmo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(""),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        cosmoOptions.setAlignmentX(Component.LEFT_ALIGNMENT);
        cosmo.add(useCosmo);
        cosmo.add(cosmoOptions);
        // The COSMO spinners open enabled only when useCosmo is checked, and the listener below
        // mirrors each later click.
        dielectric.setEnabled(useCosmo.isSelected());
        radius.setEnabled(useCosmo.isSelected());
        
        // Enable COSMO panel
        useCosmo.addActionListener(new ActionListener() {
        @Override
        	public void actionPerformed(ActionEvent e) {
                dielectric.setEnabled(useCosmo.isSelected());
                radius.setEnabled(useCosmo.isSelected());
        	}
        });
        // End of COSMO Solvent Effect Section

        // Assemble all pieces - Methodology
        JPanel methodType = new JPanel(new GridBagLayout());
        // The titled border holds 5 pixels of padding at the top and 10 pixels at the sides, with
        // none at the bottom.
        methodType.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(ResourceManager.getResource("SEMIEMPIRICAL_METHOD")),
                BorderFactory.createEmptyBorder(5,10,0,10)));
        GridBagConstraints h = new GridBagConstraints();
        // The 7-pixel bottom inset separates the parameter and multiplicity row from the CI and
        // COSMO panels below.
        h.insets = new Insets(2, 2, 7, 2);
        h.fill = GridBagConstraints.HORIZONTAL;
        h.gridx = GridBagConstraints.RELATIVE;
        h.gridy = 0;
        methodType.add(new JLabel(ResourceManager.getResource("PARAMETERS")), h);
        methodType.add(parameters, h);
        methodType.add(Box.createRigidArea(d5x0));
        methodType.add(new JLabel(ResourceManager.getResource("MULTIPLICITY")), h);
        methodType.add(spin, h);
        // After the first row, gridx 0 with RELATIVE gridy stacks the CI and COSMO panels on their
        // own rows. A gridwidth of 5 lets each panel span the columns of the first row.
        h.gridx = 0;
        h.gridy = GridBagConstraints.RELATIVE;
        h.gridwidth = 5;
        methodType.add(CI, h);
        methodType.add(cosmo, h);
        // End of Semi-Empirical Method Section
        
        JPanel generalTab = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(5, 5, 5, 5);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        g.gridx = 0;
        g.gridy = GridBagConstraints.RELATIVE;
        generalTab.add(arguments, g);
        generalTab.add(calcType, g);
        generalTab.add(methodType, g);
        
        return generalTab;
    }

    // Create Details Tab
    private JPanel createDetailsTab(){
        final Dimension d5x0 = new Dimension(5, 0);

        // The Initial Geometry Section
        JPanel initGeom = new JPanel(new GridBagLayout());
        initGeom.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("INPUT_FILE_GEO")));
        // internal and cartesian share one ButtonGroup, so exactly one geometry format can be
        // selected once either is on.
        final BetterRadioButton internal = new BetterRadioButton("INTERNAL_COORDINATES", settingsBean.getInternal());
        final BetterRadioButton cartesian = new BetterRadioButton("CARTESIAN_COORDINATES", settingsBean.getCartesian());
        ButtonGroup bg = new ButtonGroup();
        bg.add(internal);
        bg.add(cartesian);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        initGeom.add(internal, c);
        initGeom.add(cartesian, c);
		// End of Initial Geometry Section

        // The SCF Optimization Section
        String[] scfMethods = {MOGSettingsBean.SCF_METHOD_DEFAULT,
        	MOGSettingsBean.SCF_METHOD_PULAY,
        	MOGSettingsBean.SCF_METHOD_SHIFT,
        	MOGSettingsBean.SCF_METHOD_CAMP,
        	MOGSettingsBean.SCF_METHOD_FON,
        	MOGSettingsBean.SCF_METHOD_PFON};
        JLabel scfMethodLabel = new JLabel(ResourceManager.getResource("CONVERGENCE_METHOD"), SwingConstants.TRAILING);
        BetterComboBox scfMethod = new BetterComboBox(scfMethods, settingsBean.getScfMethod());
        JLabel maxCyclesLabel = new JLabel(ResourceManager.getResource("MAX_CYCLES"), SwingConstants.TRAILING);
        // The label's own text is reused as the spinner's name, so both show the same words.
        // Maximum cycles runs from 1 to 99999 in steps of 1.
        final SettingsSpinner maxCycles = new SettingsSpinner(this, settingsBean.getMaxSCFiterations(),
                1, 99999, 1, maxCyclesLabel.getText());
        addValidator(maxCycles);

        JPanel scfOpt = new JPanel(new GridBagLayout());
        scfOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SCF_OPTIMIZATION")));
        GridBagConstraints b = new GridBagConstraints();
        b.insets = new Insets(2, 2, 2, 2);
        b.fill = GridBagConstraints.HORIZONTAL;
        b.gridx = 0;
        b.gridy = 0;
        // Two-by-two grid: the labels in column 0 and the controls in column 1, one row each for
        // method and cycles.
        scfOpt.add(scfMethodLabel, b);
        b.gridx = 1;
        b.gridy = 0;
        scfOpt.add(scfMethod, b);
        b.gridx = 0;
        b.gridy = 1;
        scfOpt.add(maxCyclesLabel, b);
        b.gridx = 1;
        b.gridy = 1;
        scfOpt.add(maxCycles, b);
        // End of SCF Optimization Section
        
        // The Geometry Optimization Section
        final String[] optMethods1 = new String[] { "BFGS",
                "NLLSQ",
                "DFP",
                "SIGMA",
                "EF",
                "EF+GDIIS",
                "BFGS+GDIIS" };

        final String[] optMethods2 = new String[] { "NLLSQ",
                "SIGMA",
                "EF" };
        
        Box set1 = Box.createHorizontalBox();
        set1.add(new JLabel(ResourceManager.getResource("MINIMIZE_ENERGY_BY")));
        set1.add(Box.createRigidArea(d5x0));
        // The combo is not kept in a variable here. It is constructed from the bean's
        // energy-optimizer value.
        set1.add(new BetterComboBox(optMethods1, settingsBean.getOptEnergy()));
        
        Box set2 = Box.createHorizontalBox();
        set2.add(new JLabel(ResourceManager.getResource("MINIMIZE_GRADIENT_BY")));
        set2.add(Box.createRigidArea(d5x0));
        set2.add(new BetterComboBox(optMethods2, settingsBean.getOptGradient()));
        
        // Assigns the fields used by the General tab's job listener, so this must run before any
        // job change can fire.
        optDeck = new JPanel(new CardLayout());
        optDeck.add(set1, MOGSettingsBean.OPTIMIZE_GEOMETRY);
        optDeck.add(set2, MOGSettingsBean.MINIMIZE_GRADIENT);
        optCardDealer = (CardLayout) optDeck.getLayout();
        // The starting card is chosen by the job name. A job such as SCF_ENERGY matches neither
        // card, so CardLayout keeps the first card added, set1.
        optCardDealer.show(optDeck,settingsBean.getJobType().toString());
        
        final SettingsCheckBox xyz = new SettingsCheckBox("CARTESIAN_COORDINATES", settingsBean.getDetailsUseXYZ());
        final SettingsCheckBox analyt = new SettingsCheckBox("ANALYTIC_GRADIENT", settingsBean.getDetailsAnalytGrad());
        
        JPanel geoOpt = new JPanel(new GridBagLayout());
        geoOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION")));
        GridBagConstraints a = new GridBagConstraints();
        a.insets = new Insets(2, 2, 2, 2);
        a.fill = GridBagConstraints.HORIZONTAL;
        a.gridx = 0;
        a.gridy = 0;
        // The optimizer deck spans both columns of row 0. The "using options" label then sits at
        // column 0 of row 1, with the xyz and analyt checkboxes stacked in column 1 of rows 1 and
        // 2.
        a.gridwidth = 2;
        geoOpt.add(optDeck, a);
        a.gridx = 0;
        a.gridy = 1;
        a.gridwidth = 1;
        geoOpt.add(new JLabel(ResourceManager.getResource("USING_OPTIONS")), a);
        a.gridx = 1;
        a.gridy = 1;
        a.gridwidth = 1;
        geoOpt.add(xyz, a);
        a.gridx = 1;
        a.gridy = 2;
        a.gridwidth = 1;
        geoOpt.add(analyt, a);
        // End of Geometry Optimization Section
        
        // Miscellaneous Section
        final SettingsCheckBox maintain = new SettingsCheckBox(
        		"MAINTAIN_ORIENTATION", settingsBean.getDetailsKeepOrient());
        final SettingsCheckBox mozyme = new SettingsCheckBox(
        		"USE_MOZYME", settingsBean.getMOZYME());
        final SettingsCheckBox mmok = new SettingsCheckBox(
        		"MECHANICS_CORRECTION", settingsBean.getDetailsMMOK());
        final SettingsCheckBox precise = new SettingsCheckBox(
        		"PRECISE_CONVERGENCE", settingsBean.getDetailsPrecise());
        final SettingsCheckBox newTolerance = new SettingsCheckBox(
        		"NEW_TOLERANCE", settingsBean.getDetailsNewTolerance());

        // The top padding of 10 pixels separates the keyword field from the checkbox list above
        // it.
        Box extraKeywords = Box.createHorizontalBox();
        extraKeywords.setBorder(BorderFactory.createEmptyBorder(10, 2, 2, 2));
        final BetterTextField textField = new BetterTextField(settingsBean.getExtraKeyWords());
        extraKeywords.add(new JLabel(ResourceManager.getResource("EXTRA_KEYWORDS") + ":"));
        extraKeywords.add(Box.createRigidArea(d5x0));
        extraKeywords.add(textField);
        
        // Each option gets its own row, anchored to the line start and filled to the panel's
        // width.
        JPanel miscOptions = new JPanel(new GridBagLayout());
        GridBagConstraints d = new GridBagConstraints();
        d.insets = new Insets(2, 2, 2, 2);
        d.anchor = GridBagConstraints.LINE_START;
        d.fill = GridBagConstraints.HORIZONTAL;
        d.weightx = 1.0;
        d.gridx = 0;
        d.gridy = GridBagConstraints.RELATIVE;
        miscOptions.add(maintain, d);
        miscOptions.add(mozyme, d);
        miscOptions.add(mmok, d);
        miscOptions.add(precise, d);
        miscOptions.add(newTolerance, d);
        miscOptions.add(extraKeywords, d);
        // End of Miscellaneous Section
        
        JPanel detailsTab = new JPanel(new GridBagLayout());
        // Same stacking rule as the General tab: one column, full-width sections, each growing
        // with the dialog.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(5, 5, 5, 5);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        g.gridx = 0;
        g.gridy = GridBagConstraints.RELATIVE;
        detailsTab.add(initGeom,g);
        detailsTab.add(scfOpt,g);
        detailsTab.add(geoOpt,g);
        detailsTab.add(miscOptions,g);
        
        return detailsTab;
    }
    
    // Create Properties Tab
    private JPanel createPropertiesTab(){
        // "Properties to be added to the checkpoint file" section
        final SettingsCheckBox mullikenProps = new SettingsCheckBox(
        		"MULLIKEN_PROPERTIES", settingsBean.getDetailsMulliken());
        final SettingsCheckBox polar = new SettingsCheckBox(
                "POLARIZABILITIES", settingsBean.getDetailsPolar());
        final SettingsCheckBox sigma = new SettingsCheckBox(
        		"SIGMA_PI", settingsBean.getDetailsPI());
        final SettingsCheckBox ePart = new SettingsCheckBox(
        		"ENERGY_PARTITIONING", settingsBean.getDetailsEnergyPart());
        final SettingsCheckBox orbitals = new SettingsCheckBox(
        		"LOCALIZED_ORBITALS", settingsBean.getDetailsLocalize());
        final SettingsCheckBox esr = new SettingsCheckBox("ESR", 
        		settingsBean.getDetailsESR());
        
        // GridLayout fills row by row, giving the pairs Mulliken/energy partitioning,
        // polarizabilities/localized orbitals, and sigma-pi/ESR.
        JPanel props = new JPanel(new GridLayout(3,2));
        props.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("PROPS_ADDED_TO_CSF")));
        
        props.add(mullikenProps);
        props.add(ePart);
        props.add(polar);
        props.add(orbitals);
        props.add(sigma);
        props.add(esr);
        // End of "Properties to be addeed to the checkpoint file" section
        
        // "MOs to be added to the checkpoint file" section
        final BetterRadioButton saveHnL = new BetterRadioButton("SAVE_HOMO_AND_LUMO", settingsBean.getSaveHOMOnLUMO());
        final BetterRadioButton saveSet = new BetterRadioButton("SAVE_FROM_HOMO", settingsBean.getSaveSetOfMOs());
        final BetterRadioButton saveAll = new BetterRadioButton("SAVE_ALL_ORBITALS", settingsBean.getSaveAllMOs());
        // The three save modes are mutually exclusive through this group.
        ButtonGroup bg = new ButtonGroup();
        bg.add(saveHnL);
        bg.add(saveSet);
        bg.add(saveAll);

        // HOMO and LUMO offsets each run from 0 to 9999 in steps of 1. Both are registered as
        // validators below.
        final SettingsSpinner fromHOMO = new SettingsSpinner(this, settingsBean.getSaveHOMO(),
                0, 9999, 1,
                ResourceManager.getResource("FROM_HOMO"));
        final SettingsSpinner toLUMO = new SettingsSpinner(this, settingsBean.getSaveLUMO(),
                0, 9999, 1,
                ResourceManager.getResource("TO_LUMO"));
        addValidator(fromHOMO);
        addValidator(toLUMO);
        
        // The "save from HOMO" button shares its row with the range spinners it controls.
        Box saveRange = Box.createHorizontalBox();
        saveRange.add(saveSet);
        saveRange.add(fromHOMO);
        saveRange.add(Box.createRigidArea(new Dimension(5, 0)));
        saveRange.add(new JLabel(ResourceManager.getResource("TO_LUMO")));
        saveRange.add(toLUMO);
        // The range spinners open enabled only when saveSet is the selected mode.
        fromHOMO.setEnabled(saveSet.isSelected());
        toLUMO.setEnabled(saveSet.isSelected());
        
        // All three buttons need this listener. Clicking saveHnL or saveAll clears saveSet through
        // the group without firing saveSet's own action listener. Example: with saveSet on, a
        // click on saveAll deselects it, and this re-check finds it false and disables both
        // spinners.
        saveHnL.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
        	}
        });
        
        saveSet.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
        	}
        });
        
        saveAll.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		fromHOMO.setEnabled(saveSet.isSelected());
                toLUMO.setEnabled(saveSet.isSelected());
        	}
        });
        
        JPanel saveMOs = new JPanel(new GridBagLayout());
        saveMOs.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_ADDED_TO_CSF")));
        GridBagConstraints a = new GridBagConstraints();
        a.insets = new Insets(2, 2, 2, 2);
        a.fill = GridBagConstraints.HORIZONTAL;
        a.gridx = 0;
        a.gridy = GridBagConstraints.RELATIVE;
        // The rows, in order, are HOMO/LUMO only, the ranged set, and all orbitals.
        saveMOs.add(saveHnL, a);
        saveMOs.add(saveRange, a);
        saveMOs.add(saveAll, a);
        // End of "MOs to be added to the checkpoint file" section
        
        JPanel propertiesTab =  new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        propertiesTab.add(props, c);
        propertiesTab.add(saveMOs, c);
        
        return propertiesTab;
    }
    
    // Create Output Tab
    private JPanel createOutputTab(){
        // "MO-G Files Returned" section
        final SettingsCheckBox output = new SettingsCheckBox(
        		"MOG_OUTPUT", settingsBean.getAccessoryOutput());
        final SettingsCheckBox input = new SettingsCheckBox(
        		"MOG_INPUT", settingsBean.getAccessoryInput());
        final SettingsCheckBox graphics = new SettingsCheckBox(
        		"MOG_GRAPHICS", settingsBean.getAccessoryGraphics());
        final SettingsCheckBox log = new SettingsCheckBox(
        		"MOG_LOG", settingsBean.getAccessoryLog());
        final SettingsCheckBox archive = new SettingsCheckBox(
        		"MOG_ARCHIVE", settingsBean.getAccessoryArchive());
        
        // Five checkboxes in a 3x2 grid leave the last cell empty: output/input, graphics/log,
        // archive.
        JPanel files = new JPanel(new GridLayout(3,2));
        files.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("MOG_FILES_RETURNED")));
        
        files.add(output);
        files.add(input);
        files.add(graphics);
        files.add(log);
        files.add(archive);
        // End of "MO-G Files Returned" section
        
        // "Properties Written to Output File" section
        final SettingsCheckBox bondOrders = new SettingsCheckBox(
                "BOND_ORDERS", settingsBean.getDetailsBondOrder());
        final SettingsCheckBox eigenvectors = new SettingsCheckBox(
                "EIGENVECTORS", settingsBean.getDetailsVectors());
        final SettingsCheckBox densityMatrix = new SettingsCheckBox(
        		"DENSITY_MATRIX", settingsBean.getDetailsDensity());
        final SettingsCheckBox fockMatrix = new SettingsCheckBox(
        		"FOCK_MATRIX", settingsBean.getDetailsFock());
        final SettingsCheckBox xyz = new SettingsCheckBox(
        		"XYZ_COORDINATES", settingsBean.getDetailsXYZCoord());
        final SettingsCheckBox gradients = new SettingsCheckBox(
        		"GRADIENTS", settingsBean.getDetailsGradients());
        final SettingsCheckBox details = new SettingsCheckBox(
        		"DETAILED_OUTPUT", settingsBean.getDetailsLarge());
        final SettingsCheckBox spin = new SettingsCheckBox(
        		"SPIN", settingsBean.getDetailsSpin());

        // The eight checkboxes exactly fill the 4x2 grid, paired in the order they are added.
        JPanel props = new JPanel(new GridLayout(4,2));
        props.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("PROPS_WRITTEN_TO_OUTPUT_FILE")));
        
        props.add(bondOrders);
        props.add(eigenvectors);
        props.add(densityMatrix);
        props.add(fockMatrix);
        props.add(xyz);
        props.add(gradients);
        props.add(details);
        props.add(spin);
        // End of "Properties Written to Output File" section

        boolean test = output.isSelected();
        bondOrders.setEnabled(test);
        eigenvectors.setEnabled(test);
        densityMatrix.setEnabled(test);
        fockMatrix.setEnabled(test);
        xyz.setEnabled(test);
        gradients.setEnabled(test);
        details.setEnabled(test);
        spin.setEnabled(test);
        
        // Re-applies the same rule on every click, so unchecking output disables all eight
        // property checkboxes.
        output.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
                boolean test = output.isSelected();
                
                bondOrders.setEnabled(test);
                eigenvectors.setEnabled(test);
                densityMatrix.setEnabled(test);
                fockMatrix.setEnabled(test);
                xyz.setEnabled(test);
                gradients.setEnabled(test);
                details.setEnabled(test);
                spin.setEnabled(test);
        	}
        });
        
        final JLabel noEffect = new JLabel(ResourceManager.getResource("MOG_NO_EFFECT_ON_CSF"));
        // The 20-pixel bottom padding sets the notice apart from the sections beneath it.
        noEffect.setBorder(BorderFactory.createEmptyBorder(2, 4, 20, 2));
        
        JPanel outputTab = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        // The notice sits at the top, followed by the returned files and the output properties.
        outputTab.add(noEffect,c); 
        outputTab.add(files,c); 
        outputTab.add(props,c);
        
        return outputTab;
    }

    /**
     * Test Method.
     */
    public static void main(String[] args) {

    	// A relative path, resolved against the process's working directory.
    	File settingsFile = new File("data/ProcedureLibrary/Procedures/UV_MO-G-AM1_INDOS/MO-G-AM1_Geo.set");
        if (settingsFile.exists()) {

            try {
                // Selects the Windows look and feel by class name. If it cannot be loaded, the
                // exception is ignored and the current look and feel stays in place.
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            }

            // Because the dialog is modal, setVisible blocks here until the dialog closes.
            JDialog dialog = new MOGSettingsDialog(settingsFile);
            dialog.setVisible(true);

        } else {

            // A missing settings file stops the launcher with an unchecked CACheException that
            // names the path.
            throw new CACheException(settingsFile + " does not exist.");

        }

    }


}

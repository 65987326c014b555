/*
 * Shows a modal dialog with three tabs for editing DGauss calculation settings held in a
 * DGaussSettingsBean loaded from a settings file. The constructor loads the bean, installs the OK
 * handler and then builds the dialog. Each tab builder creates widgets seeded from the bean's
 * getters and wires listeners that enable or disable dependent controls. On OK the handler first
 * runs the spinner validators registered by the tab builders, then checkSettingsConsistency. Only
 * when both pass does it call the bean's write() and close the dialog.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.BetterTextArea;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Relies on the inherited onOK slot, addValidator, checkValidators and initDialog from
 * SettingsDialog. The bean field below is the single source of every widget's initial value.
 */
public class DGaussSettingsDialog extends SettingsDialog
{
	private static final long serialVersionUID = -5985577966397461332L;
	/**
	 * Assigned once in the constructor and never replaced. The tab builders read initial values
	 * from it and the OK handler checks and writes it, so it must be non-null before initDialog
	 * runs.
	 */
	private DGaussSettingsBean settingsBean;

	/**
	 * Requires a non-null, readable settings file. It throws CACheException both for null and for
	 * a read failure, so a caller never receives a dialog without loaded settings.
	 */
	public DGaussSettingsDialog(File settingsFile)
	{
		super(CACheApplication.getApplication(), ResourceManager.getResource("DGAUSS_SETTINGS"), true);

		// Rejects null up front, before any reading is attempted.
		if (settingsFile == null)
			throw new CACheException("DGauss settings file was null.");

		try
		{
			settingsBean = new DGaussSettingsBean(settingsFile);
		}
		catch (IOException ioe)
		{
			// The failure is printed and shown to the user in an error box titled like the dialog.
			// It is then rethrown as CACheException carrying the same localized message, so
			// construction aborts only after the user has been told.
			ioe.printStackTrace();
			String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
			JOptionPane.showMessageDialog(CACheApplication.getApplication(), message,
					ResourceManager.getResource("DGAUSS_SETTINGS"), JOptionPane.ERROR_MESSAGE);
			throw new CACheException(message);
		}

		// Modal is set here again, as well as through the true flag passed to the super call.
		setResizable(true);
		setModal(true);

		// Assigned before initDialog is called, so the handler is in place by the time the dialog
		// is built.
		onOK = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// The validators are the spinners registered through addValidator in the tab
				// builders. If any fails, the handler returns without touching the bean or
				// closing.
				if (!checkValidators())
					return;	// one or more spinners contain invalid values

				// The bean is written and the dialog disposed only when the cross-field checks
				// pass; otherwise each failed check has already shown its own error box and the
				// dialog stays open. Example: Cartesian coordinates with an estimated Hessian,
				// plus NMR with the Li - Rn pseudopotential, shows two messages and nothing is
				// written.
				if (checkSettingsConsistency())
				{
					settingsBean.write();
					dispose();
				}
			}
		};

		// Called last, after settingsBean and onOK exist, because the tab builders read the bean.
		initDialog();
	}

	/**
	 * Standalone entry point that opens the dialog on a fixed settings file. If the file is absent
	 * it throws CACheException naming the file instead of constructing the dialog.
	 */
	public static void main(String[] args)
	{
		File settingsFile = new File("/Users/someuser/Settings/DGauss.set");

		if (settingsFile.exists())
		{
			JDialog dialog = new DGaussSettingsDialog(settingsFile);
			dialog.setVisible(true);
		}
		else
		{
			throw new CACheException(settingsFile+ " does not exist.");
		}
	}

	/**
	 * Builds the General, Details and Properties tabs in that order. Each builder reads the shared
	 * bean, so the tabs open showing the loaded settings.
	 */
	protected JTabbedPane createTabs()
	{
		JTabbedPane tabs = new JTabbedPane();

		tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
		tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
		tabs.addTab(ResourceManager.getResource("PROPERTIES"), createPropertiesTab());

		return tabs;
	}

	/**
	 * Builds the General tab from three stacked sections: procedure argument, calculation type
	 * with a card deck of job-specific options, and theoretical model. One GridBagConstraints
	 * object is reused for every grid, so fields such as insets and weightx carry over from one
	 * add to the next. That is why each add sets gridx and gridy explicitly.
	 */
	private JPanel createGeneralTab()
	{
		// snippet generic components
		Dimension d5x0 = new Dimension(5, 0);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;	// stretch components horizontally

		// procedure arguments
		Box arguments = Box.createHorizontalBox();
		arguments.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// The sample list holds a single fixed entry and is not tied to any bean value.
		JComboBox samples = new JComboBox(new String[] { "Sample 1" });
		arguments.add(Box.createRigidArea(new Dimension(15, 0)));
		arguments.add(new JLabel(ResourceManager.getResource("RUN_DGAUSS_ON")));
		arguments.add(Box.createRigidArea(d5x0));
		arguments.add(samples);

		// job-specific sub-panels
		Box spOptions = Box.createVerticalBox();		// single-point energy
		Box optOptions = Box.createVerticalBox();		// geometry optimization

		// Single-point and optimization jobs have no extra options, so their cards hold only an
		// informational label.
		spOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));
		optOptions.add(new JLabel(ResourceManager.getResource("NO_JOB_OPTIONS")));

		// Each radio is seeded from a bean getter, and the ButtonGroup keeps at most one of rigid
		// or optimized map selected.
		BetterRadioButton rigidMap = new BetterRadioButton("RIGID_MAP", settingsBean.getRigidMap());
		BetterRadioButton optMap = new BetterRadioButton("OPTIMIZED_MAP", settingsBean.getOptMap());	// potential energy surface
		ButtonGroup mapButtons = new ButtonGroup();
		mapButtons.add(rigidMap);
		mapButtons.add(optMap);

		Box mapOptions = Box.createVerticalBox();
		mapOptions.add(rigidMap);
		mapOptions.add(optMap);

		// Three geometry choices for the vibrational spectrum. Only the transition-state choice
		// enables the mode-following controls below.
		BetterRadioButton vibCurrentGeometry = new BetterRadioButton("AT_CURRENT_GEOMETRY", settingsBean.getVibCurrentGeometry());
		BetterRadioButton vibStableGeometry = new BetterRadioButton("AT_STABLE_GEOMETRY", settingsBean.getVibStableGeometry());
		BetterRadioButton vibTransitionState = new BetterRadioButton("AT_TRANSITION_STATE", settingsBean.getVibTransitionState());
		ButtonGroup vibButtons1 = new ButtonGroup();		// vibrational spectrum
		vibButtons1.add(vibCurrentGeometry);
		vibButtons1.add(vibStableGeometry);
		vibButtons1.add(vibTransitionState);

		// Declared final because the anonymous listeners below capture them.
		final BetterRadioButton vibLowestMode = new BetterRadioButton("FOLLOW_LOWEST_MODE", settingsBean.getVibLowestMode());
		final BetterRadioButton vibModeNumber = new BetterRadioButton("FOLLOW_MODE_NUMBER", settingsBean.getVibModeNumber());
		// Accepts any int value in steps of 1.
		final SettingsDialog.SettingsSpinner vibMode =
			new SettingsDialog.SettingsSpinner(this, settingsBean.getVibMode(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1, "vib");
		ButtonGroup vibButtons2 = new ButtonGroup();		// transition state mode
		vibButtons2.add(vibLowestMode);
		vibButtons2.add(vibModeNumber);

		// The 20-pixel left padding places the mode choices visually under the transition-state
		// button.
		JPanel vibTsMode = new JPanel(new GridBagLayout());
		vibTsMode.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
		c.gridx = 0; c.gridy = 0; vibTsMode.add(vibLowestMode, c);
		c.gridx = 0; c.gridy = 1; vibTsMode.add(vibModeNumber, c);
		c.gridx = 1; c.gridy = 1; vibTsMode.add(vibMode, c);

		JPanel vibOptions = new JPanel(new GridBagLayout());
		c.gridx = 0; c.gridy = 0; vibOptions.add(vibCurrentGeometry, c);
		c.gridx = 0; c.gridy = 1; vibOptions.add(vibStableGeometry, c);
		c.gridx = 0; c.gridy = 2; vibOptions.add(vibTransitionState, c);
		c.gridx = 0; c.gridy = 3; vibOptions.add(vibTsMode, c);

		// The initial enabled state mirrors what the listeners below compute, so the dialog opens
		// consistent with the loaded selection.
		vibLowestMode.setEnabled(vibTransitionState.isSelected());
		vibModeNumber.setEnabled(vibTransitionState.isSelected());

		// The same listener is attached to all three geometry buttons because selecting any of
		// them can switch transition state on or off. Example: with transition state and mode
		// number selected, the spinner is enabled. Clicking current geometry disables both follow
		// buttons and the spinner. Clicking transition state again restores the buttons, and the
		// spinner only if mode number is still selected.
		vibCurrentGeometry.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				boolean test = vibTransitionState.isSelected();
				vibLowestMode.setEnabled(test);
				vibModeNumber.setEnabled(test);
				vibMode.setEnabled(test && vibModeNumber.isSelected());
			}
		});
		vibStableGeometry.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				boolean test = vibTransitionState.isSelected();
				vibLowestMode.setEnabled(test);
				vibModeNumber.setEnabled(test);
				vibMode.setEnabled(test && vibModeNumber.isSelected());
			}
		});
		vibTransitionState.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				boolean test = vibTransitionState.isSelected();
				vibLowestMode.setEnabled(test);
				vibModeNumber.setEnabled(test);
				vibMode.setEnabled(test && vibModeNumber.isSelected());
			}
		});
		// The spinner starts enabled only when both transition state and mode number were loaded
		// as selected.
		vibMode.setEnabled(vibTransitionState.isSelected() && vibModeNumber.isSelected());

		// These two listeners test only the mode-number button. That is enough, because both
		// buttons can be clicked only while they are enabled, which requires transition state to
		// be selected.
		vibLowestMode.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				vibMode.setEnabled(vibModeNumber.isSelected());
			}
		});
		vibModeNumber.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				vibMode.setEnabled(vibModeNumber.isSelected());
			}
		});

		// Transition-state search has its own pair of mode buttons and its own spinner, separate
		// from the vibrational ones.
		BetterRadioButton tsLowestMode = new BetterRadioButton("FOLLOW_LOWEST_MODE", settingsBean.getTsLowestMode());
		BetterRadioButton tsModeNumber = new BetterRadioButton("FOLLOW_MODE_NUMBER", settingsBean.getTsModeNumber());
		tsLowestMode.setAlignmentX(1.0f);	// right-align within the box layout
		ButtonGroup tsButtons = new ButtonGroup();			// transition state search (transition state mode)
		tsButtons.add(tsLowestMode);
		tsButtons.add(tsModeNumber);

		final SettingsDialog.SettingsSpinner tsMode =
			new SettingsDialog.SettingsSpinner(this, settingsBean.getTsMode(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1, "ts");

		Box tsModeBox = Box.createHorizontalBox();
		tsModeBox.add(tsModeNumber);
		tsModeBox.add(Box.createRigidArea(d5x0));
		tsModeBox.add(tsMode);

		Box tsOptions = Box.createVerticalBox();
		// CardLayout sizes the deck to its largest card, so this bottom padding also affects the
		// height reserved for every job card.
		tsOptions.setBorder(BorderFactory.createEmptyBorder(0, 0, 70, 0));
		tsOptions.add(tsLowestMode);
		tsOptions.add(tsModeBox);

		// Enabled only while mode number is chosen, and both buttons below refresh it on every
		// click.
		tsMode.setEnabled(tsModeNumber.isSelected());

		tsLowestMode.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				tsMode.setEnabled(tsModeNumber.isSelected());
			}
		});
		tsModeNumber.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				tsMode.setEnabled(tsModeNumber.isSelected());
			}
		});

		// Direction choice for the intrinsic reaction coordinate job.
		BetterRadioButton ircForward = new BetterRadioButton("FORWARDS", settingsBean.getIrcForward());
		BetterRadioButton ircBackward = new BetterRadioButton("BACKWARDS", settingsBean.getIrcBackward());
		ButtonGroup ircButtons = new ButtonGroup();
		ircButtons.add(ircForward);
		ircButtons.add(ircBackward);

		Box ircOptions = Box.createVerticalBox();
		ircOptions.add(ircForward);
		ircOptions.add(ircBackward);

		// job type and job-specific options
		JLabel jobLabel = new JLabel(ResourceManager.getResource("JOB"), JLabel.TRAILING);
		// The combo's items are the strings in JOB_TYPES. The card names added below must equal
		// those strings for show() to find a card.
		final BetterComboBox job = new BetterComboBox(DGaussSettingsBean.JOB_TYPES, settingsBean.getJobType());
		final JPanel jobDeck = new JPanel(new CardLayout());
		jobDeck.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
		// Cards are keyed by the bean's job constants, one per job type.
		jobDeck.add(spOptions, DGaussSettingsBean.SINGLE_POINT_ENERGY);
		jobDeck.add(optOptions, DGaussSettingsBean.GEOMETRY_OPTIMIZATION);
		jobDeck.add(mapOptions, DGaussSettingsBean.POTENTIAL_ENERGY_SURFACE);
		jobDeck.add(vibOptions, DGaussSettingsBean.VIBRATIONAL_SPECTRUM);
		jobDeck.add(tsOptions, DGaussSettingsBean.TRANSITION_STATE_SEARCH);
		jobDeck.add(ircOptions, DGaussSettingsBean.INTRINSIC_REACTION_COORDINATE);
		final CardLayout jobCardDealer = (CardLayout)jobDeck.getLayout();
		// The initial card is chosen by the string form of the loaded job type, which must match
		// one of the card names above.
		jobCardDealer.show(jobDeck, settingsBean.getJobType().toString());
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one. Both show their own item's card, and the later SELECTED event leaves the
		// new job's card visible.
		job.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				String jobCard = (String)e.getItem();
				jobCardDealer.show(jobDeck, jobCard);
			}
		});

		JPanel calcType = new JPanel(new GridBagLayout());
		calcType.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
		c.insets = new Insets(2, 2, 2, 2);			// add 2-pixel space to all sides
		c.gridx = 0; c.gridy = 0; calcType.add(jobLabel, c);
		c.gridx = 1; c.gridy = 0; calcType.add(job, c);
		c.gridx = 1; c.gridy = 1; calcType.add(jobDeck, c);

		// spin multiplicity selection
		Box spin = Box.createHorizontalBox();
		spin.add(new JLabel(ResourceManager.getResource("SPIN_MULTIPLICITY")));
		spin.add(Box.createRigidArea(d5x0));
		// This combo is tied only to the bean value it is given; no listener depends on it.
		spin.add(new BetterComboBox(DGaussSettingsBean.SPIN_STATES, settingsBean.getSpinMult()));

		// orbital basis and pseudopotential selection
		JLabel orbitalBasisLabel = new JLabel(ResourceManager.getResource("ORBITAL_BASIS"), JLabel.TRAILING);
		// The pseudopotential choice made here is cross-checked against the NMR option when OK is
		// pressed.
		BetterComboBox orbitalBasis = new BetterComboBox(DGaussSettingsBean.ORBITAL_BASES, settingsBean.getOrbitalBasis());
		JLabel pseudoPotentialLabel = new JLabel(ResourceManager.getResource("PSEUDOPOTENTIAL"), JLabel.TRAILING);
		BetterComboBox pseudoPotential = new BetterComboBox(DGaussSettingsBean.PSEUDOPOTENTIALS, settingsBean.getPseudoAtoms());

		JPanel basis = new JPanel(new GridBagLayout());
		basis.setBorder(BorderFactory.createEmptyBorder());
		c.gridx = 0; c.gridy = 0; basis.add(orbitalBasisLabel, c);
		c.gridx = 1; c.gridy = 0; basis.add(orbitalBasis, c);
		c.gridx = 0; c.gridy = 1; basis.add(pseudoPotentialLabel, c);
		c.gridx = 1; c.gridy = 1; basis.add(pseudoPotential, c);

		// density functional method selection
		BetterRadioButton lda = new BetterRadioButton("LDA", settingsBean.getLDA());
		BetterRadioButton gga = new BetterRadioButton("GGA", settingsBean.getGGA());
		ButtonGroup bg = new ButtonGroup();		// density functional method
		bg.add(lda); bg.add(gga);
		// Each method combo is enabled only while its own radio is selected.
		BetterComboBox ldaMethod = new BetterComboBox(DGaussSettingsBean.LDA_METHODS, settingsBean.getLdaMethod());
		BetterComboBox ggaMethod = new BetterComboBox(DGaussSettingsBean.GGA_METHODS, settingsBean.getGgaMethod());

		JPanel method = new JPanel(new GridBagLayout());
		method.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("DENSITY_FUNCTIONAL_METHOD")));
		c.gridx = 0; c.gridy = 0; method.add(lda, c);
		c.gridx = 1; c.gridy = 0; method.add(ldaMethod, c);
		c.gridx = 0; c.gridy = 1; method.add(gga, c);
		c.gridx = 1; c.gridy = 1; method.add(ggaMethod, c);

		// Both listeners refresh both combos. Selecting one radio deselects the other through the
		// ButtonGroup without firing the other radio's action listener.
		ldaMethod.setEnabled(lda.isSelected());
		lda.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				ldaMethod.setEnabled(lda.isSelected());
				ggaMethod.setEnabled(gga.isSelected());
			}
		});

		ggaMethod.setEnabled(gga.isSelected());
		gga.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				ldaMethod.setEnabled(lda.isSelected());
				ggaMethod.setEnabled(gga.isSelected());
			}
		});

		JPanel model = new JPanel(new GridBagLayout());
		model.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("THEORETICAL_MODEL")));
		c.gridx = GridBagConstraints.RELATIVE; c.insets = new Insets(5, 5, 5, 5);
		c.gridx = 0; c.gridy = 0; model.add(spin, c);
		c.gridx = 0; c.gridy = 1; model.add(method, c);
		c.gridx = 1; c.gridy = 1; model.add(basis, c);

		// weightx is set only now, so the three sections stretch across the tab while the inner
		// grids built above keep weight 0.
		JPanel generalTab = new JPanel(new GridBagLayout());
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		generalTab.add(arguments, c);
		generalTab.add(calcType, c);
		generalTab.add(model, c);
		return generalTab;
	}

	/**
	 * Builds the Details tab: SCF options where each checkbox enables its spinner, convergence and
	 * quadrature combos, and geometry optimization choices. Every spinner here is passed to
	 * addValidator, so it takes part in the check the OK handler runs before saving.
	 */
	private JPanel createDetailsTab()
	{
		// snippet generic components
		Dimension d5x0 = new Dimension(5, 0);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.HORIZONTAL;	// stretch components horizontally

		// SCF optimization section
		final SettingsCheckBox useDIIS = new SettingsCheckBox("USE_DIIS", settingsBean.getUseDIIS());
		// The DIIS start iteration must be at least 1. The last argument reuses the checkbox's
		// text.
		final SettingsSpinner startDIIS =
			new SettingsSpinner(this, settingsBean.getStartDIIS(), 1, Integer.MAX_VALUE, 1, useDIIS.getText());
		addValidator(startDIIS);

		Box diisBox = Box.createHorizontalBox();
		diisBox.add(useDIIS);
		diisBox.add(Box.createRigidArea(d5x0));
		diisBox.add(startDIIS);

		final SettingsCheckBox useLevelShift = new SettingsCheckBox("USE_LEVEL_SHIFT", settingsBean.getUseLevelShift());
		// The level shift amount ranges from 0.0 to 1000.0 in steps of 0.1. The start iteration
		// below must be 1 or later.
		final SettingsSpinner shiftValue =
			new SettingsSpinner(this, settingsBean.getLevelShiftAmount(), 0.0, 1000.0, 0.1, useLevelShift.getText());
		addValidator(shiftValue);

		final SettingsSpinner shiftStart =
			new SettingsSpinner(this, settingsBean.getStartLevelShift(), 1, Integer.MAX_VALUE, 1, ResourceManager.getResource("AFTER_ITERATION"));
		addValidator(shiftStart);

		// Split over two rows. The second row is indented 25 pixels so the start iteration reads
		// as part of the shift option.
		Box shiftBox1 = Box.createHorizontalBox();
		Box shiftBox2 = Box.createHorizontalBox();
		shiftBox1.add(useLevelShift);
		shiftBox1.add(Box.createRigidArea(d5x0));
		shiftBox1.add(shiftValue);
		shiftBox1.add(new JLabel(" Hartrees"));
		shiftBox2.add(Box.createRigidArea(new Dimension(25, 0)));
		shiftBox2.add(new JLabel(ResourceManager.getResource("AFTER_ITERATION")));
		shiftBox2.add(Box.createRigidArea(d5x0));
		shiftBox2.add(shiftStart);

		final SettingsCheckBox useDensityMixing = new SettingsCheckBox("USE_DENSITY_MIXING", settingsBean.getUseDensityMixing());
		// The mixing coefficient is a fraction from 0.0 to 1.0 in steps of 0.01.
		final SettingsSpinner mixingFactor =
			new SettingsSpinner(this, settingsBean.getMixCoef(), 0.0, 1.0, 0.01, useDensityMixing.getText());
		addValidator(mixingFactor);

		Box mixingBox = Box.createHorizontalBox();
		mixingBox.add(useDensityMixing);
		mixingBox.add(Box.createRigidArea(d5x0));
		mixingBox.add(mixingFactor);

		// Each spinner's enabled state is set from its checkbox now and again on every click, so a
		// spinner is disabled whenever its option is off.
		startDIIS.setEnabled(useDIIS.isSelected());
		useDIIS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startDIIS.setEnabled(useDIIS.isSelected());
			}});

		shiftValue.setEnabled(useLevelShift.isSelected());
		shiftStart.setEnabled(useLevelShift.isSelected());
		useLevelShift.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shiftValue.setEnabled(useLevelShift.isSelected());
				shiftStart.setEnabled(useLevelShift.isSelected());
			}});

		mixingFactor.setEnabled(useDensityMixing.isSelected());
		useDensityMixing.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mixingFactor.setEnabled(useDensityMixing.isSelected());
			}});

		JLabel scfConvergenceLabel = new JLabel(ResourceManager.getResource("CONVERGENCE_THRESHOLD"), JLabel.TRAILING);
		BetterComboBox scfConvergence = new BetterComboBox(DGaussSettingsBean.SCF_CVG_LEVELS, settingsBean.getScfConvergence());
		JLabel quadGridLabel = new JLabel(ResourceManager.getResource("QUADRATURE_ACCURACY"), JLabel.TRAILING);
		BetterComboBox quadGrid = new BetterComboBox(DGaussSettingsBean.QUADRATURE_GRIDS, settingsBean.getQuadGrid());

		JPanel scfOpt = new JPanel(new GridBagLayout());
		scfOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("SCF_OPTIMIZATION")));
		// Checkbox rows span all three columns and keep their natural width, left-aligned. Fill
		// and anchor are restored before the label, combo and unit rows.
		c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0; c.gridy = 0; c.gridwidth = 3; scfOpt.add(diisBox, c);
		c.gridx = 0; c.gridy = 1; c.gridwidth = 3; scfOpt.add(shiftBox1, c);
		c.gridx = 0; c.gridy = 2; c.gridwidth = 3; scfOpt.add(shiftBox2, c);
		c.gridx = 0; c.gridy = 3; c.gridwidth = 3; scfOpt.add(mixingBox, c);
		c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0; c.gridy = 4; c.gridwidth = 1; scfOpt.add(scfConvergenceLabel, c);
		c.gridx = 1; c.gridy = 4; c.gridwidth = 1; scfOpt.add(scfConvergence, c);
		c.gridx = 2; c.gridy = 4; c.gridwidth = 1; scfOpt.add(new JLabel("Hartrees"), c);
		c.gridx = 0; c.gridy = 5; c.gridwidth = 1; scfOpt.add(quadGridLabel, c);
		c.gridx = 1; c.gridy = 5; c.gridwidth = 1; scfOpt.add(quadGrid, c);

		// geometry optimization section
		JLabel optMethodLabel = new JLabel(ResourceManager.getResource("OPTIMIZATION_METHOD"), JLabel.TRAILING);
		BetterComboBox optMethod = new BetterComboBox(DGaussSettingsBean.OPT_METHODS, settingsBean.getOptMethod());
		JLabel optCoordinatesLabel = new JLabel(ResourceManager.getResource("OPTIMIZE_USING"), JLabel.TRAILING);
		final BetterComboBox optCoordinates = new BetterComboBox(DGaussSettingsBean.OPT_COORDINATES, settingsBean.getOptCoordinates());
		JLabel initialHessianLabel = new JLabel(ResourceManager.getResource("INITIAL_HESSIAN"), JLabel.TRAILING);
		final BetterComboBox initialHessian = new BetterComboBox(DGaussSettingsBean.INITIAL_HESSIANS, settingsBean.getInitialHessian());

		// Warns as soon as Cartesian coordinates and an estimated Hessian are both selected,
		// whichever combo changed. The selection is left as it is, and the same pair is rejected
		// again by checkSettingsConsistency when OK is pressed.
		optCoordinates.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String selection1 = (String)optCoordinates.getSelectedItem();
				String selection2 = (String)initialHessian.getSelectedItem();
				// Compares the selected item strings with the bean's constants; the
				// Cartesians-with-estimate pair is the only combination flagged.
				boolean xyz = selection1.equals(DGaussSettingsBean.OPT_CARTESIANS);
				boolean estimate = selection2.equals(DGaussSettingsBean.INITIAL_HESSIAN_ESTIMATE);
				if (xyz && estimate)
					JOptionPane.showMessageDialog(initialHessian, ResourceManager.getResource("ESTIMATE_REQUIRES_INTERNALS"),
							ResourceManager.getResource("DGAUSS_SETTINGS_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		});
		initialHessian.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String selection1 = (String)optCoordinates.getSelectedItem();
				String selection2 = (String)initialHessian.getSelectedItem();
				boolean xyz = selection1.equals(DGaussSettingsBean.OPT_CARTESIANS);
				boolean estimate = selection2.equals(DGaussSettingsBean.INITIAL_HESSIAN_ESTIMATE);
				if (xyz && estimate)
					JOptionPane.showMessageDialog(initialHessian, ResourceManager.getResource("ESTIMATE_REQUIRES_INTERNALS"),
							ResourceManager.getResource("DGAUSS_SETTINGS_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		});

		JLabel optConvergenceLabel = new JLabel(ResourceManager.getResource("CONVERGENCE_THRESHOLD"), JLabel.TRAILING);
		BetterComboBox optConvergence = new BetterComboBox(DGaussSettingsBean.OPT_CVG_LEVELS, settingsBean.getOptConvergence());

		JLabel optMaxStepsLabel = new JLabel(ResourceManager.getResource("MAXIMUM_NUMBER_OF_STEPS"), JLabel.TRAILING);
		// At least one optimization step is required.
		SettingsSpinner optMaxSteps = new SettingsSpinner(this, settingsBean.getOptMaxSteps(), 1, Integer.MAX_VALUE, 1, optMaxStepsLabel.getText());
		addValidator(optMaxSteps);

		JPanel geoOpt = new JPanel(new GridBagLayout());
		geoOpt.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION")));
		// The combos span two columns so they line up over the convergence combo and its unit
		// label.
		c.gridx = 0; c.gridy = 0; c.gridwidth = 1; geoOpt.add(optMethodLabel, c);
		c.gridx = 1; c.gridy = 0; c.gridwidth = 2; geoOpt.add(optMethod, c);
		c.gridx = 0; c.gridy = 1; c.gridwidth = 1; geoOpt.add(optCoordinatesLabel, c);
		c.gridx = 1; c.gridy = 1; c.gridwidth = 2; geoOpt.add(optCoordinates, c);
		c.gridx = 0; c.gridy = 2; c.gridwidth = 1; geoOpt.add(initialHessianLabel, c);
		c.gridx = 1; c.gridy = 2; c.gridwidth = 2; geoOpt.add(initialHessian, c);
		c.gridx = 0; c.gridy = 3; c.gridwidth = 1; geoOpt.add(optConvergenceLabel, c);
		c.gridx = 1; c.gridy = 3; c.gridwidth = 1; geoOpt.add(optConvergence, c);
		c.gridx = 2; c.gridy = 3; c.gridwidth = 1; geoOpt.add(new JLabel("Hartrees"), c);
		c.gridx = 0; c.gridy = 4; c.gridwidth = 1; geoOpt.add(optMaxStepsLabel, c);
		c.gridx = 1; c.gridy = 4; c.gridwidth = 1; geoOpt.add(optMaxSteps, c);

		// Insets widen to 5 and weightx becomes 1 only for the two section panels.
		JPanel detailsTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		detailsTab.add(scfOpt, c);
		detailsTab.add(geoOpt, c);
		return detailsTab;
	}

	/**
	 * Builds the Properties tab: property checkboxes, a choice of which molecular orbitals to
	 * save, and a text area for extra keywords. The two orbital-range spinners are registered as
	 * validators.
	 */
	private JPanel createPropertiesTab()
	{
		// snippet generic components
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);				// add 2-pixel space to all sides
		c.fill = GridBagConstraints.HORIZONTAL;			// stretch components horizontally

		// properties and orbitals information section
		SettingsCheckBox nmr = new SettingsCheckBox("NMR", settingsBean.getCalcNMR(), false);
		SettingsCheckBox alpha = new SettingsCheckBox("POLARIZABILITIES", settingsBean.getCalcPolarizability(), false);
		SettingsCheckBox qESP = new SettingsCheckBox("ESP_PARTIAL_CHARGES", settingsBean.getCalcESPCharges(), false);

		// calculate properties
		JPanel calcProps = new JPanel(new GridBagLayout());
		// The three property checkboxes share row 0, and RELATIVE places each one in the next
		// column.
		calcProps.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("PROPS_ADDED_TO_CSF")));
		c.weightx = 1.0;
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; calcProps.add(nmr, c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; calcProps.add(alpha, c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; calcProps.add(qESP, c);

		// orbitals section
		BetterRadioButton saveHnL = new BetterRadioButton("SAVE_HOMO_AND_LUMO", settingsBean.getSaveHOMOnLUMO());
		// This radio has an empty label. Its meaning comes from the HOMO and LUMO labels and
		// spinners placed beside it in the same row.
		BetterRadioButton saveSet = new BetterRadioButton("", settingsBean.getSaveSetOfMOs());
		BetterRadioButton saveAll = new BetterRadioButton("SAVE_ALL_ORBITALS", settingsBean.getSaveAllMOs());
		ButtonGroup moButtons = new ButtonGroup();
		moButtons.add(saveHnL);
		moButtons.add(saveSet);
		moButtons.add(saveAll);

		JLabel fromHOMOLabel = new JLabel(ResourceManager.getResource("SAVE_FROM_HOMO"), JLabel.TRAILING);
		JLabel toLUMOLabel = new JLabel(ResourceManager.getResource("TO_LUMO"), JLabel.TRAILING);
		// Both counts start at 0 and are checked on OK. They are enabled only while the range
		// option is selected.
		SettingsSpinner fromHOMO = new SettingsSpinner(this, settingsBean.getSaveHomoMinus(), 0, Integer.MAX_VALUE, 1, fromHOMOLabel.getText());
		SettingsSpinner toLUMO = new SettingsSpinner(this, settingsBean.getSaveLumoPlus(), 0, Integer.MAX_VALUE, 1, toLUMOLabel.getText());
		addValidator(fromHOMO);
		addValidator(toLUMO);

		JPanel saveRange = new JPanel(new GridBagLayout());
		// Zero weight and no horizontal insets pack the radio, labels and spinners tightly into
		// one row. The insets are restored afterwards for the panels that follow.
		c.weightx = 0.0; c.insets = new Insets(2, 0, 2, 0);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; saveRange.add(saveSet, c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; saveRange.add(fromHOMOLabel, c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; saveRange.add(fromHOMO ,c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; saveRange.add(Box.createRigidArea(new Dimension(5,0)), c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; saveRange.add(toLUMOLabel, c);
		c.gridx = GridBagConstraints.RELATIVE; c.gridy = 0; saveRange.add(toLUMO, c);
		c.insets = new Insets(2, 2, 2, 2);

		fromHOMO.setEnabled(saveSet.isSelected());
		toLUMO.setEnabled(saveSet.isSelected());

		// The same listener is attached to all three orbital buttons, since any click can turn the
		// range option on or off.
		saveHnL.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				fromHOMO.setEnabled(saveSet.isSelected());
				toLUMO.setEnabled(saveSet.isSelected());
			}
		});
		saveSet.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				fromHOMO.setEnabled(saveSet.isSelected());
				toLUMO.setEnabled(saveSet.isSelected());
			}
		});
		saveAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				fromHOMO.setEnabled(saveSet.isSelected());
				toLUMO.setEnabled(saveSet.isSelected());
			}
		});

		JPanel saveMOs = new JPanel(new GridBagLayout());
		saveMOs.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("MOS_ADDED_TO_CSF")));
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		saveMOs.add(saveHnL, c);
		saveMOs.add(saveRange, c);
		saveMOs.add(saveAll, c);

		// extra keywords section
		Box extraKeywords = Box.createHorizontalBox();
		extraKeywords.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(ResourceManager.getResource("EXTRA_KEYWORDS")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// The text area is seeded from the bean's extra keywords value.
		extraKeywords.add(new BetterTextArea(settingsBean.getExtraKeywords()));

		JPanel propertiesTab = new JPanel(new GridBagLayout());
		c.insets = new Insets(5, 5, 5, 5); c.weightx = 1.0;
		c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
		propertiesTab.add(calcProps, c);
		propertiesTab.add(saveMOs, c);
		propertiesTab.add(extraKeywords, c);
		return propertiesTab;
	}

	/**
	 * Runs cross-field checks on the bean's values rather than the widgets, and is called only
	 * from the OK handler. Both checks always run, so the user sees every conflict in one pass.
	 * The result is true only if neither check fired.
	 */
	private boolean checkSettingsConsistency()
	{
		boolean isOK = true;

		// The string form of each stored value is compared with the bean's constants.
		String optCoordinates = settingsBean.getOptCoordinates().toString();
		String initialHessian = settingsBean.getInitialHessian().toString();
		boolean xyz = optCoordinates.equals(DGaussSettingsBean.OPT_CARTESIANS);
		boolean	estimate = initialHessian.equals(DGaussSettingsBean.INITIAL_HESSIAN_ESTIMATE);
		if (xyz && estimate)
		{
			JOptionPane.showMessageDialog(this, ResourceManager.getResource("ESTIMATE_REQUIRES_INTERNALS"),
					ResourceManager.getResource("DGAUSS_SETTINGS_ERROR"), JOptionPane.ERROR_MESSAGE);
			isOK = false;
		}

		boolean isNMR = settingsBean.getCalcNMR().booleanValue();
		String pseudoPotential = settingsBean.getPseudoAtoms().toString();
		// The pseudopotential is matched by exact string, so only the choice whose text is Li - Rn
		// conflicts with NMR.
		boolean isLiToRn = pseudoPotential.equals("Li - Rn");
		if (isNMR && isLiToRn)
		{
			JOptionPane.showMessageDialog(this, ResourceManager.getResource("NO_LITORN_IN_NMR"),
					ResourceManager.getResource("DGAUSS_SETTINGS_ERROR"), JOptionPane.ERROR_MESSAGE);
			isOK = false;
		}

		return isOK;
	}
}

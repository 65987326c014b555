/*
 * Shows the values of one settings file in a modal three-tab dialog and, when OK is pressed,
 * copies the user's edits back into the same settings bean and calls its write method. The
 * constructor loads the bean, calls initDialog from the superclass, then populateDialog fills the
 * widgets, turning stored keywords into display labels through each enum's forValueKeyword and
 * getLabel; populateBean reverses this with forLabel and getValueKeyword. Most widgets are created
 * lazily by their own getter and cached in a field, so layout code, listeners and populate methods
 * can call a getter in any order and share one instance. Listeners on the method radios, the
 * solvent check box and the calculation-type combo keep enabled states and the visible option card
 * in step with the selections.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.AbInitio;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.CalculationType;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.DensityFunctional;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.Direction;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.Semiempirical;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.SolventMethod;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.SpinMultiplicity;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.SurfaceScan;
import com.dalvefen.plugin.dialog.GaussianSettingsDialogEnums.WaveFunction;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.ResourceManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Dialog for editing the settings of a Gaussian calculation.
 */
public class GaussianSettingsDialog extends SettingsDialog {
	private static final long serialVersionUID = 2079963632405129198L;

	/**
	 * Card names under which getJPanel1 registers the four option panels with optionLayout. The
	 * calculation-type listener must show cards by these same keys, because CardLayout.show does
	 * nothing for a name it does not know and leaves the current card visible.
	 */
	private static final String INTRINSIC_OPTION_PANEL = "intrinsic";
	private static final String EMPTY_OPTION_PANEL = "empty";
	private static final String POTENTIAL_OPTION_PANEL = "potential";
	private static final String UV_OPTION_PANEL = "uv-spectrum";

	/**
	 * Holds the values read from the settings file in the constructor. populateDialog reads it,
	 * populateBean writes into it, the OK listener calls its write method, and getUVOptionsPanel
	 * reads the excitation limit from it, so it must be set before any option panel is built.
	 */
	private GaussianSettingsBean settingsBean;

	private JLabel jLabel8;
	private JComboBox spinMultComboBox;
	private JComboBox solventMethodComboBox;
	private JComboBox solventComboBox;
	private JTextArea extraKeywordsTextArea;
	private JPanel jPanel7;
	private JCheckBox gaussInpOnlyCheckBox;
	private JCheckBox gaussFormattedCheckBox;
	private JCheckBox gaussOutputCheckBox;
	private JCheckBox gaussLogCheckBox;
	private JCheckBox gaussInputCheckBox;
	private JPanel jPanel6;
	private JPanel jPanel4;
	private JComboBox initForceComboBox;
	private JLabel jLabel18;
	private JComboBox convergenceComboBox;
	private JLabel jLabel12;
	private JTextField jTextField3;
	private JComboBox calcTypeComboBox;
	private JLabel jLabel5;
	private JTextField jTextField2;
	private JLabel jLabel4;
	private JTextField jTextField1;
	private JLabel jLabel3;
	private JComboBox directionComboBox;
	private JLabel jLabel2;
	private JPanel intrinsicOptionsPanel;
	private JPanel uvSpectrumOptionsPanel;
	private JPanel jPanel1;
	private JPanel jPanel10;
	private JPanel jPanel9;
	private JCheckBox simSolventCheckBox;
	private JPanel jPanel8;
	private JRadioButton semiempRadioButton;
	private JRadioButton abInitioRadioButton;
	private JComboBox semiempComboBox;
	private JComboBox abInitioComboBox;
	private JLabel jLabel16;
	private JLabel jLabel15;
	private JLabel jLabel14;
	private JLabel jLabel1;
	private JRadioButton densFuncRadioButton;
	private JComboBox waveFuncComboBox;
	private JComboBox densFuncComboBox;
	private JPanel jPanel5;
	private JPanel jPanel3;
	private JPanel jPanel15;
	private JComboBox basisSetComboBox;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel9;

	private JPanel potOptionsPanel;
	private JRadioButton rigidRadioButton;
	private JLabel jLabel11;
	private JPanel emptyOptionsPanel;
	private JLabel jLabel10;
	private JRadioButton relaxedRadioButton;
	/**
	 * CardLayout container below the calculation-type combo. This field and optionLayout are
	 * assigned only in getJPanel1, and the combo's listener uses both directly, so that panel must
	 * exist before the combo's selection changes.
	 */
	private JPanel optionPanel;
	private CardLayout optionLayout;

	/**
	 * Created eagerly with text "0" and five columns, unlike the lazily built widgets.
	 * getUVOptionsPanel replaces the text with the bean's excitation limit, and populateBean
	 * parses it only for UV spectrum calculations.
	 */
	private JTextField excitationLimitTextField = new JTextField("0", 5);

	public GaussianSettingsDialog() {
		// Opens on a fixed procedure settings file given relative to the working directory; if
		// reading it throws IOException, the error path of the other constructor applies.
		this(new File("data/ProcedureLibrary/Procedures/100_Gaussian_Opt_B3LYP_6-31G(d)/Opt_B3LYP_6-31Gd.set"));
	}

	/**
	 * Modal constructor for a GaussianSettingsDialog
	 * @param settingsFile Gaussian settings file to be loaded
	 */
	public GaussianSettingsDialog(File settingsFile) {
		// The owner is the application's main frame, the title comes from a resource lookup, and
		// true makes the dialog modal, so setVisible blocks its caller until the dialog closes.
		super(CACheApplication.getApplication(), ResourceManager.getResource("GAUSSIAN_SETTINGS"), true);

		// The bean has to be loaded before initDialog and populateDialog, because populateDialog
		// and the UV option panel read from it.
		try {
			settingsBean = new GaussianSettingsBean(settingsFile);
		} catch (IOException ioe) {
			// On a read failure the user sees the localized message in an error box, then
			// construction aborts with an IllegalArgumentException that carries the same message
			// and the IOException as cause, so no half-built dialog is returned.
			ioe.printStackTrace();
			String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
			JOptionPane.showMessageDialog(CACheApplication.getApplication(), message,
					ResourceManager.getResource("GAUSSIAN_SETTINGS"), JOptionPane.ERROR_MESSAGE);
			throw new IllegalArgumentException(message, ioe);
		}

		setResizable(false);
		setModal(true);

		// When OK is clicked, write the settings to permanent storage
		onOK = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Order matters: widget values go into the bean before write stores it, and
				// dispose runs last. If populateBean throws, for example on a non-numeric
				// excitation limit, neither write nor dispose is reached and the dialog stays
				// open.
				populateBean();
				settingsBean.write();
				dispose();
			}
		};

		// populateDialog fires listeners that read optionPanel, optionLayout and the solvent combo
		// fields directly rather than through getters, so the panels holding them must already be
		// built when it runs.
		initDialog(); // From SettingsDialog (superclass)
		populateDialog();
		pack(); // Expand dialog to fit its components
		// This explicit sync is needed because setSelectionByClicking clicks only when the state
		// differs. If the file has solvent off and the check box already starts unchecked, its
		// listener never fires, and the two solvent combos would stay enabled.
		solventMethodComboBox.setEnabled(simSolventCheckBox.isSelected());
		solventComboBox.setEnabled(simSolventCheckBox.isSelected());
	}

	/**
	 * Opens the dialog on a sample settings file.
	 */
	public static void main(String[] args) {
		try {
			// A failure to load this look and feel is swallowed by the empty catch, so the dialog
			// still opens with the current default look and feel.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
		}

		// Uses the same fixed file as the no-argument constructor; because the dialog is modal,
		// setVisible below returns only after it has been closed.
		JDialog dialog = new GaussianSettingsDialog(new File(
				"data/ProcedureLibrary/Procedures/100_Gaussian_Opt_B3LYP_6-31G(d)/Opt_B3LYP_6-31Gd.set"));
		dialog.setVisible(true);
	}

	/**
	 * Supplies the dialog's three tabs in the order General, Optimizations, Output. The fixed
	 * preferred size asks for a 443 by 609 pixel tab area whatever its contents prefer.
	 */
	@Override
	protected JTabbedPane createTabs() {
		JTabbedPane tabs = new JTabbedPane();

		tabs.setPreferredSize(new Dimension(443, 609));

		tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
		tabs.addTab(ResourceManager.getResource("OPTIMIZATIONS"), createOptimizationsTab());
		tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());

		return tabs;
	}

	/**
	 * "Clicks" the specified button in order to set it to a particular
	 * <code>newState</code> of being selected or not.
	 * 
	 * @param component
	 *            - Component to be treated as if clicked
	 * @param newState
	 *            - The state of the component after it <i>would have
	 *            been</i>clicked
	 */
	private void setSelectionByClicking(AbstractButton component, boolean newState) {
		// doClick is used rather than setSelected so the button's action listeners run and update
		// dependent enabled states. Clicking only on a mismatch matters for check boxes, where
		// each click toggles: a checked box with newState true is left alone, while one with
		// newState false is clicked once and ends unchecked.
		if (component.isSelected() != newState) {
			component.doClick();
		}
	}

	private JPanel createGeneralTab() {
		GridBagConstraints c = new GridBagConstraints();
		// these parameters will be filled horizontally
		c.fill = GridBagConstraints.HORIZONTAL;
		// add weight to row/col to allow them to fill extra space
		c.weightx = 1;

		JPanel generalTab = new JPanel(new GridBagLayout());

		// The GridBagLayout passed to the constructor is replaced here by a vertical BoxLayout,
		// which stacks the argument box, the calculation-type panel and the model panel top to
		// bottom in the order they are added.
		BoxLayout generalTabLayout = new BoxLayout(generalTab, BoxLayout.Y_AXIS);
		generalTab.setLayout(generalTabLayout);
		generalTab.setPreferredSize(new Dimension(517, 583));

		// Arguments section
		Box arguments = Box.createHorizontalBox();
		// The box is added before it is filled; it is a live container, so the components added
		// below still appear inside it.
		generalTab.add(arguments);

		// Small spacer
		arguments.add(Box.createRigidArea(new Dimension(15, 0)));

		arguments.add(new JLabel(ResourceManager.getResource("RUN_GAUSSIAN_ON")));
		arguments.add(Box.createRigidArea(new Dimension(5, 0))); // Small
																	// spacer

		@SuppressWarnings("rawtypes")
		JComboBox samples = new JComboBox();
		arguments.add(samples);
		samples.addItem("Sample 1");

		// Compound border: a titled outer border around a 5-pixel empty inner border, so the label
		// and combo sit inset from the title line.
		arguments.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// getJPanel1 builds the calculation-type combo with its option cards, and getJPanel15 the
		// method, basis-set and solvent controls. Both getters cache their panel, so a second call
		// returns the same instance.
		generalTab.add(getJPanel1());
		generalTab.add(getJPanel15());
		c.insets = new Insets(5, 5, 5, 5);

		return generalTab;
	}

	private JPanel createOptimizationsTab() {
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);

		JPanel detailsTab = new JPanel(new GridBagLayout());

		// The Optimizations tab holds only the geometry panel from getJPanel3, stacked by a
		// vertical BoxLayout that replaces the GridBagLayout given at construction.
		BoxLayout detailsTabLayout = new BoxLayout(detailsTab, BoxLayout.Y_AXIS);
		detailsTab.setLayout(detailsTabLayout);
		detailsTab.add(getJPanel3());
		c.anchor = GridBagConstraints.PAGE_START;

		return detailsTab;
	}

	private JPanel createOutputTab() {
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		
		JPanel outputTab = new JPanel(new GridBagLayout());

		// GroupLayout needs every child placed in both the horizontal and the vertical group. Here
		// the saved-files panel, 161 px tall, sits above the extra-keywords panel, 460 px tall,
		// with an 18-pixel gap, and both are fixed at 537 px wide.
		GroupLayout outputTabLayout = new GroupLayout(outputTab);
		outputTab.setLayout(outputTabLayout);
		outputTabLayout.setVerticalGroup(outputTabLayout.createSequentialGroup().add(getJPanel4(), GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE).add(18).add(getJPanel7(), GroupLayout.PREFERRED_SIZE, 460, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED));
		outputTabLayout.setHorizontalGroup(outputTabLayout.createParallelGroup().add(GroupLayout.LEADING, getJPanel4(), GroupLayout.PREFERRED_SIZE, 537, GroupLayout.PREFERRED_SIZE)
				.add(GroupLayout.LEADING, getJPanel7(), GroupLayout.PREFERRED_SIZE, 537, GroupLayout.PREFERRED_SIZE));
		c.anchor = GridBagConstraints.PAGE_START;

		return outputTab;
	}

	/**
	 * Copies the loaded bean into the widgets tab by tab; the constructor calls it once, after
	 * initDialog. Selecting items here fires the same listeners a user's clicks would, so the
	 * option card and enabled states follow the stored values.
	 */
	@Override
	protected void populateDialog() {
		populateGeneralTab();
		populateDetailsTab();
		populateOutputTab();
	}

	/**
	 * For calculation type, wave function, spin multiplicity and IRC direction, the bean's string
	 * is looked up with forValueKeyword and the combo gets that constant's label, matching the
	 * String labels the combos were built from. Basis set and solvent name are selected as stored.
	 * A non-editable JComboBox ignores setSelectedItem for a value not in its list, so an unknown
	 * name leaves the previous selection.
	 */
	private void populateGeneralTab() {
		// Calculation type
		getCalcTypeComboBox().setSelectedItem(
				GaussianSettingsDialogEnums.CalculationType.forValueKeyword(settingsBean.getCalcType().toString())
						.getLabel());

		// Density functional fields
		String method = settingsBean.getMethod().toString();
		int i;
		// The method string is tried against the density-functional, ab-initio and semiempirical
		// lists in that order, and the first list containing it wins. Its radio is clicked so the
		// listener enables that combo and sets the basis-set combo, and then the index is
		// selected. If no list contains it, nothing is clicked and the ab-initio radio selected at
		// creation stays in force.
		if ((i = findStringInComboBox(getDensFuncComboBox(), method)) != -1) {
			getDensFuncRadioButton().doClick();
			getDensFuncComboBox().setSelectedIndex(i);
		}
		// Ab initio fields
		else if ((i = findStringInComboBox(getAbInitioComboBox(), method)) != -1) {
			getAbInitioRadioButton().doClick();
			getAbInitioComboBox().setSelectedIndex(i);
		}
		// Semiempirical fields
		else if ((i = findStringInComboBox(getSemiempComboBox(), method)) != -1) {
			getSemiempRadioButton().doClick();
			getSemiempComboBox().setSelectedIndex(i);
		}

		getWaveFuncComboBox().setSelectedItem(
				GaussianSettingsDialogEnums.WaveFunction.forValueKeyword(settingsBean.getWaveFunction().toString())
						.getLabel());

		getBasisSetComboBox().setSelectedItem(settingsBean.getBasisSet().toString());

		getSpinMultComboBox()
				.setSelectedItem(
						GaussianSettingsDialogEnums.SpinMultiplicity
								.forValueKeyword(settingsBean.getSpinMultiplicity().toString()).getLabel());

		// Solvent counts as on only when the stored flag is exactly "1"; any other value unchecks
		// the box.
		setSelectionByClicking(getSimSolventCheckBox(), settingsBean.getSimulateSolvent().toString().equals("1"));

		// Unlike the other combos, this one holds the SolventMethod constants themselves, so the
		// stored text is turned into a constant by name with valueOf, which throws
		// IllegalArgumentException when no constant has that name. populateBean saves the selected
		// constant's toString(), so that string has to be a name valueOf accepts for the saved
		// file to load again.
		getSolventMethodComboBox().setSelectedItem(
				GaussianSettingsDialogEnums.SolventMethod.valueOf(settingsBean.getSolventMethod().toString()));

		getSolventComboBox().setSelectedItem(settingsBean.getSolventName().toString());

		// Scan type "0" selects rigid and "1" relaxed. The two buttons are not in a ButtonGroup,
		// so each is set on its own; any other value leaves both unselected, and populateBean then
		// saves "1" because rigid is not selected.
		getRigidRadioButton().setSelected(settingsBean.getScanType().toString().equals("0"));
		getRelaxedRadioButton().setSelected(settingsBean.getScanType().toString().equals("1"));

		getDirectionComboBox().setSelectedItem(
				GaussianSettingsDialogEnums.Direction.forValueKeyword(settingsBean.getIRCDirection().toString())
						.getLabel());
	}

	/**
	 * Linear scan of the model that compares each element's toString() with label by exact,
	 * case-sensitive equals. It returns the first matching index, or -1 when nothing matches or
	 * the model is empty, and works for combos holding enum constants as well as strings.
	 */
	private int findStringInComboBox(JComboBox comboBox, String label) {
		for (int i = 0; i < comboBox.getModel().getSize(); i++) {
			if (comboBox.getModel().getElementAt(i).toString().equals(label)) {
				return i;
			}
		}
		return -1;
	}

	private void populateDetailsTab() {
	}

	private void populateOutputTab() {
		// Each flag counts as set only when it equals "1". setSelectionByClicking compares against
		// the getters' defaults, where the first four boxes start checked and the input-only box
		// unchecked, and clicks just the boxes that differ.
		setSelectionByClicking(getGaussInputCheckBox(), settingsBean.getSaveInput().toString().equals("1"));
		setSelectionByClicking(getGaussLogCheckBox(), settingsBean.getSaveLog().toString().equals("1"));
		setSelectionByClicking(getGaussOutputCheckBox(), settingsBean.getSaveOutput().toString().equals("1"));
		setSelectionByClicking(getGaussFormattedCheckBox(), settingsBean.getSaveFChk().toString().equals("1"));
		setSelectionByClicking(getGaussInpOnlyCheckBox(), settingsBean.getInputOnly().toString().equals("1"));

		// The text area shows the stored keywords verbatim, but populateBean trims them when
		// saving, so leading and trailing whitespace does not survive a round trip.
		getExtraKeywordsTextArea().setText(settingsBean.getExtraKeywords().toString());
	}

	/**
	 * Reverses populateDialog: labels go back to keywords through forLabel and getValueKeyword,
	 * check boxes become "1" or "0", and each value is stored with replace. The OK listener calls
	 * it just before the bean is written, and every value is saved whether or not its widget is
	 * enabled.
	 */
	@Override
	protected void populateBean() {
		CalculationType calcType = CalculationType.forLabel((String) getCalcTypeComboBox().getSelectedItem());
		settingsBean.getCalcType().replace(calcType.getValueKeyword());

		// Only the method of the selected radio is stored, and if none of the three is selected
		// the bean keeps its previous method; the ButtonGroup in getJPanel5 allows at most one to
		// be selected.
		if (getDensFuncRadioButton().isSelected()) {
			settingsBean.getMethod().replace(getDensFuncComboBox().getSelectedItem().toString());
		} else if (getAbInitioRadioButton().isSelected()) {
			settingsBean.getMethod().replace(getAbInitioComboBox().getSelectedItem().toString());

		} else if (getSemiempRadioButton().isSelected()) {
			settingsBean.getMethod().replace(getSemiempComboBox().getSelectedItem().toString());
		}

		settingsBean.getWaveFunction().replace(
				WaveFunction.forLabel(getWaveFuncComboBox().getSelectedItem().toString()).getValueKeyword());

		// Same mapping as when loading: "0" is rigid, "1" is relaxed
		settingsBean.getScanType().replace(getRigidRadioButton().isSelected() ? "0" : "1");

		settingsBean.getIRCDirection().replace(
				Direction.forLabel(getDirectionComboBox().getSelectedItem().toString()).getValueKeyword());
		
		// The excitation limit is stored only for a UV spectrum calculation, and for other types
		// the bean keeps what it held. parseInt does not trim, so " 7" throws
		// NumberFormatException, while "07" parses to 7 and is stored as "7".
		if (calcType == CalculationType.UV_SPECTRUM) {
			int excitationLimit = Integer.parseInt(excitationLimitTextField.getText());
			settingsBean.getExcitationLimit().replace(String.valueOf(excitationLimit));
		}

		settingsBean.getBasisSet().replace(getBasisSetComboBox().getSelectedItem().toString());

		settingsBean.getSpinMultiplicity().replace(
				SpinMultiplicity.forLabel(getSpinMultComboBox().getSelectedItem().toString()).getValueKeyword());

		// The solvent method and name below are saved even when this box is off and their combos
		// are disabled, so the file keeps the last chosen solvent.
		settingsBean.getSimulateSolvent().replace(getSimSolventCheckBox().isSelected() ? "1" : "0");
		settingsBean.getSolventMethod().replace(getSolventMethodComboBox().getSelectedItem().toString());
		settingsBean.getSolventName().replace(getSolventComboBox().getSelectedItem().toString());

		settingsBean.getSaveInput().replace(getGaussInputCheckBox().isSelected() ? "1" : "0");
		settingsBean.getSaveLog().replace(getGaussLogCheckBox().isSelected() ? "1" : "0");
		settingsBean.getSaveOutput().replace(getGaussOutputCheckBox().isSelected() ? "1" : "0");
		settingsBean.getSaveFChk().replace(getGaussFormattedCheckBox().isSelected() ? "1" : "0");
		settingsBean.getInputOnly().replace(getGaussInpOnlyCheckBox().isSelected() ? "1" : "0");

		settingsBean.getExtraKeywords().replace(getExtraKeywordsTextArea().getText().trim());
	}

	/**
	 * Model panel: the method panel, 135 px tall and fixed at 422 px wide, sits above the
	 * basis-set and solvent panel, 148 px tall, with a 20-pixel gap. The lower panel's minimum of
	 * 0 and maximum of Short.MAX_VALUE let it stretch horizontally.
	 */
	private JPanel getJPanel15() {
		if (jPanel15 == null) {
			jPanel15 = new JPanel();
			GroupLayout jPanel15Layout = new GroupLayout(jPanel15);
			jPanel15.setBorder(BorderFactory.createTitledBorder(null,
					ResourceManager.getResource("MODEL"), TitledBorder.LEADING,
					TitledBorder.TOP));
			jPanel15.setLayout(jPanel15Layout);
			jPanel15.setSize(498, 328);
			jPanel15.setPreferredSize(new Dimension(534, 330));
			jPanel15Layout.setHorizontalGroup(jPanel15Layout.createParallelGroup().add(GroupLayout.LEADING, getJPanel8(), 0, 422, Short.MAX_VALUE).add(GroupLayout.LEADING, getJPanel5(), GroupLayout.PREFERRED_SIZE, 422, GroupLayout.PREFERRED_SIZE));
			jPanel15Layout.setVerticalGroup(jPanel15Layout.createSequentialGroup().add(getJPanel5(), GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE).add(20).add(getJPanel8(), GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE));

		}
		return jPanel15;
	}

	/**
	 * Geometry panel: the initial-force-constants label and combo on top, then two columns, the
	 * convergence label over its combo and the maximum-steps label over the text field. Label rows
	 * and field rows are baseline-aligned, and linkSize gives the convergence combo and the text
	 * field the same width.
	 */
	private JPanel getJPanel3() {
		if (jPanel3 == null) {
			jPanel3 = new JPanel();
			GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
			jPanel3.setBorder(BorderFactory.createTitledBorder(null,
					ResourceManager.getResource("GEOMETRY"), TitledBorder.LEADING,
					TitledBorder.TOP));
			jPanel3.setLayout(jPanel3Layout);
			jPanel3Layout.setHorizontalGroup(jPanel3Layout.createSequentialGroup()
					.addContainerGap()
					.add(jPanel3Layout.createParallelGroup().add(jPanel3Layout.createSequentialGroup()
							.add(jPanel3Layout.createParallelGroup()
									.add(GroupLayout.LEADING, getConvergenceComboBox(), GroupLayout.PREFERRED_SIZE, 201, GroupLayout.PREFERRED_SIZE)
									.add(GroupLayout.LEADING, jPanel3Layout.createSequentialGroup().add(getJLabel12(), GroupLayout.PREFERRED_SIZE, 105, GroupLayout.PREFERRED_SIZE).add(96)))
							.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
							.add(jPanel3Layout.createParallelGroup()
									.add(GroupLayout.LEADING, jPanel3Layout.createSequentialGroup().add(getJLabel10(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).add(50))
									.add(GroupLayout.LEADING, getJTextField3(), 0, 201, Short.MAX_VALUE)))
							.add(GroupLayout.LEADING, jPanel3Layout.createSequentialGroup().add(getJLabel18(), GroupLayout.PREFERRED_SIZE, 308, GroupLayout.PREFERRED_SIZE).add(104))
							.add(GroupLayout.LEADING, getInitForceComboBox(), 0, 412, Short.MAX_VALUE)));
			jPanel3Layout.linkSize(new Component[] { getConvergenceComboBox(), getJTextField3() }, GroupLayout.HORIZONTAL);
			jPanel3Layout.setVerticalGroup(jPanel3Layout.createSequentialGroup()
					.add(getJLabel18(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.add(getInitForceComboBox(), GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getJLabel10(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel12(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.add(jPanel3Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getConvergenceComboBox(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJTextField3(), GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)));
		}
		return jPanel3;
	}

	private JTextField getJTextField3() {
		if (jTextField3 == null) {
			jTextField3 = new JTextField();
			jTextField3.setText("Default");
		}
		return jTextField3;
	}

	private JLabel getJLabel12() {
		if (jLabel12 == null) {
			jLabel12 = new JLabel();
			jLabel12.setText(ResourceManager.getResource("CONVERGENCE"));
		}
		return jLabel12;
	}

	/**
	 * The items are the Convergence labels. A DefaultComboBoxModel built from an array selects its
	 * first element, so the combo starts on the first label.
	 */
	private JComboBox getConvergenceComboBox() {
		if (convergenceComboBox == null) {
			ComboBoxModel convergenceComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.Convergence.getLabels());
			convergenceComboBox = new JComboBox<String>();
			convergenceComboBox.setModel(convergenceComboBoxModel);
		}
		return convergenceComboBox;
	}

	private JLabel getJLabel18() {
		if (jLabel18 == null) {
			jLabel18 = new JLabel();
			jLabel18.setText(ResourceManager.getResource("INITIAL_FORCE_CONSTANTS"));
		}
		return jLabel18;
	}

	private JComboBox getInitForceComboBox() {
		if (initForceComboBox == null) {
			ComboBoxModel initForceComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.InitialForceConstants.getLabels());
			initForceComboBox = new JComboBox<String>();
			initForceComboBox.setModel(initForceComboBoxModel);
		}
		return initForceComboBox;
	}

	/**
	 * setEnabled(false) on the panel does not carry over to its children, so the check boxes
	 * inside stay clickable. The inner check-box panel is indented 16 px on the left and may
	 * stretch up to Short.MAX_VALUE both ways.
	 */
	private JPanel getJPanel4() {
		if (jPanel4 == null) {
			jPanel4 = new JPanel();
			GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
			jPanel4.setEnabled(false);
			jPanel4.setBorder(BorderFactory.createTitledBorder(null,
					ResourceManager.getResource("SAVED_FILES"), TitledBorder.LEADING,
					TitledBorder.TOP));
			jPanel4.setLayout(jPanel4Layout);
			jPanel4Layout.setHorizontalGroup(jPanel4Layout.createSequentialGroup()
					.addContainerGap(16, 16)
					.add(getJPanel6(), 0, 499, Short.MAX_VALUE)
					.addContainerGap());
			jPanel4Layout.setVerticalGroup(jPanel4Layout.createSequentialGroup()
					.add(getJPanel6(), 0, 90, Short.MAX_VALUE)
					.addContainerGap());
		}
		return jPanel4;
	}

	/**
	 * Stacks the five output check boxes vertically. Each getter returns its cached box, so the
	 * state set by populateOutputTab is what shows here.
	 */
	private JPanel getJPanel6() {
		if (jPanel6 == null) {
			jPanel6 = new JPanel();
			BoxLayout jPanel6Layout = new BoxLayout(jPanel6, BoxLayout.Y_AXIS);
			jPanel6.setLayout(jPanel6Layout);
			jPanel6.add(getGaussInputCheckBox());
			jPanel6.add(getGaussLogCheckBox());
			jPanel6.add(getGaussOutputCheckBox());
			jPanel6.add(getGaussFormattedCheckBox());
			jPanel6.add(getGaussInpOnlyCheckBox());
		}
		return jPanel6;
	}

	private JCheckBox getGaussInputCheckBox() {
		if (gaussInputCheckBox == null) {
			gaussInputCheckBox = new JCheckBox();
			gaussInputCheckBox.setText(ResourceManager.getResource("GAUSSIAN_INPUT"));
			gaussInputCheckBox.setPreferredSize(new Dimension(147, 21));
			gaussInputCheckBox.setSelected(true);
		}
		return gaussInputCheckBox;
	}

	private JCheckBox getGaussLogCheckBox() {
		if (gaussLogCheckBox == null) {
			gaussLogCheckBox = new JCheckBox();
			gaussLogCheckBox.setText(ResourceManager.getResource("GAUSSIAN_LOG"));
			gaussLogCheckBox.setPreferredSize(new Dimension(196, 21));
			gaussLogCheckBox.setSelected(true);
		}
		return gaussLogCheckBox;
	}

	private JCheckBox getGaussOutputCheckBox() {
		if (gaussOutputCheckBox == null) {
			gaussOutputCheckBox = new JCheckBox();
			gaussOutputCheckBox.setText(ResourceManager.getResource("GAUSSIAN_OUTPUT"));
			gaussOutputCheckBox.setPreferredSize(new Dimension(210, 21));
			gaussOutputCheckBox.setSelected(true);
		}
		return gaussOutputCheckBox;
	}

	private JCheckBox getGaussFormattedCheckBox() {
		if (gaussFormattedCheckBox == null) {
			gaussFormattedCheckBox = new JCheckBox();
			gaussFormattedCheckBox.setText(ResourceManager.getResource("GAUSSIAN_FORMATTED_CHECKPOINT"));
			gaussFormattedCheckBox.setSelected(true);
		}
		return gaussFormattedCheckBox;
	}

	/**
	 * The only output box that starts unchecked, so a stored "1" makes populateOutputTab click it
	 * once to check it.
	 */
	private JCheckBox getGaussInpOnlyCheckBox() {
		if (gaussInpOnlyCheckBox == null) {
			gaussInpOnlyCheckBox = new JCheckBox();
			gaussInpOnlyCheckBox.setText(ResourceManager.getResource("CREATE_INPUT_FILE_ONLY"));
		}
		return gaussInpOnlyCheckBox;
	}

	/**
	 * The horizontal BoxLayout lets the keyword text area fill the titled panel, whose height
	 * createOutputTab fixes at 460 px.
	 */
	private JPanel getJPanel7() {
		if (jPanel7 == null) {
			jPanel7 = new JPanel();
			BoxLayout jPanel7Layout = new BoxLayout(jPanel7, BoxLayout.X_AXIS);
			jPanel7.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("EXTRA_KEYWORDS")));
			jPanel7.setLayout(jPanel7Layout);
			jPanel7.add(getExtraKeywordsTextArea());
		}
		return jPanel7;
	}

	private JTextArea getExtraKeywordsTextArea() {
		if (extraKeywordsTextArea == null) {
			extraKeywordsTextArea = new JTextArea();
			extraKeywordsTextArea.setText("");
			// Monospaced 12-point font; populateOutputTab replaces the initial text with the
			// stored keywords.
			extraKeywordsTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		}
		return extraKeywordsTextArea;
	}

	/**
	 * Method panel in two columns: the semiempirical and ab-initio labels, radios and combos on
	 * the left, and the density-functional and wave-function controls on the right. Though a
	 * local, the ButtonGroup stays referenced through the buttons' models after this method
	 * returns and keeps the three radios mutually exclusive.
	 */
	private JPanel getJPanel5() {
		if (jPanel5 == null) {
			jPanel5 = new JPanel();
			GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
			jPanel5.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("METHOD_BORDER")));
			jPanel5.setLayout(jPanel5Layout);
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(getSemiempRadioButton());
			buttonGroup.add(getAbInitioRadioButton());
			buttonGroup.add(getDensFuncRadioButton());
			jPanel5Layout.setHorizontalGroup(jPanel5Layout.createSequentialGroup()
					.addContainerGap()
					.add(jPanel5Layout.createParallelGroup()
							.add(GroupLayout.LEADING, jPanel5Layout.createSequentialGroup().add(getJLabel15(), GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE).add(56))
							.add(GroupLayout.LEADING, jPanel5Layout.createSequentialGroup().add(getJLabel16(), GroupLayout.PREFERRED_SIZE, 127, GroupLayout.PREFERRED_SIZE).add(55))
							.add(jPanel5Layout.createSequentialGroup()
									.add(jPanel5Layout.createParallelGroup()
											.add(GroupLayout.LEADING, getAbInitioRadioButton(), GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
											.add(GroupLayout.LEADING, getSemiempRadioButton(), GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
									.add(jPanel5Layout.createParallelGroup()
											.add(GroupLayout.LEADING, getAbInitioComboBox(), GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)
											.add(GroupLayout.LEADING, getSemiempComboBox(), GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE))))
					.add(20)
					.add(jPanel5Layout.createParallelGroup()
							.add(GroupLayout.LEADING, getJLabel1(), 0, 194, Short.MAX_VALUE)
							.add(GroupLayout.LEADING, jPanel5Layout.createSequentialGroup()
									.add(getDensFuncRadioButton(), GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
									.add(jPanel5Layout.createParallelGroup()
											.add(GroupLayout.LEADING, getDensFuncComboBox(), 0, 173, Short.MAX_VALUE)
											.add(GroupLayout.LEADING, jPanel5Layout.createSequentialGroup().add(getJLabel14(), GroupLayout.PREFERRED_SIZE, 126, GroupLayout.PREFERRED_SIZE).add(47))
											.add(GroupLayout.LEADING, getWaveFuncComboBox(), 0, 173, Short.MAX_VALUE)))));
			// linkSize makes the density-functional and wave-function combos equally wide, at the
			// larger of their two preferred widths.
			jPanel5Layout.linkSize(new Component[] { getDensFuncComboBox(), getWaveFuncComboBox() }, GroupLayout.HORIZONTAL);
			// Rows from top to bottom: the two column labels, then the semiempirical and
			// density-functional radios with their combos, then the wave-function and ab-initio
			// labels, then the wave-function combo beside the ab-initio radio and combo, all
			// baseline-aligned.
			jPanel5Layout.setVerticalGroup(jPanel5Layout.createSequentialGroup()
					.addContainerGap(19, Short.MAX_VALUE)
					.add(jPanel5Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getJLabel1(), GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel15(), GroupLayout.PREFERRED_SIZE, 13, GroupLayout.PREFERRED_SIZE))
					.add(0, 0, GroupLayout.PREFERRED_SIZE)
					.add(jPanel5Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getSemiempComboBox(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getDensFuncComboBox(), GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getSemiempRadioButton(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getDensFuncRadioButton(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(jPanel5Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getJLabel14(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel16(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.add(jPanel5Layout.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getWaveFuncComboBox(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getAbInitioComboBox(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getAbInitioRadioButton(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap());
		}
		return jPanel5;
	}

	/**
	 * Holds the DensityFunctional constants themselves rather than labels, so findStringInComboBox
	 * and populateBean go through each constant's toString(). The call to getDensFuncRadioButton
	 * creates the radio if needed; it starts unselected, so this combo starts disabled until the
	 * radio is clicked.
	 */
	private JComboBox getDensFuncComboBox() {
		if (densFuncComboBox == null) {
			ComboBoxModel densFuncComboBoxModel = new DefaultComboBoxModel<DensityFunctional>(
					GaussianSettingsDialogEnums.DensityFunctional.values());
			densFuncComboBox = new JComboBox<DensityFunctional>();
			densFuncComboBox.setModel(densFuncComboBoxModel);
			if (!getDensFuncRadioButton().isSelected()) {
				densFuncComboBox.setEnabled(false);
			}
		}
		return densFuncComboBox;
	}

	private JComboBox getWaveFuncComboBox() {
		if (waveFuncComboBox == null) {
			ComboBoxModel waveFuncComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.WaveFunction.getLabels());
			waveFuncComboBox = new JComboBox<String>();
			waveFuncComboBox.setModel(waveFuncComboBoxModel);
		}
		return waveFuncComboBox;
	}

	private JRadioButton getDensFuncRadioButton() {
		if (densFuncRadioButton == null) {
			densFuncRadioButton = new JRadioButton();
			densFuncRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// When chosen, enables its own combo and the basis-set combo and disables the
					// other two method combos. Together the three radio listeners keep only the
					// chosen method's combo enabled.
					if (densFuncRadioButton.isSelected()) {
						getDensFuncComboBox().setEnabled(true);
						getBasisSetComboBox().setEnabled(true);
						getAbInitioComboBox().setEnabled(false);
						getSemiempComboBox().setEnabled(false);
					} else {
						getDensFuncComboBox().setEnabled(false);
					}
				}
			});
		}
		return densFuncRadioButton;
	}

	private JLabel getJLabel1() {
		if (jLabel1 == null) {
			jLabel1 = new JLabel();
			jLabel1.setText(ResourceManager.getResource("DENSITY_FUNCTIONAL"));
			jLabel1.setLayout(null);
		}
		return jLabel1;
	}

	private JLabel getJLabel14() {
		if (jLabel14 == null) {
			jLabel14 = new JLabel();
			jLabel14.setText(ResourceManager.getResource("WAVE_FUNCTION"));
			jLabel14.setLayout(null);
		}
		return jLabel14;
	}

	private JLabel getJLabel15() {
		if (jLabel15 == null) {
			jLabel15 = new JLabel();
			jLabel15.setText(ResourceManager.getResource("SEMIEMPIRICAL"));
			jLabel15.setLayout(null);
		}
		return jLabel15;
	}

	private JLabel getJLabel16() {
		if (jLabel16 == null) {
			jLabel16 = new JLabel();
			jLabel16.setText(ResourceManager.getResource("AB_INITIO"));
			jLabel16.setLayout(null);
		}
		return jLabel16;
	}

	/**
	 * Holds AbInitio constants, and is left enabled at creation because the ab-initio radio starts
	 * selected.
	 */
	private JComboBox getAbInitioComboBox() {
		if (abInitioComboBox == null) {
			ComboBoxModel abInitioComboBoxModel = new DefaultComboBoxModel<AbInitio>(
					GaussianSettingsDialogEnums.AbInitio.values());
			abInitioComboBox = new JComboBox<AbInitio>();
			abInitioComboBox.setModel(abInitioComboBoxModel);
			if (!getAbInitioRadioButton().isSelected()) {
				abInitioComboBox.setEnabled(false);
			}
		}
		return abInitioComboBox;
	}

	private JComboBox getSemiempComboBox() {
		if (semiempComboBox == null) {
			ComboBoxModel semiempComboBoxModel = new DefaultComboBoxModel<Semiempirical>(
					GaussianSettingsDialogEnums.Semiempirical.values());
			semiempComboBox = new JComboBox<Semiempirical>();
			semiempComboBox.setModel(semiempComboBoxModel);
			if (!getSemiempRadioButton().isSelected()) {
				semiempComboBox.setEnabled(false);
			}
		}
		return semiempComboBox;
	}

	private JRadioButton getAbInitioRadioButton() {
		if (abInitioRadioButton == null) {
			abInitioRadioButton = new JRadioButton();
			// Makes ab initio the starting method until populateGeneralTab clicks another radio.
			// setSelected does not fire action listeners, so the enabled states at startup come
			// from the checks in the combo getters, not from this listener.
			abInitioRadioButton.setSelected(true);
			abInitioRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (abInitioRadioButton.isSelected()) {
						getAbInitioComboBox().setEnabled(true);
						getBasisSetComboBox().setEnabled(true);
						getSemiempComboBox().setEnabled(false);
						getDensFuncComboBox().setEnabled(false);
					} else {
						getAbInitioComboBox().setEnabled(false);
					}
				}
			});
		}
		return abInitioRadioButton;
	}

	private JRadioButton getSemiempRadioButton() {
		if (semiempRadioButton == null) {
			semiempRadioButton = new JRadioButton();
			semiempRadioButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Semiempirical is the only choice that disables the basis-set combo. The
					// other two radios re-enable it when chosen, so choosing semiempirical and
					// then density functional leaves basis set enabled again.
					if (semiempRadioButton.isSelected()) {
						getSemiempComboBox().setEnabled(true);
						getBasisSetComboBox().setEnabled(false);
						getAbInitioComboBox().setEnabled(false);
						getDensFuncComboBox().setEnabled(false);
					} else {
						getSemiempComboBox().setEnabled(false);
						getBasisSetComboBox().setEnabled(true);
					}
				}
			});
		}
		return semiempRadioButton;
	}

	/**
	 * The solvent check box sits on top, then the solvent panel and the basis-set and spin panel
	 * side by side with a 35-pixel gap. Both are 100 px tall; the solvent panel is fixed at 196 px
	 * wide and the other may stretch.
	 */
	private JPanel getJPanel8() {
		if (jPanel8 == null) {
			jPanel8 = new JPanel();
			GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
			jPanel8.setLayout(jPanel8Layout);
			jPanel8Layout.setHorizontalGroup(jPanel8Layout.createSequentialGroup()
					.addContainerGap()
					.add(jPanel8Layout.createParallelGroup().add(GroupLayout.LEADING, getJPanel9(), GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE).add(GroupLayout.LEADING, getSimSolventCheckBox(), GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE))
					.add(35)
					.add(getJPanel10(), 0, 171, Short.MAX_VALUE)
					.addContainerGap());
			jPanel8Layout.setVerticalGroup(jPanel8Layout.createSequentialGroup()
					.addContainerGap(13, 13)
					.add(getSimSolventCheckBox(), GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
					.add(jPanel8Layout.createParallelGroup()
							.add(GroupLayout.LEADING, jPanel8Layout.createSequentialGroup().add(getJPanel10(), GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED))
							.add(GroupLayout.LEADING, jPanel8Layout.createSequentialGroup().addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 0, GroupLayout.PREFERRED_SIZE).add(getJPanel9(), 0, 100, Short.MAX_VALUE)))
					.add(7));
		}
		return jPanel8;
	}

	private JCheckBox getSimSolventCheckBox() {
		if (simSolventCheckBox == null) {
			simSolventCheckBox = new JCheckBox();
			simSolventCheckBox.setText(ResourceManager.getResource("SIMULATE_SOLVENT_PLAIN"));
			simSolventCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The listener reads the solvent combo fields directly, not through their
					// getters, so both combos must already exist when this box is clicked,
					// including the click populateGeneralTab makes through setSelectionByClicking.
					if (simSolventCheckBox.isSelected()) {
						solventMethodComboBox.setEnabled(true);
						solventComboBox.setEnabled(true);
					} else {
						solventMethodComboBox.setEnabled(false);
						solventComboBox.setEnabled(false);
					}
				}
			});
		}
		return simSolventCheckBox;
	}

	private JPanel getJPanel9() {
		if (jPanel9 == null) {
			jPanel9 = new JPanel();
			// Solvent panel with a grey one-pixel line border: the method label and combo above
			// the solvent label and combo, with linkSize keeping both combos the same width.
			GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
			jPanel9.setForeground(new Color(128, 128, 128));
			jPanel9.setBorder(new LineBorder(new Color(136, 136, 136), 1, false));
			jPanel9.setLayout(jPanel9Layout);
			jPanel9Layout.setHorizontalGroup(jPanel9Layout.createSequentialGroup()
					.add(6)
					.add(jPanel9Layout.createParallelGroup()
							.add(GroupLayout.LEADING, jPanel9Layout.createSequentialGroup().add(getJLabel7(), GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE).add(66))
							.add(GroupLayout.LEADING, jPanel9Layout.createSequentialGroup().add(getJLabel6(), GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE).add(67))
							.add(GroupLayout.LEADING, getSolventComboBox(), GroupLayout.PREFERRED_SIZE, 178, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.LEADING, getSolventMethodComboBox(), 0, 178, Short.MAX_VALUE))
					.addContainerGap());
			jPanel9Layout.linkSize(new Component[] { getSolventMethodComboBox(), getSolventComboBox() }, GroupLayout.HORIZONTAL);
			jPanel9Layout.setVerticalGroup(jPanel9Layout.createSequentialGroup()
					.addContainerGap()
					.add(getJLabel6(), GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
					.add(getSolventMethodComboBox(), GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(getJLabel7(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.add(getSolventComboBox(), GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
					.addContainerGap());
		}
		return jPanel9;
	}

	private JLabel getJLabel6() {
		if (jLabel6 == null) {
			jLabel6 = new JLabel();
			jLabel6.setText(ResourceManager.getResource("METHOD"));
			jLabel6.setLayout(null);
		}
		return jLabel6;
	}

	private JComboBox getSolventMethodComboBox() {
		// Holds SolventMethod constants rather than label strings: populateGeneralTab selects by
		// constant, and populateBean saves the selected constant's toString().
		if (solventMethodComboBox == null) {
			ComboBoxModel methodComboBoxModel = new DefaultComboBoxModel<SolventMethod>(
					GaussianSettingsDialogEnums.SolventMethod.values());
			solventMethodComboBox = new JComboBox<SolventMethod>();
			solventMethodComboBox.setModel(methodComboBoxModel);
		}
		return solventMethodComboBox;
	}

	private JLabel getJLabel7() {
		if (jLabel7 == null) {
			jLabel7 = new JLabel();
			jLabel7.setText(ResourceManager.getResource("SOLVENT"));
			jLabel7.setLayout(null);
		}
		return jLabel7;
	}

	private JComboBox getSolventComboBox() {
		if (solventComboBox == null) {
			ComboBoxModel solventComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.Solvent.getLabels());
			solventComboBox = new JComboBox<String>();
			solventComboBox.setModel(solventComboBoxModel);
		}
		return solventComboBox;
	}

	private JPanel getJPanel10() {
		if (jPanel10 == null) {
			jPanel10 = new JPanel();
			// Basis-set label and combo above the spin-multiplicity label and combo, all linked to
			// one width. In the top container gap, -1 is GroupLayout's default-size marker, so the
			// gap takes the usual preferred size and may grow to Short.MAX_VALUE, pushing the
			// controls down when there is spare height.
			GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
			jPanel10.setForeground(new Color(128, 128, 128));
			jPanel10.setLayout(jPanel10Layout);
			jPanel10Layout.setHorizontalGroup(jPanel10Layout.createSequentialGroup()
					.add(jPanel10Layout.createParallelGroup()
							.add(GroupLayout.LEADING, getJLabel8(), 0, 165, Short.MAX_VALUE)
							.add(GroupLayout.LEADING, getBasisSetComboBox(), 0, 165, Short.MAX_VALUE)
							.add(GroupLayout.LEADING, getJLabel9(), GroupLayout.PREFERRED_SIZE, 165, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.LEADING, getSpinMultComboBox(), 0, 165, Short.MAX_VALUE))
					.add(6));
			jPanel10Layout.linkSize(new Component[] { getJLabel8(), getBasisSetComboBox(), getJLabel9(), getSpinMultComboBox() }, GroupLayout.HORIZONTAL);
			jPanel10Layout.setVerticalGroup(jPanel10Layout.createSequentialGroup()
					.addContainerGap(-1, Short.MAX_VALUE)
					.add(getJLabel8(), GroupLayout.PREFERRED_SIZE, 12, GroupLayout.PREFERRED_SIZE)
					.add(getBasisSetComboBox(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(getJLabel9(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.add(getSpinMultComboBox(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap());
		}
		return jPanel10;
	}

	private JLabel getJLabel8() {
		if (jLabel8 == null) {
			jLabel8 = new JLabel();
			jLabel8.setText(ResourceManager.getResource("BASIS_SET"));
			jLabel8.setLayout(null);
		}
		return jLabel8;
	}

	private JComboBox getBasisSetComboBox() {
		// Disabled at creation only if the semiempirical radio is already selected, which it is
		// not by default; after that the three method radio listeners control whether it is
		// enabled.
		if (basisSetComboBox == null) {
			ComboBoxModel basisSetComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.BasisSet.getLabels());
			basisSetComboBox = new JComboBox<String>();
			basisSetComboBox.setModel(basisSetComboBoxModel);
			if (getSemiempRadioButton().isSelected()) {
				basisSetComboBox.setEnabled(false);
			}
		}
		return basisSetComboBox;
	}

	private JLabel getJLabel9() {
		if (jLabel9 == null) {
			jLabel9 = new JLabel();
			jLabel9.setText(ResourceManager.getResource("SPIN_MULTIPLICITY"));
			jLabel9.setLayout(null);
		}
		return jLabel9;
	}

	private JComboBox getSpinMultComboBox() {
		if (spinMultComboBox == null) {
			ComboBoxModel spinMultComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.SpinMultiplicity.getLabels());
			spinMultComboBox = new JComboBox<String>();
			spinMultComboBox.setModel(spinMultComboBoxModel);
		}
		return spinMultComboBox;
	}

	/**
	 * Calculation-type panel: the type combo on top and, indented below it, a CardLayout panel
	 * with one options card per kind of calculation. optionPanel and optionLayout are created
	 * here, so the combo's listener can switch cards once this method has run.
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
			jPanel1.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_TYPE")));
			jPanel1.setLayout(jPanel1Layout);

			// Panel with dynamic layout for options.
			optionPanel = new JPanel();
			optionLayout = new CardLayout();
			optionPanel.setLayout(optionLayout);
			optionPanel.add(getEmptyOptionsPanel(), EMPTY_OPTION_PANEL);
			optionPanel.add(getIntrinsicOptionsPanel(), INTRINSIC_OPTION_PANEL);
			optionPanel.add(getPotentialOptionsPanel(), POTENTIAL_OPTION_PANEL);
			optionPanel.add(getUVOptionsPanel(), UV_OPTION_PANEL);
			// Start with the correct layout for the preselected calculation type.
			String selectedCalcType = getCalcTypeComboBox().getSelectedItem().toString();
			if (CalculationType.forLabel(selectedCalcType) == CalculationType.INTRINSIC_REACTION_COORDINATE) {
				optionLayout.show(optionPanel, INTRINSIC_OPTION_PANEL);
			} else if (CalculationType.forLabel(selectedCalcType) == CalculationType.POTENTIAL_ENERGY_SURFACE_SCAN) {
				optionLayout.show(optionPanel, POTENTIAL_OPTION_PANEL);
			} else if (CalculationType.forLabel(selectedCalcType) == CalculationType.UV_SPECTRUM) {
				optionLayout.show(optionPanel, UV_OPTION_PANEL);
			} else {
				optionLayout.show(optionPanel, EMPTY_OPTION_PANEL);
			}

			// The option panel is offset from the combo by the layout style's INDENT gap and
			// prefers 115 px of height, the same height as the empty card's preferred size.
			jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup()
					.add(GroupLayout.LEADING, getCalcTypeComboBox(), 0, 426, Short.MAX_VALUE)
					.add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
							.addPreferredGap(getCalcTypeComboBox(), optionPanel, LayoutStyle.INDENT)
							.add(optionPanel, 0, 416, Short.MAX_VALUE)));
			jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup().addContainerGap()
					.add(getCalcTypeComboBox(), GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(optionPanel, 0, 115, Short.MAX_VALUE).addContainerGap());
		}
		return jPanel1;
	}

	/**
	 * Options for a surface scan: the rigid radio above the relaxed radio. Both are disabled and
	 * not grouped, so the user cannot change them; they show the stored scan type and carry it
	 * back to populateBean.
	 */
	private JPanel getPotentialOptionsPanel() {
		if (potOptionsPanel == null) {
			potOptionsPanel = new JPanel();
			GroupLayout potOptionsPanelLayout = new GroupLayout(potOptionsPanel);
			potOptionsPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("OPTIONS")));
			potOptionsPanel.setLayout(potOptionsPanelLayout);
			potOptionsPanelLayout.setVerticalGroup(potOptionsPanelLayout.createSequentialGroup().addContainerGap()
					.add(getRigidRadioButton(), GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(getRelaxedRadioButton(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(65, 65));
			potOptionsPanelLayout.setHorizontalGroup(potOptionsPanelLayout.createSequentialGroup().addContainerGap(17, 17)
					.add(potOptionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
							.add(GroupLayout.LEADING, getRigidRadioButton(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.LEADING, getRelaxedRadioButton(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(363, 363));

		}
		return potOptionsPanel;
	}

	private JRadioButton getRigidRadioButton() {
		if (rigidRadioButton == null) {
			rigidRadioButton = new JRadioButton();
			rigidRadioButton.setText(SurfaceScan.RIGID.toString());
			rigidRadioButton.setEnabled(false);
		}
		return rigidRadioButton;
	}

	private JRadioButton getRelaxedRadioButton() {
		if (relaxedRadioButton == null) {
			relaxedRadioButton = new JRadioButton();
			relaxedRadioButton.setText(SurfaceScan.RELAXED.toString());
			relaxedRadioButton.setEnabled(false);
			// Starts selected, but populateGeneralTab sets both scan buttons from the stored scan
			// type.
			relaxedRadioButton.setSelected(true);
		}
		return relaxedRadioButton;
	}

	/**
	 * Reads the bean's excitation limit when the panel is first built, so this getter must run
	 * after the constructor has loaded the bean. Later edits stay in the text field until
	 * populateBean parses them.
	 */
	private JPanel getUVOptionsPanel() {
		if (uvSpectrumOptionsPanel == null) {
			uvSpectrumOptionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			uvSpectrumOptionsPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager
					.getResource("OPTIONS")));
			uvSpectrumOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			uvSpectrumOptionsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			uvSpectrumOptionsPanel.add(new JLabel("Maximum number of excitations:"));
			excitationLimitTextField.setText(settingsBean.getExcitationLimit().toString());
			uvSpectrumOptionsPanel.add(excitationLimitTextField);
		}
		return uvSpectrumOptionsPanel;
	}
	
	/**
	 * Options for an intrinsic reaction coordinate: a direction combo set inside a phrase of
	 * labels, then two disabled text fields with their unit labels. linkSize keeps the two text
	 * fields equally wide.
	 */
	private JPanel getIntrinsicOptionsPanel() {
		if (intrinsicOptionsPanel == null) {
			intrinsicOptionsPanel = new JPanel();
			GroupLayout intrinsicOptionsPanelLayout = new GroupLayout(intrinsicOptionsPanel);
			intrinsicOptionsPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager
					.getResource("OPTIONS")));
			intrinsicOptionsPanel.setLayout(intrinsicOptionsPanelLayout);
			intrinsicOptionsPanelLayout.setHorizontalGroup(intrinsicOptionsPanelLayout
					.createSequentialGroup()
					.addContainerGap()
					.add(intrinsicOptionsPanelLayout
							.createParallelGroup()
							.add(GroupLayout.LEADING,
									intrinsicOptionsPanelLayout
											.createSequentialGroup()
											.add(getJLabel2(), GroupLayout.PREFERRED_SIZE,
													GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(LayoutStyle.RELATED)
											.add(getDirectionComboBox(), GroupLayout.PREFERRED_SIZE, 140,
													GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
											.add(getJLabel3(), GroupLayout.PREFERRED_SIZE,
													GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).add(
													25))
							.add(intrinsicOptionsPanelLayout
											.createSequentialGroup()
											.add(intrinsicOptionsPanelLayout
													.createParallelGroup()
													.add(GroupLayout.LEADING, getJTextField2(),
															GroupLayout.PREFERRED_SIZE, 59,
															GroupLayout.PREFERRED_SIZE)
													.add(GroupLayout.LEADING, getJTextField1(),
															GroupLayout.PREFERRED_SIZE, 59,
															GroupLayout.PREFERRED_SIZE))
											.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
											.add(intrinsicOptionsPanelLayout
													.createParallelGroup()
													.add(GroupLayout.LEADING,
															intrinsicOptionsPanelLayout
																	.createSequentialGroup()
																	.add(getJLabel4(),
																			GroupLayout.PREFERRED_SIZE,
																			GroupLayout.PREFERRED_SIZE,
																			GroupLayout.PREFERRED_SIZE).add(89))
													.add(GroupLayout.LEADING, getJLabel5(),
															GroupLayout.PREFERRED_SIZE,
															GroupLayout.PREFERRED_SIZE,
															GroupLayout.PREFERRED_SIZE)))).addContainerGap(166,
							166));
			intrinsicOptionsPanelLayout.linkSize(new Component[] { getJTextField2(), getJTextField1() },
					GroupLayout.HORIZONTAL);
			intrinsicOptionsPanelLayout.setVerticalGroup(intrinsicOptionsPanelLayout
					.createSequentialGroup()
					.add(intrinsicOptionsPanelLayout
							.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getDirectionComboBox(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel2(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel3(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
					.add(intrinsicOptionsPanelLayout
							.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getJTextField1(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel4(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.RELATED)
					.add(intrinsicOptionsPanelLayout
							.createParallelGroup(GroupLayout.BASELINE)
							.add(GroupLayout.BASELINE, getJTextField2(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.add(GroupLayout.BASELINE, getJLabel5(), GroupLayout.PREFERRED_SIZE,
									GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap());
		}
		return intrinsicOptionsPanel;
	}

	private JLabel getJLabel2() {
		if (jLabel2 == null) {
			jLabel2 = new JLabel();
			jLabel2.setText("In");
		}
		return jLabel2;
	}

	/**
	 * The items are Direction labels. populateGeneralTab turns the stored keyword into its label,
	 * and populateBean turns the selected label back with forLabel.
	 */
	private JComboBox getDirectionComboBox() {
		if (directionComboBox == null) {
			ComboBoxModel directionComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.Direction.getLabels());
			directionComboBox = new JComboBox<String>();
			directionComboBox.setModel(directionComboBoxModel);
		}
		return directionComboBox;
	}

	private JLabel getJLabel3() {
		if (jLabel3 == null) {
			jLabel3 = new JLabel();
			jLabel3.setText("optimize");
		}
		return jLabel3;
	}

	private JTextField getJTextField1() {
		if (jTextField1 == null) {
			jTextField1 = new JTextField();
			jTextField1.setText("default");
			jTextField1.setEnabled(false);
		}
		return jTextField1;
	}

	private JLabel getJLabel4() {
		if (jLabel4 == null) {
			jLabel4 = new JLabel();
			jLabel4.setText("points, spaced");
		}
		return jLabel4;
	}

	private JTextField getJTextField2() {
		if (jTextField2 == null) {
			jTextField2 = new JTextField();
			jTextField2.setText("default");
			jTextField2.setEnabled(false);
		}
		return jTextField2;
	}

	private JLabel getJLabel5() {
		if (jLabel5 == null) {
			jLabel5 = new JLabel();
			jLabel5.setText("units of 0.01 amu^1 - Bohr apart");
		}
		return jLabel5;
	}

	/**
	 * Built from CalculationType labels, so its items are Strings and populateBean can cast the
	 * selection to String. The listener runs on every selection change, including setSelectedItem
	 * from populateGeneralTab, and shows the matching option card.
	 */
	private JComboBox getCalcTypeComboBox() {
		if (calcTypeComboBox == null) {
			ComboBoxModel calcTypeComboBoxModel = new DefaultComboBoxModel<String>(
					GaussianSettingsDialogEnums.CalculationType.getLabels());
			calcTypeComboBox = new JComboBox<String>();
			calcTypeComboBox.setModel(calcTypeComboBoxModel);
			calcTypeComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Surface scan, reaction coordinate and UV spectrum each get their own card,
					// and any other type gets the empty card. This chain has to stay in step with
					// the initial card choice in getJPanel1; a new type with options needs a card
					// registered there and a branch here.
					if (GaussianSettingsDialogEnums.CalculationType.forLabel(calcTypeComboBox.getSelectedItem()
							.toString()) == GaussianSettingsDialogEnums.CalculationType.POTENTIAL_ENERGY_SURFACE_SCAN) {
						optionLayout.show(optionPanel, POTENTIAL_OPTION_PANEL);
					} else if (GaussianSettingsDialogEnums.CalculationType.forLabel(calcTypeComboBox
							.getSelectedItem().toString()) == GaussianSettingsDialogEnums.CalculationType.INTRINSIC_REACTION_COORDINATE) {
						optionLayout.show(optionPanel, INTRINSIC_OPTION_PANEL);
					} else if (GaussianSettingsDialogEnums.CalculationType.forLabel(calcTypeComboBox
							.getSelectedItem().toString()) == GaussianSettingsDialogEnums.CalculationType.UV_SPECTRUM) {
						optionLayout.show(optionPanel, UV_OPTION_PANEL);
					} else {
						optionLayout.show(optionPanel, EMPTY_OPTION_PANEL);
					}
				}
			});
		}
		return calcTypeComboBox;
	}

	private JLabel getJLabel10() {
		if (jLabel10 == null) {
			jLabel10 = new JLabel();
			jLabel10.setText(ResourceManager.getResource("MAXIMUM_NUMBER_OF_STEPS"));
		}
		return jLabel10;
	}

	/**
	 * Shown for calculation types without options and holds just a None label. Its 115-pixel
	 * preferred height matches the height getJPanel1 prefers for the option cards.
	 */
	private JPanel getEmptyOptionsPanel() {
		if (emptyOptionsPanel == null) {
			emptyOptionsPanel = new JPanel();
			GroupLayout emptyOptionsPanelLayout = new GroupLayout(emptyOptionsPanel);
			emptyOptionsPanel.setPreferredSize(new java.awt.Dimension(425, 115));
			emptyOptionsPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("OPTIONS")));
			emptyOptionsPanel.setLayout(emptyOptionsPanelLayout);
			emptyOptionsPanelLayout.setHorizontalGroup(emptyOptionsPanelLayout.createSequentialGroup().addContainerGap()
					.add(getJLabel11(), GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE).addContainerGap(354, 354));
			emptyOptionsPanelLayout.setVerticalGroup(emptyOptionsPanelLayout.createSequentialGroup().add(getJLabel11(), GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(75, 75));
		}
		return emptyOptionsPanel;
	}

	private JLabel getJLabel11() {
		if (jLabel11 == null) {
			jLabel11 = new JLabel();
			jLabel11.setText("None");
		}
		return jLabel11;
	}
}

/*
 * Shows a modal, two-tab editor for GAMESS run options, backed by a GAMESSSettingsBean read from
 * the given file. Every control takes its starting value from one of the bean's getters.
 * calculationTypeSelected coordinates the controls. It runs once after both tabs are built and
 * again on each change of calculation type. Each run enables or locks the method, SCF,
 * multiplicity and excitation controls, toggles the Detail panels as groups, and switches the
 * basis-set list between the full list and the NMR reference list. OK runs the registered
 * validators and the thermochemistry range check, then writes the bean and closes.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.dataio.GAMESSNMRReferenceShift;
import com.dalvefen.dataio.gamess.GAMESSSettingsBean;
import com.dalvefen.dataio.gamess.GAMESSSupportedBasisSets;
import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.BetterTextField;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;

import java.awt.Component;
import java.awt.Container;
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
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog that allows the user to adjust settings used for GAMESS.
 *
 */

public class GAMESSSettingsDialog extends SettingsDialog {
    private static final long serialVersionUID = 494485879112728679L;

    private static final Logger       log          = LogManager.getLogger(GAMESSSettingsDialog.class);

    /**
     * Loaded in the constructor before any control exists; each control is seeded from it and the
     * OK handler calls its write method.
     */
    private GAMESSSettingsBean        settingsBean;

    /**
     * Its selection drives calculationTypeSelected, which decides which other controls below are
     * enabled.
     */
    private BetterComboBox            calculationType;
    /**
     * Both sit in one ButtonGroup; each one's action listener enables its own type combo and
     * disables the other.
     */
    private BetterRadioButton         returnAbinitio, returnDft;
    private BetterComboBox            abinitioType, dftType;
    private BetterComboBox            scfType;
    private BetterComboBox            basisSetComboBox;
    private SettingsSpinner           multiplicity;
    /**
     * Starts disabled and is enabled only for the CIS and TDDFT excited-state calculation types.
     */
    private BetterTextField           numOfExcitations;
    /**
     * These three panels are built in createDetailTab and enabled or disabled as whole groups by
     * calculationTypeSelected, so they are null until that tab exists.
     */
    private JPanel                    geomOptPanel;
    private JPanel                    thermoOptionsPanel;
    private JPanel                    nebPanel;

    /**
     * Which list the basis-set combo currently shows: the full supported list or the names from
     * the NMR reference shift data.
     */
    private enum                      BasisSet {
                                          FULL, NMR
                                      }

    /**
     * Shown by the OK handler when the temperature range yields more than ten points; the dialog
     * stays open and nothing is written.
     */
    private final String              checkTempRange =  "Gamess takes up to ten temperatures at which\n"
                                                            + "the thermochemistry can be calculated.";
    /**
     * Null until calculationTypeSelected first runs; that null marks the first run, which seeds
     * the combo from the bean rather than from a previous selection.
     */
    private BasisSet                  selectedBasisSet;
    /**
     * Filled once, on the first switch to NMR, and reused on later switches; if reading the
     * reference data fails it stays an empty model and is not reread.
     */
    private DefaultComboBoxModel<String>
                                      nmrBasisSetList;

    /**
     * A null file or a failed read ends in a CACheException, so no dialog is built without
     * settings; a read failure is also shown to the user in an error dialog before the throw.
     */
    public GAMESSSettingsDialog(File settingsFile) {
        super(CACheApplication.getApplication(), "GAMESS Settings", true);

        if (settingsFile == null) {
            throw new CACheException("GAMESS settings file was null.");
        }

        try {
            settingsBean = new GAMESSSettingsBean(settingsFile);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, "GAMESS Settings",
                    JOptionPane.ERROR_MESSAGE);
            throw new CACheException(message);
        }

        setSize(450, 500);
        setResizable(false);
        setModal(true);

        // The registered validators are checked first, then the thermochemistry range; only when
        // both pass is the bean written, cancelled cleared and the dialog disposed.
        onOK = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (!checkValidators()) {
                    return;
                }

                if (validateThermoSetup()) {
                    settingsBean.write();
                    cancelled = false;
                    dispose();
                }
                else {
                    JOptionPane.showMessageDialog(getContentPane(), checkTempRange);
                }
            }
        };

        initDialog();
    }

    // This main method is for testing
    public static void main(String[] args) {
        File settingsFile = new File("Plugins/GAMESS/Procedures/GAMESS/GAMESS.set");
        if (settingsFile.exists()) {
            JDialog dialog = new GAMESSSettingsDialog(settingsFile);
            dialog.setVisible(true);
        }
        else {
            throw new CACheException(settingsFile + " does not exist.");
        }
    }

    /**
     * Builds the General tab, then the Detail tab, then applies the current calculation type once.
     */
    @Override
    protected JTabbedPane createTabs() {
        // Setting and initializing tabs
        JTabbedPane tabs = new JTabbedPane();

        tabs.addTab("General", createGeneralTab());
        tabs.addTab("Detail", createDetailTab());

        // This call must come after both tabs are built. It reads the General-tab controls and
        // passes the three Detail-tab panels to setComponentsEnabled, which would throw a
        // NullPointerException on a panel still null. It also sets the first enabled states and
        // loads the first basis-set list.
        calculationTypeSelected();

        return tabs;
    }

    // ==========
    // General
    // ==========

    private JPanel createGeneralTab() {
        // Builds five titled sections stacked in one column: procedure argument, calculation type,
        // model, method with basis set, and memory. Each numeric spinner is passed to addValidator
        // so the OK handler's checkValidators covers it.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 10, 2, 10);
        c.fill = GridBagConstraints.HORIZONTAL;

        // Procedure Argument
        Box arguments = Box.createHorizontalBox();
        arguments.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Procedure Argument"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Placeholder entry only
        JComboBox<String> samples = new JComboBox<>(new String[] { "Sample 1" });
        arguments.add(Box.createRigidArea(new Dimension(15, 0)));
        arguments.add(new JLabel("Run GAMESS on:"));
        arguments.add(Box.createRigidArea(new Dimension(5, 0)));
        arguments.add(samples);

        // Calculation Type
        Box calculationTypeBorder = Box.createHorizontalBox();
        calculationTypeBorder.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Calculation Type"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        calculationType = new BetterComboBox(GAMESSSettingsBean.CALCULATION_TYPE, settingsBean.getCalculationType());
        // Reruns calculationTypeSelected on every item event. JComboBox sends a deselect and a
        // select event per change, so it runs twice; the second run finds the basis-set list
        // already matching and skips the swap.
        calculationType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                calculationTypeSelected();
            }
        });
        calculationTypeBorder.add(Box.createRigidArea(new Dimension(15, 0)));
        calculationTypeBorder.add(Box.createRigidArea(new Dimension(5, 0)));
        calculationTypeBorder.add(calculationType);

        // Model
        JLabel excitLabel = new JLabel("  Number of excitations:", SwingConstants.TRAILING);
        // Disabled at first; calculationTypeSelected turns it on for the excited-state types.
        numOfExcitations = new BetterTextField(settingsBean.getNState(), 4);
        numOfExcitations.setEnabled(false);
        JLabel multLabel = new JLabel("Multiplicity:", SwingConstants.TRAILING);
        // Multiplicity ranges from 1 to 99 in steps of 1.
        multiplicity = new SettingsSpinner(this, settingsBean.getMult(), 1, 99, 1, multLabel.getText());
        addValidator(multiplicity);

        JLabel scfTypeLavel = new JLabel("  SCF Type:", SwingConstants.TRAILING);
        scfType = new BetterComboBox(GAMESSSettingsBean.SCF_TYPE, settingsBean.getScfType());

        // modelBorder is a Box, so the order of the add calls below sets the left-to-right order
        // of the label and field pairs.
        Box modelBorder = Box.createHorizontalBox();
        modelBorder.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Model"),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)));

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        modelBorder.add(multLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        modelBorder.add(multiplicity, c);
        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        modelBorder.add(scfTypeLavel, c);
        c.gridx = 3;
        c.gridy = 0;
        c.gridwidth = 1;
        modelBorder.add(scfType, c);
        c.gridx = 4;
        c.gridy = 0;
        c.gridwidth = 1;
        modelBorder.add(excitLabel, c);
        c.gridx = 5;
        c.gridy = 0;
        c.gridwidth = 1;
        modelBorder.add(numOfExcitations, c);
        modelBorder.add(Box.createHorizontalGlue());

        // Method
        returnAbinitio = new BetterRadioButton("ab initio:                      ", settingsBean.getReturnAbinito());
        returnDft = new BetterRadioButton("Density Functional:        ", settingsBean.getReturnDft());

        // The group keeps the two buttons mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(returnAbinitio);
        bg.add(returnDft);

        // Each radio button sits in row 0, and its type combo sits directly under it in row 1, so
        // a column pairs a combo with its button.
        JPanel method = new JPanel(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        method.add(returnAbinitio, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        method.add(returnDft, c);
        abinitioType = new BetterComboBox(GAMESSSettingsBean.ABINITIO_TYPE, settingsBean.getAbinitioType());
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        method.add(abinitioType, c);

        dftType = new BetterComboBox(GAMESSSettingsBean.DFT_TYPE, settingsBean.getDftType());
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        method.add(dftType, c);

        Box methodBorder = Box.createHorizontalBox();
        methodBorder.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Method"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        methodBorder.add(Box.createRigidArea(new Dimension(15, 0)));
        methodBorder.add(Box.createRigidArea(new Dimension(5, 0)));
        methodBorder.add(method, c);

        // Basis Set
        JLabel basisSetLavel = new JLabel("Basis Set:   ", SwingConstants.TRAILING);
        // Starts with the full list; calculationTypeSelected may replace the model with the NMR
        // list and carries the selection across the swap.
        basisSetComboBox = new BetterComboBox(GAMESSSupportedBasisSets.getNames(), settingsBean.getBasisSet());
        Box basisSetBorder = Box.createHorizontalBox();
        basisSetBorder.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        basisSetBorder.add(Box.createRigidArea(new Dimension(15, 0)));
        basisSetBorder.add(Box.createRigidArea(new Dimension(5, 0)));
        basisSetBorder.add(basisSetLavel, c);
        basisSetBorder.add(basisSetComboBox, c);

        // Memory
        c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        JLabel maxMemoryLabel = new JLabel("Max Memory:", SwingConstants.TRAILING);
        // Max memory, in megawords, from 1 up to Integer.MAX_VALUE.
        SettingsSpinner maxMemory = new SettingsSpinner(this, settingsBean.getMaxMemory(), 1, Integer.MAX_VALUE, 1,
                maxMemoryLabel.getText());
        addValidator(maxMemory);

        JPanel memory = new JPanel(new GridBagLayout());
        memory.setBorder(BorderFactory.createTitledBorder("Memory"));
        JLabel maxMemoryUnit = new JLabel("Megawords", SwingConstants.TRAILING);
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        memory.add(maxMemoryLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 2;
        memory.add(maxMemory, c);
        c.gridx = 3;
        c.gridy = 0;
        c.gridwidth = 1;
        memory.add(maxMemoryUnit, c);

        //
        // GENERAL TAB
        //
        JPanel generalTab = new JPanel(new GridBagLayout());
        // The sections take rows 0 to 5 of one column; weightx 1.0 plus the horizontal fill set
        // above lets each stretch to the tab width.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        generalTab.add(arguments, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        generalTab.add(calculationTypeBorder, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        generalTab.add(modelBorder, c);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        generalTab.add(methodBorder, c);
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        generalTab.add(basisSetBorder, c);
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 1;
        generalTab.add(memory, c);

        // Enable/disable abinitioType/dftType
        returnAbinitio.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Action events come from user clicks and from doClick, not from setSelected, so
                // calculationTypeSelected uses doClick to trigger this toggling.
                if (returnAbinitio.isSelected()) {
                    GAMESSSettingsDialog.this.abinitioType.setEnabled(true);
                    GAMESSSettingsDialog.this.dftType.setEnabled(false);
                }
            }
        });

        returnDft.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Mirror of the ab initio listener: DFT type on, ab initio type off.
                if (returnDft.isSelected()) {
                    abinitioType.setEnabled(false);
                    dftType.setEnabled(true);
                }
            }
        });

        return generalTab;
    }

    /**
     * Applies the rules of the selected type to the General-tab controls, then to the Detail
     * panels and the basis-set list. CIS and NMR spectrum force ab initio with a fixed method, CIS
     * or HF, and lock it. TDDFT forces DFT. NMR also fixes SCF to rhf and locks SCF type and
     * multiplicity. Any other type frees both methods.
     */
    private void calculationTypeSelected() {
        if (calculationType.getSelectedItem() == "CIS excited state") {
            // The button is enabled before doClick because a disabled button model ignores the
            // press, so no selection or action event would happen. doClick runs the radio
            // listener, which enables abinitioType, so locking that combo has to come after.
            returnAbinitio.setEnabled(true);
            returnAbinitio.doClick();
            abinitioType.setSelectedItem("CIS");
            abinitioType.setEnabled(false);
            returnDft.setEnabled(false);
            numOfExcitations.setEnabled(true);
            scfType.setEnabled(true);
            multiplicity.setEnabled(true);
        }
        else if (calculationType.getSelectedItem() == "TDDFT excited state") {
            returnDft.setEnabled(true);
            // doClick runs the DFT listener, which enables dftType and disables abinitioType;
            // dftType stays enabled so the functional can still be chosen.
            returnDft.doClick();
            returnAbinitio.setEnabled(false);
            abinitioType.setEnabled(false);
            numOfExcitations.setEnabled(true);
            scfType.setEnabled(true);
            multiplicity.setEnabled(true);
        }
        else if (calculationType.getSelectedItem() == "NMR spectrum") {
            returnAbinitio.setEnabled(true);
            returnAbinitio.doClick();
            abinitioType.setSelectedItem("HF");
            abinitioType.setEnabled(false);
            returnDft.setEnabled(false);
            numOfExcitations.setEnabled(false);
            // The SCF type is pinned to rhf before the combo is locked, so the locked value is the
            // one kept.
            scfType.setSelectedItem("rhf");
            scfType.setEnabled(false);
            multiplicity.setEnabled(false);
        }
        else {
            // Leaving an excited-state or NMR type frees both radio buttons. The type combos
            // follow whichever button is selected, which may still be the one a previous branch
            // forced.
            returnAbinitio.setEnabled(true);
            returnDft.setEnabled(true);
            abinitioType.setEnabled(returnAbinitio.isSelected());
            dftType.setEnabled(returnDft.isSelected());
            numOfExcitations.setEnabled(false);
            scfType.setEnabled(true);
            multiplicity.setEnabled(true);
        }

        // The geometry-optimization panel is off only for NEB, the thermochemistry panel is on
        // only for IR frequencies, and the NEB panel is on only for NEB.
        setComponentsEnabled(geomOptPanel,
                calculationType.getSelectedItem() != GAMESSSettingsBean.CalculationType.NEB.getTitle());
        setComponentsEnabled(thermoOptionsPanel,
                calculationType.getSelectedItem() == GAMESSSettingsBean.CalculationType.IR_FREQ.getTitle());
        setComponentsEnabled(nebPanel,
                calculationType.getSelectedItem() == GAMESSSettingsBean.CalculationType.NEB.getTitle());

        // Only NMR spectrum uses the NMR list. Example: switching from an optimization to NMR
        // spectrum finds FULL recorded and NMR wanted, so the model is swapped. Switching between
        // two non-NMR types finds FULL both times, so the list and selection are left alone.
        BasisSet toBeSet = calculationType.getSelectedItem() == "NMR spectrum" ? BasisSet.NMR : BasisSet.FULL;

        if (selectedBasisSet == null || selectedBasisSet != toBeSet) {
            // Captured before the swap, because setModel replaces the combo's selection with the
            // new model's.
            String currentSelection = (String) basisSetComboBox.getSelectedItem();

            if (toBeSet == BasisSet.FULL) {
                // A new full model is built on each switch back, so it starts from
                // GAMESSSupportedBasisSets.getNames() every time.
                ComboBoxModel<String> model = new DefaultComboBoxModel<>(GAMESSSupportedBasisSets.getNames());
                basisSetComboBox.setModel(model);
            }
            else {
                // The reference shift data is read only on the first switch to NMR; on an
                // IOException the error is logged and an empty list is shown instead of failing
                // the dialog.
                if (nmrBasisSetList == null) {
                    try {
                        GAMESSNMRReferenceShift shiftData = GAMESSNMRReferenceShift.readReferenceShift();
                        nmrBasisSetList = new DefaultComboBoxModel<>();
                        for (String basisSetName : shiftData.getSupportedBasisSetNames()) {
                            nmrBasisSetList.addElement(basisSetName);
                        }
                    }
                    catch (IOException ioe) {
                        log.error("Failed to read NMR reference data", ioe);
                        nmrBasisSetList = new DefaultComboBoxModel<>();
                    }
                }
                basisSetComboBox.setModel(nmrBasisSetList);
            }

            // On the first run the bean's saved basis set is selected; on later swaps the name the
            // user had chosen is carried over to the new list.
            if (selectedBasisSet == null) {
                basisSetComboBox.setSelectedItem(settingsBean.getBasisSet().toString());
            }
            else if (currentSelection != null) {
                basisSetComboBox.setSelectedItem(currentSelection);
            }

            // Recorded last so the next call can tell whether a swap is needed.
            selectedBasisSet = toBeSet;
        }
    }

    // ====================
    // Detailed
    // ====================
    private JPanel createDetailTab() {
        // Builds four stacked panels: SCF, geometry optimization, thermochemistry temperatures and
        // NEB. The last three are kept in fields for calculationTypeSelected. One constraints
        // object c is reused throughout; GridBagLayout copies the constraints at each add, so only
        // the values set before an add apply to that component.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel initialGuessLavel = new JLabel("Initial Guess:", SwingConstants.TRAILING);
        BetterComboBox initialGuess = new BetterComboBox(GAMESSSettingsBean.INITIAL_GUESS,
                settingsBean.getInitialGuess());

        JLabel maxIterLabel = new JLabel("  Maximum Iterations:", SwingConstants.TRAILING);
        // Maximum SCF iterations, from 1 up to Integer.MAX_VALUE.
        SettingsSpinner maxIter = new SettingsSpinner(this, settingsBean.getMaxIter(), 1, Integer.MAX_VALUE, 1,
                maxIterLabel.getText());
        addValidator(maxIter);

        JPanel scf_border = new JPanel(new GridBagLayout());
        scf_border.setBorder(BorderFactory.createTitledBorder("SCF"));

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        scf_border.add(initialGuessLavel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        scf_border.add(initialGuess, c);
        c.gridx = 2;
        c.gridy = 0;
        c.gridwidth = 1;
        scf_border.add(maxIterLabel, c);
        c.gridx = 3;
        c.gridy = 0;
        c.gridwidth = 1;
        scf_border.add(maxIter, c);

        // ==========================
        // Geometry Optimization
        // ===========================
        JLabel geomOptAlgorithmLavel = new JLabel("Algorithm:", SwingConstants.TRAILING);
        BetterComboBox geomOptAlgorithm = new BetterComboBox(GAMESSSettingsBean.GEOM_OPT_ALGORITHM,
                settingsBean.getGeomOptAlgorithm());

        JLabel geomOptMaxStepLabel = new JLabel("Maximum Steps:", SwingConstants.TRAILING);
        SettingsSpinner geomOptMaxStep = new SettingsSpinner(this, settingsBean.getGeomOptMaxStep(), 1,
                Integer.MAX_VALUE, 1, geomOptMaxStepLabel.getText());
        addValidator(geomOptMaxStep);

        JLabel geomOptGradientConvLabel = new JLabel("Gradient Convergence:", SwingConstants.TRAILING);
        Box geomOptGradientConv = Box.createHorizontalBox();
        // The gradient convergence is free text inside a Box, with its unit label in the next grid
        // column.
        BetterTextField textField = new BetterTextField(settingsBean.getGeomOptGradientConv());
        geomOptGradientConv.add(textField);
        JLabel geomOptGradientConvUnit = new JLabel("Hartree/Bohr", SwingConstants.TRAILING);

        geomOptPanel = new JPanel(new GridBagLayout());
        geomOptPanel.setBorder(BorderFactory.createTitledBorder("Geometry Optimization"));

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptAlgorithmLavel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptAlgorithm, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptMaxStepLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptMaxStep, c);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptGradientConvLabel, c);
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptGradientConv, c);
        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 1;
        geomOptPanel.add(geomOptGradientConvUnit, c);

        // ===========================
        // Thermochemistry options
        // ===========================
        // Temperatures Range for Thermochemistry Calculations
        SettingsSpinner fromTemp = new SettingsSpinner(this, settingsBean.getFromTemp(), 0, Integer.MAX_VALUE, 1,
                ResourceManager.getResource("FROM_TEMP"));
        SettingsSpinner toTemp = new SettingsSpinner(this, settingsBean.getToTemp(), 0, Integer.MAX_VALUE, 1,
                ResourceManager.getResource("TO_TEMP"));
        SettingsSpinner byTemp = new SettingsSpinner(this, settingsBean.getByTemp(), 0, Integer.MAX_VALUE, 1,
                ResourceManager.getResource("BY_TEMP"));
        // All three temperature spinners accept 0 upward in steps of 1 K. How many points the
        // range yields is not limited here; validateThermoSetup checks it when OK is pressed.
        addValidator(fromTemp);
        addValidator(toTemp);
        addValidator(byTemp);

        Box temp = Box.createHorizontalBox();
        temp.add(new JLabel(ResourceManager.getResource("FROM_TEMP")));
        temp.add(fromTemp);
        temp.add(new JLabel("K  "));
        temp.add(new JLabel(ResourceManager.getResource("TO_TEMP")));
        temp.add(toTemp);
        temp.add(new JLabel("K  "));
        temp.add(new JLabel(ResourceManager.getResource("BY_TEMP")));
        temp.add(byTemp);
        temp.add(new JLabel("K"));

        // Options
        thermoOptionsPanel = new JPanel(new GridBagLayout());
        thermoOptionsPanel.setBorder(BorderFactory.createTitledBorder("Temperatures range for thermochemistry calculations"));
        thermoOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // A separate constraints object anchors the temperature row at the line start; gridy
        // RELATIVE places each added component below the previous one.
        GridBagConstraints b = new GridBagConstraints();
        b.insets = new Insets(2, 2, 2, 2);
        b.anchor = GridBagConstraints.LINE_START;

        b.gridx = 0;
        b.gridy = GridBagConstraints.RELATIVE;
        thermoOptionsPanel.add(temp, b);

        Box vibOptions = Box.createVerticalBox();
        vibOptions.add(thermoOptionsPanel);

        // ===========================
        // NEB options
        // ===========================
        nebPanel = new JPanel(new GridBagLayout());
        nebPanel.setBorder(BorderFactory.createTitledBorder("NEB"));

        JLabel imagesLabel = new JLabel("Number of images:", SwingConstants.TRAILING);
        // The number of images is limited to 1 through 300.
        SettingsSpinner nebImages = new SettingsSpinner(this, settingsBean.getNEBImageCount(), 1, 300, 1,
                imagesLabel.getText());
        addValidator(nebImages);

        JLabel maxCycLabel = new JLabel("Maximum Cycles:", SwingConstants.TRAILING);
        SettingsSpinner nebMaxCyc = new SettingsSpinner(this, settingsBean.getNEBMaxCycles(), 1, Integer.MAX_VALUE, 1,
                maxCycLabel.getText());
        addValidator(nebMaxCyc);

        JLabel nebOptTolLabel = new JLabel("Tolerance for the Force RMS:", SwingConstants.TRAILING);
        Box nebOptTolBox = Box.createHorizontalBox();
        BetterTextField nebOptTolField = new BetterTextField(settingsBean.getNEBOptTolerance());
        nebOptTolBox.add(nebOptTolField);
        JLabel nebOptTolUnit = new JLabel("kcal/mol/angs", SwingConstants.LEADING);

        JLabel nebSpforcLabel = new JLabel("Force constant for a spring:", SwingConstants.TRAILING);
        Box nebSpforcBox = Box.createHorizontalBox();
        BetterTextField nebSpforcField = new BetterTextField(settingsBean.getNEBForceConstant());
        nebSpforcBox.add(nebSpforcField);
        JLabel nebSpforcUnit = new JLabel("kcal/mol/(angs^2)", SwingConstants.LEADING);

        SettingsCheckBox nebMorint = new SettingsCheckBox("Molecular orientation (MORINT)",
                settingsBean.getNEBMolecularOrientation());

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        nebPanel.add(imagesLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        nebPanel.add(nebImages, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        nebPanel.add(maxCycLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        nebPanel.add(nebMaxCyc, c);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        nebPanel.add(nebOptTolLabel, c);
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        nebPanel.add(nebOptTolBox, c);
        c.gridx = 2;
        c.gridy = 2;
        c.gridwidth = 1;
        nebPanel.add(nebOptTolUnit, c);

        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        nebPanel.add(nebSpforcLabel, c);
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 1;
        nebPanel.add(nebSpforcBox, c);
        c.gridx = 2;
        c.gridy = 3;
        c.gridwidth = 1;
        nebPanel.add(nebSpforcUnit, c);

        c.gridx = 0;
        c.gridy = 4;
        // The check box spans the label, field and unit columns of the rows above.
        c.gridwidth = 3;
        nebPanel.add(nebMorint, c);

        //
        // DETAILED TAB
        //
        JPanel detailTab = new JPanel(new GridBagLayout());
        // The four panels take rows 0 to 3 of one column; weightx 1.0 with the horizontal fill
        // lets them stretch across the tab.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        detailTab.add(scf_border, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        detailTab.add(geomOptPanel, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        detailTab.add(thermoOptionsPanel, c);
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        detailTab.add(nebPanel, c);

        return detailTab;
    }

    /**
     * Counts the temperatures the bean's from, to and by values produce, stepping from fromTemp
     * while the value stays at or below toTemp, and accepts at most ten. Example: 300 to 400 by 20
     * gives six points and returns true. 300 to 400 by 10 gives eleven, so the count reaches 11
     * and it returns false. A from above to gives zero points and is accepted.
     */
    private boolean validateThermoSetup() {
        int numberOfSteps = 0;
        // Stop counting once the limit is exceeded, so a zero step cannot loop forever
        for (int temperature = settingsBean.getFromTemp().intValue(); temperature <= settingsBean.getToTemp().intValue()
                && numberOfSteps <= 10; ) {
            temperature += settingsBean.getByTemp().intValue();
            numberOfSteps++;
        }

        // 10 points are maximum
        if (numberOfSteps > 10) {
            return false;
        }

        return true;
    }

    /**
     * Sets the enabled state of every JComponent nested at any depth inside container, but not of
     * container itself. The panel and its titled border are therefore left as they are. The
     * container must not be null.
     */
    private void setComponentsEnabled(Container container, boolean enabled) {
        for (Component component : container.getComponents()) {
            if (component instanceof JComponent) {
                ((JComponent) component).setEnabled(enabled);
            }
            // Every JComponent is also a Container, so the walk reaches nested parts too, such as
            // the children of a Box or the internals of a spinner or combo box.
            if (component instanceof Container) {
                setComponentsEnabled((Container) component, enabled);
            }
        }
    }
}

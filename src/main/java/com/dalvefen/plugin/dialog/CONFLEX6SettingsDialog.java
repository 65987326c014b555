/*
 * Builds a modal, fixed-size dialog that loads a CONFLEX6 settings file into a
 * CONFLEX6SettingsBean, lays out General, Details and Output tabs whose controls are seeded from
 * the bean's values, and writes the bean back when OK is pressed. The tab builders and the
 * perturbation validator all read settingsBean, so the bean has to be loaded in the constructor
 * before initDialog runs. Validators are registered while the tabs are built and are checked by
 * the OK listener; only when every check passes is the bean written and the dialog closed. The
 * optimizer edit button opens a second settings dialog on Mechanics.set in the same folder as this
 * settings file.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.BetterComboBox;
import com.dalvefen.plugin.settings.BetterRadioButton;
import com.dalvefen.plugin.settings.SettingsCheckBox;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;
import com.scigress.Util;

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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * A dialog that provides a GUI for CONFLEX6 arguments and settings.
 */
public class CONFLEX6SettingsDialog extends SettingsDialog {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 494485879112728678L;
    
    /** Object that reads and writes to the settings config file */
    private CONFLEX6SettingsBean settingsBean;
    
    /**
     * Construct a modal CONFLEX6 configuration dialog.
     * @param settingsFile CONFLEX6 settings file to read and write to
     */
    public CONFLEX6SettingsDialog(File settingsFile) {
        // The application window is the owner and the final true makes the dialog modal, so the
        // caller blocks until it closes.
        super(CACheApplication.getApplication(), ResourceManager.getResource("CONFLEX6_SETTINGS"), true);
        // Rejected before any reading, so a null file never reaches the bean constructor.
        if (settingsFile == null) {
            throw new CACheException("CONFLEX6 settings file was null.");
        }
        try {
            // Building the bean reads the file; a read failure is reported to the user and then
            // rethrown as CACheException, so no half-built dialog is returned.
            settingsBean = new CONFLEX6SettingsBean(settingsFile);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            String message = ResourceManager.getMessage("READ_SETTINGS_ERROR", ioe.getLocalizedMessage());
            JOptionPane.showMessageDialog(CACheApplication.getApplication(), message, ResourceManager.getResource("CONFLEX6_SETTINGS"), JOptionPane.ERROR_MESSAGE);
            throw new CACheException(message);
        }
        // The size is fixed at 450 by 500 and resizing is disabled, so the layouts below are tuned
        // to that area.
        setSize(450, 500);
        setResizable(false);
        setModal(true);
        
        // The OK handler runs the registered validators first; if any fails it returns with the
        // dialog still open and nothing written, otherwise it writes the bean to its file and
        // disposes the dialog.
        onOK = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if (!checkValidators()) {
                    return;
                }
                settingsBean.write();
                dispose();
            }
        };
        
        // Runs last, after the bean is loaded and onOK is assigned.
        initDialog();
    }
    
    /**
     * Opens the dialog on a sample CONFLEX6.set settings file.
     * @param args command-line arguments (not used)
     */
    public static void main(String args[]) {
        // The relative path is resolved against the process working directory, so this entry point
        // only finds the file when started from the project root.
        File f = new File("data/ProcedureLibrary/Procedures/CFX6_conf_MMFF94S/CONFLEX6.set");
        if (f.exists()) {
            JDialog dialog = new CONFLEX6SettingsDialog(f);
            dialog.setVisible(true);
        } else {
            throw new CACheException(f + " does not exist.");
        }
    }
    
    /**
     * Creates the tabbed pane with its tabs.
     * @return tabbed pane
     */
    protected JTabbedPane createTabs() {
        // Tabs appear in the order General, Details, Output.
        JTabbedPane tabs = new JTabbedPane();
        
        tabs.addTab(ResourceManager.getResource("GENERAL"), createGeneralTab());
        tabs.addTab(ResourceManager.getResource("DETAILS"), createDetailsTab());
        tabs.addTab(ResourceManager.getResource("OUTPUT"), createOutputTab());
        
        return tabs;
    }
    
    /**
     * Create the tab with panels for the procedure argument, geometry optimization and perturbation modes.
     * @return panel for the tab
     */
    private JPanel createGeneralTab() {
        // One constraints object is reused for every add call in this method; GridBagLayout copies
        // the constraints on each add, so later changes only affect components added after them,
        // while fill and insets carry over until reassigned.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        
        Box arguments = Box.createHorizontalBox();
        // The titled border is wrapped around a 5-pixel empty border to pad the contents.
        arguments.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("PROCEDURE_ARGUMENT")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // XXX get real sample options
        JComboBox samples = new JComboBox(new String[] {"Sample 1"});
        // A 15-pixel gap comes before the label and a 5-pixel gap separates it from the combo box.
        arguments.add(Box.createRigidArea(new Dimension(15, 0)));
        arguments.add(new JLabel(ResourceManager.getResource("RUN_CONFLEX6_ON")));
        arguments.add(Box.createRigidArea(new Dimension(5, 0)));
        arguments.add(samples);
        
        // The combo box offers the bean's optimization methods and preselects the method currently
        // stored in the bean.
        BetterComboBox optimizer = new BetterComboBox(CONFLEX6SettingsBean.OPTIMIZATION_METHODS, settingsBean.getOptimizeMethod());
        JButton optimizerEdit = new JButton(ResourceManager.getResource("EDIT_SETTINGS"));
        JPanel optMethod = new JPanel(new GridBagLayout());
        optMethod.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("GEOMETRY_OPTIMIZATION")));
        // With gridx RELATIVE and gridy fixed at 0, the label, combo box and edit button are
        // placed left to right in one row.
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        optMethod.add(new JLabel(ResourceManager.getResource("OPTIMIZE_WITH")), c);
        optMethod.add(optimizer, c);
        optMethod.add(optimizerEdit, c);
        
        optimizerEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The path is built from the settings file's parent directory, so a settings file
                // at .../CFX6_conf_MMFF94S/CONFLEX6.set gives .../CFX6_conf_MMFF94S/Mechanics.set.
                String optimizerSettingsFileName = settingsBean.getSettingsFile().getParent() + Util.FILE_SEPARATOR + "Mechanics.set";
                File optimizerSettingsFile = new File(optimizerSettingsFileName);
                // This dialog is passed as the owner of the mechanics dialog.
                SettingsDialog optimizerDialog = new CONFLEX6MechanicsSettingsDialog(optimizerSettingsFile, CONFLEX6SettingsDialog.this);
                optimizerDialog.setVisible(true);
            }
        });
        
        SettingsCheckBox flipEdges = new SettingsCheckBox("FLIP_RING_EDGES", settingsBean.getFlip());
        SettingsCheckBox flapCorners = new SettingsCheckBox("FLAP_RING_CORNERS", settingsBean.getFlap());
        SettingsCheckBox rotateDihedrals = new SettingsCheckBox("ROTATE_STEPWISE", settingsBean.getRotation());
        JPanel pModes = new JPanel(new GridBagLayout());
        pModes.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("PERTURBATION_MODES")));
        // With gridx 0 and gridy RELATIVE, the three check boxes stack in a single column.
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        pModes.add(flipEdges, c);
        pModes.add(flapCorners, c);
        pModes.add(rotateDihedrals, c);
        // Returns a message only when flip, flap and rotation are all false, so at least one
        // perturbation mode must be on; for example, flip false, flap false and rotation true
        // returns null, which counts as valid.
        addValidator(new Validator() {
            public String checkError() {
                if (!settingsBean.getFlip().booleanValue() && !settingsBean.getFlap().booleanValue() && !settingsBean.getRotation().booleanValue()) {
                    return ResourceManager.getResource("PERTURBATION_METHOD_NOT_SELECTED");
                }
                return null;
            }
        });
        
        JPanel generalTab = new JPanel(new GridBagLayout());
        // Wider insets and weightx 1.0 let the panels take the spare width; the first two panels
        // span two columns, while the perturbation panel spans only one.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        generalTab.add(arguments, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        generalTab.add(optMethod, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        generalTab.add(pModes, c);
        return generalTab;
    }
    
    /**
     * Create the tab with search limit and calculation settings.
     * @return panel for the tab
     */
    private JPanel createDetailsTab() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        
        JLabel searchLimitLabel = new JLabel(ResourceManager.getResource("SEARCH_LIMITS"), SwingConstants.TRAILING);
        // The search limit spinner runs from 0.0 to 100.0 in steps of 0.1 and is also registered
        // as a validator, so an out-of-range value blocks OK.
        SettingsSpinner searchLimit = new SettingsSpinner(settingsBean.getSearchLimit(), 0.0, 100.0, 0.1, searchLimitLabel.getText());
        addValidator(searchLimit);
        BetterComboBox searchLimitUnit = new BetterComboBox(CONFLEX6SettingsBean.SEARCH_LIMIT_UNITS, settingsBean.getSearchLimitUnits());
        
        JLabel timeLimitLabel = new JLabel(ResourceManager.getResource("TIME_LIMIT"), SwingConstants.TRAILING);
        // The time limit must be a whole number of at least 1, so zero is rejected.
        SettingsSpinner timeLimit = new SettingsSpinner(settingsBean.getTimeLimit(), 1, Integer.MAX_VALUE, 1, timeLimitLabel.getText());
        addValidator(timeLimit);
        BetterComboBox timeLimitUnits = new BetterComboBox(CONFLEX6SettingsBean.TIME_UNITS, settingsBean.getTimeLimitUnits());
        
        JPanel calcLimits = new JPanel(new GridBagLayout());
        calcLimits.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CALCULATION_LIMITS")));
        // Each limit gets one row of three cells: label in column 0, spinner in column 1 and unit
        // combo box in column 2.
        c.gridx = 0;
        c.gridy = 0;
        calcLimits.add(searchLimitLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        calcLimits.add(searchLimit, c);
        c.gridx = 2;
        c.gridy = 0;
        calcLimits.add(searchLimitUnit, c);
        c.gridx = 0;
        c.gridy = 1;
        calcLimits.add(timeLimitLabel, c);
        c.gridx = 1;
        c.gridy = 1;
        calcLimits.add(timeLimit, c);
        c.gridx = 2;
        c.gridy = 1;
        calcLimits.add(timeLimitUnits, c);
        
        JLabel solventTypeLabel = new JLabel(ResourceManager.getResource("SOLVENT_TYPE"), SwingConstants.TRAILING);
        BetterComboBox solventType = new BetterComboBox(CONFLEX6SettingsBean.SOLVENT_UNITS, settingsBean.getSolventType());

        JPanel solventEffect = new JPanel(new GridBagLayout());
        solventEffect.setBorder(new TitledBorder(ResourceManager.getResource("SOLVENT_EFFECT_GBSA")));
        // gridwidth is set per cell here, so the solvent combo box spans two columns beside its
        // one-column label.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        solventEffect.add(solventTypeLabel, c);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 2;
        solventEffect.add(solventType, c);

        JPanel detailsTab = new JPanel(new GridBagLayout());
        // As on the General tab, the outer panel uses 5-pixel insets and full horizontal weight,
        // and both panels span two columns.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        detailsTab.add(calcLimits, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        detailsTab.add(solventEffect, c);
        return detailsTab;
    }
    
    /**
     * Create the tab with the output file options.
     * @return tab's panel
     */
    private JPanel createOutputTab() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.fill = GridBagConstraints.HORIZONTAL;
        
        // Each radio button starts from the matching bean value, and the ButtonGroup below makes
        // the three choices mutually exclusive.
        BetterRadioButton returnCSF = new BetterRadioButton("RETURN_CSF", settingsBean.getReturnCSF());
        BetterRadioButton returnMap = new BetterRadioButton("RETURN_MAP", settingsBean.getReturnMap());
        BetterRadioButton returnBoth = new BetterRadioButton("RETURN_BOTH", settingsBean.getReturnBoth());
        ButtonGroup bg = new ButtonGroup();
        bg.add(returnCSF);
        bg.add(returnMap);
        bg.add(returnBoth);
        JPanel csfAndMap = new JPanel(new GridBagLayout());
        csfAndMap.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CHEMICAL_SAMPLE_AND_MAP_FILES")));
        c.gridx = 0;
        // The three radio buttons stack in one column.
        c.gridy = GridBagConstraints.RELATIVE;
        csfAndMap.add(returnCSF, c);
        csfAndMap.add(returnMap, c);
        csfAndMap.add(returnBoth, c);
        
        SettingsCheckBox bso = new SettingsCheckBox("CONFLEX_BSO_HISTORY", settingsBean.getBso());
        SettingsCheckBox fxo = new SettingsCheckBox("CONFLEX_FXO_HISTORY", settingsBean.getFxo());
        SettingsCheckBox ls1 = new SettingsCheckBox("CONFLEX_LS1", settingsBean.getLS1());
        SettingsCheckBox ls2 = new SettingsCheckBox("CONFLEX_LS2", settingsBean.getLS2());
        SettingsCheckBox ls3 = new SettingsCheckBox("CONFLEX_LS3", settingsBean.getLS3());
        SettingsCheckBox ls4 = new SettingsCheckBox("CONFLEX_LS4", settingsBean.getLS4());
        JPanel conflexFiles = new JPanel(new GridBagLayout());
        conflexFiles.setBorder(BorderFactory.createTitledBorder(ResourceManager.getResource("CONFLEX6_FILES_RETURNED")));
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        
        // The six check boxes fill a two-column grid: BSO and FXO in row 0, LS1 and LS2 in row 1,
        // LS3 and LS4 in row 2.
        c.gridx = 0;
        c.gridy = 0;
        conflexFiles.add(bso, c);
        c.gridx = 1;
        c.gridy = 0;
        conflexFiles.add(fxo, c);
        c.gridx = 0;
        c.gridy = 1;
        conflexFiles.add(ls1, c);
        c.gridx = 1;
        c.gridy = 1;
        conflexFiles.add(ls2, c);
        c.gridx = 0;
        c.gridy = 2;
        conflexFiles.add(ls3, c);
        c.gridx = 1;
        c.gridy = 2;
        conflexFiles.add(ls4, c);
        
        JPanel outputTab = new JPanel(new GridBagLayout());
        // With gridy RELATIVE, the file-choice panel and the CONFLEX files panel stack vertically,
        // each a single column wide.
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        outputTab.add(csfAndMap, c);
        outputTab.add(conflexFiles, c);
        return outputTab;
    }
}

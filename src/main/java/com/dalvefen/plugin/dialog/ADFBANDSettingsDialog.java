/*
 * Modal Swing dialog that loads an ADFBAND settings file into a bean, shows its values on three
 * tabs (General, Details, User Settings) and writes the bean back when OK is pressed. Combo boxes
 * and check boxes push each change into the bean at once through their listeners. Text fields are
 * copied into the bean only at OK time, by updateBean. Each panel and control is built lazily by a
 * getter that caches it in a field, and initialize, called at the end of the constructor, builds
 * the whole tree through getJContentPane. The OK path also manages .runkf restart files in the
 * settings file's folder and writes a PID template file before closing, while sub-dialogs for DOS,
 * response, convergence, SCF, accuracy and memory settings get the same bean instance.
 */
package com.dalvefen.plugin.dialog;

import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.CACheApplication;
import com.scigress.CACheException;
import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsItem;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * ADFBAND setting dialog.
 * 
 */
public class ADFBANDSettingsDialog extends SettingsDialog {

    /**
     * setting file.
     */
    private File settingsFile;
    /**
     * settings bean.
     */
    private ADFBANDSettingsBean settingsBean;
    /**
     * exception.
     */
    private IOException startupException;
    /**
     * ADFBAND restart file.
     */
    private File restartFile = null;
    /** logger. */
    private static Logger m_log = LogManager.getLogger(ADFBANDSettingsDialog.class);
    private static final long serialVersionUID = 1L;
    
    /** 
     * in the constructor set the settingsFile and generate a bean. 
     * @param settingsFile ADFBAND setting file.
     */
    public ADFBANDSettingsDialog(File settingsFile) {
        // Passes the CACheApplication object, a title from the resource bundle and true as the
        // modal flag to the SettingsDialog constructor; initialize later replaces the title with
        // "BAND Settings".
        super(CACheApplication.getApplication(), ResourceManager.getResource("ADF_SETTINGS"), true);
        // A null file is rejected before anything else, because both the bean and the folder used
        // for restart files come from it.
        if (settingsFile == null) {
            throw new CACheException("ADFBAND settings file was null.");
        }
        this.settingsFile = settingsFile;      
        try {
            // The bean must be loaded before initialize runs, because every lazy getter reads its
            // initial value from settingsBean; when this throws, settingsBean stays null.
            settingsBean = new ADFBANDSettingsBean(settingsFile);
        } catch (IOException settingsException) {
            this.startupException = settingsException;
            // The listener would show the stored parse error in a message box the first time the
            // window opens; it is registered before the constructor rethrows the error below.
            addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    // Checking for null here keeps the message from being shown again on a later
                    // windowOpened event.
                    if (startupException != null) {
                        JOptionPane.showMessageDialog(ADFBANDSettingsDialog.this, "Error in settings file: \n"
                                + startupException.getLocalizedMessage(), "Parse settings file",
                                JOptionPane.ERROR_MESSAGE);
                        // set the exception to null, so it will only be shown
                        // once.
                        startupException = null;
                    }
                }
            });
            // The read failure is rethrown as a CACheException, so the constructor does not
            // complete and initialize is never reached when the settings file cannot be read.
            throw new CACheException("Error in settings file: \n" + settingsException.getLocalizedMessage());
        }
        // The modal flag is set again after the super call, and initialize has to come last since
        // it builds every component from the now-loaded bean.
        this.setResizable(true);
        this.setModal(true);
        initialize();
    }
    
    /**
     * update bean.
     * @throws ParseException parse exception.
     */
    private void updateBean() throws ParseException {
        // Only the text fields are copied here; they have no listeners, while check boxes and
        // combo boxes have already written their state into the bean. Each value is trimmed first,
        // so " 4.0 " typed into the integration field is stored as "4.0".
        settingsBean.integrationAccuracy.setValue(jTextFieldIntegration.getText().trim());
        settingsBean.kspace.setValue(jTextFieldKspace.getText().trim());
        // numberOfIterations and restartusing are plain String fields and are assigned as they
        // are, with no conversion; the other three values go through setValue, and any check on
        // them is done by the bean.
        settingsBean.numberOfIterations = jTextFieldNumGeoIter.getText().trim();
        settingsBean.stepSize.setValue(jTextFieldStepSize.getText().trim());
        settingsBean.restartusing = jTextFieldRestartUsing.getText().trim();
    }
    
    /** ---------------------------+ private items +---------------------------- */
    /**
     * jContentPane.
     */
    private JPanel jContentPane = null;
    /**
     * jTabbedPane.
     */
    private JTabbedPane jTabbedPane = null;
    /**
     * accuracy panel.
     */
    private JPanel jPanelAccuracy = null;
    /**
     * calculation parameters panel.
     */
    private JPanel jPanelCalcParameters = null;
    /**
     * user setting panel.
     */
    private JPanel jPanelUserSetting = null;
    /**
     * DOS panel.
     */
    private JPanel jPanelCalcDOS = null;
    /**
     * geometry panel.
     */
    private JPanel jPanelGeomOpt = null;
    /**
     * frequencies panel.
     */
    private JPanel jPanelRelativistic = null;
    /**
     * SCF panel.
     */
    private JPanel jPanelSCF = null;
    /**
     * button panel.
     */
    private JPanel jPanelButton = null;
    /**
     * DOS label.
     */
    private JLabel jLabelCaclDOS = null;
    /**
     * calculate DOS check box.
     */
    private JCheckBox jCheckBoxCalcDOS = null;
    /**
     * calculate response properties label.
     */
    private JLabel jLabelCalcResProperties = null;
    /**
     * Calculate DOS editing button.
     */
    private JButton jButtonCalcDOS_Edit = null;
    /**
     * calculate response properties check box.
     */
    private JCheckBox jCheckBoxCalcResPro = null;
    /**
     * calculate response properties button.
     */
    private JButton jButtonCalcResPro = null;
    /**
     * number of geometry iterations.
     */
    private JLabel jLabelNumGeoIter = null;
    /**
     * number of geometry text field.
     */
    private JTextField jTextFieldNumGeoIter = null;
    /**
     * convergence criteria label.
     */
    private JLabel jLabelConvCriteria = null;
    /**
     * convergence criteria button.
     */
    private JButton jButtonConvCriteria = null;
    /**
     * step size label.
     */
    private JLabel jLabelRelativityTreatment = null;
    /**
     * SCF label.
     */
    private JLabel jLabelSCF = null;
    /**
     * SCF editing button.
     */
    private JButton jButtonSCF_Edit = null;
    /**
     * save as button.
     */
    private JButton jButtonSaveAs = null;
    /**
     * cancel button.
     */
    private JButton jButtonCancel = null;
    /**
     * accuracy panel.
     */
    private JPanel jPanelAcc = null;
    /**
     * basis set label.
     */
    private JLabel jLabelBasisSet = null;
    /**
     * basis set combo box.
     */
    private JComboBox jComboBoxBasisSet = null;
    /**
     * core type label.
     */
    private JLabel jLabelCoreType = null;
    /**
     * core type combo box.
     */
    private JComboBox jComboBoxCoreType = null;
    /**
     * potential combo box.
     */
    private JComboBox jComboBoxPotential = null;
    /**
     * integration accuracy label.
     */
    private JLabel jLabelIntegration = null;
    /**
     * integration accuracy text field.
     */
    private JTextField jTextFieldIntegration = null;
    /**
     * restart panel.
     */
    private JPanel jPanelRestart = null;
    /**
     * memory related panel.
     */
    private JPanel jPanelMemoryRelated = null;
    /**
     * restart label.
     */
    private JLabel jLabelRestart = null;
    /**
     * restart file text field.
     */
    private JTextField jTextFieldRestartUsing = null;
    /**
     * restart using button.
     */
    private JButton jButtonRestartUsing = null;
    /**
     * restart type label.
     */
    private JLabel jLabelRestartType = null;
    /**
     * dummy panel.
     */
    private JPanel jPanelDummy = null;
    /**
     * kspace label.
     */
    private JLabel jLabelKspace = null;
    /**
     * kspace text field.
     */
    private JTextField jTextFieldKspace = null;
    /**
     * user input label.
     */
    private JLabel jLabelUserInput = null;
    /**
     * user input button.
     */
    private JButton jButtonUserInput = null;
    /**
     * restart type combo box.
     */
    private JComboBox jComboBoxRestartType = null;
    /**
     * SCF default flag.
     */
    private boolean bSCF = false;
    /**
     * task panel.
     */
    private JPanel jPanelTask = null;
    /**
     * calculation type combo box.
     */
    private JComboBox jComboBoxTask = null;
    /**
     * JPanel.
     */
    private JPanel jPanelXc = null;
    /**
     * relativity label.
     */
    private JLabel jLabelRelativity = null;
    /**
     * relativity combo box.
     */
    private JComboBox jComboBoxRelativity = null;
    /**
     * xc potential label for SCF
     */
    private JLabel jLabelXcPotential = null;
    /**
     * step size unit label.
     */
    private JLabel jLabelStepSizeUnit = null;
    /**
     * JTextField.
     */
    private JTextField jTextFieldStepSize = null;
    /**
     * JLabel.
     */
    private JLabel jLabelSymDisplace = null;
    /**
     * check box.
     */
    private JCheckBox jCheckBoxSymDisplace = null;
    /**
     * JButton.
     */
    private JButton jButtonMemory = null;
    /**
     * JPanel.
     */
    private JPanel jPanelModel = null;
    /**
     * JLabel.
     */
    private JLabel jLabelUnrestricted = null;
    /**
     * JCheckBox.
     */
    private JCheckBox jCheckBoxUnrestricted = null;
    /**
     * JFileChooser.
     */
    private JFileChooser jfileChooser = null;
    /**
     * input stream.
     */
    FileInputStream stream = null;

    /**
     * JTabbedPane.
     * 
     * @return the Tabbed Pane that contains all of the panels, which represent
     *         groups of settings.
     */
    private JTabbedPane getJTabbedPane() {
        // Builds the tab pane once and caches it. The three tab getters build every panel in turn,
        // with General first, so the task combo box and jLabelUserInput exist before the Details
        // panels are created.
        if (jTabbedPane == null) {
            jTabbedPane = new JTabbedPane();
            // This 380x450 size, together with the 380x40 button panel, is what fills the 400x540
            // dialog.
            jTabbedPane.setPreferredSize(new Dimension(380, 450));
            jTabbedPane.setFont(new Font("Dialog", Font.PLAIN, 12));
            jTabbedPane.addTab("General", null, getJPanelAccuracy(), null);
            jTabbedPane.addTab("Details", null, getJPanelCalcParameters(), null);
            jTabbedPane.addTab("User Settings", null, getJPanelUserSetting(), null);
            
        }
        return jTabbedPane;
    }
   
    /**
     * accuracy settings JPanel.
     * 
     * @return the panel of the "General" tab.
     */
    private JPanel getJPanelAccuracy() {
        // The General tab stacks the calculation type, the model and the user input panels in a
        // centred FlowLayout.
        if (jPanelAccuracy == null) {
            FlowLayout flowLayout3 = new FlowLayout();
            flowLayout3.setAlignment(FlowLayout.CENTER);
            jPanelAccuracy = new JPanel();
            jPanelAccuracy.setPreferredSize(new Dimension(10, 10));
            jPanelAccuracy.setLayout(flowLayout3);
            // Order matters here: getJPanelAcc creates jLabelUserInput, which getJPanelDummy adds
            // to its panel, so Acc must be built before Dummy.
            jPanelAccuracy.add(getJPanelTask(), null);
            // getJPanelModel on the next line adds this same cached panel to jPanelModel, and a
            // Swing component has only one parent, so jPanelAcc ends up inside the Model panel and
            // not directly in this tab.
            jPanelAccuracy.add(getJPanelAcc(), null);
            jPanelAccuracy.add(getJPanelModel(), null);
            jPanelAccuracy.add(getJPanelDummy(), null);
        }
        return jPanelAccuracy;
    }

    
    /**
     * JPanelCalcParameters.
     * 
     * @return the JPanel for viewing and altering settings such as DOS and
     *         geometry optimization settings.
     */
    private JPanel getJPanelCalcParameters() {
        // The Details tab holds the properties, SCF, geometry optimization and frequencies panels
        // in a left-aligned FlowLayout. The last two hide themselves depending on the run type,
        // and FlowLayout skips invisible components, so the panels that stay visible close up.
        if (jPanelCalcParameters == null) {
            FlowLayout flowLayout1 = new FlowLayout();
            flowLayout1.setAlignment(FlowLayout.LEFT);
            jPanelCalcParameters = new JPanel();
            jPanelCalcParameters.setPreferredSize(new Dimension(10, 10));
            jPanelCalcParameters.setLayout(flowLayout1);
            jPanelCalcParameters.add(getJPanelCalcDOS(), null);
            jPanelCalcParameters.add(getJPanelSCF(), null);
            jPanelCalcParameters.add(getJPanelGeomOpt(), null);
            jPanelCalcParameters.add(getJPanelRelativistic(), null);
        }
        return jPanelCalcParameters;
    }

    /**
     * JPanelUserSetting.
     * 
     * @return JPanel holding the restart and memory related settings.
     */
    private JPanel getJPanelUserSetting() {
        // The User Settings tab holds the restart option panel above the memory panel.
        if (jPanelUserSetting == null) {
            jPanelUserSetting = new JPanel();
            jPanelUserSetting.setLayout(new FlowLayout());
            jPanelUserSetting.setPreferredSize(new Dimension(10, 10));
            jPanelUserSetting.add(getJPanelRestart(), null);
            jPanelUserSetting.add(getJPanelMemoryRelated(), null);
        }
        return jPanelUserSetting;
    }

    /**
     * JPanel.
     * 
     * @return JPanel
     */
    private JPanel getJPanelCalcDOS() {
        // The properties grid uses rows 0 and 2. In row 0 the DOS label sits in column 0, its
        // check box in column 2 and its Edit button in column 4. Row 2 repeats this for response
        // properties, with the label spanning columns 0 and 1. Nothing else occupies columns 1 and
        // 3, so GridBagLayout gives them no width of their own.
        if (jPanelCalcDOS == null) {
            GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
            gridBagConstraints21.gridx = 4;
            // ipadx 10 adds ten pixels to the button's width in the grid, so its 55-pixel
            // preferred width becomes 65.
            gridBagConstraints21.ipadx = 10;
            gridBagConstraints21.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints21.anchor = GridBagConstraints.EAST;
            gridBagConstraints21.gridy = 2;
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 2;
            gridBagConstraints5.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints5.gridy = 2;
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 4;
            gridBagConstraints4.fill = GridBagConstraints.NONE;
            gridBagConstraints4.gridwidth = 1;
            gridBagConstraints4.ipadx = 10;
            gridBagConstraints4.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints4.anchor = GridBagConstraints.EAST;
            gridBagConstraints4.gridy = 0;
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.anchor = GridBagConstraints.WEST;
            gridBagConstraints2.gridwidth = 2;
            gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints2.insets = new Insets(0, 0, 2, 0);
            gridBagConstraints2.gridy = 2;
            jLabelCalcResProperties = new JLabel();
            jLabelCalcResProperties.setText("Calculate Response Properties : ");
            jLabelCalcResProperties.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 2;
            gridBagConstraints1.gridwidth = 1;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints1.gridy = 0;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(0, 0, 2, 0);
            gridBagConstraints.gridy = 0;
            jLabelCaclDOS = new JLabel();
            jLabelCaclDOS.setText("Calculate DOS : ");
            jLabelCaclDOS.setFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelCalcDOS = new JPanel();
            jPanelCalcDOS.setLayout(new GridBagLayout());
            jPanelCalcDOS.setPreferredSize(new Dimension(360, 90));
            jPanelCalcDOS.setBorder(BorderFactory.createTitledBorder(null, "Properties", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12), new Color(51, 51, 51)));
            jPanelCalcDOS.add(jLabelCaclDOS, gridBagConstraints);
            // The check box is added before its Edit button is created on the following line; its
            // listener only touches that button after a user click, by which time the button
            // exists.
            jPanelCalcDOS.add(getJCheckBoxCalcDOS(), gridBagConstraints1);
            jPanelCalcDOS.add(jLabelCalcResProperties, gridBagConstraints2);
            jPanelCalcDOS.add(getJButtonCalcDOS_Edit(), gridBagConstraints4);
            jPanelCalcDOS.add(getJCheckBoxCalcResPro(), gridBagConstraints5);
            jPanelCalcDOS.add(getJButtonCalcResPro(), gridBagConstraints21);
        }
        return jPanelCalcDOS;
    }

    /**
     * JPanel.
     * 
     * @return geometry optimization panel.
     */
    private JPanel getJPanelGeomOpt() {
        if (jPanelGeomOpt == null) {
            // In the geometry grid, row 0 has the iterations label and a text field spanning
            // columns 1 to 4 with weightx 1, so the field takes up the spare width. Row 1 has the
            // convergence label in column 0 and its Edit button in column 4, anchored east.
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.gridx = 4;
            gridBagConstraints11.anchor = GridBagConstraints.EAST;
            gridBagConstraints11.fill = GridBagConstraints.NONE;
            gridBagConstraints11.gridheight = 1;
            gridBagConstraints11.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints11.ipadx = 10;
            gridBagConstraints11.gridy = 1;
            GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
            gridBagConstraints10.gridx = 0;
            gridBagConstraints10.anchor = GridBagConstraints.WEST;
            gridBagConstraints10.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints10.gridy = 1;
            jLabelConvCriteria = new JLabel();
            jLabelConvCriteria.setText("Convergence Criteria : ");
            jLabelConvCriteria.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints9.gridy = 0;
            gridBagConstraints9.weightx = 1.0;
            gridBagConstraints9.anchor = GridBagConstraints.WEST;
            gridBagConstraints9.gridwidth = 4;
            gridBagConstraints9.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints9.gridx = 1;
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.gridx = 0;
            gridBagConstraints8.anchor = GridBagConstraints.CENTER;
            gridBagConstraints8.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints8.gridy = 0;
            jLabelNumGeoIter = new JLabel();
            jLabelNumGeoIter.setText("Number of iterations : ");
            jLabelNumGeoIter.setFont(new Font("Dialog", Font.PLAIN, 12));
            TitledBorder jpanelGeomOptTitledBorder = BorderFactory.createTitledBorder(null, "Geometry Optimization",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(
                            51, 51, 51));
            // The border is created with a bold title font and then reset to plain, so its title
            // matches the other panels.
            jpanelGeomOptTitledBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelGeomOpt = new JPanel();
            jPanelGeomOpt.setLayout(new GridBagLayout());
            jPanelGeomOpt.setPreferredSize(new Dimension(360, 90));
            jPanelGeomOpt.setBorder(jpanelGeomOptTitledBorder);
            jPanelGeomOpt.add(jLabelNumGeoIter, gridBagConstraints8);
            jPanelGeomOpt.add(getJTextFieldNumGeoIter(), gridBagConstraints9);
            jPanelGeomOpt.add(jLabelConvCriteria, gridBagConstraints10);
            jPanelGeomOpt.add(getJButtonConvCriteria(), gridBagConstraints11);

            // The panel is shown only when the run type code is "GeometryOptimization" or
            // "TransitionState"; "Frequencies", for example, hides it. The task combo box listener
            // repeats the same test, so the two must change together.
            if (!settingsBean.runType.getSelectedCode().equals("GeometryOptimization")
                    && !settingsBean.runType.getSelectedCode().equals("TransitionState")) {
                jPanelGeomOpt.setVisible(false);
            } else {
                jPanelGeomOpt.setVisible(true);
            }          
        }
        return jPanelGeomOpt;
    }

    /**
     * JPanel jPanelRelativistic.
     * @return frequencies panel.
     */
    private JPanel getJPanelRelativistic() {
        if (jPanelRelativistic == null) {
            // jPanelRelativistic holds the frequency settings. Row 0 has the step size label, the
            // text field in column 1 (weightx 1) and the "Angstrom" unit label in column 2. Row 2
            // has the symmetry displacements label and its check box.
            GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
            gridBagConstraints19.gridx = 1;
            gridBagConstraints19.anchor = GridBagConstraints.WEST;
            gridBagConstraints19.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints19.gridy = 2;
            GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.gridx = 0;
            gridBagConstraints18.anchor = GridBagConstraints.WEST;
            gridBagConstraints18.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints18.gridy = 2;
            jLabelSymDisplace = new JLabel();
            jLabelSymDisplace.setText("Symmetry Displacements Only :  ");
            jLabelSymDisplace.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
            gridBagConstraints17.fill = GridBagConstraints.BOTH;
            gridBagConstraints17.gridy = 0;
            gridBagConstraints17.weightx = 1.0;
            gridBagConstraints17.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints17.gridx = 1;
            GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
            gridBagConstraints16.gridx = 2;
            gridBagConstraints16.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints16.gridy = 0;
            jLabelStepSizeUnit = new JLabel();
            jLabelStepSizeUnit.setText("Angstrom");
            jLabelStepSizeUnit.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.gridx = 0;
            gridBagConstraints6.anchor = GridBagConstraints.WEST;
            gridBagConstraints6.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints6.gridy = 0;
            jLabelRelativityTreatment = new JLabel();
            jLabelRelativityTreatment.setText("Step size :  ");
            jLabelRelativityTreatment.setFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelRelativistic = new JPanel();
            jPanelRelativistic.setLayout(new GridBagLayout());
            jPanelRelativistic.setPreferredSize(new Dimension(360, 90));
            jPanelRelativistic.setBorder(BorderFactory.createTitledBorder(null, "Frequencies",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12),
                    new Color(51, 51, 51)));
            jPanelRelativistic.add(jLabelRelativityTreatment, gridBagConstraints6);
            jPanelRelativistic.add(jLabelStepSizeUnit, gridBagConstraints16);
            jPanelRelativistic.add(getJTextFieldStepSize(), gridBagConstraints17);
            jPanelRelativistic.add(jLabelSymDisplace, gridBagConstraints18);
            jPanelRelativistic.add(getJCheckBoxSymDisplace(), gridBagConstraints19);           
            // The panel is shown only for run type "Frequencies", the same rule the task combo box
            // listener applies when the selection changes.
            if (settingsBean.runType.getSelectedCode().equals("Frequencies")) {
                jPanelRelativistic.setVisible(true);
            } else {
                jPanelRelativistic.setVisible(false);
            }          
        }
        return jPanelRelativistic;
    }

    /**
     * JPanel.
     * @return jPanelSCF.
     */
    private JPanel getJPanelSCF() {
        // The SCF label's 220-pixel preferred width plus the 40-pixel left inset on the button
        // push the Edit button toward the right edge of the 360-pixel panel.
        if (jPanelSCF == null) {
            GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
            gridBagConstraints15.gridx = 2;
            gridBagConstraints15.anchor = GridBagConstraints.EAST;
            gridBagConstraints15.ipadx = 0;
            gridBagConstraints15.insets = new Insets(0, 40, 0, 0);
            gridBagConstraints15.gridy = 0;
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            gridBagConstraints12.gridx = 0;
            gridBagConstraints12.anchor = GridBagConstraints.WEST;
            gridBagConstraints12.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints12.ipadx = 0;
            gridBagConstraints12.fill = GridBagConstraints.NONE;
            gridBagConstraints12.gridy = 0;
            jLabelSCF = new JLabel();
            jLabelSCF.setText("SCF : ");
            jLabelSCF.setPreferredSize(new Dimension(220, 16));
            jLabelSCF.setFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelSCF = new JPanel();
            jPanelSCF.setLayout(new GridBagLayout());
            jPanelSCF.setPreferredSize(new Dimension(360, 60));
            jPanelSCF.setBorder(BorderFactory.createTitledBorder(null, "SCF convergence criteria",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12),
                    new Color(51, 51, 51)));
            jPanelSCF.add(jLabelSCF, gridBagConstraints12);
            jPanelSCF.add(getJButtonSCF_Edit(), gridBagConstraints15);
        }
        return jPanelSCF;
    }

    /**
     * JPanel.
     * @return panel with the cancel and OK buttons.
     */
    private JPanel getJPanelButton() {
        // The FlowLayout is right-aligned and Cancel is added before OK, so OK is the rightmost
        // button.
        if (jPanelButton == null) {
            FlowLayout flowLayout2 = new FlowLayout();
            flowLayout2.setAlignment(FlowLayout.RIGHT);
            jPanelButton = new JPanel();
            jPanelButton.setLayout(flowLayout2);
            jPanelButton.setPreferredSize(new Dimension(380, 40));
            jPanelButton.add(getJButtonCancel(), null);
            jPanelButton.add(getJButtonSaveAs(), null);
        }
        return jPanelButton;
    }

    /**
     * JCheckBox.
     * @return jCheckBoxCalcDOS.
     */
    private JCheckBox getJCheckBoxCalcDOS() {
        if (jCheckBoxCalcDOS == null) {
            jCheckBoxCalcDOS = new JCheckBox();
            jCheckBoxCalcDOS.setText("  Yes  ");
            // The initial tick comes from the bean; setSelected does not fire an ActionEvent, so
            // this does not trigger the listener below.
            jCheckBoxCalcDOS.setSelected(settingsBean.calculateDOS.isChecked());
            jCheckBoxCalcDOS.setFont(new Font("Dialog", Font.PLAIN, 12));
            jCheckBoxCalcDOS.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The listener keeps the bean flag and the Edit button's enabled state in step
                    // with the box, so the DOS details can be edited only while DOS calculation is
                    // ticked.
                    settingsBean.calculateDOS.setChecked(jCheckBoxCalcDOS.isSelected());
                    jButtonCalcDOS_Edit.setEnabled(jCheckBoxCalcDOS.isSelected());
                }
            });
        }
        return jCheckBoxCalcDOS;
    }

    /**
     * JButton.
     * @return jButtonCalcDOS_Edit.
     */
    private JButton getJButtonCalcDOS_Edit() {
        if (jButtonCalcDOS_Edit == null) {
            jButtonCalcDOS_Edit = new JButton();
            jButtonCalcDOS_Edit.setText("Edit...");
            jButtonCalcDOS_Edit.setPreferredSize(new Dimension(55, 26));
            jButtonCalcDOS_Edit.setFont(new Font("Dialog", Font.PLAIN, 12));
            // The button starts enabled only if the bean already has DOS calculation checked;
            // after that, the check box listener toggles it.
            jButtonCalcDOS_Edit.setEnabled(settingsBean.calculateDOS.isChecked());
            jButtonCalcDOS_Edit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A new sub-dialog is built on each click and given this dialog's bean
                    // instance, so any changes it makes to that bean are saved by this dialog's
                    // OK. APPLICATION_MODAL blocks input to the other windows of the application
                    // until it closes.
                    ADFBANDDosDialog calcDos = new ADFBANDDosDialog(settingsBean);
                    calcDos.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    calcDos.setVisible(true);
                }
            });
        }
        return jButtonCalcDOS_Edit;
    }

    /**
     * JCheckBox.
     * @return jCheckBoxCalcResPro.
     */
    private JCheckBox getJCheckBoxCalcResPro() {
        if (jCheckBoxCalcResPro == null) {
            jCheckBoxCalcResPro = new JCheckBox();
            jCheckBoxCalcResPro.setText("  Yes  ");
            // The initial tick comes from the bean's calculateProperties item.
            jCheckBoxCalcResPro.setSelected(settingsBean.calculateProperties.isChecked());
            jCheckBoxCalcResPro.setFont(new Font("Dialog", Font.PLAIN, 12));
            jCheckBoxCalcResPro.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // This mirrors the DOS box: it updates the bean flag and enables or disables
                    // the response Edit button.
                    settingsBean.calculateProperties.setChecked(jCheckBoxCalcResPro.isSelected());
                    jButtonCalcResPro.setEnabled(jCheckBoxCalcResPro.isSelected());
                }
            });
        }
        return jCheckBoxCalcResPro;
    }

    /**
     * JButton.
     * @return jButtonCalcResPro.
     */
    private JButton getJButtonCalcResPro() {
        if (jButtonCalcResPro == null) {
            jButtonCalcResPro = new JButton();
            jButtonCalcResPro.setText("Edit...");
            jButtonCalcResPro.setPreferredSize(new Dimension(55, 26));
            jButtonCalcResPro.setFont(new Font("Dialog", Font.PLAIN, 12));
            // The button is enabled only while response properties are checked in the bean.
            jButtonCalcResPro.setEnabled(settingsBean.calculateProperties.isChecked());
            jButtonCalcResPro.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The response sub-dialog gets the same bean instance and blocks the
                    // application's other windows while it is open.
                    ADFBANDResponseDialog calcResp = new ADFBANDResponseDialog(settingsBean);
                    calcResp.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    calcResp.setVisible(true);
                }
            });
        }
        return jButtonCalcResPro;
    }

    /**
     * JTextField.
     * @return jTextFieldNumGeoIter.
     */
    private JTextField getJTextFieldNumGeoIter() {
        if (jTextFieldNumGeoIter == null) {
            jTextFieldNumGeoIter = new JTextField();
            // Zero columns leaves the width to the text's preferred size, and the HORIZONTAL fill
            // with weightx 1 in the geometry grid stretches the field across its row.
            jTextFieldNumGeoIter.setColumns(0);
            // The bean's raw string is shown unchanged, and updateBean reads it back trimmed at OK
            // time.
            jTextFieldNumGeoIter.setText(settingsBean.numberOfIterations);
        }
        return jTextFieldNumGeoIter;
    }

    /**
     * JButton.
     * @return jButtonConvCriteria.
     */
    private JButton getJButtonConvCriteria() {
        if (jButtonConvCriteria == null) {
            jButtonConvCriteria = new JButton();
            jButtonConvCriteria.setText("Edit...");
            jButtonConvCriteria.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonConvCriteria.setPreferredSize(new Dimension(55, 26));
            jButtonConvCriteria.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The convergence criteria sub-dialog works on the shared bean and blocks the
                    // application's other windows while it is open.
                    ADFBANDConvCriteriaDialog convCriteria = new ADFBANDConvCriteriaDialog(settingsBean);
                    convCriteria.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    convCriteria.setVisible(true);
                }
            });
        }
        return jButtonConvCriteria;
    }


    /**
     * SCF edit button.
     * @return jButtonSCF_Edit.
     */
    private JButton getJButtonSCF_Edit() {
        if (jButtonSCF_Edit == null) {
            jButtonSCF_Edit = new JButton();
            jButtonSCF_Edit.setText("Edit...");
            jButtonSCF_Edit.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonSCF_Edit.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The SCF sub-dialog is built on each click with the shared bean, so its edits
                    // are saved only when this dialog's OK succeeds.
                    ADFBANDScfDialog scf = new ADFBANDScfDialog(settingsBean);
                    scf.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    scf.setVisible(true);
                }
            });
        }
        return jButtonSCF_Edit;
    }

    /**
     * save as JButton.
     * @return jButtonSaveAs.
     */
    private JButton getJButtonSaveAs() {
        if (jButtonSaveAs == null) {
            jButtonSaveAs = new JButton();
            jButtonSaveAs.setText("OK");
            // The button reads "OK" while its action command is "Save as"; the listener below does
            // not check the command.
            jButtonSaveAs.setActionCommand("Save as");
            jButtonSaveAs.setPreferredSize(new Dimension(73, 26));
            jButtonSaveAs.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonSaveAs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // updateBean runs first so the typed text reaches the bean before it is
                        // written. Since dispose is the last step, any exception along the way
                        // leaves the dialog open with the user's input intact.
                        updateBean();
                        // With restart type "None", every .runkf file in the settings folder is
                        // deleted, so no restart data is left next to the settings.
                        if(settingsBean.restartType.getSelectedCode().equals("None"))
                        {
                            deleteRestartFile();
                        }
                        else
                        {
                            // Otherwise files change only when a file was picked in this dialog:
                            // the existing .runkf files are deleted and the chosen one is copied
                            // in. If no file was picked, the existing .runkf files are left as
                            // they are.
                            if(restartFile != null)
                            {
                                deleteRestartFile();
                                copyRestartFile();
                            }
                        }
                        
                        // The bean is written first, then the PID file. "chemicalsample.pid" is a
                        // relative name, so it resolves against the process's working directory,
                        // not the settings folder.
                        settingsBean.write();
                        writePidFile("chemicalsample.pid");
                        // dispose closes the modal dialog only after every step above has
                        // succeeded.
                        dispose();
                        
                    } catch (NumberFormatException ex) {
                        // Number format problems get a "Data validation" title, so the user can
                        // correct the field and press OK again; the dialog stays open.
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(ADFBANDSettingsDialog.this, ex, "Data validation", JOptionPane.ERROR_MESSAGE);
                    } catch (Exception ex) {
                        // Any other failure, such as a file copy or write error, is shown with the
                        // exception text under an "Error" title and also leaves the dialog open.
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(ADFBANDSettingsDialog.this, ex, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return jButtonSaveAs;
    }

    /**
     * Cancel JButton.
     * @return jButtonCancel.
     */
    private JButton getJButtonCancel() {
        if (jButtonCancel == null) {
            jButtonCancel = new JButton();
            jButtonCancel.setText("Cancel");
            jButtonCancel.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel closes without calling updateBean or write, so typed text is dropped
                    // and the file on disk is untouched. Combo box and check box changes made
                    // earlier do remain in the in-memory bean object.
                    dispose();
                }
            });
        }
        return jButtonCancel;
    }

    /**
     * JPanel.
     * @return jPanelAcc.
     */
    private JPanel getJPanelAcc() {
        // The grid rows are 0 basis set, 1 core type, 3 integration accuracy (its field spanning
        // three columns), 4 kspace and 5 unrestricted; row 2 is left empty. This method also
        // creates jLabelUserInput, which getJPanelDummy places in its own panel, not here.
        if (jPanelAcc == null) {
            GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
            gridBagConstraints20.gridx = 1;
            gridBagConstraints20.anchor = GridBagConstraints.WEST;
            gridBagConstraints20.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints20.gridy = 5;
            GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
            gridBagConstraints14.gridx = 0;
            gridBagConstraints14.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints14.anchor = GridBagConstraints.WEST;
            gridBagConstraints14.gridy = 5;
            jLabelUnrestricted = new JLabel();
            jLabelUnrestricted.setText("Unrestricted : ");
            jLabelUnrestricted.setFont(new Font("Dialog", Font.PLAIN, 12));
            jLabelUserInput = new JLabel();
            jLabelUserInput.setText("User Input : ");
            jLabelUserInput.setPreferredSize(new Dimension(220, 16));
            jLabelUserInput.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints13.gridy = 4;
            gridBagConstraints13.weightx = 1.0;
            gridBagConstraints13.anchor = GridBagConstraints.WEST;
            gridBagConstraints13.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints13.gridx = 1;
            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.gridx = 0;
            gridBagConstraints7.anchor = GridBagConstraints.WEST;
            gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints7.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints7.gridy = 4;
            jLabelKspace = new JLabel();
            jLabelKspace.setText("Kspace : ");
            jLabelKspace.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints3.gridy = 3;
            gridBagConstraints3.weightx = 1.0;
            gridBagConstraints3.gridwidth = 3;
            gridBagConstraints3.anchor = GridBagConstraints.CENTER;
            gridBagConstraints3.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints3.gridx = 1;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints.gridy = 3;
            jLabelIntegration = new JLabel();
            jLabelIntegration.setText("Integration accuracy : ");
            jLabelIntegration.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
            gridBagConstraints22.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints22.gridy = 1;
            gridBagConstraints22.weightx = 1.0;
            gridBagConstraints22.gridwidth = 1;
            gridBagConstraints22.anchor = GridBagConstraints.WEST;
            gridBagConstraints22.ipadx = 0;
            gridBagConstraints22.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints22.gridx = 1;
            GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
            gridBagConstraints23.gridx = 0;
            gridBagConstraints23.anchor = GridBagConstraints.WEST;
            gridBagConstraints23.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints23.gridy = 1;
            jLabelCoreType = new JLabel();
            jLabelCoreType.setText("Core Type : ");
            jLabelCoreType.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
            gridBagConstraints25.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints25.gridy = 0;
            gridBagConstraints25.weightx = 1.0;
            gridBagConstraints25.anchor = GridBagConstraints.WEST;
            gridBagConstraints25.gridwidth = 1;
            gridBagConstraints25.ipadx = 0;
            gridBagConstraints25.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints25.gridx = 1;
            GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
            gridBagConstraints26.gridx = 0;
            gridBagConstraints26.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints26.anchor = GridBagConstraints.WEST;
            gridBagConstraints26.gridy = 0;
            jLabelBasisSet = new JLabel();
            jLabelBasisSet.setText("Basis set : ");
            jLabelBasisSet.setFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelAcc = new JPanel();
            jPanelAcc.setLayout(new GridBagLayout());
            // At 350x120, this panel fits inside the 360x260 Model panel together with the 350x100
            // method panel, leaving about 40 pixels for FlowLayout gaps and the titled border.
            jPanelAcc.setPreferredSize(new Dimension(350, 120));
            jPanelAcc.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jPanelAcc.add(jLabelBasisSet, gridBagConstraints26);
            jPanelAcc.add(getJComboBoxBasisSet(), gridBagConstraints25);
            jPanelAcc.add(jLabelCoreType, gridBagConstraints23);
            jPanelAcc.add(getJComboBoxCoreType(), gridBagConstraints22);
            jPanelAcc.add(jLabelIntegration, gridBagConstraints);
            jPanelAcc.add(getJTextFieldIntegration(), gridBagConstraints3);
            jPanelAcc.add(jLabelKspace, gridBagConstraints7);
            jPanelAcc.add(getJTextFieldKspace(), gridBagConstraints13);
            jPanelAcc.add(jLabelUnrestricted, gridBagConstraints14);
            jPanelAcc.add(getJCheckBoxUnrestricted(), gridBagConstraints20);
            
        }
        return jPanelAcc;
    }

    /**
     * basis set combo box.
     * @return jComboBoxBasisSet.
     */
    private JComboBox getJComboBoxBasisSet() {
        if (jComboBoxBasisSet == null) {
            // The options and the current selection come from the bean. setSelectedIndex runs
            // before the listener is attached, so the initial selection is not echoed back into
            // the bean.
            jComboBoxBasisSet = new JComboBox(settingsBean.basisSets.getOptions());
            jComboBoxBasisSet.setSelectedIndex(settingsBean.basisSets.getSelectedIndex());
            jComboBoxBasisSet.setFont(new Font("Dialog", Font.PLAIN, 12));
            jComboBoxBasisSet.setPreferredSize(new Dimension(31, 21));
            // The drop-down shows at most four entries before it scrolls.
            jComboBoxBasisSet.setMaximumRowCount(4);
            jComboBoxBasisSet.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The items are the SettingsItem objects the bean supplied through getOptions,
                    // so this cast matches what the box was built from.
                    settingsBean.basisSets.selectByItem((SettingsItem) jComboBoxBasisSet.getSelectedItem());
                }
            });
        }
        return jComboBoxBasisSet;
    }
    
    /**
     * core type combo box.
     * @return jComboBoxCoreType.
     */
    private JComboBox getJComboBoxCoreType() {
        if (jComboBoxCoreType == null) {
            // Same pattern as the basis set box: build from the bean's options, select the bean's
            // index, then attach the listener.
            jComboBoxCoreType = new JComboBox(settingsBean.coreTypes.getOptions());
            jComboBoxCoreType.setSelectedIndex(settingsBean.coreTypes.getSelectedIndex());
            jComboBoxCoreType.setPreferredSize(new Dimension(31, 21));
            jComboBoxCoreType.setFont(new Font("Dialog", Font.PLAIN, 12));
            
            jComboBoxCoreType.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Each change of core type is stored in the bean at once, so Cancel does not
                    // undo it in the bean object.
                    settingsBean.coreTypes.selectByItem((SettingsItem) jComboBoxCoreType.getSelectedItem());
                }
            });
        }
        return jComboBoxCoreType;
    }

    /**
     * combo box for xcPotential.
     * @return jComboBoxPotential.
     */
    private JComboBox getJComboBoxPotential() {
        if (jComboBoxPotential == null) {
            // The xc potential box follows the same build, select, then listen order as the other
            // combo boxes.
            jComboBoxPotential = new JComboBox(settingsBean.xcPotentials.getOptions());
            jComboBoxPotential.setSelectedIndex(settingsBean.xcPotentials.getSelectedIndex());
            jComboBoxPotential.setPreferredSize(new Dimension(31, 21));
            jComboBoxPotential.setFont(new Font("Dialog", Font.PLAIN, 12));
            
            jComboBoxPotential.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                     settingsBean.xcPotentials.selectByItem((SettingsItem) jComboBoxPotential.getSelectedItem());
                }
            });            
        }
        return jComboBoxPotential;
    }
    
    /**
     * JTextField.
     * @return jTextFieldIntegration.
     */
    private JTextField getJTextFieldIntegration() {
        if (jTextFieldIntegration == null) {
            jTextFieldIntegration = new JTextField();
            // The field starts with the bean's current integration accuracy text, which updateBean
            // writes back at OK time.
            jTextFieldIntegration.setText(settingsBean.integrationAccuracy.getValue());
            // The explicit 257x20 preferred size set next decides the field's layout width, not
            // the 25 columns.
            jTextFieldIntegration.setColumns(25);
            jTextFieldIntegration.setPreferredSize(new Dimension(257, 20));
        }
        return jTextFieldIntegration;
    }

    /**
     * JPanel.
     * @return jPanelRestart.
     */
    private JPanel getJPanelRestart() {
        // Row 0 has the "Restart using" label, the file name field in column 1 and the "..."
        // button in column 2. Row 1 has the restart type combo box. The field is added before the
        // combo box is built, so it already exists when the combo box listener clears it.
        if (jPanelRestart == null) {
            GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
            gridBagConstraints29.fill = GridBagConstraints.BOTH;
            gridBagConstraints29.gridy = 1;
            gridBagConstraints29.weightx = 1.0;
            gridBagConstraints29.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints29.anchor = GridBagConstraints.WEST;
            gridBagConstraints29.gridx = 1;
            GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
            gridBagConstraints28.gridx = 0;
            gridBagConstraints28.anchor = GridBagConstraints.WEST;
            gridBagConstraints28.insets = new Insets(0, 5, 2, 0);
            gridBagConstraints28.gridy = 1;
            jLabelRestartType = new JLabel();
            jLabelRestartType.setText("Restart type : ");
            jLabelRestartType.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
            gridBagConstraints27.gridx = 2;
            gridBagConstraints27.insets = new Insets(0, 0, 2, 0);
            gridBagConstraints27.fill = GridBagConstraints.NONE;
            gridBagConstraints27.gridy = 0;
            GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
            gridBagConstraints24.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints24.gridy = 0;
            gridBagConstraints24.weightx = 1.0;
            gridBagConstraints24.anchor = GridBagConstraints.WEST;
            gridBagConstraints24.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints24.gridx = 1;
            GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
            gridBagConstraints23.gridx = 0;
            gridBagConstraints23.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints23.anchor = GridBagConstraints.WEST;
            gridBagConstraints23.gridy = 0;
            jLabelRestart = new JLabel();
            jLabelRestart.setText("Restart using : ");
            jLabelRestart.setFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelRestart = new JPanel();
            jPanelRestart.setLayout(new GridBagLayout());
            jPanelRestart.setPreferredSize(new Dimension(360, 90));
            jPanelRestart.setBorder(BorderFactory.createTitledBorder(null, "Restart Option",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12),
                    new Color(51, 51, 51)));
            jPanelRestart.add(jLabelRestart, gridBagConstraints23);
            jPanelRestart.add(getJTextFieldRestartUsing(), gridBagConstraints24);
            jPanelRestart.add(getJButtonRestartUsing(), gridBagConstraints27);
            jPanelRestart.add(jLabelRestartType, gridBagConstraints28);
            jPanelRestart.add(getJComboBoxRestartType(), gridBagConstraints29);
        }
        return jPanelRestart;
    }

    /**
     * JPanel.
     * @return memory related panel.
     */
    private JPanel getJPanelMemoryRelated() {
        if (jPanelMemoryRelated == null) {
            GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
            // The 265-pixel left inset moves the single Edit button toward the right edge of the
            // 360-pixel panel, in line with the other Edit buttons.
            gridBagConstraints31.insets = new Insets(0, 265, 0, 0);
            gridBagConstraints31.gridy = 0;
            gridBagConstraints31.ipadx = 0;
            gridBagConstraints31.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints31.anchor = GridBagConstraints.CENTER;
            gridBagConstraints31.gridx = 0;
            jPanelMemoryRelated = new JPanel();
            jPanelMemoryRelated.setLayout(new GridBagLayout());
            jPanelMemoryRelated.setPreferredSize(new Dimension(360, 80));
            jPanelMemoryRelated.setBorder(BorderFactory.createTitledBorder(null, "Memory Related",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12),
                    new Color(51, 51, 51)));
            jPanelMemoryRelated.add(getJButtonMemory(), gridBagConstraints31);
        }
        return jPanelMemoryRelated;
    }
    
    /**
     * JTextField.
     * @return jTextFieldRestartUsing.
     */
    private JTextField getJTextFieldRestartUsing() {
        if (jTextFieldRestartUsing == null) {
            jTextFieldRestartUsing = new JTextField();
            // The field starts with the bean's restartusing string. After a pick it holds only the
            // file's name, and updateBean copies whatever text it holds into the bean, including
            // hand-typed text.
            jTextFieldRestartUsing.setText(settingsBean.restartusing);
        }
        return jTextFieldRestartUsing;
    }

    /**
     * JButton.
     * @return jButtonRestartUsing.
     */
    private JButton getJButtonRestartUsing() {
        if (jButtonRestartUsing == null) {
            jButtonRestartUsing = new JButton();
            jButtonRestartUsing.setText("...");
            jButtonRestartUsing.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonRestartUsing.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // getRestartFile returns null when the chooser is cancelled. Only a real pick
                    // updates the field, which shows the name without its folder; copyRestartFile
                    // keeps that name when it copies the file into the settings folder.
                    restartFile = getRestartFile();
                    if (restartFile != null) {
                        jTextFieldRestartUsing.setText(restartFile.getName());
                    }
                }
            });
        }
        return jButtonRestartUsing;
    }
    
    /**
     * JPanel.
     * @return dummy panel.
     */
    private JPanel getJPanelDummy() {
        if (jPanelDummy == null) {
            GridBagConstraints gridBagConstraints9u = new GridBagConstraints();
            gridBagConstraints9u.anchor = GridBagConstraints.WEST;
            gridBagConstraints9u.gridx = 1;
            gridBagConstraints9u.gridy = 0;
            gridBagConstraints9u.insets = new Insets(0, 40, 0, 5);
            GridBagConstraints gridBagConstraints8u = new GridBagConstraints();
            gridBagConstraints8u.anchor = GridBagConstraints.WEST;
            gridBagConstraints8u.gridy = 0;
            gridBagConstraints8u.ipadx = 0;
            gridBagConstraints8u.insets = new Insets(0, 5, 0, 0);
            gridBagConstraints8u.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints8u.gridx = 0;
            jPanelDummy = new JPanel();
            jPanelDummy.setLayout(new GridBagLayout());
            // This panel holds the User Input label and its Open button under an empty-titled
            // border.
            jPanelDummy.setPreferredSize(new Dimension(360, 50));
            jPanelDummy.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
            // jLabelUserInput is created in getJPanelAcc, so that method must have run before this
            // one, as getJPanelAccuracy arranges.
            jPanelDummy.add(jLabelUserInput, gridBagConstraints8u);
            jPanelDummy.add(getJButtonUserInput(), gridBagConstraints9u);
            
            
        }
        return jPanelDummy;
    }
    
    /**
     * JTextField.
     * @return kspace text field.
     */
    private JTextField getJTextFieldKspace() {
        if (jTextFieldKspace == null) {
            jTextFieldKspace = new JTextField();
            // The kspace field shows the bean's value, and its trimmed text is stored back by
            // updateBean.
            jTextFieldKspace.setText(settingsBean.kspace.getValue());
            jTextFieldKspace.setColumns(25);
        }
        return jTextFieldKspace;
    }

    /**
     * JButton.
     * @return jButtonUserInput.
     */
    private JButton getJButtonUserInput() {
        if (jButtonUserInput == null) {
            jButtonUserInput = new JButton();
            jButtonUserInput.setText("Open...");
            jButtonUserInput.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonUserInput.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The accuracy sub-dialog gets the shared bean. TOOLKIT_MODAL, unlike the
                    // APPLICATION_MODAL used by the other sub-dialogs, blocks every window of the
                    // same toolkit while it is open.
                    ADFBANDAccuracyDialog accInput = new ADFBANDAccuracyDialog(settingsBean);
                    accInput.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
                    accInput.setVisible(true);
                }
            });
        }
        return jButtonUserInput;
    }

    /**
     * JComboBox.
     * @return jComboBoxRestartType.
     */
    private JComboBox getJComboBoxRestartType() {
        if (jComboBoxRestartType == null) {
            jComboBoxRestartType = new JComboBox(settingsBean.restartType.getOptions());
            // The selection is made before the listener is attached, so opening the dialog does
            // not clear the restart file or the text field.
            jComboBoxRestartType.setSelectedIndex(settingsBean.restartType.getSelectedIndex());
            jComboBoxRestartType.setFont(new Font("Dialog", Font.PLAIN, 12));
            jComboBoxRestartType.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SettingsItem item = (SettingsItem) jComboBoxRestartType.getSelectedItem();
                    // The choice is stored in the bean before the "None" check, so the OK handler
                    // sees the new restart type.
                    settingsBean.restartType.selectByItem(item);
                    // Choosing "None" drops any picked file and clears the field, so OK deletes
                    // the restart files instead of copying one. Other choices keep the current
                    // pick.
                    if (item.getCode().equals("None")) {
                        restartFile = null;
                        jTextFieldRestartUsing.setText("");
                    }
                }
            });
        }
        return jComboBoxRestartType;
    }

    /**
     * JPanel.
     * @return jPanelTask.
     */
    private JPanel getJPanelTask() {
        if (jPanelTask == null) {
            GridBagConstraints gridBagConstraints19u1 = new GridBagConstraints();
            gridBagConstraints19u1.fill = GridBagConstraints.BOTH;
            gridBagConstraints19u1.gridy = 0;
            gridBagConstraints19u1.weightx = 1.0;
            gridBagConstraints19u1.anchor = GridBagConstraints.WEST;
            gridBagConstraints19u1.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints19u1.gridx = 1;
            jPanelTask = new JPanel();
            jPanelTask.setLayout(new GridBagLayout());
            // The task panel holds only the calculation type combo box, which fills its single
            // grid cell horizontally and vertically.
            jPanelTask.setPreferredSize(new Dimension(360, 60));
            jPanelTask.setBorder(BorderFactory.createTitledBorder(null, "Calculation Type",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12),
                    new Color(51, 51, 51)));
            jPanelTask.add(getJComboBoxTask(), gridBagConstraints19u1);
            
        }
        return jPanelTask;
    }

    /**
     * JComboBox.
     * @return jComboBoxTask.
     */
    private JComboBox getJComboBoxTask() {
        if (jComboBoxTask == null) {
            jComboBoxTask = new JComboBox(settingsBean.runType.getOptions());
            jComboBoxTask.setFont(new Font("Dialog", Font.PLAIN, 12));
            // The selection is made before the listener is attached, so the visibility set by the
            // panel getters at build time is not recomputed here.
            jComboBoxTask.setSelectedIndex(settingsBean.runType.getSelectedIndex());
            jComboBoxTask.setPreferredSize(new Dimension(31, 21));
            jComboBoxTask.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SettingsItem item = (SettingsItem) jComboBoxTask.getSelectedItem();
                    // The run type is stored in the bean first; the visibility rules below then
                    // test the chosen code. "TransitionState", for example, hides the frequencies
                    // panel and shows the geometry panel. Both panels already exist, because
                    // getJTabbedPane builds the Details tab right after this General tab and the
                    // listener fires only on user choice.
                    settingsBean.runType.selectByItem(item);
                    if (item.getCode().equals("Frequencies")) {
                        jPanelRelativistic.setVisible(true);
                    } else {
                        jPanelRelativistic.setVisible(false);
                    }
                    if (!item.getCode().equals("GeometryOptimization") && !item.getCode().equals("TransitionState")) {
                        jPanelGeomOpt.setVisible(false);
                    } else {
                        jPanelGeomOpt.setVisible(true);
                    }
                }
            });
        }
        return jComboBoxTask;
    }

    /**
     * JPanel.
     * @return jPanelXc
     */ 
    private JPanel getJPanelXc() {
        // Row 1 holds the xc potential label and combo box, and row 2 the relativity label and
        // combo box; the combo boxes sit in column 1 with weightx 1 so they take the spare width.
        // The panel is built through getJPanelModel.
        if (jPanelXc == null) {
            GridBagConstraints gridBagConstraintsAcc1 = new GridBagConstraints();
            gridBagConstraintsAcc1.gridx = 0;
            gridBagConstraintsAcc1.anchor = GridBagConstraints.WEST;
            gridBagConstraintsAcc1.gridy = 1;
            jLabelXcPotential = new JLabel();
            jLabelXcPotential.setText("xc potential in SCF : ");
            jLabelXcPotential.setFont(new Font("Dialog", Font.PLAIN, 12));         
            
            GridBagConstraints gridBagConstraintsAcc = new GridBagConstraints();
            gridBagConstraintsAcc.fill = GridBagConstraints.BOTH;
            gridBagConstraintsAcc.gridy = 2;
            gridBagConstraintsAcc.weightx = 1.0;
            gridBagConstraintsAcc.insets = new Insets(0, 5, 2, 5);
            gridBagConstraintsAcc.gridx = 1;
            GridBagConstraints gridBagConstraintsAcc2 = new GridBagConstraints();
            gridBagConstraintsAcc2.gridx = 0;
            gridBagConstraintsAcc2.anchor = GridBagConstraints.WEST;
            gridBagConstraintsAcc2.gridy = 2;
            jLabelRelativity = new JLabel();
            jLabelRelativity.setText("Relativity treatment : ");
            jLabelRelativity.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraintsAcc3 = new GridBagConstraints();
            gridBagConstraintsAcc3.anchor = GridBagConstraints.WEST;
            gridBagConstraintsAcc3.gridx = 0;
            gridBagConstraintsAcc3.gridy = 1;
            gridBagConstraintsAcc3.insets = new Insets(0, 0, 2, 0);
            GridBagConstraints gridBagConstraintsAcc4 = new GridBagConstraints();
            gridBagConstraintsAcc4.anchor = GridBagConstraints.WEST;
            gridBagConstraintsAcc4.insets = new Insets(0, 5, 2, 5);
            gridBagConstraintsAcc4.gridwidth = 1;
            gridBagConstraintsAcc4.gridx = 1;
            gridBagConstraintsAcc4.gridy = 1;
            gridBagConstraintsAcc4.weightx = 1.0;
            gridBagConstraintsAcc4.fill = GridBagConstraints.BOTH;
            jPanelXc = new JPanel();
            jPanelXc.setLayout(new GridBagLayout());
            jPanelXc.setPreferredSize(new Dimension(350, 100));
            jPanelXc.setBorder(BorderFactory.createTitledBorder(null, "Method", TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12), new Color(51, 51, 51)));       
            jPanelXc.add(getJComboBoxPotential(), gridBagConstraintsAcc4);
            jPanelXc.add(jLabelRelativity, gridBagConstraintsAcc2);
            jPanelXc.add(getJComboBoxRelativity(), gridBagConstraintsAcc);    
            jPanelXc.add(jLabelXcPotential, gridBagConstraintsAcc1);           
            
        }
        return jPanelXc;
    }

    /**
     * JComboBox.
     * @return jComboBoxRelativity.
     */
    private JComboBox getJComboBoxRelativity() {
        if (jComboBoxRelativity == null) {
            // The relativity options and selection come from the bean's relativities item, with
            // the listener attached after the initial selection.
            jComboBoxRelativity = new JComboBox(settingsBean.relativities.getOptions());
            jComboBoxRelativity.setFont(new Font("Dialog", Font.PLAIN, 12));
            jComboBoxRelativity.setSelectedIndex(settingsBean.relativities.getSelectedIndex());
            jComboBoxRelativity.setPreferredSize(new Dimension(31, 21));
            jComboBoxRelativity.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Each change is stored in the bean immediately.
                    settingsBean.relativities.selectByItem((SettingsItem) jComboBoxRelativity.getSelectedItem());
                }
            });
        }
        return jComboBoxRelativity;
    }
    
    /**
     * JTextField.
     * @return jTextFieldStepSize.
     */
    private JTextField getJTextFieldStepSize() {
        if (jTextFieldStepSize == null) {
            jTextFieldStepSize = new JTextField();
            // The step size starts with the bean's value, and updateBean stores it back through
            // setValue.
            jTextFieldStepSize.setText(settingsBean.stepSize.getValue());
        }
        return jTextFieldStepSize;
    }

    /**
     * JCheckBox.
     * @return jCheckBoxSymDisplace.
     */
    private JCheckBox getJCheckBoxSymDisplace() {
        if (jCheckBoxSymDisplace == null) {
            jCheckBoxSymDisplace = new JCheckBox();
            jCheckBoxSymDisplace.setText(" Yes ");
            // The initial tick comes from the bean's symDisplace item, and the listener below
            // writes each click back.
            jCheckBoxSymDisplace.setSelected(settingsBean.symDisplace.isChecked());
            jCheckBoxSymDisplace.setFont(new Font("Dialog", Font.PLAIN, 12));
            jCheckBoxSymDisplace.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    settingsBean.symDisplace.setChecked(jCheckBoxSymDisplace.isSelected());
                }
            });
        }
        return jCheckBoxSymDisplace;
    }
    
    /**
     * JButton.
     * @return jButtonMemory.
     */
    private JButton getJButtonMemory() {
        if (jButtonMemory == null) {
            jButtonMemory = new JButton();
            jButtonMemory.setText("Edit...");
            // The component name set here allows the button to be found through getName.
            jButtonMemory.setName("jButtonMemory");
            jButtonMemory.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonMemory.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The memory sub-dialog works on the shared bean and blocks the application's
                    // other windows while it is open.
                    ADFBANDCalcSizeDialog memoryRelated = new ADFBANDCalcSizeDialog(settingsBean);
                    memoryRelated.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    memoryRelated.setVisible(true);
                }
            });
        }
        return jButtonMemory;
    }

    /**
     * JPanel.
     * @return jPanelModel.
     */
    private JPanel getJPanelModel() {
        if (jPanelModel == null) {
            jPanelModel = new JPanel();
            jPanelModel.setLayout(new FlowLayout());
            // The Model panel is 360x260 and stacks the method panel above the accuracy panel with
            // a FlowLayout.
            jPanelModel.setPreferredSize(new Dimension(360, 260));
            jPanelModel.setBorder(BorderFactory.createTitledBorder(null, "Model",
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12),
                    new Color(51, 51, 51)));
            // Adding jPanelAcc here moves it out of the General tab panel, where getJPanelAccuracy
            // added it just before.
            jPanelModel.add(getJPanelXc(), null);
            jPanelModel.add(getJPanelAcc(), null);
        }
        return jPanelModel;
    }

    /**
     * JCheckBox.
     * @return jCheckBoxUnrestricted.
     */
    private JCheckBox getJCheckBoxUnrestricted() {
        if (jCheckBoxUnrestricted == null) {
            jCheckBoxUnrestricted = new JCheckBox();
            jCheckBoxUnrestricted.setText(" Yes ");
            jCheckBoxUnrestricted.setFont(new Font("Dialog", Font.PLAIN, 12));
            // The initial tick comes from the bean's unrestricted item, and each click writes back
            // at once.
            jCheckBoxUnrestricted.setSelected(settingsBean.unrestricted.isChecked());
            jCheckBoxUnrestricted.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    settingsBean.unrestricted.setChecked(jCheckBoxUnrestricted.isSelected());
                }
            });
        }
        return jCheckBoxUnrestricted;
    }
     
    /**
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        // The work is queued on the Swing event thread, and the look and feel is set before any
        // component is created, so every component of the dialog uses it.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                setWindowsLookAndFeel();
                File settingsFile = new File(
                "D:/Project/DalveFen/SVN_2.0.0/DalveFen/src/data/ProcedureLibrary/Procedures/ADFBAND/ADFBAND.set");
                // The dialog opens only if the fixed settings path exists; otherwise a
                // CACheException is thrown from inside the queued task.
                if (settingsFile.exists()) {
                    ADFBANDSettingsDialog dialog = new ADFBANDSettingsDialog(settingsFile);
                    // Because the dialog is modal, setVisible(true) blocks here until the dialog
                    // is closed.
                    dialog.setVisible(true);
                    dialog.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            System.exit(0);
                        }
                    });
                } else {
                    throw new CACheException(settingsFile + " does not exist.");
                }
            }
        });
    }
    
    /**
     * This method initializes this.
     */
    private void initialize() {
        // setContentPane triggers the lazy build of the whole component tree. The title, the
        // 400x540 size and the top-left screen position (0, 0) are then applied.
        this.setContentPane(getJContentPane()); 
        this.setTitle("BAND Settings");
        this.setSize(new Dimension(400, 540));
        this.setLocation(new Point(0, 0));
    }

    /**
     * This method initializes jContentPane.
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new FlowLayout());
            jContentPane.setPreferredSize(new Dimension(10, 10));
            // The content pane is a FlowLayout, and the 380-wide tab pane and the 380-wide button
            // panel cannot share one row in the 400-wide dialog, so the buttons wrap below the
            // tabs.
            jContentPane.add(getJTabbedPane(), null);
            jContentPane.add(getJPanelButton(), null);
        }
        return jContentPane;
    }

    /**
     * get Restart File.
     * @return filechooser Restart File.
     */
    private File getRestartFile() {
        // A new chooser is created on each call, so it does not remember the folder used last
        // time.
        JFileChooser filechooser = new JFileChooser();
        FileFilter fileFilecher = new FileNameExtensionFilter("BAND Result Files (*.runkf)", "runkf");
        filechooser.addChoosableFileFilter(fileFilecher);
        // With the accept-all filter turned off, only the "runkf" extension filter is offered;
        // FileNameExtensionFilter matches the extension without regard to case and still lists
        // directories for navigation.
        filechooser.setAcceptAllFileFilterUsed(false);
        int selected = filechooser.showOpenDialog(this);
        // Only an approved choice returns a file; cancelling the chooser or closing it with an
        // error returns null.
        if (selected == JFileChooser.APPROVE_OPTION) {
            return filechooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * copy Restart File.
     * @throws Exception Exception.
     */
    private void copyRestartFile() throws Exception {
        // The destination is the folder that holds the settings file. copyFileToDirectory keeps
        // the file's name and replaces a file of the same name, so a chosen "run1.runkf" becomes
        // "run1.runkf" next to the settings file.
        File dir = settingsFile.getParentFile();
        FileUtils.copyFileToDirectory(restartFile, dir);
    }

    /**
     * delete Restart File.
     * @throws Exception Exception.
     */
    private void deleteRestartFile() throws Exception {
        File dir = settingsFile.getParentFile();
        // Every file in the settings folder is checked; a file matches when its lowercased name
        // ends with ".runkf".
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Lowercasing first means "Old.RUNKF" is deleted too, while every other file in the
            // folder is left alone.
            if (files[i].getName().toLowerCase().endsWith(".runkf")) {
                files[i].delete();
            }
        }
    }

    /**
     * Setup Windows Look And Feel.
     */
    private static void setWindowsLookAndFeel() {
        try {
            // The Windows look and feel is loaded by class name, and any failure, such as the
            // class being unavailable, is rethrown as an unchecked RuntimeException.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Create tabs.
     * @return jtabbedpane.
     */
    protected JTabbedPane createTabs() {
        // This dialog builds its tabs through getJTabbedPane, and this override returns null.
        return null;
    }

    /**
     * write PID file.
     * @param sFile File.
     */
    private void writePidFile(String sFile) {
        BufferedWriter bw = null;
        try
        {
            // FileOutputStream truncates an existing file of that name. The text is encoded with
            // the platform default charset, and newLine uses the platform line separator.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sFile)));
            // Each of the 17 entries is a "# key:" prefix with no value, so the file holds a
            // template of empty fields.
            String[] sPidDate = { "# hostname: ", "# username:", "# jobscript: ", "# prolog: ", "# epilog:", 
                "# jobdir: ", "# fakejob: ", "# comparewithtarget:", "# runcmd:", "# options:", 
                "# killcmd:", "# jobstatuscmd:", "# sysstatuscmd:", "# pidfile:", "# label:", "# logfile:",
                "# status:"};
            
            // Each key is written on its own line, in array order, giving 17 lines in total.
            for(int i = 0; i < sPidDate.length; i++)
            {
                bw.write(sPidDate[i]);
                bw.newLine();
            } 
        }
        catch (Exception e)
        {          
        }
        finally
        {
            // The writer is closed in finally, so the file is released even when a write fails.
            // Errors while writing or closing are caught without being rethrown, so the OK handler
            // goes on to dispose the dialog either way.
            if(bw != null)
            {
                try
                {
                    bw.close();
                }
                catch(Exception e)
                {              
                }
            }
        }
    }
}

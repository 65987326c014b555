/*
 * Shows a small window for editing four convergence settings held in an ADFBANDSettingsBean: a
 * trust radius, a dynamic trust radius flag, a maximum count of GDIIS vectors and the first GDIIS
 * iteration. The constructor stores the bean and then builds the UI through lazily created
 * getters, each of which seeds its control from the bean. Edits stay in the controls until OK,
 * which copies the non-empty text fields and the checkbox back into the bean and closes the
 * window. Cancel closes the window without writing anything.
 */
package com.dalvefen.plugin.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This dialog is designed for User Convergence Details of ADF/ BAND properties setup.
 * It has several controls and buttons.
 */
class ADFBANDConvDetailsDialog extends JDialog {

    private static Logger m_log = LogManager.getLogger(ADFBANDConvDetailsDialog.class);

    private static final long serialVersionUID = 1L;
    private JPanel jContentPane = null;
    private JPanel jPanelConvDetails = null;
    private JLabel jLabelTrustradius = null;
    private JTextField jTextFieldTrustRadius = null;
    private JLabel jLabelTrustRadiusUnit = null;
    private JLabel jLabelDynamicTrustRadius = null;
    private JCheckBox jCheckBoxDynamicTrustRadius = null;
    private JLabel jLabelMaxGDIISvec = null;
    private JTextField jTextFieldMaxGDIISvec = null;
    private JLabel jLabelFirstIterGDIIS = null;
    private JTextField jTextFieldFirstIterGDIIS = null;
    private JPanel jPanelButtonConvDetails = null;
    private JButton jButtonOKConvDetails = null;
    private JButton jButtonCancelConvDetails = null;

    /**
     * Shared with the caller and read while the controls are built, so it must be assigned before
     * initialize() runs; the dialog writes back into it only when OK succeeds.
     */
    private ADFBANDSettingsBean settingsBean;



    /**
     * The assignment must come before initialize(), because the field getters dereference
     * settingsBean when they first create their controls.
     */
    ADFBANDConvDetailsDialog(ADFBANDSettingsBean settingsBean) throws HeadlessException {
        super();
        this.settingsBean = settingsBean;
        initialize();
    }

    /**
     * The content pane, and with it every control, is created here in one pass, so the button
     * handlers can read the control fields directly.
     */
    private void initialize() {
        this.setSize(350, 210);
        this.setContentPane(getJContentPane());
        this.setTitle("Convergence Details");
    }

    private JPanel getJContentPane() {
        if(jContentPane == null) {
            jContentPane = new JPanel();
            // At the 350-pixel dialog width, the two 330-pixel panels cannot sit side by side, so
            // FlowLayout wraps the button panel below the settings panel.
            jContentPane.setLayout(new FlowLayout());
            jContentPane.setPreferredSize(new Dimension(675, 120));
            jContentPane.add(getJPanelConvDetails(), null);
            jContentPane.add(getJPanelButtonConvDetails(), null);
        }
        return jContentPane;
    }

    /**
     * Lays out a label column (gridx 0) and an input column (gridx 1) over rows 0 to 3, with equal
     * 5-pixel side insets and a 2-pixel bottom gap on every cell.
     */
    private JPanel getJPanelConvDetails() {
        if(jPanelConvDetails == null) {
            GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.fill = GridBagConstraints.BOTH;
            gridBagConstraints18.gridy = 3;
            gridBagConstraints18.weightx = 1.0;
            gridBagConstraints18.anchor = GridBagConstraints.WEST;
            gridBagConstraints18.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints18.gridx = 1;
            GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
            gridBagConstraints17.gridx = 0;
            gridBagConstraints17.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints17.anchor = GridBagConstraints.WEST;
            gridBagConstraints17.gridy = 3;
            jLabelFirstIterGDIIS = new JLabel();
            jLabelFirstIterGDIIS.setText("First GDIIS iteration :  ");
            jLabelFirstIterGDIIS.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
            gridBagConstraints16.fill = GridBagConstraints.BOTH;
            gridBagConstraints16.gridy = 2;
            gridBagConstraints16.weightx = 1.0;
            gridBagConstraints16.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints16.anchor = GridBagConstraints.WEST;
            gridBagConstraints16.gridx = 1;
            GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
            gridBagConstraints15.gridx = 0;
            gridBagConstraints15.anchor = GridBagConstraints.WEST;
            gridBagConstraints15.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints15.gridy = 2;
            jLabelMaxGDIISvec = new JLabel();
            jLabelMaxGDIISvec.setText("Max. nr. of GDIIS vectors : ");
            jLabelMaxGDIISvec.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 1;
            gridBagConstraints4.anchor = GridBagConstraints.WEST;
            gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints4.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints4.gridy = 1;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.anchor = GridBagConstraints.WEST;
            gridBagConstraints3.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints3.gridy = 1;
            jLabelDynamicTrustRadius = new JLabel();
            jLabelDynamicTrustRadius.setText("Dynamic trust radius : ");
            jLabelDynamicTrustRadius.setFont(new Font("Dialog", Font.PLAIN, 12));
            // gridx and gridy keep their RELATIVE defaults, so GridBagLayout places the unit label
            // right after the previously added component, the trust radius field at (1,0), which
            // puts it at (2,0); changing the add order below would move it.
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.anchor = GridBagConstraints.WEST;
            gridBagConstraints2.insets = new Insets(0, 5, 2, 5);
            jLabelTrustRadiusUnit = new JLabel();
            jLabelTrustRadiusUnit.setText("angstrom");
            jLabelTrustRadiusUnit.setFont(new Font("Dialog", Font.PLAIN, 12));
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints1.gridx = 1;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.gridy = 0;
            jLabelTrustradius = new JLabel();
            jLabelTrustradius.setText("Trust radius : ");
            jLabelTrustradius.setFont(new Font("Dialog", Font.PLAIN, 12));
            jPanelConvDetails = new JPanel();
            jPanelConvDetails.setLayout(new GridBagLayout());
            jPanelConvDetails.setPreferredSize(new Dimension(330, 120));
            // Each add pairs a component with its constraints object, so the grid position comes
            // from the constraints and not from the order here, except for the RELATIVE unit
            // label.
            jPanelConvDetails.add(jLabelTrustradius, gridBagConstraints);
            jPanelConvDetails.add(getJTextFieldTrustRadius(), gridBagConstraints1);
            jPanelConvDetails.add(jLabelTrustRadiusUnit, gridBagConstraints2);
            jPanelConvDetails.add(jLabelDynamicTrustRadius, gridBagConstraints3);
            jPanelConvDetails.add(getJCheckBoxDynamicTrustRadius(), gridBagConstraints4);
            jPanelConvDetails.add(jLabelMaxGDIISvec, gridBagConstraints15);
            jPanelConvDetails.add(getJTextFieldMaxGDIISvec(), gridBagConstraints16);
            jPanelConvDetails.add(jLabelFirstIterGDIIS, gridBagConstraints17);
            jPanelConvDetails.add(getJTextFieldFirstIterGDIIS(), gridBagConstraints18);
        }
        return jPanelConvDetails;
    }

    /**
     * Created once, then returned on later calls; the initial text is the bean's current trust
     * radius value.
     */
    private JTextField getJTextFieldTrustRadius() {
        if(jTextFieldTrustRadius == null) {
            jTextFieldTrustRadius = new JTextField();
            jTextFieldTrustRadius.setText(settingsBean.trustRadius.getValue());
            // The column count sets this field's preferred width, which widens column 1; the GDIIS
            // fields use fill BOTH and stretch to the same width.
            jTextFieldTrustRadius.setColumns(32);
        }
        return jTextFieldTrustRadius;
    }

    /**
     * Starts selected when the bean's dynamic trust radius flag is checked, so reopening the
     * dialog shows the stored state.
     */
    private JCheckBox getJCheckBoxDynamicTrustRadius() {
        if(jCheckBoxDynamicTrustRadius == null) {
            jCheckBoxDynamicTrustRadius = new JCheckBox();
            jCheckBoxDynamicTrustRadius.setSelected(settingsBean.dynamTrustRadius.isChecked());
            jCheckBoxDynamicTrustRadius.setText(" Yes ");
            jCheckBoxDynamicTrustRadius.setFont(new Font("Dialog", Font.PLAIN, 12));
        }
        return jCheckBoxDynamicTrustRadius;
    }

    /**
     * Seeded from the bean like the other fields; no input filter is set, so any text can be typed
     * and is only checked when OK writes it back.
     */
    private JTextField getJTextFieldMaxGDIISvec() {
        if(jTextFieldMaxGDIISvec == null) {
            jTextFieldMaxGDIISvec = new JTextField();
            jTextFieldMaxGDIISvec.setText(settingsBean.maxNrOfGDIISVectors.getValue());
        }
        return jTextFieldMaxGDIISvec;
    }

    private JTextField getJTextFieldFirstIterGDIIS() {
        if(jTextFieldFirstIterGDIIS == null) {
            jTextFieldFirstIterGDIIS = new JTextField();
            jTextFieldFirstIterGDIIS.setText(settingsBean.firstGDIISIteration.getValue());
        }
        return jTextFieldFirstIterGDIIS;
    }

    /**
     * Right alignment pushes the buttons to the panel's right edge; Cancel is added first, so it
     * appears to the left of OK.
     */
    private JPanel getJPanelButtonConvDetails() {
        if(jPanelButtonConvDetails == null) {
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            jPanelButtonConvDetails = new JPanel();
            jPanelButtonConvDetails.setLayout(flowLayout);
            jPanelButtonConvDetails.setPreferredSize(new Dimension(330, 40));
            jPanelButtonConvDetails.add(getJButtonCancelConvDetails(), null);
            jPanelButtonConvDetails.add(getJButtonOKConvDetails(), null);
        }
        return jPanelButtonConvDetails;
    }

    /**
     * The handler reads the control fields directly, which works because initialize() has already
     * created all of them before the button can be clicked.
     */
    private JButton getJButtonOKConvDetails() {
        if(jButtonOKConvDetails == null) {
            jButtonOKConvDetails = new JButton();
            jButtonOKConvDetails.setText("OK");
            jButtonOKConvDetails.setPreferredSize(new Dimension(73, 26));
            jButtonOKConvDetails.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonOKConvDetails.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // An empty field is skipped, so the bean keeps its old value, but the
                        // length is tested before trimming: "   " passes the test and is stored as
                        // "", while " 0.2 " is stored as "0.2".
                        if(0 < jTextFieldTrustRadius.getText().length()) {
                            // The fields are written in order: trust radius, then max GDIIS
                            // vectors, then first iteration. If a later setValue throws, the
                            // earlier values are already in the bean and the rest are not.
                            settingsBean.trustRadius.setValue(jTextFieldTrustRadius.getText().trim());
                        }
                        if(0 < jTextFieldMaxGDIISvec.getText().length()) {
                            settingsBean.maxNrOfGDIISVectors.setValue(jTextFieldMaxGDIISvec.getText().trim());
                        }
                        if(0 < jTextFieldFirstIterGDIIS.getText().length()) {
                            settingsBean.firstGDIISIteration.setValue(jTextFieldFirstIterGDIIS.getText().trim());
                        }
                        // The flag is always written, even when every text field was left empty.
                        settingsBean.dynamTrustRadius.setChecked(jCheckBoxDynamicTrustRadius.isSelected());
                        // The dialog is disposed only after all the writes succeed; any exception
                        // jumps past this line, so the dialog stays open for the user to correct
                        // the input.
                        ADFBANDConvDetailsDialog.this.dispose();
                    } catch(NumberFormatException ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(ADFBANDConvDetailsDialog.this, ex, "Data validation",
                                                      JOptionPane.ERROR_MESSAGE);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(ADFBANDConvDetailsDialog.this, ex, "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return jButtonOKConvDetails;
    }

    /**
     * Built before the OK button because getJPanelButtonConvDetails() asks for Cancel first.
     */
    private JButton getJButtonCancelConvDetails() {
        if(jButtonCancelConvDetails == null) {
            jButtonCancelConvDetails = new JButton();
            jButtonCancelConvDetails.setText("Cancel");
            jButtonCancelConvDetails.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonCancelConvDetails.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Closes without touching the bean, so any text typed since opening is
                    // discarded; opening a new dialog reseeds from the stored values.
                    ADFBANDConvDetailsDialog.this.dispose();
                }
            });
        }
        return jButtonCancelConvDetails;
    }

}

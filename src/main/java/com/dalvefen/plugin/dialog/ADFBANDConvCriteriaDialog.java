/*
 * Shows a modal-capable form for editing three convergence values held on a shared settings bean:
 * gradient, energy and step. Each text field is seeded from the bean when it is first built, and
 * OK writes the trimmed, non-empty entries back through the bean's setValue calls. The widgets are
 * created lazily: initialize pulls the content pane, which pulls the two panels, which pull the
 * fields and buttons, and each getter caches its widget in a field. An Edit button opens a
 * separate details dialog on the same bean.
 */
package com.dalvefen.plugin.dialog;

import java.awt.Dialog;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ADFBANDConvCriteriaDialog extends JDialog
{
    private static Logger m_log = LogManager.getLogger(ADFBANDConvCriteriaDialog.class);

    private static final long serialVersionUID = 1L;

    /**
     * Holds the two panels in a FlowLayout; both are 380 wide, and 5 + 380 + 5 + 380 + 5 = 775 is
     * more than the 400-pixel dialog width, so the button panel wraps onto a second row under the
     * criteria panel.
     */
    private JPanel           jContentPane                = null;
    
    private JPanel           jPanelConvCriteria          = null;
    private JLabel           jLabelGradConv              = null;
    private JTextField       jTextFieldlGradConv         = null;
    private JLabel           jLabellGradConvUnit         = null;
    private JLabel           jLabelEnergyConv            = null;
    private JTextField       jTextFieldEnergyConv        = null;
    private JLabel           jLabelEnergyConvUnit              = null;
    private JLabel          jLabelStepConv             = null;
    private JTextField          jTextFieldStepConv            = null;
    private JLabel           jLabelStepConvUnit                = null;
    private JLabel          jLabelConvDetails           = null;
    private JButton          jButtonConvDetails          = null;

    private JPanel           jPanelButtonConvCriteria    = null;
    private JButton          jButtonOkConvCriteria       = null;
    private JButton          jButtonCancelConvCriteria   = null;
    /**
     * Shared with the details dialog and written by OK; it must be non-null before initialize
     * runs, because the field getters dereference it during construction.
     */
    private ADFBANDSettingsBean settingsBean = null;

    /**
     * The JDialog superclass constructor throws HeadlessException when no display is available, so
     * callers in headless runs must expect it.
     */
    ADFBANDConvCriteriaDialog(ADFBANDSettingsBean settingsBean) throws HeadlessException
    {
        this.settingsBean = settingsBean;
        initialize();
    }

    /**
     * Building the content pane here creates every widget, so all three fields are filled from the
     * bean before the dialog is shown.
     */
    private void initialize()
    {
        this.setSize(400, 210);
        this.setContentPane(getJContentPane());
        this.setTitle("Convergence Criteria");
    }

    /**
     * Adds the criteria panel before the button panel, and FlowLayout keeps that order, so the
     * buttons end up below the fields.
     */
    private JPanel getJContentPane()
    {
        if (jContentPane == null)
        {
            jContentPane = new JPanel();
            FlowLayout flowLayout = new FlowLayout();
            jContentPane.setLayout(flowLayout);
            jContentPane.setPreferredSize(new Dimension(0, 0));
            jContentPane.add(getJPanelConvCriteria(), null);
            jContentPane.add(getJPanelButtonConvCriteria(), null);
        }
        return jContentPane;
    }

    /**
     * Lays out a four-row grid: column 0 holds the captions, column 1 the text fields and column 2
     * the unit labels, while row 3 holds the details caption and the Edit button.
     */
    private JPanel getJPanelConvCriteria()
    {
        if (jPanelConvCriteria == null)
        {
            // The Edit button sits in column 1 with fill NONE and anchor WEST, so it keeps its
            // 73x26 preferred size at the left of the field column instead of stretching to the
            // field width.
            GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.gridx = 1;
            gridBagConstraints13.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints13.fill = GridBagConstraints.NONE;
            gridBagConstraints13.anchor = GridBagConstraints.WEST;
            gridBagConstraints13.gridy = 3;
            
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.gridx = 0;
            gridBagConstraints11.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints11.gridy = 3;
            jLabelConvDetails = new JLabel();
            jLabelConvDetails.setText("Convergence Details : ");
            jLabelConvDetails.setFont(new Font("Dialog", Font.PLAIN, 12));

            GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
            gridBagConstraints10.gridx = 2;
            gridBagConstraints10.anchor = GridBagConstraints.WEST;
            gridBagConstraints10.insets = new Insets(0, 5, 0, 5);
            gridBagConstraints10.gridy = 2;
            jLabelStepConvUnit = new JLabel();
            jLabelStepConvUnit.setText("hartree");
            jLabelStepConvUnit.setFont(new Font("Dialog", Font.PLAIN, 12));

            // The text fields in rows 0 to 2 are the only cells with weightx 1.0, so any extra
            // width in the 380-pixel panel goes to them rather than to the captions or units.
            GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.fill = GridBagConstraints.BOTH;
            gridBagConstraints9.gridy = 2;
            gridBagConstraints9.weightx = 1.0;
            gridBagConstraints9.anchor = GridBagConstraints.WEST;
            gridBagConstraints9.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints9.gridx = 1;

            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            gridBagConstraints8.gridx = 0;
            gridBagConstraints8.anchor = GridBagConstraints.WEST;
            gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints8.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints8.gridy = 2;
            jLabelStepConv = new JLabel();
            jLabelStepConv.setText("Step convergence : ");
            jLabelStepConv.setFont(new Font("Dialog", Font.PLAIN, 12));

            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.gridx = 2;
            gridBagConstraints7.anchor = GridBagConstraints.WEST;
            gridBagConstraints7.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints7.gridy = 1;
            jLabelEnergyConvUnit = new JLabel();
            jLabelEnergyConvUnit.setText("hartree");
            jLabelEnergyConvUnit.setFont(new Font("Dialog", Font.PLAIN, 12));

            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.fill = GridBagConstraints.BOTH;
            gridBagConstraints6.gridy = 1;
            gridBagConstraints6.weightx = 1.0;
            gridBagConstraints6.anchor = GridBagConstraints.WEST;
            gridBagConstraints6.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints6.gridx = 1;

            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.gridx = 0;
            gridBagConstraints5.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints5.anchor = GridBagConstraints.WEST;
            gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints5.gridy = 1;
            jLabelEnergyConv = new JLabel();
            jLabelEnergyConv.setText("Energy convergence : ");
            jLabelEnergyConv.setFont(new Font("Dialog", Font.PLAIN, 12));

            // Unlike the other unit labels, this one sets no anchor, so it uses
            // GridBagConstraints' default CENTER within its cell.
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 2;
            gridBagConstraints4.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints4.gridy = 0;
            jLabellGradConvUnit = new JLabel();
            jLabellGradConvUnit.setText("hartree / angstrom");
            jLabellGradConvUnit.setFont(new Font("Dialog", Font.PLAIN, 12));

            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints1.gridx = 1;

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.insets = new Insets(0, 5, 2, 5);
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridy = 0;
            jLabelGradConv = new JLabel();
            jLabelGradConv.setText("Gradient convergence : ");
            jLabelGradConv.setFont(new Font("Dialog", Font.PLAIN, 12));

            // The constraint objects are created per cell, so each add call takes its own position
            // and insets; changing one constraint does not shift the other widgets.
            jPanelConvCriteria = new JPanel();
            jPanelConvCriteria.setLayout(new GridBagLayout());
            jPanelConvCriteria.setPreferredSize(new Dimension(380, 120));
            jPanelConvCriteria.add(jLabelGradConv, gridBagConstraints);
            jPanelConvCriteria.add(getJTextFieldlGradConv(), gridBagConstraints1);
            jPanelConvCriteria.add(jLabellGradConvUnit, gridBagConstraints4);
            jPanelConvCriteria.add(jLabelEnergyConv, gridBagConstraints5);
            jPanelConvCriteria.add(getJTextFieldEnergyConv(), gridBagConstraints6);
            jPanelConvCriteria.add(jLabelEnergyConvUnit, gridBagConstraints7);
            jPanelConvCriteria.add(jLabelStepConv, gridBagConstraints8);
            jPanelConvCriteria.add(getJTextFieldStepConv(), gridBagConstraints9);
            jPanelConvCriteria.add(jLabelStepConvUnit, gridBagConstraints10);
            jPanelConvCriteria.add(jLabelConvDetails, gridBagConstraints11);
            jPanelConvCriteria.add(getJButtonConvDetails(), gridBagConstraints13);
        }
        return jPanelConvCriteria;
    }

    /**
     * Returns the cached field after the first call, so the bean value is read only once, when the
     * panel is built, and later edits to the bean are not reflected in the field.
     */
    private JTextField getJTextFieldlGradConv()
    {
        if (jTextFieldlGradConv == null)
        {
            jTextFieldlGradConv = new JTextField();
            // Whatever getValue returns is shown as is; the user edits this text and OK sends it
            // back to the same bean field.
            jTextFieldlGradConv.setText(settingsBean.gradientConvergence.getValue());
        }
        return jTextFieldlGradConv;
    }

    private JTextField getJTextFieldEnergyConv()
    {
        if (jTextFieldEnergyConv == null)
        {
            jTextFieldEnergyConv = new JTextField();
            jTextFieldEnergyConv.setText(settingsBean.energyConvergence.getValue());
        }
        return jTextFieldEnergyConv;
    }

    private JTextField getJTextFieldStepConv()
    {
        if (jTextFieldStepConv == null)
        {
            jTextFieldStepConv = new JTextField();
            jTextFieldStepConv.setText(settingsBean.stepConvergence.getValue());
        }
        return jTextFieldStepConv;
    }

    /**
     * Each click builds a new details dialog rather than reusing one, so that dialog always starts
     * from the bean's current state.
     */
    private JButton getJButtonConvDetails()
    {
        if (jButtonConvDetails == null)
        {
            jButtonConvDetails = new JButton();
            jButtonConvDetails.setText("Edit...");
            jButtonConvDetails.setPreferredSize(new Dimension(73, 26));
            jButtonConvDetails.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonConvDetails.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ADFBANDConvDetailsDialog convDetailsClass = new ADFBANDConvDetailsDialog(settingsBean);
                    // APPLICATION_MODAL blocks input to every window of the application while the
                    // details dialog is open, so this form cannot be changed or confirmed at the
                    // same time.
                    convDetailsClass.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    // For a modal dialog, setVisible(true) does not return until that dialog is
                    // hidden or disposed.
                    convDetailsClass.setVisible(true);
                }
            });
        }
        return jButtonConvDetails;
    }

    /**
     * Cancel is added before OK, so with right alignment the row reads Cancel then OK at the right
     * edge, with 5-pixel gaps.
     */
    private JPanel getJPanelButtonConvCriteria()
    {
        if (jPanelButtonConvCriteria == null)
        {
            FlowLayout flowLayout1 = new FlowLayout();
            flowLayout1.setAlignment(FlowLayout.RIGHT);
            flowLayout1.setHgap(5);
            flowLayout1.setVgap(5);
            jPanelButtonConvCriteria = new JPanel();
            jPanelButtonConvCriteria.setLayout(flowLayout1);
            jPanelButtonConvCriteria.setPreferredSize(new Dimension(380, 40));
            jPanelButtonConvCriteria.add(getJButtonCancelConvCriteria(), null);
            jPanelButtonConvCriteria.add(getJButtonOkConvCriteria(), null);
        }
        return jPanelButtonConvCriteria;
    }

    /**
     * OK is the only path that writes this dialog's fields into the bean, and it closes the dialog
     * only when all three writes finish without an exception.
     */
    private JButton getJButtonOkConvCriteria()
    {
        if (jButtonOkConvCriteria == null)
        {
            jButtonOkConvCriteria = new JButton();
            jButtonOkConvCriteria.setText("OK");
            jButtonOkConvCriteria.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonOkConvCriteria.setPreferredSize(new Dimension(73, 26));
            jButtonOkConvCriteria.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        // The length test runs on the untrimmed text, so an empty field leaves the
                        // bean value unchanged, while a field holding only spaces passes the test
                        // and is stored as an empty string after trimming.
                        if (0 < jTextFieldlGradConv.getText().length())
                        {
                            // The writes run in order gradient, energy, step; if a later setValue
                            // throws, the earlier values are already stored on the bean and the
                            // dialog stays open with the message shown.
                            settingsBean.gradientConvergence.setValue(jTextFieldlGradConv.getText().trim());
                        }
                        if (0 < jTextFieldEnergyConv.getText().length())
                        {
                            settingsBean.energyConvergence.setValue(jTextFieldEnergyConv.getText().trim());
                        }
                        if (0 < jTextFieldStepConv.getText().length())
                        {
                            settingsBean.stepConvergence.setValue(jTextFieldStepConv.getText().trim());
                        }
                        // Reached only when no setValue threw, so a rejected value keeps the form
                        // open for correction.
                        dispose();
                    }
                    catch (NumberFormatException ex)
                    {
                        // NumberFormatException must be caught before Exception, since Java
                        // rejects a catch for a subclass placed after one for its superclass; this
                        // branch shows the exception under the title "Data validation".
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(ADFBANDConvCriteriaDialog.this, ex, "Data validation", JOptionPane.ERROR_MESSAGE);
                    }
                    catch (Exception ex)
                    {
                        // Any other exception from the writes is printed and shown under the
                        // generic "Error" title, and the dialog also stays open.
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(ADFBANDConvCriteriaDialog.this, ex, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
        return jButtonOkConvCriteria;
    }

    /**
     * Cancel sets no preferred size, unlike OK, so its width follows its text and font.
     */
    private JButton getJButtonCancelConvCriteria()
    {
        if (jButtonCancelConvCriteria == null)
        {
            jButtonCancelConvCriteria = new JButton();
            jButtonCancelConvCriteria.setText("Cancel");
            jButtonCancelConvCriteria.setFont(new Font("Dialog", Font.PLAIN, 12));
            jButtonCancelConvCriteria.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Closes the dialog without reading the text fields, so none of this form's
                    // edits reach the bean.
                    dispose();
                }
            });
        }
        return jButtonCancelConvCriteria;
    }
}

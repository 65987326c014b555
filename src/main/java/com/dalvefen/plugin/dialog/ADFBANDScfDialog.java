/*
 * A Swing dialog that edits the SCF settings held in an ADFBANDSettingsBean: the convergence
 * criterion, mixing, the maximum number of cycles, and an Edit button that opens a DIIS details
 * dialog on the same bean. The constructor stores the bean and then builds the whole component
 * tree through a chain of lazy getters: initialize, then the content pane, then each panel, then
 * its fields and buttons. Each text field is filled from the bean when it is created. OK copies
 * non-empty field text back into the bean and closes the dialog, while Cancel closes it without
 * touching the bean.
 */
package com.dalvefen.plugin.dialog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
class ADFBANDScfDialog extends JDialog
{
	// Constants
	private static Logger m_log = LogManager.getLogger(ADFBANDScfDialog.class);
	private static final long serialVersionUID = 1L;
	
	// GUI Components
	private JPanel jContentPane = null;
	private JPanel jPanelConv = null;
	private JPanel jPanelConvAids = null;
	
	private JPanel jPanelDiisDetails = null;
	private JPanel jPanelButtonDiisDetails = null;
	
	private JLabel jLabelConvCriterion = null;
	private JTextField jTextFieldConvCriterion = null;
	private JLabel jLabelMixing = null;
	private JLabel jLabelMaxNumCycle = null;
	private JTextField jTextFieldMixing = null;
	private JTextField jTextFieldMaxNumCycle = null;

	private JLabel jLabelDiisSetails = null;
	private JButton jButton = null;
	private JButton jButtonOkScf = null;
	private JButton jButtonCancelScf = null;
	/**
	 * The bean is shared with the caller and with the DIIS details dialog. This class reads it
	 * when the text fields are built and writes it only in the OK handler.
	 */
	private ADFBANDSettingsBean settingsBean;

	/**
	 * The bean must be assigned before initialize runs, because the text field getters read it
	 * while the UI is built. A null bean therefore fails with a NullPointerException during
	 * construction. JDialog's constructor throws HeadlessException when no display is available.
	 */
	ADFBANDScfDialog(ADFBANDSettingsBean settingsBean) throws HeadlessException
	{
		this.settingsBean = settingsBean;
		initialize();
	}
	
	/**
	 * This method initializes this
	 * 
	 */
	private void initialize()
	{
		// The fixed 300 px width and the 280 px preferred width of every panel mean the content
		// pane's FlowLayout cannot place two panels side by side. Each panel therefore gets its
		// own row.
		this.setSize(300, 300);
		this.setContentPane(getJContentPane());
		this.setTitle("SCF");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane()
	{
		// Built once and reused on later calls. The order of the add calls sets the top-to-bottom
		// order of the four panels.
		if(jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(getJPanelConv(),null);
			jContentPane.add(getJPanelConvAids(),null);
			jContentPane.add(getJPanelDiisDetails(),null);
			jContentPane.add(getJPanelButtonDiisDetails(),null);
			
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelConv	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelConv()
	{
		if(jPanelConv == null)
		{
			// The text field sits in column 1 with weightx 1 and fill BOTH, so it takes all spare
			// width. The label in column 0 keeps its natural size, and both have 5 px insets on
			// the left and right.
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints.gridx = 1;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.insets = new Insets(0, 5, 0, 5);
			gridBagConstraints2.gridy = 0;
			jLabelConvCriterion = new JLabel();
			jLabelConvCriterion.setText("Criterion : ");
			jLabelConvCriterion.setFont(new Font("Dialog", Font.PLAIN, 12));
			jPanelConv = new JPanel();
			jPanelConv.setLayout(new GridBagLayout());
			jPanelConv.setPreferredSize(new Dimension(280, 60));
			jPanelConv.setBorder(BorderFactory.createTitledBorder(null, "Convergence", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12), new Color(51, 51, 51)));
			jPanelConv.add(jLabelConvCriterion, gridBagConstraints2);
			jPanelConv.add(getJTextFieldConvCriterion(), gridBagConstraints);
		}
		return jPanelConv;
	}

	/**
	 * This method initializes jPanelConvAids	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelConvAids()
	{
		if(jPanelConvAids == null)
		{
			// Mixing uses grid row 0 and the cycle count uses row 2. No component uses row 1, so
			// GridBagLayout gives it no height and the two rows sit next to each other. Labels go
			// in column 0, anchored west; fields go in column 1 and stretch.
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.gridy = 2;
			gridBagConstraints3.weightx = 1.0;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints3.gridx = 1;
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.fill = GridBagConstraints.BOTH;
			gridBagConstraints21.gridy = 0;
			gridBagConstraints21.weightx = 1.0;
			gridBagConstraints21.anchor = GridBagConstraints.WEST;
			gridBagConstraints21.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints21.gridx = 1;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints11.gridy = 2;
			jLabelMaxNumCycle = new JLabel();
			jLabelMaxNumCycle.setText("Maximum number of cycles : ");
			jLabelMaxNumCycle.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints1.gridy = 0;
			jLabelMixing = new JLabel();
			jLabelMixing.setText("Mixing (% new vector included) :  ");
			jLabelMixing.setFont(new Font("Dialog", Font.PLAIN, 12));
			jPanelConvAids = new JPanel();
			jPanelConvAids.setLayout(new GridBagLayout());
			jPanelConvAids.setPreferredSize(new Dimension(280, 80));
			jPanelConvAids.setBorder(BorderFactory.createTitledBorder(null, "Convergence aids", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12), new Color(51, 51, 51)));
			jPanelConvAids.add(jLabelMixing, gridBagConstraints1);
			jPanelConvAids.add(jLabelMaxNumCycle, gridBagConstraints11);
			jPanelConvAids.add(getJTextFieldMixing(), gridBagConstraints21);
			jPanelConvAids.add(getJTextFieldMaxNumCycle(), gridBagConstraints3);
			
		}
		return jPanelConvAids;
	}

	/**
	 * This method initializes jPanelDiisDetails	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelDiisDetails()
	{
		if(jPanelDiisDetails == null)
		{
			// The wide insets, 65 px to the right of the label and 60 px to the left of the
			// button, push the Edit button toward the right side of the 280 px panel.
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 1;
			gridBagConstraints5.insets = new Insets(0, 60, 0, 5);
			gridBagConstraints5.gridy = 0;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			gridBagConstraints4.insets = new Insets(0, 5, 0, 65);
			gridBagConstraints4.gridy = 0;
			jLabelDiisSetails = new JLabel();
			jLabelDiisSetails.setText("DIIS details : ");
			jLabelDiisSetails.setFont(new Font("Dialog", Font.PLAIN, 12));
			jPanelDiisDetails = new JPanel();
			jPanelDiisDetails.setLayout(new GridBagLayout());
			jPanelDiisDetails.setPreferredSize(new Dimension(280, 50));
			jPanelDiisDetails.add(jLabelDiisSetails, gridBagConstraints4);
			jPanelDiisDetails.add(getJButton(), gridBagConstraints5);
		}
		return jPanelDiisDetails;
	}

	/**
	 * This method initializes jPanelButtonDiisDetails	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelButtonDiisDetails()
	{
		if(jPanelButtonDiisDetails == null)
		{
			// This panel uses a right-aligned FlowLayout, which does not read GridBagConstraints.
			// Placement follows add order, so Cancel comes first and OK follows it at the right
			// edge.
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 2;
			gridBagConstraints7.gridy = 0;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 1;
			gridBagConstraints6.insets = new Insets(0, 0, 0, 5);
			gridBagConstraints6.gridy = 0;
			jPanelButtonDiisDetails = new JPanel();
			jPanelButtonDiisDetails.setLayout(flowLayout);
			jPanelButtonDiisDetails.setPreferredSize(new Dimension(280, 50));
			jPanelButtonDiisDetails.add(getJButtonCancelScf(), gridBagConstraints7);
			jPanelButtonDiisDetails.add(getJButtonOkScf(), gridBagConstraints6);
		}
		return jPanelButtonDiisDetails;
	}

	/**
	 * This method initializes jTextFieldConvCriterion	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	
	private JTextField getJTextFieldConvCriterion()
	{
		if(jTextFieldConvCriterion == null)
		{
			jTextFieldConvCriterion = new JTextField();
			// The field is filled from the bean's current criterion, so reopening the dialog shows
			// the last value saved by OK.
			jTextFieldConvCriterion.setText(settingsBean.criterion);
		}
		return jTextFieldConvCriterion;
	}

	/**
	 * This method initializes jTextFieldMixing	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldMixing()
	{
		if(jTextFieldMixing == null)
		{
			jTextFieldMixing = new JTextField();
			// Shows the current mixing value from the bean. OK writes it back through setValue.
			jTextFieldMixing.setText(settingsBean.mixing.getValue());
		}
		return jTextFieldMixing;
	}

	/**
	 * This method initializes jTextFieldMaxNumCycle	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldMaxNumCycle()
	{
		if(jTextFieldMaxNumCycle == null)
		{
			jTextFieldMaxNumCycle = new JTextField();
			// Shows the current maximum SCF cycle count from the bean, written back by OK in the
			// same way.
			jTextFieldMaxNumCycle.setText(settingsBean.maxSCFCycles.getValue());
		}
		return jTextFieldMaxNumCycle;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton()
	{
		if(jButton == null)
		{
			jButton = new JButton();
			jButton.setText("Edit...");
			jButton.setFont(new Font("Dialog", Font.PLAIN, 12));
			// Each click creates a new DIIS details dialog on the same bean. It is set to
			// application modal before it is shown, so setVisible blocks this handler and input to
			// the application's other windows until it closes.
			jButton.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					ADFBANDDiisDetailsDialog diisDetails = new ADFBANDDiisDetailsDialog(settingsBean);
					diisDetails.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					diisDetails.setVisible(true);
				}
			});
		}
		return jButton;
	}

	/**
	 * This method initializes jButtonOkScf	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonOkScf()
	{
		if(jButtonOkScf == null)
		{
			jButtonOkScf = new JButton();
			jButtonOkScf.setText("OK");
			jButtonOkScf.setPreferredSize(new Dimension(73, 26));
			jButtonOkScf.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonOkScf.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					// Each field is written only when its raw text is non-empty, so an empty field
					// leaves the bean's value as it was. The length test runs before trimming. For
					// example, a field holding two spaces has length 2, passes the test, and
					// stores the empty string "" after trim. Writes happen in order: criterion,
					// then mixing, then cycles. If setValue for mixing throws, the criterion is
					// already stored, the cycle count is not, and dispose is skipped, so the
					// dialog stays open for correction.
					try
					{
						if(0 < jTextFieldConvCriterion.getText().length())
							settingsBean.criterion = jTextFieldConvCriterion.getText().trim();
						
						if(0 < jTextFieldMixing.getText().length())
							settingsBean.mixing.setValue(jTextFieldMixing.getText().trim());
						
						if(0 < jTextFieldMaxNumCycle.getText().length())
							settingsBean.maxSCFCycles.setValue(jTextFieldMaxNumCycle.getText().trim());
						
						// Reached only when all three writes finished without an exception, so the
						// dialog closes only after a complete save.
						dispose();
					}
					catch(NumberFormatException ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDScfDialog.this,ex,"Data validation",JOptionPane.ERROR_MESSAGE);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDScfDialog.this,ex,"Error",JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return jButtonOkScf;
	}

	/**
	 * This method initializes jButtonCancelScf	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonCancelScf()
	{
		if(jButtonCancelScf == null)
		{
			jButtonCancelScf = new JButton();
			jButtonCancelScf.setText("Cancel");
			jButtonCancelScf.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonCancelScf.addActionListener(new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					// Closes the dialog and discards whatever was typed in the three fields. Only
					// the OK handler copies field text into the bean.
					dispose();
				}
			});
		}
		return jButtonCancelScf;
	}
}

/*
 * Shows a Swing dialog for editing the response settings held in an ADFBANDSettingsBean. The
 * constructor keeps the bean and builds the component tree through lazily created getters, and
 * each text field or check box copies its starting value from the bean when it is created.
 * Pressing OK writes the trimmed non-empty texts and both check box states back into the same bean
 * object, then disposes the dialog. Cancel disposes the dialog without writing anything. If a
 * setter throws, the dialog stays open and shows the exception in a message box.
 */
package com.dalvefen.plugin.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;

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
 * Has package-private access, so only code in this package can create it, and it must run with a
 * display because JDialog throws HeadlessException otherwise.
 */
class ADFBANDResponseDialog extends JDialog 
{
    
        private static Logger m_log = LogManager.getLogger(ADFBANDResponseDialog.class);

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelResponse = null;
	private JPanel jPanelButtonResponse = null;
	private JLabel jLabelNumFreq = null;
	private JTextField jTextFieldNumFreq = null;
	private JLabel jLabelStartFreq = null;
	private JTextField jTextFieldStartFreq = null;
	private JLabel jLabelEndFreq = null;
	private JTextField jTextFieldEndFreq = null;
	private JLabel jLabelFirstConvCriterion = null;
	private JTextField jTextFieldFirstConvCriterion = null;
	private JLabel jLabelSecondConvCriterion = null;
	private JTextField jTextFieldSecondConvCriterion = null;
	private JLabel jLabelEnergyBandTolerance = null;
	private JTextField jTextFieldEnergyBandTolerance = null;
	private JLabel jLabelIncludeRelativEffect = null;
	private JCheckBox jCheckBoxIncludeRelativEffect = null;
	private JLabel jLabelProntyxc = null;
	private JCheckBox jCheckBoxProntyxc = null;
	private JButton jButtonOKResp = null;
	private JButton jButtonCancelResp = null;

	/**
	 * The caller's bean itself, not a copy: the OK handler changes it in place, so the caller sees
	 * the new values after the dialog closes without any return value.
	 */
	private ADFBANDSettingsBean settingsBean;

	/**
	 * Constructor for JDialog Response
	 * 
	 */
	ADFBANDResponseDialog(final ADFBANDSettingsBean settingsBean) throws HeadlessException 
	{        
            // Must be assigned before initialize(), because the field getters called during layout
            // read settingsBean; swapping the two lines would throw a NullPointerException while
            // building the UI.
            this.settingsBean = settingsBean;
            initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() 
	{
		// setSize fixes the shown size at 300x290, while the 300x300 preferred size only takes
		// effect if a caller later packs the dialog.
		this.setSize(300, 290);
		this.setPreferredSize(new Dimension(300,300));
		// The first call to getJContentPane builds the whole component tree, including every field
		// seeded from the bean.
		this.setContentPane(getJContentPane());
		this.setTitle("Response");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() 
	{
		// The null check builds the panel only once, so later calls return the same instance
		// instead of adding duplicate children.
		if (jContentPane == null) 
		{
			jContentPane = new JPanel();
			// Both child panels are 280 wide, and 280 + 280 plus gaps is more than the 300 width,
			// so FlowLayout wraps them: the input grid is on top and the buttons are below.
			jContentPane.setLayout(new FlowLayout());
			jContentPane.setPreferredSize(new Dimension(300,300));
			jContentPane.add(getJPanelResponse(), null);
			jContentPane.add(getJPanelButtonResponse(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelResponse
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelResponse() 
	{

		if (jPanelResponse == null) 
		{
			// Constraints are created from the last row (gridy 7) upward, but each sets gridx and
			// gridy explicitly, so the order of the add calls below does not decide placement.
			// Labels sit in column 1 and inputs in column 4. Columns 0, 2 and 3 hold no component,
			// so GridBagLayout gives them zero width.
			GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
			gridBagConstraints24.gridx = 4;
			gridBagConstraints24.anchor = GridBagConstraints.WEST;
			gridBagConstraints24.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints24.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints24.gridy = 7;
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.gridx = 1;
			gridBagConstraints22.anchor = GridBagConstraints.WEST;
			gridBagConstraints22.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints22.gridy = 7;
			jLabelProntyxc = new JLabel();
			jLabelProntyxc.setText("Pront yxc-tensor : ");
			jLabelProntyxc.setFont(new Font("Dialog", Font.PLAIN, 12));
			jLabelProntyxc.setToolTipText("");
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			gridBagConstraints19.gridx = 4;
			gridBagConstraints19.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints19.gridy = 6;
			GridBagConstraints gridBagConstraints19A = new GridBagConstraints();
			gridBagConstraints19A.gridx = 1;
			gridBagConstraints19A.anchor = GridBagConstraints.WEST;
			gridBagConstraints19A.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints19A.gridy = 6;
			jLabelIncludeRelativEffect = new JLabel();
			jLabelIncludeRelativEffect.setText("Include relativistic effects : ");
			jLabelIncludeRelativEffect.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
			// weightx 1.0 on the text field cells makes column 4 take all extra horizontal space,
			// so the inputs stretch and the labels keep their natural width.
			gridBagConstraints18.fill = GridBagConstraints.BOTH;
			gridBagConstraints18.gridy = 5;
			gridBagConstraints18.weightx = 1.0;
			gridBagConstraints18.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints18.anchor = GridBagConstraints.WEST;
			gridBagConstraints18.gridx = 4;
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 1;
			gridBagConstraints17.anchor = GridBagConstraints.WEST;
			gridBagConstraints17.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints17.gridy = 5;
			jLabelEnergyBandTolerance = new JLabel();
			jLabelEnergyBandTolerance.setText("Energy band tolerance :  ");
			jLabelEnergyBandTolerance.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints17a = new GridBagConstraints();
			gridBagConstraints17a.fill = GridBagConstraints.BOTH;
			gridBagConstraints17a.gridy = 4;
			gridBagConstraints17a.weightx = 1.0;
			gridBagConstraints17a.anchor = GridBagConstraints.WEST;
			gridBagConstraints17a.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints17a.gridx = 4;
			GridBagConstraints gridBagConstraints17b = new GridBagConstraints();
			gridBagConstraints17b.gridx = 1;
			gridBagConstraints17b.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints17b.gridy = 4;
			jLabelSecondConvCriterion = new JLabel();
			jLabelSecondConvCriterion.setText("Second convergence criterion : ");
			jLabelSecondConvCriterion.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints17c = new GridBagConstraints();
			gridBagConstraints17c.fill = GridBagConstraints.BOTH;
			gridBagConstraints17c.gridy = 3;
			gridBagConstraints17c.weightx = 1.0;
			gridBagConstraints17c.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints17c.anchor = GridBagConstraints.WEST;
			gridBagConstraints17c.gridx = 4;
			GridBagConstraints gridBagConstraints17d = new GridBagConstraints();
			gridBagConstraints17d.gridx = 1;
			gridBagConstraints17d.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints17d.anchor = GridBagConstraints.WEST;
			gridBagConstraints17d.gridy = 3;
			jLabelFirstConvCriterion = new JLabel();
			jLabelFirstConvCriterion.setText("First convergence criterion : ");
			jLabelFirstConvCriterion.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
			gridBagConstraints16.fill = GridBagConstraints.BOTH;
			gridBagConstraints16.gridy = 2;
			gridBagConstraints16.weightx = 1.0;
			gridBagConstraints16.anchor = GridBagConstraints.WEST;
			gridBagConstraints16.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints16.gridx = 4;
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridx = 1;
			gridBagConstraints15.anchor = GridBagConstraints.WEST;
			gridBagConstraints15.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints15.gridy = 2;
			jLabelEndFreq = new JLabel();
			jLabelEndFreq.setText("End frequency : ");
			jLabelEndFreq.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.fill = GridBagConstraints.BOTH;
			gridBagConstraints14.gridy = 1;
			gridBagConstraints14.weightx = 1.0;
			gridBagConstraints14.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints14.anchor = GridBagConstraints.WEST;
			gridBagConstraints14.gridx = 4;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 1;
			gridBagConstraints13.anchor = GridBagConstraints.WEST;
			gridBagConstraints13.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints13.gridy = 1;
			jLabelStartFreq = new JLabel();
			jLabelStartFreq.setText("Starting frequency : ");
			jLabelStartFreq.setFont( new Font("Dialog", Font.PLAIN, 12) );
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.fill = GridBagConstraints.BOTH;
			gridBagConstraints12.gridy = 0;
			gridBagConstraints12.weightx = 1.0;
			gridBagConstraints12.anchor = GridBagConstraints.WEST;
			gridBagConstraints12.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints12.gridx = 4;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.insets = new Insets(0, 5, 2, 5);
			gridBagConstraints11.gridy = 0;
			jLabelNumFreq = new JLabel();
			jLabelNumFreq.setText("Number of frequencies : ");
			jLabelNumFreq.setFont(new Font("Dialog", Font.PLAIN, 12));
			// Eight label/input rows, gridy 0 to 7, share a preferred area of 280x200, so each row
			// gets about 25 pixels of height.
			jPanelResponse = new JPanel();
			jPanelResponse.setLayout(new GridBagLayout()); 
			jPanelResponse.setPreferredSize(new Dimension(280,200));
			// Each label is added with its own row's constraints, and its input next to it, so
			// label and value line up on one grid row.
			jPanelResponse.add(jLabelNumFreq, gridBagConstraints11);
			// Calling the field getter here creates the field and seeds it from the bean while the
			// panel is being built.
			jPanelResponse.add(getJTextFieldNumFreq(), gridBagConstraints12);
			jPanelResponse.add(jLabelStartFreq, gridBagConstraints13);
			jPanelResponse.add(getJTextFieldStartFreq(), gridBagConstraints14);
			jPanelResponse.add(jLabelEndFreq, gridBagConstraints15);
			jPanelResponse.add(getJTextFieldEndFreq(), gridBagConstraints16);
			jPanelResponse.add(jLabelFirstConvCriterion, gridBagConstraints17d);
			jPanelResponse.add(getJTextFieldFirstConvCriterion(), gridBagConstraints17c);
			jPanelResponse.add(jLabelSecondConvCriterion, gridBagConstraints17b);
			jPanelResponse.add(getJTextFieldSecondConvCriterion(), gridBagConstraints17a);
			jPanelResponse.add(jLabelEnergyBandTolerance, gridBagConstraints17);
			jPanelResponse.add(getJTextFieldEnergyBandTolerance(), gridBagConstraints18);
			jPanelResponse.add(jLabelIncludeRelativEffect, gridBagConstraints19A);
			jPanelResponse.add(getJCheckBoxIncludeRelativEffect(), gridBagConstraints19);
			jPanelResponse.add(jLabelProntyxc, gridBagConstraints22);
			jPanelResponse.add(getJCheckBoxProntyxc(), gridBagConstraints24);
		}
		return jPanelResponse;
	}

	/**
	 * This method initializes jPanelButtonResponse
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelButtonResponse() 
	{
		if (jPanelButtonResponse == null) 
		{
			// RIGHT alignment together with adding Cancel before OK puts OK at the far right edge
			// of the button row.
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 1;
			GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
			gridBagConstraints20.gridx = 0;
			gridBagConstraints20.gridy = 0;
			jPanelButtonResponse = new JPanel();
			jPanelButtonResponse.setLayout(flowLayout);
			jPanelButtonResponse.setPreferredSize(new Dimension(280,40));
			jPanelButtonResponse.add(getJButtonCancelResp(), null);
			jPanelButtonResponse.add(getJButtonOKResp(), null);
		}
		return jPanelButtonResponse;
	}

	/**
	 * This method initializes jTextFieldNumFreq	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldNumFreq() 
	{
		if (jTextFieldNumFreq == null) 
		{
			jTextFieldNumFreq = new JTextField();
			// Seeded once, when the field is created, so a dialog shows the bean's values as they
			// were at construction and does not follow later bean changes.
			jTextFieldNumFreq.setText(settingsBean.numberOfFrequencies.getValue());
		}
		return jTextFieldNumFreq;
	}

	/**
	 * This method initializes jTextFieldStartFreq	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldStartFreq() 
	{
		if (jTextFieldStartFreq == null) 
		{
			jTextFieldStartFreq = new JTextField();
			// Like the other text fields, this is filled from the bean's stored string, and the OK
			// handler writes the edited text back to the same bean property.
			jTextFieldStartFreq.setText(settingsBean.startingFrequency.getValue());
		}
		return jTextFieldStartFreq;
	}

	/**
	 * This method initializes jTextFieldEndFreq	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldEndFreq() 
	{
		if (jTextFieldEndFreq == null) 
		{
			jTextFieldEndFreq = new JTextField();
			jTextFieldEndFreq.setText(settingsBean.endFrequency.getValue());
		}
		return jTextFieldEndFreq;
	}

	/**
	 * This method initializes jTextFieldFirstConvCriterion	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldFirstConvCriterion() 
	{
		if (jTextFieldFirstConvCriterion == null) 
		{
			jTextFieldFirstConvCriterion = new JTextField();
			jTextFieldFirstConvCriterion.setText(settingsBean.firstConvergenceCriterion.getValue());
		}
		return jTextFieldFirstConvCriterion;
	}

	/**
	 * This method initializes jTextFieldSecondConvCriterion	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldSecondConvCriterion() 
	{
		if (jTextFieldSecondConvCriterion == null) 
		{
			jTextFieldSecondConvCriterion = new JTextField();
			jTextFieldSecondConvCriterion.setText(settingsBean.secondConvergenceCriterion.getValue());
		}
		return jTextFieldSecondConvCriterion;
	}

	/**
	 * This method initializes jTextFieldEnergyBandTolerance	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldEnergyBandTolerance() 
	{
		if (jTextFieldEnergyBandTolerance == null) 
		{
			jTextFieldEnergyBandTolerance = new JTextField();
			jTextFieldEnergyBandTolerance.setText(settingsBean.energyBandTolerance.getValue());
		}
		return jTextFieldEnergyBandTolerance;
	}

	/**
	 * This method initializes jCheckBoxIncludeRelativEffect	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBoxIncludeRelativEffect() 
	{
		if (jCheckBoxIncludeRelativEffect == null) 
		{
			jCheckBoxIncludeRelativEffect = new JCheckBox();
			// A check box starts from the bean's flag. Unlike the text fields, OK always writes it
			// back, even when it was left unchanged.
			jCheckBoxIncludeRelativEffect.setSelected(settingsBean.includeRelativisticEffects.isChecked());
			jCheckBoxIncludeRelativEffect.setText(" Yes ");
			jCheckBoxIncludeRelativEffect.setFont(new Font("Dialog", Font.PLAIN, 12));
		}
		return jCheckBoxIncludeRelativEffect;
	}

	/**
	 * This method initializes jCheckBoxProntyxc	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBoxProntyxc() 
	{
		if (jCheckBoxProntyxc == null) 
		{
			jCheckBoxProntyxc = new JCheckBox();
			// The label text and the bean property have different spellings, but this check box
			// reads and writes the bean's printYXCTensor flag.
			jCheckBoxProntyxc.setSelected(settingsBean.printYXCTensor.isChecked());
			jCheckBoxProntyxc.setText(" Yes ");
			jCheckBoxProntyxc.setFont(new Font("Dialog", Font.PLAIN, 12));
		}
		return jCheckBoxProntyxc;
	}

	/**
	 * This method initializes jButtonOKResp	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonOKResp() 
	{
		if (jButtonOKResp == null) 
		{
			jButtonOKResp = new JButton();
			jButtonOKResp.setText("OK");
			jButtonOKResp.setPreferredSize(new Dimension(76, 26));
			jButtonOKResp.setFont( new Font("Dialog", Font.PLAIN, 12));
			// The listener is added only once, inside the lazy creation branch, so one click runs
			// the handler once.
			jButtonOKResp.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent e) 
				{
				    // Assignments happen in field order. If one setValue throws, the assignments
				    // before it stay in the bean, and the later ones and the dispose call are
				    // skipped. The length check tests the untrimmed text, so a field holding only
				    // spaces, such as "  ", passes it and stores "" after trim().
				    try {
				        // empty fields leave the stored setting unchanged
				        if (0 < jTextFieldNumFreq.getText().length())
				          settingsBean.numberOfFrequencies.setValue(jTextFieldNumFreq.getText().trim());
				        
				        if (0 < jTextFieldStartFreq.getText().length())
				          settingsBean.startingFrequency.setValue(jTextFieldStartFreq.getText().trim());
				        
				        if (0 < jTextFieldEndFreq.getText().length())
				          settingsBean.endFrequency.setValue(jTextFieldEndFreq.getText().trim());
				        
				        if (0 < jTextFieldFirstConvCriterion.getText().length())
				          settingsBean.firstConvergenceCriterion.setValue(jTextFieldFirstConvCriterion.getText().trim());
				        
				        if (0 < jTextFieldSecondConvCriterion.getText().length())
				          settingsBean.secondConvergenceCriterion.setValue(jTextFieldSecondConvCriterion.getText().trim());
				        
				        if (0 < jTextFieldEnergyBandTolerance.getText().length())
				          settingsBean.energyBandTolerance.setValue(jTextFieldEnergyBandTolerance.getText().trim());
				       
				// Both flags are written only after every text field assignment above has finished
				// without throwing.
				settingsBean.printYXCTensor.setChecked(jCheckBoxProntyxc.isSelected());
				settingsBean.includeRelativisticEffects.setChecked(jCheckBoxIncludeRelativEffect.isSelected());

				// Dispose runs only on full success, which keeps the dialog open while any error
				// message is showing.
				ADFBANDResponseDialog.this.dispose();
				        } catch (NumberFormatException ex) {
                          // This catch has to come before the general Exception catch because
                          // NumberFormatException is a subclass, and Java rejects an unreachable
                          // catch clause. It handles a setValue that rejects text which does not
                          // parse as a number.
                          ex.printStackTrace();
                          // The message box shows the exception's toString text under the title
                          // "Data validation", and the user can then correct the field and press
                          // OK again.
                          JOptionPane.showMessageDialog(ADFBANDResponseDialog.this, ex, "Data validation", JOptionPane.ERROR_MESSAGE);
				        } catch (Exception ex) {
                          // Any other exception takes the same path: it is printed to standard
                          // error and shown with the title "Error", and the dialog stays open.
                          ex.printStackTrace();
                          JOptionPane.showMessageDialog(ADFBANDResponseDialog.this, ex, "Error", JOptionPane.ERROR_MESSAGE);
				        }
				}
			});
		}
		return jButtonOKResp;
	}

	/**
	 * This method initializes jButtonCancelResp	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonCancelResp() 
	{
		// Created lazily like the OK button. getJPanelButtonResponse adds it first, which puts it
		// to the left of OK.
		if (jButtonCancelResp == null) 
		{
			jButtonCancelResp = new JButton();
			jButtonCancelResp.setText("Cancel");
			jButtonCancelResp.setFont( new Font("Dialog", Font.PLAIN, 12));
			jButtonCancelResp.addActionListener(new java.awt.event.ActionListener() 
			{
				public void actionPerformed(java.awt.event.ActionEvent e) 
				{
					// Closes the dialog without touching the bean, so text and check box edits are
					// discarded. The window's own close button also leaves the bean unchanged,
					// because JDialog hides on close by default and no listener writes values
					// back.
					ADFBANDResponseDialog.this.dispose();
				}
			});
		}
		return jButtonCancelResp;
	}

}

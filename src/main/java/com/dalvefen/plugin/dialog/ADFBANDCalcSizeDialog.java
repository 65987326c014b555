/*
 * Lets the user edit three string settings held directly in fields of the settings bean: vector
 * length, number of k-points at once and the basis function cut-off for linear scaling. Each text
 * field starts with the bean's current value. OK copies every non-empty field, trimmed, back into
 * the bean and disposes the dialog; when a field is empty, the bean keeps its old value for that
 * setting. Components are created lazily by their getters and cached in fields. initialize
 * assembles them once, from the constructor, into three stacked panels: a two-row label and field
 * grid, a titled cut-off panel and a button row.
 */
package com.dalvefen.plugin.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

class ADFBANDCalcSizeDialog extends JDialog {
	private static Logger m_log = LogManager.getLogger(ADFBANDCalcSizeDialog.class);
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelMemoryRelated = null;
	private JPanel jPanelMemoryButton = null;
	private JLabel jLabelVecLength = null;
	private JLabel jLabelNumKpoint = null;
	private JTextField jTextFieldVecLength = null;
	private JTextField jTextFieldNumKpoint = null;
	private JPanel jPanelBasisFunc = null;
	private JLabel jLabelBasisFunc = null;
	private JTextField jTextFieldBasisFunc = null;
	private JButton jButtonOk = null;
	private JButton jButtonCancel = null;
	
	/**
	 * Read when the text fields are built and written when OK is pressed; the dialog works on its
	 * fields vecLength, numberOfKpointAt and basisFunctions directly.
	 */
	private ADFBANDSettingsBean settingsBean;
	
	/**
	 * Creates the dialog for editing the memory related settings
	 */
	ADFBANDCalcSizeDialog(ADFBANDSettingsBean settingsBean) {
		super();
		
		// Must be assigned before initialize, because the text field getters read the bean's
		// values while the content pane is built.
		this.settingsBean = settingsBean;
		
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		// The three panels ask for heights of 90, 50 and 50 inside this 400x245 window.
		this.setSize(400, 245);
		this.setContentPane(getJContentPane());
		this.setTitle("Memory Related");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			jContentPane = new JPanel();
			// Each panel is 380 wide, so two of them plus FlowLayout gaps cannot share a row in a
			// 400 pixel window; each wraps onto its own row, giving a vertical stack in add order.
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(getJPanelMemoryRelated(), null);
			jContentPane.add(getJPanelBasisFunc(), null);
			jContentPane.add(getJPanelMemoryButton(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelMemoryRelated	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelMemoryRelated()
	{
		if(jPanelMemoryRelated == null) {
			// Labels go in column 0 anchored west and the text fields in column 1, where fill BOTH
			// with weightx 1.0 gives the fields all extra width. Row 0 holds the vector length
			// pair and row 1 the k-point pair.
			GridBagConstraints gridBagConstraint4 = new GridBagConstraints();
			gridBagConstraint4.fill = GridBagConstraints.BOTH;
			gridBagConstraint4.gridy = 1;
			gridBagConstraint4.weightx = 1.0;
			gridBagConstraint4.insets = new Insets(0, 5, 2, 5);
			gridBagConstraint4.gridx = 1;
			GridBagConstraints gridBagConstraint3 = new GridBagConstraints();
			gridBagConstraint3.fill = GridBagConstraints.BOTH;
			gridBagConstraint3.gridy = 0;
			gridBagConstraint3.weightx = 1.0;
			gridBagConstraint3.insets = new Insets(0, 5, 2, 5);
			gridBagConstraint3.gridx = 1;
			GridBagConstraints gridBagConstraint2 = new GridBagConstraints();
			gridBagConstraint2.gridx = 0;
			gridBagConstraint2.insets = new Insets(0, 5, 2, 5);
			gridBagConstraint2.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraint2.gridy = 1;
			jLabelNumKpoint = new JLabel();
			jLabelNumKpoint.setText("Number of K-points at once : ");
			jLabelNumKpoint.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraint1 = new GridBagConstraints();
			gridBagConstraint1.gridx = 0;
			gridBagConstraint1.insets = new Insets(0, 5, 2, 5);
			gridBagConstraint1.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraint1.gridy = 0;
			jLabelVecLength = new JLabel();
			jLabelVecLength.setText("Vectorlength (blocksize) : ");
			// The same 152x16 preferred size is given to jLabelBasisFunc, so both label columns
			// request equal width.
			jLabelVecLength.setPreferredSize(new Dimension(152,16));
			jLabelVecLength.setFont(new Font("Dialog", Font.PLAIN, 12));
			jPanelMemoryRelated = new JPanel();
			jPanelMemoryRelated.setLayout(new GridBagLayout());
			jPanelMemoryRelated.setPreferredSize(new Dimension(380,90));
			jPanelMemoryRelated.add(jLabelVecLength, gridBagConstraint1); // adding to panel
			jPanelMemoryRelated.add(jLabelNumKpoint, gridBagConstraint2); // adding to panel
			jPanelMemoryRelated.add(getJTextFieldVecLength(), gridBagConstraint3); // adding to panel
			jPanelMemoryRelated.add(getJTextFieldNumKpoint(), gridBagConstraint4); // adding to panel
		}
		return jPanelMemoryRelated;
	}

	/**
	 * This method initializes jPanelMemoryButton	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelMemoryButton()
	{
		if(jPanelMemoryButton == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
			jPanelMemoryButton = new JPanel();
			jPanelMemoryButton.setLayout(flowLayout);
			jPanelMemoryButton.setPreferredSize(new Dimension(380,50));
			// Cancel is added before OK so OK sits at the right end of the right-aligned row.
			jPanelMemoryButton.add(getJButtonCancel(), null); // adding to panel
			jPanelMemoryButton.add(getJButtonOk(), null); // adding to panel
		}
		return jPanelMemoryButton;
	}

	/**
	 * This method initializes jTextFieldVecLength	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldVecLength()
	{
		if(jTextFieldVecLength == null) {
			jTextFieldVecLength = new JTextField();
			// Shows the bean's current value; OK writes this field's text back only when it is
			// non-empty.
			jTextFieldVecLength.setText(settingsBean.vecLength);
		}
		return jTextFieldVecLength;
	}

	/**
	 * This method initializes jTextFieldNumKpoint	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldNumKpoint()
	{
		if(jTextFieldNumKpoint == null) {
			jTextFieldNumKpoint = new JTextField();
			jTextFieldNumKpoint.setText(settingsBean.numberOfKpointAt);
		}
		return jTextFieldNumKpoint;
	}

	/**
	 * This method initializes jPanelBasisFunc	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelBasisFunc()
	{
		if(jPanelBasisFunc == null) {
			GridBagConstraints gridBagConstraint12 = new GridBagConstraints();
			gridBagConstraint12.fill = GridBagConstraints.BOTH;
			gridBagConstraint12.gridy = 0;
			gridBagConstraint12.weightx = 1.0;
			gridBagConstraint12.insets = new Insets(0, 5, 2, 5);
			gridBagConstraint12.anchor = java.awt.GridBagConstraints.WEST;
			gridBagConstraint12.gridx = 1;
			GridBagConstraints gridBagConstraint11 = new GridBagConstraints();
			gridBagConstraint11.gridx = 0;
			gridBagConstraint11.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraint11.insets = new Insets(0, 5, 0, 5);
			gridBagConstraint11.gridy = 0;
			jLabelBasisFunc = new JLabel();
			jLabelBasisFunc.setText("Basis functions : ");
			jLabelBasisFunc.setPreferredSize(new Dimension(152,16));
			jLabelBasisFunc.setFont(new Font("Dialog", Font.PLAIN, 12));
			jPanelBasisFunc = new JPanel();
			jPanelBasisFunc.setLayout(new GridBagLayout());
			jPanelBasisFunc.setPreferredSize(new Dimension(380,50));
			// The titled border, drawn in a plain 12 point Dialog font with dark grey text, sets
			// the cut-off field apart from the memory fields above.
			jPanelBasisFunc.setBorder(BorderFactory.createTitledBorder(null, "Cut-off for Linear Scaling", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.PLAIN, 12), new Color(51, 51, 51)));
			jPanelBasisFunc.add(jLabelBasisFunc, gridBagConstraint11); // adding to panel
			jPanelBasisFunc.add(getJTextFieldBasisFunc(), gridBagConstraint12); // adding to panel
		}
		return jPanelBasisFunc;
	}

	/**
	 * This method initializes jTextFieldBasisFunc	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextFieldBasisFunc()
	{
		if(jTextFieldBasisFunc == null) {
			jTextFieldBasisFunc = new JTextField();
			// Thirty columns sets the field's preferred width, while fill BOTH and weightx 1.0 in
			// its constraints let it stretch across the remaining panel width.
			jTextFieldBasisFunc.setColumns(30);
			jTextFieldBasisFunc.setText(settingsBean.basisFunctions);
		}
		return jTextFieldBasisFunc;
	}

	/**
	 * This method initializes jButtonOk	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonOk()
	{
		if(jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText("OK");
			jButtonOk.setPreferredSize(new Dimension(73,26));
			jButtonOk.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonOk.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					try{
					// The emptiness test uses the untrimmed text, so a field holding only spaces
					// passes and stores an empty string: "  " becomes "", while " 128 " becomes
					// "128". A truly empty field keeps the earlier bean value.
					if( 0 < (jTextFieldVecLength.getText().length()) ) {
						settingsBean.vecLength = jTextFieldVecLength.getText().trim();
					}
					if( 0 < (jTextFieldNumKpoint.getText().length()) ) {
						settingsBean.numberOfKpointAt = jTextFieldNumKpoint.getText().trim();
					}
					if( 0 < (jTextFieldBasisFunc.getText().length()) ) {
						settingsBean.basisFunctions = jTextFieldBasisFunc.getText().trim();
					}
					// dispose comes after all three assignments, so if any step throws, the dialog
					// stays open.
					dispose();
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDCalcSizeDialog.this, nfe, "Data validation",
								JOptionPane.ERROR_MESSAGE);
					} catch( Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDCalcSizeDialog.this, ex, "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return jButtonOk;
	}

	/**
	 * This method initializes jButtonCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonCancel()
	{
		if(jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText("Cancel");
			jButtonCancel.setPreferredSize(new Dimension(73,26));
			jButtonCancel.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonCancel.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					dispose(); // This action simply disposes the dialog.
				}
			});
		}
		return jButtonCancel;
	}
}

/*
 * Lets the user edit the settings bean's extra keyword list as free text, one keyword per line.
 * When first built, the text area is filled from the list, with each keyword followed by a
 * newline. OK clears that same list object, refills it with the lines of the text and disposes the
 * dialog; Cancel disposes without touching it. Each component is created lazily by its getter and
 * cached in its field, and initialize assembles the tree once from the constructor.
 */
package com.dalvefen.plugin.dialog;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ADFBANDAccuracyDialog extends JDialog {
	private static Logger m_log = LogManager.getLogger(ADFBANDAccuracyDialog.class);
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JPanel jPanelEditor = null;
	private JPanel jPanelButton = null;
	private JButton jButtonOK = null;
	private JButton jButtonCancel = null;
	private JTextArea jTextAreaUserInput = null;
	private int iniCount = 0;
	private String sStr = null;
	private String[] sStrs = null;
	private StringTokenizer iniSt = null;
	
	/**
	 * Supplies the keyword list that is read when the text area is built and rewritten when OK is
	 * pressed.
	 */
	private ADFBANDSettingsBean settingsBean;
	
	/**
	 * Creates the dialog for editing the extra keywords of the given settings
	 */
	ADFBANDAccuracyDialog(ADFBANDSettingsBean settingsBean) throws HeadlessException {
		super();
		
		// Must be set before initialize, because building the text area reads the bean's keyword
		// list.
		this.settingsBean = settingsBean;
		
		initialize();
	}	

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300, 400);
		this.setContentPane(getJContentPane());
		this.setTitle("Input");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(java.awt.FlowLayout.CENTER);
			jContentPane = new JPanel();
			jContentPane.setLayout(flowLayout);
			jContentPane.add(getJPanelEditor(), null);
			jContentPane.add(getJPanelButton(), null);
			jContentPane.setPreferredSize(new Dimension(300,400));
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanelEditor	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelEditor() {
		if(jPanelEditor == null) {
			jPanelEditor = new JPanel();
			// With a null layout the text area is placed only by its own setBounds, which fills
			// this 280x310 panel.
			jPanelEditor.setLayout(null);
			jPanelEditor.setPreferredSize(new Dimension(280,310));
			jPanelEditor.setFont(new Font("Dialog", Font.PLAIN, 12));
			jPanelEditor.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			jPanelEditor.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			jPanelEditor.add(getJTextAreaUserInput(), null);
		}
		return jPanelEditor;
	}

	/**
	 * This method initializes jPanelButton	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelButton() {
		if(jPanelButton == null) {
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(java.awt.FlowLayout.RIGHT);
			jPanelButton = new JPanel();
			jPanelButton.setLayout(flowLayout1);
			jPanelButton.setPreferredSize(new Dimension(280,40));
			// Cancel is added first so that OK sits at the right end of the right-aligned row.
			jPanelButton.add(getJButtonCancel(), null);
			jPanelButton.add(getJButtonOK(), null);
		}
		return jPanelButton;
	}

	/**
	 * This method initializes jButtonOK	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonOK() {
		if(jButtonOK == null) {
			jButtonOK = new JButton();
			jButtonOK.setText("OK");
			jButtonOK.setPreferredSize(new Dimension(73,26));
			jButtonOK.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonOK.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					
					String text = jTextAreaUserInput.getText();
					// A limit of 0 drops trailing empty strings, so the newline appended after the
					// last keyword at prefill adds no blank entry: "A\nB\n" gives [A, B]. Blank
					// lines in the middle stay, so "A\n\nB" gives [A, , B], and an empty area
					// gives one empty string.
					String[] lines = text.split("\n", 0);
					
					int n = lines.length;
					
					ArrayList<String> extraKeywords = settingsBean.getExtraKeywords();
					// The list is cleared and refilled in place rather than replaced, so any
					// holder of this list object sees the new lines.
					extraKeywords.clear();
					for (int i=0; i<n; i++) {
						extraKeywords.add(lines[i]);
					}
					
					dispose();
				}
			});
		}
		return jButtonOK;
	}

	/**
	 * This method initializes jButtonCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonCancel() {
		if(jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText("Cancel");
			jButtonCancel.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonCancel.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					dispose();  // This action simply disposes the dialog.
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * This method initializes jTextAreaUserInput	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getJTextAreaUserInput()
	{
		if(jTextAreaUserInput == null) {
			jTextAreaUserInput = new JTextArea();
			jTextAreaUserInput.setBounds(new Rectangle(0,0,280,310));
			
			// For the list [A, B] the area starts as "A\nB\n".
			ArrayList<String> extraKeywords = settingsBean.getExtraKeywords();
			for (int i=0; i<extraKeywords.size(); i++) {
				jTextAreaUserInput.append(extraKeywords.get(i));
				jTextAreaUserInput.append("\n");
			}
		}
		return jTextAreaUserInput;
	}
}

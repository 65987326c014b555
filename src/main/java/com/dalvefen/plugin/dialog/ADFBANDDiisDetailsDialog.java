/*
 * Builds a modal-less dialog that edits five DIIS settings held in a shared ADFBANDSettingsBean.
 * The constructor builds the whole component tree once, through lazy getters, and each text field
 * is seeded from the bean's current value. OK copies every non-empty field back into the bean in a
 * fixed order and then closes the dialog. Cancel closes it without writing anything. The bean is
 * the only state shared with the caller, so edits become visible to other code only after OK
 * succeeds.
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ADFBANDDiisDetailsDialog extends JDialog {
	private static Logger m_log = LogManager.getLogger(ADFBANDDiisDetailsDialog.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each component field stays null until its getter first runs; the getter then builds and
	 * caches it, so repeated calls return the same instance and the tree is built only once.
	 */
	private JPanel jContentPane = null;

	private JPanel jPanelDiisDetails = null;

	private JPanel jPanelButtonDiisDetails = null;

	private JLabel jLabelSizeDiisSpace = null;

	private JTextField jTextFieldSizeDiisSpace = null;

	private JLabel jLabelNotStartDiis = null;

	private JTextField jTextFieldNotStartDiis = null;

	private JLabel jLabelReduceDiis = null;

	private JTextField jTextFieldReduceDiis = null;

	private JLabel jLabelNoDiis = null;

	private JTextField jTextFieldNoDiis = null;

	private JLabel jLabelBiasDiis = null;

	private JTextField jTextFieldBiasDiis = null;

	private JButton jButtonOkDiisDetails = null;

	private JButton jButtonCanceltDiisDetails = null;
	
	/**
	 * settings bean
	 */
	private ADFBANDSettingsBean settingsBean;

	
	/**
	 * constructor
	 * @param settingsBean settings bean to work with
	 * @throws HeadlessException
	 */
	ADFBANDDiisDetailsDialog(ADFBANDSettingsBean settingsBean) throws HeadlessException {
		super();
		// The bean must be assigned before initialize(), because building the tree calls the
		// text-field getters, which read the bean's values.
		this.settingsBean = settingsBean;
		initialize();
	}

	/**
	 * initialize dialog before display
	 */
	private void initialize() {
		// The detail panel is 320 wide and the button panel is 320 wide, and 320 + 320 is more
		// than the 340-pixel dialog, so the FlowLayout wraps them onto two rows: fields above,
		// buttons below.
		setSize(340, 240);
		setContentPane(getJContentPane());
		setTitle("DIIS details");
	}

	/**
	 * accessor method for the content pane
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			
			FlowLayout flowLayout = new FlowLayout();
			// Right alignment keeps the 320-wide rows pressed to the right edge of the 340-wide
			// content pane.
			flowLayout.setAlignment(FlowLayout.RIGHT);
			
			jContentPane = new JPanel();
			jContentPane.setLayout(flowLayout);
			jContentPane.add(getJPanelDiisDetails(), null);
			jContentPane.add(getJPanelButtonDiisDetails(), null);
		}
		return jContentPane;
	}

	/**
	 * init method for the Details panel
	 */
	private JPanel getJPanelDiisDetails() {
		// The grid has five rows, gridy 0 to 4: space size, start cycle, reduce, no DIIS and bias.
		// Each row puts a label in column 0 and a field in column 1. The constraints are declared
		// from the last row up, but only gridx and gridy decide placement.
		if (jPanelDiisDetails == null) {
			
			// Field cells get weightx 1.0 and fill BOTH, so all extra width goes to the text
			// fields. Labels have zero weight and keep their natural width.
			GridBagConstraints biasDiisFieldConstraints = new GridBagConstraints();
			biasDiisFieldConstraints.fill = GridBagConstraints.BOTH;
			biasDiisFieldConstraints.gridy = 4;
			biasDiisFieldConstraints.weightx = 1.0;
			biasDiisFieldConstraints.anchor = GridBagConstraints.WEST;
			biasDiisFieldConstraints.insets = new Insets(0, 5, 2, 5);
			biasDiisFieldConstraints.gridx = 1;
			
			// Label cells use no fill and anchor WEST, so the text stays left-aligned within
			// column 0. Their insets match the fields' insets, so each label and its field line up
			// on the same row.
			GridBagConstraints biasDiisLabelConstraints = new GridBagConstraints();
			biasDiisLabelConstraints.gridx = 0;
			biasDiisLabelConstraints.anchor = GridBagConstraints.WEST;
			biasDiisLabelConstraints.insets = new Insets(0, 5, 2, 5);
			biasDiisLabelConstraints.gridy = 4;
			jLabelBiasDiis = new JLabel();
			jLabelBiasDiis.setText("Bias DIIS towards latest vector with : ");
			jLabelBiasDiis.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			GridBagConstraints noDiisFieldConstraints = new GridBagConstraints();
			noDiisFieldConstraints.fill = GridBagConstraints.BOTH;
			noDiisFieldConstraints.gridy = 3;
			noDiisFieldConstraints.weightx = 1.0;
			noDiisFieldConstraints.anchor = GridBagConstraints.WEST;
			noDiisFieldConstraints.insets = new Insets(0, 5, 2, 5);
			noDiisFieldConstraints.gridx = 1;
			
			GridBagConstraints noDiisLabelConstraints = new GridBagConstraints();
			noDiisLabelConstraints.gridx = 0;
			noDiisLabelConstraints.anchor = GridBagConstraints.WEST;
			noDiisLabelConstraints.insets = new Insets(0, 5, 2, 5);
			noDiisLabelConstraints.gridy = 3;
			jLabelNoDiis = new JLabel();
			jLabelNoDiis.setText("No DIIS (but damping) when coefs > : ");
			jLabelNoDiis.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			GridBagConstraints reduceDiisFieldConstraints = new GridBagConstraints();
			reduceDiisFieldConstraints.fill = GridBagConstraints.BOTH;
			reduceDiisFieldConstraints.gridy = 2;
			reduceDiisFieldConstraints.weightx = 1.0;
			reduceDiisFieldConstraints.anchor = GridBagConstraints.WEST;
			reduceDiisFieldConstraints.insets = new Insets(0, 5, 2, 5);
			reduceDiisFieldConstraints.gridx = 1;
			
			GridBagConstraints reduceDiisLabelConstraints = new GridBagConstraints();
			reduceDiisLabelConstraints.gridx = 0;
			reduceDiisLabelConstraints.anchor = GridBagConstraints.WEST;
			reduceDiisLabelConstraints.insets = new Insets(0, 5, 2, 5);
			reduceDiisLabelConstraints.gridy = 2;
			jLabelReduceDiis = new JLabel();
			jLabelReduceDiis.setText("Reduce DIIS space when coefs > : ");
			jLabelReduceDiis.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			GridBagConstraints notStartDiisFieldConstraints = new GridBagConstraints();
			notStartDiisFieldConstraints.fill = GridBagConstraints.BOTH;
			notStartDiisFieldConstraints.gridy = 1;
			notStartDiisFieldConstraints.weightx = 1.0;
			notStartDiisFieldConstraints.anchor = GridBagConstraints.WEST;
			notStartDiisFieldConstraints.insets = new Insets(0, 5, 2, 5);
			notStartDiisFieldConstraints.gridx = 1;
			
			GridBagConstraints notStartDiisLabelConstraints = new GridBagConstraints();
			notStartDiisLabelConstraints.gridx = 0;
			notStartDiisLabelConstraints.anchor = GridBagConstraints.WEST;
			notStartDiisLabelConstraints.insets = new Insets(0, 5, 2, 5);
			notStartDiisLabelConstraints.gridy = 1;
			jLabelNotStartDiis = new JLabel();
			jLabelNotStartDiis.setText("Do not start DIIS before cycle : ");
			jLabelNotStartDiis.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			GridBagConstraints sizeDiisFieldConstraints = new GridBagConstraints();
			sizeDiisFieldConstraints.fill = GridBagConstraints.BOTH;
			sizeDiisFieldConstraints.gridy = 0;
			sizeDiisFieldConstraints.weightx = 1.0;
			sizeDiisFieldConstraints.anchor = GridBagConstraints.WEST;
			sizeDiisFieldConstraints.insets = new Insets(0, 5, 2, 5);
			sizeDiisFieldConstraints.gridx = 1;
			
			GridBagConstraints sizeDiisLabelConstraints = new GridBagConstraints();
			sizeDiisLabelConstraints.gridx = 0;
			sizeDiisLabelConstraints.anchor = GridBagConstraints.WEST;
			sizeDiisLabelConstraints.insets = new Insets(0, 5, 2, 5);
			sizeDiisLabelConstraints.gridy = 0;
			jLabelSizeDiisSpace = new JLabel();
			jLabelSizeDiisSpace.setText("Size of DIIS space : ");
			jLabelSizeDiisSpace.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			// The 150-pixel preferred height is what the content pane's FlowLayout honours; the
			// five rows are centred vertically inside it.
			jPanelDiisDetails = new JPanel();
			jPanelDiisDetails.setLayout(new GridBagLayout());
			jPanelDiisDetails.setPreferredSize(new Dimension(320, 150));
			jPanelDiisDetails.add(jLabelSizeDiisSpace, sizeDiisLabelConstraints);
			jPanelDiisDetails.add(getJTextFieldSizeDiisSpace(), sizeDiisFieldConstraints);
			jPanelDiisDetails.add(jLabelNotStartDiis, notStartDiisLabelConstraints);
			jPanelDiisDetails.add(getJTextFieldNotStartDiis(), notStartDiisFieldConstraints);
			jPanelDiisDetails.add(jLabelReduceDiis, reduceDiisLabelConstraints);
			jPanelDiisDetails.add(getJTextFieldReduceDiis(), reduceDiisFieldConstraints);
			jPanelDiisDetails.add(jLabelNoDiis, noDiisLabelConstraints);
			jPanelDiisDetails.add(getJTextFieldNoDiis(), noDiisFieldConstraints);
			jPanelDiisDetails.add(jLabelBiasDiis, biasDiisLabelConstraints);
			jPanelDiisDetails.add(getJTextFieldBiasDiis(), biasDiisFieldConstraints);

		}
		return jPanelDiisDetails;
	}

	/**
	 * init method for the button panel
	 */
	private JPanel getJPanelButtonDiisDetails() {
		// Cancel is added before OK, so with right alignment OK ends up as the rightmost button.
		if (jPanelButtonDiisDetails == null) {
			
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			
			jPanelButtonDiisDetails = new JPanel();
			jPanelButtonDiisDetails.setLayout(flowLayout);
			jPanelButtonDiisDetails.setPreferredSize(new Dimension(320, 40));
			jPanelButtonDiisDetails.add(getJButtonCanceltDiisDetails(), null);
			jPanelButtonDiisDetails.add(getJButtonOkDiisDetails(), null);

		}
		return jPanelButtonDiisDetails;
	}

	/**
	 * initializaton method for the DIIS details field : Size of DIIS space
	 */
	private JTextField getJTextFieldSizeDiisSpace() {
		if (jTextFieldSizeDiisSpace == null) {
			jTextFieldSizeDiisSpace = new JTextField();
			// The field is filled only once, when it is first built. A later change to the bean is
			// not shown while this dialog instance exists.
			jTextFieldSizeDiisSpace.setText(settingsBean.sizeOfDiisSpace.getValue());
		}
		return jTextFieldSizeDiisSpace;
	}

	/**
	 * initializaton method for the DIIS details field : start DIIS cycle
	 */
	private JTextField getJTextFieldNotStartDiis() {
		if (jTextFieldNotStartDiis == null) {
			jTextFieldNotStartDiis = new JTextField();
			jTextFieldNotStartDiis.setText(settingsBean.doNotStartDiis.getValue());
		}
		return jTextFieldNotStartDiis;
	}

	/**
	 * initializaton method for the DIIS details field : Reduce DIIS space when coefs >
	 */
	private JTextField getJTextFieldReduceDiis() {
		if (jTextFieldReduceDiis == null) {
			jTextFieldReduceDiis = new JTextField();
			jTextFieldReduceDiis.setText(settingsBean.reduceDiisSpace.getValue());
		}
		return jTextFieldReduceDiis;
	}

	/**
	 * initializaton method for the DIIS details field : No DIIS (but damping) when coefs >
	 */
	private JTextField getJTextFieldNoDiis() {
		if (jTextFieldNoDiis == null) {
			jTextFieldNoDiis = new JTextField();
			jTextFieldNoDiis.setText(settingsBean.noDiisWhenCoefs.getValue());
		}
		return jTextFieldNoDiis;
	}

	/**
	 * initializaton method for the DIIS details field : Bias DIIS towards latest vector with
	 */
	private JTextField getJTextFieldBiasDiis() {
		if (jTextFieldBiasDiis == null) {
			jTextFieldBiasDiis = new JTextField();
			// The Bias field reads from and writes to the bean's basisDIIS entry.
			jTextFieldBiasDiis.setText(settingsBean.basisDIIS.getValue());
		}
		return jTextFieldBiasDiis;
	}

	/**
	 * initialization method for the DIIS Details OK button
	 */
	private JButton getJButtonOkDiisDetails() {
		if (jButtonOkDiisDetails == null) {
			jButtonOkDiisDetails = new JButton();
			jButtonOkDiisDetails.setText("OK");
			// Only OK gets a fixed preferred size. Cancel keeps the size computed from its text
			// and font.
			jButtonOkDiisDetails.setPreferredSize(new Dimension(73, 26));
			jButtonOkDiisDetails.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonOkDiisDetails.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The five fields are written one after another in row order. If one setValue
					// throws, the fields before it are already stored in the bean and the ones
					// after it are not.
					try {
						// An empty field leaves the bean's existing value unchanged instead of
						// overwriting it. A non-empty value is trimmed of surrounding whitespace
						// before it is stored.
						if (0 < jTextFieldSizeDiisSpace.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.sizeOfDiisSpace.setValue(jTextFieldSizeDiisSpace.getText().trim());
						}
						if (0 < jTextFieldNotStartDiis.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.doNotStartDiis.setValue(jTextFieldNotStartDiis.getText().trim());
						}
						if (0 < jTextFieldReduceDiis.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.reduceDiisSpace.setValue(jTextFieldReduceDiis.getText().trim());
						}
						if (0 < jTextFieldNoDiis.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.noDiisWhenCoefs.setValue(jTextFieldNoDiis.getText().trim());
						}
						if (0 < jTextFieldBiasDiis.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.basisDIIS.setValue(jTextFieldBiasDiis.getText().trim());
						}
						// The dialog closes only when all writes succeed. If a write throws, the
						// dialog stays open so the input can be corrected and OK pressed again.
						dispose();
					} catch (NumberFormatException ex) {
						// A NumberFormatException from any setValue is shown to the user titled
						// "Data validation". The exception object itself is the message, so its
						// toString text appears in the box.
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDDiisDetailsDialog.this, ex, "Data validation", JOptionPane.ERROR_MESSAGE);
					} catch (Exception ex) {
						// Any other exception gets the same handling, but under the title "Error".
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDDiisDetailsDialog.this, ex, "Error", JOptionPane.ERROR_MESSAGE);					
					}
				}
			});
		}
		return jButtonOkDiisDetails;
	}

	/**
	 * initialization method for the DIIS Details Cancel button
	 */
	private JButton getJButtonCanceltDiisDetails() {
		if (jButtonCanceltDiisDetails == null) {
			jButtonCanceltDiisDetails = new JButton();
			jButtonCanceltDiisDetails.setText("Cancel");
			jButtonCanceltDiisDetails.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonCanceltDiisDetails.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel discards any typed text and writes nothing. Closing through the
					// window frame also writes nothing, since only the OK listener touches the
					// bean.
					dispose();
				}
			});
		}
		return jButtonCanceltDiisDetails;
	}
}

/*
 * Builds a dialog that edits three DOS settings in a shared ADFBANDSettingsBean: an energy count
 * and a min and max value. The constructor builds the components through lazy getters and seeds
 * each field from the bean. OK writes each non-empty, trimmed field back to the bean in order and
 * then closes the dialog. Cancel closes it without changes.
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

class ADFBANDDosDialog extends JDialog {
	/**
	 * Each component below stays null until its getter first builds it, and later calls return the
	 * cached instance.
	 */
	private static Logger m_log = LogManager.getLogger(ADFBANDDosDialog.class);

	private static final long serialVersionUID = 1L;
	
	private JPanel jContentPane = null;

	private JPanel jPanelDos = null;
	
	private JPanel jPanelButtonDos = null;

	private JLabel jLabelEnergyNumMeshPoint = null;

	private JTextField jTextFieldEnergyNumMeshPoint = null;

	private JLabel jLabelMin = null;

	private JTextField jTextFieldMin = null;

	private JLabel jLabelMax = null;

	private JTextField jTextFieldMax = null;

	private JButton jButtonOkDos = null;

	private JButton jButtonCancelDos = null;
	
	/**
	 * settings bean
	 */
	private ADFBANDSettingsBean settingsBean;

	/**
	 * constructor
	 * @param settingsBean settings bean to work with
	 * @throws HeadlessException
	 */
	ADFBANDDosDialog(ADFBANDSettingsBean settingsBean) throws HeadlessException {
		super();
		// The bean has to be set before initialize(), because building the text fields reads
		// values from it.
		this.settingsBean = settingsBean;
		initialize();
	}

	/**
	 * initialize dialog before display
	 */
	private void initialize() {
		// Both panels prefer a width of 280, and 280 + 280 exceeds the 300-pixel dialog, so the
		// default centred FlowLayout stacks them: fields on top, buttons underneath.
		setSize(300, 200);
		setContentPane(getJContentPane());
		setTitle("DOS");
	}

	/**
	 * accessor method for the content pane
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(getJPanelDos(), null);
			jContentPane.add(getJPanelButtonDos(), null);
		}
		return jContentPane;
	}

	/**
	 * init method for the Dos panel
	 */
	private JPanel getJPanelDos() {
		// There are three rows, gridy 1 to 3: energies, min and max. No row 0 is used, and since
		// an empty GridBagLayout row takes no height, the rows simply start at the top of the
		// centred block.
		if (jPanelDos == null) {
			
			// Fields sit in column 3 and labels in column 0. Columns 1 and 2 hold no component, so
			// they have no width and each field sits directly beside its label. Fields take all
			// extra width through weightx 1.0 and fill BOTH.
			GridBagConstraints maxFieldConstraints = new GridBagConstraints();
			maxFieldConstraints.fill = GridBagConstraints.BOTH;
			maxFieldConstraints.gridy = 3;
			maxFieldConstraints.weightx = 1.0;
			maxFieldConstraints.anchor = GridBagConstraints.WEST;
			maxFieldConstraints.insets = new Insets(0, 5, 2, 5);
			maxFieldConstraints.gridx = 3;
			
			// Label cells have no weight or fill and anchor WEST, so they keep their natural width
			// and stay left-aligned.
			GridBagConstraints maxLabelConstraints = new GridBagConstraints();
			maxLabelConstraints.gridx = 0;
			maxLabelConstraints.anchor = GridBagConstraints.WEST;
			maxLabelConstraints.insets = new Insets(0, 5, 2, 5);
			maxLabelConstraints.gridy = 3;
			jLabelMax = new JLabel();
			jLabelMax.setText("Max : ");
			jLabelMax.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			GridBagConstraints minFieldConstraints = new GridBagConstraints();
			minFieldConstraints.fill = GridBagConstraints.BOTH;
			minFieldConstraints.gridy = 2;
			minFieldConstraints.weightx = 1.0;
			minFieldConstraints.insets = new Insets(0, 5, 2, 5);
			minFieldConstraints.anchor = GridBagConstraints.WEST;
			minFieldConstraints.gridx = 3;
			
			GridBagConstraints minLabelConstraints = new GridBagConstraints();
			minLabelConstraints.gridx = 0;
			minLabelConstraints.anchor = GridBagConstraints.WEST;
			minLabelConstraints.insets = new Insets(0, 5, 2, 5);
			minLabelConstraints.gridy = 2;
			jLabelMin = new JLabel();
			jLabelMin.setText("Min : ");
			jLabelMin.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			GridBagConstraints energyFieldConstraints = new GridBagConstraints();
			energyFieldConstraints.fill = GridBagConstraints.BOTH;
			energyFieldConstraints.gridy = 1;
			energyFieldConstraints.weightx = 1.0;
			energyFieldConstraints.anchor = GridBagConstraints.WEST;
			energyFieldConstraints.insets = new Insets(0, 5, 2, 5);
			energyFieldConstraints.gridx = 3;
			
			GridBagConstraints energyLabelConstraints = new GridBagConstraints();
			energyLabelConstraints.gridx = 0;
			energyLabelConstraints.anchor = GridBagConstraints.WEST;
			energyLabelConstraints.insets = new Insets(0, 5, 2, 5);
			energyLabelConstraints.gridy = 1;
			jLabelEnergyNumMeshPoint = new JLabel();
			jLabelEnergyNumMeshPoint.setText("Energies : ");
			jLabelEnergyNumMeshPoint.setFont(new Font("Dialog", Font.PLAIN, 12));
			
			jPanelDos = new JPanel();
			jPanelDos.setLayout(new GridBagLayout());
			// The 110-pixel preferred height is what the content pane's FlowLayout uses; the three
			// rows are centred vertically inside it.
			jPanelDos.setPreferredSize(new Dimension(280, 110));
			jPanelDos.add(jLabelEnergyNumMeshPoint, energyLabelConstraints);
			jPanelDos.add(getJTextFieldEnergyNumMeshPoint(), energyFieldConstraints);
			jPanelDos.add(jLabelMin, minLabelConstraints);
			jPanelDos.add(getJTextFieldMin(), minFieldConstraints);
			jPanelDos.add(jLabelMax, maxLabelConstraints);
			jPanelDos.add(getJTextFieldMax(), maxFieldConstraints);

		}
		return jPanelDos;
	}

	/**
	 * init method for the button panel
	 */
	private JPanel getJPanelButtonDos() {
		if (jPanelButtonDos == null) {
			
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.RIGHT);
			
			jPanelButtonDos = new JPanel();
			jPanelButtonDos.setLayout(flowLayout);
			jPanelButtonDos.setPreferredSize(new Dimension(280, 40));
			// Cancel is added first, so the right-aligned row shows OK at the far right.
			jPanelButtonDos.add(getJButtonCancelDos(), null);
			jPanelButtonDos.add(getJButtonOkDos(), null);
		}
		return jPanelButtonDos;
	}

	/**
	 * initialization method for the DOS number of energies field
	 */
	private JTextField getJTextFieldEnergyNumMeshPoint() {
		if (jTextFieldEnergyNumMeshPoint == null) {
			jTextFieldEnergyNumMeshPoint = new JTextField();
			// Each field is seeded only when first built, so it shows the bean's value at
			// construction time.
			jTextFieldEnergyNumMeshPoint.setText(settingsBean.meshPointEnergies.getValue());
		}
		return jTextFieldEnergyNumMeshPoint;
	}

	/**
	 * initialization method for the DOS min field
	 */
	private JTextField getJTextFieldMin() {
		if (jTextFieldMin == null) {
			jTextFieldMin = new JTextField();
			jTextFieldMin.setText(settingsBean.eMinValue.getValue());
		}
		return jTextFieldMin;
	}

	/**
	 * initialization method for the DOS max field
	 */
	private JTextField getJTextFieldMax() {
		if (jTextFieldMax == null) {
			jTextFieldMax = new JTextField();
			jTextFieldMax.setText(settingsBean.eMaxValue.getValue());
		}
		return jTextFieldMax;
	}

	/**
	 * initialization method for the DOS OK button
	 */
	private JButton getJButtonOkDos() {
		if (jButtonOkDos == null) {
			jButtonOkDos = new JButton();
			jButtonOkDos.setText("OK");
			// OK has a fixed 73x26 size, while Cancel keeps the size its own text and font need.
			jButtonOkDos.setPreferredSize(new Dimension(73, 26));
			jButtonOkDos.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonOkDos.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Fields are written in row order. If a setValue throws partway through, the
					// earlier fields are already stored in the bean.
					try {
						// An empty field keeps the bean's current value. Otherwise the trimmed
						// text replaces it.
						if (0 < jTextFieldEnergyNumMeshPoint.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.meshPointEnergies.setValue(jTextFieldEnergyNumMeshPoint.getText().trim());
						}
						if (0 < jTextFieldMin.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.eMinValue.setValue(jTextFieldMin.getText().trim());
						}
						if (0 < jTextFieldMax.getText().length()) {
							// set this value only if there is data in the field
							settingsBean.eMaxValue.setValue(jTextFieldMax.getText().trim());
						}
						// The dialog is disposed only after all three writes succeed. A failure
						// leaves it open with the user's input still in place.
						dispose();
					} catch (NumberFormatException ex) {
						// A NumberFormatException is reported titled "Data validation", using the
						// exception itself as the message text. Any other exception is reported
						// the same way under the title "Error".
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDDosDialog.this, ex, "Data validation", JOptionPane.ERROR_MESSAGE);
					} catch (Exception ex) {
						ex.printStackTrace();
						JOptionPane.showMessageDialog(ADFBANDDosDialog.this, ex, "Error", JOptionPane.ERROR_MESSAGE);					
					}
					
				}
			});
		}
		return jButtonOkDos;
	}

	/**
	 * initialization method for the DOS Cancel button
	 */
	private JButton getJButtonCancelDos() {
		if (jButtonCancelDos == null) {
			jButtonCancelDos = new JButton();
			jButtonCancelDos.setText("Cancel");
			jButtonCancelDos.setFont(new Font("Dialog", Font.PLAIN, 12));
			jButtonCancelDos.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel drops all edits, since only the OK listener writes to the bean.
					dispose();
				}
			});
		}
		return jButtonCancelDos;
	}
}

/*
 * Builds a modal dialog that edits the STL export preferences: surface smoothness, the sphere
 * radius mode and value, bond radius and coordinate scale. The constructor builds the widgets in
 * initGUI, then loads stored preferences into the slider and radio buttons. Clicking a radio
 * button runs updateSphereRadiusSettings, which relabels and refills the shared sphere field from
 * the matching preference. OK runs isVerified and, only when it passes, writes every value back to
 * SCIGRESSPreferences and clears isCancelled before disposing. Callers read isCancelled after
 * setVisible returns to learn whether the settings were saved.
 */
package com.dalvefen.dataio;

import com.scigress.SCIGRESSPreferences;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * STL export settings dialog.  
 */

public class STLSettingsDialog extends javax.swing.JDialog{	
	
	private String title =  ResourceManager.getString("STL_TITLE");
	private javax.swing.JPanel diameterPanel;
	private javax.swing.JPanel  smoothnessPanel;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton okButton;
	private javax.swing.JPanel buttonGridPanel;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JSlider smoothnessSlider;
	private javax.swing.JRadioButton fixedRadioButton;
	private javax.swing.JRadioButton vdwRadioButton;
	private javax.swing.JTextField coordScaleField;
	private javax.swing.JTextField bondRadiusField;
	private javax.swing.JLabel sphereRadiusLabel;
	private javax.swing.JTextField sphereRadiusField;
	
	/**
	 * Starts true, so closing the window any way other than a passing OK leaves the dialog
	 * reported as cancelled.
	 */
	private boolean isCancelled = true;

	/**
	 * Stand-alone launcher: the owner frame is never shown, and because the dialog is modal,
	 * setVisible blocks until OK or Cancel disposes it.
	 */
	public static void main (String [] argv){
		javax.swing.JFrame frame = new javax.swing.JFrame();
		STLSettingsDialog dialog = new STLSettingsDialog(frame);
		dialog.setVisible(true);
	}
	
	
	/**
	 * Setting up the GUI must come first, because the lines below use the slider, the radio
	 * buttons and okButton that initGUI creates.
	 */
	public STLSettingsDialog (javax.swing.JFrame frame){
		
		super(frame);		
		initGUI();
		
		this.getRootPane().setDefaultButton(okButton);
		
		
		// doClick rather than setSelected is used so the radio button's action listener fires.
		// That replaces the sphere field's initial text with the stored VDW factor or fixed
		// radius, and sets the matching label. Because both buttons share a ButtonGroup, exactly
		// one ends up selected.
		smoothnessSlider.setValue(SCIGRESSPreferences.getSTLSmoothness());		
		if(SCIGRESSPreferences.isSTLVDWSphere()){
			vdwRadioButton.doClick();
		}else{
			fixedRadioButton.doClick();			
		}
		
		this.getRootPane().setDefaultButton(okButton);
				
	}
	
	
	/**
	 * Lays out a single GridBagLayout column: row 0 smoothness, row 1 radius mode, rows 2 to 7
	 * label and field pairs for sphere, bond and scale, and row 8 the buttons. Any exception is
	 * printed, and the dialog keeps whatever was built up to that point.
	 */
	private void initGUI() {
		
		try {
			this.setTitle(title);
			setModal(true);
						
			getContentPane().setLayout(new java.awt.GridBagLayout());
			((java.awt.GridBagLayout)getContentPane().getLayout()).rowWeights = new double[] {0.1,0.1,0.1};
			((java.awt.GridBagLayout)getContentPane().getLayout()).rowHeights = new int[] {7,7,7};
			((java.awt.GridBagLayout)getContentPane().getLayout()).columnWeights = new double[] {0.1};
			((java.awt.GridBagLayout)getContentPane().getLayout()).columnWidths = new int[] {7};

								
			smoothnessPanel = new javax.swing.JPanel();
			java.awt.BorderLayout smoothnessPanelLayout = new java.awt.BorderLayout();			
			getContentPane().add(smoothnessPanel,
					new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,  GridBagConstraints.BOTH,
							new Insets(5, 5, 5, 5), 0, 0));
			
			smoothnessPanel.setLayout(smoothnessPanelLayout);
			smoothnessPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ResourceManager.getString("STL_RESOLUTION")));
			smoothnessSlider = new javax.swing.JSlider();
			smoothnessPanel.add(smoothnessSlider, java.awt.BorderLayout.CENTER);
			// The value 8 is set while the default 0 to 100 range still applies, so it is kept
			// when the range narrows to 4 to 32.
			smoothnessSlider.setValue(8);			
			smoothnessSlider.setMinimum(4);
			smoothnessSlider.setMaximum(32);			
			// Labels every 4 steps, from 4 to 32, while ticks below fall every 1 step.
			Dictionary<Integer, JComponent> labels = new Hashtable<Integer, JComponent>();
			labels.put( 4, new JLabel("4"));
			labels.put( 8, new JLabel("8"));
			labels.put( 12, new JLabel("12"));
			labels.put( 16, new JLabel("16"));
			labels.put( 20, new JLabel("20"));
			labels.put( 24, new JLabel("24"));
			labels.put( 28, new JLabel("28"));
			labels.put( 32, new JLabel("32"));			
	        smoothnessSlider.setLabelTable( labels );
	        smoothnessSlider.setPaintLabels(true);
	        // Spacing 1 plus snap-to-ticks keeps the slider on whole steps. A drag released
	        // between 9 and 10 lands on one of them.
	        smoothnessSlider.setMajorTickSpacing(1);
	        smoothnessSlider.setPaintTicks(true);
	        smoothnessSlider.setMinimumSize(new Dimension(200,23));
	        smoothnessSlider.setSnapToTicks(true);
	        
			
			diameterPanel = new javax.swing.JPanel();
			java.awt.FlowLayout diameterPanelLayout = new java.awt.FlowLayout();
			diameterPanelLayout.setHgap(15);
			diameterPanel.setLayout(diameterPanelLayout);	
						
			getContentPane().add(diameterPanel,
					new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,  GridBagConstraints.HORIZONTAL,
							new Insets(5, 5, 5, 5), 0, 0));			
			
			diameterPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ResourceManager.getString("STL_SPHERE_RADIUS")));			
			vdwRadioButton = new javax.swing.JRadioButton();
			diameterPanel.add(vdwRadioButton); 
			vdwRadioButton.setText(ResourceManager.getString("STL_VAN_DER_WAALS"));
			// Both radio listeners call the same update, so switching mode swaps the meaning of
			// the single sphere field between factor and fixed radius.
			vdwRadioButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent ev) {
					
					updateSphereRadiusSettings();
				}
			});			
		      
			fixedRadioButton = new javax.swing.JRadioButton();			     			     			     
			diameterPanel.add(fixedRadioButton);
			fixedRadioButton.setText(ResourceManager.getString("STL_FIXED"));	         			     			
			fixedRadioButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent ev) {
					
					updateSphereRadiusSettings();
				}
			});			
			
			
			javax.swing.ButtonGroup diameterGroup = new javax.swing.ButtonGroup();			

			diameterGroup.add(vdwRadioButton);
			diameterGroup.add(fixedRadioButton);			
			
			
			sphereRadiusLabel = new javax.swing.JLabel(ResourceManager.getString("STL_SR_RADIUS"));
		
			getContentPane().add(sphereRadiusLabel,new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST,  GridBagConstraints.NONE,
			new Insets(10, 8, 5, 5), 0, 0));			
			
			// Starts with the bond radius text; the constructor's doClick overwrites it before the
			// dialog is shown.
			sphereRadiusField = new javax.swing.JTextField(Double.toString(SCIGRESSPreferences.getSTLBondRadius()),8);
			getContentPane().add(sphereRadiusField,new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST,  GridBagConstraints.NONE,
					new Insets(0, 8, 5, 5), 0, 0));

			
			javax.swing.JLabel bondRadiusLabel = new javax.swing.JLabel(ResourceManager.getString("STL_BOND_RADIUS"));
		
			getContentPane().add(bondRadiusLabel,new java.awt.GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST,  GridBagConstraints.NONE,
			new Insets(10, 8, 5, 5), 0, 0));			
			
			bondRadiusField = new javax.swing.JTextField(Double.toString(SCIGRESSPreferences.getSTLBondRadius()),8);
			getContentPane().add(bondRadiusField,new java.awt.GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,  GridBagConstraints.NONE,
					new Insets(0, 8, 5, 5), 0, 0));

			javax.swing.JLabel coordScaleLabel = new javax.swing.JLabel(ResourceManager.getString("STL_SCALE_COORDS"));
		
			getContentPane().add(coordScaleLabel,new java.awt.GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST,  GridBagConstraints.NONE,
			new Insets(10, 8, 5, 5), 0, 0));
				
			coordScaleField = new javax.swing.JTextField(Double.toString(SCIGRESSPreferences.getSTLCoordinatesScale()),8);
			getContentPane().add(coordScaleField,new java.awt.GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST,  GridBagConstraints.NONE,
					new Insets(0, 8, 5, 5), 0, 0));
			
			
						
			
			buttonPanel = new javax.swing.JPanel();
			java.awt.FlowLayout buttonPanelLayout = new java.awt.FlowLayout();
			buttonPanelLayout.setAlignment(java.awt.FlowLayout.RIGHT);	
			getContentPane().add(buttonPanel,
					new java.awt.GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
							GridBagConstraints.EAST,  GridBagConstraints.NONE,
							new Insets(15, 0, 5, 5), 0, 0));
			buttonPanel.setLayout(buttonPanelLayout);
								
			buttonGridPanel = new javax.swing.JPanel();
			java.awt.GridLayout buttonGridPanelLayout = new java.awt.GridLayout(1,2);					
			buttonGridPanelLayout.setColumns(2);
			buttonGridPanelLayout.setHgap(10);
			buttonGridPanelLayout.setVgap(5);			
			buttonPanel.add(buttonGridPanel);
			buttonGridPanel.setLayout(buttonGridPanelLayout);
											
			okButton = new javax.swing.JButton();
			buttonGridPanel.add(okButton);
			okButton.setText(ResourceManager.getString("BUTTON_OK"));			
			
			// Values are parsed a second time here. That cannot throw, since isVerified has just
			// parsed the same texts. The sphere field goes to the VDW factor or the fixed radius
			// depending on the selected mode, and the other preference is left unchanged.
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent ev) {
					
					if(isVerified()){
						SCIGRESSPreferences.setSTLSmoothness(smoothnessSlider.getValue());
						SCIGRESSPreferences.setSTLVDWSphere(vdwRadioButton.isSelected());
						SCIGRESSPreferences.setSTLBondRadius(Double.parseDouble(bondRadiusField.getText()));
						SCIGRESSPreferences.setSTLCoordinatesScale(Double.parseDouble(coordScaleField.getText()));
						
						if(vdwRadioButton.isSelected()){
							SCIGRESSPreferences.setSTLVDWSphereFactor(Double.parseDouble(sphereRadiusField.getText()));
						}else{
							SCIGRESSPreferences.setSTLSphereFixedRadius(Double.parseDouble(sphereRadiusField.getText()));
						};
						
						// Clearing the flag before dispose lets the caller, unblocked by dispose,
						// see a completed OK.
						isCancelled = false;
						dispose();
					}
					
				}
			});

			
			
			cancelButton = new javax.swing.JButton();
			buttonGridPanel.add(cancelButton);
			cancelButton.setText(ResourceManager.getString("BUTTON_CANCEL"));			
			
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent ev) {
					// Set explicitly even though it is the default, so the result stays cancelled
					// whatever state came before.
					isCancelled = true;
					dispose();
				}
			});
	

								
			this.pack();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * @return the isCancelled
	 */
	public boolean isCancelled() {
		return isCancelled;
	}
	
	/**
	 * Checks the coordinate scale, then the bond radius, then the sphere value. It stops at the
	 * first failure, showing one message and returning false, so later fields are not checked.
	 * Each value must parse as a double and be greater than zero. For example, "0" gives the
	 * invalid-value message, while "" or "abc" gives the invalid-number message with the text
	 * shown.
	 */
	private boolean isVerified (){
		
		String message;
		
		try{
			double coordScale = Double.parseDouble(coordScaleField.getText());
			if(coordScale <=0){
				message = ResourceManager.getString("STL_INVALID_SCALE");
				javax.swing.JOptionPane.showMessageDialog(this, message, this.title, javax.swing.JOptionPane.INFORMATION_MESSAGE);				
				return false;
			}			
		}catch(NumberFormatException nfe){
			message = ResourceManager.getString("STL_INVALID_NUMBER",coordScaleField.getText());
			javax.swing.JOptionPane.showMessageDialog(this, message, this.title, javax.swing.JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		try{
			double bondRadius = Double.parseDouble(bondRadiusField.getText());
			if(bondRadius<=0){
				message = ResourceManager.getString("STL_INVALID_BOND_RADIUS");
				javax.swing.JOptionPane.showMessageDialog(this, message, this.title, javax.swing.JOptionPane.INFORMATION_MESSAGE);				
				return false;
			}			
		}catch(NumberFormatException nfe){
			message = ResourceManager.getString("STL_INVALID_NUMBER",bondRadiusField.getText());
			javax.swing.JOptionPane.showMessageDialog(this, message, this.title, javax.swing.JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		try{
			double sphereRadius = Double.parseDouble(sphereRadiusField.getText());
			// The error text depends on the mode: a non-positive value means a bad factor in VDW
			// mode and a bad radius in fixed mode.
			if(sphereRadius<=0){
				if(vdwRadioButton.isSelected()){
					message = ResourceManager.getString("STL_INVALID_SPHERE_FACTOR");					
				}else{
					message = ResourceManager.getString("STL_INVALID_SPHERE_RADIUS");
				}
				javax.swing.JOptionPane.showMessageDialog(this, message, this.title, javax.swing.JOptionPane.INFORMATION_MESSAGE);				
				return false;
			}			
		}catch(NumberFormatException nfe){
			message = ResourceManager.getString("STL_INVALID_NUMBER",sphereRadiusField.getText());
			javax.swing.JOptionPane.showMessageDialog(this, message, this.title, javax.swing.JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		return true;
				
	}
	
	
	/**
	 * Relabels the shared field and loads the preference for the selected mode. Any text typed for
	 * the other mode is discarded, so switching back and forth always shows the stored values.
	 */
	private void updateSphereRadiusSettings(){
		boolean vdw = vdwRadioButton.isSelected();
		sphereRadiusLabel.setText(vdw?ResourceManager.getString("STL_SR_FACTOR"):ResourceManager.getString("STL_SR_VALUE"));
		sphereRadiusField.setText(vdw?Double.toString(SCIGRESSPreferences.getSTLVDWSphereFactor()):Double.toString(SCIGRESSPreferences.getSTLSphereFixedRadius()));		
	}
	
}

package com.dalvefen.plugin.settings;

import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Checkbox object that automatically stores the value set to it into SettingsValue object.
 * 
 */
public class SettingsCheckBox extends JCheckBox implements ActionListener {

	private static final long serialVersionUID = 187956169365212628L;
	
	/**
	 * The settings object to be modified.
	 */
	private SettingsValue selectedIndexString;
	
	/**
	 * Does this value linked to us use "0" and "1" for booleans? If not, use "true" and "false"
	 */
	private boolean numeric;

	/**
	 * Create a new checkbox.
	 * 
	 * @param guiName name of the GUI i18n resource to show.
	 * @deprecated Use {@link #SettingsCheckBox(String, SettingsValue)} instead; it provides proper
	 *        initial state for the checkbox.
	 */
	@Deprecated
	public SettingsCheckBox(final String guiName) {
		// Attaches no settings value and no listener, so this box never stores its state.
		super(ResourceManager.getResource(guiName));
	}
		
	/**
	 * Create a new checkbox.
	 * 
	 * @param guiName name of the GUI i18n resource to show.
	 * @param selectedIndexString the settings object to be modified.
	 */	
	public SettingsCheckBox(final String guiName, SettingsValue selectedIndexString) {
		// Defaults to the numeric "0"/"1" form.
		this(guiName, selectedIndexString, true);
	}

	/**
	 * Create a new checkbox.
	 * 
	 * @param guiName name of the GUI i18n resource to show.
	 * @param selectedIndexString the settings object to be modified.
	 * @param numeric is there important to use "0"/"1", or we can use "true"/"false" as well.
	 */	
	public SettingsCheckBox(final String guiName, SettingsValue selectedIndexString, boolean numeric) {
		super(ResourceManager.getResource(guiName));
		this.selectedIndexString = selectedIndexString;
		this.numeric = numeric;
		// The initial super.setSelected below sends no ActionEvent, so the stored text keeps its
		// original form until the user clicks.
		addActionListener(this);
		
		// initial state from the stored value
		super.setSelected(selectedIndexString.booleanValue());
	}
	
	@Override
	public void setSelected(boolean selectedIndex) {
		// Selected stores "1" or "true"; unselected stores "0" or "false", chosen by numeric. The
		// value is stored before the box changes.
		selectedIndexString.replace(selectedIndex ? numeric ? "1" : "true" : (numeric ? "0" : "false"));
		super.setSelected(selectedIndex);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// ActionEvents come from user clicks, not from setSelected(), so both paths write the
		// value.
		selectedIndexString.replace(super.isSelected() ? numeric ? "1" : "true" : (numeric ? "0" : "false"));
	}
}

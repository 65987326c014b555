package com.dalvefen.plugin.settings;

import com.scigress.ResourceManager;
import com.scigress.procsettings.SettingsValue;

import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Selection button used to select the values for a boolean variable.
 * 
 */
public class BetterRadioButton extends JRadioButton implements ChangeListener {

	private static final long serialVersionUID = 3166622380944629296L;
	
	/**
	 * Settings value to get the current setting from, and write the new one to.
	 */
	private SettingsValue settingsValue;
	
	/**
	 * Create a new radio button. 
	 * 
	 * @param guiName name of the GUI i18n resource to show.
	 * @param selection initial selection, and the value to store in when the selection changes.
	 */
	public BetterRadioButton(String guiName, SettingsValue selection) {
		// The initial state comes from the stored value. The listener is added afterwards, so
		// construction writes nothing back.
		super(ResourceManager.getResource(guiName), selection.booleanValue());
		this.settingsValue = selection;
		addChangeListener(this);
	}
	
	@Override
	public void setSelected(boolean selection) {
		// Always stores "true"/"false", unlike SettingsCheckBox, which may use "0"/"1".
		settingsValue.replace(String.valueOf(selection));
		super.setSelected(selection);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// ChangeEvents also fire on rollover, press and arm, so the same value can be rewritten
		// many times.
		settingsValue.replace(String.valueOf(super.isSelected()));
	}
}

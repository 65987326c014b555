package com.dalvefen.plugin.settings;

import com.scigress.procsettings.SettingsValue;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * Combo box used to select among possible values and store the value in SettingsValue object.
 * 
 */
public class BetterComboBox extends JComboBox implements ItemListener {
	
	private static final long serialVersionUID = -5849185598972658549L;
	
	/**
	 * Settings value to get the current setting from and store the user choice. 
	 */
	private SettingsValue selectedItem;
	
	/**
	 * Create the new combo box with a given list of values to choose from.
	 * 
	 * @param values  the list of values to choose from.	
	 * @param selectedItem the SettingsValue to store the user choice in, and the current setting
	 *        from.
	 */
	public BetterComboBox(Object[] values, SettingsValue selectedItem) {
		super(values);
		this.selectedItem = selectedItem;
		// The listener is added after the constructor's default first-item selection, but before
		// the initial selection below. A changed selection therefore writes the displayed item
		// back as a string.
		addItemListener(this);
		// initial selection from the stored value
		super.setSelectedItem(selectedItem.toString());
	}
	
	/**
	 * This takes a String and so does not override setSelectedItem(Object); only calls with a
	 * String argument get here.
	 */
	public void setSelectedItem(final String item) {
		selectedItem.replace(item);
		super.setSelectedItem(item);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A null selection is stored as the text "null".
		selectedItem.replace(String.valueOf(super.getSelectedItem()));
	}

}

package com.dalvefen.plugin.settings;

import java.io.File;
import java.io.IOException;

/**
 * Bean that holds compute engine settings. Compute engines return an object
 * of this type when the method getSettingsBean() is called.
 *  
 */
public interface SettingsBean {

	/**
	 * Read the settings from the compute engine settings file.
	 * 
	 * @param myDirectory directory where the compute engine is located.
	 * @throws IOException if there was an I/O error reading the data from the file.
	 */
	public void read(File myDirectory) throws IOException;
	
	/**
	 * Return whether this and provided settings bean have equivalent settings.
	 * 
	 * @param settings - the SettingsBean object to compare with.
	 * @return true if the objects have same configuration.
	 */
	public boolean matches(SettingsBean settings);
	
	/**
	 * Parse the custom parameter string (with values separated by commas) and set the values
	 * into appropriate fields of this object.
	 * 
	 * @param parameters the string with custom parameters provides for this compute engine.
	 */
	public void customize(String parameters);
}

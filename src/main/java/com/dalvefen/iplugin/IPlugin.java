package com.dalvefen.iplugin;

import com.scigress.install.License;

import java.io.File;

import javax.swing.JPanel;

/**
 * Interface to access your plugin module.
 */
public interface IPlugin {

	/**
	 * Interface fields are implicitly public static final. The value -1 is fixed here so that
	 * every plugin uses the same marker.
	 */
	public static final int NO_ENGINE_LICENSE = -1;

	/**
	 * Check if plugin is licensed.
	 * 
	 * @param scigressOfflineMode
	 *            If OfflinePluginsRegister then plugin must be activated and signed immediately.
	 * @return <code>true</code> if license is present
	 */
	public boolean isLicensed(boolean scigressOfflineMode);

	/**
	 * Returns license for plugin interface.
	 */
	public License getInterfaceLicense();

	/**
	 * Returns license for plugin compute engine.
	 */
	public License getEngineLicense();

	/**
	 * The Scigress menu caption of this tool or file.
	 */
	public String getName();

	/**
	 * Set the directory where the plugin is located (if any).
	 */
	public void setPluginDirectory(File directory);

	/**
	 * Tells whether this plugin implements the given kind, compute engine or menu extension.
	 */
	public boolean supportsInterface(Interface pluginInterface);

	/**
	 * The short description of this tool or file as shown in the plug-ins list.
	 */
	public String getDescription();

	/**
	 * Plugin's version string.
	 */
	public String getVersion();

	/**
	 * This method returns a JPanel aligned to the north, containing any display text that the plugin might wish to display.
	 */
	public JPanel getAboutPanel();

	public static enum Interface {
		COMPUTE_ENGINE, MENU_EXTENSION;
	}

	/**
	 * Release resources of plug-in.
	 */
	public void release();

}

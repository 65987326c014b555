/*
 * Pairs a loaded compute-engine class with its plugin folder, parallel capability and license
 * data, and creates engine objects on demand. Each getInstance call builds a new object through
 * the no-argument constructor and gives it the plugin folder before returning it.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComputeEngineClass {
	private static Logger m_log = LogManager.getLogger(ComputeEngineClass.class);

	private Class<?> ceClass;
	private File pluginFolder;
	private ParallelStatus parallelStatus;
	private int availableLicenseCount;
	private boolean isLicensed;

	public ComputeEngineClass(Class<?> ceClass, File pluginFolder,
			ParallelStatus parallelStatus, int availableLicenseCount, boolean isLicensed) {
		this.ceClass = ceClass;
		this.pluginFolder = pluginFolder;
		this.parallelStatus = parallelStatus;
		this.availableLicenseCount = availableLicenseCount;
		this.isLicensed = isLicensed;
	}

	public IComputeEngine getInstance() throws PluginRuntimeException {
		IComputeEngine instance = null;
		try {
			// The class needs an accessible no-argument constructor and must implement
			// IComputeEngine for the cast to succeed.
			instance = (IComputeEngine) ceClass.getDeclaredConstructor().newInstance();
			instance.setPluginDirectory(pluginFolder);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException ie) {
			m_log.error("Cannot instantiate plugin", ie);
			// Each reflection failure is logged with its stack trace and rethrown carrying only
			// its message.
			throw new PluginRuntimeException(ie.getMessage());
		}
		return instance;
	}

	public File getPluginFolder() {
		return pluginFolder;
	}

	public ParallelStatus getParallelStatus() {
		return parallelStatus;
	}

	public int getAvailableLicenseCount() {
		return availableLicenseCount;
	}

	public boolean isLicensed() {
		return isLicensed;
	}
}

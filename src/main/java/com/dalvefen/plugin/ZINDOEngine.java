/*
 * Plugs the ZINDO program into the compute-engine framework. It names and describes the engine,
 * opens the settings dialog on a settings file, and finds the settings file among the job's
 * inputs. It also builds the command that launches the manager executable and checks licensing.
 * Before a run, cleanChemicalSample reads the job type from the settings bean. For job types other
 * than SCF energy and configuration interaction, it strips earlier results from the input molecule
 * file and writes the file back in place.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.ZINDOSettingsBean;
import com.dalvefen.plugin.dialog.ZINDOSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procsettings.SettingsValue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *	
 *	Engine for the semi-empirical molecular-orbital-theoretical package ZINDO.
 *
 */
public class ZINDOEngine extends AbstractEngine {
	
	public String getName() {
		return "ZINDO";
	}
	
	public String getDescription() {
		return "ZINDO - d-orbitals, INDO and CNDO, organics and inorganics; atom partial charges, bond orders, UV-visible spectra; SCRF solvent modeling, reactivity surfaces.";
	}
	
	public boolean editSettings(String fileName, Component parentComponent) {

		SettingsDialog settingsDialog = new ZINDOSettingsDialog(new File(fileName));
		settingsDialog.setModal(true);
		settingsDialog.setLocationRelativeTo(parentComponent);
		settingsDialog.setVisible(true);
		// The dialog is modal, so setVisible blocks until the user closes it; the result is true
		// for any close other than a cancel.
		return !settingsDialog.wasCancelled();
		
	}
	
	public SettingsBean getSettingsBean() throws IOException {

		// Returns a bean for the first input tagged SETTINGS in the order the key iteration
		// yields, or null when no input carries that tag.
		for (File input : inputSet.keySet())
			if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS)
				return new ZINDOSettingsBean(input);
		return null;

	}
	
	protected List<String> buildCommandLine() {

		List<String> command = new ArrayList<String>();
		// The command is just the executable path inside the plugin directory, with no arguments.
		command.add(myDirectory.getAbsolutePath() + File.separatorChar + "ZINDOManager.exe");
		return command;

	}
	
	@Override
	public boolean isLicensed(boolean server) {

		// Licenses are fetched once and cached in the fields. A failed engine lookup only counts
		// against the engine on the server side; elsewhere it is ignored.
		try {
			if (engineLicense == null)
				engineLicense = PluginLicense.getInstance(License.Feature.ZINDO_ENG, false);
		}
		catch (RuntimeException re) {
			if (server)  // server side: report as unlicensed
				return false;
		}

		// Always check whether the interface feature is currently licensed
		try {
			if (interfaceLicense == null)
				interfaceLicense = PluginLicense.getInstance(License.Feature.ZINDO_IF, false);
		} catch (RuntimeException re) {
			return false;
		}

		// The returned value depends only on the interface feature, whatever the engine lookup
		// gave.
		return interfaceLicense.isFeatureLicensed(License.Feature.ZINDO_IF);
		
	}
	
	@Override
	public void cleanChemicalSample() throws IOException {
		
		ZINDOSettingsBean bean = (ZINDOSettingsBean)getSettingsBean();
		SettingsValue jobType = bean.getJobType();
		// This expects a settings file among the inputs, since the bean is used without a null
		// check. SCF energy and CI jobs keep the existing results; only other job types, such as
		// geometry optimization, clear them.
		if (jobType.equals(ZINDOSettingsBean.SCF_ENERGY) ||
				jobType.equals(ZINDOSettingsBean.CONFIGURATION_INTERACTION))
			return;
		message("Removing previously calculated data");
		String inputFilePath = getInputFile().getAbsolutePath();
		ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
		ChemicalSampleUtil.clearCalculationResults(cs);
		// Overwrites the input file in place, so the cleared sample is what the engine reads next.
		MoleculeIO.write(cs, inputFilePath);

	}

}

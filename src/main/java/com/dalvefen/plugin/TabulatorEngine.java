package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.TabulatorSettingsBean;
import com.dalvefen.plugin.dialog.TabulatorSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <h2>Tabulator - converts the results of SCIGRESS computational methods into three-dimensional 
 * surfaces and properties that you can view from the chemical sample file. This operation is needed to visualize 
 * electron density, molecular orbital, electrostatic potential, superdelocalizability, and amplitudes of UV-visible 
 * absorption surfaces.
 * </h2>
 */
public class TabulatorEngine extends AbstractEngine {

	@Override
	public String getName() {
		return "Tabulator";
	}

	@Override
	public String getDescription() {
		return "Tabulator - converts the results of SCIGRESS computational methods into three-dimensional "
			+ "surfaces and properties that you can view from the chemical sample file. This operation "
			+ "is needed to visualize electron density, molecular orbital, electrostatic potential, "
			+ "superdelocalizability, and amplitudes of UV-visible absorption surfaces.";
	}

	@Override
	public boolean editSettings(String fileName, Component parentComponent) {

		SettingsDialog dialog = new TabulatorSettingsDialog(new File(fileName));
		dialog.setModal(true);
		dialog.setLocationRelativeTo(parentComponent);
		// The dialog is modal, so this call blocks until it closes, and the cancel state is read
		// only afterwards.
		dialog.setVisible(true);
		return !dialog.wasCancelled();

	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {
		Iterator<File> iter = inputSet.keySet().iterator();
		while(iter.hasNext()){
			File file = iter.next();
			// The first file tagged as settings is used; null is returned when none is tagged.
			if(inputSet.get(file)==IComputeEngine.TransferrableFiles.SETTINGS){
				return new TabulatorSettingsBean(file);
			}
		}
		return null;
	}

	@Override
	protected List<String> buildCommandLine() {
		ArrayList<String> toReturn =  new ArrayList<String>();
		// The command line holds only the executable path, with no arguments.
		toReturn.add(myDirectory.getAbsolutePath()+File.separatorChar+"TabulatorManager.exe");
		return toReturn;
	}
	
	@Override
	public boolean isLicensed(boolean server) {
		try {
			// Each license is looked up once and reused on later calls.
			if (engineLicense == null) {
				engineLicense = PluginLicense.getInstance(License.Feature.TABULATOR_ENG, false);
			}
		} catch (RuntimeException e) {
			// A failed engine-license lookup is fatal only in server mode; otherwise the interface
			// license alone decides.
			if (server) return false;
		}
		try {
			if (interfaceLicense == null) {
				interfaceLicense = PluginLicense.getInstance(License.Feature.TABULATOR_IF, false);
			}
		} catch (RuntimeException e) {
			// Without the interface license the engine is never reported as licensed. A failed
			// lookup leaves the field null, so the next call tries again.
			return false;
		}
		//if engine is not licensed, it might still be able to call the server (and should be able to).
		return interfaceLicense.isFeatureLicensed(License.Feature.TABULATOR_IF);
	}
	
}

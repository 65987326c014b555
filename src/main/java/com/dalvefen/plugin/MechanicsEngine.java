/*
 * Adapts the Mechanics engine to the framework of AbstractEngine: it names and describes the
 * engine, edits settings through a modal dialog, finds the settings file among the registered
 * inputs, builds the launch command and checks licenses. For structure optimization jobs it also
 * strips earlier results from the input sample.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.MechanicsSettingsBean;
import com.dalvefen.plugin.dialog.MechanicsSettingsDialog;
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

public class MechanicsEngine extends AbstractEngine {

	@Override
	public String getName() {
		return "Mechanics";
	}

	@Override
	public String getDescription() {
		return "Molecular Mechanics - All elements; organics and inorganics; MM2, MM3, and AMBER; adjustable "
				+ "mechanics parameters; conformational searching; energy maps; geometry optimization.";
	}

	@Override
	public boolean editSettings( final String directory, final Component owner ) {
		SettingsDialog dialog = new MechanicsSettingsDialog ( new File ( directory ) );
		dialog.setModal(true);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		// Succeeds only when the user closed the dialog without cancelling.
		return ! dialog.wasCancelled();
	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {
		// Returns a bean for the first input tagged as settings, or null if none is tagged; with
		// several, map iteration order decides.
		for ( File input : inputSet.keySet()){
			if ( inputSet.get(input)  == IComputeEngine.TransferrableFiles.SETTINGS ){
				return new MechanicsSettingsBean( input );
			}
		}
		return null;
	}

	@Override
	protected List<String> buildCommandLine() {
		List<String> command = new ArrayList<>();
		// For a directory D the command is just D, a separator and the executable name, with no
		// arguments.
		command.add( myDirectory.getAbsolutePath() + File.separatorChar + "MechanicsManager.exe" ) ;
		return command;
	}

	@Override
	public boolean isLicensed( boolean isServer ) {
		try {
			// Licenses are fetched once and kept in fields for later calls.
			if ( engineLicense == null ) {
				// Get license for Mechanics Engine; only required when running on a server
				engineLicense  = PluginLicense.getInstance( License.Feature.MECHANICS_ENG, false );
		 	}
		} catch (RuntimeException e){
			// An engine license failure blocks only server runs; elsewhere the check goes on.
			if ( isServer )
				return false;
	  }
		try {
			if ( interfaceLicense == null ) {
				// Get license for Mechanics interface
			  interfaceLicense = PluginLicense.getInstance( License.Feature.MECHANICS_IF, false );
			}
		} catch (RuntimeException e){
			return false;
		}
		
		// The answer rests only on the interface license's feature check.
		return interfaceLicense.isFeatureLicensed( License.Feature.MECHANICS_IF );
	}

	@Override
	public void cleanChemicalSample() throws IOException {
		MechanicsSettingsBean bean = (MechanicsSettingsBean)getSettingsBean();
		SettingsValue jobType = bean.getJobType();
		// Other job types leave the input file untouched.
		if ( !jobType.equals(MechanicsSettingsBean.OPTIMIZE_STRUCTURE))
			return;

		message("Removing previously calculated data");
		String inputFilePath = getInputFile().getAbsolutePath();
		// Results are cleared and written back to the same path, changing the input in place.
		ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);
		ChemicalSampleUtil.clearCalculationResults(cs);

		// rewrite chemical sample file.
		MoleculeIO.write(cs, inputFilePath);
	}


}

/*
 * Runs the confS executable as a plugin compute engine. On the first execution it converts the
 * working CSF sample into an MDL MOL file. It then passes that file's encrypted checksum, its base
 * name and a conformer count on the command line. Finally it reads the SDF the program writes and
 * turns its conformers into a map file returned for transfer. The three overridden steps share
 * workDir and the input base name, and each later step expects the file the earlier one wrote.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.ImportMOLTask;
import com.dalvefen.dataio.MDLWriter;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SDFSerialImporter;
import com.dalvefen.iplugin.IComputeEngine;
import com.scigress.CACheFileType;
import com.scigress.EncryptionUtil;
import com.scigress.ImportLog;
import com.scigress.KnownProcedures;
import com.scigress.ResourceManager;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfSEngine extends EngineWrapper {

	private static final Logger m_log = LogManager.getLogger(ConfSEngine.class);
	private static final String CONF_S_NAME = "confS.exe";
	private static final String ENERGY_PROP_NAME = "energy";
	private static final String CONF_GEN_OLD_NAME = "ConformerGen.exe";

	public boolean editSettings(String fileName, Component parentComponent) {
		return false;
	}

	/**
	 * Looks up the CONFS_IF plugin license once and caches it in interfaceLicense. A
	 * RuntimeException during lookup is only logged, so the method then reports false unless a
	 * license was cached earlier; the server flag is not consulted.
	 */
	public boolean isLicensed(boolean server) {
		try {
			if (interfaceLicense == null)
				interfaceLicense = PluginLicense.getInstance(License.Feature.CONFS_IF, false);
		} catch (RuntimeException e) {
			m_log.warn(String.format("Cannot verify %s license: %s", getName(), e.getMessage()));
		}
		return (interfaceLicense != null && interfaceLicense.isLicenseValid());
	}

	@Override
	public String getName() {
		return "confS";
	}

	@Override
	public String getDescription() {
		return "Automated generation of low energy conformers of a molecule of any shape based on RDKit (Open-source cheminformatics. https://www.rdkit.org)";
	}

	@Override
	protected String createInput() throws Exception {
		String input = null;
		// Only the first execution writes input; on later executions null is returned and no file
		// is written.
		if (getExecutionCounter() == 0) {
			File inputFile = new File(workDir, getInputName() + CACheFileType.CSF.getDotSuffix());
			ChemicalSample cs = MoleculeIO.createChemicalSample(inputFile.getAbsolutePath());
			// The MOL file keeps the CSF's base name, which buildCommandLine relies on when it
			// checksums <input>.mol.
			File molFile = Util.changeExtension(inputFile, CACheFileType.MDL_MOL);
			FileWriter writer = new FileWriter(molFile);
			try {
				MDLWriter mdlWriter = new MDLWriter();
				mdlWriter.CACheToMol(cs, writer, 1);
			} finally {
				writer.close();
			}
			input = getInputName();
		}
		return input;
	}

	@Override
	protected List<String> buildCommandLine(final String inputFileName, final Map<String, String> environmentalVariables) throws Exception {
		ArrayList<String> command = new ArrayList<String>();

		// The engine receives the checksum of its input, encrypted with the legacy executable name as key
		File inputFile = new File(workDir, inputFileName + CACheFileType.MDL_MOL.getDotSuffix());
		String hash = EncryptionUtil.getFileChecksum(inputFile);
		String encryptedHash = EncryptionUtil.encrypt(CONF_GEN_OLD_NAME, hash);
		File program = new File(getPluginDirectory(), CONF_S_NAME);

		// When the executable is absent, a fail reason is set and null is returned in place of a
		// command list.
		if (!program.exists()) {
			message(IComputeEngine.MessageChannel.DETAILS, String.format("%s is NOT available!", program.getAbsolutePath()));
			setFailReason("blank");
			command = null;
		} else {
			command.add(program.getAbsolutePath());
			command.add(encryptedHash);
			command.add(inputFileName);
			// The conformer limit comes from the procedure entry matching stepID and goes last,
			// after the encrypted hash and the input base name.
			int maxConformers = KnownProcedures.ConfS.forProcID(stepID).getConformerCount();
			command.add(String.valueOf(maxConformers));
		}

		return command;
	}

	@Override
	protected HashMap<File, IComputeEngine.TransferrableFiles> processOutput(final int exitCode) throws Exception {
		HashMap<File, IComputeEngine.TransferrableFiles> output = new HashMap<File, IComputeEngine.TransferrableFiles>();

		// confS is expected to write its conformers to <input>.sdf in workDir; the resulting map
		// goes beside it as <input>.map and is the only entry in the returned table.
		File conformersFile = new File(workDir, getInputName() + CACheFileType.MDL_SDF.getDotSuffix());
		if (conformersFile.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(conformersFile))) {
				ImportLog log = new ImportLog();
				SDFSerialImporter importer = new SDFSerialImporter(ImportMOLTask.Output.CHEMICAL_SAMPLE, log);
				MOLProcessor molProcessor = new MOLProcessor();
				// Each SDF record is handed to molProcessor in file order, so the first record
				// becomes the map's base sample.
				importer.importSDF(br, ImportMOLTask.NameSampleBy.GENERATED, null, molProcessor);
				File mapFile = new File(workDir, getInputName() + CACheFileType.MAP.getDotSuffix());
				molProcessor.saveGeneratedMap(mapFile);
				output.put(mapFile, IComputeEngine.TransferrableFiles.MAPFILE);
			}
		} else {
			// A missing SDF is reported and marked as failed, and an empty table is returned; the
			// exit code is not examined.
			String errorMsg = ResourceManager.getMessage("CONF_GEN_OUTPUT_MISSING", conformersFile.getName());
			message(IComputeEngine.MessageChannel.DETAILS, errorMsg);
			setFailReason("blank");
		}

		return output;
	}

	/**
	 * Receives conformers one by one from the SDF importer and feeds them into a single
	 * ConfSMapCreator, which exists only after the first record arrives.
	 */
	private class MOLProcessor implements SDFSerialImporter.MOLReceiver {

		private ConfSMapCreator mapCreator;

		@Override
		public boolean molImported(final ImportMOLTask molTask) {

			// The first conformer starts the map, the rest are added as frames
			ChemicalSample cs = molTask.getChemicalSample();
			if (mapCreator == null)
				mapCreator = new ConfSMapCreator(cs, getEnergy(molTask.getProperties()));
			else
				mapCreator.addFrame(cs, getEnergy(molTask.getProperties()));

			return false;
		}

		/**
		 * Reads a record's "energy" SD property; a record without it aborts the import with a
		 * RuntimeException, and a non-numeric value makes parseDouble throw NumberFormatException.
		 */
		private double getEnergy(final Map<String, String> properties) {
			String energyString = properties.get(ENERGY_PROP_NAME);
			if (energyString == null) {
				throw new RuntimeException("Output file does not contain 'energy' property");
			}
			return Double.parseDouble(energyString);
		}

		public void saveGeneratedMap(final File mapFile) {
			mapCreator.saveGeneratedMap(mapFile);
		}
	}
}

/*
 * Writes a chemical sample to a .map file in two steps on the same file: the sample section
 * through the inherited writeToFile, then the map's frames through writeFrames. write saves a
 * whole sample and clears its modified state; writeSelection saves a stripped sample, passing
 * hidden part IDs to writeFrames.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MapWriter extends CSFWriter {

	private static Logger m_log = LogManager.getLogger(MapWriter.class);

	public MapWriter() {
		// Replaces the inherited supported types so this writer accepts only MAP.
		m_supportedTypes.clear();
		m_supportedTypes.add(CACheFileType.MAP);
	}

	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		// A null or empty path shows an error dialog and returns without throwing.
		if (path == null || path.length() == 0) {
			String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
			JOptionPane.showMessageDialog(null, msg,
					com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"), JOptionPane.ERROR_MESSAGE);
			m_log.error("could not save - invalid path");
			return;
		}
		try {
			File file = new File(path);
			assert chemicalSample.getFileType() == CACheFileType.MAP
					&& CACheFileType.getFileType(file.getName()) == CACheFileType.MAP : "Map file type expected";
			if (!file.exists()) {
				file.createNewFile();
			}
			// Only the map at index 0 is written.
			IMap map = chemicalSample.getMap(0);
			map.makeCSReadyForSaving();
			writeToFile(chemicalSample, file);
			map.writeFrames(file);
			// Reached only after both writes succeed; an IOException skips this and is rethrown as
			// CACheException.
			chemicalSample.setFileSystemModifiedDTM(file.lastModified());
			chemicalSample.setIsModified(false);
		} catch (IOException e) {
			m_log.error("Cannot write MAP", e);
			throw new CACheException(e.getMessage());
		}
	}
	
	/**
	 * Leaves the sample's modified state unchanged and lets IOException propagate.
	 */
	public void writeSelection(ChemicalSample strippedSample, Set<PartRef> hiddenIDs, SCIGRESSMap sourceMap, final File targetFile) throws IOException {
		sourceMap.makeCSReadyForSaving();
		writeToFile(strippedSample, targetFile);
		sourceMap.writeFrames(targetFile, hiddenIDs);
	}
}

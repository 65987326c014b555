/*
 * Saves a chemical sample as a US-ASCII CSF text file. write checks the path, creates the file if
 * it is missing, hands it to writeToFile and then records the file's modification time on the
 * sample. writeToFile increments the sample version and picks either the sample itself or a
 * reduced copy. writeChemicalSample then prints a "molstruct" header, info lines, the view
 * transform and each sample part in sorted key order. After the stream is closed the sample is
 * marked unmodified.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.TableID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSFWriter extends MoleculeWriterAdapter
{


	private static Logger m_log = LogManager.getLogger(CSFWriter.class);
	
	public CSFWriter()
	{
		m_supportedTypes.add(CACheFileType.CSF);
	}

	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException
	{
		
		try {
		// An empty or null path shows an error dialog and returns without an exception, so no file
		// is touched.
		if (path == null || path.length() == 0) {
			String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
			javax.swing.JOptionPane.showMessageDialog(null, msg, com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			m_log.error("could not save - invalid path");
			return;
		}
		
		File file = new File(path);
		
		if (!file.exists())
		{
			if (!file.createNewFile())
			{
				CACheException ce = new CACheException(com.scigress.ResourceManager.getResource("COULD_NOT_CREATE_FILE") + ": " + file.getPath());
				m_log.error(ce);
				throw ce;
			}
		}
		
		writeToFile(chemicalSample, file);
		// The timestamp is read after writeToFile has closed the stream, so it matches the
		// finished file.
		chemicalSample.setFileSystemModifiedDTM(file.lastModified());
		
		} catch (IOException e)
		{
			m_log.error("Cannot write CSF",e);
			throw new CACheException(e.getMessage());
		}
	}
	
	/**
	 * Protected so that callers in the package or subclasses can write to a given File without the
	 * path checks in write.
	 */
	protected File writeToFile(ChemicalSample chemicalSample, File file) throws IOException{

		if (!file.exists())
		{
			try {
				if (!file.createNewFile())
				{
					CACheException ce = new CACheException(com.scigress.ResourceManager.getResource("COULD_NOT_CREATE_FILE") + ": " + file.getPath());
					m_log.error(ce);
					throw ce;
				}
			} catch (IOException e) {
				CACheException ce = new CACheException(com.scigress.ResourceManager.getResource("COULD_NOT_CREATE_FILE") + ": " + file.getPath());
				m_log.error(ce);
				e.printStackTrace();
			}
		}
		
		// The version is incremented before writing, so the "Version" line in the file shows the
		// new number.
		chemicalSample.incrementVersion();
		
		FileOutputStream fos = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "US-ASCII");
		PrintWriter out = new PrintWriter(osw);

		// A MAP-type sample saved under a CSF file type is written from a full copy with
		// calculation_history removed and map windows deleted, with the copy's type set to CSF;
		// the caller's sample keeps all of these.
		if (chemicalSample.getFileType() == CACheFileType.MAP
				&& CACheFileType.getFileType(file.getName()) == CACheFileType.CSF){
			
			ChemicalSample copy = chemicalSample.copyAll();
			TableID tid = (TableID)DataDictionary.getInstance().getTableID("calculation_history");
			copy.removeSamplePart(tid);
			WindowView viewTable = copy.getWindowViewTable();
			if (viewTable != null) {
				viewTable.deleteAllMapWindows();
			}
			copy.setFileType(CACheFileType.CSF);
			writeChemicalSample(copy, out);
		} else {
			writeChemicalSample(chemicalSample, out);
		}
		// PrintWriter does not throw on write errors, so from here only failures to open the
		// stream reach the caller as IOException.
		out.flush();
		out.close();

		chemicalSample.setIsModified(false);

		return file;
	}
	
	private static void writeChemicalSample( ChemicalSample chemicalSample, PrintWriter out)
	{
		StringBuffer sb = new StringBuffer(132);

		chemicalSample.setDistanceCheckSum();
		// The header is "molstruct", then the system string, an underscore and the current date
		// with spaces turned into underscores, keeping it one token for CSFReader; " 0x0000" ends
		// that line.
		sb.append("molstruct");
		sb.append(chemicalSample.getSysString());
		sb.append('_');

		Date date = new Date();
		String sdate = date.toString();
		sdate = sdate.replace(' ', '_');
		sb.append(sdate);

		out.print(sb);

		out.println("  0x0000");
		out.println("Written by SCIGRESS on " + new Date().toString());
		out.println("Using Data Dictionary " + DataDictionary.getInstance().getDate());
		out.println("Version " + chemicalSample.getVersion());
		chemicalSample.getViewTransform().write(out);

		// Sorting the keys gives a fixed order of parts whatever the map's order; null parts are
		// skipped.
		List<String >keys= new ArrayList<String>( chemicalSample.getSampleParts().keySet());
		Collections.sort(keys);

		for (String key : keys)
		{
			SamplePart sampPart = chemicalSample.getSampleParts().get(key);
			if (sampPart != null) sampPart.write(out);
		}
	}
}

/*
 * Saves the workspace's rendered picture of a sample as a PNG file. The image is fetched from the
 * workspace proxy by the sample's path, so that path is all this code reads from the sample. A
 * missing proxy, an empty path and a missing image each show an error dialog and are logged, then
 * return without writing or throwing. Only an IOException from the image write reaches the caller,
 * wrapped in the checked exception.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.proxy.WorkspaceProxy;
import com.scigress.proxy.WorkspaceProxyContainer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PNGWriter extends MoleculeWriterAdapter {
	
	private static Logger m_log = LogManager.getLogger(PNGWriter.class);
	private static final String m_format = "png";

	public PNGWriter(){
		m_supportedTypes.add(CACheFileType.PNG);
		// Marks this writer as one that produces an image rather than molecule records.
		m_isImageFormat = true;  
		
	}

	@Override
	public void write(ChemicalSample chemicalSample, String path)
			throws CACheException {
		
		WorkspaceProxy proxy = WorkspaceProxyContainer.getWorkspaceProxy();
		if(proxy == null){
			String msg = "WorkspaceProxy is null" ;
			String title = "Error";
			JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
			m_log.error("WorkspaceProxy is null");
			return;
		}
		try {
			if (path == null || path.length() == 0) {
				String msg = com.scigress.ResourceManager.getResource("EMPTY_PATH");
				 
				JOptionPane.showMessageDialog(null, msg, com.scigress.ResourceManager.getResource("EMPTY_PATH_TITLE"),
						JOptionPane.ERROR_MESSAGE);
				m_log.error("could not save - invalid path");
				return;
			}
			File file = new File(path);
			
			BufferedImage image = proxy.getBufferedImage(chemicalSample.getPath());
			if(image == null){
				String msg = "BufferedImage is null" ;
				String title = "Error";
				JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
				m_log.error("BufferedImage is null");
				return;
			}
			
			m_log.debug("Writing png to " + file.getPath()); 
			    
			ImageIO.write(image, m_format, file ) ;   
		} catch (IOException e) {
			throw new CACheException(e.getMessage());
		}
		
	}

}

/*
 * Adds the CSS file type to the inherited supported-types list; write accepts any sample and path.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;

public class PLFWriter extends MoleculeWriterAdapter {
	
	public PLFWriter(){
		m_supportedTypes.add(CACheFileType.CSS);
	}
	
	
	@Override
	public void write(ChemicalSample chemicalSample, String path)
			throws CACheException {
		// Nothing is written for this format.
	}

}

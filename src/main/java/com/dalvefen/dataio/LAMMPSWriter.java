/*
 * Writes a chemical sample as LAMMPS input after asking the user which potential to use, through
 * the potential dialog in its ALL use case; the conversion itself is handed to LAMMPSbdl2ldt.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;

import java.io.File;

import javax.swing.JFrame;

//--------------------------------------------------------------------------------------------------------------- 
public class LAMMPSWriter extends MoleculeWriterAdapter 
{
	private JFrame frame;
		
	//---------------------------------------------------------------------------------------------------------------
	public LAMMPSWriter(JFrame frame)
	{
		// Adds both LAMMPS file types to the supported-type list inherited from
		// MoleculeWriterAdapter.
		m_supportedTypes.add(CACheFileType.LAMMPS_LDT);
		m_supportedTypes.add(CACheFileType.LAMMPS_LIN);
		
		this.frame = frame;
	}
	//---------------------------------------------------------------------------------------------------------------
	/**
	 * Writes out the chemical sample in the requested format.
	 * 
	 * @param chemicalSample	the chemical sample to be saved
	 * @param pathWithFile		path and filename of the file to be stored
	 * @exception CACheException when error occurs
	 * 
	 */
	@Override
	public void write(ChemicalSample chemicalSample, String pathWithFile) throws CACheException 
	{
		// No preselected potential is passed, so in the ALL case the dialog opens on the internal
		// tab with SCIGRESS chosen.
		LAMMPSPotentialDialog potentialDialog = new LAMMPSPotentialDialog(
				frame, chemicalSample, null, false, LAMMPSPotentialResources.UseCase.ALL);
		potentialDialog.setLocationRelativeTo(frame);
		// The dialog is modal, so this call blocks until OK or Cancel disposes it.
		potentialDialog.setVisible(true);		
		
		// Cancelling returns without writing anything and without raising an error.
		if (potentialDialog.isCancelled()) return;			
		
		LAMMPSbdl2ldt bdl2ldt = new LAMMPSbdl2ldt(new File(pathWithFile));		
		bdl2ldt.createSimpleLAMMPSInput(chemicalSample, potentialDialog.getSelectedPotential());			
		
		// The converter reports failure through an error message rather than an exception, so a
		// non-null message is turned into a CACheException here.
		if (bdl2ldt.getErrorMessage() != null)
			throw new CACheException(bdl2ldt.getErrorMessage());		
	}
	//---------------------------------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------------------------

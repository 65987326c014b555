/*
 * Presents a modal dialog in which the user picks a LAMMPS potential for a chemical sample. The
 * widgets come from a LAMMPSPotentialResources instance; this class only lays them out and reads
 * them back. For the ALL use case it builds four tabs in a fixed order: internal, external, UFF
 * and Kremer-Grest. The indices 0 to 3 are hard-coded both when reading the choice and when
 * preselecting a tab, so the order of the addTab calls must stay in step with both. For JUST_UFF
 * and JUST_KG, the single matching panel goes straight into the main panel. Callers show the
 * dialog, check isCancelled and, if it is false, call getSelectedPotential.
 */
package com.dalvefen.dataio;

import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.LAMMPSPotential;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

//---------------------------------------------------------------------------------------------------------------
/**
 * Dialog for interaction with user for the selection of a LAMMPS potential
 *
 */
public class LAMMPSPotentialDialog extends JDialog
{
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Starts true, and only the OK handler clears it after a valid selection, so closing the
	 * window or pressing Cancel both leave the dialog reported as cancelled.
	 */
	private boolean cancelled = true;
	
	private LAMMPSPotentialResources res;
	/**
	 * Created for every use case but added to the window only for ALL; in the other cases it has
	 * no tabs and getSelectedIndex returns -1, which getSelectedPotentialType relies on.
	 */
	private JTabbedPane tabbedPane;
	
	private LAMMPSPotentialResources.UseCase useCase;
	
	//---------------------------------------------------------------------------------------------------------------
	/**
	 * Dialog for interaction with user for the selection of a LAMMPS potential.
	 * Constructor accepts use cases.
	 * 
	 * @param frame					parent frame
	 * @param cs					selected chemical sample for which data is to be generated
	 * @param preselectedPotential	potential currently associated with the file
	 * @param mdIFAvailable			indicates whether PLD Generation MD Interface is available for free species and 
	 * 								intramolecular potentials
	 * @param useCase				indicates in what use case the dialog will be used and which controls are to be shown
	 */
	public LAMMPSPotentialDialog(JFrame frame, ChemicalSample cs, LAMMPSPotential preselectedPotential, 
			boolean mdIFAvailable, LAMMPSPotentialResources.UseCase useCase) 
	{
		super(frame);
		
		this.useCase = useCase;
		
		// Built before initGUI because initGUI takes every radio button, panel and button from it.
		res = new LAMMPSPotentialResources(frame, cs, preselectedPotential, mdIFAvailable, useCase);
		
		initGUI();
		
		// Must follow initGUI, which creates tabbedPane; a given potential chooses its tab,
		// otherwise in the ALL case the internal tab opens with the SCIGRESS option chosen.
		if (preselectedPotential != null) 
			setSelectedTab(preselectedPotential);
		else if (useCase == LAMMPSPotentialResources.UseCase.ALL)
		{
			tabbedPane.setSelectedIndex(0);
			// doClick selects the button and fires its action listeners, so anything res attaches
			// to that choice runs as if the user had clicked it.
			res.getSCIGRESSRadioButton().doClick();			
		}
		
		setLocationRelativeTo(frame);
		
		// okButton is only assigned inside initGUI, so this must come after it; pressing Enter
		// then runs the validating OK handler.
		getRootPane().setDefaultButton(okButton);
	}
	//---------------------------------------------------------------------------------------------------------------
	/**
	 * Indicates whether the dialog was cancelled
	 * 
	 * @return true if the dialog was cancelled
	 */
	public boolean isCancelled() 
	{
		return cancelled;
	}
	//---------------------------------------------------------------------------------------------------------------
	/**
	 * Retrieves the selected potential
	 * 
	 * @return The selected potential.
	 */
	public LAMMPSPotential getSelectedPotential()
	{
		// The type is derived from the current tab and radio buttons at call time, so it reflects
		// what was showing when the dialog closed; res then builds the potential for that type.
		LAMMPSPotential.Type type = getSelectedPotentialType();
		
		return res.getSelectedPotential(type);
	}
	//---------------------------------------------------------------------------------------------------------------
	private void initGUI() 
	{
		setModal(true);
		
		String titleKey = null;
		
		if (useCase == LAMMPSPotentialResources.UseCase.ALL)
			titleKey = "LAMMPS_POT_TITLE";
		else if (useCase == LAMMPSPotentialResources.UseCase.JUST_UFF)
			titleKey = "LAMMPS_POT_UFF_TITLE";
		else if (useCase == LAMMPSPotentialResources.UseCase.JUST_KG)
			titleKey = "LAMMPS_POT_KG_TITLE";
		
		setTitle(ResourceManager.getString(titleKey));
		
		getContentPane().setLayout(new BorderLayout());

		// Set before the pack call at the end of initGUI, so the dialog opens at 500 by 700.
		setPreferredSize(new Dimension(500, 700));

		JPanel mainPanel = new JPanel(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		tabbedPane = new JTabbedPane();
		
		if (useCase == LAMMPSPotentialResources.UseCase.ALL)
			mainPanel.add(tabbedPane, BorderLayout.CENTER);
		
		if (useCase == LAMMPSPotentialResources.UseCase.ALL)
		{			
			JPanel internalPotentialsPanel = new JPanel(new GridBagLayout());
		
			internalPotentialsPanel.add(res.getLAMMPSRadioButton(), new GridBagConstraints(0, 0, 1, 1, 0, 0, 
					GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
		
			JScrollPane lammpsScrollPane = res.getLAMMPSScrollPane();
			
			lammpsScrollPane.setPreferredSize(new Dimension(220, 140));
			
			internalPotentialsPanel.add(lammpsScrollPane, new GridBagConstraints(0, 1, 1, 1, 1, 0.5, 
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			internalPotentialsPanel.add(res.getSCIGRESSRadioButton(), new GridBagConstraints(0, 2, 1, 1, 0, 0, 
					GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
			
			JScrollPane scigressScrollPane = res.getSCIGRESSScrollPane();
			scigressScrollPane.setPreferredSize(new Dimension(220, 140));
			
			internalPotentialsPanel.add(scigressScrollPane, new GridBagConstraints(0, 3, 1, 1, 1, 0.5, 
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			
			internalPotentialsPanel.add(res.getGenerateIntramolecularCheckBox(LAMMPSPotential.Type.INTERNAL_SCIGRESS), 
					new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
					
			internalPotentialsPanel.add(res.getOPLSUARadioButton(), new GridBagConstraints(0, 5, 1, 1, 0, 0, 
					GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
			
			// Added first so it is tab 0; the following addTab calls give external index 1, UFF 2
			// and Kremer-Grest 3, the indices getSelectedPotentialType and setSelectedTab assume.
			tabbedPane.addTab(ResourceManager.getString("LAMMPS_POT_INT_TITLE"), internalPotentialsPanel);
		}
		
		if (useCase == LAMMPSPotentialResources.UseCase.ALL)
		{			
			JPanel externalPotentialsPanel = res.getExternalPotentialsPanel();
			tabbedPane.addTab(ResourceManager.getString("LAMMPS_POT_EXT_TITLE"), externalPotentialsPanel);
		}
		
		if (useCase == LAMMPSPotentialResources.UseCase.ALL || useCase == LAMMPSPotentialResources.UseCase.JUST_UFF)
		{			
			JPanel uffPanel = res.getUFFPanel();
			
			if (useCase == LAMMPSPotentialResources.UseCase.ALL)
				tabbedPane.addTab(ResourceManager.getString("LAMMPS_POT_UFF_TITLE"), uffPanel);
			else
				mainPanel.add(uffPanel, BorderLayout.CENTER);
		}
		
		if (useCase == LAMMPSPotentialResources.UseCase.ALL || useCase == LAMMPSPotentialResources.UseCase.JUST_KG)
		{			
			JPanel kremerGrestPanel = res.getKremerGrestPanel();
			
			if (useCase == LAMMPSPotentialResources.UseCase.ALL)
				tabbedPane.addTab(ResourceManager.getString("LAMMPS_POT_KG_TITLE"), kremerGrestPanel);
			else
				mainPanel.add(kremerGrestPanel, BorderLayout.CENTER);				
		}
			
		okButton = res.getOKButton();
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				LAMMPSPotential.Type type = getSelectedPotentialType();
				
				// A null message means the selection for this type is acceptable; any other string
				// is shown and the dialog stays open so the user can change the choice.
				String errMessage = res.isSelectionValid(type);
				
				if (errMessage == null)
				{					
					cancelled = false;
					dispose();
				}
				else
				{
					JOptionPane.showMessageDialog(LAMMPSPotentialDialog.this, errMessage, 
							ResourceManager.getString("LAMMPS_POT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
			
		cancelButton = res.getCancelButton();
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Leaves cancelled at its initial true.
				dispose();
			}
		});		

		JPanel buttonPanel = new JPanel(new BorderLayout());

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

		JPanel buttonGridPanel = new JPanel(new GridLayout(2, 1, 10, 10));

		buttonGridPanel.add(okButton);
		buttonGridPanel.add(cancelButton);

		buttonPanel.add(buttonGridPanel, BorderLayout.NORTH);

		getContentPane().add(buttonPanel, BorderLayout.EAST);

		pack();
	}	
	//---------------------------------------------------------------------------------------------------------------
	private LAMMPSPotential.Type getSelectedPotentialType()
	{
		LAMMPSPotential.Type type = null;
		
		// The checks run in this order; in JUST_UFF and JUST_KG the empty tab pane reports index
		// -1, so the use case alone decides. Example: ALL with tab 0 open and the OPLS-UA radio
		// selected fails the UFF test (index 0, not 2), fails the LAMMPS and SCIGRESS tests, and
		// yields INTERNAL_OPLSUA.
		if (useCase == LAMMPSPotentialResources.UseCase.JUST_UFF || tabbedPane.getSelectedIndex() == 2)
			type = LAMMPSPotential.Type.UFF;
		else if (tabbedPane.getSelectedIndex() == 0 && res.getLAMMPSRadioButton().isSelected())
			type = LAMMPSPotential.Type.INTERNAL_LAMMPS;
		else if (tabbedPane.getSelectedIndex() == 0 && res.getSCIGRESSRadioButton().isSelected())
			type = LAMMPSPotential.Type.INTERNAL_SCIGRESS;
		else if (tabbedPane.getSelectedIndex() == 0 && res.getOPLSUARadioButton().isSelected())
			type = LAMMPSPotential.Type.INTERNAL_OPLSUA;
		else if (useCase == LAMMPSPotentialResources.UseCase.ALL && tabbedPane.getSelectedIndex() == 3
				|| useCase == LAMMPSPotentialResources.UseCase.JUST_KG)
			type = LAMMPSPotential.Type.INTERNAL_KREMER_GREST;
		else if (tabbedPane.getSelectedIndex() == 1)
			type = LAMMPSPotential.Type.EXTERNAL;
		
		// Null when no branch matches, for example tab 0 open with none of its three radio buttons
		// selected.
		return type; 
	}
	//---------------------------------------------------------------------------------------------------------------
	private void setSelectedTab(LAMMPSPotential potential)
	{
		// Only ALL has tabs to select; the single-panel use cases show their only panel anyway.
		if (useCase != LAMMPSPotentialResources.UseCase.ALL)
			return;
		if (potential.getType() == LAMMPSPotential.Type.UFF)
			tabbedPane.setSelectedIndex(2);
		else if (potential.getType() == LAMMPSPotential.Type.EXTERNAL)
			tabbedPane.setSelectedIndex(1);
		else if (potential.getType() == LAMMPSPotential.Type.INTERNAL_KREMER_GREST)
			tabbedPane.setSelectedIndex(3);
		else if (potential.getType().isInternal())			
			tabbedPane.setSelectedIndex(0);
	}
	//---------------------------------------------------------------------------------------------------------------
}
//---------------------------------------------------------------------------------------------------------------

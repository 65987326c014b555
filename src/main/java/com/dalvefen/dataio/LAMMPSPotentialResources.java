package com.dalvefen.dataio;

import com.jidesoft.swing.MultilineLabel;
import com.scigress.CACheFileType;
import com.scigress.PrintfFormat;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.LAMMPSConditions;
import com.scigress.chemicalsample.LAMMPSPotential;
import com.scigress.chemicalsample.LAMMPSPotential.External;
import com.scigress.chemicalsample.LAMMPSPotential.Type;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.kg.KGData;
import com.scigress.chemicalsample.kg.KGForceField;
import com.scigress.chemicalsample.kg.KGSingleChainProperties;
import com.scigress.install.KnownEngines;
import com.scigress.util.CommandUtilWorker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI class for managing LAMMPS potential selection.
 *
 */
public class LAMMPSPotentialResources implements CommandUtilWorker.OutputListener {

	private final static Logger log = LogManager.getLogger(LAMMPSPotentialResources.class);
	
	/**
	 * Folder name that is the only potential folder accepted when the MD interface is not
	 * available; isNONMDIFPotentialFolder compares folder names to it exactly and then checks each
	 * .ppf file against ljDreidingHeaders.
	 */
	public final static String NON_MD_IF_POTENTIAL = "LJDreiding";
	
	/**
	 * Decides which panels initGUI builds: ALL builds every panel, JUST_KG builds only the
	 * Kremer-Grest panel and JUST_UFF builds only the UFF panel. The four radio buttons and the OK
	 * and Cancel buttons are built in every case, so panels that are not built leave their fields
	 * null.
	 */
	public enum UseCase {

		/**
		 * Use case: User applied UFF on sample => use UFF potential and continue; 
		 */
		JUST_UFF,
		
		/**
		 * Complete configuration: LAMMPS, OPLS-UA, SCIGRESS, External, Kremer-Grest and UFF
		 */
		ALL,

		/**
		 * Use case: User needs Kremer-Grest force field (force field based on polymer) => generate force field and proceed.
		 */
		JUST_KG;
		
	}
	/**
	 * Created only for UseCase.ALL, like the two potential lists and the external potentials
	 * panel; in the other use cases these stay null.
	 */
	private JScrollPane lammpsScrollPane;

	private JScrollPane scigressScrollPane;

	private JPanel uffPanel;

	private JButton okButton;

	private JButton cancelButton;
	
	/**
	 * Entries are PotentialFolder objects, so the list shows folder names while each entry keeps
	 * its full path.
	 */
	private JList<PotentialFolder> scigressList;

	/**
	 * Holds the names taken from the first column of pot_type.csv.
	 */
	private JList<String> lammpsList;

	private JTextArea uffOutputArea;

	private JScrollPane uffOutputScrollPane;
	
	private JRadioButton scigressRadioButton;

	private JRadioButton lammpsRadioButton;
	
	private JRadioButton oplsuaRadioButton;

	private JRadioButton uffRadioButton;

	private JButton startUFFButton;

	private JButton cancelUFFButton;
	
	private JPanel externalPotentialsPanel;
	
	private JTextArea extPotInputArea;
	
	private JTextArea extPotNotesArea;

	private JRadioButton extPotMetalUnits;

	private JRadioButton extPotRealUnits;

	/**
	 * Records whether the user edited the details of an external potential;
	 * getSelectedPotential(EXTERNAL) writes those edits back to the library before it builds its
	 * result.
	 */
	private ExternalDetailsListener externalDetailsListener;

	/**
	 * Model behind externalPotentialsList; importing and removing update it together with
	 * externalPotentialsLibrary so the list shows what the library holds.
	 */
	private DefaultComboBoxModel<LAMMPSPotential> externalPotentialsModel;
	
	private JList<LAMMPSPotential> externalPotentialsList;
	
	private JButton removeExtPotButton;
	
	private Window owner;

	/**
	 * Starts as the potential passed to the constructor, but getSelectedInternalPotential and
	 * getSelectedExternalPotential replace it with the object for the current choice, so it
	 * carries the intramolecular flag and external details that were last applied.
	 */
	private LAMMPSPotential preselectedPotential;
	
	private ChemicalSample cs;

    /**
     * The "Potentials" folder inside the LAMMPS plugin folder; each sub-folder holding .ppf files
     * becomes one entry of scigressList.
     */
    private File potentialsFolder;
    
    /**
     * CSV file whose first column, after a header line, names the LAMMPS potentials.
     */
    private File lammpsPotentialsCSV;

    /**
     * CIF export of the sample for the current UFF run; done derives the names of the generated
     * files from it.
     */
    private File cifFile;
    
    /**
     * When false, only the NON_MD_IF_POTENTIAL folder can appear among the folder potentials.
     */
    private boolean mdIFAvailable;
	
    private boolean cancelled = true;
    
    private PotentialTypeListener potentialTypeListener;
    
    /**
     * Worker of the latest UFF run, null until the first start; its state tells
     * PotentialTypeListener whether a run is in progress.
     */
    private CommandUtilWorker uffWoker;
    
    /**
     * Unique temporary folder created next to the sample file for one UFF run; done deletes it
     * unless debug mode is enabled.
     */
    private File uffTmpFolder;
    
    /**
     * Lines of the generated in. file; together with uffDataContent, a non-null value means a UFF
     * result is available.
     */
    private ArrayList<String> uffInContent;
    
    /**
     * Lines of the generated data. file, read in done together with uffInContent.
     */
    private ArrayList<String> uffDataContent;
    
    /**
     * Set by getExternalPotentials from LAMMPSExternalPotentialsLibrary.getInstance; import,
     * remove and synchronize all go through this instance.
     */
    private LAMMPSExternalPotentialsLibrary externalPotentialsLibrary;
    
	private JPanel kremerGrestPanel;

	private JRadioButton preCalcPolymerButton;

	/**
	 * Radio button for entering Kremer-Grest force-field values directly, in one ButtonGroup with
	 * preCalcPolymerButton.
	 */
	private JRadioButton kremerGrestUserDataButton;

	private JComboBox<KGSingleChainProperties> kgPolymerCombo;

	private JTextField polyMeanSqField;

	private JTextField polyContourField;

	private JTextField polyMaxExtField;

	private JTextField polyMolMassField;

	private JTextField polyTemperatureField;

	private JTextField polyRHOField;

	private JTextField polyEntanglementField;

	private JTextField polyNumberMonoField;

	/**
	 * Runs calculateKremerGrest; PolymerActionListener enables it only when the precalculated
	 * option is chosen and a polymer is selected.
	 */
	private JButton calcKGFFDataButton;

	private JTextField polyStiffnessField;

	private JTextField kgBeadMassField;

	private JTextField kgSigmaField;

	private JTextField kgEpsilonField;

	private JCheckBox drawPolymerCheckBox;

	private JTextField beadCountField;

	/**
	 * Formats Kremer-Grest values with eight significant digits in the US locale, so the text
	 * always uses '.' as decimal separator; for example 0.000123456789 becomes "0.00012345679".
	 */
	private PrintfFormat formatter;

	private UseCase useCase;
    
	/**
	 * Created lazily by getGenerateIntramolecularCheckBox and holds at most two check boxes: one
	 * shared by every internal type, stored under INTERNAL_SCIGRESS, and one for EXTERNAL.
	 */
	private HashMap<Type, JCheckBox> generateIntramolecularMap;
	
	public LAMMPSPotentialResources(Window owner, ChemicalSample chemicalSample, LAMMPSPotential preselectedPotential, boolean mdIFAvailable, UseCase useCase) {

		// Fields are stored before initGUI because building the GUI reads owner, mdIFAvailable and
		// useCase.
		this.owner = owner;
		this.cs = chemicalSample;
		this.preselectedPotential = preselectedPotential;
		this.mdIFAvailable = mdIFAvailable;
		this.useCase = useCase;

		// Must exist before initGUI, which attaches it to the radio buttons.
		potentialTypeListener = new PotentialTypeListener();
		
		// Both paths are set before initGUI, which reads the CSV file and scans the folder while
		// it builds the lists.
		File lammpsFolder = KnownEngines.LAMMPS.getPluginFolder();
		potentialsFolder = new File(lammpsFolder, "Potentials");
		lammpsPotentialsCSV = new File(potentialsFolder, "pot_type.csv");
		
		// Polymer formatter
        formatter = new PrintfFormat(Locale.US, "%.8g");
        
		// initGUI creates every component that selectUserPotential clicks or fills, so it has to
		// run first.
		initGUI();
		
		// With no preselected potential, nothing is selected and the panels keep the states
		// initGUI gave them.
		if (this.preselectedPotential != null) {
			selectUserPotential();
		}
		
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Returns the potential that the user selected. Note that this may be either INTERNAL, KREMER_GREST, EXTERNAL or UFF
	 * <p>
	 * Return null if user did not selected anything.
	 * 
	 * @param type type of potential that is requested
	 */
	public LAMMPSPotential getSelectedPotential(Type type) {
		
		// For the three internal types a result needs both the matching radio button and, where a
		// list exists, a selected entry; otherwise control falls through to the final null. All
		// three read the shared intramolecular check box, since getGenerateIntramolecularCheckBox
		// maps every internal type to one box.
		if (type == Type.INTERNAL_LAMMPS) {
			if (lammpsRadioButton.isSelected() && lammpsList.getSelectedValue() != null) {
				return new LAMMPSPotential(lammpsList.getSelectedValue(), getGenerateIntramolecularCheckBox(type).isSelected());
			}

		} else if (type == Type.INTERNAL_SCIGRESS) {
			if (scigressRadioButton.isSelected() && scigressList.getSelectedValue() != null) {
				// The selected PotentialFolder is copied into a plain File with the same absolute
				// path before it is wrapped.
				return new LAMMPSPotential(new File(scigressList.getSelectedValue().getAbsolutePath()), getGenerateIntramolecularCheckBox(type).isSelected()); 
			}
			
		} else if (type == Type.INTERNAL_OPLSUA) {
			// OPLS-UA has no list, so the selected radio button alone is enough.
			if (oplsuaRadioButton.isSelected()) {
				return new LAMMPSPotential(Type.INTERNAL_OPLSUA, getGenerateIntramolecularCheckBox(type).isSelected()); 
			}

		} else if (type == Type.INTERNAL_KREMER_GREST) {
			// Returned without checking any radio button; getKremerGrestData parses the panel's
			// text fields and throws NumberFormatException on text that does not parse, so
			// isSelectionValid(INTERNAL_KREMER_GREST) should pass first.
			return new LAMMPSPotential(getKremerGrestData()); 
		
		} else if (type == Type.EXTERNAL) {
			
			// Pending edits in the detail areas are saved to the library first, so the potentials
			// read next carry the text the user sees.
			if (externalDetailsListener.isContentChanged()) {
				synchronizeExternalPotential();
			}
			ArrayList<LAMMPSPotential> selectedPotentials = new ArrayList<LAMMPSPotential>(externalPotentialsList.getSelectedValuesList());
			// A library with exactly one entry counts as selected even when the user selected
			// nothing, the same rule isSelectionValid, setExternalPotentialEnabled and
			// removeSelectedPotentials follow.
			if (selectedPotentials.size() == 0 && externalPotentialsModel.getSize() == 1) {
				selectedPotentials.add(externalPotentialsModel.getElementAt(0));
			}
			
			// The first selected entry creates the result, taking its name, units, input and note
			// plus the EXTERNAL intramolecular check box; at least one entry has to be selected or
			// implied, which isSelectionValid(EXTERNAL) checks.
			LAMMPSPotential externalPotential = 
					new LAMMPSPotential(selectedPotentials.get(0).toString(), 
							selectedPotentials.get(0).getExternalPotential().getUnits(),
							selectedPotentials.get(0).getExternalPotential().getInput(), 
							selectedPotentials.get(0).getExternalPotential().getNote(),
							getGenerateIntramolecularCheckBox(type).isSelected());
			// Later selections are appended with addExternal; with three selected entries, the
			// first builds the object and entries 1 and 2 are added to it.
			for (int i=1; i<selectedPotentials.size(); i++) {
				externalPotential.addExternal(
						selectedPotentials.get(i).toString(), 
						selectedPotentials.get(i).getExternalPotential().getUnits(),
						selectedPotentials.get(i).getExternalPotential().getInput(), 
						selectedPotentials.get(i).getExternalPotential().getNote());
			}
			return externalPotential;
		
		} else if (type == Type.UFF) {

			// A result computed in this dialog wins; otherwise the preselected potential is
			// returned if it already holds UFF content, which requires the constructor to have
			// been given a preselected potential.
			if (uffInContent != null && uffDataContent != null) {
				return new LAMMPSPotential(uffInContent, uffDataContent);
			} else if (preselectedPotential.getUFFInContent() != null && preselectedPotential.getUFFDataContent() != null) {
				return preselectedPotential;
			}
			
		}
		
		// Reached when the requested type's radio button is not selected or its list has no
		// selection.
		return null;
	}

	/**
	 * Receives each line the UFF script prints; the worker may call it off the Swing event thread,
	 * where components must not be touched, so the append is then queued with invokeLater, while a
	 * call on the event thread appends directly. After each line the horizontal scroll bar returns
	 * to the left edge so a long line does not leave the view scrolled sideways.
	 */
	@Override
	public synchronized void output(final String line, boolean error) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(
					new Runnable() {
						@Override
						public void run() {
							uffOutputArea.append(line +"\n");
							JScrollBar hScroll = uffOutputScrollPane.getHorizontalScrollBar(); 
							hScroll.setValue(hScroll.getMinimum());
						}
					}
			);
		} else {
			uffOutputArea.append(line +"\n");
			JScrollBar hScroll = uffOutputScrollPane.getHorizontalScrollBar(); 
			hScroll.setValue(hScroll.getMinimum());
		}
	}

	/**
	 * Answers the script's interactive question about replicating the cell into a supercell with
	 * "n" and a line separator so the run does not wait for input; returns null for any other
	 * line.
	 */
	@Override
	public String collectAnswer(String line) {
		if (line.startsWith("Would you like to replicate") && line.endsWith("in the supercell? [y/n]: ")) {
			return "n" + System.lineSeparator(); 
		}
		return null;
	}

	/**
	 * Completion callback of the UFF worker; it loads the result only for a FINISHED run with exit
	 * code 0, and in every case refreshes the controls and removes the temporary folder.
	 */
	@Override
	public void done(CommandUtilWorker.State state, Integer exitValue) {
		if (state == CommandUtilWorker.State.FINISHED) {
			output("UFF assignement finished\n", false);
			// A missing or nonzero exit value leaves uffInContent and uffDataContent as they were,
			// so a result from an earlier successful run stays available.
			if (uffWoker.getExitValue() != null && uffWoker.getExitValue().intValue() == 0) {
				// The script's outputs are named from the CIF file name without its extension; for
				// "sample.cif" it looks for "in.sample" and "data.sample" in the same temporary
				// folder.
				String nameCore = cifFile.getName().substring(0, cifFile.getName().lastIndexOf('.'));
				File uffInFile = new File(cifFile.getParentFile(), "in." + nameCore);
				File uffDataFile = new File(cifFile.getParentFile(), "data." + nameCore);
				// Both files must exist; if either is missing, neither content field changes and a
				// message names each missing file.
				if (uffInFile.exists() && uffDataFile.exists()) {
					// getContent returns null on a read error, which leaves the UFF result
					// reported as not calculated.
					uffInContent = getContent(uffInFile);
					uffDataContent = getContent(uffDataFile);
				} else {
					if (!uffInFile.exists()) {
						output(String.format("%s cannot be located.\n", uffInFile.getAbsolutePath()), true);
					}
					if (!uffDataFile.exists()) {
						output(String.format("%s cannot be located.\n", uffDataFile.getAbsolutePath()), true);
					}
				}
			} else {
				// A FINISHED state without an exit value is only logged, not shown in the output
				// area.
				if (uffWoker.getExitValue() == null) {
					log.error("UFF worker FINISHED but exit value is not known");
				} else {
					output(String.format("UFF assignement finished with exit code %d, ignoring this result.\n", uffWoker.getExitValue()), true);
				}
			}
		} else if (state == CommandUtilWorker.State.CANCELLED) {
			output("Cancelled UFF assignement\n", false);
		}
		// Called with a null event because the listener does not read it; it re-enables the radio
		// buttons and Cancel, and the OK button once a result exists.
		potentialTypeListener.actionPerformed(null);
		// The generated files were already read into memory, so the folder can go; in debug mode
		// it is kept.
		if (!SCIGRESSPreferences.isDebugModeEnabled() && uffTmpFolder.exists()) {
			Util.deleteDirectory(uffTmpFolder);
		}
	}
	
	/**
	 * Reads the file line by line without line terminators; on an IOException it reports the error
	 * in the output area and the log and returns null rather than a partial list.
	 */
	private ArrayList<String> getContent(File uffFile) {
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(uffFile))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException ioe) {
			String message = String.format("Error occurred when reading %s\n", uffFile.getAbsolutePath());
			output(message, true);
			log.error(message, ioe);
			lines = null;
		}
		return lines;
	}
	
	public JRadioButton getLAMMPSRadioButton() {
		return lammpsRadioButton;
	}
	
	public JRadioButton getSCIGRESSRadioButton() {
		return scigressRadioButton;
	}
	
	public JRadioButton getOPLSUARadioButton() {
		return oplsuaRadioButton;
	}
	
	public JRadioButton getUFFRadioButton() {
		return uffRadioButton;
	}
	
	public JScrollPane getLAMMPSScrollPane() {
		return lammpsScrollPane;
	}
	
	public JScrollPane getSCIGRESSScrollPane() {
		return scigressScrollPane;
	}

	/**
	 * Every internal type is mapped to INTERNAL_SCIGRESS so the LAMMPS, SCIGRESS and OPLS-UA
	 * choices share one check box, while EXTERNAL gets its own. Any type that is neither internal
	 * nor EXTERNAL has no entry, so the method returns null for it.
	 */
	public JCheckBox getGenerateIntramolecularCheckBox(Type type) {
        if (generateIntramolecularMap == null) {
            generateIntramolecularMap = new HashMap<Type, JCheckBox>();
		}
		
		if (type.isInternal()) {
			type = Type.INTERNAL_SCIGRESS;
		}
		
		if (type == Type.INTERNAL_SCIGRESS || type == Type.EXTERNAL) {
			// The box is created on first request and the same instance is returned afterwards, so
			// listeners and layout code all refer to one component per key.
			if (generateIntramolecularMap.get(type) == null) {
		        generateIntramolecularMap.put(type, new JCheckBox(ResourceManager.getString("LAMMPS_POT_GENERATE_INTRA")));
			}
		}

		return generateIntramolecularMap.get(type);
	}
	
	public JPanel getExternalPotentialsPanel() {
		return externalPotentialsPanel;
	}
	
	public JPanel getUFFPanel() {
		return uffPanel;
	}

	public JPanel getKremerGrestPanel() {
		return kremerGrestPanel;
	}
	
	public JButton getOKButton() {
		return okButton;
	}
	
	public JButton getCancelButton() {
		return cancelButton;
	}

	/**
	 * Returns null when the section is valid, and also when its radio button is not selected,
	 * except for OPLS-UA, where an unselected radio button is itself the error. In the
	 * Kremer-Grest branch the checks run in sequence and a later failure overwrites an earlier
	 * message, so the message returned is the last failing check; for example a precalculated
	 * choice with no polymer and empty stiffness returns the "not calculated" message.
	 */
	public String isSelectionValid(Type section) {

		String errMessage = null;
		
		if (section == Type.INTERNAL_LAMMPS && lammpsRadioButton.isSelected() && lammpsList.getSelectedValue() == null) {
			errMessage = ResourceManager.getString("LAMMPS_POT_ERR_LAMMPS_NOT_SELECTED");

		} else if (section == Type.INTERNAL_SCIGRESS && scigressRadioButton.isSelected() && scigressList.getSelectedValue() == null) {
			errMessage = ResourceManager.getString("LAMMPS_POT_ERR_SCIGRESS_NOT_SELECTED");

		} else if (section == Type.INTERNAL_OPLSUA && !oplsuaRadioButton.isSelected()) {
			errMessage = ResourceManager.getString("LAMMPS_POT_ERR_OPLSUA_NOT_SELECTED");

		} else if (section == Type.INTERNAL_KREMER_GREST) {
			
			// The precalculated option needs a whole monomer count of at least one, a chosen
			// polymer and a filled stiffness field, which calculateKremerGrest or
			// selectUserPotential fill.
			if (preCalcPolymerButton.isSelected()) {
				Integer nm = null;
				try {
					nm = Integer.parseInt(polyNumberMonoField.getText());
				} catch (NumberFormatException nfe) {
				}
				if (nm == null || nm < 1) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_NM_INVALID");
				}
				if (kgPolymerCombo.getSelectedItem() == null) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_POLY_NOT_SELECTED");
				}
				if (polyStiffnessField.getText().length() == 0) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_NOT_CALCULATED");
				}
			} else if (kremerGrestUserDataButton.isSelected()) {
				
				// User-entered data needs all four force-field values parsed as numbers greater
				// than zero; text that fails to parse is treated like a missing value.
				Double stiffness = null;
				try {
					stiffness = Util.parseDouble(polyStiffnessField.getText());
				} catch (NumberFormatException nfe) {
				}
				if (stiffness == null || stiffness <= 0) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_STIFF_INVALID");
				}
				
				Double beadMass = null;
				try {
					beadMass = Util.parseDouble(kgBeadMassField.getText());
				} catch (NumberFormatException nfe) {
				}
				if (beadMass == null || beadMass <= 0) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_BM_INVALID");
				}
				
				Double sigma = null;
				try {
					sigma = Util.parseDouble(kgSigmaField.getText());
				} catch (NumberFormatException nfe) {
				}
				if (sigma == null || sigma <= 0) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_SIGMA_INVALID");
				}
				
				Double epsilon = null;
				try {
					epsilon = Util.parseDouble(kgEpsilonField.getText());
				} catch (NumberFormatException nfe) {
				}
				if (epsilon == null || epsilon <= 0) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_EPS_INVALID");
				}
				
			}
			
			// When a drawn polymer is requested, the trimmed bead count must be a whole number of
			// at least one, since getKremerGrestData parses it without a check.
			if (drawPolymerCheckBox.isSelected()) {
				Integer bc = null;
				try {
					bc = Integer.parseInt(beadCountField.getText().trim());
				} catch (NumberFormatException nfe) {
				}
				if (bc == null || bc < 1) {
					errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_BC_INVALID");
				}
			}
			
		} else if (section == Type.EXTERNAL && 
				externalPotentialsList.getSelectedValuesList().size() == 0 && 
				externalPotentialsModel.getSize() != 1) {
			// Fails only when nothing is selected and the library does not hold exactly one entry,
			// so an empty library with no selection is an error while a single unselected entry
			// passes.
			errMessage = ResourceManager.getString("LAMMPS_POT_ERR_EXT_NOT_SELECTED");
		
		}  else if (section == Type.UFF && (uffInContent == null || uffDataContent == null)) {
			// Only a result loaded by done in this dialog counts; UFF content carried by the
			// preselected potential does not satisfy this check.
			errMessage = ResourceManager.getString("LAMMPS_POT_ERR_UFF_NOT_CALCULATED");
		
		}
		
		return errMessage;
	}

	/**
	 * Restores the controls from the preselected potential; doClick fires the same listeners as a
	 * user click, so enabled states and list selections follow as if the user had made the choice.
	 */
	private void selectUserPotential() {
		
		if (preselectedPotential.getSelectedLAMMPSPotential() != null) {
			// The radio button is clicked before the list selection because the list's selection
			// listener asks getSelectedInternalPotential, which returns a potential only when the
			// matching radio button is selected.
			lammpsRadioButton.doClick();
			lammpsList.setSelectedValue(preselectedPotential.getSelectedLAMMPSPotential(), true);
		} else if (preselectedPotential.getSelectedSCIGRESSPotential() != null) {
			scigressRadioButton.doClick();
			scigressList.setSelectedValue(preselectedPotential.getSelectedSCIGRESSPotential(), true);
		} else if (preselectedPotential.getType() == LAMMPSPotential.Type.INTERNAL_OPLSUA) {
			oplsuaRadioButton.doClick();
		} else if (preselectedPotential.getType() == LAMMPSPotential.Type.INTERNAL_KREMER_GREST) {
			// The Kremer-Grest fields are filled before the matching radio button is clicked;
			// PolymerActionListener then clears the fields of the other option, so user values
			// survive the user-data click, while the precalculated click blanks the four
			// force-field fields until the user calculates them again.
			KGData kgData = preselectedPotential.getKremerGrestData();
			if (kgData.isPrecalculated()) {
				// Setting the combo item fires its action listener, which fills the read-only
				// polymer property fields.
				kgPolymerCombo.setSelectedItem(kgData.getPolymer());
				polyNumberMonoField.setText(String.valueOf(kgData.getMonomersPerChain()));
			}
			if (kgData.getStiffness(false) != null) {
				polyStiffnessField.setText(formatter.sprintf(kgData.getStiffness(false)));
			}
			if (kgData.getBeadMass(false) != null) {
				kgBeadMassField.setText(formatter.sprintf(kgData.getBeadMass(false)));
			}
			if (kgData.getSigma(false) != null) {
				kgSigmaField.setText(formatter.sprintf(kgData.getSigma(false)));
			}
			if (kgData.getEpsilon(false) != null) {
				kgEpsilonField.setText(formatter.sprintf(kgData.getEpsilon(false)));
			}
			if (kgData.isPrecalculated()) {
				preCalcPolymerButton.doClick();
			} else {
				kremerGrestUserDataButton.doClick();
			}
			// The bead count is written after the radio click because PolymerActionListener clears
			// beadCountField on every event.
			if (kgData.getBeadCountRequested() != null) {
				beadCountField.setText(String.valueOf(kgData.getBeadCountRequested()));
			}
		} else if (preselectedPotential.getType() == LAMMPSPotential.Type.EXTERNAL) {
			
			// Selects each list entry whose name equals the name of any external potential in the
			// preselection, so several entries can end up selected.
			for (int i=0; i<externalPotentialsModel.getSize(); i++) {
				for (External preselectedExternal : preselectedPotential.getExternalPotentials()) {
					if (externalPotentialsModel.getElementAt(i).toString().equals(preselectedExternal.toString()))
					externalPotentialsList.addSelectionInterval(i, i);
				}
			}
		
		} else if (preselectedPotential.getUFFInContent() != null && preselectedPotential.getUFFDataContent() != null) {
			uffRadioButton.doClick();
		}
		
		// Copies the saved intramolecular flag into the shared internal check box, after any list
		// selection has run its own update.
		if (preselectedPotential.getType().isInternal()) {
			getGenerateIntramolecularCheckBox(preselectedPotential.getType()).setSelected(preselectedPotential.isGenerateIntramolecularInteractions());
		}
	}
	
	private void initGUI() {

		// The four radio buttons are built in every use case because PotentialTypeListener and
		// getSelectedPotential read them unconditionally.
		lammpsRadioButton = new JRadioButton();
		lammpsRadioButton.setText(ResourceManager.getString("LAMMPS_POT_LAMMPS"));
		lammpsRadioButton.addActionListener(potentialTypeListener);

		scigressRadioButton = new JRadioButton();
		scigressRadioButton.setText(ResourceManager.getString("LAMMPS_POT_SCIGRESS"));
		scigressRadioButton.addActionListener(potentialTypeListener);

		oplsuaRadioButton = new JRadioButton(ResourceManager.getString("LAMMPS_POT_OPLSUA"));
		// OPLS-UA has no list and so no selection event, so its radio button syncs the shared
		// intramolecular box itself; this listener is added before potentialTypeListener.
		oplsuaRadioButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LAMMPSPotential potential = getSelectedInternalPotential();
				if (potential != null) {
					getGenerateIntramolecularCheckBox(Type.INTERNAL_SCIGRESS)
							.setSelected(potential.isGenerateIntramolecularInteractions());
				}
			}
		});
		oplsuaRadioButton.addActionListener(potentialTypeListener);

		uffRadioButton = new JRadioButton(ResourceManager.getString("LAMMPS_POT_UFF"));
		uffRadioButton.addActionListener(potentialTypeListener);

		if (useCase == UseCase.ALL) {
			
			lammpsScrollPane = new JScrollPane();

			// Populate the LAMMPS potentials
			Vector<String> lammpsPotentials = new Vector<String>();
			// A read failure shows an error dialog and leaves the LAMMPS list empty instead of
			// aborting the dialog.
			try {
				lammpsPotentials = getLAMMPSPotentials(lammpsPotentialsCSV);
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(owner,
						ResourceManager.getString("LAMMPS_POT_READ_FAILED", ioe.getLocalizedMessage()),
						ResourceManager.getString("LAMMPS_POT_TITLE"), JOptionPane.ERROR_MESSAGE);
			}
			// DefaultComboBoxModel serves as the list model and wraps the Vector of names.
			ListModel<String> lammpsListModel = new DefaultComboBoxModel<String>(lammpsPotentials);
			lammpsList = new JList<String>();
			lammpsScrollPane.setViewportView(lammpsList);
			{
				lammpsList.setModel(lammpsListModel);
				lammpsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				lammpsList.addListSelectionListener(new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent ev) {
						// Intermediate events while the selection is still adjusting are ignored,
						// so the check box is updated once per finished selection.
						if (!ev.getValueIsAdjusting()) {
							LAMMPSPotential potential = getSelectedInternalPotential();
							if (potential != null) {
								// Passing INTERNAL_LAMMPS reaches the same shared internal check
								// box as the SCIGRESS and OPLS-UA choices.
								getGenerateIntramolecularCheckBox(Type.INTERNAL_LAMMPS)
										.setSelected(potential.isGenerateIntramolecularInteractions());
							}
						}
					}

				});
			}

		}
		
		if (useCase == UseCase.ALL) {
			
			scigressScrollPane = new JScrollPane();

			// The folder scan honours mdIFAvailable, so without the MD interface only the
			// NON_MD_IF_POTENTIAL folder can be listed.
			ListModel<PotentialFolder> scigressListModel = new DefaultComboBoxModel<PotentialFolder>(getSCIGRESSPotentials(potentialsFolder, mdIFAvailable));
			scigressList = new JList<PotentialFolder>();
			scigressScrollPane.setViewportView(scigressList);
			{
				scigressList.setModel(scigressListModel);
				scigressList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				scigressList.addListSelectionListener(new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent ev) {
						if (!ev.getValueIsAdjusting()) {
							LAMMPSPotential potential = getSelectedInternalPotential();
							if (potential != null) {
								getGenerateIntramolecularCheckBox(Type.INTERNAL_SCIGRESS)
										.setSelected(potential.isGenerateIntramolecularInteractions());
							}
						}
					}

				});
			}

		}
		
		if (useCase == UseCase.ALL) {
			
			externalPotentialsPanel = new JPanel();
			GridBagLayout externalPotLayout = new GridBagLayout();
			externalPotentialsPanel.setLayout(externalPotLayout);
			
			JLabel availablePotLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_EXT_AVAIL"));
			externalPotentialsPanel.add(availablePotLabel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
							new Insets(10, 0, 0, 0), 0, 0));
			
			JScrollPane externalScrollPane = new JScrollPane();
			// getExternalPotentials also sets externalPotentialsLibrary, which the import, remove
			// and save handlers below rely on.
			externalPotentialsModel = new DefaultComboBoxModel<LAMMPSPotential>(getExternalPotentials());
			externalPotentialsList = new JList<LAMMPSPotential>();
			externalScrollPane.setViewportView(externalPotentialsList);
			{
				// No selection mode is set, so the JList default of multiple-interval selection
				// applies and several external potentials can be chosen at once.
				externalPotentialsList.setModel(externalPotentialsModel);
				externalPotentialsList.addListSelectionListener(new ListSelectionListener() {
	
					@Override
					public void valueChanged(ListSelectionEvent ev) {
						if (!ev.getValueIsAdjusting()) {
							// Whenever the selection settles, the detail areas are reloaded and
							// their enabled state is recomputed.
							setExternalPotentialEnabled();
						}
					}
					
				});
			}
			externalPotentialsPanel.add(externalScrollPane,
					new GridBagConstraints(0, 1, 1, 1, 1.0, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));
			
			JPanel extPotButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			
			JPanel extPotGridButtonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
			JButton importPotButton = new JButton(ResourceManager.getString("LAMMPS_POT_EXT_IMPORT"));
			importPotButton.setToolTipText(ResourceManager.getString("LAMMPS_POT_EXT_IMPORT_TT"));
			importPotButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					importExternalPotentials();
				}
			});
			extPotGridButtonPanel.add(importPotButton);
			removeExtPotButton = new JButton(ResourceManager.getString("LAMMPS_POT_EXT_REMOVE"));
			removeExtPotButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					removeSelectedPotentials();
				}
			});
			extPotGridButtonPanel.add(removeExtPotButton);
			extPotButtonPanel.add(extPotGridButtonPanel);
			
			externalPotentialsPanel.add(extPotButtonPanel,
					new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));
			
			// Created before the text areas, check box and unit buttons that register it.
			externalDetailsListener = new ExternalDetailsListener();
			
			JLabel extPotInputLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_EXT_INPUT"));
			externalPotentialsPanel.add(extPotInputLabel,
					new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
							new Insets(20, 0, 0, 0), 0, 0));
			
			JLabel extPotCoeffsLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_EXT_COEFFS"));
			externalPotentialsPanel.add(extPotCoeffsLabel,
					new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 0), 0, 0));

			extPotInputArea = new JTextArea(100, 256);
			extPotInputArea.setEditable(true);
			// Typing in the input area marks the details as changed, but only while a single
			// potential is shown; see ExternalDetailsListener.keyTyped.
			extPotInputArea.addKeyListener(externalDetailsListener);
			JScrollPane extPotInputScrollPane = new JScrollPane(extPotInputArea,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
			externalPotentialsPanel.add(extPotInputScrollPane,
					new GridBagConstraints(0, 5, 1, 1, 1.0, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));

			JCheckBox extPotGenerateIntra = getGenerateIntramolecularCheckBox(Type.EXTERNAL);
			// Toggling the EXTERNAL intramolecular box counts as a change to save, like the unit
			// buttons below.
			extPotGenerateIntra.addActionListener(externalDetailsListener);
			externalPotentialsPanel.add(extPotGenerateIntra, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			
			extPotMetalUnits = new JRadioButton(ResourceManager.getString("LAMMPS_POT_EXT_METAL"));
			extPotMetalUnits.addActionListener(externalDetailsListener);
			externalPotentialsPanel.add(extPotMetalUnits,
					new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
							new Insets(5, 0, 0, 0), 0, 0));

			extPotRealUnits = new JRadioButton(ResourceManager.getString("LAMMPS_POT_EXT_REAL"));
			extPotRealUnits.addActionListener(externalDetailsListener);
			externalPotentialsPanel
					.add(extPotRealUnits, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
							GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			
			// The group makes the two unit choices exclusive; with neither selected,
			// synchronizeExternalPotential keeps the potential's previous units.
			ButtonGroup extPotUnitsGroup = new ButtonGroup();
			extPotUnitsGroup.add(extPotMetalUnits);
			extPotUnitsGroup.add(extPotRealUnits);
			
			JLabel extPotNotesLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_EXT_NOTES"));
			externalPotentialsPanel.add(extPotNotesLabel,
					new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
							new Insets(20, 0, 0, 0), 0, 0));
			
			extPotNotesArea = new JTextArea(100, 256);
			extPotNotesArea.setEditable(true);
			extPotNotesArea.addKeyListener(externalDetailsListener);
			JScrollPane extPotNotesScrollPane = new JScrollPane(extPotNotesArea,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			externalPotentialsPanel.add(extPotNotesScrollPane,
					new GridBagConstraints(0, 10, 1, 1, 1.0, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));

			// Sets the initial state: the detail editors are enabled only if the library holds
			// exactly one entry, which is then shown without being selected.
			setExternalPotentialEnabled();
			
		}
		
		if (useCase == UseCase.ALL || useCase == UseCase.JUST_KG) {

			// One listener serves both Kremer-Grest radio buttons and the polymer combo and tells
			// them apart by the event source.
			PolymerActionListener polymerListener = new PolymerActionListener();

			kremerGrestPanel = new JPanel(new GridBagLayout());

			preCalcPolymerButton = new JRadioButton(ResourceManager.getString("LAMMPS_POT_KG_USE_PRECALC"));
			preCalcPolymerButton.addActionListener(polymerListener);
			kremerGrestPanel.add(preCalcPolymerButton,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(10, 10, 0, 10), 0, 0));

			MultilineLabel preCalcSourceLabel = new MultilineLabel(
					ResourceManager.getString("LAMMPS_POT_KG_PRECALC_SOURCE"));
			Font italicFont = preCalcSourceLabel.getFont().deriveFont(Font.ITALIC);
			preCalcSourceLabel.setFont(italicFont);
			kremerGrestPanel.add(preCalcSourceLabel,
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(10, 30, 0, 10), 0, 0));
			
			JPanel precalculatedPanel = new JPanel();
			precalculatedPanel.setLayout(new BoxLayout(precalculatedPanel, BoxLayout.X_AXIS));
			JLabel precalculatedLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_PRECALC_POLY"));
			precalculatedPanel.add(precalculatedLabel);
			precalculatedPanel.add(Box.createHorizontalStrut(5));
			// The combo offers every entry of KGSingleChainProperties.ALL.
			kgPolymerCombo = new JComboBox<KGSingleChainProperties>(KGSingleChainProperties.ALL);
			kgPolymerCombo.addActionListener(polymerListener);
			precalculatedPanel.add(kgPolymerCombo);
			precalculatedPanel.add(Box.createHorizontalGlue());
			precalculatedPanel.add(Box.createHorizontalGlue());
			precalculatedPanel.add(Box.createHorizontalGlue());
			kremerGrestPanel.add(precalculatedPanel,
					new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(10, 40, 0, 10), 0, 0));

			JPanel polymerDataPanel = new JPanel(new GridBagLayout());
			polymerDataPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager.getString("LAMMPS_POT_KG_POLY_DATA")));
			
			int inset = 5;
			
			JLabel meanSqLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_MEAN_SQ"));
			polymerDataPanel.add(meanSqLabel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyMeanSqField = new JTextField(5);
			// The property fields are display only; PolymerActionListener fills them from the
			// chosen polymer.
			polyMeanSqField.setEnabled(false);
			polymerDataPanel.add(polyMeanSqField,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel meanSqUnitLabel = new JLabel("Å²/[g/mol]");
			polymerDataPanel.add(meanSqUnitLabel,
					new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel contourLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_CONTOUR"));
			polymerDataPanel.add(contourLabel,
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyContourField = new JTextField(5);
			polyContourField.setEnabled(false);
			polymerDataPanel.add(polyContourField,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polymerDataPanel.add(new JLabel("[Å²]"),
					new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel maxExtLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_MAX_EXT"));
			polymerDataPanel.add(maxExtLabel,
					new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyMaxExtField = new JTextField(5);
			polyMaxExtField.setEnabled(false);
			polymerDataPanel.add(polyMaxExtField,
					new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel molMassLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_MOL_MASS"));
			polymerDataPanel.add(molMassLabel,
					new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyMolMassField = new JTextField(5);
			polyMolMassField.setEnabled(false);
			polymerDataPanel.add(polyMolMassField,
					new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polymerDataPanel.add(new JLabel("[g/mol]"),
					new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel temperatureLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_TEMP"));
			polymerDataPanel.add(temperatureLabel,
					new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyTemperatureField = new JTextField(5);
			polyTemperatureField.setEnabled(false);
			polymerDataPanel.add(polyTemperatureField,
					new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polymerDataPanel.add(new JLabel("[K]"),
					new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel rhoLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_RHO"));
			polymerDataPanel.add(rhoLabel,
					new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyRHOField = new JTextField(5);
			polyRHOField.setEnabled(false);
			polymerDataPanel.add(polyRHOField,
					new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polymerDataPanel.add(new JLabel("[g/cm³]"),
					new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel entanglementLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_ENTANGL"));
			polymerDataPanel.add(entanglementLabel,
					new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polyEntanglementField = new JTextField(5);
			polyEntanglementField.setEnabled(false);
			polymerDataPanel.add(polyEntanglementField,
					new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			polymerDataPanel.add(new JLabel("[MPa]"),
					new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, 0, 0), 0, 0));
			
			JLabel numberMonoLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_MONO_COUNT"));
			polymerDataPanel.add(numberMonoLabel,
					new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, inset, 0), 0, 0));
			
			// The monomer count is the one editable field of this block; PolymerActionListener
			// enables it only for the precalculated option.
			polyNumberMonoField = new JTextField(5);
			polymerDataPanel.add(polyNumberMonoField,
					new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(inset, inset, inset, 0), 0, 0));
			
			// An empty panel in a fourth column spanning all eight rows takes the extra width,
			// keeping the fields at their preferred size on the left.
			polymerDataPanel.add(new JPanel(),
					new GridBagConstraints(3, 0, 1, 8, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

			kremerGrestPanel.add(polymerDataPanel,
					new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(10, 30, 0, 10), 0, 0));

			calcKGFFDataButton = new JButton(ResourceManager.getString("LAMMPS_POT_KG_CALC_FF"));
			calcKGFFDataButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					calculateKremerGrest();
				}
			});
			kremerGrestPanel.add(calcKGFFDataButton, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START,
					GridBagConstraints.NONE, new Insets(5, 30, 0, 10), 0, 0));

			kremerGrestUserDataButton = new JRadioButton(ResourceManager.getString("LAMMPS_POT_KG_USE_OWN"));
			kremerGrestUserDataButton.addActionListener(polymerListener);
			kremerGrestPanel.add(kremerGrestUserDataButton,
					new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(20, 10, 0, 10), 0, 0));

			JPanel kgUnitsPanel = new JPanel(new GridBagLayout());
			kgUnitsPanel.setBorder(BorderFactory.createTitledBorder(ResourceManager.getString("LAMMPS_POT_KG_FF_DATA")));
			
			int kgInset = 5;

			JLabel polyStiffnessLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_POLY_STIFF"));
			kgUnitsPanel.add(polyStiffnessLabel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			polyStiffnessField = new JTextField(8);
			// Force-field fields start disabled; PolymerActionListener enables them only for the
			// user-data option, while calculateKremerGrest fills them for the precalculated
			// option.
			polyStiffnessField.setEnabled(false);
			kgUnitsPanel.add(polyStiffnessField,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			JLabel kgBeadMassLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_FF_BEAD_MASS"));
			kgUnitsPanel.add(kgBeadMassLabel,
					new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			kgBeadMassField = new JTextField(8);
			kgBeadMassField.setEnabled(false);
			kgUnitsPanel.add(kgBeadMassField,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			JLabel kgBeadMassUnitLabel = new JLabel("[g/mol]");
			kgUnitsPanel.add(kgBeadMassUnitLabel,
					new GridBagConstraints(2, 1, 1, 1, 1.00, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			JLabel kgSigmaLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_FF_SIGMA"));
			kgUnitsPanel.add(kgSigmaLabel,
					new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			kgSigmaField = new JTextField(8);
			kgSigmaField.setEnabled(false);
			kgUnitsPanel.add(kgSigmaField,
					new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			JLabel kgSigmaUnitLabel = new JLabel("[Å]");
			kgUnitsPanel.add(kgSigmaUnitLabel,
					new GridBagConstraints(2, 2, 1, 1, 1.00, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(kgInset, kgInset, 0, 0), 0, 0));

			JLabel kgEpsilonLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_FF_EPSILON"));
			kgUnitsPanel.add(kgEpsilonLabel,
					new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, kgInset, 0), 0, 0));

			kgEpsilonField = new JTextField(8);
			kgEpsilonField.setEnabled(false);
			kgUnitsPanel.add(kgEpsilonField,
					new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
							new Insets(kgInset, kgInset, kgInset, 0), 0, 0));

			JLabel kgEpsilonUnitLabel = new JLabel("[J]");
			kgUnitsPanel.add(kgEpsilonUnitLabel,
					new GridBagConstraints(2, 3, 1, 1, 1.00, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(kgInset, kgInset, kgInset, 0), 0, 0));

			kremerGrestPanel.add(kgUnitsPanel,
					new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
							new Insets(10, 30, 0, 10), 0, 0));

			JPanel drawPolymerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			drawPolymerCheckBox = new JCheckBox(ResourceManager.getString("LAMMPS_POT_KG_DRAW_POLY_HEAD"));
			// The draw option is selected and enabled only in the JUST_KG case; in the ALL case it
			// stays off, so getKremerGrestData never requests a bead count there.
			drawPolymerCheckBox.setSelected(useCase == UseCase.JUST_KG);
			drawPolymerCheckBox.setEnabled(useCase == UseCase.JUST_KG);
			drawPolymerPanel.add(drawPolymerCheckBox);

			beadCountField = new JTextField(4);
			beadCountField.setEnabled(useCase == UseCase.JUST_KG);
			drawPolymerPanel.add(beadCountField);

			JLabel tailLabel = new JLabel(ResourceManager.getString("LAMMPS_POT_KG_DRAW_POLY_TAIL"));
			tailLabel.setEnabled(useCase == UseCase.JUST_KG);
			drawPolymerPanel.add(tailLabel);
			kremerGrestPanel.add(drawPolymerPanel,
					new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE,
							new Insets(10, 10, 0, 10), 0, 0));

			ButtonGroup kgTypeGroup = new ButtonGroup();
			kgTypeGroup.add(preCalcPolymerButton);
			kgTypeGroup.add(kremerGrestUserDataButton);

			// An empty panel in the last row absorbs the extra vertical space so the controls stay
			// at the top.
			kremerGrestPanel.add(new JPanel(),
					new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));
			
			// No polymer is chosen at start, and clicking the precalculated option runs
			// PolymerActionListener to set the enabled states, which leaves the calculate button
			// disabled until a polymer is picked.
			kgPolymerCombo.setSelectedItem(null);
			preCalcPolymerButton.doClick();
			
		}
		
		if (useCase == UseCase.ALL || useCase == UseCase.JUST_UFF) {

			uffPanel = new JPanel(new BorderLayout());
			
			// The output area is read-only; output appends the script's lines to it.
			uffOutputArea = new JTextArea(100, 256);
			uffOutputArea.setEditable(false);
			uffOutputScrollPane = new JScrollPane(uffOutputArea,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			uffPanel.add(uffOutputScrollPane, BorderLayout.CENTER);
	
			JPanel uffButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
			JPanel uffButtonGridPanel = new JPanel(new GridLayout(1, 3, 10, 0));
			uffButtonPanel.add(uffButtonGridPanel);
			startUFFButton = new JButton(ResourceManager.getString("LAMMPS_POT_UFF_START"));
			startUFFButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					startUFF();
				}
			});
			uffButtonGridPanel.add(startUFFButton);
			cancelUFFButton = new JButton(ResourceManager.getString("LAMMPS_POT_UFF_CANCEL"));
			cancelUFFButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelUFF();
				}
			});
			uffButtonGridPanel.add(cancelUFFButton);
	
			uffPanel.add(uffButtonPanel, BorderLayout.SOUTH);
			
		}

		// No action listeners are attached to OK and Cancel in this class; PotentialTypeListener
		// only changes whether they are enabled.
		okButton = new JButton();
		okButton.setText(ResourceManager.getString("BUTTON_OK"));

		cancelButton = new JButton();
		cancelButton.setText(ResourceManager.getString("BUTTON_CANCEL"));

		// Only these four radio buttons share one group; the external and Kremer-Grest choices sit
		// outside it, so getSelectedPotential reads those types without a radio check.
		ButtonGroup buttons = new ButtonGroup();
		buttons.add(scigressRadioButton);
		buttons.add(lammpsRadioButton);
		buttons.add(oplsuaRadioButton);
		buttons.add(uffRadioButton);
		
	}
    
    /**
     * Get SCIGRESS potentials.  The method lists all folders in <code>potentialsFolder</code> that contain
     * ".ppf" files. If the MD interface is not available, only the {@link #NON_MD_IF_POTENTIAL} folder is accepted.
     * 
     * @param potentialsFolder folder where the potentials are found.
     * @param mdIFAvailable indicates whether MD interface is available
     * @return list of folders that correspond to potentials (includes the full prefix of where they are found)
     */
    public Vector<PotentialFolder> getSCIGRESSPotentials(File potentialsFolder, boolean mdIFAvailable) {
    	
    	// Passes this instance so isNONMDIFPotentialFolder can show its dialogs over the owner
    	// window; listFiles on a path that is not a readable directory returns null, so the folder
    	// has to exist.
    	Vector<PotentialFolder> potentials = new Vector<PotentialFolder>();
		for (File item : potentialsFolder.listFiles()) {
			if (isPotentialFolder(item, mdIFAvailable, this)) {
				potentials.add(new PotentialFolder(potentialsFolder, item.getName()));
			}
		}
		
    	return potentials;
    	
    }

    /**
     * Get SCIGRESS potentials.  The method lists all folders in <code>potentialsFolder</code> that contain
     * ".ppf" files.
     * 
     * @param potentialsFolder folder where the potentials are found.
     * @return list of folders that correspond to potentials (includes the full prefix of where they are found)
     */
    public static Vector<PotentialFolder> getSCIGRESSPotentials(File potentialsFolder) {
    	
    	Vector<PotentialFolder> potentials = new Vector<PotentialFolder>();
		for (File item : potentialsFolder.listFiles()) {
			// With mdIFAvailable set to true, isPotentialFolder never uses its instance argument,
			// so null is passed.
			if (isPotentialFolder(item, true, null)) {
				potentials.add(new PotentialFolder(potentialsFolder, item.getName()));
			}
		}
		
    	return potentials;
    	
    }
    
    public static Vector<String> getLAMMPSPotentials(File lammpsPotentials) throws IOException {
    	
    	Vector<String> potentials = new Vector<String>();

    	// The first line is read and dropped as a header; each later line contributes its first
    	// comma-separated field, so "eam,metal" adds "eam", while a blank line or one starting
    	// with a comma adds nothing.
    	try (BufferedReader br = new BufferedReader(new FileReader(lammpsPotentials))) {
			// Skip first line
			br.readLine();
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] tokens = line.split(",");
				if (tokens.length > 0 && tokens[0].length() > 0) {
					potentials.add(tokens[0]);
				}
			}
    	}
        
    	return potentials;
    	
    }
    
    private Vector<LAMMPSPotential> getExternalPotentials() {
    	
    	Vector<LAMMPSPotential> potentials = new Vector<LAMMPSPotential>();
    	
    	try {
    		// On an IOException the dialog reports it and the returned list is empty.
    		externalPotentialsLibrary = LAMMPSExternalPotentialsLibrary.getInstance();
			for (LAMMPSPotential potential : externalPotentialsLibrary.getPotentials()) {
				potentials.add(potential);
			}
    	} catch (IOException ioe) {
			JOptionPane.showMessageDialog(owner, 
					ResourceManager.getString("LAMMPS_POT_EXT_READ_FAILED", ioe.getLocalizedMessage()), 
					ResourceManager.getString("LAMMPS_POT_TITLE"),
					JOptionPane.ERROR_MESSAGE);
    	}
    	
    	return potentials;
    }
	
	/**
	 * A candidate must be a directory holding at least one file whose name ends in ".ppf", matched
	 * regardless of case; without the MD interface it must also pass isNONMDIFPotentialFolder,
	 * which needs a non-null instance.
	 */
	private static boolean isPotentialFolder(File candidate, boolean mdIFAvailable, LAMMPSPotentialResources instance) {

		if (!candidate.isDirectory()) {
			return false;
		}

		if (!mdIFAvailable) {
			if (!instance.isNONMDIFPotentialFolder(candidate)) {
				return false;
			}
		}
		
		for (File sub : candidate.listFiles()) {
			if (sub.getName().toLowerCase().endsWith(".ppf")) {
				return true;
			}
		}
		
		return false;
		
	}
    
	/**
	 * Accepts only the folder named exactly NON_MD_IF_POTENTIAL in which every file ending in
	 * ".ppf" (case-sensitive here) has a name listed in ljDreidingHeaders and begins with that
	 * name's header lines in order. The first unknown file, mismatching line or read error shows a
	 * dialog and rejects the whole folder.
	 */
	private boolean isNONMDIFPotentialFolder(File candidate) {

		if (!candidate.getName().equals(NON_MD_IF_POTENTIAL)) {
			return false;
		}

		boolean anyPPFFound = false;
		for (File item : candidate.listFiles()) {
			if (item.isFile() && item.getName().endsWith(".ppf")) {
				anyPPFFound = true;
				
				String[] headers = ljDreidingHeaders.get(item.getName());
				if (headers == null) {
					String message = ResourceManager.getString("LAMMPS_POT_UNEXP_FILE", new String[] {item.getName(), NON_MD_IF_POTENTIAL});
					JOptionPane.showMessageDialog(owner, message, ResourceManager.getString("LAMMPS_POT_TITLE"),
							JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
				
	    		try (BufferedReader br = new BufferedReader(new FileReader(item))) {
	    			String line = null;
	    			// Each expected header is a prefix of the matching line; for bond.ppf the
	    			// first four lines are checked, the second of which must start with
	    			// "bond_style harmonic".
	    			for (int i=0; i<headers.length; i++) {
	    				line = br.readLine();
	    				// A file with fewer lines than expected headers yields a null line and is
	    				// rejected like a mismatch.
	    				if (line == null || !line.startsWith(headers[i])) {
							String message = ResourceManager.getString("LAMMPS_POT_UNEXP_CONTENT", 
									new String[] {item.getName(), NON_MD_IF_POTENTIAL});
							JOptionPane.showMessageDialog(owner, message, 
									ResourceManager.getString("LAMMPS_POT_TITLE"),
									JOptionPane.INFORMATION_MESSAGE);
	    					return false;
	    				}
	    			}
	    		} catch (IOException ioe) {
					String message = ResourceManager.getString("LAMMPS_POT_SCAN_FAILED", 
							new String[] {NON_MD_IF_POTENTIAL, ioe.getLocalizedMessage()});
					JOptionPane.showMessageDialog(owner, message, 
							ResourceManager.getString("LAMMPS_POT_TITLE"), 
							JOptionPane.INFORMATION_MESSAGE);
	    			return false;
	    		}

			}
		}
		
		// Reach only when all is well
		if (!anyPPFFound) {
			return false;
		}
			
		return true;
	}

    private void startUFF() {
    	
    	// The shortest edge of the sample's MD box decides whether the run may start; for a box of
    	// 30 x 20 x 40 the minimum is 20, below 25.0, so the run is refused.
    	MDBox box = MDBoxTools.getMDBox(cs);
    	double minSize = Math.min(Math.min(box.getA(), box.getB()), box.getC());

    	// Checks run in order: a configured script path, a path that exists, then the box size,
    	// and the first failing check shows its message without starting anything.
    	String scriptPath = SCIGRESSPreferences.getUFFExecutablePath();
    	if (scriptPath == null || scriptPath.trim().length() == 0) {
    		String errorMessage = ResourceManager.getString("LAMMPS_POT_UFF_PATH_MISSING");
    		JOptionPane.showMessageDialog(owner, errorMessage,
    				ResourceManager.getString("LAMMPS_POT_TITLE"), 
    				JOptionPane.INFORMATION_MESSAGE);
    	} else if (!new File(scriptPath).exists()) {
    		String errorMessage = ResourceManager.getString("LAMMPS_POT_UFF_PATH_INVALID", scriptPath);
    		JOptionPane.showMessageDialog(owner, errorMessage,
    				ResourceManager.getString("LAMMPS_POT_TITLE"), 
    				JOptionPane.INFORMATION_MESSAGE);
    	} else if (minSize < 25.0) {
    		// The message receives 25.0 and 12.5 formatted with %.16g.
    		PrintfFormat formatter = new PrintfFormat("%.16g");
    		String errorMessage = ResourceManager.getString("LAMMPS_POT_UFF_CUTOFF",
    				new String[] {formatter.sprintf(25.0), formatter.sprintf(12.5)});
    		JOptionPane.showMessageDialog(owner, errorMessage,
    				ResourceManager.getString("LAMMPS_POT_TITLE"), 
    				JOptionPane.INFORMATION_MESSAGE);
    	} else {
    		// Clears the output of any earlier run before the new one writes to it.
    		uffOutputArea.setText("");
    		
    		File csFile = new File(cs.getPath());
    		// A unique name next to the sample file is used as the temporary folder, created if it
    		// does not exist yet.
    		uffTmpFolder = Util.createUniqueFile(csFile, "tmp");
    		if (!uffTmpFolder.exists()) {
    			uffTmpFolder.mkdirs();
    		}
    		// The CIF file takes the sample file's name with the CIF extension inside the
    		// temporary folder, and done derives the names of the script's outputs from it.
    		cifFile = Util.changeExtension(new File(uffTmpFolder, csFile.getName()), CACheFileType.CIF);
    		MoleculeIO.write(cs, cifFile.getAbsolutePath(), CACheFileType.CIF, true);
    		output(String.format("Sample exported as CIF to %s", cifFile.toString()), false);
    		
    		// The script runs in the temporary folder with the CIF path as its only argument, and
    		// this object receives its output, prompts and completion.
    		uffWoker = new CommandUtilWorker(uffTmpFolder, this, new String[] { scriptPath, cifFile.getAbsolutePath() });
    		output("Executing lammps-interface", false);
    		uffWoker.start();
    		
    		// Refreshes the controls once the worker has started, so the radio buttons, the
    		// dialog's Cancel button and Start are disabled and only the UFF cancel button stays
    		// active.
    		potentialTypeListener.actionPerformed(null);
    	}
    	
    }

    private void cancelUFF() {
    	// PotentialTypeListener enables this button only while a run is in progress, so uffWoker
    	// is set whenever it is clicked.
    	uffWoker.cancel();
    }
    
    /**
     * Lets the user pick several files; if any chosen file name equals the name of an existing
     * entry, the whole batch is refused, otherwise the library imports the files and the returned
     * potentials are appended to the list model.
     */
    private void importExternalPotentials() {
    	
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setApproveButtonText(ResourceManager.getString("LAMMPS_POT_EXT_IMPORT"));
		chooser.setMultiSelectionEnabled(true);
		int result = chooser.showOpenDialog(owner);
		if (result == JFileChooser.APPROVE_OPTION) {
			File[] potentialFiles = chooser.getSelectedFiles();
			if (potentialFiles.length > 0) {
				if (checkImportedNames(potentialFiles)) {
					
					try {
						ArrayList<LAMMPSPotential> importedPotentials = externalPotentialsLibrary.importPotentialFiles(potentialFiles);
						for (LAMMPSPotential potential : importedPotentials) {
							externalPotentialsModel.addElement(potential);
						}
					} catch (IOException ioe) {
						log.error("Failed to import new potential(s)", ioe);
						String errorMessage = ResourceManager.getString("LAMMPS_POT_EXT_IMPORT_FAILED", ioe.getMessage());
						JOptionPane.showMessageDialog(owner, errorMessage,
								ResourceManager.getString("LAMMPS_POT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
					}
				} else {
					String errorMessage = ResourceManager.getString("LAMMPS_POT_EXT_IMPORT_OVERLAP");
					JOptionPane.showMessageDialog(owner, errorMessage,
							ResourceManager.getString("LAMMPS_POT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
					
				}
				// Refreshes the detail editors and the remove button after the library changed or
				// the import was refused.
				setExternalPotentialEnabled();
			}
		}
		
    }
    
    private void removeSelectedPotentials() {
    	
		// Follows the same rule as the rest of the external panel: the selected entries, or the
		// single entry when the library has exactly one and nothing is selected; otherwise nothing
		// happens.
		List<LAMMPSPotential> selectedPotentials = externalPotentialsList.getSelectedValuesList();
		if (!(selectedPotentials.size() > 0 || externalPotentialsModel.getSize() == 1)) {
			return;
		}
		
		if (selectedPotentials.size() > 0) {
			for (LAMMPSPotential selectedPotential : selectedPotentials) {
				// Entries leave the list model before the library call, so if the library reports
				// an IOException the entries are already gone from the list while the error is
				// shown.
				externalPotentialsModel.removeElement(selectedPotential);
			}
		} else {
			selectedPotentials = new ArrayList<LAMMPSPotential>();
			selectedPotentials.add(externalPotentialsModel.getElementAt(0));
			externalPotentialsModel.removeElementAt(0);
		}
		
		try {
			externalPotentialsLibrary.removePotentials(selectedPotentials);
		} catch(IOException ioe) {
			log.error("Failed to remove potential(s)", ioe);
			String errorMessage = ResourceManager.getString("LAMMPS_POT_EXT_REMOVE_FAILED", ioe.getMessage());
			JOptionPane.showMessageDialog(owner, errorMessage,
					ResourceManager.getString("LAMMPS_POT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
		}
		
		setExternalPotentialEnabled();
    	
    }
    
	/**
	 * Compares every chosen file name with every existing entry's name and returns false if any
	 * pair is equal; importing a.pot and b.pot while b.pot exists gives false. Names within the
	 * chosen batch are not compared with each other.
	 */
	private boolean checkImportedNames(File[] potentialFiles) {
		
		boolean allNew = true;
		ListModel<LAMMPSPotential> existingPotentials = externalPotentialsList.getModel();
		for (File potentialFile : potentialFiles) {
			for (int i=0; i<existingPotentials.getSize(); i++) {
				allNew &= !potentialFile.getName().equals(existingPotentials.getElementAt(i).toString());
			}
		}
		
		return allNew;
	}
	
	/**
	 * The editors and unit buttons are enabled only when exactly one potential is in effect,
	 * either one selected entry or a single unselected entry, while removal needs any selection or
	 * that single entry. Text and selection are then loaded from the potential in effect; setText
	 * and setSelected fire no key or action events, so loading does not mark the details as
	 * changed.
	 */
	private void setExternalPotentialEnabled() {
		
		LAMMPSPotential selectedPotential = getSelectedExternalPotential();
		
		List<LAMMPSPotential> selectedPotentials = externalPotentialsList.getSelectedValuesList();
		extPotInputArea.setEnabled(selectedPotentials.size() == 1 || externalPotentialsModel.getSize() == 1);
		extPotNotesArea.setEnabled(selectedPotentials.size() == 1 || externalPotentialsModel.getSize() == 1);
		extPotMetalUnits.setEnabled(selectedPotentials.size() == 1 || externalPotentialsModel.getSize() == 1);
		extPotRealUnits.setEnabled(selectedPotentials.size() == 1 || externalPotentialsModel.getSize() == 1);
		removeExtPotButton.setEnabled(selectedPotentials.size() > 0 || externalPotentialsModel.getSize() == 1);
		
		if (selectedPotential != null) {
			extPotInputArea.setText(selectedPotential.getExternalPotential().getInput());
			extPotNotesArea.setText(selectedPotential.getExternalPotential().getNote());
			getGenerateIntramolecularCheckBox(LAMMPSPotential.Type.EXTERNAL)
					.setSelected(selectedPotential.isGenerateIntramolecularInteractions());
			extPotMetalUnits.setSelected(selectedPotential.getExternalPotential().getUnits() == LAMMPSConditions.UnitType.METAL);
			extPotRealUnits.setSelected(selectedPotential.getExternalPotential().getUnits() == LAMMPSConditions.UnitType.REAL);
		} else {
			extPotInputArea.setText("");
			extPotNotesArea.setText("");
			getGenerateIntramolecularCheckBox(LAMMPSPotential.Type.EXTERNAL)
					.setSelected(false);
		}
		
	}
	
	/**
	 * Builds a probe potential for the current internal choice with a null intramolecular flag;
	 * when its name matches the preselected potential, it takes over the saved flag and becomes
	 * the new preselected potential, so later selections compare against it. The list and OPLS-UA
	 * listeners use the result to set the shared check box.
	 */
	private LAMMPSPotential getSelectedInternalPotential() {

		LAMMPSPotential selectedInternal = null;
		
		if (scigressRadioButton.isSelected() && scigressList.getSelectedValue() != null) {
			selectedInternal = new LAMMPSPotential(new File(scigressList.getSelectedValue().getAbsolutePath()), null);
		} else if (lammpsRadioButton.isSelected() && lammpsList.getSelectedValue() != null) {
			selectedInternal = new LAMMPSPotential(lammpsList.getSelectedValue(), null);
		} else if (oplsuaRadioButton.isSelected()) {
			selectedInternal = new LAMMPSPotential(LAMMPSPotential.Type.INTERNAL_OPLSUA, null);
		}
		
		if (preselectedPotential != null && selectedInternal != null && preselectedPotential.toString().equals(selectedInternal.toString())) {
			selectedInternal.setGenerateIntramolecularInteractions(preselectedPotential.isGenerateIntramolecularInteractions());
			preselectedPotential = selectedInternal;
		}
		
		return selectedInternal;
	}

	/**
	 * Finds the one external potential in effect and, when it has the same name as
	 * preselectedPotential, returns that object instead of the list element, so edits saved by
	 * synchronizeExternalPotential land on the preselected object. If preselectedPotential is null
	 * or not external, it is first replaced by a new external potential built from the entry in
	 * effect.
	 */
	private LAMMPSPotential getSelectedExternalPotential() {

		List<LAMMPSPotential> selectedPotentials = externalPotentialsList.getSelectedValuesList();

		LAMMPSPotential selectedPotential = null;
		if (selectedPotentials.size() == 1) {
			selectedPotential = selectedPotentials.get(0);
		} else if (selectedPotentials.size() == 0 && externalPotentialsModel.getSize() == 1) {
			selectedPotential = externalPotentialsModel.getElementAt(0);
		}
		
		if (selectedPotential != null) {
			if (preselectedPotential == null || preselectedPotential.getType() != LAMMPSPotential.Type.EXTERNAL) {
				preselectedPotential = new LAMMPSPotential(selectedPotential.getExternalPotential(), selectedPotential.isGenerateIntramolecularInteractions());
			}
			if (selectedPotential.getExternalPotential().getName().equals(preselectedPotential.getExternalPotential().getName())) {
				selectedPotential = preselectedPotential;
			}
		}
		
		return selectedPotential;
	}

	/**
	 * Parses the text fields with no check of its own: the precalculated option needs a polymer
	 * and a monomer count, the user-data option four numbers, and invalid text raises
	 * NumberFormatException, so isSelectionValid should pass first.
	 */
	private KGData getKremerGrestData() {
		
		KGData kgData = null;
		if (preCalcPolymerButton.isSelected()) {
			kgData = new KGData(
					((KGSingleChainProperties)kgPolymerCombo.getSelectedItem()),
					Integer.valueOf(Integer.parseInt(polyNumberMonoField.getText())));
		} else {
			kgData = new KGData(
					Double.valueOf(Util.parseDouble(polyStiffnessField.getText())),
					Double.valueOf(Util.parseDouble(kgBeadMassField.getText())),
					Double.valueOf(Util.parseDouble(kgSigmaField.getText())),
					Double.valueOf(Util.parseDouble(kgEpsilonField.getText()))
					);
		}
		
		// A bead count is attached only when the draw option is selected, which only the JUST_KG
		// case enables.
		if (drawPolymerCheckBox.isSelected()) {
			kgData.setBeadCountRequested(Integer.parseInt(beadCountField.getText().trim()));
		}

		return kgData;
	}
	
	/**
	 * Copies the editor text, the chosen units and the intramolecular flag into the potential in
	 * effect, then hands it to the library and saves the library, reporting a failure in a dialog;
	 * with no single potential in effect nothing happens.
	 */
	private void synchronizeExternalPotential() {

		LAMMPSPotential selectedPotential = getSelectedExternalPotential();
		try {
			if (selectedPotential != null) {
				selectedPotential.getExternalPotential().setInput(extPotInputArea.getText());
				selectedPotential.getExternalPotential().setNote(extPotNotesArea.getText());
				// With neither unit button selected the potential keeps the units it already had.
				if (extPotMetalUnits.isSelected()) {
					selectedPotential.getExternalPotential().setUnits(LAMMPSConditions.UnitType.METAL);
				} else if (extPotRealUnits.isSelected()) {
					selectedPotential.getExternalPotential().setUnits(LAMMPSConditions.UnitType.REAL);
				}
				
				selectedPotential.setGenerateIntramolecularInteractions(getGenerateIntramolecularCheckBox(LAMMPSPotential.Type.EXTERNAL).isSelected());
				externalPotentialsLibrary.synchronizePotential(selectedPotential);
				externalPotentialsLibrary.save();
			}
		} catch (IOException ioe) {
			log.error("Failed to save potential(s)", ioe);
			String errorMessage = ResourceManager.getString("LAMMPS_POT_EXT_SAVE_FAILED", ioe.getMessage());
			JOptionPane.showMessageDialog(owner, errorMessage,
					ResourceManager.getString("LAMMPS_POT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
		}
		
	}
	
	/**
	 * Keeps the Kremer-Grest panel consistent after a combo change or a radio click, using the
	 * event source to decide which fields to fill or clear.
	 */
	private class PolymerActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == kgPolymerCombo) {
				KGSingleChainProperties chainProp = ((KGSingleChainProperties) kgPolymerCombo.getSelectedItem());
				if (chainProp != null) {
					// Shows between zero and three fraction digits in the US locale, so 1.23456
					// becomes "1.235" and 12.0 becomes "12".
					NumberFormat nf = DecimalFormat.getNumberInstance(Locale.US);
					nf.setMinimumFractionDigits(0);
					nf.setMaximumFractionDigits(3);
					polyMeanSqField.setText(nf.format(chainProp.getR2M()));
					polyContourField.setText(nf.format(chainProp.getLm()));
					polyMaxExtField.setText(nf.format(chainProp.getScale()));
					polyMolMassField.setText(nf.format(chainProp.getMm()));
					polyTemperatureField.setText(nf.format(chainProp.getTemp()));
					polyRHOField.setText(nf.format(chainProp.getRhoBulk()));
					polyEntanglementField.setText(nf.format(chainProp.getGe()));
				} else {
					polyMeanSqField.setText("");
					polyContourField.setText("");
					polyMaxExtField.setText("");
					polyMolMassField.setText("");
					polyTemperatureField.setText("");
					polyRHOField.setText("");
					polyEntanglementField.setText("");
				}
			}
			// Enabled states are recomputed on every event, whatever its source, from which
			// Kremer-Grest option is selected.
			kgPolymerCombo.setEnabled(preCalcPolymerButton.isSelected());
			polyNumberMonoField.setEnabled(preCalcPolymerButton.isSelected());

			calcKGFFDataButton.setEnabled(preCalcPolymerButton.isSelected() && kgPolymerCombo.getSelectedItem() != null);

			polyStiffnessField.setEnabled(kremerGrestUserDataButton.isSelected());
			kgBeadMassField.setEnabled(kremerGrestUserDataButton.isSelected());
			kgSigmaField.setEnabled(kremerGrestUserDataButton.isSelected());
			kgEpsilonField.setEnabled(kremerGrestUserDataButton.isSelected());
			
			// Switching options clears the values of the other option: precalculated clears the
			// four force-field fields, user data clears the monomer count and the polymer choice.
			if (e.getSource() == preCalcPolymerButton) {
				polyStiffnessField.setText("");
				kgBeadMassField.setText("");
				kgSigmaField.setText("");
				kgEpsilonField.setText("");
			} else if (e.getSource() == kremerGrestUserDataButton) {
				polyNumberMonoField.setText("");
				kgPolymerCombo.setSelectedItem(null);
			}
			// The bead count is cleared on every event, so a count from an earlier calculation
			// never stays with a new choice; selectUserPotential therefore writes it after its
			// clicks.
			beadCountField.setText("");
		}

	}
	
	/**
	 * Derives the force-field values from the chosen polymer and the monomer count; the button is
	 * enabled only with a polymer chosen, so only the count needs checking here.
	 */
	private void calculateKremerGrest() {

		Integer nm = null;
		try {
			nm = Integer.parseInt(polyNumberMonoField.getText());
		} catch (NumberFormatException nfe) {
		}

		if (nm == null || nm < 1) {
			String errMessage = ResourceManager.getString("LAMMPS_POT_ERR_KG_NM_INVALID");
			JOptionPane.showMessageDialog(owner, errMessage, ResourceManager.getString("LAMMPS_POT_TITLE"),
					JOptionPane.ERROR_MESSAGE);
		} else {
			KGSingleChainProperties chainProp = (KGSingleChainProperties) kgPolymerCombo.getSelectedItem();
			KGForceField forceField = new KGForceField(chainProp, nm);

			// The four values are shown with the eight-digit formatter so isSelectionValid and
			// getKremerGrestData can parse them back.
			polyStiffnessField.setText(formatter.sprintf(forceField.getKappa()));
			kgBeadMassField.setText(formatter.sprintf(forceField.getMb()));
			kgSigmaField.setText(formatter.sprintf(forceField.getSigma()));
			kgEpsilonField.setText(formatter.sprintf(forceField.getEpsilon()));
			// The bead count is rounded to the nearest whole number, so 41.6 beads become 42.
			int beadCount = (int) Math.round(forceField.getNb());
			beadCountField.setText(String.valueOf(beadCount));
		}
	}

	/**
	 * A File whose toString is just the folder name, so lists show short names while the object
	 * keeps the full path; the private constructor means only this class creates them.
	 */
	public static class PotentialFolder extends File {
		
		private static final long serialVersionUID = 1L;

		private PotentialFolder(File folder, String item) {
			super(folder, item);
		}
		
		@Override
		public String toString() {
			return getName();
		}
	}

    /**
     * Recomputes the enabled state of the radio buttons, OK, Cancel, the lists and the UFF
     * buttons; done and startUFF call it with a null event, which it never reads.
     */
    private class PotentialTypeListener implements ActionListener {
    	
    	@Override
		public void actionPerformed(ActionEvent e) {
    		
        	// A worker counts as running while its state is CREATED or STARTED; during a run no
        	// other potential type can be chosen and the dialog's Cancel button is disabled.
        	boolean uffBeingCalculated = uffWoker != null && (uffWoker.getWorkerState() == CommandUtilWorker.State.CREATED || uffWoker.getWorkerState() == CommandUtilWorker.State.STARTED);
    		boolean uffSelectedAndAvailable = uffRadioButton.isSelected() && uffInContent != null && uffDataContent != null;
        	
	    	lammpsRadioButton.setEnabled(!uffBeingCalculated);
	    	scigressRadioButton.setEnabled(!uffBeingCalculated);
	    	oplsuaRadioButton.setEnabled(!uffBeingCalculated);
	    	uffRadioButton.setEnabled(!uffBeingCalculated);
	
	    	// OK is enabled for any of the three internal choices, but for UFF only once a result
	    	// has been loaded.
	    	okButton.setEnabled(lammpsRadioButton.isSelected() || scigressRadioButton.isSelected() || oplsuaRadioButton.isSelected() || uffSelectedAndAvailable);
	    	cancelButton.setEnabled(!uffBeingCalculated);
	    	
	    	// The potential lists exist only for UseCase.ALL
	    	if (lammpsList != null) {
	    		lammpsList.setEnabled(lammpsRadioButton.isSelected());
	    	}
	    	if (scigressList != null) {
	    		scigressList.setEnabled(scigressRadioButton.isSelected());
	    	}
	    	
	    	startUFFButton.setEnabled(uffRadioButton.isSelected() && !uffBeingCalculated);
	    	cancelUFFButton.setEnabled(uffRadioButton.isSelected() && uffBeingCalculated);
	
	    	// A list whose radio button is off loses its selection, so returning to it requires a
	    	// new pick and isSelectionValid reports the missing choice.
	    	if (!scigressRadioButton.isSelected() && scigressList != null) {
	    		scigressList.clearSelection();
	    	}
	    	if (!lammpsRadioButton.isSelected() && lammpsList != null) {
	    		lammpsList.clearSelection();
	    	}
	    	
    	}
		
    }
    
	/**
	 * Marks the details of the external potential in effect as changed;
	 * getSelectedPotential(EXTERNAL) reads the flag and saves the editors before building its
	 * result.
	 */
	private class ExternalDetailsListener extends KeyAdapter implements ActionListener {

		private boolean contentChanged;
		
		@Override
		public void keyTyped(KeyEvent e) {
			// A keystroke counts only while a single potential is in effect, since otherwise the
			// editors are disabled and show no potential.
			LAMMPSPotential selectedPotential = getSelectedExternalPotential(); 
			if (selectedPotential != null) {
				contentChanged = true;
			}
		}
		
		public boolean isContentChanged() {
			return contentChanged;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Any action from the unit buttons or the EXTERNAL intramolecular box counts as a
			// change, whatever is selected.
			contentChanged = true;
		}

	}
	
	/**
	 * Maps each .ppf file name allowed in the NON_MD_IF_POTENTIAL folder to the prefixes its first
	 * lines must start with, in order; trailing spaces inside a prefix are part of what is
	 * matched.
	 */
	private static final Map<String, String[]> ljDreidingHeaders;
	
	static {
		ljDreidingHeaders = new HashMap<String, String[]>();
		String[] angleHeader = {"901306 3 2 2 ", "angle_style cosine/squared", "K(Kcal/mol) theta0(deg)", "1 2", "2 3"};
		ljDreidingHeaders.put("angle.ppf", angleHeader);
		String[] bondHeaders = {"901204 2 1 2 ", "bond_style harmonic", "K(Kcal/mol/A^2) r0(A)", "1 2"};
		ljDreidingHeaders.put("bond.ppf", bondHeaders);
		String[] improperHeaders = {"911404 4 3 2 ", "improper_style umbrella", "K(Kcal/mol) omega0(deg)", "1 2", "1 3", "1 4"};
		ljDreidingHeaders.put("improper.ppf", improperHeaders);
		String[] lennardJonesHeaders = {"900214 2 0 2 ", "pair_style lj/charmm/coul/long 8.0 10.0", "epsilon(Kcal/mol) sigma(A)"};
		ljDreidingHeaders.put("Lennard-Jones.ppf", lennardJonesHeaders);
		String[] torsionHeaders = {"901401 4 3 4 ", "dihedral_style charmm", "K(Kcal/mol) n d(deg) WeightingFactor", "1 2", "2 3", "3 4"};
		ljDreidingHeaders.put("torsion.ppf", torsionHeaders);
	}
	
}

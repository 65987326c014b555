/*
 * Connects a semi-empirical molecular orbital engine to the AbstractEngine framework. It runs an
 * external manager executable, edits and reads settings from the input file tagged SETTINGS, and
 * checks two plugin licenses. Before a run, cleanChemicalSample reads the job type and extra
 * keywords from those settings and, for some job types, clears earlier results from the input
 * chemical sample. For geometry optimization it also moves the Tv dummy atom to the end and shifts
 * all atoms so that Tv's partner atom sits at the origin. A settings file must be registered
 * before cleanChemicalSample or isIgnoreCoordinateUpdates is called, because both cast and use
 * getSettingsBean's result directly.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.dialog.MOGSettingsBean;
import com.dalvefen.plugin.dialog.MOGSettingsDialog;
import com.dalvefen.plugin.settings.SettingsBean;
import com.dalvefen.plugin.settings.SettingsDialog;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ChemicalSampleUtil;
import com.scigress.chemicalsample.DistanceLabel;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.PluginLicense;
import com.scigress.procsettings.SettingsValue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MOGEngine extends AbstractEngine
{

	@Override
	public String getName() {

		return "MO-G";
	}

	@Override
	public String getDescription() {

		return "MO-G A general-purpose semi-empirical molecular orbital package for the study of " +
                "solid state, solution and gas phase molecular structures and reactions. Quantum methods are " +
                "used to compute structure and properties such as molecular orbitals, vibrational spectra, " +
                " thermodynamic quantities, isotopic substitution effects, radicals, ions, peptides and polymers. " +
                "MO-G is also used to generate descriptors for quantitative structure-property (or activity) " +
                "relationships and to predict a wide variety of biological and other properties including " +
                "carcinogenicity, vapor pressure, water solubility, and reaction rates.";
	}

    @Override
	public boolean editSettings(String fileName, Component parentComponent)
	{
		// The dialog is modal, so setVisible blocks until it closes, and wasCancelled then reports
		// the user's choice; any outcome except cancel returns true.
		SettingsDialog settingsDialog = new MOGSettingsDialog(new File(fileName));
		settingsDialog.setModal(true);
		settingsDialog.setLocationRelativeTo(parentComponent);
		settingsDialog.setVisible(true);
		return !settingsDialog.wasCancelled();
	}

	@Override
	public SettingsBean getSettingsBean() throws IOException {

        // Builds a bean from the first SETTINGS file in inputSet's iteration order, or returns
        // null when no SETTINGS file has been added.
        for (File input: inputSet.keySet()) {
            if (inputSet.get(input) == IComputeEngine.TransferrableFiles.SETTINGS) {

                return new MOGSettingsBean(input);
            }
        }

        return null;
    }

    @Override
    public void addInputFile(String inputFileName, IComputeEngine.TransferrableFiles inputType) {

        // Once any CSF file is registered, every later file goes to setParameters whatever its
        // declared type. Before that, every file, including the first CSF, is added through the
        // superclass.
        boolean csfAlreadyPresent = false;
        for (IComputeEngine.TransferrableFiles type: inputSet.values()) {

            csfAlreadyPresent |= (type == IComputeEngine.TransferrableFiles.CSF);
        }

        if (csfAlreadyPresent) {

            setParameters(inputFileName);
        }
        else {

            super.addInputFile(inputFileName, inputType);
        }
    }

    @Override
	protected List<String> buildCommandLine()
	{
		ArrayList<String> command = new ArrayList<String>();

		// The command holds only the executable's absolute path inside the plugin directory, with
		// no arguments.
		command.add(myDirectory.getAbsolutePath() + File.separatorChar + "MO-GManager.exe");

		return command;
	}



    @Override
    public boolean isLicensed(boolean server) {

        // Each license is fetched once and cached in its field. If fetching the engine license
        // fails, that failure returns false only on a server and is otherwise ignored. The result
        // then rests only on the interface license being available and its feature being licensed.
        try {

            if ( engineLicense == null ) engineLicense = PluginLicense.getInstance( License.Feature.MO_ENG, false );
        }
        catch (RuntimeException e) {

            if (server) return false;
        }

        try {

            if ( interfaceLicense == null ) interfaceLicense = PluginLicense.getInstance( License.Feature.MO_IF, false );
        }
        catch (RuntimeException e) {

            return false;
        }

        return interfaceLicense.isFeatureLicensed( License.Feature.MO_IF );
    }

    @Override
    public void cleanChemicalSample() throws IOException {

        MOGSettingsBean bean = (MOGSettingsBean) getSettingsBean();
        SettingsValue jobType = bean.getJobType();

        // The six listed job types keep their earlier results and are never cleaned; every other
        // job type goes on to the keyword check.
        if ( !(jobType.equals(MOGSettingsBean.VIBRATIONAL_SPECTRUM) || jobType.equals(MOGSettingsBean.SCF_ENERGY) || jobType.equals(MOGSettingsBean.RIGID_SEARCH) || jobType.equals(MOGSettingsBean.OPTIMIZED_SEARCH) || jobType.equals(MOGSettingsBean.INTRINSIC_REACTION_COORDINATE) || jobType.equals(MOGSettingsBean.DYNAMIC_REACTION_COORDINATE) )) {

            // Keywords are split on runs of whitespace and upper-cased, so "force" or "1scf" in
            // any letter case also match.
            String[] keywordArray = bean.getExtraKeyWords().toString().split("\\s+");
            HashSet<String> keywords = new HashSet<String>();
            for (String keyword: keywordArray)
                keywords.add(keyword.toUpperCase());

            // Either of these keywords also leaves the earlier results in place.
            if (!(keywords.contains("FORCE") || keywords.contains("1SCF"))) {

                message("Removing previously calculated data");

                String inputFilePath = getInputFile().getAbsolutePath();

                // The sample is loaded, cleared and written back to the same path, so the engine
                // reads the cleaned version.
                ChemicalSample cs = MoleculeIO.createChemicalSample(inputFilePath);

                ChemicalSampleUtil.clearCalculationResults(cs);

                // Only geometry optimization gets the Tv reordering and origin shift.
                if (jobType.equals(MOGSettingsBean.OPTIMIZE_GEOMETRY)) {

                    fixTv(cs);
                }

                MoleculeIO.write(cs, inputFilePath);
            }
        }
    }

    private void fixTv(ChemicalSample cs) {

        DistanceLabel distLabelPart = cs.getDistanceLabelTable();

        if (distLabelPart != null) {

            PartRef atomRefTv = null, atomRef0 = null;
            Atoms atomTable = cs.getAtomsTable();
            // Finds the first distance label that connects to a Tv atom and takes the other
            // connected atom as its partner atom0; only the first two connected atoms of each
            // label are checked.
            for (int i = 0; i < distLabelPart.size(); i++) {

                PartRef labelRef = distLabelPart.getPartRef(i);
                PartRef[] atomRefs = cs.getConnectorsTable().getConnectedObjects(labelRef, DataDictionary.ATOMID);

                if (isTv(atomRefs[0], atomTable)) {

                    atomRefTv = atomRefs[0];
                    atomRef0 = atomRefs[1];
                    break;
                }
                else if (isTv(atomRefs[1], atomTable)) {

                    atomRefTv = atomRefs[1];
                    atomRef0 = atomRefs[0];
                    break;
                }
            }

            if (atomRefTv != null) {

                int atomIndexTv = atomTable.IDtoIndex(atomRefTv);

                // MO-G only accepts the translation vector as the last atom, so re-order when it is not:

                if (atomIndexTv < (atomTable.size() - 1)) {

                    // Re-add the translation vector atom under a new id and move its connections to it:

                    PartRef atomRefTvNew = atomTable.addNewPart(atomRefTv);

                    cs.getConnectorsTable().replacePart1WithPart2(atomRefTv, atomRefTvNew);

                    // Delete the original Tv:

                    cs.clearAllSelectionFlag(SelFlag.TSELECT1);
                    // The flag is cleared sample-wide first, so only the old Tv carries TSELECT1
                    // and is the only object deleted, while the new copy stays.
                    atomTable.getDFlagProperty().setSelectionFlag(atomRefTv, SelFlag.TSELECT1);
                    cs.deleteSelectedObjectsCore(SelFlag.TSELECT1);

                    message("Translation vector dummy atom detected among other atoms. Sample re-ordered to place Tv at the end.");

                }
                else
                    message("Translation vector dummy atom detected as the last atom, no need to reorder.");

                // The shift vector is read once before the loop, so moving atom0 itself does not
                // change the offset applied to later atoms.
                double[] atom0Coords = atomTable.getAtomXYZ(atomRef0);
                double total = 0;
                for (int i = 0; i < atom0Coords.length; i++)
                    total += Math.abs(atom0Coords[i]);
                // When the absolute coordinates of atom0 sum to more than 1e-4, every atom, Tv
                // included, is translated by atom0's negated position. For example, atom0 at (1.0,
                // -2.0, 0.5) gives a total of 3.5, so all atoms move by (-1.0, 2.0, -0.5).
                if (total > 1.e-4) {

                    for (int i = 0; i < atomTable.size(); i++)
                        atomTable.moveAtom(atomTable.getPartRef(i), -atom0Coords[0], -atom0Coords[1], -atom0Coords[2]);

                    message("Initial atom of the translation vector not located at [0, 0, 0]. Moving all atoms.");
                }
            }
        }
    }

    private boolean isTv(PartRef atomRef, Atoms atomTable) {

        // An atom with no symbol counts as not Tv.
        String symbol = atomTable.getAtomSymbol(atomRef);
        return (symbol != null) && symbol.equals("Tv");
    }

    @Override
    public boolean isIgnoreCoordinateUpdates() throws IOException {

        MOGSettingsBean bean = (MOGSettingsBean) getSettingsBean();
        SettingsValue jobType = bean.getJobType();

        // Returns true for transition-state search, the rigid and optimized searches, and both
        // reaction-coordinate jobs; every other job type returns false.
        return jobType.equals(MOGSettingsBean.FIND_TRANSITION_STATE) || jobType.equals(MOGSettingsBean.RIGID_SEARCH)
                || jobType.equals(MOGSettingsBean.OPTIMIZED_SEARCH)
                || jobType.equals(MOGSettingsBean.INTRINSIC_REACTION_COORDINATE)
                || jobType.equals(MOGSettingsBean.DYNAMIC_REACTION_COORDINATE);
    }
}

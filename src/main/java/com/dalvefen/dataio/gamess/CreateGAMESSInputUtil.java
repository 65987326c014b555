/*
 * Creates a calculation input file for a chemical sample and rewrites an input for a NEB restart.
 * createInput works out the target path inside the sample's IO directory and reuses an existing
 * file unless forceRecreate is set. Otherwise it unpacks the selected procedure into a temporary
 * folder, reads the settings file named by the procedure's first step, and has GAMESSInputWriter
 * write the input from the sample and the product sample. createNEBRestart takes an input already
 * parsed into sections, drops its NEB and IMAGESX sections and appends replacement lines, such as
 * those from GAMESSInputFileParser.extractNEBRestart.
 */
package com.dalvefen.dataio.gamess;

import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.plugin.ProcedureData;
import com.dalvefen.plugin.Procedures;
import com.scigress.KnownProcedures;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.procedure.IndexElement;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class CreateGAMESSInputUtil {
    public static File createInput(ChemicalSample cs, ChemicalSample productSample,
            KnownProcedures.GAMESSCalcType calcType, IndexElement selectedProcedure, boolean forceRecreate)
            throws IOException {
        File sampleFile = new File(cs.getPath());
        String inputName = calcType.getInputName(sampleFile.getName());
        File ioFolder = Util.getIODir(sampleFile, true);
        File inputFile = new File(ioFolder, inputName);
        boolean missingInput = !inputFile.exists();

        // An existing input is returned untouched, so settings changed in the procedure only reach
        // the file when forceRecreate is true.
        if (missingInput || forceRecreate == true) {
            File tmpFolder = Util.createUniqueFile(sampleFile, "tmp");
            File cacheFolder = new File(SCIGRESSPreferences.getCAChePath());
            Procedures.retrieveProcedure(selectedProcedure.getId(), selectedProcedure.getBasePath(), cacheFolder, tmpFolder);
            // The procedure definition is looked up as the xml file in the folder the procedure
            // was just retrieved into.
            File procedureFile = Procedures.findFile(tmpFolder, "xml");
            if (procedureFile == null) {
                throw new IOException("Procedure xml file cannot be located");
            }

            ProcedureData data = Procedures.parseProcedure(procedureFile);
            // Only the first step's settings file is used, so a procedure with no steps fails
            // here.
            File settingsFile = new File(tmpFolder, data.getSteps()[0].getFile(IComputeEngine.TransferrableFiles.SETTINGS));
            GAMESSSettingsBean settingsBean = new GAMESSSettingsBean(settingsFile);
            GAMESSInputWriter writer = new GAMESSInputWriter(settingsBean, settingsFile);
            writer.write(cs, productSample, inputFile.getAbsolutePath());
            Util.deleteDirectory(tmpFolder);
        }
        return inputFile;
    }

    public static void createNEBRestart(GAMESSInput mainInput, List<String> nebSection, List<String> imagesxSection,
            File inputFile) throws IOException {
        try (PrintWriter pw = new PrintWriter(inputFile)) {
            // Both deletions change mainInput itself, and each removes only the first section with
            // that tag.
            mainInput.deleteSection(GAMESSInputSection.KnownSections.NEB);
            mainInput.deleteSection(GAMESSInputSection.KnownSections.IMAGESX);
            mainInput.print(pw);
            // Blank lines separate the printed sections from the appended NEB and IMAGESX blocks.
            pw.println();
            for (String nebLine : nebSection) {
                pw.println(nebLine);
            }
            pw.println();
            for (String imagesxLine : imagesxSection) {
                pw.println(imagesxLine);
            }
        }
    }
}

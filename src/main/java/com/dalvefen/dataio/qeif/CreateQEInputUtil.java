package com.dalvefen.dataio.qeif;

import com.dalvefen.dataio.MoleculeIO;
import com.scigress.CACheFileType;
import com.scigress.KnownProcedures.QECalcType;
import com.scigress.ResourceManager;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.QEAtomPartID;
import com.scigress.chemicalsample.QEAtomicData;
import com.scigress.chemicalsample.QEMultiSettings;
import com.scigress.chemicalsample.QESettings;
import com.scigress.chemicalsample.bz.BrillouinZone;
import com.scigress.chemicalsample.bz.BrillouinZoneFactory;
import com.scigress.chemicalsample.bz.BrillouinZonePath;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.qe.QEBravaisLattice;
import com.scigress.chemicalsample.qe.QEKPathFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateQEInputUtil{

    private static final Logger logger = LogManager.getLogger(CreateQEInputUtil.class);
    /**
     * File name under the user's CACHe folder for the settings last saved from any sample; samples
     * without their own settings file start from it.
     */
    private static final String RECENT_QE_SETTINGS = "recentQEsettings.ser";
    // matches pseudopotential lines of the ATOMIC_SPECIES section and captures the .UPF file name
    //
    //example:
    // ATOMIC_SPECIES
    // Li  6.941 Li.pbe-sl-rrkjus.UPF
    // O  15.9994 O.pbe-nl-rrkjus.UPF
    // Ti  47.88 Ti.pbe-spn-rrkjus.UPF
    // H 1.00108232   H.pbe-rrkjus.UPF
    public static final Pattern PSEUDO_POT_PATTERN = Pattern.compile("^[a-zA-Z]+\\s+[\\d\\.]+\\s+(\\S+\\.[uU][pP][fF])$");

    /**
     * writes the input files for the quantum espresso calculation
     * for every procedure when the sample has a saved settings file
     * @param cs the chemical sample
     * @param ppDir a path to the position of the pseudopotential files
     * @param forceRecreate do not reuse existing input files, recreate all.
     * @return the list of processed procedures
     * @throws IOException
     */
    public static List<QECalcType> createInputs(ChemicalSample cs, String ppDir, boolean forceRecreate) throws IOException {
        ArrayList<QECalcType> processed = new ArrayList<>();
        File csfInput = new File(cs.getPath());
        ArrayList<ChemicalSample> css = new ArrayList<>();
        css.add(cs);
        // Procedures run in QECalcType declaration order; an IOException from one stops the loop,
        // and files already written for earlier procedures stay on disk. With no sample settings
        // file the result is empty.
        for (QECalcType procedure : QECalcType.values()) {
            // we do not want to process procedures for which the user did not save parameters
            File settingsFile = Util.getAssociatedFile(csfInput, CACheFileType.QE_SET.getSuffix());
            if (!settingsFile.exists())
                continue;
            
            createInput(css, procedure, ppDir, forceRecreate);
            processed.add(procedure);
        }
        
        return processed;
    }

    /**
     * Writes the input files for the quantum espresso calculation
     *
     * @param cs - the chemical sample file.
     * @param procedure - desired procedure (SCF, NSCF, BAND, DOS).
     * @param ppDir - a path to the position of the pseudopotential files
     * @param forceRecreate - do not reuse existing input files, recreate all.
     * @return a @see List of written input files.
     * @throws IOException
     */
    public static List<File> createInput(ArrayList<ChemicalSample> cs, QECalcType procedure, String ppDir, boolean forceRecreate) throws IOException {

        // just supply grouping info
        Groupper groupper = new Groupper(cs.get(0));
        // Grouping runs on the first sample only. If it had to change the sample, the atoms were
        // not grouped beforehand, so the run is refused rather than written for a modified sample.
        groupper.groupAtoms();
        if (groupper.isCSModified()) {
            // if atoms are not grouped, then cancel procedute and return with failure message
            throw new IOException(ResourceManager.getResource("PROCEDURE_QE_NON_GROUPED"));
        }
        
        // load settings for calculation
        File csfInput = new File(cs.get(0).getPath());
        // Creates and saves default settings for the sample when neither a sample nor a shared
        // settings file exists.
        QEMultiSettings multiSettings = loadSettings(csfInput, cs.get(0), procedure);
        QESettings settings = multiSettings.getSettings(procedure);

        // Only BAND can fail this check; every other procedure counts as having k-points.
        if (isKPointsEmpty(procedure, multiSettings)) {
            throw new IOException(ResourceManager.getResource("PROCEDURE_QE_NO_KPOINTS"));
        }
        
        // test if potentials for all atoms are assinged
        QEAtomicData atomicData = loadAtomicData(csfInput, cs.get(0));
        // Any status other than these three, such as ALL_ASSIGNED, lets the procedure continue.
        QEAtomicData.PotentialStatus assignStatus = atomicData.getPotentialStatus();
        if (assignStatus == QEAtomicData.PotentialStatus.MISSING_PSEUDOPOTENTIALS) {
            throw new IOException(ResourceManager.getResource("PROCEDURE_QE_NO_POTENTIALS"));
        } else if (assignStatus == QEAtomicData.PotentialStatus.NONE_ASSIGNED) {
            throw new IOException(ResourceManager.getResource("PROCEDURE_QE_NO_POTENTIAL_ASSIGNED"));
        } else if (assignStatus == QEAtomicData.PotentialStatus.SOME_ASSIGNED) {
            throw new IOException(ResourceManager.getResource("PROCEDURE_QE_SOME_POTENTIALS_ASSIGNED"));
        }

        // Reordering happens only after every atom is known to have a potential, and the reordered
        // data is what the writer receives.
        if (procedure.isCP()) {
            // re-order atoms as required for CP calculations
            atomicData = atomicData.getCorrectlyOrdered(new File(ppDir));
        }

        // test if cell dynamics type is allowed for calculation type
        if (procedure == QECalcType.VC_RELAX || procedure == QECalcType.VC_MD) {
            // Cell dynamics are checked only for the variable-cell procedures, and ion dynamics
            // only for the four relax and MD procedures.
            if (!settings.getCellDynamics().isValidFor(procedure)) {
                throw new IOException(ResourceManager.getMessage("PROCEDURE_QE_INVALID_CELL_DYN", procedure.toString()));
            }
        }
        // test if ion dynamics type is allowed for calculation type
        if (procedure == QECalcType.RELAX || procedure == QECalcType.MD || procedure == QECalcType.VC_RELAX || procedure == QECalcType.VC_MD) {
            if (!settings.getIonDynamics().isValidFor(procedure)) {
                throw new IOException(ResourceManager.getMessage("PROCEDURE_QE_INVALID_ION_DYN", procedure.toString()));
            }
        }
        
        QEInputWriter qeInputWriter = new QEInputWriter(procedure, csfInput, cs, atomicData, settings, forceRecreate);
        List<File> inputFiles = qeInputWriter.writeQEInputFiles();
        
        return inputFiles;
    }

    /*
     * Loads QE atomic data, potentials assigned to atom types.
     * Data is restored from existing file or inferred from current atom
     * table and standard potentials for each atom type.
     * If the stored data no longer matches the atoms of cs, the stored
     * file is deleted and an IOException is thrown.
     * Fully assigned atomic data is saved to disk.
     */
    public static QEAtomicData loadAtomicData(File csFile, ChemicalSample cs) throws IOException {
        QEAtomicData atomicData = null;
        File atomicDataFile = Util.getAssociatedFile(csFile, CACheFileType.QE_ATDAT.getSuffix());

        if (atomicDataFile.exists()) {
            // The stored object must deserialize as QEAtomicData; an unknown class is rethrown as
            // IOException.
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(atomicDataFile))) {
                atomicData = (QEAtomicData) ois.readObject();
                ois.close();
            } catch (ClassNotFoundException ex) {
                throw new IOException(ex);
            }
            // re-extract atomic data from cs and compare
            // atoms and locks may have changted since last save
            boolean atomsMatch = extractAtomicCoordinates(cs, atomicData);
            if (!atomsMatch) {
                // delete old QE atomic data file hit atom / lock changes to atom table
                atomicDataFile.delete();
                throw new IOException(ResourceManager.getString("PROCEDURE_QE_ATOMS_CHANGED"));
            }

        } else {

            atomicData = new QEAtomicData();
            //extract atomic coordinates into atomicData
            extractAtomicCoordinates(cs, atomicData);
            // assign first found matching potential for each atom
            // does not necessarily give optimal results
            atomicData.assignDefaultPotential();
        }
        
        // a completely assigned atomic data file is saved to disk
        if (atomicData.getPotentialStatus() == QEAtomicData.PotentialStatus.ALL_ASSIGNED) {
            saveAtomicData(atomicData, csFile);
        }
        return atomicData;
    }
    
    /*
     * loads settings for QE calculation from a sample settings file
     * If the file contains a single QESettings object, it is wrapped into
     * a new QEMultiSettings for initCalcType (SCF is used instead of BAND).
     * Returns null if the file content is not recognised.
     */
    public static QEMultiSettings loadSettings(File sampleSettingsFile, QECalcType initCalcType) throws IOException {
        QEMultiSettings multiSettings = null;

        // A missing file surfaces as FileNotFoundException from FileInputStream.
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sampleSettingsFile))) {
            Object someSettings = ois.readObject();
            if (someSettings instanceof QEMultiSettings) {
                multiSettings = (QEMultiSettings) someSettings;
            } else if (someSettings instanceof QESettings) {
                // A bare QESettings is never treated as band settings. For example, initCalcType
                // BAND builds QEMultiSettings(SCF, settings).
                QECalcType fixedInitCalcType = (initCalcType != QECalcType.BAND) ? initCalcType : QECalcType.SCF;
                multiSettings = new QEMultiSettings(fixedInitCalcType, (QESettings) someSettings);
            } else {
                // Unknown content leaves multiSettings null, and null is returned to the caller.
                logger.error(String.format("Unexpected content of QE settings file: %s", someSettings.getClass().getName()));
            }
        } catch (ClassNotFoundException ex) {
            throw new IOException(ex);
        }
        
        return multiSettings;
    }
    
    /**
     * Loads settings for QE calculation for provided sample
     * If local sample settings are not found it looks up the recently saved settings,
     * otherwise new default settings are created and saved for the sample.
     *
     * @param csFile - chemical sample file
     * @param cs - chemical sample, must correspond to csFile
     * @param initCalcType - desired calc type
     */
    public static QEMultiSettings loadSettings(File csFile, ChemicalSample cs, QECalcType initCalcType) throws IOException {

        QEMultiSettings multiSettings = null;
        File sampleSettingsFile = Util.getAssociatedFile(csFile, CACheFileType.QE_SET.getSuffix());
        File sharedSettingsFile = new File(SCIGRESSPreferences.getCACheUserPath(), RECENT_QE_SETTINGS);

        // Lookup order is sample file, then shared recent file, then new defaults.
        if (sampleSettingsFile.exists()) {
            multiSettings = loadSettings(sampleSettingsFile, initCalcType);
        } else if (sharedSettingsFile.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sharedSettingsFile))) {
                multiSettings = (QEMultiSettings) ois.readObject();
                // the band path of another sample does not apply here
                QESettings bandSettings = multiSettings.getSettings(QECalcType.BAND);
                // Clears the k-path and switches BAND to manual k-points, so no path computed for
                // another cell is reused.
                bandSettings.setKPath(null, 10);
                bandSettings.setSetKpointsManually(true);
                multiSettings.getSettings(initCalcType);
            } catch (ClassNotFoundException ex) {
                throw new IOException(ex);
            }
            
        } else {

            // New defaults are written to the sample file at once, so later calls take the first
            // branch. Settings taken from the shared file are not written to the sample.
            multiSettings = new QEMultiSettings(initCalcType);
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sampleSettingsFile))) {
                oos.writeObject(multiSettings);
            }
            
        }
        
        return multiSettings;
    }

    /**
     * Saves user choices for QE calculations used on sample
     *
     * @param settings
     * @param csFile chemical sample file
     * @throws IOException
     */
    public static void saveSettings(QEMultiSettings settings, File csFile) throws IOException {
        File settingsFile = Util.getAssociatedFile(csFile, CACheFileType.QE_SET.getSuffix());
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(settingsFile))) {

            oos.writeObject(settings);
        }
    }

    /**
     * Saves user choices for QE calculations used on sample
     * and merges the settings for calcType into the recently saved settings.
     *
     * @param settings
     * @param calcType
     * @param csFile
     * @throws IOException
     */
    public static void saveSettings(QEMultiSettings settings, QECalcType calcType, File csFile) throws IOException {
        File settingsFile = Util.getAssociatedFile(csFile, CACheFileType.QE_SET.getSuffix());

        // The sample file always receives the caller's complete settings, before any merge changes
        // what settings refers to.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(settingsFile))) {
            oos.writeObject(settings);
        }
        
        // merges settings for the requeste calc type obtained from parameter into recently saved settings
        // overwrites the settings for calc type with ones from parameter, keeps the rest
        // this data is used as defaults for samples without their own settings file
        File sharedSettingsFile = new File(SCIGRESSPreferences.getCACheUserPath(), RECENT_QE_SETTINGS);
        if (sharedSettingsFile.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sharedSettingsFile))) {
                QEMultiSettings sharedSettings = (QEMultiSettings) ois.readObject();
                sharedSettings.setSettings(calcType, settings.getSettings(calcType));
                // From here on, settings refers to the shared object with only calcType replaced.
                settings = sharedSettings;
            } catch (ClassNotFoundException ex) {
                // If the shared file holds an unknown class, the caller's full settings overwrite
                // it below. The same happens when no shared file exists.
                ex.printStackTrace();
            }
        }

        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sharedSettingsFile))) {
            oos.writeObject(settings);
        }
    }

    /*
     * Saves content of atomicData into a disk file
     */
    public static void saveAtomicData(QEAtomicData atomicData, File csFile) throws IOException {
        File atomicDataFile = Util.getAssociatedFile(csFile, CACheFileType.QE_ATDAT.getSuffix());
        
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(atomicDataFile))) {
            oos.writeObject(atomicData);
        }
    }
    
    /**
     * Sets atom position locking for actually locked atom coordinates according to atomicData object
     *
     * @param atomicData to get data from
     * @param cs for saving atom table with updated coordinate locks
     */
    public static void saveAtomicPositionLock(QEAtomicData atomicData, ChemicalSample cs) throws IOException {
        Atoms atomTable = cs.getAtomsTable();
        // All three axis locks are copied for every atom by its part reference. The sample is
        // saved once, after all locks are set.
        for (int i = 0; i < atomicData.getAtomCount(); i++) {
            QEAtomPartID partID = atomicData.getCSAtomPartID(i);
            PartRef atomRef = partID.getAtomPartRef();
           
            atomTable.setCoordLocked(atomRef, Atoms.Coord.X, atomicData.isAtomCoordLocked(partID, Atoms.Coord.X));
            atomTable.setCoordLocked(atomRef, Atoms.Coord.Y, atomicData.isAtomCoordLocked(partID, Atoms.Coord.Y));
            atomTable.setCoordLocked(atomRef, Atoms.Coord.Z, atomicData.isAtomCoordLocked(partID, Atoms.Coord.Z));
        }
        MoleculeIO.save(cs);

    }

    /**
     * Returns a file of inputFileType assigned to csf file.
     * Does not check for existence nor creates, not null for nonnull inputFileType
     *
     * @param csfInput
     * @param inputFileType
     * @return file, not null for non-null inputFileType
     */
     public static File getQEInput(File csfInput, CACheFileType inputFileType) {
        File ioFolder = Util.getIODir(csfInput, true);
        // base file name on input file name
        String sampleName = Util.removeExtension(csfInput.getName(), CACheFileType.CSF);

        File qeInputFile = null;
        // A fixed-name type ignores the sample name. Otherwise, sample "foo.csf" gives "foo" plus
        // the type's dot suffix in the IO folder. A null type returns null.
        if (inputFileType != null && !inputFileType.isFixedName()) {
            qeInputFile = new File(ioFolder, sampleName + inputFileType.getDotSuffix());
        } else if (inputFileType != null && inputFileType.isFixedName()) {
            qeInputFile = new File(ioFolder, inputFileType.getFixedName());
        }

        return qeInputFile;
    }
    
        /**
     * Updates atomicData with actual data from cs
     * @return true if no changes to atoms incl locks and other settings were detected
     * false if atom indices or count or locks were changed since last time atomicData
     * was created.
     */
    public static boolean extractAtomicCoordinates(ChemicalSample cs, QEAtomicData atomicData) {
        // Atoms are grouped before extraction, so the coordinates follow the grouped atom order.
        Groupper groupper = new Groupper(cs);
        groupper.groupAtoms();
        QEAtomicCoordinates coords = new QEAtomicCoordinates(cs);
        coords.extractData();
        // On a freshly created QEAtomicData, loadAtomicData ignores this result.
        boolean atomsMatch = atomicData.setAtomData(coords.getAtomicSymbol(),
                coords.getX(), coords.getY(), coords.getZ(),
                coords.getXLocked(), coords.getYLocked(), coords.getZLocked(),
                coords.getAtomOrder());
        return atomsMatch;
    }
    
    /**
     * Sets automatic Brillouin Zone path for purposes of band structure calcualtion.
     * In case when user intervention required it provides information on this circumstance
     * @param multiSettings
     * @param cs
     * @return null if done successfully, nonnull if user intervention is required.
     */
    public static String setAutoKPath(QEMultiSettings multiSettings, ChemicalSample cs) {
        String errorMsg = null;

        QESettings bandSettings = multiSettings.getSettings(QECalcType.BAND);
            
        // Without an MD box the method returns null and leaves band settings unchanged, the same
        // as success.
        MDBox smartBox = MDBoxTools.getSmartMDBox(cs);


        if (smartBox != null) {
            QEBravaisLattice qeLattice = null;
            IllegalArgumentException qeLatticeException = null;
            try {
                // forMDBox may either throw or return null; both cases lead to an error message
                // below.
                qeLattice = QEBravaisLattice.forMDBox(smartBox);
            } catch (IllegalArgumentException iae) {
                qeLatticeException = iae;
            }
            
            if (qeLattice == null) {
                // Bravais lattice auto detection failed
                if (qeLatticeException != null)
                    errorMsg = qeLatticeException.getMessage();
                else
                    errorMsg = "Detection of (Quantum ESPRESSO) Bravais lattive failed";
                
            } else if (qeLattice == QEBravaisLattice.MONO_BC_B ||
                       qeLattice == QEBravaisLattice.MONO_BC_C ||
                       qeLattice == QEBravaisLattice.TRI) {
                // no predefined path for these lattices, use the generic Brillouin zone detection
              
                BrillouinZone zone = null;
                try {
                     // These lattices have no predefined path here, so a generic Brillouin zone is
                     // built from the box.
                     zone = BrillouinZoneFactory.getZone(smartBox);
                } catch (IllegalArgumentException iae) { 
                    errorMsg = "Detection of Brillouin Zone failed due to:\n" + iae.getMessage();
                }
                if (zone != null) {
                    bandSettings.setKPath(zone.getPath(), 10);
                    // Turning manual k-points off makes isKPointsEmpty check the path instead of
                    // the manual points.
                    bandSettings.setSetKpointsManually(false);
                } else {
                    errorMsg = "Detection of Brillouin Zone failed";
                }         
            } else  {
                // yeah, detected well defined Bravais lattice, go with it
                try {
                    BrillouinZonePath path = QEKPathFactory.getPath(qeLattice, smartBox);
                    bandSettings.setKPath(path, 10);
                    bandSettings.setSetKpointsManually(false);
                } catch (IllegalArgumentException iae) {
                    errorMsg = iae.getMessage();
                }
            }
        }

        return errorMsg;
    }


    /**
     * For BAND with manual points, any point with a null coordinate or weight makes the result
     * true, while zero manual points give false. For an automatic BAND setup, only a missing path
     * counts as empty.
     */
    public static boolean isKPointsEmpty(QECalcType procedure, QEMultiSettings multiSettings) {
        boolean empty = false;
        QESettings settings = multiSettings.getSettings(procedure);
        if(procedure == QECalcType.BAND){
            if (settings.isSetKpointsManually() ){
                for (int i = 0; i < settings.getManualKpointsCount(); i++)  {
                    QESettings.KpointsManually kpoint = settings.getManualKpoint(i);
                   empty |=  (kpoint.xk_x == null) || (kpoint.xk_y == null) || (kpoint.xk_z == null) || (kpoint.wk == null); 
                }
            } else {
                empty = (settings.getKPath() == null);
            }
        } else {
            empty = false;
        }
        return empty;
    }

    
    /**
     * Reads pseudopotential data from input file sections in QE-IF
     * @param inputFile is .in QE input file, as was generated by this procedure
     * @param ppDir directory of the pseudopotential files
     * @return a list of not null pseudopotential files
     * @throws IOException 
     */
    public static ArrayList<File> getRequiredPseudoPotentialFiles(File inputFile, String ppDir) throws IOException {

        ArrayList<File> ppFiles = new ArrayList<>();
        BufferedReader br = new BufferedReader(new FileReader(inputFile));
        try {
            String line = null;
            while ((line = br.readLine()) != null) {
               // The whole line must match, so leading or trailing spaces reject it. Lines outside
               // ATOMIC_SPECIES that fit the pattern are also taken.
               Matcher ppMatcher = PSEUDO_POT_PATTERN.matcher(line);
               if (!ppMatcher.matches())
                   continue;
               // For example, "O  15.9994 O.pbe-nl-rrkjus.UPF" gives File(ppDir,
               // "O.pbe-nl-rrkjus.UPF"). Existence is not checked and duplicates are kept.
               File ppFile = new File(ppDir, ppMatcher.group(1));
               ppFiles.add(ppFile);
            }
        } finally {
            if (br != null) br.close();
        }
        
        return ppFiles;
    }
}

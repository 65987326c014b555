/*
 * Parses Quantum ESPRESSO (QE) output files into plain data objects, chemical samples and
 * animation maps. Phonon peak and mode files become QEPhononDataPoint arrays, which
 * updatePhononCsf writes into a sample's vibrational-level part. NEB image, high-symmetry point,
 * Fermi-energy, epsilon and relaxed-position outputs are read line by line against the precompiled
 * regex patterns below. For Car-Parrinello (CP) runs, readCPOutData and readAtomicPositions must
 * run first: readAtomicVelocities, readMDEnergies and readCellData fill the CPMDFrame objects that
 * readAtomicPositions created, matching them by position. convertCPMDOutput then lays those frames
 * out as a SCIGRESSMap, while convertOutput streams PWscf MD steps through MasDbSim; both builders
 * use setupMDBox to center the cell before adding frame values.
 */
package com.dalvefen.dataio.qeif;

import com.dalvefen.dataio.InstalledFormats;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SCIGRESSMap;
import com.dalvefen.dataio.bdl2ldt.FileStream;
import com.dalvefen.dataio.bdl2ldt.MasDbSim;
import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.KnownProcedures;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxPart;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapDependentInfo;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.MoleculeView;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.QEAtomPartID;
import com.scigress.chemicalsample.VibrationalLevelPart;
import com.scigress.chemicalsample.WindowType;
import com.scigress.chemicalsample.WindowView;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.chemicalsample.qe.QEBravaisLattice;
import com.scigress.install.KnownEngines;
import com.scigress.math.Vertex3D;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.window.ChemSampSharedContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility functions for working with QE output data.
 */
public class QEOutputUtil {
    /**
     * Used only by extractNEBImageData, to report a missing input file before it returns null.
     */
    private static final Logger logger = LogManager.getLogger(QEOutputUtil.class);

    // some common regex patterns
    private static final String NUMBER = "-?[\\d\\.]+";
    private static final String NUMBER_SCI = "-?[\\d\\.]+(?:[Ee][+-]\\d+)?";
    private static final String NUMBER_4DIGITS = "-?\\d+.\\d{4}";

    /**
     * One line of the peak file: an integer index, the frequency (group 1), an uncaptured column
     * with four fractional digits, then the intensity (group 2) at the end of the line. Header and
     * blank lines fail to match and are skipped by readPeakFile.
     */
    private static final Pattern PHONON_SPEC_PATTERN =
        Pattern.compile("\\s*\\d+\\s+(-?[\\d\\.]+)\\s+-?\\d+.\\d{4}\\s*(-?\\d+.\\d{4})\\s*$");

    /**
     * A "vibration N" line opens a new mode block in the vibrations file. The number N is not
     * captured, because blocks are kept in file order.
     */
    private static final Pattern PHONON_VIBRATION_HEADER_PATTERN =
        Pattern.compile("\\s*vibration\\s+\\d+\\s*$");
    /**
     * Exactly three numbers on a line: one atom's x, y, z components within the current mode
     * block. Header lines contain words, so they never match this.
     */
    private static final Pattern PHONON_VIBRATION_VALUE_PATTERN =
        Pattern.compile("\\s*(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s*$");

    /**
     * "Image: N" lines separate NEB images. The number is not captured, because images are stored
     * in the order they appear.
     */
    private static final Pattern NEB_HEADER_PATTERN =
        Pattern.compile("\\s*Image:\\s+\\d+\\s*$");
    /**
     * A line holding a single number is taken as the energy of the image currently being
     * collected.
     */
    private static final Pattern NEB_ENERGY_PATTERN =
        Pattern.compile("\\s*(-?[\\d\\.]+)\\s*$");
    /**
     * Six numbers (position x, y, z, then gradient x, y, z) followed by at least one trailing
     * whitespace or digit character. Anything in that trailing run is matched but never captured.
     */
    private static final Pattern NEB_DATAPOINT_PATTERN =
        Pattern.compile("\\s*(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)[\\s\\d]+$");
    /**
     * Marks the line after which the NEB file states how many images it holds.
     */
    private static final Pattern NEB_NUM_IMAGES_PATTERN =
        Pattern.compile("\\s*NUMBER OF IMAGES\\s*$");

    /**
     * A band-path point: three lattice coordinates (groups 1 to 3) and its x coordinate along the
     * path (group 4).
     */
    private static final Pattern HSP_PATTERN =
        Pattern.compile("\\s+high-symmetry point:\\s*(-?\\d+.\\d{4})\\s*(-?\\d+.\\d{4})\\s*(-?\\d+.\\d{4})\\s+x coordinate\\s+(-?[\\d\\.]+)$");

    /**
     * Captures the Fermi energy value, which the line itself gives in eV.
     */
    private static final Pattern FERMI_ENERGY_PATTERN =
        Pattern.compile("\\s+the Fermi energy is\\s+(-?[\\d\\.]+)\\s+ev$");

    /**
     * One epsilon row: energy in group 1, then x, y, z components in groups 2 to 4. Both the real
     * and the imaginary files must match this.
     */
    private static final Pattern EPSILON_ENTRY_PATTERN =
        Pattern.compile("^\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)\\s+(-?[\\d\\.]+)$");

    /**
     * Element symbol (group 1) and three coordinates that may use exponent notation.
     * updateCoordinates converts them from atomic length units.
     */
    private static final Pattern ATOMIC_POSITION_PATTERN =
        Pattern.compile("^\\s+([A-Za-z]+)\\s+(-?[\\d\\.]+(?:[Ee][+-]\\d+)?)\\s+(-?[\\d\\.]+(?:[Ee][+-]\\d+)?)\\s+(-?[\\d\\.]+(?:[Ee][+-]\\d+)?)$");

    /**
     * CP frame header with a step integer (group 1) and a time (group 2). A three-number atom row
     * cannot match, because this pattern allows only two fields.
     */
    private static final Pattern MD_TIME_PATTERN =
        Pattern.compile("^\\s+(\\d+)\\s+(-?[\\d\\.]+)\\s*$");

    /**
     * One per-atom row of a CP positions or velocities file. Exponent notation is accepted in all
     * three columns.
     */
    private static final Pattern MD_ATOMIC_PARAM_PATTERN =
        Pattern.compile("^\\s+(-?[\\d\\.]+(?:[Ee][+-]\\d+)?)\\s+(-?[\\d\\.]+(?:[Ee][+-]\\d+)?)\\s+(-?[\\d\\.]+(?:[Ee][+-]\\d+)?)$");

    /**
     * A CP crash report sits between two lines containing this marker. getMissedCrashMessage
     * counts these lines to decide whether the report is already in the output.
     */
    private static final String CRASH_MARKER =
        "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%";

    /**
     * Get the phonon spectrum peak data from a QE phonon output file.
     *
     * @param phononPeakFile The freq.dat file containing spectrum data.
     * @return a list of arrays of doubles containing frequency and intensity.
     * @throws IOException
     */
    private static ArrayList<double[]> readPeakFile(File phononPeakFile) throws IOException {
        // Peaks stay in file order, because extractPhononData pairs the i-th peak with the i-th
        // mode block. Dropping or reordering a matched line would shift every later pairing.
        ArrayList<double[]> peakList = new ArrayList<double[]>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(phononPeakFile)))) {
            String line = reader.readLine();

            while (line != null) {
                Matcher m = PHONON_SPEC_PATTERN.matcher(line);

                // Only matching lines add a peak. For example, "  1  512.3456  0.0000  12.3456"
                // becomes {512.3456, 12.3456}: the frequency first, the intensity second.
                if (m.matches()) {
                    double[] valuePair = new double[2];
                    valuePair[0] = Double.valueOf(m.group(1));
                    valuePair[1] = Double.valueOf(m.group(2));

                    peakList.add(valuePair);
                }

                line = reader.readLine();
            }

            reader.close();
        }

        return peakList;
    }

    /**
     * Get the list of vibrations from a QE phonon output file.
     *
     * @param phononVibrationFile The QE file containing list of vibration data.
     * @return a list of vibrations, each a list of arrays of doubles containing the x, y, z values.
     * @throws IOException
     */
    private static ArrayList<ArrayList<double[]>> readVibrationsFile(File phononVibrationFile) throws IOException {
        // One inner list per mode. The index of an inner list lines up with the index of the
        // matching peak in readPeakFile's result.
        ArrayList<ArrayList<double[]>> allVibrationsList = new ArrayList<ArrayList<double[]>>();

        // Collects rows of the mode currently being read. When the list is handed to
        // allVibrationsList at the next header, it is replaced by a new list, so each block owns
        // its own list.
        ArrayList<double[]> vibrations = new ArrayList<double[]>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(phononVibrationFile)))) {
            String line = reader.readLine();

            while (line != null) {
                Matcher headerMatcher = PHONON_VIBRATION_HEADER_PATTERN.matcher(line);
                Matcher valueMatcher = PHONON_VIBRATION_VALUE_PATTERN.matcher(line);

                // The value check comes first. A header line never matches the three-number
                // pattern, so the order of the two checks does not change which branch a line
                // takes.
                if (valueMatcher.matches()) {
                    double[] vibration = new double[3];
                    vibration[0] = Double.valueOf(valueMatcher.group(1));
                    vibration[1] = Double.valueOf(valueMatcher.group(2));
                    vibration[2] = Double.valueOf(valueMatcher.group(3));
                    vibrations.add(vibration);
                }
                else if (headerMatcher.matches() && !vibrations.isEmpty()) {
                    allVibrationsList.add(vibrations);
                    vibrations = new ArrayList<double[]>();
                }

                line = reader.readLine();
            }

            // The final block has no header after it, so it is appended here unconditionally. An
            // empty file therefore still yields one empty block.
            allVibrationsList.add(vibrations);

            reader.close();
        }

        return allVibrationsList;
    }

    /**
     * Updates the vibration information in a chemical sample.  Will delete
     * existing vibration information.
     *
     * @param csf   Chemical sample to be updated.
     * @param dataPoints   Data points from QE output that is used to
     *                     update chemical sample.
     * @throws IOException
     */
    public static void updatePhononCsf(ChemicalSample csf, QEPhononDataPoint[] dataPoints)
        throws IOException
    {
        // The vibrational-level part is created on demand, so the call also works on a sample that
        // has never held vibrations.
        VibrationalLevelPart vibPart =
        (VibrationalLevelPart) csf.getOrMakeSamplePart(DataDictionary.VIBRATIONALLEVELID);
        // Existing levels are removed first, so afterwards the part holds exactly one level per
        // data point, in dataPoints order.
        vibPart.deleteAll();

        for (QEPhononDataPoint dataPoint : dataPoints) {
            // Each data point gets its own new part reference. Energy, IR activity and the normal
            // mode are all written against that reference.
            PartRef vibPartRef = vibPart.addNewPart();
            vibPart.setEnergy(vibPartRef, dataPoint.getFrequency());
            vibPart.setIRActivity(vibPartRef, dataPoint.getIntensity());

            // The per-atom x, y, z rows are flattened into the single array layout that
            // setNormalMode takes.
            double[] vibrations = mergeVibrations(dataPoint.getVibrations());
            vibPart.setNormalMode(vibPartRef, vibrations);
        }
    }

    /**
     * Combines the vibrations list in a data point.
     *
     * @param vibrationList list of vibrations of a data point.
     * @return A merged list of vibration stored as an array.
     */
    public static double[] mergeVibrations(List<double[]> vibrationList) {
        // The size assumes three values per entry, as readVibrationsFile produces. For example,
        // {1,2,3} and {4,5,6} give {1,2,3,4,5,6}. An entry with more than three values would throw
        // ArrayIndexOutOfBoundsException.
        double[] vibrations = new double[3 * vibrationList.size()];
        int i = 0;

        for (double[] vib : vibrationList) {
            for (double d : vib) {
                vibrations[i++] = d;
            }
        }

        return vibrations;
    }

    /**
     * Extract all the phonon data from the QE frequency dat and vibrations file.
     *
     * @param phononPeakFile    Frequency dat file.
     * @param phononVibrationsFile vibrations file.
     * @return an array of QE phonon data points.
     * @throws IOException
     */
    public static QEPhononDataPoint[] extractPhononData(File phononPeakFile, File phononVibrationsFile)
        throws IOException
    {
        // The two files are read completely and independently. Pairing happens only after both
        // lists exist.
        ArrayList<double[]> peaks = QEOutputUtil.readPeakFile(phononPeakFile);
        ArrayList<ArrayList<double[]>> vibrations = QEOutputUtil.readVibrationsFile(phononVibrationsFile);
        // Every peak needs exactly one mode block. A count mismatch throws instead of building a
        // partial array.
        if (peaks.size() != vibrations.size()) {
            throw new CACheException(" parseFiles, length of peaks and vibrations should be equal.");
        }

        QEPhononDataPoint[] dataPoints = new QEPhononDataPoint[peaks.size()];

        // Because both lists have the same length, advancing the two iterators in step pairs peak
        // i with mode block i, and neither iterator runs out before the loop ends.
        Iterator<double[]> iteratorPeaks = peaks.iterator();
        Iterator<ArrayList<double[]>> iteratorVibrations = vibrations.iterator();
        for (int i = 0; i < dataPoints.length; i++) {
            double[] peakPair = iteratorPeaks.next();
            ArrayList<double[]> vibrationsList = iteratorVibrations.next();
            // The peak file's first captured column becomes the frequency and its second becomes
            // the intensity.
            dataPoints[i] = new QEPhononDataPoint(peakPair[0], peakPair[1], vibrationsList);
        }
        return dataPoints;
    }

    /**
     * Extract NEB (Nudged Elastic Band) data.
     *
     * @param imageFile The QE output file containing all the images.
     *
     * @return An array of images extracted from the input output file with the 0-based index of the array denoting
     *         the n-th image.
     *
     * @throws IOException
     */
    public static QENEBImage[] extractNEBImageData(File imageFile) throws IOException {
        // A missing file produces null instead of an exception, so callers must check the result
        // before using it.
        if (!imageFile.exists()) {
            logger.error("extractNEBImageData, inputFile does not exist");
            return null;
        }

        // Stays null only on the early return above. Otherwise the array is sized from the image
        // count in the file.
        QENEBImage[] nebData = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(imageFile)))) {
            String line = reader.readLine();

            // Skips ahead to the image count marker. When the loop breaks, "line" still holds the
            // marker; the second loop sees it first and ignores it, because it matches none of the
            // three patterns.
            while (line != null) {
                Matcher numImageMatcher = NEB_NUM_IMAGES_PATTERN.matcher(line);
                if (numImageMatcher.matches()) {
                    break;
                }

                line = reader.readLine();
            }

            // The line right after the marker holds the image count. Reading it here also keeps
            // the count line away from the second loop, where its single number would otherwise
            // match the energy pattern.
            String numImagesLine = reader.readLine().trim();
            int numImages = Integer.valueOf(numImagesLine);
            nebData = new QENEBImage[numImages];

            // Accumulators for the image being collected. The energy kept is the last energy line
            // seen before the next header.
            double energy = 0.0;
            ArrayList<double[]> positionsList = new ArrayList<double[]>();
            ArrayList<double[]> gradientList = new ArrayList<double[]>();
            int i = 0;

            // Continues with the marker line left over from the first loop, then reads to the end
            // of the file.
            while (line != null) {
                Matcher headerMatcher = NEB_HEADER_PATTERN.matcher(line);
                Matcher energyMatcher = NEB_ENERGY_PATTERN.matcher(line);
                Matcher dataMatcher = NEB_DATAPOINT_PATTERN.matcher(line);

                // A header stores the previous image only if that image collected positions, so
                // the first header stores nothing. The index i advances once per stored image.
                if (headerMatcher.matches()) {
                    if (positionsList.size() > 0) {
                        nebData[i] = new QENEBImage(energy, positionsList, gradientList);
                        positionsList = new ArrayList<double[]>();
                        gradientList = new ArrayList<double[]>();
                        ++i;
                    }
                }
                else if (energyMatcher.matches()) {
                    energy = Double.valueOf(energyMatcher.group(1));
                }
                else if (dataMatcher.matches()) {
                    double[] position = new double[3];
                    double[] gradient = new double[3];

                    position[0] = Double.valueOf(dataMatcher.group(1));
                    position[1] = Double.valueOf(dataMatcher.group(2));
                    position[2] = Double.valueOf(dataMatcher.group(3));

                    gradient[0] = Double.valueOf(dataMatcher.group(4));
                    gradient[1] = Double.valueOf(dataMatcher.group(5));
                    gradient[2] = Double.valueOf(dataMatcher.group(6));

                    positionsList.add(position);
                    gradientList.add(gradient);
                }

                line = reader.readLine();
            }

            // The last image has no header after it, so it is stored after EOF in the last slot.
            // With three images, header 2 stores image 0, header 3 stores image 1, and the rows
            // after header 3 go to index numImages - 1 = 2.
            nebData[numImages - 1] = new QENEBImage(energy, positionsList, gradientList);
        }

        return nebData;
    }

    /**
     * Merge real and imaginary parts of epsilon spectrum data into one file.
     *
     * @param epsrFile  Epsilon real part file.
     * @param epsiFile  Epsilon imaginary part file.
     * @param epsFile   Merged epsilon data file.
     *
     * @throws IOException
     * @throws NumberFormatException
     */
    public static void mergeEpsilonData(File epsrFile, File epsiFile, File epsFile)
        throws IOException, NumberFormatException
    {
        try (BufferedReader epsrBR = new BufferedReader(new FileReader(epsrFile));
             BufferedReader epsiBR = new BufferedReader(new FileReader(epsiFile));
             PrintWriter pw = new PrintWriter(epsFile))
        {
            // Both inputs start with two header lines, which are discarded so that the data rows
            // of the two files line up by position.
            epsrBR.readLine(); // 2 lines of headers
            epsrBR.readLine();
            epsiBR.readLine(); // 2 lines of headers
            epsiBR.readLine();
            // The merged file gets its own two-line header, naming the seven output columns in the
            // order they are written below.
            pw.println("# energy grid [eV]     epsr_x  epsr_y  epsr_z    epsi_x  epsi_y  epsi_z");
            pw.println("#");

            String entryR = null;
            String entryI = null;

            // Rows are paired by position. The real file drives the loop, so the imaginary file
            // must have at least as many rows before any blank terminator.
            while ((entryR = epsrBR.readLine()) != null) {
                entryI = epsiBR.readLine();

                if (entryI == null) { // Sanity check
                    throw new IOException("Epsilon imaginery part shorter than the corresponding real one");
                }

                // A line that is empty in both files ends the data. Rows after it are ignored,
                // whichever file they are in.
                if (entryR.length() == 0 && entryI.length() == 0) {
                    break;
                }

                // A row that does not match, in either file, aborts with the offending line, so no
                // partial row is ever written.
                Matcher rMatcher = EPSILON_ENTRY_PATTERN.matcher(entryR);
                if (!rMatcher.matches()) {
                    throw new IOException("Cannot parse real entry of epsilon data: " + entryR);
                }
                Matcher iMatcher = EPSILON_ENTRY_PATTERN.matcher(entryI);
                if (!iMatcher.matches()) {
                    throw new IOException("Cannot parse imaginery entry of epsilon data: " + entryI);
                }

                double energyR = Double.parseDouble(rMatcher.group(1));
                double energyI = Double.parseDouble(iMatcher.group(1));
                // Paired rows must lie on the same energy grid. Energies that differ by more than
                // 3e-16 are rejected.
                if (Math.abs(energyR - energyI) > 3.e-16) { // Sanity check
                    throw new IOException("Energy of corresponding entries in epsilon data do not match.");
                }

                // Output row: the energy from the real file, the real x, y, z, then the imaginary
                // x, y, z. All values are copied as their original text, so reformatting loses no
                // digits.
                pw.println(String.format("    %s    %s    %s    %s    %s    %s    %s",
                                         rMatcher.group(1), rMatcher.group(2), rMatcher.group(3), rMatcher.group(4),
                                         iMatcher.group(2), iMatcher.group(3), iMatcher.group(4)));
            }
        }
    }

    /**
     * Construct chemical sample from PWscf output header data.
     *
     * @param headerData PWscf header data as the mdOutReader, requires already read head from old QE output.
     * @param mdBox    PWscf md box representation of the cell, requires already read head from old QE output.
     *
     * @return a generated chemical sample.
     */
    public static ChemicalSample createChemicalSample(MasDbSim headerData, MDBox mdBox) {
        // The name is a placeholder. Callers that save the sample set their own file name or path
        // later.
        ChemicalSample cs = new ChemicalSample("unknown yet", CACheFileType.CSF);
        Atoms atomTable = cs.getAtomsTable();

        // Create molecule
        int entry = 0;
        // kmol[i] receives the species index of atom i. An atom whose iattr value is never reached
        // keeps species 0, Java's array default.
        int[] kmol = new int[headerData.natom0];

        // Walks every species k and its numatm[k] atoms with a running counter "entry". Any atom
        // whose iattr equals the counter is given species k. For example, numatm = {2,1} numbers
        // species 0 as entries 0 and 1 and species 1 as entry 2, so an atom with iattr 2 gets
        // species 1.
        for (int k = 0; k < headerData.kmol; k++) {
            for (int n = 0; n < headerData.numatm[k]; n++) {
                for (int i = 0; i < headerData.natom0; i++) {
                    if (entry == headerData.iattr[i]) {
                        kmol[i] = k;
                    }
                }

                entry++;
            }
        }

        for (entry = 0; entry < headerData.natom0; entry++) {
            // The species symbol is looked up in chamol by species index and turned into an atomic
            // number for the new atom.
            String symbol = headerData.chamol[kmol[entry]];
            int anum = PeriodicTable.getAtomicNumber(symbol);
            final double[] atomPosFractional = new double[] {
                headerData.x0[entry], headerData.y0[entry], headerData.z0[entry]
            };
            // toCartesian's result is read back from the array passed in, so converting a clone
            // leaves the fractional values intact for setFractionalXYZ below.
            double[] atomPosCartesian = atomPosFractional.clone();

            mdBox.toCartesian(atomPosCartesian);
            PartRef atomRef = atomTable.addAtom(anum, atomPosCartesian, null, 0, AtomHybrid.Unknown_Hybrid);
            // Each atom keeps both representations: Cartesian for display and fractional for
            // cell-relative work.
            atomTable.setFractionalXYZ(atomRef, atomPosFractional);
        }

        // Grouping runs only after every atom has been added, so all atoms are included.
        Groupper groupper = new Groupper(cs);
        groupper.groupAtoms();

        // The sample's MD box is taken from the box that the header reader extracted, not from the
        // mdBox argument.
        MDBoxPart mdBoxPart = cs.getOrMakeSamplePart(DataDictionary.MD_BOXID);
        mdBoxPart.setBox(headerData.extractedBox);

        return cs;
    }

    /**
     * Read MD part of PWscf or CP output. Currently creates map data in the format for animation,
     * e.g. with single representation of atomic positions and velocities.
     *
     * @param cs ChemicalSample from corresponding input, can be null.
     * @param qeOutput PWscf output, assumes the scf part has been already converted separately.
     * @param calcType  PWscf calculation type (MD or NEB). If sent as null, defaults to auto-detection.
     *
     * @throws IOException
     */
    public static SCIGRESSMap convertOutput(ChemicalSample cs, File qeOutput, KnownProcedures.QECalcType calcType)
        throws IOException
    {
        SCIGRESSMap map = null;

        // A single stream serves, in order, calculation-type detection, the header and every step.
        // Reading steps before the header would desynchronize the reader.
        try (FileStream mdOutStream = new FileStream(qeOutput.getAbsolutePath(), 'r')) {

            MasDbSim qeOutReader = new MasDbSim();
            // When the caller passes null, the calculation type is detected from this same stream
            // before the header is read.
            if (calcType == null) {
                calcType = qeOutReader.getQECalcType(mdOutStream);
            }
            // The header read fills qeOutReader with the step count, time step, atom count and
            // cell. Everything below relies on those fields.
            qeOutReader.readQEHead(mdOutStream, calcType, cs, MasDbSim.TargetFormat.MAP);

            // With no sample from the caller, one is built from the header data just read.
            if (cs == null) {
                cs = QEOutputUtil.createChemicalSample(qeOutReader, qeOutReader.extractedBox);
            }

            // A calculation history entry is added only when the data dictionary knows the
            // engine's name; otherwise no history is recorded.
            NameID calcSource = DataDictionary.getInstance().getNameID(KnownEngines.QUANTUM_ESPRESSO.getName());
            if (calcSource != null) {
                CalculationHistory calcHistories =
                                      (CalculationHistory) cs.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
                PartRef calcHistRef = calcHistories.addNewPart();
                calcHistories.setCalcSource(calcHistRef, calcSource);
            }

            ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(cs);
            map = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT_LATTICE_COORDS);

            // Time axis in ps. The first-frame time and nstep times dt are both divided by 1000,
            // and the axis has nstep frames.
            MapIndependentVariable timeVariable =
                new MapIndependentVariable(
                    MapIndependentVariable.WellKnownIndependents.MD_ME_TIME.getName(),
                    "ps",
                    qeOutReader.getFirstFrameTime(calcType) / 1000.,
                    qeOutReader.nstep * qeOutReader.dt / 1000.f,
                    qeOutReader.nstep,
                    false);
            map.getMapIndependentVariables().add(timeVariable);

            // MD runs put kinetic energy and temperature ahead of the common dependents. The frame
            // loop must add their values in this same order and under the same isMD condition.
            if (calcType.isMD()) {
                MapDependent yKinE =
                    new MapDependent(
                        "not_objcls",
                        "Kinetic_E",
                        4,
                        1,
                        3,
                        "kcal/mol",
                        new PartRef[] {null});
                map.getMapDependents().add(yKinE);
                map.getGraphableDependents().add(yKinE);

                MapDependent yTemp =
                    new MapDependent(
                        "not_objcls",
                        "Temperature",
                        4,
                        1,
                        3,
                        "K",
                        new PartRef[] {null});
                map.getMapDependents().add(yTemp);
                map.getGraphableDependents().add(yTemp);
            }

            // The cell is centered at lattice origin -0.5 before the common dependents are built
            // on the sample. The box that setupMDBox returns is not used here.
            setupMDBox(cs);
            map.buildCommonDependents();

            // The frame capacity is the sum, over all dependents, of dependent count times vector
            // length, so it covers every value added in the loop below.
            int totalDependentCount = 0;
            for (int i = 0; i < map.getMapDependents().size(); ++i) {
                MapDependent dep = map.getMapDependents().elementAt(i);
                totalDependentCount += dep.getDependentCount() * dep.getVecLen();
            }

            for (int i = 0; i < qeOutReader.nstep; ++i) {
                // Per-atom arrays and hMatrix are read without a step index, so they hold only the
                // current step. dmon is indexed by step i.
                qeOutReader.readQEStep(mdOutStream, i, calcType, MasDbSim.TargetFormat.MAP);
                MapFrame frame = new MapFrame(totalDependentCount);

                if (calcType.isMD()) {
                    double dKinE = qeOutReader.dmon[MasDbSim.DMON.KE.ordinal()][i];
                    // Kinetic energy is converted from joules to kcal/mol to match the unit
                    // declared for the Kinetic_E dependent.
                    dKinE = UnitConverter.getInstance().convertValue(
                        UnitConverter.JOULE, dKinE, UnitConverter.CAPITAL_KCAL_PER_MOL);
                    frame.addValue(dKinE);
                    frame.addValue(qeOutReader.dmon[MasDbSim.DMON.T.ordinal()][i]); // In Kelvin
                }

                // Order after the physical values: cell lengths a, b, c, then angles, then the H
                // matrix row by row, then all positions and finally all velocities.
                frame.addValue(qeOutReader.dmon[MasDbSim.DMON.a.ordinal()][i]);
                frame.addValue(qeOutReader.dmon[MasDbSim.DMON.b.ordinal()][i]);
                frame.addValue(qeOutReader.dmon[MasDbSim.DMON.c.ordinal()][i]);

                frame.addValue(qeOutReader.dmon[MasDbSim.DMON.A.ordinal()][i]);
                frame.addValue(qeOutReader.dmon[MasDbSim.DMON.B.ordinal()][i]);
                frame.addValue(qeOutReader.dmon[MasDbSim.DMON.G.ordinal()][i]);

                for (int j = 0; j < 3; ++j) {
                    for (int k = 0; k < 3; ++k) {
                        frame.addValue(qeOutReader.hMatrix[j][k]);
                    }
                }

                // All positions come before all velocities, each written as x, y, z per atom, in
                // the reader's atom order.
                for (int j = 0; j < qeOutReader.natom; ++j) {
                    frame.addValue(qeOutReader.x[j]);
                    frame.addValue(qeOutReader.y[j]);
                    frame.addValue(qeOutReader.z[j]);
                }

                for (int j = 0; j < qeOutReader.natom; ++j) {
                    frame.addValue(qeOutReader.vx[j]);
                    frame.addValue(qeOutReader.vy[j]);
                    frame.addValue(qeOutReader.vz[j]);
                }

                // One map frame is added per step, so the map ends up with nstep frames, matching
                // the time axis.
                map.addCACheMapFrame(frame);
            }
        }

        return map;
    }

    /**
     * Construct chemical sample from CPMD input file.
     * 
     * @param outData CPMD output data (scf part).
     * @param firstFrame CPMD output first frame data.
     *
     * @return a generated chemical sample.
     */
    public static ChemicalSample createChemicalSample(QEOutputUtil.CPOutData outData,
                                                      QEOutputUtil.CPMDFrame firstFrame)
    {
        ChemicalSample cs = new ChemicalSample("unknown yet", CACheFileType.CSF);
        Atoms atomTable = cs.getAtomsTable();

        // Atoms are added in QE input order, so sample atom i takes position i of the first frame.
        ArrayList<String> atomOrder = outData.getAtomOrder();

        for (int i = 0; i < atomOrder.size(); ++i) {
            int anum = PeriodicTable.getAtomicNumber(atomOrder.get(i));
            // Positions come from the frame, already converted to angstrom by readAtomicPositions.
            // Hybridization is left unknown.
            atomTable.addAtom(anum, firstFrame.getAtomPosition(i), null, 0, AtomHybrid.Unknown_Hybrid);
        }

        Groupper groupper = new Groupper(cs);
        groupper.groupAtoms();

        // alat comes in bohr. It is converted to angstrom because the box builder below takes it
        // together with axes in alat units.
        double aAngs = UnitConverter.getInstance().convertValue(UnitConverter.BOHR,
                                                                outData.getAlat(),
                                                                UnitConverter.ANGSTROM);
        // The cell is built from the Bravais lattice type, the input axes (divided by alat in
        // readCPOutData) and alat in angstrom.
        MDBox convertedBox = MDBoxTools.getMDBox(outData.getIBrav(),
                                                 outData.getInputCrystalAxes(),
                                                 aAngs,
                                                 KnownProcedures.QEExec.CP,
                                                 null);
        MDBoxPart mdBoxPart = cs.getOrMakeSamplePart(DataDictionary.MD_BOXID);
        mdBoxPart.setBox(convertedBox);

        return cs;
    }

    /**
     * Read output of CPMD calculation. The procedure is quite different from PWscf.
     *
     * @param csfFile Chemical sample of the current atomic model (PWscf input, scf part output converted).
     * @param mapFile MAP file to be created.
     * @param qeInputAtomOrder QE input atom order.
     * @param outData scf part output data from CPMD.
     * @param framesData frames for MD output part.
     * @param initConfig whether to add initial configuration (for animation).
     * @param save whether to save map file.
     *
     * @throws IOException
     */
    public static SCIGRESSMap convertCPMDOutput(File csfFile,
                                                File mapFile,
                                                ArrayList<QEAtomPartID> qeInputAtomOrder,
                                                QEOutputUtil.CPOutData outData,
                                                ArrayList<QEOutputUtil.CPMDFrame> framesData,
                                                boolean initConfig,
                                                boolean save)
        throws IOException
    {
        // Prepare chemical sample for map
        ChemicalSample mapChemSamp = MoleculeIO.createChemicalSample(csfFile.getAbsolutePath());

        // Loads the sample from the csf path and hands over to the sample-based overload with the
        // other arguments unchanged.
        return convertCPMDOutput(mapChemSamp, mapFile, qeInputAtomOrder, outData, framesData, initConfig, save);
    }

    /**
     * Builds the CP animation map on a loaded sample. It hides cell outlines in model windows,
     * declares the physical dependents, recenters and checks the box, then adds an optional
     * zero-valued initial frame and one frame per CPMDFrame. framesData must be non-empty, and
     * each frame must already hold energies, axes and velocities from the read methods.
     */
    public static SCIGRESSMap convertCPMDOutput(ChemicalSample mapChemSamp,
                                                File mapFile,
                                                ArrayList<QEAtomPartID> qeInputAtomOrder,
                                                QEOutputUtil.CPOutData outData,
                                                ArrayList<QEOutputUtil.CPMDFrame> framesData,
                                                boolean initConfig,
                                                boolean save)
        throws IOException
    {
        ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(mapChemSamp);

        // Setup for viewing model/animation without cell boundaries
        WindowView windowView = mapChemSamp.getWindowViewTable();

        // Only model windows get their cell display switches turned off. A sample with no window
        // view table skips the loop entirely.
        for (int windowIndex = 0; windowView != null && windowIndex < windowView.size(); ++windowIndex) {
            PartRef windowRef = windowView.getPartRef(windowIndex);
            String windowType = windowView.getViewClass(windowRef);

            if (windowType != null && WindowType.isModel(windowType)) {
                MoleculeView moleculeView = mapChemSamp.getMoleculeViewTable();
                PartRef moleculeViewRef = moleculeView.getOrMake(windowRef);

                moleculeView.setShowAsymmetricCell(moleculeViewRef, false);
                moleculeView.setShowUnitCellBoundaries(moleculeViewRef, false);
                moleculeView.setShowLatticeBoundaries(moleculeViewRef, false);
            }
        }

        // The movie type records whether the first frame is the initial configuration rather than
        // a computed step.
        SCIGRESSMapMovieType movieType = initConfig ?
                                         SCIGRESSMapMovieType.FIXED_CONTENT_INIT_CONF_LATTICE_COORDS :
                                         SCIGRESSMapMovieType.FIXED_CONTENT_LATTICE_COORDS;

        SCIGRESSMap map = new SCIGRESSMap(mapChemSampSharedContainer, movieType);

        // With initConfig the time axis starts at 0 and gains one frame. For example, 10 frames
        // from 0.1 to 1.0 ps become 11 frames from 0 to 1.0.
        double startTime =  initConfig ? 0. : framesData.get(0).getTime();
        double endTime = framesData.get(framesData.size() - 1).getTime();
        int frameCount = initConfig ? framesData.size() + 1 : framesData.size();
        String independentName = MapIndependentVariable.WellKnownIndependents.MD_ME_TIME.getName();

        MapIndependentVariable independentVariable
            = new MapIndependentVariable(independentName,
                                         DataDictionary.PS.toString(),
                                         startTime,
                                         endTime,
                                         frameCount, // includes the initial configuration when requested
                                         initConfig);

        map.getMapIndependentVariables().add(independentVariable);

        // A new history entry marks QE as the source of this calculation.
        CalculationHistory calcHistories =
            (CalculationHistory) mapChemSamp.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
        PartRef newHistEntry = calcHistories.addNewPart();
        calcHistories.setCalcSource(newHistEntry, DataDictionary.QUANTUM_ESPRESSO);

        // Dependents are declared in this order: ekinc, ionic temperature, total energy, enthalpy,
        // econs, econt, volume, pressure, then exx and vdW when present. The frame loop adds
        // values in exactly this order.
        String ekincName = MapDependentInfo.QE_EKINC.getInternalName();
        MapDependent yEkinc =
            new MapDependent(
                "not_objcls",
                ekincName,
                4,
                1,
                3,
                "Hartree",
                new PartRef[] {null});
        map.getMapDependents().add(yEkinc);
        map.getGraphableDependents().add(yEkinc);

        String tionName = MapDependentInfo.QE_TION.getInternalName();
        MapDependent ionicTemp =
                 new MapDependent(
                     "not_objcls",
                     tionName,
                     4,
                     1,
                     3,
                     "Kelvin",
                     new PartRef[] {null});
        map.getMapDependents().add(ionicTemp);
        map.getGraphableDependents().add(ionicTemp);

        String etotName = MapDependentInfo.QE_ETOT.getInternalName();
        MapDependent yEtot =
            new MapDependent(
                "not_objcls",
                etotName,
                4,
                1,
                3,
                "Hartree",
                new PartRef[] {null});
        map.getMapDependents().add(yEtot);
        map.getGraphableDependents().add(yEtot);

        String enthalpyName = MapDependentInfo.QE_ENTHALPY.getInternalName();
        MapDependent yEnthalpy =
            new MapDependent(
                "not_objcls",
                enthalpyName,
                4,
                1,
                3,
                "Hartree",
                new PartRef[] {null});
        map.getMapDependents().add(yEnthalpy);
        map.getGraphableDependents().add(yEnthalpy);

        String econsName = MapDependentInfo.QE_ECONS.getInternalName();
        MapDependent yEcons =
            new MapDependent(
                "not_objcls",
                econsName,
                4,
                1,
                3,
                "Hartree",
                new PartRef[] {null});
        map.getMapDependents().add(yEcons);
        map.getGraphableDependents().add(yEcons);

        String econtName = MapDependentInfo.QE_ECONT.getInternalName();
        MapDependent yEcont =
            new MapDependent(
                "not_objcls",
                econtName,
                4,
                1,
                3,
                "Hartree",
                new PartRef[] {null});
        map.getMapDependents().add(yEcont);
        map.getGraphableDependents().add(yEcont);

        String volumeName = MapDependentInfo.VOLUME.getInternalName();
        MapDependent yVolume =
            new MapDependent(
                "not_objcls",
                volumeName,
                4,
                1,
                3,
                "angstromcubic",
                new PartRef[] {null});
        map.getMapDependents().add(yVolume);
        map.getGraphableDependents().add(yVolume);

        String pressureName = MapDependentInfo.QE_PRESSURE.getInternalName();
        MapDependent yPressure =
            new MapDependent(
                "not_objcls",
                pressureName,
                4,
                1,
                3,
                "GPa",
                new PartRef[] {null});
        map.getMapDependents().add(yPressure);
        map.getGraphableDependents().add(yPressure);

        // Whether exact exchange is present is decided from the first frame only. Every frame then
        // adds or skips that value under the same flag.
        boolean exxPresent = framesData.get(0).getExactExchangeEnergy() != null;

        if (exxPresent) {
            String exxName = MapDependentInfo.QE_EXX.getInternalName();
            MapDependent yEXX =
                new MapDependent(
                    "not_objcls",
                    exxName,
                    4,
                    1,
                    3,
                    "Hartree",
                    new PartRef[] {null});
            map.getMapDependents().add(yEXX);
            map.getGraphableDependents().add(yEXX);
        }

        // vdW energy presence is likewise decided from the first frame and applied to all frames.
        boolean vdwPresent = framesData.get(0).getVdWEnergy() != null;
        if (vdwPresent) {
            String vdwName = MapDependentInfo.QE_EVDW.getInternalName();
            MapDependent yEVDW =
                new MapDependent(
                    "not_objcls",
                    vdwName,
                    4,
                    1,
                    3,
                    "Hartree",
                    new PartRef[] {null});
            map.getMapDependents().add(yEVDW);
            map.getGraphableDependents().add(yEVDW);
        }

        // Counts the physical values that come before the common dependents. The initial frame
        // writes this many zeros.
        int physPropertiesCount = map.getMapDependents().size();

        // The box is recentered at origin -0.5, and the sample's atom coordinates must agree with
        // it within 1e-5. Any mismatch aborts with the message.
        MDBox box = setupMDBox(mapChemSamp);
        String mismatchMessage = MDBoxTools.synchronizeCoords(mapChemSamp, 10.e-6);
        if (mismatchMessage != null) {
            throw new IOException("Internal verification of atomic coordinates failed: " + mismatchMessage);
        }

        map.buildCommonDependents();

        // Verify the new box
        double aAngs = UnitConverter.getInstance().convertValue(UnitConverter.BOHR,
                                                                outData.getAlat(),
                                                                UnitConverter.ANGSTROM);
        // Rebuilds the cell from the CP scf data. Its dimensions must match the sample's box, so
        // frame data given relative to the QE cell fits the sample's cell.
        MDBox convertedBox = MDBoxTools.getMDBox(outData.getIBrav(),
                                                 outData.getInputCrystalAxes(),
                                                 aAngs,
                                                 KnownProcedures.QEExec.CP,
                                                 null);
        mismatchMessage = MDBoxTools.compareDimensions(box, convertedBox);
        if (mismatchMessage != null) {
            throw new IOException("Internal conversion of cell parameters failed: " + mismatchMessage);
        }

        // Map each atom of the sample to its index in the QE input atom order
        Atoms atomTable = mapChemSamp.getAtomsTable();
        // qeAtomIndices[i] holds the QE input position of sample atom i, found by a linear search
        // over part references. For example, sample atoms [C, H] with QE order [H, C] give {1, 0}.
        // An atom that is not found stays null.
        Integer[] qeAtomIndices = new Integer[atomTable.size()];

        for (int i = 0; i < qeAtomIndices.length; ++i) {
           PartRef scfAtomRef = atomTable.getPartRef(i);

           for (int j = 0; j < qeInputAtomOrder.size(); ++j) {
              PartRef qeAtomRef = qeInputAtomOrder.get(j).getAtomPartRef();

              if (scfAtomRef.equals(qeAtomRef)) {
                  qeAtomIndices[i] = j;
                  break;
              }
           }
        }

        // The frame capacity uses the same sum as in convertOutput, counting physical and common
        // dependents together.
        int totalDependentCount = 0;
        for (int i = 0; i < map.getMapDependents().size(); ++i) {
            MapDependent dep = map.getMapDependents().elementAt(i);
            totalDependentCount += dep.getDependentCount() * dep.getVecLen();
        }

        // The initial frame holds zero physical values, the recentered box geometry, the lattice
        // coordinates of the sample's atoms and zero velocities, so the frame is as long as a
        // computed frame.
        if (initConfig) {
            // Add initial configuration before reading the attached output data
            MapFrame frame = new MapFrame(totalDependentCount);

            for (int i = 0; i < physPropertiesCount; ++i) {
                frame.addValue(0.);
            }

            frame.addValue(box.getA());
            frame.addValue(box.getB());
            frame.addValue(box.getC());

            frame.addValue(box.getAlpha());
            frame.addValue(box.getBeta());
            frame.addValue(box.getGamma());

            double[][] hMatrix = box.getHMatrix();
            for (int j = 0; j < 3; ++j) {
                for (int k = 0; k < 3; ++k) {
                    frame.addValue(hMatrix[j][k]);
                }
            }

            for (int i = 0; i < atomTable.size(); ++i) {
                double[] coords = atomTable.getAtomXYZ(i);
                // Atom coordinates are turned into lattice coordinates of the recentered box, the
                // same coordinate kind the computed frames use.
                box.toLattice(coords);

                frame.addValue(coords[0]);
                frame.addValue(coords[1]);
                frame.addValue(coords[2]);
            }

            for (int i = 0; i < atomTable.size(); ++i) {
                frame.addValue(0.);
                frame.addValue(0.);
                frame.addValue(0.);
            }

            map.addCACheMapFrame(frame);
        }

        // Volume arrives in bohr cubed. Cubing the bohr-to-angstrom coefficient converts it to the
        // cubic-angstrom unit declared for the volume dependent.
        double volConvFactor = Math.pow(UnitConverter.getInstance().getCoefficient(UnitConverter.BOHR,
                                                                                   UnitConverter.ANGSTROM), 3.0);
        // Read the atomic data
        for (CPMDFrame frameData : framesData) {
            MapFrame frame = new MapFrame(totalDependentCount);

            frame.addValue(frameData.getEkinc());
            frame.addValue(frameData.getIonicTemperature());
            frame.addValue(frameData.getScfTotalEnergy());
            frame.addValue(frameData.getEnthalpy());
            frame.addValue(frameData.getEcons());
            frame.addValue(frameData.getEcont());
            frame.addValue(frameData.getVolume() * volConvFactor);
            frame.addValue(frameData.getPressure());

            if (exxPresent) {
               frame.addValue(frameData.getExactExchangeEnergy());
            }
            if (vdwPresent) {
               frame.addValue(frameData.getVdWEnergy());
            }

            // Each frame builds its own box from that frame's crystal axes, set by readCellData,
            // and the constant alat, so a changing cell is followed frame by frame.
            aAngs = UnitConverter.getInstance().convertValue(UnitConverter.BOHR,
                                                             outData.getAlat(),
                                                             UnitConverter.ANGSTROM);
            MDBox currentBox = MDBoxTools.getMDBox(outData.getIBrav(),
                                                   frameData.getCrystalAxes(),
                                                   aAngs,
                                                   KnownProcedures.QEExec.CP,
                                                   null);
            frame.addValue(currentBox.getA());
            frame.addValue(currentBox.getB());
            frame.addValue(currentBox.getC());

            frame.addValue(currentBox.getAlpha());
            frame.addValue(currentBox.getBeta());
            frame.addValue(currentBox.getGamma());

            double[][] hMatrix = currentBox.getHMatrix();
            for (int j = 0; j < 3; ++j) {
                for (int k = 0; k < 3; ++k) {
                    frame.addValue(hMatrix[j][k]);
                }
            }

            // Lattice coordinates from toLattice are shifted by this frame's box origin before
            // they are stored.
            double[] lattOrigin = currentBox.getOrigin(false);

            // Iterating qeAtomIndices writes atoms in sample order, reading each one from its QE
            // input slot in the frame.
            for (Integer qeAtomIndex : qeAtomIndices) {
               // toLattice's result is read back from the array passed in, so a clone keeps the
               // frame's stored Cartesian position unchanged.
               double[] coords = frameData.getAtomPosition(qeAtomIndex).clone();
               currentBox.toLattice(coords);

               frame.addValue(coords[0] + lattOrigin[0]);
               frame.addValue(coords[1] + lattOrigin[1]);
               frame.addValue(coords[2] + lattOrigin[2]);
            }

            // Velocities use the same sample-order mapping as the positions, so position j and
            // velocity j always belong to the same atom.
            for (Integer qeAtomIndex : qeAtomIndices) {
               double[] velocity = frameData.getAtomVelocity(qeAtomIndex);

               frame.addValue(velocity[0]);
               frame.addValue(velocity[1]);
               frame.addValue(velocity[2]);
            }

            map.addCACheMapFrame(frame);
        }

        // When requested, the sample of the shared container is written to the mapFile path. The
        // map is returned either way.
        if (save) {
            MoleculeIO.write(mapChemSampSharedContainer.getChemicalSample(), mapFile.getAbsolutePath());
        }

        return map;
    }

    /**
     * Extract the high symmetry points data from the output file.
     *
     * @param outputFile    Output data file
     *
     * @return A list of high symmetry points data.
     *
     * @throws IOException
     */
    public static ArrayList<HighSymmetryPointCoord> extractHighSymmetryPointData(File outputFile)
        throws IOException
    {
        ArrayList<HighSymmetryPointCoord> data = new ArrayList<HighSymmetryPointCoord>();

        try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
            String line = null;

            while ((line = reader.readLine()) != null) {
                Matcher pointMatcher = HSP_PATTERN.matcher(line);

                // Only the first contiguous run of matching lines is collected. Non-matching lines
                // are skipped until the first match; after that, the first non-match stops
                // reading.
                if (!pointMatcher.matches()) {
                    if (data.size() == 0) {
                        continue;
                    }
                    else {
                        break;
                    }
                }

                // The three captured numbers are the point's lattice coordinates, in file order.
                double[] latticeCoords = new double[] {
                    Double.parseDouble(pointMatcher.group(1)),
                    Double.parseDouble(pointMatcher.group(2)),
                    Double.parseDouble(pointMatcher.group(3))
                };
                double xCoord = Double.parseDouble(pointMatcher.group(4));

                data.add(new HighSymmetryPointCoord(latticeCoords, xCoord));
            }
        }

        return data;
    }

    /**
     * Extract Fermi energy data from an output file.
     *
     * @param outputFile    Output data file
     *
     * @return Fermi energy data number.
     *
     * @throws IOException
     */
    public static Double extractFermiEnergy(File outputFile) throws IOException {
        // Stays null when no line matches, so callers must check for null.
        Double energy = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
            String line = null;

            while ((line = reader.readLine()) != null) {
                Matcher energyMatcher = FERMI_ENERGY_PATTERN.matcher(line);

                // The first matching line wins. Any later Fermi energy lines are not read.
                if (energyMatcher.matches()) {
                    energy = Double.parseDouble(energyMatcher.group(1));
                    break;
                }
            }
        }

        return energy;
    }

    /**
     * Updates the atom coordinates of the chemical sample.
     *
     * @param cs   Chemical sample to be updated.
     * @param outputFile PWscf atomic position output.
     * @param qeInputAtomOrder To map output coordinates to chemical sample atom refs
     * @param messages messages for logging
     *
     * @return number of parsed entries
     *
     * @throws IOException
     */
    public static int updateCoordinates(ChemicalSample cs,
                                        File outputFile,
                                        ArrayList<QEAtomPartID> qeInputAtomOrder,
                                        ArrayList<String> messages)
        throws IOException
    {
        int entryCount = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(outputFile))) {
            String line = null;

            // Skips to the first line containing ATOMIC_POSITIONS; the entries start on the next
            // line. Without such a line the reader is at EOF, the first read below returns null
            // and the method returns 0.
            while ((line = reader.readLine()) != null && !line.contains("ATOMIC_POSITIONS")) {
            }

            // The box is taken before any coordinate changes and is used to recompute fractional
            // coordinates for the updated atoms.
            MDBox box = MDBoxTools.getMDBox(cs);

            // Reads at most one line per sample atom and stops at EOF or at the first line that
            // does not match. The returned count equals the number of atoms updated.
            for (entryCount = 0; entryCount < cs.getAtomsTable().size(); ++entryCount) {
                line = reader.readLine();

                if (line == null) {
                    break;
                }

                Matcher atPosMatcher = ATOMIC_POSITION_PATTERN.matcher(line);
                if (!atPosMatcher.matches()) {
                    break;
                }

                // Coordinates are parsed in atomic length units and converted to angstrom, the
                // unit of the sample's atom table.
                double xAU = Double.parseDouble(atPosMatcher.group(2));
                double yAU = Double.parseDouble(atPosMatcher.group(3));
                double zAU = Double.parseDouble(atPosMatcher.group(4));
                double[] newCoords = new double[] {
                   UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU,
                                                            xAU,
                                                            UnitConverter.ANGSTROM),
                   UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU,
                                                            yAU,
                                                            UnitConverter.ANGSTROM),
                   UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU,
                                                            zAU,
                                                            UnitConverter.ANGSTROM)
                };

                // Entry n goes to the n-th atom of the QE input order, so the output must list
                // atoms in input order.
                PartRef csAtomRef = qeInputAtomOrder.get(entryCount).getAtomPartRef();
                // Old coordinates are taken before the update so the message can report how far
                // each atom moved.
                double[] oldCoords = cs.getAtomsTable().getAtomXYZ(csAtomRef);
                cs.getAtomsTable().setAtomXYZ(csAtomRef, newCoords);

                // Fractional coordinates are refreshed only for atoms that already have them;
                // atoms without them stay that way.
                if (cs.getAtomsTable().getFractionalXYZ(csAtomRef) != null) {
                    double[] newLatt = newCoords.clone();
                    box.toLattice(newLatt);
                    cs.getAtomsTable().setFractionalXYZ(csAtomRef, newLatt);
                }

                // The heading is added only when the caller passes an empty list. A list that
                // already holds messages gets rows without a new heading.
                if (messages.size() == 0) {
                    messages.add("New coordinates:");
                }

                // Each row shows the symbol, the new angstrom coordinates and the change from the
                // old ones, to eight decimals with space padding for positive values.
                messages.add(String.format("%2s: % .8f, % .8f, % .8f (changed by % .8f, % .8f, % .8f)",
                                           atPosMatcher.group(1),
                                           newCoords[0], newCoords[1], newCoords[2],
                                           newCoords[0] - oldCoords[0], newCoords[1] - oldCoords[1], newCoords[2] - oldCoords[2]));
            }
        }

        return entryCount;
    }

    /**
     * Reads Car-Parrinello output file for atomic positions.
     *
     * @param posFile input file.
     *
     * @return frames with their step, time and atomic positions.
     *
     * @throws IOException
     */
    public static ArrayList<QEOutputUtil.CPMDFrame> readAtomicPositions(File posFile)
        throws IOException
    {
        // Frames stay in file order. The velocity, energy and cell readers rely on this order to
        // match their rows to frames by position.
        ArrayList<CPMDFrame> frames = new ArrayList<CPMDFrame>();

        try (BufferedReader br = new BufferedReader(new FileReader(posFile))) {
            String line = null;
            CPMDFrame frame = null;

            // Reading stops at EOF or at the first empty line, so any data after a blank line is
            // ignored.
            while ((line = br.readLine()) != null && line.length() != 0) {
                Matcher timeMatcher = MD_TIME_PATTERN.matcher(line);
                Matcher posEntryMatcher = MD_ATOMIC_PARAM_PATTERN.matcher(line);

                // A step line closes the previous frame and opens a new one. The file must start
                // with a step line, because position rows go to the current frame.
                if (timeMatcher.matches()) {
                    if (frame != null) {
                        frames.add(frame);
                    }

                    frame = new CPMDFrame(Integer.parseInt(timeMatcher.group(1)),
                                            Double.parseDouble(timeMatcher.group(2)));
                }
                else if (posEntryMatcher.matches()) {
                    double xAU = Double.parseDouble(posEntryMatcher.group(1));
                    double yAU = Double.parseDouble(posEntryMatcher.group(2));
                    double zAU = Double.parseDouble(posEntryMatcher.group(3));
                    // Positions are converted from atomic length units to angstrom, as in
                    // updateCoordinates.
                    double[] atomPos = new double[] {
                       UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU,
                                                                xAU,
                                                                UnitConverter.ANGSTROM),
                       UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU,
                                                                yAU,
                                                                UnitConverter.ANGSTROM),
                       UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU,
                                                                zAU,
                                                                UnitConverter.ANGSTROM)
                    };
                    frame.addAtomPosition(atomPos);
                }
            }

            // The last frame has no step line after it, so it is added here, after the loop.
            frames.add(frame);
        }

        return frames;
    }

    /**
     * Reads Car-Parrinello output file for atomic velocities.
     *
     * @param velFile input file.
     *
     * @param frames frames data, already read from the atomic positions file.
     *
     * @throws IOException
     */
    public static void readAtomicVelocities(File velFile, ArrayList<QEOutputUtil.CPMDFrame> frames)
        throws IOException
    {
        // Every velocity component is scaled by this one coefficient, which converts atomic-unit
        // velocity to metres per second.
        double conv = UnitConverter.getInstance().getCoefficient(UnitConverter.HARTREE_VELOCITY,
                                                                 UnitConverter.METRE_SECOND);

        try (BufferedReader br = new BufferedReader(new FileReader(velFile))) {
            String line = null;
            CPMDFrame frame = null;
            int frameIndex = 0;

            while ((line = br.readLine()) != null && line.length() != 0) {
                Matcher timeMatcher = MD_TIME_PATTERN.matcher(line);
                Matcher entryMatcher = MD_ATOMIC_PARAM_PATTERN.matcher(line);

                // Each step line moves to the next frame by position; step numbers are not
                // compared. The file must list the same steps, in the same order, as the positions
                // file.
                if (timeMatcher.matches()) {
                    frame = frames.get(frameIndex++);
                }
                else if (entryMatcher.matches()) {
                    double vx = Double.parseDouble(entryMatcher.group(1)) * conv;
                    double vy = Double.parseDouble(entryMatcher.group(2)) * conv;
                    double vz = Double.parseDouble(entryMatcher.group(3)) * conv;

                    // Velocities are appended in row order, so velocity j lines up with position j
                    // of the same frame.
                    frame.addAtomVelocity(new double[] { vx, vy, vz });
                }
            }
        }
    }

    /**
     * Reads Car-Parrinello output file for energies and other physical properties.
     *
     * @param evpFile input file.
     *
     * @param frames frames data, already read from the atomic positions file.
     *
     * @throws IOException
     */
    public static void readMDEnergies(File evpFile, ArrayList<QEOutputUtil.CPMDFrame> frames)
        throws IOException
    {
        try (BufferedReader br = new BufferedReader(new FileReader(evpFile))) {
            String line = null;
            CPMDFrame frame = null;
            int frameIndex = 0;

            while ((line = br.readLine()) != null && line.length() != 0) {
                // Comment lines are skipped, so every other non-empty line is one frame's data.
                if (line.startsWith("#")) {
                    continue;
                }

                // Columns are taken by fixed index after splitting on whitespace. A line that
                // starts with whitespace yields an empty first token, which counts toward those
                // indices.
                String[] tokens = line.split("\\s+");
                // Data lines map to frames by position, one line per frame, in the positions
                // file's order.
                frame = frames.get(frameIndex++);

                frame.ekinc = Double.parseDouble(tokens[3]);
                frame.ionicTemperature = Double.parseDouble(tokens[5]);
                frame.scfTotalEnergy = Double.parseDouble(tokens[6]);
                frame.enthalpy = Double.parseDouble(tokens[7]);
                frame.econs = Double.parseDouble(tokens[8]);
                frame.econt = Double.parseDouble(tokens[9]);
                frame.volume = Double.parseDouble(tokens[10]);
                frame.pressure = Double.parseDouble(tokens[11]);

                // Exact-exchange and vdW columns are optional. Without them the fields stay null,
                // which convertCPMDOutput uses to omit those dependents.
                if (tokens.length > 12) {
                    frame.exactExchangeEnergy = Double.parseDouble(tokens[12]);
                }
                if (tokens.length > 13) {
                    frame.vdwEnergy = Double.parseDouble(tokens[13]);
                }
            }
        }
    }

    /**
     * Reads Car-Parrinello output file for cell vectors.
     *
     * @param cellFile input file.
     *
     * @param frames frames data, already read from the atomic positions file.
     *
     * @param alat lattice parameter the cell vectors are scaled by.
     *
     * @throws IOException
     */
    public static void readCellData(File cellFile, ArrayList<QEOutputUtil.CPMDFrame> frames, double alat)
        throws IOException
    {
        try (BufferedReader br = new BufferedReader(new FileReader(cellFile))) {
            String line = null;
            CPMDFrame frame = null;
            int frameIndex = 0;

            while ((line = br.readLine()) != null && line.length() != 0) {
                Matcher timeMatcher = MD_TIME_PATTERN.matcher(line);

                if (timeMatcher.matches()) {
                    // Moves to the next frame by position, as the velocity reader does; step
                    // numbers are not compared.
                    frame = frames.get(frameIndex++);

                    // The three lines after a step line hold the cell rows. Token 0 is skipped
                    // because a leading-whitespace line splits into an empty first token.
                    String[] a1s = br.readLine().split("\\s+");
                    String[] a2s = br.readLine().split("\\s+");
                    String[] a3s = br.readLine().split("\\s+");

                    // Dividing by alat puts the axes in alat units, the same scale readCPOutData
                    // uses for inputCrystalAxes.
                    double[] a1d = new double[] {
                        Double.parseDouble(a1s[1]) / alat,
                        Double.parseDouble(a1s[2]) / alat,
                        Double.parseDouble(a1s[3]) / alat
                    };
                    double[] a2d = new double[] {
                        Double.parseDouble(a2s[1]) / alat,
                        Double.parseDouble(a2s[2]) / alat,
                        Double.parseDouble(a2s[3]) / alat
                    };
                    double[] a3d = new double[] {
                        Double.parseDouble(a3s[1]) / alat,
                        Double.parseDouble(a3s[2]) / alat,
                        Double.parseDouble(a3s[3]) / alat
                    };

                    // Rows of the file are transposed into the axis vectors
                    Vertex3D a1 = new Vertex3D(a1d[0], a2d[0], a3d[0]);
                    // Column j of the three rows becomes axis j+1. Rows (1,2,3), (4,5,6) and
                    // (7,8,9) give a1 = (1,4,7), a2 = (2,5,8) and a3 = (3,6,9), before the
                    // division by alat.
                    Vertex3D a2 = new Vertex3D(a1d[1], a2d[1], a3d[1]);
                    Vertex3D a3 = new Vertex3D(a1d[2], a2d[2], a3d[2]);

                    frame.crystalAxes = new Vertex3D[] { a1, a2, a3 };
                }
            }
        }
    }

    /**
     * Reads the scf part of the Car-Parrinello output file.
     *
     * @param outputFile input file.
     *
     * @return lattice, cell axes, atom order and relaxation convergence data.
     *
     * @throws IOException
     */
    public static QEOutputUtil.CPOutData readCPOutData(File outputFile)
        throws IOException
    {
        // Fields without a matching line in the file stay null, and convergenceAchieved stays
        // false.
        CPOutData data = new CPOutData();

        try (BufferedReader br = new BufferedReader(new FileReader(outputFile))) {
            String line = null;

            while ((line = br.readLine()) != null) {
                // Only a line that splits into exactly four tokens is used, with the lattice
                // number as the last token. Other lines containing "ibrav =" are skipped.
                if (line.contains("ibrav =")) {
                    String[] tokens = line.split("\\s+");

                    if (tokens.length != 4) {
                        continue;
                    }

                    data.ibrav = QEBravaisLattice.forIbrav(Integer.parseInt(tokens[3]));

                    // The next line's fourth token is alat. Each of the three lines after it gives
                    // a cell vector in tokens 3 to 5, divided by alat.
                    tokens = br.readLine().split("\\s+");
                    data.alat = Double.parseDouble(tokens[3]);

                    String[] a1s = br.readLine().split("\\s+");
                    Vertex3D a1 = new Vertex3D(Double.parseDouble(a1s[3]) / data.alat.doubleValue(),
                                               Double.parseDouble(a1s[4]) / data.alat.doubleValue(),
                                               Double.parseDouble(a1s[5]) / data.alat.doubleValue());
                    String[] a2s = br.readLine().split("\\s+");
                    Vertex3D a2 = new Vertex3D(Double.parseDouble(a2s[3]) / data.alat.doubleValue(),
                                               Double.parseDouble(a2s[4]) / data.alat.doubleValue(),
                                               Double.parseDouble(a2s[5]) / data.alat.doubleValue());
                    String[] a3s = br.readLine().split("\\s+");
                    Vertex3D a3 = new Vertex3D(Double.parseDouble(a3s[3]) / data.alat.doubleValue(),
                                               Double.parseDouble(a3s[4]) / data.alat.doubleValue(),
                                               Double.parseDouble(a3s[5]) / data.alat.doubleValue());

                    data.inputCrystalAxes = new Vertex3D[] { a1, a2, a3 };
                }
                else if (line.contains("convergence achieved for system relaxation")) {
                    data.convergenceAchieved = true;
                }
                else if (line.contains("ATOMIC_POSITIONS") && data.atomOrder == null) {
                    ArrayList<String> atomOrder = new ArrayList<String>();

                    // The block ends at EOF or at the first blank or whitespace-only line.
                    while ((line = br.readLine()) != null && line.trim().length() > 0) {
                        String[] tokens = line.split("\\s+");

                        // Each row must split into exactly five tokens, or the whole read fails.
                        // The species symbol is token 1.
                        if (tokens.length != 5) {
                            throw new IOException("Atomic position expected but the following line cannot be recognized: "
                                                  + line);
                        }

                        atomOrder.add(tokens[1]);
                    }

                    data.atomOrder = atomOrder;
                }
            }
        }

        return data;
    }

    /**
     * Special class for info about CP MD frame.
     */
    public static class CPMDFrame {
        /**
         * Step number and time come from the header line of the positions file.
         */
        private int step;
        private double time;

        /**
         * One entry per atom in QE input order. Positions are in angstrom (readAtomicPositions)
         * and velocities in m/s (readAtomicVelocities).
         */
        private ArrayList<double[]> atomPos;
        private ArrayList<double[]> atomVel;

        /**
         * Filled by readMDEnergies and null until then. The primitive getters below unbox them, so
         * the energies must be read before those getters are called.
         */
        private Double ekinc;
        private Double ionicTemperature;
        private Double scfTotalEnergy;
        private Double enthalpy;
        private Double econs;
        private Double econt;
        private Double volume;
        private Double pressure;

        /**
         * Stays null when the energies file has no exact-exchange column. Its getter returns
         * Double, so callers can test whether it is present.
         */
        private Double exactExchangeEnergy;

        /**
         * Stays null when the energies file has no vdW column, and is returned as Double for the
         * same presence test.
         */
        private Double vdwEnergy;

        /**
         * Set by readCellData, in alat units. Null for frames that the cell file does not reach.
         */
        private Vertex3D[] crystalAxes;

        /**
         * Starts with empty position and velocity lists, which the readers fill in atom order.
         */
        public CPMDFrame(int step, double time) {
            this.step = step;
            this.time = time;

            this.atomPos = new ArrayList<double[]>();
            this.atomVel = new ArrayList<double[]>();
        }

        public void addAtomPosition(double[] entry) {
            atomPos.add(entry);
        }

        public void addAtomVelocity(double[] entry) {
            atomVel.add(entry);
        }

        public int getStep() {
            return step;
        }

        public double getTime() {
            return time;
        }

        public double[] getAtomPosition(int index) {
            return atomPos.get(index);
        }

        public double[] getAtomVelocity(int index) {
            return atomVel.get(index);
        }

        public double getEkinc() {
            return ekinc;
        }

        public double getIonicTemperature() {
            return ionicTemperature;
        }

        public double getScfTotalEnergy() {
            return scfTotalEnergy;
        }

        public double getEnthalpy() {
            return enthalpy;
        }

        public double getEcons() {
            return econs;
        }

        public double getEcont() {
            return econt;
        }

        public double getVolume() {
            return volume;
        }

        public double getPressure() {
            return pressure;
        }

        public Double getExactExchangeEnergy() {
            return exactExchangeEnergy;
        }

        public Double getVdWEnergy() {
            return vdwEnergy;
        }

        public Vertex3D[] getCrystalAxes() {
            return crystalAxes;
        }
    }

    /**
     * Special class for info from CP output scf part.
     */
    public static class CPOutData {
        /**
         * Filled by readCPOutData. getAlat unboxes alat, so it needs a parsed ibrav block.
         */
        private QEBravaisLattice ibrav;
        private Double alat;
        private Vertex3D[] inputCrystalAxes;
        private ArrayList<String> atomOrder;
        /**
         * False unless the output reports convergence of the system relaxation.
         */
        private boolean convergenceAchieved;

        public QEBravaisLattice getIBrav() {
            return ibrav;
        }
        public double getAlat() {
            return alat;
        }
        public Vertex3D[] getInputCrystalAxes() {
            return inputCrystalAxes;
        }
        public ArrayList<String> getAtomOrder() {
            return atomOrder;
        }
        public boolean isConvergenceAchievedForSystemRelaxation() {
            return convergenceAchieved;
        }
    }

    /**
     * A class capturing data point
     */
    public static class QEPhononDataPoint {
        /**
         * Frequency and intensity come from one peak line. vibrations holds that mode's per-atom
         * x, y, z rows.
         */
        private double frequency;
        private double intensity;
        private List<double[]> vibrations;

        /**
         * The constructor is private, so within this file only extractPhononData creates data
         * points.
         */
        private QEPhononDataPoint(double frequency, double intensity, ArrayList<double[]> vibrations)
        {
            this.frequency = frequency;
            this.intensity = intensity;
            this.vibrations = vibrations;

        }

        public double getFrequency() {
            return frequency;
        }

        public double getIntensity() {
            return intensity;
        }

        public List<double[]> getVibrations() {
            return vibrations;
        }

        public void setVibrations(List<double[]> vibrations) {
            this.vibrations = vibrations;
        }
    }

    /**
     * A class capturing an image in PWspec NEB calculation.
     */
    public static class QENEBImage {
        /**
         * Energy, positions and gradients for one NEB image. The position and gradient lists have
         * one entry per atom, in the same order.
         */
        private double energy;
        private List<double[]> atomPositions = new ArrayList<double[]>();
        private List<double[]> atomGradients = new ArrayList<double[]>();

        /**
         * The constructor is private, so within this file only extractNEBImageData creates images.
         * The lists passed in replace the initializers above.
         */
        private QENEBImage(double energy, List<double[]> atomPositions, List<double[]> atomGradients)
        {
            this.energy = energy;
            this.atomPositions = atomPositions;
            this.atomGradients = atomGradients;
        }

        public double getEnergy() {
            return energy;
        }

        public List<double[]> getAtomPositions() {
            return atomPositions;
        }

        public List<double[]> getAtomGradients() {
            return atomGradients;
        }

        public void setAtomPositions(List<double[]> atomPositions) {
            this.atomPositions = atomPositions;
        }

        public void setAtomGradients(List<double[]> atomGradients) {
            this.atomGradients = atomGradients;
        }
    }

    /**
     * High symmetry point coordinate data.
     */
    public static class HighSymmetryPointCoord {
        /**
         * latticeCoord holds the point's three lattice coordinates; xCoord is its position along
         * the band path.
         */
        private double[] latticeCoord;
        private double xCoord;

        private HighSymmetryPointCoord(double[] latticeCoord, double xCoord) {
            this.latticeCoord = latticeCoord;
            this.xCoord = xCoord;
        }

        public double[] getLatticeCoords() {
            return latticeCoord;
        }

        public double getXCoord() {
            return xCoord;
        }
    }

    /**
     * Collects the crash report of a CP job when the output file does not contain it.
     *
     * @param outputFile job output file.
     *
     * @param crashFile job crash file.
     *
     * @return non-empty message capturing the missed CP job crash info, or empty list
     */
    public static ArrayList<String> getMissedCrashMessage(File outputFile, File crashFile)
        throws IOException
    {
        // Stays empty when the output already holds a framed crash report, or when the crash file
        // has no marker.
        ArrayList<String> message = new ArrayList<String>();
        int crashMarkerCount = 0;
        
        try (BufferedReader br = new BufferedReader(new FileReader(outputFile))) {
            String line = null;

            // Counts marker lines in the output file. Two markers mean the crash report is already
            // framed there, so the crash file is not read.
            while ((line = br.readLine()) != null) {
                if (line.contains(CRASH_MARKER)) {
                    ++crashMarkerCount;

                    if (crashMarkerCount == 2) {
                        break;
                    }
                }
            }
        }

        // With fewer than two markers in the output, the crash file is copied from its first
        // marker line through its second, both inclusive. With only one marker, everything from
        // that marker to EOF is copied.
        if (crashMarkerCount < 2) {
           crashMarkerCount = 0;

           try (BufferedReader br = new BufferedReader(new FileReader(crashFile))) {
               String line = null;

               while ((line = br.readLine()) != null) {
                   if (line.contains(CRASH_MARKER)) {
                       ++crashMarkerCount;
                   }

                   // The check runs after the counter update, so the opening marker line is
                   // included, along with every line up to and including the closing one.
                   if (crashMarkerCount == 1 || crashMarkerCount == 2) {
                       message.add(line);
                   }

                   if (crashMarkerCount == 2) {
                       break;
                   }
               }
           }
        }

        return message;
    }

    /**
     * Setup box for a chemical sample, preparing for CP map creation.
     *
     * @param cs
     * @return new MD box
     */
    private static MDBox setupMDBox(ChemicalSample cs) {
        // Reads the sample's existing MD box part; the box inside it may be null.
        MDBoxPart boxPart = cs.getMDBoxPart();

        MDBox box = boxPart.getBox();
        double[] lattOrigin;

        if (box != null) {
            lattOrigin = box.getOrigin(false);

            // Each origin component may differ from -0.5 by at most 1e-6 (10.e-7). Origin (-0.5,
            // -0.5, -0.4999999) is kept, while (0, 0, 0) is shifted.
            if (Math.abs(lattOrigin[0] + 0.5) > 10.e-7 ||
                Math.abs(lattOrigin[1] + 0.5) > 10.e-7 ||
                Math.abs(lattOrigin[2] + 0.5) > 10.e-7)
            {
                lattOrigin = new double[] {-0.5, -0.5, -0.5};
                // The box returned by shiftTo replaces the local box, so the caller gets the
                // shifted cell.
                box = MDBoxTools.shiftTo(cs, lattOrigin);
            }
        }
        else {
            // Without a box, one is derived from the sample, stored in the box part, then shifted
            // to origin -0.5 like an existing box.
            box = MDBoxTools.getSmartMDBox(cs);
            boxPart.setBox(box);

            lattOrigin = new double[] {-0.5, -0.5, -0.5};
            box = MDBoxTools.shiftTo(cs, lattOrigin);
        }

        // convertCPMDOutput uses this box to check coordinates and dimensions; convertOutput
        // ignores it.
        return box;
    }

    /**
     * Manual entry point. It converts one fixed PWscf MD log, detecting the calculation type and
     * building the sample, then writes the map's sample; installed formats are initialized only
     * just before that write.
     */
    public static void main(String[] atgs) throws IOException {
        File qeOutFile = new File("j:\\SCIGRESS Projects\\QE_test\\Si_md.io\\Si_md.md.log");

        SCIGRESSMap mdMap = QEOutputUtil.convertOutput(null, qeOutFile, null);
        File mapFile = new File("j:\\SCIGRESS Projects\\QE_test\\Si_md.io\\Si_md_conv.map");

        InstalledFormats.initialize(null); 
        MoleculeIO.write(mdMap.getChemicalSample(), mapFile.getAbsolutePath());
    }
}

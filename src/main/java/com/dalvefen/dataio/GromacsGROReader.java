package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.GroupType;
import com.scigress.chemicalsample.Groupper;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapDependentInfo;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.dialog.ReadFileFilters;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.window.ChemSampSharedContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of Gromacs gro file which just parses contents and creates data structure.
 */
public class GromacsGROReader extends MoleculeReaderAdapter {

    /**
     * Matches the header from "t=" to the end of the line: group 1 is the time and group 3 the
     * optional step. For example, "t=   0.022 step=3" gives "0.022" and "3". A time with a sign or
     * an exponent does not match, and neither does any text after the step, so readFrame rejects
     * such a header.
     */
    private static final Pattern TIME_STEP_PATTERN = Pattern.compile("^t=\\s*([\\d\\.]+)(\\s+step=\\s*([\\d]+))?$");

    /**
     * GRO coordinates and box lengths are in nm and the sample holds Angstrom, so every coordinate
     * and box value is scaled by this. For example, 1.5 nm becomes 15.
     */
    private static final double COORD_COEFF = UnitConverter.getInstance().getCoefficient(UnitConverter.NM, UnitConverter.ANGSTROM);
    /**
     * Applied to every velocity component, both in createChemicalSample and in the map frames, so
     * the sample and the map stay in the same units.
     */
    private static final double VELO_COEFF = 1000;

    /**
     * @return suggested extension(s) for the file.
     */
    @Override
    protected ReadFileFilters[] getSupportedFilters() {
        return new ReadFileFilters[] { ReadFileFilters.GRO_SAMPLE };
    }

    /**
     * Read Gromacs GRO file and return a chemical sample.
     * @param inStream this data are interpreted.
     * @param path in location pointed to here.
     * @return new chemical sample
     * @throws CACheException
     */
    @Override
    public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException {
        ChemicalSample chemicalSample = null;
        // Only the first frame is read and any later frames are ignored. Closing the reader also
        // closes inStream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inStream))){
            GroFrame frame = readFrame(reader);
            chemicalSample = createChemicalSample(frame, path, /*groupAtoms =*/true);

        } catch (NumberFormatException nfe) {
            // Malformed numeric columns are rethrown as CACheException, so callers see one
            // exception type.
            throw new CACheException(String.format("Number expected: %s", nfe.getMessage()));
        } catch (IOException ioe) {
            throw new CACheException(ioe);
        }

        return chemicalSample;
    }

    /**
     * Create chemical sample from a frame in the gro file.
     * @param frame represents data for 1 frame
     * @param path for this chemical sample
     * @param groupAtoms true if need to group them
     * @return new chemical sample
     */
    private ChemicalSample createChemicalSample(GroFrame frame, String path, boolean groupAtoms) {
        ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.CSF);

        Atoms atomTable = chemicalSample.getAtomsTable();
        Groups groupTable = chemicalSample.getGroups();
        // Atoms are added in file order, so sample atom i is frame atom i. The per-atom values
        // that convertSimulation writes follow the same order.
        for (int i = 0; i < frame.natom; i++) {
            // A residue holding only this atom has its residue name looked up as an element. Any
            // other atom is looked up by the first letter of its atom name only, so "CA" is looked
            // up as "C".
            AtomData atomData = frame.atomData[i];
            // Detect if atom is the entire residue
            boolean singleAtomGroup = (i == 0            || frame.atomData[i-1].residueNumber != frame.atomData[i].residueNumber) &&
                                      (i == frame.natom-1|| frame.atomData[i+1].residueNumber != frame.atomData[i].residueNumber);

            // If single group, we can use residue name for atomic number identification. It indeed happens
            int anum = singleAtomGroup? PeriodicTable.getAtomicNumber(atomData.residueName.trim()) : PeriodicTable.getAtomicNumber(atomData.atomName.substring(0,1));
            // An unrecognised element aborts the whole import. The message shows the atom name
            // even when the residue name was the one looked up.
            if (anum < 1)
                throw new CACheException(String.format("Cannot recognize atom %s", atomData.atomName));

            double[] coords = new double[]{atomData.coordX * COORD_COEFF, atomData.coordY * COORD_COEFF, atomData.coordZ * COORD_COEFF};
            PartRef atomRef = atomTable.addAtom(anum, coords, null, 0, AtomHybrid.Unknown_Hybrid);
            atomTable.setAtomName(atomRef, atomData.atomName);

            // The three velocity components are set together, so a null veloX means the line had
            // no velocity columns.
            if (atomData.veloX != null) {
                double[] velocity = new double[]{atomData.veloX * VELO_COEFF, atomData.veloY * VELO_COEFF, atomData.veloZ * VELO_COEFF};
                atomTable.setVelocity(atomRef, velocity);
            }
            PartRef groupRef = null;
            // A new group starts whenever the residue number differs from the previous atom's.
            // Residue numbers 1,1,2,1 therefore give three groups, not two.
            if (i == 0 || frame.atomData[i-1].residueNumber != atomData.residueNumber) {
                // New group
                groupRef = groupTable.addNewPart();
                // For example, residue "SOL" number 12 gives the group name "SOL12".
                groupTable.setGroupName(groupRef, String.format("%s%d", atomData.residueName, atomData.residueNumber));
                groupTable.setGroupType(groupRef, GroupType.UNKNOWN);

            } else {
                // Same residue as the previous atom, so reuse the group made for it, which is the
                // last group added in this loop.
                groupRef = groupTable.getPartRef(groupTable.size() - 1);
            }
            chemicalSample.getConnectorsTable().connect(groupRef, atomRef, 0);
        }

        // The box is always rectangular; readFrame rejects any other box.
        MDBox box = frame.getMDBox(COORD_COEFF);
        chemicalSample.getMDBoxPart().setBox(box);

        chemicalSample.setAllSelectionFlag(SelFlag.USELECT);

        if (groupAtoms) {
            Groupper groupper = new Groupper(chemicalSample);
            groupper.groupAtoms();
        }

        return chemicalSample;
    }

    /**
     * Convert Gromacs data, coordinates and energies, to map. It creates a .csf sample, set of frames,
     * optionally it would read the given Gromacs energy file and would map all energies from it
     * which belong to the sample.
     * @param groFile contains the frames of the structure
     * @param energyFile optional Gromacs energy file, may be null
     * @param mapFile resulting map file location
     * @return error message or null if everything is Ok
     * @throws IOException if something happens with IO file
     */
    public String convertSimulation(File groFile, File energyFile, File mapFile) throws IOException {
        String errorMessage = null;

        // All frames are held in memory before anything is written.
        ArrayList<GroFrame> groFrames = new ArrayList<>();
        GroFrame parsedFrame = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(groFile))){
            // Collect frames
            while ((parsedFrame = readFrame(reader)) != null)
                groFrames.add(parsedFrame);
        }

        // A single frame is a plain structure, so it is reported with a message and no map is
        // written.
        if (groFrames.size() == 1) {
            errorMessage = ResourceManager.getString("GRO_STRUCTURE_AS_MAP");

        } else {
            GromacsEnergy energyData = null;
            if (energyFile != null) {
                energyData = new GromacsEnergy();
                energyData.parse(energyFile);
            }
            // An energy file with no usable variables gives a message instead of a map.
            if (energyData!=null && energyData.getVariableCount() == 0) {
                errorMessage = ResourceManager.getString("GRO_ENERGY_NOTHING", energyFile.getName());
            } else {
                // Generate a sample first. Lets hope the sample is unchanged along the simulation, otherwise we have to
                // add atoms and groups dynamically

                // Create new sample from the 1st frame
                String csfPath = Util.changeExtension(groFile, CACheFileType.CSF).getAbsolutePath();
                // The sample comes from frame 0 only. Every later frame must have the same atom
                // count and order, because its values fill a frame sized from this sample.
                ChemicalSample mapChemSamp = createChemicalSample(groFrames.get(0), csfPath, true);
                ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(mapChemSamp);

                SCIGRESSMap map = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT);

                // Set independent variable
                double startTime = groFrames.get(0).time;
                // Each frame header must carry "t=", since time stays null otherwise. The time
                // axis stores only the start, the end and the count, so frames are taken as evenly
                // spaced.
                double endTime = groFrames.get(groFrames.size()-1).time;
                int frameCount = groFrames.size();
                MapIndependentVariable independentVariable = new MapIndependentVariable(MapIndependentVariable.WellKnownIndependents.MD_ME_TIME.getName(),
                        DataDictionary.PS.toString(), startTime, endTime, frameCount, false);

                map.getMapIndependentVariables().add(independentVariable);

                // Set calculation history
                CalculationHistory calcHistories = (CalculationHistory) mapChemSamp.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
                PartRef e = calcHistories.addNewPart();
                calcHistories.setCalcSource(e, DataDictionary.GROMACS);

                if (energyData != null) {
                    // Energy dependents are added in enum order, and only the present ones. The
                    // per-frame loop below must append their values in the same order.
                    for (GromacsEnergy.NumericalVariable variable : GromacsEnergy.NumericalVariable.values()) {
                        if (energyData.isVariablePresent(variable)) {
                            MapDependentInfo mdmeEquivalent = variable.getMDMEEquivalent();
                            map.addDependent(mdmeEquivalent);
                        }
                    }
                }
                // Each frame's values are appended in a fixed order: energies, then 6 box lengths
                // and angles, then 9 H-matrix entries, then x,y,z per atom, then velocities per
                // atom. This order must match the dependents built here.
                map.buildCommonDependents();
                int totalDependentCount = 0;
                for (int i=0; i<map.getMapDependents().size(); i++) {
                    MapDependent dep = map.getMapDependents().elementAt(i);
                    // Total slots per frame are the sum of dependent count times vector length.
                    totalDependentCount += dep.getDependentCount() * dep.getVecLen();
                }


                // First frame is at offset, 0
                for (GroFrame groFrame : groFrames) {
                    MapFrame frame = new MapFrame(totalDependentCount);
                    // Add energy dependents
                    if (energyData!=null) {
                        // The energy frame is found by the GRO time. A time with no match aborts
                        // with IOException, and since the file is written only at the end, no map
                        // file results.
                        Integer energyFrameIndex = energyData.getFrameAtTime(groFrame.time);
                        if (energyFrameIndex == null)
                            throw new IOException(ResourceManager.getString("GRO_IMPORT_MISMATCH", String.format("%.6f", groFrame.time)));

                        // Add energy values to the MapFrame
                        for (GromacsEnergy.NumericalVariable variable : GromacsEnergy.NumericalVariable.values()) {
                            if (energyData.isVariablePresent(variable)) {
                                double value = energyData.getValueAtFrame(variable, energyFrameIndex, true);
                                frame.addValue(value);
                            }
                        }
                    }
                    // Box lengths and angles
                    MDBox box = groFrame.getMDBox(COORD_COEFF);
                    frame.addValue(box.getA());
                    frame.addValue(box.getB());
                    frame.addValue(box.getC());
                    frame.addValue(box.getAlpha());
                    frame.addValue(box.getBeta());
                    frame.addValue(box.getGamma());
                    // The 3x3 matrix is appended row by row.
                    double[][] hMatrix = box.getHMatrix();
                    for (int j = 0; j < 3; j++)
                        for (int k = 0; k < 3; k++)
                            frame.addValue(hMatrix[j][k]);

                    // For each atom, add coordinates
                    for (int i = 0; i < groFrame.natom; i++) {
                        frame.addValue(groFrame.atomData[i].coordX * COORD_COEFF);
                        frame.addValue(groFrame.atomData[i].coordY * COORD_COEFF);
                        frame.addValue(groFrame.atomData[i].coordZ * COORD_COEFF);
                    }

                    // For each atom, add velocities
                    for (int i = 0; i < groFrame.natom; i++) {
                        // Atoms without velocities get zeros, so every frame keeps the same
                        // length.
                        if (groFrame.atomData[i].veloX != null) {
                            frame.addValue(groFrame.atomData[i].veloX * VELO_COEFF);
                            frame.addValue(groFrame.atomData[i].veloY * VELO_COEFF);
                            frame.addValue(groFrame.atomData[i].veloZ * VELO_COEFF);
                        } else {
                            frame.addValue(0);
                            frame.addValue(0);
                            frame.addValue(0);
                        }
                    }

                    // Add frame to the map
                    map.addCACheMapFrame(frame);
                }

                MoleculeIO.write(mapChemSampSharedContainer.getChemicalSample(), mapFile.getAbsolutePath());
            }
        }

        return errorMessage;
    }

    /**
     * Count frames in a Gromacs .gro file. File may contain many frames of same structure.
     * Each frame is preceded with header with time.
     * This function skips over each frame using its atom count and returns the number found.
     * @param groFile
     * @return number of frames in this file
     * @throws IOException if some IO happened
     */
    private int countFrames(File groFile) throws IOException {
        // Stops at end of file or at the first empty header line. Only the atom count line is
        // parsed, and each frame is skipped by count.
        int frameCount = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(groFile))){
            String line = null;
            while((line = reader.readLine()) != null && line.length() !=0) {
                int atomCount = Integer.parseInt(reader.readLine().trim());
                for (int i = 0; i < atomCount; i++) {
                    reader.readLine();
                }
                reader.readLine(); // box line
                frameCount++;
            }
        }
        return frameCount;
    }

    /**
     * Read next frame from reader. If we at end of the data, return null.
     * If any error occurs, throw CACheException
     * 0         1         2         3         4         5         6
     * 012345678901234567890123456789012345678901234567890123456789012
     * Gro format, columns
     * ResNum 0-5, ResName 5-10, AtomName 10-15, AtomNum 15-20, x 20-28,  y 28-36,  z 36-44, dx 44-52, dy 52-60, dz 60-68
     *
     * @param reader to read data from
     * @return filled structure
     * @throws CACheException if something wrong happened
     */
    private GroFrame readFrame(BufferedReader reader) throws IOException, CACheException {
        // A missing or empty header line marks the end of the data, so a trailing blank line ends
        // the file.
        String headerLine = reader.readLine();
        if (headerLine == null || headerLine.length() == 0)
            return null; // End of the data

        GroFrame frame = new GroFrame();
        // When the header has "t=", the text before it is dropped and name stays null. Otherwise
        // the whole line is the name and time and step stay null.
        if (headerLine.indexOf("t=") >= 0) {
            int      splitPoint = headerLine.indexOf("t="); // Where the two parts of the line start

            Matcher headerMatcher = TIME_STEP_PATTERN.matcher(headerLine.substring(splitPoint));
            if (!headerMatcher.matches())
                throw new CACheException(String.format("Cannot understand what is supposed to be a header line: %s", headerLine));
            frame.time = Double.parseDouble(headerMatcher.group(1));
            if (headerMatcher.group(3) != null)
                frame.step = Integer.parseInt(headerMatcher.group(3));

        } else {
            frame.name = headerLine;
        }

        int natom = Integer.parseInt(reader.readLine().trim());
        frame.natom = natom;
        frame.atomData = new AtomData[natom];
        for (int i=0; i<natom; i++) {
            String line = reader.readLine();
            AtomData atomData = new AtomData();
            // Fixed GRO columns are used. The atom number at columns 15-20 is never read, so file
            // order alone identifies atoms. A line shorter than 44 characters cannot be parsed.
            atomData.residueNumber = Integer.parseInt(line.substring(0,5).trim());
            atomData.residueName = line.substring(5, 10).trim();
            atomData.atomName = line.substring(10, 15).trim();
            atomData.coordX = Double.parseDouble(line.substring(20, 28).trim());
            atomData.coordY = Double.parseDouble(line.substring(28, 36).trim());
            atomData.coordZ = Double.parseDouble(line.substring(36, 44).trim());

            // Velocities are detected by line length alone. Once a line is longer than 44
            // characters, it must reach 68.
            if (line.length() > 44) {
                // Velocities present
                atomData.veloX = Double.parseDouble(line.substring(44, 52).trim());
                atomData.veloY = Double.parseDouble(line.substring(52, 60).trim());
                atomData.veloZ = Double.parseDouble(line.substring(60, 68).trim());
            }
            frame.atomData[i] = atomData;

        }
        // In the GRO box line, the first three values are the box lengths and any further six are
        // off-diagonal terms. Non-zero off-diagonals are rejected, so only rectangular boxes pass;
        // "5 5 5 0 0 0 0 0 0" is accepted.
        String line = reader.readLine().trim();
        String[] boxTokens = line.split("\\s+");
        if (boxTokens.length >= 3) {
            for (int i=3; i<boxTokens.length; i++) {
                if(Double.parseDouble(boxTokens[i]) != 0.0)
                    throw new CACheException(String.format("This case is not supported yet: '%s'", line));
            }
            frame.boxA = Double.parseDouble(boxTokens[0]);
            frame.boxB = Double.parseDouble(boxTokens[1]);
            frame.boxC = Double.parseDouble(boxTokens[2]);
        } else {
            throw new CACheException(String.format("Unexpected line when box vectors are expected: '%s'", line));
        }
        return frame;
    }

    /**
     * One frame of the .gro file. All data in nm
     */
    private static class GroFrame {
        private String name;
        /**
         * Time and step are null when the header has no "t=" or "step=".
         */
        private Double time;
        private Integer step;
        private int natom;
        private AtomData[] atomData;
        private double boxA, boxB, boxC;

        /**
         * The angles are fixed at 90 because readFrame only accepts boxes with zero off-diagonal
         * terms.
         */
        private MDBox getMDBox(double coordCoeff) {
            return new MDBox(new double[3], true, boxA * coordCoeff, boxB * coordCoeff, boxC * coordCoeff, 90, 90, 90);
        }
    }

    private static class AtomData {
        private int residueNumber;
        private String residueName;
        private String atomName;
        private double coordX, coordY, coordZ;

        /**
         * Boxed so that null marks a line without velocity columns.
         */
        private Double veloX, veloY, veloZ;
    }


    /**
     * Runs TIME_STEP_PATTERN on a sample header and prints the name, time and step it yields.
     */
    public static void main(String[] argv) {
        String headerLine = "LYSOZYME in water t=   0.022 step=3";
        if (headerLine.indexOf("t=") >= 0) {
            int      splitPoint = headerLine.indexOf("t="); // Where the two parts of the line start

            Matcher headerMatcher = TIME_STEP_PATTERN.matcher(headerLine.substring(splitPoint));

            if (headerMatcher.matches()) {
                System.out.println(String.format("Match count: %d", headerMatcher.groupCount()));
                System.out.println(String.format("Sample name '%s'", headerLine.substring(0, splitPoint).trim()));
                System.out.println(String.format("time: '%s'", headerMatcher.group(1)));
                if (headerMatcher.group(3) != null)
                    System.out.println(String.format("frame '%s'", headerMatcher.group(3)));
            } else {
                System.err.println("No match");
            }
        } else {
            System.out.println(String.format("Just name: '%s'", headerLine));
        }
    }
}

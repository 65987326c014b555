/*
 * Static helpers build, fill and read a multi-frame map of per-atom, per-bond and box data
 * attached to a chemical sample. A writer calls them in this order: convert_to_map, set_time_axis,
 * add_map_dependent for each descriptor, then for each frame create_data_frame, set_data and
 * add_data_frame until the last call returns true. Each frame is one flat array of values, and
 * each dependent starts at the offset given by the map's getOffsetToElement. Values are converted
 * from the descriptor's input unit when written and converted back when read. All state lives in
 * the map and sample passed in; the class itself holds only constant descriptors.
 */
package com.dalvefen.dataio.api;

import com.dalvefen.dataio.SCIGRESSMap;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.CalculationHistory;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxPart;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapDependentInfo.RefType;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.install.License;
import com.scigress.install.License.Feature;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.window.ChemSampSharedContainer;

/**
 *Used for creating SCIgress CACHe files with custom data - new trajectories, charge
 * dynamics, etc
 *Should be used by registered users only
 * 
 * !!! THIS CLASS SHOULD ONLY BE USED BY PYTHON LAYER API
 */
public class CreateMapAPI {
    
    /**
     * Each constant resolves its unit name to a NameID through the DataDictionary singleton once,
     * when the enum is first loaded, and getNameID returns that cached value.
     */
    public static enum SupportedUnits {
        NONE ("noUnit"),
        RYDBERG ("Rydberg"), JOULE("Joule"), ENERGY_AU ("energy_au"),
                KCAL_PER_MOL ("kcal/mole"), EV ("eV"),
        ANGSTROM ("angstrom"), BOHR ("Bohr"), LENGTH_AU ("length_au"),
        KELVIN ("Kelvin"), CELSIUS ("Celsius"), FAHRENHEIT ("Fahrenheit"),
        METRE_PER_SECOND ("metre/second"),
        ANGS_PER_FS ("angstrom/fs"),
        CHARGE_AU ("charge_au")
        ;
        private NameID nameID;
        SupportedUnits (String name) {
            nameID = DataDictionary.getInstance().getNameID(name);
        }
        public NameID getNameID(){
            return nameID;
        }
    }
    
    /**
     * Descriptors built with a NameID unit have an input unit equal to their stored unit, so
     * convertValue passes their values through unchanged. Per-atom series carry vecLen values per
     * atom: three for coordinates and velocity, one for partial charge.
     */
    public static final MapDependentCustomInfo XYZ_COORDINATES_CARTESIAN =
            new MapDependentCustomInfo("atom", "xyz_coordinates", 4, 3, 3, SupportedUnits.ANGSTROM.getNameID(), RefType.ALL, false);
    /**
     * Lattice coordinates are stored with no unit, unlike the Cartesian variant, which is stored
     * in angstrom.
     */
    public static final MapDependentCustomInfo XYZ_COORDINATES_LATTICE =
            new MapDependentCustomInfo("atom", "xyz_coordinates", 4, 3, 3, SupportedUnits.NONE.getNameID(), RefType.ALL, false);
    public static final MapDependentCustomInfo ATOM_VELOCITY =
            new MapDependentCustomInfo("atom", "velocity", 4, 3, 3, SupportedUnits.METRE_PER_SECOND.getNameID(), RefType.ALL, false);
    public static final MapDependentCustomInfo PARTIAL_CHARGE =
            new MapDependentCustomInfo("atom", "pchrg", 4, 1, 3, SupportedUnits.CHARGE_AU.getNameID(), RefType.ALL, false);
    
    /**
     * One value per bond, in the same flat frame layout as the atom series.
     */
    public static final MapDependentCustomInfo BOND_ORDER =
            new MapDependentCustomInfo("bond", "bond_order", 4, 1, 3, SupportedUnits.NONE.getNameID(), RefType.ALL, false);
    
    /**
     * A single box entry with nine values, matching the row-major order that get_h_matrix
     * produces.
     */
    public static final MapDependentCustomInfo H_MATRIX =
            new MapDependentCustomInfo("md_box", "H_matrix", 4, 9, 3, SupportedUnits.NONE.getNameID(), RefType.THE_ONLY, false);

    /**
     * Box edge lengths are flagged graphable, unlike the per-atom and per-bond series above.
     */
    public static final MapDependentCustomInfo MDBOX_A =
            new MapDependentCustomInfo("md_box", "a", 4, 1, 3, SupportedUnits.ANGSTROM.getNameID(), RefType.THE_ONLY, true);
    public static final MapDependentCustomInfo MDBOX_B =
            new MapDependentCustomInfo("md_box", "b", 4, 1, 3, SupportedUnits.ANGSTROM.getNameID(), RefType.THE_ONLY, true);
    public static final MapDependentCustomInfo MDBOX_C =
            new MapDependentCustomInfo("md_box", "c", 4, 1, 3, SupportedUnits.ANGSTROM.getNameID(), RefType.THE_ONLY, true);
    /**
     * The angle descriptors use the custom-unit-name constructor, so they have no input unit and
     * their values are stored exactly as given.
     */
    public static final MapDependentCustomInfo MDBOX_ALPHA =
            new MapDependentCustomInfo("md_box", "alpha", 4, 1, 3, "degree", RefType.THE_ONLY, true);
    public static final MapDependentCustomInfo MDBOX_BETA =
            new MapDependentCustomInfo("md_box", "beta", 4, 1, 3, "degree", RefType.THE_ONLY, true);
    public static final MapDependentCustomInfo MDBOX_GAMMA =
            new MapDependentCustomInfo("md_box", "gamma", 4, 1, 3, "degree", RefType.THE_ONLY, true);
    
    
    /**
     * AT_ZERO puts the lattice origin at 0 in every direction and MAT_EXP puts it at -0.5.
     * getLatticeOrigin returns a new three-element array on each call.
     */
    public static enum MDBoxOrigin {
        AT_ZERO, MAT_EXP
        ;
        
        public Double[] getLatticeOrigin () {
            Double[] origin = new Double[3];
            for (int i = 0; i < 3; i++) {
                origin[i] = this == MAT_EXP ? -0.5 : 0.0;
            }
            return origin;
        }
    }

    /**
     * Uses the sample's box, or builds one with getSmartMDBox and attaches it when none exists.
     * Each origin component is then compared with a 1e-6 tolerance, and the box is shifted only
     * when one differs. For example, a current origin (0,0,0) with MAT_EXP requested differs by
     * 0.5, so shiftTo runs and its returned box is the result. Otherwise the existing box is
     * returned unchanged.
     */
    public static MDBox set_mdbox_origin (ChemicalSample sample, MDBoxOrigin origin) {
        MDBoxPart boxPart = sample.getMDBoxPart();
        MDBox box = boxPart.getBox();
        if (box == null) {
            box = MDBoxTools.getSmartMDBox(sample);
            boxPart.setBox(box);
        }
        //set specific origin
        double[] reqestedOrigin = new double[]{0,0,0};
        if (origin == MDBoxOrigin.MAT_EXP) {
            reqestedOrigin = new double[]{-0.5, -0.5, -0.5};
        }
        double[] currentOrigin = box.getOrigin(false);
        if (Math.abs(reqestedOrigin[0] - currentOrigin[0]) > 1e-06
                || Math.abs(reqestedOrigin[1] - currentOrigin[1]) > 1e-06
                || Math.abs(reqestedOrigin[2] - currentOrigin[2]) > 1e-06) {
            box = MDBoxTools.shiftTo(sample, reqestedOrigin);
        }
        return box;
    }
    
    /**
     * Builds a temporary box at a zero origin from the six cell parameters and flattens its 3x3 H
     * matrix row by row. Element [i][j] lands at i*3+j, so [1][2] goes to index 5.
     */
    public static Double[] get_h_matrix  (double a, double b, double c, double alpha, double beta, double gamma) {
        MDBox box = new MDBox(new double[3], false, a, b, c, alpha, beta, gamma);
        double[][] h_matrix = box.getHMatrix();
        Double[] hMatrix = new Double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j <3; j++) {
                hMatrix[i*3 + j] = h_matrix[i][j];
            }
        }
        return hMatrix;
    }
    
    /**
     * The license check runs before anything is written, so an unlicensed call adds no history
     * entry. Every successful call appends a new history entry tagged with the Python API source.
     * The two flags pick one of four movie types; for example, latticeCoords true with
     * initialConfiguration false gives FIXED_CONTENT_LATTICE_COORDS.
     */
    public static com.dalvefen.dataio.SCIGRESSMap convert_to_map
            (License license, ChemicalSample sample, boolean latticeCoords, boolean initialConfiguration) {
        //initial sanity checks
        if (!license.isFeatureLicensed(Feature.PYTHON)) {
            throw new RuntimeException ("This is not a valid license for scripting");
        }
        //get or create the calculation history and record the source
        CalculationHistory calcHistories = (CalculationHistory)sample.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
        PartRef newHistEntry = calcHistories.addNewPart();
        calcHistories.setCalcSource(newHistEntry, DataDictionary.PYTHON_API);
        SCIGRESSMapMovieType type = null;
        if (latticeCoords) {
            if (initialConfiguration) {
                type = SCIGRESSMapMovieType.FIXED_CONTENT_INIT_CONF_LATTICE_COORDS;
            } else {
                type = SCIGRESSMapMovieType.FIXED_CONTENT_LATTICE_COORDS;
            }
        } else {
            if (initialConfiguration) {
                type = SCIGRESSMapMovieType.FIXED_CONTENT_INIT_CONF;
            } else {
                type = SCIGRESSMapMovieType.FIXED_CONTENT;
            }
        }
        ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(sample);
        com.dalvefen.dataio.SCIGRESSMap map = new com.dalvefen.dataio.SCIGRESSMap(mapChemSampSharedContainer, type);
        return map;
    }
    
    /**
     * Appends a time independent in ps spanning beginningValue to endingValue over stepCount
     * ticks, and passes along whether the map has an initial configuration. add_data_frame takes
     * its expected frame count from the first independent, so the time axis must be added before
     * any frames.
     */
    public static void set_time_axis (com.dalvefen.dataio.SCIGRESSMap map, double beginningValue, double endingValue, int stepCount) {
        MapIndependentVariable timeVariable = new MapIndependentVariable
                (MapIndependentVariable.WellKnownIndependents.MD_ME_TIME.getName(),
                "ps", beginningValue, endingValue, stepCount, map.isInitialConfigPresent());
        //Python: take care of making sure that the independent does not exist
        map.getMapIndependentVariables().add(timeVariable);
    }
    
    /**
     * Keep the returned dependent, because set_data needs it to find where its values start in a
     * frame.
     */
    public static MapDependent add_map_dependent
            (com.dalvefen.dataio.SCIGRESSMap map, MapDependentCustomInfo customInfo) {
        //TODO: make sure that units are right for known dependents
        return map.addDependent(customInfo.getInfo());
    }
    
    //frame size is the total number of values of all dependents
    public static MapFrame create_data_frame (com.dalvefen.dataio.SCIGRESSMap map) {
        // Sizes the frame by summing dependentCount*vecLen over all dependents. For example, 10
        // atoms of coordinates (3 each) plus partial charges (1 each) give 30+10 = 40 slots. Call
        // this only after every dependent has been added, or the frame will be too small.
        int totalDependentCount = 0;
        for (int i = 0; i < map.getMapDependents().size(); i++) {
            MapDependent dep = map.getMapDependents().elementAt(i);
            totalDependentCount += dep.getDependentCount() * dep.getVecLen();
        }
        MapFrame frame = new MapFrame(totalDependentCount);
        return frame;
    }
    
    /**
     * Returns a new array whose column count is taken from the first row, so the input must be
     * non-empty. With MAT_EXP each value is shifted by -0.5, so 0.25 becomes -0.25; with AT_ZERO
     * the values are copied as they are.
     */
    public static Double[][] adjust_coordinates (Number[][] coordinates, MDBoxOrigin boxOrigin) {
        Double[][] adjusted = new Double[coordinates.length][coordinates[0].length];
        for (int i = 0; i < coordinates.length; i++) {
            for (int j = 0; j < coordinates[i].length; j++) {
                 if (boxOrigin == MDBoxOrigin.MAT_EXP) {
                     adjusted[i][j] = coordinates[i][j].doubleValue() + -0.5d;
                 } else {
                     adjusted[i][j] = coordinates[i][j].doubleValue();
                 }
            }
        }
        return adjusted;
    }
    
    /**
     * Computes a finite difference per component, divided by the step converted from ps to fs. For
     * example, a 0.02 change over 0.001 ps (1 fs) gives 0.02 per fs. The result is in coordinate
     * units per fs, and its row shapes follow coords, so previousCoords must be at least as large.
     * A zero step yields infinite or NaN values under double division.
     */
    public static Double[][] calculate_velocities (Number[][] previousCoords, Number[][] coords, double timeStep) {
        double timeStepFS = timeStep * 1e3; //convert from ps to fs
        Double[][] velocities = new Double[coords.length][];
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] = new Double[coords[i].length];
            for (int j = 0; j < velocities[i].length; j++) {
                velocities[i][j] =
                    (coords[i][j].doubleValue() - previousCoords[i][j].doubleValue()) / timeStepFS;
            }
        }
        return velocities;
    }
    
    /**
     * With lattice set, each atom's xyz is converted by the box before being copied. The
     * missing-box error is raised only inside the loop, so an empty atom table returns an empty
     * array without it.
     */
    public static Double[][] read_coordinates (com.scigress.chemicalsample.ChemicalSample sample, boolean lattice) {
        Atoms atomTable = sample.getAtomsTable();
        Double[][] coords = new Double[atomTable.size()][3];
        MDBox box = sample.getMDBox();
        for (int i = 0; i < coords.length; i++) {
            double[] xyz = atomTable.getAtomXYZ(i);
            if (lattice) {
                if (box == null) {
                    throw new RuntimeException("Lattice coordinates requested but MD box not present.");
                }
                box.toLattice(xyz);
            }
            coords[i][0] = xyz[0];
            coords[i][1] = xyz[1];
            coords[i][2] = xyz[2];
        }
        return coords;
    }
    
    /**
     * Writes each row's values one after another from the dependent's offset, converting them to
     * the stored unit on the way. A row of the wrong length throws, but rows before it have
     * already been written. The number of rows is not checked against the dependent count.
     */
    public static void set_data (com.dalvefen.dataio.SCIGRESSMap map, MapFrame dataFrame,
            MapDependent dependent, Number[][] values, MapDependentCustomInfo depInfo) {
        //find location
        int location = map.getOffsetToElement(dependent.getDependentVariableName());
        for (int i = 0; i < values.length; i++) {
            //assuming atom-id shall be enumerated sequentially by the caller
            if (values[i].length != dependent.getVecLen()) {
                throw new RuntimeException(String.format("Dependent %s requires %d values per entry but %d has been provided",
                        dependent.getDependentVariableName(), dependent.getVecLen(), values[i].length));
            }
            for (int j = 0; j < values[i].length; j++) {
                dataFrame.setValue(location++, depInfo.convertValue(values[i][j].doubleValue(), false));
            }
        }
    }
    
    /**
     * Writes each value to the next slot from the dependent's offset, with no length check.
     */
    public static void set_data (com.dalvefen.dataio.SCIGRESSMap map, MapFrame dataFrame, MapDependent dependent, Number[] values, MapDependentCustomInfo depInfo) {
        int location = map.getOffsetToElement(dependent.getDependentVariableName());
        //assuming atom-id shall be enumerated sequentially by the caller
        for (int i = 0; i < values.length; i++) {
            dataFrame.setValue(location++, depInfo.convertValue(values[i].doubleValue(), false));
        }
    }
    
    /**
     * Writes a single converted value at the dependent's offset.
     */
    public static void set_data (com.dalvefen.dataio.SCIGRESSMap map, MapFrame dataFrame, MapDependent dependent, Number value, MapDependentCustomInfo depInfo) {
        int location = map.getOffsetToElement(dependent.getDependentVariableName());
        double finalValue = depInfo.convertValue(value.doubleValue(), false);
        dataFrame.setValue(location, finalValue);
    }
    
    public static boolean add_data_frame (com.dalvefen.dataio.SCIGRESSMap map, MapFrame dataFrame) {
        // isValid must hold, meaning every slot of the frame has been set.
        if (!dataFrame.isValid()) {
            throw new RuntimeException("The data frame is not fully set-up with values.");
        }
        int currentCount = map.getNumberOfFrames();
        // The expected frame count is the tick count of the first independent variable, normally
        // the time axis from set_time_axis.
        int expectedCount = map.getMapIndependentVariables().get(0).getTickCount();
        if (currentCount < expectedCount) {
            map.addCACheMapFrame(dataFrame);
        } else if (currentCount == expectedCount) {
            throw new RuntimeException(String.format("The map already contains %d frames. Another one cannot be added.", currentCount));
        }
        // Returns true when this frame brought the map to its expected count. For example, with 5
        // expected and 4 present, the frame is added and 5 == 5 gives true.
        return (++currentCount == expectedCount);
    }
    
    public static Integer get_frame_count (com.dalvefen.dataio.SCIGRESSMap map) {
        return map.getNumberOfFrames();
    }
    
    /**
     * Loads the chosen frame's values into the map's chemical sample, so the sample shows that
     * frame.
     */
    public static void map_frame_at_index (com.dalvefen.dataio.SCIGRESSMap map, Integer frameIndex) {
        MapFrame frame = map.getFrame(frameIndex);
        map.setChemicalSampleToMapFrame(frame);
    }

    /**
     * Converts a time value to a tick index on the time axis, and throws when the map has no time
     * variable.
     */
    public static Integer get_frame_index_at (com.dalvefen.dataio.SCIGRESSMap map, Double time) {
        MapIndependentVariable timeVar = map.getTimeVariable();
        if (timeVar == null) {
            throw new RuntimeException("This map does not contain Time variable.");
        }
        return timeVar.getTick(time);
    }

    /**
     * The inverse of get_frame_index_at: returns the time value at a tick index.
     */
    public static Double get_time_at_index (com.dalvefen.dataio.SCIGRESSMap map, int frameIndex) {
        MapIndependentVariable timeVar = map.getTimeVariable();
        if (timeVar == null) {
            throw new RuntimeException("This map does not contain Time variable.");
        }
        return timeVar.getValueOfTick(frameIndex);
    }

    /**
     * Reads one value at the dependent's offset and converts it back to the descriptor's input
     * unit.
     */
    public static Double get_data_scalar (com.dalvefen.dataio.SCIGRESSMap map, int frameIndex, MapDependentCustomInfo depInfo) {
        MapDependent dependent = get_dependent(map, depInfo);
        int location = map.getOffsetToElement(dependent.getDependentVariableName());
        MapFrame dataFrame = map.getFrame(frameIndex);
        Double data = dataFrame.valueAt(location);
        //convert back to the input unit
        data = depInfo.convertValue(data, true);
        return data;
    }

    /**
     * Reads getDependentCount consecutive values from the dependent's offset, converting each one
     * back to the input unit.
     */
    public static Double[] get_data_vector (com.dalvefen.dataio.SCIGRESSMap map, int frameIndex, MapDependentCustomInfo depInfo) {
        MapDependent dependent = get_dependent(map, depInfo);
        int location = map.getOffsetToElement(dependent.getDependentVariableName());
        MapFrame dataFrame = map.getFrame(frameIndex);
        //allocate vector
        Double[] data = new Double[dependent.getDependentCount()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataFrame.valueAt(location + i);
            data[i] = depInfo.convertValue(data[i], true);
        }
        return data;
    }
    
    /**
     * Reads the same row-major layout that set_data writes, at location + i*vecLen + j. For
     * example, with vecLen 3, atom 2 component 1 is at location+7.
     */
    public static Double[][] get_data_matrix (com.dalvefen.dataio.SCIGRESSMap map, int frameIndex, MapDependentCustomInfo depInfo) {
        MapDependent dependent = get_dependent(map, depInfo);
        int location = map.getOffsetToElement(dependent.getDependentVariableName());
        MapFrame dataFrame = map.getFrame(frameIndex);
        //allocate matrix
        Double[][] data = new Double[dependent.getDependentCount()][dependent.getVecLen()];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = dataFrame.valueAt(location + i*data[i].length+j);
                data[i][j] = depInfo.convertValue(data[i][j], true);
            }
        }
        return data;
    }

    /**
     * Looks up the dependent by the descriptor's internal name. If it is not found, the names and
     * units of all present dependents are printed to standard output before throwing. It also
     * throws when the stored unit text differs from the descriptor's displayable unit, so reading
     * needs a descriptor with the same units as the one used to write.
     */
    private static MapDependent get_dependent (com.dalvefen.dataio.SCIGRESSMap map, MapDependentCustomInfo depInfo) {
        MapDependent dependent = map.getMapDependent(depInfo.getInfo().getInternalName());
        if (dependent == null) {
            System.out.println("Following dependents are present:");
            for (MapDependent present : map.getMapDependents()) {
                System.out.println(String.format(" * %s [%s]", present.getDependentVariableName(), present.getUnit(false)));
            }
            throw new RuntimeException(String.format("Requested dependent %s is not present.", depInfo.getInfo().getInternalName()));
        }
        if (!dependent.getUnit(false).equals(depInfo.getInfo().getDisplayableUnit())) {
            throw new RuntimeException(String.format("Inconsistent units of %s: expected as %s but present as %s",
                    depInfo.getInfo().getInternalName(), depInfo.getInfo().getDefaultUnit().toString(), dependent.getUnit(false)));
        }
        return dependent;
    }

}

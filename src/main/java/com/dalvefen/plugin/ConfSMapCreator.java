/*
 * Builds a conformer map in which the first conformer becomes the map's shared sample. Every
 * conformer, the first included, adds one frame holding its energy followed by its atom
 * coordinates. Saving appends a conformer-index independent variable sized by the frame count,
 * then writes the map's sample to a file. Frames must therefore all be added before
 * saveGeneratedMap is called, because the count is read only then.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SCIGRESSMap;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapDependentInfo;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.procedure.SCIGRESSMapMovieType;
import com.scigress.window.ChemSampSharedContainer;

import java.io.File;

public class ConfSMapCreator {

    private SCIGRESSMap generatedMap;
    private int totalDependentCount;
    private int frameCount;

    public ConfSMapCreator(final ChemicalSample initial, double energy) {
        ChemSampSharedContainer mapChemSampSharedContainer = new ChemSampSharedContainer(initial);
        generatedMap = new SCIGRESSMap(mapChemSampSharedContainer, SCIGRESSMapMovieType.FIXED_CONTENT);
        generatedMap.addDependent(MapDependentInfo.CONFGEN_ENERGY);
        generatedMap.addDependent(MapDependentInfo.CARTESIAN_COORDS);

        // Frame width is the sum over all dependents of dependent count times vector length, and
        // buildFrame sizes every MapFrame with it.
        totalDependentCount = 0;
        for(int i = 0; i < generatedMap.getMapDependents().size(); i++) {
            MapDependent dep = generatedMap.getMapDependents().elementAt(i);
            totalDependentCount += dep.getDependentCount() * dep.getVecLen();
        }

        generatedMap.addCACheMapFrame(buildFrame(initial, energy));
    }

    private MapFrame buildFrame(final ChemicalSample cs, double energy) {
        MapFrame frame = new MapFrame(totalDependentCount);
        frame.addValue(energy);
        frameCount++;
        // The atom count comes from the initial sample, not from cs, so each later conformer must
        // have at least that many atoms, in the same order. For a 10-atom molecule a frame gets 31
        // values: the energy, then x, y and z for each atom.
        int natom = generatedMap.getChemicalSample().getAtomsTable().size();
        for (int j = 0; j < natom; j++) {
            double xyz[] = cs.getAtomsTable().getAtomXYZ(j);
            frame.addValue(xyz[0]);
            frame.addValue(xyz[1]);
            frame.addValue(xyz[2]);
        }
        return frame;
    }
    /**
     * Describes the conformer index with no unit, and both count arguments receive the number of
     * frames built so far.
     */
    private MapIndependentVariable buildIndependentVariable(int frameCount) {
        return new MapIndependentVariable(MapIndependentVariable.WellKnownIndependents.CONFGEN_CONFORMER.getName(),
                DataDictionary.getInstance().getNoUnit().toString(), 1.0, frameCount, frameCount, false);
    }

    public void addFrame(ChemicalSample frame, double energy) {
        generatedMap.addCACheMapFrame(buildFrame(frame, energy));
    }

    public void saveGeneratedMap(final File mapFile) {
        // Each call appends another independent variable, so the map should be saved once, after
        // the last frame.
        generatedMap.getMapIndependentVariables().add(buildIndependentVariable(frameCount));
        MoleculeIO.write(generatedMap.getChemicalSample(), mapFile.getAbsolutePath());
    }

}

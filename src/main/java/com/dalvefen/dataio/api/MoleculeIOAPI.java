/*
 * Static entry points save and load chemical samples and maps by file path. The sample save,
 * sample load and map save paths call InstalledFormats.initialize(null) first. A map is saved by
 * writing its chemical sample with MapWriter.
 */
package com.dalvefen.dataio.api;

import com.dalvefen.dataio.InstalledFormats;
import com.dalvefen.dataio.MapWriter;
import com.dalvefen.dataio.MoleculeIO;
import com.dalvefen.dataio.SCIGRESSMap;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.ChemicalSample;

import java.io.File;
import java.io.IOException;

public class MoleculeIOAPI {
    
    //very often once a map is returned, we do not need other than sample
    public static void save_sample (ChemicalSample sample, String path) {
        InstalledFormats.initialize(null);
        MoleculeIO.write(sample, path, CACheFileType.CSF, false);
    }

    public static void save_map (com.dalvefen.dataio.SCIGRESSMap map, String path) {
        InstalledFormats.initialize(null);
        MapWriter writer = new MapWriter();
        writer.write(map.getChemicalSample(), path);
    }

    public static ChemicalSample load_sample (String path) {
        InstalledFormats.initialize(null);
        return MoleculeIO.createChemicalSample(path);
    }

    public static com.dalvefen.dataio.SCIGRESSMap load_map (String path) throws IOException {
        // This path does not call InstalledFormats.initialize; the map is built directly from the
        // file.
        return new com.dalvefen.dataio.SCIGRESSMap(new File(path));
    }

}

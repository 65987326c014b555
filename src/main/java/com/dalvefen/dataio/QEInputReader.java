/*
 * Builds a ChemicalSample from a QE-style input file. Lines are scanned for "name=value," settings
 * until the ATOMIC_POSITIONS header, gathering ibrav, the celldm values and nat. Those build the
 * periodic box, and then exactly nat atom lines under the header are read, with coordinates
 * converted to Angstrom or to Cartesian as the header asks. Any parsing failure is rethrown as a
 * CACheException, and the reader is closed on every path.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.chemicalsample.AtomHybrid;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.chemicalsample.qe.QEBravaisLattice;
import com.scigress.chemicalsample.qe.QECellDM;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QEInputReader extends MoleculeReaderAdapter {

    /**
     * Needs a whitespace character before the name and a comma after an unsigned number; in "
     * ibrav=8, celldm(1)=9.28990," the pairs found are "ibrav"/"8" and "celldm(1)"/"9.28990".
     */
    private static final Pattern SETTING_PATTERN = Pattern.compile("\\s([a-z\\(\\)0-9]+)\\s*=\\s*([0-9\\.]+),");

    @Override
    protected ReadFileFilters[] getSupportedFilters() {
        // Returns an empty array, so this reader offers no file filters of its own.
        return new ReadFileFilters[0];
    }

    /**
     * Delegates to the stream overload with the absolute path and no import log;
     * try-with-resources closes the file stream.
     */
    public ChemicalSample read(File cifFile) throws IOException, CACheException {
        ChemicalSample cs = null;
        try(FileInputStream fis = new FileInputStream(cifFile)) {
            cs = read(fis, cifFile.getAbsolutePath(), null);
        }
        return cs;
    }

    /** {@inheritDoc} */
    @Override
    public ChemicalSample read(InputStream inStream, String path, ImportLog log) throws CACheException {
        BufferedReader reader = null;
        ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.CSF);
        try {
            reader = new BufferedReader(new InputStreamReader(inStream));

            QEBravaisLattice ibrav = null;
            Double[] cellDM = new Double[6];
            int nat = 0;

            String line;
            while((line = reader.readLine()) != null) {
                // Lowercasing lets upper-case names such as IBRAV match the lowercase pattern.
                Matcher settingMatcher = SETTING_PATTERN.matcher(line.toLowerCase());
                while(settingMatcher.find()){
                    String name = settingMatcher.group(1);
                    String value = settingMatcher.group(2);
                    if(name.equals("ibrav")){
                        ibrav = QEBravaisLattice.forIbrav(Integer.parseInt(value));
                    }else if(name.startsWith("celldm")){
                        // Position 7 of "celldm(n)" is the digit n; "celldm(3)" gives 3 and is
                        // stored at cellDM[2].
                        int qeIndex = Integer.parseInt(name.substring(7, 8));
                        cellDM[qeIndex-1] = Double.parseDouble(value);
                    }else if(name.equals("nat")){
                        nat = Integer.parseInt(value);
                    }
                }
                // Settings on the header line itself are still matched before the scan stops.
                if(line.contains("ATOMIC_POSITIONS")){
                    break;
                }
            }
            // no atomic positions section: return the empty sample
            if(line == null){
                return chemicalSample;
            }

            //we have ibrav, celldm and nat
            cellDM[0] =  UnitConverter.getInstance().convertValue(UnitConverter.LENGTH_AU, cellDM[0], UnitConverter.ANGSTROM);
            QECellDM qeCellDM = new QECellDM(cellDM);
            MDBox box = qeCellDM.getMDBox(ibrav);
            chemicalSample.getMDBoxPart().setBox(box);
            chemicalSample.getMDBoxPart().setAllSelectionFlag(SelFlag.USELECT);

            Atoms atomTable = chemicalSample.getAtomsTable();
            // Flags come from the header text, for example "ATOMIC_POSITIONS {bohr}"; bohr is
            // tested first, and with neither flag the values are taken as Angstrom.
            boolean bohrUnits = line.toLowerCase().contains("bohr");
            boolean crystalCoords = line.toLowerCase().contains("crystal");

            for(int i = 0; i < nat; ++i){
                // If the input ends before nat lines, readLine returns null and trim throws, which
                // the catch wraps.
                line = reader.readLine().trim();
                String[] tokens = line.split("\\s+");
                // The first token is an element symbol matched case-sensitively; tokens after the
                // third coordinate are ignored.
                int anum = PeriodicTable.getAtomicNumberCaseSensitive(tokens[0]);
                double[] coords = new double[3];
                coords[0] = Double.parseDouble(tokens[1]);
                coords[1] = Double.parseDouble(tokens[2]);
                coords[2] = Double.parseDouble(tokens[3]);
                if(bohrUnits){
                    coords[0] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, coords[0], UnitConverter.ANGSTROM);
                    coords[1] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, coords[1] , UnitConverter.ANGSTROM);
                    coords[2] = UnitConverter.getInstance().convertValue(UnitConverter.BOHR, coords[2], UnitConverter.ANGSTROM);
                }else if(crystalCoords){
                    // The box rewrites the fractional coordinates in place as Cartesian ones.
                    box.toCartesian(coords);
                }
                atomTable.addAtom(anum, coords, null, 0, AtomHybrid.Unknown_Hybrid);
            }
            atomTable.setAllSelectionFlag(SelFlag.USELECT);

        }catch(Exception ex){
            throw new CACheException(ex);
        }finally {
            if(reader != null)
                try{reader.close();}catch(Exception ex){}
        }
        return chemicalSample;
    }

    /**
     * Runs SETTING_PATTERN over a sample line and prints each name and value found; the line is
     * used as written, without lowercasing.
     */
    public static void main(String[] argv){
        String testLine = "    ibrav=8, celldm(1)=9.28990, celldm(2)=1.73206, celldm(3)=1.09955,";
        Matcher settingMatcher = SETTING_PATTERN.matcher(testLine);
        int matchCount = 0;
        while(settingMatcher.find()){
            ++matchCount;
            if(matchCount == 1)
                System.out.println("Located:");
            String name = settingMatcher.group(1);
            String value = settingMatcher.group(2);
            System.out.println(String.format("%s = %s", name, value));
        }
        if(matchCount == 0)
            System.out.println(String.format("Nothing found in '%s'", testLine));
    }

}

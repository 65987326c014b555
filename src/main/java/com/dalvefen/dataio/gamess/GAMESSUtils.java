package com.dalvefen.dataio.gamess;

import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 *
 *<p><b>Description:</b> Utilities used in GAMESS input and output classes.</p>
 */
public class GAMESSUtils {
    
  
    /**
     * Recreates the current problem in the target ChemicalSample object.
     * 
     *@param source The ChemicalSample object to be recreated in the target ChemicalSample object
     *@param target The ChemicalSample object to support the recreated molecule
     *@return A Map whose keys are atom PartRefs in the source ChemicalSample, and whose values are the 
     * corresponding PartRefs in the target ChemicalSample
     */
    public static Map<PartRef, PartRef> recreate(ChemicalSample source, ChemicalSample target) {
        // Keys are source atom refs and values are the atoms created for them in target. Bonds and
        // labels are rebuilt through this map, so every atom must be in it before those steps.
        Map<PartRef, PartRef> atomMapping = new HashMap<PartRef, PartRef>();
        // First, copy the atoms in the atom labels.
        if ( source.getDistanceLabelTable() != null ) {
            // Atoms used by labels are created first. They come in distance, angle, then dihedral
            // label order, and in each label's connector order, so they take the first places in
            // the target. An atom shared between labels is copied only once.
            copyAtoms(source, target, source.getDistanceLabelTable(), atomMapping); 
        }
        if ( source.getAngleLabelTable() != null ) {
            copyAtoms(source, target, source.getAngleLabelTable(), atomMapping);
        }
        if ( source.getDihedralLabelTable() != null ) {
            copyAtoms(source, target, source.getDihedralLabelTable(), atomMapping);
        }
        // Copy any atoms that remain.
        Atoms sourceAtomTable = source.getAtomsTable();
        // The remaining atoms follow in source atom-table order, keeping their source coordinates.
        for ( int i = 0; i < sourceAtomTable.size(); i++ ) {
            PartRef sourceRef = sourceAtomTable.getPartRef(i);
            if ( !atomMapping.keySet().contains(sourceRef) ) {
                double[] targetCoords = sourceAtomTable.getAtomXYZ(i);
                PartRef targetRef = sourceAtomTable.copyAtomInto(sourceRef, target, targetCoords);
                atomMapping.put(sourceRef, targetRef);
            }
        }  
        // Recreate the bonds.
        Bonds sourceBondTable = source.getBondsTable();
        // Runs only after every atom is mapped, so both bond ends resolve to target atoms. The
        // bond type is carried over unchanged.
        for ( int i = 0; i < sourceBondTable.size(); i++ ) {
            PartRef bondRef = sourceBondTable.getPartRef(i);
            PartRef[] bondedAtoms = sourceBondTable.getBondEnds(bondRef);
            NameID bondType = sourceBondTable.getBondType(bondRef);
            target.bondAtoms(atomMapping.get(bondedAtoms[0]), atomMapping.get(bondedAtoms[1]),bondType);
        }       
        // Recreate the atom distance, angle, and dihedral labels.        
        if ( source.getDistanceLabelTable() != null ) {
            // Labels come last because they connect to target atoms looked up in the mapping.
            copyLabels(source, target, source.getDistanceLabelTable(), 
                       target.getOrMakeSamplePart(DataDictionary.ATOMDISTANCEID), atomMapping);
        }
        if ( source.getAngleLabelTable() != null ) {
            copyLabels(source, target, source.getAngleLabelTable(),
                       target.getOrMakeSamplePart(DataDictionary.BONDANGLEID), atomMapping);
        }
        if ( source.getDihedralLabelTable() != null ) {
            copyLabels(source, target, source.getDihedralLabelTable(), 
                       target.getOrMakeSamplePart(DataDictionary.DIHEDRALID), atomMapping);
        }  
        return atomMapping;
    }
    
        
    /**
     * Copies the atoms from the SamplePart containing atom labels in the source ChemicalSample into the target 
     * ChemicalSample, and updates the atom mapping {@code Map}.
     * 
     *@param source The ChemicalSample object from whose atom labels the atoms are to be copied
     *@param target The ChemicalSample object into which the atom labels' atoms are to be copied
     *@param sourceLabelTable The source ChemicalSample object's SamplePart object containing atom markers
     *@param atomMapping The target ChemicalSample object's atom mapping
     */
    private static void copyAtoms(ChemicalSample source, ChemicalSample target, SamplePart sourceLabelTable,
            Map<PartRef, PartRef> atomMapping) {
        for ( int i = 0; i < sourceLabelTable.size(); i ++ ) {
            PartRef labelRef = sourceLabelTable.getPartRef(i);
            // Connector order decides the order in which a label's atoms are created in the
            // target.
            PartRef[] labelMembers = source.getConnectorsTable().
                                             getConnectedObjectsInConnectorOrder(labelRef, DataDictionary.ATOMID);
            for ( PartRef sourceRef : labelMembers ) {
                 // Skip over the atoms that have already been copied.
                if ( !atomMapping.keySet().contains(sourceRef) ) {
                    double[] targetCoords = source.getAtomsTable().getAtomXYZ(sourceRef);
                    PartRef targetRef = source.getAtomsTable().copyAtomInto(sourceRef, target, targetCoords);
                    atomMapping.put(sourceRef, targetRef);
                }
            }
        }
    }   
    
    
    /**
     * Copies the markers from the SamplePart containing marker labels in the source ChemicalSample into the target 
     * ChemicalSample, and connects them to their corresponding atoms in the target ChemicalSample.
     * 
     *@param source The ChemicalSample object from which the marker labels are to be copied
     *@param target The ChemicalSample object into which the marker labels are to be copied
     *@param sourceLabelTable The source ChemicalSample object's SamplePart object containing marker labels
     *@param targetLabelTable The target ChemicalSample object's SamplePart object for marker labels
     *@param atomMapping A Map whose keys are atom PartRefs in the source ChemicalSample, and whose values 
     * are the corresponding PartRefs in the target ChemicalSample
     */
    private static void copyLabels(ChemicalSample source, ChemicalSample target, SamplePart sourceLabelTable,
            SamplePart targetLabelTable, Map<PartRef, PartRef> atomMapping) {
        for ( int i = 0; i < sourceLabelTable.size(); i ++ ) {
            PartRef sourceRef = sourceLabelTable.getPartRef(i);
            PartRef targetLabelRef = targetLabelTable.addNewPart(sourceRef, sourceLabelTable, true);
            PartRef[] members = source.getConnectorsTable().
                                         getConnectedObjectsInConnectorOrder(sourceRef, DataDictionary.ATOMID);
            for ( PartRef sourceAtomMember : members ) {
                // Every member atom is in the mapping, because copyAtoms ran over the same label
                // table first. Members are connected in the order the source connector returns
                // them.
                target.getConnectorsTable().connect(atomMapping.get(sourceAtomMember), targetLabelRef, 
                                                                                            160);
            }   
        }
    }
    
  
    /**
     * Checks whether the atoms of the sample form a straight chain, i.e. each visited atom has exactly two
     * bonded neighbours at an angle of 180 degrees.
     * 
     *@param chemSamp The ChemicalSample object to be checked
     *@return true if the sample is linear; otherwise false
     */
    public static boolean isLinear(ChemicalSample chemSamp) {
        // True only if at least one atom has exactly two bonded neighbours and every such atom
        // checked is straight. Atoms with fewer than two neighbours are skipped, so a sample with
        // no two-neighbour atom returns false.
        Atoms atoms = chemSamp.getAtomsTable();
        boolean isLinear = false;
        for (int atom=0; atom < atoms.size(); atom++) {  // for each atom in the sample.
            PartRef atomRef = atoms.getPartRef(atom); // get the atom.
            PartRef[] bondedAtoms = atoms.getBondedAtoms(atomRef); // get the atoms that are bonded to the atom 
                                                                   //(should contain 2).
            if (bondedAtoms.length < 2) {
                continue; // an end of the chain.
            }
            // Any atom with more than two neighbours ends the scan with false, whatever earlier
            // atoms gave.
            if (bondedAtoms.length > 2) {
                isLinear = false;
                break; // if does not have 2 neighbors then not a chain.
            }
            // The factor is 180/π and turns the angle into degrees. Rounding up to whole degrees
            // counts anything above 179 as straight: 179.2 becomes 180, while 179.0 stays 179.
            double angle = roundDouble(chemSamp.measureAngle(bondedAtoms[0], atomRef, bondedAtoms[1]) 
                                                                   * 57.29577951308232, 0);
            if(angle != 180.0) {
                isLinear = false;
                break; // if the angle between the atoms is not 180 
                       // then does not form a line and so not linear.
            }
            else {
                // Set only after a passing check; a later failure resets it.
                isLinear = true;
            }
        }
        return isLinear;
    }
    
    
    /**
     * Rounds a double to the specified number of digits.
     * 
     * @param value The double to be rounded
     * @param decimalPlaces The number of digits to round to
     * @return The rounded double
     */
    private static double roundDouble(double value, int decimalPlaces) {
        double results = 0.0;
        BigDecimal bdValue = new BigDecimal(value);
        // RoundingMode.UP rounds away from zero, not to the nearest value: 2.1 gives 3 and -2.1
        // gives -3. new BigDecimal(double) keeps the exact binary value, so 179.00000000000003
        // also rounds to 180.
        bdValue = bdValue.setScale(decimalPlaces, RoundingMode.UP);
        results = bdValue.doubleValue(); 
        return results;
    }
}

/*
 * Pairs a MapDependentInfo, which describes one series in a map, with the unit callers supply its
 * values in. convertValue translates between that input unit and the series' stored default unit,
 * in either direction. Two package-private constructors back the predefined descriptors in
 * CreateMapAPI. Two public constructors make a single-valued, graphable series with no object
 * reference. Both constructors that take a custom unit name set no input unit, so values for those
 * series are never converted.
 */
package com.dalvefen.dataio.api;

import com.scigress.chemicalsample.MapDependentInfo;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.UnitConverter;

/**
 * Wrapper for MapDependentInfo used in CACHe Map IO API
 */
public class MapDependentCustomInfo {
    
    private MapDependentInfo info;
    /**
     * A null input unit turns off conversion in convertValue.
     */
    private NameID inputUnit;
    
    /**
     * The input unit is set equal to the default unit, so convertValue leaves these values
     * unchanged.
     */
    MapDependentCustomInfo (String className,
            String name,
            int vBytes,
            int vecLen,
            int vType,
            NameID defaultUnit,
            MapDependentInfo.RefType refType,
            boolean graphable)
    {
        info = new MapDependentInfo(
                className, name, //internal name
                name, //displayable name
                vBytes, vecLen,
                vType,
                defaultUnit, //default unit
                defaultUnit, //displayable unit
                refType,
                graphable);
        
        inputUnit = defaultUnit;
    }
    
    /**
     * Only a default unit name is passed here; no separate displayable unit is given.
     */
    MapDependentCustomInfo (String className,
            String name,
            int vBytes,
            int vecLen,
            int vType,
            String customUnitName,
            MapDependentInfo.RefType refType,
            boolean graphable)
    {
        info = new MapDependentInfo(
                className, name, //internal name
                name, //displayable name
                vBytes, vecLen,
                vType,
                customUnitName, //default unit
                refType,
                graphable);
        
        inputUnit = null;
    }
    
    /**
     * Spaces in the name become underscores in the internal name, so "Total energy" becomes
     * "Total_energy". Values given in inputDataUnit are converted to convertedDataUnits when
     * written and converted back when read.
     */
    public MapDependentCustomInfo (String name, CreateMapAPI.SupportedUnits inputDataUnit, CreateMapAPI.SupportedUnits convertedDataUnits) {
        info = new MapDependentInfo(
                "not_objcls", //class
                name.replace(' ', '_'), //internal name
                name, //displayable name
                4, //4 bytes
                1, //one value
                3, //float type
                convertedDataUnits.getNameID(), //default unit
                convertedDataUnits.getNameID(), //displayable unit
                MapDependentInfo.RefType.NONE,
                true //graphable
                );
                
        inputUnit = inputDataUnit.getNameID();
    }

    public MapDependentCustomInfo(String name, String customUnitName) {
        info = new MapDependentInfo(
                "not_objcls", //class
                name.replace(' ', '_'), //internal name
                name, //displayable name
                4, //4 bytes
                1, //one value
                3, //float type
                customUnitName, //default unit
                MapDependentInfo.RefType.NONE,
                true //graphable
                ); 
        
        inputUnit = null;
    }

    /**
     * The forward direction converts from the input unit to the stored default unit, and backwards
     * reverses it. The value is returned unchanged when either unit is null or the two units are
     * equal.
     */
    public double convertValue (double value, boolean backwards) {
        double result = value;
        NameID outputUnit = info.getDefaultUnit();
        if (inputUnit != null && outputUnit != null && !inputUnit.equals(outputUnit)) {
            if (backwards) {
                result = UnitConverter.getInstance().convertValue(outputUnit, value, inputUnit);
            } else {
                result = UnitConverter.getInstance().convertValue(inputUnit, value, outputUnit);
            }
        }
        return result;
    }

    public MapDependentInfo getInfo() {
        return info;
    }
    
}

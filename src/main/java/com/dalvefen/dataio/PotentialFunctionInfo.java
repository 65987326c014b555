/*
 * Holds the fixed description of one potential function, set once through the constructor and read
 * back through getters: its ID, name, counts of atoms, bonds and parameters, a formula string,
 * parameter names, conversion constants and a bond table. A shared static formatter renders
 * doubles in one scientific pattern for every caller.
 */
package com.dalvefen.dataio;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class PotentialFunctionInfo {
    private String name;
    private int functionID;
    private int atomsCount;
    private int bondsCount;
    private int parametersCount;
    private String formula;
    private String[] paramNames;
    private double[] conversionConstants;
    private int[][] bonds;      //[# of bonds][2 icc of atoms in bond]

    public PotentialFunctionInfo(int functionID, String name, int atomsCount, int bondsCount, int parametersCount,
                                 String formula, String[] paramNames, double[] conversionConstants, int[][] bonds) {
        this.name = name;
        this.functionID = functionID;
        this.atomsCount = atomsCount;
        this.bondsCount = bondsCount;
        this.parametersCount = parametersCount;
        this.formula = formula;
        // The arrays are stored as passed, and the getters return these same references, so
        // changes made by the caller or by a reader of a getter are visible here too.
        this.paramNames = paramNames;
        this.conversionConstants = conversionConstants;
        this.bonds = bonds;
    }

    public String getName() {
        return name;
    }

    public int getID(){
        return functionID;
    }

    public int getAtomsCount() {
        return atomsCount;
    }

    public int getBondsCount() {
        return bondsCount;
    }

    public int getParametersCount() {
        return parametersCount;
    }

    public String getFormula() {
        return formula;
    }

    public String[] getParameterNames() {
        return paramNames;
    }

    public double[] getConversionConstants() {
        return conversionConstants;
    }

    public int[][] getBonds(){
        return bonds;
    }

    public static String format(double value) {
        return formatter.format(value);
    }

    /**
     * Locale.US keeps the decimal separator a period whatever the default locale is.
     */
    public static NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);

    static {
        // The pattern is applied only when the instance is a DecimalFormat; with it, 1234.5
        // formats as "1.2345000E3".
        if (formatter instanceof DecimalFormat) {
            ((DecimalFormat) formatter).applyPattern("0.0000000E0");
        }
    }

    /**
     * Any string conversion, such as a list display, shows only the name.
     */
    @Override
    public String toString() {
        return name;
    }
}

/*
 * Holds one scan coordinate between atoms: a distance, bond angle or dihedral, as set by
 * labelType, stepped from initialValue in increments of stepSize. Each call to hasNextStep
 * advances the internal counter and stores the new value, which getNextStep then returns, so the
 * two are called in that order on each step. backToInitialState rewinds the counter so the same
 * scan can be run again.
 */
package com.dalvefen.dataio.gamess;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

public class GAMESSGeometryLabel {
    private int firstAtomID;
    private int secondAtomID;

    private int numberOfSteps;
    private double stepSize;
    private double initialValue;
    private double targetValue;
    private PartRef[] atomPartRefs;
    private TableID labelType;

    /**
     * Stays 0.0 until hasNextStep or backToInitialState is called.
     */
    private double currentValue = 0.0;
    /**
     * Starting at 1 makes the first stepped value initialValue + stepSize, not initialValue
     * itself.
     */
    private int counter = 1;

    public GAMESSGeometryLabel() {
    }

    public int getFirstAtomID() {
        return firstAtomID;
    }

    public int getSecondAtomID() {
        return secondAtomID;
    }

    /**
     * Worked example: numberOfSteps 3, initialValue 1.0, stepSize 0.1 gives 1.1, 1.2 and 1.3 with
     * true, then the fourth call stores 1.4 and returns false because counter has reached 5. The
     * value is updated even on the call that returns false.
     */
    public boolean hasNextStep() {
        currentValue = initialValue + stepSize * counter;
        counter++;

        if(counter <= numberOfSteps+1)
            return true;
        else
            return false;
    }

    public void backToInitialState () {
        currentValue = initialValue;
        counter = 1;
    }

    /**
     * labelType must be set first, since a null type fails on the equals call; any other type
     * gives an empty name.
     */
    public String getLabelName() {
        String name = "";

        if(getLabelType().equals(DataDictionary.ATOMDISTANCEID)){
            name = "Atom_dist";
        } else if(getLabelType().equals(DataDictionary.BONDANGLEID)){
            name  = "Bond_angle";
        } else if(getLabelType().equals(DataDictionary.DIHEDRALID)){
            name = "Dihedral";
        }
        return name;
    }

    /**
     * Does not advance; it returns the value stored by the last hasNextStep or backToInitialState.
     */
    public double getNextStep() {
        return currentValue;
    }

    public TableID getLabelType() {
        return labelType;
    }

    public int getNumberOfSteps() {
        return numberOfSteps;
    }

    public double getInitialValue() {
        return initialValue;
    }

    public double getTargetValue() {
        return targetValue;
    }

    public PartRef[] getAtomsPartRefs() {
        return atomPartRefs;
    }

    // Setters

    public void setFirstAtomID(int firstAtomID) {
        this.firstAtomID = firstAtomID;
    }

    public void setSecondAtomID(int secondAtomID) {
        this.secondAtomID = secondAtomID;
    }

    public void setThirdAtomID(int thirdAtomID) {
    }

    public void setFourthAtomID(int fourthAtomID) {
    }

    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    public void setValue(double distance) {
    }

    public void setInitialValue(double initialDistance) {
        this.initialValue = initialDistance;
    }

    public void setTargetValue(double targetDistance) {
        this.targetValue = targetDistance;
    }

    public void setLockedLabel(boolean isLockedLabel) {

    }

    public void setNumberOfSteps(int numberOfSteps) {
        this.numberOfSteps = numberOfSteps;
    }

    public void setAtomPartRefs(PartRef[] atomPartRefs) {
        this.atomPartRefs = atomPartRefs;
    }

    public void setLabelType(TableID labelType) {
        this.labelType = labelType;
    }
}

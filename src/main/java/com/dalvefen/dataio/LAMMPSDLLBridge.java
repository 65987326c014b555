/*
 * Builds LAMMPS input files from a chemical sample and converts LAMMPS dump and QE output into SIM
 * files, all through functions of the native bdl2ldt library bound lazily with JNA direct mapping.
 * Each input build writes the sample to a temporary BDL file and converts it into the target LDT
 * file. On success it pushes run settings into the native side, either as plain arguments or as
 * JNA Structure subclasses, then calls writescript, all inside one bgnlammpsidata/endlammpsidata
 * pair. Output conversions bracket dmp2sim or qe2sim with their own begin/end calls. Native status
 * codes are mapped through private enums to text stored in errorMessage, which callers read
 * through getErrorMessage.
 */
package com.dalvefen.dataio;

import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.LAMMPSConditions;
import com.scigress.chemicalsample.LAMMPSPotential;
import com.scigress.chemicalsample.MEMDConditions;
import com.scigress.chemicalsample.MEMDConditionsPart;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.install.KnownEngines;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bridge to the native bdl2ldt library: writes LAMMPS input from a BDL file
 * and converts LAMMPS and QE output into SIM files.
 */
public class LAMMPSDLLBridge {

    private static final Logger logger = LogManager.getLogger(LAMMPSWriter.class);

    /**
     * Static, so every instance shares it: the library is registered once per class loading, on
     * the first bridge call that needs it.
     */
    private static boolean libraryRegistered = false;

    /**
     * LAMMPS potential type table (pot_type.csv)
     */
    private File lammpsPotentialsFile;

    /**
     * Set only when a step fails and never reset to null by any method here, so after a later
     * successful call it can still hold an earlier failure's text.
     */
    private String errorMessage;

    /**
     * Maps nonzero bdl2ldt return codes 1 to 5 to messages; there is no entry for 0, which the
     * callers treat as success and never look up.
     */
    private enum BDLConversionStatus {

        BDL_OPEN_ERROR("BDL open error", 1),
        LDT_OPEN_ERROR("LDT open error", 2),
        BDL_READ_ERROR("BDL read error", 3),
        LDT_WRITE_ERROR("LDT write error", 4),
        BDL_FILE_EMPTY("empty BDL file", 5);

        private String message;
        private int value;

        BDLConversionStatus(String message, int value) {
            this.message = message;
            this.value = value;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Linear scan over the constants; returns null for a code with no entry, for example 0 or
         * 6.
         */
        public static BDLConversionStatus forValue(int value) {
            for (BDLConversionStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Messages for writescript return codes; only 2 and 4 have entries.
     */
    private enum WriteScriptStatus {

        LIN_OPEN_ERROR("LIN open error", 2),
        LIN_WRITE_ERROR("LIN write error", 4);

        private String message;
        private int value;

        WriteScriptStatus(String message, int value) {
            this.message = message;
            this.value = value;
        }

        public String getMessage() {
            return message;
        }

        public static WriteScriptStatus forValue(int value) {
            for (WriteScriptStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Maps dmp2sim return codes 0 to 12 to messages. The callers look it up only for codes above
     * zero, so SUCCESS is never used as an error message.
     */
    private enum DMPConversionStatus {

        SUCCESS("success", 0),
        LIN_OPEN_ERROR("LIN open error", 1),
        LME_OPEN_ERROR("LME open error", 2),
        LOG_OPEN_ERROR("LOG open error", 3),
        DMP_OPEN_ERROR("DMP open error", 4),
        SIM_OPEN_ERROR("SIM open error", 5),
        LIN_READ_ERROR("LIN read error", 6),
        LME_READ_ERROR("LME read error", 7),
        LOG_READ_ERROR("LOG read error", 8),
        DMP_READ_ERROR_HEADER("DMP read error (header)", 9),
        SIM_WRITE_ERROR_HEADER("SIM write error (header)", 10),
        DMP_READ_ERROR_STEP("DMP read error (each step)", 11),
        SIM_WRITE_ERROR_STEP("SIM write error (each step)", 12);

        private String message;
        private int value;

        DMPConversionStatus(String message, int value) {
            this.message = message;
            this.value = value;
        }

        /**
         * Returns null for an unknown code, so convertOutput can set errorMessage to null even
         * though the native call reported a positive code.
         */
        public static String getMessage(int value) {
            String message = null;
            DMPConversionStatus status = DMPConversionStatus.forValue(value);
            if (status != null) {
                message = status.message;
            }
            return message;
        }

        public static DMPConversionStatus forValue(int value) {
            for (DMPConversionStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }

    }

    /**
     * Maps qe2sim return codes 0 to 6 to messages, used by convertQEOutput the same way
     * DMPConversionStatus is used for dump files.
     */
    private enum OUTConversionStatus {

        SUCCESS("success", 0),
        QE_OPEN_ERROR("OUT open error", 1),
        SIM_OPEN_ERROR("SIM open error", 2),
        QE_READ_ERROR("OUT read error", 3),
        SIM_WRITE_ERROR_HEADER("SIM write error (header)", 4),
        QE_READ_ERROR_STEP("OUT read error (each step)", 5),
        SIM_WRITE_ERROR_STEP("SIM write error (each step)", 6);

        private String message;
        private int value;

        OUTConversionStatus(String message, int value) {
            this.message = message;
            this.value = value;
        }

        /**
         * Same lookup as DMPConversionStatus.getMessage: an unmapped code yields null rather than
         * throwing.
         */
        public static String getMessage(int value) {
            String message = null;
            OUTConversionStatus status = OUTConversionStatus.forValue(value);
            if (status != null) {
                message = status.message;
            }
            return message;
        }

        public static OUTConversionStatus forValue(int value) {
            for (OUTConversionStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }

    }

    /**
     * Opens a native input-data session; every input builder calls it before bdl2ldt and pairs it
     * with endlammpsidata.
     */
    public static native void bgnlammpsidata();

    /**
     * Converts a BDL file into an LDT file and returns 0 on success, otherwise a code mapped by
     * BDLConversionStatus.
     */
    public static native int bdl2ldt(String bdlFile, String ldtFile);

    public static native void setpotdir(String path);

    public static native void setpotcsv(String path, String potType);

    /**
     * Writes the LAMMPS script from the settings pushed since bgnlammpsidata and returns 0 or a
     * WriteScriptStatus code.
     */
    public static native int writescript();

    public static native void endlammpsidata();

    /**
     * Used only by createSimpleLAMMPSInput, which fills these arguments from the sample's
     * MEMDConditions part.
     */
    public static native void setcondgen(int nEnsbl, int nLen, int nItv, double dTm, double dTempS, double dPresI, int nPerio);
    
    public static native void setinitial();
    
    public static native void setminimize();
    
    public static native void setrestart(String path);
    
    /**
     * These set* functions receive JNA Structures, whose fields are copied into native memory
     * before the call in the order each class's getFieldOrder gives.
     */
    public static native void setcondgenbase(CondGenBase cgb);
    
    public static native void setcondgentemp(CondGenTemp cgt);
    
    public static native void setcondgenpres(CondGenPress cgp);
    
    public static native void setcondgencell(CondGenCell cgc);
    
    public static native void setcondextf(CondExtF cef);
    
    public static native void setcondetc(CondEtc cetc);
    
    public static native void setcondrespa(CondRespa crspa);
    
    public static native void setcondminbase(CondMinBase cmb);
    
    public static native void setcondminpres(CondMinPres cmp);
    
    /**
     * Called with 0 only, and only after setpotdir in the full and minimize builders.
     */
    public static native void makeprintnotfound(int i_prtnf);

    /**
     * Bracket a dmp2sim call; convertOutput calls end right after the conversion, whatever its
     * result.
     */
    public static native void bgnlammpsodata();

    public static native int dmp2sim(String dmpFile, String simFile);

    public static native void endlammpsodata();

    /**
     * Bracket a qe2sim call in convertQEOutput, in the same order as the LAMMPS output pair.
     */
    public static native void bgnqeodata();

    public static native int qe2sim(String qeOutFile, String simFile);

    public static native void endqeodata();

    /**
     * Only builds the pot_type.csv path under the LAMMPS plugin folder's Potentials directory; the
     * file is not opened here, only passed to setpotcsv later.
     */
    public LAMMPSDLLBridge() {
        File lammpsFolder = KnownEngines.LAMMPS.getPluginFolder();
        File potentialsFolder = new File(lammpsFolder, "Potentials");
        this.lammpsPotentialsFile = new File(potentialsFolder, "pot_type.csv");
    }

    /**
     * Builds an LDT file and script from the sample's MEMDConditions rather than a
     * LAMMPSConditions object. Errors are reported through errorMessage, not exceptions.
     */
    public void createSimpleLAMMPSInput(ChemicalSample chemicalSample, String targetLDTPath,
            LAMMPSPotential selectedPotential) {
        registerLazily();
        File bdlFile = null;
        try {
            // If the temporary file cannot be created, the method stops before any native session
            // is opened, so no end call is needed.
            bdlFile = File.createTempFile("BDLforLAMMPS", "bdl");
        } catch (IOException ioe) {
            logger.error("Cannot write LAMMPS", ioe);
            errorMessage = ioe.getLocalizedMessage();
            return;
        }
        // The session must be open before bdl2ldt and the settings calls, and endlammpsidata below
        // closes it on every path past this point.
        bgnlammpsidata();
        BDLWriter bdlWriter = new BDLWriter();
        bdlWriter.write(chemicalSample, bdlFile.getAbsolutePath());
        // Both paths are absolute strings because the native side gets plain paths with no
        // working-directory context.
        int bdlConvertStatus = bdl2ldt(bdlFile.getAbsolutePath(), targetLDTPath);
        int writeSciptStatus = 0;
        // The temporary BDL is deleted as soon as bdl2ldt returns, on success or failure, since
        // nothing after this point reads it.
        bdlFile.delete();
        // Settings and the script are only produced when the conversion returned 0. Otherwise
        // writeSciptStatus stays 0, so only the BDL error is reported.
        if (bdlConvertStatus == 0) {
            // getOrMakeSamplePart returns the conditions part for that id, creating it if needed,
            // so the cast relies on the part stored under that id being MEMDConditionsPart.
            MEMDConditionsPart condPart = (MEMDConditionsPart) chemicalSample.getOrMakeSamplePart(DataDictionary.ME_MD_CONDITIONSID);
            MEMDConditions cond = condPart.get();
            // Ensemble and periodic-boundary choices go over as their getMatExpValue codes, and
            // temperature and pressure as their initial values only.
            setcondgen(cond.getEnsemble().getMatExpValue(),
                    cond.getLengthOfRun(),
                    cond.getStepIntervalForOutput(),
                    cond.getTimeStep(),
                    cond.getTemperature().getInitialValue(),
                    cond.getPressure().getInitialValue(),
                    cond.getApplyPeriodicBoundaryCondition().getMatExpValue());
            // A SCIGRESS potential file, when selected, takes precedence. Otherwise the LAMMPS
            // potential name is looked up in pot_type.csv via setpotcsv.
            if (selectedPotential.getSelectedSCIGRESSPotential() != null) {
                setpotdir(selectedPotential.getSelectedSCIGRESSPotential().getAbsolutePath());
            } else {
                setpotcsv(lammpsPotentialsFile.getAbsolutePath(), selectedPotential.getSelectedLAMMPSPotential());
            }
            writeSciptStatus = writescript();
        }
        // Called even when bdl2ldt failed, so the session opened above is always closed.
        endlammpsidata();
        // A BDL failure hides any script status; for example, a return of 5 gives "empty BDL file"
        // and writescript is never called.
        if (bdlConvertStatus != 0) {
            errorMessage = BDLConversionStatus.forValue(bdlConvertStatus).getMessage();
        } else if (writeSciptStatus != 0) {
            errorMessage = WriteScriptStatus.forValue(writeSciptStatus).getMessage();
        }
    }

    /**
     * Full MD input: starts either from the sample or from a restart file, then sends every block
     * of LAMMPSConditions to the native side before writing the script.
     */
    public void createFullLAMMPSInput(ChemicalSample chemicalSample, String targetLDTPath,
            LAMMPSConditions cond, LAMMPSPotential selectedPotential, String rstFileName) {
        registerLazily();
        File bdlFile = null;
        try {
            bdlFile = File.createTempFile("BDLforLAMMPS", "bdl");
        } catch (IOException ioe) {
            logger.error("Cannot write LAMMPS", ioe);
            errorMessage = ioe.getLocalizedMessage();
            return;
        }
        bgnlammpsidata();
        BDLWriter bdlWriter = new BDLWriter();
        bdlWriter.write(chemicalSample, bdlFile.getAbsolutePath());
        int bdlConvertStatus = bdl2ldt(bdlFile.getAbsolutePath(), targetLDTPath);
        int writeSciptStatus = 0;
        bdlFile.delete();
        if (bdlConvertStatus == 0) {
            // A null rstFileName means a fresh start via setinitial; otherwise the run restarts
            // from the named file.
            if (rstFileName == null) {
                setinitial();
            } else {
                setrestart(rstFileName);
            }
            // Base and etc blocks are shared with createMinimizeInput through getCondGenBase and
            // getCondEtc.
            setcondgenbase(getCondGenBase(cond));
            CondGenTemp temp = new CondGenTemp();
            temp.dTempS = cond.getStartTemperature();
            temp.dTempE = cond.getEndTemperature();
            temp.dTempD = cond.getDampTemperature();
            setcondgentemp(temp);
            CondGenPress press = new CondGenPress();
            // Pressure type is sent as its code, then start, end and damp values for the scalar
            // pressure followed by the six stress components.
            press.nPresType = cond.getPressure().getCode();
            press.dPresS = cond.getStartPressure();
            press.dPresE = cond.getEndPressure();
            press.dPresD = cond.getDampPressure();
            // Stress index order is 0=X, 1=Y, 2=Z, 3=XY, 4=XZ, 5=YZ, matching the field order of
            // CondGenPress.
            press.dStrsXS = cond.getStartStress(0);
            press.dStrsXE = cond.getEndStress(0);
            press.dStrsXD = cond.getDampStress(0);
            press.dStrsYS = cond.getStartStress(1);
            press.dStrsYE = cond.getEndStress(1);
            press.dStrsYD = cond.getDampStress(1);
            press.dStrsZS = cond.getStartStress(2);
            press.dStrsZE = cond.getEndStress(2);
            press.dStrsZD = cond.getDampStress(2);
            press.dStrsXYS = cond.getStartStress(3);
            press.dStrsXYE = cond.getEndStress(3);
            press.dStrsXYD = cond.getDampStress(3);
            press.dStrsXZS = cond.getStartStress(4);
            press.dStrsXZE = cond.getEndStress(4);
            press.dStrsXZD = cond.getDampStress(4);
            press.dStrsYZS = cond.getStartStress(5);
            press.dStrsYZE = cond.getEndStress(5);
            press.dStrsYZD = cond.getDampStress(5);
            setcondgenpres(press);
            CondGenCell cell = new CondGenCell();
            // The boolean is sent as 1 for a variable cell style and 0 otherwise.
            cell.nCellType = cond.isVariableCellStyle() ? 1 : 0;
            cell.nCellIntv = cond.getCellStyleStepInterval();
            // Remap and per-axis cell styles go over as enum ordinals, so reordering those enum
            // constants changes the values the native side receives.
            cell.nRemap = cond.getCellStyleRemap().ordinal();
            // The same index order as stresses: 0 to 5 map to X, Y, Z, XY, XZ, YZ.
            cell.nCellStyleX = cond.getCellStyle(0).ordinal();
            cell.dErateX = cond.getEngStrainRate(0);
            cell.dTrateX = cond.getTrueStrainRate(0);
            cell.dWglAmpX = cond.getOscillationAmplitude(0);
            cell.dWglPerioX = cond.getOscillationPeriod(0);
            cell.nCellStyleY = cond.getCellStyle(1).ordinal();
            cell.dErateY = cond.getEngStrainRate(1);
            cell.dTrateY = cond.getTrueStrainRate(1);
            cell.dWglAmpY = cond.getOscillationAmplitude(1);
            cell.dWglPerioY = cond.getOscillationPeriod(1);
            cell.nCellStyleZ = cond.getCellStyle(2).ordinal();
            cell.dErateZ = cond.getEngStrainRate(2);
            cell.dTrateZ = cond.getTrueStrainRate(2);
            cell.dWglAmpZ = cond.getOscillationAmplitude(2);
            cell.dWglPerioZ = cond.getOscillationPeriod(2);
            cell.nCellStyleXY = cond.getCellStyle(3).ordinal();
            cell.dErateXY = cond.getEngStrainRate(3);
            cell.dTrateXY = cond.getTrueStrainRate(3);
            cell.dWglAmpXY = cond.getOscillationAmplitude(3);
            cell.dWglPerioXY = cond.getOscillationPeriod(3);
            cell.nCellStyleXZ = cond.getCellStyle(4).ordinal();
            cell.dErateXZ = cond.getEngStrainRate(4);
            cell.dTrateXZ = cond.getTrueStrainRate(4);
            cell.dWglAmpXZ = cond.getOscillationAmplitude(4);
            cell.dWglPerioXZ = cond.getOscillationPeriod(4);
            cell.nCellStyleYZ = cond.getCellStyle(5).ordinal();
            cell.dErateYZ = cond.getEngStrainRate(5);
            cell.dTrateYZ = cond.getTrueStrainRate(5);
            cell.dWglAmpYZ = cond.getOscillationAmplitude(5);
            cell.dWglPerioYZ = cond.getOscillationPeriod(5);
            setcondgencell(cell);
            CondExtF extF = new CondExtF();
            extF.dElesX = cond.getElectrostaticField(0);
            extF.dElesY = cond.getElectrostaticField(1);
            extF.dElesZ = cond.getElectrostaticField(2);
            extF.dGravMag = cond.getGravitationalFieldMagnitude();
            extF.dGravDirX = cond.getGravitationalFieldDirection(0);
            extF.dGravDirY = cond.getGravitationalFieldDirection(1);
            extF.dGravDirZ = cond.getGravitationalFieldDirection(2);
            setcondextf(extF);
            setcondetc(getCondEtc(cond));
            // The rRESPA block is sent only when that integrator is selected; for any other
            // integrator setcondrespa is not called.
            if (cond.getIntegrator() == LAMMPSConditions.Integrator.RESPA) {
                CondRespa respa = new CondRespa();
                respa.iLevelNum = cond.getRespa().getNumberOfLevels();
                // A cloned copy is stored, so later changes to the condition's array don't alter
                // this structure.
                respa.sznIterNum = cond.getRespa().getNumberIterationsBetweenLevels().clone();
                respa.nLevelB = cond.getRespa().getLevel(LAMMPSConditions.RespaLevel.B);
                respa.nLevelA = cond.getRespa().getLevel(LAMMPSConditions.RespaLevel.A);
                respa.nLevelD = cond.getRespa().getLevel(LAMMPSConditions.RespaLevel.D);
                respa.nLevelI = cond.getRespa().getLevel(LAMMPSConditions.RespaLevel.I);
                respa.nLevelP = cond.getRespa().getLevel(LAMMPSConditions.RespaLevel.P);
                respa.nLevelK = cond.getRespa().getLevel(LAMMPSConditions.RespaLevel.K);
                setcondrespa(respa);
            }
            if (selectedPotential.getSelectedSCIGRESSPotential() != null) {
                setpotdir(selectedPotential.getSelectedSCIGRESSPotential().getAbsolutePath());
                // Sent only on the SCIGRESS-potential path; the pot_type.csv path never calls
                // makeprintnotfound.
                makeprintnotfound(0);
            } else {
                setpotcsv(lammpsPotentialsFile.getAbsolutePath(), selectedPotential.getSelectedLAMMPSPotential());
            }
            // Runs only after all condition blocks above were sent, since the script is built from
            // them.
            writeSciptStatus = writescript();
        }
        endlammpsidata();
        if (bdlConvertStatus != 0) {
            errorMessage = BDLConversionStatus.forValue(bdlConvertStatus).getMessage();
        } else if (writeSciptStatus != 0) {
            errorMessage = WriteScriptStatus.forValue(writeSciptStatus).getMessage();
        }
    }

    /**
     * Minimization input: marks the run with setminimize and sends the base, etc, minimizer and
     * box-relaxation blocks, with no temperature, cell, field or rRESPA data.
     */
    public void createMinimizeInput(ChemicalSample chemicalSample, String targetLDTPath,
            LAMMPSConditions cond, LAMMPSPotential selectedPotential) {
        registerLazily();
        File bdlFile = null;
        try {
            bdlFile = File.createTempFile("BDLforLAMMPS", "bdl");
        } catch (IOException ioe) {
            logger.error("Cannot write LAMMPS", ioe);
            errorMessage = ioe.getLocalizedMessage();
            return;
        }
        bgnlammpsidata();
        BDLWriter bdlWriter = new BDLWriter();
        bdlWriter.write(chemicalSample, bdlFile.getAbsolutePath());
        int bdlConvertStatus = bdl2ldt(bdlFile.getAbsolutePath(), targetLDTPath);
        int writeSciptStatus = 0;
        bdlFile.delete();
        if (bdlConvertStatus == 0) {
            // Marks the session as a minimization before the condition blocks are pushed.
            setminimize();
            setcondgenbase(getCondGenBase(cond));
            setcondetc(getCondEtc(cond));
            // Tolerances, iteration limits, style and line-search settings go over in one
            // CondMinBase structure; style and line are sent as codes.
            CondMinBase base = new CondMinBase();
            base.dEtol = cond.getEtol();
            base.dFtol = cond.getFtol();
            base.nMaxIter = cond.getMaxIter();
            base.nMaxEval = cond.getMaxEval();
            base.nMinStyle = cond.getMinStyle().getCode();
            base.dDmax = cond.getDmax();
            base.nLine = cond.getLine().getCode();
            setcondminbase(base);
            CondMinPres pres = new CondMinPres();
            // Pressure type is sent as an ordinal, while dilate below uses getCode.
            pres.nMinPresType = cond.getMinPressType().ordinal();
            pres.dMinPres = cond.getMinPress();
            // Each stress component carries an on/off flag (1 or 0) plus its target value.
            pres.nMinStrsX = cond.isMinStrs(0) ? 1 : 0;
            pres.dMinStrsX = cond.getMinStrs(0);
            pres.nMinStrsY = cond.isMinStrs(1) ? 1 : 0;
            pres.dMinStrsY = cond.getMinStrs(1);
            pres.nMinStrsZ = cond.isMinStrs(2) ? 1 : 0;
            pres.dMinStrsZ = cond.getMinStrs(2);
            pres.nMinStrsXY = cond.isMinStrs(3) ? 1 : 0;
            pres.dMinStrsXY = cond.getMinStrs(3);
            // Index 5 fills the YZ pair and index 4 the XZ pair, because CondMinPres lists YZ
            // before XZ; the component index order stays 3=XY, 4=XZ, 5=YZ.
            pres.nMinStrsYZ = cond.isMinStrs(5) ? 1 : 0;
            pres.dMinStrsYZ = cond.getMinStrs(5);
            pres.nMinStrsXZ = cond.isMinStrs(4) ? 1 : 0;
            pres.dMinStrsXZ = cond.getMinStrs(4);
            pres.dMinVmax = cond.getMinVMax();
            pres.nMinNreset = cond.getMinNReset();
            pres.nMinDilate = cond.getMinDilate().getCode();
            setcondminpres(pres);
            // Same potential choice as the full builder, including makeprintnotfound(0) on the
            // SCIGRESS path.
            if (selectedPotential.getSelectedSCIGRESSPotential() != null) {
                setpotdir(selectedPotential.getSelectedSCIGRESSPotential().getAbsolutePath());
                makeprintnotfound(0);
            } else {
                setpotcsv(lammpsPotentialsFile.getAbsolutePath(), selectedPotential.getSelectedLAMMPSPotential());
            }
            writeSciptStatus = writescript();
        }
        endlammpsidata();
        if (bdlConvertStatus != 0) {
            errorMessage = BDLConversionStatus.forValue(bdlConvertStatus).getMessage();
        } else if (writeSciptStatus != 0) {
            errorMessage = WriteScriptStatus.forValue(writeSciptStatus).getMessage();
        }
    }

    /**
     * Converts a LAMMPS dump file into a SIM file and returns its File, whether or not the
     * conversion succeeded; callers must check getErrorMessage.
     */
    public File convertOutput(File dmpFile) {
        registerLazily();
        // The SIM path comes from dmpFile through Util.replaceExtension with the SIM suffix, so an
        // existing file at that path may be overwritten by the native side.
        File simFile = Util.replaceExtension(dmpFile, CACheFileType.SIM.getSuffix());
        bgnlammpsodata();
        int exitCode = dmp2sim(dmpFile.getAbsolutePath(), simFile.getAbsolutePath());
        endlammpsodata();
        // Only positive codes count as errors; for example, 9 sets "DMP read error (header)",
        // while 0 or a negative code leaves errorMessage as it was.
        if (exitCode > 0) {
            errorMessage = DMPConversionStatus.getMessage(exitCode);
        }
        return simFile;
    }

    /**
     * Same flow as convertOutput but for QE output, using qe2sim and OUTConversionStatus; for
     * example, a return of 5 sets "OUT read error (each step)".
     */
    public File convertQEOutput(File outFile) {
        registerLazily();
        File simFile = Util.replaceExtension(outFile, CACheFileType.SIM.getSuffix());
        bgnqeodata();
        int exitCode = qe2sim(outFile.getAbsolutePath(), simFile.getAbsolutePath());
        endqeodata();
        if (exitCode > 0) {
            errorMessage = OUTConversionStatus.getMessage(exitCode);
        }
        return simFile;
    }

    /**
     * Returns null until some call fails; it is not cleared between calls.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Native.register binds the native methods of the calling class to the bdl2ldt library, so
     * every public entry point calls this before any native method.
     */
    private void registerLazily() {
        if (!libraryRegistered) {
            // If the library cannot be loaded, this throws before libraryRegistered is set, so the
            // next call tries again.
            Native.register("bdl2ldt");
            libraryRegistered = true;
        }
    }
    
    /**
     * Shared by the full and minimize builders to fill the general run block from
     * LAMMPSConditions.
     */
    private CondGenBase getCondGenBase (LAMMPSConditions cond) {
        CondGenBase base = new CondGenBase();
        // The unit system is always sent as REAL, whatever the conditions hold.
        base.nUnit = LAMMPSConditions.UnitType.REAL.ordinal();
        base.nEnsamble = cond.getEnsamble().getCode();
        base.nLenOfRun = cond.getLengthOfRun();
        base.nInterval = cond.getStepIntervalForOutput();
        base.dTimeStep = cond.getTimeStep();
        // Boundary index 0, 1 and 2 are X, Y and Z, each with a lower and an upper boundary sent
        // as enum ordinals.
        base.nPerioXL = cond.getLowerBoundaryCondition(0).ordinal();
        base.nPerioXU = cond.getUpperBoundaryCondition(0).ordinal();
        base.nPerioYL = cond.getLowerBoundaryCondition(1).ordinal();
        base.nPerioYU = cond.getUpperBoundaryCondition(1).ordinal();
        base.nPerioZL = cond.getLowerBoundaryCondition(2).ordinal();
        base.nPerioZU = cond.getUpperBoundaryCondition(2).ordinal();
        return base;
    }
    
    /**
     * Fills the integrator, random-seed and atom-sorting block shared by both condition-driven
     * builders.
     */
    private CondEtc getCondEtc (LAMMPSConditions cond) {
        CondEtc etc = new CondEtc();
        etc.nIntgType = cond.getIntegrator().getCode();
        // The flag is inverted from the boolean: a fixed seed sends 0, a non-fixed seed sends 1.
        etc.iRnsType = cond.isFixedRandomNumberSeed() ? 0 : 1;
        etc.iRnsValue = cond.getRandomNumberSeed();
        etc.iSpaIntv = cond.getAtomSortingStepInterval();
        etc.dSpaCutoff = cond.getAtomSortingCutoffRadius();
        return etc;
    }

    /**
     * JNA Structure for start, end and damp temperatures; like the others here it is a non-static
     * inner class, so each instance is tied to a bridge instance.
     */
    public class CondGenTemp extends Structure {
        public double dTempS;
        public double dTempE;
        public double dTempD;
        
        /**
         * JNA lays out native memory in exactly this order, so it must match the native struct.
         * Renaming a field without updating this list breaks the mapping.
         */
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "dTempS", "dTempE", "dTempD"
            );
        }
    }
    
    /**
     * One int type code followed by 21 doubles: scalar pressure then six stress components, each
     * with start, end and damp values.
     */
    public class CondGenPress extends Structure {
        public int nPresType;
        public double dPresS;
        public double dPresE;
        public double dPresD;
        public double dStrsXS;
        public double dStrsXE;
        public double dStrsXD;
        public double dStrsYS;
        public double dStrsYE;
        public double dStrsYD;
        public double dStrsZS;
        public double dStrsZE;
        public double dStrsZD;
        public double dStrsXYS;
        public double dStrsXYE;
        public double dStrsXYD;
        public double dStrsXZS;
        public double dStrsXZE;
        public double dStrsXZD;
        public double dStrsYZS;
        public double dStrsYZE;
        public double dStrsYZD;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "nPresType", "dPresS", "dPresE", "dPresD", "dStrsXS", "dStrsXE", "dStrsXD",
                    "dStrsYS", "dStrsYE", "dStrsYD", "dStrsZS", "dStrsZE", "dStrsZD",
                    "dStrsXYS", "dStrsXYE", "dStrsXYD", "dStrsXZS", "dStrsXZE", "dStrsXZD",
                    "dStrsYZS", "dStrsYZE", "dStrsYZD"
            );
        }
    }

    /**
     * General run settings: units, ensemble, run length, output interval, time step and per-axis
     * lower/upper boundary codes.
     */
    public class CondGenBase extends Structure {
        public int nUnit;
        public int nEnsamble;
        public int nLenOfRun;
        public int nInterval;
        public double dTimeStep;
        public int nPerioXL;
        public int nPerioXU;
        public int nPerioYL;
        public int nPerioYU;
        public int nPerioZL;
        public int nPerioZU;
        
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "nUnit", "nEnsamble", "nLenOfRun", "nInterval", "dTimeStep",
                    "nPerioXL", "nPerioXU", "nPerioYL", "nPerioYU", "nPerioZL", "nPerioZU"
            );
        }
    }

    /**
     * Cell settings: type, interval and remap, then for each of the six components a style
     * ordinal, engineering and true strain rates, and oscillation amplitude and period.
     */
    public class CondGenCell extends Structure {
        public int nCellType;
        public int nCellIntv;
        public int nRemap;
        public int nCellStyleX;
        public double dErateX;
        public double dTrateX;
        public double dWglAmpX;
        public double dWglPerioX;
        public int nCellStyleY;
        public double dErateY;
        public double dTrateY;
        public double dWglAmpY;
        public double dWglPerioY;
        public int nCellStyleZ;
        public double dErateZ;
        public double dTrateZ;
        public double dWglAmpZ;
        public double dWglPerioZ;
        public int nCellStyleXY;
        public double dErateXY;
        public double dTrateXY;
        public double dWglAmpXY;
        public double dWglPerioXY;
        public int nCellStyleXZ;
        public double dErateXZ;
        public double dTrateXZ;
        public double dWglAmpXZ;
        public double dWglPerioXZ;
        public int nCellStyleYZ;
        public double dErateYZ;
        public double dTrateYZ;
        public double dWglAmpYZ;
        public double dWglPerioYZ;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "nCellType", "nCellIntv", "nRemap",
                    "nCellStyleX", "dErateX", "dTrateX", "dWglAmpX", "dWglPerioX",
                    "nCellStyleY", "dErateY", "dTrateY", "dWglAmpY", "dWglPerioY",
                    "nCellStyleZ", "dErateZ", "dTrateZ", "dWglAmpZ", "dWglPerioZ",
                    "nCellStyleXY", "dErateXY", "dTrateXY", "dWglAmpXY", "dWglPerioXY",
                    "nCellStyleXZ", "dErateXZ", "dTrateXZ", "dWglAmpXZ", "dWglPerioXZ",
                    "nCellStyleYZ", "dErateYZ", "dTrateYZ", "dWglAmpYZ", "dWglPerioYZ"
            );
        }
    }
    
    /**
     * Electrostatic field components, then gravity magnitude and direction vector.
     */
    public class CondExtF extends Structure {
        public double dElesX;
        public double dElesY;
        public double dElesZ;
        public double dGravMag;
        public double dGravDirX;
        public double dGravDirY;
        public double dGravDirZ;
        
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "dElesX", "dElesY", "dElesZ", "dGravMag", "dGravDirX", "dGravDirY", "dGravDirZ"
            );
        }
    }
    
    /**
     * Integrator code, seed mode and value, and atom-sorting interval and cutoff.
     */
    public class CondEtc extends Structure {
        public int nIntgType;
        public int iRnsType;
        public int iRnsValue;
        public int iSpaIntv;
        public double dSpaCutoff;
        
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "nIntgType", "iRnsType", "iRnsValue", "iSpaIntv", "dSpaCutoff"
            );
        }
    }
    
    /**
     * rRESPA settings: level count, iterations between levels, and a level number for each force
     * category from getLevel.
     */
    public class CondRespa extends Structure {
        public int iLevelNum;
        /**
         * An array field is laid out inline, so its length at layout time decides the native size
         * of this part of the struct.
         */
        public int[] sznIterNum;
        public int nLevelB;
        public int nLevelA;
        public int nLevelD;
        public int nLevelI;
        public int nLevelP;
        public int nLevelK;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "iLevelNum", "sznIterNum", "nLevelB", "nLevelA", "nLevelD", "nLevelI", "nLevelP", "nLevelK"
            );
        }
    }
    
    /**
     * Minimizer stopping criteria and method: energy and force tolerances, iteration and
     * evaluation limits, style code, max displacement and line-search code.
     */
    public class CondMinBase extends Structure {
        public double dEtol;
        public double dFtol;
        public int nMaxIter;
        public int nMaxEval;
        public int nMinStyle;
        public double dDmax;
        public int nLine;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "dEtol", "dFtol", "nMaxIter", "nMaxEval", "nMinStyle", "dDmax", "nLine"
            );
        }
    }
    
    /**
     * Box-relaxation settings for minimization: pressure type and target, six flag/value stress
     * pairs, then volume limit, reset count and dilate code.
     */
    public class CondMinPres extends Structure {
        public int nMinPresType;
        public double dMinPres;
        public int nMinStrsX;
        public double dMinStrsX;
        public int nMinStrsY;
        public double dMinStrsY;
        public int nMinStrsZ;
        public double dMinStrsZ;
        public int nMinStrsXY;
        public double dMinStrsXY;
        public int nMinStrsYZ;
        public double dMinStrsYZ;
        public int nMinStrsXZ;
        public double dMinStrsXZ;
        public double dMinVmax;
        public int nMinNreset;
        public int nMinDilate;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList(
                    "nMinPresType", "dMinPres",
                    "nMinStrsX", "dMinStrsX", "nMinStrsY", "dMinStrsY", "nMinStrsZ", "dMinStrsZ",
                    "nMinStrsXY", "dMinStrsXY", "nMinStrsYZ", "dMinStrsYZ", "nMinStrsXZ", "dMinStrsXZ",
                    "dMinVmax", "nMinNreset", "nMinDilate"
            );
        }
    }
    
    // test driver: converts a QE output file into a SIM file
    public static void main(String[] argv) {
        // Exit code 1 means a missing argument and 2 a missing file; after a conversion the
        // process ends normally even when conversion fails, with the message on standard error.
        if (argv == null || argv.length < 1) {
            System.err.println("Usage: java com.dalvefen.dataio.bdl2ldt.LAMMPSDLLBridge path_to.md.out");
            System.exit(1);
        }
        File input = new File(argv[0]);
        if (!input.exists()) {
            System.err.println(argv[0] + " does not exist");
            System.exit(2);
        }
        // A fresh bridge has no earlier error, so a non-null message after this one conversion
        // comes from qe2sim.
        LAMMPSDLLBridge converter = new LAMMPSDLLBridge();
        File simFile =  converter.convertQEOutput(input);
        String errorMessage = converter.getErrorMessage();
        if (errorMessage != null) {
            System.err.println("Conversion error: " + errorMessage);
        } else {
            System.out.println("Input converted successfully into " + simFile.getAbsolutePath());
        }
    }

}

/*
 * Converts molecular-dynamics output into a binary trajectory file whose records are each framed
 * by their byte count. It reads a LAMMPS run (a .lin script, .lme molecule table, .log thermo
 * table and .dmp dump sharing one base name), a VASP trajectory with its POSCAR, or QE output.
 * Each reader fills the shared public fields: the kind tables (kmol, numatm, chamol...), the
 * per-frame monitor arrays dmon, dden and dthe, the cells h0 and hMatrix, and the coordinate
 * arrays x to pot. writeHeader and writeStep then serialise those fields. A header pass must size
 * the arrays and set nstep before writeHeader; after that, each frame is read into the shared
 * arrays and appended by writeStep before the next read overwrites them. Positions are kept as the
 * read cell coordinates minus 0.5, and cell matrices hold the cell vectors as columns.
 */
package com.dalvefen.dataio.bdl2ldt;

import com.scigress.KnownProcedures;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.LAMMPSConditions;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MDBoxTools;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.chemicalsample.qe.QEBravaisLattice;
import com.scigress.install.VersionNumber;
import com.scigress.math.Calc;
import com.scigress.math.Vertex3D;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Readers and writers exchange data through the fields below rather than through return values;
 * the only exception is readLammpsLin, which returns the unit converter used by the later LAMMPS
 * readers.
 */
public class MasDbSim extends SimDbMolCrystal{
    private static final Logger log = LogManager.getLogger(MasDbSim.class);

    /**
     * Values that identify the kind of trajectory file; writeHeader stores the value of
     * magicNumber as the first header record, and writeStep uses it to decide the layout of each
     * frame.
     */
    private enum MagicNo{
        /** old file */
        MAGIC_OLD(-844058185),
        /** former standard file */
        MAGIC_V1(-844057673),
        /** BK adsorption */
        MAGIC_V2(-844057672),
        /** SP adsorption */
        MAGIC_V2SP(-844057671),
        /** BK adsorption */
        MAGIC_V4(-844057670),     /* Version 4 */
        /** SP adsorption */
        MAGIC_V4SP(-844057669),   /* Version 4 */
        /** experiment fitting file, BK adsorption */
        MAGIC_EXP_BK(-844058446),
        /** experiment fitting file, SP adsorption */
        MAGIC_EXP_SP(-844057935),
        /** Ultra-light expn file */
        MAGIC_EXP_UL(-844057674),
        /** experiment fitting file, BK adsorption V4 */
        MAGIC_EXP_V4(-844057666),
        /** experiment fitting file, SP adsorption V4 */
        MAGIC_EXP_V4SP(-844057665),
        /** simulation, single-component */
        MAGIC_SIM_SP(-844057934),
        /** simulation, BK */
        MAGIC_SIM_V4(-844057668),
        /** simulation, single-component */
        MAGIC_SIM_V4SP(-844057667);

        /**
         * Raw int stored in the file; forValue compares against it.
         */
        private int value;

        private MagicNo(int no) {
            value = no;
        }

        /**
         * Scans the constants in declaration order and returns the first one whose value equals
         * currValue, or null when none does, so callers must handle an unknown file type.
         */
        public static MagicNo forValue(int currValue) {
            for (MagicNo currType : values()) {
                if (currType.value == currValue) {
                    return currType;
                } // fi
            } // for
            return null;
        } // forValue
    }

    /**
     * True only for MAGIC_SIM_V4 and MAGIC_SIM_V4SP; every other constant, and null, gives false.
     */
    public static boolean isSimV4OrAfter(MagicNo magic) {
        return MagicNo.MAGIC_SIM_V4 == magic || MagicNo.MAGIC_SIM_V4SP == magic;
    }

    /**
     * True for the two single-component simulation values; writeStep uses this to add the natom
     * and per-kind molecule-count records to each frame.
     */
    public static boolean isSimSp(MagicNo magic) {
        return MagicNo.MAGIC_SIM_SP == magic || MagicNo.MAGIC_SIM_V4SP == magic;
    }

    /**
     * The bulk (non-single-component) simulation value, which is also the default of magicNumber.
     */
    public static MagicNo getSimMagicNo4Bk() {
        return MagicNo.MAGIC_SIM_V4;
    }


    /////////////////////////
    // files format read
    public enum READ_LAMMPS{
        NO_ERROR,
        LIN_READ_ERROR,
        LME_READ_ERROR,
        LOG_READ_ERROR,
        DMP_READ_ERROR
    }

    /**
     * Bulk or single-component run; the constructor starts with BK.
     */
    public enum SIM_TYPE {BK, SP};

    // Terms of description for the system
    public enum DMON{T, P, V, U, H, S, a, b, c, A, B, G,
                        KE, PE, ET, PX, PY, PZ, PXY, PYZ, PZX}
    /**
     * DMON ordinals index the rows of dmon, and writeStep writes rows 0 to nummon-1 in this order.
     * The 21 constants match the nummon value that the LAMMPS, VASP and QE readers set.
     */
    private static final int DMON_COUNT = DMON.values().length;
    /**
     * Six rows of dthe. writeStep writes exactly six of them per frame when numthe is positive,
     * and the LAMMPS log reader fills them all with zero.
     */
    private enum DTHE{ECX, ECY, ECZ, HFX, HFY, HFZ};
    /** Number of THE components */
    private static final int DTHE_COUNT = DTHE.values().length;

    /**
     * Matches the program start line of QE output and captures the digits and dots after 'v.';
     * letters that follow the number are not captured.
     */
    private static final Pattern QE_VERSION_PATTERN = Pattern.compile("^\\s*Program\\s+[A-Za-z]+\\s+v\\.([\\d\\.]+)[A-Za-z]*\\s+starts.*");
    /**
     * Captures the alat value in the header of a CELL_PARAMETERS block; getCellParametersCell
     * converts it from atomic units with CONST_AU2A.
     */
    private static final Pattern QE_CELL_PARAMS_PATTERN = Pattern.compile("^CELL_PARAMETERS\\s+\\(alat=\\s+([\\d\\.]+)\\).*");
    /**
     * A plain number with an optional minus sign; the characters are not checked further, so
     * '1.2.3' also matches.
     */
    private static final String NUMBER = "-?[\\d\\.]+";
    /**
     * Also accepts '*' so that a field printed as asterisks still matches; readQEStep stores
     * temperature 0 in that case.
     */
    private static final String NUMBER_OR_OUT_OF_RANGE = "-?[\\d\\.*]+";
    // Ekin = -4.0411 Ry T =  2725.83 K Etot =  -1.5110 (a.u.)
    private static final Pattern QE_VC_MD_ENERGY_PATTERN = Pattern.compile("^\\s*Ekin\\s+=\\s+(" +
            NUMBER + ")\\s+" + "Ry\\s+T\\s+=\\s+(" + NUMBER_OR_OUT_OF_RANGE + ")\\s+K\\s+Etot\\s+=\\s+(" +
            NUMBER + ")$");

    /**
     * SIM regroups QE atoms by species through iattr so that their order matches the kind blocks
     * of the header; MAP keeps the atom order of the output.
     */
    public enum TargetFormat {
        SIM, MAP
    }

    /** atomic unit to Angstrom */
    private static final double CONST_AU2A = 0.529177;

    /**
     * Set by readQEHead from the program line and passed to MDBoxTools.getMDBox each time a cell
     * is built.
     */
    private VersionNumber qeVersion;
    /**
     * Read by getLattice only for variable-cell runs or when readQEHead has no source sample;
     * readQEStep passes it on when it builds the cell of each variable-cell frame.
     */
    private QEBravaisLattice qeBravaisLattice;

    /**
     * Trajectory set owned by this instance; copyInto gives a clone a separate object obtained
     * from dbTrajSet.clone().
     */
    public DbTrajectorySet dbTrajSet;


    public SIM_TYPE simType;
    public int headSize;
    public int tailSize;
    public int blkSize;
    /**
     * Number of frames that the converters read and write. Readers set it before the frame loop;
     * after a LAMMPS minimisation script it is -1 until the log supplies the count.
     */
    public int nstep;
    /* ---------  sim file data include from here --------- */
    /*  --- head block --- */
    private MagicNo magicNumber = MagicNo.MAGIC_SIM_V4;
    /**
     * Set from the base file name; writeHeader writes the output file's own name instead, padded
     * to 256 bytes.
     */
    public String fname; // char[255]
    public String fileInfo; //char[38]
    public String comment; //char[80]
    /**
     * Total number of MD steps, e.g. the value of the LAMMPS run command.
     */
    public int ntstep;
    public int minit;
    public int mfinl;
    /**
     * Steps between stored frames; with minit it is taken from the thermo interval for LAMMPS and
     * is 1 for VASP and QE.
     */
    public int mintv;
    public float dt;
    public int iensem;
    public int itemp;
    /**
     * Written as-is in the run-settings record; none of the readers shown sets it.
     */
    public int ipres = 0;
    public float rcut;
    /**
     * Total atom count of the initial configuration, i.e. the sum over kinds of nummol0 times
     * numatm; it sizes x0, y0 and z0.
     */
    public int natom0;
    // arrays for adsorption
    public int kmol;
    /**
     * Number of dmon rows written per frame; the constructor uses 6 and the readers switch it to
     * 21.
     */
    public int nummon;
    /**
     * 0 or 6; when positive, writeStep adds the six-value dthe record to each frame.
     */
    public int numthe;
    /**
     * Header size slot; the readers set it to 0.
     */
    public int numrsv;
    /**
     * Block count stored in the header; the readers set it to 3.
     */
    public int numblk;
    /**
     * One name per kind, at most 16 characters, which is the header field width; updateChamol
     * strips blanks and makes the names distinct.
     */
    public String[] chamol; // char[16][]
    /**
     * Per-kind flag; writeHeader resets it to zeros before writing.
     */
    public int[] idynam;
    /**
     * Molecules per kind in the initial configuration; for VASP and QE each species is one
     * molecule.
     */
    public int[] nummol0;
    /**
     * Atoms in one molecule of each kind, which is also the length of that kind's per-atom arrays.
     */
    public int[] numatm;
    /**
     * Bonds in one molecule of each kind; 0 means icb, jcb and bondType are null for that kind.
     */
    public int[] numbon;
    /**
     * Number of atom types declared by each kind; readLammpsLme adds up these counts to offset
     * later kinds' type numbers.
     */
    public int[] kindat;
    /**
     * Type number of each atom of each kind, offset so that numbers stay distinct across kinds.
     */
    public int[][] kinatm;
    /**
     * Four-character atom names, written as 4-byte fields.
     */
    public String[][] chatom; // char[4][][] TDesigne -> String
    public float[][] cmass;
    public float[][] charge;
    /**
     * Mass summed over one molecule for LAMMPS, and mass times atom count for VASP and QE, where
     * nummol is 1; either way tmass times nummol is the total mass of the kind used by
     * calcDensity.
     */
    public float[] tmass;
    // nbon lines
    public int[][] icb;
    /**
     * Second atom index of each bond, paired with icb at the same position.
     */
    public int[][] jcb;
    /**
     * Bond type names, written as 4-byte fields.
     */
    public String[][] bondType; // char[4][][]
    // the initial configulation
    public float[] x0;
    public float[] y0;
    public float[] z0;
    // the initial hmatrix
    public float[][] h0;
    /* data for adsorption */
    public float[][] dmon;
    /** density */
    public float[] dden;
    /* data rescue */
    private float[][] dthe;
    /* last hmatrix for the future */
    public float[][] hMatrix;
    /** current histories */
    public float[] x, y, z;
    /**
     * Velocities: cell-coordinate displacement per input timestep for LAMMPS dumps, per frame for
     * VASP, and per dt for QE.
     */
    public float[] vx, vy, vz;
    /**
     * Per-atom energy; writeStep divides it by 1.0e7 when writing.
     */
    public float[] pot;

    /* data for experiment conditions */
    public int[] iattr;
    /* sorted data for experiment conditions */
    public double[] extfx, extfy, extfz;
    /* Conveyor data for computing experiment curves */
    public double[] convx, convy, convz;
    /* derived variables */
    // Total number of atoms = sum(i=0, kmol-1) nummol[i]*numatm[i]
    public int natom;
    // Atom seq number (TDesigne -> not used!)
    public int numatml;
    /* temp data for str, dmon and ben records in */
    // Name of molecule data, i.e. labels of data structures
    public String[] chatml;
    // Atom type characters
    public char[] tpatml;
    //Atom type in system in relation to those in the force field
    public int[] idatml;
    /**
     * None of the methods shown reads or writes these per-atom index arrays.
     */
    public int[] idatom;
    public int[] curIdatml;
    public int[] curIdmol;
    public int[] curTrajIdatml;
    //Atom name
    public String[][] chaatm; // char[4][][]
    //Number of molecules
    public int[] nummol;
    //Auxiliary coordinates, velocities and forces
    public float[] xdata;


    // Experimental defaults   BodyVGEX body vgex4;
    public double vvmin, vvmax, tmin, tmax, emin, emax, pmin, pmax;


    /** extracted unit cell, might be null */
    public MDBox extractedBox;


    //конструктор
    public MasDbSim() {
        // Defaults used until a reader supplies the run settings.
        itemp = 0;
        iensem = 0;
        rcut = 0.0f;
        // from file content and paging
        simType = SIM_TYPE.BK;
        headSize = 0;
        tailSize = 0;
        // Placeholder frame count; every reader replaces it before the frame loop runs.
        nstep=2;
        kmol = 0;
        natom = 0;
        natom0 = 0;
        // Six monitor rows until a reader sets 21.
        nummon = 6;
        numthe = 0;
        numrsv = 0;
        numblk = 0;
        // tmp receives the inherited crystal cell, so hMatrix and h0 start from that cell rather
        // than from a zero matrix, narrowed to float element by element.
        double[][] tmp = new double[3][3];
        hMatrix = new float[3][3];
        h0 = new float[3][3];
        // init hMatrix
        getCrystalCell().getHmatrix(tmp);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                hMatrix[i][j] = h0[i][j] = (float) tmp[i][j];
            }
        }
        numatml = 0;

        // Each instance starts with its own empty trajectory set.
        dbTrajSet =new DbTrajectorySet();
    }

    /**
     * Builds a fresh instance with constructor defaults, then lets copyInto transfer state, so
     * subclasses that override copyInto extend what is copied.
     */
    @Override
    public MasDbSim clone() {
        MasDbSim newCrystal = new MasDbSim();
        copyInto(newCrystal);
        return newCrystal;
    }

    /**
     * Adds the trajectory set to the state copied by the superclass; the copy gets
     * dbTrajSet.clone() rather than the same reference.
     */
    protected void copyInto(MasDbSim newCrystal) {
        super.copyInto(newCrystal);
        newCrystal.dbTrajSet = dbTrajSet.clone();
    }

    /**
     * Creates or truncates simFile and writes the header records in this order: magic, title, info
     * tag, comment, step counters, run settings, counts, kind table, atom table, bond table (only
     * when bonds exist), initial positions and initial cell. Each record is an int byte count, the
     * payload, and the same count again, all big-endian as DataOutputStream writes them. It must
     * run before writeStep, which appends. It overwrites fileInfo, comment and idynam. An open
     * failure maps to SIM_OPEN_ERROR; other I/O errors, including an over-long name from getBytes,
     * map to SIM_WRITE_ERROR_HEADER.
     */
    public void writeHeader(File simFile) throws FileStreamException {
        DataOutputStream in = null;
        try {
            in = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(simFile)));
            // Record framing: the 4-byte magic takes 12 bytes in the file, namely 4, the value, 4.
            int h_size=4;
            // 4:H
            in.writeInt(h_size);
            in.writeInt(magicNumber.value);
            in.writeInt(h_size);
            // 256:H fname[255]
            h_size=256;
            String fileName = simFile.getName();
            // Drops the last four characters, which removes a dot and a three-letter extension:
            // 'run.sim' becomes 'run'.
            String fileTitle = fileName.substring(0, fileName.length() - 4);
            // Arrays.copyOf truncates or zero-pads the platform-charset bytes to exactly 256, so
            // the payload always matches the count written around it.
            byte[] fnameBytes = Arrays.copyOf(fileTitle.getBytes(), h_size);
            in.writeInt(h_size);
            in.write(fnameBytes);
            in.writeInt(h_size);
            //46:H fileInfo[38]
            h_size=46;
            Calendar currTime = new GregorianCalendar();
            int year = currTime.get(Calendar.YEAR);
            int month = currTime.get(Calendar.MONTH)+1;
            int day = currTime.get(Calendar.DAY_OF_MONTH);
            // The current date as yyyyMMdd written twice (16 digits), followed by a fixed tag; the
            // text is then zero-padded to 46 bytes.
            fileInfo =  String.format("%04d%02d%02d%04d%02d%02dSCIGRESS ME", year, month, day, year, month, day);
            byte[] finfoBytes = Arrays.copyOf(fileInfo.getBytes(), h_size);
            in.writeInt(h_size);
            in.write(finfoBytes);
            in.writeInt(h_size);
            //80:H comment[80]
            h_size=80;
            in.writeInt(h_size);
            // A fixed comment text is written whatever reader filled the other fields, then
            // zero-padded to 80 bytes.
            comment = "Converted from LAMMPS output data";
            byte[] commentBytes = Arrays.copyOf(comment.getBytes(), h_size);
            in.write(commentBytes);
            in.writeInt(h_size);
            //20:H ntstep, minit, mfinl, mintv
            h_size=20;
            in.writeInt(h_size);
            // A zero int comes first, so the record holds five ints, or 20 bytes, in front of the
            // four step counters.
            int idummy=0;//diff
            in.writeInt(idummy);
            in.writeInt(ntstep);
            in.writeInt(minit);
            in.writeInt(mfinl);
            in.writeInt(mintv);
            in.writeInt(h_size);
            // 24:H dt, iensem, itemp, ipres, rcut
            h_size=24;
            in.writeInt(h_size);
            in.writeFloat(dt);
            // A zero int follows dt; with iensem, itemp, ipres and rcut the record is 6 x 4 = 24
            // bytes.
            idummy=0;//diff
            in.writeInt(idummy);
            in.writeInt(iensem);
            in.writeInt(itemp);
            in.writeInt(ipres);
            in.writeFloat(rcut);
            in.writeInt(h_size);
            // 6x4:H (sums) natom0, kmol, nummon, numthe, num6, numblk
            h_size=24;//6x4
            // Six ints: natom0, kmol, nummon, numthe, a zero in the fifth slot, then numblk.
            in.writeInt(h_size);
            in.writeInt(natom0);
            in.writeInt(kmol);
            in.writeInt(nummon);
            in.writeInt(numthe);
            idummy=0;//diff
            in.writeInt(idummy);
            in.writeInt(numblk);
            in.writeInt(h_size);
            /* ---------  AdsElement block --------- */
            // 36xkmol:H chamol[16], idynam, nummol0,numatm,numbon,kindat
            if (kmol > 0) {
                // Per kind: a 16-byte name plus five ints, which is 36 bytes. The payload is
                // grouped by field (all names, then all idynam values, and so on), not kind by
                // kind.
                h_size=36*kmol;
                in.writeInt(h_size);
                for(int i=0;i<kmol;i++) {
                    // getBytes throws IOException for a name longer than 16, so a name has to fit
                    // the field before this point.
                    in.write(getBytes(chamol[i],16));
                }
                // idynam is replaced by zeros here, whatever a reader stored in it.
                idynam = new int[kmol];
                for(int i=0;i<kmol;i++) idynam[i]=0;
                for(int i=0;i<kmol;i++) in.writeInt(idynam[i]);
                for(int i=0;i<kmol;i++) in.writeInt(nummol0[i]);
                for(int i=0;i<kmol;i++) in.writeInt(numatm[i]);
                for(int i=0;i<kmol;i++) in.writeInt(numbon[i]);
                for(int i=0;i<kmol;i++) in.writeInt(kindat[i]);
                in.writeInt(h_size);
            }
            // Counts are taken per kind, not per molecule: numatm and numbon describe one
            // molecule, so nummol does not enter the table sizes.
            int totalAtomCnt=0;
            int totalBondCnt=0;
            for(int i=0;i<kmol;i++) {
                totalAtomCnt+=numatm[i];
                totalBondCnt+=numbon[i];
            }
            // 16*totalAtomCnt:H kinatm, chatom, cmass, charge
            if (totalAtomCnt <= 0) {
                if (null != in) {
                    in.close();
                }
                throw new FileStreamException(FileStreamException.ExceptionType.WRITE_ERROR);
            }
            // Type, name, mass and charge take 4 bytes each, so 16 bytes per atom, written as four
            // field blocks that run over all kinds.
            h_size=16*totalAtomCnt;
            in.writeInt(h_size);
            for(int i=0;i<kmol;i++) {
                if (numatm[i]>0) {
                    for(int j=0;j<numatm[i];j++) in.writeInt(kinatm[i][j]);
                }
            }
            for(int i=0;i<kmol;i++) {
                // getBytes keeps one byte per character and zero-pads to 4; a longer name throws
                // IOException, which lands in the SIM_WRITE_ERROR_HEADER branch.
                for(int j=0;j<numatm[i];j++) in.write(getBytes(chatom[i][j],4));//non unicode
            }
            for(int i=0;i<kmol;i++) {
                if (numatm[i]>0) {
                    for(int j=0;j<numatm[i];j++) in.writeFloat(cmass[i][j]);
                }
            }
            for(int i=0;i<kmol;i++) {
                if (numatm[i]>0) {
                    for(int j=0;j<numatm[i];j++) in.writeFloat(charge[i][j]);
                }
            }
            in.writeInt(h_size);
            // 4x3xtotalBondCnt:H icb, jcb, bondType
            if (totalBondCnt>0) {
                // Two 4-byte indices plus a 4-byte type name give 12 bytes per bond.
                h_size=12*totalBondCnt;
                in.writeInt(h_size);
                for(int i=0;i<kmol;i++) {
                    if (numbon[i]>0) {
                        for(int j=0;j<numbon[i];j++) in.writeInt(icb[i][j]);
                    }
                }
                for(int i=0;i<kmol;i++) {
                    if (numbon[i]>0) {
                        for(int j=0;j<numbon[i];j++) in.writeInt(jcb[i][j]);
                    }
                }
                for(int i=0;i<kmol;i++) {
                    for(int j=0;j<numbon[i];j++) {
                        // Unlike atom names, bond types go through Arrays.copyOf, which truncates
                        // or zero-pads to 4 bytes and never throws.
                        byte[] molName = Arrays.copyOf(bondType[i][j].getBytes(), 4);
                        in.write(molName);
                    }
                }
                in.writeInt(h_size);
            }
            // 12*natom0:H x0, y0, z0
            h_size = 12*natom0;
            // Three blocks of natom0 floats, all x0 then all y0 then all z0, so 12 bytes per atom.
            in.writeInt(h_size);
            for(int i=0;i<natom0;i++) in.writeFloat(x0[i]);
            for(int i=0;i<natom0;i++) in.writeFloat(y0[i]);
            for(int i=0;i<natom0;i++) in.writeFloat(z0[i]);
            in.writeInt(h_size);
            // 36:H h0[3][3]
            h_size=36;
            in.writeInt(h_size);
            // The outer loop runs over columns, so h0 is written column by column: h0[0][0],
            // h0[1][0], h0[2][0], then the next column. With the cell vectors in the columns, this
            // writes a, then b, then c.
            for(int i=0;i<3;i++) {
                for(int j=0;j<3;j++) {
                    in.writeFloat(h0[j][i]);
                }
            }
            in.writeInt(h_size);
            in.close();
        }catch (FileNotFoundException ioe) {
            // The labelled block lets an exception from close be ignored, so the open failure is
            // what the caller sees.
            if (null != in) by_try_catch: try{in.close();}catch(IOException e2) { break by_try_catch;}
            throw new FileStreamException(FileStreamException.ExceptionType.SIM_OPEN_ERROR);
        } catch (IOException ioe) {
            log.error("SIM Write Header Error", ioe);
            if (null != in) by_try_catch: try{in.close();}catch(IOException e2) { break by_try_catch;}
            throw new FileStreamException(FileStreamException.ExceptionType.SIM_WRITE_ERROR_HEADER);
        }

    }

    /**
     * Appends one frame for currentStep: monitor values, an optional dthe record, the current
     * cell, optional single-component counts, positions, velocities and per-atom energies. It
     * reads column currentStep of dmon and dthe together with the shared current arrays, so the
     * matching read call must have loaded that frame first. The file is opened in append mode and
     * closed again for every frame. Open failures map to SIM_OPEN_ERROR and other I/O errors to
     * SIM_WRITE_ERROR_STEP.
     */
    public void writeStep(File simFile, int currentStep) throws FileStreamException {
        int h_size=4;
        DataOutputStream in = null;
        try {
            in = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(simFile, true)));
            /* ---------  current conditions of the system --------- */
            // NUMMON*4:H
            float[] fdummy = new float[DMON_COUNT];
            // fdummy has DMON_COUNT slots; the loop copies the first nummon rows of column
            // currentStep into it, and only these are written.
            h_size=4*nummon;
            in.writeInt(h_size);
            for(int i=0;i<nummon;i++) {
                fdummy[i] = dmon[i][currentStep];
            }
            // pressures: atm -> GPa
            fdummy[DMON.P.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.P.ordinal()], UnitConverter.GPA);
            fdummy[DMON.PX.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.PX.ordinal()], UnitConverter.GPA);
            fdummy[DMON.PY.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.PY.ordinal()], UnitConverter.GPA);
            fdummy[DMON.PZ.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.PZ.ordinal()], UnitConverter.GPA);
            fdummy[DMON.PXY.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.PXY.ordinal()], UnitConverter.GPA);
            fdummy[DMON.PYZ.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.PYZ.ordinal()], UnitConverter.GPA);
            fdummy[DMON.PZX.ordinal()] = (float)UnitConverter.getInstance().convertValue(UnitConverter.ATM, fdummy[DMON.PZX.ordinal()], UnitConverter.GPA);
            // The energies U, H, KE, PE and ET are divided by 1.0e7 in the copy; the per-atom pot
            // values below get the same divisor.
            fdummy[DMON.U.ordinal()] /=  1.0e7f;
            fdummy[DMON.H.ordinal()] /=  1.0e7f;
            fdummy[DMON.KE.ordinal()] /=  1.0e7f;
            fdummy[DMON.PE.ordinal()] /=  1.0e7f;
            fdummy[DMON.ET.ordinal()] /=  1.0e7f;
            for(int i=0;i<nummon;i++) in.writeFloat(fdummy[i]);
            in.writeInt(h_size);
            // 6*4:H
            if (numthe>0) {
                // Six values from column currentStep of dthe, written only when numthe is
                // positive.
                h_size=24;
                in.writeInt(h_size);
                for(int i=0;i<6;i++) in.writeFloat(dthe[i][currentStep]);
                in.writeInt(h_size);
            }
            // 36:H e_cell[3][3]
            h_size=36;
            // getHmatrix returns a double copy of hMatrix, the cell of the current frame; it is
            // written column by column, like h0 in the header.
            in.writeInt(h_size);
            double[][] h = getHmatrix();
            // matrix is stored column by column
            for (int i = 0; i < 3 ; i++) {
                for (int j = 0; j < 3; j++) {
                    in.writeFloat((float)h[j][i]);
                }
            }
            in.writeInt(h_size);

            if (isSimSp(magicNumber)) {
                // single-component natom:H
                h_size=4;
                // Single-component frames carry natom and the per-kind molecule counts in front of
                // the coordinates.
                in.writeInt(h_size);
                in.writeInt(natom);
                in.writeInt(h_size);
                // nummol:H
                h_size=4*kmol;
                in.writeInt(h_size);
                for(int i=0;i<kmol;i++) in.writeInt(nummol[i]);
                in.writeInt(h_size);
            }
            // 12*natom:H x
            h_size=12*natom;
            // Positions and then velocities, each as three component blocks of natom floats, so 12
            // bytes per atom.
            in.writeInt(h_size);
            for(int i=0;i<natom;i++) in.writeFloat(x[i]);
            for(int i=0;i<natom;i++) in.writeFloat(y[i]);
            for(int i=0;i<natom;i++) in.writeFloat(z[i]);
            in.writeInt(h_size);
            h_size=12*natom;
            in.writeInt(h_size);
            for(int i=0;i<natom;i++) in.writeFloat(vx[i]);
            for(int i=0;i<natom;i++) in.writeFloat(vy[i]);
            for(int i=0;i<natom;i++) in.writeFloat(vz[i]);
            in.writeInt(h_size);
            h_size=4*natom;
            in.writeInt(h_size);
            for(int i=0;i<natom;i++) {
                float potentialE = pot[i] / 1.0e7f;
                in.writeFloat(potentialE);
            }
            in.writeInt(h_size);
            in.close();
        }catch (FileNotFoundException ioe) {
            if (null != in) by_try_catch: try{in.close();}catch(IOException e2) { break by_try_catch;}
            throw new FileStreamException(FileStreamException.ExceptionType.SIM_OPEN_ERROR);
        } catch (IOException ioe) {
            log.error("SIM Write Step Error", ioe);
            if (null != in) by_try_catch: try{in.close();}catch(IOException e2) { break by_try_catch;}
            throw new FileStreamException(FileStreamException.ExceptionType.SIM_WRITE_ERROR_STEP);
        }
    }

    /**
     * Copies hMatrix into a new double matrix, so callers can change the result without touching
     * the field.
     */
    private double[][] getHmatrix() {
        double mat[][] = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mat[i][j] = hMatrix[i][j];
            }
        }
        return mat;
    }


    /*---------------------------------------------------------------------------------
     																								READ
	-----------------------------------------------------------------------------------*/

    /* Read data from LAMMPS output file (dmp file) */
    // step=0 to (nstep-1)
    public void readStep(FileStream dmpFileStream, UnitConv converter, int step) throws FileStreamException {
        // Delegates to readLammpsDmp for one frame (step from 0 to nstep-1). Any
        // FileStreamException is logged and replaced by DMP_READ_ERROR_STEP; a frame whose section
        // lines are not found is left unread without an error.
        try{
            readLammpsDmp(dmpFileStream, converter, step);
        }catch (FileStreamException e) {
            log.error("DMP Read Step Error", e);
            throw new FileStreamException(FileStreamException.ExceptionType.DMP_READ_ERROR_STEP);
        }

    }

    /**
     * Scans the input script line by line, keeping the last value seen for each keyword, and
     * returns as soon as a complete set is known. For a dynamics run that set is units plus
     * timestep, thermo, run and a recognised fix style; for a minimisation it is units plus
     * minimize. The dynamics check comes first on each line. The returned UnitConv is the
     * converter used by every later LAMMPS reader. Reaching the end without a complete set, or any
     * read error, ends in LIN_READ_ERROR.
     */
    private UnitConv readLammpsLin(FileStream fs) throws FileStreamException{
        boolean bReadIensem=false;
        boolean bReadNtstep=false;
        boolean bReadMintv=false;
        boolean bReadDt=false;
        boolean bReadUnit=false;
        boolean bReadMin=false;
        boolean bCollectLJData=false;
        Double beadMass=null;
        Double sigma=null;
        Double epsilon=null;
        float fDt=0.0f;
        int nMintv=0;
        int nNtstep=0;
        int nIensem=0;
        UnitConv unitConv = null;
        try {
            while (fs.readLine() != null) {
                String firstWord = fs.getNextWord();
                // Blank lines and comment lines are skipped, and a first word that matches no case
                // is ignored.
                if (null == firstWord || firstWord.startsWith("#")) {
                    continue;
                }
                switch (firstWord) {
                    case "units": {
                        String strValue = fs.getNextWord();
                        if (strValue.equals("metal")) {
                            unitConv = new UnitConv(UnitConv.UL_TYPE.METAL, UnitConv.UL_TYPE.ME);
                            bReadUnit=true;
                        } else if (strValue.equals("real")) {
                            unitConv = new UnitConv(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.ME);
                            bReadUnit=true;
                        } else if (strValue.equals("lj")) {
                            // lj units start with a placeholder converter and become usable only
                            // after the three variables below have all been read; until then
                            // bReadUnit stays false, so neither return can happen.
                            unitConv = new UnitConv(UnitConv.UL_TYPE.REAL, UnitConv.UL_TYPE.ME);
                            bCollectLJData = true;
                        }
                        break;
                    }
                    case "timestep":
                        fDt = fs.getFloat();
                        bReadDt=true;
                        break;
                    case "thermo":
                        nMintv = fs.getInt();
                        bReadMintv=true;
                        break;
                    case "run":
                        nNtstep = fs.getInt();
                        bReadNtstep=true;
                        break;
                    case "minimize":
                        bReadMin = true;
                        break;
                    case "variable":
                        if (bCollectLJData){
                            String varName = fs.getNextWord();
                            // Skips the style word between the name and the value: 'variable
                            // unitsigma equal 3.4' gives sigma = 3.4.
                            fs.discardNextWord(1);
                            if(varName.equals("massbead")){
                                beadMass = fs.getDouble();
                            } else if (varName.equals("unitsigma")){
                                sigma = fs.getDouble();
                            } else if (varName.equals("unitepsilon")) {
                                epsilon = fs.getDouble();
                            }
                        }
                        break;
                    case "fix": {
                        // Skips the fix ID and the group, so for 'fix 1 all nvt ...' the word
                        // 'nvt' is compared with each Ensamble name, and the first match gives
                        // iensem its code.
                        fs.discardNextWord(2);
                        String strValue = fs.getNextWord();
                        LAMMPSConditions.Ensamble[] ensambles = LAMMPSConditions.Ensamble.values();
                        for (LAMMPSConditions.Ensamble ensemble : ensambles) {
                            if (strValue.equals(ensemble.toString())) {
                                nIensem = ensemble.getCode();
                                bReadIensem = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                // Builds the reduced-unit converter once sigma, bead mass and epsilon are all
                // known, in whatever order their lines appear.
                if (bCollectLJData && beadMass != null && sigma != null && epsilon != null){
                    unitConv = new UnitConv(sigma, beadMass, epsilon);
                    unitConv.setType(UnitConv.UL_TYPE.LJ, UnitConv.UL_TYPE.ME);
                    bCollectLJData = false;
                    bReadUnit = true;
                }

                if (bReadUnit && bReadDt && bReadMintv && bReadNtstep && bReadIensem) {
                    // dt is stored in converted time units; readLammpsDmp divides by the same time
                    // factor to get back the timestep from the script.
                    dt = fDt * (float) unitConv.getTimeFactor();
                    minit=nMintv;
                    mintv=nMintv;
                    ntstep=nNtstep;
                    iensem = nIensem;
                    // One frame per thermo interval: run 10000 with thermo 100 gives nstep = 100
                    // and mfinl = 100 x 100 = 10000. Integer division drops a partial interval, so
                    // run 1050 with thermo 100 also gives 10 frames.
                    nstep = ntstep/mintv;
                    mfinl = minit*nstep;
                    // Fixed settings shared by all LAMMPS conversions: 21 monitor rows and a
                    // six-value dthe record per frame.
                    rcut=10.0f;
                    nummon = 21;
                    numthe = 6;
                    numrsv = 0;
                    numblk = 3;
                    return unitConv;
                }

                // A minimisation has no frame count yet, so nstep, ntstep and mfinl are set to -1,
                // which makes convertDmp2Sim read the count from the log. Without a thermo line
                // every step counts as a frame (mintv = 1).
                if (bReadUnit && bReadMin){
                    dt = 1000.0f;
                    if (bReadMintv){
                        minit = nMintv;
                        mintv = nMintv;
                    } else {
                        minit = 1;
                        mintv = 1;
                    }
                    ntstep=-1;
                    iensem=1;
                    nstep=-1;
                    mfinl=-1;
                    rcut=10.0f;
                    nummon = 21;
                    numthe = 6;
                    numrsv = 0;
                    numblk = 3;
                    return unitConv;
                }
            }
            log.error("LIN does not contain all required information");
            throw new FileStreamException(FileStreamException.ExceptionType.LIN_READ_ERROR);
        } catch (FileStreamException readError) {
            log.error("LIN Read Error", readError);
            throw new FileStreamException(FileStreamException.ExceptionType.LIN_READ_ERROR);
        }

    }


    /**
     * Reads the molecule table. The first line holds the number of kinds. Each kind then has a
     * line 'name count atoms bonds types', one line per atom (name, type, mass, charge) and one
     * line per bond (type, a skipped word, two atom indices). It allocates every per-kind and
     * per-atom array, so it must run after readLammpsLin and before the log and dump readers,
     * which index into these arrays. Read errors become LME_READ_ERROR.
     */
    private void readLammpsLme(FileStream fs, UnitConv converter) throws FileStreamException{

        try {
            //first line - here, molecule types number are got
            fs.readLine();
            kmol = fs.getInt();// molecule types number

            //fill in all the arrays
            chamol=new String [kmol];
            idynam=new int [kmol];
            nummol0=new int [kmol];
            nummol=new int [kmol];
            numatm=new int [kmol];
            numbon=new int [kmol];
            kindat=new int [kmol];
            kinatm=new int [kmol][];
            chatom=new String[kmol][];
            cmass=new float[kmol][];
            charge=new float[kmol][];
            tmass=new float[kmol];
            icb=new int[kmol][];
            jcb=new int[kmol][];
            bondType=new String[kmol][];
            int nKinatmHead = 0;
            natom0 = 0;
            for (int i = 0; i < kmol; i++) {
                // lines for each molecule
                fs.readLine();
                String word = fs.getNextWord();
                nummol0[i]=fs.getInt();
                numatm[i]=fs.getInt();
                numbon[i]=fs.getInt();
                kindat[i]=fs.getInt();
                // molecule names are cut or padded to 16 chars
                if (word.length() > 16) {
                    // Names are cut to 16 characters, the width of the header name field; padding
                    // with blanks follows, and updateChamol strips it again.
                    word = word.substring(0, 16);
                }
                StringBuffer molName = new StringBuffer(word);
                if (molName.length() < 16) {
                    while (molName.length() < 16) {
                        molName.append(" ");
                    }
                }
                chamol[i] = molName.toString();
                nummol[i]=nummol0[i];
                // natom0 counts every atom of every molecule: 10 molecules of 3 atoms plus 5 of 1
                // give 35.
                natom0=natom0+nummol0[i]*numatm[i];
                kinatm[i]=new int [numatm[i]];
                chatom[i]=new String [numatm[i]];
                cmass[i]=new float[numatm[i]];
                charge[i]=new float[numatm[i]];
                tmass[i]=0;
                for (int j = 0; j < numatm[i]; j++) {
                    fs.readLine();
                    // Atom names longer than four characters are cut to fit the 4-byte name field.
                    String atomAndType = fs.getAtom();// atom name
                    if (atomAndType.length() > 4) {
                        atomAndType = atomAndType.substring(0, 4);
                    }
                    chatom[i][j] = atomAndType;
                    kinatm[i][j]=fs.getInt();// atom type (like ID in LAMMPS)
                    cmass[i][j]=fs.getFloat();
                    charge[i][j]=fs.getFloat();
                    // for multi-molecule system case, atom type number must be unique
                    kinatm[i][j] += nKinatmHead;
                    // tmass is the mass of one molecule; calcDensity multiplies it by the molecule
                    // count.
                    tmass[i]=tmass[i]+cmass[i][j];
                }
                // Kinds without bonds get null arrays; writeHeader does not touch them, since its
                // loops run numbon[i] times.
                if (numbon[i]>0){
                    icb[i]=new int[numbon[i]];
                    jcb[i]=new int[numbon[i]];
                    bondType[i]  =new String[numbon[i]];
                } else {
                    icb[i] = null;
                    jcb[i] = null;
                    bondType[i] = null;
                }
                for (int j = 0; j < numbon[i]; j++) {
                    fs.readLine();
                    bondType[i][j]=fs.getBond();// bond type
                    fs.discardNextWord();
                    icb[i][j]=fs.getInt();
                    jcb[i][j]=fs.getInt();
                }
                // nKinatmHead is the sum of kindat over the earlier kinds, so when kind 0 declares
                // 2 types, type 1 of kind 1 becomes 3.
                nKinatmHead+=kindat[i];
            }
            // Molecules are neither added nor removed, so the current atom count starts equal to
            // the initial one, and both sets of coordinate arrays have the same length.
            natom = natom0;
            updateChamol();
            // arrays allocation
            x0=new float [natom0];
            y0=new float [natom0];
            z0=new float [natom0];
            x=new float [natom];
            y=new float [natom];
            z=new float [natom];
            vx = new float[natom];
            vy = new float[natom];
            vz = new float[natom];
            pot = new float[natom];

        }catch (FileStreamException readError) {
            log.error("LME Read Error", readError);
            throw new FileStreamException( FileStreamException.ExceptionType.LME_READ_ERROR);
        }
    }

    /**
     * Used only for minimisations. It finds the 'Loop time of' summary line and takes the word
     * before 'steps' as the number of steps run. For a line such as 'Loop time of 1.5 on 4 procs
     * for 250 steps with 64 atoms', nine words are read up to '250', 'steps' follows, and 250 is
     * used. The search gives up after 20 more words, and a count of zero or below is a
     * LOG_READ_ERROR.
     */
    private void readLammpsLog4Nstep(FileStream fs, UnitConv converter) throws FileStreamException{
        try{
            if(!findInFile(fs, "Loop time of"))
                throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);
            String previousWord=null;
            for (int i=0; i<9;i++){
                previousWord = fs.getNextWord();
            }
            int nNtstep=-1;
            for (int i=0;i<20;i++){
                String currentWord = fs.getNextWord();
                if ("steps".equals(currentWord)){
                    nNtstep = Integer.parseInt(previousWord);
                    break;
                }
                else
                    previousWord = currentWord;
            }
            // With mintv = 1 (no thermo line) every step is a frame, giving N frames. Otherwise
            // the run is reduced to one frame whose interval is the whole run.
            if (nNtstep>0) {
                if (mintv == 1) {
                    mfinl = nNtstep;
                    nstep = nNtstep;
                    ntstep = nNtstep;
                } else {
                    mfinl = nNtstep;
                    mintv = nNtstep;
                    ntstep = nNtstep;
                    nstep = 1;
                }

            }
            else
                throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);
        } catch (FileStreamException readError) {
            log.error("LOG Read Error", readError);
            throw new FileStreamException(FileStreamException.ExceptionType.LOG_READ_ERROR);
        }

    }

    /**
     * Finds the header of the thermo table, which starts with 'Step ', maps its column names to
     * keys, then reads nstep rows into dmon using the UnitConv factors and zeroes dthe. It
     * allocates dmon, dden and dthe, so it must run before readLammpsDmp writes cell constants and
     * densities into them. Each row is read as one float per recorded column; the Step and CPU
     * columns get null keys, so their values are read and dropped.
     */
    private void readLammpsLog(FileStream fs, UnitConv converter) throws FileStreamException{
        try{
            if(!findInFile(fs, "Step "))
                throw new FileStreamException(FileStreamException.ExceptionType.READ_ERROR);

            // Список известных ключей, которые могут быть найдены в заголовке таблицы печати результатов,
            // сгенерированной LAMMPS. Если будет найден какой-то ключ, который не будет найден здесь, то
            // он будет обладать наименованием, определяемым как Ud1, Ud2, Ud3.. и тд
            String[] keys = {"Temp", "Press", "Volume", "TotEng", "KinEng", "PotEng", "Enthalpy", "Pxx", "Pyy",
                    "Pzz", "Pxy", "Pyz", "Pxz", "Fmax", "Fnorm"};
            // Up to four unrecognised column names get the placeholder keys Ud1 to Ud4. These,
            // like Fmax and Fnorm, are read so that later columns stay aligned, but they are not
            // copied into dmon.
            String[] unknownKeys = {"Ud1", "Ud2", "Ud3", "Ud4"};

            // Создаем массив для хранения найденных ключей. Ключи могут быть найдны в любом порядке, и порядок их
            // обнаружения будет соответствоввать порядку печати результатов
            ArrayList<String> keyList = new ArrayList<>();


            // заголвок начинается со строки "Step ", счетчик указывает скольго ключей, отличных от стандартных.
            // тех, что нужно будет обозначить как Ud1, Ud2, ...
            int nUdCount = 0;
            String word;
            // getNextWord walks the words of the header line that findInFile stopped on, until it
            // returns null.
            while ((word = fs.getNextWord()) != null) {
                if (!"Step".equals(word) && !"CPU".equals(word)) {
                    boolean keyFound = false;
                    for (String key : keys) {
                        if (key.equals(word)) {
                            keyList.add(word);
                            keyFound = true;
                            break;
                        }
                    }
                    // Если такой ключ не найдет - записываем специальный ключ UdXX, и увеличиваем счетчик.
                    if (!keyFound && nUdCount < unknownKeys.length) {
                        keyList.add(unknownKeys[nUdCount]);
                        nUdCount++;
                    }
                } else {
                    // Нашли ключи "CPU " или "Step ". Будем заполнять этот массив 'null' значением, чтобы обозначить,
                    // что эти данные считывать не нужно
                    keyList.add(null);
                }
            }
            // Every row is sized to nstep, which must already be final; for minimisations
            // readLammpsLog4Nstep runs first for this reason.
            dmon = new float[DMON_COUNT][];
            for (int i=0; i<DMON_COUNT; i++){
                dmon[i] = new float[nstep];
                for(int j=0;j<nstep;j++){
                    dmon[i][j] = 0.0f;
                }
            }

            dden = new float[nstep];

            dthe = new float [DTHE_COUNT][];
            for (int i=0; i<DTHE_COUNT; i++){
                dthe[i] = new float[nstep];
                for(int j=0;j<nstep;j++){
                    dthe[i][j] = 0.0f;
                }
            }

            double dConvP = converter.getPressureFactor();
            double dConvE = converter.getEnergyFactor();
            double dConvTemp = converter.getTemperatureFactor();
            // Volume scales with length cubed, so a length factor of 2 gives a volume factor of 8.
            double dConvVol = Math.pow(converter.getLengthFactor(), 3);

            // One line is discarded before the rows are read, so the row stored at step 0 is the
            // second line after the header.
            fs.discardLine();
            for (int step=0; step<nstep; step++){
                String entry = fs.readLine();
                // WARNING lines can appear inside the table; they are skipped without using up a
                // step.
                while (entry.startsWith("WARNING")) {
                    entry = fs.readLine();
                }

                // A fresh map for each row; a column that the header lacks leaves its value at the
                // default 0.
                HashMap<String, Float> keyMap = new HashMap<>();
                for (String key : keyList) {
                    float value = fs.getFloat();
                    if (key != null) {
                        keyMap.put(key, value);
                    }
                }

                //defaultValues
                float defaultValue = 0.0f;
                float fTemp = defaultValue;
                float fPres = defaultValue;
                float fVol = defaultValue;
                float fIntE = defaultValue;
                float fKinE = defaultValue;
                float fPotE = defaultValue;
                float fEnth = defaultValue;
                float fPxx = defaultValue;
                float fPyy = defaultValue;
                float fPzz = defaultValue;
                float fPxy = defaultValue;
                float fPyz = defaultValue;
                float fPzx = defaultValue;

                if (keyMap.containsKey("Temp")) {
                    fTemp = keyMap.get("Temp");
                }

                if (keyMap.containsKey("Press")) {
                    fPres = keyMap.get("Press");
                }

                if (keyMap.containsKey("Volume")) {
                    fVol = keyMap.get("Volume");
                }

                if (keyMap.containsKey("TotEng")) {
                    fIntE = keyMap.get("TotEng");
                }

                if (keyMap.containsKey("KinEng")) {
                    fKinE = keyMap.get("KinEng");
                }

                if (keyMap.containsKey("PotEng")) {
                    fPotE = keyMap.get("PotEng");
                }

                if (keyMap.containsKey("Enthalpy")) {
                    fEnth = keyMap.get("Enthalpy");
                }

                if (keyMap.containsKey("Pxx")) {
                    fPxx = keyMap.get("Pxx");
                }

                if (keyMap.containsKey("Pyy")) {
                    fPyy = keyMap.get("Pyy");
                }

                if (keyMap.containsKey("Pzz")) {
                    fPzz = keyMap.get("Pzz");
                }

                if (keyMap.containsKey("Pxy")) {
                    fPxy = keyMap.get("Pxy");
                }

                if (keyMap.containsKey("Pyz")) {
                    fPyz = keyMap.get("Pyz");
                }

                if (keyMap.containsKey("Pxz")) {
                    fPzx = keyMap.get("Pxz");
                }

                dmon[DMON.T.ordinal()][step]=fTemp * (float)dConvTemp;
                dmon[DMON.P.ordinal()][step]=fPres * (float)dConvP;
                dmon[DMON.V.ordinal()][step]=fVol * (float)dConvVol;
                dmon[DMON.U.ordinal()][step]=fIntE * (float)dConvE;
                // H also receives the converted TotEng value, and ET is filled from the Enthalpy
                // column.
                dmon[DMON.H.ordinal()][step]=dmon[DMON.U.ordinal()][step];
                dmon[DMON.KE.ordinal()][step]=fKinE * (float)dConvE;
                dmon[DMON.PE.ordinal()][step]=fPotE * (float)dConvE;
                dmon[DMON.ET.ordinal()][step]=fEnth * (float)dConvE;
                dmon[DMON.PX.ordinal()][step]=fPxx * (float)dConvP;
                dmon[DMON.PY.ordinal()][step]=fPyy * (float)dConvP;
                dmon[DMON.PZ.ordinal()][step]=fPzz * (float)dConvP;
                dmon[DMON.PXY.ordinal()][step]=fPxy * (float)dConvP;
                dmon[DMON.PYZ.ordinal()][step]=fPyz * (float)dConvP;
                dmon[DMON.PZX.ordinal()][step]=fPzx * (float)dConvP;

                // This source gives no values for these six rows, so zeros are written to keep the
                // dthe record present.
                dthe[DTHE.ECX.ordinal()][step]=0.0f;
                dthe[DTHE.ECY.ordinal()][step]=0.0f;
                dthe[DTHE.ECZ.ordinal()][step]=0.0f;
                dthe[DTHE.HFX.ordinal()][step]=0.0f;
                dthe[DTHE.HFY.ordinal()][step]=0.0f;
                dthe[DTHE.HFZ.ordinal()][step]=0.0f;
            }

        } catch (FileStreamException readError) {
            log.error("LOG Read Error", readError);
            throw new FileStreamException(FileStreamException.ExceptionType.LOG_READ_ERROR);
        }

    }

    /**
     * Reads the next frame of the dump: timestep, atom count, tilted box bounds and atom rows.
     * With step -1 it records the initial cell h0 and positions x0 to z0; otherwise it fills the
     * lattice constants and density of column step. Each section is found by searching forward for
     * its ITEM line. If one is not found the method returns quietly and earlier values stay in
     * place. The box header is accepted only when it begins with 'ITEM: BOX BOUNDS xy xz yz'.
     */
    private void readLammpsDmp(FileStream fs, UnitConv converter, int step) throws FileStreamException {
        // f factor -  from LAMMPS time unit to seconds
        // e factor -  from LAMMPS energy unit to Joule
        double dConvS = converter.getTimeFactor();
        double dConvE = converter.getEnergyFactor();

        // In LJ units, box lengths are scaled to real lengths by the converter's length factor;
        // other unit systems use the box values as read.
        double scaleFactor = 1.0;
        if (converter.getFrom() == UnitConv.UL_TYPE.LJ){
            scaleFactor = converter.getLengthFactor();
        }

        if (findInFile(fs,"ITEM: TIMESTEP")) {
            fs.readLine();
            // The timestep number is read and discarded; frames are placed by the step argument,
            // not by this value.
            fs.getInt();
            if (findInFile(fs, "ITEM: NUMBER OF ATOMS")) {
                fs.readLine();
                int nAtoms = fs.getInt();
                if (findInFile(fs, "ITEM: BOX BOUNDS xy xz yz")) {
                    float fXlo=0, fYlo=0, fZlo=0;
                    float fXhi=0, fYhi=0, fZhi=0;
                    float fXy=0,fXz=0, fYz=0;
                    fs.readLine();
                    fXlo=fs.getFloat()*(float)scaleFactor;
                    fXhi=fs.getFloat()*(float)scaleFactor;
                    fXy=fs.getFloat()*(float)scaleFactor;
                    fs.readLine();
                    fYlo=fs.getFloat()*(float)scaleFactor;
                    fYhi=fs.getFloat()*(float)scaleFactor;
                    fXz=fs.getFloat()*(float)scaleFactor;
                    fs.readLine();
                    fZlo=fs.getFloat()*(float)scaleFactor;
                    fZhi=fs.getFloat()*(float)scaleFactor;
                    fYz=fs.getFloat()*(float)scaleFactor;

                    // The printed bounds enclose the tilted box, so the extremes of 0, xy, xz and
                    // xy+xz are taken off to recover xlo and xhi. With xy = 1 and xz = -2, fXmin
                    // is -2 and fXmax is 1, so xlo rises by 2 and xhi drops by 1. y is treated the
                    // same way with 0 and yz.
                    float fXmin = 0, fXmax = 0;
                    float fXy_Xz = fXy+fXz;
                    float fYmin = 0, fYmax = 0;
                    if (fXmin > fXy) fXmin = fXy;
                    if (fXmin > fXz) fXmin = fXz;
                    if (fXmin > fXy_Xz) fXmin = fXy_Xz;
                    if (fXmax < fXy) fXmax = fXy;
                    if (fXmax < fXz) fXmax = fXz;
                    if (fXmax < fXy_Xz) fXmax = fXy_Xz;
                    if (fYmin > fYz) fYmin = fYz;
                    if (fYmax < fYz) fYmax = fYz;
                    fXlo -= fXmin; fXhi -= fXmax;
                    fYlo -= fYmin; fYhi -= fYmax;

                    // simulator H matrix
                    double[][] hMat = new double[3][3];
                    // The columns are the cell vectors: a = (lx, 0, 0), b = (xy, ly, 0), c = (xz,
                    // yz, lz). hMatrix keeps this column layout.
                    hMat[0][0] = fXhi-fXlo;   hMat[1][0] = 0.0;         hMat[2][0] = 0.0;
                    hMat[0][1] = fXy;         hMat[1][1] = fYhi-fYlo;   hMat[2][1] = 0.0;
                    hMat[0][2] = fXz;         hMat[1][2] = fYz;         hMat[2][2] = fZhi-fZlo;
                    double[][] iMat = new double[3][3];
                    // iMat maps Cartesian vectors into cell coordinates; it is used below to
                    // convert the velocities.
                    Calc.inverseMatrix(hMat, iMat);
                    for(int i1=0; i1 < 3; i1++) {
                        for(int j=0; j < 3; j++)
                            hMatrix[i1][j] = (float)hMat[i1][j];
                    }
                    // Step -1 is the zero-point frame: its cell becomes h0, which writeHeader
                    // writes.
                    if(step == -1) {
                        for(int i1=0; i1 < 3; i1++) {
                            for(int j=0; j < 3; j++)
                                h0[i1][j] = hMatrix[i1][j];
                        }
                    } else {
                        float[] latticeConst=null;
                        // calcLatticeConstFromFixedH transposes first, because calcLatticeConst
                        // expects the vectors in rows.
                        latticeConst = calcLatticeConstFromFixedH(hMatrix);
                        dmon[DMON.a.ordinal()][step]=latticeConst[0];
                        dmon[DMON.b.ordinal()][step]=latticeConst[1];
                        dmon[DMON.c.ordinal()][step]=latticeConst[2];
                        dmon[DMON.A.ordinal()][step]=latticeConst[3];
                        dmon[DMON.B.ordinal()][step]=latticeConst[4];
                        dmon[DMON.G.ordinal()][step]=latticeConst[5];
                        //V=(a*b*c)*sqrt(1+2*cos(A)*cos(B)*cos(G)-cos(A)2-cos(B)2-cos(G)2);
                        dden[step]=calcDensity(step);
                    }
                    if (findInFile(fs, "ITEM: ATOMS id mol type")) {
                        for (int i1 = 0; i1 < nAtoms; i1++) {
                            // The atom line is read before its words; four leading words are
                            // skipped, then x, y, z, vx, vy, vz and a per-atom energy follow.
                            fs.readLine();// a new line that should be read first
                            // ignore: id mol type
                            fs.discardNextWord(4);
                            // coord
                            double[] crd = new double[3];
                            // The three position values go into the stored positions unconverted,
                            // apart from the 0.5 shift below.
                            crd[0] = fs.getDouble();
                            crd[1] = fs.getDouble();
                            crd[2] = fs.getDouble();
                            Vertex3D latticeCoords = new Vertex3D(crd);
                            // vel
                            double[] vel = new double[3];
                            vel[0] = fs.getDouble();
                            vel[1] = fs.getDouble();
                            vel[2] = fs.getDouble();
                            Vertex3D velocity = new Vertex3D(vel);
                            // apot
                            float fApot = fs.getFloat();
                            // convert
                            Vertex3D posLVel = velocity.transform(iMat);
                            // Cell-coordinate velocities are scaled by dt/dConvS. In a dynamics
                            // run this undoes the factor readLammpsLin applied to dt, giving the
                            // displacement per input timestep in cell units.
                            posLVel.multBy(dt / dConvS);
                            // Positions are stored as read minus 0.5: 0.75 becomes 0.25.
                            x[i1] = (float) latticeCoords.x - 0.5f;
                            y[i1] = (float) latticeCoords.y - 0.5f;
                            z[i1] = (float) latticeCoords.z - 0.5f;
                            vx[i1] = (float) posLVel.x;
                            vy[i1] = (float) posLVel.y;
                            vz[i1] = (float) posLVel.z;
                            // Per-atom energy converted with the converter's energy factor;
                            // writeStep later divides it by 1.0e7.
                            pot[i1] = fApot * (float) dConvE;
                        }

                        // Only the zero-point frame fills x0 to z0. nAtoms indexes arrays sized
                        // from the molecule table, so the dump must not list more atoms than that
                        // table defines.
                        if (step == -1) {
                            for (int i1 = 0; i1 < nAtoms; i1++) {
                                x0[i1] = x[i1];
                                y0[i1] = y[i1];
                                z0[i1] = z[i1];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Search for key string in input file
     * @param fs - input file object
     * @param key - string to search
     * */
    private boolean findInFile(FileStream fs, String key) {
        // Reads lines until one whose trimmed text starts with key, leaving the stream on that
        // line so that getNextWord reads its words. It returns false at end of stream or on a read
        // error and never throws. Skipped lines cannot be read again, so a failed search uses up
        // the rest of the stream.
        String line=null;
        try {
            while ((line=fs.readLine())!=null) {
                line=line.trim();
                if (line.length() !=0) {
                    if (line.startsWith(key)) return true;
                }
            }
        }catch (FileStreamException e) {
            return false;
        }
        return false;
    }


    /**
     * Total mass, the sum of tmass times nummol, divided by the step's volume times Avogadro's
     * number. It returns 0 when that volume is not positive, so dmon V must be filled for the step
     * before this is called.
     */
    private float calcDensity(int step) {
        float fDensity = 0.0f;
        if (dmon[DMON.V.ordinal()][step] > 0) {
            float fMass = 0;
            for (int i = 0; i < kmol; i++) {
                fMass += tmass[i] * nummol[i];
            }
            fDensity = (fMass) / (dmon[DMON.V.ordinal()][step] * 6.0221367e23f);
        }
        return fDensity;
    }
    /**
     *  H matrix->lattice constants/angles
     */
    private float[] calcLatticeConst(float[][] h) {
        // The rows of h are the vectors a, b and c. Lengths are their norms, and each angle comes
        // in degrees from the dot product of the other two vectors: alpha from b·c, beta from c·a,
        // gamma from a·b. A cubic cell of side 5 gives {5, 5, 5, 90, 90, 90}.
        float r4a = (float) Math.sqrt(h[0][0]*h[0][0] + h[0][1]*h[0][1] + h[0][2]*h[0][2]);
        float r4b = (float) Math.sqrt(h[1][0]*h[1][0] + h[1][1]*h[1][1] + h[1][2]*h[1][2]);
        float r4c = (float) Math.sqrt(h[2][0]*h[2][0] + h[2][1]*h[2][1] + h[2][2]*h[2][2]);

        float ribc = h[1][0]*h[2][0] + h[1][1]*h[2][1] + h[1][2]*h[2][2];
        float rica = h[2][0]*h[0][0] + h[2][1]*h[0][1] + h[2][2]*h[0][2];
        float riab = h[0][0]*h[1][0] + h[0][1]*h[1][1] + h[0][2]*h[1][2];

        float lca = r4a;
        float lcb = r4b;
        float lcc = r4c;
        float lcalph = (float) Math.toDegrees(Math.acos(ribc / (r4b * r4c)));
        float lcbeta = (float) Math.toDegrees(Math.acos(rica / (r4c * r4a)));
        float lcgamm = (float) Math.toDegrees(Math.acos(riab / (r4a * r4b)));

        float[] latticeConst = new float[]{lca, lcb, lcc, lcalph, lcbeta, lcgamm};

        return latticeConst;
    }
    /**
    *  Lattice constants/angles from an H matrix stored with transposed indices
    */
    private float[] calcLatticeConstFromFixedH(float[][] fixed_h) {
        // Copies with swapped indices, so the column-stored vectors of hMatrix become the rows
        // that calcLatticeConst reads.
        float[][] conv_h = new float[3][3];
        // fixed->conventional
        for(int i=0; i < 3; i++) {
            for(int j=0; j < 3; j++)
                conv_h[i][j] = fixed_h[j][i];
        }
        return calcLatticeConst(conv_h);
    }

    /** for reading VASP trajectory:
    *  if the distance between base and varying coordinate
    *  is out of [-0.5;0.5], the varying coordinate is
    *  moved to the nearest periodic image
    * table - (DOUBLE) 3 coord: base, varying_coord, delta
    * return - true if the coordinate was shifted,
    * false otherwise
    */
    private boolean adjustCoordInPerio(double[] table) {
        // table[0] is the previous coordinate and table[1] the new one; table[2] receives the
        // shift only when a shift is made. With 0.9 then 0.1, the distance 0.8 exceeds 0.5, the
        // shift is floor(1.3) = 1 and the new value becomes 1.1, so crossing the boundary shows as
        // a step of +0.2 instead of -0.8. A distance of exactly ±0.5 is left alone.
        double dBase = table[0];
        double rdTarget = table[1];
        double dDist = dBase - rdTarget;
        if (dDist < -0.5 || 0.5 < dDist) {
            double rdShift = Math.floor(dDist + 0.5);
            rdTarget = rdTarget + rdShift;
            table[1]=rdTarget;
            table[2]=rdShift;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Removes blanks from every name, then makes the names pairwise distinct. When a later name
     * equals an earlier one, DbComp.renameAsCopy(16) renames the later one, and the method calls
     * itself again so that the new name is stripped and checked against all the others.
     */
    private void updateChamol() {
        // strip all blanks from names
        for (int i = 0; i < kmol; i++) {
            String strName0 = chamol[i];
            int nBlankAt = strName0.indexOf(' ');
            if (-1 != nBlankAt) {
                chamol[i] = strName0.replace(" ", "");
            }
        }
        // make all the names unique
        for (int i = 0; i < kmol-1; i++) {
            String strName0 = chamol[i];
            for (int j = (i+1); j < kmol; j++) {
                String strName1 = chamol[j];
                if (strName0.equals(strName1)) {
                    DbComp dbComp = new DbComp(strName1);
                    dbComp.renameAsCopy(16);
                    chamol[j] = dbComp.getName();
                    updateChamol();
                }
            }
        }
    }


    /**
     * LAMMPS driver. From 'dir/title.dmp' it opens dir/title.lin, .lme and .log as well as the
     * dump, then reads them in the order lin, lme, log, zero-point dump frame. It then recreates
     * the output file and writes the header and nstep frames. It returns 0 when no
     * FileStreamException occurs, otherwise the ordinal of the exception's type. The four streams
     * are closed on every path.
     */
    public int convertDmp2Sim(String strDmpFile, String strSimFile) {
        // looking for setup files
        String m_fileTitle = "test", m_dir = "";
        File fileInfo = new File(strDmpFile);
        String fileName = fileInfo.getName();
        // The base name is everything before the last dot; a name with no dot, or whose only dot
        // comes first, is used whole.
        int pos = fileName.lastIndexOf(".");
        if(pos > 0)
            m_fileTitle = fileName.substring(0, pos);
        else
            m_fileTitle = fileName;
        m_dir = fileInfo.getParent();
        // A bare file name has no parent; the empty string keeps the path concatenation from
        // inserting 'null'.
        if(null == m_dir) {
            m_dir = "";
        }

        String linFilePath = m_dir + File.separator + m_fileTitle + ".lin";
        String lmeFilePath = m_dir + File.separator + m_fileTitle + ".lme";
        String logFilePath = m_dir + File.separator + m_fileTitle + ".log";

        FileStream lin_reader = null;
        FileStream lme_reader = null;
        FileStream log_reader = null;
        FileStream dmp_reader = null;

        int errorCode=0;
        try{
            try {
                // Each open failure gets its own exception type, so the returned code tells which
                // sibling file could not be opened.
                lin_reader = new FileStream(linFilePath, 'r');
            } catch (IOException e) {
                throw new FileStreamException(FileStreamException.ExceptionType.LIN_OPEN_ERROR);
            }
            try {
                lme_reader = new FileStream(lmeFilePath, 'r');
            } catch (IOException e) {
                throw new FileStreamException(FileStreamException.ExceptionType.LME_OPEN_ERROR);
            }
            try {
                log_reader = new FileStream(logFilePath, 'r');
            } catch (IOException e) {
                throw new FileStreamException(FileStreamException.ExceptionType.LOG_OPEN_ERROR);
            }
            try {
                dmp_reader= new FileStream(strDmpFile, 'r');
            } catch (IOException e) {
                throw new FileStreamException(FileStreamException.ExceptionType.DMP_OPEN_ERROR);
            }

            //create a class for unit conversion
            UnitConv converter = readLammpsLin(lin_reader);
            // lme file: molecules, atoms and array allocation
            readLammpsLme(lme_reader, converter);
            // minimization runs: the number of steps is taken from the log file
            if (nstep < 0 ) {
                // Only a minimisation script leaves nstep negative. The log is then read twice,
                // once for the step count and once for the table, so it is rewound between the two
                // passes.
                readLammpsLog4Nstep(log_reader, converter);
                log_reader.readFromBeginning();
            }
            readLammpsLog(log_reader, converter);
            // Step -1 stores the initial cell and positions that writeHeader needs, so it must
            // come before the header is written; its failure maps to DMP_READ_ERROR_HEADER.
            try{
                //"zero-point" dmp
                readLammpsDmp(dmp_reader, converter, -1);
            }
            catch (FileStreamException e){
                // read error!
                log.error("DMP Read Header Error", e);
                throw new FileStreamException(FileStreamException.ExceptionType.DMP_READ_ERROR_HEADER);
            }

            File simFile = new File(strSimFile);
            // An old output file is removed before the header pass creates it again.
            if (simFile.exists()) simFile.delete();
            writeHeader(simFile);
            // Each frame is read into the shared arrays and written before the next read
            // overwrites them, so the two calls must stay paired inside the loop.
            for(int step=0; step<nstep; step++){
                readStep(dmp_reader, converter, step);
                writeStep(simFile, step);
            }
        }catch (FileStreamException error){
            errorCode = error.getType().ordinal();
            return errorCode;
        }
        finally {
            if (lin_reader != null)
                lin_reader.close();
            if (lme_reader != null)
                lme_reader.close();
            if (log_reader != null)
                log_reader.close();
            if (dmp_reader != null)
                dmp_reader.close();
        }
        return errorCode;
    } // convertDmp2Sim

    /**
     * QE driver. It reads the header with no source sample, so the cell comes from the output
     * itself, and with SIM ordering; then it writes the header and reads and writes nstep frames
     * in turn. It returns 0 or the ordinal of the failing exception type: an open failure is
     * reported as DMP_OPEN_ERROR and a header failure as DMP_READ_ERROR_HEADER.
     */
    public int convertQE2Sim(File mdOutFile, File simFile, KnownProcedures.QECalcType calcType) {
        int errorCode=0;
        // sim data file preparation,
        // delete existing file in
        // case of override execution
        if (simFile.exists()) simFile.delete();


        FileStream mdOutStream = null;
        try {
            try {
                // The existing output file is deleted before this open is attempted, so a failed
                // open still leaves no old output behind.
                mdOutStream = new FileStream(mdOutFile.getAbsolutePath(),'r');
            } catch (IOException e) {
                throw new FileStreamException(FileStreamException.ExceptionType.DMP_OPEN_ERROR);
            }
            try{
                readQEHead(mdOutStream, calcType, null, TargetFormat.SIM);
            }catch (FileStreamException e) {
                log.error("Failed to read QE header", e);
                throw new FileStreamException(FileStreamException.ExceptionType.DMP_READ_ERROR_HEADER);
            }
            writeHeader(simFile);
            for(int step=0; step<nstep; step++) {
                readQEStep(mdOutStream, step, calcType, TargetFormat.SIM);
                writeStep(simFile, step);
            }
        }catch (FileStreamException error){
            errorCode = error.getType().ordinal();
            log.error("Failed to convert QE to SIM", error);
            return errorCode;
        } finally {
            if (mdOutStream != null)
                mdOutStream.close();
        }
        return errorCode;
    }

    /**
    *  Рудиментарно находятся параметры симуляции;
    *  собств-но траектория не считывается (это делается позже).
    *  Номер шага: 0<=step<nstep;
    */
    public void readVaspRoughly(FileStream fsXdat) throws FileStreamException {
        // Uses a time step of 1.0.
        readVaspRoughly(fsXdat, 1.0f);
    } // readVaspRoughly(FileStream)

    /**
     * First pass over a VASP trajectory. Each species on the sixth line becomes one kind holding
     * one molecule of numatm atoms with no bonds; the arrays are sized and the frames counted.
     * Names, masses and positions are left to readVaspHeader, which must follow. A frame is taken
     * to be natom0 + 1 lines (a configuration line plus one line per atom). Counting stops when
     * reading raises FileStreamException, and the catch block then sets the run settings and
     * allocates dmon, dden and dthe for nstep frames.
     */
    public void readVaspRoughly(FileStream fsXdat, float fDt) throws FileStreamException {
        for(int i=0; i < 5; i++)
            fsXdat.discardLine();
        // kmol: // words in 6th line of table (pair space-word)
        kmol = 0;
        // kmol is the number of words on the sixth line, so 'Si O' gives 2 kinds.
        fsXdat.readLine();
        while (null != fsXdat.getNextWord()) {
            kmol++;
        }
        //fill in all the arrays
        chamol = new String [kmol];
        idynam = new int [kmol];
        this.nummol0 = new int [kmol];
        nummol = new int [kmol];
        numatm = new int [kmol];
        numbon = new int [kmol];
        kindat = new int [kmol];
        kinatm = new int [kmol][];
        chatom = new String[kmol][];
        cmass = new float[kmol][];
        charge = new float[kmol][];
        tmass = new float[kmol];
        icb = new int[kmol][];
        jcb = new int[kmol][];
        bondType = new String[kmol][];

        for (int i = 0; i < kmol; i++) {
            idynam[i] = 0;
            nummol0[i] = nummol[i] = 1;
            numbon[i] = 0;
            kindat[i] = 1;
            tmass[i] = 0.0f;
        }
        // The seventh line holds one atom count per kind, in the same order as the names.
        fsXdat.readLine();
        for (int i = 0; i < kmol; i++) {
            numatm[i] = fsXdat.getInt();
        }

        // allocations
        for(int i=0; i<kmol; i++) {
            kinatm[i] = new int[numatm[i]];
            chatom[i] = new String [numatm[i]];
            cmass[i] = new float[numatm[i]];
            charge[i] = new float[numatm[i]];
        }

        // list of atoms
        natom0 = 0;
        for (int i = 0; i < kmol; i++) {
            for(int j=0; j < numatm[i]; j++) {
                // Each kind is its own atom type, numbered from 1; masses and charges stay 0 until
                // readVaspHeader sets the masses.
                kinatm[i][j] = i + 1;
                cmass[i][j] = 0.0f;
                charge[i][j] = 0.0f;
            }
            icb[i] = null;
            jcb[i] = null;
            bondType[i] = null;
            natom0 += numatm[i];
        }
        natom = natom0;
        // arrays allocation
        x0 = new float[natom0];
        y0 = new float[natom0];
        z0 = new float[natom0];
        x = new float[natom];
        y = new float[natom];
        z = new float[natom];
        vx = new float[natom];
        vy = new float[natom];
        vz = new float[natom];
        pot = new float[natom];

        // nstep determination
        nstep = 0;
        // With 8 atoms a frame is 9 lines, so 90 remaining lines give nstep = 10. A partial last
        // frame throws before nstep++ and is not counted.
        final int nLoopCount = natom0 + 1;
        try{
            while (true) {
                for(int i=0; i < nLoopCount; i++) {
                    fsXdat.readLine();
                }
                nstep++;
            }
        }catch (FileStreamException e) {
            // The catch block is the normal way out of the counting loop, so all run settings and
            // the frame arrays are set here.
            ntstep = nstep;
            iensem = 1;
            dt = fDt;
            minit = 1;
            mintv = 1;
            mfinl = nstep;
            rcut = 10.0f;
            nummon = 21;
            numthe = 0;
            numrsv = 0;
            numblk = 3;

            dmon = new float[DMON_COUNT][];
            for (int i=0; i<DMON_COUNT; i++){
                dmon[i] = new float[nstep];
            }

            dden = new float[nstep];

            dthe = new float [DTHE_COUNT][];
            for (int i=0; i<DTHE_COUNT; i++){
                dthe[i] = new float[nstep];
            }
        }
    }


    /**
     * Second pass from the start. It reads the scale factor and the three lattice lines and stores
     * each vector, scaled, as a column of h0 and hMatrix. Then come the species names, masses
     * looked up by four-character name, and the initial positions from the POSCAR stream. The
     * header cell's constants, volume and density are copied into every frame column. Requires
     * readVaspRoughly first for kmol, numatm, nstep and the arrays.
     */
    public void readVaspHeader(FileStream fsXdat,FileStream fsPos) throws FileStreamException {
        fsXdat.readFromBeginning();
        fsXdat.discardLine();
        // overall scale factor
        fsXdat.readLine();
        // The overall scale factor multiplies all nine cell entries below.
        float fScale = fsXdat.getFloat();
        // h matrix
        fsXdat.readLine();
        // The first lattice line fills column 0, so h0[i][k] is component i of vector k, matching
        // the column layout used for LAMMPS cells.
        h0[0][0] = fsXdat.getFloat();
        h0[1][0] = fsXdat.getFloat();
        h0[2][0] = fsXdat.getFloat();
        fsXdat.readLine();
        h0[0][1] = fsXdat.getFloat();
        h0[1][1] = fsXdat.getFloat();
        h0[2][1] = fsXdat.getFloat();
        fsXdat.readLine();
        h0[0][2] = fsXdat.getFloat();
        h0[1][2] = fsXdat.getFloat();
        h0[2][2] = fsXdat.getFloat();

        for(int i=0; i < 3; i++) {
            for(int j=0; j < 3; j++)
                h0[i][j] *= fScale;
        }
        for(int i=0; i < 3; i++) {
            for(int j=0; j < 3; j++)
                hMatrix[i][j] = h0[i][j];
        }

        // atom names
        fsXdat.readLine();
        // Names are read from the species line and then stripped and made distinct by
        // updateChamol.
        for(int i=0; i < kmol; i++) {
            chamol[i] = fsXdat.getAtom();
        }
        updateChamol();

        // mass getting
        for(int i=0; i < kmol; i++) {
            // atom names correction
            int length = chamol[i].length();
            // Names are padded with blanks or cut to exactly four characters; the same text is
            // used for the mass lookup and for the 4-byte name field.
            String atomName;
            if (length <= 4) {
                atomName = chamol[i];
                for (int j=length; j < 4; j++) {
                    atomName = atomName + " ";
                }
            } else {
                atomName = chamol[i].substring(0, 4);
            }
            float fMass = (float) TblAtom.getMass(atomName);
            // tmass is mass times atom count because each kind has nummol = 1.
            tmass[i] = fMass * numatm[i];
            for(int j=0; j < numatm[i]; j++) {
                chatom[i][j] = atomName;
                cmass[i][j] = fMass;
            }
        }
        // Skips the count line, so the trajectory stream stands before the first frame for
        // readVaspStep.
        fsXdat.discardLine();
        // data from POSCAR
        readVaspInput(fsPos);
        // The current positions start from the POSCAR positions, which the first readVaspStep
        // compares against.
        for(int i=0; i < natom; i++) {
            x[i] = x0[i];
            y[i] = y0[i];
            z[i] = z0[i];
        }

        // the header cell is used for every step
        float[] latticeConst = null;
        // The cell does not change between frames here, so one set of constants is copied into
        // every frame column.
        latticeConst = calcLatticeConstFromFixedH(hMatrix);
        for(int i=0; i < nstep; i++) {
            dmon[DMON.a.ordinal()][i] = latticeConst[0];
            dmon[DMON.b.ordinal()][i] = latticeConst[1];
            dmon[DMON.c.ordinal()][i] = latticeConst[2];
            dmon[DMON.A.ordinal()][i] = latticeConst[3];
            dmon[DMON.B.ordinal()][i] = latticeConst[4];
            dmon[DMON.G.ordinal()][i] = latticeConst[5];
        }
        double[][] dH = new double[3][3];
        for (int i=0; i < 3; i++) {
            for (int j=0; j < 3; j++) {
                dH[i][j] = hMatrix[i][j];
            }
        }
        // Calc.volume is given the double copy of the cell; the result goes into every frame's V
        // row.
        float fV = (float) Calc.volume(dH);
        for(int i=0; i < nstep; i++) {
            dmon[DMON.V.ordinal()][i] = fV;
        }
        // here, plugging of density of a substance is done
        float fDen = calcDensity(0);
        // calcDensity(0) serves every frame, since volume and masses are the same in each.
        for(int i=0; i < nstep; i++) {
            dden[i] = fDen;
        }
    }

    /**
     * Reads one frame: a configuration line (plus one more when it starts with 'Selective'), then
     * one position line per atom. Each new coordinate is unwrapped against the previous one with
     * adjustCoordInPerio and stored minus 0.5; the difference becomes the velocity in cell units
     * per frame, and potentials are set to zero. Unwrapped values can leave [-0.5, 0.5) and feed
     * the next frame's comparison, so trajectories stay continuous across the cell boundary.
     */
    public void readVaspStep(FileStream fsXdat) throws FileStreamException {
        fsXdat.readLine();
        String word = fsXdat.getNextWord();
        if ("Selective".equals(word)) {
            fsXdat.readLine();
        }
        for(int i=0; i < natom; i++) {
            // Adding 0.5 undoes the stored shift, so the previous value is on the same scale as
            // the coordinates in the file.
            double dPrevX = x[i] + 0.5;
            double dPrevY = y[i] + 0.5;
            double dPrevZ = z[i] + 0.5;
            fsXdat.readLine();
            x[i] = fsXdat.getFloat();
            y[i] = fsXdat.getFloat();
            z[i] = fsXdat.getFloat();
            // periodic conditions correcting
            double dCurrX = x[i];
            double dCurrY = y[i];
            double dCurrZ = z[i];
            double dDummy = 0.0;
            // The third slot is a scratch value for the shift, which is not used afterwards.
            double x_table[] = new double[] {dPrevX, dCurrX, dDummy};
            double y_table[] = new double[] {dPrevY, dCurrY, dDummy};
            double z_table[] = new double[] {dPrevZ, dCurrZ, dDummy};
            adjustCoordInPerio(x_table);
            adjustCoordInPerio(y_table);
            adjustCoordInPerio(z_table);
            dCurrX = x_table[1];
            dCurrY = y_table[1];
            dCurrZ = z_table[1];
            // now range change
            x[i] = (float) dCurrX - 0.5f;
            y[i] = (float) dCurrY - 0.5f;
            z[i] = (float) dCurrZ - 0.5f;
            vx[i] = (float) (dCurrX - dPrevX);
            vy[i] = (float) (dCurrY - dPrevY);
            vz[i] = (float) (dCurrZ - dPrevZ);
            pot[i] = 0.0f;
        }
    }


    /**
     * Skips seven lines and reads the next, plus one more when that line starts with 'Selective'.
     * Then it reads natom0 position lines into x0 to z0, shifted by -0.5, copies them into the
     * current arrays, and zeroes velocities and potentials. The arrays must already be sized by
     * readVaspRoughly.
     */
    public void readVaspInput(FileStream fsPos) throws FileStreamException {
        for(int i=0; i < 7; i++)
            fsPos.discardLine();
        fsPos.readLine();
        String word = fsPos.getNextWord();
        if ("Selective".equals(word)) {
            fsPos.readLine();
        }
        for(int i=0; i < natom0; i++) {
            fsPos.readLine();
            x0[i] = fsPos.getFloat();
            y0[i] = fsPos.getFloat();
            z0[i] = fsPos.getFloat();
            x0[i] = x0[i] - 0.5f;
            y0[i] = y0[i] - 0.5f;
            z0[i] = z0[i] - 0.5f;
            x[i] = x0[i];
            y[i] = y0[i];
            z[i] = z0[i];
            vx[i] = 0.0f;
            vy[i] = 0.0f;
            vz[i] = 0.0f;
            pot[i] = 0.0f;
        }
    }

    /**
     * Returns true after the first line whose trimmed text starts with key (indexOf equal to 0),
     * leaving that line current for word reads; returns false when the stream ends. Unlike
     * findInFile, it lets read errors propagate.
     */
    public boolean findQEItem(FileStream fsXdat, String key) throws FileStreamException {
        String line;
        while ((line = fsXdat.readLine()) != null) {
            line = line.trim();
            int nFnd = line.indexOf(key);
            if (0 == nFnd) {
                return true;
            }
        }
        return false;
    } // findQEItem (String)

    /**
     * Requires the whole untrimmed line to match the pattern, and throws LOG_READ_ERROR with
     * errorMessage instead of returning when the stream ends.
     */
    public Matcher findQEItem(FileStream fsXdat, Pattern pattern, String errorMessage) throws FileStreamException {
        String line;
        while ((line = fsXdat.readLine()) != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                return matcher;
            }
        }
        throw new FileStreamException(errorMessage, FileStreamException.ExceptionType.LOG_READ_ERROR);
    } // findQEItem (Pattern)


    /**
     * Classifies the output by its first 'Entering Dynamics' line: the second word ends with ':'
     * for MD and with ';' for variable-cell MD, so 'Entering Dynamics:' gives MD. The stream is
     * rewound before the method returns or throws, so the header can be read from the start. A
     * file with no such line, or with any other ending, raises LOG_READ_ERROR.
     */
    public KnownProcedures.QECalcType getQECalcType(FileStream fsXdat) throws FileStreamException {
        KnownProcedures.QECalcType calcType=null;

        boolean dynamicsLocated = findQEItem(fsXdat, "Entering Dynamics");
        if(dynamicsLocated) {
            fsXdat.discardNextWord();
            String dynamics = fsXdat.getNextWord();
            fsXdat.readFromBeginning();
            if (dynamics.endsWith(":")) {
                calcType = KnownProcedures.QECalcType.MD;
            } else if (dynamics.endsWith(";")) {
                calcType = KnownProcedures.QECalcType.VC_MD;
            } else {
                throw new FileStreamException("Failed to recognize calculation type of the output file.", FileStreamException.ExceptionType.LOG_READ_ERROR);
            }
        } else {
            fsXdat.readFromBeginning();
            throw new FileStreamException("Cannot handle import of non-MD output files.", FileStreamException.ExceptionType.LOG_READ_ERROR);
        }
        return calcType;
    } // getQECalcType

    /**
     * Header pass over QE output. Its searches run forward only, so they follow the file order:
     * version line, Bravais index (when the cell is taken from the file), atom count, species
     * count, nstep, cell, species with masses, and starting positions. The cell comes from the
     * output for variable-cell runs or when source is null, otherwise from source; when both are
     * present their dimensions must agree. It sizes all arrays, derives dt for the calculation
     * type, and fills cell constants, volume and density for every frame. readQEStep can then be
     * called for steps 0 to nstep-1.
     */
    public void readQEHead(FileStream fsXdat, KnownProcedures.QECalcType calcType, ChemicalSample source, TargetFormat targetFormat) throws FileStreamException {
        // The program line is expected on the second line of the file; the first line is skipped.
        fsXdat.readLine();
        String programEntry = fsXdat.readLine();
        Matcher versionMatcher = QE_VERSION_PATTERN.matcher(programEntry);
        if(versionMatcher.matches()) {
            qeVersion = new VersionNumber(versionMatcher.group(1));
            if (calcType == KnownProcedures.QECalcType.VC_RELAX ||
                    calcType == KnownProcedures.QECalcType.VC_MD ||
                    source == null) {
                qeBravaisLattice = getLattice(fsXdat);
            }
            findQEItem(fsXdat, "number of atoms/cell");
            // 'number of atoms/cell = 8' gives 8 after four words are skipped.
            fsXdat.discardNextWord(4);
            natom0 = fsXdat.getInt();
            natom = natom0;

            findQEItem(fsXdat, "number of atomic types");
            // 'number of atomic types = 2' gives 2 after five words are skipped.
            fsXdat.discardNextWord(5);
            kmol = fsXdat.getInt();
            //fill in all the arrays
            chamol = new String[kmol];
            idynam = new int[kmol];
            this.nummol0 = new int[kmol];
            nummol = new int[kmol];
            numatm = new int[kmol];
            numbon = new int[kmol];
            kindat = new int[kmol];
            kinatm = new int[kmol][];
            chatom = new String[kmol][];
            cmass = new float[kmol][];
            charge = new float[kmol][];
            tmass = new float[kmol];
            icb = new int[kmol][];
            jcb = new int[kmol][];
            bondType = new String[kmol][];

            for (int i = 0; i < kmol; i++) {
                idynam[i] = 0;
                // Each species is one molecule; numatm starts at 0 and is counted from the
                // position lines below.
                nummol0[i] = nummol[i] = 1;
                numatm[i] = 0;
                numbon[i] = 0;
                kindat[i] = 1;
                tmass[i] = 0;
            }

            findQEItem(fsXdat, "nstep");
            // 'nstep = 50' gives 50 after two words are skipped; relaxations reset it to 1 further
            // down.
            fsXdat.discardNextWord(2);
            nstep = fsXdat.getInt();
            ntstep = nstep;
            MDBox mdBox = null;
            if (calcType == KnownProcedures.QECalcType.VC_RELAX ||
                    calcType == KnownProcedures.QECalcType.VC_MD ||
                    source == null) {
                // The last step of calcType supplies the QEExec that is handed, with the lattice
                // and version, to MDBoxTools.getMDBox.
                KnownProcedures.QEExec qeExec = calcType.getLastStep().getExec();
                mdBox = getCellDMCell(fsXdat, qeBravaisLattice, qeExec);
                if (mdBox == null) {
                    throw new FileStreamException("Failed to extract cell from QE output", FileStreamException.ExceptionType.LOG_READ_ERROR);
                }
                if (source != null) {
                    // The extracted cell is checked against the source sample's cell, and a
                    // non-null message from compareDimensions becomes a LOG_READ_ERROR.
                    String error = MDBoxTools.compareDimensions(MDBoxTools.getMDBox(source), mdBox);
                    if (error != null) {
                        throw new FileStreamException(error, FileStreamException.ExceptionType.LOG_READ_ERROR);
                    }
                }
                // extractedBox is set only on this path; when the cell comes from source it keeps
                // its earlier value.
                extractedBox = mdBox;
            } else {
                mdBox = MDBoxTools.getMDBox(source);
            }
            double[][] sourceHMatrix = mdBox.getHMatrix();

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    h0[i][j] = (float) sourceHMatrix[i][j];
                    hMatrix[i][j] = h0[i][j];
                }
            }

            // atomic species and masses
            float[] pfMass = new float[kmol];
            // Each species line gives a name, a skipped word and a mass, in that order.
            findQEItem(fsXdat, "atomic species");
            for (int i = 0; i < kmol; i++) {
                fsXdat.readLine();
                chamol[i] = fsXdat.getAtom();
                fsXdat.discardNextWord();
                pfMass[i] = fsXdat.getFloat();
            }
            updateChamol();

            Vertex3D[] vertexTable = new Vertex3D[natom0];
            String[] pChatom = new String[natom0];
            findQEItem(fsXdat, "Cartesian axes");
            findQEItem(fsXdat, "site n.");
            // Each position line gives a site number, a species word and a 'tau' label, then two
            // skipped words and three coordinates.
            for (int i = 0; i < natom0; i++) {
                fsXdat.readLine();
                fsXdat.discardNextWord();
                String word = fsXdat.getNextWord();
                pChatom[i] = word;
                for(int j=0; j<kmol; j++) {
                    // Counts atoms per kind by matching the species word as a prefix of the kind
                    // names; the first kind that matches receives the count.
                    if (chamol[j].startsWith(word)) {
                        ++numatm[j];
                        break;
                    }
                }
                word = fsXdat.getNextWord();
                // When this word is four characters long, one more word is read before the two
                // words in front of the coordinates are skipped.
                if (word.length() == 4 ) {
                    word = fsXdat.getNextWord();
                }
                fsXdat.discardNextWord(2);
                // The coordinates are multiplied by getA() to give lengths, and toLattice then
                // converts them to cell coordinates.
                double x = fsXdat.getDouble() * mdBox.getA();
                double y = fsXdat.getDouble() * mdBox.getA();
                double z = fsXdat.getDouble() * mdBox.getA();
                vertexTable[i] = new Vertex3D(x, y, z);
                vertexTable[i] = mdBox.toLattice(vertexTable[i]);
            }

            // group created
            iattr = new int[natom];
            // k numbers the atoms grouped by species order: for atoms Si, O, Si with kinds Si and
            // O, atom 0 gets 0, atom 2 gets 1 and atom 1 gets 2.
            int k = 0;
            for (int i = 0; i < kmol; i++) {
                for(int j=0; j < natom0; j++) {
                    if (chamol[i].startsWith(pChatom[j])) {
                        iattr[j] = k;
                        ++k;
                    }
                }
            }

            for (int i = 0; i < kmol; i++) {
                // arrays allocation with respect
                // to number of atoms and bonds
                kinatm[i] = new int[numatm[i]];
                // Arrays are sized only now, because numatm was counted from the position lines.
                chatom[i] = new String [numatm[i]];
                cmass[i] = new float[numatm[i]];
                charge[i] = new float[numatm[i]];
                //bonds are absent
                icb[i] = null;
                jcb[i] = null;
                bondType[i] = null;
            }

            for (int i = 0; i < kmol; i++) {
                // atom name correction
                int len = chamol[i].length();
                String atomName;
                // Names are padded or cut to exactly four characters for the 4-byte name field.
                if (len <= 4) {
                    atomName = chamol[i];
                    for (int j = len; j < 4; j++) {
                        atomName = atomName + " ";
                    }
                } else {
                    atomName = chamol[i].substring(0, 4);
                }
                // tmass is mass times atom count, since each kind has nummol = 1.
                tmass[i] = pfMass[i] * numatm[i];
                for (int j = 0; j < numatm[i]; j++) {
                    chatom[i][j] = atomName;
                    kinatm[i][j] = i + 1;
                    cmass[i][j] = pfMass[i];
                }
            }

            // arrays allocation
            x0 = new float[natom0];
            y0 = new float[natom0];
            z0 = new float[natom0];
            x = new float[natom];
            y = new float[natom];
            z = new float[natom];
            vx = new float[natom];
            vy = new float[natom];
            vz = new float[natom];
            pot = new float[natom];

            for (int atomNumber = 0; atomNumber < natom; atomNumber++) {
                // For SIM output, atom atomNumber is stored at its grouped slot iattr[atomNumber],
                // so the coordinate order matches the kind blocks of the header; MAP keeps the
                // output order.
                int i = targetFormat == TargetFormat.SIM ? iattr[atomNumber] : atomNumber;
                // we calc data for 0-th step
                x0[i] = (float) vertexTable[atomNumber].x - 0.5f;
                y0[i] = (float) vertexTable[atomNumber].y - 0.5f;
                z0[i] = (float) vertexTable[atomNumber].z - 0.5f;
                x[i] = x0[i];
                y[i] = y0[i];
                z[i] = z0[i];
            }

            // A relaxation gives a single frame with dt = 1.
            if (calcType.isRelaxation()) {
                dt = 1;
                nstep = 1;
                ntstep = 1;
            } else if (calcType == KnownProcedures.QECalcType.VC_MD) {
                // Variable-cell MD: the reader jumps to the nstep-th 'Entering Dynamics;' line and
                // takes the eighth word as the elapsed time. A time of 0.05 over 50 steps gives dt
                // = 0.05 / 50 x 1000 = 1. The stream is then rewound and moved forward by
                // lineNumber lines back to the saved position, where readQEStep expects to start.
                int lineNumber = fsXdat.getCurrentLine();
                for (int i = 0; i < nstep; i++) {
                    findQEItem(fsXdat, "Entering Dynamics;");
                }
                fsXdat.discardNextWord(7);
                double simulationTime = fsXdat.getFloat();
                dt = (float) (simulationTime/ nstep * 1000);
                fsXdat.readFromBeginning();
                for (int i = 0; i < lineNumber; i++) {
                    fsXdat.discardLine();
                }
            } else {
                // Plain MD reads dt from the time-step line after skipping five words.
                findQEItem(fsXdat, "Time step");
                fsXdat.discardNextWord(5);
                dt = fsXdat.getFloat();
            }
            iensem = 1;
            minit = 1;
            mintv = 1;
            mfinl = nstep;
            rcut = 10.0f;
            nummon = 21;
            numthe = 0;
            numrsv = 0;
            numblk = 3;

            dmon = new float[DMON_COUNT][];
            for (int i = 0; i < DMON_COUNT; i++) {
                dmon[i] = new float[nstep];
            }

            dden = new float[nstep];

            dthe = new float[DTHE_COUNT][];
            for (int i = 0; i < DTHE_COUNT; i++) {
                dthe[i] = new float[nstep];
            }

            // Every frame starts with the header cell's constants; readQEStep replaces them for
            // variable-cell runs.
            for (int i = 0; i < nstep; i++) {
                dmon[DMON.a.ordinal()][i] = (float) mdBox.getA();
                dmon[DMON.b.ordinal()][i] = (float) mdBox.getB();
                dmon[DMON.c.ordinal()][i] = (float) mdBox.getC();
                dmon[DMON.A.ordinal()][i] = (float) mdBox.getAlpha();
                dmon[DMON.B.ordinal()][i] = (float) mdBox.getBeta();
                dmon[DMON.G.ordinal()][i] = (float) mdBox.getGamma();
            }
            double[][] dH = new double[3][3];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    dH[i][j] = hMatrix[i][j];
                }
            }
            // One volume for all frames, computed from the header cell; variable-cell frames do
            // not update it.
            float fV = (float) Calc.volume(dH);
            for (int i = 0; i < nstep; i++) {
                dmon[DMON.V.ordinal()][i] = fV;
            }
            // here, plugging of density of a substance is done
            float fDen = calcDensity(0);
            for (int i = 0; i < nstep; i++) {
                dden[i] = fDen;
            }
        } else {
            throw new FileStreamException("Cannot locate Program header, is this file a real QE output?", FileStreamException.ExceptionType.LOG_READ_ERROR);
        }
    } // readQEHead

    /**
     * MD gives dt, variable-cell MD gives 0, and every other type gives NaN.
     */
    public double getFirstFrameTime(KnownProcedures.QECalcType calcType) {
        if(calcType == KnownProcedures.QECalcType.MD) {
            return dt;
        } else if (calcType == KnownProcedures.QECalcType.VC_MD) {
            return 0;
        } else {
            return Double.NaN;
        }
    }

    /**
     * Reads frame step. For MD-type or unknown runs it moves to the next 'Entering Dynamics' line;
     * for relaxations it moves to the last CELL_PARAMETERS or ATOMIC_POSITIONS block.
     * Variable-cell MD parses the Ekin line and the cell before the positions; plain MD reads
     * kinetic energy, temperature and total energy after them. Energies are converted from Rydberg
     * to joules. Variable-cell runs replace hMatrix and the cell constants of column step, and a
     * cell that was not read gives LOG_READ_ERROR.
     */
    public void readQEStep(FileStream fsXdat, int step, KnownProcedures.QECalcType calcType, TargetFormat targetFormat) throws FileStreamException {
        if(null == calcType || calcType.isMD()) {
            findQEItem(fsXdat, "Entering Dynamics");
        } else {
            if(calcType == KnownProcedures.QECalcType.VC_RELAX) {
                fsXdat.findLastItem("CELL_PARAMETERS");
            } else {
                fsXdat.findLastItem("ATOMIC_POSITIONS");
            }
        }

        // With no type given, it is inferred from the current dynamics line by the same ':' or ';'
        // rule as getQECalcType.
        if(null == calcType) {
            fsXdat.discardNextWord();
            String dynamics = fsXdat.getNextWord();
            if (dynamics.endsWith(":")) {
                calcType = KnownProcedures.QECalcType.MD;
            } else if (dynamics.endsWith(";")) {
                calcType = KnownProcedures.QECalcType.VC_MD;
            } else {
                throw new FileStreamException("Failed to recognize calculation type of the output file.", FileStreamException.ExceptionType.LOG_READ_ERROR);
            }
        }
        MDBox vcBox = null;
        if (calcType == KnownProcedures.QECalcType.VC_MD) {
            Matcher energyMatcher = findQEItem(fsXdat, QE_VC_MD_ENERGY_PATTERN, "Failed to locate Ekin entry");
            double dKinE = Double.parseDouble(energyMatcher.group(1));
            dmon[DMON.KE.ordinal()][step] = (float) UnitConverter.getInstance().convertValue(UnitConverter.RYDBERG, dKinE, UnitConverter.JOULE);

            // an out-of-range temperature is printed as asterisks
            float fTemp = 0.0f;
            // An out-of-range temperature printed as asterisks is stored as 0.
            if(energyMatcher.group(2).indexOf('*') < 0) {
                fTemp = (float) Double.parseDouble(energyMatcher.group(2));
            }
            dmon[DMON.T.ordinal()][step] = fTemp;

            double dTotE = Double.parseDouble(energyMatcher.group(3));
            dmon[DMON.ET.ordinal()][step] = (float) UnitConverter.getInstance().convertValue(UnitConverter.RYDBERG, dTotE, UnitConverter.JOULE);

            KnownProcedures.QEExec qeExec = calcType.getLastStep().getExec();
            vcBox = getCellParametersCell(fsXdat, qeBravaisLattice, qeExec);
        } else if (calcType == KnownProcedures.QECalcType.VC_RELAX) {
            KnownProcedures.QEExec qeExec = calcType.getLastStep().getExec();
            vcBox = getCellParametersCell(fsXdat, qeBravaisLattice, qeExec);
        }
        // Positions follow the next ATOMIC_POSITIONS line, and there must be natom lines in that
        // block.
        findQEItem(fsXdat, "ATOMIC_POSITIONS");
        for(int atomNumber = 0; atomNumber < natom; atomNumber++) {
            // The same regrouping by iattr as in readQEHead, so each atom keeps its slot from
            // frame to frame.
            int i = targetFormat == TargetFormat.SIM ? iattr[atomNumber] : atomNumber;
            // The previous frame's value with the 0.5 shift undone, on the same scale as the file
            // coordinates.
            double dPrevX = x[i] + 0.5;
            double dPrevY = y[i] + 0.5;
            double dPrevZ = z[i] + 0.5;
            fsXdat.readLine();
            // Skips the species name in front of the three coordinates.
            fsXdat.discardNextWord();
            x[i] = fsXdat.getFloat();
            y[i] = fsXdat.getFloat();
            z[i] = fsXdat.getFloat();
            double dCurrX = x[i];
            double dCurrY = y[i];
            double dCurrZ = z[i];
            x[i] = (float) dCurrX - 0.5f;
            y[i] = (float) dCurrY - 0.5f;
            z[i] = (float) dCurrZ - 0.5f;

            // Velocity is the cell-coordinate displacement divided by dt.
            vx[i] = (float) (dCurrX - dPrevX)/dt;
            vy[i] = (float) (dCurrY - dPrevY)/dt;
            vz[i] = (float) (dCurrZ - dPrevZ)/dt;

            pot[i] = 0.0f;
        }
        if (calcType == KnownProcedures.QECalcType.MD) {
            findQEItem(fsXdat, "kinetic energy (Ekin)");
            // Skips four words in front of the kinetic energy value.
            fsXdat.discardNextWord(4);
            double dKinE = fsXdat.getDouble();
            dmon[DMON.KE.ordinal()][step] = (float) UnitConverter.getInstance().convertValue(UnitConverter.RYDBERG, dKinE, UnitConverter.JOULE);

            findQEItem(fsXdat, "temperature");
            fsXdat.discardNextWord(2);

            float fTemp = fsXdat.getFloat();
            // A NaN temperature is stored as 0.
            if (Float.isNaN(fTemp)) {
                dmon[DMON.T.ordinal()][step] = 0;
            } else {
                dmon[DMON.T.ordinal()][step] = fTemp;
            }

            // The total energy is read only when its line is found; otherwise ET keeps its
            // previous value for this step.
            if (findQEItem(fsXdat, "!    total energy")) {
                fsXdat.discardNextWord(4);
                double dTotE = fsXdat.getDouble();
                dmon[DMON.ET.ordinal()][step] = (float) UnitConverter.getInstance().convertValue(UnitConverter.RYDBERG, dTotE, UnitConverter.JOULE);
            }
        }
        if (calcType == KnownProcedures.QECalcType.VC_RELAX || calcType == KnownProcedures.QECalcType.VC_MD) {
            if (vcBox == null) {
                throw new FileStreamException(FileStreamException.ExceptionType.LOG_READ_ERROR);
            }

            // Variable-cell frames replace the header constants with those of the box read for
            // this frame.
            dmon[DMON.a.ordinal()][step] = (float) vcBox.getA();
            dmon[DMON.b.ordinal()][step] = (float) vcBox.getB();
            dmon[DMON.c.ordinal()][step] = (float) vcBox.getC();
            dmon[DMON.A.ordinal()][step] = (float) vcBox.getAlpha();
            dmon[DMON.B.ordinal()][step] = (float) vcBox.getBeta();
            dmon[DMON.G.ordinal()][step] = (float) vcBox.getGamma();

            double[][] vcHMatrix = vcBox.getHMatrix();
            for (int i=0; i<3; i++) {
                for (int j=0; j<3; j++) {
                    hMatrix[i][j] = (float) vcHMatrix[i][j];
                }
            }
        }

    } // readQEStep


    // Reads the Bravais lattice index from the QE output
    private QEBravaisLattice getLattice(FileStream fsXdat) throws FileStreamException {
        // 'bravais-lattice index = 2' gives 2 after three words are skipped;
        // QEBravaisLattice.forIbrav maps the index to a lattice.
        findQEItem(fsXdat, "bravais-lattice index");
        fsXdat.discardNextWord(3);
        int bravaisIndex = fsXdat.getInt();
        return QEBravaisLattice.forIbrav(bravaisIndex);
    } // getLattice

    /**
     * Reads celldm(1) to celldm(6) from two lines, converting only celldm(1) from atomic units
     * with CONST_AU2A, then the three crystal axes a(1) to a(3), skipping three words in front of
     * each vector's values. Only celldm(1) and the axes are passed on to MDBoxTools.getMDBox.
     */
    private MDBox getCellDMCell(FileStream fsXdat, QEBravaisLattice lattice, KnownProcedures.QEExec qeExec) throws FileStreamException {
        double[] celldm = new double[6];
        findQEItem(fsXdat, "celldm(1)=");
        fsXdat.discardNextWord();
        celldm[0] = fsXdat.getDouble()* CONST_AU2A;
        fsXdat.discardNextWord();
        celldm[1] = fsXdat.getDouble();
        fsXdat.discardNextWord();
        celldm[2] = fsXdat.getDouble();

        findQEItem(fsXdat, "celldm(4)=");
        fsXdat.discardNextWord();
        celldm[3] = fsXdat.getDouble();
        fsXdat.discardNextWord();
        celldm[4] = fsXdat.getDouble();
        fsXdat.discardNextWord();
        celldm[5] = fsXdat.getDouble();

        Vertex3D[] crystalAxes = new Vertex3D[3];
        findQEItem(fsXdat, "crystal axes:");
        findQEItem(fsXdat, "a(1)");
        fsXdat.discardNextWord(3);
        crystalAxes[0] = new Vertex3D(fsXdat.getDouble(), fsXdat.getDouble(), fsXdat.getDouble());
        findQEItem(fsXdat, "a(2)");
        fsXdat.discardNextWord(3);
        crystalAxes[1] = new Vertex3D(fsXdat.getDouble(), fsXdat.getDouble(), fsXdat.getDouble());
        findQEItem(fsXdat, "a(3)");
        fsXdat.discardNextWord(3);
        crystalAxes[2] = new Vertex3D(fsXdat.getDouble(), fsXdat.getDouble(), fsXdat.getDouble());
        return MDBoxTools.getMDBox(lattice, crystalAxes, celldm[0], qeExec, qeVersion);
    } // getCellDMCell

    /**
     * Reads the alat value from the CELL_PARAMETERS header, converted with CONST_AU2A, and the
     * three vector lines that follow, then builds the cell with MDBoxTools.getMDBox. findQEItem
     * throws when no such header remains.
     */
    private MDBox getCellParametersCell(FileStream fsXdat, QEBravaisLattice lattice, KnownProcedures.QEExec qeExec) throws FileStreamException {
        Matcher paramsMatcher = findQEItem(fsXdat, QE_CELL_PARAMS_PATTERN, "Failed to locate CELL_PARAMETERS");
        double alat = Double.parseDouble(paramsMatcher.group(1)) * CONST_AU2A;
        Vertex3D[] crystalAxes = new Vertex3D[3];

        fsXdat.readLine();
        crystalAxes[0] = new Vertex3D(fsXdat.getDouble(), fsXdat.getDouble(), fsXdat.getDouble());
        fsXdat.readLine();
        crystalAxes[1] = new Vertex3D(fsXdat.getDouble(), fsXdat.getDouble(), fsXdat.getDouble());

        fsXdat.readLine();
        crystalAxes[2] = new Vertex3D(fsXdat.getDouble(), fsXdat.getDouble(), fsXdat.getDouble());

        return MDBoxTools.getMDBox(lattice, crystalAxes, alat, qeExec, qeVersion);
    } // getCellParametersCell


    /**
     * Converts the string into a byte array of exactly 'requestedLength'
     * bytes: one byte per char, padded with zero bytes.
     *
     * @param input string to convert
     * @param requestedLength length of the result
     * @return converted bytes
     * @throws IOException if the string is longer than 'requestedLength'
     */
    private static byte[] getBytes(String input, int requestedLength) throws IOException {
        // Keeps only the low eight bits of each character and zero-fills up to requestedLength, so
        // a 3-character name in a 4-byte field ends with one zero byte.
        if (input.length() > requestedLength)
            throw new IOException("Too long string: " + input);
        byte[] result = new byte[requestedLength];
        for (int i = 0; i < input.length(); ++i)
            result[i] = (byte) input.charAt(i);
        for (int i = input.length(); i < requestedLength; ++i)
            result[i] = 0;
        return result;
    }


    //основная функция для тестирования
    public static void main(String[] argv) throws IOException {
        // Manual test entry: converts one fixed dump path and prints the status code returned by
        // convertDmp2Sim.
        MasDbSim converter = new MasDbSim();
        int status = converter.convertDmp2Sim("j:\\SCIGRESS Projects\\SCIG-271 LAMMPS minimize of large sample takes long time\\KCl0000.tmp\\KCl.min.dmp",
                "j:\\SCIGRESS Projects\\SCIG-271 LAMMPS minimize of large sample takes long time\\KCl0000.tmp\\KCl.min.sim");
        System.out.println(String.format("Convertion status: %d", status));
    }

}

/*
 * Reads a binary molecular dynamics trajectory and presents it as a map of frames tied to a
 * chemical sample. The file is a sequence of blocks, each wrapped in 4-byte size markers. The
 * constructor parses the header with readHeader, hands this object to SIM2CSF.convert to fill the
 * chemical sample, and builds the time axis and the dependent variable lists. A frame is read in
 * three steps: readFrame(int) seeks to the frame's byte offset, readStep fills the public per-atom
 * arrays and monitor fields from it, and buildFrame packs those values in the order of
 * dependentVariables. Frames of files whose content changes have variable sizes, so they must
 * first be read in sequence; after that, each frame's position is known.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.FrameAccessException;
import com.scigress.SCIGRESSPreferences;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.Bonds;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DiffMessageSet;
import com.scigress.chemicalsample.Groups;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.PartRefList;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.Supergroups;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.UnitConverter;
import com.scigress.window.ChemSampSharedContainer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inherits its frame state from AbstractMap: the variable lists, allFrames, recentFrame,
 * recentFrameNumber, changingFrameData, resetFrameCounter and the chemical sample. It implements
 * Closeable so the open RandomAccessFile can be released.
 */
public class SIMMap extends AbstractMap implements Closeable {
    private static Logger m_log = LogManager.getLogger(SIMMap.class);

    /**
     * Header magic values. isV4OrAfter accepts V4BK or V4SP, and isContentChanging accepts V3SP or
     * V4SP. Any other value, including the default 0 that is kept when the file has no magic
     * block, is read with the older fixed-content layout.
     */
    private static final int V3SP = -844057934;

    private static final int V4BK = -844057668;

    private static final int V4SP = -844057667;

    /** name of SIM file */
    private File simFile;

    /** data input of SIM file */
    private RandomAccessFile dataIn;

    /** Definition of the SIM map file types: magic number in header */
    private int magicNumber = 0;

    /** total number of steps, first output step, last output step, output interval */
    public int ntstep, minit, mfinl, mintv;

    /** time step in fs */
    public float dt;

    /** cut off distance in angstrom */
    public float rcut;

    /**
     * Header counts. nummon, numthe, numrsv and numblk come from the file only for version 4;
     * otherwise readHeader assigns fixed defaults.
     */
    public int natom0, /* (1) MONHDR number of atoms */
            kmol, /* (1) MONHDR number of molecule types */
            nummon, /* (1) MONHDR number of monitor values per frame */
            numthe, /* (1) MONHDR number of thermopartition data */
            numrsv, /* (1) MONHDR number of RSV data blocks */
            numblk; /* (1) MONHDR number of block data per frame */

    public String[] chamol; /* (KMOL) MONHDR names of molecule types */

    /**
     * nummol0 keeps the initial molecule counts. nummol, a clone of it, is overwritten per frame
     * by content-changing files and restored by readStep0.
     */
    public int[] nummol0, /* (KMOL) MONHDR initial number of molecules */
            numatm, /* (KMOL) MONHDR number of atoms in a molecule */
            numbon, /* (KMOL) MONHDR number of bonds in a molecule */
            kindat; /* (KMOL) MONHDR kinds of atoms in a molecule */

    public int[][] kinatm; /* (KMOL,NUMATM) MONHDR all atom types in a molecule */

    public String[][] chatom; /* (KMOL,NUMATM) MONHDR all chatom in a molecule */
    public float[][] cmass, /* (KMOL,NUMATM) MONHDR */
            charge; /* (KMOL,NUMATM) MONHDR */

    public int[][] icb, /* (KMOL,NUMBON) MONHDR */
            jcb; /* (KMOL,NUMBON) MONHDR */

    public String[][] bk; /* (KMOL,NUMBON) MONHDR */

    public float[] x0, /* (ATOM0) MONHDR */
            y0, /* (ATOM0) MONHDR */
            z0; /* (ATOM0) MONHDR */

    /**
     * Initial H-matrix. readHeader fills it column by column from the file, and readStep0 copies
     * it into h for frame 0.
     */
    public float[][] h0; /* (3,3) MONHDR */

    /**
     * Marks molecule types that hold a single molecule of several atoms and no bonds.
     * getUnifiedNumMol and getUnifiedNumAtm report such types as separate one-atom molecules.
     */
    private boolean[] compressedAtom;

    /* MON variables */
    public float temp, /* (1) MON temperature in Kelvin */
            press, /* (1) MON pressure in Pa */
            vol, /* (1) MON volume in A ^ 3 */
            uenrg, /* (1) MON */
            hamilt, /* (1) MON hamiltonian */
            scale, /* (1) MON */
            la, // (1) MON MDBox size variable
            lb, // (1) MON
            lc, // (1) MON
            lalpha, // (1) MON
            lbeta, // (1) MON
            lgamma, // (1) MON
            kener, // (1) MON
            pener, // (1) MON
            enthal, // (1) MON enthalpy
            cpresx, /* (1) MON P_x in Pa */
            cpresy, /* (1) MON P_y in Pa */
            cpresz, /* (1) MON P_z in Pa */
            cpresxy, /* (1) MON P_xy in Pa */
            cpresyz, /* (1) MON P_yz in Pa */
            cpreszx, /* (1) MON P_zx in Pa */

            /* thermopartition */
            enecurx, /* (1) MON */
            enecury, /* (1) MON */
            enecurz, /* (1) MON */
            heatfx, /* (1) MON */
            heatfy, /* (1) MON */
            heatfz; /* (1) MON */

    /**
     * Current frame's H-matrix. readStep reads it column by column, so h[row][col] matches the
     * matrix; row i times the lattice velocity gives the cartesian component i.
     */
    public float[][] h = new float[3][3];

    /**
     * nummol is replaced by the per-frame molecule counts when the content changes; the per-atom
     * arrays below are reallocated whenever the atom count changes.
     */
    public int[] noatom, /* (ATOM0) MON */
            nummol; /* (KMOL) MON */

    public float[] x, /* (ATOM0) MON position X */
            y, /* (ATOM0) MON position Y */
            z, /* (ATOM0) MON position Z */
            vx, /* (ATOM0) MON lattice velocity X in m/s */
            vy, /* (ATOM0) MON lattice velocity Y in m/s */
            vz, /* (ATOM0) MON lattice velocity Z in m/s */
            pot; /* (ATOM0) MON potential energy */

    /**
     * nstep counts the output frames after the initial configuration, so getNumberOfFrames adds
     * one for frame 0. The constructor may lower nstep to the number of whole frames the file
     * really holds.
     */
    public int nstep, /* (1) CALCULATED number of captured frames */
            natom; /* (1) current number of atoms */

    /**
     * Running byte count of the header blocks, summed while readHeader parses them.
     */
    private int total_size;

    /** Lattice parameters */
    public float lca, lcb, lcc, lcalph, lcbeta, lcgamm;

    /** Calculated real velocities of atoms */
    public float[] vvx, /* (ATOM0)CALCULATED */
            vvy, /* (ATOM0)CALCULATED */
            vvz, /* (ATOM0)CALCULATED */
            vv; /* (ATOM0)CALCULATED */
    public float vvmax, /* (1) CALCULATED */
            vvmin; /* (1) CALCULATED */

    /** Calculated temperature of atoms */
    public float[] t; /* (ATOM0)CALCULATED */

    public float tmax, /* (1) CALCULATED */
            tmin; /* (1) CALCULATED */

    /** Calculated internal energies of atoms */
    public float[] e; /* (ATOM0)CALCULATED */
    /**
     * Range fields for the current frame. readStep seeds them from the first atom and updates them
     * from the rest.
     */
    public float emax, /* (1) CALCULATED */
            emin, /* (1) CALCULATED */
            pmax, /* (1) CALCULATED */
            pmin; /* (1) CALCULATED */

    /**
     * Size of chatml, tpatml and idatml: one entry per bonded molecule type plus kindat entries
     * per unbonded type.
     */
    public int numatml;

    public String[] chatml; /* unique atoms and molecules */
    public char[] tpatml; /* type: a atom, m molecule */

    public int[] idatml; /* molecule id */

    public String[][] chaatm; /* (KMOL,KINDAT) unique atoms in a molecule */

    /**
     * Factor that buildFrame multiplies into the energy monitor values before they are stored
     * under the kcal/mol variables.
     */
    private static final double TO_KCAL = 1.4393252151051624E27;

    /**
     * File offset just past the header, where frame 1 starts. It is 0 until readHeader finishes,
     * and getHeaderSize rejects 0.
     */
    private long firstFramePosition;
    /**
     * Bytes per frame for fixed-content files. It is 0 until readStep measures the first frame it
     * reads; content-changing files keep it at 0 and record per-frame sizes in changingFrameData
     * instead.
     */
    private long frameSize;

    /**
     * the list of the Maps which are superimposed
     */
    private Vector<MapFrame> superimposedMapFrames = new Vector<MapFrame>();

    /**
     * Kept so buildFrame can use its dependent count as the number of atoms for the per-atom
     * loops.
     */
    private MapDependent xyzDependent;

    /**
     * Maps each atom PartRef to its index in the per-atom arrays. readFrame clears it, buildFrame
     * refills it, and getSIMIndex reads it.
     */
    private Map<PartRef, Integer> mapToSimIndexMap;

    /**
     * Constructor for SIMMap with given sim file
     * 
     * @param file the .sim file to open
     * @throws IOException
     * @throws CACheException
     */
    public SIMMap(File file) throws IOException, CACheException {
        // A null container makes the other constructor create a fresh ChemicalSample.
        this(file, null);
    }

    /**
     * Constructor for SIMMap with given sim file to have access to shared chemical sample. 
     * 
     * @param file the .sim file to open
     * @param container shared container, or null to create a new chemical sample
     * @throws IOException
     * @throws CACheException
     */
    public SIMMap(File file, ChemSampSharedContainer container) throws IOException,
            CACheException {
        // With no shared container, a new sample is wrapped in one; either way chemicalSample is
        // then taken from the container.
        if(container != null) {
            m_chemSampSharedContainer = container;            
        } else {
            ChemicalSample newSample = new ChemicalSample();
            m_chemSampSharedContainer = new ChemSampSharedContainer(newSample);
        }

        chemicalSample = ChemSampSharedContainer.getChemicalSample(m_chemSampSharedContainer);

        // Registers this map with the sample before the sample is filled from the file.
        chemicalSample.addMap(this);

        mapToSimIndexMap = new HashMap<PartRef,Integer>();
        simFile = file;

        // The header must be parsed first: it opens dataIn and sets the counts, names and initial
        // positions before this object is passed to the converter.
        readHeader();

        SIM2CSF.convert(this, file, chemicalSample);

        // Sets the box origin to -0.5 on each axis and stores the box back into the sample's MD
        // box part.
        MDBox box = chemicalSample.getMDBox();
        box.setOrigin(new double[]{-0.5,-0.5,-0.5}, false);
        chemicalSample.getMDBoxPart().setBox(box);

        // Built after conversion because buildDependentVariables takes the atom and MD box part
        // references from the filled sample.
        buildIndependentVariables();
        buildDependentVariables();


        // For fixed-content files, one frame is read here only so readStep can measure frameSize.
        // Content-changing files skip this, because their frames differ in size.
        if (!isContentChanging()) {
            readFrame();
            if (frameSize > 0) {
                // Counts whole frames after the header and drops any trailing partial frame.
                // Example: 10,500 bytes after the header with frameSize 1,000 gives 10 frames.
                int actualFrameCount = (int) Math.floor((file.length() - firstFramePosition)/ frameSize);
                if (nstep != actualFrameCount) {
                    // correct the number of frames to what the file actually holds
                    nstep = actualFrameCount;
                    // Recomputes the last output step to fit the corrected count. Example: minit
                    // 100, mintv 50, nstep 10 gives mfinl 550. The time axis is then rebuilt,
                    // since it uses mfinl and the frame count.
                    mfinl = mintv * (nstep - 1) + minit;
                    buildIndependentVariables();
                }
            }
        }

    }

    /**
     * Old signature with an extra csf file parameter.
     *
     * @param csfFile ignored
     * @param simFile
     * @param sharedContainer
     * @throws Exception
     */
    @Deprecated
    public SIMMap(File csfFile, File simFile, ChemSampSharedContainer sharedContainer)
            throws Exception {
        // The csfFile argument is not used; the sample comes only from the SIM file.
        this(simFile, sharedContainer);
    }

    @Override
    protected void resetChemicalSampleAndVariables() throws IOException, CACheException {
        // Rebuilds both variable lists from the sample as it stands now, replacing their previous
        // contents.
        buildIndependentVariables();
        buildDependentVariables();
    }

    /**
     * True only for the two version 4 magic values, which change the header layout and supply the
     * monitor counts from the file.
     */
    private boolean isV4OrAfter() {
        return magicNumber == V4BK || magicNumber == V4SP;
    }

    /**
     * True for files whose molecule and atom counts can change between frames, which makes frame
     * sizes vary.
     */
    public boolean isContentChanging() {
        return magicNumber == V3SP || magicNumber == V4SP;
    }

    /**
     * Reads the SIM file header and allocates the per-frame arrays.
     * 
     * @throws IOException
     */
    private void readHeader() throws IOException {
        // Opens dataIn and leaves it open for frame reading. Each block is a 4-byte leading
        // marker, its payload and a 4-byte closing marker; h_size is that marker length, and
        // skipBytes steps over markers and unused payload.
        try {
            dataIn = new RandomAccessFile(simFile, "r");

            int h_size = 4;
            // The first int is the leading marker of the first block. A value of 20 means the file
            // starts directly with a 20-byte block and has no magic number, so magicNumber stays
            // 0.
            int ntype = dataIn.readInt();
            int seek_size;
            if (ntype == 20) {
                seek_size = 20;
                dataIn.skipBytes(seek_size);
                dataIn.skipBytes(h_size); // skip block header size
                total_size = h_size + 20;
            } else {
                // Otherwise the first block holds the 4-byte magic number, followed by a second
                // block of 256 bytes for version 4 or 20 bytes for older files.
                magicNumber = dataIn.readInt();
                dataIn.skipBytes(h_size);
                total_size = h_size + 4;

                if (isV4OrAfter()) // version 4 sim file
                {
                    dataIn.skipBytes(h_size);
                    seek_size = 256;
                    dataIn.skipBytes(seek_size);
                    dataIn.skipBytes(h_size);
                    total_size += h_size * 2 + 256;
                } else
                {
                    dataIn.skipBytes(h_size);
                    seek_size = 20;
                    dataIn.skipBytes(seek_size);
                    dataIn.skipBytes(h_size);
                    total_size += h_size * 2 + 20;
                }

            }

            // Skips a 46-byte block and an 80-byte block without reading them.
            dataIn.skipBytes(h_size);
            seek_size = 46;
            dataIn.skipBytes(seek_size);
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + 16 + 30;

            dataIn.skipBytes(h_size);
            seek_size = 80;
            dataIn.skipBytes(seek_size);
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + 80;

            // In this block the first 4 payload bytes are skipped; then the run length, first
            // output step, last output step and output interval follow, 20 bytes in all.
            dataIn.skipBytes(h_size);
            seek_size = 4;
            dataIn.skipBytes(seek_size);
            ntstep = dataIn.readInt();
            minit = dataIn.readInt();
            mfinl = dataIn.readInt();
            mintv = dataIn.readInt();
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + 20;

            // Time step, 16 skipped bytes, then cutoff distance: 24 payload bytes.
            dataIn.skipBytes(h_size);
            dt = dataIn.readFloat();
            seek_size = 16;
            dataIn.skipBytes(seek_size);
            rcut = dataIn.readFloat();
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + 24;

            dataIn.skipBytes(h_size);
            natom0 = dataIn.readInt();
            natom = natom0;
            kmol = dataIn.readInt();
            // Version 4 stores four more counts in this block. Older files get fixed values
            // instead: 8 monitor values for content-changing files and 6 for the others, no
            // thermopartition or RSV data, and 3 data blocks.
            if (isV4OrAfter()) // version 4
            {
                nummon = dataIn.readInt();
                numthe = dataIn.readInt();
                numrsv = dataIn.readInt();
                numblk = dataIn.readInt();
                dataIn.skipBytes(h_size);
                total_size += h_size * 2 + 24;
            } else {
                if (isContentChanging())
                    nummon = 8;
                else // SP
                    nummon = 6;
                numthe = 0;
                numrsv = 0;
                numblk = 3;
                dataIn.skipBytes(h_size);
                total_size += h_size * 2 + 8;
            }

            // Rejects counts that could not fit in the rest of the file before any array is sized
            // by them. Each molecule type needs at least 36 bytes (a 16-byte name, 4 skipped bytes
            // and four 4-byte counts). Each atom needs 12 bytes for its initial x, y and z.
            checkCount(kmol, 36, "molecule types");
            checkCount(natom0, 12, "atoms");

            // read molecular type
            chamol = new String[kmol];
            nummol0 = new int[kmol];
            numatm = new int[kmol];
            numbon = new int[kmol];
            kindat = new int[kmol];

            dataIn.skipBytes(h_size);
            if (kmol > 0) {
                int l, c;
                byte[] name = new byte[16];
                // Names are 16-byte fields. Bytes are signed, so a zero byte or any byte of 0x80
                // and above ends the name.
                for (l = 0; l < kmol; l++) {
                    dataIn.readFully(name);
                    // name ends at the first zero or non-ASCII byte
                    for (c = 0; c < name.length && name[c] > 0; c++)
                        ;
                    chamol[l] = new String(name, 0, c);
                }

                // Skips one unused int per molecule type between the names and the counts.
                seek_size = 4 * kmol;
                dataIn.skipBytes(seek_size);

                for (l = 0; l < kmol; l++) {
                    nummol0[l] = dataIn.readInt();
                }

                // Working copy that content-changing frames overwrite; nummol0 keeps the header
                // values.
                nummol = nummol0.clone();

                for (l = 0; l < kmol; l++) {
                    numatm[l] = dataIn.readInt();
                }
                for (l = 0; l < kmol; l++) {
                    numbon[l] = dataIn.readInt();
                }
                for (l = 0; l < kmol; l++) {
                    kindat[l] = dataIn.readInt();
                }
            }
            long allAtoms = 0, allBonds = 0;
            for (int l = 0; l < kmol; l++) {
                // A type with negative counts, or with more distinct atom kinds than atoms, makes
                // the header invalid.
                if (numatm[l] < 0 || numbon[l] < 0 || kindat[l] < 0 || kindat[l] > numatm[l]) {
                    throw new IOException("Invalid molecule type definition in " + simFile);
                }
                allAtoms += numatm[l];
                allBonds += numbon[l];
            }
            // Limits from the bytes each entry takes later: 16 per atom (type int, 4-byte name,
            // mass, charge) and 12 per bond (two atom indices and a 4-byte kind).
            checkCount(allAtoms, 16, "atoms in molecule types");
            checkCount(allBonds, 12, "bonds in molecule types");
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + kmol * 4 * (1 + 4 + 2 + 2);

            // tot_bond decides below whether the file has a bond block at all.
            int tot_atom = 0, tot_bond = 0;
            for (int l = 0; l < kmol; l++) {
                tot_atom += numatm[l];
                tot_bond += numbon[l];
            }

            kinatm = new int[kmol][];
            chatom = new String[kmol][];
            cmass = new float[kmol][];
            charge = new float[kmol][];
            for (int l = 0; l < kmol; l++) {
                kinatm[l] = new int[numatm[l]];
                chatom[l] = new String[numatm[l]];
                cmass[l] = new float[numatm[l]];
                charge[l] = new float[numatm[l]];
            }

            // One block holds, for all types in order, every atom type int, then every 4-byte atom
            // name, then every mass, then every charge.
            dataIn.skipBytes(h_size);
            for (int l = 0; l < kmol; l++) {
                for (int c = 0; c < numatm[l]; c++) {
                    kinatm[l][c] = dataIn.readInt();
                }
            }

            // Zero bytes become spaces so every name stays exactly 4 characters.
            // buildDiffMessageSet depends on this when it splits a name at position 2 into element
            // symbol and MD type.
            byte[] name = new byte[4];
            for (int l = 0; l < kmol; l++) {
                for (int c = 0; c < numatm[l]; c++) {
                    for (int j = 0; j < 4; j++) {
                        name[j] = dataIn.readByte();
                        if (name[j] == 0) {
                            name[j] = (byte) ' ';
                        }
                    }
                    chatom[l][c] = new String(name);
                }
            }

            for (int l = 0; l < kmol; l++) {
                for (int c = 0; c < numatm[l]; c++) {
                    cmass[l][c] = dataIn.readFloat();
                }
            }
            for (int l = 0; l < kmol; l++) {
                for (int c = 0; c < numatm[l]; c++) {
                    charge[l][c] = dataIn.readFloat();
                }
            }

            dataIn.skipBytes(h_size);
            total_size += h_size * 2;
            for (int l = 0; l < kmol; l++) {
                total_size += 4 * 4 * numatm[l];
            }

            chaatm = new String[kmol][];
            for (int l = 0; l < kmol; l++) {
                chaatm[l] = new String[kindat[l]];
            }

            /* build the unique atom and molecule names */
            numatml = 0;
            // Bonded types count as one entry (the molecule); unbonded types count one entry per
            // declared atom kind.
            for (int l = 0; l < kmol; l++) {
                if (numbon[l] > 0) {
                    numatml++;
                } else {
                    numatml += kindat[l];
                }
            }

            chatml = new String[numatml];
            tpatml = new char[numatml];
            idatml = new int[numatml];

            int l = 0, ntmp;
            boolean already;

            // Bonded types add one 'm' entry named after the molecule. Unbonded types add one 'a'
            // entry for each atom name seen for the first time within that type.
            for (int i = 0; i < kmol; i++) {
                String[] tmp = new String[103];

                if (numbon[i] > 0) {
                    chatml[l] = chamol[i];
                    tpatml[l] = 'm';
                    idatml[l] = i;
                    l++;
                } else {
                    ntmp = 0;
                    for (int j = 0; j < numatm[i]; j++) {
                        already = false;
                        for (int k = 0; k < ntmp; k++) {
                            if (tmp[k].equals(chatom[i][j])) {
                                already = true;
                            }
                        }
                        if (!already) {
                            chatml[l] = chatom[i][j];
                            tpatml[l] = 'a';
                            idatml[l] = i;
                            tmp[ntmp] = chatom[i][j];
                            ntmp++;
                            l++;
                        }

                    }
                }

                // Fills chaatm[i] with the type's distinct atom names in first-seen order,
                // whatever the bonding. Example: names C1, H1, C1 give [C1, H1].
                ntmp = 0;
                for (int j = 0; j < numatm[i]; j++) {
                    already = false;
                    for (int k = 0; k < ntmp; k++) {
                        if (tmp[k].equals(chatom[i][j])) {
                            already = true;
                        }
                    }
                    if (!already) {
                        chaatm[i][ntmp] = chatom[i][j];
                        tmp[ntmp] = chatom[i][j];
                        ntmp++;
                    }
                }

            }

            // read the bonds connectivity
            if (tot_bond > 0) {

                icb = new int[kmol][];
                jcb = new int[kmol][];
                bk = new String[kmol][];

                for (int i = 0; i < kmol; i++) {
                    icb[i] = new int[numbon[i]];
                    jcb[i] = new int[numbon[i]];
                    bk[i] = new String[numbon[i]];
                }

                dataIn.skipBytes(h_size);

                // For all types, first atom indices of every bond, then second indices, then the
                // 4-byte bond kind codes. Indices count from 1 within the molecule.
                for (int i = 0; i < kmol; i++) {
                    for (int c = 0; c < numbon[i]; c++) {
                        icb[i][c] = dataIn.readInt();
                    }
                }

                for (int i = 0; i < kmol; i++) {
                    for (int c = 0; c < numbon[i]; c++) {
                        jcb[i][c] = dataIn.readInt();
                    }
                }

                byte[] bkbytes = new byte[4];
                for (int i = 0; i < kmol; i++) {
                    for (int c = 0; c < numbon[i]; c++) {
                        dataIn.readFully(bkbytes);
                        bk[i][c] = new String(bkbytes);
                    }
                }

                dataIn.skipBytes(h_size);
                total_size += h_size * 2;
                for (int i = 0; i < kmol; i++) {
                    total_size += 3 * 2 * 2 * numbon[i]; // 3 arrays
                }

            }
            // Initial positions are stored as all x values, then all y, then all z.
            x0 = new float[natom0];
            y0 = new float[natom0];
            z0 = new float[natom0];
            dataIn.skipBytes(h_size);
            // read the initial position
            for (int i = 0; i < natom0; i++) {
                x0[i] = dataIn.readFloat();
            }
            for (int i = 0; i < natom0; i++) {
                y0[i] = dataIn.readFloat();
            }
            for (int i = 0; i < natom0; i++) {
                z0[i] = dataIn.readFloat();
            }
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + 3 * 4 * natom0;

            dataIn.skipBytes(h_size);
            h0 = new float[3][3];
            // The file stores the H-matrix column by column, so it is read into h0[k][i].
            for (int i = 0; i < 3; i++) {
                for (int k = 0; k < 3; k++) {
                    h0[k][i] = dataIn.readFloat();
                }
            }
            dataIn.skipBytes(h_size);
            total_size += h_size * 2 + 9 * 4;

            /* count captured frames */
            nstep = 0;
            for (int i = 1; i <= ntstep; i++)
                if (i >= minit && i <= mfinl && (i - minit) % mintv == 0)
                    nstep++;

            // Per-frame arrays start at the initial atom count. readStep and readStep0 reallocate
            // them when a frame holds a different number of atoms.
            int num = natom;
            x = new float[num];
            y = new float[num];
            z = new float[num];
            vx = new float[num];
            vy = new float[num];
            vz = new float[num];
            vvx = new float[num];
            vvy = new float[num];
            vvz = new float[num];
            vv = new float[num];
            t = new float[num];
            e = new float[num];
            pot = new float[num];

            calculateAnalysisData();

            // The header ends here; every frame offset is computed from this position.
            firstFramePosition = dataIn.getFilePointer();

        } catch (IOException ioe) {
            // On a failed parse the file is closed before the exception is rethrown, so no handle
            // is left open.
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException ioe2) {
                }
            }
            throw ioe;
        }

        // a single unbonded molecule holding several atoms is a compressed atom block
        compressedAtom = new boolean[kmol];
        // Example: one molecule of 50 atoms with no bonds is marked; two such molecules, or a
        // bonded one, are not.
        for (int mi = 0; mi < kmol; mi++) {
            compressedAtom[mi] = numatm[mi] > 1 && nummol0[mi] == 1 && numbon[mi] == 0;
        }

    }


    /**
     * Builds the Vector independentVariables. Adds a MapIndependentVariable object
     * for time in ps to the independentVariables vector
     */
    private void buildIndependentVariables() {
        // replace the old independent variables
        independentVariables.clear();


        // The time range in ps comes from the first and last output steps times dt in fs, divided
        // by 1000. Example: dt 1, minit 100, mfinl 550 gives 0.1 to 0.55 ps over getNumberOfFrames
        // points.
        MapIndependentVariable x = new MapIndependentVariable("Time", "ps", minit * dt / 1000.0F, mfinl * dt / 1000.0F, getNumberOfFrames(), true);
        independentVariables.add(x);
    }

    /**
     * This function builds a Vector of MapDependent objects. This method is called during
     * construction of the Map.
     */
    private void buildDependentVariables() {

        // replace the old dependent variables
        dependentVariables.clear();
        // The order of the additions below is the order in which buildFrame writes the values, so
        // the two methods must change together. The 22 scalar variables come first, then the
        // per-atom variables, then the box variables.
        graphableVariables.clear();

        // Scalar variables use a single null part reference; only those added to
        // graphableVariables are offered for graphing.
        MapDependent yPotE = new MapDependent("not_objcls", "Potential_E", 4, 1, 3, "kcal/mol", new PartRef[]{null});
        dependentVariables.add(yPotE);
        graphableVariables.add(yPotE);

        MapDependent yKinE = new MapDependent("not_objcls", "Kinetic_E", 4, 1, 3, "kcal/mol", new PartRef[]{null});
        dependentVariables.add(yKinE);
        graphableVariables.add(yKinE);

        MapDependent yTotE = new MapDependent("not_objcls", "Total_E", 4, 1, 3, "kcal/mol", new PartRef[]{null});
        dependentVariables.add(yTotE);
        graphableVariables.add(yTotE);

        MapDependent yTemp = new MapDependent("not_objcls", "Temperature", 4, 1, 3, "K", new PartRef[]{null});
        dependentVariables.add(yTemp);
        graphableVariables.add(yTemp);

        MapDependent yIntE = new MapDependent("not_objcls", "Internal_E", 4, 1, 3, "kcal/mol", new PartRef[]{null});
        dependentVariables.add(yIntE);
        graphableVariables.add(yIntE);

        MapDependent yHamiltonian = new MapDependent("not_objcls", "Hamiltonian", 4, 1, 3, "kcal/mol", new PartRef[]{null});
        dependentVariables.add(yHamiltonian);
        graphableVariables.add(yHamiltonian);

        MapDependent yEnthalpy = new MapDependent("not_objcls", "Enthalpy", 4, 1, 3, "kcal/mol", new PartRef[]{null});
        dependentVariables.add(yEnthalpy);
        graphableVariables.add(yEnthalpy);

        MapDependent yPressure = new MapDependent("not_objcls", "Pressure", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressure);
        graphableVariables.add(yPressure);

        MapDependent yPressureX = new MapDependent("not_objcls", "Pressure_X_component", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressureX);
        graphableVariables.add(yPressureX);

        MapDependent yPressureY = new MapDependent("not_objcls", "Pressure_Y_component", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressureY);
        graphableVariables.add(yPressureY);

        MapDependent yPressureZ = new MapDependent("not_objcls", "Pressure_Z_component", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressureZ);
        graphableVariables.add(yPressureZ);

        MapDependent yPressureXY = new MapDependent("not_objcls", "Pressure_XY_component", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressureXY);
        graphableVariables.add(yPressureXY);

        MapDependent yPressureYZ = new MapDependent("not_objcls", "Pressure_YZ_component", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressureYZ);
        graphableVariables.add(yPressureYZ);

        MapDependent yPressureZX = new MapDependent("not_objcls", "Pressure_ZX_component", 4, 1, 3, "Pa", new PartRef[]{null});
        dependentVariables.add(yPressureZX);
        graphableVariables.add(yPressureZX);

        MapDependent yVolume = new MapDependent("not_objcls", "Volume", 4, 1, 3, "A3", new PartRef[]{null});
        dependentVariables.add(yVolume);
        graphableVariables.add(yVolume);

        MapDependent yDensity = new MapDependent("not_objcls", "Density", 4, 1, 3, "g/cm^3", new PartRef[]{null});
        dependentVariables.add(yDensity);
        graphableVariables.add(yDensity);

        MapDependent yPertCurrX = new MapDependent("not_objcls", "Perturbation_Current_X", 4, 1, 3, "x10E-29", new PartRef[]{null});
        dependentVariables.add(yPertCurrX);
        graphableVariables.add(yPertCurrX);

        MapDependent yPertCurrY = new MapDependent("not_objcls", "Perturbation_Current_Y", 4, 1, 3, "x10E-29", new PartRef[]{null});
        dependentVariables.add(yPertCurrY);
        graphableVariables.add(yPertCurrY);

        MapDependent yPertCurrZ = new MapDependent("not_objcls", "Perturbation_Current_Z", 4, 1, 3, "x10E-29", new PartRef[]{null});
        dependentVariables.add(yPertCurrZ);
        graphableVariables.add(yPertCurrZ);

        MapDependent yPertRespX = new MapDependent("not_objcls", "Perturbation_Response_X", 4, 1, 3, "x10E-2", new PartRef[]{null});
        dependentVariables.add(yPertRespX);
        graphableVariables.add(yPertRespX);

        MapDependent yPertRespY = new MapDependent("not_objcls", "Perturbation_Response_Y", 4, 1, 3, "x10E-2", new PartRef[]{null});
        dependentVariables.add(yPertRespY);
        graphableVariables.add(yPertRespY);

        MapDependent yPertRespZ = new MapDependent("not_objcls", "Perturbation_Response_Z", 4, 1, 3, "x10E-2", new PartRef[]{null});
        dependentVariables.add(yPertRespZ);
        graphableVariables.add(yPertRespZ);


        // Atom references are collected in atom-table index order. buildFrame emits per-atom
        // values in this order, mapping each index back to the file's atom order.
        IDSampleProperty atomIDProp = chemicalSample.getAtomsTable().getIDProperty();
        PartRef[] atomRefs = new PartRef[atomIDProp.size()];
        for (int i = 0; i < atomRefs.length; i++) {
            atomRefs[i] = atomIDProp.getPartRef(i);
        }

        // xyz position of the atomic model
        xyzDependent = new MapDependent("atom", "xyz_coordinates", 4, 3, 3, "angstrom", atomRefs);
        dependentVariables.add(xyzDependent);
        
        MapDependent velocityDependent = new MapDependent("atom", "velocity", 4, 3, 3, "metre/second", atomRefs);
        dependentVariables.add(velocityDependent);
        
        MapDependent potEnergyDependent = new MapDependent("atom", "potentialEnergy", 4, 1, 3, "energy_au", atomRefs);
        dependentVariables.add(potEnergyDependent);
        MapDependent intEnergyDependent = new MapDependent("atom", "internalEnergy", 4, 1, 3, "energy_au", atomRefs);
        dependentVariables.add(intEnergyDependent);

        MapDependent atomTempDependent = new MapDependent("atom", "temperature", 4, 1, 3, "Kelvin", atomRefs);
        dependentVariables.add(atomTempDependent);

        // Only the first MD box is referenced; extra boxes are just logged.
        IDSampleProperty boxIDProp = chemicalSample.getMDBoxPart().getIDProperty();
        if(boxIDProp.size() > 1) {
            m_log.error("More than one MD box in csf section! " +boxIDProp.size());
        }

        PartRef[] boxRef = new PartRef[1];
        boxRef[0] = boxIDProp.getPartRef(0);

        MapDependent boxASize = new MapDependent("md_box", "a", 4, 1, 3, "angstrom", boxRef);
        dependentVariables.add(boxASize);
        graphableVariables.add(boxASize);

        MapDependent boxBSize = new MapDependent("md_box", "b", 4, 1, 3, "angstrom", boxRef);
        dependentVariables.add(boxBSize);
        graphableVariables.add(boxBSize);

        MapDependent boxCSize = new MapDependent("md_box", "c", 4, 1, 3, "angstrom", boxRef);
        dependentVariables.add(boxCSize);
        graphableVariables.add(boxCSize);


        MapDependent boxAlpha = new MapDependent("md_box", "alpha", 4, 1, 3, "degree", boxRef);
        dependentVariables.add(boxAlpha);
        graphableVariables.add(boxAlpha);

        MapDependent boxBeta = new MapDependent("md_box", "beta", 4, 1, 3, "degree", boxRef);
        dependentVariables.add(boxBeta);
        graphableVariables.add(boxBeta);

        MapDependent boxGamma = new MapDependent("md_box", "gamma", 4, 1, 3, "degree", boxRef);
        dependentVariables.add(boxGamma);
        graphableVariables.add(boxGamma);

        // 9 sized vecLen
        MapDependent boxHMatrix = new MapDependent("md_box", "H_matrix", 4, 9, 3, "degree", boxRef);
        dependentVariables.add(boxHMatrix);


    }

    /**
     * Throws when a count is negative or its minimum byte size exceeds the bytes left after the
     * file pointer. Example: 1,000 atoms at 12 bytes need 12,000 remaining bytes. The count is a
     * long, so the product does not overflow for int counts.
     */
    private void checkCount(long count, int bytesPerItem, String what) throws IOException {
        long remaining = dataIn.length() - dataIn.getFilePointer();
        if (count < 0 || count * bytesPerItem > remaining) {
            throw new IOException("Invalid number of " + what + " in " + simFile + ": " + count);
        }
    }

    /**
     * Reopens the file after close() or a failed read and positions it at frame 1.
     */
    private void openAtFirstFrame() throws IOException {
        dataIn = new RandomAccessFile(simFile, "r");
        dataIn.seek(firstFramePosition);
    }

    /**
     * Parses one frame starting at the current file pointer. It sets the monitor fields, the
     * H-matrix, box parameters, positions, lattice velocities and energies, plus the derived
     * velocities, temperatures and internal energies. It also records the frame's size or position
     * for later seeking.
     */
    private void readStep(int currentStep) throws IOException {
        int h_size = 4;
        long beforeFramePosition = dataIn.getFilePointer();
        DataInput input;
        try {
            input = dataIn;
            // Once frameSize is known for a fixed-content file, the whole frame is read in one
            // call and parsed from memory, which also leaves the file pointer at the next frame.
            // The first read, and every content-changing read, parses the file directly so the
            // bytes consumed can be measured.
            if (!isContentChanging() && frameSize > 0) {
                // fixed size frames are read into memory at once
                byte[] buffer = new byte[(int) frameSize];
                dataIn.readFully(buffer);
                input = new DataInputStream(new ByteArrayInputStream(buffer));
            }

            input.skipBytes(h_size);
            // Checked against the bytes left from the start of the frame before the monitor array
            // is sized.
            if (nummon < 0 || (long) nummon * 4 > dataIn.length() - beforeFramePosition) {
                throw new IOException("Invalid number of monitor values in " + simFile + ": " + nummon);
            }
            float[] mon = new float[nummon];
            for (int i = 0; i < nummon; i++) {
                mon[i] = input.readFloat();
            }

            // Every monitor field is reset so values missing from a short monitor block read as 0
            // instead of keeping the previous frame's values.
            cpreszx = 0;
            cpresyz = 0;
            cpresxy = 0;
            cpresz = 0;
            cpresy = 0;
            cpresx = 0;
            enthal = 0;
            pener = 0;
            kener = 0;
            lgamma = 0;
            lbeta = 0;
            lalpha = 0;
            lc = 0;
            lb = 0;
            la = 0;
            scale = 0;
            hamilt = 0;
            uenrg = 0;
            vol = 0;
            press = 0;
            temp = 0;

            // The first six monitor values are always temperature, pressure, volume, energy,
            // Hamiltonian and scale. Only blocks of 21 or more values also carry box parameters,
            // kinetic and potential energy, enthalpy and six pressure components. Example: with
            // the older default of 8 values, the last 2 are read but not used.
            if (nummon >= 6) {

                int i = 0;
                temp = mon[i++];
                press = mon[i++];
                vol = mon[i++];
                uenrg = mon[i++];
                hamilt = mon[i++];
                scale = mon[i++];

                // convert press from GPa to Pascal:
                press = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA, press,
                        UnitConverter.PASCAL);

                if (nummon >= 21) {
                    la = mon[i++];
                    lb = mon[i++];
                    lc = mon[i++];
                    lalpha = mon[i++];
                    lbeta = mon[i++];
                    lgamma = mon[i++];
                    kener = mon[i++];
                    pener = mon[i++];
                    enthal = mon[i++];
                    cpresx = mon[i++];
                    cpresy = mon[i++];
                    cpresz = mon[i++];
                    cpresxy = mon[i++];
                    cpresyz = mon[i++];
                    cpreszx = mon[i++];

                    // convert the pressures from GPa to Pascal
                    cpresx = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA,
                            cpresx, UnitConverter.PASCAL);

                    cpresy = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA,
                            cpresy, UnitConverter.PASCAL);

                    cpresz = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA,
                            cpresz, UnitConverter.PASCAL);

                    cpresxy = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA,
                            cpresxy, UnitConverter.PASCAL);

                    cpresyz = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA,
                            cpresyz, UnitConverter.PASCAL);

                    cpreszx = (float) UnitConverter.getInstance().convertValue(UnitConverter.GPA,
                            cpreszx, UnitConverter.PASCAL);
                }

            }

            input.skipBytes(h_size);

            // The thermopartition block holds three energy current and three heat flux values.
            // Without it they are set to 0, so buildFrame writes zeros.
            if (numthe > 0) {
                // thermopartition
                input.skipBytes(h_size);

                enecurx = input.readFloat();
                enecury = input.readFloat();
                enecurz = input.readFloat();

                heatfx = input.readFloat();
                heatfy = input.readFloat();
                heatfz = input.readFloat();

                input.skipBytes(h_size);

            } else {
                enecurz = 0;
                enecury = 0;
                enecurx = 0;

                heatfz = 0;
                heatfy = 0;
                heatfx = 0;
            }
            // The RSV block is skipped by reading its leading size marker and then skipping the
            // payload and the closing marker.
            if (numrsv > 0) {
                int size = input.readInt();
                input.skipBytes(size + h_size);

            }
            input.skipBytes(h_size);
            // Column-by-column order, as for h0 in the header.
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++) {
                    h[k][j] = input.readFloat(); // H-matrix
                }

            input.skipBytes(h_size);

            // without the extended monitor data, derive the box parameters from the H matrix
            if (nummon < 21) {
                double[][] mat = new double[3][3];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        mat[i][j] = h[i][j];
                    }
                }
                MDBox mdBox = MDBox.getMDBox(mat);
                la = (float) mdBox.getA();
                lb = (float) mdBox.getB();
                lc = (float) mdBox.getC();
                lalpha = (float) mdBox.getAlpha();
                lbeta = (float) mdBox.getBeta();
                lgamma = (float) mdBox.getGamma();
            }

            // Holds, per molecule type, how many molecules this frame has beyond the previous
            // counts in nummol.
            int[] nummoldiff = new int[nummol.length];
            boolean frameSizeChanged = false;
            // Content-changing frames carry an extra block: the current atom count, then the close
            // and reopen of a marker pair, then the molecule count of each type.
            if (isContentChanging()) {
                input.skipBytes(h_size);

                // current number of atoms
                int nsatom = input.readInt();
                // Each atom takes 28 bytes later in the frame: three positions, three velocities
                // and one potential energy, 4 bytes each.
                checkCount(nsatom, 28, "atoms");

                input.skipBytes(2 * h_size);

                // current number of molecules of each type
                for (int i = 0; i < kmol; i++) {
                    int nsmol = input.readInt();
                    nummoldiff[i] = nsmol - nummol[i];
                    nummol[i] = nsmol;
                }

                input.skipBytes(h_size);
                // A changed atom count reallocates every per-atom array. It also marks that the
                // molecule diff must be built below.
                if (nsatom != x.length) {
                    frameSizeChanged = true;

                    natom = nsatom;
                    int num = natom;
                    x = new float[num];
                    y = new float[num];
                    z = new float[num];
                    vx = new float[num];
                    vy = new float[num];
                    vz = new float[num];
                    vvx = new float[num];
                    vvy = new float[num];
                    vvz = new float[num];
                    vv = new float[num];
                    t = new float[num];
                    e = new float[num];
                    pot = new float[num];
                }

            }

            input.skipBytes(h_size);

            // Positions are stored as all x, then all y, then all z, each block framed by markers.
            for (int i = 0; i < natom; i++) {
                x[i] = input.readFloat();
            }

            for (int i = 0; i < natom; i++) {
                y[i] = input.readFloat();
            }

            for (int i = 0; i < natom; i++) {
                z[i] = input.readFloat();
            }

            input.skipBytes(h_size);

            input.skipBytes(h_size);

            // Lattice velocities are converted from angstrom per fs to m/s as coefficient times
            // value plus offset, with the factors taken from UnitConverter.
            float velocityACoeff = (float) UnitConverter.getInstance().getCoefficient(
                    UnitConverter.ANGSTROM_FS, UnitConverter.METRE_SECOND);
            float velocityBOffset = (float) UnitConverter.getInstance().getOffset(
                    UnitConverter.ANGSTROM_FS, UnitConverter.METRE_SECOND);

            for (int i = 0; i < natom; i++) {
                vx[i] = input.readFloat() * velocityACoeff + velocityBOffset;
            }

            for (int i = 0; i < natom; i++) {
                vy[i] = input.readFloat() * velocityACoeff + velocityBOffset;
            }

            for (int i = 0; i < natom; i++) {
                vz[i] = input.readFloat() * velocityACoeff + velocityBOffset;
            }

            input.skipBytes(h_size);

            input.skipBytes(h_size);

            for (int i = 0; i < natom; i++) {
                pot[i] = input.readFloat();
            }

            float pmax = pot[0];
            float pmin = pot[0];
            for (int j = 1; j < natom; j++) {
                if (pot[j] > pmax) {
                    pmax = pot[j];
                } else if (pot[j] < pmin) {
                    pmin = pot[j];
                }
            }

            input.skipBytes(h_size);

            // Atoms are stored type by type, molecule by molecule, so I1 walks them in file order.
            // The loop covers nummol[j] times numatm[j] atoms per type, and cmass[j][l] is the
            // mass of atom l in that type.
            if (natom > 0) {
                float velocityRevACoeff = (float) UnitConverter.getInstance().getCoefficient(
                        UnitConverter.METRE_SECOND, UnitConverter.ANGSTROM_FS);
                float velocityRevBOffset = (float) UnitConverter.getInstance().getOffset(
                        UnitConverter.METRE_SECOND, UnitConverter.ANGSTROM_FS);

                float k_Boltzmann = 1.380658e-20F;
                float k_Avogadro = 6.0221367E23F;
                int I1 = 0;
                for (int j = 0; j < kmol; j++) {
                    for (int k = 0; k < nummol[j]; k++) {
                        for (int l = 0; l < numatm[j]; l++) {

                            // cartesian velocity from the lattice velocity
                            float wvx = h[0][0] * vx[I1] + h[0][1] * vy[I1] + h[0][2] * vz[I1];
                            float wvy = h[1][0] * vx[I1] + h[1][1] * vy[I1] + h[1][2] * vz[I1];
                            float wvz = h[2][0] * vx[I1] + h[2][1] * vy[I1] + h[2][2] * vz[I1];
                            vvx[I1] = wvx;
                            vvy[I1] = wvy;
                            vvz[I1] = wvz;
                            vv[I1] = (float) Math.sqrt(wvx * wvx + wvy * wvy + wvz * wvz);

                            // Per-atom temperature is mass over the Avogadro constant, times the
                            // squared speed, divided by 3 times the Boltzmann constant times dt
                            // squared, using the constants as given.
                            t[I1] = cmass[j][l] / k_Avogadro * (wvx * wvx + wvy * wvy + wvz * wvz)
                                    / (dt * dt * 3.0F * k_Boltzmann);

                            // The speed is converted back to angstrom per fs before the kinetic
                            // term of the internal energy is formed. The potential energy is then
                            // added, and both values are scaled by 1E07.
                            wvx = wvx * velocityRevACoeff + velocityRevBOffset;
                            wvy = wvy * velocityRevACoeff + velocityRevBOffset;
                            wvz = wvz * velocityRevACoeff + velocityRevBOffset;

                            e[I1] = 0.5F * cmass[j][l] / k_Avogadro
                                    * (wvx * wvx + wvy * wvy + wvz * wvz)
                                    / (dt * dt) + pot[I1];

                            pot[I1] *= 1E07F;
                            e[I1] *= 1E07F;

                            // The first atom seeds the velocity, temperature and energy ranges;
                            // later atoms extend them.
                            if (I1 > 0) {
                                if (vv[I1] > vvmax) {
                                    vvmax = vv[I1];
                                } else if (vv[I1] < vvmin) {
                                    vvmin = vv[I1];
                                }

                                if (t[I1] > tmax) {
                                    tmax = t[I1];
                                } else if (t[I1] < tmin) {
                                    tmin = t[I1];
                                }

                                if (e[I1] > emax) {
                                    emax = e[I1];
                                } else if (e[I1] < emin) {
                                    emin = e[I1];
                                }
                            }

                            else {
                                vvmax = vv[I1];
                                vvmin = vv[I1];

                                tmax = t[I1];
                                tmin = t[I1];

                                emax = e[I1];
                                emin = e[I1];
                            }
                            I1++;
                        }

                    }
                }
            }

            // Bytes taken from the file for this frame. On the buffered path this equals
            // frameSize.
            int thisFrameSize = (int) (dataIn.getFilePointer() - beforeFramePosition);
            if (isContentChanging()) {
                // Content-changing frames record their start, size and diff set once per frame
                // index; readFrame later sums these sizes to seek. A diff is built only when the
                // atom count changed. It also requires that this frame directly follows the most
                // recent one, because the molecule differences are relative to the previous
                // frame's counts.
                if (changingFrameData[currentStep] == null) {
                    DiffMessageSet diffSet = null;

                    if (frameSizeChanged) {
                        if (currentStep != recentFrameNumber + 1) {
                            throw new IOException("Frames with variable size accessed out of order!");
                        }
                        diffSet = buildDiffMessageSet(nummoldiff);
                    }
                    changingFrameData[currentStep] = new ChangingFrameData(diffSet,
                            beforeFramePosition, thisFrameSize);
                }
            } else if (frameSize == 0) {
                // The first measured frame fixes frameSize for all later seeks in a fixed-content
                // file.
                frameSize = thisFrameSize;
            }
        } catch (IOException ioe) {
            // After a failure the file is closed and dataIn nulled, so the next readFrame reopens
            // it through openAtFirstFrame.
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException ioe2) {
                }
                dataIn = null;
            }
            throw ioe;
        }
    }

    /**
     * Returns the requested frame, from memory if all frames were read or it is the
     * most recent one, otherwise by reading it from the file.
     * 
     * @param i frame number
     * @return the frame
     * @throws FrameAccessException
     */
    @Override
    public MapFrame getFrame(int i) throws FrameAccessException {
        // Frames cached by readFrames are returned from memory; this updates recentFrameNumber but
        // not recentFrame.
        if (allFrames != null && i < allFrames.size()) {
            recentFrameNumber = i;
            return allFrames.get(i);
        }
        // Asking for the most recent frame again returns the frame built last time without reading
        // the file.
        if (i == recentFrameNumber) {
            return recentFrame;
        } else {
            try {
                return readFrame(i);
            } catch (IOException ioe) {
                m_log.error("Failed to read a frame "+i, ioe);
                // I/O failures are logged and rethrown as FrameAccessException, the exception that
                // getFrame declares.
                throw new FrameAccessException(ioe);
            }
        }

    }

    
    /**
     * Reads and stores all the frames so that the user can switch between frames very rapidly.
     * The file is closed after the frames are read.
     * <p>
     * This can be an <b>expensive</b> way to read large files.
     * 
     * @throws IOException
     */
    public void readFrames() throws IOException {
        // Starts with an empty list, so every getFrame call below reads from the file. Frames are
        // read in order 0, 1, 2 and so on, which content-changing files need. The file is closed
        // at the end, and getFrame then serves every frame from memory.
        allFrames = new Vector<MapFrame>();
        for (int i = 0; i < getNumberOfFrames(); i++) {
            allFrames.add(getFrame(i));
        }
        close();
    }

    /**
     * Indicates whether all the frames have been brought into memory by {@link #readFrames()}.
     * 
     * @return true if all frames are in memory.
     */
    public boolean areAllFramesInMemory() {
        // Also false while readFrames is still filling the list.
        return allFrames != null && allFrames.size() == getNumberOfFrames();
    }

    /**
     * Reads the frame following the most recent one.
     * 
     * @throws IOException
     */
    public MapFrame readFrame() throws IOException {
        // Moves one frame past the last frame read. A set resetFrameCounter restarts at frame 1
        // and clears the flag.
        int requestedFrame = recentFrameNumber < 0 ? 1 : recentFrameNumber + 1;
        if (resetFrameCounter) {
            requestedFrame = 1;
            resetFrameCounter = false;
        }
        return readFrame(requestedFrame);
    }

    /**
     * Rebuilds frame 0 from the header alone: the initial H-matrix, box lengths, angles and
     * volume, the initial molecule counts and positions. Velocities, energies and temperatures are
     * zero. h gets its values element by element, so later frame reads that write into h leave h0
     * unchanged.
     */
    private void readStep0() {
        // copy contents, do not share reference on static data
            double[][] mat = new double[3][3];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    mat[i][j] = h0[i][j];
                    h[i][j] = h0[i][j];
                }
            }
            MDBox mdBox = MDBox.getMDBox(mat);
            la = (float) mdBox.getA();
            lb = (float) mdBox.getB();
            lc = (float) mdBox.getC();
            lalpha = (float) mdBox.getAlpha();
            lbeta = (float) mdBox.getBeta();
            lgamma = (float) mdBox.getGamma();
            vol = (float) mdBox.getVolume();
            
            System.arraycopy(nummol0, 0, nummol, 0, nummol.length);
            
            natom = natom0;
            // The per-atom arrays go back to the initial atom count. If the size already matches
            // they are zeroed instead, and the initial positions are copied in either case.
            if (natom != x.length) {
                int num = natom;
                
                x = new float[num];
                y = new float[num];
                z = new float[num];
                vx = new float[num];
                vy = new float[num];
                vz = new float[num];
                vvx = new float[num];
                vvy = new float[num];
                vvz = new float[num];
                vv = new float[num];
                t = new float[num];
                e = new float[num];
                pot = new float[num];
            } else {
                Arrays.fill(vx, 0f);
                Arrays.fill(vy, 0f);
                Arrays.fill(vz, 0f);
                Arrays.fill(vvx, 0f);
                Arrays.fill(vvy, 0f);
                Arrays.fill(vvz, 0f);
                Arrays.fill(vv, 0f);
                Arrays.fill(t, 0f);
                Arrays.fill(e, 0f);
                Arrays.fill(pot, 0f);
            }
            System.arraycopy(x0, 0, x, 0, x.length);
            System.arraycopy(y0, 0, y, 0, y.length);
            System.arraycopy(z0, 0, z, 0, z.length);
            
    }

    
    /**
     * Reads the frame with the given frame number and returns the built MapFrame.
     * For content changing maps all frames before the requested one must already have been read.
     * 
     * @param requestedFrame the frame to read; frame 0 is the initial configuration
     * @return  MapFrame
     * @throws IOException 
     */
    private MapFrame readFrame(int requestedFrame) throws IOException {
        MapFrame retval;
        
        // The atom index map is rebuilt by buildFrame for the frame being read.
        mapToSimIndexMap.clear();

        if (requestedFrame == 0) {
            readStep0();
            // The first read of frame 0 in a content-changing file creates the per-frame table.
            // Frame 0 gets an empty diff and size 0, so frame 1 is found at firstFramePosition.
            if (isContentChanging() && changingFrameData == null) {
                changingFrameData = new ChangingFrameData[getNumberOfFrames()];
                DiffMessageSet init = new DiffMessageSet(new ArrayList<String>());
                changingFrameData[0] = new ChangingFrameData(init, firstFramePosition, 0);
            }
        } else {
            // Reopens the file if a previous read failed or close() was called.
            if (dataIn == null) {
                openAtFirstFrame();
            }

            if (isContentChanging()) {
                if (changingFrameData == null) {
                    throw new IOException("Unknown frame sizes for random access.");
                }
                // The position is the header end plus the recorded sizes of all earlier frames, so
                // each of them must have been read once. Example: sizes 0, 800 and 900 put frame 3
                // at firstFramePosition + 1700.
                long requestedFramePosition = firstFramePosition;
                for (int i = 0; i < requestedFrame; i++) {
                    if (changingFrameData[i] == null) {
                        throw new IOException(
                                "Missing intermediate frame data for random access.");
                    }
                    requestedFramePosition += changingFrameData[i].getFrameSize();
                }
                if (dataIn.getFilePointer() != requestedFramePosition) {
                    dataIn.seek(requestedFramePosition);
                }
            } else {
                // Seek to the desired frame
                if (frameSize == 0 && requestedFrame > 1) {
                    readFrame();
                }
                // Example: firstFramePosition 2,048 and frameSize 1,000 put frame 3 at 4,048.
                // Seeking only when the pointer differs lets sequential reads continue without a
                // seek.
                long requestedFramePosition = firstFramePosition + (requestedFrame - 1)
                        * frameSize;
                if (dataIn.getFilePointer() != requestedFramePosition) {
                    dataIn.seek(requestedFramePosition);
                }
            }
            readStep(requestedFrame);
        }

        if (isContentChanging()) {
            applyDiffMessages(requestedFrame);
        }

        // The frame is cached as the most recent one, which getFrame and the next sequential
        // readFrame use.
        recentFrame = buildFrame();
        recentFrameNumber = requestedFrame;
        retval = recentFrame;

        return retval;
    }

    /*
     * Builds the messages that add the molecules new in this frame, with their
     * atoms, bonds and views, to the chemical sample.
     */
    private DiffMessageSet buildDiffMessageSet(int[] nummoldiff) {
        // Get the supergroups from the current ChemicalSample.
        PartRefList sgRefs = chemicalSample.getSupergroups().getAllSupergroups();

        ArrayList<String> messages = new ArrayList<String>();

        // Keep track of the highest numbered molgroup, bond, atom,
        // atomview, or bondview.
        int molID, bondID, atomID, atomViewID, bondViewID;
        molID = bondID = atomID = atomViewID = bondViewID = 0;
        for (int i = 0; i < nummoldiff.length; i++) {
            if (nummoldiff[i] != 0) {
                // Assume molecules can only be added from the molecule gun
                assert (nummoldiff[i] > 0) : "At present we expect only new molecules from molecule gun";
                for (int j = 0; j < nummoldiff[i]; j++) {
                    // add molgroup mol
                    molID++;
                    messages.add(String.format("add molgroup M%d GroupType Molecule name %s",
                            molID, chamol[i].replace(' ', '_')));

                    // connect molgroup mol to supergroup
                    messages.add(String.format("connect class1 molgroup ID1 M%d "
                            + "class2 supergroup ID2 partID%d ConnectorDFlag 0", molID, sgRefs.get(
                            i).getPartIDasInt()));

                    // Bond ends are given as baseAtomID plus the 1-based index within the
                    // molecule. Example: baseAtomID 6 with bond ends 1 and 2 connects A7 and A8.
                    int baseAtomID = atomID;
                    // add atoms
                    for (int k = 0; k < chatom[i].length; k++) {
                        // The first two characters of the 4-character name give the element
                        // symbol; the rest gives the MD atom type, or "?" when blank.
                        String symbol = chatom[i][k].substring(0, 2).trim();
                        int anum = PeriodicTable.getAtomicNumber(symbol);

                        String mdMeType = chatom[i][k].substring(2).trim();
                        if (mdMeType.length() == 0) {
                            mdMeType = "?";
                        }
                        int mdAtomID = -1;
                        // Unbonded types give every atom MD atom id 1; bonded types number atoms
                        // 1, 2, 3 and so on in file order.
                        if (numbon[i] == 0) {
                            mdAtomID = 1;
                        } else {
                            mdAtomID = k + 1;
                        }
                        int mdAtomTypeID = kinatm[i][k];

                        atomID++;
                        messages.add(String.format("add atom A%d anum %d sym %s xyz_coordinates"
                                + " 0 0 0 me_md_atom_type %s md_atom_id %d md_atom_type_id %d chrg"
                                + " 0 conf unconf", atomID, anum, symbol, mdMeType, mdAtomID,
                                mdAtomTypeID));

                        int dflag = 80;

                        // connect atom to molecule
                        messages.add(String.format("connect class1 molgroup ID1 M%d "
                                + "class2 atom ID2 A%d ConnectorDFlag %d", molID, atomID, dflag));

                        Connectors conn = chemicalSample.getConnectorsTable();

                        // match molecule in new CS
                        // with corresponding molecule in old CS
                        PartRef[] groupRefs = conn
                                .getConnectedMoleculesInConnectorOrder(sgRefs.get(i));
                        // Views are copied only when the supergroup already has a molecule. They
                        // are taken from that molecule's atom with MD atom id 1, and the copy is
                        // also connected to the same window view if there is one.
                        if (groupRefs.length != 0) {
                            // find corresponding atom in old CS
                            PartRef corrAtomRef = chemicalSample.getAtomsTable().getAtomByMDAtomID(
                                    1, groupRefs[0]);
                            if (corrAtomRef != null) {

                                // copy all AtomViews connected to that atom
                                for (PartRef atomViewRef : conn.getConnectedObjects(corrAtomRef,
                                        DataDictionary.ATOMVIEWID)) {
                                    atomViewID++;
                                    messages.add(String.format("copy AtomView partID%d AV%d",
                                            atomViewRef.getPartIDasInt(), atomViewID));

                                    // connect AtomView to said Atom
                                    messages.add(String.format("connect class1 AtomView ID1 AV%d "
                                            + "class2 atom ID2 A%d ConnectorDFlag %d", atomViewID,
                                            atomID, dflag));

                                    // find windowview connected to said AtomView in old CS
                                    PartRef windowViewRef = conn.getOnlyConnectedObjectOfType(
                                            atomViewRef, DataDictionary.WINDOWVIEWID);
                                    if (windowViewRef != null) {
                                        messages.add(String.format("connect class1 AtomView ID1 AV"
                                                + "%d class2 WindowView ID2 partID%d "
                                                + "ConnectorDFlag %d", atomViewID,
                                                windowViewRef.getPartIDasInt(), dflag));
                                    }

                                }
                            }

                        }

                    }

                    if (icb != null) {
                        // add bonds
                        for (int k = 0; k < icb[i].length; k++) {
                            // The bond kind code from the file is turned into a bond type through
                            // its MD code and SIM2CSF.getSCIGRESSBondType.
                            Bonds.MEMDBondType memdBondType = Bonds.MEMDBondType.forCode(bk[i][k].trim());

                            NameID bondType = SIM2CSF.getSCIGRESSBondType(memdBondType);

                            bondID++;
                            messages.add(String.format(
                                    "add bond B%d type %s", bondID, bondType.toString()));

                            // connect atoms to bond
                            int dflag = 160;
                            messages.add(String.format("connect class1 atom ID1 A%d "
                                    + "class2 bond ID2 B%d ConnectorDFlag %d", baseAtomID
                                    + icb[i][k], bondID, dflag));
                            messages.add(String.format("connect class1 atom ID1 A%d "
                                    + "class2 bond ID2 B%d ConnectorDFlag %d", baseAtomID
                                    + jcb[i][k], bondID, dflag));

                            // connect bond to molecule
                            dflag = 80;
                            messages.add(String.format("connect class1 molgroup ID1 M%d "
                                    + "class2 bond ID2 B%d ConnectorDFlag %d", molID, bondID,
                                    dflag));

                            Connectors conn = chemicalSample.getConnectorsTable();

                            // match molecule in new CS
                            // with corresponding molecule in old CS
                            PartRef[] groupRefs = conn
                                    .getConnectedMoleculesInConnectorOrder(sgRefs.get(i));
                            // Bond views are copied from the first bond of the supergroup's first
                            // existing molecule, if it has any bonds.
                            if (groupRefs.length != 0) {
                                // find corresponding bond in old CS
                                PartRef[] corrBondRefs = chemicalSample.getGroups().getGroupBonds(
                                        groupRefs[0]);
                                if (corrBondRefs.length != 0) {
                                    // copy the BondViews connected to that bond
                                    for (PartRef bondViewRef : conn.getConnectedObjects(
                                            corrBondRefs[0], DataDictionary.BONDVIEWID)) {
                                        bondViewID++;
                                        messages.add(String.format("copy BondView partID%d BV%d",
                                                bondViewRef.getPartIDasInt(), bondViewID));
                                        dflag = 80;
                                        messages.add(String.format("connect class1 BondView ID1 BV"
                                                + "%d class2 bond ID2 B%d ConnectorDFlag %d",
                                                bondViewID, bondID, dflag));

                                        // find windowview connected to said BondView in old CS
                                        PartRef windowViewRef = conn.getOnlyConnectedObjectOfType(
                                                bondViewRef, DataDictionary.WINDOWVIEWID);
                                        if (windowViewRef != null) {
                                            messages.add(String.format(
                                                    "connect class1 BondView ID1 BV%d class2 "
                                                            + "WindowView ID2 partID%d "
                                                            + "ConnectorDFlag %d", bondViewID,
                                                    windowViewRef.getPartIDasInt(), dflag));
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        return new DiffMessageSet(messages);
    }

    /**
     * Builds the MapFrame holding the values of all dependent variables for the last read frame.
     * 
     * @return the frame
     */
    private MapFrame buildFrame() {
        // The frame is sized to the sum of components times dependents over all dependent
        // variables. The values below must be added in exactly the order of
        // buildDependentVariables.
        int totalDependentCount = 0;
        for(MapDependent dependent:dependentVariables) {
            totalDependentCount += dependent.getVecLen() * dependent.getDependentCount();
        }
        
        MapFrame frame = new MapFrame(totalDependentCount);

        // Total energy is the sum of the potential and kinetic monitor values, scaled like the
        // other energies.
        frame.addValue(pener * TO_KCAL);    
        frame.addValue(kener * TO_KCAL);    
        frame.addValue((pener+kener) * TO_KCAL);   
        frame.addValue(temp);   
        frame.addValue(uenrg * TO_KCAL);   
        frame.addValue(hamilt * TO_KCAL);
        frame.addValue(enthal * TO_KCAL);   
        frame.addValue(press);   
        frame.addValue(cpresx);   
        frame.addValue(cpresy);  
        frame.addValue(cpresz);
        frame.addValue(cpresxy);   
        frame.addValue(cpresyz);   
        frame.addValue(cpreszx);   
        frame.addValue(vol);   
        frame.addValue(getDensity());  
        // Scaled so the stored numbers match the declared units, x10E-29 for the currents and
        // x10E-2 for the responses.
        frame.addValue(enecurx * 1e29); // because of "x10E-29" in the unit
        frame.addValue(enecury * 1e29);
        frame.addValue(enecurz * 1e29);
        frame.addValue(heatfx * 100); // because of "x10E-2" in the unit
        frame.addValue(heatfy * 100);
        frame.addValue(heatfz * 100);

        // map CSF atom order to SIM atom order (supergroup, molecule, MD atom id)
        int[] csfToSim = new int[xyzDependent.getDependentCount()];

        Supergroups sgTable = chemicalSample.getSupergroups();
        Groups groupTable = chemicalSample.getGroups();
        Atoms atomTable = chemicalSample.getAtomsTable();
        int simIndex = 0;
        for (PartRef sgRef : sgTable.getAllSupergroups()) {
            for(PartRef groupRef : sgTable.getMembersInConnectorOrder(sgRef)) {
                PartRef[] sortedAtoms = groupTable.getGroupAtoms(groupRef);
                atomTable.sortByMDAtomID(sortedAtoms);
                for(PartRef atomRef : sortedAtoms) {
                    mapToSimIndexMap.put(atomRef, simIndex);
                    int csfIndex = atomTable.getIDProperty().IDtoIndex(atomRef);
                    csfToSim[csfIndex] = simIndex;
                    simIndex++;
                }
            }
        }
      
        // Per-atom values are written in atom-table order, each taken from the array slot of its
        // file index.
        for (int i = 0; i < xyzDependent.getDependentCount(); i++) {
            simIndex = csfToSim[i];
            frame.addValue(x[simIndex]);
            frame.addValue(y[simIndex]);
            frame.addValue(z[simIndex]);
        }

        for (int i = 0; i < xyzDependent.getDependentCount(); i++) {
            simIndex = csfToSim[i];
            frame.addValue(vx[simIndex]);
            frame.addValue(vy[simIndex]);
            frame.addValue(vz[simIndex]);
        }
        
        // Potential and internal energies are converted from joules to atomic energy units.
        for (int i = 0; i < xyzDependent.getDependentCount(); i++) {
            double energyAU = UnitConverter.getInstance().convertValue(UnitConverter.JOULE, 
                    pot[csfToSim[i]], UnitConverter.ENERGY_AU);
            frame.addValue(energyAU);
        }

        for (int i = 0; i < xyzDependent.getDependentCount(); i++) {
            double energyAU = UnitConverter.getInstance().convertValue(UnitConverter.JOULE, 
                    e[csfToSim[i]], UnitConverter.ENERGY_AU);
            frame.addValue(energyAU);
        }

        for (int i = 0; i < xyzDependent.getDependentCount(); i++) {
            frame.addValue(t[csfToSim[i]]);
        }

        frame.addValue(la);
        frame.addValue(lb);
        frame.addValue(lc);
        frame.addValue(lalpha);
        frame.addValue(lbeta);
        frame.addValue(lgamma);

        // The H-matrix is written row by row.
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
                frame.addValue(h[j][k]);
            }
        }
        return frame;
    }


    /**
     * Sums the masses of atoms whose DFlag entry is valid, then divides grams by cubic
     * centimetres. Example: 1,000 amu in 1,000 cubic angstrom is 1.66e-21 g over 1e-21 cm^3, about
     * 1.66 g/cm^3. A zero volume gives an infinite or NaN double.
     */
    private double getDensity() {

        Atoms atomsTable = chemicalSample.getAtomsTable();
        double totalMDMass = 0;
        for (int i = 0; i < atomsTable.size(); i++) {
            if (atomsTable.getDFlagProperty().isValid(i)) {
                totalMDMass += atomsTable.getMass(i, false);
            }
        }
    
        double volumeCCM = vol * 1.e-24; // converts A**3 to cm**3
    
        double weight = totalMDMass / 6.022e23; // converts atomic mass unit to gram
    
        double density = weight / volumeCCM;
    
        return density;
    }

    /**
     * Returns the number of frames in the map
     * 
     * @return  int
     */
    @Override
    public int getNumberOfFrames() {
        // Adds frame 0, the initial configuration built from the header.
        return nstep + 1;
    }

    public File getSourceFile() {
        return simFile;
    }

    public void updateSourceFile(File f){
        // Only the stored file reference changes; the file already open for reading stays as it
        // is.
        simFile = f;
    }


    /**
     * Text after the last dot of the file name. Example: run.sim gives sim, while a name with no
     * dot, or only a leading dot such as .sim, gives an empty string.
     */
    public String getSourceFileExtension() {
        String e = "";
        int i = simFile.getName().lastIndexOf('.');
    
        if (i > 0) {
            e = simFile.getName().substring(i + 1);
        }
        return e;
    }

    /**
     * Closes the open randomAccessFile so that the file can be deleted without errors.
     * 
     */
    @Override
    public void close() {
        // Safe to call repeatedly. Nulling dataIn makes the next file read reopen the file at the
        // first frame.
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (IOException ioe) {
            }
            dataIn = null;
        }
    }

    public static void main (String[] argv) throws Exception {
        // Opens a sample file, calls readFrame nstep times in sequence, then closes it.
        SIMMap map = new SIMMap(new File("client/dataio/src/test/sim_map_pair.sim"),null);
        for (int i = 0; i < map.nstep; i++)
            map.readFrame();
        map.close();
    }

    @Override
    public ChemicalSample getChemicalSample() {
        return chemicalSample;
    }

    public Vector<MapDependent> getGraphableDependents() {
        return graphableVariables;
    }


    /**
     * Linear search that returns the first dependent variable with this name, or null when none
     * matches.
     */
    public MapDependent getMapDependent(String name) {
        for(int i = 0; i < dependentVariables.size(); i ++) {
            MapDependent temp = dependentVariables.get(i);
            if(temp.getDependentVariableName().equals(name)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Returns the independent variables of this map.
     */
    @Override
    public Vector<MapIndependentVariable> getMapIndependentVariables() {
        return independentVariables;
    }

    
    /**
     * Returns a vector of MapFrame objects that represent the superimposed Maps
     * @return Vector<MapFrame>
     */
    public Vector<MapFrame> getSuperimposedMapFrames() {
        return superimposedMapFrames; 
    }

    
    /**
     * Performs any necessary clean up on the chemical sample before saving.
     */
    @Override
    public void makeCSReadyForSaving() {
        //Currently, there is nothing to do
    }

    @Override
    public void writeFrames(File f) throws IOException {
        throw new IOException("Saving SIM files not implemented");
    }

    /**
     * Returns the number of molecule types in map
     * 
     * @return int - number of molecule types in map*/
    @Override
    public int getKMol() {
        return kmol;
    }

    /**
     * Returns number of molecules in map
     * 
     * @return int[] numMol
     */
    @Override
    public int[] getNumMol() {
        // Returns the live array, which content-changing frames overwrite and frame 0 restores.
        return nummol;
    }
    
        /**
         * Returns the number of molecules with compressed atom blocks counted per atom.
         * 
         * @return molecule counts per molecule type
         */
        public int[] getUnifiedNumMol() {
            // Example: a type with one molecule of 50 unbonded atoms is reported as 50 molecules
            // here, and as 1 atom per molecule by getUnifiedNumAtm.
            int[] unifiedNummol = nummol.clone();
            for (int mi = 0; mi < compressedAtom.length; mi++) {
                if (compressedAtom[mi]) {
                    unifiedNummol[mi] = numatm[mi];
                }
            }
            return unifiedNummol;
        }

    /**
     * Returns the number of bonds in each molecule
     * 
     * @return int[] numBon
     */
    @Override
    public int[] getNumBon() {
        return numbon;
    }

    /**
     * Returns the atom types in each molecule
     * 
     * @return int[][] kinAtm */
    @Override
    public int[][] getKinAtm() {
        return kinatm;
    }

    /**
     * Returns the number of atoms in each molecule
     * 
     * @return  int[] numAtm*/
    @Override
    public int[] getNumAtm() {
        return numatm;
    }

        /**
         * Returns the number of atoms per molecule with compressed atom blocks counted as single atoms.
         * 
         * @return atom counts per molecule type
         */
        public int[] getUnifiedNumAtm() {
            int[] unifiedNumAtm = numatm.clone();
            for (int mi = 0; mi < compressedAtom.length; mi++) {
                if (compressedAtom[mi]) {
                    unifiedNumAtm[mi] = 1;
                }
            }
            return unifiedNumAtm;
        }

    /**
     * Returns 3x3 array of H matrix
     * 
     * @return float[][] H matrix
     */
    public float[][] getH() {
        // The returned arrays are the live per-frame fields; the next frame read overwrites them,
        // or replaces them when the atom count changes.
        return h;
    }

    
    /**
     * Returns array of x coordinates
     * 
     * @return  float[] x
     */
    public float[] getX() {
        return x;
    }

    /**
     * Returns array of y coordinates
     * 
     * @return  float[] y
     */
    public float[] getY() {
        return y;
    }

    /**
     * Returns array of z coordinates
     * 
     * @return float[] z
     */
    public float[] getZ() {
        return z;
    }

    /**
     * Returns an array of masses for each atom
     * 
     * @return  float[][] cmass - an array of floats where the outer array corresponds to molecule and inner array
     * corresponds to atoms within that molecule
     */
    public float[][] getCMass() {
        return cmass;
    }

    public float[][] getCharge() {
        return charge;
    }

    /**
     * Returns the starting step for the output
     * 
     * @return  int startStep
     */
    public int getStartStepForOutput() {
        return minit;
    }

    /**
     * Returns the interval of steps between output frames
     * 
     * @return  an int indicating the output interval
     */
    public int getStepIntervalForOutput() {
        return mintv;
    }

    /**
     * Returns the total number of steps of run
     * 
     * @return  an int indicating the total number of steps in the run
     */
    public int getLengthOfRun() {
        return ntstep;
    }

    /**
     * Returns the time step in seconds
     * 
     * @return double indicating the time step in seconds
     */
    public double getTimeStep() {
        // dt is stored in fs. Example: 2 fs gives 2e-15 s.
        return dt * 1e-15;
    }

    public String[][] getChaAtm() {
        return chaatm;
    }

    public String[] getChaMol() {
        return chamol;
    }

    public int[] getKindAt() {
        return kindat;
    }

    public int getNAtom() {
        return natom;
    }

    @Override
    public String[][] getChAtom() {
        return chatom;
    }

    public float getPressure() {
        return press;
    }

    public float getPressureX() {
        return cpresx;
    }

    public float getPressureY() {
        return cpresy;
    }

    public float getPressureZ() {
        return cpresz;
    }

    public float getPressureXY() {
        return cpresxy;
    }

    public float getPressureYZ() {
        return cpresyz;
    }

    public float getPressureZX() {
        return cpreszx;
    }

    public float getTemperature() {
        return temp;
    }

    public float getVol() {
        return vol;
    }

    public float[] getRealVelocityX() {
        return vvx;
    }

    public float[] getRealVelocityY() {
        return vvy;
    }

    public float[] getRealVelocityZ() {
        return vvz;
    }

    public float[] getLatticeVelocityX() {
        return vx;
    }

    public float[] getLatticeVelocityY() {
        return vy;
    }

    public float[] getLatticeVelocityZ() {
        return vz;
    }

    public float getCutOffDistance() {
        return rcut;
    }

    public boolean isInitialConfigPresent() {
        return true;
    }

    @Override
    public boolean isLatticeCoordinates() {
        return true;
    }

    public IMap.Source getSource() {
        return IMap.Source.SIM;
    }

    /**
     * Returns the atomic mass of a specified molecule and numatm  
     *
     * @param kmol - molecule type index starting at 0
     * @param numatm - numatm index starting at 0
     * @return - a float indicating the mass of the atom
     */
    public float getAtomicMass(int kmol, int numatm) {
        // Both indices count from 0: molecule type, then atom within that type.
        return cmass[kmol][numatm];
    }

    public float getAtomicCharge(int kmol, int numatm) {
        return charge[kmol][numatm];
    }

    public float getMDBoxLengthA() {
        return la;
    }

    public float getMDBoxLengthB() {
        return lb;
    }

    public float getMDBoxLengthC() {
        return lc;
    }

    public float getMDBoxAlpha() {
        return lalpha;
    }

    public float getMDBoxBeta() {
        return lbeta;
    }

    public float getMDBoxGamma() {
        return lgamma;
    }



    public int getSIMIndex(PartRef atomRef) {
        assert atomRef.isTable(DataDictionary.ATOMID) : "Illegal Table: "+atomRef;
        // The index is the one assigned by the last buildFrame. Unboxing throws
        // NullPointerException when the atom is not in the map, for example before any frame has
        // been built.
        return (int) mapToSimIndexMap.get(atomRef);
    }

    @Override
    public boolean[] getPeriodicConditionAxes() {
        boolean[] result = new boolean[3];
        // Every axis follows the user preference. The z axis is turned off for content-changing
        // files.
        Arrays.fill(result, SCIGRESSPreferences.isApplyPBC2SIM());
        // no periodicity along z for content changing maps
        result[2] &= !isContentChanging();
        return result;
    }


    public long getHeaderSize() {
        // The header size is known only after readHeader has recorded the first frame position.
        if (firstFramePosition==0) {
            throw new RuntimeException("Invalid usage, header size unknown at this moment");
        }
        return firstFramePosition;
    }


    public long getFrameSize() {
        // Fixed-content files know this only after a frame has been measured; content-changing
        // files never set it.
        if (frameSize==0) {
            throw new RuntimeException("Invalid usage, frame size unknown at this moment");
        }
        return frameSize;
    }
}

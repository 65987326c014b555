/*
 * Decodes one binary simulation-input file from a stream into the public fields of this object,
 * which callers read after calling readINP once. The first int is a header value that selects the
 * layout. It decides how long the first name field is, whether extra per-atom and per-component
 * values are present, and whether an optional block follows the atom coordinates. Counts read
 * earlier size the arrays filled later, so every read must stay in exactly this order for the
 * offsets to line up. Fields stay null or zero until readINP runs.
 */
package com.dalvefen.dataio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;

public class INPReader {

	/**
	 * Set by one of the constructors and consumed only by readINP, which wraps it in a
	 * DataInputStream.
	 */
	private InputStream dataSource;

	/**
	 * The four accepted header values. The helper methods at the end sort each one by layout
	 * generation (V2 or V4 in the name) and by whether the optional block after the coordinates is
	 * present (SP versus BK).
	 */
	private static final int V4BK = -844057670;
	private static final int V4SP = -844057669;
	private static final int V2BK = -844057672;
	private static final int V2SP = -844057671;

	/**
	 * magic holds the first int of the file and flsize the second; flsize is stored but plays no
	 * part in how the rest is read.
	 */
	public int magic;
	public int flsize;

	// info
	public String paname;
	public String date;
	public String author;
	public String commen;

	public int iresta, nstep, minit, mfinl, mintv;

	public double dt;

	public int nsbloc, iensem, itemp, ipres;

	public double temps;
	public int maxt, trelax;
	/**
	 * ncst and temp are parallel arrays of length maxt, and they stay null when maxt is zero or
	 * negative.
	 */
	public int[] ncst;
	public double[] temp;

	public double press;
	public int maxp, prelax;
	/**
	 * ncsp and pres follow the same rule as ncst and temp, sized by maxp.
	 */
	public int[] ncsp;
	public double[] pres;

	public int cptype;

	public double alpha, beta, gamma, cubea, cubeb, cubec;

	public int multia, multib, multic;

	public int natom, kmol, nkatom;

	public String[] chamol;
	/**
	 * Each array is indexed by molecule kind, 0 to kmol-1. In the shown reads, cubmol sizes the
	 * template arrays, nummol sizes the per-molecule arrays, numatm gives atoms per molecule, and
	 * numbon gives bonds.
	 */
	public int[] nummol, numatm, numbon, kindat, cubmol;

	/**
	 * Shaped [kind][cubmol[kind]][numatm[kind]].
	 */
	public int iknatm[][][];
	public String chatomc[][][], atmkidc[][][];
	public double amass[][][], charge[][][];
	public double cx[][][], cy[][][], cz[][][];
	/**
	 * Shaped [kind][numbon[kind]].
	 */
	public int icb[][], jcb[][];
	public String bk[][];

	/**
	 * Shaped [kind][nummol[kind]][numatm[kind]]. iattr, the extf arrays and the v arrays are
	 * filled only when isV2OrAfter holds; otherwise they stay zero.
	 */
	public String chatom[][][], atmkid[][][];
	public double x[][][], y[][][], z[][][];
	public int iattr[][][];
	public double extfx[][][], extfy[][][], extfz[][][];
	public double vx[][][], vy[][][], vz[][][];

	/**
	 * Filled only when isSp(magic) holds; otherwise these stay zero or null.
	 */
	public int kgmol;
	public double tempgm[];
	public int ivelco[], ivelfr[], igintv[], ngintv[];
	public double dirthe[], dirphi[], dirpsi[];
	public int ngstep[][];
	public int ngmoln[][];

	public double plposx, plposy, plposz;
	public double planex, planey;

	public int maxmem, korder;

	public double dr;
	public int kcut;
	public double alpcof, fmcoff, wmcoff, heatcp;

	public int ishift, irvelo;

	/**
	 * Read as nine doubles in row-major order: gam[0][0], gam[0][1], gam[0][2], gam[1][0] and so
	 * on.
	 */
	public double gam[][] = new double[3][3];
	public double raterc, esp1;
	public int max1;
	public double esp2;
	public int max2;
	public int icorec, isdist, iveloh, iewalt, iperio;
	public double cputim, ratsup, coreps;
	public int irelax, irwrit, nrstep, nrelax;
	public double rcrel, rrelax;
	public int irense, irquex, irqueh, irquef, irend;

	public int intop1, intop2, intop3, intop4, intop5, intop6, intop7, intop8,
			intop9, intop10, intop11, intop12, intop13, intop14;
	public int intop15, intop16, intop17, intop18;
	/**
	 * Always holds exactly 110 ints, read straight after intop1 to intop18.
	 */
	public int[] intop = new int[110];
	public double realop1, realop2, realop3, realop4, realop5, realop6,
			realop7, realop8;
	public double realop9, realop10, realop11, realop12, realop13, realop14,
			realop15, realop16;
	public double realop17, realop18;
	/**
	 * Always holds exactly 110 doubles, read straight after realop1 to realop18.
	 */
	public double[] realop = new double[110];

	public int def_concon;
	public double def_intercut, def_outercut, def_14scale;
	public int def_coulmflg;
	public double def_dielect;

	public int numcomp;
	/**
	 * Each array is indexed by component, 0 to numcomp-1. The inner arrays of the comp_func fields
	 * have comp_funcnum[i] entries.
	 */
	public int[] comp_concon;
	public double[] comp_intercut;
	public int[] comp_nonbondlg;
	public double[] comp_14scale;
	public double[] comp_c14scale;
	public int[] comp_libsel;
	public String[] comp_libname;
	public int[] comp_funcnum;
	public String[][] comp_funcname;
	public int[][] comp_funcid;
	public int[][] comp_bfuncflg;
	public int[][] comp_funcflg;

	/**
	 * Nested as [potential][function][component][combination][atom or parameter]. A parm row has
	 * parm_num entries and stays all zeros when the matching found flag is not 1.
	 */
	public int bpot_num;
	public int[] lib_id;
	public int[] bfunc_num;
	public int[][] func_id;
	public String[][] func_name;
	public String[][] formula;
	public int[][] atom_num;
	public int[][] parm_num;
	public String[][][] parm_name;
	public int[][] comp_num;
	public int[][][] comp_id;
	public int[][][] combi_num;
	public int[][][][][] atom_id;
	public int[][][][] found;
	public double[][][][][] parm;

	/**
	 * Same nesting as the arrays above; here nkinatom takes the place of atom_id.
	 */
	public int nbpot_num;
	public int[] nlib_id;
	public int[] nbfunc_num;
	public int[][] nfunc_id;
	public String[][] nfunc_name;
	public String[][] nformula;
	public int[][] natom_num;
	public int[][] nparm_num;
	public String[][][] nparm_name;
	public int[][] ncomp_num;
	public int[][][] ncomp_id;
	public int[][][] ncombi_num;
	public int[][][][][] nkinatom;
	public int[][][][] nfound;
	public double[][][][][] nparm;

	/**
	 * Shaped [kind][numatm[kind]], one value per atom of the kind rather than per molecule.
	 */
	public double charge2[][];


	/**
	 * Opens the file at once; a missing or unreadable file surfaces as FileNotFoundException,
	 * which is an IOException.
	 */
	public INPReader(File file) throws IOException {
		dataSource = new FileInputStream(file);
	}

	/**
	 * Keeps the caller's stream as given; nothing is read until readINP.
	 */
	public INPReader(InputStream stream) throws IOException {
		dataSource = stream;
	}

	/**
	 * Reads the whole file in one forward pass using big-endian ints and doubles. If the stream
	 * ends early, DataInputStream throws EOFException and the fields hold whatever was read up to
	 * that point. A negative count read from the file leads to NegativeArraySizeException when the
	 * array is allocated.
	 */
	public void readINP() throws IOException {
		DataInputStream dis = new DataInputStream(dataSource);
		magic = dis.readInt();
		// The dialog is modal and blocks until dismissed, but it does not stop the read. Parsing
		// carries on with the layout the helpers choose for the unknown value.
		if (!isMeINP(magic)) {
			JOptionPane.showMessageDialog
			(null, "This file is not a Material Explorer input file. \nPlease check file type.", "Warning", JOptionPane.WARNING_MESSAGE);

		}
		// The optional block is still read below into the kgmol fields, because skipping its bytes
		// would shift every later offset.
		if(isSp(magic)){
			JOptionPane.showMessageDialog
			(null, "Molecule Gun settings are ignored. \nOther settings are loaded.", "Caution", JOptionPane.INFORMATION_MESSAGE);
		}
		flsize = dis.readInt();
		// These buffers are reused for every fixed-width text field. Each new String decodes the
		// whole buffer with the platform charset, padding bytes included, and keeps its own copy,
		// so refilling a buffer does not change earlier strings.
		byte[] bytes20 = new byte[20];
		byte[] bytes256 = new byte[256];
		// Worked example: with a V4 header the bytes before iresta are 4+4+256+8+30+80 = 382. With
		// any other header they are 4+4+20+8+30+80 = 146.
		if (isV4OrAfter(magic)) {
			dis.readFully(bytes256);
			paname = new String(bytes256);
		} else {
			dis.readFully(bytes20);
			paname = new String(bytes20);
		}
		byte[] bytes8 = new byte[8];
		dis.readFully(bytes8);
		date = new String(bytes8);
		byte[] bytes30 = new byte[30];
		dis.readFully(bytes30);
		author = new String(bytes30);
		byte[] bytes80 = new byte[80];
		dis.readFully(bytes80);
		commen = new String(bytes80);
		iresta = dis.readInt();
		nstep = dis.readInt();
		minit = dis.readInt();
		mfinl = dis.readInt();
		mintv = dis.readInt();
		dt = dis.readDouble();
		nsbloc = dis.readInt();
		iensem = dis.readInt();
		itemp = dis.readInt();
		ipres = dis.readInt();
		temps = dis.readDouble();
		maxt = dis.readInt();
		trelax = dis.readInt();
		if (maxt > 0) {
			ncst = new int[maxt];
			temp = new double[maxt];
			// Each entry is an int followed by a double, 12 bytes, so maxt = 3 consumes 36 bytes.
			for (int i = 0; i < maxt; i++) {
				ncst[i] = dis.readInt();
				temp[i] = dis.readDouble();
			}
		}
		press = dis.readDouble();
		maxp = dis.readInt();
		prelax = dis.readInt();
		if (maxp > 0) {
			ncsp = new int[maxp];
			pres = new double[maxp];
			for (int i = 0; i < maxp; i++) {
				ncsp[i] = dis.readInt();
				pres[i] = dis.readDouble();
			}
		}
		cptype = dis.readInt();
		alpha = dis.readDouble();
		beta = dis.readDouble();
		gamma = dis.readDouble();
		cubea = dis.readDouble();
		cubeb = dis.readDouble();
		cubec = dis.readDouble();
		multia = dis.readInt();
		multib = dis.readInt();
		multic = dis.readInt();
		natom = dis.readInt();
		kmol = dis.readInt();
		nkatom = dis.readInt();
		// kmol sizes every per-kind array from here to the final charge2 block.
		chamol = new String[kmol];
		nummol = new int[kmol];
		numatm = new int[kmol];
		numbon = new int[kmol];
		kindat = new int[kmol];
		cubmol = new int[kmol];
		// Each kind record is a 16-byte name plus five ints, 36 bytes in all.
		for (int i = 0; i < kmol; i++) {
			byte[] bytes16 = new byte[16];
			dis.readFully(bytes16);
			chamol[i] = new String(bytes16);
			nummol[i] = dis.readInt();
			numatm[i] = dis.readInt();
			numbon[i] = dis.readInt();
			kindat[i] = dis.readInt();
			cubmol[i] = dis.readInt();
		}
		// A single two-byte buffer serves every two-character atom and bond label below.
		byte[] bytes2 = new byte[2];
		iknatm = new int[kmol][][];
		chatomc = new String[kmol][][];
		atmkidc = new String[kmol][][];
		amass = new double[kmol][][];
		charge = new double[kmol][][];
		cx = new double[kmol][][];
		cy = new double[kmol][][];
		cz = new double[kmol][][];
		// Allocation and reading happen in the same loop because each kind has its own cubmol and
		// numatm. Each atom record is one int, two 2-byte labels and five doubles, 48 bytes.
		for (int i = 0; i < kmol; i++) {
			iknatm[i] = new int[cubmol[i]][numatm[i]];
			chatomc[i] = new String[cubmol[i]][numatm[i]];
			atmkidc[i] = new String[cubmol[i]][numatm[i]];
			amass[i] = new double[cubmol[i]][numatm[i]];
			charge[i] = new double[cubmol[i]][numatm[i]];
			cx[i] = new double[cubmol[i]][numatm[i]];
			cy[i] = new double[cubmol[i]][numatm[i]];
			cz[i] = new double[cubmol[i]][numatm[i]];
			for (int j = 0; j < cubmol[i]; j++) {
				for (int k = 0; k < numatm[i]; k++) {
					iknatm[i][j][k] = dis.readInt();
					dis.readFully(bytes2);
					chatomc[i][j][k] = new String(bytes2);
					dis.readFully(bytes2);
					atmkidc[i][j][k] = new String(bytes2);
					amass[i][j][k] = dis.readDouble();
					charge[i][j][k] = dis.readDouble();
					cx[i][j][k] = dis.readDouble();
					cy[i][j][k] = dis.readDouble();
					cz[i][j][k] = dis.readDouble();
				}
			}
		}

		// Each bond record is two ints and a 2-byte label, 10 bytes.
		icb = new int[kmol][];
		jcb = new int[kmol][];
		bk = new String[kmol][];
		for (int i = 0; i < kmol; i++) {
			icb[i] = new int[numbon[i]];
			jcb[i] = new int[numbon[i]];
			bk[i] = new String[numbon[i]];
			for (int j = 0; j < numbon[i]; j++) {
				icb[i][j] = dis.readInt();
				jcb[i][j] = dis.readInt();
				dis.readFully(bytes2);
				bk[i][j] = new String(bytes2);
			}
		}

		// per-atom data that is read and discarded
		for (int i = 0; i < kmol; i++) {
			// Only kinds with at least one bond carry this block, one 40-byte record per atom. The
			// condition must match the file exactly or every later field is misread.
			if (numbon[i] > 0) {
				for (int j = 0; j < numatm[i]; j++) {
					dis.readFully(bytes2);
					dis.readFully(bytes2);
					dis.readDouble();
					dis.readInt();
					dis.readDouble();
					dis.readInt();
					dis.readDouble();
					dis.readInt();
				}
			}
		}

		chatom = new String[kmol][][];
		atmkid = new String[kmol][][];
		x = new double[kmol][][];
		y = new double[kmol][][];
		z = new double[kmol][][];
		iattr = new int[kmol][][];
		extfx = new double[kmol][][];
		extfy = new double[kmol][][];
		extfz = new double[kmol][][];
		vx = new double[kmol][][];
		vy = new double[kmol][][];
		vz = new double[kmol][][];

		// Records are per real molecule (nummol), not per template (cubmol). Each is 28 bytes, or
		// 80 bytes when the V2 extras follow.
		for (int i = 0; i < kmol; i++) {
			chatom[i] = new String[nummol[i]][numatm[i]];
			atmkid[i] = new String[nummol[i]][numatm[i]];
			x[i] = new double[nummol[i]][numatm[i]];
			y[i] = new double[nummol[i]][numatm[i]];
			z[i] = new double[nummol[i]][numatm[i]];
			iattr[i] = new int[nummol[i]][numatm[i]];
			extfx[i] = new double[nummol[i]][numatm[i]];
			extfy[i] = new double[nummol[i]][numatm[i]];
			extfz[i] = new double[nummol[i]][numatm[i]];
			vx[i] = new double[nummol[i]][numatm[i]];
			vy[i] = new double[nummol[i]][numatm[i]];
			vz[i] = new double[nummol[i]][numatm[i]];
			for (int j = 0; j < nummol[i]; j++) {
				for (int k = 0; k < numatm[i]; k++) {
					dis.readFully(bytes2);
					chatom[i][j][k] = new String(bytes2);
					dis.readFully(bytes2);
					atmkid[i][j][k] = new String(bytes2);
					x[i][j][k] = dis.readDouble();
					y[i][j][k] = dis.readDouble();
					z[i][j][k] = dis.readDouble();
					// isV2OrAfter is true for all four accepted header values, so only an
					// unrecognised header leaves out the 52 extra bytes per atom.
					if (isV2OrAfter(magic)) {
						iattr[i][j][k] = dis.readInt();
						extfx[i][j][k] = dis.readDouble();
						extfy[i][j][k] = dis.readDouble();
						extfz[i][j][k] = dis.readDouble();
						vx[i][j][k] = dis.readDouble();
						vy[i][j][k] = dis.readDouble();
						vz[i][j][k] = dis.readDouble();
					}
				}
			}
		}

		// Two passes are needed: the first reads a fixed 52-byte record per entry, which includes
		// ngintv, and the second uses ngintv to size each interval list.
		if (isSp(magic)) {
			kgmol = dis.readInt();
			tempgm = new double[kgmol];
			ivelco = new int[kgmol];
			ivelfr = new int[kgmol];
			igintv = new int[kgmol];
			ngintv = new int[kgmol];
			dirthe = new double[kgmol];
			dirphi = new double[kgmol];
			dirpsi = new double[kgmol];
			for (int i = 0; i < kgmol; i++) {
				tempgm[i] = dis.readDouble();
				ivelco[i] = dis.readInt();
				ivelfr[i] = dis.readInt();
				igintv[i] = dis.readInt();
				ngintv[i] = dis.readInt();
				dirthe[i] = dis.readDouble();
				dirphi[i] = dis.readDouble();
				dirpsi[i] = dis.readDouble();
			}
			ngstep = new int[kgmol][];
			ngmoln = new int[kgmol][];
			for (int i = 0; i < kgmol; i++) {
				// With ngintv[i] = 2, two int pairs are read for entry i, and ngstep[i] and
				// ngmoln[i] each get length 2.
				ngstep[i] = new int[ngintv[i]];
				ngmoln[i] = new int[ngintv[i]];
				for (int j = 0; j < ngintv[i]; j++) {
					ngstep[i][j] = dis.readInt();
					ngmoln[i][j] = dis.readInt();
				}
			}
			plposx = dis.readDouble();
			plposy = dis.readDouble();
			plposz = dis.readDouble();
			planex = dis.readDouble();
			planey = dis.readDouble();
		}

		// From here up to numcomp the layout has no counts, so it is the same size for every file
		// of a given header.
		maxmem = dis.readInt();
		korder = dis.readInt();
		dr = dis.readDouble();
		kcut = dis.readInt();
		alpcof = dis.readDouble();
		fmcoff = dis.readDouble();
		wmcoff = dis.readDouble();
		heatcp = dis.readDouble();
		ishift = dis.readInt();
		irvelo = dis.readInt();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				gam[i][j] = dis.readDouble();
			}
		}
		raterc = dis.readDouble(); esp1 = dis.readDouble();
		max1 = dis.readInt(); esp2 = dis.readDouble();
		max2 = dis.readInt(); icorec = dis.readInt();
		isdist = dis.readInt(); iveloh = dis.readInt();
		iewalt = dis.readInt(); iperio = dis.readInt();
		cputim = dis.readDouble(); ratsup = dis.readDouble();
		coreps = dis.readDouble(); irelax = dis.readInt();
		irwrit = dis.readInt(); nrstep = dis.readInt();
		nrelax = dis.readInt(); rcrel = dis.readDouble();
		rrelax = dis.readDouble(); irense = dis.readInt();
		irquex = dis.readInt(); irqueh = dis.readInt();
		irquef = dis.readInt(); irend = dis.readInt();
		intop1 = dis.readInt(); intop2 = dis.readInt();
		intop3 = dis.readInt(); intop4 = dis.readInt();
		intop5 = dis.readInt(); intop6 = dis.readInt();
		intop7 = dis.readInt(); intop8 = dis.readInt();
		intop9 = dis.readInt(); intop10 = dis.readInt();
		intop11 = dis.readInt(); intop12 = dis.readInt();
		intop13 = dis.readInt(); intop14 = dis.readInt();
		intop15 = dis.readInt(); intop16 = dis.readInt();
		intop17 = dis.readInt(); intop18 = dis.readInt();
		// Together with intop1 to intop18 this makes 128 ints, 512 bytes.
		for (int i = 0; i < 110; i++) {
			intop[i] = dis.readInt();
		}
		realop1 = dis.readDouble(); realop2 = dis.readDouble();
		realop3 = dis.readDouble(); realop4 = dis.readDouble();
		realop5 = dis.readDouble(); realop6 = dis.readDouble();
		realop7 = dis.readDouble(); realop8 = dis.readDouble();
		realop9 = dis.readDouble(); realop10 = dis.readDouble();
		realop11 = dis.readDouble(); realop12 = dis.readDouble();
		realop13 = dis.readDouble(); realop14 = dis.readDouble();
		realop15 = dis.readDouble(); realop16 = dis.readDouble();
		realop17 = dis.readDouble(); realop18 = dis.readDouble();
		// Together with realop1 to realop18 this makes 128 doubles, 1024 bytes.
		for (int i = 0; i < 110; i++) {
			realop[i] = dis.readDouble();
		}
		def_concon = dis.readInt(); def_intercut = dis.readDouble();
		def_outercut = dis.readDouble(); def_14scale = dis.readDouble();
		def_coulmflg = dis.readInt(); def_dielect = dis.readDouble();
		numcomp = dis.readInt();
		comp_concon = new int[numcomp];
		comp_intercut = new double[numcomp];
		comp_nonbondlg = new int[numcomp];
		comp_14scale = new double[numcomp];
		comp_c14scale = new double[numcomp];
		comp_libsel = new int[numcomp];
		comp_libname = new String[numcomp];
		comp_funcnum = new int[numcomp];
		comp_funcname = new String[numcomp][];
		comp_funcid = new int[numcomp][];
		comp_bfuncflg = new int[numcomp][];
		comp_funcflg = new int[numcomp][];
		for (int i = 0; i < numcomp; i++) {
			comp_concon[i] = dis.readInt();
			comp_intercut[i] = dis.readDouble();
			comp_nonbondlg[i] = dis.readInt();
			comp_14scale[i] = dis.readDouble();
			// Without the V2 layout the file has no separate value, so comp_c14scale copies
			// comp_14scale for that component.
			if (isV2OrAfter(magic)) {
				comp_c14scale[i] = dis.readDouble();
			} else {
				comp_c14scale[i] = comp_14scale[i];
			}
			comp_libsel[i] = dis.readInt();
			// This library name is always 20 bytes, whatever the header says about the first name
			// field.
			dis.readFully(bytes20);
			comp_libname[i] = new String(bytes20);
			comp_funcnum[i] = dis.readInt();
			comp_funcname[i] = new String[comp_funcnum[i]];
			comp_funcid[i] = new int[comp_funcnum[i]];
			comp_bfuncflg[i] = new int[comp_funcnum[i]];
			comp_funcflg[i] = new int[comp_funcnum[i]];
			// Each function entry is a 30-byte name and three ints, 42 bytes.
			for (int j = 0; j < comp_funcnum[i]; j++) {
				dis.readFully(bytes30);
				comp_funcname[i][j] = new String(bytes30);
				comp_funcid[i][j] = dis.readInt();
				comp_bfuncflg[i][j] = dis.readInt();
				comp_funcflg[i][j] = dis.readInt();
			}
		}
		bpot_num = dis.readInt();
		lib_id = new int[bpot_num];
		bfunc_num = new int[bpot_num];
		func_id = new int[bpot_num][];
		func_name = new String[bpot_num][];
		formula = new String[bpot_num][];
		atom_num = new int[bpot_num][];
		parm_num = new int[bpot_num][];
		parm_name = new String[bpot_num][][];
		comp_num = new int[bpot_num][];
		comp_id = new int[bpot_num][][];
		combi_num = new int[bpot_num][][];
		atom_id = new int[bpot_num][][][][];
		found = new int[bpot_num][][][];
		parm = new double[bpot_num][][][][];
		// Every parameter name in both potential tables is 15 bytes.
		byte[] bytes15 = new byte[15];
		for (int i = 0; i < bpot_num; i++) {
			lib_id[i] = dis.readInt();
			bfunc_num[i] = dis.readInt();
			func_id[i] = new int[bfunc_num[i]];
			func_name[i] = new String[bfunc_num[i]];
			formula[i] = new String[bfunc_num[i]];
			atom_num[i] = new int[bfunc_num[i]];
			parm_num[i] = new int[bfunc_num[i]];
			parm_name[i] = new String[bfunc_num[i]][];
			comp_num[i] = new int[bfunc_num[i]];
			comp_id[i] = new int[bfunc_num[i]][];
			combi_num[i] = new int[bfunc_num[i]][];
			atom_id[i] = new int[bfunc_num[i]][][][];
			found[i] = new int[bfunc_num[i]][][];
			parm[i] = new double[bfunc_num[i]][][][];
			// bfunc_num[i] must be read before this loop, because it sizes every per-function
			// array allocated just above.
			for (int j = 0; j < bfunc_num[i]; j++) {
				func_id[i][j] = dis.readInt();
				dis.readFully(bytes30);
				func_name[i][j] = new String(bytes30);
				dis.readFully(bytes80);
				formula[i][j] = new String(bytes80);
				atom_num[i][j] = dis.readInt();
				parm_num[i][j] = dis.readInt();
				parm_name[i][j] = new String[parm_num[i][j]];
				for (int k = 0; k < parm_num[i][j]; k++) {
					dis.readFully(bytes15);
					parm_name[i][j][k] = new String(bytes15);
				}
				comp_num[i][j] = dis.readInt();
				comp_id[i][j] = new int[comp_num[i][j]];
				combi_num[i][j] = new int[comp_num[i][j]];
				atom_id[i][j] = new int[comp_num[i][j]][][];
				found[i][j] = new int[comp_num[i][j]][];
				parm[i][j] = new double[comp_num[i][j]][][];
				// For each component the file holds an id, a combination count, and then for each
				// combination atom_num ints, a found flag, and parameters when the flag is 1.
				for (int k = 0; k < comp_num[i][j]; k++) {
					comp_id[i][j][k] = dis.readInt();
					combi_num[i][j][k] = dis.readInt();
					atom_id[i][j][k] = new int[combi_num[i][j][k]][];
					found[i][j][k] = new int[combi_num[i][j][k]];
					parm[i][j][k] = new double[combi_num[i][j][k]][];
					for (int l = 0; l < combi_num[i][j][k]; l++) {
						// Worked example: with atom_num 2 and parm_num 3, a combination flagged 1
						// takes 2*4+4+3*8 = 36 bytes. Flagged 0, it takes 12 bytes and its parm
						// row stays three zeros.
						atom_id[i][j][k][l] = new int[atom_num[i][j]];
						for (int m = 0; m < atom_num[i][j]; m++) {
							atom_id[i][j][k][l][m] = dis.readInt();
						}
						found[i][j][k][l] = dis.readInt();
						parm[i][j][k][l] = new double[parm_num[i][j]];
						// Only the exact value 1 means parameters follow; any other flag value
						// reads none.
						if (found[i][j][k][l] == 1) {
							for (int m = 0; m < parm_num[i][j]; m++) {
								parm[i][j][k][l][m] = dis.readDouble();
							}
						}
					}
				}
			}
		}

		// Same record layout as the table above, read into the n-prefixed fields, and it must come
		// after it.
		nbpot_num = dis.readInt();
		nlib_id = new int[nbpot_num];
		nbfunc_num = new int[nbpot_num];
		nfunc_id = new int[nbpot_num][];
		nfunc_name = new String[nbpot_num][];
		nformula = new String[nbpot_num][];
		natom_num = new int[nbpot_num][];
		nparm_num = new int[nbpot_num][];
		nparm_name = new String[nbpot_num][][];
		ncomp_num = new int[nbpot_num][];
		ncomp_id = new int[nbpot_num][][];
		ncombi_num = new int[nbpot_num][][];
		nkinatom = new int[nbpot_num][][][][];
		nfound = new int[nbpot_num][][][];
		nparm = new double[nbpot_num][][][][];
		for (int i = 0; i < nbpot_num; i++) {
			nlib_id[i] = dis.readInt();
			nbfunc_num[i] = dis.readInt();
			nfunc_id[i] = new int[nbfunc_num[i]];
			nfunc_name[i] = new String[nbfunc_num[i]];
			nformula[i] = new String[nbfunc_num[i]];
			natom_num[i] = new int[nbfunc_num[i]];
			nparm_num[i] = new int[nbfunc_num[i]];
			nparm_name[i] = new String[nbfunc_num[i]][];
			ncomp_num[i] = new int[nbfunc_num[i]];
			ncomp_id[i] = new int[nbfunc_num[i]][];
			ncombi_num[i] = new int[nbfunc_num[i]][];
			nkinatom[i] = new int[nbfunc_num[i]][][][];
			nfound[i] = new int[nbfunc_num[i]][][];
			nparm[i] = new double[nbfunc_num[i]][][][];
			for (int j = 0; j < nbfunc_num[i]; j++) {
				nfunc_id[i][j] = dis.readInt();
				dis.readFully(bytes30);
				nfunc_name[i][j] = new String(bytes30);
				dis.readFully(bytes80);
				nformula[i][j] = new String(bytes80);
				natom_num[i][j] = dis.readInt();
				nparm_num[i][j] = dis.readInt();
				nparm_name[i][j] = new String[nparm_num[i][j]];
				for (int k = 0; k < nparm_num[i][j]; k++) {
					dis.readFully(bytes15);
					nparm_name[i][j][k] = new String(bytes15);
				}
				ncomp_num[i][j] = dis.readInt();
				ncomp_id[i][j] = new int[ncomp_num[i][j]];
				ncombi_num[i][j] = new int[ncomp_num[i][j]];
				nkinatom[i][j] = new int[ncomp_num[i][j]][][];
				nfound[i][j] = new int[ncomp_num[i][j]][];
				nparm[i][j] = new double[ncomp_num[i][j]][][];
				for (int k = 0; k < ncomp_num[i][j]; k++) {
					ncomp_id[i][j][k] = dis.readInt();
					ncombi_num[i][j][k] = dis.readInt();
					nkinatom[i][j][k] = new int[ncombi_num[i][j][k]][];
					nfound[i][j][k] = new int[ncombi_num[i][j][k]];
					nparm[i][j][k] = new double[ncombi_num[i][j][k]][];
					for (int l = 0; l < ncombi_num[i][j][k]; l++) {
						nkinatom[i][j][k][l] = new int[natom_num[i][j]];
						for (int m = 0; m < natom_num[i][j]; m++) {
							nkinatom[i][j][k][l][m] = dis.readInt();
						}
						nfound[i][j][k][l] = dis.readInt();
						nparm[i][j][k][l] = new double[nparm_num[i][j]];
						if (nfound[i][j][k][l] == 1) {
							for (int m = 0; m < nparm_num[i][j]; m++) {
								nparm[i][j][k][l][m] = dis.readDouble();
							}
						}
					}
				}
			}
		}

		// One double per atom of each kind. For example, numatm = {3, 5} consumes 8 doubles.
		charge2 = new double[kmol][];
		for (int i = 0; i < kmol; i++) {
			charge2[i] = new double[numatm[i]];
			for (int j = 0; j < numatm[i]; j++) {
				charge2[i][j] = dis.readDouble();
			}
		}

	}

	/**
	 * Returns true only for V4BK and V4SP; any value not listed gives false, which selects the
	 * 20-byte name.
	 */
	private boolean isV4OrAfter(int magic) {
		boolean isV4OrAfter = false;
		switch (magic) {
		case V2BK:
			isV4OrAfter = false;
			break;
		case V2SP:
			isV4OrAfter = false;
			break;
		case V4BK:
			isV4OrAfter = true;
			break;
		case V4SP:
			isV4OrAfter = true;
			break;
		}
		return isV4OrAfter;
	}

	/**
	 * Returns true for each of the four accepted header values and false for anything else.
	 */
	private boolean isV2OrAfter(int magic) {
		boolean isV2OrAfter = false;
		switch (magic) {
		case V2BK:
			isV2OrAfter = true;
			break;
		case V2SP:
			isV2OrAfter = true;
			break;
		case V4BK:
			isV2OrAfter = true;
			break;
		case V4SP:
			isV2OrAfter = true;
			break;
		}
		return isV2OrAfter;
	}
	
	/**
	 * Returns true only for V2SP and V4SP, the two values whose files carry the optional block
	 * after the coordinates.
	 */
	private boolean isSp(int magic) {
		boolean isSp = false;
		switch (magic) {
		case V2BK:
			isSp = false;
			break;
		case V2SP:
			isSp = true;
			break;
		case V4BK:
			isSp = false;
			break;
		case V4SP:
			isSp = true;
			break;
		}
		return isSp;
	}

	/**
	 * Returns true only for the four accepted header values. readINP uses it just to decide
	 * whether to warn.
	 */
	private boolean isMeINP(int magic) {
		boolean ismeinp = false;
		switch(magic){
			case V2BK: ismeinp = true;
			break;
			case V2SP: ismeinp = true;
			break;
			case V4BK: ismeinp = true;
			break;
			case V4SP: ismeinp = true;
			break;
		}
		return ismeinp;	
	}

}

/*
 * Reads a binary EXP file into one field per stored item, can write those fields back in the same
 * layout, prints a text report of them and compares two loaded instances field by field. read()
 * walks the file section by section. Each section is framed by a 4-byte count before and after it,
 * and every count is kept in nbyteList in reading order. write() replays those counts through
 * nbytePointer while it writes the fields in exactly the order read() consumed them, so it needs
 * read() to have run first, and the two methods must always be changed together. Sizes read early
 * (kmol, numatm, nummol, numbon, numfcb, numfcn, kbmol, maxt, maxp and the like) decide how many
 * values the later sections hold, while describe(), compareFields() and copyDataFrom() work only
 * on the fields already loaded, the last two by reflection over the declared fields.
 */
package com.dalvefen.dataio;

import com.scigress.chemicalsample.MDBox;
import com.scigress.chemicalsample.MEMDConditionsEnums;
import com.scigress.chemicalsample.datadictionary.UnitConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/**
 * A simple EXP file reader that can read such files, write the read content back,
 * describe it in a text report and compare it with the content of another EXP file.
 * The data member variables are named after the corresponding names in the EXP file.
 */
public class EXPReader {
    /**
     * Known values of the file's leading identifier. read() accepts a file only if its first
     * value, decoded as a 64-bit or 32-bit integer, matches one of them. write() emits the stored
     * constant's value again at the detected width.
     */
    private enum MagicNo {
        MAGIC_OLD(-844058185), MAGIC_V1(-844057673), MAGIC_V2(-844057672), MAGIC_V2SP(-844057671), MAGIC_V4(-844057670), MAGIC_V4SP(-844057669),
        MAGIC_EXP_BK(-844058446),
        MAGIC_EXP_SP(-844057935), MAGIC_EXP_UL(-844057674), MAGIC_EXP_V4(-844057666), MAGIC_EXP_V4SP(-844057665),
        MAGIC_SIM_SP(-844057934), MAGIC_SIM_V4(-844057668), MAGIC_SIM_V4SP(-844057667);
        
        private int value;
        private MagicNo(int value) { this.value = value; } 
        /**
         * Linear search over all constants that returns null for an unknown value. read() relies
         * on that null to try the other integer width and, failing again, to reject the file.
         */
        public static MagicNo forValue(int value) {
        	for(MagicNo candidate : MagicNo.values()) if(candidate.value == value) return candidate; 
        	return null;
        }
        
        /**
         * True for MAGIC_EXP_V4SP alone. read() and write() both throw for it before the
         * coordinate section, so only the other identifiers get through a full read.
         */
        public boolean isMoleculeGun() { return this==MAGIC_EXP_V4SP; }
    };
    /**
     * Width of every integer value in the file except the 4-byte section counts. read() sets it,
     * and every int read and write helper checks it, so write() uses the width of the file that
     * was read.
     */
    private enum IntSize { _32, _64 };
    
    /**
     * expOutFile is only opened by write(); main passes null because it never writes.
     */
    private File expInFile, expOutFile;
    /**
     * Each stream is opened only inside read() or write(), and that method closes it again in its
     * finally block.
     */
    private RandomAccessFile inputStream, outputStream; 
    /**
     * nbyteList holds every section count in the order read() met it, and nbytePointer is the
     * index of the next one write() emits.
     */
    private ArrayList<Integer> nbyteList; private int nbytePointer; 
    private IntSize intSize;
    private MagicNo magic;
    private String fname;
    private String date;
    private String author;
    private String commen;
    private int maxmem;
    private int korder;
    private double dr; 
    private int kcut2; 
    private double alpcof; 
    private double fmcoff; 
    private double wmcoff; 
    private double heatcp; 
    private int ishift; 
    private int irvelo;
    /**
     * Nine doubles, filled row by row into a 3 by 3 array and written back in the same order.
     */
    private double[][] gam;
    private double raterc; 
    private double esp1; 
    private int max1; 
    private double esp2; 
    private int max2; 
    private int icorec;
    private int isdist; 
    private int iveloh; 
    private int iewalt; 
    private int iperio; 
    private int ndinitlog;
    private int ndfinl;
    private int ndintv; 
    private int ndatom; 
    private int ndmole;
    private double cputim; 
    private double ratsup; 
    private double coreps; 
    private int itrunc; 
    private int itwrit; 
    private int ntstep; 
    private int ntrunc; 
    private double btrl; 
    private double btrini; 
    private int itense; 
    private int itquex; 
    private int itqueh; 
    private int itquef; 
    private int itrend;
    /**
     * Eighteen separately read integers, followed in the same section by the 110 values of intop.
     */
    private int intop1, intop2, intop3, intop4, intop5, intop6, intop7, intop8, intop9, intop10, intop11, intop12, intop13, intop14, intop15, intop16, intop17, intop18;
    private int[] intop;
    /**
     * Eighteen separately read doubles, followed in the same section by the 110 values of realop.
     */
    private double realop1, realop2, realop3, realop4, realop5, realop6, realop7, realop8, realop9, realop10, realop11, realop12, realop13, realop14, realop15, realop16, realop17, realop18;
    private double[] realop;
    private int iresta;
    private int nstep, minit, mfinl, mintv;	
    private double dtfs;
    private int nsbloc, iensem;
    /**
     * Number of entries in the temperature schedule, which gives the lengths of ncst and temp.
     * describe() reports a fixed temperature when it is 0.
     */
    private int maxt;
    private int[] ncst;
    private double temps;
    private double[] temp;
    /**
     * Number of entries in the pressure schedule, which gives the lengths of ncsp and pres.
     * describe() reports a fixed pressure when it is 0.
     */
    private int maxp;
    private int[] ncsp;
    /**
     * Stored exactly as read. describe() converts them to atm for display only, so write() outputs
     * the original values.
     */
    private double press;
    private double[] pres;
    private double cubea, cubeb, cubec, alpha, beta, gamma;
    /**
     * kmol sizes every per-molecule-type array below. natom and nkatom are only stored, reported
     * by the reflection methods and written back.
     */
    private int natom, kmol, nkatom;
    /**
     * kmol names, each read from 16 bytes.
     */
    private String[] chamol;
    /**
     * Each has kmol entries. numatm and nummol size the per-atom arrays, and numbon sizes the bond
     * arrays.
     */
    private int[] idynam , nummol, numatm, numbon, kindat;
    /**
     * kinatm[i] holds numatm[i] values. describe() uses them as keys of its atom type name map.
     */
    private int[][] kinatm;
    /**
     * For each atom of type i, two 2-byte strings are read interleaved. describe() joins chatom
     * and atmkid into one atom name.
     */
    private String[][] chatom, atmkid;
    private double[][] amass;
    /**
     * icb[i] and jcb[i] hold numbon[i] values each. describe() uses them as 1-based atom positions
     * within molecule type i.
     */
    private int[][] icb, jcb;
    /**
     * bk[i] holds numbon[i] strings of 4 bytes each.
     */
    private String[][] bk;
    /**
     * x[i], y[i] and z[i] each have nummol[i] rows of numatm[i] values. describe() prints them as
     * lattice values and converts them through the box.
     */
    private double[][][] x, y, z;
    private double rcut;
    /**
     * kbmol sizes traoff, scnb14, scel14, icons, nshake, ic, jc and discon.
     */
    private int kbmol;
    /**
     * numfcb sizes every array from idfcb to parabo.
     */
    private int numfcb;
    private int[] idfcb;
    private String[] namfcb;
    /**
     * For each function, numbco gives how many molidb and numbca entries it has, numbat the length
     * of each idbatm row and numbpa the length of each parabo row.
     */
    private int[] itypeb, numbco, numbat, numbpa;
    private int[][] molidb, numbca;
    /**
     * idbatm[i][j] has numbca[i][j] rows of numbat[i] values. parabo has the same shape with
     * numbpa[i] values per row.
     */
    private int[][][][] idbatm;
    private double[][][][] parabo;
    /**
     * numfcn sizes every array from idfcn to parano.
     */
    private int numfcn;
    private int[] idfcn;
    private String[] namfcn;
    private int[] numnat, numnpa, numnca;
    /**
     * idnatm[i] is numnca[i] by numnat[i], and parano[i] is numnca[i] by numnpa[i]. describe()
     * looks up the idnatm values in the atom type name map.
     */
    private int[][][] idnatm;
    private double[][][] parano;
    private double[] traoff, scnb14, scel14;
    /**
     * describe() skips entry i when icons[i] is 0. nshake[i] gives the lengths of ic[i], jc[i] and
     * discon[i].
     */
    private int[] icons, nshake;
    private int[][] ic, jc;
    private double[][] discon;
    private int icconf;
    private double dielct;
    /**
     * charge[i] holds numatm[i] values, one per atom of molecule type i.
     */
    private double[][] charge;
    /**
     * iattr[i] has nummol[i] rows of numatm[i] values, the same shape as the coordinates.
     */
    private int[][][] iattr;
    private double[][][] extfx, extfy, extfz;
    private double[][][] vx, vy, vz;
    		
    /**
     * Only stores the files and starts an empty count list; nothing is read until read() is
     * called.
     */
    public EXPReader(File expInFile, File expOutFile) {
    	this.expInFile = expInFile; this.expOutFile = expOutFile; 
    	nbyteList = new ArrayList<Integer>();
    }
    
    /**
     * Call this once per instance before write(), describe() or compareFields(). The counts it
     * appends to nbyteList are replayed by write(), and a second call would append a second set
     * after the first.
     */
    public void read() throws IOException {
    	try {
    		inputStream = new RandomAccessFile(expInFile, "r");
    		
    		// The first section count is 4 bytes at either integer width, because skipNByte() uses
    		// readInt() on the stream.
    		skipNByte(); 
    		// First attempt: read 8 bytes, keep the low 32 bits through the int cast and look the
    		// value up. A match means every integer in the file is 8 bytes wide.
    		magic = MagicNo.forValue((int)inputStream.readLong()); 
    		if(magic != null) intSize = IntSize._64;
    		else { 
    			inputStream.seek(0);  //rewind to try 32-bit magic
    			// The failed attempt already added one count to nbyteList. Clearing the list keeps
    			// it in step with the sections; without this, write() would emit the stale count
    			// first.
    			nbyteList.clear(); 
    			skipNByte(); 
    			// Second attempt: a 4-byte value read directly after the same leading count.
    			magic = MagicNo.forValue(inputStream.readInt());
    			if(magic==null) throw new IOException("MagicNo cannot be recognized. Neither as 64-bit nor as 32-bit integer. Exiting."); 
    			intSize = IntSize._32; 
    		}
    		// Closing count of the identifier section.
    		skipNByte(); 
    		
    		skipNByte();
    		maxmem = readInt();
    		skipNByte();
    		// The leading count of this section is its byte length, which is used as the number of
    		// bytes of fname.
    		int nameSize = skipNByte(); 
    		fname = readString(nameSize); 
    		skipNByte();
    		
    		skipNByte(); 
    		// Fixed widths: 8 bytes of date, then 30 bytes of author. readString() drops whatever
    		// follows the first zero byte.
    		date = readString(8);
    		author = readString(30);
    		skipNByte();
    		// As with fname, the section's leading count is the number of bytes of commen.
    		int commenSize = skipNByte();
    		commen = readString(commenSize); 
    		skipNByte(); 
    		
    		// One section of mixed scalars. The order of the readInt() and readDouble() calls is
    		// the file layout and must match the write() calls exactly, or every later value
    		// shifts.
    		skipNByte();
    		korder = readInt(); 
    		dr = readDouble(); 
    		kcut2 = readInt(); 
    		alpcof = readDouble(); 
    		fmcoff = readDouble(); 
    		wmcoff = readDouble(); 
    		heatcp = readDouble(); 
    		ishift = readInt(); 
    		irvelo = readInt(); 
    		// Nine doubles read row by row.
    		gam = readDouble(3, 3); 
    		raterc = readDouble();
    		esp1 = readDouble();
    		max1 = readInt();
    		esp2 = readDouble();
    		max2 = readInt(); 
    		icorec = readInt(); 
    		isdist = readInt(); 
    		iveloh = readInt(); 
    		iewalt = readInt();
    		iperio = readInt();  
    		ndinitlog = readInt(); 
    		ndfinl = readInt();
    		ndintv = readInt(); 
    		ndatom = readInt(); 
    		ndmole = readInt(); 
    		cputim = readDouble(); 
    		ratsup = readDouble(); 
    		coreps = readDouble(); 
    		itrunc = readInt(); 
    		itwrit = readInt(); 
    		ntstep = readInt(); 
    		ntrunc = readInt(); 
    		btrl = readDouble(); 
    		btrini = readDouble(); 
    		itense = readInt(); 
    		itquex = readInt(); 
    		itqueh = readInt(); 
    		itquef = readInt(); 
    		itrend = readInt(); 
    		skipNByte(); 
    		
    		skipNByte();
			intop1 = readInt(); intop2 = readInt(); intop3 = readInt(); intop4 = readInt(); intop5 = readInt(); intop6 = readInt(); 
			intop7 = readInt(); intop8 = readInt(); intop9 = readInt(); intop10 = readInt(); intop11 = readInt(); intop12 = readInt(); 
			intop13 = readInt(); intop14 = readInt(); intop15 = readInt(); intop16 = readInt(); intop17 = readInt(); intop18 = readInt(); 
			// After the eighteen named values come 110 further integers in one array.
			intop = readInt(110); 
			skipNByte(); 
			
    		skipNByte(); 
    		 realop1 = readDouble();realop2 = readDouble();realop3 = readDouble();realop4=readDouble();realop5=readDouble();realop6=readDouble(); 
    		 realop7=readDouble();realop8=readDouble();realop9=readDouble();realop10=readDouble();realop11=readDouble();realop12=readDouble();
    		 realop13=readDouble();realop14=readDouble();realop15=readDouble();realop16=readDouble();realop17=readDouble();realop18=readDouble(); 
    		 // After the eighteen named values come 110 further doubles in one array.
    		 realop = readDouble(110);
    		 skipNByte(); 

			 skipNByte(); iresta = readInt(); nstep = readInt(); minit = readInt(); mfinl = readInt(); mintv = readInt(); skipNByte();  
			 
			 skipNByte(); dtfs = readDouble(); nsbloc = readInt(); iensem = readInt(); skipNByte();  
			 
			 // maxt sizes the temperature schedule in the next section.
			 skipNByte(); maxt = readInt(); 
			 skipNByte(); 
			
			 skipNByte(); readInt(); //value is not kept, written back as 0
			 // ncst and temp both have maxt entries. With maxt 0 they are empty arrays, and only
			 // temps remains in the section.
			 ncst = readInt(maxt);
			 temps = readDouble(); 
			 temp = readDouble(maxt);
			 skipNByte(); 
			 
			 skipNByte();
			 // maxp sizes the pressure schedule in the next section.
			 maxp = readInt(); 
			 skipNByte(); 
			 
			 skipNByte(); readInt(); //value is not kept, written back as 0
			 // ncsp and pres both have maxp entries, around the single press value.
			 ncsp = readInt(maxp);
			 press = readDouble();
			 pres = readDouble(maxp);
			 skipNByte();
			 
			 skipNByte();
			 cubea = readDouble(); cubeb = readDouble(); cubec = readDouble(); 
			 alpha = readDouble(); beta = readDouble(); gamma = readDouble(); 
			 skipNByte();
			 
			 skipNByte();
			 // These sizes must be read before the per-molecule-type sections below, which all
			 // loop over kmol.
			 natom = readInt(); kmol = readInt(); nkatom = readInt(); 
			 skipNByte();

			 skipNByte();
			 // kmol names of 16 bytes, then five integer arrays of kmol entries each. numatm,
			 // nummol and numbon size the following sections.
			 chamol = readString1D(kmol, 16); 
			 idynam = readInt(kmol); nummol = readInt(kmol); numatm = readInt(kmol); numbon = readInt(kmol); kindat = readInt(kmol); 
			 skipNByte();
			 
			 skipNByte();
			 kinatm = new int[kmol][];
			 // Atom-level data shares one section: all kinatm rows, then the interleaved 2-byte
			 // name pairs, then the masses, each grouped by molecule type. For example, kmol 2
			 // with numatm {3, 1} gives 4 kinatm values.
			 for(int i=0; i<kmol; i++) kinatm[i] = readInt(numatm[i]); 
			 
			 chatom = new String[kmol][]; atmkid = new String[kmol][];
			 for(int i=0; i<kmol; i++) {
				 chatom[i] = new String[numatm[i]]; atmkid[i] = new String[numatm[i]];
				 // For each atom the two strings alternate: chatom, atmkid, chatom, atmkid, and so
				 // on.
				 for(int j=0; j<numatm[i]; j++) {
					 chatom[i][j] = readString(2);
					 atmkid[i][j] = readString(2);
				 }
			 }
			
			 amass = new double[kmol][]; 
			 for(int i=0; i<kmol; i++) amass[i] = readDouble(numatm[i]);
			 skipNByte();
			 
			 skipNByte();
			 icb = new int[kmol][]; 
			 // All icb rows for every type come before all jcb rows, and then the bk strings
			 // follow.
			 for(int i=0; i<kmol; i++) icb[i] = readInt(numbon[i]); 
			 jcb = new int[kmol][]; 
			 for(int i=0; i<kmol; i++) jcb[i] = readInt(numbon[i]); 
			 
			 bk = new String[kmol][]; 
			 for(int i=0; i<kmol; i++) bk[i] = readString1D(numbon[i], 4); 
			 skipNByte();
			 
			 // Checked before the coordinate section, so for this identifier the whole read stops
			 // with an exception.
			 if(magic.isMoleculeGun()) throw new RuntimeException("Molecule gun section not implemented!"); 
			 skipNByte();
			 x = new double[kmol][][];
			 // All x values for every molecule type come first, then all y, then all z, each type
			 // holding nummol[i] rows of numatm[i] values. For example, kmol 1, nummol 2 and
			 // numatm 3 give 6 x doubles, then 6 y doubles, then 6 z doubles.
			 for(int i=0; i<kmol; i++) x[i] = readDouble(nummol[i], numatm[i]); 
			 y = new double[kmol][][];
			 for(int i=0; i<kmol; i++) y[i] = readDouble(nummol[i], numatm[i]); 
			 z = new double[kmol][][];
			 for(int i=0; i<kmol; i++) z[i] = readDouble(nummol[i], numatm[i]); 
			 skipNByte();
			 
			 skipNByte();
			 rcut = readDouble();
			 skipNByte();
			 
			 skipNByte();
			 kbmol = readInt();
			 skipNByte();
			 
			 skipNByte();
			 numfcb = readInt();
			 skipNByte();
			 
			 skipNByte();
			 // numfcb ids, numfcb names of 80 bytes, then four arrays of numfcb integers. numbco,
			 // numbat and numbpa size the next two sections.
			 idfcb = readInt(numfcb);
			 namfcb = readString1D(numfcb, 80); 
			 itypeb = readInt(numfcb); numbco = readInt(numfcb); numbat = readInt(numfcb); numbpa = readInt(numfcb); 
			 skipNByte();
			 
			 skipNByte();
			 molidb = new int[numfcb][];
			 // numbco[i] entries per function: first all molidb rows, then all numbca rows.
			 for(int i=0; i<numfcb; i++) molidb[i] = readInt(numbco[i]); 
			 numbca = new int[numfcb][];
			 for(int i=0; i<numfcb; i++) numbca[i] = readInt(numbco[i]); 
			 skipNByte();
			 
			 skipNByte();
			 idbatm = new int[numfcb][][][];
			 // Three nested counts: function i, entry j below numbco[i] and row k below
			 // numbca[i][j], each row holding numbat[i] integers. For example, numbco[0] = 2,
			 // numbca[0] = {1, 2} and numbat[0] = 2 give 3 rows and 6 integers.
			 for(int i=0; i<numfcb; i++) {
				 idbatm[i] = new int[numbco[i]][][];
				 for(int j=0; j<numbco[i]; j++) {
					 idbatm[i][j] = new int[numbca[i][j]][];
					 for(int k=0; k<numbca[i][j]; k++) 
						 idbatm[i][j][k] = readInt(numbat[i]);
				 }
			 }
			 // Same walk over i, j and k as idbatm, with numbpa[i] doubles per row, read after all
			 // of idbatm.
			 parabo = new double[numfcb][][][];
			 for(int i=0; i<numfcb; i++) {
				 parabo[i] = new double[numbco[i]][][];
				 for(int j=0; j<numbco[i]; j++) {
					 parabo[i][j] = new double[numbca[i][j]][];
					 for(int k=0; k<numbca[i][j]; k++) 
						 parabo[i][j][k] = readDouble(numbpa[i]);
				 }
			 }
			 skipNByte();
			 
			 skipNByte();
			 numfcn = readInt();
			 skipNByte();
			 
			 skipNByte();
             idfcn = readInt(numfcn);
			 namfcn = readString1D(numfcn, 80);
			 // numnca gives the row count of idnatm[i] and parano[i], and numnat and numnpa give
			 // their row widths.
			 numnat = readInt(numfcn); numnpa = readInt(numfcn); numnca = readInt(numfcn); 
			 skipNByte();
			 
			 skipNByte();
			 idnatm = new int[numfcn][][];
			 // All idnatm blocks for every function are read before any parano block.
			 for(int i=0; i<numfcn; i++) 
				 idnatm[i] = readInt(numnca[i], numnat[i]);
			 parano = new double[numfcn][][];
			 for(int i=0; i<numfcn; i++) 
				 parano[i] = readDouble(numnca[i], numnpa[i]);
			 skipNByte();
			 
			 skipNByte();
			 // Three arrays of kbmol doubles in one section.
			 traoff = readDouble(kbmol); scnb14 = readDouble(kbmol); scel14 = readDouble(kbmol);
			 skipNByte();
			 
			 skipNByte();
			 icons = readInt(kbmol);
			 skipNByte();
			 
			 skipNByte();
			 nshake = readInt(kbmol);
			 skipNByte();
			 
			 skipNByte();
			 ic = new int[kbmol][];
			 // nshake[i] values each: all ic rows, then all jc rows, then all discon rows.
			 for(int i=0; i<kbmol; i++)	ic[i] = readInt(nshake[i]);
			 jc = new int[kbmol][];
			 for(int i=0; i<kbmol; i++)	jc[i] = readInt(nshake[i]);
			 discon = new double[kbmol][];
			 for(int i=0; i<kbmol; i++)	discon[i] = readDouble(nshake[i]);
			 skipNByte();
			 
			 skipNByte();
			 icconf = readInt();
			 dielct = readDouble();
			 skipNByte();
			 
			 skipNByte();
			 charge = new double[kmol][];
			 // kmol rows of numatm[i] charges in one section.
			 for(int i=0; i<kmol; i++) charge[i] = readDouble(numatm[i]);
			 skipNByte();
			
			 // Per-atom values for every molecule, in the same nummol[i] by numatm[i] shape as the
			 // coordinates.
			 if(!magic.isMoleculeGun()) {
				 skipNByte();
				 iattr = new int[kmol][][];
				 for(int i=0; i<kmol; i++)iattr[i] = readInt(nummol[i], numatm[i]);
				 skipNByte();
				 
				 skipNByte();
				 extfx = new double[kmol][][];
				 for(int i=0; i<kmol; i++)extfx[i] = readDouble(nummol[i], numatm[i]);
				 extfy = new double[kmol][][];
				 for(int i=0; i<kmol; i++)extfy[i] = readDouble(nummol[i], numatm[i]);
				 extfz = new double[kmol][][];
				 for(int i=0; i<kmol; i++)extfz[i] = readDouble(nummol[i], numatm[i]);
				 skipNByte();
				 
				 skipNByte();
				 vx = new double[kmol][][];
				 for(int i=0; i<kmol; i++)vx[i] = readDouble(nummol[i], numatm[i]);
				 vy = new double[kmol][][];
				 for(int i=0; i<kmol; i++)vy[i] = readDouble(nummol[i], numatm[i]);
				 vz = new double[kmol][][];
				 for(int i=0; i<kmol; i++)vz[i] = readDouble(nummol[i], numatm[i]);
				 skipNByte();
				 
				 // Bytes left after the last section only produce a console notice; read() still
				 // completes normally.
				 long remainingBytes = inputStream.length() - inputStream.getFilePointer();
				 if(remainingBytes > 0) System.out.println("****** Detected " + remainingBytes + " extra bytes! *******");
			 }
    	} finally {
    		// Runs whether the read finished or threw, so the file is closed in both cases.
    		if(inputStream != null) inputStream.close(); 
    	}
    }
    
    /**
     * Writes every field back in the order read() consumed it, with the same integer width and the
     * same section counts. The counts are replayed, not recomputed, so the arrays must keep the
     * sizes they had when read, or the framing no longer matches the data.
     */
    public void write() throws IOException {
    	try {
    		// Replay restarts at the first recorded count, so a repeated write() emits the same
    		// counts.
    		nbytePointer = 0; 
    		outputStream = new RandomAccessFile(expOutFile, "rw");
    		
    		writeNByte(); 
    		// Written at the width read() detected; in 64-bit mode writeInt widens the value to 8
    		// bytes.
    		writeInt(magic.value);
    		writeNByte(); 
    		
    		writeNByte();
    		writeInt(maxmem);
    		writeNByte();
    		// The replayed count is the byte length that fname is padded to with zeros. A longer
    		// fname makes writeString throw.
    		int nameSize = writeNByte(); 
    		writeString(fname, nameSize); 
    		writeNByte();
    		
    		writeNByte(); 
    		// Same fixed widths as in read(): 8 bytes for date and 30 bytes for author.
    		writeString(date, 8); writeString(author, 30); 
    		writeNByte();
    		int commenSize = writeNByte(); 
    		writeString(commen, commenSize); 
    		writeNByte(); 
    		
    		writeNByte();
    		writeInt(korder); writeDouble(dr); writeInt(kcut2); writeDouble(alpcof); writeDouble(fmcoff); 
    		writeDouble(wmcoff); writeDouble(heatcp); writeInt(ishift); writeInt(irvelo); 
    		writeDouble(gam); writeDouble(raterc); writeDouble(esp1); writeInt(max1); writeDouble(esp2); writeInt(max2); writeInt(icorec);
    		writeInt(isdist); writeInt(iveloh); writeInt(iewalt); writeInt(iperio);
    		writeInt(ndinitlog); writeInt(ndfinl); writeInt(ndintv); writeInt(ndatom); writeInt(ndmole); 
    		writeDouble(cputim); writeDouble(ratsup); writeDouble(coreps); writeInt(itrunc); writeInt(itwrit); writeInt(ntstep); 
    		writeInt(ntrunc); writeDouble(btrl); writeDouble(btrini); writeInt(itense); writeInt(itquex); writeInt(itqueh); 
    		writeInt(itquef); writeInt(itrend); 
    		writeNByte(); 
    		
    		writeNByte();
			writeInt(intop1); writeInt(intop2); writeInt(intop3); writeInt(intop4); writeInt(intop5); writeInt(intop6); 
			writeInt(intop7); writeInt(intop8); writeInt(intop9); writeInt(intop10); writeInt(intop11); writeInt(intop12); 
			writeInt(intop13); writeInt(intop14); writeInt(intop15); writeInt(intop16); writeInt(intop17); writeInt(intop18); 
			writeInt(intop); 
			writeNByte(); 
			
    		writeNByte(); 
    		 writeDouble(realop1);writeDouble(realop2);writeDouble(realop3);writeDouble(realop4);writeDouble(realop5);writeDouble(realop6); 
    		 writeDouble(realop7);writeDouble(realop8);writeDouble(realop9);writeDouble(realop10);writeDouble(realop11);writeDouble(realop12);
    		 writeDouble(realop13);writeDouble(realop14);writeDouble(realop15);writeDouble(realop16);writeDouble(realop17);writeDouble(realop18); 
    		 writeDouble(realop);
    		 writeNByte(); 

			 writeNByte(); writeInt(iresta); writeInt(nstep); writeInt(minit); writeInt(mfinl); writeInt(mintv); writeNByte();  
			 
			 writeNByte(); writeDouble(dtfs); writeInt(nsbloc); writeInt(iensem); writeNByte();  
			 
			 writeNByte(); writeInt(maxt); writeNByte(); 
			
			 // Takes the same width as the value read() skipped, which keeps the section as long
			 // as its replayed count.
			 writeNByte(); writeInt(0);
			 writeInt(ncst);
			 writeDouble(temps);
			 writeDouble(temp);
			 writeNByte(); 
			 
			 writeNByte(); writeInt(maxp);
			 writeNByte(); 

			 writeNByte(); writeInt(0);
			 writeInt(ncsp);
			 writeDouble(press);
			 writeDouble(pres);
			 writeNByte();
			 
			 writeNByte(); writeDouble(cubea); writeDouble(cubeb); writeDouble(cubec); 
			 writeDouble(alpha); writeDouble(beta); writeDouble(gamma); 
			 writeNByte();
			 
			 writeNByte(); writeInt(natom); writeInt(kmol); writeInt(nkatom); 
			 writeNByte();

			 writeNByte();
			 writeString1D(chamol, 16); 
			 writeInt(idynam); writeInt(nummol); writeInt(numatm); writeInt(numbon); writeInt(kindat); 
			 writeNByte();
			 
			 writeNByte();
			 // Same grouping as in read(): all kinatm rows, then the interleaved name pairs, then
			 // the masses, inside one section.
			 for(int i=0; i<kmol; i++) writeInt(kinatm[i]); 
			 
			 for(int i=0; i<kmol; i++) {
				 for(int j=0; j<numatm[i]; j++) {
					 writeString(chatom[i][j], 2);
					 writeString(atmkid[i][j], 2);
				 }
			 }
			
			 for(int i=0; i<kmol; i++) writeDouble(amass[i]);
			 writeNByte();
			 
			 writeNByte();
			 for(int i=0; i<kmol; i++) writeInt(icb[i]); 
			 for(int i=0; i<kmol; i++) writeInt(jcb[i]); 
			 
			 for(int i=0; i<kmol; i++) writeString1D(bk[i], 4); 
			 writeNByte();
			 
			 // Mirrors the check in read(), which throws first for this identifier.
			 if(magic.isMoleculeGun()) throw new RuntimeException("Molecule gun section not implemented!"); 
			 writeNByte();
			 // writeDouble(double[][]) writes row by row, so x[i] is emitted in the same nummol by
			 // numatm order read() used.
			 for(int i=0; i<kmol; i++) writeDouble(x[i]); 
			 for(int i=0; i<kmol; i++) writeDouble(y[i]); 
			 for(int i=0; i<kmol; i++) writeDouble(z[i]); 
			 writeNByte();
			 
			 writeNByte();
			 writeDouble(rcut);
			 writeNByte();
			 
			 writeNByte();
			 writeInt(kbmol);
			 writeNByte();
			 
			 writeNByte();
			 writeInt(numfcb);
			 writeNByte();
			 
			 writeNByte();
			 writeInt(idfcb);
			 writeString1D(namfcb, 80); 
			 writeInt(itypeb); writeInt(numbco); writeInt(numbat); writeInt(numbpa); 
			 writeNByte();
			 
			 writeNByte();
			 for(int i=0; i<numfcb; i++) writeInt(molidb[i]);
			 for(int i=0; i<numfcb; i++) writeInt(numbca[i]);
			 writeNByte();
			 
			 writeNByte();
			 // Only the innermost rows are written, in the same i, j, k order read() filled them.
			 for(int i=0; i<numfcb; i++) {
				 for(int j=0; j<numbco[i]; j++)
					 for(int k=0; k<numbca[i][j]; k++) 
						 writeInt(idbatm[i][j][k]);
			 }
			 for(int i=0; i<numfcb; i++) {
				 for(int j=0; j<numbco[i]; j++)
					 for(int k=0; k<numbca[i][j]; k++) 
						 writeDouble(parabo[i][j][k]);
			 }
			 writeNByte();
			 
			 writeNByte();
			 writeInt(numfcn);
			 writeNByte();
			 
			 writeNByte();
             writeInt(idfcn);
			 writeString1D(namfcn, 80);
			 writeInt(numnat); writeInt(numnpa); writeInt(numnca); 
			 writeNByte();
			 
			 writeNByte();
			 // All idnatm blocks are written before any parano block, matching the read order.
			 for(int i=0; i<numfcn; i++) 
				 writeInt(idnatm[i]);
			 for(int i=0; i<numfcn; i++) 
				 writeDouble(parano[i]);
			 writeNByte();
			 
			 writeNByte();
			 writeDouble(traoff); writeDouble(scnb14); writeDouble(scel14);
			 writeNByte();
			 
			 writeNByte();
			 writeInt(icons);
			 writeNByte();
			 
			 writeNByte();
			 writeInt(nshake);
			 writeNByte();
			 
			 writeNByte();
			 // All ic rows, then all jc rows, then all discon rows, as read() expects.
			 for(int i=0; i<kbmol; i++)	writeInt(ic[i]);
			 for(int i=0; i<kbmol; i++)	writeInt(jc[i]);
			 for(int i=0; i<kbmol; i++)	writeDouble(discon[i]);
			 writeNByte();
			 
			 writeNByte();
			 writeInt(icconf);
			 writeDouble(dielct);
			 writeNByte();
			 
			 writeNByte();
			 for(int i=0; i<kmol; i++) writeDouble(charge[i]);
			 writeNByte();
			
			 if(!magic.isMoleculeGun()) {
				 writeNByte();
				 for(int i=0; i<kmol; i++)writeInt(iattr[i]);
				 writeNByte();
				 
				 writeNByte();
				 for(int i=0; i<kmol; i++)writeDouble(extfx[i]);
				 for(int i=0; i<kmol; i++)writeDouble(extfy[i]);
				 for(int i=0; i<kmol; i++)writeDouble(extfz[i]);
				 writeNByte();
				 
				 writeNByte();
				 for(int i=0; i<kmol; i++)writeDouble(vx[i]);
				 for(int i=0; i<kmol; i++)writeDouble(vy[i]);
				 for(int i=0; i<kmol; i++)writeDouble(vz[i]);
				 writeNByte();
			 }
    	} finally {
    		if(outputStream != null) outputStream.close(); 
    	}
    }
    
    /**
     * Prints the name and value of each int, double and String field declared in this class,
     * skipping arrays, enums, lists and files. Private fields are reachable without extra access
     * steps because the caller is the declaring class. A String field that is still null, as
     * before read(), makes toString() throw.
     */
    public void dumpFields() throws IllegalAccessException {
    	Field[] fields = this.getClass().getDeclaredFields();
    	for(Field field : fields) {
    		if(field.getType()==int.class) System.out.println(field.getName() + ": " + field.getInt(this)); 
    		if(field.getType()==double.class) System.out.println(field.getName() + ": " + field.getDouble(this)); 
    		if(field.getType()==String.class) System.out.println(field.getName() + ": " + field.get(this).toString());
    	}
    }
    
    /**
     * Copies the named fields from src into this instance, for example copyDataFrom(other, "x",
     * "charge"). Scalars and Strings are assigned. Arrays are copied element by element into this
     * instance's existing arrays using this instance's lengths, so both instances must have been
     * read and src must be at least as large at every level. An undeclared name throws
     * NoSuchFieldException, and any type without a branch below prints a message and ends the
     * process with status 1.
     */
    public void copyDataFrom(EXPReader src, String... fieldNames) throws NoSuchFieldException, IllegalAccessException {
    	for(String fieldName : fieldNames) {
    		System.out.println("Copying " + fieldName);
    		Field field = this.getClass().getDeclaredField(fieldName);
    		if(field.getType()==int.class) { 
    			int value = field.getInt(src);
    			field.setInt(this, value);
    		} else if(field.getType() == int[].class) {
    			int[] dest = (int[])field.get(this); 
    			int[] from = (int[])field.get(src); 
    			// Copies dest.length values: extra src values are ignored, and a shorter src
    			// throws.
    			System.arraycopy(from, 0, dest, 0, dest.length);
    		} else if(field.getType() == int[][].class) {
    			int[][] dest = (int[][])field.get(this); 
    			int[][] from = (int[][])field.get(src); 
    			// Only the innermost arrays are copied. This instance keeps its own nested array
    			// objects, so their shapes must already match src.
    			for(int i=0; i<dest.length; i++) 
    				System.arraycopy(from[i], 0, dest[i], 0, dest[i].length);
    		} else if(field.getType() == int[][][][].class) {
    			int[][][][] dest = (int[][][][])field.get(this); 
    			int[][][][] from = (int[][][][])field.get(src); 
    			for(int i=0; i<dest.length; i++) {
    				for(int j=0; j<dest[i].length; j++) { 
	    				for(int k=0; k<dest[i][j].length; k++) 
	    					System.arraycopy(from[i][j][k], 0, dest[i][j][k], 0, dest[i][j][k].length);
    				}
    			}
    		} else if(field.getType()==double[].class) {
    			double[] dest = (double[])field.get(this); 
    			double[] from = (double[])field.get(src); 
    			System.arraycopy(from, 0, dest, 0, dest.length);
    		} else if(field.getType() == double[][].class) {
    			double[][] dest = (double[][])field.get(this); 
    			double[][] from = (double[][])field.get(src); 
    			for(int i=0; i<dest.length; i++) 
    				System.arraycopy(from[i], 0, dest[i], 0, dest[i].length);
    		} else if(field.getType() == double[][][].class) {
    			double[][][] dest = (double[][][])field.get(this); 
    			double[][][] from = (double[][][])field.get(src); 
    			for(int i=0; i<dest.length; i++) {
    				for(int j=0; j<dest[i].length; j++) 
	    				System.arraycopy(from[i][j], 0, dest[i][j], 0, dest[i][j].length);
    			}
    		} else if(field.getType()==String.class) {
    			String value = (String)field.get(src); 
    			field.set(this, value);
    		} else if(field.getType()==String[].class) {
    			String[] dest = (String[])field.get(this); 
    			String[] from = (String[])field.get(src); 
    			System.arraycopy(from, 0, dest, 0, dest.length);
    		} else if(field.getType()==String[][].class) {
    			String[][] dest = (String[][])field.get(this); 
    			String[][] from = (String[][])field.get(src); 
    			for(int i=0; i<dest.length; i++) 
    				System.arraycopy(from[i], 0, dest[i], 0, dest[i].length);
    		} else {
    			System.err.println(String.format("Do not know how to process %s of type %s", fieldName, field.getType().toGenericString())); 
    			System.exit(1);
    		}
    	}
    }
    
    /**
     * Compares each declared field of this instance with the same field of other and prints one
     * line per difference; equal fields print nothing. Doubles go through equal(), an absolute
     * tolerance of 1e-5, so 2.000004 and 2.000010 count as equal. Array fields are handled by the
     * helpers below, which stop at the first mismatch within a field. The only ArrayList field is
     * nbyteList, so differing section counts are reported as well.
     */
    public void compareFields(EXPReader other) throws IllegalAccessException {
    	System.out.println("Comparing " + expInFile.getAbsolutePath() + " vs. " + other.expInFile.getAbsolutePath()); 
    	Field[] fields = this.getClass().getDeclaredFields();
    	for(Field field : fields) {
    		if(field.getType()==int.class) {
    			int thisValue = field.getInt(this); 
    			int otherValue = field.getInt(other); 
    			if(thisValue != otherValue) System.out.println(field.getName() + " differs: " + thisValue + " vs. " + otherValue);
    		} else if(field.getType() == int[].class) {
    			compareIntArray1D(other, field);
    		} else if(field.getType() == int[][].class) {
    			compareIntArray2D(other, field);
    		} else if(field.getType() == int[][][].class) {
    			compareIntArray3D(other, field);
    		} else if(field.getType() == int[][][][].class) {
    			compareIntArray4D(other, field);
    		} else if(field.getType()==double.class) {
    			double thisValue = field.getDouble(this); 
    			double otherValue = field.getDouble(other); 
    			if(!equal(thisValue, otherValue)) System.out.println(field.getName() + " differs: " + thisValue + " vs. " + otherValue);
    		} else if(field.getType()==double[].class) {
    			compareDoubleArray1D(other, field);
    		} else if(field.getType() == double[][].class) {
    			compareDoubleArray2D(other, field);
    		} else if(field.getType() == double[][][].class) {
    			compareDoubleArray3D(other, field);
    		} else if(field.getType() == double[][][][].class) {
    			compareDoubleArray4D(other, field);
    		} else if(field.getType()==String.class) {
    			// toString() on a null String field throws, so both instances need to have been
    			// read.
    			String thisValue = field.get(this).toString(); 
    			String otherValue = field.get(other).toString(); 
    			if(!thisValue.equals(otherValue)) System.out.println(field.getName() + " differs: '" + thisValue + "' vs. '" + otherValue + "'");
    		} else if(field.getType()==String[].class) {
    			compareStringArray1D(other, field);
    		} else if(field.getType()==String[][].class) {
    			compareStringArray2D(other, field);
    		} else if(field.getType() == MagicNo.class) {
    			MagicNo thisValue = (MagicNo)field.get(this); 
    			MagicNo otherValue = (MagicNo)field.get(other); 
    			if(thisValue != otherValue) System.out.println(field.getName() + " differs: " + thisValue + " vs. " + otherValue);
    		} else if(field.getType() == IntSize.class) {
    			IntSize thisValue = (IntSize)field.get(this); 
    			IntSize otherValue = (IntSize)field.get(other); 
    			if(thisValue != otherValue) System.out.println(field.getName() + " differs: " + thisValue + " vs. " + otherValue);
    		} else if(field.getType() == File.class || field.getType() == RandomAccessFile.class) { } 
    		else if(field.getType() == ArrayList.class) {
    			compareArrayList(other, field);
    		} else {
    			System.out.println("Unknown type -> " + field.getName() + ": " + field.getType().toString());
    		}
    	}
    }
    
    /**
     * Dumps content into a text file with the same name (except for the <code>".txt"</code> file extension)
     * and at the same location (i.e. folder) as the EXP input file, and also prints it to System.out.
     * @throws IOException
     */
    public void describe() throws IOException {
    	System.out.println("Describing " + expInFile.getAbsolutePath()); 

        // Keeps the name up to the last dot, so run1.exp gives run1 and a report run1.txt in the
        // same folder. A name without a dot makes substring(0, -1) throw.
        String sampleName = expInFile.getName().substring(0, expInFile.getName().lastIndexOf('.')); 
        File reportFile = new File(expInFile.getParentFile(), sampleName + ".txt"); 
        ReportWriter report = new ReportWriter(reportFile); 
        
    	// The enum names start with an underscore, so _64 prints as 64.
    	report.println(String.format("%s-bit integers detected", intSize.name().substring(1)));
    	report.println("Magic number " + magic.name());

    	// iensem is looked up in the imported ensemble enum. A value the enum does not know is
    	// printed as a plain number instead.
    	MEMDConditionsEnums.Ensemble ensemble = MEMDConditionsEnums.Ensemble.forValue(iensem); 
    	if(ensemble != null) { 
    		report.println("Ensemble " + ensemble.toString()); 
    	} else {
    		report.println("Unknown ensemble " + iensem); 
    	}
    	// With maxp 0, only press is shown. Otherwise press is the starting value, and each of the
    	// maxp lines pairs ncsp[i] with pres[i].
    	if(maxp==0) report.println(String.format("  Fixed pressure %f [atm]", getSCIGRESSPressure(press)));
    	else {
        	report.println(String.format("  Initial pressure %f [atm]", getSCIGRESSPressure(press))); 
        	for(int i=0; i<maxp; i++) report.println(String.format("  Pressure at %d set to %f [atm]", ncsp[i], getSCIGRESSPressure(pres[i]))); 
    	}
    	if(maxt==0) report.println(String.format("  Fixed temperature %f [K]", temps));
    	else { 
        	report.println(String.format("  Initial temperature %f [K]", temps)); 
        	for(int i=0; i<maxt; i++) report.println(String.format("  Temperature at %d set to %f [K]", ncst[i], temp[i])); 
    	}

    	//molecules
    	HashMap<Integer, String> atomTypeName = new HashMap<Integer, String>(); 
    	// atomTypeName maps each kinatm value to its joined name, and a value shared by several
    	// atoms keeps the name of the last atom visited. atomName holds the same joined names by
    	// molecule type and atom position for the intra-molecular matches.
    	String[][] atomName = new String[kmol][]; 
    	for(int i=0; i<kmol; i++) { 
    		report.println(String.format("Molecule type %d: %s, %d molecules, %d atoms, %d atom types, %d bonds", 
    				i, chamol[i], nummol[i], numatm[i], kindat[i], numbon[i])); 
    		
    		atomName[i] = new String[numatm[i]]; 
    		for(int j=0; j<numatm[i]; j++) {
    			// "? " is shown as two spaces in the atom line only. The stored names keep it, and
    			// formatMatch() blanks it later.
    			String atomkind = atmkid[i][j].equals("? ") ? "  " : atmkid[i][j]; 
    			report.println(String.format("  Atom %d: %s%s, type %d, mass %f, charge %.4f", j, chatom[i][j], atomkind, kinatm[i][j], amass[i][j], charge[i][j]));
    			atomTypeName.put(kinatm[i][j], chatom[i][j] + atmkid[i][j]); 
    			atomName[i][j] = chatom[i][j] + atmkid[i][j]; 
    		}

    	  //sort bonds before printing
    		ArrayList<String> bondStrings = new ArrayList<String>(); 
	    	for(int j=0; j<numbon[i]; j++) {
	    		// icb and jcb are 1-based, hence the -1 below. The larger index is put first, so
	    		// icb 2 with jcb 5 and icb 5 with jcb 2 both print atom 5 before atom 2.
	    		int cb1 = icb[i][j], cb2 = jcb[i][j]; 
	    		if(cb1 < cb2) { int tmp = cb1; cb1 = cb2; cb2 = tmp; }
	    		bondStrings.add(String.format("  Bond %s- %s, type %s", chatom[i][cb1-1], chatom[i][cb2-1], bk[i][j])); 
	    	}
	    	// Sorted as plain strings, so the printed order follows atom names and bond text, not
	    	// the file order.
	    	Collections.sort(bondStrings); 
	    	for(String bondString : bondStrings) report.println(bondString); 
    	}
    	
    	//box
    	report.println(String.format("Box a: %f, b: %f, c: %f, alpha: %f, beta: %f, gamma: %f", cubea, cubeb, cubec, alpha, beta, gamma));
    	// Built once from the six cell values and reused for every atom below.
    	MDBox box = new MDBox(new double[] {-0.5,-0.5,-0.5}, false, cubea, cubeb, cubec, alpha, beta, gamma); 
    	for(int i=0; i<kmol; i++) {
    		report.println(String.format("Molecule type %d: %s", i, chamol[i])); 
    		for(int j=0; j<nummol[i]; j++) {
    			report.println(String.format("  Molecule %d", j));
	    		for(int k=0; k<numatm[i]; k++) {
	    			// A fresh three-element array per atom is handed to the box for conversion, so
	    			// the lattice values in x, y and z stay unchanged.
	    			double[] cartesian = new double[] { x[i][j][k], y[i][j][k], z[i][j][k] }; 
	    			box.toCartesian(cartesian); 
	    			report.println(String.format("    Atom %d: lattice [%.4f %.4f %.4f], cartesian [%.3f %.3f %.3f]", k,
	    					x[i][j][k], y[i][j][k], z[i][j][k], cartesian[0], cartesian[1], cartesian[2]));
	    		}
	    	}
    	}

    	//intra-molecular
    	report.println("Intra-molecular interactions:");
    	// Entries with icons 0 are skipped. For the others, chamol, chatom and atmkid are indexed
    	// with the same i, and ic and jc are 1-based positions within that molecule type.
    	for(int i=0; i<kbmol; i++) {
    		if(icons[i] == 0) continue; 
    		report.println(String.format(" Molecule %s is fixed as Rigid Body", chamol[i])); 
    		for(int j=0; j<discon[i].length; j++) {
    			report.println(String.format("  Fixed distance %f between %s%s and %s%s", discon[i][j], 
    					chatom[i][ic[i][j]-1], atmkid[i][ic[i][j]-1], 
    					chatom[i][jc[i][j]-1],  atmkid[i][jc[i][j]-1])); 
    		}
    	}

    	for(int i=0; i<numfcb; i++) {
    		// Sum of numbca over the entries of function i; for example, numbca[i] = {2, 3} gives
    		// 5 printed matches.
    		int count = 0; 
    		for(int j=0; j<numbco[i]; j++) count += numbca[i][j]; 
    		report.println(String.format(" Function %d matches %d interactions:", idfcb[i], count));
    		
    		ArrayList<String> matchStrings = new ArrayList<String>();  //sort them
    		for(int j=0; j<numbco[i]; j++) {
    			for(int k=0; k<numbca[i][j]; k++) {
    				// molidb is 1-based, so it is turned into an index of atomName. Ids are left
    				// out of the text because reportID is false.
    				matchStrings.add(formatMatch(molidb[i][j]-1, idbatm[i][j][k], parabo[i][j][k], atomName, false)); 
    			}
    		}
    		
    		Collections.sort(matchStrings); 
    		for(String matchString : matchStrings) report.println(matchString); 
    	}
    	
    	//inter-molecular
    	report.println("Inter-molecular interactions:");
    	for(int i=0; i<numfcn; i++) {
    		// numnca[i] rows, each formatted through the atom type name map.
    		report.println(String.format(" Function %d matches %d interactions:", idfcn[i], numnca[i]));
    		
    		ArrayList<String> matchStrings = new ArrayList<String>();  //sort them
	    	for(int j=0; j<numnca[i]; j++) {
	    		matchStrings.add(formatMatch(idnatm[i][j], parano[i][j], atomTypeName)); 
	    	}
	    	Collections.sort(matchStrings); 
	    	for(String matchString : matchStrings) report.println(matchString); 
    	}
    	
    	// Closing flushes the report file.
    	report.close(); 
    }
    
    /**
     * Builds one line for an interaction: each id as name(id) joined by " - ", then every
     * parameter in %e. A pair is put larger id first, so 3-7 and 7-3 produce the same text; longer
     * lists keep their order. Example: ids {3, 7} with params {1.5} give the format "    %s(%d) -
     * %s(%d)   %e" and the arguments name7, 7, name3, 3, 1.5. An id missing from the map yields
     * null, and endsWith() then throws.
     */
    private String formatMatch(int[] singleIdnatm, double[] singleParano, HashMap<Integer, String> atomTypeNames) {
    	// Cloned so the swap does not reorder the caller's array.
    	int[] predictableOrder = singleIdnatm.clone();
    	if(predictableOrder.length==2 && predictableOrder[0] < predictableOrder[1]) {
		    int tmp = predictableOrder[0]; 
	    	predictableOrder[0] = predictableOrder[1]; 
	    	predictableOrder[1] = tmp; 
    	}
		String format = "    "; 
		// Two arguments per id and one per parameter, in the order the format string consumes
		// them.
		Object[] names = new Object[predictableOrder.length*2 + singleParano.length]; 
    	for(int k=0; k<predictableOrder.length; k++) {
    		format += "%s(%d)"; 
    		if(k<predictableOrder.length-1) format += " - ";
    		String atomTypeName = atomTypeNames.get(predictableOrder[k]);
    		// replace changes every '?' to a space, so a name ending in "? " ends in two spaces.
    		if(atomTypeName.endsWith("? ")) atomTypeName = atomTypeName.replace('?', ' ');
    		names[2*k] = atomTypeName; 
    		names[2*k+1] = predictableOrder[k]; 
    	}
    	for(int k=0; k<singleParano.length; k++) { 
    		format += "   %e"; 
    		names[2*predictableOrder.length+k] = singleParano[k]; 
    	}
    	String result = String.format(format, names); 
    	return result; 
    }

    /**
     * Same layout as the map-based overload, but names come from atomTypeName[kmol][id - 1]. Here
     * the kmol parameter is a molecule type index that hides the field of that name, and the ids
     * are 1-based positions within that type. With reportID false each id adds one argument, its
     * name; with true it adds the name and the id. Example: ids {1, 4} with reportID false give "
     * %s - %s" followed by "   %e" per parameter.
     */
    private String formatMatch(int kmol, int[] singleIdnatm, double[] singleParano, String[][] atomTypeName, boolean reportID) {
    	int[] predictableOrder = singleIdnatm.clone();
    	if(predictableOrder.length==2 && predictableOrder[0] < predictableOrder[1]) {
		    int tmp = predictableOrder[0]; 
	    	predictableOrder[0] = predictableOrder[1]; 
	    	predictableOrder[1] = tmp; 
    	}
		String format = "    "; 
		// One or two arguments per id, which also sets where the parameters start in names.
		int indexFactor = reportID ? 2 : 1; 
		Object[] names = new Object[predictableOrder.length*indexFactor + singleParano.length]; 
    	for(int k=0; k<predictableOrder.length; k++) {
    		format += "%s"; 
    		if(reportID) format += "(%d)"; 
    		if(k<predictableOrder.length-1) format += " - ";
    		String atomName = atomTypeName[kmol][predictableOrder[k]-1];
    		if(atomName.endsWith("? ")) atomName = atomName.replace('?', ' ');
    		names[indexFactor*k] = atomName; 
    		if(reportID) names[indexFactor*k+1] = predictableOrder[k]; 
    	}
    	for(int k=0; k<singleParano.length; k++) { 
    		format += "   %e"; 
    		names[indexFactor*predictableOrder.length+k] = singleParano[k]; 
    	}
    	String result = String.format(format, names); 
    	return result; 
    }
    
    /**
     * Prints a length mismatch or the first differing element, then stops. Two null arrays count
     * as equal, while exactly one null makes .length throw.
     */
    private void compareIntArray1D(EXPReader other, Field field) throws IllegalAccessException {
		int[] thisValues = (int[])field.get(this); 
		int[] otherValues = (int[])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i] != otherValues[i]) { 
				String message = String.format("%s array differs: this[%d]=%d while other[%d]=%d",
						field.getName(), i, thisValues[i], i, otherValues[i]);
				System.out.println(message);
				return;
			}
		}
    }
    
    /**
     * Like the int version, but uses equal()'s 1e-5 tolerance and %g output. %g shows six
     * significant digits, so two printed values can look the same yet differ by more than the
     * tolerance.
     */
    private void compareDoubleArray1D(EXPReader other, Field field) throws IllegalAccessException {
		double[] thisValues = (double[])field.get(this); 
		double[] otherValues = (double[])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
    	if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(!equal(thisValues[i], otherValues[i])) { 
				String message = String.format("%s array differs: this[%d]=%g while other[%d]=%g",
						field.getName(), i, thisValues[i], i, otherValues[i]);
				System.out.println(message);
				return;
			}
		}
    }

    /**
     * Elements must match exactly with equals(), and a null element in this array throws.
     */
    private void compareStringArray1D(EXPReader other, Field field) throws IllegalAccessException {
		String[] thisValues = (String[])field.get(this); 
		String[] otherValues = (String[])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
    	if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(!thisValues[i].equals(otherValues[i])) { 
				String message = String.format("%s array differs: this[%d]='%s' while other[%d]='%s'",
						field.getName(), i, thisValues[i], i, otherValues[i]);
				System.out.println(message);
				return;
			}
		}
    }
    
    /**
     * Checks the outer length, then each row's length and values, and stops at the first mismatch
     * anywhere in the field.
     */
    private void compareIntArray2D(EXPReader other, Field field) throws IllegalAccessException {
		int[][] thisValues = (int[][])field.get(this); 
		int[][] otherValues = (int[][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(thisValues[i][j] != otherValues[i][j]) { 
					String message = String.format("%s array differs: this[%d][%d]=%d while other[%d][%d]=%d",
							field.getName(), i, j, thisValues[i][j], i, j, otherValues[i][j]);
					System.out.println(message);
					return;
				}
			}
		}
    }
    
    /**
     * Same walk as the 2D int version with the tolerance of equal(). Mismatches are printed with
     * 16 significant digits.
     */
    private void compareDoubleArray2D(EXPReader other, Field field) throws IllegalAccessException {
		double[][] thisValues = (double[][])field.get(this); 
		double[][] otherValues = (double[][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(!equal(thisValues[i][j], otherValues[i][j])) { 
					String message = String.format("%s array differs: this[%d][%d]=%.16g while other[%d][%d]=%.16g",
							field.getName(), i, j, thisValues[i][j], i, j, otherValues[i][j]);
					System.out.println(message);
					return;
				}
			}
		}
    }
    
    /**
     * Same walk as the other 2D helpers, with exact string equality per element.
     */
    private void compareStringArray2D(EXPReader other, Field field) throws IllegalAccessException {
		String[][] thisValues = (String[][])field.get(this); 
		String[][] otherValues = (String[][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(!thisValues[i][j].equals(otherValues[i][j])) { 
					String message = String.format("%s array differs: this[%d][%d]='%s' while other[%d][%d]='%s'",
							field.getName(), i, j, thisValues[i][j], i, j, otherValues[i][j]);
					System.out.println(message);
					return;
				}
			}
		}
    }
    
    /**
     * Compares sizes first, then elements as ints when the first element of both lists is an
     * Integer; any other element type only prints a notice. The lists are raw, so each element is
     * cast on its own.
     */
    private void compareArrayList(EXPReader other, Field field) throws IllegalAccessException {
		ArrayList thisValues = (ArrayList)field.get(this); 
		ArrayList otherValues = (ArrayList)field.get(other); 
		if(thisValues == null && otherValues == null) return; 
    	if(thisValues.size() != otherValues.size()) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.size() + " vs. " + otherValues.size()); 
			return; 
		}
    	if(thisValues.size() > 0) {
	    	if(thisValues.get(0) instanceof Integer && otherValues.get(0) instanceof Integer) { 
	    		for(int i=0; i<thisValues.size(); i++) {
	    			int thisValue = ((Integer)thisValues.get(i)).intValue();
	    			int otherValue = ((Integer)otherValues.get(i)).intValue();
	    			if(thisValue != otherValue) {
	    				String message = String.format("%s array differs: this[%d]='%s' while other[%d]='%s'",
	    						field.getName(), i, thisValue, i, otherValue);
	    				System.out.println(message);
	    				return;
	    			}
	    		}
	    	} else System.out.println("Compare list not implemented for object type " + thisValues.get(0).getClass().getName() + " in " + field.getName());
    	}
    }
    
    /**
     * Three-level walk used for idnatm and iattr, reporting the first length or value mismatch.
     */
    private void compareIntArray3D(EXPReader other, Field field) throws IllegalAccessException {
		int[][][] thisValues = (int[][][])field.get(this); 
		int[][][] otherValues = (int[][][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(thisValues[i][j].length != otherValues[i][j].length) {
					String message = String.format("Mismatching length of %s: this[%d][%d].length=%d while other[%d][%d].length=%d",
							field.getName(), i, j, thisValues[i][j].length, i, j, otherValues[i][j].length); 
					System.out.println(message);
					return; 
				}
				for(int k=0; k<thisValues[i][j].length; k++) {
					if(thisValues[i][j][k] != otherValues[i][j][k]) { 
						String message = String.format("%s array differs: this[%d][%d][%d]=%d while other[%d][%d][%d]=%d",
								field.getName(), i, j, k, thisValues[i][j][k], i, j, k, otherValues[i][j][k]);
						System.out.println(message);
						return;
					}
				}
			}
		}
    }
    
    /**
     * Three-level walk for the coordinate, force and velocity fields, with equal()'s tolerance.
     */
    private void compareDoubleArray3D(EXPReader other, Field field) throws IllegalAccessException {
		double[][][] thisValues = (double[][][])field.get(this); 
		double[][][] otherValues = (double[][][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(thisValues[i][j].length != otherValues[i][j].length) {
					String message = String.format("Mismatching length of %s: this[%d][%d].length=%d while other[%d][%d].length=%d",
							field.getName(), i, j, thisValues[i][j].length, i, j, otherValues[i][j].length); 
					System.out.println(message);
					return; 
				}
				for(int k=0; k<thisValues[i][j].length; k++) {
					if(!equal(thisValues[i][j][k], otherValues[i][j][k])) { 
						String message = String.format("%s array differs: this[%d][%d][%d]=%.16g while other[%d][%d][%d]=%.16g",
								field.getName(), i, j, k, thisValues[i][j][k], i, j, k, otherValues[i][j][k]);
						System.out.println(message);
						return;
					}
				}
			}
		}
    }
    
    /**
     * Four-level walk used for idbatm, stopping at the first length or value mismatch.
     */
    private void compareIntArray4D(EXPReader other, Field field) throws IllegalAccessException {
		int[][][][] thisValues = (int[][][][])field.get(this); 
		int[][][][] otherValues = (int[][][][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(thisValues[i][j].length != otherValues[i][j].length) {
					String message = String.format("Mismatching length of %s: this[%d][%d].length=%d while other[%d][%d].length=%d",
							field.getName(), i, j, thisValues[i][j].length, i, j, otherValues[i][j].length); 
					System.out.println(message);
					return; 
				}
				for(int k=0; k<thisValues[i][j].length; k++) {
					if(thisValues[i][j][k].length != otherValues[i][j][k].length) {
						String message = String.format("Mismatching length of %s: this[%d][%d][%d].length=%d while other[%d][%d][%d].length=%d",
								field.getName(), i, j, k, thisValues[i][j][k].length, i, j, k, otherValues[i][j][k].length); 
						System.out.println(message);
						return; 
					}
					for(int l=0; l<thisValues[i][j][k].length; l++) {
						if(thisValues[i][j][k][l] != otherValues[i][j][k][l]) { 
							String message = String.format("%s array differs: this[%d][%d][%d][%d]=%d while other[%d][%d][%d][%d]=%d",
									field.getName(), i, j, k, l, thisValues[i][j][k][l], 
									i, j, k, l, otherValues[i][j][k][l]);
							System.out.println(message);
							return;
						}
					}
				}
			}
		}
    }

    /**
     * Four-level walk used for parabo, with equal()'s tolerance and %g output.
     */
    private void compareDoubleArray4D(EXPReader other, Field field) throws IllegalAccessException {
		double[][][][] thisValues = (double[][][][])field.get(this); 
		double[][][][] otherValues = (double[][][][])field.get(other); 
		if(thisValues == null && otherValues == null) return; 
		if(thisValues.length != otherValues.length) {
			System.out.println("Mismatching length of " + field.getName() + ": " + thisValues.length + " vs. " + otherValues.length); 
			return; 
		}
		for(int i=0; i<thisValues.length; i++) {
			if(thisValues[i].length != otherValues[i].length) {
				String message = String.format("Mismatching length of %s: this[%d].length=%d while other[%d].length=%d",
						field.getName(), i, thisValues[i].length, i, otherValues[i].length); 
				System.out.println(message);
				return; 
			}
			for(int j=0; j<thisValues[i].length; j++) {
				if(thisValues[i][j].length != otherValues[i][j].length) {
					String message = String.format("Mismatching length of %s: this[%d][%d].length=%d while other[%d][%d].length=%d",
							field.getName(), i, j, thisValues[i][j].length, i, j, otherValues[i][j].length); 
					System.out.println(message);
					return; 
				}
				for(int k=0; k<thisValues[i][j].length; k++) {
					if(thisValues[i][j][k].length != otherValues[i][j][k].length) {
						String message = String.format("Mismatching length of %s: this[%d][%d][%d].length=%d while other[%d][%d][%d].length=%d",
								field.getName(), i, j, k, thisValues[i][j][k].length, i, j, k, otherValues[i][j][k].length); 
						System.out.println(message);
						return; 
					}
					for(int l=0; l<thisValues[i][j][k].length; l++) {
						if(!equal(thisValues[i][j][k][l], otherValues[i][j][k][l])) { 
							String message = String.format("%s array differs: this[%d][%d][%d][%d]=%g while other[%d][%d][%d][%d]=%g",
									field.getName(), i, j, k, l, thisValues[i][j][k][l], 
									i, j, k, l, otherValues[i][j][k][l]);
							System.out.println(message);
							return;
						}
					}
				}
			}
		}
    }
    

    
    /**
     * Reads one integer at the detected width. In 64-bit mode the 8-byte value is cast to int,
     * which keeps its low 32 bits, so 0x0000000100000005 becomes 5.
     */
    private int readInt() throws IOException { return intSize==IntSize._64 ? (int)inputStream.readLong() : inputStream.readInt(); }
    /**
     * In 64-bit mode the int is widened with its sign to 8 bytes, so -1 becomes eight 0xFF bytes.
     */
    private void writeInt(int toBeWritten) throws IOException { 
    	if(intSize==IntSize._64) outputStream.writeLong(toBeWritten);
    	else outputStream.writeInt(toBeWritten);
    }

    /**
     * Section counts are 4 bytes at either integer width. Each count read is appended to nbyteList
     * so write() can replay it, and it is returned so callers can use it as a length.
     */
    private int skipNByte() throws IOException { 
    	int nbyte = inputStream.readInt(); 
    	nbyteList.add(nbyte); return nbyte; 
    }
    /**
     * Emits the next recorded count. Calling this more often than skipNByte() was called throws
     * IndexOutOfBoundsException, so the calls must follow read() one for one.
     */
    private int writeNByte() throws IOException { 
    	int nbyte = nbyteList.get(nbytePointer++); 
    	outputStream.writeInt(nbyte); return nbyte;
    }
    
    /**
     * Reads i integers in file order. An i of 0 gives an empty array, and a negative i throws.
     */
    private int[] readInt(int i) throws IOException {
    	int[] data = new int[i]; 
    	for(int ii=0; ii<i; ii++) data[ii] = intSize==IntSize._64 ? (int)inputStream.readLong() : inputStream.readInt();
    	return data; 
    }
    /**
     * Writes each value at the detected width, the inverse of readInt(int).
     */
    private void writeInt(int[] toBeWritten) throws IOException {
    	for(int datum : toBeWritten) {
	    	if(intSize==IntSize._64) outputStream.writeLong(datum);
	    	else outputStream.writeInt(datum);
    	}
    }
    
    /**
     * Row-major: j values for row 0, then j for row 1, and so on, so (2, 3) reads 6 values.
     */
    private int[][] readInt(int i, int j) throws IOException {
    	int[][] data = new int[i][j]; 
    	for(int ii=0; ii<i; ii++) {
    		for(int jj=0; jj<j; jj++) {
    			data[ii][jj] = intSize==IntSize._64 ? (int)inputStream.readLong() : inputStream.readInt();
    		}
    	}
    	return data; 
    }
    /**
     * Uses each row's own length, so it reverses readInt(i, j) only while the shape is unchanged.
     */
    private void writeInt(int[][] toBeWritten) throws IOException { 
    	for(int ii=0; ii<toBeWritten.length; ii++) {
    		for(int jj=0; jj<toBeWritten[ii].length; jj++) {
    	    	if(intSize==IntSize._64) outputStream.writeLong(toBeWritten[ii][jj]);
    	    	else outputStream.writeInt(toBeWritten[ii][jj]);
    		}
    	}
    }

    /**
     * Doubles are 8 big-endian bytes at either integer width; intSize does not affect them.
     */
    private double[] readDouble(int i) throws IOException {
    	double[] data = new double[i]; 
    	for(int ii=0; ii<i; ii++) data[ii] = inputStream.readDouble();
    	return data; 
    }
    private void writeDouble(double[] toBeWritten) throws IOException { 
    	for(double datum : toBeWritten) outputStream.writeDouble(datum);
    }

    private double readDouble() throws IOException { return inputStream.readDouble(); }
    private void writeDouble(double toBeWritten) throws IOException { outputStream.writeDouble(toBeWritten); }
    
    /**
     * Row-major like readInt(i, j); (3, 3) for gam reads 9 doubles.
     */
    private double[][] readDouble(int i, int j) throws IOException {
    	double[][] data = new double[i][j]; 
    	for(int ii=0; ii<i; ii++) {
    		for(int jj=0; jj<j; jj++) data[ii][jj] = inputStream.readDouble();
    	}
    	return data; 
    }
    private void writeDouble(double[][] toBeWritten) throws IOException { 
    	for(int ii=0; ii<toBeWritten.length; ii++) {
    		for(int jj=0; jj<toBeWritten[ii].length; jj++) outputStream.writeDouble(toBeWritten[ii][jj]);
    	}
    }
    
    /**
     * Reads charCount bytes and keeps those before the first zero byte, decoded as ISO-8859-1 with
     * one char per byte. Bytes 'C', 'l', 0, 0 give "Cl", while trailing spaces are kept.
     */
    private String readString(int charCount) throws IOException { 
    	byte[] data = new byte[charCount]; 
    	inputStream.read(data); 
    	int length; for(length=0; length<data.length && data[length]!=0; length++); 
    	return new String(data, 0, length, Charset.forName("ISO-8859-1")); 
    }
    /**
     * Pads with zero bytes up to desiredLength, the inverse of readString() for strings without
     * zero bytes. A string longer than desiredLength makes arraycopy throw.
     */
    private void writeString(String toBeWritten, int desiredLength) throws IOException { 
    	byte[] data = new byte[desiredLength]; //initialized to all 0
    	byte[] stringBytes = toBeWritten.getBytes(Charset.forName("ISO-8859-1")); 
    	System.arraycopy(stringBytes, 0, data, 0, stringBytes.length); 
    	outputStream.write(data, 0, data.length); 
    }

    /**
     * i fixed-width strings stored back to back.
     */
    private String[] readString1D(int i, int charCount) throws IOException {
    	String[] data = new String[i]; 
    	for(int ii=0; ii<i; ii++) {
    		data[ii] = readString(charCount); 
    	}
    	return data; 
    }
    /**
     * One buffer serves every string, and it is cleared before each copy so a short string does
     * not inherit bytes of the previous, longer one.
     */
    private void writeString1D(String[] toBeWritten, int desiredLength) throws IOException { 
    	byte[] data = new byte[desiredLength]; 
    	for(String tbw : toBeWritten) {
	    	byte[] stringBytes = tbw.getBytes(Charset.forName("ISO-8859-1")); 
	    	Arrays.fill(data, (byte)0); 
	    	System.arraycopy(stringBytes, 0, data, 0, stringBytes.length); 
	    	outputStream.write(data, 0, data.length); 
    	}
    }

    private String[][] readString2D(int i, int j, int charCount) throws IOException {
    	String[][] data = new String[i][j]; 
    	for(int ii=0; ii<i; ii++) {
    		for(int jj=0; jj<j; jj++) {
        		data[ii][jj] = readString(charCount);
    		}
    	}
    	return data; 
    }

    private String[][][] readString3D(int i, int j, int k, int charCount) throws IOException {
    	String[][][] data = new String[i][j][k]; 
    	for(int ii=0; ii<i; ii++) {
    		for(int jj=0; jj<j; jj++) {
	    		for(int kk=0; kk<k; kk++) { 
	        		data[ii][jj][kk] = readString(charCount);
	    		}
    		}
    	}
    	return data; 
    }

    /** 
	 * Returns the file title length for the given magic number.
	 * @param nMagic Magic number
	 * @return Chars for a file title
	 */
    private int getFileTitleLength(MagicNo nMagic) {
    	switch(nMagic) {
    	case MAGIC_OLD: case MAGIC_V1: 
    	case MAGIC_V2: case MAGIC_V2SP: case MAGIC_EXP_BK: case MAGIC_EXP_SP: 
    	case MAGIC_EXP_UL: case MAGIC_SIM_SP: return 20; 
    	default: 
			return 256; 
		}
    }
    
    /**
     * Compares two floating point numbers with an absolute tolerance.
     * @param d1 A parameter to be compared
     * @param d2 Another parameter to be compared  
     * @return True if the numbers differ by less than 1e-5
     */
    private boolean equal(double d1, double d2) {
    	final double maxDiff = 1.0e-5; 
    	// A NaN makes the comparison false, so NaN never counts as equal, not even to NaN.
    	double diff = Math.abs(d1 - d2); 
    	return (diff < maxDiff); 
    }
    
    private double getSCIGRESSPressure(double expPressure) {
    	//GPa to Pa, then converted to atm
        double sciPress = expPressure * 1e9;
        // Example: 0.000101325 in the file becomes 101325 Pa, which the converter turns into about
        // 1 atm.
        sciPress = UnitConverter.getInstance().convertValue(UnitConverter.PASCAL, sciPress, UnitConverter.ATM);
    	return sciPress; 
    }
    
    /**
     * Sends every line both to the console and to the report file. The PrintWriter creates or
     * empties the file, and close() must be called to flush it.
     */
    private class ReportWriter {
    	private PrintWriter pw;
    	public ReportWriter(File target) throws IOException {
    		pw = new PrintWriter(target); 
    	}
    	public void println(String line) {
    		System.out.println(line); 
    		pw.println(line); 
    	}
    	public void close() { pw.close(); }; 
    }
    
    /**
     * Takes one or two paths and reads and describes each one, leaving a report next to each file.
     * With two paths it also compares the first against the second. Output files are null because
     * nothing is written here.
     */
    public static void main(String[] argv) throws Exception { 
    	if(argv.length < 1 || argv.length > 2) {
    		System.err.println("Usage: java com.dalvefen.dataio.EXPReader /path/to/MD-ME.exp [/path/to/another/MD-ME.exp]"); 
    		System.exit(1); 
    	}
    	
    	System.out.println(String.format(" ------ Reading %s ------- ", argv[0])); 
    	EXPReader firstExp = new EXPReader(new File(argv[0]), null);
    	firstExp.read(); 
    	System.out.println(String.format(" ------ %s content: ------- ", argv[0])); 
    	firstExp.describe(); 
    	
    	if(argv.length == 2) {
	    	System.out.println(String.format(" ------ Reading %s ------- ", argv[1])); 
	    	EXPReader secondExp = new EXPReader(new File(argv[1]), null);
	    	secondExp.read(); 
	    	System.out.println(String.format(" ------ %s content: ------- ", argv[1])); 
	    	secondExp.describe(); 
	    	
	    	System.out.println(String.format(" ------ Comparing %s and %s ------- ", argv[0], argv[1])); 
	    	firstExp.compareFields(secondExp); 
    	}
    	System.out.println("Done."); 
    } 
}

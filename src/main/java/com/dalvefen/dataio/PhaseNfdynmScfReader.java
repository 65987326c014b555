package com.dalvefen.dataio;

import com.scigress.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads nfdynm_scf.dat provided by msetup.x of PHASE package. The content of
 * nfdynm_scf.dat output is displayed in a text file manner, which is easy to parse.
 * 
 * The atoms are ordered by atom type, using zero-based indexing everywhere.
 * 
 * A sample output of nfdynm_scf.dat
 * 
 *    # nfdynm upon scf iterations
 *    #   ntyp = 1   natm = 9  ntot1 =   6  ntot2 =   4
 *   #    lanczos max = 1000  convergence thresh = 1.00E-10 
 *   #    conjugate grad. max = 2000  convergence thresh = 1.00E-12 
 *   # scf convergence thresh = 1.00E-10   max iteration = 1000
 *   #    atomic mass and z_valen:
 *   #      type =  1      mass =  2.0000      z_valen = 2.0
 *    # nfoldb nfolds nfoldt =    0    0    0
 *   #    cell vectors
 *   #       1.00000E+00 0.00000E+00 0.00000E+00
 *   #       0.00000E+00 1.00000E+00 0.00000E+00
 *   #       0.00000E+00 0.00000E+00 1.00000E+00
 *   #   cycle   total energy         energy per 
 *   #  cg it  lczs it    internal vctrs used  atom (a.u.)
 *   # itetm:     1     1 
 *    cg cycle:             1    1 
 *   # cps and forc at      1
 *         -0.4310359   0.0000000  -2.1035984   0.0000000   0.0000000   0.0000000
 *         -2.5175199   0.0000000   1.8161689   0.0000000   0.0000000   0.0000000
 *               ......
 */
public class PhaseNfdynmScfReader {
	/** nfdynm_scf.dat file to read */
    private File nfdynm_scf; 
    
    // atoms contained in this file
    private int natm;  
    
    // x,y,z are converted from bohr to Angstrom; fx,fy,fz are kept as read
    private double[] x = null;
    /**
     * All arrays stay null until the header line is read. The getters return these arrays
     * themselves, so a caller's writes change the reader's data.
     */
    private double[] y = null;
    private double[] z = null;
    private double[] fx = null;
    private double[] fy = null;
    private double[] fz = null;
      
    /**
     * Test codes
     * @throws IOException 
     * 
    */
   public static void main(String[] args) throws IOException {
	   PhaseNfdynmScfReader pfdynmreader = new PhaseNfdynmScfReader
    			(new File("plugins/GAMESS/test_temp/nfdynm_scf.dat"));
	   pfdynmreader.readNfdynm_scf();
       
	   int natm_tmnp = pfdynmreader.getNatm();
       double xtmp[] = new double[natm_tmnp];
       double ytmp[] = new double[natm_tmnp];
       double ztmp[] = new double[natm_tmnp];
       xtmp = pfdynmreader.getX();
       ytmp = pfdynmreader.getY();
       ztmp = pfdynmreader.getZ();
       
       for (int i = 0; i < natm_tmnp; i++){
    	   System.out.println("testtest " + xtmp[i] + ytmp[i] + ztmp[i]);
       }

   }
   
   /**
    * Constructor
    */
   public PhaseNfdynmScfReader(File file) throws IOException {
   	nfdynm_scf = file;
   }
   
   /**
    * Reads PHASE output nfdynm_scf.dat
    * @throws IOException
    */
   public void readNfdynm_scf() throws IOException {
	   String tmp = null;
   	   String tmp2[] = null;
       BufferedReader reader = new BufferedReader(new InputStreamReader(
               new FileInputStream(nfdynm_scf)));

       //Process each line of the file
       try{
           
           while((tmp = reader.readLine()) != null) {
           	// The header must start exactly with "#" followed by three spaces and "ntyp =".
           	if (tmp.startsWith("#   ntyp =")) {                   
                  tmp2 = tmp.trim().split("\\s++");
                  // For "#   ntyp = 1   natm = 9 ..." the tokens are
                  // "#","ntyp","=","1","natm","=","9", so index 6 gives natm 9.
                  natm = Integer.parseInt (tmp2[6]);  
                  // A second header line reallocates the arrays and discards earlier values.
                  x = new double[natm];
                  y = new double[natm];
                  z = new double[natm];
                  fx = new double[natm];
                  fy = new double[natm];
                  fz = new double[natm];
               } else if (tmp.contains("cps and forc at")) {
            	   for (int i/*atom index*/ = 0; i < natm; ){
            		   tmp = reader.readLine();
            		   // Each line has six columns: x, y, z, then fx, fy, fz.
            		   tmp2 = tmp.trim().split("\\s++");
            		   // This uses 0.52918 Angstrom per bohr. For example, -0.4310359 bohr becomes
            		   // about -0.22810 Angstrom.
            		   x[i]= 0.52918 * Util.parseDouble(tmp2[0]);
            		   y[i]= 0.52918 * Util.parseDouble(tmp2[1]);
            		   z[i]= 0.52918 * Util.parseDouble(tmp2[2]);
            		   // Forces are stored unconverted, in the file's units.
            		   fx[i]= Util.parseDouble(tmp2[3]);
            		   fy[i]= Util.parseDouble(tmp2[4]);
            		   fz[i]= Util.parseDouble(tmp2[5]);
            		   i++;
            	   }
               }
           }
       }finally{
           reader.close();
       }
   }


	/**
	 * @return natm
	 */
	public int getNatm() {
		return natm;
	}

	/**
	 * @return x array
	 */
	public double[] getX() {
		return x;
	}

	/**
	 * @return the y
	 */
	public double[] getY() {
		return y;
	}

	/**
	 * @return the z
	 */
	public double[] getZ() {
		return z;
	}


	/**
	 * @return the fx
	 */
	public double[] getFx() {
		return fx;
	}

	/**
	 * @return the fy
	 */
	public double[] getFy() {
		return fy;
	}

	/**
	 * @return the fz
	 */
	public double[] getFz() {
		return fz;
	}
   	   
}

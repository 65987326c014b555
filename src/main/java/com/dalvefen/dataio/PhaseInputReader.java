package com.dalvefen.dataio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads msetup.x input file (phase_input_scf.dat format) to determine
 * whether stucture optimization or MD simulation has been performed
 * in pwSCF jobs.
 * 
 * Note: only limited numbers of structure optimization method are supported.
 * CG, Gdiis, Manual_quench, quench, steepest_descent, quench_with_constraint are
 * supported for geometry optimization;
 * velocity_verlet, temperature_control are supported for molecular dynamics.
 */
public class PhaseInputReader {
	/**
	 * Only debug output is logged here: the method name found in the structure evolution block.
	 */
	private static final Logger log = LogManager.getLogger(PhaseInputReader.class);

    /** file made by msetup.x */
    private File phaseInputFile;
    private String structureEvolutionMethod;
    /**
     * Both flags start false. One read sets at most one of them, and neither is ever reset to
     * false.
     */
    private boolean isGeometryOptimizationPerformed = false;
    private boolean isMDCalculationPerformed = false;
    
    /**
     * Test code
     * @throws IOException 
     * 
    */
    public static void main(String[] args) throws IOException {
    	PhaseInputReader pir = new PhaseInputReader
    			(new File("plugins/GAMESS/test_temp/phase_input_scf.dat"));
    	pir.readPhaseInputFile();
        System.out.println( pir.isGeometryOptimizationPerformed());
        System.out.println( pir.isMDCalculationPerformed());
    }
    
    /**
     * Constructor
     */
    public PhaseInputReader(File file) throws IOException {
    	phaseInputFile = file;
    }
    
    /**
     * Reads msetup input file made by msettup.x
     * @throws IOException
     */
    public void readPhaseInputFile() throws IOException {
        // Bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(phaseInputFile)));

        //Process lines up to the first structure evolution block
        try{
            String line;
            while((line = reader.readLine()) != null) {
            	// Only the first structure_evolution block is examined. Any later block is ignored
            	// because of the break.
            	if (line.startsWith("structure_evolution")) {                   
                   readStructureEvolutionBlock(reader);
                   break;
                }
            }
        }finally{
            reader.close();
        }
    }

    /**
     * Reads the structure evolution block in msetup input 
     * Only limited numbers of structure optimization method are supported.
     * CG, Gdiis, Manual_quench, quench, steepest_descent, quench_with_constraint are
     * supported for geometry optimization;
     * velocity_verlet, temperature_control are supported for molecular dynamics.
     * @throws IOException
     */
    private void readStructureEvolutionBlock(BufferedReader reader) throws IOException {
    	
    	String tmp = null;
    	String tmp2[] = null;
    	// The block ends at a line that is exactly "}" or at end of file. A closing brace with
    	// surrounding whitespace does not end it.
    	while ((tmp = reader.readLine()) != null && !tmp.equals("}")) {
			// Only lines indented with a tab are matched. If several method lines appear, the last
			// one wins.
			if (tmp.startsWith("\tmethod")) {
				tmp2 = tmp.trim().split("\\s++");
				// This expects "method = value" with spaces around "=", so "\tmethod = cg" gives
				// "cg". A line with fewer than three tokens throws ArrayIndexOutOfBoundsException.
				structureEvolutionMethod = tmp2[2];
				log.debug("structureEvolutionMethod: " + structureEvolutionMethod);
			}
		}
    	
    	// This runs even when the block had no method line, leaving the method null.
    	geometryOptimizationOrMD (structureEvolutionMethod);	
    }
    
    /**
     * flags geometry optimization or MD calculation is performed
     * @param structureEvolutionMethod
     */
    private void geometryOptimizationOrMD (String structureEvolutionMethod){
    	// A missing method leaves both flags false.
    	if (structureEvolutionMethod == null) return;
    	// Names are compared case-sensitively. Any name not listed here leaves both flags false.
    	if (structureEvolutionMethod.equals("gdiis")) {	//Gdiis
    		isGeometryOptimizationPerformed = true;
    	} else if (structureEvolutionMethod.equals("quench")) { //Manual_quench
    		isGeometryOptimizationPerformed = true;
    	} else if (structureEvolutionMethod.equals("cg")) { //CG
    		isGeometryOptimizationPerformed = true;
    	} else if (structureEvolutionMethod.equals("steepest_descent")) {  // Steepest Descent
    		isGeometryOptimizationPerformed = true;
    	} else if (structureEvolutionMethod.equals("quench_with_constraint")) {		//Quench with constraint
    		isGeometryOptimizationPerformed = true;
    	} else if (structureEvolutionMethod.equals("temperature_control")) {  // temperature control
    		isMDCalculationPerformed = true;
    	} else if (structureEvolutionMethod.equals("velocity_verlet")) {		//velocity verlet
    		isMDCalculationPerformed = true;
    	}		
   	}


	/**
	 * @return isGeometryOptimizationPerformed
	 */
    public boolean isGeometryOptimizationPerformed() {
		return isGeometryOptimizationPerformed;
	}


    /**
	 * @return isMDCalculationPerformed
	 */
	public boolean isMDCalculationPerformed() {
		return isMDCalculationPerformed;
	}
	
	
   	   
}

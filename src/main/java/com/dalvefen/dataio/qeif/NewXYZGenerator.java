/*
 * Applies each textual symmetry operation, such as "-x+1/2", to one fractional coordinate triple
 * and stores the resulting x, y and z, one entry per operation, in three parallel arrays. The
 * constructor sizes the arrays from the operation map, and generateNewXYZ must run before the
 * getters return anything but zeros.
 */
package com.dalvefen.dataio.qeif;

import java.util.HashMap;

public class NewXYZGenerator {
	
	private double x_cif, y_cif, z_cif;
	/**
	 * Looked up with keys 0 to size minus one, so each of those keys must be present.
	 */
	private HashMap<Integer, String> operation = null;
	private int numberOfOperations;
	private double[] x_new; 
	private double[] y_new;
	private double[] z_new;
	
	public NewXYZGenerator(double x_cif, double y_cif, double z_cif, HashMap<Integer, String> operation) {
		super();
		this.x_cif = x_cif;
		this.y_cif = y_cif;
		this.z_cif = z_cif;
		this.operation = operation;
		this.numberOfOperations = operation.size();
		this.x_new = new double[numberOfOperations];
		this.y_new = new double[numberOfOperations];
		this.z_new = new double[numberOfOperations];
	
	}

	/**
	 * These arrays are the object's own, not copies, and index i holds the result of operation i.
	 */
	public double[] getX_new() {
		return x_new;
	}

	public double[] getY_new() {
		return y_new;
	}

	public double[] getZ_new() {
		return z_new;
	}
	
    public void generateNewXYZ(){

    	String[][] op = new String[this.numberOfOperations][3];
    	
    	for (int i = 0; i < numberOfOperations; i++) {
			// Spaces and quotes are removed, then commas split the operation into its x, y and z
			// expressions.
			String[] tmp = operation.get(i).replaceAll(" ", "").replace("'", "").split(",");
			
			for (int j = 0; j < tmp.length; j++) {
				op[i][j] = tmp[j];
			}
			
			for (int j = 0; j < 3; j++) {
				//Example: -x + 1/2 		format of operation
				//			op[i][0], op[i][1], op[i][2] are the expressions for the new x, y and z
				
				int indexOfSlash   = op[i][j].indexOf("/");
				int numerator      = 0;
				int denominator    = 1;
				double translationFactor = 0;
				int multip = 0;
				
				// The slash is read as a single-digit fraction, and the character before the
				// numerator gives its sign. For "-x+1/2" the slash is at 3, so 1/2 with a '+' at 1
				// gives +0.5.
				if(indexOfSlash > 1) {		//example : -x+1/2
					numerator      	   = Character.getNumericValue(op[i][j].charAt(indexOfSlash - 1));
					denominator    	   = Character.getNumericValue(op[i][j].charAt(indexOfSlash + 1));
					translationFactor  = (double)numerator / denominator;

					if (op[i][j].charAt(indexOfSlash - 2) == '+') {
						multip = 1;
					} else if (op[i][j].charAt(indexOfSlash - 2) == '-') {
						multip = -1;
					}
				} else if(indexOfSlash == 1) {	//example : 1/4 or 1/2+x
					numerator      	   = Character.getNumericValue(op[i][j].charAt(indexOfSlash - 1));
					denominator    	   = Character.getNumericValue(op[i][j].charAt(indexOfSlash + 1));
					translationFactor  = (double)numerator / denominator;
					multip = 1;
				} else {
					multip = 0;
				}
				
				// Each axis coefficient is +1, -1 or 0, taken from the character just before that
				// letter. A letter at the start counts as +1.
				int indexOfX = op[i][j].indexOf("x");
				int indexOfY = op[i][j].indexOf("y");
				int indexOfZ = op[i][j].indexOf("z");
				
				int multip_x = 0;		
				int multip_y = 0;
				int multip_z = 0;
			
				if(indexOfX < 0) {
					multip_x = 0;
				} else if(indexOfX == 0) {
					multip_x = 1;
				} else if(op[i][j].charAt(indexOfX - 1) == '+') {
					multip_x = 1;
				} else if(op[i][j].charAt(indexOfX - 1) == '-') {
					multip_x = -1;
				} 
				
				if(indexOfY < 0) {
					multip_y = 0;
				} else if(indexOfY == 0) {
					multip_y = 1;
				} else if(op[i][j].charAt(indexOfY - 1) == '+') {
					multip_y = 1;
				} else if(op[i][j].charAt(indexOfY - 1) == '-') {
					multip_y = -1;
				} 
				
				if(indexOfZ < 0) {
					multip_z = 0;
				} else if(indexOfZ == 0) {
					multip_z = 1;
				} else if(op[i][j].charAt(indexOfZ - 1) == '+') {
					multip_z = 1;
				} else if(op[i][j].charAt(indexOfZ - 1) == '-') {
					multip_z = -1;
				} 
				
				// With x_cif = 0.3, "-x+1/2" gives -0.3 + 0.5 = 0.2. A single shift by one brings
				// values from -1 up to but not including 2 into [0, 1).
				switch (j) {
					case 0:
						this.x_new[i] = multip_x * this.x_cif + multip_y * this.y_cif + multip_z * this.z_cif + multip * translationFactor;
						
						if(this.x_new[i] < 0) {
							this.x_new[i] = this.x_new[i] + 1;
						} else if(this.x_new[i] >= 1) {
							this.x_new[i] = this.x_new[i] - 1;
						}
						break;
						
					case 1:
						this.y_new[i] = multip_x * this.x_cif + multip_y * this.y_cif + multip_z * this.z_cif + multip * translationFactor;
						
						if(this.y_new[i] < 0) {
							this.y_new[i] = this.y_new[i] + 1;
						} else if(this.y_new[i] >= 1) {
							this.y_new[i] = this.y_new[i] - 1;
						}
						break;
						
					case 2:
						this.z_new[i] = multip_x * this.x_cif + multip_y * this.y_cif + multip_z * this.z_cif + multip * translationFactor;
						
						if(this.z_new[i] < 0) {
							this.z_new[i] = this.z_new[i] + 1;
						} else if(this.z_new[i] >= 1) {
							this.z_new[i] = this.z_new[i] - 1;
						}
						break;
					default:
						break;
				}
			}
    	}
    }
}

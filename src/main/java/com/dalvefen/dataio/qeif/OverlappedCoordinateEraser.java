/*
 * Turns per-atom lists of generated fractional positions into one list with coincident points and
 * whole-cell translations removed. The constructor only stores the arrays, and erase() must run
 * before the getters return anything. erase() flattens every atom's positions into the _tmp maps.
 * It then keeps the first of each group of points lying within 0.001 on every axis. Finally it
 * rounds the survivors to six decimals and drops points that are the same site shifted by one cell
 * along one, two or three axes.
 */
package com.dalvefen.dataio.qeif;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Class providing functionality to discriminate between the coordinates of overlapped atoms. 
 *
 */
public class OverlappedCoordinateEraser {

	/**
	 * Row i holds every position of the i-th input atom; every row must be at least as long as row
	 * 0, since only that row's length is read.
	 */
	private double [][] xCoords, yCoords, zCoords;
	private String[] atomicSymbols;
	private int numberOfPositions, numberOfAtomsInCIF;
	/**
	 * Result maps, keyed 0 to n-1 with no gaps; the symbol map lines up with the coordinate maps
	 * by key.
	 */
	private HashMap<Integer, Double> x= new HashMap<Integer, Double>();
	private HashMap<Integer, Double> y = new HashMap<Integer, Double>();
	private HashMap<Integer, Double> z = new HashMap<Integer, Double>();
	private HashMap<Integer, String> atomicSymbol = new HashMap<Integer, String>();
	/**
	 * Scratch maps shared by both passes of erase(); removing a key marks that point as discarded.
	 */
	private HashMap<Integer, Double> x_tmp= new HashMap<Integer, Double>();
	private HashMap<Integer, Double> y_tmp = new HashMap<Integer, Double>();
	private HashMap<Integer, Double> z_tmp = new HashMap<Integer, Double>();
	private HashMap<Integer, String> atomicSymbol_tmp = new HashMap<Integer, String>();
	
	/**
	 * Constructor of OverlappedCoordinateEraser.
	 * 
	 * @param xCoords Crystal X coordinates.
	 * @param yCoords Crystal Y coordinates.
	 * @param zCoords Crystal Z coordinates.
	 * @param atomicSymbols Atomic symbols.
	 */
	public OverlappedCoordinateEraser(double[][] xCoords, double[][] yCoords,
			double[][] zCoords, String[] atomicSymbols) {
		this.xCoords=xCoords;
		this.yCoords=yCoords;
		this.zCoords=zCoords;
		this.atomicSymbols=atomicSymbols;
		
		// An empty outer array fails here because xCoords[0] is read; rows of length zero give
		// empty results.
		numberOfAtomsInCIF=xCoords.length;
		numberOfPositions=xCoords[0].length;
	}
	
	/**
	 * Returns the live map filled by erase(); it is empty before erase() runs.
	 */
	public HashMap<Integer, Double> getX() {
		return x;
	}

	public HashMap<Integer, Double> getY() {
		return y;
	}

	public HashMap<Integer, Double> getZ() {
		return z;
	}

	public HashMap<Integer, String> getAtomicSymbol() {
		return atomicSymbol;
	}

	/**
	 * Eliminates the overlapped coordinates of crystal structure.
	 */
	public void erase(){
				// Atom i, position j goes to key ii = i*numberOfPositions + j, so with 4
				// positions, atom 2 position 1 is key 9; every position carries its atom's symbol.
				int ii=0;
				for (int i=0;i<numberOfAtomsInCIF;i++){
					for (int j=0;j<numberOfPositions;j++) {
						x_tmp.put(ii, xCoords[i][j]);
						y_tmp.put(ii, yCoords[i][j]);
						z_tmp.put(ii, zCoords[i][j]);
						atomicSymbol_tmp.put(ii, atomicSymbols[i]);
						ii++;
					}
				}
			
				//eliminate overlapped atoms (if two or more atoms have same coordinate, delete duplicate from hashmap)
				int i_cnt=0;
				// Keys are visited in ascending order, so the lowest-keyed point of each cluster
				// is kept with its own symbol; symbols take no part in the match, so different
				// elements on one site collapse into one.
				for (int i=0;i<numberOfAtomsInCIF*numberOfPositions;i++){
					if (x_tmp.get(i)!=null){
					double x_ref=x_tmp.get(i);
					double y_ref=y_tmp.get(i);
					double z_ref=z_tmp.get(i);
					String atomicSymbol_ref=atomicSymbol_tmp.get(i);
					x.put(i_cnt, x_ref);
					y.put(i_cnt, y_ref);
					z.put(i_cnt, z_ref);
					atomicSymbol.put(i_cnt, atomicSymbol_ref);
					i_cnt++;
					
					// The scan also reaches j == i, which removes the kept point itself. Example:
					// x values 0.5000 and 0.5004 with equal y and z differ by less than 0.001, so
					// the second point is dropped.
					for (int j=0;j<numberOfAtomsInCIF*numberOfPositions;j++){
						if (x_tmp.get(j)!=null){
						if (Math.abs(x_tmp.get(j)-x_ref)<0.001 && Math.abs(y_tmp.get(j)-y_ref)<0.001 && Math.abs(z_tmp.get(j)-z_ref)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
							atomicSymbol_tmp.remove(j);
						}
						}
					}
					}
				}
				
				// Reload the scratch maps with the pass-one survivors, so pass two works on
				// contiguous keys 0 to i_tmp-1.
				x_tmp.clear();
				y_tmp.clear();
				z_tmp.clear();
				atomicSymbol_tmp.clear();
				
				//copy & clear
				for (int i=0;i<x.size();i++){
					x_tmp.put(i, x.get(i));
					y_tmp.put(i, y.get(i));
					z_tmp.put(i, z.get(i));
					atomicSymbol_tmp.put(i, atomicSymbol.get(i));
				}

				int i_tmp=x_tmp.size();
				
				x.clear();
				y.clear();
				z.clear();
				atomicSymbol.clear();
				
				//round coordinates and drop periodic images shifted by one lattice vector
				i_cnt=0;
				for (int i=0;i<i_tmp;i++){
					if (x_tmp.get(i)!=null){
					double x_ref=x_tmp.get(i);
					double y_ref=y_tmp.get(i);
					double z_ref=z_tmp.get(i);
					String atomicSymbol_ref=atomicSymbol_tmp.get(i);
					
					// new BigDecimal(double) takes the exact binary value, and half-up rounding to
					// six places turns 0.33333333 into 0.333333; only the kept copy is rounded,
					// while the scratch values compared below stay raw.
					BigDecimal bdx = new BigDecimal(x_ref);
					bdx = bdx.setScale(6, BigDecimal.ROUND_HALF_UP);
					x_ref=bdx.doubleValue();
					
					BigDecimal bdy = new BigDecimal(y_ref);
					bdy = bdy.setScale(6, BigDecimal.ROUND_HALF_UP);
					y_ref=bdy.doubleValue();
					
					BigDecimal bdz = new BigDecimal(z_ref);
					bdz = bdz.setScale(6, BigDecimal.ROUND_HALF_UP);
					z_ref=bdz.doubleValue();
					
					x.put(i_cnt, x_ref);
					y.put(i_cnt, y_ref);
					z.put(i_cnt, z_ref);
					atomicSymbol.put(i_cnt, atomicSymbol_ref);
					i_cnt++;
					// The seven branches cover a shift of one cell on exactly one, two or three
					// axes, with the other axes matching. A value of |d|-1 within 0.001 means the
					// coordinate differs by about +1 or -1, so (0, 0.5, 0.5) is kept and (1, 0.5,
					// 0.5) is removed by the first branch. atomicSymbol_tmp is read only for keys
					// that x_tmp still holds.
					for (int j=0;j<i_tmp;j++){
						if (x_tmp.get(j)!=null){
						if (Math.abs(Math.abs(x_tmp.get(j)-x_ref)-1)<0.001 && Math.abs(y_tmp.get(j)-y_ref)<0.001 && Math.abs(z_tmp.get(j)-z_ref)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						else if (Math.abs(x_tmp.get(j)-x_ref)<0.001 && Math.abs(Math.abs(y_tmp.get(j)-y_ref)-1)<0.001 && Math.abs(z_tmp.get(j)-z_ref)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						else if (Math.abs(x_tmp.get(j)-x_ref)<0.001 && Math.abs(y_tmp.get(j)-y_ref)<0.001 && Math.abs(Math.abs(z_tmp.get(j)-z_ref)-1)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						
						else if (Math.abs(Math.abs(x_tmp.get(j)-x_ref)-1)<0.001 && Math.abs(Math.abs(y_tmp.get(j)-y_ref)-1)<0.001 && Math.abs(z_tmp.get(j)-z_ref)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						else if (Math.abs(x_tmp.get(j)-x_ref)<0.001 && Math.abs(Math.abs(y_tmp.get(j)-y_ref)-1)<0.001 && Math.abs(Math.abs(z_tmp.get(j)-z_ref)-1)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						else if (Math.abs(Math.abs(x_tmp.get(j)-x_ref)-1)<0.001 && Math.abs(y_tmp.get(j)-y_ref)<0.001 && Math.abs(Math.abs(z_tmp.get(j)-z_ref)-1)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						
						else if (Math.abs(Math.abs(x_tmp.get(j)-x_ref)-1)<0.001 && Math.abs(Math.abs(y_tmp.get(j)-y_ref)-1)<0.001 && Math.abs(Math.abs(z_tmp.get(j)-z_ref)-1)<0.001){
							x_tmp.remove(j);
							y_tmp.remove(j);
							z_tmp.remove(j);
						}
						}
					}
				}
				}
	}
}

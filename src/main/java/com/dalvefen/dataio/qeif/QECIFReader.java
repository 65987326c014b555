/*
 * Parses a CIF text file line by line into cell lengths and angles, the space-group table number,
 * symmetry-operation strings, and per-atom fractional coordinates with element labels. The
 * constructor opens the file, and read() consumes it once to fill the maps the getters return.
 * Symmetry and atom-header blocks are read ahead with mark/reset, so the first line past them goes
 * back to the main loop. Entries are keyed from 0 in file order.
 */
package com.dalvefen.dataio.qeif;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

/**
 * Class providing functionality to read cif files. 
 *
 */
public class QECIFReader {

	File cifFile;
	FileReader filereader;
	BufferedReader br;
	/**
	 * Symmetry operations with their quotes kept, keyed from 0 each time the tag appears.
	 */
	private TreeMap<Integer, String> operation = new TreeMap<Integer, String>();
	private TreeMap<Integer, Double> frac_x = new TreeMap<Integer, Double>();
	private TreeMap<Integer, Double> frac_y = new TreeMap<Integer, Double>();
	private TreeMap<Integer, Double> frac_z = new TreeMap<Integer, Double>();
	private TreeMap<Integer, String> atomic_symbol = new TreeMap<Integer, String>();
	/**
	 * Order is a, b, c, alpha, beta, gamma; an entry stays 0.0 if its tag is absent.
	 */
	private double[] latticeConstant = new double [6];
	/**
	 * Stays 0 if the tag is absent.
	 */
	private int symmetryIntTableNumber;
	
	/**
	 * Constructor of QECIFReader.
	 * 
	 * @param cifFile Input CIF file.
	 * @throws IOException
	 * 		Throws IOException if issue is encountered during reading of file.
	 */
	public QECIFReader(File cifFile) throws IOException{
		this.cifFile=cifFile;
		// The reader opened here is the one read() consumes, so read() can run only once per
		// instance.
		filereader = new FileReader(cifFile);
		br=new BufferedReader(filereader);
	}
	
	public TreeMap<Integer, Double> getFrac_x() {
		return frac_x;
	}

	public TreeMap<Integer, Double> getFrac_y() {
		return frac_y;
	}

	public TreeMap<Integer, Double> getFrac_z() {
		return frac_z;
	}
	
	public  TreeMap<Integer, String> getOperation(){
		return operation;
	}
	
	public TreeMap<Integer, String> getAtomicSymbol() {
		return atomic_symbol;
	}
	
	public double[] getLatticeConstant(){
		return latticeConstant;
	}
	
	public int getSymmetryIntTableNumber(){
		return symmetryIntTableNumber;
	}
	
	/**
	 * Tags are matched by prefix on the trimmed line, and the first matching branch wins.
	 */
	public void read() throws IOException{
	
		String line;
		
		while((line=br.readLine())!=null){
			//reading lattice constant a
			if (line.trim().startsWith("_cell_length_a")){
				// The untrimmed line must start with the tag and one space, since tmp[1] is
				// everything after the first space. For example, "_cell_length_a 5.431(2)" gives
				// 5.431 after trimParen.
				String[] tmp =line.split(" ",2);
				latticeConstant[0]=Double.parseDouble(trimParen(tmp[1].trim()));
			}
			else if (line.trim().startsWith("_cell_length_b")){
				String[] tmp =line.split(" ",2);
				latticeConstant[1]=Double.parseDouble(trimParen(tmp[1].trim()));
			}
			else if (line.trim().startsWith("_cell_length_c")){
				String[] tmp =line.split(" ",2);
				latticeConstant[2]=Double.parseDouble(trimParen(tmp[1].trim()));
			}
			else if (line.trim().startsWith("_cell_angle_alpha")){
				String[] tmp =line.split(" ",2);
				latticeConstant[3]=Double.parseDouble(trimParen(tmp[1].trim()));
			}
			else if (line.trim().startsWith("_cell_angle_beta")){
				String[] tmp =line.split(" ",2);
				latticeConstant[4]=Double.parseDouble(trimParen(tmp[1].trim()));
			}
			else if (line.trim().startsWith("_cell_angle_gamma")){
				String[] tmp =line.split(" ",2);
				latticeConstant[5]=Double.parseDouble(trimParen(tmp[1].trim()));
			}
			else if (line.trim().startsWith("_symmetry_space_group_name_H-M")){
				String[] tmp =line.split(" ",2);
				tmp[1]=tmp[1].trim();
				tmp[1]=tmp[1].replaceAll(" ","");
			}
			else if (line.trim().startsWith("_symmetry_Int_Tables_number")){
				String[] tmp =line.split(" ",2);
				// The value must be a bare integer, or parseInt throws NumberFormatException.
				symmetryIntTableNumber=Integer.parseInt(tmp[1].trim());
			}
			else if (line.trim().startsWith("_symmetry_equiv_pos_as_xyz")){
				String operationLine=null;
				int i=0;
				// Marking before every read lets reset() return to the first line that is not an
				// operation, so the outer loop handles that line.
				br.mark(100);
				// The leading sequence number is stripped, so "1 'x, y, z'" becomes "'x, y, z'";
				// the block ends at the first line not starting with a quote.
				while ((operationLine=br.readLine())!=null && (operationLine=operationLine.trim().replaceFirst("^\\d+\\s+", "")).startsWith("'")){
					operation.put(i, operationLine);
					i++;
					br.mark(100);
				}
				br.reset();
			}
			else if (line.trim().startsWith("_atom")){
				// j counts this loop's header lines, starting at 0 for the current line, and each
				// index records the column its field occupies; i_atom defaults to column 0.
				int i_fracx=-1,i_fracy=-1,i_fracz=-1,i_atom=0,j=0;
			
				if (line.trim().equals("_atom_site_fract_x")){
					i_fracx=j;
				}
				else if (line.trim().equals("_atom_site_fract_y")){
					i_fracy=j;
				}
				else if (line.trim().equals("_atom_site_fract_z")){
					i_fracz=j;
				}
				else if (line.trim().equals("_atom_site_label")){
					i_atom=j;
				}
				String atomLine=null;
				br.mark(100);
				while ((atomLine=br.readLine())!=null && (atomLine=atomLine.trim()).startsWith("_atom")){
					j++;
					if (atomLine.trim().equals("_atom_site_fract_x")){
						i_fracx=j;
					}
					else if (atomLine.trim().equals("_atom_site_fract_y")){
						i_fracy=j;
					}
					else if (atomLine.trim().equals("_atom_site_fract_z")){
						i_fracz=j;
					}
					else if (atomLine.trim().equals("_atom_site_label")){
						i_atom=j;
					}
					br.mark(100);
				}
				br.reset();
					int i=0;
					// Only rows with exactly j+1 whitespace-separated tokens, one per header, are
					// data, so five headers need five tokens. The first line that fails this check
					// is consumed here and is not handed back.
					while (((atomLine=br.readLine())!=null) && ((atomLine.trim().split("[\\s]+").length)==j+1)) {
						System.out.println(atomLine);	
						String[] tmp2 =atomLine.trim().split("[\\s]+");	
						// If any fractional column is missing, rows are still read but nothing is
						// stored and i does not advance.
						if (i_fracx<0 || i_fracy<0 || i_fracz<0) continue;
						frac_x.put(i, Double.parseDouble(tmp2[i_fracx].trim()));
						frac_y.put(i, Double.parseDouble(tmp2[i_fracy].trim()));
						frac_z.put(i, Double.parseDouble(tmp2[i_fracz].trim()));
						// Digits are stripped from the label, so Si1 becomes Si and O12 becomes O.
						atomic_symbol.put(i, tmp2[i_atom].trim().replaceAll("[0-9]+", ""));
						i++;
					}
				}
			}
		}
		
		/**
		 * Cuts an uncertainty suffix, so 90.00(3) becomes 90.00; a value with no "(" or one
		 * starting with "(" is returned unchanged.
		 */
		private String trimParen(String value) {
			int idx = value.indexOf("(");
			if (0<idx) {
				return value.substring(0,idx);
			}
			return value;
		}
	}

/*
 * Imports an XSF crystal file into a ChemicalSample. read scans for the first word, and when it
 * starts with "Crystal" hands the rest of the stream to XFSToCAChe. XFSToCAChe reads a fixed
 * sequence of header lines (notes, cell lengths and angles, scale, repeat count, space group,
 * descriptor, temperature-factor kind), builds the lattice matrix and reciprocal-cell values,
 * stores one crystal row, then calls readAtoms. readAtoms turns each remaining line into an atom
 * with cartesian coordinates and an optional principal-axes ellipsoid, connected to that crystal
 * row. The fields notes, comment, source, L and Lt are set by XFSToCAChe, and addNote and
 * readAtoms depend on them being set first.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.ImportLog;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.Cmu;
import com.scigress.chemicalsample.Connectors;
import com.scigress.chemicalsample.DFlagProperty;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.HexProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.IntProperty;
import com.scigress.chemicalsample.PeriodicTable;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.SelFlag;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.dialog.ReadFileFilters;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XSFReader extends MoleculeReaderAdapter {
	
	private static Logger m_log = LogManager.getLogger(XSFReader.class);
	
	/**
	 * Success code returned by XFSToCAChe; the only other value it returns is -1.
	 */
	static int noErr = 0;
	
	/**
	 * Counts lines read in the atom section; it is logged together with the failing line when
	 * parsing atoms throws.
	 */
	int lineCount = 0;
	/**
	 * Number of atoms in the sample before readAtoms adds this crystal's atoms.
	 */
	int startingNumAtoms;
	/**
	 * Text stored as the note_source of every header note that addNote adds.
	 */
	String xfsSource = "";
	/**
	 * Crystal part that XFSToCAChe fills; each atom read later is connected to its new row.
	 */
	SamplePart crystal;
	/**
	 * Notes part and its comment and note_source columns; XFSToCAChe sets all three before any
	 * addNote call, because addNote writes through them.
	 */
	SamplePart notes;
	StringProperty comment;
	StringProperty source;
	
	/**
	 * Lattice matrix whose rows are the cell vectors a, b and c in cartesian axes, with a along x
	 * and b in the xy plane; filled in XFSToCAChe and used with Lt in readAtoms to move ellipsoid
	 * tensors into molecular axes.
	 */
	double L[][] = new double[3][3];
	double Lt[][] = new double[3][3]; //transpose of L
			
	@Override
	public ChemicalSample read(InputStream inStream, String path, ImportLog importLog) throws CACheException
	{
	       ChemicalSample chemicalSample = new ChemicalSample(path, CACheFileType.XSF);
	       chemicalSample.setPath(chemicalSample.getPath());
	       String	lowercaseName = chemicalSample.getName().toLowerCase();
	       String	lowercaseFilepath = chemicalSample.getPath().toLowerCase();
	       
	       	try
	       	{			
	       		// Decodes the stream as US-ASCII; an unsupported encoding surfaces as
	       		// UnsupportedEncodingException and is rewrapped below.
	       		InputStreamReader inputStream = new InputStreamReader(inStream, "US-ASCII");
				
				// The tokenizer and the line reads in XFSToCAChe share this BufferedReader, so
				// header parsing resumes right after the first word the tokenizer consumed.
				BufferedReader	bufferedReader = new BufferedReader(inputStream,4000);
				bufferedReader.mark(256);
				StreamTokenizer st = new StreamTokenizer(bufferedReader);
				// End of line becomes a TT_EOL token, which falls to the default branch and is
				// skipped, as numbers and other characters are.
				st.eolIsSignificant(true);
				// These punctuation characters count as word characters, so labels containing them
				// come back as one TT_WORD token instead of separate ordinary-char tokens.
				st.wordChars('_', '_');
				st.wordChars('~', '~');
				st.wordChars('/', '/');
				st.wordChars(':', ':');
				st.wordChars('#', '#');
				st.wordChars('@', '@');
				st.wordChars('<', '<');
				st.wordChars('>', '>');
				st.wordChars('(', '(');
				st.wordChars(')', ')');
				st.wordChars('*', '*');
				boolean	done	= false;
				boolean	contentFound	= false;
				
	            while (!done)
				{
				    	int	nextToken = st.nextToken();
				    	switch (nextToken)
				    	{
					    	case StreamTokenizer.TT_WORD:
					    		String	name = st.sval;
	
					    		// Only the first word decides the outcome: a name starting with
					    		// "Crystal" is parsed, and any other word breaks out of the switch
					    		// and reaches the error below.
					    		if (name.startsWith("Crystal"))
					    		{
	 					    		// Parses the whole crystal and its atoms from the current
	 					    		// reader position; a word such as "CrystalInfo" makes
	 					    		// XFSToCAChe return -1 without reading further.
	 					    		this.XFSToCAChe(chemicalSample, bufferedReader, name);
	 					    		chemicalSample.validateNumberOfRows();
	 					    		chemicalSample.getConnectorsTable().debugClean();
	 					    		contentFound	= true;			
					
    		    					// If an installed writer handles this path, the sample keeps
    		    					// the XSF type; otherwise name and path are rewritten to a CSF
    		    					// file and the type becomes CSF.
    		    					if (InstalledFormats.getMoleculeWriter(path) != null)
    		    					{
    				    				chemicalSample.setFileType(CACheFileType.XSF);
    		    					}
    		    					else
    		    					{
    		    				        // The match uses the lowercased copies taken before
    		    				        // parsing, so ".XSF" matches too, and the index fits the
    		    				        // original because lowercasing keeps the length; for
    		    				        // example "cell.XSF" becomes "cell".
    		    				        if (lowercaseName.endsWith(".xsf"))
    		    				        {
    		    				            chemicalSample.setName(chemicalSample.getName().substring(0,lowercaseName.lastIndexOf(".xsf")));            
    		    				        }
    		    				        String newName = chemicalSample.getName();
    				    				name += CACheFileType.CSFsuffix;
    				     				chemicalSample.setName(newName);
    				     				
    		    				        // The path is cut the same way and then gets the CSF
    		    				        // suffix, so "dir/cell.xsf" becomes "dir/cell" followed by
    		    				        // CACheFileType.CSFsuffix.
    		    				        if (lowercaseFilepath.endsWith(".xsf"))
    		    				        {
    		    				        	chemicalSample.setPath(chemicalSample.getPath().substring(0,lowercaseFilepath.lastIndexOf(".xsf")));            
    		    				        }
    				     				String newPath = chemicalSample.getPath();
    				     				newPath += CACheFileType.CSFsuffix;
    				    				chemicalSample.setPath(newPath);
    				    				chemicalSample.setFileType(CACheFileType.CSF);
    		    					}
    				    			done	= true;
					    		}
					    		break;
						
					    	// End of input before any word leaves contentFound false and ends in
					    	// the "Invalid or empty content" error.
					    	case StreamTokenizer.TT_EOF:
					    		break;

					    	default:
					    		// continue restarts the while loop and skips the content check, so
					    		// EOL, number and ordinary-char tokens before the first word are
					    		// ignored.
					    		continue;
					    }
	            		// a word or end of file ends the scan; without crystal content it is an error
	            		if(!contentFound)
	            		{
	            			throw new IOException("Invalid or empty content");
	            		}
	            		done	= true;
	            	}
		       	return chemicalSample;		
			}
	       	catch (FileNotFoundException e)
	   		{
	   			// Every failure, including runtime errors from parsing, is rethrown as
	   			// CACheException carrying only the original message.
	   			throw new CACheException(e.getMessage());
	   		}
	   		catch (UnsupportedEncodingException e)
	   		{
	   			throw new CACheException(e.getMessage());
	   		}
	   		catch (IOException e)
	   		{
	   			throw new CACheException(e.getMessage());
	   		}
	   		catch (Exception e)
	   		{
	   			throw new CACheException(e.getMessage());
	   		}

	}
	
	@Override
	protected ReadFileFilters[] getSupportedFilters()
	{
		return new ReadFileFilters[] {ReadFileFilters.XSF};
	}
	
	/**
	 * reads in an xfs file and converts to CAChe format
	 * @return int
	 */
	 public int XFSToCAChe(ChemicalSample chemicalSample, BufferedReader bufferedReader, String strippedFirstToken)
	 {		 
		 int rc = noErr;
		 
		// Exact name check that ignores case; the caller only guarantees the "Crystal" prefix.
		if (!strippedFirstToken.equalsIgnoreCase("CrystalStructure"))
		{
			return -1;
		}

		String inbuf = null;
		int lineCount = 0;
		
		// Gets or creates the notes part and its two string columns, which addNote writes into.
		notes = chemicalSample.getOrMakeSamplePart(DataDictionary.NOTESID);
		comment = (StringProperty)notes.getOrMakeProperty("comment");
		source = (StringProperty)notes.getOrMakeProperty("note_source");
		
		crystal = chemicalSample.getOrMakeSamplePart (DataDictionary.CRYSTALID);
    	// getOrMake reuses columns the sample already has; the crystal values below go into a
    	// newly added row, not over an existing one.
    	DoubleProperty aProperty = (DoubleProperty) crystal.getOrMakeProperty("a");
    	DoubleProperty bProperty = (DoubleProperty) crystal.getOrMakeProperty("b");
    	DoubleProperty cProperty = (DoubleProperty) crystal.getOrMakeProperty("c");
    	DoubleProperty alphaProperty = (DoubleProperty) crystal.getOrMakeProperty("alpha");
    	DoubleProperty betaProperty = (DoubleProperty) crystal.getOrMakeProperty("beta");
    	DoubleProperty gammaProperty = (DoubleProperty) crystal.getOrMakeProperty("gamma");
    	StringProperty spaceGroupProperty = (StringProperty) crystal.getOrMakeProperty("Space-Group");

    	DoubleProperty cellMultiplierProperty = (DoubleProperty)crystal.getOrMakeProperty("CellMultiplier");
		    	
	       	xfsSource = "CAChe .xfs";

			lineCount = 0;
		    // The US locale makes '.' the decimal separator; NumberFormat.parse reads the leading
		    // number, ignores trailing text and throws ParseException when the text does not start
		    // with a number.
		    NumberFormat	format = NumberFormat.getInstance(Locale.US);
			try {
				// The tokenizer has read the first word and possibly part of its line ending, so
				// this read can return an empty remainder or the keyword line itself; in either
				// case one more line is read as the first header line.
				inbuf = bufferedReader.readLine();
				if (inbuf.equals("CrystalStructure") || inbuf.equals(""))
				{
					inbuf = bufferedReader.readLine();
				}
				// The next three lines are stored as notes, in file order, when not blank.
				addNote(inbuf);
				inbuf = bufferedReader.readLine();
				addNote(inbuf);
				inbuf = bufferedReader.readLine();
				addNote(inbuf);
				inbuf = bufferedReader.readLine();
				// Cell parameters are read as "key = value" lines in the fixed order a, b, c,
				// alpha, beta, gamma; a line with no "=" yields an empty string and a
				// ParseException.
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				double a = format.parse(inbuf).doubleValue();			
				
				inbuf = bufferedReader.readLine();
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				double b = format.parse(inbuf).doubleValue();			
				
				inbuf = bufferedReader.readLine();		
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				double c = format.parse(inbuf).doubleValue();			
				
				inbuf = bufferedReader.readLine();		
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				double alpha = format.parse(inbuf).doubleValue();			
		
				inbuf = bufferedReader.readLine();		
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				double beta = format.parse(inbuf).doubleValue();			
		
				inbuf = bufferedReader.readLine();		
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				double gamma = format.parse(inbuf).doubleValue();			
				
				inbuf = bufferedReader.readLine();
				// Each remaining header line accepts either "label = value" or the bare label
				// followed by the value, so "scale 1.0" gives 1.0.
				if (inbuf.indexOf("=") > -1)
				{
					inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				}
				else
				{
					inbuf = StringUtils.substringAfter(inbuf, "scale").trim();
				}			
				double scale = format.parse(inbuf).doubleValue();			
				
				inbuf = bufferedReader.readLine();
				if (inbuf.indexOf("=") > -1)
				{
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				}
				else
				{
					inbuf = StringUtils.substringAfter(inbuf, "Repeat cell").trim();
				}	
				
				// intValue truncates, so a value of 2.7 gives a repeat count of 2.
				int cellMultiplier = format.parse(inbuf).intValue();
				
				inbuf = bufferedReader.readLine();
				if (inbuf.indexOf("=") > -1)
				{
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				}
				else
				{
					inbuf = StringUtils.substringAfter(inbuf, "Space Group").trim();
				}	
								
				String spaceGroup = inbuf;
							
				inbuf = bufferedReader.readLine();
			
				if (inbuf.indexOf("=") > -1)
				{
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				}
				else
				{
					inbuf = StringUtils.substringAfter(inbuf, "Descriptor").trim();
				}	
				
				String descriptor = inbuf;
		
				inbuf = bufferedReader.readLine();
				if (inbuf.indexOf("=") > -1)
				{
				inbuf = StringUtils.substringAfter(inbuf, "=").trim();
				}
				else
				{
					inbuf = StringUtils.substringAfter(inbuf, "Temperature Factor").trim();
				}	
				
				// Compared exactly against "UIJ" and "BIJ" in readAtoms; any other text leaves
				// tensor values unscaled by a temperature factor.
				String temperatureFactor = inbuf;
				
				// Tc is a 4x4 homogeneous fractional-to-cartesian transform: its upper-left 3x3
				// block equals L and its last row is 0 0 0 1.
				double[][] Tc = new double[4][4];
				double[][] Tf = new double[4][4];
		
				double W, V;
				double sinalp, cosalp, sinbet, cosbet, singam, cosgam;
				double cos_alphar, cos_betar, cos_gammar;
				double ar,br,cr;
		
				// degrees to radians
				alpha = alpha * 0.017453292519943295;
				sinalp = Math.sin(alpha);
				cosalp = Math.cos(alpha);
				beta = beta * 0.017453292519943295;
				sinbet = Math.sin(beta);
				cosbet = Math.cos(beta);      
				gamma = gamma * 0.017453292519943295;
				singam = Math.sin(gamma);
				cosgam = Math.cos(gamma);
				// W is the volume factor of the cell, so V = abcW; for a cubic 10 Å cell every
				// cosine is 0, W = 1 and V = 1000. abs keeps sqrt defined when rounding or odd
				// angles make the factor negative.
				W = 1.0 -cosalp*cosalp - cosbet*cosbet - cosgam*cosgam + 
					2.0*cosalp*cosbet*cosgam;
				W = Math.sqrt(Math.abs(W));
				
				// Entries not taken from the cell are zeroed, which leaves the 3x3 block
				// lower-triangular.
				Tc[0][3] = Tc[0][2] = Tc[0][1] = Tc[1][3] = Tc[1][2] = 0.0;
				Tc[3][3] = 1.0;
				Tc[3][2] = Tc[3][1] = Tc[3][0] = Tc[2][3] = Tc[2][2] = 0.0;
						
				L[0][2] = L[0][1] = L[1][2] = 0.0;
				L[0][0] = Tc[0][0] = a;
				L[1][0] = Tc[1][0] = b*cosgam;
				L[1][1] = Tc[1][1] = b*singam;			
				L[2][0] = Tc[2][0] = c*cosbet;
				// The c row gets y = c(cos α − cos β cos γ)/sin γ and z = cW/sin γ, which gives
				// the row length c; a γ of 0 or 180 degrees makes sin γ zero here.
				L[2][1] = Tc[2][1] = c*(cosalp-cosbet*cosgam)/singam;
				L[2][2] = Tc[2][2] = c*W/singam;
		
				Cmu.matrixTranspose(L, Lt, 3,3);		
				V = a * b * c * W;  //unit cell volume
				// Reciprocal cell lengths, for example a* = bc sin α / V; for the cubic 10 Å cell
				// each is 100/1000 = 0.1.
				ar = b*c*sinalp/V;
				br = a*c*sinbet/V;
				cr = a*b*singam/V;
				// Reciprocal angle cosines; they are all 0 when every cell angle is 90 degrees,
				// which makes the isotropic tensor diagonal in readAtoms.
				cos_alphar = (cosbet*cosgam - cosalp)/(sinbet*singam);
				cos_betar = (cosalp*cosgam - cosbet)/(sinalp*singam);
				cos_gammar = (cosalp*cosbet - cosgam)/(sinalp*sinbet);
		
				Cmu.invert4by4(Tc,Tf);
				//create crystal, angles stored in degrees
				PartRef	crystalPartRef	= crystal.addNewPart();
				aProperty.set(crystalPartRef,a);
				bProperty.set(crystalPartRef,b);
				cProperty.set(crystalPartRef,c);
				alphaProperty.set(crystalPartRef,alpha * 57.29577951308232);
				betaProperty.set(crystalPartRef,beta * 57.29577951308232);
				gammaProperty.set(crystalPartRef,gamma * 57.29577951308232);
				spaceGroupProperty.set(crystalPartRef,spaceGroup);
				cellMultiplierProperty.set(crystalPartRef,cellMultiplier);
				
				//parse coordinate list
				readAtoms(chemicalSample, crystalPartRef, bufferedReader, scale, Tc, cos_alphar, cos_betar, cos_gammar, ar, br, cr, temperatureFactor);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
	        catch (Exception ee)
	        {
	            // inbuf still holds the header line that failed to parse, so it is logged before
	            // the failure is rethrown.
	            m_log.error("Error reading sample:");
	            m_log.error(lineCount + ": " + inbuf);
	            throw new CACheException(ee.toString());
	        }
        
        	return rc;
	}
	 
	 /**
	  * Adds a non-empty header line, such as the crystal name or chemical formula, as a note
	  * @param inbuf
	  */
	 private void addNote(String inbuf)
	 {
			// Trimming before the length test means blank or whitespace-only lines add no note; a
			// null line at end of stream throws here and is caught by XFSToCAChe.
			inbuf = inbuf.trim();
			if (inbuf.length() > 0)
			{
				PartRef	partRef	= notes.addNewPart();
				comment.put(partRef, inbuf.trim());
				source.put(partRef, xfsSource);
			}
	 }
	
	/**
	 * Reads the atom lines and adds them to the sample, connected to the crystal
	 * @param Tc - fractional to cartesian transform
	 * @param cos_alphar - cos_a reciprocal
	 * @param cos_betar - cos_b reciprocal
	 * @param cos_gammar - cos_g reciprocal
	 * @param ar - recip cell
	 * @param br - recip cell
	 * @param cr - recip cell
	 * @return the last line read
	 */
    String readAtoms(ChemicalSample chemicalSample, PartRef crystalPartRef, BufferedReader bufferedReader, double scale, 
    		double[][] Tc, double cos_alphar, double cos_betar, double cos_gammar, double ar, double br, double cr, String tempFact)
    {
        String	inbuf = null;
        
        	// Atom columns are fetched or created once and then written for each atom by row
        	// index.
        	Atoms atoms = chemicalSample.getAtomsTable();
    	
    	    StringProperty sym = (StringProperty)atoms.getOrMakeProperty("sym");     
    	    StringProperty atomNameProperty = (StringProperty)atoms.getOrMakeProperty("name");     
    	    IntProperty anum = (IntProperty)atoms.getOrMakeProperty("anum");
    	    IntProperty chrg = (IntProperty)atoms.getOrMakeProperty("chrg");   
    	    XYZProperty xyz = atoms.getXYZProperty();
    	    IDSampleProperty idProperty = atoms.getIDProperty();     
    	    DFlagProperty dFlagProperty =  atoms.getOrMakeDFlagProperty();
    	    HexProperty rflagProperty = (HexProperty)atoms.getOrMakeProperty("rflag");
    	    DoubleProperty ellipsoidProperty = (DoubleProperty)atoms.getOrMakeProperty("ellipsoid_axes");
    	    
    	    double coords[] = new double[3];
    	    String name;
        	
			startingNumAtoms = atoms.size();
        	try
        	{
        		// M holds the current atom's tensor in its upper-left 3x3 block; it is cleared
        		// once here and reused for every line.
        		double[][] M = new double[4][4];
	        	for (int i = 0; i < 3; i++)
	        	{
	        		for (int j = 0; j < 3; j++)
	        		{
	        			M[i][j] = 0.0;
	        		}
	        	}				

			Connectors connectors = chemicalSample.getConnectorsTable();
			NumberFormat	format = NumberFormat.getInstance(Locale.US);
			
			int startingAtomNumber = startingNumAtoms;
			// ready() stays true while buffered or unread data remains, so the loop stops at the
			// end of input.
			while (bufferedReader.ready())
			{
				 inbuf = bufferedReader.readLine();
			     lineCount++;
			        if (inbuf.trim().length() < 1)
			        {
			        	continue;
			        }
				// strip contents of () parenthesis from line/atom name
				inbuf = stripParensContents(inbuf);
			     // Stripping can empty a line such as "(x)", which is then skipped.
			     if (inbuf.length() > 0 )
			     {
						// Expected layout is label x y z, then optionally T11, or T11 T22 T33 T12
						// T13 T23; fewer than four tokens throws NoSuchElementException, which
						// becomes a CACheException below.
						StringTokenizer tokens = new StringTokenizer(inbuf, " \t");
						int numTokens = tokens.countTokens();
						name = tokens.nextToken();
						String xxx = tokens.nextToken();
						String yyy = tokens.nextToken();
						String zzz = tokens.nextToken();

						// Fractional coordinates are multiplied by scale and then mapped through
						// Tc, so (0.5, 0, 0) in a cubic 10 Å cell with scale 1 becomes (5, 0, 0).
						coords[0] = Util.parseDouble(xxx) * scale;
						coords[1] = Util.parseDouble(yyy) * scale;
						coords[2] = Util.parseDouble(zzz) * scale;
					
						Cmu.RTSPoint(coords,Tc,coords); //convert cryst coords to cartesian

						////Ellipsoid/////
						int isotropic = 0;
						String T11 = "";
						String T22 = "";
						String T33 = "";
						String T12 = "";
						String T13 = "";
						String T23 = "";
					
						// More than four tokens means ellipsoid data follows; each further token
						// adds the next term in the order T11, T22, T33, T12, T13, T23.
						if (numTokens > 4)
						{
							//Ellipsoid terms; a single value means isotropic
							T11 = tokens.nextToken().trim();				
							M[0][0] = format.parse(T11).doubleValue();
							
							if (numTokens > 5)
							{
								T22 = tokens.nextToken().trim();			
								M[1][1] = format.parse(T22).doubleValue();
							}
							else
							{
								//isotropic
								M[1][1] = M[2][2] = M[0][0];
								// A single value means isotropic: the diagonal copies T11 and each
								// off-diagonal is T11 times a reciprocal angle cosine, so a
								// right-angled cell gives a diagonal tensor.
								M[0][1] = M[0][0]*cos_gammar;
								M[0][2] = M[0][0]*cos_betar;
								M[1][2] = M[0][0]*cos_alphar;			
								isotropic = 1;
							}
							if (numTokens > 6)
							{
								T33 = tokens.nextToken().trim();				
								M[2][2] = format.parse(T33).doubleValue();
							}
							if (numTokens > 7)
							{
								T12 = tokens.nextToken().trim();				
								M[0][1] = format.parse(T12).doubleValue();
							}
							if (numTokens > 8)
							{
								T13 = tokens.nextToken().trim();				
								M[0][2] = format.parse(T13).doubleValue();
							}
							if (numTokens > 9)
							{
								T23 = tokens.nextToken().trim();				
								M[1][2] = format.parse(T23).doubleValue();
							}	
							//scale the tensor and make it symmetric
							M[0][0]	*=	scale;
							M[1][1]	*=	scale;
							M[2][2]	*=	scale;
							M[0][1]	*=	scale;
							M[0][2]	*=	scale;
							M[1][2]	*=	scale;
							// Mirrors the upper triangle into the lower one so the products below
							// work on a symmetric tensor.
							M[1][0] = M[0][1];
							M[2][0] = M[0][2];
							M[2][1] = M[1][2];
							
							double D1 = 0.0;
							double[][] B = new double[3][3];
							
							// UIJ terms are multiplied by 2π² and BIJ terms by 1/4, each also by
							// the reciprocal lengths of the two axes involved, for example B11 =
							// D1·a*²·M11.
							if (tempFact.equals("UIJ"))
							{
								D1 = 19.739208802178716; // 2 * pi^2
							}
							else if (tempFact.equals("BIJ"))
							{
								D1 = 0.25;
							}
					
							//scale for temperature factor
							if (D1 > 0)
							{
								B[0][0] = D1*ar*ar*M[0][0];
								B[1][1] = D1*br*br*M[1][1];
								B[2][2] = D1*cr*cr*M[2][2];
								B[0][1] = D1*ar*br*M[0][1];
								B[1][2] = D1*br*cr*M[1][2];
								B[0][2] = D1*ar*cr*M[0][2];
								B[1][0] = B[0][1];		
								B[2][0] = B[0][2];
								B[2][1] = B[1][2];
							}
							else
							{
								for (int i = 0; i < 3; i++)
								{
									for (int j = 0; j < 3; j++)
									{
										B[i][j] = M[i][j];
									}
								}
							}
			
							//transform matrix to mol units 
							double[][] Mtemp = new double[3][3];
							// Computes M = Lt·B·L, reusing M as the output, which moves the tensor
							// from the fractional basis into the cartesian frame given by L.
							Cmu.matrixMultiply(B, L, Mtemp, 3, 3, 3);
							Cmu.matrixMultiply(Lt, Mtemp, M, 3, 3, 3);
			
							//convert to prin axes form
							Cmu.EECtoPA(M);		
						}
						//create atom (ASym, Anum, chrg, coords)		
						String atomicSymbol	= name;
						int parenLocation	= atomicSymbol.indexOf('(');
						if (parenLocation > 0)
						{
							atomicSymbol	= atomicSymbol.substring(0, parenLocation);
						}
						//reduce the atom label to its element symbol
						if (atomicSymbol.length() == 2)
						{  
							// The element symbol is cut from the label: a digit in second place
							// keeps one letter, otherwise a longer label keeps two, so "O1" gives
							// "O", "C12" gives "C", "Si3" gives "Si" and "Fe" stays "Fe".
							char c = atomicSymbol.charAt(1);
							if (Character.isDigit(c))
							{
								atomicSymbol =atomicSymbol.substring(0,1);	
							}								
						}
						else if (atomicSymbol.length() > 2)
						{
							char c = atomicSymbol.charAt(1);
							if (Character.isDigit(c))
							{
								atomicSymbol =atomicSymbol.substring(0,1);	
							}		
					        else 
					        {
					        	atomicSymbol =atomicSymbol.substring(0,2);	
					        }
						}
						
						// The stored symbol is looked up again from the atomic number, so the
						// periodic table decides its final spelling.
						int atomicNumber	= PeriodicTable.getAtomicNumber(atomicSymbol);
	
						PartRef	atomPartRef	= atoms.addNewPart(startingAtomNumber+1);
						int atomIndex	= idProperty.IDtoIndex(atomPartRef);
						
						sym.put(atomIndex, PeriodicTable.getElementSymbol(atomicNumber));
						anum.set(atomIndex, atomicNumber);
						chrg.set(atomIndex, 0);
						xyz.setXYZ(atomIndex,coords);				
						// The full label, such as "Si3", is kept as the atom name, while sym holds
						// only the element.
						atomNameProperty.put(atomIndex, name);			
					
						dFlagProperty.setValid(atomIndex, true);
						dFlagProperty.setSelectionFlag(atomIndex, SelFlag.USELECT);
						rflagProperty.set(atomIndex, 0x5010);					
	
						// The ellipsoid is stored as nine values in row-major order, and only for
						// atoms whose line had tensor tokens.
						if (numTokens > 4)
						{
							double[] linearM	= new double[9];
							int ij	= 0;
							
							for(int i	= 0; i < 3; i++)
							{
								for (int j	= 0; j < 3; j++)
								{
									linearM[ij]	= M[i][j];
									ij++;
								}								
							}
							
							ellipsoidProperty.setDoubleValue(atomIndex, linearM);						
						}
						
						// Links each atom to the crystal row that XFSToCAChe created.
						connectors.connect(atomPartRef, crystalPartRef, 0);	
					}
				}			
        	}
        	catch (IOException e) 
        	{
				e.printStackTrace();
        	}
	        catch (Exception ee)
	        {
	            // inbuf and lineCount identify the atom line that failed.
	            m_log.error("Error reading atoms:");
	            m_log.error(lineCount + ": " + inbuf);
	            throw new CACheException(ee.toString());
	        }
        // Returns the last line read, or null if the loop never ran.
        return inbuf;
    }
    
    /**
     * get rid of unwanted contents in line like (n) or string between 2 pairs of parenthesis ()
     * @param inbuf
     * @return inbuf
     */
    private String stripParensContents (String inbuf)
    {
      	// Removes each '(' and everything up to the next ')' after it, so "C1(2) 0.5 0.5 0.5"
      	// becomes "C1 0.5 0.5 0.5"; an unclosed '(' drops the rest of the line, and the loop ends
      	// because each pass removes one '('.
      	while (StringUtils.contains(inbuf,'('))
    	{
      		String before = StringUtils.substringBefore(inbuf,"(");
        	String after = StringUtils.substringAfter(StringUtils.substringAfter(inbuf,"("),")");
        	inbuf = before + after;
        	
    	}	
    	return inbuf;
    }
}

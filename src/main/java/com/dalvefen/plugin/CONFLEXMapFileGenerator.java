/*
 * Builds a map movie file from a CONFLEX run: main loads a chemical sample from name.csf, reads
 * each record of name.sdf into a FrameData holding energy, a flag and atom coordinates, adds a
 * calculation-history row carrying the first frame's energy, and writes seqsrch.asb.map. The
 * output is the sample in CSF form, then an appended text header describing one step axis and
 * three dependents, then one binary block per frame. The Dependent array from makeDependents fixes
 * each FrameData's value layout, the header lines and the frame byte layout, so it must be built
 * before readSdf and writeMap run.
 */
package com.dalvefen.plugin;

import com.dalvefen.dataio.MoleculeIO;
import com.scigress.CACheFileType;
import com.scigress.Util;
import com.scigress.chemicalsample.Atoms;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DataWithUnits;
import com.scigress.chemicalsample.DoubleProperty;
import com.scigress.chemicalsample.IDSampleProperty;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.NameProperty;
import com.scigress.chemicalsample.SamplePart;
import com.scigress.chemicalsample.StringProperty;
import com.scigress.chemicalsample.XYZProperty;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.NameID;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.procedure.SCIGRESSMapMovieType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class CONFLEXMapFileGenerator
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.out.println("usage: java MapFileGenerator targetName");
			return;
		}
		
		String name = args[0];
		CONFLEXMapFileGenerator obj = new CONFLEXMapFileGenerator();
		String csffile = name + ".csf";
		File sdffile = new File(name + ".sdf");
		
		File file = new File("seqsrch.asb.map");
		ChemicalSample cs = MoleculeIO.createChemicalSample(csffile);
		DataDictionary dataDictionary = DataDictionary.getInstance();
		// Dependents must exist before reading the SDF, since each FrameData sizes its value array
		// from them.
		Dependent[] dependents = obj.makeDependents(cs);	
		ArrayList<FrameData> frameData =  obj.readSdf(sdffile, dependents);
		// On an empty SDF this returns without change, and get(0) on the next line throws
		// IndexOutOfBoundsException before any map is written.
		obj.updateCalcHistory(cs, frameData, dataDictionary);
		FrameData fd = frameData.get(0);
		obj.writeMap(file, cs, dependents, frameData, dataDictionary);
	}

	/**
	 * Copies a frame's coordinates into the XYZ property by row index, so row i of the atom table
	 * must match atom i of the record, then saves the sample; rows beyond the frame's atom count
	 * keep their old coordinates.
	 */
	void updateCSF(File csffile, ChemicalSample cs, FrameData fd) throws Exception
	{
		Atoms atoms = cs.getAtomsTable();
		XYZProperty xyzProperty = atoms.getXYZProperty();
		
		for (int i = 0; i < fd.xyzcoord.length; i++)
		{
			xyzProperty.setXYZ(i, new double[] { fd.xyzcoord[i][0], fd.xyzcoord[i][1], fd.xyzcoord[i][2] });
		}
		
		MoleculeIO.write(cs, csffile.getAbsolutePath());
	}
	
	/**
	 * Gathers one ID string per atom-table row so the coordinate dependent gets one slot per atom;
	 * a row whose lookup throws is skipped by the empty catch and gets no slot.
	 */
	Dependent[] makeDependents(ChemicalSample cs)
	{
		Atoms atoms = cs.getAtomsTable();
		
		int nRows = atoms.getRowCount();
		int nAtoms = 0;
		
		ArrayList<String> atomID = new ArrayList<String>();
		ArrayList<String> vacantList = new ArrayList<String>();
		IDSampleProperty IDProperty = atoms.getIDProperty();
		
		for (int i=0;i<nRows;i++)
		{
			try
			{
				atoms.getPartRef(i);
				DataWithUnits data = IDProperty.get(i);
				atomID.add(data.toString());
				
				if (data == null) 
				{ 
					break; 
				}
				else
				{
					nAtoms++;
				}
			}
			catch(Exception e){}
		}
		
		// Fields are category, name, bytes per value, vector length, type bits, unit and IDs; bit
		// 1 of the type marks float data. Energy is a 4-byte float, the flag one byte, coordinates
		// 3-byte scaled xyz triples; the empty lists give a count of one each.
		Dependent[] dependents = new Dependent[3];
		dependents[0] = new Dependent("not_objcls", "Potential_E", 4, 1, 3, "kcal/mol", vacantList);
		dependents[1] = new Dependent("not_objcls", "CONFLEX_Flag", 1, 1, 0, "none", vacantList);
		dependents[2] = new Dependent("atom", "xyz_coordinates", 3, 3, 3, "angstrom", atomID);
		return dependents;
	}
	
	/**
	 * The sample goes out as CSF first; both later streams open in append mode so header and
	 * frames follow it.
	 */
	void writeMap(File f, 
			ChemicalSample chemicalSample, 
			Dependent[] dependents, 
			ArrayList<FrameData> frameData,
			DataDictionary dataDictionary) 
		throws Exception
	{
		int nFrames = frameData.size();
		MoleculeIO.write(chemicalSample, f.getAbsolutePath(), CACheFileType.CSF, false);
		FileOutputStream fos = new FileOutputStream(f, true);
		PrintStream ps = new PrintStream(fos);
		ps.println("MovieFrames");
		ps.println("MovieType " + SCIGRESSMapMovieType.FIXED_CONTENT.getCode());
		ps.println("numericFormat 0 0");
		ps.println("Axes");
		ps.print(MapIndependentVariable.WellKnownIndependents.CONFLEX_SEQUENCE.getName());
		ps.print(" ");
		ps.print("step");
		ps.print(" "); // enum type
		ps.print("1");
		ps.print(" "); // number of values
		ps.print(""+nFrames);
		ps.print(" "); // end value
		ps.print(""+nFrames);
		ps.print("\n");
		ps.println("Dependents");
	
		dependents[0].print(ps);
		dependents[1].print(ps);
		dependents[2].print(ps);
			
		// The PrintStream is flushed and closed before reopening for binary, so no buffered header
		// text lands after frame bytes.
		ps.println("StartFrames");
		ps.flush();
		ps.close();
		
		fos = new FileOutputStream(f, true);
		DataOutputStream dos = new DataOutputStream(fos);
		try
		{
			// A frame is its index as a 4-byte big-endian int, then the dependents in header
			// order: 4 + 4 + 1 + 4 (coordinate scale) + 9n bytes, e.g. 58 for 5 atoms.
			for (int i = 0; i < nFrames; i++)
			{
				FrameData fd = frameData.get(i);
				dos.writeInt(i);
				printFrame(dos, 0, dependents, fd);
				printFrame(dos, 1, dependents, fd);
				printFrame(dos, 2, dependents, fd);
			}
		}
		finally
		{
			dos.flush();
			dos.close();
		}
	}

	/**
	 * Formats local time as weekday_month_day_hh:mm:ss_year, with day and time fields zero-padded
	 * to two digits; Calendar counts weekdays from 1 for Sunday and months from 0.
	 */
	private String getDateTimeString() 
	{
		Calendar cal = Calendar.getInstance();
		StringWriter sw = new StringWriter();
		
		int val = cal.get(Calendar.DAY_OF_WEEK);
		
		if (val == 1) { sw.write("Sun_");}
		else if (val == 2) { sw.write("Mon_");}
		else if (val == 3) { sw.write("Tue_");}
		else if (val == 4) { sw.write("Wed_");}
		else if (val == 5) { sw.write("Thu_");}
		else if (val == 6) { sw.write("Fri_");}
		else if (val == 7) { sw.write("Sat_");}
		
		val = cal.get(Calendar.MONTH);
		
		if (val == 0) { sw.write("Jan_");}
		else if (val == 1) { sw.write("Feb_");}
		else if (val == 2) { sw.write("Mar_");}
		else if (val == 3) { sw.write("Apr_");}
		else if (val == 4) { sw.write("May_");}
		else if (val == 5) { sw.write("Jun_");}
		else if (val == 6) { sw.write("Jul_");}
		else if (val == 7) { sw.write("Aug_");}
		else if (val == 8) { sw.write("Sep_");}
		else if (val == 9) { sw.write("Oct_");}
		else if (val == 10) { sw.write("Nov_");}
		else if (val == 11) { sw.write("Dec_");}
		
		val = cal.get(Calendar.DAY_OF_MONTH);
		if (val<10){sw.write("0"+val+"_");}
		else{sw.write(val+"_");}
		
		val = cal.get(Calendar.HOUR_OF_DAY);
		if (val<10){sw.write("0"+val+":");}
		else{sw.write(val+":");}
		
		val = cal.get(Calendar.MINUTE);
		if (val<10){sw.write("0"+val+":");}
		else{sw.write(val+":");}
		
		val = cal.get(Calendar.SECOND);
		if (val<10){sw.write("0"+val+"_");}
		else{sw.write(val+"_");}
			
		val = cal.get(Calendar.YEAR);
		sw.write(""+val);
		
		return sw.toString();
	}

	/**
	 * Reads SDF records until end of file: three header lines, a counts line whose first two
	 * tokens are atom and bond counts, one line per atom with x, y, z as its first tokens, skipped
	 * bond lines, then property lines up to $$$$. The flag is always 0.
	 */
	ArrayList<FrameData> readSdf(File file, Dependent[] dependents) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		ArrayList<FrameData> frameData = new ArrayList<FrameData>();
		
		try
		{
			records:
			while (true)
			{
				String line = reader.readLine(); // moukei name
				
				if (line == null) { break; }
				
				line = reader.readLine(); // comment line, ignore...
				
				if (line == null) { break; }
				
				line = reader.readLine();
				
				if (line == null) { break; }
				
				line = reader.readLine();
				
				if (line == null) { break; }
				
				StringTokenizer st = new StringTokenizer(line);
				
				int nAtoms = Integer.parseInt(st.nextToken());
				int nBonds = Integer.parseInt(st.nextToken());
				
				double[][] xyzcoord =  new double[nAtoms][3];
				
				for (int i = 0; i < nAtoms; i++)
				{
					line = reader.readLine();
					
					// If the file ends inside the atom block, the rest stay 0.0; the bond and
					// property loops then hit end of file too, so the partial record is still
					// added.
					if (line == null) { break; }
					
					st = new StringTokenizer(line);
					xyzcoord[i][0] = Util.parseDouble(st.nextToken()); // x
					xyzcoord[i][1] = Util.parseDouble(st.nextToken()); // y
					xyzcoord[i][2] = Util.parseDouble(st.nextToken()); // z
				}
				
				for (int i = 0; i < nBonds; i++)
				{
					line = reader.readLine();
					
					if (line == null) { break; }
				}
				
				int conflexFlag = 0;
				double pe = 0.0;
				
				while (true)
				{
					line = reader.readLine(); // <potential_energy: ...
					
					// A record without an energy tag is kept with energy 0.0; if the tag repeats,
					// the later value wins.
					if (line == null || line.startsWith("$$$$")) { break; }
					else if (line.trim().equalsIgnoreCase("> <potential_energy_kcal/mol>"))
					{
						line = reader.readLine();
					
						// a record without an energy value is dropped
						if (line == null || line.startsWith("$$$$")) { continue records; }
						
						pe = Util.parseDouble(line.trim());
					}
				}
				
				// FrameData copies as many atoms as the CSF gave IDs, so a record with fewer atoms
				// throws ArrayIndexOutOfBoundsException and extra atoms are ignored.
				FrameData fd = new FrameData(dependents, pe, conflexFlag, xyzcoord);
				frameData.add(fd);
				pe = 0.0;
			} 
		}
		finally
		{
			if (reader != null) { reader.close(); }
		}
		
		return frameData;
	}
	
	/**
	 * Appends one calculation row holding the time, fixed version and comment strings, the first
	 * frame's energy, and the CONFLEX source ID when one is returned; dflag, calc_gradient,
	 * calc_server and Model are created but left unset.
	 */
	void updateCalcHistory(ChemicalSample chemicalSample, ArrayList<FrameData> frameData, DataDictionary dataDictionary) throws Exception
	{
		if (frameData.size() == 0) { return; }
		
		double energy = frameData.get(0).potentialEnergy;
		
		SamplePart spart = chemicalSample.getOrMakeSamplePart(DataDictionary.CALCULATIONID);
		PartRef partref = spart.addNewPart();
		spart.getOrMakeProperty("dflag");
		NameProperty pSource = (NameProperty)(Object)spart.getOrMakeProperty("calc_source");
		StringProperty pVersion = (StringProperty)(Object)spart.getOrMakeProperty("version");
		StringProperty pDate = (StringProperty)(Object)spart.getOrMakeProperty("date_time");
		DoubleProperty pEnergy = (DoubleProperty)(Object)spart.getOrMakeProperty("calc_energy");
		spart.getOrMakeProperty("calc_gradient");
		StringProperty pComment = (StringProperty)(Object)spart.getOrMakeProperty("calc_comment");
		spart.getOrMakeProperty("calc_server");
		spart.getOrMakeProperty("Model");
		
		pDate.set(partref, getDateTimeString()); // date and time
		pVersion.set(partref, "Ver.6"); // Version
		pComment.set(partref,"CONFLEX6"); // Comment
		pEnergy.set(partref, energy); // Energy
		
		NameID nameID = dataDictionary.getOrMakeNameID("CONFLEX");
		
		if (nameID != null) { pSource.set(partref, nameID); }
	}
	
	/**
	 * Sums count times vector length of every earlier dependent to find where this one starts in
	 * framedata. For makeDependents' list, energy starts at 0, the flag at 1 and coordinates at 2,
	 * since neither earlier entry is a float under 4 bytes.
	 */
	private int offsetToElement(int elementNumber, Dependent[] dependents)
    {
        int offset = 0;
        
        for (int i = 0; i < elementNumber; i++)
        {
            Dependent de = dependents[i];
            offset += de.dependentCount * de.vecLen;

            if ((de.vType & 1/*B_ISFLOAT*/) != 0 && de.vBytes < 4)
            {
                offset++;
            }
        }
        
        return offset;
    }
	
	/**
	 * Writes one dependent's values for one frame: 4-byte values as floats, 3-byte values as an
	 * int's low three bytes, 1-byte values as one byte.
	 */
	private void printFrame(DataOutputStream dos, int elementPos,
	        Dependent[] dependents, FrameData fd) throws Exception
    {
        Dependent dependent = dependents[elementPos];

        int dependentOffset = offsetToElement(elementPos, dependents);

        float floatMultiplier = 1.0f;
        int vBytes = dependent.vBytes;
        int vType = dependent.vType;
        int vecLen = dependent.vecLen;
        int dependentCount = dependent.dependentCount;

        // Floats packed below 4 bytes are scaled so the largest magnitude maps to 2^23 - 1, the
        // top of a signed 24-bit range; the scale is written before the values.
        if ((vType & 1/*B_ISFLOAT*/) != 0 && vBytes < 4)
        {
            // compute multiplier
            double max_val = 0;
            int loc = dependentOffset;

            for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
            {
                for (int vectorPosition = 0; vectorPosition < vecLen; vectorPosition++)
                {
                    double value = fd.valueAt(loc);

                    if (value < -max_val)
                    {
                        max_val = -value;
                    } 
                    else if (value > max_val)
                    {
                        max_val = value;
                    }

                    loc++;
                }
            }

            // E.g. a largest magnitude of 8.388607 gives 1e-6; after inverting, 4.0 becomes
            // 4000000.
            floatMultiplier = (float) (max_val / (Math.pow(2,23) - 1)); // 2^23 - 1
            dos.writeFloat(floatMultiplier);

            // All-zero values leave the multiplier 0, so every value is written as 0.
            if (floatMultiplier != 0)
            {
                floatMultiplier = 1 / floatMultiplier;
            }
        }

        byte[] outBytes1 = new byte[1];
        byte[] outBytes = new byte[3];
        byte[] intBytes = new byte[4];
        ByteBuffer byteBuffer1 = ByteBuffer.wrap(outBytes1);
        ByteBuffer intBuffer = ByteBuffer.wrap(intBytes);

        int loc = dependentOffset;

        for (int dependentNumber = 0; dependentNumber < dependentCount; dependentNumber++)
        {
            for (int vectorPosition = 0; vectorPosition < vecLen; vectorPosition++)
            {
                if (vBytes == 4)
                {
                    double value = fd.valueAt(loc);
                    dos.writeFloat((float) value);
                } 
                else if (vBytes == 3)
                {
                    float fval = (float) fd.valueAt(loc);

                    if ((vType & 1/*B_ISFLOAT*/) != 0)
                    {
                        fval *= floatMultiplier;
                    }

                    int intValue = (int) fval;

                    // ByteBuffer is big-endian by default, so intBytes[0] is the high byte;
                    // keeping the low 24 bits preserves any value within plus or minus 2^23 - 1.
                    intBuffer.rewind();
                    intBuffer.putInt(intValue);

                    outBytes[0] = intBytes[1];
                    outBytes[1] = intBytes[2];
                    outBytes[2] = intBytes[3];
                    dos.write(outBytes);
                }
                else if (vBytes == 1)
                {
                    // The double narrows through int to byte, so only -128 to 127 survive
                    // unchanged.
                    byte bval = (byte) fd.valueAt(loc);
                    byteBuffer1.rewind();
                    byteBuffer1.put(bval);
                    dos.write(outBytes1);
                }

                loc++;
            }
        }
    }

	/**
	 * Holds one record as a flat array in Dependent order: energy, flag, then x, y, z per atom, so
	 * 5 atoms give 17 values; the fill order assumes makeDependents' three-entry layout.
	 */
	class FrameData
	{
		double potentialEnergy;
		int conflexFlag;
		double[][] xyzcoord;
		double[] framedata;

		FrameData(Dependent[] dependents, double potentialEnergy, int conflexFlag, double[][] xyzcoord)
		{
			int cnt = 0;
			
			for (int i = 0; i < dependents.length; i++)
			{
				cnt += dependents[i].dependentCount * dependents[i].vecLen;
			}
			
			framedata = new double[cnt];
			int pos = 0;
			framedata[pos++] = potentialEnergy;
			this.potentialEnergy = potentialEnergy;
			framedata[pos++] = conflexFlag;
			this.conflexFlag = conflexFlag;
			this.xyzcoord = xyzcoord;
			
			for (int i = 0; i < dependents[2].dependentCount; i++)
			{
				framedata[pos++] = xyzcoord[i][0];
				framedata[pos++] = xyzcoord[i][1];
				framedata[pos++] = xyzcoord[i][2];
			}
		}
		
		double valueAt(int idx)	{ return framedata[idx]; }
	}

	/**
	 * dependentCount is the ID count, or 1 for an empty list, so single-value series still get a
	 * slot.
	 */
	class Dependent
	{	
		String dependentName;
		String dependentVariableName;
		int vBytes;
		int vecLen;
		int vType;
		String unit;
		int dependentCount;
		ArrayList<String> idList;
	
		Dependent(
			String dependentName, 
			String dependentVariableName, 
			int vBytes, 
			int vecLen, 
			int vType,
			String unit, 
			ArrayList<String> idList) 
		{
			this.dependentName = dependentName;
			this.dependentVariableName = dependentVariableName;
			this.vBytes = vBytes;
			this.vecLen = vecLen;
			this.vType = vType;
			this.unit = unit;
			this.idList = idList;
	
			if (0 < idList.size())
			{
				this.dependentCount = idList.size();
			}
			else
			{
				this.dependentCount = 1;
			}
		}
	
		/**
		 * Writes the space-separated descriptor line ending with the count, then a line with -1
		 * for no IDs or each ID after a space.
		 */
		void print(PrintStream ps)
		{
			ps.print(dependentName);
			ps.print(" ");
			ps.print(dependentVariableName);
			ps.print(" ");
			ps.print(vBytes);
			ps.print(" ");
			ps.print(vecLen);
			ps.print(" ");
			ps.print(vType);
			ps.print(" ");
			ps.print(unit);
			ps.print(" ");
			ps.print(dependentCount);
			ps.print("\n");
			
			if (idList.size() == 0)
			{
				ps.print(-1);
			}
			else
			{
				for (int i = 0; i < idList.size(); i++)
				{
					ps.print(" ");
					ps.print(idList.get(i));
				}
			}
			
			ps.print("\n");
		}
	}
}

/*
 * Exports the frames of a map as comma- or tab-separated text: one header row followed by one row
 * per frame. The columns are the independent variables, the dependent variables with vector length
 * 1, and one measured value per distance, angle, dihedral or improper torsion label in the sample.
 * scanLabels fills the labels field before any output. Both output methods then walk the labels in
 * the same order, so header names and values stay aligned. Measuring a label requires mapping the
 * sample to each frame in turn, so write puts the originally mapped frame back at the end.
 */
package com.dalvefen.dataio;

import com.scigress.CACheException;
import com.scigress.CACheFileType;
import com.scigress.chemicalsample.AngleLabel;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.DihedralLabel;
import com.scigress.chemicalsample.DistanceLabel;
import com.scigress.chemicalsample.GeometryLabel;
import com.scigress.chemicalsample.IMap;
import com.scigress.chemicalsample.ImproperTorsionLabel;
import com.scigress.chemicalsample.MapDependent;
import com.scigress.chemicalsample.MapFrame;
import com.scigress.chemicalsample.MapIndependentVariable;
import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CSVMapWriter extends MoleculeWriterAdapter {
	
	private static String CSVColumnDelimiter = ",";
	private static String CSVLineDelimiter = "\n";
	private static String TSVColumnDelimiter = "\t";
	private static String TSVLineDelimiter = "\n";
	
	/**
	 * Insertion-ordered map and sets keep the labels in the order distance, angle, dihedral,
	 * torsion, each table in row order; this order defines the geometry columns in both header and
	 * rows. The map is rebuilt on every write call.
	 */
	private Map<GeometryLabel, Set<PartRef>> labels;
	
	public CSVMapWriter(){
		m_supportedTypes.add(CACheFileType.CSV);
		m_supportedTypes.add(CACheFileType.TSV);
	}
	
	@Override
	public void write(ChemicalSample chemicalSample, String path) throws CACheException {
		// Only the sample's first map, at index 0, is exported.
		write(chemicalSample.getMap(0), path);
	}
	
	public void write(IMap map, String path) throws CACheException
	{
		// Only a path ending in lowercase ".csv" gets commas; any other path, including one ending
		// in ".CSV", gets tabs.
		if(path.endsWith(".csv"))
			write(map, path, CSVColumnDelimiter, CSVLineDelimiter);
		else
			write(map, path, TSVColumnDelimiter, TSVLineDelimiter);
	}
	
	public void write(IMap map, String path, String columnDelimiter, String lineDelimiter) throws CACheException
	{
		//1. scan for tables with label distance, dihedral, angle, and improper torsion 
		//2. while reading through map loop, - if needed, set the proper map frame to chemical sample and get data
		//				and - if needed, set initial chemical sample back to map frame
		scanLabels(map.getChemicalSample());
		
		Writer w=null;
		try{
			// Saved before the frame loop, which re-maps the sample whenever there are geometry
			// labels.
			int initiallyMappedFrame = map.getCurrentlyMappedFrame();
			w = new FileWriter(path);
			
			//Header data
			outputHeaderData(map, w, columnDelimiter, lineDelimiter);
			
			for(int currentFrame=0; currentFrame<map.getNumberOfFrames(); currentFrame++)
			{
				outputFrameData(map, currentFrame, w, columnDelimiter, lineDelimiter);
			}
			if(initiallyMappedFrame != map.getCurrentlyMappedFrame())
				map.setChemicalSampleToMapFrame(map.getFrame(initiallyMappedFrame));
		}
		catch(IOException ex)
		{
			// The thrown exception carries only the path, not the IOException's message.
			throw new CACheException(path);
		}
		finally{
			try{
				if(w != null)
					w.close();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	
	private void outputHeaderData(IMap scigressMap, Writer w, String columnDelimiter, String lineDelimiter) throws IOException
	{
		Vector<MapDependent> dependentVariables = scigressMap.getMapDependents();
		Vector<MapIndependentVariable> independentVariables = scigressMap.getMapIndependentVariables();

		// The first column has no leading delimiter and every later column is prefixed with one;
		// with no independent variables the row therefore starts with a delimiter.
		for (int dep = 0; dep<independentVariables.size(); dep++)
		{
		    if(dep>0)
		    	w.write(columnDelimiter);
		    MapIndependentVariable indep = independentVariables.get(dep);
		    w.write(indep.getVariableDisplayName() + (indep.getVariableUnit() == null ? "" : " [" + indep.getVariableUnit() + "]")); 
		}
		
		for (int dep = 0; dep<dependentVariables.size(); dep++)
		{
		    MapDependent dependent = dependentVariables.elementAt(dep);
		    // Dependents with a vector length other than 1 get no column here, matching the same
		    // check in outputFrameData.
		    if( dependent.getVecLen() == 1){
		    	w.write(columnDelimiter);
		    	w.write(dependent.getDependentVariableName() + (dependent.getUnit(false) == null ? "" : " [" + dependent.getUnit(false) + "]")); 
		    }
		}

		for(GeometryLabel geomTable : labels.keySet())
			for(PartRef labelRef : labels.get(geomTable))
			{
				// Column name is the table's simple name followed by the label's numeric part id;
				// a table name X and id 3 give "X3".
				String name = geomTable.getSimpleName() + labelRef.getPartIDasInt();
				w.write(columnDelimiter);
				w.write(name);
			}

		w.write(lineDelimiter);
	}
	
	private void outputFrameData(IMap scigressMap, int curFrame, Writer w, String columnDelimiter, String lineDelimiter) throws IOException
	{
		MapFrame frame = scigressMap.getFrame(curFrame);
		Vector<MapDependent> dependentVariables = scigressMap.getMapDependents();
		Vector<MapIndependentVariable> independentVariables = scigressMap.getMapIndependentVariables();
		
		//Get independent variables
		for (int dep = 0; dep < independentVariables.size() ; dep++) {
			
		    if(dep>0)
		    	w.write(columnDelimiter);
		    MapIndependentVariable indep = independentVariables.get(dep);
		    // The frame index is used as the tick index of each independent variable.
		    w.write("" + indep.getValueOfTick(curFrame)); 
		}
		
		// get dependent variables; only scalar ones get a column
		for (int dep = 0; dep < dependentVariables.size() ; dep++) 
		{	
			// The offset is looked up for every dependent, including skipped vector ones, and
			// gives the position in the frame's values that is read for dependent dep.
			int indexOfDependent = scigressMap.getOffsetToElement(dep);
			MapDependent dependent = dependentVariables.elementAt(dep);
			if( dependent.getVecLen() == 1){
		    	w.write(columnDelimiter);
		    	w.write(""+ frame.valueAt(indexOfDependent));
		    }
		}
		
		// The sample is mapped to this frame at most once per row and only if at least one label
		// exists, so a map without labels never changes the mapped frame.
		boolean frameMapped = false;
		for(GeometryLabel geomTable : labels.keySet())
			for(PartRef labelRef : labels.get(geomTable))
			{
				if(!frameMapped)
				{
					scigressMap.setChemicalSampleToMapFrame(frame);
					frameMapped = true;
				}
				w.write(columnDelimiter);
				// measureValue works on the sample's current geometry, which is why the frame must
				// be mapped before the first label is measured.
				double value = geomTable.measureValue(labelRef);
				w.write(""+value);
			}
		w.write(lineDelimiter);
	}
	
	/**
	 * Looks up each of the four label tables by its data dictionary name; tables the sample lacks
	 * come back null and scanTable skips them.
	 */
	private void scanLabels(ChemicalSample cs)
	{
		labels = new LinkedHashMap<GeometryLabel, Set<PartRef>>();
		DistanceLabel distTable = (DistanceLabel)cs.getSamplePart(
				DataDictionary.getInstance().getTableName(DataDictionary.ATOMDISTANCEID));
		scanTable(distTable);
		
		AngleLabel angleTable= (AngleLabel) cs.getSamplePart(
				DataDictionary.getInstance().getTableName(DataDictionary.BONDANGLEID));		
		scanTable(angleTable);
		
		DihedralLabel dihedralTable = (DihedralLabel) cs.getSamplePart(
				DataDictionary.getInstance().getTableName(DataDictionary.DIHEDRALID));		
		scanTable(dihedralTable);
		
		ImproperTorsionLabel torsionTable = (ImproperTorsionLabel) cs.getSamplePart(
				DataDictionary.getInstance().getTableName(DataDictionary.IMPROPERTORSIONID));		
		scanTable(torsionTable);
	}
	
	private void scanTable(GeometryLabel geomTable)
	{
		if(geomTable==null)
			return;
		
		// The set for a table is created inside the loop, so a table with zero rows adds no entry
		// and no header columns; the set also drops any repeated part reference.
		for(int i = 0; i< geomTable.size(); i++)
		{
			Set<PartRef> storage = labels.get(geomTable);
			if(storage == null)
			{
				storage = new LinkedHashSet<PartRef>();
				labels.put(geomTable, storage);
			}
			PartRef labelRef = geomTable.getPartRef(i);
			storage.add(labelRef);
		}
		
	}
	

}

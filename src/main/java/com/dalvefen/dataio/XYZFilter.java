/*
 * Swing file-chooser filter that shows directories and names ending in .xyz, labelled "XYZ file".
 */
package com.dalvefen.dataio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class XYZFilter extends FileFilter
{
	@Override
    public boolean accept(File f)
    {
    	// Matching ignores case, so "A.XYZ" passes; directories always pass.
    	return f.getName().toLowerCase().endsWith(".xyz") || f.isDirectory();
    }
    
	@Override
	public String getDescription()
	{
		return "XYZ file";
	}
}

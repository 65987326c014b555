/*
 * Builds project items either from a saved XML element or from a new file path, choosing a
 * spreadsheet, composite or plain item class by file extension and attributes. For XML input, the
 * saved location is first remapped from the project folder it was saved in to the current one.
 * Separators are switched to the running platform's, and the result must stay inside the current
 * project folder. Every item is returned closed and unmodified.
 */
package com.dalvefen.dataio.Project;

import com.scigress.Edition;
import com.scigress.SCIGRESSPreferences;
import com.scigress.util.XMLHelper;

import java.io.File;
import java.nio.file.Path;

import org.w3c.dom.Element;

public class ProjectItemFactory
{
	private final static char VALID_SEPARATOR = File.separatorChar;
	/**
	 * The other platform family's separator, rewritten to VALID_SEPARATOR so paths saved on
	 * Windows or Unix resolve on either.
	 */
	private final static char INVALID_SEPARATOR = VALID_SEPARATOR == '/' ? '\\' : '/';
	
	public static ProjectObject createItem(Element item, String oldProjectLocation, String currentProjectLocation)
	{	
		String location = XMLHelper.getTextValue(item, "location", "");
		
		// Remapping throws IllegalArgumentException when the saved path is shorter than the old
		// project path or lands outside the current project.
		location = getCurrentLocation(location, oldProjectLocation, currentProjectLocation).getAbsolutePath();
		
		boolean isRef = XMLHelper.getBooleanValue(item.getAttributes(), "reference", false);
		boolean isComposite = XMLHelper.getBooleanValue(item.getAttributes(), "composite", false);
		boolean isSpreadsheet = location.endsWith("plf");
		ProjectItem theItem;
		
		if (isRef)
		{
			if (isSpreadsheet) {
				theItem = new ChemicalSpreadsheetItem(new ChemicalSpreadsheetItem(location));
			}
			else if (isComposite) {
				theItem = new CompositeFileItem(new CompositeFileItem(location));
				((CompositeFileItem)theItem).parseItems(item);
			}
			else {
				theItem = new ProjectItem(new ProjectItem(item, oldProjectLocation, currentProjectLocation));
			}
		}
		else
		{
			if (isSpreadsheet) {
				theItem = new ChemicalSpreadsheetItem(item, oldProjectLocation, currentProjectLocation);
			}
			else if (isComposite) {
				theItem = new CompositeFileItem(location);
				((CompositeFileItem)theItem).parseItems(item);
			}
			else
				theItem = new ProjectItem(item, oldProjectLocation, currentProjectLocation);
		}

		// Reset after construction so loaded items always start closed and unmodified.
		theItem.setOpen(false);
		theItem.setModified(false);
		
		return theItem;
	}
	
	public static ProjectObject createItem(String newPath, boolean autoPopulateFolders)
	{
		boolean isSpreadsheet = newPath.endsWith(".plf");
		ProjectObject theItem = null;
		if (isSpreadsheet)
		{
			theItem = new ChemicalSpreadsheetItem(newPath);
			theItem.setFolder(false);
		}
		else
		{
			// Only the JP edition passes autoPopulateFolders on; other editions ignore it.
			if (SCIGRESSPreferences.getEdition() == Edition.JP)
			{
				theItem = new ProjectItem(newPath, autoPopulateFolders);
			}
			else
				theItem = new ProjectItem(newPath);
		}
		
		theItem.setOpen(false);
		theItem.setModified(false);
		
		return theItem;
	}
	
	public static File getCurrentLocation(String oldLocation, String oldProjectLocation, String currentProjectLocation)
	{
		if (isAbsolutePlatformIndependent(oldLocation))
		{
			if (oldLocation.length() < oldProjectLocation.length())
			{
				throw new IllegalArgumentException("Mismatching paths: " + oldLocation + " vs " + oldProjectLocation);
			}
			
			// Strips the old project prefix by length only. Example: old C:\old\proj\data\a.mol
			// with old project C:\old\proj and current /home/u/proj on Unix gives \data\a.mol,
			// then /data/a.mol, resolved to /home/u/proj/data/a.mol.
			String subPath = oldLocation.substring(oldProjectLocation.length());
			
			return resolveInside(currentProjectLocation.replace(INVALID_SEPARATOR, VALID_SEPARATOR), subPath.replace(INVALID_SEPARATOR, VALID_SEPARATOR));
		}
		else
			return resolveInside(currentProjectLocation.replace(INVALID_SEPARATOR, VALID_SEPARATOR), oldLocation.replace(INVALID_SEPARATOR, VALID_SEPARATOR));
	}
	
	private static File resolveInside(String basePath, String childPath)
	{
		File resolved = new File(basePath, childPath);
		Path base = new File(basePath, "").toPath().toAbsolutePath().normalize();
		Path target = resolved.toPath().toAbsolutePath().normalize();
		// Both sides are absolute and normalized, so a child such as ../other that climbs above
		// the base is rejected.
		if (!target.startsWith(base))
		{
			throw new IllegalArgumentException("Path outside of project: " + childPath + " vs " + basePath);
		}
		return resolved;
	}
	
	private static boolean isAbsolutePlatformIndependent(String path)
	{
		// Guards charAt(1): a one-character path counts as absolute only if it is /.
		if (path == null || path.length() == 0 || (path.length() == 1 && path.charAt(0) != '/'))
			return false;
		
		// Accepts Unix roots (/x), drive letters (C:) and UNC prefixes (\\host) on any running
		// platform.
		return path.charAt(0) == '/' || (Character.isLetter(path.charAt(0)) && path.charAt(1) == ':') || (path.charAt(0) == '\\' && path.charAt(1) == '\\');
	}
}

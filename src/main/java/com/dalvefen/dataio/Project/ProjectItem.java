package com.dalvefen.dataio.Project;

import com.scigress.DocumentType;

import java.io.File;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * An item for a file or folder. The folder constructors build child items by scanning the disk.
 */
public class ProjectItem extends ProjectObject {

	/**
	 * Creates a project item from the path specified
	 * 
	 * @param pathname The file location of this item
	 */
	public ProjectItem(String pathname) {
		super(pathname);
		if (m_File.isDirectory()) {
			// Create items for all files in the this project object's folder
			File[] files = m_File.listFiles();
			// listFiles gives null for an unreadable folder, and the loop then throws
			// NullPointerException.
			for (int i = 0; i < files.length; i++) {
				// This local check omits ".map", unlike Project.isSCIGRESSProcFolder, so .map
				// folders are expanded here. A procedure folder falls to the else branch and is
				// dropped, because only files are accepted there.
				if (files[i].isDirectory() && !isSCIGRESSProcFolder(files[i])) {
					addItem(new ProjectItem(files[i].getPath()));
				} else {
					if (files[i].isFile()) {
						if (Project
								.canProcessFile(files[i])) {
							addItem(new ProjectItem(files[i].getPath()));
						}
					}
				}
			}
		}
		// Reset after populating so a new item starts unmodified.
		setModified(false);
	}

	/**
	 * Creates a project item, optionally adding items for the contents of
	 * its folder
	 * 
	 * @param pathname
	 *            The pathname if this project item
	 * @param autoPopulateFolders
	 *            Only populate folders (create sub items) if the flag is true
	 */
	public ProjectItem(String pathname, boolean autoPopulateFolders) {
		super(pathname);
		// Create items for all files in the directory of this project object
		if (m_File.isDirectory() && autoPopulateFolders) {
			File[] files = m_File.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()
						&& !Project.isSCIGRESSProcFolder(files[i])) {
					// The flag is passed down, so expansion reaches every nested level.
					addItem(new ProjectItem(files[i].getPath(),
							autoPopulateFolders));
				} else if (files[i].isFile()
						&& Project.canProcessFile(files[i])) {
					addItem(new ProjectItem(files[i].getPath(),
							autoPopulateFolders));
				}
			}
		}
		setModified(false);
	}

	/**
	 * Creates a project item (or potentially more depending on the item
	 * hierarchy stored by the file) from the XML element stored by the
	 * specified document.
	 * 
	 * @param item The XML element from which to parse the data for this item
	 */
	public ProjectItem(Element item, String oldProjectLocation, String currentProjectLocation) {
		super(item,oldProjectLocation, currentProjectLocation);
	}

	/**
	 * Returns whether a folder is one of the SCIGRESS procedure folders
	 * (.iso, .phase or .io)
	 * 
	 * @param folder
	 *            The folder to check
	 * @return True if it is one of the above
	 */
	private static boolean isSCIGRESSProcFolder(File folder) {
		return folder.getPath().endsWith(".iso")
				|| folder.getPath().endsWith(".phase")
				|| folder.getPath().endsWith(".io");
	}

	/**
	 * Creates a reference version of this item
	 * 
	 * @param reference
	 *            The item to reference
	 */
	public ProjectItem(ProjectObject reference) {
		super(reference);
	}

	/**
	 * Creates an item in its freshly created state with folders pre-created
	 * based on the folders of the folder from which it is created
	 * 
	 * @param pathname
	 *            The path of this item
	 * @param isFolder
	 *            Whether this item is a folder
	 * @param itemType
	 *            The software type for this item
	 */
	public ProjectItem(ProjectObject parent, String pathname,
			boolean isFolder, DocumentType itemType) {
		super(parent, pathname, isFolder, itemType);
	}

	/**
	 * Creates an item in its freshly created state with folders pre-created
	 * based on the folders of the folder from which it is created and copies
	 * the folder structure of the reference
	 * 
	 * @param reference
	 *            The reference for this item (i.e original upon which this item
	 *            is based)
	 */
	public ProjectItem(ProjectObject parent, ProjectObject reference,
			boolean isFolder) {
		super(parent, reference, isFolder);
	}

	/**
	 * Creates a reference version of this item
	 * 
	 * @return A new reference to this item
	 */
	protected ProjectObject makeReference() {
		return new ProjectItem(this);
	}

	/**
	 * Returns the date that the item file was last modified
	 * 
	 * @return The last modified date
	 */
	public Date getModifiedDate() {
		File itemFile = new File(getPath());
		// lastModified gives 0 for a missing file, so the date is then the epoch.
		return (new Date(itemFile.lastModified()));
	}

}

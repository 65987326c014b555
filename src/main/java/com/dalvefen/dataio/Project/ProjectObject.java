package com.dalvefen.dataio.Project;

import com.dalvefen.dataio.MoleculeIO;
import com.scigress.CACheFileType;
import com.scigress.DocumentType;
import com.scigress.Edition;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.util.FileSystemUtility;
import com.scigress.util.RecoverableFileDeleteManager;
import com.scigress.util.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node in the project tree, backed by a file or folder path. Child items are kept in a TreeSet
 * ordered by compareTo, so two children with the same path cannot coexist and lookups by path work
 * without equals.
 */
public class ProjectObject implements Comparable<ProjectObject> {

	private static final Logger m_log = LogManager.getLogger(ProjectObject.class);

	protected File m_File;
	protected boolean m_isReference;
	protected SortedSet<ProjectObject> m_Items;
	protected Date m_CreationDate;
	protected Date m_ModifiedDate;
	protected String m_Creator;
	protected String m_Modifier;
	protected String m_notes;
	protected boolean m_Locked;
	protected boolean m_Modified;
	protected ProjectObject m_Parent;
	protected boolean m_Active;
	protected DocumentType m_itemType;
	private Boolean m_IsValid;
	private Boolean m_IsFolder;

	/**
	 * Create a ProjectObject with the minimum of information
	 * 
	 * @param pathname
	 *            - File path for the Object
	 */
	public ProjectObject(String pathname) {
		m_File = new File(pathname);
		init(new Date());
	}

	/**
	 * Create a copy of the project object that is a reference (link)
	 * 
	 * @param reference
	 */
	public ProjectObject(ProjectObject reference) {
		init(reference);
		m_Items = new TreeSet<>();
		SortedSet<ProjectObject> refItems = reference.getItems();
		if (refItems != null) {
			for (ProjectObject refItem : refItems) {
				ProjectObject itemReference = refItem.makeReference();
				itemReference.setParentObject(this);
				m_Items.add(itemReference);
			}
		}
	}

	/**
	 * Create a new project object with the given file (pathname), parent, new
	 * dates, and type
	 * 
	 * @param parent
	 *            - ProjectObject, the parent of the current object
	 * @param pathname
	 *            - String, the path of the object
	 * @param isFolder
	 *            - boolean, whether the new object is a folder in project tree
	 * @param itemType
	 */
	public ProjectObject(ProjectObject parent, String pathname, boolean isFolder, DocumentType itemType) {
		m_File = new File(pathname);
		m_Parent = parent;
		m_IsFolder = isFolder;
		m_itemType = itemType;
		init(new Date());
	}

	/**
	 * Create a new ProjectObject that references the given object, taking over
	 * its path, dates and users
	 * 
	 * @param reference
	 */
	public ProjectObject(ProjectObject parent, ProjectObject reference, boolean isFolder) {
		m_Parent = parent;
		m_IsFolder = isFolder;
		init(reference);
	}

	/**
	 * Create a new ProjectObject from attributes of an optional Element item
	 * 
	 * @param projectItem:
	 *            item Node in the parsed document
	 * @param oldProjectLocation
	 *            : project location from previous run or session
	 * @param currentProjectLocation
	 *            : project location for the current session
	 */
	public ProjectObject(Element projectItem, String oldProjectLocation, String currentProjectLocation) {
		String location = XMLHelper.getTextValue(projectItem, "location", "");
		m_File = ProjectItemFactory.getCurrentLocation(location, oldProjectLocation, currentProjectLocation);
		String folderAttr = projectItem.getAttribute("folder");
		// Only "true" (4 chars) or "false" (5 chars) are taken; a missing or shorter value leaves
		// m_IsFolder null, so isFolder() later asks the disk.
		if (folderAttr != null && folderAttr.length() > 3) {
			m_IsFolder = folderAttr.equals("true");
		}

		String typeAttr = projectItem.getAttribute("type");
		if (typeAttr != null && typeAttr.length() > 0) {
			// write() stores the name lowercased, so it is uppercased back here; an unknown name
			// makes valueOf throw IllegalArgumentException.
			m_itemType = DocumentType.valueOf(typeAttr.toUpperCase());
		}

		String notesAttr = projectItem.getAttribute("notes");
		if (notesAttr != null && notesAttr.length() > 0) {
			m_notes = notesAttr;
		}

		init(new Date());

		// Get all items in this container
		Element subItems = getItems(projectItem);
		if (subItems != null) {
			Node item = null;
			for (item = subItems.getFirstChild(); item != null; item = item.getNextSibling()) {
				String type = item.getNodeName();
				if (type.compareTo("item") == 0) {
					addItem(ProjectItemFactory.createItem((Element) item, oldProjectLocation, currentProjectLocation));
					// addItem marks the containing project modified; loading from the document
					// must not count as a change, so the flag is reset after each child.
					setModified(false);
				}
			}
		}
	}

	/**
	 * creates a duplicate that is labeled as a reference to the original
	 */
	protected ProjectObject makeReference() {
		return new ProjectObject(this);
	}

	private Element getItems(Element projectItem) {
		// Searches all descendants but takes the first "items" element in document order, which is
		// this item's own list when it has one; null when there is none.
		Element items = (Element) projectItem.getElementsByTagName("items").item(0);
		return items;
	}

	public ProjectObject getParentObject() {
		return m_Parent;
	}

	public File getFile() {
		return m_File;
	}

	public String getPath() {
		return m_File.getPath();
	}

	public String getParent() {
		return m_File.getParent();
	}

	public String getName() {
		return m_File.getName();
	}

	public void setParentObject(ProjectObject parent) {
		m_Parent = parent;
	}

	/**
	 * Initializes with a new creation date
	 * 
	 * @param date
	 */
	protected void init(Date date) {
		m_CreationDate = date;
		m_ModifiedDate = date;
		m_Creator = System.getProperty("user.name");
		m_Modifier = System.getProperty("user.name");
	}

	/**
	 * Initializes as a reference, copying path, dates and users of the given
	 * object
	 * 
	 * @param reference
	 */
	protected void init(ProjectObject reference) {
		m_File = new File(reference.getPath());
		m_isReference = true;
		m_CreationDate = reference.getCreationDate();
		m_ModifiedDate = reference.getModifiedDate();
		m_Creator = reference.getCreator();
		m_Modifier = reference.getModifier();
	}

	public void lock() {
		m_Locked = true;
		if (m_Items != null) {
			for (ProjectObject item : m_Items) {
				item.lock();
			}
		}
	}

	public void unLock() {
		m_Locked = false;
		if (m_Items != null) {
			for (ProjectObject item : m_Items) {
				item.unLock();
			}
		}
	}

	public boolean isLocked() {
		return m_Locked;
	}

	public boolean isReference() {
		return m_isReference;
	}

	public boolean isProject() {
		return false;
	}

	/**
	 * @return the Project that contains this ProjectObject or null if no
	 *         ancestor is a Project
	 */
	public Project getProject() {
		if (this instanceof Project) {
			return (Project) this;
		} else {
			ProjectObject cursor = this;
			while (cursor.getParentObject() != null) {
				cursor = cursor.getParentObject();
				if (cursor instanceof Project) {
					return (Project) cursor;
				}
			}
		}
		return null;
	}

	public void setModified(boolean flag) {
		m_Modified = flag;
	}

	public boolean isModified() {
		return m_Modified;
	}

	public String getCreator() {
		return m_Creator;
	}

	public void setCreator(String creator) {
		m_Creator = creator;
	}

	public Date getCreationDate() {
		return m_CreationDate;
	}

	public String getModifier() {
		return m_Modifier;
	}

	public void setModifier(String modifier) {
		m_Modifier = modifier;
	}

	public Date getModifiedDate() {
		return m_ModifiedDate;
	}

	/**
	 * Add a project Object to this projects list of items
	 * 
	 * @param object
	 */
	public boolean addItem(ProjectObject object) {
		if (m_Items == null) {
			m_Items = new TreeSet<>();
		}
		if (!contains(object)) {
			object.setParentObject(this);
			if (m_Items.add(object)) {
				Project project = getProject();
				if (project != null) {
					project.setModified(true);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by file, depth first, and removes only the first match; the node that held the item
	 * is marked modified.
	 */
	public boolean removeItem(ProjectObject object) {
		if (m_Items != null) {
			Iterator<ProjectObject> itemIter = m_Items.iterator();
			while (itemIter.hasNext()) {
				ProjectObject item = itemIter.next();
				if (item.getFile().equals(object.getFile())) {
					itemIter.remove();
					setModified(true);
					return true;
				} else if (item.removeItem(object)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes all items under this object, most likely executed on a reference
	 * and its copies to clear the reference only
	 */
	public void removeAllItems() {
		// Children are emptied before this set is cleared, so references held elsewhere to those
		// children also lose their items.
		if (this.m_Items != null) {
			for (ProjectObject item : this.m_Items) {
				item.removeAllItems();
			}

			this.m_Items.clear();
			setModified(true);
		}
	}

	/**
	 * Check for an item in the this objects list of items
	 * 
	 * @param object
	 * @return boolean indicator
	 */
	public boolean contains(ProjectObject object) {
		return m_Items != null && m_Items.contains(object);
	}

	/**
	 * Check for an item in the this objects list of items by path
	 * 
	 * @param path
	 * @return boolean indicator
	 */
	public boolean contains(String path) {
		ProjectObject tmpItem = new ProjectObject(path);
		return m_Items != null && m_Items.contains(tmpItem);
	}

	/**
	 * Get the an item by its path
	 * 
	 * @param path
	 *            - String of the Objects path
	 * @return ProjectObject having the same path or null if not found
	 */
	@Deprecated
	public ProjectObject getItem(String path) {
		if (getPath().equals(path)) {
			return this;
		} else if (m_Items == null) {
			return null;
		} else {
			for (ProjectObject item : m_Items) {
				if (item.getPath().equals(path)) {
					return item;
				}
				// Descends into the first child whose path starts with the requested path text.
				if (path.indexOf(item.getPath()) == 0) {
					return item.getItem(path);
				}
			}
		}
		return null;
	}

	/**
	 * Get the an item by its file
	 * 
	 * @param itemFile
	 *            - File of the Object
	 * @return ProjectObject having the same file or null if not found
	 */
	public ProjectObject getItem(File itemFile) {
		if (getFile().equals(itemFile)) {
			return this;
		} else if (m_Items == null) {
			return null;
		} else {
			for (ProjectObject item : m_Items) {
				if (item.getFile().equals(itemFile)) {
					return item;
				}
				// Descends into the first child that contains the requested file.
				if (Util.isChild(item.getFile(), itemFile)) {
					return item.getItem(itemFile);
				}
			}
		}
		return null;
	}

	/**
	 * returns the set of items owned by this object
	 * 
	 * @return
	 */
	public SortedSet<ProjectObject> getItems() {
		return m_Items;
	}

	/**
	 * returns the set of all items in the project tree rooted as this object
	 * 
	 * @return
	 */
	public SortedSet<ProjectObject> getAllItems() {
		SortedSet<ProjectObject> allItems = new TreeSet<>();
		if (m_Items != null) {
			for (ProjectObject item : m_Items) {
				allItems.add(item);
				allItems.addAll(item.getAllItems());
			}
		}
		return allItems;
	}

	/**
	 * Renames file according to newName.
	 * 
	 * @param newName
	 * @return map from old file paths to new paths, or null if the rename
	 *         failed
	 */
	public Map<File, File> rename(String newName) {
		// The source is captured as an absolute path before m_File is replaced, because
		// descendants are resolved relative to it. Returns null if the disk rename fails, leaving
		// the tree unchanged.
		Map<File, File> changedPaths = null;
		File targetFile = new File(m_File.getParentFile(), newName);
		File sourceFile = new File(m_File.getAbsolutePath());
		if (m_File.renameTo(targetFile)) {
			changedPaths = new HashMap<File, File>();
			changedPaths.put(m_File, targetFile);
			m_File = targetFile;
			updateFileReferences(sourceFile, targetFile, m_Items, changedPaths);
		}
		return changedPaths;
	}

	/**
	 * updates the file references to match the new file path; note this is
	 * called recursively
	 * 
	 * @param source
	 * @param target
	 * @param items
	 * @param updated
	 *            will be updated to map old file paths to new file paths
	 */
	protected void updateFileReferences(File source, File target, SortedSet<ProjectObject> items,
			Map<File, File> updated) {
		// Works on a copy because processSubfolderRename removes the items it has already moved.
		// That way the loop below does not move them a second time, and the sorted set is never
		// changed during iteration.
		ArrayList<ProjectObject> tmpItems = new ArrayList<ProjectObject>();
		if (items != null) {
			tmpItems.addAll(items);
		}

		// if rename a sample for EU edition, the associated files in the
		// io, map and iso sub-folders need to be renamed as well
		if (SCIGRESSPreferences.getEdition() == Edition.EU && target.isFile()
				&& CACheFileType.CSF.matches(target.getName()) && !source.getName().equals(target.getName())) {
			processSubfolderRename("io", source, target, tmpItems, updated);
			processSubfolderRename("map", source, target, tmpItems, updated);
			processIsoRename(source, target);
		}

		// also rename associated files if item is .io or .map file in JP
		// edition
		boolean renameItem = SCIGRESSPreferences.getEdition() == Edition.JP
				&& (m_File.getName().endsWith(".io") || m_File.getName().endsWith(".map"));
		for (ProjectObject item : tmpItems) {
			String relativePath = Util.getSubPath(source, item.m_File);
			if (relativePath != null) {
				if (renameItem) {
					relativePath = renameAssociated(source.getName(), target.getName(), relativePath);
				}
				// source and target stay the same at every level of the recursion, so each
				// relative path is taken against the file that was originally renamed.
				File targetFile = new File(target, relativePath);

				updated.put(item.m_File, targetFile);
				// The result is ignored. When a folder is renamed its children have already moved
				// with it, so only the stored path needs updating.
				item.m_File.renameTo(targetFile);
				item.m_File = targetFile;
			}

			item.updateFileReferences(source, target, item.m_Items, updated);
		}
	}

	/**
	 * looks for sub-folder with the specified extension and renames associated
	 * files in that sub-folder for the rename of the given sample in EU edition
	 * 
	 * @param subfolderType
	 * @param source
	 * @param target
	 * @param tmpItems
	 * @param updated
	 */
	private void processSubfolderRename(String subfolderType, File source, File target,
			ArrayList<ProjectObject> tmpItems, Map<File, File> updated) {
		File subfolder = Util.getAssociatedSubDir(source, false, subfolderType);
		if (subfolder.exists() && subfolder.isDirectory()) {
			File subfolderRenamed = Util.getAssociatedSubDir(target, true, subfolderType);
			File[] ioFiles = subfolder.listFiles();
			for (File subItem : ioFiles) {
				String targetName = renameAssociated(source.getName(), target.getName(), subItem.getName());
				File targetFile = new File(subfolderRenamed, targetName);

				// Files known to the tree are renamed through their node and recorded in updated;
				// other files are only moved on disk.
				ProjectObject treeItem = getMatchingObject(tmpItems, subItem);
				if (treeItem != null) {
					updated.put(subItem, targetFile);
					treeItem.m_File.renameTo(targetFile);
					treeItem.m_File = targetFile;
					tmpItems.remove(treeItem);
				} else {
					subItem.renameTo(targetFile);
				}
			}
			// The delete succeeds only if every file was moved out, so a folder with a failed move
			// is left in place.
			subfolder.delete();
		}
	}

	/**
	 * renames the ISO folder for the rename of the given sample in EU edition;
	 * the ISO file names are not changed, so the renamed sample is loaded and
	 * its surface paths are updated after renaming the iso folder in total
	 * 
	 * @param source
	 * @param target
	 */
	public static void processIsoRename(File source, File target) {
		File subfolder = Util.getAssociatedSubDir(source, false, "iso");
		if (subfolder.exists() && subfolder.isDirectory()) {
			File subfolderRenamed = Util.getAssociatedSubDir(target, false, "iso");
			// The iso file names stay the same. The sample is then reloaded and saved so its
			// stored surface paths point into the renamed folder. A save failure is only logged.
			if (subfolder.renameTo(subfolderRenamed)) {
				ChemicalSample cs = MoleculeIO.createChemicalSample(target.getAbsolutePath());
				cs.getGraphicsFilesTable().matchSurfacePaths();
				try {
					MoleculeIO.save(cs);
				} catch (IOException ioe) {
					m_log.error("Failed to save the renamed sample with updated ISO paths", ioe);
				}
			} else {
				m_log.warn(String.format("Failed ISO folder rename from %s to %s", subfolder.getAbsolutePath(),
						subfolderRenamed.getAbsolutePath()));
			}
		}
	}

	/**
	 * generates the new name for an associated file that will be consistent
	 * with a renamed sample file by replacing the sample name in the associated
	 * file name with the new name, e.g., "xyz_2.mol" -> "abc_2.mol" when
	 * renaming "xyz.mol" to "abc.mol"
	 * 
	 * @param sampleName
	 * @param sampleNameRenamed
	 * @param associatedName
	 * @return new file name for the given associated file
	 */
	private String renameAssociated(String sampleName, String sampleNameRenamed, String associatedName) {
		String result = associatedName;
		// Both names need a dot after their first character; otherwise the name is returned
		// unchanged. lastIndexOf keeps inner dots: "a.b.mol" gives the core "a.b".
		if (sampleName.indexOf('.') > 0 && sampleNameRenamed.indexOf('.') > 0) {
			String core = sampleName.substring(0, sampleName.lastIndexOf('.'));
			String coreRenamed = sampleNameRenamed.substring(0, sampleNameRenamed.lastIndexOf('.'));

			if (associatedName.startsWith(core)) {
				result = coreRenamed + associatedName.substring(core.length());
			}
		}
		return result;
	}

	private ProjectObject getMatchingObject(ArrayList<ProjectObject> list, File file) {
		ProjectObject result = null;
		for (ProjectObject candidate : list) {
			if (candidate.m_File.equals(file)) {
				result = candidate;
				break;
			}
		}
		return result;
	}

	public void save(String relativeAgainst) throws IOException {
		// Only containers do work here. Every child is tried even after one fails, and the first
		// failure is rethrown. The dates are updated either way, but the modified flag is cleared
		// only when all saves succeed.
		if (m_Items != null) {
			m_ModifiedDate = new Date();
			m_Modifier = System.getProperty("user.name");
			IOException failure = null;
			for (ProjectObject item : m_Items) {
				try {
					item.save(relativeAgainst);
				} catch (IOException e) {
					e.printStackTrace();
					if (failure == null) {
						failure = e;
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
			setModified(false);
		}
	}

	@Override
	public String toString() {
		// A trailing "*" marks unsaved changes.
		return getName() + (isModified() ? "*" : "");
	}

	protected void write(Document doc, Node targetNode, String relativeAgainst) {
		Element itemElem = doc.createElement("item");
		itemElem.setAttribute("name", getName());
		itemElem.setAttribute("open", isOpen() ? "true" : "false");
		itemElem.setAttribute("reference", isReference() ? "true" : "false");
		itemElem.setAttribute("folder", isFolder() ? "true" : "false");
		if (m_itemType != null) {
			itemElem.setAttribute("type", m_itemType.name().toLowerCase());
		}
		if (m_notes != null) {
			itemElem.setAttribute("notes", m_notes);
		}
		targetNode.appendChild(itemElem);

		Element locationElem = doc.createElement("location");
		String location = m_File.getAbsolutePath();
		// With relativeAgainst "/p", "/p/a.csf" is written as "/a.csf". Any other path is written
		// as given, which may itself be relative.
		if (relativeAgainst != null && location.startsWith(relativeAgainst)) {
			location = location.substring(relativeAgainst.length());
		} else {
			location = m_File.getPath();
		}
		locationElem.setTextContent(location);
		itemElem.appendChild(locationElem);

		// A non-null but empty set still writes an empty items element.
		if (m_Items != null) {

			Element itemsElem = doc.createElement("items");

			for (ProjectObject item : m_Items) {
				item.write(doc, itemsElem, relativeAgainst);
			}

			itemElem.appendChild(itemsElem);
		}
	}

	/**
	 * @return true if the project is archived
	 */
	public boolean isArchived() {
		Project project = getProject();
		return (project != null ? project.isArchived() : false);
	}

	/**
	 * sets a flag for this ProjectObject to indicate the tree is to be
	 * expanded; the value is not saved to disk, only used during runtime
	 * support
	 * 
	 * @param flag
	 */
	public void setOpen(boolean flag) {
		m_Active = flag;
		// Opening a node is taken as evidence that it exists, so a cached invalid state is
		// cleared.
		if (m_Active && m_IsValid != null && !m_IsValid) {
			// the assumption here is it's now valid
			m_IsValid = true;
		}
	}

	/**
	 * gets a flag for this ProjectObject to indicate the tree is to be
	 * expanded; the value is not saved to disk, only used during runtime
	 * support
	 * 
	 * @return
	 */
	public boolean isOpen() {
		return m_Active;
	}

	/**
	 * The validity is computed once and cached; the object is valid if the
	 * underlying file exists or if the containing project is archived
	 * 
	 * @return
	 */
	public boolean isValid() {
		// Cached after the first call; use checkValid() to recompute after files change.
		if (m_IsValid == null) {
			// perform a check of valid in this branch
			m_IsValid = m_File.exists();
			if (!m_IsValid) {
				Project project = getProject();
				m_IsValid = (project != null ? project.isArchived() : false);
			}
		}
		return m_IsValid;
	}

	/**
	 * resets to check for a valid state
	 */
	public void checkValid() {
		m_IsValid = null;
		isValid(); // triggers the check
	}

	/**
	 * @return true if this is a folder
	 */
	public boolean isFolder() {
		if (m_IsFolder == null) {
			// Cached from the disk on first use, so a path that does not exist yet is fixed as a
			// non-folder.
			m_IsFolder = m_File.isDirectory();
		}
		return m_IsFolder;
	}

	/**
	 * @param isFolder
	 */
	public void setFolder(boolean isFolder) {
		m_IsFolder = isFolder;
	}

	public DocumentType getItemType() {
		return m_itemType;
	}

	public void setItemType(DocumentType itemType) {
		m_itemType = itemType;
	}

	public String getNotes() {
		return m_notes;
	}

	public void setNotes(String notes) {
		// Blank notes become null, so write() omits the attribute.
		if (notes != null) {
			notes = notes.trim();
			if (notes.length() == 0) {
				notes = null;
			}
		}
		m_notes = notes;
	}

	/**
	 * generates a new item name "Untitled" plus the smallest free numeric
	 * suffix and the given extension, e.g., Untitled1.csf
	 * 
	 * @param ext
	 * @return unique item name
	 */
	public String generateNewItemName(String ext) {
		String extn = ext;
		// An empty extension is kept as is, for folders; "csf" becomes ".csf".
		if (extn.length() > 0 && !extn.startsWith(".")) {
			extn = "." + ext;
		}
		return generateNewItemName("Untitled", extn);
	}

	/**
	 * generates a new item name from the prefix plus the smallest free numeric
	 * suffix and the given extension
	 * 
	 * @param prefix
	 * @param ext
	 * @return unique item name
	 */
	public String generateNewItemName(String prefix, String ext) {
		String extn = ext;
		if (extn.length() > 0 && !extn.startsWith(".")) {
			extn = "." + ext;
		}
		return generateNewName(prefix, extn);
	}

	/**
	 * generates a unique new file or folder name in the project folder or a
	 * sub-folder
	 * 
	 * @param filename
	 *            prefix of the new name
	 * @param extension
	 *            empty in the case of folder, file extension including "."
	 * @return unique new name for a file with the same prefix and the smallest
	 *         numeric suffix so that the given new name does not exist yet
	 */
	private String generateNewName(String filename, String extension) {
		// The check ignores case and also skips names still restorable from deletion. With
		// Untitled1.csf and untitled2.csf present, the result is <dir>/Untitled3.csf. A full path
		// is returned.
		int counter = 1;
		String trimmedName = filename.trim();
		String newName = File.separator + trimmedName + counter + extension;
		while (FileSystemUtility.fileExistsIgnoreCase(m_File.getPath() + newName)
				|| RecoverableFileDeleteManager.canRestoreFile(m_File.getPath() + newName)) {
			counter++;
			newName = File.separator + trimmedName + counter + extension;
		}
		return m_File.getPath() + newName;
	}

	/**
	 * Ordering and set membership use only the file path, so a reference and its original with the
	 * same path count as the same item in a set.
	 */
	@Override
	public int compareTo(ProjectObject projectObject) {
		return m_File.compareTo(projectObject.m_File);
	}
}

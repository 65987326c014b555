package com.dalvefen.dataio.Project;

import com.dalvefen.dataio.InstalledFormats;
import com.scigress.SCIGRESSPreferences;
import com.scigress.Util;
import com.scigress.procedure.InterestingIOFiles;
import com.scigress.util.FileSystemUtility;
import com.scigress.util.RecoverableFileDeleteManager;
import com.scigress.util.ZipfileUtility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A project's m_File is its folder, or an .spa archive. The xml file sits inside that folder and
 * is named after it, e.g. folder /data/Foo holds /data/Foo/Foo.xml.
 */
public class Project extends ProjectObject {
	private static Logger m_log = LogManager.getLogger(Project.class);
	/** The prefix to use for new project names */
	public static final String DEFAULT_PROJECT_NAME_PREFIX = "Untitled_";

	private String m_Description;

	public static final String EXT = ".xml";

	public static final String ARC = ".spa";

	/** The list in which this project is (a member of) */
	private ProjectList m_ParentList;

	/** Constant date format for time stamps */
	public static final DateFormat FULLDATE = DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.LONG);

	
	/** The general information text of this project */
	private String m_Information = new String();
	

	/**
	 * Creates a new project with the file path and parent list specified
	 * 
	 * @param timestamp
	 *            The time stamp to assign to this project
	 * @param pathname
	 *            The path of this project
	 * @param parent
	 *            The parent list of this project
	 */
	protected Project(Date timestamp, String pathname, ProjectList parent) {
		// m_Items is a TreeSet, so items stay in their natural order and an item comparing equal
		// to one already present is not added again.
		super(pathname);
		// Sorted set of this project's items
		m_Items = new  TreeSet<ProjectObject>();
		m_ParentList = parent;
	}

	/**
	 * Creates a new project with the file path specified
	 * 
	 * @param pathname
	 *            The path of this project
	 * @param parent
	 *            The parent list of this project
	 */
	protected Project(String pathname, ProjectList parent) {
		super(pathname);
		// Sorted set of this project's items
		m_Items = new  TreeSet<ProjectObject>();
		m_ParentList = parent;
	}

	/**
	 * A reference gets no parent list here; m_ParentList stays null unless setProjectList is
	 * called.
	 */
	public Project(Project reference) {
		super(reference);
		m_isReference = true;
	}

	/**
	 * Creates a reference version of this item
	 * 
	 * @return The newly created reference
	 */
	protected ProjectObject makeReference() {
		return new Project(this);
	}

	/**
	 * Returns the path of the project file (stored added to the project folder)
	 * 
	 * @return The project path
	 */
	public String getProjectFile() {
		return getSPFPath();
	}

	/**
	 * Returns this project's root folder
	 * 
	 * @return The project folder
	 */
	public String getProjectRoot() {
		// This is the folder that contains the project folder, not the project folder itself.
		return m_File.getParentFile().getPath();
	}

	/**
	 * Sets this project's parent list
	 * 
	 * @param parent
	 *            The project's parent
	 */
	public void setProjectList(ProjectList parent) {
		m_ParentList = parent;
	}

	/**
	 * Returns the parent list of this project
	 * 
	 * @return The parent list
	 */
	public ProjectList getProjectList() {
		return m_ParentList;
	}

	/**
	 * Returns the text of the information tag for this project
	 * 
	 * @return The project's information text
	 * 
	 */
	public String getInformation() {
		return m_Information;
	}
	/**
	 * Sets the information text of this project
	 * 
	 * @param information
	 *            The new information
	 */
	public void setInformation(String information) {
		m_Information = information;
	}

	/**
	 * Returns whether the path specifies a valid SCIGRESS project
	 * 
	 * @param pathname
	 *            The path to verify
	 * @return True if the specified path is a SCIGRESS project
	 */
	public static boolean isValid(String pathname) {
		// The path is taken as the project folder, e.g. "/data/Foo" is valid when
		// "/data/Foo/Foo.xml" exists. A path ending in .spa counts without any existence check.
		File p = new File(pathname);
		String spfPathName = p.getPath() + File.separator + p.getName()
				+ EXT;
		return FileSystemUtility.fileExists(spfPathName)
				|| pathname.endsWith(ARC);

	}

	/**
	 * Returns whether this project is valid
	 * 
	 * @return True if this project is valid
	 */
	public boolean isProject() {
		return isValid();
	}

	/**
	 * Creates a new Project in the specified directory and parent list
	 * 
	 * @param pathname
	 *            The path of the new project
	 * @param parent
	 *            The parent list of this project
	 * @throws IOException
	 */
	public static Project createNew(String pathname, ProjectList parent)
			throws IOException {
		// The xml file is written at once, so the folder must already exist or the
		// FileOutputStream in save throws.
		Project p = new Project(new Date(), pathname, parent);
		p.save();
		return p;
	}

	/**
	 * Opens the project stored file specified
	 * 
	 * @param pathname
	 *            The path of the project to open
	 * @param parent
	 *            The parent list of this project
	 * @return The created project or null if the path is not a valid project
	 */
	public static Project open(String pathname, ProjectList parent) {
		if (Project.isValid(pathname)) {
			Project p = new Project(pathname, parent);
			p.readSPF();
			// Reset after loading so a freshly opened project starts unmodified.
			p.setModified(false);
			return p;
		} else {
			return null;
		}
	}

	/**
	 * Creates a new Project File from a directory with all subdirectories and
	 * files
	 * 
	 * @param pathname
	 *            The folder of the files to add to the project
	 * @param clear
	 *            Whether to lock the project instead of saving it
	 * @throws IOException
	 */
	public static Project createFromPath(String pathname, boolean clear)
			throws IOException {
		return createProjectFromPath(null, pathname, clear);
	}

	/**
	 * Sub routine for createFromPath
	 * 
	 * @param parent
	 *            The parent
	 * @param pathname
	 *            The path for this new project
	 * @param clear
	 *            Whether to lock the project instead of saving it
	 * @throws IOException
	 */
	private static Project createProjectFromPath(Project parent,
			String pathname, boolean clear) throws IOException {
		Project project = parent;
		if (project == null) {
			project = new Project(new Date(), pathname, null);
		} else {
			project = new Project(new Date(), pathname, null);
			parent.addItem(project);
		}
		File folder = new File(pathname);
		// folder.list() gives null when pathname is not a readable directory, and the loop then
		// throws NullPointerException.
		String[] list = folder.list();
		for (int i = 0; i < list.length; i++) {
			File file = new File(folder, list[i]);
			// Procedure folders are not expanded. They are added only if canProcessFile accepts
			// them.
			if (file.isDirectory() && !isSCIGRESSProcFolder(file)) {
				project.addItem(ProjectItemFactory.createItem(file.getPath(),
						true));
			} else if (canProcessFile(file)) {
				project.addItem(ProjectItemFactory.createItem(file.getPath(),
						false));
			}
		}
		// A locked project is never written, because save returns early when isLocked() holds.
		if (clear) {
			project.lock();
		} else {
			project.save();
		}
		return project;
	}

	/**
	 * Returns whether a folder is one of the SCIGRESS procedure folders
	 * (.io, .iso, .map or .phase)
	 * @param folder The folder to check
	 * @return True if it is one of the above
	 */
	public static boolean isSCIGRESSProcFolder(File folder) {
		// The whole path is matched case-sensitively, so "run.IO" does not match, and a plain file
		// with one of these suffixes also matches.
		return folder.getPath().endsWith(".io")
				|| folder.getPath().endsWith(".iso")
				|| folder.getPath().endsWith(".map")
				|| folder.getPath().endsWith(".phase");
	}

	/**
	 * Returns whether or not SCIGRESS can process this file
	 * 
	 * @param file
	 *            The file to check
	 * @return True if SCIGRESS can process the file
	 */
	public static boolean canProcessFile(File file) {
		String path = file.getPath();
		// A file is accepted if the edition's IO list, an installed reader or an Office extension
		// admits it. The extension checks are case-sensitive.
		boolean isInterestingIO = InterestingIOFiles.isInterestingIOFile(SCIGRESSPreferences.getEdition(), file.getName());
		return	isInterestingIO
				|| InstalledFormats.canRead(file.getPath()) 
				||path.endsWith(".doc")
				|| path.endsWith(".xls") || path.endsWith(".ppt");
		

	}

	/**
	 * Returns the items that are not valid input for SCIGRESS
	 * 
	 * @return The invalid input
	 */
	public ArrayList<ProjectObject> getInvalidItems() {
		ArrayList<ProjectObject> sb = new ArrayList<ProjectObject> ();
		Iterator<ProjectObject> it = m_Items.iterator();
		while (it.hasNext()) {
			ProjectObject object = it.next();
			// A sub-project contributes its own invalid items, never itself.
			if (object.isProject()) {
				ArrayList<ProjectObject> subs =
					((Project) object).getInvalidItems();
				if (subs != null) {
					sb.addAll(subs);
				}
			} else if (!object.isValid()) {
				sb.add(object);
			}
		}
		return sb;
	}

	/**
	 * Opens the project file specified
	 * 
	 * @return True if the file was successfully parsed
	 */
	protected boolean readSPF() {
		// For an archive, the xml is extracted to the temp folder, parsed and deleted. If the
		// archive has no such entry, false is returned.
		if (isArchived()) {
			try {
				File tmp = ZipfileUtility.getCompressedFileItem(m_File
						.getAbsolutePath(), getSPFName(), SCIGRESSPreferences
						.getCACheTmp());
				if (tmp == null) {
					return false;
				}
				ProjectFileProcessor processor = new ProjectFileProcessor();
				processor.parse(tmp.getPath(), this);
				tmp.delete();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			ProjectFileProcessor processor = new ProjectFileProcessor();
			// This branch always returns true, because parse logs its failures instead of
			// throwing.
			processor.parse(getSPFPath(), this);
			return true;
		}
	}

	/**
	 * location is the absolute folder path when strAgainst is null, otherwise ".". The reader
	 * passes this old location on when items are rebuilt. The user elements go inside created and
	 * modified, which is where the reader looks for them.
	 */
	private void writeHeader(Document doc, Node projectNode
			, String strAgainst) throws IOException {
		Element location = doc.createElement("location");
		location.setTextContent(strAgainst == null
				? m_File.getPath() : ".");
		projectNode.appendChild(location);

		Element created = doc.createElement("created");
		created.setAttribute("date", FULLDATE.format(m_CreationDate));
		projectNode.appendChild(created);

		Element creator = doc.createElement("user");
		creator.setTextContent(m_Creator);
		created.appendChild(creator);

		Element modified = doc.createElement("modified");
		modified.setAttribute("date", FULLDATE.format(m_ModifiedDate));
		projectNode.appendChild(modified);

		Element modifier = doc.createElement("user");
		modifier.setTextContent(m_Modifier);
		modified.appendChild(modifier);
	}

	private void writeItems(Document doc, Node projectNode
			, String strAgainst) throws IOException {
		// With no items, the items element is omitted. The reader then adds nothing.
		if (m_Items != null && m_Items.size() > 0) {
			Element items = doc.createElement("items");
			
			projectNode.appendChild(items);
			Iterator<ProjectObject> it = m_Items.iterator();
			
			while (it.hasNext()) {
				ProjectObject item = it.next();
				// A sub-project is recorded only by name and location. Its contents live in its
				// own xml file.
				if (!item.isProject()) {
					item.write(doc, items, strAgainst);
				} else {
					Element subProject = doc.createElement("project");
					subProject.setAttribute("name", item.getName());
					items.appendChild(subProject);
					Element location = doc.createElement("location");
					location.setTextContent(strAgainst == null
							? m_File.getPath() : ".");
					subProject.appendChild(location);
				}
			}
		}
	}

	/**
	 * Writes the XML document to the output stream
	 * 
	 * @param os
	 *            The output stream to which to write the XML file
	 * @param strAgainst
	 *            If null, the locations written are absolute
	 * @throws IOException
	 */
	protected void write(FileOutputStream os, String strAgainst)
			throws IOException {
		// Use a Transformer for output
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element projectElement = doc.createElement("project");
			projectElement.setAttribute("name", getName());
			doc.appendChild(projectElement);
			writeHeader(doc,projectElement,strAgainst);
			writeItems(doc, projectElement,strAgainst);

			// Only a null text omits the element. An empty string is still written.
			if (m_Information != null) {
				Element informationElement = doc.createElement("information");
				informationElement.setTextContent(m_Information);
				projectElement.appendChild(informationElement);
			}
			// Have everything written but it doesn't look pretty
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			// The indent amount is set under both vendor keys, so whichever transformer
			// implementation is loaded picks one up.
			trans.setOutputProperty(
					"{http://xml.apache.org/xalan}indent-amount", "4");
			trans
					.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
							"4");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			
			StreamResult result = new StreamResult(os);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);

		} catch (TransformerException te) {
			// Transformer and parser setup errors surface as IOException, so callers handle one
			// checked type.
			throw new IOException(te);
		} catch (ParserConfigurationException pce) {
			throw new IOException(pce);
		}
	}

	/**
	 * Saves this project
	 * 
	 * @throws IOException
	 */
	public void save() throws IOException {
		save(null);
	}

	

	/**
	 * Saves this project
	 * 
	 * @param againstPath
	 *            If null, the paths in the project are absolute otherwise they
	 *            are relative to the project path
	 * @throws IOException
	 * 
	 */
	public void save(String againstPath) throws IOException {
		// A locked project is left as it is, with the modified flag unchanged.
		if (isLocked()) {
			m_log.warn("Trying to save a locked project!");
			return;
		}
		// For an archived project only super.save runs. No xml is written, since the archive holds
		// it.
		super.save(againstPath);
		if(!isArchived()) {
			File file = new File(m_File + File.separator + getName()
					+ EXT);
			m_log.debug("Saving project: " + getName());
			FileOutputStream os = new FileOutputStream(file);
			write(os, againstPath);
			os.close();
		}
		// Cleared only after the xml is written. An exception above leaves the flag set.
		m_Modified = false;
	}

	/**
	 * Renames the project file and folder
	 * 
	 * @param newName
	 *            The new name
	 * @return The mapping between old and new names for any files moved
	 */
	public Map<File, File> rename(String newName) {
		return renameProject(newName);
	}

	/**
	 * Renames this project to the name specified
	 * 
	 * @param newName
	 *            The new name
	 * 
	 * @return The mapping between old and new names for any files moved, or
	 *         null if the rename failed.
	 * 
	 */
	public Map<File, File> renameProject(String newName) {
		// null is returned both when the name is unchanged and when an IOException occurs. The
		// first save makes the xml on disk current before the folder moves.
		Map<File, File> changedPaths = null;
		try {
			save();
			File newFolder = new File(m_File.getParent(), newName);
			File oldFolder = new File(m_File.getAbsolutePath());
			// If the name hasn't changed, there is no need to do anything
			if (newFolder.equals(m_File)) {
				return changedPaths;
			}
			// Store the old project file name because renaming the folder
			// may also rename the project file
			String oldProjectFile = m_File.getName() + EXT;
			// If the folder rename fails, nothing on disk changes and null is returned.
			boolean ok = m_File.renameTo(newFolder);
			if (ok) {
				// Finish creating result map
				changedPaths = new HashMap<File, File>();
				// Key is the old folder, value the new one. The map is also handed to
				// updateFileReferences along with the items.
				changedPaths.put(m_File, newFolder);
				// Update the top level data for this project
				m_File = new File(newFolder.getAbsolutePath());

				File oProjectFile = new File(newFolder,
						oldProjectFile);
				File nProjectFile = new File(newFolder,
						newName + EXT);

				ok &= oProjectFile.renameTo(nProjectFile);
				// Update the child project items with the new reference paths
				updateFileReferences(oldFolder, newFolder, m_Items,
								changedPaths);
				// Saved again so the xml in the new folder holds the moved item paths.
				save();
				setModified(false);
				if (m_ParentList != null) {
					assert (false) : "Project lists are dead";
					// Update the list containing this project
					// with the new project path
					m_ParentList.removeProject(oldFolder.getName());
					m_ParentList.addProject(this);
				}
			}
			return changedPaths;
		} catch (IOException e) {
			m_log.error("Cannot rename project", e);
			return null;
		}
	}

	/**
	 * Creates and returns a new project within this project. If the new project
	 * cannot be created, the project location will not exist and null will be
	 * returned.
	 * 
	 * @return Project
	 */
	public Project createNewProject() {
		// Candidate names run Untitled_1, Untitled_2 and so on. A name is skipped if it exists
		// under any letter case or could still be restored from the recoverable delete store. E.g.
		// with Untitled_1 and untitled_2 present, Untitled_3 is chosen.
		int c = 1;
		String name = File.separator + DEFAULT_PROJECT_NAME_PREFIX + c;
		// Attempt to create a new folder
		// If it exists then append higher numbers
		// until the name is unique or a file exists of the same name
		// but can be restored - e.g. moved into the trash
		while (FileSystemUtility.fileExistsIgnoreCase(m_File
				.getPath()
				+ name)
				|| RecoverableFileDeleteManager.canRestoreFile(m_File
						.getPath()
						+ name)) {
			c++;
			name = File.separator + DEFAULT_PROJECT_NAME_PREFIX + c;
		}

		String newName = m_File.getPath()
				+ name;
		boolean ok = FileSystemUtility.makeFolder(newName);
		if (ok) {
			Project p = null;
			try {
				// The sub-project has no parent list. This project is saved so its xml records the
				// new item.
				p = createNew(newName, null);
				addItem(p);
				save();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return p;
		} else {
			return null;
		}
	}

	/**
	 * Returns the archived items in this project or null if the project is not
	 * compressed
	 * 
	 * @return The archived items
	 */
	public ArchiveItemList getArchiveItems() {
		if (!isArchived()) {
			return null;
		}
		ArchiveItemList items = new ArchiveItemList();
		try {
			// Extracting the xml checks that the archive is a project; null means it is not. Each
			// entry is listed as type "File" with the current time, not the entry's own date.
			File tmp = ZipfileUtility.getCompressedFileItem(m_File
					.getPath(), getSPFName(), getPath());
			if (tmp == null) {
				return null;
			}
			String[] list = ZipfileUtility.getCompressedFileItems(m_File
					.getPath(), false);
			for (int i = 0; i < list.length; i++) {
				items
						.add(new ArchiveItem(
								new File(list[i]).getName(),
								"File", new Date()));
			}
			tmp.delete();
			return items;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Archives the contents of the project (the folder whose name must match the
	 * project's name)
	 * 
	 * @param compressFile
	 *            destination archive
	 * @throws IOException
	 * 
	 */
	public void archive(File compressFile) throws IOException {
		// save with path converted to relative
		String strAgainst = getFile().getAbsolutePath();
		// A non-null against path makes save write "." as the location, so the archived xml does
		// not depend on where the folder lives. The trailing separator makes the prefix end on a
		// folder boundary.
		if (!strAgainst.endsWith(File.separator))
			strAgainst += File.separator;
		save(strAgainst);
		ZipfileUtility.compressFilesInFolder(m_File
				.getPath(), compressFile.getAbsolutePath(),
				false);
	}

	/**
	 * Restores this project from the archive file
	 * 
	 * @param targetFolder
	 *            The destination
	 * @throws IOException
	 */
	public void restore(File targetFolder) throws IOException {
		// The .spa file is copied into targetFolder, the copy is unpacked there and then deleted.
		FileUtils.copyFileToDirectory(getFile(), targetFolder);
		// Decompress SPA file into the same folder
		File tmp = new File(targetFolder, getName());
		// Decompress the SPA file
		ZipfileUtility.decompressFile(tmp);
		// Delete the SPA file
		tmp.delete();
		// The xml file must be named for the folder it is in
		File[] files = targetFolder.listFiles(new FileFilter() {
			// Any xml file found qualifies, whatever its name.
			public boolean accept(File pathname) {
				return pathname.isFile()
						&& pathname.getName().endsWith(EXT);
			}
		});
		// If the folder-named xml is missing, one of the found files takes that name. listFiles
		// order is unspecified, so with several xml files the pick is arbitrary.
		if (files != null && files.length > 0) {
			String projectName = targetFolder.getName();
			File nameFile = new File(targetFolder,
					projectName + EXT);
			if (!nameFile.exists()) {
				files[0].renameTo(nameFile);
			}
		}
	}

	

	/**
	 * Copies (changes the underlying files for) reference item locations into
	 * the project folder. Any name conflicts are resolved before copying the
	 * item, and each copied reference is replaced by an item for the copy.
	 */
	private void copyReferenceItems() {
		// Use internal collection, m_Items to avoid creating new reference
		// children
		ArrayList<ProjectObject> tmpItems = new ArrayList<ProjectObject> (m_Items);
		// The loop walks a copy because m_Items is changed inside it. Iterating m_Items itself
		// would throw ConcurrentModificationException.
		Iterator<ProjectObject> it = tmpItems.iterator();
		while (it.hasNext()) {
			ProjectObject po = it.next();
			if (po.isReference()) {
				// Generate destination path
				String src = po.getPath();
				String dest = m_File.getPath()
						+ File.separator + po.getName();
				// Resolve name conflicts
				if (FileSystemUtility.fileExists(dest)) {
					// On a clash, "_" is appended to the base name before a new name is generated,
					// e.g. data.csv starts from "data_".
					String[] s = FileSystemUtility.splitPath(new File(dest));
					// Use filename as base of new name
					s[FileSystemUtility.FILENAME] += "_";
					// Generate new name
					dest = m_File.getPath()
							+ File.separator
							+ generateNewItemName(
									s[FileSystemUtility.FILENAME],
									s[FileSystemUtility.EXTENSION]);
				}
				// Perform the copy
				try {
					FileSystemUtility.copyFile(src, dest);
					// Replace the reference
					m_Items.remove(po);
					m_Items.add(new ProjectObject(dest));
				} catch (IOException e) {
					// If a copy fails, the reference stays in the project and the loop goes on.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Compresses this project to an archive named [project name].spa inside
	 * the project folder. Any type of file can be placed in the spa archive
	 * and the xml project file is included and is named the same as the
	 * folder but with .xml appended.
	 * 
	 * @return The archive file
	 * @throws IOException
	 */
	public File compress() throws IOException {
		// The order is save, then copy references into the folder, then zip the folder. This way
		// the archive holds real files and a current xml. The archive itself is written inside the
		// folder.
		String spaPath = getCompressPath();
		save();
		copyReferenceItems();
		ZipfileUtility.compressFolder(m_File
				.getPath(), spaPath,false, false);
		return new File(spaPath);
	}

	/**
	 * Not supported; always returns null
	 * 
	 * @param destination
	 *            The path in which to save the resulting archive
	 * @return null
	 * @throws IOException
	 */
	public File compress(String destination) throws IOException {
		return null;
	}

	/**
	 * Restores/decompresses a project stored in an archive file (spa) into a
	 * new path.
	 * 
	 * @param archive
	 *            The spa file to restore
	 * @param destination
	 *            The new path/name where the archive is to decompressed into
	 * @return the newly created project
	 * @throws IOException
	 */
	public static Project restoreTo(String archive, String destination)
			throws IOException {
		// The archived xml only locates the folder. The project is rebuilt from the unpacked files
		// that canProcessFile accepts.
		File xmlFile = ZipfileUtility.decompressFileToFolder	(archive,
				destination, EXT);
		if (xmlFile == null) {
			throw new IOException(
					"This is not a valid archive - missing xml project file.");
		}
		return createFromPath(xmlFile.getParent(), false);
	}

	/**
	 * Returns whether this project refers to an archive
	 * 
	 * @return true if the project file name ends with the spa extension
	 */
	public boolean isArchived() {
		// Archive status rests on the name suffix alone.
		return m_File.getName().endsWith(ARC);
	}

	/**
	 * Creates the path for a project archive file inside the project folder
	 * 
	 * @return The archive project file
	 */
	private String getCompressPath() {
		// E.g. folder /data/Foo gives /data/Foo/Foo.spa.
		return m_File.getPath() + File.separator
				+ m_File.getName() + ARC;
	}

	/**
	 * Returns the path to this project's xml file
	 * 
	 * @return The project xml
	 */
	private String getSPFPath() {
		return getPath() + File.separator
				+ m_File.getName() + EXT;
	}

	/**
	 * Constructs the name of the xml project file for this project.
	 * 
	 * If necessary, the returned name is modified from this project's name so
	 * that it specifies this project's xml file, e.g. the returned name is
	 * archive.xml from archive.spa.
	 * 
	 * @return The name of the xml project file
	 */
	private String getSPFName() {
		if (isArchived()) {
			// Every ".spa" in the name is replaced, e.g. "a.spa.spa" becomes "a.xml.xml".
			return m_File.getName().replace(ARC, EXT);
		} else {
			return m_File.getName() + EXT;
		}
	}

	/**
	 * Builds a list of subproject objects for this project.
	 * 
	 * @param recursive
	 *            Whether to include projects from this project's sub projects
	 * 
	 * @return The list of subprojects
	 */
	public SortedSet<ProjectObject> getSubProjects(boolean recursive) {
		SortedSet<ProjectObject> items = null;
		SortedSet<ProjectObject> projects = 
			new TreeSet<ProjectObject> ();
		// With recursive true, nested sub-projects come from getAllItems as well.
		if (recursive) {
			items = getAllItems();
		} else {
			items = getItems();
		}
		if (items != null) {
			Iterator<ProjectObject> it = items.iterator();
			while (it.hasNext()) {
				ProjectObject op = it.next();
				if (op.isProject()) {
					projects.add(op);
				}
			}
		}
		
		return projects;
	}

	
	

	/**
	 * Sets the description text of this project
	 * 
	 * @param description
	 *            The text of the description
	 */
	public void setDescription(String description) {
		m_Description = description;
	}

	/**
	 * Returns the text from this project's description
	 * 
	 * @return The description
	 */
	public String getDescription() {
		return m_Description;
	}

	/**
	 * Removes files from or in the project folder that are not currently
	 * located in the project tree.
	 */
	public void cleanup() {
		// Deletion runs in two passes: files first, then folders. The set below keeps every item
		// and each of its parent folders up to the project folder, so folders holding items
		// survive.
		try {
			// Ensure everything is in place and saved such that
			// all files are located in the project tree
			save();
			// Collect a list of everything
			SortedSet<ProjectObject> allItems = getAllItems();
			// Collect a list of current file locations for project items
			HashSet<File> allProjectFiles = new HashSet<File>();
			Iterator<ProjectObject> it = allItems.iterator();
			ProjectObject po;
			while (it.hasNext()) {
				po = it.next();

				allProjectFiles.add(po.getFile());
				// Ensure that we also do not delete folders that are in the
				// project folder
				// that we find below
				File parent = po.getFile().getParentFile();
				// This walks up from the item until the path is no longer inside m_File.
				while (Util.isChild(m_File, parent)) {
					allProjectFiles.add(parent);
					parent = parent.getParentFile();
				}
			}
			// Collect a list of all folders and files in the project folder
			ArrayList<String> allPaths = FileSystemUtility
					.getFilesAndFolders(m_File.getPath());
			Iterator<String> pathIt = allPaths.iterator();
			// Delete all that are not in the project tree
			while (pathIt.hasNext()) {
				String path = pathIt.next();
				File file = new File(path);
				// Any file ending in EXT is kept, including sub-project xml files, even when it is
				// not in the tree.
				if (file.isFile()) {
					// Perform file search using hash tables
					if (!allProjectFiles.contains(file)) {
						// Found a file that is not in the project tree
						if (!path.endsWith(EXT)) {
							// Delete the file as long
							// as it isn't this project's xml file
							file.delete();
						}
					}
				}
			}
			// Delete the items in all the folders in the project folder
			// that are not in the project subfolders
			pathIt = allPaths.iterator();
			while (pathIt.hasNext()) {
				String path = pathIt.next();
				File file = new File(path);
				// If we find a folder in the directory that is also
				// a folder that contains a project item,
				// we do not delete the folder
				if (file.isDirectory()) {
					// A folder outside the set is removed along with everything in it, including
					// files the first pass kept.
					if (!allProjectFiles.contains(file)) {
						// Found a folder that is not a part of the project tree
						// so remove it and all of its children
						FileSystemUtility.deleteFolder(file);
					}
				}
			}
			// Save everything
			save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

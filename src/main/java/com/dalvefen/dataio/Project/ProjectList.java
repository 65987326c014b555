package com.dalvefen.dataio.Project;

import com.scigress.util.FileSystemUtility;
import com.scigress.util.RecoverableFileDeleteManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Projects found as entries of one root folder. Lookups by name are exact and case-sensitive, and
 * the first match wins.
 */
public class ProjectList
{
	private File m_projectsRootPath = null;							// Root folder holding the projects
	private ArrayList<Project> m_projects = new ArrayList<Project>();	// Projects loaded from the root folder
	
	/**
	 * Load the projects and return the project collection.
     * @param projectPath Root folder of the projects
	 */	
	public static ProjectList loadProjects(String projectPath)
	{
		ProjectList collection = new ProjectList(projectPath);
		return collection;
	}

    /**
     * Constructor
     *
     * @param projectRootPath Root folder of the projects
     */	
	private ProjectList(String projectRootPath)
	{
		m_projectsRootPath = new File(projectRootPath);
		
		// The folder is scanned at construction, so a new list already holds every project that
		// opens.
		refresh();
	}
	
	/**
	 * Return the root path for these projects
	 */	
	public File getRootPath()
	{
		return m_projectsRootPath;
	}
	
	/**
	 * Open any project in the root folder that is not yet in the collection
	 */	
	public void refresh()
	{
		// list() returns null when the root is missing or is not a directory. The collection is
		// then left as it was.
		String[] projects = m_projectsRootPath.list();
		if (projects != null)
		{
			for (int p = 0; p < projects.length; p++)
			{
				File projectPath = new File(m_projectsRootPath.getPath() + File.separator + projects[p]);		// Get the path

				// Entries already represented are skipped, so refresh can run repeatedly without
				// duplicates. Entries that Project.open rejects (null) are ignored.
				Project project = get(projectPath);
				if (project == null)
				{
					project = Project.open(projectPath.getPath(), this);
					if (project != null)
					{
						m_projects.add(project);
					}
				}
			}
		}
	}
	
	private String getNewProjectName()
	{
		int counter = 1;
		String newName = "Untitled_" + counter;
		// Picks the first Untitled_N that is free both on disk (ignoring case) and among
		// restorable deleted files, so a new project cannot clash with one that may come back. If
		// Untitled_1 and Untitled_2 are taken, this gives Untitled_3.
		while (FileSystemUtility.fileExistsIgnoreCase(m_projectsRootPath.getPath() + File.separator + newName) || 
				RecoverableFileDeleteManager.canRestoreFile(m_projectsRootPath.getPath() + File.separator + newName))
		{
			counter++;
			newName = "Untitled_" + counter;
		}
		
		return newName;
	}
	
	/**
	 * Create a new Project and return it. 
	 */	
	public Project createNewProject()
	{
		return createProject(getNewProjectName());
	}
	
	/**
	 * Create a new Project with the given name and return it. 
	 */	
	public Project createProject(String name)
	{
		String path = m_projectsRootPath.getPath() + File.separator + name;
		// If the folder cannot be made, nothing is registered and null is returned.
		if (com.scigress.util.FileSystemUtility.makeFolder(path))
		{
			Project project = null;
			try {
				project = Project.createNew(path, this);

				m_projects.add(project);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return project;
		}
		
		return null;
	}
	
	/**
	 * Create a new Project based on an existing project location. 
	 */
	public Project createProjectFromPath(String projectPath)
	{
		try {
			Project project = null;
			File tmpFolder = null;
			// An .spa archive is unpacked into a temporary folder and renamed to the archive's
			// file name. It then takes the same copy path as a plain folder.
			if (projectPath.endsWith(".spa"))
			{
				tmpFolder = FileSystemUtility.makeTmpFolder();
				project = Project.restoreTo(projectPath, tmpFolder.getPath());
				if (project == null)
					return null;

				String[] parts = FileSystemUtility.splitPath(new File(projectPath));

				project.rename(parts[FileSystemUtility.FILENAME]);
				
				projectPath = project.getPath();
			}
			else if (Project.isValid(projectPath))
				return Project.open(projectPath, this);
			
			// The source is compressed and restored under the root, so the list gets its own copy
			// and the source is left alone. The archive and the temporary folder are removed
			// before the null check, so they go either way.
			project = Project.createFromPath(projectPath, false);
			File compressed = project.compress();
			Project restoredProject = Project.restoreTo(compressed.getPath(), m_projectsRootPath.getPath());

			compressed.delete();
			if (tmpFolder != null)
				FileSystemUtility.deleteFolder(tmpFolder);
			
			if (restoredProject == null)
				return null;
			
			m_projects.add(restoredProject);
			restoredProject.setProjectList(this);
			
			return restoredProject;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Add the project to the collection. 
	 */	
	public boolean addProject(Project theProject)
	{
		// The only add path that keeps names unique.
		if (theProject != null && !this.contains(theProject.getName()) )
		{
			m_projects.add(theProject);
			return true;
		}
		
		return false;
	}

	/**
	 * Delete the project from the collection.
	 */	
	public boolean deleteProject(String name)
	{
		Project theProject = get(name);
		if (theProject != null)
		{
			// Only drops the entry from the list. Nothing on disk is touched here.
			m_projects.remove(theProject);
			return true;
		}
		
		return false;
	}

	/**
	 * Remove the project from the collection. Do not delete any underlying content. Removes the reference.
	 */	
	public boolean removeProject(String name)
	{
		Project theProject = get(name);
		if (theProject != null)
		{
			m_projects.remove(theProject);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Change the name of the project. 
	 */	
	public boolean renameProject(String project, String newName)
	{
		Project theProject = get(project);
		if (theProject != null)
		{
			theProject.rename(newName);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Return the project at the specific index. 
	 */	
	public Project get(int index)
	{
		return m_projects.get(index);
	}
	
	/**
	 * Return the project with the specific name. 
	 */	
	public Project get(String projectName)
	{
		for (int i = 0; i < m_projects.size(); i++)
		{
			Project project = get(i);
			
			String thisName = project.getName();
			if (thisName.compareTo(projectName) == 0)
				return project;
		}
		
		return null;
	}
	
	/**
	 * Find the project with the specific path. The path can a location on the filesystem. 
	 * In case of a virtual path, the path will exist in the Project represented by "base".
	 */	
	public Project get(File path)
	{
		String testPath = path.getPath();
		
		for (int i = 0; i < m_projects.size(); i++)
		{
			Project project = get(i);

			// Check to see if it's the base, then use the project
			String projectPath = project.getPath();
			// Exact string match. The same folder spelled differently is not found here.
			if (projectPath.compareTo(testPath) == 0)
				return project;
			
			// See if the item resides within the four corners of the project (aka virtual address)
			ProjectObject object = project.getItem(testPath);
			if (object != null)
			{
				// A nested project found inside another one is returned in preference to its
				// parent.
				if (object.isProject())
					return (Project)object;		// Found the virtual path
				
				return project;					// Found the base project for the path
			}
		}
		
		return null;
	}
	
	/**
	 * Return the size of the project collection. 
	 */	
	public int size()
	{
		return m_projects.size();
	}

	/**
	 * Return the elements to parse the list. 
	 */	
	public Iterator<Project> iterator()
	{
		return m_projects.iterator();
	}
	
	/**
	 * Return if the project exists in the collection. 
	 */	
	public boolean contains(Project project)
	{
		return m_projects.contains(project);
	}

	/**
	 * Return if the name exists in the collection. 
	 */	
	public boolean contains(String projectName)
	{
		return get(projectName) != null;
	}

	/**
	 * Deleting the entire collection is not supported; always returns false.
	 */	
	public boolean deleteAll()
	{
		return false;
	}
	
	/**
	 * Force any open projects/items to save to the underlying persistent storage.
	 */
	public void closeAllProjects() throws IOException
	{
		// Each project is saved in turn. The first IOException stops the loop, so later projects
		// stay unsaved.
		for (int i = 0; i < m_projects.size(); i++) 
		{
			Project project = get(i);
			project.save();
		}
	}
	
	// Save all modifications to the underlying persistent storage
	public void forceSave() throws IOException
	{
		for (int i = 0; i < m_projects.size(); i++)
		{
			Project project = get(i);
			project.save();
		}
	}
}

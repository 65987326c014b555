/*
 * Keeps a process-wide registry of project lists, one per root folder, and persists their root
 * paths in user preferences under scigress/projects. The first getInstance call builds the
 * singleton and reloads, through loadProjects, every stored root that still exists. Later lookups,
 * saves and item searches walk the registered lists in the order they were added. Adding a root
 * writes nothing to preferences. Removing one rewrites them through saveProjectCollections, which
 * stores the current list as projectpath_1, projectpath_2 and so on.
 */
package com.dalvefen.dataio.Project;

import com.scigress.util.FileSystemUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectManager
{
	static private Logger m_log = LogManager.getLogger(ProjectManager.class);
	static private ArrayList<ProjectList> m_projects = new ArrayList<ProjectList>();
	private static ProjectManager m_ProjectManager = null;
	private static String PATH = "path";
	
	private static Preferences getProjectsPrefs()
	{
		return Preferences.userRoot().node("scigress").node("projects");
	}
	
	//Get or create the singleton instance for the project manager.
	public static ProjectManager getInstance()
	{
		// The instance is stored before the loading loop because loadProjects calls getInstance
		// again; with the field already set, that call returns at once instead of re-entering this
		// block.
		if (m_ProjectManager == null)	// Only happens on first use
		{
			m_ProjectManager = new ProjectManager();

			try
			{
				Preferences prefs = getProjectsPrefs();
				String projectRoots[] = prefs.childrenNames();

				for (int i = 0; i < projectRoots.length; i++)
				{
					Preferences projectRoot = prefs.node(projectRoots[i]);
					
					if (projectRoot != null)
					{
						// Roots whose stored folder no longer exists are skipped, and they drop
						// out of preferences at the next saveProjectCollections.
						File path = new File(projectRoot.get(PATH, ""));
						if (path.exists())
						{
							loadProjects(path.getPath());
						}
					}
				}
			}
			catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
		
		return m_ProjectManager;
	}
	
    private ProjectManager()
	{
		// Becomes the singleton only when none is set; otherwise it only logs.
		if (m_ProjectManager != null)
			m_log.debug("Attempting to re-instantiante ProjectManager");
		else
			m_ProjectManager = this;
	}

	private ProjectList getProjectList(String path)
	{
		for (int i = 0; i < m_projects.size(); i++)
		{
			ProjectList projectRoot = m_projects.get(i);
			
			// Plain case-sensitive text match against the File form of the root, so the path must
			// be given in that same form to be found.
			if (projectRoot.getRootPath().getPath().compareTo(path) == 0)
				return projectRoot;
		}
		
		return null;
	}
	
	private void add(ProjectList projectsRoot)
	{
		// Does not touch preferences; call saveProjectCollections to persist a new root.
		m_projects.add(projectsRoot);
	}
	
	private void remove(ProjectList projectsRoot)
	{
		m_projects.remove(projectsRoot);
		saveProjectCollections();		// Synchronize preferences
	}
	
	private void remove(String projectsRoot)
	{
		// Removes the first root with that exact path, then rewrites preferences even when nothing
		// matched.
		for (int i = 0; i < m_projects.size(); i++)
		{
			if (m_projects.get(i).getRootPath().getPath().compareTo(projectsRoot) == 0)
			{
				m_projects.remove(i);
				break;
			}
		}
		
		saveProjectCollections();		// Synchronize preferences
	}
	
	private ArrayList<ProjectList> getProjects()
	{
		return m_projects;
	}
	
	public static ProjectList loadProjects(String path)
	{
		ProjectList projectsRoot = null;
		// Returns null for a missing folder; an already registered root is reused rather than
		// loaded twice.
		if (FileSystemUtility.pathExists(path))
		{
			projectsRoot = getInstance().getProjectList(path);
			if (projectsRoot == null)
			{
				projectsRoot = ProjectList.loadProjects(path);
				getInstance().add(projectsRoot);
			}
		}
		
		return projectsRoot;
	}
	
	public static void removePath(String path)
	{
		getInstance().remove(path);
	}
	
	public static ProjectList getProjects(String path)
	{
		// Same as loadProjects, so asking for an unregistered existing folder registers it.
		return loadProjects(path);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Find the project containing the path. Return null if there is no match
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static Project findProject(File path)
	{
		ArrayList<ProjectList> rootFolders = getInstance().getProjects();

		for (int p = 0; p < rootFolders.size(); p++)
		{
			ProjectList projectsRoot = rootFolders.get(p);
			
			// ProjectList.get matches a project folder itself or any item path inside a project.
			Project project = projectsRoot.get(path);
			if (project != null)
			{
				return project;
			}
		}
		
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Return the first Item referenced by the path in any loaded project, or null if there is none
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static ProjectObject findProjectItem(String path)
	{
		for (int i = 0; i < getInstance().getProjects().size(); i++)
		{
			ProjectList projectRoot = getInstance().getProjects().get(i);

			for (int p = 0; p < projectRoot.size(); p++) {
				Project project = projectRoot.get(p);
				
				// The first match across all roots and projects, in registration order, wins.
				ProjectObject item = project.getItem(path);
				if (item != null)
				{
					return item;
				}
			}
		}
		
		return null;
	}
	
	public static void deleteProjects(String path)
	{
		ProjectList projectsRoot = getInstance().getProjectList(path);
		if (projectsRoot != null)
		{
			// The root is then dropped from the registry and preferences whatever deleteAll
			// returns.
			projectsRoot.deleteAll();
			getInstance().remove(projectsRoot);
		}
	}
	
	public static void closeAllProjects() throws IOException
	{
		for (int i = 0; i < getInstance().getProjects().size(); i++)
		{
			ProjectList projectRoot = getInstance().getProjects().get(i);
			// An IOException from one root stops the loop, leaving later roots unsaved.
			projectRoot.closeAllProjects();
		}
	}
	
	public static void forceSave() throws IOException
	{
		for (int i = 0; i < getInstance().getProjects().size(); i++)
		{
			ProjectList projectRoot = getInstance().getProjects().get(i);
			projectRoot.forceSave();
		}
	}
	
	public static ArrayList<ProjectList> getProjectCollections()
	{
		// Returns the live registry list, not a copy, so changes made by callers alter it
		// directly.
		return getInstance().getProjects();
	}
	
	public static void saveProjectCollections()
	{
		try
		{
			Preferences projectRoots = getProjectsPrefs();

			{
				String paths[] = projectRoots.childrenNames();

				for (int i = 0; i < paths.length; i++)
				{
					Preferences projectRoot = projectRoots.node(paths[i]);
					// All old nodes are cleared first so stale numbered entries do not survive;
					// going from three roots to two leaves only projectpath_1 and projectpath_2.
					projectRoot.removeNode();
				}
			}

			for (int i = 0; i < getInstance().getProjects().size(); i++)
			{
				ProjectList projectRoot = getInstance().getProjects().get(i);
				Preferences pref = projectRoots.node("projectpath_" + (i + 1));
				pref.put(PATH, projectRoot.getRootPath().getPath());
			}
		}
		catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same search as findProjectItem: the first item found for itemPath across all registered
	 * roots.
	 */
	public static ProjectObject getProjectItem(String itemPath)
	{
		for (int i = 0; i < getInstance().getProjects().size(); i++)
		{
			ProjectList projectRoot = getInstance().getProjects().get(i);

			for (int p = 0; p < projectRoot.size(); p++)
			{
				Project project = projectRoot.get(p);
				
				ProjectObject item = project.getItem(itemPath);
				if (item != null)
				{
					return item;
				}
			}
		}
		
		return null;
	}

}

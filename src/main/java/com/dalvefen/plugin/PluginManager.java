/*
 * Discovers plugins in the subfolders of a base Plugins directory, loads their classes through one
 * shared class loader and files them as compute engines and menu extensions. loadLocalPlugins
 * fills the computeEngines map (licensed or not) and the menuExtensions set (licensed only), which
 * the query and menu methods then read. Engine lookups by name hide unlicensed engines, while
 * getEnginesInfo can include them and caps parallelism by core and license counts. The first
 * instance constructed is kept for getInstance.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IApplication;
import com.dalvefen.iplugin.IComputeEngine;
import com.dalvefen.iplugin.IMenuExtension;
import com.dalvefen.iplugin.IPlugin;
import com.scigress.install.DemoModeRestrictions;
import com.scigress.install.KnownEngines;
import com.scigress.install.License;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;

public class PluginManager
{
	static private Logger					m_log				= LogManager.getLogger(PluginManager.class);

	/**
	 * Keyed by the engine's own name; a later plugin with the same engine name replaces the
	 * earlier entry.
	 */
	protected HashMap<String,ComputeEngineClass> computeEngines = new HashMap<String, ComputeEngineClass>();
	/**
	 * Holds only licensed extensions whose setup returned true.
	 */
	protected HashSet<IMenuExtension>	menuExtensions	= new HashSet<IMenuExtension>();
	private static PluginManager		m_PluginManager;
	private boolean						client;
	/**
	 * One loader for the jars of all plugin folders, with this class's loader as parent, so plugin
	 * classes can see each other's and the host's classes.
	 */
	private URLClassLoader				pluginClassLoader;

	/**
	 * Only the first construction becomes the instance; a later one prints a warning and returns
	 * with its fields at their defaults. Non-client instances create a tmp folder relative to the
	 * working directory.
	 */
	public PluginManager(boolean client){
		if(m_PluginManager!=null){
			System.err.println("Attempting to re-instantiante PluginManager");
			return;
		}
		File tmpDir = new File("tmp");
		if(!client && !tmpDir.exists()){
			tmpDir.mkdir();//client doesn't need
		}
		this.client=client;
		m_PluginManager=this;
	}

	/**
	 * Null until the first PluginManager is constructed.
	 */
	public static PluginManager getInstance(){
		return m_PluginManager;
	}

	/**
	 * Loads Plugins from plugins directory
	 */
	public List<String> loadLocalPlugins(IApplication application, File base, PluginLoaderListener listener) {
		// Returned messages cover a missing Plugins folder and plugins that failed to instantiate
		// or set up; other failures are only logged.
		File pluginsFolder = new File(base, "Plugins");
		File[] pluginFolders = pluginsFolder.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		List<String> messages = new ArrayList<>();
		List<URL> jarURLs = new ArrayList<>();//collect jar urls and plugin data first, the plugins are created later using pluginClassLoader
		List<PluginData> pluginData = new ArrayList<>();
		// listFiles yields null when Plugins is missing or unreadable, so that and an empty folder
		// both give the reinstall message.
		if(pluginFolders==null || pluginFolders.length==0){//if plugins directory is empty
			messages.add("Plugins were not found.\nPlease re-install the application.");
		} else {
			// The plugins.home system property, when set, replaces base as the root searched for
			// each folder's build output.
			Path pluginsHome = Optional.ofNullable(System.getProperty("plugins.home"))
									   .map(value -> Paths.get(value))
									   .orElseGet(()->Paths.get(base.getAbsolutePath()));
			for(File pluginFolder : pluginFolders){
				File[] pluginJars = pluginFolder.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".jar");
					}
				});
				PluginData thisPluginData=null;//a plugin folder can have several jars, but only one of the jars can contain the plugin class
				List<URL> pluginJarURLs = new ArrayList<>();
				for(File pluginJar : pluginJars){
					// Manifests are read only until one supplies Plugin-Class; later jars in the
					// folder go onto the class path uninspected.
					if(thisPluginData==null){
						Manifest manifest = null;
						// Read the 'Plugin-Class' entry from the manifest
						try (JarFile jarFile = new JarFile(pluginJar);) {
							manifest = jarFile.getManifest();
							if (manifest != null) {
								Attributes attr = manifest.getMainAttributes();
								String className = attr.getValue("Plugin-Class");
								String parallelStatusStr = attr.getValue("Parallel-Status");
								// A missing Parallel-Status means SERIAL; a value that is not an
								// exact ParallelStatus constant name is logged and also becomes
								// SERIAL.
								ParallelStatus status = ParallelStatus.SERIAL;
								if(parallelStatusStr!=null)
								{
									try {
										status = ParallelStatus.valueOf(parallelStatusStr);
									} catch (IllegalArgumentException iae) {
										status = null;
									}
									if(status==null)
									{
										m_log.warn("Unknown status "+parallelStatusStr+" for "+pluginFolder.getName());
										status = ParallelStatus.SERIAL;
									}
									else if(status!=ParallelStatus.SERIAL)
										m_log.info(pluginFolder.getName()+" declares parallelized status: "+parallelStatusStr);
								}
								// A manifest without Plugin-Class leaves the folder unclaimed, so
								// the next jar is examined.
								if(className!=null)
									thisPluginData = new PluginData(pluginFolder.getAbsoluteFile(),className,status);
							}
						} catch (IOException ioe) {
							m_log.error("Could not read 'Plugin-Class' entry for "+pluginFolder.getName()+":"+pluginJar.getName());
							// An unreadable jar is left off the class path as well.
							continue;
						}
					}
					URL url = null;
					try {
						// If <plugins home>/<folder>/build/classes/java/main is a directory, its
						// URL is used for every jar of that folder instead of the jar itself.
						Path pluginDir = pluginsHome.resolve(pluginFolder.getName());
						Path gradleClasses = pluginDir.resolve("build/classes/java/main");
						if (Files.isDirectory(gradleClasses)) {
							url = gradleClasses.toUri().toURL();
						} else {
							url = new URI("file", pluginJar.getAbsolutePath(), null).toURL();
						}
					} catch (URISyntaxException use) {
						m_log.error("Cannot handle path: "+use.getMessage());
					} catch (IOException ioe) {
						m_log.error("Cannot handle path: "+ioe.getMessage());
					}
					pluginJarURLs.add(url);
				}
				// Folders with no jar naming a Plugin-Class add nothing to the class path.
				if(thisPluginData!=null){
					pluginData.add(thisPluginData);
					jarURLs.addAll(pluginJarURLs);
				}
			}
			URL[] urls= jarURLs.toArray(new URL[jarURLs.size()]);
			// Built only after every folder is scanned, so each plugin class resolves against all
			// plugin jars.
			pluginClassLoader = new URLClassLoader(urls,getClass().getClassLoader());
			for(PluginData data : pluginData){
				Class<?> clazz = null;
				try {
					clazz = pluginClassLoader.loadClass(data.mainClassName);
				} catch (ClassNotFoundException | LinkageError cnfe) {
					m_log.error("Class "+data.mainClassName+" is not available, skipping plugin "+data.pluginFolder.getName());
				}
				if(clazz==null){
					continue;
				}
				// Checked by name through interfaces, superinterfaces and superclasses, so IPlugin
				// implemented by a parent class counts.
				if(!isPlugin(clazz.getInterfaces(),clazz.getSuperclass())){
					m_log.error("Class "+data.mainClassName+" is invalid, it does not implement IPlugin interface");
					continue;
				}
				IPlugin plugin = null;
				try {
					// Needs a no-argument constructor accessible from here; any failure skips the
					// plugin with a message.
					plugin = (IPlugin)clazz.getDeclaredConstructor().newInstance();
				} catch (IllegalAccessException | InstantiationException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException | LinkageError iae) {
					m_log.error("Cannot instantiate main class of "+data.pluginFolder.getName(), iae);
					messages.add("There was a problem trying to load the plugin ("+data.pluginFolder.getName()+":"+data.mainClassName+")");
					continue;
				}
				// The listener sees the plugin before its directory is set or its license is
				// checked.
				if(listener!=null)
					listener.loadingPlugin(plugin);
				try
				{
					plugin.setPluginDirectory(data.pluginFolder);
					// Server instances pass true, clients false.
					boolean isLicensed = plugin.isLicensed(!client);
					if (plugin instanceof IComputeEngine) {
						IComputeEngine ice = (IComputeEngine)plugin;

						int availableLicenseCount = -1;
						// -1 marks an engine without its own license and lets getEnginesInfo skip
						// the license cap.
						if(plugin.getEngineLicense()!=null)
							availableLicenseCount = plugin.getEngineLicense().getAvailableLicenseCount();

						// Recorded even when unlicensed; the flag is kept for later filtering.
						computeEngines.put(ice.getName(), new ComputeEngineClass(clazz,data.pluginFolder,data.parallelStatus,availableLicenseCount,isLicensed));
					}

					// Menus need a licensed plugin, an application and a setup that returns true.
					if (plugin instanceof IMenuExtension && isLicensed && application!=null) {
						IMenuExtension me = (IMenuExtension)plugin;
						if (me.setup(application))
							menuExtensions.add((IMenuExtension)plugin);
					}
					m_log.info("Plugin "+data.pluginFolder.getName()+(isLicensed?" (licensed)":" (not licensed)")+" loaded, it implements "+
							(plugin instanceof IComputeEngine?"IComputeEngine ":"")+(plugin instanceof IMenuExtension?"IMenuExtension ":""));
				}
				catch(Exception e)
				{
					// Any exception or error from here on costs only this plugin; the loop goes on
					// with the next one.
					e.printStackTrace();
					m_log.error("Cannot check license of or process "+data.pluginFolder.getName(), e);
					messages.add("There was a problem trying to load the plugin ("+data.pluginFolder.getName()+":"+data.mainClassName+")");
				}
				catch(Error err)
				{
					m_log.error("Cannot check license of or process "+data.pluginFolder.getName(), err);
					messages.add("There was a problem trying to load the plugin ("+data.pluginFolder.getName()+":"+data.mainClassName+")");
				}
			}
		}
		return messages;
	}

	/**
	 * Compares names rather than Class objects, so an IPlugin reached through another class loader
	 * still matches; the walk ends when the superclass is null.
	 */
	private boolean isPlugin(Class<?>[] interfaces, Class<?> superClass){
		for(Class<?> intf : interfaces){
			if(intf.getName().equals(IPlugin.class.getName())) return true;
			if(isPlugin(intf.getInterfaces(),superClass)) return true;
		}
		if(superClass!=null)
			return isPlugin(superClass.getInterfaces(),superClass.getSuperclass());
		else return false;
	}

	/**
	 * Returns all plugins found from the plugins directory that are licensed.
	 *
	 * @return This method returns an ArrayList of IPlugin.
	 */
	public ArrayList<IPlugin> getAllPlugins()
	{
		// Keyed by name, so a menu extension and an engine sharing a name collapse into one entry,
		// the engine winning.
		HashMap<String,IPlugin> plugins = new HashMap<String,IPlugin>();
		for (Iterator<IMenuExtension> plugin = menuExtensions.iterator(); plugin.hasNext();)
		{
			IMenuExtension me = plugin.next();
			plugins.put(me.getName(), me);
		}

		// Asks for all engines, but getEngine returns null for unlicensed ones, which are logged
		// as unrecognized and left out.
		Set<String> localEngines = getAvailableEngines(true);
		for (Iterator<String> pluginNameIter = localEngines.iterator(); pluginNameIter.hasNext();)
		{
			String pluginName = pluginNameIter.next();
			IComputeEngine engine = getEngine(pluginName);
				if (engine != null)
				{
					plugins.put(engine.getName(), engine);
				}
				else
				{
					m_log.error("Unrecognized: "+pluginName);
				}
		}
		ArrayList<IPlugin> list = new ArrayList<IPlugin>(plugins.values());
		Collections.sort(list, new NameSorter());
		return list;
	}

	/**
	 * Returns the names of the compute engines found from the plugins directory.
	 *
	 * @param includingNonLicensed whether engines that are not licensed are included
	 * @return This method returns a Set of engine names.
	 */
	private Set<String> getAvailableEngines(boolean includingNonLicensed)
	{

		Set<String> licensedEngines = new HashSet<String>();

		for (Iterator<ComputeEngineClass> i = computeEngines.values().iterator(); i.hasNext();)
		{
			ComputeEngineClass ceClass = i.next();
			// The name comes from the engine instance, not the map key.
			if(includingNonLicensed || ceClass.isLicensed())
				licensedEngines.add(ceClass.getInstance().getName());
		}
		return licensedEngines;
	}

	/**
	 * Retrieves information about the loaded engines.
	 * @param includingNonLicensed whether engines that are not licensed are included
	 * @return This method returns an array of EngineInfo.
	 */
	public EngineInfo[] getEnginesInfo( boolean includingNonLicensed )
	{
		return getEnginesInfo( includingNonLicensed, false );
	}

	/**
	 * In demo mode only engines named by DemoModeRestrictions as internal are kept.
	 */
	public EngineInfo[] getEnginesInfo( boolean includingNonLicensed, boolean demoMode )
	{
		ArrayList<EngineInfo> info = new ArrayList<EngineInfo>();

		for( ComputeEngineClass ceClass : computeEngines.values() )
		{
			if ( ceClass.isLicensed() || includingNonLicensed )
			{
				IComputeEngine engine = ceClass.getInstance();

				// deciding whether to add an engine to demo mode
				if ( demoMode && ( ! DemoModeRestrictions.getInternalEngineNames().contains( engine.getName() ) ) )
				{
					continue;
				}

				// Serial engines report 1; otherwise the thread count for the client core limit or
				// the machine's processors is capped by a non-negative license count, so a count
				// of 8 with 4 licenses reports 4, and 0 licenses report 0.
				int maxProcesses = 1;
				if( ceClass.getParallelStatus() != ParallelStatus.SERIAL )
				{
					if(client)
						maxProcesses = ProcedureManager.getCalcThreadCount(License.DEFAULT_CLIENT_CORE_LIMIT);
					else
						maxProcesses = ProcedureManager.getCalcThreadCount(Runtime.getRuntime().availableProcessors());
					if(ceClass.getAvailableLicenseCount() >= 0)
						maxProcesses = Math.min(ceClass.getAvailableLicenseCount(), maxProcesses);
				}

				info.add( new EngineInfo(
						engine.getName(), maxProcesses,
						engine.getDescription(),
						ceClass.getParallelStatus() ) );
			}
		}

		return info.toArray( new EngineInfo[info.size()] );
	}

	/**
	 * Loads a compute engine from the plugins directory that are licensed.
	 *
	 * @param name
	 *            The name of the engine
	 * @return This method returns a Compute Engine.
	 */
	public IComputeEngine getEngine(String name) throws PluginRuntimeException
	{
		// Null both for an unknown name and for an engine that loaded but is not licensed.
		ComputeEngineClass ceClass = computeEngines.get(name);
		if(ceClass!=null && ceClass.isLicensed())
			return ceClass.getInstance();
		else
			return null;
	}

	public IComputeEngine getEngine(KnownEngines engine) throws PluginRuntimeException
	{
		ComputeEngineClass ceClass = computeEngines.get(engine.getName());
		if(ceClass!=null && ceClass.isLicensed())
			return ceClass.getInstance();
		else
			return null;
	}


	public File getPluginFolder(KnownEngines engine)
	{
		// Returns the folder even for unlicensed engines; null only when no engine of that name
		// was loaded.
		ComputeEngineClass ceClass = computeEngines.get(engine.getName());
		return ceClass!=null?ceClass.getPluginFolder():null;
	}
	/**
	 * Add the plugin menu options to the application menu.
	 */
	public void addMenuExtensions(IApplication application)
	{
		if(menuExtensions.isEmpty())
		{
			return;
		}
		// Sorted by name so menus are added alphabetically; a failing extension does not stop the
		// rest.
		ArrayList<IMenuExtension> sortedExtensions = new ArrayList<IMenuExtension>();
		sortedExtensions.addAll(menuExtensions);
		Collections.sort(sortedExtensions, new NameSorter());
		for (Iterator<IMenuExtension> i = sortedExtensions.iterator(); i.hasNext();)
		{
			IMenuExtension plugin = i.next();
			// Exceptions go only to standard error, errors to the log.
			try
			{
				plugin.addMenus(application);
			}catch(Exception e){
				e.printStackTrace();
			} catch (Error e)
			{
				m_log.error("Caught an unchecked and unhandled exception: ", e);
			}
		}
	}

	/**
	 * Load the procedures of the engine plugin folders. First load
	 * procedures from internal engines, then load the others.
	 */
	public void loadPluginProcedures(int indexCode, Document doc)
	{
		// First pass adds procedures of internal engines only, so they reach doc before those of
		// any other engine, unlicensed ones included.
		for (String engineName : getAvailableEngines(true))
		{
			KnownEngines knownEngine = KnownEngines.getEngine(engineName);
			if ((knownEngine != null) && knownEngine.isInternal())
			{
				ComputeEngineClass engine = computeEngines.get(engineName);
				PluginProcedures.add(engine.getPluginFolder().getAbsolutePath(), indexCode, doc);
			}
		}

		// Second pass takes every other engine, including names KnownEngines does not recognise.
		for (String engineName : getAvailableEngines(true))
		{
			KnownEngines knownEngine = KnownEngines.getEngine(engineName);
			if ((knownEngine != null) && knownEngine.isInternal())
				continue;

			ComputeEngineClass engine = computeEngines.get(engineName);
			PluginProcedures.add(engine.getPluginFolder().getAbsolutePath(), indexCode, doc);
		}
	}

	/**
	 * Plugin folder, main class and parallel status read from a plugin jar manifest.
	 */
	private class PluginData {
		/**
		 * Absolute path, later handed to the plugin via setPluginDirectory and stored with an
		 * engine.
		 */
		private File pluginFolder;
		private String mainClassName;
		/**
		 * Never null: a missing or unknown manifest value becomes SERIAL.
		 */
		private ParallelStatus parallelStatus;
		private PluginData(File pluginFolder, String mainClassName, ParallelStatus parallelStatus){
			this.pluginFolder=pluginFolder;
			this.mainClassName=mainClassName;
			this.parallelStatus=parallelStatus;
		}
	}

/**
 * A comparator to sort plugins alphabetically.
 */
	private class NameSorter implements Comparator<IPlugin>
	{

		@Override
		public int compare( IPlugin pluginA, IPlugin pluginB )
		{
			// String.compareTo is case-sensitive, so uppercase initials sort before lowercase
			// ones.
			return pluginA.getName().compareTo( pluginB.getName() );
		}
	}
}

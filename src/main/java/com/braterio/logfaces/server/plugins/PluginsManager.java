package com.braterio.logfaces.server.plugins;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.zip.ZipUtil;

public class PluginsManager {
	
	private Logger log = LogManager.getLogger(getClass());
	private String home = "";
	private boolean initialized;
	/**
	 * A tree map keeps ids in ascending order, which allocateID() relies on.
	 */
	private Map<Integer, PluginHolder> plugins = Maps.newTreeMap();
	private static PluginsManager instance;

	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static PluginsManager getInstance() {
		if (instance == null) {
			instance = new PluginsManager();
		}
		return instance;
	}
	
	private PluginsManager() {}
		
	/**
	 * Scans plugins directory for plugin directories. For each of these directories
	 * creates it's PluginHolder instance, initializes it and adds into the plugins
	 * list.
	 * @param home the directory for plugin holder directories
	 * @throws Exception in case of home directory can't be created
	 */
	public void initialize(String home) throws Exception {
		// The same home makes this a no-op. A different home first terminates the plugins loaded
		// from the old one.
		if (initialized && this.home.equals(home))
			return;

		if (initialized && !this.home.equals(home))
			terminate();

		this.home = home;
		// Creates the home directory if it is missing. This fails if it cannot be created.
		FileUtils.forceMkdir(new File(home));
		plugins = Maps.newTreeMap();
		for (File dir : getDirectories()) {
			try {
				// A failing plugin is logged and skipped, and the remaining directories still
				// load.
				dir2plugin(dir);
			}
			catch (Exception e) {
				log.error(String.format("failed to init plugin '%s', error: %s", dir.getName(), e.getMessage()));
			}
		}
		initialized = true;
		log.info(String.format("initialized with %d plugins", plugins.size()));
	}
	
	public void terminate() {
		if (!initialized)
			return;

		for (PluginHolder holder : plugins.values()) {
			// terminate(false) keeps the directories on disk so the next initialize() reloads
			// them.
			holder.terminate(false);
		}
		log.info(String.format("terminated %d plugins", plugins.size()));
		plugins.clear();
		initialized = false;
	}
	
	/**
	 * Transfers all folders from archive file into home directory. These folders
	 * define plugins and must be integer numbers. Once this operation is done
	 * plugins registry is reloaded from home directory.
	 * @param archive the plugins archive file
	 * @param home the directory which contains plugin holder directories
	 * @return the number of plugins after reloading
	 * @throws Exception
	 */
	public int importPlugins(File archive, File home) throws Exception {
		List<File> replace = Lists.newArrayList();
		Iterator<PluginHolder> iter = plugins.values().iterator();
		while (iter.hasNext()) {
			PluginHolder holder = iter.next();
			// Existing plugins whose directory name appears as an archive entry are deleted before
			// unpacking, so old files do not mix with new ones.
			if (ZipUtil.containsEntry(archive, holder.getLocation().getName()))
				replace.add(holder.getLocation());
		}
		// All loaders are closed before any directory is deleted. Every plugin is then reloaded
		// from home, including those not in the archive.
		terminate();
		for (File directory : replace) {
			FileUtils.deleteDirectory(directory);
		}
		ZipUtil.unpack(archive, home);
		// terminate() cleared initialized, so this performs a full reload even for the same home.
		initialize(home.getCanonicalPath());
		return plugins.size();
	}
	
	/**
	 * Archives the directories of the named plugins.
	 * @param names
	 * @return
	 * @throws Exception
	 */
	public File exportPlugins(final List<String> names) throws Exception {
		File destDir = null;
		final File tempDir = FileUtils.getTempDirectory();
		if (!tempDir.exists())
			throw new FileNotFoundException("no temp directory on this host");
		
		final List<File> sourceDirs = Lists.newArrayList();
		for (String name : names) {
			PluginHolder holder = getPlugin(name);
			if (holder != null) {
				sourceDirs.add(holder.getLocation());
			}
		}
		try {
			// The staging directory is named after the current milliseconds under the temp
			// directory.
			destDir = new File(String.format("%s%s%s", tempDir.getCanonicalPath(), File.separator, System.currentTimeMillis()));
			FileUtils.forceMkdir(destDir);
			// Only the selected plugin directories and the files directly inside them pass the
			// filter. Deeper subdirectories are not copied.
			FileUtils.copyDirectory(new File(home), destDir, new FileFilter() {
				@Override
				public boolean accept(File file) {
					try {
						log.info(file.getCanonicalPath());
					    if (file.isDirectory())
					    	return sourceDirs.contains(file);
					    return sourceDirs.contains(file.getParentFile());
					}
					catch (Exception e) {
						return false;
					}
				}
			});
			File file = File.createTempFile("lfs-", "-plugins");
			file.deleteOnExit();
			ZipUtil.pack(destDir, file);
			return file;
		}
		finally {
			FileUtils.deleteQuietly(destDir);
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public LogFacesPlugin addPlugin(File file) throws Exception {
		// A .zip is unpacked as a whole plugin. Any other single file becomes the plugin's only
		// file.
		if (file.getName().endsWith(".zip"))
			return createPlugin(allocateID(), file);
		return addPlugin(Lists.newArrayList(file));
	}
	
	public LogFacesPlugin addPlugin(List<File> files) throws Exception {
		if (!initialized)
			throw new IllegalStateException("not initialized");
		
		int pid = allocateID();
		// Several files are copied flat into the new plugin directory, even if one of them is a
		// zip.
		if (files.size() == 1 && files.get(0).getName().endsWith(".zip"))
			return createPlugin(pid, files.get(0));
		return createPlugin(pid, files);
	}
	
	/**
	 * Makes sure that a plugin intended to replace exists and is removed.
	 * @param pid existing plugin ID
	 * @throws Exception
	 */
	public LogFacesPlugin replacePlugin(int pid, List<File> files) throws Exception {
		// The old plugin leaves the registry and its directory is deleted without posting
		// pluginRemoved, so the pivot chain keeps its node. The replacement reuses the same id and
		// pluginUpdated points the node at it, as reloadPlugin does.
		PluginHolder holder = plugins.remove(pid);
		if (holder == null)
			throw new IllegalStateException("no plugin to replace");

		holder.terminate(true);
		LogFacesPlugin plugin = createPlugin(holder.getID(), files);
		LfsEventBus.getInstance().post(LfsEvent.pluginUpdated(pid));
		return plugin;
	}
	
	/**
	 * Uninitializes plugin and removes it's directory.
	 * @param id plugin id
	 * @return the holder if holder existed.
	 */
	public PluginHolder removePlugin(int id) {
		if (!initialized)
			throw new IllegalStateException("not initialized");

		// Removed from the registry first, so lookups no longer find it while it terminates.
		PluginHolder holder = plugins.remove(id);
		if (holder != null) {
			holder.terminate(true);
			LfsEventBus.getInstance().post(LfsEvent.pluginRemoved(id));
		}
		
		return holder;
	}
	
	/**
	 * Creates a new holder object from plugin directory files
	 * and reinstalls it.
	 * @param pid holder ID
	 * @return new holder object
	 * @throws Exception any exception compiling and initializing plugin
	 */
	public PluginHolder reloadPlugin(int pid) throws Exception {
		if (!initialized)
			throw new IllegalStateException("not initialized");

		PluginHolder holder = plugins.remove(pid);
		if (holder != null) {
			holder.terminate(false);
			// The directory is kept and a new holder recompiles its scripts.
			holder = dir2plugin(holder.getLocation());
		} else {
			// For an unknown pid this loads home/pid and throws if that directory holds no plugin.
			holder = dir2plugin(new File(String.format("%s%s%d", home, File.separator, pid)));
		}
		LfsEventBus.getInstance().post(LfsEvent.pluginUpdated(pid));
		return holder;
	}

	/**
	 * Retrieves plugin for execution
	 * @param pid holder id
	 * @return LogFacesPlugin plugin or null
	 */
	public LogFacesPlugin getPlugin(int pid) {
		if (!initialized)
			return null;

		PluginHolder holder = plugins.get(pid);
		return holder != null ? holder.getPlugin() : null;
	}
	
	/**
	 * @param name the plugin name
	 * @return plugin holder instance
	 */
	public PluginHolder getPlugin(String name) {
		if (!initialized)
			return null;

		for (PluginHolder holder : plugins.values()) {
			// Returns the first match in id order. An unloaded holder matches by its cached name.
			if (name.equals(holder.getName()))
				return holder;			
		}
		return null;
	}
	
	/**
	 * @param pid holder id
	 * @return registered holder instance or null
	 */
	public PluginHolder getPluginHolder(int pid) {
		return initialized ? plugins.get(pid) : null;
	}
	
	/**
	 * @return a copy of the list of plugin holders.
	 */
	public List<PluginHolder> getPlugins() {
		// A copy, so later registry changes do not affect the caller's list.
		return Lists.newArrayList(plugins.values());
	}
	
	public void removeAllPlugins() {
		for (PluginHolder holder : plugins.values()) {
			holder.terminate(true);
		}
		plugins.clear();
	}
	
	/**
	 * Takes a .zip archive file containing plugin scripts and all required
	 * modules (.jar/.zip files), decompresses it into a new holder directory
	 * with ID property as folder name, compiles class and inits it. It makes sure
	 * that plugin validation method is also called.
	 * @param archive archive for new plugin creation.
	 * @return plugin instance if everything is OK
	 * @throws Exception any problem extracting, validating, initializing or registering
	 * plugin.
	 */
	private LogFacesPlugin createPlugin(int pid, File archive) throws Exception {
		File location = new File(String.format("%s%s%d", home, File.separator, pid));
		PluginHolder holder = null;
		try {
			FileUtils.forceMkdir(location);
			ZipUtil.unpack(archive, location);
			holder = new PluginHolder(location);
			holder.initialize();
			// The plugin is loaded here, so this passes null args to the plugin's own validate.
			// Its result is ignored and only an exception aborts.
			holder.validate(null);
			store(holder);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			// On failure after the holder exists, its directory is deleted and the plugin is not
			// registered.
			if (holder != null)
				holder.terminate(true);
			throw e;
		}
		return holder.getPlugin();
	}
	
	private LogFacesPlugin createPlugin(int pid, List<File> files) throws Exception {
		File location = new File(String.format("%s%s%d", home, File.separator, pid));
		PluginHolder holder = null;
		try {
			FileUtils.forceMkdir(location);
			for (File file : files) {
				FileUtils.copyFileToDirectory(file, location, false);
			}
			holder = new PluginHolder(location);
			holder.initialize();
			holder.validate(null);
			store(holder);
			return holder.getPlugin();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			if (holder != null)
				holder.terminate(true);
			throw e;
		}
	}
	
	/**
	 * Stores holder in registry.
	 * @param holder the plugin holder to save
	 * @throws Exception
	 */
	private void store(PluginHolder holder) throws Exception {
		// Plugin names are unique. The old plugin's directory is deleted by removePlugin and then
		// recreated by move with the new files, so the new plugin takes the old id.
		PluginHolder another = getPlugin(holder.getName());
		if (another != null) {
			// duplicate plugin name: remove the plugin that was registered previously
			// and reuse its directory for storing this plugin instead.
			removePlugin(another.getID());
			holder.move(another.getLocation());
		}
		plugins.put(holder.getID(), holder);
	}
	
	/**
	 * @return 1 if there are no plugins defined, otherwise the highest
	 * existing plugin id plus one
	 */
	private int allocateID() {
		// Gaps are never reused. For example, ids 1, 2 and 7 give 8.
		if (plugins.isEmpty())
			return 1;
		
		List<Integer> ids = Lists.newArrayList(plugins.keySet());
		return ids.get(ids.size() - 1) + 1;
	}
	
	/**
	 * Builds PluginHolder from existing plugin holder directory.
	 * @param dir the plugin home directory
	 * @return ready to use plugin holder
	 * @throws Exception
	 */
	private PluginHolder dir2plugin(File dir) throws Exception {
		PluginHolder holder = new PluginHolder(dir);
		holder.initialize();
		plugins.put(holder.getID(), holder);
		return holder;
	}
	
	public List<File> getDirectories() {
		final List<File> directories = Lists.newArrayList();
		try {
			final Path root = Paths.get(home);
			// depth 1 so that direct sub-directories are passed to visitFile
			Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 1, new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
			        try {
			        	// Only direct children of root are accepted. The root itself is excluded.
			        	if (attrs.isDirectory() && root.equals(path.getParent())) {
			        		File file = path.toFile();
			        		try {
								// Only names that parse as ints are accepted. For example, "12" is
								// kept and "tmp" is logged and skipped.
								Integer.parseInt(file.getName());
								directories.add(file);
			        		}
			        		catch (NumberFormatException e) {
								log.warn(String.format("enexpected directory name: %s", path.getFileName()));
							}
			        	}
			        }
			        catch (Exception e) {
			        	log.error(e.getMessage(), e);
			        }
			        return FileVisitResult.CONTINUE;
			    }
			});
		}
		catch (Exception e) {
			// If the walk fails, whatever was collected so far is returned, possibly an empty
			// list.
			log.error(e.getMessage(), e);
		}
		return directories;
	}

}

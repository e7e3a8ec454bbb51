/*
 * Wraps one plugin directory, whose integer name is the plugin id, as a LogFacesPlugin.
 * Initialization walks the directory, builds a Groovy script engine whose classpath is the
 * directory plus each .jar or .zip inside it, and instantiates the first .groovy script, in walk
 * order, whose object implements LogFacesPlugin. While that object is loaded, getName, getArgs and
 * handleEvents delegate to it; otherwise they return the cached name, an empty list or false.
 * Terminating drops the plugin, closes the engine's class loader and can delete the directory, so
 * the engine and plugin fields are rebuilt on every later initialize.
 */
package com.braterio.logfaces.server.plugins;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.util.Errors;

import groovy.lang.GroovyObject;
import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginHolder implements LogFacesPlugin {
	
	private Logger log = LogManager.getLogger(getClass());
	private GroovyScriptEngine engine;
	private LogFacesPlugin plugin;
	private File location;
	private int id;
	private String name;
	
	public PluginHolder(File location) {
		// A directory whose name is not an integer makes this constructor throw
		// NumberFormatException.
		this.id = Integer.parseInt(location.getName());
		this.location = location;
	}
	
	/**
	 * Creates plugin LogFacesPlugin object from the groovy scripts and jars found
	 * in the plugin directory. If this is a new instance, you have to call
	 * validate() method before any use.
	 * @throws Exception
	 */
	public void initialize() throws Exception {
		// Loads the first .groovy class found that implements LogFacesPlugin, then initializes it
		// if it is Initializable. A failure closes the class loader before it is thrown.
		try {
			plugin = new Precompiler().createPlugin();
			if (plugin instanceof Initializable) {
				log.info("plugin {} is being initialized", id);
				((Initializable)plugin).initialize();
			}
		}
		catch (Exception e) {
			// Unloads without deleting files, so a plugin that fails to load keeps its directory.
			terminate(false);
			throw e;
		}
		// Cached so getName can still answer after terminate has cleared the plugin.
		name = plugin.getName();
		log.info("plugin {} is initialized", id);
	}
	
	public void terminate(boolean remove) {
		try {
			if (plugin != null) {
				if (plugin instanceof Initializable) {
					log.info("plugin {} is being terminated", id);
					((Initializable)plugin).terminate();
				}
			}
		}
		catch (Exception e) {
			log.warn("problem terminating plugin {}: {}", id, e.getMessage());
		}
		try {
			plugin = null;
			// The engine is nulled after closing so that a second terminate does not close the
			// same loader again.
			if (engine != null) {
				engine.getGroovyClassLoader().close();
				engine = null;
			}
		}
		catch (IOException e) {
			log.error(e.getMessage(), e);
			Errors.getInstance().add(e);
		}
		if (remove) {
			try {
				if (location.exists())
					FileUtils.forceDelete(location);
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
				Errors.getInstance().add(e);
			}
			log.info(String.format("removed plugin %s", id));
		}
	}

	/**
	 * This method is normally delegated to initialized plugin. If the plugin is not
	 * initialized yet this code ensure this is done only for the purpose of
	 * arguments validation.
	 */
	@Override
	public Object validate(Map<String, String> args) {
		if (plugin != null)
			return plugin.validate(args);
		try {
			initialize();
		}
		catch (Exception e) {
			// Load failures become a Boolean false result instead of an exception.
			return false;
		}
		try {
			return plugin.validate(args);
		}
		finally {
			// An unloaded holder is unloaded again after validation, even when the plugin's
			// validate throws.
			terminate(false);
		}
	}
	
	public void move(File newLocation) throws Exception {
		terminate(false);
		// The files are copied, not moved; the old directory is not deleted here.
		FileUtils.copyDirectory(location, newLocation);
		this.location = newLocation;
		// The id follows the new directory name, e.g. moving to a directory named 7 makes the id
		// 7.
		this.id = Integer.parseInt(location.getName());
		initialize();
	}
	
	public int getID() {
		return id;
	}

	@Override
	public String getName() {
		return plugin != null ? plugin.getName() : name;
	}

	@Override
	public List<String> getArgs() {
		if (plugin == null)
			return Lists.newArrayList();
		List<String> list = plugin.getArgs();
		// A plugin returning null still yields an empty list to callers.
		return list != null ? list : Lists.newArrayList();
	}

	@Override
	public Object handleEvents(List<LogEvent> events, Map<String, String> args) {
		return plugin != null ? plugin.handleEvents(events, args) : false;
	}
	
	public File getLocation() {
		return location;
	}
	
	public LogFacesPlugin getPlugin() {
		return plugin;
	}
	

	class Precompiler {
		
		List<File> files = Lists.newArrayList();
		List<URL> urls = Lists.newArrayList();
		
		public LogFacesPlugin createPlugin() throws Exception {
			this.scan();
			// Canonical, like the walk root in scan, so relativize works on the walked paths.
			Path root = Paths.get(location.getCanonicalPath());

			// create the engine and load groovy class
			engine = new GroovyScriptEngine(urls.toArray(new URL[urls.size()]));

			// try each file until one that implements LogFacesPlugin
			for (File file : files) {
				if (file.getName().endsWith(".groovy")) {
					log.info(String.format("trying to load %s", file.getCanonicalPath()));
					@SuppressWarnings("unchecked")
					Class<GroovyObject> groovyClass = engine.loadScriptByName(root.relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
					// Every candidate script is instantiated through its no-argument constructor;
					// any failure propagates to initialize.
					GroovyObject object = groovyClass.getDeclaredConstructor().newInstance();
					if (object instanceof LogFacesPlugin) {
						return (LogFacesPlugin) object;
					}
				}
			}
			// No match: the loader is closed here and the engine nulled, so the terminate that
			// follows in initialize skips it.
			engine.getGroovyClassLoader().close();
			engine = null;
			throw new IllegalStateException("plugin modules must implement LogFacesPlugin interface, none found");
		}
		
		protected void scan() throws Exception {
			// The directory itself comes first on the classpath so scripts are resolved beneath
			// it.
			urls.add(location.toURI().toURL());
			Files.walkFileTree(Paths.get(location.getCanonicalPath()), new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
			        try {
			        	File file = path.toFile();
			        	// Every file is listed, but createPlugin only tries the .groovy ones.
			        	files.add(file);
			        	if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip"))
			        		urls.add(file.toURI().toURL());
			        }
			        catch (MalformedURLException e) {
			        	// A file whose URL cannot be built is left off the classpath, and the walk
			        	// continues.
			        	log.error(e.getMessage(), e);
			        }
			        return FileVisitResult.CONTINUE;
			    }
			});
			log.info(String.format("plugin %s classpath: %s", id, StringUtils.join(urls, ",")));
		}
	}
}

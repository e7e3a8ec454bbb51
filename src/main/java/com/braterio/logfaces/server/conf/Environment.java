/*
 * Resolves the server's file layout from two system properties, the home and the installation
 * directory, and prepares the environment at start. load records the home and empties the temp
 * directory. On first start it unpacks the bundled configuration archive into the conf directory.
 * It then copies every entry of the environment file into system properties, after resolving
 * references in their values. Each path getter rebuilds its path from those properties on every
 * call, so load must run before home-based paths are usable; the installation property is not set
 * here at all.
 */
package com.braterio.logfaces.server.conf;

import org.eclipse.jetty.util.security.Password;

import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.DefaultResourceLoader;
import org.zeroturnaround.zip.ZipUtil;

public class Environment {
	
	/**
	 * Runs on start and on reload, and a null or empty home falls back to the default. Any
	 * failure, such as a missing template resource or environment file, propagates to the caller,
	 * and properties already applied stay set.
	 */
	public static void load(String home) throws Exception {
				
		if(home == null || home.length() == 0) {
			home = Constants.DEFAULT_HOME;
		}
		// This must come first, because every conf, database and other home-based path below is
		// derived from this property, including the server config file checked next.
		System.setProperty(Constants.LFS_HOME, home);
		
		// Empties the temp directory under the installation directory on every load, which also
		// deletes any update pack stored at the paths getUpdatePackFile returns.
		cleanTempDirectory();
		
		// A missing server config file is taken as a first start; if the conf directory already
		// exists without that file, the template is unpacked into it as well.
		if(!new File(getConfigFileName()).exists()) {
			// first start: deploy the bundled configuration template
			File confDir = new File(getConfDirectory());
			confDir.mkdirs();
			
			// ZipUtil.unpack here takes a File, so the classpath resource is first copied to a
			// file in the temp directory; the second cleanTempDirectory call removes it.
			File tempFile = new File(getTempDirectory() + File.separator + "conf.template");
			InputStream is = new DefaultResourceLoader()
				.getResource("classpath:com/braterio/logfaces/server/conf/conf.template")	
				.getInputStream();
			if(is == null) {
				throw new Exception("conf.template doesn't exists, can't deploy");
			}
			// Both streams are closed before unpacking, so the archive file is complete when
			// ZipUtil reads it.
			try(is; FileOutputStream os = new FileOutputStream(tempFile.getPath())) {
				IOUtils.copy(is, os);
			}
			// The template is a zip archive, and its entries are extracted into the conf
			// directory.
			ZipUtil.unpack(tempFile, confDir);
			
			cleanTempDirectory();
		}
		
		Properties env = new Properties();
		// The environment file must exist here; if it is missing, the FileInputStream constructor
		// throws and no entry is applied.
		try(InputStream in = new FileInputStream(new File(getEnvFileName()))) {
			env.load(in);
		}
		// Properties iterates in no defined order. A value referring to another key from the same
		// file resolves only if that key is already a system property, from an earlier iteration
		// or a previous load; otherwise its ${...} text is kept.
		Enumeration<?> e = env.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = env.getProperty(key);
			value = evaluateValue(value);
			// Existing system properties with the same key are overwritten, so entries from this
			// file replace values set earlier, for example on the command line.
			System.setProperty(key, value);
		}

	}

	
	/**
	 * Relies on load having stored the home as a system property; before any load it throws rather
	 * than falling back to the default home.
	 */
	public static void reload() throws Exception {
		
		String home = System.getProperty(Constants.LFS_HOME);
		if(home == null) {
			throw new Exception("home is not set, can't reload");
		}
		load(home);
		
	}



	/**
	 * evaluate references to other environment variables 
	 * for example, having "xxx=${com.braterio.logfaces.proxy.port}",
	 * when evaluating "xxx" the '${com.braterio.logfaces.proxy.port}'
	 * will be substitute with the value of env
	 * "com.braterio.logfaces.proxy.port" 
	 */
	public static String evaluateValue(String value) {

		// A missing value becomes an empty string; System.setProperty in load would throw on null.
		if(value == null) {
			return "";
		}
		
		// Values carrying the OBF: prefix are decoded by Jetty's Password helper and returned
		// without reference substitution.
		if(value.startsWith("OBF:")) {
			return Password.deobfuscate(value);
		}
		
		int start = value.indexOf("${");
		if(start == -1) {
			return value;
		}
		// start of the name
		start += 2;
		// A "${" with no closing brace after it leaves the whole value unchanged, for example
		// "a${b".
		int end = value.indexOf('}', start);
		if(end == -1) {
			return value;
		}
		String propName = value.substring(start, end);
		// A name that is not set yet leaves its reference as it is.
		String propValue = System.getProperty(propName, "${" + propName + "}");
		// only the first reference is substituted
		return value.substring(0, start - 2) + propValue + value.substring(end + 1);	
		
	}
	
	
	
	/**
	 * Initializes Log4j2 from the conf directory's configuration file, under the context name
	 * "environment" and with this class's loader, then returns the logger registered under name.
	 */
	public static Logger makeLoger(String name, String file) throws Exception {
		ClassLoader cl = Environment.class.getClassLoader();
		org.apache.logging.log4j.core.config.Configurator.initialize("environment", cl, new File(getLog4j2ConfigFileName()).toURI());
		return LogManager.getLogger(name);
	}


	/**
	 * Every call creates the directory if it is missing, one level only. A failed mkdir is ignored
	 * and the path is returned anyway.
	 */
	public static String getTempDirectory() {
		String tempdir = String.format("%s%s%s", getInstallationDirectory(), File.separator, Constants.DIR_TEMP);
		File file = new File(tempdir);
		file.mkdir();
		return tempdir;
	}



	/**
	 * Only a path is made: the file is not created, just scheduled for deletion at JVM exit. The
	 * name is the current time in milliseconds, so two calls within the same millisecond return
	 * the same path.
	 */
	public static File makeTempFile() {
		File file = new File(String.format("%s%s%d", getTempDirectory(), File.separator, System.currentTimeMillis()));
		file.deleteOnExit();
		return file;
	}

	
	
	/**
	 * Errors are swallowed, so a missing directory or one with undeletable entries does not stop
	 * load.
	 */
	public static void cleanTempDirectory() {
		try {
			FileUtils.cleanDirectory(new File(getTempDirectory()));
		} catch(Exception e) {
		}
	}


	public static String getUpdateDirectory() {
		return String.format("%s%s%s", getInstallationDirectory(), File.separator, Constants.DIR_UPDATE);
	}
	
	
	/**
	 * An explicit file name wins. Otherwise the OS name picks the Windows pack if it contains
	 * "win" or "Win", the Linux pack if it contains "nux", and the Windows pack for anything else.
	 */
	public static String getUpdatePackFile(String fileName) {
		if(fileName != null) {
			return String.format("%s%s%s", getTempDirectory(), File.separator, fileName);
		}
		String OS = System.getProperty("os.name");
		if(OS.indexOf("win") >= 0 || OS.indexOf("Win") >= 0) {
			return String.format("%s%s%s", getTempDirectory(), File.separator, Constants.FILE_UPDATE_PACK_WINDOWS);
		} else if(OS.indexOf("nux") >= 0) {
			return String.format("%s%s%s", getTempDirectory(), File.separator, Constants.FILE_UPDATE_PACK_LINUX);
		} 
		return String.format("%s%s%s", getTempDirectory(), File.separator, Constants.FILE_UPDATE_PACK_WINDOWS);
	}


	/**
	 * Null unless load has run or the property was set before it.
	 */
	public static String getHomeDirectory() {
		return System.getProperty(Constants.LFS_HOME);
	}
	

	/**
	 * Not set by load. When the property is missing, every installation-based path starts with the
	 * text "null", since String.format renders null that way.
	 */
	public static String getInstallationDirectory() {
		return System.getProperty(Constants.LFS_INST); 
	}
	
	
	public static String getAdminDirectory() {
		return String.format("%s%s%s", getInstallationDirectory(), File.separator, Constants.DIR_ADMIN);
	}
	
	
	public static String getRealmFile() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_REALM_PROPS);
	}
	

	/**
	 * getStaticContentDirectory appends this directly to the admin directory, so the leading slash
	 * supplies the separator.
	 */
	public static String getStaticContentBase() {
		return "/temp";
	}
	
	
	public static String getStaticContentDirectory() {
		return String.format("%s%s", getAdminDirectory(), getStaticContentBase()); 
	}

	
	public static String getDatabaseDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_DB);
	}
	
	
	public static String getBinDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_BIN);
	}
	

	public static String getLibDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_LIB);
	}
	

	public static String getDocDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_DOC);
	}
	

	public static String getJreDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_JRE);
	}

	
	public static String getPluginsDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_PLUGINS);
	}
	

	public static String getConfDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_CONF);
	}
	
	
	public static String getLogDirectory() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_LOG);
	}
	
	
	public static String getEnvFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_ENVIRONMENT);
	}
	

	public static String getCacheConfigFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_CACHE_CONFIG);
	}

	
	
	public static String getBQConfigFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_BQ_CONFIG);
	}
	
	
	public static String getBQCredentialsFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_BQ_CREDENTIALS);
	}

	
	/**
	 * Any non-empty value of com.braterio.logfaces.vm counts as virtualized.
	 */
	public static boolean isVirtualized() {
		return !System.getProperty(Constants.PROP_VM, "").isEmpty();
	}
	
	
	/**
	 * A virtualized setup puts the overflow directory under the installation directory instead of
	 * the home.
	 */
	public static String getOverflowDirectory() {
		if(isVirtualized()) {
			return String.format("%s%s%s", getInstallationDirectory(),  File.separator, Constants.DIR_OVERFLOW);
		}
		return String.format("%s%s%s", getHomeDirectory(),  File.separator, Constants.DIR_OVERFLOW);
	}


	public static String getLicenseFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_LIC);
	}
	

	public static String getHibernateFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.DEFAULT_HIBERNATE_FILE);
	}
	
	
	public static String getHibernateSchemaFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.DEFAULT_SCHEMA_FILE);
	}
	
	
	public static String getSqlMaintenanceFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.DEFAULT_SQL_MAINT_FILE);
	}
	

	public static String getSqlDropFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.DEFAULT_SQL_DROP_FILE);
	}
	

	public static String getConfigFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_SERVER);
	}


	public static String getInternalLogFileName() {
		return String.format("%s%s%s", getInternalLogDirectoryName(), File.separator, Constants.FILE_LOG);
	}


	public static String getInternalLogDirectoryName() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_LOG);
	}


	public static String getLog4jPropertiesFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_LOG4J_PROPS);
	}

	
	public static String getLog4j2ConfigFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_LOG4J2_CONFIG);	
	}
	

	public static String getMongoFileName() {
		// A path in this system property replaces the default file in the conf directory;
		// getJobsFileName follows the same rule with its own property.
		String fileName = System.getProperty(Constants.PROP_MONGO_CONFIG, null);
		return fileName != null ? 
			fileName : String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_MONGO_CONFIG);
	}
	
	
	public static String getHubConfigFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_HUB_CONFIG);
	}


	public static String getJobsFileName() {
		String fileName = System.getProperty(Constants.PROP_JOBS, null);
		return fileName != null ? 
			fileName : String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_JOBS_CONFIG);
	}
	
	
	public static String getDropzoneLocation() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_DROPZONE);
	}
	
	
	public static String getPatternsFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_PATTERNS);
	}
	

	public static String getHostsFileName() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_HOSTS);
	}
	
	
	public static String getSharedWorpsacesLocation() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_WORKSPACES);
	}
	
	
	public static String getPinsLocation() {
		return String.format("%s%s%s", getHomeDirectory(), File.separator, Constants.DIR_PINS);
	}

	
	public static String makePinFileName(String pid) {
		return String.format("%s%s%s", getPinsLocation(), File.separator, pid);
	}

    
	public static String getDefaultKeyStore() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_KEY_STORE);
	}

	
	public static String getDefaultTrustStore() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_TRUST_STORE);
	}
	
	
	public static String getDefaultStorePass() {
		// Computed from the two long constants on each call; no property or file overrides it.
		return new ObfuscatedString(new long[] { -6653274223534961400L, 5483328730619330762L }).toString();
	}


	public static String getSequenceFile() {
		return String.format("%s%s%s", getConfDirectory(), File.separator, Constants.FILE_SEQ);
	}
	
	
	public static int getInteger(String key, int def) {
		try {
			// An unset key parses the default's own text back. A non-numeric value such as "abc"
			// also yields def instead of throwing.
			return Integer.parseInt(System.getProperty(key, "" + def));
		} catch(NumberFormatException e) {
		}
		return def;
	}
	
	
}

package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Hosts;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.database.Overflow;
import com.braterio.logfaces.server.plugins.PluginsManager;
import com.braterio.logfaces.server.receivers.Hub;
import com.braterio.logfaces.server.receivers.PivotChain;
import com.braterio.logfaces.server.receivers.Router;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;
import com.braterio.logfaces.server.util.Revision;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * The server's main. The home folder comes from the system property lfs.home, else the LFS_HOME
 * environment variable, else ".."; it runs until the process is stopped.
 */
public class Engine {

	// made only once logging is configured from the home folder
	private static Logger log;

	public static void main(String[] args) throws Exception {
		String home = System.getProperty(Constants.LFS_HOME, System.getenv(Constants.ENV_LFS_HOME));
		start(home != null ? home : Constants.DEFAULT_HOME);
		Runtime.getRuntime().addShutdownHook(new Thread(Engine::stop, "lfs-shutdown"));
		Thread.currentThread().join();
	}

	/**
	 * Loads the home folder's environment, deploying the configuration template on a first start,
	 * then brings up logging and the server's parts. lfs.inst defaults to the home folder.
	 */
	public static void start(String home) throws Exception {
		new File(home).mkdirs();
		if (System.getProperty(Constants.LFS_INST) == null) {
			System.setProperty(Constants.LFS_INST, home);
		}
		Environment.load(home);
		log = Environment.makeLoger(Engine.class.getName(), Environment.getInternalLogFileName());
		log.info(String.format("server %s starts in %s", Revision.getRevision().toFullString(), home));
		try {
			Configurator.getInstance();
			LogEventFactory.getInstance();
			Hosts.getInstance();
			try {
				PluginsManager.getInstance().initialize(Environment.getPluginsDirectory());
			} catch (Exception e) {
				log.error("plugins manager failed to start", e);
				Errors.getInstance().add(ErrorType.PLUGINS_FAILED);
			}
			PivotChain.getInstance().initialize();
			Router router = Router.getInstance();
			router.setPivot(PivotChain.getInstance());
			LogOverflow overflow = new Overflow();
			overflow.setDestination(router);
			router.setOverflow(overflow);
			router.initialize();
			HttpServer.getInstance().start();
			try {
				Hub.getInstance().initialize();
			} catch (Exception e) {
				log.error("receivers hub failed to start", e);
				Errors.getInstance().add(ErrorType.NET_HUB_INIT);
			}
			log.info("server is up");
		} catch (Exception e) {
			log.fatal("engine failed to start", e);
			Errors.getInstance().add(ErrorType.ENGINE_FAILED);
		}
	}

	/**
	 * Ends the parts in reverse order: the hub writes hub.properties and the event factory the
	 * sequence file.
	 */
	public static void stop() {
		Hub.getInstance().terminate();
		try {
			HttpServer.getInstance().stop();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		Router.getInstance().terminate();
		PivotChain.getInstance().terminate();
		PluginsManager.getInstance().terminate();
		LogEventFactory.getInstance().terminate();
		log.info("server stopped");
	}

}

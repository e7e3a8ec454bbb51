/*
 * Wraps a single Jetty Server around one ServletContextHandler that is created with the instance,
 * so servlets added before start, while running or after stop all land in the same context. start
 * reads the port from the options element, falling back to the default port, and binds either to
 * the host named by a system property or to the wildcard address. removeServlet rebuilds the
 * handler's holder and mapping arrays without the entries that belong to the given servlet. Every
 * public method except getInstance locks the instance, so starting, stopping, adding and removing
 * never overlap.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Options;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

/**
 * The in-process HTTP server. It listens on the remotingPort of lfs.xml's options, on the
 * address in com.braterio.logfaces.http.host or on all interfaces, and serves servlets that are
 * added and removed while it runs.
 */
public class HttpServer {

	private static Logger log = LogManager.getLogger(HttpServer.class);

	private static HttpServer instance;

	/**
	 * The context outlives each Server: a stop followed by a start builds a new Server around it,
	 * and the servlets registered earlier are still there.
	 */
	private final ServletContextHandler context = new ServletContextHandler();

	private Server server;

	public static synchronized HttpServer getInstance() {
		if (instance == null) {
			instance = new HttpServer();
		}
		return instance;
	}

	private HttpServer() {
	}

	public synchronized void start() throws Exception {
		Element options = Configurator.getInstance().getElement("options");
		// With no options element, or no remotingPort inside it, the port is
		// DEFAULT_REMOTING_PORT.
		int port = options == null ? Constants.DEFAULT_REMOTING_PORT
				: Options.fromXML(options).getInt(Constants.REMOTING_PORT, Constants.DEFAULT_REMOTING_PORT);
		String host = System.getProperty(Constants.PROP_HTTP_HOST);
		// A null, empty or all-space host binds the wildcard address, and the log line below then
		// shows ANYADDR instead.
		server = new Server(StringUtils.isBlank(host) ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
		server.setHandler(context);
		server.start();
		log.info(String.format("http server listens on %s:%d", StringUtils.isBlank(host) ? Constants.ANYADDR : host, port));
	}

	public synchronized void stop() throws Exception {
		// A stop before any start, or a second stop, does nothing; nulling the field lets a later
		// start build a fresh Server.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public synchronized void addServlet(Servlet servlet, String name, String pathSpec) {
		context.addServlet(new ServletHolder(name, servlet), pathSpec);
	}

	/**
	 * Removes the holders of this servlet and their path mappings.
	 */
	public synchronized void removeServlet(Servlet servlet) {
		ServletHandler handler = context.getServletHandler();
		List<ServletHolder> holders = new ArrayList<>();
		List<String> removed = new ArrayList<>();
		for (ServletHolder holder : handler.getServlets()) {
			// The match is by identity, so a servlet added under several names loses every holder,
			// and every name is collected for the mapping pass.
			if (holder.getServletInstance() == servlet) {
				removed.add(holder.getName());
			} else {
				holders.add(holder);
			}
		}
		// When no holder carries this servlet, the handler's arrays are left untouched.
		if (removed.isEmpty()) {
			return;
		}
		List<ServletMapping> mappings = new ArrayList<>();
		for (ServletMapping mapping : handler.getServletMappings()) {
			if (!removed.contains(mapping.getServletName())) {
				mappings.add(mapping);
			}
		}
		// Mappings are kept or dropped by servlet name, so only the path specs of the removed
		// holders go and every other servlet keeps its own.
		handler.setServletMappings(mappings.toArray(new ServletMapping[0]));
		handler.setServlets(holders.toArray(new ServletHolder[0]));
	}

}

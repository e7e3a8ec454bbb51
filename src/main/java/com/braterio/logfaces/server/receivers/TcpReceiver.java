/*
 * Accepts TCP or SSL socket connections on a daemon thread and starts one NodeThread per
 * connection. Each NodeThread decodes the stream with an XML, JSON or GELF bridge, fills in host,
 * source, time and domain, and hands every event to this receiver's listeners through
 * dispatchEvent. activateOptions starts the accept thread and waits until run has bound the server
 * socket and set active. shutdown clears active, interrupts the thread and closes the server
 * socket and every accepted socket. socketList is shared by the node threads and shutdown, tracks
 * open connections and is checked against maxConnections.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventBridge;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverFormat;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.decoders.GelfDecoder;
import com.braterio.logfaces.server.decoders.JsonLogEventBridge;
import com.braterio.logfaces.server.decoders.Log4jXmlEventBridge;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes TCP connections.
 * 
 */
public class TcpReceiver implements LogReceiver, LogEventProducer {
	private final Logger log = LogManager.getLogger(this.getClass());

	private Object id = UUID.randomUUID().toString();
	/**
	 * acceptCounter numbers the node threads from 1. The default limit of Integer.MAX_VALUE means
	 * connections are effectively uncapped.
	 */
	private int acceptCounter, maxConnections = Integer.MAX_VALUE;
	private ServerSocket serverSocket;
	/**
	 * Copy-on-write because node threads add and remove sockets while closeAllAcceptedSockets
	 * iterates over them.
	 */
	private List<Socket> socketList = new CopyOnWriteArrayList<Socket>();
	private List<LogEventConsumer> listeners = new CopyOnWriteArrayList<>();
	private Thread rxThread;
	/**
	 * With 30 retries two seconds apart, the fatal message reports about 60 seconds of consecutive
	 * accept failures.
	 */
	private int nofAcceptRetries = 30, acceptRetryRate = 2;
	private boolean active, serverTime;
	private Options options;
	/**
	 * Left null or blank, events keep whatever domain the decoder gave them.
	 */
	String domainName = null;

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String toString() {
		return String.format("%s %s (%s) receiver", getType(), getProtocol(),
				options.getString(Constants.DESCRIPTION));
	}

	@Override
	public void setOptions(Options o) throws Exception {
		if (o == null)
			return;
		// Same rules as the syslog receiver: stop, start, restart or only store, depending on
		// ENABLED and the current state.
		options = o.clone();
		if (isActive() && !options.getBoolean(Constants.ENABLED)) {
			shutdown(false);
			return;
		}
		if (!isActive() && options.getBoolean(Constants.ENABLED)) {
			activateOptions();
			return;
		}
		// if active and options changed, restart
		if (isActive()) {
			shutdown(false);
			activateOptions();
		}
	}

	@Override
	public Options getOptions() {
		return options;
	}

	@Override
	public ReceiverType getType() {
		return ReceiverType.valueOf(options.getString(Constants.TYPE));
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.valueOf(options.getString(Constants.PROTOCOL));
	}

	@Override
	public synchronized int getNumberOfConnections() {
		// Counts accepted connections that are still open.
		return socketList.size();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void activateOptions() throws Exception {
		if (active)
			return;

		serverTime = options.getString(Constants.TIME, "source")
				.equalsIgnoreCase("server");

		domainName = options.getString(EventAttribute.domainName.name(), null);

		// run performs the bind and sets active. As a daemon thread it does not keep the JVM
		// alive.
		rxThread = new Thread(this, "lfs-tcp-receiver");
		rxThread.setDaemon(true);
		rxThread.start();

		// wait for the receiver to bind
		int count = 0;
		// Polls every 100 ms and gives up after 51 passes, about 5.1 seconds. When binding fails,
		// run leaves active false, so the only sign here is this timeout.
		while (!active) {
			count++;
			Thread.sleep(100);
			if (count > 50)
				throw new Exception(String.format(
						"%s failed to bind, see internal log for details",
						this));
		}
	}

	@Override
	public synchronized void shutdown(boolean permanent) {
		// Cleared first so that the accept exception caused by closing the server socket is
		// treated as a shutdown and ends the loop instead of starting a retry.
		active = false;
		if (rxThread != null) {
			rxThread.interrupt();
			// The accept loop reads this field, so nulling it as well as interrupting the thread
			// ends the loop at its next check.
			rxThread = null;
		}
		doShutdown();
	}

	private synchronized void doShutdown() {
		log.trace(String.format("%s shutting down", this));
		active = false;
		// Listeners are cleared, so run adds the Router again on the next activation.
		listeners.clear();
		closeServerSocket();
		closeAllAcceptedSockets();
	}

	@Override
	public int getMaxConnections() {
		return maxConnections;
	}

	@Override
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	@Override
	public void addListener(LogEventConsumer consumer) {
		if (consumer != null && !listeners.contains(consumer)) {
			listeners.add(consumer);
		}
	}

	@Override
	public void removeListener(LogEventConsumer consumer) {
		if (consumer != null) {
			listeners.remove(consumer);
		}
	}

	@Override
	public void dispatchEvent(LogEvent event) {
		for (LogEventConsumer listener : listeners) {
			try {
				listener.handleLogEvent(event);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private ServerSocket createServerSocket() throws Exception {
		String host = options.getString(Constants.HOST);
		int port = options.getInt(Constants.PORT);
		if (Constants.ANYADDR.equals(host))
			host = null;

		ServerSocketFactory factory = ServerSocketFactory.getDefault();
		if (getProtocol().isSsl()) {
			// The keystore comes from the file named by a system property and is read with the
			// default type. An empty or wrong path makes FileInputStream throw, and run catches
			// that as a bind failure. Only key managers are supplied, so trust managers and the
			// random source are the JDK defaults.
			SSLContext sslContext = SSLContext.getInstance("SSL");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			String file = System.getProperty(
					Constants.PROP_SSL_KEYSTORE, "");
			String pass = System.getProperty(
					Constants.PROP_SSL_KEYPASS, "");

			try (FileInputStream keyStoreStream = new FileInputStream(file)) {
				keyStore.load(keyStoreStream, pass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass.toCharArray());
			sslContext.init(kmf.getKeyManagers(), null, null);
			factory = sslContext.getServerSocketFactory();
		}
		// A backlog of 0 lets the JDK choose its default queue length, and a null address binds to
		// all local interfaces.
		ServerSocket socket = factory.createServerSocket(port, 0, host != null ? InetAddress.getByName(host) : null);
		log.info(String.format("%s is bound to %s:%d", this,
				host == null ? Constants.LOCALHOST : host, port));

		return socket;
	}

	private void closeServerSocket() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Set to null even when close throws, so the next run never reuses a failed socket.
		serverSocket = null;
		log.trace("socket server closed");
	}

	private synchronized void closeAllAcceptedSockets() {
		// clean up: close all sockets accepted
		for (Socket socket : socketList)
			try {
				socket.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		socketList.clear();
		log.trace("all connections dumped");
	}

	@Override
	public void run() {
		log.trace(String.format("%s thread is up", this));
		// Clears anything left from an earlier run before binding again.
		closeServerSocket();
		closeAllAcceptedSockets();

		// create the receiver socket
		try {
			serverSocket = createServerSocket();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// active stays false, so activateOptions times out and reports the failure.
			active = false;
			doShutdown();
			return;
		}

		// Set only after a successful bind. This is the signal activateOptions waits for.
		active = true;
		addListener(Router.getInstance());
		// wait for incoming connection from node
		Socket socket = null;
		int failCount = 0;
		while (rxThread != null && !rxThread.isInterrupted()) {
			try {
				socket = serverSocket.accept();
				// A successful accept resets the failure count, and each connection gets its own
				// numbered thread.
				failCount = 0;
				new NodeThread(socket, ++acceptCounter).start();
			} catch (Exception e) {
				if (active) {
					failCount++;
					// The first failure is logged with its stack trace. On the 31st consecutive
					// failure a fatal message is logged and an error is recorded, then the count
					// resets so the report repeats after another 31.
					if (failCount == 1)
						log.error("server socket accept failed", e);
					if (failCount > nofAcceptRetries) {
						failCount = 0;
						log.fatal(String
								.format("%s network error, unable to accept socket connections during %d seconds, giving up",
										this, nofAcceptRetries
												* acceptRetryRate));
						Errors.getInstance().add(
								ErrorType.NET_SOCK_ACCEPT_FAILED);
					}
					try {
						// wait for the next iteration
						Thread.sleep(acceptRetryRate * 1000);
					} catch (InterruptedException e1) {
						log.trace("interrupted while recovering");
						// An interrupt during the back-off sleep ends the loop.
						break;
					}
				} else {
					// With active false the server socket was closed by shutdown, so the loop
					// exits without retrying.
					break;
				}
			}
		}
		log.info(String.format("%s is down", this));
	}

	private LogEventBridge<InputStream> makeBridge() {
		// The format defaults to xml. gelf uses the JSON bridge with a GELF decoder, and a name
		// that matches no constant makes valueOf throw.
		ReceiverFormat format = ReceiverFormat.valueOf(options.getString(
				Constants.FORMAT, "xml"));
		switch (format) {
		case gelf:
			return new JsonLogEventBridge(new GelfDecoder());
		case json:
			return new JsonLogEventBridge();
		case xml:
		default:
			return new Log4jXmlEventBridge();
		}
	}

	// handle socket in a separate thread
	private class NodeThread extends Thread implements LogEventProducer {
		private String name;
		private Socket socket;
		private String hostName;
		private String remoteInfo;

		NodeThread(Socket socket, int number) {
			this.name = String.format("lfs-node-%d", number);
			this.socket = socket;
			setName(name);
		}

		@Override
		public void run() {
			// The limit is checked inside the new thread. A rejected socket is closed without ever
			// being added to the list.
			if (socketList.size() >= maxConnections) {
				log.warn("There are "
						+ socketList.size()
						+ " connected applications - maximum allowed by this license. New connection is rejected.");
				try {
					socket.close();
				} catch (Exception e) {
				}
				return;
			}

			try {
				hostName = socket.getInetAddress().getHostName();
				remoteInfo = String.format("%s:%d", hostName, socket.getPort());
				// The read timeout defaults to 60000 ms. A non-integer property value throws
				// NumberFormatException, which the catch below logs before the connection is
				// closed.
				int timeout = Integer.parseInt(System.getProperty(
						Constants.PROP_SO_TIMEOUT, "60000")); // 1 minute
				socket.setSoTimeout(timeout);
				socket.setKeepAlive(true);
				// Added before any read, so shutdown can close the socket and it counts toward the
				// limit.
				socketList.add(socket);
				log.trace(String.format(
						"connection [%s] accepted from %s, timeout: %d, current %d",
						name, hostName, timeout, socketList.size()));

				// stream is provided by the node until some error happens
				LogEventBridge<InputStream> bridge = makeBridge();
				// Blocks while the bridge decodes the stream, calling this thread's dispatchEvent
				// for each event, until the stream ends or fails.
				bridge.produceEvents(socket.getInputStream(), this);

			} catch (Exception e) {
				log.error(String.format("%s failed, exiting", name), e);
			} finally {
				try {
					// Runs on every exit path, so the socket is always closed and removed from the
					// list.
					socket.close();
				} catch (IOException e) {
				}
				socketList.remove(socket);
				log.trace(String.format("connection [%s] removed, current %d",
						name, socketList.size()));
			}
		}

		@Override
		public void dispatchEvent(LogEvent e) {
			if (e == null)
				return;
			// set attributes not set in decoder
			if (Constants.UNKNOWN.equals(e.getHostName()))
				e.setHostName(hostName);
			e.getProperties().put(Constants.PROP_SOURCE, remoteInfo);
			if (serverTime) {
				// With server time selected, the event's own timestamp is overwritten with the
				// time of receipt.
				e.setLoggerTimeStamp(new Date().getTime());
			}
			if (!StringUtils.isBlank(domainName)) {
				e.setDomainName(domainName);
			}
			// Forwards to the outer receiver's listeners, which include the Router.
			TcpReceiver.this.dispatchEvent(e);
		}

		/**
		 * Consumers attach to the outer receiver, so these methods are empty.
		 */
		@Override
		public void addListener(LogEventConsumer listener) {
		}

		@Override
		public void removeListener(LogEventConsumer listener) {
		}
	}
}

/*
 * Builds and runs a syslog server for TCP, SSL or UDP from the receiver's options, and attaches a
 * new SyslogHandler that does the per-message work. activateOptions creates the server, waits
 * until the handler reports that it is initialized, then registers the Router as a consumer.
 * setOptions clones the options and starts, stops or restarts the server depending on the enabled
 * flag and the current state. Listener calls are forwarded to the current handler and are dropped
 * while there is none. shutdown detaches the handler and discards the server and its config, so
 * the next activation builds both anew.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.syslog4j.server.SyslogServerConfigIF;
import com.braterio.syslog4j.server.SyslogServerFactory;
import com.braterio.syslog4j.server.SyslogServerIF;
import com.braterio.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import com.braterio.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfig;
import com.braterio.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

import java.net.InetAddress;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * configure and run syslog server.
 * 
 */
public class SyslogReceiver implements LogReceiver, LogEventProducer {
	private static final Logger log = LogManager
			.getLogger(SyslogReceiver.class);

	/**
	 * A random identifier per receiver instance.
	 */
	private Object id = UUID.randomUUID().toString();
	private int maxConnections;
	private SyslogServerIF server;
	private SyslogServerConfigIF config;
	private SyslogHandler handler;
	private Options options;
	private boolean active;

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String toString() {
		return String.format("%s %s (%s) receiver", getType(), getProtocol(),
				options.getString(Constants.DESCRIPTION));
	}

	/**
	 * The cases are: active and now disabled, stop; inactive and now enabled, start; active and
	 * still enabled, restart so a new host, port or protocol takes effect; inactive and disabled,
	 * only store. The clone keeps later changes to the caller's Options object out of this
	 * receiver.
	 */
	@Override
	public void setOptions(Options o) throws Exception {
		if (o == null)
			return;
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
		// valueOf throws if the stored name matches no constant, so toString fails the same way.
		return ReceiverType.valueOf(options.getString(Constants.TYPE));
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.valueOf(options.getString(Constants.PROTOCOL));
	}

	@Override
	public void activateOptions() throws Exception {
		// Repeated calls on an active receiver are no-ops.
		if (active)
			return;

		initSyslogServer();

		// wait for the server to bind / spawn threads / etc.
		int count = 0;
		// Checks every 100 ms. count is incremented before the check, so the exception comes on
		// the 51st pass, after about 5.1 seconds. The server and config are discarded first, so a
		// later attempt starts fresh.
		while (!handler.isInitialized()) {
			count++;
			Thread.sleep(100);
			if (count > 50) {
				config.removeEventHandler(handler);
				server.shutdown();
				server = null;
				config = null;
				active = false;
				throw new Exception(String.format(
						"%s failed to bind, see internal log for details",
						this));
			}
		}

		// The Router is attached only after the handler is initialized, and only to this run's
		// handler.
		addListener(Router.getInstance());
		active = true;
	}

	private void initSyslogServer() throws Exception {
		Protocol protocol = getProtocol();
		String host = options.getString(Constants.HOST, null);
		int port = options.getInt(Constants.PORT);
		// The any-address constant is turned into a null host for the config.
		if (Constants.ANYADDR.equals(host))
			host = null;

		switch (protocol) {
		case tcp:
			config = new TCPNetSyslogServerConfig();
			break;
		case ssl:
			// The SSL keystore path and password come from system properties and default to empty
			// strings.
			config = new SSLTCPNetSyslogServerConfig();
			((SSLTCPNetSyslogServerConfig) config)
					.setKeyStore(System.getProperty(
							Constants.PROP_SSL_KEYSTORE, ""));
			((SSLTCPNetSyslogServerConfig) config)
					.setKeyStorePassword(System.getProperty(
							Constants.PROP_SSL_KEYPASS, ""));
			break;
		case udp:
			config = new UDPNetSyslogServerConfig();
			break;
		default:
			throw new Exception("protocol not supported");
		}

		// Every activation gets a new handler carrying the current options, so a restart picks up
		// changed settings.
		handler = new SyslogHandler(options);
		config.addEventHandler(handler);
		config.setHost(host);
		config.setPort(port);
		config.setUseStructuredData(true);

		// If the property is absent, -1 is passed to the config. If it is not an integer, parseInt
		// throws before the setter runs, the buffer size is left unset and the log reports
		// "default".
		int rxbufsize = -1;
		try {
			rxbufsize = Integer.parseInt(System.getProperty(
					Constants.PROP_SO_RCVBUF, "-1"));
			config.setReceiveBufferSize(rxbufsize);
		} catch (Exception e) {
			log.warn(String.format(
					"expecting valid integer at %s",
					Constants.PROP_SO_RCVBUF));
		}

		// The factory is selected by the protocol's enum name. When the host is null, the log
		// shows this machine's address.
		server = SyslogServerFactory.createInstance(protocol.name(), config);
		log.info(String.format("%s bound to %s:%d, rxbufsize: %s", this,
				host == null ? InetAddress.getLocalHost().getHostAddress()
						: host, port, rxbufsize < 0 ? "default" : rxbufsize));
	}

	@Override
	public void shutdown(boolean permanent) {
		// Shutting down an inactive receiver does nothing.
		if (!active)
			return;
		config.removeEventHandler(handler);
		server.shutdown();
		// Nulling server and config lets activateOptions build them again on the next start.
		server = null;
		config = null;
		active = false;
		log.info(String.format("%s is down", this));
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public int getNumberOfConnections() {
		return 0;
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
	public void run() {
	}

	@Override
	public void addListener(LogEventConsumer listener) {
		// Before the first activation the handler is null and the listener is dropped. After a
		// restart the new handler holds only the Router.
		if (handler != null)
			handler.addListener(listener);
	}

	@Override
	public void removeListener(LogEventConsumer listener) {
		if (handler != null)
			handler.removeListener(listener);
	}

	@Override
	public void dispatchEvent(LogEvent event) {

	}
}

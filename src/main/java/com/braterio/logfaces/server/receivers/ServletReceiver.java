package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.HttpServer;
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
import com.braterio.logfaces.server.decoders.JsonLogEventBridge;
import com.braterio.logfaces.server.decoders.Log4jXmlEventBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServletReceiver extends HttpServlet implements LogReceiver, LogEventProducer {

	private final Logger log = LogManager.getLogger(getClass());
	/**
	 * Random per instance, so each receiver object has its own identity.
	 */
	private Object id = UUID.randomUUID().toString();
	private Options options;
	private boolean active;
	private boolean serverTime;
	private String domainName = null;
	private LogEventBridge<InputStream> bridge;
	private List<LogEventConsumer> listeners = new CopyOnWriteArrayList<LogEventConsumer>();
	/**
	 * Carries the current POST request from doPost to dispatchEvent on the same thread.
	 */
	private ThreadLocal<HttpServletRequest> thLocal = new ThreadLocal<HttpServletRequest>();

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (log.isTraceEnabled()) {
			log.trace(req);
		}
		// for CORS
		String origin = req.getHeader("Origin");
		// Echoes the caller's origin, which browsers require when credentials are allowed; with no
		// Origin header the wildcard is sent.
		resp.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
		resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		resp.addHeader("Access-Control-Allow-Credentials", "true");
		resp.addHeader("Access-Control-Allow-Headers", "accept,origin,content-type,DNT,X-Mx-ReqToken,"
				+ "Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Accept-Encoding");
		resp.addHeader("Access-Control-Max-Age", "86400");
		// A 204 with no body ends the preflight.
		resp.sendError(204);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String origin = req.getHeader("Origin");
		resp.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
		resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		resp.addHeader("Access-Control-Allow-Credentials", "true");
		resp.addHeader("Access-Control-Allow-Headers", "accept,origin,content-type,DNT,X-Mx-ReqToken,"
				+ "Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Accept-Encoding");
		resp.addHeader("Access-Control-Max-Age", "86400");
		// GET delivers no events; it answers like a preflight.
		resp.sendError(204);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (!active) {
			// A receiver that is not active looks absent to clients.
			resp.sendError(404);
			return;
		}
		try {
			String origin = req.getHeader("Origin");
			resp.addHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
			resp.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			resp.addHeader("Access-Control-Allow-Credentials", "true");
			resp.addHeader("Access-Control-Allow-Headers", "accept,origin,content-type,"
					+ "DNT,X-Mx-ReqToken,Keep-Alive,User-Agent,X-Requested-With,"
					+ "If-Modified-Since,Cache-Control,Content-Type,Accept-Encoding");
			resp.addHeader("Access-Control-Max-Age", "86400");
			// Stored so that dispatchEvent, when called on this request thread, can read the
			// remote address.
			thLocal.set(req);
			bridge.produceEvents(req.getInputStream(), this);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure while decoding or delivering answers 400.
			resp.sendError(400);
		} finally {
			// Removed in finally because servlet threads are reused; a leftover request would tag
			// later events with the wrong address.
			thLocal.remove();
		}
	}

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String toString() {
		return String.format("%s (%s) receiver", getType(), options.getString(Constants.DESCRIPTION));
	}

	@Override
	public void setOptions(Options o) throws Exception {
		if (o == null) {
			return;
		}
		// Stored before any state change, so activateOptions and toString read the new values.
		this.options = o.clone();
		// Four cases by current state and the enabled option: active and now disabled shuts down;
		// inactive and now enabled activates; active and still enabled restarts to apply the new
		// options; inactive and still disabled only stores them.
		if (isActive() && !options.getBoolean(Constants.ENABLED)) {
			shutdown(false);
			return;
		}
		if (!isActive() && options.getBoolean(Constants.ENABLED)) {
			activateOptions();
			return;
		}
		if (isActive()) {
			shutdown(false);
			activateOptions();
		}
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
	public void dispatchEvent(LogEvent e) {
		if (e == null) {
			return;
		}
		// Null outside doPost, so events dispatched on other threads get no remote property.
		HttpServletRequest req = thLocal.get();
		if (req != null) {
			String remote = req.getRemoteAddr();
			// A missing address is stored as an empty string.
			e.getProperties().put("remote", remote != null ? remote : "");
		}
		if (serverTime) {
			// With server time, the source timestamp is replaced by the receive time in
			// milliseconds.
			e.setLoggerTimeStamp(new Date().getTime());
		}
		// A blank configured domain leaves the event's own domain.
		if (!StringUtils.isBlank(domainName)) {
			e.setDomainName(domainName);
		}
		for (LogEventConsumer listener : listeners) {
			try {
				listener.handleLogEvent(e);
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void activateOptions() throws Exception {
		if (active) {
			return;
		}
		// Any TIME value other than server, in any letter case, keeps the source timestamp; the
		// default is source.
		this.serverTime = options.getString(Constants.TIME, "source").equalsIgnoreCase("server");
		this.domainName = options.getString(EventAttribute.domainName.name(), null);
		this.bridge = makeBridge();
		String path = String.format("/receivers/%s/*", options.getString(Constants.PATH, "1"));
		HttpServer.getInstance().addServlet(this, path, path);
		// shutdown clears the listeners, so each activation has to add the Router again.
		addListener(Router.getInstance());
		active = true;
		log.info(String.format("%s is activated", this));
	}

	private LogEventBridge<InputStream> makeBridge() {
		// valueOf matches enum names exactly, so an unknown or differently cased format throws and
		// activation fails before the servlet is mounted.
		ReceiverFormat format = ReceiverFormat.valueOf(options.getString(Constants.FORMAT, "json"));
		switch (format) {
		case xml:
			return new Log4jXmlEventBridge();
		case json:
			return new JsonLogEventBridge();
		}
		return new JsonLogEventBridge();
	}

	@Override
	public Options getOptions() {
		return options;
	}

	@Override
	public ReceiverType getType() {
		return ReceiverType.servlet;
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.http;
	}

	@Override
	public void shutdown(boolean permanent) {
		// Marked inactive first, so POSTs that arrive during removal get 404.
		active = false;
		listeners.clear();
		HttpServer.getInstance().removeServlet(this);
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
		return 0;
	}

	@Override
	public void setMaxConnections(int maxConnections) {

	}

	@Override
	public void run() {

	}

}

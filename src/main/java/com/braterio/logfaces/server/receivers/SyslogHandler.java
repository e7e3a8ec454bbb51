/*
 * Receives callbacks from a syslog server, adjusts each incoming message's date and host according
 * to the options, converts it into a LogEvent and passes it to every registered consumer.
 * initialize must run before events arrive, because it reads the options into fields and registers
 * the parsing pattern that event() later fetches by this handler's pattern ID. destroy clears the
 * consumers and removes that pattern. SyslogReceiver polls isInitialized to learn that the server
 * has started.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.HostResolvePolicy;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.Patterns;
import com.braterio.syslog4j.server.SyslogServerEventIF;
import com.braterio.syslog4j.server.SyslogServerIF;
import com.braterio.syslog4j.server.SyslogServerSessionEventHandlerIF;

import java.net.SocketAddress;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * syslog event handler.
 * 
 */
public class SyslogHandler implements SyslogServerSessionEventHandlerIF, LogEventProducer {
    private static final Logger log = LogManager.getLogger(SyslogHandler.class);

    private Options options;
    /**
     * Key for this handler's compiled pattern in the shared Patterns singleton. Because it is a
     * fresh UUID per handler, handlers built from different options never overwrite each other's
     * pattern.
     */
    private String patternID = UUID.randomUUID().toString();
    /**
     * Set only by initialize. Before that call they stay false and the host policy stays standard.
     */
    private boolean useServerTime, debug, initialized;
    private String domainName;
    private HostResolvePolicy hostPolicy = HostResolvePolicy.standard;
    /**
     * Copy-on-write lets dispatchEvent iterate while consumers are added or removed from other
     * threads, without a ConcurrentModificationException.
     */
    private List<LogEventConsumer> listeners;
    private LogEventFactory factory = LogEventFactory.getInstance();

    public SyslogHandler(Options options) {
        this.options = options;
        this.listeners = new CopyOnWriteArrayList<>();
    }

    public void initialize(SyslogServerIF syslogServer) {
        Patterns.getInstance().buildPattern(patternID, options.getString(Constants.PATTERN));
        // Only the value "server", in any letter case, selects receipt time. The default "source"
        // keeps the timestamp carried in the message.
        useServerTime = options.getString(Constants.TIME, "source").equalsIgnoreCase("server");
        debug = options.getBoolean(Constants.DEBUG, false);
        domainName = options.getString(EventAttribute.domainName.name(), "");
        // valueOf throws IllegalArgumentException for a value that is not a constant name. That
        // exception leaves initialized false, so SyslogReceiver's wait for startup times out.
        hostPolicy = HostResolvePolicy.valueOf(
                options.getString(Constants.LOOKUP, HostResolvePolicy.standard.name()));
        initialized = true;
        log.info(String.format("syslog %s handler initialized for '%s'",
                options.getString(Constants.PROTOCOL), options.getString(Constants.DESCRIPTION)));
    }

    public void destroy(SyslogServerIF syslogServer) {
        listeners.clear();
        // Removing the pattern stops the singleton from holding entries for handlers that have
        // been discarded.
        Patterns.getInstance().removePattern(patternID);
        initialized = false;
        log.info(String.format("syslog %s handler destroyed", syslogServer.getProtocol()));
    }

    public Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
        log.info(String.format("%s syslog session opened with %s", syslogServer.getProtocol(), socketAddress));
        return null;
    }

    public void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress,
            SyslogServerEventIF event) {
        // The raw bytes are decoded with the platform default charset, only for the debug log.
        if (debug)
            log.debug(
                    String.format("[%s] says: '%s'", options.getString(Constants.DESCRIPTION), new String(event.getRaw())));
        if (useServerTime)
            event.setDate(new Date());

        switch (hostPolicy) {
        case standard: break; // host name from message
        case ip: event.setHost(event.getInetAddress().getHostAddress()); break; // ip address
        case dns: event.setHost(event.getInetAddress().getHostName()); break; // reverse DNS
        default: break;
        }
        
        // The pattern is looked up by ID on every event, using the instance that initialize
        // registered.
        LogEvent logEvent = factory.make(event, domainName, Patterns.getInstance().getPattern(patternID));
        dispatchEvent(logEvent);
    }

    public void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
        log.error(exception.getMessage(), exception);
    }

    public void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
        log.info(String.format("%s syslog session closed with %s", syslogServer.getProtocol(), socketAddress));
    }

    @Override
    public void addListener(LogEventConsumer consumer) {
        // Null and already-registered consumers are ignored, so each consumer receives an event at
        // most once.
        if (consumer != null && !listeners.contains(consumer))
            listeners.add(consumer);
    }

    @Override
    public void removeListener(LogEventConsumer consumer) {
        if (consumer != null)
            listeners.remove(consumer);
    }

    @Override
    public void dispatchEvent(LogEvent event) {
        // Consumers are called in registration order, and an exception from one is caught so the
        // rest still receive the event.
        for (LogEventConsumer listener : listeners)
            try {
                listener.handleLogEvent(event);
            } catch (Exception e) {
            }
    }

    public boolean isInitialized() {
        return initialized;
    }
}

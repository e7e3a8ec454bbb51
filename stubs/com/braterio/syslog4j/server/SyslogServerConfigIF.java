/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server;

/**
 * A graylog2 server configuration that also takes handlers of this package.
 */
public interface SyslogServerConfigIF extends org.graylog2.syslog4j.server.SyslogServerConfigIF {

    default void addEventHandler(SyslogServerSessionEventHandlerIF handler) {
        addEventHandler(new SyslogServerFactory.Handler(handler));
    }

    default void removeEventHandler(SyslogServerSessionEventHandlerIF handler) {
        getEventHandlers().removeIf(h -> h instanceof SyslogServerFactory.Handler
                && ((SyslogServerFactory.Handler) h).handler == handler);
    }

    /**
     * Only the UDP socket takes a receive buffer size; the TCP configurations ignore it.
     */
    default void setReceiveBufferSize(int size) {
    }
}

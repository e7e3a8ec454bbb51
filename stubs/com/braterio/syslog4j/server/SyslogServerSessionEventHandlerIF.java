/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server;

import java.net.SocketAddress;

/**
 * Called by a running server: initialize once it is up, event for each message, destroy when it
 * stops.
 */
public interface SyslogServerSessionEventHandlerIF {

    void initialize(SyslogServerIF syslogServer);

    void destroy(SyslogServerIF syslogServer);

    Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress);

    void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event);

    void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception);

    void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout);
}

/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server;

import com.braterio.syslog4j.server.impl.event.SyslogServerEvent;
import com.braterio.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import com.braterio.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.graylog2.syslog4j.server.impl.AbstractSyslogServer;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServer;
import org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;

/**
 * Starts graylog2 servers directly rather than through graylog2's registry, which keeps one server
 * per protocol name, so that several servers of one protocol can run side by side.
 */
public class SyslogServerFactory {

    /**
     * Returns a server already running on its own daemon thread.
     */
    public static SyslogServerIF createInstance(String protocol, SyslogServerConfigIF config) {
        AbstractSyslogServer server = "udp".equals(protocol) ? new Udp() : "ssl".equals(protocol) ? new Ssl() : new Tcp();
        server.initialize(protocol, config);
        Thread thread = new Thread(server, "lfs-syslog-" + protocol);
        thread.setDaemon(true);
        server.setThread(thread);
        thread.start();
        return (SyslogServerIF) server;
    }

    static class Udp extends UDPNetSyslogServer implements SyslogServerIF {
        @Override
        protected DatagramSocket createDatagramSocket() throws SocketException, UnknownHostException {
            DatagramSocket socket = super.createDatagramSocket();
            int size = ((UDPNetSyslogServerConfig) syslogServerConfig).getReceiveBufferSize();
            // graylog2's UDPNetSyslogServer opens the socket without setting a receive buffer
            // size, so this stub sets one only when a size above 0 was given; the config's default
            // of -1 keeps the system's size.
            if (size > 0) {
                socket.setReceiveBufferSize(size);
            }
            return socket;
        }
    }

    static class Tcp extends TCPNetSyslogServer implements SyslogServerIF {
    }

    static class Ssl extends SSLTCPNetSyslogServer implements SyslogServerIF {
    }

    /**
     * Hands graylog2's calls on to a handler of this package, with this package's event types.
     */
    static class Handler implements org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF {
        final SyslogServerSessionEventHandlerIF handler;

        Handler(SyslogServerSessionEventHandlerIF handler) {
            this.handler = handler;
        }

        @Override
        public void initialize(org.graylog2.syslog4j.server.SyslogServerIF server) {
            handler.initialize((SyslogServerIF) server);
        }

        @Override
        public void destroy(org.graylog2.syslog4j.server.SyslogServerIF server) {
            handler.destroy((SyslogServerIF) server);
        }

        @Override
        public Object sessionOpened(org.graylog2.syslog4j.server.SyslogServerIF server, SocketAddress address) {
            return handler.sessionOpened((SyslogServerIF) server, address);
        }

        @Override
        public void event(Object session, org.graylog2.syslog4j.server.SyslogServerIF server, SocketAddress address,
                org.graylog2.syslog4j.server.SyslogServerEventIF event) {
            InetAddress sender = ((InetSocketAddress) address).getAddress();
            handler.event(session, (SyslogServerIF) server, address,
                    event instanceof org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent
                            ? new StructuredSyslogServerEvent(
                                    (org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent) event, sender)
                            : new SyslogServerEvent(event, sender));
        }

        @Override
        public void exception(Object session, org.graylog2.syslog4j.server.SyslogServerIF server, SocketAddress address,
                Exception exception) {
            handler.exception(session, (SyslogServerIF) server, address, exception);
        }

        @Override
        public void sessionClosed(Object session, org.graylog2.syslog4j.server.SyslogServerIF server, SocketAddress address,
                boolean timeout) {
            handler.sessionClosed(session, (SyslogServerIF) server, address, timeout);
        }
    }
}

/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server.impl.event;

import com.braterio.syslog4j.SyslogFacility;
import com.braterio.syslog4j.SyslogLevel;
import com.braterio.syslog4j.server.SyslogServerEventIF;

import java.net.InetAddress;
import java.util.Date;

/**
 * A message parsed by graylog2, with the address of its sender.
 */
public class SyslogServerEvent implements SyslogServerEventIF {

    private final org.graylog2.syslog4j.server.SyslogServerEventIF event;
    private final InetAddress inetAddress;

    public SyslogServerEvent(org.graylog2.syslog4j.server.SyslogServerEventIF event, InetAddress inetAddress) {
        this.event = event;
        this.inetAddress = inetAddress;
        // graylog2 leaves the host name in front of the message of an RFC 3164 event
        String host = event.getHost(), message = event.getMessage();
        if (host != null && message != null && message.startsWith(host + " ")) {
            event.setMessage(message.substring(host.length() + 1));
        }
    }

    @Override
    public byte[] getRaw() {
        return event.getRaw();
    }

    @Override
    public void setDate(Date date) {
        event.setDate(date);
    }

    @Override
    public void setHost(String host) {
        event.setHost(host);
    }

    @Override
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    @Override
    public SyslogLevel getLevel() {
        return SyslogLevel.values()[event.getLevel() & 7];
    }

    public String getHost() {
        return event.getHost();
    }

    public Date getDate() {
        return event.getDate();
    }

    public String getMessage() {
        return event.getMessage();
    }

    public SyslogFacility getFacility() {
        int code = event.getFacility();
        return code >= 0 && code < SyslogFacility.DEFAULT.ordinal() ? SyslogFacility.values()[code] : SyslogFacility.DEFAULT;
    }
}

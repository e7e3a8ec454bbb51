/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server.impl.event.structured;

import com.braterio.syslog4j.impl.message.structured.StructuredSyslogMessage;
import com.braterio.syslog4j.server.impl.event.SyslogServerEvent;

import java.net.InetAddress;

/**
 * An RFC 5424 message parsed by graylog2.
 */
public class StructuredSyslogServerEvent extends SyslogServerEvent {

    private final org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent event;

    public StructuredSyslogServerEvent(org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent event,
            InetAddress inetAddress) {
        super(event, inetAddress);
        this.event = event;
    }

    public String getProcessId() {
        return event.getProcessId();
    }

    public String getApplicationName() {
        return event.getApplicationName();
    }

    public StructuredSyslogMessage getStructuredMessage() {
        return new StructuredSyslogMessage(event.getStructuredMessage());
    }
}

/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.impl.message.structured;

import java.util.Map;

/**
 * The message text, process id and structured data (SD-ID to its parameters) of an RFC 5424
 * message.
 */
public class StructuredSyslogMessage {

    private final org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage message;

    public StructuredSyslogMessage(org.graylog2.syslog4j.impl.message.structured.StructuredSyslogMessage message) {
        this.message = message;
    }

    public String getMessage() {
        return message.getMessage();
    }

    public String getProcId() {
        return message.getProcId();
    }

    public Map<String, Map<String, String>> getStructuredData() {
        return message.getStructuredData();
    }
}

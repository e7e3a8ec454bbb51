/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server;

import com.braterio.syslog4j.SyslogLevel;

import java.net.InetAddress;
import java.util.Date;

public interface SyslogServerEventIF {

    byte[] getRaw();

    void setDate(Date date);

    void setHost(String host);

    /**
     * The address of the sender of the message.
     */
    InetAddress getInetAddress();

    SyslogLevel getLevel();
}

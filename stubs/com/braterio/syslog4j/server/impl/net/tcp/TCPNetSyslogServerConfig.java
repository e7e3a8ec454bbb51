/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server.impl.net.tcp;

import com.braterio.syslog4j.server.SyslogServerConfigIF;

public class TCPNetSyslogServerConfig extends org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig
        implements SyslogServerConfigIF {
}

/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j.server.impl.net.udp;

import com.braterio.syslog4j.server.SyslogServerConfigIF;

public class UDPNetSyslogServerConfig extends org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig
        implements SyslogServerConfigIF {

    private int receiveBufferSize = -1;

    @Override
    public void setReceiveBufferSize(int size) {
        receiveBufferSize = size;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }
}

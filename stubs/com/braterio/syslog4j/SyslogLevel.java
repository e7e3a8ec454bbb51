/*
 * Stand-in for the maker's fork of syslog4j (com.braterio.syslog4j), which no registry serves.
 * It holds only what the server calls and hands the work on to org.graylog2:syslog4j.
 */
package com.braterio.syslog4j;

/**
 * Syslog severities in the order of their codes, EMERGENCY being 0 and DEBUG 7.
 */
public enum SyslogLevel {
    EMERGENCY, ALERT, CRITICAL, ERROR, WARN, NOTICE, INFO, DEBUG
}

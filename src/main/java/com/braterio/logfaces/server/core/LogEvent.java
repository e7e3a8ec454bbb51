package com.braterio.logfaces.server.core;

import java.io.Serializable;
import java.util.Map;

/**
 * One log event as the server receives, filters and routes it.
 */
public interface LogEvent extends Serializable {

	Object getId();

	LogEvent clone();

	long getLoggerTimeStamp();

	void setLoggerTimeStamp(long timeStamp);

	String getDomainName();

	void setDomainName(String domainName);

	String getHostName();

	void setHostName(String hostName);

	String getLoggerName();

	String getMessage();

	/**
	 * The event's own map, so changes to it change the event.
	 */
	Map<String, String> getProperties();

}

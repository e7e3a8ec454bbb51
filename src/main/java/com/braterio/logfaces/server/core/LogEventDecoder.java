/*
 * Contract for turning one raw text payload into a list of log events.
 */
package com.braterio.logfaces.server.core;

import java.util.List;

public interface LogEventDecoder {
	List<LogEvent> decode(String data);
}

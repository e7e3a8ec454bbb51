/*
 * Contract for a source that registers consumers and dispatches events to them.
 */
package com.braterio.logfaces.server.core;

public interface LogEventProducer {

	void addListener(LogEventConsumer listener);

	void removeListener(LogEventConsumer listener);

	void dispatchEvent(LogEvent event);
	
}

/*
 * Contract for adapters that read log events from an input stream and hand them to a producer.
 */
package com.braterio.logfaces.server.core;

import java.io.InputStream;

public interface LogEventBridge<T extends InputStream> {

	void produceEvents(T stream, LogEventProducer producer);
	
}

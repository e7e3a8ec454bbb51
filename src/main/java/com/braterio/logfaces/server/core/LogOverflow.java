/*
 * Contract for an initializable spill store that accepts events, reports its size and size on
 * disk, and is linked to a producer as its destination.
 */
package com.braterio.logfaces.server.core;

public interface LogOverflow extends Initializable {

	void put(LogEvent event);

	long getSize();

	long getSizeOnDisk();

	void setDestination(LogEventProducer destination);

	LogEventProducer getDestination();

	void cleanup();

	void purge();

}

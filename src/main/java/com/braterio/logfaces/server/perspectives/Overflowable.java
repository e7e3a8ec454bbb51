package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.core.LogEvent;

/**
 * Overflow storages must implement this interface. It gets free disposable events,
 * it is up to overflow storage to decide what to do with them.
 *
 */
public interface Overflowable {

	/**
	 * Performs any initialization tasks of the overflow storage.
	 */
	public void initialize();
	
	/**
	 * Tells overflow storage that it has no more work to do.
	 */
	public void terminate();
	
	/**
	 * Takes free event. Overflow storage must perform it's operations as quick and
	 * lightweight as possible.
	 * @param event a single disposable event
	 */
	public void put(LogEvent event);
	
	/**
	 * @return the number of events that overflow storage hold.
	 */
	public long getSize();
}

package com.braterio.logfaces.server.core;

/** provide means to set internal time */
public interface TimeService {

	/** returns the current time relative to 1970/01/01 */
	long getTime();

	/**
	 * sets the time in milliseconds since January 1st 1970.
	 * 
	 * @param time
	 *            the new time in milliseconds
	 */
	void setTime(long time);
}

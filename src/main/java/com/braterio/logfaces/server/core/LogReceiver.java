/*
 * Contract for a runnable receiver with a type and protocol. It takes options and applies them
 * through activateOptions, can be shut down with or without force, and reports its active state
 * and connection counts against a settable maximum.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.conf.Options;

public  interface LogReceiver extends Runnable {
	
	public Object getId();

	public void setOptions(Options options) throws Exception;

	public void activateOptions() throws Exception;

	public Options getOptions();
	
	public ReceiverType getType(); 

	public Protocol getProtocol(); 
	
	public void shutdown(boolean force);

	public boolean isActive();

	public int getNumberOfConnections();

	public int getMaxConnections();

	public void setMaxConnections(int max);

}

/*
 * Lifecycle contract: initialize, terminate, restart, and a flag that reports readiness.
 */
package com.braterio.logfaces.server.core;

public interface Initializable {
	
	void initialize() throws Exception;

	void terminate();
	
	void restart() throws Exception;
	
	boolean isInitialized();

}

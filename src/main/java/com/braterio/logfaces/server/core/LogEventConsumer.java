/*
 * Contract for a named sink that filters events through assertEvent and optional criteria. It
 * handles and flushes events, and it can be paused, resumed, resized and given an overflow store.
 */
package com.braterio.logfaces.server.core;

import com.braterio.logfaces.server.criteria.CriteriaFilter;

public interface LogEventConsumer {

	String getName();

	boolean assertEvent(LogEvent event);
	
	void handleLogEvent(LogEvent event) throws Exception;

	void flush() throws Exception;

	int getQueueSize();

	void setQueueSize(int queueSize);

	void setOverflow(LogOverflow overflow);

	LogOverflow getOverflow();

	void pause();

	void resume();

	void setCriteria(CriteriaFilter criteria);
	
	CriteriaFilter getCriteria();
	
	boolean hasCriteria();

}

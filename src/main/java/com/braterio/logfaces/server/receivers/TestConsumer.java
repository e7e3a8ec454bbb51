/*
 * A consumer that stores every event it handles in a list, in arrival order, for reading back
 * through getEvents. All other interface methods do nothing or return null, zero or false.
 */
package com.braterio.logfaces.server.receivers;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.List;

public class TestConsumer implements LogEventConsumer {
	/**
	 * A plain ArrayList that is not synchronized and is returned as is, so events handled later
	 * appear in a list already obtained from getEvents.
	 */
	private List<LogEvent> events = Lists.newArrayList();

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean assertEvent(LogEvent event) {
		// Accepts every event, with no filtering.
		return true;
	}

	@Override
	public void handleLogEvent(LogEvent event) throws Exception {
		events.add(event);
	}

	@Override
	public void flush() throws Exception {
	}

	@Override
	public int getQueueSize() {
		return 0;
	}

	@Override
	public void setQueueSize(int queueSize) {
	}

	@Override
	public void setOverflow(LogOverflow overflow) {
	}

	@Override
	public LogOverflow getOverflow() {
		return null;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void setCriteria(CriteriaFilter criteria) {
	}

	@Override
	public CriteriaFilter getCriteria() {
		return null;
	}

	@Override
	public boolean hasCriteria() {
		return false;
	}
	
	public List<LogEvent> getEvents() {
		return events;
	}
}

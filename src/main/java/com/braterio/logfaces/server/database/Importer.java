/*
 * Collects imported events and sends each one to the Router singleton's handleLogEvent. Each event
 * is postprocessed by the LogEventFactory as it arrives and then buffered. The buffer is emptied
 * when it reaches queueSize, on flush, and on terminate or restart, and imported counts how many
 * events have been sent in total. handleLogEvent and flush lock the instance, so an event is never
 * added while a flush is underway. The overflow, pause and criteria members do nothing, and
 * assertEvent accepts every event.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.receivers.Router;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Commits imported events. There is no event database, so they are numbered and committed to the
 * router, each time the buffer holds queueSize events and on flush.
 */
public class Importer implements LogEventConsumer, Initializable {

	private final Logger log = LogManager.getLogger(getClass());
	/**
	 * Read and changed only under the instance lock, in handleLogEvent and flush.
	 */
	private List<LogEvent> buffer = Lists.newArrayList();
	private int queueSize = Constants.DEFAULT_DATABASE_COMMIT_BUFFER;
	/**
	 * Grows by the buffer's size at each flush that succeeds; terminate and restart leave it as it
	 * is.
	 */
	private long imported;
	private boolean initialized;

	@Override
	public void initialize() throws Exception {
		initialized = true;
	}

	/**
	 * Commits what the buffer still holds.
	 */
	@Override
	public void terminate() {
		try {
			// A failing flush is only logged here, so terminate still clears the initialized flag.
			flush();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		initialized = false;
	}

	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public String getName() {
		return "importer";
	}

	@Override
	public boolean assertEvent(LogEvent event) {
		return true;
	}

	@Override
	public synchronized void handleLogEvent(LogEvent event) throws Exception {
		// Postprocessing happens on arrival rather than at flush time, so every buffered event is
		// already prepared by the factory.
		LogEventFactory.getInstance().postprocess(event);
		buffer.add(event);
		// With queueSize 100 the hundredth event triggers the flush; a queueSize of 0 or below
		// flushes after every event, since the size is then at least 1.
		if (buffer.size() >= queueSize) {
			flush();
		}
	}

	@Override
	public synchronized void flush() throws Exception {
		for (LogEvent event : buffer) {
			// An exception from the router stops the loop and reaches the caller, leaving both the
			// buffer and the count as they were.
			Router.getInstance().handleLogEvent(event);
		}
		imported += buffer.size();
		buffer.clear();
	}

	/**
	 * The number of events committed so far.
	 */
	public long getImported() {
		return imported;
	}

	@Override
	public int getQueueSize() {
		return queueSize;
	}

	@Override
	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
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

}

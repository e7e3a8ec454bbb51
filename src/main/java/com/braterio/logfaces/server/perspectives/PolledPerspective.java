package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.access.Role;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.receivers.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used for polling operations. Every access to poll operation updates internal timestamp.
 * If the poll queue is full, dispatching blocks for up to 10 seconds waiting for
 * the consumer to re-poll.
 *
 */
public class PolledPerspective extends LogPerspective {

	private long accessTime;
	private Logger log = LogManager.getLogger(getClass());
	private BlockingQueue<LogEvent> pollQueue;
	private boolean fullWarning;

	public PolledPerspective(String name, CriteriaFilter filter, Role role) {
		super(name);

		setRole(role);
		setCriteria(filter);
		// The poll queue is always 500, independent of queueSize.
		this.pollQueue = new ArrayBlockingQueue<LogEvent>(500, true);
		// The router is the producer, so resume() can register this perspective with it.
		this.producer = Router.getInstance();
		this.accessTime = System.currentTimeMillis();

		log.debug("created: " + name);
	}

	/**
	 * Returns available number of events or blocks until timeout expires or at least one event is
	 * added to polling queue.
	 * 
	 * @param timeout the timeout in seconds
	 * @return list of available events or null if timeout expired but no events available
	 */
	public List<LogEvent> poll(long timeout) {
		try {
			// Updated on every poll call, even one that times out with no events.
			accessTime = System.currentTimeMillis();
			List<LogEvent> ret = new ArrayList<LogEvent>();
			// Waits up to timeout seconds only for the first event, then drains the rest without
			// waiting. For example, with 3 events queued all 3 return at once.
			LogEvent event = pollQueue.poll(timeout, TimeUnit.SECONDS);
			if (event == null)
				return null;
			do {
				ret.add(event);
				event = pollQueue.poll();
			} while (event != null);
			return ret;
		}
		catch (InterruptedException e) {
			log.warn(name + " polling is dropped");
		}
		return null;
	}

	/**
	 * Pushes qualified events to polling queue.
	 * If an event can not be added within 10 seconds, it is dropped
	 * and the full queue flag is set.
	 */
	@Override
	public void dispatchEvent(LogEvent event) {
		try {
			// Blocks the dispatcher thread for up to 10 seconds. Meanwhile the parent queue keeps
			// filling and further events go to the overflow.
			if (!pollQueue.offer(event, 10, TimeUnit.SECONDS)) {
				// Once set, this flag is never cleared in this class.
				if (!fullWarning) {
					fullWarning = true;
				}
			}
		}
		catch (InterruptedException e) {
			// kept for the dispatcher loop, which ends on it
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			log.warn("queueEvent failed: ", e);
		}
	}

	/**
	 * @return system.currentTimeMillis at last activity of polling perspective
	 */
	public long getAccessTime() {
		return accessTime;
	}
}

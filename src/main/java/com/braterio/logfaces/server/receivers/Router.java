/*
 * Accepts log events from receivers, filters them through an optional pivot node and puts accepted
 * ones on a bounded queue. A single dispatcher thread drains that queue into the registered
 * listeners. handleLogEvent never waits: when the queue is full, the event goes to the overflow
 * store if one is set. Counters kept on intake feed a simple events-per-second benchmark.
 * initialize must run before events are accepted, and terminate drops queued events and all
 * listeners.
 */
package com.braterio.logfaces.server.receivers;

import com.braterio.logfaces.server.core.BenchType;
import com.braterio.logfaces.server.core.Benchmarked;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Router implements Initializable, LogEventConsumer, LogEventProducer, Benchmarked {
	
	private static Router instance;	
	private final Logger log = LogManager.getLogger(getClass());
	private PivotNode pivot;
	private List<LogEventConsumer> listeners;
	private BlockingQueue<LogEvent> eventQueue;
	/**
	 * Capacity is read only when initialize creates the queue, so setQueueSize takes effect on the
	 * next restart.
	 */
	private int queueSize = 1000;
	private Thread dispatcherThread;
	private boolean initialized;
	private LogOverflow overflow;
	// benchmarking
	private long totalCount = 0;
	private long lastAvgCount = 0;
	private long lastActCount = 0;
	private float eventRateAvg = 0;
	private float eventRateMax = 0;
	private long lastCheckTime = System.currentTimeMillis();
	private long lastBenchmarkTime = System.currentTimeMillis();

	private Router() {
		this.listeners = new CopyOnWriteArrayList<LogEventConsumer>();
	}

	public static synchronized Router getInstance() {
		if (instance == null) {
			instance = new Router();
		}
		return instance;
	}

	@Override
	public void initialize() throws Exception {
		if (initialized) {
			return;
		}
		// A fair queue, so blocked threads are served in arrival order.
		eventQueue = new ArrayBlockingQueue<LogEvent>(queueSize, true);
		if (overflow != null) {
			overflow.initialize();
		}
		dispatcherThread = new Thread(new Dispatcher(), "lfs-router");
		// Set before the thread starts, because the dispatcher loop runs only while this flag is
		// true.
		initialized = true;
		dispatcherThread.start();
		log.info("router is ready to dispatch events");
	}

	@Override
	public void terminate() {
		if (!initialized) {
			return;
		}
		// Cleared before the interrupt so the dispatcher exits instead of looping back into take.
		initialized = false;
		dispatcherThread.interrupt();
		// Listeners must register again after a restart; events still queued are discarded by the
		// clear below.
		listeners.clear();
		if (overflow != null) {
			overflow.terminate();
		}
		log.info("router terminated");
		eventQueue.clear();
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
		return "lfs-router";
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

	@Override
	public LogOverflow getOverflow() {
		return overflow;
	}

	@Override
	public void setOverflow(LogOverflow overflow) {
		this.overflow = overflow;
	}

	@Override
	public boolean assertEvent(LogEvent event) {
		// With no pivot set, every event is accepted.
		return pivot == null ? true : pivot.pivotThrough(event);
	}

	@Override
	public synchronized void handleLogEvent(LogEvent event) throws Exception {
		if (!initialized) {
			return;
		}
		if (!assertEvent(event)) {
			return;
		}
		try {
			// Counting happens before the offer, so events that go to overflow or are lost are
			// still counted.
			lastAvgCount++;
			lastActCount++;
			totalCount++;
			// A zero timeout makes offer return at once; on a full queue the event goes to
			// overflow, and with no overflow set it is lost.
			if (!eventQueue.offer(event, 0, TimeUnit.MILLISECONDS)) {
				// queue is full
				if (overflow != null) {
					overflow.put(event);
				}
			}
		} catch (InterruptedException e) {
			// terminated
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Errors.getInstance().add(ErrorType.NET_ROUTE_FAILED);
		}
	}

	@Override
	public void flush() throws Exception {

	}

	@Override
	public void addListener(LogEventConsumer consumer) {
		if (!listeners.contains(consumer)) {
			listeners.add(consumer);
		}
	}

	@Override
	public void removeListener(LogEventConsumer consumer) {
		listeners.remove(consumer);
	}

	@Override
	public void dispatchEvent(LogEvent event) {
		// A failing listener is logged and recorded without stopping delivery to the rest.
		for (LogEventConsumer listener : listeners) {
			try {
				listener.handleLogEvent(event);
			} catch (Exception e) {
				log.error("notifyListeners", e);
				Errors.getInstance().add(ErrorType.NET_ROUTE_FAILED);
			}
		}
	}

	class Dispatcher implements Runnable {

		@Override
		public void run() {
			// take blocks until an event arrives; the interrupt from terminate ends the loop, and
			// any other throwable is swallowed so one bad event does not stop dispatching.
			while (initialized) {
				try {
					LogEvent event = eventQueue.take();
					dispatchEvent(event);
				} catch (InterruptedException e) {
					break;
				} catch (Throwable e) {

				}
			}
		}
	}

	@Override
	public void updateBenchmark() {
		// Rate over the window since the last call, in events per millisecond, then scaled to
		// seconds: 500 events over 2000 ms give 0.25, that is 250 evt/sec.
		float newRate = (float) lastAvgCount / (System.currentTimeMillis() - lastCheckTime);
		newRate *= 1000;
		// Each call halves the weight of older history: a previous 100 and a new 250 give 175.
		eventRateAvg = (eventRateAvg + newRate) / 2;
		if (newRate > eventRateMax) {
			eventRateMax = newRate;
		}
		lastCheckTime = System.currentTimeMillis();
		lastAvgCount = 0;
		log.trace(String.format("inflow rate avg %.0f (evt/sec), max %.0f (evt/sec), total rxed: %d", eventRateAvg,
				eventRateMax, totalCount));
	}

	@Override
	public float getBenchmark(BenchType type) {
		switch (type) {
		case INFLOW_LAST:
			return lastAvgCount;
		case INFLOW_TOTAL:
			return totalCount;
		case INFLOW_RATE_AVG:
			return eventRateAvg;
		case INFLOW_RATE_MAX:
			return eventRateMax;
		case INFLOW_RATE_ACT:
			// Uses its own counter and timestamp, so reading the actual rate resets only that
			// window and leaves updateBenchmark's untouched; it can still raise the recorded
			// maximum.
			float actRate = (float) lastActCount / (System.currentTimeMillis() - lastBenchmarkTime);
			actRate *= 1000;
			if (actRate > eventRateMax) {
				eventRateMax = actRate;
			}
			lastActCount = 0;
			lastBenchmarkTime = System.currentTimeMillis();
			return actRate;
		default:
			return 0;
		}
	}

	@Override
	public void resetBenchmark() {
		lastCheckTime = System.currentTimeMillis();
		lastBenchmarkTime = lastCheckTime;
		totalCount = 0;
		lastActCount = 0;
		lastAvgCount = 0;
		eventRateAvg = 0;
		eventRateMax = 0;
	}

	public PivotNode getPivot() {
		return pivot;
	}

	public void setPivot(PivotNode pivot) {
		this.pivot = pivot;
	}
}

package com.braterio.logfaces.server.perspectives;

import com.braterio.logfaces.server.access.Role;
import com.braterio.logfaces.server.core.Initializable;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventConsumer;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents one component of LogFaces server. It consumes log
 * events and when some of them qualify filtering criteria, it posts them
 * to its own queue which asynchronously delivers them to it's dispatcher.
 * If queue is full then it tries to post them into the overflow.
 *
 */
public class LogPerspective implements LogEventConsumer, LogEventProducer, Initializable {

	private Logger log = LogManager.getLogger(getClass());
	private Thread dispatcherThread;
	protected LogEventProducer producer;
	protected LogEventProducer dispatcher;
	protected BlockingQueue<LogEvent> eventQueue;
	protected CriteriaFilter criteria;
	protected Role role;
	protected String name;
	protected boolean paused;
	protected int queueSize = 500;
	protected LogOverflow overflow;
	protected long totalCounter, commitTimeCounter;
	protected float throughput;

	/**
	 * Creates new perspective using default settings: queue size of 500, without
	 * any criteria and overflow.
	 * @param name perspective name (displayed in diagnostics)
	 */
	public LogPerspective(String name) {
		this.name = name;
		// Starts paused. Nothing is consumed until resume() starts the dispatcher thread and
		// registers with the producer, so the producer must be set before resume().
		this.paused = true;
		// By default the dispatcher is this perspective, whose dispatchEvent does nothing. Queued
		// events are taken and discarded unless a subclass overrides it or setDispatcher replaces
		// it.
		this.dispatcher = this;
		this.eventQueue = new ArrayBlockingQueue<LogEvent>(queueSize, true);
	}

	@Override
	public String toString() {
		return "[" + name + "]";
	}

	@Override
	public void initialize() throws Exception {
		// Recreating the queue lets a queueSize set after construction take effect. Events still
		// in the old queue are discarded. The fair flag makes blocked threads get access in FIFO
		// order.
		eventQueue = new ArrayBlockingQueue<LogEvent>(queueSize, true);
		log.trace(String.format("%s initialized, queue size: %d, overflow: %s", this, queueSize,
				overflow == null ? "no" : "yes"));
	}
	
	@Override
	public void terminate() {
		// Only acts while running, and needs producer and dispatcherThread set by an earlier
		// resume().
		if (!paused) {
			paused = true;
			producer.removeListener(this);
			dispatcherThread.interrupt();
			log.trace(this + " terminated");
		}
	}
	
	@Override
	public void restart() throws Exception {
		terminate();
		initialize();
	}

	@Override
	public boolean isInitialized() {
		// Reports the running state, not whether initialize() has been called.
		return !paused;
	}
	
	@Override
	public void setOverflow(LogOverflow overflow) {
		this.overflow = overflow;
	}

	@Override
	public LogOverflow getOverflow() {
		return overflow;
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
		if (! paused) {
			producer.removeListener(this);
			dispatcherThread.interrupt();
			paused = true;
			log.trace(this + " paused");
		}
	}

	@Override
	public void resume() {
		if (paused) {
			paused = false;
			// A new thread is created on each resume because a finished Thread cannot be started
			// again.
			dispatcherThread = new Thread(new QueueListener());
			dispatcherThread.setName("lfs-perspective-" + name);
			dispatcherThread.start();
			// Registers only after the dispatcher thread is running, so queued events already have
			// a consumer.
			producer.addListener(this);
			log.trace(this + " resumed");
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setCriteria(CriteriaFilter criteria) {
		this.criteria = criteria;
		if (this.criteria == null)
			return;

		// ensure criteria rules are already prepared
		this.criteria.prepare();
	}
	
	@Override
	public CriteriaFilter getCriteria() {
		return criteria;
	}

	@Override
	public boolean hasCriteria() {
		return criteria != null && !criteria.getRules().isEmpty();
	}
	
	@Override
	public boolean assertEvent(LogEvent event) {
		// The role check comes before the criteria. Without criteria no event qualifies.
		if (event == null) return false;
		
		if (role != null && !role.authorize(event))
			return false;

		return criteria != null ? criteria.qualify(event) : false;
	}

	@Override
	public void handleLogEvent(LogEvent event) throws Exception {
		if (paused)
			return;

		if (assertEvent(event)) {
			try {
				// A zero timeout never blocks the producer. When the queue is full the event goes
				// to the overflow, or is dropped if there is none.
				if (!eventQueue.offer(event, 0, TimeUnit.MILLISECONDS)) {
					if (overflow != null) {
						overflow.put(event);
					}
				}
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			catch (Exception e) {
				log.error(this, e);
			}
		}
	}

	@Override
	public void flush() throws Exception {
		// not needed
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	@Override
	public void dispatchEvent(LogEvent event) {
		// not needed - perspective dispatches its own events to dispatcher
	}

	@Override
	public void addListener(LogEventConsumer listener) {
		// not needed - perspective has its own dispatcher
	}

	@Override
	public void removeListener(LogEventConsumer listener) {
		// not needed - perspective has its own dispatcher
	}
	
	public void setDispatcher(LogEventProducer dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	public void setProducer(LogEventProducer producer) {
		this.producer = producer;
	}

	/**
	 * Forwards perspective's queue contents into it's dispatcher.
	 * By default this dispatcher is the perspective itself.
	 */
	class QueueListener implements Runnable {

		@Override
		public void run() {
			log.trace("[" + name + "] dispatcher thread started");
			// take() blocks, so a pause is noticed only through the interrupt sent by pause() or
			// terminate().
			while (!paused) {
				try {
					LogEvent event = eventQueue.take();
					dispatcher.dispatchEvent(event);
				}
				catch (InterruptedException e) {
					log.trace("[" + name + "] dispatcher thread ended");
					return;
				}
				catch (Throwable t) {
					// a failed event is logged and the next one is taken
					log.error(String.format("[%s] dispatch failed", name), t);
				}
			}
		}
	}

}

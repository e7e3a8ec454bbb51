/*
 * Stores events as serialized bytes in a bigqueue BigArrayImpl named "events" under the overflow
 * directory, and replays them first in, first out to a destination. put appends an event and
 * notifies the monitor. A daemon thread runs run, which repeatedly calls take, waiting while the
 * array is empty, then passes the oldest event to destination.dispatchEvent. The instance monitor
 * guards the array and is also the wait/notify lock shared by put and take. setDestination has to
 * be called before initialize, because the thread uses the destination as soon as an event is
 * kept.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.core.LogOverflow;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;
import com.leansoft.bigqueue.BigArrayImpl;
import com.leansoft.bigqueue.IBigArray;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the events that find a queue full on disk, under the overflow directory, and hands them
 * to its destination in the order they came while it runs. Events kept when the server stopped are
 * delivered after the next start.
 */
public class Overflow implements LogOverflow, Runnable {

	private final Logger log = LogManager.getLogger(getClass());
	private IBigArray queue;
	private LogEventProducer destination;
	private Thread thread;
	/**
	 * volatile because run reads it on the overflow thread without holding the lock.
	 */
	private volatile boolean initialized;

	@Override
	public synchronized void initialize() throws Exception {
		// Without this guard a second initialize would open the array again and start a second
		// consumer thread.
		if (initialized) {
			return;
		}
		queue = new BigArrayImpl(Environment.getOverflowDirectory(), "events");
		initialized = true;
		thread = new Thread(this, "lfs-overflow");
		thread.setDaemon(true);
		thread.start();
		// The logged count includes events stored on disk before this start.
		log.info(String.format("overflow holds %d events", queue.size()));
	}

	@Override
	public synchronized void terminate() {
		if (!initialized) {
			return;
		}
		initialized = false;
		// The flag is cleared first so the loop exits at its next check; the interrupt wakes a
		// take blocked in wait, and the resulting InterruptedException ends run.
		thread.interrupt();
		queue.close();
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
	public synchronized void put(LogEvent event) {
		// Once terminated, or before the first initialize, an event is dropped without being
		// stored.
		if (!initialized) {
			return;
		}
		try {
			queue.append(SerializationUtils.serialize(event));
			notifyAll();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			Errors.getInstance().add(ErrorType.DB_OVERFLOW_FAILED);
		}
	}

	@Override
	public void run() {
		while (initialized) {
			try {
				// Only take holds the lock, so a slow dispatchEvent never blocks put; an event
				// whose dispatch fails has already been removed and is not tried again.
				destination.dispatchEvent(take());
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				Errors.getInstance().add(ErrorType.DB_OVERFLOW_FAILED);
			}
		}
	}

	/**
	 * Waits for the oldest event kept and removes it.
	 */
	private synchronized LogEvent take() throws Exception {
		while (queue.size() == 0) {
			// wait releases the monitor, which lets put append and wake this loop.
			wait();
		}
		// The tail index is the oldest element; with tail 7, get(7) reads it and
		// removeBeforeIndex(8) drops exactly that one, making 8 the new tail.
		long index = queue.getTailIndex();
		byte[] bytes = queue.get(index);
		queue.removeBeforeIndex(index + 1);
		return SerializationUtils.deserialize(bytes);
	}

	@Override
	public long getSize() {
		return queue == null ? 0 : queue.size();
	}

	@Override
	public synchronized long getSizeOnDisk() {
		// Measures the whole overflow directory, so the array's own index and data files count
		// too.
		return queue == null ? 0 : FileUtils.sizeOfDirectory(new File(Environment.getOverflowDirectory()));
	}

	@Override
	public void setDestination(LogEventProducer destination) {
		this.destination = destination;
	}

	@Override
	public LogEventProducer getDestination() {
		return destination;
	}

	@Override
	public synchronized void cleanup() {
		if (queue == null) {
			return;
		}
		try {
			// Discards the kept events without delivering any of them.
			queue.removeAll();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void purge() {
		cleanup();
	}

}

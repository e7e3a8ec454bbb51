package com.braterio.logfaces.server.util;

import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

public class Utils {

	private static final AtomicLong counter = new AtomicLong();

	/**
	 * True when the bytes start with the gzip magic number 1f 8b.
	 */
	public static boolean isCompressed(byte[] bytes) {
		return bytes != null && bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b;
	}

	/**
	 * A new number on each call, never repeated while the process runs.
	 */
	public static long getCounter() {
		return counter.incrementAndGet();
	}

	/**
	 * Sleeps without throwing; an interrupt ends the sleep early and stays set on the thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Formats the time with a Joda-Time pattern, e.g. "dd MMM YYYY".
	 */
	public static String timeStamp(long time, String pattern) {
		return new DateTime(time).toString(pattern);
	}

}

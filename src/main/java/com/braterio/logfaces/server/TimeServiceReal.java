package com.braterio.logfaces.server;

import com.braterio.logfaces.server.core.TimeService;

/**
 * The system clock, which setTime moves by the difference to the given time.
 */
public class TimeServiceReal implements TimeService {

	private long offset;

	@Override
	public long getTime() {
		return System.currentTimeMillis() + offset;
	}

	@Override
	public void setTime(long time) {
		offset = time - System.currentTimeMillis();
	}

}

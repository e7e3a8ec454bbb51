package com.braterio.logfaces.server.util;

import com.google.common.eventbus.EventBus;

/**
 * The process-wide bus on which server components post and receive LfsEvents.
 */
public class LfsEventBus {

	private static final EventBus instance = new EventBus("lfs");

	public static EventBus getInstance() {
		return instance;
	}

}

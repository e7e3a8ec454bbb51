/*
 * Lifecycle phases of a component, idle, starting, running and stopping, with one identity
 * predicate per phase.
 */
package com.braterio.logfaces.server.core;

public enum InitState {
	idle, starting, running, stopping;

	public boolean isStarting() {
		return this.equals(starting);
	}

	public boolean isRunning() {
		return this.equals(running);
	}

	public boolean isIdle() {
		return this.equals(idle);
	}

	public boolean isStopping() {
		return this.equals(stopping);
	}
}

/*
 * Carries a server-wide notification as a type plus an optional context value. The static
 * factories fix what each context holds: the sid string for PINS, an Integer plugin id or pair
 * count, or an Integer recovery status code. Consumers test the type with is and read numeric
 * contexts through getInt.
 */
package com.braterio.logfaces.server.core;

public class LfsEvent {

	private TYPE type;
	/**
	 * Null for events made with the one-argument constructor; otherwise an Integer or a String,
	 * depending on the factory.
	 */
	private Object context;

	public enum TYPE {
		DB_RECOVERY, CFG_COMMITTED, DB_HANDLER_RESTARTED, STATS_RESET, MONGO_PARTITION, NEWDAY, ADMIN_DB_GEN, ADMIN_DB_MONGO, ADMIN_DB_CRITERIA, PATTERNS_CHANGE, 
		HEARTBEAT, PAIRING_CHANGED, PLUGIN_ADDED, PLUGIN_REMOVED, PLUGIN_UPDATED, ENV_CHANGED, PINS
	}

	public static LfsEvent pins(String sid) {
		return new LfsEvent(TYPE.PINS, sid);
	}
	
	public static LfsEvent pluginRemoved(int pid) {
		return new LfsEvent(TYPE.PLUGIN_REMOVED, pid);
	}

	public static LfsEvent pluginUpdated(int pid) {
		return new LfsEvent(TYPE.PLUGIN_UPDATED, pid);
	}

	/**
	 * All three DB_RECOVERY events share one type, and the context tells the phase apart: 0 for a
	 * request, 1 for success, 2 for failure.
	 */
	public static LfsEvent databaseRecoveryRequest() {
		return new LfsEvent(TYPE.DB_RECOVERY, 0);
	}

	public static LfsEvent databaseRecoveryOK() {
		return new LfsEvent(TYPE.DB_RECOVERY, 1);
	}

	public static LfsEvent databaseRecoveryFailed() {
		return new LfsEvent(TYPE.DB_RECOVERY, 2);
	}

	public static LfsEvent cfgCommitted() {
		return new LfsEvent(TYPE.CFG_COMMITTED);
	}

	public static LfsEvent statsReset() {
		return new LfsEvent(TYPE.STATS_RESET);
	}

	public static LfsEvent dbHandlerRestarted() {
		return new LfsEvent(TYPE.DB_HANDLER_RESTARTED);
	}

	public static LfsEvent mongoPartition() {
		return new LfsEvent(TYPE.MONGO_PARTITION);
	}

	public static LfsEvent newDay() {
		return new LfsEvent(TYPE.NEWDAY);
	}

	public static LfsEvent heartBeat() {
		return new LfsEvent(TYPE.HEARTBEAT);
	}

	public static LfsEvent pairingChanged(int nofPairs) {
		return new LfsEvent(TYPE.PAIRING_CHANGED, nofPairs);
	}

	public static LfsEvent environmentChanged() {
		return new LfsEvent(TYPE.ENV_CHANGED);
	}
	
	public LfsEvent(TYPE type, Object context) {
		this.type = type;
		this.context = context;
	}

	public LfsEvent(TYPE type) {
		this.type = type;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public Object getContext() {
		return context;
	}
	
	/**
	 * Unboxes the context as an int and returns Integer.MIN_VALUE when there is none. A String
	 * context, as made by pins, fails the cast with ClassCastException.
	 */
	public int getInt() {
		return context!=null?(int)context:Integer.MIN_VALUE;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	/**
	 * Throws NullPointerException if this event was built with a null type.
	 */
	public boolean is(TYPE type) {
		return this.type.equals(type);
	}
	
}

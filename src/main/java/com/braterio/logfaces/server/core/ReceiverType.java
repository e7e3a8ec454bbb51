/*
 * Names the kinds of log receiver and parses them from configuration text.
 */
package com.braterio.logfaces.server.core;

public enum ReceiverType {

	log4j, syslog, dropzone, servlet;

	/**
	 * Null gives log4j; other text is lower-cased before valueOf, so "SYSLOG" gives syslog and an
	 * unknown name throws IllegalArgumentException.
	 */
	public static ReceiverType fromString(String string) {
		if (string == null)
			return log4j;
		return ReceiverType.valueOf(string.toLowerCase());
	}

	public boolean isLog4j() {
		return this.equals(log4j);
	}

	public boolean isSyslog() {
		return this.equals(syslog);
	}

	public boolean isDropzone() {
		return this.equals(dropzone);
	}

	public boolean isServlet() {
		return this.equals(servlet);
	}

}

/*
 * Records one error occurrence: its ErrorType, the creation time, and, for exceptions, the
 * throwable's message. getText returns that message for EXCEPTION and the type's own text
 * otherwise, and getTimeStamp formats the time with the formatter supplied by Constants.dtf.
 */
package com.braterio.logfaces.server.util;

import com.braterio.logfaces.server.conf.Constants;

import java.util.Date;

/**
 * Describes an error record - stating type, and the time it occurred.
 * 
 */
public class LastError {

	private ErrorType type;
	private String thrown;
	private long   time;
	
	public LastError(ErrorType type) {
		this.type = type;
		this.time = System.currentTimeMillis();
	}
	public LastError(Throwable thrown) {
		this.type = ErrorType.EXCEPTION;
		this.thrown = thrown.getMessage();
		this.time = System.currentTimeMillis();
	}
	public ErrorType getErrorType() {
		return type;
	}
	public int getCode() {
		return type.code;
	}
	public String getText() {
		return ErrorType.EXCEPTION == type ? getThrown() : type.text;
	}
	public String getTimeStamp() {
		return Constants.dtf.get().format(new Date(time));
	}
	public String getThrown() {
		// A throwable without a message leaves thrown null, so the text becomes empty rather than
		// null.
		return thrown == null ? "" : thrown;
	}
}

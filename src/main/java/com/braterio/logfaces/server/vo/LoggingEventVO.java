/*
 * Holds a log event as a flat record of plain fields and converts between it and a log4j LogEvent.
 * The log4j constructor copies the context data into properties, moves the domain and host entries
 * into their own fields, and removes them from the map. toLoggingEvent puts them back and rebuilds
 * the source, the throwable and the NDC from the stored strings. Every string setter turns null
 * into "", so these fields start non-null and stay that way through the setters. resolve fills
 * "${...}" placeholders in a template from the fields and properties.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.spi.DefaultThreadContextStack;
import org.apache.logging.log4j.spi.ThreadContextStack;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.apache.logging.log4j.util.StringMap;
import org.joda.time.DateTime;

public class LoggingEventVO implements LogEvent {
	private static final long serialVersionUID = 1439016070020L;
	
	/**
	 * Opaque identifier set through setId; not used by equals.
	 */
	private Object id;
	private long loggerTimeStamp;
	private long sequenceNumber;
	private String loggerName = "";
	/**
	 * Level as the int from LfsLevel; toLoggingEvent maps it back with toLog4jLevel.
	 */
	private int loggerLevel;
	private String hostName = "";
	private String domainName = "";
	/**
	 * Stored as text. The three methods that build a StackTraceElement parse it and use 0 when it
	 * is not a number.
	 */
	private String locLineNumber = "";
	private String locFileName = "";
	private String locClassName = "";
	private String locMethodName = "";
	private String message = "";
	private String threadName = "";
	private String ndc = "";
	private String throwableInfo = "";
	/**
	 * True once setThrowableInfo receives text longer than one character after trimming; setThrown
	 * can also set it directly.
	 */
	private boolean thrown;
	private Map<String, String> properties;
	
	public LoggingEventVO() {
		this.properties = new HashMap<String, String>();
	}
	
	/**
	 * The properties are copied first because domain and host are read from them. They are removed
	 * at the end, so those values live only in their own fields.
	 */
	public LoggingEventVO(org.apache.logging.log4j.core.LogEvent event) {
		this.properties = new HashMap<>(event.getContextData().toMap());
		
		this.loggerTimeStamp = event.getTimeMillis();
		this.loggerLevel = LfsLevel.toLevel(event.getLevel().name()).intLevel();
		
		this.setDomainName(this.properties.get(Constants.PROP_DOMAIN));
		this.setHostName(this.properties.get(Constants.PROP_HOST));
		// With no thrown proxy this passes null, which resets thrown to false and the text to "".
		this.setThrowableInfo(this.getThrowableString(event));
		
		this.setLoggerName(event.getLoggerName());
		this.setMessage(event.getMessage().getFormattedMessage());
		this.setThreadName(event.getThreadName());
		// Only the top entry of the context stack is kept; setNdc turns a null into "".
		this.setNdc(event.getContextStack().peek());
		
		StackTraceElement loc = event.getSource();
		
		// The source is null when the event carries no location, and the four location fields then
		// stay "".
		if (loc != null) {
			this.setLocLineNumber("" + loc.getLineNumber());
			this.setLocFileName(loc.getFileName());
			this.setLocClassName(loc.getClassName());
			this.setLocMethodName(loc.getMethodName());
		}
		
		this.properties.remove(Constants.PROP_DOMAIN);
		this.properties.remove(Constants.PROP_HOST);
	}
	
	private String getThrowableString(org.apache.logging.log4j.core.LogEvent event) {
		ThrowableProxy proxy = event.getThrownProxy();
		
		return proxy != null ? proxy.getExtendedStackTraceAsString() : null;
	}
	
	public org.apache.logging.log4j.core.LogEvent toLoggingEvent() throws Exception {
		// The domain and host are written back into the context data, so a converted event carries
		// them again. Empty fields are written as "" and not left out.
		StringMap mdc = new SortedArrayStringMap(this.properties);
		
		mdc.putValue(Constants.PROP_HOST, getHostName());
		mdc.putValue(Constants.PROP_DOMAIN, getDomainName());
		
		Log4jLogEvent.Builder builder = new Log4jLogEvent.Builder();
		
		builder.setLoggerName(this.loggerName)
		.setMarker(null)
		.setLoggerFqcn(this.loggerName)
		.setTimeMillis(this.loggerTimeStamp)
		.setLevel(LfsLevel.toLog4jLevel(this.loggerLevel))
		.setThreadName(this.threadName)
		.setMessage(new SimpleMessage(this.message))
		.setSource(makeLocationInformation())
		.setContextData(mdc);
		
		String info = this.getThrowableInfo();
		
		// The exception is rebuilt as a plain Throwable whose message is the whole saved text, so
		// the original exception class is not restored.
		if (info != null && info.isEmpty() == false) {
			builder.setThrown(new Throwable(info));
		}
		
		// A non-empty NDC becomes a one-entry stack; an empty NDC sets no context stack.
		if (this.ndc != null && this.ndc.isEmpty() == false) {
			ThreadContextStack ndcx = new DefaultThreadContextStack(true);
			
			ndcx.push(this.ndc);
			builder.setContextStack(ndcx);
		}
		
		return builder.build();
	}
	
	@Override
	public LoggingEventVO clone() {
		LoggingEventVO other = new LoggingEventVO();
		
		other.id = id;
		other.loggerTimeStamp = loggerTimeStamp;
		other.sequenceNumber = sequenceNumber;
		other.loggerName = new String(loggerName);
		other.loggerLevel = loggerLevel;
		other.hostName = new String(hostName);
		other.domainName = new String(domainName);
		other.locLineNumber = new String(locLineNumber);
		other.locFileName = new String(locFileName);
		other.locClassName = new String(locClassName);
		other.locMethodName = new String(locMethodName);
		other.message = new String(message);
		other.threadName = new String(threadName);
		other.ndc = new String(ndc);
		other.properties = new HashMap<>(properties);
		other.thrown = thrown;
		other.throwableInfo = new String(throwableInfo != null ? throwableInfo : "");
		
		return other;
	}
	
	@Override
	public boolean equals(Object o) {
		LoggingEventVO other;
		
		if (o instanceof LoggingEventVO == false)
			return false;
		
		other = (LoggingEventVO) o;
		
		if (loggerTimeStamp != other.loggerTimeStamp)
			return false;
		
		if (sequenceNumber != other.sequenceNumber)
			return false;
		
		if (loggerLevel != other.loggerLevel)
			return false;
		
		if (thrown != other.thrown)
			return false;
		
		if (hostName.equals(other.hostName) == false)
			return false;
		
		if (domainName.equals(other.domainName) == false)
			return false;
		
		if (loggerName.equals(other.loggerName) == false)
			return false;
		
		if (threadName.equals(other.threadName) == false)
			return false;
		
		return true;
	}

	public String getLoggerName() {
		return loggerName;
	}
	
	public void setLoggerName(String name) {
		if (name != null)
			loggerName = name;
		else
			loggerName = "";
	}
	
	/**
	 * Text after the last dot: "a.b.C" gives "C", and a name with no dot is returned whole.
	 */
	public String getLoggerNameShort() {
		int index;
		
		if (loggerName == null)
			return null;
		
		index = loggerName.lastIndexOf('.');
		
		if (index != -1)
			return loggerName.substring(index + 1);
		
		return loggerName;
	}
	
	/**
	 * Text before the last dot: "a.b.C" gives "a.b", and a name with no dot is returned whole.
	 */
	public String getLoggerNamePackage() {
		int index;
		
		if (loggerName == null)
			return null;
		
		index = loggerName.lastIndexOf('.');
		
		if (index == -1)
			return loggerName;
		
		return loggerName.substring(0, index);
	}

	public int getLoggerLevel() {
		return loggerLevel;
	}
	
	public void setLoggerLevel(int level) {
		this.loggerLevel = level;
	}
	
	public String getLocClassName() {
		return locClassName;
	}
	
	public void setLocClassName(String locClassName) {
		if (locClassName != null)
			this.locClassName = locClassName;
		else
			this.locClassName = "";
	}
	
	public String getLocFileName() {
		return locFileName;
	}
	
	public void setLocFileName(String locFileName) {
		if (locFileName != null)
			this.locFileName = locFileName;
		else
			this.locFileName = "";
	}
	
	public String getLocLineNumber() {
		return locLineNumber;
	}
	
	public void setLocLineNumber(String locLineNumber) {
		if (locLineNumber != null)
			this.locLineNumber = locLineNumber;
		else
			this.locLineNumber = "";
	}
	
	public String getLocMethodName() {
		return locMethodName;
	}
	
	public void setLocMethodName(String locMethodName) {
		if (locMethodName != null)
			this.locMethodName = locMethodName;
		else
			this.locMethodName = "";
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		if (message != null)
			this.message = message;
		else
			this.message = "";
	}
	
	public String getNdc() {
		return ndc;
	}
	
	public void setNdc(String ndc) {
		if (ndc != null)
			this.ndc = ndc;
		else
			this.ndc = "";
	}
	
	public String getLocationInformation() {
		int line;
		
		line = 0;
		
		try {
			line = Integer.parseInt(getLocLineNumber());
		}
		catch (NumberFormatException ex) {
			
		}
		
		StackTraceElement loc = new StackTraceElement(this.locClassName, this.locMethodName, this.locFileName, line);
		
		return loc.toString();
	}
	
	public StackTraceElement getStackTrace() {
		int line;
		
		line = 0;
		
		try {
			line = Integer.parseInt(getLocLineNumber());
		}
		catch (NumberFormatException ex) {
			
		}
		
		return new StackTraceElement(getLocClassName(), getLocMethodName(), getLocFileName(), line);
	}

	public Map<String, String> getProperties() {
		return properties;
	}
	
	/**
	 * A null name or value is ignored, so the map never gets a null entry from here.
	 */
	public void setProperty(String name, String value) {
		if (name != null && value != null) {
			this.properties.put(name, value);
		}
	}
	
	public String getProperty(String name) {
		return name != null ? this.properties.get(name) : null;
	}
	
	public long getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public String getThreadName() {
		return threadName;
	}
	
	public void setThreadName(String threadName) {
		if (threadName != null)
			this.threadName = threadName;
		else
			this.threadName = "";
	}
	
	public String getThrowableInfo() {
		return throwableInfo;
	}
	
	/**
	 * A null argument clears the text and the flag. Text of one character or less after trimming
	 * is stored but leaves thrown as it was.
	 */
	public void setThrowableInfo(String info) {
		if (info == null) {
			thrown = false;
			throwableInfo = "";
			return;
		}
		
		this.throwableInfo = info;
		
		if (info.trim().length() > 1) {
			thrown = true;
		}
	}

	public long getLoggerTimeStamp() {
		return loggerTimeStamp;
	}
	
	public void setLoggerTimeStamp(long timeStamp) {
		loggerTimeStamp = timeStamp;
	}

	public String getDomainName() {
		return domainName;
	}
	
	public void setDomainName(String domainName) {
		if (domainName != null)
			this.domainName = domainName;
		else
			this.domainName = "";
	}

	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		if (hostName != null)
			this.hostName = hostName;
		else
			this.hostName = "";
	}

	/**
	 * Built-in placeholders are replaced first, then each property key as "${key}". For example,
	 * "${hostName}: ${message}" with host "web1" and message "up" gives "web1: up". The timestamp
	 * uses the Joda pattern in the default zone.
	 */
	public String resolve(String input) {
		String output, name;
		
		output = new String(input);
		
		output = StringUtils.replace(output, "${domainName}", getDomainName());
		output = StringUtils.replace(output, "${hostName}", getHostName());
		output = StringUtils.replace(output, "${loggerName}", getLoggerName());
		output = StringUtils.replace(output, "${loggerTimeStamp}", new DateTime(loggerTimeStamp).toString("dd-MMM-YYYY HH:mm:ss"));
		output = StringUtils.replace(output, "${message}", getMessage());
		output = StringUtils.replace(output, "${throwableInfo}", throwableInfo != null ? throwableInfo : "");
		
		for (String key : properties.keySet()) {
			name = String.format("${%s}", key);
			output = StringUtils.replace(output, name, properties.get(key));
		}
		
		return output;
	}

	@Override
	public Object getId() {
		return id;
	}

	public boolean isThrown() {
		return thrown;
	}

	public void setThrown(boolean thrown) {
		this.thrown = thrown;
	}

	/**
	 * If a newline comes before the first colon, the first line is returned; otherwise the text
	 * before the first colon. "java.io.IOException: x\n\tat ..." gives "java.io.IOException". With
	 * no colon at all, the whole text is returned.
	 */
	public String getExceptionClass() {
		if (isThrown() == false || throwableInfo == null || throwableInfo.length() == 0)
			return null;
		
		int eolIndex = throwableInfo.indexOf('\n');
		
		if (eolIndex > 0 && eolIndex < throwableInfo.indexOf(':'))
			return throwableInfo.substring(0, eolIndex);
		
		String [] ret = throwableInfo.split(":");
		
		return ret.length > 0 ? ret[0] : null;
	}
	
	public StackTraceElement makeLocationInformation() {
		int line;
		
		line = 0;
		
		try {
			line = Integer.parseInt(locLineNumber);
		}
		catch (NumberFormatException ignored) {
			
		}
		
		return new StackTraceElement(locClassName, locMethodName, locFileName, line);
	}
	
	public void setId(Object id) {
		this.id = id;
	}
}

/*
 * Names a log source by domain, host and logger. Every constructor and setter trims the values and
 * stores "" for null. A domain equal to EXCEPTION_ENTRY marks an entry that holds an exception
 * name in loggerName in place of a logger. Equality and the plain hash treat the host without
 * regard to case. hashCode(false) gives a key built from domain and logger only.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.core.LogEvent;

import java.io.Serializable;
import java.util.Locale;

public class RepositoryEntryVO implements Serializable, Cloneable {
	private static final long serialVersionUID = 0L;
	
	/**
	 * Domain value that marks an exception entry; isException tests for it.
	 */
	public static final String EXCEPTION_ENTRY = "_LFS_EXCEPTION_";
	
	private long id = 0L;
	private String domainName = "";
	private String loggerName = "";
	private String hostName = "";
	
	public RepositoryEntryVO() {
		
	}
	
	public RepositoryEntryVO(String domain, String host, String logger) {
		this.domainName = domain != null ? domain.trim() : "";
		this.hostName = host != null ? host.trim() : "";
		this.loggerName = logger != null ? logger.trim() : "";
	}
	
	/**
	 * The host stays "".
	 */
	public RepositoryEntryVO(String domain, String logger) {
		this.domainName = domain != null ? domain.trim() : "";
		this.loggerName = logger != null ? logger.trim() : "";
	}
	
	/**
	 * The host stays "", and the domain is the exception marker.
	 */
	public RepositoryEntryVO(String exception) {
		this.domainName = RepositoryEntryVO.EXCEPTION_ENTRY;
		this.loggerName = exception != null ? exception.trim() : "";
	}
	
	public RepositoryEntryVO(LogEvent event) {
		setDomainName(event.getDomainName());
		setHostName(event.getHostName());
		setLoggerName(event.getLoggerName());
	}
	
	public boolean isException() {
		return RepositoryEntryVO.EXCEPTION_ENTRY.equals(this.domainName);
	}
	
	public boolean equals(Object other) {
		RepositoryEntryVO entry;
		
		if (other instanceof RepositoryEntryVO == false)
			return false;
		
		entry = (RepositoryEntryVO) other;
		
		// Domain and logger are case-sensitive; only the host ignores case.
		return entry.domainName.equals(this.domainName) && entry.hostName.equalsIgnoreCase(hostName) && entry.loggerName.equals(this.loggerName);
	}
	
	public int hashCode() {
		// The host is lower-cased, as equals ignores its case.
		return (this.domainName + "@" + this.hostName.toLowerCase(Locale.ENGLISH) + "@" + this.loggerName).hashCode();
	}
	
	public int hashCode(boolean includeHost) {
		return includeHost ? hashCode() : String.format("%s@%s", domainName.trim(), loggerName.trim()).hashCode();
	}
	
	@Override
	public RepositoryEntryVO clone() {
		RepositoryEntryVO other = new RepositoryEntryVO();
		
		other.domainName = this.domainName;
		other.hostName = this.hostName;
		other.loggerName = this.loggerName;
		
		return other;
	}
	
	@Override
	public String toString() {
		return this.domainName + "@" + this.hostName + "@" + this.loggerName;
	}
	
	public String getDomainName() {
		return domainName;
	}
	
	public void setDomainName(String name) {
		if (name != null)
			domainName = name.trim();
		else
			domainName = "";
	}
	
	public String getLoggerName() {
		return loggerName;
	}
	
	public void setLoggerName(String name) {
		if (name != null)
			loggerName = name.trim();
		else
			loggerName = "";
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String name) {
		if (name != null)
			hostName = name.trim();
		else
			hostName = "";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}

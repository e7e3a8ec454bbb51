/*
 * Builds LoggingEventVO records from log4j events, from BSD or structured RFC 5424 syslog
 * messages, or from nothing, and stamps each with a number from one shared counter. initialize
 * restores the counter from the sequence file, and getInstance runs it once when it creates the
 * singleton. terminate writes the counter back, so numbering continues across restarts only if
 * terminate runs first. Syslog events can then be reshaped by a named-group regex, and every host
 * name passes through Hosts.
 */
package com.braterio.logfaces.server.core;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Hosts;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.syslog4j.SyslogFacility;
import com.braterio.syslog4j.impl.message.structured.StructuredSyslogMessage;
import com.braterio.syslog4j.server.SyslogServerEventIF;
import com.braterio.syslog4j.server.impl.event.SyslogServerEvent;
import com.braterio.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogEventFactory implements Initializable {

	/**
	 * Created lazily; getInstance is synchronized, so only one instance is built and initialized.
	 */
	private static LogEventFactory instance;

	private static Logger log = LogManager.getLogger(LogEventFactory.class);

	private long sequence = 0L;
	
	private boolean initialized;
	
	private Hosts hosts = Hosts.getInstance();
	
	private Gson gson = new Gson();

	private LogEventFactory() {
	}

	/**
	 * An initialization failure is only logged, so the returned instance may report isInitialized
	 * as false.
	 */
	public static synchronized LogEventFactory getInstance() {
		if (instance == null) {
			instance = new LogEventFactory();
			try {
				instance.initialize();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return instance;
	}

	@Override
	public void initialize() throws Exception {
		sequence = 0;
		File seqFile = new File(Environment.getSequenceFile());
		if (!seqFile.exists()) {
			return;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(seqFile));
			String line = reader.readLine();
			sequence = Long.parseLong(line);
		} catch (Exception e) {
			log.error("faile to init sequence number, error: {}", e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		initialized = true;
	}

	@Override
	public void terminate() {
		File seqFile = new File(Environment.getSequenceFile());
		FileWriter writer = null;
		try {
			writer = new FileWriter(seqFile);
			writer.write(Long.toString(sequence));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		initialized = false;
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
	
	/**
	 * Returns the current value, then increments it. At Long.MAX_VALUE the counter resets to 0
	 * first, so after MAX_VALUE - 1 is issued the next number is 0, and MAX_VALUE itself is never
	 * issued.
	 */
	protected synchronized long newSequence() {
		if (sequence==Long.MAX_VALUE) {
			sequence = 0;
		}
		return sequence++;
	}

	public LogEvent make() {
		LoggingEventVO vo = new LoggingEventVO();
		vo.setSequenceNumber(newSequence());
		return vo;
	}
	
	/**
	 * Host and domain are filled in before numbering. useServerTime replaces the logger's
	 * timestamp with this server's current time.
	 */
	public LogEvent make(org.apache.logging.log4j.core.LogEvent event, boolean useServerTime) {
		LoggingEventVO vo = new LoggingEventVO(event);
		hosts.ensureHostAndDomain(vo);
		vo.setSequenceNumber(newSequence());
		if (useServerTime) {
			vo.setLoggerTimeStamp(new Date().getTime());
		}
		return vo;
	}
	
	/**
	 * For events built elsewhere, host and domain are always ensured, but only LoggingEventVO
	 * instances receive a new sequence number.
	 */
	public void postprocess(LogEvent event) {
		hosts.ensureHostAndDomain(event);
		if (event instanceof LoggingEventVO) {
			LoggingEventVO vo = (LoggingEventVO)event;
			vo.setSequenceNumber(newSequence());
		}
	}

	/**
	 * Requires either a StructuredSyslogServerEvent or a SyslogServerEvent, since every other
	 * event is cast to the latter. The pattern runs last, so its groups override the fields built
	 * here.
	 */
	public LogEvent make(SyslogServerEventIF event, String appName, Pattern pattern) {
		LoggingEventVO vo;
		if (event instanceof StructuredSyslogServerEvent) {
			vo = rfc5424SyslogEvent((StructuredSyslogServerEvent) event, appName);
		} else {
			vo = bsdSyslogEvent((SyslogServerEvent)event, appName);
		}
		applyPattern(vo, pattern);
		return vo;
	}

	/**
	 * The domain is appName or, when appName is blank, the syslog default. The logger is named
	 * syslog.<facility>, for example syslog.DEFAULT when no facility was parsed. A missing date
	 * falls back to the current time.
	 */
	private LoggingEventVO bsdSyslogEvent(SyslogServerEvent event, String appName) {
			String       hostname        = event.getHost();
			Date         date            = event.getDate();
			String       message         = event.getMessage();
			SyslogFacility facility      = event.getFacility();
			if (facility==null) {
				facility = SyslogFacility.DEFAULT;
			}
			LoggingEventVO  vo = new LoggingEventVO();
			vo.setSequenceNumber(newSequence());
			vo.setDomainName(StringUtils.isBlank(appName)?Constants.SYSLOG_DOMAIN:appName);
			vo.setHostName(hosts.resolveHostName(hostname));
			vo.setLoggerName(String.format("%s.%s", "syslog", facility.name()));
			vo.setLoggerLevel(getLevel(event).intLevel());
			vo.setLoggerTimeStamp(date!=null?date.getTime():System.currentTimeMillis());
			vo.setMessage(StringUtils.isBlank(message)?"":message);
		return vo;
	}

	/**
	 * Unlike the BSD path, this one can take the domain from the event's application name and
	 * names the logger <domain>.<facility>. It also puts the process id in the thread name and
	 * copies structured data into properties.
	 */
	private LoggingEventVO rfc5424SyslogEvent(StructuredSyslogServerEvent event, String appName) {
		String procId      		= event.getProcessId();
		String message        	= event.getMessage();
		StructuredSyslogMessage structuredMessage = null;
			try {
				// Structured data is parsed only when the message contains '['. Any failure,
				// including a null message, is ignored and keeps the plain message and process id.
				if (message.contains("[")) {
					structuredMessage = event.getStructuredMessage();
				}
			} catch(Exception e) {
			}
			if (structuredMessage != null) {
				message   = StringUtils.isBlank(structuredMessage.getMessage())?message:structuredMessage.getMessage();
				procId    = StringUtils.isBlank(structuredMessage.getProcId())?procId:structuredMessage.getProcId();
			}
			SyslogFacility facility = event.getFacility();
			if (facility==null) {
				facility = SyslogFacility.DEFAULT;
			}
			LoggingEventVO  vo = new LoggingEventVO();
			vo.setSequenceNumber(newSequence());
			// Domain precedence: the explicit appName, then the event's application name, then the
			// syslog default.
			appName = StringUtils.isBlank(appName)?event.getApplicationName():appName;
			appName = StringUtils.isBlank(appName)?Constants.SYSLOG_DOMAIN:appName;
			vo.setDomainName(appName);
			String hostname = event.getHost();
			vo.setHostName(hosts.resolveHostName(hostname));
			vo.setLoggerName(String.format("%s.%s", vo.getDomainName(), facility.name()));
			vo.setLoggerLevel(getLevel(event).intLevel());
			Date timestamp = event.getDate();
			vo.setLoggerTimeStamp(timestamp!=null?timestamp.getTime():System.currentTimeMillis());
			vo.setMessage(StringUtils.isBlank(message)?"":message);
			vo.setThreadName(StringUtils.isBlank(procId)?"":procId);
		  if (structuredMessage != null) {
			Map<String,Map<String,String>> structuredData = structuredMessage.getStructuredData();
			if (structuredData !=null) {
				try {
					// Keys are copied into new lists because empty values are removed from the
					// maps inside these loops.
					for (String  id : Lists.newArrayList(structuredData.keySet())) {
						Map<String, String> data = structuredData.get(id);
						for (String key : Lists.newArrayList(data.keySet())) {
							String value = data.get(key);
							if (StringUtils.isEmpty(value)) {
								data.remove(key);
								continue;
							}
							// Each element becomes a property named <id>.<key>, so id meta, key
							// user and value bob give meta.user=bob. Values that hold only
							// whitespace are stored as empty strings.
							vo.setProperty(String.format("%s.%s", id, key), StringUtils.isBlank(value)?"":value);
						}
					}
					// The whole structured data, without the removed empty values, is also kept as
					// one JSON property.
					vo.setProperty(Constants.PROP_SYSLOG_DATA, gson.toJson(structuredData));
				} catch(Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		  }
		return vo;
	}

	/**
	 * Does nothing when there is no pattern or it finds no match in the message. Otherwise, each
	 * standard attribute group that captured text replaces the event's field.
	 */
	private void applyPattern(LoggingEventVO vo, Pattern pattern) {
		if (pattern==null) {
			return;
		}
		Matcher matcher = pattern.matcher(vo.getMessage());
		if (matcher.find()==false) {
			return;
		}
		// Each group is read in its own try because reading a group the pattern does not define
		// throws. A group that took no part in the match returns null and leaves the field
		// unchanged.
		try {
			String domainName = matcher.group(EventAttribute.domainName.name());
			if (domainName != null)
				vo.setDomainName(domainName);
		} catch (Exception e) {
		}
		try {
			String hostName = matcher.group(EventAttribute.hostName.name());
			if (hostName != null)
				vo.setHostName(hosts.resolveHostName(hostName));
		} catch (Exception e) {
		}
		try {
			String loggerName = matcher.group(EventAttribute.loggerName.name());
			if (loggerName != null)
				vo.setLoggerName(loggerName);
		} catch (Exception e) {
		}
		try {
			String threadName = matcher.group(EventAttribute.threadName.name());
			if (threadName != null)
				vo.setThreadName(threadName);
		} catch (Exception e) {
		}
		try {
			String message = matcher.group(EventAttribute.message.name());
			if (message != null)
				vo.setMessage(message);
		} catch (Exception e) {
		}
		// MDC names are first checked against the pattern's source text, so only groups written as
		// (?<name>...) are read. For example, a pattern containing (?<user>\w+) sets the property
		// user.
		Collection<String> mappedNames = MdcMap.getNames();
		for (String name : mappedNames) {
			if (!pattern.toString().contains(String.format("?<%s>", name))) {
				continue;
			}
			try {
				String value = matcher.group(name);
				if (value != null)
					vo.setProperty(name, value);
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * NOTICE maps to INFO, and CRITICAL, ALERT and EMERGENCY all map to FATAL. A null event or any
	 * unlisted level gives INFO.
	 */
	private LfsLevel getLevel(SyslogServerEventIF event) {
		if (event==null) {
			return LfsLevel.INFO;
		}
		switch(event.getLevel()) {
		case DEBUG:
			return LfsLevel.DEBUG;
		case INFO:
			return LfsLevel.INFO;
		case NOTICE:
			return LfsLevel.INFO;
		case WARN:
			return LfsLevel.WARN;
		case ERROR:
			return LfsLevel.ERROR;
		case CRITICAL:
		case ALERT:
		case EMERGENCY:
			return LfsLevel.FATAL;
			default:
				return LfsLevel.INFO;
		}
	}
}

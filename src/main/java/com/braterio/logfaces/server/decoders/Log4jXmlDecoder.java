/*
 * Wraps the incoming text in one log4j:eventSet root that declares the log4j prefix, so that any
 * number of sibling event elements parse as a single document. Parsing uses SAXReader with
 * Log4jEntityResolver. Each event child becomes a LoggingEventVO, and once every element has been
 * converted, each event is postprocessed by the shared LogEventFactory. A failure anywhere,
 * whether in parsing or in converting a field, throws the whole batch away: the raw text goes to
 * the junk logger, NET_EVENT_PARSE_FAILED is recorded and an empty list comes back.
 */
package com.braterio.logfaces.server.decoders;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventDecoder;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.log4j.Log4jEntityResolver;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.StringReader;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Decodes log4j 1.x XMLLayout text, one or more {@code <log4j:event>} elements, into events.
 */
public class Log4jXmlDecoder implements LogEventDecoder {
	/**
	 * Obtained when the class loads, so the factory singleton is created the first time this
	 * decoder is used.
	 */
	private static LogEventFactory factory = LogEventFactory.getInstance();
	private static Logger log = LogManager.getLogger(Log4jXmlDecoder.class);
	private static Logger junkLog = LogManager.getLogger(Constants.JUNK_APPENDER);

	/**
	 * The elements are wrapped in one root that declares the log4j prefix. Malformed text gives
	 * an empty list, so none of its events is dispatched.
	 */
	public List<LogEvent> decode(String text) {
		List<LogEvent> list = Lists.newArrayList();
		try {
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(new Log4jEntityResolver());
			// Because of the wrapper, text with no event elements at all parses to an empty list
			// rather than failing.
			Element root = reader.read(new StringReader(String.format(
					"<log4j:eventSet xmlns:log4j=\"http://jakarta.apache.org/log4j/\">%s</log4j:eventSet>", text)))
					.getRootElement();
			// Only children named event are converted; any other elements inside the root are
			// skipped.
			for (Element element : root.elements("event")) {
				list.add(toEvent(element));
			}
		} catch (Exception e) {
			// The full offending text goes to the junk logger, while the regular log gets only a
			// short pointer to it.
			junkLog.error(String.format("malformed XML fragment:%n%s", text));
			log.warn("malformed XML fragment detected, check '/log/malformed.log' for details");
			Errors.getInstance().add(ErrorType.NET_EVENT_PARSE_FAILED);
			// A new empty list is returned so that events converted before the failure are not
			// passed on.
			return Lists.newArrayList();
		}
		// Postprocessing waits until all elements have converted, so a batch that fails part-way
		// leaves no event postprocessed.
		for (LogEvent event : list) {
			factory.postprocess(event);
		}
		return list;
	}

	private LoggingEventVO toEvent(Element element) {
		LoggingEventVO vo = new LoggingEventVO();
		vo.setLoggerName(element.attributeValue("logger"));
		// A missing or non-numeric timestamp makes parseLong throw, and the catch above then drops
		// the whole batch.
		vo.setLoggerTimeStamp(Long.parseLong(element.attributeValue("timestamp")));
		vo.setLoggerLevel(LfsLevel.toLevel(element.attributeValue("level")).intLevel());
		vo.setThreadName(element.attributeValue("thread"));
		// elementText gives null when the child is absent, so events without NDC, throwable or
		// message text carry null there.
		vo.setMessage(element.elementText("message"));
		vo.setNdc(element.elementText("NDC"));
		vo.setThrowableInfo(element.elementText("throwable"));
		Element location = element.element("locationInfo");
		if (location != null) {
			vo.setLocClassName(location.attributeValue("class"));
			vo.setLocMethodName(location.attributeValue("method"));
			vo.setLocFileName(location.attributeValue("file"));
			// The line number is kept as the attribute's text, not parsed.
			vo.setLocLineNumber(location.attributeValue("line"));
		}
		Element properties = element.element("properties");
		if (properties != null) {
			for (Element data : properties.elements("data")) {
				vo.setProperty(data.attributeValue("name"), data.attributeValue("value"));
			}
		}
		return vo;
	}
}

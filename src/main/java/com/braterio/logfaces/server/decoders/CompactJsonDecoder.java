/*
 * Turns one complete JSON text into a list holding at most one log event. The static parser, which
 * all instances share, builds the event, and the factory then post-processes it. When parsing
 * fails, the raw text goes to the junk logger, a warning is logged, a NET_EVENT_PARSE_FAILED error
 * is recorded, and an empty list comes back.
 */
package com.braterio.logfaces.server.decoders;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventDecoder;
import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;
import com.braterio.logfaces.server.util.JsonEventParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompactJsonDecoder implements LogEventDecoder {
	private static JsonEventParser parser = new JsonEventParser();
	private static LogEventFactory factory = LogEventFactory.getInstance();
	private static Logger log = LogManager.getLogger(CompactJsonDecoder.class);
	private static Logger junkLog = LogManager.getLogger(Constants.JUNK_APPENDER);

	public List<LogEvent> decode(String text) {
		List<LogEvent> list = Lists.newArrayList();
		LogEvent event = parser.parse(text);
		if (event == null) {
			junkLog.error(String.format("malformed JSON fragment:%n%s", text));
			log.warn("malformed JSON fragment detected, check '/log/malformed.log' for details");
			Errors.getInstance().add(ErrorType.NET_EVENT_PARSE_FAILED);
			// Returning an empty list rather than null lets callers such as
			// InputStreamLogEventBridge loop over the result unconditionally and dispatch nothing.
			return list;
		}
		factory.postprocess(event);
		list.add(event);
		return list;
	}
}

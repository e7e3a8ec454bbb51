/*
 * Decodes one GELF JSON text into a list holding at most one log event, using the shared parser's
 * parseGelf and then the factory's postprocess step. On a parse failure the text is written to the
 * junk logger, a warning and a NET_EVENT_PARSE_FAILED error are recorded, and an empty list is
 * returned. GelfUdpLogEventBridge creates this decoder and passes it to its JsonLogEventBridge
 * base.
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

public class GelfDecoder implements LogEventDecoder {
	private static JsonEventParser parser = new JsonEventParser();
	private static LogEventFactory factory = LogEventFactory.getInstance();
	private static Logger log = LogManager.getLogger(GelfDecoder.class);
	private static Logger junkLog = LogManager.getLogger(Constants.JUNK_APPENDER);

	public List<LogEvent> decode(String text) {
		List<LogEvent> list = Lists.newArrayList();
		LogEvent event = parser.parseGelf(text);
		if (event == null) {
			junkLog.error(String.format("malformed JSON fragment:%n%s", text));
			log.warn("malformed JSON fragment detected, check '/log/malformed.log' for details");
			Errors.getInstance().add(ErrorType.NET_EVENT_PARSE_FAILED);
			return list;
		}
		// Post-processing runs only on an event that parsed successfully, just before it is
		// returned for dispatch.
		factory.postprocess(event);
		list.add(event);
		return list;
	}
}

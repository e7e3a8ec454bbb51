package com.braterio.logfaces.server.decoders;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogEventBridge;
import com.braterio.logfaces.server.core.LogEventDecoder;
import com.braterio.logfaces.server.core.LogEventProducer;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converter of stream of text log events to a stream of corresponding {@code LogEvent} objects,
 * handles both TCP and UDP cases
 */
public abstract class InputStreamLogEventBridge implements LogEventBridge<InputStream> {
	private static final Logger log = LogManager.getLogger(InputStreamLogEventBridge.class);
	private static Logger junkLog = LogManager.getLogger(Constants.JUNK_APPENDER);

	protected static final int END = -1;
	protected static int BUF_SIZE = 8192;
	                        // maximum size of event JSON/XML, larger events are dropped
	protected static int MAX_SIZE = Environment.getInteger(Constants.PROP_SO_MAX_EVENT_SIZE, 256 * 1024);

	protected Charset charset = Charset.defaultCharset();
	protected String eventEndMarker;

	protected LogEventDecoder decoder;

	public InputStreamLogEventBridge(LogEventDecoder decoder, String eventEndMarker) {
		this.eventEndMarker = eventEndMarker;

		this.decoder = decoder;
	}

	/**
	 * Reads until end of stream or an I/O error and carries any text after the last complete event
	 * into the next read. A read timeout only retries; any other exception ends the loop.
	 */
	@Override
	public void produceEvents(InputStream inputStream, LogEventProducer producer) {
		char[] buffer = new char[BUF_SIZE]; // "line" buffer
		// The reader keeps the bytes of a character split between two reads until it is whole.
		Reader reader = new InputStreamReader(inputStream, charset);
		String textRemains = "";
		while (true) {
			try {
				int streamReadLength = reader.read(buffer);
				if (streamReadLength == END) {
					break;
				}

				// Each read is decoded with the bridge charset and appended to the carried-over text.
				String text = textRemains + new String(buffer, 0, streamReadLength);
				textRemains = produceEvents(text, producer);
				// With the default MAX_SIZE of 256 * 1024 = 262144, a partial event longer than
				// that is dropped whole, and only its first BUF_SIZE characters are logged to
				// "MF".
				if (textRemains.length() > MAX_SIZE) { // prevent any garbage to overflow the heap
					junkLog.error(String.format("oversized fragment, first chunk: %n%s",
							textRemains.substring(0, BUF_SIZE)));
					log.warn("oversized fragment dropped, check '/log/malformed.log' for details");
					Errors.getInstance().add(ErrorType.NET_EVENT_PARSE_FAILED);
					textRemains = "";
				}
			}
			catch (SocketTimeoutException e) {
				// do nothing, just try to read again
			}
			catch (EOFException e) {
				log.trace(e.getMessage());
				break;
			}
			catch (SocketException e) {
				log.trace(e.getMessage());
				break;
			}
			catch (IOException e) {
				log.trace(e.getMessage());
				break;
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
				break;
			}
		}
	}

	/**
	 * Returns {start, end}: the index of an event's start marker and the index of its end marker.
	 * start < 0 means no event, and end <= 0 means the event is not complete yet.
	 */
	protected abstract int[] getEventIndices(String text, int beginIndex);

	// find and decode events in the text, return remains of the text, normally some partial event
	private String produceEvents(String text, LogEventProducer producer) {
		String textRemains = "";
		// scan for events inside the text
		int beginIndex = 0;
		while (true) {
			int[] pair = getEventIndices(text, beginIndex);
			int eventStartMarkerIndex = pair[0];
			// Everything from beginIndex is kept, including text before a later start marker.
			if (eventStartMarkerIndex < 0) { // not found, treat the whole text as remains
				textRemains = text.substring(beginIndex);
				return textRemains;
			}
			int eventEndMarkerIndex = pair[1];
			if (eventEndMarkerIndex <= 0) {  // no complete ending found, stop here
				break;
			}

			// Both indices count from the start of the whole text, so the event text includes the
			// full end marker.
			int eventEndIndex = eventEndMarkerIndex + eventEndMarker.length();
			beginIndex = eventEndIndex;
			// substring the XML element itself
			String textEvent;
			try {
				textEvent = text.substring(eventStartMarkerIndex, eventEndIndex);
			} catch (Exception nothing) { // no luck, someone's cut it :(
				continue; // but we can try getting the next event, if any
			}

			// now we have complete event text, convert it into log event object
			List<LogEvent> list = decoder.decode(textEvent);
			for (LogEvent event : list) {
				producer.dispatchEvent(event);
			}
		}

		// Reached only when an event has started but has no end yet; the partial event is returned
		// for the next read.
		textRemains = text.substring(beginIndex);
		return textRemains;
	}
}

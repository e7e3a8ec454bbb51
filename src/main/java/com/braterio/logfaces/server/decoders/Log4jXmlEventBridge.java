package com.braterio.logfaces.server.decoders;

/**
 * Converter of stream of Log4j/XML log events to a stream of corresponding {@code LogEvent} objects:
 * can handle raw TCP/UDP inputs
 */
public class Log4jXmlEventBridge extends InputStreamLogEventBridge {
	private static final String EVENT_START_MARKER 	= "<log4j:event";
	private static final String EVENT_END_MARKER 	= "</log4j:event>";

	public Log4jXmlEventBridge() {
		super(new Log4jXmlDecoder(), EVENT_END_MARKER);
	}

	@Override
	protected int[] getEventIndices(String text, int beginIndex) {
		// The end is the last end marker in the whole text, not the first one after start, so one
		// pair can span several events and the decoder gets them in a single string.
		int start = text.indexOf(EVENT_START_MARKER, beginIndex);
		int end = text.lastIndexOf(EVENT_END_MARKER);
		// Also true when there is no end marker at all, because lastIndexOf then returns -1.
		if (start > end) { // no ending found for sure, stop here
			return new int[]{END, END};
		}
		return new int[]{start, end};
	}
}

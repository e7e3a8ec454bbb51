package com.braterio.logfaces.server.decoders;

import com.braterio.logfaces.server.core.LogEventDecoder;

/**
 * Converter of stream of JSON log events to a stream of corresponding {@code LogEvent} objects:
 * objects may come back to back or split across reads, and each is decoded on its own
 */
public class JsonLogEventBridge extends InputStreamLogEventBridge {
	private static final String EVENT_END_MARKER = "}";

	public JsonLogEventBridge() {
		this(new CompactJsonDecoder());
	}

	public JsonLogEventBridge(LogEventDecoder decoder) {
		super(decoder, EVENT_END_MARKER);
	}

	/**
	 * The first top-level object from beginIndex: its opening brace and the brace that closes it.
	 * Braces inside strings don't count.
	 */
	@Override
	protected int[] getEventIndices(String text, int beginIndex) {
		int start = text.indexOf('{', beginIndex);
		if (start < 0) {
			return new int[]{END, END};
		}
		int depth = 0;
		boolean inString = false, escaped = false;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (escaped) {
				escaped = false;
			} else if (inString) {
				escaped = c == '\\';
				inString = c != '"';
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return new int[]{start, i};
			}
		}
		return new int[]{start, END};
	}
}

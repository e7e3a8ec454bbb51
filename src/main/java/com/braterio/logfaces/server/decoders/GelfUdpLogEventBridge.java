package com.braterio.logfaces.server.decoders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LogEventProducer;

import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Converts GELF UDP JSON messages into log events
 */
public class GelfUdpLogEventBridge extends JsonLogEventBridge {
	private static final Logger log = LogManager.getLogger(GelfUdpLogEventBridge.class);

	private Map<Long, GelfMessage> messages = Maps.newHashMap(); // message ID -> message

	public GelfUdpLogEventBridge() {
		super(new GelfDecoder());
	}

	/*
	 * Need to take into account chunking
	 */
	@Override
	public void produceEvents(InputStream is, LogEventProducer producer) {
		// Expired partial messages are purged only when a new datagram arrives.
		if (! messages.isEmpty()) {     // there is something to process and cleanup
			sanitize();
		}

		try {
			GelfChunk chunk = GelfChunk.build(is);
			GelfMessage message = messages.get(chunk.getMessageID());
			// The message is stored only while it is incomplete; an unchunked datagram is ready at
			// once and never enters the map.
			if (message == null) {                    // started new message
				message = new GelfMessage(chunk);
			}
			else if (! message.addChunk(chunk)) {     // failed to add chunk, delete the corrupted message
				log.warn("discarded GELF datagram chunk as invalid");
				// One refused chunk drops every chunk collected so far for that message ID.
				messages.remove(message.getID());
				return;
			}

			if (message.isReady()) {
				// Removed before unpacking and parsing, so a failure there does not leave the
				// message in the map.
				messages.remove(message.getID());
				// call super with unchunked UDP stream to parse
				super.produceEvents(message.getBodyStream(), producer);
			}
			else {
				messages.put(message.getID(), message);
			}
		}
		catch (Exception e) {
			// A failure drops only this datagram; later datagrams are still accepted.
			log.error(e.getMessage(), e);
		}
	}

	// delete all outdated messages
	private void sanitize() {
		// Iterates over a copy of the keys so that entries can be removed inside the loop; uses
		// the same 10 s limit as GelfMessage.
		for (long mid : Lists.newArrayList(messages.keySet())) {
			GelfMessage message = messages.get(mid);
			if (message.getTime() < System.currentTimeMillis() - 10000) {
				messages.remove(mid);
			}
		}
	}
}

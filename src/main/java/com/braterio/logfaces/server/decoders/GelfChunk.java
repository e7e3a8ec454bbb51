package com.braterio.logfaces.server.decoders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

/*
 * wrapper of GELF chunk of a UDP package data
 */
public class GelfChunk {
	// magic bytes marker
	private static final byte[] GELF_CHUNKED_ID = new byte[] { 0x1e, 0x0f };

	private long messageID;      // must be same for all chunks of 1 message
	private byte id;             // sequential number of the chunk (starting from 0)
	private byte total;          // total number of chunks
	private byte[] body;         // chunk body

	/**
	 * Reads the whole datagram into memory and rejects an empty one. A chunked datagram starts
	 * with the two marker bytes, an 8-byte message ID, a 1-byte sequence number and a 1-byte
	 * total, so its body starts at offset 12.
	 */
	public static GelfChunk build(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int size = IOUtils.copy(is, os);
		if (size <= 0) {
			throw new Exception("empty stream");
		}

		GelfChunk chunk = new GelfChunk();
		ByteBuffer bb = ByteBuffer.wrap(os.toByteArray());
		// Marks offset 0 so that a payload without the marker can be rewound to the start.
		bb.mark();
		// check for chunk sequence header
		if ((bb.get() == GELF_CHUNKED_ID[0]) && (bb.get() == GELF_CHUNKED_ID[1])) {
			// and if it is there, read chunk meta data
			chunk.messageID = bb.getLong();
			chunk.id = bb.get();
			chunk.total = bb.get();
		}
		else {
			// no chunking, just reset the stream to the beginning
			bb.reset();
		}
		// For an unchunked payload all header fields stay 0 and the body is the whole datagram.
		chunk.body = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
		return chunk;
	}

	public long getMessageID() {
		return messageID;
	}

	public byte getID() {
		return id;
	}

	public byte getTotal() {
		return total;
	}

	public byte[] getBody() {
		return body;
	}

	public InputStream getBodyStream() {
		return new ByteArrayInputStream(body);
	}
}

package com.braterio.logfaces.server.decoders;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/*
 * GELF UDP message wrapper for its chunks
 */
public class GelfMessage {
	private long time;
	private long id;
	private long total;
	private List<GelfChunk> chunks = Lists.newArrayList();

	/**
	 * The first chunk fixes the message ID and the expected total, and the 10 s expiry counts from
	 * here.
	 */
	public GelfMessage(GelfChunk chunk) {
		this.time = System.currentTimeMillis();
		this.id = chunk.getMessageID();
		this.total = chunk.getTotal();
		this.chunks.add(chunk);
	}

	public boolean addChunk(GelfChunk chunk) {
		// Caps a message at 128 chunks; on false the caller discards the whole message.
		if (chunks.size() == 128) { // too many chunks already
			return false;
		}

		if (chunks.isEmpty()) {
			this.time = System.currentTimeMillis();
		}
		else if (time < System.currentTimeMillis() - 10000) { // expired
			return false;
		}

		this.chunks.add(chunk);
		if (this.chunks.size() > 1) {  // only for multiple chunks
			// Sorted by sequence number after every add, so isReady can check that position i
			// holds chunk i and getBodyStream joins the bodies in order.
			this.chunks.sort(new Comparator<GelfChunk>() { // keep them in sequential order
				public int compare(GelfChunk o1, GelfChunk o2) {
					return o1.getID() - o2.getID();
				}
			});
		}
		return true;
	}

	public boolean isReady() {
		if (chunks.isEmpty()) { // somehow it managed to get here empty
			return false;
		}

		// total 0 means the datagram had no chunk header and is complete on its own.
		if (total == 0) { // not chunked message
			return true;
		}

		if (total != chunks.size()) { // not all chunks received yet
			return false;
		}

		// The count alone is not enough: a repeated sequence number plus a missing one still gives
		// the right count, and this loop rejects that case.
		for (int i = 0; i < chunks.size(); i++) {
			if (chunks.get(i).getID() != i) { // some chunks are missing
				return false;
			}
		}
		return true;
	}

	public InputStream getBodyStream() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (GelfChunk chunk : chunks) {
			os.write(chunk.getBody());
		}
		byte[] bytes = os.toByteArray(); // whole message body here
		if (Utils.isCompressed(bytes)) { // unpack then
			ByteArrayOutputStream unzipped =  new ByteArrayOutputStream();
			try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
				byte[] buffer = new byte[InputStreamLogEventBridge.BUF_SIZE];
				int n;
				while ((n = is.read(buffer)) != -1) {
					unzipped.write(buffer, 0, n);
					// Checked after each read, so the inflated buffer never grows past MAX_SIZE plus
					// one 8192-byte read.
					if (unzipped.size() > InputStreamLogEventBridge.MAX_SIZE) { // larger events are dropped
						throw new Exception("uncompressed GELF message exceeds maximum size of " + InputStreamLogEventBridge.MAX_SIZE);
					}
				}
			}
			return new ByteArrayInputStream(unzipped.toByteArray());
		}
		else { // proceed as is
			return new ByteArrayInputStream(bytes);
		}
	}

	public long getID() {
		return this.id;
	}

	public int getNofChunks() {
		return this.chunks.size();
	}

	public long getTime() {
		return this.time;
	}
}

package com.braterio.logfaces.server.receivers;

import java.io.Serializable;

/**
 * Fingerprint of a drop-zone file: the CRC of its head and of its tail, and how far it was read.
 */
public class Crc implements Serializable {
	private static final long serialVersionUID = 1L;

	private long head;
	private long tail;
	private long seek;

	public Crc() {
	}

	public Crc(long head, long tail, long seek) {
		this.head = head;
		this.tail = tail;
		this.seek = seek;
	}

	public long getHead() {
		return head;
	}

	public void setHead(long head) {
		this.head = head;
	}

	public long getTail() {
		return tail;
	}

	public void setTail(long tail) {
		this.tail = tail;
	}

	public long getSeek() {
		return seek;
	}

	public void setSeek(long seek) {
		this.seek = seek;
	}

}

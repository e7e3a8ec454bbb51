/*
 * Checks that UdpReceiver turns each log4j XML event of a datagram into an event. It also checks
 * that a GELF message, gzipped and split into chunks that arrive out of order, becomes one event.
 * One consumer is shared by the tests and cleared before each, and receivers are shut down in
 * finally.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static com.braterio.logfaces.server.TestHome.freePort;
import static com.braterio.logfaces.server.TestHome.options;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UdpReceiverTest {

	static TestConsumer consumer;

	@BeforeAll
	static void start() throws Exception {
		TestHome.load();
		consumer = TestHome.listen();
	}

	@BeforeEach
	void clear() {
		consumer.getEvents().clear();
	}

	static UdpReceiver receiver(String format, int port) throws Exception {
		UdpReceiver receiver = new UdpReceiver();
		receiver.setOptions(options("type", "log4j", "protocol", "udp", "format", format, "host", "localhost", "port", port,
				"enabled", true, "description", "test"));
		return receiver;
	}

	/**
	 * Sends the whole array as one datagram to the loopback address.
	 */
	static void send(DatagramSocket socket, byte[] bytes, int port) throws Exception {
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
	}

	@Test
	void everyXmlEventOfADatagramReachesTheRouter() throws Exception {
		int port = freePort();
		UdpReceiver receiver = receiver("xml", port);
		try (DatagramSocket socket = new DatagramSocket()) {
			// Reuses the TCP test's XML template; both events travel in a single datagram.
			send(socket, (String.format(TcpReceiverTest.EVENT, "first") + String.format(TcpReceiverTest.EVENT, "second")).getBytes(), port);
			await(() -> consumer.getEvents().size() == 2);
		} finally {
			receiver.shutdown(true);
		}
		assertEquals("first", consumer.getEvents().get(0).getMessage());
		assertEquals("second", consumer.getEvents().get(1).getMessage());
		// The host comes from the "hostname" data of the event.
		assertEquals("web1", consumer.getEvents().get(1).getHostName());
	}

	@Test
	void gelfMessageInGzippedChunksArrivingOutOfOrderIsOneEvent() throws Exception {
		// full_message is expected as the message, and 1700000000.5 seconds as 1700000000500 ms.
		// Syslog level 3 (error) maps to ERROR, "_application" to the domain, and "_user" to
		// property "user".
		String gelf = "{\"version\":\"1.1\",\"host\":\"gw1\",\"short_message\":\"short\",\"full_message\":\"full text\","
				+ "\"timestamp\":1700000000.5,\"level\":3,\"_application\":\"shop\",\"_user\":\"bob\"}";
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(gelf.getBytes());
		}
		byte[] body = zipped.toByteArray();
		int half = body.length / 2;
		int port = freePort();
		UdpReceiver receiver = receiver("gelf", port);
		try (DatagramSocket socket = new DatagramSocket()) {
			// Both chunks share id 7 and a total of 2; chunk 1 is sent before chunk 0.
			send(socket, chunk(7L, 1, 2, Arrays.copyOfRange(body, half, body.length)), port);
			send(socket, chunk(7L, 0, 2, Arrays.copyOfRange(body, 0, half)), port);
			await(() -> consumer.getEvents().size() == 1);
		} finally {
			receiver.shutdown(true);
		}
		LoggingEventVO event = (LoggingEventVO) consumer.getEvents().get(0);
		assertEquals("full text", event.getMessage());
		assertEquals("gw1", event.getHostName());
		assertEquals("shop", event.getDomainName());
		assertEquals(LfsLevel.ERROR.intLevel(), event.getLoggerLevel());
		assertEquals(1700000000500L, event.getLoggerTimeStamp());
		assertEquals("bob", event.getProperty("user"));
	}

	/**
	 * Builds a GELF chunk. The header is 12 bytes: the two chunk magic bytes, an 8-byte message
	 * id, a 1-byte sequence number and a 1-byte chunk count. The payload follows.
	 */
	static byte[] chunk(long id, int sequence, int total, byte[] body) {
		return ByteBuffer.allocate(12 + body.length).put((byte) 0x1e).put((byte) 0x0f).putLong(id).put((byte) sequence)
				.put((byte) total).put(body).array();
	}
}

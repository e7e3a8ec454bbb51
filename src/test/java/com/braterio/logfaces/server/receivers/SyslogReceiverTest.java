/*
 * Checks that SyslogReceiver parses RFC 3164 and RFC 5424 messages over UDP and TCP into logger
 * name, level, host, message and properties. One consumer is shared by the tests and cleared
 * before each. Receivers are shut down in finally so their ports are released.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static com.braterio.logfaces.server.TestHome.freePort;
import static com.braterio.logfaces.server.TestHome.options;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyslogReceiverTest {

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

	/**
	 * lookup is "standard" in the UDP test and "ip" in the TCP test, where the host comes from the
	 * sender's address.
	 */
	static SyslogReceiver receiver(String protocol, int port, String lookup) throws Exception {
		SyslogReceiver receiver = new SyslogReceiver();
		receiver.setOptions(options("type", "syslog", "protocol", protocol, "host", "localhost", "port", port,
				"lookup", lookup, "enabled", true, "description", "test"));
		return receiver;
	}

	@Test
	void twoUdpReceiversTakeRfc3164AndRfc5424WithStructuredData() throws Exception {
		int[] ports = {freePort(), freePort()};
		SyslogReceiver first = receiver("udp", ports[0], "standard");
		SyslogReceiver second = receiver("udp", ports[1], "standard");
		// PRI 34 is facility 4 (auth) times 8 plus severity 2 (critical), expected as logger
		// "syslog.AUTH" at FATAL. PRI 165 is facility 20 (local4) times 8 plus severity 5
		// (notice), expected as "evntslog.LOCAL4" at INFO.
		String[] messages = {"<34>Oct 11 22:14:15 mymachine su: 'su root' failed",
				"<165>1 2003-10-11T22:14:15.003Z mymachine.example.com evntslog - ID47 "
						+ "[exampleSDID@32473 iut=\"3\" eventSource=\"Application\"] An application event log entry"};
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 0; i < 2; i++) {
				// The messages are ASCII, so length() equals the byte count. Waiting for each
				// count in turn keeps the event order equal to the send order.
				socket.send(new DatagramPacket(messages[i].getBytes(), messages[i].length(), InetAddress.getLoopbackAddress(), ports[i]));
				int count = i + 1;
				await(() -> consumer.getEvents().size() == count);
			}
		} finally {
			first.shutdown(true);
			second.shutdown(true);
		}
		LoggingEventVO bsd = (LoggingEventVO) consumer.getEvents().get(0);
		assertEquals("syslog.AUTH", bsd.getLoggerName());
		assertEquals(LfsLevel.FATAL.intLevel(), bsd.getLoggerLevel());
		assertEquals("mymachine", bsd.getHostName());
		assertEquals("su: 'su root' failed", bsd.getMessage());
		LoggingEventVO structured = (LoggingEventVO) consumer.getEvents().get(1);
		assertEquals("evntslog.LOCAL4", structured.getLoggerName());
		assertEquals(LfsLevel.INFO.intLevel(), structured.getLoggerLevel());
		assertEquals("mymachine.example.com", structured.getHostName());
		assertEquals("An application event log entry", structured.getMessage());
		// Each structured-data parameter becomes a property named by its SD-ID and the parameter
		// name.
		assertEquals("3", structured.getProperty("exampleSDID@32473.iut"));
		assertEquals("Application", structured.getProperty("exampleSDID@32473.eventSource"));
	}

	@Test
	void tcpWithIpLookupTakesTheSenderAddressAsHost() throws Exception {
		int port = freePort();
		SyslogReceiver receiver = receiver("tcp", port, "ip");
		try (Socket socket = new Socket("localhost", port)) {
			// PRI 13 is facility 1 (user) with severity 5, hence logger "syslog.USER".
			socket.getOutputStream().write("<13>Oct 11 22:14:15 somehost app: hello\n".getBytes());
			await(() -> consumer.getEvents().size() == 1);
		} finally {
			receiver.shutdown(true);
		}
		assertEquals("127.0.0.1", consumer.getEvents().get(0).getHostName());
		assertEquals("syslog.USER", consumer.getEvents().get(0).getLoggerName());
	}
}

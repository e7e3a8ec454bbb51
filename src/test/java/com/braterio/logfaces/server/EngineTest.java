/*
 * Starts the whole server in a fresh temporary home, then checks five things: the configuration
 * template was deployed, the hub runs five active receivers, a UDP JSON event reaches the router,
 * a datagram that can't be decoded is written to malformed.log, and the server's own log lines
 * reach the router too. After stop, it checks that the hub rewrote hub.properties and that the
 * sequence file lets the event factory resume numbering where it stopped.
 */
package com.braterio.logfaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.core.LogEventFactory;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.receivers.Hub;
import com.braterio.logfaces.server.receivers.Router;
import com.braterio.logfaces.server.receivers.TestConsumer;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class EngineTest {

	@Test
	void firstStartDeploysTheTemplateRoutesEventsAndStopSavesHubAndSequence() throws Exception {
		File home = Files.createTempDirectory("lfs").toFile();
		Engine.start(home.getPath());
		TestConsumer consumer = new TestConsumer();
		// The listener is added only after start, so events routed earlier are missed; the check
		// below therefore waits for the specific message.
		Router.getInstance().addListener(consumer);
		try {
			assertTrue(new File(home, "conf/patterns.properties").exists());
			assertEquals(5, Hub.getInstance().getReceivers().size());
			assertTrue(Hub.getInstance().getReceivers().stream().allMatch(LogReceiver::isActive));

			try (DatagramSocket socket = new DatagramSocket()) {
				for (String text : new String[] {"{not json}", "{\"t\":1,\"p\":\"INFO\",\"a\":\"shop\",\"g\":\"cart\",\"m\":\"hello\"}"}) {
					// text.length() works as the byte count only because both payloads are plain
					// ASCII.
					socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 55201));
				}
			}
			// await polls up to 100 times at 100 ms; the copy gives a snapshot to stream while
			// receiver threads keep adding events.
			TestHome.await(() -> new ArrayList<>(consumer.getEvents()).stream().anyMatch(e -> "hello".equals(e.getMessage())));
			assertTrue(Files.readString(new File(home, "log/malformed.log").toPath()).contains("{not json}"));
			// the server's own log lines reach the router as domain lfs
			assertTrue(new ArrayList<>(consumer.getEvents()).stream().anyMatch(e -> "lfs".equals(e.getDomainName())));
			assertTrue(Files.readString(new File(home, "log/lfs_server.log").toPath()).contains("server is up"));
		} finally {
			// In a finally block so the receivers' threads and ports are released even when an
			// assertion fails.
			Engine.stop();
		}

		String hub = Files.readString(new File(home, "conf/hub.properties").toPath());
		assertFalse(hub.startsWith("#"), "written back by the hub, without the template's comments");
		// The rewritten file still lists the fifth receiver as a drop zone.
		assertTrue(hub.contains("receiver.5.type = dropzone"));
		long sequence = Long.parseLong(Files.readString(new File(home, "conf/sequence").toPath()));
		assertTrue(sequence > 0);
		// Initializing again reads the sequence file, and the next event made carries exactly the
		// saved number.
		LogEventFactory.getInstance().initialize();
		assertEquals(sequence, ((LoggingEventVO) LogEventFactory.getInstance().make()).getSequenceNumber());
	}
}

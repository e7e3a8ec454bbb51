/*
 * Checks that Hub reads receivers from conf/hub.properties, builds them ordered by numeric index
 * and ignores a malformed key. It also checks adding and removing receivers and that save writes a
 * file which parseConfig reads back. The test rewrites the properties file before initialize, and
 * terminate runs at the end.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.freePort;
import static com.braterio.logfaces.server.TestHome.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.core.LogReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HubTest {

	static List<String> descriptions(List<Options> options) {
		return options.stream().map(o -> o.getString("description")).collect(Collectors.toList());
	}

	@Test
	void receiversAreBuiltInIndexOrderAddedRemovedAndSavedBack() throws Exception {
		File home = TestHome.load();
		// Indexes 10 and 2 are expected to come out as 2 then 10, so they are sorted as numbers.
		// receiver.corrupted has no index and should be skipped. In the file the pattern has two
		// backslashes, which properties loading reduces to one.
		Files.writeString(new File(home, "conf/hub.properties").toPath(), String.join("\n",
				"receiver.10.type=log4j", "receiver.10.protocol=udp", "receiver.10.host=localhost",
				"receiver.10.port=" + freePort(), "receiver.10.enabled=true", "receiver.10.description=ten",
				"receiver.2.type=syslog", "receiver.2.protocol=udp", "receiver.2.port=" + freePort(),
				"receiver.2.enabled=false", "receiver.2.description=two", "receiver.2.pattern=%{WORD:a}\\\\[x]",
				"receiver.corrupted=1", ""));
		Hub hub = Hub.getInstance();
		hub.initialize();
		List<LogReceiver> receivers = hub.getReceivers();
		// Receiver 2 ("two") comes first despite being written second.
		assertEquals(List.of("two", "ten"), receivers.stream().map(r -> r.getOptions().getString("description")).collect(Collectors.toList()));
		// The syslog type gives a SyslogReceiver; log4j over udp gives a UdpReceiver, started
		// because it is enabled.
		assertTrue(receivers.get(0) instanceof SyslogReceiver);
		assertTrue(receivers.get(1) instanceof UdpReceiver && receivers.get(1).isActive());

		// A disabled dropzone receiver is added, and the active UDP one is removed and stopped.
		hub.addReceiver(options("type", "dropzone", "protocol", "file", "location", "z", "enabled", false, "description", "three"));
		hub.removeReceiver(receivers.get(1).getId());
		assertFalse(receivers.get(1).isActive());
		hub.save();

		List<Options> saved = hub.parseConfig();
		assertEquals(List.of("two", "three"), descriptions(saved));
		// The pattern read back has a single backslash, so save must escape it again for the round
		// trip to hold.
		assertEquals("%{WORD:a}\\[x]", saved.get(0).getString("pattern"));
		hub.terminate();
	}
}

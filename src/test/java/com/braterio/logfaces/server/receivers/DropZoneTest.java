/*
 * Checks that a DropZone receiver watching dropzone/test parses each dropped file with a
 * grok-style pattern and routes the matching lines as events. It removes the file afterwards and
 * writes lines that do not match to unprocessed/<name>.failed. A file whose content was already
 * seen yields no events. A file that starts with seen content yields only its new lines. The
 * polling interval is set through a system property before the zone is created.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static com.braterio.logfaces.server.TestHome.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class DropZoneTest {

	/**
	 * The first line does not match the pattern; the last carries a non-ASCII character to check
	 * decoding.
	 */
	static final String LOG = "not a log line\n"
			+ "2026-12-17 10:00:00,123 INFO first entry\n"
			+ "2026-12-17 10:00:01,456 ERROR second entr\u00e9e\n";

	/**
	 * Writes under a .tmp name and then moves the file atomically into the zone, so the poller
	 * never sees a half-written file.
	 */
	static void drop(File home, String name, String content) throws Exception {
		File file = new File(home, name + ".tmp");
		Files.writeString(file.toPath(), content, Charset.defaultCharset());
		Files.move(file.toPath(), new File(home, "dropzone/test/" + name).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	@Test
	void fileIsImportedAndRemovedThenTheSameContentIsSkippedAndAGrownFileResumes() throws Exception {
		File home = TestHome.load();
		System.setProperty(Constants.PROP_DZ_POLLING, "200");
		TestConsumer consumer = TestHome.listen();
		DropZone zone = new DropZone();
		zone.setOptions(options("type", "dropzone", "protocol", "file", "location", "test", "crcLen", 16, "enabled", true,
				"pattern", "%{TIMESTAMP_ISO8601:loggerTimeStamp} %{LOGLEVEL:loggerLevel} %{GREEDYDATA:message}",
				"dtf", "yyyy-MM-dd HH:mm:ss,SSS", "description", "test"));
		File zoneDir = new File(home, "dropzone/test");
		try {
			drop(home, "a.log", LOG);
			await(() -> consumer.getEvents().size() == 2 && !new File(zoneDir, "a.log").exists());
			assertEquals("second entr\u00e9e", consumer.getEvents().get(1).getMessage());
			assertEquals(LfsLevel.ERROR.intLevel(), ((LoggingEventVO) consumer.getEvents().get(1)).getLoggerLevel());
			// The line that did not match is saved to the .failed file.
			assertEquals("not a log line", Files.readString(new File(zoneDir, "unprocessed/a.log.failed").toPath()).trim());

			// b.log has exactly the content of a.log, so it is removed without adding events.
			drop(home, "b.log", LOG);
			await(() -> !new File(zoneDir, "b.log").exists());
			// c.log starts with the same lines plus one more, so only that line should become a
			// third event.
			drop(home, "c.log", LOG + "2026-12-17 10:00:02,000 WARN third entry\n");
			await(() -> consumer.getEvents().size() == 3);
		} finally {
			zone.shutdown(false);
		}
		// Checked after shutdown, with the events already collected.
		assertEquals("third entry", consumer.getEvents().get(2).getMessage());
	}
}

/*
 * Checks that LogFile writes an event as XML when no format option is set, and as one
 * pattern-layout line when a format is set. The helper configures a LogFile, initializes it,
 * writes one event, checks that the count is 1 and terminates it. Only then does it read the file
 * back, so each assertion sees what terminate left on disk.
 */
package com.braterio.logfaces.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LogFileTest {

	static String write(File file, String format) throws Exception {
		LogFile logFile = new LogFile();
		// Without a format, only the file option is passed, and the XML assertions below rely on
		// that.
		logFile.setOptions(format == null ? TestHome.options("file", file) : TestHome.options("file", file, "format", format));
		logFile.initialize();
		LoggingEventVO event = new LoggingEventVO();
		event.setLoggerName("com.shop.Cart");
		event.setLoggerLevel(LfsLevel.ERROR.intLevel());
		event.setMessage("cart is empty");
		event.setDomainName("shop");
		logFile.write(event);
		assertEquals(1, logFile.count());
		logFile.terminate();
		return Files.readString(file.toPath());
	}

	@Test
	void eventsAreWrittenAsXmlOrWithAPatternLayout() throws Exception {
		File folder = Files.createTempDirectory("lfs").toFile();
		String xml = write(new File(folder, "events.xml"), null);
		assertTrue(xml.contains("<Event "), xml);
		assertTrue(xml.contains("loggerName=\"com.shop.Cart\""), xml);
		assertTrue(xml.contains("cart is empty"), xml);

		// The expected line shows that %X{application} prints the event's domain name "shop", and
		// %p prints the level as ERROR.
		assertEquals("ERROR shop com.shop.Cart cart is empty\n",
				write(new File(folder, "events.log"), "%p %X{application} %c %m%n"));
	}
}

/*
 * Checks that CrcCache finds fingerprints added before a restart, and that lowering the maximum
 * size drops older entries. find returns a Crc whose seek tells where reading should start: -1 for
 * content already seen whole, the stored seek for a grown file, and 0 for new content.
 */
package com.braterio.logfaces.server.receivers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.TestHome;

import org.junit.jupiter.api.Test;

class CrcCacheTest {

	@Test
	void fingerprintsGivenBeforeARestartAreFoundAndOnlyTheNewestAreKept() throws Exception {
		TestHome.load();
		CrcCache cache = CrcCache.getInstance();
		cache.initialize();
		cache.add(new Crc(1, 2, 100));
		cache.add(new Crc(5, 6, 10));
		cache.restart();

		assertEquals(-1, cache.find(1, 2).getSeek(), "the same content was seen whole");
		assertEquals(100, cache.find(1, 3).getSeek(), "the same head with another tail is a grown file");
		assertEquals(0, cache.find(9, 9).getSeek(), "new content is read from the start");

		// With the limit at 2, adding two more entries is expected to drop the first entry while
		// the second is still found.
		cache.setMaxSize(2);
		cache.add(new Crc(7, 7, 7));
		cache.add(new Crc(8, 8, 8));
		assertEquals(0, cache.find(1, 2).getSeek());
		assertEquals(-1, cache.find(5, 6).getSeek());
	}
}

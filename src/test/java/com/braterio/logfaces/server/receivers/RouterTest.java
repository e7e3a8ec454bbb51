/*
 * Checks that when the Router's queue, set to size 1, fills faster than a slow listener drains it,
 * the excess goes to an Overflow on disk. That Overflow feeds the events back to the router, so
 * all 40 reach the listener and the overflow ends empty. The overflow's destination is set to the
 * router before the router takes the overflow and is initialized.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.database.Overflow;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RouterTest {

	@Test
	void aBurstPastTheQueueReachesASlowListenerThroughTheOverflow() throws Exception {
		TestHome.load();
		Router router = Router.getInstance();
		Overflow overflow = new Overflow();
		overflow.setDestination(router);
		router.setOverflow(overflow);
		router.setQueueSize(1);
		router.initialize();
		Set<String> received = ConcurrentHashMap.newKeySet();
		router.addListener(new TestConsumer() {
			@Override
			public void handleLogEvent(LogEvent event) throws Exception {
				// A 20 ms pause per event makes the listener far slower than the sending loop.
				Thread.sleep(20);
				received.add(event.getMessage());
			}
		});

		for (int i = 0; i < 40; i++) {
			LoggingEventVO event = new LoggingEventVO();
			event.setMessage("event " + i);
			router.handleLogEvent(event);
		}
		// Right after the burst, part of it is expected on disk.
		assertTrue(overflow.getSizeOnDisk() > 0);
		// Spins for up to 10 seconds, calling getSizeOnDisk, while fewer than 40 events have
		// arrived; await then checks the count.
		for (long end = System.currentTimeMillis() + 10000; received.size() < 40 && System.currentTimeMillis() < end;) {
			overflow.getSizeOnDisk();
		}
		await(() -> received.size() == 40);
		assertEquals(0, overflow.getSizeOnDisk());
		// Compared as a set, so the order in which overflowed events come back does not matter.
		assertEquals(IntStream.range(0, 40).mapToObj(i -> "event " + i).collect(Collectors.toSet()), received);
		assertEquals(0, overflow.getSize());
	}
}

/*
 * Checks that a PivotChain set on the Router drops black-listed events and cuts floods. The test
 * edits conf/lfs.xml to add a flood detector "f" for loggerName "chatty" with window 60000 and
 * size 2. It also enables the blacklist and adds a plugin node that has no pid. The order is:
 * initialize the chain, set it on the router, initialize the router, then add the listener. After
 * routing, it saves the chain to check how the pid-less plugin node is written.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class PivotChainTest {

	static LoggingEventVO event(String logger, String message) {
		LoggingEventVO event = new LoggingEventVO();
		event.setLoggerName(logger);
		event.setMessage(message);
		event.setLoggerTimeStamp(System.currentTimeMillis());
		return event;
	}

	@Test
	void blackListedEventsAreDroppedAndFloodsAreCut() throws Exception {
		File home = TestHome.load();
		TestHome.replace(new File(home, "conf/lfs.xml"), "<flood enabled=\"false\"/>",
				"<flood enabled=\"true\"><detector enabled=\"true\" name=\"f\" window=\"60000\" size=\"2\"><criteria><rule>"
						+ "<condition attr=\"loggerName\" oper=\"is\" value=\"chatty\"/></rule></criteria></detector></flood>");
		TestHome.replace(new File(home, "conf/lfs.xml"), "<blacklist enabled=\"false\">", "<blacklist enabled=\"true\">");
		TestHome.replace(new File(home, "conf/lfs.xml"), "</pivot>", "<plugin enabled=\"true\"/></pivot>");
		PivotChain.getInstance().initialize();
		Router router = Router.getInstance();
		router.setPivot(PivotChain.getInstance());
		router.initialize();
		TestConsumer consumer = new TestConsumer();
		router.addListener(consumer);

		// "noisy.logger" never reaches the listener, so the test home's blacklist is expected to
		// match it.
		router.handleLogEvent(event("noisy.logger", "black-listed"));
		// With detector size 2, "flood 1" and "flood 2" pass, and "flood 3" and "flood 4" are
		// counted as flood and dropped.
		for (int i = 1; i <= 4; i++) {
			router.handleLogEvent(event("chatty", "flood " + i));
		}
		router.handleLogEvent(event("quiet", "passes"));
		await(() -> consumer.getEvents().size() == 3);
		// Waits a little longer after the three events so that any late extra event would break
		// the exact list check.
		Thread.sleep(200);
		List<String> messages = consumer.getEvents().stream().map(e -> e.getMessage()).collect(Collectors.toList());
		assertEquals(List.of("flood 1", "flood 2", "passes"), messages);
		// The flood count is 2: events 3 and 4.
		assertEquals(2, FloodManager.getInstance().getDetectors().iterator().next().getFloodCount());

		// a plugin node without a pid is kept, disabled, when the chain is saved
		Element saved = DocumentHelper.createElement("lfs");
		PivotChain.getInstance().save(saved);
		assertEquals("false", saved.element("pivot").element("plugin").attributeValue("enabled"));
	}
}

/*
 * Checks that a PolledPerspective receives events routed through the Router and keeps only those
 * that pass both its criteria and its role predicate. It then hands them out through poll. The
 * setup order is: load the test home, initialize the Router, then initialize and resume the
 * perspective before any event is routed. terminate runs in finally so the perspective is stopped
 * even when an assertion fails.
 */
package com.braterio.logfaces.server.perspectives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.receivers.Router;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PolledPerspectiveTest {

	static LoggingEventVO event(LfsLevel level, String domain, String message) {
		LoggingEventVO event = new LoggingEventVO();
		event.setLoggerLevel(level.intLevel());
		event.setDomainName(domain);
		event.setMessage(message);
		return event;
	}

	@Test
	void pollsTheRoutedEventsItsCriteriaAndRoleLetThrough() throws Exception {
		TestHome.load();
		Router.getInstance().initialize();
		CriteriaFilter criteria = new JexlCriteria();
		criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN);
		// The third argument is the role predicate; it rejects events whose domain is "secret".
		PolledPerspective perspective = new PolledPerspective("live", criteria, event -> !"secret".equals(event.getDomainName()));
		perspective.initialize();
		perspective.resume();
		try {
			// INFO fails the WARN criteria and "secret" fails the predicate, so only "first" and
			// "second" should be kept.
			Router.getInstance().handleLogEvent(event(LfsLevel.INFO, "shop", "too low"));
			Router.getInstance().handleLogEvent(event(LfsLevel.ERROR, "secret", "not for this role"));
			Router.getInstance().handleLogEvent(event(LfsLevel.ERROR, "shop", "first"));
			Router.getInstance().handleLogEvent(event(LfsLevel.WARN, "shop", "second"));
			// Routing is asynchronous, so the test waits before polling.
			Thread.sleep(300);

			// poll(5) asks for up to five events; two come back, in arrival order.
			List<String> polled = perspective.poll(5).stream().map(LogEvent::getMessage).collect(Collectors.toList());
			assertEquals(List.of("first", "second"), polled);
			// Once the perspective is drained, poll returns null rather than an empty list.
			assertNull(perspective.poll(0));
		} finally {
			perspective.terminate();
		}
	}
}

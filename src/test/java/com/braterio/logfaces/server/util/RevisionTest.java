/*
 * Checks the build revision and the switching of the root log level. The first test expects four
 * dotted numbers followed by a six-digit part, and a positive date. The second test loads the test
 * home and builds the internal logger through Environment. It then expects each call of
 * Log4jUtils.toggleRootLevel to swap the root level between INFO and TRACE.
 */
package com.braterio.logfaces.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.log4j.Log4jUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

class RevisionTest {

	@Test
	void theBuildsRevisionIsReported() {
		Revision revision = Revision.getRevision();
		assertTrue(revision.getMajor() > 0 || revision.getMinor() > 0, revision.toFullString());
		assertTrue(revision.toFullString().matches("\\d+\\.\\d+\\.\\d+\\.\\d+\\.\\d{6}"), revision.toFullString());
		assertTrue(revision.getDate() > 0);
	}

	static Level rootLevel() {
		return ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().getLevel();
	}

	@Test
	void rootLevelTogglesBetweenTraceAndInfo() throws Exception {
		TestHome.load();
		Environment.makeLoger(RevisionTest.class.getName(), Environment.getInternalLogFileName());
		assertEquals(Level.INFO, rootLevel());
		Log4jUtils.toggleRootLevel();
		assertEquals(Level.TRACE, rootLevel());
		Log4jUtils.toggleRootLevel();
		assertEquals(Level.INFO, rootLevel());
	}
}

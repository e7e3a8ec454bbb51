/*
 * Checks that PivotChain follows plugin changes made through PluginsManager. A Groovy script under
 * plugins/1 is enabled as pid 1 in conf/lfs.xml. The value its handleEvents returns decides
 * whether pivotThrough should return true or false. The script is rewritten for reload, swapped
 * for replace and deleted on remove, and the chain is checked after each step.
 */
package com.braterio.logfaces.server.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.receivers.PivotChain;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PluginsManagerTest {

	/**
	 * Groovy source for the plugin; %s becomes the value that handleEvents returns.
	 */
	static final String PLUGIN = "import com.braterio.logfaces.server.core.*\n"
			+ "class Gate implements LogFacesPlugin {\n"
			+ "  String getName() { 'gate' }\n"
			+ "  List<String> getArgs() { [] }\n"
			+ "  Object validate(Map<String, String> params) { true }\n"
			+ "  Object handleEvents(List<LogEvent> events, Map<String, String> args) { %s }\n"
			+ "}\n";

	@Test
	void pivotChainFollowsPluginReloadsAndRemovals() throws Exception {
		File home = TestHome.load();
		File script = new File(home, "plugins/1/Gate.groovy");
		script.getParentFile().mkdirs();
		Files.writeString(script.toPath(), String.format(PLUGIN, "false"));
		// Adds a plugin element for pid 1 right after the flood element, so the chain is built
		// with a node for it.
		TestHome.replace(new File(home, "conf/lfs.xml"), "<flood enabled=\"false\"/>",
				"<flood enabled=\"false\"/><plugin pid=\"1\" enabled=\"true\"/>");
		PluginsManager manager = PluginsManager.getInstance();
		manager.initialize(Environment.getPluginsDirectory());
		PivotChain chain = PivotChain.getInstance();
		chain.initialize();
		// The script's handleEvents returns false, so the event should not pass.
		assertFalse(chain.pivotThrough(new LoggingEventVO()));

		Files.writeString(script.toPath(), String.format(PLUGIN, "true"));
		// Reloading picks up the rewritten script, which now returns true.
		manager.reloadPlugin(1);
		assertTrue(chain.pivotThrough(new LoggingEventVO()));

		File replacement = new File(home, "Gate.groovy");
		Files.writeString(replacement.toPath(), String.format(PLUGIN, "false"));
		// The replacement comes from outside the plugins directory; the node is expected to stay
		// enabled and use the new code, which returns false.
		manager.replacePlugin(1, List.of(replacement));
		assertTrue(chain.getNodeByPluginID(1).isEnabled());
		assertFalse(chain.pivotThrough(new LoggingEventVO()));

		manager.removePlugin(1);
		assertNull(chain.getNodeByPluginID(1));
		// After removal two nodes remain in the chain, and the script file is deleted.
		assertEquals(2, chain.getNodes().size());
		assertFalse(script.exists());
	}
}

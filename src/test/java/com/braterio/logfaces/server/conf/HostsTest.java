/*
 * Writes a hosts.properties with a wildcard entry and an exact entry, then checks resolution.
 * web-07 matches only the wildcard, web-01 takes its exact name, a name with no entry passes
 * through unchanged, and a blank name becomes unknown. ensureHostAndDomain resolves the host from
 * the reported-host property and moves the domain property into the domain name. Once the file is
 * deleted and reloaded, names are no longer mapped.
 */
package com.braterio.logfaces.server.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class HostsTest {

	@Test
	void namesAndWildcardPatternsMapReportedHosts() throws Exception {
		File home = TestHome.load();
		Files.writeString(new File(home, "conf/hosts.properties").toPath(), "web-*=web farm\nweb-01=primary\n");
		Hosts hosts = Hosts.getInstance();
		hosts.reload();

		assertEquals("web farm", hosts.resolveHostName("web-07"));
		// The exact entry wins even though it is listed after a wildcard that also matches.
		assertEquals("primary", hosts.resolveHostName("web-01"));
		assertEquals("db1", hosts.resolveHostName("db1"));
		assertEquals("unknown", hosts.resolveHostName(" "));

		LoggingEventVO event = new LoggingEventVO();
		event.setProperty(Constants.PROP_HOST_DNET, "web-07");
		event.setProperty(Constants.PROP_DOMAIN, "shop");
		hosts.ensureHostAndDomain(event);
		assertEquals("web farm", event.getHostName());
		assertEquals("shop", event.getDomainName());
		// The domain property is removed from the map once it has been copied into the domain
		// name.
		assertFalse(event.getProperties().containsKey(Constants.PROP_DOMAIN));

		new File(home, "conf/hosts.properties").delete();
		// Reloading without the file drops the mappings read earlier.
		hosts.reload();
		assertEquals("web-07", hosts.resolveHostName("web-07"));
	}
}

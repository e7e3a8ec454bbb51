/*
 * Appends three entries to a fresh home's environment.properties and reloads: a ${lfs.home}
 * reference expands to the home path, a reference to an unset property stays literal, and a value
 * encoded with Jetty's Password class comes back decoded. It also checks the drop-zone polling
 * value, the config file path, and that temp files are created under home/temp.
 */
package com.braterio.logfaces.server.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.eclipse.jetty.util.security.Password;
import org.junit.jupiter.api.Test;

class EnvironmentTest {

	@Test
	void environmentPropertiesResolveReferencesAndObfuscatedValues() throws Exception {
		File home = TestHome.load();
		// The leading newline keeps the first appended entry off the template's last line.
		Files.writeString(new File(home, "conf/environment.properties").toPath(),
				"\ntest.folder=${lfs.home}/data\ntest.unset=${test.not.set}/data\ntest.secret=" + Password.obfuscate("s3cret") + "\n", StandardOpenOption.APPEND);
		Environment.reload();

		assertEquals(home.getPath() + "/data", System.getProperty("test.folder"));
		assertEquals("${test.not.set}/data", System.getProperty("test.unset"));
		assertEquals("s3cret", System.getProperty("test.secret"));
		// The test never sets this property, so its value comes from the deployed home.
		assertEquals("10000", System.getProperty(Constants.PROP_DZ_POLLING));
		assertEquals(new File(home, "conf/lfs.xml").getPath(), Environment.getConfigFileName());
		assertTrue(Environment.makeTempFile().getPath().startsWith(new File(home, "temp").getPath()));
	}
}

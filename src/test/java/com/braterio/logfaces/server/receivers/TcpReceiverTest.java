/*
 * Checks that TcpReceiver decodes log4j XML and JSON events over plain TCP and over SSL. It also
 * checks that a receiver made through Hub closes each connection and records a LICENSE_INVALID
 * error. The test home and consumer are set up once, and the consumer is cleared before each test.
 * Each receiver is shut down in finally.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static com.braterio.logfaces.server.TestHome.freePort;
import static com.braterio.logfaces.server.TestHome.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.TestHome;
import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.core.LogReceiver;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Errors;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpReceiverTest {

	/**
	 * XML event template with %s as the message. The "application" and "hostname" data become the
	 * domain and host, and "user" stays a property.
	 */
	static final String EVENT = "<log4j:event logger=\"com.shop.Cart\" timestamp=\"1700000000000\" level=\"WARN\" thread=\"main\">"
			+ "<log4j:message><![CDATA[%s]]></log4j:message><log4j:NDC><![CDATA[req-1]]></log4j:NDC>"
			+ "<log4j:throwable><![CDATA[java.lang.IllegalStateException: empty\n\tat com.shop.Cart.check(Cart.java:42)]]></log4j:throwable>"
			+ "<log4j:locationInfo class=\"com.shop.Cart\" method=\"check\" file=\"Cart.java\" line=\"42\"/>"
			+ "<log4j:properties><log4j:data name=\"application\" value=\"shop\"/><log4j:data name=\"hostname\" value=\"web1\"/>"
			+ "<log4j:data name=\"user\" value=\"bob\"/></log4j:properties></log4j:event>\n";

	static File home;
	static TestConsumer consumer;

	@BeforeAll
	static void start() throws Exception {
		home = TestHome.load();
		consumer = TestHome.listen();
	}

	@BeforeEach
	void clear() {
		consumer.getEvents().clear();
	}

	static TcpReceiver receiver(String protocol, String format, int port) throws Exception {
		TcpReceiver receiver = new TcpReceiver();
		receiver.setOptions(options("type", "log4j", "protocol", protocol, "format", format, "host", "localhost", "port", port,
				"enabled", true, "description", "test"));
		return receiver;
	}

	@Test
	void log4jXmlEventsSentInOneWriteKeepFieldsPropertiesAndLocation() throws Exception {
		int port = freePort();
		TcpReceiver receiver = receiver("tcp", "xml", port);
		try (Socket socket = new Socket("localhost", port)) {
			// Both events arrive in one write, so the receiver must split them out of the stream
			// itself.
			socket.getOutputStream().write((String.format(EVENT, "first") + String.format(EVENT, "second")).getBytes());
			await(() -> consumer.getEvents().size() == 2);
		} finally {
			receiver.shutdown(true);
		}
		LoggingEventVO event = (LoggingEventVO) consumer.getEvents().get(0);
		assertEquals("first", event.getMessage());
		assertEquals("second", consumer.getEvents().get(1).getMessage());
		assertEquals("com.shop.Cart", event.getLoggerName());
		// The timestamp attribute is taken as milliseconds as written.
		assertEquals(1700000000000L, event.getLoggerTimeStamp());
		assertEquals(LfsLevel.WARN.intLevel(), event.getLoggerLevel());
		assertEquals("main", event.getThreadName());
		assertEquals("req-1", event.getNdc());
		assertTrue(event.isThrown());
		assertTrue(event.getThrowableInfo().startsWith("java.lang.IllegalStateException: empty"));
		// Location info is joined as class.method(file:line).
		assertEquals("com.shop.Cart.check(Cart.java:42)", event.getLocationInformation());
		assertEquals("shop", event.getDomainName());
		assertEquals("web1", event.getHostName());
		assertEquals("bob", event.getProperty("user"));
		// The source property begins with the connecting host name.
		assertTrue(event.getProperty(Constants.PROP_SOURCE).startsWith("localhost:"));
	}

	@Test
	void jsonObjectsSplitAcrossWritesDecodeOneByOne() throws Exception {
		int port = freePort();
		TcpReceiver receiver = receiver("tcp", "json", port);
		// Three objects, but only two events are expected, and the first is the second object, so
		// an object without "t" is not expected to become one. The kept object holds a brace and
		// an escaped quote inside a string, and "p_user" becomes property "user".
		String text = "{\"m\":\"no time\"}{\"t\":1,\"a\":\"shop\",\"g\":\"cart\",\"m\":\"a {brace} \\\" inside \u00fc\",\"p_user\":\"bob\"}\n{\"t\":2,\"m\":\"second\"}";
		try (Socket socket = new Socket("localhost", port)) {
			OutputStream out = socket.getOutputStream();
			// the second write starts inside the bytes of the u-umlaut
			byte[] bytes = text.getBytes();
			// With a UTF-8 default charset, ü takes two bytes; the split falls after its first
			// byte.
			int split = text.substring(0, text.indexOf('\u00fc')).getBytes().length + 1;
			out.write(bytes, 0, split);
			out.flush();
			// The pause makes the two parts arrive as separate reads.
			Thread.sleep(300);
			out.write(bytes, split, bytes.length - split);
			await(() -> consumer.getEvents().size() == 2);
		} finally {
			receiver.shutdown(true);
		}
		LoggingEventVO event = (LoggingEventVO) consumer.getEvents().get(0);
		assertEquals("a {brace} \" inside \u00fc", event.getMessage());
		assertEquals("bob", event.getProperty("user"));
		assertEquals("second", consumer.getEvents().get(1).getMessage());
	}

	@Test
	void sslReceiverDecodesWithTheConfiguredKeyStore() throws Exception {
		File store = new File(home, "conf/lfs-key-store");
		// keytool creates a self-signed RSA key pair in conf/lfs-key-store, valid for two days; a
		// non-zero exit fails the test.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1", "-alias", "lfs",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// These properties point the receiver at the new key store and its password.
		System.setProperty(Constants.PROP_SSL_KEYSTORE, store.getPath());
		System.setProperty(Constants.PROP_SSL_KEYPASS, "secret1");
		// The client trusts the same store, so the self-signed certificate is accepted; no client
		// key is given.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(store)) {
			trusted.load(in, "secret1".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);

		int port = freePort();
		TcpReceiver receiver = receiver("ssl", "xml", port);
		try (Socket socket = context.getSocketFactory().createSocket("localhost", port)) {
			socket.getOutputStream().write(String.format(EVENT, "secured").getBytes());
			socket.getOutputStream().flush();
			await(() -> consumer.getEvents().size() == 1);
		} finally {
			receiver.shutdown(true);
		}
		assertEquals("secured", consumer.getEvents().get(0).getMessage());
	}

	@Test
	void receiverMadeByTheHubRefusesConnectionsWhileNoLicenceVerifies() throws Exception {
		int port = freePort();
		// Built through Hub instead of directly; with no licence verifying in the test home, the
		// receiver accepts a connection and closes it.
		LogReceiver receiver = Hub.getInstance().makeReceiver(options("type", "log4j", "protocol", "tcp", "format", "xml",
				"host", "localhost", "port", port, "enabled", true, "description", "test"));
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(5000);
			// read returns -1 at end of stream, and the 5-second timeout keeps the test from
			// hanging if the connection stays open.
			assertEquals(-1, socket.getInputStream().read(), "closed by the receiver");
		} finally {
			receiver.shutdown(true);
		}
		// The refusal is recorded as a LICENSE_INVALID error.
		assertTrue(Errors.getInstance().getAll().stream().anyMatch(e -> e.getErrorType() == ErrorType.LICENSE_INVALID));
	}
}

/*
 * Checks that a ServletReceiver for path "app" on the embedded HttpServer turns POSTed JSON
 * objects into events. After shutdown, POSTs to that path no longer get 200, and a new receiver
 * can take the same path. The listen port in conf/lfs.xml is replaced with a free port before the
 * server starts, and the server is stopped in finally.
 */
package com.braterio.logfaces.server.receivers;

import static com.braterio.logfaces.server.TestHome.await;
import static com.braterio.logfaces.server.TestHome.freePort;
import static com.braterio.logfaces.server.TestHome.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.braterio.logfaces.server.HttpServer;
import com.braterio.logfaces.server.TestHome;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

class ServletReceiverTest {

	/**
	 * Sends the body as a POST to /receivers/app/ and returns the HTTP status code, which reading
	 * the response waits for.
	 */
	static int post(int port, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/receivers/app/").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes());
		}
		return connection.getResponseCode();
	}

	static ServletReceiver receiver() throws Exception {
		ServletReceiver receiver = new ServletReceiver();
		receiver.setOptions(options("type", "servlet", "protocol", "http", "path", "app", "format", "json", "enabled", true,
				"description", "test"));
		return receiver;
	}

	@Test
	void postOfJsonBecomesEventsUntilTheReceiverIsRemoved() throws Exception {
		File home = TestHome.load();
		int port = freePort();
		// Swaps the quoted port "8050" in the test home's lfs.xml for a free one.
		TestHome.replace(new File(home, "conf/lfs.xml"), "\"8050\"", "\"" + port + "\"");
		HttpServer.getInstance().start();
		TestConsumer consumer = TestHome.listen();
		try {
			ServletReceiver receiver = receiver();
			// Two JSON objects sent back to back without a separator should become two events.
			assertEquals(200, post(port, "{\"t\":1,\"a\":\"web\",\"m\":\"first\"}{\"t\":2,\"a\":\"web\",\"m\":\"second\"}"));
			await(() -> consumer.getEvents().size() == 2);
			assertEquals("second", consumer.getEvents().get(1).getMessage());
			// The client address is stored as the "remote" property.
			assertEquals("127.0.0.1", consumer.getEvents().get(0).getProperties().get("remote"));

			receiver.shutdown(true);
			// With the receiver shut down, the same path answers with any status other than 200.
			assertNotEquals(200, post(port, "{\"t\":3,\"m\":\"lost\"}"));
			// the path is free again for a new receiver
			receiver = receiver();
			assertEquals(200, post(port, "{\"t\":4,\"m\":\"third\"}"));
			await(() -> consumer.getEvents().size() == 3);
			assertEquals("third", consumer.getEvents().get(2).getMessage());
			receiver.shutdown(true);
		} finally {
			HttpServer.getInstance().stop();
		}
	}
}

package com.braterio.logfaces.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.Constants;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.conf.Options;
import com.braterio.logfaces.server.receivers.Router;
import com.braterio.logfaces.server.receivers.TestConsumer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A temporary home folder for the server's parts, and what the tests share.
 */
public class TestHome {

	/**
	 * Loads the environment of a new home folder, deploying the configuration template there.
	 */
	public static File load() throws Exception {
		File home = Files.createTempDirectory("lfs").toFile();
		System.setProperty(Constants.LFS_INST, home.getPath());
		Environment.load(home.getPath());
		return home;
	}

	/**
	 * Starts the router and gives it a listener that records what it routes.
	 */
	public static TestConsumer listen() throws Exception {
		Router.getInstance().initialize();
		TestConsumer consumer = new TestConsumer();
		Router.getInstance().addListener(consumer);
		return consumer;
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static Options options(Object... keysAndValues) {
		Options options = new Options();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			options.setProperty(keysAndValues[i].toString(), keysAndValues[i + 1].toString());
		}
		return options;
	}

	public static void replace(File file, String from, String to) throws Exception {
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
	}
}

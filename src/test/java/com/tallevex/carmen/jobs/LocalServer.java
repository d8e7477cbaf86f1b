package com.tallevex.carmen.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on this machine standing in for the app's REST server: the app's settings are
 * pointed at it (server.secure.url = /secure, server.url = /plain), it records each request and
 * answers with the status and body given.
 */
class LocalServer {
	final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	private final HttpServer server;
	volatile int status = 200;
	volatile String reply = "{}";

	LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				requests.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
						body.toString(StandardCharsets.UTF_8)});
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		System.setProperty("server.secure.url", base + "/secure");
		System.setProperty("server.url", base + "/plain");
		ConfigFactory.invalidateCaches();
	}

	/** The next request: {"METHOD /path", body}. */
	String[] takeRequest() throws InterruptedException {
		String[] request = requests.poll(10, TimeUnit.SECONDS);
		if (request == null) {
			throw new AssertionError("no request reached the server");
		}
		return request;
	}

	void stop() {
		server.stop(0);
		System.clearProperty("server.secure.url");
		System.clearProperty("server.url");
		ConfigFactory.invalidateCaches();
	}

	/** Runs the main thread's queue (where replies are delivered) until the condition holds. */
	static void runMainUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

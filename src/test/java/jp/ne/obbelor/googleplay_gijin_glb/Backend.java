/*
 * The app's requests come from background threads while the handler runs on the server's thread,
 * so the recorded lists are copy-on-write and status and reply are volatile, letting a test change
 * them and read results from its own thread.
 */
package jp.ne.obbelor.googleplay_gijin_glb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The game's server for the tests, on 127.0.0.1: it keeps each posted body and answers with the set status and reply. */
class Backend implements AutoCloseable {
	final List<String> bodies = new CopyOnWriteArrayList<>();
	final List<String> userAgents = new CopyOnWriteArrayList<>();
	volatile int status = 200;
	volatile String reply = "";
	private final HttpServer server;

	Backend() throws IOException {
		// Port 0 asks the system for a free port; url() reads the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] out = reply.getBytes(UTF_8);
			// A length of -1 sends no body, which an empty reply needs.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Runs the main looper until the work of background threads shows. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}

/*
 * Before each test, starts a JDK HttpServer on a free local port; the server echoes the request
 * method and body back as two DataIO parts. The tests call Transport against it and then check
 * Transport's static status, last code and last URL. The second test stops the server midway, and
 * @After stops it again.
 */
package ralrarex.android.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralrarex.android.util.DataIO;

/** Requests to a server on this machine: the multi-part reply and the status of failures. */
public class TransportTest {
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Replies with two parts, the method and the body received; "/missing" answers 404.
		server.createContext("/", x -> {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			DataIO.writeString(reply, x.getRequestMethod());
			DataIO.writeBytes(reply, DataIO.readAll(x.getRequestBody()), true);
			// The exact reply length is sent, so the client reads both parts and nothing more.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.size());
			try (OutputStream out = x.getResponseBody()) {
				reply.writeTo(out);
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postsTheDataAndSplitsTheReplyIntoParts() {
		// Sending the body {1,2,3} makes the echo come back as "POST" followed by those same
		// bytes.
		byte[][] parts = Transport.sendAll(url + "gamedata.php?mode=get", new byte[] {1, 2, 3}, true, true);
		assertEquals(2, parts.length);
		assertArrayEquals("POST".getBytes(), parts[0]);
		assertArrayEquals(new byte[] {1, 2, 3}, parts[1]);
		assertEquals(Transport.OK, Transport.getStatus());
		assertEquals(200, Transport.getLastCode());
	}

	@Test
	public void anErrorCodeFailsAndNoReplyIsOffline() {
		try {
			// A 404 reply throws NetException carrying that code and sets the status to FAILED.
			Transport.send(url + "missing", null, false);
			fail();
		} catch (NetException e) {
			assertEquals(404, e.errorCode());
			assertEquals(Transport.FAILED, Transport.getStatus());
		}
		// With the server stopped, nothing listens, so the failure has code -1 and status OFFLINE,
		// and the failing URL is kept as the last one.
		server.stop(0);
		try {
			Transport.send(url + "login.php", new byte[0], true);
			fail();
		} catch (NetException e) {
			assertEquals(-1, e.errorCode());
			assertEquals(Transport.OFFLINE, Transport.getStatus());
			assertEquals(url + "login.php", Transport.getLastUrl());
		}
	}
}

/*
 * Tests an HTTP server on port 80 that startServer launches once for the whole class, sending raw
 * requests through request and checking the status line, headers and body of each reply. One test
 * writes a UTF-8 file and expects it back with a byte-accurate Content-Length. The other covers a
 * client reset, a missing file, a path climbing with "..", a POST and a request line without a
 * version.
 */
package reinforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import part2.FreeMemServerTest;

public class MyHttpServerTest {

	@BeforeClass
	public static void startServer() {
		// Daemon so the server thread does not keep the JVM running once the tests end.
		Thread server = new Thread(() -> MyHttpServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
	}

	@Test
	public void getOfFileGives200WithItsText() throws Exception {
		try (FileWriter file = new FileWriter("target/served.txt", StandardCharsets.UTF_8)) {
			file.write("first line\r\nsecond line, café\r\n");
		}
		String[] reply = request("GET /target/served.txt HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(reply[0], reply[0].startsWith("HTTP/1.1 200 OK\n"));
		// The length is counted in UTF-8 bytes, so the 29-character body, whose "é" takes two
		// bytes, must report 30.
		assertTrue(reply[0], reply[0].contains("\nContent-Length: " + reply[1].getBytes(StandardCharsets.UTF_8).length + "\n"));
		assertEquals("first line\nsecond line, café\n", reply[1]);
	}

	@Test
	public void errorPaths() throws Exception {
		// a client that resets before sending its request must not stop the server
		try (Socket reset = FreeMemServerTest.connect(80)) {
			// A zero linger timeout makes close send a reset instead of a normal shutdown.
			reset.setSoLinger(true, 0);
		}

		String[] missing = request("GET /target/no-such-file.txt HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(missing[0], missing[0].startsWith("HTTP/1.0 404 Not Found\n"));
		assertEquals("<html><body><p>Page not found</p></body></html>", missing[1]);

		String[] climbing = request("GET /target/../pom.xml HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(climbing[0], climbing[0].startsWith("HTTP/1.0 404 Not Found\n"));

		String[] post = request("POST /pom.xml HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(post[0], post[0].startsWith("HTTP/1.1 400 Bad Request\n"));
		assertTrue(post[0], post[0].contains("\nContent-Length: 0\n"));
		assertEquals("", post[1]);

		String[] malformed = request("GET /\r\nHost: localhost\r\n\r\n");
		assertTrue(malformed[0], malformed[0].startsWith("HTTP/1.1 400 Bad Request\n"));
	}

	/** Sends the request and returns the reply's header block and body. */
	private static String[] request(String text) throws Exception {
		try (Socket aSocket = FreeMemServerTest.connect(80)) {
			aSocket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			// Reads until the server closes the connection, so each reply must end with a close or
			// the 10-second read timeout fails the test.
			String all = new String(aSocket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int end = all.indexOf("\n\n");
			// The header block keeps its final newline so header checks can match "\n...\n".
			return new String[] { all.substring(0, end + 1), all.substring(end + 2) };
		}
	}
}

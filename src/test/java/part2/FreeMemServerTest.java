package part2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

public class FreeMemServerTest {

	@Test
	public void connectionGetsTotalAndFreeMemoryThenEnds() throws Exception {
		Thread server = new Thread(() -> {
			try {
				FreeMemServer.main(new String[0]);
			} catch (Exception e) { e.printStackTrace(); }
		});
		server.setDaemon(true);
		server.start();
		try (Socket aSocket = connect(4444)) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(aSocket.getInputStream()));
			String total = reader.readLine();
			String free = reader.readLine();
			assertTrue(total, total.matches("Total memory = \\d+"));
			assertTrue(free, free.matches("Free memory = \\d+"));
			assertNull(reader.readLine());
		}
	}

	/** Connects to the port on this machine, waiting for a server thread that may not be listening yet. */
	public static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket aSocket = new Socket("localhost", port);
				// a reply that never comes fails the test instead of hanging it
				aSocket.setSoTimeout(10000);
				return aSocket;
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}

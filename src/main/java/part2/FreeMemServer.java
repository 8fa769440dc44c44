/*
 * Answers every TCP connection on port 4444 with two text lines giving the JVM's total and free
 * memory in bytes. It then closes the connection without reading anything from the client.
 */
package part2;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class FreeMemServer {

	public static void main(String[] args) throws Exception {		
		System.out.println("FreeMemServer starting...");		
		// create new ServerSocket at port 4444
		ServerSocket aServer = new ServerSocket(4444);
		// Clients are served one at a time: the next accept runs only after the previous reply is
		// written and closed.
		while (true){
			// listen and block until a socket opens
			Socket aSocket = aServer.accept();
			System.out.println("Received a request");
			// if got here, a connection was made
			// create a writer to the socket
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(aSocket.getOutputStream()));
			// get JVM runtime info
			Runtime runtime = Runtime.getRuntime();
			// build strings
			String total = new StringBuffer("Total memory = ").append(runtime.totalMemory()).toString();
			String free = new StringBuffer("Free memory = ").append(runtime.freeMemory()).toString();
			// write totalMemory at the top
			writer.write(total);
			// newLine emits the platform line separator.
			writer.newLine();
			// write freeMemory at the bottom
			writer.write(free);
			// close writer, socket
			try {
				writer.close();
			} catch (IOException e) { System.out.println(e.getMessage()); }
			aSocket.close();
			System.out.println("Request completed");
		}
	}

}

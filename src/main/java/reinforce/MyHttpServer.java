/*
 * Serves files from the current working directory over HTTP on port 80, handling one connection at
 * a time. The constructor loops forever: it accepts a socket and reads the request line. It
 * answers 400 for anything but GET, 404 when the file cannot be read, and 200 with the file's text
 * otherwise. The helpers share state through instance fields, so they must run in order:
 * waitForRequest opens the streams, getHttpMethod fills the method and URL, and only then can
 * processRequestURL and the send methods use them.
 */
package reinforce;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

public class MyHttpServer {

	private ServerSocket aServer;
	private Socket aSocket;
	private BufferedReader reader;
	private BufferedWriter writer;
	private String httpMethod;
	private String requestedURL;
	private String httpVersion;
	
	public MyHttpServer(){
		System.out.println("MyHttpServer starting...");
		try{
			// listen on the HTTP port
			aServer = new ServerSocket(80);
			// The finally block below runs only once an IOException escapes this loop, for example
			// from accept, and it then also closes the server socket.
			while (true){
				// reset socket, reader and writer
				aSocket = null;
				reader = null;
				writer = null;
				// loop forever
				System.out.println("Waiting for request");
				waitForRequest();
				try {
					// read and parse the request that is coming from the reader
					getHttpMethod();
					// generate the response, and send the response to the writer
					if (!httpMethod.equalsIgnoreCase("GET")){
						sendBadRequest();
					}
					else {
						String fileContents = processRequestURL();
						if (fileContents == null){
							sendNotFound();
						}
						else {
							sendOK(fileContents);
						}
					}
				} catch (IOException e) { System.out.println(e.getMessage()); }
				try {
					System.out.println("Closing connection");
					// close connection to end the response
					writer.close();
					reader.close();
				} catch (IOException e) { e.printStackTrace();
				} finally { aSocket.close(); }
			}
			
		} catch (IOException e){ System.out.println(e.getMessage());
		} finally {
			try {
				System.out.println("Closing connection");
				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				if (aSocket != null)
					aSocket.close();
				if (aServer != null)
					aServer.close();
			} catch (IOException e){}
		}
	}
	
	private void waitForRequest() throws IOException{
		aSocket = aServer.accept();
		System.out.println("Received a request");
		writer = new BufferedWriter(
				new OutputStreamWriter(aSocket.getOutputStream()));
		reader = new BufferedReader(
				new InputStreamReader(aSocket.getInputStream()));
	}
	
	private void getHttpMethod() throws IOException{
		String methodLine = reader.readLine();
		// skip the line following the request line
		reader.readLine();
		
		// A missing request line, as when the client closes before sending anything, is treated as
		// empty. For example, "GET /index.html HTTP/1.1" gives three tokens, while "GET /" gives
		// two and is rejected.
		StringTokenizer tokenizer = new StringTokenizer(methodLine == null ? "" : methodLine);
		if (tokenizer.countTokens() < 3) {
			// an incomplete request line is answered with 400
			httpMethod = "";
			requestedURL = null;
			httpVersion = null;
			System.out.println("Malformed request line");
			return;
		}
		httpMethod = tokenizer.nextToken();
		requestedURL = tokenizer.nextToken();
		httpVersion = tokenizer.nextToken();
		
		System.out.println(new StringBuffer("Method: " ).append(httpMethod).toString());
		System.out.println(new StringBuffer("Resource: ").append(requestedURL).toString());
		System.out.println(new StringBuffer("HTTP Version: ").append(httpVersion).toString());
	}

	/**
	 * Writes the given status line, fixed headers stamped with the current time for both dates, a
	 * blank line and the body. Content-Length is the body's byte count. Nothing is flushed here;
	 * the buffered text goes out when the constructor closes the writer.
	 */
	private void sendResponse(String code, String responseText) throws IOException{
		// now send the response
		writer.write(code);
		writer.write("Server: MyHttpServer\n");
		writer.write(new StringBuffer("Date: ").append(new Date()).append("\n").toString());
		writer.write("Content-Type: text/html\n");
		writer.write(new StringBuffer("last-modified: ").append(new Date()).append("\n").toString());
		writer.write(new StringBuffer("Content-Length: ").append(responseText.getBytes().length).append("\n").toString());
		writer.write("Content-Language: en-us\n");
		writer.write("Connection: close\n");
		// blank line in between header and content
		writer.write("\n");
		writer.write(responseText);
	}
	
	private void sendBadRequest() throws IOException{
		sendResponse("HTTP/1.1 400 Bad Request\n","");
	}
	
	private void sendNotFound() throws IOException{
		System.out.println("Sending 404");
		// send 404
		String resp = "<html><body><p>Page not found</p></body></html>";
		sendResponse("HTTP/1.0 404 Not Found\n", resp);
	}
	
	private void sendOK(String fileContents) throws IOException{
		// send 200 along with the resource's file contents is 
		// the response's text
		sendResponse("HTTP/1.1 200 OK\n", fileContents);
	}
	
	private String processRequestURL(){
		String ret = null;
		// accept this to mean "./"
		String filename = new StringBuffer(".").append(requestedURL).toString();
		
		System.out.println(new StringBuffer("Retrieving file: ").append(filename).toString());
		
		// refuse paths that climb out of the current directory
		if (requestedURL.contains("..")) {
			System.out.println(new StringBuffer("Error opening file: ").append(filename).toString());
			return null;
		}
		
		// open file, save values into the string
		try {
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new FileReader(filename));
			String line = br.readLine();
			// Each line is re-terminated with \n, so a file with CRLF endings comes back with LF
			// endings, and the result ends in \n whenever the file has at least one line.
			while (line != null){
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			// ret stays null after any open or read failure, which the constructor turns into a
			// 404.
			ret = sb.toString();
			br.close();
		} catch (FileNotFoundException e) {
			System.out.println(new StringBuffer("Error opening file: ").append(filename).toString());
		} catch (IOException e) {
			System.out.println(new StringBuffer("Error reading file: ").append(filename).toString());
		}
		
		System.out.println(new StringBuffer("File contents: ").append(ret).toString());
		return ret;
	}
	
	public static void main(String[] args) {
		new MyHttpServer();
	}
	
}

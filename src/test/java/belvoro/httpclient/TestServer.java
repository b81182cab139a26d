/*
 * handles one connection at a time on a daemon thread: serve accepts, handle reads the head byte
 * by byte until RequestDelimiter reports its end, reads Content-Length more bytes as the body,
 * records the text and writes the next queued response. When nothing is queued handle returns at
 * once and leaves the socket open, so a stall never blocks later connections. Tests fill and read
 * the collections from other threads, hence concurrent lists and queues.
 */
package belvoro.httpclient;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * test server on localhost: records each raw request and answers each connection with the next queued raw response<br>
 * with no response queued it stalls; an Expect: 100-continue request is answered 100 Continue first where that is queued next
 */
@SuppressWarnings("javadoc")
class TestServer implements Closeable {
	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Queue<byte[]> responses = new ConcurrentLinkedQueue<byte[]>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket serverSocket;
	/** leave the connection open after the response instead of ending it */
	volatile boolean keepOpen;
	
	TestServer() throws IOException {
		// port 0 picks a free port, bound to loopback only.
		this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
	}
	
	TestServer(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
		Thread t = new Thread(this::serve);
		// as a daemon the accept thread never keeps the JVM running.
		t.setDaemon(true);
		t.start();
	}
	
	TestServer answer(String... responses) {
		for (String r: responses) {
			answer(r.getBytes(StandardCharsets.ISO_8859_1));
		}
		return this;
	}
	
	TestServer answer(byte[] response) {
		responses.add(response);
		return this;
	}
	
	int port() {
		return serverSocket.getLocalPort();
	}
	
	String url(String path) {
		return "http://localhost:" + port() + path;
	}
	
	String lastRequest() {
		return requests.get(requests.size() - 1);
	}
	
	private void serve() {
		try {
			while (true) {
				Socket s = serverSocket.accept();
				sockets.add(s);
				try {
					// a 5-second read limit; a timeout or other I/O error closes only this socket,
					// and serving goes on.
					s.setSoTimeout(5000);
					handle(s);
				} catch (IOException e) {
					s.close();
				}
			}
		} catch (IOException e) {
			// closed
		}
	}
	
	private void handle(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		StringBuilder request = new StringBuilder();
		RequestDelimiter d = new RequestDelimiter();
		int r;
		do {
			// a client that closes before the head ends gets nothing recorded and uses no
			// response.
			if ((r = in.read()) == -1) return;
			// casting each byte 0 to 255 to a char keeps one char per byte, as ISO-8859-1 would.
			request.append((char) r);
		} while (!d.isDelimiterReached(r));
		boolean refused = false;
		if (request.indexOf("Expect: 100-continue") > -1) {
			// index 9 is the first digit of the status code after "HTTP/1.1 ", so '1' means a 1xx
			// response is queued next.
			refused = responses.peek()[9] != '1'; // not 100 Continue: it is the answer, and no body follows
			if (!refused) {
				out.write(responses.poll());
				out.flush();
			}
		}
		Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(request);
		// the body length comes from the first Content-Length in the head; a refused request has
		// no body read.
		for (int n = m.find() && !refused ? Integer.parseInt(m.group(1)) : 0; n > 0; n--) {
			request.append((char) in.read());
		}
		requests.add(request.toString());
		byte[] response = responses.poll();
		// the socket stays open, so the client waits until it gives up or close runs.
		if (response == null) return; // stall
		out.write(response);
		out.flush();
		if (!keepOpen) {
			// shutting output marks the end of a body read to connection close, while input stays
			// usable.
			s.shutdownOutput();
		}
	}
	
	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket s: sockets) {
			s.close();
		}
	}
}

/*
 * exercises BelvoroClient end to end against a TestServer on the loopback address: each test
 * queues raw responses with answer, drives the client, then checks the raw request text the server
 * recorded and what the client read back. A new server is started before each test and closed
 * after it, so queued responses and recorded requests never carry over. Responses are used in
 * queue order, one per connection, so the answer calls must match the order in which the client
 * connects. The helpers gzip and response build raw bodies, and cancelWhen calls cancel() from a
 * second thread.
 */
package belvoro.httpclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.util.Proxy;
import util.exception.CancelException;

@SuppressWarnings("javadoc")
class BelvoroClientTest {
	/**
	 * status line shared by the canned responses; the headers and the blank line that ends the
	 * head still have to follow it.
	 */
	private static final String OK = "HTTP/1.1 200 OK\r\n";
	private TestServer server;
	
	@BeforeEach
	void start() throws IOException {
		// a fresh server per test, so no response left unused by one test is handed to the next.
		server = new TestServer();
	}
	
	@AfterEach
	void stop() throws IOException {
		// closes the listening socket, which ends the accept loop, and every accepted socket,
		// which also ends connections left stalled.
		server.close();
	}
	
	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// closing gz before toByteArray is what writes the gzip trailer; without it the stream
		// would be cut short.
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(data);
		gz.close();
		return bytes.toByteArray();
	}
	
	/** a head and a body as one raw response, the body in two chunks where the head says chunked */
	static byte[] response(String head, byte[] body) throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		// head ends in the CRLF of its last header, so the CRLF added here is the blank line that
		// ends the head.
		r.write((head + "\r\n").getBytes("ISO-8859-1"));
		if (head.contains("chunked")) {
			// the body goes out as two chunks with hex sizes; for the 13-byte UTF-8 hello that is
			// a 6-byte chunk sized "6" and a 7-byte chunk sized "7", then the zero-size chunk and
			// an empty trailer.
			int half = body.length / 2;
			r.write((Integer.toHexString(half) + "\r\n").getBytes("ISO-8859-1"));
			r.write(body, 0, half);
			// the leading CRLF ends the data of the first chunk before the size of the second.
			r.write(("\r\n" + Integer.toHexString(body.length - half) + "\r\n").getBytes("ISO-8859-1"));
			r.write(body, half, body.length - half);
			r.write("\r\n0\r\n\r\n".getBytes("ISO-8859-1"));
		} else {
			r.write(body);
		}
		return r.toByteArray();
	}
	
	@Test
	void getReadsEachKindOfBody() throws Exception {
		byte[] hello = "<p>h\u00e9llo</p>".getBytes("UTF-8");
		byte[] gz = gzip(hello);
		// five responses: plain Content-Length, chunked, gzip with a length, gzip and chunked, and
		// a body ended only by the server shutting its output; X-Test numbers them so each pass
		// checks it got its own response, and the heads add an empty X-Empty, a line with no colon
		// and X-Test:5 with no space.
		server.answer(response(OK + "X-Test: 1\r\nX-Empty:\r\nno colon\r\nContent-Length: 13\r\n", hello))
			.answer(response(OK + "X-Test: 2\r\nTransfer-Encoding: chunked\r\n", hello))
			.answer(response(OK + "X-Test: 3\r\nContent-Encoding: gzip\r\nContent-Length: " + gz.length + "\r\n", gz))
			.answer(response(OK + "X-Test: 4\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n", gz))
			.answer(response(OK + "X-Test:5\r\n", hello));
		BelvoroClient client = new BelvoroClient();
		for (int i = 1; i <= 5; i++) {
			client.applyGetRequest(server.url("/page?i=" + i));
			assertTrue(server.lastRequest().startsWith("GET /page?i=" + i + " HTTP/1.1\r\n"));
			assertEquals(200, client.getResponseCode());
			assertEquals(Integer.toString(i), client.getResponseHeader("X-Test"));
			assertEquals("<p>h\u00e9llo</p>", client.getResponse());
			// only the first response has X-Empty: its empty value reads as "", while a header
			// that is absent gives null.
			assertEquals(i == 1 ? "" : null, client.getResponseHeader("X-Empty"));
		}
		
		// after this the server shuts its output, so the stream ends inside a chunk size; the
		// client has to keep the 5 bytes already read and return, and the 10-second limit turns a
		// hang into a failure.
		server.answer(OK + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n1"); // ends in a chunk size
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.applyGetRequest(server.url("/cut")));
		assertEquals("hello", client.getResponse());
	}
	
	@Test
	void getOverHttps(@TempDir Path dir) throws Exception {
		char[] pass = "secret".toCharArray();
		Path keys = dir.resolve("keys.p12");
		// keytool writes a self-signed RSA key pair for CN=localhost into a PKCS12 store in the
		// temp dir; exit code 0 shows it was created.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			store.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// the same store gives the server its key and the client its trust, so the self-signed
		// certificate is accepted.
		tmf.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// the client is given no SSLContext, so making this the JVM default is how it comes to
		// trust the certificate; the default stays set for later tests in the same JVM.
		SSLContext.setDefault(context);
		
		try (TestServer https = new TestServer(context.getServerSocketFactory()
				.createServerSocket(0, 50, InetAddress.getLoopbackAddress()))) {
			https.keepOpen = true; // TLS has no half close
			// Content-Length lets the client end the body while keepOpen leaves the connection
			// open.
			https.answer(OK + "Content-Length: 6\r\n\r\nsecure", OK + "Content-Length: 6\r\n\r\nsecure");
			// replacing only the scheme keeps localhost and the port of the https server.
			BelvoroClient client = new BelvoroClient(https.url("/").replace("http", "https"));
			client.applyGetRequest();
			assertEquals(200, client.getResponseCode());
			assertEquals("secure", client.getResponse());
			// the certificate names localhost, not the address
			BelvoroClient byAddress = new BelvoroClient(https.url("/").replace("http://localhost", "https://127.0.0.1"));
			assertThrows(SSLHandshakeException.class, byAddress::applyGetRequest);
		}
	}
	
	@Test
	void postSendsUrlencodedForm() throws Exception {
		server.answer(OK + "Content-Length: 2\r\n\r\nok");
		BelvoroClient client = new BelvoroClient(server.url("/form"));
		// the space encodes to + and the ampersand to %26, giving the 20-character body
		// name=Ann+Lee&q=a%26b.
		client.applyPostRequest(Arrays.asList(new PostParameter("name", "Ann Lee"), new PostParameter("q", "a&b")));
		String request = server.lastRequest();
		assertTrue(request.startsWith("POST /form HTTP/1.1\r\n"));
		assertTrue(request.contains("Content-Type: application/x-www-form-urlencoded\r\n"));
		// the body directly follows the blank line, with Content-Length as the last header.
		assertTrue(request.endsWith("Content-Length: 20\r\n\r\nname=Ann+Lee&q=a%26b"));
		assertEquals("ok", client.getResponse());
	}
	
	@Test
	void requestPropertiesAreSent() throws Exception {
		server.answer(OK + "Content-Length: 0\r\n\r\n");
		BelvoroClient client = new BelvoroClient();
		// with gzip off no Accept-Encoding header is sent, as checked below.
		client.setGzipEnabled(false);
		client.setUrl(server.url("/"));
		client.addRequestProperty("X-One", "1");
		client.addRequestProperty(new RequestProperty("X-Two", "2"));
		client.removeRequestProperty("User-Agent");
		client.applyGetRequest();
		String request = server.lastRequest();
		// added properties are sent one after another in the order they were added.
		assertTrue(request.contains("\r\nX-One: 1\r\nX-Two: 2\r\n"));
		// removing a default header by name keeps it out of the request.
		assertFalse(request.contains("User-Agent"));
		assertFalse(request.contains("Accept-Encoding"));
	}
	
	@Test
	void cookiesAreKeptReplacedAndCleared() throws Exception {
		String empty = OK + "Content-Length: 0\r\n\r\n";
		// six responses for six requests: /1 sets a and b, /2 sets a again, /3 and /4 set nothing,
		// /5 sets a for the client that ignores cookies, /6 sets nothing.
		server.answer(OK + "Set-Cookie: a=1; Path=/\r\nSet-Cookie: b=2; HttpOnly\r\nContent-Length: 0\r\n\r\n",
				OK + "Set-Cookie: a=3\r\nContent-Length: 0\r\n\r\n", empty, empty,
				OK + "Set-Cookie: a=1\r\nContent-Length: 0\r\n\r\n", empty);
		BelvoroClient client = new BelvoroClient();
		client.applyGetRequest(server.url("/1"));
		client.applyGetRequest(server.url("/2"));
		// cookies go out as name=value joined by "; ", with attributes such as Path and HttpOnly
		// dropped.
		assertTrue(server.lastRequest().contains("\r\nCookie: a=1; b=2\r\n"));
		client.applyGetRequest(server.url("/3"));
		// a=3 replaces a=1 because cookies are equal by name, and the new value goes to the end:
		// b=2; a=3.
		assertTrue(server.lastRequest().contains("\r\nCookie: b=2; a=3\r\n"));
		client.clearCookies();
		client.applyGetRequest(server.url("/4"));
		assertFalse(server.lastRequest().contains("Cookie"));
		
		// false turns cookie handling off, so the a=1 set by /5 is not sent to /6.
		BelvoroClient noCookies = new BelvoroClient(server.url("/5"), false);
		noCookies.applyGetRequest();
		noCookies.applyGetRequest(server.url("/6"));
		assertFalse(server.lastRequest().contains("Cookie"));
	}
	
	@Test
	void proxyGetsTheAbsoluteUrl() throws Exception {
		server.answer(OK + "Content-Length: 2\r\n\r\nok");
		// port 1 is never contacted; the request goes to the proxy, here the test server, and its
		// request line carries the absolute URL instead of just the path.
		BelvoroClient client = new BelvoroClient("http://localhost:1/page", new Proxy("localhost", server.port()));
		client.applyGetRequest();
		assertTrue(server.lastRequest().startsWith("GET http://localhost:1/page HTTP/1.1\r\n"));
		assertEquals("ok", client.getResponse());
	}
	
	@Test
	void multipartUpload(@TempDir Path dir) throws Exception {
		// bytes 0 and 0xff check that the file is sent as raw bytes; the server keeps one char per
		// byte, so the content is compared through ISO-8859-1.
		byte[] data = {0, 1, (byte) 0xff, 'x'};
		Path file = Files.write(dir.resolve("data.bin"), data);
		BelvoroClient client = new BelvoroClient(server.url("/upload"));
		// adding a part before createBoundary throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> client.addMultipartFormData(new MultipartField(client, "a", "b")));
		server.answer(OK + "Content-Length: 2\r\n\r\nok");
		client.createBoundary();
		client.addMultipartFormData(new MultipartField(client, "title", "My file"));
		client.addMultipartFormData(new MultipartFile(client, "upload", "application/octet-stream", file));
		client.applyMultipartRequest();
		String[] request = server.lastRequest().split("\r\n\r\n", 2);
		// each char of the recorded body stands for one byte, so its length must equal the
		// Content-Length sent as the first header.
		assertTrue(request[0].startsWith("POST /upload HTTP/1.1\r\nContent-Length: " + request[1].length() + "\r\n"));
		assertTrue(request[1].contains("name=\"title\"\r\n\r\nMy file\r\n"));
		assertTrue(request[1].contains("filename=\"data.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n"
				+ new String(data, "ISO-8859-1") + "\r\n"));
		assertTrue(request[1].endsWith("--\r\n"));
		assertEquals("ok", client.getResponse());
		
		// two rounds with Expect: 100-continue: in the first the server sends 100 Continue and
		// then 200 once the body has arrived; in the second it answers 417 at once and reads no
		// body.
		server.answer("HTTP/1.1 100 Continue\r\n\r\n", OK + "Content-Length: 0\r\n\r\n",
				"HTTP/1.1 417 Expectation Failed\r\nContent-Length: 0\r\n\r\n");
		for (int code: new int[] {200, 417}) {
			client.setUrl(server.url("/upload"));
			client.addRequestProperty("Expect", "100-continue");
			client.createBoundary();
			client.addMultipartFormData(new MultipartField(client, "title", "My file"));
			client.applyMultipartRequest();
			assertEquals(code, client.getResponseCode());
			// on 417 the server records only the head, so the check shows the client took the
			// refusal as the final answer.
			assertEquals(code == 200, server.lastRequest().contains("My file"));
		}
	}
	
	@Test
	void downloadIntoFile(@TempDir Path dir) throws Exception {
		// 256 bytes holding each byte value 0 to 255 once.
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		// five downloads: a quoted name with a space, an unquoted name with a chunked body, a gzip
		// body named from the URL path, a name built from Content-Type when the URL ends in a
		// query, and a quoted name whose directory part is dropped; the last three bodies end when
		// the server shuts its output.
		String[] heads = {OK + "Content-Disposition: attachment; filename=\"a b.bin\"\r\nContent-Length: 256\r\n",
				OK + "Content-Disposition: attachment; filename=chunked.bin\r\nTransfer-Encoding: chunked\r\n",
				OK + "Content-Encoding: gzip\r\n",
				OK + "Content-Type: application/octet-stream\r\n",
				OK + "Content-Disposition: attachment; filename=\"sub/b.bin\"\r\n"};
		String[] paths = {"/x", "/y", "/dir/zipped.bin", "/get?id=1", "/files/b.bin"};
		String[] names = {"a b.bin", "chunked.bin", "zipped.bin", "file.octet-stream", "b.bin"};
		BelvoroClient client = new BelvoroClient();
		for (int i = 0; i < heads.length; i++) {
			server.answer(response(heads[i], i == 2 ? gzip(data) : data));
			client.setUrl(server.url(paths[i]));
			// with false the body is left unread, for readResponseAndSave to stream into the file.
			client.applyGetRequest(false);
			assertEquals(names[i], client.getFilename());
			client.readResponseAndSave(dir.resolve(client.getFilename()));
			// for the gzip body the saved file matches the uncompressed data, so the save decodes
			// it.
			assertArrayEquals(data, Files.readAllBytes(dir.resolve(names[i])));
			// only the first response has a Content-Length, so only there are both counts known to
			// be 256.
			if (i == 0) {
				assertEquals(256, client.getContentLength());
				assertEquals(256, client.getTransferedBytes());
			}
		}
	}
	
	/** calls cancel() from another thread once the condition holds */
	private static void cancelWhen(BelvoroClient client, BooleanSupplier condition) {
		// polls the condition every 10 ms; an interrupt ends the thread without cancelling.
		new Thread(() -> {
			try {
				while (!condition.getAsBoolean()) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				return;
			}
			client.cancel();
		}).start();
	}
	
	@Test
	void cancelAndTimeout(@TempDir Path dir) throws Exception {
		BelvoroClient client = new BelvoroClient(server.url("/stall"));
		// nothing is queued, so the server records the request and stalls; cancelling once it is
		// recorded stops a client still waiting for the response head.
		cancelWhen(client, () -> server.requests.size() == 1);
		assertThrows(CancelException.class, client::applyGetRequest);
		
		server.keepOpen = true;
		// keepOpen and a body far shorter than its Content-Length leave the client waiting for 997
		// more bytes, and cancel fires once the 3 sent bytes are counted.
		server.answer(OK + "Content-Length: 1000\r\n\r\nabc");
		client.setUrl(server.url("/part"));
		client.applyGetRequest(false);
		cancelWhen(client, () -> client.getTransferedBytes() == 3);
		assertThrows(CancelException.class, () -> client.readResponseAndSave(dir.resolve("part")));
		
		// cancel while a save ends without an I/O error: its body is buffered, and it waits to open a pipe
		Path pipe = dir.resolve("pipe");
		// opening a named pipe for writing blocks until a reader opens it, so the save stops there
		// with its 3 bytes not yet written.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		server.answer(OK + "Content-Length: 3\r\n\r\nabc");
		client.setUrl(server.url("/pipe"));
		client.applyGetRequest(false);
		new Thread(() -> {
			try {
				client.readResponseAndSave(pipe);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// gives the save thread time to read the body and block on opening the pipe.
		Thread.sleep(300);
		Thread cancel = new Thread(client::cancel);
		cancel.start();
		// waits until cancel() blocks or has returned; reading the pipe then lets the save write
		// all of abc, and cancel must end within 5 seconds after.
		while (cancel.isAlive() && cancel.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		assertArrayEquals("abc".getBytes("ISO-8859-1"), Files.readAllBytes(pipe));
		cancel.join(5000);
		assertFalse(cancel.isAlive());
		
		client.setUrl(server.url("/stall"));
		client.setTimeout(1);
		// the stalled server never answers, so the read times out and SocketTimeoutException
		// reaches the caller.
		assertThrows(SocketTimeoutException.class, client::applyGetRequest);
		BelvoroClient timed = new BelvoroClient();
		timed.setTimeout(1); // kept for the connections to come
		// the 10-second limit turns a timeout that was not applied into a failure instead of a
		// hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(SocketTimeoutException.class, () -> timed.applyGetRequest(server.url("/stall"))));
	}
	
	@Test
	void redirectsAreFollowed() throws Exception {
		// Content-Length 0 comes first and Location is left open, so each use appends its target
		// and then ends the head.
		String found = "HTTP/1.1 302 Found\r\nContent-Length: 0\r\nLocation: ";
		server.answer(found + "/dir/page\r\nSet-Cookie: hop=1\r\n\r\n", found + "next\r\n\r\n",
				OK + "Content-Length: 4\r\n\r\ndone");
		BelvoroClient client = new BelvoroClient();
		client.setFollowRedirects(true);
		client.setAutoReferer();
		client.applyGetRequest(server.url("/start"));
		assertEquals(server.url("/next"), client.getUrl());
		assertEquals("done", client.getResponse());
		// the second request carries the previous URL as Referer and the cookie set by the
		// redirect response.
		assertTrue(server.requests.get(1).startsWith("GET /dir/page HTTP/1.1\r\n"));
		assertTrue(server.requests.get(1).contains("\r\nReferer: " + server.url("/start") + "\r\n"));
		assertTrue(server.requests.get(1).contains("\r\nCookie: hop=1\r\n"));
		assertTrue(server.requests.get(2).contains("\r\nReferer: " + server.url("/dir/page") + "\r\n"));
		
		// the client asks for /x, /a and /b, then returns the third 302 as it is instead of going
		// on to /c, so it follows two redirects at most; the Refresh response queued after it goes
		// to /refresh.
		server.answer(found + server.url("/a") + "\r\n\r\n", found + "/b\r\n\r\n", found + "/c\r\n\r\n",
				OK + "Refresh: 0; url=/page\r\nContent-Length: 0\r\n\r\n", OK + "Content-Length: 4\r\n\r\npage");
		client.applyGetRequest(server.url("/x"));
		assertEquals(302, client.getResponseCode());
		assertEquals(server.url("/b"), client.getUrl());
		// Refresh with a url part is followed like a redirect to /page.
		client.applyGetRequest(server.url("/refresh"));
		assertEquals(server.url("/page"), client.getUrl());
		assertEquals("page", client.getResponse());
		
		// Refresh is a redirect too, and one without a url is not followed
		server.answer(OK + "Refresh: 0; url=/page\r\nContent-Length: 0\r\n\r\n", OK + "Refresh: 5\r\nContent-Length: 0\r\n\r\n");
		// staying never calls setFollowRedirects, so it keeps the Refresh response and its header;
		// client follows redirects but stays on /r2, whose Refresh has a delay and no url.
		BelvoroClient staying = new BelvoroClient();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			staying.applyGetRequest(server.url("/r1"));
			assertEquals("0; url=/page", staying.getResponseHeader("Refresh"));
			client.applyGetRequest(server.url("/r2"));
			assertEquals(server.url("/r2"), client.getUrl());
		});
	}
	
	@Test
	void urlUtilResolvesLinks() {
		String page = "http://www.example.com/a/b/page.html";
		// ../ goes up one directory from /a/b/ to /a/ and stays at the root when already there,
		// the scheme of the base is kept, ./ stays in /a/b/, both /x and a bare x resolve from the
		// host root, and an absolute URL comes back unchanged.
		assertEquals("http://www.example.com/a/x", UrlUtil.getAbsolutePath("../x", page));
		assertEquals("http://www.example.com/x", UrlUtil.getAbsolutePath("../x", "http://www.example.com/page.html"));
		assertEquals("https://www.example.com/x", UrlUtil.getAbsolutePath("../x", "https://www.example.com/page.html"));
		assertEquals("http://www.example.com/a/b/x", UrlUtil.getAbsolutePath("./x", page));
		assertEquals("http://www.example.com/x", UrlUtil.getAbsolutePath("/x", page));
		assertEquals("http://www.example.com/x", UrlUtil.getAbsolutePath("x", page));
		assertEquals("https://other.org/y", UrlUtil.getAbsolutePath("https://other.org/y", page));
	}
}

package belvoro.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.util.Proxy;

@SuppressWarnings("javadoc")
class BelvoroClientTest {
	private static final String OK = "HTTP/1.1 200 OK\r\n";
	private TestServer server;
	
	@BeforeEach
	void start() throws IOException {
		server = new TestServer();
	}
	
	@AfterEach
	void stop() throws IOException {
		server.close();
	}
	
	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(data);
		gz.close();
		return bytes.toByteArray();
	}
	
	/** a head and a body as one raw response, the body in two chunks where the head says chunked */
	static byte[] response(String head, byte[] body) throws IOException {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write((head + "\r\n").getBytes("ISO-8859-1"));
		if (head.contains("chunked")) {
			int half = body.length / 2;
			r.write((Integer.toHexString(half) + "\r\n").getBytes("ISO-8859-1"));
			r.write(body, 0, half);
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
		byte[] hello = "<p>hello</p>".getBytes("ISO-8859-1");
		byte[] gz = gzip(hello);
		server.answer(response(OK + "X-Test: 1\r\nContent-Length: 12\r\n", hello))
			.answer(response(OK + "X-Test: 2\r\nTransfer-Encoding: chunked\r\n", hello))
			.answer(response(OK + "X-Test: 3\r\nContent-Encoding: gzip\r\nContent-Length: " + gz.length + "\r\n", gz))
			.answer(response(OK + "X-Test: 4\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n", gz))
			.answer(response(OK + "X-Test: 5\r\n", hello));
		BelvoroClient client = new BelvoroClient();
		for (int i = 1; i <= 5; i++) {
			client.applyGetRequest(server.url("/page?i=" + i));
			assertTrue(server.lastRequest().startsWith("GET /page?i=" + i + " HTTP/1.1\r\n"));
			assertEquals(200, client.getResponseCode());
			assertEquals(Integer.toString(i), client.getResponseHeader("X-Test"));
			assertEquals("<p>hello</p>", client.getResponse());
		}
	}
	
	@Test
	void getOverHttps(@TempDir Path dir) throws Exception {
		char[] pass = "secret".toCharArray();
		Path keys = dir.resolve("keys.p12");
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
		tmf.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext.setDefault(context);
		
		try (TestServer https = new TestServer(context.getServerSocketFactory()
				.createServerSocket(0, 50, InetAddress.getLoopbackAddress()))) {
			https.keepOpen = true; // TLS has no half close
			https.answer(OK + "Content-Length: 6\r\n\r\nsecure");
			BelvoroClient client = new BelvoroClient(https.url("/").replace("http", "https"));
			client.applyGetRequest();
			assertEquals(200, client.getResponseCode());
			assertEquals("secure", client.getResponse());
		}
	}
	
	@Test
	void postSendsUrlencodedForm() throws Exception {
		server.answer(OK + "Content-Length: 2\r\n\r\nok");
		BelvoroClient client = new BelvoroClient(server.url("/form"));
		client.applyPostRequest(Arrays.asList(new PostParameter("name", "Ann Lee"), new PostParameter("q", "a&b")));
		String request = server.lastRequest();
		assertTrue(request.startsWith("POST /form HTTP/1.1\r\n"));
		assertTrue(request.contains("Content-Type: application/x-www-form-urlencoded\r\n"));
		assertTrue(request.endsWith("Content-Length: 20\r\n\r\nname=Ann+Lee&q=a%26b"));
		assertEquals("ok", client.getResponse());
	}
	
	@Test
	void requestPropertiesAreSent() throws Exception {
		server.answer(OK + "Content-Length: 0\r\n\r\n");
		BelvoroClient client = new BelvoroClient();
		client.setGzipEnabled(false);
		client.setUrl(server.url("/"));
		client.addRequestProperty("X-One", "1");
		client.addRequestProperty(new RequestProperty("X-Two", "2"));
		client.removeRequestProperty("User-Agent");
		client.applyGetRequest();
		String request = server.lastRequest();
		assertTrue(request.contains("\r\nX-One: 1\r\nX-Two: 2\r\n"));
		assertFalse(request.contains("User-Agent"));
		assertFalse(request.contains("Accept-Encoding"));
	}
	
	@Test
	void cookiesAreKeptReplacedAndCleared() throws Exception {
		String empty = OK + "Content-Length: 0\r\n\r\n";
		server.answer(OK + "Set-Cookie: a=1; Path=/\r\nSet-Cookie: b=2; HttpOnly\r\nContent-Length: 0\r\n\r\n",
				OK + "Set-Cookie: a=3\r\nContent-Length: 0\r\n\r\n", empty, empty,
				OK + "Set-Cookie: a=1\r\nContent-Length: 0\r\n\r\n", empty);
		BelvoroClient client = new BelvoroClient();
		client.applyGetRequest(server.url("/1"));
		client.applyGetRequest(server.url("/2"));
		assertTrue(server.lastRequest().contains("\r\nCookie: a=1; b=2\r\n"));
		client.applyGetRequest(server.url("/3"));
		assertTrue(server.lastRequest().contains("\r\nCookie: b=2; a=3\r\n"));
		client.clearCookies();
		client.applyGetRequest(server.url("/4"));
		assertFalse(server.lastRequest().contains("Cookie"));
		
		BelvoroClient noCookies = new BelvoroClient(server.url("/5"), false);
		noCookies.applyGetRequest();
		noCookies.applyGetRequest(server.url("/6"));
		assertFalse(server.lastRequest().contains("Cookie"));
	}
	
	@Test
	void proxyGetsTheAbsoluteUrl() throws Exception {
		server.answer(OK + "Content-Length: 2\r\n\r\nok");
		BelvoroClient client = new BelvoroClient("http://localhost:1/page", new Proxy("localhost", server.port()));
		client.applyGetRequest();
		assertTrue(server.lastRequest().startsWith("GET http://localhost:1/page HTTP/1.1\r\n"));
		assertEquals("ok", client.getResponse());
	}
}

/*
 * Sends HTTP/1.1 GET, URL-encoded POST and multipart POST requests over a raw socket, directly or
 * through a proxy, and parses the response header by hand. reset opens a fresh connection for a
 * URL and prepares the header map. Each apply method writes the request line and headers from that
 * map, then readResponseHeader records cookies, length, encodings, file name and content type, and
 * either follows a redirect with a new GET or reads the body into a string. readResponseAndSave
 * instead streams the body to a file, undoing chunking and gzip, and must come after an apply call
 * made with readResponseBody false. cancel, called from another thread, closes the socket and
 * waits on cancelLock until the interrupted request notifies it.
 */
package belvoro.httpclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.util.Proxy;

import util.StringUtil;
import util.exception.CancelException;

/**
 * Extends Belvoro, overriding its write methods so that they go to this socket's buffered output
 * stream.
 */
public class BelvoroClient extends Belvoro {
	private static final String CRLF = "\r\n";

	/**
	 * One socket per request: reset closes the old one and opens a new one.
	 */
	private Socket socket;
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	
	private static final String GET_METHOD = "GET ";
	private static final String POST_METHOD = "POST ";
	private String boundary;
	private URL url;
	
	private boolean expect100continue;
	private boolean enableCookies;
	
	/**
	 * Request headers in sending order; the Host entry is overwritten on every reset.
	 */
	private LinkedHashMap<String, String> requestProperties;
	private HashMap<String, String> responseHeaders;
	/**
	 * Parts of the next multipart request, emptied by each reset.
	 */
	private LinkedList<Multipart> multipart;
	
	private LinkedHashSet<Cookie> cookies;
	
	private String response;
	/**
	 * -1 until a status line has been parsed; reset does not clear it, so it keeps the last parsed
	 * code.
	 */
	private int responseCode = -1;
	/**
	 * Counts body bytes read from the socket and bytes sent through writeByte; zeroed by reset and
	 * on cancellation, and read by getTransferedBytes.
	 */
	private long bytes;
	
	private boolean followRedirects;
	/**
	 * True when reset has just opened a socket that no request has used; the apply methods clear
	 * it after sending, so the next request opens a new connection to the same URL.
	 */
	private boolean resetDone;
	private boolean autoReferer;
	private boolean gzip;
	
	private InetAddress inetAddress;
	
	private static final int MAX_REDIRECTS = 2;
	private static final int BUFFER = 8192;
	/**
	 * Redirects still allowed; restored to MAX_REDIRECTS by reset unless called from
	 * followRedirect, which decrements it.
	 */
	private int redirects;
	
	// to prevent endless response reading: a plaintext response of unknown
	// length stops being read once this has been received
	private static final String BREAK_READ = "</html>"; 
	
	/**
	 * -1 when the response had no Content-Length header; the body readers then read until end of
	 * stream.
	 */
	private long contentLength;
	private String headerFilename;
	private String type = null;
	
	private boolean chunked;
	/**
	 * Set by cancel so that the IOException caused by closing the socket is turned into
	 * CancelException.
	 */
	private boolean cancel;
	private boolean gzipEnabled = true;
	
	/**
	 * Characters that make a name unusable as a file name in getFilename, given as char codes.
	 */
	private static char[] ILLEGAL_FILENAME_CHARS = {63, 60, 62, 39, 92, 47, 42, 124, 58, 34};

	private Proxy proxy;
	
	/**
	 * True while a request or body read runs; guarded by cancelLock so cancel only closes and
	 * waits when there is something to interrupt.
	 */
	private boolean active;
	/**
	 * Socket read timeout in milliseconds, applied to each socket reset opens; 0, the default,
	 * lets reads block without limit.
	 */
	private int timeout;
	
	public BelvoroClient() throws IOException {
		this(null, true, Proxy.noProxy());
	}
	
	public BelvoroClient(String urlString) throws IOException {
		this(urlString, true, Proxy.noProxy());
	}
	
	public BelvoroClient(String urlString, Proxy proxy) throws IOException {
		this(urlString, true, proxy);
	}
	
	public BelvoroClient(String urlString, boolean enableCookies) throws IOException {
		this(urlString, enableCookies, Proxy.noProxy());
	}
	
	/**
	 * All other constructors delegate here; with a null URL reset returns at once, so no socket
	 * exists until setUrl or applyGetRequest(String) gives one.
	 */
	public BelvoroClient(String urlString, boolean enableCookies, Proxy proxy) throws IOException {
		this.enableCookies = enableCookies;
		this.proxy = proxy;
		requestProperties = new LinkedHashMap<String, String>();
		multipart = new LinkedList<Multipart>();
		cookies = new LinkedHashSet<Cookie>();
		responseHeaders = new HashMap<String, String>();
		
		redirects = MAX_REDIRECTS;
	
		reset(urlString);
	}
	
	private void reset(String urlString) throws IOException {
		reset(urlString, true, true);
	}
	
	/**
	 * Closes any previous connection, parses the new URL and opens a socket. DNS lookup happens
	 * only for the first URL or when the host changes, and the old URL becomes the Referer
	 * candidate whenever there was one. The two flags let followRedirect and repeated requests
	 * keep the redirect budget and custom headers.
	 */
	private void reset(String urlString, boolean resetRedirects, boolean resetRequestProperties) throws IOException {
		if (urlString == null) return;
		resetDone = true;
		
		bytes = 0;
		
		// in is only set once a socket has been opened, so a non-null stream means there is a
		// socket to close.
		if (in != null) {
			closeConnection();
		}
		
		URL newUrl = new URL(urlString);
		String referer = null;
		if(url == null) {
			inetAddress = InetAddress.getByName(newUrl.getHost());
		} else if (!newUrl.getHost().equals(url.getHost())){
			inetAddress = InetAddress.getByName(newUrl.getHost());
			referer = url.toExternalForm();
		} else {
			referer = url.toExternalForm();
		}
		url = newUrl;
		
		// Clears per-response state so a new response lacking these headers is not read with old
		// values.
		contentLength = -1;
		headerFilename = null;
		chunked = false;
		gzip = false;
		
		createSocket();
		socket.setSoTimeout(timeout);
		
		in = new BufferedInputStream(socket.getInputStream(), BUFFER);
		out = new BufferedOutputStream(socket.getOutputStream(), BUFFER);
		
		expect100continue = false;
		
		boundary = null;
		multipart.clear();
		
		// controlling redirects here
		if (resetRedirects) {
			redirects = MAX_REDIRECTS;
		}
		
		// Restoring defaults drops properties added by callers but rebuilds the Cookie header from
		// the cookie set.
		if (resetRequestProperties) {
			setDefaultRequestProperties();
		}
		requestProperties.put("Host", url.getHost());
		
		if (autoReferer && referer != null) {
			requestProperties.put("Referer", referer);
		}
		
		responseHeaders.clear();
	}
	
	/**
	 * createBoundary must be called first; each part takes the current boundary, and every reset
	 * empties the list, so parts are added after setUrl.
	 */
	public void addMultipartFormData(Multipart m) {
		if (boundary == null) {
			throw new IllegalStateException("Boundary is not set");
		} else {
			m.setBoundary(boundary);
			this.multipart.add(m);
		}
	}
	
	public synchronized void applyGetRequest() throws IOException, CancelException {
		applyGetRequest(true);
	}
	
	/**
	 * Writes the request line and every request property, then parses the response header, which
	 * may recurse through followRedirect. A socket already used by an earlier request is replaced
	 * by a reset to the same URL that keeps custom properties.
	 */
	public synchronized void applyGetRequest(boolean readResponseBody) throws IOException, CancelException {
		try {
			// Cleared here so a cancel from an earlier request does not turn this request's IO
			// errors into CancelException.
			cancel = false;
			setActive();
			if (!resetDone) {
				reset(url.toExternalForm(), true, false);
			}
			resetDone = false;
			writeStringAndNewLine(getMethodString(GET_METHOD));
			for (String requestProperty: requestProperties.keySet()) {
				writeStringAndNewLine(requestProperty + ": " + requestProperties.get(requestProperty));
			}
			writeNewline();
			writeNewline();
			out.flush();
			readResponseHeader(readResponseBody);
		} catch(IOException e) {
			// An IOException after cancel() closed the socket is reported as CancelException,
			// which also wakes the waiting cancel call.
			if (cancel) {
				throwException();
			} else {
				throw e;
			}
		} finally {
			setInactive();
		}
	}
	
	public synchronized void applyPostRequest(List<PostParameter> params) throws IOException, CancelException {
		applyPostRequest(params, true);
	}
	
	public synchronized void applyPostRequest(List<PostParameter> params, boolean readResponseBody) throws IOException, CancelException {
		try {
			setActive();
			if (!resetDone) {
				reset(url.toExternalForm(), true, false);
			}
			
			writeStringAndNewLine(getMethodString(POST_METHOD));
			// Added only for this request and removed after sending so a later GET does not carry
			// it.
			requestProperties.put("Content-Type", "application/x-www-form-urlencoded");
			
			// print the request properties
			for (String requestProperty: requestProperties.keySet()) {
				writeStringAndNewLine(requestProperty + ": " + requestProperties.get(requestProperty));
			}
	
			// Parameters are joined with '&' using each PostParameter's toString, e.g. a=1 and b=2
			// give "a=1&b=2".
			StringBuilder sb = new StringBuilder();
			Iterator<PostParameter> it = params.iterator();
			while(it.hasNext()) {
				sb.append(it.next());
				if(it.hasNext()) {
					sb.append('&');
				}
			}
			String parameters = sb.toString();
			
			// The length is the character count, which equals the byte count writeString sends
			// only when the encoded parameters are ASCII.
			writeStringAndNewLine("Content-Length: " + parameters.length());
			writeNewline();
			writeString(parameters);
			
			out.flush();
			resetDone = false;
			requestProperties.remove("Content-Type");
			readResponseHeader(readResponseBody);
		} catch (IOException e) {
			if (cancel) {
				throwException();
			} else {
				throw e;
			}
		} finally {
			setInactive();
		}
	}
	
	/**
	 * Reads the header byte by byte until the RequestDelimiter reports its end, splits it on CRLF
	 * and dispatches each line by its lowercased prefix. Offsets assume one space after the colon,
	 * e.g. "Content-Length: 512" gives substring(16) = "512". A redirect is followed only after
	 * all lines are handled, so cookies set by the redirect response are already in the Cookie
	 * header of the next request.
	 */
	private void readResponseHeader(boolean readResponseBody) throws IOException, CancelException {
		RequestDelimiter d = new RequestDelimiter();
		int r;
		StringBuilder sb = new StringBuilder();
		while ((r = in.read()) > -1) {
			// Bytes are appended as chars 0-255, one char per byte.
			sb.append((char) r);
			if (d.isDelimiterReached(r)) {
				break;
			}
		}
		String[] hdr = sb.toString().split(CRLF);
		
		String followRedirectsUrl = null;
		for (String line: hdr) {
			String lineLower = line.toLowerCase();
			if (enableCookies && lineLower.startsWith("set-cookie")) {
				// "Set-Cookie: " is 12 characters. An equal cookie is removed first because a
				// LinkedHashSet keeps the existing element on add; this way the new value replaces
				// it and moves to the end of the Cookie header.
				Cookie c = new Cookie(line.substring(12));
				if (cookies.contains(c)) {
					cookies.remove(c);
				}
				addCookie(c);
			} else if (lineLower.startsWith("http/1.")) {
				// "HTTP/1.1 200 OK" gives "200" from positions 9 to 11.
				responseCode = Integer.parseInt(line.substring(9, 12));
			} else if (lineLower.startsWith("content-length")) {
				contentLength = Long.parseLong(line.substring(16));
			} else if (lineLower.startsWith("content-disposition")){
				// A quoted name runs to the last quote on the line; an unquoted one runs to the
				// last ';' if that lies after it, otherwise to line end. E.g. filename="a b.pdf"
				// gives a b.pdf.
				int k = line.indexOf("filename=\"");
				if (k > -1) {
					headerFilename = line.substring(k + 10, line.lastIndexOf('"'));
				} else {
					k = line.indexOf("filename=");

					if (k > -1) {
						int j = line.lastIndexOf(';');
						if (j > k) {
							headerFilename = line.substring(k + 9, j);
						} else {
							headerFilename = line.substring(k + 9);
						}
					}
				}
			} else if (lineLower.startsWith("content-type")) {
				// Keeps only the subtype: "Content-Type: text/html; charset=UTF-8" gives "html",
				// which getFilename uses as a fallback extension.
				int k = line.lastIndexOf('/');
				if (k > -1) {
					int sc = line.indexOf(';', k+1);
					if (sc == -1) {
						type = line.substring(k+1);
					} else {
						type = line.substring(k+1, sc);
					}
				} else {
					type = null;
				}
			} else if(followRedirects && redirects > 0 && lineLower.startsWith("location")) {
				String location = line.substring(10);
				followRedirectsUrl = UrlUtil.getAbsolutePath(location, getUrl());
			} else if(lineLower.startsWith("transfer-encoding")) { // TODO maybe case sensitivity here?
				// "Transfer-Encoding: " is 19 characters, so this compares the next seven against
				// chunked.
				chunked = line.substring(19, 26).equals("chunked");
			} else if (lineLower.startsWith("content-encoding")) {
				// "Content-Encoding: " is 18 characters, so this compares the next four against
				// gzip.
				gzip = line.substring(18, 22).equals("gzip");
			} else if (followRedirects && redirects > 0 && lineLower.startsWith("refresh") && lineLower.contains("url=")) {
				// Takes the text after url= in a header such as "Refresh: 0; url=/next" and
				// resolves it against the current URL.
				followRedirectsUrl = UrlUtil.getAbsolutePath(line.substring(lineLower.indexOf("url=") + 4), getUrl());
			} else {
				// Any other "Name: value" line is stored with its value trimmed; a later header of
				// the same name overwrites an earlier one.
				int k = line.indexOf(':');
				
				if (k == -1) {
					// TODO the following is some kind of debugging step
					System.out.println(line);
					continue;
				}
				String hdrName = line.substring(0, k);
				String hdrVal = line.substring(k + 1).trim();
				responseHeaders.put(hdrName, hdrVal);
			}
		}
		// A redirect replaces body reading here; the new request reads its own body when
		// readResponseBody is set.
		if (followRedirectsUrl != null) {
			followRedirect(followRedirectsUrl, readResponseBody);
		} else if (readResponseBody) {
			readResponseBody();
		}
	}
	
	/**
	 * Used by the catch blocks that check cancel: zeroes the byte count, wakes a thread blocked in
	 * cancel(), and converts the failure into CancelException.
	 */
	private void throwException() throws CancelException {
		bytes = 0;
		synchronized (cancelLock) {
			cancelLock.notify();
		}
		throw new CancelException();
	}
	
			/**
			 * Copies the unchunked body to fos, until end of stream when the length is unknown or
			 * for at most contentLength bytes, stopping early if the stream ends.
			 */
			private void writeFile(BufferedOutputStream fos) throws IOException {
				int r;
				if (contentLength == -1) {
					while ((r = in.read()) > -1) {
						fos.write(r);
						bytes++;
					}
				} else {
					for (int c = 0; c < contentLength; c++) {
						if ((r = in.read()) > -1) {
							fos.write(r);
							bytes++;
						} else {
							break;
						}
					}
				}
			}
	
	/**
	 * Inflates the whole temporary file into fos; this local in shadows the socket stream field.
	 */
	private void decompressGzip(Path tmpFile, BufferedOutputStream fos) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(Files.newInputStream(tmpFile), BUFFER));
		int r;
		while ((r = in.read()) > -1) {
			fos.write(r);
		}
		in.close();
	}
	
	/**
	 * Reads the body straight from the socket using the chunked, gzip and contentLength values
	 * header parsing set. The target file is created or truncated before any data is read.
	 */
	public synchronized void readResponseAndSave(Path f) throws IOException, CancelException {

		setActive();
		
		OpenOption[] options = {StandardOpenOption.CREATE, 
								StandardOpenOption.WRITE,
								StandardOpenOption.TRUNCATE_EXISTING};

		BufferedOutputStream fos = new BufferedOutputStream(Files.newOutputStream(f, options));
		
		// Compressed data is saved to a temporary file and inflated only once complete, so the
		// size check below compares it with the compressed Content-Length.
		if (gzip) { // ====================================================================GZIP
			// write the received data to a temporary file first
			Path tmpFile = null;
			try {
				tmpFile = Files.createTempFile(Long.toString(System.currentTimeMillis()), f.getFileName().toString());
				BufferedOutputStream fosTemp = new BufferedOutputStream(Files.newOutputStream(tmpFile, options));
				
				// writing to temporary file
				if (chunked) { // =====================================================================CHUNK
					// Each chunk is a hex size line, the data, then CRLF, which skip(2) drops;
					// e.g. "1a\r\n" is followed by 26 bytes. A size of 0 ends the body.
					int b;
					while ((b = in.read()) > -1) {
						int chunk = readChunkSize(b);
						if (chunk == 0) {
							break;
						} else {
							writeFileChunk(chunk, fosTemp);
							in.skip(2);
						}
					}
					fosTemp.close();
				} else { // ================================================================NO CHUNK
					writeFile(fosTemp);
					fosTemp.close();
				}
				decompressGzip(tmpFile, fos);
			} catch(IOException e) {
				if (cancel) {
					throwException();
				} else {
					throw e;
				}
			} finally {
				fos.close();
				// A body shorter than Content-Length counts as a failure unless cancelled; the
				// temporary file is deleted either way, and setInactive runs before the throw so
				// cancel is not left waiting.
				if (!cancel && contentLength > -1 && Files.size(tmpFile) < contentLength) {
					Files.deleteIfExists(tmpFile);
					setInactive();
					throw new IOException();
				} else {
					Files.deleteIfExists(tmpFile);
					setInactive();
				}
			}
		} else { // ===================================================================================PLAINTEXT
			// writing to actual file
			try {
				if (chunked) { // =========================================================================CHUNK
					int b;
					// Same chunk framing as the gzip path, written straight to the target file.
					while ((b = in.read()) > -1) {
						int chunk = readChunkSize(b);
						if (chunk == 0) {
							break;
						} else {
							writeFileChunk(chunk, fos);
							in.skip(2);
						}
					}
				} else { // ==================================================================NO CHUNK
					writeFile(fos);
				}
			} catch (IOException e) {
				if (cancel) {
					throwException();
				} else {
					throw e;
				}
			} finally {
				fos.close();
				// Same completeness check, against the file written directly.
				if (!cancel && contentLength > -1 && Files.size(f) < contentLength) {
					setInactive();
					throw new IOException();
				} else {
					setInactive();
				}
			}
		}
	}
	
	/**
	 * Collects the body as chars 0-255, then re-encodes them as ISO-8859-1 to recover the raw
	 * bytes and decodes those as UTF-8, so multi-byte sequences become single characters.
	 */
	private void readResponseBody() throws IOException, CancelException {
		int r;
		StringBuilder sbResponse = new StringBuilder();		
		try {
			if (gzip) { // ======================================================GZIPPED
				if (chunked) {
					// Compressed chunks are joined before inflating because the gzip stream spans
					// chunk boundaries.
					DynamicUByteBuffer buf = new DynamicUByteBuffer();
			
					while((r = in.read()) > -1) {
						int chunk = readChunkSize(r);
						if (chunk == 0) {
							break;
						} else {
							buf.put(readGzip(chunk));
							in.skip(2);
						}
					}
					gzipToResponse(sbResponse, buf.getArr());
				} else {
					// A contentLength of -1 makes readGzip read to end of stream.
					gzipToResponse(sbResponse, readGzip((int) contentLength));
				}
			} else { // =========================================================NOT GZIPPED
				if (chunked) { // with chunks	
					while((r = in.read()) > -1) {
						int chunk = readChunkSize(r);
						if (chunk == 0) {
							break;
						} else {
							readPlaintext(sbResponse, chunk);
							in.skip(2);
						}
					}
				} else { // without chunks
					// With length -1, readPlaintext stops at end of stream or after BREAK_READ.
					readPlaintext(sbResponse, (int) contentLength);
				}
			}
			response = new String(sbResponse.toString().getBytes(StandardCharsets.ISO_8859_1), UTF8);
		} catch (IOException e) {
			if (cancel) {
				throwException();
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Shifts the running value one hex digit left and adds the digit's value; e.g. "1a" gives 1,
	 * then (1 << 4) + 10 = 26. Characters that are not hex digits leave the value unchanged.
	 */
	private int addChunkChar(int currentVal, char c) {
		if (c >= '1' && c <= '9') {
			return (currentVal << 4) + c - 48;
		} else if(c >= 'a' && c <= 'f'){
			return (currentVal << 4) + c - 87;
		} else if(c >= 'A' && c <= 'F'){
			return (currentVal << 4) + c - 55;
		} else if (c == '0') {
			return currentVal << 4;
		} else {
			return currentVal;
		}
	}
	
	/**
	 * Sends the parts added with addMultipartFormData as one multipart/form-data POST.
	 * Content-Length is computed up front from each part's reported length plus the closing
	 * boundary line, so every part's getContentLength must match what its apply writes.
	 */
	public void applyMultipartRequest() throws IOException, CancelException {
		cancel = false;
		setActive();
		try {
			if (!resetDone) {
				// Unlike the GET and POST paths, this reset also restores the default request
				// properties.
				reset(url.toExternalForm());
			}
	
			long cl = 0;
			for (Multipart mp: multipart) {
				cl += mp.getContentLength();
			}
			cl += getFinalizeMultipartLength();
			writeStringAndNewLine(getMethodString(POST_METHOD));
			writeStringAndNewLine("Content-Length: " + cl);
			// Stored in requestProperties, so the multipart Content-Type stays for later requests
			// until a reset restores defaults.
			addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (expect100continue) {
				// Written directly because addRequestProperty records this header only as a flag.
				writeStringAndNewLine("Expect: 100-continue");
			}

			// print the request properties
			for (String requestProperty: requestProperties.keySet()) {
				writeStringAndNewLine(requestProperty + ": " + requestProperties.get(requestProperty));
			}
			writeNewline();
			

			// Headers are flushed and the reply read a byte at a time: exactly "HTTP/1.1 100
			// Continue" plus a blank line releases the body, while a 4xx status stops here. For
			// 4xx three more bytes are read, so s becomes e.g. "HTTP/1.1 413" and positions 9 to
			// 11 give 413; the parts are never sent and no header is parsed.
			if (expect100continue) {
				out.flush();
				int read = in.read();
				StringBuilder sb = new StringBuilder();
				while(read != -1) {
					sb.append((char) read);
					String s = sb.toString();
					if (s.equals("HTTP/1.1 100 Continue" + CRLF + CRLF)) {
						break;
					} else if (s.startsWith("HTTP/1.1 4")) {
						s += (char) in.read();
						s += (char) in.read();
						s += (char) in.read();
						responseCode = Integer.parseInt(s.substring(9, 12));
						return;
					}
					read = in.read();
				}
			}
			for (Multipart mp: multipart) {
				mp.apply();
				out.flush();
			}
			finalizeMultipart();
			out.flush();
			readResponseHeader(true);
		} catch (IOException e) {
			if (cancel) {
				throwException();
			} else {
				throw e;
			}
		} finally {
			setInactive();
			// Cleared after sending so the next request opens a new socket.
			resetDone = false;
		}
	}
	
	private void finalizeMultipart() throws IOException {
		writeString("--");
		writeStringAndNewLine(boundary + "--");
	}
	
	/**
	 * Length of "--" + boundary + "--" + CRLF as finalizeMultipart writes it: the boundary plus 6,
	 * e.g. 27 for a 21-character boundary.
	 */
	private int getFinalizeMultipartLength() {
		return boundary.length() + 6;
	}

	public String getResponse() throws IOException {
		return response;
	}

	/**
	 * Ten dashes and the current time in hex, so boundaries created in the same millisecond are
	 * equal.
	 */
	public void createBoundary() {
		boundary = "----------" + Long.toHexString(System.currentTimeMillis());
	}
	
	public void closeConnection() throws IOException {
		socket.close();		
	}
	
	private String getMethodString(String method) {
		String path = null;
		if (proxy.getPort() == -1) {
			path = url.getFile();
			if (path.length() == 0) {
				path = "/";
			}
		} else {
			path = url.toExternalForm();
		}
		return method + path + " HTTP/1.1";
	}
	
	/**
	 * Rebuilds the header map from scratch; Accept-Encoding: gzip is sent only while gzipEnabled
	 * is true, so changing it takes effect at the next reset that restores defaults.
	 */
	private void setDefaultRequestProperties() {
		requestProperties.clear();
		requestProperties.put("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) "
											+ "Gecko/20100101 Firefox/12.0");
		requestProperties.put("Connection", "Keep-Alive, TE");
		requestProperties.put("TE", "deflate, gzip, chunked, identity, trailers");
		if (gzipEnabled) {
			requestProperties.put("Accept-Encoding", "gzip");
		}
		if (cookies != null && !cookies.isEmpty()) {
			requestProperties.put("Cookie", getCookieString(cookies));
		}
	}
	
	/**
	 * The write overrides all go to the socket's buffered stream, so nothing reaches the server
	 * until out is flushed.
	 */
	@Override
	protected void writeString(String s) throws IOException {
		out.write(s.getBytes(UTF8));
	}
	
	@Override
	protected void writeStringAndNewLine(String s) throws IOException {
		out.write(s.getBytes(UTF8));
		writeNewline();
	}
	
	@Override
	protected void writeNewline() throws IOException {

		out.write(13);
		out.write(10);
	}
	
	public void setUrl(String urlString) throws IOException {
		reset(urlString);
	}
	
	/**
	 * Keeps the current headers, including cookies from the redirect response, and the shrinking
	 * redirect budget, then issues a GET; since reset sets resetDone, applyGetRequest uses the new
	 * socket directly. A redirected POST is therefore repeated as a GET.
	 */
	private void followRedirect(String url, boolean readRsp) throws IOException, CancelException {
		reset(url, false, false);
		redirects--;
		applyGetRequest(readRsp);
	}
	
	public void clearCookies() {
		cookies.clear();
	}
	
	/**
	 * Returns the field itself; the Cookie header reflects changes only after addCookie,
	 * addCookies or a default reset rebuilds it.
	 */
	public Set<Cookie> getCookies() throws IOException {
		return cookies;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Counts each written byte into bytes, so upload progress shows through getTransferedBytes.
	 */
	@Override
	protected void writeByte(int b) throws IOException, CancelException {
		try {
			out.write(b);
			bytes++;
		} catch(IOException e) {
			e.printStackTrace();
			if (cancel) {
				throwException();
			} else {
				throw e;
			}
		}
	}
	
	public void addRequestProperty(RequestProperty rp) {
		addRequestProperty(rp.getName(), rp.getValue());
	}
	
	/**
	 * Expect: 100-continue only sets the flag applyMultipartRequest checks, and Cookie is parsed
	 * into the cookie set, whose joined form replaces the Cookie header. Any other name replaces
	 * an existing value while keeping its original position in the LinkedHashMap.
	 */
	public void addRequestProperty(String name, String value) {
		if (name.equals("Expect") && value.equals("100-continue")) {
			this.expect100continue = true;
		} else if (name.equals("Cookie")) {
			cookies.add(new Cookie(value));
			requestProperties.put("Cookie", getCookieString(cookies));
		} else {
			requestProperties.put(name, value);
		}
	}
	
	public void addCookie(Cookie c) {
		cookies.add(c);
		requestProperties.put("Cookie", getCookieString(cookies));
	}
	
	public void addCookies(Set<Cookie> cookies) {
		if (cookies != null && !cookies.isEmpty() && cookies.size() > 0) {
			this.cookies.addAll(cookies);
			requestProperties.put("Cookie", getCookieString(this.cookies));
		}
	}
	
	/**
	 * Joins cookies with "; " using each Cookie's toString. The set must not be empty, since the
	 * first element is read before hasNext is checked; callers pass it only after adding a cookie
	 * or checking emptiness.
	 */
	private String getCookieString(Set<Cookie> cookies) {
		if (cookies != null) {
			StringBuilder sb = new StringBuilder();
			Iterator<Cookie> it = cookies.iterator();
			while(true) {
				sb.append(it.next());
				if(!it.hasNext()) {
					break;
				}
				sb.append("; ");
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	public long getTransferedBytes() {
		return bytes;
	}
	
	public void setFollowRedirects(boolean b) {
		this.followRedirects = b;
	}

	public String getUrl() {
		return url.toExternalForm();
	}

	public String getFilename() {
		if (headerFilename == null || containsIllegalChar(headerFilename)) {
			if (!url.getFile().isEmpty()) {
				String fn = StringUtil.replaceAll(url.getFile().substring(url.getFile().lastIndexOf('/')+1), ":", "-");
				if (containsIllegalChar(fn)) {
					if (type == null) {
						return "file";
					} else {
						return "file." + type;
					}
				} else {
					return fn;
				}
			} else {
				return "file";
			}
		} else {
			return headerFilename;
		}
		
	}

	public long getContentLength() {
		return contentLength;
	}
	
	public void setAutoReferer() {
		this.autoReferer = true;
	}
	
	/**
	 * Takes seconds; the value applies to the current socket at once and to each socket reset
	 * opens later.
	 */
	public void setTimeout(int sec) {
		try {
			timeout = sec * 1000;
			if (socket != null) {
				socket.setSoTimeout(timeout);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Through a proxy a plain socket to the proxy is opened; otherwise port 80 or 443 is used when
	 * the URL has none. HTTPS sets endpoint identification to HTTPS so the TLS handshake checks
	 * the certificate against the host name.
	 */
	private void createSocket() throws IOException {
		if (proxy.getPort() == -1) {
			if (url.getProtocol().equals("http")) {
				socket = new Socket(inetAddress, url.getPort() == -1 ? 80 : url.getPort());
			} else if (url.getProtocol().equals("https")) {
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url.getHost(), url.getPort() == -1 ? 443 : url.getPort());
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParameters);
				socket = sslSocket;
			}
		} else {
			socket = new Socket(proxy.getHost(), proxy.getPort());
		}
	}
	
	/**
	 * An empty name counts as illegal, which getFilename relies on to reject an empty URL segment.
	 */
	public static boolean containsIllegalChar(String fn) {
		if (fn.isEmpty()) {
			return true;
		} else {
			for (char c: ILLEGAL_FILENAME_CHARS) {
				for (int j = 0; j < fn.length(); j++) {
					if (fn.charAt(j) == c) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public synchronized void applyGetRequest(String url) throws IOException, CancelException {
		setUrl(url);
		applyGetRequest();
	}
	
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Monitor shared by cancel, setActive, setInactive and throwException; cancel waits on it and
	 * the latter two wake it.
	 */
	private Object cancelLock = new Object();
	/**
	 * Meant for another thread: it marks the cancel, closes the socket so the blocked read or
	 * write fails, then waits until the request thread reaches setInactive or throwException. With
	 * no active request only the flag is set.
	 */
	public void cancel() {
		synchronized(cancelLock) {
			this.cancel = true;
			try {
				if (active) {
					closeConnection();
					cancelLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("cancelled");
	}


	/**
	 * Closes the socket when the client is garbage collected; failures are ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			closeConnection();
		} catch(IOException e) {
		}
	}
	
	public String getResponseHeader(String name) {
		return responseHeaders.get(name);
	}
	
	public Map<String, String> getResponseHeaders() {
		return Collections.unmodifiableMap(responseHeaders);
	}
	
	/**
	 * Reads length compressed bytes, or all bytes to end of stream when length is -1, as unsigned
	 * values 0-255 in an int array. With a known length, a stream that ends early leaves the
	 * remaining slots 0.
	 */
	private int[] readGzip(int length) throws IOException {
		int[] gzipped;
		int r;
		
		if (length > -1) { // Content-Length specified
			gzipped = new int[length];
			int i = 0;
			while (i < length) {
				if ((r = in.read()) > -1) {
					gzipped[i++] = r;	
					bytes++;
				} else {
					break;
				}
			}
		} else { // Content-Length not specified
			DynamicUByteBuffer arr = new DynamicUByteBuffer();
			while ((r = in.read()) > -1) {
				arr.put((byte) r);
				bytes++;
			}
			gzipped = arr.getArr();
		}
		return gzipped;
	}
	
	/**
	 * Inflates the collected bytes into sbResponse one char per byte; a decompression error is
	 * caught and printed with the count decoded so far, leaving the partial text in place.
	 */
	private void gzipToResponse(StringBuilder sbResponse, int[] gzipped) throws IOException {
		GZIPInputStream g = new GZIPInputStream(new UByteArrayInputStream(gzipped));
		int r;
		int c = 0;
		try {
			while ((r = g.read()) > -1) {
				sbResponse.append((char) r);
				c++;
			}
		} catch(Exception e) {
			System.out.println(c);
			e.printStackTrace();
		}
	}
	
    /**
     * With length -1 reads until end of stream or until the text so far contains BREAK_READ;
     * otherwise reads at most length bytes. Each byte becomes one char for the later UTF-8
     * decoding.
     */
    private void readPlaintext(StringBuilder sbResponse, int length) throws IOException {
        int r;
        if (length == -1) {
        	while ((r = in.read()) > -1) {
        		sbResponse.append((char) r);
        		bytes++;
        		if (sbResponse.lastIndexOf(BREAK_READ) > -1) {
        			break;
        		}
        	}
        } else {
        	int c = 0;
            while (c < length) {
            	if ((r = in.read()) > -1) {
            		sbResponse.append((char) r);
            		bytes++;
            		c++;
            	} else {
            		break;
            	}
            }
        }
	}
	
	/**
	 * Copies one chunk of length bytes, stopping early if the stream ends.
	 */
	private void writeFileChunk(int length, BufferedOutputStream fos) throws IOException {
		int r;
		
		for (int c = 0; c < length; c++) {
			if ((r = in.read()) > -1) {
				fos.write(r);
				bytes++;
			} else {
				break;
			}
		}
	}
	
	/**
	 * b0 is the first byte of the size line, already read by the caller's loop. Digits are
	 * accumulated until CR or end of stream and the following LF is skipped, leaving the stream at
	 * the chunk data.
	 */
	private int readChunkSize(int b0) throws IOException {
		int chunk = 0;
		int b = b0;
		while (b != 13 && b != -1) {
			chunk = addChunkChar(chunk, (char) b);
			b = in.read();
		}
		in.skip(1);
		return chunk;
	}
	
	private void setActive() {
		synchronized(cancelLock) {
			active = true;
		}
	}
	
	/**
	 * Notifying here wakes a cancel waiting for this request to stop.
	 */
	private void setInactive() {
		synchronized(cancelLock) {
			active = false;
			cancelLock.notify();
		}
	}
	
	public void removeRequestProperty(String name) {
		this.requestProperties.remove(name);
	}
	
	public void setGzipEnabled(boolean gzipEnabled) {
		this.gzipEnabled = gzipEnabled;
	}
	
	public boolean isGzipEnabled() {
		return gzipEnabled;
	}
}

/*
 * Writes a file form field: a boundary line, a Content-Disposition header carrying the file name,
 * a Content-Type header and a blank line. It then copies the file to the connection one byte at a
 * time and ends with a line break. getContentLength adds up the same pieces.
 */
package belvoro.httpclient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import util.exception.CancelException;

/**
 * Represents a file multipart field
 */
@SuppressWarnings("javadoc")
public class MultipartFile extends Multipart {
	private Path file;
	private String mime;
	
	public MultipartFile(Belvoro urlConn, String fieldName, String mime, Path file) {
		super(urlConn, fieldName);
		this.file = file;
		this.mime = mime;
	}
	
	@Override
	public void apply() throws IOException, CancelException {
		BufferedInputStream fis = null;
		try {
			urlConn.writeString(PREFIX);
			urlConn.writeStringAndNewLine(boundary);
			urlConn.writeStringAndNewLine(CONTENT_DISP+fieldName+QUOTE+
										  "; filename="+QUOTE+file.getFileName()+QUOTE);
			urlConn.writeStringAndNewLine("Content-Type: "+mime);
			urlConn.writeNewline();

			// The file is opened only after the headers are written, and finally closes it whether
			// the copy succeeds or throws.
			fis = new BufferedInputStream(Files.newInputStream(file, StandardOpenOption.READ));
			int r;
			// BufferedInputStream.read gives 0 to 255 per byte and -1 at end of file, so the loop
			// stops exactly after the last byte.
			while ((r = fis.read()) > -1)
				urlConn.writeByte(r);
			urlConn.writeNewline();

		} catch (IOException e) {
			// The trace is printed and the same exception rethrown, so callers still see the
			// failure.
			e.printStackTrace();
			throw e;
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	@Override
	public long getContentLength() throws IOException {
		// 10 is five line endings at two each: three writeStringAndNewLine calls plus two
		// writeNewline calls. Files.size adds the file's byte count.
		return PREFIX.length()+boundary.length()+(CONTENT_DISP+fieldName+QUOTE+
												  "; filename="+QUOTE+file.getFileName()+QUOTE).length()
						     +("Content-Type: "+mime).length()+Files.size(file)+10;
	}
}

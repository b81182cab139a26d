/*
 * Writes a text form field as a boundary line, a Content-Disposition header, a blank line and the
 * value, and computes the matching length.
 */
package belvoro.httpclient;

import java.io.IOException;

/**
 * Represents a standard textual multipart field
 */
@SuppressWarnings("javadoc")
public class MultipartField extends Multipart {
	private String value;
	
	public MultipartField(Belvoro urlConn, String fieldName, String value) {
		super(urlConn, fieldName);
		// Rejecting null here lets apply and getContentLength use value without checks.
		if (value==null) throw new RuntimeException();
		this.value = value;
	}
	
	@Override
	
	public void apply() throws IOException {
		urlConn.writeString(PREFIX);
		urlConn.writeStringAndNewLine(boundary);
		urlConn.writeStringAndNewLine(CONTENT_DISP+fieldName+QUOTE);
		urlConn.writeNewline();
		urlConn.writeStringAndNewLine(value);
	}

	@Override
	public long getContentLength() {
		// 8 is four line endings at two each: three from writeStringAndNewLine and one from
		// writeNewline.
		return PREFIX.length()+boundary.length()+(CONTENT_DISP+fieldName+QUOTE).length()+value.length()+8;
	}
}

/*
 * Base for one part of a multipart form body. It holds the field name, the boundary and the
 * connection writer that subclasses use in apply to write the part, and in getContentLength to
 * predict that part's size.
 */
package belvoro.httpclient;

import java.io.IOException;

import util.exception.CancelException;

/**
 * Abstract class for multipart form fields
 */
@SuppressWarnings("javadoc")
public abstract class Multipart {
	protected String fieldName;
	//content disposition string
	public static final String CONTENT_DISP = "Content-Disposition: form-data; name=\"";
	public static final char QUOTE = '\"';
	public static final String PREFIX = "--";
	
	protected String boundary;
	protected Belvoro urlConn;
	
	public Multipart(Belvoro urlConn, String fieldName) {
		this.urlConn = urlConn;
		this.fieldName = fieldName;
	}
	
	public abstract long getContentLength() throws IOException;
	
	/**
	 * Must be set before apply or getContentLength, since MultipartField and MultipartFile read
	 * boundary in both.
	 */
	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}
	
	public abstract void apply() throws IOException, CancelException;
}

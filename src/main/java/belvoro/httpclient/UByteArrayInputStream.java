package belvoro.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * same as ByteArrayInputStream, but the arr is not a <code>byte[]</code>, but an <code>int[]</code> instead
 */
@SuppressWarnings("javadoc")
public class UByteArrayInputStream extends InputStream {
	private int[] arr;
	private int pos;
	
	public UByteArrayInputStream(int[] arr) {
		this.arr = arr;
	}
	
	@Override
	public int read() throws IOException {
		// Stored values are returned unchanged; -1 is returned once the end is reached.
		return pos==arr.length?-1:arr[pos++];
	}
}

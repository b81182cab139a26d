/*
 * Fixed-size byte store that is filled through put and then read back as an InputStream. Both use
 * one cursor, so reset must rewind it between filling and reading.
 */
package belvoro.httpclient;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("javadoc")
public class ByteBuffer extends InputStream {
	private byte[] arr;
	private int counter = 0;
	
	public ByteBuffer(int cap) {
		arr = new byte[cap];
	}
	
	public void put(int b) {
		arr[counter++] = (byte) b;
	}
	
	public void put(byte b) {
		arr[counter++] = b;
	}
	
	@Override
	public void reset() {
		counter = 0;
	}
	
	/**
	 * Reaching capacity also rewinds the cursor to 0, so a call right after one that returned true
	 * returns false.
	 */
	public boolean atLimit() {
		if (counter == arr.length) {
			counter = 0;
			return true;
		}
		return false;
	}
	
	public int getSize() {
		return counter;
	}
	
	@Override
	public int read() throws IOException {
		return atLimit() ? -1 : arr[counter++];
	}
}

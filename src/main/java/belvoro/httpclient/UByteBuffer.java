/*
 * Int-array counterpart of ByteBuffer. Values are put in and read back as an InputStream through
 * one shared cursor, so reset is needed between filling and reading.
 */
package belvoro.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * same as ByteBuffer, but stores the values in an int array
 */
@SuppressWarnings("javadoc")
public class UByteBuffer extends InputStream {
	private int[] arr;
	private int counter = 0;
	
	public UByteBuffer(int cap) {
		arr = new int[cap];
	}
	
	public void put(int b) {
		arr[counter++] = b;
	}
	
	public void put(byte b) {
		arr[counter++] = b;
	}
	
	@Override
	public void reset() {
		counter = 0;
	}
	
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
		// -1 comes only when the cursor reaches capacity, not after the last value put, so slots
		// that were never filled read as 0.
		return atLimit() ? -1 : arr[counter++];
	}
}

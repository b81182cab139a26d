package belvoro.httpclient;

import java.util.Arrays;

/**
 * growable buffer that stores unsigned byte values as ints
 */
public class DynamicUByteBuffer {
	private int[] arr;
	private int counter = 0;
	
	public DynamicUByteBuffer() {
		this(128);
	}
	
	public DynamicUByteBuffer(int cap) {
		arr = new int[cap];
	}
	
	/**
	 * Replaces the array with a copy of double the capacity when it is full
	 */
	private void ensureCap() {
		if (counter == arr.length) {
			int[] cp = new int[counter*2];
			System.arraycopy(arr, 0, cp, 0, counter);
			arr=cp;
		}
	}
	
	/**
	 * Replaces the array with a copy of twice (counter + arrLen) in size when it is too small
	 * @param arrLen  amount by which array needs to be extended
	 */
	private void ensureCap(int arrLen) {
		// Grows even when the data exactly fills the array, e.g. counter 120 plus 10 values in a
		// 128 array gives capacity 260.
		if (counter+arrLen >= arr.length) {
			int[] cp = new int[(counter+arrLen)*2];
			System.arraycopy(arr, 0, cp, 0, counter);
			arr=cp;
		}
	}
	
	public void put(int[] data) {
		int len = data.length;
		ensureCap(len);
		System.arraycopy(data, 0, arr, counter, len);
		counter+=len;
	}
	
	public void put(int b) {
		ensureCap();
		// Stores the int unchanged, unlike put(byte), which masks.
		arr[counter++] = b;
	}
	
	public void put(byte b) {
		ensureCap();
		// Masking keeps 0 to 255, e.g. (byte)0xFF becomes 255 rather than -1.
		arr[counter++] = b & 0x00ff;
	}
	
	/**
	 * Returns a trimmed copy, so later puts do not show in it.
	 */
	public int[] getArr() {
		int[] cp = new int[counter];
		System.arraycopy(arr, 0, cp, 0, counter);
		return cp;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(arr)+" "+arr.length+" "+Arrays.toString(getArr())+" "+counter;
	}
	
	public int getSize() {
		return counter;
	}
}

package belvoro.httpclient;

/**
 *
 * check if the delimiter CRLFCRLF has been reached
 */
@SuppressWarnings("javadoc")
public class RequestDelimiter {
	private static final char LF = (char) 0x0A; //newline
	private static final char CR = (char) 0x0D; //carriage return
	private char c1, c2, c3, c4;

	/**
	 * check if delimiter CRLFCRLF is reached
	 * @param i  byte value
	 * @return  true if reached, otherwise false
	 */
	public boolean isDelimiterReached(int i) {
		// State carries across calls, so one instance follows one stream; true comes on the final
		// LF.
		c1 = c2;
		c2 = c3;
		c3 = c4;
		c4 = (char) i;
		if (c1 == CR && c2 == LF && c3 == CR && c4 == LF)
			return true;
		return false;
	}
}

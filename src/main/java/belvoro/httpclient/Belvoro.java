package belvoro.httpclient;

import java.io.IOException;

import util.exception.CancelException;

/**
 * abstract class giving access to the protected write methods of a connection<br>
 * used by classes that write parts of a request body, such as uploaded files
 */
@SuppressWarnings("javadoc")
public abstract class Belvoro {
	protected abstract void writeString(String s) throws IOException;
	protected abstract void writeStringAndNewLine(String s) throws IOException;
	protected abstract void writeNewline() throws IOException;
	/**
	 * Only this method declares CancelException; MultipartFile passes it each file byte as a value
	 * from 0 to 255.
	 */
	protected abstract void writeByte(int byteValue) throws IOException, CancelException;
}

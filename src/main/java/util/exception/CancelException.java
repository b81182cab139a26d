package util.exception;

/**
 * thrown when a transfer is stopped by a call of cancel()
 */
@SuppressWarnings({"javadoc", "serial"})
public class CancelException extends Exception {
	// Checked, so every caller of a cancellable transfer must catch or declare it.
	public CancelException() {
	}
}

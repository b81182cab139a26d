package util;

/**
 * string helpers
 */
@SuppressWarnings("javadoc")
public class StringUtil {
	/**
	 * replaces every occurrence of <code>target</code> in <code>s</code>, taken literally (not as a regex)
	 */
	public static String replaceAll(String s, String target, String replacement) {
		// String.replace matches literally, so characters such as '.' or '$' need no escaping.
		return s.replace(target, replacement);
	}
}

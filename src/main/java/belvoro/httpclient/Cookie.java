package belvoro.httpclient;

/**
 * a cookie from a Set-Cookie header or a Cookie request property<br>
 * cookies are equal by name, so that a cookie set again replaces the old one
 */
@SuppressWarnings("javadoc")
public class Cookie {
	private String name;
	private String value;
	
	/**
	 * @param cookie  value such as <code>sid=abc; Path=/; HttpOnly</code>; the attributes after the first ';' are dropped
	 */
	public Cookie(String cookie) {
		// Only the part before the first ';' counts, and it is split at the first '=' only, so a
		// value may itself contain '='.
		String[] pair = cookie.split(";", 2)[0].split("=", 2);
		name = pair[0].trim();
		// Text without '=' becomes the name, with an empty value.
		value = pair.length > 1 ? pair[1].trim() : "";
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Cookie && ((Cookie) o).name.equals(name);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	/**
	 * @return  <code>name=value</code>, as sent in the Cookie header
	 */
	@Override
	public String toString() {
		return name + "=" + value;
	}
}

package belvoro.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * a parameter of an urlencoded POST request
 */
@SuppressWarnings("javadoc")
public class PostParameter {
	private String name;
	private String value;
	
	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * @return  <code>name=value</code>, both URL-encoded in UTF-8
	 */
	@Override
	public String toString() {
		try {
			// URLEncoder turns a space into '+' and '&' into %26, so "Ann Lee" is sent as
			// "Ann+Lee".
			return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e); // every JVM supports UTF-8
		}
	}
}

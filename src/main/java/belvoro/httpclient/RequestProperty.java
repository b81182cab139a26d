/*
 * holds one request header as a name and a value; the constructor stores both as given and the
 * getters return them unchanged.
 */
package belvoro.httpclient;

/**
 * a request header: name and value
 */
@SuppressWarnings("javadoc")
public class RequestProperty {
	private String name;
	private String value;
	
	public RequestProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}

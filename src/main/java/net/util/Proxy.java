package net.util;

/**
 * host and port of the proxy that requests are sent through
 */
@SuppressWarnings("javadoc")
public class Proxy {
	private String host;
	private int port;
	
	public Proxy(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * @return  a proxy with port -1: requests connect directly to the host
	 */
	public static Proxy noProxy() {
		// The host is null here, so port -1 is what marks a direct connection.
		return new Proxy(null, -1);
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
}

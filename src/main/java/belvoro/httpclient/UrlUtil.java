package belvoro.httpclient;

/**
 * Some methods to convert incomplete links (shortform links)<br>
 * into complete links aka absolute links to which request is sent<br><br>
 * checks if the incomple link is relative and then constructs the complete url from these informations
 */
@SuppressWarnings("javadoc")
public class UrlUtil {
	/**
	 * try to convert a incomplete link into a link to which the request can be made
	 * @param link  incomplete link
	 * @param url  url which triggered the request, which the incomplete link appeared in
	 * @return  absolute form of <code>link</code>; links starting with "http" are returned unchanged
	 */
	public static String getAbsolutePath(String link, String url) {
		// Tested before the '.' case, since ".." also starts with '.'; an empty link throws at
		// charAt(0).
		if (link.startsWith("..")) {  // ..
			link = getDirDotDot(url, link);
		} else if (link.charAt(0)=='.')  // .
			link = getDirDot(url, link);
		else if (link.charAt(0)=='/') { // path relative to the host
			int hostIndex = getHostIndex(url);
			if (hostIndex > -1)
				link = url.substring(0, hostIndex) + link;
			else
				link = url + link;
		} else if (!link.startsWith("http")) { //link contains no //xxx/xxx ; only domain name etc
			int hostIndex = getHostIndex(url);
			if (hostIndex > -1)
				link = url.substring(0, hostIndex) + '/' + link;
			else
				link = url + '/' + link;
		}
		return link;
	}
	
	/**
	 * returns length of protocol and domain name part
	 * @param url  url from which we get the index of the first / after www.something.xyz/
	 * @return  index of the first slash
	 */
	public static int getHostIndex(String url) {
		return url.indexOf('/', 8);
	}
	
	/**
	 * handles case '..' in incomplete link
	 */
	public static String getDirDotDot(String url, String link) {
		int lastSlash = url.lastIndexOf('/');
		int prevSlash = url.lastIndexOf('/', lastSlash-1);
		//the key observation is that url HERE has the follwoing composition
		//https://xxxxyyyyyyy/ssss/ssss/ssss/ssss
		//where xxxx and yyyy have the length of a domain name (like ..../www.google.com/..../)
		//while the ssss parts are directory parts
		//always the last-directory component of the url gets DELETED upon a .. directory access
		if (prevSlash==url.indexOf('/')+1) // a case like .. in https://www.google.com/ ; in that case www.google.com considered as the top level directory
			return url.substring(0, lastSlash) + link.substring(2);
		else  //otherwise the last directory component of the url is dropped
			return url.substring(0, prevSlash) + link.substring(2);
	}
	
	/**
	 * handles case '.' in incomplete link
	 */
	public static String getDirDot(String url, String link) {
		int lastSlash = url.lastIndexOf('/');
		return url.substring(0, lastSlash) + link.substring(1);
	}
	
}

/*
 * A concrete list of SerializableHttpCookie that Gson can write and read as one class.
 * getInstanceFrom wraps each HttpCookie in the order it was given.
 */
package jp.tornelia.util;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

public class SerializableHttpCookieList extends ArrayList<SerializableHttpCookie> {
	private static final long serialVersionUID = -108616111431972541L;
	public static SerializableHttpCookieList getInstanceFrom(List<HttpCookie> ori) {
		SerializableHttpCookieList cookieList = new SerializableHttpCookieList();
		for(HttpCookie h : ori) {
			cookieList.add(new SerializableHttpCookie(h));
		}
		return cookieList;
	}
}

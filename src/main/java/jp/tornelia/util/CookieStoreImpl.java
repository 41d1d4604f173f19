package jp.tornelia.util;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In-memory CookieStore: cookies are kept per URI key. Expired cookies are dropped when met.
 */
public class CookieStoreImpl implements CookieStore {
	private final Map<URI, List<HttpCookie>> mMap = new HashMap<URI, List<HttpCookie>>();

	/**
	 * An equal cookie (same name, domain and path) is replaced; an expired one only removes it.
	 */
	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		if (cookie == null) {
			throw new NullPointerException("cookie == null");
		}
		List<HttpCookie> cookies = mMap.get(uri);
		if (cookies == null) {
			cookies = new ArrayList<HttpCookie>();
			mMap.put(uri, cookies);
		}
		cookies.remove(cookie);
		if (!cookie.hasExpired()) {
			cookies.add(cookie);
		}
	}

	/**
	 * Cookies stored under uri or under http://host of uri, and every cookie whose domain matches
	 * the host of uri.
	 */
	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		if (uri == null) {
			throw new NullPointerException("uri == null");
		}
		URI hostUri = cookiesUri(uri);
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (Map.Entry<URI, List<HttpCookie>> e : mMap.entrySet()) {
			boolean sameKey = uri.equals(e.getKey()) || hostUri.equals(e.getKey());
			for (Iterator<HttpCookie> i = e.getValue().iterator(); i.hasNext(); ) {
				HttpCookie cookie = i.next();
				if (!sameKey && (uri.getHost() == null || !HttpCookie.domainMatches(cookie.getDomain(), uri.getHost()))) {
					continue;
				}
				if (cookie.hasExpired()) {
					i.remove();
				} else if (!result.contains(cookie)) {
					result.add(cookie);
				}
			}
		}
		return result;
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (List<HttpCookie> cookies : mMap.values()) {
			for (Iterator<HttpCookie> i = cookies.iterator(); i.hasNext(); ) {
				HttpCookie cookie = i.next();
				if (cookie.hasExpired()) {
					i.remove();
				} else if (!result.contains(cookie)) {
					result.add(cookie);
				}
			}
		}
		return result;
	}

	@Override
	public synchronized List<URI> getURIs() {
		List<URI> result = new ArrayList<URI>(mMap.keySet());
		result.remove(null);
		return result;
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		if (cookie == null) {
			throw new NullPointerException("cookie == null");
		}
		List<HttpCookie> cookies = mMap.get(uri);
		boolean removed = cookies != null && cookies.remove(cookie);
		if (!removed && uri != null) {
			cookies = mMap.get(cookiesUri(uri));
			removed = cookies != null && cookies.remove(cookie);
		}
		return removed;
	}

	@Override
	public synchronized boolean removeAll() {
		boolean result = !mMap.isEmpty();
		mMap.clear();
		return result;
	}

	/**
	 * http://host of uri, the key FsCookieStore stores under; uri itself if that cannot be built.
	 */
	private static URI cookiesUri(URI uri) {
		try {
			return new URI("http", uri.getHost(), null, null);
		} catch (URISyntaxException e) {
			return uri;
		}
	}
}

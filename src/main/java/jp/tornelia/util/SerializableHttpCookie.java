package jp.tornelia.util;

import android.os.Build;

import java.io.Serializable;
import java.net.HttpCookie;

/**
 * HttpCookie as plain fields, so Gson can store it. The creation time is kept as well, since
 * HttpCookie loses its own on a restart and the max-age counts from it.
 */
public class SerializableHttpCookie implements Serializable {
	private static final long serialVersionUID = 6374381323722046732L;

	private String name;
	private String value;
	private String comment;
	private String commentURL;
	private boolean discard;
	private String domain;
	private long maxAge = -1;
	private String path;
	private String portlist;
	private boolean secure;
	private boolean httpOnly;
	private int version;
	/** ms since the epoch when the cookie was received (or last restored) */
	private long whenCreated;

	public SerializableHttpCookie() {
	}

	public SerializableHttpCookie(HttpCookie cookie) {
		name = cookie.getName();
		value = cookie.getValue();
		comment = cookie.getComment();
		commentURL = cookie.getCommentURL();
		discard = cookie.getDiscard();
		domain = cookie.getDomain();
		maxAge = cookie.getMaxAge();
		path = cookie.getPath();
		portlist = cookie.getPortlist();
		secure = cookie.getSecure();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			httpOnly = cookie.isHttpOnly();
		}
		version = cookie.getVersion();
		whenCreated = System.currentTimeMillis();
	}

	/**
	 * A max-age of -1 (session cookie) never expires here.
	 */
	public boolean hasExpired() {
		if (maxAge == 0) {
			return true;
		}
		return maxAge > 0 && remainingMaxAge() <= 0;
	}

	private long remainingMaxAge() {
		return maxAge - (System.currentTimeMillis() - whenCreated) / 1000;
	}

	/**
	 * Max-age is reduced by the time passed since the cookie was received.
	 */
	public HttpCookie toHttpCookie() {
		HttpCookie cookie = new HttpCookie(name, value);
		cookie.setComment(comment);
		cookie.setCommentURL(commentURL);
		cookie.setDiscard(discard);
		cookie.setDomain(domain);
		cookie.setMaxAge(maxAge > 0 ? Math.max(remainingMaxAge(), 0) : maxAge);
		cookie.setPath(path);
		cookie.setPortlist(portlist);
		cookie.setSecure(secure);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			cookie.setHttpOnly(httpOnly);
		}
		cookie.setVersion(version);
		return cookie;
	}
}

/*
 * Copies cookies between the WebView cookie jar and the app's default java.net cookie store, in
 * either direction, and clears an auto-login flag in preferences. Both sync methods need the
 * default CookieHandler to be a java.net.CookieManager, or the cast fails. The class keeps no
 * state; each call works directly on the shared cookie stores.
 */
package jp.tornelia.actionbar_provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieSyncManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import jp.tornelia.Constants;

public class TorneliaCookieHelper {

	public void syncWebCookieToApp(String url) {

		CookieManager cookieMan = (CookieManager)CookieHandler.getDefault();
		CookieStore cookieStore = cookieMan.getCookieStore();
		// Read once before the loop, so the name matches below only see cookies stored before this
		// call.
		List<HttpCookie> cookies = cookieStore.getCookies();

		// A URL is synced only if it contains the base URL somewhere; any other URL does nothing.
		if (url.indexOf(Constants.URL_BASE) != -1) {
			String webCookie = android.webkit.CookieManager.getInstance().getCookie(url);
			if (webCookie != null) {
				// For "a=1; b=; c", a=1 is stored, while b= and c are skipped below.
				String cookie_part[] = webCookie.split(";");
				for (String part: cookie_part) {
					// Only the first "=" splits, so "t=a=b" gives value "a=b"; a part with no value
					// is skipped.
					String kv[] = part.trim().split("=", 2);
					if (kv.length == 1 || kv[1].isEmpty()) {
						continue;
					}

					HttpCookie newCookie = new HttpCookie(kv[0], kv[1]);
					newCookie.setDomain(Constants.DOMAIN);
					newCookie.setPath("/");
					newCookie.setVersion(0);

					// keep the attributes of an already stored cookie with the same name
					for (HttpCookie cookie: cookies) {
						// If several stored cookies share the name, the last match sets the
						// attributes.
						if (kv[0].equals(cookie.getName())) {
							newCookie.setDomain(cookie.getDomain());
							newCookie.setPath(cookie.getPath());
							newCookie.setVersion(cookie.getVersion());
							newCookie.setMaxAge(cookie.getMaxAge());
						}
					}

					cookieStore.add(URI.create(Constants.URL_BASE), newCookie);

				}

			}
		}

	}

	public void syncAppCookieToWeb(Context context) {

		// session cookie
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		android.webkit.CookieManager.getInstance().removeExpiredCookie();

		java.net.CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
		List<HttpCookie> cookies = cookieStore.getCookies();

		// setCookie takes one cookie a call; the rest of its text is read as that cookie's attributes.
		for (HttpCookie cookie: cookies){
			// Only name and value are sent, so each becomes a session cookie for the base URL,
			// without the stored domain, path or expiry.
			android.webkit.CookieManager.getInstance().setCookie(Constants.URL_BASE, cookie.getName() + "=" + cookie.getValue() + ";");
		}

		CookieSyncManager.getInstance().sync();

	}

	public void saveCookieToPref (Context context, List<HttpCookie> cookie) {
		SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// commit writes synchronously and returns whether it succeeded.
		editor.putBoolean("auto_login_flg", false);
		editor.commit();
	}
}

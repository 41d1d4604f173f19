package jp.tornelia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tornelia.api.VolleyHelper;

/**
 * Builds a web screen from the common_webview layout, copies the app's cookies into the WebView,
 * and decides which URLs may open and which may run JavaScript.
 */
public class WebViewManager {

	@SuppressWarnings("unused")
	private static final String TAG = "WebViewManager";
	public static final List<String> ALLOWED_PROTOCOL_LIST = Arrays.asList("http", "https", "tornelia");
	public static final List<String> ALLOWED_HOST_LIST = Arrays.asList(Constants.DOMAIN, "twitter.com", "google.com", "google.co.jp", "facebook.com");
	public static final List<String> ALLOWED_JAVASCRIPT_ENABLED_HOST_LIST = Arrays.asList(Constants.DOMAIN);

	private Context 		mContext;
	private TorneliaWebViewClient	mWebViewClient;
	private View			mProgressBarContainer;

	/**
	 * Registers itself with the client so the client can call back into showProgressBar and
	 * hideProgressBar.
	 */
	public WebViewManager(Context context, TorneliaWebViewClient webViewClient) {
		mContext 	= context;
		mWebViewClient 	= webViewClient;
		mWebViewClient
			.setWebViewManager(this);
	}

	/**
	 * Only valid after getView has found the progress bar container.
	 */
	public void showProgressBar() {
		mProgressBarContainer.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		mProgressBarContainer.setVisibility(View.GONE);
	}

	public View getView(String initial_url) {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View webViewBase = inflater.inflate(R.layout.common_webview, null);

		mProgressBarContainer = webViewBase.findViewById(R.id.progressBarContainer);

		WebView webView = (WebView)webViewBase.findViewById(getWebViewResId());
		webView.setWebViewClient(mWebViewClient);

		// JavaScript is switched on or off for the initial URL before it loads.
		WebViewManager.setWebViewByUrl(webView, initial_url);

		// user agent
		webView.getSettings().setUserAgentString(VolleyHelper.getUaString());

		// session cookie
		CookieSyncManager.createInstance(mContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		// Requires the default CookieHandler to be a java.net.CookieManager.
		java.net.CookieStore cookieStore = ((java.net.CookieManager)CookieHandler.getDefault()).getCookieStore();
		List<HttpCookie> cookies = cookieStore.getCookies();

		// setCookie takes one cookie a call; the rest of its text is read as that cookie's attributes.
		for (HttpCookie cookie: cookies){
			CookieManager.getInstance().setCookie(Constants.URL_BASE, cookie.getName() + "=" + cookie.getValue() + ";");
		}

		CookieSyncManager.getInstance().sync();

		// load initial URL
		webView.loadUrl(initial_url, getExtraHeaders());
		webView.requestFocus();

		return webViewBase;
	}

	/**
	 * A new map on each call, so a caller can add to it without affecting others.
	 */
	public static Map<String, String> getExtraHeaders() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-CLIENT-IDENTIFIER", "android-app");
		return extraHeaders;
	}

	/**
	 * A URL passes only with protocol http, https or tornelia and a host that is listed or ends in
	 * "." plus a listed host: the site's own host (Constants.DOMAIN) or one of the outside hosts.
	 */
	public static Boolean isAllowedUrl(String urlString) {
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			return false;
		}

		String protocol = url.getProtocol();
		if (!ALLOWED_PROTOCOL_LIST.contains(protocol)) {
			return false;
		}

		String host = url.getHost();
		Boolean validHost = false;
		for (String allowedHost: ALLOWED_HOST_LIST) {
			// exact host or a subdomain of it
			if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
				validHost = true;
				break;
			}
		}
		if (!validHost) {
			return false;
		}

		return true;
	}

	/**
	 * A malformed URL leaves the JavaScript setting unchanged. The loop has no break, so the last
	 * list entry decides. With one entry, JavaScript is on only for the site's host and its subdomains.
	 */
	public static void setWebViewByUrl(WebView view, String urlString) {
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			return;
		}

		Boolean allowed = false;
		String host = url.getHost();
		for (String allowedHost: ALLOWED_JAVASCRIPT_ENABLED_HOST_LIST) {
			if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
				allowed = true;
			} else {
				allowed = false;
			}
		}

		if (allowed) {
			view.getSettings().setJavaScriptEnabled(true);
		} else {
			view.getSettings().setJavaScriptEnabled(false);
		}
	}

	// Returns WebView's ID because WebView is contained in
	// Common_WebView layout.
	public static int getWebViewResId() {
		return R.id.webView;
	}
}

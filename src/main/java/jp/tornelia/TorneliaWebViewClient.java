/*
 * WebViewClient that limits navigation to URLs WebViewManager allows and shows or hides
 * WebViewManager's progress bar around page loads. It forwards load events to an optional
 * listener. After each finished page it copies the WebView's cookies for the service into the
 * app's java.net cookie store, so API requests share the web session. The manager and the listener
 * are set after construction and are optional; each use checks them for null.
 */
package jp.tornelia;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class TorneliaWebViewClient extends WebViewClient {

	//webviewlistener
	public interface TorneliaWebviewListener {
		public static final int ERROR_UNKNOWN = 0;
		public Boolean shouldOverrideUrlLoading(String url);
		public void onWebviewLoadComplete();
		public void onWebviewLoadError(int errorCode);
	}

	Context mContext;
	WebViewManager mWebViewManager;
	TorneliaWebviewListener	mTorneliaWebviewListener;

	public TorneliaWebViewClient(Context context) {
		mContext = context;
	}
	public void setWebViewManager(WebViewManager webViewManager) {
		mWebViewManager = webViewManager;
	}

	public void setWebviewListener(TorneliaWebviewListener listener) {
		mTorneliaWebviewListener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A disallowed URL is reported as ERROR_UNKNOWN and swallowed by returning true, so the
		// WebView never loads it.
		if (WebViewManager.isAllowedUrl(url) == false) {
			if (mTorneliaWebviewListener != null) {
				mTorneliaWebviewListener.onWebviewLoadError(TorneliaWebviewListener.ERROR_UNKNOWN);
			}
			return true;
		}

		WebViewManager.setWebViewByUrl(view, url);
		if (mTorneliaWebviewListener != null) {
			Boolean result = mTorneliaWebviewListener.shouldOverrideUrlLoading(url);
			// The listener can take over a URL by returning true. Otherwise the view loads the URL
			// itself with WebViewManager's extra headers, and true is still returned so the
			// WebView does not load it a second time by default.
			if (result == true) return true;
		}

		//本文読み込み
		view.loadUrl(url, WebViewManager.getExtraHeaders());
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		//progress表示
		if (mWebViewManager != null) {
			mWebViewManager.showProgressBar();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		//progress非表示
		if (mWebViewManager != null) {
			mWebViewManager.hideProgressBar();
		}
		if (mTorneliaWebviewListener != null) {
			mTorneliaWebviewListener.onWebviewLoadComplete();
		}

		//Cookieをアプリ側に同期
		syncCookieToApp(view, url);
	}

	/**
	 * Clears only the WebView's cookies; the copies in the app-side java.net store stay.
	 */
	public static void deleteAllWebCookie() {
		CookieManager.getInstance().removeAllCookie();
	}
	/**
	 * WebViewで発行されたCookieをアプリ側と同期
	 * @param url
	 */
	public void syncCookieToApp(WebView view, String url) {
		// Relies on TorneliaApplication.onCreate having installed a java.net.CookieManager as the
		// default handler.
		java.net.CookieManager manager = (java.net.CookieManager) CookieHandler.getDefault();
		CookieStore store = manager.getCookieStore();
		List<HttpCookie> listCookies = store.getCookies();

		//サイトのパスのみアプリ側に同期
		if (url.indexOf(Constants.URL_BASE) != -1) {
			//WebViewのCookieを取得
			CookieManager webviewCookieManager = CookieManager.getInstance();
			// getCookie returns the cookies as name=value pairs joined by "; ", or null when the
			// WebView holds none for this URL.
			String webSetCrokies = webviewCookieManager.getCookie(url);

			if (webSetCrokies != null) {
				String[] setCookies = webSetCrokies.split(";");
				//アプリ側のCookieがあれば更新、なければ追加
				for (String setCookie : setCookies) {
					// Only the first '=' splits, so "a=b=c" stores the value "b=c"; a part with no
					// value ("name=" or "secure") is skipped.
					String[] splitedCookie = setCookie.trim().split("=", 2);
					if (splitedCookie.length == 1 || splitedCookie[1].isEmpty()) {	//値がない場合飛ばす（ex:secure）
						continue;
					}

					HttpCookie setCookieObj = new HttpCookie(splitedCookie[0], splitedCookie[1]);
					// Defaults for a cookie the app store does not have yet: the service host,
					// root path and version 0.
					setCookieObj.setDomain(Constants.DOMAIN);
					setCookieObj.setPath("/");
					setCookieObj.setVersion(0);

					// When the app store already has a cookie of that name, its domain, path,
					// version and max-age are kept and only the value comes from the WebView; with
					// several matches, the last one in the list wins.
					for (HttpCookie listCookie : listCookies) {
						//Cookie名が一致する場合上書き
						if (splitedCookie[0].equals(listCookie.getName())) {
							setCookieObj.setDomain(listCookie.getDomain());
							setCookieObj.setPath(listCookie.getPath());
							setCookieObj.setVersion(listCookie.getVersion());
							setCookieObj.setMaxAge(listCookie.getMaxAge());
						}
					}
					store.add(URI.create(Constants.URL_BASE), setCookieObj);
				}
			}
		}
	}
}

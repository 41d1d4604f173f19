/*
 * Application subclass whose onCreate sets up process-wide state: the image cache, one shared
 * Volley request queue, and a cookie manager. The cookie manager is backed by a store restored
 * from SharedPreferences and installed as the default CookieHandler. Static fields then hold the
 * logged-in person and the notice count, and their setters notify a single registered listener.
 * getRequestQueue returns null until onCreate has run.
 */
package jp.tornelia;

import android.app.Application;

import com.android.volley.RequestQueue;

import java.net.CookieHandler;
import java.net.CookieManager;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.module.def.LoginHelper;
import jp.tornelia.util.FsCookieStore;
import jp.tornelia.util.FsImageCache;

/**
 * アプリ起動時に1度呼ばれる
 * リクエストキューの初期化などを行う
 */
public class TorneliaApplication extends Application {

	private static RequestQueue mRequestQueue;						//アプリ全体でリクエストキューを共有
	private static CookieManager mCookieManager;

	private static int mNoticeCnt;								//通知数
	private final String TAG = "TorneliaApplication";

	//アプリ全体の状態監視
	public interface TorneliaOnApplicationStatusChangeListener {
		public void onLoginStatusChange();
		public void onNoticeCntChange();
	}
	/**
	 * Only one listener is held; setting another replaces it, and setting null stops
	 * notifications.
	 */
	private static TorneliaOnApplicationStatusChangeListener mApplicationStatuslistener;

	public static void setOnApplicationStatusChangeListener(TorneliaOnApplicationStatusChangeListener listener) {
		mApplicationStatuslistener = listener;
	}

	public TorneliaApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		FsImageCache.init(getApplicationContext());							//画像キャッシュの初期化
		mRequestQueue = VolleyHelper.getNewRequestQueue(getApplicationContext(), null);		//リクエストキューの初期化

		//SharedPreferencesから復元したCookieストアを既定のCookieHandlerに設定
		FsCookieStore store = FsCookieStore.createInstanceFromSharedPreferences(this);
		// A null policy makes java.net.CookieManager fall back to its default policy, which
		// accepts cookies only from the original server.
		mCookieManager = new CookieManager(store, null);
		// TorneliaWebViewClient.syncCookieToApp casts the default handler back to
		// java.net.CookieManager, so it must stay one.
		CookieHandler.setDefault(mCookieManager);
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	private static ApiDataStructure.Person mMyPersonInfo;

	public static void setMyPersonInfo(ApiDataStructure.Person info) {
		mMyPersonInfo = info;

		//ログイン状態変化リスナー
		if(mApplicationStatuslistener!=null) {
			mApplicationStatuslistener.onLoginStatusChange();
		}
	}

	public static ApiDataStructure.Person getMyPersonInfo() {
		return mMyPersonInfo;
	}

	public static void deletePersonInfo() {
		mMyPersonInfo = null;

		//ログイン状態変化リスナー
		if(mApplicationStatuslistener!=null) {
			mApplicationStatuslistener.onLoginStatusChange();
		}
	}

	public static LoginHelper getLoginHelper() {
		return LoginHelper.getInstance();
	}

	/**
	 * Logged in only when a person is stored and its id is positive; a stored person with id 0 or
	 * below counts as logged out.
	 */
	public static Boolean isLogin() {
		ApiDataStructure.Person info = getMyPersonInfo();
		if(info != null && info.id > 0) {
			return true;
		}
		return false;
	}

	public static int getNoticeCnt() {
		return mNoticeCnt;
	}

	/**
	 * The listener is notified on every call, even when cnt equals the previous count.
	 */
	public static void setNoticeCnt(int cnt) {
		mNoticeCnt = cnt;

		//通知数が変化リスナー
		if(mApplicationStatuslistener!=null) {
			mApplicationStatuslistener.onNoticeCntChange();
		}
	}
}

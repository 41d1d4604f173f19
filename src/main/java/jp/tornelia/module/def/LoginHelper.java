package jp.tornelia.module.def;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaGcm;
import jp.tornelia.TorneliaWebViewClient;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.models.Bookmark;

/**
 * ログイン・ログアウト処理
 * ログインに成功すると自分のPersonを取得して TorneliaApplication に設定し、
 * 成功リスナーがあればそれを、無ければ activity.onAfterLogin() を呼ぶ。
 */
public class LoginHelper {

	private static LoginHelper sInstance;

	/** 自動ログイン（やログイン）のリクエストが実行中 */
	private boolean mLoginRunning = false;

	public static LoginHelper getInstance() {
		if (sInstance == null) {
			sInstance = new LoginHelper();
		}
		return sInstance;
	}

	/**
	 * メールアドレスとパスワードでログイン。成功時は自動ログイン用に設定へ保存する。
	 */
	public void doLoginByInputEmailAndPassword(final String email, final String password, final BaseActivity a,
			final Response.Listener<ApiResult> l, final Response.ErrorListener e) {
		mLoginRunning = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.POST, ApiDataStructure.URL_ACC_NORMAL, params,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
						a.getSharedPreferences(Constants.Pref.SETTING, Context.MODE_PRIVATE).edit()
								.putBoolean(Constants.Pref.KEY_AUTO_LOGIN_FLG, true)
								.putString(Constants.Pref.KEY_EMAIL, email)
								.putString(Constants.Pref.KEY_PASSWORD, password)
								.putString(Constants.Pref.KEY_LAST_LOGIN_TYPE, "normal")
								.commit();
						getMyPerson(a, l, e);
					}
				}, error(e), null, a));
	}

	/**
	 * アプリのCookieストアにあるセッションでログイン
	 * @param flg true（自動ログイン）なら、失敗時にメールアドレスとパスワードが保存されていれば、古いセッションCookieを捨ててそれでログインし直す
	 */
	public void doCookieLogin(final BaseActivity a, final Response.Listener<ApiResult> l, final Response.ErrorListener e, final boolean flg) {
		mLoginRunning = true;
		TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.GET, ApiDataStructure.URL_ACC_REMEMBER, null,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
						getMyPerson(a, l, e);
					}
				}, !flg ? error(e) : new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mLoginRunning = false;
						if (!hasSavedLogin(a)) {	// 会員のいないセッション（パスワード解除など）のCookieは残す
							error(e).onErrorResponse(error);
							return;
						}
						CookieStore store = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
						for (HttpCookie cookie : store.get(URI.create(ApiDataStructure.URL_BASE))) {
							if (Constants.APIKEY_NAME.equals(cookie.getName())) {
								cookie.setMaxAge(0);	// 期限切れとして追加するとストアから消える
								store.add(URI.create(ApiDataStructure.URL_BASE), cookie);
							}
						}
						checkAndDoAutoLogin(a, l, e);
					}
				}, null, a));
	}

	/**
	 * 未ログイン時に各画面のonStartから呼ばれる。実行中なら何もしない。
	 * セッションCookieがあればCookieログイン、無ければ保存したメールアドレスとパスワードでログイン。
	 */
	public void checkAndDoAutoLogin(BaseActivity a, Response.Listener<ApiResult> l, Response.ErrorListener e) {
		if (mLoginRunning) {
			return;
		}
		for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(ApiDataStructure.URL_BASE))) {
			if (Constants.APIKEY_NAME.equals(cookie.getName())) {
				doCookieLogin(a, l, e, true);
				return;
			}
		}
		SharedPreferences sp = a.getSharedPreferences(Constants.Pref.SETTING, Context.MODE_PRIVATE);
		String email = sp.getString(Constants.Pref.KEY_EMAIL, "");
		String password = sp.getString(Constants.Pref.KEY_PASSWORD, "");
		if (sp.getBoolean(Constants.Pref.KEY_AUTO_LOGIN_FLG, false) && email.length() > 0 && password.length() > 0) {
			doLoginByInputEmailAndPassword(email, password, a, l, e);
		}
	}

	/** 自動ログイン用のメールアドレスとパスワードが保存されているか */
	private boolean hasSavedLogin(Context a) {
		SharedPreferences sp = a.getSharedPreferences(Constants.Pref.SETTING, Context.MODE_PRIVATE);
		return sp.getBoolean(Constants.Pref.KEY_AUTO_LOGIN_FLG, false) && sp.getString(Constants.Pref.KEY_EMAIL, "").length() > 0
				&& sp.getString(Constants.Pref.KEY_PASSWORD, "").length() > 0;
	}

	/**
	 * ログアウト。結果に関わらずログイン情報・Cookieを消し、画面を再読込する。
	 */
	public void doLogout(final BaseActivity a) {
		TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.GET, ApiDataStructure.URL_LOGOUT, null,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
						clearLogin(a);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						clearLogin(a);
					}
				}, null, a));
	}

	private void clearLogin(BaseActivity a) {
		a.getSharedPreferences(Constants.Pref.SETTING, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.Pref.KEY_AUTO_LOGIN_FLG, false)
				.remove(Constants.Pref.KEY_PASSWORD)
				.commit();
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		TorneliaWebViewClient.deleteAllWebCookie();
		TorneliaApplication.setNoticeCnt(0);
		TorneliaApplication.deletePersonInfo();
		a.refresh();
	}

	/** 自分のPersonを取得してログイン状態にする */
	private void getMyPerson(final BaseActivity a, final Response.Listener<ApiResult> l, final Response.ErrorListener e) {
		TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.GET, ApiDataStructure.URL_PEOPLE + "@me", null,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
						mLoginRunning = false;
						TorneliaApplication.setMyPersonInfo((ApiDataStructure.Person) response.getApiData());
						new Bookmark(a).moveBookmarkLocalToServer();
						requestUnreadNoticeCount(a);
						if (TorneliaGcm.isGcmEnabled(a)) {
							TorneliaGcm.getInstance(TorneliaApplication.getMyPersonInfo().id).ensureGcmRegistration(a.getApplicationContext(), null, null);
						}
						if (l != null) {
							l.onResponse(response);
						} else {
							a.onAfterLogin();
						}
					}
				}, error(e), ApiDataStructure.Person.class, a));
	}

	/** 未読の通知数を取得してドロアーのバッジに反映する */
	private void requestUnreadNoticeCount(BaseActivity a) {
		TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.GET, ApiDataStructure.URL_API_BASE + "people/@me/unreadnoticecount", null,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
						TorneliaApplication.setNoticeCnt(((ApiDataStructure.Unreadnoticecount) response.getApiData()).unread);
					}
				}, null, ApiDataStructure.Unreadnoticecount.class, a));
	}

	private Response.ErrorListener error(final Response.ErrorListener e) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mLoginRunning = false;
				if (e != null) {
					e.onErrorResponse(error);
				}
			}
		};
	}
}

package jp.tornelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.tornelia.TorneliaListener.TorneliaErrorListener;
import jp.tornelia.TorneliaListener.TorneliaSuccessListener;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;

/**
 * One instance per user id. Calling getInstance with a different id replaces it, discarding the
 * cached GCM client and registration ID.
 */
public class TorneliaGcm {

	protected String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String EXTRA_MESSAGE = "message";
	protected GoogleCloudMessaging mGcm;
	protected AtomicInteger mMsgId = new AtomicInteger();

	protected String mRegid;

	private static TorneliaGcm mFsGcm;
	private static int mUserId;

	public static TorneliaGcm getInstance(int userId) {
		// mUserId is static, so callbacks of an older instance read the id most recently passed
		// here.
		if (mFsGcm == null || mUserId != userId) {
			mFsGcm = new TorneliaGcm();
			mUserId = userId;
		}
		return mFsGcm;
	}

	private TorneliaGcm() {
	}


	/**
	 * gcmのレジストレーションをチェックして取得
	 * 取得したのに何かしらの事由により未登録の場合はサーバーに登録
	 * 必要があれば取得
	 */
	public void ensureGcmRegistration(Context context, TorneliaSuccessListener<ApiResult> responseListener, TorneliaErrorListener errorListener) {
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (!checkPlayServices(context)) {
			return;
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		mRegid = getRegistrationId(context);
		// Empty means never registered, or cleared by getRegistrationId after an app version
		// change.
		if (mRegid.isEmpty()) {	//未取得
			registerInBackground(context, responseListener, errorListener);
		} else if (!isUserIdUploaded(context)) {	//取得したのに未登録
			sendRegistrationIdToBackend(mRegid, context, responseListener, errorListener);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	protected boolean checkPlayServices(Context context) {
		// Every result other than SUCCESS, including user-resolvable ones, makes
		// ensureGcmRegistration return quietly.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(Constants.Pref.KEY_PUSH_REG_ID, "");
		if (registrationId.isEmpty()) {
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(Constants.Pref.KEY_PUSH_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			// The upload list is cleared with the ID, so the new ID gets uploaded again for every
			// user.
			editor.remove(Constants.Pref.KEY_PUSH_UPLOAD_USER_ID_LIST);
			editor.remove(Constants.Pref.KEY_PUSH_REG_ID);
			editor.commit();
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	public static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(Constants.Pref.SETTING, Context.MODE_PRIVATE);
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	@SuppressWarnings("unchecked")
	public void registerInBackground(final Context context, final TorneliaSuccessListener<ApiResult> successListener, final TorneliaErrorListener errorListener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					// register blocks on the network, which is why this runs in doInBackground.
					mRegid = mGcm.register(SENDER_ID);
					msg = "Device registered, registration ID  =" + mRegid;

					// Send the registration ID to the server.
					sendRegistrationIdToBackend(mRegid, context, successListener, errorListener);

					// Persist the regID - no need to register again.
					storeRegistrationId(context, mRegid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					if (errorListener != null) {
						// This listener is called on the background thread, not the UI thread.
						errorListener.onError(msg, 0, null);
					}
				}
				return msg;
			}
			/**
			 * Stores the registration ID and the app versionCode in the application's
			 * {@code SharedPreferences}.
			 *
			 * @param context application's context.
			 * @param regId registration ID
			 */
			private void storeRegistrationId(Context context, String regId) {
				final SharedPreferences prefs = getGCMPreferences(context);
				int appVersion = getAppVersion(context);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(Constants.Pref.KEY_PUSH_REG_ID, mRegid);
				editor.putInt(Constants.Pref.KEY_PUSH_APP_VERSION, appVersion);
				editor.commit();
			}

		}.execute(null, null, null);
	}



	/**
	 * Sends the registration ID to the server over HTTP, so it can use GCM/HTTP or CCS to send
	 * messages to the app.
	 */
	public void sendRegistrationIdToBackend(String registrationId, final Context context, final TorneliaSuccessListener<ApiResult> successListener, final TorneliaErrorListener errorListener) {
		// With an empty ID nothing is sent and neither listener is called.
		if (registrationId.isEmpty()) {
			return;
		}
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		String url = Constants.URL_BASE + "api/account/@me/androiddevice";
		Map<String, String> params = new HashMap<>();
		params.put("deviceToken", registrationId);

		queue.add(new ApiRequest(Method.POST,
				url,
				params,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult apiResult) {
						// Recording the user makes isUserIdUploaded true, so the next
						// ensureGcmRegistration skips the upload.
						storeUploadedUserId(context, mUserId);
						if (successListener != null) {
							successListener.onSuccess(apiResult);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (errorListener != null) {
							// The VolleyError is not passed on; callers get an empty string, code
							// 0 and null.
							errorListener.onError("", 0, null);
						}
					}
				},
				null, context
		));

	}
	/**
	 * Queues a DELETE for this user's device. Returns without a request or callback when no ID is
	 * stored.
	 */
	public void unregisterInBackground(final Context context, final Response.Listener<ApiResult> successListener, final Response.ErrorListener errorListener) {
		SharedPreferences preferences = getGCMPreferences(context);
		String registrationId = preferences.getString(Constants.Pref.KEY_PUSH_REG_ID, "");
		if (registrationId.isEmpty()) {
			return;
		}
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		String url = Constants.URL_BASE + "api/account/@me/androiddevice/" + String.valueOf(mUserId) + "?registrationId=" + registrationId;

		queue.add(new ApiRequest(Method.DELETE,
				url,
				null,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult apiResult) {
						// Clears the whole list, not only this user, so every user is uploaded
						// again next time.
						getGCMPreferences(context).edit().remove(Constants.Pref.KEY_PUSH_UPLOAD_USER_ID_LIST).commit();
						if (successListener != null) {
							successListener.onResponse(apiResult);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				},
				null, context
		));
	}

	/**
	 * Unregisters from GCM and clears the upload list and the stored registration ID, so the next
	 * ensureGcmRegistration registers anew. Both listeners are called on the background thread.
	 */
	public void unregisterGcmInBackground(final Context context, final TorneliaSuccessListener<ApiResult> successListener, final TorneliaErrorListener errorListener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(context);
					}
					mGcm.unregister();

					getGCMPreferences(context).edit().remove(Constants.Pref.KEY_PUSH_UPLOAD_USER_ID_LIST).remove(Constants.Pref.KEY_PUSH_REG_ID).commit();
					if (successListener != null) {
						// No answer of the service comes with it.
						successListener.onSuccess(null);
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					if (errorListener != null) {
						errorListener.onError(msg, 0, null);
					}
				}
				return msg;
			}
		}.execute(null, null, null);
	}

	/**
	 * Returns an empty set when nothing is stored. Unparseable JSON also gives an empty set and
	 * removes the stored key.
	 */
	public LinkedHashSet<Integer> getUserIdHashSetFromPref(Context context) {
		LinkedHashSet<Integer> set = new LinkedHashSet<>();

		final SharedPreferences prefs = getGCMPreferences(context);
		String encodedJson = prefs.getString(Constants.Pref.KEY_PUSH_UPLOAD_USER_ID_LIST, "");
		if (encodedJson.isEmpty()) {
			return new LinkedHashSet<>();
		}

		Gson gson = new Gson();
		Type type = new TypeToken<LinkedHashSet<Integer>>() {}.getType();

		try {
			set = gson.fromJson(encodedJson, type);
		} catch (Exception e) {
			//設定が壊れている場合、復旧不可能なんでPrefをクリアして終わり
			set = new LinkedHashSet<>();
			prefs.edit().remove(Constants.Pref.KEY_PUSH_UPLOAD_USER_ID_LIST).commit();
		}

		return set;
	}

	/**
	 * Keeps the 10 most recently uploaded user ids in insertion order. For example, with 1..10
	 * stored, adding 11 drops 1, and adding 3 moves 3 to the end without dropping anything.
	 */
	public void storeUploadedUserId(Context context, int userId) {
		LinkedHashSet<Integer> set = getUserIdHashSetFromPref(context);

		Integer id = userId;

		// LinkedHashSet.add keeps an existing element's position, so the id is removed first to
		// move it to the newest end.
		set.remove(id);
		set.add(id.intValue());

		//最大10件まで保持し、古いものから削除
		if (set.size() > 10) {
			// The first element in iteration order is the oldest.
			set.remove(set.iterator().next());
		}

		Gson gson = new Gson();
		Type type = new TypeToken<LinkedHashSet<Integer>>() {}.getType();

		String encodedJson = gson.toJson(set, type);

		final SharedPreferences prefs = getGCMPreferences(context);
		prefs.edit().putString(Constants.Pref.KEY_PUSH_UPLOAD_USER_ID_LIST, encodedJson).commit();
	}


	//登録済みユーザーIDの一覧に現在のユーザーIDが含まれるか
	public boolean isUserIdUploaded(Context context) {
		boolean result = false;

		LinkedHashSet<Integer> set = getUserIdHashSetFromPref(context);
		if (set.contains(mUserId)) {
			result = true;
		}
		return result;
	}

	public static boolean isGcmEnabled(Context context) {
		// Push is on unless the setting was explicitly stored as false.
		return getGCMPreferences(context).getBoolean(Constants.Pref.KEY_PUSH_ENABLED, true);
	}
}

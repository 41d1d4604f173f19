/*
 * Implements CookieStore by keeping cookies in an in-memory CookieStoreImpl and mirroring them
 * into the private "cookie" SharedPreferences. Each preference key is a URI string and its value
 * is the Gson JSON of that URI's cookie list. add normalises the URI, stores the cookie in memory
 * and rewrites that one key, while remove rewrites every key held in memory and removeAll clears
 * the file and then memory. All reads come from memory only. createInstanceFromSharedPreferences
 * rebuilds the memory store from the file and writes it back.
 */
package jp.tornelia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

public class FsCookieStore implements CookieStore {
	private static String TAG = "FsCookieStore";
	/**
	 * Holds the live cookies; the preferences are only a copy written from it.
	 */
	CookieStoreImpl mCookieStoreImpl = new CookieStoreImpl();
	Context mContext;

	public FsCookieStore(Context context) {
		mContext = context;
	}

	public void addToMemoryCookieStore(URI uri, HttpCookie httpCookie) {
		mCookieStoreImpl.add(uri, httpCookie);
	}

	public void syncMemoryCookiesToPrefs() {
		List<URI> uriList = mCookieStoreImpl.getURIs();
		SharedPreferences prefs = mContext.getSharedPreferences("cookie", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for(URI uri : uriList) {
			List<HttpCookie> cookieList = mCookieStoreImpl.get(uri);
			SerializableHttpCookieList sCookieList = SerializableHttpCookieList.getInstanceFrom(cookieList);
			Gson gson = new Gson();
			String json_str = gson.toJson(sCookieList);
			editor.putString(uri.toString(), json_str);
		}
		// commit writes synchronously, so the file is updated before this method returns.
		editor.commit();
	}
	@Override
	public void add(URI uri, HttpCookie cookie) {
		try {
			if(uri != null)	 {
				uri = new URI("http", uri.getHost(), null, null);
			}
		} catch(URISyntaxException ex) {
		}
		// 1. add to memory cookie store
		addToMemoryCookieStore(uri, cookie);

		// 2. add cookies to shared preferences
		if(uri != null) {
			SharedPreferences prefs = mContext.getSharedPreferences("cookie", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			List<HttpCookie> cookieList = mCookieStoreImpl.get(uri);
			SerializableHttpCookieList sCookieList = SerializableHttpCookieList.getInstanceFrom(cookieList);
			Gson gson = new Gson();
			String json_str = gson.toJson(sCookieList);
			editor.putString(uri.toString(), json_str);
			editor.commit();
		}
	}


	@Override
	public List<HttpCookie> get(URI uri) {
		return mCookieStoreImpl.get(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		return mCookieStoreImpl.getCookies();
	}

	@Override
	public List<URI> getURIs() {
		return mCookieStoreImpl.getURIs();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		boolean removed = mCookieStoreImpl.remove(uri, cookie);
		// Writes each stored key's remaining cookies back, so only this cookie leaves the file.
		syncMemoryCookiesToPrefs();
		return removed;
	}

	@Override
	public boolean removeAll() {
		mContext.getSharedPreferences("cookie", Context.MODE_PRIVATE).edit().clear().commit();
		return mCookieStoreImpl.removeAll();
	}

	public static FsCookieStore createInstanceFromSharedPreferences(Context context) {
		Gson gson = new Gson();
		FsCookieStore cookieStore = new FsCookieStore(context);
		SharedPreferences prefs = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
		@SuppressWarnings("unchecked")
		Map<String, String> store_map = (Map<String, String>) prefs.getAll();
		for(Map.Entry<String, String> e : store_map.entrySet()) {
			// Empty values are skipped below.
			String json_list_s = prefs.getString(e.getKey(), "");
			if( json_list_s.length()  > 0 ) {
				SerializableHttpCookieList sCookieList = gson.fromJson(json_list_s, SerializableHttpCookieList.class);
				for( SerializableHttpCookie s : sCookieList) {
					// Expired cookies are not loaded into memory.
					if(!s.hasExpired()) {
						try {
							// Keys that do not parse as a URI are skipped without error.
							cookieStore.addToMemoryCookieStore(new URI(e.getKey()), s.toHttpCookie());
						} catch(URISyntaxException ex) {
						}
					}
				}
			}
		}
		// Writes back only the URIs that now hold cookies in memory.
		cookieStore.syncMemoryCookiesToPrefs();
		return cookieStore;
	}
}

/*
 * Static helpers for the app's Volley setup: a lazily built shared ImageLoader, a per-name tag
 * object for grouping requests, a RequestQueue factory that defaults to TorneliaHurlStack, and the
 * User-Agent string that stack sends. All state lives in static fields and persists for the life
 * of the process.
 */
package jp.tornelia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.TorneliaApplication;

public class VolleyHelper {
	public static final String MAIN_FRAGMENT_REQUEST = "mfreq";
	public static String mUaString = "";
	

	private static ImageLoader mImageLoader;
	private static Map<String,Object> mTagMap = new HashMap<String, Object>();
	
	/**
	 * ImageLoaderを取得する。ImageLoader, ImageCacheはシングルトン
	 * 
	 * @return ImageLoader
	 */
	public static ImageLoader getImageLoader() {
		// Created lazily on the first call. TorneliaApplication must already provide its request
		// queue by then.
		if (mImageLoader != null) {
			return mImageLoader;
		}

		RequestQueue requestQueue = TorneliaApplication.getRequestQueue();

		mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// This LruCache counts entries by default, so it holds at most 10 bitmaps and evicts
			// the least recently used one first.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

			@Override
			public void putBitmap(String key, Bitmap value) {
				mCache.put(key, value);
			}

			@Override
			public Bitmap getBitmap(String key) {
				return mCache.get(key);
			}
		});

		return mImageLoader;
	}
	/**
	 * Returns the same Object for the same name on every call. That object can be given to
	 * Request.setTag and later to RequestQueue.cancelAll to cancel the whole group, such as
	 * MAIN_FRAGMENT_REQUEST.
	 */
	public static Object getTag(String tag){
		
		if(!mTagMap.containsKey(tag)){
			mTagMap.put(tag, new Object());
		}
		
		return mTagMap.get(tag);
	}

	/**
	 * RequestQueueを作成する
	 * 
	 * @param context
	 * @param stack
	 *            nullの場合はBloveHurlStackを使用
	 * @return RequestQueue
	 */
	public static RequestQueue getNewRequestQueue(Context context,
			HttpStack stack) {
		try {
			String packageName = context.getPackageName();
			String userAgent = packageName
					+ "/"
					+ context.getPackageManager().getPackageInfo(packageName,
							0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If stack is null on API 9 or later, the queue uses TorneliaHurlStack. A non-null stack
		// is used as given. If stack is null below API 9, null is passed on and Volley picks its
		// own stack.
		return Volley
				.newRequestQueue(
						context,
						(stack == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? new TorneliaHurlStack(
								context) : stack));
	}

	public static String getUaString() {
		// Built on first use from the system http.agent property with a WebKit token appended and
		// no space between; for example, a property of X becomes XAppleWebKit/534.30. A non-empty
		// value assigned to the public mUaString beforehand is returned unchanged.
		if (mUaString == null || mUaString.length() == 0) {
			mUaString = System.getProperty("http.agent");
			mUaString += "AppleWebKit/534.30";
		}
		return mUaString;
	}

}

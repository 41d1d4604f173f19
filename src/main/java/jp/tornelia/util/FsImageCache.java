package jp.tornelia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of downloaded bitmaps keyed by URL, shared by the whole app. LruCache is
 * synchronized, so get on the UI thread and put from a loader thread may overlap.
 */
public class FsImageCache {
	private static LruCache<String, Bitmap> sCache;

	/**
	 * Uses an eighth of the app's memory class. Called once from Application.onCreate.
	 */
	public static synchronized void init(Context context) {
		if (sCache != null) {
			return;
		}
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		sCache = new LruCache<String, Bitmap>(memClass * 1024 * 1024 / 8) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * @return the cached bitmap, or null on a miss (or before init)
	 */
	public static Bitmap get(String url) {
		if (sCache == null || url == null) {
			return null;
		}
		return sCache.get(url);
	}

	public static void put(String url, Bitmap bitmap) {
		if (sCache != null && url != null && bitmap != null) {
			sCache.put(url, bitmap);
		}
	}

	public static void clear() {
		if (sCache != null) {
			sCache.evictAll();
		}
	}
}

package jp.tornelia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking image download; call it off the UI thread.
 */
public class FsImage {
	/**
	 * Downloads and decodes the image, storing it in FsImageCache when saveCache is set.
	 * @return the bitmap, or null when the download or decoding fails
	 */
	public static Bitmap getImageFromHttp(String url, boolean saveCache) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15 * 1000);
			con.setReadTimeout(30 * 1000);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap != null && saveCache) {
				FsImageCache.put(url, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}

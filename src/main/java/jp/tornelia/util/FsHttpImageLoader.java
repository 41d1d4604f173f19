/*
 * Downloads one image per task through FsImage.getImageFromHttp on a background thread, then hands
 * the bitmap to the callback on the UI thread together with the key given at construction, so the
 * caller can tell which request finished. setSaveCache has to be called before execute, because
 * doInBackground reads the flag.
 */
package jp.tornelia.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

public class FsHttpImageLoader extends AsyncTask<String, Void, Bitmap> {
	public interface ImageCallback {
		public void call(Object tag, Bitmap image);
	}
	private final Object mKey;
	private final ImageCallback mImageCallBack;
	private boolean mSaveCache;
	public FsHttpImageLoader(Object key, ImageCallback imageCallBack) {
		mKey = key;
		mImageCallBack = imageCallBack;
	}

	@Override
	protected Bitmap doInBackground(String... args) {
		// Only the first URL argument is used.
		return FsImage.getImageFromHttp(args[0], mSaveCache);
	}
	@Override
    protected void onPostExecute(Bitmap result) {
		mImageCallBack.call(mKey, result);
    }


	@SuppressLint("NewApi")
	public void execute(String u) {
		// From HONEYCOMB on, plain execute runs tasks one at a time, so later versions use the
		// thread pool to let several downloads run at once.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			super.execute(u);
		} else {
			super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, u);
		}
	}
	public void setSaveCache(boolean save_cache) {
		mSaveCache = save_cache;
	}
}

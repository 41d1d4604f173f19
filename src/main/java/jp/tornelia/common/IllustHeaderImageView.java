/*
 * Shows an image fetched by URL, either from FsImageCache or asynchronously through
 * FsHttpImageLoader, and sizes itself to that image. During measuring, the drawable is scaled to
 * fill the measured width, and the view's height becomes the scaled image height, so the aspect
 * ratio is kept. The drawable is dropped when the view leaves its window.
 */
package jp.tornelia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.tornelia.util.FsHttpImageLoader;
import jp.tornelia.util.FsImageCache;

public class IllustHeaderImageView extends ImageView {

	public IllustHeaderImageView(Context context) {
		super(context);
	}

	public IllustHeaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 挿絵の画像をURLから取得して表示します
	 * @param url
	 * @param key
	 * @param force キャッシュを使わずに取得する場合はtrue
	 * @param cache 取得した画像をキャッシュに保存する場合はtrue
	 * @param imageCallback
	 */
	public synchronized void setUrlImage(String url, final Object key, boolean force, boolean cache, final FsHttpImageLoader.ImageCallback imageCallback) {
		// A null key is rejected with an IllegalArgumentException whose message names the URL. A
		// non-null key becomes the view's tag and is handed to the loader together with the
		// callback.
		if(key == null) {
			String msg = String.format("key is null. url:%s", url);
			throw new IllegalArgumentException(msg);
		}
		// タグを設定します
		setTag(key);
		// The cache is consulted only when force is false. A cache hit shows the bitmap at once
		// and starts no loader.
		if(force == false) {
			// キャッシュからBitmapを取得します
			Bitmap thumbBitmap = FsImageCache.get(url);
			if (thumbBitmap != null) {
				setImageBitmap(thumbBitmap);
				return;
			}
		}
		// 初期化
		setImageBitmap(null);
		// 非同期で画像を取得します
		FsHttpImageLoader fshil = new FsHttpImageLoader(key, imageCallback);
		fshil.setSaveCache(cache);
		fshil.execute(url);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int bound_w = drawable.getIntrinsicWidth();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		setImageBitmap(null);
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable drawable = getDrawable();
		if (drawable != null) {
			int bound_h = drawable.getIntrinsicHeight();
			// A zero intrinsic height is skipped, which leaves the default measurement in place.
			if (bound_h != 0) {
				int bound_w = drawable.getIntrinsicWidth();
				// 縮小率
				int viewWidth = getMeasuredWidth();
				// The scale fits the image to the view's width. For example, a 600 px wide view
				// and a 300x200 drawable give ws 2.0 and a measured height of 400. Because the
				// scale comes from the width, spareWidth is zero apart from rounding.
				float ws = (float)(viewWidth) / (float)(bound_w);
				Matrix matrix = new Matrix();
				matrix.postScale(ws, ws);
				// 左右中央配置
				int spareWidth = (int)(viewWidth - bound_w * ws);
				matrix.postTranslate((spareWidth) / 2, 0);
				setImageMatrix(matrix);
				setMeasuredDimension(viewWidth, (int) (bound_h * ws));
			}
		}
	}
}

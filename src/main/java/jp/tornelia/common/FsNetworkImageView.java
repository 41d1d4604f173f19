/*
 * An ImageView that loads a bitmap from a URL. setUrlImage sets the key as the view's tag, then
 * shows a cached bitmap from FsImageCache unless nocache is set. Otherwise it clears the image and
 * starts an FsHttpImageLoader with the key, callback and save-cache choice. Detaching clears the
 * image.
 */
package jp.tornelia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.tornelia.util.FsHttpImageLoader;
import jp.tornelia.util.FsImageCache;

public class FsNetworkImageView extends ImageView {

	public FsNetworkImageView(Context context){
		super(context);
	}

	public FsNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setUrlImage(String url, Object key, boolean nocache, boolean savecache, FsHttpImageLoader.ImageCallback imageCallback){
		// The key is required, and a null key throws IllegalArgumentException with the URL in the
		// message.
		if(key==null)throw new IllegalArgumentException(String.format("key is null. url:%s",url));
		setTag(key);



		// キャッシュ済みなら処理不要
		if(!nocache){
			// A cache hit shows the bitmap synchronously and starts no load.
			Bitmap bitmap = FsImageCache.get(url);
			if(bitmap!=null) {
				setImageBitmap(bitmap);
				return;
			}
		}

		// 元々のイメージをクリア
		setImageBitmap(null);

		FsHttpImageLoader loader = new FsHttpImageLoader(key, imageCallback);
		loader.setSaveCache(savecache);

		// ロード処理開始
		loader.execute(url);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable d = getDrawable();
		if (d != null) {
			d.getIntrinsicWidth();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops the displayed image when the view leaves the window.
		setImageBitmap(null);
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}

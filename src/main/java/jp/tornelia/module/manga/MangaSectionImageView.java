/*
 * An image view whose bitmaps come from FsImageCache or an asynchronous FsHttpImageLoader.
 * setUrlImage tags the view with the caller's key and shows a cached bitmap right away when
 * autoScroll is false. Otherwise it clears the image and starts a loader that reports through the
 * callback. onMeasure scales the drawable to the measured width and sets the view height from the
 * drawable's aspect ratio.
 */
package jp.tornelia.module.manga;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import jp.tornelia.common.FsNetworkImageView;
import jp.tornelia.util.FsHttpImageLoader;
import jp.tornelia.util.FsImageCache;

public class MangaSectionImageView extends FsNetworkImageView {

    public MangaSectionImageView(Context context) {
        super(context);
    }

    public MangaSectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setUrlImage(String url, Object key, boolean autoScroll, boolean saveCache, FsHttpImageLoader.ImageCallback callback) {
        // A key is required; a null key throws IllegalArgumentException with the URL in the
        // message.
        if (key == null) {
            throw new IllegalArgumentException(String.format("key is null. url:%s", url));
        }

        setTag(key);

        Bitmap bm = null;
        // With autoScroll the cache is skipped and the image is always loaded again.
        if (!autoScroll) {
            bm = FsImageCache.get(url);
            if (bm != null) {
                setImageBitmap(bm);
                return;
            }
        }

        // Clears the previous bitmap so it is not shown while the new one loads.
        setImageBitmap(null);

        FsHttpImageLoader loader = new FsHttpImageLoader(key, callback);
        loader.setSaveCache(saveCache);
        loader.execute(url);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.getIntrinsicWidth();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight != 0) {
                int drawableWidth = drawable.getIntrinsicWidth();
                    int measuredWidth = getMeasuredWidth();
                    
                    // Scale the image to the view width and center it horizontally
                    Matrix matrix = new Matrix();
                    // Example: a view 1080 wide and a 720×1000 drawable give sc=1.5, a horizontal
                    // offset of 0 and a measured height of 1500.
                    float sc = (measuredWidth) / (float) drawableWidth;
                    
                    matrix.postScale(sc, sc);
                    matrix.postTranslate((int) (measuredWidth - (drawableWidth * sc)) / 2, 0);
                    setImageMatrix(matrix);
                    setMeasuredDimension(measuredWidth, (int) (intrinsicHeight * sc));
            }
        }
    }
}

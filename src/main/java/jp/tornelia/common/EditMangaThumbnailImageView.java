package jp.tornelia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.tornelia.util.FsHttpImageLoader;
import jp.tornelia.util.FsImageCache;

/**
 * ImageView that shows an image from FsImageCache or downloads it with FsHttpImageLoader.
 */
public class EditMangaThumbnailImageView extends ImageView
{

    public EditMangaThumbnailImageView(Context context)
    {
        super(context);
    }

    public EditMangaThumbnailImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * A null tag is rejected. With noCache set, the cache is skipped and the image is always
     * downloaded. The old bitmap is cleared first so it does not show while loading. The callback
     * is called for a cached image too.
     */
    public synchronized void setUrlImage(String url, Object tag, boolean noCache, boolean reCache, FsHttpImageLoader.ImageCallback imageCallback)
    {
        if (tag == null)
        {
            throw new IllegalArgumentException(String.format("key is null. url:%s", url));
        }
        setTag(tag);
        if (!noCache)
        {
            Bitmap cacheBitmap = FsImageCache.get(url);
            if (cacheBitmap != null)
            {
                setImageBitmap(cacheBitmap);
                imageCallback.call(tag, cacheBitmap);
                return;
            }
        }
        setImageBitmap(null);

        FsHttpImageLoader loader = new FsHttpImageLoader(tag, imageCallback);
        loader.setSaveCache(reCache);
        loader.execute(url);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        setImageBitmap(null);
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

}

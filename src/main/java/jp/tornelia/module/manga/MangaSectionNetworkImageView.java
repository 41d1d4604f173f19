package jp.tornelia.module.manga;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView that loads through a Volley ImageLoader. It caps bitmaps at 4096 px height and centers
 * the drawable horizontally on each layout.
 */
public class MangaSectionNetworkImageView extends ImageView {

    /** The URL of the network image to load */
    private String mUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int mDefaultImageId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    private int mErrorImageId;

    /** Local copy of the ImageLoader. */
    private ImageLoader mImageLoader;

    /** Current ImageContainer. (either in-flight or finished) */
    private ImageLoader.ImageContainer mImageContainer;

    /** Bitmap of Image. */
    private Bitmap mBitmap;

    public MangaSectionNetworkImageView(Context context) {
        this(context, null);
    }

    public MangaSectionNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MangaSectionNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link MangaSectionNetworkImageView#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link MangaSectionNetworkImageView#setDefaultImageResId(int)} and
     * {@link MangaSectionNetworkImageView#setErrorImageResId(int)} should be called prior to calling
     * this function.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // A null or empty URL cancels any pending request and blanks the view.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setImageBitmap(null);
            return;
        }

        // The same URL returns at once, so repeated layout passes never start a second request.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // 同一URLなので処理しない
                return;
            } else {
                // Request has changed, cancel and make a new request.
                mImageContainer.cancelRequest();
                setImageBitmap(null);
                mBitmap = null;
            }
        }

        // The request is bounded by the screen width. A max height of 0 leaves the height
        // unbounded in Volley's ImageLoader.
        final int width = getResources().getDisplayMetrics().widthPixels;
        // update the ImageContainer to be the new bitmap container.
        mImageContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // If this was an immediate response that was delivered inside of a layout
                // pass do not set the image immediately as it will trigger a requestLayout
                // inside of a layout. Instead, defer setting the image by posting back to
                // the main thread.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (response.getBitmap() != null) {

                    mBitmap = response.getBitmap();
                    // Scale down images taller than 4096px
                    if(4096 < mBitmap.getHeight()) {
                        float aspect = (float) (4096.0 / mBitmap.getHeight());
                        int scaledWidth = (int) (mBitmap.getWidth() * aspect);
                        int scaledHeight = (int) (mBitmap.getHeight() * aspect);
                        mBitmap = Bitmap.createScaledBitmap(mBitmap, scaledWidth, scaledHeight, false);
                    }

                    Matrix matrix = new Matrix();                    // 割合に合わせて画像のサイズを変更
                    // Bitmaps narrower than the screen keep the identity matrix. Wider ones scale
                    // to the view's current width: a 1080 px view and a 1440 px bitmap give 0.75.
                    if(width <= mBitmap.getWidth()) {
                        float sc = getWidth() / (float) mBitmap.getWidth();
                        matrix.postScale(sc, sc);
                    }
                    setImageMatrix(matrix);

                    setImageBitmap(mBitmap);
                    // TODO:使っていないイメージはキャッシュから除去する
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, width,
        0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Passing true makes cached, immediate responses get posted instead of set inside this
        // layout pass.
        loadImageIfNecessary(true);

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth != 0) {
                // This matrix replaces the one set in onResponse, leaving only the translation. A
                // 1080 px view with a 720 px drawable gives 180. A wider drawable gives a negative
                // offset, which crops both sides equally.
                int offsetX = (getWidth() - drawableWidth) / 2;
                
                Matrix matrix = new Matrix();
                matrix.postTranslate(offsetX, 0);
                setImageMatrix(matrix);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            setImageDrawable(null);
            // The bitmap is dropped only after the drawable is cleared, and recycled only when it is
            // this view's scaled copy: the loader's own bitmap stays in its cache for other views.
            // The nulled container lets the next layout reload the URL.
            if (mBitmap != null && mBitmap != mImageContainer.getBitmap()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
            // TODO: 使っていないイメージはキャッシュから除去する
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight != 0) {
                // The height follows the drawable's intrinsic height while the measured width is
                // kept, so the height is not scaled.
                setMeasuredDimension(getMeasuredWidth(), intrinsicHeight);
            }
        }
    }
}

package jp.tornelia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

// 作品画像のヘッダ部でイラストを定型表示する
// Volleyが提供するImageViewオブジェクトでロード後、解像度を縮小、サイズに合うようにリサイズ、一定の高さ以上は表示しない

// Handles fetching an image from a URL as well as the life-cycle of the
// associated request.
public class IllustHeadImageNetworkImageView extends ImageView {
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


    /**
     * The same matrix is reused for every response; each load sets its scale anew, then may
     * translate it.
     */
    private Matrix mImageMatrix = new Matrix();
    private float mScale = 1.0f;

    // 既存のコンストラクタを継承
    public IllustHeadImageNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IllustHeadImageNetworkImageView(Context context) {
        this(context, null);
    }

    public IllustHeadImageNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link IllustHeadImageNetworkImageView#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link IllustHeadImageNetworkImageView#setDefaultImageResId(int)} and
     * {@link IllustHeadImageNetworkImageView#setErrorImageResId(int)} should be called prior to calling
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
        int width = getWidth();
        int height = getHeight();

        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // if the view's bounds aren't known yet, hold off on loading the image.
        boolean isFullyWrapContent = wrapWidth && wrapHeight;
        // Both sizes are zero before the first layout. onLayout calls this again once the size is
        // known.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setImageBitmap(null);
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // The same URL is either in flight or already shown, so nothing is reloaded.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                // The old request's image is cleared so it is not shown for the new URL.
                setImageBitmap(null);
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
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
                    // The image is set on a later message so that setImageBitmap does not request
                    // layout during this layout pass.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }

                if (response.getBitmap() != null) {
                    Bitmap bmp = response.getBitmap();

                    // 縦横いずれかが 2048px を超える画像は縮小する
                    if (bmp.getHeight() > 2048 || bmp.getWidth() > 2048) {
                        float scale = 1;
                        if (bmp.getHeight() > 2048) {
                            scale = 2048f / (float) bmp.getHeight();
                        } else {
                            scale = 2048f / (float) bmp.getWidth();
                        }
                        bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale), false);
                    }

                    // 画像の幅に合わせる
                    float scale = (float) IllustHeadImageNetworkImageView.this.getWidth() / (float) bmp.getWidth();
                    setmScale(scale);
                    getmImageMatrix().setScale(getmScale(), getmScale());

                    int h = (int) (bmp.getHeight() * scale);
                    int viewHeight = IllustHeadImageNetworkImageView.this.getHeight();

                    // 余裕があれば画像の高さの 1/3 だけ上にずらして表示
                    if (h / 3 < h - viewHeight) {
                        IllustHeadImageNetworkImageView.this.getmImageMatrix().postTranslate(0, -h / 3);
                    }
                    IllustHeadImageNetworkImageView.this.setImageMatrix(IllustHeadImageNetworkImageView.this.getmImageMatrix());
                    IllustHeadImageNetworkImageView.this.setImageBitmap(bmp);


                } else if (mDefaultImageId != 0) {
                    // A null bitmap is what an immediate response gives for a cache miss, so the
                    // placeholder is shown until the real response arrives.
                    setImageResource(mDefaultImageId);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passing true tells the listener that any immediate response must be deferred with post.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This cancels the request in flight. Clearing the container lets the image reload after
        // the view is reattached.
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();

            // 参照をクリアする
            setImageBitmap(null);

            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public Matrix getmImageMatrix() {
        return mImageMatrix;
    }

    public void setmImageMatrix(Matrix mImageMatrix) {
        this.mImageMatrix = mImageMatrix;
    }

    public float getmScale() {
        return mScale;
    }

    public void setmScale(float mScale) {
        this.mScale = mScale;
    }
}

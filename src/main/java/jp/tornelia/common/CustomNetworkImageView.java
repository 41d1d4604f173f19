/*
 * An ImageView that fetches one bitmap through a Volley ImageLoader and lets the user drag and
 * pinch-zoom it by editing its own Matrix. setImageUrl stores the URL and loader, and
 * loadImageIfNecessary requests the bitmap once the view has a width. The response shrinks very
 * tall bitmaps, fits mScale to the view width and sets the minimum zoom. onLayout then centres the
 * image once per load. The view is its own touch listener: onTouch posts drags and zooms into
 * mImageMatrix, scrollFinish pulls edges back when a finger lifts, and onDetachedFromWindow resets
 * the matrix so the next layout reloads.
 */
package jp.tornelia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class CustomNetworkImageView extends ImageView implements View.OnTouchListener {
    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private Bitmap mBitmap;
    /**
     * The single transform for the drawable; onTouch, scrollFinish and onLayout post changes to it
     * and push it with setImageMatrix.
     */
    private Matrix mImageMatrix = new Matrix();
    /**
     * Last finger position, or last two-finger midpoint; each ACTION_MOVE measures its drag delta
     * from here.
     */
    private PointF mPreviousPoint = new PointF();
    /**
     * Finger spacing at the previous pinch step; newDistance divided by it gives the step's zoom
     * ratio.
     */
    private float mOldDistance = 0;
    private PointF mMidPoint = new PointF();
    /**
     * Lower bound for pinch zoom; a step is accepted only when the new scale is strictly above it.
     */
    private float mMinScale = 1.0f;
    /**
     * Kept in step with the scale inside mImageMatrix and used as intrinsic size times mScale for
     * the displayed size, so it must change exactly when the matrix scale does.
     */
    private float mScale = 1.0f;
    private Boolean mIsFixation = false;
    private Boolean mIsAdusted = false;

    /**
     * True after a release whose gesture stayed a tap; cleared again on each touch-down.
     */
    public boolean mClick;
    private boolean mMoveFlag = false;
    protected boolean mClickFlag;

    enum TouchType {
        NONE, ONE_POINT, TWO_POINT
    }

    /**
     * NONE between gestures; ACTION_MOVE is ignored while it is NONE.
     */
    private TouchType touchType = TouchType.NONE;

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(this);

    }

    public CustomNetworkImageView(Context context) {
        // The chained constructor already registers this listener; setting it again just replaces
        // it with the same one.
        this(context, null);
        this.setOnTouchListener(this);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.setOnTouchListener(this);

    }


    /**
     * mImageLoader is dereferenced once a load is attempted, so a loader must come with any
     * non-empty URL.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }


    /**
     * Zero means no placeholder, as the response handler only applies a non-zero id.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }


    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Requests are capped at the screen width; a max height of 0 leaves height unbounded in
     * Volley. An empty URL cancels any pending request and clears the image. If the same URL is
     * already in flight, this returns early, so repeated layout passes do not restart the load.
     * Before the view has a width nothing is requested, since the scale is fitted to it; onLayout
     * requests it then.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Screen width in pixels, passed below as Volley's maxWidth.
        final int width = getResources().getDisplayMetrics().widthPixels;
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setImageBitmap(null);
            return;
        }

        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            } else {
                mImageContainer.cancelRequest();
                setImageBitmap(null);
            }
        }

        if (getWidth() == 0) {
            return;
        }

        // On a cache hit Volley calls onResponse synchronously inside get, with isImmediate set.
        mImageContainer = mImageLoader.get(mUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mErrorImageId != 0) {
                            setImageResource(mErrorImageId);
                        }
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Setting a bitmap while onLayout is still running would disturb the
                        // layout pass, so an immediate response there is reposted and handled
                        // afterwards.
                        if (isImmediate && isInLayoutPass) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        // Volley first reports an uncached request at once with a null bitmap,
                        // which shows the default image until the real one arrives.
                        if (response.getBitmap() != null) {
                            mBitmap = response.getBitmap();

                            // 高さが4096pxを超える画像は縮小する
                            if (4096 < mBitmap.getHeight()) {
                                // A 1000x8192 bitmap gives factor 0.5 and becomes 500x4096.
                                float scale_factor = (float) (4096.0 / (float) mBitmap.getHeight());
                                int new_width = (int) (mBitmap.getWidth() * scale_factor);
                                int new_height = (int) (mBitmap.getHeight() * scale_factor);
                                mBitmap = Bitmap.createScaledBitmap(mBitmap, new_width, new_height, false);
                            }

                            // The width gets one extra twentieth, so the image fills about 20/21
                            // of the view: a 1050-wide view and a 1000-wide bitmap give
                            // 1050/(1000+50) = 1.0.
                            float scale = (float) getWidth() / (mBitmap.getWidth()+mBitmap.getWidth()/20);
                            setmScale(scale);
                            // setScale drops any earlier image's transform, and the next onLayout
                            // centres the new image again.
                            getmImageMatrix().setScale(getmScale(),getmScale());
                            setmIsAdusted(false);
                            setImageMatrix(getmImageMatrix());
                            // The minimum is the fitted scale when the bitmap is at least as wide
                            // as the view, else 1.0; a taller bitmap then overrides it with the
                            // height ratio, e.g. 1920/4096 = 0.46875.
                            if(getWidth()<=mBitmap.getWidth()){
                                setmMinScale(scale);
                            }else{
                                setmMinScale(1.0f);
                            }

                            if(CustomNetworkImageView.this.getHeight()<mBitmap.getHeight()){
                                float minScale = (float)CustomNetworkImageView.this.getHeight() / (float)mBitmap.getHeight();
                                setmMinScale(minScale);
                            }

                            setImageBitmap(mBitmap);
                        } else if (mDefaultImageId != 0) {
                            setImageResource(mDefaultImageId);
                        }
                    }
                }, width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After super.onLayout, so getWidth is non-zero and a deferred request can start.
        loadImageIfNecessary(true);

        Drawable d = getDrawable();
        // Centering runs once per load. mIsAdusted stops later layout passes from translating
        // again; a new image and onDetachedFromWindow clear it.
        if(d != null && d.getIntrinsicWidth() != 0 && !isAdusted()){
            // Displayed size, since the matrix scale equals mScale right after a load.
            int width = (int) (d.getIntrinsicWidth() * getmScale());
            int height = (int)(d.getIntrinsicHeight() * getmScale());

            // 中央に表示
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            // A 1080-wide view and a 1000-wide image give a 40px shift right.
            int translateWidth = currentWidth / 2 - width / 2;
            int translateHeight = 0;

            // Only an image shorter than the view is centred vertically: 1000 tall in 1920 gives
            // -460, negated below to move it 460px down; taller images stay top-aligned.
            if(height < currentHeight){
                translateHeight = height / 2 - currentHeight / 2;
            }

            getmImageMatrix().postTranslate(translateWidth, -translateHeight);

            setImageMatrix(getmImageMatrix());
            setmIsAdusted(true);
        }

    }


    @Override
    protected void onDetachedFromWindow() {
        // Runs only when a request exists; the fresh matrix and cleared flag make the next
        // response and onLayout start from identity.
        if (mImageContainer != null) {

            mImageContainer.cancelRequest();

            // 一旦コンテナをnullにすれば次回onLayoutが呼ばれたときにビットマップのひきなおしになる
            setImageBitmap(null);
            mImageContainer = null;
            setmImageMatrix(new Matrix());
            setmIsAdusted(false);

        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on every state change so the matrix-drawn image reflects the new drawable state.
        invalidate();
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The listener is registered on this view, so the cast yields this view.
        ImageView imageView = (ImageView) view;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // タッチした座標を格納しておく
                getmPreviousPoint().set(event.getX(), event.getY());
                setTouchType(TouchType.ONE_POINT);

                mClick = false;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // calcMiddlePoint overwrites this same PointF right after, so the stored value is
                // the midpoint of pointers 0 and 1, which TWO_POINT moves measure from.
                getmPreviousPoint().set(event.getX(), event.getY());
                // 二点間の距離を格納しておく
                mOldDistance = calcDistance(event);
                // 二点間の中心点を格納しておく
                calcMiddlePoint(getmPreviousPoint(), event);
                setTouchType(TouchType.TWO_POINT);

                mClick = false;

                break;
            // Lifting any finger ends the whole gesture; moves of the remaining finger are ignored
            // until the next ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (getTouchType() != TouchType.NONE) {
                    // スクロール終了処理
                    scrollFinish(imageView);
                    setTouchType(TouchType.NONE);
                    // mClick is set only if the gesture's last move left mClickFlag set.
                    if(mClickFlag){
                        mClick = true;
                    }
                    mClickFlag = false;
                    mMoveFlag = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // 移動した際の処理
                float x = 0;
                float y = 0;

                PointF nextPoint = null;

                TouchType st = getTouchType();
                if (st == TouchType.ONE_POINT) {
                    nextPoint = new PointF(event.getX(), event.getY());

                } else if (st == TouchType.TWO_POINT) {
                    nextPoint = new PointF();
                    calcMiddlePoint(nextPoint, event);
                } else {
                    // Returning early also skips pushing the matrix.
                    return false;
                }

                Drawable d = getDrawable();
                if (d == null) {
                    return false;
                }
                int width = (int) (d.getIntrinsicWidth() * getmScale());
                int height = (int) (d.getIntrinsicHeight() * getmScale());


                // 現在のimageviewのwidthとheightを取得
                int currentWidth = getWidth();
                int currentHeight = getHeight();

                // 拡大率による画像サイズとimageviewのwidthとheightの差分を取得
                int swidth = width - currentWidth;
                int sheight = height - currentHeight;
                // Drag happens only along an axis where the scaled image exceeds the view; a
                // 900px-wide image in a 1080px view cannot move sideways.
                if (swidth >= 0) {
                    x = nextPoint.x - getmPreviousPoint().x;
                }
                if (sheight >= 0) {
                    y = nextPoint.y - getmPreviousPoint().y;
                }
                // The first small move marks a possible click; the next move of any size clears
                // it, so in this class a click needs exactly one small ACTION_MOVE.
                if (x < 5 && y < 5) {
                    if (mMoveFlag || mClickFlag) {
                        mClickFlag = false;
                        mMoveFlag = true;
                    } else {
                        mClickFlag = true;
                    }

                }else{
                    if(mClickFlag){
                        mClickFlag = false;
                        mMoveFlag = true;
                    }
                }

                // ドラック処理
                getmImageMatrix().postTranslate(x, y);

                if (st == TouchType.TWO_POINT) {

                    // 二本目の指が置かれた
                    // 二点間の距離を取得
                    float newDistance = calcDistance(event);

                    calcMiddlePoint(getmMidPoint(), event);

                    // 伸ばした距離 / もとの距離 = 拡大率
                    float scale = newDistance / getmOldDistance();
                    float nscale = getmScale() * scale;

                    // Updated even when the step is rejected, so the next ratio starts from the
                    // current spacing instead of accumulating.
                    setmOldDistance(newDistance);

                    // A rejected step changes neither the matrix nor mScale, keeping the two
                    // equal.
                    if(getmMinScale() < nscale && nscale < 20.0f){

                        setmScale(nscale);

                        mClickFlag = false;
                        mMoveFlag = true;
                        // 拡大、縮小した際の処理
                        getmImageMatrix().postScale(scale, scale,
                                getmMidPoint().x ,getmMidPoint().y);
                    }
                }

                getmPreviousPoint().set(nextPoint.x, nextPoint.y);
                break;
        }


        // Every handled event pushes the matrix, including scrollFinish's correction on release;
        // returning false lets the view's own onTouchEvent see the event too.
        imageView.setImageMatrix(getmImageMatrix());

        return false;
    }

    /**
     * スクロール終了処理
     */
    private void scrollFinish(ImageView imageView) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        Matrix matrix = getmImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);

        // The image edges come from the matrix translation plus the scaled size, which holds while
        // the matrix has only scale and translation.
        float left = values[Matrix.MTRANS_X];
        float top = values[Matrix.MTRANS_Y];
        float right = left + d.getIntrinsicWidth() * getmScale();
        float bottom = top + d.getIntrinsicHeight() * getmScale();
        RectF r1 = new RectF(left, top, right, bottom);

        int width = (int) (d.getIntrinsicWidth() * getmScale());
        int height = (int) (d.getIntrinsicHeight() * getmScale());

        // 現在のimageviewのwidthとheightを取得
        int currentWidth = getWidth();
        int currentHeight = getHeight();

        int dwidth = width - currentWidth;
        int dheight = height - currentHeight;

        float x = 0;
        float y = 0;

        // 画像がはみ出している場合は端に戻す
        if (dwidth > 0) {

            // When the image is wider than the view, a gap on either side is closed by moving that
            // edge flush; e.g. left at 30 gives x = -30.
            if (0 < r1.left) {
                // 左側が突き抜けている
                x = -r1.left;
            } else if (r1.right < currentWidth) {
                // 右側が突き抜けている
                x = currentWidth - r1.right;
            }
        } else {
            // 拡大しても画面幅を超えていないため中央寄せ
            x = (currentWidth / 2) - r1.left - (width / 2);
        }

        if (dheight > 0) {

            if (0 < r1.top) {
                // 上側が突き抜けている
                y = -r1.top;
            } else if (r1.bottom < currentHeight) {
                // 下側が突き抜けている
                y = currentHeight - r1.bottom;
            }
        } else {
            // 拡大しても画面の高さを超えていないため中央寄せ
            y = (currentHeight / 2) - r1.top - (height / 2);
        }

        // Only mImageMatrix changes here; onTouch pushes it to the view after returning.
        getmImageMatrix().postTranslate(x, y);

    }

    /**
     * 二点間の距離を計算する処理
     */
    private float calcDistance(MotionEvent event) {
        // Uses pointers 0 and 1, so at least two must be down; a 3-by-4 offset gives 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 二点間の中心を算出
     *
     * @param point 算出した中心点を入れるPointF
     */
    private void calcMiddlePoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Returns the live matrix, so a caller's changes show on the next setImageMatrix.
     */
    public Matrix getmImageMatrix() {
        return mImageMatrix;
    }

    public void setmImageMatrix(Matrix mImageMatrix) {
        this.mImageMatrix = mImageMatrix;
    }

    private PointF getmPreviousPoint() {
        return mPreviousPoint;
    }

    private TouchType getTouchType() {
        return touchType;
    }

    private void setTouchType(TouchType touchtype) {
        this.touchType = touchtype;
    }

    public float getmOldDistance() {
        return mOldDistance;
    }

    public void setmOldDistance(float mOldDistance) {
        this.mOldDistance = mOldDistance;
    }

    public PointF getmMidPoint() {
        return mMidPoint;
    }

    public void setmMidPoint(PointF mMidPoint) {
        this.mMidPoint = mMidPoint;
    }

    /**
     * Changes only the bookkeeping; the matrix's own scale is not touched.
     */
    public void setmScale(float mScale) {
        this.mScale = mScale;
    }

    public float getmScale() {
        return mScale;
    }

    protected void fix() {
        this.setmIsFixation(true);
    }

    public Boolean isFixation() {
        return mIsFixation;
    }

    private void setmIsFixation(Boolean mIsFixation) {
        this.mIsFixation = mIsFixation;
    }

    public Boolean isAdusted() {
        return mIsAdusted;
    }

    /**
     * Clearing it makes the next onLayout translate again, on top of the current translation.
     */
    public void setmIsAdusted(Boolean mIsAdusted) {
        this.mIsAdusted = mIsAdusted;
    }

    public float getmMinScale() {
        return mMinScale;
    }

    public void setmMinScale(float mMinScale) {
        this.mMinScale = mMinScale;
    }

}

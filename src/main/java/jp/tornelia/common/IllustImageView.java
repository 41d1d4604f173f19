/*
 * Displays an illustration that can be dragged and pinch-zoomed, keeping its own Matrix in
 * mIllustMatrix and registering itself as its own touch listener. On the first measure that has a
 * drawable and a width, the image is fitted with a side margin, and mIsAdjusted keeps that fit
 * from being applied again. While touching, the matrix is translated, and with two fingers it is
 * also scaled around their midpoint. On release, scrollFinish snaps the image's edges or centres
 * it. A pair of flags separates a tap from a drag, and the result is exposed through isClick.
 * Detaching resets the matrix and the adjusted flag, so the next attach fits the image again.
 */
package jp.tornelia.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 閲覧画面の挿絵を表示するクラスです。
 * imageViewを継承しています。
 */
public class IllustImageView extends FsNetworkImageView implements View.OnTouchListener {

	// タッチの処理状態です。
	enum TouchType {
		NONE,
		ONE_POINT,
		TWO_POINT
	};

	private final float ACTUAL_SCALE = (float)1.0;		// 等倍の拡大率

	/**
	 * Used as a divisor: bound_w / 20 adds 5% of the image width as margin, and vh / 20 is the
	 * bottom gap kept in scrollFinish.
	 */
	private final int MARGIN_RATE = 20; // 20を指定で,余白を5%挿絵の幅相当の分確保します。例:10で10%
	
	private final int MIN_DISTANCE = 5; // ベクトルの大きさの最小の長さ（ピクセル）

	private Matrix mIllustMatrix = new Matrix();; // 挿絵のマトリクス操作のための変数
	private PointF mPreviousPoint = new PointF();; // 前回の座標
	private float mOldDistance = 0; // 前回の距離
	private PointF mMidPoint = new PointF();; // 中間点

	/**
	 * Pinch zoom is accepted only strictly above this value and below 20.
	 */
	private float mMinScale = (float)1.0; // 最小のズーム率。リサイズされる場合には変更します。
	private float mScale = (float)1.0;; // 現在の拡大率
	private boolean mIsFixation = false;; // 固定されている（所定の位置に配置されている）
	private boolean mIsAdjusted = false;; // サイズ調整されている
	private boolean mMoveFlag = false;
	// クリック判定中のフラグ
	private boolean mClickFlag = false ;
	// 挿絵が押されたかのフラグ
	private boolean mClick = false ;
	
	private TouchType touchType = TouchType.NONE;			// タッチの処理状態の管理

	public IllustImageView(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public IllustImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}
	
	@Override
	protected 
	void onDetachedFromWindow() {
		setImageBitmap(null);
		setImageDrawable(null);
		setImageBitmap(null);
		setIllustMatrix(new Matrix());
		setIsAdjusted(false);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable drawable = this.getDrawable();
		// Fitting waits until a drawable and a view width exist, and it runs only once per attach.
		if ( null == drawable || drawable.getIntrinsicWidth() == 0 || getWidth() == 0 || isAdjusted() == true) {
			return;
		}
		// 1)描画
		int bound_w = drawable.getIntrinsicWidth();
		int bound_h = drawable.getIntrinsicHeight();
		// With integer division, a 600 px image in a 630 px view gives 600/20 = 30, so the scale
		// is 630/630 = 1.0. A 610 px image also adds only 30.
		mScale = (float)getWidth() / (bound_w / MARGIN_RATE + bound_w); // 余白を確保しつつ、拡大率を計算します
		int scaledWidth = (int) (bound_w * mScale);
		int scaledHeight = (int) (bound_h * mScale);
		
		// 最小のズーム率を更新します
		if(mScale <= 1){
		    // If the image had to shrink to fit, that fitted scale is the zoom floor. Otherwise
		    // the floor is 1.0.
		    mMinScale = mScale;
		}
		else{
		    mMinScale = ACTUAL_SCALE;
		}

		// 画像の描画位置を調整し、初期位置を保持します
		int left = this.getWidth() / 2 - scaledWidth / 2;
		int top = 0;
		// When the scaled image is shorter than the view, top is negative, and translating by -top
		// centres the image vertically. For example, a scaled height of 400 in an 800 px view
		// gives top -200, which moves the image down by 200.
		if (scaledHeight < this.getHeight()) {
			top = scaledHeight / 2 - this.getHeight() / 2;
		}

        // 2)matrix設定
		getIllustMatrix().postScale(mScale, mScale);
		getIllustMatrix().postTranslate(left, -top);

		this.setImageMatrix(getIllustMatrix());
		setIsAdjusted(true);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		this.invalidate();
	}

	public boolean onTouch(View view, MotionEvent event) {
		ImageView imageView = (ImageView) view;

		switch (event.getActionMasked()) {
		// 一点目のタッチ
		case MotionEvent.ACTION_DOWN:
			getPreviousPoint().set(event.getX(), event.getY());
			setTouchType(TouchType.ONE_POINT);
			mClick = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// calcMiddlePoint on the next line overwrites this point with the midpoint of the
			// first two pointers. In two-finger mode, moves are then measured midpoint to
			// midpoint.
			getPreviousPoint().set(event.getX(), event.getY());
			mOldDistance = calcDistance(event);
			calcMiddlePoint(getPreviousPoint(), event);
			setTouchType(TouchType.TWO_POINT);
			mClick = false;
			break;
		// 移動時
		case MotionEvent.ACTION_MOVE:
			TouchType ttype = getTouchType();
			PointF pcurPos = new PointF();
			if (ttype == TouchType.ONE_POINT) {
				pcurPos = new PointF(event.getX(), event.getY());
			} else if (ttype == TouchType.TWO_POINT) {
				calcMiddlePoint(pcurPos, event);
			} else {
				// With no gesture active, the event is not handled, and the matrix is not
				// reapplied.
				return false;
			}

			Drawable drawable = this.getDrawable();
			if ( null == drawable ) {
				return false;
			}
			int w = (int) (drawable.getIntrinsicWidth() * getScale());						// 画像の幅
			int h = (int) (drawable.getIntrinsicHeight() * getScale());						// 画像の高さ
			int vw = this.getWidth();																	// View自体の幅
			int vh = this.getHeight();																	// View自体の高さ
			float dw = 0;
			float dh = 0;

			// Drag is allowed only along an axis where the scaled image is at least as large as
			// the view. On the other axis, the image stays put until scrollFinish centres it.
			if (w - vw >= 0) {
				// X軸の移動距離をdwに代入
				dw = pcurPos.x - getPreviousPoint().x;
			} else {
				dw = 0;
			}

			if (h - vh >= 0) {
				// Y軸の移動距離をdhに代入
				dh = pcurPos.y - getPreviousPoint().y;
			} else {
				dh = 0;
			}

			// The first small move sets the click flag. A further small move, or any large move
			// after it, turns the gesture into a drag. The click flag is read on release.
			if( dw < MIN_DISTANCE && dh < MIN_DISTANCE ){
				if( !mMoveFlag  && !mClickFlag){
					// クリック判定
					mClickFlag = true ;
				}
				else{
					mClickFlag = false ;
					mMoveFlag = true ;
				}
			}
			else {
				if( mClickFlag ){
					mClickFlag = false ;
					mMoveFlag = true ;
				}
			}
			
			// 経過を設定
			getIllustMatrix().postTranslate(dw, dh);

			// 二点時の処理
			if (ttype == TouchType.TWO_POINT) {
				float diffdist = calcDistance(event);
				calcMiddlePoint(getMidPoint(), event);
				// The zoom step is the ratio of finger spreads. For example, 200 to 220 px gives
				// 1.1, so a scale of 1.0 becomes 1.1. The old distance is updated even when the
				// new scale is rejected, so the next ratio starts from the current spread.
				float newscale = diffdist / getOldDistance();
				float calc_scale = getScale() * newscale;
				setOldDistance(diffdist);
				if ((getMinScale() < calc_scale) && calc_scale < 20) {
					setScale(calc_scale);
					mClickFlag = false ;
					mMoveFlag = true ;
					getIllustMatrix().postScale(newscale, newscale, getMidPoint().x, getMidPoint().y);
				}
			}
			getPreviousPoint().set(pcurPos.x, pcurPos.y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any one finger ends the whole gesture. Moves by a remaining finger are then
			// ignored until the next ACTION_DOWN.
			if (getTouchType() != TouchType.NONE) {
				scrollFinish(imageView);
				setTouchType(TouchType.NONE);
				if( mClickFlag ){
					// クリック判定
					mClick = true ;
				}
				mMoveFlag = false ;
			}
			break;
		}
		// The matrix is reapplied after every handled event. Returning false leaves the event for
		// the view's other handlers.
		imageView.setImageMatrix(getIllustMatrix());
		return false;
	}
	
	/**
	 * 画像の移動処理の終了処理。移動が終了位置などについて調整を行います。
	 * 
	 * @param imageView			対象ImageView
	 */
	private void scrollFinish(ImageView imageView) {
		
		Drawable drawable = this.getDrawable();
		if ( null == drawable ) {
			return;
		}

		Matrix m = getIllustMatrix();
		float[] values = new float[9];
		m.getValues(values);
		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];

		// The image's on-screen rectangle is rebuilt from only the translation and mScale, so
		// mScale must match the matrix's actual scale.
		RectF pos = new RectF(x, y, x + drawable.getIntrinsicWidth() * getScale(), y + drawable.getIntrinsicHeight() * getScale());

		int w = (int) (drawable.getIntrinsicWidth() * getScale());
		int h = (int) (drawable.getIntrinsicHeight() * getScale());
		int vw = this.getWidth();
		int vh = this.getHeight();
		float dx = 0;
		float dy = 0;

		// X軸方向の処理
		if (w - vw > 0) {
			// An image wider than the view is pulled back so that no gap shows at its left or
			// right edge. A narrower image is centred horizontally.
			if (0 < pos.left) {
				dx = -pos.left;
			} else if (pos.right < vw) {
				dx = vw - pos.right;
			}
		} else {
			dx = (vw / 2) - pos.left - (w / 2);
		}
		
		// Y軸方向の処理
		if (h - vh > 0) {
			if (0 < pos.top) {
				dy = -pos.top;
			} else if (pos.bottom < vh - vh / MARGIN_RATE) {
				dy = vh - vh / MARGIN_RATE - pos.bottom;
			}
		} else {
			dy = (vh / 2) - pos.top - (h / 2);
		}
		
		// 経過を設定
		getIllustMatrix().postTranslate(dx, dy);
	}
	
	/**
	 * 二点のタッチ時の2点間の距離を算出します。（必ず二点のタッチ時に使用します。）
	 * 
	 * @param event		対象のMotionEvent
	 * @return 二点間の距離
	 */
	private float calcDistance(MotionEvent event) {
		float ret = 0;
		
		// 平方根 sqrt(X軸の距離の平方 + Y軸の距離の平方)
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		ret = (float)Math.sqrt(x * x + y * y);
		return ret;
	}
	
	/**
	 * 二点のタッチ時の2点の中間値を算出します。。（必ず二点のタッチ時に使用します。）
	 * 
	 * @param point		代入先のPointF
	 * @param event		対象のMotionEvent
	 */
	private void calcMiddlePoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	
///////////////				取得,設定メソッド				///////////////
	public Matrix getIllustMatrix() {
		return mIllustMatrix;
	}

	/**
	 * Replaces the matrix object itself. onDetachedFromWindow passes a new Matrix here to reset
	 * the transform.
	 */
	public void setIllustMatrix(Matrix mMatrix) {
		this.mIllustMatrix = mMatrix;
	}

	private PointF getPreviousPoint() {
		return mPreviousPoint;
	}

	private TouchType getTouchType() {
		return touchType;
	}

	private void setTouchType(TouchType type) {
		this.touchType = type;
	}

	public float getOldDistance() {
		return mOldDistance;
	}

	public void setOldDistance(float newDistance) {
		this.mOldDistance = newDistance;
	}

	public PointF getMidPoint() {
		return mMidPoint;
	}

	/**
	 * Only the bookkeeping value changes. The matrix is left as it is.
	 */
	public void setScale(float newScale) {
		mScale = newScale;
	}

	public float getScale() {
		return mScale;
	}

	
///////////////				以下の変数を使用する場合、実装する場合要修正				///////////////
	// TODO 以下の変数を使用する場合、実装する場合要修正
	protected void fix() {
		setIsFixation(true);
	}

	public Boolean isFixation() {
		return mIsFixation;
	}

	private void setIsFixation(Boolean newIsFixation) {
		mIsFixation = newIsFixation;
	}

	public Boolean isAdjusted() {
		return mIsAdjusted;
	}

	/**
	 * @param mIsAdjusted the mIsAdjusted to set
	 */
	public void setIsAdjusted(Boolean mIsAdjusted) {
		this.mIsAdjusted = mIsAdjusted;
	}

	/**
	 * @return ズームの最小値
	 */
	public float getMinScale() {
		return mMinScale;
	}

	/**
	 * @param mMinScale ズームの最小値
	 */
	public void setMinScale(float mMinScale) {
		this.mMinScale = mMinScale;
	}
	
	/**
	 * クリックするとtrue
	 * @return
	 */
	public boolean isClick(){
	    // Set on a release that still held the click flag, and reset by the next ACTION_DOWN or
	    // ACTION_POINTER_DOWN.
	    return mClick ;
	}
}

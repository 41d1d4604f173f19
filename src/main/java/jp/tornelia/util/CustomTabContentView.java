/*
 * Builds a tab indicator view: the four-argument constructor inflates the custom_tabwidget layout
 * into this FrameLayout, sets its image resource and title text, then sets the frame's padding.
 * The three-argument constructor passes CENTER as the alignment.
 */
package jp.tornelia.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.tornelia.R;

/**
 * カスタマイズしたタブコンテンツ用のView
 *
 */
public class CustomTabContentView extends FrameLayout
{
	/**
	 * Taken from the context's LAYOUT_INFLATER_SERVICE in the constructor and kept on the
	 * instance.
	 */
	LayoutInflater mInflater;

	/**
	 * 左詰め
	 */
	public static final int LEFT = 2;
	/**
	 * 中央
	 */
	public static final int CENTER = 1;
	/**
	 * 右詰
	 */
	public static final int RIGHT = 3;
	/**
	 * レイアウト変更なし
	 */
	public static final int NONE = 0;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param title
	 * @param image
	 */
	public CustomTabContentView(Context context, String title, int image)
	{
		// Callers that give no alignment get CENTER.
		this(context, title, image, CENTER);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param title
	 * @param image
	 * @param align
	 */
	public CustomTabContentView(Context context, String title, int image, int align)
	{
		super(context);
		mInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Because this frame is passed as root, the layout is attached as its child and the call
		// returns this frame, so the lookups below search the new children.
		View layout = mInflater.inflate(R.layout.custom_tabwidget, this);

		((ImageView) layout.findViewById(R.id.imageviewTab)).setImageResource(image);
		((TextView) layout.findViewById(R.id.textviewTab)).setText(title);

		int top = 0;
		int bottom = 0;

		switch (align)
		{
			case NONE:
				break;
			case LEFT:
				break;
			case CENTER:
				break;
			case RIGHT:
				break;
			default:
				break;
		}

		setPadding(0, top, 0, bottom);
	}
}

/*
 * A frame that sizes itself to its content and holds the favorite layout that the favorite action
 * provider also inflates.
 */
package jp.tornelia.actionbar_provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.tornelia.R;

public class ActionViewFavorite extends FrameLayout {

	public ActionViewFavorite(Context context) {
		super(context);

		// Set here so the frame wraps its content before any parent supplies params.
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// attachToRoot already adds the inflated layout to this view
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.action_provider_favorite, this, true);
	}
}

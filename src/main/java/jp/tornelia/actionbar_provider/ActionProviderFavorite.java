/*
 * Provides the favorite action's view and leaves the default action to the superclass.
 */
package jp.tornelia.actionbar_provider;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;

import jp.tornelia.R;

public class ActionProviderFavorite extends ActionProvider {

	private Context mContext;

	public ActionProviderFavorite(Context context) {
		super(context);

		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		// A null parent means layout attributes on the inflated root are ignored, and each call
		// builds a new view.
		return (LayoutInflater.from(mContext)).inflate(R.layout.action_provider_favorite, null);
	}

	@Override
	public boolean onPerformDefaultAction() {
		return super.onPerformDefaultAction();
	}
}

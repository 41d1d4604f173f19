/*
 * Gives a menu item a submenu built from the font menu resource. All of its items share one click
 * listener, held in a static field for every instance. The listener must be set after a provider
 * is constructed, because each constructor resets it to null.
 */
package jp.tornelia.actionbar_provider;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import jp.tornelia.R;

public class NovelFontActionProvider extends ActionProvider {

	private Context mContext;
	private static MenuItem.OnMenuItemClickListener		mSubMenuListener2;

	public NovelFontActionProvider(Context context) {
		super(context);

		mContext = context;

		mSubMenuListener2 = null;
	}

	public static void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
		mSubMenuListener2 = listener;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean onPerformDefaultAction() {
		return super.onPerformDefaultAction();
	}


	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {

		// Clearing first stops a repeated prepare from appending a second copy of the items.
		subMenu.clear();

		MenuInflater inflater = new MenuInflater(mContext);
		inflater.inflate(R.menu.provider_menu, subMenu);

		for (int i = 0; i < subMenu.size(); i++) {
			if (mSubMenuListener2 != null) {
				subMenu.getItem(i).setOnMenuItemClickListener(mSubMenuListener2);
			}
		}
	}

}

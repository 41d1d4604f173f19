/*
 * The logged-in user's profile page: sets the "my profile" title, marks itself as a top-menu
 * screen, and on resume prompts for login when no one is logged in.
 */
package jp.tornelia.module.person;

import android.view.Menu;

import jp.tornelia.R;

/**
 * ログインユーザーのプロフィール詳細ページ
 *
 */
public class MyProfileActivity extends ProfileActivity {


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		displayTitle(getString(R.string.profile_myprofile));
		return true;
	}
	
	@Override
	public boolean isTopMenuActivity() {
		return true;
	}

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}
}

package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.common.BaseActivity;

/**
 * お気に入り管理（ログイン必須）
 */
public class FavoriteActivity extends BaseActivity {

	@Override
	protected void doOnResume() {
		// ログイン状態が変わっていれば再読込（BaseActivity）し、未ログインならログインを促す
		super.doOnResume();
		promptLoginIfNologin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.activity_common);

		// FragmentManageFavoriteは自分の情報を使うので、未ログインでは追加しない
		if (TorneliaApplication.isLogin()) {
			Fragment fragment = new FragmentManageFavorite();
			fragment.setArguments(new Bundle());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.layoutContainer, fragment);
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		displayTitle("お気に入り");
		return true;
	}

	@Override
	public boolean isTopMenuActivity() {
		return true;
	}
}

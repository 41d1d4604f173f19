package jp.tornelia.module.novel.manage;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

/**
 * シリーズ管理：自分のシリーズ一覧（ログイン必須）
 * 追加メニューの選択はFragmentManageNovelSeriesが処理する。
 */
public class ManageSeriesListActivity extends BaseActivity {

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

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.layoutContainer, new FragmentManageNovelSeries());
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manage_series_list, menu);
		displayTitle("シリーズ管理");
		return true;
	}

	@Override
	public boolean isTopMenuActivity() {
		return true;
	}
}

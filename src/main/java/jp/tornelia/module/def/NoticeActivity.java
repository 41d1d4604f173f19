package jp.tornelia.module.def;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

/**
 * 通知一覧（ログイン必須）
 */
public class NoticeActivity extends BaseActivity {

	private static final String FRAGMENT_NOTICE = "FragmentNotice";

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
		ft.add(R.id.layoutContainer, new FragmentNotice(), FRAGMENT_NOTICE);
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notice_read_all, menu);
		displayTitle("通知");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_menu_read_all) {
			((FragmentNotice) getSupportFragmentManager().findFragmentByTag(FRAGMENT_NOTICE)).readAllNotices();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean isTopMenuActivity() {
		return true;
	}
}

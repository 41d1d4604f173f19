package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TabHost;
import android.widget.TextView;

import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.util.TabPagerAdapter;

/**
 * しおり（ログイン不要）
 * ログイン中はサーバのしおり、未ログインでは端末内のしおりを小説・マンガのタブで表示する。
 */
public class BookmarkActivity extends BaseActivity {

	TabHost mTabHost;
	TabPagerAdapter mTabsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.tab_bottom);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabsAdapter = new TabPagerAdapter(this, mTabHost, (ViewPager) findViewById(R.id.pager));

		if (TorneliaApplication.isLogin()) {
			addTab("novel", "小説", FragmentManageBookmark.class);
			addTab("manga", "マンガ", FragmentManageBookmarkManga.class);
		} else {
			// 端末内のしおりは両方ともこのActivityのLoaderManagerを使う（id 0, 1）
			addTab("novel", "小説", FragmentManageBookmarkLocal.class);
			addTab("manga", "マンガ", FragmentManageBookmarkLocalManga.class);
		}
	}

	private void addTab(String tag, String label, Class<?> clss) {
		TextView v = new TextView(this);
		v.setText(label);
		v.setTextColor(getResources().getColor(R.color.tab_textcolor));
		v.setBackgroundResource(R.color.tab_background);
		v.setGravity(Gravity.CENTER);
		v.setTextSize(12);
		mTabsAdapter.addTab(mTabHost.newTabSpec(tag).setIndicator(v), clss, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		displayTitle("しおり");
		return true;
	}

	@Override
	public boolean isTopMenuActivity() {
		return true;
	}
}

package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.TabHost;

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
			mTabsAdapter.addTab("novel", "小説", FragmentManageBookmark.class, null);
			mTabsAdapter.addTab("manga", "マンガ", FragmentManageBookmarkManga.class, null);
		} else {
			// 端末内のしおりは両方ともこのActivityのLoaderManagerを使う（id 0, 1）
			mTabsAdapter.addTab("novel", "小説", FragmentManageBookmarkLocal.class, null);
			mTabsAdapter.addTab("manga", "マンガ", FragmentManageBookmarkLocalManga.class, null);
		}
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

package jp.tornelia.module.novel.manage;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.TabHost;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.util.TabPagerAdapter;

/**
 * シリーズ管理：シリーズ内の小説と、追加できる小説のタブ（ログイン必須）
 * extra "NovelSeries" が必要。
 */
public class ManageSeriesNovelListActivity extends BaseActivity {

	ApiDataStructure.NovelSeries mNovelSeries;
	TabHost mTabHost;
	TabPagerAdapter mTabsAdapter;

	@Override
	protected void doOnResume() {
		// ログイン状態が変わっていれば再読込（BaseActivity）し、未ログインならログインを促す
		super.doOnResume();
		promptLoginIfNologin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.tab_bottom);
		mNovelSeries = getIntent().getParcelableExtra("NovelSeries");

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabsAdapter = new TabPagerAdapter(this, mTabHost, (ViewPager) findViewById(R.id.pager));

		mTabsAdapter.addTab("list", "シリーズ内の小説", FragmentManageNovelListOfSeries.class,
				FragmentManageNovelListOfSeries.createBundle(mNovelSeries));
		mTabsAdapter.addTab("add", "小説を追加", FragmentManageSeriesNovelListAdd.class,
				FragmentManageSeriesNovelListAdd.createBundle(mNovelSeries));
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		displayTitle(mNovelSeries.title);
		return true;
	}
}

package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.TabHost;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.util.TabPagerAdapter;

/**
 * プロフィール：投稿作品（小説・マンガ・イラストのタブ）
 */
public class ProfileWorksActivity extends BaseActivity {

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

		Bundle args = new Bundle();
		args.putInt("person_id", getIntent().getIntExtra("person_id", 0));
		mTabsAdapter.addTab("novel", "小説", FragmentProfileNovelList.class, args);
		mTabsAdapter.addTab("manga", "マンガ", FragmentProfileMangaList.class, args);
		mTabsAdapter.addTab("illust", "イラスト", FragmentProfileIllustList.class, args);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		displayTitle("投稿作品");
		return true;
	}
}

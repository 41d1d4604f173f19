package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.TabHost;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.util.TabPagerAdapter;

/**
 * プロフィール：お気に入り（小説・マンガ・会員のタブ）
 */
public class ProfileFavoriteActivity extends BaseActivity {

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
		// 各タブがタイトルを表示する
		args.putBoolean("display_title", true);
		mTabsAdapter.addTab("novel", "小説", FragmentFavoriteNovel.class, args);
		mTabsAdapter.addTab("manga", "マンガ", FragmentFavoriteManga.class, args);
		mTabsAdapter.addTab("people", "会員", FragmentFavoritePeople.class, args);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		displayTitle("お気に入り");
		return true;
	}
}

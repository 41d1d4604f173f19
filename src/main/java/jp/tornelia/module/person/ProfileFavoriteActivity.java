package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TabHost;
import android.widget.TextView;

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
		addTab("novel", "小説", FragmentFavoriteNovel.class, args);
		addTab("manga", "マンガ", FragmentFavoriteManga.class, args);
		addTab("people", "会員", FragmentFavoritePeople.class, args);
	}

	private void addTab(String tag, String label, Class<?> clss, Bundle args) {
		TextView v = new TextView(this);
		v.setText(label);
		v.setTextColor(getResources().getColor(R.color.tab_textcolor));
		v.setBackgroundResource(R.color.tab_background);
		v.setGravity(Gravity.CENTER);
		v.setTextSize(12);
		mTabsAdapter.addTab(mTabHost.newTabSpec(tag).setIndicator(v), clss, args);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		displayTitle("お気に入り");
		return true;
	}
}

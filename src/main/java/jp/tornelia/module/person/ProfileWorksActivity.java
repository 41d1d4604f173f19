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
		addTab("novel", "小説", FragmentProfileNovelList.class, args);
		addTab("manga", "マンガ", FragmentProfileMangaList.class, args);
		addTab("illust", "イラスト", FragmentProfileIllustList.class, args);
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
		displayTitle("投稿作品");
		return true;
	}
}

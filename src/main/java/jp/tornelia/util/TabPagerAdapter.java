package jp.tornelia.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import jp.tornelia.R;

/**
 * Keeps a TabHost and a ViewPager in step: tab i shows page i, a Fragment of the class given to
 * addTab. The constructors register the adapter as the pager's adapter and both listeners.
 */
public class TabPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private final Context mContext;
	protected final TabHost mTabHost;
	protected final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	static final class TabInfo {
		final String tag;
		final Class<?> clss;
		final Bundle args;
		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * TabHost needs content for every tab; the pager shows the real one, so an empty view is given.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;
		public DummyTabFactory(Context context) {
			mContext = context;
		}
		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		this(activity, activity.getSupportFragmentManager(), tabHost, pager);
	}

	/**
	 * For a pager inside a fragment's view: pages are child fragments.
	 */
	public TabPagerAdapter(Fragment fragment, TabHost tabHost, ViewPager pager) {
		this(fragment.getActivity(), fragment.getChildFragmentManager(), tabHost, pager);
	}

	private TabPagerAdapter(Context context, FragmentManager fm, TabHost tabHost, ViewPager pager) {
		super(fm);
		mContext = context;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		mTabHost.addTab(tabSpec);
		notifyDataSetChanged();
	}

	/**
	 * A tab whose indicator is a plain label in the tab colours.
	 */
	public void addTab(String tag, String label, Class<?> clss, Bundle args) {
		TextView v = new TextView(mContext);
		v.setText(label);
		v.setTextColor(mContext.getResources().getColor(R.color.tab_textcolor));
		v.setBackgroundResource(R.color.tab_background);
		v.setGravity(Gravity.CENTER);
		v.setTextSize(12);
		addTab(mTabHost.newTabSpec(tag).setIndicator(v), clss, args);
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

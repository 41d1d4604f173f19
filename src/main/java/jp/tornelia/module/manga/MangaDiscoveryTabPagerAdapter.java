/*
 * Extends the tab-to-pager adapter so that switching tabs on the manga discovery screen also loads
 * that tab's list.
 */
package jp.tornelia.module.manga;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import jp.tornelia.common.FragmentMangaListDiscoveryBase;
import jp.tornelia.util.TabPagerAdapter;

public class MangaDiscoveryTabPagerAdapter extends TabPagerAdapter {
	public MangaDiscoveryTabPagerAdapter(FragmentActivity activity, TabHost tabHost,
			ViewPager pager) {
		super(activity, tabHost, pager);
	}

	public MangaDiscoveryTabPagerAdapter(Fragment fragment,
			TabHost tabHost, ViewPager pager) {
		super(fragment, tabHost, pager);
	}

	@Override
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(position);
		// Every tab not tagged "tag" must hold a FragmentMangaListDiscoveryBase, because it is
		// cast to that type and asked to getListViewData each time it is selected.
		if(tabId.equals("tag")){
		}else{
			FragmentMangaListDiscoveryBase f = (FragmentMangaListDiscoveryBase) instantiateItem(
					mViewPager, position);
			f.getListViewData();
		}
	}

}

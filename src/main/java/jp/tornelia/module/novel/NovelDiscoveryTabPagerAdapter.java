/*
 * Moves the pager to match the selected tab and tells that tab's list fragment to load its data,
 * once on every tab change.
 */
package jp.tornelia.module.novel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import jp.tornelia.common.FragmentNovelListDiscoveryBase;
import jp.tornelia.util.TabPagerAdapter;

/**
 * NovelDiscoveryActivity用のTabPagerAdapterクラス
 *
 */
public class NovelDiscoveryTabPagerAdapter extends TabPagerAdapter {

    public NovelDiscoveryTabPagerAdapter(FragmentActivity activity,
            TabHost tabHost, ViewPager pager) {
        super(activity, tabHost, pager);
    }

    public NovelDiscoveryTabPagerAdapter(Fragment fragment, TabHost tabHost,
            ViewPager pager) {
        super(fragment, tabHost, pager);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab index doubles as the pager position. Every tab except "tag" must hold a
        // FragmentNovelListDiscoveryBase, or the cast below fails. Its data is fetched again on
        // each switch, not only the first time.
        int position = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(position);
        if (!tabId.equals("tag")) {
            FragmentNovelListDiscoveryBase f = (FragmentNovelListDiscoveryBase) instantiateItem(
                    mViewPager, position);
            f.getListViewData();
        }
    }

}

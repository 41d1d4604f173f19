package jp.tornelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TabHost;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;

public class AppStartTest extends AppTestBase {
	/** Android's start: the manifest's Application, then its launcher activity; the drawer opens from it. */
	@Test
	public void launcherShowsNovelDiscoveryWithTabsAndDrawer() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TorneliaApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.tornelia");
		BaseActivity activity = (BaseActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(BaseActivity.class), launch).setup().get();
		assertTrue(activity instanceof NovelDiscoveryActivity);

		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("rank", tabs.getCurrentTabTag());
		assertEquals(2, pager.getCurrentItem());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View menu = activity.findViewById(R.id.fragmentDrawerMenu);
		waitOnClock(() -> {
			// The drawer slides in on draw passes, which Robolectric makes only when asked.
			drawer.computeScroll();
			return drawer.isDrawerOpen(menu);
		});
	}
}

package jp.tornelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TabHost;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.tornelia.api.ApiArrayRequest;
import jp.tornelia.api.ApiArrayResult;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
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

	/** The answer's JSON as Volley hands it to the request, under a Content-Type that names no charset. */
	private static Object parsed(Request<?> request, String json) throws Exception {
		Method parse = Request.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
		parse.setAccessible(true);
		return ((Response<?>) parse.invoke(request, new NetworkResponse(200, json.getBytes("UTF-8"),
				Collections.singletonMap("Content-Type", "application/json"), false))).result;
	}

	/** JSON is UTF-8 when its Content-Type names no charset: Japanese text of one work and of a list is read as sent. */
	@Test
	public void answerWithoutCharsetReadAsUtf8() throws Exception {
		ApiResult one = (ApiResult) parsed(new ApiRequest(Request.Method.GET, Constants.URL_BASE, null, null, null,
				ApiDataStructure.PublicNovel.class, null), "{\"title\":\"春の小説\"}");
		assertEquals("春の小説", ((ApiDataStructure.PublicNovel) one.getApiData()).title);
		ApiArrayResult list = (ApiArrayResult) parsed(new ApiArrayRequest(Request.Method.GET, Constants.URL_BASE, null, null, null,
				ApiDataStructure.PublicNovel[].class, null), "[{\"title\":\"春の小説\"}]");
		assertEquals("春の小説", ((ApiDataStructure.PublicNovel) list.getApiData()[0]).title);
	}
}

/*
 * Runs the series-management screens under Robolectric against the service seeded by data(), in
 * which member 1 owns two series and member 2 owns one. openSeriesList logs in from saved
 * credentials, taps the drawer entry and waits for the list to show only member 1's two series.
 * openSeries then taps one of those rows and returns the started screen, whose pager holds the
 * novels already in the series on page IN_SERIES and the novels that can be added on page
 * CANDIDATES. The tests cover listing, creating through a web dialog, deleting, removing and
 * adding novels, and being sent to login when logged out.
 */
package jp.tornelia.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure.NovelSeries;
import jp.tornelia.api.ApiDataStructure.PublicNovel;
import jp.tornelia.common.FragmentListBase2;
import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.manage.ManageNovelActivity;
import jp.tornelia.module.novel.manage.ManageSeriesListActivity;
import jp.tornelia.module.novel.manage.ManageSeriesNovelListActivity;

/** MS1–MS5: the author's series, their novels and adding novels to them, against the replacement service. */
public class ManageSeriesTest extends ManageTestBase {

	@Override
	protected String data() {
		// Series 1 holds novel 10 and series 2 has no novel_ids, so series 2 is the empty one.
		// Novel 20 and series 3 belong to member 2, so they must never reach member 1's lists,
		// which is why the series list waits for exactly two rows and why 夏の小説 (novel 11) is the
		// only candidate in ms5.
		return """
				{"members":[{"user_id":1,"name":"花子","email":"hanako@example.com","password":"secret"},
				  {"user_id":2,"name":"太郎","email":"taro@example.com","password":"secret"}],
				 "works":[
				  {"id":10,"content_type":"novel","author_id":1,"title":"春の小説","is_public":1,"update_time":"2026-01-03 00:00:00"},
				  {"id":11,"content_type":"novel","author_id":1,"title":"夏の小説","is_public":1,"update_time":"2026-01-02 00:00:00"},
				  {"id":20,"content_type":"novel","author_id":2,"title":"太郎の小説","is_public":1,"update_time":"2026-01-04 00:00:00"}],
				 "series":[{"id":1,"author_id":1,"title":"季節のシリーズ","novel_ids":[10]},
				  {"id":2,"author_id":1,"title":"空のシリーズ"},
				  {"id":3,"author_id":2,"title":"太郎のシリーズ","novel_ids":[20]}]}
				""";
	}

	/** Logs in and opens シリーズ管理 from the drawer. */
	private ManageSeriesListActivity openSeriesList() {
		// Credentials are saved before the home screen starts, so it logs in on its own; without
		// them the drawer entry stays GONE, as loggedOutIsSentToLogin checks.
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_mng_series).performClick();
		ManageSeriesListActivity list = started(home, ManageSeriesListActivity.class);
		// The rows come from a request to the service, so the list is read only once both of the
		// member's series have arrived.
		waitRows(seriesOf(list), 2);
		return list;
	}

	/**
	 * The fragment is looked up again on each call, so a test always reads the fragment that sits
	 * in layoutContainer at that moment.
	 */
	private static ListFragment seriesOf(ManageSeriesListActivity a) {
		return (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.layoutContainer);
	}

	/** The screen of the series in that row (0: 空のシリーズ, 1: 季節のシリーズ). */
	private ManageSeriesNovelListActivity openSeries(int row) {
		ManageSeriesListActivity list = openSeriesList();
		tap(seriesOf(list), row);
		return started(list, ManageSeriesNovelListActivity.class);
	}

	/**
	 * Page indices of the series screen's ViewPager, which has exactly two pages, as ms1 asserts.
	 */
	private static final int IN_SERIES = 0, CANDIDATES = 1;

	/**
	 * page() switches the pager and waits until the adapter has made the fragment for that page,
	 * so the returned list already has a view.
	 */
	private static ListFragment tab(ManageSeriesNovelListActivity a, int n) {
		return page(a, (ViewPager) a.findViewById(R.id.pager), n);
	}

	/**
	 * Toasts follow the service's answer, so this polls until the newest toast carries the
	 * expected text.
	 */
	private static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void ms1ListsOwnSeriesWithAddActionAndOpensOne() {
		ManageSeriesListActivity list = openSeriesList();
		assertEquals(Arrays.asList("空のシリーズ", "季節のシリーズ"), rows(seriesOf(list)));	// newest first
		assertEquals("シリーズ管理", list.getSupportActionBar().getTitle());
		// The options menu is inflated into a MenuBuilder by calling onCreateOptionsMenu directly,
		// so no toolbar has to be laid out to see the add item.
		MenuBuilder menu = new MenuBuilder(list);
		list.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_menu_series_add));

		tap(seriesOf(list), 1);
		ManageSeriesNovelListActivity series = started(list, ManageSeriesNovelListActivity.class);
		assertEquals("季節のシリーズ", series.getSupportActionBar().getTitle());
		assertEquals(2, ((ViewPager) series.findViewById(R.id.pager)).getAdapter().getCount());
	}

	/** MS1: a recycled row that showed a series' picture shows none for a series without works. */
	@Test
	public void ms1RecycledRowOfASeriesWithoutPicture() {
		ListFragment series = seriesOf(openSeriesList());
		ListAdapter a = series.getListAdapter();
		// Row 1 (the series holding novel 10) is built first and then handed back as the
		// convertView for row 0 (the empty series), so the row's image must be reset during the
		// rebind rather than keep the earlier URL.
		View recycled = a.getView(0, a.getView(1, null, series.getListView()), series.getListView());
		assertNull(((NetworkImageView) recycled.findViewById(R.id.test_icon)).getImageURL());
	}

	@Test
	public void ms2CreateSeriesWebDialog() {
		ManageSeriesListActivity list = openSeriesList();
		shadowOf(list).clickMenuItem(R.id.action_menu_series_add);
		WebView web = webView(dialogView(seriesOf(list)));
		String url = Constants.URL_BASE + "manage/series/create";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// Only the redirect to ?frm=created is simulated; the client must take it over (return
		// true), which shows the toast and closes the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?frm=created"));
		toast("シリーズを新しく作成しました");
		waitFor(() -> seriesOf(list).getChildFragmentManager().findFragmentByTag("dialog") == null);
		assertEquals(2, waitRows(seriesOf(list), 2).size());	// reloaded when the dialog closed
	}

	@Test
	public void ms3DeleteSeries() {
		ManageSeriesListActivity list = openSeriesList();
		// Row 0 is the empty series, so after the delete and the reload only the series holding
		// novel 10 is left.
		longPressPick(seriesOf(list), 0, "削除");
		toast("削除しました");
		assertEquals(Arrays.asList("季節のシリーズ"), waitRows(seriesOf(list), 1));
	}

	@Test
	public void ms4SeriesNovelsOpenAndRemove() {
		ManageSeriesNovelListActivity series = openSeries(1);
		ListFragment novels = tab(series, IN_SERIES);
		waitRows(novels, 1);
		// row() joins the visible texts with "|", so the title comes first and the author line
		// second.
		assertTrue(row(novels, 0).startsWith("春の小説|花子 著"));
		tap(novels, 0);
		Intent manage = shadowOf(series).getNextStartedActivity();
		assertEquals(ManageNovelActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals(10, ((PublicNovel) manage.getParcelableExtra("PublicNovel")).id);

		// The removal empties the tab; the screen is then opened again from the same NovelSeries
		// extra to show that the removal reached the service and not only the local adapter.
		longPressPick(novels, 0, "削除");
		toast("削除しました");
		waitRows(novels, 0);
		NovelSeries s = series.getIntent().getParcelableExtra("NovelSeries");
		ListFragment again = tab(start(ManageSeriesNovelListActivity.class, new Intent().putExtra("NovelSeries", s)), IN_SERIES);
		assertEquals(0, waitRows(again, 0).size());
	}

	@Test
	public void ms5AddNovelToSeries() {
		ManageSeriesNovelListActivity series = openSeries(0);
		ListFragment candidates = tab(series, CANDIDATES);
		// Novel 20 is also left out, because it belongs to the other member.
		assertTrue(waitRows(candidates, 1).get(0).startsWith("夏の小説"));	// 春の小説 is in a series already
		tap(candidates, 0);
		toast("追加しました");
		// Once novel 11 is added, no candidate is left, so the list shows its empty view with this
		// message.
		waitRows(candidates, 0);
		assertEquals("追加できる小説がありません", emptyText(candidates));

		NovelSeries s = series.getIntent().getParcelableExtra("NovelSeries");
		// A fresh screen reads the series from the service again, which proves the addition was
		// stored there.
		ListFragment novels = tab(start(ManageSeriesNovelListActivity.class, new Intent().putExtra("NovelSeries", s)), IN_SERIES);
		assertTrue(waitRows(novels, 1).get(0).startsWith("夏の小説|花子 著"));
	}

	private static String emptyText(ListFragment f) {
		// FragmentListBase2 shows its empty scroll view only after a load came back with nothing,
		// so the text is read once that view is visible; its first child holds the message.
		waitFor(() -> ((FragmentListBase2) f).getEmptyScrollView().getVisibility() == View.VISIBLE);
		return ((TextView) ((FragmentListBase2) f).getEmptyScrollView().getChildAt(0)).getText().toString();
	}

	/** Logged out, the drawer has no シリーズ管理, and the screen itself sends the member to the login screen. */
	@Test
	public void loggedOutIsSentToLogin() {
		// No credentials are saved here, so the home screen stays logged out.
		Activity home = start(NovelDiscoveryActivity.class, null);
		assertEquals(View.GONE, home.findViewById(R.id.fragment_sidemenu_son_mng_series).getVisibility());
		ManageSeriesListActivity list = start(ManageSeriesListActivity.class, new Intent());
		// Starting the list screen directly, without any login, must start LoginActivity next.
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}

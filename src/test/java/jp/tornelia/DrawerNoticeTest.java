/*
 * Robolectric tests for the back-press exit, the side drawer and its search, the notice list with
 * its unread badge, and recovery from a session cookie the service has forgotten. data() seeds the
 * stub service with two members, two public novels by member 2, and four notices: three for member
 * 1, two of them unread, and one for member 2. The tests act as a user would: log in automatically
 * with saved credentials, click a drawer item, follow the started activity, then wait for the
 * asynchronous load before checking adapters, row colours, toasts and the badge. Read state is
 * kept on the service, so reopening the list or logging in again shows what earlier clicks
 * changed.
 */
package jp.tornelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.Request;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.module.def.FragmentNotice;
import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.def.NoticeActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.NovelSearchActivity;
import jp.tornelia.stubserver.StubServer;

/** A2–A4 (leaving, drawer, drawer search), NT1–NT3 (notices and the badge), B2's stale-cookie fallback. */
public class DrawerNoticeTest extends AppTestBase {
	/**
	 * The two message colours of notice rows; nt1 shows the mapping: unread row 0 is BLACK and the
	 * read row 1 is GREY.
	 */
	private static final int BLACK = Color.parseColor("#000000"), GREY = Color.parseColor("#666666");

	/** Hanako (1) has two unread notices (one on a novel, one on her profile) and a read one; Taro (2) one unread. */
	@Override
	protected String data() {
		// The notices appear in the order the list is expected to show them: row 0 is the unread
		// novel comment, row 1 the read update, row 2 the unread profile message. Member 1's two
		// unread notices are why the badge is expected to read "2".
		return "{\"members\":[{\"user_id\":1,\"name\":\"花子\",\"email\":\"hanako@example.com\",\"password\":\"secret\"},"
				+ "{\"user_id\":2,\"name\":\"太郎\",\"email\":\"taro@example.com\",\"password\":\"pw\"}],"
				+ "\"works\":[" + work(10, "春の小説") + "," + work(11, "夏の物語") + "],"
				+ "\"notices\":[" + notice(1, 1, 1, "novelComment", "春の小説にコメントがつきました", "2026-01-03 00:00:00")
				+ "," + notice(2, 1, 0, "novelUpdate", "春の小説が更新されました", "2026-01-02 00:00:00")
				+ "," + notice(3, 1, 1, "userComment", "プロフにメッセージがつきました", "2026-01-01 00:00:00")
				+ "," + notice(4, 2, 1, "novelComment", "太郎への通知", "2026-01-01 00:00:00") + "]}";
	}

	/**
	 * One public novel by member 2 with a single section whose id is ten times the work id, so
	 * work(10, …) has section 100.
	 */
	private static String work(int id, String title) {
		return "{\"id\":" + id + ",\"content_type\":\"novel\",\"author_id\":2,\"title\":\"" + title + "\",\"is_public\":1,"
				+ "\"release_time\":\"2026-01-01 00:00:00\",\"update_time\":\"2026-01-01 00:00:00\",\"sections\":[{\"id\":" + id * 10 + ",\"title\":\"一\",\"body\":\"本文\"}]}";
	}

	/**
	 * unread is the service's is_unread flag, 1 or 0. Every notice points at novel 10 through
	 * type_param_1, which is why tapping a novel notice opens the cover with novelId 10. Whether a
	 * tap opens anything depends on type, and in nt1 a userComment opens nothing.
	 */
	private static String notice(int id, int userId, int unread, String type, String message, String time) {
		return "{\"id\":" + id + ",\"user_id\":" + userId + ",\"is_unread\":" + unread + ",\"type\":\"" + type
				+ "\",\"content_type\":\"novel\",\"type_param_1\":10,\"message\":\"" + message + "\",\"create_time\":\"" + time + "\"}";
	}

	private static String startedClass(Activity a) {
		// Takes the next started intent off the shadow's queue, so each call sees a different
		// intent; with none queued the chained getComponent call throws.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static String badge(Activity a) {
		TextView count = (TextView) a.findViewById(R.id.textViewUnreadnoticecount);
		// Hidden badge yields "", so a cleared badge can be told apart from one showing a count.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** NoticeActivity as the drawer opens it, once its list has loaded. */
	private static NoticeActivity openNotices(Activity from) {
		// This drawer item is GONE while logged out (see a3), so callers must log in first.
		from.findViewById(R.id.fragment_sidemenu_son_mng_notice).performClick();
		NoticeActivity notices = (NoticeActivity) follow(from);
		// The list fills asynchronously from the service; without this wait the adapter could
		// still be empty when callers read rows.
		waitFor(() -> list(notices).getListAdapter().getCount() > 0);
		return notices;
	}

	private static FragmentNotice list(NoticeActivity a) {
		// Looked up by tag on every call, so callers always get the fragment currently attached to
		// that activity.
		return (FragmentNotice) a.getSupportFragmentManager().findFragmentByTag("FragmentNotice");
	}

	/** The message colour of each row, as the list draws it. */
	private static int color(NoticeActivity a, int position) {
		FragmentNotice f = list(a);
		// Builds a fresh row with no convertView, so the colour reflects the adapter's current
		// data rather than a row drawn earlier.
		View row = f.getListAdapter().getView(position, null, f.getListView());
		return ((TextView) row.findViewById(R.id.textViewMessage)).getCurrentTextColor();
	}

	private static String sessionCookie() {
		// Reads the process-wide java.net cookie store for the base URL. The cast requires the
		// default CookieHandler to be a CookieManager. Returns null when no cookie has the session
		// name.
		for (HttpCookie c : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(Constants.URL_BASE))) {
			if (c.getName().equals(Constants.APIKEY_NAME)) {
				return c.getValue();
			}
		}
		return null;
	}

	@Test
	public void a2FirstBackOnlyWarnsSecondLeavesAfterAd() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, null);
		home.onBackPressed();
		assertEquals(home.getString(R.string.msg_exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void a3DrawerItemsOpenTheirScreensAndHighlightCurrent() {
		NovelDiscoveryActivity out = start(NovelDiscoveryActivity.class, null);
		// A login-only item clicked while logged out starts LoginActivity instead of its own
		// screen.
		out.findViewById(R.id.fragment_sidemenu_son_mng_novel).performClick();	// login-only, shown logged out
		assertEquals(LoginActivity.class.getName(), startedClass(out));
		assertEquals(View.GONE, out.findViewById(R.id.fragment_sidemenu_son_mng_notice).getVisibility());

		saveCredentials(true);
		Activity home = autoLoggedInHome();
		// On the discovery home, the discovery item carries the highlight colour rgb(200, 200,
		// 200).
		assertEquals(Color.rgb(200, 200, 200), ((ColorDrawable) home.findViewById(R.id.fragment_sidemenu_son_discovery).getBackground()).getColor());
		// Pairs of drawer item id and expected activity class, relative to jp.tornelia.module.
		Object[][] items = {
				{ R.id.fragment_sidemenu_son_illustDiscovery, "illust.IllustDiscoveryActivity" },
				{ R.id.fragment_sidemenu_son_mangaDiscovery, "manga.MangaDiscoveryActivity" },
				{ R.id.fragment_sidemenu_son_mng_bookmark, "person.BookmarkActivity" },
				{ R.id.fragment_sidemenu_son_mng_favorite, "person.FavoriteActivity" },
				{ R.id.fragment_sidemenu_son_mng_notice, "def.NoticeActivity" },
				{ R.id.fragment_sidemenu_son_mng_novel, "novel.manage.ManageNovelListActivity" },
				{ R.id.fragment_sidemenu_son_mng_illust, "illust.manage.ManageIllustListActivity" },
				{ R.id.fragment_sidemenu_son_mng_manga, "manga.manage.ManageMangaListActivity" },
				{ R.id.fragment_sidemenu_son_mng_series, "novel.manage.ManageSeriesListActivity" },
				{ R.id.fragment_sidemenu_son_spt_about, "def.AboutActivity" },
				{ R.id.fragment_sidemenu_son_spt_pref, "def.PrefActivity" },
				{ R.id.fragment_sidemenu_son_discovery, "novel.NovelDiscoveryActivity" } };
		for (Object[] item : items) {
			home.findViewById((Integer) item[0]).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals("jp.tornelia.module." + item[1], next.getComponent().getClassName());
			// Each drawer item must set FLAG_ACTIVITY_CLEAR_TOP on its intent.
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
		// The profile item is checked on its own because it passes the logged-in member's id (1)
		// as person_id.
		home.findViewById(R.id.fragment_sidemenu_son_mng_profile).performClick();
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals("jp.tornelia.module.person.MyProfileActivity", profile.getComponent().getClassName());
		assertEquals(1, profile.getIntExtra("person_id", 0));
		home.findViewById(R.id.fragment_sidemenu_son_mng_novel).performClick();
		Activity novels = follow(home);	// the screen it opens has it highlighted
		assertEquals(Color.rgb(200, 200, 200), ((ColorDrawable) novels.findViewById(R.id.fragment_sidemenu_son_mng_novel).getBackground()).getColor());
	}

	@Test
	public void a4DrawerSearchButtonOpensSearchWithTheWord() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, null);
		View drawer = home.findViewById(R.id.fragmentDrawerMenu);	// the tag tab has a search field of its own
		((EditText) drawer.findViewById(R.id.editTextSearchWord)).setText("夏");
		drawer.findViewById(R.id.buttonSearch).performClick();
		NovelSearchActivity search = (NovelSearchActivity) follow(home);
		assertEquals("夏", search.getIntent().getStringExtra("searchWord"));
		// Keeps the last ListFragment found. If none is found, results stays null and the next
		// line throws.
		ListFragment results = null;
		for (Fragment f : search.getSupportFragmentManager().getFragments()) {
			if (f instanceof ListFragment) {
				results = (ListFragment) f;
			}
		}
		ListAdapter adapter = results.getListAdapter();
		waitFor(() -> adapter.getCount() > 0);
		// Only work 11's title contains the search word, so exactly one result is expected.
		assertEquals(1, adapter.getCount());
		assertEquals("夏の物語", ((ApiDataStructure.PublicNovel) adapter.getItem(0)).title);
	}

	@Test
	public void nt1TapOpensWorkAndServiceKeepsItRead() {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		NoticeActivity notices = openNotices(home);
		// Only member 1's three notices are listed; member 2's notice is not.
		assertEquals(3, list(notices).getListAdapter().getCount());
		assertEquals("春の小説にコメントがつきました", ((ApiDataStructure.Notice) list(notices).getListAdapter().getItem(0)).message);
		assertEquals(BLACK, color(notices, 0));
		assertEquals(GREY, color(notices, 1));

		// Position 2 is the userComment notice.
		list(notices).getListView().performItemClick(null, 2, 0);	// a profile message: nothing opens
		assertEquals(null, shadowOf(notices).getNextStartedActivity());
		// The watch on the PUT is set before the click so the request cannot be missed.
		AtomicBoolean marked = answered(Request.Method.PUT, "api/people/@me/notice/");
		list(notices).getListView().performItemClick(null, 0, 0);
		// The cover is checked only after the mark-read request is answered.
		waitFor(marked::get);
		Intent cover = shadowOf(notices).getNextStartedActivity();
		assertEquals(NovelCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals(10, cover.getIntExtra("novelId", 0));

		// The reopened list reads from the service: row 0 is now read. Row 2 is still unread, so
		// tapping a profile message did not mark it read.
		NoticeActivity again = openNotices(home);
		assertEquals(GREY, color(again, 0));
		assertEquals(BLACK, color(again, 2));
	}

	@Test
	public void nt2MenuMarksAllReadOnServiceAndClearsBadge() {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		// The badge shows member 1's two unread notices before the list is opened.
		waitFor(() -> badge(home).equals("2"));
		NoticeActivity notices = openNotices(home);
		shadowOf(notices).clickMenuItem(R.id.action_menu_read_all);
		// The toast reports how many notices were marked read, here 2.
		waitFor(() -> "2件を既読にしました".equals(ShadowToast.getTextOfLatestToast()));
		// Row colours change only after the service answers, hence the wait.
		waitFor(() -> color(notices, 0) == GREY);
		assertEquals(GREY, color(notices, 2));
		assertEquals(0, TorneliaApplication.getNoticeCnt());
		assertEquals("", badge(notices));
		// Reopening confirms the service kept every row read.
		assertEquals(GREY, color(openNotices(home), 2));
	}

	/** The screen left before the service answered the mark-all-read: the badge's count still drops to 0. */
	@Test
	public void nt2MarkAllReadAnsweredAfterScreenLeft() {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		waitFor(() -> badge(home).equals("2"));
		home.findViewById(R.id.fragment_sidemenu_son_mng_notice).performClick();
		// Built by hand through a controller so the test can pause, stop and destroy it before the
		// answer arrives.
		ActivityController<NoticeActivity> notices = Robolectric.buildActivity(NoticeActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// Mark-all-read is expected as a GET to readallnotices, unlike the per-notice PUT.
		AtomicBoolean marked = answered(Request.Method.GET, "readallnotices");
		shadowOf(notices.get()).clickMenuItem(R.id.action_menu_read_all);
		notices.pause().stop().destroy();
		waitFor(marked::get);
		assertEquals(0, TorneliaApplication.getNoticeCnt());
	}

	/** The badge counts the member's unread notices on the service, so marking one read lowers it at the next login. */
	@Test
	public void nt3BadgeShowsUnreadCountOfServiceAtLogin() {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		waitFor(() -> badge(home).equals("2"));
		AtomicBoolean marked = answered(Request.Method.PUT, "api/people/@me/notice/");
		// Marks notice 1 read on the service, leaving only notice 3 unread.
		list(openNotices(home)).getListView().performItemClick(null, 0, 0);
		waitFor(marked::get);
		assertEquals(GREY, color(openNotices(home), 0));

		// Clears the member the app holds, so the next autoLoggedInHome logs in again and fetches
		// the unread count afresh: 1.
		TorneliaApplication.deletePersonInfo();
		Activity next = autoLoggedInHome();
		waitFor(() -> badge(next).equals("1"));
	}

	/** A session cookie the service no longer knows (it restarted) gives way to the saved e-mail login. */
	@Test
	public void b2StaleCookieFallsBackToSavedLogin() throws Exception {
		saveCredentials(true);
		autoLoggedInHome();
		// Kept so the test can show that a new session replaced it.
		String stale = sessionCookie();
		TorneliaApplication.getRequestQueue().cancelAll(request -> true);	// the old process's requests end with it
		// A fresh StubServer on the same port with the same seed; it no longer knows the old
		// session.
		server.stop();
		server = new StubServer(URI.create(Constants.URL_BASE).getPort(), data());
		server.start();
		TorneliaApplication.deletePersonInfo();
		RuntimeEnvironment.getApplication().onCreate();	// the app restarts with the stale cookie

		Activity home = autoLoggedInHome();
		assertEquals("花子", TorneliaApplication.getMyPersonInfo().name);
		// A new cookie value shows the saved e-mail login ran instead of reusing the stale
		// session.
		assertNotEquals(stale, sessionCookie());
		// The notice item is visible only while logged in.
		assertTrue(home.findViewById(R.id.fragment_sidemenu_son_mng_notice).getVisibility() == View.VISIBLE);
	}
}

/*
 * Checks a member's favourite lists, the bookmark screens backed by the service, and bookmarks
 * kept on the device while logged out, including how device bookmarks move to the service after a
 * login. Each test reaches its screen by tapping a drawer item (fromDrawer) and reads list pages
 * through ProfileTest's page, loaded and rows helpers, which find a pager's fragment, wait for an
 * exact adapter count, and render each row afresh. Device bookmarks are written with localBookmark
 * and counted with localCount, both through the app's Bookmark and BookmarkData classes. Popup
 * actions go through longPressPick; taps that open a work are checked with
 * assertOpensCoverAndReader.
 */
package jp.tornelia.person;

import static jp.tornelia.person.ProfileTest.loaded;
import static jp.tornelia.person.ProfileTest.page;
import static jp.tornelia.person.ProfileTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.AppTestBase;
import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.models.Bookmark;
import jp.tornelia.models.BookmarkData;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.manga.MangaSectionActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.NovelSectionActivity;
import jp.tornelia.module.person.BookmarkActivity;
import jp.tornelia.module.person.FavoriteActivity;
import jp.tornelia.module.person.ProfileActivity;
import jp.tornelia.stubserver.StubServer;

/** P8 my favourites, P10 my bookmarks on the service, P11 my bookmarks on the device, and their move after a login. */
public class FavoriteBookmarkTest extends AppTestBase {

	/**
	 * Member 1 favours works 10, 11 and 20 and member 2. Its bookmarks point at section 101 of
	 * novel 10 (the second of sections 100–102) and section 201 of manga 20 (the second of
	 * 200–201), so the P10 rows read "2/3ページ" and "2/2ページ" and open the reader at position 1.
	 * p10BookmarksOfRemovedPagesOpenTheFirst rewrites these two section ids in this string.
	 */
	@Override
	protected String data() {
		return "{\"members\":["
				+ "{\"user_id\":1,\"name\":\"花子\",\"email\":\"hanako@example.com\",\"password\":\"secret\",\"favorites\":[10,11,20],\"favpeople\":[2]},"
				+ "{\"user_id\":2,\"name\":\"太郎\",\"introduction\":\"太郎の紹介\"}],"
				+ "\"works\":["
				+ "{\"id\":10,\"content_type\":\"novel\",\"author_id\":2,\"title\":\"春の小説\",\"is_public\":1,\"update_time\":\"2026-01-02 00:00:00\","
				+ "\"sections\":[{\"id\":100,\"title\":\"一\",\"body\":\"1\"},{\"id\":101,\"title\":\"二\",\"body\":\"2\"},{\"id\":102,\"title\":\"三\",\"body\":\"3\"}]},"
				+ "{\"id\":11,\"content_type\":\"novel\",\"author_id\":2,\"title\":\"冬の小説\",\"is_public\":1,\"update_time\":\"2026-01-05 00:00:00\","
				+ "\"sections\":[{\"id\":110,\"title\":\"序\",\"body\":\"1\"}]},"
				+ "{\"id\":20,\"content_type\":\"manga\",\"author_id\":2,\"title\":\"夏のマンガ\",\"is_public\":1,\"update_time\":\"2026-01-03 00:00:00\","
				+ "\"sections\":[{\"id\":200,\"title\":\"A\"},{\"id\":201,\"title\":\"B\"}]}],"
				+ "\"bookmarks\":[{\"user_id\":1,\"novel_id\":10,\"section_id\":101,\"create_time\":\"2026-02-01 00:00:00\"},"
				+ "{\"user_id\":1,\"novel_id\":20,\"section_id\":201,\"create_time\":\"2026-02-02 00:00:00\"}]}";
	}

	/** A bookmark kept on the device, as a reader stores it when logged out. */
	private static void localBookmark(int novelId, String type, String title, int sectionId, String section, int seq, int latest) {
		// Gson fills only the fields named in the JSON. Title, type and section strings are pasted
		// in unescaped, so they must not hold a double quote or a backslash.
		Gson gson = new Gson();
		ApiDataStructure.PublicNovel novel = gson.fromJson("{\"id\":" + novelId + ",\"content_type\":\"" + type + "\",\"title\":\"" + title
				+ "\",\"author\":\"太郎\"}", ApiDataStructure.PublicNovel.class);
		ApiDataStructure.NovelIndex index = gson.fromJson("{\"id\":" + sectionId + ",\"title\":\"" + section + "\",\"seq\":" + seq + "}",
				ApiDataStructure.NovelIndex.class);
		// The number of sections is passed as latest and the completion callback ignores its
		// result. p11 stores novel 10 at seq 3 of 3 and expects "3/3ページ", and manga 20 at seq 0 of
		// 2 and expects "1/2ページ".
		new Bookmark(RuntimeEnvironment.getApplication()).addBookmarkToLocal(novel, index, latest, r -> {}, null);
	}

	private static int localCount(String type) {
		// Opens a new BookmarkData on each call and counts the rows that getList returns for the
		// content type ("novel" or "manga").
		return new BookmarkData(RuntimeEnvironment.getApplication()).getList(type).getCount();
	}

	private static Activity fromDrawer(Activity home, int item) {
		// The drawer item's click starts the screen; follow returns the activity that the home
		// screen started.
		home.findViewById(item).performClick();
		return follow(home);
	}

	/** Long-presses the row and picks the popup menu's item with this title. */
	private static void longPressPick(ListFragment list, int row, String title) {
		ListView lv = list.getListView();
		// getChildAt(row) needs the row laid out as a child, so wait until the ListView holds more
		// than row children.
		waitFor(() -> lv.getChildCount() > row);
		settle();	// the list's loads are over: none answers after the reload that the action starts
		// Calls the long-click listener directly with the row's child view; the listener shows a
		// PopupWindow, which Robolectric records as the latest one.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's content is either the ListView of items itself or a container whose first
		// child is that ListView.
		ListView items = (ListView) (popup.getContentView() instanceof ListView ? popup.getContentView()
				: ((ViewGroup) popup.getContentView()).getChildAt(0));
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by the MenuItem title, so the labels passed in must equal the
			// titles the menu shows, e.g. "削除" or "プロフィール".
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		// No item with that title fails the test with the title in the message.
		throw new AssertionError("no " + title);
	}

	/** The activities a tap on the row started: the cover, then the reader at its page (Robolectric hands the last first). */
	private static void assertOpensCoverAndReader(Activity a, Class<?> cover, Class<?> reader, int novelId, int position) {
		// Two taps' worth of intents were recorded; read in the opposite order, both class
		// assertions would fail.
		Intent second = shadowOf(a).getNextStartedActivity();
		Intent first = shadowOf(a).getNextStartedActivity();
		assertEquals(cover.getName(), first.getComponent().getClassName());
		assertEquals(reader.getName(), second.getComponent().getClassName());
		// The reader intent carries the work as a PublicNovel extra and a zero-based page as
		// "position"; e.g. a bookmark on section 101 of novel 10 gives 1.
		assertEquals(novelId, ((ApiDataStructure.PublicNovel) second.getParcelableExtra("PublicNovel")).id);
		assertEquals(position, second.getIntExtra("position", -1));
	}

	/**
	 * Robolectric's TabHost looks for its TabWidget among the activity's views only; the one that FragmentManageFavorite
	 * sets up in its new view, before the view is attached, has it among its own.
	 */
	@Implements(TabHost.class)
	public static class TabHostInFragmentShadow extends ShadowTabHost {
		/**
		 * The TabHost this shadow stands behind; its own subtree is searched instead of the
		 * activity's.
		 */
		@RealObject
		TabHost host;

		@Implementation
		@Override
		protected TabWidget getTabWidget() {
			// findViewById on the host finds the TabWidget inside the fragment's view even while
			// that view is detached.
			return (TabWidget) host.findViewById(android.R.id.tabs);
		}
	}

	/**
	 * Only this test registers the shadow, because only the favourites screen builds its TabHost
	 * inside a fragment.
	 */
	@Test
	@Config(shadows = TabHostInFragmentShadow.class)
	public void p8ManageMyFavouritesFromDrawer() {
		saveCredentials(true);
		FavoriteActivity favs = (FavoriteActivity) fromDrawer(autoLoggedInHome(), R.id.fragment_sidemenu_son_mng_favorite);
		// The favourites screen keeps its content in a fragment in layoutContainer. Its pager's
		// pages belong to that fragment's child fragment manager, so page is given that manager
		// rather than the activity's.
		Fragment manage = favs.getSupportFragmentManager().findFragmentById(R.id.layoutContainer);
		ViewPager pager = (ViewPager) manage.getView().findViewById(R.id.pager);
		// Two rows: favourites 10 and 11 are novels; 20 is a manga and belongs on another tab.
		ListFragment novels = loaded((ListFragment) page(manage.getChildFragmentManager(), pager, 0), 2);
		// Sets are compared because the order of the rows is not part of what is checked.
		assertEquals(new HashSet<>(Arrays.asList("春の小説", "冬の小説")), new HashSet<>(rows(novels, R.id.textViewTitle)));
		// The view made for row 0 is passed back as the convertView for row 1 after row 1's images
		// are cleared; the thumbnail URL must come out null, not keep row 0's.
		View recycled = novels.getListAdapter().getView(0, null, novels.getListView());
		((ApiDataStructure.PublicNovel) novels.getListAdapter().getItem(1)).novel_images = null;	// a work listed without a thumbnail
		novels.getListAdapter().getView(1, recycled, novels.getListView());
		assertNull(((NetworkImageView) recycled.findViewById(R.id.imageViewThumb)).getImageURL());
		novels.getListView().performItemClick(null, 0, 0);
		assertEquals(NovelCoverActivity.class.getName(), shadowOf(favs).getNextStartedActivity().getComponent().getClassName());

		// The row is looked up by title since the order of the list is not fixed.
		int spring = rows(novels, R.id.textViewTitle).indexOf("春の小説");
		longPressPick(novels, spring, "削除");
		waitFor(() -> "削除しました".equals(ShadowToast.getTextOfLatestToast()));
		// The action reloads the list; loaded waits until exactly one row remains.
		assertEquals(Arrays.asList("冬の小説"), rows(loaded(novels, 1), R.id.textViewTitle));

		// Page 1 lists favourite members: only member 2, whose introduction is the row text.
		ListFragment people = loaded((ListFragment) page(manage.getChildFragmentManager(), pager, 1), 1);
		assertEquals(Arrays.asList("太郎の紹介"), rows(people, R.id.textViewIntroduction));
		// プロフィール starts ProfileActivity with the member's id in person_id, here 2.
		longPressPick(people, 0, "プロフィール");
		Intent profile = shadowOf(favs).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(2, profile.getIntExtra("person_id", 0));
		// Clearing the toast keeps the next wait from matching the "削除しました" left by the novel
		// deletion.
		ShadowToast.reset();
		longPressPick(people, 0, "削除");
		waitFor(() -> "削除しました".equals(ShadowToast.getTextOfLatestToast()));
		// Waits for the people list to reload empty.
		loaded(people, 0);
	}

	@Test
	public void p10MyBookmarksOnTheServiceWhenLoggedIn() {
		saveCredentials(true);
		BookmarkActivity marks = (BookmarkActivity) fromDrawer(autoLoggedInHome(), R.id.fragment_sidemenu_son_mng_bookmark);
		ViewPager pager = (ViewPager) marks.findViewById(R.id.pager);
		// The novel tab holds one bookmark, on novel 10; the manga bookmark appears on page 1.
		ListFragment novels = loaded((ListFragment) page(marks, pager, 0), 1);
		assertEquals(Arrays.asList("2/3ページ 「二」から"), rows(novels, R.id.textViewBookmarkInfo));
		novels.getListView().performItemClick(null, 0, 0);
		assertOpensCoverAndReader(marks, NovelCoverActivity.class, NovelSectionActivity.class, 10, 1);
		// The bookmark deletion shows its own toast text, unlike the favourite deletion.
		longPressPick(novels, 0, "削除");
		waitFor(() -> "しおりを削除しました".equals(ShadowToast.getTextOfLatestToast()));
		loaded(novels, 0);

		ListFragment manga = loaded((ListFragment) page(marks, pager, 1), 1);
		assertEquals(Arrays.asList("2/2ページ 「B」から"), rows(manga, R.id.textViewBookmarkInfo));
		manga.getListView().performItemClick(null, 0, 0);
		assertOpensCoverAndReader(marks, MangaCoverActivity.class, MangaSectionActivity.class, 20, 1);
	}

	/** P10: bookmarks whose pages the author removed (the service numbers them 0) open the reader at the first page. */
	@Test
	public void p10BookmarksOfRemovedPagesOpenTheFirst() throws Exception {
		// The shared server is replaced on the port of Constants.URL_BASE by one whose bookmarks
		// point at sections 103 and 202, ids that no section of works 10 or 20 has.
		server.stop();
		server = new StubServer(URI.create(Constants.URL_BASE).getPort(),
				data().replace("\"section_id\":101", "\"section_id\":103").replace("\"section_id\":201", "\"section_id\":202"));
		server.start();
		saveCredentials(true);
		BookmarkActivity marks = (BookmarkActivity) fromDrawer(autoLoggedInHome(), R.id.fragment_sidemenu_son_mng_bookmark);
		ViewPager pager = (ViewPager) marks.findViewById(R.id.pager);
		ListFragment novels = loaded((ListFragment) page(marks, pager, 0), 1);
		novels.getListView().performItemClick(null, 0, 0);
		// Position 0 for both the novel and the manga bookmark.
		assertOpensCoverAndReader(marks, NovelCoverActivity.class, NovelSectionActivity.class, 10, 0);
		ListFragment manga = loaded((ListFragment) page(marks, pager, 1), 1);
		manga.getListView().performItemClick(null, 0, 0);
		assertOpensCoverAndReader(marks, MangaCoverActivity.class, MangaSectionActivity.class, 20, 0);
	}

	@Test
	public void p11MyBookmarksOnTheDeviceWhenLoggedOut() {
		// Each of the five rounds deletes tornelia.db first, so the first loads of both tabs find
		// no database and must create it; a round ends once each tab's CursorAdapter holds a
		// cursor.
		for (int i = 0; i < 5; i++) {	// a fresh install: both tabs' first loads open the database that is not there yet
			RuntimeEnvironment.getApplication().deleteDatabase("tornelia.db");
			// No credentials are saved, so the screen reached from NovelDiscoveryActivity lists
			// device bookmarks.
			BookmarkActivity fresh = (BookmarkActivity) fromDrawer(start(NovelDiscoveryActivity.class, null), R.id.fragment_sidemenu_son_mng_bookmark);
			for (int tab = 0; tab < 2; tab++) {
				ListFragment list = (ListFragment) page(fresh, (ViewPager) fresh.findViewById(R.id.pager), tab);
				waitFor(() -> ((CursorAdapter) list.getListAdapter()).getCursor() != null);
			}
		}
		// Novel 10 at section "三", seq 3 of 3: expected as "3/3ページ 「三」から" and reader position 2.
		// Manga 20 at "A", seq 0 of 2: "1/2ページ 「A」から" and position 0.
		localBookmark(10, "novel", "春の小説", 102, "三", 3, 3);
		localBookmark(20, "manga", "夏のマンガ", 200, "A", 0, 2);
		BookmarkActivity marks = (BookmarkActivity) fromDrawer(start(NovelDiscoveryActivity.class, null), R.id.fragment_sidemenu_son_mng_bookmark);
		ViewPager pager = (ViewPager) marks.findViewById(R.id.pager);
		ListFragment novels = loaded((ListFragment) page(marks, pager, 0), 1);
		assertEquals(Arrays.asList("3/3ページ 「三」から"), rows(novels, R.id.textViewBookmarkInfo));
		novels.getListView().performItemClick(null, 0, 0);
		assertOpensCoverAndReader(marks, NovelCoverActivity.class, NovelSectionActivity.class, 10, 2);

		ListFragment manga = loaded((ListFragment) page(marks, pager, 1), 1);
		assertEquals(Arrays.asList("1/2ページ 「A」から"), rows(manga, R.id.textViewBookmarkInfo));
		manga.getListView().performItemClick(null, 0, 0);
		assertOpensCoverAndReader(marks, MangaCoverActivity.class, MangaSectionActivity.class, 20, 0);

		// Deleting the manga row removes only that row from the device store; the novel bookmark
		// stays, as the two counts check.
		longPressPick(manga, 0, "削除");
		loaded(manga, 0);
		assertEquals(0, localCount("manga"));
		assertEquals(1, localCount("novel"));
	}

	/** An install whose bookmark database is of the version before: the upgrade makes both tables anew. */
	@Test
	public void p11DeviceBookmarksAfterDatabaseUpgrade() {
		// Opening a list makes BookmarkData create the file, after which both are closed so the
		// file can be reopened directly.
		BookmarkData data = new BookmarkData(RuntimeEnvironment.getApplication());
		data.getList("manga").close();
		data.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("tornelia.db").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		// Rewrites the file's stored version, so the next open through BookmarkData goes through
		// its version check with 12.
		db.setVersion(12);
		db.close();
		localBookmark(20, "manga", "夏のマンガ", 200, "A", 0, 2);
		// One manga row after the reopen shows the table exists and accepts writes.
		assertEquals(1, localCount("manga"));
	}

	/**
	 * Logged out, the screen lists the device's bookmarks, not the service's; a login moves them to the service, which
	 * the screen then lists. A bookmark the service refuses (its work is gone) stays on the device.
	 */
	@Test
	public void localBookmarksMoveToTheServiceAfterLogin() {
		// Novel 11 exists on the service; manga 99 does not, so the service turns that bookmark
		// down.
		localBookmark(11, "novel", "冬の小説", 110, "序", 1, 1);
		localBookmark(99, "manga", "消えたマンガ", 990, "X", 0, 1);
		BookmarkActivity local = (BookmarkActivity) fromDrawer(start(NovelDiscoveryActivity.class, null), R.id.fragment_sidemenu_son_mng_bookmark);
		ListFragment novels = loaded((ListFragment) page(local, (ViewPager) local.findViewById(R.id.pager), 0), 1);
		// Only the device novel shows, not the service's bookmark on novel 10, because no one is
		// logged in yet.
		assertEquals(Arrays.asList("冬の小説"), rows(novels, R.id.textViewTitle));

		saveCredentials(true);
		Activity member = autoLoggedInHome();
		// The move after login runs in the background; the device novel count reaching 0 marks it
		// done.
		waitFor(() -> localCount("novel") == 0);
		BookmarkActivity marks = (BookmarkActivity) fromDrawer(member, R.id.fragment_sidemenu_son_mng_bookmark);
		// Two rows: the service's own bookmark on 10 plus the moved one on 11.
		ListFragment served = loaded((ListFragment) page(marks, (ViewPager) marks.findViewById(R.id.pager), 0), 2);
		assertEquals(new HashSet<>(Arrays.asList("春の小説", "冬の小説")), new HashSet<>(rows(served, R.id.textViewTitle)));
		// The refused manga bookmark is still on the device.
		assertEquals(1, localCount("manga"));
	}
}

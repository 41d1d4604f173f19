/*
 * Exercises the illustration screens (discovery grids, cover, details, likes, favourites,
 * comments, tags) against a service seeded by data(). A listener registered before each test
 * records the URL of every request the app's queue finishes into done. awaitDone lets a test wait
 * for one named call before it reads a screen that depends on that call's answer. The helpers find
 * fragments by class, read work ids out of grid adapters, open a cover by id and wait for its
 * tabs, switch cover tabs, render list rows to text and build multi-pointer touch events. The
 * tests chain them: open, wait, read, act, then reopen to see what the service kept.
 */
package jp.tornelia.illust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.AppTestBase;
import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure.PublicNovel;
import jp.tornelia.common.FragmentGridBase;
import jp.tornelia.common.FragmentIllustTag;
import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.common.FragmentWebDialog;
import jp.tornelia.common.IllustImageView;
import jp.tornelia.module.illust.FragmentIllustCoverSummary;
import jp.tornelia.module.illust.FragmentIllustDetail;
import jp.tornelia.module.illust.FragmentIllustGridDiscoveryAccess;
import jp.tornelia.module.illust.FragmentIllustGridDiscoveryLike;
import jp.tornelia.module.illust.FragmentIllustGridDiscoveryNew;
import jp.tornelia.module.illust.FragmentIllustGridDiscoveryTagSearch;
import jp.tornelia.module.illust.IllustCoverActivity;
import jp.tornelia.module.illust.IllustDiscoveryActivity;
import jp.tornelia.module.novel.FragmentNovelComment;
import jp.tornelia.module.novel.NovelCommentFormActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;
import jp.tornelia.module.novel.SeriesNovelListActivity;
import jp.tornelia.module.person.ProfileActivity;

/** I1–I8: illustrations discovered, opened, liked, kept, commented and tagged, against the replacement service. */
public class IllustTest extends AppTestBase {
	/** A 120x90 PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAHgAAABaCAIAAAD8YgW4AAAAmElEQVR42u3QMQ0AMAgAMORMBMJQMrFcuCAcTaqg0T9ZEApEi0a0aNEWRItGtGjRFkSLRrRo0YgWjWjRohEtGtGiRSNaNKJFi0a0aESLFo1o0YgWLRrRohEtWjSiRSNatGhEi0a0aNGIFo3oY9H1kgWiRYtGtGjRCkSLRrRo0RZEi0a0aNEWRItGtGjRiBaNaNGiES0a0ScNGr6i45AFYUEAAAAASUVORK5CYII=";

	/**
	 * The hand-written part of the seed is written with single quotes and turned into double
	 * quotes. The generated older works already use escaped double quotes and start with a comma,
	 * so they are appended straight after the last hand-written work, inside the works array.
	 */
	@Override
	protected String data() {
		StringBuilder older = new StringBuilder();
		// Twenty-three older public illusts, ids 100 to 122, released 2025-01-01 to 2025-01-23
		// (%02d of i + 1). Together with 20, 21, 22 and 25 that makes 27 public illusts, the count
		// the new grid reaches after its second page; 23 is private and 24 is a novel.
		for (int i = 0; i < 23; i++)
			older.append(String.format(",{\"id\":%d,\"content_type\":\"illust\",\"author_id\":2,\"title\":\"習作%d\",\"is_public\":1,"
					+ "\"release_time\":\"2025-01-%02d 00:00:00\"}", 100 + i, i, i + 1));
		// Access totals of 90, 90 and 10 for works 20, 21 and 22, and the single like on 22, set
		// the rank tabs' orders. Work 20's parent, 10, is a novel and 25's parent, 11, is a manga;
		// the source-work tests rely on this.
		return ("{'members':[{'user_id':1,'name':'花子','email':'hanako@example.com','password':'secret'},"
				+ "{'user_id':2,'name':'太郎','email':'taro@example.com','password':'x'}],"
				+ "'works':[{'id':10,'content_type':'novel','author_id':2,'title':'元の小説','is_public':1,'release_time':'2025-12-01 00:00:00'},"
				+ "{'id':11,'content_type':'manga','author_id':2,'title':'元のマンガ','is_public':1,'release_time':'2025-12-02 00:00:00'},"
				+ "{'id':20,'content_type':'illust','author_id':2,'title':'夕焼け','summary':'帰り道の空','is_public':1,'image':'i1.png',"
				+ "'parent_id':10,'release_time':'2026-03-01 00:00:00','update_time':'2026-03-02 00:00:00','access':{'total':90},"
				+ "'tags':[{'id':201,'name':'風景','is_locked':0},{'id':202,'name':'夕方','is_locked':1}]},"
				+ "{'id':21,'content_type':'illust','author_id':2,'title':'青い鳥','summary':'鍵付き','is_public':1,'password':'pw',"
				+ "'release_time':'2026-02-01 00:00:00','access':{'total':90}},"
				+ "{'id':22,'content_type':'illust','author_id':2,'title':'星','is_public':1,'likes':[2],'release_time':'2026-01-01 00:00:00',"
				+ "'access':{'total':10}},"
				+ "{'id':23,'content_type':'illust','author_id':2,'title':'下書き','is_public':0,'tags':[{'id':231,'name':'風景'}]},"
				+ "{'id':24,'content_type':'novel','author_id':2,'title':'風景の小説','is_public':1,'tags':[{'id':241,'name':'風景'}]},"
				+ "{'id':25,'content_type':'illust','author_id':2,'title':'月','is_public':1,'parent_id':11,'release_time':'2025-12-03 00:00:00',"
				+ "'tags':[{'id':251,'name':'風景'}]}").replace('\'', '"') + older
				+ ("],'series':[{'id':5,'author_id':2,'title':'空の連作','novel_ids':[20]}],"
				+ "'comments':[{'id':1,'novel_id':20,'writer_id':2,'body':'描きました','create_time':'2026-03-01 12:00:00'}],"
				+ "'images':{'i1.png':'" + PNG + "'}}").replace('\'', '"');
	}

	/** URLs of the app's finished requests. */
	private final List<String> done = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void watchRequests() {
		// Registered again before every test. The URLs recorded are full ones, which is why
		// awaitDone prefixes Constants.URL_BASE; done is a synchronized list, so the listener's
		// add and the waiting test's contains each run under its lock.
		TorneliaApplication.getRequestQueue().addRequestFinishedListener(r -> done.add(r.getUrl()));
	}

	private void awaitDone(String call) {
		// Matches the exact URL, query string included, so a call must be named with its
		// parameters in the order the app writes them, as in the page-2 call further down.
		waitFor(() -> done.contains(Constants.URL_BASE + call));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
		// Returns the first fragment of the class in the fragment manager's list order; a missing
		// one fails the test at once instead of giving null.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) return (T) f;
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** The ids in a grid once it has loaded. */
	private static List<Integer> ids(FragmentGridBase grid) {
		// Reading before this wait would find an empty adapter while the first page is still on
		// its way.
		waitFor(() -> grid.getAdapter().getCount() > 0);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(((PublicNovel) grid.getAdapter().getItem(i)).id);
		return ids;
	}

	/** The cover as IllustBaseActivity.refresh opens it: by id. */
	private static IllustCoverActivity cover(int id) {
		// Waiting for mTabsAdapter to be set is how each cover test knows the screen has been
		// built from the fetched work.
		IllustCoverActivity c = start(IllustCoverActivity.class, new Intent().putExtra("novelId", id));
		waitFor(() -> c.mTabsAdapter != null);
		return c;
	}

	private static <T extends Fragment> T tab(IllustCoverActivity c, String tag, Class<T> cls) {
		// The tags are the ones the cover registers its tabs under: detail, comment and tag.
		c.mTabHost.setCurrentTabByTag(tag);
		waitFor(() -> true);
		return fragment(c, cls);
	}

	/** Rows of a list as "left right" texts, as its adapter draws them. */
	private static List<String> rows(ListFragment f, int left, int right) {
		ListAdapter a = f.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row each time. The left and
			// right texts are joined with one space, so an empty left text gives a leading space,
			// as in the tags list's add row.
			View v = a.getView(i, null, f.getListView());
			rows.add(((TextView) v.findViewById(left)).getText() + " " + ((TextView) v.findViewById(right)).getText());
		}
		return rows;
	}

	private static FragmentImageDialogIllust imageDialog(IllustCoverActivity c) {
		// Showing a dialog fragment commits a transaction that runs later, so the lookup by its
		// class-name tag waits until the fragment is in the manager.
		waitFor(() -> c.getSupportFragmentManager().findFragmentByTag(FragmentImageDialogIllust.class.getName()) != null);
		return (FragmentImageDialogIllust) c.getSupportFragmentManager().findFragmentByTag(FragmentImageDialogIllust.class.getName());
	}

	private static int alpha(IllustCoverActivity c, int id) {
		// The tests read 50 as off and 255 as on for the like and favourite icons.
		return c.findViewById(id).getBackground().getAlpha();
	}

	private static void touch(View v, int action, float... xy) {
		// xy holds one x,y pair per pointer, and pointer ids run 0, 1, … in that order. A trailing
		// odd value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; meta, button, device, edge, source and
		// flags are all zero, and precision is 1. For example, touch(v, ACTION_MOVE, 50, 100, 250,
		// 100) sends pointer 0 at (50,100) and pointer 1 at (250,100).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void loggedIn() {
		// Saves the credentials and goes through the auto-login home screen, so the covers opened
		// afterwards run with a member session.
		saveCredentials(true);
		autoLoggedInHome();
	}

	@Test
	public void i1DiscoveryGridsPageOpenCoverAndExit() {
		IllustDiscoveryActivity a = start(IllustDiscoveryActivity.class, new Intent());
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		// With no tab extra the screen opens on rank.
		assertEquals("rank", tabs.getCurrentTabTag());
		tabs.setCurrentTabByTag("new");
		FragmentIllustGridDiscoveryNew grid = fragment(a, FragmentIllustGridDiscoveryNew.class);
		// The first page holds 20 works. Ordered newest first by release time, it gives 20, 21, 22
		// and 25, then the older ones; 23 is private.
		assertEquals(20, ids(grid).size());
		assertEquals(List.of(20, 21, 22, 25), ids(grid).subList(0, 4));	// newest first, the private one left out
		ImageView first = (ImageView) grid.getGridView().getChildAt(0).findViewById(R.id.imageViewThumb);
		waitOnClock(() -> first.getDrawable() != null);		// its image from the service

		// Selecting the last of the 20 loaded rows scrolls to the end. That asks for page 2, which
		// holds the remaining 7 of the 27 public illusts.
		grid.getGridView().setSelection(19);	// scrolled to the end: the next page
		waitFor(() -> grid.getAdapter().getCount() == 27);

		// Position 0 is work 20, so the cover shows its title.
		shadowOf(grid.getGridView()).performItemClick(0);
		IllustCoverActivity c = (IllustCoverActivity) follow(a);
		assertEquals("夕焼け", ((TextView) c.findViewById(R.id.novel_title)).getText());

		// The first back only shows the exit-confirm toast; the second one finishes the screen.
		a.onBackPressed();
		assertEquals(a.getString(R.string.msg_exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** I1: a next page that failed is asked for again by the next scroll after the wait. */
	@Test
	public void i1FailedNextPageIsLoadedByTheNextScroll() throws Exception {
		IllustDiscoveryActivity a = start(IllustDiscoveryActivity.class, new Intent().putExtra("tab", "new"));
		FragmentIllustGridDiscoveryNew grid = fragment(a, FragmentIllustGridDiscoveryNew.class);
		assertEquals(20, ids(grid).size());
		// The page-2 call is made and finishes while the service restarts, so its answer fails.
		// Awaiting its URL makes sure the call has ended before the restart is over.
		restartService(() -> {
			grid.onScroll(grid.getGridView(), 16, 4, 20);
			awaitDone("api/novel?t=released&term=&p=2&content_type=illust");
		});
		waitFor(() -> {
			// onScroll with 16 first visible, 4 visible and 20 in total reaches the end of the
			// grid. It is repeated on every check because a scroll right after the failure may be
			// refused, and only a later one loads page 2, which brings the count to 27.
			grid.onScroll(grid.getGridView(), 16, 4, 20);
			return grid.getAdapter().getCount() == 27;
		});
	}

	/** I1: the screen closed before the service answered its grids' first pages gets no answer. */
	@Test
	public void i1ClosedBeforeTheGridsCame() throws Exception {
		// The screen is set up and destroyed entirely while the monitor of serviceData() is held,
		// and settle() runs after that. The test passes if nothing throws when the answers reach
		// the destroyed screen.
		synchronized (serviceData()) {
			Robolectric.buildActivity(IllustDiscoveryActivity.class, new Intent()).setup().pause().stop().destroy();
		}
		settle();
	}

	@Test
	public void i1RankTabsOrderByAccessAndLikes() {
		IllustDiscoveryActivity a = start(IllustDiscoveryActivity.class, new Intent().putExtra("tab", "like"));
		// Work 22 is the only one with a like, so it heads the like tab. The access tab is also
		// loaded in this activity and is read from the same activity.
		assertEquals(22, (int) ids(fragment(a, FragmentIllustGridDiscoveryLike.class)).get(0));
		assertEquals(List.of(21, 20, 22), ids(fragment(a, FragmentIllustGridDiscoveryAccess.class)).subList(0, 3));	// a tie goes to the later id
	}

	@Test
	public void i2TagResultsIllustTab() {
		NovelDiscoveryTagSearchActivity a = start(NovelDiscoveryTagSearchActivity.class, new Intent().putExtra("tag", "風景"));
		// Tab 1 of the action bar holds the illust results; selecting it moves the pager to the
		// same page.
		a.getSupportActionBar().getTabAt(1).select();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.tabcontainer)).getCurrentItem());
		FragmentIllustGridDiscoveryTagSearch grid = fragment(a, FragmentIllustGridDiscoveryTagSearch.class);
		assertEquals(List.of(20, 25), ids(grid));	// the private one and the novel left out
		shadowOf(grid.getGridView()).performItemClick(0);
		// The grid hands the whole work to the next screen as a PublicNovel extra, not only its
		// id.
		assertEquals(20, ((PublicNovel) shadowOf(a).getNextStartedActivity().getParcelableExtra("PublicNovel")).id);
	}

	@Test
	public void i3CoverRecordsAccessShowsImageAndZoomableFullImage() {
		IllustCoverActivity c = cover(20);
		ImageView thumb = (ImageView) c.findViewById(R.id.novel_thumb_url);
		waitOnClock(() -> thumb.getDrawable() != null);
		// The drawable has the seeded image's width, so it comes from the service.
		assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		// An unlocked cover has four tabs; a password-locked one has a single tab.
		assertEquals(4, c.mTabsAdapter.getCount());
		assertEquals("帰り道の空", ((TextView) c.findViewById(R.id.novel_cover_summary)).getText().toString());

		thumb.performClick();	// the header image opens the full image
		FragmentImageDialogIllust dialog = imageDialog(c);
		IllustImageView image = dialog.getImageViewMain();
		waitOnClock(() -> image.getDrawable() != null);
		assertEquals(90, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		// The pointers start 100 px apart, at x 100 and 200, and end 200 px apart, at 50 and 250,
		// so the expected scale is twice the current one, within 0.01. POINTER_DOWN and POINTER_UP
		// carry index 1, the second finger, in their upper bits.
		float scale = image.getScale();		// pinch out to twice the fingers' distance
		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
		touch(image, MotionEvent.ACTION_UP, 50, 100);
		waitFor(() -> true);
		assertEquals(scale * 2, image.getScale(), 0.01);
		// The pinch must leave the dialog open, unlike the single tap that follows.
		assertTrue(dialog.isAdded());

		touch(image, MotionEvent.ACTION_DOWN, 100, 100);	// a tap closes it
		touch(image, MotionEvent.ACTION_MOVE, 100, 100);
		touch(image, MotionEvent.ACTION_UP, 100, 100);
		waitFor(() -> !dialog.isAdded());
		c.findViewById(R.id.Button01).performClick();	// so does イラストを見る
		assertTrue(imageDialog(c).isAdded());
		IllustImageView again = imageDialog(c).getImageViewMain();	// detached and attached again, then given its image anew
		waitOnClock(() -> again.getDrawable() != null);
		ViewGroup box = (ViewGroup) again.getParent();
		box.removeView(again);
		box.addView(again);
		// The image is requested again only after the view is back in its parent; the wait then
		// needs both a drawable and isAdjusted.
		imageDialog(c).requestAndSetImage();
		waitOnClock(() -> again.getDrawable() != null && again.isAdjusted());
		// The access call is awaited so that the rank grid opened next is fetched after the access
		// has been counted.
		awaitDone("api/novel/20/access");

		// the access sent on opening puts it ahead of the one it tied with
		IllustDiscoveryActivity a = start(IllustDiscoveryActivity.class, new Intent().putExtra("tab", "rank"));
		assertEquals(List.of(20, 21), ids(fragment(a, FragmentIllustGridDiscoveryAccess.class)).subList(0, 2));
	}

	@Test
	public void i3PasswordUnlocksTheCover() {
		IllustCoverActivity c = cover(21);
		// Work 21 has a password, so the cover shows one tab until the password is given.
		assertEquals(1, c.mTabsAdapter.getCount());
		EditText password = (EditText) c.findViewById(R.id.editTextPassword);
		assertEquals(View.VISIBLE, password.getVisibility());
		password.setText("wrong");
		c.findViewById(R.id.buttonSubmitPassword).performClick();
		// A wrong password keeps the cover open and shows the failure toast.
		waitFor(() -> "認証に失敗しました".equals(ShadowToast.getTextOfLatestToast()));

		password.setText("pw");
		c.findViewById(R.id.buttonSubmitPassword).performClick();
		// A right password finishes this cover and starts an unlocked one, which follow picks up.
		waitFor(() -> c.isFinishing());
		assertEquals("パスワード認証に成功しました", ShadowToast.getTextOfLatestToast());
		IllustCoverActivity unlocked = (IllustCoverActivity) follow(c);
		assertEquals(4, unlocked.mTabsAdapter.getCount());
		assertEquals(4, cover(21).mTabsAdapter.getCount());	// the session keeps it open
	}

	@Test
	public void i3PasswordAnsweredAfterTheSummaryWasLeft() throws Exception {
		IllustCoverActivity c = cover(21);
		// The summary fragment is the one that sends the passwords. A wrong one and a right one
		// are answered after that fragment was left, and the cover must not have finished.
		passwordsAnsweredAfterLeaving(c, c.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof FragmentIllustCoverSummary).findFirst().get(), "wrong", "pw");
		assertFalse(c.isFinishing());
	}

	/** The header is shown once however the cover comes to build it again: recreated, reloaded, or answered after it was left. */
	@Test
	public void i3CoverRebuiltKeepsOneHeader() {
		ActivityController<IllustCoverActivity> ctl = Robolectric.buildActivity(IllustCoverActivity.class,
				new Intent().putExtra("novelId", 20)).setup();
		waitFor(() -> ctl.get().mTabsAdapter != null);
		ctl.recreate();		// its header restored, the work fetched again
		IllustCoverActivity c = ctl.get();
		waitFor(() -> c.mTabsAdapter != null);
		// Idling after the tabs are set runs any header work still posted, so a second header
		// would already be in place before the count.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) c.findViewById(R.id.headerContainer)).getChildCount());
		// Clearing mTabsAdapter first lets the wait below tell the reload's rebuild apart from the
		// earlier one.
		c.mTabsAdapter = null;
		c.reloadDataView();
		waitFor(() -> c.mTabsAdapter != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) c.findViewById(R.id.headerContainer)).getChildCount());

		ctl.pause().saveInstanceState(new Bundle()).stop();	// left while the work is fetched again
		c.mTabsAdapter = null;
		c.reloadDataView();
		waitFor(() -> c.mTabsAdapter != null);
		// After the reload was answered while the screen was stopped, it is started and resumed,
		// and it must still show one header.
		ctl.start().resume();
		assertEquals(1, ((ViewGroup) c.findViewById(R.id.headerContainer)).getChildCount());
	}

	@Test
	public void i3CoverThatCannotBeFetchedSaysSo() {
		// No work 999 is seeded, so the fetch fails and the cover shows the network-failure toast.
		start(IllustCoverActivity.class, new Intent().putExtra("novelId", 999));
		waitFor(() -> "通信に失敗しました。時間をおいてお試しください".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void i4DetailsOpenAuthorSeriesAndSourceNovel() {
		IllustCoverActivity c = cover(20);
		FragmentIllustDetail detail = tab(c, "detail", FragmentIllustDetail.class);
		List<String> rows = rows(detail, R.id.textViewLeft, R.id.textViewRight);
		// The first rows are author, then series; the release row is looked for anywhere in the
		// list, since its place is not fixed.
		assertEquals(List.of("著者 太郎", "シリーズ 空の連作"), rows.subList(0, 2));
		assertTrue(rows.contains("公開日 2026-03-01 00:00:00"));

		shadowOf(detail.getListView()).performItemClick(0);
		// Row 0 opens the author's profile with person_id 2, and row 1 opens the series list with
		// SeriesId 5. Both are read off the started intents.
		assertEquals(2, shadowOf(c).getNextStartedActivity().getIntExtra("person_id", 0));
		shadowOf(detail.getListView()).performItemClick(1);
		Intent series = shadowOf(c).getNextStartedActivity();
		assertEquals(SeriesNovelListActivity.class.getName(), series.getComponent().getClassName());
		assertEquals(5, series.getIntExtra("SeriesId", 0));
		// The source row acts on the parent call's answer, so that call must have finished before
		// the row is tapped.
		awaitDone("api/novel/20/parent");
		shadowOf(detail.getListView()).performItemClick(2);		// 関連元を見る
		Intent parent = shadowOf(c).getNextStartedActivity();
		assertEquals(NovelCoverActivity.class.getName(), parent.getComponent().getClassName());
		// Work 20's source is work 10, a novel, which is handed over whole as PublicNovel to the
		// novel cover.
		assertEquals("元の小説", ((PublicNovel) parent.getParcelableExtra("PublicNovel")).title);
	}

	/** An illust handed over without a series (as the series row's tap allows) shows its details; that row leads nowhere. */
	@Test
	public void i4DetailsWithoutSeries() {
		// The work fetched for cover 22 is reused with its series cleared and handed over as a
		// parcelable, so this cover is built from the extra and is given no novelId.
		PublicNovel n = cover(22).mNovel;
		n.series = null;
		IllustCoverActivity c = start(IllustCoverActivity.class, new Intent().putExtra("PublicNovel", (Parcelable) n));
		FragmentIllustDetail detail = tab(c, "detail", FragmentIllustDetail.class);
		// The series row keeps its label, with an empty right text.
		assertEquals(List.of("著者 太郎", "シリーズ "), rows(detail, R.id.textViewLeft, R.id.textViewRight).subList(0, 2));
		shadowOf(detail.getListView()).performItemClick(1);
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	/** The harmless mistake: 関連元を見る where there is no source work, or one that is not a novel. */
	@Test
	public void i4NoSourceNovelShowsToast() {
		// Work 22 has no parent, and 25's parent, 11, is a manga; both give the toast and start
		// nothing.
		for (int id : new int[] {22, 25}) {
			IllustCoverActivity c = cover(id);
			FragmentIllustDetail detail = tab(c, "detail", FragmentIllustDetail.class);
			awaitDone("api/novel/" + id + "/parent");
			shadowOf(detail.getListView()).performItemClick(2);
			assertEquals("関連元がありません", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(c).getNextStartedActivity());
		}
	}

	@Test
	public void i5LikeOnceThenNoUndo() {
		loggedIn();
		IllustCoverActivity c = cover(20);
		// The icon is read only after the like-status call has finished, so 50 shows the service's
		// answer for this member.
		awaitDone("api/novel/20/like");
		assertEquals(50, alpha(c, R.id.imageviewLike));		// may like
		c.findViewById(R.id.imageviewLike).performClick();
		// Liking makes the icon fully opaque; the second tap only shows the toast.
		waitFor(() -> alpha(c, R.id.imageviewLike) == 255);
		c.findViewById(R.id.imageviewLike).performClick();
		assertEquals("イイネを取り消すことは出来ません", ShadowToast.getTextOfLatestToast());

		// A fresh cover must read the like back from the service and count one like in its
		// details.
		IllustCoverActivity again = cover(20);
		waitFor(() -> alpha(again, R.id.imageviewLike) == 255);
		assertTrue(rows(tab(again, "detail", FragmentIllustDetail.class), R.id.textViewLeft, R.id.textViewRight).contains("イイネ数 1"));
	}

	@Test
	public void i6FavouriteAddAndRemove() {
		loggedIn();
		IllustCoverActivity c = cover(20);
		// As with the like, the favourite status call is awaited before the tap, so the tap
		// toggles from the service's state.
		awaitDone("api/favorite/20");
		c.findViewById(R.id.imageviewFavorite).performClick();
		waitFor(() -> alpha(c, R.id.imageviewFavorite) == 255);

		IllustCoverActivity again = cover(20);
		waitFor(() -> alpha(again, R.id.imageviewFavorite) == 255);
		assertTrue(rows(tab(again, "detail", FragmentIllustDetail.class), R.id.textViewLeft, R.id.textViewRight).contains("お気に入り数 1"));
		// Tapping again removes the favourite: the icon goes back to 50, and a third cover counts
		// none.
		again.findViewById(R.id.imageviewFavorite).performClick();
		waitFor(() -> alpha(again, R.id.imageviewFavorite) == 50);
		IllustCoverActivity third = cover(20);
		assertTrue(rows(tab(third, "detail", FragmentIllustDetail.class), R.id.textViewLeft, R.id.textViewRight).contains("お気に入り数 0"));
	}

	@Test
	public void i7CommentPostReadAndDelete() {
		loggedIn();
		IllustCoverActivity c = cover(20);
		FragmentNovelComment comments = tab(c, "comment", FragmentNovelComment.class);
		// The seeded comment is by another member, so its delete button is gone.
		waitFor(() -> comments.getListAdapter().getCount() == 1);
		View theirs = comments.getListAdapter().getView(0, null, comments.getListView());
		assertEquals("描きました", ((TextView) theirs.findViewById(R.id.textViewCommentBody)).getText());
		assertEquals(View.GONE, theirs.findViewById(R.id.imageButtonDelete).getVisibility());

		shadowOf(c).clickMenuItem(R.id.action_menu_comment);
		// Peeking leaves the form's intent queued, so follow can still start the form; the intent
		// is also kept to pair the result with its request.
		Intent formIntent = shadowOf(c).peekNextStartedActivityForResult().intent;
		NovelCommentFormActivity form = (NovelCommentFormActivity) follow(c);
		((EditText) form.findViewById(R.id.editTextComment)).setText("きれいです");
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> form.isFinishing());
		// Robolectric does not pass results between activities, so the form's result is delivered
		// to the cover here; the cover then starts a new instance of itself.
		shadowOf(c).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		IllustCoverActivity reopened = (IllustCoverActivity) follow(c);	// on its comment tab
		waitFor(() -> reopened.mTabsAdapter != null);
		assertEquals("comment", reopened.mTabHost.getCurrentTabTag());
		FragmentNovelComment list = fragment(reopened, FragmentNovelComment.class);
		waitFor(() -> list.getListAdapter().getCount() == 2);
		settle();	// the list loads twice: no earlier answer may come after the delete's reload
		View mine = null;
		// The order of the two comments is not assumed; the new one is found by its body.
		for (int i = 0; i < 2; i++) {
			View v = list.getListAdapter().getView(i, null, list.getListView());
			if ("きれいです".equals(((TextView) v.findViewById(R.id.textViewCommentBody)).getText().toString())) mine = v;
		}
		// The writer shown on the new comment is the logged-in member.
		assertEquals("花子", ((TextView) mine.findViewById(R.id.textViewWriterName)).getText());

		mine.findViewById(R.id.imageButtonDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming deletes the comment. The toast and a one-row list together show that the
		// reload after the delete came back.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "削除しました".equals(ShadowToast.getTextOfLatestToast()) && list.getListAdapter().getCount() == 1);
		// A fresh cover checks that the deletion reached the service, not only this list.
		FragmentNovelComment after = tab(cover(20), "comment", FragmentNovelComment.class);
		waitFor(() -> after.getListAdapter() != null && after.getListAdapter().getCount() == 1);
	}

	@Test
	public void i8TagsOpenSearchAndEditPage() {
		IllustCoverActivity c = cover(20);
		FragmentIllustTag tags = tab(c, "tag", FragmentIllustTag.class);
		// Two tag rows with their counts from the service, then the add row with no name.
		assertEquals(List.of("風景 3", "夕方 1", " 追加する"), rows(tags, R.id.textViewName, R.id.textViewCount));

		// Tapping a tag's name opens the tag search for that tag.
		tags.getListAdapter().getView(0, null, tags.getListView()).findViewById(R.id.textViewName).performClick();
		Intent search = shadowOf(c).getNextStartedActivity();
		assertEquals(NovelDiscoveryTagSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("風景", search.getStringExtra("tag"));

		tags.getListAdapter().getView(1, null, tags.getListView()).findViewById(R.id.imageviewAction).performClick();	// locked
		waitFor(() -> true);
		// A locked tag's action opens no edit dialog.
		assertNull(tags.getChildFragmentManager().findFragmentByTag("dialog"));

		tags.getListAdapter().getView(0, null, tags.getListView()).findViewById(R.id.imageviewAction).performClick();
		waitFor(() -> tags.getChildFragmentManager().findFragmentByTag("dialog") != null);
		FragmentWebDialog web = (FragmentWebDialog) tags.getChildFragmentManager().findFragmentByTag("dialog");
		waitFor(() -> web.getView() != null);
		WebView page = (WebView) web.getView().findViewById(R.id.webView);
		// The edit page is loaded from the service for work 20 and tag 201, the unlocked tag.
		String url = Constants.URL_BASE + "novel/20/tag/update/id/201";
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// Handing the client the same URL with frm=update-tag is how the finished update reaches
		// the app here; the app then toasts and restarts the cover.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "?frm=update-tag");
		waitFor(() -> shadowOf(c).peekNextStartedActivity() != null);
		assertEquals("タグを更新しました", ShadowToast.getTextOfLatestToast());
		// The cover restarts on its tag tab for the same work.
		Intent refreshed = shadowOf(c).getNextStartedActivity();
		assertEquals("tag", refreshed.getStringExtra("tab"));
		assertEquals(20, refreshed.getIntExtra("novelId", 0));
	}

	/** Guests: like, favourite and the comment menu are for members only. */
	@Test
	public void guestsGetMemberOnlyToasts() {
		assertFalse(TorneliaApplication.isLogin());
		IllustCoverActivity c = cover(20);
		c.findViewById(R.id.imageviewLike).performClick();
		assertEquals("会員のみが利用できます", ShadowToast.getTextOfLatestToast());
		// The reset makes the next assertion see the favourite's own toast, not the like's toast
		// with the same text.
		ShadowToast.reset();
		c.findViewById(R.id.imageviewFavorite).performClick();
		assertEquals("会員のみが利用できます", ShadowToast.getTextOfLatestToast());
		shadowOf(c).clickMenuItem(R.id.action_menu_comment);
		// The comment menu gives its own toast and starts no form.
		assertEquals("非会員の方はコメント投稿出来ません", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(c).getNextStartedActivity());
	}
}

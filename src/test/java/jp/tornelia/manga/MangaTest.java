/*
 * Runs the manga screens under Robolectric against a service seeded by data(): three named manga
 * by member 2 (20 with three pages, the last one locked; 21 behind a password; 22 liked by two
 * members), a novel and a child illust of manga 20, 25 plain manga for paging, four comments, one
 * series and generated PNG images. The helpers find a fragment anywhere in a fragment tree and
 * wait until its list fills (frag), open the cover by id the way a notice does (cover), and open
 * the reader from the cover's summary button (reader). The tests walk discovery, tag search, the
 * cover, the password, the contents, the details, reading, bookmarks, likes, favourites, comments,
 * tags, related illusts, sharing and the cover image dialog. Tests that need a member call login()
 * first.
 */
package jp.tornelia.manga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.AppTestBase;
import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.FragmentImageDialogManga;
import jp.tornelia.common.FragmentImageDialogNovel;
import jp.tornelia.common.FragmentNovelTag;
import jp.tornelia.common.FragmentWebDialog;
import jp.tornelia.module.manga.FragmentMangaComment;
import jp.tornelia.module.manga.FragmentMangaCoverIndex;
import jp.tornelia.module.manga.FragmentMangaCoverSummary;
import jp.tornelia.module.manga.FragmentMangaDetail;
import jp.tornelia.module.manga.FragmentMangaListDiscoveryAccess;
import jp.tornelia.module.manga.FragmentMangaListDiscoveryLike;
import jp.tornelia.module.manga.FragmentMangaListDiscoveryNew;
import jp.tornelia.module.manga.FragmentMangaListDiscoveryTagSearch;
import jp.tornelia.module.manga.FragmentMangaSectionList;
import jp.tornelia.module.manga.MangaChildIllustAddActivity;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.manga.MangaDiscoveryActivity;
import jp.tornelia.module.manga.MangaSectionActivity;
import jp.tornelia.module.manga.MangaSectionImageView;
import jp.tornelia.module.manga.MangaSectionNetworkImageView;
import jp.tornelia.module.novel.FragmentNovelChildIllustGrid;
import jp.tornelia.module.novel.FragmentNovelComment;
import jp.tornelia.module.novel.NovelChildIllustGirdActivity;
import jp.tornelia.module.novel.NovelCommentFormActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;
import jp.tornelia.module.person.BookmarkActivity;
import jp.tornelia.module.person.FragmentManageBookmarkLocalManga;
import jp.tornelia.module.person.FragmentManageBookmarkManga;
import jp.tornelia.util.FsImageCache;

/** M1–M15: find, open, read, bookmark, like, favourite, comment on and share manga, against the replacement service. */
public class MangaTest extends AppTestBase {

	@Override
	protected String data() {
		// Manga 100 to 124 get i as their last-month access (0 to 24), which is below the named
		// manga's 50, 40 and 30, so they rank after them; for example 漫画24, with 24 points, is
		// fourth. They also bring the manga count to 28, so the newest list has more than one
		// page.
		StringBuilder more = new StringBuilder();	// plain manga ranked below the named ones, for paging
		for (int i = 0; i < 25; i++) {
			more.append(",{'id':").append(100 + i).append(",'content_type':'manga','author_id':2,'title':'漫画").append(i)
					.append("','is_public':1,'update_time':'2025-01-01 00:00:00','access':{'last_month':").append(i).append("}}");
		}
		// The JSON is written with single quotes and turned into double quotes at the end, so no
		// value may contain an apostrophe; Base64 image data never does. The tag name 日常 is
		// carried by manga 20, manga 22 and novel 30 under different tag ids, which m12 counts as
		// 3, and the comment by writer 9 has no member behind it.
		return ("{'members':[{'user_id':1,'name':'花子','email':'hanako@example.com','password':'secret'},"
				+ "{'user_id':2,'name':'太郎','email':'taro@example.com','password':'x'}],"
				+ "'works':[{'id':20,'content_type':'manga','author_id':2,'title':'ねこ漫画','summary':'ねこの話','is_public':1,'image':'c.png',"
				+ "'release_time':'2026-03-01 00:00:00','update_time':'2026-03-02 00:00:00','access':{'last_month':50,'total':7},"
				+ "'tags':[{'id':1,'name':'日常'}],'sections':[{'id':201,'title':'一','image':'p1.png'},"
				+ "{'id':202,'title':'二','image':'p2.png'},{'id':203,'title':'三','image':'p2.png','locked':1}]},"
				+ "{'id':21,'content_type':'manga','author_id':2,'title':'鍵つき漫画','summary':'秘密','is_public':1,'password':'pw',"
				+ "'release_time':'2026-02-01 00:00:00','update_time':'2026-02-01 00:00:00','access':{'last_month':40},"
				+ "'sections':[{'id':211,'title':'表紙','image':'p1.png'}]},"
				+ "{'id':22,'content_type':'manga','author_id':2,'title':'犬漫画','is_public':1,'likes':[1,2],"
				+ "'release_time':'2026-01-01 00:00:00','update_time':'2026-04-01 00:00:00','access':{'last_month':30},'tags':[{'id':2,'name':'日常'}]},"
				+ "{'id':30,'content_type':'novel','author_id':2,'title':'日常の小説','is_public':1,'tags':[{'id':3,'name':'日常'}]},"
				+ "{'id':40,'content_type':'illust','author_id':2,'title':'ねこの絵','is_public':1,'parent_id':20,'image':'i.png'}"
				+ more + "],"
				+ "'comments':[{'id':1,'novel_id':20,'writer_id':2,'body':'面白い','create_time':'2026-03-03 00:00:00'},"
				+ "{'id':3,'novel_id':22,'writer_id':2,'body':'犬だ','create_time':'2026-03-05 00:00:00'},"
				+ "{'id':4,'novel_id':22,'writer_id':9,'body':'退会者の声','create_time':'2026-03-06 00:00:00'},"
				+ "{'id':2,'novel_id':20,'writer_id':1,'body':'私も好き','create_time':'2026-03-04 00:00:00'}],"
				+ "'series':[{'id':5,'author_id':2,'title':'ねこシリーズ','novel_ids':[20]}],"
				+ "'images':{'c.png':'" + png(10, 10) + "','p1.png':'" + png(30, 40) + "','p2.png':'" + png(30, 20)
				+ "','i.png':'" + png(8, 8) + "'}}").replace('\'', '"');
	}

	/**
	 * Encodes a blank w×h RGB image as PNG and then Base64 for the images map; the sizes are
	 * checked later (the 30-pixel page width, the 10-pixel cover width). Any failure becomes an
	 * AssertionError, so a bad image fails the test at once.
	 */
	private static String png(int w, int h) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
		// Searches depth first: each fragment is checked before its children, in list order, and
		// the first match is returned. A null list counts as empty and null entries are skipped.
		for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
			if (f == null) {
				continue;
			}
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
			T child = find(f.getChildFragmentManager().getFragments(), cls);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The activity's fragment of this class, once it shows at least n rows (list fragments). */
	private static <T extends Fragment> T frag(FragmentActivity a, Class<T> cls, int n) {
		// A lambda cannot assign a local variable, so the latest lookup is kept in this list. It
		// is cleared on every try, so get(0) is the fragment from the attempt that succeeded.
		List<T> found = new ArrayList<T>();
		waitFor(() -> {
			found.clear();
			T f = find(a.getSupportFragmentManager().getFragments(), cls);
			found.add(f);
			// A fragment that is not a list only needs a view; for a list, n is the least number
			// of rows, so n = 0 only waits for the view.
			return f != null && f.getView() != null
					&& (!(f instanceof ListFragment) || rows((ListFragment) f) >= n);
		});
		return found.get(0);
	}

	private static int rows(ListFragment f) {
		// A list whose adapter is not set yet counts as 0 rows.
		return f.getListAdapter() == null ? 0 : f.getListAdapter().getCount();
	}

	private static View row(ListFragment f, int i) {
		// Builds a fresh row without a convertView, so it shows the adapter's current data even
		// when the ListView has not laid out that position.
		return f.getListAdapter().getView(i, null, f.getListView());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(ListFragment f, int i) {
		// The position is what selects the item; the id passed is 0.
		f.getListView().performItemClick(null, i, 0);
	}

	private static Intent next(Activity a, Class<?> expected) {
		// Robolectric removes the intent from its queue when it is read, so each started activity
		// can be checked only once, in the order the activities were started.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static int novelId(Intent i) {
		return ((ApiDataStructure.PublicNovel) i.getParcelableExtra("PublicNovel")).id;
	}

	private static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The cover as a notice opens it: by id, fetched from the service. */
	private static MangaCoverActivity cover(int id, String tab) {
		MangaCoverActivity c = start(MangaCoverActivity.class, new Intent().putExtra("novelId", id).putExtra("tab", tab));
		// The cover fills its tabs only after it has fetched the work: 5 tabs for an open manga
		// and 1 for one behind a password.
		waitFor(() -> c.mTabsAdapter != null && c.mTabsAdapter.getCount() > 0);
		return c;
	}

	/** The reader as the cover's summary button opens it. */
	private static ActivityController<MangaSectionActivity> reader(MangaCoverActivity c) {
		waitFor(() -> c.getNovelIndexList() != null);	// else the reader drops the views it counts until it has fetched the index
		frag(c, FragmentMangaCoverSummary.class, 0).getView().findViewById(R.id.Button01).performClick();
		// Robolectric does not start the activity by itself, so the intent is built into a
		// controller, and tests can then drive pause, destroy or recreate.
		return Robolectric.buildActivity(MangaSectionActivity.class, next(c, MangaSectionActivity.class)).setup();
	}

	private static String detail(MangaCoverActivity c, int row) {
		// The details list is read once its 9 rows exist. From the tests, row 0 is the author, 1
		// the series, 2 the related-illust count, 3 the total views, 4 the page count, 5 the
		// favourites, 6 the likes and 7 the release time.
		return text(row(frag(c, FragmentMangaDetail.class, 9), row), R.id.textViewRight);
	}

	private static int alpha(Activity a, int id) {
		// In these tests an alpha of 255 means the action is on and 50 means it is off.
		return ((ImageView) a.findViewById(id)).getBackground().getAlpha();
	}

	private static int header(MangaCoverActivity c, int id) {
		// The lookup stays inside headerContainer, so only the header's icon is read.
		return ((ImageView) c.findViewById(R.id.headerContainer).findViewById(id)).getBackground().getAlpha();
	}

	/** The image an ImageView shows, or null (setImageBitmap(null) leaves a drawable without bitmap). */
	private static android.graphics.Bitmap bitmap(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	private static void login() {
		// Saving credentials and then starting the home screen logs in automatically, so later
		// requests carry the member's session.
		saveCredentials(true);
		autoLoggedInHome();
	}

	// ---- M1 discover ---------------------------------------------------------------------------

	@Test
	public void m1RankTabWithAdRowOpensMangaCoverAndSecondBackExitsThroughAd() {
		MangaDiscoveryActivity a = start(MangaDiscoveryActivity.class, new Intent());
		// The ranking tab is the one open at start (pager item 2) and is read once 20 rows are
		// there.
		FragmentMangaListDiscoveryAccess rank = frag(a, FragmentMangaListDiscoveryAccess.class, 20);
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("第1位　ねこ漫画", text(row(rank, 0), R.id.textViewTitle));
		assertEquals("(50pt) 太郎 著", text(row(rank, 0), R.id.textViewAuthor));
		// Rows 0 to 2 are manga 20, 21 and 22 (50, 40 and 30 points), row 3 has no item, and row 4
		// goes on with rank 4.
		assertNull(rank.getListAdapter().getItem(3));	// the icon ad row; ranks go on past it
		assertEquals("第4位　漫画24", text(row(rank, 4), R.id.textViewTitle));
		click(rank, 0);
		assertEquals(20, novelId(next(a, MangaCoverActivity.class)));

		// The first back press only shows the exit confirmation; the second one finishes the
		// screen.
		a.onBackPressed();
		assertEquals(a.getString(R.string.msg_exit_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();	// the ad stand-in closes at once, then the screen finishes
		assertTrue(a.isFinishing());
	}

	@Test
	public void m1TabFromIntentPagesOnScrollAndTabChangeLoadsLikeRanking() {
		MangaDiscoveryActivity a = start(MangaDiscoveryActivity.class,
				new Intent().putExtra("tab", "new").putExtra("flg_from_gcm_notification", true));
		// The notification flag makes the screen ask the reader to log in and check the notices.
		assertEquals("ログインしてメニューの「通知」をご確認ください", ShadowToast.getTextOfLatestToast());
		FragmentMangaListDiscoveryNew latest = frag(a, FragmentMangaListDiscoveryNew.class, 20);
		assertEquals(20, rows(latest));	// one page; manga only
		assertEquals("ねこ漫画", text(row(latest, 0), R.id.textViewTitle));
		((ApiDataStructure.PublicNovel) latest.getListAdapter().getItem(1)).novel_images = null;	// a work listed without a thumbnail
		View recycled = row(latest, 0);
		latest.getListAdapter().getView(1, recycled, latest.getListView());
		assertNull(((NetworkImageView) recycled.findViewById(R.id.imageViewThumb)).getImageURL());
		// Scrolling to the end of the first page loads the second one: 8 more manga make 28 rows
		// in total, which is 3 named plus 25 plain.
		latest.onScroll(latest.getListView(), 16, 4, 21);
		waitFor(() -> rows(latest) == 28);
		latest.onScroll(latest.getListView(), 24, 4, 29);	// a short page ended the list
		assertEquals(28, rows(latest));

		((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag("like");
		FragmentMangaListDiscoveryLike like = frag(a, FragmentMangaListDiscoveryLike.class, 1);
		assertEquals("第1位　犬漫画", text(row(like, 0), R.id.textViewTitle));
		assertEquals("(2pt) 太郎 著", text(row(like, 0), R.id.textViewAuthor));
	}

	// ---- M2 by tag -----------------------------------------------------------------------------

	@Test
	public void m2TagResultsMangaTabListsMangaAndOpensMangaCover() {
		// Pager item 2 is the manga tab of the tag results; novel 30 carries the same tag name but
		// must not show here.
		NovelDiscoveryTagSearchActivity a = start(NovelDiscoveryTagSearchActivity.class, new Intent().putExtra("tag", "日常"));
		((ViewPager) a.findViewById(R.id.tabcontainer)).setCurrentItem(2);
		FragmentMangaListDiscoveryTagSearch manga = frag(a, FragmentMangaListDiscoveryTagSearch.class, 2);
		assertEquals(2, rows(manga));
		// Manga 22 comes before manga 20, and tapping row 1 opens manga 20's cover.
		assertEquals("犬漫画", text(row(manga, 0), R.id.textViewTitle));
		click(manga, 1);
		assertEquals(20, novelId(next(a, MangaCoverActivity.class)));
	}

	// ---- M3 cover, password --------------------------------------------------------------------

	@Test
	public void m3CoverShowsHeaderSummaryAndTabsAndOpensReader() {
		MangaCoverActivity c = cover(20, null);
		// An open manga has all five tabs; the summary button is labelled for manga.
		assertEquals(5, c.mTabsAdapter.getCount());
		View summary = frag(c, FragmentMangaCoverSummary.class, 0).getView();
		assertEquals("ねこの話", text(summary, R.id.novel_cover_summary));
		assertEquals(c.getString(R.string.cover_summary_manga), text(summary, R.id.Button01));
		// The header is filled by a separate fetch, so its title is waited for.
		waitFor(() -> "ねこ漫画".equals(text(c.findViewById(R.id.headerContainer), R.id.novel_title)));
		c.findViewById(R.id.linear_layout_novel_head).performClick();	// the header opens the reader too
		assertEquals(20, novelId(next(c, MangaSectionActivity.class)));
	}

	@Test
	public void m3WrongPasswordIsRefusedThenRightOneReopensCoverWithAllTabs() {
		MangaCoverActivity c = cover(21, null);
		// While locked, manga 21 has only the summary tab and its read button is hidden.
		assertEquals(1, c.mTabsAdapter.getCount());
		View summary = frag(c, FragmentMangaCoverSummary.class, 0).getView();
		assertEquals(View.GONE, summary.findViewById(R.id.Button01).getVisibility());
		EditText password = (EditText) summary.findViewById(R.id.editTextPassword);
		password.setText("nope");
		summary.findViewById(R.id.buttonSubmitPassword).performClick();
		// A wrong password leaves the cover open with a failure toast.
		toast("認証に失敗しました");
		assertFalse(c.isFinishing());

		password.setText("pw");
		summary.findViewById(R.id.buttonSubmitPassword).performClick();
		// A right password finishes the cover, and follow() then gives the cover it starts in its
		// place, now with all five tabs.
		waitFor(c::isFinishing);
		assertEquals("パスワード認証に成功しました", ShadowToast.getTextOfLatestToast());
		MangaCoverActivity unlocked = (MangaCoverActivity) follow(c);
		assertEquals(5, unlocked.mTabsAdapter.getCount());
		ActivityController<MangaSectionActivity> r = reader(unlocked);	// the session keeps the unlock
		// The reader lists manga 21's only page, 表紙, without asking again.
		assertEquals("表紙", text(row(frag(r.get(), FragmentMangaSectionList.class, 1), 0), R.id.section_title));
	}

	@Test
	public void m3PasswordAnsweredAfterTheSummaryWasLeft() throws Exception {
		MangaCoverActivity c = cover(21, null);
		// Both a wrong and a right password are sent; afterwards the cover must not be finishing.
		passwordsAnsweredAfterLeaving(c, frag(c, FragmentMangaCoverSummary.class, 0), "nope", "pw");
		assertFalse(c.isFinishing());
	}

	// ---- M4 contents, M5 details ---------------------------------------------------------------

	@Test
	public void m4ContentsTabListsPagesAndOpensReaderAtTappedPage() {
		MangaCoverActivity c = cover(20, "index");
		FragmentMangaCoverIndex index = frag(c, FragmentMangaCoverIndex.class, 3);
		assertEquals("二", text(row(index, 1), R.id.section_title));
		// The contents show a 1-based number ("2") while the reader is opened with the 0-based
		// position 1.
		assertEquals("2", text(row(index, 1), R.id.section_seq));
		click(index, 1);
		Intent open = next(c, MangaSectionActivity.class);
		assertEquals(1, open.getIntExtra("position", -1));
		assertEquals(20, novelId(open));
	}

	@Test
	public void m5DetailsShowStatsAndLeadToAuthorSeriesAndRelatedIllusts() {
		MangaCoverActivity c = cover(20, "detail");
		FragmentMangaDetail d = frag(c, FragmentMangaDetail.class, 9);
		waitFor(() -> "1".equals(detail(c, 2)));	// 関連イラスト: the service's child count
		// 詳細 → 概要 → 詳細: the pager detaches the page out of its range and attaches it again, building new rows
		c.getSupportFragmentManager().beginTransaction().detach(d).commitNow();
		c.getSupportFragmentManager().beginTransaction().attach(d).commitNow();
		// After the detach and attach, the related-illust count must still be 1 (illust 40), not
		// the default of a newly built row.
		assertEquals("1", detail(c, 2));
		assertEquals("太郎", detail(c, 0));
		assertEquals("ねこシリーズ", detail(c, 1));
		// Row 3 is the seeded total of 7 views, and row 4 the 3 pages of manga 20.
		assertEquals("7", detail(c, 3));
		assertEquals("3", detail(c, 4));
		assertEquals("2026-03-01 00:00:00", detail(c, 7));
		click(d, 0);
		// Details rows 0, 1 and 2 open the author's profile (person 2), series 5 and manga 20's
		// related illusts.
		assertEquals(2, next(c, jp.tornelia.module.person.ProfileActivity.class).getIntExtra("person_id", 0));
		click(d, 1);
		assertEquals(5, next(c, jp.tornelia.module.novel.SeriesNovelListActivity.class).getIntExtra("SeriesId", 0));
		click(d, 2);
		assertEquals(20, next(c, NovelChildIllustGirdActivity.class).getIntExtra("NovelId", 0));
	}

	// ---- M6 reading ----------------------------------------------------------------------------

	private static int imagesShown(ListView list) {
		// Only the children the ListView has laid out are counted, and each counts only when its
		// page view holds a bitmap.
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(R.id.mangaSection);
			if (v != null && bitmap((MangaSectionImageView) v) != null) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void m6ReaderShowsPageImagesAndLockedPageTogglesMenuAndCountsViewsOnPause() {
		ActivityController<MangaSectionActivity> r = reader(cover(20, null));
		MangaSectionActivity a = r.get();
		FragmentMangaSectionList pages = frag(a, FragmentMangaSectionList.class, 3);
		ListView list = pages.getListView();
		assertEquals("一", text(row(pages, 0), R.id.section_title));
		// The locked third page is a bare TextView with a notice instead of an image row.
		assertEquals("このページはロックされています", ((TextView) row(pages, 2)).getText().toString());
		String url = ((ApiDataStructure.MangaSection) pages.getListAdapter().getItem(0)).url;
		// waitOnClock advances the clock as well as polling, which lets the image load finish;
		// page one is p1.png, 30 pixels wide.
		waitOnClock(() -> imagesShown(list) >= 1 && FsImageCache.get(url) != null);	// FsImage fetched, FsImageCache kept
		assertEquals(30, FsImageCache.get(url).getWidth());

		View menu = a.findViewById(R.id.layoutMenuLayer);
		assertEquals(View.INVISIBLE, menu.getVisibility());
		// Tapping a page shows the menu layer and records that page as the current one; tapping it
		// again hides the layer.
		click(pages, 1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(1, a.getCurrentPostion());
		click(pages, 1);
		assertEquals(View.INVISIBLE, menu.getVisibility());

		awaitTasks();	// a row bound before the first answer loads its page again: none may reach the cache after its clearing
		r.pause().stop().destroy();	// the page views go to the service
		// Destroying the reader clears the cached page image.
		assertNull(FsImageCache.get(url));
		// A fresh cover must show more than the seeded 7 total views, which proves the reader sent
		// its counts to the service on pause.
		waitFor(() -> Integer.parseInt(detail(cover(20, "detail"), 3)) > 7);
	}

	@Test
	public void m6RecreatedReaderShowsOnePageList() {
		ActivityController<MangaSectionActivity> r = reader(cover(20, null));
		r.recreate();
		// After the reader is recreated, exactly one page list must exist; a second one added on
		// recreate would fail here.
		assertEquals(1, r.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentMangaSectionList).count());
	}

	/** The network page view (reached by no screen) leaving the window keeps the loader's cached page usable for the next view. */
	@Test
	public void m6NetworkPageViewLeavingKeepsTheCachedPage() {
		MangaCoverActivity c = cover(20, null);
		ViewGroup root = (ViewGroup) c.findViewById(android.R.id.content);
		// The view is attached to the cover's content so it has a window, and it loads p1.png
		// through the app's Volley image loader.
		MangaSectionNetworkImageView v = new MangaSectionNetworkImageView(c);
		root.addView(v);
		v.setImageUrl(Constants.URL_BASE + "images/p1.png", VolleyHelper.getImageLoader());
		waitOnClock(() -> bitmap(v) != null);
		Bitmap page = bitmap(v);
		root.removeView(v);		// scrolled off
		// Once the view is removed, the bitmap it showed must still not be recycled.
		assertFalse(page.isRecycled());
	}

	// ---- M7 bookmark ---------------------------------------------------------------------------

	@Test
	public void m7BookmarkOnServiceWhenLoggedInIgnoredWhileMenuClosed() {
		login();
		ActivityController<MangaSectionActivity> r = reader(cover(20, null));
		MangaSectionActivity a = r.get();
		FragmentMangaSectionList pages = frag(a, FragmentMangaSectionList.class, 3);
		// Opening the menu on page position 1 makes that the page the bookmark records.
		click(pages, 1);	// the menu opens on the tapped page
		waitFor(() -> {
			a.findViewById(R.id.actionViewBookmark).performClick();	// the index may still be on its way
			return "しおりを挟みました".equals(ShadowToast.getTextOfLatestToast());
		});
		// The bookmark icon turns fully opaque once the bookmark is set.
		assertEquals(255, alpha(a, R.id.actionViewBookmark));
		click(pages, 1);	// menu closed: no page to bookmark
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.actionViewBookmark).performClick();
		// With the menu closed, tapping the bookmark shows no toast at all, checked by the
		// unchanged toast count.
		assertEquals(toasts, ShadowToast.shownToastCount());

		BookmarkActivity b = start(BookmarkActivity.class, new Intent());
		((ViewPager) b.findViewById(R.id.pager)).setCurrentItem(1);
		FragmentManageBookmarkManga list = frag(b, FragmentManageBookmarkManga.class, 1);
		assertEquals("ねこ漫画", text(row(list, 0), R.id.textViewTitle));
		// Position 1 of 3 pages is shown as page 2 of 3, followed by that page's title.
		assertEquals("2/3ページ 「二」から", text(row(list, 0), R.id.textViewBookmarkInfo));
	}

	@Test
	public void m7BookmarkInLocalTableWhenLoggedOut() {
		ActivityController<MangaSectionActivity> r = reader(cover(20, "index"));
		MangaSectionActivity a = r.get();
		// Logged out, the same tap stores the bookmark on the device, and it shows on the local
		// bookmarks page.
		click(frag(a, FragmentMangaSectionList.class, 3), 1);
		waitFor(() -> {
			a.findViewById(R.id.actionViewBookmark).performClick();
			return "しおりを挟みました".equals(ShadowToast.getTextOfLatestToast());
		});
		BookmarkActivity b = start(BookmarkActivity.class, new Intent());
		((ViewPager) b.findViewById(R.id.pager)).setCurrentItem(1);
		FragmentManageBookmarkLocalManga list = frag(b, FragmentManageBookmarkLocalManga.class, 1);
		assertEquals("2/3ページ 「二」から", text(row(list, 0), R.id.textViewBookmarkInfo));
	}

	// ---- M8 like, M9 favourite -----------------------------------------------------------------

	@Test
	public void m8LikeFromHeaderOnceThenRefusedAndGuestsAsked() {
		MangaCoverActivity guest = cover(20, null);
		waitFor(() -> guest.findViewById(R.id.imageviewLike) != null);
		guest.findViewById(R.id.imageviewLike).performClick();
		// A guest's like is refused with a members-only toast.
		assertEquals("会員のみが利用できます", ShadowToast.getTextOfLatestToast());

		login();
		MangaCoverActivity c = cover(20, "detail");
		waitFor(() -> c.findViewById(R.id.imageviewLike) != null);
		View like = c.findViewById(R.id.imageviewLike);
		// The icon at alpha 50 means the service allows a like, so the loop taps only then and
		// stops once the icon is fully opaque.
		waitFor(() -> {	// dim while it may be liked; taps before the service said so are refused
			if (header(c, R.id.imageviewLike) == 50) {
				like.performClick();
			}
			return header(c, R.id.imageviewLike) == 255;
		});
		// A second tap cannot take the like back.
		like.performClick();
		assertEquals("イイネを取り消すことは出来ません", ShadowToast.getTextOfLatestToast());
		// Manga 20 had no likes, so details row 6 shows 1 after this one.
		assertEquals("1", detail(cover(20, "detail"), 6));
	}

	@Test
	public void m9FavouriteFromReaderShowsOnCoverAndTogglesBack() {
		login();
		ActivityController<MangaSectionActivity> r = reader(cover(20, null));
		MangaSectionActivity a = r.get();
		// Opening the menu on page 0 makes the reader ask the service for the favourite state.
		click(frag(a, FragmentMangaSectionList.class, 3), 0);
		waitFor(() -> alpha(a, R.id.actionViewFavorite) == 50);	// the service's answer: no favourite yet (the icon starts opaque)
		a.findViewById(R.id.actionViewFavorite).performClick();
		waitFor(() -> alpha(a, R.id.actionViewFavorite) == 255);

		MangaCoverActivity c = cover(20, "detail");
		// Details row 5 counts the favourite that was just added, and the header icon shows it as
		// on.
		assertEquals("1", detail(c, 5));
		waitFor(() -> header(c, R.id.imageviewFavorite) == 255);
		c.findViewById(R.id.headerContainer).findViewById(R.id.imageviewFavorite).performClick();
		// Tapping the header icon turns the favourite off, and a fresh cover counts 0 again.
		waitFor(() -> header(c, R.id.imageviewFavorite) == 50);
		assertEquals("0", detail(cover(20, "detail"), 5));
	}

	// ---- M10 comments, M11 comment form --------------------------------------------------------

	@Test
	public void m10CommentsTabListsCommentsAndDeletesOwnAfterConfirm() {
		login();
		MangaCoverActivity c = cover(20, "comment");
		// Manga 20 has two comments, and only the one written by member 1 is the logged-in
		// member's own.
		FragmentNovelComment comments = frag(c, FragmentNovelComment.class, 2);
		settle();	// the list loads twice: no earlier answer may come after the delete's reload
		View own = null;
		for (int i = 0; i < 2; i++) {
			View v = row(comments, i);
			if ("私も好き".equals(text(v, R.id.textViewCommentBody))) {
				own = v;
			} else {
				// The other member's comment shows no delete button.
				assertEquals(View.GONE, v.findViewById(R.id.imageButtonDelete).getVisibility());
			}
		}
		own.findViewById(R.id.imageButtonDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The delete waits for the confirmation dialog; only its positive button sends it.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("削除しました");
		waitFor(() -> rows(comments) == 1);
		// After the reload only the other member's comment is left.
		assertEquals("面白い", text(row(comments, 0), R.id.textViewCommentBody));
	}

	/** The manga's own comment list (reached by no screen): a row reused for a writer without images keeps no thumbnail click of the one before. */
	@Test
	public void m10RecycledCommentRowLeavesNoThumbnailOfTheOneBefore() {
		MangaCoverActivity c = cover(22, null);
		// Manga 22's two comments are by member 2 and by writer 9, who has no member record; the
		// fragment is mounted on the cover with the manga it has loaded.
		FragmentMangaComment f = mount(c, new FragmentMangaComment(), c.mNovel);
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 2);
		// The row whose writer has images is picked, and then the other one's position is 1 -
		// with.
		int with = ((ApiDataStructure.NovelComment) f.getListAdapter().getItem(0)).writer_images != null ? 0 : 1;
		View row = f.getListAdapter().getView(with, null, f.getListView());
		View thumb = row.findViewById(R.id.imageViewWriterThumb);
		assertTrue(thumb.hasOnClickListeners());
		// The same row view is reused for the other writer, and its thumbnail must lose both the
		// click listener and the tag.
		assertSame(row, f.getListAdapter().getView(1 - with, row, f.getListView()));
		assertFalse(thumb.hasOnClickListeners());
		assertNull(thumb.getTag());
	}

	@Test
	public void m11CommentFromCoverMenuReopensCoverOnCommentTab() {
		login();
		MangaCoverActivity c = cover(20, null);
		shadowOf(c).clickMenuItem(R.id.action_menu_comment);
		// The intent is read with peek before follow() starts the form, because receiveResult
		// needs that same intent.
		Intent formIntent = shadowOf(c).peekNextStartedActivityForResult().intent;
		NovelCommentFormActivity form = (NovelCommentFormActivity) follow(c);
		((EditText) form.findViewById(R.id.editTextComment)).setText("続きが楽しみ");
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(form::isFinishing);
		// The form's result is delivered by hand, since Robolectric does not return it on its own,
		// and the cover then restarts itself on the comment tab.
		shadowOf(c).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		MangaCoverActivity again = (MangaCoverActivity) follow(c);
		waitFor(() -> again.mTabsAdapter != null && "comment".equals(again.mTabHost.getCurrentTabTag()));
		FragmentNovelComment comments = frag(again, FragmentNovelComment.class, 3);
		boolean found = false;
		// The new comment is looked for among the three rows (the two seeded plus the new one) in
		// any order.
		for (int i = 0; i < 3; i++) {
			found |= "続きが楽しみ".equals(text(row(comments, i), R.id.textViewCommentBody));
		}
		assertTrue(found);
	}

	// ---- M12 tags, M13 related illusts ---------------------------------------------------------

	@Test
	public void m12TagsTabOpensTagResultsAndTagEditPage() {
		MangaCoverActivity c = cover(20, "tag");
		FragmentNovelTag tags = frag(c, FragmentNovelTag.class, 2);
		View tag = row(tags, 0);
		assertEquals("日常", text(tag, R.id.textViewName));
		// The count is 3 because three works carry a tag of that name (manga 20 and 22, and novel
		// 30).
		assertEquals("3", text(tag, R.id.textViewCount));
		tag.findViewById(R.id.textViewName).performClick();
		assertEquals("日常", next(c, NovelDiscoveryTagSearchActivity.class).getStringExtra("tag"));
		// The action icon opens a web dialog inside the tag fragment's own child manager, on the
		// edit page for tag id 1 of manga 20.
		tag.findViewById(R.id.imageviewAction).performClick();
		waitFor(() -> find(tags.getChildFragmentManager().getFragments(), FragmentWebDialog.class) != null);
		FragmentWebDialog web = find(tags.getChildFragmentManager().getFragments(), FragmentWebDialog.class);
		WebView page = (WebView) ((ViewGroup) web.getView().findViewById(R.id.layoutWebContainer)).getChildAt(0).findViewById(R.id.webView);
		assertEquals(Constants.URL_BASE + "novel/20/tag/update/id/1", shadowOf(page).getLastLoadedUrl());
		// Only the redirect back to the manga is simulated; it shows the toast and closes the
		// page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Constants.URL_BASE + "novel/20?frm=update-tag");
		assertEquals("タグを更新しました", ShadowToast.getTextOfLatestToast());
		// The reopening of the cover is posted, so the main looper is run before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();	// the closed page reopens the cover on its tag tab
		assertEquals("tag", next(c, MangaCoverActivity.class).getStringExtra("tab"));
	}

	@Test
	public void m13RelatedIllustsGridShowsChildIllustAndOpensIt() {
		MangaCoverActivity c = cover(20, "detail");
		click(frag(c, FragmentMangaDetail.class, 9), 2);
		NovelChildIllustGirdActivity grid = (NovelChildIllustGirdActivity) follow(c);
		FragmentNovelChildIllustGrid g = frag(grid, FragmentNovelChildIllustGrid.class, 0);
		// The grid fills after its own request, with exactly one child illust, id 40.
		waitFor(() -> g.getGridView().getAdapter() != null && g.getGridView().getAdapter().getCount() == 1);
		g.getGridView().performItemClick(null, 0, 0);
		assertEquals(40, novelId(next(grid, jp.tornelia.module.illust.IllustCoverActivity.class)));
	}

	/** The manga's own form for a related illust (reached by no screen) saves a picked file, or says it failed. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void m13AddRelatedIllustSendsWhatItEncodesOrSaysItFailed() throws Exception {
		login();
		// sent is read through its first entry and its size, so it must hold exactly one upload
		// after all three attempts.
		List<String> sent = sentParts();
		// Three picks are tried in the app's cache directory: a real 4×3 GIF, a text file named as
		// a PNG, and a file deleted before saving.
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "gif", gif);
		String[] files = {"a.gif", "broken.png", "gone.png"};
		for (String name : files) {
			File f = new File(dir, name);
			Files.write(f.toPath(), name.endsWith(".gif") ? gif.toByteArray() : "not an image".getBytes(StandardCharsets.US_ASCII));
			MangaChildIllustAddActivity form = start(MangaChildIllustAddActivity.class,
					new Intent().putExtra("novel_id", 20).putExtra("extra_uri", Uri.fromFile(f)));
			((EditText) form.findViewById(R.id.editTextTitle)).setText("ねこ");
			if (name.startsWith("gone")) f.delete();	// no longer there when saved
			// The toasts are reset each round, so a failure toast checked here is this attempt's
			// own.
			ShadowToast.reset();
			shadowOf(form).clickMenuItem(R.id.action_menu_save);
			// Saving asks for confirmation, and only the positive button sends the form.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Only the GIF gets through, sent as a JPEG part with no GIF label left.
			if (name.endsWith(".gif")) {	// re-encoded as JPEG, and labelled so
				waitFor(() -> form.isFinishing());
				assertTrue(sent.get(0).contains("Content-Type: image/jpeg"));
				assertFalse(sent.get(0).contains("image/gif"));
			} else {
				// The failure toast is posted, so the looper is run before it is read; the form
				// stays open.
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals("送信に失敗しました\n時間を置いて再度お試しください", ShadowToast.getTextOfLatestToast());
				assertFalse(form.isFinishing());
			}
		}
		assertEquals(1, sent.size());
	}

	// ---- M14 share, M15 cover image ------------------------------------------------------------

	@Test
	public void m14ShareByMailAndReportFromReaderMenu() {
		ActivityController<MangaSectionActivity> r = reader(cover(20, null));
		MangaSectionActivity a = r.get();
		click(frag(a, FragmentMangaSectionList.class, 3), 0);
		a.findViewById(R.id.textViewBtnShare).performClick();
		// The share dialog is shown through the looper, so it is idled before the latest dialog is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog share = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
		share.clickOnItem(0);
		// Item 0 needs an app that is not installed, so it only shows a toast.
		assertEquals("Twitterアプリが見つかりませんでした", ShadowToast.getTextOfLatestToast());
		share.clickOnItem(2);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Item 2 sends mail text made of the title, the manga's URL and a closing line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)ねこ漫画 http\\S*/novel/20\\s+Androidから送信"));
		share.clickOnItem(3);
		Intent report = shadowOf(a).getNextStartedActivity();
		assertEquals("通報(APP)", report.getStringExtra(Intent.EXTRA_SUBJECT));
		// Item 3 starts a report mail with a fixed subject and one recipient.
		assertEquals(1, report.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
	}

	@Test
	public void m15HeaderThumbnailOpensReadOnlyCoverImageDialog() {
		MangaCoverActivity c = cover(20, null);
		View head = c.findViewById(R.id.headerContainer);
		// The header thumbnail is c.png, loaded from the service, so the tap waits until it is
		// shown.
		waitOnClock(() -> bitmap((ImageView) head.findViewById(R.id.novel_thumb_url)) != null);	// the thumb from the service
		head.findViewById(R.id.novel_thumb_url).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is looked up under the novel dialog's class name, but it must be the manga
		// subclass.
		DialogFragment dialog = (DialogFragment) c.getSupportFragmentManager().findFragmentByTag(FragmentImageDialogNovel.class.getName());
		assertTrue(dialog instanceof FragmentImageDialogManga);
		View v = dialog.getView();
		waitOnClock(() -> bitmap((ImageView) v.findViewById(R.id.imageViewMainNovel)) != null);
		// The dialog shows the 10-pixel-wide cover, and its change and delete buttons are hidden,
		// so it cannot edit anything.
		assertEquals(10, bitmap((ImageView) v.findViewById(R.id.imageViewMainNovel)).getWidth());
		assertEquals(View.GONE, v.findViewById(R.id.buttonChange).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.buttonDelete).getVisibility());
	}
}

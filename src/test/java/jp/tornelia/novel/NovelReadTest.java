package jp.tornelia.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiDataStructure.PublicNovel;
import jp.tornelia.common.FragmentCoverSummary;
import jp.tornelia.common.FragmentImageDialogNovel;
import jp.tornelia.common.FragmentNovelHeadPage1;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.novel.FragmentDialogNovelSectionMenuFont;
import jp.tornelia.module.novel.FragmentNovelCoverIndex;
import jp.tornelia.module.novel.FragmentNovelCoverSummary;
import jp.tornelia.module.novel.FragmentNovelDetail;
import jp.tornelia.module.novel.FragmentNovelDiscoveryTag;
import jp.tornelia.module.novel.FragmentNovelListDiscoveryAccess;
import jp.tornelia.module.novel.FragmentNovelListDiscoveryTagSearch;
import jp.tornelia.module.novel.FragmentNovelListSearch;
import jp.tornelia.module.novel.FragmentNovelListSeries;
import jp.tornelia.module.novel.FragmentNovelPageLast;
import jp.tornelia.module.novel.FragmentNovelListDiscoveryLike;
import jp.tornelia.module.novel.FragmentNovelListDiscoveryNew;
import jp.tornelia.module.novel.FragmentNovelListDiscoveryUpdate;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;
import jp.tornelia.module.novel.NovelSearchActivity;
import jp.tornelia.module.novel.NovelSectionActivity;
import jp.tornelia.module.novel.SeriesNovelListActivity;
import jp.tornelia.module.person.ProfileActivity;

/** N1–N10, N19, N20: finding and reading novels. */
public class NovelReadTest extends NovelTestBase {

	/** N1: the launcher's four list tabs show what the service holds, in its order; a row opens the cover. */
	@Test
	public void n1DiscoveryTabsListTheServiceWorksAndOpenTheCover() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, null);
		FragmentNovelListDiscoveryAccess rank = frag(home, FragmentNovelListDiscoveryAccess.class);
		waitFor(() -> rank.getAdapter().getCount() > 20);
		ListView lv = rank.getListView();
		// ranked by the accesses of the last month, not the total; the icon ad takes row 3
		assertEquals("第1位　夏の小説", text(row(lv, 0), R.id.textViewTitle));
		assertEquals("(50pt) 太郎 著", text(row(lv, 0), R.id.textViewAuthor));
		assertEquals("第2位　春の小説", text(row(lv, 1), R.id.textViewTitle));
		assertEquals("第3位　秋の小説", text(row(lv, 2), R.id.textViewTitle));
		assertFalse(lv.getAdapter().isEnabled(3));
		assertEquals("第4位　鍵の小説", text(row(lv, 4), R.id.textViewTitle));

		tab(home, "like");
		FragmentNovelListDiscoveryLike like = frag(home, FragmentNovelListDiscoveryLike.class);
		waitFor(() -> like.getAdapter().getCount() > 0);
		// by the likes of the last month: 秋の小説's two are older
		assertEquals("第1位　春の小説", text(row(like.getListView(), 0), R.id.textViewTitle));
		assertEquals("(1pt) 太郎 著", text(row(like.getListView(), 0), R.id.textViewAuthor));

		tab(home, "update");
		FragmentNovelListDiscoveryUpdate update = frag(home, FragmentNovelListDiscoveryUpdate.class);
		waitFor(() -> update.getAdapter().getCount() > 0);
		assertEquals("秋の小説", text(row(update.getListView(), 0), R.id.textViewTitle));
		assertEquals("2026-01-06 00:00:00 更新 ", text(row(update.getListView(), 0), R.id.textViewUpdateTime));

		tab(home, "new");
		FragmentNovelListDiscoveryNew fresh = frag(home, FragmentNovelListDiscoveryNew.class);
		waitFor(() -> fresh.getAdapter().getCount() > 0);
		ListView nl = fresh.getListView();
		assertEquals("夏の小説", text(row(nl, 0), R.id.textViewTitle));
		assertEquals("春の小説", text(row(nl, 2), R.id.textViewTitle));
		assertEquals("完結", text(row(nl, 2), R.id.textViewComp));
		assertEquals("四季", text(row(nl, 2), R.id.textViewSeries));
		tap(nl, 0);
		NovelCoverActivity cover = (NovelCoverActivity) follow(home);
		assertEquals("夏の小説", text(cover.findViewById(R.id.linear_layout_novel_head), R.id.novel_title));
	}

	/** N1: a page holds 20 works; scrolling to its end appends the next page, and a short page ends the paging. */
	@Test
	public void n1ListPagesOnScrollUntilAShortPage() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, new Intent().putExtra("tab", "new"));
		FragmentNovelListDiscoveryNew fresh = frag(home, FragmentNovelListDiscoveryNew.class);
		waitFor(() -> fresh.getAdapter().getCount() > 0);
		assertEquals(20, fresh.getAdapter().getCount());
		ListView lv = fresh.getListView();
		lv.setSelection(19);
		waitFor(() -> fresh.getAdapter().getCount() == 26);
		assertEquals("作品1", text(row(lv, 25), R.id.textViewTitle));
		lv.setSelection(25);
		settle();
		assertEquals(26, fresh.getAdapter().getCount());
	}

	/** N1: a next page that failed is asked for again by the next scroll after the wait. */
	@Test
	public void n1FailedNextPageIsLoadedByTheNextScroll() throws Exception {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, new Intent().putExtra("tab", "new"));
		FragmentNovelListDiscoveryNew fresh = frag(home, FragmentNovelListDiscoveryNew.class);
		waitFor(() -> fresh.getAdapter().getCount() == 20);
		AtomicBoolean failed = answered(Request.Method.GET, "t=released&term=&p=2");
		restartService(() -> {
			fresh.onScroll(fresh.getListView(), 16, 4, 20);
			waitFor(failed::get);
		});
		waitFor(() -> {
			fresh.onScroll(fresh.getListView(), 16, 4, 20);
			return fresh.getAdapter().getCount() == 26;
		});
	}

	/** N1, N20: a work listed without a thumbnail (novel_images null) clears a recycled row's image; its header's thumbnail opens the image dialog. */
	@Test
	public void n1n20WorkWithoutThumbnail() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, new Intent().putExtra("tab", "new"));
		FragmentNovelListDiscoveryNew fresh = frag(home, FragmentNovelListDiscoveryNew.class);
		waitFor(() -> fresh.getAdapter().getCount() > 0);
		ListView lv = fresh.getListView();
		((PublicNovel) lv.getAdapter().getItem(0)).novel_images = null;
		View recycled = row(lv, 2);	// 春の小説's row, with its image
		lv.getAdapter().getView(0, recycled, lv);
		assertNull(((NetworkImageView) recycled.findViewById(R.id.imageViewThumb)).getImageURL());
		tap(lv, 0);
		NovelCoverActivity cover = (NovelCoverActivity) follow(home);
		assertNull(frag(cover, FragmentNovelHeadPage1.class).mNovel);
		cover.findViewById(R.id.novel_thumb_url).performClick();
		frag(cover, FragmentImageDialogNovel.class);
	}

	/** N2: the drawer's search box opens the search screen; its own box and button search again, the clear button only empties it. */
	@Test
	public void n2KeywordSearch() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, null);
		EditText drawerBox = (EditText) home.findViewById(R.id.fragmentDrawerMenu).findViewById(R.id.editTextSearchWord);
		drawerBox.setText(" 春 ");
		drawerBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		NovelSearchActivity search = (NovelSearchActivity) follow(home);
		FragmentNovelListSearch f = frag(search, FragmentNovelListSearch.class);
		waitFor(() -> f.getAdapter().getCount() == 1);
		assertEquals("春の小説", text(row(f.getListView(), 0), R.id.textViewTitle));

		((EditText) search.findViewById(R.id.editTextSearchWord)).setText("の話");
		search.findViewById(R.id.buttonSearch).performClick();
		waitFor(() -> f.getAdapter().getCount() == 4);
		assertEquals("秋の小説", text(row(f.getListView(), 0), R.id.textViewTitle));
		search.findViewById(R.id.buttonDeleteSearchWord).performClick();
		assertEquals("", ((EditText) search.findViewById(R.id.editTextSearchWord)).getText().toString());
		assertEquals(4, f.getAdapter().getCount());
	}

	/** N2, N19: the search and series screens re-created (a rotation) show one list each. */
	@Test
	public void n2n19RecreatedListScreensShowOneList() {
		ActivityController<NovelSearchActivity> search = Robolectric.buildActivity(NovelSearchActivity.class,
				new Intent().putExtra("searchWord", "春")).setup().recreate();
		ActivityController<SeriesNovelListActivity> series = Robolectric.buildActivity(SeriesNovelListActivity.class,
				new Intent().putExtra("SeriesId", 5)).setup().recreate();
		settle();
		assertEquals(1, ((ViewGroup) search.get().findViewById(R.id.layoutContainer)).getChildCount());
		assertEquals(1, ((ViewGroup) series.get().findViewById(R.id.layoutContainer)).getChildCount());
	}

	/** N3: the tag cloud, narrowed by its search box; a tag opens its results, whose novel tab lists the tagged novels. */
	@Test
	public void n3TagCloudAndTagResults() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, new Intent().putExtra("tab", "tag"));
		FragmentNovelDiscoveryTag tags = frag(home, FragmentNovelDiscoveryTag.class);
		ViewGroup cloud = (ViewGroup) tags.getView().findViewById(R.id.tag_container);
		waitFor(() -> cloud.getChildCount() == 2);
		assertEquals("青春", ((Button) cloud.getChildAt(0)).getText().toString());
		((EditText) tags.getView().findViewById(R.id.editTextSearchWord)).setText("恋");
		tags.getView().findViewById(R.id.buttonSearch).performClick();
		waitFor(() -> cloud.getChildCount() == 1);
		cloud.getChildAt(0).performClick();

		NovelDiscoveryTagSearchActivity results = (NovelDiscoveryTagSearchActivity) follow(home);
		assertEquals("タグ - 恋愛", results.getSupportActionBar().getTitle().toString());
		FragmentNovelListDiscoveryTagSearch novels = frag(results, FragmentNovelListDiscoveryTagSearch.class);
		waitFor(() -> novels.getAdapter().getCount() == 1);
		assertEquals("春の小説", text(row(novels.getListView(), 0), R.id.textViewTitle));
		tap(novels.getListView(), 0);
		assertEquals(NovelCoverActivity.class.getName(), next(results).getComponent().getClassName());
	}

	/** N4: the cover opened by id shows the summary and every tab; 読む and the header open the reader at the first page. */
	@Test
	public void n4CoverSummaryAndRead() {
		NovelCoverActivity cover = cover(10, null);
		assertEquals(5, cover.mTabsAdapter.getCount());
		FragmentNovelCoverSummary summary = frag(cover, FragmentNovelCoverSummary.class);
		assertEquals("桜の話\n二行目", text(summary.getView(), R.id.novel_cover_summary));
		Button read = (Button) summary.getView().findViewById(R.id.Button01);
		assertEquals("小説を読む", read.getText().toString());
		read.performClick();
		NovelSectionActivity reader = (NovelSectionActivity) follow(cover);
		waitFor(() -> "本文一".equals(body(reader, 0)));
		assertEquals("1/4", text(reader.findViewById(R.id.layoutProgressInfo), R.id.textViewProgress));

		cover.findViewById(R.id.linear_layout_novel_head).performClick();
		assertEquals(NovelSectionActivity.class.getName(), next(cover).getComponent().getClassName());
	}

	/** N4: the novel that the cover fetches arrives after the screen went to the background; back on it, the header shows it. */
	@Test
	public void n4CoverFetchedWhileInTheBackground() {
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		queue.stop();	// the fetch is answered only once the screen is stopped
		ActivityController<NovelCoverActivity> c = Robolectric.buildActivity(NovelCoverActivity.class,
				new Intent().putExtra("novelId", 10)).setup();
		c.pause().stop();
		queue.start();
		waitFor(() -> c.get().mTabsAdapter != null);
		c.restart().resume();
		assertEquals("春の小説", text(c.get().findViewById(R.id.headerContainer), R.id.novel_title));
	}

	/** N5: a locked novel shows only its summary with a password form; a wrong password is refused, the right one reopens it whole. */
	@Test
	public void n5UnlockWithPassword() {
		NovelCoverActivity cover = cover(13, null);
		assertEquals(1, cover.mTabsAdapter.getCount());
		View summary = frag(cover, FragmentNovelCoverSummary.class).getView();
		assertEquals(View.GONE, summary.findViewById(R.id.Button01).getVisibility());
		EditText password = (EditText) summary.findViewById(R.id.editTextPassword);
		password.setText("wrong");
		summary.findViewById(R.id.buttonSubmitPassword).performClick();
		waitFor(() -> "認証に失敗しました".equals(ShadowToast.getTextOfLatestToast()));

		password.setText("pw");
		summary.findViewById(R.id.buttonSubmitPassword).performClick();
		waitFor(() -> cover.isFinishing());
		assertEquals("パスワード認証に成功しました", ShadowToast.getTextOfLatestToast());
		NovelCoverActivity open = (NovelCoverActivity) follow(cover);
		assertEquals(0, open.mNovel.require_password);
		assertEquals(5, open.mTabsAdapter.getCount());
		tab(open, "index");
		FragmentNovelCoverIndex index = frag(open, FragmentNovelCoverIndex.class);
		waitFor(() -> index.getAdapter().getCount() == 1);
		tap(index.getListView(), 0);
		NovelSectionActivity reader = (NovelSectionActivity) follow(open);
		waitFor(() -> "秘密の本文".equals(body(reader, 0)));
	}

	/** N5: passwords answered after the summary was left (refused and accepted) do nothing. */
	@Test
	public void n5PasswordAnsweredAfterTheSummaryWasLeft() throws Exception {
		NovelCoverActivity cover = cover(13, null);
		passwordsAnsweredAfterLeaving(cover, frag(cover, FragmentNovelCoverSummary.class), "wrong", "pw");
		assertFalse(cover.isFinishing());
	}

	/** N5: the plain cover summary sends the password too, and opens the reader only once the service takes it. */
	@Test
	public void n5PlainCoverSummaryChecksThePassword() {
		NovelCoverActivity cover = cover(13, null);
		FragmentCoverSummary plain = mount(cover, new FragmentCoverSummary(), cover.mNovel);
		EditText password = (EditText) plain.getView().findViewById(R.id.editTextPassword);
		password.setText("wrong");
		plain.getView().findViewById(R.id.buttonSubmitPassword).performClick();
		assertNull(shadowOf(cover).peekNextStartedActivity());
		waitFor(() -> "認証に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(cover).peekNextStartedActivity());

		password.setText("pw");
		plain.getView().findViewById(R.id.buttonSubmitPassword).performClick();
		waitFor(() -> shadowOf(cover).peekNextStartedActivity() != null);
		NovelSectionActivity reader = (NovelSectionActivity) follow(cover);
		waitFor(() -> "秘密の本文".equals(body(reader, 0)));
	}

	/** N7: the details tab: author, series, attached illusts counted by the service, counts; the three rows lead on. */
	@Test
	public void n7DetailsLeadToAuthorSeriesAndIllusts() {
		NovelCoverActivity cover = cover(10, "detail");
		FragmentNovelDetail detail = frag(cover, FragmentNovelDetail.class);
		ListView lv = detail.getListView();
		waitFor(() -> "1".equals(text(row(lv, 2), R.id.textViewRight)));
		String[] expected = { "著者 太郎", "シリーズ 四季", "関連イラスト 1", "アクセス数 100", "ページ数 3", "お気に入り数 0", "イイネ数 1",
				"公開日 2026-01-01 00:00:00", "更新日 2026-01-05 00:00:00" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], text(row(lv, i), R.id.textViewLeft) + " " + text(row(lv, i), R.id.textViewRight));
		// 詳細 → 概要 → 詳細: the pager detaches the page out of its range and attaches it again, building new rows
		cover.getSupportFragmentManager().beginTransaction().detach(detail).commitNow();
		cover.getSupportFragmentManager().beginTransaction().attach(detail).commitNow();
		assertEquals("1", text(row(detail.getListView(), 2), R.id.textViewRight));
		tap(lv, 0);
		Intent author = next(cover);
		assertEquals(ProfileActivity.class.getName(), author.getComponent().getClassName());
		assertEquals(2, author.getIntExtra("person_id", 0));
		tap(lv, 2);
		assertEquals(10, next(cover).getIntExtra("NovelId", 0));
		tap(lv, 1);
		// N19: the series' works in the series' order; a manga opens the manga cover
		SeriesNovelListActivity series = (SeriesNovelListActivity) follow(cover);
		assertEquals("シリーズ - 四季", series.getSupportActionBar().getTitle().toString());
		FragmentNovelListSeries list = frag(series, FragmentNovelListSeries.class);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("夏の小説", text(row(list.getListView(), 0), R.id.textViewTitle));
		assertEquals("春の小説", text(row(list.getListView(), 2), R.id.textViewTitle));
		tap(list.getListView(), 1);
		assertEquals(MangaCoverActivity.class.getName(), next(series).getComponent().getClassName());

		ListView none = frag(cover(12, "detail"), FragmentNovelDetail.class).getListView();	// no series: no arrow
		assertEquals(View.GONE, row(none, 1).findViewById(R.id.nextItemImage).getVisibility());
	}

	/** N20: the header thumbnail opens the cover image, full size from the service, without edit buttons. */
	@Test
	public void n20CoverImageDialog() {
		NovelCoverActivity cover = cover(10, null);
		FragmentNovelHeadPage1 head = frag(cover, FragmentNovelHeadPage1.class);
		waitFor(() -> head.mNovel != null);
		cover.findViewById(R.id.novel_thumb_url).performClick();
		FragmentImageDialogNovel dialog = frag(cover, FragmentImageDialogNovel.class);
		NetworkImageView image = (NetworkImageView) dialog.getView().findViewById(R.id.imageViewMainNovel);
		waitFor(() -> image.getImageURL() != null);
		assertEquals(Constants.URL_BASE + "images/c10.png", image.getImageURL());
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.buttonChange).getVisibility());
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.buttonDelete).getVisibility());
	}

	/** N6: a cover closed before the service answered its index request gets no answer. */
	@Test
	public void n6CoverClosedBeforeItsIndexCame() throws Exception {
		PublicNovel novel = cover(10, null).mNovel;
		settle();
		synchronized (serviceData()) {
			ActivityController<NovelCoverActivity> closed = Robolectric.buildActivity(NovelCoverActivity.class,
					new Intent().putExtra("PublicNovel", (Parcelable) novel)).setup();
			assertTrue(closed.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentNovelCoverIndex));
			closed.pause().stop().destroy();
		}
		settle();
	}

	/**
	 * N6, N8: the index lists the pages; a row opens the reader there. Seek bar, tap zones and menu layer move and show; the
	 * last page strips the author's other works and leads back; the views counted are sent on pause and then shown.
	 */
	@Test
	public void n6n8ReadFromTheIndex() {
		NovelCoverActivity cover = cover(10, "index");
		FragmentNovelCoverIndex index = frag(cover, FragmentNovelCoverIndex.class);
		waitFor(() -> index.getAdapter().getCount() == 3);
		assertEquals("2 二", text(row(index.getListView(), 1), R.id.section_seq) + " " + text(row(index.getListView(), 1), R.id.section_title));
		tap(index.getListView(), 1);
		ActivityController<NovelSectionActivity> c = Robolectric.buildActivity(NovelSectionActivity.class, next(cover)).setup();
		NovelSectionActivity reader = c.get();
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		SeekBar seek = (SeekBar) reader.findViewById(R.id.seekbar);
		waitFor(() -> "本文二".equals(body(reader, 1)));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/4", progress(reader));

		seek.setProgress(0);
		waitFor(() -> "本文一".equals(body(reader, 0)));
		assertEquals("1/4", progress(reader));
		tapAt(reader, 0.9f);
		assertEquals(1, pager.getCurrentItem());
		tapAt(reader, 0.1f);
		assertEquals(0, pager.getCurrentItem());
		View menu = reader.findViewById(R.id.layoutMenuLayer);
		tapAt(reader, 0.5f);
		assertEquals(View.VISIBLE, menu.getVisibility());
		tapAt(reader, 0.5f);
		assertEquals(View.GONE, menu.getVisibility());

		seek.setProgress(3);
		assertEquals(View.VISIBLE, menu.getVisibility());
		FragmentNovelPageLast last = frag(reader, FragmentNovelPageLast.class);
		waitFor(() -> last.getView() != null && last.getView().findViewById(R.id.fs_layout_novel_works_wrapper) != null);
		ViewGroup works = (ViewGroup) last.getView().findViewById(R.id.fs_layout_novel_works_wrapper);
		assertEquals(1, works.getChildCount());
		assertEquals("夏の小説", text(works.getChildAt(0), R.id.textViewAuthor));
		last.getView().findViewById(R.id.textViewBack).performClick();
		assertEquals(2, pager.getCurrentItem());
		seek.setProgress(3);
		works.getChildAt(0).findViewById(R.id.imageViewThumb).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(11, next(reader).getIntExtra("novelId", 0));
		AtomicBoolean counted = answered(Request.Method.POST, "api/novel/10/access");
		c.pause();
		waitFor(counted::get);

		// pages 一 (twice), 二 and 三 were turned to: four views more
		NovelCoverActivity again = cover(10, "detail");
		ListView detail = frag(again, FragmentNovelDetail.class).getListView();
		waitFor(() -> "104".equals(text(row(detail, 3), R.id.textViewRight)));
	}

	/** N9: the font dialog sets size and night colours on the pages and keeps them in the settings for the next reading. */
	@Test
	public void n9FontSizeAndColoursKept() {
		NovelSectionActivity reader = reader(10);
		reader.findViewById(R.id.actionViewFont).performClick();
		FragmentDialogNovelSectionMenuFont font = frag(reader, FragmentDialogNovelSectionMenuFont.class);
		SeekBar size = (SeekBar) font.getDialog().findViewById(R.id.seekbarFontSize);
		assertEquals(1, size.getProgress());
		size.setProgress(3);
		((ToggleButton) font.getDialog().findViewById(R.id.toggleButtonChangeColor)).setChecked(true);
		assertEquals(18f, page(reader, 0).getTextSize(), 0.01f);
		SharedPreferences settings = reader.getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals(18, settings.getInt("novel_body_font", 0));
		assertFalse(settings.getBoolean("novel_body_color", true));

		NovelSectionActivity next = reader(10);
		assertEquals(18f, page(next, 0).getTextSize(), 0.01f);
		assertEquals(next.getResources().getColor(R.color.black_back_text), page(next, 0).getCurrentTextColor());
	}

	/** N9: in a reader whose index did not come (the novel is gone), the font dialog still keeps its settings. */
	@Test
	public void n9FontSettingsWithoutIndex() {
		ApiDataStructure.PublicNovel gone = new Gson().fromJson("{\"id\":99,\"content_type\":\"novel\",\"title\":\"消えた小説\"}",
				ApiDataStructure.PublicNovel.class);
		AtomicBoolean failed = answered(Request.Method.GET, "api/novel/99/index");
		NovelSectionActivity reader = start(NovelSectionActivity.class, new Intent().putExtra("PublicNovel", (Parcelable) gone));
		waitFor(failed::get);
		reader.findViewById(R.id.actionViewFont).performClick();
		FragmentDialogNovelSectionMenuFont font = frag(reader, FragmentDialogNovelSectionMenuFont.class);
		((SeekBar) font.getDialog().findViewById(R.id.seekbarFontSize)).setProgress(3);
		((ToggleButton) font.getDialog().findViewById(R.id.toggleButtonChangeColor)).setChecked(true);
		SharedPreferences settings = reader.getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals(18, settings.getInt("novel_body_font", 0));
		assertFalse(settings.getBoolean("novel_body_color", true));
	}

	/** N10: share by Twitter and LINE only when the app is there (else the code's toast); mail and report as ACTION_SEND. */
	@Test
	public void n10ShareAndReport() throws Exception {
		NovelSectionActivity reader = reader(10);
		String text = "春の小説 " + Constants.URL_BASE + "novel/10";
		shareItem(reader, 0);
		assertEquals("Twitterアプリが見つかりませんでした", ShadowToast.getTextOfLatestToast());
		shareItem(reader, 1);
		assertEquals("Lineアプリが見つかりませんでした", ShadowToast.getTextOfLatestToast());
		assertNull(next(reader));

		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		shadowOf(reader.getPackageManager()).installPackage(twitter);
		shareItem(reader, 0);
		Intent tweet = next(reader);
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("twitter://post?message=" + URLEncoder.encode(text + " #blovenovel", "UTF-8"), tweet.getDataString());
		shareItem(reader, 3);
		Intent report = next(reader);
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertEquals("通報(APP)", report.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(1, report.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).startsWith(text + "\n"));
	}

	static void shareItem(NovelSectionActivity reader, int item) {
		reader.findViewById(R.id.textViewBtnShare).performClick();
		waitFor(() -> true);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		waitFor(() -> true);
	}

	static String progress(NovelSectionActivity reader) {
		return text(reader.findViewById(R.id.layoutProgressInfo), R.id.textViewProgress);
	}

	static TextView page(NovelSectionActivity reader, int page) {
		return (TextView) reader.findViewById(R.id.pageContainer).findViewWithTag("novelPage" + page).findViewById(R.id.sectionBody);
	}
}

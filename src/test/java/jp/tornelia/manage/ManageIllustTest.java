/*
 * Drives the member's illustration management screens against a service seeded with two of the
 * member's works and one work of another member. It reuses the manga tests' helpers for the
 * drawer, picking files, confirms, popups, toasts and web dialogs. openList reaches the list
 * through an auto-login and the drawer and keeps the controller, so a test can recreate or pause
 * the list. grid waits for the list's adapter to fill, manage taps a cell and follows to the
 * manage screen, and tab moves that screen's pager. Each test goes list, manage screen, tab, then
 * acts and checks what the reopened screen or the list shows.
 */
package jp.tornelia.manage;

import static jp.tornelia.manage.ManageMangaTest.MEMBERS;
import static jp.tornelia.manage.ManageMangaTest.back;
import static jp.tornelia.manage.ManageMangaTest.confirm;
import static jp.tornelia.manage.ManageMangaTest.drawer;
import static jp.tornelia.manage.ManageMangaTest.frag;
import static jp.tornelia.manage.ManageMangaTest.pick;
import static jp.tornelia.manage.ManageMangaTest.picture;
import static jp.tornelia.manage.ManageMangaTest.popup;
import static jp.tornelia.manage.ManageMangaTest.broken;
import static jp.tornelia.manage.ManageMangaTest.row;
import static jp.tornelia.manage.ManageMangaTest.siteAnswers;
import static jp.tornelia.manage.ManageMangaTest.text;
import static jp.tornelia.manage.ManageMangaTest.titles;
import static jp.tornelia.manage.ManageMangaTest.toast;
import static jp.tornelia.manage.ManageMangaTest.webDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import com.android.volley.Request;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FlagmentIllustTag;
import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.module.illust.IllustCoverActivity;
import jp.tornelia.module.illust.manage.FragmentManageIllustDetail;
import jp.tornelia.module.illust.manage.FragmentManageIllustList;
import jp.tornelia.module.illust.manage.ManageIllustActivity;
import jp.tornelia.module.illust.manage.ManageIllustAddActivity;
import jp.tornelia.module.illust.manage.ManageIllustEditActivity;
import jp.tornelia.module.illust.manage.ManageIllustListActivity;

/** IL1–IL7: the member's illustration manage area (drawer イラスト作成・管理) against the replacement service. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageIllustTest extends jp.tornelia.AppTestBase {
	@Override
	protected String data() {
		// Work 30 is public, has tweets enabled and one tag, and is listed first. Work 31 has no
		// is_public, so it shows as private. Work 32 belongs to author 2 and must not appear in
		// the member's list.
		return "{" + MEMBERS + "\"works\":["
				+ "{\"id\":30,\"content_type\":\"illust\",\"author_id\":1,\"title\":\"青い絵\",\"is_public\":1,\"image\":\"p1.png\",\"enable_tweet\":1,"
				+ "\"update_time\":\"2026-01-02 00:00:00\",\"release_time\":\"2026-01-02 00:00:00\",\"tags\":[{\"id\":2,\"name\":\"風景\"}]},"
				+ "{\"id\":31,\"content_type\":\"illust\",\"author_id\":1,\"title\":\"秘密の絵\",\"image\":\"p1.png\",\"update_time\":\"2026-01-01 00:00:00\"},"
				+ "{\"id\":32,\"content_type\":\"illust\",\"author_id\":2,\"title\":\"他人の絵\",\"is_public\":1,\"image\":\"p1.png\"}]}";
	}

	/** The list of my illustrations, opened from the drawer after an auto-login. */
	private static ActivityController<ManageIllustListActivity> openList() {
		// The intent started by the drawer tap is built into a controller instead of being
		// followed, so tests can recreate, pause and resume the list.
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_mng_illust).performClick();
		return Robolectric.buildActivity(ManageIllustListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
	}

	private static FragmentManageIllustList grid(Activity list) {
		FragmentManageIllustList f = frag((ManageIllustListActivity) list, FragmentManageIllustList.class);
		// Checking the adapter for null first keeps the count check from throwing before the grid
		// has one.
		waitFor(() -> f.getGridAdapter() != null && f.getGridAdapter().getCount() > 0);
		return f;
	}

	private static ManageIllustActivity manage(Activity list, int i) {
		GridView g = grid(list).getGridView();
		// The grid itself is passed as the clicked view, with position and id both set to i.
		g.performItemClick(g, i, i);
		return (ManageIllustActivity) follow(list);
	}

	/** Tab i of the manage screen: 0 details, 1 tags. */
	private static ListFragment tab(ManageIllustActivity m, int i, Class<? extends ListFragment> c) {
		// Moving the pager selects the tab; frag then finds that tab's fragment.
		m.mTabPagerViewPager.setCurrentItem(i);
		return frag(m, c);
	}

	@Test
	public void il1GridShowsOnlyMyIllustsAndOpensOne() {
		Activity list = drawer(R.id.fragment_sidemenu_son_mng_illust);
		// Only the logged-in member's works appear, 30 then 31; 32 is left out.
		assertEquals(List.of("青い絵", "秘密の絵"), titles(grid(list).getGridAdapter()));
		ManageIllustActivity manage = manage(list, 1);
		// Position 1 is work 31, which has no public flag, so its status row reads private.
		assertEquals(31, manage.mNovel.id);
		ListFragment detail = tab(manage, 0, FragmentManageIllustDetail.class);
		assertEquals("イラスト見る", text(row(detail, 0), R.id.textViewLeft));
		assertEquals("非公開", text(row(detail, 2), R.id.textViewRight));
	}

	/** Recreated (as on a rotation), the screen shows one grid, the one it reloads. */
	@Test
	public void il1RecreatedListShowsOneGrid() {
		ActivityController<ManageIllustListActivity> list = openList();
		grid(list.get());
		settle();	// the first grid's loads are over
		list.recreate();
		grid(list.get());
		int grids = 0;
		// Counting every FragmentManageIllustList catches a restored grid sitting next to the
		// reloaded one.
		for (Fragment f : list.get().getSupportFragmentManager().getFragments()) if (f instanceof FragmentManageIllustList) grids++;
		assertEquals(1, grids);
	}

	/** A picked image, uploaded with its title, is published at once; the list shows it when it comes back. */
	@Test
	public void il2UploadPickedImageThenListShowsIt() throws Exception {
		ActivityController<ManageIllustListActivity> list = openList();
		grid(list.get());
		shadowOf(list.get()).clickMenuItem(R.id.action_menu_novel_add);
		pick(list.get(), picture("new.png", 4, 3));
		ManageIllustAddActivity form = (ManageIllustAddActivity) follow(list.get());
		// Without a linked account, the tweet button only shows a toast.
		form.findViewById(R.id.buttonTwitter).performClick();
		toast("Twitter連携者のみ利用可能です");
		((EditText) form.findViewById(R.id.editTextTitle)).setText("新しい絵");
		((EditText) form.findViewById(R.id.editTextSummary)).setText("説明");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		confirm();
		waitFor(form::isFinishing);
		// The add form finishes with result code 100 after a successful save; pausing and resuming
		// the list then lets it load the new work.
		assertEquals(100, shadowOf(form).getResultCode());
		list.pause().resume();
		FragmentManageIllustList f = grid(list.get());
		// The new work comes first and is published at once; its full image has the picked
		// picture's width, 4.
		waitFor(() -> f.getGridAdapter().getCount() == 3);
		assertEquals(List.of("新しい絵", "青い絵", "秘密の絵"), titles(f.getGridAdapter()));
		ApiDataStructure.PublicNovel added = (ApiDataStructure.PublicNovel) f.getGridAdapter().getItem(0);
		assertEquals(1, added.is_public);
		assertEquals(4, added.novel_images.full.width);
	}

	/** A picked file that cannot be decoded is refused on saving, with the failure message, the form left open. */
	@Test
	public void il2UndecodableImageIsRefused() throws Exception {
		Activity list = drawer(R.id.fragment_sidemenu_son_mng_illust);
		grid(list);
		shadowOf(list).clickMenuItem(R.id.action_menu_novel_add);
		// A file that cannot be decoded gets past the picker but fails when the form is saved.
		pick(list, broken("broken.png"));
		ManageIllustAddActivity form = (ManageIllustAddActivity) follow(list);
		((EditText) form.findViewById(R.id.editTextTitle)).setText("壊れた絵");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		confirm();
		toast("送信に失敗しました\n時間を置いて再度お試しください");
		assertFalse(form.isFinishing());
	}

	/** The form handed a work whose tweet setting is on sends it on, as its button shows. */
	@Test
	public void il2FormForAWorkKeepsItsTweetSetting() throws Exception {
		ApiDataStructure.PublicNovel work = (ApiDataStructure.PublicNovel) grid(drawer(R.id.fragment_sidemenu_son_mng_illust)).getGridAdapter().getItem(0);
		ManageIllustAddActivity form = start(ManageIllustAddActivity.class,
				new Intent().putExtra("extra_uri", picture("again.png", 4, 3)).putExtra("PublicNovel", (Parcelable) work));
		// 250 is the tweet button's on state, taken from the handed work's enable_tweet of 1.
		assertEquals(250, form.findViewById(R.id.buttonTwitter).getBackground().getAlpha());
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		confirm();
		waitFor(form::isFinishing);
		ManageIllustListActivity list = start(ManageIllustListActivity.class, new Intent());
		FragmentManageIllustList f = grid(list);
		// The save adds a third work, and its tweet flag is 1, as sent.
		waitFor(() -> f.getGridAdapter().getCount() == 3);
		assertEquals(1, ((ApiDataStructure.PublicNovel) f.getGridAdapter().getItem(0)).enable_tweet);
	}

	@Test
	public void il3LongPressDeletesIllust() {
		FragmentManageIllustList f = grid(drawer(R.id.fragment_sidemenu_son_mng_illust));
		settle();	// the list's loads are over: none answers after the reload that the action starts
		// The long-press listener is called directly at position 0, work 30; the popup's delete
		// item then removes that work.
		f.getGridView().getOnItemLongClickListener().onItemLongClick(f.getGridView(), f.getGridView(), 0, 0);
		popup(R.id.popupMenuNovelDelete);
		toast("削除しました");
		waitFor(() -> f.getGridAdapter().getCount() == 1);
		assertEquals(List.of("秘密の絵"), titles(f.getGridAdapter()));
	}

	/** The tweet setting shown when the form opens is the one saved with the edit. */
	@Test
	public void il4EditTitleKeepsTweetSettingThenScreenReloads() {
		ManageIllustActivity manage = manage(drawer(R.id.fragment_sidemenu_son_mng_illust), 0);
		shadowOf(manage).clickMenuItem(R.id.action_menu_config);
		// The intent is peeked, not taken, so follow can start the form and back can later pair
		// the form's result with this request.
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageIllustEditActivity form = (ManageIllustEditActivity) follow(manage);
		EditText title = (EditText) form.findViewById(R.id.editTextTitle);
		assertEquals("青い絵", title.getText().toString());
		// The form opens with the tweet setting on, read from work 30.
		assertEquals(250, form.findViewById(R.id.buttonTwitter).getBackground().getAlpha());
		title.setText("赤い絵");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		confirm();
		// back hands the form's result to the manage screen for this request, and the manage
		// screen then restarts on the edited work.
		back(manage, request, form);
		ManageIllustActivity reopened = (ManageIllustActivity) follow(manage);
		waitFor(() -> reopened.mNovel != null);
		assertEquals("赤い絵", reopened.mNovel.title);
		assertEquals(1, reopened.mNovel.enable_tweet);
	}

	/** The image is shown large; an image over the service's size rule is refused ("isInvalid"), a fitting one replaces it. */
	@Test
	public void il5ViewAndReplaceImage() throws Exception {
		ManageIllustActivity manage = manage(drawer(R.id.fragment_sidemenu_son_mng_illust), 0);
		ListFragment detail = tab(manage, 0, FragmentManageIllustDetail.class);
		// Row 0 opens the full image in a dialog; row 1 starts picking a replacement.
		detail.getListView().performItemClick(detail.getListView(), 0, 0);
		FragmentImageDialogIllust large = frag(manage, FragmentImageDialogIllust.class);
		waitFor(() -> large.getImageViewMain().getDrawable() != null);

		detail.getListView().performItemClick(detail.getListView(), 1, 1);
		// A 4001x1 picture breaks the size rule, so it is refused with the too-large toast.
		pick(manage, picture("huge.png", 4001, 1));
		toast("画像のサイズが大きすぎます");
		// sent is read after the fitting upload, so its last entry is that upload's image part.
		List<String> sent = sentParts();
		detail.getListView().performItemClick(detail.getListView(), 1, 1);
		pick(manage, picture("new.png", 4, 3));
		toast("画像のアップロードが完了しました");
		assertTrue(sent.get(sent.size() - 1).contains("Content-Type: image/jpeg"));	// the PNG goes re-encoded as JPEG, and says so
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);	// the detail tab reopens
		ManageIllustActivity reopened = (ManageIllustActivity) follow(manage);
		waitFor(() -> reopened.mNovel != null);
		// The reopened screen carries the replacement's size, 4 by 3.
		assertEquals(4, reopened.mNovel.novel_images.full.width);
		assertEquals(3, reopened.mNovel.novel_images.full.height);
	}

	/** A picked file that cannot be decoded is not sent; an answer that comes after the screen was left is dropped. */
	@Test
	public void il5UndecodableImageOrLateAnswerEndQuietly() throws Exception {
		ManageIllustActivity manage = manage(drawer(R.id.fragment_sidemenu_son_mng_illust), 0);
		ListFragment detail = tab(manage, 0, FragmentManageIllustDetail.class);
		// Tracks whether a POST to edit-illustimg is answered; it stays false after the broken
		// file, so that file was never sent.
		AtomicBoolean uploaded = answered(Request.Method.POST, "edit-illustimg");
		detail.getListView().performItemClick(detail.getListView(), 1, 1);
		pick(manage, broken("broken.png"));
		settle();
		assertFalse(uploaded.get());

		detail.getListView().performItemClick(detail.getListView(), 1, 1);
		pick(manage, picture("huge.png", 4001, 1));
		// commitNow removes the fragment at once, before settle lets the oversized image's answer
		// come; after that the fragment has no activity.
		detail.getFragmentManager().beginTransaction().remove(detail).commitNow();	// left before the answer
		settle();
		assertNull(detail.getActivity());
	}

	@Test
	public void il6PublicStatusWebDialog() {
		ManageIllustActivity manage = manage(drawer(R.id.fragment_sidemenu_son_mng_illust), 0);
		ListFragment detail = tab(manage, 0, FragmentManageIllustDetail.class);
		// Row 2 is the public-status row; its change button opens a web dialog for work 30.
		row(detail, 2).findViewById(R.id.buttonChange).performClick();
		WebView web = webDialog(detail);
		assertEquals(Constants.URL_BASE + "manage/illust/setting-status/id/30", shadowOf(web).getLastLoadedUrl());
		// The site's finishing URL with frm=change_status makes the app toast and close the
		// dialog.
		assertTrue(siteAnswers(web, Constants.URL_BASE + "manage/illust/setting-status/id/30?frm=change_status"));
		assertEquals("公開設定を変更しました", ShadowToast.getTextOfLatestToast());
		waitFor(() -> detail.getChildFragmentManager().findFragmentByTag("dialog") == null);

		row(detail, 2).findViewById(R.id.buttonChange).performClick();	// closed with the back key, it is gone as well
		// The dialog is opened again and its back key is pressed; the fragment must be removed
		// too, not only the dialog hidden.
		webDialog(detail);
		((DialogFragment) detail.getChildFragmentManager().findFragmentByTag("dialog")).getDialog().onBackPressed();
		waitFor(() -> detail.getChildFragmentManager().findFragmentByTag("dialog") == null);
	}

	@Test
	public void il7TagWebDialogsAndLockAll() {
		ManageIllustActivity manage = manage(drawer(R.id.fragment_sidemenu_son_mng_illust), 0);
		ListFragment tags = tab(manage, 1, FlagmentIllustTag.class);
		// Row 0 is work 30's only tag, id 2, so its edit page carries tagid 2.
		assertEquals("風景", text(row(tags, 0), R.id.textViewName));
		row(tags, 0).findViewById(R.id.imageviewAction).performClick();
		WebView web = webDialog(tags);
		assertEquals(Constants.URL_BASE + "manage/novel/tag-update/id/30/tagid/2", shadowOf(web).getLastLoadedUrl());
		assertTrue(siteAnswers(web, Constants.URL_BASE + "manage/novel/tag-update/id/30/tagid/2?frm=update-tag"));
		assertEquals("タグを更新しました", ShadowToast.getTextOfLatestToast());
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);	// closing the dialog reopens the tags
		Intent reopen = shadowOf(manage).getNextStartedActivity();
		assertEquals("tag", reopen.getStringExtra("tab"));
		assertEquals(30, reopen.getIntExtra("novelId", 0));
		// Row 1, after the only tag, opens the page for a new tag.
		row(tags, 1).findViewById(R.id.imageviewAction).performClick();
		assertEquals(Constants.URL_BASE + "manage/novel/tag-update/id/30/tagid/new", shadowOf(webDialog(tags)).getLastLoadedUrl());

		// Row 2 locks every tag, and the screen restarts with the returned work, whose lock-all
		// flag is 1.
		row(tags, 2).findViewById(R.id.imageviewAction).performClick();
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
		ApiDataStructure.PublicNovel locked = shadowOf(manage).getNextStartedActivity().getParcelableExtra("PublicNovel");
		assertEquals(1, locked.is_all_tags_locked);

		View recycled = row(tags, 0);	// a tag row's view bound again as the lock-all row: its text opens no tag search
		tags.getListAdapter().getView(2, recycled, tags.getListView()).findViewById(R.id.textViewName).performClick();
		assertNull(shadowOf(manage).getNextStartedActivity());
	}

	/** IL7: a manage screen closed before the service answered 全タグをロック gets no answer. */
	@Test
	public void il7ClosedBeforeTheTagLockCame() throws Exception {
		Activity list = drawer(R.id.fragment_sidemenu_son_mng_illust);
		GridView g = grid(list).getGridView();
		g.performItemClick(g, 0, 0);
		ActivityController<ManageIllustActivity> manage = Robolectric.buildActivity(ManageIllustActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		ListFragment tags = tab(manage.get(), 1, FlagmentIllustTag.class);
		// Earlier loads are settled first, so only the lock-all answer comes after the destroy.
		settle();
		// The lock-all tap and the screen's destroy both happen while the monitor of serviceData()
		// is held; settle() afterwards must end without errors from the destroyed screen.
		synchronized (serviceData()) {
			row(tags, 2).findViewById(R.id.imageviewAction).performClick();
			manage.pause().stop().destroy();
		}
		settle();
	}

	@Test
	public void il7CoverOpensOnlyOncePublished() {
		Activity list = drawer(R.id.fragment_sidemenu_son_mng_illust);
		ManageIllustActivity unpublished = manage(list, 1);
		// Work 31 is unpublished, so the cover menu only shows a toast.
		shadowOf(unpublished).clickMenuItem(R.id.action_menu_cover);
		assertEquals("小説公開までは表紙へ移動することは出来ません", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(unpublished).getNextStartedActivity());

		ManageIllustActivity published = manage(list, 0);
		shadowOf(published).clickMenuItem(R.id.action_menu_cover);
		// The published work 30 opens its cover by id.
		Intent cover = shadowOf(published).getNextStartedActivity();
		assertEquals(IllustCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals(30, cover.getIntExtra("novelId", 0));
	}
}

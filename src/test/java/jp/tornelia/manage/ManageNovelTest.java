/*
 * Drives the novel-management screens under Robolectric: the member's list of novels, the manage
 * screen with its four tabs, the forms for novels, drafts and pages, and the cover image dialog.
 * After each change, the test checks what the screens show and what get() returns for the novel's
 * JSON. openList is the root of most tests: openNovel taps one of its rows, and tab picks a pager
 * page by the index constants. When a child form finishes, returnResult must run before the parent
 * is checked, because Robolectric never hands a result back by itself. Each test starts from the
 * JSON that data() returns.
 */
package jp.tornelia.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure.PublicNovel;
import jp.tornelia.common.FragmentImageDialogNovel;
import jp.tornelia.common.FragmentNovelHeadPage1;
import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.manage.FragmentManageNovelList;
import jp.tornelia.module.novel.manage.ManageNovelActivity;
import jp.tornelia.module.novel.manage.ManageNovelDraftEditActivity;
import jp.tornelia.module.novel.manage.ManageNovelEditActivity;
import jp.tornelia.module.novel.manage.ManageNovelListActivity;
import jp.tornelia.module.novel.manage.ManageNovelSectionEditActivity;

/** MN1–MN15: the author's novels, their pages, drafts, details, tags and cover image, against the replacement service. */
public class ManageNovelTest extends ManageTestBase {

	/**
	 * Seeds two members and three novels. Member 1 owns works 10 and 11 and member 2 owns work 20,
	 * so the logged-in list shows two rows. Work 10 has two sections, one draft, one unlocked tag
	 * and an access total of 5, which mn5 reads back. Work 11 has is_public 0, which mn15 relies
	 * on.
	 */
	@Override
	protected String data() {
		// A text block, so this test source needs a Java level that has text blocks (15 or later).
		return """
				{"members":[{"user_id":1,"name":"花子","email":"hanako@example.com","password":"secret","twitter_id":"1234"},
				  {"user_id":2,"name":"太郎","email":"taro@example.com","password":"secret"}],
				 "works":[
				  {"id":10,"content_type":"novel","author_id":1,"title":"春の小説","summary":"春のあらすじ","is_public":1,"enable_tweet":1,
				   "release_time":"2026-01-01 00:00:00","update_time":"2026-01-03 00:00:00","access":{"total":5},
				   "tags":[{"id":301,"name":"恋愛","is_locked":0}],
				   "sections":[{"id":100,"title":"一","body":"本文一"},{"id":101,"title":"二","body":"本文二"}],
				   "drafts":[{"id":200,"title":"下書き","body":"下書き本文"}]},
				  {"id":11,"content_type":"novel","author_id":1,"title":"秘密の小説","summary":"まだ非公開","is_public":0,
				   "update_time":"2026-01-02 00:00:00"},
				  {"id":20,"content_type":"novel","author_id":2,"title":"太郎の小説","is_public":1,
				   "release_time":"2026-01-01 00:00:00","update_time":"2026-01-04 00:00:00"}]}
				""";
	}

	/**
	 * Page indices of the manage screen's tab pager, in tab order; mn1 checks that the adapter has
	 * exactly these four pages.
	 */
	private static final int PAGES = 0, DRAFTS = 1, DETAILS = 2, TAGS = 3;

	/** Logs in and opens 小説作成・管理 from the drawer, as the member does. */
	private ManageNovelListActivity openList() {
		// Credentials are saved before the home screen is built; loggedOutIsSentToLogin shows that
		// without this step the screens lead to LoginActivity.
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_mng_novel).performClick();
		ManageNovelListActivity list = started(home, ManageNovelListActivity.class);
		// Two rows are expected because only works 10 and 11 belong to the logged-in author.
		waitRows(listOf(list), 2);
		return list;
	}

	private static FragmentManageNovelList listOf(ManageNovelListActivity a) {
		// Found by its fragment tag, so the cast sees null if the activity adds the list under
		// another tag.
		return (FragmentManageNovelList) a.getSupportFragmentManager().findFragmentByTag("FragmentManageNovelList");
	}

	/** The manage screen of the novel in that row of the list (0: 春の小説, 1: 秘密の小説). */
	private ManageNovelActivity openNovel(int row) {
		ManageNovelListActivity list = openList();
		tap(listOf(list), row);
		return started(list, ManageNovelActivity.class);
	}

	private static <T extends ListFragment> T tab(ManageNovelActivity a, int n) {
		// The element type is inferred from the caller's variable, so a wrong index fails at the
		// cast in the caller, not here.
		return page(a, a.mTabPagerViewPager, n);
	}

	private static void toast(String text) {
		// ShadowToast reports only the newest toast, so a later toast replaces the text this waits
		// for.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Delivers the result a finished child screen set to the screen that started it. */
	private static void returnResult(Activity parent, Intent request, Activity child) {
		// The child's result code and intent are read only after it has finished, so they hold
		// what it set on save.
		waitFor(() -> child.isFinishing());
		// The current novel object is kept by reference, so a changed reference afterwards shows
		// that the manage screen fetched it again.
		Object shown = parent instanceof ManageNovelActivity ? ((ManageNovelActivity) parent).mNovel : null;
		// Calls the parent's onActivityResult with the child's code and intent, pairing them with
		// the intent the parent had started.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		if (shown != null && shadowOf(child).getResultCode() == 100) {	// the manage screen fetches the novel again, then its tabs reload
			waitFor(() -> ((ManageNovelActivity) parent).mNovel != shown);
			// Lets the tabs finish reloading from the newly fetched novel before the caller reads
			// their rows.
			settle();
		}
	}

	/** Fills the title and the body (or, on the novel form, the summary). */
	private static void type(Activity a, String title, String text) {
		((EditText) a.findViewById(R.id.editTextTitle)).setText(title);
		((EditText) a.findViewById(a instanceof ManageNovelEditActivity ? R.id.editTextSummary : R.id.editTextBody)).setText(text);
	}

	/**
	 * Rows read as strings with their fields joined by '|', so startsWith checks the leading
	 * fields and ignores the rest.
	 */
	@Test
	public void mn1ListShowsOwnNovelsAndOpensOne() {
		ManageNovelListActivity list = openList();
		FragmentManageNovelList f = listOf(list);
		assertTrue(row(f, 0), row(f, 0).startsWith("春の小説|花子 著|春のあらすじ"));
		assertTrue(row(f, 1).startsWith("秘密の小説"));

		tap(f, 0);
		// peekNextStartedActivity leaves the intent queued, so started() can still open that
		// screen on the next line.
		assertEquals(10, ((PublicNovel) shadowOf(list).peekNextStartedActivity().getParcelableExtra("PublicNovel")).id);
		ManageNovelActivity manage = started(list, ManageNovelActivity.class);
		assertEquals("春の小説", ((TextView) manage.findViewById(R.id.novel_title)).getText().toString());
		assertEquals(4, manage.mTabsAdapter.getCount());
	}

	/** MN1: the list screen re-created (a rotation) shows one list. */
	@Test
	public void mn1RecreatedListShowsOneList() {
		saveCredentials(true);
		autoLoggedInHome();
		// setup() takes the activity through create, start and resume, and recreate() destroys and
		// rebuilds it. A container with more than one child would mean the list fragment was added
		// again on top of the restored one.
		ActivityController<ManageNovelListActivity> c = Robolectric.buildActivity(ManageNovelListActivity.class, new Intent()).setup().recreate();
		settle();
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.layoutContainer)).getChildCount());
	}

	@Test
	public void mn2DeleteNovelFromLongPress() {
		FragmentManageNovelList f = listOf(openList());
		longPressPick(f, 1, "削除");
		toast("削除しました");
		assertEquals(1, waitRows(f, 1).size());
		assertTrue(row(f, 0).startsWith("春の小説"));
	}

	@Test
	public void mn3CreateNovelWithTweetThenListReloads() {
		ManageNovelListActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_menu_novel_add);
		// The request is peeked before started() so returnResult can later deliver the form's
		// result against it.
		Intent request = shadowOf(list).peekNextStartedActivity();
		ManageNovelEditActivity edit = started(list, ManageNovelEditActivity.class);
		type(edit, "夏の小説", "夏のあらすじ");
		// the linked Twitter account arrives after the screen opens; until then the toggle is refused
		waitFor(() -> {
			// The click repeats on every poll. The loop ends on the first click that is accepted
			// and shows the tweet-notice toast, so the toggle is left on.
			edit.findViewById(R.id.buttonTwitter).performClick();
			return "この小説の公開・ページ追加をツイートでお知らせします".equals(ShadowToast.getTextOfLatestToast());
		});
		shadowOf(edit).clickMenuItem(R.id.action_menu_save);
		// Saving first shows a confirmation; its positive button sends the save.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("保存しました");
		returnResult(list, request, edit);
		assertEquals(100, shadowOf(edit).getResultCode());

		FragmentManageNovelList f = listOf(list);
		// Three rows: the two seeded novels plus the new one, which the next assertion expects at
		// the top.
		assertEquals(3, waitRows(f, 3).size());
		assertTrue(row(f, 0).startsWith("夏の小説|花子 著|夏のあらすじ"));
		tap(f, 0);
		ManageNovelActivity manage = started(list, ManageNovelActivity.class);
		shadowOf(manage).clickMenuItem(R.id.action_menu_config);
		ManageNovelEditActivity again = started(manage, ManageNovelEditActivity.class);
		assertEquals(250, again.findViewById(R.id.buttonTwitter).getBackground().getAlpha());	// enable_tweet=1 held
	}

	/** The tweet setting shown when the form opens is the one saved with the edit. */
	@Test
	public void mn4EditTitleAndSummaryKeepsTweetSetting() throws Exception {
		ManageNovelActivity manage = openNovel(0);
		shadowOf(manage).clickMenuItem(R.id.action_menu_config);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageNovelEditActivity edit = started(manage, ManageNovelEditActivity.class);
		assertEquals("春の小説", ((EditText) edit.findViewById(R.id.editTextTitle)).getText().toString());
		assertEquals("春のあらすじ", ((EditText) edit.findViewById(R.id.editTextSummary)).getText().toString());
		// 250 is the alpha the form shows when the loaded novel has enable_tweet 1.
		assertEquals(250, edit.findViewById(R.id.buttonTwitter).getBackground().getAlpha());
		type(edit, "春の小説（改）", "新しいあらすじ");
		shadowOf(edit).clickMenuItem(R.id.action_menu_save);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(manage, request, edit);
		// the screen fetches the novel again: one header, with the new title, and the next 設定 starts from it
		waitFor(() -> "春の小説（改）".equals(((TextView) manage.findViewById(R.id.novel_title)).getText().toString()));
		// One child in the header container means the fetch replaced the header instead of adding
		// a second one.
		assertEquals(1, ((ViewGroup) manage.findViewById(R.id.headerContainer)).getChildCount());
		shadowOf(manage).clickMenuItem(R.id.action_menu_config);
		assertEquals("春の小説（改）", ((EditText) started(manage, ManageNovelEditActivity.class).findViewById(R.id.editTextTitle)).getText().toString());

		// A new list screen reads from the service again, so its first row shows what was saved,
		// not what the old screen held.
		FragmentManageNovelList f = listOf(start(ManageNovelListActivity.class, new Intent()));
		waitRows(f, 2);
		assertTrue(row(f, 0), row(f, 0).startsWith("春の小説（改）|花子 著|新しいあらすじ"));
		// The summary edit kept the tweet flag in the service's data.
		assertTrue(get("api/novel/10").contains("\"enable_tweet\":1"));
	}

	@Test
	public void mn5ManageScreenShowsPagesDraftsDetailsAndTags() {
		ManageNovelActivity manage = openNovel(0);
		// Pages and drafts are listed as number|title, numbered from 1 in order.
		assertEquals(Arrays.asList("1|一", "2|二"), waitRows(tab(manage, PAGES), 2));
		assertEquals(Arrays.asList("1|下書き"), waitRows(tab(manage, DRAFTS), 1));
		ListFragment details = tab(manage, DETAILS);
		// Rows 3, 4, 6 and 7 of the details tab are not checked here.
		assertEquals("公開設定|公開|変更", row(details, 0));
		assertEquals("完結設定|連載中|変更", row(details, 1));
		assertEquals("アクセス数(累計)|5", row(details, 2));
		assertEquals("ページ数|2", row(details, 5));
		assertEquals("公開日|2026-01-01 00:00:00", row(details, 8));
		ListFragment tags = tab(manage, TAGS);
		// One row per tag (name|number), followed by the two action rows that mn13 taps at indices
		// 1 and 2.
		assertEquals(Arrays.asList("恋愛|1", "追加する", "全タグをロック"), rows(tags));
	}

	@Test
	public void mn6NewPageSavedAsDraftOrAddedToPages() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment pages = tab(manage, PAGES);
		waitRows(pages, 2);

		shadowOf(manage).clickMenuItem(R.id.action_menu_draft);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageNovelDraftEditActivity draft = started(manage, ManageNovelDraftEditActivity.class);
		type(draft, "三", "本文三");
		shadowOf(draft).clickMenuItem(R.id.action_menu_save);
		// Item 0 of the save dialog keeps the text as a draft, item 1 adds it to the finished
		// pages. The result intent's "tab" extra then names "draft" or "index".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// 下書きに保存する
		returnResult(manage, request, draft);
		assertEquals("draft", shadowOf(draft).getResultIntent().getStringExtra("tab"));
		// The new draft is numbered after the existing one.
		assertEquals(Arrays.asList("1|下書き", "2|三"), waitRows(tab(manage, DRAFTS), 2));

		shadowOf(manage).clickMenuItem(R.id.action_menu_draft);
		request = shadowOf(manage).peekNextStartedActivity();
		draft = started(manage, ManageNovelDraftEditActivity.class);
		type(draft, "四", "本文四");
		shadowOf(draft).clickMenuItem(R.id.action_menu_save);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// 完成ページに追加する
		returnResult(manage, request, draft);
		assertEquals("index", shadowOf(draft).getResultIntent().getStringExtra("tab"));
		assertEquals(Arrays.asList("1|一", "2|二", "3|四"), waitRows(tab(manage, PAGES), 3));
		// The second text went straight to the pages, so the drafts still number two.
		assertEquals(2, waitRows(tab(manage, DRAFTS), 2).size());
	}

	@Test
	public void mn7EditDraftThenPublishIt() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment drafts = tab(manage, DRAFTS);
		waitRows(drafts, 1);
		tap(drafts, 0);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageNovelDraftEditActivity edit = started(manage, ManageNovelDraftEditActivity.class);
		assertEquals("下書き本文", ((EditText) edit.findViewById(R.id.editTextBody)).getText().toString());
		type(edit, "下書き（直し）", "直した本文");
		shadowOf(edit).clickMenuItem(R.id.action_menu_save);
		// Saved again as a draft: the same draft is renamed and no draft is added.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		returnResult(manage, request, edit);
		assertEquals(Arrays.asList("1|下書き（直し）"), waitRows(tab(manage, DRAFTS), 1));

		tap(tab(manage, DRAFTS), 0);
		request = shadowOf(manage).peekNextStartedActivity();
		edit = started(manage, ManageNovelDraftEditActivity.class);
		assertEquals("直した本文", ((EditText) edit.findViewById(R.id.editTextBody)).getText().toString());
		// Saved without typing, so the page added next carries the edited title.
		shadowOf(edit).clickMenuItem(R.id.action_menu_save);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		returnResult(manage, request, edit);
		assertEquals(Arrays.asList("1|一", "2|二", "3|下書き（直し）"), waitRows(tab(manage, PAGES), 3));
		// Adding the draft to the pages removes it from the drafts tab.
		assertEquals(0, waitRows(tab(manage, DRAFTS), 0).size());
	}

	@Test
	public void mn8DeleteDraft() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment drafts = tab(manage, DRAFTS);
		waitRows(drafts, 1);
		longPressPick(drafts, 0, "削除");
		toast("削除しました");
		waitRows(drafts, 0);
		// A newly started manage screen, fetched by novelId, still lists both pages, so deleting
		// the draft left the pages alone.
		assertEquals(2, waitRows(tab(start(ManageNovelActivity.class, new Intent().putExtra("novelId", 10)), PAGES), 2).size());
	}

	@Test
	public void mn9EditPublishedPage() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment pages = tab(manage, PAGES);
		waitRows(pages, 2);
		tap(pages, 1);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		// Row 1 opens the editor for the second section, with its body loaded.
		ManageNovelSectionEditActivity edit = started(manage, ManageNovelSectionEditActivity.class);
		assertEquals("本文二", ((EditText) edit.findViewById(R.id.editTextBody)).getText().toString());
		type(edit, "二（改）", "新しい本文二");
		// Unlike the draft form, saving a page shows no choice dialog here; the result goes
		// straight to the index tab.
		shadowOf(edit).clickMenuItem(R.id.action_menu_save);
		returnResult(manage, request, edit);
		assertEquals("index", shadowOf(edit).getResultIntent().getStringExtra("tab"));
		assertEquals(Arrays.asList("1|一", "2|二（改）"), waitRows(tab(manage, PAGES), 2));
	}

	@Test
	public void mn10DeletePublishedPage() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment pages = tab(manage, PAGES);
		waitRows(pages, 2);
		longPressPick(pages, 0, "削除");
		toast("削除しました");
		// Deleting page 1 renumbers the remaining page from 1.
		assertEquals(Arrays.asList("1|二"), waitRows(pages, 1));
	}

	@Test
	public void mn11PublicStatusWebDialog() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment details = tab(manage, DETAILS);
		// The adapter builds row 0's view and the test clicks its change button, which opens a
		// dialog holding a WebView.
		details.getListAdapter().getView(0, null, details.getListView()).findViewById(R.id.buttonChange).performClick();
		WebView web = webView(dialogView(details));
		String url = Constants.URL_BASE + "manage/novel/setting-status/id/10";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// The query "frm=change_status" on the setting URL is the signal that the change is done:
		// the client claims the load, shows the toast and closes the dialog tagged "dialog".
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?frm=change_status"));
		toast("公開設定を変更しました");
		waitFor(() -> details.getChildFragmentManager().findFragmentByTag("dialog") == null);
	}

	@Test
	public void mn12CompletedSetting() throws Exception {
		ManageNovelActivity manage = openNovel(0);
		ListFragment details = tab(manage, DETAILS);
		// Row 1 has no dialog: the click sends the change, and the manage screen is started again.
		details.getListAdapter().getView(1, null, details.getListView()).findViewById(R.id.buttonChange).performClick();
		toast("完結設定を変更しました");

		ManageNovelActivity again = started(manage, ManageNovelActivity.class);	// restarted, the novel fetched again
		waitFor(() -> again.mTabsAdapter != null);
		ListFragment shown = tab(again, DETAILS);
		assertEquals("完結設定|完結|変更", row(shown, 1));
		shown.getListAdapter().getView(1, null, shown.getListView()).findViewById(R.id.buttonChange).performClick();
		// A queued start after the second click means that request was answered, so the service's
		// data can be read.
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(get("api/novel/10").contains("\"is_completed\":0"));	// the next tap turns it back
	}

	/** MN12: the answer to 完結設定 arrives after the member left the screen; the change stays and nothing fails. */
	@Test
	public void mn12CompletedSettingAnsweredAfterLeaving() throws Exception {
		ManageNovelListActivity list = openList();
		tap(listOf(list), 0);
		// getNextStartedActivity takes the intent off the queue, and the controller lets the test
		// destroy the screen itself.
		ActivityController<ManageNovelActivity> c = Robolectric.buildActivity(ManageNovelActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		ListFragment details = tab(c.get(), DETAILS);
		settle();
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		queue.stop();	// the answer comes only after the screen is gone
		// A flag the test waits on, set once the PUT for novel 10 has been answered.
		AtomicBoolean sent = answered(Request.Method.PUT, "api/novel/10");
		details.getListAdapter().getView(1, null, details.getListView()).findViewById(R.id.buttonChange).performClick();
		// The screen is torn down while the queue is stopped, so the answer reaches a destroyed
		// activity.
		c.pause().stop().destroy();
		queue.start();
		waitFor(sent::get);
		// The change made from the destroyed screen is still saved.
		assertTrue(get("api/novel/10").contains("\"is_completed\":1"));
	}

	@Test
	public void mn13TagDialogsAndLockingAllTags() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment tags = tab(manage, TAGS);
		String base = Constants.URL_BASE + "manage/novel/tag-update/id/10/tagid/";
		// Index 0 edits the seeded tag 301 and index 1 adds a new one, matching rows 0 and 1 of
		// the tag tab.
		String[] urls = { base + "301", base + "new" };
		for (int i = 0; i < 2; i++) {
			tags.getListAdapter().getView(i, null, tags.getListView()).findViewById(R.id.imageviewAction).performClick();
			WebView web = webView(dialogView(tags));
			assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
			// The return value is not checked here, unlike mn11; only the toast and the reopened
			// screen are.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, urls[i] + "?frm=update-tag");
			toast(i == 0 ? "タグを更新しました" : "タグを追加しました");
			// closing the dialog reopens the screen on its tag tab, fetched again by id
			waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
			// Taking the intent off the queue lets the next pass's peek see only the screen that
			// pass starts.
			Intent reopen = shadowOf(manage).getNextStartedActivity();
			assertEquals("tag", reopen.getStringExtra("tab"));
			assertEquals(10, reopen.getIntExtra("novelId", 0));
		}

		// Row 2 locks all tags with no dialog; the reopened screen carries the novel with its lock
		// flag set.
		tags.getListAdapter().getView(2, null, tags.getListView()).findViewById(R.id.imageviewAction).performClick();
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
		Intent reopen = shadowOf(manage).getNextStartedActivity();
		assertEquals(1, ((PublicNovel) reopen.getParcelableExtra("PublicNovel")).is_all_tags_locked);
		ManageNovelActivity locked = start(ManageNovelActivity.class, reopen);
		assertEquals("tag", locked.mTabHost.getCurrentTabTag());
		// A screen fetched by id only proves that the lock reached the service's data.
		ManageNovelActivity again = start(ManageNovelActivity.class, new Intent().putExtra("novelId", 10));
		waitFor(() -> again.mNovel != null && again.mNovel.is_all_tags_locked == 1);
	}

	/** MN13, MN14: a manage screen closed before the service answered 全タグをロック and the image's deletion gets no answer. */
	@Test
	public void mn13mn14ClosedBeforeTheAnswersCame() throws Exception {
		ManageNovelListActivity list = openList();
		tap(listOf(list), 0);
		ActivityController<ManageNovelActivity> manage = Robolectric.buildActivity(ManageNovelActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		ListFragment tags = tab(manage.get(), TAGS);
		FragmentNovelHeadPage1 head = (FragmentNovelHeadPage1) manage.get().getSupportFragmentManager().findFragmentByTag("fagmentNovelHedater");
		settle();
		// Both requests are sent and the screen destroyed while the test holds the monitor of the
		// service data object. The test has no assertions: it passes when the settle() below
		// throws nothing.
		synchronized (serviceData()) {
			tags.getListAdapter().getView(2, null, tags.getListView()).findViewById(R.id.imageviewAction).performClick();
			head.onImageDelete();
			manage.pause().stop().destroy();
		}
		settle();
	}

	/** A small PNG, 4 wide and 2 high, in the app's cache dir, as a picker hands it over. */
	private static Uri pickedPng() throws Exception {
		// A new TYPE_INT_RGB image is all black. Its width and height differ, so mn14 can tell a
		// rotated size from the first one.
		BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		ImageIO.write(img, "png", f);
		// A file Uri, the kind of data a content picker returns in its result intent.
		return Uri.fromFile(f);
	}

	private static String novelJson() throws Exception {
		// The service's JSON for novel 10, read as a string so the tests can search it for
		// substrings.
		return get("api/novel/10");
	}

	@Test
	public void mn14CoverImageChangeRotateDelete() throws Exception {
		ManageNovelActivity manage = openNovel(0);
		FragmentNovelHeadPage1 head = (FragmentNovelHeadPage1) manage.getSupportFragmentManager().findFragmentByTag("fagmentNovelHedater");
		head.getView().findViewById(R.id.novel_thumb_url).performClick();
		waitFor(() -> manage.getSupportFragmentManager().findFragmentByTag(FragmentImageDialogNovel.class.getName()) != null);
		DialogFragment dialog = (DialogFragment) manage.getSupportFragmentManager().findFragmentByTag(FragmentImageDialogNovel.class.getName());
		View change = dialog.getView().findViewById(R.id.buttonChange), rotate = dialog.getView().findViewById(R.id.buttonRotate);
		waitFor(() -> rotate.getVisibility() == View.GONE && change.getVisibility() == View.VISIBLE);	// placeholder: only 変更

		change.performClick();
		// Picking goes through startActivityForResult, so the intent is read from that queue and
		// the picked file is returned with RESULT_OK.
		Intent pick = shadowOf(manage).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(manage).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedPng()));
		toast("画像のアップロードが完了しました");
		waitFor(() -> rotate.getVisibility() == View.VISIBLE);
		String uploaded = novelJson();
		// The uploaded image is stored with the 4-by-2 size of the PNG.
		assertTrue(uploaded, uploaded.contains("\"width\":4,\"height\":2"));

		rotate.performClick();
		// Rotating swaps the stored size to 2 by 4. The checked exception from novelJson is
		// rethrown as an AssertionError, because the lambda passed to waitFor cannot throw it.
		waitFor(() -> {
			try {
				return novelJson().contains("\"width\":2,\"height\":4");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		dialog.getView().findViewById(R.id.buttonDelete).performClick();
		toast("画像を削除しました");
		// After deletion the novel's JSON refers to an images/novel_ path.
		assertTrue(novelJson().contains("images/novel_"));
	}

	@Test
	public void mn15CoverRefusedWhileUnpublishedOpensOncePublic() {
		ManageNovelActivity secret = openNovel(1);
		shadowOf(secret).clickMenuItem(R.id.action_menu_cover);
		// Work 11 is not public, so the cover action is refused with a toast and no screen starts.
		assertEquals("小説公開までは表紙へ移動することは出来ません", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(secret).peekNextStartedActivity());

		// Work 10 is public. Its novel must have loaded before the cover menu item acts, which is
		// why the test waits for mNovel.
		ManageNovelActivity manage = start(ManageNovelActivity.class, new Intent().putExtra("novelId", 10));
		waitFor(() -> manage.mNovel != null);
		shadowOf(manage).clickMenuItem(R.id.action_menu_cover);
		Intent cover = shadowOf(manage).getNextStartedActivity();
		assertEquals(NovelCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals(10, cover.getIntExtra("novelId", 0));
	}

	/** A draft stays out of the novel's public index; once added to the finished pages the public cover lists it. */
	@Test
	public void draftStaysPrivateUntilPublished() {
		ManageNovelActivity manage = openNovel(0);
		ListFragment drafts = tab(manage, DRAFTS);
		waitRows(drafts, 1);
		NovelCoverActivity cover = start(NovelCoverActivity.class, new Intent().putExtra("novelId", 10));
		waitFor(() -> cover.mTabsAdapter != null);
		// Page 1 of the cover's pager lists the public sections; the draft is not among them.
		assertEquals(Arrays.asList("1|一", "2|二"), waitRows(page(cover, cover.mTabPagerViewPager, 1), 2));

		tap(drafts, 0);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageNovelDraftEditActivity edit = started(manage, ManageNovelDraftEditActivity.class);
		shadowOf(edit).clickMenuItem(R.id.action_menu_save);
		// Item 1 adds the draft to the finished pages.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		returnResult(manage, request, edit);

		NovelCoverActivity again = start(NovelCoverActivity.class, new Intent().putExtra("novelId", 10));
		waitFor(() -> again.mTabsAdapter != null);
		// A newly started cover fetches the novel again and now lists three pages.
		assertEquals(3, waitRows(page(again, again.mTabPagerViewPager, 1), 3).size());
	}

	/** Logged out, the drawer entry and the screen itself lead to the login screen. */
	@Test
	public void loggedOutIsSentToLogin() {
		// No credentials are saved, so opening the list screen directly leads to the login screen.
		ManageNovelListActivity list = start(ManageNovelListActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// The home screen is started with a null intent, and its drawer entry also leads to login.
		Activity home = start(NovelDiscoveryActivity.class, null);
		home.findViewById(R.id.fragment_sidemenu_son_mng_novel).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}

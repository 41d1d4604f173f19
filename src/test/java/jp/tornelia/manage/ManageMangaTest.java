/*
 * Drives the manga manage screens of the app under Robolectric against a fake service seeded by
 * data(), tapping through the home drawer into the list, the manage screen, its tabs and the page,
 * draft, settings and cover forms. Each test then checks lists, toasts, results handed back and
 * what the service stored. The static helpers at the top find fragments and views by searching the
 * trees depth-first. They also answer image pickers and finished child activities by feeding
 * results back through shadows, and pick popup menu items from the newest window. The private
 * helpers chain drawer, list and manage so each test starts one tap away from the screen it
 * checks. Loads answer asynchronously, so most checks go through waitFor, and settle is called
 * before actions whose reload must not overlap earlier loads.
 */
package jp.tornelia.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.volley.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.tornelia.AppTestBase;
import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentImageDialogManga;
import jp.tornelia.common.FragmentImageDialogMangaDraftEdit;
import jp.tornelia.common.FragmentMangaTag;
import jp.tornelia.common.FragmentNovelHeadPage1;
import jp.tornelia.module.manga.FragmentMangaSectionList;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.manga.MangaSectionActivity;
import jp.tornelia.module.manga.manage.FragmentManageMangaDetail;
import jp.tornelia.module.manga.manage.FragmentManageMangaIndex;
import jp.tornelia.module.manga.manage.FragmentManageMangaIndexDraft;
import jp.tornelia.module.manga.manage.FragmentManageMangaList;
import jp.tornelia.module.manga.manage.ManageMangaActivity;
import jp.tornelia.module.manga.manage.ManageMangaDraftEditActivity;
import jp.tornelia.module.manga.manage.ManageMangaEditActivity;
import jp.tornelia.module.manga.manage.ManageMangaListActivity;
import jp.tornelia.module.manga.manage.ManageMangaSectionEditActivity;
import jp.tornelia.module.novel.manage.ManageNovelEditActivity;

/** MG1–MG13: the member's manga manage area (drawer マンガ作成・管理) against the replacement service. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageMangaTest extends AppTestBase {
	/** A 2×2 PNG. */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
	/**
	 * The first member is the one the tests log in as. The images map lets works name p1.png as an
	 * image that the service serves. The fragment ends in a comma so data() can append the works
	 * after it.
	 */
	static final String MEMBERS = "\"members\":[{\"user_id\":1,\"name\":\"花子\",\"email\":\"hanako@example.com\",\"password\":\"secret\"},"
			+ "{\"user_id\":2,\"name\":\"太郎\"}],\"images\":{\"p1.png\":\"" + PNG + "\"},";

	@Override
	protected String data() {
		// Member 1 owns manga 20, which has one page, one draft, one tag and the tweet setting on
		// but is not public, and manga 23, which is public. Manga 21 belongs to member 2 and work
		// 22 is a novel, so the list in mg1 shows two titles only if both the owner and the
		// content type are filtered.
		return "{" + MEMBERS + "\"works\":["
				+ "{\"id\":20,\"content_type\":\"manga\",\"author_id\":1,\"title\":\"私の漫画\",\"update_time\":\"2026-01-02 00:00:00\",\"enable_tweet\":1,"
				+ "\"tags\":[{\"id\":1,\"name\":\"冒険\"}],\"sections\":[{\"id\":200,\"title\":\"一頁\",\"image\":\"p1.png\"}],"
				+ "\"drafts\":[{\"id\":201,\"title\":\"下書き頁\",\"image\":\"p1.png\"}]},"
				+ "{\"id\":23,\"content_type\":\"manga\",\"author_id\":1,\"title\":\"公開漫画\",\"is_public\":1,\"update_time\":\"2026-01-01 00:00:00\"},"
				+ "{\"id\":21,\"content_type\":\"manga\",\"author_id\":2,\"title\":\"他人の漫画\",\"is_public\":1},"
				+ "{\"id\":22,\"content_type\":\"novel\",\"author_id\":1,\"title\":\"私の小説\"}]}";
	}

	// ---- helpers (ManageIllustTest uses them too)

	/** Logs the member in, taps the drawer entry on the home screen and returns the screen it opened. */
	static Activity drawer(int entry) {
		// Credentials are stored before the home screen is reached, so the home screen starts
		// logged in.
		saveCredentials(true);
		// The drawer entries are looked up on the home activity itself, so the entry's view must
		// be part of its layout.
		Activity home = autoLoggedInHome();
		home.findViewById(entry).performClick();
		// The screen the tap started is taken from the home activity's started intents and
		// returned already running.
		return follow(home);
	}

	/** The added fragment of the class, in the activity or in a fragment's children; waits for it. */
	static <T extends Fragment> T frag(FragmentActivity a, Class<T> c) {
		// waitFor keeps no result, so the search is run once more after the condition holds to get
		// the fragment itself.
		waitFor(() -> find(a.getSupportFragmentManager(), c) != null);
		return find(a.getSupportFragmentManager(), c);
	}

	/**
	 * The search is depth-first: each added fragment is tested, then its children, before the next
	 * sibling, so the first match in that order wins. Fragments still listed but no longer added
	 * are skipped, and a null fragment list counts as empty.
	 */
	private static <T extends Fragment> T find(FragmentManager fm, Class<T> c) {
		// Child managers are searched recursively, so a class nested at any depth is found, such
		// as a list inside a tab pager.
		for (Fragment f : fm.getFragments() == null ? List.<Fragment>of() : fm.getFragments()) {
			if (f == null || !f.isAdded()) continue;
			if (c.isInstance(f)) return c.cast(f);
			T child = find(f.getChildFragmentManager(), c);
			if (child != null) return child;
		}
		return null;
	}

	/**
	 * The root is tested before its children and the search goes depth-first in child order. It
	 * returns null when no view of the class exists.
	 */
	static <T extends View> T view(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = view(((ViewGroup) v).getChildAt(i), c);
				if (found != null) return found;
			}
		return null;
	}

	/** The titles of the works or pages an adapter holds. */
	static List<String> titles(ListAdapter a) {
		List<String> out = new ArrayList<>();
		// The title field is read reflectively, so this works for any item class that has one,
		// such as works and pages alike. A null adapter gives an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++) out.add(ReflectionHelpers.getField(a.getItem(i), "title"));
		return out;
	}

	/** Row i of a list fragment as its adapter binds it. */
	static View row(ListFragment f, int i) {
		// A fresh view is built (convertView null) rather than the one on screen, so taps on it
		// run the listeners that the adapter binds.
		return f.getListAdapter().getView(i, null, f.getListView());
	}

	static String text(View v, int id) {
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// id is absent.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Picks the item of the popup menu shown last (support PopupMenu, a window of its own). */
	static void popup(int itemId) {
		// Called with a condition that is true at once, so whatever waitFor runs before checking
		// happens once before the window list is read.
		waitFor(() -> true);
		// mViews is WindowManagerGlobal's private list of window root views. The popup is taken to
		// be the newest window, so it is the last root.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		// The menu items are rows of the first ListView in that window.
		ListView menu = view(roots.get(roots.size() - 1), ListView.class);
		// Every row whose item id matches is clicked. The position is passed as the row id, and
		// null as the row view.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, i);
	}

	/** A PNG of w×h in the app's cache dir, as a file Uri the picker could return. */
	static Uri picture(String name, int w, int h) throws Exception {
		// The file is created in the cache dir and overwritten if a file of that name already
		// exists, so tests may reuse names.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The quality argument has no effect for PNG, which is lossless. The image's size,
			// w×h, is what later assertions read back.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** A file that is no image, as a file Uri the picker could return. */
	static Uri broken(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// ASCII text with no image header, so any bitmap decoder refuses it.
			out.write("not an image".getBytes(StandardCharsets.US_ASCII));
		}
		return Uri.fromFile(f);
	}

	/** Answers the image picker that the activity (or one of its fragments) started last. */
	static void pick(Activity a, Uri uri) {
		// getNextStartedActivity removes the intent from the queue. A second pick therefore needs
		// a second tap to start a new picker first.
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The shadow matches the intent to the request code it was started with, so the result
		// reaches the onActivityResult that expects it.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Hands the result the finished child set to the parent that started it with the request, as Android does. */
	static void back(Activity parent, Intent request, Activity child) {
		// The child's result is only final once it finishes, so the wait comes before the code and
		// intent are read.
		waitFor(child::isFinishing);
		// Result code and data are copied from the child's shadow, including RESULT_CANCELED if
		// the child set none.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void toast(String text) {
		// Only the latest toast is compared. A toast with the same text from an earlier step would
		// satisfy this at once, which is why tests call ShadowToast.reset before waiting for a
		// repeated message.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void confirm() {
		// Throws NullPointerException if no alert dialog has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The WebView of the web dialog that the fragment showed. */
	static WebView webDialog(Fragment owner) {
		// Both the dialog fragment and its view must exist before the WebView can be searched for
		// in that view.
		waitFor(() -> owner.getChildFragmentManager().findFragmentByTag("dialog") != null
				&& owner.getChildFragmentManager().findFragmentByTag("dialog").getView() != null);
		return view(owner.getChildFragmentManager().findFragmentByTag("dialog").getView(), WebView.class);
	}

	/** The site answers the web dialog with this URL (a result URL the code watches for). */
	static boolean siteAnswers(WebView web, String url) {
		// Returns what the page's WebViewClient decides for the URL. True means the client handled
		// the URL itself instead of loading it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	// ---- the manga screens

	private ManageMangaListActivity list() {
		// The drawer entry is expected to open the manga list screen; any other screen fails the
		// cast.
		ManageMangaListActivity list = (ManageMangaListActivity) drawer(R.id.fragment_sidemenu_son_mng_manga);
		FragmentManageMangaList f = frag(list, FragmentManageMangaList.class);
		// The list loads asynchronously, so callers receive it only once at least one work is
		// shown.
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() > 0);
		return list;
	}

	/** The manage screen of my manga in row i of the list, opened by a tap. */
	private ManageMangaActivity manage(int i) {
		return manage(list(), i);
	}

	private static ManageMangaActivity manage(ManageMangaListActivity list, int i) {
		ListView lv = frag(list, FragmentManageMangaList.class).getListView();
		lv.performItemClick(lv, i, i);
		// The tapped row must open the manage screen, or the cast fails.
		return (ManageMangaActivity) follow(list);
	}

	/** Returns the child's result to the manage screen and waits for the screen to have fetched its work again and rebuilt its tabs. */
	private static void backTo(ManageMangaActivity manage, Intent request, Activity child) {
		// The old object is kept so that a change of reference, not of values, marks the refetch.
		// A refetched work with unchanged fields still ends the wait.
		ApiDataStructure.PublicNovel before = manage.mNovel;
		back(manage, request, child);
		waitFor(() -> manage.mNovel != before);
	}

	/** Tab i of the manage screen: 0 pages, 1 drafts, 2 details, 3 tags (through the pager: ShadowTabHost keeps cleared tabs). */
	private static ListFragment tab(ManageMangaActivity m, int i, Class<? extends ListFragment> c) {
		// Switching the pager page adds the tab's fragment, which frag then waits for.
		m.mTabPagerViewPager.setCurrentItem(i);
		return frag(m, c);
	}

	@Test
	public void mg1ListsOnlyMyMangaAndOpensOne() {
		ManageMangaListActivity list = list();
		// Only member 1's manga appear: the other member's manga and member 1's novel are both
		// absent.
		assertEquals(List.of("私の漫画", "公開漫画"), titles(frag(list, FragmentManageMangaList.class).getListAdapter()));
		ListView lv = frag(list, FragmentManageMangaList.class).getListView();
		lv.performItemClick(lv, 0, 0);
		ManageMangaActivity manage = (ManageMangaActivity) follow(list);
		assertEquals(20, manage.mNovel.id);
		assertEquals("私の漫画", text(manage.getWindow().getDecorView(), R.id.novel_title));
	}

	/** Recreated (as on a rotation), the screen shows one list, the one it reloads. */
	@Test
	public void mg1RecreatedListShowsOneList() {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_mng_manga).performClick();
		// The activity is built from the started intent rather than through follow, so that a
		// controller is at hand to recreate it.
		ActivityController<ManageMangaListActivity> list = Robolectric.buildActivity(ManageMangaListActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		frag(list.get(), FragmentManageMangaList.class);
		settle();	// the first list's loads are over
		list.recreate();
		FragmentManageMangaList f = frag(list.get(), FragmentManageMangaList.class);
		int lists = 0;
		// Only the activity's top-level fragments are counted. A second list left over from before
		// the recreation would make this two.
		for (Fragment g : list.get().getSupportFragmentManager().getFragments()) if (g instanceof FragmentManageMangaList) lists++;
		assertEquals(1, lists);
		// The reload must still reach the one list that remains, which ends with both of member
		// 1's manga.
		list.get().refresh();
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 2);
	}

	@Test
	public void mg2LongPressDeletesTheManga() {
		ManageMangaListActivity list = list();
		FragmentManageMangaList f = frag(list, FragmentManageMangaList.class);
		settle();	// the list's loads are over: none answers after the reload that the action starts
		// The long-click listener is called directly with the ListView as both the parent and the
		// row view, for position 0, the first manga.
		f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), f.getListView(), 0, 0);
		popup(R.id.popupMenuNovelDelete);
		toast("削除しました");
		waitFor(() -> f.getListAdapter().getCount() == 1);
		// A fresh list screen loads from the service, so this checks that the delete was stored
		// and not only removed from the adapter.
		ManageMangaListActivity reopened = start(ManageMangaListActivity.class, new Intent());
		FragmentManageMangaList shown = frag(reopened, FragmentManageMangaList.class);
		waitFor(() -> shown.getListAdapter() != null && shown.getListAdapter().getCount() > 0);
		assertEquals(List.of("公開漫画"), titles(shown.getListAdapter()));
	}

	@Test
	public void mg3CreateFromListMenuThenListShowsIt() {
		ManageMangaListActivity list = list();
		shadowOf(list).clickMenuItem(R.id.action_menu_novel_add);
		// Peeking leaves the intent queued so follow can still start the form, and the same intent
		// serves as the request when the result is handed back.
		Intent request = shadowOf(list).peekNextStartedActivity();
		ManageMangaEditActivity form = (ManageMangaEditActivity) follow(list);
		// The member seeded in data() has no linked account for tweets, so tapping the tweet
		// button only shows a refusal toast.
		form.findViewById(R.id.buttonTwitter).performClick();
		toast("Twitter連携者のみ利用可能です");
		((EditText) form.findViewById(R.id.editTextTitle)).setText("新しい漫画");
		((EditText) form.findViewById(R.id.editTextSummary)).setText("あらすじ");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		// Saving asks for confirmation; the positive button sends the new work.
		confirm();
		back(list, request, form);
		// 100 is the result code the form finishes with after a successful create.
		assertEquals(100, shadowOf(form).getResultCode());
		FragmentManageMangaList f = frag(list, FragmentManageMangaList.class);
		// The list reloads after the result, and the new work comes first, before the two seeded
		// ones.
		waitFor(() -> f.getListAdapter().getCount() == 3);
		assertEquals(List.of("新しい漫画", "私の漫画", "公開漫画"), titles(f.getListAdapter()));
	}

	/** The manga form handed a manga whose tweet setting is on (reached by no screen) saves the setting it shows. */
	@Test
	public void mg3FormForAMangaKeepsItsTweetSetting() throws Exception {
		ManageMangaActivity manage = manage(0);
		// The form is started directly with manga 20's parcel, since no screen opens this form for
		// an existing manga.
		ManageMangaEditActivity form = start(ManageMangaEditActivity.class, new Intent().putExtra("PublicNovel", (Parcelable) manage.mNovel));
		// The button's background alpha is the visible sign of the tweet setting that the form
		// shows.
		assertEquals(250, form.findViewById(R.id.buttonTwitter).getBackground().getAlpha());
		((EditText) form.findViewById(R.id.editTextTitle)).setText("改題した漫画");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		confirm();
		waitFor(form::isFinishing);
		// The stored JSON of work 20 must hold both the new title and the tweet setting still at
		// 1.
		String saved = ManageTestBase.get("api/novel/20");
		assertTrue(saved, saved.contains("改題した漫画") && saved.contains("\"enable_tweet\":1"));
	}

	@Test
	public void mg4SettingsMenuEditsTitleAndScreenReloads() {
		ManageMangaActivity manage = manage(0);
		// The settings menu opens the novel edit form for the manga as well.
		shadowOf(manage).clickMenuItem(R.id.action_menu_config);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageNovelEditActivity form = (ManageNovelEditActivity) follow(manage);
		EditText title = (EditText) form.findViewById(R.id.editTextTitle);
		assertEquals("私の漫画", title.getText().toString());
		title.setText("改題した漫画");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		confirm();
		backTo(manage, request, form);
		waitFor(() -> "改題した漫画".equals(manage.mNovel.title));
		waitFor(() -> "改題した漫画".equals(((TextView) manage.findViewById(R.id.novel_title)).getText().toString()));
		// After the reload the header container holds one child, so the rebuilt header replaced
		// the old one instead of being added beside it.
		assertEquals(1, ((ViewGroup) manage.findViewById(R.id.headerContainer)).getChildCount());	// one header, the new one
	}

	@Test
	public void mg5ManageScreenTabsShowPagesDraftsDetailsAndTags() {
		ManageMangaActivity manage = manage(0);
		ListFragment index = tab(manage, 0, FragmentManageMangaIndex.class);
		waitFor(() -> index.getListAdapter().getCount() == 1);
		assertEquals(List.of("一頁"), titles(index.getListAdapter()));
		ListFragment drafts = tab(manage, 1, FragmentManageMangaIndexDraft.class);
		waitFor(() -> drafts.getListAdapter().getCount() == 1);
		assertEquals(List.of("下書き頁"), titles(drafts.getListAdapter()));
		ListFragment detail = tab(manage, 2, FragmentManageMangaDetail.class);
		// Row 0 shows the public state, which is non-public for manga 20, and row 1 shows the
		// serial state.
		assertEquals("非公開", text(row(detail, 0), R.id.textViewRight));
		assertEquals("連載中", text(row(detail, 1), R.id.textViewRight));
		assertEquals("1", text(row(detail, 5), R.id.textViewRight));
		ListFragment tags = tab(manage, 3, FragmentMangaTag.class);
		// The tags tab has three rows: the one seeded tag, a row for adding a tag (it opens
		// tagid/new in mg12) and the lock-all row.
		assertEquals(3, tags.getListAdapter().getCount());
		assertEquals("冒険", text(row(tags, 0), R.id.textViewName));
		assertEquals("全タグをロック", text(row(tags, 2), R.id.textViewCount));
	}

	/** The page form refuses a page without a title, then one without an image. */
	@Test
	public void mg6AddPageRefusedWithoutTitleOrImage() {
		ManageMangaActivity manage = manage(0);
		// The draft menu opens the page form empty, for a new page.
		shadowOf(manage).clickMenuItem(R.id.action_menu_draft);
		ManageMangaDraftEditActivity form = (ManageMangaDraftEditActivity) follow(manage);
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		// The title is checked before the image, so an empty form reports the title first.
		assertEquals("タイトルを入力してください", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.editTextTitle)).setText("新頁");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		assertEquals("画像を選択してください", ShadowToast.getTextOfLatestToast());
		// Neither refusal got as far as the save-choice dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Saved as a draft the page goes to the drafts; added as a finished page it goes to the pages. */
	@Test
	public void mg6AddPageAsDraftOrAsFinishedPage() throws Exception {
		ManageMangaActivity manage = manage(0);
		String[] save = {"下書きの頁", "完成の頁"};
		// The loop index is also the item picked in the save dialog: 0 keeps the page as a draft
		// and 1 adds it as a finished page.
		for (int choice = 0; choice < 2; choice++) {
			shadowOf(manage).clickMenuItem(R.id.action_menu_draft);
			Intent request = shadowOf(manage).peekNextStartedActivity();
			ManageMangaDraftEditActivity form = (ManageMangaDraftEditActivity) follow(manage);
			// A new page's image button offers to post an image, unlike an existing draft's, which
			// offers to replace it (mg7).
			assertEquals("画像を投稿する", text(form.getWindow().getDecorView(), R.id.ButtonMangaPage));
			form.findViewById(R.id.ButtonMangaPage).performClick();
			pick(form, picture("page.png", 3, 2));
			((EditText) form.findViewById(R.id.editTextTitle)).setText(save[choice]);
			shadowOf(form).clickMenuItem(R.id.action_menu_save);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
			backTo(manage, request, form);
			// The form tells the manage screen which tab to show: draft after choice 0, index
			// after choice 1.
			assertEquals(choice == 0 ? "draft" : "index", shadowOf(form).getResultIntent().getStringExtra("tab"));
		}
		ListFragment drafts = tab(manage, 1, FragmentManageMangaIndexDraft.class);
		// The new draft is listed after the seeded one, and the finished page after the seeded
		// page.
		waitFor(() -> titles(drafts.getListAdapter()).equals(List.of("下書き頁", "下書きの頁")));
		ListFragment index = tab(manage, 0, FragmentManageMangaIndex.class);
		waitFor(() -> titles(index.getListAdapter()).equals(List.of("一頁", "完成の頁")));
		ApiDataStructure.MangaSection page = (ApiDataStructure.MangaSection) index.getListAdapter().getItem(1);
		// An uploaded page image is served under the images/u prefix of the base URL, unlike the
		// seeded p1.png.
		assertTrue(page.url.startsWith(Constants.URL_BASE + "images/u"));
		manage.findViewById(R.id.linear_layout_novel_head).performClick();	// the reader, opened from the header
		ListFragment reader = frag((MangaSectionActivity) follow(manage), FragmentMangaSectionList.class);
		waitFor(() -> reader.getListAdapter() != null && reader.getListAdapter().getCount() == 2);
		// The reader's second page has the same URL as the managed page, so both screens read the
		// same stored page.
		assertEquals(page.url, ((ApiDataStructure.MangaSection) reader.getListAdapter().getItem(1)).url);
	}

	/** A picked file that cannot be decoded is refused on saving a page, new or published, with the failure message, as a send that fails is. */
	@Test
	public void mg6UndecodablePageImageIsRefused() throws Exception {
		ManageMangaActivity manage = manage(0);
		shadowOf(manage).clickMenuItem(R.id.action_menu_draft);
		ManageMangaDraftEditActivity form = (ManageMangaDraftEditActivity) follow(manage);
		form.findViewById(R.id.ButtonMangaPage).performClick();
		pick(form, broken("broken.png"));
		((EditText) form.findViewById(R.id.editTextTitle)).setText("壊れた頁");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		// Item 0 saves as a draft, which sends the undecodable image and gets the failure toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toast("送信に失敗しました\n時間を置いて再度お試しください");
		// The form stays open after the failure so the member can pick again.
		assertFalse(form.isFinishing());
		form.findViewById(R.id.ButtonMangaPage).performClick();
		// With a valid image picked, the only failure left is the unreachable service inside
		// restartService.
		pick(form, picture("p.png", 3, 2));
		restartService(() -> {	// a send the service never gets fails too, and its progress ends
			ShadowToast.reset();
			shadowOf(form).clickMenuItem(R.id.action_menu_save);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			toast("送信に失敗しました\n時間を置いて再度お試しください");
		});
		// The progress overlay is hidden again after the failed send.
		assertEquals(View.GONE, form.findViewById(R.id.progressBarContainer).getVisibility());

		// Neither failed save added a page: the pages tab still holds only the seeded page.
		ListFragment index = tab(manage, 0, FragmentManageMangaIndex.class);
		waitFor(() -> index.getListAdapter().getCount() == 1);
		index.getListView().performItemClick(index.getListView(), 0, 0);
		ManageMangaSectionEditActivity page = (ManageMangaSectionEditActivity) follow(manage);
		// The image button is enabled once the page's existing image has loaded.
		waitFor(() -> page.findViewById(R.id.ButtonMangaPage).isEnabled());
		page.findViewById(R.id.ButtonMangaPage).performClick();
		pick(page, broken("broken2.png"));
		ShadowToast.reset();
		// A published page saves without a choice dialog, so the failure toast follows the menu
		// tap directly.
		shadowOf(page).clickMenuItem(R.id.action_menu_save);
		toast("送信に失敗しました\n時間を置いて再度お試しください");
		assertFalse(page.isFinishing());
	}

	/**
	 * The started intent is returned through the one-element array, since the method already
	 * returns the form.
	 */
	private ManageMangaDraftEditActivity openDraft(ManageMangaActivity manage, Intent[] request) {
		ListFragment drafts = tab(manage, 1, FragmentManageMangaIndexDraft.class);
		waitFor(() -> drafts.getListAdapter().getCount() == 1);
		drafts.getListView().performItemClick(drafts.getListView(), 0, 0);
		// Peeked, not taken, so follow can start it and the caller can hand the result back with
		// it.
		request[0] = shadowOf(manage).peekNextStartedActivity();
		ManageMangaDraftEditActivity form = (ManageMangaDraftEditActivity) follow(manage);
		waitFor(() -> form.findViewById(R.id.ButtonMangaPage).isEnabled());	// its image has loaded
		return form;
	}

	/** The draft's title is changed keeping its image; opened again, its image is replaced and it is published. */
	@Test
	public void mg7EditDraftKeepingThenReplacingImage() throws Exception {
		ManageMangaActivity manage = manage(0);
		Intent[] request = new Intent[1];
		ManageMangaDraftEditActivity form = openDraft(manage, request);
		EditText title = (EditText) form.findViewById(R.id.editTextTitle);
		assertEquals("下書き頁", title.getText().toString());
		// An existing draft offers to replace its image rather than to post one.
		assertEquals("画像を差し替える", text(form.getWindow().getDecorView(), R.id.ButtonMangaPage));
		title.setText("直した頁");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		// Item 0 keeps it as a draft, and the draft keeps its image since none was picked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		backTo(manage, request[0], form);
		ListFragment drafts = tab(manage, 1, FragmentManageMangaIndexDraft.class);
		waitFor(() -> titles(drafts.getListAdapter()).equals(List.of("直した頁")));
		// The draft still points at the seeded p1.png.
		assertEquals(Constants.URL_BASE + "images/p1.png", ((ApiDataStructure.MangaSection) drafts.getListAdapter().getItem(0)).url);

		ManageMangaDraftEditActivity again = openDraft(manage, request);	// same image URL: shown from the cache
		again.findViewById(R.id.ButtonMangaPage).performClick();
		pick(again, picture("new.png", 2, 3));
		shadowOf(again).clickMenuItem(R.id.action_menu_save);
		// Item 1 publishes the draft together with the newly picked image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		backTo(manage, request[0], again);
		ListFragment index = tab(manage, 0, FragmentManageMangaIndex.class);
		// Published, the draft moves to the end of the pages and its new image gives it a new URL.
		waitFor(() -> titles(index.getListAdapter()).equals(List.of("一頁", "直した頁")));
		assertNotEquals(Constants.URL_BASE + "images/p1.png", ((ApiDataStructure.MangaSection) index.getListAdapter().getItem(1)).url);
		ListFragment left = tab(manage, 1, FragmentManageMangaIndexDraft.class);
		// The drafts tab ends empty, so publishing moved the draft rather than copied it.
		waitFor(() -> left.getListAdapter().getCount() == 0);
	}

	@Test
	public void mg8LongPressDeletesDraft() {
		ManageMangaActivity manage = manage(0);
		ListFragment drafts = tab(manage, 1, FragmentManageMangaIndexDraft.class);
		waitFor(() -> drafts.getListAdapter().getCount() == 1);
		settle();	// the list's loads are over: none answers after the reload that the action starts
		// The long-click listener is called directly for the only draft, with the ListView as both
		// the parent and the row view.
		drafts.getListView().getOnItemLongClickListener().onItemLongClick(drafts.getListView(), drafts.getListView(), 0, 0);
		popup(R.id.popupMenuNovelDelete);
		toast("削除しました");
		waitFor(() -> drafts.getListAdapter().getCount() == 0);
	}

	@Test
	public void mg9EditPublishedPageTitleAndImage() throws Exception {
		ManageMangaActivity manage = manage(0);
		ListFragment index = tab(manage, 0, FragmentManageMangaIndex.class);
		waitFor(() -> index.getListAdapter().getCount() == 1);
		index.getListView().performItemClick(index.getListView(), 0, 0);
		Intent request = shadowOf(manage).peekNextStartedActivity();
		ManageMangaSectionEditActivity form = (ManageMangaSectionEditActivity) follow(manage);
		waitFor(() -> form.findViewById(R.id.ButtonMangaPage).isEnabled());
		EditText title = (EditText) form.findViewById(R.id.editTextTitle);
		assertEquals("一頁", title.getText().toString());
		// An emptied title is refused before any image is considered.
		title.setText("");
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		assertEquals("タイトルを入力してください", ShadowToast.getTextOfLatestToast());
		title.setText("表紙頁");
		form.findViewById(R.id.ButtonMangaPage).performClick();
		pick(form, picture("cover.png", 3, 2));
		// Saving a published page shows no choice dialog and goes straight back to the manage
		// screen.
		shadowOf(form).clickMenuItem(R.id.action_menu_save);
		backTo(manage, request, form);
		ListFragment again = tab(manage, 0, FragmentManageMangaIndex.class);
		waitFor(() -> titles(again.getListAdapter()).equals(List.of("表紙頁")));
		// The page keeps its place as the only page but gets a new URL from the new image.
		assertNotEquals(Constants.URL_BASE + "images/p1.png", ((ApiDataStructure.MangaSection) again.getListAdapter().getItem(0)).url);
	}

	@Test
	public void mg10LongPressDeletesPublishedPage() {
		ManageMangaActivity manage = manage(0);
		ListFragment index = tab(manage, 0, FragmentManageMangaIndex.class);
		waitFor(() -> index.getListAdapter().getCount() == 1);
		settle();	// the list's loads are over: none answers after the reload that the action starts
		// The long-click listener is called directly for the only published page, with the
		// ListView as both the parent and the row view.
		index.getListView().getOnItemLongClickListener().onItemLongClick(index.getListView(), index.getListView(), 0, 0);
		popup(R.id.popupMenuNovelDelete);
		toast("削除しました");
		waitFor(() -> index.getListAdapter().getCount() == 0);
	}

	/** The page form's thumbnail previews nothing before an image is picked, then the picked image; a page's form previews its URL. */
	@Test
	public void mg11PreviewPageImage() throws Exception {
		ManageMangaActivity manage = manage(0);
		shadowOf(manage).clickMenuItem(R.id.action_menu_draft);
		ManageMangaDraftEditActivity form = (ManageMangaDraftEditActivity) follow(manage);
		form.findViewById(R.id.imageViewThumbMangaPage).performClick();
		waitFor(() -> true);
		// Before an image is picked, tapping the thumbnail opens no preview dialog.
		assertNull(form.getSupportFragmentManager().findFragmentByTag("FragmentImageDialogMangaDraftEdit"));
		form.findViewById(R.id.ButtonMangaPage).performClick();
		// A very wide image, 4100×2, so the preview has to scale it.
		Uri picked = picture("preview.png", 4100, 2);
		pick(form, picked);
		form.findViewById(R.id.imageViewThumbMangaPage).performClick();
		FragmentImageDialogMangaDraftEdit preview = frag(form, FragmentImageDialogMangaDraftEdit.class);
		// A picked image reaches the preview as its content Uri under "uri".
		assertEquals(picked, preview.getArguments().getParcelable("uri"));
		waitFor(() -> preview.getImageViewMain().getDrawable() != null);
		// 4100 wide is shown 2050 wide.
		assertEquals(2050, ((BitmapDrawable) preview.getImageViewMain().getDrawable()).getBitmap().getWidth());	// a wide image at half size
		assertEquals(View.GONE, preview.getView().findViewById(R.id.buttonChange).getVisibility());	// read-only
		assertEquals(View.GONE, preview.getView().findViewById(R.id.buttonDelete).getVisibility());

		Intent[] request = new Intent[1];
		ManageMangaDraftEditActivity draft = openDraft(manage, request);
		draft.findViewById(R.id.imageViewThumbMangaPage).performClick();
		// An existing draft's preview gets the image URL under "path" instead of a Uri.
		assertEquals(Constants.URL_BASE + "images/p1.png", frag(draft, FragmentImageDialogMangaDraftEdit.class).getArguments().getString("path"));
		FragmentImageDialogMangaDraftEdit byUrl = FragmentImageDialogMangaDraftEdit.newInstance(Constants.URL_BASE + "images/p1.png");	// made from the URL alone
		byUrl.show(draft.getSupportFragmentManager(), "byUrl");
		// The dialog's image view and drawable appear only after the URL has loaded, so both are
		// awaited.
		waitFor(() -> byUrl.getImageViewMain() != null && byUrl.getImageViewMain().getDrawable() != null);
	}

	@Test
	public void mg12PublicStatusWebDialogAndCompletedToggle() {
		ManageMangaActivity manage = manage(0);
		ListFragment detail = tab(manage, 2, FragmentManageMangaDetail.class);
		// Row 0's change button opens the public-status page in a web dialog owned by the detail
		// fragment.
		row(detail, 0).findViewById(R.id.buttonChange).performClick();
		WebView web = webDialog(detail);
		assertEquals(Constants.URL_BASE + "manage/manga/setting-status/id/20", shadowOf(web).getLastLoadedUrl());
		// The result URL carries frm=change_status. The client handles it itself, shows the toast
		// and closes the dialog.
		assertTrue(siteAnswers(web, Constants.URL_BASE + "manage/manga/setting-status/id/20?frm=change_status"));
		assertEquals("公開設定を変更しました", ShadowToast.getTextOfLatestToast());
		waitFor(() -> detail.getChildFragmentManager().findFragmentByTag("dialog") == null);

		// Row 1's button toggles completion straight away, with no web dialog.
		row(detail, 1).findViewById(R.id.buttonChange).performClick();
		toast("完結設定を変更しました");
		// After the toggle the manage screen starts itself again, so the new screen is taken from
		// the old one's started intents.
		ManageMangaActivity reopened = (ManageMangaActivity) follow(manage);	// restarted, the manga fetched again
		ListFragment shown = frag(reopened, FragmentManageMangaDetail.class);
		assertEquals("完結", text(row(shown, 1), R.id.textViewRight));
		row(shown, 1).findViewById(R.id.buttonChange).performClick();	// the next tap turns it back
		// The second toggle also restarts the screen. The wait is for that start before it is
		// followed.
		waitFor(() -> shadowOf(reopened).peekNextStartedActivity() != null);
		assertEquals("連載中", text(row(frag((ManageMangaActivity) follow(reopened), FragmentManageMangaDetail.class), 1), R.id.textViewRight));
	}

	@Test
	public void mg12TagWebDialogsAndLockAll() {
		ManageMangaActivity manage = manage(0);
		ListFragment tags = tab(manage, 3, FragmentMangaTag.class);
		row(tags, 0).findViewById(R.id.imageviewAction).performClick();
		WebView web = webDialog(tags);
		// Row 0 is the seeded tag 1 of manga 20, and its action opens that tag's update page.
		assertEquals(Constants.URL_BASE + "manage/manga/tag-update/id/20/tagid/1", shadowOf(web).getLastLoadedUrl());
		// The delete result URL is handled by the client, which shows the toast.
		assertTrue(siteAnswers(web, Constants.URL_BASE + "manage/manga/tag-update/id/20/tagid/1?frm=delete-tag"));
		assertEquals("タグを削除しました", ShadowToast.getTextOfLatestToast());
		// Closing the dialog restarts the manage screen on the tags tab for manga 20.
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);	// closing the dialog reopens the tags
		Intent reopen = shadowOf(manage).getNextStartedActivity();
		assertEquals("tag", reopen.getStringExtra("tab"));
		assertEquals(20, reopen.getIntExtra("novelId", 0));
		row(tags, 1).findViewById(R.id.imageviewAction).performClick();
		// Row 1, the add row, opens the same page with tagid/new.
		assertEquals(Constants.URL_BASE + "manage/manga/tag-update/id/20/tagid/new", shadowOf(webDialog(tags)).getLastLoadedUrl());

		// The lock-all row restarts the screen with the work parcel, its lock flag now set.
		row(tags, 2).findViewById(R.id.imageviewAction).performClick();
		waitFor(() -> shadowOf(manage).peekNextStartedActivity() != null);
		ApiDataStructure.PublicNovel locked = shadowOf(manage).getNextStartedActivity().getParcelableExtra("PublicNovel");
		assertEquals(1, locked.is_all_tags_locked);

		// Binding row 0's view again as row 2 checks that the rebinding removes the tag search
		// that the tag row's text had.
		View recycled = row(tags, 0);	// a tag row's view bound again as the lock-all row: its text opens no tag search
		tags.getListAdapter().getView(2, recycled, tags.getListView()).findViewById(R.id.textViewName).performClick();
		// The text tap started nothing, so no tag search listener was left on the recycled view.
		assertNull(shadowOf(manage).getNextStartedActivity());
		assertEquals(FragmentMangaTag.class, FragmentMangaTag.newInstance(locked, true).getClass());
	}

	/** MG12: a manage screen closed before the service answered the completion change and 全タグをロック gets no answer. */
	@Test
	public void mg12ClosedBeforeTheAnswersCame() throws Exception {
		ManageMangaListActivity list = list();
		ListView lv = frag(list, FragmentManageMangaList.class).getListView();
		lv.performItemClick(lv, 0, 0);
		// Built from the intent rather than through follow, so the test holds the controller and
		// can tear the screen down.
		ActivityController<ManageMangaActivity> manage = Robolectric.buildActivity(ManageMangaActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		ListFragment detail = tab(manage.get(), 2, FragmentManageMangaDetail.class);
		ListFragment tags = tab(manage.get(), 3, FragmentMangaTag.class);
		// Earlier loads are over before the two requests are made.
		settle();
		// The taps and the teardown run while this test holds the monitor of serviceData(). Any
		// service code that synchronizes on the same object can answer only after the screen is
		// destroyed.
		synchronized (serviceData()) {
			row(detail, 1).findViewById(R.id.buttonChange).performClick();
			row(tags, 2).findViewById(R.id.imageviewAction).performClick();
			manage.pause().stop().destroy();
		}
		// The late answers arrive now, at a destroyed screen. The test passes if handling them
		// throws nothing.
		settle();
	}

	/** The header's cover image: uploaded, turned, deleted, as the service holds it afterwards. */
	@Test
	public void mg12CoverImageUploadRotateDelete() throws Exception {
		ManageMangaActivity manage = manage(0);
		FragmentNovelHeadPage1 head = frag(manage, FragmentNovelHeadPage1.class);
		// Tapping the header thumbnail opens the cover image dialog in the manage activity.
		manage.findViewById(R.id.novel_thumb_url).performClick();
		FragmentImageDialogManga dialog = frag(manage, FragmentImageDialogManga.class);
		View rotate = dialog.getView().findViewById(R.id.buttonRotate);
		waitFor(() -> rotate.getVisibility() == View.GONE);	// the placeholder can only be changed
		assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.buttonChange).getVisibility());
		dialog.getView().findViewById(R.id.buttonChange).performClick();
		// The picker result goes to the activity, which holds the dialog that started it.
		pick(manage, picture("cover.png", 3, 2));
		toast("画像のアップロードが完了しました");
		// Once uploaded, the image can be rotated, and the stored cover is 3 wide like the picked
		// 3×2 image.
		waitFor(() -> rotate.getVisibility() == View.VISIBLE && head.mNovel.novel_images.full.width == 3);
		rotate.performClick();
		// Rotating turns the 3×2 image into a 2×3 one in the stored work.
		waitFor(() -> head.mNovel.novel_images.full.width == 2 && head.mNovel.novel_images.full.height == 3);
		dialog.getView().findViewById(R.id.buttonDelete).performClick();
		toast("画像を削除しました");
		// After deletion the cover URL points to an images/novel_ image again, not to the upload.
		waitFor(() -> head.mNovel.novel_images.full.url.contains("images/novel_"));
	}

	/** A picked file that is no image is refused with a message; an upload that fails after its dialog closed shows none. */
	@Test
	public void mg12CoverImageUnreadableOrClosedDuringFailedUpload() throws Exception {
		ManageMangaActivity manage = manage(0);
		manage.findViewById(R.id.novel_thumb_url).performClick();
		FragmentImageDialogManga dialog = frag(manage, FragmentImageDialogManga.class);
		View change = dialog.getView().findViewById(R.id.buttonChange);
		waitFor(() -> change.getVisibility() == View.VISIBLE);
		File text = new File(manage.getCacheDir(), "note.txt");
		// A text file whose content is no image; it is picked as if it were one.
		Files.writeString(text.toPath(), "メモ");
		change.performClick();
		pick(manage, Uri.fromFile(text));
		// The unreadable file is refused with the upload-failure toast.
		toast("画像のアップロードに失敗しました");

		change.performClick();
		// Earlier loads are over before the server is stopped, so only the upload meets the
		// stopped server.
		settle();
		server.stop();	// the service is out of reach
		// The flag returned for POST requests matching edit-novelimg; the test ends once it is
		// set.
		AtomicBoolean failed = answered(Request.Method.POST, "edit-novelimg");
		pick(manage, picture("cover.png", 3, 2));
		// The dialog is dismissed while its upload is still pending, allowing state loss since no
		// state needs saving.
		dialog.dismissAllowingStateLoss();	// closed before the failure arrives
		manage.getSupportFragmentManager().executePendingTransactions();
		// Reaching the set flag without an exception shows that the failure arriving after the
		// dialog closed was handled.
		waitFor(failed::get);
	}

	@Test
	public void mg13CoverOpensOnlyOncePublished() {
		ManageMangaListActivity list = list();
		// Row 0 is manga 20, which is not public.
		ManageMangaActivity unpublished = manage(list, 0);
		shadowOf(unpublished).clickMenuItem(R.id.action_menu_cover);
		assertEquals("マンガ公開までは表紙へ移動することは出来ません", ShadowToast.getTextOfLatestToast());
		// Besides the toast, no cover screen was started.
		assertNull(shadowOf(unpublished).getNextStartedActivity());

		// Row 1 is manga 23, the public one, opened from the same list screen.
		ManageMangaActivity published = manage(list, 1);
		shadowOf(published).clickMenuItem(R.id.action_menu_cover);
		Intent cover = shadowOf(published).getNextStartedActivity();
		assertEquals(MangaCoverActivity.class.getName(), cover.getComponent().getClassName());
		// The cover screen is started for manga 23 by its id.
		assertEquals(23, cover.getIntExtra("novelId", 0));
	}
}

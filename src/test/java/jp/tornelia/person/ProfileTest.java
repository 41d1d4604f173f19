/*
 * Drives the profile screens against seeded service data: the header and its contents menu, the
 * picture dialog, works and favourites in pager tabs, the message board with delete and reply, and
 * the favourite-member toggle. profile starts a profile activity and waits for its
 * FragmentProfileContents; openContentsRow taps a menu row by label and follows the activity it
 * starts. page finds a pager's fragment by the "android:switcher:<pager id>:<index>" tag that
 * FragmentPagerAdapter gives its pages, loaded waits for an exact row count, and rows renders each
 * row through the adapter. rows, loaded and page are package-level and also used by
 * FavoriteBookmarkTest. Logged-in tests call saveCredentials(true) and autoLoggedInHome first.
 */
package jp.tornelia.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.AppTestBase;
import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.FragmentGridBase;
import jp.tornelia.module.illust.IllustCoverActivity;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.person.MyProfileActivity;
import jp.tornelia.module.person.ProfileActivity;
import jp.tornelia.module.person.ProfileCommentFormActivity;
import jp.tornelia.module.person.ProfileFavoriteActivity;
import jp.tornelia.module.person.ProfileMessageActivity;
import jp.tornelia.module.person.ProfileWorksActivity;

/** P1–P7 and P9: profiles, their works, message boards and favourites, against the replacement service. */
public class ProfileTest extends AppTestBase {

	/**
	 * Member 2 makes birthday, sex and favourites public, which the P1 header and three-row menu
	 * depend on. Member 3 hides the birthday and has no public_favorites, so its menu has two
	 * rows. Both board comments are on member 2's board, one by member 3 and one by member 1, the
	 * member who logs in, so only the second shows a delete button.
	 */
	@Override
	protected String data() {
		return "{\"members\":["
				+ "{\"user_id\":1,\"name\":\"花子\",\"email\":\"hanako@example.com\",\"password\":\"secret\",\"introduction\":\"花子です\",\"favorites\":[10],\"favpeople\":[2]},"
				+ "{\"user_id\":2,\"name\":\"太郎\",\"introduction\":\"太郎の紹介\",\"birthday\":\"1990-01-02\",\"public_birthday\":1,\"sex\":\"male\",\"public_sex\":1,"
				+ "\"public_favorites\":1,\"favorites\":[10,20],\"favpeople\":[1]},"
				+ "{\"user_id\":3,\"name\":\"次郎\",\"introduction\":\"次郎です\",\"birthday\":\"1991-03-04\",\"public_birthday\":0,\"favorites\":[10]}],"
				+ "\"works\":["
				+ "{\"id\":10,\"content_type\":\"novel\",\"author_id\":2,\"title\":\"春の小説\",\"is_public\":1,\"update_time\":\"2026-01-02 00:00:00\","
				+ "\"sections\":[{\"id\":100,\"title\":\"一\",\"body\":\"本文\"}]},"
				+ "{\"id\":20,\"content_type\":\"manga\",\"author_id\":2,\"title\":\"夏のマンガ\",\"is_public\":1,\"update_time\":\"2026-01-03 00:00:00\"},"
				+ "{\"id\":30,\"content_type\":\"illust\",\"author_id\":2,\"title\":\"秋のイラスト\",\"is_public\":1,\"update_time\":\"2026-01-04 00:00:00\"}],"
				+ "\"comments\":["
				+ "{\"id\":1,\"owner_id\":2,\"writer_id\":3,\"body\":\"はじめまして\",\"create_time\":\"2026-01-01 10:00:00\"},"
				+ "{\"id\":2,\"owner_id\":2,\"writer_id\":1,\"body\":\"こんにちは\",\"create_time\":\"2026-01-02 10:00:00\"}]}";
	}

	/**
	 * The view must exist and be a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the whole window through the decor view, so views from fragments and the action
		// bar layout are found as well.
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of view id in each row the list's adapter makes. */
	static List<String> rows(ListFragment list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for every position, independent
			// of which rows the ListView has laid out; an empty adapter yields an empty list.
			out.add(text(list.getListAdapter().getView(i, null, list.getListView()), id));
		}
		return out;
	}

	static ListFragment loaded(final ListFragment f, final int count) {
		// The count must match exactly, so after a deletion this waits for the reload rather than
		// passing on the old, larger count.
		waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == count);
		return f;
	}

	/** The page fragment of the pager at i, once it is created and has its view. */
	static Fragment page(FragmentActivity a, ViewPager pager, int i) {
		return page(a.getSupportFragmentManager(), pager, i);
	}

	static Fragment page(FragmentManager fm, ViewPager pager, int i) {
		// Selecting the page makes the adapter create its fragment if it has none.
		pager.setCurrentItem(i);
		String tag = "android:switcher:" + pager.getId() + ":" + i;
		// The fragment can be found before its view is made, so both are waited for.
		waitFor(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
		return fm.findFragmentByTag(tag);
	}

	private static ProfileActivity profile(Class<? extends ProfileActivity> cls, int personId) {
		ProfileActivity p = start(cls, new Intent().putExtra("person_id", personId));
		// The contents fragment is looked up by its tag, here used as the sign that the profile is
		// on screen.
		waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("FragmentProfileContents") != null);
		return p;
	}

	/** The menu of works, message board and favourites under the profile header. */
	private static ListFragment contents(ProfileActivity p) {
		return (ListFragment) p.getSupportFragmentManager().findFragmentByTag("FragmentProfileContents");
	}

	private static Activity openContentsRow(ProfileActivity p, String label) {
		ListFragment menu = contents(p);
		int row = rows(menu, R.id.textViewLeft).indexOf(label);
		menu.getListView().performItemClick(null, row, row);
		return follow(p);
	}

	/** The picture dialog that a tap on the header's thumbnail opened, once it has its view. */
	private static View pictureDialog(ProfileActivity p) {
		// The picture dialog is a fragment tagged "dialog"; its view comes after the fragment
		// itself.
		waitFor(() -> p.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& p.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
		return p.getSupportFragmentManager().findFragmentByTag("dialog").getView();
	}

	private static ImageView favoriteIcon(ProfileActivity p) {
		return (ImageView) p.findViewById(R.id.imageviewFavorite);
	}

	@Test
	public void p1MemberProfileShowsHeaderIntroductionAndMenu() {
		ProfileActivity p = profile(ProfileActivity.class, 2);
		// Birthday and sex show because member 2's public_birthday and public_sex are 1; "male" is
		// shown as "男性".
		assertEquals("太郎", text(p, R.id.textViewAuthor));
		assertEquals("1990-01-02", text(p, R.id.textViewAgeBirthday));
		assertEquals("男性", text(p, R.id.textViewSex));
		assertEquals("太郎の紹介", text(p, R.id.textViewIntroduction));
		// Three rows because member 2's favourites are public.
		assertEquals(Arrays.asList("投稿作品", "伝言版", "お気に入り"), rows(contents(p), R.id.textViewLeft));

		// Someone else's picture opens read-only.
		p.findViewById(R.id.imageProfileThumb).performClick();
		View dialog = pictureDialog(p);
		// The buttons are set when the picture's request comes back, with the image's URL.
		waitFor(() -> ((NetworkImageView) dialog.findViewById(R.id.imageViewMainProfile)).getImageURL() != null);
		// The change button is hidden on another member's picture.
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonChange).getVisibility());
	}

	/** P1: the profile fetched after the screen went to the background shows once it is back. */
	@Test
	public void p1ProfileFetchedWhileInTheBackground() {
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		// The stopped queue holds the profile fetch until the activity has been paused and
		// stopped.
		queue.stop();	// the fetch is answered only once the screen is stopped
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("person_id", 2)).setup();
		c.pause().stop();
		queue.start();
		// The answer is handled while the activity is stopped; the contents fragment appearing
		// shows it arrived.
		waitFor(() -> contents(c.get()) != null);
		// Returning to the foreground must show the header from that answer.
		c.restart().resume();
		assertEquals("太郎", text(c.get(), R.id.textViewAuthor));
	}

	/** P1: a re-created profile (a rotation) shows one header and one menu. */
	@Test
	public void p1RecreatedProfileShowsOneHeaderAndMenu() {
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("person_id", 2)).setup();
		waitFor(() -> contents(c.get()) != null);
		// Recreation keeps the saved fragments, so a second add of header or menu would leave two
		// children in a container.
		c.recreate();
		settle();
		// Exactly one child in each container.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.profileHeaderContainer)).getChildCount());
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.layoutContainer)).getChildCount());
	}

	@Test
	public void p2MyProfileFromDrawer() {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_mng_profile).performClick();
		MyProfileActivity me = (MyProfileActivity) follow(home);
		// The header view appears only after the profile loads.
		waitFor(() -> me.findViewById(R.id.textViewAuthor) != null);
		assertEquals("花子", text(me, R.id.textViewAuthor));
		assertEquals("花子です", text(me, R.id.textViewIntroduction));
		// The own profile is titled "マイプロフィール" and hides the favourite toggle.
		assertEquals("マイプロフィール", me.getSupportActionBar().getTitle());
		assertEquals(View.GONE, me.findViewById(R.id.linerLayoutFavorite).getVisibility());
	}

	@Test
	public void p3ChangeRotateAndDeleteMyPicture() throws Exception {
		saveCredentials(true);
		autoLoggedInHome();
		ProfileActivity me = profile(MyProfileActivity.class, 1);
		NetworkImageView thumb = (NetworkImageView) me.findViewById(R.id.imageProfileThumb);
		thumb.performClick();
		View dialog = pictureDialog(me);
		// Member 1 has no picture yet, so rotate stays hidden.
		waitFor(() -> dialog.findViewById(R.id.buttonRotate).getVisibility() == View.GONE);

		// 変更: the picker's answer is a 40x20 PNG in the app's cache.
		File png = new File(me.getCacheDir(), "pick.png");
		// A 40x20 image, so a rotation can be seen as its width changing to 20.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		dialog.findViewById(R.id.buttonChange).performClick();
		// 変更 starts a picker for a result with ACTION_GET_CONTENT; the result is fed back with the
		// file's Uri as data.
		Intent picker = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(me).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> "画像のアップロードが完了しました".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> dialog.findViewById(R.id.buttonRotate).getVisibility() == View.VISIBLE);
		// The header shows the uploaded image once servedWidth reads 40.
		waitFor(() -> servedWidth(thumb) == 40);

		// 回転: the service turns its image, the header shows it standing.
		dialog.findViewById(R.id.buttonRotate).performClick();
		// After the rotation the served image is 20 wide (40x20 turned to 20x40).
		waitFor(() -> servedWidth(thumb) == 20);

		// 削除: back to the placeholder.
		dialog.findViewById(R.id.buttonDelete).performClick();
		waitFor(() -> "画像を削除しました".equals(ShadowToast.getTextOfLatestToast()));
		// After deletion the header URL points at the "images/prof_" placeholder again.
		waitFor(() -> thumb.getImageURL().contains("images/prof_"));
		thumb.performClick();
		View again = pictureDialog(me);
		// A dialog reopened on the placeholder hides delete.
		waitFor(() -> again.findViewById(R.id.buttonDelete).getVisibility() == View.GONE);
	}

	/** The width of the image that the header's image view is set to, as the service serves it (-1: not served). */
	private static int servedWidth(NetworkImageView v) {
		try {
			// A placeholder URL counts as not served (-1); any other URL is downloaded and its
			// width read.
			return v.getImageURL().contains("images/prof_") ? -1 : ImageIO.read(new URL(v.getImageURL())).getWidth();
		} catch (IOException e) {
			// -1 lets waitFor keep polling until the new image is served.
			return -1;	// an image the service replaced
		}
	}

	@Test
	public void p4MemberWorksInTabs() {
		ProfileWorksActivity works = (ProfileWorksActivity) openContentsRow(profile(ProfileActivity.class, 2), "投稿作品");
		ViewPager pager = (ViewPager) works.findViewById(R.id.pager);
		// Tabs: 0 novels, 1 manga, 2 illustrations.
		ListFragment novels = loaded((ListFragment) page(works, pager, 0), 1);
		assertEquals(Arrays.asList("春の小説"), rows(novels, R.id.textViewTitle));
		ListFragment manga = loaded((ListFragment) page(works, pager, 1), 1);
		manga.getListView().performItemClick(null, 0, 0);
		Intent cover = shadowOf(works).getNextStartedActivity();
		assertEquals(MangaCoverActivity.class.getName(), cover.getComponent().getClassName());
		// The cover gets the work as a PublicNovel extra; manga 20 here.
		assertEquals(20, ((ApiDataStructure.PublicNovel) cover.getParcelableExtra("PublicNovel")).id);

		// The illustration tab is a FragmentGridBase grid, not a ListFragment, so its adapter is
		// read directly.
		FragmentGridBase illusts = (FragmentGridBase) page(works, pager, 2);
		waitFor(() -> illusts.getAdapter().getCount() == 1);
		illusts.getGridView().performItemClick(null, 0, 0);
		cover = shadowOf(works).getNextStartedActivity();
		assertEquals(IllustCoverActivity.class.getName(), cover.getComponent().getClassName());
		// Illustration 30 opens IllustCoverActivity.
		assertEquals(30, ((ApiDataStructure.PublicNovel) cover.getParcelableExtra("PublicNovel")).id);
	}

	private static ListFragment board(ProfileMessageActivity board, int count) {
		// The board's list is the fragment tagged FragmentProfileCommentList; count is the number
		// of comments expected.
		return loaded((ListFragment) board.getSupportFragmentManager().findFragmentByTag("FragmentProfileCommentList"), count);
	}

	/** The row view of the comment with this body. */
	private static View comment(ListFragment list, String body) {
		// Looks the comment up by body because the board's order is not checked; a fresh row view
		// is returned.
		int row = rows(list, R.id.textViewCommentBody).indexOf(body);
		return list.getListAdapter().getView(row, null, list.getListView());
	}

	@Test
	public void p5MessageBoardReadOpenWriterAndDeleteOwn() {
		saveCredentials(true);
		autoLoggedInHome();
		ProfileMessageActivity board = (ProfileMessageActivity) openContentsRow(profile(ProfileActivity.class, 2), "伝言版");
		ListFragment list = board(board, 2);
		// 次郎's comment has no delete button for the logged-in 花子; the writer name opens his
		// profile.
		assertEquals(View.GONE, comment(list, "はじめまして").findViewById(R.id.imageButtonDelete).getVisibility());
		assertEquals("次郎", text(comment(list, "はじめまして"), R.id.textViewWriterName));

		comment(list, "はじめまして").findViewById(R.id.textViewWriterName).performClick();
		Intent writer = shadowOf(board).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), writer.getComponent().getClassName());
		assertEquals(3, writer.getIntExtra("person_id", 0));

		View own = comment(list, "こんにちは").findViewById(R.id.imageButtonDelete);
		// 花子's own comment shows delete, which asks for confirmation first.
		assertEquals(View.VISIBLE, own.getVisibility());
		own.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "削除しました".equals(ShadowToast.getTextOfLatestToast()));
		// After the reload only 次郎's comment remains.
		assertEquals(Arrays.asList("はじめまして"), rows(board(board, 1), R.id.textViewCommentBody));
	}

	@Test
	public void p6ReplyOnMessageBoardThenBoardReloads() {
		saveCredentials(true);
		autoLoggedInHome();
		ProfileMessageActivity board = (ProfileMessageActivity) openContentsRow(profile(ProfileActivity.class, 2), "伝言版");
		ListFragment list = board(board, 2);
		comment(list, "はじめまして").findViewById(R.id.imageButtonReply).performClick();
		// The reply button starts the form for a result; Robolectric records it without starting
		// it, so the form is started by hand with the same intent.
		Intent reply = shadowOf(board).getNextStartedActivityForResult().intent;
		ProfileCommentFormActivity form = start(ProfileCommentFormActivity.class, reply);
		// The form quotes the comment being answered.
		assertEquals("はじめまして", text(form, R.id.textViewCommentBody));
		((EditText) form.findViewById(R.id.editTextComment)).setText("よろしく");
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(form::isFinishing);
		// The form ends with result code 100 after a successful post.
		assertEquals(100, shadowOf(form).getResultCode());

		// Feeding code 100 back makes the board reload with the new comment, three in all.
		shadowOf(board).receiveResult(reply, 100, null);
		View mine = comment(board(board, 3), "よろしく");
		// A reply names the writer it answers; the writer is the logged-in member.
		assertEquals(">>次郎への返信", text(mine, R.id.textViewCommentMention));
		assertEquals("花子", text(mine, R.id.textViewWriterName));
	}

	/** Writing is for members: the board's write menu and reply buttons only show when logged in. */
	@Test
	public void writeMenuAndReplyOnlyWhenLoggedIn() {
		ProfileMessageActivity guest = (ProfileMessageActivity) openContentsRow(profile(ProfileActivity.class, 2), "伝言版");
		// As a guest, reply is hidden and onCreateOptionsMenu adds no write item.
		assertEquals(View.GONE, comment(board(guest, 2), "はじめまして").findViewById(R.id.imageButtonReply).getVisibility());
		Menu menu = new RoboMenu(guest);
		guest.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.action_menu_comment));

		saveCredentials(true);
		autoLoggedInHome();
		ProfileMessageActivity member = (ProfileMessageActivity) openContentsRow(profile(ProfileActivity.class, 2), "伝言版");
		board(member, 2);
		shadowOf(member).clickMenuItem(R.id.action_menu_comment);
		Intent write = shadowOf(member).getNextStartedActivityForResult().intent;
		ProfileCommentFormActivity form = start(ProfileCommentFormActivity.class, write);
		// A new post, unlike a reply, hides the quoted comment.
		assertEquals(View.GONE, form.findViewById(R.id.row_comment_list_container).getVisibility());
		((EditText) form.findViewById(R.id.editTextComment)).setText("新しい書き込み");
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(form::isFinishing);
		shadowOf(member).receiveResult(write, 100, null);
		// A post that answers no one has an empty mention.
		assertEquals("", text(comment(board(member, 3), "新しい書き込み"), R.id.textViewCommentMention));
	}

	@Test
	public void p7MemberPublicFavouritesInTabs() {
		ProfileFavoriteActivity favs = (ProfileFavoriteActivity) openContentsRow(profile(ProfileActivity.class, 2), "お気に入り");
		ViewPager pager = (ViewPager) favs.findViewById(R.id.pager);
		// Member 2's favourites: novel 10, manga 20 and member 1, whose introduction is the people
		// row text.
		ListFragment novels = loaded((ListFragment) page(favs, pager, 0), 1);
		assertEquals(Arrays.asList("春の小説"), rows(novels, R.id.textViewTitle));
		ListFragment manga = loaded((ListFragment) page(favs, pager, 1), 1);
		assertEquals(Arrays.asList("夏のマンガ"), rows(manga, R.id.textViewTitle));
		ListFragment people = loaded((ListFragment) page(favs, pager, 2), 1);
		assertEquals(Arrays.asList("花子です"), rows(people, R.id.textViewIntroduction));
		people.getListView().performItemClick(null, 0, 0);
		// The row hands its Person on: the profile shows it without fetching it.
		ProfileActivity hanako = (ProfileActivity) follow(favs);
		assertEquals("花子", text(hanako, R.id.textViewAuthor));
	}

	/** public_favorites: others' favourites are listed only when public; one's own always, from the own list. */
	@Test
	public void favouritesRowOnlyWhenPublicOrOwn() {
		ListFragment jiro = contents(profile(ProfileActivity.class, 3));
		// Member 3 has no public_favorites, so only two rows.
		assertEquals(Arrays.asList("投稿作品", "伝言版"), rows(jiro, R.id.textViewLeft));

		saveCredentials(true);
		autoLoggedInHome();
		// The own profile lists お気に入り although member 1 has no public_favorites.
		ProfileFavoriteActivity mine = (ProfileFavoriteActivity) openContentsRow(profile(MyProfileActivity.class, 1), "お気に入り");
		ViewPager pager = (ViewPager) mine.findViewById(R.id.pager);
		// Member 1 favours only novel 10 and member 2.
		ListFragment novels = loaded((ListFragment) page(mine, pager, 0), 1);
		assertEquals(Arrays.asList("春の小説"), rows(novels, R.id.textViewTitle));
		ListFragment people = loaded((ListFragment) page(mine, pager, 2), 1);
		assertEquals(Arrays.asList("太郎の紹介"), rows(people, R.id.textViewIntroduction));
	}

	@Test
	public void p9FavouriteAMemberAndUndo() {
		saveCredentials(true);
		autoLoggedInHome();
		ProfileActivity jiro = profile(ProfileActivity.class, 3);
		// Alpha 50 means not a favourite, 255 a favourite.
		assertEquals(50, favoriteIcon(jiro).getBackground().getAlpha());
		favoriteIcon(jiro).performClick();
		waitFor(() -> favoriteIcon(jiro).getBackground().getAlpha() == 255);

		// A new profile activity shows the service's state, so the first change was saved.
		ProfileActivity again = profile(ProfileActivity.class, 3);
		waitFor(() -> favoriteIcon(again).getBackground().getAlpha() == 255);
		favoriteIcon(again).performClick();
		waitFor(() -> favoriteIcon(again).getBackground().getAlpha() == 50);
		// My favourite members, as my profile's menu opens them: 次郎 is gone again.
		ProfileFavoriteActivity mine = start(ProfileFavoriteActivity.class, new Intent().putExtra("person_id", 1));
		ListFragment people = loaded((ListFragment) page(mine, (ViewPager) mine.findViewById(R.id.pager), 2), 1);
		assertEquals(Arrays.asList("太郎の紹介"), rows(people, R.id.textViewIntroduction));
	}

	/** The harmless mistake: a guest taps the favourite icon, and is told it is for members. */
	@Test
	public void guestFavouriteTapIsRefused() {
		ProfileActivity taro = profile(ProfileActivity.class, 2);
		favoriteIcon(taro).performClick();
		// The refusal is a toast, and the session stays logged out.
		assertEquals("会員のみが利用できます", ShadowToast.getTextOfLatestToast());
		assertTrue(!TorneliaApplication.isLogin());
	}
}

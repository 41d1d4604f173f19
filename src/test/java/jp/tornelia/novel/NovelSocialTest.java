/*
 * Robolectric tests that drive the novel screens as a user would and check what they show
 * afterwards: bookmarks, likes and favourites, comments and replies, tags, and attached
 * illustrations. Each test saves credentials and starts the home screen first when it needs a
 * member, then opens activities, clicks views or menu items, and waits on toasts, icon alpha or
 * adapter counts. The activities a screen starts are read back with next or follow. The static
 * helpers at the end do three jobs: hand a finished form's result back to the cover, find the tag
 * web dialog, and fire a pull to refresh.
 */
package jp.tornelia.novel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentNovelTag;
import jp.tornelia.common.FragmentWebDialog;
import jp.tornelia.module.illust.IllustCoverActivity;
import jp.tornelia.module.novel.FragmentNovelChildIllustGrid;
import jp.tornelia.module.novel.FragmentNovelComment;
import jp.tornelia.module.novel.FragmentNovelDetail;
import jp.tornelia.module.novel.FragmentNovelListDiscoveryLike;
import jp.tornelia.module.novel.NovelChildIllustAddActivity;
import jp.tornelia.module.novel.NovelChildIllustGirdActivity;
import jp.tornelia.module.novel.NovelCommentFormActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;
import jp.tornelia.module.novel.NovelSectionActivity;
import jp.tornelia.module.person.BookmarkActivity;
import jp.tornelia.module.person.FragmentManageBookmark;
import jp.tornelia.module.person.FragmentManageBookmarkLocal;
import jp.tornelia.module.person.ProfileActivity;

/** N11–N18: bookmarks, likes, favourites, comments, tags and related illustrations. */
public class NovelSocialTest extends NovelTestBase {

	/** N11: a member's bookmark goes to the service and its bookmark list; the trailing page takes none. */
	@Test
	public void n11BookmarkToTheServiceWhenLoggedIn() {
		// Credentials are saved before the home screen starts, so that start logs in and the later
		// bookmark takes the member path to the service.
		saveCredentials(true);
		autoLoggedInHome();
		NovelSectionActivity reader = reader(10);
		// A tap at 90% of the screen width moves the reader on one page, so the bookmark below is
		// taken on page 2 of 3.
		tapAt(reader, 0.9f);
		reader.findViewById(R.id.actionViewBookmark).performClick();
		waitFor(() -> "しおりを挟みました".equals(ShadowToast.getTextOfLatestToast()));
		// Icon alpha is the on/off signal in all these tests: 255 means lit and 50 means unlit, as
		// the favourite check in the like test shows.
		assertEquals(255, reader.findViewById(R.id.actionViewBookmark).getBackground().getAlpha());

		((SeekBar) reader.findViewById(R.id.seekbar)).setProgress(3);
		// The toast from the first bookmark is cleared so that the count below sees only what the
		// second click shows.
		ShadowToast.reset();
		reader.findViewById(R.id.actionViewBookmark).performClick();
		// Any late answer from the service is let in before checking that no toast came.
		settle();
		assertEquals(0, ShadowToast.shownToastCount());

		BookmarkActivity bookmarks = start(BookmarkActivity.class, null);
		FragmentManageBookmark list = frag(bookmarks, FragmentManageBookmark.class);
		// Only the page-2 bookmark is listed; the click on the last page added no second entry.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("2/3ページ 「二」から", text(row(list.getListView(), 0), R.id.textViewBookmarkInfo));
	}

	/** N11: without login the bookmark goes to the local table, one per novel, and shows in the local list. */
	@Test
	public void n11BookmarkToTheLocalTableWhenLoggedOut() {
		NovelSectionActivity reader = reader(10);
		// Logged out, the toast is checked at once with no wait, because the local table is
		// written without a round trip.
		reader.findViewById(R.id.actionViewBookmark).performClick();
		assertEquals("しおりを挟みました", ShadowToast.getTextOfLatestToast());
		// The second bookmark, taken on page 2, replaces the first, so the local list below has
		// one row that points to page 2.
		tapAt(reader, 0.9f);
		reader.findViewById(R.id.actionViewBookmark).performClick();

		BookmarkActivity bookmarks = start(BookmarkActivity.class, null);
		FragmentManageBookmarkLocal list = frag(bookmarks, FragmentManageBookmarkLocal.class);
		ListView lv = list.getListView();
		// The adapter can still be null until the local list has loaded, so it is checked for null
		// before its count.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals("2/3ページ 「二」から", text(row(lv, 0), R.id.textViewBookmarkInfo));
	}

	/**
	 * N12, N13: guests are turned away; a member likes once (the icon then stays lit and a second like is refused) and
	 * favourites and unfavourites. The service keeps both: the like ranking, pulled to refresh, and the details show them.
	 */
	@Test
	public void n12n13LikeAndFavourite() throws Exception {
		// No credentials are saved yet, so this cover belongs to a guest and both icons answer
		// with the members-only toast.
		NovelCoverActivity guest = cover(11, null);
		guest.findViewById(R.id.imageviewLike).performClick();
		assertEquals("会員のみが利用できます", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		guest.findViewById(R.id.imageviewFavorite).performClick();
		assertEquals("会員のみが利用できます", ShadowToast.getTextOfLatestToast());

		saveCredentials(true);
		Activity home = autoLoggedInHome();
		// Switching to the like ranking tab now means the same fragment can be pulled to refresh
		// later, after the like.
		tab(home, "like");
		FragmentNovelListDiscoveryLike ranking = frag((NovelDiscoveryActivity) home, FragmentNovelListDiscoveryLike.class);
		waitFor(() -> ranking.getAdapter().getCount() > 0);
		assertEquals("第1位　春の小説", text(row(ranking.getListView(), 0), R.id.textViewTitle));

		NovelCoverActivity cover = cover(11, null);
		View like = cover.findViewById(R.id.imageviewLike), fav = cover.findViewById(R.id.imageviewFavorite);
		settle();
		like.performClick();
		// The icon lights only once the service has answered, so the test waits rather than
		// asserting straight away.
		waitFor(() -> like.getBackground().getAlpha() == 255);
		like.performClick();
		// The refusal is asserted without waiting, so a second like is turned down locally.
		assertEquals("イイネを取り消すことは出来ません", ShadowToast.getTextOfLatestToast());
		// The favourite is still unlit at 50 before its own click.
		assertEquals(50, fav.getBackground().getAlpha());
		fav.performClick();
		waitFor(() -> fav.getBackground().getAlpha() == 255);

		// After the like, the refreshed ranking puts 夏の小説 first with 1pt, ahead of 春の小説.
		pull(ranking);
		waitFor(() -> "第1位　夏の小説".equals(text(row(ranking.getListView(), 0), R.id.textViewTitle)));
		assertEquals("(1pt) 太郎 著", text(row(ranking.getListView(), 0), R.id.textViewAuthor));
		assertEquals("第2位　春の小説", text(row(ranking.getListView(), 1), R.id.textViewTitle));

		// reopened, the cover shows both kept; the reader's icon takes the favourite back
		NovelCoverActivity again = cover(11, "detail");
		View fav2 = again.findViewById(R.id.imageviewFavorite);
		waitFor(() -> fav2.getBackground().getAlpha() == 255 && again.findViewById(R.id.imageviewLike).getBackground().getAlpha() == 255);
		ListView detail = frag(again, FragmentNovelDetail.class).getListView();
		// Detail rows 5 and 6 hold the two counts, each 1 after this member's like and favourite.
		assertEquals("1 1", text(row(detail, 5), R.id.textViewRight) + " " + text(row(detail, 6), R.id.textViewRight));
		NovelSectionActivity reader = reader(11);
		View readerFav = reader.findViewById(R.id.actionViewFavorite);
		waitFor(() -> readerFav.getBackground().getAlpha() == 255);
		readerFav.performClick();
		// The reader's favourite icon toggles off, dropping to alpha 50 once the service answers.
		waitFor(() -> readerFav.getBackground().getAlpha() == 50);
		// A freshly opened cover must read the removal back from the service; settle lets that
		// answer arrive.
		View fav3 = cover(11, null).findViewById(R.id.imageviewFavorite);
		settle();
		assertEquals(50, fav3.getBackground().getAlpha());
	}

	/** N14: the comment tab, newest first; a guest cannot reply; the writer opens the profile; one's own comment is deleted after the confirmation. */
	@Test
	public void n14ReadAndDeleteComments() {
		// Guest on the comment tab of novel 10, whose two comments are listed newest first.
		NovelCoverActivity guest = cover(10, "comment");
		FragmentNovelComment comments = frag(guest, FragmentNovelComment.class);
		waitFor(() -> comments.getAdapter().getCount() == 2);
		View mine = row(comments.getListView(), 0);
		assertEquals("花子 私のコメント", text(mine, R.id.textViewWriterName) + " " + text(mine, R.id.textViewCommentBody));
		// The delete button stays hidden for a guest, even on the row that belongs to the member.
		assertEquals(View.GONE, mine.findViewById(R.id.imageButtonDelete).getVisibility());
		mine.findViewById(R.id.imageButtonReply).performClick();
		assertEquals("非会員の方はコメント投稿出来ません", ShadowToast.getTextOfLatestToast());
		mine.findViewById(R.id.textViewWriterName).performClick();
		// Tapping the writer's name starts ProfileActivity for that writer's person_id, here 1.
		Intent profile = next(guest);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(1, profile.getIntExtra("person_id", 0));

		saveCredentials(true);
		autoLoggedInHome();
		NovelCoverActivity cover = cover(10, "comment");
		FragmentNovelComment list = frag(cover, FragmentNovelComment.class);
		waitFor(() -> list.getAdapter().getCount() == 2);
		settle();	// the list loads twice: no earlier answer may come after the delete's reload
		// Row 0 is the member's own comment and row 1 someone else's; only the own row gets a
		// delete button.
		View own = row(list.getListView(), 0), other = row(list.getListView(), 1);
		assertEquals(View.GONE, other.findViewById(R.id.imageButtonDelete).getVisibility());
		own.findViewById(R.id.imageButtonDelete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("コメントを削除してもよろしいですか？", shadowOf(confirm).getMessage().toString());
		// The negative button cancels, so the next click must raise a new confirmation before
		// anything is deleted.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		own.findViewById(R.id.imageButtonDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the toast and the reload to one row are awaited, since the delete and the list
		// refresh come back separately.
		waitFor(() -> "削除しました".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
		assertEquals("良い話", text(row(list.getListView(), 0), R.id.textViewCommentBody));
	}

	/** N14: a row of a writer without picture (one who has left), recycled from a row with one, shows and opens no picture. */
	@Test
	public void n14RecycledRowOfAWriterWithoutPicture() {
		NovelCoverActivity cover = cover(12, "comment");
		FragmentNovelComment comments = frag(cover, FragmentNovelComment.class);
		waitFor(() -> comments.getAdapter().getCount() == 2);
		ListView lv = comments.getListView();
		// Row 1, whose writer has a picture, is built fresh and then passed as the recycled view
		// for row 0, whose writer has none. The picture URL left from row 1 must be cleared.
		View recycled = comments.getAdapter().getView(0, comments.getAdapter().getView(1, null, lv), lv);
		NetworkImageView thumb = (NetworkImageView) recycled.findViewById(R.id.imageViewWriterThumb);
		assertNull(thumb.getImageURL());
		thumb.performClick();
		// A click on the cleared thumbnail starts no activity.
		assertNull(next(cover));
	}

	/** N15: a comment from the cover menu and a reply from a row; the cover reopens on its comments, which show both. */
	@Test
	public void n15PostCommentAndReply() {
		saveCredentials(true);
		autoLoggedInHome();
		NovelCoverActivity cover = cover(10, null);
		shadowOf(cover).clickMenuItem(R.id.action_menu_comment);
		// The comment menu item starts the comment form; its intent is kept so that returnTo can
		// match the result to it.
		Intent formIntent = next(cover);
		NovelCommentFormActivity form = start(NovelCommentFormActivity.class, formIntent);
		FragmentNovelComment below = frag(form, FragmentNovelComment.class);
		waitFor(() -> below.getAdapter().getCount() == 2);
		// In the form the listed comments offer no reply button.
		assertEquals(View.GONE, row(below.getListView(), 0).findViewById(R.id.imageButtonReply).getVisibility());
		// Submitting with an empty text fails with a toast, and the button is enabled again so the
		// user can retry.
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> "コメントの投稿に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.findViewById(R.id.buttonSubmit).isEnabled());
		((EditText) form.findViewById(R.id.editTextComment)).setText("新しい感想");
		form.findViewById(R.id.buttonSubmit).performClick();
		waitFor(form::isFinishing);
		// The form's result makes the cover restart; returnTo gives back the restarted cover.
		NovelCoverActivity reopened = returnTo(cover, formIntent, form);
		assertEquals("comment", reopened.mTabHost.getCurrentTabTag());
		FragmentNovelComment list = frag(reopened, FragmentNovelComment.class);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The new comment comes first, in line with the newest-first order.
		assertEquals("新しい感想", text(row(list.getListView(), 0), R.id.textViewCommentBody));

		// Row 2 is the oldest of the three; its reply button starts a form aimed at 次郎's comment.
		row(list.getListView(), 2).findViewById(R.id.imageButtonReply).performClick();
		Intent replyIntent = next(reopened);
		NovelCommentFormActivity reply = start(NovelCommentFormActivity.class, replyIntent);
		// The reply form shows the comment being answered in its header container.
		assertEquals("次郎", text(reply.findViewById(R.id.row_comment_list_container), R.id.textViewWriterName));
		((EditText) reply.findViewById(R.id.editTextComment)).setText("ありがとう");
		reply.findViewById(R.id.buttonSubmit).performClick();
		waitFor(reply::isFinishing);
		FragmentNovelComment last = frag(returnTo(reopened, replyIntent, reply), FragmentNovelComment.class);
		waitFor(() -> last.getAdapter().getCount() == 4);
		View answer = row(last.getListView(), 0);
		// The reply is shown with a mention line naming the writer it answers.
		assertEquals(">>次郎への返信 ありがとう", text(answer, R.id.textViewCommentMention) + " " + text(answer, R.id.textViewCommentBody));
	}

	/** N15: a comment whose answer lacks is_deletable goes into the reply form's intent as a parcel. */
	@Test
	public void n15CommentWithoutDeletableFlagParcelled() {
		// The JSON has no is_deletable key, so Gson leaves that boolean at its default, false.
		ApiDataStructure.NovelComment comment = new Gson().fromJson("{\"id\":5,\"body\":\"面白い\"}", ApiDataStructure.NovelComment.class);
		Parcel parcel = Parcel.obtain();
		comment.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed; otherwise reading would start past the written data.
		parcel.setDataPosition(0);
		ApiDataStructure.NovelComment read = ApiDataStructure.NovelComment.CREATOR.createFromParcel(parcel);
		assertEquals("面白い", read.body);
		assertFalse(read.is_deletable);
	}

	/** N16: the tags tab; a gear opens the site's tag page, whose result URL closes it and reloads the tab; locked tags stay shut. */
	@Test
	public void n16TagsTabAndTagPages() {
		NovelCoverActivity cover = cover(10, "tag");
		ListView tags = frag(cover, FragmentNovelTag.class).getListView();
		// Three rows: two tags and, last, the add row whose count column reads 追加する.
		assertEquals(3, tags.getAdapter().getCount());
		assertEquals("恋愛 1", text(row(tags, 0), R.id.textViewName) + " " + text(row(tags, 0), R.id.textViewCount));
		assertEquals("追加する", text(row(tags, 2), R.id.textViewCount));

		FragmentNovelTag tab = frag(cover, FragmentNovelTag.class);
		// Row 0 is a locked tag; its gear click must open no dialog. waitFor with a true condition
		// only lets pending work run first.
		row(tags, 0).findViewById(R.id.imageviewAction).performClick();
		waitFor(() -> true);
		assertNull(tab.getChildFragmentManager().findFragmentByTag("dialog"));
		// The add row loads the tag page with id "new", and row 1 below loads its tag id, 102.
		assertEquals(Constants.URL_BASE + "novel/10/tag/update/id/new", shadowOf(tagPage(cover, tags, 2)).getLastLoadedUrl());
		tagDialog(cover).dismiss();
		waitFor(() -> true);
		// Dismissing the dialog restarts the cover on its tag tab.
		assertEquals("tag", next(cover).getStringExtra("tab"));

		WebView page = tagPage(cover, tags, 1);
		assertEquals(Constants.URL_BASE + "novel/10/tag/update/id/102", shadowOf(page).getLastLoadedUrl());
		// The page moving to the novel URL with frm=update-tag is the success signal. It closes
		// the dialog, shows a toast and reloads the cover on novel 10's tag tab.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Constants.URL_BASE + "novel/10?frm=update-tag");
		waitFor(() -> true);
		assertEquals("タグを更新しました", ShadowToast.getTextOfLatestToast());
		Intent reload = next(cover);
		assertEquals("tag", reload.getStringExtra("tab"));
		assertEquals(10, reload.getIntExtra("novelId", 0));

		// Tapping a tag's name starts the tag search with that tag, 青春.
		row(tags, 1).findViewById(R.id.textViewName).performClick();
		Intent search = next(cover);
		assertEquals(NovelDiscoveryTagSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("青春", search.getStringExtra("tag"));
		// The view of tag row 1 is handed back in as the recycled view for the add row at position
		// 2. Its name must lose the search click it had.
		View recycled = row(tags, 1);	// a tag row's view bound again as the add row: its text opens no tag search
		tags.getAdapter().getView(2, recycled, tags).findViewById(R.id.textViewName).performClick();
		assertNull(next(cover));
	}

	/** N17, N18: the attached illustrations; a member picks an image and posts it with a title; the grid then shows it. */
	@Test
	public void n17n18RelatedIllustrationsAndPosting() throws Exception {
		saveCredentials(true);
		autoLoggedInHome();
		// The grid activity reads the novel id from the "NovelId" extra.
		NovelChildIllustGirdActivity grid = start(NovelChildIllustGirdActivity.class, new Intent().putExtra("NovelId", 10));
		FragmentNovelChildIllustGrid f = frag(grid, FragmentNovelChildIllustGrid.class);
		waitFor(() -> f.getAdapter().getCount() == 1);
		GridView gv = f.getGridView();
		// The thumbnail URL is built from Constants.URL_BASE plus the image path.
		assertEquals(Constants.URL_BASE + "images/i15.png", ((NetworkImageView) row(gv, 0).findViewById(R.id.imageViewThumb)).getImageURL());
		tap(gv, 0);
		Intent illust = next(grid);
		assertEquals(IllustCoverActivity.class.getName(), illust.getComponent().getClassName());

		// The add menu item asks for any image through ACTION_GET_CONTENT.
		shadowOf(grid).clickMenuItem(R.id.action_menu_child_illust_add);
		Intent pick = next(grid);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File png = new File(grid.getCacheDir(), "picked.png");
		// A real 8x8 PNG is written to the cache so the picked URI points to a decodable file.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Feeding the picker's result to the grid makes it start the add form with that image.
		shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent addIntent = next(grid);
		NovelChildIllustAddActivity add = start(NovelChildIllustAddActivity.class, addIntent);
		add.findViewById(R.id.buttonTwitter).performClick();
		// The Twitter button is refused for an account with no Twitter link.
		waitFor(() -> "Twitter連携者のみ利用可能です".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) add.findViewById(R.id.editTextTitle)).setText("夜桜");
		shadowOf(add).clickMenuItem(R.id.action_menu_save);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("この内容で保存しますか？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(add::isFinishing);
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
		// Result code 100 is what the grid below is handed back to trigger its reload.
		assertEquals(100, shadowOf(add).getResultCode());

		shadowOf(grid).receiveResult(addIntent, 100, null);
		// The grid restarts on that result, and follow gives the new instance, which lists two
		// illustrations.
		NovelChildIllustGirdActivity reloaded = (NovelChildIllustGirdActivity) follow(grid);
		FragmentNovelChildIllustGrid g = frag(reloaded, FragmentNovelChildIllustGrid.class);
		waitFor(() -> g.getAdapter().getCount() == 2);
		ListView detail = frag(cover(10, "detail"), FragmentNovelDetail.class).getListView();
		// Detail row 2 holds the illustration count, now 2.
		waitFor(() -> "2".equals(text(row(detail, 2), R.id.textViewRight)));
	}

	/** N18: a picked file that is no image, or is gone when saved, is refused as a failed send is and the form stays open; a GIF is sent as the JPEG it is re-encoded to. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// decodes as a device does: no picture from a file that is none
	public void n18PickedFileThatIsNoImage() throws Exception {
		saveCredentials(true);
		autoLoggedInHome();
		// sentParts collects what was sent, so the GIF's Content-Type can be read after the loop.
		List<String> sent = sentParts();
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// A real 4x3 GIF is made with ImageIO; the two PNG names get the text "no image" as their
		// bytes.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "gif", gif);
		for (String name : new String[] { "memo.png", "gone.png", "a.gif" }) {
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			Files.write(file.toPath(), name.endsWith(".gif") ? gif.toByteArray() : "no image".getBytes());
			NovelChildIllustAddActivity add = start(NovelChildIllustAddActivity.class,
					new Intent().putExtra("novel_id", 10).putExtra("extra_uri", Uri.fromFile(file)));
			((EditText) add.findViewById(R.id.editTextTitle)).setText("夜桜");
			// gone.png exists while the form opens but is deleted before saving, so the failure
			// comes at save time.
			if (name.startsWith("gone")) file.delete();
			// Clearing toasts keeps the previous round's toast from satisfying this round's check.
			ShadowToast.reset();
			shadowOf(add).clickMenuItem(R.id.action_menu_save);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			if (name.endsWith(".gif")) {
				waitFor(add::isFinishing);
				// The GIF finishes the form, and its part is labelled image/jpeg because it is
				// re-encoded.
				assertTrue(sent.get(0).contains("Content-Type: image/jpeg"));
			} else {
				// The two bad files fail with the same toast as a failed send, and the form stays
				// open.
				waitFor(() -> "送信に失敗しました\n時間を置いて再度お試しください".equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(add.isFinishing());
			}
		}
	}

	/** The cover as it reopens after the form it started ends with its result. */
	static NovelCoverActivity returnTo(NovelCoverActivity cover, Intent formIntent, Activity form) {
		// The form's own result code and intent are passed back, as the system would on finish.
		shadowOf(cover).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		NovelCoverActivity reopened = (NovelCoverActivity) follow(cover);
		// The tabs adapter is set only once the restarted cover is built, and tab lookups need it.
		waitFor(() -> reopened.mTabsAdapter != null);
		return reopened;
	}

	/** Taps the action icon of a tag row and answers the web page its dialog loads. */
	static WebView tagPage(NovelCoverActivity cover, ListView tags, int rowIndex) {
		row(tags, rowIndex).findViewById(R.id.imageviewAction).performClick();
		// The dialog's WebView is returned so that callers can read its loaded URL and drive its
		// WebViewClient.
		return (WebView) tagDialog(cover).getView().findViewById(R.id.webView);
	}

	/** The web dialog the tags tab shows. */
	static FragmentWebDialog tagDialog(NovelCoverActivity cover) {
		FragmentNovelTag tab = frag(cover, FragmentNovelTag.class);
		// A one-element array lets the lambda keep the fragment it found, since a lambda cannot
		// assign a local.
		Object[] dialog = new Object[1];
		waitFor(() -> (dialog[0] = tab.getChildFragmentManager().findFragmentByTag("dialog")) != null);
		return (FragmentWebDialog) dialog[0];
	}

	/** A pull to refresh, as the list's swipe layout reports it. */
	static void pull(jp.tornelia.common.FragmentListBase2 list) throws Exception {
		// The refresh listener is read from SwipeRefreshLayout's private mListener field.
		// onRefresh is then called on it directly, as a finished swipe would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getSwipeRefreshLayout())).onRefresh();
	}
}

/*
 * Tests for the push settings screen, the about list, licence, help, the terms and privacy links,
 * the reader's first-use guide, and the site pages the app opens in its WebView, including web
 * logins whose session the app takes over. Helpers open screens as the drawer does and read the
 * WebView's last loaded URL from its shadow. reach() hands a URL to the app's WebViewClient, so
 * the client's routing decides toasts, finishing and the next activity. Sessions pass between the
 * android.webkit CookieManager used by the WebView and the java.net cookie store read by
 * appCookie.
 */
package jp.tornelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.tornelia.actionbar_provider.TorneliaCookieHelper;
import jp.tornelia.module.def.AboutActivity;
import jp.tornelia.module.def.FragmentAbout;
import jp.tornelia.module.def.LicenseActivity;
import jp.tornelia.module.def.PrefActivity;
import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.def.RegisterActivity;
import jp.tornelia.module.def.TopWebViewActivity;
import jp.tornelia.module.def.WebViewActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.module.novel.NovelSectionActivity;

/** S1–S6 (push settings, about, licences, help, terms, the reader's guide) and B5–B9 (the site's own pages in the WebView). */
public class SettingsWebTest extends AppTestBase {
	/**
	 * The background colour the drawer gives the current screen's item.
	 */
	private static final int HIGHLIGHT = Color.rgb(200, 200, 200);

	private static boolean highlighted(Activity a, int id) {
		// The instanceof test comes first, so an item whose background is not a ColorDrawable
		// yields false instead of throwing.
		return a.findViewById(id).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) a.findViewById(id).getBackground()).getColor() == HIGHLIGHT;
	}

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The home the app sends to is discovery opened on its "rank" tab. Reading it consumes the
	 * next started intent.
	 */
	private static void assertHome(Activity a) {
		Intent home = next(a);
		assertEquals(NovelDiscoveryActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("rank", home.getStringExtra("tab"));
	}

	/** The drawer item's web page, as the drawer opens it. */
	private static TopWebViewActivity openFromDrawer(Activity from, int itemId) {
		from.findViewById(itemId).performClick();
		return (TopWebViewActivity) follow(from);
	}

	private static String loaded(WebViewActivity page) {
		return shadowOf(page.getWebView()).getLastLoadedUrl();
	}

	/** Lets the page's WebView reach the URL: the app's WebViewClient decides what happens. */
	private static boolean reach(WebViewActivity page, String path) {
		WebViewClient client = shadowOf(page.getWebView()).getWebViewClient();
		// True means the client handled the URL itself rather than letting the WebView load it;
		// all callers here expect true.
		return client.shouldOverrideUrlLoading(page.getWebView(), Constants.URL_BASE + path);
	}

	private static String appSession() {
		return appCookie(Constants.APIKEY_NAME);
	}

	private static String appCookie(String name) {
		// Fully qualified because android.webkit.CookieManager is the imported one.
		for (HttpCookie c : ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(Constants.URL_BASE))) {
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

	/** A logged-in account page from the drawer: the site's URL with the app's session handed to the WebView. */
	private static TopWebViewActivity accountPage(int itemId, String path) {
		saveCredentials(true);
		TopWebViewActivity page = openFromDrawer(autoLoggedInHome(), itemId);
		assertEquals(Constants.URL_BASE + path, loaded(page));
		// The WebView's cookie string for the site must hold the app's session pair, so the page
		// opens logged in.
		assertTrue(CookieManager.getInstance().getCookie(Constants.URL_BASE).contains(Constants.APIKEY_NAME + "=" + appSession()));
		return page;
	}

	@Test
	public void s1PushSettingsSavedAndShownAgain() {
		PrefActivity out = start(PrefActivity.class, null);
		// PrefActivity sends a logged-out user home.
		assertHome(out);	// logged out: sent to the discovery screen
		out.findViewById(R.id.checkBoxPushVibration).performClick();	// ignored without a member
		assertFalse(settings().contains("push_vibration"));

		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_spt_pref).performClick();
		PrefActivity pref = (PrefActivity) follow(home);
		assertTrue(highlighted(pref, R.id.fragment_sidemenu_son_spt_pref));
		pref.findViewById(R.id.checkBoxPushVibration).performClick();
		pref.findViewById(R.id.buttonPushSound).performClick();
		// The sound button starts the ringtone picker for a result.
		Intent picker = shadowOf(pref).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/5");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pref, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));	// a ringtone the device has
		// Answers the picker as if the user chose the registered ringtone.
		shadowOf(pref).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		assertEquals(sound.toString(), settings().getString("push_sound", ""));
		// The earlier vibration click turned vibration off, which defaults to on.
		assertFalse(settings().getBoolean("push_vibration", true));
		assertEquals("5", ((TextView) pref.findViewById(R.id.textViewSelectedPushSound)).getText().toString());	// the title Robolectric gives it

		// A new instance reads the saved values back.
		PrefActivity again = start(PrefActivity.class, null);
		assertFalse(((CheckBox) again.findViewById(R.id.checkBoxPushVibration)).isChecked());
		assertEquals("5", ((TextView) again.findViewById(R.id.textViewSelectedPushSound)).getText().toString());
	}

	/** Silent picked in the ringtone picker is shown as off when the screen opens again. */
	@Test
	public void s1SilentSoundShownAsOffAgain() {
		saveCredentials(true);
		autoLoggedInHome();
		// The device's default notification sound, shown before anything is picked, so the label
		// is not "off".
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), new ShadowMediaPlayer.MediaInfo(1000, 0));	// the device's default sound
		PrefActivity pref = start(PrefActivity.class, null);
		assertFalse("off".equals(((TextView) pref.findViewById(R.id.textViewSelectedPushSound)).getText().toString()));
		pref.findViewById(R.id.buttonPushSound).performClick();
		// A result with no picked URI means silent: it is saved as "" and shown as "off".
		shadowOf(pref).receiveResult(shadowOf(pref).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals("", settings().getString("push_sound", null));
		assertEquals("off", ((TextView) start(PrefActivity.class, null).findViewById(R.id.textViewSelectedPushSound)).getText().toString());
	}

	@Test
	public void s2AboutListLeadsToSitePagesBrowserAndLicence() {
		NovelDiscoveryActivity home = start(NovelDiscoveryActivity.class, null);
		home.findViewById(R.id.fragment_sidemenu_son_spt_about).performClick();
		AboutActivity about = (AboutActivity) follow(home);
		assertTrue(highlighted(about, R.id.fragment_sidemenu_son_spt_about));
		ListView list = null;
		for (Fragment f : about.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentAbout) {
				list = ((FragmentAbout) f).getListView();
			}
		}
		// Six entries: positions 0–3 open site pages in WebViewActivity through the url extra, 4
		// opens the site in a browser, 5 opens the licence.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("お問い合わせ", list.getAdapter().getItem(1));
		String[] pages = { "help/", "info/contact", "info/terms?act=nopush", "info/privacy?act=nopush" };
		for (int i = 0; i < pages.length; i++) {
			list.performItemClick(null, i, i);
			Intent page = next(about);
			assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(Constants.URL_BASE + pages[i], page.getStringExtra("url"));
		}
		// Following one intent shows the WebView loads its url extra.
		list.performItemClick(null, 1, 1);
		assertEquals(Constants.URL_BASE + "info/contact", loaded((WebViewActivity) follow(about)));
		list.performItemClick(null, 4, 4);
		Intent site = next(about);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse(Constants.URL_BASE), site.getData());
		list.performItemClick(null, 5, 5);
		assertEquals(LicenseActivity.class.getName(), next(about).getComponent().getClassName());
	}

	@Test
	public void s3LicenceShowsVersionOfManifest() {
		LicenseActivity licence = start(LicenseActivity.class, null);
		// The version text built from the manifest's version.
		assertEquals("バージョン1.0", ((TextView) licence.findViewById(R.id.textViewAppVersion)).getText().toString());
	}

	@Test
	public void s4HelpFromDrawerLoadsSiteHelpAndHighlightsItem() {
		TopWebViewActivity help = openFromDrawer(start(NovelDiscoveryActivity.class, null), R.id.fragment_sidemenu_son_spt_help);
		assertEquals(Constants.URL_BASE + "help/", loaded(help));
		assertEquals("ヘルプ", help.getSupportActionBar().getTitle());
		assertTrue(highlighted(help, R.id.fragment_sidemenu_son_spt_help));
		// Site requests carry the app's X-CLIENT-IDENTIFIER header.
		assertEquals("android-app", shadowOf(help.getWebView()).getLastAdditionalHttpHeaders().get("X-CLIENT-IDENTIFIER"));
	}

	@Test
	public void s5TermsAndPrivacyFromRegisterScreen() {
		RegisterActivity register = start(RegisterActivity.class, null);
		register.findViewById(R.id.textViewLinkPrivacyPolicy).performClick();
		// The register screen uses the same ?act=nopush URLs as the about list.
		assertEquals(Constants.URL_BASE + "info/privacy?act=nopush", next(register).getStringExtra("url"));
		register.findViewById(R.id.textViewLinkTerms).performClick();
		assertEquals(Constants.URL_BASE + "info/terms?act=nopush", loaded((TopWebViewActivity) follow(register)));
	}

	/** The reader as the novel's cover opens it, with its overlays faded out (their 900 ms wait and 300 ms fade run). */
	private static NovelSectionActivity readerAfterFade(Intent read) {
		NovelSectionActivity reader = start(NovelSectionActivity.class, read);
		Animation fade = ((ViewGroup) reader.findViewById(R.id.layoutMenuLayer)).getLayoutAnimation().getAnimation();
		// A transformation at 0 starts the animation's clock; 1200 = 900 ms wait + 300 ms fade
		// takes it to its end. Idling the main looper then runs what the end posts, such as the
		// guide dialog.
		fade.getTransformation(0, new Transformation());
		fade.getTransformation(1200, new Transformation());
		shadowOf(Looper.getMainLooper()).idle();
		return reader;
	}

	@Test
	public void s6ReadingGuideOnFirstReadUntilNotWanted() {
		NovelCoverActivity cover = start(NovelCoverActivity.class, new Intent().putExtra("novelId", 10));
		// The read button exists only after the cover has loaded.
		waitFor(() -> cover.findViewById(R.id.Button01) != null);
		cover.findViewById(R.id.Button01).performClick();
		Intent read = shadowOf(cover).getNextStartedActivity();

		NovelSectionActivity reader = readerAfterFade(read);
		Dialog guide = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("helpDialog")).getDialog();
		assertEquals("操作説明", ((TextView) guide.findViewById(R.id.textViewTitle)).getText().toString());
		((CheckBox) guide.findViewById(R.id.checkboxDisableHelp)).setChecked(true);
		guide.findViewById(R.id.buttonClose).performClick();
		assertTrue(settings().getBoolean("help_novel_section_disabled", false));

		// Once disabled, a second reader opens without the guide.
		assertNull(readerAfterFade(read).getSupportFragmentManager().findFragmentByTag("helpDialog"));
	}

	/** A session the site's page made (the member logged in with Twitter there). */
	private static String webLogin() throws Exception {
		// Posts the form-encoded credentials to the site's login and returns the session value
		// from the first Set-Cookie.
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_BASE + "api/account/@me/normal").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write("email=hanako%40example.com&password=secret".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		return HttpCookie.parse(c.getHeaderField("Set-Cookie")).get(0).getValue();
	}

	@Test
	public void b5TwitterLoginSuccessLogsInWithWebSession() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.buttonTwitterLogin).performClick();
		WebViewActivity page = (WebViewActivity) follow(login);
		assertEquals(Constants.URL_BASE + "account/login", loaded(page));
		String session = webLogin();
		// Puts the session into the WebView's cookie store, where the site page would have left
		// it.
		CookieManager.getInstance().setCookie(Constants.URL_BASE, Constants.APIKEY_NAME + "=" + session);
		// The success URL makes the app adopt the WebView's session: it logs in as member 1 with
		// the same session value.
		assertTrue(reach(page, "account/appTwtrLoginSuccess"));
		waitFor(() -> TorneliaApplication.isLogin());
		assertEquals("花子", TorneliaApplication.getMyPersonInfo().name);
		assertEquals(session, appSession());
		// The move home happens only after the login finishes, hence the wait.
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertHome(page);
	}

	/** Result URLs of the login pages: a failed web login, a denial, an error page, an outside link. */
	@Test
	public void b5ResultUrlsLeadWhereCodeSays() {
		RegisterActivity register = start(RegisterActivity.class, null);
		register.findViewById(R.id.buttonTwitterLogin).performClick();
		WebViewActivity page = (WebViewActivity) follow(register);
		assertEquals(Constants.URL_BASE + "account/signup", loaded(page));
		// The service does not know the session "ended", so the signup success fails with a toast,
		// stays logged out, and still goes home.
		CookieManager.getInstance().setCookie(Constants.URL_BASE, Constants.APIKEY_NAME + "=ended");
		assertTrue(reach(page, "account/appTwtrSignupSuccess"));
		waitFor(() -> "ログインに失敗しました。時間を置いて再度お試しください".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TorneliaApplication.isLogin());
		assertHome(page);

		// A denied Twitter auth goes home without a toast; a logout URL shows the error toast and
		// then goes home.
		assertTrue(reach(page, "account/twitter-auth?denied=abc"));
		assertHome(page);
		assertTrue(reach(page, "?logout=5"));
		assertEquals("エラーが発生しました。時間をおいてお試し下さい", ShadowToast.getTextOfLatestToast());
		assertHome(page);
		assertTrue(reach(page, "info/terms"));	// a page of the site: loaded in the WebView
		assertEquals(Constants.URL_BASE + "info/terms", loaded(page));
		WebViewClient client = shadowOf(page.getWebView()).getWebViewClient();
		// A URL outside the site is handed to a browser through ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(page.getWebView(), "https://outside.example.org/"));
		assertEquals(Intent.ACTION_VIEW, next(page).getAction());
	}

	/** The site finds the member logged in already: the page's cookies, synced when it finished, log the app in. */
	@Test
	public void b5AlreadyLoggedInOnSiteLogsInAppWithItsSession() throws Exception {
		WebViewActivity page = start(WebViewActivity.class, new Intent().putExtra("url", Constants.URL_BASE + "account/login"));
		CookieManager.getInstance().setCookie(Constants.URL_BASE, Constants.APIKEY_NAME + "=" + webLogin());
		// Calling onPageFinished syncs the WebView's cookies to the app; the dashboard URL with
		// frm=already_login_ then logs in with that session.
		shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), Constants.URL_BASE + "account/login");
		assertTrue(reach(page, "manage/dashboard?frm=already_login_"));
		waitFor(() -> TorneliaApplication.isLogin() && shadowOf(page).peekNextStartedActivity() != null);
		assertHome(page);
	}

	/** A site cookie whose value holds '=' (padded base64) reaches the app whole, through the page's client and the cookie helper. */
	@Test
	public void b5SiteCookieWithEqualsSignReachesAppWhole() {
		WebViewActivity page = start(WebViewActivity.class, new Intent().putExtra("url", Constants.URL_BASE + "account/login"));
		CookieManager.getInstance().setCookie(Constants.URL_BASE, "token=YWI=");
		shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), Constants.URL_BASE + "account/login");
		// The value is split only at the first '=', so "YWI=" keeps its padding.
		assertEquals("YWI=", appCookie("token"));
		CookieManager.getInstance().setCookie(Constants.URL_BASE, "token=Y2Q=");
		// An empty-valued cookie beside the token does not stop the token from updating on the
		// next sync.
		CookieManager.getInstance().setCookie(Constants.URL_BASE, "empty=");
		new TorneliaCookieHelper().syncWebCookieToApp(Constants.URL_BASE);
		assertEquals("Y2Q=", appCookie("token"));
	}

	@Test
	public void b6EditProfilePageThenBackWithToast() {
		TopWebViewActivity page = accountPage(R.id.fragment_sidemenu_son_acc_profile, "manage/profile");
		// The profile page shows no ad, while the Twitter link page does (b9).
		assertFalse(page.isAdEnabled());
		assertEquals("プロフ設定", page.getSupportActionBar().getTitle());
		// frm=edit_profile shows the updated toast and finishes the page.
		assertTrue(reach(page, "manage/profile?frm=edit_profile"));
		assertEquals("プロフを更新しました", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}

	@Test
	public void b7ChangeEmailPageThenDashboardLeadsHome() {
		TopWebViewActivity page = accountPage(R.id.fragment_sidemenu_son_acc_email, "manage/account/email");
		assertTrue(highlighted(page, R.id.fragment_sidemenu_son_acc_email));
		// A plain dashboard URL leads home.
		assertTrue(reach(page, "manage/dashboard"));
		assertHome(page);
	}

	@Test
	public void b8ChangePasswordPageThenToastAndHome() {
		TopWebViewActivity page = accountPage(R.id.fragment_sidemenu_son_acc_password, "manage/account/password");
		// frm=edit-password both finishes the page and starts home.
		assertTrue(reach(page, "manage/dashboard?frm=edit-password"));
		assertEquals("パスワードを変更しました", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
		assertHome(page);
	}

	@Test
	public void b9LinkTwitterPageRefusedAccountToastAndFinish() {
		TopWebViewActivity page = accountPage(R.id.fragment_sidemenu_son_acc_twitter, "manage/account/auth-twitter");
		assertTrue(page.isAdEnabled());
		// frm=invalid-add-twitter shows the already-in-use toast and finishes the page.
		assertTrue(reach(page, "manage/account/auth-twitter?frm=invalid-add-twitter"));
		assertEquals("このTwitterアカウントはすでにNovelPortalで利用されています", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}
}

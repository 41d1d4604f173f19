/*
 * Each test drives real screens under Robolectric: AppTestBase's helpers start activities, follow
 * the intents they start, and idle the main looper until the service's answers arrive. Expected
 * values come from the base data's single member, user 1, named 花子, whose password is secret.
 * Login state is read from TorneliaApplication's statics, and the drawer's state from which of its
 * login and logout entries is visible. The two cookie tests skip the screens: they write through
 * one FsCookieStore and read back through a new one built from shared preferences.
 */
package jp.tornelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.def.RegisterActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;
import jp.tornelia.util.FsCookieStore;

/** B1–B4: log in, stay signed in, create an account, log out, against the replacement service. */
public class AccountTest extends AppTestBase {

	/**
	 * Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The click only queues the login request, so callers must waitFor its answer before checking
	 * anything.
	 */
	private static LoginActivity fillLogin(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		login.findViewById(R.id.buttonLoginDo).performClick();
		return login;
	}

	@Test
	public void b1LoginFromDrawerSwitchesDrawerToLoggedInSet() {
		ActivityController<NovelDiscoveryActivity> home = Robolectric.buildActivity(NovelDiscoveryActivity.class).setup();
		home.get().findViewById(R.id.fragment_sidemenu_son_spt_login).performClick();
		// Pausing and stopping the launcher before the login screen is built lets
		// restart().resume() below run its return path.
		home.pause().stop();
		LoginActivity login = fillLogin((LoginActivity) follow(home.get()), "hanako@example.com", "secret");
		// Both must hold: the login flag comes from the service's answer, and the login screen
		// finishes itself only on success.
		waitFor(() -> TorneliaApplication.isLogin() && login.isFinishing());
		assertEquals("花子", TorneliaApplication.getMyPersonInfo().name);

		home.restart().resume();	// back on the launcher, which reloads itself for the new login state
		Activity reloaded = follow(home.get());
		assertTrue(shown(reloaded, R.id.fragment_sidemenu_son_spt_logout));
		assertFalse(shown(reloaded, R.id.fragment_sidemenu_son_spt_login));
	}

	@Test
	public void b1WrongPasswordShowsFailureToast() {
		// "wrong" differs from the member's password "secret", so the service refuses the login.
		LoginActivity login = fillLogin(start(LoginActivity.class, null), "hanako@example.com", "wrong");
		waitFor(() -> "ログインに失敗しました".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(TorneliaApplication.isLogin());
		assertFalse(login.isFinishing());
	}

	@Test
	public void b2AutoLoginWithSavedCredentialsOnScreenStart() {
		// true sets auto_login_flg, so a fresh launcher logs in by itself with the saved e-mail
		// and password.
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		assertEquals(1, TorneliaApplication.getMyPersonInfo().id);
		assertTrue(shown(home, R.id.fragment_sidemenu_son_spt_logout));
	}

	/** The session cookie is kept in the cookie store's preferences, so a restarted app logs in with it. */
	@Test
	public void b2SessionSurvivesRestartThroughCookieStore() {
		saveCredentials(true);
		autoLoggedInHome();
		saveCredentials(false);		// only the session cookie is left to log in with
		TorneliaApplication.deletePersonInfo();
		// Clearing the person info and rerunning Application.onCreate makes the next login depend
		// on the cookie store's saved state alone.
		RuntimeEnvironment.getApplication().onCreate();
		autoLoggedInHome();
		assertEquals("花子", TorneliaApplication.getMyPersonInfo().name);
	}

	@Test
	public void expiredCookieIsDroppedOnRestore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FsCookieStore store = new FsCookieStore(context);
		URI site = URI.create(Constants.URL_BASE);
		HttpCookie shortLived = new HttpCookie("short", "1");
		shortLived.setMaxAge(1);
		store.add(site, shortLived);
		store.add(site, new HttpCookie("session", "2"));
		// 1100 ms passes the one-second max-age: 1100 / 1000 in whole seconds is 1, which uses up
		// all of it, while the session cookie has no max-age.
		Thread.sleep(1100);
		// Only the new store, read from preferences, is queried, so the expectation concerns what
		// was persisted.
		assertEquals(Arrays.asList("session"), names(FsCookieStore.createInstanceFromSharedPreferences(context).get(site)));
	}

	/** A cookie removed by the page's URI it was added with stays removed after a restart; the host's other cookie stays. */
	@Test
	public void removedCookieStaysRemovedOnRestore() {
		Context context = RuntimeEnvironment.getApplication();
		FsCookieStore store = new FsCookieStore(context);
		URI page = URI.create(Constants.URL_BASE + "account/login");
		HttpCookie old = new HttpCookie("old", "1");
		store.add(page, old);
		store.add(page, new HttpCookie("session", "2"));
		store.remove(page, old);
		// The query uses the site root, not the page URI the cookies were added with.
		assertEquals(Arrays.asList("session"), names(FsCookieStore.createInstanceFromSharedPreferences(context).get(URI.create(Constants.URL_BASE))));
	}

	/**
	 * Order is kept, so comparing with Arrays.asList also checks that no other cookie came back.
	 */
	private static List<String> names(List<HttpCookie> cookies) {
		List<String> names = new ArrayList<String>();
		for (HttpCookie c : cookies) {
			names.add(c.getName());
		}
		return names;
	}

	@Test
	public void b3RegisterFromLoginScreenThenHome() {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.textViewLinkRegister).performClick();
		RegisterActivity register = (RegisterActivity) follow(login);
		((EditText) register.findViewById(R.id.editTextEmail)).setText("new@example.com");
		((EditText) register.findViewById(R.id.editTextPassword)).setText("pw");
		register.findViewById(R.id.buttonLoginDo).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below can still take it.
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("メールが配信されるので"));
		Intent home = shadowOf(register).getNextStartedActivity();
		assertEquals(NovelDiscoveryActivity.class.getName(), home.getComponent().getClassName());
		// The launcher is asked to open on its rank tab.
		assertEquals("rank", home.getStringExtra("tab"));

		register.findViewById(R.id.buttonLoginDo).performClick();	// the same e-mail again: refused
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("送信に失敗しました"));
	}

	@Test
	public void b4LogoutFromDrawerEndsSessionOnService() throws Exception {
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		String session = null;
		// The session value is taken before logout so it can be replayed afterwards.
		for (HttpCookie c : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(Constants.URL_BASE))) {
			if (c.getName().equals(Constants.APIKEY_NAME)) {
				session = c.getValue();
			}
		}
		home.findViewById(R.id.fragment_sidemenu_son_spt_logout).performClick();
		waitFor(() -> !TorneliaApplication.isLogin());
		Activity reloaded = follow(home);
		assertTrue(shown(reloaded, R.id.fragment_sidemenu_son_spt_login));
		assertFalse(shown(reloaded, R.id.fragment_sidemenu_son_spt_logout));

		// Sending the old session cookie by hand shows, through the 401, that logout ended the
		// session on the service, not only in the app.
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.URL_BASE + "api/people/@me").openConnection();
		c.setRequestProperty("Cookie", Constants.APIKEY_NAME + "=" + session);
		assertEquals(401, c.getResponseCode());
	}
}

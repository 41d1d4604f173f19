/*
 * Tests registering the device for GCM push, handling an incoming push, opening its notification,
 * and turning push off. State passes between steps through the "settings" SharedPreferences:
 * push_enabled, push_registration_id, push_app_version, push_upload_user_id_list, and the
 * vibration and sound choices. Each test seeds those keys, acts through PrefActivity, a login or
 * TorneliaGcm, then checks the keys. Registration and deletion run in the background, so tests
 * wait for a preference to change rather than asserting at once.
 */
package jp.tornelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.tornelia.module.def.PrefActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;

/** PU1–PU4: registering the device for push, receiving a push, opening it, stopping push. */
public class PushTest extends AppTestBase {

	/**
	 * The preference file the app itself writes push state to.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static boolean uploaded() {
		// Compares the whole string, so only a list of exactly member 1's id counts as uploaded.
		return settings().getString("push_upload_user_id_list", "").equals("[1]");
	}

	/** PrefActivity as the drawer opens it, after the auto-login of the saved member. */
	private static PrefActivity openPref() {
		// With saved credentials, autoLoggedInHome logs member 1 in. When push is on, that login
		// registers the device (pu4 waits for it).
		saveCredentials(true);
		Activity home = autoLoggedInHome();
		home.findViewById(R.id.fragment_sidemenu_son_spt_pref).performClick();
		return (PrefActivity) follow(home);
	}

	@Test
	public void pu1SwitchOnRegistersDeviceWithService() {
		// Push is forced off first, so the box starts unchecked and the vibration box disabled.
		settings().edit().putBoolean("push_enabled", false).commit();
		PrefActivity pref = openPref();
		CheckBox push = (CheckBox) pref.findViewById(R.id.checkBoxPush);
		assertFalse(push.isChecked());
		assertFalse(pref.findViewById(R.id.checkBoxPushVibration).isEnabled());

		push.performClick();
		// push_enabled turns true only once the background registration finishes.
		waitFor(() -> settings().getBoolean("push_enabled", false));
		assertTrue(uploaded());
		assertFalse(settings().getString("push_registration_id", "").isEmpty());
		// The app version is stored alongside the id; a stored version that differs marks the id
		// as stale (next test).
		assertEquals(1, settings().getInt("push_app_version", 0));
		assertTrue(pref.findViewById(R.id.checkBoxPushVibration).isEnabled());
	}

	/** A login registers the device when push is on; an id kept for another app version is replaced. */
	@Test
	public void pu1LoginRegistersAndRenewsIdOfOldAppVersion() {
		// Seeds an id stored under version 0 and already uploaded for member 1. Because the app's
		// version 1 differs, the login must fetch and upload a new id.
		settings().edit().putString("push_registration_id", "old-id").putInt("push_app_version", 0)
				.putString("push_upload_user_id_list", "[1]").commit();
		saveCredentials(true);
		autoLoggedInHome();
		waitFor(PushTest::uploaded);
		assertNotEquals("old-id", settings().getString("push_registration_id", ""));
		assertEquals(1, settings().getInt("push_app_version", 0));
	}

	@Test
	public void pu4SwitchOffDeletesRegistrationOnService() {
		PrefActivity pref = openPref();
		// The login inside openPref registers the device; the switch is read only after that.
		waitFor(PushTest::uploaded);	// registered after the login
		CheckBox push = (CheckBox) pref.findViewById(R.id.checkBoxPush);
		assertTrue(push.isChecked());

		push.performClick();
		waitFor(() -> !settings().getBoolean("push_enabled", true));
		// Switching off empties the uploaded-member list.
		assertEquals("", settings().getString("push_upload_user_id_list", ""));
		assertFalse(pref.findViewById(R.id.checkBoxPushVibration).isEnabled());
	}

	/** The service refuses to delete a registration it does not hold: the code's toast, push stays on. */
	@Test
	public void pu4RegistrationUnknownToServiceCannotBeDeleted() {
		// The stored version matches, so no renewal happens. The upload list claims member 1, yet
		// this id was never sent, so the service refuses the delete.
		settings().edit().putString("push_registration_id", "never-sent").putInt("push_app_version", 1)
				.putString("push_upload_user_id_list", "[1]").commit();
		PrefActivity pref = openPref();
		pref.findViewById(R.id.checkBoxPush).performClick();
		waitFor(() -> "通知の無効化に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(settings().getBoolean("push_enabled", true));
		assertTrue(uploaded());
	}

	/** Unregistering from GCM itself tells the caller and drops the stored id, so the next registration asks for a new one. */
	@Test
	public void pu4UnregisterFromGcmDropsIdAndTellsCaller() {
		settings().edit().putString("push_registration_id", "old-id").putInt("push_app_version", 1)
				.putString("push_upload_user_id_list", "[1]").commit();
		AtomicBoolean done = new AtomicBoolean();
		// The callback only flips done; the test then waits for it.
		TorneliaGcm.getInstance(1).unregisterGcmInBackground(RuntimeEnvironment.getApplication(), r -> done.set(true), null);
		waitFor(done::get);
		assertEquals("", settings().getString("push_registration_id", ""));
		assertEquals("", settings().getString("push_upload_user_id_list", ""));
	}

	/** Delivers a push as the GCM client does, then runs the service the receiver started; returns the notification. */
	private static Notification deliver(Intent extras, int id) {
		Application app = RuntimeEnvironment.getApplication();
		// The GCM receive action with the app's package as category, sent ordered as the GCM
		// client does. Idling the main looper lets the receiver run and start the service.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.tornelia").putExtras(extras), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// Runs the IntentService's work synchronously so the notification is posted before it is
		// read.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		// Returns the notification posted under id, or null if none was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void pu2PushShowsNotificationWithSettingsAndDropsEmptyOne() {
		settings().edit().putString("push_sound", "content://media/internal/audio/media/5").commit();
		// The notification_id extra "7" becomes notification id 7.
		Notification n = deliver(new Intent().putExtra("notification_id", "7").putExtra("title", "新着コメント")
				.putExtra("message", "春の小説にコメントがつきました"), 7);
		assertEquals("新着コメント", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("春の小説にコメントがつきました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// This pattern is used while push_vibration is unset.
		assertArrayEquals(new long[] { 200, 300, 200, 300, 200, 300 }, n.vibrate);
		assertEquals(Uri.parse("content://media/internal/audio/media/5"), n.sound);

		// A push without a message posts nothing.
		assertNull(deliver(new Intent().putExtra("notification_id", "8").putExtra("title", "本文なし"), 8));

		settings().edit().putBoolean("push_vibration", false).putString("push_sound", "").commit();
		// Without notification_id, the id 9999 is used and a default title is shown. Vibration off
		// and an empty sound leave both fields null.
		Notification quiet = deliver(new Intent().putExtra("message", "静かな通知"), 9999);
		assertEquals("新着通知が届きました", quiet.extras.getString(Notification.EXTRA_TITLE));
		assertNull(quiet.vibrate);
		assertNull(quiet.sound);
	}

	@Test
	public void pu3NotificationOpensDiscoveryWithToast() {
		Notification n = deliver(new Intent().putExtra("message", "春の小説が更新されました"), 9999);
		// Its PendingIntent has flags 0, which Android refuses from target S on (Robolectric does not check it).
		assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S);
		// The pending intent's saved intent opens discovery. Starting discovery with that intent
		// shows the toast asking the member to log in and check notices.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NovelDiscoveryActivity.class.getName(), open.getComponent().getClassName());
		start(NovelDiscoveryActivity.class, open);
		assertEquals("ログインしてメニューの「通知」をご確認ください", ShadowToast.getTextOfLatestToast());
	}
}

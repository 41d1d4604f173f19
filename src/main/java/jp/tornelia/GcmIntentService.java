/*
 * An IntentService that receives GCM intents and, for ordinary messages, posts a notification
 * built from the "title", "message" and "notification_id" extras. Vibration and sound come from
 * the preferences returned by TorneliaGcm.getGCMPreferences. Send-error and deleted types are
 * ignored. The handler ends by calling GcmBroadcastReceiver.completeWakefulIntent to release the
 * receiver's wake lock.
 */
package jp.tornelia;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.tornelia.module.novel.NovelDiscoveryActivity;

/**
 * Handles incoming GCM messages and shows them as notifications.
 */
public class GcmIntentService extends IntentService {
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	public static final String TAG = "GCM Demo";

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// With empty extras no notification is posted, but control still reaches
		// completeWakefulIntent.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Only regular messages are shown; send errors and deleted
			 * notices are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// This fallback id is used when "notification_id" is missing or not numeric.
				// notify replaces an existing notification that has the same id, so messages
				// without a valid id overwrite one another.
				int notificationId = 9999;
				try {
					notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
				} catch (Exception e) {
				}

				// Any exception while building or posting is swallowed, so the wake lock release
				// below still runs.
				try {
					sendNotification(notificationId, intent.getStringExtra("title"), intent.getStringExtra("message"));
				} catch (Exception e) {

				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;

	/**
	 * A null or empty message posts nothing, and a missing title is replaced by a fixed default.
	 * Vibration is on unless "push_vibration" is false, and a sound is set only when "push_sound"
	 * is non-empty; that value is parsed as a URI.
	 */
	private void sendNotification(int notificationId, String title, String message) {
		if (message == null || message.isEmpty()) {
			return;
		}
		if (title == null || title.isEmpty()) {
			title = "新着通知が届きました";
		}

		// 事前ローカルストレージ設定をもとに音を鳴らさなくするとか
		SharedPreferences sharedPreferences = TorneliaGcm.getGCMPreferences(getApplicationContext());
		boolean bvibration = sharedPreferences.getBoolean("push_vibration", true);
		Uri notificationSound = null;
		String pushSound = sharedPreferences.getString("push_sound", "");
		if (!pushSound.isEmpty()) {
			notificationSound = Uri.parse(pushSound);
		}

		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping the notification opens NovelDiscoveryActivity with "flg_from_gcm_notification"
		// set to true.
		Intent intent = new Intent(this, NovelDiscoveryActivity.class);
		intent.putExtra("flg_from_gcm_notification", true);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// In Android's vibration pattern the values alternate between off and on times in
		// milliseconds: wait 200, vibrate 300, repeated three times.
		long shortVibration[]    = { 200, 300, 200, 300, 200, 300 };

		// 通知領域のライティング
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		if (bvibration) {
			builder.setVibrate(shortVibration);
		}
		// The notification light blinks on for 500 ms and off for 500 ms.
		builder.setLights(0xFFFF00FF, 500, 500) // Pinkで500msec間隔で点滅
				.setTicker("BLoveからお知らせ")
				.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message);

		if (notificationSound != null) {
			builder.setSound(notificationSound);
		}

		builder.setContentIntent(pendingIntent);
		// The notification is posted under notificationId, so a later message with the same id
		// replaces this one.
		mNotificationManager.notify(notificationId, builder.build());

	}
}

// Stand-in for the i-mobile ad SDK, which no registry serves. It shows no ad; showAdForce reports
// the ad closed at once, so the caller's exit flow goes on.
package jp.co.imobile.sdkads.android;

import android.app.Activity;

public class ImobileSdkAd {
	public static void registerSpot(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void start(String spotId) {
	}

	public static void showAdForce(Activity activity, String spotId, ImobileSdkAdListener listener) {
		if (listener != null) {
			listener.onAdCloseCompleted();
		}
	}

	public static void activityDestory() {
	}
}

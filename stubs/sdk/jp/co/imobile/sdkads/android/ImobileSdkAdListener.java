// Stand-in for the i-mobile ad SDK's listener, which no registry serves.
package jp.co.imobile.sdkads.android;

public abstract class ImobileSdkAdListener {
	public void onAdCloseCompleted() {
	}
}

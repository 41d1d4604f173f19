/*
 * Acts as a top-menu screen listing manga in four tabs (new, updated, access rank and like rank),
 * each a list fragment in a pager driven by MangaDiscoveryTabPagerAdapter. onCreate registers and
 * starts the i-mobile ad spot, builds the tabs and picks the first one to show; onDestroy releases
 * the ad SDK. Leaving needs two back presses within seven seconds, and the second press shows a
 * forced ad before the activity finishes.
 */
package jp.tornelia.module.manga;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Timer;
import java.util.TimerTask;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.util.CustomTabContentView;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class MangaDiscoveryActivity extends BaseActivity {

	private static final String TAG = "MangaDiscoveryActivity";

	TabHost mTabHost;
	ViewPager mViewPager;
	MangaDiscoveryTabPagerAdapter mTabsAdapter;

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Intent intent = getIntent();
		// A launch from a push notification only shows a hint to log in and check notifications.
		// The check runs on every start, so the hint reappears as long as the activity keeps this
		// intent.
		Boolean flg_from_gcm_notification = intent.getBooleanExtra(
				"flg_from_gcm_notification", false);
		if (flg_from_gcm_notification) {

			Toast toast = Toast.makeText(getApplicationContext(),
					"ログインしてメニューの「通知」をご確認ください", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBaseView(R.layout.activity_novel_discovery);

		ImobileSdkAd.registerSpot(MangaDiscoveryActivity.this,
				"YOUR_IMOBILE_PUBLISHER_ID",
				"YOUR_IMOBILE_MEDIA_ID",
				"YOUR_IMOBILE_SPOT_ID");
		ImobileSdkAd.start("YOUR_IMOBILE_SPOT_ID");

		// ========================
		// Tab周り
		// ========================
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null); // 仕切りを表示しない
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 5 covers all four tabs, so their pages stay alive while swiping between them.
		mViewPager.setOffscreenPageLimit(5);
		mTabsAdapter = new MangaDiscoveryTabPagerAdapter(this, mTabHost,
				mViewPager);

		CustomTabContentView tab_content_view;
		// The same empty bundle is shared by every tab, so the fragments receive no arguments.
		Bundle bundle = new Bundle();

		// 「新着」タブ
		tab_content_view = new CustomTabContentView(this, "新着",
				R.drawable.icon_tab_new, CustomTabContentView.CENTER);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec("new").setIndicator(tab_content_view),
				FragmentMangaListDiscoveryNew.class, bundle);

		// 「更新」タブ
		tab_content_view = new CustomTabContentView(this, "更新",
				R.drawable.icon_tab_update, CustomTabContentView.CENTER);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec("update").setIndicator(tab_content_view),
				FragmentMangaListDiscoveryUpdate.class, bundle);

		// 「アクセスランク」タブ
		tab_content_view = new CustomTabContentView(this, "アクセスランク",
				R.drawable.icon_tab_rank, CustomTabContentView.CENTER);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec("rank").setIndicator(tab_content_view),
				FragmentMangaListDiscoveryAccess.class, bundle);

		// 「イイネランク」タブ
		tab_content_view = new CustomTabContentView(this, "イイネランク",
				R.drawable.icon_tab_like, CustomTabContentView.CENTER);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec("like").setIndicator(tab_content_view),
				FragmentMangaListDiscoveryLike.class, bundle);

		// SavedInstanceStateが保存されている場合
		if (savedInstanceState != null) {
			// SavedInstanceStateからタグを取得して設定
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		} else {
			// Intentにタブタグが指定されてたらそれに設定
			Intent intent = getIntent();
			// This is read only when there is no saved state. An extra of "new" opens the 新着 tab,
			// while a missing or empty one falls back to "rank".
			String tmptag = intent.getStringExtra("tab");
			if (tmptag != null && tmptag.length() > 0) {
				mTabHost.setCurrentTabByTag(tmptag);
			} else {
				// デフォルトはアクセスランク
				mTabHost.setCurrentTabByTag("rank");
			}
		}

	}

	/**
	 * Set to true by the first back press, and cleared again by the timer seven seconds later.
	 */
	private Boolean mConfirmExit = false;

	@Override
	public void onBackPressed() {
		if (mConfirmExit == false) {
			Toast.makeText(this, R.string.msg_exit_confirm,
					Toast.LENGTH_SHORT).show();
			// 7秒間でもう一度バックキーが押されたかチェック
			Timer timer = new Timer();
			// The Timer thread resets the flag after 7000 ms, so a second press later than that
			// shows the toast again instead of exiting.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					mConfirmExit = false;
				}
			}, 7000);
			mConfirmExit = true;
		} else {
			// バックキー押下で広告表示
			ImobileSdkAd.showAdForce(MangaDiscoveryActivity.this,
					"YOUR_IMOBILE_SPOT_ID",
					new ImobileSdkAdListener() {
						// 広告の表示終了時
						@Override
						public void onAdCloseCompleted() {
							// Finishing only after the ad closes keeps the activity alive while
							// the forced ad is on screen.
							finish();
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerSpot and start calls made in onCreate.
		ImobileSdkAd.activityDestory();
		super.onDestroy();
	}

	@Override
	public boolean isTopMenuActivity() {
		return true;
	}

}

/*
 * Hosts three illustration listing tabs (new, access rank, like rank) that swipe in a ViewPager
 * kept in step with a TabHost through TabPagerAdapter. onCreate registers and starts the ad spot,
 * builds the tabs and picks the opening tab, and onDestroy releases the ad SDK. Analytics tracking
 * is started in onStart and stopped in onStop. Back press works in two steps: the first arms an
 * exit flag for seven seconds, and a second press inside that window shows a forced ad and
 * finishes the activity only once the ad closes.
 */
package jp.tornelia.module.illust;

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
import jp.tornelia.util.TabPagerAdapter;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class IllustDiscoveryActivity extends BaseActivity {
	
	//
	// Tag
	//
	private static final String TAG = "IllustDiscoveryActivity";

	// 
	// Member
	//
	TabHost mTabHost;
	TabPagerAdapter mTabsAdapter;
	ViewPager mViewPager;
	/**
	 * Set by the first back press and cleared by a timer 7000 ms later; while it is true, the next
	 * back press leads to exit.
	 */
	private Boolean mConfirmExit = false;

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); // Google Analytics
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); // Google Analytics

		
		final Intent intent = getIntent();
		// Runs on every onStart, so coming back to the activity shows the toast again for as long
		// as its intent carries the flag.
		if( intent.getBooleanExtra( "flg_from_gcm_notification", false ) ){
			Toast toast = Toast.makeText( getApplicationContext(), "ログインしてメニューの「通知」をご確認ください", Toast.LENGTH_LONG );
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
		setBaseView( R.layout.activity_novel_discovery );
		
		//--------------------------
		// アイモバ用
		ImobileSdkAd.registerSpot(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_SPOT_ID");
		// The spot is registered before it is started, and the same spot id is used for the forced
		// ad in onBackPressed.
		ImobileSdkAd.start("YOUR_IMOBILE_SPOT_ID");
		//--------------------------
		
		//--------------------------
		// タブ設定
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null);
		
		// Viewページャー設定
		mViewPager = (ViewPager)findViewById(R.id.pager);
		// A limit of 5 is more than the two other pages of the three tabs, so every tab fragment
		// stays alive while swiping.
		mViewPager.setOffscreenPageLimit( 5 );
		// アダプタ設定
		mTabsAdapter = new TabPagerAdapter(this, mTabHost, mViewPager);

		Bundle args = new Bundle();
		CustomTabContentView ctv = new CustomTabContentView(this, "新着", R.drawable.icon_tab_new, CustomTabContentView.CENTER );
		mTabsAdapter.addTab(mTabHost.newTabSpec("new").setIndicator(ctv), 
				FragmentIllustGridDiscoveryNew.class, args);

		CustomTabContentView ctv2 = new CustomTabContentView(this, "アクセスランク", R.drawable.icon_tab_rank, CustomTabContentView.CENTER );
		mTabsAdapter.addTab(mTabHost.newTabSpec("rank").setIndicator(ctv2), 
						FragmentIllustGridDiscoveryAccess.class, args);
		
		CustomTabContentView ctv3 = new CustomTabContentView(this, "イイネランク", R.drawable.icon_tab_like, CustomTabContentView.CENTER );
		mTabsAdapter.addTab(mTabHost.newTabSpec("like").setIndicator(ctv3), 
				FragmentIllustGridDiscoveryLike.class, args);
		
		//--------------------------
		
		//基本アクション
		if (savedInstanceState != null) {
			// Tab tags are "new", "rank" and "like". A saved state restores the tag stored under
			// "tab", an intent extra picks one on a fresh start, and "rank" is the default when
			// that extra is missing or empty.
			mTabHost.setCurrentTabByTag( savedInstanceState.getString( "tab" ) );
		}else{
			String str = getIntent().getStringExtra( "tab" );
			if( str != null && str.length() > 0 ){
				mTabHost.setCurrentTabByTag( str );
			}else{
				mTabHost.setCurrentTabByTag( "rank" );
			}
		}
	}

	
	@Override
	public void onBackPressed() {
		if( !mConfirmExit ){
			Toast.makeText( this, R.string.msg_exit_confirm , Toast.LENGTH_SHORT).show();
			// Example: back at 0 s shows the toast, and back again at 3 s shows the ad; back at 8
			// s instead shows the toast again, because the timer has already cleared the flag.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mConfirmExit = false;
			}
			}, 7000);
			mConfirmExit = true;
		}else{
			// Finishing waits for the ad's close callback, so the activity stays open while the ad
			// is on screen.
			ImobileSdkAd.showAdForce(this, "YOUR_IMOBILE_SPOT_ID",
					new ImobileSdkAdListener() {
						
						@Override
						public void onAdCloseCompleted() {
							finish();
						}
					});
		}
	}
	
	/**
	 * Releases the ad SDK before the superclass teardown, pairing the registration done in
	 * onCreate.
	 */
	@Override
	protected void onDestroy() {
		
		//--------------------------
		// アイモバ用
		ImobileSdkAd.activityDestory();
		//--------------------------
		
		super.onDestroy();
		System.gc();
	}	

	@Override
	public boolean isTopMenuActivity() {
		return true;
	}

}

/*
 * Builds a five-tab novel discovery screen in which a TabHost and a ViewPager are kept in step by
 * NovelDiscoveryTabPagerAdapter, each tab backed by its own fragment class. Analytics tracking is
 * started in onStart and stopped in onStop. The ad SDK is registered and started in onCreate, used
 * again on the exit path in onBackPressed, and released in onDestroy. The first tab shown comes
 * from saved state, then from the intent's "tab" extra, and otherwise falls back to "rank".
 * Leaving takes two back presses within 7 seconds, and the second press shows a forced ad before
 * the screen finishes.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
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

/**
 * 小説一覧画面
 *
 */
public class NovelDiscoveryActivity extends BaseActivity {

    private static final String TAG = "NovelDiscoveryActivity";
    NovelDiscoveryTabPagerAdapter mTabsAdapter;
    TabHost mTabHost;
    ViewPager mViewPager;
    /**
     * Set to true by the first back press and reset to false by a timer 7 seconds later. The
     * Boolean is unboxed when compared with false.
     */
    private Boolean mConfirmExit = false;

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);

        // ログイン後にGCMからの通知をクリックしてこの画面が表示された場合に端末に通知したい情報
        boolean flgGcm = getIntent().getBooleanExtra(
                "flg_from_gcm_notification", false);
        // The extra defaults to false when it is absent. Because getIntent() keeps returning the
        // same intent, the toast reappears on every onStart, including when the user returns from
        // another screen.
        if (flgGcm) {
            Toast showMessage = Toast.makeText(getApplicationContext(),
                    "ログインしてメニューの「通知」をご確認ください", Toast.LENGTH_LONG);
            showMessage.setGravity(Gravity.CENTER, 0, 0);
            showMessage.show();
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
        
        // Registers the ad spot before start() is called with the same spot string; showAdForce in
        // onBackPressed uses that string again, so all three places must stay in agreement.
        ImobileSdkAd.registerSpot(this, "24777", "83943", "180402");
        ImobileSdkAd.start("180402");

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable(null);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 is larger than the 4 neighbours any page can have among five pages, so all
        // five tab fragments stay alive once they are created.
        mViewPager.setOffscreenPageLimit(5);

        mTabsAdapter = new NovelDiscoveryTabPagerAdapter(this, mTabHost,
                mViewPager);

        // 全タブで同じ引数を共有する
        Bundle tabArgs = new Bundle();
        View view = new CustomTabContentView(this, "新着",
                R.drawable.icon_tab_new, CustomTabContentView.CENTER);
        mTabsAdapter.addTab(mTabHost.newTabSpec("new").setIndicator(view),
                FragmentNovelListDiscoveryNew.class, tabArgs);

        view = new CustomTabContentView(this, "更新",
                R.drawable.icon_tab_update, CustomTabContentView.CENTER);
        mTabsAdapter.addTab(mTabHost.newTabSpec("update").setIndicator(view),
                FragmentNovelListDiscoveryUpdate.class, tabArgs);

        view = new CustomTabContentView(this, "アクセスランク",
                R.drawable.icon_tab_rank, CustomTabContentView.CENTER);
        mTabsAdapter.addTab(mTabHost.newTabSpec("rank").setIndicator(view),
                FragmentNovelListDiscoveryAccess.class, tabArgs);

        view = new CustomTabContentView(this, "イイネランク",
                R.drawable.icon_tab_like, CustomTabContentView.CENTER);
        mTabsAdapter.addTab(mTabHost.newTabSpec("like").setIndicator(view),
                FragmentNovelListDiscoveryLike.class, tabArgs);

        view = new CustomTabContentView(this, "タグ",
                R.drawable.icon_tab_tag, CustomTabContentView.CENTER);
        mTabsAdapter.addTab(mTabHost.newTabSpec("tag").setIndicator(view),
                FragmentNovelDiscoveryTag.class, tabArgs);

        // On re-creation, the tab tag saved under the "tab" key takes priority over the intent.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState
                    .getString("tab"));
        } else {    // 通知押した時に初期表示設定を行う
            String strTabTag = getIntent().getStringExtra("tab");
            // An empty extra is handled like a missing one. Either way the screen opens on "rank",
            // the third tab, not on the first tab.
            if(strTabTag!=null&&strTabTag.length()>0)
            {
            	mTabHost.setCurrentTabByTag(strTabTag);
            }
            else
            {
            	mTabHost.setCurrentTabByTag("rank");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // First press: the user is warned and a 7000 ms window opens, during which a second press
        // exits.
        if (mConfirmExit == false) {
            Toast.makeText(this, R.string.msg_exit_confirm, Toast.LENGTH_SHORT)
                    .show();

            Timer myTimer = new Timer();
            TimerTask myTask = new TimerTask() {
                @Override
                public void run() {
                    mConfirmExit = false;
                }
            };
            // After 7000 ms, a press counts as a first press again.
            myTimer.schedule(myTask, 7000);
            mConfirmExit = true;
        }
        else {
        	// Second press within the window. finish() runs only from onAdCloseCompleted, so the
        	// activity stays open until the forced ad is closed.
        	ImobileSdkAd.showAdForce(NovelDiscoveryActivity.this, "180402", new ImobileSdkAdListener() {
                @Override
                public void onAdCloseCompleted() {
                	NovelDiscoveryActivity.this.finish();
                }
            });
        }
    }
    
    @Override
    protected void onDestroy() {
      // Releases the ad SDK before the activity itself is torn down.
      ImobileSdkAd.activityDestory();
      super.onDestroy();
    }
	
	@Override
	public boolean isTopMenuActivity() {
		// Tells BaseActivity that this screen counts as a top-menu screen.
		return true;
	}
}

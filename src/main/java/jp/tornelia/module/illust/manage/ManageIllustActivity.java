/*
 * Shows the management screen for one illust record (mNovel) as a two-tab page: a detail tab and a
 * tag tab, plus a two-page header pager. The options menu opens the edit screen or the cover
 * screen, and both are started for a result. When a child returns
 * Constants.TORNELIA_RESULT_REFRESH, onActivityResult picks the tab to reopen and calls refresh
 * with it. mSelectedTab is the shared state here: initTab switches to that tab after rebuilding
 * the tabs.
 */
package jp.tornelia.module.illust.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.FlagmentIllustTag;
import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.module.illust.FragmentIllustlHeadPageRight;
import jp.tornelia.module.illust.IllustBaseActivity;
import jp.tornelia.module.illust.IllustCoverActivity;
import jp.tornelia.util.TabPagerAdapter;

public class ManageIllustActivity extends IllustBaseActivity implements FragmentImageDialogIllust.onFragmentCloseListener {
    @SuppressWarnings("unused")
    private static final String TAG = "ManageNovelActivity";

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}

	/**
	 * Rebuilds both tabs from scratch. clearAllTabs runs before the new adapter is made, so
	 * calling this again after a refresh does not stack duplicate tabs.
	 */
	@Override
	public void initTab() {
	    // Both tabs get this same Bundle object, which carries the current mNovel under
	    // "PublicNovel".
	    Bundle args = new Bundle();
	    args.putParcelable("PublicNovel", mNovel);
	    
	    mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable(null);
        mTabHost.clearAllTabs();
        mTabsAdapter = new TabPagerAdapter(this, mTabHost, mTabPagerViewPager);
        
        // Tab1 (詳細)
        TextView tv = new TextView(this);
        tv.setText("詳細");
        tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
        tv.setBackgroundResource(R.color.tab_background);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(12);
        mTabsAdapter.addTab(mTabHost.newTabSpec("detail").
                setIndicator(tv),
                FragmentManageIllustDetail.class, args);
        
        // Tab2 (タグ)
        tv = new TextView(this);
        tv.setText("タグ");
        tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
        tv.setBackgroundResource(R.color.tab_background);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(12);
        
        // This flag is put into the shared Bundle after the detail tab has already been registered
        // with it.
        args.putBoolean("selfManageFlg", true);
        mTabsAdapter.addTab(mTabHost.newTabSpec("tag").
                setIndicator(tv),
        		FlagmentIllustTag.class, args);
                
        // 最後に選んだタブを開く
        if( mSelectedTab != null && mSelectedTab.length() > 0 ){
            mTabHost.setCurrentTabByTag(mSelectedTab);
        }
        
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.illust_manage, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent = new Intent();

    	switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.action_menu_config:
            intent.setClass(getApplicationContext(), ManageIllustEditActivity.class);
            intent.putExtra("PublicNovel", (Parcelable) mNovel);
            myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
            break;
        // The cover screen only opens when is_public is above zero. For 0 or less, a short toast
        // is shown and nothing is started.
        case R.id.action_menu_cover:
        	if( mNovel.is_public > 0 ){
                intent.setClass(getApplicationContext(), IllustCoverActivity.class);
                intent.putExtra("novelId", mNovel.id);
                // Unlike the edit screen, this starts with the default animation and passes only
                // the id, not the whole parcelable.
                myStartActivityForResult(intent, 0);
        	} else {
                Toast.makeText(getApplicationContext(),
                        "小説公開までは表紙へ移動することは出来ません", Toast.LENGTH_SHORT).show();
        	}
            break;
        default:
            break;
        }
        return true;
    }

	@Override
    public Bundle getCurrentStatusAsBundle(){
        Bundle args = new Bundle();
        args.putParcelable("PublicNovel", mNovel);
        return args;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the refresh code reacts. Any other result, including a cancel, leaves the tabs as
        // they are.
        if(resultCode == Constants.TORNELIA_RESULT_REFRESH ) {
            // Defaults to the tab that is showing now. For example, returning from the edit screen
            // with no "tab" extra reopens "detail" if that was the open tab.
            mSelectedTab = mTabHost.getCurrentTabTag();
            if( data != null ){
                String tab = data.getStringExtra("tab");
                // A non-empty "tab" extra from the child wins over the current tab. An empty
                // string is ignored.
                if( tab != null && tab.length() > 0 ) mSelectedTab = tab;
            }
            refresh(mSelectedTab);
        }
    }

    /**
     * Supplies exactly two header pages. Each page gets a fresh Bundle holding mNovel as it is
     * when the page is created.
     */
    public class illustHeadPageAdapter extends FragmentStatePagerAdapter {
        public illustHeadPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args = new Bundle();
            args.putParcelable("PublicNovel", mNovel);
            // Only the left page (position 0) receives mManageSelfFlg. Every other position gets
            // the right page.
            if ( position == 0 ) {
                args.putBoolean("manageSelfFlg", mManageSelfFlg);
                fragment = new FragmentMangeIllustHeadPageLeft();
            } else {
                fragment = new FragmentIllustlHeadPageRight();
            }
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public int getCount() {
            return 2;
        }
    }

	/**
	 * Sets the flag that getItem passes to the left header page, so only left pages created after
	 * this call see true.
	 */
	@Override
	public void setManageSelfFlg() {
		mManageSelfFlg = true;
	}

	@Override
	public void onFragmentClose() { }

}

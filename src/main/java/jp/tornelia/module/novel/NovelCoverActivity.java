/*
 * Shows a novel's cover screen as tabs built on the tab host, adapter and pager inherited from
 * NovelBaseActivity. initTab clears and rebuilds the tabs. The summary tab is always added, and
 * index, detail, comment and tag tabs follow only for novels without a password; every fragment
 * receives the same PublicNovel bundle. The comment menu item opens NovelCommentFormActivity for
 * logged-in users. A refresh result from any child screen reloads the novel, keeping the current
 * tab or switching to the one the result names. Analytics activity tracking follows the start and
 * stop lifecycle.
 */
package jp.tornelia.module.novel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.common.FragmentNovelTag;
import jp.tornelia.util.TabPagerAdapter;

public class NovelCoverActivity extends NovelBaseActivity implements ViewPager.OnPageChangeListener 
{

    @Override
    public void onStart() 
    {
        super.onStart();
        // activityStart here and activityStop in onStop are paired so tracking covers the time the
        // screen is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() 
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void initTab() 
    {
        mTabHost.setup();
        // Clearing first means a repeated initTab starts from an empty host instead of appending
        // duplicate tabs.
        mTabHost.clearAllTabs();
        mTabHost.getTabWidget().setDividerDrawable(null);
        
        mTabsAdapter = new TabPagerAdapter(this, mTabHost, mTabPagerViewPager);
        
        // Fragmentに渡すデータ
        Bundle args = new Bundle();
        // One bundle is shared by all tabs, so each fragment gets the same novel object.
        args.putParcelable("PublicNovel", mNovel);
        
        // tab 1 : summary
        TextView tabSpec1 = new TextView(this);
        tabSpec1.setText("概要");
        tabSpec1.setTextColor(getResources().getColor(R.color.tab_textcolor));
        tabSpec1.setBackgroundResource(R.color.tab_background);
        tabSpec1.setGravity(Gravity.CENTER);
        // setTextSize(float) uses scaled pixels, so the labels follow the user's font-size
        // setting.
        tabSpec1.setTextSize(12);
            
        // The tag strings given to newTabSpec ("summary", "index", "detail", "comment", "tag") are
        // the values that mSelectedTab and the "tab" result extra must match.
        mTabsAdapter.addTab(
            mTabHost.newTabSpec("summary").setIndicator(tabSpec1), 
            FragmentNovelCoverSummary.class, 
            args
        );
        
        // if PW free
        if (mNovel.require_password == 0) {
        
            // tab 2 : index (don't show if PW required )
            TextView tabSpec2 = new TextView(this);
            // Any require_password other than 0 skips this block, leaving summary as the only tab.
            tabSpec2.setText("目次");
            tabSpec2.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabSpec2.setBackgroundResource(R.color.tab_background);
            tabSpec2.setGravity(Gravity.CENTER);
            tabSpec2.setTextSize(12);
                
            mTabsAdapter.addTab(
                mTabHost.newTabSpec("index").setIndicator(tabSpec2), 
                FragmentNovelCoverIndex.class, 
                args
            );
                        
            // tab 3 : detail (don't show if PW required )
            TextView tabSpec3 = new TextView(this);
            tabSpec3.setText("詳細");
            tabSpec3.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabSpec3.setBackgroundResource(R.color.tab_background);
            tabSpec3.setGravity(Gravity.CENTER);
            tabSpec3.setTextSize(12);
                
            mTabsAdapter.addTab(
                mTabHost.newTabSpec("detail").setIndicator(tabSpec3), 
                FragmentNovelDetail.class, 
                args
            );

            // tab 4 : comment
            TextView tabSpec4 = new TextView(this);
            tabSpec4.setText("コメント");
            tabSpec4.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabSpec4.setBackgroundResource(R.color.tab_background);
            tabSpec4.setGravity(Gravity.CENTER);
            tabSpec4.setTextSize(12);
                
            mTabsAdapter.addTab(
                mTabHost.newTabSpec("comment").setIndicator(tabSpec4), 
                FragmentNovelComment.class, 
                args
            );
            
            // tab 5 : tag
            TextView tabSpec5 = new TextView(this);
            tabSpec5.setText("タグ");
            tabSpec5.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabSpec5.setBackgroundResource(R.color.tab_background);
            tabSpec5.setGravity(Gravity.CENTER);
            tabSpec5.setTextSize(12);
                
            mTabsAdapter.addTab(
                mTabHost.newTabSpec("tag").setIndicator(tabSpec5), 
                FragmentNovelTag.class, 
                args
            );
        }


        // 選択中のタブを復元
        if (mSelectedTab != null && mSelectedTab.length() > 0) {
            // A null or empty value leaves whichever tab the host selected on its own after the
            // rebuild.
            mTabHost.setCurrentTabByTag(mSelectedTab);
        }

    }
    

    /**
     * Home finishes the screen. Comment requires login and opens the form with request code 0. Any
     * other item returns false, so it is not consumed here.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.action_menu_comment:
            if (!TorneliaApplication.isLogin()) {
                Toast.makeText(this, "非会員の方はコメント投稿出来ません", Toast.LENGTH_SHORT).show();
                return true;
            }
            
            Intent intent = new Intent(); 
            // The cast selects the Parcelable overload of putExtra. No NovelComment extra is
            // added, so the form opens in new-comment mode.
            intent.putExtra("PublicNovel", (Parcelable) mNovel);
            intent.setClass(getApplicationContext(), NovelCommentFormActivity.class);
            myStartActivityForResult(intent, 0);

            return true;

        default:
            return false;
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.novel, menu);
        return true;
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // check result code
        if (resultCode != Constants.TORNELIA_RESULT_REFRESH) return;

        // tab情報取得、
        mSelectedTab = mTabHost.getCurrentTabTag();
        // Results other than TORNELIA_RESULT_REFRESH were ignored above, whatever the request
        // code. The current tab is kept unless the result names one; the comment form returns
        // tab=comment, so refresh("comment") reopens the comment tab.
        if (data != null) {
            String tabname = data.getStringExtra("tab");
            if (tabname != null && tabname.length() >0 ) {
                mSelectedTab = tabname;
            }
        }
        
        // 小説詳細を再取得して表示
        refresh(mSelectedTab);
        return;
    }
    
    @Override
    public void setManageSelfFlg() 
    {
        // This screen always answers false to the NovelBaseActivity hook.
        mManageSelfFlg = false;
    }
    
}

/*
 * Public illustration cover screen built on IllustBaseActivity. It reports screen start and stop
 * to Google Analytics, and after the base onCreate has resolved the novel id, it posts an access
 * log for that id and ignores the reply. initTab builds a summary tab for every novel, and adds
 * detail, comment and tag tabs only when the novel needs no password. The comment menu item opens
 * the comment form for logged-in members. A refresh result from a started activity relaunches this
 * screen on the chosen tab through refresh(String).
 */
package jp.tornelia.module.illust;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.FragmentIllustTag;
import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.module.novel.FragmentNovelComment;
import jp.tornelia.module.novel.NovelCommentFormActivity;
import jp.tornelia.util.TabPagerAdapter;

public class IllustCoverActivity extends IllustBaseActivity implements ViewPager.OnPageChangeListener,
                                                                            FragmentImageDialogIllust.onFragmentCloseListener {
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set mNovelId, from the passed novel or from the "novelId"
        // extra, so the access log below goes out for the right id.
        super.onCreate(savedInstanceState);

        //アクセスログ送信
        RequestQueue queue = TorneliaApplication.getRequestQueue();
        Map<String,String> params = new HashMap<String, String>();
        // For example, id 7 posts id=7, content_type=illust and os=android to URL_BASE +
        // "api/novel/7/access".
        final String url = Constants.URL_BASE + "api/novel/"+String.valueOf(mNovelId)+"/access";


        params.put("id",String.valueOf(mNovelId));
        params.put("content_type","illust");
        params.put("os","android");

        // Both callbacks do nothing, so a failed access log is neither shown to the user nor
        // retried.
        queue.add(new ApiRequest(
                Request.Method.POST,
                url,
                params,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                        /* NOP */
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        /* NOP */
                    }
                },null, this));

    }

    @Override
    public void initTab() {
        // setup must run before any tab is added to the TabHost. clearAllTabs removes the tabs of
        // an earlier build, because initView calls this again on every reload.
        mTabHost.setup();
        mTabHost.clearAllTabs();
        mTabHost.getTabWidget().setDividerDrawable(null);

        // Each addTab call below pairs a tab indicator with a fragment class. Every fragment
        // receives the same args bundle holding the current novel.
        mTabsAdapter = new TabPagerAdapter(this, mTabHost, mTabPagerViewPager);

        Bundle args = new Bundle();
        args.putParcelable("PublicNovel", mNovel);

        TextView tabContents1 = new TextView(this);
        tabContents1.setText("概要");
        tabContents1.setTextColor(getResources().getColor(R.color.tab_textcolor));
        tabContents1.setBackgroundResource(R.color.tab_background);
        tabContents1.setGravity(Gravity.CENTER);
        tabContents1.setTextSize(12.0f);
        // The summary tab is added for every novel, so at least one tab always exists.
        mTabsAdapter.addTab(mTabHost.newTabSpec("summary").setIndicator(tabContents1), FragmentIllustCoverSummary.class, args);

        // Only novels with require_password equal to 0 get the detail, comment and tag tabs. A
        // novel with require_password 1 shows the summary tab alone.
        if (mNovel.require_password == 0) {


            TextView tabContents2 = new TextView(this);
            tabContents2.setText("詳細");
            tabContents2.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabContents2.setBackgroundResource(R.color.tab_background);
            tabContents2.setGravity(Gravity.CENTER);
            tabContents2.setTextSize(12.0f);
            mTabsAdapter.addTab(mTabHost.newTabSpec("detail").setIndicator(tabContents2),FragmentIllustDetail.class, args);

            TextView tabContentsComment = new TextView(this);
            tabContentsComment.setText("コメント");
            tabContentsComment.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabContentsComment.setBackgroundResource(R.color.tab_background);
            tabContentsComment.setGravity(Gravity.CENTER);
            tabContentsComment.setTextSize(12.0f);
            mTabsAdapter.addTab(mTabHost.newTabSpec("comment").setIndicator(tabContentsComment), FragmentNovelComment.class, args);

            TextView tabContents3 = new TextView(this);
            tabContents3.setText("タグ");
            tabContents3.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabContents3.setBackgroundResource(R.color.tab_background);
            tabContents3.setGravity(Gravity.CENTER);
            tabContents3.setTextSize(12.0f);
            mTabsAdapter.addTab(mTabHost.newTabSpec("tag").setIndicator(tabContents3), FragmentIllustTag.class, args);

            TextView tabContents4 = new TextView(this);
            tabContents4.setText("シリーズ");
            tabContents4.setTextColor(getResources().getColor(R.color.tab_textcolor));
            tabContents4.setBackgroundResource(R.color.tab_background);
            tabContents4.setGravity(Gravity.CENTER);
            tabContents4.setTextSize(12.0f);
        }
        // Restores the tab remembered from the intent, a reload or an activity result, but only
        // after all tabs exist.
        if (mSelectedTab != null && mSelectedTab.length()>0) {
            mTabHost.setCurrentTabByTag(mSelectedTab);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:  // 戻るボタン
                finish();
                return true;
            // Both the member and guest paths return true, so this menu item counts as handled
            // either way.
            case R.id.action_menu_comment:  // コメント書き込み
                // 書き込みアクションへ
                if(TorneliaApplication.isLogin()){
                    // 会員のみ
                    Intent intent = new Intent();
                        intent.putExtra("PublicNovel", (Parcelable) mNovel);
                        intent.setClass(getApplicationContext(), NovelCommentFormActivity.class);
                        // The form is started for a result, so a refresh result from it comes back
                        // through onActivityResult.
                        myStartActivityForResult(intent, 0);
                    return true;
                }
                else {
                    Toast.makeText(this, "非会員の方はコメント投稿出来ません", Toast.LENGTH_SHORT).show();
                }

                return true;
        }

        // Any other item returns false without passing the item to super.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.novel, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only TORNELIA_RESULT_REFRESH is handled. The current tab is the default, and a non-empty
        // "tab" extra in the result replaces it. A result carrying tab "comment", for example,
        // relaunches the screen on the comment tab.
        if (resultCode == Constants.TORNELIA_RESULT_REFRESH) {
            mSelectedTab = mTabHost.getCurrentTabTag();
            if (data != null) {
                String tabName = data.getStringExtra("tab");
                if (tabName != null && tabName.length() > 0) {
                    mSelectedTab = tabName;
                }
            }
            // The id-only refresh relaunches the screen, which fetches fresh novel data.
            refresh(mSelectedTab);
        }
    }

    /**
     * Same two-page layout as the base headPageAdapter, but with the illustration header
     * fragments: the left page gets the manage flag and the right page shows the summary.
     */
    public class illustHeadPageAdapter extends FragmentStatePagerAdapter {

        public illustHeadPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            Bundle args = new Bundle();
            args.putParcelable("PublicNovel", IllustCoverActivity.this.mNovel);

            if (position == 0) {
                args.putBoolean("manageSelfFlg", IllustCoverActivity.this.mManageSelfFlg);
                fragment = new FragmentIllustlHeadPageLeft();
            } else {
                fragment = new FragmentIllustlHeadPageRight();
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
    @Override
    public void setManageSelfFlg() {
        // The cover screen is never the owner's manage view.
        mManageSelfFlg = false;
    }
    @Override
    public void onFragmentClose() {
    }
}

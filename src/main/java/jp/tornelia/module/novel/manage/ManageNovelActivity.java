/*
 * Management screen for one novel held in mNovel, which comes from NovelBaseActivity. It shows
 * four tabs for published pages, drafts, details and tags, each given the novel under
 * "PublicNovel". The options menu opens the settings editor or the draft editor for a result,
 * opens the cover screen only for a public novel, and closes the screen on home. When a started
 * screen returns the refresh result code, onActivityResult calls reloadDataView so the tabs show
 * the saved state.
 */
package jp.tornelia.module.novel.manage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.FragmentNovelTag;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.util.TabPagerAdapter;

/**
 * 小説管理
 * ホーム：終了する
 * 表紙：公開済みの小説のみ移動できる
 * 設定：小説編集画面へ移動
 *
 */
public class ManageNovelActivity extends NovelBaseActivity {
	private static final String TAG = "ManageNovelActivity";

    @Override
    protected void doOnResume() {
        promptLoginIfNologin();
    }

	/** タブ準備 */
    @Override
    public void initTab() {
		// A single Bundle is passed to all four addTab calls, each holding the novel under
		// "PublicNovel".
		Bundle args = new Bundle();
		args.putParcelable("PublicNovel", mNovel);

		// setup is required before any tab is added, and clearAllTabs removes any tabs already
		// present, so a second call does not stack duplicates.
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabHost.clearAllTabs();

		mTabsAdapter = new TabPagerAdapter(this, mTabHost, mTabPagerViewPager);

        // All four indicators are built the same way, as centred 12sp text in the tab colours;
        // only the label changes.
        TextView v1 = new TextView(this);
        v1.setText("完成ページ");
        v1.setTextColor(getResources().getColor(R.color.tab_textcolor));
        v1.setBackgroundResource(R.color.tab_background);
        v1.setGravity(Gravity.CENTER);
        v1.setTextSize(12);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec("index").setIndicator(v1),
                FragmentManageNovelIndex.class, args);

        TextView v2 = new TextView(this);
        v2.setText("下書き");
        v2.setTextColor(getResources().getColor(R.color.tab_textcolor));
        v2.setBackgroundResource(R.color.tab_background);
        v2.setGravity(Gravity.CENTER);
        v2.setTextSize(12);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec("draft").setIndicator(v2),
                FragmentManageNovelIndexDraft.class, args);

        TextView v3 = new TextView(this);
        v3.setText("詳細");
        v3.setTextColor(getResources().getColor(R.color.tab_textcolor));
        v3.setBackgroundResource(R.color.tab_background);
        v3.setGravity(Gravity.CENTER);
        v3.setTextSize(12);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec("detail").setIndicator(v3),
                FragmentManageNovelDetail.class, args);

        TextView v4 = new TextView(this);
        v4.setText("タグ");
        v4.setTextColor(getResources().getColor(R.color.tab_textcolor));
        v4.setBackgroundResource(R.color.tab_background);
        v4.setGravity(Gravity.CENTER);
        v4.setTextSize(12);
        // Set on the shared bundle just before the tag tab is added, and after the other three
        // addTab calls have already received the bundle.
        args.putBoolean("selfManageFlg", true);
        mTabsAdapter.addTab(
                mTabHost.newTabSpec("tag").setIndicator(v4),
                FragmentNovelTag.class, args);

        // mSelectedTab names a tab by its spec tag ("index", "draft", "detail" or "tag"); if it is
        // null or empty, the first tab stays selected.
        if(mSelectedTab != null && mSelectedTab.length()>0){
			mTabHost.setCurrentTabByTag(mSelectedTab);
		}
	}

	@Override
	public void setManageSelfFlg(){ mManageSelfFlg = true; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.novel_manage, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		finish();
    		break;
    	case R.id.action_menu_config:
    		Intent intent = new Intent();
    		intent.setClass(getApplicationContext(), ManageNovelEditActivity.class);
    		intent.putExtra("PublicNovel", (Parcelable) mNovel);
    		// Both editors and the cover screen are started with request code 0, so
    		// onActivityResult can only tell them apart by result code.
    		myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
    		break;
    	case R.id.action_menu_draft:
    		intent = new Intent();
    		intent.setClass(getApplicationContext(), ManageNovelDraftEditActivity.class);
    		intent.putExtra("PublicNovel", (Parcelable) mNovel);
    		myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
    		break;
    	case R.id.action_menu_cover:
    		// An is_public value of 0 or less shows a Toast and stops here; a value of 1 goes on
    		// to the cover.
    		if(mNovel.is_public<=0){
        		Toast.makeText(getApplicationContext(), "小説公開までは表紙へ移動することは出来ません", Toast.LENGTH_SHORT).show();
    			return true;
    		}
    		intent = new Intent();
    		intent.setClass(getApplicationContext(), NovelCoverActivity.class);
    		// The cover screen receives only the novel id under "novelId", not the Parcelable
    		// novel.
    		intent.putExtra("novelId", mNovel.id);
    		myStartActivityForResult(intent, 0);
    		break;
    	default:
    		break;
    	}
    	// Returns true for every item, even ids the switch does not handle.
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
		// Any other result code, such as that of a screen closed with back, leaves the tabs as
		// they are.
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the result the editors set; the novel is fetched again, as a save may have changed it.
		if(resultCode == Constants.TORNELIA_RESULT_REFRESH){
    		// タブ表示を更新する
    		reloadDataView();
    	}
	}
}

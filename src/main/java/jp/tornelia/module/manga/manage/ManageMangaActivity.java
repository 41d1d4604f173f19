/*
 * Shows a manga owned by the user as four swipeable tabs (completed pages, drafts, detail, tags)
 * and sends the options menu to the draft editor, cover and settings screens. initTab builds the
 * tabs from mNovel, and each tab receives it under "PublicNovel". When a launched screen returns
 * TORNELIA_RESULT_REFRESH, onActivityResult remembers the current tab, reloads the manga by id and
 * rebuilds the tabs, which then reselect the remembered one. On each resume, a user who is not
 * logged in is prompted to log in.
 */
package jp.tornelia.module.manga.manage;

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
import jp.tornelia.common.FragmentMangaTag;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.manage.ManageNovelEditActivity;
import jp.tornelia.util.TabPagerAdapter;

/**
 * 自分のマンガ詳細画面 表管理タブ
 */
public class ManageMangaActivity extends NovelBaseActivity {
	
	private static final String TAG = "ManageMangaActivity";

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}

	
	/**
	 * Rebuilds every tab from scratch, so it can run again after a refresh. clearAllTabs and a new
	 * TabPagerAdapter drop the previous tabs before the four are added in the order index, draft,
	 * detail, tag.
	 */
	@Override
    public void initTab(){
                
		// The same bundle object is handed to all four addTab calls.
		final Bundle basicBundle = new Bundle();
		basicBundle.putParcelable("PublicNovel", mNovel);
		
		
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabHost.clearAllTabs();
		mTabsAdapter = new TabPagerAdapter(this, mTabHost, mTabPagerViewPager);
		
		
		{ // 完成
			TextView tv = new TextView(this);
			tv.setText("完成ページ");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12f);
			
			mTabsAdapter.addTab(mTabHost.newTabSpec("index").setIndicator(tv), FragmentManageMangaIndex.class, basicBundle);
		}
		{ // 下書き
			TextView tv = new TextView(this);
			tv.setText("下書き");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12f);
			
			mTabsAdapter.addTab(mTabHost.newTabSpec("draft").setIndicator(tv), FragmentManageMangaIndexDraft.class, basicBundle);
		}					
		{ // 詳細
			TextView tv = new TextView(this);
			tv.setText("詳細");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12f);
	
			mTabsAdapter.addTab(mTabHost.newTabSpec("detail").setIndicator(tv), FragmentManageMangaDetail.class, basicBundle);
		}	
		{ // タグ
			final TextView tv = new TextView(this);
			tv.setText("タグ");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12f);
			
			// The flag goes into the shared bundle only after the first three addTab calls, just
			// before the tag tab is added.
			basicBundle.putBoolean("selfManageFlg", true);
			mTabsAdapter.addTab(mTabHost.newTabSpec("tag").setIndicator(tv), FragmentMangaTag.class, basicBundle);
		}

		// mSelectedTab holds a tab tag such as "draft"; a null or empty value skips reselection.
		if(mSelectedTab != null && mSelectedTab.length() > 0){
			mTabHost.setCurrentTabByTag(mSelectedTab);
		}

	}
	
    
	/**
	 * オプションメニューの初期化(タップ時)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu options_menu) {
		getMenuInflater().inflate(R.menu.novel_manage, options_menu);

		return true;
	}
	
    
	/**
	 * オプションメニュー選択時の処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		// One intent is shared by the branches that launch a screen; the home and default branches
		// never use it.
		Intent intent = new Intent();
		
		switch (item.getItemId()) {
	        	
	       // 編集バー戻るボタン押下
			case android.R.id.home:
				finish();
		        return true;
	    	// Opens the draft editor with the current manga. That editor's exit dialog returns
	    	// TORNELIA_RESULT_REFRESH, and onActivityResult below answers it by rebuilding the
	    	// tabs.
	    	case R.id.action_menu_draft:
				intent.setClass(getApplicationContext(), ManageMangaDraftEditActivity.class);
		        // インテントにセット
				intent.putExtra("PublicNovel", (Parcelable) mNovel);
				myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
				break;
			case R.id.action_menu_cover:
				// The cover screen opens only for a published manga (is_public > 0). An
				// unpublished one gets a toast, a null mNovel does nothing, and in every case the
				// item counts as handled.
				if ( mNovel != null ) {
					if ( mNovel.is_public > 0 ) {
						// インテントにセット
						intent.setClass(getApplicationContext(), MangaCoverActivity.class);
			    		intent.putExtra("novelId", mNovel.id);
			    		myStartActivityForResult(intent, 0);
					} else {
						Toast.makeText(getApplicationContext(),"マンガ公開までは表紙へ移動することは出来ません",Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				break;
	    	case R.id.action_menu_config:
				intent.setClass(getApplicationContext(), ManageNovelEditActivity.class);
		        // インテントにセット
				intent.putExtra("PublicNovel", (Parcelable) mNovel);
				myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
				break;
			default:
				break;
		}
		
        // Every item, including unknown ones, is reported handled here without reaching the
        // superclass.
        return true;
			}
    
	/**
	 * Uses the same "PublicNovel" key the tabs receive.
	 */
	@Override
	public Bundle getCurrentStatusAsBundle(){
		Bundle status = new Bundle();
		status.putParcelable("PublicNovel", mNovel);
		return status;
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
    
	@Override
	protected void onStop(){
		super.onStop();
	}
    
    /**
     * 他画面から帰還した時に呼ばれる
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Order matters: the current tag is read before initTab clears the tabs, so the user lands
        // back on the tab they were viewing. Any other result code leaves the screen as it is.
        if(resultCode == Constants.TORNELIA_RESULT_REFRESH){
        	mSelectedTab = mTabHost.getCurrentTabTag();
		
    		initDataAndView(mNovel.id);
        	initTab();
        	
        }

    }

	@Override
	public void setManageSelfFlg() {
		this.mManageSelfFlg = true;
	}
    
}

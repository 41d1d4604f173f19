/*
 * Builds a screen with two tabs, one for favourite novels and one for favourite members, by tying
 * a TabHost to a ViewPager through TabPagerAdapter. Both tab fragments receive the current user's
 * id and a flag to show a title. The opening tab comes from saved state when there is any, and
 * otherwise from the "selectedTab" argument read in onCreate. getCurrentStatusAsBundle reports the
 * visible tab under that same key, so the screen can be rebuilt on it.
 */
package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentBase;
import jp.tornelia.util.TabPagerAdapter;

/**
 * お気に入り管理用のタブ付き画面
 * 
 *
 */
public class FragmentManageFavorite extends FragmentBase {
	private static final String TAG = "FragmentManageFavorite";
	
	// リストのタブ用
	TabHost mTabHost = null;
	ViewPager mViewPager = null;
	TabPagerAdapter mTabsAdapter;
	
	// 生成時に選択しているタブ
	String mSelectedTab;
	
	// 生成時処理
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 選択しているタブ
		String tab = getArguments().getString("selectedTab");
		if(tab != null && tab.length() > 0) {
			mSelectedTab = tab;
		}
	}
	
	@Override
	public Bundle getCurrentStatusAsBundle() {
		Bundle bundle = new Bundle();
		
		// 表示しているタブ
		bundle.putString("selectedTab", mTabHost.getCurrentTabTag());
		
		return bundle;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// 自分の情報を取得
		ApiDataStructure.Person myInfo = TorneliaApplication.getMyPersonInfo();
			
		View rootView = inflater.inflate(R.layout.tab_bottom, container, false);

		// TabHostを作成
		mTabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before any tab is added.
		mTabHost.setup();

		// タブ間のセパレータを消す
		mTabHost.getTabWidget().setDividerDrawable(null);
		
		// ViewPagerでFragmentを切り替える
		mViewPager = (ViewPager)rootView.findViewById(R.id.pager);
		// The adapter keeps the host and the pager in step, so each addTab below creates both a
		// tab and a pager page.
		mTabsAdapter = new TabPagerAdapter(this, mTabHost, mViewPager);

		/**
		 * 以下、TabHostに各タブを生成
		 */
		
		// 小説おきにり用のタグを作成
		Bundle favoriteNovelArgs = new Bundle();
		// Each tab's fragment class gets its own argument bundle; the tags "favnovel" and
		// "favpeople" are the values that selectedTab can use to pick a tab.
		favoriteNovelArgs.putBoolean("display_title", true);
		favoriteNovelArgs.putInt("person_id", myInfo.id);
		// タブに表示するViewを生成
		TextView tabViewFavoriteNovel = new TextView(getActivity());
		tabViewFavoriteNovel.setText("お気に入り小説");
		tabViewFavoriteNovel.setTextColor(getResources().getColor(R.color.tab_textcolor));
		tabViewFavoriteNovel.setBackgroundResource(R.color.tab_background);
		tabViewFavoriteNovel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tabViewFavoriteNovel.setTextSize(12.0f);
		
		// フレームに追加
		mTabsAdapter.addTab(mTabHost
				.newTabSpec("favnovel")
				.setIndicator(tabViewFavoriteNovel),
				FragmentFavoriteNovelManage.class, favoriteNovelArgs);
		
		// 会員おきにり用のタグを作成
		Bundle favoritePeopleArgs = new Bundle();
		favoritePeopleArgs.putBoolean("display_title", true);
		favoritePeopleArgs.putInt("person_id", myInfo.id);
		// タブに表示するViewを生成
		TextView tabViewFavoritePeople = new TextView(getActivity());
		tabViewFavoritePeople.setText("お気に入り会員");
		tabViewFavoritePeople.setTextColor(getResources().getColor(R.color.tab_textcolor));
		tabViewFavoritePeople.setBackgroundResource(R.color.tab_background);
		tabViewFavoritePeople.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tabViewFavoritePeople.setTextSize(12.0f);
		
		// フレームに追加
		mTabsAdapter.addTab(mTabHost
				.newTabSpec("favpeople")
				.setIndicator(tabViewFavoritePeople),
				FragmentFavoritePeopleManage.class, favoritePeopleArgs);
			
		// 開くタブ
		if(savedInstanceState != null) {
			// Saved state takes priority over the creation argument, so a recreated screen reopens
			// on the tab it had rather than the one it was first asked for.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("selectedTab"));
		}
		else if(mSelectedTab != null && mSelectedTab.length() > 0) {
			mTabHost.setCurrentTabByTag(mSelectedTab);
		}
		
		return rootView;		
	}		

	
}

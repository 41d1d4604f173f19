/*
 * Shows a manga's cover screen as swipeable tabs built over the inherited tab host, pager and
 * mNovel, and reports activity start and stop to Google Analytics. initTab always adds a summary
 * tab. It adds the index, detail, comment and tag tabs only when the work needs no password, and
 * every tab gets the same "PublicNovel" bundle. The comment menu opens NovelCommentFormActivity
 * for logged-in users. A TORNELIA_RESULT_REFRESH result calls refresh, reopening either the
 * current tab or the one named in the returned "tab" extra.
 */
package jp.tornelia.module.manga;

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
import jp.tornelia.module.novel.FragmentNovelComment;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelCommentFormActivity;
import jp.tornelia.util.TabPagerAdapter;

public class MangaCoverActivity extends NovelBaseActivity implements
		ViewPager.OnPageChangeListener {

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
	public void initTab() {
		// Tab周り初期化
		mTabHost.setup();
		// Removing existing tabs first means a repeated call rebuilds the tab set rather than
		// appending to it.
		mTabHost.clearAllTabs();
		mTabHost.getTabWidget().setDividerDrawable(null);

		// Adapter初期化
		mTabsAdapter = new TabPagerAdapter(this, mTabHost, mTabPagerViewPager);

		Bundle bundle = new Bundle();
		bundle.putParcelable("PublicNovel", this.mNovel);

		TextView tv;
		// 「概要」タブ
		tv = new TextView(this);
		tv.setText("概要");
		tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
		tv.setBackgroundResource(R.color.tab_background);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(12);

		mTabsAdapter
				.addTab(mTabHost.newTabSpec("summary").setIndicator(tv),
						FragmentMangaCoverSummary.class, bundle);

		// A non-zero require_password leaves only the summary tab, so the index, detail, comment
		// and tag fragments are never added for protected works.
		if (this.mNovel.require_password == 0) {
			// 「目次」タブ
			tv = new TextView(this);
			tv.setText("目次");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12);

			mTabsAdapter.addTab(
					mTabHost.newTabSpec("index").setIndicator(tv),
					FragmentMangaCoverIndex.class, bundle);

			// 「詳細」タブ
			tv = new TextView(this);
			tv.setText("詳細");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12);

			mTabsAdapter.addTab(
					mTabHost.newTabSpec("detail").setIndicator(tv),
					FragmentMangaDetail.class, bundle);

			// 「コメント」タブ
			tv = new TextView(this);
			tv.setText("コメント");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12);

			mTabsAdapter.addTab(
					mTabHost.newTabSpec("comment").setIndicator(tv),
					FragmentNovelComment.class, bundle);

			// 「タグ」タブ
			tv = new TextView(this);
			tv.setText("タグ");
			tv.setTextColor(getResources().getColor(R.color.tab_textcolor));
			tv.setBackgroundResource(R.color.tab_background);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(12);

			mTabsAdapter.addTab(mTabHost.newTabSpec("tag").setIndicator(tv),
					FragmentNovelTag.class, bundle);
		}

		// mSelectedTab, which onActivityResult sets before a refresh, restores the tab the user
		// was on. When it is null or empty, the host keeps whatever tab it already selected.
		if (mSelectedTab != null && mSelectedTab.length() > 0)
			mTabHost.setCurrentTabByTag(mSelectedTab);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_menu_comment:
			// Guests get a toast, and the tap is still reported as handled, so nothing else
			// processes it.
			if (TorneliaApplication.isLogin() == false) {
				Toast.makeText(this, "非会員の方はコメント投稿出来ません",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent intent = new Intent();
			intent.putExtra("PublicNovel", (Parcelable) this.mNovel);

			// 送り先設定
			intent.setClass(getApplicationContext(),
					NovelCommentFormActivity.class);

			myStartActivityForResult(intent, 0);
			return true;
		default:
			// Other items return false without calling super, so this activity does not pass them
			// to the base class.
			return false;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.novel, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (resultCode) {
		case Constants.TORNELIA_RESULT_REFRESH:
			// Starts from the tab currently shown, and a non-empty "tab" extra overrides it. For
			// example, a form returning "comment" makes refresh reopen the comment tab.
			mSelectedTab = mTabHost.getCurrentTabTag();
			if (intent != null) {
				String tab_selected = intent.getStringExtra("tab");
				if (tab_selected != null && tab_selected.length() > 0) {
					mSelectedTab = tab_selected;
				}
			}
			refresh(mSelectedTab);
			break;
		default:
			break;
		}
	}

	@Override
	public void setManageSelfFlg() {
		mManageSelfFlg = false;
	}
}

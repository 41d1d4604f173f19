/*
 * Base activity for an illustration detail screen. In onCreate it asks the subclass for the manage
 * flag, inflates the layout, and takes the novel from the intent, or fetches it by "novelId" when
 * the intent carries no "PublicNovel". Once the novel is known, initView swaps in a new header
 * fragment and calls the subclass's initTab to build the tabs. reloadDataView and the refresh
 * overloads rebuild the screen: reloadDataView refetches in place, while refresh relaunches this
 * class with the novel or its id. mSelectedTab carries the tab to restore across these rebuilds.
 */
package jp.tornelia.module.illust;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.TorneliaVolleyErrorListener;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelHeadPage1;
import jp.tornelia.common.FragmentNovelHeadPage2;
import jp.tornelia.models.ModelPublicNovel;
import jp.tornelia.util.TabPagerAdapter;

/**
 * イラスト詳細表示用アクティビティのベースクラス<br>
 * タブ構成と管理フラグはサブクラスで設定する。
 */
public abstract class IllustBaseActivity extends BaseActivity 
                                 implements ViewPager.OnPageChangeListener {
	private static final String TAG = "NovelBaseActivity";

	public static final int REQUEST_CODE = 1;
	public View mFragmentView;
	public ImageView mImageViewOvalLeft;
	public ImageView mImageViewOvalRight;
	public ViewPager mViewPager;

	public Boolean mManageSelfFlg = false;

	public ApiDataStructure.PublicNovel mNovel;
	public int mNovelId;
	/**
	 * Tag of the tab to select once the tabs are built. It comes from the "tab" intent extra, or
	 * from the current tab when reloading.
	 */
	public String mSelectedTab;
	public TabPagerAdapter mTabsAdapter;
	public TabHost mTabHost = null;
	public ViewPager mTabPagerViewPager = null;
	List<ApiDataStructure.NovelSection> mNovelSectionList;
	public void setNovelSectionList(List<ApiDataStructure.NovelSection> novelSectionList) {
		mNovelSectionList = novelSectionList;
	}
	public List<ApiDataStructure.NovelSection> getNovelSectionList() {
		return mNovelSectionList;
	}
	/**
	 * Each call runs initView, which replaces the header fragment and rebuilds the tabs.
	 */
	public void resetNovelDataAndView(ApiDataStructure.PublicNovel novel) {
		mNovel = novel;
		initView();
	}

	public void reloadDataView() {
		// The current tab is saved before refetching, so initTab can select it again after the
		// rebuild.
		mSelectedTab = mTabHost.getCurrentTabTag();
		// Uses the loaded novel's id, and falls back to the id from the intent when no novel has
		// been loaded yet.
		initDataAndView(mNovel != null ? mNovel.id : mNovelId);
	}

	/**
	 * Two pages: page 0 is the first novel head page, which also receives the manage flag, and
	 * page 1 is the second.
	 */
	public class headPageAdapter extends FragmentStatePagerAdapter {

		public headPageAdapter(FragmentManager fm) {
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
			args.putParcelable("PublicNovel", IllustBaseActivity.this.mNovel);

			if (position == 0) {
				args.putBoolean("manageSelfFlg", IllustBaseActivity.this.mManageSelfFlg);
				fragment = new FragmentNovelHeadPage1();
			} else {
				fragment = new FragmentNovelHeadPage2();
			}
			fragment.setArguments(args);
			return fragment;
		}
	}

	/**
	 * mNovel must be set before this runs. The header replaces any earlier one (a reload, or the
	 * one restored after recreation). commit only schedules it, so it may attach after initTab has
	 * built the tabs; it may run from a fetch answered after the state was saved.
	 */
	public void initView() {
		Bundle headArgs = new Bundle();
		headArgs.putParcelable("PublicNovel", mNovel);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment headFragment = new FragmentIllustlHeadPageLeft();
		headFragment.setArguments(headArgs);
		transaction.replace(R.id.headerContainer, headFragment, "fagmentNovelHedater");
		transaction.commitAllowingStateLoss();
		initTab();
	}

	/**
	 * Only a successful fetch builds the views. An error is told to the user, and leaves the
	 * screen without header or tabs.
	 */
	public void initDataAndView(final int novelId) {
		// The novel is cast from res.getApiData(), so the request must answer with a PublicNovel.
		// The success path goes through resetNovelDataAndView, which stores the novel and then
		// rebuilds the views.
		ModelPublicNovel model = new ModelPublicNovel(this);
		model.requestData(novelId, new Response.Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult res) {
				ApiDataStructure.PublicNovel novel = (ApiDataStructure.PublicNovel)res.getApiData();
				resetNovelDataAndView(novel);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				new TorneliaVolleyErrorListener(IllustBaseActivity.this).onErrorResponse(err);
			}
		});

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setManageSelfFlg runs before the layout is set and before any fragment is built, so the
		// flag is ready when header and tab arguments are made.
		setManageSelfFlg();
		setBaseView(R.layout.activity_illust_cover);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabPagerViewPager = (ViewPager) findViewById(R.id.pager);

		Intent intent = getIntent();

		mNovel = intent.getParcelableExtra("PublicNovel");


		String tabName = intent.getStringExtra("tab");
		if (tabName != null && tabName.length() > 0) {
			mSelectedTab = tabName;
		}

		// 作品データが渡されていなければIDから取得する
		if (mNovel == null) {
			// When the intent carries neither "PublicNovel" nor "novelId", the id defaults to 0,
			// and that id is what gets fetched.
			mNovelId = intent.getIntExtra("novelId", 0);
			initDataAndView(mNovelId);
		} else {
			// mNovelId is set in both branches before onCreate returns, so subclasses can read it
			// right after super.onCreate.
			mNovelId = mNovel.id;
			initView();
		}
	}

	abstract public void setManageSelfFlg();
	abstract public void initTab();

	/**
	 * Returns a new bundle holding only the current novel under "PublicNovel".
	 */
	public Bundle getCurrentStatusAsBundle() {
		Bundle args = new Bundle();
		args.putParcelable("PublicNovel", mNovel);
		return args;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Page 0 shows the left oval at full alpha (255) and the right one faint (50); any other
		// page swaps the two.
		if (position == 0) {
			mImageViewOvalLeft.setAlpha(255);
			mImageViewOvalRight.setAlpha(50);
		} else {
			mImageViewOvalLeft.setAlpha(50);
			mImageViewOvalRight.setAlpha(255);
		}
	}

	/**
	 * Relaunches this activity class with the given novel, and with the tab when one is named.
	 * FLAG_ACTIVITY_CLEAR_TOP closes the activities stacked above an existing instance of this
	 * class in the task.
	 */
	public void refresh(ApiDataStructure.PublicNovel novel, String tab) {
		Intent intent = new Intent(this, getClass());
		if (tab != null && tab.length() > 0) {
			intent.putExtra("tab", tab);
		}
		intent.putExtra("PublicNovel", (Parcelable) novel);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myStartActivity(intent, Constants.ANIMATION_TYPE_REFRESH);
	}
	public void refresh(String tab) {
		Intent intent = new Intent(this, getClass());
		if (tab != null && tab.length() > 0) {
			intent.putExtra("tab", tab);
		}
		// Only the id is passed here, so the relaunched screen goes through initDataAndView and
		// fetches fresh data. mNovel must already be loaded.
		intent.putExtra("novelId", mNovel.id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myStartActivity(intent, Constants.ANIMATION_TYPE_REFRESH);
	}
}

/*
 * Shared base for the novel and manga detail screens. It gets the work either as a parcel in the
 * intent or by fetching it by id, then draws a header fragment and hands tab building to
 * subclasses through initTab. setManageSelfFlg and initTab are the subclass hooks. refresh
 * restarts the same concrete activity with new extras, while reloadDataView fetches again in place
 * and remembers the current tab.
 */
package jp.tornelia.module.novel;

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
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelHeadPage1;
import jp.tornelia.common.FragmentNovelHeadPage2;
import jp.tornelia.models.ModelPublicNovel;
import jp.tornelia.util.TabPagerAdapter;

/**
 * 小説、マンガ共通のベース
 * 
 * 
 */
public abstract class NovelBaseActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = "NovelBaseActivity";

	public View mFragmentView;

	public TabPagerAdapter mTabsAdapter;

	public ViewPager mViewPager;

	/**
	 * 所持小説データ
	 */
	public ApiDataStructure.PublicNovel mNovel;

	/**
	 * 小説ID
	 */
	public int mNovelId;

	/**
	 * ヘッダ部のOvalLeft
	 */
	public ImageView mImageViewOvalLeft;
	/**
	 * ヘッダ部のOvalRight
	 */
	public ImageView mImageViewOvalRight;

	/**
	 * 各ページの目次
	 */
	List<ApiDataStructure.NovelIndex> mNovelIndexList;

	/**
	 * 各ページの本文情報
	 */
	List<ApiDataStructure.NovelSection> mNovelSectionList;

	/**
	 * 選択されたタブを保持する。
	 */
	public String mSelectedTab;

	/**
	 * RequestCodeの保存
	 */
	public final static int REQUEST_CODE = 1;

	/**
	 * 自分が作成しているデータかをBooleanでもつ
	 */
	public Boolean mManageSelfFlg = false;

	/**
	 * Bound in onCreate; reloadDataView reads its current tab tag before fetching again.
	 */
	public TabHost mTabHost = null;

	public ViewPager mTabPagerViewPager = null;

	public void setNovelSectionList(List<ApiDataStructure.NovelSection> novelSectionList) {
		this.mNovelSectionList = novelSectionList;
	}

	public List<ApiDataStructure.NovelSection> getNovelSectionList() {
		return this.mNovelSectionList;
	}

	public void setNovelIndexList(List<ApiDataStructure.NovelIndex> novelIndexList) {
		this.mNovelIndexList = novelIndexList;
	}

	public List<ApiDataStructure.NovelIndex> getNovelIndexList() {
		return this.mNovelIndexList;
	}

	/**
	 * 選択内容が変わった時の再読み込み
	 * 
	 * @param novel　再読み込みする小説
	 */
	public void resetNovelDataAndView(ApiDataStructure.PublicNovel novel) {
		/* データを変更して再読込 */
		mNovel = novel;
		// Only mNovel changes here; mNovelId keeps its old value. initView then replaces the header
		// and rebuilds the tabs.
		initView();
	}

	/**
	 * データとViewを最初から設定しなおす。
	 */
	public void reloadDataView() {
		/* 現在選択されたタブを保持 */
		this.mSelectedTab = mTabHost.getCurrentTabTag();

		/* 小説データを再取得 */
		initDataAndView(null != mNovel ? mNovel.id : mNovelId);
	}

	/**
	 * タイトルを含むヘッダの書き出し。
	 */
	public void initView() {
		/* ヘッダ部の表示用データを準備 */
		Bundle bundle = new Bundle();
		// The header gets the current mNovel and the ownership flag, so setManageSelfFlg must run
		// before this.
		bundle.putParcelable("PublicNovel", mNovel);
		/* 自分が作っているかどうかをBooleanに設定 */
		bundle.putBoolean("manageSelfFlg", mManageSelfFlg);

		/* ヘッダ部分 */
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment f = new FragmentNovelHeadPage1();
		f.setArguments(bundle);
		// replace: a rebuild shows the new header in place of the old one.
		ft.replace(R.id.headerContainer, f, "fagmentNovelHedater");
		// commit is asynchronous, so the header fragment attaches after this method returns. A
		// fetched novel may arrive after the state was saved, so a lost state is allowed.
		ft.commitAllowingStateLoss();

		/* タブ部分 */
		initTab();
	}

	/**
	 * 小説データを設定する。
	 * 
	 * @param novelId　設定したい小説のID
	 */
	public void initDataAndView(int novelId) {
		/* 小説データを取得 */
		ModelPublicNovel mpn = new ModelPublicNovel(this);
		// The request answers later through Volley. On success mNovel is replaced and the screen
		// redrawn. Errors are ignored and leave the screen as it was, with no header if this is
		// the first load.
		mpn.requestData(novelId, new Response.Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult apiResult) {
				/* 通常利用時とデータを置き換える */
				resetNovelDataAndView((ApiDataStructure.PublicNovel) apiResult.getApiData());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	/**
	 * 自分が作成したが、それとも何かを閲覧しているか判断しBooleanを設定する。
	 */
	public abstract void setManageSelfFlg();

	/**
	 * Viewを準備する
	 * 
	 * @param savedInstanceState セーブインスタンスの内容
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is set before the findViewById calls, and setManageSelfFlg runs before either
		// path below reads mManageSelfFlg.
		setBaseView(R.layout.fragment_detail_common);

		/* 本部分（ストーリー・感想タブ部分）の準備 */
		setManageSelfFlg();
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabPagerViewPager = (ViewPager) findViewById(R.id.pager);

		/*
		 * タブ、通知の選択で作品IDが変わった時のための対応。 作品IDをintentに格納させる。
		 */
		Intent intent = getIntent();

		/*
		 * 小説データの取得と設定
		 */
		/* 小説データを準備 */
		mNovel = intent.getParcelableExtra("PublicNovel");

		/* 作品のデータを指定のタブに移動 */
		String selectedTab = intent.getStringExtra("tab");
		// An empty or missing 'tab' extra keeps mSelectedTab as it was.
		if (null != selectedTab && selectedTab.length() > 0) {
			mSelectedTab = selectedTab;
		}

		// With a parcel the screen draws at once. Otherwise the id is taken from 'novelId', which
		// defaults to 0 when absent, and the header waits for the fetch.
		if (null == mNovel) {
			/* 小説IDを取得しデータを更新 */
			mNovelId = intent.getIntExtra("novelId", 0);
			initDataAndView(mNovelId);
		} else {
			/* 小説IDを取得しデータを参照して小説IDを確定 */
			mNovelId = mNovel.id;
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Holds only the current novel, under the same 'PublicNovel' key that onCreate reads.
	 */
	public Bundle getCurrentStatusAsBundle() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("PublicNovel", mNovel);
		return bundle;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Page 0 is the index and any other page is the reading part; the oval for the selected
		// side gets alpha 255 and the other gets 50. Both ovals must be set before the pages
		// change.
		if (position == 0) {
			/* 目次部分が選択された */
			mImageViewOvalLeft.setAlpha(255);
			mImageViewOvalRight.setAlpha(50);
		} else {
			/* 本文を読む部分が選択された */
			mImageViewOvalLeft.setAlpha(50);
			mImageViewOvalRight.setAlpha(255);
		}
	}

	/**
	 * Activityの再起動。データを変更 開くTabを指定
	 * 
	 * @param lPublicNovel 取得した小説Jsonデータ
	 * @param tab　指定タブ
	 */
	public void refresh(ApiDataStructure.PublicNovel lPublicNovel, String tab) {
		Intent intent = new Intent(this, getClass());
		// Extras use the keys onCreate reads: 'tab' when it is not empty, and 'PublicNovel' so the
		// restarted screen skips the fetch.
		if (null != tab && tab.length() > 0) {
			intent.putExtra("tab", tab);
		}
		intent.putExtra("PublicNovel", (Parcelable) lPublicNovel);
		// アニメーションなしでアクティビティ遷移
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// CLEAR_TOP closes any activities above an existing instance of this class in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myStartActivity(intent, Constants.ANIMATION_TYPE_REFRESH);
	}

	/**
	 * Activityの再起動。データは変更せず現在持っているものを再読込。　開くTabを指定
	 * 
	 * @param tab　Activity再起動後に開くタブの指定
	 */
	public void refresh(String tab) {
		Intent intent = new Intent(this, getClass());
		if (null != tab && tab.length() > 0) {
			intent.putExtra("tab", tab);
		}
		// Only the id is passed, so the restarted screen goes through the fetch path in onCreate;
		// mNovel must not be null here.
		intent.putExtra("novelId", mNovel.id);
		// アニメーションなしでアクティビティ遷移
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myStartActivity(intent, Constants.ANIMATION_TYPE_REFRESH);
	}

	/**
	 * Called at the end of every initView, so it runs again on each reload.
	 */
	public abstract void initTab();

	/**
	 * タイトルなどを含む上部表示
	 */
	public class headPageAdapter extends FragmentStatePagerAdapter {
		/**
		 * Pager adapter for two header pages, each built fresh with the current mNovel when the
		 * pager asks for it.
		 */
		public headPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// 小説データを設定
			Bundle bundle = new Bundle();
			bundle.putParcelable("PublicNovel", mNovel);
			Fragment fragment;
			// Only the first page receives the ownership flag; page 1 gets just the novel.
			if (position == 0) {
				// 小説データ、ユーザーデータを含む上部表示
				bundle.putBoolean("manageSelfFlg", mManageSelfFlg);
				fragment = new FragmentNovelHeadPage1();
			} else {
				// 小説マーク部分の表示
				fragment = new FragmentNovelHeadPage2();
			}
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}

/*
 * Shows a novel one section per page in a ViewPager, plus one extra trailing page after the last
 * section. The section index comes from TmpListNovelIndexHolder or, if that holds nothing, from
 * the index API. Bodies are fetched lazily for the current page and its neighbours. They are
 * stored in a list parallel to the index that the adapter reads when it builds each page fragment.
 * The seek bar and the pager mirror each other. Taps on the page turn it or toggle the menu layer.
 * Font size and colour choices are saved in the "settings" preferences. Each section's view count
 * is posted to the server on pause.
 */
package jp.tornelia.module.novel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaListener;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiDataStructure.NovelIndex;
import jp.tornelia.api.ApiDataStructure.SectionBody;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.models.Bookmark;
import jp.tornelia.models.FavoriteBase;
import jp.tornelia.models.FavoriteNovel;
import jp.tornelia.models.NovelLike;
import jp.tornelia.models.TmpListNovelIndexHolder;
import jp.tornelia.util.MyViewPager;
import jp.tornelia.util.NovelTouchWrapper;

/**
 * initPage must run before createNovelSecton, because the fetch reads mPageMax and mAdapter, which
 * initPage sets.
 */
public class NovelSectionActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener, TorneliaFontSetListener{
	public static final int TITLE_FONT_SIZE_PLUS = 2;
	private static final int ALPHA_INACTIVE = 50;
	private static final int ALPHA_ACTIVE = 255;
	private static final String TAG = "NovelSectionActivity";
	LinearLayout mLayoutProgressInfo;
	LinearLayout mLayoutGuideLayer;
	RelativeLayout mLayoutMenuLayer;
	TextView mTextViewProgress;
	ImageView mActionViewBookmarkImageView;
	ImageView mActionViewLike;
	ImageView mActionViewFavorite;
	ImageView mActionViewFont;
	TextView mTextViewBtnClose;
	TextView mTextViewBtnShare;
	/**
	 * Number of pager pages: the section count plus the trailing page, so 5 sections give 6.
	 */
	int mPageMax;
	SeekBar mSeekBar;
	ViewPager mPager;
	MyAdapter mAdapter;
	NovelTouchWrapper mPageContainer;
	ShareActionProvider mShareActionProvider;
	ActionProvider mFontActionProvider;
	/**
	 * Makes the help dialog check in onResume run only once per activity instance.
	 */
	Boolean mHelpDialogDisplayFlg = true;
	ActionMode mActionMode;
	TorneliaFontSetListener mCurrentFontSetListener;
	public void setCurrentFontSetListener(TorneliaFontSetListener listener) {
		mCurrentFontSetListener = listener;
	}

	TabHost mTabHost;
	/**
	 * Both lists stay index-aligned: position i of mSectionBodyList holds the body for
	 * mNovelIndexList entry i.
	 */
	ArrayList<NovelIndex> mNovelIndexList;
	ArrayList<SectionBody> mSectionBodyList;
	ApiDataStructure.PublicNovel mNovel;

	private final int DIR_LEFT = -1;
	private final int DIR_RIGHT = 1;
	int mFontSize = 14;
	Boolean mIsNormalColorFlg = true;
	/**
	 * Views per section id since the last send; onPause posts these counts and then starts a new
	 * map.
	 */
	SparseIntArray mAccessCntForStats = new SparseIntArray();

	//メニューの表示状態
	private Boolean menuDisplayFlg = false; 
	/**
	 * True while the menu is shown only because the trailing page is selected. This lets
	 * onPageSelected hide it again on leaving without overriding a menu the user opened by
	 * tapping.
	 */
	private Boolean menuDisplayFlgInLastPage = false; 

	//progressDialog表示/非表示ロックを
	private int mProgressCount = 0;

	//お気に入り/いいね
	private FavoriteNovel mNovelFavorite;
	private NovelLike mNovelLike;
	Boolean mFavoriteFlg = false;
	Boolean mLikableFlg = false;
	/**
	 * Previous pager position, compared in onPageSelected to tell a one-page swipe from a jump.
	 */
	int mSelectedPosition = 0;
	int mPrevSelectedPosition = 0;
	/**
	 * Passed to each section page fragment as "novelFontSize"; it is set through setNovelFont and
	 * is separate from mFontSize.
	 */
	int mNovelFontSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.novel_section_wrappter);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_black));
		ab.hide();

		Intent intent = getIntent();
		mNovel = intent.getParcelableExtra("PublicNovel");
		// The holder is keyed by novel id and its data is unset once read, so a later recreation
		// of the activity falls back to the API request.
		mNovelIndexList = TmpListNovelIndexHolder.getAndUnsetData(mNovel.id);
		
		mSelectedPosition = intent.getIntExtra("position", 0);
		mPrevSelectedPosition = mSelectedPosition; 

		mTextViewProgress = (TextView)findViewById(R.id.textViewProgress);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPageContainer = (NovelTouchWrapper)findViewById(R.id.pageContainer);
		mPageContainer.setOnGestureListener(new NovelGestureListener());
		
		// With no index at hand, the page setup runs later in the API response callback. That
		// callback builds the same placeholder list and prefetches the same way as the else
		// branch.
		if (mNovelIndexList == null) {
			//データ取得
			requestNovelSectionData(mNovel.id);
		} else {
			int count = mNovelIndexList.size();
			// One empty SectionBody per section keeps the positions aligned before any body
			// arrives; createNovelSecton later replaces entries in place.
			mSectionBodyList = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				mSectionBodyList.add(new SectionBody());
			}
			initPage(mSelectedPosition);
			// Prefetches the selected section and both neighbours. Out-of-range positions, such as
			// -1 on the first page, are dropped by createNovelSecton's bounds check.
			createNovelSecton(mNovel.id, mSelectedPosition - 1);
			createNovelSecton(mNovel.id, mSelectedPosition);
			createNovelSecton(mNovel.id, mSelectedPosition + 1);
		}


		//初回起動時のヘルプ
		mLayoutProgressInfo = (LinearLayout)findViewById(R.id.layoutProgressInfo);
		mLayoutGuideLayer = (LinearLayout)findViewById(R.id.layoutGuideLayer);
		mLayoutMenuLayer = (RelativeLayout)findViewById(R.id.layoutMenuLayer);
		mTextViewBtnClose= (TextView)findViewById(R.id.textViewBtnClose);
		mTextViewBtnShare= (TextView)findViewById(R.id.textViewBtnShare);
		mActionViewFavorite = (ImageView)findViewById(R.id.actionViewFavorite);
		mActionViewFavorite.setOnClickListener(this);
		mActionViewLike = (ImageView)findViewById(R.id.actionViewLike);
		mActionViewLike.setOnClickListener(this);
		mActionViewBookmarkImageView = (ImageView)findViewById(R.id.actionViewBookmark);
		mActionViewBookmarkImageView.setOnClickListener(this);
		// Bookmark and font icons start dimmed; they light up only after a bookmark succeeds or
		// while the font dialog is open.
		mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_INACTIVE);
		mActionViewFont = (ImageView)findViewById(R.id.actionViewFont);
		mActionViewFont.setOnClickListener(this);
		mActionViewFont.getBackground().setAlpha(ALPHA_INACTIVE);

		mNovelFavorite = new FavoriteNovel(this, mNovel.id);
		mNovelFavorite.setOnChangeListener(new FavoriteBase.onChageFavoriteStateListener() {
			@Override
			public void onChangeState(Boolean isFav) {
				if (isFav) {
					mActionViewFavorite.getBackground().setAlpha(ALPHA_ACTIVE);
					mActionViewFavorite.invalidate();
				} else {
					mActionViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
					mActionViewFavorite.invalidate();
				}
			}
		});

		mNovelLike = new NovelLike(this, mNovel.id);
		mNovelLike.setOnChangeListener(new NovelLike.onChageLikeStateListener() {
			@Override
			public void onChangeState(Boolean isLike) {
				if (isLike) {
					mActionViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
					mActionViewLike.invalidate();
				} else {
					mActionViewLike.getBackground().setAlpha(ALPHA_ACTIVE);
					mActionViewLike.invalidate();
				}
			}
		});
		// Both icons are first reset to the dimmed state. The setCurrentStatus calls below then
		// report the stored state through the listeners registered above.
		mActionViewLike.getBackground().setAlpha(ALPHA_INACTIVE);
		mActionViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
		
		mActionViewLike.invalidate();
		mActionViewFavorite.invalidate();
		mNovelFavorite.setCurrentStatus();
		mNovelLike.setCurrentStatus();
		
		mTextViewBtnClose.setOnClickListener(this);
		mTextViewBtnShare.setOnClickListener(this);
		// The saved font size and colour mode are loaded only after the pages are set up here.
		// setFontSize and togglePageColor apply them to the pages that are shown.
		SharedPreferences sf = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		mFontSize = sf.getInt("novel_body_font", 14);
		mIsNormalColorFlg = sf.getBoolean("novel_body_color", true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final LinearLayout layoutGuideLayer = mLayoutGuideLayer;
		final RelativeLayout layoutMenuLayer = mLayoutMenuLayer;
		Animation animGuid = new AlphaAnimation(1.0f, 0.0f);
		Animation animMenu = new AlphaAnimation(1.0f, 0.0f);

		// Both overlays stay fully visible for 900 ms, then fade to transparent over 300 ms.
		animGuid.setStartOffset(900);
		animMenu.setStartOffset(900);
		animGuid.setDuration(300);
		animMenu.setDuration(300);
		animMenu.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the fade, both layers are removed from layout so they stop covering the
				// page.
				layoutGuideLayer.setVisibility(ViewGroup.GONE);
				layoutMenuLayer.setVisibility(ViewGroup.GONE);
				// The help dialog is shown once per activity instance, after the first fade, and
				// only if the user has not disabled it in preferences.
				if (mHelpDialogDisplayFlg) {
					SharedPreferences sf = getSharedPreferences("settings", Context.MODE_PRIVATE);
					if (!sf.getBoolean("help_novel_section_disabled", false)) {
						displayHelpDialog("操作説明", R.layout.help_novel_section, "help_novel_section_disabled");
					}
					mHelpDialogDisplayFlg = false;
				}
			}
		});

		LayoutAnimationController controllerGuid = new LayoutAnimationController(animGuid);
		LayoutAnimationController controllerMenu = new LayoutAnimationController(animMenu);

		mLayoutGuideLayer.setLayoutAnimation(controllerGuid);
		mLayoutMenuLayer.setLayoutAnimation(controllerMenu);
		mLayoutGuideLayer.startLayoutAnimation();
		mLayoutMenuLayer.startLayoutAnimation();

		mLayoutGuideLayer.invalidate();
		mLayoutMenuLayer.invalidate();
	}

	/**
	 * ViewPagerの初期化
	 * 
	 * @param pagePosition
	 */
	private void initPage(int pagePosition) {
		FragmentManager fm = getSupportFragmentManager();
		mTextViewProgress.setText(String.valueOf(pagePosition) + "/" + String.valueOf(mPageMax));

		//最終ページ分を追加
		mPageMax = mNovelIndexList.size() + 1;
		// The seek bar runs from 0 to the last page index; with 5 sections, mPageMax is 6 and the
		// maximum is 5.
		int maxPageFromZero = mPageMax - 1;
		mSeekBar.setMax(maxPageFromZero);
		mSeekBar.setProgress(pagePosition);
		mAdapter = new MyAdapter(fm, mNovelIndexList, mSectionBodyList);
		mPager.setAdapter(mAdapter);
		setProgressText();
		// Listeners are attached only after the first position is set, so this initial jump does
		// not pass through onPageSelected or onProgressChanged.
		mPager.setCurrentItem(mSeekBar.getProgress());
		mPager.setOnPageChangeListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * 目次データ取得
	 * 
	 * @param novelId
	 */
	public void requestNovelSectionData(final int novelId) {
		String url = Constants.URL_BASE + "api/novel/" + novelId + "/index";
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		ApiRequest request = new ApiRequest(Method.GET, url, null, new Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult response) {
				// The response replaces the whole index list. The callback then builds matching
				// placeholders, initialises the pager and prefetches around mSelectedPosition, as
				// onCreate does.
				mNovelIndexList = (ApiDataStructure.ListNovelIndex) response.getApiData();
				int count = mNovelIndexList.size();
				mSectionBodyList = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					mSectionBodyList.add(new SectionBody());
				}
				initPage(mSelectedPosition);
				createNovelSecton(novelId, mSelectedPosition - 1);
				createNovelSecton(novelId, mSelectedPosition);
				createNovelSecton(novelId, mSelectedPosition + 1);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getApplicationContext(), "エラーが発生しました", Toast.LENGTH_SHORT).show();
				hideProgressBar();
			}
		}, ApiDataStructure.ListNovelIndex.class, this);
		// Uses a 10 second timeout, one retry and a backoff multiplier of 1.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
		queue.add(request);
	}

	/**
	 * 小説データ取得
	 * @param novelId
	 * @param position
	 */
	@SuppressWarnings("unchecked")
	public void createNovelSecton(final int novelId, final int position) {
		// mPageMax - 1 equals the section count, so the trailing page is never fetched. With 5
		// sections, only positions 0 to 4 pass this check.
		if (position < 0 || mPageMax - 1 <= position) {
			return;
		}
		//データが取得済みの場合
		if(!mAdapter.isBodyEmpty(position)) {
			return;
		}

		// The first request in a burst runs without the progress bar, and any further concurrent
		// request shows it. Example: onCreate's three calls leave the count at 3, and the bar is
		// shown for the second and third.
		if (1 <= mProgressCount) {
			//一度リクエストを挟んだらプログレスバーを表示する
			showProgressBar();
		}
		mProgressCount++;

		// The section is addressed by the id stored in the index entry at this position, not by
		// the position itself.
		String url = Constants.URL_BASE + "api/novel/" + novelId + "/sectionBody/" + String.valueOf(mNovelIndexList.get(position).id);
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		queue.add(new ApiRequest(Method.GET, url, null, new Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult response) {
				try {
					// The loaded body replaces the placeholder at the same position, so the next
					// getItem call for that page reads real text.
					mSectionBodyList.set(position, (ApiDataStructure.SectionBody) response.getApiData());
				} catch (IndexOutOfBoundsException e) {
					Log.d(TAG, e.getMessage());
				}

				Fragment f = mAdapter.getItem(position);
				mAdapter.replace(position, f);
				// Because getItemPosition returns POSITION_NONE, this notification makes the pager
				// rebuild its live pages, which now pick up the new body.
				mAdapter.notifyDataSetChanged();

				if (0 <= mProgressCount) {
					mProgressCount--;
				}
				// The progress bar is hidden only when the last pending request has completed; if
				// a request fails, the error path below does the same.
				if (mProgressCount == 0) {
					hideProgressBar();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (0 <= mProgressCount) {
					mProgressCount--;
				}
				if (mProgressCount == 0) {
					hideProgressBar();
				}
				Toast.makeText(getApplicationContext(), "エラーが発生しました", Toast.LENGTH_SHORT).show();
				hideProgressBar();
			}
		}, ApiDataStructure.SectionBody.class, this));
	}

	public void setNovelFont(int size) {
		mNovelFontSize = size;
	}

	private void setProgressText() {
		// Shows the page as 1-based over the total including the trailing page, for example "6/6"
		// on the trailing page of a 5-section novel.
		mTextViewProgress.setText(String.valueOf(mSeekBar.getProgress()+1) + "/" + String.valueOf(mPageMax));
	}

	/**
	 * 小説本文のスワイプ時に呼ばれる
	 */
	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * スワイプ後の着地時に呼ばれる
	 */
	public void onPageSelected(int position) {
		// Positions past the trailing page are ignored; the trailing page itself has position
		// equal to the section count.
		if (position > mNovelIndexList.size()) {
			return;
		}

		//メニューの表示
		if (position == mNovelIndexList.size()) {
			//if last page
			disablePagerSwipe();
			showMenu();
			menuDisplayFlgInLastPage = true;
		} else {
			enablePagerSwipe();
			// The menu is hidden only if it was opened by reaching the trailing page, not by the
			// user's centre tap.
			if (menuDisplayFlgInLastPage && !menuDisplayFlg) {
				hideMenu();
			}
			menuDisplayFlgInLastPage = false;
		}

		//しおりアイコンを非アクティブ表示に戻す
		mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_INACTIVE);

		// The listener is detached while the bar is moved, so onProgressChanged does not call
		// setCurrentItem back into the pager.
		mSeekBar.setOnSeekBarChangeListener(null);
		mSeekBar.setProgress(position);
		mSeekBar.setOnSeekBarChangeListener(this);
		setProgressText();

		// A step of one page prefetches only the next page in that direction, since the current
		// page was already prefetched as a neighbour. Any other jump, such as a seek-bar drag from
		// 2 to 7, prefetches 6, 7 and 8.
		int diff = position - mPrevSelectedPosition;
		if (diff == DIR_RIGHT) {
			createNovelSecton(mNovel.id, position+1);
		} else if (diff == DIR_LEFT){
			createNovelSecton(mNovel.id, position-1);
		} else {
			//select paging position
			createNovelSecton(mNovel.id, position+1);
			createNovelSecton(mNovel.id, position);
			createNovelSecton(mNovel.id, position-1);
		}
		mPrevSelectedPosition = position;
		
		//小説アクセス判定カウントの加算
		if(position < mNovelIndexList.size()) {
			NovelIndex currentNidx = mAdapter.mNovelSectionList.get(position);
			int cnt = mAccessCntForStats.get(currentNidx.id, 0);
			mAccessCntForStats.put(currentNidx.id, cnt + 1);
			Log.d(TAG, String.valueOf(cnt));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//小説アクセス判定API送信
		RequestQueue queue = TorneliaApplication.getRequestQueue();
		Map<String, String> p = new HashMap<String, String>();
		p.put("os", "android");

		// Each section's count is sent as parameter "id_<sectionId>" next to "os"=android. For
		// example, two views of section 12 give id_12=2.
		for (int i = 0; i < mAccessCntForStats.size(); i++) {
			int currentId = mAccessCntForStats.keyAt(i);
			p.put("id_"+currentId, String.valueOf(mAccessCntForStats.get(currentId)));
		}
		String url = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/access";
		queue.add(new ApiRequest(Method.POST, url, p
				, new Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult response) {
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		}, null, this));
		// Counts are reset after each send, so the next pause reports only views since this one.
		mAccessCntForStats = new SparseIntArray();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setProgressText();
		// Moving the pager here triggers onPageSelected, which updates the text again and
		// prefetches around the new page.
		int page = mSeekBar.getProgress();
		mPager.setCurrentItem(page);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void addBookmark(int pageNo) {
		if (mNovelIndexList == null || mNovelIndexList.size() < 1) {
			return ;
		}
		// The trailing page has no section to bookmark.
		if (pageNo >= mNovelIndexList.size()) {
			return ;
		}

		NovelIndex nidx = mNovelIndexList.get(pageNo);
		Bookmark bookmark = new Bookmark(this);
		// Logged-in users save bookmarks on the server; otherwise the bookmark is stored locally
		// together with the novel's page count (the trailing page is none).
		if (TorneliaApplication.isLogin()) {
			bookmark.addBookmarkToServer(mNovel.id, nidx.id, new TorneliaListener.TorneliaSuccessListener<ApiResult>() {
				@Override
				public void onSuccess(ApiResult result) {
					mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_ACTIVE);
					mActionViewBookmarkImageView.invalidate();
					Toast.makeText(getApplicationContext(), "しおりを挟みました", Toast.LENGTH_SHORT).show();
				}
			}, new TorneliaListener.TorneliaErrorListener() {
				@Override
				public void onError(String msg, int res_id, Object extra) {
					Toast.makeText(getApplicationContext(), "しおりを挟みませんでした", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			bookmark.addBookmarkToLocal(mNovel, nidx, mNovelIndexList.size(), new TorneliaListener.TorneliaSuccessListener<ApiResult>() {
				@Override
				public void onSuccess(ApiResult result) {
					mActionViewBookmarkImageView.getBackground().setAlpha(ALPHA_ACTIVE);
					mActionViewBookmarkImageView.invalidate();
					Toast.makeText(getApplicationContext(), "しおりを挟みました", Toast.LENGTH_SHORT).show();
				}
			}, new TorneliaListener.TorneliaErrorListener() {
				@Override
				public void onError(String msg, int res_id, Object extra) {
					Toast.makeText(getApplicationContext(), "しおりを挟みませんでした", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 小説が最後のページかを調べる
	 * @return Boolean
	 */
	public Boolean isNovelLastPage() {
		if (!(mAdapter == null || mPager == null)) {
			// Matches only the trailing page, because getCount includes that extra page.
			if (mAdapter.getCount() == mPager.getCurrentItem()+1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.textViewBtnClose:
			this.finish();
			return ;
		case R.id.actionViewBookmark:
			//しおりをローカルかサーバーに保存
			addBookmark(mPager.getCurrentItem());
			break;
			
		case R.id.actionViewLike:
			if (TorneliaApplication.isLogin()) {
				mNovelLike.doLike();
			} else {
				Toast.makeText(this, "会員のみが利用できます", Toast.LENGTH_SHORT).show();
				// The "like" and "favourite" actions need a logged-in user; guests get a toast and
				// no state change.
				return ;
			}
			break;
			
		case R.id.actionViewFavorite:
			if (TorneliaApplication.isLogin()) {
				mNovelFavorite.toggleFavoriteStatus();
			} else {
				Toast.makeText(this, "会員のみが利用できます", Toast.LENGTH_SHORT).show();
				return ;
			}
			break;
			
		case R.id.actionViewFont:
			//フォントの設定
			DialogFragment dialog = FragmentDialogNovelSectionMenuFont.newInstance(mFontSize, mIsNormalColorFlg);
			dialog.show(getSupportFragmentManager(), "fontDialog");
			mActionViewFont.getBackground().setAlpha(ALPHA_ACTIVE);
			mActionViewFont.invalidate();
			break;
			
		case R.id.textViewBtnShare:
			//dialog
			dialog = FragmentDialogNovelSectionMenuShare.newInstance(mNovel);
			dialog.show(getSupportFragmentManager(), "shareDialog");			
			break;
		}
	}

	/**
	 * メニュー表示
	 */
	public void showMenu() {
		if (mLayoutMenuLayer != null) {
			mLayoutMenuLayer.setVisibility(ViewGroup.VISIBLE);
			mLayoutMenuLayer.invalidate();
		}
	}

	/**
	 * メニュー非表示
	 */
	public void hideMenu() {
		if (mLayoutMenuLayer != null) {
			mLayoutMenuLayer.setVisibility(ViewGroup.GONE);
			mLayoutMenuLayer.invalidate();
		}
	}

	/**
	 * メニュー表示の反転
	 */
	public void toggleMenu() {
		// menuDisplayFlg records only the user's centre-tap choice; the trailing page's forced
		// menu is tracked separately.
		menuDisplayFlg = !menuDisplayFlg;
		if (menuDisplayFlg) {
			showMenu();
		} else {
			hideMenu();
		}
	}

	/**
	 * フォントサイズの変更
	 */
	public void setFontSize() {
		setFontSize(mFontSize);
	}

	public void setFontSize(int i) {
		mFontSize = i;
		// Without an index (its request failed) there are no pages to resize.
		if (mAdapter == null) {
			return;
		}
		ScrollView scrollView;
		TextView tv = null;
		// Only pages within the pager's offscreen limit of the current page exist as views. With
		// current page 3 and limit 1, pages 2 to 4 are updated, clamped to 0 and getCount()-1.
		int half = mPager.getOffscreenPageLimit();
		int from = mPager.getCurrentItem() - half;
		if (from < 0) {
			from = 0;
		}
		int end = mPager.getCurrentItem() + half;
		if (end >= mAdapter.getCount()) {
			end = mAdapter.getCount() -1;
		}
		for (int j=from; j<=end; j++) {
			// Pages are found by the "novelPage"+position string that getItem passes as the "tag"
			// argument. A page not yet built is skipped, and it picks up the size when it is
			// built.
			scrollView = (ScrollView)mPageContainer.findViewWithTag("novelPage" + j);
			if (scrollView != null) {
				tv = (TextView) scrollView.findViewById(R.id.sectionBody);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
				tv = (TextView) scrollView.findViewById(R.id.sectionTitle);
				// Section titles are drawn TITLE_FONT_SIZE_PLUS sp larger than the body.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize + TITLE_FONT_SIZE_PLUS);
			}
		}
		// The trailing page's message and title are looked up in the whole activity, because that
		// page is not tagged like the section pages.
		tv = (TextView)findViewById(R.id.textViewLastPageMessage);
		if (tv != null) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		}
		
		tv = (TextView)findViewById(R.id.textViewLastPageTitle);
		if (tv != null) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
		}
	}
	
	@Override
	public void onSetFontSizeChange(int i) {
		setFontSize(i);
		// The size is saved under the same "novel_body_font" key that onCreate reads.
		SharedPreferences sp = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("novel_body_font", i);
		editor.commit();
	}

	/**
	 * 表示色の変更
	 */
	public void togglePageColor() {
		togglePageColor(mIsNormalColorFlg);
	}

	public void togglePageColor(Boolean isNormalColorFlg) {
		RelativeLayout rl;
		ScrollView scrollView;
		TextView tv;
		// As in setFontSize, only pages within the offscreen limit of the current item are
		// recoloured.
		int half =  mPager.getOffscreenPageLimit();
		int color;
		int backColor;
		mIsNormalColorFlg = isNormalColorFlg;
		if (mAdapter == null) {
			return;
		}
		if (mIsNormalColorFlg) {
			color = getResources().getColor(R.color.basic_text);
			backColor = getResources().getColor(R.color.basic_bg);
		} else {
			color = getResources().getColor(R.color.black_back_text);
			backColor = getResources().getColor(R.color.black_bg);
		}

		int from = mPager.getCurrentItem() - half;
		if (from < 0) {
			from = 0;
		}

		int end = mPager.getCurrentItem() + half;
		if (end >= mAdapter.getCount()) {
			end = mAdapter.getCount() -1;
		}

		for (int j=from; j<=end; j++) {
			scrollView = (ScrollView)mPageContainer.findViewWithTag("novelPage" + j);
			if (scrollView != null) {
				scrollView.setBackgroundColor(backColor);
				tv = (TextView) scrollView.findViewById(R.id.sectionBody);
				tv.setTextColor(color);
				tv = (TextView) scrollView.findViewById(R.id.sectionTitle);
				tv.setTextColor(color);
			}
		}
		rl = (RelativeLayout)findViewById(R.id.layoutLastPage);
		if (rl != null) {
			rl.setBackgroundColor(backColor);
		}

		// The other trailing-page text views are recoloured only when the message view is present,
		// which means the trailing page is currently built.
		tv = (TextView)findViewById(R.id.textViewLastPageMessage);
		if (tv != null) {
			tv.setTextColor(color);
			tv = (TextView)findViewById(R.id.textViewLastPageTitle);
			if (tv != null) {
				tv.setTextColor(color);
			}
			tv = (TextView)findViewById(R.id.textViewBack);
			if (tv != null) {
				tv.setTextColor(color);
			}
			//follow title
			LinearLayout ll = (LinearLayout)findViewById(R.id.fs_layout_novel_works_wrapper);
			if (ll != null) {
				int childCount = ll.getChildCount();
				for (int j=0; j<childCount; j++) {
					tv = (TextView)ll.getChildAt(j).findViewById(R.id.textViewAuthor);
					if (tv != null) {
						tv.setTextColor(color);
					}
				}
			}
		}
	}
	
	@Override
	public void onToggleColorStatus(Boolean b) {
		togglePageColor(b);
		SharedPreferences sp = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The mode is saved under the "novel_body_color" key that onCreate reads.
		editor.putBoolean("novel_body_color", b);
		editor.commit();
	}

	@Override
	public void onToggleFontDirection(Boolean b) {
		// Text direction is handled by whichever page registered itself through
		// setCurrentFontSetListener; without one, the toggle does nothing.
		if (mCurrentFontSetListener != null) {
			mCurrentFontSetListener.onToggleFontDirection(b);
		}
	}

	@Override
	public void onFontDialogDismiss() {
		mActionViewFont.getBackground().setAlpha(ALPHA_INACTIVE);
		mActionViewFont.invalidate();
	}
	
	/**
	 * 小説本文のスワイプ許可
	 */
	public void enablePagerSwipe() {
		if (mPager != null) {
			((MyViewPager)mPager).setSwipeEnabled();
		}
	}

	/**
	 * 小説本文のスワイプ禁止
	 */
	public void disablePagerSwipe() {
		if (mPager != null) {
			((MyViewPager)mPager).setSwipeDisabled();
		}
	}

	public void gotoNovelLastPage() {
		// getCount() - 2 is the last section, not the trailing page. With 5 sections, that is
		// position 4.
		int lastKey = mAdapter.getCount() - 2;
		if (lastKey >= 0) {
			mPager.setCurrentItem(lastKey);
		} else {
			mPager.setCurrentItem(0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		//戻る
		super.onBackPressed();
	}

	/**
	 * 小説タッチ時の挙動
	 * @extends GestureDetector.OnGestureListener
	 */
	class NovelGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			//タッチ時
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			//スワイプ時以外
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			// The tap's Y position is converted to dp using system display metrics. Taps in the
			// top 45 dp are consumed without any page or menu action.
			int dp = (int)(e.getY()/metrics.density);
			if (dp < 45) {
				return true;
			}

			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenWidth = display.getWidth();
			// The left quarter of the screen turns back a page, and the right quarter turns
			// forward up to the trailing page. The middle half toggles the menu.
			if (e.getX() < screenWidth / 4) {
				//left region
				int prev = mPager.getCurrentItem() + DIR_LEFT;
				if (prev >= 0) {
					mPager.setCurrentItem(prev);
				}
			} else if (e.getX() > screenWidth * 3 / 4) {
				//right region
				int next = mPager.getCurrentItem() + DIR_RIGHT;
				if (next < mPageMax) {
					mPager.setCurrentItem(next);
				}
			} else {
				//center
				toggleMenu();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			//長押し
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}
	}

	/**
	 * ViewPagerの小説データレイヤー
	 * @extends FragmentStatePagerAdapter
	 */
	public class MyAdapter extends FragmentStatePagerAdapter {
		private ArrayList<NovelIndex> mNovelSectionList;
		private ArrayList<SectionBody> mSectionBodyList;
		private FragmentTransaction mFragmentTransaction;
		private FragmentManager mFragmentManager;

		public MyAdapter(FragmentManager fm, ArrayList<NovelIndex> iList, ArrayList<SectionBody> bList) {
			super(fm);
			mFragmentManager = fm;
			mNovelSectionList = iList;
			mSectionBodyList = bList;
		}

		/**
		 * Viewのページ数
		 * +1 : MAXは自作ページなので
		 */
		@Override
		public int getCount() {
			// The extra count is the trailing page built by getItem when pos equals the section
			// count.
			return mNovelSectionList.size() + 1;
		}

		/**
		 * 小説の１セクションのぶんだけFragmentを生成する
		 * 
		 * @param pos
		 */
		@Override
		public Fragment getItem(int pos) {
			//最終ページ
			if (pos == mNovelSectionList.size()) {
				return FragmentNovelPageLast.newInstance(mNovel.id, mNovel.author_id);
			}

			Fragment f = new FragmentNovelPage();
			Bundle bf = new Bundle();
			// The body is read from the shared list at build time, so a page built before its
			// fetch finishes shows the placeholder until the fetch's notifyDataSetChanged rebuilds
			// it.
			bf.putString("sectionBody", mSectionBodyList.get(pos).body);
			bf.putString("sectionTitle", mNovelSectionList.get(pos).title);
			bf.putInt("novelFontSize", mNovelFontSize);
			bf.putString("tag", "novelPage" + pos);
			f.setArguments(bf);
			return f;
		}

		/**
		 * ViewPagerの中身を入れ替える
		 * @param position
		 * @param f
		 */
		public void replace(int position, Fragment f){
			// The tag mimics the ViewPager fragment-naming format with a fresh view id. The
			// transaction is started once and reused for later replace calls.
			String tag = makeFragmentName(View.generateViewId(), position);
			if (mFragmentTransaction == null) {
				mFragmentTransaction = mFragmentManager.beginTransaction();
			}
			mFragmentTransaction.replace(View.generateViewId(), f, tag);
		}

		private String makeFragmentName(int viewId, int index) {
			return "android:switcher:" + viewId + ":" + index; 
		}

		public boolean isBodyEmpty(int position) {
			// A body equal to a single space is treated as not yet loaded, and this check alone
			// decides whether createNovelSecton sends a request.
			return mSectionBodyList.get(position).body.equals(" ");
		}

		@Override
		public int getItemPosition(Object object ) {
			// POSITION_NONE makes every notifyDataSetChanged discard and rebuild the live pages,
			// so newly loaded bodies appear.
			return PagerAdapter.POSITION_NONE;
		}
	}
}

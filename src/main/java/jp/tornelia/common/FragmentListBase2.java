/*
 * Base list screen that pages API data into a ListView, with pull-to-refresh, an overlay for the
 * empty or error message, and a loading footer. onCreateView builds the view tree and starts page
 * 1 through reloadListViewData. getListViewData sends a Volley GET for the page held in the shared
 * PageLoadStatus. A DataResponseListener bound to that page number writes the result into the
 * adapter and updates the status. onScroll asks for the next page near the bottom, unless a load
 * is running, the data has ended or an error was recent; subclasses supply the adapter, the
 * per-page URL and the result class.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaListener;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;

abstract public class FragmentListBase2 extends ListFragment implements
		AbsListView.OnScrollListener {
	@SuppressWarnings("unused")
	private static final String TAG = "FragmentListBase2";

	private SwipeRefreshLayout mSwipeRefreshLayout;

	// UI
	protected ListView mListView;
	/**
	 * Loading row shown under the list while a further page is requested; onActivityCreated and
	 * displayFooter add it, and hideFooter removes it after each response.
	 */
	protected View mFooterView;

	/**
	 * SwipeRefreshLayout only starts a pull when its child reports it cannot scroll up; this
	 * subclass answers for the fragment's ListView rather than for its direct child, the
	 * FrameLayout built in onCreateView.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		/**
		 * Signals when a 'swipe-to-refresh' is possible.
		 *
		 * @return true if the {@link android.widget.ListView} is visible and
		 *         can scroll up.
		 */
		@Override
		public boolean canChildScrollUp() {
			final ListView listView = getListView();
			// When the ListView is not visible the pull is always allowed.
			if (listView.getVisibility() == View.VISIBLE) {
				return canListViewScrollUp(listView);
			} else {
				return false;
			}
		}
	}

	public ScrollView getEmptyScrollView() {
		return mEmptyScrollView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated before any request starts, so onActivityCreated can add it to the ListView
		// before the adapter is set.
		mFooterView = inflater.inflate(R.layout.listview_footer, null);

		// The ListFragment's standard view is wrapped in a FrameLayout so the empty-message
		// ScrollView can lie over it at full size.
		View v = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout listLayout = new FrameLayout(getActivity());
        listLayout.addView(v);

        // fillViewport makes the message fill the height and stay centered; it starts hidden, and
        // onSuccess (no rows) or onError shows it.
        mEmptyScrollView = new ScrollView(getActivity());
        mEmptyScrollView.setFillViewport(true);
        mEmptyTextView = new TextView(getActivity());
        mEmptyTextView.setText(getEmptyMessage());
        mEmptyTextView.setGravity(Gravity.CENTER);
        mEmptyScrollView.addView(mEmptyTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEmptyScrollView.setVisibility(View.GONE);
        listLayout.addView(mEmptyScrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The swipe layout is the root that is returned, so the whole stack, including the empty
        // message, can be pulled to refresh.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        mSwipeRefreshLayout.addView(listLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same steps as reloadListViewData: cancel under the old tag, take a fresh tag,
                // reset paging to page 1, and request with refresh=true so the loading guard is
                // skipped.
                Object tag = VolleyHelper.getTag(mVolleyTag);
                TorneliaApplication.getRequestQueue().cancelAll(tag);
                mVolleyTag = UUID.randomUUID().toString();
                mPageLoadStatus.reset();
                getListViewData(true, false);
            }
        });

        // Runs after mSwipeRefreshLayout and mEmptyScrollView exist, because getListViewData uses
        // both; reloadListViewData also creates the first tag here.
        reloadListViewData();

        return mSwipeRefreshLayout;
	}

	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		mSwipeRefreshLayout.setOnRefreshListener(listener);
	}

	public boolean isRefreshing() {
		return mSwipeRefreshLayout.isRefreshing();
	}

	public void setRefreshing(boolean refreshing) {
		mSwipeRefreshLayout.setRefreshing(refreshing);
	}

	public void setColorScheme(int colorRes1, int colorRes2, int colorRes3,
			int colorRes4) {
		mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3,
				colorRes4);
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The tag of onCreateView's first page request is kept, so that request can still be cancelled.
		if (mVolleyTag == null) mVolleyTag = UUID.randomUUID().toString();
		super.onActivityCreated(savedInstanceState);
		mListView = getListView();
		mListView.setOnScrollListener(this);
        // Added before setListAdapter below, which older ListView versions need for a footer to
        // appear; the first response's hideFooter removes it.
        mListView.addFooterView(mFooterView);
		ColorDrawable shape = new ColorDrawable(getResources().getColor(R.color.list_divider));
		mListView.setDivider(shape);
		mListView.setDividerHeight(2);
		mListView.setBackgroundResource(R.color.basic_bg);
		initAdapter(getActivity());
		setListAdapter(mAdapter);
		// The list stays behind the progress view until a response calls setListShown(true) while
		// the fragment is resumed.
		setListShown(false);
	}

	abstract public void initAdapter(Activity activity);
	
	public void getListViewData() {
		getListViewData(false, false);
	}

	/**
	 * refresh=true bypasses the in-flight guard, so a pull or reload always sends a request.
	 * nextpage=true shows the footer and advances mRequestPageNum before the URL is built; for
	 * example, with page 2 loaded, a scroll requests page 3.
	 */
	public void getListViewData(Boolean refresh, Boolean nextpage) {
		if (!refresh && mPageLoadStatus.mLoadingFlg) {
			return;
		}
		mPageLoadStatus.mLoadingFlg = true;
		if (nextpage) {
			displayFooter();
			++mPageLoadStatus.mRequestPageNum;
		}
		mEmptyScrollView.setVisibility(View.GONE);
		++mDebugRequestCnt;
        Object tag = VolleyHelper.getTag(mVolleyTag);
        RequestQueue queue = TorneliaApplication.getRequestQueue();
        // The listener keeps the page number from this moment, so the response still knows its
        // page after mRequestPageNum changes.
        final DataResponseListener dataResponseListener = new DataResponseListener(mPageLoadStatus.mRequestPageNum);

        ApiRequest request = new ApiRequest(Request.Method.GET, getUrl(mPageLoadStatus.mRequestPageNum), null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult result) {
                        // Both callbacks stop the refresh spinner before the listener updates the
                        // data, whether or not a pull started this request.
                        mSwipeRefreshLayout.setRefreshing(false);
                        dataResponseListener.onSuccess(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // No Volley error details are passed on: onError gets an empty message,
                        // status 0 and null data.
                        dataResponseListener.onError("", 0, null);
                    }
                },
                getApiRequestDataClass(),
                getActivity());

        // The fragment's tag lets reloads, refreshes and onDestroyView cancel only this fragment's
        // pending requests.
        request.setTag(tag);
        request.setPriority(Request.Priority.HIGH);
        // The timeout is 30 s (SECOND_IN_MILLIS is cast to int and then multiplied by 30, giving
        // 30000 ms), with at most one retry and a backoff multiplier of 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) DateUtils.SECOND_IN_MILLIS * 30,
                1,
                1.0f));
        queue.add(request);
	}

	public IMyListAdapter getAdapter() {
		return mAdapter;
	}

	abstract public String getUrl(int queryPageNum);
	abstract public Class<?> getApiRequestDataClass();
	
	// swipe-to-refreshのスクロールロックに組み込むための判定関数
	private static boolean canListViewScrollUp(ListView listView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// For ICS and above we can call canScrollVertically() to determine
			// this
			return ViewCompat.canScrollVertically(listView, -1);
		} else {
			// Pre-ICS we need to manually check the first visible item and the
			// child view's top
			// value
			return listView.getChildCount() > 0
					&& (listView.getFirstVisiblePosition() > 0 || listView
							.getChildAt(0).getTop() < listView.getPaddingTop());
		}
	}

	/**
	 * Cancelling under the old tag before switching to a new UUID means Volley drops a late reply
	 * to an earlier request instead of letting it overwrite the new page 1.
	 */
	public void reloadListViewData() {
        Object tag = VolleyHelper.getTag(mVolleyTag);
        TorneliaApplication.getRequestQueue().cancelAll(tag);
        mVolleyTag = UUID.randomUUID().toString();
		mPageLoadStatus.reset();
		getListViewData(true, false);
	}

	/**
	 * One listener per request.
	 */
	public class DataResponseListener implements TorneliaListener.TorneliaSuccessListener<ApiResult>, TorneliaListener.TorneliaErrorListener {
		private int mRequestPageNum;
		public DataResponseListener(int pageNum) {
			mRequestPageNum = pageNum;
		}
		public void onSuccess(ApiResult result) {
			int addnum = 0;
			// Pages above 1 append rows; page 1 (first load, reload or refresh) replaces them all.
			if (mRequestPageNum > 1) {
				addnum = mAdapter.addDataFromApiResult(result);
			} else {
				addnum = mAdapter.setDataFromApiResult(result);
			}
			if (mAdapter.getCount() == 0) {
				mEmptyTextView.setText(getEmptyMessage());
				mEmptyScrollView.setVisibility(View.VISIBLE);
			} else {
				mEmptyScrollView.setVisibility(View.GONE);
			}
			// A page with rows becomes the last loaded page. An empty reply rolls mRequestPageNum
			// back; for example, with page 2 loaded, an empty page 3 sets the request page to 2
			// again.
			if (addnum > 0) {
				mPageLoadStatus.mLoadedPageNum = mRequestPageNum;
			} else {
				mPageLoadStatus.mRequestPageNum = mPageLoadStatus.mLoadedPageNum;
			}
			// Fewer than 5 new rows ends paging: a page of 3 rows sets mIsDataEnd and onScroll
			// stops asking. Five or more rows keep paging on, and reset() clears the flag on
			// refresh.
			if (addnum < 5) {
				mPageLoadStatus.mIsDataEnd = true;
			} else {
				mPageLoadStatus.mIsDataEnd = false;
			}
			// A success clears the error timestamp, so onScroll's back-off no longer applies.
			mPageLoadStatus.mLastLoadErrorTimeStamp = 0;
			mPageLoadStatus.mLoadingFlg = false;
			// setListShown is called only while the fragment is resumed.
			if (isResumed()) {
				setListShown(true);
			}
			mAdapter.notifyDataSetChanged();
			hideFooter();
			onDataRequestEnd(true);
		}
		/**
		 * The error text is always set, but it is shown only when there are no rows yet. The
		 * requested page falls back to the last loaded one so that the next scroll retries the
		 * failed page.
		 */
		public void onError(String message, int statusCode, Object data) {
			if (mEmptyTextView != null) {
				mEmptyTextView
						.setText("読み込み中にエラーが発生しました\n(ここを下に引っ張って再試行することができます)");
				if (mAdapter.getCount() == 0) {
					mEmptyScrollView.setVisibility(View.VISIBLE);
				}
			}
			mPageLoadStatus.mRequestPageNum = mPageLoadStatus.mLoadedPageNum;
			// Starts onScroll's back-off: for mRequestLimitMill ms (1000 after reset), near-bottom
			// scrolls do not send a retry.
			mPageLoadStatus.mLastLoadErrorTimeStamp = System
					.currentTimeMillis();
			hideFooter();
			if (isResumed()) {
				setListShown(true);
			}
			mPageLoadStatus.mLoadingFlg = false;
			onDataRequestEnd(false);
		}
	}

	/* ListView Scroll Listener Functions */

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Example: first=10, count=8, totalItemCount=22 gives 18 >= 18, so the next page is requested;
	 * with totalItemCount=30 it is not.
	 */
	@Override
	public void onScroll(AbsListView view, int first, int count,
			int totalItemCount) {
		// 追加読み込み処理
		// 読み込み中または最後まで読み込み済みの場合は処理を行わない
		if (mPageLoadStatus.mLoadingFlg || mPageLoadStatus.mIsDataEnd) {
			return;
		}
		// 最初の表示件数が0の場合は処理を行わない
		if (count == 0) {
			return;
		}
		// リスト表示されている最後のデータが一覧の最後から4番目のデータの場合
		if ((first + count) >= (totalItemCount - 4)) {
			// エラー発生から一定時間経っていない場合は処理を行わない
			if (System.currentTimeMillis() < mPageLoadStatus.mLastLoadErrorTimeStamp
					+ mPageLoadStatus.mRequestLimitMill) {
				return;
			}
			// 追加読み込み処理の呼び出し
			getNextListViewData();
		}
	}

	/**
	 * onScroll calls this for the next page; subclasses override it to change or stop paging.
	 */
	public void getNextListViewData() {
		getListViewData(false, true);
	}

	/**
	 * Adds the footer only when the list has no footer, so repeated next-page calls don't stack
	 * copies.
	 */
	protected void displayFooter() {
		// ページ読み込み中に表示するViewを追加する
		if (getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(mFooterView);
		}
	}

	/**
	 * Skipped when the fragment is no longer added to its activity, since a response may arrive
	 * after that.
	 */
	protected void hideFooter() {
		// ページ読み込み中に表示するViewを削除する
		if (isAdded()) {
			getListView().removeFooterView(mFooterView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
        // このFragmentのタグが付いたリクエストだけを取り消す
        Object tag = VolleyHelper.getTag(mVolleyTag);
        TorneliaApplication.getRequestQueue().cancelAll(tag);
		super.onDestroyView();
		setListAdapter(null);
	}

	public void onAfterLogin() {
		reloadListViewData();
	}

	/**
	 * The host activity must be a BaseActivity; the cast fails otherwise (same in displayTitle).
	 */
	public void hideTitle() {
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayShowTitleEnabled(false);
	}

	public void displayTitle(String title) {
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	/* Protected instance functions */
	protected String getEmptyMessage() {
		return "データがありません";
	}

	/**
	 * Hook called as the last step of each response: true from onSuccess, false from onError;
	 * empty here.
	 */
	public void onDataRequestEnd(Boolean flg) {
	}

	/// CLASSES
	public class PageLoadStatus {
		protected Boolean mLoadingFlg; // データが読み込み中か

		public Boolean getLoadingFlg() {
			return mLoadingFlg;
		}

		public void setLoadingFlg(Boolean flg) {
			mLoadingFlg = flg;
		}

		/**
		 * Last page that returned rows; the request page falls back to it after an error or an
		 * empty page.
		 */
		public int mLoadedPageNum;
		/**
		 * Page for the current or next request; starts at 1 and is passed to getUrl and to each
		 * DataResponseListener.
		 */
		public int mRequestPageNum;
		public Boolean mIsDataEnd;
		public long mLastLoadErrorTimeStamp;
		/**
		 * Back-off window in ms after a failed load; 1000 after reset.
		 */
		public long mRequestLimitMill;

		public PageLoadStatus() {
			reset();
		}

		/**
		 * Doubles the window modulo 100000: 1000, 2000, … 64000, then 128000 % 100000 = 28000.
		 */
		public void extendRequestTimeMill() {
			mRequestLimitMill = (mRequestLimitMill * 2) % 100000;
		}

		public void resetRequestTimeMill() {
			mRequestLimitMill = 1000;
		}

		/**
		 * Page 1, no load running, no data end and no error back-off; used by the constructor,
		 * reloads and refreshes.
		 */
		public void reset() {
			mLoadingFlg = false;
			mRequestPageNum = 1;
			mLoadedPageNum = 1;
			mLastLoadErrorTimeStamp = 0;
			mIsDataEnd = false;
			resetRequestTimeMill();
		}
	}

	ScrollView mEmptyScrollView;
	TextView mEmptyTextView;
	protected PageLoadStatus mPageLoadStatus = new PageLoadStatus();

	/**
	 * Static, so it counts requests from every instance of every subclass.
	 */
	protected static int mDebugRequestCnt = 0;

	/**
	 * Tag for this fragment's Volley requests; replaced by a new UUID on each reload or refresh.
	 */
	protected String mVolleyTag;
	protected IMyListAdapter mAdapter;
	
	/**
	 * The set and add methods return how many rows the result contributed, which drives paging
	 * decisions in onSuccess.
	 */
	public interface IMyListAdapter extends ListAdapter {
		public void notifyDataSetChanged();
		public int setDataFromApiResult(ApiResult result);
		public int addDataFromApiResult(ApiResult result);
	}
	
	/**
	 * Keeps rows in mDataList; subclasses supply the row views and the conversion from an API
	 * result to a list.
	 */
	abstract public static class MyListAdapter<T extends ApiDataStructure.ApiStructure>
			extends
				BaseAdapter implements IMyListAdapter {
		protected final LayoutInflater mInflater;

		protected List<T> mDataList = new ArrayList<T>();

		abstract public View getView(int position, View convertView,
				ViewGroup parent);

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public List<T> getData() {
			return mDataList;
		}
		
		/**
		 * Replaces the list instead of emptying it, so a list returned earlier by getData keeps
		 * its old rows.
		 */
		public void clear() {
			mDataList = new ArrayList<T>();
		}
		
		/**
		 * Returns only the rows from this result, not counting the rows that were cleared.
		 */
		public int setDataFromApiResult(ApiResult result) {
			clear();
			return addDataFromApiResult(result);
		}
		
		public void add(T data) {
			mDataList.add(data);
		}
		
		/**
		 * Returns items.size(), which onSuccess compares with 5 to decide whether the data has
		 * ended.
		 */
		public int addDataFromApiResult(ApiResult result) {
			List<T> items = convertApiStructureToList(result.getApiData());
			for (T item : items) {
				add(item);
			}
			return items.size();
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public T getItem(int position) {
			return mDataList.get(position);
		}

		abstract public List<T> convertApiStructureToList(
				ApiDataStructure.ApiStructure obj);

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

}

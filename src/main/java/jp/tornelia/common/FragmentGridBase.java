/*
 * Base for a paged, pull-to-refresh grid backed by the API; subclasses supply each page's URL, the
 * adapter and the result class. onCreateView wraps the grid and an empty-message overlay in a
 * SwipeRefreshLayout and starts a page-1 load, and onActivityCreated sets up a three-column grid
 * with the adapter. getGridViewData sends a Volley GET tagged with the fragment's current tag. A
 * per-request DataResponseListener then replaces or appends rows and updates the shared
 * PageLoadStatus. onScroll asks for the next page near the end of the grid; refresh and reload
 * cancel the old tag's requests, take a new tag and restart from page 1.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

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

public abstract class FragmentGridBase extends GridFragment implements AbsListView.OnScrollListener {
    private static final String TAG = "FragmentListBase2";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Key passed to VolleyHelper.getTag; replaced by a fresh random UUID on every reload or
     * refresh, so cancelAll with the old value drops only requests sent before that point.
     */
    protected String mVolleyTag;

    /**
     * Inflated here, but displayFooter and hideFooter are empty hooks in this class, so a subclass
     * decides how it is shown.
     */
    protected View mFooterView;
    protected ListView mListView;
    protected GridView mGridView;
    protected IMyListAdapter mAdapter;

    /**
     * Overlay shown over the grid while the adapter is empty; as a ScrollView filled to the
     * viewport it still lets the pull gesture start a refresh.
     */
    ScrollView mEmptyScrollView;
    TextView mEmptyTextView;
    protected PageLoadStatus mPageLoadStatus = new PageLoadStatus();

    /**
     * Paging state shared by requests, responses and scrolling. mRequestPageNum is the page last
     * asked for, mLoadedPageNum the last page that returned items. mLoadingFlg blocks overlapping
     * non-forced loads and mIsDataEnd stops scroll loads. mLastLoadErrorTimeStamp plus
     * mRequestLimitMill give the wait after an error.
     */
    protected class PageLoadStatus {
        protected Boolean mLoadingFlg;
        public int mRequestPageNum;
        public int mLoadedPageNum;
        public long mLastLoadErrorTimeStamp;
        public long mRequestLimitMill;
        public Boolean mIsDataEnd;
        public PageLoadStatus(){
            reset();
        }
        /**
         * Doubles the wait modulo 100000: from 1000 it gives 2000, 4000 and so on up to 64000,
         * then 128000 % 100000 = 28000.
         */
        public void extendRequestTimeMill(){
            mRequestLimitMill =  ( mRequestLimitMill * 2 ) % 100000 ;
        }
        public void resetRequestTimeMill(){
            mRequestLimitMill = 1000;
        }
        /**
         * Back to page 1 with loading cleared, the end flag off, no error time and a 1000 ms wait.
         */
        public void reset(){
            mLoadingFlg = false;
            mRequestPageNum = 1;
            mLoadedPageNum = 1;
            mLastLoadErrorTimeStamp = 0;
            mIsDataEnd =false;
            resetRequestTimeMill();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFooterView = inflater.inflate(R.layout.listview_footer, null);

        View gridFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // The grid and the overlay share one FrameLayout, so the overlay sits on top when visible
        // and SwipeRefreshLayout gets a single child to watch.
        FrameLayout rootLayout = new FrameLayout(getActivity());
        rootLayout.addView(gridFragmentView);

        //スクロールしない空の場合のテキスト表示
        mEmptyScrollView = new ScrollView(getActivity());
        mEmptyScrollView.setFillViewport(true); //Pullする為に必須
        mEmptyTextView = new TextView(getActivity());
        mEmptyTextView.setText(getEmptyMessage());
        mEmptyTextView.setGravity(Gravity.CENTER);
        mEmptyScrollView.addView(mEmptyTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.MATCH_PARENT));
        mEmptyScrollView.setVisibility(View.GONE);

        rootLayout.addView(mEmptyScrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Takes its context from container, so container must not be null here.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        mSwipeRefreshLayout.addView(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Same steps as reloadListViewData: cancel pending requests under the old tag, take a new
        // tag, reset paging and force a page-1 load even if one is running.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Object tag = VolleyHelper.getTag(mVolleyTag);
                TorneliaApplication.getRequestQueue().cancelAll(tag);
                mVolleyTag = UUID.randomUUID().toString();

                mPageLoadStatus.reset();
                getGridViewData(true, false);
            }
        });

        // Starts the first load; onActivityCreated's later non-forced call returns at once while
        // this load is still in progress.
        reloadListViewData();
        return mSwipeRefreshLayout;
    }
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean b) {
        mSwipeRefreshLayout.setRefreshing(b);
    }

    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4){
        mSwipeRefreshLayout.setColorScheme(colorRes1,colorRes2,colorRes3, colorRes4);
    }

    /**
     * @return The currently set SwipeRefreshLayout
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A random tag per fragment lets cancelAll drop only this fragment's requests. The tag that
        // onCreateView's first page request carries is kept, so that request can still be cancelled.
        if (mVolleyTag == null) mVolleyTag = UUID.randomUUID().toString();
        super.onActivityCreated(savedInstanceState);
        mGridView = getGridView();
        mGridView.setOnScrollListener(this);
        // Three columns, matching NovelListAdapter, which sizes each thumbnail to a third of the
        // screen width.
        mGridView.setNumColumns(3);

        initAdapter(getActivity());
        setGridAdapter(mAdapter);

        // The grid stays hidden until a success or error handler calls setGridShown(true).
        setGridShown(false);

        getGridViewData();
    }
    public void getGridViewData(){
        getGridViewData(false, false);
    }

    /**
     * Sends one GET for the page in mRequestPageNum. forceLoadFlg skips the in-progress check, and
     * addFlg shows the footer and moves to the next page first; without it the current page number
     * is sent again (1 after a reset). Example: after page 2 has loaded, an add call raises the
     * number to 3 and requests getUrl(3).
     */
    public void getGridViewData(Boolean forceLoadFlg, final Boolean addFlg) {
        if (!forceLoadFlg && (mPageLoadStatus.mLoadingFlg )) {
            return; //既に読み込み中の場合
        }
        mPageLoadStatus.mLoadingFlg = true;
        if(addFlg.booleanValue()){
            displayFooter();
            mPageLoadStatus.mRequestPageNum++;
        }
        // Hidden for the duration of the load; the response handlers decide whether to show it
        // again.
        mEmptyScrollView.setVisibility(View.GONE);
        // Static, so it counts requests from every instance.
        mDebugRequestCnt++;

        Object tag = VolleyHelper.getTag(mVolleyTag);
        RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
        // Retrieve data on HTTP GET
        final DataResponseListener dataResponseListener = new DataResponseListener(mPageLoadStatus.mRequestPageNum);

        ApiRequest<ApiResult> request = new ApiRequest<ApiResult>(Request.Method.GET,
                getUrl(mPageLoadStatus.mRequestPageNum),
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult response) {
                        // Stops the pull spinner before handing the result on.
                        mSwipeRefreshLayout.setRefreshing(false);
                        dataResponseListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Error details are dropped; the listener gets an empty message, status 0
                        // and null data.
                        dataResponseListener.onError("", 0, null);
                    }
                }, getApiRequestDataClass(), getActivity());
        // The tag lets cancelAll in onDestroyView, reload and refresh remove this request while it
        // is still queued.
        request.setTag(tag);
        request.setPriority(Request.Priority.HIGH);
        requestQueue.add(request);
    }

    public IMyListAdapter getAdapter() {
        return mAdapter;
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
        // Cancels this fragment's pending requests before the views they would update go away.
        Object tag = VolleyHelper.getTag(mVolleyTag);
        TorneliaApplication.getRequestQueue().cancelAll(tag);

        super.onDestroyView();
        setGridAdapter(null);
    }

    public abstract String getUrl(int num);

    /**
     * Both data methods return the number of items taken from the result, which
     * DataResponseListener uses for paging and end detection.
     */
    public interface IMyListAdapter extends ListAdapter {
        int setDataFromApiResult(ApiResult data);
        int addDataFromApiResult(ApiResult data);
        void notifyDataSetChanged();
    }
    /**
     * Holds the rows in mDataList; subclasses turn an API result into a list of rows and build
     * each row's view.
     */
    public abstract static class MyListAdapter<T extends ApiDataStructure.ApiStructure> extends BaseAdapter implements IMyListAdapter {
        protected List<T> mDataList = new ArrayList<T>();
        protected final LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            mInflater =  LayoutInflater.from(context);
        }

        public List<T> getData() {
            return mDataList;
        }

        public void clear() {
            // Replaces the list instead of emptying it, so a list returned earlier by getData
            // keeps its contents.
            mDataList = new ArrayList<T>();
        }

        public int setDataFromApiResult(ApiResult data){
            clear();
            return addDataFromApiResult(data);
        }
        public void add(T apiStructure) {
            mDataList.add(apiStructure);
        }
        /**
         * Every item goes through add, so a subclass's add override (such as NovelListAdapter's ad
         * slot) applies; the count returned is the result's items, not the rows added.
         */
        public int addDataFromApiResult(ApiResult data){
            List<T> list = convertApiStructureToList(data.getApiData());
            for(T apiStructure : list) {
                add(apiStructure);
            }
            return list.size();
        }

        public abstract List<T> convertApiStructureToList(ApiDataStructure.ApiStructure data);

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public T getItem(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public abstract View getView(int i, View view, ViewGroup viewGroup);
    }

    public void onAfterLogin() {
        // Restarts from page 1 with a fresh tag, as a pull refresh does.
        reloadListViewData();
    }
    protected static int mDebugRequestCnt;
    /**
     * Applies one request's outcome to the adapter, the empty overlay and PageLoadStatus; one
     * instance is made per request.
     */
    public class DataResponseListener implements TorneliaListener.TorneliaSuccessListener<ApiResult>, TorneliaListener.TorneliaErrorListener{
        private int mRequestPageNum;

        public DataResponseListener(int requestPageNum){
            //リクエスト時のページ数を保持しておく
            // 1ページ目の取得が遅延して読み込まれる様な場合、取得するページ数が混同されるのでそういう時は無視
            mRequestPageNum = requestPageNum;
        }
        @Override
        public void onSuccess(ApiResult apiData) {
            int addedItemCnt = 0;
            // Page 1 replaces the adapter contents and later pages append, so a page-1 answer
            // after a refresh clears the earlier pages.
            if(mRequestPageNum>1){ //1ページ目は読み込みなおし
                addedItemCnt = mAdapter.addDataFromApiResult(apiData);
            } else {
                addedItemCnt = mAdapter.setDataFromApiResult(apiData);
            }

            if(mAdapter.getCount()==0){
                mEmptyTextView.setText(getEmptyMessage());
                mEmptyScrollView.setVisibility(View.VISIBLE);
            } else {
                mEmptyScrollView.setVisibility(View.GONE);
            }

            // Example: page 3 returns 0 items, so mRequestPageNum falls back to the loaded page 2.
            // Since 0 < 5 also sets mIsDataEnd, onScroll asks for nothing more until a reload.
            if(addedItemCnt>0){
                mPageLoadStatus.mLoadedPageNum = mRequestPageNum;
            } else {
                mPageLoadStatus.mRequestPageNum = mPageLoadStatus.mLoadedPageNum;
            }
            // Fewer than 5 items marks the last page; 5 or more keeps scroll loading on.
            if(addedItemCnt < 5 ){
                mPageLoadStatus.mIsDataEnd = true;
            } else {
                mPageLoadStatus.mIsDataEnd = false;
            }
            // A success clears the error time, so onScroll's post-error wait no longer applies.
            mPageLoadStatus.mLastLoadErrorTimeStamp = 0;
            mPageLoadStatus.mLoadingFlg = false;
            // Animates the grid in only while the fragment is resumed; otherwise it is shown at
            // once.
            if (isResumed()) {
                setGridShown(true);
            } else {
                setGridShownNoAnimation(true);
            }
            mAdapter.notifyDataSetChanged();
            hideFooter();

            onDataRequestEnd(true);
        }

        @Override
        public void onError(String message, int statusCode, Object data) {
            // The message is always replaced, but the overlay appears only when no rows are
            // loaded; with rows present the error shows nothing.
            if(mEmptyTextView!=null) {
                mEmptyTextView.setText("読み込み中にエラーが発生しました\n(ここを下に引っ張って再試行することができます)");
                if(mAdapter.getCount()==0 ){
                    mEmptyScrollView.setVisibility(View.VISIBLE);
                }
            }
            // Rolled back as an empty page is, so the next scroll asks for the failed page again.
            mPageLoadStatus.mRequestPageNum = mPageLoadStatus.mLoadedPageNum;

            // Starts onScroll's wait: no next-page request until mRequestLimitMill (1000 ms after
            // a reset) has passed from this time.
            mPageLoadStatus.mLastLoadErrorTimeStamp = System.currentTimeMillis();
            hideFooter();

            if (isResumed()) {
                setGridShown(true);
            } else {
                setGridShownNoAnimation(true);
            }
            mPageLoadStatus.mLoadingFlg = false;

            onDataRequestEnd(false);
        }
    }
    /**
     * Hook called after each response is handled, with true on success and false on error; empty
     * here.
     */
    public void onDataRequestEnd(Boolean success){
    }

    /**
     *  SwipeRefreshList用
     */

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Tells SwipeRefreshLayout whether an upward drag belongs to the grid; when the grid is
         * not visible this returns false, so a pull starts a refresh.
         */
        @Override
        public boolean canChildScrollUp() {
            final GridView gridView = getGridView();
            if (gridView.getVisibility() == View.VISIBLE) {
                return canGridViewScrollUp(gridView);
            } else {
                return false;
            }
        }
    }

    /**
     * Utility method to check whether a {@link GridView} can scroll up from it's current position.
     * Handles platform version differences, providing backwards compatible functionality where
     * needed.
     */
    private static boolean canGridViewScrollUp(GridView gridView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(gridView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return gridView.getChildCount() > 0 &&
                    (gridView.getFirstVisiblePosition() > 0
                            || gridView.getChildAt(0).getTop() < gridView.getPaddingTop());
        }
    }

    /**
     * Forced, so it runs even while a load is in progress; cancelling by the old tag first drops
     * that load's request.
     */
    public void reloadListViewData(){
        Object tag = VolleyHelper.getTag(mVolleyTag);
        TorneliaApplication.getRequestQueue().cancelAll(tag);
        mVolleyTag = UUID.randomUUID().toString();
        mPageLoadStatus.reset();
        getGridViewData(true, false);
    }

    protected void displayFooter() {
    }
    protected void hideFooter() {
    }

    //データが空の場合に表示するメッセージ
    protected String getEmptyMessage() {
        return "データがありません";
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (mPageLoadStatus.mLoadingFlg || mPageLoadStatus.mIsDataEnd) { // 読み込み中かリストの最後まで読み込んでいる場合
            return;
        }
        // Calculate our position relative to the end of the currently loaded content.
        if(visibleItemCount==0){
            return;
        }

        // Loads when the last visible position is within 4 of the end. Example: 30 items, first
        // visible 20 and 7 visible give 27 >= 26, so the next page is requested.
        int visibleEnd = visibleItemCount + firstVisibleItem;
        if (visibleEnd >= totalItemCount - 4 ) {
            // The error time is 0 after a success or reset, so this wait only holds after a failed
            // load.
            if(System.currentTimeMillis()< mPageLoadStatus.mLastLoadErrorTimeStamp +  mPageLoadStatus.mRequestLimitMill){
                return;
            }
            getNextListViewData();
        }
    }
    public void getNextListViewData() {
        getGridViewData(false, true);
    }
    public void hideTitle() {
        // Assumes the host activity is a BaseActivity; any other host makes this cast throw.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayShowTitleEnabled(false);
    }
    public void displayTitle(String title) {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    /**
     * Must assign mAdapter; onActivityCreated hands it to the grid right after.
     */
    abstract public void initAdapter(Activity activity);
    /**
     * Passed to every ApiRequest this class builds, together with the URL from getUrl.
     */
    abstract public Class<?> getApiRequestDataClass();
}

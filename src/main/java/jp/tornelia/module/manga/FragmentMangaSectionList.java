/*
 * Shows the sections of one manga, passed in the arguments as PublicNovel, as a list filled by a
 * single request to that manga's mangasection endpoint. initAdapter creates the adapter and starts
 * the load, and getListViewData allows only one request per fragment; on success the list jumps to
 * the position passed in the arguments. Taps go to the host activity through
 * OnListSelectedListener. When scrolling stops, the first visible position is handed to the host,
 * which is cast to MangaSectionActivity.
 */
package jp.tornelia.module.manga;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.ad.ImobileParams;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.FragmentListBase2;
import jp.tornelia.common.FsNetworkImageView;
import jp.tornelia.util.FsHttpImageLoader;

public class FragmentMangaSectionList extends FragmentListBase2 {
	private static final String TAG = "FragmentNovelListDiscoveryBase"; 
	private ApiDataStructure.PublicNovel mNovel;
	private OnListSelectedListener mListSelectedListener;
	private int mSelectedPosition;
	

	private boolean mWasLoaded = false;

	/**
	 * Left empty without calling super, so the base class's handling of this callback does not run
	 * here.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			((MangaSectionActivity)this.getActivity()).setListFirstPostion(view.getFirstVisiblePosition());
			break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		this.mNovel = args.getParcelable("PublicNovel"); 
		// Reads the key spelled postion; without it the list opens at row 0.
		this.mSelectedPosition = args.getInt("postion", 0);
	}

	
	// アクティビティにリスナー実装済みかチェック
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Keeps the host as the click target; onListItemClick passes the tapped row position
			// to it.
			mListSelectedListener = (OnListSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					" must implement OnListSelectedListener");
		}
	}
	// フラグメントが切り離されるときに、アダプタをクリア。
	@Override
	public void onDetach(){
		super.onDetach();
		// Drops the adapter so the fragment no longer holds it or its row data after leaving the
		// activity.
		if(this.mAdapter != null){
			this.setListAdapter(null);
			this.mAdapter = null;			
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);	
	}
	
	
	@Override
	public void initAdapter(Activity activity){
        // The load starts right after the adapter exists, because getListViewData returns early
        // while mAdapter is null.
        mAdapter = new NovelListAdapter(activity);
		getListViewData();
        
	}
	
	public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.MangaSection>{
		private View mAdConvertView = null;
		Context mContext;
		MangaSectionActivity mActivity;
		public NovelListAdapter(Context context) {
			super(context);	
			mContext = context;
		}
		
		@Override
		public void add(ApiDataStructure.MangaSection object){
			// When the list already holds as many rows as the ad row number, a null placeholder is
			// inserted first so the ad takes that slot. In this class isAdEnabled returns false,
			// so no placeholder is added unless a subclass overrides it.
			if(isRowWithAd(mDataList.size())){
				mDataList.add(null);
			}
			super.add(object);			
		}
		
		protected boolean isAdEnabled(){
			return false;
		}
		
		protected boolean isRowWithAd(int position){
			boolean withAd = false;
			if(this.isAdEnabled() == true && position == ImobileParams.ListViewIconAdRowNum){
				withAd = true;
			}
			return withAd;
		}
		/**
		 * Converts a row position to a 1-based rank that skips the ad row. With ads on and an ad
		 * row number of 3, position 5 gives 1 + 4 = 5 and position 2 gives 3. With ads off, the
		 * rank is the position plus 1.
		 */
		protected int getRankNum(int position){
			int rank = 1;
			if(this.isAdEnabled()){
				if(position >= ImobileParams.ListViewIconAdRowNum)
					position -= 1;
			}
			return rank + position;			
		}		
		@Override
		public boolean isEnabled(int position) {
			// Placeholder rows are null, so they cannot be selected.
			if(mDataList.get(position) == null)
				return false;
			return super.isEnabled(position);			
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ApiDataStructure.MangaSection data = getItem(position);
			// Locked sections get a freshly inflated locked layout and no ViewHolder. The reuse
			// check below only accepts a convertView that has a tag.
			if(data.locked == 1){
				view = mInflater.inflate(R.layout.row_manga_section_locked, parent, false);
			}else{
				ViewHolder holder;
				if(convertView != null && convertView.getTag() != null){
					view = convertView;
					holder = (ViewHolder)convertView.getTag();
				}else{
					view = mInflater.inflate(R.layout.row_manga_section_list, parent, false);
					holder = new ViewHolder();
					holder.mMangaTitle= (TextView)view.findViewById(R.id.section_title);
					holder.mMangaSection= (MangaSectionImageView)view.findViewById(R.id.mangaSection);
					view.setTag(holder);
				}
				if(data.url != null){
					// The URL's hash code serves as the image token. The callback looks up the
					// view tagged with that token inside the parent, so the bitmap goes to
					// whichever MangaSectionImageView carries it when loading ends, and is dropped
					// if none does.
					holder.mMangaSection.setUrlImage(data.url, data.url.hashCode() , false, true, new FsHttpImageLoader.ImageCallback(){
						@Override
						public void call(Object token, Bitmap bitmap) {
							if(bitmap != null){
								View view = parent.findViewWithTag(token);
								if(view != null){
									if(view instanceof MangaSectionImageView == true){
										((FsNetworkImageView)view).setImageBitmap(bitmap);
									}
								}
							}
						}
					});
				}
				holder.mMangaTitle.setText(data.title);
			}
			try{
				((MangaSectionActivity)mContext).onAccessCount(position);
			}
			catch(ClassCastException e){
				// MangaSectionActivityに対するAdapterでない場合はエラー. 
				e.printStackTrace();
			}
			return view;
		}
		@Override
		public List<ApiDataStructure.MangaSection> convertApiStructureToList(ApiDataStructure.ApiStructure data) {
			// The response is parsed as ListMangaSection, the class named by
			// getApiRequestDataClass, so the cast holds for data from this fragment's request.
			return (ApiDataStructure.ListMangaSection)data;
		}
		static class ViewHolder {
			MangaSectionImageView mMangaSection;
			TextView mMangaTitle;
		}

	}


	public void setAdapter() {
		
	}

	/*
	 * リスト選択内容をアクティビティに返す 
	 */
	public interface OnListSelectedListener {
		public void onListSelectedListener(int listPosition);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		this.mListSelectedListener.onListSelectedListener(position);
	}

	public class MangaSectionListDataResponseListener extends FragmentListBase2.DataResponseListener{
		
		public MangaSectionListDataResponseListener(int requestPageNum) {
			super(requestPageNum);

		}

		@Override
		public void onSuccess(ApiResult result) {
			super.onSuccess(result);
			
			ListView lv = getListView();
			// Moves to the position from the arguments once the single load has filled the list.
			if(lv != null)
				lv.setSelection(mSelectedPosition);
		}	
	}

	@Override
	public void getListViewData() {		
		if(this.mAdapter == null)
			return;
		
		// The flag is set before the request is sent, so any later call does nothing, even if this
		// request fails.
		if(mWasLoaded == true)
			return;
		
		mWasLoaded = true;
		
		mPageLoadStatus.setLoadingFlg(true);
		View v = getEmptyScrollView();
		// The empty-state view is hidden while loading.
		v.setVisibility(View.GONE);
		mDebugRequestCnt += 1;
		Object tag = VolleyHelper.getTag(mVolleyTag);		
		RequestQueue requestQueue = TorneliaApplication.getRequestQueue(); 
		final MangaSectionListDataResponseListener dataResponseListener = new MangaSectionListDataResponseListener(this.mPageLoadStatus.mRequestPageNum);
		ApiRequest request =new ApiRequest(Request.Method.GET, this.getUrl(mPageLoadStatus.mRequestPageNum), null, new Response.Listener<ApiResult>(){
			@Override
			public void onResponse(ApiResult response) {
				dataResponseListener.onSuccess(response);
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				// Volley errors reach onError with an empty message, a zero code and null data.
				dataResponseListener.onError("", 0, null);				
			}
			
		},getApiRequestDataClass(), this.getActivity());
		request.setTag(tag);
		request.setPriority(Request.Priority.HIGH);
		requestQueue.add(request);		
	}

	@Override
	public Class<?> getApiRequestDataClass() {
		return ApiDataStructure.ListMangaSection.class;
	}


	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	@Override
	public String getUrl(int requestPageNum) {
		// Ignores requestPageNum: every section comes from one URL built from the manga's id,
		// which is why only one load is made.
		return Constants.URL_BASE + "api/novel/"+this.mNovel.id+"/mangasection";
	}


}

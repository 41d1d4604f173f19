/*
 * Shows a manga's details as a two-column list of label and value rows built from the
 * "PublicNovel" argument. onCreate sends the related illustration count request, and
 * onActivityCreated builds the rows and the adapter. When the count arrives it is written into
 * mChildCount and into the third row, and then the list is redrawn. Taps on the author, series and
 * related illustration rows open the profile, the series list and the illustration grid; other
 * rows do nothing.
 */
package jp.tornelia.module.manga;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiArrayRequest;
import jp.tornelia.api.ApiArrayResult;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.novel.NovelChildIllustGirdActivity;
import jp.tornelia.module.novel.SeriesNovelListActivity;
import jp.tornelia.module.person.ProfileActivity;

public class FragmentMangaDetail extends ListFragment {

	private static final String	TAG	= "FragmentNovelDetail";
	ApiDataStructure.PublicNovel mNovel;
	/**
	 * Holds the same row objects that the count response updates in place.
	 */
	NovelInfoAdapter mAdapter;
	/** The related illustration count once it has come, kept for the rows that a re-created view builds. */
	String mChildCount = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNovel = getArguments().getParcelable("PublicNovel");
		
		// The child count request is sent here. Its response fills the related illustration row
		// through mAdapter, and is kept for the rows built later.
		getChildCount();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		// Divider height is 2 pixels.
		listView.setDividerHeight(2);
		listView.setBackgroundResource(R.color.basic_bg);

		// Row order matters: the CHILD_ILLUST_LIST row must stay at index 2, because the count
		// response updates getItem(2) by position.
		List<NovelInfo> list = new ArrayList<NovelInfo>();

		list.add(new NovelInfo(NovelInfoTag.AUTHOR, "著者", mNovel.author));
		// With no series the value is "", which also hides the arrow in the adapter.
		list.add(new NovelInfo(NovelInfoTag.SERIES, "シリーズ", mNovel.series != null ? mNovel.series.title : ""));

		// Starts as "" unless the count has already come in, for example when the view is
		// re-created.
		list.add(new NovelInfo(NovelInfoTag.CHILD_ILLUST_LIST, "関連イラスト", mChildCount));
		 
		// Stays "" when the novel carries no access data.
		String access = "";
		if(mNovel.access != null){
			access = String.valueOf( mNovel.access.total);
		}
		list.add(new NovelInfo(NovelInfoTag.ACCESS, "アクセス数", access));
		list.add(new NovelInfo(NovelInfoTag.COUNT_SECTION, "ページ数", String.valueOf(mNovel.count_section)));
		list.add(new NovelInfo(NovelInfoTag.COUNT_FAVORITE, "お気に入り数", String.valueOf(mNovel.count_favorite)));
		list.add(new NovelInfo(NovelInfoTag.COUNT_LIKE, "イイネ数", String.valueOf(mNovel.count_like)));
		// A null release time shows the unpublished label instead of a date.
		if(mNovel.release_time != null){
			list.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", String.valueOf(mNovel.release_time)));
		}else{
			list.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", "未公開"));
		}
		list.add(new NovelInfo(NovelInfoTag.UPDATE_DATE, "更新日", String.valueOf(mNovel.update_time)));

		mAdapter = new NovelInfoAdapter(getActivity(), list);
		setListAdapter(mAdapter);
	}

	@Override
	public void onListItemClick(android.widget.ListView l, View v, int position, long id) {

		// 押下項目のNovelInfoを取得
		NovelInfo info = mAdapter.getItem(position);
		// Tags with no case below (access, counts, dates) ignore taps.
		switch (info.mTag) {
			case AUTHOR: {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
				intent.putExtra("person_id", mNovel.author_id);

				((BaseActivity) getActivity()).myStartActivity(intent);
				break;
			}
			case SERIES: {
				// A series id of 0 or less is treated as no series, so the tap does nothing.
				if(mNovel.series != null && mNovel.series.id > 0){
					Intent intent = new Intent();
					intent.setClass(getActivity().getApplicationContext(), SeriesNovelListActivity.class);
					intent.putExtra("SeriesId", mNovel.series.id);
					intent.putExtra("SeriesTitle", mNovel.series.title);
	
					((BaseActivity) getActivity()).myStartActivity(intent);
				}
				break;
			}
			case CHILD_ILLUST_LIST: {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), NovelChildIllustGirdActivity.class);
				intent.putExtra("NovelId", mNovel.id);
			
				((BaseActivity) getActivity()).myStartActivity(intent);
				break;
			}
			
		}

	}

	/**
	 * Rows are told apart by tag rather than position for clicks and for the arrow icon.
	 */
	enum NovelInfoTag {
		AUTHOR,
		SERIES,
		CHILD_ILLUST_LIST,
		ADD_CHILD_ILLUST,
		ACCESS,
		COUNT_SECTION,
		COUNT_FAVORITE,
		COUNT_LIKE,
		PUBLIC_DATE,
		UPDATE_DATE,
	}

	
	/**
	 * One row: a label on the left, a value on the right. setRightPart lets the value be filled in
	 * after the row has been shown.
	 */
	private class NovelInfo {

		NovelInfoTag mTag;
		String mLeftPart;
		String mRightPart;

		public NovelInfo(NovelInfoTag tag, String leftPart, String rightPart) {
			mTag = tag;
			mLeftPart = leftPart;
			mRightPart = rightPart;
		}
		
		public void setRightPart(String rightPart){
			mRightPart = rightPart;
		}
	}

	/**
	 * Keeps the list it is given, not a copy, so a change made through getItem followed by
	 * notifyDataSetChanged shows on screen.
	 */
	public static class NovelInfoAdapter extends BaseAdapter {

		Context mContext;

		private List<NovelInfo> mNovelInfoList;

		public NovelInfoAdapter(Context context, List<NovelInfo> items) {
			mContext = context;
			mNovelInfoList = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// There is no view holder: both text views and the arrow are looked up on every bind.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.simple_2col_row, parent, false);
			}

			NovelInfo info = getItem(position);
			((TextView) convertView.findViewById(R.id.textViewLeft)).setText(info.mLeftPart);
			((TextView) convertView.findViewById(R.id.textViewRight)).setText(info.mRightPart);
			
			// The arrow shows on the author row always, and on the series row only when a title
			// exists. The related illustration row opens a screen but shows no arrow.
			if(info.mTag == NovelInfoTag.AUTHOR || 
					(info.mTag == NovelInfoTag.SERIES && !"".equals(info.mRightPart)) ){
				((ImageView) convertView.findViewById(R.id.nextItemImage)).setVisibility(View.VISIBLE);
			}else{
				((ImageView) convertView.findViewById(R.id.nextItemImage)).setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return mNovelInfoList.size();
		}

		@Override
		public NovelInfo getItem(int position) {
			return mNovelInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position.
			return position;
		}
	}

	/**
	 * Fetches the child count and shows count[0].count in row 2. An empty response leaves the row
	 * as it is.
	 */
	public void getChildCount() {
		// The array type token makes the reply parse as ChildCount[] rather than a single object.
		Type type = new TypeToken<ApiDataStructure.ChildCount[]>() {
		}.getType();

		RequestQueue queue = TorneliaApplication.getRequestQueue();
		ApiArrayRequest request = new ApiArrayRequest(Request.Method.GET, Constants.URL_BASE + "api/novel/" + mNovel.id + "/childcount", null,
				new Response.Listener<ApiArrayResult>() {
					@Override
					public void onResponse(ApiArrayResult response) {
						ApiDataStructure.ChildCount[] count = (ApiDataStructure.ChildCount[]) response.getApiData();
						if (count.length == 0) {
							return;
						}
						// Kept in the field as well, so rows built later start with the count.
						mChildCount = String.valueOf(count[0].count);
						// Index 2 is the related illustration row set up in onActivityCreated.
						mAdapter.getItem(2).setRightPart(mChildCount);
						mAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					// On failure the row keeps its empty value.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, type, getActivity());
		// HIGH priority lets the request go ahead of default-priority requests in the shared
		// queue.
		request.setPriority(Request.Priority.HIGH);
		queue.add(request);
	}
	
}

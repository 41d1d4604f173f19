/*
 * Shows the logged-in user's notices as a paged list and acts on taps. The base list class calls
 * getUrl for each page and parses each page as ListNotice, and NoticeListAdapter draws the rows.
 * Tapping a comment, update or release notice opens the cover screen for its content type, using
 * the id from type_param_1. If that notice is unread, a PUT marks only that one as read.
 * readAllNotices marks every notice read, resets the app's notice count to zero and reloads the
 * list.
 */
package jp.tornelia.module.def;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentDefaultListBase;
import jp.tornelia.common.FragmentListBase2;
import jp.tornelia.module.illust.IllustCoverActivity;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.novel.NovelCoverActivity;

public class FragmentNotice extends FragmentDefaultListBase {

	private static final String TAG = "FragmentNotice";

	/**
	 * Value of is_unread that means unread; any other value is shown as read.
	 */
	private static final int UNREAD = 1;
	
	@Override
	public void initAdapter(Activity ac) {
		mAdapter = new NoticeListAdapter(ac);
	}

	@Override
	public String getUrl(int page) {
		// page comes from the base class, so page 2 requests ?p=2&os=android.
		return Constants.URL_BASE + "api/people/@me/notice/?p=" + String.valueOf(page)+"&os=android";
	}

	@Override
	public Class getApiRequestDataClass() {
		return ApiDataStructure.ListNotice.class;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ApiDataStructure.Notice notice = ((NoticeListAdapter)mAdapter).getItem(position);
		// Other notice types do nothing when tapped.
		if (notice.type.equals("novelComment") || notice.type.equals("novelUpdate") || notice.type.equals("novelRelease")) {
			Intent intent = new Intent();

			// Any content type other than manga or illust, including an unknown one, opens the
			// novel cover screen.
			if (notice.content_type.equals("manga")) {
				intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
			}else if (notice.content_type.equals("illust")) {
				intent.setClass(getActivity().getApplicationContext(), IllustCoverActivity.class);
			}else{
				intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);
			}
			// All three cover screens read the id from the same novelId extra.
			intent.putExtra("novelId", notice.type_param_1);
			
			BaseActivity ba = (BaseActivity)getActivity();
			ba.myStartActivity(intent);

			//未読の時は既読のリクエストを送る
			if (notice.is_unread == UNREAD) {
				// Sent after the next screen is started; success and failure are both ignored.
				readNotices(notice.id);
			}
		}
	}

	//全通知を既読にする
	public void readAllNotices() {
		RequestQueue rQueue = TorneliaApplication.getRequestQueue();

		ApiRequest req = new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/people/@me/readallnotices", 
						null,
						new Response.Listener<ApiResult>() {
							@Override
							public void onResponse(ApiResult response) {
								// The server's count of notices marked read is used only in the
								// toast.
								int readNum = ((ApiDataStructure.Readnoticecount)response.getApiData()).readNum;
								// The count is reset before the activity check, so it is cleared
								// even if the fragment is detached when the response arrives.
								TorneliaApplication.setNoticeCnt(0);
								// getActivity() is null once the fragment is detached, and the
								// toast needs a context.
								if (getActivity() == null) return;
								Toast.makeText(getActivity(), readNum + "件を既読にしました", Toast.LENGTH_SHORT).show();
								// Refetches the list so rows are drawn again from the new read
								// state.
								reloadListViewData();
								
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (getActivity() == null) return;
								Toast.makeText(getActivity(), "送信に失敗しました", Toast.LENGTH_SHORT).show();
							}
						}, ApiDataStructure.Readnoticecount.class, getActivity());

		req.setPriority(Request.Priority.HIGH);
		rQueue.add(req);
	}

	//選択した通知を既読にする
	private void readNotices(int id) {
		RequestQueue rQueue = TorneliaApplication.getRequestQueue();

		// PUT to this notice's own URL; nothing is shown or reloaded whatever the outcome.
		ApiRequest req = new ApiRequest(Request.Method.PUT, Constants.URL_BASE + "api/people/@me/notice/"+String.valueOf(id),
						null,
						new Response.Listener<ApiResult>() {
							@Override
							public void onResponse(ApiResult response) {
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						}, ApiDataStructure.Readnoticecount.class, getActivity());

		req.setPriority(Request.Priority.HIGH);
		rQueue.add(req);
	}
	
	public static class NoticeListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.Notice> {
		public NoticeListAdapter(Context context) {
			super(context);
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. Only when convertView is null is a new row inflated and its
			// TextViews cached in a ViewHolder tag; otherwise the holder is read back from the
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_notice, parent, false);
				holder = new ViewHolder();
				holder.textViewMessage = (TextView) convertView.findViewById(R.id.textViewMessage);
				holder.textViewCreateTime = (TextView) convertView.findViewById(R.id.textViewCreateTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ApiDataStructure.Notice notice = getItem(position);

			holder.textViewMessage.setText(notice.message);

			// The color is set in both branches, because a recycled row may still have the other
			// state's color.
			if (notice.is_unread == UNREAD) { //未読の場合
				holder.textViewMessage.setTextColor(Color.parseColor("#000000"));
			} else {
				holder.textViewMessage.setTextColor(Color.parseColor("#666666"));
			}
			holder.textViewCreateTime.setText(notice.create_time);

			return convertView;
		}

		@Override
		public List<ApiDataStructure.Notice> convertApiStructureToList(ApiDataStructure.ApiStructure data) {
			// Relies on the parsed page object being a List of Notice, since it is cast directly.
			return (List<ApiDataStructure.Notice>)data;
		}

		static class ViewHolder {
			TextView textViewMessage;
			TextView textViewCreateTime;
		}
	}
}

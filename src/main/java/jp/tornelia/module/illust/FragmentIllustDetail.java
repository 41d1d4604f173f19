/*
 * Lists metadata for one illustration work as two-column rows and turns row taps into navigation.
 * onCreate reads the work from the "PublicNovel" argument and starts an asynchronous request for
 * its parent work. onActivityCreated builds the NovelInfo rows in a fixed order and hands them to
 * NovelInfoAdapter. onListItemClick dispatches on each row's NovelInfoTag, opening the author
 * profile, the series list, the parent novel's cover or the image dialog. mParentNovel is filled
 * only when the parent request returns, so a tap on the parent row before then is treated as
 * having no parent.
 */
package jp.tornelia.module.illust;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.SeriesNovelListActivity;
import jp.tornelia.module.person.ProfileActivity;

public class FragmentIllustDetail extends ListFragment
{
    private static final String TAG = "FragmentNovelDetail";

    ApiDataStructure.PublicNovel mNovel;
    NovelInfoAdapter mAdapter;

    /**
     * Set by getParentNovel's callbacks; it stays null until a response arrives and is reset to
     * null on error.
     */
    ApiDataStructure.PublicNovel mParentNovel = null;

	/**
	 * Passed to the image dialog as its second argument; nothing in this class changes it from
	 * false.
	 */
	private Boolean mManageSelfFlg = false;
	private static final int REQUEST_CODE = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The work must be supplied in the fragment arguments; getParentNovel reads mNovel.id, so
        // this assignment has to come first.
        mNovel = getArguments().getParcelable("PublicNovel");
        getParentNovel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        // divider部分を設定
        lv.setDivider(new ColorDrawable(this.getResources().getColor(R.color.list_divider)));
        lv.setDividerHeight(2);
        lv.setBackgroundResource(R.color.basic_bg);

        // Row order here is the order shown on screen; rows are rebuilt from mNovel each time the
        // activity is created.
        List<NovelInfo> listNovelInfo = new ArrayList<NovelInfo>();
        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.AUTHOR,
        						"著者",
        						mNovel.author)
        		);
        // A work without a series gets an empty right column, and the click handler checks series
        // again, so tapping it does nothing.
        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.SERIES,
        						"シリーズ",
        						mNovel.series != null ? mNovel.series.title : "")
        		);
        // The parent row's right text is a single space rather than empty, so getView shows the
        // arrow icon even before the parent is known.
        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.PARENT,
        						"関連元を見る",
        						" ")
        		);
        // Access totals are optional; when access is null the cell stays blank rather than showing
        // 0.
        String total = "";
        if (mNovel.access != null) {
        	total = String.valueOf(mNovel.access.total);
        }
        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.ACCESS_TOTAL,
        						"アクセス数",
        						total)
        		);

        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.COUNT_FAVORITE,
        						"お気に入り数",
        						String.valueOf(mNovel.count_favorite))
        		);
        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.COUNT_LIKE,
        						"イイネ数",
        						String.valueOf(mNovel.count_like))
        		);
        // An unreleased work has no release_time and shows 未公開 instead of the text "null".
        if (mNovel.release_time != null) {
        	listNovelInfo.add(
            		new NovelInfo(	NovelInfoTag.PUBLIC_DATE,
            						"公開日",
            						String.valueOf(mNovel.release_time))
            		);
        } else {
        	listNovelInfo.add(
            		new NovelInfo(	NovelInfoTag.PUBLIC_DATE,
            						"公開日",
            						"未公開")
            		);
        }
        listNovelInfo.add(
        		new NovelInfo(	NovelInfoTag.UPDATE_DATE,
        						"更新日",
        						String.valueOf(mNovel.update_time))
        		);

        mAdapter = new NovelInfoAdapter(getActivity(), listNovelInfo);
        setListAdapter(mAdapter);
    }

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        NovelInfo ni = mAdapter.getItem(position);

        // Dispatch uses the row's tag, not its position, so reordering the rows built above does
        // not affect click handling.
        switch(ni.mTag) {

        case AUTHOR:	// 著者をクリック
			Intent profileIntent = new Intent();
			profileIntent.setClass(this.getActivity().getApplicationContext(), ProfileActivity.class);
			profileIntent.putExtra("person_id", mNovel.author_id);
			((BaseActivity)getActivity()).myStartActivity(profileIntent);
			break;

        case SERIES:	// シリーズをクリック
        	// A series id of 0 or below is treated as no series.
        	if (mNovel.series != null && mNovel.series.id > 0) {
    			Intent seriesIntent = new Intent();
    			seriesIntent.setClass(this.getActivity().getApplicationContext(), SeriesNovelListActivity.class);
    			seriesIntent.putExtra("SeriesId", mNovel.series.id);
    			seriesIntent.putExtra("SeriesTitle", mNovel.series.title);
    			((BaseActivity)getActivity()).myStartActivity(seriesIntent);
    		}
        	break;

        case PARENT:
			// Only a parent whose content_type is "novel" opens, in NovelCoverActivity. A missing
			// parent, a request that failed or has not finished, or any other content type shows a
			// centered toast.
			if (mParentNovel == null || !mParentNovel.content_type.equals("novel")) {
				// リンク先が小説以外の場合は遷移先が無い
				Toast toast = Toast.makeText(this.getActivity().getApplicationContext(), "関連元がありません", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				Intent parentIntent = new Intent();
				parentIntent.setClass(this.getActivity().getApplicationContext(), NovelCoverActivity.class);
				parentIntent.putExtra("PublicNovel", (Parcelable) mParentNovel);
				((BaseActivity)getActivity()).myStartActivity(parentIntent);
			}
			break;

        case OPEN_ILLUST:
        	DialogFragment dialog = FragmentImageDialogIllust.newInstance(mNovel.id, mManageSelfFlg);
			dialog.setTargetFragment(this, REQUEST_CODE);
			dialog.show(getFragmentManager(), FragmentImageDialogIllust.class.getName());
			break;

        default:
        	break;
        }
	}

	/**
	 * Adapter over a caller-owned list; it keeps the list reference it is given rather than a
	 * copy.
	 */
	public static class NovelInfoAdapter extends BaseAdapter
    {
    	private List<NovelInfo> mNovelInfoList;
    	Context mContext;

    	public NovelInfoAdapter(Context c, List<NovelInfo> NovelInfoList) {
    		mContext = c;
    		mNovelInfoList = NovelInfoList;
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the list supplies one, inflating simple_2col_row only for
			// new rows.
			View v = convertView;
	        if (v == null) {
	            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(R.layout.simple_2col_row, parent, false);
	        }

	        NovelInfo item = this.getItem(position);

	        TextView leftText = (TextView)v.findViewById(R.id.textViewLeft);
	        leftText.setText(item.mLeftPart);

	        TextView rightText = (TextView)v.findViewById(R.id.textViewRight);
	        rightText.setText(item.mRightPart);

	        // The arrow icon marks rows that navigate: author, series, and parent when its right
	        // text is not "". Every other row hides it with GONE, so it takes no space.
	        if ( item.mTag == NovelInfoTag.AUTHOR
	        	|| item.mTag == NovelInfoTag.SERIES
	        	|| (item.mTag == NovelInfoTag.PARENT && item.mRightPart != "")) {
		        ImageView nextImage = (ImageView)v.findViewById(R.id.nextItemImage);
	        	nextImage.setVisibility(View.VISIBLE);
	        } else {
	        	ImageView nextImage = (ImageView)v.findViewById(R.id.nextItemImage);
	        	nextImage.setVisibility(View.GONE);
	        }

	        return v;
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
			// Positions double as ids because rows carry no identifier of their own.
			return position;
		}
    }

	/**
	 * One display row: a label on the left, a value on the right, and a tag that drives both the
	 * arrow icon and click dispatch.
	 */
	private class NovelInfo
    {
    	String mLeftPart;
    	String mRightPart;
    	NovelInfoTag mTag;

    	public NovelInfo(NovelInfoTag tag, String left, String right) {
    		mTag = tag;
    		mLeftPart = left;
    		mRightPart = right;
    	}
	}

	/**
	 * Identifies what a row shows and what tapping it does.
	 */
	enum NovelInfoTag {
		OPEN_ILLUST,
		AUTHOR,
		SERIES,
		PARENT,
		ACCESS_TOTAL,
		ACCESS_MONTHLY,
		ACCESS_YESTERDAY,
		COUNT_SECTION,
		COUNT_FAVORITE,
		COUNT_LIKE,
		PUBLIC_DATE,
		UPDATE_DATE;
	}

	/**
	 * Fetches the parent work of mNovel asynchronously. The TypeToken gives ApiRequest the
	 * PublicNovel type, and the success callback casts getApiData() to that type.
	 */
	public void getParentNovel() {
		Type type = new TypeToken<ApiDataStructure.PublicNovel>(){}.getType();

		RequestQueue requestQueue = TorneliaApplication.getRequestQueue();

		ApiRequest parentNovelRequest = new ApiRequest(
			Request.Method.GET,
			Constants.URL_BASE + "api/novel/" + mNovel.id + "/parent",
			null,
			new Response.Listener<ApiResult>() {
				@Override
				public void onResponse(ApiResult response) {
					mParentNovel = (ApiDataStructure.PublicNovel) response.getApiData();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mParentNovel = null;
				}
			},type,getActivity());

		// HIGH priority lets Volley take this request ahead of normal-priority ones already
		// queued, so the parent is more likely to be known before its row is tapped.
		parentNovelRequest.setPriority(Request.Priority.HIGH);
		requestQueue.add(parentNovelRequest);
	}
}

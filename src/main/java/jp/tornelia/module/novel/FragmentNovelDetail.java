/*
 * Lists a novel's details as label/value rows built from the PublicNovel argument: author, series,
 * related illustrations, access count, pages, favourites, likes, release date and update date. The
 * author, series and related-illustration rows open other screens. The related illustration count
 * is not in the argument. It comes from a separate request started in onCreate, whose response
 * writes the value into the row at index 2. That write only works while the row order in
 * onActivityCreated keeps the related-illustration row third.
 */
package jp.tornelia.module.novel;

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
import jp.tornelia.module.person.ProfileActivity;

public class FragmentNovelDetail extends ListFragment {
    private static final String TAG = "FragmentNovelDetail";

    /**
     * Read from the "PublicNovel" argument. Every row value and every link target comes from it.
     */
    ApiDataStructure.PublicNovel mNovel;
    /**
     * Built in onActivityCreated. The child count response patches one of its rows.
     */
    NovelInfoAdapter mAdapter;
    /** The related illustration count once it has come, kept for the rows that a re-created view builds. */
    String mChildCount = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNovel = getArguments().getParcelable("PublicNovel");
        // The child count request starts here. Its response writes into the adapter built in
        // onActivityCreated, and is kept for the rows built later.
        getChildCount();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        // The divider is replaced along with its height, since setting a new divider drawable
        // changes the list's divider height.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(2);
        listView.setBackgroundResource(R.color.basic_bg);

        // The order of these adds sets each row's position: AUTHOR 0, SERIES 1, CHILD_ILLUST_LIST
        // 2. getChildCount depends on index 2.
        List listInfo = new ArrayList<NovelInfo>();
        listInfo.add(new NovelInfo(NovelInfoTag.AUTHOR, "著者", mNovel.author));
        // A novel without a series gets an empty value. That hides the row's arrow in getView, and
        // tapping the row does nothing.
        listInfo.add(new NovelInfo(NovelInfoTag.SERIES, "シリーズ", mNovel.series != null ? mNovel.series.title : ""));
        listInfo.add(new NovelInfo(NovelInfoTag.CHILD_ILLUST_LIST, "関連イラスト", mChildCount));
        String access;
        // The access block may be missing, and then the row shows an empty value instead of a
        // number.
        if(mNovel.access != null){
            access = String.valueOf(mNovel.access.total);
        }else{
            access = "";
        }
        listInfo.add(new NovelInfo(NovelInfoTag.ACCESS, "アクセス数", access));
        listInfo.add(new NovelInfo(NovelInfoTag.COUNT_SECTION, "ページ数", String.valueOf(mNovel.count_section)));
        listInfo.add(new NovelInfo(NovelInfoTag.COUNT_FAVORITE, "お気に入り数", String.valueOf(mNovel.count_favorite)));
        listInfo.add(new NovelInfo(NovelInfoTag.COUNT_LIKE, "イイネ数", String.valueOf(mNovel.count_like)));
        // A null release_time shows the unpublished label rather than a date.
        if(mNovel.release_time != null) {
            listInfo.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", String.valueOf(mNovel.release_time)));
        }else{
            listInfo.add(new NovelInfo(NovelInfoTag.PUBLIC_DATE, "公開日", "未公開"));
        }
        listInfo.add(new NovelInfo(NovelInfoTag.UPDATE_DATE, "更新日", String.valueOf(mNovel.update_time)));

        mAdapter = new NovelInfoAdapter(getActivity(), listInfo);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id){
        NovelInfo novelInfo = mAdapter.getItem(position);
        // Only three tags lead anywhere. Every other row, including the counts and dates, falls to
        // default and ignores the tap.
        switch (novelInfo.mTag) {
            case AUTHOR:
                Intent intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
                intent.putExtra("person_id", mNovel.author_id);
                ((BaseActivity) getActivity()).myStartActivity(intent);
                break;
            case SERIES:
                // The series screen opens only for a series with a positive id, so a series object
                // with id 0 is not a link.
                if(mNovel.series != null && mNovel.series.id > 0) {
                    intent = new Intent();
                    intent.setClass(getActivity().getApplicationContext(), SeriesNovelListActivity.class);
                    intent.putExtra("SeriesId", mNovel.series.id);
                    intent.putExtra("SeriesTitle", mNovel.series.title);
                    ((BaseActivity) getActivity()).myStartActivity(intent);
                }
                break;
            case CHILD_ILLUST_LIST:
                intent = new Intent();
                intent.setClass(getActivity().getApplicationContext(), NovelChildIllustGirdActivity.class);
                intent.putExtra("NovelId", mNovel.id);
                ((BaseActivity) getActivity()).myStartActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Shows NovelInfo rows in a two-column layout. The list it receives is the one it reads from,
     * so changes made through setRightPart appear after notifyDataSetChanged.
     */
    public static class NovelInfoAdapter extends BaseAdapter {

        Context mContext;

        private List<NovelInfo> mNovelInfoList;

        public NovelInfoAdapter(Context context, List<NovelInfo> list){
            mContext = context;
            mNovelInfoList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Recycled views are reused without a holder, so each call looks up both text views
            // and the arrow again and resets all three.
            if (null == convertView ){
                LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                convertView = layoutInflater.inflate(R.layout.simple_2col_row , parent,false);
            }

            NovelInfo novelInfo = getItem(position);

            TextView textViewLeft = (TextView) convertView.findViewById(R.id.textViewLeft);
            textViewLeft.setText(novelInfo.mLeftPart);

            TextView textViewRight = (TextView) convertView.findViewById(R.id.textViewRight);
            textViewRight.setText(novelInfo.mRightPart);


            // The arrow shows on the author row always, and on the series row only when it has a
            // title. Every other row hides it explicitly, so a recycled view does not keep an
            // arrow from an earlier row.
            if( novelInfo.mTag == NovelInfoTag.AUTHOR ||
               (novelInfo.mTag == NovelInfoTag.SERIES && !"".equals(novelInfo.mRightPart))){
                ImageView imageViewNextItem = (ImageView)convertView.findViewById(R.id.nextItemImage);
                imageViewNextItem.setVisibility(View.VISIBLE);
            } else {
                ImageView imageViewNextItem = (ImageView)convertView.findViewById(R.id.nextItemImage);
                imageViewNextItem.setVisibility(View.GONE);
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
        public long getItemId(int pos) {
            // The item id is the row position. The list is fixed once built, so positions are
            // stable.
            return pos;
        }
    }

    /**
     * Identifies which detail a row holds, and onListItemClick and getView branch on it.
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
        UPDATE_DATE
    }

    /**
     * One label/value row. Only the value can change after construction.
     */
    private class NovelInfo {
        public NovelInfo(NovelInfoTag tag, String leftString, String rightString){
            mTag = tag;
            mLeftPart = leftString;
            mRightPart = rightString;
        }

        /**
         * Used by the child count response to replace the related-illustration value in place.
         */
        public void setRightPart(String rightPart){
            this.mRightPart = rightPart;
        }

        String mLeftPart;
        String mRightPart;
        NovelInfoTag mTag;
    }

    /**
     * Fetches child counts and shows only the first element's count in row 2. On error, or an
     * empty answer, the row keeps its empty value.
     */
    public void getChildCount(){
        // Describes the ChildCount[] array type so the array request can turn the response body
        // into that type.
        Type type = new TypeToken<ApiDataStructure.ChildCount[]>(){}.getType();

        RequestQueue queue = TorneliaApplication.getRequestQueue();
        ApiArrayRequest request = new ApiArrayRequest(
                Request.Method.GET,
                Constants.URL_BASE + "api/novel/" + mNovel.id + "/childcount",
                null,
                new Response.Listener<ApiArrayResult>(){
                    @Override
                    public void onResponse(ApiArrayResult response){
                        ApiDataStructure.ChildCount[] childCounts = (ApiDataStructure.ChildCount[])response.getApiData();
                        if (childCounts.length == 0) {
                            return;
                        }
                        // For example, an answer whose first element has count 7 stores "7". Later
                        // elements are not read.
                        mChildCount = String.valueOf(childCounts[0].count);
                        // The same string is written into row index 2, the related-illustration
                        // row, and the list is then redrawn.
                        mAdapter.getItem(2).setRightPart(mChildCount);
                        mAdapter.notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                type,
                getActivity()
        );
        // HIGH priority lets Volley dispatch this request ahead of queued requests with lower
        // priority.
        request.setPriority(Request.Priority.HIGH);
        queue.add(request);
    }
}

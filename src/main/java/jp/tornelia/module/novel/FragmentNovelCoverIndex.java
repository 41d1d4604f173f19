/*
 * Shows a novel's section index as a numbered list and opens the reader at the tapped section. The
 * list is fetched once from the novel's index endpoint. No further pages are requested, because
 * getUrl ignores the page number and getNextListViewData only hides the footer. On a successful
 * load the fetched list goes to the host activity. On a tap the same list is handed to the reader
 * through a static holder keyed by the novel id. The fragment's arguments must carry a PublicNovel
 * under "PublicNovel", and the host must be a NovelBaseActivity that is also a BaseActivity.
 */
package jp.tornelia.module.novel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentListBase2;
import jp.tornelia.common.FragmentNovelListBase;
import jp.tornelia.models.TmpListNovelIndexHolder;

public class FragmentNovelCoverIndex extends FragmentNovelListBase {

    private static final String TAG = "FragmentNovelIndex";

    protected ApiDataStructure.PublicNovel mNovel;

    /**
     * The page argument is ignored, so every page asks for the same URL. For example, a novel with
     * id 42 always gives URL_BASE + "api/novel/42/index".
     */
    public String getUrl(int page) {
        return Constants.URL_BASE + "api/novel/" + mNovel.id + "/index";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before the first request, because getUrl reads mNovel.id.
        mNovel = getArguments().getParcelable("PublicNovel");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void initAdapter(Activity activity) {
        mAdapter = new NovelListAdapter(activity);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        NovelListAdapter adapter = (NovelListAdapter)getAdapter();
        List<ApiDataStructure.NovelIndex> novelIndexList = adapter.getData();

        // The reader gets the tapped row index as "position", and that index points into the list
        // stored in the holder below.
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), NovelSectionActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("PublicNovel",(Parcelable)mNovel);

        // The full index list goes through TmpListNovelIndexHolder rather than the intent. It is
        // stored before the activity starts so the reader can look it up by this novel id.
        TmpListNovelIndexHolder.setData(mNovel.id, (ArrayList)novelIndexList);
        ((BaseActivity) getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
    }

    @Override
    public void getNextListViewData() {
        // Paging is turned off: instead of loading more rows when the list end is reached, the
        // footer is hidden.
        hideFooter();
    }

    @Override
    public Class<?> getApiRequestDataClass() {
        // The response is parsed as ListNovelIndex, and convertApiStructureToList then casts it
        // back to a list of NovelIndex.
        return ApiDataStructure.ListNovelIndex.class;
    }

    @Override
    public void onDataRequestEnd(Boolean apiResult) {
        // The list goes to the host activity only when the request succeeded. On failure the
        // activity keeps whatever it had.
        if(apiResult) {
            NovelListAdapter adapter = (NovelListAdapter) getAdapter();
            List<ApiDataStructure.NovelIndex> novelIndexList = adapter.getData();

            ((NovelBaseActivity)getActivity()).setNovelIndexList(novelIndexList);
        }
    }


    public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.NovelIndex>{
        public NovelListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_novel_index, parent, false);
                holder = new ViewHolder();
                holder.textTitle = (TextView)convertView.findViewById(R.id.section_title);
                holder.textSeq = (TextView)convertView.findViewById(R.id.section_seq);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ApiDataStructure.NovelIndex novelIndex = getItem(position);

            holder.textTitle.setText(novelIndex.title);
            // The number shown is the 1-based row position, not a value from the data. Position 0
            // shows "1", position 4 shows "5".
            holder.textSeq.setText(String.valueOf(position+1));
            return convertView;
        }

        @Override
        public List<ApiDataStructure.NovelIndex> convertApiStructureToList(ApiDataStructure.ApiStructure apiDataList){
            // The cast depends on getApiRequestDataClass returning ListNovelIndex. Any other
            // response type would throw ClassCastException here.
            return (ApiDataStructure.ListNovelIndex)apiDataList;
        }

        /**
         * Cached in the row's tag so recycled rows skip findViewById.
         */
        static class ViewHolder {
            TextView textSeq;
            TextView textTitle;
        }
    }
}

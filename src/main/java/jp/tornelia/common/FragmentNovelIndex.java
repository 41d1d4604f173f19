/*
 * Shows the ordered sections of one novel, taken from the "PublicNovel" fragment argument, as a
 * numbered list loaded from that novel's section endpoint in a single request. After a successful
 * load, the full section list is handed to the hosting NovelBaseActivity. Tapping a row opens
 * NovelSectionActivity at that position. The section list goes through TmpListNovelSectionHolder,
 * not the intent.
 */
package jp.tornelia.common;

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
import jp.tornelia.models.TmpListNovelSectionHolder;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelSectionActivity;

public class FragmentNovelIndex extends FragmentNovelListBase {
    /**
     * Set in onCreate from the fragment arguments; getUrl reads its id, so it must be set before
     * any request is built.
     */
    protected ApiDataStructure.PublicNovel mNovel;

    @Override
    public String getUrl(int page) {
        // The page argument is ignored, so every request returns the same full section list.
        return Constants.URL_BASE + "api/novel/" + mNovel.id + "/section";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // The Bundle key must match the one the launching code uses; a missing argument leaves
        // mNovel null and getUrl then fails.
        mNovel = (ApiDataStructure.PublicNovel) arguments.getParcelable("PublicNovel");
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
        // The adapter made in initAdapter is a NovelListAdapter, so this cast holds for rows of
        // this fragment.
        final FragmentNovelIndex.NovelListAdapter adapter =
                (FragmentNovelIndex.NovelListAdapter) getAdapter();
        final List<ApiDataStructure.NovelSection> novelSectionList = adapter.getData();

        final Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), NovelSectionActivity.class);
        // The tapped position is passed by value, while the list it indexes is set in the static
        // holder below; both must describe the same list.
        intent.putExtra("position", position);
        intent.putExtra("PublicNovel", (Parcelable) mNovel);
        // The holder is set before the activity is started, so the new screen can read the list
        // from it when it opens.
        TmpListNovelSectionHolder.setData((ArrayList<ApiDataStructure.NovelSection>) novelSectionList);

        ((BaseActivity) this.getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
    }


    @Override
    public void getNextListViewData() {
        // Sections arrive in one response, so loading more only hides the footer and sends no
        // further request.
        hideFooter();
    }


    @Override
    public Class<?> getApiRequestDataClass() {
        return ApiDataStructure.ListNovelSection.class;
    }

    @Override
    public void onDataRequestEnd(Boolean isSuccess) {
        // On failure the host keeps whatever section list it already had.
        if (isSuccess) {
            final NovelListAdapter adapter = (NovelListAdapter) getAdapter();
            final List<ApiDataStructure.NovelSection> list = adapter.getData();
            ((NovelBaseActivity)getActivity()).setNovelSectionList(list);
        }
    }


    public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.NovelSection> {

        public NovelListAdapter(Context ctx) {
            super(ctx);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FragmentNovelIndex.NovelListAdapter.ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_novel_index, parent, false);
                holder = new FragmentNovelIndex.NovelListAdapter.ViewHolder();

                holder.textTitle = (TextView) convertView.findViewById(R.id.section_title);
                holder.textSeq = (TextView) convertView.findViewById(R.id.section_seq);

                convertView.setTag(holder);
            } else {
                holder = (FragmentNovelIndex.NovelListAdapter.ViewHolder) convertView.getTag();
            }

            final ApiDataStructure.NovelSection item = getItem(position);

            holder.textTitle.setText(item.title);
            // Example: the first row, position 0, shows "1"; numbering follows list order, not any
            // sequence field of the section.
            holder.textSeq.setText(String.valueOf(position + 1)); // +1 は0スタートのため


            return convertView;
        }


        @Override
        public List<ApiDataStructure.NovelSection> convertApiStructureToList(ApiDataStructure.ApiStructure obj) {
            // ListNovelSection is returned as the List itself, so no copying or filtering happens
            // here.
            return (ApiDataStructure.ListNovelSection) obj;
        }

        static class ViewHolder {
            TextView textTitle;
            TextView textSeq;

        }
    }

}

/*
 * Base fragment for lists of public novels. It starts loading as soon as its activity is created
 * and binds each novel to a row with a thumbnail, title, author, summary, update time, completion
 * label and series name. A tap opens NovelCoverActivity for the tapped novel. Subclasses supply
 * the request URL by overriding getUrl, which returns null here; FragmentNovelIndex also replaces
 * the adapter, click handling and response type.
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

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.module.novel.NovelCoverActivity;

public abstract class FragmentNovelListBase extends FragmentListBase2 {

    @SuppressWarnings("unused")
    private static final String TAG = "FragmentNovelListBase";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested right after super has set up the list, so subclasses get
        // loading with no extra call.
        getListViewData();
    }

    @Override
    public Class<?> getApiRequestDataClass() {
        return ApiDataStructure.ListPublicNovel.class;
    }

    @Override
    public String getUrl(int page) {
        return null;
    }

    @Override
    public void initAdapter(Activity activity) {
        mAdapter = new NovelListAdapter(activity );
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast relies on initAdapter having created this adapter type; a subclass that swaps
        // adapters must also override this method.
        final NovelListAdapter adapter = (NovelListAdapter)this.mAdapter;
        final ApiDataStructure.PublicNovel novel = adapter.getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);
        intent.putExtra("PublicNovel", (Parcelable) novel);
        ((BaseActivity) this.getActivity()).myStartActivity(intent);
    }

    public void setAdapter() {

    }

    /**
     * リストアダプター
     *
     */
    public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.PublicNovel> {
        /**
         * The context passed to the constructor, kept in a field.
         */
        Context mContext = null;
        private View mAdConvertView = null;


        public NovelListAdapter(Context ctx) {
            super(ctx);
            mContext = ctx;
        }

        @Override
        public boolean isEnabled(int position) {
            // A null entry is a placeholder row rather than a novel, so it reports itself as not
            // tappable and the click handler never receives it.
            if ( mDataList.get(position) == null ) {
                // アイコン広告セルは選択禁止
                return false;
            }
            return super.isEnabled(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FragmentNovelListBase.NovelListAdapter.ViewHolder holder = null;

            // A recycled view without a tag was not built with the novel row layout, so a fresh
            // row is inflated instead of reusing it.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_novel_list_base, parent, false);
                holder = new FragmentNovelListBase.NovelListAdapter.ViewHolder();

                holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
                holder.mImageViewThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewThumb);
                holder.mTextViewAuthor = (TextView) convertView.findViewById(R.id.textViewAuthor);
                holder.mTextViewSummary = (TextView) convertView.findViewById(R.id.textViewSummary);
                holder.mTextViewUpdateTime = (TextView) convertView.findViewById(R.id.textViewUpdateTime);
                holder.mTextViewComp = (TextView) convertView.findViewById(R.id.textViewComp);
                holder.mTextViewSeries = (TextView) convertView.findViewById(R.id.textViewSeries);

                convertView.setTag(holder);
            }
            else {
                holder = (FragmentNovelListBase.NovelListAdapter.ViewHolder) convertView.getTag();
            }

            final ApiDataStructure.PublicNovel item = getItem(position);

            final String novelTitle = item.title;
            final String novelAuthor = item.author;
            holder.mTextViewTitle.setText(novelTitle);
            // The author and update time get fixed Japanese suffixes appended, so null fields show
            // as the text "null" plus the suffix.
            holder.mTextViewAuthor.setText(novelAuthor + " 著");

            holder.mTextViewSummary.setText(item.summary);
            holder.mTextViewUpdateTime.setText(item.update_time + " 更新 ");

            if ( item.novel_images != null ) {
                holder.mImageViewThumb.setImageUrl(item.novel_images.thumb.url, VolleyHelper.getImageLoader());
            } else {
                // Clearing the URL stops a recycled row from keeping the previous novel's
                // thumbnail when this novel has no images.
                holder.mImageViewThumb.setImageUrl(null, null);
            }

            // Only the exact value 1 counts as completed; any other value hides the label.
            if ( item.is_completed == 1 ) {
                holder.mTextViewComp.setText("完結");
                holder.mTextViewComp.setVisibility(View.VISIBLE);
            }
            else {
                // GONE removes the label's space, so rows of unfinished novels lay out without a
                // gap.
                holder.mTextViewComp.setVisibility(View.GONE);
            }

            // A series with an empty title is treated like no series.
            if ( item.series != null && item.series.title.length() > 0 ) {
                holder.mTextViewSeries.setText(item.series.title);
                holder.mTextViewSeries.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the series line's space, so row height stays the same whether or
                // not there is a series.
                holder.mTextViewSeries.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }


        @Override
        public List<ApiDataStructure.PublicNovel> convertApiStructureToList(ApiDataStructure.ApiStructure obj) {
            // ListPublicNovel is used directly as the List of novels, with no conversion step.
            return (ApiDataStructure.ListPublicNovel) obj;
        }


        protected int getRankNum(int position) {
            // Turns a zero-based position into a one-based rank, for example position 0 to rank 1.
            return position + 1;
        }


        static class ViewHolder {
            TextView mTextViewTitle;
            NetworkImageView mImageViewThumb;
            TextView mTextViewAuthor;
            TextView mTextViewSummary;
            TextView mTextViewUpdateTime;
            TextView mTextViewComp;
            TextView mTextViewSeries;
        }
    }
}

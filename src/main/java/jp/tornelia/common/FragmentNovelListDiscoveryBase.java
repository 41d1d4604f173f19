/*
 * List fragment for novel discovery screens. It shows public novels either as plain rows or as
 * ranked rows with points, depending on getListType. For access rankings on Honeycomb or later,
 * the adapter inserts one placeholder row at index ImobileParams.ListViewIconAdRowNum and shows a
 * cached icon ad view there. Row ranks are shifted so the ad does not use up a rank number.
 * Loading is not started by the fragment itself: getListViewData must be called, and it runs at
 * most once per instance.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import jp.tornelia.R;
import jp.tornelia.ad.ImobileParams;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.module.novel.NovelCoverActivity;

public class FragmentNovelListDiscoveryBase extends FragmentListBase2 {

    @SuppressWarnings("unused")
    private static final String TAG = "FragmentNovelListDiscoveryBase";

    /**
     * Selects how rows are labelled: both RANK types add a rank and points, OTHER shows plain
     * title and author.
     */
    public enum ListType {
        RANK_ACCESS,
        RANK_LIKE,
        OTHER,
    }

    /**
     * Set on the first accepted load and never cleared here, so later calls to getListViewData do
     * nothing for this instance.
     */
    private boolean mWasLoaded = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
        // getListType is read once, when the adapter is built, so subclasses must return a fixed
        // value from it.
        mAdapter = new NovelListAdapter(activity, getListType());
    }


    @Override
    public void getListViewData() {
        // A call made before initAdapter runs is ignored and does not set the flag, so a later
        // call can still load.
        if ( this.mAdapter != null && mWasLoaded == false ) {
            mWasLoaded = true;
            super.getListViewData();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The disabled placeholder row cannot be tapped, so getItem here always gets a novel
        // rather than the null ad entry.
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
     * Subclasses override this to pick a ranking layout; the default gives unranked rows without
     * ads.
     */
    public ListType getListType() {
        return ListType.OTHER;
    }


    /**
     * リストアダプター
     *
     */
    public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.PublicNovel> {
        Context mContext = null;
        /**
         * Stays OTHER when the one-argument constructor is used, which turns off both rank labels
         * and the ad row.
         */
        ListType mListType = ListType.OTHER;
        /**
         * Holds the single inflated ad row, reused every time that position is drawn.
         */
        private View mAdConvertView = null;


        public NovelListAdapter(Context ctx) {
            // Uses the unranked layout, with no rank numbers and no ad row.
            this(ctx, ListType.OTHER);
        }

        public NovelListAdapter(Context ctx, ListType listType) {
            super(ctx);
            mContext = ctx;
            mListType = listType;
        }


        @Override
        public void add(ApiDataStructure.PublicNovel item) {
            // The check uses the list size before adding, which is the index the new item would
            // take; if that is the ad row, a null goes in first, so the item lands one index
            // later.
            if (isRowWithAd(mDataList.size())) {
                mDataList.add(null);
            }

            super.add(item);
        }


        protected boolean isAdEnabled() {
            // Ads are only shown for access rankings, and only on Honeycomb or later.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mListType == ListType.RANK_ACCESS;
        }


        protected boolean isRowWithAd(int position) {
            // Only one row can be the ad: the index ImobileParams.ListViewIconAdRowNum.
            if (isAdEnabled() && position == ImobileParams.ListViewIconAdRowNum) {
                return true;
            }
            else {
                return false;
            }
        }


        protected int getRankNum(int position) {
            int rankNum;
            // Example, if the ad row index were 3: position 2 shows rank 3, position 3 is the ad,
            // and position 4 also shows rank 4, because it is 4 minus 1 plus 1.
            if (isAdEnabled() && position >= ImobileParams.ListViewIconAdRowNum) {
                rankNum = position - 1; // 広告行の分を詰める
            }
            else {
                rankNum = position;
            }

            rankNum++;

            return rankNum;
        }


        @Override
        public boolean isEnabled(int position) {
            // Null entries come only from the ad placeholder inserted in add, so this keeps the ad
            // row from being selected.
            if ( mDataList.get(position) == null ) {
                return false;
            }
            return super.isEnabled(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ad row is checked before the row holder logic, because the null item at that
            // position has no novel to bind.
            if (isRowWithAd(position)) {
                // Returning the cached view keeps a single ad instance instead of inflating a new
                // one when the row scrolls back into view.
                if (mAdConvertView != null) {
                    return mAdConvertView;
                }
                else {
                    convertView = mInflater.inflate(R.layout.row_icon_ad, parent, false);
                    final LinearLayout layoutIconAdWrapper = (LinearLayout) convertView.findViewById(R.id.layoutIconAdWrapper);
                    layoutIconAdWrapper.requestLayout();
                    // Asks for layout and a redraw of the wrapper after it is first inflated.
                    layoutIconAdWrapper.postInvalidate();

                    // A null tag marks this view as not a novel row; if the list offers it again
                    // as convertView, the check below inflates a fresh row instead.
                    convertView.setTag(null);
                    mAdConvertView = convertView;
                    return convertView;
                }
            }

            FragmentNovelListDiscoveryBase.NovelListAdapter.ViewHolder holder = null;

            // A tag is null only on the ad view, so it is never bound as a novel.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.row_novel_list_base, parent, false);
                holder = new FragmentNovelListDiscoveryBase.NovelListAdapter.ViewHolder();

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
                holder = (FragmentNovelListDiscoveryBase.NovelListAdapter.ViewHolder) convertView.getTag();
            }

            final ApiDataStructure.PublicNovel item = getItem(position);

            String novelTitle = "";
            String novelAuthor = "";
            switch ( mListType ){
                case RANK_ACCESS:
                    // Example: position 0 on an access ranking gives "第1位" plus a full-width space
                    // and the title, and the author line starts with "(rank_pt pt) ".
                    novelTitle = "第" + getRankNum(position) + "位　" + item.title;
                    novelAuthor = "(" + item.rank_pt + "pt) " + item.author;
                    break;

                case RANK_LIKE:
                    // For like rankings isAdEnabled is false, so the rank is always position plus
                    // 1.
                    novelTitle = "第" + getRankNum(position) + "位　" + item.title;
                    novelAuthor = "(" + item.rank_pt + "pt) " + item.author;
                    break;

                default:
                    novelTitle = item.title;
                    novelAuthor = item.author;
            }
            holder.mTextViewTitle.setText(novelTitle);
            holder.mTextViewAuthor.setText(novelAuthor + " 著");


            holder.mTextViewSummary.setText(item.summary);
            holder.mTextViewUpdateTime.setText(item.update_time + " 更新 ");

            // Clearing the URL keeps a reused row from showing the previous novel's thumbnail.
            if ( item.novel_images != null ) {
                holder.mImageViewThumb.setImageUrl(item.novel_images.thumb.url, VolleyHelper.getImageLoader());
            } else {
                holder.mImageViewThumb.setImageUrl(null, null);
            }

            if ( item.is_completed == 1 ) {
                holder.mTextViewComp.setText("完結");
                holder.mTextViewComp.setVisibility(View.VISIBLE);
            }
            else {
                holder.mTextViewComp.setVisibility(View.GONE);
            }

            if ( item.series != null && item.series.title.length() > 0 ) {
                holder.mTextViewSeries.setText(item.series.title);
                holder.mTextViewSeries.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the series line's space so row heights match.
                holder.mTextViewSeries.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }


        @Override
        public List<ApiDataStructure.PublicNovel> convertApiStructureToList(ApiDataStructure.ApiStructure obj) {
            // ListPublicNovel is used as the list of novels, and each entry then passes through
            // add, which inserts the ad placeholder.
            return (ApiDataStructure.ListPublicNovel) obj;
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

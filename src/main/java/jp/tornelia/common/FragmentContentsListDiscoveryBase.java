/*
 * A FragmentListBase2 list of public novels. initAdapter creates a NovelListAdapter using the type
 * from getListType, getListViewData loads at most once per fragment instance, and tapping a row
 * opens the novel's cover screen. For access rankings on Honeycomb and later, one icon-ad row is
 * inserted at a fixed index; it is held as a null entry in the data list, and rank numbers skip
 * it. Here getUrl returns null and the list type is OTHER, for subclasses to override.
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

public class FragmentContentsListDiscoveryBase extends FragmentListBase2 {
    public enum ListType {
        RANK_ACCESS, RANK_LIKE, OTHER,
    }
    /**
     * Set on the first getListViewData call made with an adapter and never reset, so later calls
     * do not reload.
     */
    private boolean mWasLoaded = false;
    private static final String TAG = FragmentContentsListDiscoveryBase.class.getSimpleName();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setAdapter() {
        
    }
    
    public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.PublicNovel> {
        static class ViewHolder {
            TextView mTextViewTitle;
            NetworkImageView mImageViewThumb;
            TextView mTextViewAuthor;
            TextView mTextViewSummary;
            TextView mTextViewUpdateTime;
            TextView mTextViewComp;
            TextView mTextViewSeries;
        }
        Context mContext;
        /**
         * Chooses the title format and, through isAdEnabled, whether an ad row is inserted.
         */
        ListType mListType = ListType.OTHER;
        /**
         * The ad row is inflated once; later requests for that position return this same view and
         * ignore convertView.
         */
        private View mAdConvertView = null;

        public NovelListAdapter(Context context) {
            this(context, ListType.OTHER);
        }

        public NovelListAdapter(Context context, ListType listType) {
            super(context);
            mContext = context;
            mListType = listType;
        }

        /**
         * リストにアイテムを追加します。
         * 広告が有効な場合、広告行の位置に広告用のnullのエントリを挟み込みます。
         *
         * @param novel 追加するアイテム
         */
        @Override
        public void add(ApiDataStructure.PublicNovel novel) {
            // When the next index is the ad row index, a null placeholder goes in first. With the
            // ad index N, the (N+1)th novel lands at index N+1 and index N stays null.
            if (isRowWithAd(mDataList.size())) {
                mDataList.add(null);
            }
            super.add(novel);
        }

        protected boolean isAdEnabled() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                    mListType == ListType.RANK_ACCESS;
        }

        /**
         * Only one index ever holds an ad, and only when ads are enabled.
         */
        protected boolean isRowWithAd(int position) {
            return isAdEnabled() && position == ImobileParams.ListViewIconAdRowNum;
        }

        /**
         * Ranks are one-based and skip the ad row: with the ad at index N, index N-1 ranks N and
         * index N+1 also ranks N+1 - 1 + 1 = N+1.
         */
        protected int getRankNum(int position) {
            int _position = position;
            if (isAdEnabled() && position >= ImobileParams.ListViewIconAdRowNum) {
                _position--;
            }
            return _position + 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Null entries are ad placeholders, so they cannot be selected or clicked.
            if (mDataList.get(position) == null) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            /* 広告行の場合 */
            if (isRowWithAd(position)) {
                // The cached ad view is reused on every later request for the ad position.
                if (mAdConvertView != null) {
                    return mAdConvertView;
                }
                rowView = mInflater.inflate(R.layout.row_icon_ad, parent, false);
                LinearLayout viewGroup = (LinearLayout) rowView.findViewById(
                        R.id.layoutIconAdWrapper);
                viewGroup.requestLayout();
                viewGroup.postInvalidate();
                // A null tag marks this as the ad view, so if it comes back as convertView for a
                // novel row the holder check below inflates a fresh novel row.
                rowView.setTag(null);
                mAdConvertView = rowView;
                return rowView;

            } else {
                ViewHolder holder;
                // A view with a holder tag is a novel row and can be rebound without further
                // findViewById calls.
                if (rowView != null && rowView.getTag() != null) {
                    holder = (ViewHolder) rowView.getTag();
                } else {
                    rowView = mInflater.inflate(R.layout.row_novel_list_base, parent, false);
                    holder = new ViewHolder();
                    holder.mTextViewTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
                    holder.mImageViewThumb = (NetworkImageView) rowView.findViewById(R.id.imageViewThumb);
                    holder.mTextViewAuthor = (TextView) rowView.findViewById(R.id.textViewAuthor);
                    holder.mTextViewSummary = (TextView) rowView.findViewById(R.id.textViewSummary);
                    holder.mTextViewUpdateTime = (TextView) rowView.findViewById(R.id.textViewUpdateTime);
                    holder.mTextViewComp = (TextView) rowView.findViewById(R.id.textViewComp);
                    holder.mTextViewSeries = (TextView) rowView.findViewById(R.id.textViewSeries);
                    rowView.setTag(holder);
                }
                ApiDataStructure.PublicNovel novel = getItem(position);
                String title, author;
                switch (mListType) {
                case RANK_ACCESS:
                    title = "第" + getRankNum(position) + "位　" + novel.title;
                    author = "(" + novel.rank_pt + "pt) " + novel.author;
                    break;
                case RANK_LIKE:
                    title = "第" + getRankNum(position) + "位　" + novel.title;
                    author = "(" + novel.rank_pt + "pt) " + novel.author;
                    break;
                default:
                    title = novel.title;
                    author = novel.author;
                }
                holder.mTextViewTitle.setText(title);
                holder.mTextViewAuthor.setText(author + " 著");
                holder.mTextViewSummary.setText(novel.summary);
                holder.mTextViewUpdateTime.setText(novel.update_time + " 更新 ");
                // Without images the thumbnail URL is cleared, so a recycled row does not keep the
                // previous novel's picture.
                if (novel.novel_images != null) {
                    holder.mImageViewThumb.setImageUrl(novel.novel_images.thumb.url, VolleyHelper.getImageLoader());
                } else {
                    holder.mImageViewThumb.setImageUrl(null, null);
                }
                if (novel.is_completed == 1) {
                    holder.mTextViewComp.setText("完結");          
                    holder.mTextViewComp.setVisibility(View.VISIBLE);
                } else {
                    holder.mTextViewComp.setVisibility(View.GONE);
                }
                // The series label shows only for a non-empty title; INVISIBLE keeps its space in
                // the layout so rows line up.
                if (novel.series != null && novel.series.title.length() > 0) {
                    holder.mTextViewSeries.setText(novel.series.title);
                    holder.mTextViewSeries.setVisibility(View.VISIBLE);        
                } else {
                    holder.mTextViewSeries.setVisibility(View.INVISIBLE);            
                }
            }
            return rowView;
        }

        @Override
        public List<ApiDataStructure.PublicNovel> convertApiStructureToList(ApiDataStructure.ApiStructure apistructure) {
            // The API's list structure is itself a List of novels, so a cast is enough.
            return ((ApiDataStructure.ListPublicNovel)apistructure);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's data directly; ad rows are disabled by isEnabled, so
        // the item here is a novel, passed as the "PublicNovel" Parcelable extra.
        NovelListAdapter adap = (NovelListAdapter) mAdapter;
        ApiDataStructure.PublicNovel item = adap.getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);    
        intent.putExtra("PublicNovel", (Parcelable)item);
        ((BaseActivity)getActivity()).myStartActivity(intent);
    }

    @Override
    public Class<?> getApiRequestDataClass() {
        return ApiDataStructure.ListPublicNovel.class;
    }

    @Override
    public void getListViewData() {
        // Without an adapter nothing happens and the flag stays unset, so a later call can still
        // load.
        if (mAdapter == null) {
            return;
        }
        if (mWasLoaded) {
            return;
        }
        mWasLoaded = true;
        super.getListViewData();
    }

    @Override
    public void initAdapter(Activity activiy) {
        mAdapter = new NovelListAdapter(activiy, getListType());
    }

    public ListType getListType() {
        return ListType.OTHER;
    }

    @Override
    public String getUrl(int pageno) {
        return null;
    }
}

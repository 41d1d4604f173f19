/*
 * Shows novels as a thumbnail grid on top of FragmentGridBase. It supplies a NovelListAdapter of
 * PublicNovel items, the ListPublicNovel result class, and a click handler that opens
 * IllustCoverActivity with the tapped novel. For the RANK_ACCESS list type on Honeycomb and later,
 * the adapter inserts a null placeholder at a fixed row and serves one reused ad view there.
 * getUrl returns null and getListType returns OTHER here; subclasses can override both.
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
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import jp.tornelia.R;
import jp.tornelia.ad.ImobileParams;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.module.illust.IllustCoverActivity;

public abstract class FragmentIllustGridBase extends FragmentGridBase{
    private static final String TAG = "FragmentIllustGridBase";

    public enum ListType { RANK_ACCESS, RANK_LIKE, OTHER }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initAdapter(Activity activity) {
        mAdapter = new NovelListAdapter(activity, getListType());
    }
    @Override
    public void onGridItemClick(GridView g, View v, int position, long id) {
        // isEnabled is false for the ad row's null entry, so a tap there does not reach this
        // handler with a null novel.
        ApiDataStructure.PublicNovel novel = ((NovelListAdapter) mAdapter).getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), IllustCoverActivity.class);
        // Sent as a Parcelable, so PublicNovel must implement it or this cast throws.
        intent.putExtra("PublicNovel", (Parcelable) novel);
        ((BaseActivity)getActivity()).myStartActivity(intent);

    }

    public static class NovelListAdapter extends MyListAdapter<ApiDataStructure.PublicNovel> {
        ListType mListType = ListType.OTHER;
        private View mAdConvertView = null; //広告行のViewは使い回すので保持しておく
        protected Context mContext;
        public NovelListAdapter(Context context, ListType listType) {
            super(context);
            mContext = context;
            mListType = listType;
        }
        public NovelListAdapter(Context context){
            this(context, ListType.OTHER);
        }

        @Override
        public void add(ApiDataStructure.PublicNovel aNovel) {
            // When the next index is the ad row, a null is stored first and the novel lands one
            // index later. Example: with the ad at row 5 and five novels stored, the sixth novel
            // goes to index 6 and index 5 holds null.
            if(isRowWithAd(mDataList.size())){
                mDataList.add(null);
            }
            super.add(aNovel);
        }

        @Override
        public List<ApiDataStructure.PublicNovel> convertApiStructureToList(ApiDataStructure.ApiStructure data) {
            // The cast requires the result to be a ListPublicNovel, which is used directly as the
            // row list.
            return ((ApiDataStructure.ListPublicNovel) data);
        }

        static class ViewHolder {
            NetworkImageView mImageViewThumb;
        }

        protected boolean isAdEnabled(){
            // Ads appear only for RANK_ACCESS and only on Honeycomb or later.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mListType==ListType.RANK_ACCESS);
        }
        protected boolean isRowWithAd(int position){
            return (isAdEnabled() && position == ImobileParams.ListViewIconAdRowNum);
        }
        /**
         * 1-based rank that skips the ad slot. Example with the ad at row 5: position 4 gives rank
         * 5 and position 6 also gives rank 6.
         */
        protected int getRankNum(int position){
            if(isAdEnabled() && position >= ImobileParams.ListViewIconAdRowNum){
                position -= 1;
            }
            return ++position;
        }
        @Override
        public boolean isEnabled(int position) {
            // A null entry marks the ad placeholder, which cannot be selected.
            if(mDataList.get(position)==null){
                return false;
            } else  {
                return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // The ad view is inflated once and returned for every call at the ad row. Its null tag
            // makes the normal branch inflate a fresh row if the grid later passes it back as
            // convertView.
            if(isRowWithAd(position)){
                if(mAdConvertView != null){
                    return mAdConvertView;
                }
                View view = mInflater.inflate(R.layout.row_icon_ad, viewGroup, false);
                LinearLayout v = (LinearLayout)view.findViewById(R.id.layoutIconAdWrapper);
                v.requestLayout();
                v.postInvalidate();
                view.setTag(null);
                mAdConvertView = view;
                return mAdConvertView; //広告の場合
            }
            ViewHolder viewHolder;
            if (convertView == null || convertView.getTag() == null) {
                convertView = this.mInflater.inflate(R.layout.row_illust_grid_base, viewGroup,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.mImageViewThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewThumb);

                // 3列表示の正方形サムネイル
                int imageSize = mContext.getResources().getDisplayMetrics().widthPixels / 3 - 2;
                viewHolder.mImageViewThumb.getLayoutParams().width = imageSize;
                viewHolder.mImageViewThumb.getLayoutParams().height = imageSize;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ApiDataStructure.PublicNovel novel = getItem(position);
            if(novel.novel_images!=null){
                viewHolder.mImageViewThumb.setImageUrl(novel.novel_images.thumb.url, VolleyHelper.getImageLoader());
            }
            return convertView;
        }

    }

    public void setAdapter() {
    }
    @Override
    public String getUrl(int num) {
        return null;
    }

    @Override
    public Class<?> getApiRequestDataClass() {
        return ApiDataStructure.ListPublicNovel.class;
    }

    public ListType getListType() {
        // OTHER turns ads off; a subclass returns RANK_ACCESS to get the ad row.
        return ListType.OTHER;
    }
}

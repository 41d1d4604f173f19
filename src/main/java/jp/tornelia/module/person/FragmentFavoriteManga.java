/*
 * Shows a paged list of manga the user has marked as favorites, either their own list or another
 * person's, using the shared novel-list base fragment. onCreate reads the person id from the
 * arguments and compares it with the cached own profile to set mIsSelf. getUrl then uses mIsSelf
 * to pick the endpoint for each page. FavoriteListAdapter binds each PublicNovel to a favorite
 * row, and a tap on a row opens the manga cover screen for that item.
 */
package jp.tornelia.module.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelListBase;
import jp.tornelia.module.manga.MangaCoverActivity;

public class FragmentFavoriteManga extends FragmentNovelListBase {
    /**
     * Id of the person whose favorites are listed, read from the "person_id" argument; it is 0
     * when that key is absent.
     */
    private int mPersonId;
    /**
     * Boxed flag that stays null until onCreate sets it; getUrl unboxes it, so getUrl must not run
     * before onCreate.
     */
    private Boolean mIsSelf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //もし他者情報なら相手のIDを取得
        Bundle bundle = getArguments();
        // getArguments must be non-null, so this fragment has to be created with an arguments
        // Bundle.
        mPersonId = bundle.getInt("person_id");
        //人情報取得
        ApiDataStructure.Person person = TorneliaApplication.getMyPersonInfo();
        //人情報が正かつ、自分の（self）IDと一致していたら、自分と判定
        if (person != null && mPersonId == person.id) {
            mIsSelf = true;
        } else {
            mIsSelf = false;
        }
        // The options menu, and with it the title, is only enabled when the caller passes
        // "display_title" as true.
        if (bundle.getBoolean("display_title")) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getUrl(int page){
        //他者ページと自分のページでURLを分岐
        if (mIsSelf) {
            // For page 2 the own list requests URL_BASE + "api/favorite?p=2&content_type=manga",
            // and person 15's list requests "api/people/15/favorite?p=2&content_type=manga";
            // content_type keeps novel favorites from the same endpoint out of this list.
            return Constants.URL_BASE + "api/favorite?p=" + String.valueOf(page) + "&content_type=manga";
        } else {
            return Constants.URL_BASE + "api/people/" + mPersonId + "/favorite?p=" + String.valueOf(page) + "&content_type=manga";
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The title is set here, after the icon_test entries are added to the menu.
        inflater.inflate(R.menu.icon_test, menu);
        if (getArguments().getBoolean("display_title")) displayTitle("お気入り - マンガ");
    }


    @Override
    public void initAdapter(Activity activity) {
        // The adapter is stored in the base class field mAdapter, which onListItemClick later
        // casts back to NovelListAdapter.
        mAdapter = new FavoriteListAdapter(activity);
    }

    public static class FavoriteListAdapter extends FragmentNovelListBase.NovelListAdapter {
        public FavoriteListAdapter(Context context) {
            super(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated and its child views looked up only the first time; recycled rows
            // get their cached ViewHolder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_novel_favorite, parent, false);
                holder = new ViewHolder();
                holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
                holder.mImageViewThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewThumb);
                holder.mTextViewAuthor = (TextView) convertView.findViewById(R.id.textViewAuthor);
                holder.mTextViewUpdateTime = (TextView) convertView.findViewById(R.id.textViewUpdateTime);
                holder.mImageViewStar = (ImageView) convertView.findViewById(R.id.imageViewStar);
                // 150 out of 255 leaves the star background about 59% opaque; this is applied
                // once, when the row is inflated.
                holder.mImageViewStar.getBackground().setAlpha(150); // 0～255で透明度を指定
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApiDataStructure.PublicNovel data = getItem(position);
            holder.mTextViewTitle.setText(data.title);
            holder.mTextViewAuthor.setText(data.author + " 著");
            holder.mTextViewUpdateTime.setText(data.update_time);
            // Passing null when there are no images clears the thumbnail, so a recycled row does
            // not keep the previous item's picture. When novel_images is present, thumb is
            // expected to be non-null.
            if (data.novel_images != null) {
                holder.mImageViewThumb.setImageUrl(data.novel_images.thumb.url, VolleyHelper.getImageLoader());
            } else {
                holder.mImageViewThumb.setImageUrl(null, VolleyHelper.getImageLoader());
            }

            return convertView;
        }

        /**
         * Caches the row's child views so getView skips findViewById on recycled rows.
         */
        static class ViewHolder {
            TextView mTextViewTitle;
            NetworkImageView mImageViewThumb;
            TextView mTextViewAuthor;
            TextView mTextViewUpdateTime;
            ImageView mImageViewStar;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The cast to Parcelable below requires PublicNovel to implement Parcelable, or a
        // ClassCastException is thrown.
        ApiDataStructure.PublicNovel data = ((NovelListAdapter) mAdapter).getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
        intent.putExtra("PublicNovel", (Parcelable) data);
        ((BaseActivity) getActivity()).myStartActivity(intent);
    }



}

/*
 * Shows a paged list of novel favorites for either the signed-in user or another person, built on
 * the shared novel-list base fragment. onCreate takes the person id from the arguments and sets
 * mIsSelf when that id equals the cached own profile's id. getUrl uses mIsSelf to choose the page
 * URL, and initAdapter installs FavoriteListAdapter to render each PublicNovel as a favorite row.
 * The request carries no content_type parameter, unlike the manga variant.
 */
package jp.tornelia.module.person;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.FragmentNovelListBase;

public class FragmentFavoriteNovel extends FragmentNovelListBase {
    /**
     * Person id from the "person_id" argument; it defaults to 0 when the key is missing.
     */
    private int mPersonId;
    /**
     * Null until onCreate assigns it; getUrl unboxes it and would throw if called earlier.
     */
    private Boolean mIsSelf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //もし他者情報なら相手のIDを取得
        Bundle bundle = getArguments();
        // This requires an arguments Bundle; a fragment created without one fails here with a
        // NullPointerException.
        mPersonId = bundle.getInt("person_id");
        //人情報取得
        ApiDataStructure.Person person = TorneliaApplication.getMyPersonInfo();
        //人情報が正かつ、自分の（self）IDと一致していたら、自分と判定
        if (person != null && mPersonId == person.id) {
            mIsSelf = true;
        } else {
            mIsSelf =false;
        }
        // Without "display_title" the fragment does not ask for an options menu, so the title
        // below is never set.
        if (bundle.getBoolean("display_title")) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This only delegates; FragmentFavoriteNovelManage overrides it to attach its long-click
        // listener.
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public String getUrl(int page){
        //他者ページと自分のページでURLを分岐
        if (mIsSelf) {
            // For page 3 the own list requests URL_BASE + "api/favorite?p=3", and person 15's list
            // requests "api/people/15/favorite?p=3".
            return Constants.URL_BASE + "api/favorite?p=" + String.valueOf(page);
        } else {
            return Constants.URL_BASE + "api/people/" + mPersonId + "/favorite?p=" + String.valueOf(page);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.icon_test, menu);
        // The title is applied only while the menu is being created, after the icon_test items are
        // inflated.
        if (getArguments().getBoolean("display_title")) displayTitle("お気入り - 小説");
  }


    @Override
    public void initAdapter(Activity activity) {
        // The adapter goes into the base field mAdapter, which subclasses cast back to
        // NovelListAdapter when reading items.
        mAdapter = new FavoriteListAdapter(activity);
    }

    public static class FavoriteListAdapter extends FragmentNovelListBase.NovelListAdapter {
        public FavoriteListAdapter(Context context) {
            super(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Child views are looked up only for newly inflated rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_novel_favorite, parent, false);
                holder = new ViewHolder();
                holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
                holder.mImageViewThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewThumb);
                holder.mTextViewAuthor = (TextView) convertView.findViewById(R.id.textViewAuthor);
                holder.mTextViewUpdateTime = (TextView) convertView.findViewById(R.id.textViewUpdateTime);
                holder.mImageViewStar = (ImageView) convertView.findViewById(R.id.imageViewStar);
                // Star background alpha is 150 of 255, set once at inflation.
                holder.mImageViewStar.getBackground().setAlpha(150); // 0～255で透明度を指定
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApiDataStructure.PublicNovel data = getItem(position);
            holder.mTextViewTitle.setText(data.title);
            // The author name is shown with the " 著" suffix appended.
            holder.mTextViewAuthor.setText(data.author + " 著");
            holder.mTextViewUpdateTime.setText(data.update_time);
            // A null URL clears the thumbnail, so a reused row never shows the image of an earlier
            // item.
            if (data.novel_images != null) {
                holder.mImageViewThumb.setImageUrl(data.novel_images.thumb.url, VolleyHelper.getImageLoader());
            } else {
                holder.mImageViewThumb.setImageUrl(null, VolleyHelper.getImageLoader());
            }

            return convertView;
        }

        /**
         * Holds the row's child views between getView calls.
         */
        static class ViewHolder {
            TextView mTextViewTitle;
            NetworkImageView mImageViewThumb;
            TextView mTextViewAuthor;
            TextView mTextViewUpdateTime;
            ImageView mImageViewStar;
        }
    }
}

/*
 * Lists the people a user has marked as favorites, for either the signed-in user or another
 * person, on the default list base. onCreate derives mIsSelf from the "person_id" argument and the
 * cached own profile, and getUrl uses it to choose the endpoint. getApiRequestDataClass names
 * ListPerson as the response type, and the adapter's convertApiStructureToList turns that response
 * into its rows. Tapping a row opens the profile screen with the Person attached.
 */
package jp.tornelia.module.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentDefaultListBase;
import jp.tornelia.common.FragmentListBase2;

public class FragmentFavoritePeople extends FragmentDefaultListBase {
    private int mPersonId;
    /**
     * Starts false; onCreate sets it again after comparing ids.
     */
    private Boolean mIsSelf = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //もし他者情報なら相手のIDを取得
        Bundle bundle = getArguments();
        // A missing "person_id" yields 0, and a missing arguments Bundle makes this line throw.
        mPersonId = bundle.getInt("person_id");

        //人情報取得
        ApiDataStructure.Person person = TorneliaApplication.getMyPersonInfo();
        //人情報が正かつ、自分の（self）IDと一致していたら、自分と判定
        mIsSelf = false;
        // mIsSelf becomes true only when an own profile is cached and its id equals the requested
        // id; otherwise it stays false from the line above.
        if (person != null && mPersonId == person.id) mIsSelf = true;

        // The title is shown only when "display_title" is set, because only then is the options
        // menu enabled.
        if (bundle.getBoolean("display_title")) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void initAdapter(Activity activity) {
        mAdapter = new FavoritePeopleListAdapter(activity);
    }

    @Override
    public String getUrl(int page){
        if (mIsSelf) {
            // For page 2 the own list requests URL_BASE + "api/favpeople?p=2", and person 15's
            // list requests "api/people/15/favpeople?p=2".
            return Constants.URL_BASE + "api/favpeople?p=" + String.valueOf(page);
        } else {
            return Constants.URL_BASE + "api/people/" + mPersonId + "/favpeople?p=" + String.valueOf(page);
        }
    }

    @Override
    public Class<?> getApiRequestDataClass() {
        // This class must match what convertApiStructureToList casts to, or the cast there fails.
        return ApiDataStructure.ListPerson.class;
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The item is read through the generic adapter and cast to Person.
        ApiDataStructure.Person data = ((ApiDataStructure.Person)mAdapter.getItem(position));
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
        // The whole Person object is passed under the "Person" key, not just its id.
        intent.putExtra("Person", data);
        ((BaseActivity) getActivity()).myStartActivity(intent);
    }

    public static class FavoritePeopleListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.Person> {
        public FavoritePeopleListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A row is inflated and its views looked up only when there is no view to recycle;
                // otherwise the ViewHolder comes from the tag.
                convertView = mInflater.inflate(R.layout.row_favorite_people, parent, false);
                holder = new ViewHolder();
                holder.mTextViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.mImageViewThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewThumb);
                holder.mTextViewIntroduction = (TextView) convertView.findViewById(R.id.textViewIntroduction);
                holder.mTextViewUpdateTime = (TextView) convertView.findViewById(R.id.textViewUpdateTime);
                holder.mImageViewStar = (ImageView) convertView.findViewById(R.id.imageViewStar);
                // The star background alpha is set to 150 of 255 once per inflated row.
                holder.mImageViewStar.getBackground().setAlpha(150); // 0～255で透明度を指定
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ApiDataStructure.Person data = getItem(position);
            holder.mTextViewName.setText(data.name);
            holder.mTextViewIntroduction.setText(data.introduction);
            // The time shown is fav_add_time, when the person was added to favorites, not a
            // profile update time.
            holder.mTextViewUpdateTime.setText(data.fav_add_time);
            // The thumbnail URL is only set when a profile image exists, and thumb is then
            // expected to be non-null.
            if (data.profile_image != null) {
                holder.mImageViewThumb.setImageUrl(data.profile_image.thumb.url, VolleyHelper.getImageLoader());
            }

            return convertView;
        }

        @Override
        public List<ApiDataStructure.Person> convertApiStructureToList(ApiDataStructure.ApiStructure ret) {
            // The response object itself is returned as the list, which relies on ListPerson being
            // a List of Person.
            return ((ApiDataStructure.ListPerson)ret);
        }

        static class ViewHolder {
            TextView mTextViewName;
            NetworkImageView mImageViewThumb;
            TextView mTextViewAgeAndBirthday;
            TextView mTextViewIntroduction;
            TextView mTextViewUpdateTime;
            ImageView mImageViewStar;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the title is set here; this class inflates no menu items of its own.
        if (getArguments().getBoolean("display_title")) displayTitle("お気入り - 会員");
    }


}

/*
 * Shows a profile header with name, birthday, sex and thumbnail, plus a favorite toggle that is
 * hidden on one's own profile. onCreate reads isSelf and Person. For another user, onCreateView
 * fills the views and wires a FavoritePerson whose state callback dims or lights the favorite
 * icon, then asks it for the current status. Tapping the thumbnail opens
 * FragmentImageDialogProfile with this fragment as its target. Its onImageChange and onImageDelete
 * callbacks both end in requestAndSetProfileTopImage, which fetches the person again and updates
 * the thumbnail and mPerson's image URLs.
 */
package jp.tornelia.module.person;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.FragmentBase;
import jp.tornelia.common.FragmentImageDialogBase;
import jp.tornelia.common.FragmentImageDialogProfile;
import jp.tornelia.models.FavoriteBase;
import jp.tornelia.models.FavoritePerson;

/**
 * プロフィールヘッダー
 * 名前・生年月日・性別・プロフィール画像・お気に入りボタンを表示する
 * 
 */
public class FragmentProfileHeadPage1 extends FragmentBase implements View.OnClickListener, FragmentImageDialogBase.OnImageChangeListener  {
	/**
	 * Alpha of the favorite icon's background: 255 is fully opaque for a favorite, and 50 (about a
	 * fifth) is dimmed for a non-favorite.
	 */
	private static final int ALPHA_ACTIVE = 255;
	private static final int ALPHA_INACTIVE = 50;
	private static final String TAG = "FragmentProfileHeadPage1";
	TextView mTextViewAuthor;
	TextView mTextViewAgeBirthday;
	TextView mTextViewSex;
	RelativeLayout mLinearLayoutProfileHead;
	NetworkImageView mImageViewThumb;
	ImageView mImageViewFavorite;
	FavoritePerson mFavoritePerson;

	/**
	 * Boxed Boolean that onCreate overwrites from the arguments; a missing key gives false.
	 */
	private Boolean mIsSelf = false;

	ApiDataStructure.Person mPerson;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mIsSelf = args.getBoolean("isSelf");
		// Everything onCreateView sets up reads this Person, so the arguments must contain it.
		mPerson = args.getParcelable("Person");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_head_page1, container, false);
		mLinearLayoutProfileHead = (RelativeLayout) view.findViewById(R.id.linear_layout_profile_head);
		mLinearLayoutProfileHead.setOnClickListener(this);

		mTextViewAuthor = (TextView) view.findViewById(R.id.textViewAuthor);
		mTextViewAgeBirthday = (TextView) view.findViewById(R.id.textViewAgeBirthday);
		mTextViewSex = (TextView) view.findViewById(R.id.textViewSex);
		// Sex is left blank when hidden (public_sex 0 or less) or absent; any other value than
		// "female" shows the male string, so "male" and "other" both give male.
		if(mPerson.public_sex <= 0 || mPerson.sex == null || mPerson.sex.length() <= 0) {
			mTextViewSex.setText("");
		} else {
			if(mPerson.sex.equals("female")) {
				mTextViewSex.setText(R.string.profile_sex_female);
			} else {
				mTextViewSex.setText(R.string.profile_sex_male);
			}
		}
		
		mImageViewThumb = (NetworkImageView) view.findViewById(R.id.imageProfileThumb);
		mImageViewThumb.setOnClickListener(this);

		 mTextViewAuthor.setText(mPerson.name);

		// The birthday is shown only when public_birthday is 1 or more, and then as the raw
		// string.
		if(mPerson.public_birthday < 1) {
			 mTextViewAgeBirthday.setText("");
		} else {
			 mTextViewAgeBirthday.setText(mPerson.birthday);
		}
		// Loaded through Volley's image loader; profile_image and its thumb must be non-null here.
		mImageViewThumb.setImageUrl(mPerson.profile_image.thumb.url, VolleyHelper.getImageLoader());
		mImageViewFavorite = (ImageView) view.findViewById(R.id.imageviewFavorite);
		// On one's own profile the whole favorite block is hidden and no FavoritePerson is
		// created, so mFavoritePerson stays null.
		if(mIsSelf) {
			LinearLayout li = (LinearLayout)view.findViewById(R.id.linerLayoutFavorite);
			li.setVisibility(View.GONE);
		} else {
			mImageViewFavorite.setOnClickListener(this);
			// The icon starts dimmed until the status callback reports otherwise.
			mImageViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
			mImageViewFavorite.invalidate();
			mFavoritePerson = new FavoritePerson(getActivity(), mPerson.id);
			// The listener is attached before setCurrentStatus is called; it maps true to full
			// alpha and false to dimmed, and invalidate makes the icon redraw with the new alpha.
			mFavoritePerson.setOnChangeListener(new FavoriteBase.onChageFavoriteStateListener() {
				@Override
				public void onChangeState(Boolean status) {
					if (status) {
						mImageViewFavorite.getBackground().setAlpha(ALPHA_ACTIVE);
						mImageViewFavorite.invalidate();
					} else {
						mImageViewFavorite.getBackground().setAlpha(ALPHA_INACTIVE);
						mImageViewFavorite.invalidate();
					}
				}
			});
			mFavoritePerson.setCurrentStatus();
		}

		return view;
	}

	/**
	 * Request code given to the image dialog together with this fragment as its target.
	 */
	private static final int REQUEST_CODE = 1;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageProfileThumb:
				DialogFragment dialog = FragmentImageDialogProfile.newInstance(mPerson.id, mIsSelf);
				// Makes this fragment the dialog's target; it implements OnImageChangeListener,
				// whose callbacks refresh the thumbnail.
				dialog.setTargetFragment(this, REQUEST_CODE);
				dialog.show(getFragmentManager(), "dialog");
			break;
		case R.id.imageviewFavorite:
			//ログイン状態チェック
			if (TorneliaApplication.isLogin() == false) {
				// A logged-out user gets a toast, and the favorite status is left unchanged.
				Toast.makeText(getActivity().getApplicationContext(), R.string.gen_this_function_is_members_only, Toast.LENGTH_SHORT).show();
				return;
			}
			// お気に入り登録・解除
			if (mFavoritePerson != null) {
				// mFavoritePerson is null only on one's own profile, where the icon is hidden.
				mFavoritePerson.toggleFavoriteStatus();
			}			
			break;
		}
	}

	/**
	 * Fetches api/people/{id} again. On success it shows the new thumbnail and copies the thumb
	 * and full URLs into mPerson, so later reads of mPerson see the server's current image. Errors
	 * are ignored and the old image stays.
	 */
	public void requestAndSetProfileTopImage() {
		// キューを用意
		final RequestQueue queue = TorneliaApplication.getRequestQueue();

		ApiRequest apiRequest = new ApiRequest(
				Request.Method.GET, 
				Constants.URL_BASE + "api/people/" + mPerson.id,
				null,
				new Response.Listener<ApiResult>() {
		
					@Override
					public void onResponse(ApiResult response) {
						ApiDataStructure.Person person = (ApiDataStructure.Person)response.getApiData();
						// Only person and profile_image are null-checked; thumb and full inside
						// profile_image are used directly.
						if(person != null && person.profile_image != null) {
							mImageViewThumb.setImageUrl(person.profile_image.thumb.url, VolleyHelper.getImageLoader());
							mPerson.profile_image.thumb.url = person.profile_image.thumb.url;
							mPerson.profile_image.full.url = person.profile_image.full.url;
						}
					}
				},
				new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				},	
				ApiDataStructure.Person.class,
				getActivity());
		queue.add(apiRequest);
	}
	
	@Override
	public void onImageDelete() {
		final RequestQueue queue = TorneliaApplication.getRequestQueue();
		// Asks the server to delete the profile image. On success it shows a toast and fetches the
		// person again, so the thumbnail shows the result of the deletion.
		ApiRequest apiRequest = new ApiRequest(
				Request.Method.GET, 
				Constants.URL_BASE + "manage/profile/image-delete",
				null,
				new Response.Listener<ApiResult>() {
		
					@Override
					public void onResponse(ApiResult response) {
						// The response can arrive after the fragment has left its activity;
						// returning here avoids making a toast with a null context.
						if (getActivity() == null) return;
						Toast.makeText(getActivity(), R.string.pic_delete_succses, Toast.LENGTH_SHORT).show();	
						requestAndSetProfileTopImage();
					}
				},
				new Response.ErrorListener() {					
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null) return;
						Toast.makeText(getActivity(), R.string.pic_delete_error, Toast.LENGTH_SHORT).show();
					}
				},	
				null,
				getActivity());
		
		// IMMEDIATE priority lets Volley take this request ahead of queued requests with lower
		// priority.
		apiRequest.setPriority(Request.Priority.IMMEDIATE);
		queue.add(apiRequest);
	}

	@Override
	public void onImageChange() {
		// A changed image is picked up by the same fetch that runs after a deletion.
		requestAndSetProfileTopImage();
	}
}

/*
 * Shows a person's profile image in a dialog fragment built from a person id and an editable flag.
 * newInstance puts both into the arguments bundle, and onCreate, after the superclass setup, marks
 * the dialog as the profile type and reads the id back. requestAndSetImage loads the person record
 * from the API and passes the full-size profile image URL to setImageAndButtonVisibility. Unlike
 * the fetch URL, the change and rotate URLs carry no id.
 */
package jp.tornelia.common;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;

public class FragmentImageDialogProfile extends FragmentImageDialogBase {

	// Profile id
	protected int mPersonId;

	// 新規作成
	public static FragmentImageDialogProfile newInstance(int personId, Boolean editable) {
		FragmentImageDialogProfile fragment = new FragmentImageDialogProfile();

		// The keys stored here are the ones onCreate reads back, so renaming one side means
		// renaming both.
		Bundle args = new Bundle();
		args.putInt("personId", personId);
		args.putBoolean("editable", editable);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Type (プロフィール)
        mType = TYPE_PROFILE;

        // データを取り出す
		Bundle args = getArguments();
		mPersonId = args.getInt("personId");
	}

    @Override
    public void requestAndSetImage() {
        RequestQueue requestQueue = TorneliaApplication.getRequestQueue();

        // Profileのオリジナルイメージを取得する
        ApiRequest apiRequest = new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/people/" + String.valueOf(mPersonId) ,null, new Response.Listener<ApiResult>() {
            @Override
            public void onResponse(ApiResult response) {
                // Each of the three null checks below ends the callback without a change, so a
                // person with no profile image or no full-size version keeps whatever the view
                // already shows.
                ApiDataStructure.Person personData = (ApiDataStructure.Person) response.getApiData();
                if (personData == null) return;
                if (personData.profile_image == null) return;
                if (personData.profile_image.full == null) return;
                setImageAndButtonVisibility(personData.profile_image.full.url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, ApiDataStructure.Person.class, getActivity());
        requestQueue.add(apiRequest);
	}

	@Override
	public Boolean isDummyImage(String url) {
		// A URL containing images/prof_ anywhere is treated as the placeholder image.
		if (url.indexOf("images/prof_") == -1) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public String getImageChangeUrl() {
		// Only the fetch uses mPersonId; this endpoint and the rotate endpoint are fixed paths.
		return Constants.URL_BASE + "manage/profile/image";
	}

	@Override
	public String getImageRotateUrl() {
		return Constants.URL_BASE + "manage/profile/image/rotate/clockwise";
	}


}

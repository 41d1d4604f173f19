/*
 * Shows a user's profile page. onCreate works out the person id, the Person and whether this is
 * the logged-in user, using the intent extras and the stored own-profile info. Without a Person it
 * calls initDataAndView, which fetches one and then calls initView. initView puts the
 * contents-menu and header fragments into their containers with one shared arguments bundle and
 * sets the introduction text. onStart and onStop report the screen to analytics.
 */
package jp.tornelia.module.person;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;

/**
 * ユーザープロフィール詳細ページ
 *
 */
public class ProfileActivity extends BaseActivity {
	private TextView mTextViewIntroduction;
	private static String FRAGMENT_PROFILE_CONTETNS = "FragmentProfileContents";
	private ApiDataStructure.Person mPerson;
	private int mPersonId;
	//まずはセルフか判定
	private Boolean mIsSelf = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBaseView(R.layout.fragment_detail_profile);

		Intent myintent = getIntent();
		
		// A missing person_id extra reads as 0.
		mPersonId = myintent.getIntExtra("person_id", 0);
		mPerson = myintent.getParcelableExtra("Person");
		ApiDataStructure.Person myPersonInfo = TorneliaApplication.getMyPersonInfo();
		if (mPerson != null) {
			// A passed Person takes precedence over the person_id extra, and its id replaces
			// mPersonId.
			mPersonId = mPerson.id;
			if( myPersonInfo != null && mPerson.id == myPersonInfo.id){
				mIsSelf = true;
			}
		}else{
			// With only an id, the stored own info is reused when the ids match, so the user's own
			// profile needs no fetch; for example, id 5 with own id 5 sets mPerson to the own
			// info.
			if (myPersonInfo != null && mPersonId == myPersonInfo.id){
				mIsSelf = true;
				mPerson = myPersonInfo;
			}else{
				mIsSelf = false;
			}
		}
		
		if (mPerson == null) {
			//データ無い
			initDataAndView( mPersonId );
		}else{
			//データ有る
			initView();
		}
		
	}
	
	public void initDataAndView(int personId) {
		ApiRequest request = new ApiRequest(
				Request.Method.GET, 
				Constants.URL_BASE + "api/people/" + String.valueOf(personId),
				null,
		    	new Response.Listener<ApiResult>() {
		 
		        @Override
		        public void onResponse(ApiResult response) {
					// On success the response's Person becomes mPerson before the views are built;
					// errors are ignored, so the page then gets no fragments.
					mPerson = (ApiDataStructure.Person)response.getApiData();
					initView();
		        }
		    }, 
		    new Response.ErrorListener() {
		 
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        }
		    }, 
		    ApiDataStructure.Person.class,
		    this);
		TorneliaApplication.getRequestQueue().add(request);
	}

	public void initView() {
		// Both fragments get this same bundle and read Person, person_id and isSelf from it.
		Bundle	bundle = new Bundle();
		bundle.putParcelable("Person", mPerson);
		bundle.putInt("person_id", mPersonId);
		bundle.putBoolean("isSelf", mIsSelf);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// フラグメントオブジェクトを追加
		Fragment fragment = new FragmentProfileContents();
		fragment.setArguments(bundle);
		// Tagged with FRAGMENT_PROFILE_CONTETNS so the contents fragment can be found by that tag.
		transaction.replace(R.id.layoutContainer, fragment, FRAGMENT_PROFILE_CONTETNS);
		
		Fragment fheadPage1 = new FragmentProfileHeadPage1();
		fheadPage1.setArguments(bundle);
		transaction.replace(R.id.profileHeaderContainer, fheadPage1, "fagmentProfilehedater");

		// The profile may arrive after the state was saved; replace drops the fragments that a
		// re-created activity restored.
		transaction.commitAllowingStateLoss();
		
		mTextViewIntroduction = (TextView) findViewById(R.id.textViewIntroduction);
		// Looked up in the activity layout each time initView runs; mPerson must be non-null here.
		mTextViewIntroduction.setText(mPerson.introduction);
	}
	
	/**
	 * Holds only the Person; the id and the self flag are not included.
	 */
	public Bundle getCurrentStatusAsBundle() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("Person", mPerson);
		return bundle;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so Google Analytics can track when this screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}

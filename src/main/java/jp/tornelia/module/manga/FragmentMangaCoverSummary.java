/*
 * Manga cover summary built on FragmentCoverSummary's layout, with its main button relabelled for
 * manga. The password button posts the typed password; on success the novel model is reloaded.
 * onSetData relaunches MangaCoverActivity when the novel it gets differs in require_password, so
 * the cover is rebuilt for the new state. Every other click opens MangaSectionActivity and passes
 * on the section index cached by NovelBaseActivity, when there is one.
 */
package jp.tornelia.module.manga;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentCoverSummary;
import jp.tornelia.models.TmpListNovelIndexHolder;
import jp.tornelia.module.novel.NovelBaseActivity;

public class FragmentMangaCoverSummary extends FragmentCoverSummary {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);

		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		Button button = null;
		// Button01 has no case of its own, so its clicks fall to the default branch and open the
		// section reader.
		button = (Button) v.findViewById(R.id.Button01);
		button.setOnClickListener(this);

		button.setText(R.string.cover_summary_manga);
		
		return v;
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.buttonSubmitPassword: {
				
				((BaseActivity) getActivity()).hideKeyBoard();
				
				RequestQueue queue = TorneliaApplication.getRequestQueue();
				
				String password = mTextPassword.getText().toString();
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("password", password);
				String url = Constants.URL_BASE + "api/novel/" + mNovel.id + "/password";
				// One listener type serves both success and error. The null means no response
				// class is given for parsing.
				ApiRequest request = new ApiRequest(Request.Method.POST, url, params, new HttpPostResponseListener(), new HttpPostResponseListener(), null, getActivity());
				queue.add(request);
				break;
			}
			
			// Any view other than the password button lands here, including Button01.
			default:{
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), MangaSectionActivity.class);
				intent.putExtra("PublicNovel", (Parcelable) mModelPublicNovel.getNovelData());
				
				List<ApiDataStructure.NovelIndex> listNovelIndex = ((NovelBaseActivity)getActivity()).getNovelIndexList();
				// The index is null until it has been loaded. In that case the holder is not
				// updated, and the reader opens with whatever it already held.
				if(listNovelIndex != null){
					TmpListNovelIndexHolder.setData(mNovel.id, (ArrayList<ApiDataStructure.NovelIndex>) listNovelIndex);
				}
				
				((BaseActivity) getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
				break;
			}
		}	
	}

	public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {

		@Override
		public void onResponse(ApiResult response) {

			// The reply can arrive after the fragment has left its activity. Showing a toast then
			// would have no context, so nothing is done.
			if (getActivity() == null) return;
			Toast.makeText(getActivity(), "パスワード認証に成功しました", Toast.LENGTH_SHORT).show();
			
			mModelPublicNovel.reloadData();
			
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (getActivity() == null) return;
			Toast.makeText(getActivity(), "認証に失敗しました", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSetData(ApiDataStructure.PublicNovel novel) {
		if(novel != null){
			// The relaunch happens only on a change in require_password, for example true before
			// and false after the password was accepted. A novel with the same flag changes
			// nothing.
			if(mNovel.require_password != novel.require_password){
				// 状態が変化したので再度遷移	
				mNovel = novel;
				// finish() only schedules the close, so getActivity() can still start the new
				// screen below.
				getActivity().finish();
				
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
				intent.putExtra("PublicNovel", (Parcelable) mNovel);			
				((BaseActivity) getActivity()).myStartActivity(intent);
			}
		}
	}

	/**
	 * Load errors are ignored, and the screen stays as it is.
	 */
	@Override
	public void onSetDataError() {
	}
}

/*
 * Shows the cover summary for an illustration work, reusing the shared cover-summary layout and
 * relabeling its Button01 for illustrations. Clicks either post an entered password to the server
 * or open the illustration image dialog. A successful password post reloads the work through the
 * shared model. onSetData restarts IllustCoverActivity when the work's password requirement flips,
 * so the screen is rebuilt for the new state. Both Volley outcomes go to one listener class, which
 * checks that the fragment is still attached before showing a toast.
 */
package jp.tornelia.module.illust;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentCoverSummary;
import jp.tornelia.common.FragmentImageDialogIllust;

public class FragmentIllustCoverSummary extends FragmentCoverSummary {

	/**
	 * Request code passed with setTargetFragment so results from the image dialog can be matched
	 * to this fragment.
	 */
	protected final static int REQUEST_CODE = 11;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Button01 comes from the parent's inflated layout; registering this fragment as its
		// listener sends its clicks to the else branch of onClick.
		Button buttonNovel = (Button) v.findViewById(R.id.Button01);
		buttonNovel.setOnClickListener(this);
		buttonNovel.setText(R.string.cover_summary_illust);

		return v;
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.buttonSubmitPassword ) {
			((BaseActivity)getActivity()).hideKeyBoard();
			RequestQueue requestQueue = TorneliaApplication.getRequestQueue();


			// The password goes out as a form parameter to the work's password endpoint; for id 42
			// the URL is URL_BASE + "api/novel/42/password".
			String password = mTextPassword.getText().toString();

			Map<String, String> params = new HashMap<String, String>();
			params.put("password", password);
			String urlPostPassword = Constants.URL_BASE + "api/novel/" + mNovel.id + "/password";

			ApiRequest postPassRequest = new ApiRequest(
					Request.Method.POST,
					urlPostPassword,
					params,
					new HttpPostResponseListener(),
					new HttpPostResponseListener(),null,getActivity());

			requestQueue.add(postPassRequest);
		} else {
			DialogFragment dialog = FragmentImageDialogIllust.newInstance(mModelPublicNovel.getNovelData().id, false);
			dialog.setTargetFragment(this, REQUEST_CODE);
			dialog.show(getFragmentManager(), FragmentImageDialogIllust.class.getName());
		}
	}


	@Override
	public void onSetData(ApiDataStructure.PublicNovel publicNovel) {
		if (publicNovel == null) return;
		// Compares the stored work with freshly loaded data; only a change in require_password
		// triggers a restart, and other field changes are ignored here.
		if ( this.mNovel.require_password != publicNovel.require_password) {
			// パスワード設定が変わった場合、画面を開き直す
			this.mNovel = publicNovel;

			// Activityを破棄
			getActivity().finish();
			// Activityを再起動して、インスタンスを再作成
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), IllustCoverActivity.class);
			// The new work is passed as a Parcelable extra under "PublicNovel", so the restarted
			// activity shows the updated password state.
			intent.putExtra("PublicNovel", (Parcelable) this.mNovel);
			((BaseActivity)getActivity()).myStartActivity(intent);
		}
	}

	@Override
	public void onSetDataError() {

	}

	public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {
		@Override
		public void onResponse(ApiResult response) {
			// Responses can arrive after the fragment is detached; without this check
			// getActivity() would be null when the Toast is built.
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
}

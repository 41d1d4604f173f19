/*
 * Shows a novel's image in a dialog fragment built from a novel id and an editable flag.
 * newInstance stores both in the arguments bundle, and onCreate, after the superclass setup, marks
 * the dialog as the novel type and reads the id back. requestAndSetImage fetches the novel record
 * from the API and hands its full-size image URL to setImageAndButtonVisibility. The change and
 * rotate URLs embed the same id for the management endpoints.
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

public class FragmentImageDialogNovel extends FragmentImageDialogBase {

	// Novel id
	protected int mNovelId;

	// 新規作成
	public static FragmentImageDialogNovel newInstance(int novelId, Boolean editable) {
		FragmentImageDialogNovel fragment = new FragmentImageDialogNovel();

		// The id and flag go into fragment arguments rather than fields so they are restored if
		// the system recreates the fragment; the keys must match those read back in onCreate.
		Bundle args = new Bundle();
		args.putInt("novelId", novelId);
		args.putBoolean("editable", editable);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Type (ノベル)
		mType = TYPE_NOVEL;

		// データを取り出す
		Bundle args = getArguments();
		mNovelId = args.getInt("novelId");
	}

	@Override
	public String getImageRotateUrl() {
		// For id 42 this gives URL_BASE followed by
		// manage/novel/edit-novelimg/id/42/rotate/clockwise.
		return Constants.URL_BASE + "manage/novel/edit-novelimg/id/" + String.valueOf(mNovelId) + "/rotate/clockwise";
	}

	@Override
	public void requestAndSetImage() {
		RequestQueue requestQueue = TorneliaApplication.getRequestQueue();

		// ノベルの画像情報を取得して表示する
		ApiRequest apiRequest = new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/novel/" + String.valueOf(mNovelId) ,null, new Response.Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult response) {
				// The cast relies on the request being built with PublicNovel.class; a response
				// with no data or no novel images leaves the current view untouched.
				ApiDataStructure.PublicNovel novelData = (ApiDataStructure.PublicNovel) response.getApiData();
				if (novelData == null) return;
				if (novelData.novel_images == null) return;
				setImageAndButtonVisibility(novelData.novel_images.full.url);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}, ApiDataStructure.PublicNovel.class, getActivity());
		requestQueue.add(apiRequest);
	}

	@Override
	public Boolean isDummyImage(String url) {
		// Any URL containing images/novel_, wherever the substring appears, counts as the
		// placeholder image.
		if (url.indexOf("images/novel_") == -1) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public String getImageChangeUrl() {

		return Constants.URL_BASE + "manage/novel/edit-novelimg/id/" + mNovelId;
	}
}

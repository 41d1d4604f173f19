/*
 * Holds one public novel record fetched from the novel API and passes it to a single listener.
 * requestAndSetData sends a GET through the shared queue, at HIGH priority by default. On success
 * it stores the parsed record through setData, which notifies the listener. On failure only the
 * listener's error callback runs, and the stored record stays as it was. requestData lets callers
 * send the same request with their own callbacks without touching the stored record.
 */
package jp.tornelia.models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;

public class ModelPublicNovel {
	/**
	 * 小説データ
	 */
	ApiDataStructure.PublicNovel mNovel;
	/**
	 * 小説データのセット終了時に呼ぶリスナー
	 */
	ModelPublicNovelListener mListener;
	Context mContext;

	public ModelPublicNovel(Context con) {
		mContext = con;
	}

	/**
	 * データ取得後のリスナーを設定する
	 * @param pl
	 */
	public void setListener(ModelPublicNovelListener pl) {
		mListener = pl;
	}

	/**
	 * データをセットする
	 * @param novel
	 */
	public void setData(ApiDataStructure.PublicNovel novel) {
		mNovel = novel;
		if (mListener != null) {
			mListener.onSetData(mNovel);
		}
	}

	public ApiDataStructure.PublicNovel getNovelData() {
		return mNovel;
	}

	/**
	 * データを再度ロードする
	 */ 
	public void reloadData() {
		// Re-fetches by the id of the stored record, so setData or a successful request must have
		// supplied a record first.
		requestAndSetData(mNovel.id);
	}
	
	public void reloadData(Request.Priority pr) {
		requestAndSetData(mNovel.id, pr);
	}

	public void requestAndSetData(int novel_id) {
		requestAndSetData(novel_id, Request.Priority.HIGH);
	} 

	public void requestData(int novel_id, Response.Listener<ApiResult> l, Response.ErrorListener e) {
		requestData(novel_id, Request.Priority.HIGH, l, e);
	}
	
	public void requestData(int novel_id, Request.Priority pr, Response.Listener<ApiResult> l, Response.ErrorListener e) {
		RequestQueue rQueue = TorneliaApplication.getRequestQueue();
		  // PublicNovel.class is passed as the expected data type. The success listener in
		  // requestAndSetData casts getApiData() to that type.
		  ApiRequest req = new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/novel/"+String.valueOf(novel_id), null, l, e,
							    ApiDataStructure.PublicNovel.class, mContext);

		  // The priority is set before the request is queued; the overloads without one use HIGH.
		  req.setPriority(pr);
		  rQueue.add(req);
	}
	/**
	 * データを取得しセットする
	 * @param novel_id
	 */
	public void requestAndSetData(int novel_id, Request.Priority pr) {
	requestData(novel_id, pr,
	    new Response.Listener<ApiResult>() {
		@Override
			public void onResponse(ApiResult response) {

			setData(((ApiDataStructure.PublicNovel)response.getApiData()));
			
		}
	    },
	    new Response.ErrorListener() {
		@Override
			public void onErrorResponse(VolleyError error) {
				
			// The error callback gets no detail of the failure, and the stored record is kept.
			if (mListener != null) 
				mListener.onSetDataError();
		}
	    });
	}

	/**
	 * 小説データをセットし終了時のリスナー
	 *
	 */
	public interface ModelPublicNovelListener {
		public void onSetData(ApiDataStructure.PublicNovel mNovel);
		public void onSetDataError();
	}

}

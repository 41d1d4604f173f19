/*
 * Tracks whether the current user may still like one novel, and sends the like. setCurrentStatus
 * GETs the like endpoint and sets the flag from its likable field. doLike POSTs to the same
 * endpoint only while the flag is true, and on success it clears the flag, because a like cannot
 * be withdrawn. Each state change goes through setAndNotifyState to the one registered listener; a
 * failed request changes nothing.
 */
package jp.tornelia.models;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;

public class NovelLike {
    //作品ID
	private int mNovelId;
    //サーバー上でライク可能な場合TRUE
	private Boolean mLikableFlg = false;
	
	private onChageLikeStateListener mListener;
    private Context mContext;
	public NovelLike(Context con, int novel_id) {
		mNovelId = novel_id;
        mContext = con;
	}

	public void setAndNotifyState(Boolean flg) {
		mLikableFlg = flg;
		if (mListener != null) mListener.onChangeState(mLikableFlg); 
	}

	public void setOnChangeListener(onChageLikeStateListener pl) {
		mListener = pl;
	}

	//ライク可能をチェックするリクエスト
	public void setCurrentStatus() {

		TorneliaApplication.getRequestQueue()
			.add(new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/novel/"+String.valueOf(mNovelId)+"/like", null,
					    new Response.Listener<ApiResult>() {
						@Override
						public void onResponse(ApiResult response) {
                            // Only the value 1 means likable; any other value, such as 0, sets the
                            // flag false.
                            if (((ApiDataStructure.Like)response.getApiData()).likable == 1) {
                                setAndNotifyState(true);
                            } else {
                                setAndNotifyState(false);
                            }
						}
					    },
					    new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					    }, ApiDataStructure.Like.class, mContext)
			     );
	}


	public void doLike() {
        // The login check comes before the flag check, so a logged-out user sees no toast either.
        if (!TorneliaApplication.isLogin()) return;

		if (!mLikableFlg) {
			// Tells the user that a like cannot be withdrawn; no request is sent.
			Toast.makeText(mContext, "イイネを取り消すことは出来ません", Toast.LENGTH_SHORT).show();
			return;
		}
		
		TorneliaApplication.getRequestQueue()
			.add(new ApiRequest(Request.Method.POST, Constants.URL_BASE + "api/novel/"+String.valueOf(mNovelId)+"/like", null,
					    new Response.Listener<ApiResult>() {
						@Override
						public void onResponse(ApiResult response) {
                            // Once liked, the novel is no longer likable, so the flag goes false
                            // and the listener is told.
                            setAndNotifyState(false);
						}
					    },
					    new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					    }, null, mContext
					    )
			     );
	}

	//Likeステータスの変化を通知するリスナー

	public interface onChageLikeStateListener {
		public void onChangeState(Boolean flg);
	}

}

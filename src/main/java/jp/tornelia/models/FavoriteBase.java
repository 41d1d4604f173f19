/*
 * Keeps a cached favorite flag for one server-side item in step with the server through the shared
 * Volley request queue. Subclasses supply the three endpoint URLs. setCurrentStatus reads the
 * state with a GET, and toggleFavoriteStatus picks POST or DELETE from the cached flag. Each
 * successful response goes through setAndNotifyState, which updates the flag and then calls the
 * one registered listener, so the listener should be set before the first request. Both network
 * methods return at once when the user is not logged in.
 */
package jp.tornelia.models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;

public abstract class FavoriteBase {

    //サーバー上にお気に入りが登録されているかどうかのフラグ
    protected Boolean mFavoriteFlg = false;

    //お気に入りの状態が変化したときのリスナー
    protected onChageFavoriteStateListener mListener;
    protected Context mContext;

    public FavoriteBase(Context con) {
        this.mContext = con;
    }

    //お気に入りが登録されているかどうかのフラグをセットし、ステートを変更するリスナーを発行
    public void setAndNotifyState(Boolean flg) {
        mFavoriteFlg = flg;
        // The listener is called on every call, even when the value did not change.
        if (mListener != null) mListener.onChangeState(mFavoriteFlg);
    }

    //お気に入りステータス変化時のリスナーをセット
    public void setOnChangeListener(onChageFavoriteStateListener pl) {
        mListener = pl;
    }

    //お気に入り登録状態を取得する
    public void setCurrentStatus() {
        // When not logged in, no request is sent and neither the flag nor the listener is touched.
        if (!TorneliaApplication.isLogin()) return;

        TorneliaApplication.getRequestQueue().add(
                new ApiRequest(Request.Method.GET, getUrl(), null,
                        new Response.Listener<ApiResult>() {
                            @Override
                            public void onResponse(ApiResult response) {
                                // Any successful GET counts as registered; the response body is
                                // not inspected.
                                setAndNotifyState(true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Only a 404 is taken as not registered. Other status codes, or a
                                // failure with no network response, leave the flag as it was and
                                // call no listener.
                                if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                    setAndNotifyState(false);
                                }
                            }
                        }, null, mContext
                )
        );
    }

    //最新のステータスをもとにお気に入りにする、お気に入りを解除するリクエストを投げる
    public void toggleFavoriteStatus() {
        if (!TorneliaApplication.isLogin()) return;

        final ApiRequest request;
        // The flag decides the method: false sends POST to add, true sends DELETE to remove. A
        // failed request in either branch leaves the flag unchanged and tells no listener.
        if (!mFavoriteFlg)
        {
            request = new ApiRequest(Request.Method.POST, getPostUrl(), null,
                    new Response.Listener<ApiResult>() {
                        @Override
                        public void onResponse(ApiResult response) {
                            setAndNotifyState(true);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }, null, mContext
            );
        } else {
            request = new ApiRequest(Request.Method.DELETE, getDeleteUrl(), null,
                    new Response.Listener<ApiResult>() {
                        @Override
                        public void onResponse(ApiResult response) {
                            setAndNotifyState(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }, null, mContext
            );
        }
        TorneliaApplication.getRequestQueue().add(request);
    }

    /**
     * Each subclass returns the endpoint for reading, removing and adding its item. These may be
     * the same URL, since the HTTP method tells the actions apart.
     */
    public abstract String getUrl();
    public abstract String getDeleteUrl();
    public abstract String getPostUrl();

    //お気に入りのステートが変化した時のListener

    public interface onChageFavoriteStateListener {
        /**
         * Receives the new registered state each time setAndNotifyState runs.
         */
        void onChangeState(Boolean flg);
    }

}

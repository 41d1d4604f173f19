package jp.tornelia.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class ApiRequest<T> extends ApiRequestBase {
	@SuppressWarnings("unused")
	private static final String TAG = "ApiRequest";
	private Map<String, String> mParams;

	
	/**
	 * リクエストを生成
	 * @param method GET or POST
	 * @param url URL
	 * @param params HttpParams
	 * @param listener
	 * @param errorListener
	 * @param clazz
	 * @param context
	 */
	public ApiRequest(int method,  String url, Map<String, String> params, Response.Listener<ApiResult> listener,
			Response.ErrorListener errorListener, Type clazz, Context context) {
		super(method,url, listener, errorListener, clazz, context);
		mParams = params;
		// A URL that fails URI parsing leaves mUri null. The request is still built and counted.
		try {
			mUri = new URI(url);
		} catch (URISyntaxException e) {
		}
		// Every constructed request increments the shared static counter, whether or not it is
		// ever queued.
		incrementRequestCnt();
			
	}

	/**
	 * Returns the map exactly as passed in, so null means no form parameters are sent.
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}
}

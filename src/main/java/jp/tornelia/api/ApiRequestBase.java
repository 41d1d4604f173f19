/*
 * Volley request base that decodes a single JSON object response into an ApiResult. ApiRequest
 * supplies form parameters and MultipartApiRequest supplies a body. Volley asks for headers, runs
 * parseNetworkResponse off the main thread, then passes the ApiResult to the stored listener in
 * deliverResponse. Without a target type the body is read as a Message; with one, it is read as
 * that type.
 */
package jp.tornelia.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class ApiRequestBase extends Request<ApiResult> {
	private static final String TAG = "ApiRequestBase";
	private final Response.Listener<ApiResult> mListener;
	private final Response.ErrorListener mErrorListener;
	private final Context mContext;
	private final Type clazz;
	private Map<String, String> mParams;
	protected CookieHandler mCookieHandler;
	private static final String PROTOCOL_CHARSET = "utf-8";
	String mDebugUrl;

	/** Content type for request. */
	private static final String PROTOCOL_CONTENT_TYPE = String.format(
			"application/json; charset=%s", PROTOCOL_CHARSET);


	/**
	 * Static, so one count spans every subclass. ApiRequest increments it per construction,
	 * MultipartApiRequest does not, and this count is separate from the one in
	 * ApiArrayRequestBase.
	 */
	protected static int mRequestCnt = 0;
	protected URI mUri=null;
	private Priority mPriority = Priority.NORMAL;
	public static void incrementRequestCnt(){
		mRequestCnt++;
	}

	/**
	 * リクエストを生成
	 * 
	 * @param method
	 *            GET or POST
	 * @param url
	 *            URL
	 * @param listener
	 * @param errorListener
	 * @param clazz
	 * @param context
	 */
	public ApiRequestBase(int method, String url,
			Response.Listener<ApiResult> listener, Response.ErrorListener errorListener,
			Type clazz, Context context) {
		super(method, url, errorListener);
		mListener = listener;
		mErrorListener = errorListener;
		mContext = context;
		this.clazz = clazz;
		mDebugUrl = url;

	}

	/**
	 * Always null here. ApiRequest overrides this with its own map, while MultipartApiRequest
	 * sends its body through getBody instead.
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	/**
	 * Every request carries only this header. User-Agent is set on the connection by
	 * TorneliaHurlStack instead.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
 		Map<String,String> headers = new HashMap<String, String>();
		headers.put("X-CLIENT-IDENTIFIER", "android-app");
		return headers;
	}

	@Override
	protected Response<ApiResult> parseNetworkResponse(
			NetworkResponse response) {
		ApiResult apiResult = new ApiResult();
		String jsonString;
		try {
			// Any status other than 200 skips decoding but still returns success, leaving
			// getApiData null for the listener.
			if (response.statusCode == 200) {

				Map<String,List<String>> headerMap = new HashMap<String, List<String>>();
				for(Map.Entry<String, String> header:response.headers.entrySet()){
					List<String> v = new ArrayList<String>();
					v.add(header.getValue());
					headerMap.put(header.getKey(), v);
				}

				
				// The charset comes from Content-Type; JSON without one is UTF-8.
				jsonString = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
				// A null type selects the generic Message shape. A decode failure there is
				// swallowed and leaves data null.
				if (clazz == null) {
					try {
						Gson gson = new Gson(); // インスタンス生成
						// json形式からオブジェクトへ変換
						ApiDataStructure.Message data = gson.fromJson(jsonString, ApiDataStructure.Message.class);
						apiResult.setApiData(data);					
						
					} catch (Exception e) {
						apiResult.setApiData(null);
					}
				} else {
						// Unlike the branch above, a Gson failure here is not caught in this
						// method, so it propagates out of parseNetworkResponse instead of yielding
						// null data.
						Gson gson = new Gson(); // インスタンス生成
						// json形式からオブジェクトへ変換
						ApiDataStructure.ApiStructure data = gson.fromJson(jsonString, clazz);

						apiResult.setApiData(data);
				}
			}
			// The response's cache headers decide how long Volley may reuse this entry.
			return Response.success(apiResult,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Reached only for a charset the platform does not recognise; Volley passes the
			// ParseError to the error listener.
			return Response.error(new ParseError(e));
		}

	}

	@Override
	protected void deliverResponse(ApiResult response) {
		mListener.onResponse(response);

	}
	
	public void setPriority(Priority priority){
		mPriority = priority;
	}

	/**
	 * Volley orders queued requests by this value, which defaults to NORMAL; call setPriority
	 * before queuing.
	 */
	@Override
	public Priority getPriority() {
		return mPriority;
	}


}

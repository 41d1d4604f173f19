package jp.tornelia.api;

import android.content.Context;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;

/**
 * Sends a prebuilt HttpEntity as the body. The entity must be built with the boundary from
 * getBounderString, or the server cannot split the parts.
 */
public class MultipartApiRequest extends ApiRequestBase {
	private HttpEntity mHttpEntity;

	/**
	 * POSTリクエストを生成
	 * 
	 * @param url
	 *            URL
	 * @param httpEntity
	 * @param listener
	 * @param errorListener
	 * @param clazz
	 * @param context
	 */
	public MultipartApiRequest(String url,HttpEntity httpEntity, 
			Response.Listener<ApiResult> listener, Response.ErrorListener errorListener,
			Type clazz, Context context) {
		super(Method.POST, url, listener, errorListener, clazz, context);
		mHttpEntity = httpEntity;
	}

	/**
	 * @param method
	 *            GET or POST
	 * @param url
	 *            URL
	 * @param httpEntity
	 * @param listener
	 * @param errorListener
	 * @param clazz
	 * @param context
	 */
	public MultipartApiRequest(int method, String url,HttpEntity httpEntity, 
			Response.Listener<ApiResult> listener, Response.ErrorListener errorListener,
			Type clazz, Context context) {
		super(method, url, listener, errorListener, clazz, context);
		mHttpEntity = httpEntity;
	}

	/**
	 * Writes the whole entity into memory on each call. On an I/O error it returns null, and then
	 * no body is sent. mHttpEntity must be non-null.
	 */
	@Override
	public byte[] getBody() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			mHttpEntity.writeTo(bos);
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This boundary must match the one used when the entity was built.
	 */
	@Override
	public String getBodyContentType() {
		return "multipart/form-data;" + " charset="
				+ "utf-8" + "; boundary="
				+ getBounderString();
			 
	}
	public static String getBounderString() {
		return "0xKhTmLbOuNdArYx";
	}
}

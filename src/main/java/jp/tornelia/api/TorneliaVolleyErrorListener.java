/*
 * Error listener that shows a short toast chosen by the VolleyError subclass: one message for no
 * connection, and one shared retry-later message for server and all other errors. Each of the
 * three handlers is public and can be overridden on its own; onFinishCommon is empty and is not
 * called here.
 */
package jp.tornelia.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

public class TorneliaVolleyErrorListener implements Response.ErrorListener{

	Context mContext;

	public TorneliaVolleyErrorListener(Context c){
		mContext = c;
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		// NoConnectionError is tested first. The final branch takes every remaining VolleyError
		// alike, such as timeouts and parse errors.
		if (error instanceof NoConnectionError){
			onNoConnectionError(error);
		} else
		if (error instanceof ServerError){
			onServerError(error);
		} else {
			onOtherError(error);
		}

	}
	
	 /**
	  * ServerError
	  * @param error
	  */
	 public void onServerError(VolleyError error){
		Toast.makeText(mContext, "通信に失敗しました。時間をおいてお試しください", Toast.LENGTH_SHORT).show();
	 }
	 
	 public void onNoConnectionError(VolleyError error){
		 Toast.makeText(mContext, "ネットワークに接続していません", Toast.LENGTH_SHORT).show();
	 }
	 
	 public void onOtherError(VolleyError error){
		 Toast.makeText(mContext, "通信に失敗しました。時間をおいてお試しください", Toast.LENGTH_SHORT).show();
	 }
	 
	 public void onFinishCommon(VolleyError error){
		 
	 }
}

/*
 * Volley HTTP stack that keeps HurlStack's connection setup and adds the shared User-Agent from
 * VolleyHelper.getUaString to each connection. VolleyHelper installs it when no other stack is
 * given.
 */
package jp.tornelia.api;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * User-Agentを付加するHurlStackのオーバーライド
 * 
 *
 */
public class TorneliaHurlStack extends HurlStack {
	protected Context mContext;
	public TorneliaHurlStack(Context context){
		super();
		mContext = context;

	}
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
		connection.setRequestProperty("User-Agent", VolleyHelper.getUaString());
 		return connection;
    }

}

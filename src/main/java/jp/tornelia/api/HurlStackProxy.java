/*
 * HTTP stack that opens every connection through a fixed HTTP proxy rather than HurlStack's
 * default, and overrides User-Agent with a fixed string instead of VolleyHelper's value.
 */
package jp.tornelia.api;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HurlStackProxy extends HurlStack {
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
        		InetSocketAddress.createUnresolved("192.168.1.211",8888)));

        connection.setRequestProperty("User-Agent", "Mozilla/5.00000000000");
        return connection;
    }
}

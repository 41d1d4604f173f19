package jp.tornelia.util;

import com.android.volley.DefaultRetryPolicy;

/**
 * Retry policy for slow requests such as uploads, which need a longer timeout than Volley's default.
 */
public class FsRetryPolicy extends DefaultRetryPolicy {
	public FsRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
	}
}

/*
 * A list base that starts loading as soon as its activity is created; the adapter, data class and
 * URL are left empty here for subclasses.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.os.Bundle;

public class FragmentDefaultListBase extends FragmentListBase2 {

	private static final String TAG = FragmentDefaultListBase.class.getSimpleName();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts right after FragmentListBase2 has finished its own activity setup.
		getListViewData();
	}

	@Override
	public void initAdapter(Activity activiy) {
	}

	@Override
	public Class<?> getApiRequestDataClass() {
		return null;
	}

	@Override
	public String getUrl(int pageno) {
		return null;
	}
}

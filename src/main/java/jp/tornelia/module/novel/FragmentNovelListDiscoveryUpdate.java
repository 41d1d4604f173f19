/*
 * Gives the shared discovery list the URL for recently updated novels and sets the screen title
 * when the options menu is built.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentNovelListDiscoveryBase;

/**
 * 小説を探す - 更新順のフラグメント
 * 
 * 
 */
public class FragmentNovelListDiscoveryUpdate extends FragmentNovelListDiscoveryBase {
	/* コールバック */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to run and set the title.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getUrl(int page) {
		// Page 1 gives api/novel?t=updated&term=&p=1 after URL_BASE.
		return Constants.URL_BASE + "api/novel?t=updated&term=&p=" + page;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		displayTitle("小説を探す - 更新順");
	}
}

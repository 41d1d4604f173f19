/*
 * Gives the shared discovery list the URL for the newest releases and sets the screen title from
 * the options-menu callback; getListType is not overridden, so the base class's value applies.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentNovelListDiscoveryBase;

/**
 * 小説を探す - 新着順のフラグメント
 * 
 * 
 */
public class FragmentNovelListDiscoveryNew extends FragmentNovelListDiscoveryBase {

	/* コールバック */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getUrl(int page) {
		// term is sent empty; page 3 gives api/novel?t=released&term=&p=3 after URL_BASE.
		return Constants.URL_BASE + "api/novel?t=released&term=&p=" + page;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		displayTitle("小説を探す - 新着順");
	}

}

/*
 * Gives the shared discovery list the request URL for the like ranking over the last month,
 * reports the RANK_LIKE list type, and puts its title in the screen header when the options menu
 * is built.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentNovelListDiscoveryBase;

/**
 * 最近の人気 - 小説のフラグメント
 * 
 * 
 */
public class FragmentNovelListDiscoveryLike extends
		FragmentNovelListDiscoveryBase {

	/* コールバック */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu is never called, so the title would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getUrl(int page) {
		return Constants.URL_BASE + "api/novel?t=rank_like&term=last-month&p="
				+ page;
	}

	@Override
	public ListType getListType() {
		return ListType.RANK_LIKE;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		displayTitle("小説を探す - イイネランク");
	}

}

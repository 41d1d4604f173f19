/*
 * Shows the illustration grid ranked by likes. setHasOptionsMenu(true) makes Android call
 * onCreateOptionsMenu, which sets the action bar title. getUrl builds the listing query for a
 * page: page 2 gives URL_BASE + "api/novel?t=rank_like&term=&p=2&content_type=illust", with term
 * left empty.
 */
package jp.tornelia.module.illust;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentIllustGridBase;

public class FragmentIllustGridDiscoveryLike extends FragmentIllustGridBase {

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
		return Constants.URL_BASE + "api/novel?t=rank_like&term=&p=" + String.valueOf(page) + "&content_type=illust";
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Actionbarのタイトル
		displayTitle("イラストを探す - イイネランク");
	}



}

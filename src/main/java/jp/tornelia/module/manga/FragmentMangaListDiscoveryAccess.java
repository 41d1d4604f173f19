/*
 * Manga access ranking list: the discovery base class does the listing, this fragment supplies the
 * URL and list type, loads the first page once its activity exists, and sets the menu title. For
 * page 2 the URL is URL_BASE + "api/novel?t=rank_access&term=last-month&p=2&content_type=manga".
 */
package jp.tornelia.module.manga;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentContentsListDiscoveryBase;
import jp.tornelia.common.FragmentMangaListDiscoveryBase;

public class FragmentMangaListDiscoveryAccess extends FragmentMangaListDiscoveryBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu, which sets the title, is called.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		super.getListViewData();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		displayTitle("マンガを探す - アクセスランク");
	}
	
	@Override
	public String getUrl(int page){
		return Constants.URL_BASE + "api/novel"
				+ "?t=" + "rank_access"
				+ "&term=" + "last-month"
				+ "&p=" + String.valueOf(page)
				+ "&content_type=" + "manga";
	}

	@Override
	public FragmentContentsListDiscoveryBase.ListType getListType() {
		// Tells the base class this is the access ranking list.
		return FragmentContentsListDiscoveryBase.ListType.RANK_ACCESS;
	}
}

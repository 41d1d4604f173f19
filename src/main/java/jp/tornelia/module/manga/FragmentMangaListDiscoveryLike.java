/*
 * Supplies the like-ranking variant of the shared manga discovery list. The base class fetches
 * pages through getUrl, this class reports the RANK_LIKE list type, and the screen title is set
 * when the options menu is built.
 */
package jp.tornelia.module.manga;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentContentsListDiscoveryBase;
import jp.tornelia.common.FragmentMangaListDiscoveryBase;

public class FragmentMangaListDiscoveryLike  extends  FragmentMangaListDiscoveryBase{
	
	public FragmentMangaListDiscoveryLike(){
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu runs, since that is where the title is set.
		this.setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public String getUrl(int requestPageNum) {		
		// The requested page goes into p, so page 2 yields the base URL followed by
		// api/novel?t=rank_like&term=last-month&p=2&content_type=manga.
		return Constants.URL_BASE + "api/novel?t=rank_like&term=last-month&p="+String.valueOf(requestPageNum)+"&content_type=manga";
	}

	@Override
	public FragmentContentsListDiscoveryBase.ListType getListType() {
		return FragmentContentsListDiscoveryBase.ListType.RANK_LIKE;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		displayTitle("マンガを探す - イイネランク");
	}
}

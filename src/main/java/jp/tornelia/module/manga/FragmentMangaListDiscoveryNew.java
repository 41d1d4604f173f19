/*
 * Supplies the newest-first variant of the shared manga discovery list. The base class fetches
 * pages through getUrl, which asks the API for released manga with an empty term, and the title is
 * set when the options menu is built.
 */
package jp.tornelia.module.manga;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentMangaListDiscoveryBase;

public class FragmentMangaListDiscoveryNew  extends  FragmentMangaListDiscoveryBase{
	
	public FragmentMangaListDiscoveryNew(){
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Turns on the options menu callback, which is where the title is set.
		this.setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getUrl(int requestPageNum) {		
		return Constants.URL_BASE + "api/novel?t=released&term=&p="+String.valueOf(requestPageNum)+"&content_type=manga";
	}
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		displayTitle("マンガを探す - 新着順");
	}
}

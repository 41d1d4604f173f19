/*
 * Supplies the recently-updated variant of the shared manga discovery list. The base class fetches
 * pages through getUrl, which asks the API for updated manga with an empty term, and the title is
 * set when the options menu is built.
 */
package jp.tornelia.module.manga;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentMangaListDiscoveryBase;

public class FragmentMangaListDiscoveryUpdate  extends  FragmentMangaListDiscoveryBase{
	public FragmentMangaListDiscoveryUpdate(){
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public String getUrl(int requestPageNum) {		
		// The requested page goes into p, so page 3 ends the URL with &p=3&content_type=manga.
		return Constants.URL_BASE + "api/novel?t=updated&term=&p="+String.valueOf(requestPageNum)+"&content_type=manga";
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		super.onCreateOptionsMenu(menu,inflater);
		displayTitle("マンガを探す - 更新順");
	}
}

/*
 * Lists the manga that carry one tag, which onCreate reads from the fragment's arguments. It gives
 * the shared discovery list a tag-filtered URL for each page and starts the first load itself once
 * the activity exists.
 */
package jp.tornelia.module.manga;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentMangaListDiscoveryBase;

public class FragmentMangaListDiscoveryTagSearch  extends  FragmentMangaListDiscoveryBase{
	private static final String TAG = "FragmentNovelListDiscoveryTag"; 
	String mTag = "";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		this.mTag = bundle.getString("tag");
		this.setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		super.getListViewData();
	}
	
	public Bundle getCurrentStatusAsBundle(){
		Bundle bundle = new Bundle();
		// Uses the same tag key that onCreate reads, so this bundle can serve as the arguments of
		// a new instance showing the same search.
		bundle.putString("tag", mTag);
		return bundle;
	}

	@Override
	public String getUrl(int requestPageNum) {		
		String tag = "";
		
		try {
			// Percent-encodes the tag so spaces and non-ASCII text fit in the query string. If
			// encoding throws, tag stays empty.
			tag = URLEncoder.encode(this.mTag, "UTF-8");				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Constants.URL_BASE + "api/novel?tag="+tag+"&p="+String.valueOf(requestPageNum)+"&content_type=manga";
	}
}

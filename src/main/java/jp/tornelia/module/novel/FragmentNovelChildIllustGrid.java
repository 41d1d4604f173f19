/*
 * Grid of illustrations linked to one novel. onCreate reads the novel id and turns on the options
 * menu, getUrl builds the paged request, and onCreateOptionsMenu sets the screen title.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentIllustGridBase;

public class FragmentNovelChildIllustGrid extends FragmentIllustGridBase
{
	int mNovelId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
		super.onActivityCreated(savedInstanceState);
		
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked, and the title below is not
        // displayed.
        setHasOptionsMenu(true);
        mNovelId = getArguments().getInt("NovelId");
	}
	/**
	 * Example: novel id 7 and page 2 give base URL + "api/novel/7/child?p=2".
	 */
	@Override
	public String getUrl(int page)
	{
		StringBuilder requestUrlBuilder = new StringBuilder();
		requestUrlBuilder.append(Constants.URL_BASE + "api/novel/");
		requestUrlBuilder.append(String.valueOf(mNovelId));
		requestUrlBuilder.append("/child");
		requestUrlBuilder.append("?p=");
		requestUrlBuilder.append(String.valueOf(page));
		return requestUrlBuilder.toString();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		super.onCreateOptionsMenu(menu, inflater);
    	displayTitle("関連イラスト");
    }
}

/*
 * Grid of child items under one parent, paged by the base grid class through getUrl. The parent id
 * is read in onCreate from the "NovelId" fragment argument, so the fragment must be created with
 * arguments. Options menu support is turned on so that onCreateOptionsMenu runs and sets the
 * title. Example: id 7 and page 2 give URL_BASE + "api/novel/7/child?p=2".
 */
package jp.tornelia.module.manga;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentIllustGridBase;

public class FragmentMangaChildIllustGrid extends FragmentIllustGridBase {

    int mNovelId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        mNovelId = getArguments().getInt("NovelId");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getUrl(int page){
        return Constants.URL_BASE + "api/novel/" + String.valueOf(mNovelId) + "/child?p=" + String.valueOf(page);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        displayTitle("関連イラスト");
    }
}

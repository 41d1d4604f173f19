/*
 * Shows the novel access ranking for the last month as a paged list. The page number goes into the
 * query, and the first page is requested once the activity is created.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentNovelListDiscoveryBase;

public class FragmentNovelListDiscoveryAccess extends FragmentNovelListDiscoveryBase {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Starts the first load only after the base class has set up the list in
        // onActivityCreated.
        super.getListViewData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        displayTitle("小説を探す - アクセスランク");
    }

    @Override
    public String getUrl(int page) {
        // The page goes into the p parameter, so page 2 ends in "...&term=last-month&p=2".
        return Constants.URL_BASE + "api/novel?t=rank_access&term=last-month&p=" + String.valueOf(page);
    }

    @Override
    public ListType getListType(){
        return ListType.RANK_ACCESS;
    }
}

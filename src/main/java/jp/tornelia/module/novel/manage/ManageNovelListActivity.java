/*
 * Shows the novel management list as a fragment and reloads it after a child screen reports a
 * change. onCreate commits FragmentManageNovelList under a fixed tag. The add menu item opens
 * ManageNovelEditActivity for a result. A TORNELIA_RESULT_REFRESH result makes refresh look the
 * fragment up by that tag and call reloadListViewData.
 */
package jp.tornelia.module.novel.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

public class ManageNovelListActivity extends BaseActivity {

    /**
     * The tag under which onCreate stores the list fragment and refresh looks it up; both places
     * must use this same value.
     */
    private static String FRAGMENT_MANAGE_NOVEL_LIST = "FragmentManageNovelList";

    @Override
    protected void doOnResume() {
        promptLoginIfNologin();
    }
    @Override
    protected void onCreate(final  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBaseView(R.layout.activity_common);

        final FragmentManager      manager = getSupportFragmentManager();
        final FragmentTransaction  ft      = manager.beginTransaction();

        final Fragment fragment = new FragmentManageNovelList();
        // The tag is how refresh finds this fragment again. replace: a re-created screen shows this
        // list in place of the one it restored.
        ft.replace(R.id.layoutContainer, fragment, FRAGMENT_MANAGE_NOVEL_LIST);

        ft.commit();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_novel_list, menu);
        displayTitle("小説作成・管理");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Opens the edit screen without a PublicNovel extra, which puts it in new-novel mode.
            // onActivityResult never checks the request code 0.
            case R.id.action_menu_novel_add:
                final Intent in = new Intent();
                in.setClass(getApplicationContext(), ManageNovelEditActivity.class);
                myStartActivityForResult(in, 0, Constants.ANIMATION_TYPE_UPDOWN);
                break;
        }
        // Every item, including the add item, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result equal to TORNELIA_RESULT_REFRESH reloads the list, whatever the request
        // code; any other result changes nothing.
        if (resultCode == Constants.TORNELIA_RESULT_REFRESH) {
            refresh();
        }
    }

    /**
     * Depends on onCreate having committed the tagged fragment, since the lookup result is cast
     * and used directly.
     */
    @Override
    public void refresh() {
        final FragmentManager manager  = getSupportFragmentManager();
        final FragmentManageNovelList fragment = (FragmentManageNovelList) manager.findFragmentByTag(FRAGMENT_MANAGE_NOVEL_LIST);
        fragment.reloadListViewData();
    }

    @Override
    public boolean isTopMenuActivity() {
        return true;
    }
}

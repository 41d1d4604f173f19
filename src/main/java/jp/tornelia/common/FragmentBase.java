/*
 * Base fragment that copies an optional "mainFragmentFlg" argument into mMainFragmentFlag and
 * hides the action bar title whenever options menus are created. displayTitle shows a given title
 * again. Both title methods cast the host to BaseActivity and use its support action bar.
 */
package jp.tornelia.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;

public class FragmentBase extends Fragment {

    /**
     * Stays false when the fragment has no arguments; a missing key also reads as false.
     */
    public Boolean mMainFragmentFlag = false;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            Boolean mainFrg = bundle.getBoolean("mainFragmentFlg");
            if (mainFrg != null) {
                mMainFragmentFlag = mainFrg;
            }
        }
    }

    /**
     * Returns null at this level; subclasses can return their state as a bundle.
     */
    public Bundle getCurrentStatusAsBundle() {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        hideTitle();
    }

    public void hideTitle() {
        // The host must be a BaseActivity whose support action bar exists; otherwise the cast or
        // the setTitle call throws.
        BaseActivity a = (BaseActivity) getActivity();
        ActionBar actionBar = a.getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayShowTitleEnabled(false);        
    }

    public void displayTitle(String title) {
        BaseActivity a = (BaseActivity) getActivity();
        ActionBar actionBar = a.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);        
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

}

/*
 * Base dialog fragment whose show override only passes through to DialogFragment.show.
 */
package jp.tornelia.common;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class FragmentDialogBase extends DialogFragment {

    @Override 
    public void show(FragmentManager manager, String tag) {  
        super.show(manager, tag);
    }
	
}

/*
 * Illustration image dialog for manage screens that keeps every hook of FragmentImageDialogIllust
 * but uses a plain dialog window instead of a transparent one.
 */
package jp.tornelia.common;

import android.app.Dialog;
import android.os.Bundle;

public class FragmentImageDialogManageIllust extends FragmentImageDialogIllust {

    /**
     * Builds the same arguments as the parent factory, but creates this subclass.
     */
    public static FragmentImageDialogManageIllust newInstance(int novelId, Boolean editable) {

        FragmentImageDialogManageIllust fragment = new FragmentImageDialogManageIllust();

        Bundle bundle = new Bundle();
        bundle.putInt("novelId", novelId);
        bundle.putBoolean("editable", editable);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A plain Dialog keeps the default window background.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

}

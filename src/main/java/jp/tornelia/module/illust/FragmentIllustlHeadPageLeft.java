/*
 * Makes a thumbnail tap on the head page open the illustration image dialog for the current work,
 * passing mManageSelfFlg and linking the dialog back here with REQUEST_CODE.
 */
package jp.tornelia.module.illust;

import android.support.v4.app.DialogFragment;

import jp.tornelia.common.FragmentImageDialogIllust;

public class FragmentIllustlHeadPageLeft extends FragmentIllustlHeadPageLeftBase {

	@Override
	public void onClickThumb() {
		DialogFragment dialog = FragmentImageDialogIllust.newInstance(mModelPublicNovel.getNovelData().id, mManageSelfFlg);
		dialog.setTargetFragment(this, REQUEST_CODE);
		dialog.show(getFragmentManager(), FragmentImageDialogIllust.class.getName());
	}

}

/*
 * Opens the illustration image dialog when the header thumbnail is tapped, passing the
 * illustration id and mManageSelfFlg and making this fragment the target under REQUEST_CODE so the
 * dialog's result returns here.
 */
package jp.tornelia.module.illust.manage;

import android.support.v4.app.DialogFragment;

import jp.tornelia.common.FragmentImageDialogIllust;
import jp.tornelia.common.FragmentImageDialogManageIllust;
import jp.tornelia.module.illust.FragmentIllustlHeadPageLeftBase;

public class FragmentMangeIllustHeadPageLeft extends FragmentIllustlHeadPageLeftBase{
	
	@Override
	public void onClickThumb(){
		DialogFragment dialogFragment = FragmentImageDialogIllust.newInstance( mModelPublicNovel.getNovelData().id, mManageSelfFlg );
		dialogFragment.setTargetFragment( this, REQUEST_CODE );
		dialogFragment.show( getFragmentManager(), FragmentImageDialogManageIllust.class.getName() );
	}
}

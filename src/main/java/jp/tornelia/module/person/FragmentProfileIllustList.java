/*
 * Gives the illustration grid its page URLs for one user: getUrl builds
 * api/people/{id}/illust?p={page} from the person_id argument, so id 12 and page 3 give URL_BASE +
 * "api/people/12/illust?p=3".
 */
package jp.tornelia.module.person;

import android.os.Bundle;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentIllustGridBase;

/**
 * ユーザーのイラスト一覧
 */
public class FragmentProfileIllustList extends FragmentIllustGridBase {
	private int mPersonId;
	private Boolean mIsSelf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mPersonId = args.getInt("person_id");
		ApiDataStructure.Person myPersonInfo = TorneliaApplication.getMyPersonInfo();
		// mIsSelf becomes true only when a logged-in user's id matches; otherwise it stays null.
		if (myPersonInfo != null && mPersonId == myPersonInfo.id) {
			mIsSelf = true;
		}
	}

	@Override
	public String getUrl(int page) {
		return Constants.URL_BASE + "api/people/" + String.valueOf(mPersonId) + "/illust?p=" + String.valueOf(page);
	}
}

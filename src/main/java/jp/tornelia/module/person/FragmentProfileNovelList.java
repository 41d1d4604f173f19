/*
 * Gives the novel list its page URLs for one user: getUrl builds api/people/{id}/novel?p={page}
 * from the person_id argument, so id 12 and page 1 give URL_BASE + "api/people/12/novel?p=1".
 */
package jp.tornelia.module.person;

import android.os.Bundle;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentNovelListBase;

/**
 * ユーザーの小説一覧
 */
public class FragmentProfileNovelList extends FragmentNovelListBase {
	private int mPersonId;
	private Boolean mIsSelf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mPersonId = args.getInt("person_id");
		ApiDataStructure.Person myPersonInfo = TorneliaApplication.getMyPersonInfo();
		if (myPersonInfo != null && mPersonId == myPersonInfo.id) {
			// mIsSelf becomes true only for the logged-in user's own id; otherwise it stays null.
			mIsSelf = true;
		}
	}

	@Override
	public String getUrl(int page) {
		return Constants.URL_BASE + "api/people/" + String.valueOf(mPersonId) + "/novel?p=" + String.valueOf(page);
	}
}

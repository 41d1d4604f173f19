/*
 * Lists one user's manga. getUrl builds the page URLs for api/people/{id}/manga, and a tap opens
 * MangaCoverActivity with the tapped PublicNovel.
 */
package jp.tornelia.module.person;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelListBase;
import jp.tornelia.module.manga.MangaCoverActivity;

/**
 * ユーザーの漫画一覧
 */
public class FragmentProfileMangaList extends FragmentNovelListBase {
	private int mPersonId;
	private Boolean mIsSelf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// A missing person_id argument reads as 0.
		mPersonId = args.getInt("person_id");
		ApiDataStructure.Person myPersonInfo = TorneliaApplication.getMyPersonInfo();
		if (myPersonInfo != null && mPersonId == myPersonInfo.id) {
			mIsSelf = true;
		}
	}

	@Override
	public String getUrl(int page) {
		// For person 7 and page 2 this gives URL_BASE + "api/people/7/manga?p=2".
		return Constants.URL_BASE + "api/people/" + String.valueOf(mPersonId) + "/manga?p=" + String.valueOf(page);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The base class's mAdapter is cast to NovelListAdapter, and the position indexes its
		// items.
		final ApiDataStructure.PublicNovel novel = ((NovelListAdapter) mAdapter).getItem(position);
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
		// The cast to Parcelable selects the Parcelable overload of putExtra, which
		// MangaCoverActivity reads under the key "PublicNovel".
		intent.putExtra("PublicNovel", (Parcelable) novel);
		((BaseActivity) getActivity()).myStartActivity(intent);
	}
}

/*
 * Opens the manga cover screen for a tapped row of a discovery list. It reads the row's
 * PublicNovel from the adapter, which must be a NovelListAdapter, and passes it as the
 * "PublicNovel" extra through BaseActivity.myStartActivity.
 */
package jp.tornelia.common;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.module.manga.MangaCoverActivity;

public class FragmentMangaListDiscoveryBase extends FragmentContentsListDiscoveryBase {
	
	private static final String TAG = "FragmentMangaListDiscoveryBase";
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ApiDataStructure.PublicNovel novel = ((NovelListAdapter)mAdapter).getItem(position);
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
		intent.putExtra("PublicNovel", (Parcelable) novel);
		((BaseActivity) getActivity()).myStartActivity(intent);
	}
}

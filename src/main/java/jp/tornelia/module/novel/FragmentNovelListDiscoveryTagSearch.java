/*
 * Lists novels carrying one tag: onCreate takes the tag from the arguments, onActivityCreated
 * starts the first load through the base class, and getUrl encodes the tag into each page request.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentNovelListDiscoveryBase;

/**
 * 小説を探す - タグ検索のリスト
 * 
 * 
 */
public class FragmentNovelListDiscoveryTagSearch extends FragmentNovelListDiscoveryBase {
	private static final String TAG = "FragmentNovelListDiscoveryTag";

	String mTag = "";

	/* コールバック */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTag = getArguments().getString("tag");
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.getListViewData();
	}

	@Override
	public String getUrl(int page) {
		String tag = "";
		try {
			// The tag is UTF-8 form-encoded, so a space becomes '+'; if encoding fails, the
			// request goes out with an empty tag.
			tag = URLEncoder.encode(mTag, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Constants.URL_BASE + "api/novel?tag=" + tag + "&p=" + page;
	}

	/**
	 * Uses the same 'tag' key that onCreate reads from the arguments.
	 */
	public Bundle getCurrentStatusAsBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("tag", mTag);

		return bundle;
	}
}

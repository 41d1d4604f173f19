/*
 * Shows illustrations that carry one tag, read from the "tag" argument in onCreate. Unlike the
 * ranking grids, it starts loading itself by calling getGridViewData in onActivityCreated.
 * getCurrentStatusAsBundle writes the tag under the same key that onCreate reads, so a new
 * instance can be built for the same search.
 */
package jp.tornelia.module.illust;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.tornelia.Constants;
import jp.tornelia.common.FragmentIllustGridBase;

public class FragmentIllustGridDiscoveryTagSearch extends FragmentIllustGridBase {

	String mTag = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mTag = args.getString("tag");

		setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		super.getGridViewData();
	}
	@Override
	public String getUrl(int page) {
		String tagEncoded = "";
		try {
			// Encoding is form-style, so a tag "a b" becomes "a+b". If encoding throws, tagEncoded
			// stays empty and the query goes out with an empty tag.
			tagEncoded = URLEncoder.encode(mTag, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return Constants.URL_BASE + "api/novel?tag=" + tagEncoded + "&p=" + String.valueOf(page) + "&content_type=illust";
	}

	public Bundle getCurrentStatusAsBundle()
	{
		Bundle args = new Bundle();

		args.putString("tag", mTag);

		return args;
	}
}

/*
 * Shows the summary text of the work passed under the "PublicNovel" argument. The text is read
 * once when the view is built and is not updated afterwards.
 */
package jp.tornelia.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;

public class FragmentNovelHeadPage2 extends FragmentBase implements View.OnClickListener{
	TextView mTextViewSummary;
	ApiDataStructure.PublicNovel mNovel;
	LinearLayout mLinearLayoutNovelHead;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		Bundle arg = getArguments();
		// The work must be present in the arguments, since its summary is read below without a
		// null check.
		mNovel = (ApiDataStructure.PublicNovel) arg.getParcelable("PublicNovel");



		View v = inflater.inflate(R.layout.fragment_novel_head_page2, container, false);

		mTextViewSummary = (TextView) v.findViewById(R.id.novel_summary);

		mTextViewSummary.setText(mNovel.summary);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		}

	}

}

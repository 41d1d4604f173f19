/*
 * Shows the novel's summary text in the right-hand header page, reading it from the "PublicNovel"
 * fragment argument.
 */
package jp.tornelia.module.illust;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentBase;

public class FragmentIllustlHeadPageRight extends FragmentBase implements View.OnClickListener {
    LinearLayout mLinearLayoutNovelHead;
    TextView mTextViewSummary;

    ApiDataStructure.PublicNovel mNovel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment must carry a "PublicNovel" argument, because its summary is dereferenced
        // without a null check.
        mNovel = args.getParcelable("PublicNovel");

        View view = inflater.inflate(R.layout.fragment_novel_head_page2, container, false);
        mTextViewSummary = (TextView)view.findViewById(R.id.novel_summary);
        mTextViewSummary.setText(mNovel.summary);

        return view;
    }
    /**
     * Every clicked view falls to the default branch, so a click does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }
}

/*
 * Shows a profile's self-introduction, taken from the Person parcel in the arguments each time the
 * view is built.
 */
package jp.tornelia.module.person;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.FragmentBase;

/**
 * プロフィールヘッダー
 * 自己紹介を表示する
 * 
 */
public class FragmentProfileHeadPage2 extends FragmentBase implements View.OnClickListener  {
	TextView mTextViewIntroduction;
	LinearLayout mLinearLayoutProfileHead;

	ApiDataStructure.Person mPerson;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read in onCreateView rather than onCreate, so the arguments are read again whenever the
		// view is recreated.
		Bundle args = getArguments();
		mPerson = args.getParcelable("Person");

		View view = inflater.inflate(R.layout.fragment_profile_head_page2, container, false);

		mTextViewIntroduction = (TextView) view.findViewById(R.id.textViewIntroduction);

		// mPerson must be non-null here; the introduction is shown exactly as stored.
		mTextViewIntroduction.setText(mPerson.introduction);

		return view;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

}

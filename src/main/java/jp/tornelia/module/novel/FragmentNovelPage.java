/*
 * Shows one section of a novel as a title and a scrollable body taken from the arguments. On each
 * resume it asks the hosting activity, which must be a NovelSectionActivity, to reapply the font
 * size and page colour.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.tornelia.R;
import jp.tornelia.common.FragmentBase;

public class FragmentNovelPage extends FragmentBase {

	public static final int TITLE_FONT_SIZE_PLUS = 2;

	/**
	 * フォントサイズ
	 */
	private static int mFontSize = 14;

	/**
	 * View生成時にインクリメントするID。 0から最大値までインクリメントするが、その後0に戻る。
	 */
	private static int mIdMax = 0;

	/**
	 * View生成時の固有のID
	 */
	private int mId;

	/**
	 * セクションの内容
	 */
	public TextView mSectionBody;

	/**
	 * セクションのタイトル
	 */
	public TextView mSectionTitle;

	/**
	 * メイン本文用のView
	 */
	ScrollView mScrollView;

	TextView mTextViewSectionBody;
	TextView mTextViewSectionTitle;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		((NovelSectionActivity) getActivity()).setFontSize();
		((NovelSectionActivity) getActivity()).togglePageColor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 更新するための固有のIDを設定
		mIdMax = (mIdMax + 1) % 5000000;
		// mIdMax is static, so one counter is shared by every page instance; after 4999999 the
		// next view gets 0, since (4999999 + 1) % 5000000 is 0.
		mId = mIdMax;

		/* レイアウトをinflate */
		View view = inflater.inflate(R.layout.novel_section, null, false);

		/* データをセット */
		Bundle bndl = getArguments();
		// getArguments must not be null here; a missing 'sectionBody' or 'sectionTitle' comes back
		// as null.
		String sectionBody = bndl.getString("sectionBody");
		String sectionTitle = bndl.getString("sectionTitle");
		mTextViewSectionBody = (TextView) view.findViewById(R.id.sectionBody);
		mTextViewSectionTitle = (TextView) view.findViewById(R.id.sectionTitle);
		/* スクロールビューの準備 */
		mScrollView = (ScrollView) view.findViewById(R.id.scrollViewNovelPage);
		// The scroll view carries the 'tag' argument as its view tag, or null if none was given.
		mScrollView.setTag(bndl.getString("tag"));

		/* 本文とタイトルをセット */
		mTextViewSectionBody.setText(sectionBody);
		mTextViewSectionTitle.setText(sectionTitle);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}

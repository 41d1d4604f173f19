/*
 * Shows novel search results under a search box. onCreateView wraps the base list view in the
 * search layout, and getUrl reads the box each time a page is requested. The search button hides
 * the keyboard and reloads the list, while the clear button only empties the box without
 * reloading. An optional 'searchWord' argument pre-fills the box.
 */
package jp.tornelia.module.novel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelListBase;

/**
 * 小説を検索したモノを表示
 * 
 * 
 */
public class FragmentNovelListSearch extends FragmentNovelListBase implements View.OnClickListener {
	EditText mEditTextSearchWord;
	Button mButtonSearch;
	ImageButton mImageButtonDeleteSearchWord;
	ViewGroup mLayoutContainer;

	/* ロード時のパラメータ */
	@Override
	public String getUrl(int page) {
		// The text is read when each page is requested, so later pages use whatever is in the box
		// at that time, not the query of the first page.
		String query = mEditTextSearchWord.getText().toString().trim();
		String sUrl = Constants.URL_BASE + "api/novel/?t=search&q=";
		// An empty or blank query leaves q empty; for example, page 1 becomes
		// api/novel/?t=search&q=&p=1.
		if (query.length() > 0) {
			try {
				String encQuery = URLEncoder.encode(query, "UTF-8");
				sUrl = Constants.URL_BASE + "api/novel/?t=search&q=" + encQuery;
			} catch (UnsupportedEncodingException e) {
			}
		}
		sUrl += "&p=" + page;
		return sUrl;
	}

	/* コールバック */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_novel_list_search, container, false);
		mEditTextSearchWord = (EditText) view.findViewById(R.id.editTextSearchWord);
		mButtonSearch = (Button) view.findViewById(R.id.buttonSearch);
		mImageButtonDeleteSearchWord = (ImageButton) view.findViewById(R.id.buttonDeleteSearchWord);
		mImageButtonDeleteSearchWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditTextSearchWord.setText("");
			}
		});
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			String searchWord = bundle.getString("searchWord");
			if (searchWord != null) {
				mEditTextSearchWord.setText(searchWord);
			}
		}
		mLayoutContainer = (ViewGroup) view.findViewById(R.id.layoutContainer);
		// The base class's own list view becomes a child of layoutContainer inside the search
		// layout.
		mLayoutContainer.addView(super.onCreateView(inflater, container, savedInstanceState));

		// リスナーの追加
		mButtonSearch.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		((BaseActivity) getActivity()).hideKeyBoard();
		// The reload goes back through getUrl, so it picks up the text now in the box.
		reloadListViewData();
	}
}

/*
 * Lists the about-menu entries and opens the target of the chosen one. onActivityCreated fills two
 * parallel lists at the same indexes: the labels for the adapter and the MenuItem values in
 * mItemList. onListItemClick maps the tapped position back to its MenuItem. Web pages open in
 * WebViewActivity with the URL as the url extra, the site entry goes to an outside viewer, and the
 * license entry opens LicenseActivity.
 */
package jp.tornelia.module.def;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

//アプリについてのメニューを表示するフラグメント
public class FragmentAbout extends ListFragment {

	/**
	 * Index i holds the action for row i. It must stay in the same order as the label list, or a
	 * tap runs another row's action.
	 */
	List<MenuItem> mItemList = new ArrayList<MenuItem>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView listView = this.getListView();
		//divider
		ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.list_divider));
		listView.setDivider(color);
		// Divider height is in pixels.
		listView.setDividerHeight(2);
		//bg color
		listView.setBackgroundResource(R.color.basic_bg);
		
		//選択肢を作成する
		List<String>items = new ArrayList<String>();
  
	    items.add(0, "ヘルプ");
	    mItemList.add(0, MenuItem.HELP);

	    items.add(1, "お問い合わせ");
	    mItemList.add(1, MenuItem.SUPPORT);

	    items.add(2, "利用規約");
	    mItemList.add(2, MenuItem.TERMS);

	    items.add(3, "プライバシーポリシー");
	    mItemList.add(3, MenuItem.PRIVACY_POLICY);

        
        items.add(4, "webサイトへ");
        mItemList.add(4, MenuItem.WEB_SITE);
        
	    items.add(5, "バージョンライセンス");
	    mItemList.add(5, MenuItem.LICENSE);

		//一覧にリストデータをセットする。
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.about_row, R.id.textViewTitle, items);
		setListAdapter(adapter);
	}
	

	/**
	 * アイテム選択
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//enumで選択されたメニューを取得する。
		MenuItem mi = mItemList.get(position);
		// Every one of the six MenuItem values either sets this or returns, so the shared code
		// below always gets a URL.
		String url = "";
		//選択されたメニューに従って処理を分岐させる。
		switch (mi) {
		case HELP:
			url = Constants.URL_BASE + "help/";
			break;
			
		case SUPPORT:
			url = Constants.URL_BASE + "info/contact";
			break;

		case TERMS:
			url = Constants.URL_BASE + "info/terms?act=nopush";
			break;

		case PRIVACY_POLICY:
			url = Constants.URL_BASE + "info/privacy?act=nopush";
			break;

        // The web site opens in whatever app handles ACTION_VIEW for the base URL, not in the
        // in-app web view, so this case returns before the shared code below.
        case WEB_SITE:
            Uri uri = Uri.parse(Constants.URL_BASE);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            return;

		case LICENSE:
			//バージョンライセンス画面を表示する。
			Intent i = new Intent();
			i.setClass(getActivity().getApplicationContext(), LicenseActivity.class);
			getActivity().startActivity(i);
			return;
		}

		// Reached only for HELP, SUPPORT, TERMS and PRIVACY_POLICY, which open their URL through
		// BaseActivity.myStartActivity.
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(getActivity().getApplicationContext(), WebViewActivity.class);
		
		BaseActivity ba = (BaseActivity)getActivity();
		ba.myStartActivity(intent);
	}

	//このfragmentのメニュー項目
	enum MenuItem {HELP, SUPPORT, TERMS, PRIVACY_POLICY, WEB_SITE, LICENSE}
}

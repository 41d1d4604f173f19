/*
 * Hosts the manga management list fragment and an add button that opens ManageMangaEditActivity
 * without a manga, so that screen creates a new one. When that screen returns
 * TORNELIA_RESULT_REFRESH, the fragment found by its tag reloads its data.
 */
package jp.tornelia.module.manga.manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

/**
 * マンガ作成・管理リスト
 */
public class ManageMangaListActivity extends BaseActivity{

	/**
	 * The same tag is used to add the list fragment and to find it again in refresh, so the two
	 * uses must stay equal.
	 */
	private static String FRAGMENT_MANAGE_MANGA_LIST = "FragmentManageMangalList";

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}

	/*
	* リスト表示プログラム	
	* */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBaseView(R.layout.activity_common);


		//リスト表示部分
		// After a recreation the list is the one restored under its tag, which refresh finds.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			FragmentManageMangaList listFragment = new FragmentManageMangaList();
			ft.add(R.id.layoutContainer, listFragment, FRAGMENT_MANAGE_MANGA_LIST);
			ft.commit();
		}
	
	}
//こっから下は画面に出てるメニュー
	@Override
	public boolean onCreateOptionsMenu(Menu options_menu) {
		getMenuInflater().inflate(R.menu.manage_novel_list, options_menu);

        //アクションバー用タイトル
        displayTitle("マンガ作成・管理");
        return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

		switch(id)	{

		    // No "PublicNovel" extra is put, so the edit screen starts in create mode. With no
		    // break, this case falls into default, and the method returns the superclass's result.
		    case R.id.action_menu_novel_add: //マンガ追加ボタン押下
		    intent = new Intent();
			intent.setClass(getApplicationContext(), ManageMangaEditActivity.class);
			myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
		    //ここまでのところがマンガ管理の詳細部分へ移動するときのプログラム
			default:
        }
        return super.onOptionsItemSelected(item);
    }
	
    /**
     * 他画面から帰還した時に呼ばれる
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ManageMangaEditActivity sets this code after a successful save; any other code leaves
        // the list as it is.
        if(resultCode == Constants.TORNELIA_RESULT_REFRESH){
        	refresh();
        }
    }

	/**
	 * This requires the fragment added in onCreate (or restored) under FRAGMENT_MANAGE_MANGA_LIST.
	 * If it is absent, the lookup returns null and the call throws.
	 */
	@Override
	public void refresh(){
		((FragmentManageMangaList)getSupportFragmentManager().findFragmentByTag(FRAGMENT_MANAGE_MANGA_LIST)).reloadListViewData();
	}
	
	@Override
	public boolean isTopMenuActivity() {
		return true;
	}
	
}

/*
 * Draft editor for a manga page. Its save menu asks whether to save as a draft or to add the page
 * to the completed pages, and onClick sends that choice to the base class's add or edit calls,
 * depending on whether getMangaSection returns a section.
 */
package jp.tornelia.module.manga.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Toast;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;

/**
 * 自分のマンガ 下書き編集画面
 */
public class ManageMangaDraftEditActivity extends ManageMangaSectionEditBaseActivity implements DialogInterface.OnClickListener {

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
	}

	/**
	 * オプションメニュー選択時の処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		switch (item.getItemId()) {
		// 編集バー戻るボタン押下
			case android.R.id.home:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("終了してもよろしいですか？");
				builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Even leaving without saving reports TORNELIA_RESULT_REFRESH, so
						// ManageMangaActivity rebuilds its tabs.
						setResult(Constants.TORNELIA_RESULT_REFRESH);
						finish();
					}
				});
				builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create();
				builder.show();
				break;
	        	
			case R.id.action_menu_save:
				if ( isInputComplete() ) {
				    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				    // The list items map to which 0, 1 and 2 in onClick; cancel (2) falls to the
				    // default branch there and does nothing.
				    builder2.setItems(new String[] {"下書きに保存する", "完成ページに追加する", "キャンセル"}, this);
				    builder2.create().show();
			    } else if ( isTitleEmpty() ) {
					Toast.makeText(getApplicationContext(),"タイトルを入力してください",Toast.LENGTH_SHORT).show();
			    } else if ( isPageEmpty() ) {
					Toast.makeText(getApplicationContext(),"画像を選択してください",Toast.LENGTH_SHORT).show();
			    } else {
					Toast.makeText(getApplicationContext(),"投稿内容が空です",Toast.LENGTH_SHORT).show();
			    }
				break;
		}
		
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ApiDataStructure.MangaSection section = getMangaSection();
		
		// A null section means no draft exists yet, so each choice creates one; otherwise it edits
		// by section.id. For example, choice 1 with section id 7 calls
		// editDraftAndMoveToSection(7).
		switch (which) {
			case 0:
				showProgressBar();

				// 下書き保存
				if ( section == null ) {
					addDraftDo();//保存
				} else {
					editDraftDo(section.id);
				}
				break;
			case 1:
				showProgressBar();

				// 完成ページへ
				if ( section == null ) {
					addToSectionDo();
				} else {
					editDraftAndMoveToSection(section.id);
				}
				break;
			default:
				break;
		}
	}
}

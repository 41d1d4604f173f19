/*
 * Edits a completed manga page. The exit dialog finishes without setting a result, and save calls
 * the base class's editSectionDo with the page's id once isInputComplete passes.
 */
package jp.tornelia.module.manga.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.Toast;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;

/**
 * 自分のマンガ 完成ページ編集画面
 */
public class ManageMangaSectionEditActivity extends ManageMangaSectionEditBaseActivity {
		
	/**
	 * オプションメニュー選択時の処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Read before the switch on every menu tap, though only the save branch uses it.
    	ApiDataStructure.MangaSection section = getMangaSection();
    	
		switch (item.getItemId()) {
		
			// 編集バー戻るボタン押下
			case android.R.id.home:
				
				// アラートダイアログダイアログ表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("終了してもよろしいですか？");
				builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
					// The save branch reads section.id directly, so it relies on getMangaSection
					// returning the page being edited.
					showProgressBar();
					
					// 完成ページ編集（ドラフトも編集）
					editSectionDo(section.id);
					
			    } else {
					// Any failed input check shows the title message here, whereas the draft
					// editor tells a missing title apart from missing images.
					Toast.makeText(getApplicationContext(),"タイトルを入力してください",Toast.LENGTH_SHORT).show();
			    }
				break;
		}
		
		return true;
	}

}

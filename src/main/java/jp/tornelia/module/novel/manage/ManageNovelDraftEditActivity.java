/*
 * Editor for one draft section. The save menu offers a three-item list, and onClick handles the
 * chosen index. Choice 0 stores the text as a draft and choice 1 adds it to the published pages;
 * both show a progress bar first. Each calls an add method when mNovelSection is null and an edit
 * method with the section id otherwise; the base class supplies those methods and mNovelSection.
 * Home asks for confirmation before closing without saving.
 */
package jp.tornelia.module.novel.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import jp.tornelia.Constants;
import jp.tornelia.R;

/**
 * 小説下書き編集
 * 
 * 下書き保存：下書きを更新
 * 完成ページ追加：下書きを更新-完成ページへ移動
 *
 */
public class ManageNovelDraftEditActivity extends ManageNovelSectionEditBaseActivity implements
        DialogInterface.OnClickListener {

    @Override
    protected void doOnResume() {
        promptLoginIfNologin();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case android.R.id.home:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("終了してもよろしいですか？");
			builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Even closing without saving returns the refresh code, so ManageNovelActivity
					// reloads its tabs.
					setResult(Constants.TORNELIA_RESULT_REFRESH);
					finish();
				}
			});
			// The negative button's listener is empty; pressing it just dismisses the dialog and
			// the editor stays open.
			builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create();
			builder.show();
    		break;
    	case R.id.action_menu_save:
            builder = new AlertDialog.Builder(this);
            String[] items2 = {"下書きに保存する", "完成ページに追加する", "キャンセル"};
            // The tapped item's index reaches onClick as which: 0 saves a draft, 1 adds to the
            // published pages, and 2 (cancel) falls through to default.
            builder.setItems(items2, this);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
    		break;
    	default:
    		break;
    	}
    	return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // 下書き保存
                showProgressBar();
                // A null mNovelSection means the section has not been stored yet, so it is added;
                // for example, an existing section with id 7 goes to editDraftDo(7).
                if(mNovelSection==null){
                    addDraftDo();
                }else{
                    editDraftDo(mNovelSection.id);
                }
                break;
            case 1:
                // 完成ページ追加
                showProgressBar();
                if(mNovelSection==null){
                    addToSectionDo();
                }else{
                    editDraftAndMoveToSection(mNovelSection.id);
                }
                break;
            default:
                break;
        }
    }
}

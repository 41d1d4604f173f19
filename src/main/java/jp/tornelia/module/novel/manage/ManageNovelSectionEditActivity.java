/*
 * Edits an existing section: it reuses the base screen's loading and fields and only decides what
 * the menu does. The up button asks for confirmation before finishing. Save shows the progress bar
 * and sends the fields as a PUT through editSectionDo for mNovelSection's id.
 */
package jp.tornelia.module.novel.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import jp.tornelia.R;

public class ManageNovelSectionEditActivity extends ManageNovelSectionEditBaseActivity {

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                final AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage("終了してもよろしいですか？");
                builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                builder.create();
                builder.show();
                break;
            }
            // Needs a PublicNovelSection extra, since mNovelSection.id is read directly. Unlike
            // leaving, saving has no confirmation step.
            case R.id.action_menu_save:
                showProgressBar();
                editSectionDo( mNovelSection.id );
                break;
        }
        return true;
    }
}

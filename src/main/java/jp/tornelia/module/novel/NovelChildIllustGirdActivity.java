/*
 * Shows the child-illustration grid for one novel and starts adding a new one. onCreate hosts
 * FragmentNovelChildIllustGrid with the id from the "NovelId" extra. The add menu item opens the
 * system image picker. The picked URI and the novel id go to NovelChildIllustAddActivity, and its
 * result reloads the grid.
 */
package jp.tornelia.module.novel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

public class NovelChildIllustGirdActivity extends BaseActivity 
{
    int mNovelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_common);
        
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FragmentNovelChildIllustGrid();
        
        Bundle args = new Bundle();
        
        Intent intent = getIntent();   
        // 0 when the extra is missing.
        mNovelId =  intent.getIntExtra("NovelId", 0);
        args.putInt("NovelId", mNovelId);
        
        fragment.setArguments(args);
        
        transaction.replace(R.id.layoutContainer, fragment);
        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.child_illust, menu);
        super.displayTitle("関連小説");
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_menu_child_illust_add:
            
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 3 routes the picker's answer to the first case of onActivityResult.
            startActivityForResult(intent, 3);
        }
        
        // There is no return in the case above, so the add item also reaches the base class
        // handler.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 子アクティビティの起動結果を受け取る。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // check result code
        if (resultCode != RESULT_OK && resultCode != Constants.TORNELIA_RESULT_REFRESH) return;
        // A cancelled picker returns RESULT_CANCELED and stops at the check above before data is
        // read.
        switch (requestCode) {
            case 3:
                // 画像選択からの戻り
                Uri uri = data.getData();
                Intent intentPost = new Intent();
                // "extra_uri" and "novel_id" are the keys the add screen reads in onCreate; the id
                // is forwarded under a different key than this screen's own "NovelId".
                intentPost.putExtra("extra_uri", uri);
                intentPost.putExtra("novel_id", mNovelId);
                intentPost.setClass(getApplicationContext(), NovelChildIllustAddActivity.class);
                myStartActivityForResult(intentPost, 100, Constants.ANIMATION_TYPE_UPDOWN);
                break;
                
            // Return from the add screen (request 100), which answers 100 after a save: the grid is reloaded.
            case 100:
                // addActivityからの戻り
                refresh();
                break;
                
            default:
                break;
        }

        return;
    }

    /**
     * Left empty, so this screen does nothing in that hook, whereas the add screen asks for login
     * there.
     */
    @Override
    protected void doOnResume() 
    {
    }
    
}

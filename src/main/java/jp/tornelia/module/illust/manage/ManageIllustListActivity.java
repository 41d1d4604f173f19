/*
 * Screen that lists the user's illustrations in a FragmentManageIllustList and starts new uploads.
 * The add menu item opens the system content picker for images with request code 3. A picked
 * image's URI is passed as "extra_uri" to ManageIllustAddActivity. Every resume asks for login and
 * reloads the list through refresh, which finds the fragment by its tag.
 */
package jp.tornelia.module.illust.manage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

public class ManageIllustListActivity extends BaseActivity {

	private ImageView imgView;
	/**
	 * Tag used both when the list fragment is added and when refresh looks it up, so both places
	 * depend on this one string.
	 */
	private static String FRAGMENT_MANAGE_NOVEL_LIST = "FragmentManageNovelList";

	@Override
	protected void doOnResume() {
		promptLoginIfNologin();
		// Reloading on every resume lets changes made on screens started from here show up.
		refresh();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(jp.tornelia.R.layout.activity_common);
		
		// After a recreation the grid is the one restored under its tag, which refresh finds.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(jp.tornelia.R.id.layoutContainer, new FragmentManageIllustList(),
					FRAGMENT_MANAGE_NOVEL_LIST);
			ft.commit();
		}
	
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(jp.tornelia.R.menu.manage_novel_list, menu);

		displayTitle("イラスト作成・管理");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// This case has no break, so after the picker is launched the item still reaches
			// super.onOptionsItemSelected.
			case jp.tornelia.R.id.action_menu_novel_add:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 3 ties this picker to case 3 in onActivityResult.
				startActivityForResult(intent, 3);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are dropped for every request code before the switch.
		if(resultCode!=RESULT_OK){
			return;
		}
		switch(requestCode)
		{
			// image picked from the gallery
			case 3:
				// With RESULT_OK the picker's Intent carries the chosen content URI in getData.
				Uri uri = data.getData();
				Intent intent = new Intent();
				intent.putExtra("extra_uri", uri);
				intent.setClass(getApplicationContext(), ManageIllustAddActivity.class);
				// Started with request code 0, which falls to default below, so its result gets no
				// handling here.
				myStartActivityForResult(intent, 0, Constants.ANIMATION_TYPE_UPDOWN);
				break;
			case 100:
				refresh();
				break;
			default:
				break;
				
		}
		
	}

	/**
	 * Depends on the fragment added in onCreate (or restored) being found by its tag. A null lookup
	 * throws here.
	 */
	@Override
	public void refresh(){
		((FragmentManageIllustList)getSupportFragmentManager().findFragmentByTag(FRAGMENT_MANAGE_NOVEL_LIST))
				.reloadListViewData();
	}

    @Override
    public boolean isTopMenuActivity(){
        return true;
    }

}

/*
 * Shows the about menu. onCreate sets the shared base layout, adds a new FragmentAbout into that
 * layout's layoutContainer and sets the screen title. The activity also reports itself to
 * BaseActivity as a top-menu activity.
 */
package jp.tornelia.module.def;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import jp.tornelia.R;
import jp.tornelia.common.BaseActivity;

public class AboutActivity extends BaseActivity {
	EditText mEditTextEmail;
	EditText mEditTextPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout must be set before the transaction, because the fragment is added into
		// R.id.layoutContainer from that layout.
		setBaseView(R.layout.activity_common);

		//フラグメントをセットする。
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FragmentAbout fListFragment = new FragmentAbout();
		fragmentTransaction.add(R.id.layoutContainer, fListFragment);
		fragmentTransaction.commit();
		
		displayTitle("NOVELAアプリについて");
	}
	
	@Override
	public boolean isTopMenuActivity() {
		return true;
	}
}

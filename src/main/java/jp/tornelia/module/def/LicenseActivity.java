/*
 * Shows the license screen without an action bar and fills in the app's version name, read from
 * PackageManager for the app's own package.
 */
package jp.tornelia.module.def;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import jp.tornelia.R;

public class LicenseActivity extends ActionBarActivity {
	TextView mTextViewAppVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_license);
		
		mTextViewAppVersion = (TextView) findViewById(R.id.textViewAppVersion);

		try {
			PackageManager packageManager = this.getPackageManager();
			// Flag 0 asks for no extra package details; only versionName is needed.
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			String pversion = packageInfo.versionName;

			//androidmanifest.xmlに記載されたパッケージのバージョン名を表示する
			mTextViewAppVersion.setText("バージョン" + pversion);
		} catch (PackageManager.NameNotFoundException e) {
			// On NameNotFoundException the stack trace is printed and the version view keeps its
			// layout's text.
			e.printStackTrace();
		}
	}
}

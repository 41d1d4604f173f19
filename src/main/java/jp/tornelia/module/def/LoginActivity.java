/*
 * Login screen built on LoginBaseActivity's views. It shows the register link and, when auto login
 * was saved, prefills email and password from the settings preferences. The login button passes
 * the typed values to the application's login helper. Only failure is handled here, with a toast,
 * since the success listener passed is null. The register link opens RegisterActivity, and other
 * clicks go to the base class.
 */
package jp.tornelia.module.def;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;

public class LoginActivity extends LoginBaseActivity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";


    @Override
    public Boolean isAdEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //登録リンクを表示する。
        mLayoutLinkRegisterContainer.setVisibility(View.VISIBLE);
        mButtonLogin.setText(R.string.fr_login_label_login_do);

        //ログイン情報を保存していた場合、取得し設定する
	SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        // Defaults to false, so nothing is prefilled if the key has never been written.
        Boolean saveAutoLoginFlg = sp.getBoolean("auto_login_flg", false);

        if (saveAutoLoginFlg) {
            // A missing key gives an empty string, leaving the field blank.
            mEditTextEmail.setText(sp.getString("email", ""));
            mEditTextPassword.setText(sp.getString("password", ""));
        }
    }


    @Override
    public void onClick(View v) {
	// The keyboard is hidden on every click, before the id is examined.
	hideKeyBoard();
            
	switch (v.getId()) {
	case R.id.buttonLoginDo:
            // The values are sent as typed, with no trimming or empty check here.
            String email = mEditTextEmail.getText().toString();
            String password = mEditTextPassword.getText().toString();

            //ログインを実行する
            TorneliaApplication.getLoginHelper().doLoginByInputEmailAndPassword(email, password, this, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(LoginActivity.this, "ログインに失敗しました", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
	    break;
	case R.id.textViewLinkRegister:
	    Intent intent = new Intent();
	    intent.setClass(this, RegisterActivity.class);
	    myStartActivity(intent);
	    break;
	default:
            // Ids not handled here go to LoginBaseActivity's own click handling.
            super.onClick(v);
	    break;
	}
    }

    /**
     * オプションメニューの作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// The title is set when the options menu is created; returning true lets the menu be shown.
	displayTitle("ログイン");
	return true;
    }

    @Override
    public boolean isTopMenuActivity() {
	return true;
    }
}

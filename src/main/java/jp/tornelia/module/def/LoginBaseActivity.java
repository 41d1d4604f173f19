package jp.tornelia.module.def;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;

/**
 * ログイン・会員登録画面の基底
 * 共通レイアウトのViewを取得し、ボタンとリンクのクリックを onClick に集める。
 * 任意表示のViewは非表示で始まり、サブクラスが表示する。
 */
public abstract class LoginBaseActivity extends BaseActivity implements View.OnClickListener {

	protected EditText mEditTextEmail;
	protected EditText mEditTextPassword;
	protected Button mButtonLogin;
	protected View mLayoutLinkRegisterContainer;
	protected View mTextViewRecommendation;
	protected View mLayoutDescriptionPolicyContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.activity_login);

		mEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
		mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
		mButtonLogin = (Button) findViewById(R.id.buttonLoginDo);
		mLayoutLinkRegisterContainer = findViewById(R.id.layoutLinkRegisterContainer);
		mTextViewRecommendation = findViewById(R.id.textViewRecommendation);
		mLayoutDescriptionPolicyContainer = findViewById(R.id.layoutDescriptionPolicyContainer);

		mLayoutLinkRegisterContainer.setVisibility(View.GONE);
		mTextViewRecommendation.setVisibility(View.GONE);
		mLayoutDescriptionPolicyContainer.setVisibility(View.GONE);

		mButtonLogin.setOnClickListener(this);
		findViewById(R.id.textViewLinkRegister).setOnClickListener(this);
		findViewById(R.id.textViewLinkTerms).setOnClickListener(this);
		findViewById(R.id.textViewLinkPrivacyPolicy).setOnClickListener(this);
		findViewById(R.id.buttonTwitterLogin).setOnClickListener(this);
	}

	/**
	 * サブクラスが扱わないid用。規約・プライバシーのリンクは表示するRegisterActivityが扱う。
	 * Twitterでのログイン・登録はサイトのページで行い、その結果のURLはWebViewActivityが受け取る。
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonTwitterLogin) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", this instanceof RegisterActivity ? ApiDataStructure.URL_SIGNUP : ApiDataStructure.URL_LOGIN);
			myStartActivity(intent);
		}
	}

	/**
	 * ログインできたらこの画面を閉じ、前の画面に戻る（前の画面はonResumeで再読込される）
	 */
	@Override
	public void onAfterLogin() {
		finish();
	}
}

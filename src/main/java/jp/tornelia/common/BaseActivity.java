/*
 * Gives every screen a shared shell: it picks an ad or no-ad layout, sets up the action bar, and
 * adds a drawer toggle on top-menu screens. Navigation goes through myStartActivity, which tags
 * each intent with an "animationType" extra. finish and onBackPressed read that extra back to play
 * the matching return transition. The login state seen at creation survives recreation through the
 * saved instance state, and doOnResume compares it with the current state; a change triggers
 * refresh, which relaunches the same screen with CLEAR_TOP. The hooks isAdEnabled and
 * isTopMenuActivity are read inside onCreate, and setBaseView needs onCreate to have run first.
 */
package jp.tornelia.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crittercism.app.Crittercism;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.module.def.LoginActivity;
import jp.tornelia.module.novel.FragmentDialogHelp;

/**
 * すべてのActivityの基底
 * 
 * 
 * 
 */
public class BaseActivity extends ActionBarActivity {
	
	private static final String TAG = "BaseActivity";
	
	/** ログインステータス */
	protected Boolean mLoginStatusWhenCreated;
	/**
	 * Read once in onCreate to choose between common_layout and common_layout_no_ad; a subclass
	 * returning false gets the no-ad layout.
	 */
	public Boolean isAdEnabled() {
		return true;
	}
	/**
	 * When true, onCreate builds mDrawerToggle, and the home button opens the drawer instead of
	 * finishing the screen.
	 */
	public boolean isTopMenuActivity() {
		return false;
	}
	public Intent getCurrentStatusAsIntent() {
		
		// The returned intent is this activity's own launch intent, changed in place rather than
		// copied, so any extras put on it later also appear on getIntent().
		Intent ret = getIntent();
		// Targets the runtime subclass, so a relaunch reopens the concrete screen and not
		// BaseActivity.
		ret.setClass(this, this.getClass());
		
		return ret;
	}
	
	public void refresh() {
		Intent intent = getCurrentStatusAsIntent();
		// The relaunched screen gets flg_from_gcm_notification set to false, whatever the original
		// launch carried.
		intent.putExtra("flg_from_gcm_notification", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// ANIMATION_TYPE_REFRESH makes putAnimationType keep the screen's existing animationType,
		// and myOverridePendingTransition plays nothing for it.
		myStartActivity(intent, Constants.ANIMATION_TYPE_REFRESH);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the creation-time login state, so a recreated activity still compares against it
		// instead of against a fresh value.
		outState.putBoolean("login_status_when_created", mLoginStatusWhenCreated);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so it replaces the value onCreate just read from
		// TorneliaApplication.isLogin().
		mLoginStatusWhenCreated = savedInstanceState.getBoolean("login_status_when_created");		
	}
	/**
	 * 拡張Activityを追加
	 * @param layoutid
	 */
	protected void setBaseView(int layoutid) {
		LayoutInflater inflater = this.getLayoutInflater();
		// With a null root, the layout_ attributes on the inflated root element are not applied
		// when it is added to mainContainer.
		View v = inflater.inflate(layoutid, null);
		ViewGroup vg = (ViewGroup)findViewById(R.id.mainContainer);
		vg.addView(v);
		// Keeps the progress overlay drawn above the newly added content; mProgressBarContainer
		// must already be set by onCreate.
		mProgressBarContainer.bringToFront();
	}
	/** プログレスダイアログ */
	protected ProgressDialog mProgressDialog;
	/** プログレスバーのコンテナ */
	protected View mProgressBarContainer;
	/** ドロアーレイアウト */
	protected DrawerLayout mDrawerLayout;
	/** ドロアーメニューのフラグメント */
	protected View mFragmentDrawerMenu;
	/** ドロアートグル */
	protected ActionBarDrawerToggle mDrawerToggle;
	/** ドロアーメニューのフラグメントのタグ */
	private static final String TAG_FRAGMENT_SLIDE_OUT_MENU = "fragment_slide_out_menu";
	/** Play ServicesのActivity ID */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * onCreate時の処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isAdEnabled()) {
			this.setContentView(R.layout.common_layout);		
		} else {
			this.setContentView(R.layout.common_layout_no_ad);
		}
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		/** プログレスバーのview */
		mProgressBarContainer = findViewById(R.id.progressBarContainer);
		// Snapshot compared in doOnResume to detect a login or logout made while this screen was
		// in the background.
		mLoginStatusWhenCreated = TorneliaApplication.isLogin();
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID"); 
		//アクションバーの設定
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// set background
        Resources res = getResources();
		actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.bar));
		
		// バックアイコンに色を付けてセット
		Drawable drawable = res.getDrawable(R.drawable.abc_ic_ab_back_material);
		// SRC_ATOP tints the back arrow's opaque pixels with back_arrow while keeping its shape.
		drawable.setColorFilter(getResources().getColor(R.color.back_arrow), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(drawable);
		
		// ドロアーメニューの設定
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mFragmentDrawerMenu = findViewById(R.id.fragmentDrawerMenu);
		// Other screens leave mDrawerToggle null, which is why onOptionsItemSelected, onPostCreate
		// and onConfigurationChanged check it first.
		if (isTopMenuActivity()) {
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            	@Override
            	public void onDrawerClosed(View view) {
            		super.onDrawerClosed(view);
            		// Drawerが閉じられた時の処理
            	}

            	@Override
            	public void onDrawerOpened(View drawerView) {
            		super.onDrawerOpened(drawerView);
            		// Drawerが開かれた時の処理
            	}
            };
            mDrawerLayout.addDrawerListener(mDrawerToggle);
		}
	}
	public void hideKeyBoard() {
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	/**
	 * タイトル消去
	 */
	public void hideTitle() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayShowTitleEnabled(false);
	}
	/**
	 * タイトル表示
	 * @param strTitle
	 */
	public void displayTitle(String strTitle) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(strTitle);
	}
	
	/**
	 * 各Activityでonresumeの時にOverrideされる処理
	 */
	protected void doOnResume() {
		// For example, created logged out and resumed after logging in elsewhere: the values
		// differ, so the screen relaunches to show logged-in content.
		if (mLoginStatusWhenCreated != TorneliaApplication.isLogin()) {
			refresh();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.getCurrentStatusAsIntent();
		switch(getIntent().getIntExtra("animationType", 100)) {
		default:
			break;
		}
		// Runs after super.onResume, so subclass overrides see a fully resumed activity.
		this.doOnResume();
	}
	
	/**
	 * OnStart時の処理
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Tries an automatic login on each start while logged out; the error listener is empty, so
		// a failed attempt leaves the state unchanged.
		if (!TorneliaApplication.isLogin()) {
			TorneliaApplication.getLoginHelper().checkAndDoAutoLogin(this, null, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}
	/**
	 * アクションバーメニューの選択
	 * (アクションステージを含む)
	 * @param item 選択されたメニュー項目
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home tap first on top-menu screens; if it consumes it,
		// nothing below runs.
		if (isTopMenuActivity()) {
			// Activate the navigation drawer toggle
	        if (mDrawerToggle.onOptionsItemSelected(item)) {
	            return true;
	        }
		}
		
		switch(item.getItemId()) {
		
		case android.R.id.home:
			//キーボードを隠す
			hideKeyBoard();
			if (isTopMenuActivity()) {
				//トップページ上にいるので、ナビゲーションドロアーを出す
				openLeftSideDrawer();
			} else {
				// Goes through the overridden finish, so the return animation matching this
				// screen's animationType plays.
				finish();
			}
			return true;
		default:
	        // Returning false lets other menu handlers, such as fragments, process the item.
	        return false;
		}
    }
	/**
	 * Logout
	 */
	public void doLogout() {
		TorneliaApplication.getLoginHelper().doLogout(this);
	}
	
	public void openLeftSideDrawer() {
		// Non-top screens may also have a drawer_layout; the null check only guards layouts that
		// lack one.
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mFragmentDrawerMenu);
		}
	}
	
	public void closeLeftSideDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentDrawerMenu);
		}
	}
	
	/**
	 * 
	 * @param animationType
	 */
	public void myOverridePendingTransition(int animationType) {
		// NORMAL and UPDOWN share one enter animation; every other type, including REFRESH, keeps
		// the system default transition.
		switch (animationType) {
		case Constants.ANIMATION_TYPE_NORMAL:
		case Constants.ANIMATION_TYPE_UPDOWN:
			//標準アニメーション
			overridePendingTransition(R.anim.activity_open_enter_anim, R.anim.activity_none_anime);
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @param animationType
	 */
	public void myOverridePendingReturnTransition(int animationType) {
		switch (animationType) {
		case Constants.ANIMATION_TYPE_NORMAL:
		case Constants.ANIMATION_TYPE_UPDOWN:
			overridePendingTransition(R.anim.activity_none_anime, R.anim.activity_close_exit_anim);
			break;
		default:
			break;
		}
	}
	
	/** 
	 * アニメーションタイプを設定
	 */
	public void putAnimationType(Intent intent, int animationType) {
		// REFRESH copies the current screen's type, defaulting to REFRESH. For example, a screen
		// opened with UPDOWN and refreshed stays UPDOWN, so its later finish still plays the close
		// animation.
		if (animationType == Constants.ANIMATION_TYPE_REFRESH) {
			intent.putExtra("animationType",
					getIntent().getIntExtra("animationType", Constants.ANIMATION_TYPE_REFRESH));
		} else {
			intent.putExtra("animationType", animationType);	
		}
	}
	
	public void myStartActivity(Intent intent) {
		myStartActivity(intent, Constants.ANIMATION_TYPE_NORMAL);
	}
	/**
	 * @param intent
	 * @param animationType
	 */
	public void myStartActivity(Intent intent, int animationType) {
		//TorneliaActivity同士のIntentであることの印を付ける
		intent.putExtra("tornelia_intent", true);
		intent.putExtra("tornelia_intent", true);
		// The extras must be set before the launch, and overridePendingTransition takes effect
		// only when called right after startActivity or finish.
		putAnimationType(intent, animationType);	
		super.startActivity(intent);
		myOverridePendingTransition(animationType);
	}
	
	public void myStartActivityForResult(Intent intent, int requestCode) {
		myStartActivityForResult(intent, requestCode, Constants.ANIMATION_TYPE_NORMAL);
	}
	
	public void myStartActivityForResult(Intent intent, int requestCode, int animationType) {
		intent.putExtra("tornelia_intent", true);
		intent.putExtra("tornelia_intent", true);
		putAnimationType(intent, animationType);
		super.startActivityForResult(intent, requestCode);
		myOverridePendingTransition(animationType);
	}

	/**
	 * 終了時アニメ
	 */
	@Override
	public void finish() {
		// Read before super.finish so the type that opened this screen picks the reverse
		// transition.
		int animationType = getIntent().getIntExtra("animationType", Constants.ANIMATION_TYPE_NORMAL);
		
		super.finish();
	
		myOverridePendingReturnTransition(animationType);
	}
	/**
	 * Back
	 */
	@Override
	public void onBackPressed() {
		// Same pairing as finish: the animation type from the launch intent picks the return
		// transition after the back press.
		int animationType = getIntent().getIntExtra("animationType", Constants.ANIMATION_TYPE_NORMAL);
		
		super.onBackPressed();
	
		myOverridePendingReturnTransition(animationType);
	}
	/**
	 * ログイン直後の処理
	 */
	public void onAfterLogin() {
		refresh();
	}
	public void promptLoginIfNologin() {
		if (!TorneliaApplication.isLogin()) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LoginActivity.class);
			// Uses plain startActivity, so the login intent carries no tornelia_intent or
			// animationType extras.
			startActivity(intent);
		}
	}
	public void showProgressBar() {
		if (mProgressBarContainer != null) {
			mProgressBarContainer.setVisibility(View.VISIBLE);
		}
	}
	public void showProgressDialog(String msg) {
		// Null or empty messages show no dialog and leave mProgressDialog as it was.
		if (msg  == null || msg.length() == 0) {
			return;
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(msg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}
	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared so a second hideProgressDialog call does nothing.
			mProgressDialog = null;
		}
	}
	public void hideProgressBar() {
		if (mProgressBarContainer != null) {
			mProgressBarContainer.setVisibility(View.GONE);
		}
	}
	public void displayHelpDialog(String title, int contentHtmlId, String okButtonLabel) {
		FragmentDialogHelp fr = FragmentDialogHelp.newInstance(title, contentHtmlId, okButtonLabel);
		fr.show(getSupportFragmentManager(), "helpDialog");
	}

	/**
	 * 
	 * Google Play Servicesが稼働しているかどうかをチェック
	 * 未インストール、もしくは更新が必要な場合は、更新ダイアログを表示。回復不能なら、Finish.
	 * @return
	 */
	protected boolean checkPlayServices() {
		// Returns true only on SUCCESS. A user-recoverable error shows the update dialog with
		// request code 9000 and returns false; any other error also finishes the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	/**
	 * Called when activity start-up is complete.
	 */
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
        	mDrawerToggle.syncState();
        }
    }
    
	/**
	 * 
	 * Passes the new configuration to the navigation drawer toggle
	 * to keep its state in sync.
	 *
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      // Only top-menu screens have a toggle to update.
	      if (mDrawerToggle != null) {
	    	  mDrawerToggle.onConfigurationChanged(newConfig);
	      }
	}
}

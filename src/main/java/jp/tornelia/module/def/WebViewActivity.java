/*
 * Hosts a WebView, built by WebViewManager, that loads the page named by the "url" intent extra,
 * with an optional "title" extra shown as the screen title. Navigation passes through
 * LoginWebViewClient, which runs myShouldOverrideUrlLoading both when a link is followed and when
 * a page starts loading. URLs that WebViewManager rejects open in an outside viewer, and known
 * account-flow markers lead to a cookie login, a toast, finish() or a jump to the rank tab of
 * NovelDiscoveryActivity. Ads are turned off for the profile, email and password management pages.
 */
package jp.tornelia.module.def;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaWebViewClient;
import jp.tornelia.R;
import jp.tornelia.WebViewManager;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.module.novel.NovelDiscoveryActivity;

public class WebViewActivity extends BaseActivity implements TorneliaWebViewClient.TorneliaWebviewListener{

    private static final String TAG = "WebViewActivity";

    private WebView mWebView;

    public WebView getWebView(){
        return mWebView;
    }

    private String mWebUrl;

    public String getUrl(){
        return mWebUrl;
    }

    @Override
    public Boolean isAdEnabled(){

        // A missing url extra keeps ads on. The checks are substring matches, so any URL
        // containing one of the paths, such as ".../manage/profile?x=1", turns ads off.
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        if(url == null){
            return true;
        }

        if( (url.indexOf("manage/profile") != -1) ||

                (url.indexOf("manage/account/email") != -1) || (url.indexOf("manage/account/password") != -1) ){
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.fragment_webview);

        Intent intent = getIntent();
        mWebUrl = intent.getStringExtra("url");

        String pageTitle = intent.getStringExtra("title");
        if(pageTitle != null && !pageTitle.equals("")){
            displayTitle(pageTitle);
        }

        FrameLayout webViewContainer = (FrameLayout)findViewById(R.id.webViewContainer);
        final TorneliaWebViewClient torneliaWebViewClient;
        // This activity is set as the client's listener, so onAfterLogin and the load callbacks
        // below are the ones it calls.
        torneliaWebViewClient = new LoginWebViewClient(this);

        torneliaWebViewClient.setWebviewListener(this);
        WebViewManager torneliaWebView = new WebViewManager(this, torneliaWebViewClient);
        View webView = torneliaWebView.getView(mWebUrl);
        // The WebView is looked up inside the manager's view by resource id, so getWebView returns
        // the view that actually shows the page.
        mWebView = (WebView)webView.findViewById(WebViewManager.getWebViewResId());
        webViewContainer.addView(webView);

    }

    public boolean isTopMenuActivity(){
        return true;
    }

    public class LoginWebViewClient extends TorneliaWebViewClient {
        public LoginWebViewClient(Context context){
            super(context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Running the same checks here as in shouldOverrideUrlLoading means a URL that one of
            // them handles skips the base class's page-start handling.
            if(myShouldOverrideUrlLoading(view, url)){
                return;
            }

            super.onPageStarted(view, url, favicon);
        }

        /**
         * The checks run in order and the first match wins; for example
         * "/manage/dashboard?frm=already_login_x" takes the cookie-login branch and never reaches
         * the plain dashboard branch below. Returns true when the URL was handled here.
         */
        private boolean myShouldOverrideUrlLoading(WebView view, String url){

            if(!WebViewManager.isAllowedUrl(url)){
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            if(url.indexOf("/manage/dashboard?frm=already_login_") != -1){
                // Whether the cookie login succeeds or fails, the user ends up on the default
                // screen; on failure the web cookies are cleared first.
                TorneliaApplication.getLoginHelper().doCookieLogin(WebViewActivity.this,new Response.Listener<ApiResult>() {
                            @Override
                            public void onResponse(ApiResult response) {
                                goToDefaultActivity();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                TorneliaWebViewClient.deleteAllWebCookie();

                                goToDefaultActivity();
                            }
                        }, false);
                return true;
            }

            if(url.indexOf("appTwtrLoginSuccess") != -1 || url.indexOf("appTwtrSignupSuccess") != -1){

                // Runs before doCookieLogin; only a failure has a listener here, and it shows a
                // toast and leaves for the default screen.
                syncCookieToApp(view, url);

                TorneliaApplication.getLoginHelper().doCookieLogin(WebViewActivity.this,null,new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String toastMessage = "ログインに失敗しました。時間を置いて再度お試しください";
                                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                                goToDefaultActivity();
                            }
                        }, false);
                return true;
            }

            if(url.indexOf("/account/twitter-auth?denied=") != -1 //Webviewでのエラー処理
                    || url.indexOf("manage/dashboard") != -1){
                // For the password-change marker, finish() runs and goToDefaultActivity still
                // follows it.
                if(url.indexOf("frm=edit-password") != -1){
                    Toast.makeText(getApplicationContext(), "パスワードを変更しました", Toast.LENGTH_SHORT).show();
                    finish();
                }
                goToDefaultActivity();
                return true;
            }

            if(url.indexOf("/manage/account/auth-twitter?frm=invalid-add-twitter") != -1){
                Toast.makeText(getApplicationContext(), "このTwitterアカウントはすでにNovelPortalで利用されています", Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }

            if(url.indexOf("frm=edit_profile") != -1){
                Toast.makeText(getApplicationContext(), "プロフを更新しました", Toast.LENGTH_SHORT).show();
                finish();
                return true;
            }

            // These are exact matches, so the base URL with any other query string does not take
            // this branch.
            if(url.equals(Constants.URL_BASE) || url.equals(Constants.URL_BASE + "?logout=5")){
                Toast.makeText(getApplicationContext(), "エラーが発生しました。時間をおいてお試し下さい", Toast.LENGTH_SHORT).show();
                goToDefaultActivity();
                return true;
            }
            // False lets the caller go on with normal loading.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(myShouldOverrideUrlLoading(view, url)){
                return true;
            }

            // Unmatched URLs are loaded again with the extra headers, and true is returned in
            // every case, so the WebView never loads a link by itself.
            view.loadUrl(url, WebViewManager.getExtraHeaders());
            return true;
        }
    }

    /**
     * Opens the rank tab of NovelDiscoveryActivity through myStartActivity, the same destination
     * used after login, errors and logout markers.
     */
    private void goToDefaultActivity(){
        Intent intent;
        intent = new Intent();
        intent.putExtra("tab", "rank");
        intent.setClass(getApplicationContext(), NovelDiscoveryActivity.class);
        myStartActivity(intent);

    }

    /**
     * Load completion and load errors are ignored in this activity.
     */
    @Override
    public void onWebviewLoadComplete(){}
    @Override
    public void onWebviewLoadError(int resultCode){}
    @Override
    public void onAfterLogin(){
        goToDefaultActivity();
    };

    /**
     * This listener method always returns false; the URL decisions here are made by
     * LoginWebViewClient instead.
     */
    @Override
    public Boolean shouldOverrideUrlLoading(String url){
        return false;
    };
}

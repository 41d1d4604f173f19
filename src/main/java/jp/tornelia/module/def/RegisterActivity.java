/*
 * Reuses the email and password form from LoginBaseActivity as a sign-up screen, showing the
 * recommendation text and the policy block and relabelling the submit button. Submitting posts the
 * credentials, with agreement set to "1", to the tmpregister API through the application's Volley
 * queue. On success the user is told to follow the emailed instructions and is sent to the rank
 * tab of NovelDiscoveryActivity; on failure a toast asks them to try again later. The terms and
 * privacy links open in TopWebViewActivity, and any other click goes to the base class.
 */
package jp.tornelia.module.def;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.module.novel.NovelDiscoveryActivity;

public class RegisterActivity extends LoginBaseActivity implements android.view.View.OnClickListener{

    private static final String TAG = "RegisterActivity";

    /**
     * Ads are turned off on the sign-up screen.
     */
    @Override
    public Boolean isAdEnabled(){
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextViewRecommendation.setVisibility(View.VISIBLE);
        mLayoutDescriptionPolicyContainer.setVisibility(View.VISIBLE);
        mButtonLogin.setText(R.string.fr_login_label_signup_do);
    }

    @Override
    public boolean isTopMenuActivity(){
        return true;
    }

    @Override
    public void onClick(View w) {
        // The keyboard is hidden before the switch, so this also happens for clicks handed on to
        // the base class.
        hideKeyBoard();
        Intent intent;
        switch (w.getId()){
            case R.id.buttonLoginDo:
                RequestQueue requestQueue = TorneliaApplication.getRequestQueue();
                String email = mEditTextEmail.getText().toString();
                String password = mEditTextPassword.getText().toString();
                Map<String, String> params = new HashMap<>();
                // agreement is sent as "1" on every submit, and the email and password go out as
                // typed, empty strings included.
                params.put("agreement", "1");
                params.put("email", email);
                params.put("password", password);
                requestQueue.add(new ApiRequest(Request.Method.POST, Constants.URL_BASE + "api/account/@me/tmpregister", params, new HttpResponseListener(), new HttpErrorListener(), null, this));
                break;
            case R.id.textViewLinkTerms:
                intent = new Intent();
                // Both policy links pass their page through the "url" extra, which WebViewActivity
                // reads in onCreate.
                intent.putExtra("url", Constants.URL_BASE + "info/terms?act=nopush");
                intent.setClass(this, TopWebViewActivity.class);
                myStartActivity(intent);
                break;

            case R.id.textViewLinkPrivacyPolicy:
                intent = new Intent();
                intent.putExtra("url", Constants.URL_BASE + "info/privacy?act=nopush");
                intent.setClass(this, TopWebViewActivity.class);
                myStartActivity(intent);
                break;
            default:
                // Clicks on views not handled here fall through to LoginBaseActivity's own
                // handler.
                super.onClick(w);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        displayTitle("会員登録");
        return true;
    }

    /**
     * Handles a successful tmpregister request; the response body is not read, only a message is
     * shown and the user is moved to the rank tab.
     */
    public class HttpResponseListener implements Response.Listener<ApiResult> {

        @Override
        public void onResponse(ApiResult response) {
            Toast.makeText(getApplicationContext(), "メールが配信されるので内容に従って登録処理を進めてください", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.putExtra("tab", "rank");
            intent.setClass(getApplicationContext(), NovelDiscoveryActivity.class);
            myStartActivity(intent);
        }
    }

    /**
     * Every Volley error gets the same retry message; the error itself is not inspected.
     */
    public class HttpErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            String toastMessage = "送信に失敗しました\n時間を置いて再度お試しください";
            Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        }
    }
}

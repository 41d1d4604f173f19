/*
 * An activity form that creates or edits an item's title and summary, plus an opt-in tweet flag,
 * then sends them to the server. onCreate fills the fields from an optional "PublicNovel"
 * parcelable in the intent. Whether that parcelable is present decides whether saving sends a PUT
 * to the item's URL or a POST to the collection URL. Each onResume fetches the current account's
 * Twitter info, and toggleTwitter flips the tweet flag only after that info has arrived with a
 * non-empty twitter_id. Saving waits behind a confirmation dialog, and HttpPostResponseListener
 * handles both outcomes, finishing with a refresh result code on success.
 */
package jp.tornelia.module.illust.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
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
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;

public class ManageIllustEditActivity extends BaseActivity {

    /**
     * Item passed in by the caller; null when the form is opened to create a new one.
     */
    ApiDataStructure.PublicNovel mNovel;
    private EditText mEditTextTitle;
    private EditText mEditTextSummary;
    /**
     * Set in both onCreate branches: true exactly when mNovel is non-null, which lets the save
     * step read mNovel.id without another null check.
     */
    private Boolean mIsEdit;

    private ImageButton mButtonTwitter;
    /**
     * Decides whether the save sends enable_tweet as "1" or "0"; after onCreate only toggleTwitter
     * changes it.
     */
    private Boolean mTwitterEnable = false;
    /**
     * Last fetched Twitter info; null until a response arrives, after an error, and right after
     * each resume.
     */
    private ApiDataStructure.TwitterInfo mTwitterInfo;

    /**
     * Background alpha levels for the Twitter button on Drawable's 0 to 255 scale.
     */
    private final int ALPHA_TWITTER_NONE = 0;
    private final int ALPHA_TWITTER_DISABLED = 50;
    private final int ALPHA_TWITTER_ENABLED = 250;

    @Override
    public Boolean isAdEnabled(){
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu){
        getMenuInflater().inflate(jp.tornelia.R.menu.form_common, menu);
        return true;
    }

    @Override
    protected void doOnResume(){
        promptLoginIfNologin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setBaseView(jp.tornelia.R.layout.activity_manage_novel_edit);

        // Null when no parcelable was put under "PublicNovel"; later code only reads its fields
        // behind a null check or mIsEdit.
        mNovel = getIntent().getParcelableExtra("PublicNovel");
        mEditTextTitle = (EditText)findViewById(jp.tornelia.R.id.editTextTitle);
        mEditTextSummary = (EditText)findViewById(jp.tornelia.R.id.editTextSummary);

        mButtonTwitter = (ImageButton)findViewById(R.id.buttonTwitter);
        mTwitterEnable = false;
        // Starts fully transparent; the stored setting below then switches it to the enabled or
        // disabled level.
        mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_NONE);
        mButtonTwitter.invalidate();
        mButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTwitter();
            }
        });

        if(mNovel != null){
            mIsEdit = true;
            mEditTextTitle.setText(mNovel.title);
            mEditTextSummary.setText(mNovel.summary);
        }
        else{
            mIsEdit = false;
        }

        // The button's look and mTwitterEnable, which decides what is saved, start from the stored
        // setting here; toggleTwitter changes them afterwards.
        if(mNovel != null && mNovel.enable_tweet==1){
            mTwitterEnable = true;
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED);
        }
        else{
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Cleared before the new request, so a tap on the Twitter button while the request is in
        // flight is refused instead of using info from an earlier resume.
        mTwitterInfo = null;
        getTwitterInfo();
    }

    public void getTwitterInfo(){
        RequestQueue rq = TorneliaApplication.getRequestQueue();
        // GET for the signed-in account's Twitter link; the response is parsed as TwitterInfo and
        // only stored, with no change to the UI.
        ApiRequest request = new ApiRequest(Request.Method.GET, Constants.URL_BASE + "api/account/@me/twitter", null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(ApiResult result) {
                        mTwitterInfo = (ApiDataStructure.TwitterInfo)result.getApiData();
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        mTwitterInfo = null;
                    }
                }, ApiDataStructure.TwitterInfo.class, this);
        // Lets this request go ahead of normal-priority ones in the shared Volley queue.
        request.setPriority(Request.Priority.HIGH);
        rq.add(request);
    }

    /**
     * Example: with info loaded and the flag false, a tap sets it true, draws the background at
     * 255 and shows a notice; a second tap returns to the disabled alpha with no toast.
     */
    public void toggleTwitter(){

        if(mButtonTwitter == null){
            return;
        }

        // The null check runs first, so twitter_id is read only when info exists; an empty id
        // counts the same as no link.
        if(mTwitterInfo == null || mTwitterInfo.twitter_id.length() < 1){
            Toast.makeText(getApplicationContext(), "Twitter連携者のみ利用可能です", Toast.LENGTH_SHORT).show();
            return;
        }

        mTwitterEnable = !mTwitterEnable;

        if(mTwitterEnable){
            mButtonTwitter.getBackground().setAlpha(255);
            mButtonTwitter.invalidate();
            Toast.makeText(getApplicationContext(), "この小説の公開・ページ追加をツイートでお知らせしま" +
                    "す", Toast.LENGTH_SHORT).show();
        }
        else{
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
            mButtonTwitter.invalidate();
        }

    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Both branches show a confirmation dialog, and the method returns true for every item,
        // including ones not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                AlertDialog.Builder builder = new AlertDialog.Builder(ManageIllustEditActivity.this);
                builder.setMessage("編集内容は保存されません。終了してもよろしいですか？");
                builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create();
                builder.show();
                break;
            case R.id.action_menu_save:
                // Hides the keyboard before the dialog appears over the form.
                hideKeyBoard();
                builder = new AlertDialog.Builder(ManageIllustEditActivity.this);
                builder.setMessage("この内容で保存しますか？");
                builder.setPositiveButton("保存する", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        showProgressBar();
                        RequestQueue rq = TorneliaApplication.getRequestQueue();
                        // The text is read when the user confirms, not when the save item was
                        // tapped.
                        String title = mEditTextTitle.getText().toString();
                        String summary = mEditTextSummary.getText().toString();

                        int method;
                        String url;

                        // Sent as request parameters, with the tweet flag encoded as the string
                        // "1" or "0".
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("title", title);
                        params.put("summary", summary);
                        if(mTwitterEnable){
                            params.put("enable_tweet", "1");
                        }
                        else{
                            params.put("enable_tweet", "0");
                        }
                        // Example: editing an item with id 42 sends PUT to URL_BASE +
                        // "api/novel/42", and a new item sends POST to URL_BASE + "api/novel/".
                        if(mIsEdit){
                            method = Request.Method.PUT;
                            url = Constants.URL_BASE + "api/novel/" + mNovel.id;
                        }
                        else{
                            method = Request.Method.POST;
                            url = Constants.URL_BASE + "api/novel/";
                        }
                        // Separate listener instances handle success and error; no response class
                        // is given because the reply content is never read.
                        ApiRequest request = new ApiRequest(method, url, params,
                                new HttpPostResponseListener(), new HttpPostResponseListener(),
                                null, ManageIllustEditActivity.this);
                        rq.add(request);
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                builder.create();
                builder.show();
                break;
        }
        return true;
    }

    /**
     * An inner class, so it can reach the activity's progress bar, setResult and finish.
     */
    public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener{

        public void onResponse(ApiResult response){
            Toast.makeText(getApplicationContext(),"保存しました", Toast.LENGTH_SHORT).show();
            hideProgressBar();
            // setResult runs before finish so the launching activity receives this code.
            ManageIllustEditActivity.this.setResult(Constants.TORNELIA_RESULT_REFRESH);
            finish();
        }

        public void onErrorResponse(VolleyError error){
            hideProgressBar();
            // On failure the form stays open with the user's input, so saving can be tried again.
            Toast.makeText(getApplicationContext(), "送信に失敗しました\n時間を置いて再度お試しください", Toast.LENGTH_LONG).show();
        }

    }

}

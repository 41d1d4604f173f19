/*
 * Lets the user create a novel, or edit an existing novel's title, summary and tweet flag, and
 * then saves it to the server. Edit mode is fixed in onCreate by whether a PublicNovel extra is
 * present; that extra also fills the fields and sets the starting tweet flag. Each onResume clears
 * the cached Twitter account info and fetches it again. toggleTwitter flips the flag only after
 * that fetch has returned an account with a non-empty twitter_id. Saving goes through a
 * confirmation dialog that sends PUT api/novel/{id} for an edit or POST api/novel/ for a new
 * novel; on success it sets the refresh result and closes the screen.
 */
package jp.tornelia.module.novel.manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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

public class ManageNovelEditActivity extends BaseActivity {

    /**
     * Null when the screen was opened without a PublicNovel extra, which means a new novel is
     * being created. onCreate reads it once, and the save step reads its id.
     */
    ApiDataStructure.PublicNovel mNovel;
    /**
     * True exactly when mNovel was non-null in onCreate, so the PUT branch in the save dialog can
     * read mNovel.id.
     */
    private Boolean mIsEdit;

    private EditText mEditTextTitle;
    private EditText mEditTextSummary;

    private ImageButton mButtonTwitter;
    /**
     * Null until the GET in getTwitterInfo succeeds, and reset to null on each resume and on a
     * failed fetch. While it is null, toggleTwitter refuses to change the flag.
     */
    private ApiDataStructure.TwitterInfo mTwitterInfo;
    /**
     * Sent as enable_tweet "1" or "0". It starts from the edited novel's stored flag (false for a
     * new one), and only toggleTwitter changes it afterwards.
     */
    private Boolean mTwitterEnable = false;

    /**
     * Drawable alpha values (range 0 to 255) for the Twitter button background: 0 hides it, 50
     * marks the flag off and 250 marks it on. toggleTwitter uses ENABLED+5, which is 255, full
     * opacity.
     */
    private final int ALPHA_TWITTER_NONE     = 0;
    private final int ALPHA_TWITTER_DISABLED = 50;
    private final int ALPHA_TWITTER_ENABLED  = 250;

    @Override
    public Boolean isAdEnabled() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.form_common, menu);
        return true;
    }
    @Override
    protected void doOnResume() {
        promptLoginIfNologin();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_manage_novel_edit);

        final Intent i = getIntent();
        mNovel = i.getParcelableExtra("PublicNovel");

        mEditTextTitle = (EditText) findViewById(R.id.editTextTitle);
        mEditTextSummary = (EditText) findViewById(R.id.editTextSummary);

        mButtonTwitter = (ImageButton) findViewById(R.id.buttonTwitter);
        // Reset before the novel check below sets the real starting state; the alpha 0 set next is
        // always replaced by 50 or 250 at the end of this method.
        mTwitterEnable = false;
        mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_NONE);
        mButtonTwitter.invalidate();
        mButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggleTwitter();
            }
        });

        // An incoming novel puts the screen into edit mode and prefills the title and summary;
        // without one, both fields stay empty for a new novel.
        if (mNovel != null) {
            mIsEdit = true;
            mEditTextTitle.setText(mNovel.title);
            mEditTextSummary.setText(mNovel.summary);
        } else {
            mIsEdit = false;
        }
        // A stored enable_tweet value of 1 starts the flag on; any other value, or a new novel,
        // starts it off.
        if(mNovel!= null && mNovel.enable_tweet == 1){
            mTwitterEnable = true;
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED);
        }else{
            mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so that taps made before the new response arrives are refused, rather than
        // acting on account info from an earlier visit.
        mTwitterInfo = null;
        getTwitterInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
    }

    /**
     * Queues a high-priority GET for the account's Twitter info. The reply is parsed as
     * TwitterInfo and only stored in mTwitterInfo, so nothing on screen changes until the user
     * taps the button.
     */
    public void getTwitterInfo() {
        final RequestQueue queue = TorneliaApplication.getRequestQueue();
        final String url = Constants.URL_BASE + "api/account/@me/twitter";
        final ApiRequest request = new ApiRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(final ApiResult response) {
                        mTwitterInfo = (ApiDataStructure.TwitterInfo) response.getApiData();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        mTwitterInfo = null;
                    }
                },
                ApiDataStructure.TwitterInfo.class, ManageNovelEditActivity.this
        );

        // 高い優先度
        request.setPriority(Request.Priority.HIGH);

        queue.add(request);
    }

    /**
     * Flips mTwitterEnable only when account info has arrived with a twitter_id of at least one
     * character. For example, an empty id or a fetch still pending leaves the flag unchanged and
     * shows the linked-accounts-only toast. Turning the flag on shows a toast saying that
     * publishing and page additions will be tweeted.
     */
    public void toggleTwitter() {
        if (mButtonTwitter == null) {
            return;
        }
        if (mTwitterInfo != null && mTwitterInfo.twitter_id.length() >= 1) {
            mTwitterEnable = !mTwitterEnable;
            if (mTwitterEnable) {
                mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_ENABLED+5);
                mButtonTwitter.invalidate();
                Toast.makeText(getApplicationContext(), "この小説の公開・ページ追加をツイートでお知らせします", Toast.LENGTH_SHORT).show();
            } else {
                mButtonTwitter.getBackground().setAlpha(ALPHA_TWITTER_DISABLED);
                mButtonTwitter.invalidate();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Twitter連携者のみ利用可能です", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Both branches return true, so the menu event is consumed here and never reaches the
        // superclass.
        switch (item.getItemId()) {
            // The up button asks for confirmation because leaving discards unsaved edits. Only the
            // positive choice finishes; cancel does nothing.
            case android.R.id.home: {
                final AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage("編集内容は保存されません。終了してもよろしいですか？");
                builder.setPositiveButton("保存せず終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                builder.create();
                builder.show();
                break;
            }
            // Saving is confirmed first. The request is built inside the positive-button handler,
            // so the field values and tweet flag are read when the user confirms, not when the
            // menu item is tapped.
            case R.id.action_menu_save:
                hideKeyBoard();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("この内容で保存しますか？");
                builder.setPositiveButton("保存する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showProgressBar();
                        final RequestQueue queue = TorneliaApplication.getRequestQueue();

                        String url = Constants.URL_BASE + "api/novel/";

                        final String title   = mEditTextTitle.getText().toString();
                        final String summary = mEditTextSummary.getText().toString();

                        final Map<String, String> param = new HashMap<String, String>();
                        param.put("title",   title);
                        param.put("summary", summary);
                        // Sent as the string "1" or "0", matching the enable_tweet value of 1 that
                        // onCreate reads back from a stored novel.
                        if (mTwitterEnable) {
                            param.put("enable_tweet", "1");
                        } else {
                            param.put("enable_tweet", "0");
                        }
                        int method;
                        // Edit mode appends the novel id, e.g. id 12 gives api/novel/12 sent as
                        // PUT; a new novel is POSTed to api/novel/ itself.
                        if (mIsEdit) {
                            url += mNovel.id;
                            method = Request.Method.PUT;
                        } else {
                            method = Request.Method.POST;
                        }

                        // Two separate listener instances, one per role; the class has no fields,
                        // so either one could serve both roles.
                        final Response.Listener<ApiResult> onHttpPostResponse = new HttpPostResponseListener();
                        final Response.ErrorListener       onHttpPostError    = new HttpPostResponseListener();

                        // 書き込み実行
                        queue.add(new ApiRequest(method,
                                url,
                                param,
                                onHttpPostResponse,
                                onHttpPostError,
                                null, ManageNovelEditActivity.this));
                    }
                });
                builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                builder.create();
                builder.show();
                break;
        }
        return true;
    }

    /**
     * Ends a save. Success shows a saved toast, hides the progress bar, returns
     * TORNELIA_RESULT_REFRESH (which ManageNovelListActivity answers by reloading its list) and
     * finishes. Failure hides the progress bar and keeps the screen and form open so the user can
     * send again.
     */
    public class HttpPostResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener {
        @Override
        public void onResponse(final ApiResult response) {
            Toast.makeText(getApplicationContext(), "保存しました",
                    Toast.LENGTH_SHORT).show();
            hideProgressBar();
            setResult(Constants.TORNELIA_RESULT_REFRESH);
            finish();
        }
        @Override
        public void onErrorResponse(final VolleyError error) {
            hideProgressBar();
            Toast.makeText(getApplicationContext(),
                    "送信に失敗しました\n時間を置いて再度お試しください",
                    Toast.LENGTH_LONG).show();
        }
    }


}

/*
 * Shared base for screens that write a novel's drafts and sections. onCreate reads the novel and
 * an optional section from the intent and prefills the title and body fields; subclasses then call
 * one of the request helpers. Draft saves go through _postDraftDo, which POSTs a new draft or PUTs
 * an existing one. addToSectionDo and editDraftAndMoveToSection chain that save into
 * moveDraftToSectionDo, using the id the server returns. Every helper needs mNovel set, and each
 * success path hides the progress bar, returns TORNELIA_RESULT_REFRESH with a tab extra of draft
 * or index, and finishes.
 */
package jp.tornelia.module.novel.manage;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Button;
import android.widget.EditText;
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

public abstract class ManageNovelSectionEditBaseActivity extends BaseActivity {
    private static final String TAG = "ManageNovelSectionEditBaseActivity";

    protected Button mButtonSave;
    protected Button mButtonCancel;

    /**
     * Read from the PublicNovel extra. Its id is part of every request URL in this class, so all
     * the helpers require it.
     */
    protected ApiDataStructure.PublicNovel mNovel;
    /**
     * Null when there is no PublicNovelSection extra; the edit subclass reads its id when saving.
     */
    protected ApiDataStructure.NovelSection mNovelSection;
    protected EditText mEditTextTitle;
    protected EditText mEditTextBody;

    @Override
    public Boolean isAdEnabled() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBaseView(R.layout.activity_manage_novel_draft_edit);

        final Intent i = getIntent();
        i.getParcelableArrayListExtra("ListNovelSection");
        mNovel     = i.getParcelableExtra("PublicNovel");
        mNovelSection  = i.getParcelableExtra("PublicNovelSection");

        mEditTextTitle = (EditText) findViewById(R.id.editTextTitle);
        mEditTextBody = (EditText) findViewById(R.id.editTextBody);

        // Only an existing section prefills the form; otherwise the title and body start empty.
        if (mNovelSection != null) {
            mEditTextTitle.setText(mNovelSection.title);
            mEditTextBody.setText(mNovelSection.body);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.form_common, menu);
        return true;
    }

    /**
     * Creates a new draft (id -1 selects POST). Once the server returns it, the draft is turned
     * into a section using the returned id. A failure at the draft step ends the chain with the
     * failure toast.
     */
    public void addToSectionDo() {
        _postDraftDo(-1, new Response.Listener<ApiResult>() {
            @Override
            public void onResponse(final ApiResult response) {
                ApiDataStructure.NovelSection data = (ApiDataStructure.NovelSection) response.getApiData();
                moveDraftToSectionDo(data.id);

            }
        }, new defaultHttpListener());
    }
    /**
     * Same chain as addToSectionDo, but it first PUTs the edits into the existing draft draft_id.
     * The section move then uses the id from the response rather than the argument.
     */
    public void editDraftAndMoveToSection(final int draft_id) {
        _postDraftDo(draft_id, new Response.Listener<ApiResult>() {
            @Override
            public void onResponse(final ApiResult response) {
                ApiDataStructure.NovelSection data = (ApiDataStructure.NovelSection) response.getApiData();
                moveDraftToSectionDo(data.id);

            }
        }, new defaultHttpListener());

    }
    /**
     * In this class it is passed only as the error listener of the draft helpers. On failure it
     * shows a toast and leaves the screen open so the user can send again. Its success branch
     * would finish with the refresh result but no tab extra.
     */
    public class defaultHttpListener implements Response.Listener<ApiResult>, Response.ErrorListener{
        @Override
        public void onResponse(final ApiResult response) {
            hideProgressBar();
            Toast.makeText(getApplicationContext(), "保存しました",
                    Toast.LENGTH_SHORT).show();
            setResult(Constants.TORNELIA_RESULT_REFRESH);
            finish();
        }
        @Override
        public void onErrorResponse(final VolleyError error) {
            Toast.makeText(getApplicationContext(),
                    "送信に失敗しました\n時間を置いて再度お試しください",
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Saves the form as a new draft; on success it finishes with the refresh result and the tab
     * extra set to draft.
     */
    public void addDraftDo() {
        _postDraftDo(-1, new Response.Listener<ApiResult>() {
            @Override
            public void onResponse(final ApiResult response) {
                hideProgressBar();
                Toast.makeText(getApplicationContext(), "保存しました",
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("tab", "draft");
                setResult(Constants.TORNELIA_RESULT_REFRESH, intent);
                finish();
            }
        }, new defaultHttpListener());
    }

    /**
     * Same as addDraftDo, but updates the existing draft draftId with a PUT.
     */
    public void editDraftDo(final int draftId) {

        _postDraftDo(draftId, new Response.Listener<ApiResult>() {
            @Override
            public void onResponse(final ApiResult response) {
                hideProgressBar();
                Toast.makeText(getApplicationContext(), "保存しました",
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("tab", "draft");
                setResult(Constants.TORNELIA_RESULT_REFRESH, intent);
                finish();
            }
        }, new defaultHttpListener());
    }

    /**
     * Builds the draft request from the current title and body. A draftId above -1 selects PUT to
     * that draft, e.g. novel 7 and draft 3 give api/novel/7/draft/3; -1 gives POST to
     * api/novel/7/draft. An id of 0 counts as an existing draft. The response is parsed as
     * NovelSection, which is why callers cast getApiData to it and read its id.
     */
    private void _postDraftDo(final int draftId, final Response.Listener<ApiResult> onPost, final Response.ErrorListener errorListener) {
        hideKeyBoard();
        // 投稿処理

        final RequestQueue queue = TorneliaApplication.getRequestQueue();

        String url;
        final String title   = mEditTextTitle.getText().toString();
        final String body = mEditTextBody.getText().toString();
        final Map<String, String> param = new HashMap<String, String>();
        param.put("title", title);
        param.put("body", body);
        url = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/draft";
        final int method;
        if (draftId>-1) {
            url += "/" + draftId;
            method = Request.Method.PUT;
        } else {
            method = Request.Method.POST;
        }


        queue.add(new ApiRequest(method,
                url,
                param,
                onPost,
                errorListener,
                ApiDataStructure.NovelSection.class,
                this));
    }


    /**
     * Turns draft draft_id into a section of the novel by POSTing its id, with after_section fixed
     * at "0", to api/novel/{id}/section. Success finishes with the tab extra set to index; failure
     * shows a toast and keeps the screen open.
     */
    public void moveDraftToSectionDo(final int draft_id) {

        hideKeyBoard();
// 書き込み実行
        final RequestQueue queue = TorneliaApplication.getRequestQueue();

        final Map<String, String> param = new HashMap<String, String>();
        param.put("after_section", "0");
        param.put("draft", String.valueOf(draft_id));

        final String url = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/section";

        queue.add(new ApiRequest(Request.Method.POST,
                url,
                param,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(final ApiResult response) {
                        hideProgressBar();
                        Toast.makeText(getApplicationContext(), "保存しました",
                                Toast.LENGTH_SHORT).show();
                        final Intent intent = new Intent();
                        intent.putExtra("tab", "index");
                        setResult(Constants.TORNELIA_RESULT_REFRESH, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Toast.makeText(getApplicationContext(),
                                "送信に失敗しました\n時間を置いて再度お試しください",
                                Toast.LENGTH_SHORT).show();
                    }
                },
                ApiDataStructure.NovelSection.class,
                this));
    }


    /**
     * Saves the form over an existing section with a PUT, e.g. novel 7 and section 5 give
     * api/novel/7/section/5. Unlike the draft helpers, it finishes with the tab extra set to
     * index.
     */
    public void editSectionDo(final int section_id) {
        hideKeyBoard();
        // 投稿処理
// 書き込み実行
        final RequestQueue queue = TorneliaApplication.getRequestQueue();

        final String title   = mEditTextTitle.getText().toString();
        final String body = mEditTextBody.getText().toString();
        final Map<String, String> param = new HashMap<String, String>();
        param.put("title", title);
        param.put("body", body);
        final String url = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/section" + "/" + section_id;
        queue.add(new ApiRequest(Request.Method.PUT,
                url,
                param,
                new Response.Listener<ApiResult>() {
                    @Override
                    public void onResponse(final ApiResult response) {
                        hideProgressBar();
                        Toast.makeText(getApplicationContext(), "保存しました",
                                Toast.LENGTH_SHORT).show();
                        final Intent intent = new Intent();
                        intent.putExtra("tab", "index");
                        setResult(Constants.TORNELIA_RESULT_REFRESH, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Toast.makeText(getApplicationContext(),
                                "送信に失敗しました\n時間を置いて再度お試しください",
                                Toast.LENGTH_SHORT).show();
                    }
                },
                ApiDataStructure.NovelSection.class,
                this));


    }


}

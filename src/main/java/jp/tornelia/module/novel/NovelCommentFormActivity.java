/*
 * Posts a comment on a novel, either as a reply to one existing comment or as a new comment.
 * onCreate chooses the mode by whether a NovelComment extra is present. With one, the replied-to
 * comment is shown in a header. Without one, the header is hidden and FragmentNovelComment lists
 * the comments in editable mode. onClick sends the text with a mention id, and
 * PostCommentResponseListener either closes the screen with a refresh result naming the comment
 * tab, or re-enables the button after a failure.
 */
package jp.tornelia.module.novel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

/**
 * 小説のコメント編集画面の動作を担うアクティビティです。
 */
public class NovelCommentFormActivity  extends BaseActivity implements View.OnClickListener 
{
    
    /**
     * ログ記録用のシンボル
     */
    private static final String TAG = "FragmentNovelCommentForm";
    FrameLayout mCommentListContainer;
    /**
     * Required in both modes, because the post URL is built from its id.
     */
    ApiDataStructure.PublicNovel mNovel;
    /**
     * The comment being replied to, or null for a new comment; its id becomes the mention
     * parameter.
     */
    ApiDataStructure.NovelComment mNovelComment;
    EditText mEditTextComment;
    Button mButtonSubmit;
    Boolean mReplyFlg = false;
    
    
    /**
     * {@inheritDoc}
     * 広告を無効化します。
     */
    @Override 
    public Boolean isAdEnabled() 
    {
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseView(R.layout.activity_novel_comment_form);
        
        // 子アクティビティ側で、データのリストを生成しに行くためデータオブジェクトを取得
        Intent intent = getIntent();   
        mNovel = intent.getParcelableExtra("PublicNovel");
        mNovelComment = intent.getParcelableExtra("NovelComment");
        
        mEditTextComment = (EditText) findViewById(R.id.editTextComment);
        mCommentListContainer =(FrameLayout) findViewById(R.id.commentListContainer);
        
        if (mNovelComment != null) {
            // 返信者に対してコメントを返す

            // コメントの投稿情報を表示
            TextView textViewWriterName = (TextView) findViewById(R.id.textViewWriterName);
            textViewWriterName.setText(mNovelComment.writer_name);

            TextView textViewCreateTime= (TextView) findViewById(R.id.textViewCreateTime);
            textViewCreateTime.setText(mNovelComment.create_time);

            TextView textViewCommentMention = (TextView) findViewById(R.id.textViewCommentMention);
            textViewCommentMention.setText(">>" + mNovelComment.mention_writer_name);

            TextView textViewCommentBody = (TextView) findViewById(R.id.textViewCommentBody);
            textViewCommentBody.setText(mNovelComment.body);
            
            // ヘッダーを表示
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.row_comment_list_container);

            rl.setVisibility(View.VISIBLE);

        } else {
            // コメント編集
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.row_comment_list_container);
            rl.setVisibility(View.GONE);

            // show comment list 
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new FragmentNovelComment();
            
            Bundle args = new Bundle();
            args.putParcelable("PublicNovel", mNovel);
            // The list fragment gets this screen's novel and editable=true; in reply mode no list
            // is added.
            args.putBoolean("editable", true);
            
            fragment.setArguments(args);
            transaction.replace(R.id.commentListContainer, fragment);
            transaction.commit();
        }   
        mButtonSubmit= (Button) findViewById(R.id.buttonSubmit);
        mButtonSubmit.setOnClickListener(this);

    }
    
    /*
     * ボタンの押下処理 (APIの送信)
     */
    @Override
    public void onClick(View view) {
        // Only buttonSubmit is handled. The button stays disabled from here until a failure
        // re-enables it, so a second tap cannot queue a duplicate post; on success the screen
        // finishes instead.
        switch (view.getId()) {
        case R.id.buttonSubmit:
            hideKeyBoard();
            // 実行ボタンの無効化
            mButtonSubmit.setEnabled(false);
            showProgressBar();
            
            RequestQueue queue = TorneliaApplication.getRequestQueue();
            String body =  mEditTextComment.getText().toString();
            
            Map<String, String> params = new HashMap<String, String>();
            // The text is sent as typed, and an empty field is not checked here.
            params.put("comment", body);

            // mention carries the replied-to comment's id, or "0" for a new comment; replying to
            // comment 57 sends mention=57.
            if (mNovelComment != null) {
                // mention
                params.put("mention", String.valueOf(mNovelComment.id));
            } else {
                params.put("mention", "0");
            }

            // Novel 12 gives URL_BASE + "api/novel/12/comment/", with the trailing slash kept.
            String url = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id) + "/comment/";
            // One listener instance per role; null sits in the slot where getTwitterInfo in the
            // add screen passes a result class.
            queue.add(new ApiRequest(
                    Request.Method.POST,
                    url,
                    params,
                    new PostCommentResponseListener(),
                    new PostCommentResponseListener(),
                    null,
                    this
            ));
            
            break;
        }
    }
    
    
    
    /**
     * APIのリクエストの完了を受けるリスナクラスです。
     * APIの実行結果を処理します。
     */
    class PostCommentResponseListener implements Response.Listener<ApiResult>, Response.ErrorListener
    {
        /*
         * @see com.android.volley.Response.ErrorListener#onErrorResponse(com.android.volley.VolleyError)
         */
        @Override
        public void onErrorResponse(VolleyError error) 
        {
            // 実行ボタンの無効化を解除
            mButtonSubmit.setEnabled(true);
            // Re-enabling lets the user retry, and the typed text is still in the field.
            hideProgressBar();
            Toast.makeText(
                    getApplicationContext(),
                    "コメントの投稿に失敗しました",
                    Toast.LENGTH_SHORT
            ).show();            
        }
        
        /*
         * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
         */
        @Override
        public void onResponse(ApiResult response) 
        {
            hideProgressBar();
            Intent intent = new Intent();
            intent.putExtra("tab", "comment");
            // NovelCoverActivity acts only on TORNELIA_RESULT_REFRESH and reads "tab" to reopen
            // the comment tab after reloading.
            setResult(Constants.TORNELIA_RESULT_REFRESH, intent);
            finish();
        }
    }

}

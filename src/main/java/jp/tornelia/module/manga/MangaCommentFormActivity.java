/*
 * Posts a comment on a novel, either as a new top-level comment or as a reply to the comment
 * passed in the "NovelComment" extra. With a reply target, the form shows that comment's writer,
 * time, mention and body. Without one, it hides that row and embeds an editable
 * FragmentNovelComment list for the "PublicNovel" extra. Pressing submit sends a POST through the
 * shared Volley queue. PostCommentResponseListener then either re-enables the form after a failure
 * or closes the activity with a refresh result.
 */
package jp.tornelia.module.manga;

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
import jp.tornelia.module.novel.FragmentNovelComment;

public class MangaCommentFormActivity extends BaseActivity implements
		View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "FragmentNovelCommentForm";

	Button mButtonSubmit;
	EditText mEditTextComment;

	FrameLayout mCommentListContainer;
	Boolean mReplyFlg = false;

	ApiDataStructure.PublicNovel mNovel;
	ApiDataStructure.NovelComment mNovelComment;

	@Override
	public Boolean isAdEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setBaseView(R.layout.activity_novel_comment_form);

		// retrieving data
		Intent intent = getIntent();
		// Either extra may be null. A null mNovelComment selects new-comment mode, but mNovel.id
		// is read unconditionally on submit, so callers must supply "PublicNovel".
		this.mNovel = intent.getParcelableExtra("PublicNovel");
		this.mNovelComment = intent.getParcelableExtra("NovelComment");

		mEditTextComment = (EditText) this.findViewById(R.id.editTextComment);
		mCommentListContainer = (FrameLayout) this
				.findViewById(R.id.commentListContainer);

		if (mNovelComment != null) {
			TextView tv = (TextView) findViewById(R.id.textViewWriterName);
			tv.setText(mNovelComment.writer_name);
			tv = (TextView) findViewById(R.id.textViewCreateTime);
			tv.setText(mNovelComment.create_time);
			tv = (TextView) findViewById(R.id.textViewCommentMention);
			tv.setText(">>" + mNovelComment.mention_writer_name);
			tv = (TextView) findViewById(R.id.textViewCommentBody);
			tv.setText(mNovelComment.body);
			((RelativeLayout) findViewById(R.id.row_comment_list_container))
					.setVisibility(View.VISIBLE);
		} else {
			((RelativeLayout) findViewById(R.id.row_comment_list_container))
					.setVisibility(View.GONE);
			// show comment list
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// Fragmentを作成
			Fragment fragment = new FragmentNovelComment();
			// 遷移先へデータの受け渡しの準備
			Bundle commentBundle = new Bundle();
			commentBundle.putParcelable("PublicNovel", this.mNovel);
			commentBundle.putBoolean("editable", true);
			fragment.setArguments(commentBundle);

			// fragmentの追加
			transaction.replace(R.id.commentListContainer, fragment);
			transaction.commit();
		}

		mButtonSubmit = (Button) this.findViewById(R.id.buttonSubmit);
		mButtonSubmit.setOnClickListener(this);
	}

	/**
	 * One class serves as both the success and the error listener for the comment POST. A separate
	 * instance is passed for each role, and it holds no state of its own.
	 */
	class PostCommentResponseListener implements Response.Listener<ApiResult>,
			Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Re-enabling the button lets the user retry, since onClick disabled it while the
			// request was pending.
			mButtonSubmit.setEnabled(true);
			hideProgressBar();
			Toast.makeText(getApplicationContext(), "コメントの投稿に失敗しました",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponse(ApiResult r) {
			hideProgressBar();
			Intent intent = new Intent();
			intent.putExtra("tab", "comment");
			// The "tab" extra tells a caller that handles TORNELIA_RESULT_REFRESH which tab to
			// reopen after refreshing. MangaCoverActivity.onActivityResult, for example, reads it
			// that way.
			setResult(Constants.TORNELIA_RESULT_REFRESH, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSubmit:
			this.hideKeyBoard();

			// The button stays disabled until the error callback runs; on success the activity
			// finishes instead. This way a second tap cannot post the same comment twice while
			// waiting.
			mButtonSubmit.setEnabled(false);
			this.showProgressBar();

			RequestQueue queue = TorneliaApplication.getRequestQueue();
			String url = "";
			String comment_text = mEditTextComment.getText().toString();

			Map<String, String> params = new HashMap<String, String>();
			params.put("comment", comment_text);
			if (this.mNovelComment != null) {
				params.put("mention", String.valueOf(this.mNovelComment.id));
			} else {
				// A mention of "0" marks a top-level comment; otherwise mention carries the id of
				// the comment being replied to.
				params.put("mention", "0");
			}

			// For a novel with id 12, this yields URL_BASE + "api/novel/12/comment/".
			url = Constants.URL_BASE + "api/novel/" + String.valueOf(this.mNovel.id)
					+ "/comment/";

			ApiRequest req = new ApiRequest(Request.Method.POST, url, params,
					new PostCommentResponseListener(),
					new PostCommentResponseListener(), null,
					MangaCommentFormActivity.this);

			queue.add(req);

			break;
		}

	}
}

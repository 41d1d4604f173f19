package jp.tornelia.module.person;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.common.BaseActivity;

/**
 * 伝言版の書き込み・返信フォーム
 * extra "Person"（伝言版の持ち主）が必要、"ProfileComment" があればそのコメントへの返信。
 */
public class ProfileCommentFormActivity extends BaseActivity implements View.OnClickListener {

	ApiDataStructure.Person mPerson;
	ApiDataStructure.ProfileComment mProfileComment;
	EditText mEditTextComment;
	Button mButtonSubmit;

	@Override
	public Boolean isAdEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBaseView(R.layout.activity_novel_comment_form);

		mPerson = getIntent().getParcelableExtra("Person");
		mProfileComment = getIntent().getParcelableExtra("ProfileComment");
		mEditTextComment = (EditText) findViewById(R.id.editTextComment);

		// 返信時は返信先のコメントを表示
		if (mProfileComment != null) {
			((TextView) findViewById(R.id.textViewWriterName)).setText(mProfileComment.writer_name);
			((TextView) findViewById(R.id.textViewCreateTime)).setText(mProfileComment.create_time);
			((TextView) findViewById(R.id.textViewCommentMention)).setText(">>" + mProfileComment.mention_writer_name);
			((TextView) findViewById(R.id.textViewCommentBody)).setText(mProfileComment.body);
			findViewById(R.id.row_comment_list_container).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.row_comment_list_container).setVisibility(View.GONE);
		}
		mButtonSubmit = (Button) findViewById(R.id.buttonSubmit);
		mButtonSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		hideKeyBoard();
		mButtonSubmit.setEnabled(false);
		showProgressBar();

		Map<String, String> params = new HashMap<String, String>();
		params.put("comment", mEditTextComment.getText().toString());
		// 返信先コメントのid、返信でなければ"0"
		params.put("mention", mProfileComment != null ? String.valueOf(mProfileComment.id) : "0");

		TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.POST,
				String.format(ApiDataStructure.URL_PEOPLE_COMMENT, mPerson.id), params,
				new Response.Listener<ApiResult>() {
					@Override
					public void onResponse(ApiResult response) {
						hideProgressBar();
						setResult(Constants.TORNELIA_RESULT_REFRESH);
						finish();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mButtonSubmit.setEnabled(true);
						hideProgressBar();
						Toast.makeText(getApplicationContext(), "コメントの投稿に失敗しました", Toast.LENGTH_SHORT).show();
					}
				}, null, this));
	}
}

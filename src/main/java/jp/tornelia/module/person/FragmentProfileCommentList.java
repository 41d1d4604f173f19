/*
 * Lists the comments on a person's profile, paging through the people-comment API for the person
 * in the arguments, or for the current user when none is given. ProfileCommentListAdapter fills
 * each row and sets this fragment as the click listener on the writer name, thumbnail, reply
 * button and delete button, storing the row position in each view's tag. onClick reads that tag to
 * find the comment. It then opens the writer's profile, or confirms and sends a DELETE, or opens
 * the reply form. A successful delete reloads the list.
 */
package jp.tornelia.module.person;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentDefaultListBase;
import jp.tornelia.common.FragmentListBase2;

/**
 * プロフィールコメントリスト
 *
 * is_deletable が 1 以上のコメントのみに削除ボタンを出力。
 */
public class FragmentProfileCommentList extends FragmentDefaultListBase implements View.OnClickListener {
	static final private String TAG = "FragmentProfileCommentList";

	// 表示対象のユーザ
	ApiDataStructure.Person mPerson;

	/**
	 * onCreate runs before any page is requested, so mPerson is set by the time getUrl and the
	 * delete and reply actions use its id.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ユーザを取得
		mPerson = getArguments().getParcelable("Person");
		// 存在しない場合は自分自身
		if(mPerson == null) {
			mPerson = TorneliaApplication.getMyPersonInfo();
		}
	}

	@Override
	public String getUrl(int page) {
		// For person id 42 and page 3, this yields "api/people/42/comment?p=3" under URL_BASE.
		return String.format(Constants.URL_BASE + "api/people/%d/comment", mPerson.id)+
				"?p="+String.valueOf(page);
	}

	@Override
	public void initAdapter(Activity activity) {
		// Passing this fragment lets every row's clickable views report back to the single onClick
		// below.
		mAdapter = new ProfileCommentListAdapter(activity, this);
	}



	@Override
	public Class<?> getApiRequestDataClass() {
		// The base class parses each response into this type; convertApiStructureToList then casts
		// it back to a List.
		return ApiDataStructure.ListProfileComment.class;
	}

	@Override
	protected String getEmptyMessage() {
		return "コメントがありません";
	}

	/**
	 * 	コメント一覧用のAdapter
	 */
	public static class ProfileCommentListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.ProfileComment> {
		// リスナークラス
		FragmentProfileCommentList mFragmentProfileCommentList;

		public ProfileCommentListAdapter(Context context, FragmentProfileCommentList listener) {
			super(context);
			// This reference is the click listener given to each clickable view in every row.
			mFragmentProfileCommentList = listener;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ViewHolder
			ViewHolder holder;

			if (convertView == null) {
				// inflate
				convertView = mInflater.inflate(R.layout.row_comment_list_common, parent, false);

				// ViewHoldの作成
				holder = new ViewHolder();
				holder.textViewWriterName = (TextView) convertView.findViewById(R.id.textViewWriterName);
				holder.textViewCreateTime = (TextView) convertView.findViewById(R.id.textViewCreateTime);
				holder.textViewCommentBody = (TextView) convertView.findViewById(R.id.textViewCommentBody);
				holder.textViewCommentMention = (TextView) convertView.findViewById(R.id.textViewCommentMention);
				holder.imageViewWriterThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewWriterThumb);
				holder.imageButtonReply = (ImageButton) convertView.findViewById(R.id.imageButtonReply);
				holder.imageButtonDelete = (ImageButton) convertView.findViewById(R.id.imageButtonDelete);

				// ViewにHolderをタグづけ
				convertView.setTag(holder);
			}
			else {
				// 再生成
				holder = (ViewHolder) convertView.getTag();
			}

			// データを設定する
			final ApiDataStructure.ProfileComment comment = getItem(position);

			// 書き込み者名
			holder.textViewWriterName.setText(comment.writer_name);
			// 登録済みユーザの場合は色を変える
			if(comment.writer_id > 0) {
				// The colour is opaque ARGB (255, 244, 60, 113); the same colour marks mentions
				// below.
				holder.textViewWriterName.setTextColor(Color.argb(255, 244, 60, 113));
			}

			// タグづけ(Touchイベントで参照しているため)
			holder.textViewWriterName.setTag(position);

			// リスナー登録
			holder.textViewWriterName.setOnClickListener(mFragmentProfileCommentList);

			// コメント投稿時間
			holder.textViewCreateTime.setText(comment.create_time);
			// コメント本文
			holder.textViewCommentBody.setText(comment.body);

			// メンションがあれば
			if(comment.mention_writer_name.length() > 0) {
				// A mention of "A" shows ">>Aへの返信".
				holder.textViewCommentMention.setText(">>"+comment.mention_writer_name+"への返信");
				holder.textViewCommentMention.setTextColor(Color.argb(255, 244, 60, 113));
				holder.textViewCommentMention.setVisibility(View.VISIBLE);
			}
			else {
				holder.textViewCommentMention.setVisibility(View.GONE);
			}

			// ユーザ画像
			if(comment.writer_images != null) {
				// The click listener is attached only when the writer has images; otherwise the
				// else branch removes it.
				holder.imageViewWriterThumb.setImageUrl(comment.writer_images.thumb.url, VolleyHelper.getImageLoader());

				// タグづけ(Touchイベントで参照しているため)
				holder.imageViewWriterThumb.setTag(position);

				// リスナー登録
				holder.imageViewWriterThumb.setOnClickListener(mFragmentProfileCommentList);
			}
			else {
				// A recycled row drops the picture and listener of the writer it showed before.
				holder.imageViewWriterThumb.setImageUrl(null, VolleyHelper.getImageLoader());
				holder.imageViewWriterThumb.setOnClickListener(null);
			}

			// 返信ボタン
			if(TorneliaApplication.isLogin()) {
				// タグづけ(Touchイベントで参照しているため)
				holder.imageButtonReply.setTag(position);
				// Reply buttons appear only while logged in, so guests see no reply action.
				holder.imageButtonReply.setOnClickListener(mFragmentProfileCommentList);

				// ボタンを表示する
				holder.imageButtonReply.setVisibility(View.VISIBLE);
			}
			else {
				// ボタンを非表示
				holder.imageButtonReply.setVisibility(View.GONE);
			}

			// 削除ボタン
			if(comment.is_deletable > 0) {
				// タグづけ(Touchイベントで参照しているため)
				holder.imageButtonDelete.setTag(position);
				// Only rows whose is_deletable is above 0 get a working delete button.
				holder.imageButtonDelete.setOnClickListener(mFragmentProfileCommentList);

				// ボタンを表示する
				holder.imageButtonDelete.setVisibility(View.VISIBLE);
			}
			else {
				// ボタンを非表示
				holder.imageButtonDelete.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * ViewHolder(高速化させるためのクラス)
		 *
		 */
		static class ViewHolder {
			TextView textViewWriterName;
			TextView textViewCreateTime;
			TextView textViewCommentBody;
			TextView textViewCommentMention;
			ImageButton imageButtonReply;
			ImageButton imageButtonDelete;
			NetworkImageView imageViewWriterThumb;
		}

		@Override
		public List<ApiDataStructure.ProfileComment> convertApiStructureToList(
				ApiDataStructure.ApiStructure apiStructure) {
			// ListProfileComment is itself used as the List; the cast holds because
			// getApiRequestDataClass names that class.
			return ((ApiDataStructure.ListProfileComment)apiStructure);
		}
	}

	/**
	 * 押されたボタンにより処理を変更
	 */
	@Override
	public void onClick(View v) {
		// Every view that reaches this method got an Integer position tag in getView, and that tag
		// indexes the adapter's current rows.
		int position = (Integer)v.getTag();
		final ApiDataStructure.ProfileComment comment = ((ProfileCommentListAdapter)mAdapter).getItem(position);

		switch(v.getId()) {
			// The thumbnail and the name fall through to the same profile action.
			case R.id.imageViewWriterThumb:
			case R.id.textViewWriterName:
				// 登録済みのユーザのみ参照可能
				if(comment.writer_id <= 0) {
					// Writers whose id is 0 or less have no profile to open, so the click does
					// nothing.
					break;
				}
				// ユーザプロフィール参照
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(), ProfileActivity.class);
				intent.putExtra("person_id", comment.writer_id);
				((BaseActivity)getActivity()).myStartActivity(intent);
				break;
			case R.id.imageButtonDelete:
				// コメント削除
				// ダイアログ
				AlertDialog.Builder deletedialog = new AlertDialog.Builder(getActivity());
				deletedialog.setMessage("コメントを削除してもよろしいですか？");
				// OKボタン
				deletedialog.setPositiveButton(
					"削除",
					new DialogInterface.OnClickListener() {
						// Only the positive button sends the request; the comment's id and the
						// profile owner's id both go into the path.
						public void onClick(DialogInterface dialog, int which) {

							// コメント削除を送信
							TorneliaApplication.getRequestQueue()
								.add(new ApiRequest(Request.Method.DELETE,
									Constants.URL_BASE + "api/people/"+String.valueOf(mPerson.id)+"/comment/"+String.valueOf(comment.id),
									null,
									new Response.Listener<ApiResult>() {

										@Override
										public void onResponse(ApiResult response) {
											// Skips the toast and reload if the fragment has left
											// its activity before the reply arrives.
											if (getActivity() == null) return;
											// 完了しました
											Toast.makeText(getActivity(), "削除しました",
													Toast.LENGTH_SHORT).show();

											// リロードする
											reloadListViewData();
										}
									},
									new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											// On failure the list is not reloaded, so the comment
											// stays visible.
											if (getActivity() == null) return;
											Toast.makeText(getActivity(), "削除に失敗しました",
													Toast.LENGTH_SHORT).show();
										}
									},
									null,
									getActivity()));
						}
					});
				// キャンセルボタン
				deletedialog.setNegativeButton(
	            		"キャンセル",
	            		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 何もしない
							}
						});
				// 表示
				deletedialog.create();
				// The dialog offers Delete and Cancel, and Cancel only closes it.
				deletedialog.show();
				break;
			case R.id.imageButtonReply:
				// 返信フォーム呼び出し
				intent = new Intent();
				// The Intent variable declared in the profile case is reused here, since every
				// case of the switch shares one scope.
				intent.setClass(getActivity(), ProfileCommentFormActivity.class);
				intent.putExtra("Person", mPerson);
				// The form receives both the profile owner and the comment being answered; it is
				// started for a result with request code 0.
				intent.putExtra("ProfileComment", comment);
				((BaseActivity)getActivity()).myStartActivityForResult(intent,0);
				break;
		}
	}
}

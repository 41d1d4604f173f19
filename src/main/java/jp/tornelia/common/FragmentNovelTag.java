/*
 * Shows a novel's tags as a list: one row per tag, then an add row, then a lock-all row in manage
 * mode. onCreate reads the novel and the manage flag that newInstance stored, and decides whether
 * the signed-in user is the author. onActivityCreated then fills TagInfoAdapter from the novel.
 * Tapping a tag's text opens tag search. The action button either opens a FragmentWebDialog on an
 * edit or add page, or sends a PUT that toggles the all-tags lock. Closing the dialog calls
 * onDismiss, and the PUT response passes the returned novel to the hosting NovelBaseActivity's
 * refresh.
 */
package jp.tornelia.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure.Person;
import jp.tornelia.api.ApiDataStructure.PublicNovel;
import jp.tornelia.api.ApiDataStructure.Tag;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;

public class FragmentNovelTag extends ListFragment implements DialogInterface.OnDismissListener {


	/**
	 * Pairs a row kind with its tag. setData leaves mTag null for ADD and LOCK_ALL rows, so only
	 * TAG rows may read it.
	 */
	public static class TagInfo {
		public Tag mTag;
		public enum RowType {
			TAG,
			ADD,
			LOCK_ALL
		};
		public RowType mRowType;
		public TagInfo(Tag tag, RowType rowtype) {
			mTag = tag;
			mRowType = rowtype;
		}
	}

	/**
	 * Opens tag search for a TAG row, passing the tag name as the "tag" extra. The host activity
	 * must be a BaseActivity for the cast to succeed.
	 */
	class ListRowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// getView stores the row position as an Integer tag on each clickable view, and this
			// unboxes it back.
			int pos = (Integer) v.getTag();
			TagInfo tagInfo = mAdapter.getItem(pos);
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), NovelDiscoveryTagSearchActivity.class);
			intent.putExtra("tag", tagInfo.mTag.name);
			((BaseActivity)getActivity()).myStartActivity(intent);
		}
	}

	/**
	 * Handles the action button of every row kind, choosing what to do from the row's type at
	 * click time.
	 */
	class ImageviewActionClickLister implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// 自作でも管理画面でもない場合、全タグロック中は何もしない
			if( !( mIsSelf ||mSelfManageFlg) ) {
				// For users who are neither the author nor in manage mode, this blocks every row
				// kind, including ADD, before the position is even read.
				if( 1 == mNovel.is_all_tags_locked ) {
					return;
				}
			}

			int pos = (Integer) v.getTag();
			TagInfo tagInfo = mAdapter.getItem(pos);
			switch(tagInfo.mRowType) {
				case TAG:
					// 自作でも管理画面でもない場合、ロック中のタグは何もしない
					if( !( mIsSelf ||mSelfManageFlg) ) {
						if( 1 == tagInfo.mTag.is_locked ) {
							return;
						}
					}
					String url;
					// Manage mode and normal mode use different edit page paths, and both end in
					// the tag id.
					if( mSelfManageFlg ) {
						url = Constants.URL_BASE + "manage/novel/tag-update/id/" + mNovel.id + "/tagid/" + tagInfo.mTag.id;
					} else {
						url = Constants.URL_BASE + "novel/" + mNovel.id + "/tag/update/id/" + tagInfo.mTag.id;
					}
					{
						// Keys are URL fragments the dialog watches for. When the page navigates
						// to a URL containing one, the dialog toasts the value and closes, which
						// calls onDismiss here and refreshes the tags.
						HashMap<String, String> hash = new HashMap<String, String>();
						hash.put("?frm=update-tag", "タグを更新しました");
						hash.put("?frm=delete-tag", "タグを削除しました");
						FragmentWebDialog.newInstance(FragmentNovelTag.this,
								url, hash)
								.show(FragmentNovelTag.this.getChildFragmentManager(),
										"dialog");
					}
					break;
				// url is the variable declared under TAG, because all cases share one scope. Both
				// branches below assign it before use.
				case ADD:
					// tag_id に new を指定して新規追加
					if( mSelfManageFlg ) {
						url = Constants.URL_BASE + "manage/novel/tag-update/id/" + mNovel.id + "/tagid/new";
					} else {
						url = Constants.URL_BASE + "novel/" + mNovel.id + "/tag/update/id/new";
					}

					{
						// Only the update marker is mapped, so the add dialog closes itself only
						// on that redirect.
						HashMap<String, String> hash = new HashMap<String, String>();
						hash.put("?frm=update-tag", "タグを追加しました");
						FragmentWebDialog.newInstance(FragmentNovelTag.this,
								url, hash)
								.show(FragmentNovelTag.this.getChildFragmentManager(),
										"dialog");
					}
					break;
				case LOCK_ALL:
					// is_all_tags_locked を 0→1 あるいは 1→0 に切り替えて送信し、結果で画面を更新する
					Integer lockOrUnlock = 1;

					// If the flag is currently 1, the request sends 0. Any other value, including
					// 0, sends 1.
					if( mNovel.is_all_tags_locked == 1 ) {
						lockOrUnlock = 0;
					}

					RequestQueue queue = TorneliaApplication.getRequestQueue();

					url = Constants.URL_BASE + "api/novel/" +  String.valueOf(mNovel.id);
					Map<String,String> postParams = new HashMap<String, String>();
					postParams.put("is_all_tags_locked", String.valueOf(lockOrUnlock));

					// The PUT response is parsed as a PublicNovel and handed to refresh with
					// "tag". Both callbacks return early when getActivity is null, because the
					// fragment may have detached before the reply arrives.
					queue.add(new ApiRequest(Request.Method.PUT, url, postParams,
							new Response.Listener<ApiResult>() {
						@Override
						public void onResponse(ApiResult apiResult) {
							if (getActivity() == null) return;
							((NovelBaseActivity)getActivity()).refresh((PublicNovel)apiResult.getApiData(), "tag");
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (getActivity() == null) return;
							Toast.makeText(getActivity(), "タグの設定に失敗しました。時間を置いてお試しください", Toast.LENGTH_SHORT).show();
						}
					},
					PublicNovel.class, getActivity())
					);


					break;
			}

		}

	}

	/**
	 * Created in onActivityCreated. The click listeners use it to turn stored positions back into
	 * rows.
	 */
	TagInfoAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// These keys must match the ones newInstance writes.
		mNovel = bundle.getParcelable("PublicNovel");
		mSelfManageFlg  = bundle.getBoolean("selfManageFlg");
		if( mSelfManageFlg == null ) mSelfManageFlg = false;

		//****************************************
		//ユーザを判定
		//****************************************
		Person user = TorneliaApplication.getMyPersonInfo();
		// mIsSelf is true only when user info exists and its id matches the novel's author_id.
		// With no user info, the user counts as not the author.
		if(user != null && user.id == mNovel.author_id) {
			mIsSelf = true;
		} else {
			mIsSelf = false;
		}
	}

	/**
	 * A null selfManageFlg throws NullPointerException when it is unboxed for putBoolean.
	 */
	public static FragmentNovelTag newInstance(PublicNovel novel, Boolean selfManageFlg) {

		FragmentNovelTag fragment = new FragmentNovelTag();

		Bundle bundle = new Bundle();
		bundle.putParcelable("PublicNovel", novel);
		bundle.putBoolean("selfManageFlg", selfManageFlg);

		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * mNovel comes from the arguments. mIsSelf and mSelfManageFlg are set in onCreate and read by
	 * the listeners and the adapter.
	 */
	PublicNovel mNovel;
	Boolean mIsSelf;
	Boolean mSelfManageFlg;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView listView = getListView();
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		listView.setDividerHeight(2);
		listView.setBackgroundResource(R.color.basic_bg);

		mAdapter = new TagInfoAdapter();
		setListAdapter(mAdapter);

		// setData must run before notifyDataSetChanged so the list sees the new row count.
		mAdapter.setData(mNovel);
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * FragmentWebDialog calls this on its target fragment when it closes. The call refreshes
	 * without passing data and needs a NovelBaseActivity host.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		((NovelBaseActivity)getActivity()).refresh("tag");
	}

	/**
	 * Adapter
	 */
	public class TagInfoAdapter extends BaseAdapter {

		private List<TagInfo> mTagInfoList = new ArrayList<TagInfo>();
		/**
		 * A copy of the novel's all-tags lock flag taken in setData. getView reads it to choose
		 * icons.
		 */
		private int mIsAllTagLocked;

		public TagInfoAdapter() {

		}

		/**
		 * With two tags in manage mode the rows are TAG, TAG, ADD, LOCK_ALL, giving a count of 4.
		 * Outside manage mode there are 3 rows. Null tags yield only ADD, plus LOCK_ALL in manage
		 * mode.
		 */
		public void setData(PublicNovel novel) {
			//データ更新
			List<Tag> tags = novel.tags;
			if( tags == null ) {
				tags = new ArrayList<Tag>();
			}
			mIsAllTagLocked = novel.is_all_tags_locked;
			// Replaces the list rather than clearing it, so repeated calls never accumulate rows.
			mTagInfoList = new ArrayList<FragmentNovelTag.TagInfo>();
			for(Tag tag: tags) {
				mTagInfoList.add(new TagInfo(tag, TagInfo.RowType.TAG));
			}
			mTagInfoList.add(new TagInfo(null, TagInfo.RowType.ADD));
			if( mSelfManageFlg ) {
				mTagInfoList.add(new TagInfo(null, TagInfo.RowType.LOCK_ALL));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old text, icons and listeners, so every branch below resets
			// what it uses.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_novel_tag, parent, false);
			}
			TagInfo tagInfo = getItem(position);
			ImageButton imageviewAction = (ImageButton) convertView.findViewById(R.id.imageviewAction);
			// Every row kind stores its position on the button, because ImageviewActionClickLister
			// reads it for all rows.
			imageviewAction.setTag(position);
			// Only TAG rows open the tag search, so a recycled TAG row's text listeners are cleared.
			convertView.findViewById(R.id.textViewName).setOnClickListener(null);
			convertView.findViewById(R.id.textViewCount).setOnClickListener(null);
			convertView.findViewById(R.id.textViewSpace).setOnClickListener(null);

			switch(tagInfo.mRowType) {
			case TAG:
				TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				TextView textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				TextView textViewSpace = (TextView) convertView.findViewById(R.id.textViewSpace);

				textViewName.setText(tagInfo.mTag.name);
				textViewCount.setText(tagInfo.mTag.count);

				// 全タグロック中またはタグがロック中なら鍵、それ以外は歯車
				if( mIsAllTagLocked == 1 ) {
					imageviewAction.setBackgroundResource(R.drawable.icon_lock);
				}
				else if( tagInfo.mTag.is_locked == 1) {
					imageviewAction.setBackgroundResource(R.drawable.icon_lock);
				} else {
					imageviewAction.setBackgroundResource(R.drawable.icon_gear);
				}

				// A fresh listener is created for each bind. The position tags set below tell it
				// which row was tapped.
				textViewName.setOnClickListener(new ListRowClickListener());
				textViewCount.setOnClickListener(new ListRowClickListener());
				textViewSpace.setOnClickListener(new ListRowClickListener());
				textViewName.setTag(position);
				textViewCount.setTag(position);
				textViewSpace.setTag(position);
				break;
			case ADD:
				textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				textViewName.setText("");
				textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				textViewCount.setText("追加する");
				// Shows the lock icon when all tags are locked, matching the click handler, which
				// ignores taps from non-owners in that state.
				if( mIsAllTagLocked == 1) {
					imageviewAction.setBackgroundResource(R.drawable.icon_lock);
				} else {
					imageviewAction.setBackgroundResource(R.drawable.icon_plus);
				}
				break;

			case LOCK_ALL:
				textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				textViewName.setText("");
				textViewCount = (TextView) convertView.findViewById(R.id.textViewCount);
				textViewCount.setText("全タグをロック");
				if( mIsAllTagLocked == 1) {
					imageviewAction.setBackgroundResource(R.drawable.icon_lock);
				}
				else {
					imageviewAction.setBackgroundResource(R.drawable.icon_unlock);
				}
				break;
			}
			// Attached for every row kind, since the listener chooses its action from the row
			// type.
			imageviewAction.setOnClickListener(new ImageviewActionClickLister());
			return convertView;
		}

		@Override
		public int getCount() {
			return mTagInfoList.size();
		}

		@Override
		public TagInfo getItem(int pos) {
			return mTagInfoList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Positions double as ids because rows have no stable identity of their own.
			return pos;
		}

	}
}

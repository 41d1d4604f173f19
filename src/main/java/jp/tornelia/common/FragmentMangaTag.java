/*
 * Shows a work's tags as a list: one row per tag, then an add row, then a lock-all row when the
 * fragment is in self-manage mode. newInstance packs the work and the mode flag into arguments.
 * onCreate unpacks them and decides whether the viewer is the author, and onActivityCreated builds
 * the adapter from the work. Tapping a tag's text opens tag search, while tapping a row's action
 * button opens a web dialog to edit or add a tag, or sends a PUT that flips the lock-all setting.
 * Closing that dialog and a successful PUT both make the host NovelBaseActivity refresh its "tag"
 * data, so the host must be that activity.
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
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.module.novel.NovelBaseActivity;
import jp.tornelia.module.novel.NovelDiscoveryTagSearchActivity;

public class FragmentMangaTag extends ListFragment
		implements DialogInterface.OnDismissListener {
	TagInfoAdapter mAdapter;
	ApiDataStructure.PublicNovel mNovel;
	/**
	 * Self-manage mode selects the manage-style edit URLs, adds the lock-all row, and lifts the
	 * lock checks applied when the action button is tapped.
	 */
	Boolean mSelfManageFlg;
	/**
	 * True only when a person record is present and its id equals the work's author_id; like
	 * self-manage mode, it lifts the lock checks on taps.
	 */
	Boolean mIsSelf;

	/**
	 * The arguments are the fragment's only input, and onCreate reads them back under the same
	 * keys "PublicNovel" and "selfManageFlg", so those keys must stay in step.
	 */
	public static FragmentMangaTag newInstance(ApiDataStructure.PublicNovel novel, Boolean selfManageFlg) {

		Bundle args = new Bundle();
		args.putParcelable("PublicNovel", novel);
		args.putBoolean("selfManageFlg", selfManageFlg);

		FragmentMangaTag f = new FragmentMangaTag();
		f.setArguments(args);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();

		mNovel = (ApiDataStructure.PublicNovel) arg.getParcelable("PublicNovel");
		mSelfManageFlg = arg.getBoolean("selfManageFlg");
		if(mSelfManageFlg == null){
			mSelfManageFlg = false;
		}

		// With no person record the viewer counts as not the author, so locked tags stay read-only
		// unless self-manage mode is on.
		ApiDataStructure.Person myPersonInfo = TorneliaApplication.getMyPersonInfo();
		if(myPersonInfo != null && myPersonInfo.id == mNovel.author_id) {
			mIsSelf = true;
		}else{
			mIsSelf = false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		listView.setDividerHeight( 2 );
		listView.setBackgroundResource(R.color.basic_bg);


		mAdapter = new TagInfoAdapter();
		setListAdapter(mAdapter);

		// The list is built once from the work passed in at creation, and nothing in this fragment
		// rebuilds it afterwards.
		mAdapter.setData(mNovel);
		mAdapter.notifyDataSetChanged();

	}


	/**
	 * This fragment is handed to each FragmentWebDialog it shows, as that dialog's dismiss
	 * listener. It refreshes the host's tag data on every close, whether or not anything changed,
	 * and the cast requires a NovelBaseActivity host.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		((NovelBaseActivity)this.getActivity()).refresh("tag");

	}


	/**
	 * One list row. mTag is set only for TAG rows and is null for ADD and LOCK_ALL rows, so only
	 * TAG handling may read it.
	 */
	public static class TagInfo {
		public enum RowType {
			TAG,
			ADD,
			LOCK_ALL;
		}

		public ApiDataStructure.Tag mTag;
		public RowType mRowType;

		public TagInfo(ApiDataStructure.Tag tag, RowType rowType){
			mTag = tag;
			mRowType = rowType;
		}

	}

	public class TagInfoAdapter extends BaseAdapter {
		private List<TagInfo> mTagInfoList = new ArrayList<TagInfo>();
		/**
		 * Copy of the work's is_all_tags_locked. Only the value 1 shows lock icons, and every
		 * other value is drawn as unlocked.
		 */
		private int mIsAllTagLocked;

		/**
		 * Example: a work with 3 tags in self-manage mode gives 5 rows, the 3 TAG rows at
		 * positions 0 to 2, ADD at 3 and LOCK_ALL at 4. Without the flag it gives 4 rows. A null
		 * tag list gives only the ADD row, plus LOCK_ALL when the flag is set.
		 */
		public void setData(ApiDataStructure.PublicNovel novel){
			List<ApiDataStructure.Tag> orgTagList = novel.tags;
			if(orgTagList == null) {
				orgTagList = new ArrayList<ApiDataStructure.Tag>();
			}
			mIsAllTagLocked = novel.is_all_tags_locked;
			// The list is replaced rather than appended to, so a second call does not duplicate
			// rows, but the caller still has to call notifyDataSetChanged.
			mTagInfoList = new ArrayList<TagInfo>();
			for(ApiDataStructure.Tag tag : orgTagList) {
				mTagInfoList.add(new TagInfo(tag,TagInfo.RowType.TAG));
			}

			mTagInfoList.add(new TagInfo(null,TagInfo.RowType.ADD));
			if (mSelfManageFlg) {
				mTagInfoList.add(new TagInfo(null, TagInfo.RowType.LOCK_ALL));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_novel_tag, parent, false);
			}

			TagInfo tag = getItem(position);
			ImageButton imageViewAction = (ImageButton) v
					.findViewById(R.id.imageviewAction);
			// The position stored on the button is how ImageviewActionClickLister finds the row.
			// Recycled views move between positions, so the tag is set again on every bind.
			imageViewAction.setTag(position);
			// Only TAG rows open the tag search, so a recycled TAG row's text listeners are cleared.
			v.findViewById(R.id.textViewName).setOnClickListener(null);
			v.findViewById(R.id.textViewCount).setOnClickListener(null);
			v.findViewById(R.id.textViewSpace).setOnClickListener(null);


			switch(tag.mRowType){
			case TAG:
				TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
				TextView textViewCount = (TextView) v.findViewById(R.id.textViewCount);
				TextView textViewSpace = (TextView) v.findViewById(R.id.textViewSpace);
				textViewName.setText(tag.mTag.name);
				textViewCount.setText(tag.mTag.count);

				textViewName.setOnClickListener(new ListRowClickListener());
				textViewCount.setOnClickListener(new ListRowClickListener());
				textViewSpace.setOnClickListener(new ListRowClickListener());
				textViewName.setTag(position);
				textViewCount.setTag(position);
				textViewSpace.setTag(position);

				//タグまたは全体がロックされていたら
				if(mIsAllTagLocked==1 || tag.mTag.is_locked == 1) {
					imageViewAction.setBackgroundResource(R.drawable.icon_lock);
				}else{
					imageViewAction.setBackgroundResource(R.drawable.icon_gear);
				}
				break;

			case ADD:
				((TextView) v.findViewById(R.id.textViewName)).setText("");
				((TextView) v.findViewById(R.id.textViewCount)).setText("追加する");
				//全体がロックされていたら
				if(mIsAllTagLocked==1) {
					imageViewAction.setBackgroundResource(R.drawable.icon_lock);
				}else{
					imageViewAction.setBackgroundResource(R.drawable.icon_plus);
				}
				break;
			case LOCK_ALL:
				((TextView) v.findViewById(R.id.textViewName)).setText("");
				((TextView) v.findViewById(R.id.textViewCount)).setText("全タグをロック");
				//全体がロックされていたら
				if(mIsAllTagLocked==1) {
					imageViewAction.setBackgroundResource(R.drawable.icon_lock);
				}else{
					imageViewAction.setBackgroundResource(R.drawable.icon_unlock);
				}
				break;
			}
			// The listener keeps no state of its own and reads the row position from the clicked
			// view's tag at click time, so one per bind is enough.
			imageViewAction.setOnClickListener(new ImageviewActionClickLister());


		    return v;
		}


		@Override
		public int getCount() {
			return mTagInfoList.size();
		}

		@Override
		public TagInfo getItem(int position) {
			return mTagInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	/**
	 * Attached only to the text views of TAG rows, so mTag is never null here.
	 */
	class ListRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			TagInfo clickTag = mAdapter.getItem(position);


			Intent intent = new Intent();
			// クラス名を指定して表示するActivityを選択
			intent.setClass(getActivity().getApplicationContext(), NovelDiscoveryTagSearchActivity.class);
			// The search screen receives the tag's name, not its id, under the "tag" extra.
			intent.putExtra("tag", clickTag.mTag.name);

			// Activityの起動
			((BaseActivity)getActivity()).myStartActivity(intent);


		}
	}


	/**
	 * Handles the action button on every row type. Lock checks apply only when the viewer is
	 * neither the author nor in self-manage mode.
	 */
	class ImageviewActionClickLister implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			//自分の作品であるか新規登録以外はロックされていたら編集不可。
			if(!mIsSelf && !mSelfManageFlg && mNovel.is_all_tags_locked==1){
				// This check runs before the row type is looked at, so for other viewers a locked
				// work ignores every action tap, including ADD and LOCK_ALL.
				return;
			}

			int position = (Integer)v.getTag();
			TagInfo lastTag = mAdapter.getItem(position);

			switch (lastTag.mRowType) {
			case TAG:
				//自分の作品であるかまたは編集用途以外はロックされていたら編集不可。
		    	if(!mIsSelf && !mSelfManageFlg && lastTag.mTag.is_locked==1) {
		    		return;
		    	}

				//編集用はmanageのURL
				String url1 = mSelfManageFlg ? Constants.URL_BASE + "manage/manga/tag-update/id/"+ mNovel.id+"/tagid/"+lastTag.mTag.id : Constants.URL_BASE + "novel/"+mNovel.id+"/tag/update/id/"+lastTag.mTag.id;
				// Keys are query-string fragments and values are the messages paired with them;
				// both are handed to FragmentWebDialog along with the URL.
				HashMap<String,String> argMap = new HashMap<String,String>();
				argMap.put("?frm=update-tag", "タグを更新しました");
				argMap.put("?frm=delete-tag", "タグを削除しました");
				FragmentWebDialog.newInstance(FragmentMangaTag.this, url1,argMap).
				show(getChildFragmentManager(), "dialog");
				break;
			case ADD:
				//編集用はmanageのURL
				String url2 = mSelfManageFlg ? Constants.URL_BASE + "manage/manga/tag-update/id/"+ mNovel.id+"/tagid/new" : Constants.URL_BASE + "novel/"+mNovel.id+"/tag/update/id/new";
				HashMap<String,String> argMap2 = new HashMap<String,String>();
				argMap2.put("?frm=update-tag", "タグを追加しました");
				FragmentWebDialog.newInstance(FragmentMangaTag.this, url2,argMap2).
				show(getChildFragmentManager(), "dialog");
				break;
			case LOCK_ALL:
				// Toggles against mNovel, the work given at creation: 1 sends 0, and any other
				// value sends 1.
				int newIsLock = 1;
				if(mNovel.is_all_tags_locked==1){
					newIsLock = 0;
				}
				RequestQueue queue = TorneliaApplication.getRequestQueue();

				// PUTパラメータ
				Map<String, String> params = new HashMap<String, String>();
				params.put("is_all_tags_locked", String.valueOf(newIsLock));
				// The PUT goes to URL_BASE + "api/novel/<id>" with is_all_tags_locked as its only
				// parameter, in either mode.
				String url3 = Constants.URL_BASE + "api/novel/" + String.valueOf(mNovel.id);
		        queue.add(new ApiRequest<ApiResult>(
				        Request.Method.PUT,
		        		url3,
		        		params,
				        new Response.Listener<ApiResult>() {
		                    @Override
		                    public void onResponse(ApiResult result) {
		                    	// The response can arrive after the fragment has left its
		                    	// activity, so a null activity skips the refresh. The result is
		                    	// parsed as a PublicNovel, the class passed below, and handed to
		                    	// the host.
		                    	if (getActivity() == null) return;
		                    	((NovelBaseActivity)getActivity()).refresh((ApiDataStructure.PublicNovel) result.getApiData(), "tag");
		                    }
		                },
		                new Response.ErrorListener() {
		                    @Override
		                    public void onErrorResponse(VolleyError e) {
		                    	if (getActivity() == null) return;
		                    	Toast.makeText(getActivity(), "タグの設定に失敗しました。時間を置いてお試しください", Toast.LENGTH_SHORT).show();
		                    }
		                },
		                ApiDataStructure.PublicNovel.class,
						getActivity()
		        ));

				break;
			}
		}
	}
}

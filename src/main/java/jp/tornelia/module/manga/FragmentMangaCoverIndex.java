/*
 * Shows a manga's section index as a numbered list and opens the section the user taps. The index
 * URL does not depend on the page number, and getNextListViewData only hides the footer, so no
 * further page is asked for from here. The reply is read as ListNovelIndex. On success the whole
 * list is handed to the hosting NovelBaseActivity. A tap stores the same list in
 * TmpListNovelIndexHolder under the novel id and starts MangaSectionActivity with the tapped
 * position and the novel.
 */
package jp.tornelia.module.manga;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentListBase2;
import jp.tornelia.common.FragmentNovelListBase;
import jp.tornelia.models.TmpListNovelIndexHolder;
import jp.tornelia.module.novel.NovelBaseActivity;

public class FragmentMangaCoverIndex extends FragmentNovelListBase {

	private static final String	TAG	= "FragmentNovelIndex";
	/**
	 * Read from the "PublicNovel" argument in onCreate. getUrl and the click handler both
	 * dereference it, so that argument has to be present.
	 */
	protected ApiDataStructure.PublicNovel mNovel;

	@Override
	public String getUrl(int page) {
		// The page argument is ignored: for id 42 every page gives URL_BASE +
		// "api/novel/42/index".
		return Constants.URL_BASE + "api/novel/" + mNovel.id + "/index";	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNovel = getArguments().getParcelable("PublicNovel");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void initAdapter(Activity activity) {
		mAdapter = new NovelListAdapter(activity);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		NovelListAdapter adapter = (NovelListAdapter) getAdapter();
		List<ApiDataStructure.NovelIndex> listNI = adapter.getData();

		Intent intent = new Intent();
		intent.setClass(getActivity().getApplicationContext(), MangaSectionActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("PublicNovel", (Parcelable) mNovel);
		// The list goes through the holder rather than the intent. The cast needs getData to
		// return an ArrayList, or a ClassCastException is thrown.
		TmpListNovelIndexHolder.setData(mNovel.id, (ArrayList<ApiDataStructure.NovelIndex>) listNI);
		((BaseActivity)getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
	}

	@Override
	public void getNextListViewData() {
		// Paging is turned off: the footer is hidden and nothing more is loaded.
		hideFooter();
	}

	@Override
	public Class<?> getApiRequestDataClass() {
		return ApiDataStructure.ListNovelIndex.class;
	}

	@Override
	public void onDataRequestEnd(Boolean isSucceeded) {
		// After a failed request the activity's index list is left as it was.
		if(isSucceeded){
			NovelListAdapter adapter = (NovelListAdapter) getAdapter();
			List<ApiDataStructure.NovelIndex> listNI = adapter.getData();
			
			((NovelBaseActivity)getActivity()).setNovelIndexList(listNI);
		}
	}
	
	public static class NovelListAdapter extends FragmentListBase2.MyListAdapter<ApiDataStructure.NovelIndex> {

		public NovelListAdapter(Context context) {
			super(context);
		}

		static class ViewHolder {
			TextView	textTitle;
			TextView	textSeq;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_novel_index, parent, false);

				holder = new ViewHolder();
				holder.textTitle = (TextView) convertView.findViewById(R.id.section_title);
				holder.textSeq = (TextView) convertView.findViewById(R.id.section_seq);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			ApiDataStructure.NovelIndex item = this.getItem(position);
			holder.textTitle.setText(item.title);
			// The number shown is the row position plus one, so row 0 shows "1"; it is not taken
			// from the item.
			holder.textSeq.setText(String.valueOf(position + 1));

			return convertView;
		}

		@Override
		public List<ApiDataStructure.NovelIndex> convertApiStructureToList(ApiDataStructure.ApiStructure data) {
			// The cast compiles as a List return, so ListNovelIndex is itself the list of entries.
			return (ApiDataStructure.ListNovelIndex)data;
		}
	}
}

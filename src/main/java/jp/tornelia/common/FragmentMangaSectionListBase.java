/*
 * Lists the sections of one manga as a single page, numbered from 1. onCreate takes the manga from
 * the fragment arguments. The base class runs the request with ListMangaSection as the result
 * type, and the adapter shows each section's title with its position. Overriding
 * getNextListViewData to only hide the footer stops scrolling from requesting further pages.
 */
package jp.tornelia.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;

public abstract class FragmentMangaSectionListBase extends FragmentListBase2 {

	private static final String TAG = "FragmentNovelListBase";
	protected ApiDataStructure.PublicNovel mNovel;

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Expects the arguments to hold a "PublicNovel" parcelable, which is kept for subclasses.
		mNovel = (ApiDataStructure.PublicNovel) args.getParcelable("PublicNovel");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the page-1 request started in onCreateView is still pending, the loading flag makes
		// this call return without sending a second request.
		getListViewData();
	}

	@Override
	public void initAdapter(Activity activity) {
		mAdapter = new MangaSectionListAdapter(activity);
	}

	@Override
	public void getNextListViewData() {
		hideFooter();
	}

	public static class MangaSectionListAdapter
			extends
				FragmentListBase2.MyListAdapter<ApiDataStructure.MangaSection> {

		public MangaSectionListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_novel_index,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textTitle = (TextView) convertView
						.findViewById(R.id.section_title);
				viewHolder.textSeq = (TextView) convertView
						.findViewById(R.id.section_seq);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ApiDataStructure.MangaSection content = getItem(position);
			viewHolder.textTitle.setText(content.title);
			// The number shown is the 1-based row position, not a value from the data.
			viewHolder.textSeq.setText(String.valueOf(position + 1));
			return convertView;
		}

		@Override
		public List<ApiDataStructure.MangaSection> convertApiStructureToList(ApiDataStructure.ApiStructure obj) {
			// The result object is itself the section list, so after the cast it is returned as
			// is.
			return ((ApiDataStructure.ListMangaSection) obj);
		}

		static class ViewHolder {
			TextView textTitle;
			TextView textSeq;
		}

	}

	@Override
	public Class<?> getApiRequestDataClass() {
		return ApiDataStructure.ListMangaSection.class;
	}

	@Override
	public String getUrl(int queryPageNum) {
		return null;
	}
}

/*
 * Lists the works of one series. onCreate reads the series id, getUrl builds each page request
 * from it, and onCreateView can wrap the base list under a series title. A tap opens the cover
 * screen that matches the item's content type and passes the whole item as a parcel.
 */
package jp.tornelia.module.novel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelListBase;
import jp.tornelia.module.manga.MangaCoverActivity;

/**
 * シリーズ小説のフラグメント
 * 
 * 
 */
public class FragmentNovelListSeries extends FragmentNovelListBase {
	private int mSeriesId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing 'SeriesId' reads as 0 through Bundle.getInt, and the requests then go to
		// api/series/0/novel.
		mSeriesId = getArguments().getInt("SeriesId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		String title = getArguments().getString("title");
		// With a null or empty title no header layout is inflated, and the bare list view is
		// returned.
		if (title != null && title.length() > 0) {
			View tView = inflater.inflate(R.layout.fragment_novel_list_series, container, false);
			// 作品のタイトル名
			TextView seriesName = ((TextView) tView.findViewById(R.id.series_name));
			seriesName.setText(title);
			// ListView
			ViewGroup viewgroup = ((ViewGroup) tView.findViewById(R.id.layoutListviewContainer));
			// The list view moves into the header layout, and the header layout is returned in its
			// place.
			viewgroup.addView(view);
			view = tView;
		}
		return view;
	}

	/**
	 * ロード時のパラメータ
	 */
	@Override
	public String getUrl(int page) {
		return Constants.URL_BASE + "api/series/" + mSeriesId + "/novel?p=" + page;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ApiDataStructure.PublicNovel publicNovel = ((NovelListAdapter) mAdapter).getItem(position);
		// content_type values other than novel and manga are ignored, so a tap on such an item
		// does nothing.
		if (publicNovel.content_type.equals("novel")) {
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), NovelCoverActivity.class);
			intent.putExtra("PublicNovel", (Parcelable) publicNovel);
			((BaseActivity) getActivity()).myStartActivity(intent);
		} else if (publicNovel.content_type.equals("manga")) {
			Intent intent = new Intent();
			intent.setClass(getActivity().getApplicationContext(), MangaCoverActivity.class);
			intent.putExtra("PublicNovel", (Parcelable) publicNovel);
			((BaseActivity) getActivity()).myStartActivity(intent);
		}
	}
}

/*
 * Lists the bookmarks kept on the device under the manga key, loaded by MyCursorLoader under
 * loader id 1 on the activity's loader manager so it does not collide with the novel list's id 0.
 * Each finished load swaps its cursor into BookmarkCursorAdapter, which turns each row into a
 * PublicNovel and fills the shared bookmark row layout. Here section_seq is treated as 0-based:
 * the row shows it plus 1, and goToManga passes it unchanged as the section position. A tap, or
 * the popup's read item, opens the manga cover and section screens. Delete removes the row by its
 * _ID and restarts loader 1.
 */
package jp.tornelia.module.person;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import jp.tornelia.Constants;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.models.BookmarkData;
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.manga.MangaSectionActivity;
import jp.tornelia.util.SimpleCursorLoader;

public class FragmentManageBookmarkLocalManga extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

	/**
	 * bindView is overridden without calling super, so these column mappings are passed to the
	 * constructor but are not used to fill the row.
	 */
	static final String[] FROM = { BaseColumns._ID,};
	static final int[] TO = { 0, 1 };
	private SimpleCursorAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts with no cursor; rows appear only after onLoadFinished swaps one in.
		mAdapter = new BookmarkCursorAdapter(getActivity(), R.layout.row_bookmark, null, FROM, TO);
		setListAdapter(mAdapter);
		// Id 1 keeps this loader apart from the novel bookmark list's id 0 on the same activity
		// manager; reloadListViewData must restart the same id.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
		setEmptyText("データがありません");
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    ////////////////////////////////////////////////////////////////////////////

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// id and args are ignored; every load runs the same manga query.
		return new MyCursorLoader(getActivity());
	}

	public static class MyCursorLoader extends SimpleCursorLoader {
		Context	mContext;

		public MyCursorLoader(Context context) {
			super(context);
			mContext	= context;
		}
		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's background thread and asks BookmarkData for its list under the
			// manga key.
			return new BookmarkData(mContext).getListOrderByIdDesc("manga");
		}
	}

	private static class BookmarkCursorAdapter extends SimpleCursorAdapter {
		Context	mContext;
		/**
		 * Kept because newView inflates the layout itself.
		 */
		int mLayout;
		
		/**
		 * Only this five-argument constructor is used in this file, with a null cursor.
		 */
		@SuppressWarnings("deprecation")
		public BookmarkCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mLayout = layout;
			mContext = context;
		}

		@SuppressLint("NewApi")
		public BookmarkCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mLayout = layout;
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(mLayout, parent, false);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			// rowFilter maps the cursor's current row to a PublicNovel; manga rows reuse the novel
			// data type and the bookmark row layout.
			ApiDataStructure.PublicNovel data = BookmarkData.rowFilter(cursor);
			// No view holder is used, so each bind looks up every child view again and reapplies
			// the background alpha.
			TextView mTextViewTitle			= (TextView) view.findViewById(R.id.textViewTitle);
			NetworkImageView mImageViewThumb	= (NetworkImageView) view.findViewById(R.id.imageViewThumb);
			TextView mTextViewAuthor		= (TextView) view.findViewById(R.id.textViewAuthor);
			TextView mTextViewUpdateTime	= (TextView) view.findViewById(R.id.textViewUpdateTime);
			TextView mTextViewBookmarkInfo	= (TextView) view.findViewById(R.id.textViewBookmarkInfo);
			TextView mTextViewComp			= (TextView) view.findViewById(R.id.textViewComp);
			TextView mTextViewSeries			= (TextView) view.findViewById(R.id.textViewSeries);
			ImageView mImageViewBookmark	= (ImageView) view.findViewById(R.id.imageViewBookmark);

			mImageViewBookmark.getBackground().setAlpha(100);

			mTextViewTitle.setText(	data.title);
			mTextViewAuthor.setText(data.author+" 著");
			mTextViewUpdateTime.setText(data.update_time);
			// The stored seq is shown plus 1; seq 0 of latest 12 with title X reads 1/12ページ 「X」から.
			mTextViewBookmarkInfo.setText((data.section_seq+1) + "/" + data.latest_section_seq + "ページ 「"+data.section_title+"」から");

			if (data.novel_images != null) mImageViewThumb.setImageUrl(data.novel_images.thumb.url, VolleyHelper.getImageLoader());
			else mImageViewThumb.setImageUrl(null, VolleyHelper.getImageLoader());
			if (data.is_completed == 1) {
				mTextViewComp.setText("完結");
				mTextViewComp.setVisibility(View.VISIBLE);
			} else {
				mTextViewComp.setVisibility(View.GONE);
			}
			if (data.series != null && data.series.title.length() > 0) {
				mTextViewSeries.setText(data.series.title);
				mTextViewSeries.setVisibility(View.VISIBLE);
			} else {
				mTextViewSeries.setVisibility(View.INVISIBLE);
			}
		}
	}
	
    ////////////////////////////////////////////////////////////////////////////

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns the cursors it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here keeps the adapter from reading one the loader is about to
		// release.
		mAdapter.swapCursor(null);
	}

    ////////////////////////////////////////////////////////////////////////////

	private void goToManga(int position) {
		// The adapter returns its cursor moved to this row, so rowFilter reads that row.
		Cursor aCursor = (Cursor) getListAdapter().getItem(position);
		ApiDataStructure.PublicNovel data = BookmarkData.rowFilter(aCursor);
		
		int sectionPosition;
		// section_seq is passed unchanged as the position, matching the plus-1 display: seq 0 is
		// shown as page 1 and opens position 0.
		sectionPosition = data.section_seq;
		if (sectionPosition < -1) {
			sectionPosition = 0;
		}

		Intent intent = new Intent();
		intent.setClass(getActivity(), MangaCoverActivity.class);
		intent.putExtra("PublicNovel", (Parcelable) data);
		((BaseActivity) getActivity()).myStartActivity(intent);

		Intent intent2 = new Intent();
		intent2.setClass(getActivity(), MangaSectionActivity.class);
		intent2.putExtra("PublicNovel", (Parcelable) data);
		intent2.putExtra("position", sectionPosition);
		((BaseActivity) getActivity()).myStartActivity(intent2, Constants.ANIMATION_TYPE_UPDOWN);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		goToManga(position);
	}

    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {

		PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_bookmark, popup.getMenu());
        popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
	        public boolean onMenuItemClick(MenuItem item)
	        {	        	switch (item.getItemId()) {
	        	case R.id.popupMenuDelete:
	        		
	        		// The value in the row's _ID column is the key passed to deleteById, together
	        		// with the manga kind.
	        		Cursor aCursor = (Cursor) getListAdapter().getItem(position);
					int col = aCursor.getColumnIndex(BaseColumns._ID);
					new BookmarkData(getActivity()).deleteById(aCursor
							.getInt(col), "manga");
					// Restarting loader 1 runs the query again, so the deleted row drops out when
					// the new cursor arrives.
					reloadListViewData();
		        	break;
	        	case R.id.popupMenuNovelRead:
	        		goToManga(position);
	        		break;
	        	}
	        	return true;
	        }
		});
		
        // Consuming the long press keeps onListItemClick from also firing for the same touch.
        return true;
	}

    public void reloadListViewData() {
		// Must use id 1, the same id initLoader registered in onActivityCreated.
		getActivity().getSupportLoaderManager().restartLoader(1, null, this);
    }
}

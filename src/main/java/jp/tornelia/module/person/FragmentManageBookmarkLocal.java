/*
 * Lists the bookmarks kept on the device under the novel key, loaded off the main thread by
 * MyCursorLoader under loader id 0 on the activity's loader manager. Each finished load swaps its
 * cursor into BookmarkCursorAdapter. Its bindView turns every row into a PublicNovel with
 * BookmarkData.rowFilter and fills the same row layout used for server bookmarks. A tap, or the
 * popup's read item, opens the cover screen and then the section screen. The popup's delete item
 * removes the row by its _ID and restarts the loader so the list is queried again.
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
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelSectionActivity;
import jp.tornelia.util.SimpleCursorLoader;

public class FragmentManageBookmarkLocal extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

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
		// Starts with no cursor; the list stays empty until onLoadFinished supplies one.
		mAdapter = new BookmarkCursorAdapter(getActivity(), R.layout.row_bookmark, null, FROM, TO);
		setListAdapter(mAdapter);
		// Loader id 0 on the activity's manager; reloadListViewData restarts the same id, and the
		// manga list uses id 1 so the two lists do not share a loader.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
		// This text appears whenever the adapter has no rows, including before the first load
		// finishes.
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
		// id and args are ignored; every load runs the same query.
		return new MyCursorLoader(getActivity());
	}

	public static class MyCursorLoader extends SimpleCursorLoader {
		/**
		 * Kept so loadInBackground can open BookmarkData with it.
		 */
		Context	mContext;

		public MyCursorLoader(Context context) {
			super(context);
			mContext	= context;
		}
		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's background thread and asks BookmarkData for its list under the
			// novel key.
			return new BookmarkData(mContext).getListOrderByIdDesc("novel");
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
			// attachToRoot is false because the list view adds the row itself.
			View view = inflater.inflate(mLayout, parent, false);
			return view;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			// rowFilter maps the cursor's current row to a PublicNovel, so the binding below fills
			// the same fields as the server list's adapter.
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
			// section_seq is shown as stored; seq 4 of latest 12 with title X reads 4/12ページ 「X」から.
			mTextViewBookmarkInfo.setText(data.section_seq + "/" + data.latest_section_seq + "ページ 「"+data.section_title+"」から");

			// A null URL clears any thumbnail left on a reused row when the novel has no images.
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
		// swapCursor, unlike changeCursor, does not close the old cursor; the loader owns the
		// cursors it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here keeps the adapter from reading one the loader is about to
		// release.
		mAdapter.swapCursor(null);
	}

    ////////////////////////////////////////////////////////////////////////////

	private void goToNovel(int position) {
		// The adapter returns its cursor moved to this row, so rowFilter reads that row.
		Cursor aCursor = (Cursor) getListAdapter().getItem(position);
		ApiDataStructure.PublicNovel data = BookmarkData.rowFilter(aCursor);
		
		int sectionPosition;
		// section_seq minus 1 is sent as the section screen's position, so seq 4 opens position 3.
		sectionPosition = data.section_seq - 1;
		if (sectionPosition < -1) {
			sectionPosition = 0;
		}

		Intent intent = new Intent();
		intent.setClass(getActivity(), NovelCoverActivity.class);
		intent.putExtra("PublicNovel", (Parcelable) data);
		((BaseActivity) getActivity()).myStartActivity(intent);

		Intent intent2 = new Intent();
		intent2.setClass(getActivity(), NovelSectionActivity.class);
		intent2.putExtra("PublicNovel", (Parcelable) data);
		intent2.putExtra("position", sectionPosition);
		((BaseActivity) getActivity()).myStartActivity(intent2, Constants.ANIMATION_TYPE_UPDOWN);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		goToNovel(position);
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
	        		// with the novel kind.
	        		Cursor aCursor = (Cursor) getListAdapter().getItem(position);
					int col = aCursor.getColumnIndex(BaseColumns._ID);
					new BookmarkData(getActivity()).deleteById(aCursor
							.getInt(col), "novel");
					// Restarting loader 0 runs loadInBackground again, so the deleted row drops
					// out when the new cursor arrives.
					reloadListViewData();
		        	break;
	        	case R.id.popupMenuNovelRead:
	        		goToNovel(position);
	        		break;
	        	}
	        	return true;
	        }
		});
		
        // Consuming the long press keeps onListItemClick from also firing for the same touch.
        return true;
	}

    public void reloadListViewData() {
		// Uses id 0, the same id initLoader registered, so this fragment stays the callback.
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);
    }
}

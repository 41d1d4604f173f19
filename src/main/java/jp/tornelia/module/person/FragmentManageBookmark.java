/*
 * Shows the bookmarks returned by the server's bookmark API as a paged list. FragmentNovelListBase
 * asks getUrl for each page's address and initAdapter for the adapter that draws the rows. A tap,
 * or the popup's read item, goes through goToNovel, which sends the row's PublicNovel to the cover
 * screen and then to the section screen at the bookmarked section. A long press opens a popup
 * whose delete item sends an HTTP DELETE for the row's id and reloads the list when it succeeds.
 * Both paths store the chosen row in mSelectedNovel.
 */
package jp.tornelia.module.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.R;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.api.VolleyHelper;
import jp.tornelia.common.BaseActivity;
import jp.tornelia.common.FragmentNovelListBase;
import jp.tornelia.module.novel.NovelCoverActivity;
import jp.tornelia.module.novel.NovelSectionActivity;

public class FragmentManageBookmark extends FragmentNovelListBase implements AdapterView.OnItemLongClickListener {

	/**
	 * Last row tapped or long-pressed, set by goToNovel and onItemLongClick; nothing in this file
	 * reads it.
	 */
	ApiDataStructure.PublicNovel mSelectedNovel;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Done after super.onActivityCreated so the list view exists; the fragment itself handles
		// long presses through onItemLongClick.
		getListView().setOnItemLongClickListener(this);
	}
	
	@Override
	public String getUrl(int page) {
		// The page number goes in the p query parameter, so page 2 requests Constants.URL_BASE
		// followed by api/bookmark/?p=2.
		String url = Constants.URL_BASE + "api/bookmark/?p="	+ String.valueOf(page)	;
		Log.d("Bookmark",url);
		return url;
	}

	@Override
	public void initAdapter(Activity activity) {

		// Stored in the inherited mAdapter; getAdapter is later cast to NovelListAdapter, which
		// this adapter extends.
		mAdapter = new BookmarkMangaListAdapter(activity);

	}

    ////////////////////////////////////////////////////////////////////////////

	private void goToNovel(int position) {
		// The cast works because initAdapter installed a BookmarkMangaListAdapter, a
		// NovelListAdapter subclass.
		ApiDataStructure.PublicNovel data = ((NovelListAdapter) getAdapter()).getItem(position);
		mSelectedNovel = data;

		int sectionPosition;
		// section_seq is shown 1-based on the row, so subtracting 1 gives the section screen a
		// 0-based position. Seq 3 opens position 2; seq 0 (no page) opens position 0.
		sectionPosition = data.section_seq - 1;
		if (sectionPosition < 0) {
			sectionPosition = 0;
		}

		// The cover screen is requested first and the section screen second, both with the same
		// PublicNovel parcel; only the second carries the position and the up-down animation.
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	// Menuをインフレートし、アクションバーを設定
	{
		super.onCreateOptionsMenu(menu, inflater);
		displayTitle("しおり");
	}

    ////////////////////////////////////////////////////////////////////////////

	public static class BookmarkMangaListAdapter extends NovelListAdapter {

		public BookmarkMangaListAdapter(Context context) {
			super(context);
		}

		/**
		 * Holds the row's child views in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		static class ViewHolder{
			TextView mTextViewTitle;
			NetworkImageView mImageViewThumb;
			TextView mTextViewAuthor;
			TextView mTextViewUpdateTime;
			TextView mTextViewBookmarkInfo;
			TextView mTextViewComp;
			TextView mTextViewSeries;
			ImageView mImageViewBookmark;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.row_bookmark, parent, false);
				holder = new ViewHolder();
				holder.mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
				holder.mImageViewThumb = (NetworkImageView) v.findViewById(R.id.imageViewThumb);
				holder.mTextViewAuthor = (TextView) v.findViewById(R.id.textViewAuthor);
				holder.mTextViewUpdateTime = (TextView) v.findViewById(R.id.textViewUpdateTime);
				holder.mTextViewBookmarkInfo = (TextView) v.findViewById(R.id.textViewBookmarkInfo);
				holder.mTextViewComp = (TextView) v.findViewById(R.id.textViewComp);
				holder.mTextViewSeries = (TextView) v.findViewById(R.id.textViewSeries);
				holder.mImageViewBookmark = (ImageView) v.findViewById(R.id.imageViewBookmark);
				// Set only when a row is first inflated; recycled rows keep the reduced background
				// alpha of 100 out of 255.
				holder.mImageViewBookmark.getBackground().setAlpha(100);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ApiDataStructure.PublicNovel data = getItem(position);
			holder.mTextViewTitle.setText(data.title);
			holder.mTextViewAuthor.setText(data.author + " 著");
			holder.mTextViewUpdateTime.setText(data.update_time);
			// For section_seq 3, latest_section_seq 10 and section_title X the text reads 3/10ページ
			// 「X」から.
			holder.mTextViewBookmarkInfo.setText(data.section_seq + "/"
					+ data.latest_section_seq + "ページ 「"
					+ data.section_title + "」から");

			// A null URL is set when there are no images so a recycled row does not keep the
			// previous novel's thumbnail.
			if (data.novel_images != null) holder.mImageViewThumb.setImageUrl(data.novel_images.thumb.url, VolleyHelper.getImageLoader());
			else holder.mImageViewThumb.setImageUrl(null, VolleyHelper.getImageLoader());
			// Only the value 1 shows the completed label; for any other value GONE removes the
			// label and its space.
			if (data.is_completed == 1) {
				holder.mTextViewComp.setText("完結");
				holder.mTextViewComp.setVisibility(View.VISIBLE);
			} else {
				holder.mTextViewComp.setVisibility(View.GONE);
			}
			// INVISIBLE hides the series label but keeps its space in the row.
			if (data.series != null && data.series.title.length() > 0) {
				holder.mTextViewSeries.setText(data.series.title);
				holder.mTextViewSeries.setVisibility(View.VISIBLE);
			} else {
				holder.mTextViewSeries.setVisibility(View.INVISIBLE);
			}

			return v;
		}

	}

    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
	    // Kept both in the field and in a final local so the menu listener below can read the
	    // novel's id.
	    final ApiDataStructure.PublicNovel novel = mSelectedNovel	= ((NovelListAdapter) getAdapter()).getItem(position);
		PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_bookmark, popup.getMenu());
        popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
	        public boolean onMenuItemClick(MenuItem item)
	        {	        	switch (item.getItemId()) {
	        	case R.id.popupMenuDelete:
	        		
	            	// DELETE to api/bookmark/ followed by the novel's id, with no body; the list
	            	// reloads only on success.
	            	TorneliaApplication.getRequestQueue().add(new ApiRequest(Request.Method.DELETE, 
	            			Constants.URL_BASE + "api/bookmark/" + novel.id , null,
	            			new Response.Listener<ApiResult>() {
								@Override
								public void onResponse(ApiResult response) {
									// The response can arrive after the fragment has left its
									// activity; getActivity is then null and the callback stops
									// before using it.
									if (getActivity() == null) return;
									reloadListViewData();
									Toast.makeText(getActivity(), "しおりを削除しました", Toast.LENGTH_SHORT).show();
								}
	            			},  new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (getActivity() == null) return;
									Toast.makeText(getActivity(), "しおりの削除に失敗しました", Toast.LENGTH_SHORT).show();
								}
	            			}, null, getActivity()));

		        	break;
	        	case R.id.popupMenuNovelRead:
	        		goToNovel(position);
	        		break;
	        	}
	        	// Returns true for every item id, so the click counts as handled even for ids not
	        	// listed.
	        	return true;
	        }
		});
		
        // Consuming the long press keeps onListItemClick from also firing for the same touch.
        return true;
	}

}

/*
 * Lists manga bookmarks page by page from the bookmark API, and lets the user open the bookmarked
 * page or remove a bookmark. The base list fragment calls getUrl for each page and initAdapter
 * once to build BookmarkListAdapter, which fills each row. A tap goes straight to goToNovel. A
 * long-press opens a popup instead: its delete entry sends a DELETE request and reloads the list
 * on success, and its read entry calls the same goToNovel. Both paths record the chosen row in
 * mSelectedNovel.
 */
package jp.tornelia.module.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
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
import jp.tornelia.module.manga.MangaCoverActivity;
import jp.tornelia.module.manga.MangaSectionActivity;

/**
 *
 *  ブックマーク 
 *
 */
public class FragmentManageBookmarkManga extends FragmentNovelListBase implements AdapterView.OnItemLongClickListener {
	
	// 長押しした際に選択されたnovel
	ApiDataStructure.PublicNovel mSelectedNovel;

	/**
	 * The long-click listener needs the list view that the base class sets up, so it is registered
	 * only after super has run.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 記事長押し
		getListView().setOnItemLongClickListener(this);
	}
	
	@Override
	public String getUrl(int page) {
		// The page number is appended as given, so page 2 asks for
		// "api/bookmark/?p=2&content_type=manga" under URL_BASE.
		return Constants.URL_BASE + "api/bookmark/?p="+String.valueOf(page)+"&content_type=manga";
	}

	@Override
	public void initAdapter(Activity activity) {
		// mAdapter must be assigned here, because goToNovel and onItemLongClick read rows back
		// through getAdapter() and cast them to NovelListAdapter.
		mAdapter = new BookmarkListAdapter(activity);
	}
	
	
	/**
	 * Looks up the row's novel and starts two screens in order: the cover, then the section screen
	 * at the bookmarked page.
	 */
	private void goToNovel(int position) {
		// Viewを開く
		ApiDataStructure.PublicNovel novel = ((NovelListAdapter)getAdapter()).getItem(position);
		// Recorded on taps as well as long-presses, so it always holds the last row opened or
		// pressed.
		mSelectedNovel = novel;
		
		// section_seq is turned into a position by subtracting 1, so section_seq 3 gives position
		// 2. section_seq 0 (no page, e.g. the bookmarked one was removed) opens position 0.
		int section = novel.section_seq-1;
		// Clamping keeps the position from going negative, so both section_seq 0 and section_seq 1
		// open position 0.
		if(section < 0) {
			section = 0;
		}
		
		// Viewを開く
		Intent intent = new Intent();
		// The cover screen is started first, then the section screen, both with the same novel.
		// The section screen gets the computed position and the up-down animation type.
		intent.setClass(getActivity(), MangaCoverActivity.class);
		// PublicNovel is cast to Parcelable for putExtra; if it did not implement Parcelable, the
		// cast would throw ClassCastException.
		intent.putExtra("PublicNovel", (Parcelable) novel);
		((BaseActivity)getActivity()).myStartActivity(intent);
		
		// セクション
		intent = new Intent();
		// A fresh Intent is built so that the section screen does not inherit the cover's class
		// and extras.
		intent.setClass(getActivity(), MangaSectionActivity.class);
		intent.putExtra("PublicNovel", (Parcelable) novel);
		intent.putExtra("position", section);
		((BaseActivity)getActivity()).myStartActivity(intent, Constants.ANIMATION_TYPE_UPDOWN);
	}
	
	/**
	 * しおり用の行を表示するAdapter 
	 *
	 */
	public static class BookmarkListAdapter extends NovelListAdapter {

		public BookmarkListAdapter(Context context) {
			super(context);
		}
		
		/**
		 * Inflates row_bookmark only when there is no recycled row, and finds the row's views once
		 * through a ViewHolder. Every call then rewrites all fields, because a recycled row still
		 * shows its previous novel.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null) {
		        // inflate
				convertView = mInflater.inflate(R.layout.row_bookmark, parent, false);
				
				// ViewHolderを作成
				holder = new ViewHolder();

				holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
				holder.mImageViewThumb = (NetworkImageView) convertView.findViewById(R.id.imageViewThumb);
				holder.mTextViewAuthor = (TextView) convertView.findViewById(R.id.textViewAuthor);
				holder.mTextViewUpdateTime= (TextView) convertView.findViewById(R.id.textViewUpdateTime);
				holder.mTextViewBookmarkInfo= (TextView) convertView.findViewById(R.id.textViewBookmarkInfo);
				holder.mTextViewComp = (TextView) convertView.findViewById(R.id.textViewComp);
				holder.mTextViewSeries = (TextView) convertView.findViewById(R.id.textViewSeries);
				holder.mImageViewBookmark = (ImageView) convertView.findViewById(R.id.imageViewBookmark);
				// The alpha is set once per inflated row on a scale of 0 to 255, so 100 leaves the
				// bookmark background about 40% opaque.
				holder.mImageViewBookmark.getBackground().setAlpha(100);
				

				
				// ViewにHolderをタグづけ
				convertView.setTag(holder);
			}
			else {
				// 再生成
				holder = (ViewHolder) convertView.getTag();
			}
			
			// データを設定する
			final ApiDataStructure.PublicNovel data = getItem(position);
			holder.mTextViewTitle.setText(data.title);
			holder.mTextViewAuthor.setText(data.author+" 著");
			
			holder.mTextViewUpdateTime.setText(data.update_time);
			
			// With section_seq 3, latest_section_seq 10 and section_title "X", the label reads
			// "3/10ページ 「X」から".
			String info = data.section_seq + "/" +data.latest_section_seq;
			info += "ページ" +" 「" + data.section_title + "」から";
			holder.mTextViewBookmarkInfo.setText(info);
			
			// When novel_images is null the thumbnail a recycled row may still show is cleared.
			if(data.novel_images != null) {
				holder.mImageViewThumb.setImageUrl(data.novel_images.thumb.url,VolleyHelper.getImageLoader());
			} else {
				holder.mImageViewThumb.setImageUrl(null,VolleyHelper.getImageLoader());
			}
			
			// Only the exact value 1 shows the completed badge; any other value hides it and frees
			// its space.
			if (data.is_completed == 1){
				holder.mTextViewComp.setText("完結");
				holder.mTextViewComp.setVisibility(View.VISIBLE);
			}else{
				holder.mTextViewComp.setVisibility(View.GONE);
			}
			// A series with an empty title counts as no series.
			if (data.series != null && data.series.title.length() > 0) {
				holder.mTextViewSeries.setText(data.series.title);
				holder.mTextViewSeries.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row's layout the same whether or not a
				// series label is shown.
				holder.mTextViewSeries.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
		
		/**
		 * ViewHolder(高速化させるためのクラス) 
		 *
		 */
		static class ViewHolder {
			/**
			 * Each field is filled once when the row is inflated, then reused through the row's
			 * tag.
			 */
			TextView mTextViewTitle;
			NetworkImageView mImageViewThumb;
			TextView mTextViewAuthor;
			TextView mTextViewUpdateTime;
			TextView mTextViewBookmarkInfo;
			TextView mTextViewComp;
			TextView mTextViewSeries;
			ImageView mImageViewBookmark;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A plain tap skips the popup and opens the bookmarked page directly.
		goToNovel(position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The title is set each time the options menu is built, after the base class has added its
		// items.
		super.onCreateOptionsMenu(menu,inflater);
		
		// 画面タイトルを設定
		displayTitle("しおり");
	}

	
	/**
	 * Returns true to consume the long-press, so onListItemClick does not also fire for the same
	 * touch.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, final int position,
			long id) {
		
		// ポップアップ
		final ApiDataStructure.PublicNovel novel = ((NovelListAdapter)getAdapter()).getItem(position);		
		mSelectedNovel = novel;
		
		// ポップアップでしおり削除・作品を読む
		PopupMenu popup = new PopupMenu(getActivity(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_bookmark, popup.getMenu());
		popup.show();
		
		 // ポップアップ内のアイテムにリスナーを登録
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				switch (item.getItemId()) {
					// Removal is a DELETE to "api/bookmark/" followed by the novel's id, sent
					// through the shared request queue.
					case R.id.popupMenuDelete:
						// しおり解除
						TorneliaApplication.getRequestQueue()
							.add(new ApiRequest(Request.Method.DELETE,
								Constants.URL_BASE + "api/bookmark/"+novel.id,
								null,
								new Response.Listener<ApiResult>() {
									
									@Override
									public void onResponse(ApiResult response) {
										// The response can arrive after the fragment has left its
										// activity; returning early avoids reloading or toasting
										// without a context.
										if (getActivity() == null) return;
										// リロードする
										reloadListViewData();
										Toast.makeText(getActivity(), 
										"しおりを削除しました", Toast.LENGTH_SHORT).show();
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// The same detachment check is made on failure; the list
										// is left as it was.
										if (getActivity() == null) return;
										Toast.makeText(getActivity(), 
										"しおりの削除に失敗しました", Toast.LENGTH_SHORT).show();
									}
								},
								null,
								getActivity()));
						break;
					case R.id.popupMenuNovelRead:
						// Viewを開く
						goToNovel(position);
						break;
				}					
				// Returning true marks any chosen item as handled.
				return true;
			}		 
		});
		return true;
	}
}

/*
 * Stores reading bookmarks on the server and in the local database. Server writes are Volley POST
 * requests queued on the application's shared RequestQueue. moveBookmarkLocalToServer uploads
 * every local novel and manga bookmark and deletes each local row once its upload succeeds. The
 * local add methods fill ContentValues, serialize the PublicNovel into a blob, and insert through
 * BookmarkData, choosing the table by the novel's content_type.
 */
package jp.tornelia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import jp.tornelia.Constants;
import jp.tornelia.TorneliaApplication;
import jp.tornelia.TorneliaListener;
import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.api.ApiRequest;
import jp.tornelia.api.ApiResult;
import jp.tornelia.util.SerializerClass;

public class Bookmark {
	private Context mContext;

	public Bookmark(Context context) {
		mContext = context;
	}

	/**
	 * しおり情報を保存します
	 * 
	 * @param novelId
	 * @param sectionId
	 * @param listener
	 * @param errorListener
	 */
	public void addBookmarkToServer(int novelId, int sectionId, final TorneliaListener.TorneliaSuccessListener<ApiResult> listener, final TorneliaListener.TorneliaErrorListener errorListener) {
		RequestQueue requestQueue = TorneliaApplication.getRequestQueue();

		// For example, novel 12 with section 34 posts to URL_BASE +
		// "api/bookmark/12/?section_id=34". No body is sent.
		String url = Constants.URL_BASE + "api/bookmark/" + novelId + "/?section_id=" + sectionId;
		ApiRequest request = new ApiRequest(Request.Method.POST, url, null, new Response.Listener<ApiResult>() {
			@Override
			public void onResponse(ApiResult response) {
				if (listener != null) {
					listener.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The VolleyError's details are not passed on: the error listener always gets an
				// empty message, 0 and null. Either listener may be null.
				if (errorListener != null) {
					errorListener.onError("", 0, null);
				}
			}
		}, ApiDataStructure.NovelSection.class, mContext);

		requestQueue.add(request);
	}

	public void moveBookmarkLocalToServer() {
		final BookmarkData bookmarkData = new BookmarkData(mContext);
		ArrayList<HashMap> arrayList = new ArrayList<HashMap>();
		Cursor c;
		final Bookmark bkm = new Bookmark(mContext);

		// All rows are copied into maps, and each cursor is closed, before any request is sent.
		// The deletes happen later, inside the response callbacks.
		c = bookmarkData.getList("novel");
		while (c.moveToNext()) {
			int novel_id = c.getColumnIndex(BookmarkData.C_NOVEL_ID);
			int section_id = c.getColumnIndex(BookmarkData.C_SECTION_ID);
			int id = c.getColumnIndex(BookmarkData.C_ID);
			final HashMap map = new HashMap();
			map.put("id", c.getInt(id));
			map.put("novelId", c.getInt(novel_id));
			map.put("sectionId", c.getInt(section_id));
			map.put("type", "novel");
			arrayList.add(map);
		}
		c.close();

		c = bookmarkData.getList("manga");
		while (c.moveToNext()) {
			int novel_id = c.getColumnIndex(BookmarkData.C_NOVEL_ID);
			int section_id = c.getColumnIndex(BookmarkData.C_SECTION_ID);
			int id = c.getColumnIndex(BookmarkData.C_ID);
			final HashMap map = new HashMap();
			map.put("id", c.getInt(id));
			map.put("novelId", c.getInt(novel_id));
			map.put("sectionId", c.getInt(section_id));
			map.put("type", "manga");
			arrayList.add(map);
		}
		c.close();

		// One POST is queued per row, all at once, so they can complete in any order. A failed
		// upload leaves its row in place, so a later call retries it.
		for (HashMap map : arrayList) {
			final int id = (Integer) map.get("id");
			final String type = (String) map.get("type");
			bkm.addBookmarkToServer((Integer) map.get("novelId"), (Integer) map.get("sectionId"), new TorneliaListener.TorneliaSuccessListener<ApiResult>() {
				@Override
				public void onSuccess(ApiResult response) {
					// The row with this _id is deleted from its own table only: the two tables number
					// their rows separately.
					bookmarkData.deleteById(id, type);
				}
			}, new TorneliaListener.TorneliaErrorListener() {
				@Override
				public void onError(String errorMessage, int statusCode, Object tag) {
				}
			});
		}
	}

	/**
	 * 端末内DBにしおり情報を追加します
	 * 
	 * @param novel
	 * @param section
	 * @param listener
	 * @param errorListener
	 */
	public void addBookmarkToLocal(ApiDataStructure.PublicNovel novel, ApiDataStructure.NovelSection section, int latest_section_seq, final TorneliaListener.TorneliaSuccessListener<ApiResult> listener, final TorneliaListener.TorneliaErrorListener errorListener) {
		// The row is inserted with conflict replacement, and novel_id is UNIQUE in both tables. As
		// a result, each novel keeps only its latest bookmark. A content_type of "novel" selects
		// the novel table, and any other value selects the manga table.
		BookmarkData bookmarkData = new BookmarkData(mContext);
		ContentValues values = new ContentValues();
		values.put(BookmarkData.C_NOVEL_ID, novel.id);
		values.put(BookmarkData.C_SECTION_ID, section.id);
		values.put(BookmarkData.C_SECTION_TITLE, section.title);
		values.put(BookmarkData.C_SECTION_SEQ, section.seq);
		values.put(BookmarkData.C_LATEST_SECTION_SEQ, latest_section_seq);
		byte[] serized = SerializerClass.serializeObject(novel);
		if(serized == null){
			errorListener.onError("", 0, null);
		}
		values.put(BookmarkData.C_PUBLIC_NOVEL_OBJ, serized);
		bookmarkData.insert(values, novel.content_type);

		// Neither listener is null-checked here, and success is reported with a null result.
		listener.onSuccess(null);
	}

	/**
	 * 端末内DBにしおり情報を追加します
	 * 
	 * @param novel
	 * @param index
	 * @param listener
	 * @param errorListener
	 */
	public void addBookmarkToLocal(ApiDataStructure.PublicNovel novel, ApiDataStructure.NovelIndex index, int latest_section_seq, final TorneliaListener.TorneliaSuccessListener<ApiResult> listener, final TorneliaListener.TorneliaErrorListener errorListener) {
		// Same as the NovelSection overload, but the section id, title and sequence come from the
		// NovelIndex.
		BookmarkData bookmarkData = new BookmarkData(mContext);
		ContentValues values = new ContentValues();
		values.put(BookmarkData.C_NOVEL_ID, novel.id);
		values.put(BookmarkData.C_SECTION_ID, index.id);
		values.put(BookmarkData.C_SECTION_TITLE, index.title);
		values.put(BookmarkData.C_SECTION_SEQ, index.seq);
		values.put(BookmarkData.C_LATEST_SECTION_SEQ, latest_section_seq);
		byte[] serized = SerializerClass.serializeObject(novel);
		if(serized == null){
			errorListener.onError("", 0, null);
		}
		values.put(BookmarkData.C_PUBLIC_NOVEL_OBJ, serized);
		bookmarkData.insert(values, novel.content_type);

		listener.onSuccess(null);
	}
	
	/**
	 * マンガ用
	 * 
	 * @param novel
	 * @param index
	 * @param latest_section_seq
	 * @param listener
	 * @param errorListener
	 */
	public void addMangaBookmarkToLocal(ApiDataStructure.PublicNovel novel, ApiDataStructure.NovelIndex index, int latest_section_seq, final TorneliaListener.TorneliaSuccessListener<ApiResult> listener, final TorneliaListener.TorneliaErrorListener errorListener) {
		// Identical to the NovelIndex overload of addBookmarkToLocal. The table is still chosen by
		// novel.content_type, not by this method's name.
		BookmarkData bookmarkData = new BookmarkData(mContext);
		ContentValues values = new ContentValues();
		values.put(BookmarkData.C_NOVEL_ID, novel.id);
		values.put(BookmarkData.C_SECTION_ID, index.id);
		values.put(BookmarkData.C_SECTION_TITLE, index.title);
		values.put(BookmarkData.C_SECTION_SEQ, index.seq);
		values.put(BookmarkData.C_LATEST_SECTION_SEQ, latest_section_seq);
		byte[] serized = SerializerClass.serializeObject(novel);
		if(serized == null){
			errorListener.onError("", 0, null);
		}
		values.put(BookmarkData.C_PUBLIC_NOVEL_OBJ, serized);
		bookmarkData.insert(values, novel.content_type);

		listener.onSuccess(null);
	}
}

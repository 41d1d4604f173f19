/*
 * Wraps the SQLite database that holds local bookmarks in two tables with the same columns. The
 * content type string "novel" selects the bookmark table, and any other string selects
 * mangabookmark. Writes open the writable database and close it afterwards. List methods return
 * open cursors that the caller must close, and rowFilter turns a cursor row back into a
 * PublicNovel.
 */
package jp.tornelia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.tornelia.api.ApiDataStructure;
import jp.tornelia.util.SerializerClass;

public class BookmarkData {
	// DB information
	static final String TAG = "BookmarkData";
	static final String DATABASE = "tornelia.db";
	static final String TABLE = "bookmark";
	static final String MANGA_TABLE = "mangabookmark";
	/**
	 * Raising this number runs onUpgrade on existing installs, which discards every stored
	 * bookmark.
	 */
	static final int VERSION = 13;
	// Column constants
	public static final String C_ID = "_id";
	public static final String C_NOVEL_ID = "novel_id";
	public static final String C_SECTION_ID = "section_id";
	public static final String C_SECTION_TITLE = "section_title";
	public static final String C_SECTION_SEQ = "section_seq";
	public static final String C_LATEST_SECTION_SEQ = "latest_section_seq";
	public static final String C_UPDATED_AT = "updated_at";
	public static final String C_PUBLIC_NOVEL_OBJ = "public_novel_obj";

	final DbHelper dbHelper;
	/**
	 * Empties both tables. Unlike the other write methods, this one leaves the database open.
	 */
	public void deleteAllData(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM "+TABLE);
		db.execSQL("DELETE FROM "+MANGA_TABLE);
	}

	public BookmarkData(Context c) {
		dbHelper = new DbHelper(c);
	}
	
	/**
	 * The cursor must be positioned on a row that has these columns. Section sequence, title and
	 * latest sequence are taken from the columns, overriding whatever the deserialized blob held.
	 */
	public static ApiDataStructure.PublicNovel rowFilter(Cursor cursor)
	{
		int c_novel_section_seq = cursor.getColumnIndex(BookmarkData.C_SECTION_SEQ);
		int c_novel_section_title = cursor.getColumnIndex(BookmarkData.C_SECTION_TITLE);
		int c_novel_latest_section_seq = cursor.getColumnIndex(BookmarkData.C_LATEST_SECTION_SEQ);
		ApiDataStructure.PublicNovel novel = (ApiDataStructure.PublicNovel)SerializerClass.deserializeObject(cursor.getBlob(cursor.getColumnIndex(BookmarkData.C_PUBLIC_NOVEL_OBJ)));
		novel.section_seq = cursor.getInt(c_novel_section_seq);
		novel.section_title = cursor.getString(c_novel_section_title);
		novel.latest_section_seq = cursor.getInt(c_novel_latest_section_seq);
		return novel;
	}

	/**
	 * Inserting with conflict replacement deletes the old row for a novel and adds a new one with
	 * a fresh _id. A re-bookmarked novel therefore moves to the front of this descending list.
	 */
	public Cursor getListOrderByIdDesc(String content_type) {
		return getList(false, content_type);
	}

	public Cursor getList(String content_type) {
		return getList(true, content_type);
	}
	
	/**
	 * ID順で取得します（ascがtrueなら昇順、falseなら降順）
	 * @return
	 */
	private Cursor getList(Boolean asc, String content_type) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql;
		if(content_type.equals("novel")){
			sql = "SELECT * FROM " + TABLE + " order by " + C_ID;
		}else{
			sql = "SELECT * FROM " + MANGA_TABLE + " order by " + C_ID;
		}

		if (asc == true) {
			sql += " asc";
		} else {
			sql += " desc";
		}
		// The cursor stays open and belongs to the caller.
		return db.rawQuery(sql, null);
	}

	public void close() {
		dbHelper.close();
	}

	public void insert(ContentValues values, String content_type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(content_type.equals("novel")){
			db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}else{
			db.insertWithOnConflict(MANGA_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.close();
	}

	public int deleteById(int id, String content_type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delNo;
		if(content_type.equals("novel")){
			// The id is an int concatenated into the WHERE clause. The method returns how many
			// rows were deleted, either 0 or 1.
			delNo = db.delete(TABLE, C_ID + "=" + id, null);
		}else{
			delNo = db.delete(MANGA_TABLE, C_ID + "=" + id, null);
		}
		db.close();
		return delNo;
	}

	/**
	 * Removes every row of the one table chosen by content_type.
	 */
	public void delete(String content_type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(content_type.equals("novel")){
			db.delete(TABLE, null, null);
		}else{
			db.delete(MANGA_TABLE, null, null);
		}
		db.close();
	}

	class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, DATABASE, null, VERSION);
		}
		//データベースファイルの新規作成時にテーブルを作ります
		@Override
		public void onCreate(SQLiteDatabase db) {
			// These literal table names must stay equal to TABLE and MANGA_TABLE. UNIQUE(novel_id)
			// is what makes the REPLACE inserts keep one row per novel.
			db.execSQL("CREATE TABLE bookmark ("+C_ID+" INTEGER primary key, "+
					C_NOVEL_ID+" int, "+
					C_SECTION_ID+" int, "+
					C_SECTION_TITLE+" string, "+
					C_SECTION_SEQ+" int, "+
					C_LATEST_SECTION_SEQ+" int, "+
					C_UPDATED_AT+ " int, "+
					C_PUBLIC_NOVEL_OBJ+" BLOB, "+
					"UNIQUE("+C_NOVEL_ID+"))");
			db.execSQL("CREATE TABLE mangabookmark ("+C_ID+" INTEGER primary key, "+
					C_NOVEL_ID+" int, "+
					C_SECTION_ID+" int, "+
					C_SECTION_TITLE+" string, "+
					C_SECTION_SEQ+" int, "+
					C_LATEST_SECTION_SEQ+" int, "+
					C_UPDATED_AT+ " int, "+
					C_PUBLIC_NOVEL_OBJ+" BLOB, "+
					"UNIQUE("+C_NOVEL_ID+"))");
		}

		//データベースファイルのアップグレード時に呼び出されます
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards the rows of both tables instead of migrating them.
			db.execSQL("drop table "+TABLE);
			// The "if exists" lets the upgrade succeed when the manga table is absent. The novel
			// table, however, must already exist.
			db.execSQL("drop table if exists "+MANGA_TABLE);
			onCreate(db);
		}
	}
}

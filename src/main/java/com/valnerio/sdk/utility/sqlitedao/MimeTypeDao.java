/*
 * Keeps a small SQLite table that maps file extensions to MIME types on top of BaseSqlite.
 * createTable creates the table and fills it from the fixed pairs, and getMimeType looks up one
 * extension against it.
 */
package com.valnerio.sdk.utility.sqlitedao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnerio.sdk.base.BaseSqlite;

/**
 * 文件扩展名与 MIME 类型对照表
 */
public class MimeTypeDao extends BaseSqlite {

	/**
	 * Pairs of extension without a dot and its MIME type, inserted in this order.
	 */
	private static final String[][] MIME_TYPES = {
			{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
			{"bmp", "application/x-bmp"}, {"mp4", "video/mp4"}, {"avi", "video/avi"},
			{"3gp", "video/3gpp"}, {"amr", "audio/amr"}, {"mp3", "audio/mp3"}, {"wav", "audio/wav"},
			{"pdf", "application/pdf"}, {"doc", "application/msword"},
			{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
			{"xls", "application/vnd.ms-excel"},
			{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
			{"ppt", "application/vnd.ms-powerpoint"},
			{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
			{"txt", "text/plain"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"}};

	public MimeTypeDao(Context context) {
		super(context);
	}

	@Override
	protected String getTableName() {
		return "tab_mimetype";
	}

	@Override
	protected void createTable() {
		SQLiteDatabase database = getDatabase();
		if (database == null) return;
		// COLLATE NOCASE lets "JPG" find the "jpg" row. Because extension is the primary key, a
		// repeated extension would fail its insert instead of adding a second row.
		database.execSQL("CREATE TABLE tab_mimetype (extension TEXT PRIMARY KEY COLLATE NOCASE, mimetype TEXT NOT NULL)");
		for (String[] mimeType : MIME_TYPES) {
			ContentValues values = new ContentValues();
			values.put("extension", mimeType[0]);
			values.put("mimetype", mimeType[1]);
			database.insert("tab_mimetype", null, values);
		}
	}

	/**
	 * @param extension 不带点的扩展名
	 * @return MIME 类型, null when unknown
	 */
	public String getMimeType(String extension) {
		// With no database or no extension, the lookup is skipped and gives null.
		if (getDatabase() == null || extension == null) return null;
		Cursor cursor = getDatabase().rawQuery("SELECT mimetype FROM tab_mimetype WHERE extension = ?",
				new String[]{extension});
		try {
			// The primary key allows at most one row per extension, so reading the first row is
			// enough, and the finally block closes the cursor on every path.
			return cursor.moveToNext() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void closeDataBase() {
		super.closeDataBase();
	}
}

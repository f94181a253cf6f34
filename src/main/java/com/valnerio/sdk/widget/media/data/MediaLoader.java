/*
 * Acts as LoaderManager callbacks over MediaStore's files table. onCreateLoader builds a selection
 * with one "=?" per media type, ORed together, plus a positive-size filter, sorted by date added,
 * newest first. onLoadFinished walks the cursor into Media objects. Each goes into the combined
 * folder and into one folder per parent directory, keyed by absolute path, and the list is handed
 * to the callback.
 */
package com.valnerio.sdk.widget.media.data;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valnerio.sdk.R;
import com.valnerio.sdk.widget.media.entity.Folder;
import com.valnerio.sdk.widget.media.entity.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从 MediaStore 读取图片和视频，按文件夹分组，新的在前；第一个文件夹是“全部”。
 * 内容变化时会再次回调。
 */
public class MediaLoader implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String[] PROJECTION = {
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.DISPLAY_NAME,
			MediaStore.Files.FileColumns.DATE_ADDED,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.SIZE,
			MediaStore.Files.FileColumns._ID};

	private final Context context;
	private final DataCallback callback;
	private final int allNameRes;
	private final int[] mediaTypes;

	public MediaLoader(Context context, DataCallback callback) {
		// The public constructor covers both images and videos; the package-private one lets
		// subclasses narrow the types.
		this(context, callback, R.string.media_all, Media.TYPE_IMAGE, Media.TYPE_VIDEO);
	}

	MediaLoader(Context context, DataCallback callback, int allNameRes, int... mediaTypes) {
		this.context = context;
		this.callback = callback;
		this.allNameRes = allNameRes;
		this.mediaTypes = mediaTypes;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		StringBuilder selection = new StringBuilder("(");
		// This has one slot per media type plus one for the size bound. For two types the
		// selection reads "(media_type=? OR media_type=?) AND _size>?" with args for image, video
		// and "0".
		String[] selectionArgs = new String[mediaTypes.length + 1];
		for (int i = 0; i < mediaTypes.length; i++) {
			if (i > 0) {
				selection.append(" OR ");
			}
			selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
			selectionArgs[i] = String.valueOf(mediaTypes[i]);
		}
		selection.append(") AND ").append(MediaStore.Files.FileColumns.SIZE).append(">?");
		selectionArgs[mediaTypes.length] = "0";
		return new CursorLoader(context, MediaStore.Files.getContentUri("external"), PROJECTION,
				selection.toString(), selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ArrayList<Folder> folders = new ArrayList<>();
		Folder allFolder = new Folder(context.getString(allNameRes));
		folders.add(allFolder);
		// Keying by absolute path keeps two directories with the same name apart. LinkedHashMap
		// keeps first-seen order, so folders follow the newest file in each.
		Map<String, Folder> byDir = new LinkedHashMap<>();
		if (cursor != null) {
			// The same cursor comes again on a reload, so start from the top.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
				// Rows with no path are skipped entirely and appear in no folder.
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				File parent = new File(path).getParentFile();
				// A path with no parent gets an empty folder name and shares the empty key.
				String dirName = parent == null ? "" : parent.getName();
				Media media = new Media(path,
						cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)),
						cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)),
						cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)),
						cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)),
						cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)),
						dirName);
				allFolder.addMedias(media);
				String key = parent == null ? "" : parent.getAbsolutePath();
				Folder folder = byDir.get(key);
				if (folder == null) {
					folder = new Folder(dirName);
					byDir.put(key, folder);
				}
				folder.addMedias(media);
			}
		}
		folders.addAll(byDir.values());
		// A new list is built on each delivery, so the combined folder is always first even when
		// the cursor is null or empty.
		callback.onData(folders);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}

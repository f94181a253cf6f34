package com.valnerio.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The host device's media store and camera app, for the screens that pick or take media. */
public final class TestMediaStore {
    /** Media store times: each file added is newer than the one before, so the picker lists it first. */
    private static long added = 1_700_000_000L;

    private TestMediaStore() {
    }

    /**
     * The device's media store, which the host system provides: rows of files that a test puts
     * on external storage (MediaStore.Files columns).
     */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " date_added INTEGER, media_type INTEGER, _size INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPathSegments().size() > 2) { // one file: content://media/external/file/<id>
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
            }
            Cursor cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, db.insert("files", null, values));
            getContext().getContentResolver().notifyChange(uri, null);
            return row;
        }

        /** MediaStore.scanFile: a file on external storage gets its row; answers its content Uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            File file = new File(arg);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, file.getPath());
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Files.FileColumns.SIZE, 0);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
            return out;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("files", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("files", values, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Starts the media store; call once per test before a picker opens. */
    public static void start() {
        Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
    }

    /** Puts the bytes on external storage under dir/name and adds the file to the media store. */
    public static File add(Context context, String dir, String name, int mediaType, String mimeType, byte[] bytes)
            throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, added++);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        values.put(MediaStore.Files.FileColumns.SIZE, bytes.length);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return file;
    }

    /** The camera app: writes the photo to the file behind the output the intent names. */
    public static void takePhoto(Intent capture, byte[] photo) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(output,
                new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            Files.write(new File(row.getString(0)).toPath(), photo);
        }
    }

    /** A small PNG picture. */
    public static byte[] png(int width, int height) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x60);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

/*
 * Shares one SQLite file, db/eweidb.db under FileUtils.getBaseDir(), among all subclasses; each
 * subclass names and creates its own table. The first instance opens that file, or first copies
 * the bundled eweidb.db asset there and then opens it. Each constructor checks sqlite_master for
 * the subclass's table and calls createTable when it is missing. getDatabase reopens the shared
 * handle after it is closed, so closeDataBase affects every instance until the next access.
 */
package com.valnerio.sdk.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseSqlite {

    protected static final String TAG = BaseSqlite.class.getSimpleName();
    private static String DB_PATH = FileUtils.getBaseDir() + "/db/eweidb.db";
    private static String DB_DIR = FileUtils.getBaseDir() + "/db";

    /**
     * Static, so one handle serves every subclass and instance.
     */
    private static SQLiteDatabase database;

    private Context context;

    public BaseSqlite(Context context) {
        this.context = context;
        if (database == null) {
            database = openOrCopyDatabase(context);
        }
        // This runs inside the base constructor, before subclass field initializers, so
        // getTableName and createTable must not depend on subclass instance fields.
        ensureTable();
    }

    private void ensureTable() {
        if (!tabbleIsExist(getTableName())) {
            Log.i("checkTable", "不存在: " + getTableName());
            createTable();
        }
    }

    /**
     * 创建目录，首次启动创建数据
     *
     * @param context
     * @return
     */
    private SQLiteDatabase openOrCopyDatabase(Context context) {

        File file = new File(DB_PATH);
        if (file.exists()) {
            // An existing file is opened as it is; the asset is copied only when the file is
            // missing.
            return SQLiteDatabase.openOrCreateDatabase(file, null);
        } else {

            // 文件不存在，先创建文件夹
            File dir = new File(DB_DIR);

            System.out.println("path:" + dir);

            //创建文件夹
            if (dir.mkdirs()) {
                //成功创建
                System.out.println("创建成功");
            } else {
                //创建失败
                System.out.println("创建失败");
            }

            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getAssets().open("eweidb.db");
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int count = 0;
                // Copies in 1 KB chunks until read reports no more bytes.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                // The streams are closed and the partial copy removed, so the next open copies again.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                file.delete();
                return null;
            }
            // Calls itself again now that the file exists, which takes the open branch.
            return openOrCopyDatabase(context);
        }
    }

    protected SQLiteDatabase getDatabase() {
        // A null or closed handle is reopened; with no context the current value is returned as
        // is, possibly null.
        if ((database == null || !database.isOpen()) && (context != null)) {
            database = openOrCopyDatabase(context);
        }
        return database;
    }

    /**
     * 执行简单的SQL语句 insert delete updata
     *
     * @param sql
     */

    protected void execSql(String sql) {
        LogUtils.i(TAG, "execSql:" + sql);
        // Errors are logged and swallowed, so callers get no signal that the statement failed.
        try {
            if (getDatabase() != null) {
                getDatabase().execSQL(sql);
            }
        } catch (Exception e) {
            LogUtils.i(TAG, e.toString());
        }
    }

    /**
     * 判断表是否存在
     *
     * @param tabName
     * @return
     */
    protected boolean tabbleIsExist(String tabName) {
        boolean result = false;
        if (tabName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
            // The name is trimmed and bound as a parameter; any query error leaves the result
            // false, as if the table did not exist.
            cursor = getDatabase().rawQuery(sql, new String[]{tabName.trim()});
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * 得到表名
     *
     * @return
     */
    protected abstract String getTableName();

    /**
     * 创建表
     */
    protected abstract void createTable();

    /**
     * 关闭数据库
     */
    protected void closeDataBase() {
        // Closes the handle shared by all subclasses; getDatabase reopens it on the next use.
        if (database != null)
            database.close();
    }
}

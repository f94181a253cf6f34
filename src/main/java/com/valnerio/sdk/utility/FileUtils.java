/*
 * File helpers for the SDK: per-user directories under external storage, MIME type lookup, file
 * and image sizes, writing downloads and streams to disk, and choosing an icon from a file name's
 * ending. getUserFilesDir and getPicturesDir create their folder when it is missing, so a caller
 * can write as soon as it has the path. writeResponseToFile reports progress and completion to a
 * DownloadCallBack. saveStreamToFile reports through its return value instead.
 */
package com.valnerio.sdk.utility;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.listener.DownloadCallBack;
import com.valnerio.sdk.utility.sqlitedao.MimeTypeDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class FileUtils {

	// 文件保存根目录
	public static String getBaseDir() {
		StringBuilder sb = new StringBuilder();
		// A separator is appended and then a segment that starts with its own slash, so the string
		// holds a double slash, e.g. ".../0//EweiHelpSDK/". java.io.File collapses repeated
		// separators when the string is wrapped in a File.
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator)
				.append("/EweiHelpSDK").append(File.separator);
		return sb.toString();
	}

	public static String getUserFilesDir() {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseDir());
		// Each user id gets its own subtree, e.g. user 42 gives <base>/42/files/.
		sb.append(EweiDeskInfo.getUserId()).append(File.separator);
		sb.append("files").append(File.separator);
		File file = new File(sb.toString());
		if (!file.exists()) {
			// mkdirs also creates the base and user folders if they are missing.
			file.mkdirs();
		}
		return sb.toString();
	}

	// 通过文件名获取类型
	public static String getMimeType(String fileName, Context context) {
		String extension = getExtension(fileName);
		String mimeType = "";

		// The local database is asked first, and the DAO is closed right after its single query.
		MimeTypeDao mimeTypeDao = new MimeTypeDao(context);
		mimeType = mimeTypeDao.getMimeType(extension);
		mimeTypeDao.closeDataBase();

		// MimeTypeMap is used only when the database gave an empty result, the extension is
		// non-empty and the device runs API 22 or later. Otherwise the database's answer is
		// returned as it came.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(extension)) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mimeType;
	}

	// 是否包含该文件
	public static boolean fileExistsInFilesDir(String fileName) {
		return getFileAt(getUserFilesDir(), fileName).exists();
	}

	// 截取文件后缀
	public static String getExtension(String fileName) {
		// Without a dot, lastIndexOf gives -1 and the whole name comes back: "readme" gives
		// "readme", while "a.tar.gz" gives "gz".
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	// 取得文件大小
	public static long getFileSize(String path) {
		long size = 0;

		File file = new File(path);
		try {
			if (file.isDirectory()) {
				// Directories are summed recursively. Any exception is logged, and because size is
				// never assigned the method returns 0.
				size = getDirSize(file);
			} else {
				size = getSingleFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("获取文件大小", "获取失败!");
		}
		return size;
	}

	// 取得文件夹大小
	private static long getDirSize(File dir) throws Exception {
		long size = 0;
		// listFiles gives null for a path it cannot list. The exception that follows reaches
		// getFileSize, which then reports 0.
		File[] fileList = dir.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + getDirSize(fileList[i]);
			} else {
				size = size + getSingleFileSize(fileList[i]);
			}
		}
		return size;
	}

	// 取得单个文件大小
	private static long getSingleFileSize(File file) throws Exception {
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			// The size is the stream's available() count on a freshly opened file, not
			// File.length().
			size = fis.available();
			fis.close();
		} else {
			Log.e("获取文件大小", "文件不存在!");
		}
		return size;
	}

	// 获取文件名
	public static String getFileName(String filePath) {
		// Keeps the text after the last '/': "a/b/c.png" gives "c.png", and a string without '/'
		// comes back whole.
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}

	// 获取图片宽高
	public static int[] getImageSize(String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, so no pixel buffer is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		return new int[]{options.outWidth, options.outHeight};
	}

	/**
	 * A null response, or one without a body, reports onLoadEnd(false) and leaves the file untouched.
	 */
	public static void writeResponseToFile(Response<ResponseBody> response, File file, DownloadCallBack downloadCallBack) {
		if (response == null || response.body() == null) {
			if (downloadCallBack != null) {
				downloadCallBack.onLoadEnd(false);
			}
			return;
		}

		boolean success = true;

		InputStream inputStream = response.body().byteStream();
		// OkHttp reports -1 when the length is unknown, and that value reaches onLoading
		// unchanged.
		long maxLen = response.body().contentLength();
		OutputStream outputStream = null;
		long hasReadLen = 0;
		try {
			// Opening a FileOutputStream truncates any existing file at this path.
			outputStream = new FileOutputStream(file);
			byte[] b = new byte[1024];
			int len = 0;
			//每秒最多调用1次进度回调
			long lastCallBackTime = System.currentTimeMillis();
			while ((len = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, len);
				hasReadLen += len;
				long nowTime = System.currentTimeMillis();
				// The test is strictly greater than 1000 ms. Starting at t=0 with reads at 400,
				// 900 and 1200 ms, only the 1200 ms read fires onLoading, and the next call needs
				// a read after 2200 ms.
				if (nowTime - lastCallBackTime > 1000) {
					//距离上次回调的时间大于1秒，则执行回调，并记录当前回调的时间
					lastCallBackTime = nowTime;
					LogUtils.d("httpCallBack", "当前进度:" + hasReadLen);
					if (downloadCallBack != null) {
						downloadCallBack.onLoading(hasReadLen, maxLen);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.d("httpCallBack", "下载文件出错:" + e.toString());
			success = false;
			// A part of the file would later pass for the whole of it.
			file.delete();
		} finally {
			// Both streams are closed before onLoadEnd, so the callback runs after the file handle
			// is released.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			//完成回调放在finally内执行可以确保回调一定会执行
			if (downloadCallBack != null) {
				downloadCallBack.onLoadEnd(success);
			}
		}

	}

	public static String getPicturesDir() {
		StringBuilder sb = new StringBuilder();
		sb.append(getBaseDir());
		sb.append(EweiDeskInfo.getUserId()).append(File.separator);
		sb.append("pictures").append(File.separator);
		File file = new File(sb.toString());
		if (!file.exists()) {
			file.mkdirs();
		}
		return sb.toString();
	}

	/**
	 * Comparison is a case-sensitive endsWith against each entry in order, and the first hit
	 * returns true. An empty or null name gives false.
	 */
	public static boolean endsWithAny(String fileName, String[] format) {
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}
		for (String s : format) {
			if (fileName.endsWith(s)) {
				return true;
			}
		}
		return false;
	}

	//文件名
	public static boolean fileExistsInBaseDir(String fileName) {
		return getBaseFile(fileName).exists();
	}

	// 文件路劲
	public static boolean fileExistsAt(String path, String fileName) {
		// An empty or null path or name gives false, so no File is built from a missing part.
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
			return false;
		}
		return getFileAt(path, fileName).exists();
	}

	public static File getBaseFile(String fileName) {
		return new File(getBaseDir(), fileName);
	}

	public static File getFileAt(String path, String fileName) {
		return new File(path, fileName);
	}

	/**
	 * Writes into getBaseDir() and replaces any file of the same name. On a read or write error
	 * the partial file is closed and deleted and false is returned. The input stream is closed here
	 * only on the success path.
	 */
	public static boolean saveStreamToFile(String fileName, InputStream is) {
		boolean success;
		long totalSize = 0;
		File dir = new File(getBaseDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName);

		// If createNewFile fails here, the FileOutputStream below still tries to open the file,
		// and a FileNotFoundException from it makes the method return false.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			int size = 0;
			byte[] buffer = new byte[1024];

			try {
				// The loop runs while read returns more than 0. Reaching the end of the stream
				// (-1) stops it.
				while ((size = is.read(buffer)) > 0) {
					totalSize += size;
					fos.write(buffer, 0, size);
				}

				fos.flush();
				fos.close();
				is.close();

				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (file.exists()) {
					file.delete();
				}
				success = false;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	public static void setFileIcon(Context context, String fileName, ImageView icon) {
		// The arrays are tested in this fixed order and the first match wins, so a name listed
		// under two groups gets the earlier icon. No match gives R.mipmap.fujian.
		if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingImage))) {
			icon.setImageResource(R.mipmap.file_image);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingText))) {
			icon.setImageResource(R.mipmap.file_txt);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingRAR))) {
			icon.setImageResource(R.mipmap.file_rar);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingPdf))) {
			icon.setImageResource(R.mipmap.file_pdf);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingPPT))) {
			icon.setImageResource(R.mipmap.file_ppt);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingRP))) {
			icon.setImageResource(R.mipmap.file_rp);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingWord))) {
			icon.setImageResource(R.mipmap.file_word);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingExcel))) {
			icon.setImageResource(R.mipmap.file_word);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingAudio))) {
			icon.setImageResource(R.mipmap.file_mp4);
		} else if (endsWithAny(fileName, context.getResources().getStringArray(R.array.ewei_fileEndingVideo))) {
			icon.setImageResource(R.mipmap.file_mp4);
		} else {
			icon.setImageResource(R.mipmap.fujian);
		}
	}
}

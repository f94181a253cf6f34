/*
 * Builds file locations for images and writes bitmaps as JPEG files under the app's private files
 * directory. The save methods return the written path, or an empty string when there is no bitmap,
 * compression fails or writing throws.
 */
package com.valnerio.sdk.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempFileManager {

	/**
	 * 创建图片文件
	 */
	public static File createCameraFile(String fileName) {

		// Lives on shared external storage, unlike createImageFile, which uses the app's files
		// directory.
		String path = Environment.getExternalStorageDirectory() + "/image/";
		File dir = new File(path);
		if (!dir.exists()) {
			// mkdir makes only the image folder itself, and the File is returned whether or not it
			// succeeds.
			dir.mkdir();
		}
		
		return new File(dir, fileName);
	}

	/**
	 * 创建图片文件
	 */
	public static File createImageFile(Context ctx, String fileName) {

		// 文件夹
		String strDir = ctx.getFilesDir().getAbsolutePath() + "/image/";
		File dir = new File(strDir);
		
		if (!dir.exists()) {
			dir.mkdir();
		}

		return new File(dir, fileName);
	}

	/**
	 * 保存图片
	 */
	public static String saveImageFile(Context context, String filename, Bitmap bitmap) {

		if (bitmap == null) {
			return "";
		}

		File file = createImageFile(context, filename);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			// JPEG quality 50; a false result from compress yields an empty string.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)) {
				fileOutputStream.flush();
				fileOutputStream.close();
			} else {
				fileOutputStream.close();
				return "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return file.getPath();
	}

	/**
	 * 保存地图图片
	 */
	public static String saveMapFile(Context context, Bitmap bitmap) {

		if (bitmap == null) {
			return "";
		}
		// Named by the current time in milliseconds, so two saves in the same millisecond write
		// the same file.
		String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		File file = createImageFile(context, fileName);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)) {
				fileOutputStream.flush();
				fileOutputStream.close();
			} else {
				fileOutputStream.close();
				return "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return file.getPath();
	}

}

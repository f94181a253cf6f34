package com.valnerio.sdk.utility;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 用系统应用打开本地文件
 */
public class FileOpenUtils {

	/**
	 * ACTION_VIEW for the file, typed by its extension; an unknown extension gives any type.
	 * Uses a file:// Uri, which is allowed up to targetSdk 23.
	 */
	public static Intent getOpenFileIntent(String filePath) {
		File file = new File(filePath);
		String mimeType = null;
		String name = file.getName();
		int dot = name.lastIndexOf(".");
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
		}
		if (TextUtils.isEmpty(mimeType)) {
			mimeType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		return intent;
	}
}

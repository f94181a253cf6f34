package com.valnerio.sdk.utility;

import android.util.Log;

import com.valnerio.sdk.base.EweiDeskInfo;

/**
 * i/d are written only in debug mode (EweiDeskInfo.isDebug); e/error always.
 */
public final class LogUtils {

	private LogUtils() {
	}

	public static void i(String tag, String msg) {
		if (EweiDeskInfo.isDebug()) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (EweiDeskInfo.isDebug()) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Logs the object as JSON.
	 */
	public static void error(String tag, Object obj) {
		Log.e(tag, GsonHelper.toJson(obj));
	}
}

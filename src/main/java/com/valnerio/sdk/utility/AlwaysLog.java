/*
 * Forwards info-level messages straight to android.util.Log with no filtering.
 */
package com.valnerio.sdk.utility;

import android.util.Log;

public final class AlwaysLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}

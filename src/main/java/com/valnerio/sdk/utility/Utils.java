/*
 * Stateless static helpers used across the SDK: value comparison, regex checks on user input, MD5
 * and UUID identifiers, URL template filling, and queries of system state (meta-data, foreground
 * process, network, external storage). It also holds bitmap and video-thumbnail downsampling,
 * byte-size formatting, display metrics, a User-Agent string and status bar colouring. The only
 * shared state is the precompiled patterns, which are built once and reused by every call.
 * getSmallBitmap decodes in two passes around calculateInSampleSize, and getAndroidSystemInfo
 * builds on getVersion.
 */
package com.valnerio.sdk.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.valnerio.sdk.base.EweiSetting;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Static helpers shared by the whole SDK.
 */
public final class Utils {

	private static final String TAG = "Utils";

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern NUMERIC = Pattern.compile("^\\d+$");
	/**
	 * Matches a brace pair and everything up to the first closing brace, including an empty "{}".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*\\}");

	private Utils() {
	}

	/**
	 * Null-safe; values are compared as text, so Integer 5 equals "5".
	 */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		// The text fallback also makes Long 5 equal Integer 5, but 5.0 is not equal to 5 because
		// their texts differ.
		return a.equals(b) || String.valueOf(a).equals(String.valueOf(b));
	}

	/**
	 * 新的唯一标识
	 */
	public static String getUid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Lower-case hex MD5 of the text (null counts as "").
	 */
	public static String getMD5Name(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest((text == null ? "" : text).getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking with 0xff turns each byte into 0..255, so it always gives exactly two
				// hex digits and the result is 32 characters long.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			LogUtils.e(TAG, e.toString());
			// The fallback is a decimal hash code, not 32 hex characters, so callers cannot count
			// on the usual length.
			return String.valueOf(text == null ? 0 : text.hashCode());
		}
	}

	/**
	 * Replaces the "{…}" placeholder of the template with value, e.g. "/api/attachment/{contentUrl}".
	 */
	public static String replaceURL(String template, String value) {
		if (template == null) {
			return "";
		}
		// Only the first placeholder is replaced, and quoteReplacement keeps "$" and "\" in value
		// literal. For example, "/api/attachment/{contentUrl}" with "a$1" gives
		// "/api/attachment/a$1". A template with no braces comes back unchanged.
		return PLACEHOLDER.matcher(template).replaceFirst(Matcher.quoteReplacement(value == null ? "" : value));
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	/**
	 * 手机号: ^1\d{10}$
	 */
	public static boolean isMobileNO(String text) {
		return text != null && MOBILE.matcher(text.trim()).matches();
	}

	/**
	 * Digits only (not empty).
	 */
	public static boolean isNumeric(String text) {
		// Unlike the mobile check there is no trim, so " 12" is false.
		return text != null && NUMERIC.matcher(text).matches();
	}

	/**
	 * Whether value matches the whole regex. An empty or invalid regex accepts everything.
	 */
	public static boolean isValidity(String value, String regex) {
		// The empty-regex check comes before the null check, so a null value passes when no regex
		// is given.
		if (TextUtils.isEmpty(regex)) {
			return true;
		}
		if (value == null) {
			return false;
		}
		try {
			// matches() needs the whole value to fit, and the regex is compiled again on every
			// call.
			return Pattern.compile(regex).matcher(value).matches();
		} catch (PatternSyntaxException e) {
			LogUtils.e(TAG, "isValidity: " + e);
			return true;
		}
	}

	/**
	 * Valid coordinates: in range, and not 0,0 (what a failed fix gives).
	 */
	public static boolean isLocation(double latitude, double longitude) {
		// Every comparison with NaN is false, so without this check NaN would slip past the range
		// test below.
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return false;
		}
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
			return false;
		}
		// Only the exact pair 0,0 is rejected; 0,10 is accepted.
		return !(latitude == 0 && longitude == 0);
	}

	/**
	 * Application meta-data value as text; null when absent.
	 */
	@SuppressWarnings("deprecation")
	public static String getMetaData(Context context, String key) {
		if (context == null || TextUtils.isEmpty(key)) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info == null || info.metaData == null) {
				return null;
			}
			Object value = info.metaData.get(key);
			// Numeric or boolean meta-data comes back as text, for example Integer 123 becomes
			// "123".
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(TAG, "getMetaData: " + e);
			return null;
		}
	}

	/**
	 * Whether the app's process is in the foreground.
	 */
	public static boolean isForeground(Context context) {
		if (context == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Processes that are only visible, or in the background, do not count. A match is
			// found either by the process name or by any package loaded in that process.
			if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				continue;
			}
			if (TextUtils.equals(process.processName, packageName)) {
				return true;
			}
			if (process.pkgList != null) {
				for (String pkg : process.pkgList) {
					if (TextUtils.equals(pkg, packageName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 是否有网络连接
	 */
	@SuppressWarnings("deprecation")
	public static boolean haveNet(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		// Reports only whether the active network is connected; no server is contacted.
		return info != null && info.isConnected();
	}

	/**
	 * 是否有可写的 SD 卡
	 */
	public static boolean checkSDCard() {
		// A card mounted read-only is in a different state, so it gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downsampled decode, at most about 480x800.
	 */
	public static Bitmap getSmallBitmap(String path) {
		return getSmallBitmap(path, 480, 800);
	}

	/**
	 * Downsampled decode: the power-of-two sample size that keeps the image at least w x h.
	 * null when the file cannot be decoded.
	 */
	public static Bitmap getSmallBitmap(String path, int width, int height) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels. When the
		// size cannot be read, the sample size stays at 1 and the second decode returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A non-positive requested size means no downsampling.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// The sample size doubles while the halved image is still at least the requested size in
		// both directions. For example, a 4000x3000 image with 480x800 requested gives halves
		// 2000x1500: size 1 passes (1500>=800), size 2 fails (750<800), so the result is 2 and the
		// image decodes at 2000x1500.
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Video thumbnail of kind (MediaStore MICRO_KIND / MINI_KIND), cut to width x height.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
		if (bitmap == null) {
			return null;
		}
		// The frame is scaled and centre-cropped to width x height, and RECYCLE_INPUT frees the
		// full frame so only the returned bitmap remains.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Human-readable size, e.g. 512B, 1.50KB, 2.00MB; "0B" for null.
	 */
	public static String getFormatSize(Long size) {
		// Negative sizes are shown as "0B", like null.
		long bytes = size == null || size < 0 ? 0 : size;
		if (bytes < 1024) {
			return bytes + "B";
		}
		double value = bytes / 1024d;
		String[] units = {"KB", "MB", "GB", "TB"};
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1536 gives
		// "1.50KB", 2097152 gives "2.00MB", and anything larger stays in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", value, units[unit]);
	}

	public static int getDisplayWidth(Context context) {
		// These are pixels for the current configuration, so the values swap when the screen
		// rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * SDK 版本号
	 */
	public static String getVersion(Context context) {
		// The version comes from EweiSetting, not from the host app's package info.
		return EweiSetting.getVersionName();
	}

	/**
	 * User-Agent for the push socket: SDK version, Android release and device (ASCII only, as
	 * header values must be).
	 */
	public static String getAndroidSystemInfo(Context context) {
		String info = "EweiSDK/" + getVersion(context)
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
		StringBuilder sb = new StringBuilder(info.length());
		for (int i = 0; i < info.length(); i++) {
			char c = info.charAt(i);
			// Each control or non-ASCII character becomes '?', so a model named "华为 X" is sent as
			// "?? X".
			sb.append(c >= 0x20 && c < 0x7f ? c : '?');
		}
		return sb.toString();
	}

	/**
	 * Status bar in the theme's colorPrimaryDark (API 21+).
	 */
	@SuppressWarnings("deprecation")
	public static void setWindowStatusBarColor(Activity activity) {
		if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		// The attribute is read from the activity's theme, and the finally block recycles the
		// TypedArray on every path.
		TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.colorPrimaryDark});
		try {
			// A theme without colorPrimaryDark leaves the window untouched.
			if (!array.hasValue(0)) {
				return;
			}
			Window window = activity.getWindow();
			// setStatusBarColor takes effect only when the window draws the system bar backgrounds
			// and is not translucent, which is why both flags are set first.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(array.getColor(0, 0));
		} finally {
			array.recycle();
		}
	}

	/**
	 * Display form of a service desk name ("" for null).
	 */
	public static String chgServiceDeskName(String name) {
		// Only trimmed; no other change is made to the name.
		return name == null ? "" : name.trim();
	}
}

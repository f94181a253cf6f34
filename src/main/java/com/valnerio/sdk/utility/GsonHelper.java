package com.valnerio.sdk.utility;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One shared Gson with default field naming: JSON keys are the Java field names.
 */
public final class GsonHelper {

	private static final String TAG = "GsonHelper";
	private static final Gson gson = new Gson();

	private GsonHelper() {
	}

	public static Gson getGson() {
		return gson;
	}

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	/**
	 * Returns null for empty text or text that does not parse.
	 */
	public static <T> T fromJson(String json, Class<T> type) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			LogUtils.e(TAG, "fromJson " + type.getSimpleName() + ": " + e);
			return null;
		}
	}

	/**
	 * Parses a JSON array into a mutable list; empty when the text is empty or does not parse.
	 */
	public static <T> List<T> parseList(String json, Class<T[]> type) {
		List<T> list = new ArrayList<>();
		T[] array = fromJson(json, type);
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
		return list;
	}
}

package com.valnerio.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Preferences file wrapper. String, Boolean, Integer, Long and Float are stored natively, any
 * other object as JSON (read back with getObject). A null value removes the key.
 */
public class SharedPreferencesUtils {

	private final SharedPreferences sp;

	public SharedPreferencesUtils(Context context, String fileName) {
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public void setParam(String key, Object object) {
		SharedPreferences.Editor editor = sp.edit();
		if (object == null) {
			editor.remove(key);
		} else if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else {
			editor.putString(key, GsonHelper.toJson(object));
		}
		editor.apply();
	}

	/**
	 * Returns a value typed like defaultObject; defaultObject when the key is absent or holds
	 * another type.
	 */
	public Object getParam(String key, Object defaultObject) {
		try {
			if (defaultObject instanceof String) {
				return sp.getString(key, (String) defaultObject);
			} else if (defaultObject instanceof Boolean) {
				return sp.getBoolean(key, (Boolean) defaultObject);
			} else if (defaultObject instanceof Integer) {
				return sp.getInt(key, (Integer) defaultObject);
			} else if (defaultObject instanceof Long) {
				return sp.getLong(key, (Long) defaultObject);
			} else if (defaultObject instanceof Float) {
				return sp.getFloat(key, (Float) defaultObject);
			}
		} catch (ClassCastException e) {
			return defaultObject;
		}
		Object value = sp.getAll().get(key);
		return value != null ? value : defaultObject;
	}

	/**
	 * Stores the object as JSON; null removes the key.
	 */
	public void setObject(String key, Object object) {
		if (object == null) {
			sp.edit().remove(key).apply();
		} else {
			sp.edit().putString(key, GsonHelper.toJson(object)).apply();
		}
	}

	/**
	 * Reads an object stored as JSON; null when absent or not parseable.
	 */
	public <T> T getObject(String key, Class<T> type) {
		Object value = sp.getAll().get(key);
		if (value == null) {
			return null;
		}
		String json = value instanceof String ? (String) value : GsonHelper.toJson(value);
		return TextUtils.isEmpty(json) ? null : GsonHelper.fromJson(json, type);
	}
}

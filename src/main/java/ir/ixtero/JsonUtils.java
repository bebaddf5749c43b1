package ir.ixtero;

import android.util.Log;

import com.google.a.f;
import com.google.a.g;
import com.google.a.t;

import java.lang.reflect.Type;

public class JsonUtils {
	private static f gson = new g().a();

	/**
	 * Returns null instead of throwing when t is caught, so callers must check for null. Only this
	 * overload logs it.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return gson.a(json, clazz);
		} catch (t e) {
			Log.i("JsonUtils", e + "");
			return null;
		}
	}

	public static <T> T fromJson(String json, Type type) {
		try {
			return gson.a(json, type);
		} catch (t ignored) {
			return null;
		}
	}
}

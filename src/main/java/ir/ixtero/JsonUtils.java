package ir.ixtero;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JsonUtils {
	private static Gson gson = new GsonBuilder().create();

	/**
	 * Returns null instead of throwing when JsonSyntaxException is caught, so callers must check for null. Only this
	 * overload logs it.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return gson.fromJson(json, clazz);
		} catch (JsonSyntaxException e) {
			Log.i("JsonUtils", e + "");
			return null;
		}
	}

	public static <T> T fromJson(String json, Type type) {
		try {
			return gson.fromJson(json, type);
		} catch (JsonSyntaxException ignored) {
			return null;
		}
	}
}

package com.cyveren.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies JSON values into an object's public instance fields by field name.
 */
public class ReflectionFactory {

	/**
	 * For every public, non-static, non-final field of obj whose name is a key of json, the
	 * value is read with the field's type: String, int, long, double, float or boolean. A JSON
	 * null read into a String gives "null". Keys that are missing leave their fields as they are.
	 * Fields of any other type (nested beans, lists, Object) are never touched; callers parse
	 * those themselves. A value that cannot be read as its field's type throws JSONException,
	 * and fields set before it keep their new values.
	 */
	public static void fillProperty(JSONObject json, Object obj) throws JSONException, IllegalAccessException {
		// getFields also returns public fields inherited from superclasses.
		Field[] fields = obj.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			int modifiers = field.getModifiers();
			// Setting a final field would throw IllegalAccessException, and static fields belong
			// to no object.
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
				continue;
			}
			String name = field.getName();
			// A key with a JSON null value still counts as present.
			if (!json.has(name)) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == String.class) {
				field.set(obj, json.getString(name));
			} else if (type == int.class) {
				// getInt also takes numeric strings and truncates decimals, e.g. "12" or 12.7
				// gives 12.
				field.setInt(obj, json.getInt(name));
			} else if (type == long.class) {
				field.setLong(obj, json.getLong(name));
			} else if (type == double.class) {
				field.setDouble(obj, json.getDouble(name));
			} else if (type == float.class) {
				// Read as a double and then narrowed, so precision beyond float is lost.
				field.setFloat(obj, (float) json.getDouble(name));
			} else if (type == boolean.class) {
				// getBoolean also accepts the strings "true" and "false" in any case.
				field.setBoolean(obj, json.getBoolean(name));
			}
		}
	}

	/**
	 * Builds an instance of clazz with its public no-argument constructor and fills it with
	 * fillProperty.
	 */
	public static Object create(JSONObject json, Class<?> clazz) throws JSONException, IllegalAccessException,
			InstantiationException {
		// Needs a public no-argument constructor; otherwise InstantiationException or
		// IllegalAccessException is thrown.
		Object obj = clazz.newInstance();
		fillProperty(json, obj);
		return obj;
	}
}

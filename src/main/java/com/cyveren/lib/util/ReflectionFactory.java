package com.cyveren.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Copies JSON keys onto the public fields of the same name.
 */
public class ReflectionFactory {

	public static Object create(JSONObject json, Class<?> cls) throws Exception {
		Object o = cls.newInstance();
		fillProperty(json, o);
		return o;
	}

	/**
	 * Fills the public String, number and boolean fields (boxed too) of the object's class and its
	 * superclasses from the keys json has. Static and final fields, other types and absent keys are
	 * left as they are.
	 */
	public static void fillProperty(JSONObject json, Object target) throws Exception {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isPublic(m) || Modifier.isStatic(m) || Modifier.isFinal(m) || !json.has(f.getName()) || json.isNull(f.getName())) {
					continue;
				}
				String name = f.getName();
				Class<?> t = f.getType();
				Object value;
				if (t == String.class) {
					value = json.getString(name);
				} else if (t == int.class || t == Integer.class) {
					value = json.getInt(name);
				} else if (t == long.class || t == Long.class) {
					value = json.getLong(name);
				} else if (t == double.class || t == Double.class) {
					value = json.getDouble(name);
				} else if (t == float.class || t == Float.class) {
					value = (float) json.getDouble(name);
				} else if (t == boolean.class || t == Boolean.class) {
					value = json.getBoolean(name);
				} else {
					continue;
				}
				f.setAccessible(true);
				f.set(target, value);
			}
		}
	}
}

package it.resis.elios4you.framework.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values. A value may be stored as text, as the device sends it: the typed getters parse
 * it. An absent key reads as false, 0 or null.
 */
public class DataSet {

	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void clear() {
		properties.clear();
	}

	public String getString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		Object value = properties.get(name);
		if (value instanceof Boolean)
			return (Boolean) value;
		return value != null && (value.toString().equals("1") || value.toString().equalsIgnoreCase("true"));
	}

	public float getFloat(String name) {
		Object value = properties.get(name);
		if (value instanceof Number)
			return ((Number) value).floatValue();
		return value == null ? 0 : Float.parseFloat(value.toString());
	}

	public int getInt(String name) {
		Object value = properties.get(name);
		if (value instanceof Number)
			return ((Number) value).intValue();
		return value == null ? 0 : (int) Float.parseFloat(value.toString());
	}
}

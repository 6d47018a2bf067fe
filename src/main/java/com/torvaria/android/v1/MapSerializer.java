package com.torvaria.android.v1;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Writes the additional registration parameters as one JSON object. Keys are sorted, so equal maps
 * always give the same text and the same hash, whatever their iteration order.
 */
class MapSerializer {

	/**
	 * Numbers and booleans are written as they are; any other value as the quoted text of its
	 * toString(), null as "null".
	 */
	public static String serializeMap(Map<String, Object> p_map) {
		StringBuilder builder = new StringBuilder("{");
		// The TreeMap copy sorts by key, so {"b":1,"a":"x"} is written as {"a":"x","b":1}. A null
		// key throws NullPointerException.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(p_map).entrySet()) {
			// Only "{" is in the builder before the first entry, so a comma goes before every
			// entry but the first.
			if (builder.length() > 1)
				builder.append(",");
			Object value = entry.getValue();
			builder.append(JSONObject.quote(entry.getKey())).append(":");
			builder.append(value instanceof Number || value instanceof Boolean ? String.valueOf(value) : JSONObject.quote(String.valueOf(value)));
		}
		return builder.append("}").toString();
	}
}

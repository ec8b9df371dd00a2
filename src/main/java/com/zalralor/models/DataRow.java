/*
 * Wraps one JSON object and reads its fields by resource-named keys, which Keys resolves to
 * strings. Absent or JSON-null fields read as null strings.
 */
package com.zalralor.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.helpers.Keys;

/**
 * One row of a feed (or one object of the configuration), read by the key names in keys.xml.
 */
public class DataRow {

	private final JsonObject json;

	public DataRow(JsonObject json) {
		this.json = json;
	}

	/**
	 * Null when the row has no such key.
	 */
	public String getValue(int keyResId) {
		JsonElement value = json.get(Keys.get(keyResId));
		if (value == null || value.isJsonNull()) {
			return null;
		}
		// Primitives come back as their text, such as 3 as "3" or true as "true"; objects and
		// arrays come back as JSON text.
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	public int getInt(int keyResId) {
		// Throws when the key is absent, because JsonObject.get then returns null.
		return json.get(Keys.get(keyResId)).getAsInt();
	}
}

/*
 * Wraps a Gson object and reads its fields by string-resource id, turning each id into its key
 * name through Keys.
 */
package com.zalralor.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.helpers.Keys;

/**
 * One JSON object of a feed or of the config, read by the key names that the string ids hold.
 */
public class DataRow {
	private final JsonObject json;

	public DataRow(JsonObject json) {
		this.json = json;
	}

	/**
	 * The field as text, or null when it is absent or null.
	 */
	public String getValue(int keyId) {
		JsonElement e = json.get(Keys.get(keyId));
		if (e == null || e.isJsonNull()) return null;
		// Numbers and booleans come back as their text. Arrays and objects come back as their JSON
		// source, for example [1,2].
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public int getInt(int keyId) {
		// Parses the text form. An absent field gives null, which parseInt rejects with
		// NumberFormatException.
		return Integer.parseInt(getValue(keyId));
	}
}

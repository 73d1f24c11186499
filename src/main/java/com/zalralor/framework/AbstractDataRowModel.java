/*
 * Wraps a feed's JSON once, at construction: the whole object becomes one DataRow for feed-level
 * values, and each element of data becomes a row.
 */
package com.zalralor.framework;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed's model: the rows of its "data" array, and its other fields.
 */
public abstract class AbstractDataRowModel {
	private final DataRow feed;
	private final List<DataRow> data = new ArrayList<DataRow>();

	public AbstractDataRowModel(JsonObject json) {
		feed = new DataRow(json);
		// json must hold a "data" array of objects, or the constructor throws.
		for (JsonElement e : json.getAsJsonArray("data")) data.add(new DataRow(e.getAsJsonObject()));
	}

	/**
	 * Returns the live list, so changes made through it show in the model.
	 */
	public List<DataRow> getData() {
		return data;
	}

	/** A field of the feed itself, not of a row. */
	protected String getValue(int keyId) {
		return feed.getValue(keyId);
	}
}

/*
 * Adds nothing to AbstractDataRowModel; DataAccess.newModel falls back to it.
 */
package com.zalralor.framework;

import com.google.gson.JsonObject;

/**
 * The model of every feed type that has no model of its own.
 */
public class DefaultDataRowModel extends AbstractDataRowModel {
	public DefaultDataRowModel(JsonObject json) {
		super(json);
	}
}

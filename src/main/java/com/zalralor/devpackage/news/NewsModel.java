/*
 * The NEWS feed's model, picked by DataAccess.newModel. The featured image is a feed-level value,
 * while getType reads the type of one given row.
 */
package com.zalralor.devpackage.news;

import com.google.gson.JsonObject;
import com.zalralor.app_518.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

public class NewsModel extends AbstractDataRowModel {
	public enum NewsTypes {
		twitter
	}

	public NewsModel(JsonObject json) {
		super(json);
	}

	public String getFeaturedImageUrl() {
		return getValue(R.string.K_FEATURED_IMAGE);
	}

	public String getType(DataRow row) {
		return row.getValue(R.string.K_TYPE);
	}
}

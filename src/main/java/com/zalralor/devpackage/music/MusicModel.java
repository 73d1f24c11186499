/*
 * The MUSIC feed's model, picked by DataAccess.newModel. Besides the rows, it gives the feed-level
 * header value.
 */
package com.zalralor.devpackage.music;

import com.google.gson.JsonObject;
import com.zalralor.app_518.R;
import com.zalralor.framework.AbstractDataRowModel;

public class MusicModel extends AbstractDataRowModel {
	public MusicModel(JsonObject json) {
		super(json);
	}

	/** The music section's header image URL. */
	public String getHeader() {
		return getValue(R.string.K_HEADER);
	}
}

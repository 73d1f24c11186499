/*
 * Reads a row's list or detail image URL by key. The result is null when the row lacks that field.
 */
package com.zalralor.helpers;

import com.zalralor.app_518.R;
import com.zalralor.models.DataRow;

public class UrlUtils {
	public static String getListImageUrl(DataRow row) {
		return row.getValue(R.string.K_LIST_IMAGE);
	}

	public static String getDetailImageUrl(DataRow row) {
		return row.getValue(R.string.K_DETAIL_IMAGE);
	}
}

/*
 * Each method reads one image URL from a row by its key. The result is null when the row lacks
 * that key, as DataRow.getValue returns.
 */
package com.zalralor.helpers;

import com.zalralor.app_2540.R;
import com.zalralor.models.DataRow;

/**
 * Lists show a row's thumbnail, detail screens its full image.
 */
public class UrlUtils {
	public static String getListImageUrl(DataRow row) {
		return row.getValue(R.string.K_THUMBNAIL);
	}

	public static String getDetailImageUrl(DataRow row) {
		return row.getValue(R.string.K_IMGURL);
	}
}

/*
 * The model that DataAccess builds for the news feed type: rows, the featured image from the
 * feed's top level, and each row's K_TYPE as text.
 */
package com.zalralor.devpackage.news;

import com.google.gson.JsonObject;
import com.zalralor.app_2540.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

public class NewsModel extends AbstractDataRowModel {

	public enum NewsTypes { article, twitter }

	public NewsModel(JsonObject json) {
		super(json);
	}

	public String getFeaturedImageUrl() {
		return feed.getValue(R.string.K_FEATURED_IMAGE);
	}

	/**
	 * Reads from the given row, not from the feed object.
	 */
	public String getType(DataRow row) {
		return row.getValue(R.string.K_TYPE);
	}
}

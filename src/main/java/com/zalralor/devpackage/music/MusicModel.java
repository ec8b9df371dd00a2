/*
 * The model that DataAccess builds for the music feed type: its rows plus the header field read
 * from the feed's top level.
 */
package com.zalralor.devpackage.music;

import com.google.gson.JsonObject;
import com.zalralor.app_2540.R;
import com.zalralor.framework.AbstractDataRowModel;

public class MusicModel extends AbstractDataRowModel {

	public MusicModel(JsonObject json) {
		super(json);
	}

	/**
	 * The music section's banner image.
	 */
	public String getHeader() {
		return feed.getValue(R.string.K_HEADER);
	}
}

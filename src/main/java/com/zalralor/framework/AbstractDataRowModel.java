/*
 * Wraps a whole response: the top-level object becomes the feed row, and each element of its
 * K_DATA array becomes one row. A response without K_DATA gives an empty row list.
 */
package com.zalralor.framework;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.app_2540.R;
import com.zalralor.helpers.Keys;
import com.zalralor.models.DataRow;

import java.util.ArrayList;

/**
 * A feed: its rows, and the feed's own fields for the models that read them.
 */
public abstract class AbstractDataRowModel {

	protected final DataRow feed;
	private final ArrayList<DataRow> data = new ArrayList<>();

	protected AbstractDataRowModel(JsonObject json) {
		feed = new DataRow(json);
		if (json.has(Keys.get(R.string.K_DATA))) {
			for (JsonElement row : json.getAsJsonArray(Keys.get(R.string.K_DATA))) {
				// Each element must be an object; getAsJsonObject throws otherwise, and DataAccess
				// then reports the error.
				data.add(new DataRow(row.getAsJsonObject()));
			}
		}
	}

	/**
	 * The live list, so changes made by callers are seen by all holders of this model.
	 */
	public ArrayList<DataRow> getData() {
		return data;
	}
}

/*
 * Sends like requests for one guid and turns the answer into a count and a liked flag. A click
 * posts "toggle" and getLikesCount fetches "count"; both reply to this same onDataReady, which
 * reads the first row.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.app_2540.R;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

/**
 * Toggles the item's like on the server; both that and getLikesCount() answer with the count.
 */
public class OnLikeClickListener extends OnDataReadyAdapter implements View.OnClickListener {

	private final String guid;
	private final OnUserActionLiked callback;

	public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
		this.guid = guid;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		DataAccess.newInstance().postData(ConfigManager.get().getLikesUrl("toggle", guid), "", AppSections.LIKES, this, null);
	}

	public void getLikesCount() {
		// getFreshData is used here; how it differs from other fetches is up to DataAccess.
		DataAccess.newInstance().getFreshData(ConfigManager.get().getLikesUrl("count", guid), AppSections.LIKES, this, null);
	}

	@Override
	public void onDataReady(Object result, String type, Object requestedObject) {
		DataRow row = ((AbstractDataRowModel) result).getData().get(0);
		// K_LIKES must be an integer string, or parseInt throws. A missing K_LIKED reads as false.
		callback.onLikedSuccess(Integer.parseInt(row.getValue(R.string.K_LIKES)), Boolean.parseBoolean(row.getValue(R.string.K_LIKED)));
	}
}

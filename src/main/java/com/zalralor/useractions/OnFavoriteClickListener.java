/*
 * A click posts a "toggle" request for the guid to the favorites URL, with this object as the
 * result listener. onDataReady takes the K_FAVORITE value from the first returned row and stores
 * it under a key built from controller and guid. It then reports the value to the callback.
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
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * Toggles the item's favorite on the server and remembers the answer under the key the detail
 * screen reads on start.
 */
public class OnFavoriteClickListener extends OnDataReadyAdapter implements View.OnClickListener {

	private final String guid;
	private final String controller;
	private final OnUserActionFavorite callback;

	public OnFavoriteClickListener(Activity activity, String guid, String controller, OnUserActionFavorite callback) {
		this.guid = guid;
		this.controller = controller;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// The empty string is the posted body. The new state arrives asynchronously in
		// onDataReady, not here.
		DataAccess.newInstance().postData(ConfigManager.get().getFavoritesUrl("toggle", guid), "", AppSections.FAVORITES, this, null);
	}

	@Override
	public void onDataReady(Object result, String type, Object requestedObject) {
		// parseBoolean yields false for a missing or non-"true" value. The result must be an
		// AbstractDataRowModel with at least one row, or the cast or get(0) throws.
		boolean isFavorite = Boolean.parseBoolean(((AbstractDataRowModel) result).getData().get(0).getValue(R.string.K_FAVORITE));
		// Example: controller "music" and guid "m1" give the key favortie_music_m1. A reader must
		// build exactly the same string.
		PreferenceManager.get().setBoolean(Strings.build("favortie", "_", controller, "_", guid), isFavorite);
		callback.onFavoriteSuccess(isFavorite);
	}
}

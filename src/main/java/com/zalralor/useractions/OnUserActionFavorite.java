/*
 * Callback with the item's favorite state as the server returned it.
 */
package com.zalralor.useractions;

public interface OnUserActionFavorite {
	void onFavoriteSuccess(boolean isFavorite);
}

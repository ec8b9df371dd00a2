/*
 * Callback with the like count and whether the item is liked.
 */
package com.zalralor.useractions;

public interface OnUserActionLiked {
	void onLikedSuccess(int likes, boolean liked);
}

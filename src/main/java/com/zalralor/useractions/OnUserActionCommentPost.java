/*
 * Callback with the text of a comment once it has been posted.
 */
package com.zalralor.useractions;

public interface OnUserActionCommentPost {
	void onCommentPostedSuccessfully(String text);
}

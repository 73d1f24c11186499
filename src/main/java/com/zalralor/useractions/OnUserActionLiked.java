/*
 * Callback through which OnLikeClickListener reports replies to both count queries and taps.
 */
package com.zalralor.useractions;

public interface OnUserActionLiked {
	/**
	 * The item's like count and whether this device likes it, as the backend answered.
	 */
	void onLikedSuccess(int likesCount, boolean liked);
}

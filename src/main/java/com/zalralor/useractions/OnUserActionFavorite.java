/*
 * Callback through which OnFavoriteClickListener reports the backend's answer.
 */
package com.zalralor.useractions;

public interface OnUserActionFavorite {
	/**
	 * Whether the item is now one of this device's favorites.
	 */
	void onFavoriteSuccess(boolean isSelected);
}

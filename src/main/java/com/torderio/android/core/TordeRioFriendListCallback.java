package com.torderio.android.core;

/**
 * Result of TordeRioSDK.getFriendList: the raw JSON reply, or an error message.
 */
public interface TordeRioFriendListCallback {
	void onGetFriendListSuccess(String json);

	void onGetFriendListError(String message);
}

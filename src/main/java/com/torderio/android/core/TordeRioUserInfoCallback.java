package com.torderio.android.core;

/**
 * Result of TordeRioSDK.getUserInfo: the raw JSON reply, or an error message.
 */
public interface TordeRioUserInfoCallback {
	void onGetUserInfoSuccess(String json);

	void onGetUserInfoError(String message);
}

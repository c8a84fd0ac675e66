package com.torderio.android.core;

/**
 * Told when the SDK has started and its button is shown.
 */
public interface TordeRioInitCallback {
	void onInited();
}

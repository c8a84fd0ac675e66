package com.torderio.android.core.volley.toolbox;

import com.torderio.android.core.volley.AuthFailureError;

public interface Authenticator {

	public String getAuthToken() throws AuthFailureError;

	/**
	 * Discards the given token; call it after the server rejects that token.
	 */
	public void invalidateAuthToken(String authToken);
}

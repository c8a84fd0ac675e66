package com.torderio.android.core.volley;

public interface Network {

	/**
	 * Returns the raw response for the request, or throws VolleyError when it cannot be obtained.
	 */
	public NetworkResponse performRequest(Request<?> request)
			throws VolleyError;
}

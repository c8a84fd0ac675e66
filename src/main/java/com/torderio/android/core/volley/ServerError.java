package com.torderio.android.core.volley;

public class ServerError extends VolleyError {
	/**
	 * Keeps the failing NetworkResponse so handlers can read its status and body.
	 */
	public ServerError(NetworkResponse response) {
		super(response);
	}

	public ServerError() {
		super();
	}
}

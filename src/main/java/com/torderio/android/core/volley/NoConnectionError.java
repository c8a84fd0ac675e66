package com.torderio.android.core.volley;

public class NoConnectionError extends NetworkError {
	public NoConnectionError() {
		super();
	}

	/**
	 * reason keeps the underlying cause for whoever handles the error.
	 */
	public NoConnectionError(Throwable reason) {
		super(reason);
	}
}

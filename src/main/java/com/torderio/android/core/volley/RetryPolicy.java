package com.torderio.android.core.volley;

public interface RetryPolicy {

	public int getCurrentTimeout();

	public int getCurrentRetryCount();

	/**
	 * Called after a failed attempt; throwing VolleyError here stops further retries.
	 */
	public void retry(VolleyError error) throws VolleyError;
}

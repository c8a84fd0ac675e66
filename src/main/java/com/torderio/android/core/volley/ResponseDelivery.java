package com.torderio.android.core.volley;

public interface ResponseDelivery {

	public void postResponse(Request<?> request, Response<?> response);

	/**
	 * Variant that also hands over a Runnable to go with the delivery.
	 */
	public void postResponse(Request<?> request, Response<?> response,
			Runnable runnable);

	public void postError(Request<?> request, VolleyError error);
}

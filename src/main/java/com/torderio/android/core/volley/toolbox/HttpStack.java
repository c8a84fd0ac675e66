package com.torderio.android.core.volley.toolbox;

import com.torderio.android.core.volley.AuthFailureError;
import com.torderio.android.core.volley.Request;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface HttpStack {

	/**
	 * Sends the request with additionalHeaders added and returns the raw Apache HttpResponse.
	 */
	public HttpResponse performRequest(Request<?> request,
			Map<String, String> additionalHeaders) throws IOException,
			AuthFailureError;

}

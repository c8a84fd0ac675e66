package com.torderio.android.core.volley.toolbox;

import com.torderio.android.core.volley.NetworkResponse;
import com.torderio.android.core.volley.ParseError;
import com.torderio.android.core.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends JsonRequest<JSONArray> {
	public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		// Always a GET with no request body, hence the null body.
		super(Method.GET, url, null, listener, errorListener);
	}
	
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes the bytes with the charset taken from the response headers before parsing
			// JSON.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONArray(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}

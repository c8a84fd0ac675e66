package com.quanolor.android.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Measurement Protocol collect endpoint: keeps every hit's fields
 * (the game SDK's and the host's GA hits both end here).
 */
public class Analytics extends StandIn {

	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@Override
	public String[] hosts() {
		return new String[] { "www.google-analytics.com" };
	}

	@Override
	protected String answer(Request request) {
		if (!request.path.equals("/collect"))
			return null;
		hits.add(request.params);
		return "";
	}

	@Override
	protected String contentType() {
		return "image/gif";
	}
}

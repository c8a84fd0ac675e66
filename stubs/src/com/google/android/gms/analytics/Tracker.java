/*
 * Sends each hit at once on a new thread and loses it if encoding or the POST fails; the library
 * stores hits and dispatches them in batches.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services Analytics (Tracker): sends each hit, with the tracker's own
 * fields, as a Measurement Protocol POST to http://www.google-analytics.com/collect, off the
 * calling thread.
 */
public class Tracker {

	private static final String COLLECT_URL = "http://www.google-analytics.com/collect";

	private Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId, String clientId, String appName) {
		fields.put("v", "1");
		fields.put("tid", trackingId);
		fields.put("cid", clientId);
		fields.put("an", appName);
	}

	public void setScreenName(String screenName) {
		fields.put("cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(fields);
		all.putAll(hit);
		final StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : all.entrySet()) {
				if (e.getValue() == null)
					continue;
				if (body.length() > 0)
					body.append('&');
				body.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			Log.e("GAv4", "hit not encoded", e);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(COLLECT_URL).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					Log.e("GAv4", "hit not sent", e);
				}
			}
		}.start();
	}
}

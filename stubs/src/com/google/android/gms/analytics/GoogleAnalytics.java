package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services Analytics (GoogleAnalytics): makes the trackers, with one
 * client id per app run; their hits go to the Measurement Protocol collect endpoint.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance = null;

	private Context context;
	private String clientId = UUID.randomUUID().toString();

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context);
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId, clientId, context.getPackageName());
	}
}

package com.quanolor.android.player;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the Gideros player library's WeakActivityHolder (the engine's Java side): holds the
 * game's activity without keeping it alive, for the engine's calls that need an activity.
 */
public class WeakActivityHolder {

	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

	public static void set(Activity a) {
		activity = new WeakReference<Activity>(a);
	}

	public static Activity get() {
		return activity.get();
	}
}

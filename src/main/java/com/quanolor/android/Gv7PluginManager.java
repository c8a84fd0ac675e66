package com.quanolor.android;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Passes each lifecycle call of MyActivity to the registered plugin handlers, in the order they
 * were added. A destroyed activity's handlers are dropped, so a new activity registers its own.
 */
public class Gv7PluginManager {

	private static Gv7PluginManager instance = null;

	private ArrayList<Gv7PluginHandler> handlers = new ArrayList<Gv7PluginHandler>();

	public static Gv7PluginManager shared() {
		if (instance == null)
			instance = new Gv7PluginManager();
		return instance;
	}

	public void addHandler(Gv7PluginHandler... handler) {
		handlers.addAll(Arrays.asList(handler));
	}

	public void OnCreate(Bundle savedInstanceState) {
		for (Gv7PluginHandler h : handlers)
			h.onCreate(savedInstanceState);
	}

	public void OnStart() {
		for (Gv7PluginHandler h : handlers)
			h.onStart();
	}

	public void OnRestart() {
		for (Gv7PluginHandler h : handlers)
			h.onRestart();
	}

	public void OnStop() {
		for (Gv7PluginHandler h : handlers)
			h.onStop();
	}

	public void OnDestroy() {
		for (Gv7PluginHandler h : handlers)
			h.onDestroy();
		handlers.clear();
	}

	public void OnPause() {
		for (Gv7PluginHandler h : handlers)
			h.onPause();
	}

	public void OnResume() {
		for (Gv7PluginHandler h : handlers)
			h.onResume();
	}

	public void OnNewIntent(Intent intent) {
		for (Gv7PluginHandler h : handlers)
			h.onNewIntent(intent);
	}

	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
		for (Gv7PluginHandler h : handlers)
			h.onActivityResult(requestCode, resultCode, data);
	}

	public void OnSaveInstanceState(Bundle outState) {
		for (Gv7PluginHandler h : handlers)
			h.onSaveInstanceState(outState);
	}

	/** True when a handler took the back key; the first one that does ends the search. */
	public boolean onKeyDown() {
		for (Gv7PluginHandler h : handlers)
			if (h.onKeyDown())
				return true;
		return false;
	}

	/** True when a handler took the back press, so the activity keeps the default back away. */
	public boolean OnBackPressed() {
		for (Gv7PluginHandler h : handlers)
			if (h.onBackPressed())
				return true;
		return false;
	}
}

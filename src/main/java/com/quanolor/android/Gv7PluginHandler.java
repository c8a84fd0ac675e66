package com.quanolor.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * One plugin of the host: MyActivity's lifecycle reaches it through Gv7PluginManager.
 * Each method does nothing unless the plugin overrides it; the key answers say "not handled".
 */
public abstract class Gv7PluginHandler {

	public void onCreate(Bundle savedInstanceState) {}

	public void onStart() {}

	public void onRestart() {}

	public void onStop() {}

	public void onDestroy() {}

	public void onPause() {}

	public void onResume() {}

	public void onNewIntent(Intent intent) {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void onSaveInstanceState(Bundle outState) {}

	public boolean onKeyDown() {
		return false;
	}

	public boolean onBackPressed() {
		return false;
	}
}

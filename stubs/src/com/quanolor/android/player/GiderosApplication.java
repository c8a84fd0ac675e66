package com.quanolor.android.player;

import android.content.Intent;
import android.opengl.GLES20;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Stand-in for the Gideros player library's GiderosApplication (the engine's Java side, with the
 * Lua game in native code). There is no game behind it: it keeps the engine's running state, logs
 * what the engine would pass to the game (lifecycle, touches, keys) and clears each GL frame.
 * Keys go to the game as in the engine, except the volume keys, which stay with the system.
 */
public class GiderosApplication {

	private static final String TAG = "GiderosApplication";

	private static GiderosApplication instance = null;

	private boolean running = false;

	public static void onCreate(String[] externalClasses) {
		instance = new GiderosApplication();
		Log.i(TAG, "created with " + externalClasses.length + " external classes");
	}

	public static void onDestroy() {
		instance = null;
	}

	public static GiderosApplication getInstance() {
		return instance;
	}

	private void event(String name) {
		Log.i(TAG, name);
	}

	public void onStart() {
		event("start");
	}

	public void onRestart() {
		event("restart");
	}

	public void onStop() {
		event("stop");
	}

	public void onPause() {
		running = false;
		event("pause");
	}

	public void onResume() {
		running = true;
		event("resume");
	}

	public void onLowMemory() {
		event("memory low");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		event("activity result " + requestCode + " " + resultCode);
	}

	private void touches(String name, int size, int[] id, int[] x, int[] y) {
		StringBuilder b = new StringBuilder(name);
		for (int i = 0; i < size; i++)
			b.append(' ').append(id[i]).append('@').append(x[i]).append(',').append(y[i]);
		event(b.toString());
	}

	public void onTouchesBegin(int size, int[] id, int[] x, int[] y, int actionIndex) {
		touches("touches begin", size, id, x, y);
	}

	public void onTouchesMove(int size, int[] id, int[] x, int[] y) {
		touches("touches move", size, id, x, y);
	}

	public void onTouchesEnd(int size, int[] id, int[] x, int[] y, int actionIndex) {
		touches("touches end", size, id, x, y);
	}

	public void onTouchesCancel(int size, int[] id, int[] x, int[] y) {
		touches("touches cancel", size, id, x, y);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		event("key down " + KeyEvent.keyCodeToString(keyCode));
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		event("key up " + KeyEvent.keyCodeToString(keyCode));
		return true;
	}

	public void onSurfaceCreated() {
		GLES20.glClearColor(0, 0, 0, 1);
	}

	public void onSurfaceChanged(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	public void onDrawFrame() {
		if (running)
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}

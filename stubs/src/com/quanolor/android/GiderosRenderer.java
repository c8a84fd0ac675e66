package com.quanolor.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.quanolor.android.player.GiderosApplication;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Gideros export template's renderer with the game's capture methods: each frame
 * goes to the engine (GiderosApplication), a capture asked by MyActivity.CaptureScreen is taken
 * after the next frame, and the captures write the view's current frame (the engine's cleared,
 * black frame with whatever the view draws on it) as PNG.
 */
public class GiderosRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "GiderosRenderer";

	private View view;

	GiderosRenderer(View view) {
		this.view = view;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GiderosApplication.getInstance().onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GiderosApplication.getInstance().onSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GiderosApplication.getInstance().onDrawFrame();
		if (MyActivity.sRequireCapture) {
			MyActivity.sRequireCapture = false;
			CaptureScreen(MyActivity.sRequireCaptureWidth, MyActivity.sRequireCaptureHeight, MyActivity.sRequireCaptureFilename, null);
		}
	}

	/**
	 * Writes the frame as dir/name.png, scaled to width x height (0 keeps the frame's size); dir
	 * null is the game's data folder. True when the file is written.
	 */
	public boolean CaptureScreen(int width, int height, String name, String dir) {
		if (dir == null)
			dir = Environment.getExternalStorageDirectory() + "/Android/data/com.apt.publish.sweetmadness";
		try {
			Bitmap frame = frame();
			if (width > 0 && height > 0)
				frame = Bitmap.createScaledBitmap(frame, width, height, true);
			return save(frame, dir, name);
		} catch (Exception e) {
			Log.e(TAG, "capture failed", e);
			return false;
		}
	}

	/** Writes the frame as dirPath/filename.png, scaled down to fit maxWidth x maxHeight. */
	public boolean CaptureScreenWithMaxSize(int maxWidth, int maxHeight, String dirPath, String filename) {
		try {
			Bitmap frame = frame();
			float scale = Math.min(1f, Math.min((float) maxWidth / frame.getWidth(), (float) maxHeight / frame.getHeight()));
			if (scale < 1f)
				frame = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
						Math.max(1, Math.round(frame.getHeight() * scale)), true);
			return save(frame, dirPath, filename);
		} catch (Exception e) {
			Log.e(TAG, "capture failed", e);
			return false;
		}
	}

	private Bitmap frame() {
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLACK);
		view.draw(new Canvas(frame));
		return frame;
	}

	private static boolean save(Bitmap bitmap, String dir, String name) throws Exception {
		File folder = new File(dir);
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"));
		try {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}

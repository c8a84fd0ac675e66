/*
 * Holds process-wide Volley objects for general requests. init sizes a bitmap cache from the
 * device's memory class, creates the request queue only once and builds a fresh image loader on
 * it. Each getter throws IllegalStateException until init has run.
 */
package com.ralbetec.gamesdk.core;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RalbetecVolley {

	private static RequestQueue mRequestQueue;
	private static ImageLoader mImageLoader;
	private static int MAX_IMAGE_CACHE_ENTIRES;

	private RalbetecVolley() {
		// no instances
	}

	private static int getCacheSize(Context context) {
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
		// Use 1/128th of the memory class for this memory cache.
			final int cacheSize = 1024 * 1024 * memClass / 128;
			// Example: a memory class of 64 gives 1024 * 1024 * 64 / 128 = 524288, which is logged
			// at error level and then returned.
			Log.e("cacheSize", "cacheSizeVOLLEY:" + cacheSize);
		return cacheSize;
	}

	public static void init(Context context) {
		MAX_IMAGE_CACHE_ENTIRES = getCacheSize(context);
		if (mRequestQueue == null) {
			// A null stack lets Volley choose its default HTTP stack. The queue is kept across
			// later init calls.
			mRequestQueue = Volley.newRequestQueue(context, null);
		}

		// Unlike the queue, the image loader and its cache are replaced on every init, so bitmaps
		// cached by an earlier loader are no longer used.
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(
				MAX_IMAGE_CACHE_ENTIRES));
	}

	public static RequestQueue getRequestQueue() {
		if (mRequestQueue != null) {
			return mRequestQueue;
		} else {
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}

	public static ImageLoader getImageLoader() {
		if (mImageLoader != null) {
			return mImageLoader;
		} else {
			throw new IllegalStateException("ImageLoader not initialized");
		}
	}
}

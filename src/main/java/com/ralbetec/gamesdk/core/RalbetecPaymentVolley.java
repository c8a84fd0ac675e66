/*
 * Holds process-wide Volley objects for payment requests. The request queue uses an SSL HTTP
 * client built from Util.getKeyStore(context) with port 443, and the image loader uses a bitmap
 * cache sized with 100. Each getter throws IllegalStateException until init has run.
 */
package com.ralbetec.gamesdk.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ralbetec.gamesdk.commons.Util;

public class RalbetecPaymentVolley {

	private static RequestQueue mRequestQueue;
	private static ImageLoader mImageLoader;
	private static final int MAX_IMAGE_CACHE_ENTIRES = 100;

	private RalbetecPaymentVolley() {
		// no instances
	}

	/**
	 * Every call replaces both objects, so a queue or loader obtained earlier stays bound to the
	 * old instance.
	 */
	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context,
				new ExtHttpClientStack(new SslHttpClient(Util.getKeyStore(context)
						, "KEYSTORE_PASSWORD", 443)));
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

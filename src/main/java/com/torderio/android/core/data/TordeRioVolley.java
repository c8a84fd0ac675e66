/*
 * Holds one process-wide RequestQueue and ImageLoader, built by init and handed out by static
 * getters. The getters throw IllegalStateException until init has run, so init must come first.
 * Calling init again replaces both objects.
 */
package com.torderio.android.core.data;

import android.app.ActivityManager;
import android.content.Context;

import com.torderio.android.core.volley.RequestQueue;
import com.torderio.android.core.volley.toolbox.BitmapLruCache;
import com.torderio.android.core.volley.toolbox.ImageLoader;
import com.torderio.android.core.volley.toolbox.Volley;

/**
 * A singleton to handle {@link RequestQueue} and {@link ImageLoader} along
 * application's life cycle.
 *
 */
public final class TordeRioVolley {
    private static ImageLoader mImageLoader;
    private static RequestQueue mRequestQueue;
    /**
     * Set by init from getCacheSize and passed to BitmapLruCache; stays 0 before init.
     */
    private static int MAX_IMAGE_CACHE_ENTIRES = 0;

    private TordeRioVolley() {

    }

    /**
     * Must call this method before using this class
     *
     * @param context
     */
    public static void init(Context context) {
        MAX_IMAGE_CACHE_ENTIRES = getCacheSize(context);

        // The ImageLoader is built on this queue, so the two share the same network pipeline.
        mRequestQueue = Volley.newRequestQueue(context, null);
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

    private static int getCacheSize(Context context) {
        int memoryClass = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // A sixteenth of the memory class in bytes; a memory class of 64 gives 1024 * 1024 * 64 /
        // 16 = 4194304.
        return 1024 * 1024 * memoryClass / 16;
    }
}

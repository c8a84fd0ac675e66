/*
 * Decodes a GIF stream into a Movie and draws it in a custom view, looping it by uptime and
 * scaling it to the view's width.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * Plays animated GIFs.
 */
public class GifImageUtil {

	/**
	 * Loops a GIF, scaled to the view's width. A null or undecodable stream shows nothing and
	 * takes no height.
	 */
	public static class GifImageView extends View {
		private Movie movie;
		private long movieStart;

		public GifImageView(Context context, InputStream gif) {
			super(context);
			if (gif != null) {
				movie = Movie.decodeStream(gif);
			}
			// Movie draws in software only
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = 0;
			if (movie != null && movie.width() > 0) {
				// Keeps the aspect ratio: a 200x100 GIF in a 400 px wide view measures 200 px
				// high, with the integer division rounding down.
				height = width * movie.height() / movie.width();
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (movie == null || movie.width() == 0) {
				return;
			}
			long now = SystemClock.uptimeMillis();
			if (movieStart == 0) {
				movieStart = now;
			}
			int duration = movie.duration();
			// The position wraps by duration, e.g. 2500 ms elapsed on a 1000 ms GIF plays at 500;
			// a zero duration shows the first frame and stops redrawing.
			movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
			float scale = (float) getWidth() / movie.width();
			canvas.scale(scale, scale);
			movie.draw(canvas, 0, 0);
			if (duration > 0) {
				invalidate();
			}
		}
	}
}

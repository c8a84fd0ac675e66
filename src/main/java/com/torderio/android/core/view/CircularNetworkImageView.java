package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;

import com.torderio.android.core.volley.toolbox.ImageLoader;
import com.torderio.android.core.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView drawn as a circle inside its padding, whose default and error images are
 * bitmaps (the images come from the DB, not from resources).
 */
public class CircularNetworkImageView extends NetworkImageView {
	/**
	 * Stand-in resource ids handed to NetworkImageView; no real resource id is negative.
	 */
	private static final int DEFAULT_IMAGE = -1;
	private static final int ERROR_IMAGE = -2;

	private final Path clip = new Path();
	private Bitmap defaultImage;
	private Bitmap errorImage;
	private boolean urlSet;

	public CircularNetworkImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * Shown while loading, and when the URL is empty.
	 */
	public void setDefaultImageResId(Bitmap bitmap) {
		defaultImage = bitmap;
		super.setDefaultImageResId(DEFAULT_IMAGE);
	}

	/**
	 * Shown when the image fails to load.
	 */
	public void setErrorImageResId(Bitmap bitmap) {
		errorImage = bitmap;
		super.setErrorImageResId(ERROR_IMAGE);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		urlSet = true;
		super.setImageUrl(url, imageLoader);
	}

	/**
	 * NetworkImageView shows the default at every layout while the URL is empty; until a URL has
	 * been given, an image set directly (a dialog's header icon) stays.
	 */
	@Override
	public void setImageResource(int resId) {
		if (resId == DEFAULT_IMAGE) {
			if (urlSet) {
				setImageBitmap(defaultImage);
			}
		} else if (resId == ERROR_IMAGE) {
			setImageBitmap(errorImage);
		} else {
			super.setImageResource(resId);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		float width = getWidth() - left - getPaddingRight();
		float height = getHeight() - top - getPaddingBottom();
		clip.reset();
		clip.addCircle(left + width / 2, top + height / 2, Math.min(width, height) / 2, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}

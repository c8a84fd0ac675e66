/*
 * Stands in for the Facebook SDK (3.x): the helpers its copy here uses to build the tooltip
 * bubble (widget/ToolTipBubbleLayout) in code instead of from resources.
 */
package com.ralbetec.facebook.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public final class Utility {

	public static int convertDPToPixels(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Decodes an image (e.g. a PNG) given in Base64.
	 */
	public static Bitmap decodeBitmapFromBase64(String data) {
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}

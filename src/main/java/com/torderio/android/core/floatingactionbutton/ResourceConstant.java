package com.torderio.android.core.floatingactionbutton;

import android.content.Context;

import com.torderio.android.core.utility.DeviceUtil;

/**
 * Stands in for the dimension resources of the floating action menu.
 */
public class ResourceConstant {

	public static int dpToPx(Context context, int dp) {
		return DeviceUtil.convertDpToPixel(context, dp);
	}
}

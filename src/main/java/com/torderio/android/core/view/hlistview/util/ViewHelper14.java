package com.torderio.android.core.view.hlistview.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Forwards calls to View methods that exist only on newer platforms, so create it only where the
 * running API level has them.
 */
public class ViewHelper14 extends ViewHelperFactory.ViewHelperDefault 
{
	public ViewHelper14(View view) 
	{
		super(view);
	}
	
	@Override
	@TargetApi(value=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setScrollX(int mScrollX) 
	{
		view.setScrollX(mScrollX);
	}
	
	@Override
	@TargetApi(value=Build.VERSION_CODES.HONEYCOMB)
    public boolean isHardwareAccelerated()
	{
		return view.isHardwareAccelerated();
	}
}

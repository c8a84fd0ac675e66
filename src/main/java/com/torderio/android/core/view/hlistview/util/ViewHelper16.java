package com.torderio.android.core.view.hlistview.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Adds postOnAnimation, which forwards to a View method present only from Jelly Bean on.
 */
public class ViewHelper16 extends ViewHelper14 
{
	public ViewHelper16(View view) 
	{
		super(view);
	}
	
	@Override
	@TargetApi(value=Build.VERSION_CODES.JELLY_BEAN)
    public void postOnAnimation(Runnable runnable) 
	{
		view.postOnAnimation(runnable);
	}
}

/*
 * A TextView that, when inflated from XML, passes its attributes and itself to Util.setTypeface; a
 * TextView created in code with only a Context is left as is.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralbetec.gamesdk.commons.Util;

public class RalbetecTextView extends TextView {

	public RalbetecTextView(Context context) {
		super(context);
	}

	public RalbetecTextView(Context context, AttributeSet attr) {
		super(context, attr);
		// The Util call is skipped in the layout editor preview, where isInEditMode is true.
		if (!RalbetecTextView.this.isInEditMode()) {
			Util.setTypeface(attr, this);
		}
	}

	public RalbetecTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		if (!RalbetecTextView.this.isInEditMode()) {
			Util.setTypeface(attr, this);
		}
	}
}

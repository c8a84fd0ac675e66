/*
 * Button that applies a typeface chosen from its XML attributes through Util.setButtonTypeface,
 * skipping this in the layout editor preview.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralbetec.gamesdk.commons.Util;

public class RalbetecButton extends Button {

    /**
     * Built from code it has no attributes, so its typeface stays the default.
     */
    public RalbetecButton(Context context) {
	super(context);
    }

    public RalbetecButton(Context context, AttributeSet attr) {
	super(context, attr);
	if (!RalbetecButton.this.isInEditMode()) {
	    Util.setButtonTypeface(attr, this);
	}
    }

    public RalbetecButton(Context context, AttributeSet attr, int defStyle) {
	super(context, attr, defStyle);
	if (!RalbetecButton.this.isInEditMode()) {
	    Util.setButtonTypeface(attr, this);
	}
    }
}

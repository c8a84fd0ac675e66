/*
 * A CheckedTextView that, when inflated from XML, hands its attribute set and itself to
 * Util.setTypeface; one built in code with only a Context stays a plain CheckedTextView.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.ralbetec.gamesdk.commons.Util;

public class RalbetecCheckedTextView extends CheckedTextView {

	public RalbetecCheckedTextView(Context context) {
		super(context);
	}

	public RalbetecCheckedTextView(Context context, AttributeSet attr) {
		super(context, attr);
		// isInEditMode is true in the layout editor preview, where the Util call is skipped.
		if (!RalbetecCheckedTextView.this.isInEditMode()) {
			Util.setTypeface(attr, this);
		}
	}

	public RalbetecCheckedTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		if (!RalbetecCheckedTextView.this.isInEditMode()) {
			Util.setTypeface(attr, this);
		}
	}
}

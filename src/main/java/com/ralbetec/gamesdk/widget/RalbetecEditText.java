/*
 * Single-line text field whose typeface comes from its XML attributes via Util.setTypeface,
 * skipped in the layout editor preview.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ralbetec.gamesdk.commons.Util;

public class RalbetecEditText extends EditText {

	/**
	 * This code-only constructor skips init, so the field is neither single-line nor restyled.
	 */
	public RalbetecEditText(Context context) {
		super(context);
	}

	public RalbetecEditText(Context mContext, AttributeSet attr) {
		super(mContext, attr);
		this.init(attr);
	}

	public RalbetecEditText(Context mContext, AttributeSet attr, int defStyle) {
		super(mContext, attr, defStyle);
		this.init(attr);
	}

	private void init(AttributeSet attr) {
		this.setSingleLine(true);
		if (!RalbetecEditText.this.isInEditMode()) {
			Util.setTypeface(attr, this);
		}
	}
}

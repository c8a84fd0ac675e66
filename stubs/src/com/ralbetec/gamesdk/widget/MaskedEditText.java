/*
 * Replaces a MaskedEditText library: an EditText that lays the typed characters out on a mask
 * given in the layout (app:mask, e.g. "####-####-####").
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ralbetec.gamesdk.R;

/**
 * Each '#' of the mask takes one typed character; every other mask character is put in by the
 * field once a typed character follows it, so "12345678" shows as "1234-5678".
 */
public class MaskedEditText extends EditText {

	private String mask;
	private boolean formatting;

	public MaskedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
		mask = a.getString(R.styleable.MaskedEditText_mask);
		a.recycle();
		if (mask != null) {
			setFilters(new InputFilter[] { new InputFilter.LengthFilter(mask.length()) });
			addTextChangedListener(watcher);
		}
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (formatting) {
				return;
			}
			formatting = true;
			StringBuilder typed = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '#' || mask.indexOf(c) < 0) {
					typed.append(c);
				}
			}
			StringBuilder masked = new StringBuilder();
			for (int i = 0, t = 0; i < mask.length() && t < typed.length(); i++) {
				masked.append(mask.charAt(i) == '#' ? typed.charAt(t++) : mask.charAt(i));
			}
			s.replace(0, s.length(), masked);
			Selection.setSelection(s, s.length());
			formatting = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
}

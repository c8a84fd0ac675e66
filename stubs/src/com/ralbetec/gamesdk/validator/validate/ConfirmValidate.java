/*
 * Replaces the Android-Validator library (throrin19) as modified for the game SDK: ConfirmValidate.
 */
package com.ralbetec.gamesdk.validator.validate;

import android.widget.TextView;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.validator.AbstractValidate;
import com.ralbetec.gamesdk.validator.AbstractValidator;

/**
 * Passes when the first field is not empty and the second holds the same text; the error goes on
 * the second field, and leaves it when the check passes.
 */
public class ConfirmValidate extends AbstractValidate {

	private TextView field1;
	private TextView field2;
	private String lang;

	public ConfirmValidate(TextView field1, TextView field2, String lang) {
		this.field1 = field1;
		this.field2 = field2;
		this.lang = lang;
	}

	@Override
	public boolean isValid() {
		String value = field1.getText().toString();
		if (value.length() > 0 && value.equals(field2.getText().toString())) {
			field2.setError(null);
			return true;
		}
		field2.setError(AbstractValidator.getText(field2.getContext(), lang, R.string.com_ralbetec_validator_confirm));
		return false;
	}
}

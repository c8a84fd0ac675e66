/*
 * Replaces the Android-Validator library (throrin19) as modified for the game SDK: NotEmptyValidator.
 */
package com.ralbetec.gamesdk.validator.validator;

import android.content.Context;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.validator.AbstractValidator;

/**
 * Fails on an empty value.
 */
public class NotEmptyValidator extends AbstractValidator {

	public NotEmptyValidator(Context context, String lang) {
		super(getText(context, lang, R.string.com_ralbetec_validator_empty));
	}

	@Override
	public boolean isValid(String value) {
		return value.length() > 0;
	}
}

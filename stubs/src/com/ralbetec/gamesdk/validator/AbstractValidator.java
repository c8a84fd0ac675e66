/*
 * Replaces the Android-Validator library (throrin19) as modified for the game SDK: AbstractValidator.
 */
package com.ralbetec.gamesdk.validator;

import java.util.Locale;

import android.content.Context;
import android.content.res.Configuration;

/**
 * One rule for a field value, with the error text shown when the value breaks it.
 */
public abstract class AbstractValidator {

	private String message;

	protected AbstractValidator(String message) {
		this.message = message;
	}

	public abstract boolean isValid(String value);

	public String getMessage() {
		return message;
	}

	/**
	 * Reads a string resource in the SDK language lang ("en", "vi", "in") rather than the device's.
	 */
	public static String getText(Context context, String lang, int resId) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(new Locale(lang));
		return context.createConfigurationContext(config).getString(resId);
	}
}

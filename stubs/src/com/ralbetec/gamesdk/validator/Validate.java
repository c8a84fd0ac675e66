/*
 * Replaces the Android-Validator library (throrin19) as modified for the game SDK: Validate.
 */
package com.ralbetec.gamesdk.validator;

import java.util.ArrayList;
import java.util.List;

import android.widget.TextView;

/**
 * Checks one field against its validators; the first one that fails gives the field's error, and
 * a field that passes them all shows none.
 */
public class Validate extends AbstractValidate {

	private TextView source;
	private List<AbstractValidator> validators = new ArrayList<AbstractValidator>();

	public Validate(TextView source) {
		this.source = source;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}

	@Override
	public boolean isValid() {
		String value = source.getText().toString();
		for (AbstractValidator validator : validators) {
			if (!validator.isValid(value)) {
				source.setError(validator.getMessage());
				return false;
			}
		}
		source.setError(null);
		return true;
	}
}

/*
 * Replaces the Android-Validator library (throrin19) as modified for the game SDK: Form.
 */
package com.ralbetec.gamesdk.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of field checks run together.
 */
public class Form {

	private List<AbstractValidate> validates = new ArrayList<AbstractValidate>();

	public void addValidates(AbstractValidate validate) {
		validates.add(validate);
	}

	/**
	 * Runs every check, so each failing field shows its error, and returns true only if all pass.
	 */
	public boolean validate() {
		boolean result = true;
		for (AbstractValidate validate : validates) {
			result = validate.isValid() && result;
		}
		return result;
	}
}

/*
 * Replaces the Android-Validator library (throrin19) as modified for the game SDK: AbstractValidate.
 */
package com.ralbetec.gamesdk.validator;

/**
 * A check of one or more fields that a Form runs.
 */
public abstract class AbstractValidate {

	/**
	 * Checks the field(s) and, on failure, shows the error on the field concerned with setError.
	 */
	public abstract boolean isValid();
}

package com.torderio.android.core.volley;

/**
 * Adds no fields or constructors; only its type sets it apart from other errors.
 */
public class TimeoutError extends VolleyError {
}

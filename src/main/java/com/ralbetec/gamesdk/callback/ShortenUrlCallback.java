/*
 * Receives a url string on success, or an error signal that carries no details.
 */
package com.ralbetec.gamesdk.callback;

public interface ShortenUrlCallback {

	public void success(String url);

	public void error();
}

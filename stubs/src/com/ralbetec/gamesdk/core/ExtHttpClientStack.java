/*
 * Replacement for ExtHttpClientStack of the "Android Volley examples" toolbox, which no registry
 * serves: a Volley HttpStack over a given Apache HttpClient. Volley's own HttpClientStack does the work.
 */
package com.ralbetec.gamesdk.core;

import org.apache.http.client.HttpClient;

import com.android.volley.toolbox.HttpClientStack;

public class ExtHttpClientStack extends HttpClientStack {

	public ExtHttpClientStack(HttpClient client) {
		super(client);
	}
}

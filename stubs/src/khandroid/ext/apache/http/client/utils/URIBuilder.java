/*
 * Replaces khandroid-httpclient's URIBuilder (a renamed copy of Apache HttpClient's): the served
 * org.apache.http.client.utils.URIBuilder under the name the code imports.
 */
package khandroid.ext.apache.http.client.utils;

import java.net.URISyntaxException;

public class URIBuilder extends org.apache.http.client.utils.URIBuilder {

	public URIBuilder(String string) throws URISyntaxException {
		super(string);
	}
}

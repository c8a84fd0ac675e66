/*
 * Stands in for the Facebook SDK (3.x): a Facebook user as the Graph API returns it.
 */
package com.ralbetec.facebook.model;

public class GraphUser {

	private final String id;
	private final String name;
	private final String link;

	public GraphUser(String id, String name, String link) {
		this.id = id;
		this.name = name;
		this.link = link;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}
}

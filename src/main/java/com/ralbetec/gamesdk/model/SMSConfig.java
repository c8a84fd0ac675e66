package com.ralbetec.gamesdk.model;

/**
 * One SMS payment type of the payment config: logo URL, type (e.g. "MOMT") and name.
 */
public class SMSConfig {
	private String logo;
	private String type;
	private String name;

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

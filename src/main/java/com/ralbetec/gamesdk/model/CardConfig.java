/*
 * Plain holder for one card type's display settings: a logo, input hints for the card code and the
 * card serial, a vendor and a name. Each is read and written only through its getter and setter,
 * with no checks, so any of them may be null.
 */
package com.ralbetec.gamesdk.model;

public class CardConfig {
	private String logo;
	private String cardCodeHint;
	private String cardSerialHint;
	private String vendor;
	private String name;

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getCardSerialHint() {
		return cardSerialHint;
	}

	public void setCardSerialHint(String cardSerialHint) {
		this.cardSerialHint = cardSerialHint;
	}

	public String getCardCodeHint() {
		return cardCodeHint;
	}

	public void setCardCodeHint(String cardCodeHint) {
		this.cardCodeHint = cardCodeHint;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
    }
}

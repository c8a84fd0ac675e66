package com.ralbetec.gamesdk.model;

import java.util.ArrayList;

/**
 * One e-wallet of the payment config: key, logo URL, name, type, vendor ("nganluong",
 * "baokim") and the amounts it offers, kept as strings.
 */
public class EwalletConfig {
	private String key;
	private String logo;
	private String name;
	private String type;
	private String vendor;
	private ArrayList<String> amounts;

	public void setKey(String key) {
		this.key = key;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public ArrayList<String> getAmounts() {
		return amounts;
	}

	public void setAmounts(ArrayList<String> amounts) {
		this.amounts = amounts;
	}
}

package com.ralbetec.gamesdk.model;

/**
 * A language offered by the remote configuration: its code, the URL of its strings.xml, a flag
 * image URL and the nation name shown next to it.
 */
public class SupportedLanguage {
	private String lang;
	private String xmlUrl;
	private String flag;
	private String nation;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}
}

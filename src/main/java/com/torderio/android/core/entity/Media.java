package com.torderio.android.core.entity;

/**
 * One online photo: its id, type, thumbnail URL and full-size URL.
 */
public class Media {
	private String id;
	private String type;
	private String thumb;
	private String url;

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

/*
 * Holds the fields of an image chat message on top of the sender, status and time kept by Message:
 * the server-side attachment id, url and thumb, the pixel size, and a local file path or decoded
 * Bitmap. It has only accessors and no checks, so any object field may be null, and width and
 * height read 0 until set.
 */
package com.torderio.android.chat.model;

import android.graphics.Bitmap;

/**
 * Image message; localPath / localBitmap hold the picture until its upload gives url and thumb.
 */
public class ImageMessage extends Message {

	private String attachmentId;
	private int width;
	private int height;
	private String thumb;
	private String url;
	private String localPath;
	private Bitmap localBitmap;

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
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

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Bitmap getLocalBitmap() {
		return localBitmap;
	}

	public void setLocalBitmap(Bitmap localBitmap) {
		this.localBitmap = localBitmap;
	}
}

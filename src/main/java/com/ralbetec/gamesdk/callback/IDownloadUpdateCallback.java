/*
 * Signals a finished download with its file path, or a failed download.
 */
package com.ralbetec.gamesdk.callback;

public interface IDownloadUpdateCallback {

	public void onDownloadComplete(final String filePath);

	public void onDownloadError();
}

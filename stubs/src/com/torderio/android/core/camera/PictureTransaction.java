/*
 * Replaces PictureTransaction of the CWAC-Camera library (commonsware/cwac-camera, vendored here
 * under core.camera): one picture request, naming the host that receives the image.
 */
package com.torderio.android.core.camera;

public class PictureTransaction {

	private final CameraHost host;

	public PictureTransaction(CameraHost host) {
		this.host = host;
	}

	public CameraHost getHost() {
		return host;
	}
}

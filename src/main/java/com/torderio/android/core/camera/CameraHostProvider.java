package com.torderio.android.core.camera;

/**
 * Supplies the CameraHost that sets how a CameraView behaves.
 */
public interface CameraHostProvider {

  /**
   * @return A CameraHost is used to configure the CameraView's behavior
   *
   * @see CameraHost
   */
  public CameraHost getCameraHost();

}

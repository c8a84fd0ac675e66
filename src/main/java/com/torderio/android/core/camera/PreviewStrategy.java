/*
 * Abstracts the view that shows the preview, and attaches a camera or media recorder to it.
 */
package com.torderio.android.core.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

public interface PreviewStrategy {
    View getWidget();

    void attach(Camera camera) throws IOException;

    void attach(MediaRecorder recorder);
}

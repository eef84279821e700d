/*
 * Callbacks CameraProvider implements to receive the preview activity, captured image or video
 * path, preview close and camera release.
 */
package com.cydara.cueme.platform.camera;

import com.cydara.mmi.gui.CuemeActivity;

public interface IProviderCallback
{
    void setActivity(CuemeActivity activity);

    void previewClosed();

    String getCapturedVideo();

    void capturedImage(Object image);

    void capturedVideoFile(String image);

    void cameraReleased();
}

/*
 * Pairs an opened android.hardware.Camera with its id and facing constant, and releases it.
 * releaseCamera stops the preview first, then releases and drops the camera, so a second call does
 * nothing.
 */
package com.cydara.cueme.platform.camera;

import android.hardware.Camera;

public class CuemeCamera
{
    private int cameraId = 0;
    private int facing = 0;
    private Camera camera = null;

    public CuemeCamera(int cameraId, int facing, Camera camera)
    {
        super();
        this.cameraId = cameraId;
        this.facing = facing;
        this.camera = camera;
    }

    public Camera getCamera()
    {
        return camera;
    }

    public int getCameraId()
    {
        return cameraId;
    }

    public int getFacing()
    {
        return facing;
    }

    public boolean isFrontCamera()
    {
        return (facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean isRearCamera()
    {
        return (facing == Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void releaseCamera()
    {
        if (camera != null)
        {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void stopPreview()
    {
        // Any exception from stopPreview is ignored, including the one raised when the camera has
        // already been dropped.
        try
        {
            camera.stopPreview();
        }
        catch (Exception e)
        {

        }
    }
}

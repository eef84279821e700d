/*
 * Shows the live camera preview on a SurfaceView and ties the camera's lifetime to that surface,
 * working on state held in the owning VideoRecorderActivity: the camera wrapper, the previewing
 * flag, the zoom level and the zoom controls. When the surface appears, surfaceCreated opens the
 * camera if needed, applies the picture configuration and starts an orientation listener.
 * surfaceChanged then stops any running preview, sets the display rotation, wires the zoom buttons
 * and restarts the preview on the holder. The listener calls surfaceChanged again whenever the
 * rotation moves to a new value, and surfaceDestroyed stops the listener, releases the camera and
 * tells the provider callback the preview closed.
 */
package com.cydara.cueme.platform.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class Preview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Last landscape (90/270) and portrait (0/180) rotations acted on; both start at ROTATION_0
	 * (0), so the first landscape rotation seen always triggers a rebuild, while a start in
	 * portrait at rotation 0 does not.
	 */
	protected int mLastRotationLandscape = 0;
	protected int mLastRotationPortrait = 0;
	private OrientationEventListener orientationListener;

	final VideoRecorderActivity activity;
	public Camera camera = null;

	Preview(VideoRecorderActivity activity, Context context) {
		super(context);
		this.activity = activity;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	    activity.mLogger_.debug("surface changed happening");
		// Refreshed from the activity's wrapper on each call, because the activity and
		// surfaceDestroyed can release or replace that wrapper's camera between calls.
		camera = activity.cuemeCamera.getCamera();
		// A running preview is stopped so it can be restarted on the holder at the end with the
		// new orientation and zoom settings.
		if (activity.previewing) {
		    activity.mLogger_.debug("preview = true");
			if (camera != null) {
				camera.stopPreview();
			}
			activity.previewing = false;
		}

		if (camera == null) {
			activity.cuemeCamera = CameraUtils.getCamera(activity.cameraId,
					activity.mLogger_);
			camera = activity.cuemeCamera.getCamera();
		}

		Display display = CameraUtils.getDisplayService();
		int rotation = display.getRotation();
		activity.mLogger_.debug("rotation surfacechanged " + rotation);

		// -1 from getRotateAngle means no angle applies, and the current display orientation is
		// kept.
		int degrees = CameraUtils.getRotateAngle(w, h, rotation);
		if (degrees != -1) {
			camera.setDisplayOrientation(degrees);
		}

		// Get camera parameters to check for zoom support
		final Camera.Parameters parameters = camera.getParameters();
		// The Parameters object is captured once here and reused by both zoom listeners, so each
		// later setParameters call sends these values plus the new zoom.
		if (parameters.isZoomSupported()) {
			activity.maxZoom = parameters.getMaxZoom();
			activity.mLogger_.debug("Max zoom value :" + activity.maxZoom);
			activity.zoomControls.setIsZoomInEnabled(true);
			activity.zoomControls.setIsZoomOutEnabled(true);
			activity.zoomControls.setOnZoomInClickListener(new View.OnClickListener()
			{
				public void onClick(View v){
					try {
						// Zoom level lives in the activity and stays within 0..maxZoom; e.g. with
						// maxZoom 30 and level 30, a zoom-in press leaves it at 30 and only logs.
						if (activity.zoomLevel < activity.maxZoom) {
							activity.zoomLevel = activity.zoomLevel + 1;
							if (parameters.isSmoothZoomSupported()) {
								camera.startSmoothZoom(activity.zoomLevel);
							} else {
								parameters.setZoom(activity.zoomLevel);
								camera.setParameters(parameters);
							}
						}
						activity.mLogger_.debug("Current zoom level : %d",
								activity.zoomLevel);
					} catch (Exception ex) {
						activity.mLogger_.error(ex);
					}
				}
			});
			
			activity.zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					try {
						if (activity.zoomLevel > 0) {
							activity.zoomLevel = activity.zoomLevel - 1;
							if (parameters.isSmoothZoomSupported()) {
								camera.startSmoothZoom(activity.zoomLevel);
							} else {
								parameters.setZoom(activity.zoomLevel);
								camera.setParameters(parameters);
							}
						}
						activity.mLogger_.debug("Current zoom level : %d", activity.zoomLevel);
					} catch (Exception ex) {
						activity.mLogger_.error(ex);
					}
				}		
				
			});

		} else {
			activity.zoomControls.setVisibility(View.GONE);
		}

		// If attaching or starting fails, previewing stays false, so the next call does not try to
		// stop a preview.
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			activity.previewing = true;
		} catch (Exception e) {
			activity.mLogger_.error("exception from preview display ", e);
		}
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		activity.mLogger_.debug("Videorecoreder surfaceCreated");
		if (activity.cuemeCamera.getCamera() == null) {
			activity.cuemeCamera = CameraUtils.getCamera(activity.cameraId,
					activity.mLogger_);
		}

		this.orientationListener = new OrientationEventListener(
				activity.getBaseContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			public void onOrientationChanged(int orientation) {
				activity.mLogger_
						.debug("Videorecoreder onOrientationChanged: %d",
								orientation);
				Display display = CameraUtils.getDisplayService();
				int rotation = display.getRotation();
				Point size = CameraUtils.getSize(display);
				if (rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) {
					// E.g. turning from portrait to rotation 90 rebuilds once and stores 90;
					// further events at 90 do nothing until 270 is seen.
					if (rotation != mLastRotationLandscape) {
						activity.preview.surfaceChanged(holder, PixelFormat.RGB_565,
								size.x, size.y);
						mLastRotationLandscape = rotation;
					}
				}
				if (rotation == Surface.ROTATION_0
						|| rotation == Surface.ROTATION_180) {
					if (rotation != mLastRotationPortrait) {
						activity.preview.surfaceChanged(holder, PixelFormat.RGB_565,
								size.x, size.y);
						mLastRotationPortrait = rotation;
					}
				}
			}

		};
		orientationListener.enable();
		CameraUtils.updateCameraConfig(activity.cuemeCamera.getCamera(), activity.pictureSize,
				activity.flashMode, ImageFormat.JPEG, activity.mLogger_,
				false, false);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	    activity.mLogger_.debug("surfaceDestroyed");
		// The listener is disabled first so it cannot call surfaceChanged while the camera is
		// being released.
		this.orientationListener.disable();
		activity.cuemeCamera.releaseCamera();
		activity.previewing = false;
		activity.callback.previewClosed();

	}
}

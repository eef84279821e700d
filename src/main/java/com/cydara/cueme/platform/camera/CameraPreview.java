/*
 * Drives the camera through the life of its preview surface. surfaceCreated opens the camera
 * chosen by the activity's cameraId, applies the requested settings through CameraUtils, binds the
 * surface and starts the optional timer. surfaceChanged stops the preview, sets the display
 * orientation and zoom buttons for the new size, then restarts it, and surfaceDestroyed releases
 * the camera. An orientation listener calls surfaceChanged again with the screen size when the
 * display moves between portrait and landscape. The camera handle and settings live on the owning
 * CameraActivity, while previewRunning, kept here, tells the activity's capture paths whether
 * takePicture may run.
 */
package com.cydara.cueme.platform.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	final CameraActivity activity;
	OrientationEventListener orientationListener;
	/**
	 * Set true only after startPreview returns in surfaceChanged; cleared on stop and destroy, and
	 * by the activity just before takePicture.
	 */
	boolean previewRunning;
	/**
	 * The last rotation handled in each family, or -1 once the display has moved to the other
	 * family; both start at 0.
	 */
	protected int mLastRotationLandscape_ = 0;
	protected int mLastRotationPortrait_ = 0;
	/**
	 * Saved by surfaceCreated so the orientation listener can pass it to surfaceChanged.
	 */
	SurfaceHolder holder;
			
	CameraPreview(CameraActivity activity, Context context) {
		super(context);
		this.activity = activity;
		// Install the surface holder
		SurfaceHolder mHolder = this.getHolder();
		mHolder.addCallback(CameraPreview.this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
	}		
	
	@Override
	public void surfaceChanged(	final SurfaceHolder sh, int format, final int width, final int height) {	

		activity.mLogger_.error("CameraActivity : surfaceChanged() : Begin");

		try {
			
			// The size is stored first, so the activity's rotation and output use the latest size
			// even if a later step fails.
			activity.previewHeight = height;
			activity.previewWidth = width;
			
			activity.mLogger_.debug("SurfaceChanged : format : %d, width : %d, height : %d", format, width, height);			

			try {
				
				if (activity.camera != null) {
					// The preview is stopped before the orientation and parameters change; a
					// failure here is logged and the rest still runs.
					activity.camera.stopPreview();
					previewRunning = false;
				}
				
			} catch (Exception ex) {

				activity.mLogger_.error("CameraActivity : surfaceChanged() : stopPreview exception : %s", ex.toString());
				activity.mLogger_.error(ex);		
			}

			// Get current activity display orientation
			Display display = CameraUtils.getDisplayService();
			Point displayScreenSize = new Point();
			display.getSize(displayScreenSize);
			activity.mLogger_.debug("display : size : %s, orientation : %d", displayScreenSize.toString(), display.getRotation());			

			// Gets the preview size and the display rotation index; a -1 result leaves the current
			// display orientation.
			int rotateAngle = CameraUtils.getRotateAngle(activity.previewWidth,
					activity.previewHeight, display.getRotation());

			if (rotateAngle != -1) {	
				
				activity.camera.setDisplayOrientation(rotateAngle);
			}

			// The zoom listeners capture this Parameters object; each surfaceChanged replaces them
			// with listeners holding fresh parameters.
			final Camera.Parameters parameters = activity.camera.getParameters();			

			if (parameters.isZoomSupported()) {

				activity.maxZoom =  parameters.getMaxZoom();
				boolean smoothZoomSupported = parameters.isSmoothZoomSupported();
				activity.mLogger_.debug("smooth zoom supported : %b, Max zoom value : %d", smoothZoomSupported, activity.maxZoom);
				activity.zoomControls.setIsZoomInEnabled(true);
				activity.zoomControls.setIsZoomOutEnabled(true);

				activity.zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {

							// Example: with maxZoom 3 and zoomLevel 3 a tap changes nothing, so
							// the level stays within 0 to maxZoom.
							if (activity.zoomLevel < activity.maxZoom) {

								activity.zoomLevel = activity.zoomLevel + 1;

								// Smooth zoom animates to the new level; otherwise the level is
								// written into the parameters and applied.
								if (parameters.isSmoothZoomSupported()) {
									activity.camera.startSmoothZoom(activity.zoomLevel);
								} else {

									parameters.setZoom(activity.zoomLevel);
									activity.camera.setParameters(parameters);
								}

							}

							activity.mLogger_.debug("Current zoom level : %d", activity.zoomLevel);

						} catch(Exception e) {

							activity.mLogger_.error(e);
						}
					}
				});

				activity.zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {

							// Zoom out stops at level 0.
							if (activity.zoomLevel > 0) {

								activity.zoomLevel = activity.zoomLevel - 1;

								if (parameters.isSmoothZoomSupported()) {
									activity.camera.startSmoothZoom(activity.zoomLevel);
								} else {

									parameters.setZoom(activity.zoomLevel);
									activity.camera.setParameters(parameters);
								}
							}

							activity.mLogger_.debug("Current zoom level : %d", activity.zoomLevel);

						} catch(Exception e) {

							activity.mLogger_.error(e);
						}

					}
				});	

			} else {

				// Without zoom support the controls are removed from the layout.
				activity.zoomControls.setVisibility(View.GONE);
			}

			activity.camera.startPreview();
			// Set only after startPreview returns, so if it throws the flag stays false and the
			// shutter does nothing.
			previewRunning = true;

		} catch(Exception e) {

			activity.mLogger_.error("CameraActivity : surfaceChanged() : Exception : %s", e.toString());
			activity.mLogger_.error(e);

		} catch (Throwable e) {

			activity.mLogger_.error("CameraActivity : surfaceChanged() : Throwable Exception : %s", e.toString());
			activity.mLogger_.error(e);		
		}

		activity.mLogger_.error("CameraActivity : surfaceChanged() : End");
	}	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		activity.mLogger_.error("CameraActivity : surfaceCreated() : Begin");

		try {

			CuemeCamera lCamera = null;
			
			// -1 lets CameraUtils pick the camera; the id of the opened camera then replaces it so
			// onPictureTaken can read its CameraInfo.
			if (activity.cameraId == -1) {
			
				lCamera = CameraUtils.getCamera(activity.mLogger_);
			} else {
				
				lCamera = CameraUtils.getCamera(activity.cameraId, activity.mLogger_);
			}
			
			if (lCamera != null ) {
				
				activity.camera = lCamera.getCamera();
				activity.cameraId = lCamera.getCameraId();
			}

			this.holder = holder;		
			
			orientationListener = new OrientationEventListener(activity.getBaseContext(), SensorManager.SENSOR_DELAY_NORMAL) {

				@Override
				public void onOrientationChanged(int orientation) {
				
					Display display = CameraUtils.getDisplayService();
					int lRotation = display.getRotation();
					Point displayScreenSize = CameraUtils.getSize(display);
					
					// Example: turning from ROTATION_0 to ROTATION_90 calls surfaceChanged with
					// the screen size and sets landscape to 1 and portrait to -1, so turning back
					// to 0 passes the portrait test.
					if ((lRotation == Surface.ROTATION_90 || lRotation == Surface.ROTATION_270) && lRotation != mLastRotationLandscape_) {
					
						// surfaceChanged only logs the format value; width and height here are the
						// full screen size.
						activity.preview.surfaceChanged(CameraPreview.this.holder, 4, displayScreenSize.x, displayScreenSize.y);
						mLastRotationLandscape_ = lRotation;
						mLastRotationPortrait_ = -1;
						
					} 
					
					if ((lRotation == Surface.ROTATION_0 || lRotation == Surface.ROTATION_180) && lRotation != mLastRotationPortrait_) {
						activity.preview.surfaceChanged(CameraPreview.this.holder, 4,	displayScreenSize.x, displayScreenSize.y);
						mLastRotationPortrait_ = lRotation;
						mLastRotationLandscape_ = -1;
					} 
				}
			};
			
			orientationListener.enable();
				
			boolean isContinuousPictureMode=false;
			// "continuous-picture", trimmed and in any case, sets the flag for updateCameraConfig;
			// the activity's shutter treats it as non-auto and shoots at once.
			if(activity.focusMode != null && activity.focusMode.trim().equalsIgnoreCase("continuous-picture"))
			{
				isContinuousPictureMode=true;
			}
			
			activity.mLogger_.error("CameraActivity : surfaceCreated() : isContinuousPictureMode="+isContinuousPictureMode);
			
			CameraUtils.updateCameraConfig(activity.camera, activity.pictureSize, activity.flashMode, ImageFormat.JPEG, activity.mLogger_, activity.keepRequestedResolution, isContinuousPictureMode);			
			
			// This binds the surface only; the preview is started by surfaceChanged.
			activity.camera.setPreviewDisplay(holder);

		    // Starts delayed auto focus only if timerDelay is greater than 0
			activity.startDelayedAutoFocus();
						
		} catch (Exception ex) {
			activity.mLogger_.error("CameraActivity : surfaceCreated() : exception : %s", ex.toString());
			activity.mLogger_.error(ex);
			// The capture cannot go on: the screen closes and the provider's wait ends.
			activity.finishActivity();
			activity.providerCallback.previewClosed();
		}

		activity.mLogger_.error("CameraActivity : surfaceCreated() : end");

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		activity.mLogger_.error("CameraActivity : surfaceDestroyed() : Begin");

		try {
			
			// Disabling first stops orientation-driven surfaceChanged calls once the camera is
			// gone.
			orientationListener.disable();
			
			if (activity.camera != null) {

				activity.camera.stopPreview();
				previewRunning = false;
				activity.camera.release();
				// previewClosed is sent only when the camera is still held, not when the close
				// button or onPause already released it.
				activity.providerCallback.previewClosed();
			}
			
		} catch(Exception ex) {

			activity.mLogger_.error("CameraActivity : surfaceDestroyed() : exception : %s", ex.toString());
			activity.mLogger_.error(ex);

		} catch(Throwable e) {

			activity.mLogger_.error("CameraActivity : surfaceDestroyed() : throwable exception : %s", e.toString());
			activity.mLogger_.error(e);

		} finally {

			// The finally block nulls the handle even if stopPreview or release throws.
			activity.camera = null;
		}

		activity.mLogger_.error("CameraActivity : surfaceDestroyed() : End");
	}
		
}

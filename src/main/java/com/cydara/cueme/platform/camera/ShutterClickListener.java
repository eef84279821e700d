/*
 * Offers the shutter click path as a standalone listener bound to a CameraActivity. On the UI
 * thread it swaps the shutter icon to its active image and, only while the preview runs, calls
 * autoFocus, whose callback onAutoFocus takes the picture. Unlike the listener built in
 * CameraActivity.onCreate, it does not check focusMode, so every click goes through autoFocus.
 */
package com.cydara.cueme.platform.camera;

import android.view.View;

import com.cydara.mmi.gui.Application;

class ShutterClickListener implements View.OnClickListener {

	/**
	 * shutterButton, preview, camera and mLogger_ are read from this activity at click time, so
	 * the listener sees the current camera handle.
	 */
	CameraActivity activity;
	
	ShutterClickListener(CameraActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {

		// Trigger onAutoFocus at the end
		
		Application.getContext().runOnUiThread(new Runnable() {

			public void run() {
				try {							
					activity.shutterButton.setBackgroundDrawable(activity.loadBitmapDrawable("camerashutter_active.png"));
				} catch (Exception ex) {

					activity.mLogger_.error("CameraActivity : onClick()#shutterIcon : setting background Icon : exception : %s", ex.toString());
				}

				try {
					if (activity.preview.previewRunning) {
						activity.mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...");
						activity.camera.autoFocus(activity);
						activity.mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus...done");
					} else {
						activity.mLogger_.debug("CameraActivity : onClick()#shutterIcon : calling autoFocus canceled. Camera preview is not running.");
					}
				} catch (Exception ex) {
					activity.mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : exception : %s", ex.toString());
					activity.mLogger_.error(ex);
				} catch (Throwable ex) {
					activity.mLogger_.error("CameraActivity : onClick()#shutterIcon : calling autoFocus : Throwable exception : %s", ex.toString());
					activity.mLogger_.error(ex);
				}

			}
		});	
	}	
}

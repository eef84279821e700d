/*
 * Takes one screenshot on its own thread and reports the outcome through
 * DeviceComponent.sendEvent.
 */
package com.cydara.mmi.devicecomponent;

import com.cydara.cueme.platform.ScreenshotUtils;

final class ScreenshotTask implements Runnable {
    private DeviceComponent deviceComponent;

    public final void run() {
	Object result = null;
	try {
	    ScreenshotUtils screenShot = new ScreenshotUtils(deviceComponent.logger);
	    result = screenShot.getScreenShot();
	} catch (Exception e) {
	    deviceComponent.logger.error("CameraComponent: Exception : ", e);
	}

	// An exception and a null result both count as failure; success sends the completion event
	// first and then the image data in a screenshot event.
	if (result != null) {
	    deviceComponent.logger.debug("DeviceComponent : getScreenShot success");
	    deviceComponent.sendEvent("onScreenCaptureComplete", null, null);
	    deviceComponent.sendEvent("screenshot", null, result);
	} else {
	    deviceComponent.logger.debug("DeviceComponent : getScreenShot fail");
	    deviceComponent.sendEvent("onScreenCaptureFail", null, null);
	}
    }

    ScreenshotTask(DeviceComponent deviceComponent) {
	this.deviceComponent = deviceComponent;
    }

}

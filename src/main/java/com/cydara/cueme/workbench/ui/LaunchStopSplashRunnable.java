/*
 * Stops the workbench splash screen as part of the application launch path, and keeps any failure
 * from reaching the caller.
 */
package com.cydara.cueme.workbench.ui;

final class LaunchStopSplashRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    LaunchStopSplashRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        try {
            jsInterface.workbenchView.logger.debug("WorkbenchView: launchApplication() : stopping splash...");
                jsInterface.workbenchView.stopSplash();
                jsInterface.workbenchView.logger.debug("WorkbenchView: launchApplication() : stopping splash...done");
        } catch (Exception ex) {
            // Unlike StopSplashRunnable, this logs a failure only at debug level before swallowing
            // it.
            jsInterface.workbenchView.logger.debug("WorkbenchView: launchApplication() : stopping splash...exception %s", ex);
        }
    }
}

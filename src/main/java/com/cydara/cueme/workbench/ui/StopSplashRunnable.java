/*
 * Stops the workbench splash screen for a request from page script, logging each step.
 */
package com.cydara.cueme.workbench.ui;

/**
 * 
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method. 
 */
final class StopSplashRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    StopSplashRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        try {
            jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : stopping splash...");
                jsInterface.workbenchView.stopSplash();
                jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface: stopSplash() : stopping splash...done");
        } catch (Exception ex) {
            // Failures are logged at error level and swallowed, so the thread running this never
            // sees them.
            jsInterface.workbenchView.logger.error("WorkbenchJavaScriptInterface: stopSplash() : stopping splash...exception %s", ex);
        }
    }
}

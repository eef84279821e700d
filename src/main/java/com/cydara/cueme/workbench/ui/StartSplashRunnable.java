/*
 * Starts the workbench splash screen for a request from page script, passing the global
 * application context rather than the host activity.
 */
package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.gui.Application;

/**
 * 
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method. 
 */
final class StartSplashRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    StartSplashRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        try {
            jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface: startSplash() : starting splash...");
             jsInterface.workbenchView.startSplash(Application.getContext());
             jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface: startSplash() : starting splash...done");
        } catch (Exception ex) {
            // Failures are logged at error level and not rethrown, so the thread running this
            // never sees them.
            jsInterface.workbenchView.logger.error("WorkbenchJavaScriptInterface: startSplash() : starting splash...exception %s", ex);
        }
    }
}

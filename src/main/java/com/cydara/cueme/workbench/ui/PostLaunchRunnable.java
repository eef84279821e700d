package com.cydara.cueme.workbench.ui;

/**
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method: once a launch is
 * done, the application may be launched again.
 */
final class PostLaunchRunnable implements Runnable {
    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    PostLaunchRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface : launchApplication() : %s launched",
                jsInterface.mLaunchAppName_);
        // Clearing the name lets launchApplication accept this application again; until then
        // repeat requests for it are ignored.
        jsInterface.mLaunchAppName_ = null;
    }
}

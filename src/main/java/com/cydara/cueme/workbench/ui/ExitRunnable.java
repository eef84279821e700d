/*
 * Closes the app by finishing the host activity that holds the workbench view.
 */
package com.cydara.cueme.workbench.ui;

/**
 * 
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method. 
 */
final class ExitRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    ExitRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface : exit() : finishing main activity...");
        // finish() only requests teardown, so the following log line runs before the activity is
        // destroyed.
        jsInterface.workbenchView.hostActivity.getActivity().finish();
        jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface : exit() : finishing main activity...done");
    }

}

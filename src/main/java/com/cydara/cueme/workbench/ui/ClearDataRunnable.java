package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.util.FileUtils;
import com.cydara.mmi.util.PathUtils;

/**
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method: exits the running
 * applications and deletes the user's data, then tells the page.
 */
final class ClearDataRunnable implements Runnable {
    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    ClearDataRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        // Runs on its own thread. Applications exit before their data directory is deleted, and
        // the page gets "dataCleared" only when nothing threw.
        try {
            jsInterface.workbenchView.exitAllApplications();
            FileUtils.deleteDirectory(PathUtils.getUserBasePath());
            jsInterface.workbenchView.raiseWorkbenchEvent("dataCleared", null);
            jsInterface.workbenchView.logger.debug("clear data end");
        } catch (Exception ex) {
            jsInterface.workbenchView.logger.error(ex);
        }
    }
}

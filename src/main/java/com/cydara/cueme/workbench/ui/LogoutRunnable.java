/*
 * Asks the session manager to log the user out, bracketed by begin and end log lines.
 */
package com.cydara.cueme.workbench.ui;

/**
 * 
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method. 
 */
final class LogoutRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    LogoutRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        try {
            jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface : logout() : Begin");
            jsInterface.workbenchView.sessionManager.logout();
            jsInterface.workbenchView.logger.debug("WorkbenchJavaScriptInterface : logout() : End");
        } catch (Exception ex) {
            // Any exception from logout is logged and swallowed; the End line is then not written.
            jsInterface.workbenchView.logger.error(ex);
        }
    }
}

/*
 * Runs a session manager sync for page script.
 */
package com.cydara.cueme.workbench.ui;

/**
 * 
 * Runnable for a {@link WorkbenchView.WorkbenchJavaScriptInterface} method. 
 */
final class SyncRunnable implements Runnable {

    private WorkbenchView.WorkbenchJavaScriptInterface jsInterface;

    SyncRunnable(WorkbenchView.WorkbenchJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public final void run() {
        try {
            jsInterface.workbenchView.sessionManager.sync();
        } catch (Exception ex) {
            // No begin or end log is written; only a failure leaves a trace.
            jsInterface.workbenchView.logger.error(ex);
        }
    }
}

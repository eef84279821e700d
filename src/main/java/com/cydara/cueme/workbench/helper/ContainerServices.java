package com.cydara.cueme.workbench.helper;

import com.cydara.cueme.workbench.ui.WorkbenchView;

/**
 * What the container does for one running application.
 */
public class ContainerServices {
    private final WorkbenchView workbenchView;
    private final String appName;

    public ContainerServices(WorkbenchView workbenchView, String appName) {
        this.workbenchView = workbenchView;
        this.appName = appName;
    }

    /** Ends the application: its components are released and its screens closed. */
    public void exitApplication() throws Exception {
        // The workbench view does the work, keyed by this application's name.
        workbenchView.exitApplication(appName);
    }
}

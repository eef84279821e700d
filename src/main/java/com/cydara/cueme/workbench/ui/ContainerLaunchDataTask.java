/*
 * Assigns container launch data to the page's cuemeworkbench object by running a javascript: URL
 * in the web view.
 */
package com.cydara.cueme.workbench.ui;

final class ContainerLaunchDataTask
  implements Runnable
{
  private WorkbenchView workbenchView;
  private String launchData;

  ContainerLaunchDataTask(WorkbenchView workbenchView, String launchData)
  {
    this.workbenchView = workbenchView;
    this.launchData = launchData;
  }

  @Override
  public final void run()
  {
    // Unlike the auth tasks, this log line also writes out the data itself.
    this.workbenchView.logger.debug("WorkbenchView: setContainerLaunchData() : Executing js in page : %s  : %s", this.workbenchView.webView.getUrl(), this.launchData);
    // Spliced in without quoting, so launchData must be a JavaScript expression.
    this.workbenchView.webView.loadUrl("javascript:cuemeworkbench.cuemeContainerLaunchData=" + this.launchData + ";");
  }
}

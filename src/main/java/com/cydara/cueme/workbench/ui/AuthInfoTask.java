/*
 * Stores the given auth info on the page's cuemeworkbench object by loading a javascript: URL in
 * the web view.
 */
package com.cydara.cueme.workbench.ui;

final class AuthInfoTask
  implements Runnable
{
  private WorkbenchView workbenchView;
  private String authInfo;

  AuthInfoTask(WorkbenchView workbenchView, String authInfo)
  {
    this.workbenchView = workbenchView;
    this.authInfo = authInfo;
  }

  @Override
  public final void run()
  {
    this.workbenchView.logger.debug("WorkbenchView: setAuthInfo() : Executing js in page : %s", this.workbenchView.webView.getUrl());
    // The value is placed in the script as written, so it must already be a valid JavaScript
    // expression such as JSON.
    this.workbenchView.webView.loadUrl("javascript:cuemeworkbench.cuemeAuthInfo=" + this.authInfo + ";");
  }
}

/*
 * Assigns the given auth token info to the page's cuemeworkbench object by loading a javascript:
 * URL in the web view.
 */
package com.cydara.cueme.workbench.ui;

final class AuthTokenInfoTask
  implements Runnable
{
  private WorkbenchView workbenchView;
  private String authTokenInfo;

  AuthTokenInfoTask(WorkbenchView workbenchView, String authTokenInfo)
  {
    this.workbenchView = workbenchView;
    this.authTokenInfo = authTokenInfo;
  }

  @Override
  public final void run()
  {
    this.workbenchView.logger.debug("WorkbenchView: setAuthTokenInfo() : Executing js in page : %s", this.workbenchView.webView.getUrl());
    // The text is placed in the script unquoted, so it has to be a valid JavaScript expression
    // such as JSON.
    this.workbenchView.webView.loadUrl("javascript:cuemeworkbench.cuemeAuthTokenInfo=" + this.authTokenInfo + ";");
  }
}

/*
 * Starts logout in the page by running its internal_onPreLogout handler through a javascript: URL,
 * with errors logged rather than thrown.
 */
package com.cydara.cueme.workbench.ui;

final class PreLogoutScriptTask
  implements Runnable
{
  private WorkbenchView workbenchView;

  PreLogoutScriptTask(WorkbenchView workbenchView)
  {
    this.workbenchView = workbenchView;
  }

  @Override
  public final void run()
  {
    try
    {
      this.workbenchView.logger.debug("Executing js in page : %s", this.workbenchView.webView.getUrl());
      // If the page has no pre-logout handler, it falls back to calling window.workbench.logout()
      // directly.
      String str = "javascript:if(cuemeworkbench.internal_onPreLogout){cuemeworkbench.internal_onPreLogout();}else{window.workbench.logout();}";
      this.workbenchView.logger.debug("script:%s", str);
      this.workbenchView.webView.loadUrl(str);
    }
    catch (Exception ex)
    {
      this.workbenchView.logger.error("WorkbenchView : onPreLogout() : execute script error : %s", ex);
    }
  }
}

/*
 * Tells the page that logout has finished by calling its internal_onPostLogout handler through a
 * javascript: URL, with errors logged rather than thrown.
 */
package com.cydara.cueme.workbench.ui;

final class PostLogoutScriptTask
  implements Runnable
{
  private WorkbenchView workbenchView;

  PostLogoutScriptTask(WorkbenchView workbenchView)
  {
    this.workbenchView = workbenchView;
  }

  @Override
  public final void run()
  {
    try
    {
      this.workbenchView.logger.debug("Executing js in page : %s", this.workbenchView.webView.getUrl());
      // If the handler is not defined, the script does nothing.
      String str = "javascript:if(cuemeworkbench.internal_onPostLogout){cuemeworkbench.internal_onPostLogout();}";
      this.workbenchView.logger.debug("script:%s", str);
      this.workbenchView.webView.loadUrl(str);
    }
    catch (Exception ex)
    {
      this.workbenchView.logger.error("WorkbenchView : onPostLogout() : execute script error : %s", ex);
    }
  }
}

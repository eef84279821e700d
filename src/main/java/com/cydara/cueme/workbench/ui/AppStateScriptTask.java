/*
 * Runs on the UI thread, posted by AppStateChangeTask. It passes the state JSON to the page's
 * internal_onApplicationStateChange handler by loading a javascript: URL in the web view it
 * reaches through the parent task.
 */
package com.cydara.cueme.workbench.ui;

final class AppStateScriptTask
  implements Runnable
{
  private AppStateChangeTask parentTask;
  private String stateJson;

  AppStateScriptTask(AppStateChangeTask parentTask, String stateJson)
  {
    this.parentTask = parentTask;
    this.stateJson = stateJson;
  }

  @Override
  public final void run()
  {
    try
    {
      // The if-guard means a page without the handler does nothing; the JSON text is placed in the
      // call unquoted, as an object literal.
      String str = "javascript:if(cuemeworkbench.internal_onApplicationStateChange){" + "cuemeworkbench.internal_onApplicationStateChange(" + this.stateJson + ");}";
      this.parentTask.workbenchView.logger.debug("Executing js in page : %s", this.parentTask.workbenchView.webView.getUrl());
      this.parentTask.workbenchView.logger.debug("WorkbenchView: onApplicationStateChange() : executing script : %s", str);
      this.parentTask.workbenchView.webView.loadUrl(str);
    }
    catch (Exception ex)
    {
      this.parentTask.workbenchView.logger.error("WorkbenchView: onApplicationStateChange() : execute script error : %s", ex);
    }
  }
}

package com.cydara.cueme.workbench.ui;

final class AppStateScriptTask
  implements Runnable
{
  private AppStateChangeTask parentTask;
  private String stateJson;

  AppStateScriptTask(AppStateChangeTask paramAppStateChangeTask, String paramString)
  {
    this.parentTask = paramAppStateChangeTask;
    this.stateJson = paramString;
  }

  @Override
  public final void run()
  {
    try
    {
      String str = "javascript:if(cuemeworkbench.internal_onApplicationStateChange){" + "cuemeworkbench.internal_onApplicationStateChange(" + this.stateJson + ");}";
      this.parentTask.workbenchView.logger.debug("Executing js in page : %s", this.parentTask.workbenchView.webView.getUrl());
      this.parentTask.workbenchView.logger.debug("WorkbenchView: onApplicationStateChange() : executing script : %s", str);
      this.parentTask.workbenchView.webView.loadUrl(str);
    }
    catch (Exception ex)
    {
      this.parentTask.workbenchView.logger.error("WorkbenchView: onApplicationStateChange() : execute script error : %s", ex, new Object[0]);
    }
  }
}

/*
 * Reports an application state change to the loaded page by turning the state object into JSON
 * text and handing an AppStateScriptTask to the host activity's UI thread, which runs the page
 * script.
 */
package com.cydara.cueme.workbench.ui;

import org.json.JSONObject;

final class AppStateChangeTask
  implements Runnable
{
  /**
   * Package-visible so that AppStateScriptTask can reach the view's logger and web view through
   * this task.
   */
  final WorkbenchView workbenchView;
  private JSONObject stateJson;

  AppStateChangeTask(WorkbenchView workbenchView, JSONObject stateJson)
  {
    this.workbenchView = workbenchView;
    this.stateJson = stateJson;
  }

  @Override
  public final void run()
  {
    this.workbenchView.logger.debug("WorkbenchView: onApplicationStateChange()#check1 : Begin");
    // A null state becomes an empty string, so the script's call is made with no argument.
    String str = "";
    if (this.stateJson != null)
      str = this.stateJson.toString();
    AppStateScriptTask scriptTask = new AppStateScriptTask(this, str);
    // Android WebView calls belong on the UI thread, so the script runs in a separate runnable
    // posted there.
    this.workbenchView.hostActivity.runOnUiThread(scriptTask);
    this.workbenchView.logger.debug("WorkbenchView: onApplicationStateChange() : End");
  }
}

/*
 * Calls a named page function with one argument through a javascript: URL, and only if the
 * function exists on window.
 */
package com.cydara.cueme.workbench.ui;

final class JsFunctionCallTask
  implements Runnable
{
  private WorkbenchView workbenchView;
  private String functionName;
  private String argument;

  JsFunctionCallTask(WorkbenchView workbenchView, String functionName, String argument)
  {
    this.workbenchView = workbenchView;
    this.functionName = functionName;
    this.argument = argument;
  }

  @Override
  public final void run()
  {
    this.workbenchView.logger.debug("Executing js in page : %s", this.workbenchView.webView.getUrl());
    this.workbenchView.logger.debug("javascript:%s(%s);", this.functionName, this.argument);
    // For name "f" and argument "1" this loads javascript:if(window.f){f(1);}; the argument text
    // goes in as written.
    this.workbenchView.webView.loadUrl("javascript:" + "if(window." + this.functionName + ")" + "{" + this.functionName + "(" + this.argument + ");}");
  }
}

package com.cydara.cueme.workbench.ui;

final class JsFunctionCallTask
  implements Runnable
{
  private WorkbenchView workbenchView;
  private String functionName;
  private String argument;

  JsFunctionCallTask(WorkbenchView paramWorkbenchView, String paramString1, String paramString2)
  {
    this.workbenchView = paramWorkbenchView;
    this.functionName = paramString1;
    this.argument = paramString2;
  }

  @Override
  public final void run()
  {
    this.workbenchView.logger.debug("Executing js in page : %s", this.workbenchView.webView.getUrl());
    this.workbenchView.logger.debug("javascript:%s(%s);", new Object[] { this.functionName, this.argument });
    this.workbenchView.webView.loadUrl("javascript:" + "if(window." + this.functionName + ")" + "{" + this.functionName + "(" + this.argument + ");}");
  }
}

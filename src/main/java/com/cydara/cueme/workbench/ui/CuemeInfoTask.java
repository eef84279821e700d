/*
 * Sends info to the page in one of two forms: a base64 string passed to setCuemeInfoBase64, or raw
 * text assigned to cuemeInfo.
 */
package com.cydara.cueme.workbench.ui;

import org.json.JSONObject;

final class CuemeInfoTask
  implements Runnable
{
  private WorkbenchView workbenchView;
  private String base64Info;
  private String rawInfo;

  CuemeInfoTask(WorkbenchView workbenchView, String base64Info, String rawInfo)
  {
    this.workbenchView = workbenchView;
    this.base64Info = base64Info;
    this.rawInfo = rawInfo;
  }

  @Override
  public final void run()
  {
    this.workbenchView.logger.debug("WorkbenchView : setCuemeInfo() : Executing js in page : %s", this.workbenchView.webView.getUrl());
    // The base64 form wins whenever it is non-null, and rawInfo is then ignored.
    if (this.base64Info != null)
    {
      // quote wraps the text in double quotes and escapes it, giving a JavaScript string literal.
      String quotedInfo = JSONObject.quote(this.base64Info);
      this.workbenchView.logger.debug("WorkbenchView : setCuemeInfo() : javascript:cuemeworkbench.setCuemeInfoBase64(" + quotedInfo + ");");
      this.workbenchView.webView.loadUrl("javascript:cuemeworkbench.setCuemeInfoBase64(" + quotedInfo + ");");
      return;
    }
    // The raw form is inserted without quoting, so it has to be a JavaScript expression.
    this.workbenchView.webView.loadUrl("javascript:cuemeworkbench.cuemeInfo=" + this.rawInfo + ";");
  }
}

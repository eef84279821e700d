package com.cydara.cueme.workbench.ui;

import com.cydara.mmi.gui.Application;

import org.json.JSONArray;

public class WorkbenchView$SwipeJavaScriptInterface
{
	private WorkbenchView workbenchView;
	
	WorkbenchView$SwipeJavaScriptInterface(WorkbenchView workbenchview)
	{
		workbenchView = workbenchview;
	}
	
	@android.webkit.JavascriptInterface
	public void openApplication(String packageId)
	{
		workbenchView.logger.debug("openApplication called %s", packageId);
		JSONArray array = workbenchView.getPausedAppNames();
		boolean flag = WorkbenchView.access$5100(workbenchView, packageId, array);
		if (flag)
		{
			workbenchView.workbenchJsInterface.launchApplication(packageId, "");
		} else
		{
			Application.showAppActivity(packageId, workbenchView.parentActivity, false);
			workbenchView.resumeApplication(packageId);
		}
		workbenchView.appSwitcherDialog.dismiss();
	}
}

/*
 * Handles the activity result when the browser activity returns, without checking the request or
 * result codes. It always sends browserClosed to the targetName extra. If the closeRequest extra
 * is true, it then also sends closeBrowserSuccess to the closeRequestTargetName extra, so
 * listeners see the close before the success.
 */
package com.cydara.mmi.launchapp;

import android.content.Intent;
import android.os.Bundle;

import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;

class OpenBrowserResultCallback implements ICuemeStartActivityForResultCallback
{
	private MinoVel component;

	OpenBrowserResultCallback(MinoVel component)
	{
		this.component = component;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent callingIntent)
	{
		this.component.logger.debug("MinoVel : openBrowser()#onActivityResult  : begin");
		String target = null;
		boolean isCloseRequest = false;
		String closeRequestTargetName = null;

		if (callingIntent != null)
		{
			Bundle extras = callingIntent.getExtras();

			if (extras != null)
			{
				target = extras.getString("targetName", null);
				isCloseRequest = extras.getBoolean("closeRequest", false);
				closeRequestTargetName = extras.getString("closeRequestTargetName", null);
			}
		}

		this.component.logger.debug("MinoVel : openBrowser()#onActivityResult : targetName=" + target + " custom tab closed.");
		String userClosedMessage;
		// The closeRequest flag separates a requested close, reported as "Canceled.", from the
		// user dismissing the browser. A missing intent or missing extras counts as user dismissal
		// and leaves the target null.
		if (isCloseRequest)
			userClosedMessage = "Canceled.";
		else
			userClosedMessage = "User closed the browser";
		this.component.sendEvent("browserClosed", target, userClosedMessage);
		
		if (isCloseRequest)
		{
		    this.component.logger.debug("MinoVel : openBrowser()#onActivityResult : closeBrowser request success closeRequestTargetName=" + closeRequestTargetName);
		    this.component.sendEvent("closeBrowserSuccess", closeRequestTargetName, "Success");
		}

		this.component.logger.debug("MinoVel : openBrowser()#onActivityResult  : end");
	}
}

/*
 * Handles the activity result that follows a request to close the browser, without checking the
 * request or result codes. The targetName and closeRequestTargetName extras, when present, name
 * the party that opened the browser and the party that asked to close it.
 */
package com.cydara.mmi.launchapp;

import android.content.Intent;
import android.os.Bundle;

import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;

class CloseBrowserResultCallback implements ICuemeStartActivityForResultCallback
{
	private MinoVel component;

	CloseBrowserResultCallback(MinoVel component)
	{
		this.component = component;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent callingIntent)
	{
		this.component.logger.debug("MinoVel : closeBrowser()#onActivityResult  : begin");
		String target = null;
		String closeRequestTargetName = null;

		if (callingIntent != null)
		{
			Bundle extras = callingIntent.getExtras();

			if (extras != null)
			{
				target = extras.getString("targetName", null);
				closeRequestTargetName = extras.getString("closeRequestTargetName", null);
			}
		}

		// browserClosed with "Canceled" goes to the opener only when its name is known.
		if (target != null)
		{
			this.component.logger.debug("MinoVel : closeBrowser()#onActivityResult : targetName=" + target + " custom tab closed.");
			this.component.sendEvent("browserClosed", target, "Canceled");
		}

		// closeBrowserSuccess is sent on every call, with a null target if the intent, its extras
		// or the extra itself is missing.
		this.component.logger.debug("MinoVel : closeBrowser()#onActivityResult : closeRequestTargetName=" + closeRequestTargetName + ". raising closeBrowserSuccess event.");
		this.component.sendEvent("closeBrowserSuccess", closeRequestTargetName, "Success");

		this.component.logger.debug("MinoVel : closeBrowser()#onActivityResult  : end");
	}
}

/*
 * Handles the return from the device settings screen. For the device settings request code, it
 * packs the returned Intent's data URI and its extras into a JSON object and sends
 * openDeviceSettingsSuccess to the stored target, whatever the result code. Other request codes
 * are ignored.
 */
package com.cydara.mmi.launchapp;

import android.content.Intent;
import android.os.Bundle;

import com.cydara.mmi.gui.ICuemeStartActivityForResultCallback;

import java.util.Set;

import org.json.JSONObject;

class DeviceSettingsResultCallback implements ICuemeStartActivityForResultCallback
{
	private MinoVel component;
	private String target;

	DeviceSettingsResultCallback(MinoVel component, String target)
	{
		this.component = component;
		this.target = target;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (MinoVel.DEVICE_SETTINGS_REQUEST_CODE == requestCode)
		{
			this.component.logger.debug("MinoVel : openDeviceSettings()#onActivityResult : requestCode=%d resultCode=%d intent=%s", requestCode, resultCode, intent);
			JSONObject eventData = new JSONObject();
			
			if (intent != null)
			{
				try
				{
					eventData.putOpt("data", intent.getData());
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						JSONObject json = new JSONObject();
						Set<String> keys = extras.keySet();
						for (String key : keys)
						{
							// A value that JSONObject.put rejects skips only that key. A failure
							// elsewhere still sends whatever was gathered so far, and a null
							// intent sends an empty object.
							try
							{
								json.put(key, extras.get(key));
							}
							catch (Exception e)
							{
							}
						}

						eventData.putOpt("extras", json);
					}
				}
				catch (Exception e)
				{
				}
			}
			
			this.component.sendEvent("openDeviceSettingsSuccess", this.target, eventData );
		}
	}
}

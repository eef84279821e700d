/*
 * Turns battery and power broadcasts into device events on the owning DeviceComponent.
 * Battery-changed broadcasts are forwarded as a battery status only while the component's
 * reportBatteryStatus flag is set, while low, okay, power-connected and power-disconnected
 * broadcasts are forwarded whenever the receiver is registered.
 */
package com.cydara.mmi.devicecomponent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryReceiver extends BroadcastReceiver {

    private DeviceComponent deviceComponent;

    private static float getBatteryLevel(
    	Intent batteryChanged
    ) {
	int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	// The level is a fraction of the scale, e.g. level 45 with scale 100 gives 0.45, which is sent
	// as the string "0.45".
	return (float)level / (float)scale;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
	deviceComponent.logger.debug("DeviceComponent : BatteryReceiver : intent: %s :: Action : %s, mReportBatteryStatus_=%b",
					  intent.toString(), intent.getAction(),deviceComponent.reportBatteryStatus);
	String action = intent.getAction();

	if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	    if (deviceComponent.reportBatteryStatus) {
		float level = getBatteryLevel(intent);
		deviceComponent.sendEvent(DeviceComponent.batteryStatusEvent, null, "" + level);
	    }
	} else if (
		Intent.ACTION_BATTERY_OKAY.equals(action)
	) {
	    float level = getBatteryLevel(intent);
	    deviceComponent.sendEvent(DeviceComponent.batteryOkEvent, null, "" + level);

	} else if (
		Intent.ACTION_BATTERY_LOW.equals(action)
	) {
	    float level = getBatteryLevel(intent);
	    deviceComponent.sendEvent(DeviceComponent.batteryLowEvent, null, "" + level);

	} else if (
		Intent.ACTION_POWER_CONNECTED.equals(action)
	) {
	    // Power connection events carry no data, unlike the battery events, which carry the level.
	    deviceComponent.sendEvent(DeviceComponent.powerConnectedEvent, null, null);

	} else if (
		Intent.ACTION_POWER_DISCONNECTED.equals(action)
	) {
	    deviceComponent.sendEvent(DeviceComponent.powerDisconnectedEvent, null, null);
	}

	deviceComponent.logger.debug("DeviceComponent : BatteryReceiver : onReceive() : End");
    }

    BatteryReceiver(
    	DeviceComponent deviceComponent
    ) {
	// The owner supplies the logger, the status flag and sendEvent, all of which onReceive
	// dereferences.
	this.deviceComponent = deviceComponent;
    }

}

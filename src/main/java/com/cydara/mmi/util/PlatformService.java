/*
 * Reads the line number and the SIM serial from the system TelephonyManager and turns a blank
 * value into null. Each call fetches the manager anew through the application context.
 */
package com.cydara.mmi.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

/**
 * The device's telephony details; null where the device has none or the permission is refused.
 */
public class PlatformService {

    private static TelephonyManager telephony() {
        // If the service is missing this gives null, and the call on it then throws
        // NullPointerException, which the callers' catch turns into a null result.
        return (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDevicePhoneNumber(Logger logger) {
        try {
            String number = telephony().getLine1Number();
            return StringUtil.isBlank(number) ? null : number;
        } catch (RuntimeException e) {
            logger.error("PlatformService : getDevicePhoneNumber() : %s", e);
            return null;
        }
    }

    public static String getSimSerialNumber(Logger logger) {
        try {
            String serial = telephony().getSimSerialNumber();
            return StringUtil.isBlank(serial) ? null : serial;
        } catch (RuntimeException e) {
            logger.error("PlatformService : getSimSerialNumber() : %s", e);
            return null;
        }
    }
}

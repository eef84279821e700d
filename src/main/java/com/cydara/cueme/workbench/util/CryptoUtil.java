/*
 * Reads the workbench's on/off switches as booleans through PropertyReader; each one passes false
 * as the default, so a switch counts as off unless the reader supplies true.
 */
package com.cydara.cueme.workbench.util;

import com.cydara.mmi.util.PropertyReader;

/**
 * The workbench switches, read from the container settings.
 */
public class CryptoUtil {

    public static boolean isUpdateDisabled() {
        return getBooleanProperty("disable.all.updates", false);
    }

    public static boolean isOfflineModeEnabled() {
        return getBooleanProperty("offline.authentication", false);
    }

    public static boolean isOfflineAccessCodeEnabled() {
        return getBooleanProperty("offline.authentication.useAdditionalPasscode", false);
    }

    /**
     * Every switch goes through this one delegation, so changing where all of them are read from
     * means changing only this line.
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        return PropertyReader.getBooleanProperty(key, defaultValue);
    }
}

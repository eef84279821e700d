package com.cydara.cueme.workbench.platform;

import com.cydara.mmi.util.PropertyReader;

/**
 * The install switches, read from the container settings.
 */
public class CryptoUtil {

    public static boolean isAppStatusSuppressed() {
        return PropertyReader.getBooleanProperty("container.optimization.disableAppStatusReporting", false);
    }

    public static boolean isComponentStatusSuppressed() {
        return PropertyReader.getBooleanProperty("container.optimization.disableComponentStatusReporting", false);
    }

    /** Online resources move to the offline key once an update is done, when offline login is on. */
    public static boolean isMigrationRequired() {
        return PropertyReader.getBooleanProperty("offline.authentication", false);
    }

    public static boolean isComponentUpdateDisabled() {
        return PropertyReader.getBooleanProperty("disable.component.updates", false)
                || PropertyReader.getBooleanProperty("disable.all.updates", false);
    }

    public static boolean isResourceUpdateDisabled() {
        return PropertyReader.getBooleanProperty("disable.resource.updates", false)
                || PropertyReader.getBooleanProperty("disable.all.updates", false);
    }

    /** Resources of the prepackage are extracted at start-up and moved into place when installed. */
    public static boolean isFirstLaunchOptimization() {
        return PropertyReader.getBooleanProperty("container.optimization.extractPrepackageOnStartup", false);
    }
}

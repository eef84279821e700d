package com.cydara.mmi.devicecomponent;

/**
 * The events x-device handles; any other name is NONE.
 */
enum DeviceEventType {
    enableBatteryStatusReporting,
    startScreenCapture,
    getMemoryDetails,
    getStorageDetails,
    NONE;

    /**
     * The loop skips NONE, so the name "NONE" and a null name both fall through to the NONE
     * default.
     */
    static DeviceEventType get(String name) {
        for (DeviceEventType type : values()) {
            if (type != NONE && type.name().equals(name)) {
                return type;
            }
        }
        return NONE;
    }
}
